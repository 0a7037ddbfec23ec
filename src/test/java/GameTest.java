/*
 * Drives HSpidyMIDlet end to end in MicroEmulator's headless host. Each test starts the MIDlet,
 * waits for its GameScreen, and feeds it key codes. It checks the results by reading the screen's
 * private fields through reflection and by painting frames into an offscreen Image and testing
 * pixel colours. The MIDlet's own timer keeps ticking the game, so tests poll with waitFor and
 * hold rather than stepping frames. They use set to force states such as a due meter tick. The
 * emulator and its record stores outlive each test, so @Before wipes the stores before each start
 * after the first, and @After quits only a MIDlet that is still current.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.Callable;
import java.util.function.Predicate;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreNotOpenException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/**
 * Runs HSpidyMIDlet in MicroEmulator's headless host, started afresh for each test, and drives its
 * screen with the phone's key codes while the MIDlet's own timer ticks it. What the screen shows is
 * read from paints into an Image, by the placeholders' flat colours and the game's fill colours.
 */
public class GameTest {
   /**
    * RGB values with no alpha; count and colourAt mask each pixel with 0xFFFFFF before comparing,
    * so they match these.
    */
   static final int LOGO = 0xFFFF00, TITLE = 0x000080, MENU = 0x2E8B57, SPIDER = 0x8000FF, BUG = 0xFF8000;
   static final int FROG = 0x00FF00, FONT = 0xFFFFFF, LOADING_BAR = 0x00CFFF, METER = 0xFF0000, BANNER = 0x852525;
   /**
    * Negative game-key codes. The positive codes the tests use are the MIDP character codes: 50,
    * 52, 53, 54 and 56 for the digits 2, 4, 5, 6 and 8, 42 for star and 35 for pound.
    */
   static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;
   /**
    * Tests open this store with create set to false, so it must already exist once the MIDlet has
    * started.
    */
   static final String STORE = "HSpidyTest1";
   /**
    * Static, so it stays true for the rest of the JVM; only the first start runs Headless.main,
    * and later starts reuse the running emulator.
    */
   static boolean emulatorStarted;

   /**
    * Both are reassigned by start, so after a restart they refer to the new MIDlet and its screen.
    */
   HSpidyMIDlet midlet;
   GameScreen screen;

   @Before
   public void startWithEmptyStore() {
      // Before the first start no emulator runs and there is nothing to wipe. Later tests delete
      // the stores, so every test sees a first run that creates the records.
      if (emulatorStarted) {
         MIDletBridge.getRecordStoreManager().deleteStores();
      }
      this.start();
   }

   @After
   public void quit() {
      // A test may already have ended its MIDlet, for example with the right soft key on the menu.
      // Quitting only while it is still current avoids ending it twice.
      if (MIDletBridge.getCurrentMIDlet() == this.midlet) {
         this.midlet.quit();
      }
   }

   // Job 1
   @Test
   public void startUpFillsTheLoadingBarThenShowsTheMenu() throws Exception {
      // Holds each distinct fill width in the order it was seen while the logo showed.
      List<Integer> barWidths = new ArrayList<Integer>();
      // A point just inside the bar's frame, where any non-zero fill begins.
      final int barX = this.get("offsetX") + 28 + 2, barY = this.get("offsetY") + 75 + 2;
      long end = System.currentTimeMillis() + 8000;
      // The loop ends when gameState leaves 0, or after 8 s; the size check below then fails if
      // the bar was never watched.
      while (this.get("gameState") == 0 && System.currentTimeMillis() < end) {
         int[] pixels = this.paint();
         // The bar's fill is 4 px high and always starts at the same place, over the logo.
         int width = this.count(pixels, LOADING_BAR) / 4;
         if (this.count(pixels, LOGO) > 0) {
            // A width is stored only when it changes, so the list is the sequence of steps rather
            // than one entry per frame.
            if (barWidths.isEmpty() || barWidths.get(barWidths.size() - 1) != width) {
               barWidths.add(width);
            }
            // A pixel count alone can't tell where the fill lies, so a non-zero width must also
            // cover the bar's start point.
            assertTrue(width == 0 || this.colourAt(pixels, barX, barY) == LOADING_BAR);
         }
         this.sleep(3);
      }
      // Three or more steps prove the bar was seen filling rather than jumping straight to full.
      assertTrue("bar widths " + barWidths, barWidths.size() >= 3);
      for (int i = 0; i < barWidths.size(); ++i) {
         // hunger * 67 / 100 for the steps 0, 30, 50, 70, 80, 90 and 100 percent
         assertTrue("bar widths " + barWidths, Arrays.asList(0, 20, 33, 46, 53, 60, 67).contains(barWidths.get(i)));
         // Each step must be wider than the one before.
         assertTrue("bar widths " + barWidths, i == 0 || barWidths.get(i) > barWidths.get(i - 1));
      }
      // The last step is full: 100 * 67 / 100 = 67.
      assertEquals(67, (int) barWidths.get(barWidths.size() - 1));
      this.menu();
      // The first run leaves two records in the store.
      assertEquals(2, RecordStore.openRecordStore(STORE, false).getNumRecords());
      assertEquals(80 + this.get("offsetY"), this.ints("rowY")[0]);
      assertEquals(TITLE, this.colourAt(this.paint(), this.get("offsetX") + 120, this.get("offsetY") + 5));
   }

