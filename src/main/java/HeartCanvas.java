/*
 * Runs a MIDP puzzle game on one full-screen canvas. A background thread calls tick about every
 * frameDelay milliseconds; tick draws the screen chosen by screenState into an off-screen image,
 * and paint copies that image to the display. Key callbacks on the UI thread only record an action
 * in keyCode and keyHeld. Each screen method reads these on a later tick, sets keyCode back to 0
 * once it acts, and changes screenState to move between the menus, the board, the end screens and
 * the registration and download screens. Registration data and the device id live in static fields
 * of SameHearts, which this canvas reads, changes and asks the MIDlet to save.
 */
import java.io.IOException;
import java.util.Random;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Implements Runnable so the same object is both the drawing surface and the body of the game
 * thread started in start().
 */
final class HeartCanvas extends Canvas implements Runnable {
 Display display;
 int width;
 int height;
 Font smallFont;
 Font largeFont;
 /**
  * Off-screen frame that every screen draws into. paint only copies it, so anything drawn straight
  * to the screen would be overwritten on the next frame.
  */
 Image buffer;
 Graphics bufferGraphics;
 /**
  * Static, so fillGrid and randomInt draw from one shared sequence.
  */
 static Random random = new Random();
 boolean stopped;
 Thread thread;
 int centerX;
 int centerY;
 Image background;
 Image titleImage;
 Image[] heartImages;
 static SameHearts midlet;
 /**
  * Its 15 starting characters only fix the length. The constructor overwrites every position to
  * build the device id.
  */
 static StringBuffer codeBuffer = new StringBuffer("000000000000000");
 int scrollX;
 int bgX;
 int bgY;
 int bottomY;
 /**
  * Milliseconds the game thread sleeps after each frame, including the 10 blank start-up frames.
  */
 int frameDelay;
 /**
  * Runs through 0 to 9 while a level label blinks on the level menu.
  */
 int menuBlink;
 /**
  * Selects what tick draws: 0 main menu, 1 level menu, 2 board, 4 game over, 6 info, 8
  * congratulations, 9 registration steps, 10 download prompt, 11 registration status, 12 code
  * entry.
  */
 int screenState;
 /**
  * Frame counter for the end screens. It is set back to 0 whenever one of them leaves.
  */
 int screenTimer;
 int mainMenuIndex;
 /**
  * Level menu choice from 1 to 3. It starts at 2 and picks the base value of targetScore.
  */
 int difficulty;
 String siteUrl = "www.heart.example";
 String newGameLabel = "New Game";
 String selectLevelLabel = "Select Level";
 String infoLabel = "Info";
 String congratulationsLabel = "Congratulations";
 String gameOverLabel = "Game Over";
 String easyLabel = "Easy";
 String mediumLabel = "Medium";
 String hardLabel = "Hard";
 String exitLabel = "Exit";
 String tipText = "Try to remove the connected hearts of the same color. Use the arror keys to move the cursor and the fire key to select the hearts.";
 String downloadLabel = "Download";
 /**
  * Last recorded action: a Canvas game action, 40000 plus a digit during code entry, -6 for the
  * exit soft key or -7 for back. Handlers set it to 0 once they act, so one press acts once.
  */
 int keyCode = 0;
 /**
  * True after a press or a held direction repeat, false after release. Most handlers act only
  * while it is true.
  */
 boolean keyHeld = false;
 int frameCounter;
 /**
  * Level shown top right. The level menu resets it to 1, and each cleared board adds 1.
  */
 int level;
 /**
  * Hearts to clear on the current level, copied from targetScore when a level starts.
  */
 int remaining;
 int columns = 0;
 int rows = 0;
 int cellWidth = 0;
 int cellHeight = 0;
 int gridX = 0;
 int gridY = 0;
 int cursorCol = 0;
 int cursorRow = 0;
 int removedCount = 0;
 int totalRemoved = 0;
 boolean noMovesLeft = false;
 int targetScore;
 /**
  * Columns allocated in grid. It never shrinks, unlike filledColumns.
  */
 int initCols = 0;
 /**
  * Columns that still hold hearts. Empty columns close to the left and lower this count, so every
  * scan of live cells stops here.
  */
 int filledColumns = 0;
 int gridRows = 0;
 /**
  * Cells counted by the last floodFill. removeGroup returns it.
  */
 int groupSize = 0;
 /**
  * Set as a side effect of hasMatchingNeighbor whenever a cell has a same-colored neighbor.
  * compactColumns clears it and rescans after each change.
  */
 boolean hasMoves = false;
 /**
  * Colors from just before the most recent removal, filled by saveGrid.
  */
 int[][] savedGrid = null;
 Cell[][] grid = null;
 int urlMenuIndex = 0;
 int titleColor = 16777215;
 int selectedColor = 16711680;
 int normalColor = 16776960;
 int textColor = 16777167;
 int dimColor = 16764672;
 int lineColor = 16777215;
 int buttonColor = 13631487;
 String cursorLabel = ">";
 String noLabel = "No";
 String yesLabel = "Yes";
 String urlPrompt1 = "Do you want to connect to";
 String urlPrompt2 = "heart.example wap site";
 String urlPrompt3 = "to download other cool";
 String urlPrompt4 = "mobile contents?";
 String freeCodeLine1 = "To get a FREE RegCode";
 String freeCodeLine2 = "and to play with this";
 String freeCodeLine3 = "game please visit our";
 String freeCodeLine4 = "mobile site.";
 String step1Label = "STEP 1: Visit our site";
 String step2Label = "STEP 2: Insert RegCode";
 String regStatusLabel = "Registration Status:";
 String registeredLabel = "Registered";
 String unregisteredLabel = "Unregistered";
 String registerAgainLabel = "Please register again!";
 String insertCodeLabel = "Insert your RegCode:";
 String backLabel = "Back";
 String okLabel = "OK";
 String registrationLabel = "Registration";
 /**
  * 1 when the entered code digits match checkRegistration's rule, otherwise 0. Only
  * checkRegistration changes it.
  */
 int registered = 0;
 /**
  * Selected slot on the code entry screen: 0 to 2 are the three digits, 3 is the OK label.
  */
 int digitIndex = 0;
 /**
  * Highlighted registration step. It can never go above SameHearts.registrationStep.
  */
 int stepIndex = 0;
 /**
  * Shared by the blinking cursors on the registration and download screens. Only the selected row
  * increments it, so the cursor shows on every second frame.
  */
 int blinkTick = 0;
 /**
  * Raw key codes of the two soft keys, found by detectSoftKeys. keyPressed turns them into the
  * actions -6 and -7.
  */
 int softKeyExit;
 int softKeyBack;

