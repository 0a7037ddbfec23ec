/*
 * Runs a small MIDP game on one canvas: a spider hangs from a thread, grabs one of the bugs
 * walking along two rows and carries the bug the female wants back to her, while her hunger drains
 * and a frog may come out to catch him. update() is called from outside and, unless paint is
 * running, moves the state machine held in gameState (0 loading, 1 menu, 2 help, 3 play, 4 game
 * over) forward from elapsed-time checks and then repaints. The key handlers set spider poses,
 * menu choices and states through changeState. paint reads the same shared fields to draw into a
 * centered 128x128 area, through an off-screen image when the platform is not double buffered. A
 * record store keeps the best score in record 1 and a boolean in record 2.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public class GameScreen extends BaseCanvas {
    /**
     * Extra source-x shift for each glyph, indexed by character code minus 32 over the 95
     * printable ASCII codes. drawText adds it to glyphX only in proportional mode.
     */
    private byte[] glyphOffsets = new byte[] {0, 2, 1, 0, 0, 1, 1, 2, 2, 1, 0, 0, 1, 0, 2, 0, 0, 1, 0, 0, 0, 0, 0, 1, 0, 0, 2, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 2, 0, 2, 1, 0, 2, 0, 0, 0, 0, 0, 0, 0, 0, 2, 1, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 1, 0};
    /**
     * Proportional advance width of each glyph, on the same index as glyphOffsets. In fixed-width
     * mode measureText and drawText use defaultCharWidth (7) instead.
     */
    private byte[] charWidths = new byte[] {3, 3, 5, 7, 7, 5, 6, 3, 4, 4, 7, 7, 4, 7, 3, 6, 7, 5, 7, 7, 7, 7, 7, 6, 7, 7, 3, 4, 5, 7, 5, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 4, 7, 4, 5, 7, 4, 7, 7, 7, 7, 7, 7, 7, 7, 3, 5, 7, 6, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 7, 5, 3, 5, 6};
    private byte defaultCharWidth = 7;
    /**
     * Height of each glyph clip and base unit for the rows of text; the bottom soft-key labels sit
     * at offsetY + 128 + 1 - 7 - 1 = offsetY + 121.
     */
    private byte lineHeight = 7;
    /**
     * Source x of each glyph cell in the font strip, filled in the constructor as index * 7. For
     * example 'A' is glyph 33 and starts at 231.
     */
    private int[] glyphX = new int[95];
    private int fontY = 0;
    /**
     * Source offset inside menuImage of the playfield background drawn in the help, play and
     * game-over screens.
     */
    private byte bgX = 90;
    private byte bgY = 0;
    /**
     * Four sprites in menuImage, one per drop stage 0..3, drawn at itemX/itemY. The fourth, 34x25,
     * is the one the wanted bug is drawn on.
     */
    private byte[] itemSrcX = new byte[] {0, 0, 0, 8};
    private byte[] itemSrcY = new byte[] {22, 25, 29, 22};
    private byte[] itemW = new byte[] {3, 4, 8, 34};
    private byte[] itemH = new byte[] {3, 4, 6, 25};
    private byte titleX = 0;
    private byte titleY = 0;
    /**
     * Region of menuImage drawn at menuX/menuY on the menu while blinkOn is set, so it flashes at
     * blinkPeriod.
     */
    private byte highlightX = 0;
    private byte highlightY = 47;
    private byte highlightW = 90;
    private byte highlightH = 81;
    private byte buttonSrcX = 0;
    /**
     * Source row of the menu button: entry 0 for normal buttons, entry 1 for the selected one.
     */
    private byte[] buttonSrcY = new byte[] {0, 11};
    private byte buttonW = 66;
    private byte buttonH = 11;
    /**
     * Source x of the four spidy frames: 0 and 1 alternate while an order is showing, 2 is the
     * game-over frame and 3 is drawn before drop stage 3 and on the help screen.
     */
    private byte[] spidyFrameX = new byte[] {0, 27, 54, 81};
    private byte spidyFrameY = 0;
    private byte spidyW = 27;
    private byte spidyH = 21;
    /**
     * Source x of the spider per pose (0 idle, 1 left, 2 right, 3 down, 4 up, 5 on the floor) and
     * per animFrame column; filled in setupLayout.
     */
    private int[][] spiderFrames = new int[6][2];
    private byte spiderSrcY = 0;
    private byte spiderW = 25;
    private byte spiderH = 17;
    /**
     * Shadow region in menuImage drawn under a bug resting on its row; its width is set to bugW
     * when the bug image loads.
     */
    private byte shadowX = 56;
    private byte shadowY = 38;
    private byte shadowW = 0;
    private byte shadowH = 6;
    /**
     * Size of one bug frame, taken from bug.png in loadBugImage; until then both are zero.
     */
    private byte bugW = 0;
    private byte bugH = 0;
    /**
     * Frog frames: 0 and 1 walk (frame 1 is 46 px wide), 2 sits and 3 is drawn while the tongue is
     * out.
     */
    private byte[] frogSrcX = new byte[] {0, 25, 71, 96};
    private byte frogSrcY = 0;
    private byte[] frogWidths = new byte[] {25, 46, 25, 25};
    private byte frogH = 31;
    /**
     * Centering offsets of the 128x128 play area on the screen; they are negative when the screen
     * is smaller than the area.
     */
    private int offsetX = 0;
    private int offsetY = 0;
    private int areaW = 128;
    private int areaH = 128;
    private int screenH = 0;
    private int screenW = 0;
    /**
     * Menu highlight position, converted to screen coordinates in setupLayout.
     */
    private int menuX = 0;
    private int menuY = 42;
    private int spidyX = 100;
    private int spidyY = 6;
    private int buttonX = 62;
    private int buttonY = 50;
    /**
     * Screen positions of the four order sprites, given relative to the play area and shifted by
     * the offsets in setupLayout.
     */
    private int[] itemX = new int[] {108, 104, 99, 93};
    private int[] itemY = new int[] {26, 28, 32, 34};
    /**
     * The spider moves sideways only while spiderY equals topLimit, between leftLimit and
     * rightLimit. rightLimit is also where a carried bug is handed over, under spidy.
     */
    private int leftLimit = 1;
    private int rightLimit = 90;
    private int topLimit = 6;
    /**
     * Lowest spiderY. The value from the constructor, 128 - 17 - 1 = 110, is replaced in
     * setupLayout by offsetY + 110.
     */
    private int floorY;
    private int spiderX;
    private int spiderY;
    /**
     * Spider position kept when play is left for the menu or the canvas is hidden, and put back by
     * CONTINUE.
     */
    private int savedSpiderX;
    private int savedSpiderY;
    /**
     * Six bug slots. bugType -1 marks an empty slot; types 0..3 walk left from the right edge and
     * types 4..7 walk right from the left edge.
     */
    private byte[] bugType;
    private byte[] bugFrame;
    private int[] bugX;
    private int[] bugY;
    /**
     * Time between steps for each bug, 50..300 ms, and the time of its last step.
     */
    private long[] bugDelay;
    private long[] bugTimer;
    /**
     * Y of the two rows the bugs walk on, 80 and 95 inside the area before offsetY is added.
     */
    private int[] rowY;
    /**
     * Row a dropped bug is falling toward. 0 means the bug is already on its row, which is also
     * the test paint uses to draw its shadow.
     */
    private int[] bugRestY;
    /**
     * Animation ticks left before the next spawn attempt; set to 10 after each successful spawn.
     */
    private byte spawnCooldown;
    private int frogX;
    private int frogY;
    private int frogBob;
    /**
     * X of the tongue tip, kept between offsetX + 11 and frogX.
     */
    private int tongueX;
    /**
     * Frog ticks counted while sitting; at 20 the frog may strike.
     */
    private byte frogTicks;
    private int tongueVelocity;
    /**
     * Step added to frogX for the new frogFrame while walking: 27 px into frame 0 and 6 px into
     * frame 1.
     */
    private byte[] frogStepX;
    private byte frogFrame;
    /**
     * Frog state: 0 absent, 1 tongue out, 4..8 walking in, 9 sitting, 10..11 walking out.
     */
    private byte frogState;
    /**
     * Set when the tongue touches the spider. paint then hides the normal spider and draws it on
     * the tongue tip, and the game ends when the tongue is back.
     */
    private boolean caughtFlag;
    /**
     * Bar rectangle, used first as the loading bar and from state 1 on as the hunger bar in the
     * top right corner.
     */
    private int progressX;
    private int progressY;
    private byte progressH;
    private byte progressW;
    /**
     * During loading it counts progress in percent, and during play it is the female's food level,
     * set back to 25 after each delivery.
     */
    private byte hunger;
    /**
     * Value the hunger bar shows; update moves it one unit per call toward hunger, and reaching 0
     * ends the game.
     */
    private byte displayedHunger;
    /**
     * Loading step 0..8 run by update in state 0; step 8 raises it to 9, so no loading case
     * matches afterwards.
     */
    private byte initStep;
    private HSpidyMIDlet midlet;
    private Random random;
    /**
     * Four bytes fit the int of record 1. Both input streams wrap the array made here, so they
     * read whatever getRecord copies into it.
     */
    private byte[] recordBuffer;
    private ByteArrayOutputStream recordOut;
    private DataOutputStream recordWriter;
    private ByteArrayInputStream recordByteIn;
    private DataInputStream recordIntReader;
    private ByteArrayInputStream recordBoolIn;
    private DataInputStream recordBoolReader;
    private RecordStore recordStore;
    /**
     * With menuCount 2 the menu shows the last two labels and with 3 all of them, through the
     * index item + 3 - menuCount.
     */
    private String[] menuLabels;
    /**
     * Bytes of the text drawText draws when it is passed null.
     */
    private byte[] defaultTextBytes;
    private byte gameState;
    private byte helpPage;
    /**
     * shownScore counts toward score by one per update; the frog logic waits until the two are
     * equal.
     */
    private int score;
    private int shownScore;
    /**
     * highScore is the best in this session, savedHighScore the value last written to record 1,
     * and shownHighScore the one drawn in the HUD.
     */
    private int highScore;
    private int savedHighScore;
    private int shownHighScore;
    private byte menuSelection;
    private byte menuCount;
    /**
     * Order stage: starts at -1 and rises by one every foodPeriod up to 3. At 3 a wanted bug type
     * is picked and hunger starts to drain.
     */
    private byte dropStage;
    /**
     * Set to 13 when the spider lands on the floor empty-handed; while non-zero, arrow and OK keys
     * are ignored. It counts down on hunger ticks and on each climb step.
     */
    private byte dropTimer;
    /**
     * Slot of the bug the spider holds, or -1.
     */
    private byte grabbedBug;
    /**
     * Wanted bug type 0..7, or -2 while no order is showing.
     */
    private byte targetBugType;
    /**
     * Progress of the key sequence on the help screen; at 3 a label is drawn under the spider and
     * the sway starts more often.
     */
    private byte cheatStage;
    /**
     * Set by the OK key: the spider drops 12 px per step instead of 6 and keeps dropping after the
     * key is released.
     */
    private boolean fastDrop;
    private boolean blinkOn;
    /**
     * Set for the length of paint so update skips its tick instead of changing state while a frame
     * is drawn.
     */
    private boolean isPainting;
    private boolean paused;
    /**
     * Boolean kept in record 2.
     */
    private boolean introSeen;
    private boolean demoMode;
    /**
     * Vertical sway pattern 0, -1, 0, 1, scaled by advanceSway into swayOffset, which paint adds
     * to the spider's y.
     */
    private int[] swayOffsets;
    private int swayStep;
    private int swayBase;
    private int swayIndex;
    private int swayAmount;
    private int swayOffset;
    private int savedSwayStep;
    private int savedSwayBase;
    private int savedSwayIndex;
    private int savedSwayAmount;
    private int savedSwayOffset;
    /**
     * Periods in ms, set in resetGame; each is compared against its matching timer below.
     */
    private int pausedBlinkPeriod;
    private int hungerPeriod;
    private int spidyFramePeriod;
    private int spiderAnimPeriod;
    private int blinkPeriod;
    private int foodPeriod;
    private int bugPeriod;
    private int frogPeriod;
    private long blinkTimer;
    private long currentTime;
    private long hungerTimer;
    private long spidyFrameTimer;
    private long spiderAnimTimer;
    private long foodSpawnTimer;
    private long bugMoveTimer;
    private long frogTimer;
    /**
     * spidyFrame alternates spidy frames 0 and 1; animFrame alternates the spider's two columns in
     * spiderFrames.
     */
    private byte spidyFrame;
    private byte spiderPose;
    /**
     * Pose saved together with savedSpiderX/Y.
     */
    private byte savedPose;
    private byte animFrame;
    private Image logoImage;
    private Image titleImage;
    private Image menuImage;
    private Image fontImage;
    private Image bugImage;
    private Image spiderImage;
    private Image spidyImage;
    private Image frogImage;
    /**
     * Off-screen image used only when isDoubleBuffered() is false; paint draws into backGraphics
     * and copies the result to the screen.
     */
    private Image backBuffer;
    private Graphics backGraphics;

    /**
     * Sets field defaults, centers the 128x128 area on the canvas, creates the back buffer if
     * needed and loads the two images needed for the loading screen. The other images load later,
     * one per update. The layout fields stay in area coordinates until setupLayout adds the
     * offsets.
     */
    public GameScreen(HSpidyMIDlet midlet) {
      // Area-relative floor, 128 - 17 - 1 = 110; setupLayout replaces it with the screen value.
      this.floorY = this.areaH - this.spiderH - 1;
      this.spiderX = this.rightLimit;
      this.spiderY = this.topLimit;
      this.savedSpiderX = this.rightLimit;
      this.savedSpiderY = this.topLimit;
      this.bugType = new byte[6];
      this.bugFrame = new byte[6];
      this.bugX = new int[6];
      this.bugY = new int[6];
      this.bugDelay = new long[6];
      this.bugTimer = new long[6];
      this.rowY = new int[]{80, 95};
      this.bugRestY = new int[6];
      this.spawnCooldown = 0;
      this.frogX = -56;
      this.frogY = 70;
      this.frogBob = 0;
      this.tongueX = 0;
      this.frogTicks = 0;
      this.tongueVelocity = -20;
      this.frogStepX = new byte[]{27, 6};
      this.frogFrame = 0;
      this.frogState = 0;
      this.caughtFlag = false;
      this.progressX = 28;
      this.progressY = 75;
      this.progressH = 8;
      this.progressW = 71;
      this.hunger = 0;
      this.displayedHunger = 0;
      this.initStep = 0;
      this.random = new Random();
      this.recordBuffer = new byte[4];
      this.recordOut = new ByteArrayOutputStream();
      this.recordWriter = new DataOutputStream(this.recordOut);
      this.recordByteIn = new ByteArrayInputStream(this.recordBuffer);
      this.recordIntReader = new DataInputStream(this.recordByteIn);
      this.recordBoolIn = new ByteArrayInputStream(this.recordBuffer);
      this.recordBoolReader = new DataInputStream(this.recordBoolIn);
      this.recordStore = null;
      this.menuLabels = new String[]{"CONTINUE", "NEW GAME", "HELP"};
      this.defaultTextBytes = new byte[]{65, 108, 101, 120, 32, 77, 111, 114, 97, 110};
      this.gameState = 0;
      this.helpPage = 0;
      this.score = 0;
      this.shownScore = 0;
      this.highScore = 0;
      this.savedHighScore = 0;
      this.shownHighScore = 0;
      this.menuSelection = 0;
      this.menuCount = 0;
      this.dropStage = 0;
      this.dropTimer = 0;
      this.grabbedBug = 0;
      this.targetBugType = 0;
      this.cheatStage = 0;
      this.fastDrop = false;
      this.blinkOn = true;
      this.isPainting = false;
      this.paused = false;
      this.introSeen = true;
      this.demoMode = false;
      this.swayOffsets = new int[]{0, -1, 0, 1};
      this.swayStep = 3;
      this.swayBase = 0;
      this.swayIndex = 0;
      this.swayAmount = 0;
      this.swayOffset = 0;
      this.savedSwayStep = 3;
      this.savedSwayBase = 0;
      this.savedSwayIndex = 0;
      this.savedSwayAmount = 0;
      this.savedSwayOffset = 0;
      this.pausedBlinkPeriod = 0;
      this.hungerPeriod = 0;
      this.spidyFramePeriod = 0;
      this.spiderAnimPeriod = 0;
      this.blinkPeriod = 0;
      this.foodPeriod = 0;
      this.bugPeriod = 0;
      this.frogPeriod = 0;
      this.blinkTimer = 0L;
      this.currentTime = 0L;
      this.hungerTimer = 0L;
      this.spidyFrameTimer = 0L;
      this.spiderAnimTimer = 0L;
      this.foodSpawnTimer = 0L;
      this.bugMoveTimer = 0L;
      this.frogTimer = 0L;
      this.spidyFrame = 0;
      this.spiderPose = 0;
      this.savedPose = 0;
      this.animFrame = 0;
      this.backBuffer = null;
      this.midlet = midlet;
      this.screenH = this.getHeight();
      this.screenW = this.getWidth();
      // For example a 176x208 canvas gives offsetX = 24 and offsetY = 40.
      this.offsetX = (this.screenW - this.areaW) / 2;
      this.offsetY = (this.screenH - this.areaH) / 2;
      // Only the bar is moved to screen coordinates here, since the loading screen draws it before
      // setupLayout runs.
      this.progressX += this.offsetX;
      this.progressY += this.offsetY;
      if (!this.isDoubleBuffered()) {
         this.backBuffer = Image.createImage(this.screenW, this.screenH);
         this.backGraphics = this.backBuffer.getGraphics();
      }

      try {
         this.logoImage = Image.createImage("/logo.png");
         this.fontImage = Image.createImage("/font7x7.png");

         // Font cells are 7 px wide in one strip, so glyph i starts at i * 7.
         for(int i = 0; i < 95; ++i) {
            this.glyphX[i] = i * this.defaultCharWidth;
         }
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load images.");
      }

   }

   /**
    * First loading step; the image loaders each add a share to hunger, which the loading bar shows
    * as percent.
    */
   public void loadMenuImage() {
      try {
         this.menuImage = Image.createImage("/menu.png");
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load menu.");
      }

      ++this.initStep;
      // The six image loaders add 30 + 20 + 20 + 10 + 10 + 10 = 100, which fills the bar;
      // loadRecords and setupLayout add nothing.
      this.hunger += 30;
   }

   public void loadTitleImage() {
      try {
         this.titleImage = Image.createImage("/title.png");
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load title.");
      }

      ++this.initStep;
      this.hunger += 20;
   }

   public void loadBugImage() {
      try {
         this.bugImage = Image.createImage("/bug.png");
         // The sheet holds 16 equal frames across, two per bug type for eight types; a 128 px wide
         // sheet gives bugW = 8.
         this.bugW = (byte)(this.bugImage.getWidth() / 16);
         this.bugH = (byte)this.bugImage.getHeight();
         this.shadowW = this.bugW;
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load bug.");
      }

      ++this.initStep;
      this.hunger += 20;
   }

   public void loadSpiderImage() {
      try {
         this.spiderImage = Image.createImage("/spider.png");
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load Spider.");
      }

      ++this.initStep;
      this.hunger += 10;
   }

   public void loadSpidyImage() {
      try {
         this.spidyImage = Image.createImage("/spidy.png");
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load Spidy.");
      }

      ++this.initStep;
      this.hunger += 10;
   }

   public void loadFrogImage() {
      try {
         this.frogImage = Image.createImage("/frog.png");
      } catch (IOException e) {
         System.out.println("HSpidyMIDPCanvas: Could not load frog.");
      }

      ++this.initStep;
      this.hunger += 10;
   }

   /**
    * Opens the store, creating it if absent, reads the best score from record 1 and the boolean
    * from record 2, then writes record 2 back. Any exception in the first block, such as the
    * records not existing on a first run, ends in the catch, which adds both records.
    */
   public void loadRecords() {
      try {
         // The readers below read from recordBuffer, so each getRecord must fill that array before
         // the read that follows it.
         this.recordStore = RecordStore.openRecordStore("HSpidyTest1", true);
         this.recordStore.getRecord(1, this.recordBuffer, 0);
         this.highScore = this.recordIntReader.readInt();
         this.shownHighScore = this.highScore;
         this.savedHighScore = this.highScore;
         this.recordStore.getRecord(2, this.recordBuffer, 0);
         this.introSeen = this.recordBoolReader.readBoolean();
         this.saveSettings();
      } catch (Exception e) {
         // First run: create the high score and settings records
         try {
            this.highScore = 0;
            this.savedHighScore = 0;
            this.shownHighScore = 0;
            // Record IDs of a new store start at 1, so these two addRecord calls create records 1
            // and 2 in that order.
            this.recordWriter.writeInt(this.highScore);
            this.recordWriter.flush();
            this.recordBuffer = this.recordOut.toByteArray();
            this.recordStore.addRecord(this.recordBuffer, 0, this.recordBuffer.length);
            // reset empties recordOut so the next write starts at byte 0 instead of appending to
            // the int.
            this.recordOut.reset();
            this.introSeen = true;
            this.recordWriter.writeBoolean(this.introSeen);
            this.recordWriter.flush();
            this.recordBuffer = this.recordOut.toByteArray();
            this.recordStore.addRecord(this.recordBuffer, 0, this.recordBuffer.length);
            this.recordOut.reset();
         } catch (Exception e2) {
            System.out.println("HSpidyMIDPCanvas: Could not add record.");
         }
      }

      ++this.initStep;
   }

   /**
    * Moves the layout fields from area to screen coordinates in place with +=, so it must run
    * once; a second call would shift everything again.
    */
   private void setupLayout() {
      this.menuX += this.offsetX;
      this.menuY += this.offsetY;
      this.menuSelection = 0;
      this.paused = false;
      // Two menu items (NEW GAME, HELP) until a game has been paused.
      this.menuCount = 2;

      for(byte i = 0; i < 4; ++i) {
         this.itemX[i] += this.offsetX;
         this.itemY[i] += this.offsetY;
      }

      // Per pose, column 0 and column 1 give the two animation frames; poses 3 and 4 use the same
      // source twice, so climbing and dropping do not animate.
      this.spiderFrames[0][0] = 0;
      this.spiderFrames[0][1] = 75;
      this.spiderFrames[1][0] = 50;
      this.spiderFrames[1][1] = 75;
      this.spiderFrames[2][0] = 100;
      this.spiderFrames[2][1] = 75;
      this.spiderFrames[3][0] = 25;
      this.spiderFrames[3][1] = 25;
      this.spiderFrames[4][0] = 0;
      this.spiderFrames[4][1] = 0;
      this.spiderFrames[5][0] = 125;
      this.spiderFrames[5][1] = 150;
      this.buttonX += this.offsetX;
      this.buttonY += this.offsetY;
      this.leftLimit += this.offsetX;
      this.rightLimit += this.offsetX;
      this.topLimit += this.offsetY;
      this.floorY = this.offsetY + this.areaH - this.spiderH - 1;
      this.spidyX += this.offsetX;
      this.spidyY += this.offsetY;
      this.rowY[0] += this.offsetY;
      this.rowY[1] += this.offsetY;
      ++this.initStep;
   }

   /**
    * Starts a new game: sets periods, score, hunger, spider, sway, order and frog back to their
    * starting values, empties every bug slot and restarts all timers.
    */
   private void resetGame() {
      this.menuSelection = 0;
      this.score = 0;
      this.shownScore = this.score;
      this.blinkOn = true;
      this.helpPage = 0;
      // Periods in ms: pause blink 200, hunger tick 2000, spidy frame 250, spider animation 200
      // (also the menu blink), order stage 500, bug move 100, frog 150.
      this.pausedBlinkPeriod = 200;
      this.hungerPeriod = 2000;
      this.spidyFramePeriod = 250;
      this.spiderAnimPeriod = 200;
      this.blinkPeriod = this.spiderAnimPeriod;
      this.foodPeriod = 500;
      this.bugPeriod = 100;
      this.frogPeriod = 150;
      // Full food level; it fits the 25 px inside of the 27 px hunger bar.
      this.hunger = 25;
      this.displayedHunger = this.hunger;
      this.spidyFrame = 0;
      this.animFrame = 0;
      this.spiderPose = 0;
      // Starting at -1 makes the order take four 500 ms stages, 2 s, before a bug type is asked
      // for.
      this.dropStage = -1;
      this.spiderX = this.rightLimit;
      this.spiderY = this.topLimit;
      this.swayStep = 3;
      this.swayBase = 0;
      this.swayIndex = 0;
      this.swayAmount = 0;
      this.swayOffset = 0;
      this.fastDrop = false;
      this.grabbedBug = -1;
      this.targetBugType = -2;
      this.dropTimer = 0;
      this.spawnCooldown = 0;
      // The best score goes back to the last saved value, so a best set in a game that was never
      // ended by game over is dropped.
      this.highScore = this.savedHighScore;
      this.resetFrog();

      for(int i = 0; i < 6; ++i) {
         this.bugType[i] = -1;
         this.bugFrame[i] = 0;
         this.bugX[i] = 0;
         this.bugY[i] = 0;
         this.bugDelay[i] = 0L;
         this.bugTimer[i] = 0L;
         this.bugRestY[i] = 0;
      }

      this.resetTimers();
   }

   /**
    * Sets every timer to now so no elapsed-time check fires for time spent paused or in the menu.
    */
   private void resetTimers() {
      this.hungerTimer = System.currentTimeMillis();
      this.spidyFrameTimer = System.currentTimeMillis();
      this.spiderAnimTimer = System.currentTimeMillis();
      this.foodSpawnTimer = System.currentTimeMillis();
      this.bugMoveTimer = System.currentTimeMillis();
      this.frogTimer = System.currentTimeMillis();
      this.blinkTimer = System.currentTimeMillis();
      this.currentTime = this.blinkTimer;
   }

   /**
    * Steps the current state by one tick, reading the clock once and comparing it with each timer,
    * then paints at once. Nothing moves unless this method is called; in state 3 every update also
    * repeats the move of the current spiderPose.
    */
   public void update() {
      // A call arriving while paint runs is dropped rather than queued.
      if (!this.isPainting) {
         if (this.gameState == 0) {
            // Loads one resource per tick so the loading bar can advance
            switch(this.initStep) {
            case 0:
               this.loadMenuImage();
               break;
            case 1:
               this.loadTitleImage();
               break;
            case 2:
               this.loadBugImage();
               break;
            case 3:
               this.loadSpiderImage();
               break;
            case 4:
               this.loadSpidyImage();
               break;
            case 5:
               this.loadFrogImage();
               break;
            case 6:
               this.loadRecords();
               break;
            case 7:
               this.setupLayout();
               break;
            case 8:
               // Last loading step: moves the bar to the top-right HUD as a 27x4 hunger bar,
               // starts a game and drops the logo, which only the loading screen draws.
               this.gameState = 1;
               this.progressX = 100 + this.offsetX;
               this.progressY = 1 + this.offsetY;
               this.progressH = 4;
               this.progressW = 27;
               this.resetGame();
               ++this.initStep;
               this.logoImage = null;
            }
         } else if (this.gameState == 1) {
            this.currentTime = System.currentTimeMillis();
            // Menu blink at blinkPeriod, 200 ms after resetGame.
            if (this.currentTime - this.blinkTimer >= this.blinkPeriod) {
               this.blinkTimer = this.currentTime;
               this.blinkOn = !this.blinkOn;
            }
         } else if (this.gameState == 2) {
            this.currentTime = System.currentTimeMillis();
            // On the help screen the spider hangs at topLimit + 24 (set in changeState), below the
            // topLimit + 22 limit, so it sways the same way it does in play.
            if (this.currentTime - this.bugMoveTimer >= this.bugPeriod) {
               this.bugMoveTimer = this.currentTime;
               if (this.spiderY > this.topLimit + this.spiderH + 5 && this.spiderPose == 0) {
                  this.advanceSway();
               }
            }

            if (this.currentTime - this.spiderAnimTimer >= this.spiderAnimPeriod) {
               this.spiderAnimTimer = this.currentTime;
               this.animFrame = (byte)(1 - this.animFrame);
               // After a sway has ended (or before any), each 200 ms tick starts a new one if
               // randomInt(100) is at most 5 + 2 * cheatStage: 6 chances in 100 at stage 0, 12 at
               // stage 3.
               if ((this.swayAmount <= 0 || this.swayAmount >= 80) && this.randomInt(100) <= 5 + this.cheatStage * 2) {
                  this.swayBase = 0;
                  this.swayIndex = 0;
                  this.swayAmount = 0;
                  this.swayOffset = 0;
                  this.advanceSway();
               }
            }
         } else if (this.gameState == 3) {
            // While paused nothing moves; only the blink of the pause label runs.
            if (this.paused) {
               this.currentTime = System.currentTimeMillis();
               if (this.currentTime - this.blinkTimer >= this.pausedBlinkPeriod) {
                  this.blinkTimer = this.currentTime;
                  this.blinkOn = !this.blinkOn;
               }
            } else {
               this.currentTime = System.currentTimeMillis();
               // The bar follows hunger one unit per update, and the game ends when the displayed
               // value reaches 0 rather than hunger itself.
               if (this.displayedHunger != this.hunger) {
                  if (this.displayedHunger > this.hunger) {
                     --this.displayedHunger;
                  } else if (this.displayedHunger < this.hunger) {
                     ++this.displayedHunger;
                  }

                  if (this.displayedHunger <= 0) {
                     this.changeState(4, false);
                  }
               } else {
                  this.displayedHunger = this.hunger;
               }

               // The score counts up one per update; a delivery at hunger 20 adds 20 and takes 20
               // updates to show.
               if (this.shownScore != this.score) {
                  if (this.shownScore > this.score) {
                     --this.shownScore;
                  } else if (this.shownScore < this.score) {
                     ++this.shownScore;
                  }
               } else {
                  this.shownScore = this.score;
               }

               // While the counted-up score is at or above the shown best, the best counts along
               // with it one per update; otherwise it jumps straight to highScore.
               if (this.shownHighScore != this.highScore) {
                  if (this.shownScore >= this.shownHighScore) {
                     if (this.shownHighScore > this.highScore) {
                        --this.shownHighScore;
                     } else if (this.shownHighScore < this.highScore) {
                        ++this.shownHighScore;
                     }
                  } else {
                     this.shownHighScore = this.highScore;
                  }
               }

               // Repeating the move of the held pose every update keeps the spider moving while a
               // key is down; keyReleased sets the pose back to 0.
               this.updateBugs();
               if (this.spiderPose == 1) {
                  this.moveSpiderLeft();
               } else if (this.spiderPose == 2) {
                  this.moveSpiderRight();
               } else if (this.spiderPose == 3) {
                  this.moveSpiderDown();
               } else if (this.spiderPose == 4) {
                  this.moveSpiderUp();
               }

               // Sway runs only while the spider is idle and hangs more than 22 px (spiderH + 5)
               // below topLimit.
               if (this.currentTime - this.bugMoveTimer >= this.bugPeriod) {
                  this.bugMoveTimer = this.currentTime;
                  if (this.spiderY > this.topLimit + this.spiderH + 5 && this.spiderPose == 0) {
                     this.advanceSway();
                  }
               }

               // Hunger drains one unit every 2000 ms, but only once an order is showing
               // (dropStage 3).
               if (this.currentTime - this.hungerTimer >= this.hungerPeriod) {
                  this.hungerTimer = this.currentTime;
                  if (this.dropStage >= 3) {
                     if (this.dropTimer >= 1) {
                        --this.dropTimer;
                        // After a floor landing the timer runs 13, 12, 11, 10 over three 2 s
                        // ticks; at 10 the spider starts climbing, and moveSpiderUp takes the
                        // count on to 0.
                        if (this.dropTimer == 10) {
                           this.moveSpiderUp();
                        }
                     }

                     if (this.hunger > 0) {
                        --this.hunger;
                     }
                  }
               }

               // Spidy toggles frames every 250 ms; paint uses the result only while an order is
               // showing.
               if (this.currentTime - this.spidyFrameTimer >= this.spidyFramePeriod) {
                  this.spidyFrameTimer = this.currentTime;
                  this.spidyFrame = (byte)(1 - this.spidyFrame);
               }

               // Every 500 ms the order moves one stage forward; reaching 3 picks the wanted type
               // 0..7.
               if (this.currentTime - this.foodSpawnTimer >= this.foodPeriod) {
                  this.foodSpawnTimer = this.currentTime;
                  if (this.dropStage < 3) {
                     ++this.dropStage;
                     if (this.dropStage == 3) {
                        this.targetBugType = (byte)this.randomInt(8);
                     }
                  }
               }

               // The 200 ms animation tick also drives spawning. After a spawn the cooldown of 10
               // makes the next try come on the 11th tick, 2.2 s later; a failed try leaves it at
               // 0, so the next tick tries again.
               if (this.currentTime - this.spiderAnimTimer >= this.spiderAnimPeriod) {
                  this.spiderAnimTimer = this.currentTime;
                  this.animFrame = (byte)(1 - this.animFrame);
                  if (this.spawnCooldown <= 0) {
                     this.spawnBug();
                  } else {
                     --this.spawnCooldown;
                  }
               }

               // Frog entry and exit depend on score % 150. In 100..149 the frog always comes; in
               // 70..99 it comes with 1 chance in 100 per update. A sitting frog leaves below 70,
               // or in 70..99 with 2 chances in 100. For example score 260 gives 110, so it comes.
               if (this.score == this.shownScore) {
                  if (this.frogState == 0) {
                     if (this.score % 150 >= 100 && this.score % 150 <= 149 || this.score % 150 >= 70 && this.score % 150 < 100 && this.randomInt(100) == 1) {
                        this.beginFrogEntry();
                     }
                  } else if (this.frogState == 9 && (this.score % 150 < 70 || this.score % 150 >= 70 && this.score % 150 < 100 && this.randomInt(100) <= 1)) {
                     this.beginFrogExit();
                  }
               }

               // Frog tick every frogPeriod: 150 ms, or 10 ms while the tongue is out.
               if (this.currentTime - this.frogTimer >= this.frogPeriod) {
                  this.frogTimer = this.currentTime;
                  if (this.frogState == 1) {
                     // Catch test: the spider's right edge has reached the tongue tip and its top
                     // is within 17 px below frogY. The held bug is dropped and the tongue starts
                     // retracting at once.
                     if (this.spiderX + this.spiderW - 1 >= this.tongueX && this.spiderY >= this.frogY && this.spiderY <= this.frogY + 17) {
                        this.caughtFlag = true;
                        this.releaseBug();
                        this.tongueVelocity = 10;
                     }

                     // The tongue tip moves left at -20 per 150 ms tick, down to offsetX + spiderW
                     // / 2 - 1 (offsetX + 11). There it reverses to +20 until it is back at
                     // frogX. That ends the strike, and the game is over if the spider was
                     // caught.
                     this.tongueX += this.tongueVelocity;
                     // The tip is clamped on both sides so the equality tests below can match
                     // exactly.
                     if (this.tongueX > this.frogX) {
                        this.tongueX = this.frogX;
                     } else if (this.tongueX < this.offsetX + this.spiderW / 2 - 1) {
                        this.tongueX = this.offsetX + this.spiderW / 2 - 1;
                     }

                     if (this.tongueVelocity < 0 && this.tongueX == this.offsetX + this.spiderW / 2 - 1) {
                        this.tongueVelocity = 20;
                     } else if (this.tongueVelocity > 0 && this.tongueX == this.frogX) {
                        // Back to sitting, which also puts frogPeriod back to 150.
                        this.beginFrogSit();
                        if (this.caughtFlag) {
                           this.changeState(4, false);
                        }
                     }
                  } else if (this.frogState == 9) {
                     // State 9: the frog sits. frogBob bobs its upper body by one pixel each
                     // tick. Every 20 ticks (3 s at 150 ms) it strikes, if the score is still in
                     // the 100..149 band.
                     this.frogFrame = 2;
                     this.frogBob = 1 - this.frogBob;
                     ++this.frogTicks;
                     if (this.frogTicks == 20) {
                        this.frogTicks = 0;
                        if (this.score % 150 >= 100 && this.score % 150 <= 149) {
                           this.beginFrogStrike();
                        }
                     }
                  } else if (this.frogState >= 4 && this.frogFrame <= 1) {
                     // The frog walks in from frogState 4. One tick goes 4 to 5, then each pair
                     // of ticks flips frogFrame 1/0 and moves frogX by 6 then 27, bumping
                     // frogState once per pair. Start is offsetX - 56 + 27 = offsetX - 29. Four
                     // 33 px pairs (5..8) end at offsetX + 103, which reaches state 9. Leaving
                     // from 10 is one more pair to offsetX + 136, past the 128 px area, then
                     // resetFrog.
                     if (this.frogState == 4) {
                        ++this.frogState;
                     } else if (this.frogState == 10) {
                        ++this.frogState;
                     } else {
                        this.frogFrame = (byte)(1 - this.frogFrame);
                        // frogStepX is indexed by the new frogFrame: 6 px when entering frame 1
                        // and 27 px when entering frame 0.
                        this.frogX += this.frogStepX[this.frogFrame];
                        if (this.frogFrame == 0) {
                           ++this.frogState;
                           if (this.frogState > 11) {
                              this.resetFrog();
                           }
                        }
                     }
                  }
               }
            }
         } else if (this.gameState == 4) {
            // Game over only blinks its label; nothing else moves.
            this.currentTime = System.currentTimeMillis();
            if (this.currentTime - this.blinkTimer >= this.pausedBlinkPeriod) {
               this.blinkTimer = this.currentTime;
               this.blinkOn = !this.blinkOn;
            }
         }

         // serviceRepaints makes paint run before update returns.
         this.repaint();
         this.serviceRepaints();
      }
   }

   /**
    * Draws the frame for the current state, first into the back buffer if there is one and then
    * onto the screen. Images are placed with toRelative and clipped to the wanted region, so one
    * sheet serves many sprites. Anchor 20 is TOP | LEFT.
    */
   public void paint(Graphics graphics) {
      Graphics screenGraphics = graphics;
      this.isPainting = true;
      // graphics now targets the back buffer; screenGraphics keeps the real one for the final
      // copy.
      if (this.backBuffer != null) {
         graphics = this.backGraphics;
      }

      if (this.gameState == 0) {
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         graphics.setColor(0);
         graphics.fillRect(this.offsetX, this.offsetY, this.areaW, this.areaH);
         // Logo centered in the area on a black fill.
         graphics.drawImage(this.logoImage, this.toRelative(0, this.offsetX + (this.areaW - this.logoImage.getWidth()) / 2), this.toRelative(0, this.offsetY + (this.areaH - this.logoImage.getHeight()) / 2), 20);
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         graphics.setColor(35501);
         graphics.fillRect(this.progressX, this.progressY, this.progressW, 2);
         graphics.fillRect(this.progressX, this.progressY + this.progressH - 2, this.progressW, 2);
         graphics.fillRect(this.progressX, this.progressY, 2, this.progressH);
         graphics.fillRect(this.progressX + this.progressW - 2, this.progressY, 2, this.progressH);
         graphics.setColor(0, 207, 255);
         // Fill width is hunger percent of the 67 px inside; after the menu and title images (50)
         // it is 50 * 67 / 100 = 33 px.
         graphics.fillRect(this.progressX + 2, this.progressY + 2, this.hunger * (this.progressW - 4) / 100, this.progressH - 4);
      } else if (this.gameState == 1) {
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         graphics.drawImage(this.titleImage, this.toRelative(this.titleX, this.offsetX), this.toRelative(this.titleY, this.offsetY), 20);
         if (this.blinkOn) {
            graphics.setClip(this.menuX, this.menuY, this.highlightW, this.highlightH);
            graphics.drawImage(this.menuImage, this.toRelative(this.highlightX, this.menuX), this.toRelative(this.highlightY, this.menuY), 20);
         }

         for(byte item = 0; item < this.menuCount; ++item) {
            // Buttons are stacked every buttonH + 2 = 13 px.
            graphics.setClip(this.buttonX, this.buttonY + item * (this.buttonH + 2), this.buttonW, this.buttonH);
            graphics.drawImage(this.menuImage, this.toRelative(this.buttonSrcX, this.buttonX), this.toRelative(this.buttonSrcY[item == this.menuSelection ? 1 : 0], this.buttonY + item * (this.buttonH + 2)), 20);
            // Label centered on the button: "HELP" measures 7 + 7 + 6 + 7 = 27, so it starts at
            // buttonX + 1 + (66 - 27) / 2 = buttonX + 20.
            this.drawText(graphics, this.buttonX + 1 + (this.buttonW - this.measureText(this.menuLabels[item + (3 - this.menuCount)], false)) / 2, this.buttonY + 2 + item * (this.buttonH + 2), this.menuLabels[item + (3 - this.menuCount)], false);
         }

         this.drawText(graphics, this.offsetX, this.offsetY + this.areaH + 1 - this.lineHeight - 1, "SELECT", false);
         // Right-aligned by width: "EXIT" is 7 + 7 + 3 + 7 = 24 px, so it starts at offsetX + 104.
         this.drawText(graphics, this.offsetX + this.areaW - this.measureText("EXIT", false), this.offsetY + this.areaH + 1 - this.lineHeight - 1, "EXIT", false);
      } else if (this.gameState == 2) {
         // Help screen: background, idle spidy and a swaying demo spider, then four pages of text.
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         graphics.drawImage(this.menuImage, this.toRelative(this.bgX, this.offsetX), this.toRelative(this.bgY, this.offsetY), 20);
         graphics.setClip(this.spidyX, this.spidyY, this.spidyW, this.spidyH);
         graphics.drawImage(this.spidyImage, this.toRelative(this.spidyFrameX[3], this.spidyX), this.toRelative(this.spidyFrameY, this.spidyY), 20);
         if (this.spiderY > this.topLimit) {
            graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
            graphics.setColor(204, 204, 204);
            // The thread is a 1 px line from just below the top anchor down to about the middle of
            // the spider, following swayOffset.
            graphics.fillRect(this.spiderX + this.spiderW / 2, this.topLimit + this.spiderH - 3, 1, this.spiderY + this.swayOffset - this.topLimit - this.spiderH / 2 + 3);
         }

         graphics.setClip(this.spiderX, this.spiderY + this.swayOffset, this.spiderW, this.spiderH);
         // While a sway is in progress the spider keeps column 1 of its pose instead of animating.
         if (this.swayAmount > 0 && this.swayAmount < 80) {
            graphics.drawImage(this.spiderImage, this.toRelative(this.spiderFrames[this.spiderPose][1], this.spiderX), this.toRelative(this.spiderSrcY, this.spiderY + this.swayOffset), 20);
         } else {
            graphics.drawImage(this.spiderImage, this.toRelative(this.spiderFrames[this.spiderPose][this.animFrame], this.spiderX), this.toRelative(this.spiderSrcY, this.spiderY + this.swayOffset), 20);
         }

         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         if (this.cheatStage == 3) {
            graphics.setColor(8725797);
            // A 73 px box centered under the spider, with 1 px side strips, holds the default text
            // drawText uses for null.
            graphics.fillRect(this.spiderX + this.spiderW / 2 - 36, this.spiderY + this.swayOffset + this.spiderH - 3, 73, this.lineHeight + 2);
            graphics.fillRect(this.spiderX + this.spiderW / 2 - 37, this.spiderY + this.swayOffset + this.spiderH - 2, 1, this.lineHeight);
            graphics.fillRect(this.spiderX + this.spiderW / 2 + 37, this.spiderY + this.swayOffset + this.spiderH - 2, 1, this.lineHeight);
            this.drawText(graphics, this.spiderX + this.spiderW / 2 - 34, this.spiderY + this.swayOffset + this.spiderH - 2, null, false);
         }

         this.drawText(graphics, this.offsetX + 50, this.offsetY, "HELP", false);
         if (this.helpPage == 0) {
            this.drawText(graphics, this.offsetX + 2, this.offsetY + this.lineHeight * 8, "A LITTLE FEMALE SPIDY", false);
            this.drawText(graphics, this.offsetX + 3, this.offsetY + this.lineHeight * 9 + 1, "IS SO CUTE. TO WIN HER", false);
            this.drawText(graphics, this.offsetX + 10, this.offsetY + this.lineHeight * 10 + 2, "HEART, YOU, A MALE", false);
            this.drawText(graphics, this.offsetX + 19, this.offsetY + this.lineHeight * 11 + 3, "SPIDER, HAVE TO", false);
            this.drawText(graphics, this.offsetX + 17, this.offsetY + this.lineHeight * 12 + 4, "GET THE BUGS AS", false);
            this.drawText(graphics, this.offsetX + 33, this.offsetY + this.lineHeight * 13 + 5, "SHE WANTS.", false);
            this.drawText(graphics, this.offsetX + 9, this.offsetY + this.lineHeight * 14 + 6, "YOU HAVE TO NOTICE", false);
            this.drawText(graphics, this.offsetX + 11, this.offsetY + this.lineHeight * 15 + 7, "WHICH KINDS OF BUG", false);
         } else if (this.helpPage == 1) {
            this.drawText(graphics, this.offsetX + 11, this.offsetY + this.lineHeight * 8, "THE FEMALE SPIDER", false);
            this.drawText(graphics, this.offsetX + 8, this.offsetY + this.lineHeight * 9 + 1, "WANT AND THE LEVEL", false);
            this.drawText(graphics, this.offsetX + 16, this.offsetY + this.lineHeight * 10 + 2, "OF HER STARVING.", false);
            this.drawText(graphics, this.offsetX + 5, this.offsetY + this.lineHeight * 11 + 3, "AND NO MATTER WHAT,", false);
            this.drawText(graphics, this.offsetX + 13, this.offsetY + this.lineHeight * 12 + 4, "DON\'T LET HER GET", false);
            this.drawText(graphics, this.offsetX + 19, this.offsetY + this.lineHeight * 13 + 5, "STARVED OR HER", false);
            this.drawText(graphics, this.offsetX + 21, this.offsetY + this.lineHeight * 14 + 6, "POWER RUN OUT.", false);
            this.drawText(graphics, this.offsetX + 2, this.offsetY + this.lineHeight * 15 + 7, "TRY NOT TO BE CATHED", false);
         } else if (this.helpPage == 2) {
            this.drawText(graphics, this.offsetX + 26, this.offsetY + this.lineHeight * 8, "BY FROG THAT", false);
            this.drawText(graphics, this.offsetX + 10, this.offsetY + this.lineHeight * 9 + 1, "COME OUT SOMETIME", false);
            this.drawText(graphics, this.offsetX + 24, this.offsetY + this.lineHeight * 10 + 2, "TO CATCH YOU.", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 12 + 2, "GAME OVER:", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 13 + 5, "-FAMALE SPIDER\'S", false);
            this.drawText(graphics, this.offsetX + 7, this.offsetY + this.lineHeight * 14 + 6, "POWERRUNS OUT", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 15 + 7, "-FROG CAN CATCH YOU", false);
         } else if (this.helpPage == 3) {
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 8, "DIRECTION CONTROL:", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 9 + 3, "[4],[LEFT]", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 10 + 4, "[6],[RIGHT]", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 11 + 5, "[2],[UP]", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 12 + 6, "[8],[DOWN]", false);
            this.drawText(graphics, this.offsetX, this.offsetY + this.lineHeight * 13 + 7, "[5],[OK]", false);
            this.drawText(graphics, this.offsetX + 59, this.offsetY + this.lineHeight * 9 + 3, "LEFT", false);
            this.drawText(graphics, this.offsetX + 59, this.offsetY + this.lineHeight * 10 + 4, "RIGHT", false);
            this.drawText(graphics, this.offsetX + 59, this.offsetY + this.lineHeight * 11 + 5, "UP", false);
            this.drawText(graphics, this.offsetX + 59, this.offsetY + this.lineHeight * 12 + 6, "DOWN", false);
            this.drawText(graphics, this.offsetX + 59, this.offsetY + this.lineHeight * 13 + 7, "CATCH/DROP", false);
         }

         this.drawText(graphics, this.offsetX, this.offsetY + this.areaH + 1 - this.lineHeight - 1, "NEXT", false);
         // Page counter in fixed width: "(n/4)" is five 7 px cells, centered.
         this.drawText(graphics, this.offsetX + (this.areaW - 5 * this.defaultCharWidth) / 2, this.offsetY + this.areaH + 1 - this.lineHeight - 1, "(" + (this.helpPage + 1) + "/4)", true);
         this.drawText(graphics, this.offsetX + this.areaW - this.measureText("MENU", false), this.offsetY + this.areaH + 1 - this.lineHeight - 1, "MENU", false);
      } else if (this.gameState == 3 || this.gameState == 4) {
         // Play and game over share one drawing order: background, frog, bugs, thread and spider,
         // spidy, held bug, order sprites, HUD and overlays.
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         graphics.drawImage(this.menuImage, this.toRelative(this.bgX, this.offsetX), this.toRelative(this.bgY, this.offsetY), 20);
         if (this.frogState != 1) {
            if (this.frogState == 9) {
               if (this.caughtFlag) {
                  // Sitting after a catch, the frog is drawn whole in frame 3.
                  graphics.setClip(this.frogX, this.frogY, this.frogWidths[3], this.frogH);
                  graphics.drawImage(this.frogImage, this.toRelative(this.frogSrcX[3], this.frogX), this.toRelative(this.frogSrcY, this.frogY), 20);
               } else {
                  // While sitting, the lower 8 rows of the frog stay put and only the upper 23
                  // rows bob by frogBob.
                  graphics.setClip(this.frogX, this.frogY + 23, this.frogWidths[this.frogFrame], this.frogH - 23);
                  graphics.drawImage(this.frogImage, this.toRelative(this.frogSrcX[this.frogFrame], this.frogX), this.toRelative(this.frogSrcY + 23, this.frogY + 23), 20);
                  graphics.setClip(this.frogX, this.frogY + this.frogBob, this.frogWidths[this.frogFrame], 23);
                  graphics.drawImage(this.frogImage, this.toRelative(this.frogSrcX[this.frogFrame], this.frogX), this.toRelative(this.frogSrcY, this.frogY + this.frogBob), 20);
               }
            } else if (!this.caughtFlag && this.frogState >= 4) {
               // Walking frog, clipped to the width of the current frame.
               graphics.setClip(this.frogX, this.frogY, this.frogWidths[this.frogFrame], this.frogH);
               graphics.drawImage(this.frogImage, this.toRelative(this.frogSrcX[this.frogFrame], this.frogX), this.toRelative(this.frogSrcY, this.frogY), 20);
            }
         } else {
            // Tongue out: frame 3, the tongue, and the caught spider riding its tip.
            graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
            graphics.setColor(255, 0, 0);
            // The tongue is two lines from its tip at tongueX to the frog's mouth.
            graphics.fillRect(this.tongueX, this.frogY + 16, this.frogX - this.tongueX + 1 + 4, 1);
            graphics.setColor(9961472);
            graphics.fillRect(this.tongueX, this.frogY + 17, this.frogX - this.tongueX + 1 + 1, 1);
            if (this.caughtFlag) {
               graphics.setClip(this.tongueX - this.spiderW / 2, this.frogY + 5, this.spiderW, this.spiderH);
               // The caught spider is drawn in pose 2 column 0, centered on the tongue tip.
               graphics.drawImage(this.spiderImage, this.toRelative(this.spiderFrames[2][0], this.tongueX - this.spiderW / 2), this.toRelative(this.spiderSrcY, this.frogY + 5), 20);
            }

            graphics.setClip(this.frogX, this.frogY, this.frogWidths[3], this.frogH);
            graphics.drawImage(this.frogImage, this.toRelative(this.frogSrcX[3], this.frogX), this.toRelative(this.frogSrcY, this.frogY), 20);
         }

         // Row 0 is drawn before row 1 so bugs on the lower row overlap the upper one. A falling
         // bug (bugY below its bugRestY target) passes the test in both passes, and the held bug
         // is skipped since it is drawn at the spider.
         for(int row = 0; row < 2; ++row) {
            for(int slot = 0; slot < 6; ++slot) {
               if (this.bugType[slot] != -1 && slot != this.grabbedBug && (this.bugY[slot] == this.rowY[row] || this.bugY[slot] < this.bugRestY[slot])) {
                  if (this.bugRestY[slot] == 0) {
                     graphics.setClip(this.bugX[slot], this.bugY[slot] + (this.bugH - this.shadowH), this.shadowW, this.shadowH);
                     graphics.drawImage(this.menuImage, this.toRelative(this.shadowX, this.bugX[slot]), this.toRelative(this.shadowY, this.bugY[slot] + (this.bugH - this.shadowH)), 20);
                  }

                  graphics.setClip(this.bugX[slot], this.bugY[slot], this.bugW, this.bugH);
                  // Source x is type * 2 * bugW plus frame * bugW, two frames per type.
                  graphics.drawImage(this.bugImage, this.toRelative(this.bugType[slot] * (this.bugW * 2) + this.bugFrame[slot] * this.bugW, this.bugX[slot]), this.toRelative(0, this.bugY[slot]), 20);
               }
            }
         }

         // A caught spider is drawn only on the tongue.
         if (!this.caughtFlag) {
            if (this.spiderY > this.topLimit) {
               graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
               graphics.setColor(204, 204, 204);
               graphics.fillRect(this.spiderX + this.spiderW / 2, this.topLimit + this.spiderH - 3, 1, this.spiderY + this.swayOffset - this.topLimit - this.spiderH / 2 + 3);
            }

            graphics.setClip(this.spiderX, this.spiderY + this.swayOffset, this.spiderW, this.spiderH);
            if (this.swayAmount > 0 && this.swayAmount < 80) {
               graphics.drawImage(this.spiderImage, this.toRelative(this.spiderFrames[this.spiderPose][1], this.spiderX), this.toRelative(this.spiderSrcY, this.spiderY + this.swayOffset), 20);
            } else {
               graphics.drawImage(this.spiderImage, this.toRelative(this.spiderFrames[this.spiderPose][this.animFrame], this.spiderX), this.toRelative(this.spiderSrcY, this.spiderY + this.swayOffset), 20);
            }
         }

         graphics.setClip(this.spidyX, this.spidyY, this.spidyW, this.spidyH);
         // Spidy: frame 2 on game over, frame 3 while no order is showing, otherwise the
         // alternating frames 0 and 1.
         if (this.gameState == 4) {
            graphics.drawImage(this.spidyImage, this.toRelative(this.spidyFrameX[2], this.spidyX), this.toRelative(this.spidyFrameY, this.spidyY), 20);
         } else if (this.gameState == 3) {
            if (this.dropStage < 3) {
               graphics.drawImage(this.spidyImage, this.toRelative(this.spidyFrameX[3], this.spidyX), this.toRelative(this.spidyFrameY, this.spidyY), 20);
            } else {
               graphics.drawImage(this.spidyImage, this.toRelative(this.spidyFrameX[this.spidyFrame], this.spidyX), this.toRelative(this.spidyFrameY, this.spidyY), 20);
            }
         }

         if (this.grabbedBug != -1) {
            // The held bug is drawn at the spider's legs (spiderX - 2, y + 4) in frame 0, the same
            // spot releaseBug drops it from.
            graphics.setClip(this.spiderX - 2, this.spiderY + this.swayOffset + 4, this.bugW, this.bugH);
            graphics.drawImage(this.bugImage, this.toRelative(this.bugType[this.grabbedBug] * (this.bugW * 2), this.spiderX - 2), this.toRelative(0, this.spiderY + this.swayOffset + 4), 20);
         }

         if (this.gameState == 3) {
            byte lastItem;
            // Order sprites 0 up to dropStage are drawn; at dropStage -1 the loop draws none.
            if (this.dropStage < 4) {
               lastItem = this.dropStage;
            } else {
               lastItem = 3;
            }

            for(int item = lastItem; item >= 0; --item) {
               graphics.setClip(this.itemX[item], this.itemY[item], this.itemW[item], this.itemH[item]);
               graphics.drawImage(this.menuImage, this.toRelative(this.itemSrcX[item], this.itemX[item]), this.toRelative(this.itemSrcY[item], this.itemY[item]), 20);
            }

            // The wanted bug is drawn on the last order sprite once a type has been picked.
            if (lastItem == 3 && this.targetBugType >= 0) {
               graphics.setClip(this.itemX[lastItem] + 2, this.itemY[lastItem] - 3, this.bugW, this.bugH);
               graphics.drawImage(this.bugImage, this.toRelative(this.targetBugType * (this.bugW * 2), this.itemX[lastItem] + 2), this.toRelative(0, this.itemY[lastItem] - 3), 20);
            }
         }

         // Score and best in fixed width at the top left, from the counted-up values.
         this.drawText(graphics, this.offsetX + 1, this.offsetY + 1, this.shownScore + "/" + this.shownHighScore, true);
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         graphics.setColor(14396845);
         graphics.fillRect(this.progressX, this.progressY, this.progressW, 1);
         graphics.fillRect(this.progressX, this.progressY + this.progressH - 1, this.progressW, 1);
         graphics.fillRect(this.progressX, this.progressY, 1, this.progressH);
         graphics.fillRect(this.progressX + this.progressW - 2 + 1, this.progressY, 1, this.progressH);
         graphics.setColor(0xff0000);
         // Fill width is displayedHunger in px: the bar is 27 px with 1 px borders, so the full 25
         // fills the inside exactly.
         graphics.fillRect(this.progressX + 1, this.progressY + 1, this.displayedHunger, this.progressH - 2);
         graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
         if (this.gameState == 4) {
            if (this.blinkOn) {
               graphics.setColor(8725797);
               // Game-over box for 8 fixed-width characters: 56 px, starting at offsetX + (128 -
               // 56) / 2 = offsetX + 36.
               graphics.fillRect(this.offsetX + (this.areaW - 8 * this.defaultCharWidth) / 2, this.offsetY + (this.areaH - this.lineHeight) / 2 - 1, 8 * this.defaultCharWidth, this.lineHeight + 2);
               graphics.fillRect(this.offsetX + (this.areaW - 8 * this.defaultCharWidth) / 2 - 1, this.offsetY + (this.areaH - this.lineHeight) / 2, 1, this.lineHeight);
               graphics.fillRect(this.offsetX + (this.areaW - 8 * this.defaultCharWidth) / 2 + 8 * this.defaultCharWidth, this.offsetY + (this.areaH - this.lineHeight) / 2, 1, this.lineHeight);
               this.drawText(graphics, this.offsetX + (this.areaW - 8 * this.defaultCharWidth) / 2, this.offsetY + (this.areaH - this.lineHeight) / 2, "GAMEOVER", true);
            }

            this.drawText(graphics, this.offsetX + this.areaW - this.measureText("MENU", false), this.offsetY + this.areaH + 1 - this.lineHeight - 1, "MENU", false);
         } else if (this.paused) {
            if (this.blinkOn) {
               graphics.setClip(this.offsetX, this.offsetY, this.areaW, this.areaH);
               graphics.setColor(8725797);
               // Pause box for 11 characters: 77 px, starting at offsetX + 25.
               graphics.fillRect(this.offsetX + (this.areaW - 11 * this.defaultCharWidth) / 2, this.offsetY + (this.areaH - this.lineHeight) / 2 - 1, 11 * this.defaultCharWidth, this.lineHeight + 2);
               graphics.fillRect(this.offsetX + (this.areaW - 11 * this.defaultCharWidth) / 2 - 1, this.offsetY + (this.areaH - this.lineHeight) / 2, 1, this.lineHeight);
               graphics.fillRect(this.offsetX + (this.areaW - 11 * this.defaultCharWidth) / 2 + 11 * this.defaultCharWidth, this.offsetY + (this.areaH - this.lineHeight) / 2, 1, this.lineHeight);
               this.drawText(graphics, this.offsetX + (this.areaW - 11 * this.defaultCharWidth) / 2, this.offsetY + (this.areaH - this.lineHeight) / 2, "GAME PAUSED", true);
            }

            this.drawText(graphics, this.offsetX, this.offsetY + this.areaH + 1 - this.lineHeight - 1, "CONTINUE", false);
         } else {
            this.drawText(graphics, this.offsetX, this.offsetY + this.areaH + 1 - this.lineHeight - 1, "PAUSE", false);
         }

         this.drawText(graphics, this.offsetX + this.areaW - this.measureText("MENU", false), this.offsetY + this.areaH + 1 - this.lineHeight - 1, "MENU", false);
      }

      if (this.demoMode && this.gameState != 0 && this.gameState != 2) {
         this.drawText(graphics, this.offsetX + (this.areaW - 4 * this.defaultCharWidth) / 2, this.offsetY, "DEMO", true);
         this.drawText(graphics, this.offsetX + (this.areaW - 7 * this.defaultCharWidth) / 2, this.offsetY + this.lineHeight, "VERSION", true);
      }

      // Blank everything outside the centered play area
      graphics.setClip(0, 0, this.screenW, this.screenH);
      graphics.setColor(0);
      // The bars are filled only when the area is smaller than the screen on that axis.
      if (this.offsetY > 0) {
         graphics.fillRect(0, 0, this.screenW, this.offsetY);
         graphics.fillRect(0, this.offsetY + this.areaH, this.screenW, this.screenH - this.offsetY + this.areaH);
      }

      if (this.offsetX > 0) {
         graphics.fillRect(0, this.offsetY, this.offsetX, this.areaH);
         graphics.fillRect(this.offsetX + this.areaW, this.offsetY, this.screenW - this.offsetX + this.areaW, this.areaH);
      }

      if (graphics != screenGraphics) {
         // With a back buffer the finished frame is copied to the screen in one call.
         screenGraphics.drawImage(this.backBuffer, 0, 0, 20);
      }

      this.isPainting = false;
   }

   /**
    * Handles keys per state. 50, 52, 53, 54, 56, 42 and 35 are the MIDP codes of keys 2, 4, 5, 6,
    * 8, * and #, and game actions 1, 2, 5, 6 and 8 are UP, LEFT, RIGHT, DOWN and FIRE. -6 and -7
    * match the left and right soft-key labels drawn on screen.
    */
   protected void keyPressed(int keyCode) {
      int gameAction = this.getGameAction(keyCode);
      if (this.gameState == 1) {
         // Menu: UP moves the selection up with wraparound; DOWN does the reverse; select and exit
         // are handled in between.
         if (keyCode != 50 && this.getGameAction(keyCode) != 1) {
            if (keyCode != 56 && this.getGameAction(keyCode) != 6) {
               if (keyCode == -7) {
                  // The store is closed before the MIDlet is asked to quit.
                  this.closeRecords();
                  this.midlet.quit();
               } else if (keyCode == 53 || this.getGameAction(keyCode) == 8 || keyCode == -6) {
                  // The paused menu has three items (CONTINUE, NEW GAME, HELP); otherwise there
                  // are two (NEW GAME, HELP), so the same index means different things.
                  if (this.paused) {
                     if (this.menuSelection == 0) {
                        // CONTINUE puts back the spider and sway saved when play was left, and
                        // resets timers so no time-based step fires for the time spent in the
                        // menu.
                        this.swayStep = this.savedSwayStep;
                        this.swayBase = this.savedSwayBase;
                        this.swayIndex = this.savedSwayIndex;
                        this.swayAmount = this.savedSwayAmount;
                        this.swayOffset = this.savedSwayOffset;
                        this.spiderX = this.savedSpiderX;
                        this.spiderY = this.savedSpiderY;
                        this.spiderPose = this.savedPose;
                        this.changeState(3, false);
                        this.resetTimers();
                     } else if (this.menuSelection == 1) {
                        this.changeState(3, true);
                     } else if (this.menuSelection == 2) {
                        this.changeState(2, false);
                     }
                  } else if (this.menuSelection == 0) {
                     this.changeState(3, true);
                  } else if (this.menuSelection == 1) {
                     this.changeState(2, false);
                  }
               }
            } else {
               ++this.menuSelection;
               if (this.menuSelection >= this.menuCount) {
                  this.menuSelection = 0;
               }

               this.repaint();
               this.serviceRepaints();
            }
         } else {
            --this.menuSelection;
            if (this.menuSelection < 0) {
               this.menuSelection = (byte)(this.menuCount - 1);
            }

            this.repaint();
            this.serviceRepaints();
         }
      } else if (this.gameState == 2) {
         // Key sequence * # * on the help screen sets cheat stage 3
         if (keyCode == 42) {
            // '*' moves 0 to 1 and 2 to 3, and from 3 goes round to 0; at stage 1 it starts over.
            // '#' moves 1 to 2 and resets the sequence anywhere else.
            if (this.cheatStage != 1) {
               ++this.cheatStage;
               if (this.cheatStage > 3) {
                  this.cheatStage = 0;
               }
            } else {
               this.cheatStage = 0;
            }
         } else if (keyCode == 35) {
            if (this.cheatStage == 1) {
               ++this.cheatStage;
            } else {
               this.cheatStage = 0;
            }
         } else {
            // Any other key clears a partial sequence but keeps stage 3.
            if (this.cheatStage != 3) {
               this.cheatStage = 0;
            }

            if (keyCode == -7) {
               this.changeState(1, false);
            } else if (keyCode == 53 || this.getGameAction(keyCode) == 8 || keyCode == -6 || keyCode == 54 || this.getGameAction(keyCode) == 5 || keyCode == 56 || this.getGameAction(keyCode) == 6) {
               // Right, down or select go to the next page and left or up to the previous one,
               // wrapping over the four pages.
               ++this.helpPage;
               if (this.helpPage > 3) {
                  this.helpPage = 0;
               }
            } else if (keyCode == 52 || this.getGameAction(keyCode) == 2 || keyCode == 50 || this.getGameAction(keyCode) == 1) {
               --this.helpPage;
               if (this.helpPage < 0) {
                  this.helpPage = 3;
               }
            }
         }
      } else if (this.gameState == 3) {
         if (keyCode == -6) {
            // The left soft key toggles the pause; on resume the timers restart so no time passes
            // for the paused period.
            this.paused = !this.paused;
            if (!this.paused) {
               this.resetTimers();
            }

            this.repaint();
            this.serviceRepaints();
         } else if (keyCode == -7) {
            // The right soft key leaves for the menu paused, saving spider and sway for CONTINUE;
            // paused being set is what gives the menu its third item.
            this.paused = true;
            this.savedSwayStep = this.swayStep;
            this.savedSwayBase = this.swayBase;
            this.savedSwayIndex = this.swayIndex;
            this.savedSwayAmount = this.swayAmount;
            this.savedSwayOffset = this.swayOffset;
            this.savedSpiderX = this.spiderX;
            this.savedSpiderY = this.spiderY;
            this.savedPose = this.spiderPose;
            this.changeState(1, false);
         } else if (!this.paused && this.dropTimer == 0 && (keyCode == 52 || this.getGameAction(keyCode) == 2)) {
            this.moveSpiderLeft();
         } else if (!this.paused && this.dropTimer == 0 && (keyCode == 54 || this.getGameAction(keyCode) == 5)) {
            this.moveSpiderRight();
         } else if (!this.paused && this.dropTimer == 0 && (keyCode == 56 || this.getGameAction(keyCode) == 6)) {
            this.moveSpiderDown();
         } else if (!this.paused && this.dropTimer == 0 && (keyCode == 50 || this.getGameAction(keyCode) == 1)) {
            this.moveSpiderUp();
         } else if (!this.paused && this.dropTimer == 0 && (keyCode == 53 || gameAction == 8)) {
            // With nothing held, OK starts a fast drop that keeps going after release; with a bug
            // held it lets the bug fall.
            if (this.grabbedBug == -1) {
               this.fastDrop = true;
               this.moveSpiderDown();
            } else {
               this.releaseBug();
            }
         }
      } else if (this.gameState == 4 && keyCode == -7) {
         this.changeState(1, false);
      }

   }

   /**
    * Releasing any key stops a left, right, up or slow-down move by setting the pose to 0, which
    * stops update from repeating the move. A fast drop and the floor pose 5 go on, and nothing
    * changes while the floor timer runs.
    */
   protected void keyReleased(int keyCode) {
      if (this.gameState == 3 && this.dropTimer == 0 && (this.spiderPose == 1 || this.spiderPose == 2 || this.spiderPose == 4 || this.spiderPose == 3 && !this.fastDrop)) {
         this.spiderPose = 0;
         this.fastDrop = false;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Holding UP or DOWN in the menu keeps moving the selection with the same wraparound as
    * keyPressed.
    */
   protected void keyRepeated(int keyCode) {
      if (this.gameState == 1) {
         if (keyCode != 50 && this.getGameAction(keyCode) != 1) {
            if (keyCode == 56 || this.getGameAction(keyCode) == 6) {
               ++this.menuSelection;
               if (this.menuSelection >= this.menuCount) {
                  this.menuSelection = 0;
               }

               this.repaint();
               this.serviceRepaints();
            }
         } else {
            --this.menuSelection;
            if (this.menuSelection < 0) {
               this.menuSelection = (byte)(this.menuCount - 1);
            }

            this.repaint();
            this.serviceRepaints();
         }
      }

   }

   protected void pointerPressed(int x, int y) {
   }

   /**
    * Absolute value of a random int reduced modulo bound; randomInt(8) picks a bug type and
    * randomInt(100) gives the percent chances.
    */
   private int randomInt(int bound) {
      return Math.abs(this.random.nextInt()) % bound;
   }

   /**
    * Moves 3 px left per step, only along the top line; at leftLimit the pose goes to 0, which
    * stops update from repeating it.
    */
   private void moveSpiderLeft() {
      if (this.spiderX > this.leftLimit) {
         if (this.spiderY == this.topLimit) {
            this.spiderX -= 3;
            if (this.spiderX <= this.leftLimit) {
               this.spiderX = this.leftLimit;
            }

            this.spiderPose = 1;
            this.repaint();
            this.serviceRepaints();
         }
      } else {
         this.spiderPose = 0;
      }

   }

   /**
    * Moves 3 px right per step along the top line. Reaching rightLimit while holding the wanted
    * type delivers it: score rises by the current hunger, the best follows, hunger goes back to
    * 25, the bug slot is freed and a new order starts from stage -1.
    */
   private void moveSpiderRight() {
      if (this.spiderX <= this.rightLimit) {
         if (this.spiderY == this.topLimit) {
            this.spiderX += 3;
            if (this.spiderX >= this.rightLimit) {
               this.spiderX = this.rightLimit;
               if (this.grabbedBug != -1 && this.bugType[this.grabbedBug] == this.targetBugType) {
                  // Fuller hunger pays more: delivering at hunger 18 adds 18.
                  this.score += this.hunger;
                  // Past 30000 the score becomes the best and counts again from 0.
                  if (this.score > 30000) {
                     this.highScore = this.score;
                     this.score = 0;
                     this.shownScore = this.score;
                  } else if (this.score > this.highScore) {
                     this.highScore = this.score;
                  }

                  this.hunger = 25;
                  this.bugType[this.grabbedBug] = -1;
                  this.grabbedBug = -1;
                  this.targetBugType = -2;
                  this.dropStage = -1;
               }
            }

            this.spiderPose = 2;
            this.repaint();
            this.serviceRepaints();
         }
      } else {
         this.spiderPose = 0;
      }

   }

   /**
    * Climbs 6 px per step and ends any sway. During floor recovery each step also takes one off
    * dropTimer: from 10 that is 10 steps, 60 px, so from the floor at offsetY + 110 the spider
    * stops at offsetY + 50 with control back.
    */
   private void moveSpiderUp() {
      if (this.spiderY > this.topLimit) {
         this.spiderY -= 6;
         if (this.spiderY <= this.topLimit) {
            this.spiderY = this.topLimit;
         }

         this.spiderPose = 4;
         this.swayBase = 0;
         this.swayIndex = 0;
         this.swayAmount = 0;
         this.swayOffset = 0;
         if (this.dropTimer > 0) {
            --this.dropTimer;
            if (this.dropTimer == 0) {
               this.spiderPose = 0;
               this.fastDrop = false;
            }
         }

         this.repaint();
         this.serviceRepaints();
      } else {
         this.spiderPose = 0;
      }

   }

   /**
    * Each step first tries to grab a bug; if none is caught and the floor is not reached it drops
    * 6 px, or 12 when fastDrop is set, and ends any sway.
    */
   private void moveSpiderDown() {
      if (!this.tryGrabBug() && this.spiderY < this.floorY) {
         this.spiderY += this.fastDrop ? 12 : 6;
         if (this.spiderY >= this.floorY) {
            // Landing empty-handed sets pose 5 and the 13-count floor timer, which locks the arrow
            // keys; landing while holding a bug just stops.
            if (this.grabbedBug == -1) {
               this.spiderY = this.floorY;
               this.spiderPose = 5;
               this.dropTimer = 13;
            } else {
               this.spiderY = this.floorY;
               this.spiderPose = 0;
            }
         } else {
            this.spiderPose = 3;
         }

         this.swayBase = 0;
         this.swayIndex = 0;
         this.swayAmount = 0;
         this.swayOffset = 0;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * This looks only below the top of row 0, only when nothing is held and only at bugs on screen
    * (an empty slot keeps its last position). It tests two heights
    * (bottom and bottom - 14) against the lower half of each bug, and two leg columns (spiderX + 6
    * and spiderX + 19) against the bug's width. If several bugs match, the one with the smallest Y
    * wins.
    */
   private boolean tryGrabBug() {
      byte found = -1;
      // The test runs only below the top of row 0 and only while nothing is held; nearestY starts
      // at the bottom of the area so the first match always beats it.
      if (this.grabbedBug == -1 && this.spiderY > this.rowY[0]) {
         int bottom = this.spiderY + this.spiderW - 1;
         int nearestY = this.offsetY + this.areaH;

         for(byte slot = 0; slot < 6; ++slot) {
            if (this.bugType[slot] != -1 && (bottom >= this.bugY[slot] + this.bugH / 2 && bottom <= this.bugY[slot] + this.bugH || bottom - 14 >= this.bugY[slot] + this.bugH / 2 && bottom - 14 <= this.bugY[slot] + this.bugH) && (this.spiderX + 6 >= this.bugX[slot] && this.spiderX + 6 <= this.bugX[slot] + this.bugW - 1 || this.spiderX + 19 >= this.bugX[slot] && this.spiderX + 19 <= this.bugX[slot] + this.bugW - 1) && this.bugY[slot] < nearestY) {
               nearestY = this.bugY[slot];
               found = slot;
            }
         }
      }

      if (found != -1) {
         this.grabbedBug = found;
         this.fastDrop = false;
         this.spiderPose = 0;
         // The spider snaps to 5 px above the bug's top and stops.
         this.spiderY = this.bugY[this.grabbedBug] - 5;
         this.swayBase = 0;
         this.swayIndex = 0;
         this.swayAmount = 0;
         this.swayOffset = 0;
         this.repaint();
         this.serviceRepaints();
         return true;
      } else {
         return false;
      }
   }

   /**
    * Adds the advance of each character, skipping codes outside 32..126; null measures 0. For
    * example "MENU" in proportional mode is M, E, N, U = 7 + 7 + 7 + 7 = 28.
    */
   private int measureText(String text, boolean fixedWidth) {
      int length = 0;
      int glyph = 0;
      byte width = this.defaultCharWidth;
      int total = 0;
      if (text == null) {
         length = 0;
      } else {
         length = text.length();
      }

      for(int index = 0; index < length; ++index) {
         glyph = text.charAt(index) - 32;
         if (glyph >= 0 && glyph < 95) {
            if (!fixedWidth) {
               width = this.charWidths[glyph];
            }

            total += width;
         }
      }

      return total;
   }

   /**
    * Draws one glyph at a time by clipping a width x 7 window at x and placing the font strip so
    * the glyph's cell (shifted by its offset in proportional mode) lands there, then moves x by
    * the width. Null draws the text from defaultTextBytes; characters outside 32..126 are skipped
    * without moving x.
    */
   private void drawText(Graphics graphics, int x, int y, String text, boolean fixedWidth) {
      int length = 0;
      int glyph = 0;
      byte width = this.defaultCharWidth;
      byte offset = 0;
      if (text == null) {
         length = 0;
      } else {
         length = text.length();
      }

      if (text == null) {
         text = new String(this.defaultTextBytes);
         length = text.length();
      }

      for(int index = 0; index < length; ++index) {
         glyph = text.charAt(index) - 32;
         if (glyph >= 0 && glyph < 95) {
            if (!fixedWidth) {
               offset = this.glyphOffsets[glyph];
               width = this.charWidths[glyph];
            }

            graphics.setClip(x, y, width, this.lineHeight);
            // For example 'A' at x = 40 places the strip at 40 - 231 = -191, and the clip shows
            // only that glyph.
            graphics.drawImage(this.fontImage, this.toRelative(this.glyphX[glyph] + offset, x), this.toRelative(this.fontY, y), 20);
            x += width;
         }
      }

   }

   // Draw position that puts the given source offset of an image at the target coordinate
   private int toRelative(int source, int target) {
      // For example a glyph at source x 231 shown at x 40 places the image at -191.
      return target - source;
   }

   private void saveSettings() {
      this.saveIntroRecord();
   }

   /**
    * Writes the boolean into recordOut, copies the bytes and replaces record 2; reset leaves the
    * stream empty for the next record.
    */
   private void saveIntroRecord() {
      try {
         this.recordWriter.writeBoolean(this.introSeen);
         this.recordWriter.flush();
         this.recordBuffer = this.recordOut.toByteArray();
         this.recordStore.setRecord(2, this.recordBuffer, 0, this.recordBuffer.length);
         this.recordOut.reset();
      } catch (Exception e) {
         System.out.println("HSpidyMIDPCanvas: Could not update record.");
      }

   }

   /**
    * Writes the best score as a 4-byte int into record 1. savedHighScore is updated before the
    * write, so resetGame uses the new best even if setRecord throws.
    */
   private void saveHighScore() {
      try {
         this.recordWriter.writeInt(this.highScore);
         this.savedHighScore = this.highScore;
         this.recordWriter.flush();
         this.recordBuffer = this.recordOut.toByteArray();
         this.recordStore.setRecord(1, this.recordBuffer, 0, this.recordBuffer.length);
         this.recordOut.reset();
      } catch (Exception e) {
         System.out.println("HSpidyMIDPCanvas: Could not update record.");
      }

   }

   private void closeRecords() {
      try {
         this.recordStore.closeRecordStore();
      } catch (Exception e) {
         System.out.println("HSpidyMIDPCanvas: Could not close record.");
      }

   }

   /**
    * Switches the state and repaints. Going to the menu picks its item count from paused. Help
    * centers the spider 24 px below the top anchor so it can sway. Play starts a new game only
    * when restart is true. Game over saves the best when this game's score equals it.
    */
   private void changeState(int state, boolean restart) {
      switch(state) {
      case 1:
         this.gameState = 1;
         if (this.paused) {
            this.menuCount = 3;
         } else {
            this.menuCount = 2;
         }

         this.repaint();
         this.serviceRepaints();
         break;
      case 2:
         this.gameState = 2;
         this.helpPage = 0;
         // Centered: offsetX + (128 - 25) / 2 = offsetX + 51.
         this.spiderX = this.offsetX + (this.areaW - this.spiderW) / 2;
         this.spiderY = this.topLimit + this.spiderH + 7;
         this.spiderPose = 0;
         this.repaint();
         this.serviceRepaints();
         break;
      case 3:
         if (restart) {
            this.resetGame();
         }

         this.gameState = 3;
         this.paused = false;
         this.repaint();
         this.serviceRepaints();
         break;
      case 4:
         // Equal means this game set or tied the best, since highScore only changes from score
         // during play.
         if (this.score == this.highScore) {
            this.saveHighScore();
         }

         this.gameState = 4;
         this.blinkOn = true;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * When the canvas is hidden in play, the game is paused and the spider and sway are saved the
    * same way the right soft key saves them.
    */
   protected void hideNotify() {
      if (this.gameState == 3) {
         this.paused = true;
         this.savedSwayStep = this.swayStep;
         this.savedSwayBase = this.swayBase;
         this.savedSwayIndex = this.swayIndex;
         this.savedSwayAmount = this.swayAmount;
         this.savedSwayOffset = this.swayOffset;
         this.savedSpiderX = this.spiderX;
         this.savedSpiderY = this.spiderY;
         this.savedPose = this.spiderPose;
      }

   }

   /**
    * Each call adds swayStep (3) to swayAmount and moves swayIndex round the four-step pattern,
    * scaled by 4 - (amount / 20 - 1). Amounts 3..19 give 5 (offsets 0, -5, 0, 5), 20..39 give 4,
    * 40..59 give 3, and from 60 the offset is just ±1. At 80 the index stays 0, so the spider
    * rests at offset 0.
    */
   private void advanceSway() {
      if (this.swayAmount < 80) {
         this.swayAmount += this.swayStep;
         ++this.swayIndex;
         if (this.swayIndex >= 4) {
            this.swayIndex = 0;
         }
      } else {
         this.swayAmount = 80;
         this.swayIndex = 0;
      }

      if (this.swayAmount < 60) {
         this.swayOffset = this.swayOffsets[this.swayIndex] * (4 - (this.swayAmount / 20 - 1));
      } else {
         this.swayOffset = this.swayOffsets[this.swayIndex];
      }

   }

   /**
    * Reports whether any slot holds the given type; spawnBug uses it to keep one bug of each type
    * on screen.
    */
   private boolean containsBug(byte type) {
      boolean found = false;

      for(byte slot = 0; slot < 6; ++slot) {
         if (this.bugType[slot] == type) {
            found = true;
         }
      }

      return found;
   }

   /**
    * Fills the first free slot with a new bug. When an order is showing and no bug of the wanted
    * type is present, randomInt(100) of 0..10 (11 in 100) forces that type; otherwise the type is
    * random. A type already on screen cancels the spawn and leaves the cooldown at 0.
    */
   private void spawnBug() {
      byte freeSlot = -1;
      boolean targetPresent = false;

      byte newType;
      for(byte slot = 0; slot < 6; ++slot) {
         if (freeSlot == -1 && this.bugType[slot] == -1) {
            freeSlot = slot;
         } else if (this.targetBugType >= 0 && this.bugType[slot] == this.targetBugType) {
            targetPresent = true;
         }
      }

      if (freeSlot != -1) {
         if (targetPresent || this.targetBugType < 0 || this.randomInt(100) > 10) {
            newType = (byte)this.randomInt(8);
         } else {
            newType = this.targetBugType;
         }

         if (!this.containsBug(newType)) {
            this.bugType[freeSlot] = newType;
            this.bugFrame[freeSlot] = 0;
            // Types 0..3 start just right of the area and walk left; types 4..7 start just left of
            // it and walk right.
            if (this.bugType[freeSlot] < 4) {
               this.bugX[freeSlot] = this.offsetX + this.areaW;
            } else {
               this.bugX[freeSlot] = this.offsetX - this.bugW;
            }

            this.bugY[freeSlot] = this.rowY[this.randomInt(2)];
            // Each bug gets its own step time of 50..300 ms, so bugs walk at different speeds.
            this.bugDelay[freeSlot] = 50 + this.randomInt(251);
            this.bugTimer[freeSlot] = System.currentTimeMillis();
            this.spawnCooldown = 10;
         }
      }
   }

   /**
    * Moves every bug that is on screen and not held. A falling bug drops 6 px per step toward
    * bugRestY, timed against blinkTimer; a bug on a row steps 3 px on its own timer and toggles
    * its frame, and its slot is freed once it is fully past the far edge.
    */
   private void updateBugs() {
      for(int slot = 0; slot < 6; ++slot) {
         if (this.bugType[slot] != -1 && slot != this.grabbedBug) {
            if (this.bugY[slot] != this.rowY[0] && this.bugY[slot] != this.rowY[1]) {
               // A dropped bug falls until it reaches its row
               if (this.currentTime - this.blinkTimer >= 30L) {
                  this.blinkTimer = this.currentTime;
                  this.bugFrame[slot] = 0;
                  this.bugY[slot] += 6;
                  if (this.bugY[slot] > this.bugRestY[slot]) {
                     this.bugY[slot] = this.bugRestY[slot];
                     this.bugRestY[slot] = 0;
                  }
               }
            } else if (this.currentTime - this.bugTimer[slot] >= this.bugDelay[slot]) {
               this.bugTimer[slot] = this.currentTime;
               if (this.bugY[slot] >= this.rowY[0] && this.bugY[slot] <= this.rowY[1]) {
                  if (this.bugType[slot] < 4) {
                     this.bugX[slot] -= 3;
                     if (this.bugX[slot] < this.offsetX - this.bugW) {
                        this.bugType[slot] = -1;
                     }
                  } else {
                     this.bugX[slot] += 3;
                     if (this.bugX[slot] > this.offsetX + this.areaW) {
                        this.bugType[slot] = -1;
                     }
                  }

                  ++this.bugFrame[slot];
                  if (this.bugFrame[slot] > 1 || this.bugY[slot] != this.rowY[0] && this.bugY[slot] != this.rowY[1]) {
                     this.bugFrame[slot] = 0;
                  }
               }
            }
         }
      }

   }

   /**
    * Parks the frog left of the area and makes the first 27 px step into frame 0, then lets the
    * walk in update take over from state 4.
    */
   private void beginFrogEntry() {
      this.frogFrame = 0;
      this.frogX = this.offsetX - 56;
      this.frogX += this.frogStepX[this.frogFrame];
      this.frogState = 4;
      this.frogBob = 0;
   }

   /**
    * Starts walking out from state 10 with frame 0; the walk branch in update runs it off the
    * right edge.
    */
   private void beginFrogExit() {
      this.frogFrame = 0;
      this.frogState = 10;
      this.frogBob = 0;
   }

   /**
    * Sits at frogX with the tongue in, ready for the 20-tick strike countdown at 150 ms ticks.
    */
   private void beginFrogSit() {
      this.frogFrame = 2;
      this.frogState = 9;
      this.frogBob = 0;
      this.tongueX = this.frogX;
      this.tongueVelocity = -20;
      this.frogPeriod = 150;
      this.frogTicks = 0;
   }

   /**
    * Opens the mouth (frame 3) and sends the tongue out from frogX; frogPeriod 10 makes the frog
    * tick much faster until beginFrogSit sets 150 again.
    */
   private void beginFrogStrike() {
      this.frogFrame = 3;
      this.frogState = 1;
      this.frogBob = 0;
      this.tongueX = this.frogX;
      this.tongueVelocity = -20;
      this.frogPeriod = 10;
      this.frogTicks = 0;
   }

   /**
    * Puts the frog away off the left edge in state 0 and clears a catch; called by resetGame and
    * when the frog has walked out.
    */
   private void resetFrog() {
      this.frogX = this.offsetX - 56;
      this.frogY = this.offsetY + 70;
      this.frogBob = 0;
      this.tongueX = this.frogX;
      this.tongueVelocity = -20;
      this.frogFrame = 0;
      this.frogState = 0;
      this.frogTicks = 0;
      this.caughtFlag = false;
   }

   /**
    * Drops the held bug from the spider's legs. If spiderY + 4 is above rowY[0] the bug falls to
    * row 0, otherwise to row 1; updateBugs then moves it down to that row.
    */
   private void releaseBug() {
      if (this.grabbedBug != -1) {
         if (this.spiderY + 4 + this.bugH < this.rowY[0] + this.bugH) {
            this.bugRestY[this.grabbedBug] = this.rowY[0];
         } else {
            this.bugRestY[this.grabbedBug] = this.rowY[1];
         }

         this.bugX[this.grabbedBug] = this.spiderX - 2;
         this.bugY[this.grabbedBug] = this.spiderY + 4;
         this.grabbedBug = -1;
      }

   }
}
