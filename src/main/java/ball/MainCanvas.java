/*
 * Runs the game as a full-screen MIDP canvas whose own thread drives a state machine keyed by the
 * static int state. Each frame of run() first lets the current state's update handler pick a next
 * state. exitState then frees the old state's resources and enterState loads the new one, before
 * paint() draws whatever the current state selects. Key events arrive on the UI thread and are
 * folded into three bit masks that the update handlers poll; the masks are cleared after each
 * update. Most screens are delegated to other classes by state number. This class draws the splash
 * with its sound choice, the animated logo, the loading bar with scrolling text, the exit
 * confirmation, the end screen and the pause prompt itself.
 */
package ball;

import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStoreException;

import app.ranking.Bootstrap;
import app.ranking.PhoneInputCanvas;
import app.ranking.RecordText;

public class MainCanvas extends Canvas implements GameConstants, Runnable {
   private MIDlet midlet;
   private MusicPlayer soundManager;
   private static MenuScreen menuScreen;
   private LevelProgress levelProgress;
   private IntroTextScreen introScreen;
   private static GameScreen gameScreen;
   private PhoneInputCanvas phoneInput;
   private Image splashTop;
   private int splashTimer;
   private int splashFrames;
   private Image splashBottom;
   /**
    * Current state id, static so other classes can read it; -1 means no state has been entered
    * yet. enterState writes it, and so do pauseGame and the state 105 handler, which set it
    * directly.
    */
   public static int state;
   /**
    * State that was current before the last enterState call; state 12 uses it to tell a return
    * from state 13 apart from a fresh entry.
    */
   private int previousState;
   /**
    * Pending transition target, or -1 for none; it must still hold the target while exitState
    * runs, because exitState(3) reads it.
    */
   private int nextState;
   private Thread thread;
   private boolean running;
   private boolean stateChanged;
   private boolean paused;
   /**
    * When set, the next pauseGame call is consumed without pausing.
    */
   public static boolean skipNextPause;
   /**
    * State to resume after the pause screen (105); pauseGame records it and updateState restores
    * it.
    */
   public int returnState;
   /**
    * Bit masks built from keyToFlag values: held bits persist until release, pressed and released
    * bits last one update; the key callbacks and clearPressedReleased change them under the canvas
    * lock.
    */
   private long keysHeld;
   private long keysPressed;
   private long keysReleased;
   /**
    * Set in the constructor when key -6 reports game action DOWN, so keyToFlag maps -6 to the DOWN
    * flag instead of the soft-key flag.
    */
   public boolean useGameKeyMap;
   /**
    * Shared by all instances and loaded lazily by drawSoftKey.
    */
   public static Image[] softKeyImages;
   private Image[] logoImages;
   /**
    * Logo animation phase: loadLogo starts it at 2 and updateLogo moves it to 3.
    */
   private byte logoPhase;
   private short logoX;
   private short logoY;
   private short logoOffsetY;
   private boolean animLeft;
   private boolean animMiddle;
   private boolean animRight;
   private byte frameLeft;
   private byte frameMiddle;
   private byte frameRight;
   private short animTicks;
   private long phaseStartTime;
   private short offsetLeft;
   private short offsetMiddle;
   private short offsetRight;
   private short progressWidth;
   private short barX;
   private short barY;
   private short barHeight;
   private String loadingText;
   private String introText;
   /**
    * Vertical offset of the intro text on the loading screen; it only decreases, so the text
    * scrolls upward.
    */
   int textScroll;
   int textTop;
   /**
    * Value returned by the last drawWrappedText call in paint; updateLoading keeps scrolling while
    * it is positive.
    */
   int textRemaining;
   Image lastImage;
   private String[] linkLabels;
   /**
    * Selects which exit prompt paintConfirm and updateConfirm use: 0 for the plain confirmation, 1
    * for the prompt that opens the portal.
    */
   public int exitChoice;
   public Image yesImage;
   public Image enterImage;
   public static final String portalUrl = "http://portal.example/gcomm1/portal/spchannel.do?url=http://games.example/wap/s.do?j=3channel";