   // Job 2
   @Test
   public void menuMovesTheSelectionBlinksAndSelects() {
      this.menu();
      // A fresh start offers two items, since no game can be continued yet.
      assertEquals(2, this.get("menuCount"));
      final int x = this.get("offsetX") + 5, y = this.get("offsetY") + 82;
      // The cursor pixel at (5, 82) must appear in some frames and not in others.
      assertTrue(this.blinks(pixels -> this.colourAt(pixels, x, y) == MENU));
      // Key 8 moves down and key 2 moves up; keyRepeated of 8 acts like a press.
      this.screen.keyPressed(56);
      assertEquals(1, this.get("menuSelection"));
      this.screen.keyPressed(50);
      assertEquals(0, this.get("menuSelection"));
      this.screen.keyRepeated(56);
      assertEquals(1, this.get("menuSelection"));
      // FIRE selects the second item, which opens help, state 2.
      this.screen.keyPressed(FIRE);
      assertEquals(2, this.get("gameState"));
   }

   // Job 3
   @Test
   public void rightSoftKeyOnTheMenuClosesTheStoreAndEndsTheMidlet() throws Exception {
      this.menu();
      // The store is taken before quitting, because afterwards the screen's field can't be trusted
      // to reach it.
      RecordStore store = (RecordStore) this.object("recordStore");
      this.screen.keyPressed(RIGHT_SOFT);
      // Under MIDP, a closed RecordStore throws RecordStoreNotOpenException on getNumRecords, so
      // reaching fail means the store was left open.
      try {
         store.getNumRecords();
         fail("the record store is still open");
      } catch (RecordStoreNotOpenException expected) {
      }
      assertNotSame(this.midlet, MIDletBridge.getCurrentMIDlet());
   }

   // Job 4
   @Test
   public void helpPagesAndTheSwayingDemoSpider() {
      this.help();
      assertEquals(0, this.get("helpPage"));
      // The demo spider is 25 px wide, centred in the 128 px play width, with its top 24 px below
      // topLimit.
      int spiderX = this.get("offsetX") + (128 - 25) / 2, spiderY = this.get("topLimit") + 17 + 7;
      // Sampled near the spider's middle, at 12 px across and 8 px down.
      assertEquals(SPIDER, this.colourAt(this.paint(), spiderX + 12, spiderY + 8));
      // Key 6 turns to the next page and key 4 turns back.
      this.screen.keyPressed(54);
      assertEquals(1, this.get("helpPage"));
      this.screen.keyPressed(52);
      assertEquals(0, this.get("helpPage"));
      // Index 0 is set once a negative offset is seen and index 1 once a positive one is seen.
      final boolean[] swungUpAndDown = new boolean[2];
      this.waitFor("a sway both ways", () -> {
         int offset = this.get("swayOffset");
         // An offset of 0 ORs in false, so a resting spider marks neither side.
         swungUpAndDown[offset < 0 ? 0 : 1] |= offset != 0;
         return swungUpAndDown[0] && swungUpAndDown[1];
      });
      // The right soft key leaves help for the menu, state 1.
      this.screen.keyPressed(RIGHT_SOFT);
      assertEquals(1, this.get("gameState"));
   }

   // Job 5
   @Test
   public void helpCodeShowsTheBannerAndRaisesTheSwayChance() {
      this.help();
      // Once a sway has settled, 7 of 100 starts no new one at the normal chance of 6, but does
      // at the raised one of 12.
      this.randomAlways(7);
      // With the random source pinned at 7, a swayAmount of 80 stays unchanged for half a second,
      // so 80 counts as settled.
      this.set("swayAmount", 80);
      this.sleep(500);
      assertEquals(80, this.get("swayAmount"));
      // No banner shows before the code is entered.
      assertEquals(0, this.count(this.paint(), BANNER));
      // Star, pound, star completes the code, which is stage 3.
      this.press(42, 35, 42);
      assertEquals(3, this.get("cheatStage"));
      // A new sway shows as swayAmount dropping below 80.
      this.waitFor("a new sway", () -> this.get("swayAmount") < 80);
      // Turning the page keeps the code's stage.
      this.screen.keyPressed(54);
      assertEquals(1, this.get("helpPage"));
      assertEquals(3, this.get("cheatStage"));
      // Lets the sway settle, so the banner holds still to be looked at.
      this.randomAlways(99);
      this.set("swayAmount", 80);
      this.waitFor("the sway to settle", () -> this.get("swayOffset") == 0);
      int[] pixels = this.paint();
      // The banner's top lies 3 px above spiderY + 17, and its left edge 36 px left of the
      // spider's centre. The banner is 73 px wide.
      int bannerTop = this.get("spiderY") + 17 - 3;
      int bannerLeft = this.get("spiderX") + 12 - 36;
      assertEquals(BANNER, this.colourAt(pixels, bannerLeft + 1, bannerTop));
      int text = 0;
      // Counts white font pixels along the banner's fifth row; any at all means text is drawn on
      // it.
      for (int x = bannerLeft; x < bannerLeft + 73; ++x) {
         text += this.colourAt(pixels, x, bannerTop + 4) == FONT ? 1 : 0;
      }
      assertTrue(text > 0);
   }

