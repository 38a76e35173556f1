/*
 * Starts the game as a MIDlet and keeps nine settings in static fields that the canvas and the
 * tests read and change. startApp builds the canvas once, starts it on every start and re-reads
 * the ref property each time. The settings live as one record in the SameHearts record store, and
 * loadSettings reads them in the order saveSettings writes them, so both lists must change
 * together.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public final class SameHearts extends MIDlet {
 static int registrationStep;
 static int codeDigit1;
 static int codeDigit2;
 static int codeDigit3;
 static int keyDigit1;
 static int keyDigit2;
 static int keyDigit3;
 static String deviceId;
 static int regCount;
 static String referrer;
 HeartCanvas canvas;

 public void startApp() {
  referrer = getAppProperty("ref");
  if (canvas == null) {
   canvas = new HeartCanvas(Display.getDisplay(this), this);
  }
  canvas.start();
 }

 public void pauseApp() {
 }

 public void destroyApp(boolean unconditional) {
  canvas.stop();
 }

 final void exitGame() {
  destroyApp(true);
  notifyDestroyed();
 }

 final void loadSettings() {
  try {
   // The store is opened without creating it, so if there is no store or no record the exception
   // is swallowed and every static keeps its value.
   RecordStore store = RecordStore.openRecordStore("SameHearts", false);
   DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
   deviceId = in.readUTF();
   registrationStep = in.readInt();
   codeDigit1 = in.readInt();
   codeDigit2 = in.readInt();
   codeDigit3 = in.readInt();
   keyDigit1 = in.readInt();
   keyDigit2 = in.readInt();
   keyDigit3 = in.readInt();
   regCount = in.readInt();
   store.closeRecordStore();
  } catch (Exception e) {
  }
 }

 final void saveSettings() {
  try {
   ByteArrayOutputStream bytes = new ByteArrayOutputStream();
   DataOutputStream out = new DataOutputStream(bytes);
   out.writeUTF(deviceId);
   out.writeInt(registrationStep);
   out.writeInt(codeDigit1);
   out.writeInt(codeDigit2);
   out.writeInt(codeDigit3);
   out.writeInt(keyDigit1);
   out.writeInt(keyDigit2);
   out.writeInt(keyDigit3);
   out.writeInt(regCount);
   byte[] data = bytes.toByteArray();
   RecordStore store = RecordStore.openRecordStore("SameHearts", true);
   // The first record added to a new store gets id 1, the id that loadSettings reads and that
   // later saves overwrite.
   if (store.getNumRecords() == 0) {
    store.addRecord(data, 0, data.length);
   } else {
    store.setRecord(1, data, 0, data.length);
   }
   store.closeRecordStore();
  } catch (Exception e) {
  }
 }
}
