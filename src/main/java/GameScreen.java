import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends FullCanvas implements Runnable, GameData {

    private boolean audioReady;
    private VolumeControl volumeControl;
    public int selectedIndex = -1;
    public Player musicPlayer = null;
    public InputStream midiStream;
    public String[] musicNames = {"title", "main_bgm", "goal", "winner"};
    private boolean running2 = false;
    private int stepCount;
    private static cosmohockey midlet;
    private static int[] gameState = new int[60];
    private static Graphics screenGraphics;
    private static Graphics bufferGraphics;
    private static Graphics backgroundGraphics;
    private static Graphics canvasGraphics;
    private static Image cachedImage;
    private static Image backBuffer;
    private static Image backgroundImage;
    private static Image borderImage;
    private static Image[] faceImages = new Image[2];
    private static Image[] spriteImages = new Image[132];
    private static byte[] assetBuffer = new byte[164864];
    private static DataInputStream assetStream;
    private static Font font;
    private static Thread gameThread;
    private static long frameDelay = 0L;
    private static long lastFrameTime = 0L;
    private static GameEngine hud;
    private static Random random = new Random();
    private static String currentText = new String();
    private static int[][] entities = new int[28][69];
    private static int[][] objectAux = new int[6][69];
    private static int[] layerCounts = new int[6];
    private static int[] sineTable = new int[257];
    private static int[] arcTable = new int[256];
    private static int[] trailX = new int[5];
    private static int[] trailY = new int[5];
    private static int[] slotX = new int[4];
    private static int[] playerSpeeds = new int[4];
    private static int[] counters = new int[4];
    private static int[] nextY = new int[4];
    private static int[] playerCounts = new int[6];
    private static int[] collisionMap = new int[164];
    private static int[] effectX = new int[30];
    private static int[] effectY = new int[30];
    private static int[] delays = new int[30];
    private static int[][] pathX = new int[18][9];
    private static int[][] pathY = new int[18][9];
    private static int[] cellIndex = new int[18];
    private static byte[] paletteData = new byte[484];
    private static int[] choiceFlags = new int[6];
    private static int[] faces = new int[6];
    private static int[] buffer = new int[36];
    private static int[] bonusTable = new int[60];
    private static int[] entityX = new int[18];
    private static int[] entityY = new int[18];
    private static int[] animStates = new int[6];
    private static int[] animFrames = new int[6];
    private static int[] animTimers = new int[6];
    private boolean running;
    private boolean fromMenu;
    public int clipHeight = 205;

    public final void updateObjects() {
        // While gameState[20] is 1, no entity is updated. Slots whose type is 0 are always
        // skipped.
        if (gameState[20] == 1) {
            return;
        }
        for (int i = 0; i < 69; i++) {
            if (entities[0][i] == 0) {
                continue;
            }
            switch (entities[0][i]) {
                default:
                    break;

                case 1:
                    initIdleEntity(i);
                    break;

                case 38:
                    updatePulse(i);
                    break;

                case 26:
                    initPowerup(i);
                    break;

                case 20:
                    updateSkater(i);
                    break;

                case 3:
                    updatePuck(i);
                    break;

                case 4:
                    updateShooter(i);
                    break;

                case 11:
                    initGoalie(i);
                    break;

                case 18:
                    initSceneEntity(i);
                    break;

                case 40:
                    initObject(i);
                    break;

                case 24:
                    updateRunner(i);
                    break;

                case 22:
                    updateFlash(i);
                    break;

                case 25:
                    updateBlink(i);
                    break;

                case 14:
                    updateSpinner(i);
                    break;

                case 9:
                    updateScoreBox(i);
                    break;

                case 32:
                    updateDropper(i);
                    break;

                case 31:
                    updateGuard(i);
                    break;

                case 13:
                    updateFade(i);
                    break;

                case 34:
                    updateTimer(i);
                    break;

                case 12:
                    updateFollower(i);
                    break;

                case 10:
                    initBarrier(i);
                    break;

                case 17:
                    updateColorFade(i);
                    break;

                case 7:
                    updateDigit(i);
                    break;

                case 37:
                    updateLoader(i);
                    break;

                case 27:
                    updateRow(i);
                    break;

                case 21:
                    updateNetIcon(i);
                    break;

                case 39:
                    updateWanderer(i);
                    break;

                case 6:
                    stepFollower(i);
                    break;

                case 15:
                    releaseScene(i);
                    break;

                case 5:
                    updateOpponent(i);
                    break;

                case 29:
                    updateChaser(i);
                    break;

                case 33:
                    updateTicker(i);
                    break;

                case 30:
                    updateCycle(i);
                    break;

                case 36:
                    createScene(i);
                    break;

                case 19:
                    updateSlot(i);
                    break;

                case 16:
                    updateMover(i);
                    break;

                case 23:
                    updateFader(i);
                    break;

                case 2:
                    updateFaceoff(i);
                    break;

                case 35:
                    updateFlicker(i);
                    break;
            }
        }

    }

    public final void initIdleEntity(int i) {
        // Unlike the other initializers, visibility is cleared every frame and set only on the
        // frame the entity is initialized.
        entities[11][i] = 0;
        if (entities[1][i] == 0) {
            setUnitState(i, 1);
            entities[2][i] = 0;
            entities[3][i] = 0;
            entities[12][i] = 0;
            entities[10][i] = 0;
            entities[11][i] = 1;
            entities[15][i] = 5;
            entities[27][i] = 0;
        }
    }

    public final void initSceneEntity(int i) {
        if (entities[1][i] == 0) {
            entities[1][i] = 1;
            entities[2][i] = 0;
            entities[3][i] = 0;
            entities[12][i] = 1024;
            entities[10][i] = 0;
            entities[11][i] = 1;
            entities[15][i] = 5;
            entities[27][i] = 0;
            // The 240x240 border is built once and shared. Later entities of this type reuse it.
            if (borderImage == null) {
                borderImage = Image.createImage(240, 240);
                canvasGraphics = borderImage.getGraphics();
                canvasGraphics.drawImage(spriteImages[61], 0, 0, 0);
            }
        }
    }

    public final void initPowerup(int i) {
        if (entities[1][i] == 0) {
            entities[1][i] = 1;
            entities[2][i] = 0;
            entities[3][i] = 0;
            entities[12][i] = 0;
            entities[10][i] = 79;
            entities[11][i] = 1;
            entities[15][i] = 5;
            entities[27][i] = 0;
        }
    }

    public final void updateFaceoff(int i) {
        int arenaIndex = 0;
        int type = 0;
        int facing = 0;
        switch (entities[1][i]) {
            default:
                break;

            case 0:
                setUnitState(i, 1);
                entities[2][i] = 8;
                entities[3][i] = 0;
                entities[12][i] = 0;
                entities[11][i] = 1;
                entities[15][i] = 5;
                // Above level 3 the image already in slot 11 is used. Otherwise image 12 is
                // unloaded and reloaded every time this entity initializes.
                if (gameState[24] > 3) {
                    entities[10][i] = 11;
                    return;
                }
                unloadImage(12);
                loadImage(12);
                entities[10][i] = 12;
                break;
        }
    }

    public final void updateTimer(int i) {
        switch (entities[1][i]) {
            default:
                break;

            case 0:
                setUnitState(i, 1);
                entities[2][i] = 0;
                entities[3][i] = 0;
                entities[10][i] = 0;
                entities[12][i] = 8192;
                entities[11][i] = 1;
                entities[27][i] = 127;
                entities[15][i] = 5;
                return;

            case 1:
                entities[27][i] = 0;
                return;

            case 2:
                setUnitState(i, 1);
                entities[27][i] = 127;
                // Moves slots 14/15, 33/34 and 35/36 into state 2, then slot 13.
                for (int side = 0; side < 2; side++) {
                    entities[1][14 + side] = 2;
                    entities[1][33 + side] = 2;
                    entities[1][35 + side] = 2;
                }

                entities[1][13] = 2;
                break;
        }
    }

    public final void updatePuck(int i) {
        // Slot 39 being active holds this unit still unless bit 31 of its entities[19] is set.
        // Even while held, the position history is kept current.
        if (entities[0][39] == 0 || (entities[19][i] & 0x80000000) != 0) {
            switch (entities[1][i]) {
                default:
                    break;

                case 0:
                    entities[1][i] = 1;
                    entities[2][i] = 6225920;
                    entities[3][i] = 0xc80000;
                    entities[6][i] = 36;
                    entities[7][i] = 36;
                    entities[16][i] = 1179648;
                    entities[21][i] = 0;
                    entities[22][i] = 0;
                    entities[13][i] = 0;
                    entities[10][i] = 22;
                    entities[12][i] = 0x70008;
                    entities[18][i] = 7;
                    entities[23][i] = 0;
                    entities[24][i] = 0;
                    entities[11][i] = 1;
                    entities[15][i] = 3;
                    setCell(33, 21, 0);
                    setCell(35, 9, 0);
                    break;

                case 1:
                    int dir = -1;
                    entities[18][i] = 7;
                    if ((gameState[31] & 0x2000) != 0 || (gameState[32] & 0x2000) != 0) {
                        dir = 512;
                    } else if ((gameState[31] & 0x4000) != 0 || (gameState[32] & 0x4000) != 0) {
                        dir = 1024;
                    }
                    if ((gameState[31] & 0x800) != 0 || (gameState[32] & 0x800) != 0) {
                        if (dir != -1) {
                            // Folding 1024 to 0 before averaging keeps the diagonal on the short
                            // side of the circle: up with 256 gives (0 + 256) / 2 = 128, while
                            // down with 256 gives (512 + 256) / 2 = 384.
                            dir = (dir % 1024 + 256) / 2;
                        } else {
                            dir = 256;
                        }
                    } else if ((gameState[31] & 0x1000) != 0 || (gameState[32] & 0x1000) != 0) {
                        if (dir != -1) {
                            // Here 1024 is kept, so up with 768 averages to (1024 + 768) / 2 = 896
                            // rather than (0 + 768) / 2 = 384, which would point the opposite way.
                            dir = (dir + 768) / 2;
                        } else {
                            dir = 768;
                        }
                    }
                    if ((gameState[32] & 0x18420) != 0 && entities[1][8] != 0) {
                        entities[1][i] = 2;
                        entities[14][i] = 3;
                        // Aiming at slot 8 uses its position plus its current velocity, so the
                        // dash heads to where it will be next frame. The angle is scaled down by
                        // 64 into the units that sine and cosine take here.
                        dir = atan2(entities[2][8] + entities[8][8] - entities[2][i], -(entities[3][8] + entities[9][8] - entities[3][i])) / 64;
                        entities[27][i] = dir;
                        entities[18][i] = 12;
                        // Bit 0x10 marks the dash. State 3 clears it again.
                        entities[17][i] |= 0x10;
                    }
                    if ((gameState[32] & 0x1) != 0 && entities[22][i] > 0) {
                        handleUnitAction(i);
                    }
                    entities[8][i] = 0;
                    entities[9][i] = 0;
                    if (dir != -1) {
                        // Speed is the base in entities[18] plus twice entities[23]. With no
                        // direction held, both velocity parts stay zero.
                        entities[8][i] = sine(dir) * (entities[18][i] + entities[23][i] * 2);
                        entities[9][i] = cosine(dir) * (entities[18][i] + entities[23][i] * 2);
                    }
                    entities[2][i] += entities[8][i];
                    entities[3][i] += entities[9][i];
                    break;

                case 2:
                    entities[8][i] = sine(entities[27][i]) * entities[18][i];
                    entities[9][i] = cosine(entities[27][i]) * entities[18][i];
                    entities[2][i] += entities[8][i];
                    entities[3][i] += entities[9][i];
                    clampToBounds(i);
                    entities[14][i]--;
                    if (entities[14][i] <= 0) {
                        entities[1][i] = 3;
                    }
                    break;

                // State 3 falls into state 4 and decrements at once, so the pause of 8 lasts 8
                // frames counting this one. After it the unit returns to state 1 at base speed.
                case 3:
                    entities[1][i] = 4;
                    entities[14][i] = 8;
                    entities[17][i] &= 0xffffffef;
                    entities[8][i] = 0;
                    entities[9][i] = 0;
                    // fall through

                case 4:
                    entities[14][i]--;
                    if (entities[14][i] <= 0) {
                        entities[1][i] = 1;
                        entities[18][i] = 7;
                    }
                    break;
            }
            clampToBounds(i);
            // History is shifted from the oldest end so each entry is copied before it is
            // overwritten. slotX/playerSpeeds end up holding the last four positions, newest in
            // [0].
            for (int k = 3; k > 0; k--) {
                slotX[k] = slotX[k - 1];
                playerSpeeds[k] = playerSpeeds[k - 1];
            }

            slotX[0] = entities[2][i];
            playerSpeeds[0] = entities[3][i];
            // Frame counter wraps at 16.
            entities[13][i] = (entities[13][i] + 1) % 16;
            return;
        }
        // held still: only the position history is updated
        for (int k = 3; k > 0; k--) {
            slotX[k] = slotX[k - 1];
            playerSpeeds[k] = playerSpeeds[k - 1];
        }

        slotX[0] = entities[2][i];
        playerSpeeds[0] = entities[3][i];
        entities[8][i] = 0;
        entities[9][i] = 0;
    }

    public final void updateShooter(int i) {
        if (entities[0][39] == 0 || (entities[19][i] & 0x80000000) != 0) {
            switch (entities[1][i]) {
                default:
                    break;

                case 5:
                    entities[1][i] = 1;
                    // (nextInt() >>> 1) is never negative, so the remainder is 0..99. entities[20]
                    // was stored as skill2 * gameState[25], so the threshold is the skill2 entry
                    // again. With 40 the bit is set about 40 times in 100, and with 100 or more it
                    // is set every time. gameState[25] must be nonzero.
                    if ((random.nextInt() >>> 1) % 100 < entities[20][i] / gameState[25]) {
                        entities[19][i] |= 0x100000;
                    } else {
                        entities[19][i] &= 0xffefffff;
                    }
                    break;

                case 0:
                    int skill2[] = {
                            100, 40, 200, 60, 100, 150
                    };
                    entities[1][i] = 1;
                    entities[2][i] = 6225920;
                    entities[3][i] = 0x280000;
                    entities[8][i] = 0;
                    entities[9][i] = 0;
                    entities[6][i] = 36;
                    entities[7][i] = 36;
                    entities[16][i] = 1179648;
                    entities[21][i] = 0;
                    entities[22][i] = 0;
                    entities[10][i] = 21;
                    entities[12][i] = 0x70008;
                    entities[18][i] = 7;
                    entities[23][i] = 0;
                    entities[24][i] = 0;
                    entities[13][i] = 0;
                    entities[11][i] = 1;
                    entities[14][i] = 8;
                    entities[19][i] = 1 << gameState[24];
                    entities[15][i] = 3;
                    // gameState[24] must be 0..5 to index skill2, and it also selects the single
                    // bit placed in entities[19] above.
                    entities[20][i] = skill2[gameState[24]] * gameState[25];
                    setCell(34, 21, 0);
                    setCell(36, 9, 0);
                    System.gc();
                    break;

                case 1:
                    entities[18][i] = 7;
                    entities[27][i] = -1;
                    updateAim(i);
                    if (entities[22][i] > 0 && entities[22][i] == entities[26][i]) {
                        handleUnitAction(i);
                    }
                    entities[8][i] = 0;
                    entities[9][i] = 0;
                    if (entities[27][i] != -1) {
                        entities[8][i] = sine(entities[27][i]) * (entities[18][i] + entities[23][i] * 2);
                        entities[9][i] = cosine(entities[27][i]) * (entities[18][i] + entities[23][i] * 2);
                    }
                    // Speed is scaled by the flags of slot 5, checked in order, so only the lowest
                    // set flag applies. The products are formed before dividing so integer
                    // division does not drop the scaling, e.g. 7 * 5 / 3 = 11.
                    if ((entities[19][5] & 1) != 0) {
                        entities[8][i] = (entities[8][i] * 2) / 3;
                        // Only upward (negative) vertical motion is reduced or boosted in these
                        // branches.
                        if (entities[9][i] < 0) {
                            entities[9][i] /= 3;
                        }
                    } else if ((entities[19][5] & 2) != 0) {
                        entities[8][i] /= 2;
                    } else if ((entities[19][5] & 4) != 0) {
                        if (entities[9][i] < 0) {
                            entities[9][i] = (entities[9][i] * 3) / 2;
                        }
                    } else if ((entities[19][5] & 8) != 0) {
                        entities[8][i] = entities[8][i];
                        entities[9][i] = entities[9][i];
                    } else if ((entities[19][5] & 16) != 0) {
                        entities[8][i] = (entities[8][i] * 4) / 3;
                        entities[9][i] = (entities[9][i] * 4) / 3;
                    } else {
                        entities[8][i] = (entities[8][i] * 5) / 3;
                        entities[9][i] = (entities[9][i] * 5) / 3;
                    }
                    entities[2][i] += entities[8][i];
                    entities[3][i] += entities[9][i];
                    queueEffects(i);
                    clampToBounds(i);
                    break;

                case 2:
                    entities[8][i] = sine(entities[27][i]) * entities[18][i];
                    entities[9][i] = cosine(entities[27][i]) * entities[18][i];
                    entities[2][i] += entities[8][i];
                    entities[3][i] += entities[9][i];
                    clampToBounds(i);
                    entities[14][i]--;
                    if (entities[14][i] <= 0) {
                        entities[1][i] = 3;
                        entities[14][i] = 8;
                    }
                    break;

                case 3:
                    entities[1][i] = 4;
                    entities[14][i] = 8;
                    entities[17][i] &= 0xffffffef;
                    entities[18][i] = 7;
                    entities[8][i] = 0;
                    entities[9][i] = 0;
                    // fall through

                case 4:
                    entities[14][i]--;
                    if (entities[14][i] <= 0) {
                        entities[1][i] = 5;
                    }
                    break;
            }
            resolveCollision(i);
            // Same four-entry history as for the puck, kept in counters/nextY for this unit.
            for (int k2 = 3; k2 > 0; k2--) {
                counters[k2] = counters[k2 - 1];
                nextY[k2] = nextY[k2 - 1];
            }

            counters[0] = entities[2][i];
            nextY[0] = entities[3][i];
            entities[13][i] = (entities[13][i] + 1) % 16;
            return;
        } else {
            entities[8][i] = 0;
            entities[9][i] = 0;
        }
        // Collision is resolved even while the unit is held still.
        resolveCollision(i);
    }

    public final void updateOpponent(int i) {
        switch (entities[1][i]) {
            default:
                break;

            // Spawns 40 units left of the origin moving right at 10 units a frame. entities[19] =
            // 1 makes state 5 add the velocity directly instead of going through moveObject.
            case 6:
                entities[1][i] = 3;
                entities[2][i] = -2621440;
                entities[3][i] = 0xa00000;
                if (gameState[27] != 0) {
                    entities[3][i] = 0x500000;
                }
                entities[8][i] = 655360;
                entities[9][i] = 0;
                entities[11][i] = 1;
                entities[19][i] = 1;
                break;

            case 2:
                entities[2][i] = 6291456;
                entities[11][i] = 0;
                break;

            case 1:
                updateUnit(i);
                break;

            case 0:
                entities[1][i] = 1;
                entities[2][i] = 0x600000;
                entities[3][i] = 0xa00000;
                if (gameState[27] != 0) {
                    entities[3][i] = 0x500000;
                }
                entities[8][i] = 0;
                entities[9][i] = 0;
                entities[6][i] = 15;
                entities[7][i] = 15;
                entities[16][i] = 655360;
                entities[17][i] = 0;
                entities[10][i] = 13;
                entities[12][i] = 0x70000;
                entities[11][i] = 1;
                entities[20][i] = 3;
                entities[13][i] = 0;
                entities[15][i] = 2;
                entities[18][i] = 10;
                entities[19][i] = 0;
                break;

            // Velocity is cut to 8/10 once on entry, e.g. 655360 becomes 524288. State 3 then
            // falls through and leaves in state 5.
            case 3:
                entities[8][i] = (int) (entities[8][i] * 8L) / 10;
                entities[9][i] = (int) (entities[9][i] * 8L) / 10;
                // fall through

            case 4:
                entities[4][i] = 0;
                entities[5][i] = 0;
                entities[10][i] = 19;
                entities[12][i] |= 0x1000000;
                entities[1][i] = 5;
                entities[13][i] = 0;
                entities[18][i] = 8;
                for (int cx1 = 9; cx1 < 13; cx1++) {
                    setCell(cx1, 0, 0);
                }

                setCell(40, 24, 0);
                // fall through

            case 5:
                animFrames[0] = 0;
                animFrames[1] = 1;
                animFrames[2] = 2;
                animFrames[3] = 2;
                animFrames[4] = 1;
                animFrames[5] = 0;
                if (entities[19][i] == 0) {
                    moveObject(1, i, entities[8][i], entities[9][i]);
                } else {
                    entities[2][i] += entities[8][i];
                }
                entities[27][0] |= 11;
                // The counter runs 0..17, so entities[13] / 3 indexes animFrames 0..5. Each frame
                // shows for three ticks and steps 15 pixels, matching the width set in
                // entities[6].
                entities[4][i] = animFrames[entities[13][i] / 3] * 15;
                entities[13][i]++;
                // After 18 ticks the unit replays the sequence while it still overlaps any active
                // unit in slots 2..7. Otherwise it returns to state 1 and clears the bit set in
                // state 4.
                if (entities[13][i] >= 18) {
                    entities[19][i] = 0;
                    int k = 2;
                    for (; k < 8; k++) {
                        if (entities[0][k] != 0 && circlesOverlap(entities[2][i], entities[3][i], entities[16][i], entities[2][k], entities[3][k], entities[16][k])) {
                            break;
                        }
                    }

                    if (k < 8) {
                        entities[1][i] = 4;
                    } else {
                        entities[1][i] = 1;
                        entities[12][i] &= 0xfeffffff;
                        entities[10][i] = 13;
                        entities[18][i] = 10;
                        entities[20][i] = 3;
                    }
                }
                break;

            case 7:
                entities[1][i] = 8;
                int dx = 6225920 - entities[2][i];
                int dy = 0x80000 - entities[3][i];
                // entities[14] is read here and in the parity test below before it is overwritten
                // with an angle. Any reordering that assigns it first changes both the target row
                // and the side of the arc.
                if (entities[14][i] > 1) {
                    dy = 15204352 - entities[3][i];
                }
                // The squares are taken in long because a distance of a couple of hundred units
                // scaled by 65536 squares to far beyond int range. The step count is the distance
                // in 16-unit steps plus one, so a distance of 160 * 65536 gives 10 + 1 = 11.
                int hitTimes = intSqrt((long) dx * dx + (long) dy * dy) / 1048576 + 1;
                entities[18][i] = 0;
                // Starts the arc value at -0x40000 per pair of steps, then adds 0x20000 when the
                // count is even. For 11 steps that is 5 * -0x40000 = -0x140000.
                for (int k3 = 0; k3 < hitTimes / 2; k3++) {
                    entities[18][i] -= 0x40000;
                }

                if ((hitTimes & 1) == 0) {
                    entities[18][i] += 0x20000;
                }
                entities[22][i] = atan2(dx, -dy) / 64;
                // Even values of the old entities[14] put the sideways offset at heading + 256,
                // odd values at heading - 256.
                if ((entities[14][i] & 1) == 0) {
                    entities[14][i] = 256 + entities[22][i];
                } else {
                    entities[14][i] = entities[22][i] - 256;
                }
                entities[21][i] = entities[18][i] / 65536;
                entities[4][i] = entities[2][i];
                entities[5][i] = entities[3][i];
                entities[27][i] = 3;
                for (int cx2 = 9; cx2 < 13; cx2++) {
                    setCell(cx2, 0, 0);
                }

                setCell(9, 6, 0);
                // The unit in slot 9 is placed at this unit's position when it is started.
                entities[2][9] = entities[2][i];
                entities[3][9] = entities[3][i];
                // fall through

            case 8:
                entities[4][i] += sine(entities[22][i]) * 16;
                entities[5][i] += cosine(entities[22][i]) * 16;
                // Velocity is the gap between the current position and the point on the arc, so
                // updateUnit moves the unit exactly onto that point. The base point in
                // entities[4]/[5] advances 16 * sine/cosine along the heading every frame.
                entities[8][i] = (entities[4][i] + sine(entities[14][i]) * entities[21][i]) - entities[2][i];
                entities[9][i] = (entities[5][i] + cosine(entities[14][i]) * entities[21][i]) - entities[3][i];
                // entities[18] grows by 0x40000 per frame from its negative start. Its
                // accumulation in entities[21] therefore first shrinks and later grows the
                // sideways offset.
                entities[18][i] += 0x40000;
                entities[21][i] += entities[18][i] / 65536;
                // A nonzero result ends the arc unless updateUnit has itself put the unit back
                // into state 7.
                if (updateUnit(i) != 0 && entities[1][i] != 7) {
                    entities[18][i] = 26;
                    entities[1][i] = 1;
                }
                break;
        }
        // The five-entry trail is shifted in every state, including the states that only reset the
        // unit.
        for (int k4 = 4; k4 > 0; k4--) {
            trailX[k4] = trailX[k4 - 1];
            trailY[k4] = trailY[k4 - 1];
        }

        trailX[0] = entities[2][i];
        trailY[0] = entities[3][i];
    }

}
