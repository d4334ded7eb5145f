/*
 * Plays the game through its real input path, one test per player job: keys go in through
 * keyPressed and keyReleased, waits poll the loop's fields, and results are read from GameScreen
 * and, by reflection, from TitleScreen. Most tests reach play with newGame, then use placePlayer
 * while paused to stand the player at a known spot, and resume, so each scene starts from fixed
 * coordinates. Saved games are set up with writeRecord and packInts before Continue is chosen. The
 * numeric game states follow the wait labels: 1 play, 2 pause menu, 3 shop, 4 to 6 story screens
 * one to three, 7 ending, 8 death screen.
 */
package torrebex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** One test for each job in shared/JOBS.md, in its order. */
public class JobsTest extends GameTestSupport {

    @Test
    public void job01StartShowsTheIntroThenTheMenu() throws Exception {
        MainMIDlet midlet = MainMIDlet.instance;
        // The canvas must become current without any key, and its loop thread must already be
        // alive by then.
        waitFor("the game screen shown", () -> Display.getDisplay(midlet).getCurrent() == game);
        assertTrue(game.gameThread.isAlive());
        // Intro steps 2 and 3 are awaited in order with no key pressed, so the intro advances on
        // time alone; a step shorter than one poll of waitFor could be missed here.
        waitFor("intro step 2", () -> title("introStep") == 2);
        waitFor("intro step 3", () -> title("introStep") == 3);
        waitFor("the main menu", () -> !game.titleScreen.showingIntro);
        // Showing the main menu must not set inGame.
        assertFalse(game.inGame);
    }

    @Test
    public void job02MainMenuWrapsAndConfirms() throws Exception {
        skipIntro();
        // From entry 1, UP wraps to 4 and DOWN wraps back to 1; two more DOWNs reach entry 3, and
        // the left soft key confirms it as SELECT would, giving menu state 3, the help state of
        // job05.
        tap(UP);
        assertEquals(4, title("menuIndex"));
        tap(DOWN);
        assertEquals(1, title("menuIndex"));
        tap(DOWN);
        tap(DOWN);
        tap(SOFT_LEFT);
        assertEquals(3, title("menuState"));
    }

    @Test
    public void job03NewGameStartsLevelOne() throws Exception {
        chooseMenuEntry(1);
        waitFor("story screen one", () -> game.gameState == 4);
        waitFor("play", () -> game.gameState == 1);
        // The starting stock is score 0, 6 rockets, 3 screen clears and 100 health.
        assertEquals(1, game.currentLevel);
        assertEquals(0, game.score);
        assertEquals(6, game.bombs);
        assertEquals(3, game.clearCharges);
        assertEquals(100, game.health);
    }

    @Test
    public void job04ContinueRestoresTheSavedGame() throws Exception {
        // Six ints in order: finished level, score, rockets, screen clears, bulletFrameCounts[0]
        // and [1]. A finished level of 1 continues on level two, matching job15, which finds 1
        // saved once level two is reached.
        game.writeRecord(game.packInts(new int[] {1, 1500, 2, 1, 2, 3}), "myrms");
        chooseMenuEntry(2);
        waitFor("story screen two", () -> game.gameState == 5);
        waitFor("play", () -> game.gameState == 1);
        assertEquals(2, game.currentLevel);
        assertEquals(1500, game.score);
        assertEquals(2, game.bombs);
        assertEquals(1, game.clearCharges);
        assertEquals(2, game.bulletFrameCounts[0]);
        assertEquals(3, game.bulletFrameCounts[1]);
        // Speeds and damages are not among the six ints and follow from the counts: rocket count 3
        // gives speed 7 + 2 + 2 = 11 and blast 60 + 3 + 3 = 66 from the level-one values 7 and 60,
        // and shot count 2 gives speed 8 + 2 = 10.
        assertEquals(10, game.shotSpeed);
        assertEquals(15, game.shotDamage);
        assertEquals(11, game.rocketSpeed);
        assertEquals(66, game.blastDamage);
    }

    @Test
    public void job05HelpPagesCycleAndReturn() throws Exception {
        chooseMenuEntry(3);
        assertEquals(3, title("menuState"));
        assertEquals(1, title("helpPage"));
        // Help opens on page 1; UP wraps to 4, two DOWNs wrap through 1 to 2, and the right soft
        // key returns to menu state 0.
        tap(UP);
        assertEquals(4, title("helpPage"));
        tap(DOWN);
        tap(DOWN);
        assertEquals(2, title("helpPage"));
        tap(SOFT_RIGHT);
        assertEquals(0, title("menuState"));
    }