   // Job 6
   @Test
   public void spiderMovesOnItsThreadAndSways() {
      this.play();
      this.noBugs();
      final int right = this.get("rightLimit"), left = this.get("leftLimit"), top = this.get("topLimit");
      // A new game puts the spider at the right limit.
      assertEquals(right, this.get("spiderX"));
      // Key 4 is held until the spider is at least 12 px left of where it started.
      this.hold(52, () -> this.get("spiderX") <= right - 12);
      int x = this.get("spiderX");
      // Once the key is released the spider stays put between ticks.
      this.sleep(150);
      assertEquals(x, this.get("spiderX"));
      // Placed 2 px inside the left limit, so holding LEFT must clamp at the limit and end in pose
      // 0.
      this.set("spiderX", left + 2);
      this.hold(LEFT, () -> this.get("spiderX") == left && this.get("spiderPose") == 0);
      this.set("spiderX", right - 2);
      this.hold(RIGHT, () -> this.get("spiderX") == right);
      // After the key is let go at the right limit, the spider doesn't drift past it.
      this.sleep(100);
      assertEquals(right, this.get("spiderX"));
      // Key 8 lowers the spider at least 36 px below the top, deep enough for a sway to start.
      this.hold(56, () -> this.get("spiderY") >= top + 36);
      this.waitFor("a sway", () -> this.get("swayOffset") != 0);
      this.hold(UP, () -> this.get("spiderY") <= top + 24);
      int y = this.get("spiderY");
      this.sleep(150);
      assertEquals(y, this.get("spiderY"));
      // Key 5 starts a fast drop that goes on after release.
      this.screen.keyPressed(53);
      this.screen.keyReleased(53);
      // One 12 px step, or two where a tick came between
      assertTrue(this.get("spiderY") == y + 12 || this.get("spiderY") == y + 24);
      // The drop ends exactly on floorY.
      this.waitFor("the fast drop to reach the floor", () -> this.get("spiderY") == this.get("floorY"));
   }

   // Job 7
   @Test
   public void requestsGrowTheMeterDropsAndBugsWalkAcross() {
      this.play();
      long start = System.currentTimeMillis();
      final int offsetX = this.get("offsetX"), offsetY = this.get("offsetY");
      // Gathers "item N" for each drop stage seen and "right way" or "wrong way" for each observed
      // bug step.
      List<String> seen = new ArrayList<String>();
      // Per slot, the x and type seen on the previous pass, for the game's six slots.
      int[] lastX = new int[6];
      byte[] lastType = new byte[6];
      while (this.get("dropStage") < 3) {
         // A snapshot, so a tick on the timer thread can't change types in the middle of the
         // duplicate check.
         byte[] types = this.bytes("bugType").clone();
         for (int slot = 0; slot < 6; ++slot) {
            // No two live slots may hold the same type; -1 marks an empty slot.
            for (int other = slot + 1; other < 6; ++other) {
               assertTrue(types[slot] == -1 || types[slot] != types[other]);
            }
            if (types[slot] != -1) {
               int bugX = this.ints("bugX")[slot];
               // Every live bug must sit on one of the two rows.
               assertTrue(this.ints("bugY")[slot] == this.ints("rowY")[0] || this.ints("bugY")[slot] == this.ints("rowY")[1]);
               // x is compared only when the same type stayed in the slot, so a new bug's jump
               // isn't counted as a step.
               if (lastType[slot] == types[slot] && lastX[slot] != bugX) {
                  // Types below 4 must move left and the others right. For example, type 1 going
                  // from x 50 to 48 counts as the right way.
                  seen.add(types[slot] < 4 == bugX < lastX[slot] ? "right way" : "wrong way");
               }
               lastX[slot] = bugX;
            }
            lastType[slot] = types[slot];
         }
         if (!seen.contains("item " + this.get("dropStage"))) {
            seen.add("item " + this.get("dropStage"));
         }
         // The meter stays at 25 for the whole time the request is being shown.
         assertEquals(25, this.get("hunger"));
         this.sleep(10);
      }
      long shown = System.currentTimeMillis();
      // The request reaches stage 3 between 1.5 s and 2.6 s after the game starts.
      assertTrue(shown - start >= 1500 && shown - start < 2600);
      assertTrue(seen.toString(), seen.contains("item 0") && seen.contains("item 2") && seen.contains("right way"));
      assertTrue(seen.toString(), !seen.contains("wrong way"));
      // Samples the requested bug drawn at (93 + 2 + 8, 34 - 3 + 8) from the offsets.
      assertEquals(BUG, this.colourAt(this.paint(), offsetX + 93 + 2 + 8, offsetY + 34 - 3 + 8));
      this.noBugs();
      // Type 1 walks left, so it starts 15 px beyond the left edge. Type 6 walks right, so it
      // starts on the last column. Both should leave.
      this.placeBug(0, 1, offsetX - 16 + 1, this.ints("rowY")[1], 50);
      this.placeBug(1, 6, offsetX + 128 - 1, this.ints("rowY")[0], 50);
      // A bug that leaves frees its slot back to -1.
      this.waitFor("the bugs to leave", () -> this.bytes("bugType")[0] == -1 && this.bytes("bugType")[1] == -1);
      // The meter must lose a point within 2.6 s of the request being shown.
      this.waitFor("a hunger point lost", () -> this.get("hunger") == 24);
      assertTrue(System.currentTimeMillis() - shown < 2600);
      // The meter draws 2 red pixels per point, so 24 points give 48.
      this.waitFor("the meter", () -> this.count(this.paint(), METER) == 2 * 24);
   }

