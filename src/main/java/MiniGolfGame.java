/*
 * Runs the game's three levels: splash images (level 0), menu screens (level 1) and one hole in
 * play (level 2). The base canvas drives it through loadLevel/unloadLevel, updateGame each frame
 * and renderGame. Menu screens are picked by screenId through setScreen, which fills the shared
 * static menuLines array and hands it to a MenuList; updateMenu and the in-play states act on that
 * list's command results. During play a state number selects the phase, and loadCourse fills the
 * tile, collision and height maps that checkCollision, applySlope and heightAt read while the ball
 * rolls. Sound, saved holes and scores persist through readState/writeState under "MB_SETTINGS".
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Positions, speeds, camera offsets and most timers are 10-bit fixed point, so 1024 means one
 * pixel or one table step. Angles are bytes where 256 is a full turn and 0 points along +x. Since
 * y steps use the negated sine, 64 points up the screen and 192 points down.
 */
public final class MiniGolfGame extends GameCanvas {
   /**
    * Target radius in pixels for each target kind. loadCourse subtracts it to turn a target's
    * centre into a top-left corner, and rolling adds it back to test whether the ball is inside.
    */
   private static final int[] targetRadii = {10, 10};
   /**
    * Works with slopeBase in applySlope as force = |height change| * 1240 + 1600, so a one-pixel
    * drop in a frame gives 2840.
    */
   private static int slopeScale = 1240;
   private static int slopeBase = 1600;
   /**
    * Constant push that ramp tiles (types 25 to 28) apply to the ball.
    */
   private static int rampSpeed = 5120;
   /**
    * Speed below which the ball stops when rolling freely, and below which a target or warp
    * captures it.
    */
   private static int minSpeed = 5120;
   /**
    * The constructor shifts this to 150 << 10, and rolling caps the speed there at the start of
    * every frame.
    */
   private static int maxSpeed = 150;
   /**
    * Speed removed per dt unit while the ball is over a target or warp, so a fast ball passes over
    * and a slow one is captured.
    */
   private static int obstacleDrain = 50;
   /**
    * The constructor shifts this to 50 << 10. It is the lowest speed a ball keeps after striking a
    * bumper tile.
    */
   private static int minRebound = 50;
   /**
    * Power-bar fill rate for each character; resetBall copies the entry for the chosen character
    * into powerStep.
    */
   private static final int[] powerBarSpeeds = {100, 80, 130, 150};
   /**
    * Full-power shot speed, indexed by the chosen character. The constructor shifts it to fixed
    * point, and half of it in pixels is the width of the power bar.
    */
   private static final int[] courseMaxPowers = {140, 130, 110, 150};
   /**
    * Speed lost per dt unit on flat ground, indexed by character.
    */
   private static final int[] courseFrictions = {40, 48, 52, 36};
   /**
    * Speed multiplier over 1024 after an ordinary wall hit, indexed by character; 800 keeps about
    * 78 percent of the speed.
    */
   private static final int[] courseBounces = {800, 760, 720, 600};
   /**
    * Multiplier used instead of courseBounces for tile types 8, 9 and 10. Because 1400/1024 is
    * about 1.37, those hits speed the ball up.
    */
   private static final int[] courseDrags = {1400, 1400, 1400, 1400};
   /**
    * Height in pixels that a straight slope removes at each pixel across it. The index 0 to 31
    * spans two tiles, and types 4 and 6 add 16 to reach the second half.
    */
   private static final byte[] slopeHeights = {
      0, 0, 0, 0, 1, 1, 1, 2,
      2, 3, 3, 4, 5, 6, 6, 7,
      8, 9, 10, 10, 11, 12, 13, 13,
      14, 14, 15, 15, 16, 16, 16, 16
   };
   /**
    * Heights for diagonal slopes, indexed by a diagonalOffsets base plus the distance from the
    * tile's far corner. The largest index is 30 + 32 = 62, which fits the 64 entries.
    */
   private static final byte[] slopeBanks = {
      0, 0, 0, 0, 1, 1, 1, 1,
      1, 1, 2, 2, 2, 2, 3, 3,
      3, 4, 4, 4, 5, 5, 5, 6,
      6, 6, 7, 7, 7, 8, 8, 8,
      9, 9, 9, 10, 10, 11, 11, 12,
      12, 13, 13, 14, 15, 16, 17, 18,
      0, 0, 0, 0, 0, 0, 0, 0,
      0, 0, 0, 0, 0, 0, 0, 0
   };
   /**
    * Score for ending a putt inside a target of each kind.
    */
   private static final short[] targetBonuses = {100, 150};
   /**
    * Vertical bob offsets for the wave animation; its 14 entries match waveTime wrapping at 14 *
    * 1024.
    */
   private static final byte[] waveOffsets = {0, 0, 0, 1, 1, 2, 2, 3, 3, 3, 2, 2, 1, 1};
   /**
    * Drop-and-bounce curve for the ball's intro, also reused for falling bananas. Its first zero,
    * at index 15, sets bananaDropEnd, and the 31 entries match bounceTime stopping at index 30.
    */
   private static final short[] bounceHeights = {
      -112, -98, -84, -72, -60, -50, -40, -32, -24, -18, -12, -8, -4, -2, -1, 0,
      -4, -7, -8, -7, -4, 0, -2, -3, -2, 0, -1, -1, -1, -1, 0
   };
   /**
    * Celebration bounce after holing out; the 20 entries match bounceTime stopping at index 19.
    */
   private static final short[] celebrateHeights = {0, -4, -7, -10, -12, -13, -14, -13, -12, -10, -7, -4, 0, -3, -5, -3, 0, -1, -1, 0};
   private static final int[] objectFrames = {0, 1, 2, 3};
   /**
    * Holds frame 0 for 35 steps and then plays frames 1 to 4, so props idle most of the time.
    */
   private static final int[] propFrames = {
      0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4
   };
   private static final int[] bananaFrames = {0, 1, 2, 3, 4, 5, 6, 7};
   private static final int[] warpFrames = {0, 1, 2, 3, 4};
   private static final String[] CHARACTER_NAMES = {"aiai", "meemee", "baby", "gongon"};
   /**
    * Shared line buffer for every menu screen. Twenty slots fit the 18 hole entries plus Back.
    */
   private static String[] menuLines = new String[20];
   /**
    * Wrapped help texts, built on demand by renderMenu and set back to null when the language
    * changes so they are wrapped again.
    */
   private static String[] controlsLines;
   private static String[] rulesLines;
   private static String[] scoringLines;
   /**
    * Splash images shown in this order on level 0; the last one leads on to the menu level.
    */
   private static final String[] SPLASH_IMAGES = {"/sega.png", "/splash.png"};
   private Font font;
   private Image[] splashImages;
   private int splashIndex;
   private int splashTime;
   /**
    * Current menu screen number. The handlers in updateMenu and the pause handling in updateGame
    * both switch on it.
    */
   private int screenId;
   private int previousScreen;
   /**
    * What the confirm screen (5) does: 0 starts a new round, 1 quits the round to the menus, and 2
    * exits the application.
    */
   private int confirmAction;
   /**
    * Set when a hole has been loaded. It makes Back on the hole and character screens ask for
    * confirmation instead of simply returning.
    */
   private boolean inGame;
   private Image clouds;
   private Image blimp;
   private Image logoTop;
   private Image logoBottom;
   /**
    * Blimp x position in fixed point, scrolled left in updateMenu and wrapped back to the right
    * edge.
    */
   private int blimpX;
   private boolean soundOn;
   private byte courseType;
   private byte hole;
   private byte character;
   /**
    * Next hole to play for each of the four course types; it is saved and offered by the Continue
    * prompt.
    */
   private byte[] savedHoles = new byte[4];
   /**
    * Best score per course type and hole (hole - 1), with bestCharacters recording who scored it.
    */
   private short[][] bestScores = new short[4][18];
   private byte[][] bestCharacters = new byte[4][18];
   /**
    * Scores of the round in progress. When a finished course beats the previous total, these are
    * copied into bestScores.
    */
   private short[][] roundScores = new short[4][18];
   private byte[][] roundCharacters = new byte[4][18];
   private MenuList menu;
   private Image[] characterImages = new Image[4];
   private Image[] characterBlinkImages = new Image[4];
   private Image arrows;
   private int cameraX;
   private int cameraY;
   /**
    * Fixed-point camera used while panning smoothly; its integer part is copied into
    * cameraX/cameraY each frame.
    */
   private int cameraXFixed;
   private int cameraYFixed;
   /**
    * Visible map area: the map size in pixels capped at the screen size.
    */
   private int viewWidth;
   private int viewHeight;
   private int mapCols;
   private int mapRows;
   private int holeHint;
   private int theme;
   private int bananaCount;
   private int targetCount;
   private int warpCount;
   private int propCount;
   /**
    * Play state to return to when the pause menu or free camera closes.
    */
   private int savedState;
   /**
    * Play phase: 0 course tour, 1 intro bounce and banana drop, 2 celebration, 3 aiming, 4 power
    * bar, 5 rolling, 6 pause menu, 7 free camera, 8 hole result, 9 course total, 10 next-hole
    * wait, 11 ball falling off, 12 power overshoot.
    */
   private int state;
   /**
    * Ball position in fixed-point map pixels.
    */
   private int ballX;
   private int ballY;
   /**
    * Where the current shot started. A ball that falls off the course is put back here.
    */
   private int startX;
   private int startY;
   private int speed;
   /**
    * Power-bar level from 0 to 102400, which is 100 << 10, so power >> 10 is a percentage.
    */
   private int power;
   private int powerStep;
   /**
    * Roll animation phase in fixed point from 0 to 12 * 1024, so rollFrame >> 10 picks one of 12
    * frames.
    */
   private int rollFrame;
   /**
    * Ball height offset in pixels. It is zero or negative, and a raised ball is drawn higher.
    */
   private int ballZ;
   private int slopeForce;
   /**
    * Shots the player may still take. Intro bananas and bananas picked up during play add to it.
    */
   private int shotsLeft;
   /**
    * Read from the hole file, then counted down to zero in state 1 as each banana is converted
    * into a shot.
    */
   private int par;
   private int blinkTimer;
   private int strokes;
   private int bounceTime;
   private int bananaDropTime;
   private int bananaDropEnd;
   private int turnSpeed;
   /**
    * Aim angle in fixed point; the byte direction is aimAngle >> 10.
    */
   private int aimAngle;
   private int turnKey;
   private int panStep;
   /**
    * White overshoot fill shown in state 12, rising to 102400 before the shot is released.
    */
   private int powerOvershoot;
   private int score;
   private int strokeBonus;
   private int shotBonus;
   private int targetBonus;
   private int bestTotal;
   /**
    * Current heading as a byte angle, which wraps naturally at 256.
    */
   private byte direction;
   private byte savedDirection;
   private byte slopeDirection;
   private int waveTime;
   private long lastTurnTime;
   private boolean holed;
   private boolean warping;
   private boolean fell;
   /**
    * Index of the warp the ball was just sent to, so that warp does not capture it again until the
    * ball has left it.
    */
   private int warpTarget;
   /**
    * One byte per 48-pixel background tile, that is, per three map columns.
    */
   private byte[] backgroundTiles;
   /**
    * One byte per 16x16 cell. The low six bits give the tile type, 0x40 mirrors it in x and 0x80
    * mirrors it in y.
    */
   private byte[] collisionMap;
   private byte[] heightMap;
   private TileAnimation tileSet;
   private Image shadow;
   private Image[] aimDots = new Image[3];
   private Image[] aimDotShadows = new Image[3];
   private Image[] targetImages = new Image[2];
   private TileAnimation[] objectSprites = new TileAnimation[10];
   private Image counterImage;
   private int counterX;
   private int counterY;
   private TileAnimation ball;
   private TileAnimation warp;
   private TileAnimation banana;
   private TileAnimation[] confetti = new TileAnimation[3];
   /**
    * Confetti particles created at the end of a hole and updated only in state 8.
    */
   private Vector particles;
   /**
    * Course objects read by loadCourse. x and y hold a top-left point, drawY is y raised by the
    * ground height, and kind means a target kind, a warp destination index or a prop sprite index.
    */
   private Marker[] targets;
   private Marker[] warps;
   private Marker[] bananas;
   private Marker[] props;
   // sine table, 256 steps per turn, values scaled by 1024
   private short[] sinTable = new short[256];
   // angle for a cosine in -1024..1024
   private byte[] acosTable = new byte[2049];
   private String leftLabel;
   private String rightLabel;
   /**
    * Position in the string table for the debug browser; onDebugKey advances it.
    */
   private int debugStringIndex = 0;
   /**
    * First visible line of a scrolling text screen; updateMenu moves it in steps of five lines.
    */
   public int scrollOffset = 0;
   public boolean scrollAtEnd = false;
   public long lastMusicCheck;
   /**
    * Pixel offset inside a tile where the ball is placed after a straight wall hit, picked by the
    * wall's mirroring.
    */
   public int[] wallOffsets = {7, 9};

   /**
    * Loads shared assets and lookup tables, restores saved settings, then starts at the splash
    * level or at the language screen.
    */
   public MiniGolfGame(MonkeyBallMiniGolfMidlet midlet, int width, int height) {
      super(midlet, width, height);
      Runtime.getRuntime().gc();
      this.arrows = GameCanvas.loadImage("/arrows.png");
      soundManager = new SoundManager();

      // Converts the per-character full power to fixed point; 140 becomes 143360.
      for (int i = 0; i < 4; ++i) {
         courseMaxPowers[i] <<= 10;
      }

      // These two limits are stored as whole numbers and moved to fixed point here.
      maxSpeed <<= 10;
      minRebound <<= 10;
      this.waveTime = 0;
      this.leftLabel = StringTable.getString(StringTable.SOFT_SELECT);
      this.rightLabel = StringTable.getString(StringTable.BACK);
      this.menu = new MenuList(this, this.arrows, this.leftLabel, this.rightLabel);
      Runtime.getRuntime().gc();
      this.font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);

      try {
         // Reads 256 big-endian shorts into sinTable, then raw bytes into acosTable.
         InputStream in = this.getClass().getResourceAsStream("/sin.bin");
         DataInputStream data = new DataInputStream(in);

         for (int i = 0; i < 256; ++i) {
            this.sinTable[i] = data.readShort();
         }

         in.close();
         InputStream tableIn = this.getClass().getResourceAsStream("/acos.bin");
         tableIn.read(this.acosTable, 0, this.acosTable.length);
         tableIn.close();
      } catch (IOException e) {
         e.printStackTrace();
      }

      // With no saved settings, sound is on, every course resumes at hole 1 and all scores are
      // cleared.
      if (!this.loadGame("MB_SETTINGS", 0)) {
         this.soundOn = true;

         for (int i = 0; i < 4; ++i) {
            this.savedHoles[i] = 1;

            for (int j = 0; j < 18; ++j) {
               this.bestScores[i][j] = 0;
               this.bestCharacters[i][j] = 0;
               this.roundScores[i][j] = 0;
               this.roundCharacters[i][j] = 0;
            }
         }
      }

      // A timestamp of 0 means the demo play timer is not running.
      timestamp = 0L;
      soundManager.setEnabled(this.soundOn);
      Runtime.getRuntime().gc();

      try {
         // A "1" in the application property shows the language chooser first. A missing property
         // makes trim throw, and the catch below treats that case the same way.
         if (midlet.getAppProperty("ms-multiLang").trim().equals("1")) {
            this.requestLevel(1, false);
            this.setScreen(18);
         } else {
            this.requestLevel(0, false);
            this.setScreen(0);
         }
      } catch (Exception e) {
         this.requestLevel(1, false);
         this.setScreen(18);
      }