   /**
    * The construction order matters: HighScores flags and stored scores are read before GameScreen
    * is built. A RecordStoreException is only printed, so the game still starts without saved
    * scores.
    */
   public MainCanvas(MIDlet midlet) {
      this.introText = "第41届世界博览会于2010年5月1日至10月31日期间，在中国上海市举行。此次世博会也是由中国举办的首届世界博览会。上海世博会以“城市，让生活更美好”（Better City,Better Life）为主题，总投资达450亿人民币，创造了世界博览会史上最大规模记录。";
      this.textScroll = 0;
      this.previousState = -1;
      this.nextState = -1;
      this.returnState = -1;
      this.exitChoice = 0;
      this.setFullScreenMode(true);
      this.midlet = midlet;
      HighScores.initFlags();
      // menuScreen and gameScreen are static, so each new MainCanvas replaces the instances
      // returned by getMenuScreen and getGameScreen.
      menuScreen = new MenuScreen(this);
      this.levelProgress = LevelProgress.getInstance();
      this.levelProgress.attach(this);
      this.introScreen = new IntroTextScreen();
      this.introScreen.setCanvas(this);
      this.phoneInput = new PhoneInputCanvas();

      try {
         HighScores.loadScores();
      } catch (RecordStoreException e) {
         e.printStackTrace();
      }

      Bootstrap.loadScores();
      gameScreen = new GameScreen(this);
      gameScreen.buildUi();
      this.initSound();

      try {
         // getGameAction may throw for a key code the device does not know; the exception is
         // swallowed and the default mapping stays.
         if(this.getGameAction(-6) == 6) {
            this.useGameKeyMap = true;
         }
      } catch (Exception e) {
         ;
      }

   }

   /**
    * Runs on the UI thread through repaint/serviceRepaints and draws only what the current state
    * selects; state values with no case draw nothing.
    */
   protected void paint(Graphics g) {
      switch(state) {
      case 0:
         g.setColor(16777215);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // The bottom splash image appears only after the splash timer has run out, which is also
         // when the sound choice keys start to work.
         if(this.splashFrames == 0) {
            g.drawImage(this.splashTop, 0, 0, 20);
         } else {
            g.drawImage(this.splashTop, 0, 0, 20);
            g.drawImage(this.splashBottom, 0, screenHeight - this.splashBottom.getHeight(), 20);
         }
         break;
      case 1:
         this.paintLogo(g);
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 13:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
         menuScreen.paint(g);
         break;
      case 10:
         this.paintConfirm(g);
         break;
      case 11:
         this.levelProgress.paint(g);
         break;
      case 12:
         gameScreen.paint(g);
         break;
      case 101:
         this.introScreen.drawScreen(g);
         break;
      case 102:
         this.paintLoading(g);
         break;
      case 103:
         this.paintEndScreen(g);
         break;
      case 104:
         this.phoneInput.paint(g);
         break;
      case 105:
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(16777215);
         g.drawString("按任意键返回游戏", 88, 110, 33);
      }

   }

   /**
    * Frame loop, which runs until running becomes false (stop() or entering state 100) and then
    * destroys the MIDlet. Each frame it applies any flagged transition, updates once with the
    * elapsed time, clears consumed key flags, repaints synchronously and sleeps to keep the pace.
    */
   public void run() {
      System.currentTimeMillis();
      long lastTime = System.currentTimeMillis();

      while(this.running) {
         if(this.paused) {
            try {
               Thread.sleep(300L);
            } catch (InterruptedException e) {
               ;
            }
         } else {
            // When stateChanged is set, a queued nextState is applied here, before the update,
            // with the same exit-then-enter order that updateState uses.
            if(this.stateChanged) {
               if(this.nextState != -1) {
                  if(state != -1) {
                     this.exitState(state);
                  }

                  this.enterState(this.nextState);
                  this.nextState = -1;
               }

               this.stateChanged = false;
            }

            long previousTime = lastTime;
            lastTime = System.currentTimeMillis();
            long deltaTime = lastTime - previousTime;
            // The time step is capped so a long stall does not make screens jump: after a 350 ms
            // pause the update still receives 100.
            if(deltaTime > 100L) {
               deltaTime = 100L;
            }

            long pressedSeen = this.keysPressed;
            long releasedSeen = this.keysReleased;
            this.updateState(deltaTime);
            // Pressed and released flags last one update. Only the flags set before updateState
            // are cleared after it, so a key that arrives during the update is seen by the next
            // one. Held flags persist until keyReleased.
            this.clearPressedReleased(pressedSeen, releasedSeen);
            this.repaint();
            this.serviceRepaints();
            // keep a frame period of about 100 ms: sleep what this frame's work left of it
            long workTime = System.currentTimeMillis() - lastTime;
            if(workTime < 100L) {
               try {
                  Thread.sleep(100L - workTime);
               } catch (InterruptedException e) {
                  ;
               }
            } else {
               try {
                  // When a frame overran its 100 ms budget, a short 10 ms sleep still yields the
                  // processor before the next frame.
                  Thread.sleep(10L);
               } catch (InterruptedException e) {
                  ;
               }
            }
         }
      }

      this.midlet.notifyDestroyed();
   }

   public int getState() {
      return state;
   }

   /**
    * Only queues state 0; on the first update the state is still -1, so no case matches, and the
    * code after the switch calls enterState(0) without an exitState.
    */
   public void start() {
      this.running = true;
      this.nextState = 0;
      this.thread = new Thread(this);
      this.thread.start();
   }

   public void onResume() {
   }

