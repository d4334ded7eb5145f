/*
 * Runs a scrolling top-down shooter on a MIDP canvas: one thread loops reading keys, updating and
 * drawing into an offscreen buffer, and gameState picks which screen each pass handles. In play,
 * each frame advances the player's animation, then draws tiles, items, NPCs, shots, map points,
 * the player, the screen-clear effect and the HUD. The NPC and shot drawing passes also move
 * things, resolve hits and change health and score. NPC and item lists are kept in ascending Y
 * order, so scans start at a tracked index and stop at the first entry below the view. Three
 * levels come from built-in arrays; touching map points opens the shop or moves on through a timed
 * story screen, and progress is stored as six ints in a record store.
 */
package torrebex;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Both the game thread and the lifecycle callbacks touch these fields: hideNotify and showNotify
 * flip paused and clear the key fields, while run polls paused on every pass.
 */
public class GameScreen extends BufferedCanvas implements Runnable {
  /**
   * The numbering matters: hideNotify treats every value up to STATE_SHOP as in-level, and
   * hitsPoint picks the next screen as STATE_STORY_ONE + currentLevel, so level 1 leads to 5,
   * level 2 to 6 and level 3 to 7.
   */
  public final int STATE_PLAY = 1;
  public final int STATE_MENU = 2;
  public final int STATE_SHOP = 3;
  public final int STATE_STORY_ONE = 4;
  public final int STATE_STORY_TWO = 5;
  public final int STATE_STORY_THREE = 6;
  public final int STATE_ENDING = 7;
  public final int STATE_DEATH = 8;
  public final int STATE_THANKS = 9;
  /**
   * render and handleInput use gameState only while inGame is true; until then the title screen
   * gets the keys and the drawing.
   */
  int gameState = STATE_STORY_ONE;

  boolean running = true;
  boolean inGame = false;
  /**
   * Milliseconds slept after each loop pass; initStartState lowers it from 100 to 30 once the game
   * assets are loaded.
   */
  int frameDelay = 100;
  /**
   * Counts loop passes so that System.gc runs on every 30th pass.
   */
  int frameCounter = 0;
  int charWidth = 15;
  int lineHeight = 20;
  /**
   * 1, 2 or 3, set by the level loaders; saved by saveState and used by hitsPoint to pick the next
   * story screen.
   */
  int currentLevel;
  /**
   * Small system font used by all the text screens.
   */
  public Font font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
  int screenWidth;
  int screenHeight;
  /**
   * World position of the screen's top-left corner. setPlayerStart places it 73 px left of and 94
   * px above the player, and movePlayer shifts it with every step, so the player keeps that screen
   * spot.
   */
  int cameraX;
  int cameraY;
  Thread gameThread;
  /**
   * Set to null once a story screen frees it; restartGame builds a new one.
   */
  TitleScreen titleScreen;
  /**
   * Set by the thanks screen; the run loop then stops and quits on its next pass.
   */
  boolean exitRequested = false;
  boolean paused = false;
  /**
   * Previous key value seen by handleInput, used only to ignore a repeated -7.
   */
  int lastKey = 0;
  /**
   * Frames spent on a timed screen; each story, ending, death and thanks screen acts at 1 and/or
   * 60 and sets it back to 0 when done.
   */
  int stateTimer = 0;
  boolean titleScreenLoaded = true;
  /**
   * One image per tile cut from the level sheet; tile value v in tileMap is drawn with
   * tileImages[v - 1].
   */
  Image[] tileImages;
  /**
   * Indexed [row][column]; values at or below the current threshold are walkable, higher ones
   * block.
   */
  byte[][] tileMap;
  int tileWidth;
  int tileHeight;
  /**
   * Tiles to draw across and down: the screen's whole tiles plus two more for the partly visible
   * tiles at the edges.
   */
  int viewTilesX;
  int viewTilesY;
  int mapRows;
  int mapCols;
  /**
   * Tile values above these block movement and shots; each level loader sets both.
   */
  int blockThreshold = 0;
  int shotBlockThreshold = 0;
  /**
   * Walk cycles of four player frame numbers per direction, indexed by playerFrameIndex. All eight
   * share that index, so changing direction keeps the cycle's phase.
   */
  int[] upFrames = {8, 9, 10, 11};
  int[] upRightFrames = {15, 14, 13, 12};
  int[] rightFrames = {19, 18, 17, 16};
  int[] downRightFrames = {20, 21, 22, 23};
  int[] downFrames = {24, 25, 26, 27};
  int[] downLeftFrames = {31, 30, 29, 28};
  int[] leftFrames = {3, 2, 1, 0};
  int[] upLeftFrames = {7, 6, 5, 4};
  /**
   * Nine frames played once health drops below 1; updatePlayerFrame switches to the death screen
   * when the index reaches 8.
   */
  int[] deathFrames = {32, 33, 34, 33, 34, 33, 34, 33, 34};
  /**
   * Frame shown standing still after a level start, one for each direction 0 to 7.
   */
  int standUpFrame = 8;
  int standUpRightFrame = 15;
  int standRightFrame = 19;
  int standDownRightFrame = 20;
  int standDownFrame = 24;
  int standDownLeftFrame = 31;
  int standLeftFrame = 3;
  int standUpLeftFrame = 7;
  /**
   * Facing: 0 is up, then clockwise in 45-degree steps to 7, up-left. It picks the standing frame
   * and aims shots and rockets.
   */
  int playerDir;
  Image playerImage;
  /**
   * Pixel offsets of each column and each row in the player sheet, filled by setSpriteSheet.
   */
  int[] frameXs;
  int[] frameYs;
  int[] playerFrameSequence;
  int playerFrameIndex;
  int frameWidth;
  int frameHeight;
  /**
   * Player collision box relative to playerX/playerY, used against tiles and items; points,
   * pickups and enemy shots test the full frame instead.
   */
  int hitboxX;
  int hitboxY;
  int hitboxWidth;
  int hitboxHeight;
  int framesPerRow;
  int playerFrame;
  /**
   * World position of the top-left of the player's frame.
   */
  int playerX;
  int playerY;
  int score = 0;
  /**
   * 0 to 100; pickups cap it at 100. It carries from one level to the next and is reset only by
   * resetStats and resetGame.
   */
  int health = 100;
  /**
   * Pixels per axis per accepted key, so a diagonal step moves 5 px on both axes.
   */
  int moveSpeed = 5;
  /**
   * Set by movePlayer even when the step is undone, so the walk cycle plays against a wall too.
   */
  boolean playerMoved = false;
  boolean fireReady = true;
  /**
   * Set only by setPlayerStart, so the standing frame is applied once per level start.
   */
  boolean standPending = false;
  /**
   * Parallel NPC arrays, one entry per NPC, sorted by ascending Y in the level data. npcStates
   * holds health: above 9 alive, 1 to 9 a death animation counting down, 0 gone.
   */
  int[] npcXs;
  int[] npcYs;
  int[] npcTypes;
  int[] npcStates;
  int[] npcDirections;
  int[] npcStepCounters;
  /**
   * Standing frames of the type 0 sheet for each direction 0 to 7, picked by npcFrameIndex.
   */
  int aimUpFrame = 0;
  int aimUpRightFrame = 5;
  int aimRightFrame = 6;
  int aimDownRightFrame = 11;
  int aimDownFrame = 12;
  int aimDownLeftFrame = 17;
  int aimLeftFrame = 18;
  int aimUpLeftFrame = 23;
  /**
   * NPC walk cycles used by stepNpc, one for each way of moving.
   */
  int[] npcUpFrames = {1, 2, 3, 4};
  int[] npcDownFrames = {13, 14, 15, 16};
  int[] npcLeftFrames = {19, 20, 21, 22};
  int[] npcRightFrames = {7, 8, 9, 10};
  /**
   * Type 0 NPCs turn and shoot when the player's top-left corner is closer than 100 px to theirs,
   * and walk towards the player between 100 and 120 px.
   */
  int npcAggroRange = 100;
  int npcSightRange = 120;
  /**
   * Pixels an NPC moves per stepNpc call.
   */
  int npcSpeed = 2;
  /**
   * Counts NPCs handled by drawNpcs modulo 33, not frames; a shot is fired when it wraps to 0, so
   * the fire rate falls as more NPCs are scanned. With three NPCs scanned per frame it wraps every
   * 11 frames.
   */
  int npcTick = 0;
  /**
   * NPC sheets indexed by type; the frame sizes and per-column x offsets below use the same index.
   */
  Image[] npcImages;
  int[] npcSheetFrameW;
  int[] npcSheetFrameH;
  int[][] npcFrameOffsets;
  /**
   * Columns in sheet 0, which also sizes every row of npcFrameOffsets.
   */
  int npcFrameCount;
  /**
   * First NPC to scan; drawNpcs, findNpcAt and the damage passes all start here and stop at the
   * first live one past the view.
   */
  int firstNpcIndex;
  int npcCount;
  /**
   * Fifteen shot slots; a slot whose x is 0 is free, and ending a shot writes 0 back.
   */
  int[] bulletXs;
  int[] bulletYs;
  Image[] bulletImages;
  int[] enemyFrameW;
  int[] enemyFrameH;
  /**
   * Upgrade levels 1 to 3 of the shot (0) and the rocket (1), bought in the shop. They also pick
   * the sprite: the shot's column and the rocket's row.
   */
  int[] bulletFrameCounts;
  /**
   * Direction of each enemy shot; entry i belongs to slot i + 5.
   */
  int[] bulletFrameIndex;
  /**
   * Speeds of the player shot and the rocket, then what a player shot takes off an NPC or item,
   * and what the rocket blast and the screen-clear take off an NPC.
   */
  int shotSpeed = 8;
  int rocketSpeed = 7;
  int shotDamage = 12;
  int blastDamage = 60;
  int clearDamage = 100;
  /**
   * Alternates between 0 and 1 to switch between the two shot impact images.
   */
  int bulletToggle = 0;
  /**
   * Shop prices of one shot upgrade and of one rocket upgrade.
   */
  int tierOneScore = 1000;
  int tierTwoScore = 2000;
  /**
   * Rockets left; one is spent when its explosion ends, not when it is launched.
   */
  int bombs = 6;
  /**
   * Screen-clear uses left.
   */
  int clearCharges = 3;
  /**
   * Pixels per axis per frame for enemy shots.
   */
  int bulletSpeed = 4;
  /**
   * Side of an enemy shot's square box, also its spawn offset from the NPC.
   */
  int hitRadius = 8;
  /**
   * Health lost per enemy shot; from 100 it takes 20 hits.
   */
  int playerDamage = 5;
  /**
   * Column 0 to 2 of the flying rocket's animation.
   */
  int bulletFrame = 0;
  /**
   * Explosion frame, -1 while no explosion runs; counts 0 to 6 while one plays.
   */
  int bombFrame = -1;
  /**
   * Velocity of the player shot and of the rocket, set by fireBullet at launch and kept for the
   * whole flight.
   */
  int playerSpeedX;
  int playerSpeedY;
  int bulletSpeedX;
  int bulletSpeedY;
  boolean unusedFlag = false;
  /**
   * True from the rocket key until the explosion ends; while it is true no new player shot is
   * fired.
   */
  boolean bombActive = false;
  /**
   * Screen-clear running, and its step: 0 is the white flash, 1 to 12 the animation.
   */
  boolean quanPingActive = false;
  int quanPingStep = 0;
  /**
   * Positions of the six screen-clear images; they are screen, not world, coordinates, so the
   * camera does not affect them.
   */
  int[] quanPingXs;
  int[] quanPingYs;
  /**
   * Effect image column for steps 1 to 12, read at quanPingStep - 1.
   */
  int[] quanPingFrames = {0, 0, 1, 1, 2, 2, 2, 3, 3, 3, 4, 4, 4};
  /**
   * Latches once the rocket hits something, so it keeps exploding in place.
   */
  boolean bombExploding = false;
  /**
   * Parallel item arrays in ascending Y order. itemStates is health with the same bands as
   * npcStates; itemKinds is the pickup left behind, -1 for none or already taken.
   */
  int[] itemXs;
  int[] itemYs;
  int[] itemFrames;
  int[] itemStates;
  int[] itemKinds;
  int[] itemFrameXs;
  int[] itemFrameYs;
  Image itemSheet;
  Image itemImage;
  int itemFrameWidth;
  int itemFrameHeight;
  int itemFramesPerRow;
  int firstItemIndex;
  int itemCount;
  int itemFrame;
  /**
   * Size of one pickup cell in DaoJu.png; the cells lie side by side and the kind picks the cell.
   */
  int itemPickupW = 26;
  int itemPickupH = 17;
  Image weaponBarImage;
  Image healthBarImage;
  Image arrowImage;
  Image spareImage;
  /**
   * Highlighted pause-menu row 0 to 3; render sets it to 0 during play, so the menu opens on the
   * first row.
   */
  int menuSelection = 0;
  /**
   * 0 shows the pause list, 2 the help text.
   */
  int menuIndex = 0;
  /**
   * Previous key value in the menu, so a value repeated on consecutive frames acts once.
   */
  int lastMenuKey = 0;
  Image shopImage;
  Image shopGridImage;
  Image shopSelectImage;
  /**
   * Selected shop offer: true for shot upgrades, false for rocket upgrades.
   */
  boolean selectedShopLeft = true;
  int lastShopKey = 0;
  /**
   * Map points: world position and kind. Kind 1 leads to the next story screen; any other kind
   * opens the shop.
   */
  int[] pointXs;
  int[] pointYs;
  int[] pointKinds;
  /**
   * Size of a point's touch box.
   */
  int pointWidth = 28;
  int pointHeight = 14;
  /**
   * Drawn on the help page by drawTextLines, which starts a new line at each newline character.
   */
  String helpText =
    "  游戏基本操作方法\n"+
    "上/2，下/8，左/4\n，右/6键，左上/1\n，左下/7，右上/3\n，右下/9。\n"+
    "火箭筒/0，炸弹/#。\n"+
    "游戏中右软键弹出菜单，\n左软键选择选项，右软键\n返回上级菜单";

  /**
   * Story and closing texts are broken into lines with newline characters, since drawTextLines
   * does no wrapping of its own.
   */
  String storyTextOne = "1952.10.14\n上级下达命令，吕基伟\n所在突击班必须拿下5\n97.9高地，保证我\n军前进的时的安全。";

  String storyTextTwo = "1952.10.21\n“联合国军”在对53\n7.7高地进行进攻,\n吕基伟所带领的突击班\n，打退了敌人的多次进\n攻。";

  String storyTextThree = "1952.10.30\n基伟所带领的突击班配\n合主力部队，对597\n.9高地和537.7\n高地发动总攻，经过一\n番激烈的战斗，“联合\n国军”由于伤亡惨重，\n被迫停止进攻，上甘岭\n战役遂告结束。";

  String endingText = "战争终于结束了，吕基\n伟由于战斗英勇，表现\n突出被授予“二级战斗\n英雄”称号和一级国旗\n勋章。他的英雄事迹永\n远铭记在人们的心中。";