      Runtime.getRuntime().gc();
   }

   /**
    * Records the new screen size and lets the menu recompute its layout.
    */
   public final void sizeChanged(int width, int height) {
      screenWidth = width;
      screenHeight = height;
      this.menu.resize();
   }

   /**
    * Resumes the current music only on the splash and menu levels.
    */
   public final void onAction() {
      if (currentLevel == 1 || currentLevel == 0) {
         soundManager.resumeCurrent();
      }
   }

   // word-wraps text into lines of at most maxChars characters, breaking at spaces and newlines
   private static String[] wrapText(String text, int maxChars) {
      // Example with maxChars 5 and "ab cd ef": "ab " fits, "cd " would make 6 and starts the next
      // line, and "ef" at the end of the text joins it, giving "ab " and "cd ef".
      Vector lines = new Vector();
      StringBuffer source = new StringBuffer(text);
      StringBuffer word = new StringBuffer();
      int pos = 0;
      boolean more = true;

      // Each pass builds one output line, starting from the word carried over from the previous
      // line.
      while (more) {
         boolean lineBreak = false;
         boolean fits = true;
         StringBuffer line = new StringBuffer(word.toString());
         int length = line.length();

         // Reads words until one does not fit, a newline is met, or the text ends.
         while (fits) {
            word = new StringBuffer("");
            int wordLength = 0;
            char ch;

            // A word includes its trailing space, so line lengths count the spaces.
            do {
               try {
                  ch = source.charAt(pos++);
               } catch (IndexOutOfBoundsException e) {
                  fits = false;
                  more = false;
                  lineBreak = true;
                  break;
               }

               // A newline ends the line without being copied; the word read so far is still
               // appended if it fits.
               if (ch == '\n') {
                  fits = false;
                  lineBreak = true;
                  break;
               }

               word.append(ch);
               ++wordLength;
            } while (ch != ' ');

            // A word that does not fit leaves the loop and is carried in word to start the next
            // line.
            if (length + wordLength > maxChars) {
               break;
            }

            line.append(word.toString());
            length += wordLength;
            word = new StringBuffer("");
         }

         // A word longer than maxChars is never split; it ends up alone on a line, possibly after
         // an empty one.
         lines.addElement(line.toString());
         // After a newline or the end of the text, a carried word that is not blank becomes its
         // own line so it is not lost.
         if (lineBreak && !word.toString().trim().equals("")) {
            lines.addElement(word.toString());
            word = new StringBuffer("");
         }
      }

      lines.trimToSize();
      String[] result = new String[lines.size()];

      for (int i = 0; i < result.length; ++i) {
         result[i] = (String) lines.elementAt(i);
      }

      return result;
   }

   /**
    * Records the previous screen, fills menuLines for the new screen, and configures the shared
    * MenuList. Screens that scroll text call it again with the same id after changing
    * scrollOffset.
    */
   private void setScreen(int screen) {
      this.previousScreen = this.screenId;
      System.out.println(screen);
      this.screenId = screen;
      // Characters per line for wrapped text, taken from the menu panel width divided by the width
      // of 'W'.
      int lineChars = this.menu.topImage.getWidth() / Font.getDefaultFont().charWidth('W') + 3;
      switch (screen) {
      case 1:
         if (GameCanvas.unlockFlag) {
            GameCanvas.unlockFlag = false;
         }

         menuLines[1] = StringTable.getString(StringTable.PLAY);
         menuLines[2] = StringTable.getString(this.soundOn ? StringTable.SOUND_ON : StringTable.SOUND_OFF);
         menuLines[3] = StringTable.getString(StringTable.HELP);
         menuLines[4] = StringTable.getString(StringTable.HIGH_SCORES);
         menuLines[5] = StringTable.getString(StringTable.EXIT);
         menuLines[0] = StringTable.getString(StringTable.GET_FULL_GAME);
         // Main menu order: the full-game offer at 0, then Play, Sound, Help, High Scores and
         // Exit; updateMenu's case 1 relies on these indices.
         this.menu.setItems(menuLines, 6, 6, true, 3, false, 0, false, true, false);
         break;
      case 2:
         this.scrollAtEnd = false;
         this.scrollOffset = 0;
         menuLines[1] = StringTable.getString(StringTable.HELP_TOPIC_CONTROLS);
         menuLines[0] = StringTable.getString(StringTable.HELP_TOPIC_RULES);
         menuLines[2] = StringTable.getString(StringTable.HELP_TOPIC_SCORING);
         menuLines[3] = StringTable.getString(StringTable.BACK);
         this.menu.setItems(menuLines, 4, 4, true, 3, false, 0, true, true, true);
         break;
      // Screen 3 (course choice for play) clears inGame and then falls through to build the same
      // four-course list as screen 10 (high scores).
      case 3:
         this.inGame = false;
      case 10:
         menuLines[0] = StringTable.getString(StringTable.COURSE_FULL);
         menuLines[1] = StringTable.getStringArg(StringTable.COURSE_FRONT, 9);
         menuLines[2] = StringTable.getStringArg(StringTable.COURSE_BACK, 9);
         menuLines[3] = StringTable.getString(StringTable.COURSE_CHALLENGE);
         menuLines[4] = StringTable.getString(StringTable.BACK);
         this.menu.setItems(menuLines, 5, 5, true, 3, false, 0, true, true, true);
         this.menu.disabled = new byte[]{1, 2, 3};
         break;
      case 4:
         menuLines[0] = StringTable.getString(StringTable.CONTINUE);
         menuLines[1] = StringTable.getString(StringTable.NEW_ROUND);
         menuLines[2] = StringTable.getString(StringTable.BACK);
         this.menu.setItems(menuLines, 3, 3, true, 3, false, 0, true, true, true);
         break;
      case 5:
         menuLines[0] = StringTable.getString(StringTable.CONFIRM_QUESTION);
         menuLines[1] = StringTable.getString(StringTable.YES);
         menuLines[2] = StringTable.getString(StringTable.NO);
         this.menu.setItems(menuLines, 3, 3, true, 3, true, 0, false, true, true);
         break;
      case 6:
         // The hole list has 18 holes plus Back at index 18. Five rows show at a time, and the
         // cursor starts on the current hole.
         for (int i = 0; i < 18; ++i) {
            menuLines[i] = StringTable.getStringArg(StringTable.HOLE_NUMBER, i + 1);
         }

         menuLines[18] = StringTable.getString(StringTable.BACK);
         this.menu.setItems(menuLines, 19, 5, true, 3, false, 0, true, true, true);
         this.menu.setCursor(this.hole - 1);
         break;
      case 7:
         // Loads par and hint for the current hole before they are shown.
         this.readHoleInfo();
         menuLines[0] = StringTable.getStringArg(StringTable.HOLE_NUMBER, this.hole);
         menuLines[1] = StringTable.getStringArg(StringTable.PAR, this.par);
         menuLines[2] = StringTable.getString(StringTable.HOLE_HINTS + this.holeHint);
         this.menu.setItems(menuLines, 3, 3, false, 0, false, 0, false, true, true);
         break;
      case 8: {
         menuLines[0] = StringTable.getString(StringTable.CHARACTER_AIAI);
         menuLines[1] = StringTable.getString(StringTable.CHARACTER_MEEMEE);
         menuLines[2] = StringTable.getString(StringTable.CHARACTER_BABY);
         menuLines[3] = StringTable.getString(StringTable.CHARACTER_GONGON);
         menuLines[4] = StringTable.getString(StringTable.BACK);
         // Shifts the items down by enough rows to leave room for the character portrait drawn
         // above them.
         int offset = (this.characterImages[0].getHeight() + 10) / this.menu.itemHeight;
         this.menu.setItems(menuLines, 5, 5, true, 11, false, offset, true, true, true);
         this.menu.disabled = new byte[]{1, 2, 3};
         this.menu.setCursor(this.character);
         break;
      }
      case 9: {
         // Picks the info text for the highlighted character and wraps it to the panel width.
         String[] lines = wrapText(StringTable.getString(new short[]{
            StringTable.CHARACTER_AIAI_INFO, StringTable.CHARACTER_MEEMEE_INFO,
            StringTable.CHARACTER_BABY_INFO, StringTable.CHARACTER_GONGON_INFO
         }[this.character]), lineChars);

         // Shows five lines starting at scrollOffset. scrollAtEnd is set once the last line is on
         // screen or the index runs past the end.
         for (int i = 0; i < 5; ++i) {
            try {
               menuLines[i] = lines[i + this.scrollOffset];
               if (i + this.scrollOffset + 1 >= lines.length) {
                  this.scrollAtEnd = true;
               }
            } catch (Exception e) {
               this.scrollAtEnd = true;
               menuLines[i] = "";
            }
         }

         // Bit 0 requests the up arrow when earlier lines exist, and bit 1 the down arrow when
         // more lines follow.
         int arrowFlags = GameCanvas.unlockFlag ? 0 : 4;
         if (this.scrollOffset > 0) {
            ++arrowFlags;
         }

         if (!this.scrollAtEnd) {
            arrowFlags += 2;
         }

         this.menu.setItems(menuLines, 5, 5, false, arrowFlags, false, 0, false, true, true);
         break;
      }
      case 11: {
         // Hole 0 is the whole-course page set up by sumBestScores, where score holds the summed
         // best total.
         if (this.hole == 0) {
            menuLines[0] = StringTable.getStringArg(StringTable.BEST_TOTAL, this.score);
            menuLines[1] = "";
            this.menu.setItems(menuLines, 2, 2, false, 3, false, 1, false, false, true);
            break;
         }

         // Shows the best score of one hole; renderMenu draws the portrait of the character who
         // scored it.
         short best = this.bestScores[this.courseType][this.hole - 1];
         menuLines[0] = StringTable.getStringArg(StringTable.BEST_HOLE, this.hole);
         menuLines[1] = StringTable.getStringArg(StringTable.BEST_SCORE, best);
         int offset = (this.characterImages[0].getHeight() + 10) / this.menu.itemHeight;
         this.menu.setItems(menuLines, 2, 2, false, 3, false, offset, false, false, true);
         break;
      }
      case 12: {
         String[] lines = wrapText(StringTable.getString(StringTable.NO_BEST_SCORES), lineChars);
         int count = 0;

         // Copies at most five wrapped lines and counts how many came from the text, so the menu
         // shows only those.
         for (int i = 0; i < 5; ++i) {
            try {
               menuLines[i] = lines[i];
            } catch (Exception e) {
               menuLines[i] = "";
            }

            if (menuLines[i] != "") {
               ++count;
            }
         }

         this.menu.setItems(menuLines, count, count, false, 0, false, 0, false, true, true);
         break;
      }
      case 13:
         menuLines[0] = StringTable.getString(StringTable.RESUME);
         menuLines[1] = StringTable.getString(this.soundOn ? StringTable.SOUND_ON : StringTable.SOUND_OFF);
         menuLines[2] = StringTable.getString(StringTable.VIEW_COURSE);
         menuLines[3] = StringTable.getString(StringTable.QUIT_ROUND);
         this.menu.setItems(menuLines, 4, 4, true, 3, false, 0, false, true, true);
         break;
      case 14:
      case 15:
      case 16: {
         // The three help screens share this code and differ only in which cached wrapped text is
         // paged through.
         for (int i = 0; i < 5; ++i) {
            try {
               if (screen == 14) {
                  menuLines[i] = controlsLines[i + this.scrollOffset];
                  if (i + this.scrollOffset + 1 >= controlsLines.length) {
                     this.scrollAtEnd = true;
                  }
               } else if (screen == 15) {
                  menuLines[i] = rulesLines[i + this.scrollOffset];
                  if (i + this.scrollOffset + 1 >= rulesLines.length) {
                     this.scrollAtEnd = true;
                  }
               } else if (screen == 16) {
                  menuLines[i] = scoringLines[i + this.scrollOffset];
                  if (i + this.scrollOffset + 1 >= scoringLines.length) {
                     this.scrollAtEnd = true;
                  }
               }
            } catch (Exception e) {
               this.scrollAtEnd = true;
               menuLines[i] = "";
            }
         }

         int arrowFlags = 0;
         if (this.scrollOffset > 0) {
            ++arrowFlags;
         }

         if (!this.scrollAtEnd) {
            arrowFlags += 2;
         }

         this.menu.setItems(menuLines, 5, 5, false, arrowFlags, false, 0, false, true, true);
         break;
      }
      case 18:
         menuLines[0] = StringTable.getString(StringTable.LANGUAGE_0);
         menuLines[1] = StringTable.getString(StringTable.LANGUAGE_1);
         menuLines[2] = StringTable.getString(StringTable.LANGUAGE_2);
         menuLines[3] = StringTable.getString(StringTable.LANGUAGE_3);
         menuLines[4] = StringTable.getString(StringTable.LANGUAGE_4);
         this.menu.setItems(menuLines, 5, 5, true, 3, false, 0, false, true, false);
         break;
      case 19: {
         // debug browser: shows the string table entry at debugStringIndex
         String text = StringTable.getString(this.debugStringIndex);
         // Entries that are long help or character texts are sent to their own screens so they
         // appear wrapped and scrollable.
         if (this.debugStringIndex == StringTable.HELP_TEXT_CONTROLS) {
            this.setScreen(14);
            break;
         }

         if (this.debugStringIndex == StringTable.HELP_TEXT_RULES) {
            this.setScreen(15);
            break;
         }

         if (this.debugStringIndex == StringTable.HELP_TEXT_SCORING) {
            this.setScreen(16);
            break;
         }

         if (this.debugStringIndex == StringTable.CHARACTER_AIAI_INFO) {
            this.character = 0;
            this.scrollAtEnd = false;
            this.scrollOffset = 0;
            this.setScreen(9);
            break;
         }

         if (this.debugStringIndex == StringTable.CHARACTER_MEEMEE_INFO) {
            this.character = 1;
            this.scrollAtEnd = false;
            this.scrollOffset = 0;
            this.setScreen(9);
            break;
         }

         if (this.debugStringIndex == StringTable.CHARACTER_BABY_INFO) {
            this.character = 2;
            this.scrollAtEnd = false;
            this.scrollOffset = 0;
            this.setScreen(9);
            break;
         }

         if (this.debugStringIndex == StringTable.CHARACTER_GONGON_INFO) {
            this.character = 3;
            this.scrollAtEnd = false;
            this.scrollOffset = 0;
            this.setScreen(9);
            break;
         }

         // Any other entry is shown unwrapped as the first of five lines.
         String[] lines = new String[]{text, "", "", "", ""};
         this.menu.setItems(lines, 5, 5, false, 0, false, 0, false, true, true);
         break;
      }
      case 20: {
         // Seconds shown are the full demo time before the timer starts, and the time remaining
         // after.
         int seconds = timestamp == 0L ? demoTime / 1000 : (int) (timestamp / 1000L);
         String[] lines = wrapText(demoPlays != -1
            ? StringTable.getStringArgs(StringTable.DEMO_PLAYS_LEFT, demoPlays, seconds)
            : StringTable.getStringArg(StringTable.DEMO_TIME_LEFT, seconds), lineChars);
         int count = 0;

         for (int i = 0; i < 5; ++i) {
            try {
               menuLines[i] = lines[i];
            } catch (Exception e) {
               menuLines[i] = "";
            }

            if (menuLines[i] != "") {
               ++count;
            }
         }

         this.menu.setItems(menuLines, count, count, false, 0, false, 0, false, true, true);
         break;
      }
      case 21: {
         String[] lines = wrapText(StringTable.getString(StringTable.DEMO_OVER), lineChars);
         int count = 0;

         for (int i = 0; i < 5; ++i) {
            try {
               menuLines[i] = lines[i];
            } catch (Exception e) {
               menuLines[i] = "";
            }

            if (menuLines[i] != "") {
               ++count;
            }
         }

         this.menu.setItems(menuLines, count, count, false, 0, false, 0, false, true, true);
         break;
      }
      default:
         break;
      }

      // Only the demo-over screen labels the right soft key Exit.
      if (this.screenId == 21) {
         this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.EXIT);
      } else {
         this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.BACK);
      }
   }

   /**
    * Loads the assets for a level and resets its state; unloadLevel releases the same assets.
    */
   public final void loadLevel(int level) throws IOException {
      this.blinkTimer = 0;
      switch (level) {
      // Level 0 loads the splash images and restarts at the first one.
      case 0:
         this.splashImages = new Image[SPLASH_IMAGES.length];

         for (int i = 0; i < SPLASH_IMAGES.length; ++i) {
            this.splashImages[i] = GameCanvas.loadImage(SPLASH_IMAGES[i]);
         }

         this.splashIndex = 0;
         this.splashTime = 0;
         return;
      case 1:
         Runtime.getRuntime().gc();
         this.clouds = GameCanvas.loadImage("/clouds.png");
         this.blimp = GameCanvas.loadImage("/blimb.png");
         this.logoTop = GameCanvas.loadImage("/logo1.png");
         this.logoBottom = GameCanvas.loadImage("/logo2.png");

         for (int i = 0; i < 4; ++i) {
            this.characterImages[i] = GameCanvas.loadImage("/" + CHARACTER_NAMES[i] + "0.png");
            this.characterBlinkImages[i] = GameCanvas.loadImage("/" + CHARACTER_NAMES[i] + "1.png");
         }

         // Entering the menus frees the in-game sounds and starts the menu music, unless that
         // music is already playing.
         if (!soundManager.isPlaying(0)) {
            soundManager.releaseSound(3);
            soundManager.releaseSound(1);
            soundManager.releaseSound(6);
            soundManager.releaseSound(5);
            soundManager.playSound(0);
         }

         // The blimp starts mid-screen in fixed point.
         this.blimpX = screenWidth / 2 << 10;
         Runtime.getRuntime().gc();
         if (this.screenId == 21) {
            this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.EXIT);
            return;
         }

         this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.BACK);
         return;
      case 2: {
         Runtime.getRuntime().gc();
         // Level 2 resets the per-hole counters, then loadCourse reads the map, the start point
         // and the objects.
         this.shotsLeft = 0;
         this.strokes = 0;
         this.targetBonus = 0;
         this.score = 0;
         this.holed = false;
         this.loadCourse();
         this.ball = new TileAnimation(GameCanvas.loadImage("/balls.png"), 12, 12);
         // The ball sprite is 12 pixels square and is drawn 6 pixels left of and 9 pixels above
         // the ball point.
         this.ball.setPosition((this.ballX >> 10) - 6, (this.ballY >> 10) - 9, this.ballZ);
         this.tileSet = new TileAnimation(GameCanvas.loadImage("/tiles" + (this.theme + 1) + ".png"), 48, 16);

         for (int i = 0; i < 3; ++i) {
            this.confetti[i] = new TileAnimation(GameCanvas.loadImage("/confetti" + (i + 1) + ".png"), 8, 8);
         }

         this.particles = new Vector();
         this.banana = new TileAnimation(GameCanvas.loadImage("/banana.png"), 16, 16);
         this.banana.setSequence(bananaFrames, 10);
         this.shadow = GameCanvas.loadImage("/shadow.png");

         for (int i = 0; i < 3; ++i) {
            this.aimDots[i] = GameCanvas.loadImage("/aim" + (i + 1) + ".png");
            this.aimDotShadows[i] = GameCanvas.loadImage("/aim" + (i + 1) + "_shadow.png");
         }

         for (int i = 0; i < 4; ++i) {
            // In play the four portrait slots hold four poses of the chosen character: 0 base, 1
            // blink, and 2 or 3 for a holed or failed result.
            this.characterImages[i] = GameCanvas.loadImage("/" + CHARACTER_NAMES[this.character] + i + ".png");
         }

         // Object 4 is 32x32 and is loaded per theme; the others are shared images, 16 wide and 16
         // or 24 tall.
         char[] objectWidths = {16, 16, 16, 16, 32, 16, 16, 16, 16, 16};
         char[] objectHeights = {16, 16, 16, 16, 32, 24, 24, 24, 24, 24};

         for (int i = 0; i < 10; ++i) {
            if (i == 4) {
               this.objectSprites[i] = new TileAnimation(
                  GameCanvas.loadImage("/object" + i + "_" + (this.theme + 1) + ".png"), objectWidths[i], objectHeights[i]
               );
            } else {
               this.objectSprites[i] = new TileAnimation(
                  GameCanvas.loadImage("/object" + i + ".png"), objectWidths[i], objectHeights[i]
               );
            }
         }

         // Objects 0 to 3 loop four frames; objects 5 to 9 use the idle-then-play prop sequence.
         this.objectSprites[0].setSequence(objectFrames, 10);
         this.objectSprites[1].setSequence(objectFrames, 10);
         this.objectSprites[2].setSequence(objectFrames, 10);
         this.objectSprites[3].setSequence(objectFrames, 10);
         this.objectSprites[5].setSequence(propFrames, 10);
         this.objectSprites[6].setSequence(propFrames, 10);
         this.objectSprites[7].setSequence(propFrames, 10);
         this.objectSprites[8].setSequence(propFrames, 10);
         this.objectSprites[9].setSequence(propFrames, 10);
         this.waveTime = 0;
         this.panStep = 0;
         this.targetImages[0] = GameCanvas.loadImage("/target1.png");
         this.targetImages[1] = GameCanvas.loadImage("/target2.png");
         this.warp = new TileAnimation(GameCanvas.loadImage("/warp" + (this.theme + 1) + ".png"), 24, 24);
         this.warp.setSequence(warpFrames, 10);
         this.counterImage = GameCanvas.loadImage("/canvas_counter.png");
         // The shot counter sits 2 pixels in from the top-right corner.
         this.counterX = screenWidth - this.counterImage.getWidth() - 2;
         this.counterY = 2;
         // Sets up aiming from the start direction read from the hole file.
         this.resetBall();
         this.bounceTime = 0;
         this.bananaDropTime = 0;

         // Finds where the drop curve first touches the ground (index 15) and stores 16 << 10 as
         // the banana drop end.
         for (int i = 0; i < bounceHeights.length; ++i) {
            if (bounceHeights[i] == 0) {
               this.bananaDropEnd = i + 1 << 10;
               break;
            }
         }

         this.cameraX = 0;
         this.cameraY = 0;
         this.cameraXFixed = 0;
         this.cameraYFixed = 0;
         // Play starts with the course tour in state 0.
         this.inGame = true;
         this.state = 0;
         this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.SOFT_MENU);
         Runtime.getRuntime().gc();
         break;
      }
      default:
         break;
      }
   }

   /**
    * Drops every reference loadLevel created for the level so memory can be reclaimed. Animated
    * sprites are disposed first.
    */
   public final void unloadLevel(int level) {
      switch (level) {
      case 0:
         for (int i = 0; i < this.splashImages.length; ++i) {
            this.splashImages[i] = null;
         }

         this.splashImages = null;
         return;
      case 1:
         Runtime.getRuntime().gc();
         this.clouds = null;
         this.blimp = null;
         this.logoTop = null;
         this.logoBottom = null;

         for (int i = 0; i < 4; ++i) {
            this.characterImages[i] = null;
            this.characterBlinkImages[i] = null;
         }

         Runtime.getRuntime().gc();
         break;
      case 2:
         Runtime.getRuntime().gc();

         // Only the first bananaCount slots can hold bananas, because collected ones are swapped
         // to the end and cleared.
         for (int i = 0; i < this.bananaCount; ++i) {
            this.bananas[i] = null;
         }

         this.bananas = null;
         this.targetImages[0] = null;
         this.targetImages[1] = null;
         this.counterImage = null;

         for (int i = 0; i < 10; ++i) {
            this.objectSprites[i].dispose();
            this.objectSprites[i] = null;
         }

         for (int i = 0; i < this.propCount; ++i) {
            this.props[i] = null;
         }

         this.props = null;

         for (int i = 0; i < this.targetCount; ++i) {
            this.targets[i] = null;
         }

         this.targets = null;
         this.warp.dispose();
         this.warp = null;

         for (int i = 0; i < this.warpCount; ++i) {
            this.warps[i] = null;
         }

         this.warps = null;
         this.particles.removeAllElements();
         this.particles = null;

         for (int i = 0; i < 3; ++i) {
            this.confetti[i].dispose();
            this.confetti[i] = null;
         }

         this.tileSet.dispose();
         this.tileSet = null;
         this.ball.dispose();
         this.ball = null;

         for (int i = 0; i < 3; ++i) {
            this.aimDots[i] = null;
            this.aimDotShadows[i] = null;
         }

         for (int i = 0; i < 4; ++i) {
            this.characterImages[i] = null;
         }

         this.banana.dispose();
         this.banana = null;
         this.shadow = null;
         this.backgroundTiles = null;
         this.collisionMap = null;
         this.heightMap = null;
         Runtime.getRuntime().gc();
         break;
      default:
         return;
      }
   }

   /**
    * Updates the stored labels as well as the menu, because renderGame draws leftLabel and
    * rightLabel itself.
    */
   private void setSoftKeys(int leftId, int rightId) {
      this.leftLabel = StringTable.getString(leftId);
      this.rightLabel = StringTable.getString(rightId);
      this.menu.setLabels(this.leftLabel, this.rightLabel);
   }

   /**
    * Advances the current level by dt: splash timing, menu handling, or the play state machine
    * followed by the camera, animations and shared timers.
    */
   public final void updateGame(int dt) {
      switch (currentLevel) {
      case 0:
         this.splashTime += dt;
         // Each splash shows for up to 3000 dt units; key bit 1 skips it after 500.
         if (this.splashTime > 3000 || this.splashTime > 500 && (pressedKeys & 1) > 0) {
            this.splashTime = 0;
            if (this.splashIndex == this.splashImages.length - 1) {
               this.requestLevel(1, false);
            } else {
               ++this.splashIndex;
            }
         }
         break;
      case 1:
         this.updateMenu(dt);
         break;
      case 2:
         // Key bit 2 opens the pause menu, but only while aiming, charging or rolling.
         if ((pressedKeys & 2) > 0) {
            switch (this.state) {
            case 3:
            case 4:
            case 5:
               this.setScreen(13);
               this.savedState = this.state;
               this.state = 6;
               pressedKeys = 0;
               break;
            default:
               break;
            }
         }

         // In the demo the play timer runs only in the interactive states, so tours, results and
         // menus do not use it up.
         if (!fullVersion) {
            switch (this.state) {
            case 3:
            case 4:
            case 5:
            case 7:
            case 12:
               if (demoTime != -1) {
                  // The timer decreases by the frame time and stops at 0. The next frame with
                  // timestamp at 0 ends the demo.
                  if (timestamp > 0L) {
                     timestamp -= frameDelta;
                     if (timestamp < 0L) {
                        timestamp = 0L;
                     }
                     break;
                  }

                  // Time is up: the demo-over screen is shown and the game returns to the menu
                  // level.
                  this.setScreen(21);
                  this.requestLevel(1, false);
               }
               break;
            default:
               break;
            }
         }

         // Key bit 0x40 opens the free camera, which starts from the current view.
         if ((pressedKeys & 0x40) > 0) {
            switch (this.state) {
            case 3:
            case 4:
            case 5:
               this.savedState = this.state;
               this.state = 7;
               // The free camera continues from the follow camera's position, converted to fixed
               // point.
               this.cameraXFixed = this.cameraX << 10;
               this.cameraYFixed = this.cameraY << 10;
               pressedKeys = 0;
               break;
            default:
               break;
            }
         }

         handleState: {
            switch (this.state) {
            case 0: {
               // camera tour around the course before the first shot
               int step = dt * 80;
               // The tour pans right to the map edge, then down, then left, then up, and repeats
               // until fire is pressed.
               switch (this.panStep) {
               case 0: {
                  // The rightmost camera x is the map width minus the view width, in fixed point.
                  int limit = this.mapCols * 16 - this.viewWidth << 10;
                  if (this.cameraXFixed < limit - step) {
                     this.cameraXFixed += step;
                  } else {
                     this.cameraXFixed = limit;
                     ++this.panStep;
                  }
                  break;
               }
               case 1: {
                  int limit = this.mapRows * 16 - this.viewHeight << 10;
                  if (this.cameraYFixed < limit - step) {
                     this.cameraYFixed += step;
                  } else {
                     this.cameraYFixed = limit;
                     ++this.panStep;
                  }
                  break;
               }
               case 2:
                  if (this.cameraXFixed > step) {
                     this.cameraXFixed -= step;
                  } else {
                     this.cameraXFixed = 0;
                     ++this.panStep;
                  }
                  break;
               case 3:
                  if (this.cameraYFixed > step) {
                     this.cameraYFixed -= step;
                  } else {
                     this.cameraYFixed = 0;
                     this.panStep = 0;
                  }
                  break;
               default:
                  break;
               }

               // Fire ends the tour: the menu music is freed, the shot and bounce sounds are
               // loaded, and the intro bounce starts.
               if ((pressedKeys & 1) != 0) {
                  soundManager.releaseSound(0);
                  soundManager.loadSound(3);
                  soundManager.loadSound(1);
                  this.state = 1;
               }

               if ((pressedKeys & 2) != 0) {
                  this.setScreen(13);
                  this.savedState = this.state;
                  this.state = 6;
                  pressedKeys = 0;
               }

               // The integer camera used for drawing is the fixed-point camera without its
               // fraction.
               this.cameraX = this.cameraXFixed >> 10;
               this.cameraY = this.cameraYFixed >> 10;
               break handleState;
            }
            case 1:
               // The ball drops along bounceHeights until index 30; 30720 is 30 << 10.
               if (this.bounceTime < 30720) {
                  // A zero entry means the ball is touching the ground, so the bounce sound plays.
                  if (bounceHeights[this.bounceTime >> 10] == 0) {
                     soundManager.playSound(1);
                  }

                  this.bounceTime += dt * 15;
                  // Clamped so that bounceTime >> 10 never exceeds 30, the last index.
                  if (this.bounceTime >= 31744) {
                     this.bounceTime = 31743;
                  }
                  break handleState;
               }

               // One banana falls for each point of par. Each landing moves one point from par
               // into shotsLeft, so par 3 gives 3 shots.
               if (this.par > 0) {
                  // The banana falls along the same curve until the entry before bananaDropEnd,
                  // which is the first ground contact.
                  if (this.bananaDropTime < this.bananaDropEnd - 1024) {
                     this.bananaDropTime += dt * 15;
                     if (this.bananaDropTime >= this.bananaDropEnd) {
                        this.bananaDropTime = this.bananaDropEnd - 1;
                     }
                     break handleState;
                  }

                  soundManager.playSound(3);
                  --this.par;
                  ++this.shotsLeft;
                  // Later bananas start at index 10 (height -12), so after the first they make a
                  // short hop instead of a full drop.
                  this.bananaDropTime = 10240;
                  break handleState;
               }

               // All shots are granted, so aiming begins.
               this.state = 3;
               break handleState;
            case 2:
               // Plays the celebration bounce up to index 19, then starts the confetti and shows
               // the result in state 8.
               if (this.bounceTime < 19456) {
                  if (celebrateHeights[this.bounceTime >> 10] == 0) {
                     soundManager.playSound(1);
                  }

                  this.bounceTime += dt * 15;
                  if (this.bounceTime >= 20480) {
                     this.bounceTime = 20479;
                  }
               } else {
                  soundManager.releaseSound(3);
                  soundManager.releaseSound(1);
                  soundManager.playSound(6);
                  this.spawnConfetti(50);
                  this.state = 8;
               }

               // Full-power speed makes updateRoll spin the ball quickly during the celebration.
               this.speed = courseMaxPowers[this.character];
               this.updateRoll(dt);
               break handleState;
            case 3:
               break;
            case 4:
               // The power bar moves by powerStep per dt unit and reverses at 0 and at 102400.
               this.power += dt * this.powerStep;
               if (this.power > 102400) {
                  this.powerStep = -this.powerStep;
                  this.power = 102400;
               }

               if (this.power < 0) {
                  this.powerStep = -this.powerStep;
                  this.power = 0;
               }

               // Speed is the bar percentage times full power. At 50 percent with 143360 as full
               // power this gives 71680.
               this.speed = (this.power >> 10) * courseMaxPowers[this.character] / 100;
               if ((pressedKeys & 1) != 0) {
                  this.state = 5;
                  ++this.strokes;
                  --this.shotsLeft;
                  // Releasing above 95 percent triggers the overshoot in state 12, which adds
                  // speed before the ball rolls.
                  if (this.power >> 10 > 95) {
                     soundManager.playSound(7);
                     this.state = 12;
                     this.power = 102400;
                     this.powerStep = Math.abs(this.powerStep);
                     this.powerOvershoot = 0;
                  }
                  break handleState;
               }

               // The power bar only breaks out of the switch, so the aiming code below still runs
               // and the aim can turn while charging.
               this.updateRoll(dt);
               break;
            case 5: {
               // Caps any speed gained from slopes or bumpers.
               if (this.speed > maxSpeed) {
                  this.speed = maxSpeed;
               }

               // Distance covered this frame in fixed-point pixels.
               int move = dt * this.speed >> 10;
               // The sine table shifted by 64 steps gives the cosine; y uses the negated sine
               // because screen y grows downward.
               int dx = this.sinTable[this.direction + 64 & 0xff] * move >> 10;
               int dy = -this.sinTable[this.direction & 0xff] * move >> 10;
               // On a slope the push vector is added to the motion. The speed and heading are then
               // recomputed from the combined step.
               if (this.slopeForce > 0) {
                  int push = dt * this.slopeForce >> 10;
                  dx += this.sinTable[this.slopeDirection + 64 & 0xff] * push >> 10;
                  dy += -this.sinTable[this.slopeDirection & 0xff] * push >> 10;
                  // Length of the combined step. Each square is shifted back by 10 so the sum
                  // stays in fixed point.
                  this.speed = sqrt((dx * dx >> 10) + (dy * dy >> 10));
                  if (this.speed > 0) {
                     // Cosine of the new heading as dx over the step length; acos gives an angle
                     // from 0 to 128, and a downward step makes it negative.
                     int cos = (dx << 10) / this.speed;
                     if (dy < 0) {
                        this.direction = (byte) this.angleFromCos(cos);
                     } else {
                        this.direction = (byte) -this.angleFromCos(cos);
                     }
                  }

                  // Converts the step length back into speed per dt unit.
                  this.speed = (this.speed << 10) / dt;
               } else {
                  // With no slope, friction slows the ball, and below minSpeed it stops.
                  this.speed -= dt * courseFrictions[this.character];
                  if (this.speed < minSpeed) {
                     this.speed = 0;
                  }
               }

               // The previous position is kept so a blocked move can be pulled back.
               int oldX = this.ballX;
               int oldY = this.ballY;
               this.ballX += dx;
               this.ballY += dy;
               // Cells are 16 pixels, so an x of 40 pixels falls in column 2.
               int col = (this.ballX >> 10) / 16;
               int row = (this.ballY >> 10) / 16;
               byte tile = this.collisionMap[row * this.mapCols + col];
               if ((tile & 0x3f) == 1) {
                  // blocked tile: step back halfway until the ball is on a free tile; off the
                  // course (type 0) it goes back to where it was
                  int type = tile & 0x3f;

                  do {
                     if (type == 0) {
                        this.ballX = oldX;
                        this.ballY = oldY;
                        break;
                     }

                     this.ballX = this.ballX + oldX >> 1;
                     this.ballY = this.ballY + oldY >> 1;
                     col = (this.ballX >> 10) / 16;
                     row = (this.ballY >> 10) / 16;
                     tile = this.collisionMap[row * this.mapCols + col];
                     type = tile & 0x3f;
                  } while (type == 1 || type == 0);
               }

               // tileX and tileY are the ball's pixel offsets inside its cell, from 0 to 15.
               int x = this.ballX >> 10;
               int y = this.ballY >> 10;
               int tileX = x & 0xf;
               int tileY = y & 0xf;
               // A wall or corner hit may move the ball, so its cell is read again before the
               // slope is applied.
               if (this.checkCollision(tileX, tileY, tile, col, row)) {
                  GameCanvas.log("Collided with object!");
                  x = this.ballX >> 10;
                  y = this.ballY >> 10;
                  tileX = x & 0xf;
                  tileY = y & 0xf;
                  int newCol = (this.ballX >> 10) / 16;
                  int newRow = (this.ballY >> 10) / 16;
                  tile = this.collisionMap[newRow * this.mapCols + newCol];
               }

               // The slope is applied to the cell where the ball ended up, which also updates
               // ballZ.
               this.applySlope(x, y, tileX, tileY, tile);
               this.updateRoll(dt);

               // Iterates backwards so the last banana, swapped into a collected slot, has already
               // been checked.
               for (int i = this.bananaCount - 1; i >= 0; --i) {
                  int bx = this.bananas[i].x + 7 - x;
                  int by = this.bananas[i].y + 10 - y;
                  // Collects a banana when the ball is within 12 pixels of its centre (144 = 12
                  // squared). Markers store the centre minus 7 in x and 10 in y.
                  if (bx * bx + by * by < 144) {
                     soundManager.playSound(3);
                     this.bananas[i] = null;
                     // Removes the banana by moving the last one into its slot and shrinking the
                     // count.
                     if (i != this.bananaCount - 1) {
                        this.bananas[i] = this.bananas[this.bananaCount - 1];
                        this.bananas[this.bananaCount - 1] = null;
                     }

                     ++this.shotsLeft;
                     --this.bananaCount;
                  }
               }

               // Targets and warps are ignored once the ball has been captured.
               if (!this.holed) {
                  for (int i = 0; i < this.targetCount; ++i) {
                     Marker target = this.targets[i];
                     int kind = target.kind;
                     int radius = targetRadii[kind];
                     // Target centre is its top-left point plus the radius; the ball must be
                     // strictly inside the circle.
                     int tx = target.x + radius - x;
                     int ty = target.y + radius - y;
                     if (tx * tx + ty * ty >= radius * radius) {
                        continue;
                     }

                     // Over a target the ball loses extra speed. Only a slow ball stops and scores
                     // that kind's bonus, and only the first overlapping target is checked.
                     this.speed -= dt * obstacleDrain;
                     if (this.speed < minSpeed) {
                        this.speed = 0;
                        this.holed = true;
                        this.targetBonus = targetBonuses[kind];
                     }
                     break;
                  }

                  // Warps with a kind of 0 or more send the ball to the warp at that index. Warps
                  // with a negative kind are never tested as entrances.
                  for (int i = 0; i < this.warpCount; ++i) {
                     if (this.warps[i].kind >= 0) {
                        int wx = this.warps[i].x + 12 - x;
                        int wy = this.warps[i].y + 12 - y;
                        if (wx * wx + wy * wy < 256) {
                           // A ball just delivered to this warp is not captured again. The loop
                           // still breaks, so other warps are not tested this frame.
                           if (!this.warping) {
                              this.speed -= dt * obstacleDrain;
                              if (this.speed < minSpeed) {
                                 int destination = this.warps[i].kind;
                                 this.warping = true;
                                 this.warpTarget = destination;
                                 // The ball lands on the destination's centre with its current
                                 // speed.
                                 x = this.warps[destination].x + 12;
                                 y = this.warps[destination].y + 12;
                                 this.ballX = x << 10;
                                 this.ballY = y << 10;
                              }
                           }
                           break;
                        }

                        // Once the ball is outside its destination warp, that warp may capture it
                        // again.
                        if (this.warping && i == this.warpTarget) {
                           this.warping = false;
                           this.warpTarget = -1;
                        }
                     }
                  }
               }

               // The sprite uses the same 6 and 9 pixel offsets as when the level was loaded.
               this.ball.setPosition(x - 6, y - 9, this.ballZ);
               // The shot ends only when the ball has stopped and no slope is pushing it.
               if (this.speed == 0 && this.slopeForce == 0) {
                  this.savedDirection = this.direction;
                  // A ball that went off the course is shown falling from above the screen in
                  // state 11, with the ball-lost message.
                  if (this.fell) {
                     this.cameraXFixed = 0;
                     this.cameraYFixed = 0;
                     this.cameraX = 0;
                     this.cameraY = 0;
                     this.ballX = (screenWidth >> 1) - 6 << 10;
                     this.ballY = -12288;
                     this.direction = -128;
                     this.speed = courseMaxPowers[this.character];
                     this.ball.setPosition(this.ballX >> 10, this.ballY >> 10, 0);
                     menuLines[0] = StringTable.getString(StringTable.BALL_LOST);
                     menuLines[1] = "";
                     this.menu.setItems(menuLines, 2, 2, false, 0, false, 1, false, false, false);
                     this.state = 11;
                  } else if (!this.finishHole()) {
                     // The hole continues, so the ball is set up for the next aim from where it
                     // stopped.
                     this.resetBall();
                  }
               }
               break handleState;
            }
            case 6:
               // In the pause state the menu decides the next step: screen 5 is the quit
               // confirmation and screen 13 is the pause menu.
               switch (this.screenId) {
               case 5:
                  switch (this.menu.handleCommands(dt, pressedKeys)) {
                  case -2:
                  case 2:
                     this.setScreen(13);
                     break;
                  case 1:
                     // Quitting returns to the hole list for challenge holes and to the main menu
                     // otherwise.
                     this.setScreen(this.courseType == 3 ? 6 : 1);
                     this.requestLevel(1, false);
                     break;
                  default:
                     break;
                  }
                  break;
               case 13:
                  // Pause menu order: Resume, Sound, View course, Quit.
                  switch (this.menu.handleCommands(dt, pressedKeys)) {
                  case -2:
                  case 0:
                     this.state = this.savedState;
                     this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.SOFT_MENU);
                     break;
                  case 1:
                     // The sound setting is saved immediately, and turning sound off also frees
                     // every loaded sound.
                     this.soundOn = !this.soundOn;
                     soundManager.setEnabled(this.soundOn);
                     if (!this.soundOn) {
                        soundManager.releaseAll();
                     }

                     this.setScreen(13);
                     this.saveGame("MB_SETTINGS", 0);
                     break;
                  case 2:
                     this.state = 7;
                     this.cameraXFixed = this.cameraX << 10;
                     this.cameraYFixed = this.cameraY << 10;
                     break;
                  // Quitting asks for confirmation with action 1.
                  case 3:
                     soundManager.releaseAll();
                     this.confirmAction = 1;
                     this.setScreen(5);
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }
               break handleState;
            case 7: {
               // free camera over the course
               int step = dt * 80;
               // Arrow keys move the camera at 80/1024 pixels per dt unit, clamped to the map
               // edges.
               if ((keyState & 8) > 0) {
                  if (this.cameraXFixed > step) {
                     this.cameraXFixed -= step;
                  } else {
                     this.cameraXFixed = 0;
                  }
               } else if ((keyState & 4) > 0) {
                  int limit = this.mapCols * 16 - this.viewWidth << 10;
                  if (this.cameraXFixed < limit - step) {
                     this.cameraXFixed += step;
                  } else {
                     this.cameraXFixed = limit;
                  }
               }

               if ((keyState & 0x10) > 0) {
                  if (this.cameraYFixed > step) {
                     this.cameraYFixed -= step;
                  } else {
                     this.cameraYFixed = 0;
                  }
               } else if ((keyState & 0x20) > 0) {
                  int limit = this.mapRows * 16 - this.viewHeight << 10;
                  if (this.cameraYFixed < limit - step) {
                     this.cameraYFixed += step;
                  } else {
                     this.cameraYFixed = limit;
                  }
               }

               // Fire, the soft key or the view key returns to the saved state.
               if ((pressedKeys & 0x43) != 0) {
                  this.state = this.savedState;
                  this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.SOFT_MENU);
               }

               this.cameraX = this.cameraXFixed >> 10;
               this.cameraY = this.cameraYFixed >> 10;
               break handleState;
            }
            case 8:
               // Waits for any menu command on the hole result, then shows the score breakdown.
               if (this.menu.handleCommands(dt, pressedKeys) != -1) {
                  // A challenge hole that was not holed returns straight to the hole list.
                  if (this.courseType == 3 && !this.holed) {
                     this.setScreen(6);
                     this.requestLevel(1, false);
                     break handleState;
                  }

                  // When the score is positive, the stroke, leftover-shot and target bonuses are
                  // listed with the hole total.
                  if (this.score > 0) {
                     menuLines[0] = StringTable.getStringArgs(
                        this.strokes == 1 ? StringTable.STROKE_BONUS_ONE : StringTable.STROKE_BONUS_MANY,
                        this.strokes, this.strokeBonus
                     );
                     menuLines[1] = StringTable.getStringArgs(
                        this.shotsLeft == 1 ? StringTable.SHOT_BONUS_ONE : StringTable.SHOT_BONUS_MANY,
                        this.shotsLeft, this.shotBonus
                     );
                     menuLines[2] = StringTable.getStringArg(StringTable.TARGET_BONUS, this.targetBonus);
                     menuLines[3] = "";
                     menuLines[4] = StringTable.getStringArg(StringTable.HOLE_SCORE, this.score);
                     this.menu.setItems(menuLines, 5, 5, false, 0, false, 0, false, true, false);
                  } else {
                     menuLines[0] = StringTable.getStringArg(StringTable.HOLE_SCORE, this.score);
                     menuLines[1] = "";
                     this.menu.setItems(menuLines, 2, 2, false, 0, false, 1, false, true, false);
                  }

                  this.state = 9;
               }

               // Confetti keeps moving while the result is shown.
               for (int i = 0; i < this.particles.size(); ++i) {
                  ((Floater) this.particles.elementAt(i)).update(dt);
               }
               break handleState;
            case 9:
               if (this.menu.handleCommands(dt, pressedKeys) != -1) {
                  // Course total is the sum of this round's scores up to the current hole.
                  int total = this.courseTotal(this.courseType, this.hole, false);
                  menuLines[0] = StringTable.getString(StringTable.COURSE_TOTAL);
                  menuLines[1] = "" + total;
                  menuLines[2] = "";
                  // Compares the round total with the best total over the same holes. For example,
                  // a best of 300 and a total of 250 shows 50 with the below-best text; with no
                  // best yet, only the total is shown.
                  if (this.bestTotal == 0) {
                     menuLines[0] = "";
                     menuLines[1] = StringTable.getString(StringTable.COURSE_TOTAL);
                     menuLines[2] = "";
                     menuLines[3] = "" + total;
                     menuLines[4] = "";
                  } else if (this.bestTotal == total) {
                     menuLines[3] = "";
                     menuLines[4] = StringTable.getString(StringTable.SCORE_EQUALS_BEST);
                  } else if (this.bestTotal > total) {
                     menuLines[3] = "" + (this.bestTotal - total);
                     menuLines[4] = StringTable.getString(StringTable.SCORE_BELOW_BEST);
                  } else {
                     menuLines[3] = "" + (total - this.bestTotal);
                     menuLines[4] = StringTable.getString(StringTable.SCORE_ABOVE_BEST);
                  }

                  // Hole ranges by course type: 0 plays 1 to 18, 1 plays 1 to 9, 2 plays 10 to 18,
                  // and 3 is a single chosen hole.
                  int first = 1 + (this.courseType == 2 ? 9 : 0);
                  int last = 18 / (this.courseType == 1 ? 2 : 1);
                  // After the last hole of a full course, a higher total replaces the stored best
                  // scores and characters for every hole of that course.
                  if (this.hole == last && this.courseType != 3 && total > this.bestTotal) {
                     for (int i = first; i <= last; ++i) {
                        this.bestScores[this.courseType][i - 1] = this.roundScores[this.courseType][i - 1];
                        this.bestCharacters[this.courseType][i - 1] = this.roundCharacters[this.courseType][i - 1];
                     }
                  }

                  this.menu.setItems(menuLines, 5, 5, false, 0, false, 0, false, true, false);
                  this.state = 10;
               }
               break handleState;
            case 10:
               if (this.menu.handleCommands(dt, pressedKeys) != -1) {
                  int next;
                  // Challenge holes go back to the hole list instead of moving on.
                  if (this.courseType == 3) {
                     next = 6;
                  } else {
                     byte playedHole = this.hole;
                     int last = 18 / (this.courseType == 1 ? 2 : 1);
                     // Moves to the next hole and wraps to 1 after the last.
                     if (this.hole < last) {
                        this.hole = (byte) (this.hole + 1);
                     } else {
                        this.hole = 1;
                     }

                     // Saves the next hole so Continue resumes there.
                     this.savedHoles[this.courseType] = this.hole;
                     this.saveGame("MB_SETTINGS", 0);
                     // Finishing a course shows its summed best scores; otherwise the next hole's
                     // info screen is shown.
                     if (playedHole == last) {
                        this.sumBestScores();
                        next = 11;
                     } else {
                        next = 7;
                     }
                  }

                  this.setScreen(next);
                  this.requestLevel(1, false);
               }
               break handleState;
            case 11: {
               // ball fell off the course: let it drop off screen, then put it back
               this.menu.handleCommands(dt, pressedKeys);
               // The camera moves down at 120 and the ball falls at 80 (per 1024 dt units), so the
               // ball drops out of view.
               this.cameraYFixed += dt * 120;
               this.cameraX = this.cameraXFixed >> 10;
               this.cameraY = this.cameraYFixed >> 10;
               this.ballY += dt * 80;
               this.updateRoll(dt);
               this.ball.setPosition(this.ballX >> 10, this.ballY >> 10, 0);
               // Once the ball is 18 pixels below the screen, it returns to the shot's start point
               // at that spot's height.
               if (this.ballY >> 10 > screenHeight + 18) {
                  this.ballX = this.startX;
                  this.ballY = this.startY;
                  int x = this.ballX >> 10;
                  int y = this.ballY >> 10;
                  this.ballZ = this.heightAt(x, y);
                  this.ball.setPosition(x - 6, y - 9, this.ballZ);
                  // A lost ball still uses up its shot, so finishHole decides whether the hole
                  // ends.
                  if (!this.finishHole()) {
                     this.resetBall();
                  }
               }
               break handleState;
            }
            case 12:
               if (this.powerOvershoot < 102400) {
                  // The overshoot fill grows at twice the power-bar rate.
                  this.powerOvershoot += this.powerStep * dt << 1;
                  if (this.powerOvershoot > 102400) {
                     this.powerOvershoot = 102400;
                  }
               } else {
                  // After the overshoot the ball rolls with 5 percent more speed; 143360 becomes
                  // 150528, still under maxSpeed.
                  this.state = 5;
                  this.speed += this.speed / 20;
               }

               this.updateRoll(dt);
               break handleState;
            default:
               break handleState;
            }

            // aiming: left/right turn faster the longer they are held, fire starts the power bar
            int turnDir = 0;
            // Key bit 4 turns one way and bit 8 the other, matching the right and left pan of the
            // free camera.
            if ((keyState & 4) != 0) {
               turnDir = 4;
            } else if ((keyState & 8) != 0) {
               turnDir = 8;
            }

            // Holding the same key raises turnSpeed by 20 every 100 ms, up to 200. Changing or
            // releasing the key resets it to 20.
            if (this.turnKey == turnDir) {
               if (System.currentTimeMillis() - this.lastTurnTime > 100L) {
                  if (this.turnSpeed < 200) {
                     this.turnSpeed += 20;
                  }

                  this.lastTurnTime = System.currentTimeMillis();
               }
            } else {
               this.turnKey = turnDir;
               this.turnSpeed = 20;
            }

            // Right lowers the angle, which turns clockwise on screen because positive angles
            // point up.
            if (turnDir == 4) {
               this.aimAngle -= dt * this.turnSpeed;
            } else if (turnDir == 8) {
               this.aimAngle += dt * this.turnSpeed;
            }

            // The byte cast wraps the angle, so turning past a full circle keeps working.
            this.direction = (byte) (this.aimAngle >> 10);
            // Fire fixes the aim and starts the power bar.
            if ((pressedKeys & 1) != 0) {
               this.savedDirection = this.direction;
               this.state = 4;
            }
         }

         // Outside the tour, the free camera and the fall, the camera centres on the ball, raised
         // by ballZ, and stays within the map.
         if (this.state != 7 && this.state != 0 && this.state != 11) {
            this.cameraX = (this.ballX >> 10) - (this.viewWidth - 12 >> 1);
            if (this.cameraX < 0) {
               this.cameraX = 0;
            } else if (this.cameraX > this.mapCols * 16 - this.viewWidth) {
               this.cameraX = this.mapCols * 16 - this.viewWidth;
            }

            // ballZ is zero or negative, so a raised ball moves the camera up with it.
            this.cameraY = (this.ballY >> 10) - (this.viewHeight - 12 >> 1) + this.ballZ;
            if (this.cameraY < 0) {
               this.cameraY = 0;
            } else if (this.cameraY > this.mapRows * 16 - this.viewHeight) {
               this.cameraY = this.mapRows * 16 - this.viewHeight;
            }
         }

         for (int i = 0; i < 10; ++i) {
            this.objectSprites[i].advance(dt);
         }

         this.warp.advance(dt);
         this.banana.advance(dt);
         break;
      default:
         break;
      }

      // waveTime cycles through the 14 waveOffsets entries at 15/1024 of a step per dt unit.
      this.waveTime += dt * 15;
      if (this.waveTime >= 14336) {
         this.waveTime -= 14336;
      }

      // blinkTimer counts frames down and restarts at 30 plus a random amount; the blink image
      // shows while it is below 3.
      if (this.blinkTimer > 0) {
         --this.blinkTimer;
      } else {
         this.blinkTimer = 30 + GameCanvas.randomInt(50);
      }
   }

   /**
    * Animates the blimp, keeps the menu music going, and routes menu commands between screens. A
    * command value of -1 means nothing happened, and -2 means Back.
    */
   private void updateMenu(int dt) {
      // Moves the blimp left at 25/1024 pixels per dt unit and wraps it once it is fully off the
      // left edge.
      this.blimpX -= 25 * dt;
      if (this.blimpX < -this.blimp.getWidth() << 10) {
         this.blimpX = screenWidth << 10;
      }

      long now = System.currentTimeMillis();
      // Every 4 seconds, if sound is on and no action is pending, the menu music restarts when it
      // has stopped.
      if (now - this.lastMusicCheck > 4000L && this.soundOn && !actionPending) {
         this.lastMusicCheck = now;
         if (!soundManager.isPlaying(0) && soundManager.enabled) {
            soundManager.playSound(0);
         }
      }

      switch (this.screenId) {
      case 0:
         if ((pressedKeys & 1) != 0) {
            this.setScreen(1);
         }
         break;
      case 1:
         // Indices follow the order setScreen builds for the main menu.
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case -2:
            this.setScreen(0);
            break;
         case 0:
            this.setScreen(21);
            break;
         case 1:
            this.setScreen(3);
            break;
         // Toggling sound saves the setting immediately.
         case 2:
            this.soundOn = !this.soundOn;
            soundManager.setEnabled(this.soundOn);
            if (!this.soundOn) {
               soundManager.releaseAll();
            }

            this.setScreen(1);
            this.saveGame("MB_SETTINGS", 0);
            break;
         case 3:
            this.setScreen(2);
            break;
         case 4:
            this.setScreen(10);
            break;
         // Exit asks for confirmation with action 2.
         case 5:
            this.confirmAction = 2;
            this.setScreen(5);
            break;
         default:
            break;
         }
         break;
      case 2:
         // Help topic order is Rules, Controls, Scoring, Back, and it maps to help screens 15, 14
         // and 16.
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case -2:
            this.setScreen(1);
            break;
         case 0:
            this.setScreen(15);
            break;
         case 1:
            this.setScreen(14);
            break;
         case 2:
            this.setScreen(16);
            break;
         case 3:
            this.setScreen(1);
            break;
         default:
            break;
         }
         break;
      case 3: {
         int choice = this.menu.handleCommands(dt, pressedKeys);
         switch (choice) {
         case -2:
         case 4:
            this.setScreen(1);
            break;
         case 0:
         case 1:
         case 2:
         case 3:
            this.courseType = (byte) choice;
            // A course resumes at its saved hole. A hole other than 1 first offers Continue or New
            // round.
            this.hole = this.savedHoles[this.courseType];
            if (this.courseType != 3) {
               if (this.hole != 1) {
                  this.setScreen(4);
                  break;
               }

               // The back-nine course starts at hole 10 when its saved hole is 1.
               if (this.hole == 1 && this.courseType == 2) {
                  this.hole += 9;
               }

               this.setScreen(7);
               break;
            }

            // Challenge mode lets the player pick any hole.
            this.setScreen(6);
            break;
         default:
            break;
         }
         break;
      }
      case 4:
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case -2:
         case 2:
            this.setScreen(3);
            break;
         case 0:
            // Continue marks the demo as resumed, so the demo info screen appears again before
            // play.
            demoResumed = true;
            this.setScreen(7);
            break;
         case 1:
            this.confirmAction = 0;
            this.setScreen(5);
            break;
         default:
            break;
         }
         break;
      case 5:
         // On the confirm screen, index 1 is Yes and index 2 is No.
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case -2:
         case 2:
            // No or Back returns to wherever the confirmation was asked from.
            switch (this.confirmAction) {
            case 0:
               this.setScreen(4);
               break;
            case 1:
               this.setScreen(7);
               break;
            case 2:
               this.setScreen(this.previousScreen);
               break;
            default:
               break;
            }
            break;
         case 1:
            switch (this.confirmAction) {
            // New round: the course restarts at its first hole, the demo timer is reset and the
            // round's scores are cleared, then progress is saved.
            case 0:
               this.hole = 1;
               timestamp = 0L;
               if (this.courseType == 2) {
                  this.hole += 9;
               }

               this.savedHoles[this.courseType] = 1;

               for (int i = 0; i < 18; ++i) {
                  this.roundScores[this.courseType][i] = 0;
                  this.roundCharacters[this.courseType][i] = 0;
               }

               this.setScreen(7);
               this.saveGame("MB_SETTINGS", 0);
               break;
            case 1:
               this.setScreen(1);
               break;
            // Exit frees all sounds before leaving the application.
            case 2:
               soundManager.releaseAll();
               midlet.quit();
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 6: {
         int choice = this.menu.handleCommands(dt, pressedKeys);
         switch (choice) {
         case -2:
         case 18:
            this.setScreen(3);
            break;
         case -1:
            break;
         default:
            // Menu index 0 is hole 1.
            this.hole = (byte) (choice + 1);
            this.setScreen(7);
            break;
         }
         break;
      }
      case 7:
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         // Back from hole info leaves the round: the hole list for challenge, a confirmation when
         // a hole has been played, otherwise the course list.
         case -2:
            if (this.courseType == 3) {
               this.setScreen(6);
            } else if (this.inGame) {
               this.confirmAction = 1;
               this.setScreen(5);
            } else {
               this.setScreen(3);
            }
            break;
         case 0:
            this.character = 0;
            // In the demo the time-left screen appears before character choice while the timer has
            // not started or after a resumed round.
            if (!fullVersion && (timestamp <= 0L || demoResumed)) {
               this.setScreen(20);
            } else {
               this.setScreen(8);
            }
            break;
         default:
            break;
         }
         break;
      case 8: {
         int choice = this.menu.handleCommands(dt, pressedKeys);
         switch (choice) {
         // -4 opens the info page of the highlighted character.
         case -4:
            this.character = (byte) this.menu.selected_item;
            this.setScreen(9);
            break;
         case -2:
         case 4:
            if (this.courseType == 3) {
               this.setScreen(6);
            } else if (this.inGame) {
               this.confirmAction = 1;
               this.setScreen(5);
            } else {
               this.setScreen(3);
            }
            break;
         case 0:
         case 1:
         case 2:
         case 3:
            this.character = (byte) choice;
            // The first demo play of a session starts the timer and uses up one play when plays
            // are limited.
            if (!fullVersion && timestamp == 0L) {
               timestamp = demoTime;
               if (demoPlays > 0) {
                  --demoPlays;
               }
            }

            // Loads the hole with the chosen character.
            this.requestLevel(2, true);
            break;
         default:
            break;
         }
         break;
      }
      case 9: {
         // Bits 0x21 scroll down five lines and bit 0x10 scrolls up. The screen is rebuilt to show
         // the new page.
         if ((pressedKeys & 0x21) != 0) {
            if (!this.scrollAtEnd) {
               this.scrollOffset += 5;
               this.setScreen(this.screenId);
            }
         } else if ((pressedKeys & 0x10) != 0) {
            // Scrolling up from the end clears scrollAtEnd, and setScreen sets it again if the
            // last line is still visible.
            if (this.scrollAtEnd && this.scrollOffset > 0) {
               this.scrollAtEnd = false;
            }

            this.scrollOffset -= 5;
            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
            } else {
               this.setScreen(this.screenId);
            }
         }

         int choice = this.menu.handleCommands(dt, pressedKeys);
         // While unlockFlag is set for string browsing, commands here are ignored so the debug key
         // controls the screen.
         if (!GameCanvas.unlockFlag) {
            switch (choice) {
            case -3:
            case -2:
               this.scrollAtEnd = false;
               this.scrollOffset = 0;
               this.setScreen(8);
               break;
            case -1:
               break;
            default:
               this.requestLevel(2, true);
               break;
            }
         }
         break;
      }
      case 10: {
         // High-score course list, using the same order as the play course list.
         int choice = this.menu.handleCommands(dt, pressedKeys);
         switch (choice) {
         case -2:
         case 4:
            this.setScreen(1);
            break;
         case 0:
         case 1:
         case 2:
         case 3:
            this.courseType = (byte) choice;
            this.score = 0;
            this.hole = 1;
            if (this.courseType != 3) {
               // For full courses, a summed best of zero means no scores exist yet, so the empty
               // notice is shown instead.
               this.sumBestScores();
               if (this.score == 0) {
                  this.setScreen(12);
                  break;
               }
            }

            this.setScreen(11);
            break;
         default:
            break;
         }
         break;
      }
      case 11: {
         int choice = this.menu.handleCommands(dt, pressedKeys);
         // For full courses, hole 0 is the total page and is part of the cycle; challenge mode
         // cycles only through holes.
         int first = this.courseType == 3 ? 1 : 0;
         int last = 18 / (this.courseType == 1 ? 2 : 1);
         switch (choice) {
         // Next page. For example, on the back nine, 0 goes to 1, which then becomes 10.
         case -6:
            if (this.hole < last) {
               this.hole = (byte) (this.hole + 1);
            } else {
               this.hole = (byte) first;
            }

            if (this.hole == 1 && this.courseType == 2) {
               this.hole += 9;
            }

            this.setScreen(11);
            break;
         // Previous page. On the back nine, 10 goes to 9, which then becomes 0, the total page.
         case -5:
            if (this.hole > first) {
               this.hole = (byte) (this.hole - 1);
            } else {
               this.hole = (byte) last;
            }

            if (this.hole == 9 && this.courseType == 2) {
               this.hole -= 9;
            }

            this.setScreen(11);
            break;
         case -1:
            break;
         default:
            // After a finished course, leaving the totals returns to the main menu and clears
            // inGame.
            if (this.inGame) {
               this.inGame = false;
               this.setScreen(1);
               break;
            }

            this.setScreen(10);
            break;
         }
         break;
      }
      case 12:
         if (this.menu.handleCommands(dt, pressedKeys) != -1) {
            this.setScreen(10);
         }
         break;
      case 14:
      case 15:
      case 16:
         // Back returns to the topic list from the start of the text.
         if (this.menu.handleCommands(dt, pressedKeys) == -2) {
            this.scrollOffset = 0;
            this.setScreen(2);
         }

         // Scrolling down past the last page returns to the topic list, unless unlockFlag is set.
         if ((pressedKeys & 0x21) != 0) {
            this.scrollOffset += 5;
            if (this.scrollAtEnd) {
               if (!GameCanvas.unlockFlag) {
                  this.scrollOffset = 0;
                  this.setScreen(2);
               }
               break;
            }

            this.setScreen(this.screenId);
            break;
         }

         // Scrolling up clears scrollAtEnd and stops at the first page.
         if ((pressedKeys & 0x10) != 0) {
            this.scrollOffset -= 5;
            if (this.scrollAtEnd) {
               this.scrollAtEnd = false;
            }

            if (this.scrollOffset < 0) {
               this.scrollOffset = 0;
               break;
            }

            this.setScreen(this.screenId);
         }
         break;
      // Choosing a language reloads from the splash level. Moving the highlight switches the
      // language at once as a preview and drops the cached help text.
      case 18: {
         boolean chosen = false;
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case 0:
            StringTable.language = 0;
            chosen = true;
            break;
         case 1:
            StringTable.language = 1;
            chosen = true;
            break;
         case 2:
            StringTable.language = 2;
            chosen = true;
            break;
         case 3:
            StringTable.language = 3;
            chosen = true;
            break;
         case 4:
            StringTable.language = 4;
            chosen = true;
            break;
         default:
            if (StringTable.language != this.menu.selected_item) {
               StringTable.language = this.menu.selected_item;
               this.setSoftKeys(StringTable.SOFT_SELECT, StringTable.BACK);
               controlsLines = null;
               rulesLines = null;
               scoringLines = null;
            }
            break;
         }

         // A confirmed language restarts from the splash level with the wipe transition at its
         // last frame.
         if (chosen) {
            this.requestLevel(0, false);
            this.setScreen(0);
            this.leftLabel = StringTable.getString(StringTable.SOFT_SELECT);
            this.rightLabel = StringTable.getString(StringTable.BACK);
            transition = GameCanvas.wipeFrames.length - 1 << 10;
            gameState = 1;
         }
         break;
      }
      case 19:
         // In the debug browser, fire steps to the next string.
         if (this.menu.handleCommands(dt, pressedKeys) == -2) {
            this.setScreen(1);
         }

         if ((pressedKeys & 1) != 0) {
            this.onDebugKey();
         }
         break;
      case 20:
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case -2:
            if (this.courseType == 3) {
               this.setScreen(6);
            } else {
               this.setScreen(3);
            }
            break;
         case 0:
            this.character = 0;
            demoResumed = false;
            // A demoPlays of -1 means unlimited plays; 0 or fewer blocks starting another play.
            if (demoPlays <= 0 && demoPlays != -1) {
               break;
            }

            this.setScreen(8);
            break;
         default:
            break;
         }
         break;
      case 21:
         // Both choices on the demo-over screen clear all progress and quit; select first asks the
         // platform to open demoUrl.
         switch (this.menu.handleCommands(dt, pressedKeys)) {
         case -2:
            for (int i = 0; i < 4; ++i) {
               this.savedHoles[i] = 1;

               for (int j = 0; j < 18; ++j) {
                  this.bestScores[i][j] = 0;
                  this.bestCharacters[i][j] = 0;
                  this.roundScores[i][j] = 0;
                  this.roundCharacters[i][j] = 0;
               }
            }

            timestamp = 0L;
            this.saveGame("MB_SETTINGS", 0);
            soundManager.releaseAll();
            midlet.quit();
            break;
         case 0:
            try {
               midlet.platformRequest(demoUrl);
            } catch (Exception e) {
            }

            for (int i = 0; i < 4; ++i) {
               this.savedHoles[i] = 1;

               for (int j = 0; j < 18; ++j) {
                  this.bestScores[i][j] = 0;
                  this.bestCharacters[i][j] = 0;
                  this.roundScores[i][j] = 0;
                  this.roundCharacters[i][j] = 0;
               }
            }

            timestamp = 0L;
            this.saveGame("MB_SETTINGS", 0);
            soundManager.releaseAll();
            midlet.quit();
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }
   }

   // background tiles are 48x16, three map columns wide
   private void drawTiles(Graphics g) {
      // Background tiles span three map columns, so a row holds mapCols / 3 entries.
      int cols = this.mapCols / 3;
      int rows = this.mapRows;
      // Draws only the tiles that overlap the view, plus one extra column and row to cover partial
      // tiles at the edges.
      int firstCol = this.cameraX / 48;
      int firstRow = this.cameraY / 16;
      int lastCol = firstCol + (screenWidth + 47) / 48 + 1;
      int lastRow = firstRow + (screenHeight + 15) / 16 + 1;
      if (lastCol > cols) {
         lastCol = cols;
      }

      if (lastRow > rows) {
         lastRow = rows;
      }

      // The clip is reset because each tile draw may narrow it.
      g.setClip(0, 0, screenWidth, screenHeight);
      int drawY = firstRow * 16 - this.cameraY;
      int index = firstRow * cols;

      for (int row = firstRow; row < lastRow; ++row) {
         int drawX = firstCol * 48 - this.cameraX;

         for (int col = firstCol; col < lastCol; ++col) {
            int tile;
            // An index outside the map falls back to tile 0.
            try {
               tile = this.backgroundTiles[index + col] & 0x3f;
            } catch (ArrayIndexOutOfBoundsException e) {
               e.printStackTrace();
               tile = 0;
            }

            this.tileSet.setFrame(tile);
            // Passes the negated screen position as the camera offset, the same form used when
            // other sprites are drawn with the camera.
            this.tileSet.draw(g, -drawX, -drawY);
            drawX += 48;
         }

         drawY += 16;
         index += cols;
      }
   }

   /**
    * Fills the screen with the three filler tiles by row while the ball falls in state 11, since
    * the camera then moves past the map.
    */
   private void drawFallBackground(Graphics g) {
      // These are the same filler frames loadCourse puts in padded rows.
      int[] frames = {8, 17, 26};
      int firstRow = this.cameraY / 16;
      int colCount = (screenWidth + 47) / 48 + 1;
      int lastRow = firstRow + (screenHeight + 15) / 16 + 1;
      g.setClip(0, 0, screenWidth, screenHeight);
      int drawY = firstRow * 16 - this.cameraY;

      for (int row = firstRow; row < lastRow; ++row) {
         // Columns start at the screen's left edge minus cameraX.
         int drawX = -this.cameraX;
         int frame = frames[row % 3];

         for (int i = 0; i < colCount; ++i) {
            this.tileSet.setFrame(frame);
            this.tileSet.draw(g, -drawX, -drawY);
            drawX += 48;
         }

         drawY += 16;
      }
   }

   /**
    * Draws the current level. In play it draws the map and objects, then the ball and overlays for
    * the state, then the shot counter, portrait, power bar and soft keys.
    */
   public final void renderGame(Graphics g) {
      // Current wave offset, used to bob bananas and the free-camera arrows.
      int wave = this.getWaveOffset();
      switch (currentLevel) {
      case 0:
         // The first splash has a white background and the others black.
         g.setColor(this.splashIndex == 0 ? 0xFFFFFF : 0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.drawImage(this.splashImages[this.splashIndex], screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
         return;
      case 1:
         this.renderMenu(g);
         return;
      case 2: {
         int aimX = 0;
         int aimY = 0;
         boolean showLabels = true;
         g.setColor(0x0000FF);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setFont(this.font);
         // In every state but the fall, the map, props, targets, warps and bananas are drawn.
         if (this.state != 11) {
            this.drawTiles(g);

            // Props are drawn with their objectSprites entry, chosen by kind.
            for (int i = 0; i < this.propCount; ++i) {
               TileAnimation sprite = this.objectSprites[this.props[i].kind];
               sprite.setPosition(this.props[i].x, this.props[i].drawY, 0);
               sprite.draw(g, this.cameraX, this.cameraY);
            }

            g.setClip(0, 0, screenWidth, screenHeight);

            for (int i = 0; i < this.targetCount; ++i) {
               g.drawImage(this.targetImages[this.targets[i].kind], this.targets[i].x - this.cameraX,
                  this.targets[i].drawY - this.cameraY, Graphics.LEFT | Graphics.TOP);
            }

            for (int i = 0; i < this.warpCount; ++i) {
               this.warp.draw(g, -(this.warps[i].x - this.cameraX), -(this.warps[i].drawY - this.cameraY));
            }

            // Each banana gets a shadow 14 pixels below its top and bobs with the wave offset.
            for (int i = 0; i < this.bananaCount; ++i) {
               int bx = this.bananas[i].x - this.cameraX;
               int by = this.bananas[i].drawY - this.cameraY;
               g.setClip(0, 0, screenWidth, screenHeight);
               g.drawImage(this.shadow, bx, by + 14, Graphics.LEFT | Graphics.TOP);
               this.banana.draw(g, -bx, -by - wave);
            }
         } else {
            // During the fall, the filler background, the ball and the lost-ball message are drawn
            // instead.
            this.drawFallBackground(g);
            this.ball.draw(g, 0, 0);
            this.menu.paint(g);
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         switch (this.state) {
         // During the intro the banana falls onto the ball along bounceHeights, while the ball
         // itself bounces on its own timer.
         case 1:
            this.banana.draw(g, -this.ball.posX + this.cameraX,
               -this.ball.posY - this.ball.elevation + this.cameraY - bounceHeights[this.bananaDropTime >> 10]);
            g.setClip(0, 0, screenWidth, screenHeight);
            // The shadow sits 9 pixels below the ball point and does not move with the bounce.
            g.drawImage(this.shadow, this.ball.posX - this.cameraX - 1, this.ball.posY + this.ball.elevation - this.cameraY + 9, Graphics.LEFT | Graphics.TOP);
            this.ball.draw(g, this.cameraX, this.cameraY - bounceHeights[this.bounceTime >> 10]);
            break;
         case 2:
            g.drawImage(this.shadow, this.ball.posX - this.cameraX - 1, this.ball.posY + this.ball.elevation - this.cameraY + 9, Graphics.LEFT | Graphics.TOP);
            this.ball.draw(g, this.cameraX, this.cameraY - celebrateHeights[this.bounceTime >> 10]);
            break;
         case 3:
         case 4:
         case 12: {
            aimX = this.ball.posX + 6 - this.cameraX;
            aimY = this.ball.posY + this.ball.elevation + 9 - 3 - this.cameraY;
            // Cosine and negated sine of the heading give the aim direction on screen.
            short cos = this.sinTable[this.direction + 64 & 0xff];
            int sin = -this.sinTable[this.direction & 0xff];
            // Three aim dots at 25, 18 and 10 pixels from the ball, with shadows drawn 2 pixels
            // lower.
            int farX = aimX + (cos * 25 >> 10);
            int farY = aimY + (sin * 25 >> 10);
            int midX = aimX + (cos * 18 >> 10);
            int midY = aimY + (sin * 18 >> 10);
            int nearX = aimX + (cos * 10 >> 10);
            int nearY = aimY + (sin * 10 >> 10);
            g.drawImage(this.shadow, this.ball.posX - this.cameraX - 1, this.ball.posY + this.ball.elevation - this.cameraY + 9, Graphics.LEFT | Graphics.TOP);
            g.drawImage(this.aimDotShadows[2], nearX, nearY + 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.aimDotShadows[1], midX, midY + 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.aimDotShadows[0], farX, farY + 2, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.aimDots[2], nearX, nearY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.aimDots[1], midX, midY, Graphics.HCENTER | Graphics.VCENTER);
            g.drawImage(this.aimDots[0], farX, farY, Graphics.HCENTER | Graphics.VCENTER);
            this.ball.draw(g, this.cameraX, this.cameraY);
            break;
         }
         case 5:
            g.drawImage(this.shadow, this.ball.posX - this.cameraX - 1, this.ball.posY + this.ball.elevation - this.cameraY + 9, Graphics.LEFT | Graphics.TOP);
            this.ball.draw(g, this.cameraX, this.cameraY);
            break;
         // Pause draws the ball and then falls through to draw the menu without soft keys.
         case 6:
            g.drawImage(this.shadow, this.ball.posX - this.cameraX - 1, this.ball.posY + this.ball.elevation - this.cameraY + 9, Graphics.LEFT | Graphics.TOP);
            this.ball.draw(g, this.cameraX, this.cameraY);
         case 9:
         case 10:
            this.menu.paint(g);
            showLabels = false;
            break;
         case 7:
            g.drawImage(this.shadow, this.ball.posX - this.cameraX - 1, this.ball.posY + this.ball.elevation - this.cameraY + 9, Graphics.LEFT | Graphics.TOP);
            this.ball.draw(g, this.cameraX, this.cameraY);
            g.setClip(0, 0, screenWidth, screenHeight);
            this.menu.drawArrow(g, 0, screenWidth >> 1, wave, Graphics.HCENTER | Graphics.TOP);
            this.menu.drawArrow(g, 1, screenWidth >> 1, screenHeight - 1 - wave, Graphics.HCENTER | Graphics.BOTTOM);
            this.menu.drawArrow(g, 2, wave, screenHeight >> 1, Graphics.LEFT | Graphics.VCENTER);
            this.menu.drawArrow(g, 3, screenWidth - 1 - wave, screenHeight >> 1, Graphics.RIGHT | Graphics.VCENTER);
            break;
         // The result screen shows the base pose, then pose 2 if holed or pose 3 if not, with
         // confetti on top.
         case 8:
            this.menu.paint(g);
            showLabels = false;
            g.drawImage(this.characterImages[0], this.menu.getTextX(), this.menu.startY + 4, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(this.characterImages[this.holed ? 2 : 3], this.menu.getTextX(), this.menu.startY + 4, Graphics.HCENTER | Graphics.TOP);

            for (int i = 0; i < this.particles.size(); ++i) {
               ((Floater) this.particles.elementAt(i)).paint(g);
            }
            break;
         default:
            break;
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         // The shot counter is hidden on the total screens and on the quit confirmation.
         if (this.state != 10 && this.state != 9 && this.screenId != 5) {
            int x = this.counterX;
            int y = this.counterY;
            g.drawImage(this.counterImage, x, y, Graphics.LEFT | Graphics.TOP);
            y += 3;
            this.banana.draw(g, -x, -y);
            g.setClip(0, 0, screenWidth, screenHeight);
            String text = "" + this.shotsLeft;
            x += 18;
            // Centres the number vertically on the counter image; it is drawn twice, offset by one
            // pixel for a shadow.
            int textY = y + ((this.counterImage.getHeight() - this.font.getHeight() >> 1) - 2);
            g.setColor(0);
            g.drawString(text, x + 1, textY + 1, Graphics.LEFT | Graphics.TOP);
            // With fewer than 3 shots left during play, the number flashes red, switching about
            // every 1024 ms.
            if (this.state != 1 && this.state != 0 && this.shotsLeft < 3 && (System.currentTimeMillis() >> 10 & 1L) == 1L) {
               g.setColor(0xF00000);
            } else {
               g.setColor(0xD4D4D4);
            }

            g.drawString(text, x, textY, Graphics.LEFT | Graphics.TOP);
         }

         // The portrait in the top-left corner, with the blink overlay, is hidden while a menu
         // panel fills the screen.
         if (this.state != 6 && this.state != 8 && this.state != 9 && this.state != 10) {
            g.drawImage(this.characterImages[0], 0, 0, Graphics.LEFT | Graphics.TOP);
            if (this.blinkTimer < 3) {
               g.drawImage(this.characterImages[1], 0, 0, Graphics.LEFT | Graphics.TOP);
            }
         }

         g.setClip(0, 0, screenWidth, screenHeight);
         if (this.state == 4 || this.state == 12) {
            // Bar width in pixels is half the full-power speed; 140 << 10 gives 70.
            int barWidth = courseMaxPowers[this.character] >> 11;
            int barX = aimX - (barWidth >> 1);
            aimY -= 16;
            g.setColor(0);
            g.fillRect(barX, aimY, barWidth, 8);
            g.setColor(0x00FF00);
            // The green fill is proportional to power, less 2 pixels for the border.
            g.fillRect(barX + 1, aimY + 1, this.power * barWidth / 102400 - 2, 6);
            if (this.state == 12) {
               g.setColor(0xFFFFFF);
               g.fillRect(barX + 1, aimY + 1, this.powerOvershoot * barWidth / 102400 - 2, 6);
            }
         }

         // Soft-key labels get a light shadow one pixel below and to the right.
         if (showLabels) {
            g.setColor(0xCCCCCC);
            g.drawString(this.leftLabel, 3, screenHeight - 2 + 1, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(this.rightLabel, screenWidth - 2 + 1, screenHeight - 2 + 1, Graphics.RIGHT | Graphics.BOTTOM);
            g.setColor(0);
            g.drawString(this.leftLabel, 2, screenHeight - 2, Graphics.LEFT | Graphics.BOTTOM);
            g.drawString(this.rightLabel, screenWidth - 2, screenHeight - 2, Graphics.RIGHT | Graphics.BOTTOM);
         }
         break;
      }
      default:
         break;
      }
   }

   /**
    * Draws the menu backdrop, the current MenuList screen and any portrait, and wraps the help
    * texts the first time they are needed.
    */
   private void renderMenu(Graphics g) {
      // Sky covers the top 60 percent of the screen and the ground the rest, with clouds at the
      // boundary.
      int horizon = screenHeight * 60 / 100;
      int lineChars = this.menu.topImage.getWidth() / g.getFont().charWidth('W') - 1;
      // Help text is wrapped with a trailing space added, so the last word ends like every other
      // word.
      if (controlsLines == null) {
         String text = StringTable.getString(StringTable.HELP_TEXT_CONTROLS);
         controlsLines = wrapText(text + " ", lineChars);
      }

      if (rulesLines == null) {
         String text = StringTable.getString(StringTable.HELP_TEXT_RULES);
         rulesLines = wrapText(text + " ", lineChars);
      }

      if (scoringLines == null) {
         String text = StringTable.getString(StringTable.HELP_TEXT_SCORING);
         scoringLines = wrapText(text + " ", lineChars);
      }

      // The language and demo-over screens have a plain sky-coloured background.
      if (this.screenId != 18 && this.screenId != 21) {
         g.setColor(0x2878FD);
         g.fillRect(0, 0, screenWidth, horizon);
         g.setColor(0xFFFFFF);
         g.fillRect(0, horizon, screenWidth, screenHeight);
         g.drawImage(this.clouds, 0, horizon, Graphics.LEFT | Graphics.TOP);
         g.drawImage(this.clouds, this.clouds.getWidth(), horizon, Graphics.LEFT | Graphics.TOP);
         g.drawImage(this.logoTop, screenWidth / 2, 0, Graphics.HCENTER | Graphics.TOP);
         g.drawImage(this.logoBottom, screenWidth / 2, this.logoTop.getHeight(), Graphics.HCENTER | Graphics.TOP);
         horizon += 5;
         int x = this.blimpX >> 10;
         byte phase = (byte) (x * 4);
         // The blimp bobs up to 8 pixels with a sine of its x position, completing a cycle every
         // 64 pixels.
         g.drawImage(this.blimp, x, horizon + (8 * this.sinTable[phase & 0xff] >> 10), Graphics.LEFT | Graphics.TOP);
      } else {
         g.setColor(0x2878FD);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }

      g.setFont(this.font);
      // Screen 0 shows only the press-any-key prompt, and only when gameState is 2.
      if (this.screenId != 0) {
         if (GameCanvas.debugMode) {
            g.setColor(0);
            g.drawString("CHEATS ON", screenWidth / 2, screenHeight, Graphics.HCENTER | Graphics.BOTTOM);
         }

         if (this.screenId == 21) {
            this.menu.paintLabels(g);
         } else {
            this.menu.paint(g);
         }
      } else if (gameState == 2) {
         g.setColor(0xCCCCCC);
         g.drawString(StringTable.getString(StringTable.PRESS_ANY_KEY), screenWidth >> 1, screenHeight - 2 + 1, Graphics.HCENTER | Graphics.BOTTOM);
         g.setColor(0);
         g.drawString(StringTable.getString(StringTable.PRESS_ANY_KEY), screenWidth >> 1, screenHeight - 2, Graphics.HCENTER | Graphics.BOTTOM);
      } else {
         g.setColor(0xFFFFFF);
         g.fillRect(0, 0, screenWidth, screenHeight);
      }

      // Character choice shows the highlighted character's portrait with its blink.
      if (this.screenId == 8 && this.menu.selected_item < 4) {
         g.drawImage(this.characterImages[this.menu.selected_item], this.menu.getTextX(), this.menu.startY + 4, Graphics.HCENTER | Graphics.TOP);
         if (this.blinkTimer < 3) {
            g.drawImage(this.characterBlinkImages[this.menu.selected_item], this.menu.getTextX(), this.menu.startY + 4, Graphics.HCENTER | Graphics.TOP);
         }
      }

      // A single hole's best-score page shows the character who set that score.
      if (this.screenId == 11 && this.hole > 0) {
         g.drawImage(this.characterImages[this.bestCharacters[this.courseType][this.hole - 1]],
            this.menu.getTextX(), this.menu.startY + 4, Graphics.HCENTER | Graphics.TOP);
         if (this.blinkTimer < 3) {
            g.drawImage(this.characterBlinkImages[this.bestCharacters[this.courseType][this.hole - 1]],
               this.menu.getTextX(), this.menu.startY + 4, Graphics.HCENTER | Graphics.TOP);
         }
      }
   }

   /**
    * Reads only par and hint, the first two bytes of the hole file. On failure both keep their
    * previous values.
    */
   private void readHoleInfo() {
      InputStream in = null;
      String path = "/c/hole" + this.hole;

      try {
         in = this.getClass().getResourceAsStream(path);
         this.par = in.read();
         this.holeHint = in.read();
      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         try {
            if (in != null) {
               in.close();
            }
         } catch (IOException e) {
         }
      }
   }

   /**
    * Reads a hole file in this order: par, hint, start direction, theme, columns, rows,
    * background, collision and height data, start point, then counted bananas, targets, warps and
    * props.
    */
   private void loadCourse() {
      String path = "/c/hole" + this.hole;

      try {
         InputStream in = this.getClass().getResourceAsStream(path);
         this.par = in.read();
         this.holeHint = in.read();
         // The start direction becomes savedDirection, which resetBall turns into the aim.
         this.savedDirection = (byte) in.read();
         this.theme = in.read();
         this.mapCols = in.read();
         this.mapRows = in.read();
         // The view is the map size capped at the screen.
         this.viewWidth = this.mapCols * 16;
         if (this.viewWidth > screenWidth) {
            this.viewWidth = screenWidth;
         }

         this.viewHeight = this.mapRows * 16;
         if (this.viewHeight > screenHeight) {
            this.viewHeight = screenHeight;
         }

         // Rows with tile 8 are replaced by the three filler frames by row, the same ones
         // drawFallBackground uses.
         byte[] fillerTiles = {8, 17, 26};
         int extraRows = 0;
         int offset = 0;
         int offsetY = 0;
         // Maps shorter than the screen are padded. For a 208-pixel screen and 10 rows, extraRows
         // is 13 - 10 = 3, with one row above, so offset is one row of cells and offsetY is 16.
         if (this.mapRows * 16 < screenHeight) {
            // short maps are padded with rows above and below to fill the screen
            extraRows = (screenHeight + 15) / 16 - this.mapRows;
            int topRows = extraRows / 2;
            offset = topRows * this.mapCols;
            offsetY = topRows * 16;
         }

         this.backgroundTiles = null;
         // The array is filled with 8 first so padded rows exist before the map data is copied in
         // below the top padding.
         this.backgroundTiles = new byte[this.mapCols * (this.mapRows + extraRows) / 3];

         for (int row = 0; row < this.mapRows + extraRows; ++row) {
            for (int col = 0; col < this.mapCols / 3; ++col) {
               this.backgroundTiles[row * this.mapCols / 3 + col] = 8;
            }
         }

         for (int i = 0; i < this.mapCols * this.mapRows / 3; ++i) {
            this.backgroundTiles[i + offset / 3] = (byte) in.read();
         }

         // Any cell still equal to 8, whether padding or read from the file, becomes the filler
         // frame for its row.
         for (int row = 0; row < this.mapRows + extraRows; ++row) {
            for (int col = 0; col < this.mapCols / 3; ++col) {
               if (this.backgroundTiles[row * this.mapCols / 3 + col] == 8) {
                  this.backgroundTiles[row * this.mapCols / 3 + col] = fillerTiles[row % 3];
               }
            }
         }

         this.collisionMap = null;
         // The collision map holds the top padding plus the map, and the padded cells stay type 0.
         this.collisionMap = new byte[this.mapCols * this.mapRows + offset];

         for (int i = 0; i < this.mapCols * this.mapRows; ++i) {
            this.collisionMap[i + offset] = (byte) in.read();
         }

         // The height map uses the same top padding, divided by four because four cells share a
         // byte.
         this.heightMap = null;
         this.heightMap = new byte[this.mapCols * this.mapRows / 4 + offset / 4];

         for (int i = 0; i < this.mapCols * this.mapRows / 4; ++i) {
            this.heightMap[i + offset / 4] = (byte) in.read();
         }

         // Coordinates are 16-bit little-endian, so bytes 0x40 then 0x01 give 320, and offsetY
         // shifts them past the top padding.
         int low = in.read();
         int x = (in.read() << 8) + low;
         low = in.read();
         int y = (in.read() << 8) + low + offsetY;
         this.ballX = this.startX = x << 10;
         this.ballY = this.startY = y << 10;
         this.speed = 0;
         // The roll animation starts at frame 4.
         this.rollFrame = 4096;
         // The start height is read from the height map before any padding rows are added to
         // mapRows.
         this.ballZ = this.heightAt(x, y);
         this.bananaCount = in.read();
         this.bananas = new Marker[this.bananaCount];

         for (int i = 0; i < this.bananaCount; ++i) {
            this.bananas[i] = new Marker();
         }

         for (int i = 0; i < this.bananaCount; ++i) {
            low = in.read();
            int mx = (in.read() << 8) + low;
            low = in.read();
            int my = (in.read() << 8) + low + offsetY;
            int z = this.heightAt(mx, my);
            // Bananas store their centre minus 7 in x and 10 in y, the same offsets the pickup
            // test adds back.
            this.bananas[i].x = mx - 7;
            this.bananas[i].y = my - 10;
            this.bananas[i].drawY = this.bananas[i].y + z;
         }

         this.targetCount = in.read();
         this.targets = new Marker[this.targetCount];

         for (int i = 0; i < this.targetCount; ++i) {
            this.targets[i] = new Marker();
         }

         for (int i = 0; i < this.targetCount; ++i) {
            int kind = in.read();
            this.targets[i].kind = kind;
            low = in.read();
            int mx = (in.read() << 8) + low;
            low = in.read();
            int my = (in.read() << 8) + low + offsetY;
            int z = this.heightAt(mx, my);
            // Targets store their centre minus the radius for their kind.
            this.targets[i].x = mx - targetRadii[kind];
            this.targets[i].y = my - targetRadii[kind];
            this.targets[i].drawY = this.targets[i].y + z;
         }

         this.warpCount = in.read();
         this.warps = new Marker[this.warpCount];

         for (int i = 0; i < this.warpCount; ++i) {
            this.warps[i] = new Marker();
         }

         for (int i = 0; i < this.warpCount; ++i) {
            // A warp's kind is the index of the warp it sends the ball to.
            int kind = in.read();
            this.warps[i].kind = kind;
            low = in.read();
            int mx = (in.read() << 8) + low;
            low = in.read();
            int my = (in.read() << 8) + low + offsetY;
            int z = this.heightAt(mx, my);
            this.warps[i].x = mx - 12;
            this.warps[i].y = my - 12;
            this.warps[i].drawY = this.warps[i].y + z;
         }

         this.propCount = in.read();
         this.props = new Marker[this.propCount];

         for (int i = 0; i < this.propCount; ++i) {
            this.props[i] = new Marker();
         }

         for (int i = 0; i < this.propCount; ++i) {
            int kind = in.read();
            this.props[i].kind = kind;
            low = in.read();
            int mx = (in.read() << 8) + low;
            low = in.read();
            int my = (in.read() << 8) + low + offsetY;
            int z = this.heightAt(mx, my);
            this.props[i].x = mx;
            this.props[i].y = my;
            this.props[i].drawY = this.props[i].y + z;
         }

         // mapRows is enlarged only after all lookups so heights read above use the unpadded row
         // count.
         if (extraRows > 0) {
            this.mapRows += extraRows;
            this.viewHeight = this.mapRows * 16;
         }

         in.close();
      } catch (Exception e) {
         // A broken or short file leaves the level partly loaded, and the exception is only
         // printed.
         e.printStackTrace();
      }
   }

   /**
    * Must read fields in exactly the order writeState writes them. Loading marks the demo as
    * resumed.
    */
   public final void readState(DataInputStream in) throws IOException {
      this.soundOn = in.readBoolean();
      timestamp = in.readLong();
      demoResumed = true;

      for (int i = 0; i < 4; ++i) {
         this.savedHoles[i] = in.readByte();

         for (int j = 0; j < 18; ++j) {
            this.bestScores[i][j] = in.readShort();
            this.bestCharacters[i][j] = in.readByte();
            this.roundScores[i][j] = in.readShort();
            this.roundCharacters[i][j] = in.readByte();
         }
      }
   }

   /**
    * Record layout: a boolean, a long, then for each of 4 courses a byte plus 18 groups of short,
    * byte, short, byte. That is 1 + 8 + 4 * 109 = 445 bytes.
    */
   public final void writeState(DataOutputStream out) throws IOException {
      out.writeBoolean(this.soundOn);
      out.writeLong(timestamp);

      for (int i = 0; i < 4; ++i) {
         out.writeByte(this.savedHoles[i]);

         for (int j = 0; j < 18; ++j) {
            out.writeShort(this.bestScores[i][j]);
            out.writeByte(this.bestCharacters[i][j]);
            out.writeShort(this.roundScores[i][j]);
            out.writeByte(this.roundCharacters[i][j]);
         }
      }
   }

   /**
    * Prepares the next aim: aiming state, empty power bar, the character's bar speed, no slope
    * push, and the current spot as the start point.
    */
   private final void resetBall() {
      this.direction = this.savedDirection;
      this.state = 3;
      this.power = 0;
      this.powerStep = powerBarSpeeds[this.character];
      this.slopeDirection = 0;
      this.slopeForce = 0;
      this.startX = this.ballX;
      this.startY = this.ballY;
      this.fell = false;
      this.turnKey = 0;
      this.turnSpeed = 20;
      // The aim accumulator starts exactly on the saved direction.
      this.aimAngle = this.direction << 10;
      this.lastTurnTime = System.currentTimeMillis();
   }

   // height map packs four 2-bit heights per byte, one per 16x16 tile
   private int heightAt(int x, int y) {
      // Cell column and row from pixels; column 6 reads byte column 1, bits 4 and 5.
      int col = x >> 4;
      int row = y >> 4;
      int index = row * (this.mapCols >> 2) + (col >> 2);
      byte heights = this.heightMap[index];
      // Each level is 16 pixels, so the result is 0, -16, -32 or -48.
      return -16 * (heights >> ((col & 3) << 1) & 3);
   }

   /**
    * Sets ballZ from the height map plus the slope profile under the ball, and sets the push from
    * slope tiles. The push grows with the height change since the last frame.
    */
   private void applySlope(int x, int y, int tileX, int tileY, int tile) {
      int type = tile & 0x3f;
      boolean flipX = (tile & 0x40) > 0;
      boolean flipY = (tile & 0x80) > 0;
      int oldZ = this.ballZ;
      this.ballZ = this.heightAt(x, y);
      // Mirrored tiles flip the in-tile offsets so one profile serves all orientations.
      if (flipX) {
         tileX = 15 - tileX;
      }

      if (flipY) {
         tileY = 15 - tileY;
      }

      // Start index into slopeBanks for each diagonal type, 16 to 24.
      int[] diagonalOffsets = {30, 14, 14, -2, -2, -2, -18, -18, -18};
      switch (type) {
      // Straight slope, first tile: reads slopeHeights from 0 to 15 after the switch.
      case 3:
      case 5:
         break;
      // Straight slope, second tile: reads slopeHeights from 16 to 31.
      case 4:
      case 6:
         tileX += 16;
         break;
      case 16:
      case 17:
      case 18:
      case 19:
      case 20:
      case 21:
      case 22:
      case 23:
      case 24: {
         // distance grows toward the tile's upper-left corner. For type 16 at offsets (10, 12),
         // distance is 10 and the index is 30 + 10 = 40, a drop of 12 pixels.
         int distance = 32 - (tileX + tileY);
         int base = diagonalOffsets[type - 16];
         this.slopeDirection = (byte) (flipX ? 160 : 224);
         this.slopeForce = 0;
         // A negative index means the ball is on the flat part of the diagonal, so there is no
         // push.
         if (base + distance >= 0) {
            this.ballZ -= slopeBanks[base + distance];
            this.slopeForce = Math.abs(oldZ - this.ballZ) * slopeScale + slopeBase;
         }
         return;
      }
      // Horizontal ramps push at constant strength toward +x, or toward -x when mirrored, and play
      // the ramp sound if it is not already playing.
      case 25:
      case 26:
         if (!soundManager.isPlaying(2)) {
            soundManager.playSound(2);
         }

         this.slopeDirection = (byte) (flipX ? 128 : 0);
         this.slopeForce = rampSpeed;
         return;
      // Vertical ramps push down the screen, or up when mirrored in y.
      case 27:
      case 28:
         if (!soundManager.isPlaying(2)) {
            soundManager.playSound(2);
         }

         this.slopeDirection = (byte) (flipY ? 64 : 192);
         this.slopeForce = rampSpeed;
         return;
      // Any other tile has no slope, so the push is cleared.
      default:
         this.slopeForce = 0;
         this.slopeDirection = 0;
         return;
      }

      this.ballZ -= slopeHeights[tileX];
      // Straight slopes push toward -x, or toward +x when mirrored.
      this.slopeDirection = (byte) (flipX ? 0 : 128);
      this.slopeForce = Math.abs(oldZ - this.ballZ) * slopeScale + slopeBase;
   }

   /**
    * Tests the ball's in-tile offset against the wall shape of its cell. On a hit it reflects the
    * heading, puts the ball back on the wall line and scales the speed. Type 2 marks the ball as
    * fallen.
    */
   private boolean checkCollision(int tileX, int tileY, int tile, int col, int row) {
      boolean hit = false;
      int type = tile & 0x3f;
      boolean flipX = (tile & 0x40) > 0;
      boolean flipY = (tile & 0x80) > 0;
      if (flipX) {
         tileX = 15 - tileX;
      }

      if (flipY) {
         tileY = 15 - tileY;
      }

      switch (type) {
      // Type 2 is off the course: the ball stops at once, and the fall is handled when the shot
      // ends.
      case 2:
         this.fell = true;
         this.speed = 0;
         this.slopeForce = 0;
         break;
      // Horizontal walls in the lower half of the cell flip the vertical direction; 256 - 32 turns
      // 32 into 224.
      case 3:
      case 4:
      case 9:
      case 13:
      case 25:
         if (tileY > 8) {
            hit = true;
            this.direction = (byte) (256 - this.direction);
            // The ball is put 7 or 9 pixels into the cell, depending on the mirroring.
            this.ballY = row * 16 + this.wallOffsets[flipY ? 1 : 0] << 10;
         }
         break;
      case 8:
      case 12:
      case 16:
         // Diagonal walls cover the part of the cell where tileX + tileY is below 24. The heading
         // is reflected about 64 or 192 according to the mirroring, so 0 becomes 64.
         if (tileX + tileY < 24) {
            hit = true;
            this.direction = (byte) ((flipX && !flipY || !flipX && flipY ? 192 : 64) - this.direction);
            // Moves the ball onto the line tileX + tileY = 24 and uses 12, 12 when both offsets
            // are 8 or less.
            if (tileX > 8) {
               tileY = 24 - tileX;
            } else {
               tileX = tileY > 8 ? 24 - tileY : (tileY = 12);
            }

            if (flipX) {
               tileX = 15 - tileX;
            }

            if (flipY) {
               tileY = 15 - tileY;
            }

            this.ballX = col * 16 + tileX << 10;
            this.ballY = row * 16 + tileY << 10;
         }
         break;
      // Vertical walls in the left half flip the horizontal direction; 128 - 32 turns 32 into 96.
      case 10:
      case 14:
      case 18:
      case 21:
      case 24:
      case 27:
         if (tileX < 8) {
            hit = true;
            this.direction = (byte) (128 - this.direction);
            this.ballX = col * 16 + this.wallOffsets[flipX ? 0 : 1] << 10;
         }
         break;
      // A small corner where tileX + tileY is below 8; the ball is placed back on that line.
      case 11:
         if (tileX + tileY < 8) {
            hit = true;
            this.direction = (byte) ((flipX && !flipY || !flipX && flipY ? 192 : 64) - this.direction);
            if (tileX > tileY) {
               tileX = 8 - tileY;
            } else {
               tileY = 8 - tileX;
            }

            if (flipX) {
               tileX = 15 - tileX;
            }

            if (flipY) {
               tileY = 15 - tileY;
            }

            this.ballX = col * 16 + tileX << 10;
            this.ballY = row * 16 + tileY << 10;
         }
         break;
      // Horizontal walls in the upper half of the cell.
      case 17:
      case 19:
      case 22:
         if (tileY < 8) {
            hit = true;
            this.direction = (byte) (256 - this.direction);
            this.ballY = row * 16 + this.wallOffsets[flipY ? 0 : 1] << 10;
         }
         break;
      default:
         break;
      }

      if (hit) {
         int factor;
         // Ordinary walls scale the speed by the character's bounce factor. Types 8, 9 and 10 act
         // as bumpers.
         if (type != 9 && type != 10 && type != 8) {
            factor = courseBounces[this.character];
         } else {
            // A bumper hit exactly along an axis gets a random nudge so the ball does not bounce
            // straight back forever.
            int heading = this.direction & 0xff;
            if (heading == 0 || heading == 64 || heading == 128 || heading == 192) {
               this.direction = (byte) (this.direction + GameCanvas.randomInt(3) - 1);
            }

            // Bumpers keep at least minRebound speed and then multiply it by the drag factor,
            // which is above 1.
            if (this.speed < minRebound) {
               this.speed = minRebound;
            }

            factor = courseDrags[this.character];
            if (!soundManager.isPlaying(4)) {
               soundManager.playSound(4);
            }

            this.direction = (byte) (this.direction + GameCanvas.randomInt(3) - 1);
         }

         // Example: a speed of 102400 with factor 800 becomes 80000.
         this.speed = this.speed * factor >> 10;
      }

      return hit;
   }

   /**
    * Chooses the ball frame from its heading and advances the roll phase by its speed.
    */
   private void updateRoll(int dt) {
      // Roll rate is half the speed in whole units.
      int rollSpeed = this.speed >> 10 >> 1;
      // Rounds the heading to one of 8 octants: 0 gives 0, 64 gives 2 and 128 gives 4.
      int heading = (this.direction + 16 & 0xff) >> 5;
      // Octants 4 to 7 share the sprite rows of 0 to 3, with the frames played backwards.
      if (heading < 4) {
         this.rollFrame += dt * rollSpeed;
         if (this.rollFrame >= 12288) {
            this.rollFrame -= 12288;
         }
      } else {
         this.rollFrame -= dt * rollSpeed;
         if (this.rollFrame < 0) {
            this.rollFrame += 12288;
         }
      }

      // Each row holds 12 frames; heading & 3 picks the row and rollFrame >> 10 the column.
      this.ball.setFrame(12 * (heading & 3) + (this.rollFrame >> 10));
   }

   private int angleFromCos(int cos) {
      // Clamps so rounding slightly past ±1 still falls inside the 2049-entry table; 1030 becomes
      // index 2048.
      if (cos < -1024) {
         cos = -1024;
      }

      if (cos > 1024) {
         cos = 1024;
      }

      return this.acosTable[cos + 1024];
   }

   // square root of a 10-bit fixed-point value, ten Newton steps
   private static int sqrt(int value) {
      if (value == 0) {
         return 0;
      }

      // Example: 4096 (4.0) is scaled to 4194304, whose root 2048 is 2.0 in fixed point. The ten
      // Newton steps start from the input and do not check for convergence.
      int scaled = value << 10;
      int root = value;

      for (int i = 0; i < 10; ++i) {
         root = root + scaled / root >> 1;
      }

      return root;
   }

   /**
    * waveTime stays below 14 << 10, so the index is 0 to 13.
    */
   public final int getWaveOffset() {
      return waveOffsets[this.waveTime >> 10];
   }

   /**
    * Sums the best scores over the course's hole range into score, and sets hole to 0 to mark the
    * total page.
    */
   private void sumBestScores() {
      this.hole = 0;
      this.score = 0;
      int first = 1 + (this.courseType == 2 ? 9 : 0);
      int last = 18 / (this.courseType == 1 ? 2 : 1);

      for (int i = first; i <= last; ++i) {
         this.score += this.bestScores[this.courseType][i - 1];
      }
   }

   /**
    * Adds round or best scores from the course's first hole to lastHole; type 2 with lastHole 12
    * sums holes 10 to 12.
    */
   private int courseTotal(int type, int lastHole, boolean best) {
      int total = 0;
      int first = 1 + (type == 2 ? 9 : 0);
      // A challenge hole totals only itself.
      if (type == 3) {
         first = lastHole;
      }

      for (int i = first; i <= lastHole; ++i) {
         total += (best ? this.bestScores : this.roundScores)[type][i - 1];
      }

      return total;
   }

   /**
    * Returns false while the hole is unfinished. Otherwise it scores the hole, records it and
    * shows the result message.
    */
   private boolean finishHole() {
      // The hole continues only while the ball is not captured and shots remain.
      if (!this.holed && this.shotsLeft != 0) {
         return false;
      }

      this.state = 8;
      this.strokeBonus = 0;
      this.shotBonus = 0;
      if (this.holed) {
         // Stroke bonus is 100 minus 10 per stroke after the first: 1 stroke gives 100, 3 give 80,
         // and 11 or more give 0. Each leftover shot adds 10.
         this.strokeBonus = this.strokes < 11 ? 100 - (this.strokes - 1) * 10 : 0;
         this.shotBonus = this.shotsLeft * 10;
      }

      // Running out of shots leaves both bonuses at 0, so the score is targetBonus, which is set
      // only on capture.
      this.score = this.strokeBonus + this.shotBonus + this.targetBonus;
      // Best total over the same holes, used by state 9 for the comparison.
      this.bestTotal = this.courseTotal(this.courseType, this.hole, true);
      this.roundScores[this.courseType][this.hole - 1] = (short) this.score;
      this.roundCharacters[this.courseType][this.hole - 1] = this.character;
      String message;
      if (this.holed) {
         short textId;
         // Challenge bests are stored and saved right away, since a challenge has no end-of-course
         // step.
         if (this.courseType == 3) {
            if (this.score > this.bestScores[this.courseType][this.hole - 1]) {
               this.bestScores[this.courseType][this.hole - 1] = (short) this.score;
               this.bestCharacters[this.courseType][this.hole - 1] = this.character;
               this.saveGame("MB_SETTINGS", 0);
            }

            textId = StringTable.HOLE_COMPLETE;
         } else {
            int last = 18 / (this.courseType == 1 ? 2 : 1);
            textId = this.hole == last ? StringTable.COURSE_COMPLETE : StringTable.HOLE_COMPLETE;
         }

         message = StringTable.getString(textId);
         this.bounceTime = 0;
         this.state = 2;
      } else {
         // Out of shots: the in-play sounds are freed and the failure sound plays.
         soundManager.releaseSound(3);
         soundManager.releaseSound(1);
         soundManager.playSound(5);
         message = StringTable.getString(StringTable.OUT_OF_SHOTS);
         this.state = 8;
      }

      // Wraps the message to the panel width, and the menu lists as many lines as the wrap
      // produced.
      String[] lines = wrapText(message, this.menu.topImage.getWidth() / this.font.charWidth('W') - 1);

      for (int i = 0; i < 5; ++i) {
         try {
            menuLines[i] = lines[i];
         } catch (Exception e) {
            menuLines[i] = "";
         }
      }

      // Items move down by the portrait's height in rows so the portrait drawn in state 8 does not
      // overlap them.
      int offset = this.characterImages[0].getHeight() / this.menu.itemHeight;
      this.menu.setItems(menuLines, lines.length, lines.length, false, 0, false, offset, false, true, false);
      return true;
   }

   /**
    * Pauses the music, and during play opens the pause menu unless it is already open.
    */
   public final void onPause() {
      soundManager.pauseCurrent();
      if (currentLevel == 2 && this.state != 6) {
         this.setScreen(13);
         this.savedState = this.state;
         this.state = 6;
         pressedKeys = 0;
      }
   }

   private void spawnConfetti(int count) {
      for (int i = 0; i < count; ++i) {
         // Particles start at a random height above the top of the screen so they fall in over
         // time.
         Floater particle = new Floater(this.confetti, screenWidth, screenHeight, -GameCanvas.randomInt(screenHeight));
         this.particles.addElement(particle);
      }
   }

   // debug mode: steps through the string table one entry per press
   public final void onDebugKey() {
      // Moves to the next string table entry. Past the last key it returns to the main menu and
      // clears unlockFlag.
      if (GameCanvas.debugMode) {
         if (this.debugStringIndex >= StringTable.nextKey) {
            this.setScreen(1);
            this.debugStringIndex = 0;
            GameCanvas.unlockFlag = false;
         } else {
            GameCanvas.unlockFlag = true;
            this.setScreen(19);
         }

         // The index is incremented after the screen is shown, so each press displays the entry it
         // started on.
         ++this.debugStringIndex;
      }
   }
}