    @Test
    public void job06ExitShowsThanksThenQuits() throws Exception {
        // Held in locals because MainMIDlet.instance becomes null on quit, while the thread and
        // title screen are still checked afterwards.
        Thread loop = game.gameThread;
        TitleScreen titleScreen = game.titleScreen;
        chooseMenuEntry(4);
        waitFor("the MIDlet to quit", () -> MainMIDlet.instance == null);
        waitFor("the game loop to end", () -> !loop.isAlive());
        // The title screen's stepFrames must read 60 once the thanks step has ended in the quit.
        assertEquals(60, titleScreen.stepFrames);
    }

    @Test
    public void job07MoveInEightDirections() throws Exception {
        newGame();
        // Facings run clockwise from 0 for up to 7 for up-left, and each walk starts where the
        // previous one stopped. The lower diagonals are given as key states 512 and 1024 rather
        // than key codes.
        walk(UP, 0, -1, 0, game.upFrames);
        walk(DOWN, 0, 1, 4, game.downFrames);
        walk(LEFT, -1, 0, 6, game.leftFrames);
        walk(RIGHT, 1, 0, 2, game.rightFrames);
        walk(KEY_1, -1, -1, 7, game.upLeftFrames);
        walk(KEY_3, 1, -1, 1, game.upRightFrames);
        walk(512, -1, 1, 5, game.downLeftFrames);
        walk(1024, 1, 1, 3, game.downRightFrames);
    }

    /** Key codes above 100 are already-read key states, handed on as handleInput does. */
    private void walk(int key, int dx, int dy, int dir, int[] walkCycle) throws Exception {
        int x = game.playerX;
        int y = game.playerY;
        // Key states skip keyPressed and are written straight into pressedKeys.
        if (key > 100) {
            game.pressedKeys = key;
        } else {
            game.keyPressed(key);
        }
        // Waits for any change of position rather than a frame count, so the check does not depend
        // on how many frames a step takes.
        waitFor("a step", () -> game.playerX != x || game.playerY != y);
        if (key > 100) {
            // Clearing the state stops the walk, so one frame suffices; a key code goes through
            // release, which waits the extra frame a release needs.
            game.pressedKeys = 0;
            frames(1);
        } else {
            release(key);
        }
        // Only the sign of each offset is checked, so the step length is free to change.
        assertEquals(dx, Integer.signum(game.playerX - x));
        assertEquals(dy, Integer.signum(game.playerY - y));
        assertEquals(dir, game.playerDir);
        // The shown frame must be one of the walk-cycle frames of the new facing.
        boolean inCycle = false;
        for (int frame : walkCycle) {
            inCycle |= frame == game.playerFrame;
        }
        assertTrue("frame " + game.playerFrame + " of facing " + dir, inCycle);
        // After every step the camera keeps the player 73 px right of and 94 px below its top-left
        // corner.
        assertEquals(73, game.playerX - game.cameraX);
        assertEquals(94, game.playerY - game.cameraY);
    }

    @Test
    public void job08ShotsBreakItemsAndKillNpcs() throws Exception {
        newGame();
        // Facing right at (600, 316) with no fire key pressed, the player's own shots reach item
        // 13; its state drops to 0 while its kind stays 4, the kind that adds a screen clear in
        // pickupsAddAndCap.
        placePlayer(600, 316, 2);
        resume();
        waitFor("the item broken", () -> game.itemStates[13] == 0);
        assertEquals(4, game.itemKinds[13]);
        // From (530, 372) the shots reach NPC 10: the kill adds 60 to the score of 0, and only
        // afterwards does the NPC's state reach 0.
        placePlayer(530, 372, 2);
        resume();
        waitFor("the NPC killed", () -> game.score == 60);
        waitFor("the NPC gone", () -> game.npcStates[10] == 0);
    }

    @Test
    public void job09PickupIsTakenOnce() throws Exception {
        newGame();
        placePlayer(320, 150, 2);
        resume();
        // Pressed against the crate, the player's frame overlaps the pickup it hides.
        game.keyPressed(RIGHT);
        // x 325 is where the crate stops the walk.
        waitFor("the crate", () -> game.playerX >= 325);
        frames(1);
        // By then item 2 is either still the crate (kind 5) or already broken, so the hidden
        // pickup lies under the player.
        assertTrue(game.itemKinds[2] == 5 || game.itemStates[2] <= 0);
        waitFor("the pickup once the shots break the crate", () -> game.score == 500);
        release(RIGHT);
        // Kind -1 marks the pickup as taken.
        assertEquals(-1, game.itemKinds[2]);
        // Stepping off and back over the spot must leave the score at 500, so a taken pickup pays
        // only once.
        holdUntil(LEFT, "a step back", () -> game.playerX < 318);
        holdUntil(RIGHT, "the spot again", () -> game.playerX > 330);
        assertEquals(500, game.score);
    }