   /**
    * A system interrupt, such as a call or a hideNotify, sends the game to state 105. A pending
    * skipNextPause flag uses up one such call without pausing, and nothing happens while
    * RecordText.connecting is set.
    */
   public void pauseGame() {
      if(skipNextPause) {
         skipNextPause = false;
      } else if(!RecordText.connecting) {
         // remember the current state and show the pause screen
         switch(state) {
         case 0:
            this.returnState = 0;
            break;
         case 1:
            this.returnState = 1;
            break;
         case 2:
            this.returnState = 2;
            break;
         case 3:
            this.returnState = 3;
            break;
         case 4:
            this.returnState = 4;
            break;
         case 5:
            this.returnState = 5;
            break;
         case 6:
            this.returnState = 6;
            break;
         case 7:
            this.returnState = 7;
            break;
         case 8:
            this.returnState = 8;
            break;
         case 9:
            this.returnState = 9;
            break;
         case 10:
            this.returnState = 10;
            break;
         case 11:
            this.returnState = 11;
            break;
         case 12:
            this.returnState = 12;
            break;
         case 13:
            this.returnState = 13;
            break;
         case 14:
            this.returnState = 14;
            break;
         case 15:
            this.returnState = 15;
            break;
         case 16:
            this.returnState = 16;
            break;
         case 17:
            this.returnState = 17;
            break;
         case 18:
            this.returnState = 18;
            break;
         case 100:
            this.returnState = 100;
            break;
         case 101:
            this.returnState = 101;
            break;
         case 102:
            this.returnState = 102;
            break;
         case 103:
            this.returnState = 103;
            break;
         case 104:
            this.returnState = 104;
         }

         // The state is switched directly without exitState or enterState, so the paused screen
         // keeps its loaded resources and resumes where it stopped.
         state = 105;
      }

   }

   public void stop() {
      this.running = false;
   }

   protected void hideNotify() {
      this.pauseGame();
   }

   protected void showNotify() {
      this.onResume();
   }

   /**
    * While the phone-number input (state 104) is showing, raw key codes go to the input handler
    * instead of the bit flags. Any key is ignored while RecordText.connecting is set.
    */
   protected synchronized void keyPressed(int keyCode) {
      if(!RecordText.connecting) {
         // The raw code is stored on every press, before the state check, so the phone input
         // always sees the latest key.
         this.phoneInput.keypad = keyCode;
         // In state 104 no game flags are set on press, but keyReleased still sets the released
         // flag for the key.
         if(104 == state) {
            this.phoneInput.update();
         } else {
            int gameKey = this.keyToFlag(keyCode);
            this.keysHeld |= gameKey;
            this.keysPressed |= gameKey;
         }
      }
   }

   protected synchronized void keyReleased(int keyCode) {
      if(!RecordText.connecting) {
         this.phoneInput.keypad = 0;
         int gameKey = this.keyToFlag(keyCode);
         this.keysHeld &= ~gameKey;
         this.keysReleased |= gameKey;
      }
   }

   /**
    * Maps a key code to a single-bit flag, or 0 for unmapped keys so that OR-ing it changes
    * nothing. The digit keys 48 to 57 ('0' to '9') give doubling flags 2 to 1024. Any code without
    * its own case falls back to its game action: UP, LEFT, RIGHT, DOWN and FIRE each have a flag
    * of their own.
    */
   public int keyToFlag(int keyCode) {
      switch(keyCode) {
      case -22:
      case -7:
      case 22:
         return 1048576;
      case -21:
      case 21:
         return 524288;
      case -11:
      case -8:
         return 262144;
      case -6:
         // Key -6 shares the flag of codes 21 and -21 unless the constructor found that -6 reports
         // DOWN.
         if(this.useGameKeyMap) {
            return 16384;
         }

         return 524288;
      case 35:
         return 4096;
      case 42:
         return 2048;
      case 48:
         return 2;
      case 49:
         return 4;
      case 50:
         return 8;
      case 51:
         return 16;
      case 52:
         return 32;
      case 53:
         return 64;
      case 54:
         return 128;
      case 55:
         return 256;
      case 56:
         return 512;
      case 57:
         return 1024;
      default:
         switch(super.getGameAction(keyCode)) {
         case 1:
            return 8192;
         case 2:
            return 32768;
         case 5:
            return 65536;
         case 6:
            return 16384;
         case 8:
            return 131072;
         }
      }

      return 0;
   }

   /**
    * keyFlag may combine several bits; each of these checks is true when any one of them is set.
    */
   public boolean isKeyHeld(int keyFlag) {
      return (this.keysHeld & keyFlag) != 0L;
   }

   public boolean isKeyPressed(int keyFlag) {
      return (this.keysPressed & keyFlag) != 0L;
   }

   public boolean isKeyReleased(int keyFlag) {
      return (this.keysReleased & keyFlag) != 0L;
   }