   // Job 8
   @Test
   public void caughtBugIsDroppedThenDeliveredForTheScore() {
      this.play();
      this.noBugs();
      final int row = this.ints("rowY")[0];
      // A huge step delay keeps the bug still under the spider.
      this.placeBug(0, 5, this.get("spiderX"), row, 1000000);
      this.hold(56, () -> this.get("grabbedBug") == 0);
      // The grab leaves the spider 5 px above the row.
      assertEquals(row - 5, this.get("spiderY"));
      // Key 5 lets go of the bug, which falls back to its row.
      this.screen.keyPressed(53);
      assertEquals(-1, this.get("grabbedBug"));
      this.waitFor("the bug back on its row", () -> this.ints("bugY")[0] == row);
      this.hold(56, () -> this.get("grabbedBug") == 0);
      this.waitFor("a request", () -> this.get("dropStage") == 3);
      // The held bug becomes the requested type, so the delivery can score.
      this.bytes("bugType")[0] = (byte) this.get("targetBugType");
      this.hold(50, () -> this.get("spiderY") == this.get("topLimit"));
      final int score = 20;
      // The delivery adds the current hunger, 20 here, to the score.
      this.set("hunger", score);
      // Key 6 at the top line delivers the held bug.
      this.screen.keyPressed(54);
      this.screen.keyReleased(54);
      assertEquals(score, this.get("score"));
      assertEquals(score, this.get("highScore"));
      // The meter refills to 25 and the request is cleared.
      assertEquals(25, this.get("hunger"));
      assertEquals(-1, this.bytes("bugType")[0]);
      assertEquals(-1, this.get("grabbedBug"));
      assertTrue(this.get("dropStage") < 3);
      List<Integer> shown = new ArrayList<Integer>();
      // shownScore counts up towards score on the game's ticks.
      while (this.get("shownScore") < score || this.get("shownHighScore") < score) {
         shown.add(this.get("shownScore"));
         this.sleep(5);
      }
      // The count must pass the half-way value of 10 and never overshoot to 21.
      assertTrue(shown.toString(), shown.contains(score / 2) && !shown.contains(score + 1));
      // The delivered bug's slot is empty: lowering the spider where it was grabbed takes nothing.
      this.hold(56, () -> this.get("spiderY") == this.get("floorY") || this.get("grabbedBug") != -1);
      assertEquals(-1, this.get("grabbedBug"));
   }

   // Job 9
   @Test
   public void landingLocksTheKeysWhileTheSpiderClimbsBack() {
      this.play();
      this.noBugs();
      this.set("dropStage", 3);
      this.screen.keyPressed(53);
      this.waitFor("the landing", () -> this.get("spiderPose") == 5);
      int floor = this.get("floorY");
      assertEquals(floor, this.get("spiderY"));
      // Landing without a bug locks the keys, with the timer at 13.
      assertEquals(13, this.get("dropTimer"));
      // Key 2 is ignored while the lock runs.
      this.screen.keyPressed(50);
      assertEquals(floor, this.get("spiderY"));
      // The climb begins at the third meter tick after the landing; this sets the timer one tick
      // short of it and makes that tick due.
      this.set("dropTimer", 11);
      // hungerTimer holds a time in ms, so setting it to 0 makes the next meter tick due at once.
      this.set("hungerTimer", 0);
      this.waitFor("the climb to end", () -> this.get("dropTimer") == 0);
      // The climb raises the spider 60 px and ends in pose 0.
      assertEquals(floor - 60, this.get("spiderY"));
      assertEquals(0, this.get("spiderPose"));
      // Once the climb ends, key 2 moves the spider again.
      this.screen.keyPressed(50);
      assertTrue(this.get("spiderY") < floor - 60);
   }