    @Test
    public void job10RocketIsSpentWhenItsBlastEnds() throws Exception {
        newGame();
        // Key 0 fires a rocket; once the blast has ended the stock reads 5 and bullet slot 4, the
        // rocket's, is back at x 0.
        tap(KEY_0);
        assertTrue(game.bombActive);
        waitFor("the blast to end", () -> !game.bombActive);
        assertEquals(5, game.bombs);
        assertEquals(0, game.bulletXs[4]);
    }

    @Test
    public void job11ScreenClearKillsNpcsInView() throws Exception {
        newGame();
        // Facing up-left, the player's own shots pass between the NPCs.
        placePlayer(233, 250, 7);
        resume();
        // Key 9 asks for a screen clear; its damage step is reached once quanPingStep passes 1, or
        // the clear has already finished.
        tap(KEY_9);
        waitFor("the damage step", () -> game.quanPingStep > 1 || !game.quanPingActive);
        // One charge is spent, 3 to 2, and five NPCs in view score 5 × 60 = 300; a state of 9 or
        // below marks an NPC struck down, and NPC 0, outside the view, stays above 9.
        assertEquals(2, game.clearCharges);
        assertEquals(300, game.score);
        for (int npc : new int[] {1, 3, 4, 5, 9}) {
            assertTrue("NPC " + npc, game.npcStates[npc] <= 9);
        }
        assertTrue(game.npcStates[0] > 9);
    }

    @Test
    public void job12EnemiesApproachTurnAndShoot() throws Exception {
        newGame();
        placePlayer(640, 494, 4);
        resume();
        // NPC 10 (type 0) is 114 px away: it walks down until within 100 px, then only aims.
        waitFor("type 0 within 100 px", () -> game.isWithinRadius(game.npcXs[10], game.npcYs[10], 640, 494, 100));
        int y = game.npcYs[10];
        // Over three more frames its y stays fixed and it faces 4, down toward the player.
        frames(3);
        assertEquals(y, game.npcYs[10]);
        assertEquals(4, game.npcDirections[10]);
        // NPC 11 (type 1) turns toward the player from wherever it is.
        assertEquals(6, game.npcDirections[11]);
        // Slots 5 to 14 of the bullet arrays hold enemy shots, and a nonzero x marks one in
        // flight.
        waitFor("an enemy shot", () -> {
            for (int i = 5; i < 15; i++) {
                if (game.bulletXs[i] != 0) {
                    return true;
                }
            }
            return false;
        });
    }

    @Test
    public void job13EnemyShotsHurtUntilDeath() throws Exception {
        newGame();
        placePlayer(640, 494, 4);
        // Health is set to 10 while paused; each enemy hit takes 5, so the second hit leads to the
        // death screen and then to main menu state 0.
        game.health = 10;
        resume();
        waitFor("a hit", () -> game.health == 5);
        waitFor("the death screen", () -> game.gameState == 8);
        assertEquals(0, game.health);
        waitFor("the main menu", () -> !game.inGame);
        assertEquals(0, title("menuState"));
    }

    @Test
    public void job14ShopSellsUpgrades() throws Exception {
        newGame();
        // From (476, 146) facing up, holding UP opens the shop without moving the player, so y
        // stays 146.
        placePlayer(476, 146, 0);
        game.score = 3000;
        resume();
        holdUntil(UP, "the shop", () -> game.gameState == 3);
        assertEquals(146, game.playerY);
        // Either arrow flips the selection: the shop opens on the shot side, LEFT moves to the
        // rocket side, and the RIGHT below returns to the shot side.
        tap(LEFT);
        assertFalse(game.selectedShopLeft);
        tap(RIGHT);
        // The shot upgrade costs 1000, taking 3000 to 2000, and raises its count to 2 with speed
        // 10 and damage 15.
        tap(SOFT_LEFT);
        assertEquals(2000, game.score);
        assertEquals(2, game.bulletFrameCounts[0]);
        assertEquals(10, game.shotSpeed);
        assertEquals(15, game.shotDamage);
        tap(RIGHT);
        // The rocket upgrade costs 2000, leaving 0, and raises its count to 2 with speed 7 + 2 = 9
        // and blast 60 + 3 = 63.
        tap(SOFT_LEFT);
        assertEquals(0, game.score);
        assertEquals(2, game.bulletFrameCounts[1]);
        assertEquals(9, game.rocketSpeed);
        assertEquals(63, game.blastDamage);
        // The right soft key leaves the shop for play.
        tap(SOFT_RIGHT);
        assertEquals(1, game.gameState);
    }

