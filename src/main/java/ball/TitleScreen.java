/*
 * Runs the game's title sequence, its rotating main menu and the framed text and list panels
 * (options, help, high score, save and info) on a 320x240 screen. Each frame the owning MainCanvas
 * calls render to draw and handleInput to get a numeric state code; -1 means stay on the current
 * screen, and any other value is a state for the controller to switch to. screenState picks the
 * path: 0 is the intro, 1 is the menu reel, 2 is a scrolling text body, 3 is a list with bullets
 * and 4 is a list with check marks. An enter or load method must set screenState and load its
 * images before the matching draw and input code runs. The images and the menu selection are
 * static, so every instance shares them.
 */
package ball;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import phone.AppInit;
import phone.Flags;
import phone.PhoneDialog;

/**
 * BOX_RECT, TITLE_FONT, NUMBER_FONT and SMALL_FONT are used without a qualifier and are not
 * declared in this class, so they come from the GameConstants interface it implements.
 */
public class TitleScreen implements GameConstants {
   /**
    * The MODE_ values match the positions of timemode, classicmode, puzzmode, endlessmode and
    * moregame in menuNames.
    */
   public static final int MODE_TIME = 0;
   public static final int MODE_CLASSIC = 1;
   public static final int MODE_PUZZLE = 2;
   public static final int MODE_ENDLESS = 3;
   public static final int MODE_MORE = 4;
   public static final int MENU_MAIN = 0;
   public static final int MENU_SUB = 1;
   /**
    * Holds 0 or 1. On the options panel it chooses the title and which input branch runs, and in
    * enterModeScreen it chooses between the two body sources.
    */
   private int menuMode = 0;
   public static final int SUB_IDLE = 0;
   public static final int SUB_CHOOSE = 1;
   public static final int SUB_WAIT = 2;
   public static final int SUB_CHECK = 3;
   public static final int SUB_DONE = 4;
   public static final int SUB_CONFIRM = 5;
   /**
    * The code compares subState with literals that match the SUB_ constants: 0 is idle, 1 waits
    * after AppInit.startInput(3), 2 and 3 show a result overlay, 4 shows a notice and 5 allows
    * list navigation.
    */
   private int subState = 0;
   public static final int SUB_PANEL_MAIN = 0;
   public static final int SUB_PANEL_INPUT = 1;
   /**
    * On the save panel, 0 means the first row is focused and 1 means the second row is focused.
    * Row 1 also shows the input box.
    */
   public static int subPanel = 0;
   public static final int CHOICE_ENTER = 0;
   public static final int CHOICE_WAIT = 1;
   public static final int CHOICE_DONE = 2;
   public static final int CHOICE_RETRY = 3;
   /**
    * Steps through the upload on save-panel row 1: 0 is idle, 1 has started the input, 2 or 3
    * shows the result overlay, and a dismiss returns it to 0.
    */
   public static int subChoice = 0;
   /**
    * Set only by the enter and load methods, and read by render, handleInput and processInput.
    */
   private int screenState;
   private MainCanvas controller;
   /**
    * Only screens 0 and 1 advance this counter. It drives the blinking prompt and the four-frame
    * side animation through frameCounter % 4.
    */
   private static int frameCounter;
   private static Image[] openImages;
   /**
    * Whole-screen ARGB pixel arrays, copied from images once so that their alpha byte can be
    * rewritten each frame during a fade.
    */
   private static int[] openPixels;
   private static int[] titlePixels;
   private static Image nameImage;
   private static Image soundImage;
   private static Image[] boxImages;
   private static Image[] shanImages;
   private static Image[] labelImages;
   private static Image[] focusLabelImages;
   /**
    * Starts at 0 and falls by 2 each frame while the two intro pictures slide up.
    */
   private static int introScrollY;
   /**
    * Both fade values start at 0 and rise to 255. The intro counts as finished only when both have
    * reached 255.
    */
   private static int fadeInAlpha;
   private static int titleFadeAlpha;
   /**
    * Stays true until the intro ends or is skipped. While it is true, loadIntroImages builds the
    * fade buffers and plays the intro sound.
    */
   private boolean introActive = true;
   /**
    * The length (7) sets how many frames one menu scroll lasts. The values set how far the side
    * decorations spread apart at each step.
    */
   private static final int[] scrollSteps = {1, 2, 3, 4, 3, 2, 1};
   /**
    * The eight neighbouring pixel offsets at which drawOutlinedText stamps the outline colour
    * around the text.
    */
   int[][] textOffsets = {{1, 1}, {1, -1}, {1, 0}, {0, 1}, {0, -1}, {-1, 1}, {-1, -1}, {-1, 0}};
   /**
    * Shared by the main menu reel and by every list panel. buildMenuItems and loadMenuImages both
    * reset it to 0.
    */
   public static int selectedIndex;
   public static boolean scrolling;
   public static int scrollStep;
   public static int scrollDirection;
   /**
    * Base names of the menu label images. The suffix "B.png" gives the plain label and ".png"
    * gives the focused one.
    */
   public static final String[] menuNames = {"timemode", "classicmode", "puzzmode", "endlessmode", "moregame", "options", "highsocre", "help", "about", "exit"};
   /**
    * Set by setHighScoreMode. On the list at controller state 13, row 3 then either clears
    * progress and returns 12, or returns 17.
    */
   private boolean showSaveFlag;
   private Image bulletImage;
   private Image checkImage;
   private Image reflushImage;
   private Image bookImage;
   private MenuItem titleLabel;
   private MenuItem bodyLabel;
   private MenuItem[] menuItems;
   /**
    * Parallel to menuItems. selectedFlags marks the focused row and checkedFlags holds each row's
    * check mark state.
    */
   private boolean[] selectedFlags;
   private boolean[] checkedFlags;
   int inputIndex;
   boolean inputLocked;
   /**
    * Eleven digit slots, which enterSaveScreen fills with -1 to mark them empty.
    */
   int[] digitBuffer = new int[11];
   int digitCount;
   int inputX;
   int cursorX;
   /**
    * When this is set, the next drawPanels call in controller state 4 moves focus to row 1 and
    * opens the input panel. The flag is then cleared.
    */
   public static boolean pendingEnter = false;
   public static boolean gameStarted = false;

   /**
    * Keeps the controller so this class can read key state, play sounds, draw soft keys and query
    * the current state.
    */
   public TitleScreen(MainCanvas controller) {
      this.controller = controller;
   }