 /**
  * Builds the device id, creates key digits if none were loaded, checks registration, loads fonts
  * and buffers, and opens on the registration screen if a registration step was already saved.
  */
 public HeartCanvas(Display display, SameHearts midlet) {
  this.midlet = midlet;
  this.display = display;
  // Clears the shared registration fields before loadSettings, so they stay zero if nothing is
  // stored.
  SameHearts.registrationStep = 0;
  SameHearts.codeDigit1 = 0;
  SameHearts.codeDigit2 = 0;
  SameHearts.codeDigit3 = 0;
  SameHearts.keyDigit1 = 0;
  SameHearts.keyDigit2 = 0;
  SameHearts.keyDigit3 = 0;
  // The device id is "35" followed by 13 random decimal digits. Adding 48 turns a value from 0 to
  // 9 into the character '0' to '9'.
  codeBuffer.setCharAt(0, '3');
  codeBuffer.setCharAt(1, '5');
  for (int i = 2; i < 15; i++) {
   codeBuffer.setCharAt(i, (char) (randomInt(10) + 48));
  }
  SameHearts.deviceId = codeBuffer.toString();
  // loadSettings runs after the new device id is stored, so any saved values it restores replace
  // the fresh ones.
  midlet.loadSettings();
  // Key digits that are all zero count as not yet created. Each new digit is a random value plus
  // one device id digit, taken modulo 10 so it stays within 0 to 9.
  if (SameHearts.keyDigit1 == 0
    && SameHearts.keyDigit2 == 0
    && SameHearts.keyDigit3 == 0) {
   SameHearts.keyDigit1 = (randomInt(10) + (SameHearts.deviceId
     .charAt(14) - 48)) % 10;
   SameHearts.keyDigit2 = (randomInt(10) + (SameHearts.deviceId
     .charAt(12) - 48)) % 10;
   SameHearts.keyDigit3 = (randomInt(10) + (SameHearts.deviceId
     .charAt(13) - 48)) % 10;
  }
  // Must follow loadSettings and key creation, because the check compares the loaded code digits
  // with the current key digits.
  checkRegistration();
  stepIndex = SameHearts.registrationStep;
  try {
   // A failed load leaves titleImage null. The later scaleImage call then catches the resulting
   // exception and returns null.
   titleImage = Image.createImage("/t");
  } catch (Exception e) {
  }
  smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_SMALL);
  largeFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_BOLD, Font.SIZE_LARGE);
  frameDelay = 20;
  menuBlink = 0;
  screenTimer = 0;
  if (SameHearts.registrationStep == 0) {
   screenState = 0;
  } else {
   stepIndex = SameHearts.registrationStep;
   screenState = 9;
  }
  mainMenuIndex = 0;
  difficulty = 2;
  // Must run before any key press, since keyPressed compares raw codes with softKeyExit and
  // softKeyBack.
  detectSoftKeys();
  initBuffers();
  stopped = false;
 }

 /**
  * Sizes the off-screen buffer to the canvas as it is at the time of the call and loads the five
  * heart images. grid colors 1 to 5 index heartImages by color minus one.
  */
 final void initBuffers() {
  buffer = null;
  width = getWidth();
  height = getHeight();
  // The old buffer is dropped first, so two full-screen images need not be held at once.
  buffer = Image.createImage(width, height);
  bufferGraphics = buffer.getGraphics();
  centerX = width >> 1;
  centerY = height >> 1;
  bgX = 0;
  bgY = 0;
  bottomY = height;
  scrollX = width;
  heartImages = new Image[5];
  // One IOException stops the loading, so the images after the failing one stay null.
  try {
   heartImages[0] = Image.createImage("/h1r");
   heartImages[1] = Image.createImage("/h1y");
   heartImages[2] = Image.createImage("/h1b");
   heartImages[3] = Image.createImage("/h1v");
   heartImages[4] = Image.createImage("/h1g");
  } catch (IOException e) {
  }
 }

 protected final void paint(Graphics g)
 {
  if(buffer != null)
   g.drawImage(buffer,0,0,Graphics.LEFT|Graphics.TOP);
 }

 /**
  * Only raises the flag. run finishes the frame it is in and then leaves its loop.
  */
 final void stop() {
  stopped = true;
 }

 /**
  * Shows the canvas and starts the game thread only if it is not already running, so repeated
  * calls do not start a second loop.
  */
 final void start()
 {
         try
         {
	  display.setCurrent(this);
	  if(thread == null)
	   thread = new Thread(this);
	  if(!thread.isAlive())
	   thread.start();
	 }
	 catch (Exception e0)
	 {
	 }
 }

 /**
  * Called once per frame by run. The exit soft key is handled before the per-screen step, so it
  * works on every screen.
  */
 final void tick() {
  if (keyHeld && keyCode == -6) {
   // Settings are saved on exit only while unregistered.
   if (registered == 0) {
    midlet.saveSettings();
   }
   midlet.exitGame();
  }
  if (screenState == 0) {
   drawMainMenu();
   return;
  }
  if (screenState == 1) {
   drawLevelMenu();
   return;
  }
  if (screenState == 6) {
   drawInfoScreen();
   return;
  }
  if (screenState == 2) {
   drawGameBoard();
   return;
  }
  if (screenState == 8) {
   drawCongratulations();
   return;
  }
  if (screenState == 4) {
   drawGameOver();
   return;
  }
  if (screenState == 10) {
   drawDownloadScreen();
   return;
  }
  if (screenState == 9) {
   drawRegistrationScreen();
   return;
  }
  if (screenState == 11) {
   drawRegStatus();
   return;
  }
  if (screenState == 12) {
   drawInsertCodeScreen();
   return;
  }
 }

 /**
  * Draws over whatever the buffer already holds, so the last board frame stays visible under the
  * text.
  */
 final void drawGameOver() {
  drawOutlinedText(gameOverLabel, largeFont, 0, 16777215,
    centerX, centerY - (largeFont.getHeight() >> 1),
    Graphics.HCENTER | Graphics.TOP);
  // FIRE returns at once. Otherwise screenTimer++ returns the old value, so the menu comes back on
  // the 301st frame.
  if ((keyHeld && keyCode == Canvas.FIRE)
    || (screenTimer++) == 300) {
   try {
    titleImage = Image.createImage("/t");
   } catch (Exception e) {
   }
   // The title image is reloaded because startLevel reuses titleImage for the level backdrop.
   background = scaleImage(titleImage, width, height, 1);
   screenTimer = 0;
   keyCode = 0;
   screenState = 0;
  }
 }

 /**
  * Leaves for the next level on FIRE or on the 51st frame. startLevel raises targetScore again and
  * builds a new board.
  */
 final void drawCongratulations() {
  bufferGraphics
    .drawImage(
      background,
      (width >> 1) - (background.getWidth() >> 1),
      (height >> 1) - (background.getHeight() >> 1),
      Graphics.LEFT | Graphics.TOP);
  drawOutlinedText(congratulationsLabel, largeFont, 0, 16711680,
    centerX, 0, Graphics.HCENTER | Graphics.TOP);
  if ((keyHeld && keyCode == Canvas.FIRE)
    || (screenTimer++) == 50) {
   screenTimer = 0;
   keyCode = 0;
   startLevel();
  }
 }

 /**
  * Shows one main menu entry at a time. LEFT and RIGHT cycle through the five entries, and FIRE
  * acts on the one shown.
  */
 final void drawMainMenu() {
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, 0, width, height);
  bufferGraphics.drawImage(background, bgX, bgY, Graphics.LEFT
    | Graphics.TOP);
  if (mainMenuIndex == 0) {
   drawOutlinedText(
     "<< " + newGameLabel + " >>",
     smallFont,
     0,
     8388607,
     centerX,
     bottomY - smallFont.getHeight() - 2,
     Graphics.HCENTER | Graphics.TOP);
  } else if (mainMenuIndex == 1) {
   drawOutlinedText("<< " + infoLabel + " >>", smallFont, 0,
     8388607, centerX, bottomY - smallFont.getHeight()
       - 2, Graphics.HCENTER | Graphics.TOP);
  } else if (mainMenuIndex == 2) {
   drawOutlinedText("<< " + registrationLabel + " >>",
     smallFont, 0, 8388607, centerX, bottomY
       - smallFont.getHeight() - 2, Graphics.HCENTER
       | Graphics.TOP);
  } else if (mainMenuIndex == 3) {
   drawOutlinedText("<< " + downloadLabel + " >>", smallFont,
     0, 8388607, centerX, bottomY - smallFont.getHeight()
       - 2, Graphics.HCENTER | Graphics.TOP);
  } else if (mainMenuIndex == 4) {
   drawOutlinedText("<< " + exitLabel + " >>", smallFont, 0,
     8388607, centerX, bottomY - smallFont.getHeight() - 2,
     Graphics.HCENTER | Graphics.TOP);
  }
  if (keyHeld) {
   if (keyCode == Canvas.LEFT) {
    keyCode = 0;
    // Adding 5 before the modulo keeps the index non-negative: from 0, (0 - 1 + 5) % 5 gives 4.
    mainMenuIndex = (mainMenuIndex - 1 + 5) % 5;
    return;
   } else if (keyCode == Canvas.RIGHT) {
    keyCode = 0;
    mainMenuIndex = (mainMenuIndex + 1) % 5;
    return;
   } else if (keyCode == Canvas.FIRE && mainMenuIndex == 0) {
    keyCode = 0;
    // New Game is sent to the registration screen instead of the level menu while unregistered.
    if (registered == 0) {
     screenState = 9;
     return;
    }
    screenState = 1;
    return;
   } else if (keyCode == Canvas.FIRE && mainMenuIndex == 1) {
    keyCode = 0;
    screenState = 6;
    return;
   } else if (keyCode == Canvas.FIRE && mainMenuIndex == 2) {
    keyCode = 0;
    screenState = 9;
    return;
   } else if (keyCode == Canvas.FIRE && mainMenuIndex == 3) {
    keyCode = 0;
    screenState = 10;
    return;
   } else if (keyCode == Canvas.FIRE && mainMenuIndex == 4) {
    keyCode = 0;
    if (registered == 0) {
     midlet.saveSettings();
    }
    midlet.exitGame();
   }
  }
 }

 /**
  * Draws three difficulty labels in which only the selected one blinks. menuBlink is incremented
  * only inside the selected branch, once per frame, and the label shows when the old value is 6 to
  * 9, so it is visible 4 frames in 10.
  */
 final void drawLevelMenu() {
  // Reset on every frame this menu is drawn, so each new game starts at level 1.
  level = 1;
  int menuHeight = (smallFont.getHeight() + 2) * 3;
  int menuY = centerY - (menuHeight >> 1);
  bufferGraphics.setColor(32512);
  bufferGraphics.fillRect(0, 0, width, height);
  drawOutlinedText(selectLevelLabel, smallFont, 0, 16776960,
    centerX, menuY - smallFont.getHeight() - 8, Graphics.HCENTER
      | Graphics.TOP);
  bufferGraphics.setColor(16777215);
  if (difficulty == 1) {
   if ((menuBlink++) > 5) {
    drawOutlinedText(easyLabel, smallFont, 0, 16777215,
      centerX, menuY + 2, Graphics.HCENTER
        | Graphics.TOP);
   }
  } else {
   drawOutlinedText(easyLabel, smallFont, 0, 16777215,
     centerX, menuY + 2, Graphics.HCENTER
       | Graphics.TOP);
  }
  if (difficulty == 2) {
   if ((menuBlink++) > 5) {
    drawOutlinedText(mediumLabel, smallFont, 0, 16777215,
      centerX, menuY + smallFont.getHeight() + 2,
      Graphics.HCENTER | Graphics.TOP);
   }
  } else {
   drawOutlinedText(mediumLabel, smallFont, 0, 16777215,
     centerX, menuY + smallFont.getHeight() + 2,
     Graphics.HCENTER | Graphics.TOP);
  }
  if (difficulty == 3) {
   if ((menuBlink++) > 5) {
    drawOutlinedText(hardLabel, smallFont, 0, 16777215,
      centerX, menuY + (smallFont.getHeight() + 2)
        * 2, Graphics.HCENTER
        | Graphics.TOP);
   }
  } else {
   drawOutlinedText(hardLabel, smallFont, 0, 16777215,
     centerX, menuY + (smallFont.getHeight() + 2) * 2,
     Graphics.HCENTER | Graphics.TOP);
  }
  menuBlink %= 10;
  if (keyHeld) {
   if (keyCode == Canvas.UP && difficulty > 1) {
    keyCode = 0;
    difficulty--;
    return;
   } else if (keyCode == Canvas.DOWN && difficulty < 3) {
    keyCode = 0;
    difficulty++;
    return;
   } else if (keyCode == Canvas.FIRE && difficulty == 1) {
    keyCode = 0;
    // startLevel adds 1 before using targetScore, so the first level needs 75, 80 or 85 hearts for
    // Easy, Medium and Hard.
    targetScore = 74;
    startLevel();
    return;
   } else if (keyCode == Canvas.FIRE && difficulty == 2) {
    targetScore = 79;
    keyCode = 0;
    startLevel();
    return;
   } else if (keyCode == Canvas.FIRE && difficulty == 3) {
    keyCode = 0;
    targetScore = 84;
    startLevel();
    return;
   } else if (keyCode == -7) {
    keyCode = 0;
    screenState = 0;
    try {
     titleImage = Image.createImage("/t");
    } catch (Exception e) {
    }
    background = scaleImage(titleImage, width, height, 1);
   }
  }
 }

 /**
  * Draws the site box and scrolls the tip text right to left, 2 pixels per frame.
  */
 final void drawInfoScreen() {
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, 0, width, height);
  bufferGraphics.drawImage(background, bgX, bgY, Graphics.LEFT
    | Graphics.TOP);
  bufferGraphics.setColor(16777215);
  // Two stacked filled rectangles, the second 1 pixel smaller on each side, form a framed box
  // behind the site text.
  bufferGraphics.fillRect(
    centerX - (smallFont.stringWidth("" + siteUrl) >> 1)
            - 2,
    centerY + (largeFont.getHeight() + 2)
            + (smallFont.getHeight() >> 1) - 3,
    smallFont.stringWidth("" + siteUrl) + 3,
    smallFont.getHeight() + 3);
  bufferGraphics.setColor(255);
  bufferGraphics.fillRect(
    centerX - (smallFont.stringWidth("" + siteUrl) >> 1)
            - 1,
    centerY + (largeFont.getHeight() + 2)
            + (smallFont.getHeight() >> 1) - 2,
    smallFont.stringWidth("" + siteUrl) + 1,
    smallFont.getHeight() + 1);
  bufferGraphics.setColor(16776960);
  bufferGraphics.drawString(siteUrl, centerX, centerY
    + (largeFont.getHeight() + 2)
    + (smallFont.getHeight() >> 1), Graphics.HCENTER
    | Graphics.TOP);
  scrollX = scrollX - 2;
  // The text restarts at the right edge only after it has fully left on the left. The extra "xx"
  // adds a small gap before it comes back.
  if (scrollX < -largeFont.stringWidth("xx" + tipText)) {
   scrollX = width;
  }
  // Clears the text band each frame so earlier positions of the scrolling text leave no trail.
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, centerY
    - (largeFont.getHeight() >> 1) - 2, width, largeFont
    .getHeight() + 2);
  bufferGraphics.setFont(largeFont);
  bufferGraphics.setColor(16777215);
  bufferGraphics.drawString(tipText, scrollX, centerY
    - (largeFont.getHeight() >> 1), Graphics.LEFT
    | Graphics.TOP);
  bufferGraphics.setFont(smallFont);
  // Arrow actions close the screen even after release, since only FIRE is tested together with
  // keyHeld.
  if ((keyHeld && keyCode == Canvas.FIRE)
    || keyCode == Canvas.UP || keyCode == Canvas.DOWN
    || keyCode == Canvas.LEFT || keyCode == Canvas.RIGHT) {
   scrollX = width;
   keyCode = 0;
   screenState = 0;
  }
 }

 /**
  * Draws the text eight times in the outline color, offset by one pixel in every direction, and
  * then once in the text color on top. The result is a one-pixel outline.
  */
 final void drawOutlinedText(String text, Font font, int outlineColor,
   int textColor, int x, int y, int anchor) {
  bufferGraphics.setFont(font);
  bufferGraphics.setColor(outlineColor);
  bufferGraphics.drawString(text, x - 1, y - 1, anchor);
  bufferGraphics.drawString(text, x - 1, y, anchor);
  bufferGraphics.drawString(text, x - 1, y + 1, anchor);
  bufferGraphics.drawString(text, x, y - 1, anchor);
  bufferGraphics.drawString(text, x, y + 1, anchor);
  bufferGraphics.drawString(text, x + 1, y - 1, anchor);
  bufferGraphics.drawString(text, x + 1, y, anchor);
  bufferGraphics.drawString(text, x + 1, y + 1, anchor);
  bufferGraphics.setColor(textColor);
  bufferGraphics.drawString(text, x, y, anchor);
 }

 /**
  * Paints 10 blank frames, then sizes the buffers again, since the canvas size can differ once it
  * is shown. After that it runs the frame loop until stop is called.
  */
 public final void run() {
  Runtime runtime;
  for (int pass = 0; pass < 10; pass++) {
   bufferGraphics.setColor(16777215);
   bufferGraphics.fillRect(0, 0, width, height);
   repaint();
   serviceRepaints();
   try {
    Thread.sleep(frameDelay);
   } catch (InterruptedException ex) {
   }
  }
  initBuffers();
  background = scaleImage(titleImage, width, height, 1);
  while (!stopped) {
   // Asks for garbage collection when fewer than 5000 bytes are free, before the frame allocates
   // anything.
   if ((runtime = Runtime.getRuntime()).freeMemory() < 5000L) {
    runtime.gc();
   }
   tick();
   repaint();
   // serviceRepaints waits until paint has run, so the next tick cannot draw into the buffer while
   // it is being copied.
   serviceRepaints();
   try {
    Thread.sleep(frameDelay);
   } catch (InterruptedException ex) {
   }
  }
 }

 /**
  * Keeps the released action in keyCode but clears keyHeld. Handlers that need keyHeld then ignore
  * it, while the few that test keyCode alone still see it.
  */
 public final void keyReleased(int keyCode) {
  switch (getGameAction(keyCode)) {
  case UP:
   this.keyCode = Canvas.UP;
   keyHeld = false;
   break;
  case DOWN:
   this.keyCode = Canvas.DOWN;
   keyHeld = false;
   break;
  case RIGHT:
   this.keyCode = Canvas.RIGHT;
   keyHeld = false;
   break;
  case LEFT:
   this.keyCode = Canvas.LEFT;
   keyHeld = false;
   break;
  case FIRE:
   this.keyCode = Canvas.FIRE;
   keyHeld = false;
   break;
  default:
   break;
  }
  // Runs after the game action switch and so overrides it. During code entry a number key always
  // reports its digit, even if the device also maps it to a direction.
  if (screenState == 12) {
   if (keyCode == 48) {
    this.keyCode = 40000;
    keyHeld = false;
    return;
   } else if (keyCode == 49) {
    this.keyCode = 40001;
    keyHeld = false;
    return;
   } else if (keyCode == 50) {
    this.keyCode = 40002;
    keyHeld = false;
    return;
   } else if (keyCode == 51) {
    this.keyCode = 40003;
    keyHeld = false;
    return;
   } else if (keyCode == 52) {
    this.keyCode = 40004;
    keyHeld = false;
    return;
   } else if (keyCode == 53) {
    this.keyCode = 40005;
    keyHeld = false;
    return;
   } else if (keyCode == 54) {
    this.keyCode = 40006;
    keyHeld = false;
    return;
   } else if (keyCode == 55) {
    this.keyCode = 40007;
    keyHeld = false;
    return;
   } else if (keyCode == 56) {
    this.keyCode = 40008;
    keyHeld = false;
    return;
   } else if (keyCode == 57) {
    this.keyCode = 40009;
    keyHeld = false;
    return;
   }
  } else {
   // Outside code entry, the keys 2, 4, 5, 6 and 8 act as up, left, fire, right and down, for
   // devices whose game action mapping does not report them.
   if (keyCode == Canvas.KEY_NUM4) {
    this.keyCode = Canvas.LEFT;
    keyHeld = false;
    return;
   } else if (keyCode == Canvas.KEY_NUM6) {
    this.keyCode = Canvas.RIGHT;
    keyHeld = false;
    return;
   } else if (keyCode == Canvas.KEY_NUM2) {
    this.keyCode = Canvas.UP;
    keyHeld = false;
    return;
   } else if (keyCode == Canvas.KEY_NUM8) {
    this.keyCode = Canvas.DOWN;
    keyHeld = false;
    return;
   } else if (keyCode == Canvas.KEY_NUM5) {
    this.keyCode = Canvas.FIRE;
    keyHeld = false;
   }
  }
 }

 /**
  * Held directions report keyHeld true, so the cursor keeps moving while a key is held. FIRE
  * reports false, so holding it does not fire again in handlers that require keyHeld.
  */
 public final void keyRepeated(int keyCode) {
  switch (getGameAction(keyCode)) {
  case UP:
   this.keyCode = Canvas.UP;
   keyHeld = true;
   break;
  case DOWN:
   this.keyCode = Canvas.DOWN;
   keyHeld = true;
   break;
  case RIGHT:
   this.keyCode = Canvas.RIGHT;
   keyHeld = true;
   break;
  case LEFT:
   this.keyCode = Canvas.LEFT;
   keyHeld = true;
   break;
  case FIRE:
   this.keyCode = Canvas.FIRE;
   keyHeld = false;
   break;
  default:
   break;
  }
  if (screenState == 12) {
   if (keyCode == 48) {
    this.keyCode = 40000;
    keyHeld = false;
    return;
   } else if (keyCode == 49) {
    this.keyCode = 40001;
    keyHeld = false;
    return;
   } else if (keyCode == 50) {
    this.keyCode = 40002;
    keyHeld = false;
    return;
   } else if (keyCode == 51) {
    this.keyCode = 40003;
    keyHeld = false;
    return;
   } else if (keyCode == 52) {
    this.keyCode = 40004;
    keyHeld = false;
    return;
   } else if (keyCode == 53) {
    this.keyCode = 40005;
    keyHeld = false;
    return;
   } else if (keyCode == 54) {
    this.keyCode = 40006;
    keyHeld = false;
    return;
   } else if (keyCode == 55) {
    this.keyCode = 40007;
    keyHeld = false;
    return;
   } else if (keyCode == 56) {
    this.keyCode = 40008;
    keyHeld = false;
    return;
   } else if (keyCode == 57) {
    this.keyCode = 40009;
    keyHeld = false;
    return;
   }
  } else {
   if (keyCode == Canvas.KEY_NUM4) {
    this.keyCode = Canvas.LEFT;
    keyHeld = true;
    return;
   } else if (keyCode == Canvas.KEY_NUM6) {
    this.keyCode = Canvas.RIGHT;
    keyHeld = true;
    return;
   } else if (keyCode == Canvas.KEY_NUM2) {
    this.keyCode = Canvas.UP;
    keyHeld = true;
    return;
   } else if (keyCode == Canvas.KEY_NUM8) {
    this.keyCode = Canvas.DOWN;
    keyHeld = true;
    return;
   } else if (keyCode == Canvas.KEY_NUM5) {
    this.keyCode = Canvas.FIRE;
    keyHeld = false;
   }
  }
 }

 /**
  * Maps a raw press to one action and sets keyHeld. The checks run in order and later ones win:
  * game action first, then digits or number keys, then the soft keys.
  */
 public final void keyPressed(int keyCode) {
  switch (getGameAction(keyCode)) {
  case UP:
   this.keyCode = Canvas.UP;
   keyHeld = true;
   break;
  case DOWN:
   this.keyCode = Canvas.DOWN;
   keyHeld = true;
   break;
  case RIGHT:
   this.keyCode = Canvas.RIGHT;
   keyHeld = true;
   break;
  case LEFT:
   this.keyCode = Canvas.LEFT;
   keyHeld = true;
   break;
  case FIRE:
   this.keyCode = Canvas.FIRE;
   keyHeld = true;
   break;
  default:
   break;
  }
  if (screenState == 12) {
   if (keyCode == 48) {
    this.keyCode = 40000;
    keyHeld = true;
   } else if (keyCode == 49) {
    this.keyCode = 40001;
    keyHeld = true;
   } else if (keyCode == 50) {
    this.keyCode = 40002;
    keyHeld = true;
   } else if (keyCode == 51) {
    this.keyCode = 40003;
    keyHeld = true;
   } else if (keyCode == 52) {
    this.keyCode = 40004;
    keyHeld = true;
   } else if (keyCode == 53) {
    this.keyCode = 40005;
    keyHeld = true;
   } else if (keyCode == 54) {
    this.keyCode = 40006;
    keyHeld = true;
   } else if (keyCode == 55) {
    this.keyCode = 40007;
    keyHeld = true;
   } else if (keyCode == 56) {
    this.keyCode = 40008;
    keyHeld = true;
   } else if (keyCode == 57) {
    this.keyCode = 40009;
    keyHeld = true;
   }
  } else {
   if (keyCode == Canvas.KEY_NUM4) {
    this.keyCode = Canvas.LEFT;
    keyHeld = true;
   } else if (keyCode == Canvas.KEY_NUM6) {
    this.keyCode = Canvas.RIGHT;
    keyHeld = true;
   } else if (keyCode == Canvas.KEY_NUM2) {
    this.keyCode = Canvas.UP;
    keyHeld = true;
   } else if (keyCode == Canvas.KEY_NUM8) {
    this.keyCode = Canvas.DOWN;
    keyHeld = true;
   } else if (keyCode == Canvas.KEY_NUM5) {
    this.keyCode = Canvas.FIRE;
    keyHeld = true;
   }
  }
  // The # key is another way to go back.
  if (keyCode == softKeyBack || keyCode == Canvas.KEY_POUND) {
   this.keyCode = -7;
   keyHeld = true;
  }
  // Checked last, so the exit soft key wins even if its code also matched an earlier case.
  if (keyCode == softKeyExit) {
   this.keyCode = -6;
   keyHeld = true;
  }
 }

 // quality 0 samples the nearest pixel, any other value averages
 // each target pixel over its source area (fixed point, 13 fraction bits)
 final Image scaleImage(Image sourceImage, int targetWidth,
   int targetHeight, int quality) {
  // Scale steps are fixed point with 13 fraction bits. Example: 200 source columns to 100 target
  // columns gives posXStep = 1638400 / 100 = 16384, which is 2.0.
  try {
   int sourceWidth = sourceImage.getWidth();
   int sourceHeight = sourceImage.getHeight();
   int[] sourceLine = new int[sourceWidth];
   int[] targetPixels = new int[targetWidth * targetHeight];
   int posXStep = (sourceWidth << 13) / targetWidth;
   int posYStep = (sourceHeight << 13) / targetHeight;
   // Nearest-pixel path: each target row and column reads the source pixel at the floor of its
   // scaled position.
   if (quality == 0) {
    int pos = 0;
    for (int posY = 0; posY < targetHeight; posY++) {
     sourceImage
       .getRGB(
         sourceLine,
         0,
         sourceWidth,
         0,
         (posY * posYStep) >> 13,
         sourceWidth, 1);
     for (int x = 0; x < targetWidth; x++) {
      targetPixels[pos++] = sourceLine[(x * posXStep) >> 13];
     }
    }
   } else {
    // First pass averages the source horizontally into byte arrays of one row per source row. The
    // second pass averages those rows vertically into the target.
    byte[] blurPixelsR = new byte[targetWidth
      * sourceHeight];
    byte[] blurPixelsG = new byte[blurPixelsR.length];
    byte[] blurPixelsB = new byte[blurPixelsR.length];
    int posBlur = 0;
    for (int posY = 0; posY < sourceHeight; posY++) {
     sourceImage
       .getRGB(sourceLine, 0, sourceWidth, 0, posY,
         sourceWidth, 1);
     for (int x = 0; x < targetWidth; x++) {
      int red = 0;
      int green = 0;
      int blue = 0;
      int posX1 = (x * posXStep) >> 13;
      // The range includes both ends. With step 2.0, target column 0 averages source columns 0, 1
      // and 2, so neighboring areas share one column. The clamp keeps the last area inside the
      // source.
      int posX2 = ((x + 1) * posXStep) >> 13;
      if (posX2 >= sourceWidth) {
       posX2 = sourceWidth - 1;
      }
      int posXCnt = posX2 - posX1 + 1;
      for (; posX1 <= posX2; posX1++) {
       int rgb = sourceLine[posX1];
       red += rgb >> 16 & 0xff;
       green += rgb >> 8 & 0xff;
       blue += rgb & 0xff;
      }
      // An average is at most 255, so storing it in a byte loses nothing. Reading it back with &
      // 0xff restores the unsigned value.
      blurPixelsR[posBlur] = (byte) (red / posXCnt);
      blurPixelsG[posBlur] = (byte) (green / posXCnt);
      blurPixelsB[posBlur] = (byte) (blue / posXCnt);
      posBlur++;
     }
    }
    for (int x = 0; x < targetWidth; x++) {
     int posYEnd;
     int c = x;
     for (int posY = 0; posY < targetHeight; posY++) {
      int red = 0;
      int green = 0;
      int blue = 0;
      int posYStart = (posY * posYStep >> 13);
      posYEnd = ((posY + 1) * posYStep >> 13);
      if (posYEnd >= sourceHeight) {
       posYEnd = sourceHeight - 1;
      }
      int posYCnt = posYEnd - posYStart + 1;
      int posBlurY = x + posYStart * targetWidth;
      for (; posYStart <= posYEnd; posYStart++) {
       red += blurPixelsR[posBlurY] & 0xff;
       green += blurPixelsG[posBlurY] & 0xff;
       blue += blurPixelsB[posBlurY] & 0xff;
       posBlurY += targetWidth;
      }
      // Alpha bits are left at zero, and createRGBImage is called with processAlpha false, so the
      // result is fully opaque.
      targetPixels[c] = (red / posYCnt) << 16
        | (green / posYCnt) << 8 | blue / posYCnt;
      c += targetWidth;
     }
    }
   }
   return Image.createRGBImage(targetPixels, targetWidth,
     targetHeight, false);
  } catch (Exception e) {
   e.printStackTrace();
   return null;
  }
 }

 // area-averaging scale like scaleImage, at half brightness
 final Image scaleImageDimmed(Image sourceImage, int targetWidth, int targetHeight) {
  try {
   int sourceWidth = sourceImage.getWidth();
   int sourceHeight = sourceImage.getHeight();
   int[] sourceLine = new int[sourceWidth];
   int[] targetPixels = new int[targetWidth * targetHeight];
   int posXStep = (sourceWidth << 13) / targetWidth;
   int posYStep = (sourceHeight << 13) / targetHeight;
   byte[] blurPixelsR = new byte[targetWidth * sourceHeight];
   byte[] blurPixelsG = new byte[blurPixelsR.length];
   byte[] blurPixelsB = new byte[blurPixelsR.length];
   int posBlur = 0;
   for (int posY = 0; posY < sourceHeight; posY++) {
    sourceImage
      .getRGB(sourceLine, 0, sourceWidth, 0, posY,
        sourceWidth, 1);
    for (int x = 0; x < targetWidth; x++) {
     int red = 0;
     int green = 0;
     int blue = 0;
     int posX1 = (x * posXStep) >> 13;
     int posX2 = ((x + 1) * posXStep) >> 13;
     if (posX2 >= sourceWidth) {
      posX2 = sourceWidth - 1;
     }
     int posXCnt = posX2 - posX1 + 1;
     for (; posX1 <= posX2; posX1++) {
      int rgb = sourceLine[posX1];
      red += rgb >> 16 & 0xff;
      green += rgb >> 8 & 0xff;
      blue += rgb & 0xff;
     }
     blurPixelsR[posBlur] = (byte) (red / posXCnt);
     blurPixelsG[posBlur] = (byte) (green / posXCnt);
     blurPixelsB[posBlur] = (byte) (blue / posXCnt);
     posBlur++;
    }
   }
   for (int x = 0; x < targetWidth; x++) {
    int c = x;
    for (int posY = 0; posY < targetHeight; posY++) {
     int red = 0;
     int green = 0;
     int blue = 0;
     int posYStart = (posY * posYStep >> 13);
     int posYEnd = ((posY + 1) * posYStep >> 13);
     if (posYEnd >= sourceHeight) {
      posYEnd = sourceHeight - 1;
     }
     int posYCnt = posYEnd - posYStart + 1;
     int posBlurY = x + posYStart * targetWidth;
     for (; posYStart <= posYEnd; posYStart++) {
      // Each channel is halved before it is summed, so the averaged color has half the brightness
      // of the source area.
      red += (blurPixelsR[posBlurY] & 0xff) >> 1;
      green += (blurPixelsG[posBlurY] & 0xff) >> 1;
      blue += (blurPixelsB[posBlurY] & 0xff) >> 1;
      posBlurY += targetWidth;
     }
     targetPixels[c] = (red / posYCnt) << 16
       | (green / posYCnt) << 8 | blue / posYCnt;
     c += targetWidth;
    }
   }
   return Image.createRGBImage(targetPixels, targetWidth,
     targetHeight, false);
  } catch (Exception e) {
   e.printStackTrace();
   return null;
  }
 }

 /**
  * Handles one cursor or remove action, redraws the board, and then decides between level cleared
  * (state 8) and game over (state 4).
  */
 final void drawGameBoard() {
  if (keyHeld) {
   if (keyCode == Canvas.LEFT) {
    keyCode = 0;
    if (cursorCol > 0) {
     cursorCol--;
    }
   } else if (keyCode == Canvas.RIGHT) {
    keyCode = 0;
    // The cursor stays within all 11 columns even after some columns empty, since columns never
    // shrinks.
    if (cursorCol < columns - 1) {
     cursorCol++;
    }
   } else if (keyCode == Canvas.UP) {
    keyCode = 0;
    if (cursorRow > 0) {
     cursorRow--;
    }
   } else if (keyCode == Canvas.DOWN) {
    keyCode = 0;
    if (cursorRow < rows - 1) {
     cursorRow++;
    }
   } else if (keyCode == Canvas.FIRE) {
    keyCode = 0;
    // Removing at a cell with no same-colored neighbor, or at an empty cell, clears nothing and
    // adds 0.
    removedCount = removeGroup(cursorCol, cursorRow,
      true);
    totalRemoved += removedCount;
    // hasMoves has already been recomputed by compactColumns inside removeGroup.
    if (!hasMoves) {
     noMovesLeft = true;
    }
   }
   if (keyCode == -7) {
    keyCode = 0;
    screenState = 0;
    try {
     titleImage = Image.createImage("/t");
    } catch (Exception e) {
    }
    background = scaleImage(titleImage, width, height, 1);
   }
  }
  bufferGraphics.drawImage(background, 0, 0, Graphics.LEFT
    | Graphics.TOP);
  for (int row = 0; row < rows; row++) {
   for (int col = 0; col < columns; col++) {
    // Color 0 means empty, and colors 1 to 5 select heartImages[color - 1].
    if (getCell(col, row).getColor() != 0) {
     bufferGraphics.drawImage(
       heartImages[getCell(col, row).getColor() - 1],
       gridX + col * cellWidth,
       gridY + row * cellHeight, Graphics.LEFT
         | Graphics.TOP);
    }
   }
  }
  frameCounter++;
  // Switching the cursor frame color on every frame makes it blink.
  if (frameCounter % 2 == 0) {
   bufferGraphics.setColor(0);
  } else {
   bufferGraphics.setColor(16777215);
  }
  bufferGraphics.drawRect(
    gridX + cellWidth * cursorCol,
    gridY + cellHeight * cursorRow,
    heartImages[0].getWidth() - 1,
    heartImages[0].getHeight() - 1);
  // Tested before game over, so a move that reaches the target and also leaves no moves still
  // counts as a cleared level.
  if (remaining - totalRemoved <= 0) {
   remaining = 0;
   level++;
   screenState = 8;
  }
  drawOutlinedText(
    "" + (remaining - totalRemoved),
    largeFont,
    0,
    16711680,
    2,
    1,
    Graphics.LEFT | Graphics.TOP);
  drawOutlinedText(
    "" + level,
    largeFont,
    0,
    16777215,
    width
      - largeFont.stringWidth("" + level),
    1, Graphics.LEFT | Graphics.TOP);
  // Game over only applies when this frame did not already clear the level.
  if (noMovesLeft && screenState != 8) {
   screenState = 4;
  }
 }

 /**
  * Each level needs one more heart than the last, up to 104, and uses its own dimmed backdrop.
  */
 final void startLevel()
 {
  targetScore++;
  if(targetScore > 104)
   targetScore = 104;
  remaining = targetScore;
  screenState = 2;
  setupBoard();

   int bgIndex;
   // Levels cycle through four backdrops: levels 1 to 4 use 1 to 4, and level 5 goes back to 1.
   if((bgIndex = level % 4) == 0)
    bgIndex = 4;
   try
   {
    titleImage = Image.createImage("/b" + bgIndex);
   }catch(Exception e){}
   background = scaleImageDimmed(titleImage, width, height);

 }

 /**
  * Resets the level counters and fits an 11 by 10 board of square cells to the screen, bottom
  * aligned.
  */
 final void setupBoard() {
  removedCount = 0;
  totalRemoved = 0;
  noMovesLeft = false;
  columns = 11;
  rows = 10;
  cursorCol = columns >> 1;
  cursorRow = rows >> 1;
  // The smaller of the two cell sizes is used for both, so the cells are square and the board fits
  // both ways.
  cellWidth = width / columns;
  cellHeight = height / rows;
  if (cellWidth < cellHeight) {
   cellHeight = cellWidth;
  } else {
   cellWidth = cellHeight;
  }
  // + binds tighter than >>, so this is (half a heart width + unused width) >> 1. Example: a 176
  // by 208 screen gives cells of 16; with 16-pixel hearts gridX = (8 + 0) >> 1 = 4, and gridY =
  // 208 - 160 - 1 = 47.
  gridX = (heartImages[0].getWidth() >> 1) + (width - cellWidth * columns) >> 1;
  gridY = height - cellHeight * rows - 1;
  fillGrid(columns, rows);
 }

 /**
  * Allocates new arrays on each call and fills every cell with a random color from 1 to 5. The
  * compactColumns call also sets hasMoves for the fresh board.
  */
 final void fillGrid(int newInitCols, int newRows) {
  groupSize = 0;
  hasMoves = false;
  initCols = newInitCols;
  filledColumns = newInitCols;
  gridRows = newRows;
  savedGrid = new int[newInitCols][newRows];
  grid = new Cell[newInitCols][newRows];
  for (int row = 0; row < gridRows; row++) {
   for (int col = 0; col < filledColumns; col++) {
    // nextInt() % 5 lies from -4 to 4, so its absolute value gives 0 to 4, and adding 1 gives 1 to
    // 5.
    int color = 1 + Math.abs(random.nextInt() % 5);
    grid[col][row] = new Cell(col, row, color);
   }
  }
  compactColumns();
 }

 final Cell getCell(int x, int y) {
  return grid[x][y];
 }

 /**
  * Returns whether a filled cell has at least one same-colored cell above, below, left or right.
  * Columns from filledColumns on are not counted. It also sets hasMoves when one is found and
  * never clears it.
  */
 final boolean hasMatchingNeighbor(int x, int y) {
  boolean found = false;
  int color;
  if ((color = grid[x][y].getColor()) != 0) {
   if (x < filledColumns - 1 && grid[x + 1][y].getColor() == color) {
    found = true;
   }
   if (x > 0 && grid[x - 1][y].getColor() == color) {
    found = true;
   }
   if (y < gridRows - 1 && grid[x][y + 1].getColor() == color) {
    found = true;
   }
   if (y > 0 && grid[x][y - 1].getColor() == color) {
    found = true;
   }
   if (found) {
    hasMoves = true;
   }
  }
  return found;
 }

 /**
  * Recursive 4-way fill over same-colored cells, counting each visited cell in groupSize. With
  * collapse true, each cell is emptied, so it no longer matches and is not visited twice. With
  * collapse false, the mark stops revisits.
  */
 final void floodFill(int x, int y, int color, boolean collapse) {
  if (x >= 0 && x < filledColumns && y >= 0 && y < gridRows
    && grid[x][y].getColor() == color
    && (!grid[x][y].isMarked() || collapse)) {
   grid[x][y].mark();
   if (collapse) {
    grid[x][y].setColor(0);
    grid[x][y].unmark();
   }
   groupSize++;
   floodFill(x + 1, y, color, collapse);
   floodFill(x, y + 1, color, collapse);
   floodFill(x - 1, y, color, collapse);
   floodFill(x, y - 1, color, collapse);
  }
 }

 /**
  * Clears a group only when the chosen cell has a same-colored neighbor, so single hearts cannot
  * be removed. It saves the colors first and compacts the board afterward.
  */
 final int removeGroup(int x, int y, boolean collapse) {
  groupSize = 0;
  int color;
  if (hasMatchingNeighbor(x, y)) {
   color = grid[x][y].getColor();
   if (collapse) {
    saveGrid();
   }
   groupSize = 0;
   floodFill(x, y, color, collapse);
   if (collapse) {
    compactColumns();
   }
  }
  return groupSize;
 }

 /**
  * Moves every cell above startY down by one and empties the top cell. This fills the hole at
  * startY from above.
  */
 final void shiftColumnDown(int x, int startY) {
  for (int y = startY; y > 0; y--) {
   grid[x][y].setColor(grid[x][y - 1].getColor());
   grid[x][y].setState(grid[x][y - 1].getState());
  }
  grid[x][0].setColor(0);
  grid[x][0].unmark();
 }

 /**
  * Shifts row y one column left from startX onward and empties the last filled column.
  * compactColumns calls it for every row to remove a whole column.
  */
 final void collapseColumn(int startX, int y) {
  for (int x = startX; x < filledColumns - 1; x++) {
   grid[x][y].setColor(grid[x + 1][y].getColor());
   grid[x][y].setState(grid[x + 1][y].getState());
  }
  grid[filledColumns - 1][y].setColor(0);
  grid[filledColumns - 1][y].unmark();
 }

 /**
  * First removes empty columns, then lets hearts fall into holes, then looks for any remaining
  * move.
  */
 final void compactColumns() {
  boolean columnEmpty;
  for (int x = 0; x < filledColumns; x++) {
   columnEmpty = true;
   for (int y = 0; y < gridRows; y++) {
    if (grid[x][y].hasColor()) {
     columnEmpty = false;
    }
   }
   if (columnEmpty) {
    for (int y = 0; y < gridRows; y++) {
     collapseColumn(x, y);
    }
    filledColumns--;
    // Looks at the same index again, because a new column has just moved into it.
    x--;
   }
  }
  // Rows are scanned top to bottom. Each hole pulls everything above it down, so all holes end up
  // at the top. Example: a column reading A, empty, empty, B from the top ends as empty, empty, A,
  // B.
  for (int x = 0; x < filledColumns; x++) {
   for (int y = 0; y < gridRows; y++) {
    if (grid[x][y].getColor() == 0) {
     shiftColumnDown(x, y);
    }
    if (grid[x][y].isMarked()) {
     grid[x][y].unmark();
    }
   }
  }
  hasMoves = false;
  // Stops at the first cell that has a match, since hasMatchingNeighbor sets hasMoves and the loop
  // conditions test it.
  for (int x = 0; x < filledColumns && !hasMoves; x++) {
   for (int y = gridRows - 1; y >= 0 && !hasMoves; y--) {
    hasMatchingNeighbor(x, y);
   }
  }
 }

 /**
  * Copies all initCols columns, including ones that have emptied.
  */
 final void saveGrid() {
  for (int x = 0; x < initCols; x++) {
   for (int y = 0; y < gridRows; y++) {
    savedGrid[x][y] = grid[x][y].getColor();
   }
  }
 }

 /**
  * Shows whether the entered code was accepted. FIRE goes back to the menu and starts the
  * registration steps over with new key digits.
  */
 final void drawRegStatus() {
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, 0, width, 1);
  // Vertical gradient. Each rectangle reaches y rows down, and later rows paint over it, so row y
  // keeps the color from step y: red and green equal y, blue equals 200 + y / 4, each capped at
  // 255.
  for (int y = 0; y < height; y++) {
   int red = y;
   if (y > 255) {
    red = 255;
   }
   int blue;
   if ((blue = 200 + (y >> 2)) > 255) {
    blue = 255;
   }
   bufferGraphics.setColor(red, red, blue);
   bufferGraphics.fillRect(0, y, width, y);
  }
  int lineHeight = smallFont.getHeight() + 2;
  int labelX = smallFont.stringWidth(cursorLabel) + 4;
  drawOutlinedText(registrationLabel, smallFont, 0, titleColor,
    labelX, 2, Graphics.LEFT | Graphics.TOP);
  bufferGraphics.setColor(lineColor);
  bufferGraphics.drawLine(0, 20, width, 20);
  drawOutlinedText(regStatusLabel, smallFont, 0, textColor,
    labelX, 30, Graphics.LEFT | Graphics.TOP);
  int y = 30 + lineHeight;
  if (registered == 0) {
   drawOutlinedText(unregisteredLabel, smallFont, 0,
     dimColor, labelX, y, Graphics.LEFT
       | Graphics.TOP);
   drawOutlinedText(registerAgainLabel, smallFont, 0,
     dimColor, labelX, y + lineHeight, Graphics.LEFT
       | Graphics.TOP);
  } else {
   drawOutlinedText(registeredLabel, smallFont, 0,
     selectedColor, labelX, y, Graphics.LEFT
       | Graphics.TOP);
  }
  drawOutlinedText(backLabel, smallFont, 0, selectedColor, labelX,
    y + lineHeight * 2, Graphics.LEFT | Graphics.TOP);
  if (keyHeld && keyCode == Canvas.FIRE) {
   SameHearts.codeDigit1 = 0;
   SameHearts.codeDigit2 = 0;
   SameHearts.codeDigit3 = 0;
   regenerateCode();
   keyCode = 0;
   screenState = 0;
   SameHearts.registrationStep = 0;
   stepIndex = 0;
   // registered is not recomputed here, so it keeps its value until the next checkRegistration
   // call.
   if (registered == 1) {
    SameHearts.regCount = (SameHearts.regCount + 1);
   }
   midlet.saveSettings();
  }
 }

 /**
  * Draws the back label in a framed box at the bottom right corner.
  */
 final void drawBackButton() {
  int textY = smallFont.getHeight() - 2;
  int textW = smallFont.stringWidth(backLabel);
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(width - textW - 3, height - textY - 3, textW + 3, textY + 3);
  bufferGraphics.setColor(16777215);
  bufferGraphics.fillRect(width - textW - 2, height - textY - 2, textW + 1, textY + 1);
  bufferGraphics.setColor(0);
  bufferGraphics.drawString(backLabel, width - textW - 1, height - textY - 1, Graphics.LEFT | Graphics.TOP);
 }

 /**
  * Edits three code digits and an OK slot, selected with LEFT and RIGHT. Number keys fill the
  * selected digit and move on; UP steps it down and DOWN or FIRE step it up, wrapping from 9 to 0.
  */
 final void drawInsertCodeScreen() {
  if(keyHeld)
  {
   if(keyCode == Canvas.LEFT)
   {
    keyCode = 0;
    if(digitIndex > 0)
     digitIndex--;
   } else
   if(keyCode == Canvas.RIGHT)
   {
    keyCode = 0;
    // Index 3 is the OK slot, so the selection never passes it.
    if(digitIndex < 3) {
     digitIndex++;
    }
   } else
   if(keyCode >= 40000 && keyCode <= 40009)
   {
    // a number key fills the selected digit and moves to the next one
    switch(digitIndex)
    {
     case 0:
      SameHearts.codeDigit1 = keyCode - 40000;
      digitIndex++;
      break;

     case 1:
      SameHearts.codeDigit2 = keyCode - 40000;
      digitIndex++;
      break;

     case 2:
      SameHearts.codeDigit3 = keyCode - 40000;
      digitIndex++;
      break;
    }
    // A number key on the OK slot matches no case above and is simply used up.
    keyCode = 0;
   }
  }
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, 0, width, 1);
  for (int y = 0; y < height; y++) {
   int red = y;
   if (y > 255) {
    red = 255;
   }
   int blue;
   if ((blue = 200 + (y >> 2)) > 255) {
    blue = 255;
   }
   bufferGraphics.setColor(red, red, blue);
   bufferGraphics.fillRect(0, y, width, y);
  }
  int lineHeight = smallFont.getHeight() + 2;
  int labelX = smallFont.stringWidth(cursorLabel) + 4;
  int digitWidth = smallFont.stringWidth("X") + 4;
  int y = 30;
  drawOutlinedText(registrationLabel, smallFont,
    0, titleColor, labelX, 2, Graphics.LEFT | Graphics.TOP);
  bufferGraphics.setColor(lineColor);
  bufferGraphics.drawLine(0, 20, width, 20);
  drawOutlinedText(insertCodeLabel, smallFont,
    0, textColor, labelX, y, Graphics.LEFT | Graphics.TOP);
  int x = labelX;
  y += lineHeight;
  int digit1Color;
  if(digitIndex == 0)
  {
   digit1Color = selectedColor;
   if (keyHeld) {
    // 8, 6 and 1 are the values of Canvas.FIRE, Canvas.DOWN and Canvas.UP. Example: digit 0 with
    // UP becomes (0 - 1 + 10) % 10 = 9.
    if (keyCode == 8 || keyCode == 6) {
     keyCode = 0;
     SameHearts.codeDigit1 = (SameHearts.codeDigit1 + 1) % 10;
    } else
    if (keyHeld && keyCode == 1) {
     keyCode = 0;
     SameHearts.codeDigit1 = (SameHearts.codeDigit1 - 1 + 10) % 10;
    }
   }
  } else
  {
   digit1Color = normalColor;
  }
  drawOutlinedText("" + (char) (SameHearts.codeDigit1 + 48), smallFont, 0, digit1Color, x, y, Graphics.LEFT | Graphics.TOP);
  x += digitWidth;
  int digit2Color;
  if(digitIndex == 1)
  {
   digit2Color = selectedColor;
   if (keyHeld) {
    if (keyCode == 8 || keyCode == 6) {
     keyCode = 0;
     SameHearts.codeDigit2 = (SameHearts.codeDigit2 + 1) % 10;
    } else
    if (keyCode == 1) {
     keyCode = 0;
     SameHearts.codeDigit2 = (SameHearts.codeDigit2 - 1 + 10) % 10;
    }
   }
  } else
  {
   digit2Color = normalColor;
  }
  drawOutlinedText("" + (char) (SameHearts.codeDigit2 + 48), smallFont, 0, digit2Color, x, y, Graphics.LEFT | Graphics.TOP);
  x += digitWidth;
  int digit3Color;
  if(digitIndex == 2)
  {
   digit3Color = selectedColor;
   if (keyHeld) {
    if (keyCode == 8 || keyCode == 6) {
     keyCode = 0;
     SameHearts.codeDigit3 = (SameHearts.codeDigit3 + 1) % 10;
    } else
    if (keyCode == 1) {
     keyCode = 0;
     SameHearts.codeDigit3 = (SameHearts.codeDigit3 - 1 + 10) % 10;
    }
   }
  } else
  {
   digit3Color = normalColor;
  }
  drawOutlinedText("" + (char) (SameHearts.codeDigit3 + 48), smallFont, 0, digit3Color, x, y, Graphics.LEFT | Graphics.TOP);
  x += digitWidth * 4;
  int okColor;
  if(digitIndex == 3)
  {
   okColor = selectedColor;
   // Unlike the digit edits, this does not require keyHeld, so a released FIRE also confirms.
   if(keyCode == Canvas.FIRE)
   {
    keyCode = 0;
    // Saves the entered digits before checking them, and then shows the result on the status
    // screen.
    midlet.saveSettings();
    checkRegistration();
    screenState = 11;
    digitIndex = 0;
   }
  } else
  {
   okColor = buttonColor;
  }
  drawOutlinedText(okLabel, smallFont, 0, okColor, x, y, Graphics.LEFT | Graphics.TOP);
  drawBackButton();
  if(keyHeld && keyCode == -7)
  {
   keyCode = 0;
   screenState = 0;
   digitIndex = 0;
  }
 }

 /**
  * Lists two steps: open the site, or enter a code. UP and DOWN move between them, but step 2
  * becomes reachable only after step 1 has been used, since stepIndex is capped by
  * registrationStep.
  */
 final void drawRegistrationScreen() {
  if(keyHeld)
  {
   if(keyCode == Canvas.UP)
   {
    keyCode = 0;
    if(stepIndex > 0)
     stepIndex--;
   } else
   if(keyCode == Canvas.DOWN)
   {
    keyCode = 0;
    if(stepIndex < SameHearts.registrationStep) {
     stepIndex++;
    }
   }
  }
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, 0, width, 1);
  for (int y = 0; y < height; y++) {
   int red = y;
   if (y > 255) {
    red = 255;
   }
   int blue;
   if ((blue = 200 + (y >> 2)) > 255) {
    blue = 255;
   }
   bufferGraphics.setColor(red, red, blue);
   bufferGraphics.fillRect(0, y, width, y);
  }
  int lineHeight = smallFont.getHeight() + 2;
  int labelX = smallFont.stringWidth(cursorLabel) + 4;
  drawOutlinedText(registrationLabel, smallFont, 0, titleColor, labelX, 2, Graphics.LEFT | Graphics.TOP);
  bufferGraphics.setColor(lineColor);
  bufferGraphics.drawLine(0, 20, width, 20);
  drawOutlinedText(freeCodeLine1, smallFont, 0, textColor,
    labelX, 30, Graphics.LEFT | Graphics.TOP);
  int y = 30 + lineHeight;
  drawOutlinedText(freeCodeLine2, smallFont, 0, textColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  drawOutlinedText(freeCodeLine3, smallFont, 0, textColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  drawOutlinedText(freeCodeLine4, smallFont, 0, textColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight * 2;
  int step1Color;
  if(stepIndex == 0)
  {
   step1Color = selectedColor;
   if((++blinkTick) % 2 == 0)
    drawOutlinedText(cursorLabel, smallFont, 0, step1Color, 1, y, Graphics.LEFT | Graphics.TOP);
   if(keyHeld && keyCode == Canvas.FIRE)
   {
    keyCode = 0;
    // Records that step 1 was done and creates new key digits. These are saved before the browser
    // opens, because openUrl closes the MIDlet.
    SameHearts.registrationStep = 1;
    regenerateCode();
    midlet.saveSettings();
    StringBuffer url = new StringBuffer((new StringBuffer()).append("http://www.heart.example/wap/rjav/stepj.php?imei=123456789012345&try=12345678&id=j18&ref=").append((Object) SameHearts.referrer).append("&rc=").append(SameHearts.regCount).toString());
    // overwrite the imei placeholder with the device id and the try
    // placeholder with the key digits mixed with random digits
    for(int i = 0; i < 15; i++)
     url.setCharAt(49 + i, SameHearts.deviceId.charAt(i));

    // The eight try characters place keyDigit2, keyDigit3 and keyDigit1 at offsets 70, 73 and 75
    // and random digits everywhere else.
    url.setCharAt(69, (char)(randomInt(10) + 48));
    url.setCharAt(70, (char)(SameHearts.keyDigit2 + 48));
    url.setCharAt(71, (char)(randomInt(10) + 48));
    url.setCharAt(72, (char)(randomInt(10) + 48));
    url.setCharAt(73, (char)(SameHearts.keyDigit3 + 48));
    url.setCharAt(74, (char)(randomInt(10) + 48));
    url.setCharAt(75, (char)(SameHearts.keyDigit1 + 48));
    url.setCharAt(76, (char)(randomInt(10) + 48));
    openUrl(url.toString());
   }
  } else
  {
   step1Color = normalColor;
  }
  drawOutlinedText(step1Label, smallFont, 0, step1Color,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  int step2Color;
  if(stepIndex == 1)
  {
   step2Color = selectedColor;
   if((++blinkTick) % 2 == 0)
    drawOutlinedText(cursorLabel, smallFont, 0, step2Color, 1, y, Graphics.LEFT | Graphics.TOP);
   if(keyHeld && keyCode == Canvas.FIRE)
   {
    keyCode = 0;
    // Rechecks the saved digits first, so an accepted code goes straight to the status screen
    // without new input.
    checkRegistration();
    if(registered == 1)
     screenState = 11;
    else
     screenState = 12;
   }
  } else
  {
   step2Color = normalColor;
  }
  drawOutlinedText(step2Label, smallFont, 0, step2Color,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  drawBackButton();
  if(keyHeld && keyCode == -7)
  {
   keyCode = 0;
   screenState = 0;
  }
 }

 /**
  * Yes/No prompt. Yes opens the download page, which closes the MIDlet, while No or back returns
  * to the menu and resets the selection.
  */
 final void drawDownloadScreen() {
  if(keyHeld)
  {
   if(keyCode == Canvas.UP)
   {
    keyCode = 0;
    if(urlMenuIndex > 0)
     urlMenuIndex--;
   } else
   if(keyCode == Canvas.DOWN)
   {
    keyCode = 0;
    // Only two entries exist: 0 for Yes and 1 for No.
    if(urlMenuIndex < 1) {
     urlMenuIndex++;
    }
   }
  }
  bufferGraphics.setColor(0);
  bufferGraphics.fillRect(0, 0, width, 1);
  for (int y = 0; y < height; y++) {
   int red = y;
   if (y > 255) {
    red = 255;
   }
   int blue;
   if ((blue = 200 + (y >> 2)) > 255) {
    blue = 255;
   }
   bufferGraphics.setColor(red, red, blue);
   bufferGraphics.fillRect(0, y, width, y);
  }
  int lineHeight = smallFont.getHeight() + 2;
  int labelX = smallFont.stringWidth(cursorLabel) + 4;
  drawOutlinedText(downloadLabel, smallFont, 0, titleColor,
    labelX, 2, Graphics.LEFT | Graphics.TOP);
  bufferGraphics.setColor(lineColor);
  bufferGraphics.drawLine(0, 20, width, 20);
  drawOutlinedText(urlPrompt1, smallFont, 0, textColor,
    labelX, 30, Graphics.LEFT | Graphics.TOP);
  int y = 30 + lineHeight;
  drawOutlinedText(urlPrompt2, smallFont, 0, textColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  drawOutlinedText(urlPrompt3, smallFont, 0, textColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  drawOutlinedText(urlPrompt4, smallFont, 0, textColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  int yesColor;
  if(urlMenuIndex == 0)
  {
   yesColor = selectedColor;
   if((++blinkTick) % 2 == 0)
    drawOutlinedText(cursorLabel, smallFont, 0, yesColor, 1, y, Graphics.LEFT | Graphics.TOP);
   if(keyHeld && keyCode == Canvas.FIRE)
   {
    keyCode = 0;
    openUrl("http://www.heart.example/wap.php?id=j18&ref=" + SameHearts.referrer + "&rc=" + SameHearts.regCount);
   }
  } else
  {
   yesColor = normalColor;
  }
  drawOutlinedText(yesLabel, smallFont, 0, yesColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  y += lineHeight;
  int noColor;
  if(urlMenuIndex == 1)
  {
   noColor = selectedColor;
   if((++blinkTick) % 2 == 0)
    drawOutlinedText(cursorLabel, smallFont, 0, noColor, 1, y, Graphics.LEFT | Graphics.TOP);
   if(keyHeld && keyCode == Canvas.FIRE)
   {
    keyCode = 0;
    screenState = 0;
    urlMenuIndex = 0;
   }
  } else
  {
   noColor = normalColor;
  }
  drawOutlinedText(noLabel, smallFont, 0, noColor,
    labelX, y, Graphics.LEFT | Graphics.TOP);
  drawBackButton();
  if(keyHeld && keyCode == -7)
  {
   keyCode = 0;
   screenState = 0;
   urlMenuIndex = 0;
  }
 }

 /**
  * Accepts the code when each entered digit equals its key digit plus one fixed device id digit,
  * modulo 10. Subtracting 48 turns the character into its digit value.
  */
 final void checkRegistration() {
  int expectedG = (SameHearts.keyDigit1 + SameHearts.deviceId.charAt(11) - 48) % 10;
  int expectedH = (SameHearts.keyDigit2 + SameHearts.deviceId.charAt(10) - 48) % 10;
  int expectedI = (SameHearts.keyDigit3 + SameHearts.deviceId.charAt(9) - 48) % 10;
  if(SameHearts.codeDigit1 == expectedG
    && SameHearts.codeDigit2 == expectedH
    && SameHearts.codeDigit3 == expectedI)
  {
   registered = 1;
   return;
  } else
  {
   registered = 0;
   return;
  }
 }

 /**
  * Draws new key digits the same way the constructor does. Any earlier code no longer matches once
  * checkRegistration runs again.
  */
 final void regenerateCode() {
  SameHearts.keyDigit1 = (randomInt(10) + (SameHearts.deviceId.charAt(14) - 48)) % 10;
  SameHearts.keyDigit2 = (randomInt(10) + (SameHearts.deviceId.charAt(12) - 48)) % 10;
  SameHearts.keyDigit3 = (randomInt(10) + (SameHearts.deviceId.charAt(13) - 48)) % 10;
 }

 /**
  * Finds the raw key codes of the two soft keys. It tries a platform name test first, then
  * vendor-specific classes, then key names, and stops at the first method that decides.
  */
 final void detectSoftKeys() {
  String platform;
  // Platform names starting with "No" or "So" use -6 and -7.
  if (((platform = System
    .getProperty("microedition.platform")).charAt(0) == 'N' && platform
    .charAt(1) == 'o')
    || (platform.charAt(0) == 'S' && platform.charAt(1) == 'o')) {
   softKeyExit = -6;
   softKeyBack = -7;
   return;
  }
  softKeyExit = 0;
  softKeyBack = 0;
  try {
   Class.forName("com.siemens.mp.lcdui.Image");
   softKeyExit = -1;
   softKeyBack = -4;
   return;
  } catch (ClassNotFoundException ex) {
   try {
    Class.forName("com.motorola.phonebook.PhoneBookRecord");
    // On this branch the key name of -21 decides between negative and positive codes.
    if (getKeyName(-21).toUpperCase().indexOf("SOFT") >= 0) {
     softKeyExit = -21;
     softKeyBack = -22;
    } else {
     softKeyExit = 21;
     softKeyBack = 22;
    }
    return;
   } catch (ClassNotFoundException ex2) {
    try {
     if (getKeyName(21).toUpperCase().indexOf("SOFT") >= 0) {
      softKeyExit = 21;
      softKeyBack = 22;
     }
     // Checked after the test for 21, so a match here wins.
     if (getKeyName(-6).toUpperCase().indexOf("SOFT") >= 0) {
      softKeyExit = -6;
      softKeyBack = -7;
     }
    } catch (Exception ex3) {
    }
    // Every key code whose name contains "SOFT" and "1" or "2" replaces the values found above.
    // getKeyName throws IllegalArgumentException for codes that are not valid, and that exception
    // fills in -6 or -7 for any soft key still unset.
    for (int i = -127; i < 127; i++) {
     try {
      if (getKeyName(i).toUpperCase().indexOf("SOFT") >= 0) {
       if (getKeyName(i).indexOf("1") >= 0) {
        softKeyExit = i;
       }
       if (getKeyName(i).indexOf("2") >= 0) {
        softKeyBack = i;
       }
      }
     } catch (Exception ex4) {
      if (softKeyExit == 0) {
       softKeyExit = -6;
      }
      if (softKeyBack == 0) {
       softKeyBack = -7;
      }
     }
    }
   }
  }
 }

 /**
  * nextInt() % range lies from -(range - 1) to range - 1, so the absolute value gives 0 to range -
  * 1.
  */
 final int randomInt(int range) {
  return Math.abs(random.nextInt() % range);
 }

 /**
  * Hands the URL to the platform and closes the MIDlet either way. Platforms whose name starts
  * with "No" close first and request the URL after.
  */
 final void openUrl(String url) {
  String platform;
  if ((platform = System
    .getProperty("microedition.platform")).charAt(0) == 'N'
    && platform.charAt(1) == 'o') {
   exitApp();
   try {
    midlet.platformRequest(url);
    return;
   } catch (ConnectionNotFoundException e) {
    e.printStackTrace();
    return;
   }
  }
  try {
   midlet.platformRequest(url);
  } catch (ConnectionNotFoundException e) {
   e.printStackTrace();
  }
  exitApp();
 }

 /**
  * Clears the display, runs destroyApp, and then reports the MIDlet as destroyed.
  */
 private final void exitApp() {
  display.setCurrent(null);
  midlet.destroyApp(false);
  midlet.notifyDestroyed();
 }
}
