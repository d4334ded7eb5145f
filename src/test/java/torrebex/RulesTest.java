/*
 * Checks the single rules the job tests rest on: blocking, facing toward the player, the save
 * record, shop prices and the upgrade cap, pickups, stock checks, the rocket blast and one action
 * per held key. Pure helpers are called directly and saveState through reflection with
 * setAccessible; other rules are set up in fields while paused and then watched through the loop.
 * The direction test runs with no game started, and continueFollowsTheSavedLevel reads the store
 * before writing one.
 */
package torrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;

import org.junit.Test;

/** The rules, branches and error paths that the jobs rest on. */
public class RulesTest extends GameTestSupport {

    @Test
    public void wallsAndIntactItemsBlockByTheLevelThreshold() throws Exception {
        newGame();
        // Level one: column 3 is wall (30); tile 7 at row 6, column 13 is above 6 but not above 15.
        assertTrue(game.isTileBlocked(13 * 32 + 4, 6 * 32 + 4, 4, 4, 6));
        assertFalse(game.isTileBlocked(13 * 32 + 4, 6 * 32 + 4, 4, 4, 15));
        assertFalse(game.isTileBlocked(16 * 32 + 4, 11 * 32 + 4, 4, 4, 6));
        // Held LEFT stops at x 127 against column 3, and three more frames leave it there.
        holdUntil(LEFT, "the wall", () -> game.playerX == 127);
        frames(3);
        assertEquals(127, game.playerX);
        // Item 14 (66 health) stands right of the player and outlasts the shots of these frames.
        placePlayer(743, 316, 6);
        resume();
        // Holding RIGHT against item 14 turns the player to facing 2 but leaves x at 743.
        hold(RIGHT);
        assertEquals(2, game.playerDir);
        assertEquals(743, game.playerX);
        release(RIGHT);
    }

    @Test
    public void directionsFromNpcToPlayer() throws Exception {
        // The larger offset picks the facing, with y growing downward: from (100, 200) to (110,
        // 100) is 10 across and 100 up, so 0; equal points give 2.
        assertEquals(2, game.directionTo4(50, 50, 50, 50));
        assertEquals(0, game.directionTo4(100, 200, 110, 100));
        assertEquals(4, game.directionTo4(100, 200, 90, 300));
        assertEquals(6, game.directionTo4(100, 200, 0, 190));
        assertEquals(2, game.directionTo4(100, 200, 200, 210));
        // directionTo8 turns diagonal only when both offsets are sizeable: 30 across and 50 up
        // gives 1, while 5 across and 100 up stays 0.
        assertEquals(6, game.directionTo8(100, 200, 0, 200));
        assertEquals(0, game.directionTo8(100, 200, 105, 100));
        assertEquals(4, game.directionTo8(100, 200, 95, 300));
        assertEquals(1, game.directionTo8(100, 200, 130, 150));
        assertEquals(3, game.directionTo8(100, 200, 130, 250));
        assertEquals(5, game.directionTo8(100, 200, 70, 250));
        assertEquals(7, game.directionTo8(100, 200, 70, 150));
        assertEquals(2, game.directionTo8(100, 200, 300, 190));
    }

    @Test
    public void saveRecordComesBackWithItsBonusesAfterANewGame() throws Exception {
        newGame();
        game.score = 4321;
        game.bombs = 7;
        game.clearCharges = 0;
        game.bulletFrameCounts[0] = 3;
        game.shotSpeed = 12;
        game.shotDamage = 18;
        Method save = GameScreen.class.getDeclaredMethod("saveState");
        save.setAccessible(true);
        save.invoke(game);
        // Six ints of 4 bytes each make the 24-byte record.
        assertEquals(24, game.readRecord("myrms").length);
        // Pause entry 3 leaves for the main menu, then entry 2, Continue, loads the record.
        tap(SOFT_RIGHT);
        tap(UP);
        tap(SELECT);
        waitFor("the main menu", () -> !game.inGame);
        tap(DOWN);
        tap(SELECT);
        waitFor("story screen two", () -> game.gameState == 5);
        waitFor("play on level two", () -> game.gameState == 1);
        // Three frames after loading, the loop thread must still be alive.
        frames(3);
        assertTrue(game.gameThread.isAlive());
        assertEquals(2, game.currentLevel);
        assertEquals(4321, game.score);
        assertEquals(7, game.bombs);
        assertEquals(0, game.clearCharges);
        assertEquals(12, game.shotSpeed);
        assertEquals(18, game.shotDamage);
        // These come back from the counts: shot count 3 gives 12 and 18, and rocket count 1 gives
        // 7 and 60.
        assertEquals(7, game.rocketSpeed);
        assertEquals(60, game.blastDamage);
    }

