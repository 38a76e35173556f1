/*
 * Drives SameHearts one frame at a time and checks screen states, menu indices, board cells and
 * pixel colours. Before each test a fresh emulator is launched and attach takes over its canvas.
 * restart starts the suite again in the same emulator, so the record store and the MIDlet's static
 * settings carry over. A listener set up once collects reported URLs, and many tests write canvas
 * fields directly to jump to a screen or lay a board.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.Timeout;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

// Runs the suite in MicroEmulator's Headless, ends the canvas's own loop
// and then plays it frame by frame with keys, as the emulator hands them on.
public class SameHeartsTest {
 /**
  * The emulator's message thread fills this and the test thread reads it; it is cleared at the
  * start of each test.
  */
 static Vector urls = new Vector();
 @Rule
 public Timeout timeout = Timeout.seconds(20);
 SameHearts midlet;
 HeartCanvas canvas;

 @BeforeClass
 public static void listenForUrls() {
  Message.addListener(new MessageListener() {
   public void showMessage(int level, String title, String text, Throwable e) {
    if (text.indexOf("http://") >= 0) {
     urls.addElement(text.substring(text.indexOf("http://")));
    }
   }
  });
 }

 @Before
 public void startSuite() throws Exception {
  urls.removeAllElements();
  Headless.main(new String[] {"--appclassloader", "system", "SameHearts"});
  attach();
 }

 // the next start of the suite in the same emulator, with its record store
 void restart() throws Exception {
  ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
  attach();
 }

 void attach() throws Exception {
  midlet = (SameHearts) MIDletBridge.getCurrentMIDlet();
  // Polls up to 100 times at 20 ms, about two seconds, until the game's canvas is current.
  for (int i = 0; i < 100 && !(Display.getDisplay(midlet).getCurrent() instanceof HeartCanvas); i++) {
   Thread.sleep(20);
  }
  canvas = (HeartCanvas) Display.getDisplay(midlet).getCurrent();
  // Stopping and joining the game thread means only the test calls tick, so no frame runs between
  // a key and the checks.
  canvas.stop();
  canvas.thread.join();
  // stopped again marks the game's own end
  canvas.stopped = false;
 }

 // each key is held for a frame and let go for one; a frame runs only
 // while the game's loop would still run
 void press(int... keyCodes) {
  for (int i = 0; i < keyCodes.length; i++) {
   canvas.keyPressed(keyCodes[i]);
   // A key that ends the game sets stopped, and after that no further frame is run.
   if (!canvas.stopped) {
    canvas.tick();
   }
   canvas.keyReleased(keyCodes[i]);
   if (!canvas.stopped) {
    canvas.tick();
   }
  }
 }

 int key(int gameAction) {
  return canvas.getKeyCode(gameAction);
 }

 int pixel(int x, int y) {
  int[] rgb = new int[1];
  canvas.buffer.getRGB(rgb, 0, 1, x, y, 1, 1);
  return rgb[0] & 0xffffff;
 }

 // the emulator shows a handed URL from a thread of its own
 String lastUrl() throws Exception {
  // Waits up to two seconds; if no URL arrived, lastElement throws and the test fails.
  for (int i = 0; i < 100 && urls.isEmpty(); i++) {
   Thread.sleep(20);
  }
  return (String) urls.lastElement();
 }

 boolean ended() {
  // Both must hold: the canvas has stopped and the emulator no longer has this MIDlet current.
  return canvas.stopped && MIDletBridge.getCurrentMIDlet() != midlet;
 }

 @Test
 public void startShowsTitleAndNewGame() {
  assertEquals(0, canvas.screenState);
  canvas.tick();
  assertEquals(0x101030, pixel(canvas.width / 2, canvas.height / 2));
  assertEquals(0x101030, pixel(0, 0));
 }

 @Test
 public void menuCyclesItems() {
  // Four RIGHTs from item 0 reach 4, a fifth wraps to 0 and LEFT wraps back to 4, so the menu has
  // five items.
  press(key(Canvas.RIGHT), key(Canvas.RIGHT), key(Canvas.RIGHT), key(Canvas.RIGHT));
  assertEquals(4, canvas.mainMenuIndex);
  press(key(Canvas.RIGHT));
  assertEquals(0, canvas.mainMenuIndex);
  press(key(Canvas.LEFT));
  assertEquals(4, canvas.mainMenuIndex);
 }

 @Test
 public void infoScrollsTipAndReturns() {
  // RIGHT moves to item 1, whose FIRE opens screen 6; each tick there moves the tip left.
  press(key(Canvas.RIGHT), key(Canvas.FIRE));
  assertEquals(6, canvas.screenState);
  int scrollX = canvas.scrollX;
  canvas.tick();
  assertTrue(canvas.scrollX < scrollX);
  press(key(Canvas.UP));
  assertEquals(0, canvas.screenState);
 }

 @Test
 public void stepOneSavesKeyAndHandsOverUrl() throws Exception {
  // FIRE on item 0 opens screen 9, and FIRE there hands over a URL that ends the game.
  press(key(Canvas.FIRE));
  assertEquals(9, canvas.screenState);
  press(key(Canvas.DOWN));
  assertEquals(0, canvas.stepIndex);
  press(key(Canvas.FIRE));
  String url = lastUrl();
  assertTrue(url, url.startsWith("http://www.heart.example/wap/rjav/stepj.php?imei="
    + SameHearts.deviceId + "&try="));
  // The offsets count from the start of the URL, so they shift with the length of deviceId; the
  // try value carries keyDigit2, keyDigit3 and keyDigit1 in that order.
  assertEquals("" + SameHearts.keyDigit2, url.substring(70, 71));
  assertEquals("" + SameHearts.keyDigit3, url.substring(73, 74));
  assertEquals("" + SameHearts.keyDigit1, url.substring(75, 76));
  assertTrue(ended());
  String deviceId = SameHearts.deviceId;
  int keyDigit1 = SameHearts.keyDigit1;
  // The saved record survives the restart, so deviceId and keyDigit1 come back and the game opens
  // on screen 9.
  restart();
  assertEquals(deviceId, SameHearts.deviceId);
  assertEquals(keyDigit1, SameHearts.keyDigit1);
  assertEquals(9, canvas.screenState);
  press(key(Canvas.DOWN), key(Canvas.FIRE));
  assertEquals(12, canvas.screenState);
  press(-7);
  assertEquals(0, canvas.screenState);
 }

 @Test
 public void wrongRegCodeShowsUnregistered() {
  canvas.screenState = 12;
  // Picks a first digit one above (keyDigit1 plus the digit at index 11 of deviceId) mod 10; with
  // keyDigit1 3 and a '7' there, it is (3 + 7 + 1) % 10 = 1.
  int wrong = (SameHearts.keyDigit1 + SameHearts.deviceId.charAt(11) - 48 + 1) % 10;
  press(Canvas.KEY_NUM0 + wrong, Canvas.KEY_NUM2, Canvas.KEY_NUM9);
  assertEquals(3, canvas.digitIndex);
  // LEFT steps back to the third digit; from 9, UP, UP, DOWN give 8, 7, 8, so UP lowers a digit
  // and DOWN raises it.
  press(key(Canvas.LEFT), key(Canvas.UP), key(Canvas.UP), key(Canvas.DOWN));
  assertEquals(8, SameHearts.codeDigit3);
  // RIGHT and FIRE submit the code; the wrong digit leads to status screen 11 unregistered, and
  // the typed digits stay in the settings.
  press(key(Canvas.RIGHT), key(Canvas.FIRE));
  assertEquals(11, canvas.screenState);
  assertEquals(0, canvas.registered);
  assertEquals(wrong, SameHearts.codeDigit1);
  assertEquals(2, SameHearts.codeDigit2);
 }

 @Test
 public void statusClearsCodeCountsAndSaves() {
  canvas.screenState = 11;
  canvas.registered = 1;
  SameHearts.codeDigit1 = 4;
  SameHearts.registrationStep = 1;
  int regCount = SameHearts.regCount;
  press(key(Canvas.FIRE));
  assertEquals(0, canvas.screenState);
  assertEquals(0, SameHearts.codeDigit1);
  assertEquals(0, SameHearts.registrationStep);
  assertEquals(regCount + 1, SameHearts.regCount);
  int keyDigit2 = SameHearts.keyDigit2;
  SameHearts.keyDigit2 = -1;
  SameHearts.regCount = 0;
  // Reloading after overwriting two fields shows that FIRE also wrote the record store.
  midlet.loadSettings();
  assertEquals(keyDigit2, SameHearts.keyDigit2);
  assertEquals(regCount + 1, SameHearts.regCount);
 }

 @Test
 public void settingsKeptToNextStart() throws Exception {
  press(key(Canvas.RIGHT), key(Canvas.FIRE));
  String deviceId = SameHearts.deviceId;
  SameHearts.registrationStep = 1;
  SameHearts.codeDigit1 = 1;
  SameHearts.codeDigit2 = 2;
  SameHearts.codeDigit3 = 3;
  SameHearts.keyDigit1 = 4;
  SameHearts.keyDigit2 = 5;
  SameHearts.keyDigit3 = 6;
  SameHearts.regCount = 7;
  canvas.registered = 0;
  press(-6);
  assertTrue(ended());
  // All nine settings come back after the restart, and registrationStep 1 makes the game open on
  // screen 9.
  restart();
  assertEquals(deviceId, SameHearts.deviceId);
  assertEquals(1, SameHearts.registrationStep);
  assertEquals(123, SameHearts.codeDigit1 * 100 + SameHearts.codeDigit2 * 10 + SameHearts.codeDigit3);
  assertEquals(456, SameHearts.keyDigit1 * 100 + SameHearts.keyDigit2 * 10 + SameHearts.keyDigit3);
  assertEquals(7, SameHearts.regCount);
  assertEquals(9, canvas.screenState);
 }

 @Test
 public void downloadHandsOverUrlOrReturns() throws Exception {
  // Two LEFTs from item 0 wrap to item 3, whose FIRE opens screen 10; DOWN and FIRE there return
  // to the title.
  press(key(Canvas.LEFT), key(Canvas.LEFT), key(Canvas.FIRE));
  assertEquals(10, canvas.screenState);
  press(key(Canvas.DOWN), key(Canvas.FIRE));
  assertEquals(0, canvas.screenState);
  press(key(Canvas.FIRE), key(Canvas.FIRE));
  assertTrue(lastUrl(), lastUrl().startsWith("http://www.heart.example/wap.php?id=j18&ref="));
  assertTrue(ended());
 }

 @Test
 public void levelMenuStartsLevelOne() {
  canvas.screenState = 1;
  press(-7);
  assertEquals(0, canvas.screenState);
  canvas.screenState = 1;
  press(key(Canvas.UP), key(Canvas.UP), key(Canvas.DOWN));
  assertEquals(2, canvas.difficulty);
  // FIRE starts level 1, which asks for 80 hearts to be removed.
  press(key(Canvas.FIRE));
  assertEquals(2, canvas.screenState);
  assertEquals(1, canvas.level);
  assertEquals(80, canvas.remaining);
  assertEquals(0x081008, pixel(0, 0));
 }

 // starts level one and lays a board with no group: colours 2 to 5,
 // no two neighbours alike; the cells given as col, row pairs get colour 1
 void startPlain(int... ones) {
  canvas.screenState = 1;
  press(key(Canvas.FIRE));
  for (int x = 0; x < 11; x++) {
   for (int y = 0; y < 10; y++) {
    // Neighbours across differ by 1 mod 4 and up or down by 2 mod 4, so none match; cell (3, 9)
    // gets 2 + 21 % 4 = 3.
    canvas.grid[x][y].setColor(2 + (x + 2 * y) % 4);
   }
  }
  for (int i = 0; i < ones.length; i += 2) {
   canvas.grid[ones[i]][ones[i + 1]].setColor(1);
  }
 }

 void fireAt(int col, int row) {
  canvas.cursorCol = col;
  canvas.cursorRow = row;
  press(key(Canvas.FIRE));
 }

 @Test
 public void playRemovesGroupAndHeartsFall() {
  // Cells (5,9), (4,9), (4,8), (4,7) form one group of four, and (9,9), (9,8) form a pair that
  // keeps a move left afterwards.
  startPlain(5, 9, 4, 9, 4, 8, 4, 7, 9, 9, 9, 8);
  int above = canvas.grid[4][6].getColor();
  press(key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.DOWN), key(Canvas.FIRE));
  assertEquals(9, canvas.cursorRow);
  assertEquals(5, canvas.cursorCol);
  assertEquals(4, canvas.totalRemoved);
  // Column 4 lost three hearts, so the one from row 6 fell to row 9 and rows 0 to 2 are empty;
  // column 5 lost one, which empties its row 0.
  assertEquals(above, canvas.getCell(4, 9).getColor());
  assertEquals(0, canvas.getCell(4, 2).getColor());
  assertEquals(0, canvas.getCell(5, 0).getColor());
  assertEquals(2, canvas.screenState);
  press(-7);
  assertEquals(0, canvas.screenState);
 }

 @Test
 public void loneHeartStays() {
  startPlain();
  canvas.hasMoves = true;
  fireAt(3, 9);
  assertEquals(0, canvas.totalRemoved);
  assertEquals(2 + (3 + 18) % 4, canvas.getCell(3, 9).getColor());
  assertEquals(2, canvas.screenState);
 }

 @Test
 public void emptyColumnClosesUp() {
  startPlain(9, 9, 9, 8, 0, 0, 0, 1, 0, 2, 0, 3, 0, 4, 0, 5, 0, 6, 0, 7, 0, 8, 0, 9);
  fireAt(0, 9);
  // The emptied column closes up: column 1's pattern moves to column 0, column 10 empties and the
  // pair moves from column 9 to 8.
  assertEquals(10, canvas.totalRemoved);
  assertEquals(10, canvas.filledColumns);
  for (int y = 0; y < 10; y++) {
   assertEquals(2 + (1 + 2 * y) % 4, canvas.getCell(0, y).getColor());
   assertEquals(0, canvas.getCell(10, y).getColor());
  }
  assertEquals(1, canvas.getCell(8, 9).getColor());
 }

 @Test
 public void clearedLevelAsksOneHeartMore() {
  startPlain(2, 9, 2, 8, 7, 9, 7, 8);
  // Two hearts short, so removing one pair meets the level's count and gives screen 8.
  canvas.totalRemoved = canvas.remaining - 2;
  fireAt(2, 9);
  assertEquals(8, canvas.screenState);
  press(key(Canvas.FIRE));
  assertEquals(2, canvas.screenState);
  assertEquals(2, canvas.level);
  assertEquals(81, canvas.remaining);
  assertEquals(0x100808, pixel(0, 0));
  // the level's last group clears it, though no group is left
  startPlain(5, 9, 5, 8);
  canvas.totalRemoved = canvas.remaining - 2;
  fireAt(5, 9);
  assertEquals(8, canvas.screenState);
 }

 @Test
 public void noGroupLeftIsGameOver() {
  // The pair at (8,9), (8,8) goes first while (3,0), (4,0) still form a group; removing that last
  // group leaves none, which gives screen 4.
  startPlain(3, 0, 4, 0, 8, 9, 8, 8);
  fireAt(8, 9);
  assertEquals(2, canvas.screenState);
  fireAt(3, 0);
  assertEquals(4, canvas.screenState);
  press(key(Canvas.FIRE));
  assertEquals(0, canvas.screenState);
 }

 @Test
 public void exitItemSavesAndEndsGame() throws Exception {
  String deviceId = SameHearts.deviceId;
  canvas.registered = 0;
  // LEFT wraps from item 0 to item 4, whose FIRE saves and ends the game; reading deviceId back
  // after restart shows the save.
  press(key(Canvas.LEFT), key(Canvas.FIRE));
  assertTrue(ended());
  restart();
  assertEquals(deviceId, SameHearts.deviceId);
 }
}