   // Job 10
   @Test
   public void frogWalksInSitsAndCatchesTheSpider() {
      this.play();
      this.noBugs();
      this.frogComesOut();
      int[] pixels = this.paint();
      // A frog pixel 12 px in from the frog's left edge and 28 px below its top.
      assertEquals(FROG, this.colourAt(pixels, this.get("offsetX") + 103 + 12, this.get("frogY") + 28));
      final int frogY = this.get("frogY");
      // The spider is lowered to the frog's height, within the tongue's reach.
      this.hold(56, () -> this.get("spiderY") >= frogY);
      // Gives the spider a held bug, so the catch can be seen to take it away.
      this.placeBug(0, 2, 0, this.ints("rowY")[0], 1000000);
      this.set("grabbedBug", 0);
      // Setting frogTicks close to the tongue's turn makes the tongue come out soon.
      this.set("frogTicks", 19);
      this.waitFor("the tongue", () -> this.get("frogState") == 1);
      this.waitFor("the catch", () -> this.get("caughtFlag") == 1);
      assertEquals(-1, this.get("grabbedBug"));
      // A catch leads to game over, state 4.
      this.waitFor("game over", () -> this.get("gameState") == 4);
   }

   // Job 11
   @Test
   public void leftSoftKeyPausesAndResumesAndHidingPauses() throws Exception {
      this.play();
      this.screen.keyPressed(LEFT_SOFT);
      // The boolean field reads as 1 through get.
      assertEquals(1, this.get("paused"));
      // While paused, the banner appears in some frames and not in others.
      assertTrue(this.blinks(pixels -> this.count(pixels, BANNER) > 0));
      int stage = this.get("dropStage");
      // The request doesn't advance while the game is paused.
      this.sleep(700);
      assertEquals(stage, this.get("dropStage"));
      long resumed = System.currentTimeMillis();
      this.screen.keyPressed(LEFT_SOFT);
      assertEquals(0, this.get("paused"));
      // Resuming pushes hungerTimer to the resume time or later, so time spent paused doesn't
      // drain the meter.
      assertTrue(((Long) this.object("hungerTimer")) >= resumed);
      // Hiding the screen pauses the game as well.
      this.screen.hideNotify();
      assertEquals(1, this.get("paused"));
      // The platform pauses the MIDlet and starts it again; the ticks go on.
      MIDletBridge.getMIDletAccess(this.midlet).pauseApp();
      MIDletBridge.getMIDletAccess(this.midlet).startApp();
      // After the platform restarts the MIDlet, the game is still paused and its banner still
      // blinks.
      assertTrue(this.blinks(pixels -> this.count(pixels, BANNER) > 0));
   }

   // Job 12
   @Test
   public void leavingForTheMenuThenContinueOrNewGame() {
      this.play();
      this.noBugs();
      final int top = this.get("topLimit");
      // Moves the spider at least 9 px off the right limit and lowers it, so a continued game has
      // a position that differs from a new one.
      this.hold(52, () -> this.get("spiderX") <= this.get("rightLimit") - 9);
      this.hold(56, () -> this.get("spiderY") >= top + 36);
      this.waitFor("a sway", () -> this.get("swayAmount") > 0);
      // Leaving to the menu adds a third item for continuing the game.
      this.screen.keyPressed(RIGHT_SOFT);
      int x = this.get("spiderX"), y = this.get("spiderY");
      assertEquals(1, this.get("gameState"));
      assertEquals(3, this.get("menuCount"));
      // Two steps down and key 5 open help, state 2.
      this.press(56, 56, 53);
      assertEquals(2, this.get("gameState"));
      // Back on the menu, two steps up and the left soft key continue the game with its state
      // kept.
      this.press(RIGHT_SOFT, 50, 50, LEFT_SOFT);
      // The sway is restored from the value saved when the game was left.
      assertEquals(this.get("savedSwayAmount"), this.get("swayAmount"));
      assertEquals(3, this.get("gameState"));
      assertEquals(0, this.get("paused"));
      assertEquals(x, this.get("spiderX"));
      assertEquals(y, this.get("spiderY"));
      this.set("score", 9);
      // From the menu, one step down and key 5 start a new game: the score resets and the spider
      // returns to the top of the right limit.
      this.press(RIGHT_SOFT, 56, 53);
      assertEquals(3, this.get("gameState"));
      assertEquals(0, this.get("score"));
      assertEquals(this.get("rightLimit"), this.get("spiderX"));
      assertEquals(top, this.get("spiderY"));
   }

   // Job 13
   @Test
   public void emptyMeterEndsTheGameAndWritesTheHighScore() throws Exception {
      this.play();
      // A score equal to the high score must be written out when the game ends.
      this.scores(42, 42);
      this.starve();
      // Record 1 holds the high score as a four-byte int.
      assertEquals(42, this.recordInt(1));
      assertTrue(this.blinks(pixels -> this.count(pixels, BANNER) > 0));
      this.screen.keyPressed(RIGHT_SOFT);
      assertEquals(1, this.get("gameState"));
      // After a game over the menu is back to two items, with nothing to continue.
      assertEquals(2, this.get("menuCount"));
   }

