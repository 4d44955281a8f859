import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
   public static short[] sinTable = null;
   public static int cameraX2 = 0;
   public static int cameraY2 = 0;
   public static boolean globalFlag;
   public byte phase = 0;
   public Image titleImage = null;
   public Image backgroundImage2 = null;
   public Image backgroundImage3 = null;
   public int canvasHeight;
   public Image cursorImage;
   public Image buttonImage;
   public Image itemImage;
   public Image buttonImage2;
   public Image badgeImage;
   public Image tileImage;
   public Image powerupImage;
   public Image backgroundImage4;
   public Image backgroundImage5;
   public Image canvasImage;
   public Image[] cannonImages;
   public byte[] mapData;
   public SaveData gameSaveData;
   public Slot[] cannons;
   public Grid[] players;
   public ImageLoader imageLoader;
   public Display display;
   public portriss midlet;
   public boolean paused = false;
   public boolean gameOver = false;
   public boolean gameFinished = false;
   public int frameTimer;
   public int previousScreen;
   public int column = 0;
   private Tally[] cards;
   public int boardHeight;
   public int row;
   public int activePlayer;
   public int levelIndex;
   public int hintIndex;
   public boolean painted;
   public boolean pauseRequested = false;
   public boolean painting = false;
   public int[] playerValues = new int[2];
   public int[] playerTotals = new int[2];
   public boolean[] playerFlags = new boolean[2];
   public long startTime;
   public long lastTime;
   public byte[] cacheBytes = null;
   public int cardSkip;
   public int cardWild;
   public int mainMenuIndex;
   public int helpPage;
   public int activePlayer2;
   public int animStep;
   public int menuRow;
   public int gameMode;
   public int difficulty;
   public int gameMenuIndex;
   public static int cameraX;
   public static int cameraY;
   public static int currentPlayer;
   public static int[] health = new int[2];
   public static int[] healthMax = new int[2];
   public static int[] cooldown = new int[2];
   public static int[] posX = new int[2];
   public static int[] posY = new int[2];
   public static boolean pendingUpdate;
   public static int delayFrames;
   public static long roundStartMillis;
   public static boolean debugMode = false;
   public static final int[][] cannonNeighbors;
   public int lineHeight;
   public boolean paused2;
   public int lastScreen;
   public int menuStep;
   public boolean busy;
   public int helpState;

   /**
    * Runs only after hideNotify set busy. Live battle screens are sent to the pause screen (51) so
    * play does not resume by itself; screen 100 restarts the run loop with callSerially.
    */
   public final void showNotify() {
      if(this.busy) {
         this.previousScreen = this.frameTimer;
         switch(this.frameTimer) {
         case 52:
         case 55:
         case 56:
         case 57:
         case 58:
         case 59:
         case 60:
         case 61:
            this.frameTimer = 51;
            this.paused = true;
            break;
         case 100:
            this.display.callSerially(this);
            break;
         default:
         }

         // All hide flags are cleared before the forced repaint so the restored screen draws
         // unpaused.
         this.pauseRequested = false;
         this.busy = false;
         this.paused2 = false;
         this.repaint();
         this.serviceRepaints();
      }

   }

   /**
    * Screens 51, 31, 17, 7 and 50 are left as they are when the canvas is hidden. Every other
    * screen is flagged busy and paused, and its sound is stopped, so that showNotify can restore
    * it.
    */
   public final void hideNotify() {
      if(this.frameTimer == 51) {
         return;
      }

      if(this.frameTimer == 31) {
         return;
      }

      if(this.frameTimer == 17) {
         return;
      }

      if(this.frameTimer == 7) {
         return;
      }

      // Help entered from screens 39, 37 or 36 is told to come back to the game frame (52). These
      // screens still fall through to the pause flags below.
      if(this.frameTimer == 39) {
         this.helpState = 52;
      }

      if(this.frameTimer == 37) {
         this.helpState = 52;
      }

      if(this.frameTimer == 36) {
         this.helpState = 52;
      }

      if(this.frameTimer == 50) {
         return;
      }

      this.paused2 = true;
      this.pauseRequested = true;
      this.paused = true;
      this.busy = true;
      this.stopSound();
   }

   /**
    * Screen dispatcher. frameTimer holds the current screen id; ids with no case paint nothing, so
    * the previous frame stays on screen.
    */
   public final void paint(Graphics graphics) {
      // The painting flag makes a paint that starts while another is running return at once
      // without drawing.
      if(!this.painting) {
         this.painting = true;
         // The font is set on every paint because the drawing helpers measure text against it.
         graphics.setFont(Font.getFont(0, 0, 8));
         switch(this.frameTimer) {
         case 0:
            this.drawCreditsScreen(graphics);
            break;
         case 1:
        	// phase advances once per paint of the intro screen, so the intro animates only as
        	// fast as repaints arrive.
        	++this.phase;
        	this.drawIntro(graphics);
        	break;
         case 2:
            this.drawSoundPrompt(graphics);
            break;
         case 3:
         case 4:
         case 34:
        	this.drawLoading(graphics);
            break;
         case 5:
            this.drawPressKey(graphics);
            break;
         case 6:
            this.drawMainMenu(graphics);
            break;
         case 7:
            this.drawSettings2(graphics);
            break;
         case 8:
            this.drawAbout(graphics);
            break;
         case 17:
            this.drawHelp(graphics);
            break;
         case 18:
            this.drawModeMenu(graphics);
            break;
         case 19:
            this.drawContinueMenu(graphics);
            break;
         case 20:
            this.drawRecords(graphics);
            break;
         case 21:
            this.drawEraseRecordConfirm(graphics);
            break;
         case 23:
            this.drawBattleMenu(graphics);
            break;
         case 24:
            this.drawSettings(graphics);
            break;
         case 25:
            this.drawRanking(graphics);
            break;
         case 30:
            this.drawDifficulty(graphics);
            break;
         case 31:
            this.drawMessage(graphics);
            break;
         case 33:
            this.drawMissionStart(graphics);
            break;
         case 35:
            this.drawCannonPanel(graphics);
            break;
         case 36:
            this.drawBattlePanel(graphics);
            break;
         case 37:
            this.drawItemPanel(graphics);
            break;
         case 38:
            this.drawItemPreview2(graphics);
            break;
         case 39:
            this.paintHelp(graphics);
            break;
         case 41:
            this.drawBackground(graphics);
            break;
         case 43:
            this.drawLevelUpScreen(graphics);
            break;
         case 45:
            this.drawResultScreen(graphics);
            break;
         case 46:
            this.drawRestartConfirm(graphics);
            break;
         case 47:
            this.drawProgressStats(graphics);
            break;
         case 50:
            this.drawMenu(graphics);
            break;
         case 51:
            this.drawPause(graphics);
            break;
         case 52:
         case 56:
         case 57:
         case 58:
         case 59:
            this.drawGameFrame(graphics);
            break;
         case 55:
            // Item preview is shown only when player 1 still holds cards and player 1 is not a
            // human picking by hand: single-player mode, or two-player mode with the saved mode
            // flag set to 1.
            if(this.cards[currentPlayer].count > 0 && currentPlayer == 1 && (this.gameMode == 0 || this.gameMode == 1 && this.gameSaveData.mode == 1)) {
               this.drawItemPreview(graphics);
            } else {
               this.drawCharge(graphics);
            }
            break;
         case 60:
            this.drawBattle(graphics);
            break;
         case 61:
            this.drawTargets(graphics);
            break;
         case 62:
            this.drawScore(graphics);
            break;
         case 63:
            this.drawExplosion(graphics);
         }

         this.painting = false;
      }

   }

   /**
    * Fills a fixed 128x128 area, as every full-screen repaint in this class does, so the layout
    * assumes a 128x128 display.
    */
   public final void drawCreditsScreen(Graphics graphics) {
      graphics.setColor(1187904);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(6583743);
      graphics.drawString("\u611f\u8c22\u60a8\u4f7f\u7528\u6211\u4eec\u7684", 11, 9, 20);
      graphics.drawString("\u6e38\u620f\uff0c\u5982\u679c\u60a8\u6709\u4efb", 11, 22, 20);
      graphics.drawString("\u4f55\u597d\u7684\u5efa\u8bae\uff0c\u8bf7\u8054", 11, 35, 20);
      graphics.drawString("\u7cfb\u6211\u4eec\uff1a", 11, 48, 20);
      graphics.drawString("\u84dd\u6d77\u5de5\u4f5c\u5ba4", 64, 61, 17);
      graphics.drawString("000-12345678", 64, 74, 17);
      graphics.drawString("\u8c22\u8c22\uff01", 64, 87, 17);
      graphics.setColor(16777215);
      graphics.drawLine(0, 108, 128, 108);
      graphics.drawString("\u9000\u51fa", 125, 125, 40);
   }

   private void drawSoundPrompt(Graphics graphics) {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(0, 0, 128, 128);
      graphics.setColor(255, 255, 255);
      graphics.drawString("\u662f\u5426\u5f00\u542f\u58f0\u97f3\uff1f", 64, 64, 17);
      graphics.drawString("\u662f", 3, 125, 36);
      graphics.drawString("\u5426", 125, 125, 40);
   }

   public final void exitGame() {
      try {
         this.midlet.notifyDestroyed();
      } catch (Exception e) {
         ;
      }

   }

   private void returnToMainMenu(int event) {
      this.frameTimer = 6;
      this.releaseBattleImages();
      this.repaintRegion(0, 0, 128, 128);
   }

   /**
    * Main menu. The keys '1' to '6' (codes 49 to 54) pick entries 0 to 5 directly, and select or
    * OK uses the highlighted entry.
    */
   public final void handleMenuKey(int event) {
      switch(event) {
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
      case 52:
      case 53:
      case 54:
         if(event != -5 && event != -6) {
            this.mainMenuIndex = event - 49;
         }

         if(this.mainMenuIndex == 0) {
            this.stopSound();
            this.frameTimer = 18;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 1) {
            this.stopSound();
            this.frameTimer = 17;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 2) {
            this.stopSound();
            this.frameTimer = 7;
            this.menuRow = 0;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 3) {
            this.stopSound();
            this.frameTimer = 25;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.mainMenuIndex == 4) {
            this.stopSound();
            this.frameTimer = 8;
            this.activePlayer2 = 0;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         // Entry 5 has no screen of its own. It switches to screen 0 and restarts the serial run
         // loop.
         this.frameTimer = 0;
         this.display.callSerially(this);
         return;
      case -2:
         this.stopSound();
         // Up and down wrap the index within 0 to 5.
         ++this.mainMenuIndex;
         if(this.mainMenuIndex == 6) {
            this.mainMenuIndex = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         this.stopSound();
         --this.mainMenuIndex;
         if(this.mainMenuIndex == -1) {
            this.mainMenuIndex = 5;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
      }
   }

   /**
    * Reads a packed resource and returns 1 when all four images decode, or 0 for null data or an
    * image that fails. The map bytes are copied before any image is decoded.
    */
   private int drawImagesFromBytes(Graphics graphics, byte[] data) {
      int[] imageSizes = new int[4];
      int imageCount = 1;
      if(data == null) {
         return 0;
      }

      if(this.mapData == null) {
         // The map buffer is allocated once and reused for every later resource.
         this.mapData = new byte[4144];
      }

      // 16-byte header of four little-endian image sizes, then the map data, then the images
      System.arraycopy(data, 16, this.mapData, 0, 4144);

      for(int i = 0; i < 4; ++i) {
         // Sizes are little-endian. Bytes 10 02 00 00 give 0x0210, which is 528.
         imageSizes[i] = (data[i * 4 + 3] & 255) << 24 | (data[i * 4 + 2] & 255) << 16 | (data[i * 4 + 1] & 255) << 8 | data[i * 4] & 255;
      }

      // 4160 is the 16-byte header plus the 4144 map bytes, so the first image starts right after
      // the map.
      int offset = 4160;

      for(int i = 0; i < 4; ++i) {
         Image image;
         if((image = Image.createImage(data, offset, imageSizes[i])) == null) {
            imageCount = 0;
            break;
         }

         offset += imageSizes[i];
         // The images are drawn side by side, 74 pixels apart, starting at x 0.
         this.drawImageSafe(graphics, image, 74 * i, 0, 20);
      }

      // The byte array and decoded images can be large, so the collector is asked to run before
      // returning.
      System.gc();
      return imageCount;
   }

   /**
    * Difficulty runs from 0 to 2 and wraps. Confirming writes it as the selected profile's rank
    * and resets that profile's progress.
    */
   public final void handleDifficultyKey(int event) {
      switch(event) {
      case -7:
         this.frameTimer = 20;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
         if(event != -5 && event != -6) {
            this.difficulty = event - 49;
         }
         this.menuStep = 30;
         this.gameSaveData.profiles[this.gameSaveData.selected].rank = this.difficulty;
         this.gameSaveData.profiles[this.gameSaveData.selected].progress = 0;
         // At the hardest difficulty all three powers start at 2.
         if(this.difficulty == 2) {
            this.gameSaveData.profiles[this.gameSaveData.selected].powers[0] = 2;
            this.gameSaveData.profiles[this.gameSaveData.selected].powers[1] = 2;
            this.gameSaveData.profiles[this.gameSaveData.selected].powers[2] = 2;
         }

         // The profile is saved before the mission-start screen (33) so a quit there keeps the new
         // rank.
         this.gameSaveData.saveData();
         this.paused = true;
         this.frameTimer = 33;
         this.activePlayer2 = 0;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
         ++this.difficulty;
         if(this.difficulty == 3) {
            this.difficulty = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         --this.difficulty;
         if(this.difficulty == -1) {
            this.difficulty = 2;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }
   }

   private void drawDialog(Graphics graphics, int dialogIndex) {
      String[][] texts = new String[][]{{"\u4f60\u60f3", "\u91cd\u65b0\u5f00\u59cb\u5417?", "1.\u662f    2.\u5426", ""}, {"\u91cd\u65b0\u5f00\u59cb", "\u8bb0\u5f55\u5c06\u88ab\u5220\u9664", "1.\u662f    2.\u5426", ""}};
      int offset = 0;
      int counter = 0;
      this.paintFrame(graphics);
      graphics.setColor(255, 255, 255);

      // The fourth line, the one drawn last, is pushed 5 pixels further down to separate it from
      // the text above.
      for(int i = 0; i < 4; ++i) {
         if(i == 3) {
            counter = 5;
         }

         graphics.drawString(texts[dialogIndex][i], 64, 21 + (this.lineHeight + 5) * i + counter, 17);
      }

   }

   private void drawEraseRecordConfirm(Graphics graphics) {
      this.drawDialog(graphics, 1);
   }

   private void drawRestartConfirm(Graphics graphics) {
      this.drawDialog(graphics, 0);
   }

   public final void handleConfirmKey(int event) {
      switch(event) {
      case 49:
         this.frameTimer = 33;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case 50:
         this.paused = false;
         this.frameTimer = 19;
         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }
   }

   private void handleFinishedLevel(int event) {
      switch(event) {
      case -6:
      case -5:
         // A progress of 20 means the campaign is complete, and leads to the stats screen (47)
         // instead of the next mission.
         if(this.gameSaveData.profiles[this.levelIndex].progress == 20) {
            this.frameTimer = 47;
         } else {
            this.frameTimer = 33;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }
   }

   /**
    * After a battle in single-player mode, the player wins only while health[0] is above 0. A win
    * raises the profile's progress by one before the next screen is chosen.
    */
   public final void handleModeKey(int event) {
      if(event == -5 || event == -6) {
         if(this.gameMode == 0) {
            if(health[0] > 0) {
               SaveData levelProfile = this.gameSaveData;
               levelProfile.profiles[this.levelIndex].progress++;
               // A hintIndex different from the stored level goes to the level-up screen (43)
               // first.
               if(this.hintIndex != this.gameSaveData.profiles[this.levelIndex].level) {
                  this.frameTimer = 43;
               } else if(this.gameSaveData.profiles[this.levelIndex].progress == 20) {
                  this.frameTimer = 47;
               } else {
                  this.frameTimer = 33;
               }

               this.repaintRegion(0, 0, 128, 128);
               return;
            }

            // A loss offers the restart prompt (46).
            this.frameTimer = 46;
            this.activePlayer2 = 0;
            this.paused = false;
         } else {
            this.frameTimer = 23;
            this.activePlayer2 = 0;
            this.paused = false;
         }

         this.repaintRegion(0, 0, 128, 128);
      }

   }

   /**
    * Builds each player's plan list from its cannon slots. Entry 0 is a fixed -1 and total starts
    * at 1 for it. Each filled slot adds 2 to total and raises the values of its two neighbours in
    * cannonNeighbors.
    */
   private void initCannonPlans() {
      if(this.players != null) {
         if(this.players[0] != null) {
            this.players[0] = null;
         }

         if(this.players[1] != null) {
            this.players[1] = null;
         }

         this.players = null;
      }

      this.players = new Grid[2];

      int p;
      int i;
      for(p = 0; p < 2; ++p) {
         this.players[p] = new Grid();
      }

      for(p = 0; p < 2; ++p) {
         for(i = 0; i < portriss.planCount; ++i) {
            this.players[p].values[i] = 0;
            this.players[p].weights[i] = -1;
         }

         this.players[p].total = 1;
         this.players[p].values[0] = -1;
         this.players[p].count = 0;
      }

      for(p = 0; p < 2; ++p) {
         for(i = 0; i < portriss.cannonSlotCount; ++i) {
            int cannonType;
            // A slot value of -1 means empty and adds nothing.
            if((cannonType = this.cannons[p].values[i]) != -1) {
               // Neighbours of the cannon in use get 4 and neighbours of other cannons get 1, so
               // the active cannon weighs four times as much.
               if(cannonType == this.cannons[p].used) {
                  this.players[p].values[cannonNeighbors[0][cannonType]] += 4;
                  this.players[p].values[cannonNeighbors[1][cannonType]] += 4;
               } else {
                  this.players[p].values[cannonNeighbors[0][cannonType]]++;
                  this.players[p].values[cannonNeighbors[1][cannonType]]++;
               }

               this.players[p].total += 2;
            }
         }
      }

   }

   private void initRounds() {
      if(this.cards != null) {
         if(this.cards[0] != null) {
            this.cards[0] = null;
         }

         if(this.cards[1] != null) {
            this.cards[1] = null;
         }

         this.cards = null;
      }

      this.cards = new Tally[2];

      int i;
      for(i = 0; i < 2; ++i) {
         this.cards[i] = new Tally();
      }

      // In single-player mode the human takes the profile's three powers and the opponent gets
      // rank/2+1 of each. Rank 0 or 1 gives 1, and rank 2 gives 2. In two-player mode both sides
      // get 1 of each.
      if(this.gameMode == 0) {
         for(i = 0; i < 3; ++i) {
            this.cards[0].values[i] = this.gameSaveData.profiles[this.gameSaveData.selected].powers[i];
            this.cards[1].values[i] = this.gameSaveData.profiles[this.gameSaveData.selected].rank / 2 + 1;
         }

      } else {
         for(i = 0; i < 2; ++i) {
            for(int j = 0; j < 3; ++j) {
               this.cards[i].values[j] = 1;
            }
         }

      }
   }

   private void loadCannonImage(int cannonIndex) {
      int cannonType;
      // Types above 3 fall back to type 2. Type 0 loads /cannon_01.png.
      if((cannonType = this.cannons[cannonIndex].used) > 3) {
         cannonType = 2;
      }

      String path = (new StringBuffer("/cannon_0")).append(cannonType + 1).append(".png").toString();
      this.cannonImages[cannonIndex] = this.imageLoader.loadImage(path);
   }

   /**
    * Both slots are cleared before loading so a failed load leaves null, not the old image.
    */
   private void loadCannonImages() {
      if(this.cannonImages == null) {
         this.cannonImages = new Image[2];
      }

      int p;
      for(p = 0; p < 2; ++p) {
         this.cannonImages[p] = null;
      }

      for(p = 0; p < 2; ++p) {
         this.loadCannonImage(p);
      }

   }

   /**
    * Order matters. Plans read the chosen cannons and rounds read the profile, and both must exist
    * before the game frame (52) first paints.
    */
   private void startRound() {
      this.centerCameraOn(0);
      this.initCannonPlans();
      this.initRounds();
      roundStartMillis = System.currentTimeMillis();
      this.frameTimer = 52;
      this.paused = false;
      pendingUpdate = true;
      this.repaintRegion(0, 0, 128, 128);
   }

   /**
    * The plan grid is 4 columns wide. Left and right step by one, and up and down step by a row.
    */
   private void handlePlanKey(int event) {
      switch(event) {
      case -7:
      case 35:
         this.frameTimer = 52;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
         // Bomb images are reloaded only when the chosen weight really changes.
         if(this.players[currentPlayer].count != this.players[currentPlayer].weights[this.activePlayer2]) {
            this.players[currentPlayer].count = this.players[currentPlayer].weights[this.activePlayer2];
            this.releaseBombImages();
            this.loadBombImage();
         }

         this.frameTimer = 52;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -4:
         if(this.activePlayer2 < this.players[currentPlayer].total - 1) {
            ++this.activePlayer2;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -3:
         if(this.activePlayer2 != 0) {
            --this.activePlayer2;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -2:
         // Down moves only when a lower row exists and is then clamped to the last entry. With
         // total 7 and index 2, 2+4=6 is kept. With index 3, 7 is clamped to 6.
         if(this.activePlayer2 / 4 < (this.players[currentPlayer].total - 1) / 4) {
            this.activePlayer2 += 4;
            if(this.activePlayer2 > this.players[currentPlayer].total - 1) {
               this.activePlayer2 = this.players[currentPlayer].total - 1;
            }

            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -1:
         if(this.activePlayer2 / 4 != 0) {
            this.activePlayer2 -= 4;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
      }

   }

   private void drawItemPreview2(Graphics graphics) {
	  this.drawShotLayer(graphics);
      this.drawWorld(graphics);
      int x = posX[currentPlayer] + 7 - cameraX;
      int y = posY[currentPlayer] + 6 - cameraY;
      if(this.itemImage == null) {
         this.itemImage = this.imageLoader.loadImage("/item.png");
      }

      this.drawClippedImage(graphics, this.itemImage, x - 5, y, 13, 13, 52, 0);
   }

    /**
     * Blocks the calling thread for the whole animation. Higher speed settings shorten every
     * sleep: 300 - 100*speed before the animation and 500 - 200*speed per frame, four frames in
     * all.
     */
    private void playExplosion() {
      this.frameTimer = 52;
      this.repaintRegion(0, 0, 128, 128);
      this.sleepMillis(300 - this.gameSaveData.speed * 100);
      this.frameTimer = 38;
      debugMode = true;
      this.animStep = 0;

      while(this.animStep < 4) {
         this.repaintRegion(posX[currentPlayer] + 7 - cameraX - 12, posY[currentPlayer] + 6 - cameraY - 12, 24, 24);
         this.sleepMillis(500 - this.gameSaveData.speed * 200);
         ++this.animStep;
      }

      // Uses up one of the chosen card. This needs count to be at least 1, since count is stored
      // as index + 1.
      this.cards[currentPlayer].values[this.cards[currentPlayer].count - 1]--;
      int[] playerHealth = health;
      // Heals a fifth of maximum health, capped at the maximum. With a maximum of 100 and health
      // 90, the result is 100 and not 110.
      playerHealth[currentPlayer] += healthMax[currentPlayer] / 5;
      if(health[currentPlayer] > healthMax[currentPlayer]) {
         health[currentPlayer] = healthMax[currentPlayer];
      }

      this.cards[currentPlayer].count = this.cardSkip;
      this.frameTimer = 52;
      this.repaintRegion(0, 0, 128, 128);
   }

   private void handleShotKey(int keyCode) {
      switch(keyCode) {
      case -7:
      case 42:
         this.cards[currentPlayer].count = this.cardSkip;
         this.frameTimer = 52;
         this.repaintRegion(0, 0, 128, 128);
         break;
      case -6:
      case -5:
         // count is stored as the weight + 1, the same value compared with cardWild and used above
         // as index + 1.
         this.cards[currentPlayer].count = this.cards[currentPlayer].weights[this.activePlayer2] + 1;
         if(this.cards[currentPlayer].count == this.cardWild) {
            // With debugMode on, a message screen is shown instead of the animation, and
            // playExplosion sets debugMode on.
            if(debugMode) {
               this.previousScreen = this.frameTimer;
               this.showLevelMessage(10);
            } else {
               this.playExplosion();
            }
         } else {
            this.frameTimer = 52;
            this.repaintRegion(0, 0, 128, 128);
         }
         break;
      case -4:
         if(this.activePlayer2 < this.cards[currentPlayer].total - 1) {
            ++this.activePlayer2;
            this.repaintRegion(0, 0, 128, 128);
         }
         break;
      case -3:
         if(this.activePlayer2 != 0) {
            --this.activePlayer2;
            this.repaintRegion(0, 0, 128, 128);
         }
      }

   }

   /**
    * In two-player mode each player picks in turn. Both cooldowns are set to 25 on every pick, and
    * the round starts after player 1 picks. In single-player mode only cannons[0] is set and the
    * round starts at once.
    */
   private void handleCannonSelectKey(int event) {
      switch(event) {
      case -6:
      case -5:
      case 53:
         if(this.gameMode == 1) {
            this.cannons[this.activePlayer].used = this.cannons[this.activePlayer].values[this.activePlayer2];

            int p;
            for(p = 0; p < 2; ++p) {
               cooldown[p] = 25;
            }

            if(this.activePlayer == 1) {
               this.releaseHoleImage();
               this.loadCannonImages();
               this.startRound();
            } else {
               ++this.activePlayer;
               this.repaintRegion(0, 0, 128, 128);
            }

            return;
         }

         this.cannons[0].used = this.cannons[this.activePlayer].values[this.activePlayer2];
         this.releaseHoleImage();
         this.loadCannonImages();
         this.startRound();
         return;
      case -4:
         if(this.activePlayer2 < this.cannons[currentPlayer].capacity - 1) {
            ++this.activePlayer2;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
         break;
      case -3:
         if(this.activePlayer2 != 0) {
            --this.activePlayer2;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }
      }

   }

   private void handleCancelKey(int event) {
      if(event == -5 || event == -6) {
         this.startGame();
      } else if(event == -7) {
         this.frameTimer = 19;
         this.repaintRegion(0, 0, 128, 128);
      }

   }

   /**
    * Help pages 0 to 2 wrap around.
    */
   public final void handleOptionKey(int event) {
      if(event != -5 && event != -7 && event != -6) {
         if(event == -3) {
            --this.helpPage;
            if(this.helpPage < 0) {
               this.helpPage = 2;
            }

            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(event == -4) {
            ++this.helpPage;
            if(this.helpPage > 2) {
               this.helpPage = 0;
            }

            this.repaintRegion(0, 0, 128, 128);
            return;
         }
      } else {
         // Help opened from play (52 or 60) or from the in-game menu returns to the in-game menu
         // (50) and frees the map image. Otherwise it returns to the main menu.
         if(this.previousScreen == 52 || this.previousScreen == 60 || this.lastScreen == 50) {
            this.releaseMapImage();
            this.frameTimer = 50;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         this.frameTimer = 6;
         this.repaintRegion(0, 0, 128, 128);
      }

   }

   public final void handleGameModeKey(int event) {
      switch(event) {
      case -7:
         this.frameTimer = 6;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
         if(event != -5 && event != -6) {
            this.gameMode = event - 49;
         }

         if(this.gameMode == 0) {
            // Continue (index 1) is preselected when any of the three profiles is started but not
            // finished (progress below 20).
            if(this.gameSaveData.profiles[0].started != 0 && this.gameSaveData.profiles[0].progress != 20 || this.gameSaveData.profiles[1].started != 0 && this.gameSaveData.profiles[1].progress != 20 || this.gameSaveData.profiles[2].started != 0 && this.gameSaveData.profiles[2].progress != 20) {
               this.gameMenuIndex = 1;
            } else {
               this.gameMenuIndex = 0;
            }

            this.frameTimer = 19;
         } else {
            this.activePlayer2 = 0;
            this.frameTimer = 23;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
      case -1:
         if(this.gameMode == 1) {
            this.gameMode = 0;
         } else {
            this.gameMode = 1;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
      }
   }

   private void handleSlotSelectKey(int event) {
      switch(event) {
      case 49:
         this.gameSaveData.resetProfile(this.levelIndex);
         this.initRounds();
         this.gameSaveData.saveData();
         this.frameTimer = 30;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case 50:
         this.frameTimer = 20;
         this.repaintRegion(0, 0, 128, 128);
      default:
         return;
      }
   }

   private void handleLoadKey(int event) {
      switch(event) {
      case -7:
         this.frameTimer = 19;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
         if(event != -5 && event != -6) {
            this.levelIndex = event - 49;
         }

         // New game: a started slot first asks before it is erased (21). An empty slot is reset
         // and saved, and then goes to difficulty selection.
         if(this.gameMenuIndex == 0) {
            if(this.gameSaveData.profiles[this.levelIndex].started != 0) {
               this.frameTimer = 21;
               this.repaintRegion(0, 0, 128, 128);
               return;
            }

            this.paused = true;
            this.gameSaveData.resetProfile(this.levelIndex);
            this.initRounds();
            this.gameSaveData.saveData();
            this.frameTimer = 30;
            this.repaintRegion(0, 0, 128, 128);
            return;
         }

         if(this.gameMenuIndex == 1) {
            // Continue: a finished slot or an unstarted slot shows a message instead of loading.
            if(this.gameSaveData.profiles[this.levelIndex].progress == 20) {
               this.previousScreen = this.frameTimer;
               this.showLevelMessage(3);
            } else if(this.gameSaveData.profiles[this.levelIndex].started == 0) {
               this.previousScreen = this.frameTimer;
               this.showLevelMessage(0);
            } else {
               this.paused = true;
               // The selected slot is saved before loading so the choice persists.
               this.gameSaveData.selected = this.levelIndex;
               this.gameSaveData.saveData();
               this.initRounds();
               this.frameTimer = 33;
               this.repaintRegion(0, 0, 128, 128);
            }

            return;
         }
         break;
      case -2:
         ++this.levelIndex;
         if(this.levelIndex == 3) {
            this.levelIndex = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         --this.levelIndex;
         if(this.levelIndex == -1) {
            this.levelIndex = 2;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
         return;
      }

   }

   public final void handlePlayerCountKey(int event) {
      switch(event) {
      case -7:
      case -6:
      case -5:
         this.frameTimer = 6;
         this.repaintRegion(0, 0, 128, 128);
      default:
      }
   }

   public final void handleBackToMenuKey(int event) {
      switch(event) {
      case -7:
         this.frameTimer = 18;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
         this.stopSound();
         if(event != -5 && event != -6) {
            this.gameMenuIndex = event - 49;
         }

         if(this.gameMenuIndex == 0) {
            this.levelIndex = this.gameSaveData.selected;
            this.frameTimer = 20;
         } else if(this.gameMenuIndex == 1) {
            if(this.gameSaveData.profiles[0].started != 0 && this.gameSaveData.profiles[0].progress != 20 || this.gameSaveData.profiles[1].started != 0 && this.gameSaveData.profiles[1].progress != 20 || this.gameSaveData.profiles[2].started != 0 && this.gameSaveData.profiles[2].progress != 20) {
               this.levelIndex = this.gameSaveData.selected;
               this.frameTimer = 20;
            } else {
               // With nothing to continue, a message is shown (31) with a one-frame delay, and
               // previousScreen records where to return.
               this.previousScreen = this.frameTimer;
               this.frameTimer = 31;
               delayFrames = 1;
            }
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
         ++this.gameMenuIndex;
         if(this.gameMenuIndex == 2) {
            this.gameMenuIndex = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -1:
         --this.gameMenuIndex;
         if(this.gameMenuIndex == -1) {
            this.gameMenuIndex = 1;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      default:
      }
   }

   /**
    * Settings rows 0 to 2. Changes stay in memory until the back key saves them.
    */
   private void handleGameKey(int keyCode) {
      switch(keyCode) {
      case -7:
         this.gameSaveData.saveData();
         this.frameTimer = 23;
         this.repaintRegion(0, 0, 128, 128);
         return;
      case -6:
      case -5:
      case 49:
      case 50:
      case 51:
         if(keyCode != -5 && keyCode != -6) {
            this.activePlayer2 = keyCode - 49;
         }

         if(this.activePlayer2 == 0) {
            this.gameSaveData.unlocked = 1 - this.gameSaveData.unlocked;
         } else if(this.activePlayer2 == 1) {
            // This value cycles from 0 to 19.
            ++this.gameSaveData.difficulty;
            if(this.gameSaveData.difficulty == 20) {
               this.gameSaveData.difficulty = 0;
            }
         } else {
            this.gameSaveData.mode = 1 - this.gameSaveData.mode;
         }

         this.repaintRegion(0, 0, 128, 128);
         return;
      case -2:
         ++this.activePlayer2;
         if(this.activePlayer2 == 3) {
            this.activePlayer2 = 0;
         }

         this.repaintRegion(0, 0, 128, 128);
         break;
      case -1:
         --this.activePlayer2;
         if(this.activePlayer2 == -1) {
            this.activePlayer2 = 2;
         }

         this.repaintRegion(0, 0, 128, 128);
      }

   }


}