    @Test
    public void job15LevelExitsLeadThroughTheStoryToTheEnding() throws Exception {
        newGame();
        // Each placement stands the player just below a level exit facing up, so holding UP walks
        // into it.
        placePlayer(188, 145, 0);
        resume();
        holdUntil(UP, "story screen two", () -> game.gameState == 5);
        waitFor("level two", () -> game.gameState == 1 && game.currentLevel == 2);
        // The saved record's first int is the finished level: 1 on level two, 2 on level three.
        assertEquals(1, game.readInts(game.readRecord("myrms"), 6)[0]);
        placePlayer(156, 305, 0);
        resume();
        holdUntil(UP, "story screen three", () -> game.gameState == 6);
        waitFor("level three", () -> game.gameState == 1 && game.currentLevel == 3);
        assertEquals(2, game.readInts(game.readRecord("myrms"), 6)[0]);
        placePlayer(252, 209, 0);
        resume();
        holdUntil(UP, "the ending", () -> game.gameState == 7);
        waitFor("the main menu", () -> !game.inGame);
        assertEquals(0, title("menuState"));
    }

    @Test
    public void job16PauseMenu() throws Exception {
        newGame();
        tap(SOFT_RIGHT);
        assertEquals(2, game.gameState);
        // The pause menu opens on entry 0; UP wraps to 3, DOWN back to 0, and SELECT on 0 resumes
        // play.
        tap(UP);
        assertEquals(3, game.menuSelection);
        tap(DOWN);
        assertEquals(0, game.menuSelection);
        tap(SELECT);
        assertEquals(1, game.gameState);
        tap(SOFT_RIGHT);
        // Entry 2 opens a submenu, shown by menuIndex 2, which the right soft key leaves while the
        // selection stays on 2.
        tap(DOWN);
        tap(DOWN);
        tap(SELECT);
        assertEquals(2, game.menuIndex);
        tap(SOFT_RIGHT);
        assertEquals(0, game.menuIndex);
        // Changed values show that entry 1, reached by UP from 2, restarts from new-game values:
        // score 0, shot speed 8, blast 60 and start y 768.
        game.score = 700;
        game.shotSpeed = 10;
        game.blastDamage = 63;
        tap(UP);
        tap(SELECT);
        waitFor("play from the start", () -> game.gameState == 1);
        assertEquals(0, game.score);
        assertEquals(8, game.shotSpeed);
        assertEquals(60, game.blastDamage);
        assertEquals(768, game.playerY);
        frames(1);
        // From a fresh pause menu, UP wraps to entry 3, which leaves for the main menu.
        tap(SOFT_RIGHT);
        tap(UP);
        tap(SELECT);
        waitFor("the main menu", () -> !game.inGame);
    }

    @Test
    public void job17HiddenGameResumesInThePauseMenu() throws Exception {
        Display display = Display.getDisplay(MainMIDlet.instance);
        // A story screen carries on, and loads its level, after the game is shown again.
        chooseMenuEntry(1);
        waitFor("story screen one", () -> game.gameState == 4);
        display.setCurrent(new Form("hidden"));
        waitFor("the loop paused", () -> game.paused);
        // Paused on a story screen, the game keeps that state.
        assertEquals(4, game.gameState);
        display.setCurrent(game);
        waitFor("play on level one", () -> game.gameState == 1 && game.currentLevel == 1);
        frames(1);
        // Hidden during play, the game comes back in the pause menu (state 2) instead of play.
        display.setCurrent(new Form("hidden"));
        waitFor("the loop paused", () -> game.paused);
        assertEquals(2, game.gameState);
        // DOWN pressed while hidden must not move the selection after the game is shown again,
        // even two frames on.
        game.keyPressed(DOWN);
        display.setCurrent(game);
        waitFor("the loop running", () -> !game.paused);
        frames(2);
        assertEquals(2, game.gameState);
        assertEquals(0, game.menuSelection);
        release(DOWN);
        // SELECT then acts on entry 0 and resumes play.
        tap(SELECT);
        assertEquals(1, game.gameState);
    }
}