   // Job 14, and the first run's records against a later run's
   @Test
   public void firstRunCreatesTheRecordsAndTheNextStartShowsTheHighScore() throws Exception {
      this.menu();
      RecordStore store = RecordStore.openRecordStore(STORE, false);
      assertEquals(2, store.getNumRecords());
      assertEquals(0, this.recordInt(1));
      // On the first run, record 2 starts with a true boolean.
      assertTrue(new DataInputStream(new ByteArrayInputStream(store.getRecord(2))).readBoolean());
      // The bytes 0, 0, 0, 77 read back through readInt as 77.
      store.setRecord(1, new byte[] {0, 0, 0, 77}, 0, 4);
      this.midlet.quit();
      // The restart keeps the stores, because @Before runs only once per test.
      this.start();
      this.play();
      this.sleep(200);
      assertEquals(77, this.get("shownHighScore"));
      // "0/77" in 7 px fixed-width glyphs at the top left
      int[] pixels = this.paint();
      int x = this.get("offsetX") + 1, y = this.get("offsetY") + 3, width = 0;
      while (this.colourAt(pixels, x + width, y) == FONT) {
         ++width;
      }
      // Four glyphs of 7 px each make a white run 28 px wide.
      assertEquals(4 * 7, width);
   }

   @Test
   public void menuSelectionWrapsAroundBothWays() {
      this.menu();
      // Up from item 0 wraps to the last of two items.
      this.press(50);
      assertEquals(1, this.get("menuSelection"));
      this.press(DOWN);
      assertEquals(0, this.get("menuSelection"));
      this.screen.keyRepeated(UP);
      assertEquals(1, this.get("menuSelection"));
      this.screen.keyRepeated(56);
      assertEquals(0, this.get("menuSelection"));
      // Starting a game and leaving it makes three items, so up from 0 wraps to 2.
      this.press(53, RIGHT_SOFT);
      assertEquals(3, this.get("menuCount"));
      this.press(UP);
      assertEquals(2, this.get("menuSelection"));
      this.screen.keyRepeated(DOWN);
      assertEquals(0, this.get("menuSelection"));
   }

   @Test
   public void helpPagesWrapAroundBothWays() {
      this.help();
      int page = 0;
      // Seven forward keys, each turning one page on, modulo 4 pages.
      for (int key : new int[] {53, FIRE, LEFT_SOFT, 54, RIGHT, 56, DOWN}) {
         this.press(key);
         page = (page + 1) % 4;
         assertEquals("key " + key, page, this.get("helpPage"));
      }
      // Backward keys step one page back; + 3 modulo 4 is the same as - 1.
      for (int key : new int[] {52, LEFT, 50, UP}) {
         this.press(key);
         page = (page + 3) % 4;
         assertEquals("key " + key, page, this.get("helpPage"));
      }
   }

   @Test
   public void helpCodeNeedsStarPoundStarWithNothingBetween() {
      this.help();
      // Each try breaks or leaves the sequence unfinished, and none may reach stage 3. Key 5
      // afterwards must reset the stage to 0.
      int[][] tries = {{35}, {42, 53}, {42, 42}, {42, 35, 35}, {42, 35, 54, 42}, {42, 53, 35, 42}};
      for (int[] keys : tries) {
         this.press(keys);
         assertTrue(this.get("cheatStage") != 3);
         this.press(53);
         assertEquals(0, this.get("cheatStage"));
      }
      // Keys after a finished code keep stage 3, but another star resets it.
      this.press(42, 35, 42, 53, 50);
      assertEquals(3, this.get("cheatStage"));
      this.press(42);
      assertEquals(0, this.get("cheatStage"));
   }

   @Test
   public void deliveryScoresOnlyTheWantedTypeAtTheRightLimitOnTheTopLine() {
      this.play();
      this.noBugs();
      int right = this.get("rightLimit"), top = this.get("topLimit");
      this.set("dropStage", 3);
      this.set("targetBugType", 3);
      // The held bug is type 4 while type 3 is wanted, so key 6 scores nothing.
      this.placeBug(0, 4, 0, 0, 1000000);
      this.set("grabbedBug", 0);
      this.press(54);
      assertEquals(0, this.get("score"));
      this.bytes("bugType")[0] = 3;
      // The right type, but 6 px below the top line, still scores nothing.
      this.set("spiderY", top + 6);
      this.press(54);
      assertEquals(0, this.get("score"));
      this.set("spiderY", top);
      // From 6 px short of the right limit the press scores nothing. The next press, with hunger
      // at 20, scores 20.
      this.set("spiderX", right - 6);
      this.press(54);
      assertEquals(0, this.get("score"));
      this.set("hunger", 20);
      this.press(54);
      assertEquals(20, this.get("score"));
      assertEquals(-1, this.get("grabbedBug"));
      // Past 30000 the score becomes the high score and starts again from 0.
      this.placeBug(0, 3, 0, 0, 1000000);
      this.set("grabbedBug", 0);
      this.set("targetBugType", 3);
      // 29990 + 25 = 30015, which is past 30000: it becomes the high score and the score restarts
      // at 0.
      this.set("score", 29990);
      this.press(54);
      assertEquals(29990 + 25, this.get("highScore"));
      assertEquals(0, this.get("score"));
   }

