import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class BattleCanvas extends FullCanvas implements Runnable {
  public static short[] lookupTable = null;
  public static int frameCounter = 0;
  public static int tickCounter = 0;
  public byte effectState = 0;
  public Image backgroundImage = null;
  public Image bufferImage = null;
  public int battleTopY;
  public Image shellIconImage;
  public Image itemImage;
  public Image terrainImage;
  public Image markerImage;
  public Image shellFourImage;
  public Image shellThreeImage;
  public Image shellTwoImage;
  public Image healthBarImage;
  public Image powerupImage;
  public Image overlayImage;
  public Image explosionImage;
  public Image[] cannonImages;
  public GameState gameState;
  public Slot[] items;
  public Grid[] players;
  public ImageAssets assets;
  public boolean gameOver = false;
  public boolean hudVisible = false;
  public int frameTimer;
  public int previousScreen;
  public int column = 0;
  private Tally[] powerups;
  public int areaLeft;
  public int areaTop;
  public int areaWidth;
  public int areaHeight;
  public boolean needsRepaint;
  public boolean running = false;
  public boolean needsRedraw = false;
  public int[] scores = new int[2];
  public int[] levels = new int[2];
  public boolean[] screenshot = new boolean[2];
  public long lastFrameTime;
  public int cardSkip;
  public int activeState;
  public int cardBlock;
  public int aiHandicap;
  public int helpPage;
  public int loadingProgress;
  public int menuSelection;
  public int loadingSteps;
  public int settingsSelection;
  public int gameMode;
  public int opponentType;
  public int impactState;
  public boolean hideTarget;
  public int savedClipX;
  public int savedClipY;
  public int savedClipWidth;
  public int savedClipHeight;
  public static int cameraX;
  public static int cameraY;
  public static int currentPlayer;
  public static int windStrength;
  public static int cursorOffset;
  public static int windDirection;
  public static int[] health = new int[2];
  public static int[] healthMax = new int[2];
  public static int[] reloadTime = new int[2];
  public static int turnTimer;
  public static int[] cannonFrames = new int[2];
  public static int[] aimAngles = new int[2];
  public static int[] chargeLevel = new int[2];
  public static int[] basePowers = new int[2];
  public static int[] cooldown = new int[2];
  public static int[] hspX = new int[2];
  public static int[] hspY = new int[2];
  public static int[] facingLeft = new int[2];
  public static int effectFrame;
  public static int targetX;
  public static int targetY;
  public static int impactX;
  public static int impactY;
  public static boolean blocked;
  public static boolean turnActive;
  public static boolean charging;
  public static boolean launched;
  public static boolean fired;
  public static boolean viewingMap;
  public static boolean turnFinished;
  public static int damageDealt;
  public static int comboHits;
  public static int messageIndex;
  public Font hudFont;
  public int menuBottom;
  public int groundY;
  public int lineHeight;
  public int lineSpacing;
  public static int[][] aimMarkOffsetX;
  public static int[][] aimMarkOffsetY;

  private void initRound() {
    if (gameMode == 0) {
      levels[0] = gameState.profiles[gameState.selected].level;
      levels[1] = gameState.profiles[gameState.selected].tier;
      opponentType = gameState.profiles[gameState.selected].variant;
      if (gameState.profiles[gameState.selected].tier == 9
          && gameState.profiles[gameState.selected].kind == 0) {
        // Tier 9 with kind 0 raises the opponent to level 19. That raises its health to 400 + 19 *
        // 4 = 476 and its reload time to 119.
        levels[1] = 19;
      }

      if (opponentType == 0) {
        // A higher opponent level gives a smaller handicap. For example, variant 0 at level 10
        // gets 27 - 10 = 17.
        aiHandicap = 27 - levels[1];
      } else if (opponentType == 1) {
        aiHandicap = 19 - levels[1];
      } else {
        aiHandicap = 13 - levels[1];
        // For the third variant the raw value is floored in steps, so it never goes below 0. For
        // example, level 12 gives 13 - 12 = 1, which is below 2 and becomes 2. Level 16 becomes 1,
        // and level 18 or higher becomes 0.
        if (aiHandicap < 2) {
          if (levels[1] >= 18) {
            aiHandicap = 0;
          } else if (levels[1] >= 15) {
            aiHandicap = 1;
          } else {
            aiHandicap = 2;
          }
        }
      }
    } else {
      levels[0] = levels[1] = gameState.difficulty;
      // In versus mode the handicap is only set when versusMode is 1. Otherwise it keeps whatever
      // value it had before.
      if (gameState.versusMode == 1) {
        aiHandicap = 19 - levels[1];
      }
    }

    // Pick random spots until the first tank stands on open ground.
    int groundOffset;
    do {
      // Tank positions are 273 minus a random offset, and the top-left corner is what gets stored.
      // The ground probe below works from that corner.
      hspX[0] = 273 - randomBelow(263);
      hspY[0] = groundY - 13;
      // The probe starts at the tank's centre column (x + 7) and its bottom row (y + 13 - 1). A
      // spot is retried for as long as the probe leaves blocked set.
      groundOffset = findTrajectoryHit(hspX[0] + 7, hspY[0] + 13 - 1, 5);
    } while (blocked);

    // The vertical offset is applied only once an open spot has been found, so the tank's bottom
    // sits on the ground the probe found.
    hspY[0] += groundOffset;

    // The second tank has to stand more than 120 pixels away from the first.
    while (true) {
      hspX[1] = 273 - randomBelow(263);
      hspY[1] = groundY - 13;
      // Candidates within 120 pixels of the first tank are rejected before the ground is probed,
      // so both tests must pass before the loop ends.
      if (hspX[0] - hspX[1] >= -120 && hspX[0] - hspX[1] <= 120) {
        continue;
      }
      groundOffset = findTrajectoryHit(hspX[1] + 7, hspY[1] + 13 - 1, 5);
      if (!blocked) {
        break;
      }
    }
    // The offset from the last probe, the one that passed, is the one applied here.
    hspY[1] += groundOffset;

    // The tanks always face each other. The tank on the right faces left and starts aiming at 135
    // degrees, and the other starts at 45.
    if (hspX[0] > hspX[1]) {
      facingLeft[0] = 1;
      aimAngles[0] = 135;
      facingLeft[1] = 0;
      aimAngles[1] = 45;
    } else {
      facingLeft[0] = 0;
      aimAngles[0] = 45;
      facingLeft[1] = 1;
      aimAngles[1] = 135;
    }

    resetView();

    if (gameMode == 1 && gameState.setupMode == 0) {
      // With setupMode 0 both tank types are chosen at random, so the cannon sprites have to be
      // reloaded to match.
      items[0].used = randomBelow(portriss.tankTypeCount);
      items[1].used = randomBelow(portriss.tankTypeCount);
      loadCannonImages();
    }

    for (int i = 0; i < 2; i++) {
      // updateAimVectors works on currentPlayer, so currentPlayer is set before each call and put
      // back to 0 after the loop.
      currentPlayer = i;
      updateAimVectors();

      chargeLevel[i] = basePowers[i] = 0;

      // Health and reload both grow with level. For example, level 10 gives 440 health and a
      // reload of 110.
      health[i] = healthMax[i] = 400 + levels[i] * 4;
      reloadTime[i] = 100 + levels[i];

      // In versus games with a setupMode other than 0, the cooldown carries over from the previous
      // round.
      if (gameMode == 0 || gameState.setupMode == 0) {
        cooldown[i] = 25;
      }
      screenshot[i] = false;

      if (powerups != null) {
        // A count equal to cardSkip means no item is held. drawStatusBar skips the item icon in
        // that case.
        powerups[i].count = cardSkip;
      }
    }

    launched = false;
    blocked = false;
    fired = false;
    turnActive = true;
    turnFinished = false;

    currentPlayer = 0;
    turnTimer = 0;
    viewingMap = false;
    charging = false;
    effectFrame = 0;
    impactState = 0;
    windStrength = 0;
    cursorOffset = 0;

    // Wind direction is only ever +1 or -1, never 0.
    windDirection = randomBelow(2) == 1 ? 1 : -1;

    damageDealt = 0;
    comboHits = 0;
  }

  public final void drawLoading(Graphics graphics) {
    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 128);
    graphics.setColor(255, 255, 255);

    graphics.drawString("游戏载入中", 64, 44, Graphics.TOP | Graphics.HCENTER);

    // The frame is loadingSteps * 10 + 4 wide and centred on x = 64. The fill grows 10 pixels per
    // step. For example, with 5 steps the frame starts at 37 and is 53 wide, and the fill starts
    // at 39.
    graphics.drawRect(64 - (loadingSteps * 10 + 4) / 2, 69, loadingSteps * 10 + 4 - 1, 12);

    graphics.setColor(64, 216, 0);
    graphics.fillRect(64 - loadingSteps * 10 / 2, 71, 10 * loadingProgress, 9);
  }

  public final void drawAimMarks(Graphics graphics) {
    if (frameTimer == 55 || frameTimer == 60 || frameTimer == 61) {
      return;
    }
    if (!turnActive || blocked || fired || launched) {
      return;
    }
    // No aim marks while the computer is aiming.
    if (gameMode == 0 && currentPlayer == 1) {
      return;
    }
    if (gameMode == 1 && gameState.versusMode == 1 && currentPlayer == 1) {
      return;
    }

    for (int mark = 0; mark < 5; mark++) {
      int markX = hspX[currentPlayer] - cameraX + 7 + aimMarkOffsetX[currentPlayer][mark] - 1;
      int markY = hspY[currentPlayer] - cameraY + 6 + aimMarkOffsetY[currentPlayer][mark] - 1;

      drawImageSafe(graphics, markerImage, markX, markY, Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawTank(Graphics graphics, int player) {
    try {
      drawCulledImage(graphics, cannonImages[player],
          hspX[player] - cameraX, hspY[player] - cameraY,
          cannonImages[player].getWidth() / 6, cannonImages[player].getHeight(),
          facingLeft[player] * cannonImages[player].getWidth() / 2
              + cannonFrames[player] * cannonImages[player].getWidth() / 6,
          0);

      int barX = hspX[player] - cameraX - 3;
      int barY = hspY[player] - cameraY + 13 + 2;
      barY++;

      // The bar is scaled to 20 pixels. For example, 200 of 400 health gives 10. It is kept at
      // least 1 pixel wide so that a living tank always shows a bar.
      int barWidth = health[player] * 20 / healthMax[player];
      if (barWidth == 0) {
        barWidth = 1;
      }

      barX++;

      drawCulledImage(graphics, healthBarImage, barX, barY, barWidth, 2, 0, 2);
    } catch (Exception e) {
      // A tank that cannot be drawn is skipped for this frame.
    }
  }

  private void drawWorld(Graphics graphics) {
    saveClip(graphics);
    // The world is clipped so it never draws over the status bar, which takes the bottom
    // battleTopY rows.
    graphics.setClip(0, 0, 128, 128 - battleTopY);
    for (int player = 0; player < 2; player++) {
      // Tanks with no health are hidden, unless the game is over, in which case both stay visible.
      if (health[player] != 0 || gameOver) {
        drawTank(graphics, player);
      }
    }
    drawAimMarks(graphics);
    restoreClip(graphics);
  }

  public final void drawPause(Graphics graphics) {
    drawGameFrame(graphics);
    if (previousScreen == 60) {
      drawBattle(graphics);
    } else if (previousScreen == 61) {
      drawTargets(graphics);
    }

    graphics.setClip(0, 0, 128, 128);
    int textWidth = hudFont.stringWidth("暂   停");

    graphics.setColor(255, 214, 0);
    graphics.drawRect((128 - textWidth - 20) / 2, (128 - lineHeight - 18) / 2,
        textWidth + 20, lineHeight + 18);
    graphics.setColor(0, 0, 0);
    graphics.fillRect((128 - textWidth - 18) / 2, (128 - lineHeight - 16) / 2,
        textWidth + 19, lineHeight + 17);

    graphics.setColor(255, 255, 255);
    graphics.drawString("暂 停", 64, (128 - lineHeight) / 2, Graphics.TOP | Graphics.HCENTER);

    graphics.setColor(0);
    // The bottom strip is blanked before the status bar is drawn over it.
    graphics.fillRect(0, 128 - battleTopY, 128, 128);

    drawStatusBar(graphics);
  }

  public final void drawMenu(Graphics graphics) {
    String[] entries = { "1. 继续游戏", "2. 游戏帮助", "3. 游戏设置", "4. 游戏菜单", "5. 游戏退出" };

    if (previousScreen == 52) {
      drawGameFrame(graphics);
    } else if (previousScreen == 60) {
      drawBattle(graphics);
    }

    graphics.setClip(0, 0, 128, 128);

    graphics.setColor(255, 214, 0);
    // The menu box holds five rows and its bottom edge sits at menuBottom.
    graphics.drawRect(0, menuBottom - (lineHeight + lineSpacing) * 5, 80,
        (lineHeight + lineSpacing) * 5);

    graphics.setColor(0, 0, 0);
    graphics.fillRect(1, menuBottom - (lineHeight + lineSpacing) * 5 + 1, 79,
        (lineHeight + lineSpacing) * 5 - 1);

    for (int entry = 0; entry < 5; entry++) {
      if (entry == menuSelection) {
        graphics.setColor(255, 214, 0);
      } else {
        graphics.setColor(255, 255, 255);
      }
      graphics.drawString(entries[entry], 5,
          menuBottom - (lineHeight + lineSpacing) * 5 + 3 + (lineHeight + lineSpacing) * entry,
          Graphics.TOP | Graphics.LEFT);
    }
  }

  private void drawGameFrame(Graphics graphics) {
    drawShotLayer(graphics);
    drawHud(graphics);
    if (frameTimer == 52 || frameTimer == 58) {
      drawHud(graphics);
    }
    drawWorld(graphics);
  }

  public final void drawHud(Graphics graphics) {
    // On the computer's turn the HUD is hidden unless hudVisible forces it on.
    if ((gameMode == 0 && currentPlayer == 1
        || gameMode == 1 && gameState.versusMode == 1 && currentPlayer == 1) && !hudVisible) {
      return;
    }

    drawStatusBar(graphics);
  }

  private void drawStatusBar(Graphics graphics) {
    int player;
    // In single player the bar always shows player 0, even during the computer's turn.
    if (gameMode == 1) {
      player = currentPlayer;
    } else {
      player = 0;
    }
    int barTop = 128 - battleTopY;

    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 128 - battleTopY, 128, battleTopY);

    graphics.setColor(16, 16, 16);
    graphics.fillRect(24, 128 - battleTopY, 80, battleTopY);
    graphics.setColor(0, 0, 0);
    graphics.drawRect(24, 128 - battleTopY, 80, battleTopY);

    // The bar is split into three rows: wind at the top, movement in the middle and power at the
    // bottom.
    graphics.drawLine(24, 128 - battleTopY + battleTopY / 3, 104, 128 - battleTopY + battleTopY / 3);
    graphics.drawLine(24, 128 - battleTopY + battleTopY / 3 * 2, 104, 128 - battleTopY + battleTopY / 3 * 2);
    graphics.drawLine(24, 128, 104, 128);

    graphics.setColor(168, 168, 168);
    graphics.drawRect(24, 128 - battleTopY, 80, battleTopY);

    graphics.setColor(111, 104, 80);
    graphics.fillRect(39, 128 - battleTopY + 4, 50, 4);
    graphics.fillRect(39, 128 - battleTopY + 4 + battleTopY / 3, 60, 4);
    graphics.fillRect(39, 128 - battleTopY + 4 + battleTopY / 3 * 2, 60, 4);

    graphics.setColor(0, 0, 0);
    // The tick at x = 64 marks zero wind. Positive wind fills to the right of it.
    graphics.drawLine(64, 128 - battleTopY + 4, 64, 128 - battleTopY + 8);

    graphics.setColor(255, 0, 0);
    graphics.drawString("移", 25, 128 - battleTopY + battleTopY / 3, Graphics.TOP | Graphics.LEFT);
    if (cooldown[player] >= 0) {
      graphics.fillRect(39, 128 - battleTopY + 4 + battleTopY / 3, cooldown[player], 4);
    }

    graphics.drawImage(markerImage, 64 + cursorOffset, barTop + 8, Graphics.TOP | Graphics.LEFT);
    graphics.setColor(0, 216, 255);

    graphics.drawString("风", 25, 128 - battleTopY, Graphics.TOP | Graphics.LEFT);

    if (windStrength > 0) {
      graphics.fillRect(64, 128 - battleTopY + 4, windStrength, 4);
    } else if (windStrength < 0) {
      // Negative wind fills leftward from x = 64, using its absolute value as the width.
      graphics.fillRect(64 + windStrength, 128 - battleTopY + 4, -1 * windStrength, 4);
    }

    graphics.setColor(0, 255, 0);
    graphics.drawString("力", 25, 128 - battleTopY + battleTopY / 3 * 2, Graphics.TOP | Graphics.LEFT);
    graphics.drawImage(markerImage, 35 + basePowers[player], 128 - battleTopY + 8 + battleTopY / 3 * 2,
        Graphics.TOP | Graphics.LEFT);

    graphics.setColor(0, 32, 160);
    graphics.fillRect(0, 128 - battleTopY, 24, battleTopY / 3 * 2);
    graphics.fillRect(105, 128 - battleTopY, 24, battleTopY / 3 * 2);

    int shellType = players[player].count;
    // Shell icons are 13-pixel frames, indexed by the shell type.
    drawClippedImage(graphics, shellIconImage, 110, barTop + 4, 13, 13, shellType * 13, 0);

    if (powerups[player].count != cardSkip) {
      if (itemImage == null) {
        itemImage = assets.loadImage("/item.png");
      }

      // Each item takes 26 pixels of the sheet: a left-facing frame and a right-facing frame. Item
      // count 1 starts at x = 0.
      drawClippedImage(graphics, itemImage, 5, barTop + 4, 13, 13, (powerups[player].count - 1) * 26, 0);
    }
  }

  private void drawItemPreview(Graphics graphics) {
    int previewX = hspX[currentPlayer] - cameraX + 1;
    int previewY = hspY[currentPlayer] - cameraY - 15;

    // Only a column 15 pixels wide and 65 pixels high above the tank is redrawn, so the item
    // preview does not need a full repaint.
    graphics.setClip(previewX, previewY - 50, 15, 65);
    drawShotLayer(graphics);
    drawWorld(graphics);

    if (itemImage == null) {
      itemImage = assets.loadImage("/item.png");
    }

    if (powerups[currentPlayer].count == activeState) {
      drawCulledImage(graphics, itemImage, previewX, previewY, 13, 13, facingLeft[currentPlayer] * 13, 0);
    } else if (powerups[currentPlayer].count == cardBlock) {
      // The cardBlock item uses the second pair of frames on the item sheet.
      drawCulledImage(graphics, itemImage, previewX, previewY, 13, 13, 26 + facingLeft[currentPlayer] * 13, 0);
    }

    graphics.setClip(0, 0, 128, 128);
  }

  private void drawCharge(Graphics graphics) {
    int player = 0;

    // The preview is shown only while an item is held and the charge is at its first step.
    if (powerups[currentPlayer].count > 0 && chargeLevel[currentPlayer] == 1) {
      drawItemPreview(graphics);
    }

    if (gameMode == 1 && gameState.versusMode == 0) {
      player = currentPlayer;
    }
    if (charging) {
      graphics.setColor(0, 255, 0);
      // The power bar is only filled while the charge is 60 or less, which is the width of its
      // track.
      if (chargeLevel[player] <= 60) {
        graphics.fillRect(39, 128 - battleTopY + 4 + battleTopY / 3 * 2, chargeLevel[player], 4);
      }
    } else {
      drawHud(graphics);
    }
  }

  public final void clearScreen2(Graphics graphics) {
    graphics.setClip(0, 0, 128, 128);
    graphics.setColor(2105424);
    graphics.fillRect(0, 0, 128, 128);
  }

  private void drawPageIndicator(Graphics graphics, int currentPage, int lastPage) {
    if (lastPage > 0) {
      // Left and right arrow heads beside the page number.
      for (int step = 1; step <= 6; step++) {
        // Each arrow head is drawn as 6 widening vertical lines.
        graphics.drawLine(27 + step + 5, 116, 27 + step + 5, 116 - step + 1);
        graphics.drawLine(27 + step + 5, 116, 27 + step + 5, 116 + step - 1);
        graphics.drawLine(91 + step - 5, 116, 91 + step - 5, 110 + step);
        graphics.drawLine(91 + step - 5, 116, 91 + step - 5, 122 - step);
      }

      // Pages are shown counting from 1, so page index 0 of lastPage 2 reads as 1/3.
      graphics.drawString(new StringBuffer().append(currentPage + 1).append("/")
          .append(lastPage + 1)
          .toString(), 64, 125, Graphics.BOTTOM | Graphics.HCENTER);
    }
  }

  public final void drawHelp(Graphics graphics) {
    String[] lines = { "左右键:角色移动", "上下键:角度调整", "*键:选择道具框", "#键:选择炮弹框",

    "确定,5键：发射", "2,8:角度调整", "4,6:移动地图", "0键:看地图",

    "在道具框中", "确定：选择道具", "返回：取消道具", "" };

    // Four lines are centred vertically on the 128-pixel screen.
    int top = (128 - (lineHeight + lineSpacing) * 4) / 2;

    clearScreen2(graphics);

    graphics.setColor(32, 216, 255);
    graphics.fillRect(36, 12, 55, 12);

    graphics.setColor(255, 255, 255);

    graphics.drawString("操作方法", 64, 12, Graphics.TOP | Graphics.HCENTER);

    for (int line = 0; line < 4; line++) {
      // Each help page shows four lines, so helpPage must stay between 0 and 2 for the 12 entries.
      graphics.drawString(lines[helpPage * 4 + line], 69,
          top + (lineHeight + lineSpacing) * line, Graphics.TOP | Graphics.HCENTER);
    }

    drawPageIndicator(graphics, helpPage, 2);
  }

  public final void drawAbout(Graphics graphics) {
    String[] lines = { "网址", "www.studio.example", "电话号码", "(000)55501000", "邮箱", "game@studio.example",
        "关于" };

    clearScreen2(graphics);

    graphics.setColor(16777215);

    graphics.drawString("示例工作室", 64, 8, Graphics.TOP | Graphics.HCENTER);

    for (int line = 0; line < 6; line++) {
      graphics.drawString(lines[line], 64, 25 + 14 * line + 2, Graphics.TOP | Graphics.HCENTER);
    }
  }

  public final void drawSettings2(Graphics graphics) {
    String[] speeds = { "2速度  慢", "2速度  中", "2速度  快" };
    String[] accuracies = { "3瞄准度 粗略", "3瞄准度 普通", "3瞄准度 精确" };

    clearScreen2(graphics);

    graphics.setColor(16777215);
    // The cursor row follows settingsSelection, and column nudges it sideways by 2 pixels per
    // step.
    graphics.drawString(">>", 6 + 2 * column, 14 + 20 * settingsSelection + 20, Graphics.TOP | Graphics.LEFT);

    graphics.setColor(32, 216, 255);
    graphics.fillRect(39, 12, 50, 12);
    graphics.setColor(255, 255, 255);
    graphics.drawString("游戏设置", 64, 12, Graphics.TOP | Graphics.HCENTER);

    if (gameState.soundLevel == 0) {
      graphics.drawString("1声音 关", 40, 35, Graphics.TOP | Graphics.LEFT);
    } else if (gameState.soundLevel == 1) {
      graphics.drawString("1声音 开", 40, 35, Graphics.TOP | Graphics.LEFT);
    }

    // gameState.speed and aimAccuracy index three-entry arrays, so they must stay between 0 and 2.
    graphics.drawString(speeds[gameState.speed], 40, 55, Graphics.TOP | Graphics.LEFT);
    graphics.drawString(accuracies[gameState.aimAccuracy], 40, 75, Graphics.TOP | Graphics.LEFT);
    graphics.drawString("4落弹点", 40, 94, Graphics.TOP | Graphics.LEFT);

    // The landing-marker preview uses whichever cannon sheet is loaded. If none is loaded, it
    // falls back to a black square.
    if (cannonImages != null && cannonImages[0] != null) {
      drawClippedImage(graphics, cannonImages[0], 91, 94, 15, 15, 30, 0);
    } else if (cannonImages != null && cannonImages[1] != null) {
      drawClippedImage(graphics, cannonImages[1], 91, 94, 15, 15, 30, 0);
    } else {
      graphics.setColor(0);
      graphics.fillRect(91, 94, 15, 15);
      graphics.setColor(16777215);
    }

    if (gameState.landingMarker == 0) {
      graphics.drawRect(92, 95, 13, 12);
    } else if (gameState.landingMarker == 1) {
      graphics.drawRect(94, 97, 9, 8);
    } else {
      graphics.drawRect(92, 106, 13, 1);
    }
  }

  private void drawProjectile(Graphics graphics) {
    if (powerups[currentPlayer].count == cardBlock) {
      if (powerupImage == null) {
        powerupImage = assets.loadImage("/powerup.png");
      }

      drawCulledImage(graphics, powerupImage, targetX - cameraX - 11, targetY - cameraY - 11,
          22, 22, effectFrame % 2 * 22, 0);
    }

    switch (players[currentPlayer].count) {
      case 0:
      case 1:
        graphics.setColor(0, 216, 255);
        graphics.fillArc(targetX - cameraX - 3, targetY - cameraY - 3, 7, 7, 0, 360);
        break;
      case 2:
        drawCulledImage(graphics, shellTwoImage, targetX - cameraX - 7, targetY - cameraY - 6,
            13, 11, effectFrame % 4 * 13, 0);
        break;
      case 3: {
        int frame = effectFrame % 4;
        // Facing left plays the frames in reverse.
        if (facingLeft[currentPlayer] == 1) {
          frame = 3 - frame;
        }
        drawCulledImage(graphics, shellThreeImage, targetX - cameraX - 5, targetY - cameraY - 4,
            11, 11, frame * 11, 0);
        break;
      }
      case 4:
        drawCulledImage(graphics, shellFourImage, targetX - cameraX - 5, targetY - cameraY - 5,
            11, 10, effectFrame % 4 * 11, 0);
        break;
      default:
        break;
    }
  }

  public final void drawBattle(Graphics graphics) {
    drawShotLayer(graphics);
    drawWorld(graphics);

    if (launched) {
      drawProjectile(graphics);
    }

    if (impactState == 0 && effectFrame <= 6 && !hideTarget) {
      int lift = 0;
      // The last two explosion frames are lifted by 3 and 4 pixels so the smoke rises.
      if (effectFrame == 5) {
        lift = 3;
      } else if (effectFrame == 6) {
        lift = 4;
      }
      drawCulledImage(graphics, explosionImage, impactX - 8 - cameraX,
          impactY - 8 - lift - cameraY,
          18, 18,
          (effectFrame - 2) * 18, 0);
    }

    graphics.setClip(0, 0, 128, 128);
  }

  private void saveClip(Graphics graphics) {
    savedClipX = graphics.getClipX();
    savedClipY = graphics.getClipY();
    savedClipWidth = graphics.getClipWidth();
    savedClipHeight = graphics.getClipHeight();
  }

  public final void restoreClip(Graphics graphics) {
    graphics.setClip(savedClipX, savedClipY, savedClipWidth, savedClipHeight);
  }

  public final void drawClippedImage(Graphics graphics, Image image, int dstX, int dstY,
      int width, int height, int srcX, int srcY) {
    if (image == null)
      return;
    saveClip(graphics);

    graphics.setClip(dstX, dstY, width, height);
    drawImageSafe(graphics, image, dstX - srcX, dstY - srcY,
        Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }

  public final void drawCulledImage(Graphics graphics, Image image, int dstX, int dstY,
      int width, int height, int srcX, int srcY) {
    if (image == null)
      return;

    // Images are culled only horizontally. Anything lying fully left of the screen or past x = 127
    // is skipped.
    if ((dstX + width < 0) || (dstX >= 128))
      return;

    saveClip(graphics);

    // Never draw over the status bar at the bottom.
    if (dstY + height > 128 - battleTopY) {
      graphics.setClip(dstX, dstY, width, 128 - battleTopY - dstY);
    } else {
      graphics.setClip(dstX, dstY, width, height);
    }

    drawImageSafe(graphics, image, dstX - srcX, dstY - srcY,
        Graphics.TOP | Graphics.LEFT);
    restoreClip(graphics);
  }

  public final void showLevelMessage(int messageIndex) {
    frameTimer = 31;
    // The parameter hides the static field, so the class name is needed to store it.
    BattleCanvas.messageIndex = messageIndex;
    repaintRegion(0, 0, 128, 128);
  }

  private void drawMessage(Graphics graphics) {
    String[] lines = { "游戏没有", "被保存", "没有", "记录", "没有完成", "的任务", "恭喜你已经", "通过所有的关卡", "必须成功一个关卡",
        "", "没有", "道具", "排行榜", "没有记录", "稍后请", "重试", "读取中，", "请稍侯", "下载中，", "  请稍侯",
    "一个回合，", "只能使用一次" };

    graphics.setColor(0, 0, 0);
    graphics.fillRect(0, 0, 128, 128);

    if (previousScreen != 52 && previousScreen != 37) {
      drawBackdrop(graphics);
    } else {
      graphics.setColor(0, 0, 0);
      graphics.fillRect(4, 18, 119, 92);
      graphics.setColor(255, 214, 0);
      graphics.drawRect(4, 18, 119, 92);
    }

    graphics.setColor(255, 255, 255);

    // Each message takes two lines.
    graphics.drawString(lines[messageIndex * 2], 64, 44, Graphics.TOP | Graphics.HCENTER);
    graphics.drawString(lines[messageIndex * 2 + 1], 64, 64, Graphics.TOP | Graphics.HCENTER);
  }
}
