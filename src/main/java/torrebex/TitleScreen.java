/*
 * Runs the title sequence for a GameScreen: timed splash images, then a four-entry menu, help
 * pages and an exit countdown. The constructor loads images from /res/, has the parent set up its
 * bullets and marks the parent as loaded. The parent calls paint once per frame and passes key
 * masks to handleKey. A confirmed menu entry is stored as menuState. The next paint then acts on
 * it: it hands control to the parent through inGame and gameState, shows help, or counts down to
 * exit.
 */
package torrebex;

import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class TitleScreen {

    /**
     * Mode values equal the menu row numbers 1 to 4, so confirming an entry copies menuIndex
     * straight into menuState.
     */
    private final int modeNone = 0;
    private final int modeNewGame = 1;
    private final int modeContinue = 2;
    private final int modeHelp = 3;
    private final int modeExit = 4;
    private int menuState;
    private int anchor;
    private int wordY;
    private int cursorX;
    private int menuX;
    private int menuY;
    public boolean showingIntro;
    public int lastKey;
    private int introStep;
    private int screenWidth;
    private int screenHeight;
    private int menuIndex;
    private int helpPage;
    private int frameCounter;
    GameScreen gameScreen;
    Image logoMain;
    Image logo;
    Image word;
    Image extraImage;
    Image menuBack;
    Image background;
    Image menu;
    public int stepFrames;
    private String introText;
    private String helpText;
    private String creditsText;

    public TitleScreen(GameScreen parent) {
        menuState = modeNone;//标题
        anchor = Graphics.TOP | Graphics.LEFT;
        wordY = 176;
        cursorX = 20;
        menuX = 52;
        menuY = 175;
        showingIntro = true;
        lastKey = 0;
        introStep = 1;
        menuIndex = 1;
        helpPage = 1;
        stepFrames = 0;
        frameCounter = 0;
        introText
                = "   游戏简介\n1952年10月14日\n，上甘岭战役打响了。这\n一天美国发动了“金化攻\n势”，强占了上甘岭地区\n的597.8高地。突击\n班班长吕基伟接到上级命\n令，必须消灭敌人夺回高\n地。";
        helpText
                = "纵版游戏，玩家可使用武\n器进行攻击，画面下方显\n示武器弹药数，常规武器\n设定自动开枪，特殊武器\n按对应键就可以直接使用\n，游戏中道具，不可以携\n带，只能马上使用。体力\n零时角色死亡，游戏失败\n，可在商店里升级武器威\n力和速度。";
        creditsText
                = "示例发行商\n中国地区独家发行\n网址:www.publisher.example\n客服电话：\n    0000-00000000\n客服E-mail:\n    help@publisher.example\n内容提供：\n示例开发工作室\n";
        gameScreen = parent;
        screenWidth = gameScreen.getWidth();
        screenHeight = gameScreen.getHeight();
        loadImages();
        // The parent's titleScreenLoaded is set only after the images and bullets are set up.
        gameScreen.titleScreenLoaded = true;
    }

    private void loadImages() {
        logoMain = loadImage("monternet.png");
        logo = loadImage("kingsoftwhite.png");
        background = loadImage("title.png");
        word = loadImage("word.png");
        menuBack = loadImage("back.png");
        menu = loadImage("menuword.png");
        gameScreen.initBullets();
    }

    void paint(Graphics g) {
        g.setColor(255, 255, 255);
        g.fillRect(0, 0, screenWidth, screenHeight);
        if (showingIntro) {
            paintIntro(g);
        } else {
            // Sets the parent's frameDelay to 30 on every frame once the intro is over.
            gameScreen.frameDelay = 30;
            switch (menuState) {
                case modeNone:
                    g.drawImage(menuBack, 0, 0, anchor);
                    // The menu image holds four rows of equal height, stacked vertically. Clipping
                    // to one row and shifting the image up by (menuIndex - 1) rows shows only the
                    // selected row. For example, with a 100-pixel-high image and menuIndex 3, it
                    // is drawn at menuY - 50.
                    g.setClip(menuX, menuY, menu.getWidth(), menu.getHeight() / 4);
                    g.drawImage(menu, menuX, menuY - (menuIndex - 1) * (menu.getHeight() / 4), anchor);
                    g.setClip(0, 0, screenWidth, screenHeight);
                    break;
                case modeNewGame:
                    // Nothing is drawn in this mode; it only sets the parent's inGame and
                    // gameState.
                    gameScreen.inGame = true;
                    gameScreen.gameState = gameScreen.STATE_STORY_ONE;
                    break;
                case modeContinue:
                    gameScreen.inGame = true;
                    int res;
                    // The result of loadState picks the story state: -1 gives story one, 1 gives
                    // story two and 2 gives story three. Any other value leaves gameState
                    // unchanged.
                    res = gameScreen.loadState();
                    if (res == -1) {
                        gameScreen.gameState = gameScreen.STATE_STORY_ONE;
                    } else if (res == 1) {
                        gameScreen.gameState = gameScreen.STATE_STORY_TWO;
                    } else if (res == 2) {
                        gameScreen.gameState = gameScreen.STATE_STORY_THREE;
                    }
                    break;
                case modeHelp:
                    paintHelp(g);
                    break;
                case modeExit:
                    gameScreen.drawThanksScreen(g);
                    // Counts frames on the thanks screen. At the 60th frame it asks the parent to
                    // exit and calls release, which nulls gameScreen in this object.
                    stepFrames++;
                    if (stepFrames == 60) {
                        gameScreen.exitRequested = true;
                        release();
                    }
                    break;
            }
        }
    }

    void handleKey(int keyCode) {
        // A key code equal to the previous one is ignored, so a held key acts only once. Any
        // different code, including 0, rearms it.
        if (lastKey != keyCode) {
            lastKey = keyCode;
        } else {
            return;
        }
        if (showingIntro) {
            // Any non-zero key skips the rest of the intro.
            if (keyCode != 0) {
                showingIntro = false;
            }
        } else {
            // right soft key returns to the menu
            if (keyCode == -7) {
                // Exit is excluded, so the thanks countdown cannot be cancelled from here.
                if (menuState != modeNone && menuState != modeExit) {
                    menuState = modeNone;
                }
            }
            switch (menuState) {
                case modeNone:
                    // The values 2, 64 and 256 are the bits 1<<UP, 1<<DOWN and 1<<FIRE from
                    // BufferedCanvas's mask. UP and DOWN step menuIndex through 1 to 4 with
                    // wraparound, e.g. UP at 1 goes to 4.
                    if (keyCode == 2) {
                        menuIndex--;
                        if (menuIndex == 0) {
                            menuIndex = 4;
                        }
                    }else if (keyCode == 64) {
                        menuIndex++;
                        if (menuIndex == 5) {
                            menuIndex = 1;
                        }
                    }else if (keyCode == -6 || keyCode == 256) {
                        // The left soft key or FIRE confirms the entry, e.g. menuIndex 3 opens
                        // help.
                        menuState = menuIndex;
                    }
                    break;
                case modeHelp:
                    // Help pages cycle through 1 to 4 with the same wraparound as the menu.
                    if (keyCode == 2) {
                        helpPage--;
                        if (helpPage == 0) {
                            helpPage = 4;
                        }
                    } else if (keyCode == 64) {
                        helpPage++;
                        if (helpPage == 5) {
                            helpPage = 1;
                        }
                    }
                    break;
            }
        }
    }

    private void paintIntro(Graphics g) {
        switch (introStep) {
            case 1:
                g.drawImage(logoMain, (screenWidth - logoMain.getWidth()) / 2, (screenHeight - logoMain.getHeight()) / 2, anchor);
                g.drawImage(word, (screenWidth - word.getWidth()) / 2, wordY, anchor);
                frameCounter++;
                // Step length is counted in frames, with the limit set to 1000 / frameDelay using
                // integer division. For example, a frameDelay of 50 gives 20 frames. The counter
                // must hit the limit exactly.
                if (frameCounter == 1000 / gameScreen.frameDelay) {
                    introStep++;
                    frameCounter = 0;
                }
                break;
            case 2:
                g.drawImage(logo, (screenWidth - logo.getWidth()) / 2, (screenHeight - logo.getHeight()) / 2, anchor);
                g.drawImage(word, (screenWidth - word.getWidth()) / 2, wordY, anchor);
                frameCounter++;
                if (frameCounter == 2000 / gameScreen.frameDelay) {
                    introStep++;
                    frameCounter = 0;
                }
                break;
            case 3:
                g.drawImage(background, (screenWidth - background.getWidth()) / 2, (screenHeight - background.getHeight()) / 2, anchor);
                g.drawImage(word, (screenWidth - word.getWidth()) / 2, wordY, anchor);
                frameCounter++;
                if (frameCounter == 2000 / gameScreen.frameDelay) {
                    // The last step ends the intro by clearing showingIntro, so the next paint
                    // shows the menu.
                    showingIntro = false;
                }
                break;
        }
    }

    private void paintHelp(Graphics g) {
        g.setColor(0, 0, 0);
        // The help background uses the parent's screen size, not this object's cached copies.
        g.fillRect(0, 0, gameScreen.screenWidth, gameScreen.screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(gameScreen.font);
        switch (helpPage) {
            case 1:
                // Pages 1 to 3 go through drawTextLines and page 4 through drawWrappedText. Page 3
                // shows the parent's own helpText, not this class's.
                gameScreen.drawTextLines(g, introText, 3, 3, gameScreen.charWidth, gameScreen.lineHeight);
                break;
            case 2:
                gameScreen.drawTextLines(g, helpText, 3, 3, gameScreen.charWidth, gameScreen.lineHeight);
                break;
            case 3:
                gameScreen.drawTextLines(g, gameScreen.helpText, 3, 3, gameScreen.charWidth, gameScreen.lineHeight);
                break;
            case 4:
                gameScreen.drawWrappedText(g, creditsText, 3, 3, gameScreen.charWidth, gameScreen.lineHeight);
                break;
        }
    }

    private Image loadImage(String name) {
        Image img = null;
        try {
            // Images are read from /res/ on the classpath. A failed read returns null instead of
            // throwing.
            img = Image.createImage("/res/" + name);
        } catch (IOException e) {
            return null;
        }
        return img;
    }

    void release() {
        // Drops every image, every text and the parent link so they can be garbage collected.
        extraImage = null;
        logoMain = null;
        word = null;
        logo = null;
        creditsText = null;
        helpText = null;
        introText = null;
        background = null;
        menu = null;
        menuBack = null;
        gameScreen = null;
    }
}
