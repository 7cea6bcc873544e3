import com.nokia.mid.ui.FullCanvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each update method here is a per-slot state machine. It switches on entities[1][index] and
 * changes columns of the shared static table, so slots affect each other only through that table
 * and gameState.
 */
public final class GameScreen
    extends FullCanvas
    implements Runnable, GameData {
  private boolean running2 = false;

  private int frame;

  private static int[] gameState = new int[60];

  private static Graphics bufferGraphics;
  private static Image backBuffer, cachedImage;

  // Each row holds one attribute (row 1 is the state) for every entity slot (column).
  private static int[][] entities = new int[28][69];
  private static int[] sineTable = new int[257];
  private static int[] followerX = new int[5];
  private static int[] followerY = new int[5];
  private static int[] leftDigitX = new int[4];
  private static int[] leftDigitY = new int[4];
  private static int[] rightDigitX = new int[4];
  private static int[] rightDigitY = new int[4];
  private static int[] sideValues = new int[6];
  private static int[] collisionMap = new int[164];
  private static int[] effectX = new int[30];
  private static int[] effectY = new int[30];
  private static int[] delays = new int[30];
  private static int[] cellIndex = new int[18];
  private static int[] choiceFlags = new int[6];
  private static int[] valueFlags = new int[6];

  /**
   * Reads followerX and followerY at index - 8, and those arrays hold 5 entries, so index must
   * stay in 8..12.
   */
  public final void stepFollower(int index) {
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        entities[6][index] = 15;
        entities[7][index] = 15;
        entities[10][index] = (14 + (index - 9));
        entities[12][index] = 458752;
        entities[11][index] = 1;
        entities[15][index] = 4;
        return;
      case 1:
        entities[1][index] = 2;
        // Slot 8's row 27 is a budget of links still to spawn. Each spawned link uses one. The new
        // slot starts at this slot's position.
        if (entities[27][8] > 0) {
          entities[27][8] -= 1;
          setCell(index + 1, 6, 0);
          entities[2][(index + 1)] = entities[2][index];
          entities[3][(index + 1)] = entities[3][index];
          return;
        }
        // With no budget left the slot just stays in state 2 and keeps following.
        break;
      case 2:
        entities[2][index] = followerX[(index - 9 + 1)];
        entities[3][index] = followerY[(index - 9 + 1)];
    }
  }

  public final void initBarrier(int index) {
    switch (entities[1][index]) {
      case 0:
        setUnitState(index, 1);
        entities[2][index] = 168;
        entities[3][index] = 165;
        entities[6][index] = 6;
        entities[4][index] = 151;
        entities[10][index] = 47;
        entities[12][index] = 2;
        entities[27][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 4;
        return;
      case 1:
        entities[11][index] = 0;
        return;
      case 2:
        setUnitState(index, 1);
        // Integer division truncates; for example, 59 gives 2.
        entities[27][index] = (gameState[26] / 20);

        entities[11][index] = 1;
        return;
    }
  }

  public final void initGoalie(int index) {
    switch (entities[1][index]) {
      case 0:
        setUnitState(index, 1);
        entities[6][index] = 14;
        entities[7][index] = 16;
        entities[10][index] = 46;
        entities[12][index] = 4;
        entities[27][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 4;
        entities[2][index] = 159;
        if (index == 14) { entities[3][index] = 116;
        } else { entities[3][index] = 76;
        }
        return;
      case 1:
        entities[11][index] = 0;
        return;
      case 2:
        setUnitState(index, 1);
        entities[11][index] = 1;
        // Entering state 2 here also pushes slot 0 into its own state 2.
        entities[1][0] = 2;

        // Slot 14 takes gameState[28]; the other goalie takes gameState[29].
        if (index == 14) { entities[27][index] = gameState[28];
        } else { entities[27][index] = gameState[29];
        }
        return;
    }
  }

  public final void updateFade(int index) {
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        entities[4][index] = 0;
        entities[5][index] = 0;
        entities[6][index] = 24;
        entities[7][index] = 24;
        entities[10][index] = 48;
        entities[12][index] = 393217;
        entities[11][index] = 1;
        entities[14][index] = 2;
        entities[13][index] = 0;
        entities[15][index] = 2;
        return;
      case 1:
        // Row 14 is a two-tick countdown, so the animation advances on every second call.
        entities[14][index] -= 1;
        if (entities[14][index] > 0) return;
        entities[14][index] = 2;

        entities[13][index] += 1;
        // Each advance moves row 4 on by one frame width (24), giving 24 and then 48. On the third
        // advance the slot is freed.
        entities[4][index] += entities[6][index];
        if (entities[13][index] >= 3) setCell(index, 0, 0);
        return;
    }
  }

  public final void updateColorFade(int index) {
    switch (entities[1][index]) {
      case 0:
        // States 0 and 1 are alternative entry points: state 0 sets up the pulsing state 2, and
        // state 1 sets up the bouncing state 3.
        entities[1][index] = 2;
        entities[2][index] = 0;
        entities[8][index] = 206;
        entities[4][index] = 48;
        entities[10][index] = 52784;
        entities[12][index] = 16;
        entities[13][index] = 5;
        entities[11][index] = 1;
        entities[27][index] = 1;
        entities[14][index] = 2;
        entities[15][index] = 5;
        return;
      case 1:
        entities[1][index] = 3;
        entities[2][index] = 0;
        entities[3][index] = 0;
        entities[10][index] = 0;
        entities[12][index] = 32;
        entities[13][index] = 7;
        entities[11][index] = 1;

        entities[27][index] = -1;
        entities[14][index] = 2;
        entities[15][index] = 5;
        return;
      case 2:
        entities[14][index] -= 1;
        if (entities[14][index] > 0) return;
        entities[14][index] = 2;

        // Rebuild the RGB color from the clamped red, green and blue channels.
        entities[10][index] = 0;
        // Rows 2, 8 and 4 hold red, green and blue. They step by 4, 9 and 8 in the direction held
        // in row 27 (+1 or -1). From 0, 206, 48, one upward step gives 4, 215, 56, which is
        // 0x04D738.
        entities[2][index] += 4 * entities[27][index];
        entities[8][index] += 9 * entities[27][index];
        entities[4][index] += 8 * entities[27][index];
        // A channel at 0 or below adds nothing, and one above 255 saturates at 0xFF. Only the
        // packed color is clamped, not the stored channel.
        if (entities[2][index] > 0) {
          if (entities[2][index] > 255) { entities[10][index] |= 16711680;
          } else { entities[10][index] |= entities[2][index] << 16 & 0xFF0000;
          }
        }
        if (entities[8][index] > 0) {
          if (entities[8][index] > 255) { entities[10][index] |= 65280;
          } else { entities[10][index] |= entities[8][index] << 8 & 0xFF00;
          }
        }
        if (entities[4][index] > 0) {
          if (entities[4][index] > 255) { entities[10][index] |= 255;
          } else { entities[10][index] |= entities[4][index] & 0xFF;
          }
        }
        entities[13][index] += entities[27][index];
        // Row 13 starts at 5 and bounces between 0 and 10. The step direction flips at each end,
        // so the color pulses back and forth.
        if ((entities[13][index] >= 10) || (entities[13][index] <= 0)) {
          entities[27][index] *= -1;
          return;
        }
        break;
      case 3:
        entities[14][index] -= 1;
        if (entities[14][index] > 0) return;
        entities[14][index] = 2;

        entities[13][index] += entities[27][index];
        // The same bounce, on 0..7 from 7, with no color change.
        if ((entities[13][index] >= 7) || (entities[13][index] <= 0)) entities[27][index] *= -1;
    }
  }

  public final void releaseScene(int index) {
    switch (entities[1][index]) {
      case 0:
        setUnitState(index, 1);
        // Row 19 is 0 for slot 64 and 1 for slot 65. Slot 64 animates row 3, and slot 65 animates
        // row 5.
        entities[19][index] = (index - 64);
        entities[2][index] = 120;
        entities[4][index] = entities[2][index];
        entities[3][index] = 158;
        entities[5][index] = 74;
        if (entities[19][index] == 0) {
          entities[3][index] = 156;
          entities[5][index] = 0;
        }
        entities[6][index] = 0;
        entities[7][index] = 2;
        entities[10][index] = 54;
        entities[12][index] = 1;
        entities[11][index] = 1;
        entities[15][index] = 1;
        // Slot 68 is created only once gameState[29] has reached gameState[25].
        if (gameState[29] >= gameState[25]) { setCell(68, 36, 0);
        }
        return;
      case 1:
        // The panel opens centered on x 120. Each tick it widens by 80 and moves left by 40, so
        // x/width go 80/80, 40/160, then 0/240.
        entities[2][index] -= 40;
        entities[4][index] = entities[2][index];
        entities[6][index] += 80;
        if (entities[6][index] >= 240) {
          entities[1][index] = 2;
          entities[2][index] = 0;
          entities[6][index] = 240;
        }
        return;
      case 2:
        if (entities[19][index] == 0) { entities[3][index] -= 10;
        } else { entities[5][index] -= 10;
        }
        entities[7][index] += 10;
        // Height goes 12, 22, 32, 42 and is clamped to 38 on the fourth tick.
        if (entities[7][index] >= 38) {
          entities[1][index] = 3;
          if (entities[19][index] == 0) { entities[3][index] = 120;
          } else { entities[5][index] = 38;
          }
          entities[7][index] = 38;
          entities[13][index] = 0;
          // Slot 66 + line exists only when gameState[39] >= line. Its row 27 (2 for slot 66, 1
          // for slot 67) becomes its first state in updateSlot, so slot 66 reveals first while
          // slot 67 waits.
          for (int line = 0; line < 2; line++) {
            if (gameState[39] >= line) {
              setCell(66 + line, 19, 0);
              drawTextLine(line, line);
              entities[27][(66 + line)] = (2 - line);
              gameState[38] = 2;
            }
            else {
              setCell(66 + line, 0, 0);
            }
          }
          gameState[37] = 0;
        }
        return;
      case 4:
        // When running2 is set, the closing animation is skipped and teardown follows next tick.
        if (running2) {
          entities[1][index] = 6;
          return;
        }
        if (entities[19][index] == 0) { entities[3][index] += 10;
        } else { entities[5][index] += 10;
        }
        entities[7][index] -= 10;
        if (entities[7][index] <= 2) {
          entities[1][index] = 5;
          entities[3][index] = 158;
          entities[5][index] = 74;
          if (entities[19][index] == 0) {
            entities[3][index] = 156;
            entities[5][index] = 0;
          }
          entities[7][index] = 2;
        }
        return;
      case 5:
        entities[2][index] += 40;
        entities[4][index] = entities[2][index];
        entities[6][index] -= 80;
        if (entities[6][index] <= 0) {
          entities[1][index] = 6;
          entities[6][index] = 0;
        }
        return;
      case 6:
        setCell(index, 0, 0);
        setCell(68, 0, 0);

        gameState[40] = 0;
        // Dropping both references lets the 240x76 image from createScene be collected. System.gc
        // only requests a collection.
        cachedImage = null;
        bufferGraphics = null;
        System.gc();return;
    }
  }

  public final void updateSlot(int index) {
    int side = index - 66;
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = entities[27][index];
        // Scales slot 64's coordinates by 176/240; for example, x 120 gives 5 + 88 = 93. Slot 67
        // sits 20 pixels below slot 66.
        entities[2][index] = (5 + 176 * entities[2][64] / 240);
        entities[3][index] = (4 + 20 * side + 176 * entities[3][64] / 240);
        entities[4][index] = 0;
        entities[5][index] = 0;
        entities[8][index] = 16;
        entities[6][index] = 0;
        entities[7][index] = 20;
        // The two slots show opposite values of gameState[37].
        entities[10][index] = (side ^ gameState[37]);
        entities[12][index] = 64;
        entities[11][index] = 1;
        entities[15][index] = 0;
        return;
      case 1:
        entities[1][index] = entities[27][index];
        return;
      case 2:
        entities[6][index] += entities[8][index];
        // Any of these bits in gameState[32] finishes the reveal of both slots at once.
        if ((gameState[32] & 0x18420) != 0) {
          entities[6][66] = 165;
          entities[6][67] = 165; }
        // Row 6 grows by row 8 (16) per tick until it reaches effectY[gameState[38]], so
        // gameState[38] must stay below 30.
        if (entities[6][index] < effectY[gameState[38]]) return;
        entities[1][index] = 5;
        entities[6][index] = 165;
        if (side != 0) return;
        // If slot 67 is still waiting, slot 66 hands over: slot 67's row 27 becomes 2, so its
        // state 1 moves it into state 2 next tick. Slot 66 then rests in state 3.
        if (entities[1][(index + 1)] == 1) {
          entities[1][index] = 3;
          entities[27][(index + 1)] = 2;
          return;
        }
        // If slot 67 was never created (row 0 is 0), slot 66 waits in state 4 instead.
        if (entities[0][(index + 1)] == 0) entities[1][index] = 4;
        return;
      case 3:
        entities[10][index] = (side ^ gameState[37]);
        return;
      case 4:
        if ((gameState[32] & 0x18420) == 0) return;
        setCell(index, 0, 0);
        entities[1][64] = 4;
        entities[1][65] = 4;
        return;
      case 5:
        if ((gameState[32] & 0x18420) == 0) return;
        // Once gameState[38] passes gameState[39], every line has been shown. Both text slots are
        // then freed and slots 64 and 65 are sent to their closing state 4.
        if (gameState[38] > gameState[39]) {
          for (int slot = 0; slot < 2; slot++) {
            setCell(66 + slot, 0, 0);
            entities[1][(64 + slot)] = 4;
          }
          return;
        }
        entities[1][index] = 2;
        // Otherwise the next line is drawn, the active side toggles, and this slot restarts its
        // reveal from 0.
        drawTextLine(gameState[37], gameState[38]);
        gameState[38] += 1;
        gameState[37] = (1 ^ gameState[37]);
        entities[10][66] = gameState[37];
        entities[10][67] = (1 ^ gameState[37]);
        entities[6][index] = 0;
    }
  }

  public final void createScene(int index) {
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        entities[2][index] = 0;
        entities[3][index] = 120;
        entities[12][index] = 128;
        entities[11][index] = 1;
        cachedImage = Image.createImage(240, 76);
        bufferGraphics = cachedImage.getGraphics();
        // Drawing at y -120 copies backBuffer rows 120..195 into the top of the 240x76 image.
        bufferGraphics.drawImage(backBuffer, 0, -120, 0);

        entities[15][index] = 2; return;
    }
  }

  public final void updateSkater(int index) {
    // The companion slot is index + 18.
    int linkedIndex = 20 + (index - 2);
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        // opcodeTable holds three ints per row-19 entry: x, y and the row-17 value. The frame is
        // 92 + row 27 + 4 * row 17.
        entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)];
        entities[3][index] = GameData.opcodeTable[(entities[19][index] * 3 + 1)];

        entities[17][index] = GameData.opcodeTable[(entities[19][index] * 3 + 2)];
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        setCell(linkedIndex, 0, 0);
        return;
      case 2:
        entities[1][index] = 1;
        entities[11][index] = 1;
        entities[17][index] = GameData.opcodeTable[(entities[19][index] * 3 + 2)];
        // The slot is offset 2 pixels left, or 2 right when row 17 is 0. The companion sits 8
        // right and 7 below.
        entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] - 2;
        if (entities[17][index] == 0) entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] + 2;
        entities[11][index] = 1;
        entities[3][index] = GameData.opcodeTable[(entities[19][index] * 3 + 1)] - 2;
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        setCell(linkedIndex, 30, 0);
        entities[15][index] = 3;
        entities[2][linkedIndex] = entities[2][index] + 8;
        entities[3][linkedIndex] = entities[3][index] + 7;
        entities[17][linkedIndex] = entities[17][index];
        return;
      case 3:
        entities[1][index] = 4;
        entities[17][index] = GameData.opcodeTable[(entities[19][index] * 3 + 2)];
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] - 2;
        if (entities[17][index] == 0) entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] + 2;
        entities[3][index] = GameData.opcodeTable[(entities[19][index] * 3 + 1)] - 2;

        entities[14][index] = 3;
        setCell(linkedIndex, 0, 0);
        // Also spawns slot index + 36 as type 31 before blinking starts.
        setCell(index - 2 + 38, 31, 0);
        // falls through into the blinking state
      case 4:
        // Row 11 toggles every third tick, which makes the slot blink.
        entities[14][index] -= 1;
        if (entities[14][index] > 0) return;
        entities[14][index] = 3;
        entities[11][index] ^= 1;
        return;
      case 6:
        entities[1][index] = 1;
        entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] - 2;
        entities[3][index] = GameData.opcodeTable[(entities[19][index] * 3 + 1)] - 2;

        entities[17][index] = GameData.opcodeTable[(entities[19][index] * 3 + 2)];
        if (entities[17][index] == 0) { entities[2][index] += 4;
        }
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        setCell(linkedIndex, 0, 0);
        // Spawn into the first free slot among entities 56..59.
        for (int offset = 0; offset < 4; offset++) {
          int spawnIndex = 56 + offset;
          if (entities[0][spawnIndex] != 0) continue;
          setCell(spawnIndex, 32, offset);
          entities[2][spawnIndex] = (entities[2][index] - 6);
          entities[3][spawnIndex] = (entities[3][index] + 1);
          entities[27][spawnIndex] = index;
          return;
        }

        // This is reached only when slots 56..59 are all in use, and nothing is spawned.
        return;
      case 7:
        entities[1][index] = 1;
        entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)];
        entities[3][index] = GameData.opcodeTable[(entities[19][index] * 3 + 1)];
        // Unlike the other states, this frame ignores row 27.
        entities[10][index] = (95 + entities[17][index] * 4);
        return;
      case 9:
        entities[1][index] = 1;
        entities[17][index] = GameData.opcodeTable[(entities[19][index] * 3 + 2)];
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] - 2;
        if (entities[17][index] == 0) entities[2][index] = GameData.opcodeTable[(entities[19][index] * 3 + 0)] + 2;
        entities[3][index] = GameData.opcodeTable[(entities[19][index] * 3 + 1)] - 2;
        entities[14][index] = 3;
        setCell(linkedIndex, 0, 0);
        return;
    }
  }

  public final void updateNetIcon(int index) {
    int side = index - 33;
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        entities[2][index] = 193;
        entities[6][index] = 0;
        entities[7][index] = 16;
        entities[3][index] = 83;
        entities[27][index] = 5;
        if (side == 0) {
          entities[3][index] = 185;
          entities[27][index] = 2;
        }
        // Slot 33 gets frame 120 and the next slot gets 119.
        entities[10][index] = (119 + (1 - side));
        entities[12][index] = 1;
        entities[11][index] = 1;
        entities[15][index] = 3;
        return;
      case 1:
        entities[11][index] = 0;
        return;
      case 2:
        setUnitState(index, 1);
        entities[11][index] = 1;
        entities[27][index] = 5;
        if (side == 0) { entities[27][index] = 2;
        }
        // Uses source slot 2 for side 0, otherwise slot 5: row 21 + 9 * row 22. For example, 3 and
        // 1 give 12.
        entities[6][index] = (entities[21][entities[27][index]] + 9 * entities[22][entities[27][index]]);
    }
  }

  public final void updateScoreBox(int index) {
    switch (entities[1][index]) {
      case 0:
        entities[10][index] = 62;
        entities[4][index] = 0;
        entities[5][index] = 0;
        entities[6][index] = 30;
        entities[7][index] = 12;
        entities[12][index] = 8388608;
        entities[11][index] = 0;
        entities[15][index] = 3;
        return;
      case 1:
        entities[11][index] = 0;
        return;
      case 2:
        setUnitState(index, 1);

        int side = index - 35;
        entities[2][index] = 140;
        // Slot 35 sits at y 149, and slot 36 at 46.
        entities[3][index] = (149 - 103 * side);
        entities[11][index] = 0;
        int source;
        if (side == 0) { source = 2;
        } else { source = 5;
        }
        // Shown only when the source's row 22 is positive. Each count moves row 5 back by 12, so 1
        // gives 48 and 3 gives 24.
        if (entities[22][source] > 0) {
          entities[11][index] = 1;
          entities[5][index] = (48 - (entities[22][source] - 1) * 12);
        }
    }
  }

  public final void updateDigit(int index) {
    // Slots below 30 form the group based at 27, and the rest form the group based at 30.
    int base = 30;
    if (index < 30) { base = 27;
    }
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        entities[6][index] = 28;
        entities[7][index] = 28;
        // The base slot gets frame 25, and each slot above it gets one less.
        entities[10][index] = (23 + (2 - (index - base)));
        entities[12][index] = 458752;
        entities[11][index] = 1;
        entities[15][index] = 4;
        // Each digit spawns the slot below it until the base is reached, so creating the top slot
        // builds the whole group.
        if (index != base) {
          setCell(index - 1, 7, 0); }
        // falls through to position the digit
      case 1:
        if (base == 27) {
          // Positions are read in reverse: the base slot takes entry 3, and base + 3 takes entry
          // 0.
          entities[2][index] = leftDigitX[(3 - (index - 27))];
          entities[3][index] = leftDigitY[(3 - (index - 27))];
        } else {
          entities[2][index] = rightDigitX[(3 - (index - 30))];
          entities[3][index] = rightDigitY[(3 - (index - 30))];
        }
    }
  }

}