   @Test
   public void keysStayLockedWhileDropTimerRuns() {
      this.play();
      this.noBugs();
      // A bare landing with no bug held.
      this.screen.keyPressed(53);
      this.waitFor("the landing", () -> this.get("spiderPose") == 5);
      int floor = this.get("floorY");
      // Every movement and drop key is tried while the lock runs; none may move the spider.
      for (int key : new int[] {52, LEFT, 54, RIGHT, 56, DOWN, 50, UP, 53, FIRE}) {
         this.press(key);
      }
      assertEquals(floor, this.get("spiderY"));
      assertEquals(this.get("rightLimit"), this.get("spiderX"));
      this.set("dropStage", 3);
      this.set("dropTimer", 11);
      this.set("hungerTimer", 0);
      this.waitFor("the climb", () -> this.get("spiderPose") == 4);
      // Releasing key 2 mid-climb doesn't change the climbing pose.
      this.screen.keyReleased(50);
      assertEquals(4, this.get("spiderPose"));
      this.waitFor("the climb to end", () -> this.get("dropTimer") == 0);
      // A landing with a bug in hand locks nothing.
      this.placeBug(0, 2, 0, 0, 1000000);
      this.set("grabbedBug", 0);
      // With a bug in hand, landing starts no timer and leaves pose 0.
      this.hold(56, () -> this.get("spiderY") == floor);
      assertEquals(0, this.get("dropTimer"));
      assertEquals(0, this.get("spiderPose"));
   }

   @Test
   public void frogTongueMissesASpiderOutOfReachAndTheFrogLeavesBelowItsBand() {
      this.play();
      this.noBugs();
      this.frogComesOut();
      // Two heights out of the tongue's reach: 18 px below frogY, and the top limit.
      for (int spiderY : new int[] {this.get("frogY") + 18, this.get("topLimit")}) {
         this.set("spiderY", spiderY);
         this.set("frogTicks", 19);
         this.waitFor("the tongue", () -> this.get("frogState") == 1);
         this.waitFor("the tongue back", () -> this.get("frogState") == 9);
         assertEquals(0, this.get("caughtFlag"));
         assertEquals(3, this.get("gameState"));
      }
      // A score above the frog's band makes it walk off, back to state 0.
      this.scores(160, 160);
      this.waitFor("the frog to leave", () -> this.get("frogState") == 0);
      assertEquals(0, this.count(this.paint(), FROG));
   }

   @Test
   public void gameOverBelowTheHighScoreLeavesRecordOne() throws Exception {
      this.play();
      // A score below the high score leaves record 1 at its first-run 0.
      this.scores(10, 42);
      this.starve();
      assertEquals(0, this.recordInt(1));
   }

   @Test
   public void grabTakesTheUpperOfTwoBugsAndAReleaseBelowRowZeroFallsToRowOne() {
      this.play();
      this.noBugs();
      final int[] rows = this.ints("rowY");
      this.placeBug(0, 2, this.get("spiderX"), rows[0], 1000000);
      this.placeBug(1, 1, this.get("spiderX"), rows[1], 1000000);
      // From here the next step down reaches both bugs at once.
      this.set("spiderY", rows[0] + 4 - 6);
      this.hold(56, () -> this.get("grabbedBug") != -1);
      // With both bugs in reach, slot 0 on the upper row is the one grabbed.
      assertEquals(0, this.get("grabbedBug"));
      // The bug is carried below row 0 before it is let go.
      this.hold(56, () -> this.get("spiderY") + 4 > rows[0]);
      this.press(53);
      // Released below row 0, the bug falls to row 1.
      this.waitFor("the fall", () -> this.ints("bugY")[0] == rows[1]);
      assertEquals(0, this.ints("bugRestY")[0]);
   }