  String goodbyeText =
    "很不幸在天堂见到你，\n休息一下，喝点水，\n放松眼睛再从头开始\n";

  /**
   * The title screen is built before the thread starts, so the first run pass already has it to
   * draw and to receive keys.
   */
  public GameScreen() {
    super(false);
    screenWidth = this.getWidth();
    screenHeight = this.getHeight();
    titleScreen = new TitleScreen(this);
    gameThread = new Thread(this);
    gameThread.start();
  }

  /**
   * Loads the assets shared by all levels. setHitbox follows setSpriteSheet because setSpriteSheet
   * sets the hitbox to zero.
   */
  void initStartState() {
    resetStats();
    setSpriteSheet(loadImage("Player.png"), 29, 40);
    setHitbox(4, 10, 21, 30);
    setItemSheet(loadImage("StaticThing.png"), 32, 32);
    loadBulletImages();
    loadNpcImages(2);
    loadUiImages();
    frameDelay = 30;
  }

  /**
   * Installs level one's map, start, NPCs, items and points. Each data method returns fresh
   * arrays, so reloading the level brings back every NPC and item at full health.
   */
  void loadLevelOne() {
    setTileMap(loadImage("mapOne.png"), 32, 32, levelOneTileMap());
    setPlayerStart(192, 768, 0);
    loadNpcs(
      levelOneNpcXs(),
      levelOneNpcYs(),
      levelOneNpcTypes(),
      levelOneNpcHealth(),
      levelOneNpcDirections());
    // A pickup kind of -1 means none.
    setItemLayout(
      levelOneItemXs(),
      levelOneItemYs(),
      levelOneItemFrames(),
      levelOneItemHealth(),
      levelOneItemPickups());
    setPoints(
      levelOnePointXs(),
      levelOnePointYs(),
      levelOnePointKinds());
    System.gc();
    currentLevel = 1;
    // isTileBlocked is passed blockThreshold for the player, the NPCs and the rocket, and
    // shotBlockThreshold for the shots. On this level both are 6, so any tile value above 6 blocks.
    shotBlockThreshold = blockThreshold = 6;
  }

  /**
   * Same steps as loadLevelOne with level two's data; health, score, rockets and upgrades are left
   * as they are.
   */
  void loadLevelTwo() {
    setTileMap(loadImage("mapTwo.png"), 32, 32, levelTwoTileMap());
    setPlayerStart(160, 1440, 0);
    loadNpcs(
      levelTwoNpcXs(),
      levelTwoNpcYs(),
      levelTwoNpcTypes(),
      levelTwoNpcHealth(),
      levelTwoNpcDirections());
    setItemLayout(
      levelTwoItemXs(),
      levelTwoItemYs(),
      levelTwoItemFrames(),
      levelTwoItemHealth(),
      levelTwoItemPickups());
    setPoints(
      levelTwoPointXs(),
      levelTwoPointYs(),
      levelTwoPointKinds());
    System.gc();
    currentLevel = 2;
    shotBlockThreshold = blockThreshold = 6;
  }

  /**
   * Same steps with level three's data; here tile values up to 15 pass.
   */
  void loadLevelThree() {
    setTileMap(loadImage("mapThree.png"), 32, 32, levelThreeTileMap());
    setPlayerStart(192, 928, 0);
    loadNpcs(
      levelThreeNpcXs(),
      levelThreeNpcYs(),
      levelThreeNpcTypes(),
      levelThreeNpcHealth(),
      levelThreeNpcDirections());
    setItemLayout(
      levelThreeItemXs(),
      levelThreeItemYs(),
      levelThreeItemFrames(),
      levelThreeItemHealth(),
      levelThreeItemPickups());
    setPoints(
      levelThreePointXs(),
      levelThreePointYs(),
      levelThreePointKinds());
    System.gc();
    currentLevel = 3;
    shotBlockThreshold = blockThreshold = 15;
  }

  /**
   * Main loop on gameThread: while paused it only yields, otherwise each pass reads keys, updates
   * and draws, then sleeps frameDelay ms. Setting exitRequested ends the loop on the next pass and
   * calls quit.
   */
  public void run() {
    Graphics g = this.getOffscreenGraphics();
    while (running) {
      // hideNotify sets paused and showNotify clears it, so this spins with yield until the canvas
      // is shown again.
      while (paused) {
        try {
          Thread.yield();
        } catch (Exception e) {}
      }
      if (exitRequested) {
        running = false;
        gameThread = null;
        MainMIDlet.instance.quit();
      } else {
        handleInput();
        this.flush();
        render(g);
      }
      frameCounter = frameCounter + 1;
      if (frameCounter == 30) {
        System.gc();
        frameCounter = 0;
      }
      try {
        Thread.sleep(frameDelay);
      } catch (InterruptedException e) {
      }
    }
  }

  /**
   * Passes the key value to the title screen before the game starts, and to the handler of the
   * current state once it has.
   */
  void handleInput() {
    int keys = this.takePressedKeys();
    if (inGame) {
      // -7 switches between play and the menu; ignoring it while it repeats stops a held key from
      // switching back on the next frame.
      if (lastKey == keys && keys == -7) {
        return;
      } else {
        lastKey = keys;
        if (gameState == STATE_PLAY) {
          // A dead player's keys are ignored while the death animation plays.
          if (health > 0)
            handleKey(keys);
        } else if (gameState == STATE_MENU) {
          handleMenuKey(keys);
        } else if (gameState == STATE_SHOP) {
          handleShopKey(keys);
        }
      }
    } else {
      titleScreen.handleKey(keys);
    }
  }