   public void render(Graphics graphics) {
      // Screens 2 to 4 share drawPanels and do not advance frameCounter, so the menu animation
      // pauses while a panel is open.
      switch(this.screenState) {
      case 0:
         this.drawIntro(graphics);
         ++frameCounter;
         break;
      case 1:
         this.drawMenu(graphics);
         ++frameCounter;
         break;
      case 2:
      case 3:
      case 4:
         this.drawPanels(graphics);
         break;
      default:
         break;
      }

   }

   public void drawIntro(Graphics graphics) {
      graphics.setColor(0);
      graphics.fillRect(0, 0, 320, 240);
      if(fadeInAlpha < 255) {
         // fade in the first intro picture
         fadeInAlpha += 8;
         if(fadeInAlpha >= 255) {
            fadeInAlpha = 255;
         }

         for(int i = 0; i < openPixels.length; ++i) {
            // Keeps the low 24 colour bits and overwrites the alpha byte. Each frame sets the
            // alpha absolutely, so earlier values do not build up.
            openPixels[i] = fadeInAlpha << 24 | openPixels[i] & 16777215;
         }

         // processAlpha is true, so the partly transparent pixels blend over the black fill drawn
         // above.
         graphics.drawRGB(openPixels, 0, 320, 0, 0, 320, 240, true);
         graphics.setColor(13412864);
         // Anchor 40 is Graphics.RIGHT | BOTTOM, which pins the label to the lower-right corner.
         graphics.drawString("\u8df3\u8fc7", 318, 238, 40);
      } else if(titleFadeAlpha < 255) {
         // scroll the intro up, then fade in the title background
         graphics.drawRGB(openPixels, 0, 320, 0, introScrollY, 320, 240, true);
         // open1 is drawn 240 pixels below the shifted first picture, so the two move up as one
         // strip.
         graphics.drawImage(openImages[1], 0, introScrollY + 240, 0);
         // Scrolling stops once introScrollY reaches minus the height of open1. open1's top is
         // then at 240 minus its height, so its bottom edge meets the screen bottom. For a height
         // of 240 this takes 120 frames.
         if(introScrollY > -openImages[1].getHeight()) {
            introScrollY -= 2;
         } else {
            // The title fade starts only after the scroll ends and uses the same 8-per-frame ramp,
            // which takes 32 frames.
            titleFadeAlpha += 8;
            if(titleFadeAlpha >= 255) {
               titleFadeAlpha = 255;
            }

            for(int i = 0; i < titlePixels.length; ++i) {
               titlePixels[i] = titleFadeAlpha << 24 | titlePixels[i] & 16777215;
            }

            graphics.drawRGB(titlePixels, 0, 320, 0, 0, 320, 240, true);
            // loadIntroImages set soundImage to null after copying its pixels. It must be reloaded
            // here before the third phase, the menu and the panels draw it.
            if(titleFadeAlpha >= 255) {
               openImages = null;
               openPixels = null;
               titlePixels = null;
               System.gc();
               nameImage = ImageLoader.load("name.png");
               soundImage = ImageLoader.load("sound.png");
            }
         }

         graphics.setColor(13412864);
         graphics.drawString("\u8df3\u8fc7", 318, 238, 40);
      } else {
         // Final intro phase. With frameCounter % 4 < 2 the prompt shows on two frames out of
         // every four.
         graphics.drawImage(soundImage, 0, 0, 0);
         if(frameCounter % 4 < 2) {
            // The prompt is drawn one pixel down and to the right first, as a shadow behind the
            // main text drawn after it.
            graphics.setColor(255);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 161, 181, 17);
            graphics.setColor(16777215);
            graphics.drawString("\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 160, 180, 17);
         }
      }

   }

   public void drawMenu(Graphics graphics) {
      drawBackground(graphics);
      // The name image is centred horizontally at y 18, above the reel band.
      graphics.drawImage(nameImage, (320 - nameImage.getWidth()) / 2, 18, 0);
      graphics.setClip(0, 0, 320, 240);
      this.drawReels(graphics);
      // drawReels leaves the clip at the reel band; the overlay and soft key need the full screen.
      graphics.setClip(0, 0, 320, 240);
      this.controller.renderOverlay(graphics);
      // The scroll advances one step per frame after the reel is drawn. After seven frames the
      // selection commits and wraps: direction 0 from index 0 gives 9, and direction 1 from 9
      // gives 0.
      if(scrolling) {
         ++scrollStep;
         if(scrollStep >= scrollSteps.length) {
            scrolling = false;
            if(scrollDirection == 0) {
               --selectedIndex;
               if(selectedIndex < 0) {
                  selectedIndex = menuNames.length - 1;
               }
            } else {
               ++selectedIndex;
               if(selectedIndex > menuNames.length - 1) {
                  selectedIndex = 0;
               }
            }
         }
      }

      this.controller.drawSoftKey(graphics, 0, 0);
   }

   /**
    * Static so that drawBook can paint the same full-screen backdrop behind the panels.
    */
   public static void drawBackground(Graphics graphics) {
      graphics.drawImage(soundImage, 0, 0, 0);
   }