   /**
    * Drops every key state at once, including keys still physically held, unlike the per-frame
    * clearing.
    */
   public void clearKeys() {
      this.keysHeld = 0L;
      this.keysPressed = 0L;
      this.keysReleased = 0L;
   }

   /**
    * Clears only the bits that were set before the update (see run), leaving newer presses for the
    * next frame.
    */
   private synchronized void clearPressedReleased(long pressedSeen, long releasedSeen) {
      this.keysPressed &= ~pressedSeen;
      this.keysReleased &= ~releasedSeen;
   }

   /**
    * Calls the current state's update and applies the transition it requests. Handlers that return
    * a state report it through nextState, and -1 there means stay.
    */
   private void updateState(long deltaTime) {
      switch(state) {
      case 0:
         // enterState(0) sets the timer to 20, so the 21st update (about two seconds at 100 ms per
         // frame) makes it negative. From then on splashFrames grows each frame and soft-key
         // presses are accepted; presses before that are cleared unseen.
         --this.splashTimer;
         if(this.splashTimer < 0) {
            ++this.splashFrames;
            // The left soft key (524288) turns sound on and the right (1048576) turns it off. The
            // choice is stored in flag HighScores.soundFlag.
            if(this.isKeyPressed(flagSoftLeft)) {
               MusicPlayer.enabled = true;
               HighScores.setFlag(HighScores.soundFlag, true);
               this.nextState = 1;
            } else if(this.isKeyPressed(flagSoftRight)) {
               MusicPlayer.enabled = false;
               HighScores.setFlag(HighScores.soundFlag, false);
               this.nextState = 1;
            }
         }
         break;
      case 1:
         this.updateLogo();
         break;
      case 2:
      case 3:
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
      case 14:
      case 15:
      case 16:
      case 17:
      case 18:
         this.nextState = menuScreen.handleKey(deltaTime);
         break;
      case 10:
         this.updateConfirm();
         break;
      case 11:
         this.nextState = this.levelProgress.handleInput(deltaTime);
         break;
      case 12:
         // Playing the game itself; GameScreen decides when to leave, for example to the state 13
         // menu.
         this.nextState = gameScreen.update(deltaTime);
         break;
      case 13:
         this.nextState = menuScreen.handleKey(deltaTime);
         break;
      case 101:
         this.nextState = this.introScreen.pollKeyAction();
         break;
      case 102:
         this.updateLoading();
         break;
      case 103:
         this.updateEndScreen();
         break;
      case 104:
         this.phoneInput.refresh();
         break;
      case 105:
         // Any mapped key resumes the state saved by pauseGame by assigning state directly. The
         // resource loading in enterState is skipped, because the pause never released anything.
         if(this.isKeyPressed(flagAllKeys)) {
            switch(this.returnState) {
            case 0:
               state = 0;
               break;
            case 1:
               state = 1;
               break;
            case 2:
               state = 2;
               break;
            case 3:
               state = 3;
               break;
            case 4:
               state = 4;
               break;
            case 5:
               state = 5;
               break;
            case 6:
               state = 6;
               break;
            case 7:
               state = 7;
               break;
            case 8:
               state = 8;
               break;
            case 9:
               state = 9;
               break;
            case 10:
               state = 10;
               break;
            case 11:
               state = 11;
               break;
            case 12:
               state = 12;
               break;
            case 13:
               state = 13;
               break;
            case 14:
               state = 14;
               break;
            case 15:
               state = 15;
               break;
            case 16:
               state = 16;
               break;
            case 17:
               state = 17;
               break;
            case 18:
               state = 18;
               break;
            case 100:
               state = 100;
               break;
            case 101:
               state = 101;
               break;
            case 102:
               state = 102;
               break;
            case 103:
               state = 103;
               break;
            case 104:
               state = 104;
            }
         }
      }

      // Exit runs before enter, and nextState is reset only afterwards, because exitState(3)
      // decides from nextState whether to free the menu images.
      if(this.nextState != -1) {
         if(state != -1) {
            this.exitState(state);
         }

         this.enterState(this.nextState);
         this.nextState = -1;
      }

   }

