/*
 * A full-screen MIDP game canvas that runs its own loop thread. Each pass, run calls update for
 * gameplay states below 20, then repaint and serviceRepaints so paint runs in the same loop, then
 * plays any sound queued during that frame. The byte field state drives everything: paint handles
 * gameplay drawing, fades, level loading, the bonus count and the picture screen, while
 * paintScreen and handleInput cover the splash, menu, score, text, intro and ending screens
 * numbered 101 and up. A level is read from /map.dat into two row-major grids: tileIndices holds
 * graphics and tile properties, and mapData holds object and direction markers. loadLevel turns
 * the markers into sprite, lift and collapsing-floor arrays, and a 184 × 208 back buffer holds the
 * tiles and is shifted by scrollView as the camera follows the player.
 */
package game.screens;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

import mm.MainMidlet;
import mm.utils.ImageTiles;
import mm.utils.ScoreStore;

public class MonkeyCanvas
  extends Canvas
  implements Runnable
{
  /**
   * Constants here are 20.12 fixed point built by toFixed, so maxSpeed is 8 << 12 = 32768; update
   * uses it as the ceiling that jumpVel is pulled back under each tick.
   */
  private static final int maxSpeed = toFixed(1, 8, 0);
  /**
   * 17 << 12 = 69632, the height of a 20 × 17 player frame; subtracting it from a surface y in
   * fixed point puts the player's feet exactly on that surface.
   */
  private static final int playerHeightFixed = toFixed(1, 17, 0);
  /**
   * One climbing step of 2 pixels in fixed point, added to or taken from playerY per tick on a
   * ladder.
   */
  private static final int moveStep = toFixed(1, 2, 0);
  /**
   * Whole-number values in the same 20.12 format, each n << 12.
   */
  public static final int fixedOne = toFixed(1, 1, 0);
  public static final int fixedTwo = toFixed(1, 2, 0);
  public static final int fixedFour = toFixed(1, 4, 0);
  /**
   * 9 << 12 = 36864; jumpVel only gains gravity while it is below this value.
   */
  public static final int maxMove = toFixed(1, 9, 0);
  public static final int fixedTen = toFixed(1, 10, 0);
  public static final int fixedTwenty = toFixed(1, 20, 0);
  public static final int fixedThirty = toFixed(1, 30, 0);
  public static final int fixedForty = toFixed(1, 40, 0);
  /** The number of levels in each world. */
  private static final byte[] groupSizes = {20, 10, 10};
  /** The gravity fall step. */
  public static final int gravityStep = toFixed(1, 0, 7200);

  /** The width of the tile map in tiles. */
  private int mapWidth;
  /** The height of the tile map in tiles. */
  private int mapHeight;
  /** The width of the tile map in pixels. */
  private int pixelWidth;
  /** The height of the tile map in pixels. */
  private int pixelHeight;
  /** The tile map array. */
  private byte[] tileIndices;
  /** The game object map array. */
  private byte[] mapData;
  /** The current level. */
  private byte level;
  private byte[] scratchBytes;
  private Image[] tileImages;
  /**
   * 184 = 23 × 8 and 208 = 26 × 8, the column and row counts that centerCamera redraws, so the 176
   * × 200 play area plus a pixel offset of up to 7 always has tiles under it.
   */
  private Image backBuffer;
  private Image liftImage;
  private Graphics backGraphics;
  private Image boatImage;
  private Image flagImage1;
  private Image flagImage2;
  private Image flagImage3;
  private Image girlImage;
  private Image binoImage;
  /**
   * Boat position in map pixels; it carries the player in from the left at the start of each life.
   */
  private int boatX;
  private int boatY;
  private int boatDir;
  private int flagFrame;
  /**
   * Offset of the binocular overlay on the picture screen (state 15), changed by 2 pixels per tick
   * with up and down.
   */
  private int pictureX;
  private int pictureY;
  /**
   * True while the boat brings the player in; it blocks player keys, spawner timers and the
   * deadly-tile check.
   */
  private boolean introPhase;
  /**
   * The player is drawn while alive, or blinking while respawning after falling out of the map.
   */
  private boolean playerAlive;
  private boolean respawning;
  private boolean pendingStart;
  private boolean jumpHeld;
  /**
   * Set by touching a type 6 sprite; it lasts 5 seconds from powerUpTime, widens the hit box
   * against hazards and blocks climbing.
   */
  private boolean powerUp;
  private long powerUpTime;
  private long deathTime;
  private int powerFrame;
  /**
   * Player start taken from the '.' marker: x in pixels, y in fixed point.
   */
  private int startX;
  private int startY;
  /** The player x position in pixels. */
  private int playerX;
  /** The player y position in fixed point. */
  private int playerY;
  /**
   * Copy of the start x made by resetLevel.
   */
  private int restartX;
  /** The player y position where the last fall started. */
  private int fallStartY;
  /** The index of the lift the player stands on, or -1. */
  private int liftIndex;
  /** The play area x-scroll tile offset. */
  private int tileOffsetX;
  /** The play area y-scroll tile offset. */
  private int tileOffsetY;
  /** The play area x-scroll pixel offset. */
  private byte pixelOffsetX;
  /** The play area y-scroll pixel offset. */
  private byte pixelOffsetY;
  private int spareCounter;
  private int spareTicks;
  /** The number of lives remaining. */
  private byte lives;
  /** The current score. */
  private int score;
  /** The remaining time bonus. */
  private int timeBonus;
  /**
   * The time bonus counts down from this moment; resuming from pause adds the paused time to it.
   */
  private long levelStartTime;
  /**
   * Fixed-point sideways carry added to playerX each tick and eased toward zero by gravityStep.
   */
  private int momentum;
  /**
   * Fixed-point vertical speed, negative while rising; 0 means standing on a surface or lift.
   */
  private int jumpVel;
  /**
   * 1000 after turning left and 0 after turning right; 0 draws the player unmirrored.
   */
  private int facing;
  /**
   * playerFrame runs from walkFrameA to walkFrameB on every fourth paint; savedAnimA and
   * savedAnimB hold the walk range restored when landing.
   */
  private byte playerFrame;
  private byte walkFrameA;
  private byte walkFrameB;
  private byte savedAnimA;
  private byte savedAnimB;
  /**
   * 0 on the ground, 1 airborne (set by jump and by walking off a ledge), 4 dying and 5 climbing;
   * the intro and ending screens reuse it as their step counter.
   */
  private byte playerAction;
  /**
   * respawnTime is set 2 seconds ahead when falling out of the map; blinking ends 1.5 seconds
   * after it.
   */
  private long respawnTime;
  /**
   * Player position at the start of each update tick, in whole pixels, for the landing sweep, wall
   * test and scroll delta.
   */
  private int prevPlayerX;
  private int prevPlayerY;
  /**
   * '3' or '4' after a sideways jump; update keeps stepping 2 pixels left or right each tick until
   * landing resets it to 0.
   */
  private byte lastMove;
  private Sprite playerSprite;
  private Sprite mitchSprite;
  /**
   * Lift top-left positions in map pixels with per-tick speeds of −1, 0 or 1; each lift is 16 × 8
   * pixels.
   */
  private int[] liftX;
  private int[] liftY;
  private int[] liftDX;
  private int[] liftDY;
  /**
   * Collapsing floors: top-left position, draw offset used for shaking, and state time.
   */
  private int[] floorX;
  private int[] floorY;
  private int[] floorOffset;
  /**
   * 0 while untouched, the time of the first landing once triggered, and −1 after the floor has
   * fallen below the map.
   */
  private long[] floorTime;
  /** The collapsing floor image. */
  private Image floorImage;
  private int[] spareA;
  private int[] spareB;
  private int[] spareC;
  private int[] spareD;
  /**
   * Number of sprites in use in the parallel arrays below; slot 0 holds the monkey's base from the
   * '/' marker.
   */
  private int spriteCount;
  /**
   * Sprite type, which also indexes sprites, spriteWidths, spriteHeights and frameCounts.
   */
  private byte[] spriteType;
  /**
   * Mode 0 moves and animates, mode 2 moves but keeps its frame, and mode 3 stays still and keeps
   * its frame.
   */
  private byte[] spriteMode;
  private byte[] spriteFrame;
  private int[] spriteX;
  private int[] spriteY;
  private int[] spriteParam;
  private int[] spriteDX;
  private int[] spriteDY;
  /**
   * For type 0 the y where a climb began, and for type 8 the ticks left before removal.
   */
  private int[] spriteTimer;
  /**
   * Spawn time, and for the type 2 and 3 spawners the time of their last drop.
   */
  private long[] spriteLastTime;
  private long startTime;
  private boolean levelDone;
  private int lastSpawnerX;
  private boolean hasObjects;
  /**
   * Top-left of the monkey's 22 × 28 frame in map pixels, kept 26 and 11 pixels from the base
   * sprite.
   */
  private int monkeyX;
  private int monkeyY;
  private int monkeyDX;
  private int monkeyDY;
  /**
   * 0 idle, 1 winding up, 2 after throwing a type 1 object and 3 after throwing a type 0 sprite;
   * paint advances it.
   */
  private byte monkeyState;
  private byte monkeyFrame;
  private boolean monkeyLeft;
  /**
   * Earliest time for the next wind-up; after a type 1 throw it is set 2.5 seconds ahead.
   */
  private long monkeyTimer;
  /**
   * Counts paints since the last state change.
   */
  private long monkeyStateTime;
  private boolean monkeyActive;
  /**
   * Set after a throw while in state 2; paint then walks and climbs the monkey out of the level.
   */
  private boolean monkeyClimb;
  private boolean spawnRight;
  private boolean spawnGoRight;
  private boolean monkeyGoLeft;
  /**
   * Slot of the object the monkey is holding; removeSprite keeps it pointing at the same sprite
   * when slots move.
   */
  private int monkeySpriteIndex;
  private int monkeyIndex;
  /**
   * Marker in the cell above the monkey's marker; '3', '4' or '5' choose the direction of type 0
   * throws.
   */
  private int tileAbove;
  /**
   * One Sprite per type 0 to 7, shared by all sprites of that type and repositioned before each
   * draw.
   */
  private Sprite[] sprites;
  /**
   * Visible tile columns; the right-edge camera clamp uses mapWidth − screenColumns − 1.
   */
  private byte screenColumns;
  private byte screenRows;
  /** The digit strip for the score display. */
  private Image scoreDigitsImage;
  /** The small digit strip. */
  private Image gameDigitsImage;
  private Image lifeImage;
  /** The MIDI music players. */
  private Player[] musicPlayers;
  /**
   * Index of the last started player, or −1 before any.
   */
  private byte currentMusic;
  private int keyCode;
  private boolean resetFlag;
  private boolean sfxOn;
  private boolean musicOn;
  /**
   * Shared by many states: fade border width, bonus box width, text page, brightness level, and
   * briefly the menu item count in openMenu.
   */
  private int counter;
  private int titleOffset;
  /**
   * Frames since the loop started; it drives blinking (frameCounter % 6 < 3), the boat bob and
   * floor shaking.
   */
  private int frameCounter;
  private long stateTime;
  /**
   * lastKey holds the key or game action pressed, and keyHeld stays true until release, so update
   * repeats held moves every tick.
   */
  private int lastKey;
  private int lastKeyAction;
  private long keyTime;
  private boolean keyHeld;
  public MainMidlet midlet = null;
  private boolean running;
  private Thread gameThread;
  /**
   * state selects what run, paint and the key handlers do; nextState is where a fade or a text
   * page goes next.
   */
  private byte state;
  private byte nextState;
  private Random random;
  private long freeMemoryAtStart;
  /**
   * Counts paints; frame steps happen when it reaches 4, and it is then reset to 0.
   */
  private byte animationTick;
  private byte menuIndex;
  private byte menuText;
  private byte menuLines;
  /**
   * Start offset of each text page, −1 until reached, and negative when the page starts in grey.
   */
  private int[] menuWrapOffsets;
  private String[] menuItems;
  private byte[] menuTypes;
  /**
   * Six characters for the high-score name.
   */
  private StringBuffer nameBuffer;
  /**
   * paintScreen draws only when this is set, so static menus are not redrawn every frame.
   */
  private boolean needRepaint;
  private boolean inPause;
  private Image titleImage;
  private Image logoImage;
  private String[] texts;
  /**
   * Text line height from /t.txt, or the font height when the file gives 0.
   */
  private int lineHeight;
  private int tmpA;
  private int tmpB;
  private int hudPad;
  private int tmpC;
  private boolean dying;
  private boolean upperCase;
  /** The text font. */
  private Font font;
  /** The next queued sound effect to play. */
  private byte queuedSound;
  /** Set to request stopping the current sound. */
  private byte pendingStop;
  /** The loop count for the next queued sound effect. */
  private byte queuedLoops;
  /** Whether the sound for falling off the map has been played. */
  private static boolean levelEndSeen;
  private Image monkeyImage;
  private Image treeImage;
  private byte lastTileSet;
  /**
   * False when the stored level byte is 99, which is written after the last level; openMenu then
   * leaves out the Continue item.
   */
  private boolean canContinue;
  private static final byte[] tileWalkFlags = {14, 16, 16, 40, 22, 30, 32, 36, 30, 50, 32, 28};
  private static final byte[] heightLimitsB = {16, 12, 9, 21, 25, 30, 32, 32, 30, 50, 32, 12};
  private static final byte[] spriteMoveA = {2, 1, 1, 2, 3, 2, 2, 0, 2, 0, 0, 0};
  private static final byte[] spriteMoveB = {1, 2, 2, 2, 2, 3, 4, 0, 4, 0, 0, 0};
  private static final byte[] pointValues = {1, 5, 5, 1, 5, 5, 5, 5, 5, 50, 5, 0};
  private static final byte[] bonusValues = {10, 10, 10, 10, 50, 50, 50, 50, 100, 100, 100, 0};
  /** The sprite image widths. */
  private static final byte[] spriteWidths = {9, 5, 30, 21, 4, 48, 15, 5, 21};
  /** The sprite image heights. */
  private static final byte[] spriteHeights = {9, 13, 48, 35, 5, 56, 15, 10, 5};
  /**
   * Animation frame counts per type; type 0 uses frames 0–2 while moving sideways and 3–5 while
   * climbing.
   */
  private static final byte[] frameCounts = {6, 1, 1, 1, 1, 1, 3, 1};
  /**
   * Cached sizes of types 0, 3, 4 and 6 for the update code.
   */
  private static final byte sprWidth0 = spriteWidths[0];
  private static final byte sprHeight0 = spriteHeights[0];
  private static final byte sprWidth3 = spriteWidths[3];
  private static final byte sprHeight3 = spriteHeights[3];
  private static final byte sprWidth4 = spriteWidths[4];
  private static final byte sprHeight4 = spriteHeights[4];
  private static final byte sprWidth6 = spriteWidths[6];
  private static final byte sprHeight6 = spriteHeights[6];
  /** The wall type of each tile; -2 turns sprites around. */
  public static final byte[] tileClass = {-2, -2, 0, 0, 0, 0, -2, -2, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
      -1, -1, -1, -1, 0, -1, -1, -1, -1, -1, -1, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /** The surface height inside each tile in pixels, or -1 for none. */
  public static final byte[] tileSurface = {0, 2, -1, -1, -1, -1, 0, 0, 0, 1, 2, 3, 4, 0, 5, 0, 6, 0, 7, 0, 0, 1, 1, 2, 2, 3,
      -1, 4, 0, 5, 0, 6, 0, 7, 0, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
  /** The vertical adjustment when standing on each tile. */
  public static final byte[] tileSlope = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, -4, 0, -3, 0, -2, 0, -1, 0, 0, 0, 0, 0, 0, 0,
      0, -1, 0, -2, 0, -3, 0, -1, -1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /** Whether each tile can be climbed. */
  public static final byte[] tileClimbable = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 1, 1, 1, 1, 1,
      1, 1, 1, 1, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
  /**
   * Intro and ending images and positions; truckFrame selects an 81-pixel-high cell of the truck
   * sheet.
   */
  private Image introImage;
  private Image truckImage;
  private int truckX;
  private int truckY;
  private int truckFrame;
  private int introMonkeyX;
  private int introMonkeyY;
  private long introTime;

  /**
   * Creates a new <code>MonkeyCanvas</code> object.
   */
  public MonkeyCanvas(MainMidlet midlet)
  {
    this.midlet = midlet;
    setFullScreenMode(true);
    lastTileSet = -1;
    pendingStop = -1;
    queuedSound = -1;
    currentMusic = -1;
    font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
    tmpA = 0;
    tmpB = 0;
    hudPad = 10;
    tmpC = 0;
    ScoreStore scoreStore = new ScoreStore();
    musicOn = scoreStore.getBoolean((byte)2);
    sfxOn = scoreStore.getBoolean((byte)3);
    // A stored level of 99 means the game has been finished, so no Continue is offered.
    if (scoreStore.getByte((byte)1) == 99)
    {
      canContinue = false;
    }
    else
    {
      canContinue = true;
    }
    scoreStore.close();
    scoreStore = null;
    System.gc();
    playerSprite = null;
    mitchSprite = null;
    random = new Random();
    screenColumns = 22;
    screenRows = 27;
    loadGameImages();
    // The back buffer is drawn once per frame into the play area below the 16-pixel HUD strip.
    backBuffer = Image.createImage(184, 208);
    backGraphics = backBuffer.getGraphics();
    recordFreeMemory();
    // Texts must be loaded before openMenu, which copies entries of texts into menu items.
    loadTexts();

    // Load the music and sound effects
    musicPlayers = new Player[13];
    // Player n is loaded from /n.mid; playQueuedSound indexes this array by sound number.
    for (int j = 0; j < 13; j++) {
      try {
        InputStream is = getClass().getResourceAsStream("/" + j + ".mid");
        musicPlayers[j] = Manager.createPlayer(is, "audio/midi");
      } catch (Exception e) {
        System.out.println("Error loading midi file " + e.toString());
      }
      System.gc();
    }
    currentMusic = -1;

    scratchBytes = new byte[9];
    int i = 0;
    try
    {
      sprites = new Sprite[8];
      // Type n comes from /n.png cut into frames of spriteWidths[n] × spriteHeights[n], centred on
      // its reference pixel; type 8 has no Sprite because paint draws it as digits.
      for (i = 0; i < sprites.length; i++)
      {
        sprites[i] = new Sprite(Image.createImage("/" + i + ".png"), spriteWidths[i], spriteHeights[i]);
        sprites[i].defineReferencePixel(spriteWidths[i] / 2, spriteHeights[i] / 2);
      }
    }
    catch (Exception e)
    {
      System.out.println("unable to load object " + i);
    }
    needRepaint = true;
    level = 0;
    lives = 3;
    inPause = false;
    try
    {
      boatImage = Image.createImage("/boat.png");
      binoImage = Image.createImage("/bino.png");
      flagImage1 = Image.createImage("/flag1.png");
      flagImage2 = Image.createImage("/flag2.png");
      flagImage3 = Image.createImage("/flag3.png");
    }
    catch (Exception e) {}
    // Start on the first splash screen; the thread starts last, after every field above is set.
    openMenu((byte)120);
    startThread();
  }

  /**
   * Loads only images that are still null, so it can follow releaseImages or the intro and ending
   * screens that drop mitchSprite; the reference pixel is set every time.
   */
  private void loadGameImages() {
    try {
      if (mitchSprite == null) {
        mitchSprite = new Sprite(Image.createImage("/mitch.png"), 22, 28);
      }
      mitchSprite.defineReferencePixel(11, 14);

      if (gameDigitsImage == null) gameDigitsImage = Image.createImage("/fgame.png");
      if (scoreDigitsImage == null) scoreDigitsImage = Image.createImage("/fscore.png");
      if (lifeImage == null) lifeImage = Image.createImage("/life.png");
      if (liftImage == null) liftImage = Image.createImage("/lift.png");
      if (floorImage == null) floorImage = Image.createImage("/floor.png");
    } catch (Exception e) {}
  }

  /**
   * Drops the HUD, lift and floor images; activateMenuItem calls loadGameImages right after, so
   * the pair reloads them.
   */
  private void releaseImages() {
    floorImage = null;
    liftImage = null;
    lifeImage = null;
    scoreDigitsImage = null;
    gameDigitsImage = null;
    System.gc();
  }

  /**
   * Reads one map, builds the object arrays from its markers, marks the goal under the monkey,
   * loads the tile set and ends on a fade-in to gameplay. The level index is saved first, which is
   * what Continue reads back.
   */
  private void loadLevel()
  {
    clearMenuData();
    int monkeyColumn = 0;
    int monkeyRow = 0;
    ScoreStore scoreStore = new ScoreStore();
    scoreStore.setByte((byte)1, level);
    scoreStore.close();
    scoreStore = null;
    System.gc();
    int tileSet = 0;
    // levelOf gives the index within a group; for the levels 0 to 11 reached here it is the level
    // itself, since the first group holds 20.
    byte levelNumber = levelOf(level);
    try {
      byte[] buffer = new byte[1];
      InputStream in = buffer.getClass().getResourceAsStream("/map.dat");
      // Each single-byte read loop repeats until a byte arrives; the first byte of the file is
      // read and discarded.
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      // Skips three bytes per earlier map entry, adding up what skip reports until the full count
      // is passed.
      for (int n = 0; n < levelNumber * 3; n = (int)(n + in.skip(levelNumber * 3 - n))) {}
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      // Three bytes form a big-endian offset: 0x01, 0x02, 0x03 give 65536 + 512 + 3 = 66051.
      int mapLocation = unsignedByteAt(buffer) * 256 * 256;
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      mapLocation = mapLocation + unsignedByteAt(buffer) * 256;
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      mapLocation = mapLocation + unsignedByteAt(buffer);
      // The offset plus the map index is skipped from the current position, just past the entry
      // read above.
      for (int n = 0; n < mapLocation + levelNumber; n = (int)(n + in.skip(mapLocation + levelNumber - n))) {}
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      mapWidth = unsignedByteAt(buffer);
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      mapHeight = unsignedByteAt(buffer);
      // The stored height byte is halved to give the row count used for both grids.
      mapHeight = mapHeight / 2;
      for (int n = 0; n < 1; n = in.read(buffer, 0, 1)) {}
      tileSet = unsignedByteAt(buffer);

      tileIndices = new byte[mapWidth * mapHeight];
      // Each grid is mapWidth × mapHeight bytes; read may return fewer bytes, so the loop adds
      // what it got until the grid is full.
      for (int n = 0; n < mapWidth * mapHeight; n += in.read(tileIndices, n, mapWidth * mapHeight - n)) {}

      mapData = new byte[mapWidth * mapHeight];
      for (int n = 0; n < mapWidth * mapHeight; n += in.read(mapData, n, mapWidth * mapHeight - n)) {}

      for (int n = 0; n < mapWidth * mapHeight; n++) {
        // Stored tile numbers are shifted down by one, so every property table is read at
        // tileIndices[n] + 1, and its first entry belongs to a stored 0.
        tileIndices[n]--;
      }

      for (int n = 0; n < mapWidth * mapHeight; n++) {
        // Values of 45 and above become 44, keeping tileIndices[n] + 1 within the property tables.
        if (tileIndices[n] >= 45) {
          tileIndices[n] = 44;
        }
      }

      in.close();
      System.gc();

      // count the objects of the map
      int liftCount = 0;
      int floorCount = 0;
      int rowStart = 0;
      // The first pass only counts sprites, collapsing floors and lifts so the arrays can be
      // sized.
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++) {
          int cell = mapData[rowStart + x];
          // Lower-case markers are shifted down by 47 and written back, so 'a' (97) becomes 50,
          // the code of '2'; the second pass then sees only shifted values.
          if (cell >= 'a') {
            cell -= 47;
            mapData[rowStart + x] = (byte)cell;
          }
          switch (cell) {
            case '0':
            case '1':
            case '2':
              spriteCount++;
              break;
            case '6':
              // A '6' right before an '8' sets a lift's first direction and is not a floor.
              if (mapData[rowStart + x + 1] != '8') {
                floorCount++;
              }
              break;
            case '8':
              liftCount++;
              break;
            default:
              break;
          }
        }
        rowStart += mapWidth;
      }

      // Room for the map's sprites plus 30 spawned ones; spawnSprite adds nothing and returns 0
      // once every slot is used.
      spriteType = new byte[spriteCount + 30];
      spriteFrame = new byte[spriteCount + 30];
      spriteMode = new byte[spriteCount + 30];
      spriteX = new int[spriteCount + 30];
      spriteY = new int[spriteCount + 30];
      spriteTimer = new int[spriteCount + 30];
      spriteParam = new int[spriteCount + 30];
      spriteDX = new int[spriteCount + 30];
      spriteDY = new int[spriteCount + 30];
      spriteLastTime = new long[spriteCount + 30];
      // Slot 0 is reserved for the monkey base set by '/', so placed sprites start at 1.
      spriteCount = 1;
      if (liftCount != 0) {
        liftX = new int[liftCount];
        liftY = new int[liftCount];
        liftDX = new int[liftCount];
        liftDY = new int[liftCount];
        // The counters restart at 0 and become fill indexes for the second pass.
        liftCount = 0;
      }
      if (floorCount != 0) {
        floorX = new int[floorCount];
        floorY = new int[floorCount];
        floorOffset = new int[floorCount];
        floorTime = new long[floorCount];
        floorCount = 0;
      }

      hasObjects = false;
      int i = 0;
      // The second pass fills the arrays; i is the index of the current row's first cell.
      for (int y = 0; y < mapHeight; y++) {
        for (int x = 0; x < mapWidth; x++) {
          int cell = mapData[i + x];
          if (cell >= 'a') {
            cell -= 47;
          }
          switch (cell) {
            // player start
            case '.':
              // Feet go on the tile surface: in row 10 with surface 2 the top is 10 × 8 − 17 + 2 =
              // 65, so the feet sit at y 82.
              startX = playerX = x * 8;
              startY = playerY = toFixed(1, y * 8 - 17 + tileSurface[tileIndices[y * mapWidth + x] + 1], 0);
              break;
            // monkey
            case '/':
              monkeyColumn = x;
              monkeyRow = y;
              monkeyState = 0;
              monkeyFrame = 0;
              // The monkey marker needs two rows above it, because those cells give tileAbove and
              // the starting throw direction.
              if (mapData[i + x + 1] == '3') {
                spawnRight = false;
              } else {
                spawnRight = true;
              }
              tileAbove = mapData[i + x - mapWidth];
              if (mapData[i + x - 2 * mapWidth] == '3') {
                spawnGoRight = false;
                monkeyGoLeft = true;
              } else {
                monkeyGoLeft = false;
                spawnGoRight = true;
              }
              spriteType[0] = 5;
              spriteFrame[0] = 0;
              // The 48 × 56 base is centred on the marker's column (x × 8 + 4 − 24) and rests on
              // the surface; the 22 × 28 monkey is offset (26, 11) from it.
              spriteX[0] = x * 8 + 4 - spriteWidths[5] / 2;
              spriteDX[0] = -1;
              spriteY[0] = (y + 1) * 8 + tileSurface[tileIndices[y * mapWidth + x] + 1] - spriteHeights[5] + 1;
              monkeyX = spriteX[0] + 26;
              monkeyY = spriteY[0] + 11;
              break;
            case '0':
              // '0' places a type 6 sprite that starts the power-up on contact; mode 3 keeps it
              // still and on one frame.
              spriteType[spriteCount] = 6;
              spriteFrame[spriteCount] = 0;
              spriteMode[spriteCount] = 3;
              spriteX[spriteCount] = x * 8;
              spriteY[spriteCount] = y * 8;
              spriteCount++;
              break;
            case '1':
              hasObjects = true;
              // '1' and '2' place types 2 and 3, which update uses to drop type 4 objects; both
              // rest on the tile surface.
              spriteType[spriteCount] = 2;
              spriteFrame[spriteCount] = 0;
              spriteDX[spriteCount] = -1;
              spriteX[spriteCount] = x * 8 - spriteWidths[2] + 5;
              spriteY[spriteCount] = (y + 1) * 8 + tileSurface[tileIndices[y * mapWidth + x] + 1] - spriteHeights[2] + 1;
              spriteCount++;
              break;
            case '2':
              hasObjects = true;
              spriteType[spriteCount] = 3;
              spriteFrame[spriteCount] = 0;
              spriteDX[spriteCount] = -1;
              lastSpawnerX = spriteX[spriteCount] = x * 8;
              spriteY[spriteCount] = (y + 1) * 8 + tileSurface[tileIndices[y * mapWidth + x] + 1] - spriteHeights[3] + 1;
              spriteCount++;
              break;
            // collapsing floor
            case '6':
              if (mapData[i + x + 1] != '8') {
                // The floor's top is one pixel above the surface, and floorOffset 1 draws it a
                // pixel lower until a shake flips the sign.
                floorX[floorCount] = x * 8;
                floorY[floorCount] = y * 8 + tileSurface[tileIndices[y * mapWidth + x] + 1] - 1;
                floorOffset[floorCount] = 1;
                floorTime[floorCount] = 0L;
                floorCount++;
              }
              break;
            // lift
            case '8':
              // A lift is 16 pixels wide and starts one column left of its marker; the marker in
              // that left cell sets its first direction.
              liftX[liftCount] = (x - 1) * 8;
              liftY[liftCount] = y * 8;
              liftDY[liftCount] = 0;
              liftDX[liftCount] = 0;
              if (mapData[i + x - 1] == '4') {
                liftDX[liftCount] = 1;
              }
              if (mapData[i + x - 1] == '6') {
                liftDY[liftCount] = 1;
              }
              // A '3' on the left is moved onto the marker's cell. The still lift then finds it
              // under its right half at its first grid check in update and starts moving left.
              if (mapData[i + x - 1] == '3') {
                mapData[i + x - 1] = 0;
                mapData[i + x] = '3';
              }
              liftCount++;
              break;
            case ':':
              // ':' places a type 7 sprite worth 500 points, also still.
              spriteType[spriteCount] = 7;
              spriteFrame[spriteCount] = 0;
              spriteMode[spriteCount] = 3;
              spriteX[spriteCount] = x * 8;
              spriteY[spriteCount] = y * 8;
              spriteCount++;
              break;
            default:
              break;
          }
        }
        i += mapWidth;
      }
      System.gc();
    }
    catch (Exception e) {}

    // the tiles below the monkey are the level goal
    monkeyRow++;
    // The three cells under the monkey become ';' goal cells, which update checks under the
    // player's feet.
    mapData[monkeyRow * mapWidth + monkeyColumn - 1] = ';';
    mapData[monkeyRow * mapWidth + monkeyColumn] = ';';
    mapData[monkeyRow * mapWidth + monkeyColumn + 1] = ';';
    pixelWidth = mapWidth * 8;
    pixelHeight = mapHeight * 8;
    // Old tile images are dropped only when the tile set changes; the list is then rebuilt from
    // /tilesN.png cut into 8 × 8 tiles.
    if (lastTileSet != tileSet && tileImages != null) {
      for (int n = 0; n < tileImages.length; n++) tileImages[n] = null;
    }
    lastTileSet = (byte)tileSet;
    tileImages = new ImageTiles("/tiles" + tileSet + ".png", (byte)8, (byte)8).getTiles();
    System.gc();
    try
    {
      if (playerSprite == null)
      {
        // The player sheet is cut into 20 × 17 frames, matching playerHeightFixed.
        playerSprite = new Sprite(Image.createImage("/player.png"), 20, 17);
        playerSprite.defineReferencePixel(10, 8);
      }
    }
    catch (Exception e) {}
    monkeyActive = false;
    monkeyClimb = false;
    monkeyDY = 0;
    monkeyDX = 0;
    // resetLevel sets state 22 and centres the camera; the lines after replace that with a fade-in
    // from fully black (counter 120) into gameplay.
    resetLevel();
    counter = 120;
    state = 21;
    nextState = 1;
  }

  /**
   * Redraws the whole visible tile area into the back buffer.
   */
  private void centerCamera() {
    // The camera keeps the player 10 tiles (80 pixels) from the view's left and top, clamped at
    // map edges. On a 40-column map with playerX 150: tile offset 8, pixel offset 6, so the view
    // starts at 70 and the player is drawn at screen x 80.
    int playerPixelY = fixedToInt(playerY);
    if (playerX <= 80) {
      tileOffsetX = 0;
      pixelOffsetX = 0;
    } else if (pixelWidth == 176) {
      tileOffsetX = 0;
      pixelOffsetX = 0;
    } else if (playerX >= pixelWidth - 96) {
      tileOffsetX = mapWidth - screenColumns - 1;
      pixelOffsetX = 7;
    } else {
      tileOffsetX = playerX / 8 - 10;
      pixelOffsetX = (byte)(playerX % 8);
    }
    if (playerPixelY <= 80) {
      tileOffsetY = 0;
      pixelOffsetY = 0;
    } else if (playerPixelY >= pixelHeight - 120) {
      tileOffsetY = mapHeight - 25 - 1;
      pixelOffsetY = 7;
    } else {
      tileOffsetY = playerPixelY / 8 - 10;
      pixelOffsetY = (byte)(playerPixelY % 8);
    }
    try {
      // Redraws up to 26 rows of 23 tiles from the new offsets, skipping rows and columns past the
      // map edge.
      int i = tileOffsetY * mapWidth + tileOffsetX;
      int j = 0;
      for (int k = 0; k < 26; k++) {
        if (tileOffsetY + k < mapHeight) {
          int x1 = 0;
          for (int l = 0; l < 23; l++) {
            if (tileOffsetX + l < mapWidth) {
              backGraphics.drawImage(tileImages[tileIndices[i + l]], x1, j, 0);
              x1 += 8;
            }
          }
          i += mapWidth;
          j += 8;
        }
      }
      return;
    } catch (Exception e) {
    }
  }

  /**
   * Scrolls the back buffer and draws the newly exposed tile row or column.
   */
  private void scrollView(int dx, int dy) {
    try {
      // Movement is added to the pixel offsets. When an offset leaves 0–7, the buffer shifts by a
      // whole tile and one new column or row is drawn; the camera is then recomputed as in
      // centerCamera, which also resets the offsets.
      int scrollDX = 0;
      int scrollDY = 0;
      int drawX = 0;
      int drawY = 0;
      int playerPixelY = fixedToInt(playerY);
      pixelOffsetX += dx;
      pixelOffsetY += dy;
      // A negative offset means the view moved back a tile: content shifts right or down by 8 and
      // column or row 0 is redrawn. At 8 or more, content shifts left or up and column 22 or row
      // 25 is redrawn.
      if (pixelOffsetX < 0)
      {
        scrollDX = 8;
        drawX = 0;
      }
      else if (pixelOffsetX >= 8)
      {
        scrollDX = -8;
        drawX = 22;
      }
      if (pixelOffsetY < 0)
      {
        scrollDY = 8;
        drawY = 0;
      }
      else if (pixelOffsetY >= 8)
      {
        scrollDY = -8;
        drawY = 25;
      }
      if (playerX <= 80)
      {
        // When the view is already pinned at an edge, no tile shift is done even if the offset
        // wrapped.
        if (tileOffsetX == 0) {
          scrollDX = 0;
        }
        tileOffsetX = 0;
        pixelOffsetX = 0;
      }
      else if (pixelWidth == 176)
      {
        if (tileOffsetX == 0) {
          scrollDX = 0;
        }
        tileOffsetX = 0;
        pixelOffsetX = 0;
      }
      else if (playerX >= pixelWidth - 96)
      {
        if (tileOffsetX == mapWidth - screenColumns - 1) {
          scrollDX = 0;
        }
        tileOffsetX = mapWidth - screenColumns - 1;
        pixelOffsetX = 7;
      }
      else
      {
        tileOffsetX = playerX / 8 - 10;
        pixelOffsetX = (byte)(playerX % 8);
      }
      if (playerPixelY <= 80)
      {
        if (tileOffsetY == 0) {
          scrollDY = 0;
        }
        tileOffsetY = 0;
        pixelOffsetY = 0;
      }
      else if (playerPixelY >= pixelHeight - 120)
      {
        if (tileOffsetY == mapHeight - 25 - 1) {
          scrollDY = 0;
        }
        tileOffsetY = mapHeight - 25 - 1;
        pixelOffsetY = 7;
      }
      else
      {
        tileOffsetY = playerPixelY / 8 - 10;
        pixelOffsetY = (byte)(playerPixelY % 8);
      }
      if ((scrollDX == 0) && (scrollDY == 0)) {
        return;
      }
      // k picks how the buffer is drawn onto itself. One draw is used when content moves left or
      // up; otherwise 8-pixel strips are copied starting from the far end, so each strip is read
      // before a later strip overwrites its source.
      int k = 0;
      if (scrollDX > 0)
      {
        if (scrollDY >= 0) {
          k = 1;
        }
      }
      else if (scrollDY > 0) {
        k = 2;
      }
      switch (k)
      {
      case 0:
        backGraphics.setClip(0, 0, 184, 208);
        backGraphics.drawImage(backBuffer, scrollDX, scrollDY, 0);
        break;
      case 1:
        for (int j = 176; j >= 0; j -= 8)
        {
          backGraphics.setClip(j, 0, 8, 208);
          backGraphics.drawImage(backBuffer, 8, scrollDY, 0);
        }
        break;
      case 2:
        for (int j = 200; j >= 0; j -= 8)
        {
          backGraphics.setClip(0, j, 184, 8);
          backGraphics.drawImage(backBuffer, scrollDX, 8, 0);
        }
        break;
      default:
        break;
      }
      // Restore the full-buffer clip before drawing the exposed tiles.
      backGraphics.setClip(0, 0, 184, 208);
      // New column: 26 tiles down from the recomputed top row.
      if (scrollDX != 0)
      {
        int i = tileOffsetY * mapWidth + tileOffsetX + drawX;
        int l = drawX * 8;
        int i1 = 0;
        int i2 = 0;
        while (i1 < 26)
        {
          backGraphics.drawImage(tileImages[tileIndices[i]], l, i2, 0);
          i1++;
          i += mapWidth;
          i2 += 8;
        }
      }
      // New row: 23 tiles across from the recomputed left column.
      if (scrollDY != 0)
      {
        int i = (tileOffsetY + drawY) * mapWidth + tileOffsetX;
        int l = drawY * 8;
        int i1 = 0;
        int i2 = 0;
        while (i1 < 23)
        {
          backGraphics.drawImage(tileImages[tileIndices[i]], i2, l, 0);
          i1++;
          i++;
          i2 += 8;
        }
        return;
      }
    } catch (Exception e) {
    }
  }

  /**
   * Restarts the current level after a death or on load. It removes thrown and dropped sprites,
   * restores the player and timers, and sets up the boat that carries the player in.
   */
  private void resetLevel() {
    // Types 0, 1 and 4 are removed; i-- rechecks the slot because removeSprite moves the last
    // sprite into it.
    for (int i = 0; i < spriteCount; i++) {
      switch (spriteType[i]) {
        case 0:
        case 1:
        case 4:
          removeSprite(i);
          i--;
          break;
        default:
          break;
      }
    }
    keyHeld = false;
    levelEndSeen = false;
    restartX = playerX = startX;
    // fallStartY starts equal to playerY, so the first landing is not counted as a fall.
    fallStartY = playerY = startY;
    walkFrameA = 0;
    playerFrame = 0;
    walkFrameB = 0;
    powerUp = false;
    keyHeld = false;
    lastMove = 0;
    liftIndex = -1;
    playerAction = 0;
    jumpVel = 0;
    momentum = 0;
    spareTicks = 0;
    spareCounter = 0;
    playerAlive = true;
    jumpHeld = false;
    pendingStart = false;
    respawning = false;
    resetFlag = true;
    startTime = System.currentTimeMillis();
    levelDone = false;
    timeBonus = 5000;
    levelStartTime = System.currentTimeMillis();
    centerCamera();
    counter = 0;
    facing = 0;
    state = 22;
    nextState = 1;
    // The boat starts 40 pixels left of the map, 13 pixels above the map bottom. The player is
    // placed on it, overriding the x just restored, and update moves both in.
    boatX = -40;
    boatY = pixelHeight - 9 - 4;
    boatDir = 0;
    playerX = boatX + 8;
    introPhase = true;
  }

  /**
   * Draws the frame and also advances much of the game: fades and their state changes, the bonus
   * count, animation frames, the monkey's throw cycle, the power-up timeout and the end of a
   * death. run drives it once per loop through serviceRepaints.
   */
  public void paint(Graphics g)
  {
    g.setClip(0, 0, 176, 220);
    try
    {
      // States 101 and up are drawn by paintScreen alone unless paused, and 107 goes on to the
      // fade below. While paused, the game frame is drawn with the pause menu over it at the end.
      if (state >= 101) {
        if (!needRepaint) {
          return;
        }
        if (!inPause) {
          paintScreen(g);
          if (state != 107) {
            return;
          }
        }
      }
    }
    catch (Exception e) {}
    try
    {
      switch (state)
      {
      // State 2 moves the monkey out. It walks by monkeyDX until its foot centre is at x mod 8 of
      // 3 or 4 over a climbable tile, then climbs 2 pixels per frame; leaving the top of the map
      // starts the bonus count.
      case 2:
        // the monkey climbs out of the level
        if (monkeyClimb) {
          monkeyX += monkeyDX;
          monkeyY += monkeyDY;
          if (monkeyActive) {
            spriteX[monkeyIndex] += monkeyDX;
            spriteY[monkeyIndex] += monkeyDY;
          }
          if (monkeyDY == 0) {
            int footX = monkeyX + 11;
            // Foot tile: the column of monkeyX + 11 and the row of its bottom pixel, monkeyY + 27.
            int tile = (monkeyY + 28 - 1) / 8 * mapWidth + footX / 8;
            if ((footX % 8 == 4 || footX % 8 == 3) && tileClimbable[tileIndices[tile] + 1] == 1) {
              monkeyDX = 0;
              monkeyDY = -2;
            }
          } else {
            if (monkeyY + 28 < 0) {
              state = 25;
              counter = 0;
              stateTime = System.currentTimeMillis();
              queueSound((byte)2, (byte)1);
              return;
            }
            if (animationTick % 2 == 0) {
              if (monkeyFrame == 6) {
                monkeyFrame = 7;
              } else {
                monkeyFrame = 6;
              }
            }
          }
        }
        break;
      case 11:
        g.setColor(0xFFFFFF);
        g.setFont(font);
        g.drawString(texts[8], 88, 110, Graphics.HCENTER | Graphics.TOP);
        return;
      // The picture redraws only after a key moved the overlay; black bars cover what lies outside
      // the 176 × 138 binocular image.
      case 15:
        if (!needRepaint) {
          return;
        }
        try {
          g.drawImage(girlImage, 0, 0, 0);
        } catch (Exception e) {}
        try {
          g.drawImage(binoImage, pictureX, pictureY, 0);
          g.setColor(0);
          if (pictureY > 0) {
            g.fillRect(0, 0, 176, pictureY);
          }
          if (pictureY + 138 < 220) {
            g.fillRect(0, pictureY + 138, 176, 220 - (pictureY + 138));
          }
          if (pictureX > 0) {
            g.fillRect(0, 0, pictureX, 220);
          }
          if (pictureX + 176 < 220) {
            g.fillRect(0, 0, 176 - (pictureX + 176), 220);
          }
        } catch (Exception e) {}
        g.setColor(255, 255, 255);
        drawOutlinedText(g, font, texts[19], 173, 217, Graphics.RIGHT | Graphics.BOTTOM);
        needRepaint = false;
        return;
      // Closing fade: black bars grow 5 pixels per frame from all four edges; past 120 the 176 ×
      // 220 screen is covered and the state moves on.
      case 22:
      case 107:
      {
        g.setColor(0);
        g.setClip(0, 0, 176, 220);
        g.fillRect(0, 0, 176, counter);
        g.fillRect(0, 220 - counter, 176, counter);
        g.fillRect(0, counter, counter, 220 - 2 * counter);
        g.fillRect(176 - counter, counter, counter, 220 - 2 * counter);
        counter += 5;
        if (counter > 120) {
          // Plain transitions go to the picture, the intro, game over when no lives are left, or
          // else the fade-in of state 21.
          if (nextState != 24 && nextState != 23) {
            if (nextState == 15) {
              state = 15;
              return;
            }
            if (nextState == 118) {
              state = 118;
              return;
            }
            if (lives == 0) {
              queueSound((byte)3, (byte)1);
              state = 11;
              playerAction = 0;
              return;
            }
            state = 21;
            return;
          }
          // Going to the next level: after index 11 the game is won. The stored level becomes 99
          // so Continue is no longer offered, and the ending runs with score entry (110) after it.
          if (nextState == 24) {
            level++;
            if (level == 12) {
              clearLevelData(true);
              nextState = 110;
              inPause = false;
              playerAction = 0;
              ScoreStore scoreStore = new ScoreStore();
              scoreStore.setByte((byte)1, (byte)99);
              scoreStore.close();
              scoreStore = null;
              System.gc();
              canContinue = false;
              openMenu((byte)123);
              menuIndex = 0;
              counter = 0;
              return;
            }
          }
          // For 23 and 24 the level title is drawn once and state becomes 23 or 24, so the next
          // paint calls loadLevel while the screen is black.
          g.setFont(font);
          g.setColor(0xFFFFFF);
          g.drawString(texts[21] + " " + (level + 1) + " " + texts[22], 88, 110, Graphics.HCENTER | Graphics.TOP);
          state = nextState;
        }
        return;
      }
      case 23:
      case 24:
        loadLevel();
        return;
      // Bonus count: after a 3-second pause each frame moves 100 from timeBonus to score, and the
      // last part under 100 restarts the pause. For 250: 150, then 50, then 0, and 3 seconds later
      // the fade to the picture. Returning here keeps the HUD code below from recomputing
      // timeBonus.
      case 25:
      {
        // count the remaining time into the score
        if (System.currentTimeMillis() - stateTime > 3000L) {
          if (timeBonus <= 0) {
            counter = 0;
            state = 22;
            nextState = 15;
            pictureY = 0;
            pictureX = 0;
            clearLevelData(false);
            try {
              girlImage = null;
              System.gc();
              // Picture names are zero-padded: level index 4 loads /girl05.jpg and index 10 loads
              // /girl11.jpg.
              if (level + 1 < 10) {
                girlImage = Image.createImage("/girl0" + (level + 1) + ".jpg");
                return;
              }
              girlImage = Image.createImage("/girl" + (level + 1) + ".jpg");
              return;
            } catch (Exception e) {
              return;
            }
          }
          queueSound((byte)12, (byte)1);
          if (timeBonus >= 100) {
            score += 100;
            timeBonus -= 100;
          } else {
            score += timeBonus;
            timeBonus = 0;
            stateTime = System.currentTimeMillis();
          }
        }
        String scoreLine = texts[20] + " = " + score;
        String bonusLine = texts[23] + " = " + timeBonus;
        // The box only widens, to the width of the bonus line.
        if (font.stringWidth(bonusLine) > counter) {
          counter = font.stringWidth(bonusLine);
        }
        g.setColor(0);
        g.fillRect(88 - counter / 2 - 5, 100 - lineHeight, counter + 10, 2 * lineHeight + 20);
        g.setColor(0xFFFFFF);
        g.drawRect(88 - counter / 2 - 5, 100 - lineHeight, counter + 10, 2 * lineHeight + 20);
        g.drawLine(88 - counter / 2 - 5, 110, 88 - counter / 2 - 5 + counter + 10, 110);
        g.setFont(font);
        g.drawString(bonusLine, 88, 105, Graphics.HCENTER | Graphics.BOTTOM);
        g.drawString(scoreLine, 88, 115, Graphics.HCENTER | Graphics.TOP);
        return;
      }
      default:
        break;
      }
    }
    catch (Exception e) {}
    if (playerSprite == null) {
      return;
    }
    if (backBuffer == null) {
      return;
    }
    try
    {
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 176, 220);
      // Up to five life icons, 9 pixels apart.
      for (int n = 0; n < lives && n < 5; n++) {
        g.drawImage(lifeImage, 5 + n * 9, 4, 0);
      }
      drawNumber(g, 103, 5, score, 8, 0);
      // timeBonus is 55 points per whole second left of 90. After 30.5 seconds, 59 seconds remain,
      // giving 3245. In the pause state 105 the value is left frozen.
      if (state != 105) {
        if (System.currentTimeMillis() - levelStartTime >= 90000L) {
          timeBonus = 0;
        } else {
          timeBonus = (int)((90000L + levelStartTime - System.currentTimeMillis()) / 1000L * 55L);
        }
      }
      drawNumber(g, 171, 5, timeBonus, 8, 0);
    }
    catch (Exception e) {}
    try
    {
      g.setColor(0);
      g.fillRect(0, 16, 176, 200);
      g.setClip(0, 16, 176, 200);
      // The buffer is shifted by the sub-tile scroll and placed 16 pixels down, below the HUD
      // strip.
      g.drawImage(backBuffer, -pixelOffsetX, 16 - pixelOffsetY, 0);
    }
    catch (Exception e) {}
    // viewX and viewY turn map pixels into screen pixels; the −16 puts a point at the view's top
    // edge at screen y 16, just under the HUD.
    int viewX = tileOffsetX * 8 + pixelOffsetX;
    int viewY = tileOffsetY * 8 + pixelOffsetY - 16;
    int playerScreenX = playerX - viewX;
    try
    {
      if (liftX != null)
      {
        int count = liftX.length;
        for (int n = 0; n < count; n++)
        {
          int x = liftX[n] - viewX;
          int y = liftY[n] - viewY;
          // Lifts are drawn when their 16 × 8 box overlaps the 176 × 200 play area.
          if (x + 16 > 0 && x < 176 && y + 8 > 16 && y < 216) {
            g.drawImage(liftImage, x, y, 0);
          }
        }
      }
    }
    catch (Exception e) {}
    try
    {
      if (floorX != null) {
        for (int n = floorX.length - 1; n >= 0; n--)
        {
          // floorTime −1 marks a floor that has fallen out of the map.
          if (floorTime[n] >= 0L) {
            int x = floorX[n] - viewX;
            int y = floorY[n] - viewY;
            if (x + 16 > 0 && x < 176 && y + 8 > 16 && y < 216) {
              // a triggered floor shakes before it drops
              if (floorTime[n] > 0L && frameCounter % 3 == 0) {
                floorOffset[n] = -floorOffset[n];
              }
              if (floorOffset[n] < 0) {
                g.drawImage(floorImage, x, y, 0);
              } else {
                g.drawImage(floorImage, x, y + floorOffset[n], 0);
              }
            }
          }
        }
      }
    }
    catch (Exception e) {}
    animationTick++;
    try
    {
      // The first pass draws only the monkey's base (type 5), so the flag, boat, monkey and the
      // other sprites drawn later appear over it.
      for (int n = 0; n < spriteCount; n++)
      {
        byte type = spriteType[n];
        if (type == 5)
        {
          int x = spriteX[n] - viewX;
          int y = spriteY[n] - viewY;
          byte width = spriteWidths[type];
          byte height = spriteHeights[type];
          byte frame = spriteFrame[n];
          switch (type)
          {
          case 0:
            if (spriteDX[n] != 0 && spriteFrame[n] > 2) {
              spriteFrame[n] = 0;
            }
            if (spriteDY[n] != 0 && spriteFrame[n] < 3) {
              spriteFrame[n] = 3;
            }
            break;
          case 8:
            drawNumber(g, x, y, spriteParam[n], 0, 1);
            continue;
          default:
            break;
          }
          if (x + width > 0 && x < 176 && y + height > 16 && y < 216) {
            sprites[type].setPosition(x, y);
            sprites[type].setFrame(frame);
            // Sprites moving left are drawn unmirrored; any other dx draws them mirrored.
            if (spriteDX[n] < 0) {
              sprites[type].setTransform(Sprite.TRANS_NONE);
              sprites[type].paint(g);
            } else {
              sprites[type].setTransform(Sprite.TRANS_MIRROR);
              sprites[type].paint(g);
            }
          }
        }
      }
    }
    catch (Exception e) {}
    try
    {
      // The flag is a 7 × 5 window by the base's top-left corner. Each image is a strip of five
      // 5-pixel frames, and level / 4 picks one, so levels 0–3, 4–7 and 8–11 each get their own.
      int x = spriteX[0] - viewX + 2 - 7;
      int y = spriteY[0] - viewY + 3;
      if (x + 7 > 0 && x < 176 && y + 5 > 16 && y < 216)
      {
        g.setClip(x, y, 7, 5);
        switch (level / 4) {
          case 0:
            g.drawImage(flagImage1, x, y - flagFrame * 5, 0);
            break;
          case 1:
            g.drawImage(flagImage2, x, y - flagFrame * 5, 0);
            break;
          case 2:
            g.drawImage(flagImage3, x, y - flagFrame * 5, 0);
            break;
          default:
            break;
        }
      }
      if (animationTick >= 4) {
        flagFrame = (flagFrame + 1) % 5;
      }
    }
    catch (Exception e) {}
    g.setClip(0, 16, 176, 200);
    // The boat bobs: frameCounter % 12 / 6 is 0 for six frames, then 1 for six.
    g.drawImage(boatImage, boatX - viewX, boatY + frameCounter % 12 / 6 - viewY, 0);
    try {
      switch (monkeyState) {
      default:
      {
        int x = monkeyX - viewX;
        // The monkey is clipped to its 22 × 28 cell and to the play area, so neighbouring frames
        // of its sheet and the HUD strip stay clear.
        int clipX = x;
        int y = monkeyY - viewY;
        if (x + 22 > 0 && x < 176 && y + 28 > 16 && y < 216)
        {
          int clipWidth = 22;
          if (x < 0) {
            clipWidth = clipWidth + x;
            clipX = 0;
          } else if (x + 22 >= 176) {
            clipWidth = 176 - x;
          }
          if (y < 16) {
            g.setClip(clipX, 16, clipWidth, 28 - (16 - y));
          } else {
            g.setClip(clipX, y, clipWidth, 28);
          }
          boolean monkeyFlipped = false;
          mitchSprite.setPosition(x, y);
          mitchSprite.setFrame(monkeyFrame);
          if (!monkeyFlipped) {
            mitchSprite.setTransform(Sprite.TRANS_NONE);
            mitchSprite.paint(g);
          } else {
            mitchSprite.setTransform(Sprite.TRANS_MIRROR);
            mitchSprite.paint(g);
          }
          g.setClip(0, 16, 176, 200);
        }
        // monkeyStateTime counts every paint, but the checks below run only on every fourth, so
        // the limits of 12, 6 and 3 are counted in paints.
        monkeyStateTime += 1L;
        if (animationTick >= 4 && !monkeyClimb)
        {
          switch (monkeyState) {
            case 0:
              if (monkeyFrame == 2) {
                monkeyFrame = 0;
              } else {
                monkeyFrame++;
              }
              // The idle wait shrinks with the level: 4000 − 416 × level plus 0–4999 ms, so at
              // level 5 the monkey waits 1.92 to 6.9 seconds before winding up.
              if (System.currentTimeMillis() - monkeyTimer > Math.abs(random.nextInt() % 5000) + 4000 - 416 * level)
              {
                monkeyStateTime = 0L;
                monkeyState = 1;
                monkeyFrame = 3;
              }
              break;
            case 1:
              if (monkeyStateTime > 12L)
              {
                monkeyStateTime = 0L;
                // One throw in four makes a type 1 object above the monkey's head; otherwise a
                // type 0 sprite is made in front of it. Both start in mode 3, held still until the
                // throw state releases them.
                if (Math.abs(random.nextInt() % 4) == 0)
                {
                  monkeyLeft = true;
                  monkeyState = 2;
                  monkeyFrame = 4;
                  monkeySpriteIndex = spawnSprite((byte)1, (byte)3, monkeyX + 11 - spriteWidths[1] / 2, monkeyY - 5, 0, 2);
                  break;
                }
                monkeyLeft = false;
                monkeyState = 3;
                monkeyFrame = 5;
                if (tileAbove == '5') {
                  if (Math.abs(random.nextInt() % 2) == 0) {
                    monkeyGoLeft = true;
                  } else {
                    monkeyGoLeft = false;
                  }
                } else if (tileAbove == '3') {
                  monkeyGoLeft = false;
                } else if (tileAbove == '4') {
                  monkeyGoLeft = true;
                }
                monkeySpriteIndex = spawnSprite((byte)0, (byte)3, monkeyX + 11 - spriteWidths[0] / 2, monkeyY - 2, 0, 2);
              }
              break;
            case 2:
              if (monkeyStateTime > 6L)
              {
                // Releases the held object in mode 2, which update moves, and delays the next
                // wind-up by at least 2.5 extra seconds. In state 2 the monkey starts climbing out
                // instead of going idle.
                spriteMode[monkeySpriteIndex] = 2;
                monkeyTimer = System.currentTimeMillis() + 2500L;
                if (state == 2) {
                  monkeyClimb = true;
                } else {
                  monkeyState = 0;
                }
                monkeyFrame = 0;
              }
              break;
            case 3:
              if (monkeyStateTime > 3L)
              {
                monkeyTimer = System.currentTimeMillis();
                if (state == 2) {
                  monkeyClimb = true;
                } else {
                  monkeyState = 0;
                }
                monkeyFrame = 0;
                // The type 0 sprite is released in mode 0, which update moves and animates.
                spriteMode[monkeySpriteIndex] = 0;
              }
              break;
            default:
              break;
          }
        }
        break;
      }
      }
    } catch (Exception e) {
      System.out.println("paint error monkey " + e.toString());
    }
    // The second pass draws every sprite except the base; type 8 is a floating score drawn with
    // the small digits.
    try {
      for (int n = 0; n < spriteCount; n++) {
        byte type = spriteType[n];
        if (type != 5) {
          int x = spriteX[n] - viewX;
          int y = spriteY[n] - viewY;
          byte width = spriteWidths[type];
          byte height = spriteHeights[type];
          byte frame = spriteFrame[n];
          switch (type)
          {
          case 0:
            if (spriteDX[n] != 0 && spriteFrame[n] > 2) {
              spriteFrame[n] = 0;
            }
            if (spriteDY[n] != 0 && spriteFrame[n] < 3) {
              spriteFrame[n] = 3;
            }
            break;
          case 8:
            drawNumber(g, x, y, spriteParam[n], 0, 1);
            continue;
          default:
            break;
          }
          if (x + width > 0 && x < 176 && y + height > 16 && y < 216) {
            sprites[type].setPosition(x, y);
            sprites[type].setFrame(frame);
            if (spriteDX[n] < 0) {
              sprites[type].setTransform(Sprite.TRANS_NONE);
              sprites[type].paint(g);
            } else {
              sprites[type].setTransform(Sprite.TRANS_MIRROR);
              sprites[type].paint(g);
            }
          }
        }
      }
    } catch (Exception e) {
    }
    int playerScreenY = fixedToInt(playerY) - viewY;
    try
    {
      // The player is shown while alive, or blinks 3 frames in 6 while respawning; respawning ends
      // 1.5 seconds after respawnTime.
      if (playerAlive || respawning && frameCounter % 6 < 3)
      {
        if (respawning && System.currentTimeMillis() - respawnTime > 1500L)
        {
          playerAlive = true;
          respawning = false;
        }
        // the power-up blinks during its last seconds
        if (powerUp && (System.currentTimeMillis() - powerUpTime <= 3000L
            || System.currentTimeMillis() - powerUpTime > 3000L && frameCounter % 6 >= 3))
        {
          // The power-up lasts 5 seconds: drawn steadily for 3, blinking for the last 2, then its
          // music is stopped through pendingStop and it ends.
          if (System.currentTimeMillis() - powerUpTime > 5000L)
          {
            pendingStop = 1;
            powerUp = false;
          }
          int powerX;
          int powerY;
          // The power-up sprite sits at the player's front and is mirrored to match facing.
          if (facing == 0)
          {
            powerX = playerScreenX + 10 - 2;
            powerY = playerScreenY + 8 - spriteHeights[6] + 1 + 3;
          }
          else
          {
            powerX = playerScreenX + 20 - spriteWidths[6] - 3;
            powerY = playerScreenY + 8 - spriteHeights[6] + 3;
          }
          sprites[6].setPosition(powerX, powerY);
          sprites[6].setFrame(powerFrame);
          if (facing == 0) {
            sprites[6].setTransform(Sprite.TRANS_MIRROR);
            sprites[6].paint(g);
          } else {
            sprites[6].setTransform(Sprite.TRANS_NONE);
            sprites[6].paint(g);
          }
          if (animationTick >= 4) {
            powerFrame++;
            if (powerFrame >= frameCounts[6]) {
              powerFrame = 0;
            }
          }
        }
        playerSprite.setPosition(playerScreenX, playerScreenY);
        playerSprite.setFrame(playerFrame);
        if (facing == 0) {
          playerSprite.setTransform(Sprite.TRANS_NONE);
          playerSprite.paint(g);
        } else {
          playerSprite.setTransform(Sprite.TRANS_MIRROR);
          playerSprite.paint(g);
        }
        // A death ends here, 2 seconds after killPlayer: a life is taken and the level restarts,
        // or with none left the fade leads to game over.
        if (playerAction == 4 && System.currentTimeMillis() - deathTime > 2000L)
        {
          lives--;
          resetFlag = true;
          if (lives == 0)
          {
            state = 22;
            nextState = 11;
          }
          else
          {
            resetLevel();
          }
        }
      }
    }
    catch (Exception e) {}
    // Animation advances on every fourth paint; types 8 and 4, and sprites in modes 2 or 3, keep
    // their frame.
    if (animationTick >= 4)
    {
      for (int n = 0; n < spriteCount; n++) {
        if (spriteType[n] != 8 && spriteType[n] != 4 && spriteMode[n] != 2 && spriteMode[n] != 3) {
          byte type = spriteType[n];
          switch (type)
          {
          case 0:
            // Type 0 has two loops in its 6 frames: 0–2 while moving sideways and 3–5 while
            // climbing. The draw code above moves it into the right loop when its direction
            // changes.
            if (spriteFrame[n] < 3)
            {
              spriteFrame[n]++;
              if (spriteFrame[n] >= 3) {
                spriteFrame[n] = 0;
              }
              break;
            }
            spriteFrame[n]++;
            if (spriteFrame[n] >= frameCounts[type]) {
              spriteFrame[n] = 3;
            }
            break;
          default:
            spriteFrame[n]++;
            if (spriteFrame[n] >= frameCounts[type]) {
              spriteFrame[n] = 0;
            }
            break;
          }
        }
      }
      animationTick = 0;
      // The player cycles from walkFrameA to walkFrameB; while climbing, the frame changes only
      // when a climb key moves the player.
      if (playerAction != 5) {
        if (playerFrame == walkFrameB) {
          playerFrame = walkFrameA;
        } else {
          playerFrame++;
        }
      }
    }
    g.setClip(0, 16, 176, 200);
    switch (state)
    {
    // Opening fade: the black border shrinks 5 pixels per frame from 120, then the state becomes
    // nextState.
    case 21:
    {
      g.setColor(0, 0, 0);
      g.setClip(0, 0, 176, 220);
      g.fillRect(0, 0, 176, counter);
      g.fillRect(0, 220 - counter, 176, counter);
      g.fillRect(0, counter, counter, 220 - 2 * counter);
      g.fillRect(176 - counter, counter, counter, 220 - 2 * counter);
      counter -= 5;
      if (counter <= 0)
      {
        counter = 0;
        state = nextState;
      }
      break;
    }
    default:
      break;
    }
    // When paused, the game frame is covered and the pause menu drawn on top; setColor uses only
    // the low 24 bits, so the fill is black.
    if (state >= 101)
    {
      g.setClip(0, 0, 176, 220);
      fillBox(g, 0, 0, 176, 220, 0xC0000000, false);
      paintScreen(g);
    }
  }

  /**
   * Advances gameplay one tick: input, movement, lifts, collapsing floors, landing, walls, the
   * goal, sprite movement and collisions, the intro boat and scrolling. run calls it only for
   * states below 20, under the canvas lock.
   */
  private void update() {
    switch (state) {
      case 11:
      case 13:
      case 21:
      case 22:
        return;
      case 15:
        // On the picture, a held key moves the overlay 2 pixels per tick; key code −7 fades out
        // toward the next level.
        if (keyHeld)
        {
          switch (lastKey) {
            case -7:
              needRepaint = true;
              counter = 0;
              state = 22;
              nextState = 24;
              girlImage = null;
              System.gc();
              break;
            case Canvas.UP:
            case Canvas.KEY_NUM2:
              if (pictureY + 138 > 0)
              {
                needRepaint = true;
                pictureY -= 2;
              }
              break;
            case Canvas.DOWN:
            case Canvas.KEY_NUM8:
              if (pictureY < 220)
              {
                needRepaint = true;
                pictureY += 2;
              }
              break;
            default:
              break;
          }
        }
        return;
      default:
      {
        // These snapshots in whole pixels are what the landing sweep, wall test, ladder test and
        // scroll delta compare against.
        prevPlayerX = playerX;
        prevPlayerY = fixedToInt(playerY);
        // A sideways jump keeps stepping 2 pixels each tick after the key is released. jump() does
        // nothing while airborne, so these calls only start a jump when standing.
        if (lastMove == '3' && !keyHeld)
        {
          if (playerAction != 5)
          {
            if (playerAction != 2)
            {
              if (facing == 0) facing = 1000;
              playerX -= 2;
            }
            jump();
          }
        }
        else if (lastMove == '4' && !keyHeld && playerAction != 5)
        {
          if (playerAction != 2)
          {
            if (facing == 1000) facing = 0;
            playerX += 2;
          }
          jump();
        }
        try
        {
          // Held keys act every tick, so holding left walks 2 pixels per 50 ms tick. Input is
          // ignored while dying and during the boat intro.
          if (keyHeld && playerAction != 4 && !introPhase) {
            switch (lastKey) {
              case Canvas.UP:
              case Canvas.KEY_NUM2:
              {
                // The power-up blocks climbing.
                if (powerUp) {
                  break;
                }
                // The ladder test uses the tile under the foot centre, 10 pixels into the
                // 20-pixel-wide player.
                int centerX = prevPlayerX + 10;
                int footY = prevPlayerY + 17;
                int tile = footY / 8 * mapWidth + centerX / 8;
                boolean canClimb = false;
                // While climbing, the player goes on up if the foot tile is climbable, if the tile
                // below is climbable and the foot tile has a surface, or if the tile above is
                // climbable with the feet in the top half of a surfaceless tile. From the ground,
                // a '3', '4' or '5' marker with a climbable tile here or above starts a climb, and
                // so do two stacked climbable tiles.
                if (playerAction == 5)
                {
                  if (tileClimbable[tileIndices[tile] + 1] == 1
                      || tileClimbable[tileIndices[tile + mapWidth] + 1] == 1 && tileSurface[tileIndices[tile] + 1] != -1
                      || tileClimbable[tileIndices[tile - mapWidth] + 1] == 1 && tileSurface[tileIndices[tile] + 1] == -1
                          && footY % 8 < 4)
                  {
                    canClimb = true;
                  }
                }
                else
                {
                  if (mapData[tile] == '3' || mapData[tile] == '4' || mapData[tile] == '5') {
                    canClimb = true;
                  }
                  if (canClimb && (tileClimbable[tileIndices[tile] + 1] == 1 || tileClimbable[tileIndices[tile - mapWidth] + 1] == 1)
                      || tileClimbable[tileIndices[tile] + 1] == 1 && tileClimbable[tileIndices[tile - mapWidth] + 1] == 1) {
                    canClimb = true;
                  } else {
                    canClimb = false;
                  }
                }
                if (canClimb)
                {
                  playerAction = 5;
                  if (playerFrame == 5) {
                    playerFrame = 4;
                  } else {
                    playerFrame = 5;
                  }
                  // Each climb step is 2 pixels, and fallStartY follows it so a ladder never
                  // counts as a fall.
                  playerY -= moveStep;
                  fallStartY = playerY;
                  // step off the top of the ladder
                  if (tileClimbable[tileIndices[tile - mapWidth] + 1] != 1 && tileSurface[tileIndices[tile - mapWidth] + 1] == -1)
                  {
                    // At the ladder top, once the feet are within one pixel of the tile's surface,
                    // the player snaps onto it and stands. With footRow 12 and surface 3, the feet
                    // land at y 99.
                    byte surface = tileSurface[tileIndices[tile] + 1];
                    int newFootY = fixedToInt(playerY) + 17;
                    int footRow = newFootY / 8;
                    int footOffset = newFootY % 8;
                    if (surface != -1 && footOffset <= surface + 1)
                    {
                      playerY = toFixed(1, footRow * 8 + surface, 0) - playerHeightFixed;
                      walkFrameA = 0;
                      playerFrame = 0;
                      walkFrameB = 0;
                      savedAnimA = 0;
                      savedAnimB = 0;
                      playerAction = 0;
                    }
                  }
                }
                break;
              }
              case Canvas.LEFT:
              case Canvas.KEY_NUM4:
                // The first press toward the other side only turns the player; walking starts on
                // the next tick.
                if (playerAction != 2 && playerAction != 5)
                {
                  if (facing == 0) {
                    facing = 1000;
                    break;
                  }
                  playerX -= 2;
                }
                break;
              case Canvas.RIGHT:
              case Canvas.KEY_NUM6:
                if (playerAction != 2 && playerAction != 5)
                {
                  if (facing == 1000) {
                    facing = 0;
                    break;
                  }
                  playerX += 2;
                }
                break;
              case Canvas.DOWN:
              case Canvas.KEY_NUM8:
              {
                if (powerUp) {
                  break;
                }
                int centerX = prevPlayerX + 10;
                // From the ground, going down needs a climbable tile below the foot tile; while
                // climbing, either tile will do.
                int tile = (prevPlayerY + 17) / 8 * mapWidth + centerX / 8;
                boolean canClimb = false;
                if (playerAction != 5)
                {
                  if (tileClimbable[tileIndices[tile] + 1] == 1 && tileClimbable[tileIndices[tile + mapWidth] + 1] == 1
                      || tileClimbable[tileIndices[tile + mapWidth] + 1] == 1
                      || tileClimbable[tileIndices[tile + mapWidth] + 1] == 1) {
                    canClimb = true;
                  }
                }
                else if (tileClimbable[tileIndices[tile] + 1] == 1 || tileClimbable[tileIndices[tile + mapWidth] + 1] == 1) {
                  canClimb = true;
                }
                if (canClimb)
                {
                  int footY = fixedToInt(playerY) + 17;
                  int footRow = footY / 8;
                  int footOffset = footY % 8;
                  // There is no descent onto a tile with neither surface nor ladder. While
                  // climbing, this stops the player only when the feet are in the tile's top five
                  // pixels.
                  if (playerAction != 5 && tileSurface[tileIndices[tile] + 1] == -1 && tileClimbable[tileIndices[tile] + 1] != 1
                      || playerAction == 5 && tileSurface[tileIndices[tile] + 1] == -1 && tileClimbable[tileIndices[tile] + 1] != 1
                          && footOffset <= 4) {
                    break;
                  }
                  playerAction = 5;
                  if (playerFrame == 5) {
                    playerFrame = 4;
                  } else {
                    playerFrame = 5;
                  }
                  playerY += moveStep;
                  fallStartY = playerY;
                  // step off the bottom of the ladder
                  if (tileClimbable[tileIndices[tile + mapWidth] + 1] != 1)
                  {
                    // At the ladder foot the player snaps to the current tile's surface, using
                    // footRow measured before this step.
                    byte surface = tileSurface[tileIndices[tile] + 1];
                    if (surface != -1)
                    {
                      playerY = toFixed(1, footRow * 8 + surface, 0) - playerHeightFixed;
                      walkFrameA = 0;
                      playerFrame = 0;
                      walkFrameB = 0;
                      savedAnimA = 0;
                      savedAnimB = 0;
                      playerAction = 0;
                    }
                  }
                }
                break;
              }
              // Fire jumps once; clearing keyHeld stops it repeating while the key is held.
              case Canvas.FIRE:
                if (playerAction != 5) {
                  jump();
                }
                keyHeld = false;
                break;
              // Keys 1 and 3 both jump sideways toward the facing side, and lastMove carries the
              // sideways step until landing.
              case Canvas.KEY_NUM1:
              case Canvas.KEY_NUM3:
                if (playerAction != 5)
                {
                  if (playerAction != 2)
                  {
                    if (facing == 0)
                    {
                      playerX += 2;
                      lastMove = '4';
                    }
                    else
                    {
                      playerX -= 2;
                      lastMove = '3';
                    }
                  }
                  jump();
                }
                keyHeld = false;
                break;
              default:
                break;
            }
          }
        }
        catch (Exception e) {}
        // Lifts move one pixel per tick. Whenever a lift's top-left is on the 8-pixel grid,
        // markers under its left and right cells set its direction: '3' left, '4' right, '6' down,
        // '7' up. The right cell is read last, so it wins.
        try {
          if (liftX != null) {
            for (int n = liftX.length - 1; n >= 0; n--) {
              liftX[n] += liftDX[n];
              liftY[n] += liftDY[n];
              if (liftX[n] % 8 == 0 && liftY[n] % 8 == 0) {
                int column = liftX[n] / 8;
                int row = liftY[n] / 8;
                switch (mapData[row * mapWidth + column])
                {
                case '3':
                  liftDX[n] = -1;
                  liftDY[n] = 0;
                  break;
                case '4':
                  liftDX[n] = 1;
                  liftDY[n] = 0;
                  break;
                case '6':
                  liftDX[n] = 0;
                  liftDY[n] = 1;
                  break;
                case '7':
                  liftDX[n] = 0;
                  liftDY[n] = -1;
                  break;
                default:
                  break;
                }
                int rightColumn = (liftX[n] + 16 - 8) / 8;
                switch (mapData[row * mapWidth + rightColumn])
                {
                case '3':
                  liftDX[n] = -1;
                  liftDY[n] = 0;
                  break;
                case '4':
                  liftDX[n] = 1;
                  liftDY[n] = 0;
                  break;
                case '6':
                  liftDX[n] = 0;
                  liftDY[n] = 1;
                  break;
                case '7':
                  liftDX[n] = 0;
                  liftDY[n] = -1;
                  break;
                default:
                  break;
                }
              }
            }
          }
        }
        catch (Exception e) {}

        // A floor falls 800 ms after the first landing on it. On the first expired tick its marker
        // is cleared except bit 7, its tile becomes index 2, which has no surface, the whole view
        // is redrawn and the rest of the tick is skipped. Later ticks drop it 9 pixels until it
        // passes the map bottom.
        if (floorX != null) {
          for (int n = floorX.length - 1; n >= 0; n--) {
            if (floorTime[n] > 0L && System.currentTimeMillis() - floorTime[n] > 800L) {
              if (floorOffset[n] != 0) {
                mapData[floorY[n] / 8 * mapWidth + floorX[n] / 8] &= 0x80;
                tileIndices[floorY[n] / 8 * mapWidth + floorX[n] / 8] = 2;
                floorOffset[n] = 0;
                centerCamera();
                if (!powerUp) {
                  queueSound((byte)7, (byte)1);
                }
                return;
              }
              floorY[n] += 9;
              if (floorY[n] >= pixelHeight) {
                floorTime[n] = -1L;
              }
            }
          }
        }
        // On a lift the player moves with it and stands on its top edge.
        if (liftX != null && liftIndex != -1)
        {
          playerX += liftDX[liftIndex];
          playerY = toFixed(1, liftY[liftIndex], 0) - playerHeightFixed;
        }
        try {
          if (playerAction != 4)
          {
            // momentum is fixed point and eases toward zero by gravityStep each tick.
            playerX += fixedToInt(momentum);
            if (momentum > 0) {
              momentum -= gravityStep;
            } else if (momentum < 0) {
              momentum += gravityStep;
            }
            if (playerAction != 5)
            {
              // Gravity per tick is gravityStep = 7200 × 4095 / 10000 = 2948. Past maxSpeed the
              // same tick pulls jumpVel back, so from a jump's −16000 it climbs in steps of 2948
              // and levels off at 31168, about 7.6 pixels per tick.
              if (jumpVel < maxMove) jumpVel += gravityStep;
              if (jumpVel > maxSpeed) jumpVel -= gravityStep;
              playerY += jumpVel;
            }
          }
          int centerX = playerX + 10;
          int column = centerX / 8;
          int footY = fixedToInt(playerY) + 17;
          int footRow = footY / 8;
          // The first tick with the feet below the map plays a sound, once per life.
          if (footRow >= mapHeight && !levelEndSeen)
          {
            levelEndSeen = true;
            queueSound((byte)10, (byte)1);
          }
          // Three rows (24 pixels) below the map a life is lost. Because respawnTime is set 2
          // seconds ahead and paint clears respawning 1.5 seconds after it, the player blinks for
          // about 3.5 seconds; with no lives left, the fade's check leads to game over.
          if (footRow - 3 >= mapHeight)
          {
            state = 22;
            lives--;
            nextState = 1;
            resetLevel();
            playerAlive = false;
            respawning = true;
            respawnTime = System.currentTimeMillis() + 2000L;
            return;
          }
          if (footRow >= mapHeight) {
            footRow = mapHeight - 1;
          }
          // Landing sweep: every row from the previous foot row to the current one is tested,
          // using each passed row's bottom edge as the foot y, so a fall of about 7.6 pixels per
          // tick cannot skip a surface.
          int row = (prevPlayerY + 17) / 8;
          int lastRow = footRow;
          if (playerAction != 5 && playerAction != 4)
          {
            // check each row passed since the last update for a landing
            for (; row <= lastRow; row++)
            {
              int rowFootY;
              if (row == lastRow) {
                rowFootY = fixedToInt(playerY) + 17;
              } else {
                rowFootY = (row + 1) * 8;
              }
              byte surface = tileSurface[tileIndices[row * mapWidth + column] + 1];
              // Only a player moving down can land.
              if (jumpVel > 0)
              {
                if (surface != -1)
                {
                  // The player lands once the feet reach the surface height inside the row and is
                  // snapped so the feet sit exactly on it.
                  if (rowFootY >= row * 8 + surface)
                  {
                    liftIndex = -1;
                    jumpVel = 0;
                    playerY = toFixed(1, row * 8 + tileSurface[tileIndices[row * mapWidth + column] + 1], 0) - playerHeightFixed;
                    jumpHeld = false;
                    if (floorX != null) {
                      for (int n = floorX.length - 1; n >= 0; n--) {
                        // A collapsing floor under the foot centre, within its 16-pixel width and
                        // 8-pixel height, sets the landing height and starts its timer on the
                        // first landing.
                        if (floorTime[n] >= 0L && centerX >= floorX[n] && centerX <= floorX[n] + 16
                            && rowFootY >= floorY[n] && rowFootY < floorY[n] + 8) {
                          jumpVel = 0;
                          playerY = toFixed(1, floorY[n], 0) - playerHeightFixed;
                          if (floorTime[n] == 0L) {
                            floorTime[n] = System.currentTimeMillis();
                          }
                          break;
                        }
                      }
                    }
                  }
                }
                else
                {
                  boolean falling = true;
                  if (jumpVel != 0 && liftX != null)
                  {
                    liftIndex = -1;
                    for (int n = liftX.length - 1; n >= 0; n--) {
                      // Landing on a lift uses the same 16 × 8 box as the floor test.
                      if (centerX >= liftX[n] && centerX <= liftX[n] + 16 && rowFootY >= liftY[n]
                          && rowFootY < liftY[n] + 8 && (jumpVel >= 0 || rowFootY <= liftY[n] + 4))
                      {
                        falling = false;
                        if (lastKey == Canvas.UP) {
                          keyHeld = false;
                        }
                        jumpHeld = false;
                        liftIndex = n;
                        jumpVel = 0;
                        playerY = toFixed(1, liftY[n], 0) - playerHeightFixed;
                        break;
                      }
                    }
                  }
                  // With nothing under the feet the player switches once to the airborne frame 3
                  // and action 1.
                  if (falling)
                  {
                    jumpHeld = false;
                    if (playerAction != 1 && playerAction != 2)
                    {
                      walkFrameA = 3;
                      playerFrame = 3;
                      walkFrameB = 3;
                      playerAction = 1;
                    }
                  }
                }
                // On landing, the walk range saved by keyPressed is restored, so a held direction
                // keeps walking.
                if (jumpVel == 0 && playerAction == 1)
                {
                  playerFrame = walkFrameA = savedAnimA;
                  walkFrameB = savedAnimB;
                  playerAction = 0;
                  pendingStart = false;
                }
              }
              // Standing checks run for each row of the sweep while jumpVel is 0.
              if (jumpVel == 0)
              {
                byte slope = tileSlope[tileIndices[footRow * mapWidth + column] + 1];
                lastMove = 0;
                // Falls are measured from fallStartY, which every standing tick and climb step
                // resets. Dropping 41 pixels or more below where the player last stood kills,
                // however high the jump went.
                if (fixedToInt(playerY) - fixedToInt(fallStartY) > 40)
                {
                  dying = true;
                  killPlayer();
                }
                // Stored tile 1, index 0 after loading, kills when stood on, except during the
                // boat intro.
                if (tileIndices[row * mapWidth + column] == 0 && !introPhase)
                {
                  dying = true;
                  killPlayer();
                }
                // tileSlope lifts the player by up to 4 pixels on the tile under the feet, and
                // fallStartY follows.
                fallStartY = playerY += toFixed(1, slope, 0);
                // After a sideways jump the key is cleared on landing so it does not jump again.
                if (lastKey == Canvas.KEY_NUM1 || lastKey == Canvas.KEY_NUM3)
                {
                  walkFrameA = 0;
                  playerFrame = 0;
                  walkFrameB = 0;
                  savedAnimA = 0;
                  savedAnimB = 0;
                  playerAction = 0;
                  lastKey = -1;
                  keyHeld = false;
                }
              }
            }
          }
        }
        catch (Exception e) {}
        int playerPixelY = fixedToInt(playerY);
        // The leading edge is 15 pixels in when moving right and 5 pixels in when moving left,
        // inside the 20-pixel sprite.
        int frontX;
        if (playerX > prevPlayerX) {
          frontX = playerX + 15;
        } else {
          frontX = playerX + 5;
        }
        int frontColumn = frontX / 8;
        if (playerX != prevPlayerX)
        {
          // Map edges clamp playerX to 0 and pixelWidth − 20.
          if (playerX < 0)
          {
            momentum = 0;
            playerX = 0;
          }
          else if (playerX + 20 >= pixelWidth)
          {
            momentum = 0;
            playerX = pixelWidth - 20;
          }
          else
          {
            // Class −2 tiles always block, and class −1 also blocks while falling from a jump. A
            // tile counts only where the feet are at or below its surface height.
            int wallLimit;
            if (playerAction == 1 && jumpVel > 0) {
              wallLimit = 0;
            } else {
              wallLimit = -1;
            }
            playerPixelY += 17;
            int footRow = playerPixelY / 8;
            if (tileClass[tileIndices[footRow * mapWidth + frontColumn] + 1] < wallLimit
                && playerPixelY % 8 >= tileSurface[tileIndices[footRow * mapWidth + frontColumn] + 1])
            {
              momentum = 0;
              // The player is pushed back so the leading edge sits on the tile boundary: moving
              // right into column 20, playerX becomes 145 and the edge 160.
              if (playerX > prevPlayerX) {
                playerX = frontColumn * 8 - 15;
              } else {
                playerX = (frontColumn + 1) * 8 - 5;
              }
            }
          }
        }
        // Moving sideways off a ladder ends climbing.
        if (playerAction == 5 && playerX != prevPlayerX)
        {
          int centerX = playerX + 10;
          int tile = (prevPlayerY + 17) / 8 * mapWidth + centerX / 8;
          if (tileClimbable[tileIndices[tile] + 1] != 1)
          {
            walkFrameA = 0;
            playerFrame = 0;
            walkFrameB = 0;
            savedAnimA = 0;
            savedAnimB = 0;
            playerAction = 0;
          }
        }
        int playerRight = playerX + 20;
        // Standing with the foot centre on a ';' cell starts the bonus count.
        int goalTile = (fixedToInt(playerY) + 17) / 8 * mapWidth + (playerX + 10) / 8;
        if (state != 2 && mapData[goalTile] == ';' && jumpVel == 0)
        {
          state = 25;
          counter = 0;
          stateTime = System.currentTimeMillis();
          queueSound((byte)2, (byte)1);
          keyHeld = false;
          return;
        }
        dying = false;
        try {
          // Sprites are updated from the last slot down, so one that removeSprite moves into slot
          // n was already handled this tick, and sprites added at the end wait for the next tick.
          for (int n = spriteCount - 1; n >= 0; n--)
          {
            byte type = spriteType[n];
            byte mode = spriteMode[n];
            // Only modes 0 and 2 move; mode 3 sprites stay still but are still checked for
            // collision below.
            if (mode == 0 || mode == 2)
            {
              switch (type)
              {
              case 0:
                spriteX[n] += spriteDX[n];
                spriteY[n] += spriteDY[n];
                // A type 0 sprite stays only while inside the map and not over index-0 tiles.
                // Reaching the map bottom skips the rest of its tick, including collision.
                if (spriteX[n] <= pixelWidth && spriteX[n] >= -sprWidth0 && spriteY[n] < pixelHeight
                    && tileIndices[(spriteY[n] + sprHeight0) / 8 * mapWidth + (spriteX[n] + sprWidth0 / 2) / 8] != 0)
                {
                  if (spriteY[n] + sprHeight0 >= pixelHeight) {
                    continue;
                  }
                  // a climbing sprite leaves the ladder on a direction marker
                  if (spriteDY[n] != 0 && spriteY[n] - spriteTimer[n] >= 8)
                  {
                    // After climbing down at least 8 pixels from spriteTimer, at a row with a
                    // surface and no lift marker to its right, the sprite leaves the ladder: '3'
                    // sends it left, '4' right, and '5' picks a side at random, at 2 pixels per
                    // tick.
                    int row = (spriteY[n] + sprHeight0) / 8;
                    int tile = row * mapWidth + (spriteX[n] + sprWidth0 / 2) / 8;
                    if (mapData[tile + 1] != '8' && tileSurface[tileIndices[tile] + 1] != -1) {
                      switch (mapData[tile]) {
                        case '3':
                        {
                          byte surface = tileSurface[tileIndices[tile] + 1];
                          spriteY[n] = row * 8 + surface - sprHeight0;
                          spriteDX[n] = -2;
                          spriteDY[n] = 0;
                          break;
                        }
                        case '4':
                        {
                          byte surface = tileSurface[tileIndices[tile] + 1];
                          spriteY[n] = row * 8 + surface - sprHeight0;
                          spriteDX[n] = 2;
                          spriteDY[n] = 0;
                          break;
                        }
                        case '5':
                        {
                          byte surface = tileSurface[tileIndices[tile] + 1];
                          spriteY[n] = row * 8 + surface - sprHeight0;
                          if (Math.abs(random.nextInt() % 2) == 0)
                          {
                            spriteDX[n] = -2;
                          }
                          else
                          {
                            spriteDX[n] = 2;
                          }
                          spriteDY[n] = 0;
                          break;
                        }
                        default:
                          break;
                      }
                    }
                  }
                  // Moving sideways, the sprite follows the surface of this row, the row above or
                  // the row below, so it tracks slopes. With no surface in any of the three, it
                  // drops straight down at 2 pixels per tick once at a tile edge.
                  if (spriteDX[n] != 0)
                  {
                    int row = (spriteY[n] + sprHeight0) / 8;
                    int column = (spriteX[n] + sprWidth0 / 2) / 8;
                    byte surfaceHere = tileSurface[tileIndices[row * mapWidth + column] + 1];
                    byte surfaceAbove = tileSurface[tileIndices[(row - 1) * mapWidth + column] + 1];
                    byte surfaceBelow = tileSurface[tileIndices[(row + 1) * mapWidth + column] + 1];
                    if (surfaceHere == -1 && surfaceAbove == -1 && surfaceBelow == -1)
                    {
                      if (spriteX[n] % 8 == 7 || spriteDX[n] > 0 && spriteX[n] % 8 == 0
                          || spriteDX[n] < 0 && spriteX[n] % 8 == 6)
                      {
                        int tileValue = tileIndices[(spriteY[n] + sprHeight0) / 8 * mapWidth + (spriteX[n] + sprWidth0 / 2) / 8] + 1;
                        if (tileSurface[tileValue] == -1)
                        {
                          if (spriteX[n] % 8 == 0) {
                            spriteX[n]--;
                          } else if (spriteX[n] % 8 == 6) {
                            spriteX[n]++;
                          }
                          spriteDX[n] = 0;
                          spriteDY[n] = 2;
                        }
                      }
                    }
                    else
                    {
                      if (surfaceHere != -1 && surfaceAbove == -1)
                      {
                        spriteY[n] = row * 8 + surfaceHere - sprHeight0;
                      }
                      else if (surfaceAbove != -1)
                      {
                        spriteY[n] = (row - 1) * 8 + surfaceAbove - sprHeight0;
                      }
                      else if (surfaceBelow != -1) {
                        spriteY[n] = (row + 1) * 8 + surfaceBelow - sprHeight0;
                      }
                      int tile = (spriteY[n] + sprHeight0) / 8 * mapWidth + (spriteX[n] + sprWidth0 / 2) / 8;
                      // At a tile boundary over a ladder, a type 0 sprite has an even chance of
                      // climbing down; spriteTimer records its starting y for the 8-pixel test
                      // above.
                      if ((spriteX[n] % 8 == 7 || spriteX[n] % 8 == 0) && Math.abs(random.nextInt() % 2) == 0)
                      {
                        if (spriteX[n] % 8 == 0) {
                          spriteX[n]--;
                        }
                        byte climbableHere = tileClimbable[tileIndices[tile] + 1];
                        byte climbableBelow = tileClimbable[tileIndices[tile + mapWidth] + 1];
                        if (climbableHere == 1 && climbableBelow == 1 || climbableHere != 1 && climbableBelow == 1)
                        {
                          spriteDX[n] = 0;
                          spriteDY[n] = 2;
                          spriteTimer[n] = spriteY[n];
                        }
                      }
                    }
                    // A class −2 tile at the leading edge turns the sprite around.
                    int edgeRow = (spriteY[n] + sprHeight0 - 1) / 8;
                    if (tileClass[tileIndices[edgeRow * mapWidth + (spriteX[n] + sprWidth0) / 8] + 1] == -2 && spriteDX[n] > 0)
                    {
                      spriteDX[n] = -spriteDX[n];
                      break;
                    }
                    if (spriteX[n] >= 0)
                    {
                      int leftRow = (spriteY[n] + sprHeight0 - 1) / 8;
                      if (tileClass[tileIndices[leftRow * mapWidth + spriteX[n] / 8] + 1] == -2 && spriteDX[n] < 0)
                      {
                        spriteDX[n] = -spriteDX[n];
                      }
                    }
                  }
                  break;
                }
                removeSprite(n);
                continue;
              // Falling objects in frame 0 move by their dy. Within 32 pixels of the map bottom
              // they vanish on reaching a surface, and anything below the map is removed.
              case 1:
              case 4:
                if (spriteFrame[n] == 0)
                {
                  spriteY[n] += spriteDY[n];
                  if (spriteY[n] > pixelHeight - 32)
                  {
                    int column = (spriteX[n] + sprWidth4 / 2) / 8;
                    int row = (spriteY[n] + sprHeight4) / 8;
                    byte surface = tileSurface[tileIndices[row * mapWidth + column] + 1];
                    if (surface != -1 && spriteY[n] + sprHeight4 >= row * 8 + surface)
                    {
                      removeSprite(n);
                      continue;
                    }
                  }
                }
                if (spriteY[n] > pixelHeight)
                {
                  removeSprite(n);
                  continue;
                }
                break;
              case 2:
                // Type 2 drops a type 4 object every 10 seconds plus up to 5000 + 500 × level ms,
                // and type 3 every 15 seconds plus the same. Neither drops during the boat intro.
                if (!introPhase && System.currentTimeMillis() - spriteLastTime[n]
                    > 10000 + Math.abs(random.nextInt() % (5000 + level * 500)))
                {
                  spawnSprite((byte)4, (byte)2, spriteX[n] + 5, spriteY[n] + 16, 0, 2);
                  spriteLastTime[n] = System.currentTimeMillis();
                }
                break;
              case 3:
                if (!introPhase && System.currentTimeMillis() - spriteLastTime[n]
                    > 15000 + Math.abs(random.nextInt() % (5000 + level * 500)))
                {
                  spawnSprite((byte)4, (byte)2, spriteX[n] + 15, spriteY[n] + 9, 0, 2);
                  spriteLastTime[n] = System.currentTimeMillis();
                }
                break;
              // A floating score rises one pixel per tick for 20 ticks.
              case 8:
                spriteY[n]--;
                spriteTimer[n]--;
                if (spriteTimer[n] < 0)
                {
                  removeSprite(n);
                  continue;
                }
                break;
              default:
                break;
              }
            }
            // Collision tests the sprite's centre against the player's 20 × 17 box. With the
            // power-up, types 0, 1 and 4 are caught 5 pixels further out on each side.
            int centerX = spriteX[n] + (spriteWidths[type] >> 1);
            int centerY = spriteY[n] + (spriteHeights[type] >> 1);
            int hitLeft;
            int hitRight;
            if (powerUp && (type == 0 || type == 4 || type == 1))
            {
              hitLeft = playerX - 5;
              hitRight = playerRight + 5;
            }
            else
            {
              hitLeft = playerX;
              hitRight = playerRight;
            }
            if (centerX > hitLeft && centerX < hitRight && centerY > fixedToInt(playerY) && centerY < fixedToInt(playerY) + 17)
            {
              boolean remove = true;
              // With the power-up a hazard is destroyed for 500 points and a floating 500;
              // otherwise it kills. Frame 1 of types 1 and 4 does no harm and stays, and types 2,
              // 3, 5 and 8 are never removed by touch.
              switch (type)
              {
              case 0:
                if (powerUp) {
                  score += 500;
                  int pointsSpriteIndex = spawnSprite((byte)8, (byte)0, spriteX[n] + spriteWidths[type] / 2 - 10,
                      spriteY[n] + spriteHeights[type] / 2 - 2, 0, 0);
                  spriteTimer[pointsSpriteIndex] = 20;
                  spriteParam[pointsSpriteIndex] = 500;
                  break;
                }
                killPlayer();
                break;
              case 1:
              case 4:
                if (spriteFrame[n] == 1) {
                  remove = false;
                  break;
                }
                if (powerUp)
                {
                  score += 500;
                  int pointsSpriteIndex = spawnSprite((byte)8, (byte)0, spriteX[n] + spriteWidths[type] / 2 - 10,
                      spriteY[n] + spriteHeights[type] / 2 - 2, 0, 0);
                  spriteTimer[pointsSpriteIndex] = 20;
                  spriteParam[pointsSpriteIndex] = 500;
                  break;
                }
                killPlayer();
                break;
              case 2:
              case 3:
              case 5:
              case 8:
                remove = false;
                break;
              case 6:
                // A type 6 sprite starts the power-up and its music, unless one is already
                // running, and is removed; a loop count of −1 repeats the music without end.
                if (!powerUp) queueSound((byte)4, (byte)-1);
                powerUp = true;
                spriteMode[n] = 0;
                powerFrame = 0;
                powerUpTime = System.currentTimeMillis();
                break;
              case 7:
              {
                if (!powerUp) {
                  queueSound((byte)1, (byte)1);
                }
                score += 500;
                int pointsSpriteIndex = spawnSprite((byte)8, (byte)0, spriteX[n] + spriteWidths[type] / 2 - 10,
                    spriteY[n] + spriteHeights[type] / 2 - 2, 0, 0);
                spriteTimer[pointsSpriteIndex] = 20;
                spriteParam[pointsSpriteIndex] = 500;
                break;
              }
              default:
                break;
              }
              if (remove)
              {
                removeSprite(n);
              }
            }
          }
        }
        catch (Exception e) {}
        // Touching the monkey itself kills.
        int monkeyCenterX = monkeyX + 11;
        int monkeyCenterY = monkeyY + 14;
        if (monkeyCenterX > playerX && monkeyCenterX < playerRight && monkeyCenterY > fixedToInt(playerY)
            && monkeyCenterY < fixedToInt(playerY) + 17)
        {
          killPlayer();
        }
        // the boat carries the player in at the level start
        if (boatX + 8 < startX) {
          // The boat moves 2 pixels per tick, carrying the player, until it reaches startX; a jump
          // then sends the player off and ends introPhase.
          boatX += 2;
          playerX = boatX + 8;
          playerY = toFixed(1, boatY - 17 + 4 + frameCounter % 12 / 6, 0);
        } else if (introPhase) {
          jump();
          introPhase = false;
        }
        try
        {
          // The scroll uses this tick's movement in pixels.
          scrollView(playerX - prevPlayerX, fixedToInt(playerY) - prevPlayerY);
        }
        catch (Exception e) {}
        return;
      }
    }
  }

  /**
   * Starts a jump unless the player is already in the air.
   */
  public void jump()
  {
    // Does nothing while airborne. −16000 in 20.12 is about −3.9 pixels. With gravity added before
    // each move, the rise is 13052 + 10104 + 7156 + 4208 + 1260 = 35780, about 8.7 pixels, before
    // the fall starts.
    if (playerAction != 1)
    {
      jumpVel = -16000;
      liftIndex = -1;
      walkFrameA = 3;
      playerFrame = 3;
      walkFrameB = 3;
      playerAction = 1;
      // The jump sound is skipped during the power-up, because starting a queued sound stops the
      // playing one.
      if (!powerUp) queueSound((byte)8, (byte)1);
    }
  }

  /**
   * Kills the player character.
   */
  private void killPlayer()
  {
    // Works only in gameplay and only once: frames 6 to 9 play, and paint finishes the death 2
    // seconds after deathTime.
    if (state != 1) return;
    if (playerAction == 4) return;
    playerAction = 4;
    walkFrameA = 6;
    playerFrame = 6;
    walkFrameB = 9;
    deathTime = System.currentTimeMillis();
    lastMove = 0;
    queueSound((byte)11, (byte)1);
    dying = true;
  }

  /**
   * Removes a sprite by moving the last sprite into its slot.
   */
  private void removeSprite(int index)
  {
    // Order is not kept: the last sprite moves into the freed slot. Callers walking forward must
    // recheck the slot, as resetLevel does, or walk backward, as update does.
    spriteCount--;
    if (index == spriteCount) {
      return;
    }
    // monkeySpriteIndex follows the moved sprite, so the monkey still releases the right object.
    if (monkeySpriteIndex == spriteCount) {
      monkeySpriteIndex = index;
    }
    spriteType[index] = spriteType[spriteCount];
    spriteFrame[index] = spriteFrame[spriteCount];
    spriteX[index] = spriteX[spriteCount];
    spriteY[index] = spriteY[spriteCount];
    spriteTimer[index] = spriteTimer[spriteCount];
    spriteParam[index] = spriteParam[spriteCount];
    spriteDX[index] = spriteDX[spriteCount];
    spriteDY[index] = spriteDY[spriteCount];
    spriteMode[index] = spriteMode[spriteCount];
    spriteLastTime[index] = spriteLastTime[spriteCount];
  }

  /**
   * Appends a sprite with frame 0, timer 0, the current time in spriteLastTime and dx copied into
   * both spriteDX and spriteParam, and returns its slot. When every slot is used it adds nothing
   * and returns 0.
   */
  private int spawnSprite(byte type, byte mode, int x, int y, int dx, int dy)
  {
    if (spriteCount == spriteType.length) {
      return 0;
    }
    spriteType[spriteCount] = type;
    spriteFrame[spriteCount] = 0;
    spriteX[spriteCount] = x;
    spriteY[spriteCount] = y;
    spriteTimer[spriteCount] = 0;
    spriteParam[spriteCount] = (spriteDX[spriteCount] = dx);
    spriteDY[spriteCount] = dy;
    spriteMode[spriteCount] = mode;
    spriteLastTime[spriteCount] = System.currentTimeMillis();
    spriteCount++;
    return spriteCount - 1;
  }

  /**
   * Draws a number using either the large or the small digit strip.
   */
  private void drawNumber(Graphics g, int x, int y, int n, int alignRight, int size)
  {
    // Digit images are vertical strips: digit d is drawn at y − d × h through a one-digit clip.
    // Size 0 uses 5 × 6 digits and other sizes 4 × 5. A nonzero alignRight makes x the right edge,
    // so 305 right-aligned at 171 starts at 156. The clip is reset to the full screen at the end.
    int w;
    int h;
    Image digits;
    if (size == 0)
    {
      w = 5;
      h = 6;
      digits = scoreDigitsImage;
    }
    else
    {
      w = 4;
      h = 5;
      digits = gameDigitsImage;
    }
    String string = String.valueOf(n);
    int length = string.length();
    if (alignRight != 0) x -= length * w;

    for (int i = 0; i < length; i++)
    {
      int val = string.charAt(i) - '0';
      g.setClip(x + i * w, y, w, h);
      g.drawImage(digits, x + i * w, y - val * h, 0);
    }
    g.setClip(0, 0, 176, 220);
  }

  /**
   * Releases the sound players and images when the game ends.
   */
  private void releaseResources()
  {
    // Called when run ends, to drop the players, buffers and images before the midlet exits.
    if (musicPlayers != null)
    {
      for (int n = 0; n < musicPlayers.length; n++) {
        musicPlayers[n] = null;
      }
      musicPlayers = null;
    }
    musicPlayers = null;
    backGraphics = null;
    backBuffer = null;
    scratchBytes = null;
    tileImages = null;
    mapData = null;
    tileIndices = null;
    gameDigitsImage = null;
    scoreDigitsImage = null;
    lifeImage = null;
    random = null;
    mitchSprite = null;
    liftImage = null;
    floorImage = null;
    sprites = null;
    boatImage = null;
    flagImage3 = null;
    flagImage2 = null;
    flagImage1 = null;
    System.gc();
  }

  /**
   * Clears the current level data array objects.
   */
  private void clearLevelData(boolean removeBuffer)
  {
    // Nulls the level arrays when play is left for the picture, the ending or the menus; the tile
    // image array is kept and only its entries are cleared.
    tileIndices = null;
    mapData = null;
    liftX = null;
    liftY = null;
    liftDX = null;
    liftDY = null;
    floorX = null;
    floorY = null;
    floorOffset = null;
    floorTime = null;
    spareA = null;
    spareB = null;
    spareC = null;
    spareD = null;
    spriteType = null;
    spriteFrame = null;
    spriteMode = null;
    spriteX = null;
    spriteY = null;
    spriteTimer = null;
    spriteParam = null;
    spriteDX = null;
    spriteDY = null;
    spriteLastTime = null;
    System.gc();
    for (int i = 0; i < tileImages.length; i++) tileImages[i] = null;
    System.gc();
  }

  private void setKeyCode(int key)
  {
    keyCode = key;
  }

  /**
   * Turns a press into lastKey and keyHeld for update and handleInput. It is synchronized with the
   * update block in run. Only one key is tracked, so presses while keyHeld is set are ignored.
   */
  public synchronized void keyPressed(int key) {
    setKeyCode(key);
    int gameAction = 0;
    // Game actions are looked up for every key except the two soft-key codes.
    if (keyCode != -6 && keyCode != -7) {
      gameAction = getGameAction(keyCode);
    }
    keyCode = key;
    // Any key on the game-over screen frees the level and opens the score check (110).
    if (state == 11)
    {
      jumpVel = 0;
      inPause = false;
      openMenu((byte)110);
      menuIndex = 0;
      clearLevelData(true);
      return;
    }
    if (playerAction == 4) {
      return;
    }
    if (keyHeld) {
      return;
    }
    lastKeyAction = lastKey;
    lastKey = 0;
    keyTime = System.currentTimeMillis();
    // Every key except a soft key during gameplay goes here; those two open the pause menu at the
    // end.
    if (key != -7 && key != -6 || state != 1) {
      // Other states below 101 take keys only on the picture, where up and down become the number
      // keys its scroll code checks.
      if (state != 1 && state < 101) {
        if (state == 15) {
          keyHeld = true;
          lastKey = key;
          if (gameAction == Canvas.DOWN) lastKey = Canvas.KEY_NUM8;
          if (gameAction == Canvas.UP) lastKey = Canvas.KEY_NUM2;
        }
      } else {
        keyHeld = true;
        lastKey = key;
        // Number keys and game actions map to the same lastKey codes. Left and right also start
        // walk frames 1–2 when standing and save that range for the landing restore.
        switch (key) {
        case -7:
          lastKey = -7;
          keyHeld = true;
          break;
        case -6:
          lastKey = -6;
          keyHeld = true;
          break;
        case '1':
        case '3':
          // Keys 1 and 3 keep their own codes, which equal Canvas.KEY_NUM1 and KEY_NUM3, for the
          // sideways jump in update.
          if (jumpVel != 0) jumpHeld = true;
          break;
        case '2':
          // Up while airborne in play only sets jumpHeld and is not held.
          if (jumpVel != 0 && state < 101)
          {
            jumpHeld = true;
            keyHeld = false;
            break;
          }
          lastKey = Canvas.UP;
          keyHeld = true;
          break;
        case '4':
          if (state < 101)
          {
            if (playerAction == 0)
            {
              walkFrameA = 1;
              playerFrame = 1;
              walkFrameB = 2;
            }
            savedAnimA = 1;
            savedAnimB = 2;
          }
          lastKey = Canvas.LEFT;
          keyHeld = true;
          break;
        case '5':
          lastKey = Canvas.FIRE;
          keyHeld = true;
          break;
        case '6':
          if (state < 101)
          {
            if (playerAction == 0)
            {
              walkFrameA = 1;
              playerFrame = 1;
              walkFrameB = 2;
            }
            savedAnimA = 1;
            savedAnimB = 2;
          }
          lastKey = Canvas.RIGHT;
          keyHeld = true;
          break;
        case '7':
          break;
        case '8':
          lastKey = Canvas.DOWN;
          keyHeld = true;
          break;
        default:
          switch (gameAction) {
          case Canvas.UP:
            if (jumpVel != 0 && state < 101)
            {
              jumpHeld = true;
              keyHeld = false;
              break;
            }
            lastKey = Canvas.UP;
            keyHeld = true;
            break;
          case Canvas.LEFT:
            if (state < 101)
            {
              if (playerAction == 0)
              {
                walkFrameA = 1;
                playerFrame = 1;
                walkFrameB = 2;
              }
              savedAnimA = 1;
              savedAnimB = 2;
            }
            lastKey = Canvas.LEFT;
            keyHeld = true;
            break;
          case Canvas.RIGHT:
            if (state < 101)
            {
              if (playerAction == 0)
              {
                walkFrameA = 1;
                playerFrame = 1;
                walkFrameB = 2;
              }
              savedAnimA = 1;
              savedAnimB = 2;
            }
            lastKey = Canvas.RIGHT;
            keyHeld = true;
            break;
          case Canvas.DOWN:
            lastKey = Canvas.DOWN;
            keyHeld = true;
            break;
          case Canvas.FIRE:
            lastKey = Canvas.FIRE;
            keyHeld = true;
            break;
          case Canvas.GAME_A:
            lastKey = Canvas.UP;
            keyHeld = true;
            break;
          default:
            break;
          }
          break;
        }
      }
      return;
    }
    // A soft key in gameplay pauses and remembers the state to return to.
    nextState = state;
    inPause = true;
    openMenu((byte)105);
  }

  public void keyReleased(int key)
  {
    // Menus act on release: handleInput reads the lastKey saved on press.
    if (state >= 101)
    {
      handleInput();
      needRepaint = true;
      return;
    }
    if (playerAction == 4) return;
    keyHeld = false;
    // Releasing a direction stops the walk animation and clears the saved range, so landing shows
    // the standing frame.
    switch (lastKey)
    {
    case Canvas.LEFT:
    case Canvas.RIGHT:
    case '4':
    case '6':
      if (playerAction == 0)
      {
        walkFrameA = 0;
        playerFrame = 0;
        walkFrameB = 0;
      }
      savedAnimA = 0;
      savedAnimB = 0;
      break;
    case Canvas.DOWN:
      if (playerAction == 3)
      {
        walkFrameA = 0;
        playerFrame = 0;
        walkFrameB = 0;
        playerAction = 0;
      }
      break;
    default:
      break;
    }
  }

  /**
   * Only one sound waits at a time, so a later call in the same frame replaces the earlier one;
   * run plays it after painting.
   */
  public void queueSound(byte sound, byte loops)
  {
    queuedSound = sound;
    queuedLoops = loops;
  }

  /**
   * Plays the queued sound effect.
   */
  public void playQueuedSound()
  {
    // Sound 1 and sounds above 5 are effects gated by sfxOn; 0 and 2 to 5 are music gated by
    // musicOn. The last started player is stopped first.
    byte sound = queuedSound;
    byte loops = queuedLoops;
    if (musicPlayers == null) return;
    if (sound <= 5)
    {
      if (sound == 1)
      {
        if (!sfxOn) {
          return;
        }
      }
      else if (!musicOn) {
        return;
      }
    }
    else if (!sfxOn) {
      return;
    }
    stopSound();

    try {
      musicPlayers[sound].prefetch();
      // A loop count of −1 repeats without end, as the power-up and title music use.
      musicPlayers[sound].setLoopCount(loops);
      musicPlayers[sound].start();
    } catch (Exception e) {}
    currentMusic = sound;
  }

  /**
   * Stops the currently playing sound.
   */
  public void stopSound()
  {
    // Stops and deallocates the last started player; currentMusic keeps its value, so a later stop
    // acts on the same player.
    if (musicPlayers == null) return;
    if (currentMusic == -1) return;
    try {
      musicPlayers[currentMusic].stop();
      musicPlayers[currentMusic].deallocate();
    } catch (Exception e) {}
  }

  /**
   * Loads and parses the text strings from the text file resource.
   */
  public void loadTexts()
  {
    try
    {
      // The first line of /t.txt is skipped, then come the line count, the line height (0 means
      // the font height), and that many text lines.
      InputStream is = getClass().getResourceAsStream("/t.txt");
      readLine(is);
      int lineCount = Integer.parseInt(readLine(is));
      lineHeight = Integer.parseInt(readLine(is));
      if (lineHeight == 0) lineHeight = font.getHeight();
      texts = new String[lineCount];
      for (int i = 0; i < lineCount; i++) texts[i] = readLine(is);
      is.close();
      return;
    }
    catch (Exception e) {System.out.println("1 " + e.toString());}
  }

  public String readLine(InputStream is)
    throws IOException
  {
    // Reads up to a line feed and drops carriage returns. Returns the decoded line, an empty
    // string for an empty line, null at end of stream with nothing read, and "x" if reading fails.
    try
    {
      ByteArrayOutputStream baos = new ByteArrayOutputStream();
      int chr;
      while ((chr = is.read()) != -1 && chr != 10) {
        if (chr != 13) baos.write(chr);
      }
      baos.close();
      byte[] bytes = baos.toByteArray();
      return bytes.length > 0 ? decodeString(bytes) : chr != -1 ? "" : null;
    }
    catch (Exception e) {System.out.println("2 " + e.toString());}
    return "x";
  }

  /**
   * Decodes UTF-8 bytes by prefixing them with a length for readUTF.
   */
  public static String decodeString(byte[] buffer)
  {
    if (buffer == null) return null;
    try
    {
      // readUTF expects a two-byte big-endian length first, so one is added (5 bytes get 0x00
      // 0x05); the bytes are read as Java's modified UTF-8.
      int bufferLength = buffer.length;
      byte[] decodeBuffer = new byte[bufferLength + 2];
      decodeBuffer[0] = (byte)(bufferLength >>> 8);
      decodeBuffer[1] = (byte)bufferLength;
      System.arraycopy(buffer, 0, decodeBuffer, 2, bufferLength);
      return new DataInputStream(new ByteArrayInputStream(decodeBuffer)).readUTF();
    } catch (Exception e) {System.out.println("3 " + e.toString());}
    return null;
  }

  protected void showNotify() {}

  protected synchronized void hideNotify()
  {
    // Losing the screen during gameplay opens the pause menu, as a soft key would.
    if (state == 1)
    {
      nextState = state;
      inPause = true;
      openMenu((byte)105);
      return;
    }
  }

  public void startThread()
  {
    gameThread = new Thread(this);
    gameThread.start();
  }

  public void run()
  {
    // Fixed 50 ms step, about 20 frames per second when a frame finishes within that time.
    running = true;
    int delay = 50;
    frameCounter = 0;
    long totalTime = 0L;
    while (running) {
      long timeUsed = System.currentTimeMillis();
      try
      {
        // update runs under the same lock as keyPressed and hideNotify.
        synchronized (this) {
          if (state < 20) update();
        }
      }
      catch (Exception e)
      {
        System.out.println("update exception");
      }
      try
      {
        // serviceRepaints waits for paint, so the state changes made in paint happen on this
        // thread before the next tick.
        repaint();
        serviceRepaints();
      }
      catch (Exception e1)
      {
        System.out.println("paint exception " + e1.toString());
      }
      // Sound starts after painting and outside the lock; a stop request is handled after any new
      // sound.
      if (queuedSound != -1)
      {
        playQueuedSound();
        queuedSound = -1;
      }
      if (pendingStop != -1)
      {
        stopSound();
        pendingStop = -1;
      }
      timeUsed = System.currentTimeMillis() - timeUsed;
      totalTime += timeUsed;
      frameCounter++;
      // Sleeps only for the rest of the 50 ms; a slow frame goes straight on.
      if ((timeUsed < delay) && (running)) {
        try
        {
          Thread.sleep(delay - timeUsed);
        }
        catch (Exception ex)
        {
          System.out.println("ex");
        }
      }
    }
    // The loop ends when paintScreen clears running in state 108; everything is released and the
    // midlet exits.
    gameThread = null;
    releaseResources();
    clearMenuData();
    System.gc();
    midlet.exit();
  }

  /**
   * Handles a released key on the menu screens.
   */
  public void handleInput()
  {
    // Acts once per released key in states 101 and up, clearing keyHeld first.
    if (keyHeld)
    {
      keyHeld = false;
      switch (state)
      {
      case 105:
        switch (lastKey)
        {
        case -7:
        case -6:
        case Canvas.FIRE:
          needRepaint = true;
          activateMenuItem();
          break;
        case Canvas.UP:
          // Up and down wrap around the menu.
          if (menuIndex == 0) menuIndex = (byte)(menuItems.length - 1);
          else menuIndex--;
          needRepaint = true;
          break;
        case Canvas.DOWN:
          if (menuIndex == menuItems.length - 1) menuIndex = 0;
          else menuIndex++;
          needRepaint = true;
          break;
        default:
          break;
        }
        break;
      case 109:
        queueSound((byte)12, (byte)1);
        logoImage = null;
        titleImage = null;
        System.gc();
        needRepaint = true;
        state = 105;
        break;
      case 111:
        queueSound((byte)12, (byte)1);
        needRepaint = true;
        state = 105;
        if (titleImage != null) queueSound((byte)4, (byte)-1);
        break;
      case 112:
        needRepaint = true;
        switch (lastKey)
        {
        case -7:
        {
          queueSound((byte)12, (byte)1);
          ScoreStore scoreStore = new ScoreStore();
          scoreStore.insertScore(nameBuffer.toString(), score);
          scoreStore.close();
          scoreStore = null;
          nameBuffer = null;
          System.gc();
          menuIndex = 0;
          state = 111;
          needRepaint = true;
          break;
        }
        // Key −6 switches the case of the letter under the cursor; left and right apply the
        // current case to the letter they move to.
        case -6:
          upperCase = !upperCase;
          if (upperCase) nameBuffer.setCharAt(menuIndex, Character.toUpperCase(nameBuffer.charAt(menuIndex)));
          else nameBuffer.setCharAt(menuIndex, Character.toLowerCase(nameBuffer.charAt(menuIndex)));
          queueSound((byte)12, (byte)1);
          break;
        // Up steps back through the alphabet with a space between the ends, so 'A' becomes ' ' and
        // ' ' becomes 'Z'; down goes the other way.
        case Canvas.UP:
          if (upperCase)
          {
            if (nameBuffer.charAt(menuIndex) == 'A') nameBuffer.setCharAt(menuIndex, ' ');
            else if (nameBuffer.charAt(menuIndex) == ' ') nameBuffer.setCharAt(menuIndex, 'Z');
            else nameBuffer.setCharAt(menuIndex, (char)(nameBuffer.charAt(menuIndex) - 1));
          }
          else if (nameBuffer.charAt(menuIndex) == 'a') nameBuffer.setCharAt(menuIndex, ' ');
          else if (nameBuffer.charAt(menuIndex) == ' ') nameBuffer.setCharAt(menuIndex, 'z');
          else nameBuffer.setCharAt(menuIndex, (char)(nameBuffer.charAt(menuIndex) - 1));
          break;
        case Canvas.LEFT:
          if (menuIndex > 0) menuIndex--;
          if (upperCase) nameBuffer.setCharAt(menuIndex, Character.toUpperCase(nameBuffer.charAt(menuIndex)));
          else nameBuffer.setCharAt(menuIndex, Character.toLowerCase(nameBuffer.charAt(menuIndex)));
          break;
        case Canvas.RIGHT:
          // The cursor stays on the six letters, 0 to 5.
          if (menuIndex != 5) menuIndex++;
          if (upperCase) nameBuffer.setCharAt(menuIndex, Character.toUpperCase(nameBuffer.charAt(menuIndex)));
          else nameBuffer.setCharAt(menuIndex, Character.toLowerCase(nameBuffer.charAt(menuIndex)));
          break;
        case Canvas.DOWN:
          if (upperCase)
          {
            if (nameBuffer.charAt(menuIndex) == 'Z') nameBuffer.setCharAt(menuIndex, ' ');
            else if (nameBuffer.charAt(menuIndex) == ' ') nameBuffer.setCharAt(menuIndex, 'A');
            else nameBuffer.setCharAt(menuIndex, (char)(nameBuffer.charAt(menuIndex) + 1));
          }
          else if (nameBuffer.charAt(menuIndex) == 'z') nameBuffer.setCharAt(menuIndex, ' ');
          else if (nameBuffer.charAt(menuIndex) == ' ') nameBuffer.setCharAt(menuIndex, 'a');
          else nameBuffer.setCharAt(menuIndex, (char)(nameBuffer.charAt(menuIndex) + 1));
          break;
        default:
          break;
        }
        break;
      case 117:
        switch (lastKey)
        {
        case -7:
          // Key −7 turns the page while more remain (menuLines is the next page, or 0 on the last)
          // and otherwise returns to nextState; −6 goes back one page.
          if (counter < menuLines)
          {
            counter++;
            break;
          }
          queueSound((byte)12, (byte)1);
          menuWrapOffsets = null;
          System.gc();
          state = nextState;
          break;
        case -6:
          if (counter > 0) counter--;
          break;
        default:
          break;
        }
        needRepaint = true;
        break;
      case 118:
        // The 0 key skips the intro, loads the game images and fades into loading the first level.
        if (lastKey == '0')
        {
          queueSound((byte)12, (byte)1);
          introImage = null;
          truckImage = null;
          treeImage = null;
          monkeyImage = null;
          System.gc();
          loadGameImages();
          state = 107;
          nextState = 23;
          counter = 0;
        }
        break;
      case 119:
        state = 122;
        needRepaint = true;
        break;
      case 123:
        // The ending accepts a key only once its sequence has reached step 40.
        if (playerAction == 40)
        {
          queueSound((byte)12, (byte)1);
          introImage = null;
          truckImage = null;
          mitchSprite = null;
          treeImage = null;
          monkeyImage = null;
          logoImage = null;
          titleImage = null;
          System.gc();
          state = nextState;
          counter = 0;
        }
        break;
      default:
        break;
      }
    }
    // Fades redraw every frame.
    if (state == 107) {
      needRepaint = true;
    }
  }

  /**
   * Paints the menu, title, intro and ending screens.
   */
  public void paintScreen(Graphics g)
  {
    // Draws only when needRepaint is set; animated screens set it again each time.
    if (!needRepaint) {
      return;
    }
    g.setClip(0, 0, 176, 220);
    prepare:
    {
      // The first switch prepares each screen. Menus and score screens get the title picture,
      // loaded with its looping music when not paused; the splash, intro and ending load their own
      // images, and 115 fades a grey screen.
      switch (state)
      {
      case 105:
      case 111:
      case 112:
      case 117:
      case 119:
      case 122:
        if (titleImage == null && !inPause) {
          try
          {
            titleOffset = 0;
            counter = 0;
            titleImage = Image.createImage("/title.jpg");
          }
          catch (Exception e)
          {
            System.out.println("Cannot load logo " + e.toString());
          }
          queueSound((byte)4, (byte)-1);
        }
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        if (titleImage != null) {
          g.drawImage(titleImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (state == 119)
        {
          needRepaint = false;
          return;
        }
        break prepare;
      case 107:
        return;
      case 113:
        if (titleImage == null)
        {
          try
          {
            titleImage = Image.createImage("/iii.png");
          }
          catch (Exception e) {}
        }
        break;
      case 114:
        break;
      // 115 dims the grey screen by 20 per frame, then 113 begins.
      case 115:
        g.setColor(counter, counter, counter);
        g.fillRect(0, 0, 176, 220);
        counter -= 20;
        if (counter <= 0)
        {
          counter = 0;
          state = 113;
        }
        break prepare;
      case 118:
        if (introImage == null)
        {
          try
          {
            introImage = Image.createImage("/intro.png");
            truckImage = Image.createImage("/truck.png");
            monkeyImage = Image.createImage("/imonkey.png");
            treeImage = Image.createImage("/itree.png");
            playerAction = 0;
            truckX = 176;
            truckFrame = 0;
            introMonkeyX = 78;
            introMonkeyY = 150;
            truckY = 132;
            monkeyX = 120;
            monkeyY = -62;
            animationTick = 0;
            queueSound((byte)5, (byte)1);
          }
          catch (Exception e) {}
        }
        break prepare;
      case 120:
        if (titleImage == null)
        {
          try
          {
            titleImage = Image.createImage("/logo.png");
          }
          catch (Exception e) {}
          stateTime = System.currentTimeMillis();
          // If the splash image failed to load, stateTime 0 makes it time out at once.
          if (titleImage == null) stateTime = 0L;
        }
        if (System.currentTimeMillis() - stateTime > 1000L)
        {
          titleImage = null;
          System.gc();
          state = 121;
          return;
        }
        break prepare;
      case 121:
        if (titleImage == null)
        {
          try
          {
            titleImage = Image.createImage("/cherry.png");
          }
          catch (Exception e) {}
          stateTime = System.currentTimeMillis();
          if (titleImage == null) stateTime = 0L;
        }
        if (System.currentTimeMillis() - stateTime > 2500L)
        {
          titleImage = null;
          System.gc();
          state = 119;
          return;
        }
        break prepare;
      case 123:
        if (introImage == null)
        {
          try
          {
            switch (playerAction)
            {
            case 0:
              mitchSprite = null;
              monkeyFrame = 0;
              System.gc();
              introImage = Image.createImage("/oflat.png");
              titleImage = null;
              System.gc();
              titleImage = Image.createImage("/oplayer.png");
              monkeyImage = Image.createImage("/omonkey0.png");
              introTime = System.currentTimeMillis();
              break;
            case 10:
              introImage = null;
              System.gc();
              introImage = Image.createImage("/oflat2.png");
              if (monkeyImage == null) monkeyImage = Image.createImage("/omonkey0.png");
              monkeyY = -41;
              monkeyFrame = 0;
              introMonkeyY = 0;
              break;
            case 20:
              monkeyFrame = 0;
              introMonkeyX = 78;
              introMonkeyY = 150;
              truckX = 16;
              truckY = 132;
              truckFrame = 2;
              introImage = null;
              truckImage = null;
              monkeyImage = null;
              treeImage = null;
              mitchSprite = null;
              System.gc();
              introImage = Image.createImage("/intro.png");
              truckImage = Image.createImage("/truck.png");
              monkeyImage = Image.createImage("/omonkey.png");
              treeImage = Image.createImage("/itree.png");
              titleImage = Image.createImage("/done.png");
              introTime = System.currentTimeMillis();
              break;
            default:
              break;
            }
          }
          catch (Exception e) {}
        }
        break prepare;
      default:
        break prepare;
      }
      // For 113 and 114: a black screen with a grey box, its brightness taken from counter, behind
      // the image.
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 176, 220);
      g.setColor(counter, counter, counter);
      g.fillRect(48, 104, 80, 13);
      g.drawImage(titleImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
    }
    switch (state)
    {
    // 110 decides on score entry; playerX is reused to hold the rank, which is −1 when the score
    // does not make the table.
    case 110:
    {
      ScoreStore scoreStore = new ScoreStore();
      playerX = scoreStore.findRank(score);
      scoreStore.close();
      scoreStore = null;
      System.gc();
      if (playerX != -1)
      {
        state = 112;
        upperCase = true;
        nameBuffer = new StringBuffer("      ");
        menuIndex = 0;
      }
      else
      {
        state = 111;
      }
      needRepaint = true;
      return;
    }
    case 111:
    case 112:
    case 117:
      g.setColor(0, 0, 0);
      g.fillRect(0, 0, 176, 220);
      break;
    // 113 brightens by 20 per frame to 255 and holds for 1 second; 114 then dims it and opens the
    // menu.
    case 113:
      if (counter == 255)
      {
        if (System.currentTimeMillis() - stateTime > 1000L) state = 114;
      }
      else
      {
        counter += 20;
        if (counter >= 255)
        {
          stateTime = System.currentTimeMillis();
          counter = 255;
        }
      }
      return;
    case 114:
      counter -= 20;
      if (counter <= 0)
      {
        logoImage = null;
        titleImage = null;
        System.gc();
        state = 105;
      }
      return;
    case 118:
      // intro: the truck arrives and the monkey climbs off it
      g.drawImage(introImage, 0, 0, 0);
      animationTick++;
      // playerAction is reused as the intro step. In 0 the truck drives in to x 16, and in 1 to 3
      // the monkey drops to y 17 with half-second pauses. Steps 4 to 7 move it to x 71 and between
      // y 46 and 122 while introMonkeyX and introMonkeyY change. In 8 the truck leaves and the
      // monkey climbs out of the top, after which the game images load and a fade leads to level
      // loading.
      switch (playerAction)
      {
      case 0:
        if (truckX > 16) {
          truckX -= 2;
        }
        if (truckX <= 16) {
          truckX = 16;
          introTime = System.currentTimeMillis();
          truckFrame = 1;
          monkeyFrame = 1;
          playerAction = 1;
        }
        if (animationTick >= 4) {
          if (truckFrame == 0) {
            truckFrame = 1;
            break;
          }
          truckFrame = 0;
        }
        break;
      case 1:
        if (monkeyY < 17) {
          monkeyY += 4;
        }
        if (monkeyY >= 17) {
          monkeyY = 17;
        }
        if (monkeyY >= 17) {
          if (System.currentTimeMillis() - introTime > 500L) {
            playerAction = 2;
          }
          break;
        }
        if (animationTick >= 4) {
          if (monkeyFrame == 1) {
            monkeyFrame = 2;
            break;
          }
          monkeyFrame = 1;
        }
        break;
      case 2:
        introTime = System.currentTimeMillis();
        truckFrame = 2;
        playerAction = 3;
        break;
      case 3:
        if (monkeyY < 17) {
          monkeyY += 4;
        }
        if (monkeyY >= 17) {
          monkeyY = 17;
        }
        if (monkeyY == 17) {
          if (System.currentTimeMillis() - introTime > 500L) {
            monkeyFrame = 0;
            playerAction = 4;
          }
          break;
        }
        if (animationTick >= 4) {
          if (monkeyFrame == 1) {
            monkeyFrame = 2;
            break;
          }
          monkeyFrame = 1;
        }
        break;
      case 4:
        if (monkeyY < 46) {
          monkeyY += 2;
        }
        if (monkeyY >= 46) {
          monkeyY = 46;
        }
        if (monkeyX > 71) {
          monkeyX -= 2;
        }
        if (monkeyX >= 71) {
          monkeyX = 71;
        }
        if (introMonkeyY > 108) {
          introMonkeyY--;
          break;
        }
        playerAction = 5;
        break;
      case 5:
        if (introMonkeyY < 133) {
          introMonkeyY++;
          break;
        }
        playerAction = 6;
        break;
      case 6:
        truckFrame = 0;
        if (monkeyY < 122) {
          monkeyY += 2;
        }
        if (monkeyY >= 122) {
          monkeyY = 122;
          introMonkeyX -= 8;
          introMonkeyY -= 34;
          playerAction = 7;
        }
        break;
      case 7:
        if (monkeyY > 46) {
          monkeyY -= 2;
          introMonkeyY -= 2;
        }
        if (monkeyY <= 46) {
          introMonkeyY += 46 - monkeyY;
          monkeyY = 46;
          playerAction = 8;
        }
        break;
      case 8:
        if (truckX + 128 >= 0) {
          truckX -= 2;
        }
        if (animationTick >= 4) {
          if (truckFrame == 0) {
            truckFrame = 1;
          } else {
            truckFrame = 0;
          }
        }
        if (monkeyX != 120) {
          if (monkeyY > 17) {
            monkeyY -= 2;
            introMonkeyY -= 2;
          }
          if (monkeyY <= 17) {
            introMonkeyY += 17 - monkeyY;
            monkeyY = 17;
          }
          if (monkeyX < 120) {
            introMonkeyX += 2;
            monkeyX += 2;
          }
          if (monkeyX >= 120) {
            introMonkeyX -= 120 - monkeyX;
            monkeyX = 120;
          }
        } else {
          if (monkeyFrame == 0) {
            monkeyFrame = 1;
          }
          monkeyY -= 2;
          introMonkeyY -= 2;
          if (animationTick >= 4) {
            if (monkeyFrame == 1) {
              monkeyFrame = 2;
            } else {
              monkeyFrame = 1;
            }
          }
        }
        if (truckX + 128 < 0 && monkeyY + 60 < 0) {
          introImage = null;
          truckImage = null;
          monkeyImage = null;
          treeImage = null;
          logoImage = null;
          titleImage = null;
          System.gc();
          loadGameImages();
          state = 107;
          nextState = 23;
          counter = 0;
          return;
        }
        break;
      default:
        break;
      }
      // The monkey is drawn before the truck in frame 0 and after it otherwise. Monkey cells are
      // 66 × 60 and truck cells 128 × 81.
      if (monkeyFrame == 0) {
        g.setClip(monkeyX, monkeyY, 66, 60);
        g.drawImage(monkeyImage, monkeyX, monkeyY - monkeyFrame * 60, 0);
        g.setClip(0, 0, 176, 220);
      }
      g.setClip(truckX, truckY, 128, 81);
      g.drawImage(truckImage, truckX, truckY - truckFrame * 81, 0);
      if (monkeyFrame != 0) {
        g.setClip(monkeyX, monkeyY, 66, 60);
        g.drawImage(monkeyImage, monkeyX, monkeyY - monkeyFrame * 60, 0);
        g.setClip(0, 0, 176, 220);
      }
      if (animationTick >= 4) {
        animationTick = 0;
      }
      needRepaint = true;
      return;
    case 120:
    case 121:
      g.setColor(255, 255, 255);
      g.fillRect(0, 0, 176, 220);
      g.drawImage(titleImage, 88, 110, Graphics.HCENTER | Graphics.VCENTER);
      return;
    case 122:
      counter += 536870912;
      if (counter == -1073741824) state = 105;
      return;
    case 123:
      // ending sequence
      if (introImage != null) {
        // In step 10 the background is drawn twice, 220 pixels apart, so it scrolls without a gap.
        if (playerAction != 10) {
          g.drawImage(introImage, 0, 0, 0);
        } else {
          g.drawImage(introImage, 0, -introMonkeyY, 0);
          g.drawImage(introImage, 0, 220 - introMonkeyY, 0);
        }
      }
      animationTick++;
      // The ending also uses playerAction as its step. Step 0 shows the first scene for 4 seconds,
      // and 10 scrolls the background by 4 pixels per frame, wrapping at 220, until the monkey
      // passes the bottom. Step 20 reloads the intro scene, 24 and 25 move introMonkeyY up and
      // back, 28 drives the truck out, 30 lowers the done image with truckY to 33, and 31 to 40
      // wait.
      switch (playerAction)
      {
      case 0:
        if (System.currentTimeMillis() - introTime > 1000L && animationTick >= 4) {
          animationTick = 0;
          if (monkeyFrame == 0) {
            monkeyFrame = 1;
          } else {
            monkeyFrame = 0;
          }
        }
        if (titleImage != null) {
          g.drawImage(titleImage, 53, 31, 0);
        }
        g.setClip(107, 29 - 2 * monkeyFrame, 44, 41);
        if (monkeyImage != null) {
          g.drawImage(monkeyImage, 107, -53 - 2 * monkeyFrame, 0);
        }
        if (System.currentTimeMillis() - introTime > 4000L) {
          introImage = null;
          mitchSprite = null;
          logoImage = null;
          titleImage = null;
          playerAction = 10;
        }
        return;
      case 10:
        introMonkeyY += 2;
        monkeyY += 2;
        introMonkeyY += 2;
        monkeyY += 2;
        if (introMonkeyY >= 220) {
          introMonkeyY = 1;
        }
        if (monkeyY >= 220) {
          playerAction = 20;
          introImage = null;
          mitchSprite = null;
        }
        if (animationTick >= 4) {
          animationTick = 0;
          if (monkeyFrame == 0) {
            monkeyFrame = 1;
          } else {
            monkeyFrame = 0;
          }
        }
        if (monkeyY + 41 >= 0) {
          if (monkeyY < 0) {
            g.setClip(17, 0, 44, 41 + monkeyY);
          } else {
            g.setClip(17, monkeyY, 44, 41);
          }
          g.drawImage(monkeyImage, 17, monkeyY - monkeyFrame * 41, 0);
        }
        return;
      case 20:
        if (System.currentTimeMillis() - introTime > 1000L) {
          playerAction = 24;
        }
        break;
      case 24:
        if (introMonkeyY > 108) {
          introMonkeyY--;
          break;
        }
        playerAction = 25;
        break;
      case 25:
        if (introMonkeyY < 133) {
          introMonkeyY++;
          break;
        }
        truckFrame = 0;
        playerAction = 28;
        break;
      case 28:
        if (truckX + 128 >= 0) {
          truckX -= 2;
          introMonkeyX -= 2;
        }
        if (animationTick >= 4) {
          if (truckFrame == 0) {
            truckFrame = 1;
          } else {
            truckFrame = 0;
          }
        }
        if (truckX + 128 < 0) {
          truckY = -28;
          playerAction = 30;
        }
        break;
      case 30:
        truckY += 2;
        if (truckY >= 33) {
          truckY = 33;
          playerAction = 31;
          introTime = System.currentTimeMillis();
        }
        break;
      case 31:
        if (System.currentTimeMillis() - introTime > 600L) {
          playerAction = 32;
          introTime = System.currentTimeMillis();
        }
        break;
      case 32:
        playerAction = 40;
        break;
      default:
        break;
      }
      g.setClip(107, 150, 66, 58);
      g.drawImage(monkeyImage, 107, 150 - monkeyFrame * 58, 0);
      g.setClip(0, 0, 176, 220);
      g.setColor(0);
      if (animationTick >= 4) {
        monkeyFrame++;
        if (monkeyFrame == 4) {
          monkeyFrame = 0;
        }
      }
      g.setClip(truckX, truckY, 128, 81);
      g.drawImage(truckImage, truckX, truckY - truckFrame * 81, 0);
      g.setClip(0, 0, 176, 220);
      if (playerAction >= 30) {
        g.drawImage(titleImage, 11, truckY, 0);
      }
      if (animationTick >= 4) {
        animationTick = 0;
      }
      needRepaint = true;
      return;
    default:
      break;
    }
    g.setFont(font);
    switch (state)
    {
    case 105:
    {
      if (menuItems == null)
      {
        needRepaint = true;
        return;
      }
      g.setColor(255, 255, 255);
      g.setClip(0, 0, 176, 220);
      // Items are spaced lineHeight + 5 apart and centred vertically. Music and effect items add
      // the on or off text, and sprite frame 0 marks the selection 15 pixels left of its text.
      int top = (220 - (menuItems.length - 1) * (lineHeight + 5)) / 2;
      int selectedWidth = 0;
      for (int i = 0; i < menuItems.length; i++)
      {
        if (menuTypes[i] == 2) {
          if (musicOn) {
            drawOutlinedText(g, font, menuItems[i] + texts[12], 88, top + i * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
            if (i == menuIndex) selectedWidth = font.stringWidth(menuItems[i] + texts[12]);
          } else {
            drawOutlinedText(g, font, menuItems[i] + texts[13], 88, top + i * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
            if (i == menuIndex) selectedWidth = font.stringWidth(menuItems[i] + texts[13]);
          }
        } else if (menuTypes[i] == 3) {
          if (sfxOn) {
            drawOutlinedText(g, font, menuItems[i] + texts[12], 88, top + i * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
            if (i == menuIndex) selectedWidth = font.stringWidth(menuItems[i] + texts[12]);
          } else {
            drawOutlinedText(g, font, menuItems[i] + texts[13], 88, top + i * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
            if (i == menuIndex) selectedWidth = font.stringWidth(menuItems[i] + texts[13]);
          }
        } else {
          drawOutlinedText(g, font, menuItems[i], 88, top + i * (lineHeight + 5), Graphics.HCENTER | Graphics.TOP);
          if (i == menuIndex) selectedWidth = font.stringWidth(menuItems[i]);
        }
        if (i == menuIndex) {
          sprites[0].setPosition(88 - selectedWidth / 2 - 15, 3 + top + i * (lineHeight + 5));
          sprites[0].setFrame(0);
          sprites[0].setTransform(Sprite.TRANS_NONE);
          sprites[0].paint(g);
        }
      }
      needRepaint = false;
      break;
    }
    // Stopping the loop lets run release everything and exit.
    case 108:
      running = false;
      break;
    case 111:
    {
      g.setColor(255, 255, 255);
      int y = 10;
      g.drawLine(166, y + lineHeight / 2, 176, y + lineHeight / 2);
      g.drawLine(0, y + lineHeight / 2, 160 - font.stringWidth(texts[9]), y + lineHeight / 2);
      drawOutlinedText(g, font, texts[9], 163, y, Graphics.RIGHT | Graphics.TOP);
      ScoreStore scoreStore = new ScoreStore();
      // The top five names and scores from the store.
      for (int i = 0; i < 5; i++)
      {
        g.setColor(0xFFFFFF);
        g.drawString("" + (i + 1), 2, 25 + i * (lineHeight + 3), Graphics.LEFT | Graphics.TOP);
        g.drawString(scoreStore.readScore(i), 171, 25 + i * (lineHeight + 3), Graphics.RIGHT | Graphics.TOP);
        g.drawString(scoreStore.readName(i), 15, 25 + i * (lineHeight + 3), Graphics.LEFT | Graphics.TOP);
      }
      scoreStore.close();
      scoreStore = null;
      System.gc();
      needRepaint = false;
      break;
    }
    case 112:
    {
      g.setColor(255, 255, 255);
      g.setFont(font);
      g.drawString(texts[24] + score, 88, 10, Graphics.HCENTER | Graphics.TOP);
      g.drawString(texts[17], 88, 10 + lineHeight + 5, Graphics.HCENTER | Graphics.TOP);
      // Each letter gets a centred cell two 'A' widths wide; the selected letter is red, with an
      // underline when it is a space.
      int w = font.charWidth('A');
      int t = w * 6 * 2;
      for (int i = 0; i < 6; i++)
      {
        if (i == menuIndex)
        {
          g.setColor(200, 0, 10);
          if (nameBuffer.charAt(i) == ' ') {
            g.drawLine((176 - t) / 2 + i * w * 2, 110 + 2 * lineHeight, (176 - t) / 2 + i * w * 2 + w, 110 + 2 * lineHeight);
          }
        } else {
          g.setColor(255, 255, 255);
        }
        g.drawString(String.valueOf(nameBuffer.charAt(i)), (176 - t) / 2 + i * w * 2, 110 + lineHeight, Graphics.LEFT | Graphics.TOP);
      }
      g.setColor(255, 255, 255);
      g.drawString("Ok", 173, 220 - lineHeight - 2, Graphics.RIGHT | Graphics.TOP);
      if (upperCase) {
        g.drawString(texts[26], 3, 220 - lineHeight - 2, Graphics.LEFT | Graphics.TOP);
      } else {
        g.drawString(texts[25], 3, 220 - lineHeight - 2, Graphics.LEFT | Graphics.TOP);
      }
      needRepaint = false;
      break;
    }
    case 117:
      if (menuWrapOffsets == null)
      {
        // Page start offsets for up to 30 pages, −1 until a page is reached.
        menuWrapOffsets = new int[30];
        for (int i = 0; i < 30; i++) menuWrapOffsets[i] = -1;
      }
      if (counter > 29) counter = 0;
      // menuLines becomes the next page index, or 0 when this page ends the text.
      menuLines = (byte)drawWrappedText(g, texts[menuText], 5, 3, 166, 220 - 2 * lineHeight, counter, Graphics.HCENTER | Graphics.TOP);
      g.setColor(0xFFFFFF);
      if (counter != 0) g.drawString(texts[18], 3, 220 - lineHeight - 2, Graphics.LEFT | Graphics.TOP);
      if (counter < menuLines) g.drawString(texts[19], 173, 220 - lineHeight - 2, Graphics.RIGHT | Graphics.TOP);
      else g.drawString(texts[7], 173, 220 - lineHeight - 2, Graphics.RIGHT | Graphics.TOP);
      needRepaint = false;
      return;
    default:
      break;
    }
  }

  /**
   * Activates the currently highlighted menu option when user selects it.
   */
  private void activateMenuItem()
  {
    // Runs the highlighted item by its menuTypes value, which openMenu sets from the item's text
    // index.
    System.gc();
    needRepaint = true;
    counter = 0;
    switch (menuTypes[menuIndex])
    {
    // New game: fade to the intro (118), which then loads level 0.
    case 0:
      stopSound();
      canContinue = true;
      level = 0;
      lives = 3;
      score = 0;
      state = 107;
      nextState = 118;
      counter = 0;
      releaseImages();
      loadGameImages();
      break;
    // Continue: read back the saved level and fade straight to loading it, with score and lives
    // reset.
    case 1:
    {
      stopSound();
      ScoreStore scoreStore = new ScoreStore();
      level = scoreStore.getByte((byte)1);
      scoreStore.close();
      scoreStore = null;
      System.gc();
      score = 0;
      lives = 3;
      state = 107;
      nextState = 23;
      counter = 0;
      releaseImages();
      loadGameImages();
      break;
    }
    case 2:
      musicOn = !musicOn;
      if (musicOn) {
        queueSound((byte)4, (byte)1);
        break;
      }
      // Turning music off has run stop the current player.
      pendingStop = 1;
      break;
    case 3:
      sfxOn = !sfxOn;
      break;
    case 4:
      state = 117;
      nextState = 105;
      menuText = 16;
      break;
    case 5:
      state = 117;
      nextState = 105;
      menuText = 11;
      break;
    case 6:
      state = 111;
      break;
    case 7:
    {
      ScoreStore scoreStore = new ScoreStore();
      scoreStore.setBoolean((byte)2, musicOn);
      scoreStore.setBoolean((byte)3, sfxOn);
      scoreStore.close();
      scoreStore = null;
      System.gc();
      state = 108;
      break;
    }
    // Resume adds the time spent in the menu to levelStartTime, so pausing costs no time bonus;
    // stateTime was set when the menu opened.
    case 8:
      clearMenuData();
      resetFlag = true;
      levelStartTime += System.currentTimeMillis() - stateTime;
      state = 1;
      break;
    // Quitting a game fades out with no lives left, which leads to game over.
    case 9:
      clearMenuData();
      lives = 0;
      counter = 0;
      state = 22;
      break;
    default:
      break;
    }
  }

  /**
   * Switches to a menu state and builds the main or pause menu entries.
   */
  private void openMenu(byte menu)
  {
    // Main menu: texts[0] (type 0), then texts[1] (type 1) when Continue is allowed, then texts[2]
    // to texts[7] with types equal to their text index. That makes 8 items, or 7 without Continue;
    // counter is borrowed as the item count.
    state = menu;
    introImage = null;
    if (!inPause)
    {
      counter = 8;
      if (!canContinue) {
        counter = 7;
      }
      menuItems = new String[counter];
      menuTypes = new byte[counter];
      menuItems[0] = texts[0];
      menuTypes[0] = 0;
      int textIndex;
      int item;
      if (counter == 8)
      {
        menuItems[1] = texts[1];
        menuTypes[1] = 1;
        textIndex = 2;
        item = 2;
      }
      else
      {
        item = 1;
        textIndex = 2;
      }
      while (item < counter)
      {
        menuItems[item] = texts[textIndex];
        menuTypes[item] = (byte)textIndex;
        item++;
        textIndex++;
      }
    }
    else
    {
      // Pause menu: resume, music, effects, scores, text page 16 and quit, with fixed types.
      menuItems = new String[6];
      menuTypes = new byte[6];
      menuItems[0] = texts[14];
      menuTypes[0] = 8;
      menuItems[1] = texts[2];
      menuTypes[1] = 2;
      menuItems[2] = texts[3];
      menuTypes[2] = 3;
      menuItems[3] = texts[6];
      menuTypes[3] = 6;
      menuItems[4] = texts[4];
      menuTypes[4] = 4;
      menuItems[5] = texts[15];
      menuTypes[5] = 9;
    }
    stateTime = System.currentTimeMillis();
    menuIndex = 0;
    counter = 255;
    needRepaint = true;
  }

  /**
   * Clears the name entry and menu data array objects.
   */
  private void clearMenuData()
  {
    nameBuffer = null;
    menuItems = null;
    menuTypes = null;
    System.gc();
  }

  public static void fillBox(Graphics g, int x, int y, int w, int h, int colour, boolean outline)
  {
    g.setColor(colour);
    g.fillRect(x, y, w, h);
    if (outline) {
      g.setColor(0);
      g.drawRect(x, y, w, h);
    }
  }

  /**
   * Draws white text with a black outline.
   */
  public static void drawOutlinedText(Graphics g, Font font, String text, int x, int y, int anchor)
  {
    g.setFont(font);
    g.setColor(0, 0, 0);
    g.drawString(text, x - 1, y, anchor);
    g.drawString(text, x + 1, y, anchor);
    g.drawString(text, x, y - 1, anchor);
    g.drawString(text, x, y + 1, anchor);
    g.setColor(255, 255, 255);
    g.drawString(text, x, y, anchor);
  }

  /**
   * Draws one page of word wrapped text. "#h" and "#n" force line breaks and
   * "#C" followed by a digit switches the colour. Returns the index of the
   * next page, or 0 when the text ends on this page.
   */
  public int drawWrappedText(Graphics g, String text, int left, int top, int width, int maxY, int page, int justify)
  {
    // Lines are lineHeight + 5 apart, or 4 less after a width break or '#h', and start 5 pixels
    // below top; centred text uses x 88.
    int lineStart = 0;
    int nextY = 5;
    int lineStep = lineHeight + 5;
    boolean breakLine = false;
    boolean skipMarker = false;
    boolean fullStep = true;
    int drawX = left;
    if ((justify & Graphics.HCENTER) == Graphics.HCENTER) drawX = 88;
    if ((justify & Graphics.RIGHT) == Graphics.RIGHT) drawX += width;

    g.setFont(font);
    try
    {
      // The page's start offset comes from menuWrapOffsets. A negative value carries grey over
      // from the previous page, and −1 means the start of the text in grey.
      int pos = menuWrapOffsets[page];
      int colour;
      if (pos == -1)
      {
        pos = 0;
        colour = 0x9190A0;
      }
      else if (pos < 0)
      {
        pos = -pos;
        colour = 0x9190A0;
      }
      else
      {
        colour = 0xFFFFFF;
      }
      g.setColor(colour);
      int breakAt = pos;
      lineStart = pos;
      for (; pos < text.length(); pos++)
      {
        char c = text.charAt(pos);
        // '#C' followed by '2' sets grey and any other digit white, and the three marker
        // characters are stepped over; '#h' and '#n' break the line at the marker.
        if (c == '#')
        {
          pos++;
          switch (text.charAt(pos))
          {
          case 'C':
            pos++;
            if (text.charAt(pos) == '2') colour = 0x9190A0;
            else colour = 0xFFFFFF;
            g.setColor(colour);
            pos++;
            lineStart += 3;
            break;
          case 'h':
            breakAt = pos - 1;
            skipMarker = true;
            breakLine = true;
            fullStep = false;
            break;
          case 'n':
            breakAt = pos - 1;
            skipMarker = true;
            breakLine = true;
            fullStep = true;
            break;
          default:
            break;
          }
        }
        else
        {
          // A space becomes the latest break point, and once the text since lineStart is wider
          // than width − 20 the line breaks there.
          if (c == ' ') breakAt = pos;
          if (font.substringWidth(text, lineStart, pos - lineStart) > width - 20)
          {
            fullStep = false;
            breakLine = true;
          }
        }
        if (breakLine)
        {
          int lineY = nextY;
          if (fullStep) nextY += lineStep;
          else nextY += lineStep - 4;
          // If the line would pass maxY, its start is saved as the next page's offset and the page
          // ends.
          if (lineY + lineStep - 5 >= maxY)
          {
            // remember where the next page starts; negative keeps the colour
            if (colour == 0x9190A0) lineStart = -lineStart;
            menuWrapOffsets[page + 1] = lineStart;
            return page + 1;
          }
          g.drawString(text.substring(lineStart, breakAt), drawX, top + lineY, justify);
          lineStart = breakAt + 1;
          if (skipMarker) lineStart++;
          breakAt = pos + 1;
          skipMarker = false;
          breakLine = false;
        }
      }
    }
    catch (Exception e) {}
    // Text left after the loop is drawn as the last line, and 0 tells the caller the text ended on
    // this page.
    if (lineStart != text.length()) {
      g.drawString(text.substring(lineStart, text.length()), drawX, top + nextY, justify);
    }
    return 0;
  }

  /**
   * Converts to 20.12 fixed point; the fraction is given in ten-thousandths.
   */
  public static int toFixed(int sign, int whole, int fraction)
  {
    // The fraction is scaled by 4095 rather than 4096: 7200 gives 2948, and whole 17 gives 69632.
    int value = (whole << 12) + (fraction * 4095) / 10000;
    return value * sign;
  }

  public static int fixedToInt(long fixed) {
    // The arithmetic shift rounds toward negative infinity: −16000 gives −4 and 69632 gives 17.
    return (int)(fixed >> 12);
  }

  public int unsignedByteAt(byte[] buffer) {
    // Reads buffer[0] as 0–255, so a stored −16 gives 240.
    if (buffer[0] < 0) return (256 + buffer[0]);
    else return buffer[0];
  }

  /**
   * Returns the index of a level inside its world.
   */
  public byte levelOf(byte level) {
    // Subtracts the sizes of earlier groups: level 25 is past the first 20, giving 5, and a level
    // past all 40 gives 0.
    byte count = 0;
    for (int index = 0; index < groupSizes.length; index++) {
      if (level < count + groupSizes[index])
        return (byte)(level - count);
      count += groupSizes[index];
    }
    return 0;
  }

  private void recordFreeMemory()
  {
    freeMemoryAtStart = Runtime.getRuntime().freeMemory();
  }
}