   /** Starts the MIDlet as the emulator does; a later start keeps the record stores. */
   void start() {
      if (!emulatorStarted) {
         emulatorStarted = true;
         // memory keeps the record stores in RAM. system loads the MIDlet with the test's class
         // loader, so the casts to HSpidyMIDlet and GameScreen work.
         Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "HSpidyMIDlet"});
      } else {
         ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
      }
      this.midlet = (HSpidyMIDlet) MIDletBridge.getCurrentMIDlet();
      // The display takes the screen on its own event thread.
      this.waitFor("the screen", () -> Display.getDisplay(this.midlet).getCurrent() != null);
      this.screen = (GameScreen) Display.getDisplay(this.midlet).getCurrent();
   }

   void menu() {
      this.waitFor("the menu", () -> this.get("gameState") == 1);
   }

   /** NEW GAME is the menu's first item until a game is left. */
   void play() {
      this.menu();
      this.press(53);
      assertEquals(3, this.get("gameState"));
   }

   void help() {
      this.menu();
      // Key 8 then key 5 select the second item, which opens help.
      this.press(56, 53);
      assertEquals(2, this.get("gameState"));
   }

   /** Puts the score in the frog's band and waits for it to walk in and sit. */
   void frogComesOut() {
      this.scores(100, 100);
      this.waitFor("the frog to sit", () -> this.get("frogState") == 9);
      // The sitting frog's x is 103 px from offsetX.
      assertEquals(this.get("offsetX") + 103, this.get("frogX"));
   }

   /** Sets the score, already counted up, and the high score. */
   void scores(int score, int highScore) {
      this.set("score", score);
      this.set("shownScore", score);
      this.set("highScore", highScore);
   }

   /** Empties the meter and waits for the game to end. */
   void starve() {
      this.set("hunger", 0);
      this.waitFor("game over", () -> this.get("gameState") == 4);
   }

   /** Empties every bug slot and keeps new ones from spawning, so a test places its own. */
   void noBugs() {
      // A high cooldown keeps the spawner from filling slots during the test.
      this.set("spawnCooldown", 127);
      for (int slot = 0; slot < 6; ++slot) {
         this.bytes("bugType")[slot] = -1;
      }
   }

   /**
    * Writes straight into the screen's live arrays while the timer runs. The type goes last
    * because a slot counts as live once its type isn't -1.
    */
   void placeBug(int slot, int type, int x, int y, long stepDelay) {
      this.ints("bugX")[slot] = x;
      this.ints("bugY")[slot] = y;
      ((long[]) this.object("bugDelay"))[slot] = stepDelay;
      this.bytes("bugType")[slot] = (byte) type;
   }

   /**
    * Each key is a tap, pressed and released at once, so no key stays held into later ticks.
    */
   void press(int... keys) {
      for (int key : keys) {
         this.screen.keyPressed(key);
         this.screen.keyReleased(key);
      }
   }

   /**
    * The key stays down while the game's timer ticks, until the condition holds; then it is
    * released.
    */
   void hold(int key, Callable<Boolean> until) {
      this.screen.keyPressed(key);
      this.waitFor("key " + key + " held", until);
      this.screen.keyReleased(key);
   }

   /**
    * Polls every 3 ms for up to 8 s.
    */
   void waitFor(String what, Callable<Boolean> condition) {
      long end = System.currentTimeMillis() + 8000;
      try {
         while (!condition.call()) {
            if (System.currentTimeMillis() > end) {
               fail("timed out waiting for " + what);
            }
            Thread.sleep(3);
         }
      } catch (Exception e) {
         throw new AssertionError(e);
      }
   }

   void sleep(long ms) {
      try {
         Thread.sleep(ms);
      } catch (InterruptedException e) {
         throw new AssertionError(e);
      }
   }

   /** A random source that always answers the same number, so a chance can be tried. */
   void randomAlways(final int value) {
      // Only the no-argument nextInt is overridden; other Random methods still draw real values.
      this.set("random", new Random() {
         public int nextInt() {
            return value;
         }
      });
   }

   int[] paint() {
      // An offscreen image the size of the screen, painted on the test thread rather than by the
      // display.
      Image image = Image.createImage(this.screen.getWidth(), this.screen.getHeight());
      this.screen.paint(image.getGraphics());
      int[] pixels = new int[image.getWidth() * image.getHeight()];
      // Fills the array row by row with ARGB values, with a scan length of the image width.
      image.getRGB(pixels, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return pixels;
   }

   int count(int[] pixels, int colour) {
      int n = 0;
      for (int pixel : pixels) {
         n += (pixel & 0xFFFFFF) == colour ? 1 : 0;
      }
      return n;
   }

   int colourAt(int[] pixels, int x, int y) {
      // Row-major index into the paint array. Alpha is dropped to match the colour constants.
      return pixels[y * this.screen.getWidth() + x] & 0xFFFFFF;
   }

   /** Whether, within two seconds of paints, a frame shows what the test looks for and another doesn't. */
   boolean blinks(Predicate<int[]> shows) {
      boolean on = false, off = false;
      // Up to 100 paints 20 ms apart, about two seconds, stopping as soon as both states have been
      // seen.
      for (int i = 0; i < 100 && !(on && off); ++i) {
         if (shows.test(this.paint())) {
            on = true;
         } else {
            off = true;
         }
         this.sleep(20);
      }
      return on && off;
   }

   int recordInt(int id) throws Exception {
      // readInt reads the record's first four bytes as a big-endian int.
      return new DataInputStream(new ByteArrayInputStream(RecordStore.openRecordStore(STORE, false).getRecord(id))).readInt();
   }

   Field field(String name) throws NoSuchFieldException {
      // getDeclaredField sees only fields declared in GameScreen itself; setAccessible opens the
      // private ones.
      Field field = GameScreen.class.getDeclaredField(name);
      field.setAccessible(true);
      return field;
   }

   Object object(String name) {
      try {
         return this.field(name).get(this.screen);
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }

   int get(String name) {
      Object value = this.object(name);
      // Booleans read as 1 or 0. Other numbers are cut to int, which is why long timestamps are
      // read with object instead.
      return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
   }

   int[] ints(String name) {
      return (int[]) this.object(name);
   }

   byte[] bytes(String name) {
      return (byte[]) this.object(name);
   }

   void set(String name, Object value) {
      try {
         Field field = this.field(name);
         // Field.set won't narrow an Integer into a byte field, so byte and long fields get a
         // Number converted to their own type.
         if (field.getType() == byte.class) {
            field.setByte(this.screen, ((Number) value).byteValue());
         } else if (field.getType() == long.class) {
            field.setLong(this.screen, ((Number) value).longValue());
         } else {
            field.set(this.screen, value);
         }
      } catch (ReflectiveOperationException e) {
         throw new AssertionError(e);
      }
   }
}