   /**
    * Public so other classes can switch state directly; unlike the loop's transitions, this does
    * not call exitState for the old state.
    */
   public void enterState(int newState) {
      this.previousState = state;
      state = newState;
      switch(newState) {
      case 0:
         this.splashTimer = 20;
         this.splashFrames = 0;
         this.splashTop = GameUtils.loadImage(imagePaths[0]);
         this.splashBottom = GameUtils.loadImage(imagePaths[1]);
         break;
      case 1:
         this.loadLogo();
         this.playSound(MusicPlayer.TRACK_LOGO);
         break;
      case 2:
         menuScreen.loadMainImages();
         break;
      case 3:
         menuScreen.loadMenuImages();
         break;
      case 4:
         menuScreen.showOptions();
         break;
      case 5:
         menuScreen.showRankingMenu();
         break;
      case 6:
         menuScreen.showRankingPage();
         break;
      case 7:
      case 15:
         menuScreen.showHelpMenu();
         break;
      case 8:
      case 16:
         menuScreen.showHelpPage();
         break;
      case 9:
         menuScreen.showAboutPage();
         break;
      case 10:
         this.loadYesImage();
         menuScreen.showExitConfirm();
         break;
      case 11:
         this.levelProgress.loadImages();
         break;
      case 12:
         // Passes false only when coming back from state 13, so the game screen can tell a resume
         // apart from a fresh start.
         gameScreen.loadResources(this.previousState != 13);
         break;
      case 13:
         // The flag passed to the menu is true only when the game screen is in mode 2.
         menuScreen.showPauseMenu(gameScreen.getMode() == 2);
         break;
      case 14:
         menuScreen.showSoundOptions();
         break;
      case 17:
         menuScreen.showBackConfirm();
         break;
      case 18:
         menuScreen.showUnlockTip();
         break;
      case 100:
         // Ends the loop in run(), which then calls notifyDestroyed.
         this.running = false;
         break;
      case 101:
         this.introScreen.loadResources();
         break;
      case 102:
         this.initLoading();
         break;
      case 103:
         this.loadEndScreen();
      }

   }

   /**
    * Frees what enterState loaded for a state; states without a case, such as 2 or 4 to 10,
    * release nothing here, and the confirmation image from state 10 stays cached.
    */
   private void exitState(int oldState) {
      switch(oldState) {
      case 0:
         this.splashTop = null;
         this.splashBottom = null;
         break;
      case 1:
         this.unloadLogo();
         break;
      case 3:
         // The menu images stay loaded when moving from state 3 to one of the listed menu states
         // (4, 5, 7, 9, 10, 18), and are freed for any other target.
         if(this.nextState != 4 && this.nextState != 5 && this.nextState != 7 && this.nextState != 9 && this.nextState != 10 && this.nextState != 18) {
            menuScreen.releaseImages();
         }
         break;
      case 11:
         this.levelProgress.release();
         break;
      case 12:
         gameScreen.unloadResources();
         break;
      case 13:
         menuScreen.releaseImages();
         break;
      case 101:
         this.introScreen.releaseResources();
         break;
      case 102:
         this.releaseLoading();
         break;
      case 103:
         this.unloadEndScreen();
      }

   }

   public void paintExtra(Graphics g) {
   }

   public void stopMusic() {
      this.soundManager.stopPlayback();
   }

   public void playSound(int soundId) {
      // When sound is disabled the request is dropped, not queued, so nothing plays later when it
      // is turned back on.
      if(MusicPlayer.enabled) {
         this.soundManager.play(soundId, false);
      }

   }

   public void initSound() {
      this.soundManager = new MusicPlayer();
   }

   public void resetScore() {
      gameScreen.resetScore();
   }

   public void startEndlessMode() {
      gameScreen.setMode(3);
      // Endless mode starts from the value saved at HighScores.scores[10] rather than from zero.
      gameScreen.setScore(HighScores.scores[10]);
   }

   /**
    * Draws soft-key icon index (0 or 1) in the bottom-left corner when position is 0, otherwise in
    * the bottom-right corner. The clip is left set to the 22x22 icon rectangle, so callers that
    * draw afterwards must reset it.
    */
   public void drawSoftKey(Graphics g, int position, int index) {
      int iconW = 22;
      int iconH = 22;
      // Loaded once for all instances; if a load fails, the exception is swallowed and the array
      // stays allocated with null entries, so no reload is tried.
      if(softKeyImages == null) {
         try {
            softKeyImages = new Image[2];

            for(int i = 0; i < softKeyImages.length; ++i) {
               softKeyImages[i] = Image.createImage((new StringBuffer()).append("/soft").append(i).append(".png").toString());
            }
         } catch (Exception e) {
            ;
         }
      }

      int x = 1;
      int y = screenHeight - iconH;
      if(position != 0) {
         x = screenWidth - iconW;
      }

      g.setClip(x, y, iconW, iconH);
      g.drawImage(softKeyImages[index], x, y, 0);
   }

   public static GameScreen getGameScreen() {
      return gameScreen;
   }

   public static MenuScreen getMenuScreen() {
      return menuScreen;
   }

