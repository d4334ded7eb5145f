package torrebex;

import static org.junit.Assert.fail;

import java.lang.reflect.Field;

import org.junit.After;
import org.junit.Before;
import org.microemu.app.Headless;

/**
 * Starts MainMIDlet in MicroEmulator inside the test JVM, as the phone does, and drives the
 * GameScreen it creates with the key codes that MicroEmulator's default device delivers.
 */
abstract class GameTestSupport {

    static final int UP = -1;
    static final int DOWN = -2;
    static final int LEFT = -3;
    static final int RIGHT = -4;
    static final int SELECT = -5;
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;
    static final int KEY_0 = 48;
    static final int KEY_1 = 49;
    static final int KEY_3 = 51;
    static final int KEY_9 = 57;

    interface Condition {
        boolean holds() throws Exception;
    }

    GameScreen game;

    @Before
    public void startMidlet() throws Exception {
        Headless.main(new String[] {"--appclassloader", "system", "torrebex.MainMIDlet"});
        game = MainMIDlet.instance.gameScreen;
    }

    @After
    public void stopLoop() {
        game.paused = false;
        game.running = false;
    }

    static void waitFor(String what, Condition condition) throws Exception {
        long end = System.currentTimeMillis() + 60000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(5);
        }
    }

    /** Waits until the game loop has run the given number of whole frames. */
    void frames(int count) throws Exception {
        for (int i = 0; i <= count; i++) {
            final int seen = game.frameCounter;
            waitFor("a frame", () -> game.frameCounter != seen);
        }
    }

    void hold(int keyCode) throws Exception {
        game.keyPressed(keyCode);
        frames(1);
    }

    /** The first frame after a release still reports the key, the next one no longer does. */
    void release(int keyCode) throws Exception {
        game.keyReleased(keyCode);
        frames(2);
    }

    void tap(int keyCode) throws Exception {
        hold(keyCode);
        release(keyCode);
    }

    /** Holds a key until the condition holds, then lets it go. */
    void holdUntil(int keyCode, String what, Condition condition) throws Exception {
        game.keyPressed(keyCode);
        waitFor(what, condition);
        release(keyCode);
    }

    static Object field(Object owner, String name) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    int title(String name) throws Exception {
        return ((Integer) field(game.titleScreen, name)).intValue();
    }

    void skipIntro() throws Exception {
        waitFor("the game thread", () -> game.titleScreen != null);
        tap(SELECT);
        waitFor("the main menu", () -> !game.titleScreen.showingIntro);
    }

    /** Picks main menu entry 1 to 4 from a fresh menu. */
    void chooseMenuEntry(int entry) throws Exception {
        skipIntro();
        for (int i = 1; i < entry; i++) {
            tap(DOWN);
        }
        tap(SELECT);
    }

    void newGame() throws Exception {
        chooseMenuEntry(1);
        waitFor("play on level one", () -> game.gameState == 1 && game.currentLevel == 1);
        frames(1);
    }

    /**
     * Opens the pause menu and, while play is held there, stands the player at (x, y) facing dir,
     * with the camera and the scan starts where walking there would have left them.
     */
    void placePlayer(int x, int y, int dir) throws Exception {
        tap(SOFT_RIGHT);
        waitFor("the pause menu", () -> game.gameState == 2);
        game.setPlayerStart(x, y, dir);
        game.firstNpcIndex = 0;
        game.firstItemIndex = 0;
        for (int i = 0; i < 60; i++) {
            game.firstNpcIndex = game.findRowIndex(game.firstNpcIndex, game.npcYs);
            game.firstItemIndex = game.findRowIndex(game.firstItemIndex, game.itemYs);
        }
    }

    /** Returns from the pause menu to play through its first entry. */
    void resume() throws Exception {
        tap(SELECT);
        waitFor("play", () -> game.gameState == 1);
    }
}