   /**
    * Clips to the band from y 150 to 238. The focused box sits at y 150 and the next one at y 200,
    * 50 pixels apart, and a scroll slides them by up to one row.
    */
   public void drawReels(Graphics graphics) {
      graphics.setClip(0, 150, 320, 88);
      int offsetY = 0;
      int spread = 0;
      if(scrolling) {
         if(scrollDirection == 0) {
            // scrollStep is between 0 and 6 while this runs, so the offset is 0, 7, 14, 21, 28, 35
            // and then 42. A positive offset, for direction 0, moves the boxes down.
            offsetY = scrollStep * 50 / scrollSteps.length;
         } else {
            offsetY = -scrollStep * 50 / scrollSteps.length;
         }
      }

      if(scrolling) {
         // Gives 5, 10, 15, 20, 15, 10 and 5 pixels, which push the two side pieces apart and back
         // during a scroll.
         spread = 5 * scrollSteps[scrollStep];
      }

      // The left piece is drawn at x 88 and moves left as the spread grows.
      graphics.drawImage(shanImages[frameCounter % 4], 88 - spread, 153, 0);
      // Transform 2 is Sprite.TRANS_MIRROR, so the right piece at x 216 is a mirrored copy that
      // moves right.
      graphics.drawRegion(shanImages[frameCounter % 4], 0, 0, shanImages[frameCounter % 4].getWidth(), shanImages[frameCounter % 4].getHeight(), 2, 216 + spread, 153, 0);
      int boxOffsetX = 0;
      int previousIndex = selectedIndex <= 0 ? menuNames.length - 1 : selectedIndex - 1;
      int currentIndex = selectedIndex;
      // At rest the focused row uses box frame 1. While scrolling, every box uses frame 0.
      graphics.drawImage(boxImages[scrolling?0:1], 104 + boxOffsetX, 150 + offsetY, 0);
      // While moving, the current row shows its plain label, shifted 1 pixel right to line up with
      // the next row's label.
      graphics.drawImage(scrolling?labelImages[currentIndex]:focusLabelImages[currentIndex], 127 + boxOffsetX + (scrolling?1:0), 157 + offsetY, 0);
      int nextIndex = selectedIndex >= menuNames.length - 1 ? 0 : selectedIndex + 1;
      graphics.drawImage(boxImages[0], 104 + boxOffsetX, 200 + offsetY, 0);
      graphics.drawImage(labelImages[nextIndex], 127 + boxOffsetX + 1, 207 + offsetY, 0);
      if(scrolling) {
         // Two empty boxes, 100 pixels above and below the visible pair, fill the space that opens
         // up while the reel slides.
         graphics.drawImage(boxImages[0], 104 + boxOffsetX, 50 + offsetY, 0);
         graphics.drawImage(boxImages[0], 104 + boxOffsetX, 250 + offsetY, 0);
      }

   }