   public void loadLogo() {
      try {
         // Indices used by paintLogo: 0 is the background, 1 to 3 are the three final pieces, 4 to
         // 6 are animation frames, and 7 and 8 slide in with image 1 in phase 2.
         this.logoImages = new Image[9];
         this.logoImages[0] = Image.createImage("/LOGO/bg1.png");
         this.logoImages[1] = Image.createImage("/LOGO/logo2.png");
         this.logoImages[2] = Image.createImage("/LOGO/logo3.png");
         this.logoImages[3] = Image.createImage("/LOGO/logo4.png");
         this.logoImages[4] = Image.createImage("/LOGO/logo5.png");
         this.logoImages[5] = Image.createImage("/LOGO/logo51.png");
         this.logoImages[6] = Image.createImage("/LOGO/logo52.png");
         this.logoImages[7] = Image.createImage("/LOGO/logo0.png");
         this.logoImages[8] = Image.createImage("/LOGO/logo1.png");
         this.logoPhase = 2;
         // Centres the background: the shift binds after the subtraction, so for a 176-pixel
         // screen and a 170-pixel image logoX is (176 - 170) >> 1 = 3.
         this.logoX = (short)(screenWidth - this.logoImages[0].getWidth() >> 1);
         this.logoY = (short)(screenHeight - this.logoImages[0].getHeight() >> 1);
         this.logoOffsetY = 0;
         this.animRight = true;
         this.animLeft = true;
         this.animMiddle = true;
         this.frameLeft = 1;
         this.frameMiddle = 1;
         this.frameRight = 1;
         this.animTicks = 0;
         // Phase 2 waits one second from this moment before the pieces start to move.
         this.phaseStartTime = System.currentTimeMillis();
         this.offsetLeft = 10;
         this.offsetMiddle = 10;
         this.offsetRight = 10;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Both phases first clear the screen to black and then draw the background image at the centred
    * position.
    */
   public void paintLogo(Graphics g) {
      try {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         switch(this.logoPhase) {
         case 2:
            g.drawImage(this.logoImages[0], this.logoX, this.logoY, 20);
            // Restricts drawing to a 170x80 band starting 60 pixels below the logo top, so the
            // pieces appear as they slide down into it.
            g.setClip(this.logoX, this.logoY + 60, 170, 80);
            g.drawImage(this.logoImages[1], this.logoX + 14, this.logoY + 80 + this.logoOffsetY, 20);
            g.drawImage(this.logoImages[7], this.logoX + 63, this.logoY + 85 + this.logoOffsetY, 20);
            g.drawImage(this.logoImages[8], this.logoX + 116, this.logoY + 85 + this.logoOffsetY, 20);
            break;
         case 3:
            g.setClip(0, 0, screenWidth, screenHeight);
            g.drawImage(this.logoImages[0], this.logoX, this.logoY, 20);
            g.setClip(this.logoX, this.logoY + 60, this.logoX + this.logoImages[0].getWidth(), this.logoY + 148);
            // Each of the three slots cycles images 5, 4 and 6 (frame 0, 1, 2) while its animation
            // flag is on; the final pieces below are drawn in every frame at their current
            // offsets.
            if(this.animLeft) {
               switch(this.frameLeft) {
               case 0:
                  g.drawImage(this.logoImages[5], this.logoX + 10, this.logoY + 73, 20);
                  break;
               case 1:
                  g.drawImage(this.logoImages[4], this.logoX + 14, this.logoY + 70, 20);
                  break;
               case 2:
                  g.drawImage(this.logoImages[6], this.logoX + 10, this.logoY + 73, 20);
               }
            }

            if(this.animMiddle) {
               switch(this.frameMiddle) {
               case 0:
                  g.drawImage(this.logoImages[5], this.logoX + 62, this.logoY + 73, 20);
                  break;
               case 1:
                  g.drawImage(this.logoImages[4], this.logoX + 66, this.logoY + 70, 20);
                  break;
               case 2:
                  g.drawImage(this.logoImages[6], this.logoX + 62, this.logoY + 73, 20);
               }
            }

            if(this.animRight) {
               switch(this.frameRight) {
               case 0:
                  g.drawImage(this.logoImages[5], this.logoX + 114, this.logoY + 73, 20);
                  break;
               case 1:
                  g.drawImage(this.logoImages[4], this.logoX + 116, this.logoY + 70, 20);
                  break;
               case 2:
                  g.drawImage(this.logoImages[6], this.logoX + 114, this.logoY + 73, 20);
               }
            }

            g.drawImage(this.logoImages[2], this.logoX + 12, this.logoY + this.offsetLeft, 20);
            g.drawImage(this.logoImages[1], this.logoX + 64, this.logoY + this.offsetMiddle, 20);
            g.drawImage(this.logoImages[3], this.logoX + 115, this.logoY + this.offsetRight + 5, 20);
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * Drops the logo images so the memory can be reclaimed before the loading screen; the System.gc
    * call is only a hint.
    */
   public void unloadLogo() {
      for(int i = 0; i < this.logoImages.length; ++i) {
         this.logoImages[i] = null;
      }

      this.logoImages = null;
      System.gc();
   }

   public void updateLogo() {
      try {
         switch(this.logoPhase) {
         case 2:
            // After the one-second wait, the pieces move 5 pixels per frame, so phase 3 starts
            // eight frames later when the offset reaches 40.
            if(System.currentTimeMillis() - this.phaseStartTime >= 1000L) {
               this.logoOffsetY += 5;
            }

            if(this.logoOffsetY >= 40) {
               this.logoPhase = 3;
               this.animLeft = true;
               this.animMiddle = true;
               this.animRight = true;
            }
            break;
         case 3:
            // Each slot's flag is forced off within a window of ticks and nothing turns it back
            // on: the middle slot stops at tick 10, the left at 20 and the right at 30.
            ++this.animTicks;
            if(this.animTicks >= 20 && this.animTicks < 30) {
               this.animLeft = false;
            }

            if(this.animTicks >= 10 && this.animTicks < 20) {
               this.animMiddle = false;
            }

            if(this.animTicks >= 30 && this.animTicks < 40) {
               this.animRight = false;
            }

            if(this.animLeft) {
               if(this.frameLeft < 2) {
                  ++this.frameLeft;
               } else {
                  this.frameLeft = 0;
               }
            } else if(this.offsetLeft < 80) {
               this.offsetLeft = (short)(this.offsetLeft + 20);
            } else if(this.offsetLeft > 80) {
               this.offsetLeft = (short)(this.offsetLeft - 2);
            } else {
               this.offsetLeft = 80;
            }

            if(this.animMiddle) {
               if(this.frameMiddle < 2) {
                  ++this.frameMiddle;
               } else {
                  this.frameMiddle = 0;
               }
            } else if(this.offsetMiddle < 80) {
               this.offsetMiddle = (short)(this.offsetMiddle + 20);
            } else if(this.offsetMiddle > 80) {
               this.offsetMiddle = (short)(this.offsetMiddle - 2);
            } else {
               this.offsetMiddle = 80;
            }

            if(this.animRight) {
               if(this.frameRight < 2) {
                  ++this.frameRight;
               } else {
                  this.frameRight = 0;
               }
            } else if(this.offsetRight < 80) {
               this.offsetRight = (short)(this.offsetRight + 20);
            } else if(this.offsetRight > 80) {
               this.offsetRight = (short)(this.offsetRight - 2);
            } else {
               this.offsetRight = 80;
            }

            // On tick 61, well after the right slot has settled (around tick 39), the logo hands
            // over to the loading screen.
            if(this.animTicks > 60) {
               this.nextState = 102;
            }
         }
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   /**
    * The bar starts empty at x 20, y 190, 6 pixels high; these fixed positions assume the screen
    * is taller than 196 pixels.
    */
   public void initLoading() {
      this.progressWidth = 0;
      this.barX = 20;
      this.barY = 190;
      this.barHeight = 6;
      this.loadingText = "载入中";
   }

   public void releaseLoading() {
      this.textScroll = 0;
      this.loadingText = null;
   }

   /**
    * The loading label sits just above the bar. The clip then limits the scrolling intro text to
    * the area above that label, and the clip is restored at the end.
    */
   public void paintLoading(Graphics g) {
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(0);
      g.fillRect(0, 0, screenWidth, screenHeight);
      g.setColor(3422012);
      g.drawRect(this.barX, this.barY, screenWidth - this.barX * 2, this.barHeight);
      g.setColor(6775137);
      g.fillRect(this.barX + 1, this.barY + 1, this.progressWidth, this.barHeight - 1);
      g.setColor(16777215);
      g.drawString(this.loadingText, screenWidth - smallFont.stringWidth(this.loadingText) >> 1, this.barY - smallFont.getHeight() - 2, 20);
      g.setClip(0, 0, screenWidth, this.barY - smallFont.getHeight() - 2);
      this.drawText(g, this.barY - smallFont.getHeight() - 2);
      g.setClip(0, 0, screenWidth, screenHeight);
   }

   public void drawText(Graphics g, int top) {
      this.textTop = top;
      g.setColor(16777215);
      // textScroll is added to the top edge, so as it decreases the text moves up inside the
      // clipped area.
      this.textRemaining = IntroTextScreen.drawWrappedText(g, this.introText, 0, this.textTop + this.textScroll, screenWidth, smallFont.getHeight(), 0, true);
   }

   /**
    * The bar grows one pixel per frame up to the inner width, screenWidth - 2 * barX - 2 (134
    * frames for a 176-pixel screen). The state moves on to 3 only when the bar is full and the
    * text reports nothing remaining, so whichever of the two finishes last decides when the screen
    * ends.
    */
   public void updateLoading() {
      if(this.textRemaining > 0) {
         // textRemaining comes from the previous paint, so scrolling always reacts to the last
         // frame drawn.
         this.textScroll -= 2;
      }

      if(this.progressWidth >= screenWidth - this.barX * 2 - 2 && this.textRemaining <= 0) {
         this.nextState = 3;
      } else if(this.progressWidth < screenWidth - this.barX * 2 - 2) {
         ++this.progressWidth;
      }

   }

   /**
    * An IOException is ignored, which leaves the images null; paintEndScreen draws them without a
    * null check.
    */
   public void loadEndScreen() {
      try {
         this.enterImage = Image.createImage("/enter.png");
         this.lastImage = Image.createImage("/LOGO/last.png");
         this.linkLabels = new String[]{"更多精彩游戏", "尽在游戏频道", "wap.games.example"};
      } catch (IOException e) {
         ;
      }

   }

   public void paintEndScreen(Graphics g) {
      g.drawImage(this.lastImage, 0, 0, 20);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.setColor(16777215);

      for(int i = 0; i < this.linkLabels.length; ++i) {
         // Centres each label horizontally and the three-line block vertically. For example, with
         // a 208-pixel screen and 16-pixel lines, the block starts at (208 - 48) >> 1 = 80 and the
         // lines sit at 80, 96 and 112.
         g.drawString(this.linkLabels[i], screenWidth - plainFont.stringWidth(this.linkLabels[i]) >> 1, (screenHeight - plainFont.getHeight() * 3 >> 1) + plainFont.getHeight() * i, 20);
      }

      g.drawImage(this.enterImage, 0, screenHeight - this.enterImage.getHeight(), 20);
   }

   /**
    * The left soft key opens the portal and quits; the right soft key goes to state 100, which
    * stops the loop and also ends the MIDlet.
    */
   public void updateEndScreen() {
      if(this.isKeyPressed(flagSoftLeft)) {
         try {
            MainMIDlet.instance.platformRequest(portalUrl);
            this.midlet.notifyDestroyed();
         } catch (Exception e) {
            e.printStackTrace();
            this.midlet.notifyDestroyed();
         } finally {
            this.midlet.notifyDestroyed();
         }
      } else if(this.isKeyPressed(flagSoftRight)) {
         this.nextState = 100;
      }

   }

   public void unloadEndScreen() {
      this.enterImage = null;
      this.lastImage = null;
      this.lastImage = null;
      this.linkLabels = null;
      System.gc();
   }

   /**
    * Loaded only on the first visit to state 10 and kept afterwards; a failed load leaves it null,
    * so the next visit tries again.
    */
   void loadYesImage() {
      if(this.yesImage == null) {
         try {
            this.yesImage = Image.createImage("/yes.png");
         } catch (IOException e) {
            ;
         }

      }
   }

   /**
    * The texts are placed at fixed coordinates, and the choice 0 prompt draws yesImage without a
    * null check, so loadYesImage must have run first.
    */
   void paintConfirm(Graphics g) {
      g.setColor(0);
      g.setClip(0, 0, screenWidth, screenHeight);
      g.fillRect(0, 0, screenWidth, screenHeight);
      switch(this.exitChoice) {
      case 0:
         g.setColor(16777215);
         g.drawString("确认退出", 88, 110, 33);
         g.drawImage(this.yesImage, 0, screenHeight - this.yesImage.getHeight(), 20);
         break;
      case 1:
         g.setColor(16777215);
         g.drawString("你确定要访问游戏频", 88, 110, 33);
         g.drawString("道并退出游戏吗？", 88, 135, 33);
         g.drawString("返回", 3, 195, 20);
         g.drawString("确认", 128, 195, 20);
      }

   }

   /**
    * Runs only in state 10. With choice 0 the right soft key goes on to the end screen (103); with
    * choice 1 it opens the portal and destroys the MIDlet. In both cases the left soft key returns
    * to menu state 3.
    */
   public void updateConfirm() {
      switch(this.exitChoice) {
      case 0:
         if(this.isKeyPressed(flagSoftRight)) {
            if(this.getState() == 10) {
               this.nextState = 103;
            }
         } else if(this.isKeyPressed(flagSoftLeft) && this.getState() == 10) {
            this.nextState = 3;
         }
         break;
      case 1:
         if(this.isKeyPressed(flagSoftRight)) {
            if(this.getState() == 10) {
               try {
                  MainMIDlet.instance.platformRequest(portalUrl);
                  this.midlet.notifyDestroyed();
               } catch (Exception e) {
                  e.printStackTrace();
                  this.midlet.notifyDestroyed();
               } finally {
                  this.midlet.notifyDestroyed();
               }
            }
         } else if(this.isKeyPressed(flagSoftLeft) && this.getState() == 10) {
            this.nextState = 3;
         }
      }

   }

   static {
      // -1 marks that no state has been entered yet, so the first transition skips exitState.
      state = -1;
      skipNextPause = false;
   }
}