    @Test
    public void continueFollowsTheSavedLevel() throws Exception {
        // Before any record is written, loadState returns -1 and leaves the score at 0.
        assertEquals(-1, game.loadState());
        assertEquals(0, game.score);
        // A finished level of 2 continues on level three, whose block threshold is 15.
        game.writeRecord(game.packInts(new int[] {2, 100, 6, 3, 1, 1}), "myrms");
        chooseMenuEntry(2);
        waitFor("story screen three", () -> game.gameState == 6);
        waitFor("play on level three", () -> game.gameState == 1);
        assertEquals(3, game.currentLevel);
        assertEquals(15, game.blockThreshold);
    }

    @Test
    public void shopNeedsTheScoreAndStopsAtLevelThree() throws Exception {
        newGame();
        placePlayer(476, 146, 0);
        // A shot upgrade costs 1000 and a rocket one 2000: with 1999 the rocket buy fails and
        // changes nothing, the shot buy leaves 999, and a second shot buy at 999 fails.
        game.score = 1999;
        resume();
        holdUntil(UP, "the shop", () -> game.gameState == 3);
        tap(RIGHT);
        tap(SOFT_LEFT);
        assertEquals(1, game.bulletFrameCounts[1]);
        assertEquals(1999, game.score);
        tap(LEFT);
        tap(SOFT_LEFT);
        assertEquals(2, game.bulletFrameCounts[0]);
        assertEquals(999, game.score);
        tap(SOFT_LEFT);
        assertEquals(2, game.bulletFrameCounts[0]);
        assertEquals(999, game.score);
        // With 2000 two shot buys are tried but only one succeeds, 2000 to 1000, because count 3
        // is the cap.
        game.score = 2000;
        tap(SOFT_LEFT);
        tap(SOFT_LEFT);
        assertEquals(3, game.bulletFrameCounts[0]);
        assertEquals(1000, game.score);
    }

    @Test
    public void pickupsAddAndCap() throws Exception {
        newGame();
        placePlayer(318, 150, 2);
        // Item 2's state is set to 0 so its pickup can be taken at once; each case rewrites its
        // kind and health, while rockets and charges carry over from the row before.
        game.itemStates[2] = 0;
        int[][] cases = {
            // kind, health before, health after, rockets after, charges after
            {0, 90, 100, 6, 3},
            {1, 60, 100, 6, 3},
            {1, 40, 90, 6, 3},
            {3, 90, 90, 9, 3},
            {4, 90, 90, 9, 4},
        };
        for (int[] c : cases) {
            game.itemKinds[2] = c[0];
            game.health = c[1];
            // The box (352, 160, 26, 17) overlaps item 2. Kind 1 adds 50 health, 40 to 90, both
            // health kinds stop at 100, kind 3 adds 3 rockets and kind 4 one charge.
            game.pickupItem(352, 160, 26, 17);
            assertEquals("health, kind " + c[0], c[2], game.health);
            assertEquals("rockets, kind " + c[0], c[3], game.bombs);
            assertEquals("charges, kind " + c[0], c[4], game.clearCharges);
            assertEquals(-1, game.itemKinds[2]);
            // A second call finds kind -1 and must change no stock.
            game.pickupItem(352, 160, 26, 17);
            assertEquals(c[3], game.bombs);
            assertEquals(c[4], game.clearCharges);
        }
    }

    @Test
    public void rocketAndScreenClearNeedStock() throws Exception {
        newGame();
        placePlayer(192, 768, 0);
        // With no rockets or charges, key 0 starts no blast and key 9 is dropped without a step or
        // a spent charge.
        game.bombs = 0;
        game.clearCharges = 0;
        resume();
        tap(KEY_0);
        assertFalse(game.bombActive);
        tap(KEY_9);
        waitFor("the request dropped", () -> !game.quanPingActive);
        assertEquals(0, game.quanPingStep);
        assertEquals(0, game.clearCharges);
    }

    @Test
    public void rocketBlastDamagesNpcsInItsBox() throws Exception {
        newGame();
        // From (250, 220) facing right, the blast box takes in NPC 5: one kill worth 60, and the
        // stock falls from 6 to 5.
        placePlayer(250, 220, 2);
        resume();
        tap(KEY_0);
        waitFor("the blast to end", () -> !game.bombActive);
        assertTrue(game.npcStates[5] <= 9);
        assertEquals(60, game.score);
        assertEquals(5, game.bombs);
    }

    @Test
    public void heldKeyActsOnceInMenus() throws Exception {
        skipIntro();
        // A DOWN held for six frames moves the main menu only from 1 to 2, and the pause menu
        // below only from 0 to 1.
        hold(DOWN);
        frames(5);
        assertEquals(2, title("menuIndex"));
        release(DOWN);
        // UP and SELECT return to entry 1 and start a new game.
        tap(UP);
        tap(SELECT);
        waitFor("play on level one", () -> game.gameState == 1);
        frames(1);
        tap(SOFT_RIGHT);
        hold(DOWN);
        frames(5);
        assertEquals(1, game.menuSelection);
        release(DOWN);
    }
}