   /**
    * Produces text with a one-pixel outline by drawing it nine times: eight times in outlineColor
    * at the textOffsets positions, then once in color on top.
    */
   public void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor, int color, int outlineColor) {
      graphics.setColor(outlineColor);

      // textOffsets holds all eight neighbours, including diagonals, so the outline closes at the
      // corners.
      for(int i = 0; i < this.textOffsets.length; ++i) {
         graphics.drawString(text, x + this.textOffsets[i][0], y + this.textOffsets[i][1], anchor);
      }

      graphics.setColor(color);
      graphics.drawString(text, x, y, anchor);
   }

   /**
    * Returns -1 to stay, or a state code for the controller. Screens 2 to 4 are handled by
    * processInput.
    */
   public int handleInput(long time) {
      if(this.screenState != 2 && this.screenState != 3 && this.screenState != 4) {
         if(this.introActive) {
            // Once both fades have reached 255, this branch saves settings, plays a sound, clears
            // introActive and returns 3. It does not test a key first.
            if(titleFadeAlpha >= 255 && fadeInAlpha >= 255) {
               this.introActive = false;
               this.controller.saveSettings();
               this.controller.playSoundIfEnabled(518);
               return 3;
            }

            // The skip key frees the intro buffers and loads the final images, as the end of the
            // fade does, so the menu still finds nameImage and soundImage.
            if(this.controller.isKeyPressed(1048576)) {
               openImages = null;
               openPixels = null;
               titlePixels = null;
               System.gc();
               nameImage = ImageLoader.load("name.png");
               soundImage = ImageLoader.load("sound.png");
               this.controller.saveSettings();
               this.introActive = false;
               return 3;
            }

            return -1;
         }

         // Input is ignored while the reel animates, so selectedIndex changes only when drawMenu
         // commits the scroll.
         if(scrolling) {
            return -1;
         }

         if(this.controller.isKeyPressed(655424)) {
            this.controller.playSoundIfEnabled(518);
            switch(selectedIndex) {
            case 0:
            case 1:
            case 2:
               // Menu rows 0 to 2 set the game flag, ball visibility, world index and battle mode.
               // Each then runs resetGame and returns 11.
               switch(selectedIndex) {
               case 0:
                  GameSettings.gameFlag = 0;
                  BallSprite.showBalls = true;
                  WorldMap.getInstance().setIndex(0);
                  MainCanvas.getBattleMenu().setGameMode(0);
                  gameStarted = false;
                  // Only the first mode opens the phone dialog here. skipNextPause is set right
                  // after it is shown.
                  PhoneDialog dialog = new PhoneDialog(MainMIDlet.instance);
                  dialog.show(null, dialog.getDisplay());
                  MainCanvas.skipNextPause = true;
                  break;
               case 1:
                  GameSettings.gameFlag = 0;
                  BallSprite.showBalls = true;
                  WorldMap.getInstance().setIndex(1);
                  MainCanvas.getBattleMenu().setGameMode(1);
                  break;
               case 2:
                  GameSettings.gameFlag = -1;
                  BallSprite.showBalls = false;
                  WorldMap.getInstance().setIndex(2);
                  MainCanvas.getBattleMenu().setGameMode(2);
                  break;
               default:
                  break;
               }

               this.controller.resetGame();
               return 11;
            case 3:
               BallSprite.showBalls = true;
               // Returns 18 instead of starting the game while the first entry of maxLevels is
               // below 12.
               if(WorldMap.getInstance().maxLevels[0] < 12) {
                  return 18;
               }

               this.controller.startGameIntro();
               return 12;
            case 4:
               // Rows 4 and 9 both return 10. They differ only in the exitPhase value set on the
               // controller, 1 or 0.
               this.controller.exitPhase = 1;
               return 10;
            case 5:
               return 4;
            case 6:
               return 5;
            case 7:
               return 7;
            case 8:
               return 9;
            case 9:
               this.controller.exitPhase = 0;
               return 10;
            default:
               break;
            }
         } else if(this.controller.isKeyHeld(8200)) {
            this.controller.playSoundIfEnabled(518);
            // Held keys start a scroll. Because input is blocked until the scroll commits, holding
            // a key moves one item every seven frames.
            scrolling = true;
            scrollStep = 0;
            scrollDirection = 0;
         } else if(this.controller.isKeyHeld(16896)) {
            this.controller.playSoundIfEnabled(518);
            scrolling = true;
            scrollStep = 0;
            scrollDirection = 1;
         } else {
            this.controller.isKeyPressed(1048576);
         }

         return -1;
      }

      return this.processInput();
   }

   public void releaseImages() {
      // Drops the menu reel images. loadMenuImages reloads each array that is null.
      boxImages = null;
      shanImages = null;
      labelImages = null;
      focusLabelImages = null;
      System.gc();
   }

   /**
    * Enters screen 0. If soundImage is null it loads the name and title images. While the intro is
    * pending it copies the title into titlePixels and sets soundImage to null. It also copies
    * open0 into openPixels and keeps open1 as an Image. Any exception is swallowed, which can
    * leave these fields null.
    */
   public void loadIntroImages() {
      frameCounter = 0;
      this.screenState = 0;
      frameCounter = 0;

      try {
         // If soundImage is already loaded, the title buffer is not rebuilt.
         if(soundImage == null) {
            nameImage = ImageLoader.load("name.png");
            soundImage = ImageLoader.load("sound.png");
            if(this.introActive) {
               // The buffer is width times height of the image. The drawRGB calls read it with a
               // scan length of 320, so the image is expected to be 320 wide.
               int[] pixels = new int[soundImage.getWidth() * soundImage.getHeight()];
               soundImage.getRGB(pixels, 0, soundImage.getWidth(), 0, 0, soundImage.getWidth(), soundImage.getHeight());
               titlePixels = pixels;
               soundImage = null;
            }
         }

         if(openImages == null && this.introActive) {
            openImages = new Image[2];
            openImages[0] = ImageLoader.load("open0.png");
            int[] pixels = new int[openImages[0].getWidth() * openImages[0].getHeight()];
            openImages[0].getRGB(pixels, 0, openImages[0].getWidth(), 0, 0, openImages[0].getWidth(), openImages[0].getHeight());
            openPixels = pixels;
            // Only the pixel copy of open0 is kept, so the Image is released before open1 is
            // loaded.
            openImages[0] = null;
            System.gc();
            openImages[1] = ImageLoader.load("open1.png");
         }

         if(this.introActive) {
            this.controller.playSoundIfEnabled(261);
         }
      } catch (Exception e) {
      }

   }

   /**
    * Enters screen 1 and resets the menu selection to 0. Each image group is loaded only if it is
    * null, so after releaseImages a second call reloads everything.
    */
   public void loadMenuImages() {
      frameCounter = 0;
      this.screenState = 1;
      selectedIndex = 0;
      frameCounter = 0;

      try {
         if(nameImage == null) {
            nameImage = ImageLoader.load("name.png");
         }

         if(soundImage == null) {
            soundImage = ImageLoader.load("sound.png");
         }

         // focusLabelImages is created in the same block, so the check on labelImages also covers
         // it.
         if(labelImages == null) {
            labelImages = new Image[menuNames.length];
            focusLabelImages = new Image[menuNames.length];

            for(int i = 0; i < menuNames.length; ++i) {
               labelImages[i] = ImageLoader.load(menuNames[i] + "B.png");
               focusLabelImages[i] = ImageLoader.load(menuNames[i] + ".png");
            }
         }

         if(boxImages == null) {
            boxImages = new Image[2];

            for(int i = 0; i < boxImages.length; ++i) {
               // Loads box00.png and box01.png. Index 1 is the focused frame used by drawReels.
               boxImages[i] = ImageLoader.load("box0" + i + ".png");
            }
         }

         if(shanImages == null) {
            shanImages = new Image[4];

            for(int i = 0; i < shanImages.length; ++i) {
               // The files are numbered from 1, shan1 to shan4, while array indices start at 0.
               shanImages[i] = ImageLoader.load("shan" + (i + 1) + ".png");
            }
         }
      } catch (Exception e) {
      }

   }

   public void enterSaveScreen() {
      this.screenState = 4;
      this.loadCommonImages();
      this.setTitle(GameText.TITLE_SAVE);
      // Both branches build the same list.
      if(Flags.phoneNumber == "") {
         this.buildMenuItems(GameText.SAVE_PROMPT, GameRecords.getPhoneHint());
      } else {
         this.buildMenuItems(GameText.SAVE_PROMPT, GameRecords.getPhoneHint());
      }

      subPanel = 0;
      this.inputIndex = 0;
      this.inputLocked = false;
      // The input cursor and the text start 10 pixels right of row 1's left edge.
      this.cursorX = this.menuItems[1].posX + 10;
      this.inputX = this.menuItems[1].posX + 10;
      this.digitCount = 0;

      for(int i = 0; i < this.digitBuffer.length; ++i) {
         // The value -1 marks each slot as empty. digitCount restarts at 0 alongside it.
         this.digitBuffer[i] = -1;
      }

   }

   public void enterLoadScreen() {
      this.screenState = 4;
      this.loadCommonImages();
      this.setTitle(GameText.TITLE_SAVE);
      this.buildMenuItems(GameText.LOAD_PROMPT, GameRecords.getPhoneHint());
   }

   public void enterOptionsScreen() {
      this.screenState = 3;
      this.loadCommonImages();
      switch(this.menuMode) {
      case 0:
         this.setTitle(GameText.TITLE_OPTIONS);
         break;
      case 1:
         this.setTitle(GameText.TITLE_HELP);
         break;
      default:
         break;
      }

      // screenState is already 3 at this point, so buildMenuItems never reads the null checked
      // array.
      this.buildMenuItems(GameText.OPTION_ITEMS, null);
   }

   public void enterModeScreen() {
      this.screenState = 2;
      // The title and the body both use the chosen selectedIndex.
      this.setTitle(GameText.OPTION_ITEMS[selectedIndex]);
      // Unlike most enter methods this one skips loadCommonImages. drawBook still loads bookImage
      // if it is missing.
      switch(this.menuMode) {
      case 0:
         // The mapping keeps 0 and 1 and sends every other index to 3; for example, 2 gives 3.
         // selectedIndex is reset to 0 once the body is chosen.
         this.setBody(GameRecords.getBodyA(selectedIndex < 2?selectedIndex:3));
         selectedIndex = 0;
         break;
      case 1:
         // In menuMode 1 the selection is not reset, so returning to the list keeps the previous
         // row.
         this.setBody(GameRecords.getBodyB(selectedIndex < 2?selectedIndex:3));
         break;
      default:
         break;
      }

   }

   public void enterHelpScreen() {
      this.screenState = 3;
      this.loadCommonImages();
      this.setTitle(GameText.TITLE_HELP_PAGE);
      this.buildMenuItems(GameText.HELP_ITEMS, null);
   }

   public void enterAboutScreen() {
      this.screenState = 2;
      // selectedIndex comes from the help list built by enterHelpScreen, so it indexes HELP_ITEMS
      // and HELP_BODIES in the same order.
      this.setTitle(GameText.HELP_ITEMS[selectedIndex]);
      this.setBody(GameText.HELP_BODIES[selectedIndex]);
   }

   public void enterInfoScreen() {
      this.screenState = 2;
      this.loadCommonImages();
      this.setTitle(GameText.ABOUT_TITLE);
      this.setBody("\u6e38\u620f\u540d\u79f0\uff1a\n\u94bb\u77f3\u8ff7\u9635-\u95ea\u7535\u98ce\u66b4\n\u7248\u672c\u53f7\uff1a1.0\n\u53d1\u884c\u5546\uff1a\n\u793a\u4f8b\u53d1\u884c\u5546\n\u5ba2\u670d\u7535\u8bdd\uff1a\n000-00000000\n\u5ba2\u670d\u90ae\u7bb1:\nsupport@publisher.example");
   }

   public void enterQuitScreen() {
      this.screenState = 2;
      this.loadCommonImages();
      this.setTitle(GameText.QUIT_TITLE);
      this.setBody("\u4f60\u786e\u5b9a\u9000\u51fa\u6e38\u620f\u5417?");
   }

   public void enterConfirmScreen() {
      this.screenState = 2;
      this.loadCommonImages();
      this.setTitle(GameText.QUIT_TITLE);
      this.setBody(GameText.CONFIRM_BODY);
   }

   public void setHighScoreMode(boolean showSaveFlag) {
      this.showSaveFlag = showSaveFlag;
      this.screenState = 3;
      this.loadCommonImages();
      this.setTitle(GameText.TITLE_HIGH_SCORE);
      // The flag picks one of two item lists and is also kept in showSaveFlag for the row 3 choice
      // in processInput.
      if(showSaveFlag) {
         this.buildMenuItems(GameText.MODE_TITLE_ON, null);
      } else {
         this.buildMenuItems(GameText.MODE_TITLE_OFF, null);
      }

   }

   public void enterLockedScreen() {
      this.screenState = 2;
      this.loadCommonImages();
      this.setTitle("\u65e0\u5c3d\u6a21\u5f0f");
      this.setBody("\u672a\u89e3\u9501\uff01\n\u5b8c\u6210\u65f6\u95f4\u6a21\u5f0f\u4ee5\u89e3\u9501\u3002");
   }

   private void loadCommonImages() {
      // soundImage is static and shared with the menu. The other four images are per instance and
      // are loaded the first time they are needed.
      if(soundImage == null) {
         soundImage = ImageLoader.load("sound.png");
      }

      if(this.bulletImage == null) {
         this.bulletImage = ImageLoader.load("bullet.png");
      }

      if(this.checkImage == null) {
         this.checkImage = ImageLoader.load("check.png");
      }

      if(this.bookImage == null) {
         this.bookImage = ImageLoader.load("book.png");
      }

      if(this.reflushImage == null) {
         this.reflushImage = ImageLoader.load("reflush.png");
      }

   }

   private void setTitle(String title) {
      // centered above the content box
      int x = BOX_RECT[0] + (BOX_RECT[2] >> 1) - (title == null?0:TITLE_FONT.stringWidth(title) >> 1);
      // The title sits 2 pixels above the box, one font height tall. For a box at y 40 with
      // 20-pixel text, the title starts at y 18.
      int y = BOX_RECT[1] - TITLE_FONT.getHeight() - 2;
      // Centring example: a box at x 40 that is 240 wide, with a title 60 wide, gives x = 40 + 120
      // - 30 = 130. The width reaches the right edge of the screen, 320 - x. A null title keeps a
      // null text.
      this.titleLabel = new MenuItem(TITLE_FONT, title != null?title.toUpperCase():null, false, x, y, 320 - x, TITLE_FONT.getHeight());
   }

   private void setBody(String text) {
      // The body fills the whole content box.
      this.bodyLabel = new MenuItem(NUMBER_FONT, text, true, BOX_RECT[0], BOX_RECT[1], BOX_RECT[2], BOX_RECT[3]);
   }

   /**
    * Builds one row per string, with the first row focused and the shared selectedIndex reset to
    * 0. The check-list case depends on screenState 4, so the caller must set the state first. In
    * that case checked must be non-null and at least as long as items.
    */
   void buildMenuItems(String[] items, boolean[] checked) {
      if(items != null && items.length != 0) {
         boolean isCheckList = this.screenState == 4;

         this.selectedFlags = new boolean[items.length];
         this.checkedFlags = new boolean[items.length];
         this.menuItems = new MenuItem[items.length];
         int indent = 12;
         int iconHeight = 12;
         int height = NUMBER_FONT.getHeight();
         // Rows are at least 12 pixels tall, the icon height. With a 16-pixel font the rows are 16
         // tall, textPadding is 0, and rows start at box top + 0, 16, 32 and so on.
         int rowHeight = Math.max(iconHeight, height);
         int iconPadding = (rowHeight - iconHeight) / 2;
         int textPadding = (rowHeight - height) / 2;

         for(int i = 0; i < items.length; ++i) {
            // Check states are copied only for screen 4. Every other screen leaves all flags
            // false.
            if(isCheckList && checked[i]) {
               this.checkedFlags[i] = true;
            }

            this.menuItems[i] = new MenuItem(NUMBER_FONT, items[i], false, BOX_RECT[0] + indent + 1, BOX_RECT[1] + rowHeight * i + textPadding, BOX_RECT[2] - indent - 1, height);
         }

         this.selectedFlags[0] = true;
         this.menuItems[0].select();
         selectedIndex = 0;
         return;
      }

      // A null or empty list clears all three arrays. The draw and input code test menuItems for
      // null before using them.
      this.selectedFlags = null;
      this.checkedFlags = null;
      this.menuItems = null;
   }

   public void drawBook(Graphics graphics) {
      drawBackground(graphics);
      if(this.bookImage == null) {
         this.bookImage = ImageLoader.load("book.png");
      }

      // Anchor 36 is Graphics.LEFT | BOTTOM, which places the book image flush with the
      // bottom-left corner.
      graphics.drawImage(this.bookImage, 0, 240, 36);
   }

   private void drawPanels(Graphics graphics) {
      graphics.setClip(0, 0, 320, 240);
      graphics.fillRect(0, 0, 320, 240);
      graphics.getClipX();
      graphics.getClipY();
      graphics.getClipWidth();
      graphics.getClipHeight();
      this.drawBook(graphics);
      switch(this.controller.getCurrentState()) {
      case 4:
         // Rebuilding resets focus to row 0, and the lines below then move it to row 1 and open
         // the input panel. The list must have at least two rows.
         if(pendingEnter) {
            if(Flags.phoneNumber != "") {
               this.buildMenuItems(GameText.SAVE_PROMPT, GameRecords.getPhoneHint());
            }

            this.selectedFlags[0] = false;
            this.menuItems[0].deselect();
            this.selectedFlags[1] = true;
            this.menuItems[1].select();
            selectedIndex = 1;
            subPanel = 1;
         }

         pendingEnter = false;
         break;
      default:
         break;
      }

      this.titleLabel.draw(graphics);
      switch(this.screenState) {
      case 2:
         // On controller state 6, menuMode picks the footer: HINT_TOP at 120 for mode 0, or a
         // scroll bar with HINT_BOTTOM at 185 for mode 1.
         this.bodyLabel.draw(graphics);
         if(MainCanvas.currentState == 6 && this.menuMode == 0) {
            this.bodyLabel.drawFooter(graphics, GameRecords.HINT_TOP, 120);
            break;
         }

         if(MainCanvas.currentState == 6 && this.menuMode == 1) {
            this.bodyLabel.drawScrollBar(graphics);
            this.bodyLabel.drawFooter(graphics, GameRecords.HINT_BOTTOM, 185);
         }
         break;
      case 3:
         if(this.menuItems != null) {
            for(int i = 0; i < this.menuItems.length; ++i) {
               this.menuItems[i].draw(graphics);
               if(this.selectedFlags != null) {
                  int markX = this.menuItems[i].posX - 2;
                  this.bulletImage.getWidth();
                  this.bulletImage.getHeight();
                  // The subtraction binds before >>, so this centres the icon in the row. An
                  // itemHeight of 16 and an icon height of 10 give posY + 3. Anchor 24 is RIGHT |
                  // TOP, so the bullet ends 2 pixels left of the text.
                  int markY = this.menuItems[i].posY + (this.menuItems[i].itemHeight - this.bulletImage.getHeight() >> 1);
                  graphics.drawImage(this.bulletImage, markX, markY, 24);
               }
            }
         }
         break;
      case 4:
         if(this.menuItems != null) {
            for(int i = 0; i < this.menuItems.length; ++i) {
               this.menuItems[i].draw(graphics);
               if(this.selectedFlags != null) {
                  if(this.screenState == 4) {
                     // the check image holds two frames side by side; the clip shows one
                     int markX = this.menuItems[i].posX - 2;
                     // The clip runs from markX - halfWidth to markX. Drawn right-anchored at
                     // markX, the image shows its right half, the checked frame. Shifted right by
                     // halfWidth it shows its left half, the unchecked frame.
                     int halfWidth = this.checkImage.getWidth() >> 1;
                     int height = this.checkImage.getHeight();
                     int markY = this.menuItems[i].posY + (this.menuItems[i].itemHeight - this.checkImage.getHeight() >> 1);
                     graphics.setClip(markX - halfWidth, markY, halfWidth, height);
                     switch(this.controller.getCurrentState()) {
                     case 4:
                        switch(i) {
                        case 0:
                           graphics.drawImage(this.checkImage, markX + (this.checkedFlags[i]?0:halfWidth), markY, 24);
                           break;
                        case 1:
                           // In controller state 4, row 1 draws the bullet through the same clip
                           // window and offset instead of a check mark.
                           graphics.drawImage(this.bulletImage, markX + (this.checkedFlags[i]?0:halfWidth), markY, 24);
                           break;
                        default:
                           break;
                        }
                        break;
                     default:
                        graphics.drawImage(this.checkImage, markX + (this.checkedFlags[i]?0:halfWidth), markY, 24);
                        break;
                     }

                     // Restores the full-screen clip so that the soft keys and overlays drawn
                     // later are not cut off.
                     graphics.setClip(0, 0, 320, 240);
                  } else {
                     int markX = this.menuItems[i].posX - 2;
                     this.bulletImage.getWidth();
                     this.bulletImage.getHeight();
                     int markY = this.menuItems[i].posY + (this.menuItems[i].itemHeight - this.bulletImage.getHeight() >> 1);
                     graphics.drawImage(this.bulletImage, markX, markY, 24);
                  }
               }
            }
         }
         break;
      default:
         break;
      }

      switch(this.controller.getCurrentState()) {
      case 5:
         // The options screen (controller state 5) draws extra content depending on menuMode and,
         // in mode 1, on subState: soft keys, the refresh image, the input overlay or a notice.
         switch(this.menuMode) {
         case 0:
            this.controller.drawSoftKey(graphics, 0, 0);
            this.controller.drawSoftKey(graphics, 1, 1);
            break;
         case 1:
            switch(this.subState) {
            case 0:
               graphics.drawImage(this.reflushImage, 0, 240 - this.reflushImage.getHeight(), 0);
               this.controller.drawSoftKey(graphics, 1, 1);
               break;
            case 1:
            case 2:
            case 3:
               if(Flags.overlay.isShowing()) {
                  Flags.overlay.render(graphics);
               }
               break;
            case 4:
               graphics.setColor(16777215);
               // A white band from 120 - h - 5 to 125, where h is the small font height. The text
               // below is drawn centred inside it with its top at 120 - h.
               graphics.fillRect(0, 120 - SMALL_FONT.getHeight() - 5, 320, SMALL_FONT.getHeight() + 10);
               graphics.setColor(0);
               graphics.drawString("\u672a\u8f93\u5165\u624b\u673a\u53f7", 160, 120 - SMALL_FONT.getHeight(), 17);
               break;
            case 5:
               this.controller.drawSoftKey(graphics, 0, 0);
               this.controller.drawSoftKey(graphics, 1, 1);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      default:
         break;
      }

      switch(this.controller.getCurrentState()) {
      case 4:
         switch(subPanel) {
         case 1:
            {
               // The input box is 150x30, starting 2 pixels left of row 1 and just below its text.
               // The entered number is drawn 10 pixels below the box's top edge at inputX.
               int boxX = this.menuItems[1].posX - 2;
               int boxWidth = 150;
               int boxHeight = 30;
               int boxY = this.menuItems[1].posY + (this.menuItems[1].itemHeight - this.checkImage.getHeight() >> 1) + SMALL_FONT.getHeight() + 2;
               graphics.setColor(3355647);
               graphics.drawRect(boxX, boxY, boxWidth, boxHeight);
               switch(subChoice) {
               case 0:
                  if(Flags.phoneNumber != "") {
                     graphics.setColor(16776960);
                     graphics.drawString(Flags.phoneNumber, this.inputX, boxY + 10, 0);
                  }
                  break;
               case 1:
               case 3:
                  if(Flags.overlay.isShowing()) {
                     Flags.overlay.render(graphics);
                  }
                  break;
               case 2:
                  if(Flags.overlay.isShowing()) {
                     Flags.overlay.render(graphics);
                  }

                  if(Flags.phoneNumber != "") {
                     graphics.setColor(16776960);
                     graphics.drawString(Flags.phoneNumber, this.inputX, boxY + 10, 0);
                  }
                  break;
               default:
                  break;
               }
               break;
            }
         default:
            break;
         }
         break;
      default:
         break;
      }

      // Soft keys by controller state. The save panel depends on subPanel and subChoice, and other
      // states draw the left key, the right key or both.
      switch(this.controller.getCurrentState()) {
      case 4:
         switch(subPanel) {
         case 0:
            this.controller.drawSoftKey(graphics, 1, 1);
            break;
         case 1:
            switch(subChoice) {
            case 0:
               if(Flags.phoneNumber == "") {
                  this.controller.drawSoftKey(graphics, 1, 1);
                  break;
               }

               if(this.controller.getCurrentState() != 14) {
                  graphics.drawString("\u4e0a\u4f20\u624b\u673a\u53f7", 0, 240 - SMALL_FONT.getHeight(), 0);
               }

               this.controller.drawSoftKey(graphics, 1, 1);
               break;
            default:
               break;
            }
            break;
         default:
            break;
         }
         break;
      case 6:
      case 8:
      case 9:
      case 16:
      case 18:
         this.controller.drawSoftKey(graphics, 1, 1);
         break;
      case 7:
      case 14:
      case 15:
      case 17:
         this.controller.drawSoftKey(graphics, 0, 0);
         this.controller.drawSoftKey(graphics, 1, 1);
         break;
      case 13:
         this.controller.drawSoftKey(graphics, 0, 0);
         break;
      default:
         break;
      }
   }

   /**
    * Any negative index wraps to the last row, and other values wrap with modulo. With 3 rows, -1
    * gives 2 and 3 gives 0. The flag array and the MenuItem focus are updated together, and
    * nothing changes when the target is already selected.
    */
   public void moveSelection(int index) {
      int target;
      if(index < 0) {
         target = this.menuItems.length - 1;
      } else {
         target = index % this.menuItems.length;
      }

      if(selectedIndex != target) {
         this.selectedFlags[selectedIndex] = false;
         this.menuItems[selectedIndex].deselect();
         selectedIndex = target;
         this.selectedFlags[selectedIndex] = true;
         this.menuItems[selectedIndex].select();
      }

   }

   /**
    * Returns the static selection, which the main menu and every list share.
    */
   int getSelectedIndex() {
      return selectedIndex;
   }

   /**
    * Handles input for screens 2 to 4 and returns a state code, or -1 to stay.
    */
   public int processInput() {
      switch(this.screenState) {
      case 2:
         // On a text body, up and down scroll the body. Confirm acts only in controller state 17,
         // where it sets the record page unless the level is 2 and then returns 3.
         if(this.controller.isKeyHeld(8200)) {
            this.bodyLabel.scrollUp();
         } else if(this.controller.isKeyHeld(16896)) {
            this.bodyLabel.scrollDown();
         } else if(this.controller.isKeyPressed(655424)) {
            if(this.controller.getCurrentState() == 17) {
               if(MainCanvas.getBattleMenu().getLevel() != 2) {
                  GameRecords.pageState = GameRecords.PAGE_DEFAULT;
                  GameRecords.setPage(MainCanvas.getBattleMenu().getStageName(), MainCanvas.getBattleMenu().getLevel());
               }

               return 3;
            }
         } else if(this.controller.isKeyPressed(1048576)) {
            if(this.controller.getCurrentState() == 8) {
               return 7;
            }

            if(this.controller.getCurrentState() == 9) {
               return 3;
            }

            if(this.controller.getCurrentState() == 18) {
               return 3;
            }

            if(this.controller.getCurrentState() == 6) {
               return 5;
            }

            if(this.controller.getCurrentState() == 17) {
               return 13;
            }

            if(this.controller.getCurrentState() == 16) {
               return 15;
            }
         }
         break;
      case 3:
         if(this.menuItems != null && this.menuItems.length > 0) {
            switch(this.controller.getCurrentState()) {
            case 4:
               if(this.controller.isKeyPressed(1048576)) {
                  return 3;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               } else if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 5:
               switch(this.menuMode) {
               case 0:
                  // This key flips menuMode. The switch has already chosen the current case, so
                  // the other mode's handling starts on the next call.
                  if(this.controller.isKeyPressed(98464)) {
                     this.subState = 0;
                     this.setTitle(GameText.TITLE_HELP);
                     this.menuMode = 1;
                  }

                  if(this.controller.isKeyPressed(655424)) {
                     return 6;
                  }

                  if(this.controller.isKeyPressed(8200)) {
                     this.moveSelection(selectedIndex - 1);
                  } else if(this.controller.isKeyPressed(16896)) {
                     this.moveSelection(selectedIndex + 1);
                  }
                  break;
               case 1:
                  if(this.controller.isKeyPressed(98464)) {
                     this.setTitle(GameText.TITLE_OPTIONS);
                     this.menuMode = 0;
                  }

                  switch(this.subState) {
                  case 0:
                     if(this.controller.isKeyPressed(655424)) {
                        if(Flags.phoneNumber == "") {
                           this.subState = 4;
                        } else {
                           // Starts input with code 3, then subState 1 waits until Flags.busy
                           // clears and moves to 2 or 3 depending on AppInit.isInputReady.
                           AppInit.startInput(3);
                           this.subState = 1;
                        }
                     }
                     break;
                  case 1:
                     if(!Flags.busy) {
                        if(AppInit.isInputReady()) {
                           this.subState = 2;
                        } else {
                           this.subState = 3;
                        }
                     }
                     break;
                  case 2:
                     // After a successful input the overlay is dismissed and subState 5 allows
                     // list navigation. A failed attempt, case 3, returns to 0.
                     if(this.controller.isKeyPressed(2097150)) {
                        this.subState = 5;
                        Flags.overlay.dismiss();
                     }
                     break;
                  case 3:
                     if(this.controller.isKeyPressed(2097150)) {
                        this.subState = 0;
                        Flags.overlay.dismiss();
                     }
                     break;
                  case 4:
                     if(this.controller.isKeyPressed(2097150)) {
                        this.subState = 0;
                     }
                     break;
                  case 5:
                     if(this.controller.isKeyPressed(655424)) {
                        return 6;
                     }

                     if(this.controller.isKeyPressed(8200)) {
                        this.moveSelection(selectedIndex - 1);
                     } else if(this.controller.isKeyPressed(16896)) {
                        this.moveSelection(selectedIndex + 1);
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }

               // This check runs after the inner switch, so back works in every subState. It
               // resets both the submode and the mode before returning 3.
               if(this.controller.isKeyPressed(1048576)) {
                  this.subState = 0;
                  this.menuMode = 0;
                  return 3;
               }
               break;
            case 7:
               if(this.controller.isKeyPressed(655424)) {
                  return 8;
               }

               if(this.controller.isKeyPressed(1048576)) {
                  return 3;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               } else if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 13:
               // each case falls through to the next one
               switch(selectedIndex) {
               // When confirm is pressed, the first check it reaches returns. Row 0 gives 12, row
               // 1 gives 14, row 2 gives 15, row 3 gives 12 after clearing progress (or 17 when
               // showSaveFlag is false), and row 4 gives 17.
               case 0:
                  if(this.controller.isKeyPressed(655424)) {
                     return 12;
                  }
               case 1:
                  if(this.controller.isKeyPressed(655424)) {
                     return 14;
                  }
               case 2:
                  if(this.controller.isKeyPressed(655424)) {
                     return 15;
                  }
               case 3:
                  if(this.controller.isKeyPressed(655424)) {
                     if(this.showSaveFlag) {
                        MainCanvas.getBattleMenu().clearProgress();
                        return 12;
                     }

                     return 17;
                  }
               case 4:
                  if(this.controller.isKeyPressed(655424)) {
                     return 17;
                  }
                  break;
               default:
                  break;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               } else if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 14:
               if(this.controller.isKeyPressed(1048576)) {
                  return 13;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               } else if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 15:
               if(this.controller.isKeyPressed(655424)) {
                  return 16;
               }

               if(this.controller.isKeyPressed(1048576)) {
                  return 13;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               } else if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            default:
               break;
            }
         }
         break;
      case 4:
         if(this.menuItems != null && this.menuItems.length > 0) {
            switch(this.controller.getCurrentState()) {
            case 4:
               switch(subPanel) {
               case 0:
                  // Row 0 of the save panel toggles the sound check. The new value is stored in
                  // SettingsStore and saved, and a sound plays only when it is switched on.
                  if(this.controller.isKeyPressed(131136)) {
                     this.checkedFlags[selectedIndex] = !this.checkedFlags[selectedIndex];
                     SettingsStore.soundOn = this.checkedFlags[selectedIndex];
                     if(SettingsStore.soundOn) {
                        this.controller.playSoundIfEnabled(519);
                     }

                     GameRecords.saveOption(GameRecords.OPTION_SOUND, SettingsStore.soundOn);
                  }
                  break;
               case 1:
                  switch(subChoice) {
                  case 0:
                     if(this.controller.isKeyPressed(131136)) {
                        PhoneDialog dialog = new PhoneDialog(MainMIDlet.instance);
                        dialog.show(null, dialog.getDisplay());
                        MainCanvas.skipNextPause = true;
                     }

                     if(Flags.phoneNumber != "" && this.controller.isKeyPressed(524288)) {
                        AppInit.startInput(2);
                        subChoice = 1;
                     }
                     break;
                  case 1:
                     if(AppInit.isInputReady()) {
                        subChoice = 2;
                     } else {
                        subChoice = 3;
                     }
                     break;
                  case 2:
                  case 3:
                     if(this.controller.isKeyPressed(2097150)) {
                        subChoice = 0;
                        Flags.overlay.dismiss();
                     }
                     break;
                  default:
                     break;
                  }
                  break;
               default:
                  break;
               }

               // subPanel follows the row selected before this call's up and down handling, so a
               // move here updates the panel on the next call.
               switch(selectedIndex) {
               case 0:
                  subPanel = 0;
                  break;
               case 1:
                  subPanel = 1;
                  break;
               default:
                  break;
               }

               if(this.controller.isKeyPressed(1048576)) {
                  return 3;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               }

               if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 5:
               if(this.controller.isKeyPressed(1048576)) {
                  return 3;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               }

               if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 7:
               if(this.controller.isKeyPressed(1048576)) {
                  return 3;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               }

               if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            case 14:
               if(this.controller.isKeyPressed(655424)) {
                  // In controller state 14, confirm toggles the check on the focused row and saves
                  // it as the sound option, the same way as save-panel row 0.
                  this.checkedFlags[selectedIndex] = !this.checkedFlags[selectedIndex];
                  SettingsStore.soundOn = this.checkedFlags[selectedIndex];
                  if(SettingsStore.soundOn) {
                     this.controller.playSoundIfEnabled(519);
                  }

                  GameRecords.saveOption(GameRecords.OPTION_SOUND, SettingsStore.soundOn);
               }

               if(this.controller.isKeyPressed(1048576)) {
                  return 13;
               }
               break;
            case 15:
               if(this.controller.isKeyPressed(1048576)) {
                  return 13;
               }

               if(this.controller.isKeyPressed(8200)) {
                  this.moveSelection(selectedIndex - 1);
               }

               if(this.controller.isKeyPressed(16896)) {
                  this.moveSelection(selectedIndex + 1);
               }
               break;
            default:
               break;
            }
         }
         break;
      default:
         break;
      }

      // Every path that did not return a state code ends here, and the screen stays as it is.
      return -1;
   }
}