  /**
   * Draws the current state and runs the timed changes it owns. In play, updatePlayerFrame runs
   * before the player is drawn, and drawNpcs and drawEntities also move NPCs and shots and resolve
   * hits.
   */
  void render(Graphics g) {
    if (inGame) {
      if (gameState == STATE_PLAY) {
        // Each play frame sets the menu cursor back, so the pause menu always opens on its first
        // row.
        menuSelection = 0;
        updatePlayerFrame();
        // Later calls draw on top: shots over NPCs, the player over shots, the HUD over
        // everything.
        drawTileMap(g, cameraX, cameraY);
        drawItems(g);
        drawNpcs(g);
        drawEntities(g);
        drawPoints(g);
        drawPlayer(g, cameraX, cameraY);
        drawQuanPingEffect(g);
        drawHud(g);
      } else if (gameState == STATE_MENU) {
        drawMenu(g);
      } else if (gameState == STATE_SHOP) {
        drawShop(g);
      } else if (gameState == STATE_STORY_ONE) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(font);
        drawTextLines(g, storyTextOne, 3, 30, charWidth, lineHeight);
        // stateTimer is 0 on the first frame, so the story text is drawn once before the level
        // loads on the second frame. The titleScreenLoaded check frees the title screen and loads
        // the shared assets only the first time any story screen runs.
        if (stateTimer == 1) {
          if (titleScreenLoaded) {
            titleScreen.release();
            titleScreen.gameScreen = null;
            titleScreen = null;
            initStartState();
            titleScreenLoaded = false;
          }
          loadLevelOne();
        }
        stateTimer++;
        if (stateTimer == 60) {
          // Starting from level one always resets score, rockets, charges, upgrade levels with
          // their bonuses, and health.
          resetGame();
          stateTimer = 0;
          System.gc();
          gameState = STATE_PLAY;
        }
      } else if (gameState == STATE_STORY_TWO) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(font);
        drawTextLines(g, storyTextTwo, 3, 30, charWidth, lineHeight);
        // Saves before loadLevelTwo changes currentLevel, so the stored level is the one just
        // finished, 1.
        if (stateTimer == 1) {
          saveState();
          if (titleScreenLoaded) {
            titleScreen.release();
            titleScreen.gameScreen = null;
            titleScreen = null;
            initStartState();
            titleScreenLoaded = false;
          }
          loadLevelTwo();
        }
        stateTimer++;
        // Unlike the first story screen, this one keeps score, rockets, charges, upgrades and
        // health.
        if (stateTimer == 60) {
          System.gc();
          gameState = STATE_PLAY;
          stateTimer = 0;
        }
      } else if (gameState == STATE_STORY_THREE) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(font);
        drawTextLines(g, storyTextThree, 3, 10, charWidth, lineHeight);
        // Saves before loadLevelThree, so the stored level is 2.
        if (stateTimer == 1) {
          saveState();
          if (titleScreenLoaded) {
            titleScreen.release();
            titleScreen.gameScreen = null;
            titleScreen = null;
            initStartState();
            titleScreenLoaded = false;
          }
          loadLevelThree();
        }
        stateTimer++;
        if (stateTimer == 60) {
          System.gc();
          gameState = STATE_PLAY;
          stateTimer = 0;
        }
      } else if (gameState == STATE_ENDING) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(font);
        drawTextLines(g, endingText, 3, 3, charWidth, lineHeight);
        stateTimer++;
        // After 60 frames the ending returns to the title screen through restartGame, as the death
        // screen does.
        if (stateTimer == 60) {
          stateTimer = 0;
          restartGame();
        }
      } else if (gameState == STATE_DEATH) {
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, screenWidth, screenHeight);
        g.setColor(255, 255, 255);
        g.setFont(font);
        drawTextLines(g, goodbyeText, 20, 30, charWidth, lineHeight);
        stateTimer++;
        if (stateTimer == 60) {
          stateTimer = 0;
          restartGame();
        }
      } else if (gameState == STATE_THANKS) {
        drawThanksScreen(g);
        stateTimer++;
        // After 60 frames every asset is released and the next loop pass quits.
        if (stateTimer == 60) {
          stateTimer = 0;
          releaseAll();
          System.gc();
          exitRequested = true;
        }
      }
    } else {
      titleScreen.paint(g);
    }
  }

  /**
   * Static closing text drawn at fixed screen positions.
   */
  public void drawThanksScreen(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    g.setColor(255, 255, 255);
    g.setFont(font);
    g.drawString("感谢使用星河软件产品", 20, 50, 0);
    g.drawString("请访问www.studio.example", 20, 75, 0);
    g.drawString("手机访问wap.studio.example", 20, 100, 0);
    g.drawString("获得更多娱乐！", 20, 125, 0);
  }

  /**
   * Clears both key fields so presses from before the switch don't carry over.
   */
  public void showNotify() {
    paused = false;
    pressedKeys = 0;
    releasedKeys = 0;
  }

  public void hideNotify() {
    paused = true;
    pressedKeys = 0;
    releasedKeys = 0;
    // Play resumes in the pause menu rather than mid-action. A story screen, ending or death screen
    // carries on instead, since its level may not be loaded yet.
    if (gameState <= STATE_SHOP) {
      gameState = STATE_MENU;
    }
  }

  /**
   * Drops the tile images and map; tileImages must be set, so this runs only after a level has
   * loaded.
   */
  void releaseTiles() {
    tileMap = null;
    for (int i = 0; i < tileImages.length; i++) {
      tileImages[i] = null;
    }
    tileImages = null;
    System.gc();
  }

  /**
   * Cuts the sheet into tileWidth x tileHeight images numbered left to right, top to bottom.
   * Example: a 320x160 sheet of 32 px tiles gives 10 columns and 5 rows, and tile 13 is column 3,
   * row 1, copied into its own image from (-96, -32).
   */
  void setTileMap(Image tileSheet, int tileWidth, int tileHeight, byte[][] mapData) {
    this.tileWidth = tileWidth;
    this.tileHeight = tileHeight;
    int columns = tileSheet.getWidth() / this.tileWidth;
    int rows = tileSheet.getHeight() / this.tileHeight;

    // The old tile images are dropped before the new ones are built, so two sets are not held at
    // once.
    if (tileImages != null) {
      for (int i = 0; i < tileImages.length; i++) {
        tileImages[i] = null;
      }
      tileImages = null;
    }

    System.gc();
    tileImages = new Image[rows * columns];
    for (int tile = 0; tile < rows * columns; tile++) {
      tileImages[tile] =
        Image.createImage(tileWidth, tileHeight);
      Graphics tileGraphics = tileImages[tile].getGraphics();
      tileGraphics.drawImage(tileSheet, 0 - (tile % columns) * tileWidth, 0 -
        (tile / columns) * tileHeight, 0);
      tileGraphics = null;
    }
    // Example: a 176 px wide screen with 32 px tiles draws 176 / 32 + 2 = 7 columns.
    viewTilesX = screenWidth / this.tileWidth + 2;
    viewTilesY = screenHeight / this.tileHeight + 2;
    tileMap = null;
    tileMap = mapData;
    mapRows = tileMap.length;
    // Width comes from row 0, so every row must be as long.
    mapCols = tileMap[0].length;
  }

  /**
   * Draws only the tiles under the screen. Java division truncates towards zero, which keeps small
   * negative offsets right: offsetX -40 gives startCol -1 and offsetPixelX -8, column -1 is
   * skipped and column 0 lands at x 40.
   */
  void drawTileMap(Graphics g, int offsetX, int offsetY) {
    int startCol = offsetX / tileWidth;
    int startRow = offsetY / tileHeight;
    int offsetPixelX = offsetX % tileWidth;
    int offsetPixelY = offsetY % tileHeight;
    for (int row = startRow; row < startRow + viewTilesY; row++) {
      if (row >= mapRows) {
        break;
      }
      if (row < 0) {
        continue;
      }
      for (int col = startCol; col < startCol + viewTilesX; col++) {
        if (col >= mapCols) {
          break;
        }
        if (col < 0) {
          continue;
        }
        int tileIndex = tileMap[row][col] - 1;
        // Value 0 has no tile image and is left undrawn.
        if (tileIndex < 0) {
          continue;
        }
        int drawX = ((col - startCol) * tileWidth) - offsetPixelX;
        int drawY = ((row - startRow) * tileHeight) - offsetPixelY;
        g.drawImage(tileImages[tileIndex], drawX, drawY, 0);
      }
    }
  }

  // A box is blocked when any of its corners lies on a tile above the threshold.
  boolean isTileBlocked(int x, int y, int width, int height, int blockedTiles) {
    // Right and bottom edges are taken at x + width and y + height, one pixel past the box.
    // Example: the level one start with its hitbox gives x 196, y 778, width 21, height 30, so
    // columns 6 and 6 and rows 24 and 25, all value 1, not blocked at threshold 6. Callers must
    // keep every corner inside the map.
    int leftCol = x / tileWidth;
    int topRow = y / tileHeight;
    int rightCol = (x + width) / tileWidth;
    int bottomRow = (y + height) / tileHeight;
    if (tileMap[topRow][leftCol] <= blockedTiles &&
      tileMap[topRow][rightCol] <= blockedTiles &&
      tileMap[bottomRow][leftCol] <= blockedTiles &&
      tileMap[bottomRow][rightCol] <= blockedTiles) {
      return false;
    }
    return true;
  }

  /**
   * Sets health, moveSpeed and the walk cycle index, the values resetGame leaves alone apart from
   * health.
   */
  void resetStats() {
    health = 100;
    moveSpeed = 5;
    playerFrameIndex = 0;
  }

  /**
   * Hands control to a fresh title screen after releasing every game asset; with inGame false,
   * keys and drawing go to it.
   */
  void restartGame() {
    // Continue adds the saved shop bonuses to the starting values, so they are restored first.
    resetGame();
    releaseAll();
    titleScreen = new TitleScreen(this);
    titleScreen.showingIntro = false;
    inGame = false;
    titleScreen.lastKey = 256;
  }

  /**
   * Stores the player sheet and precomputes the pixel offset of each column and row. Example: with
   * 8 columns, frame 19 is column 3, row 2, drawn from sheet offset (87, 80).
   */
  void setSpriteSheet(Image sheet, int frameWidth, int frameHeight) {
    setHitbox(0, 0, 0, 0);
    playerImage = sheet;
    this.frameWidth = frameWidth;
    this.frameHeight = frameHeight;
    setPlayerFrame(standUpFrame);
    int columns = playerImage.getWidth() / this.frameWidth;
    framesPerRow = columns;
    frameXs = new int[columns];
    for (int i = 0; i < columns; i++) {
      frameXs[i] = i * this.frameWidth;
    }
    int rows = playerImage.getHeight() / this.frameHeight;
    frameYs = new int[rows];
    for (int i = 0; i < rows; i++) {
      frameYs[i] = i * this.frameHeight;
    }
  }

  /**
   * playerFrame holds the direction number only until the next updatePlayerFrame, which sees
   * standPending and swaps in that direction's standing frame.
   */
  void setPlayerStart(int startX, int startY, int firstDir) {
    playerX = startX;
    playerY = startY;
    cameraX = playerX - 73;
    cameraY = playerY - 94;
    playerFrame = playerDir = firstDir;
    playerMoved = false;
    standPending = true;
  }

  void setHitbox(int x, int y, int width, int height) {
    hitboxX = x;
    hitboxY = y;
    hitboxWidth = width;
    hitboxHeight = height;
  }

  void setPlayerFrame(int frameIndex) {
    playerFrame = frameIndex;
  }

  /**
   * Keeps playerFrameIndex, so it must be below seq's length; the walk cycles all have four
   * entries and the death cycle nine.
   */
  void setFrameSequence(int[] seq) {
    playerFrameSequence = seq;
    playerFrame = playerFrameSequence[playerFrameIndex];
  }

  /**
   * Wraps at the sequence end: index 3 of a walk cycle goes back to 0.
   */
  void nextFrameInSequence() {
    playerFrameIndex++;
    playerFrameIndex %= playerFrameSequence.length;
    playerFrame = playerFrameSequence[playerFrameIndex];
  }

  /**
   * playerMoved is set by movePlayer, so each frame with movement advances the walk cycle one step,
   * and a frame without movement keeps the current frame.
   */
  void updatePlayerFrame() {
    if (health > 0) {
      if (playerMoved) {
        playerMoved = false;
        nextFrameInSequence();
        return;
      }
      if (standPending) {
        standPending = false;
        fireReady = true;
        switch (playerDir) {
          case 0:
            setPlayerFrame(standUpFrame);
            return;
          case 1:
            setPlayerFrame(standUpRightFrame);
            return;
          case 2:
            setPlayerFrame(standRightFrame);
            return;
          case 3:
            setPlayerFrame(standDownRightFrame);
            return;
          case 4:
            setPlayerFrame(standDownFrame);
            return;
          case 5:
            setPlayerFrame(standDownLeftFrame);
            return;
          case 6:
            setPlayerFrame(standLeftFrame);
            return;
          case 7:
            setPlayerFrame(standUpLeftFrame);
            return;
        }
      }
    } else {
      // Death plays one step per frame from whatever index the walk cycle was at, since
      // setFrameSequence keeps it. From index 2 it takes six more frames to reach index 8 and the
      // death screen.
      nextFrameInSequence();
      if (playerFrameIndex == 8) {
        gameState = STATE_DEATH;
      }
    }
  }

  /**
   * Clips to one frame at the player's screen spot and shifts the whole sheet so that frame lands
   * there; the clip is then set back to the full screen for later drawing.
   */
  void drawPlayer(Graphics g, int offsetX, int offsetY) {
    int col = playerFrame % framesPerRow;
    int row = playerFrame / framesPerRow;
    int drawX = playerX - offsetX;
    int drawY = playerY - offsetY;
    g.clipRect(drawX, drawY, frameWidth, frameHeight);
    g.drawImage(playerImage, drawX - frameXs[col], drawY - frameYs[row], 20);
    g.setClip(0, 0, screenWidth, screenHeight);
  }

  /**
   * Each key value is compared whole: 2, 4, 32 and 64 move up, left, right and down; 512, 1024 and
   * the 1 and 3 number keys move diagonally; 4096 starts the screen-clear; the 0 key launches a
   * rocket and -7 opens the menu. Any other value does nothing.
   */
  void handleKey(int keys) {
    switch (keys) {
      case -7:
        gameState = STATE_MENU;
        return;

      case 2:
        setFrameSequence(upFrames);
        movePlayer(0, -moveSpeed, 0);
        return;

      case 4:
        setFrameSequence(leftFrames);
        movePlayer(-moveSpeed, 0, 6);
        return;

      case 32:
        setFrameSequence(rightFrames);
        movePlayer(moveSpeed, 0, 2);
        return;

      case 64:
        setFrameSequence(downFrames);
        movePlayer(0, moveSpeed, 4);
        return;

      case 512:
        setFrameSequence(downLeftFrames);
        movePlayer(-moveSpeed, moveSpeed, 5);
        break;

      case 1024:
        setFrameSequence(downRightFrames);
        movePlayer(moveSpeed, moveSpeed, 3);
        return;

      case 4096:
        // Charges are checked and spent by drawQuanPingEffect, not here.
        quanPingActive = true;
        return;

      case KEY_NUM0:
        // Only starts a rocket; drawBullets launches it, and it is paid for when it explodes.
        if (bombs > 0) {
          bombActive = true;
        }
        return;

      case KEY_NUM1:
        setFrameSequence(upLeftFrames);
        movePlayer(-moveSpeed, -moveSpeed, 7);
        return;

      case KEY_NUM3:
        setFrameSequence(upRightFrames);
        movePlayer(moveSpeed, -moveSpeed, 1);
        return;
    }
  }

  /**
   * Moves player and camera together, then undoes both if the hitbox meets a blocking tile or an
   * intact item. There is no sliding, so a diagonal step against a wall stops on both axes.
   */
  void movePlayer(int dx, int dy, int dir) {
    playerMoved = true;
    playerDir = dir;
    playerX += dx;
    playerY += dy;
    cameraX += dx;
    cameraY += dy;
    if (isTileBlocked(playerX + hitboxX, playerY + hitboxY, hitboxWidth, hitboxHeight, blockThreshold) ||
      findItemAt(playerX + hitboxX, playerY + hitboxY, hitboxWidth, hitboxHeight) != -1) {
      playerX -= dx;
      playerY -= dy;
      cameraX -= dx;
      cameraY -= dy;
    } else {
      // Touching a shop point undoes the step, so the player stands outside it when the shop
      // closes; an exit point lets the step stand.
      if (hitsPoint(playerX, playerY, frameWidth, frameHeight)) {
        playerX -= dx;
        playerY -= dy;
        cameraX -= dx;
        cameraY -= dy;
        gameState = STATE_SHOP;
      }
    }
    // Pickups and then the scan start indices are updated even when the step was undone.
    pickupItem(playerX, playerY, frameWidth, frameHeight);
    firstNpcIndex = findRowIndex(firstNpcIndex, npcYs);
    firstItemIndex = findRowIndex(firstItemIndex, itemYs);
  }

  /**
   * The shot's box is hitRadius square (8x8) and the player's is the full 29x40 frame; boxes that
   * only touch at an edge do not count.
   */
  boolean isPlayerHitByNpc(int bulletIndex) {
    int playerRight = playerX + frameWidth;
    int playerBottom = playerY + frameHeight;
    int bulletRight = bulletXs[bulletIndex] + hitRadius;
    int bulletBottom = bulletYs[bulletIndex] + hitRadius;
    if (bulletBottom <= playerY || bulletYs[bulletIndex] >= playerBottom ||
      bulletRight <= playerX || bulletXs[bulletIndex] >= playerRight) {
      return false;
    }
    return true;
  }

  void clearPlayerImage() {
    playerImage = null;
  }

  /**
   * Adopts the level's arrays directly and sets every walk step counter to 0.
   */
  void loadNpcs(int[] npcXs, int[] npcYs, int[] npcTypes, int[] npcStates, int[] npcDirections) {
    this.npcDirections = null;
    this.npcStates = null;
    this.npcTypes = null;
    this.npcYs = null;
    this.npcXs = null;
    this.npcXs = npcXs;
    this.npcYs = npcYs;
    this.npcTypes = npcTypes;
    this.npcStates = npcStates;
    this.npcDirections = npcDirections;
    npcCount = this.npcYs.length;
    npcStepCounters = null;
    npcStepCounters = new int[npcCount];
    for (int i = 0; i < npcCount; i++) {
      npcStepCounters[i] = 0;
    }
    // The scan start becomes the first NPC inside the view. If none is in view, it starts at the
    // first NPC, since an index kept from a longer level's list would run past this one.
    firstNpcIndex = 0;
    for (int i = 0; i < npcCount; i++) {
      if (this.npcYs[i] >= cameraY && this.npcYs[i] <= cameraY + screenHeight) {
        firstNpcIndex = i;
        return;
      }
    }
  }

  /**
   * Expects count to be 2: sheet 0 with 30x40 frames and sheet 1 with 50x50 frames. The offset
   * table's rows are sized from sheet 0, so sheet 1 must not have more columns than that.
   */
  void loadNpcImages(int count) {
    npcImages = new Image[count];
    npcImages[0] = loadImage("npc0.png");
    npcImages[1] = loadImage("npc1.png");
    npcSheetFrameW = new int[count];
    npcSheetFrameH = new int[count];
    npcSheetFrameW[0] = 30;
    npcSheetFrameH[0] = 40;
    npcFrameCount = npcImages[0].getWidth() / npcSheetFrameW[0];
    npcSheetFrameW[1] = 50;
    npcSheetFrameH[1] = 50;
    npcFrameOffsets = new int[count][npcFrameCount];
    for (int col = 0; col < npcFrameCount; col++) {
      npcFrameOffsets[0][col] = npcSheetFrameW[0] * col;
    }
    int secondColumns = npcImages[1].getWidth() / npcSheetFrameW[1];
    for (int col = 0; col < secondColumns; col++) {
      npcFrameOffsets[1][col] = npcSheetFrameW[1] * col;
    }
  }

  /**
   * Draws NPCs and runs their behaviour, so an NPC outside the scan or off the screen's width
   * neither moves nor shoots. Dead entries are skipped without the stop test; the scan ends at the
   * first living or dying NPC more than 32 px below the view, or at the list's end.
   */
  void drawNpcs(Graphics g) {
    boolean keepDrawing = true;
    // rightBound holds the left cutoff, cameraX - 32: an NPC is drawn when its x lies after it and
    // before the screen's right edge.
    int rightBound = cameraX - 32;
    int npcIndex = firstNpcIndex;
    while (keepDrawing) {
      if (npcStates[npcIndex] > 0) {
        if (npcYs[npcIndex] > cameraY + screenHeight + 32) {
          keepDrawing = false;
        } else {
          npcTick = npcTick + 1;
          npcTick %= 33;
          if (npcXs[npcIndex] > rightBound && npcXs[npcIndex] < cameraX + screenWidth) {
            int type = npcTypes[npcIndex];
            int frame;
            // States 1 to 9 pick a death frame and count down, so the body vanishes after nine
            // frames.
            if (npcStates[npcIndex] < 10) {
              if (type == 0) {
                frame = typeZeroDeathFrame(npcIndex);
              } else {
                frame = typeOneDeathFrame(npcIndex);
              }
            } else {
              // Alive: type 0 shows its stored direction unless the player is near; type 1 always
              // turns to the player and fires on each tick wrap, at any distance.
              frame = npcFrameIndex(npcDirections[npcIndex]);
              if (type == 0) {
                if (isWithinRadius(npcXs[npcIndex], npcYs[npcIndex], playerX, playerY, npcAggroRange)) {
                  npcDirections[npcIndex] = directionTo8(npcXs[npcIndex], npcYs[npcIndex], playerX, playerY);
                  frame = npcFrameIndex(npcDirections[npcIndex]);
                  if (npcTick == 0) {
                    spawnBullet(npcDirections[npcIndex], npcIndex);
                  }
                } else if (isWithinRadius(npcXs[npcIndex], npcYs[npcIndex], playerX, playerY, npcSightRange)) {
                  // Beyond 100 but within 120 px the NPC walks towards the player along one axis;
                  // beyond 120 it stands facing its last direction.
                  npcDirections[npcIndex] = directionTo4(npcXs[npcIndex], npcYs[npcIndex], playerX, playerY);
                  frame = stepNpc(npcIndex, 4, npcTypes[npcIndex]);
                }
              } else {
                npcDirections[npcIndex] = directionTo8(npcXs[npcIndex], npcYs[npcIndex], playerX, playerY);
                // Type 1 uses the direction 0 to 7 itself as its sheet column.
                frame = npcDirections[npcIndex];
                if (npcTick == 0) {
                  spawnBullet(npcDirections[npcIndex], npcIndex);
                }
              }
            }
            int drawX = npcXs[npcIndex] - cameraX;
            int drawY = npcYs[npcIndex] - cameraY;
            // Clips to one frame of this type's size, shifts the sheet by the frame's column
            // offset, then sets the full-screen clip back.
            g.clipRect(drawX, drawY, npcSheetFrameW[type], npcSheetFrameH[type]);
            g.drawImage(npcImages[type], drawX - npcFrameOffsets[type][frame], drawY, 20);
            g.setClip(0, 0, screenWidth, screenHeight);
          }
        }
      }
      npcIndex = npcIndex + 1;
      if (npcIndex == npcCount) {
        keepDrawing = false;
      }
    }
  }

  /**
   * npcType chooses the box size. Only directions 0, 2, 4 and 6 take a step, and directionTo4
   * returns only those. The step counter cycles from 0 to frameCount - 1, so frameCount must not
   * exceed the 4 entries in each set.
   */
  int stepNpc(int npcIndex, int frameCount, int npcType) {
    int frame = -1;
    npcStepCounters[npcIndex] = npcStepCounters[npcIndex] + 1;
    npcStepCounters[npcIndex] = npcStepCounters[npcIndex] % frameCount;
    int dx = 0;
    int dy = 0;
    switch (npcDirections[npcIndex]) {
      case 0:
        frame = npcUpFrames[npcStepCounters[npcIndex]];
        dy = -npcSpeed;
        break;
      case 2:
        frame = npcRightFrames[npcStepCounters[npcIndex]];
        dx = npcSpeed;
        break;
      case 4:
        frame = npcDownFrames[npcStepCounters[npcIndex]];
        dy = npcSpeed;
        break;
      case 6:
        frame = npcLeftFrames[npcStepCounters[npcIndex]];
        dx = -npcSpeed;
        break;
      default:
        break;
    }
    npcXs[npcIndex] += dx;
    npcYs[npcIndex] += dy;
    // The box is the NPC's sheet frame; a blocked step is undone but the walk frame still
    // advances.
    if (isTileBlocked(npcXs[npcIndex], npcYs[npcIndex], npcSheetFrameW[npcType], npcSheetFrameH[npcType], blockThreshold) ||
      findItemAt(npcXs[npcIndex], npcYs[npcIndex], npcSheetFrameW[npcType], npcSheetFrameH[npcType]) != -1) {
      npcXs[npcIndex] -= dx;
      npcYs[npcIndex] -= dy;
    }
    return frame;
  }

  /**
   * Death animation for type 0: states 9 to 7 show frame 24, 6 to 4 frame 25 and 3 to 1 frame 26,
   * each call lowering the state by one, so each image lasts three game frames. Any other state
   * returns -1, so callers use it only for 1 to 9.
   */
  int typeZeroDeathFrame(int npcIndex) {
    int frame = -1;
    if (npcStates[npcIndex] == 7 || npcStates[npcIndex] == 8 || npcStates[npcIndex] == 9) {
      frame = 24;
      npcStates[npcIndex]--;
    } else if (npcStates[npcIndex] == 4 || npcStates[npcIndex] == 5 || npcStates[npcIndex] == 6) {
      frame = 25;
      npcStates[npcIndex]--;
    } else if (npcStates[npcIndex] == 2 || npcStates[npcIndex] == 1 || npcStates[npcIndex] == 3) {
      frame = 26;
      npcStates[npcIndex]--;
    }
    return frame;
  }

  /**
   * Type 1 death animation: the same steps as typeZeroDeathFrame, using frames 8, 9 and 10.
   */
  int typeOneDeathFrame(int npcIndex) {
    int frame = -1;
    if (npcStates[npcIndex] == 7 || npcStates[npcIndex] == 8 || npcStates[npcIndex] == 9) {
      frame = 8;
      npcStates[npcIndex]--;
    } else if (npcStates[npcIndex] == 4 || npcStates[npcIndex] == 5 || npcStates[npcIndex] == 6) {
      frame = 9;
      npcStates[npcIndex]--;
    } else if (npcStates[npcIndex] == 2 || npcStates[npcIndex] == 1 || npcStates[npcIndex] == 3) {
      frame = 10;
      npcStates[npcIndex]--;
    }
    return frame;
  }

  /**
   * Returns -1 for a value outside 0 to 7.
   */
  int npcFrameIndex(int direction) {
    int frame = -1;
    switch (direction) {
      case 0:
        frame = aimUpFrame;
        break;
      case 1:
        frame = aimUpRightFrame;
        break;
      case 2:
        frame = aimRightFrame;
        break;
      case 3:
        frame = aimDownRightFrame;
        break;
      case 4:
        frame = aimDownFrame;
        break;
      case 5:
        frame = aimDownLeftFrame;
        break;
      case 6:
        frame = aimLeftFrame;
        break;
      case 7:
        frame = aimUpLeftFrame;
        break;
      default:
        break;
    }
    return frame;
  }

  /**
   * Returns the first live NPC whose box, a fixed 32x40 for both types, overlaps the given box, or
   * -1. Like drawNpcs it starts at firstNpcIndex, but it stops at the first live NPC outside the
   * band from 32 px above the view to its bottom.
   */
  int findNpcAt(int x, int y, int width, int height) {
    boolean keepScanning = true;
    int npcIndex = firstNpcIndex;
    while (keepScanning) {
      if (npcStates[npcIndex] > 9) {
        if (npcYs[npcIndex] >= cameraY - 32 && npcYs[npcIndex] <= cameraY + screenHeight) {
          if (npcXs[npcIndex] > cameraX - 32 && npcXs[npcIndex] < cameraX + screenWidth) {
            int npcRight = npcXs[npcIndex] + 32;
            int npcBottom = npcYs[npcIndex] + 40;
            if (y + height > npcYs[npcIndex] && y < npcBottom &&
              x + width > npcXs[npcIndex] && x < npcRight) {
              return npcIndex;
            }
          }
        } else {
          keepScanning = false;
        }
      }
      npcIndex = npcIndex + 1;
      if (npcIndex == npcCount) {
        keepScanning = false;
      }
    }
    return -1;
  }

  void clearNpcImages() {
    for (int i = 0; i < npcImages.length; i++) {
      npcImages[i] = null;
    }
  }

  /**
   * Creates the shot slots and sets both upgrade levels to 1; resetGame, loadState and saveState
   * use bulletFrameCounts, so this must run before them. enemyFrameW/H index 0 is the 6x6 shot and
   * index 1 the 24x24 rocket.
   */
  void initBullets() {
    bulletXs = new int[15];
    bulletYs = new int[15];
    for (int i = 0; i < bulletXs.length; i++) {
      bulletXs[i] = 0;
      bulletYs[i] = 0;
    }
    bulletFrameCounts = new int[2];
    for (int i = 0; i < bulletFrameCounts.length; i++) {
      bulletFrameCounts[i] = 1;
    }
    enemyFrameW = new int[6];
    enemyFrameH = new int[6];
    for (int i = 0; i < enemyFrameW.length; i++) {
      enemyFrameW[i] = 0;
      enemyFrameH[i] = 0;
    }
    enemyFrameW[0] = 6;
    enemyFrameH[0] = 6;
    enemyFrameW[1] = 24;
    enemyFrameH[1] = 24;
    bulletFrameIndex = new int[10];
    quanPingXs = new int[6];
    quanPingYs = new int[6];
    for (int i = 0; i < quanPingXs.length; i++) {
      quanPingXs[i] = 0;
      quanPingYs[i] = 0;
    }
  }

  /**
   * Slot use: 0 player shot, 1 rocket, 2 explosion, 6 and 8 shot impacts, 7 the shot on its firing
   * frame, 9 enemy shot; 5 is loaded only while a screen-clear runs, and 3 and 4 stay empty.
   */
  void loadBulletImages() {
    bulletImages = new Image[10];
    bulletImages[0] = loadImage("PBulletO.png");
    bulletImages[1] = loadImage("huojian.png");
    bulletImages[2] = loadImage("huobaozha.png");
    bulletImages[6] = loadImage("PBulletSix.png");
    bulletImages[7] = loadImage("PBulletSen.png");
    bulletImages[8] = loadImage("PBulletEight.png");
    bulletImages[9] = loadImage("DBulletNine.png");
  }

  /**
   * Launches or advances the player shot in slot 0 and the rocket in slot 4; drawEntities then
   * tests and draws them. A new shot fires by itself whenever slot 0 is free and no rocket is out.
   */
  void drawBullets(Graphics g) {
    if (bulletXs[0] == 0 && !bombActive) {
      fireBullet(0, 0, shotSpeed, true);
      // On its firing frame the shot is also drawn here with image 7.
      if (bulletXs[0] != 0) {
        g.drawImage(bulletImages[7], bulletXs[0] - cameraX, bulletYs[0] - cameraY, 20);
      }
    } else {
      shiftBullet(0, playerSpeedX, playerSpeedY);
    }
    if (bombActive) {
      if (bulletXs[4] == 0) {
        fireBullet(4, 1, rocketSpeed, false);
      } else if (bombFrame == -1) {
        // A rocket stops moving once its explosion has begun and bombFrame is no longer -1.
        shiftBullet(4, bulletSpeedX, bulletSpeedY);
      }
    }
  }

  /**
   * Step 0 flashes white, loads the effect image and spends a charge, or cancels when none are
   * left. Step 1 places six images and applies the damage once; steps 1 to 12 draw one 80x48 cell
   * per image, and at 13 the image is freed and everything is set back.
   */
  void drawQuanPingEffect(Graphics g) {
    if (quanPingActive) {
      int frame;
      if (quanPingStep == 0) {
        if (clearCharges == 0) {
          quanPingActive = false;
          return;
        }
        g.setColor(16777215);
        g.fillRect(0, 0, screenWidth, screenHeight);
        bulletImages[5] = loadImage("QuanPing.png");
        clearCharges--;
        quanPingStep++;
      } else {
        if (quanPingStep == 1) {
          // Each coordinate reads the clock again. Example: a reading of 1000 gives x 1000 % 136 =
          // 48 and y 20 + 1000 % 120 = 60.
          quanPingXs[0] = currentTimeSeed() % 136;
          quanPingYs[0] = 20 + currentTimeSeed() % 120;
          quanPingXs[1] = (50 + currentTimeSeed()) % 145;
          quanPingYs[1] = 20 + (currentTimeSeed() + 43) % 100;
          quanPingXs[2] = (85 + currentTimeSeed()) % 145;
          quanPingYs[2] = 20 + (currentTimeSeed() + 93) % 90;
          quanPingXs[3] = (56 + currentTimeSeed()) % 145;
          quanPingYs[3] = 20 + (currentTimeSeed() + 85) % 103;
          quanPingXs[4] = (21 + currentTimeSeed()) % 145;
          quanPingYs[4] = 20 + (currentTimeSeed() + 47) % 79;
          quanPingXs[5] = (12 + currentTimeSeed()) % 145;
          quanPingYs[5] = 20 + (currentTimeSeed() + 53) % 101;
          killNearbyNpcs();
        }
        frame = quanPingFrames[quanPingStep - 1];
        for (int col = 0; col < quanPingXs.length; col++) {
          // setClip replaces the clip, so each image is limited to its own cell whatever clip was
          // set before.
          g.setClip(quanPingXs[col], quanPingYs[col], 80, 48);
          g.drawImage(bulletImages[5], quanPingXs[col] - frame * 80, quanPingYs[col], 0);
          g.setClip(0, 0, screenWidth, screenHeight);
        }
        quanPingStep++;
        if (quanPingStep == 13) {
          quanPingActive = false;
          bulletImages[5] = null;
          System.gc();
          for (int col = 0; col < quanPingXs.length; col++) {
            quanPingXs[col] = 0;
            quanPingYs[col] = 0;
          }
          quanPingStep = 0;
        }
      }
    }
  }

  /**
   * Every live NPC in view loses clearDamage (100). That kills any NPC below 109 health, which
   * covers both starting values, 37 and 64. Each kill adds 60. Enemy shots in slots 5 to 14 are
   * also cleared.
   */
  void killNearbyNpcs() {
    boolean keepScanning = true;
    int npcIndex = firstNpcIndex;
    while (keepScanning) {
      if (npcStates[npcIndex] > 9) {
        // A live NPC outside the vertical band ends the scan; one inside it but off to the side is
        // skipped.
        if (npcYs[npcIndex] < cameraY - 32 || npcYs[npcIndex] > cameraY + screenHeight) {
          keepScanning = false;
        } else if (npcXs[npcIndex] > cameraX - 32 && npcXs[npcIndex] < cameraX + screenWidth) {
          npcStates[npcIndex] -= clearDamage;
          if (npcStates[npcIndex] < 9) {
            npcStates[npcIndex] = 9;
            score += 60;
          }
        }
      }
      npcIndex = npcIndex + 1;
      if (npcIndex == npcCount) {
        keepScanning = false;
      }
    }
    for (int i = 5; i < 15; i++) {
      bulletXs[i] = 0;
      bulletYs[i] = 0;
    }
  }

  /**
   * The blast box is 117x75, starting 59 px left of and 28 px above the rocket, the same area the
   * explosion image covers. Each live NPC overlapping it loses blastDamage.
   */
  void damageNpcsByBomb() {
    boolean keepScanning = true;
    int npcIndex = firstNpcIndex;
    while (keepScanning) {
      if (npcStates[npcIndex] > 9) {
        if (npcYs[npcIndex] >= cameraY - 32 && npcYs[npcIndex] <= cameraY + screenHeight) {
          if (npcXs[npcIndex] > cameraX - 32 && npcXs[npcIndex] < cameraX + screenWidth) {
            int npcRight = npcXs[npcIndex] + 32;
            int npcBottom = npcYs[npcIndex] + 40;
            // Example: a rocket at (300, 500) covers x 241 to 358 and y 472 to 547; an NPC at
            // (340, 520) with its 32x40 box overlaps and loses 60.
            if (bulletYs[4] - 28 + 75 > npcYs[npcIndex] && bulletYs[4] - 28 < npcBottom && bulletXs[4] - 59 + 117 > npcXs[npcIndex] && bulletXs[4] - 59 < npcRight) {
              npcStates[npcIndex] -= blastDamage;
              if (npcStates[npcIndex] < 9) {
                npcStates[npcIndex] = 9;
                score += 60;
              }
            }
          }
        } else {
          keepScanning = false;
        }
      }
      npcIndex = npcIndex + 1;
      if (npcIndex == npcCount) {
        keepScanning = false;
      }
    }
  }

  // Slots 0-3: player bullets, slot 4: rocket, slots 5-14: enemy bullets.
  void drawEntities(Graphics g) {
    drawBullets(g);
    // Draws every occupied slot and resolves its hits this frame. drawX and drawY are taken before
    // an enemy shot moves, so that shot is drawn where it was at the start of the frame.
    for (int i = 0; i < bulletXs.length; i++) {
      if (bulletXs[i] == 0) {
        continue;
      }
      int drawX = bulletXs[i] - cameraX;
      int drawY = bulletYs[i] - cameraY;
      // A player shot stops at the first of: leaving the view, a blocking tile, an intact item, a
      // live NPC, so it damages one thing at most. Its 6x6 box is used for every test.
      if (i < 4 && health > 0) {
        int itemIndex;
        boolean hit = false;
        if (cameraX > bulletXs[i] || bulletXs[i] > cameraX + screenWidth || cameraY > bulletYs[i] || bulletYs[i] > cameraY + screenHeight) {
          hit = true;
        } else if (isTileBlocked(bulletXs[i], bulletYs[i], enemyFrameW[0], enemyFrameH[0], shotBlockThreshold)) {
          hit = true;
        } else if ((itemIndex = findItemAt(bulletXs[i], bulletYs[i], enemyFrameW[0], enemyFrameH[0])) != -1) {
          // With shotDamage 12, an item with 36 health goes to 24, then 12, then 9 (breaking) on
          // the third hit. One with 66 health needs five hits. From 24 down it shows its damaged
          // frame.
          itemStates[itemIndex] -= shotDamage;
          if (itemStates[itemIndex] < 9) {
            itemStates[itemIndex] = 9;
          }
          hit = true;
        } else {
          int npcIndex;
          if ((npcIndex = findNpcAt(bulletXs[i], bulletYs[i], enemyFrameW[0], enemyFrameH[0])) != -1) {
            // Example: a 37-health NPC hit with shotDamage 12 goes to 25, 13, then 1, which is
            // raised to 9 to start the death animation; each kill scores 60.
            npcStates[npcIndex] -= shotDamage;
            if (npcStates[npcIndex] < 9) {
              npcStates[npcIndex] = 9;
              score += 60;
            }
            hit = true;
          }
        }
        if (hit) {
          // The impact image alternates between the two each time a player shot ends.
          if (bulletToggle == 0) {
            g.drawImage(bulletImages[6], drawX, drawY, 20);
          } else {
            g.drawImage(bulletImages[8], drawX, drawY, 20);
          }
          bulletToggle++;
          bulletToggle %= 2;
          bulletXs[i] = 0;
          bulletYs[i] = 0;
        } else {
          // The shot's sprite column is its upgrade level minus 1, so level 3 shifts the sheet by
          // 12 px.
          int frame = bulletFrameCounts[0] - 1;
          g.clipRect(drawX, drawY, enemyFrameW[0], enemyFrameH[0]);
          g.drawImage(bulletImages[0], drawX - frame * enemyFrameW[0], drawY, 20);
          g.setClip(0, 0, screenWidth, screenHeight);
        }
      } else if (i == 4) {
        // Rocket: tiles are tested with its 24x24 box, NPCs with the 6x6 shot box.
        if (cameraX > bulletXs[i] || bulletXs[i] > cameraX + screenWidth || cameraY > bulletYs[i] || bulletYs[i] > cameraY + screenHeight) {
          bombExploding = true;
        } else if (isTileBlocked(bulletXs[i], bulletYs[i], enemyFrameW[1], enemyFrameH[1], blockThreshold)) {
          bombExploding = true;
        } else if (findNpcAt(bulletXs[i], bulletYs[i], enemyFrameW[0], enemyFrameH[0]) != -1) {
          bombExploding = true;
        }
        if (bombExploding) {
          // bombFrame rises by one each frame from 0; frame 4 applies the blast damage, and frame
          // 6, after being drawn, ends the rocket and spends it.
          bombFrame++;
          int effectX = bulletXs[i] - 59 - cameraX;
          int effectY = bulletYs[i] - 28 - cameraY;
          g.clipRect(effectX, effectY, 117, 75);
          g.drawImage(bulletImages[2], effectX - bombFrame * 117, effectY, 0);
          g.setClip(0, 0, screenWidth, screenHeight);
          if (bombFrame == 4) {
            damageNpcsByBomb();
          } else if (bombFrame == 6) {
            bombs--;
            bombFrame = -1;
            bulletXs[i] = 0;
            bulletYs[i] = 0;
            bombActive = false;
            bombExploding = false;
          }
        } else {
          // Flying rocket: column bulletFrame (0 to 2), row chosen by the rocket upgrade level.
          g.clipRect(bulletXs[i] - cameraX, bulletYs[i] - cameraY, enemyFrameW[1], enemyFrameH[1]);
          g.drawImage(bulletImages[1], bulletXs[i] - bulletFrame * enemyFrameW[1] - cameraX, bulletYs[i] - (bulletFrameCounts[1] - 1) * enemyFrameH[1] - cameraY, 0);
          g.setClip(0, 0, screenWidth, screenHeight);
          bulletFrame++;
          bulletFrame %= 3;
        }
      } else if (i > 4) {
        boolean hit = false;
        // Enemy shot: moved first, then removed on a blocking tile, on leaving the view or on
        // hitting a living player; a dead player is passed through.
        moveBullet(bulletFrameIndex[i - 5], i);
        if (isTileBlocked(bulletXs[i], bulletYs[i], hitRadius, hitRadius, shotBlockThreshold)) {
          hit = true;
        } else if (cameraX > bulletXs[i] || bulletXs[i] > cameraX + screenWidth || cameraY > bulletYs[i] || bulletYs[i] > cameraY + screenHeight) {
          hit = true;
        } else if (isPlayerHitByNpc(i) && health > 0) {
          health -= playerDamage;
          if (health < 1) {
            // The death cycle starts from the current walk index; updatePlayerFrame plays it.
            setFrameSequence(deathFrames);
          }
          hit = true;
        }
        if (hit) {
          bulletXs[i] = 0;
          bulletYs[i] = 0;
        }
        g.drawImage(bulletImages[9], drawX, drawY, 20);
      }
    }
  }

  /**
   * Sets a launch point beside the player's frame on the facing side and stores the velocity, the
   * player shot's in playerSpeedX/Y and the rocket's in bulletSpeedX/Y. Example: facing right (2),
   * a shot starts at (playerX + 29, playerY + 13) and moves 8 px right per frame. frameIndex picks
   * the projectile size used for offsets on the left and top sides.
   */
  void fireBullet(int slotIndex, int frameIndex, int speed, boolean isPlayer) {
    switch (playerDir) {
      case 0:
        bulletXs[slotIndex] = playerX + frameWidth / 2;
        bulletYs[slotIndex] = playerY - enemyFrameH[frameIndex];
        if (isPlayer) {
          playerSpeedX = 0;
          playerSpeedY = -speed;
        } else {
          bulletSpeedX = 0;
          bulletSpeedY = -speed;
        }
        break;
      case 1:
        bulletXs[slotIndex] = playerX + frameWidth;
        bulletYs[slotIndex] = playerY - enemyFrameH[frameIndex];
        if (isPlayer) {
          playerSpeedX = speed;
          playerSpeedY = -speed;
        } else {
          bulletSpeedX = speed;
          bulletSpeedY = -speed;
        }
        break;
      case 2:
        bulletXs[slotIndex] = playerX + frameWidth;
        bulletYs[slotIndex] = playerY + frameHeight / 3;
        if (isPlayer) {
          playerSpeedX = speed;
          playerSpeedY = 0;
        } else {
          bulletSpeedX = speed;
          bulletSpeedY = 0;
        }
        break;
      case 3:
        bulletXs[slotIndex] = playerX + frameWidth;
        bulletYs[slotIndex] = playerY + frameHeight / 2;
        if (isPlayer) {
          playerSpeedX = speed;
          playerSpeedY = speed;
        } else {
          bulletSpeedX = speed;
          bulletSpeedY = speed;
        }
        break;
      case 4:
        bulletXs[slotIndex] = playerX + frameWidth / 4;
        bulletYs[slotIndex] = playerY + frameHeight;
        if (isPlayer) {
          playerSpeedX = 0;
          playerSpeedY = speed;
        } else {
          bulletSpeedX = 0;
          bulletSpeedY = speed;
        }
        break;
      case 5:
        bulletXs[slotIndex] = playerX - enemyFrameW[frameIndex];
        bulletYs[slotIndex] = playerY + frameHeight / 2;
        if (isPlayer) {
          playerSpeedX = -speed;
          playerSpeedY = speed;
        } else {
          bulletSpeedX = -speed;
          bulletSpeedY = speed;
        }
        break;
      case 6:
        bulletXs[slotIndex] = playerX - enemyFrameW[frameIndex];
        bulletYs[slotIndex] = playerY + frameHeight / 3;
        if (isPlayer) {
          playerSpeedX = -speed;
          playerSpeedY = 0;
        } else {
          bulletSpeedX = -speed;
          bulletSpeedY = 0;
        }
        break;
      case 7:
        bulletXs[slotIndex] = playerX - enemyFrameW[frameIndex];
        bulletYs[slotIndex] = playerY - enemyFrameH[frameIndex];
        if (isPlayer) {
          playerSpeedX = -speed;
          playerSpeedY = -speed;
        } else {
          bulletSpeedX = -speed;
          bulletSpeedY = -speed;
        }
        break;
    }
  }

  /**
   * b is the shot slot (5 to 14) and i = b - 5 is its entry in bulletFrameIndex, which moveBullet
   * later reads as the direction. Offsets use the NPC type's frame size.
   */
  void placeBullet(int direction, int b, int npcIndex, int i) {
    switch (direction) {
      case 0:
        bulletXs[b] = npcXs[npcIndex] + npcSheetFrameW[npcTypes[npcIndex]] / 2;
        bulletYs[b] = npcYs[npcIndex] - hitRadius;
        bulletFrameIndex[i] = 0;
        break;
      case 1:
        bulletXs[b] = npcXs[npcIndex] + npcSheetFrameW[npcTypes[npcIndex]];
        bulletYs[b] = npcYs[npcIndex];
        bulletFrameIndex[i] = 1;
        break;
      case 2:
        bulletXs[b] = npcXs[npcIndex] + npcSheetFrameW[npcTypes[npcIndex]];
        bulletYs[b] = npcYs[npcIndex] + npcSheetFrameH[npcTypes[npcIndex]] / 2;
        bulletFrameIndex[i] = 2;
        break;
      case 3:
        bulletXs[b] = npcXs[npcIndex] + npcSheetFrameW[npcTypes[npcIndex]];
        bulletYs[b] = npcYs[npcIndex] + npcSheetFrameH[npcTypes[npcIndex]] / 2;
        bulletFrameIndex[i] = 3;
        break;
      case 4:
        bulletXs[b] = npcXs[npcIndex] + npcSheetFrameW[npcTypes[npcIndex]] / 4;
        bulletYs[b] = npcYs[npcIndex] + hitRadius;
        bulletFrameIndex[i] = 4;
        break;
      case 5:
        bulletXs[b] = npcXs[npcIndex] - hitRadius;
        bulletYs[b] = npcYs[npcIndex] + npcSheetFrameH[npcTypes[npcIndex]] / 2;
        bulletFrameIndex[i] = 5;
        break;
      case 6:
        bulletXs[b] = npcXs[npcIndex] - hitRadius;
        bulletYs[b] = npcYs[npcIndex] + npcSheetFrameH[npcTypes[npcIndex]] / 3;
        bulletFrameIndex[i] = 6;
        break;
      case 7:
        bulletXs[b] = npcXs[npcIndex] - hitRadius;
        bulletYs[b] = npcYs[npcIndex] - hitRadius;
        bulletFrameIndex[i] = 7;
        break;
    }
  }

  /**
   * Uses the lowest free enemy slot; with all ten in use, the NPC's shot is skipped.
   */
  void spawnBullet(int direction, int npcIndex) {
    boolean searching = true;
    int i = 0;
    while (searching) {
      int bulletIndex = i + 5;
      if (bulletXs[bulletIndex] == 0) {
        placeBullet(direction, bulletIndex, npcIndex, i);
        searching = false;
      }
      i = i + 1;
      if (i == 10) {
        searching = false;
      }
    }
  }

  /**
   * Steps bulletSpeed on each moving axis, so a diagonal shot moves 4 px on both.
   */
  void moveBullet(int direction, int b) {
    switch (direction) {
      case 0:
        bulletYs[b] -= bulletSpeed;
        break;
      case 1:
        bulletXs[b] += bulletSpeed;
        bulletYs[b] -= bulletSpeed;
        break;
      case 2:
        bulletXs[b] += bulletSpeed;
        break;
      case 3:
        bulletXs[b] += bulletSpeed;
        bulletYs[b] += bulletSpeed;
        break;
      case 4:
        bulletYs[b] += bulletSpeed;
        break;
      case 5:
        bulletXs[b] -= bulletSpeed;
        bulletYs[b] += bulletSpeed;
        break;
      case 6:
        bulletXs[b] -= bulletSpeed;
        break;
      case 7:
        bulletXs[b] -= bulletSpeed;
        bulletYs[b] -= bulletSpeed;
        break;
    }
  }

  void shiftBullet(int b, int dx, int dy) {
    bulletXs[b] += dx;
    bulletYs[b] += dy;
  }

  /**
   * Frees the projectile images and arrays; initBullets and loadBulletImages must run again before
   * shots are used.
   */
  void clearSprites() {
    for (int i = 0; i < bulletImages.length; i++) {
      bulletImages[i] = null;
    }
    bulletFrameIndex = null;
    bulletFrameCounts = null;
    enemyFrameH = null;
    enemyFrameW = null;
    bulletYs = null;
    bulletXs = null;
  }

  /**
   * Stores the item sheet with its column and row offsets, as setSpriteSheet does for the player,
   * and loads the pickup strip.
   */
  void setItemSheet(Image sourceData, int dataWidth, int dataHeight) {
    itemSheet = sourceData;
    itemFrame = 0;
    itemFrameWidth = dataWidth;
    itemFrameHeight = dataHeight;
    int columns = itemSheet.getWidth() / itemFrameWidth;
    itemFramesPerRow = columns;
    itemFrameXs = new int[columns];
    for (int i = 0; i < columns; i++) {
      itemFrameXs[i] = i * itemFrameWidth;
    }
    int rows = itemSheet.getHeight() / itemFrameHeight;
    itemFrameYs = new int[rows];
    for (int i = 0; i < rows; i++) {
      itemFrameYs[i] = i * itemFrameHeight;
    }
    itemImage = loadImage("DaoJu.png");
  }

  /**
   * Adopts the level's arrays directly and sets the scan start to the first item inside the view.
   */
  void setItemLayout(int[] xs, int[] yPositions, int[] frames, int[] health, int[] pickups) {
    itemKinds = null;
    itemStates = null;
    itemFrames = null;
    itemYs = null;
    itemXs = null;
    itemXs = xs;
    itemYs = yPositions;
    itemFrames = frames;
    itemStates = health;
    itemKinds = pickups;
    itemCount = itemYs.length;
    for (int i = 0; i < itemCount; i++) {
      if (itemYs[i] >= cameraY && itemYs[i] <= cameraY + screenHeight) {
        firstItemIndex = i;
        return;
      }
    }
  }

  /**
   * Returns the first intact item (health above 9) whose frame-sized box overlaps the given one,
   * or -1; breaking items and pickups don't block. Scanning stops at the first intact item outside
   * the view's band.
   */
  int findItemAt(int x, int y, int width, int height) {
    boolean keepScanning = true;
    int itemIndex = firstItemIndex;
    while (keepScanning) {
      if (itemStates[itemIndex] > 9) {
        if (itemYs[itemIndex] >= cameraY - 32 && itemYs[itemIndex] <= cameraY + screenHeight) {
          if (itemXs[itemIndex] > cameraX - 32 && itemXs[itemIndex] < cameraX + screenWidth) {
            int itemRight = itemXs[itemIndex] + itemFrameWidth;
            int itemBottom = itemYs[itemIndex] + itemFrameHeight;
            if (y + height > itemYs[itemIndex] && y < itemBottom &&
              x + width > itemXs[itemIndex] && x < itemRight) {
              return itemIndex;
            }
          }
        } else {
          keepScanning = false;
        }
      }
      itemIndex = itemIndex + 1;
      if (itemIndex == itemCount) {
        keepScanning = false;
      }
    }
    return -1;
  }

  /**
   * Draws intact and breaking items from their sheet, and the pickups left by destroyed items from
   * the pickup strip. Breaking states 9 to 1 show frames 10, 11 and 12 for three frames each and
   * count down, so a broken item turns into its pickup after nine frames.
   */
  void drawItems(Graphics graphics) {
    boolean keepDrawing = true;
    int rightBound = cameraX - 32;
    int itemIndex = firstItemIndex;
    while (keepDrawing) {
      if (itemStates[itemIndex] > 0) {
        if (itemYs[itemIndex] > cameraY + screenHeight) {
          keepDrawing = false;
        } else if (itemXs[itemIndex] > rightBound && itemXs[itemIndex] < cameraX + screenWidth) {
          // Example: base frame 6 with health 24 shows frame 7; with 8 frames per row that is
          // column 7, row 0.
          itemFrame = itemFrames[itemIndex];
          if (9 < itemStates[itemIndex] && itemStates[itemIndex] < 25) {
            itemFrame = itemFrame + 1;
          } else if (itemStates[itemIndex] == 9 || itemStates[itemIndex] == 8 || itemStates[itemIndex] == 7) {
            itemFrame = 10;
            itemStates[itemIndex]--;
          } else if (itemStates[itemIndex] == 6 || itemStates[itemIndex] == 5 || itemStates[itemIndex] == 4) {
            itemFrame = 11;
            itemStates[itemIndex]--;
          } else if (itemStates[itemIndex] == 3 || itemStates[itemIndex] == 2 || itemStates[itemIndex] == 1) {
            itemFrame = 12;
            itemStates[itemIndex]--;
          }
          int col = itemFrame % itemFramesPerRow;
          int row = itemFrame / itemFramesPerRow;
          int drawX = itemXs[itemIndex] - cameraX;
          int drawY = itemYs[itemIndex] - cameraY;
          graphics.clipRect(drawX, drawY, itemFrameWidth, itemFrameHeight);
          graphics.drawImage(itemSheet, drawX - itemFrameXs[col], drawY - itemFrameYs[row], 20);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
      } else if (itemKinds[itemIndex] != -1) {
        if (itemYs[itemIndex] > cameraY + screenHeight) {
          keepDrawing = false;
        } else if (itemXs[itemIndex] > rightBound && itemXs[itemIndex] < cameraX + screenWidth) {
          // Pickup cell: the kind picks the 26x17 cell in the strip.
          int drawX = itemXs[itemIndex] - cameraX;
          int drawY = itemYs[itemIndex] - cameraY;
          graphics.clipRect(drawX, drawY, itemPickupW, itemPickupH);
          graphics.drawImage(itemImage, drawX - itemKinds[itemIndex] * itemPickupW, drawY, 20);
          graphics.setClip(0, 0, screenWidth, screenHeight);
        }
      }
      itemIndex = itemIndex + 1;
      if (itemIndex == itemCount) {
        keepDrawing = false;
      }
    }
  }

  /**
   * Kind 0 adds 20 health and kind 1 adds 50, both capped at 100. Kind 3 adds 3 rockets, 4 one
   * charge, 5 adds 500 score. Any other kind is taken without effect. A pickup lies under its item
   * and can be taken only once the item is gone. It works only once, because its kind becomes -1.
   */
  void pickupItem(int x, int y, int width, int height) {
    boolean keepScanning = true;
    int itemIndex = firstItemIndex;
    while (keepScanning) {
      if (itemKinds[itemIndex] != -1 && itemStates[itemIndex] <= 0) {
        if (itemYs[itemIndex] < cameraY - 32 || itemYs[itemIndex] > cameraY + screenHeight) {
          keepScanning = false;
        } else if (itemXs[itemIndex] > cameraX - 32 && itemXs[itemIndex] < cameraX + screenWidth) {
          // The pickup box is 26x17 at the item's corner, tested against the player's full frame.
          int itemRight = itemXs[itemIndex] + itemPickupW;
          int itemBottom = itemYs[itemIndex] + itemPickupH;
          if (y + height <= itemYs[itemIndex] || y >= itemBottom ||
            x + width <= itemXs[itemIndex] || x >= itemRight) {
            itemIndex = itemIndex + 1;
            if (itemIndex == itemCount) {
              keepScanning = false;
            }
            continue;
          }
          switch (itemKinds[itemIndex]) {
            case 0:
              health += 20;
              if (health > 100) {
                health = 100;
              }
              break;
            case 1:
              health = health + 50;
              if (health > 100) {
                health = 100;
              }
              break;
            case 3:
              bombs += 3;
              break;
            case 4:
              clearCharges += 1;
              break;
            case 5:
              score += 500;
              break;
          }
          itemKinds[itemIndex] = -1;
        }
      }
      itemIndex = itemIndex + 1;
      if (itemIndex == itemCount) {
        keepScanning = false;
      }
    }
  }

  /**
   * Releases the item sheets and arrays.
   */
  void clearItems() {
    itemFrameYs = null;
    itemFrameXs = null;
    itemFrames = null;
    itemYs = null;
    itemXs = null;
    itemStates = null;
    itemImage = null;
    itemSheet = null;
  }

  void loadUiImages() {
    weaponBarImage = loadImage("WuQiCao.png");
    healthBarImage = loadImage("XueCao.png");
    shopImage = loadImage("ShangDian.png");
    shopGridImage = loadImage("FangGe.png");
    shopSelectImage = loadImage("ShangDianXuan.png");
    arrowImage = loadImage("JianTou.png");
  }

  /**
   * HUD at fixed screen spots: rockets and charges beside the weapon bar, score at (138, 2). The
   * red bar is health / 2 px wide, 50 at full health and 18 at 37, drawn under the bar frame
   * image.
   */
  void drawHud(Graphics g) {
    g.drawImage(weaponBarImage, 35, 187, 0);
    g.setColor(37, 181, 186);
    g.drawString(String.valueOf(bombs), 80, 189, 0);
    g.drawString(String.valueOf(clearCharges), 157, 189, 0);
    g.setColor(255, 0, 0);
    g.fillRect(23, 6, health / 2, 6);
    g.drawImage(healthBarImage, 1, 1, 0);
    g.drawString(String.valueOf(score), 138, 2, 0);
  }

  /**
   * The highlight bar is 30 px tall at y 50 + 30 × selection, so each label, 10 px below its bar's
   * top, sits inside it.
   */
  void drawMenu(Graphics g) {
    g.setColor(0, 0, 0);
    g.fillRect(0, 0, screenWidth, screenHeight);
    if (menuIndex == 0) {
      g.setColor(0, 0, 233);
      g.fillRect(0, 50 + menuSelection * 30, screenWidth, 30);
      g.setColor(255, 78, 0);
      g.drawString("回到游戏", 60, 60, 0);
      g.drawString("新的开始", 60, 90, 0);
      g.drawString("游戏帮助", 60, 120, 0);
      g.drawString("回主菜单", 60, 150, 0);
    } else if (menuIndex == 2) {
      g.setColor(255, 255, 255);
      drawTextLines(g, helpText, 3, 3, charWidth, lineHeight);
    }
  }

  /**
   * Keys 2 and 64 move the cursor with wrap-around, 256 or -6 confirms and -7 goes back; on the
   * help page only -7 does anything.
   */
  void handleMenuKey(int keys) {
    if (lastMenuKey == keys) {
      return;
    }
    lastMenuKey = keys;
    if (menuIndex == 0) {
      if (keys == 2) {
        menuSelection--;
        if (menuSelection == -1) {
          menuSelection = 3;
        }
      } else if (keys == 64) {
        menuSelection++;
        if (menuSelection == 4) {
          menuSelection = 0;
        }
      } else if (keys == 256 || keys == -6) {
        switch (menuSelection) {
          case 0:
            gameState = STATE_PLAY;
            break;
          case 1:
            // New start: stats are reset, then the first story screen reloads level one;
            // stateTimer is 0 here because each timed screen sets it back when done.
            resetGame();
            gameState = STATE_STORY_ONE;
            break;
          case 2:
            menuIndex = 2;
            break;
          case 3:
            restartGame();
            break;
        }
      } else if (keys == -7) {
        gameState = STATE_PLAY;
      }
    } else if (menuIndex == 2) {
      if (keys == -7) {
        menuIndex = 0;
      }
    }
  }

  /**
   * Sets score, rockets, charges, upgrade levels, speeds, damages and health to their starting
   * values; bulletFrameCounts must exist.
   */
  void resetGame() {
    score = 0;
    bombs = 6;
    clearCharges = 3;
    bulletFrameCounts[0] = 1;
    bulletFrameCounts[1] = 1;
    shotSpeed = 8;
    rocketSpeed = 7;
    shotDamage = 12;
    blastDamage = 60;
    health = 100;
  }

  /**
   * One grid square per upgrade level on two rows, 13 px apart. An offer's price and cursor are
   * hidden once it reaches level 3.
   */
  void drawShop(Graphics g) {
    g.drawImage(shopImage, 0, 0, 0);
    for (int i = 0; i < bulletFrameCounts[0]; i++) {
      g.drawImage(shopGridImage, 33 + i * 13, 66, 0);
      g.drawImage(shopGridImage, 33 + i * 13, 96, 0);
    }
    for (int i = 0; i < bulletFrameCounts[1]; i++) {
      g.drawImage(shopGridImage, 106 + i * 13, 66, 0);
      g.drawImage(shopGridImage, 106 + i * 13, 96, 0);
    }
    if (bulletFrameCounts[0] != 3) {
      g.drawString(String.valueOf(tierOneScore), 40, 114, 0);
      if (selectedShopLeft) {
        g.drawImage(shopSelectImage, 26, 132, 0);
      }
    }
    if (bulletFrameCounts[1] != 3) {
      g.drawString(String.valueOf(tierTwoScore), 113, 114, 0);
      if (!selectedShopLeft) {
        g.drawImage(shopSelectImage, 99, 132, 0);
      }
    }
    g.drawString(String.valueOf(score), 120, 169, 0);
  }

  /**
   * Example: with score 2500 and shot level 1, buying the shot offer gives level 2, shotSpeed 10,
   * shotDamage 15 and score 1500. A rocket level costs 2000 and adds 2 speed and 3 blast damage.
   * Left and right both toggle the offer.
   */
  void handleShopKey(int keys) {
    if (lastShopKey == keys) {
      return;
    }
    lastShopKey = keys;
    switch (keys) {
      case -7:
        gameState = STATE_PLAY;
        return;
      case 4:
      case 32:
        if (selectedShopLeft) {
          selectedShopLeft = false;
        } else {
          selectedShopLeft = true;
        }
        return;
      case -6:
        if (selectedShopLeft) {
          if (bulletFrameCounts[0] != 3 && score >= tierOneScore) {
            bulletFrameCounts[0]++;
            shotSpeed += 2;
            shotDamage += 3;
            score -= tierOneScore;
          }
        } else if (bulletFrameCounts[1] != 3 && score >= tierTwoScore) {
          bulletFrameCounts[1]++;
          rocketSpeed += 2;
          blastDamage += 3;
          score -= tierTwoScore;
        }
        return;
    }
  }

  /**
   * Adopts the arrays directly.
   */
  void setPoints(int[] xs, int[] yPositions, int[] kinds) {
    this.pointXs = xs;
    this.pointYs = yPositions;
    this.pointKinds = kinds;
  }

  /**
   * Every point is drawn each frame; those off-screen are clipped away by Graphics.
   */
  void drawPoints(Graphics g) {
    for (int i = 0; i < pointXs.length; i++) {
      g.drawImage(arrowImage, pointXs[i] - cameraX, pointYs[i] - cameraY, 0);
    }
  }

  /**
   * Tests the player's full frame. Touching an exit point (kind 1) sets the next story state and
   * keeps scanning; touching any other kind returns true. Example: the level 2 exit sets state 4 +
   * 2 = 6.
   */
  boolean hitsPoint(int x, int y, int width, int height) {
    int right = x + width;
    int bottom = y + height;
    for (int i = 0; i < pointXs.length; i++) {
      if (right > pointXs[i] && x < pointXs[i] + pointWidth &&
        bottom > pointYs[i] && y < pointYs[i] + pointHeight) {
        if (pointKinds[i] != 1) {
          return true;
        }
        gameState = STATE_STORY_ONE + currentLevel;
      }
    }
    return false;
  }

  void releaseUiImages() {
    arrowImage = null;
    spareImage = null;
    shopSelectImage = null;
    shopGridImage = null;
    shopImage = null;
    healthBarImage = null;
    weaponBarImage = null;
  }

  // Moves the start index one step towards the first entry inside the visible band.
  int findRowIndex(int start, int[] ys) {
    // When the start entry is in the band it walks back over all earlier in-band entries and
    // returns the first; when it isn't, it moves one entry per call. Example: Ys 160, 192, 224
    // with the band from 168 to 408 move start 0 to 1, and a call from 1 keeps 1 because 160 is
    // outside.
    boolean searching = true;
    int leftBound = cameraY - 32;
    int rightBound = cameraY + screenHeight;
    int index = start;
    while (searching) {
      if (ys[index] >= leftBound && ys[index] <= rightBound) {
        if (index != 0) {
          index = index - 1;
          if (ys[index] >= leftBound && ys[index] <= rightBound) {
            continue;
          }
          return index + 1;
        }
        searching = false;
        continue;
      }
      if (index != ys.length - 1) {
        index = index + 1;
        if (ys[index] <= leftBound && ys[index] >= rightBound) {
          continue;
        }
        return index;
      }
      searching = false;
    }
    return index;
  }

  /**
   * Strict comparison of squared distances. Example: dx 60 and dy 80 give 10000, not below 100
   * squared and so outside aggro range, but inside 120 squared.
   */
  boolean isWithinRadius(int ax, int ay, int bx, int by, int radius) {
    int dx = ax - bx;
    int dy = ay - by;
    if (dx * dx + dy * dy < radius * radius) {
      return true;
    }
    return false;
  }

  /**
   * Direction from a to b on four axes (0, 2, 4, 6); equal points give 2. slopeQ is 10·dx/dy
   * truncated, and |dx| at most |dy| picks vertical. Example: a (100, 100) to b (70, 40): dx 30,
   * dy 60, slopeQ 5, so up (0).
   */
  int directionTo4(int ax, int ay, int bx, int by) {
    int dir = -1;
    int dx = ax - bx;
    int dy = ay - by;
    if (dy == 0) {
      if (dx > 0) {
        dir = 6;
      } else {
        dir = 2;
      }
    } else {
      int slopeQ = (dx * 10) / dy;
      if (-10 <= slopeQ && slopeQ <= 10) {
        if (dy > 0) {
          dir = 0;
        } else {
          dir = 4;
        }
      } else {
        if (dx > 0) {
          dir = 6;
        } else {
          dir = 2;
        }
      }
    }
    return dir;
  }

  /**
   * Eight directions: |slopeQ| up to 5 (|dx| at most half |dy|) is vertical, below 20 diagonal,
   * else horizontal. Example: a (100, 100) to b (60, 60): slopeQ 10 with dx and dy positive, so
   * up-left (7).
   */
  int directionTo8(int ax, int ay, int bx, int by) {
    int dir = -1;
    int dx = ax - bx;
    int dy = ay - by;
    if (dy == 0) {
      if (dx > 0) {
        dir = 6;
      } else {
        dir = 2;
      }
    } else {
      int slopeQ = (dx * 10) / dy;
      if (-5 <= slopeQ && slopeQ <= 5) {
        if (dy > 0) {
          dir = 0;
        } else {
          dir = 4;
        }
      } else if (-20 < slopeQ && slopeQ < 20) {
        if (dx > 0) {
          if (dy > 0) {
            dir = 7;
          } else {
            dir = 5;
          }
        } else {
          if (dy > 0) {
            dir = 1;
          } else {
            dir = 3;
          }
        }
      } else if (dx > 0) {
        dir = 6;
      } else {
        dir = 2;
      }
    }
    return dir;
  }

  /**
   * Loads from /res/ in the JAR; returns null when createImage throws IOException.
   */
  Image loadImage(String fileName) {
    Image img = null;
    try {
      img = Image.createImage("/res/" + fileName);
    } catch (IOException e) {
      img = null;
    }
    return img;
  }

  /**
   * Drops every asset reference; each step expects its arrays to exist, so this runs only after
   * assets were loaded.
   */
  void releaseAll() {
    releaseUiImages();
    clearNpcImages();
    clearItems();
    clearSprites();
    releaseTiles();
    clearPlayerImage();
  }

  void drawWrappedText(Graphics g, String text, int x, int y, int charWidth, int lineHeight) {
    int row = 0;
    String line = "";
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        g.drawString(line, x, y + row * lineHeight, 0);
        row++;
        line = "";
      } else {
        line = line + text.charAt(i);
      }
    }
  }

  /**
   * Draws one char per fixed 15x20 cell instead of measuring the font. Example: the fifth
   * character of the third line goes at (x + 60, y + 40).
   */
  void drawTextLines(Graphics g, String text, int x, int y, int charWidth, int lineHeight) {
    int col = 0;
    int row = 0;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '\n') {
        row++;
        col = 0;
      } else {
        g.drawChar(text.charAt(i), x + col * charWidth, y + row * lineHeight, 0);
        col++;
      }
    }
  }

  /**
   * 30 rows of 30 tile values, 960x960 px with 32 px tiles; values above 6 block on this level.
   */
  byte[][] levelOneTileMap() {
    return new byte[][] {
      {23,24,1,1,1,1,1,1,20,21,21,21,22,1,1,1,2,1,27,29,29,29,29,29,29,29,28,1,2,1},
      {25,26,1,1,2,11,12,13,1,1,1,1,1,1,11,12,13,1,1,2,1,1,1,1,2,1,1,20,21,21},
      {34,34,33,1,1,14,15,16,1,1,2,1,1,1,14,15,16,1,1,1,1,1,2,1,1,2,1,1,1,1},
      {1,1,31,32,34,17,18,19,34,34,34,34,32,34,17,18,19,34,34,34,34,34,34,34,34,34,34,33,2,1},
      {24,1,31,30,2,1,1,1,2,1,1,1,30,1,1,1,1,1,1,3,4,1,1,1,1,7,8,31,1,1},
      {26,1,31,30,1,1,2,3,4,2,1,1,30,1,1,1,1,1,2,5,6,1,1,1,1,9,10,31,1,11},
      {1,1,31,30,1,1,1,5,6,1,1,1,30,7,8,1,2,1,1,1,1,2,1,1,1,1,1,31,1,14},
      {29,29,28,30,1,2,1,2,1,1,1,1,30,9,10,1,1,1,1,1,1,1,1,2,2,1,1,31,1,17},
      {7,8,1,30,1,1,1,1,1,1,1,1,27,20,21,21,21,21,21,21,21,22,33,1,3,4,1,31,1,1},
      {9,10,1,30,1,1,1,1,2,1,2,1,1,1,1,1,1,1,1,1,2,1,31,1,5,6,1,31,2,1},
      {2,1,1,30,1,1,1,1,1,1,1,1,1,2,1,3,4,1,1,1,1,1,31,1,1,2,1,31,1,1},
      {1,1,1,30,3,4,1,1,1,1,1,2,1,1,1,5,6,1,1,1,1,1,31,1,1,1,1,31,2,1},
      {21,22,1,30,5,6,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,31,1,1,1,1,31,1,1},
      {1,1,2,30,20,21,21,21,21,21,21,21,21,21,21,21,21,22,1,2,1,1,28,1,2,1,1,31,1,2},
      {1,1,1,32,34,34,34,34,34,34,34,34,34,34,34,34,34,34,33,1,1,1,1,3,4,1,1,31,1,1},
      {2,1,1,30,23,24,1,1,2,1,1,1,1,1,1,1,23,24,31,1,1,2,1,5,6,1,1,31,1,1},
      {1,1,1,30,25,26,1,1,1,3,4,1,1,1,1,1,25,26,31,1,1,1,1,1,1,1,1,31,1,1},
      {2,1,1,30,1,1,1,2,1,5,6,2,1,1,1,1,1,1,31,1,1,1,33,1,2,1,1,31,1,32},
      {1,1,2,30,2,1,1,1,20,21,21,21,21,22,1,1,1,1,31,1,2,1,31,1,1,1,1,31,1,30},
      {23,24,1,30,1,1,1,1,1,1,1,2,1,1,1,1,1,1,31,1,1,1,31,1,1,1,1,31,1,30},
      {25,26,1,30,1,2,1,1,1,1,1,1,1,1,1,2,2,1,27,29,29,29,28,1,1,2,1,31,1,30},
      {1,1,1,30,20,21,21,21,21,21,21,21,22,1,1,1,1,1,1,2,2,1,1,1,1,1,1,31,2,30},
      {1,2,1,30,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,31,1,30},
      {1,1,1,30,1,1,1,2,1,3,4,1,1,1,1,7,8,1,1,1,1,1,1,2,1,1,1,31,1,30},
      {12,13,1,30,1,1,1,1,2,5,6,1,1,2,2,9,10,1,1,1,2,3,4,1,1,1,1,31,1,30},
      {15,16,1,30,1,1,1,1,2,1,1,1,1,1,1,1,1,2,1,1,1,5,6,1,1,2,1,31,1,27},
      {18,19,1,30,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,2,31,1,1},
      {1,1,1,27,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,29,28,2,1},
      {1,2,1,1,1,1,1,1,1,1,1,2,1,1,1,1,1,1,1,1,1,1,2,1,1,1,1,1,1,7},
      {1,1,2,20,21,21,21,21,22,2,1,32,34,34,34,34,34,34,33,1,2,1,1,1,2,1,2,2,1,9}
    };
  }

  /**
   * Level one NPCs; the five arrays are parallel and ordered by ascending Y, which the view scans
   * need.
   */
  int[] levelOneNpcXs() {
    return new int[] {544, 224, 672, 224, 160, 320, 768, 512, 416, 224, 608, 736, 384, 256, 640, 480, 192, 480, 672, 768, 384, 608, 416, 736};
  }

  int[] levelOneNpcYs() {
    return new int[] {160, 160, 192, 224, 224, 224, 256, 320, 352, 352, 384, 480, 512, 512, 544, 576, 640, 640, 704, 704, 736, 768, 800, 800};
  }

  int[] levelOneNpcTypes() {
    return new int[] {0, 1, 0, 1, 1, 1, 1, 1, 0, 0, 0, 1, 0, 1, 0, 0, 0, 1, 0, 1, 0, 1, 0, 0};
  }

  /**
   * Starting health: 37 for type 0 and 64 for type 1, matching levelOneNpcTypes entry by entry.
   */
  int[] levelOneNpcHealth() {
    return new int[] {37, 64, 37, 64, 64, 64, 64, 64, 37, 37, 37, 64, 37, 64, 37, 37, 37, 64, 37, 64, 37, 64, 37, 37};
  }

  /**
   * Initial facing, 0 to 7, kept until the player comes near.
   */
  int[] levelOneNpcDirections() {
    return new int[] {2, 4, 3, 4, 4, 4, 4, 3, 2, 2, 3, 4, 3, 2, 1, 4, 1, 4, 6, 6, 6, 6, 6, 6};
  }

  /**
   * Level one items, parallel and ordered by ascending Y.
   */
  int[] levelOneItemXs() {
    return new int[] {352, 416, 352, 480, 480, 128, 192, 256, 320, 160, 224, 288, 352, 672, 768, 800, 128, 480, 544, 768, 800, 128, 608, 128, 448, 480, 832};
  }

  int[] levelOneItemYs() {
    return new int[] {128, 160, 160, 192, 224, 288, 288, 288, 288, 288, 288, 288, 288, 320, 320, 320, 384, 480, 544, 544, 544, 608, 608, 640, 704, 704, 832};
  }

  /**
   * Base sheet frames, all even; the damaged look is the next frame.
   */
  int[] levelOneItemFrames() {
    return new int[] {0, 0, 2, 4, 2, 6, 6, 6, 6, 8, 8, 8, 8, 4, 6, 8, 2, 0, 2, 6, 8, 0, 0, 4, 6, 8, 2};
  }

  int[] levelOneItemHealth() {
    return new int[] {36, 36, 36, 36, 36, 66, 66, 66, 66, 66, 66, 66, 66, 36, 66, 66, 36, 36, 36, 66, 66, 36, 36, 36, 66, 66, 36};
  }

  /**
   * Pickup kind under each item, -1 for none.
   */
  int[] levelOneItemPickups() {
    return new int[] {0, 1, 5, 3, 5, -1, -1, -1, -1, -1, -1, -1, -1, 4, -1, -1, 5, 0, 5, -1, -1, 0, 0, 4, -1, -1, 5};
  }

  /**
   * Point 0 is a shop; point 1 at (192, 128) is the exit.
   */
  int[] levelOnePointXs() {
    return new int[] {480, 192};
  }

  int[] levelOnePointYs() {
    return new int[] {128, 128};
  }

  int[] levelOnePointKinds() {
    return new int[] {0, 1};
  }

  /**
   * 50 rows of 15 values; the player starts at (160, 1440), in row 45.
   */
  byte[][] levelTwoTileMap() {
    return new byte[][] {
      {29,28,29,30,13,14,15,1,1,1,10,11,31,28,29},
      {38,37,38,39,22,23,24,1,2,1,19,20,40,37,38},
      {29,28,29,30,1,1,1,1,1,1,1,1,31,28,29},
      {38,37,38,39,1,1,12,1,3,4,1,1,40,37,38},
      {29,28,29,30,10,11,45,1,5,6,10,11,31,28,29},
      {38,37,38,39,19,20,1,13,14,15,19,20,40,37,38},
      {29,28,29,30,7,8,9,22,23,24,12,1,31,28,29},
      {38,37,38,39,16,17,18,1,1,1,21,1,40,37,38},
      {29,28,29,30,25,26,27,1,1,1,32,33,31,28,29},
      {38,37,38,39,3,4,1,1,1,1,41,42,40,37,38},
      {29,28,29,30,5,6,1,1,2,1,1,1,31,28,29},
      {38,37,38,39,1,1,1,1,1,1,1,1,40,37,38},
      {29,28,29,30,1,1,1,1,1,1,2,1,31,28,29},
      {38,37,38,39,34,35,1,1,1,1,34,11,40,37,38},
      {29,28,29,30,43,44,1,1,1,1,19,20,31,28,29},
      {38,37,38,39,1,1,3,4,32,33,1,1,40,37,38},
      {29,28,29,30,2,1,5,6,41,42,3,4,31,28,29},
      {38,37,38,39,1,1,1,1,1,12,5,6,40,37,38},
      {29,28,29,30,36,1,1,1,1,21,1,1,31,28,29},
      {38,37,38,39,45,1,2,1,10,11,1,2,40,37,38},
      {29,28,29,30,32,33,1,1,19,20,1,1,31,28,29},
      {38,37,38,39,41,42,1,2,10,11,2,1,40,37,38},
      {29,28,29,30,3,4,1,1,19,20,1,1,31,28,29},
      {38,37,38,39,5,6,1,1,12,1,1,1,40,37,38},
      {29,28,29,30,1,1,1,1,21,1,1,1,31,28,29},
      {38,37,38,39,2,1,1,13,14,15,1,1,40,37,38},
      {29,28,29,30,1,1,1,22,23,24,1,1,31,28,29},
      {38,37,38,39,1,2,1,32,33,3,4,1,40,37,38},
      {29,28,29,30,1,1,1,41,42,5,6,1,31,28,29},
      {38,37,38,39,1,1,1,1,1,1,1,1,40,37,38},
      {29,28,29,30,1,1,1,1,2,1,1,1,31,28,29},
      {38,37,38,39,2,1,1,1,1,1,2,1,40,37,38},
      {29,28,29,30,1,1,1,1,1,1,1,1,31,28,29},
      {38,37,38,39,32,33,1,3,4,1,1,1,40,37,38},
      {29,28,29,30,41,42,2,5,6,1,10,11,31,28,29},
      {38,37,38,39,13,14,15,1,1,2,19,20,40,37,38},
      {29,28,29,30,22,23,24,1,2,1,1,12,31,28,29},
      {38,37,38,39,1,2,1,1,1,1,1,21,40,37,38},
      {29,28,29,30,1,1,1,1,1,1,1,1,31,28,29},
      {38,37,38,39,34,35,1,1,2,1,1,1,40,37,38},
      {29,28,29,30,43,44,3,4,1,1,1,1,31,28,29},
      {38,37,38,39,1,1,5,6,1,7,8,9,40,37,38},
      {29,28,29,30,1,2,1,1,1,16,17,18,31,28,29},
      {38,37,38,39,2,1,3,4,1,25,26,27,40,37,38},
      {29,28,29,30,1,1,5,6,1,1,1,1,31,28,29},
      {38,37,38,39,1,1,1,1,1,1,1,1,40,37,38},
      {29,28,29,30,1,1,1,10,11,10,11,1,31,28,29},
      {38,37,38,39,13,14,15,19,20,19,20,12,40,37,38},
      {29,28,29,30,22,23,24,1,1,1,2,21,31,28,29},
      {38,37,38,39,1,2,1,1,1,1,1,1,40,37,38}
    };
  }

  int[] levelTwoNpcXs() {
    return new int[] {192, 320, 192, 320, 192, 320, 320, 160, 320, 128, 160, 128, 320, 224, 256, 192, 288};
  }

  int[] levelTwoNpcYs() {
    return new int[] {352, 352, 448, 512, 544, 576, 672, 736, 800, 832, 928, 992, 992, 1056, 1152, 1216, 1248};
  }

  int[] levelTwoNpcTypes() {
    return new int[] {0, 0, 0, 1, 0, 1, 0, 0, 1, 0, 0, 1, 0, 1, 0, 1, 0};
  }

  int[] levelTwoNpcHealth() {
    return new int[] {37, 37, 37, 64, 37, 64, 37, 37, 64, 37, 37, 64, 37, 64, 37, 64, 37};
  }

  int[] levelTwoNpcDirections() {
    // Every NPC on this level starts facing down-right (3).
    return new int[] {3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3, 3};
  }

  int[] levelTwoItemXs() {
    return new int[] {256, 288, 128, 192, 224, 320, 352, 128, 320, 352, 192, 224, 128, 320, 352, 166, 192, 288, 288, 192, 224, 352, 288, 320, 128, 224, 256, 128};
  }

  int[] levelTwoItemYs() {
    return new int[] {224, 224, 384, 416, 416, 480, 480, 480, 640, 640, 668, 668, 704, 736, 736, 800, 800, 864, 896, 992, 992, 1056, 1056, 1056, 1184, 1184, 1184, 1216};
  }

  int[] levelTwoItemFrames() {
    return new int[] {6, 8, 4, 6, 8, 0, 4, 2, 6, 8, 6, 8, 4, 6, 8, 6, 8, 0, 4, 6, 8, 2, 6, 8, 0, 6, 8, 2};
  }

  int[] levelTwoItemHealth() {
    return new int[] {66, 66, 36, 66, 66, 36, 36, 36, 66, 66, 66, 66, 36, 66, 66, 66, 66, 36, 36, 66, 66, 36, 66, 66, 36, 66, 66, 36};
  }

  int[] levelTwoItemPickups() {
    return new int[] {-1, -1, -1, -1, -1, 1, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, 0, -1, -1, -1};
  }

  /**
   * The shop point is at (320, 1408), the exit at (160, 288).
   */
  int[] levelTwoPointXs() {
    return new int[] {320, 160};
  }

  int[] levelTwoPointYs() {
    return new int[] {1408, 288};
  }

  int[] levelTwoPointKinds() {
    return new int[] {0, 1};
  }

  /**
   * 35 rows of 35 values; tile values up to 15 pass on this level.
   */
  byte[][] levelThreeTileMap() {
    return new byte[][] {
      {1,1,28,29,1,1,1,1,1,1,1,1,1,1,1,27,3,4,1,25,26,1,1,1,1,39,1,1,1,1,1,1,1,1,1},
      {1,19,20,1,40,41,40,41,1,37,38,1,39,1,1,1,5,6,1,1,1,1,1,16,17,1,1,39,1,1,2,1,1,39,2},
      {1,28,29,40,41,1,1,1,1,46,47,1,1,1,19,20,18,18,19,20,1,16,17,25,26,16,17,16,17,21,37,38,2,1,1},
      {39,1,19,20,2,1,1,34,35,36,48,49,19,20,28,29,27,27,28,29,21,25,26,40,41,25,26,25,26,30,46,47,22,23,24},
      {1,39,28,29,22,23,24,43,44,45,50,51,28,29,1,1,1,1,1,1,30,40,41,1,1,1,1,1,1,1,3,4,31,32,33},
      {1,19,20,2,31,32,33,52,53,54,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,1,5,6,19,20,1},
      {1,28,29,3,4,37,38,1,1,1,1,1,1,1,1,40,41,1,1,1,7,9,1,1,1,1,1,1,1,1,1,1,28,29,1},
      {1,19,20,5,6,46,47,1,1,1,1,1,1,1,21,39,1,1,1,1,13,15,1,1,1,1,1,7,8,8,9,19,20,39,1},
      {1,28,29,34,35,36,1,1,1,7,8,9,1,1,30,1,1,1,1,1,1,1,1,1,1,1,1,10,11,11,12,28,29,1,34},
      {1,1,1,43,44,45,1,1,1,10,11,12,1,1,39,1,1,1,1,16,17,19,20,1,1,1,1,10,11,11,12,18,21,1,43},
      {1,48,49,52,53,54,1,1,1,13,14,15,1,1,1,1,1,1,1,25,26,28,29,19,20,16,17,10,11,11,12,27,30,1,52},
      {1,50,51,1,19,20,40,41,1,1,40,41,1,1,1,1,1,1,16,17,40,41,39,28,29,25,26,10,11,11,12,39,1,1,1},
      {1,1,1,1,28,29,1,1,40,41,39,39,1,1,1,1,1,1,25,26,1,1,1,1,18,16,17,10,11,11,12,18,39,1,37},
      {22,23,24,19,20,1,1,1,1,1,1,19,20,21,39,19,20,19,20,1,1,1,1,1,27,25,26,13,14,14,15,27,40,41,46},
      {31,32,33,28,29,1,1,1,1,1,1,28,29,30,39,28,29,28,29,1,1,1,1,1,1,1,1,1,1,1,19,20,1,1,1},
      {1,1,1,19,20,1,1,1,1,1,1,7,8,8,8,8,8,8,9,1,1,1,1,1,1,1,1,1,1,1,28,29,1,48,49},
      {1,1,39,28,29,1,1,1,1,1,1,10,11,11,11,11,11,11,12,1,1,40,41,21,1,1,1,1,1,40,41,19,20,50,51},
      {1,1,1,1,19,20,1,1,1,1,1,10,11,11,11,11,11,11,12,1,1,1,1,30,1,1,1,1,34,35,36,28,29,1,1},
      {1,39,1,1,28,29,16,17,16,17,1,13,14,14,14,14,14,14,15,1,1,1,1,1,1,1,1,39,43,44,45,21,1,1,1},
      {1,1,1,1,16,17,25,26,25,26,16,17,16,17,16,17,40,41,19,20,2,1,1,1,1,1,39,39,52,53,54,30,1,39,22},
      {39,1,16,17,25,26,1,1,1,1,25,26,25,26,25,26,40,41,28,29,1,2,1,1,39,48,49,18,1,1,1,19,20,1,31},
      {1,39,25,26,1,1,7,8,8,8,9,1,1,1,1,1,18,16,17,21,1,1,1,1,39,50,51,27,1,1,1,28,29,1,1},
      {1,1,16,17,1,1,13,14,14,14,15,1,1,1,1,1,27,25,26,30,1,1,1,1,37,38,48,49,1,1,1,21,19,20,1},
      {1,1,25,26,1,1,1,1,1,1,1,1,2,1,1,1,39,39,16,17,1,1,1,1,46,47,50,51,1,1,1,30,28,29,1},
      {1,1,40,41,34,35,36,1,1,19,20,3,4,1,1,1,16,17,25,26,1,1,1,2,22,23,24,3,4,1,1,1,21,1,40},
      {1,1,19,20,43,44,45,37,38,28,29,5,6,1,1,1,25,26,39,39,1,1,1,1,31,32,33,5,6,1,1,39,30,40,41},
      {1,1,28,29,52,53,54,46,47,40,41,1,1,1,1,1,1,1,1,1,1,7,8,8,9,1,1,1,1,1,1,16,17,1,1},
      {1,1,1,21,1,1,1,3,4,1,1,1,7,8,9,1,1,1,1,1,1,10,11,11,12,1,1,1,1,1,1,25,26,1,1},
      {4,1,1,30,1,1,1,5,6,1,1,1,10,11,12,1,1,1,1,1,1,10,11,11,12,1,1,1,1,39,16,17,16,17,1},
      {6,22,23,24,1,1,7,9,1,1,1,1,13,14,15,1,1,1,1,1,1,13,14,14,15,1,1,1,16,17,25,26,25,26,1},
      {2,31,32,33,1,1,13,15,1,1,1,1,39,1,1,1,1,1,1,1,1,1,1,1,1,39,16,17,25,26,39,16,17,1,1},
      {1,1,48,49,1,1,1,1,40,41,40,41,39,39,16,17,21,1,1,1,16,17,16,17,16,17,25,26,39,16,17,25,26,1,1},
      {1,1,50,51,40,41,39,39,1,1,1,1,16,17,25,26,30,22,23,24,25,26,25,26,25,26,1,16,17,25,26,19,20,1,1},
      {1,1,1,1,1,1,1,1,34,35,36,1,25,26,1,1,39,31,32,33,1,16,17,16,17,16,17,25,26,1,1,28,29,1,1},
      {1,1,1,1,1,1,1,1,43,44,45,1,39,1,1,1,1,1,1,1,1,25,26,25,26,25,26,1,1,1,1,1,1,1,1}
    };
  }

  int[] levelThreeNpcXs() {
    return new int[] {576, 864, 800, 736, 384, 928, 576, 384, 544, 480, 896, 256, 672, 800, 512, 384, 576, 448, 320, 704, 640, 288, 416, 704, 928, 672, 384, 448, 896, 544, 704, 800, 608};
  }

  int[] levelThreeNpcYs() {
    return new int[] {160, 192, 192, 192, 192, 224, 224, 256, 288, 320, 352, 448, 448, 512, 512, 512, 544, 544, 544, 576, 576, 704, 704, 704, 704, 736, 768, 768, 832, 864, 864, 896, 928};
  }

  int[] levelThreeNpcTypes() {
    return new int[] {1, 1, 1, 1, 1, 1, 1, 1, 1, 0, 1, 0, 1, 0, 0, 0, 0, 0, 0, 1, 1, 0, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0};
  }

  int[] levelThreeNpcHealth() {
    return new int[] {64, 64, 64, 64, 64, 64, 64, 64, 64, 37, 64, 37, 64, 37, 37, 37, 37, 37, 37, 64, 64, 37, 64, 64, 64, 64, 64, 64, 37, 37, 37, 37, 37};
  }

  int[] levelThreeNpcDirections() {
    return new int[] {2, 3, 2, 2, 1, 4, 2, 3, 1, 1, 4, 3, 4, 5, 3, 2, 3, 2, 2, 4, 4, 3, 4, 4, 4, 4, 4, 4, 6, 6, 6, 6, 6};
  }

  int[] levelThreeItemXs() {
    return new int[] {966, 928, 966, 704, 768, 832, 736, 800, 864, 864, 928, 896, 966, 448, 416, 480, 166, 192, 864, 928, 896, 966, 864, 166, 864, 896, 640, 704, 672, 736, 128, 166, 128, 966, 640, 704, 672, 736, 966, 384, 448, 416, 480, 966};
  }

  int[] levelThreeItemYs() {
    return new int[] {128, 128, 166, 256, 256, 256, 256, 256, 256, 288, 288, 288, 288, 384, 384, 384, 416, 416, 416, 416, 416, 416, 448, 448, 512, 512, 640, 640, 640, 640, 672, 672, 704, 800, 800, 800, 800, 800, 832, 832, 832, 832, 832, 864};
  }

  int[] levelThreeItemFrames() {
    return new int[] {0, 2, 4, 6, 6, 6, 8, 8, 8, 6, 6, 8, 8, 0, 2, 4, 0, 2, 6, 6, 8, 8, 4, 4, 0, 2, 6, 6, 8, 8, 0, 4, 2, 0, 6, 6, 8, 8, 2, 6, 6, 8, 8, 4};
  }

  int[] levelThreeItemHealth() {
    return new int[] {36, 36, 36, 66, 66, 66, 66, 66, 66, 66, 66, 66, 66, 36, 36, 36, 36, 36, 66, 66, 66, 66, 36, 36, 36, 36, 66, 66, 66, 66, 36, 36, 36, 36, 66, 66, 66, 66, 36, 66, 66, 66, 66, 36};
  }

  int[] levelThreeItemPickups() {
    return new int[] {0, 5, 3, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, 1, 5, 4, 1, 5, -1, -1, -1, -1, 4, 4, 0, 5, -1, -1, -1, -1, 0, 3, 5, 0, -1, -1, -1, -1, 5, -1, -1, -1, -1, 4};
  }

  /**
   * Two shops and the exit at (256, 192); reaching it leads to the ending.
   */
  int[] levelThreePointXs() {
    return new int[] {160, 928, 256};
  }

  int[] levelThreePointYs() {
    return new int[] {864, 640, 192};
  }

  int[] levelThreePointKinds() {
    return new int[] {0, 0, 1};
  }

  /**
   * Stores level, score, rockets, charges and both upgrade levels as six ints in record 1 of store
   * myrms; health is not saved.
   */
  private void saveState() {
    int[] stateArray = new int[6];
    stateArray[0] = currentLevel;
    stateArray[1] = score;
    stateArray[2] = bombs;
    stateArray[3] = clearCharges;
    stateArray[4] = bulletFrameCounts[0];
    stateArray[5] = bulletFrameCounts[1];
    writeRecord(packInts(stateArray), "myrms");
    stateArray = null;
  }

  /**
   * Returns the saved level after loading its values, or -1 when nothing was saved, since a
   * missing record reads back as all zeros.
   */
  int loadState() {
    int[] stateArray = readInts(readRecord("myrms"), 6);
    if (stateArray[0] != 0) {
      currentLevel = stateArray[0];
      score = stateArray[1];
      bombs = stateArray[2];
      clearCharges = stateArray[3];
      bulletFrameCounts[0] = stateArray[4];
      // Shop bonuses are rebuilt from the saved levels and added to the current values. A saved
      // shot level of 3 adds 4 to shotSpeed and 6 to shotDamage, so this has to run while those
      // fields still hold their starting values.
      shotSpeed = shotSpeed + (bulletFrameCounts[0] - 1) * 2;
      shotDamage = shotDamage + (bulletFrameCounts[0] - 1) * 3;
      bulletFrameCounts[1] = stateArray[5];
      rocketSpeed = rocketSpeed + (bulletFrameCounts[1] - 1) * 2;
      blastDamage = blastDamage + (bulletFrameCounts[1] - 1) * 3;

      return currentLevel;
    }
    return -1;
  }

  /**
   * Opens or creates the store and returns record 1, or null when the store is empty or any
   * exception occurs.
   */
  byte[] readRecord(String recordName) {
    byte[] recordData = null;
    try {
      RecordStore store = RecordStore.openRecordStore(recordName, true);
      if (store.getNumRecords() == 0) {
        recordData = null;
      } else {
        recordData = store.getRecord(1);
      }
      store.closeRecordStore();
    } catch (Exception e) {}
    return recordData;
  }

  /**
   * Reads count big-endian ints. Null data gives all zeros; a short record stops at the failed
   * read and leaves the remaining entries 0.
   */
  int[] readInts(byte[] data, int count) {
    int[] array = new int[count];
    if (data == null) {
      return array;
    }
    DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
    try {
      if (data != null) {
        int i = 0;
        while (i < array.length) {
          array[i++] = dis.readInt();
        }
      }
      dis.close();
    } catch (IOException e) {}
    return array;
  }

  /**
   * Record 1 is created on the first write and overwritten afterwards, so this code keeps one
   * record per store.
   */
  void writeRecord(byte[] data, String recordName) {
    RecordStore recordStore = null;
    try {
      recordStore = RecordStore.openRecordStore(recordName, true);
      if (recordStore.getNumRecords() == 0) {
        recordStore.addRecord(data, 0, data.length);
      } else {
        recordStore.setRecord(1, data, 0, data.length);
      }
      recordStore.closeRecordStore();
    } catch (Exception recordException) {
      // A failed write still closes the store it opened.
      if (recordStore != null) {
        try {
          recordStore.closeRecordStore();
        } catch (Exception closeException) {}
      }
    }
  }

  /**
   * Packs ints four bytes each, big-endian, so six ints make 24 bytes.
   */
  byte[] packInts(int[] arg) {
    ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
    DataOutputStream sizeStream = new DataOutputStream(byteStream);
    try {
      int index = 0;
      while (index < arg.length) {
        sizeStream.writeInt(arg[index++]);
      }
    } catch (IOException streamException) {
    }
    byte[] writtenData = byteStream.toByteArray();
    try {
      sizeStream.close();
      byteStream.close();
    } catch (IOException closeException) {
    }
    return writtenData;
  }

  /**
   * Low 32 bits of the clock with the sign removed, used for the screen-clear positions.
   */
  private int currentTimeSeed() {
    int t = (int) System.currentTimeMillis();
    if (t < 0) t = -t;
    return t;
  }
}
