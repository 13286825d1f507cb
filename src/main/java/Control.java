/*
 * Holds the game's shared static state and drives its lifecycle. initialize creates the canvas,
 * reads application properties, opens the record stores and loads saved settings, and resume
 * starts a single loop thread over the canvas. run repeats frames until state is 2: it spins while
 * state is 0, saves settings when requestSave has flagged them, advances the StateMachine by the
 * elapsed time and pads each frame to about 100 ms. paint draws into the back buffer when one
 * exists and then copies it to the screen. Key sounds pass through one pending slot that queueKey
 * fills and run empties once per frame.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Control {
  public static GameCanvas canvas;
  public static Game_COD4 midlet;
  /**
   * 0 makes run spin without doing frames (set by pause), 1 is set by resume, and 2 ends run.
   */
  public static int state;
  /**
   * Milliseconds; when above zero, a frame whose delta including sleep exceeds it pauses the game.
   */
  public static int idleThreshold = 0;
  public static Thread[] threads = new Thread[3];
  public static int frameCount;
  public static boolean suppressNotify = false;
  public static Display display;
  public static int height;
  public static int width;
  /**
   * Stays null unless doubleBuffered was true when setSize saw a new size; paint draws straight to
   * the screen while it is null.
   */
  public static Image backBuffer = null;
  /**
   * Handed to the platform by quit when set.
   */
  private static String pendingUrl = null;
  public static long frameStartTime;
  public static long lastFrameTime;
  public static long frameDelta;
  public static int threadCount = 0;
  public static int unusedCounterSecond = 0;
  public static Thread loopThread;
  public static String upSellUrl;
  public static int upSellMode;
  public static boolean cheatsEnabled = false;
  public static boolean vibrationDisabled = false;
  public static boolean useDoubleBuffer = false;
  public static boolean doubleBuffered = false;
  public static boolean hideOutroScreen = false;
  /**
   * Added to the canvas height in initialize, so a 300-pixel canvas with variance 20 is sized 320.
   */
  public static int canvasVariance;
  public static String version;
  public static int threadIndex;
  public static Random random = new Random(System.currentTimeMillis());
  /**
   * Key sound waiting to be played by run; 0 means the slot is empty.
   */
  public static int pendingKey;
  public static int pendingKeyPriority;
  /**
   * Milliseconds spent with no key queued; reaching 2000 lets queueKey overwrite regardless of
   * other checks.
   */
  public static int keyHoldTime;
  /**
   * Set after the first key plays and cleared only by clearKeyState, so later keys need higher
   * priority or a hold time to get through.
   */
  public static boolean keyHandled;
  public static boolean keyReverse;
  public static boolean unusedFlag = false;
  /**
   * Set by requestSave and consumed by the next run frame; paint shows the loading banner while it
   * is set.
   */
  public static boolean saveRequested;
  public static boolean firstPaint = true;

  /**
   * Order matters: loadAppProperties must set useDoubleBuffer before it is copied and setSize
   * runs, because width and height start at 0 and the first setSize is what creates the back
   * buffer. The stores are opened before loadSettings reads store 0.
   */
  public static GameCanvas initialize() {
					System.out.println("Control.constructor");
					Control.canvas = new GameCanvas();

					Control.display = Display.getDisplay(midlet);

					loadAppProperties();

					Control.doubleBuffered = Control.useDoubleBuffer;
					Control.setSize(Control.canvas.getWidth(), Control.canvas.getHeight() + Control.canvasVariance);
				
    ArchetypeData.initialize();

    RecordManager.openStores(1);

    loadSettings();
          
    SoftKeys.initImages();

					// Show whether double buffering is being used
					System.out.println();
    
              							System.out.println("isDoubleBuffered() = " + Control.canvas.isDoubleBuffered());
              							System.out.println("TEMPLATE__USE_DOUBLE_BUFFER = false");
              							System.out.println("Glu-Use-Double-Buffer = " + useDoubleBuffer);
              							System.out.println("Double Buffer Enabled = " + doubleBuffered);

					System.out.println();

					return Control.canvas;
				
  }

  /**
   * The buffer is reallocated only when the size changes, so repeated calls with the same size
   * keep the existing image and its contents.
   */
  public static void setSize(int width, int height) {
    if ((doubleBuffered) && 
      ((height != Control.height) || (width != Control.width))) {
      backBuffer = Image.createImage(width, height);
    }
    Control.width = width;
    Control.height = height;
  }

  /**
   * lastFrameTime is reset so the first frame after a resume does not count the paused time. The
   * thread is created only once and later resumes reuse it.
   */
  private static void startLoop() {
    lastFrameTime = System.currentTimeMillis();
    System.out.println("starting thread loop");

    if (loopThread == null) {
      loopThread = new Thread(canvas);
      loopThread.start();
    }
  }

  private static void loadAppProperties() {
    // get MIDlet version
    version = midlet.readProperty("MIDlet-Version");
    if (version == null) {
      version = "0.0.0";
    }
    
    GameCanvas.setReverseSoftKeys(FlagParser.parseFlag(midlet.readProperty("Glu-Softkey-Reverse")));

				String str;
    // Integer.parseInt throws NumberFormatException if the property is present but not numeric,
    // here and for the other numeric properties.
    canvasVariance = (str = midlet.readProperty("Glu-Canvas-Variance")) == null ? 0 : Integer.parseInt(str);

    if ((str = midlet.readProperty("ms-upSell")) != null) {
      upSellMode = Integer.parseInt(str);
      // The up-sell URL is read only in mode 2.
      if (upSellMode == 2) {
        upSellUrl = midlet.readProperty("ms-upSellUrl");
      }
    } else {
      upSellMode = 0;
    }

    vibrationDisabled = FlagParser.parseFlag(midlet.readProperty("Glu-No-Vibration"));

    FlagParser.parseFlag(midlet.readProperty("Glu-No-Settings"));

    useDoubleBuffer = FlagParser.parseFlag(midlet.readProperty("Glu-Use-Double-Buffer"));

    cheatsEnabled = FlagParser.parseFlag(midlet.readProperty("Glu-Cheats-Enable"));

    hideOutroScreen = FlagParser.parseFlag(midlet.readProperty("ms-hideOutroScreen"));

    if ((str = midlet.readProperty("Glu-Idle-Threshold")) != null) {
      idleThreshold = Integer.parseInt(str);
    }

    midlet.readProperty("Glu-Sound-Type");

    // An absent property selects "en", "1" selects "multi" and enables GameView, and any other
    // value is passed to loadLocales unchanged.
    if ((str = midlet.readProperty("ms-multiLang")) == null) {
      str = "en";
    } else if (str.equals("1")) {
      str = "multi";
      GameView.enabled = true;
    }
    ResourceManager.loadLocales(str);
  }

  private static void loadSettings()
  {
    boolean settingsLoaded = false;
    // Reads record 1 of store 0. Only version byte 0 reads fields, but any version counts as
    // loaded, so Options.reset is skipped then too.
    if (RecordManager.hasRecords(0)) {
      try {
        System.out.println("Control.loadSettings(): Loading...");
        
        byte[] data = RecordManager.readRecord(0, 1);
        ByteArrayInputStream bais = new ByteArrayInputStream(data);
        DataInputStream dis = new DataInputStream(bais);
        byte version = dis.readByte();
        if (version == 0) {
          SoundManager.vibrationEnabled = dis.readBoolean();
          Options.load(dis);
        }
        dis.close();

        settingsLoaded = true;
      } catch (IOException ioexception) {
        ioexception.printStackTrace();
        // Read failures are rethrown unchecked, so a damaged store stops initialize.
        throw new RuntimeException("I/O Exception reading Data Store");
      }

    }

    if (!settingsLoaded) {
      Options.reset();

      SoundManager.vibrationEnabled = true;
    }
  }

  public static void requestSave() {
    saveRequested = true;
  }

  /**
   * The record holds a version byte 0, the vibration flag, the Options data and zero padding.
   */
  private static void saveSettings()
  {
    try {
      System.out.println("Control.saveSettings(): Saving settings...");
      ByteArrayOutputStream bufferedStream = new ByteArrayOutputStream(512);

      DataOutputStream dos = new DataOutputStream(bufferedStream);

      dos.writeByte(0);
      dos.writeBoolean(SoundManager.vibrationEnabled);

      Options.save(dos);

      // pad the settings record to a fixed 512 bytes
      int space = 512 - bufferedStream.size();
      // With a 2-byte header and 40 option bytes, 470 zeros follow. When the data already exceeds
      // 512 bytes, space is negative and the record is written at its full size.
      while (space-- > 0) {
        bufferedStream.write(0);
      }

      RecordManager.writeRecord(0, 1, bufferedStream.toByteArray());

      bufferedStream.close();
    } catch (IOException ioexception) {
      ioexception.printStackTrace();
      throw new RuntimeException("Could not save settings");
    }
  }

  public static void run() {
    System.out.println("Control.run() : started");
    while (state != 2)
    {
      // Flushes the previous frame's paint before the loop may block in the pause spin below.
      canvas.serviceRepaints();

      while (state == 0) {
        Thread.yield();
      }

      if (saveRequested) {
        saveRequested = false;
        saveSettings();
      }
      frameStartTime = System.currentTimeMillis();
      // The extra 1 keeps the delta at least 1: last 1000 and start 1100 give 101.
      frameDelta = frameStartTime - lastFrameTime + 1L;

      StateMachine.processFrame((int)frameDelta);

      if (pendingKey != 0) {
        SoundManager.play(pendingKey, keyReverse ? -1 : 1);

        pendingKey = 0;
        keyHandled = true;
      } else {
        // Hold time only grows while no key is pending.
        keyHoldTime += (int)frameDelta;
      }

      // This pads each frame out to about 100 ms. For example, a frame whose work took 30 ms
      // sleeps 70 ms, and the sleep is added to frameDelta for the idle check below.
      long sleepTime = 100L - (System.currentTimeMillis() - frameStartTime);
      if (sleepTime < 0L) {
        sleepTime = 0L;
      }

      if (sleepTime > 0L) {
        try {
          Thread.sleep(sleepTime);
        } catch (InterruptedException ie) {
          System.out.println("Control.run() : Exception");
        }
        frameDelta += sleepTime;
      }

      // Because sleep is added to frameDelta, ordinary frames measure about 101 ms, so the
      // threshold must be above that to avoid pausing every frame; a long stall exceeds it.
      if (idleThreshold > 0) {
        if (frameDelta > idleThreshold) {
          System.out.println("Control.run() : Device.RUN_IDLE_CHECK returned positive ... Thread ending");
          pause();
        }

      }

      lastFrameTime = frameStartTime;
    }
    System.out.println("Control.run() : ending");
  }

  public static void quit() {
    if (pendingUrl != null)
    {
      System.out.println("Pushing URL: " + pendingUrl);

      GameCanvas.requestPlatform(midlet, pendingUrl);
    }

    System.out.println("exiting application here.");

    Control.midlet.notifyDestroyed();
  }

  public static void paint(Graphics g)
  {
    try {
      // All drawing goes to the back buffer when one exists and is copied to g at the end.
      Graphics g2 = backBuffer != null ? backBuffer.getGraphics() : g;

      // The first paint call draws nothing.
      if (firstPaint)
      {
        firstPaint = false;
        return;
      }if (StateMachine.stateChanged)
      {
        StateMachine.drawProgressBar(g2, StateMachine.stateProgress);

        StateMachine.stateChanged = false;
        return;
      }

      StateMachine.render(g2);

      // While a save is pending, a black strip fontHeight+2 high is drawn at the top, with a
      // one-pixel line in color 4473924 below it and the loading text centered in it: width 240
      // and text width 100 give x 70.
      if (saveRequested) {
        byte fontHeight = TextManager.fontHeight[0];
        int textWidth = TextManager.measureWidth(GameData.loadingText, 0, GameData.loadingText.length, 0);
        int textX = (width - textWidth) / 2;

        g2.setColor(4473924);
        g2.fillRect(0, fontHeight + 2, width, 1);

        g2.setColor(0);
        g2.fillRect(0, 0, width, fontHeight + 2);

        TextManager.drawText(g2, GameData.loadingText, 0, GameData.loadingText.length, 0, textX, 1, 0, 0, width, height);
      }

      SoftKeys.drawSoftKeys(g2);

      if (backBuffer != null) {
        g.drawImage(backBuffer, 0, 0, 0);
      }
    }
    catch (Exception ex) {
      System.out.println("Control.paint() : Exception");
      ex.printStackTrace();
    }
  }

  public static void pause()
  {
    System.out.println("pause() currentState=" + StateMachine.state + ", Form State=" + FormManager.activeForm);
    // Does nothing if already paused; otherwise it releases soft keys and drops any queued key
    // sound.
    if (state != 0) {
      SoftKeys.releaseKey(-1);

      state = 0;

      clearKeyState();

      if (StateMachine.nextState == -1) {
        canvas.serviceRepaints();
      }
    }
  }

  public static void resume()
  {
    System.out.println("resume()");
    // Acts only from the paused state. When StateMachine.state is 5 it also clears keys, shows
    // form 21 if no form is active, and zeroes the StatePlay frame counters.
    if (state == 0) {
      state = 1;

      startLoop();

      if (StateMachine.state == 5) {
        clearKeyState();

        if (FormManager.activeForm == -1) {
          FormManager.showForm(21);
        }

        StatePlay.frameTimer = 0;
        StatePlay.frameCounter = 0;
      }
    }
  }

  public static void pushUrl(String url)
  {
    System.out.println("Pushing URL: " + url);

    GameCanvas.requestPlatform(midlet, url);
  }

  public static void queueKey(int key, boolean reverse, int priority) {
    // Accepted when the slot is empty and no key has played since the last clear, when the hold
    // time has reached 2000, when the priority beats the pending one, or whenever the pending
    // priority is 3. With pending priority 1, a priority-2 key replaces it.
    if (((key != 0) && (!keyHandled) && (pendingKey == 0)) || (keyHoldTime >= 2000) || ((priority > pendingKeyPriority) || (pendingKeyPriority == 3)))
    {
      pendingKey = key;

      pendingKeyPriority = priority;

      keyReverse = reverse;

      keyHoldTime = 0;
    }
  }

  public static void clearKeyState()
  {
    keyHandled = false;

    pendingKey = 0;

    SoundManager.stop();
  }
}
