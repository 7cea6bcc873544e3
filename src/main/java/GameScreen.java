import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

public final class GameScreen extends FullCanvas implements Runnable, GameData {

    private VolumeControl volumeControl; // volume
    public int selectedIndex = -1; //選択BGM
    public Player musicPlayer = null; // midi(BGM)
    public InputStream midiStream; // direct InputStream
    //MIDIファイル入れるところ
    public String[] musicNames = {"title", "main_bgm", "goal", "winner"};
    private boolean skipClosing = false;
    private int pausedSubstate;
    private boolean looping;
    private static cosmohockey midlet;
    //ゲームグローバル変数
    /**
     * Slot 0 is the state, 1 the substate, 3 a packed pending state (-1 for none), and 4 and 5 the
     * previous state and substate.
     */
    private static int[] gameState = new int[60];
    //画面
    private static Graphics screenGraphics;
    private static Graphics cachedGraphics;
    private static Graphics backgroundGraphics;
    private static Graphics borderGraphics;
    private static Image cachedImage;
    private static Image backBuffer;
    private static Image backgroundImage;
    private static Image borderImage;
    private static Image[] lineImages = new Image[2];
    /**
     * Indexed in load order; entries 0..10 stay loaded across screens.
     */
    private static Image[] spriteImages = new Image[132];
    private static byte[] assetBuffer = new byte[164864];
    private static DataInputStream assetStream;
    private static Font font;
    private static Thread gameThread;
    private static long frameDelay = 0L;
    private static long lastFrameTime = 0L;
    private static GameEngine hud;
    private static Random random = new Random();
    private static String currentText = "";
    // Each row holds one attribute (row 1 is the state) for every entity slot (column).
    // per-entity attributes, indexed [attribute][entity]
    //アイテム表示用変数
    private static int[][] entities = new int[28][69];
    private static int[][] layerEntities = new int[6][69];
    private static int[] layerCounts = new int[6];
    private static int[] sineTable = new int[257];
    private static int[] arcTable = new int[256];
    private static int[] trailX = new int[5];
    private static int[] trailY = new int[5];
    private static int[] playerTrailX = new int[4];
    private static int[] playerTrailY = new int[4];
    private static int[] opponentTrailX = new int[4];
    private static int[] opponentTrailY = new int[4];
    private static int[] hitUnits = new int[6];
    private static int[] rinkLines = new int[164];
    private static int[] lineStarts = new int[30];
    private static int[] lineWidths = new int[30];
    /**
     * updateStageIcon reads this table as rows of five values, so its 30 entries cover six rows.
     */
    private static int[] stageIcons = new int[30];
    private static int[][] pathX = new int[18][9];
    private static int[][] pathY = new int[18][9];
    private static int[] placeOccupied = new int[18];
    private static byte[] paletteData = new byte[484];
    private static int[] choiceFlags = new int[6];
    private static int[] faces = new int[6];
    private static int[] ratings = new int[36];
    private static int[] chartPoints = new int[60];
    /**
     * Each updatePathLine set-up writes the next slot, picked by gameState[51], so at most 18
     * chasers fit before that counter must go back down.
     */
    private static int[] pathsTaken = new int[18];
    private static int[] placeVariants = new int[18];
    private static int[] animStates = new int[6];
    private static int[] animFrames = new int[6];
    private static int[] animTimers = new int[6];
    private boolean running;
    private boolean fromMenu;
    /**
     * 205 on full-height screens, 176 during gameplay.
     */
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
                    updatePlayer(i);
                    break;

                case 4:
                    updateOpponent(i);
                    break;

                case 11:
                    initGoalie(i);
                    break;

                case 18:
                    initSceneEntity(i);
                    break;

                case 40:
                    setStageItem(i);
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
                    updateChargeCount(i);
                    break;

                case 32:
                    updateDropper(i);
                    break;

                case 31:
                    updatePlaceMarker(i);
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
                    updateAfterimage(i);
                    break;

                case 37:
                    updateLoader(i);
                    break;

                case 27:
                    updateStageIcon(i);
                    break;

                case 21:
                    updateChargeGauge(i);
                    break;

                case 39:
                    updateWanderer(i);
                    break;

                case 6:
                    stepFollower(i);
                    break;

                case 15:
                    updateMessagePanel(i);
                    break;

                case 5:
                    updateBall(i);
                    break;

                case 29:
                    updatePathLine(i);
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
                    updateMessageLine(i);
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
                borderGraphics = borderImage.getGraphics();
                borderGraphics.drawImage(spriteImages[61], 0, 0, 0);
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

    public final void updatePlayer(int i) {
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
            // overwritten. playerTrailX/playerTrailY end up holding the last four positions, newest
            // in [0].
            for (int k = 3; k > 0; k--) {
                playerTrailX[k] = playerTrailX[k - 1];
                playerTrailY[k] = playerTrailY[k - 1];
            }

            playerTrailX[0] = entities[2][i];
            playerTrailY[0] = entities[3][i];
            // Frame counter wraps at 16.
            entities[13][i] = (entities[13][i] + 1) % 16;
            return;
        }
        // held still: only the position history is updated
        for (int k = 3; k > 0; k--) {
            playerTrailX[k] = playerTrailX[k - 1];
            playerTrailY[k] = playerTrailY[k - 1];
        }

        playerTrailX[0] = entities[2][i];
        playerTrailY[0] = entities[3][i];
        entities[8][i] = 0;
        entities[9][i] = 0;
    }

    public final void updateOpponent(int i) {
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
                    aiDecide(i);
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
                    aiTrack(i);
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
            // Same four-entry history as for the player, kept in opponentTrailX/opponentTrailY for
            // this unit.
            for (int k = 3; k > 0; k--) {
                opponentTrailX[k] = opponentTrailX[k - 1];
                opponentTrailY[k] = opponentTrailY[k - 1];
            }

            opponentTrailX[0] = entities[2][i];
            opponentTrailY[0] = entities[3][i];
            entities[13][i] = (entities[13][i] + 1) % 16;
            return;
        } else {
            entities[8][i] = 0;
            entities[9][i] = 0;
        }
        // Collision is resolved even while the unit is held still.
        resolveCollision(i);
    }

    public final void updateBall(int i) {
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
                for (int slot = 9; slot < 13; slot++) {
                    setCell(slot, 0, 0);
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
                int stepCount = isqrt((long) dx * dx + (long) dy * dy) / 1048576 + 1;
                entities[18][i] = 0;
                // Starts the arc value at -0x40000 per pair of steps, then adds 0x20000 when the
                // count is even. For 11 steps that is 5 * -0x40000 = -0x140000.
                for (int step = 0; step < stepCount / 2; step++) {
                    entities[18][i] -= 0x40000;
                }

                if ((stepCount & 1) == 0) {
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
                for (int slot = 9; slot < 13; slot++) {
                    setCell(slot, 0, 0);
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
        for (int k = 4; k > 0; k--) {
            trailX[k] = trailX[k - 1];
            trailY[k] = trailY[k - 1];
        }

        trailX[0] = entities[2][i];
        trailY[0] = entities[3][i];
    }

/**
 * Each update method here is a per-slot state machine. It switches on entities[1][index] and
 * changes columns of the shared static table, so slots affect each other only through that table
 * and gameState.
 */
  /**
   * Reads trailX and trailY at index - 8, and those arrays hold 5 entries, so index must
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
        entities[2][index] = trailX[(index - 9 + 1)];
        entities[3][index] = trailY[(index - 9 + 1)];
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

  public final void updateMessagePanel(int index) {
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
          // Slot 66 + line exists only when gameState[39] >= line. Its row 27 (2 for slot 66, 1 for
          // slot 67) becomes its first state in updateMessageLine, so slot 66 reveals first while
          // slot 67 waits.
          for (int line = 0; line < 2; line++) {
            if (gameState[39] >= line) {
              setCell(66 + line, 19, 0);
              renderTextLine(line, line);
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
        // When skipClosing is set, the closing animation is skipped and teardown follows next tick.
        if (skipClosing) {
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
        cachedGraphics = null;
        System.gc();return;
    }
  }

  public final void updateMessageLine(int index) {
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
        // Row 6 grows by row 8 (16) per tick until it reaches lineWidths[gameState[38]], so
        // gameState[38] must stay below 30.
        if (entities[6][index] < lineWidths[gameState[38]]) return;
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
        renderTextLine(gameState[37], gameState[38]);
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
        cachedGraphics = cachedImage.getGraphics();
        // Drawing at y -120 copies backBuffer rows 120..195 into the top of the 240x76 image.
        cachedGraphics.drawImage(backBuffer, 0, -120, 0);

        entities[15][index] = 2; return;
    }
  }

  public final void updateSkater(int index) {
    // The companion slot is index + 18.
    int linkedIndex = 20 + (index - 2);
    switch (entities[1][index]) {
      case 0:
        entities[1][index] = 1;
        // teamPlaces holds three ints per row-19 entry: x, y and the row-17 value. The frame is
        // 92 + row 27 + 4 * row 17.
        entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)];
        entities[3][index] = GameData.teamPlaces[(entities[19][index] * 3 + 1)];

        entities[17][index] = GameData.teamPlaces[(entities[19][index] * 3 + 2)];
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        setCell(linkedIndex, 0, 0);
        return;
      case 2:
        entities[1][index] = 1;
        entities[11][index] = 1;
        entities[17][index] = GameData.teamPlaces[(entities[19][index] * 3 + 2)];
        // The slot is offset 2 pixels left, or 2 right when row 17 is 0. The companion sits 8
        // right and 7 below.
        entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] - 2;
        if (entities[17][index] == 0) entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] + 2;
        entities[11][index] = 1;
        entities[3][index] = GameData.teamPlaces[(entities[19][index] * 3 + 1)] - 2;
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        setCell(linkedIndex, 30, 0);
        entities[15][index] = 3;
        entities[2][linkedIndex] = entities[2][index] + 8;
        entities[3][linkedIndex] = entities[3][index] + 7;
        entities[17][linkedIndex] = entities[17][index];
        return;
      case 3:
        entities[1][index] = 4;
        entities[17][index] = GameData.teamPlaces[(entities[19][index] * 3 + 2)];
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] - 2;
        if (entities[17][index] == 0) entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] + 2;
        entities[3][index] = GameData.teamPlaces[(entities[19][index] * 3 + 1)] - 2;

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
        entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] - 2;
        entities[3][index] = GameData.teamPlaces[(entities[19][index] * 3 + 1)] - 2;

        entities[17][index] = GameData.teamPlaces[(entities[19][index] * 3 + 2)];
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
        entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)];
        entities[3][index] = GameData.teamPlaces[(entities[19][index] * 3 + 1)];
        // Unlike the other states, this frame ignores row 27.
        entities[10][index] = (95 + entities[17][index] * 4);
        return;
      case 9:
        entities[1][index] = 1;
        entities[17][index] = GameData.teamPlaces[(entities[19][index] * 3 + 2)];
        entities[10][index] = (92 + entities[27][index] + entities[17][index] * 4);
        entities[12][index] = 0;
        entities[11][index] = 1;
        entities[15][index] = 3;
        entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] - 2;
        if (entities[17][index] == 0) entities[2][index] = GameData.teamPlaces[(entities[19][index] * 3 + 0)] + 2;
        entities[3][index] = GameData.teamPlaces[(entities[19][index] * 3 + 1)] - 2;
        entities[14][index] = 3;
        setCell(linkedIndex, 0, 0);
        return;
    }
  }

  public final void updateChargeGauge(int index) {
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

  public final void updateChargeCount(int index) {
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

  public final void updateAfterimage(int index) {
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
          entities[2][index] = playerTrailX[(3 - (index - 27))];
          entities[3][index] = playerTrailY[(3 - (index - 27))];
        } else {
          entities[2][index] = opponentTrailX[(3 - (index - 30))];
          entities[3][index] = opponentTrailY[(3 - (index - 30))];
        }
    }
  }

/**
 * Each update method below moves one entity by one frame, using a small state machine on E_STATE.
 * State 0 fills in the attributes and returns, so nothing moves or animates on the frame an entity
 * is set up. Every index passed in must be below 69, the width of the entity table.
 */
    // attribute rows of the entity table
    private static final int E_STATE = 1;
    private static final int E_X = 2;
    private static final int E_Y = 3;
    private static final int E_SRC_X = 4;
    private static final int E_SRC_Y = 5;
    private static final int E_WIDTH = 6;
    private static final int E_HEIGHT = 7;
    private static final int E_SPEED_X = 8;
    private static final int E_SPEED_Y = 9;
    private static final int E_IMAGE = 10;
    private static final int E_VISIBLE = 11;
    private static final int E_FLAGS = 12;
    private static final int E_COUNTER = 13;
    private static final int E_DELAY = 14;
    private static final int E_LAYER = 15;
    private static final int E_COLLISION = 16;
    private static final int E_VARIANT = 17;
    private static final int E_SPEED = 18;
    private static final int E_VALUE = 19;
    private static final int E_STEP = 23;
    private static final int E_PARAM = 27;

    /**
     * Only indices 37 and 38 are expected. The starting Y, 4 + (1 - (index - 37)) * 232, gives 236
     * for 37 and 4 for 38, and state 4 picks its nudge from the same difference. States 2 and 3
     * hand over to each other, so only a switch to state 4 from elsewhere leads to removal.
     */
    public final void updateFlash(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_X][index] = 96;
                entities[E_Y][index] = 4 + (1 - (index - 37)) * 232;
                entities[E_SRC_X][index] = 0;
                entities[E_SRC_Y][index] = 0;
                entities[E_WIDTH][index] = 108;
                entities[E_HEIGHT][index] = 16;
                entities[E_IMAGE][index] = 53;
                entities[E_COUNTER][index] = 0;
                entities[E_DELAY][index] = 2;
                entities[E_FLAGS][index] = 393217;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 3;
                return;

            case 1:
                // Frames step every two updates. After four steps, eight updates in all, the
                // animation moves on to the pair at 32 and 48.
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] > 0) {
                    break;
                }

                entities[E_DELAY][index] = 2;
                entities[E_COUNTER][index] = (entities[E_COUNTER][index]) + 1;
                entities[E_SRC_Y][index] = (entities[E_COUNTER][index] % 2) * 16;

                if ((entities[E_COUNTER][index]) >= 4) {
                    entities[E_STATE][index] = 2;

                    entities[E_SRC_Y][index] = 32;
                    entities[E_COUNTER][index] = 0;
                    entities[E_DELAY][index] = 2;
                }
                break;

            case 2:
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] > 0) {
                    break;
                }

                entities[E_DELAY][index] = 2;
                entities[E_COUNTER][index] = (entities[E_COUNTER][index]) + 1;
                // Alternates 48 and 32 for sixteen steps, then shows the frame at 16 once in state
                // 3 before coming back here.
                entities[E_SRC_Y][index] = 32 + (entities[E_COUNTER][index] % 2) * 16;

                if ((entities[E_COUNTER][index]) >= 16) {
                    entities[E_STATE][index] = 3;

                    entities[E_SRC_Y][index] = 0;
                    entities[E_COUNTER][index] = 0;
                    entities[E_DELAY][index] = 2;
                }
                break;

            case 3:
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] > 0) {
                    break;
                }

                entities[E_DELAY][index] = 2;
                entities[E_COUNTER][index] = (entities[E_COUNTER][index]) + 1;
                entities[E_SRC_Y][index] = (entities[E_COUNTER][index]) * 16;

                if ((entities[E_COUNTER][index]) >= 2) {
                    entities[E_STATE][index] = 2;

                    entities[E_SRC_Y][index] = 32;
                    entities[E_COUNTER][index] = 0;
                    entities[E_DELAY][index] = 2;
                }
                break;

            case 4:
                entities[E_STATE][index] = 5;
                entities[E_SRC_Y][index] = 64;
                entities[E_COUNTER][index] = 0;
                entities[E_DELAY][index] = 2;

                // Index 37 moves from 236 to 234 and index 38 from 4 to 6, so both shift toward
                // the middle of the Y range.
                if ((index - 37) == 0) {
                    entities[E_Y][index] -= 2;
                } else {
                    entities[E_Y][index] += 2;
                }
                vibrate(200);
                // falls through to play the hit animation

            case 5:
                // Entered from state 4 with E_DELAY 2, so frame 64 holds for two updates, then
                // frame 80 for two. The entity is removed on the update that reaches 96.
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] > 0) {
                    break;
                }

                entities[E_DELAY][index] = 2;
                entities[E_COUNTER][index] = (entities[E_COUNTER][index]) + 1;
                entities[E_SRC_Y][index] = 64 + (entities[E_COUNTER][index] * 16);

                if ((entities[E_COUNTER][index]) >= 2) {
                    setCell(index, 0, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * Entities below 6 chase entity 2, with entity 3 as the left-hand one. All others chase entity
     * 5, with entity 6 on the left.
     */
    public final void updateMover(int index) {
        int target = 5;
        int leftIndex = 6;
        if (index < 6) {
            target = 2;
            leftIndex = 3;
        }

        switch (entities[E_STATE][index]) {
            // initialisation, starting at the target's position
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_WIDTH][index] = 28;
                entities[E_HEIGHT][index] = 28;
                entities[E_COLLISION][index] = 917504;
                entities[E_IMAGE][index] = 23;
                entities[E_FLAGS][index] = 458752;
                entities[E_DELAY][index] = 130;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 4;
                entities[E_X][index] = entities[E_X][target];
                entities[E_Y][index] = entities[E_Y][target];
                // Integer scaling of the target's speed, for example 5 * 3 / 2 = 7.
                entities[E_SPEED][index] = entities[E_SPEED][target] * 3 / 2;
                return;

            // moving to a point beside the target
            case 1:
                {
                    // The left-hand entity aims at the target's X minus the offset and the other
                    // at X plus it. For target 2 the offset is added to Y, and for target 5 it is
                    // subtracted.
                    int side = 1;
                    if (index - leftIndex == 0) {
                        side = -1;
                    }
                    int tX;
                    int tY;
                    if (leftIndex == 3) {
                        tX = entities[E_X][2] + 2949120 * side;
                        tY = entities[E_Y][2] + 2949120;
                    } else {
                        tX = entities[E_X][5] + 2949120 * side;
                        tY = entities[E_Y][5] - 2949120;
                    }

                    // atan2 gets dx and the negated dy, so sine yields the X share of the speed
                    // and cosine the Y share.
                    int angle = atan2(tX - entities[E_X][index], -(tY - entities[E_Y][index])) / 64;
                    entities[E_SPEED_X][index] = entities[E_SPEED][index] * sine(angle);
                    entities[E_SPEED_Y][index] = entities[E_SPEED][index] * cosine(angle);
                    entities[E_X][index] += entities[E_SPEED_X][index];
                    entities[E_Y][index] += entities[E_SPEED_Y][index];
                    clampToBounds(index);

                    // clipping the position if overshoot
                    if ((entities[E_SPEED_X][index] > 0 && entities[E_X][index] > tX) || (entities[E_SPEED_X][index] < 0 && entities[E_X][index] < tX)) {
                        entities[E_X][index] = tX;
                    }

                    if ((entities[E_SPEED_Y][index] > 0 && entities[E_Y][index] > tY) || (entities[E_SPEED_Y][index] < 0 && entities[E_Y][index] < tY)) {
                        entities[E_Y][index] = tY;
                    }

                    // After 130 updates the entity starts homing, whether or not it reached the
                    // aim point.
                    entities[E_DELAY][index]--;
                    if (entities[E_DELAY][index] <= 0) {
                        entities[E_STATE][index] = 2;
                        return;
                    }
                    break;
                }

            // homing in on the target
            case 2:
                {
                    int angle = atan2(entities[E_X][target] - entities[E_X][index], -(entities[E_Y][target] - entities[E_Y][index])) / 64;
                    entities[E_SPEED_X][index] = entities[E_SPEED][index] * sine(angle);
                    entities[E_SPEED_Y][index] = entities[E_SPEED][index] * cosine(angle);
                    entities[E_X][index] += entities[E_SPEED_X][index];
                    entities[E_Y][index] += entities[E_SPEED_Y][index];
                    // Uses this entity's E_COLLISION and 0 for the target. Unlike state 1, homing
                    // does no clamping.
                    if (circlesOverlap(entities[E_X][index], entities[E_Y][index], entities[E_COLLISION][index], entities[E_X][target], entities[E_Y][target], 0)) {
                        setCell(index, 0, 0);
                    }
                    break;
                }

            default:
                break;
        }
    }

    /**
     * Lives 65 updates after set-up. It then clears bit 31 of E_VALUE on the entity named by its
     * E_PARAM and removes itself, so E_PARAM must hold a valid entity index.
     */
    public final void updateFader(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_DELAY][index] = 65;
                return;

            // shown
            case 1:
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 2;
                    return;
                }
                break;

            // clear the top bit of the linked entity, then kill
            case 2:
                entities[E_VALUE][entities[E_PARAM][index]] &= 0x7fffffff;
                setCell(index, 0, 0);
                break;

            default:
                break;
        }
    }

    /**
     * Position follows entity 8, scaled by 176 / 240, so 240 becomes 176.
     */
    public final void updateRunner(int index) {
        switch (entities[E_STATE][index]) {
            // begin, placed relative to entity 8
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_X][index] = entities[E_X][8] * 176 / 240;
                entities[E_Y][index] = entities[E_Y][8] * 176 / 240;
                entities[E_PARAM][index] = entities[E_Y][index];
                entities[E_SRC_X][index] = 0;
                entities[E_SRC_Y][index] = 0;
                entities[E_WIDTH][index] = 15;
                entities[E_HEIGHT][index] = 15;
                entities[E_SPEED_X][index] = 0;
                entities[E_SPEED_Y][index] = -1179648;
                entities[E_IMAGE][index] = 18;
                entities[E_FLAGS][index] = 8847360;
                entities[E_VISIBLE][index] = 1;
                entities[E_COUNTER][index] = 0;
                entities[E_LAYER][index] = 0;
                return;

            // moving: slot 8 holds the vertical offset, slot 9 its velocity
            case 1:
                entities[E_X][index] = entities[E_X][8] * 176 / 240;
                // Velocity starts at -1179648 and gains 131072 per update, reaching 0 after nine
                // updates. The offset bottoms out there at -4718592, and -4718592 * 176 =
                // -830472192 still fits in an int.
                entities[E_SPEED_Y][index] += 131072;
                entities[E_SPEED_X][index] += entities[E_SPEED_Y][index];
                entities[E_Y][index] = entities[E_Y][8] * 176 / 240 + entities[E_SPEED_X][index] * 176 / 240;

                entities[E_COUNTER][index]++;
                if ((entities[E_COUNTER][index]) > 3) {
                    entities[E_STATE][index] = 2;
                    return;
                }
                break;

            case 2:
                entities[E_X][index] = entities[E_X][8] * 176 / 240;
                entities[E_SPEED_Y][index] += 131072;
                entities[E_SPEED_X][index] += entities[E_SPEED_Y][index];
                entities[E_Y][index] = entities[E_Y][8] * 176 / 240 + entities[E_SPEED_X][index] * 176 / 240;

                // frame
                entities[E_SRC_X][index] = (entities[E_COUNTER][index] - 3) % 3 * 15;
                entities[E_SRC_Y][index] = ((entities[E_COUNTER][index] - 3) / 3 / 2) * 15;

                entities[E_COUNTER][index]++;
                if ((entities[E_COUNTER][index]) > 15) {
                    entities[E_STATE][index] = 3;
                    entities[E_SRC_X][index] = 0;
                    entities[E_SRC_Y][index] = 0;
                    return;
                }
                break;

            case 3:
                // The counter is 16 on entry, so the entity is removed on its first update here,
                // without following entity 8 again.
                entities[E_COUNTER][index]++;
                if ((entities[E_COUNTER][index]) >= 17) {
                    setCell(index, 0, 0);
                }
                break;

            default:
                break;
        }
    }

    /**
     * E_PARAM must be 0 to 3. It indexes both size tables, picks image 49 to 52 and sets the first
     * state. So 0 and 1 blink, 2 runs the reveal in state 3, and 3 starts directly in state 4 with
     * the table height.
     */
    public final void updateSpinner(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                {
                    int[] sizeX = {146, 112, 94, 108};
                    int[] sizeY = {62, 44, 34, 38};
                    entities[E_STATE][index] = entities[E_PARAM][index] + 1;
                    entities[E_X][index] = 95;
                    entities[E_Y][index] = 120;
                    entities[E_WIDTH][index] = sizeX[entities[E_PARAM][index]];
                    entities[E_HEIGHT][index] = sizeY[entities[E_PARAM][index]];
                    entities[E_SRC_X][index] = 0;
                    entities[E_SRC_Y][index] = 0;
                    entities[E_IMAGE][index] = 49 + entities[E_PARAM][index];
                    entities[E_COUNTER][index] = 0;
                    entities[E_DELAY][index] = 2;
                    entities[E_FLAGS][index] = 393216;
                    entities[E_VISIBLE][index] = 0;
                    entities[E_LAYER][index] = 1;
                    System.gc();
                    return;
                }

            // blinking
            case 1:
            case 2:
                // The entity starts hidden, so the first toggle, on the second update, shows it.
                // After that it flips every two updates.
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_DELAY][index] = 2;
                    entities[E_VISIBLE][index] ^= 1;
                    return;
                }
                break;

            case 3:
                entities[E_STATE][index] = 4;
                entities[E_X][index] = 73;
                entities[E_Y][index] = 64;
                entities[E_FLAGS][index] = 512;
                entities[E_HEIGHT][index] = 0;
                entities[E_SPEED_Y][index] = 7;
                // With step 7, 38 / 7 + 1 = 6 and the delay becomes 7. The reveal therefore lasts
                // seven updates, including this one, and E_HEIGHT ends at 7.
                entities[E_COUNTER][index] = 38 / entities[E_SPEED_Y][index] + 1;
                entities[E_DELAY][index] = entities[E_COUNTER][index] + 1;
                entities[E_VISIBLE][index] = 1;
                // falls through to start revealing

            // growing the visible height each frame
            case 4:
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 5;
                    // Clears the 0x200 set in state 3 once the reveal is over.
                    entities[E_FLAGS][index] &= ~0x200;
                }
                entities[E_HEIGHT][index]++;
                break;

            default:
                break;
        }
    }

    /**
     * E_VALUE keeps the base image from set-up, so state 2 can add E_PARAM to it without the image
     * drifting. gameState[24] steps the base image by three from 28.
     */
    public final void updateFollower(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                setUnitState(index, 1);
                entities[E_X][index] = 192;
                entities[E_Y][index] = 0;
                entities[E_IMAGE][index] = 28 + gameState[24] * 3;
                entities[E_VALUE][index] = entities[E_IMAGE][index];
                entities[E_FLAGS][index] = 0;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 4;
                return;

            case 1:
                entities[E_VISIBLE][index] = 1;
                return;

            case 2:
                setUnitState(index, 1);
                entities[E_VISIBLE][index] = 1;
                entities[E_IMAGE][index] = entities[E_VALUE][index] + entities[E_PARAM][index];
                break;

            default:
                break;
        }
    }

    public final void updateBlink(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_X][index] = 0;
                entities[E_Y][index] = 0;
                entities[E_SRC_X][index] = 0;
                entities[E_SRC_Y][index] = 0;
                entities[E_WIDTH][index] = 0;
                entities[E_HEIGHT][index] = 240;
                entities[E_IMAGE][index] = 55 + gameState[24];
                entities[E_FLAGS][index] = 256;
                entities[E_SPEED_X][index] = 7;
                // 240 / 7 + 1 = 35, so E_DELAY starts at 36. E_WIDTH grows by one per update from
                // 0 to 36 before state 2.
                entities[E_COUNTER][index] = 240 / entities[E_SPEED_X][index] + 1;
                entities[E_DELAY][index] = entities[E_COUNTER][index] + 1;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 2;
                return;

            // growing the visible width each frame
            case 1:
                entities[E_DELAY][index] = (entities[E_DELAY][index]) - 1;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 2;
                    entities[E_FLAGS][index] &= ~0x200;
                }
                entities[E_WIDTH][index]++;
                break;

            default:
                break;
        }
    }

    /**
     * Entity n reads row n - 1 of stageIcons. With 30 values, only indices 1 to 6 are valid.
     */
    public final void updateStageIcon(int index) {
        int localIndex = index - 1;
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 3;
                // falls through

            // rectangle from the table, five values per row
            case 1:
                // X and width scale by 176 / 240 and Y and height by 205 / 240, so 240 becomes 176
                // and 205. The rectangle is rebuilt every update, which also undoes the size and
                // layer set by the highlighted branch below.
                entities[E_X][index] = stageIcons[localIndex * 5 + 0] * 176 / 240;
                entities[E_Y][index] = stageIcons[localIndex * 5 + 1] * 205 / 240;
                entities[E_WIDTH][index] = stageIcons[localIndex * 5 + 2] * 176 / 240;
                entities[E_HEIGHT][index] = stageIcons[localIndex * 5 + 3] * 205 / 240;
                entities[E_FLAGS][index] = stageIcons[localIndex * 5 + 4];
                entities[E_LAYER][index] = 3;

                // Rows past gameState[23] are checked first, so such a row is never highlighted
                // even when it equals gameState[42]. Images are 86 + row past the limit, 125 + row
                // when highlighted and 80 + row otherwise.
                if (localIndex > gameState[23]) {
                    entities[E_IMAGE][index] = 86 + localIndex;
                    return;
                }

                if (localIndex == gameState[42]) {
                    entities[E_FLAGS][index] |= 0x4000;
                    entities[E_IMAGE][index] = 125 + localIndex;
                    entities[E_WIDTH][index] = 35;
                    entities[E_HEIGHT][index] = 54;
                    entities[E_LAYER][index] = 2;
                    return;
                }

                entities[E_IMAGE][index] = 80 + localIndex;
                break;

            default:
                break;
        }
    }

    /**
     * Goes from state 0 straight to state 2; there is no state 1. E_COUNTER then grows by E_STEP
     * (3) each update until a bit of 0x18420 in gameState[32] forces it negative, and the entity
     * stops in state 3.
     */
    public final void updatePathLine(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 2;
                entities[E_STEP][index] = 3;
                entities[E_FLAGS][index] = 2048;
                entities[E_VISIBLE][index] = 1;
                entities[E_COUNTER][index] = 0;
                entities[E_LAYER][index] = 3;
                pathsTaken[gameState[51]] = entities[E_PARAM][index];
                gameState[51]++;
                return;

            case 2:
                if ((gameState[32] & 0x18420) != 0) {
                    entities[E_COUNTER][index] = -1;
                }

                if ((entities[E_COUNTER][index]) < 0) {
                    entities[E_STATE][index] = 3;
                    return;
                }

                entities[E_COUNTER][index] += entities[E_STEP][index];
                break;

            default:
                break;
        }
    }

    public final void updateCycle(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_IMAGE][index] = 100 + entities[E_VARIANT][index] * 8;
                entities[E_FLAGS][index] = 0;
                entities[E_COUNTER][index] = 0;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 2;
                return;

            // eight-frame loop
            case 1:
                // The counter wraps to 0 after 7, so the image stays within 100 + E_VARIANT * 8 to
                // 107 + E_VARIANT * 8.
                entities[E_COUNTER][index] = ((entities[E_COUNTER][index]) + 1) % 8;
                entities[E_IMAGE][index] = 100 + (entities[E_COUNTER][index]) + entities[E_VARIANT][index] * 8;
                break;

            default:
                break;
        }
    }

    /**
     * Entity 38 + k takes entry k of teamPlaces as X, Y and variant. A nonzero variant moves X by
     * -2, Y always moves by -2, and the image is 92 + variant * 4.
     */
    public final void updatePlaceMarker(int index) {
        switch (entities[E_STATE][index]) {
            // placement from the table, three values per entry
            case 0:
                {
                    int localIndex = index - 38;
                    entities[E_STATE][index] = 1;
                    entities[E_VARIANT][index] = teamPlaces[localIndex * 3 + 2];
                    entities[E_X][index] = teamPlaces[localIndex * 3 + 0];
                    if (entities[E_VARIANT][index] != 0) {
                        entities[E_X][index] -= 2;
                    }
                    entities[E_Y][index] = teamPlaces[localIndex * 3 + 1] - 2;
                    entities[E_IMAGE][index] = 92 + entities[E_VARIANT][index] * 4;
                    entities[E_FLAGS][index] = 0;
                    entities[E_VISIBLE][index] = 1;
                    entities[E_LAYER][index] = 4;
                    break;
                }

            default:
                break;
        }
    }

    public final void updateDropper(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_SRC_X][index] = 0;
                entities[E_SRC_Y][index] = 0;
                entities[E_WIDTH][index] = 35;
                entities[E_HEIGHT][index] = 21;
                entities[E_IMAGE][index] = 116;
                entities[E_DELAY][index] = 3;
                entities[E_FLAGS][index] = 8388608;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 0;
                return;

            case 1:
                entities[E_DELAY][index]--;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 2;
                    entities[E_DELAY][index] = 2;
                    // Each step moves SRC_X on by one frame width, 0 to 35 to 70. The frames hold
                    // for 3, 2 and 3 updates.
                    entities[E_SRC_X][index] += entities[E_WIDTH][index];
                    return;
                }
                break;

            case 2:
                entities[E_DELAY][index]--;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 3;
                    entities[E_DELAY][index] = 3;
                    entities[E_SRC_X][index] += entities[E_WIDTH][index];
                    return;
                }
                break;

            // done: remove itself and reset the linked entity to its table position
            case 3:
                entities[E_DELAY][index]--;
                if (entities[E_DELAY][index] <= 0) {
                    setCell(index, 0, 0);
                    // The linked entity is found through this entity's E_PARAM, which is read
                    // after the setCell call above. The linked entity is put into state 7, and its
                    // own E_VALUE picks the table row. It gets image 95 + variant * 4 and none of
                    // the -2 adjustments made at guard set-up.
                    entities[E_STATE][entities[E_PARAM][index]] = 7;
                    entities[E_X][entities[E_PARAM][index]] = teamPlaces[entities[E_VALUE][entities[E_PARAM][index]] * 3 + 0];
                    entities[E_Y][entities[E_PARAM][index]] = teamPlaces[entities[E_VALUE][entities[E_PARAM][index]] * 3 + 1];
                    entities[E_IMAGE][entities[E_PARAM][index]] = 95 + entities[E_VARIANT][entities[E_PARAM][index]] * 4;
                }
                break;

            default:
                break;
        }
    }

    public final void updateTicker(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_X][index] = 250;
                entities[E_Y][index] = 140;
                if (entities[E_PARAM][index] < 3) {
                    entities[E_Y][index] = 20;
                }
                // text colour
                entities[E_IMAGE][index] = 16777215;
                entities[E_FLAGS][index] = 4096;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 1;
                return;

            // scrolling left, restarting once off screen
            case 1:
                // The width is measured every update, so a changed message takes effect on the
                // next pass. E_PARAM + 25 must index messages.
                entities[E_WIDTH][index] = font.stringWidth(dialogTexts[entities[E_PARAM][index] + 25]);
                entities[E_X][index] -= 4;

                // Wraps once the right edge is more than 10 left of 0. Starting at 250 and moving
                // 4 per update, a 100-wide text restarts after 91 updates.
                if (entities[E_X][index] + entities[E_WIDTH][index] + 10 < 0) {
                    entities[E_X][index] = 250;
                    entities[E_Y][index] = 140;
                    if (entities[E_PARAM][index] < 3) {
                        entities[E_Y][index] = 20;
                    }
                }
                break;

            default:
                break;
        }
    }

    public final void updateFlicker(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                {
                    // Entities 44 to 47 take one corner each; any other index gets no position.
                    int localIndex = index - 44;
                    entities[E_STATE][index] = 1;
                    entities[E_WIDTH][index] = 24;
                    entities[E_HEIGHT][index] = 8;
                    entities[E_DELAY][index] = 2;
                    entities[E_IMAGE][index] = 118;
                    entities[E_FLAGS][index] = 1;
                    entities[E_VISIBLE][index] = 1;
                    entities[E_LAYER][index] = 4;

                    // one corner each
                    switch (localIndex) {
                        case 0:
                            entities[E_X][index] = 19;
                            entities[E_Y][index] = 0;
                            entities[E_SRC_X][index] = 0;
                            entities[E_SRC_Y][index] = 0;
                            break;
                        case 1:
                            entities[E_X][index] = 149;
                            entities[E_Y][index] = 0;
                            entities[E_SRC_X][index] = 24;
                            entities[E_SRC_Y][index] = 0;
                            break;
                        case 2:
                            entities[E_X][index] = 19;
                            entities[E_Y][index] = 232;
                            entities[E_SRC_X][index] = 0;
                            entities[E_SRC_Y][index] = 8;
                            break;
                        case 3:
                            entities[E_X][index] = 149;
                            entities[E_Y][index] = 232;
                            entities[E_SRC_X][index] = 24;
                            entities[E_SRC_Y][index] = 8;
                            break;
                        default:
                            break;
                    }
                    return;
                }

            // continuous flip flop of visibility
            case 1:
                // Bits 0x1e of entity 0's E_PARAM are set again on every update while a corner is
                // alive.
                entities[E_PARAM][0] |= 0x1e;

                entities[E_DELAY][index]--;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_DELAY][index] = 2;
                    entities[E_VISIBLE][index] ^= 1;
                }
                break;

            default:
                break;
        }
    }

    public final void updateLoader(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_X][index] = 96;
                entities[E_Y][index] = 58;
                entities[E_SRC_X][index] = 0;
                entities[E_SRC_Y][index] = 0;
                entities[E_WIDTH][index] = 0;
                entities[E_HEIGHT][index] = 64;
                entities[E_COUNTER][index] = 6;
                // 48 / 6 + 1 = 9, so the width grows from 0 to 9 over nine updates before the
                // hand-over.
                entities[E_SPEED_X][index] = 48 / entities[E_COUNTER][index] + 1;
                entities[E_DELAY][index] = entities[E_COUNTER][index] + 1;
                entities[E_IMAGE][index] = 43;
                entities[E_FLAGS][index] = 256;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 1;
                return;

            // growing until the limit is reached, then moving on
            case 1:
                entities[E_WIDTH][index]++;
                if ((entities[E_WIDTH][index]) >= entities[E_SPEED_X][index]) {
                    entities[E_STATE][index] = 2;
                    entities[E_FLAGS][index] = 0;
                    // These run only once, on the update the limit is reached.
                    gameState[1] = 37;
                    loadStageText(32);
                }
                break;

            default:
                break;
        }
    }

    public final void updatePulse(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_X][index] = 74;
                entities[E_Y][index] = 3;
                entities[E_IMAGE][index] = 121;
                entities[E_FLAGS][index] = 0;
                entities[E_DELAY][index] = 2;
                entities[E_VISIBLE][index] = 1;
                entities[E_LAYER][index] = 1;
                break;

            default:
                break;
        }
    }

    public final void updateWanderer(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 1;
                entities[E_IMAGE][index] = 124;
                entities[E_FLAGS][index] = 0;
                entities[E_LAYER][index] = 0;
                return;

            // appear at a random position
            case 1:
                entities[E_STATE][index] = 2;
                // nextInt() >>> 1 is never negative, so % keeps the results in 0 to 79 and 0 to
                // 99. X therefore lands in 80 to 159.
                entities[E_X][index] = (random.nextInt() >>> 1) % 80 + 80;
                entities[E_Y][index] = (random.nextInt() >>> 1) % 100;
                entities[E_DELAY][index] = 4;
                // State 2 runs on the same update, so the delay of 4 already counts down once here
                // and the entity shows for four updates.
                entities[E_VISIBLE][index] = 1;
                // falls through

            // shown for a few frames
            case 2:
                entities[E_DELAY][index]--;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 3;
                    // Stays hidden for 10 to 13 updates before the next position.
                    entities[E_DELAY][index] = (random.nextInt() >>> 1) % 4 + 10;
                    entities[E_VISIBLE][index] = 0;
                    return;
                }
                break;

            // hidden until the next position
            case 3:
                entities[E_DELAY][index]--;
                if (entities[E_DELAY][index] <= 0) {
                    entities[E_STATE][index] = 1;
                }
                break;

            default:
                break;
        }
    }

	public final void setStageItem(int index) {
		// entities[1] of 0 sets the item up once and falls into case 1. Each call then reselects
		// the 17-pixel source row from gameState[42], e.g. gameState[42]=2 gives row y 34.
		switch (entities[1][index]) {
		case 0:
			entities[1][index] = 1;
			entities[2][index] = 18;
			entities[3][index] = 138;
			entities[4][index] = 0;
			entities[6][index] = 141;
			entities[7][index] = 17;
			entities[10][index] = 131;
			entities[12][index] = 8388608;
			entities[11][index] = 1;
			entities[15][index] = 1;
			// fall through
		case 1:
			entities[5][index] = gameState[42] * 17;
			break;
		default:
			break;
		}
	}

	public final void paint(Graphics g, boolean flush) {

		if (gameState[16] == 1) {
			// On gameState[16]==1 the back buffer is copied to the screen one last time and
			// released.
			if (backgroundImage != null) {
				screenGraphics.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			backgroundImage = null;
			backgroundGraphics = null;
			System.gc();
		}

		for (int i = 0; i < 6; i++)
			layerCounts[i] = 0;

		// Only visible items (entities[11] != 0) are bucketed by layer entities[15], which must be
		// 0 to 5. Layer 5 is painted first, so layer 0 ends on top.
		for (int i = 0; i < 69; i++)
			if (entities[11][i] != 0) {
				int layer = entities[15][i];
				layerEntities[layer][layerCounts[layer]] = i;
				layerCounts[layer]++;
			}


		for (int i = 5; i >= 0; --i)
			for (int j = 0; j < layerCounts[i]; ++j) {
				int index = layerEntities[i][j];
				int nX;
				int nY;

				// 座標決定
				if ((entities[12][index] & 65536) != 0) { // 固定小数点座標
					// With this flag, positions are 16.16 fixed point, e.g. 1179648 / 65536 = 18.
					nX = entities[2][index] / 65536;
					nY = entities[3][index] / 65536;
				} else {
					nX = entities[2][index];
					nY = entities[3][index];
				}

				if ((entities[12][index] & 131072) != 0) {	// 文字：中央揃え
					nX -= (entities[6][index] / 2);
				} else if ((entities[12][index] & 1048576) != 0) {	// 文字：右揃え
					nX -= (entities[6][index]);
				}

				if ((entities[12][index] & 262144) != 0) {	// 文字：中央揃え
					nY -= (entities[7][index] / 2);
				} else if ((entities[12][index] & 4194304) != 0) {	// 文字：フォントベースライン
					nY -= (entities[7][index]);
				}

				// A plain image is drawn only when no low flag and neither the trim nor the clip
				// flag is set. A stage item, with only 0x800000 set, is drawn by drawImageTrim
				// instead.
				if( ((entities[12][index] & 0xFFFF) == 0) && (entities[12][index] & 0x1800000) == 0) {	// Only Image
					drawImage(g, entities[10][index], nX, nY);
				}

				if ((entities[12][index] & 0x01) != 0) {	// StretchImage
					drawImageStretch(g, entities[10][index], nX, nY, entities[4][index], entities[5][index], entities[6][index], entities[7][index]);
				}

				if( (entities[12][index]&0x00800000) != 0) {	// TrimmingImage
					drawImageTrim(g, entities[10][index], nX, nY, entities[4][index], entities[5][index], entities[6][index], entities[7][index]);
				}

				if( (entities[12][index]&0x01000000) != 0) {	// Cliping Image
					drawImageClip(g, entities[10][index], nX, nY, entities[4][index], entities[5][index], entities[6][index], entities[7][index]);
				}

				if ((entities[12][index] & 0x02) != 0) {	// タイマー表示
					// 秒
					int second = entities[27][index] % 60;
					drawImageTrim(g, entities[10][index], 168, 165, (second % 10) * 6, 0, 6, 7);
					drawImageTrim(g, entities[10][index], 162, 165, ((second / 10) % 10) * 6, 0, 6, 7);
					drawImageTrim(g, entities[10][index], 159, 165, 60, 0, 3, 7);
					// 分
					int min = (entities[27][index] / 60) % 60;
					drawImageTrim(g, entities[10][index], 151, 165, (min % 10) * 6, 0, 6, 7);
					drawImageTrim(g, entities[10][index], 145, 165, ((min / 10) % 10) * 6, 0, 6, 7);
				}

				if ((entities[12][index] & 0x04) != 0) {	// Number
					drawImageTrim(	g,
								entities[10][index],
								nX,
								nY,
								(entities[27][index] % 10) * entities[6][index],
								0,
								entities[6][index],
								entities[7][index]);

					// The tens digit sits one digit width plus 3 px left of the ones digit. Only
					// the last two digits are shown.
					drawImageTrim(	g,
								entities[10][index],
								nX - entities[6][index] - 3,
								nY,
								((entities[27][index] / 10) % 10) * entities[6][index],
								0,
								entities[6][index],
								entities[7][index]);
				}

				if( (entities[12][index]&0x000008) != 0) {	// Map
					if( (entities[0][39] != 0) && ((entities[19][index]&0x80000000) == 0) ) {
						drawImage(g, 27, nX + 4, nY + 4);
					} else {
						// map
						drawImage(g, entities[10][index], (nX * 176 / 240) + 2, (nY * 176 / 240) + 2);
						drawImageTrim(g, 20, (nX * 176 / 240), (nY * 176 / 240), (entities[13][index] / 2 & 0x01) * 26, 0, 26, 26);

						if(entities[24][index] > 0) {
							// entities[25] cycles 0 to 11 once per paint. The overlay shows on
							// counts 3-5 and 9-11 and uses source frame 0, then 1.
							entities[25][index] = (entities[25][index]+1) % 12;
							if( (entities[25][index] / 3 & 0x01) != 0 ) {
								drawImageStretch(g,117,nX-10,nY-10,(entities[25][index]/6)*56,0,56,56);
							}
						}
					}
				}

				if( (entities[12][index]&0x000010) != 0) {	// Line
					g.setColor((entities[10][index]>>16)&0xFF, (entities[10][index]>>8)&0xFF, (entities[10][index])&0xFF);

					for(int k = 0; k < 41; k++){
						g.drawLine(rinkLines[k*4+0]*176/240, rinkLines[k*4+1]*176/240, rinkLines[k*4+2]*176/240, rinkLines[k*4+3]*176/240);
					}

					g.setColor(168,168, 252);
					g.drawLine(5, 33, 134, 33);
					g.drawLine(5, 35, 134, 35);
					g.setColor(0, 0, 254);
					g.drawLine(5, 34, 134, 34);

					g.setColor(253, 130, 130);
					g.drawLine(5, 140, 134, 140);
					g.drawLine(5, 141, 134, 141);
					g.setColor(251, 0, 0);
					g.drawLine(5, 140, 134, 140);
				}
				if( (entities[12][index]&0x000020) != 0) {	// EscapeMap
					for(int k = 0; k < 24; k++) {
						drawImage(g,63+entities[13][index],GameData.lightPositions[k*2],GameData.lightPositions[k*2+1]);
					}
					for(int k = 24; k < 32; k++) {
						drawImage(g,71+entities[13][index],GameData.lightPositions[k*2],GameData.lightPositions[k*2+1]);
					}
				}

			if( ((entities[12][index] & 0x00000040) != 0) && (lineImages[entities[10][index]] != null) ){	//ガチャ用イメージ
				g.setClip(nX,nY,entities[6][index],entities[7][index]);
				g.drawImage(lineImages[entities[10][index]],(nX-entities[4][index]),(nY-entities[5][index]),Graphics.LEFT| Graphics.TOP);
				g.setClip(0,0,176,clipHeight);
			}


			if( ((entities[12][index]&0x00000080) != 0 ) && (cachedImage != null ) ) {	//フェード用イメージ
				g.drawImage(cachedImage, nX, nY, 0);
			}



				// リピートＨ処理
				if( (entities[12][index]&0x00000100) != 0) {
					for(int idx = 0; idx < entities[13][index]; idx++) {
						drawImageStretch(g, entities[10][index], nX+idx*entities[8][index], nY, entities[4][index]+idx*entities[8][index], entities[5][index], entities[6][index], entities[7][index]);
					}
				}
				// リピートＶ処理
				if( (entities[12][index]&0x00000200) != 0) {
					for(int idx = 0; idx < entities[13][index]; idx++) {
						drawImageStretch(g, entities[10][index], nX, nY+idx*entities[9][index], entities[4][index], entities[5][index]+idx*entities[9][index], entities[6][index], entities[7][index]);
					}
				}

				if( ((entities[12][index]&0x00000400) != 0 ) && (borderImage != null ) ) {	//最背面用イメージ

					g.drawImage(borderImage, 0, 0, 0);
				}

				if( (entities[12][index]&0x00000800) != 0) {	// HitResultMap
					g.setColor(253, 0, 0);

					if(entities[13][index] != -1) {
						// entities[13] is the path length still to draw. The polyline in row
						// entities[27] ends at the first -1. A segment with x change is treated as
						// horizontal, otherwise as vertical.
						int remain = entities[13][index];
						int iDx = 1;
						while(true) {
							if(pathX[ entities[27][index] ][iDx] == -1) {
								// Once the whole path fits, entities[13] becomes -1, and later
								// paints take the full-path branch below.
								entities[13][index] = -1;
								break;
							}
							nX = pathX[ entities[27][index] ][iDx-1];
							nY = pathY[ entities[27][index] ][iDx-1];
							int nX2 = pathX[ entities[27][index] ][iDx];
							int nY2 = pathY[ entities[27][index] ][iDx];

							if((nX2 - nX) != 0) {
								int calc = remain;
								int dX = 1;
								if((nX2 - nX) < 0) {
									remain +=  (nX2 - nX);
									dX = -1;
								} else { 
									remain -=  (nX2 - nX);
									dX = 1;
								}

								// Example: remain 20 on a segment from x 30 to 70 gives -20, so
								// only 20 units from nX are drawn and the walk stops.
								if(remain < 0) {		// 中間地点
									g.drawLine(nX*176/240, (nY*205/240)+3, (nX+(dX*calc))*176/240, (nY2*205/240)+3);
									break;
								} else {
									g.drawLine(nX*176/240, (nY*205/240)+3, nX2*176/240, (nY2*205/240)+3);
								}

							} else {
								int calc = remain;
								int dY = 1;
								if( (nY2 - nY) < 0) {
									remain +=  (nY2 - nY);
									dY = -1;
								} else { 
									remain -=  (nY2 - nY);
									dY = 1;
								}	// 上 下

								if(remain < 0) {		// 中間地点
									g.drawLine(nX*176/240, (nY*205/240)+3, nX*176/240, ((nY+(dY*calc))*205/240)+3);
									break;
								} else {
									g.drawLine(nX*176/240, (nY*205/240)+3, nX2*176/240, (nY2*205/240)+3);
								}
							}

							iDx++;
						}
					} else {
						for(int k = 1; pathX[ entities[27][index] ][k] != -1; k++) {
							g.drawLine(pathX[ entities[27][index] ][k-1]*176/240, (pathY[ entities[27][index] ][k-1]*205/240)+3, pathX[ entities[27][index] ][k]*176/240, (pathY[ entities[27][index] ][k]*205/240)+3);
						}
					}
				}

				// テキスト
				if( (entities[12][index]&0x00001000) != 0) {
					g.setColor((entities[10][index]>>16)&0xFF, (entities[10][index]>>8)&0xFF, (entities[10][index])&0xFF);
					g.drawString(GameData.dialogTexts[entities[27][index]+25], nX, nY, 0);
				}

				if( (entities[12][index]&0x00002000) != 0) {	// Attack計画表示
					if( (entities[27][index] & (0x01<<0)) != 0) {
						drawImage(g, 4, 0, 0);
					}
					if( (entities[27][index] & (0x01<<1)) != 0) {
						drawImage(g, 5, 12-2, 0);
					}
					if( (entities[27][index] & (0x01<<2)) != 0) {
						drawImage(g, 6, 12-2, 355-123);
					}
					if( (entities[27][index] & (0x01<<3)) != 0) {
						drawImage(g, 7, 219-69, 0);
					}
					if( (entities[27][index] & (0x01<<4)) != 0) {
						drawImage(g, 8, 219-69, 355-124);
					}
					if( (entities[27][index] & (0x01<<5)) != 0) {
						drawImage(g, 9, 268-84, 0);
					}
					if( (entities[27][index] & (0x01<<6)) != 0) {
						drawImage(g, 10, 268-84, 355-291);
					}
				}

				// ステージクリア処理
				if( (entities[12][index]&0x00004000) != 0) {
					drawImage(g, entities[10][index], nX, nY);

					animFrames[0] = 113;
					animFrames[1] = 34;
					animFrames[2] = 34;
					animFrames[3] = 113;
					animFrames[4] = 192;
					animFrames[5] = 192;
					animTimers[0] = 200;
					animTimers[1] = 200;
					animTimers[2] = 224;
					animTimers[3] = 224;
					animTimers[4] = 224;
					animTimers[5] = 200;

					g.setColor(255,128,0);

					for(int ix = 0; ix < 6; ix++) {
						int idx = gameState[42]*6+ix;

						for(int k = 0; k < 5; k++) {
							if(ratings[idx] > k) {
								drawImage(g, 122, animFrames[ix]*176/240 + k*(7), animTimers[ix]*205/240);
							} else {
								drawImage(g, 123, animFrames[ix]*176/240 + k*(7), animTimers[ix]*205/240);
							}
						}

						int nS = ((ix*5)*2)+(ratings[idx]*2)-2;	// 始点
						// The end point is the next group's value in the same gameState[42] row,
						// with (ix+1)%6 wrapping group 5 back to 0 so the six lines close into a
						// ring.
						int nE = (((ix+1)%6)*5*2)+(ratings[idx-ix+((ix+1)%6)]*2)-2;	// 終点

						g.drawLine(
							(chartPoints[ nS ] + 7) * 176 / 240,
							(chartPoints[ nS+1 ] - 7) * 205 / 240 + 3, 
							(chartPoints[ nE ] + 7) * 176 / 240,
							(chartPoints[ nE+1 ] - 7) * 205 / 240 + 3
						);
					}
				}
			}

		// The HUD draws on screenGraphics, not on g.
		hud.graphics = screenGraphics;

		switch (gameState[0]) {	// メニュー表示
		case 3:
			hud.runCommand(13, 1, 4);
			break;

		case 5:
			hud.runCommand(13, 7, 0);
			hud.runCommand(11, 7, 0);
			break;

		case 6:
			hud.runCommand(13, 10, 5);
			break;
		case 7:
			hud.runCommand(13, 0, 0);
			break;
		case 8:
			hud.runCommand(13, gameState[18], gameState[19]);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			hud.runCommand(13, gameState[18], gameState[19]);
			break;

		case 17:
			hud.runCommand(13, 4, 2);
			break;

		default:
			break;
		}

		if (flush) {
			// serviceRepaints blocks until the queued repaint is done.
			repaint();
			serviceRepaints();
		}
	}

	// MIDを開放
	public final void hideNotify() {
		stopPlay();

		running = false;

		// gameState[1] is kept in pausedSubstate when hidden during gameState[0] state 4.
		if (gameState[0] == 4) {
			pausedSubstate = gameState[1];
		}
	}

	// MIDを読み込み
	public final void showNotify() {
		// musicNames[2] and [3] ("goal", "winner") are not restarted on return. Other tracks resume
		// looping.
		if(((selectedIndex > -1) && (selectedIndex != 2)) && (selectedIndex != 3)) {
			playMidi(selectedIndex, 1000, gameState[35]);
		}

		if ((gameState[0] == 4) && (gameState[1] != 8) && (gameState[1] != 9)) {	// PAUSE
			setPackedPair(6, 0);
		}

		running = true;
	}

	
	public final void drawImage(Graphics g, int imgNo, int x, int y) {

		loadImage(imgNo);

		// The listed images are placed at the given pixels. All others have x and y scaled by
		// 176/240, e.g. 120 becomes 88.
		if( (imgNo != 121) && (imgNo != 21) && (imgNo != 22) &&
		((imgNo < 125) || (imgNo >= 131)) &&
		((imgNo < 80) || (imgNo >= 117)) &&
		((imgNo < 63) || (imgNo >= 79)) &&
		(imgNo != 122) && (imgNo != 123) ) {
			g.drawImage(spriteImages[imgNo], x*176/240, y*176/240, Graphics.TOP | Graphics.LEFT);
			return;
		}

		g.drawImage(spriteImages[imgNo], x, y, Graphics.TOP | Graphics.LEFT);
	}

	public final void drawImageTrim(Graphics g, int imgNo, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		loadImage(imgNo);
		g.setClip(x,y,clipW,clipH);
		g.drawImage(spriteImages[imgNo], x - clipX, y - clipY, Graphics.LEFT| Graphics.TOP);
		g.setClip(0, 0, 176, clipHeight);
	}

	public final void drawImageStretch(Graphics g, int imgNo, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		loadImage(imgNo);
		// Unlike drawImageTrim, both the clip and the source offset are scaled by 176/240. Every
		// helper resets the clip to the full area afterwards.
		g.setClip(x*176/240, y*176/240,clipW*176/240, clipH*176/240);
		g.drawImage(spriteImages[imgNo], (x - clipX)*176/240, (y - clipY)*176/240, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, clipHeight);
	}

	// Clipping Image
	public final void drawImageClip(Graphics g, int imgNo, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		loadImage(imgNo);
		// Position is scaled here, but clip size and source offset stay in raw pixels.
		g.setClip(x*176/240,y*176/240,clipW,clipH);
		g.drawImage(spriteImages[imgNo], x*176/240 - clipX, y*176/240 - clipY, Graphics.TOP | Graphics.LEFT);
		g.setClip(0, 0, 176, clipHeight);
	}

	// Volume

	private final void setVolume(int volume) {
		// Levels step as 0, 33, 66, 99, then capped at 100 from 4 up. gameState[35] is stored only
		// while no player exists.
		int level = volume * 33;
		if(level > 100)
			level = 100;

		if(musicPlayer != null) {
			volumeControl.setLevel(level);
		} else {
			gameState[35] = volume;
		}
	}

	private final void queueTrack(int track) {

		if(track == -2) {
			gameState[13] = 0;
			gameState[12] = -2;
		} else {
			// gameState[12] is the pending BGM and -2 means none. While a BGM plays
			// (gameState[13]=1), a request for the current gameState[11] is dropped.
			if(gameState[13] == 0) {
				gameState[12] = track;
			} else if((gameState[13] == 1) && (track != gameState[11]))
				gameState[12] = track;
			else
				gameState[12] = -2;
		}

		if(track != -1)
			gameState[11] = track;
	}

	private final void setSecondaryTrack(int track) {
		gameState[14] = track;
	}

	private final void stopPlay() {

		try {
			// if playing
			if (musicPlayer != null && musicPlayer.getState() == Player.STARTED) {
				musicPlayer.stop();
				musicPlayer.close();
			}

		} catch (Exception e) {

		} finally {
			musicPlayer = null;
		}
	}

	private final void playMidi(int track, int loopCount, int volume) {
		try {
			this.stopPlay();
			this.midiStream = getClass().getResourceAsStream("/" + musicNames[track] + ".mid");
			musicPlayer = Manager.createPlayer(midiStream, "audio/midi");
			musicPlayer.prefetch();
			volumeControl = (VolumeControl) ((Controllable)musicPlayer).getControl( "VolumeControl" );
			setVolume(volume);
			musicPlayer.setLoopCount(loopCount);
			musicPlayer.start();

			// selectedIndex changes only after playback starts without an exception.
			this.selectedIndex = track;
		} catch (Exception e) {

		}
	}

	private final void checkMusic() {

		try {

			// エラー対策
			if ((gameState[12] == -1) && (gameState[13] != 0)) {
				gameState[13] = 0;
				gameState[12] = -2;
			}

		} catch (Exception e) {
		}

		try {

			// エラー対策
			if ((gameState[14] == -1) && (gameState[15] != 0)) {
				gameState[15] = 0;
				gameState[14] = -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		// The fanfare starts after the BGM in the same pass, and playMidi stops the BGM first, so
		// the fanfare is what keeps playing.
		if(gameState[10] == 1) {

			if(gameState[12] != -2) {
				playMidi(gameState[12], 1000, gameState[35]);
				gameState[13] = 1;
				gameState[12] = -2;
			}

			if(gameState[14] != -2) {
				playMidi(gameState[14], 1, gameState[35]);
			}

			gameState[15] = 1;
			gameState[14] = -2;
		}
	}

// 游戏画布类 - 负责游戏主循环、场景管理和渲染
    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        long lastGcTime = lastFrameTime;
        looping = true;
        running = true;
        do {
            // The loop runs only while looping is true.
            if (!looping) {
                break;
            }
            if (running) {
                // gameState[30] is the frame budget in milliseconds, and only the unused part is
                // slept. A budget of 60 with 45 ms spent sleeps 15; an over-budget frame gives a
                // negative value and no sleep.
                frameDelay = gameState[30] - (System.currentTimeMillis() - lastFrameTime);
                if (frameDelay > 0L) {
                    try {
                        Thread.sleep(frameDelay);
                    } catch (final InterruptedException e) {
                    }
                }
                lastFrameTime = System.currentTimeMillis();
                // Forces a collection at most once every 500 ms.
                if (System.currentTimeMillis() - lastGcTime > 500L) {
                    lastGcTime = System.currentTimeMillis();
                    System.gc();
                }
                // gameState[3] of -1 means no change is pending. The outgoing state and substate
                // are saved in slots 4 and 5 before they are overwritten.
                if (gameState[3] != -1) {
                    gameState[4] = gameState[0];
                    gameState[5] = gameState[1];
                    // A pending request packs the state in the low 16 bits and the substate above
                    // them, so 0x20004 gives state 4, substate 2. States 7 and 5 keep the current
                    // substate instead. Callers entering them set gameState[1] to 0 themselves so
                    // their setup runs again.
                    gameState[0] = gameState[3] & 0xffff;
                    if (gameState[0] != 7 && gameState[0] != 5) {
                        gameState[1] = gameState[3] / 0x10000;
                    }
                    gameState[3] = -1;
                }
                // Counts down one per frame to 0; resuming from the pause menu sets it to 2.
                if (gameState[16] > 0) {
                    gameState[16]--;
                }
                // A one-shot request, cleared first so the track is queued only once.
                if (gameState[17] == 1) {
                    gameState[17] = 0;
                    gameState[13] = 0;
                    gameState[15] = 0;
                    queueTrack(gameState[11]);
                }
                updateKeys();
                switch (gameState[0]) {
                    default:
                        break;
                    case 1:
                        fromMenu = false;
                        // Coming back from gameplay restores the 205-pixel clip, and the offset
                        // gameState[7] becomes (205 - 205) / 2 = 0.
                        if (clipHeight == 176) {
                            clipHeight = 205;
                            gameState[6] = 0;
                            gameState[7] = (205 - clipHeight) / 2;
                            screenGraphics.setClip(0, 0, 176, clipHeight);
                        }
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            gameState[20] = 0;
                            clearBoard();
                            // Releases images 11..131 and the derived images and graphics before
                            // the title screen. Images 0..10 stay loaded.
                            for (int i = 11; i < 132; i++) {
                                unloadImage(i);
                            }

                            borderImage = null;
                            borderGraphics = null;
                            cachedImage = null;
                            cachedGraphics = null;
                            System.gc();
                            setCell(0, 1, 0);
                            saveGame();
                            queueTrack(0);
                        }
                        if (hud.runCommand(17, 0x10000, -1) != 0) {
                            setPackedPair(2, 0);
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(7, 0);
                            gameState[1] = 0;
                        }
                        break;
                    case 0: // 加载资源
                        try {
                            assetStream = new DataInputStream(getClass().getResourceAsStream("/r.dat"));
                            // One read may return fewer bytes than are left, so reading goes on
                            // until the file ends or the buffer is full.
                            int got = 0, n;
                            while (got < assetBuffer.length && (n = assetStream.read(assetBuffer, got, assetBuffer.length - got)) > 0) {
                                got += n;
                            }
                            assetStream.close();
                            hud.data = assetBuffer;
                            hud.runCommand(3, 0, 0);
                            for (int i = 0; i < 132; i++) {
                                if (i < 11) {
                                    // Images 0..10 use command 5 and the rest command 4. Those
                                    // first 11 are the ones state 1 keeps resident.
                                    hud.runCommand(5, 132, 0);
                                } else {
                                    hud.runCommand(4, 132, 0);
                                }
                                // Repainting after each image lets the screen update during the
                                // long load.
                                repaint();
                                serviceRepaints();
                            }
                            hud.strings = GameData.dialogTexts;
                            assetStream = new DataInputStream(getClass().getResourceAsStream("/math.dat"));
                            for (int i = 0; i < 257; i++) {
                                sineTable[i] = assetStream.readInt();
                            }
                            for (int i = 0; i < 256; i++) {
                                arcTable[i] = assetStream.readInt();
                            }
                            assetStream.close();
                            assetStream = new DataInputStream(getClass().getResourceAsStream("/out.dat"));
                            // Reads follow the file layout exactly, including the skipped blocks
                            // of 64 and 54 ints. Changing any count shifts every later field.
                            for (int i = 0; i < 164; i++) {
                                rinkLines[i] = assetStream.readInt();
                            }
                            for (int i = 0; i < 64; i++) {
                                assetStream.readInt();
                            }
                            for (int i = 0; i < 30; i++) {
                                stageIcons[i] = assetStream.readInt();
                            }
                            for (int i = 0; i < 18; i++) {
                                for (int j = 0; j < 9; j++) {
                                    // A path holds at most 9 points, and an x of -1 ends it early.
                                    // The file stores points only up to that marker, so stopping
                                    // here keeps the next path's reads aligned.
                                    pathX[i][j] = assetStream.readInt();
                                    pathY[i][j] = assetStream.readInt();
                                    if (pathX[i][j] == -1) {
                                        break;
                                    }
                                }
                            }
                            for (int i = 0; i < 54; i++) {
                                assetStream.readInt();
                            }
                            for (int i = 0; i < 36; i++) {
                                ratings[i] = assetStream.readInt();
                            }
                            for (int i = 0; i < 60; i++) {
                                chartPoints[i] = assetStream.readInt();
                            }

                            assetStream.close();
                            assetStream = new DataInputStream(getClass().getResourceAsStream("/plt.dat"));
                            for (int i = 0; i < 484; i++) {
                                paletteData[i] = assetStream.readByte();
                            }
                            assetStream.close();
                            hud.runCommand(1, 1, 0);
                            // The saved volume can only be applied after loadGame has restored
                            // gameState[35].
                            loadGame();
                            setVolume(gameState[35]);
                            System.gc();
                            setPackedPair(1, 0);
                        } catch (Exception e) {
                            // On any load error the loop moves to state 50, which has no case, so
                            // only object updates and drawing continue.
                            gameState[2] = -1;
                            setPackedPair(50, 0);
                        }
                        break;
                    case 3: // 主菜单
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            hud.runCommand(10, 1, 0);
                            queueTrack(-2);
                        }
                        hud.graphics = null;
                        int result = hud.runCommand(12, 1, 4);
                        if (result == 1) {
                            setPackedPair(8, 0);
                        }
                        if (result == 2) {
                            setPackedPair(5, 0);
                            gameState[1] = 0;
                        }
                        if (result == 3) {
                            setPackedPair(11, 0);
                        }
                        if (result == 4) {
                            setPackedPair(7, 0);
                            gameState[1] = 0;
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(1, 0);
                        }
                        break;
                    case 7: // 退出确认
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            hud.runCommand(10, 0, 0);
                        }
                        hud.graphics = null;
                        result = hud.runCommand(12, 0, 2);
                        if (result == 1) {
                            // fromMenu is set in state 6 and cleared in state 1, so back returns
                            // to whichever screen opened this dialog.
                            if (fromMenu) {
                                setPackedPair(6, 0);
                            } else {
                                setPackedPair(1, 0);
                            }
                        }
                        // The only place that clears looping. The loop then ends, stops the
                        // player and quits.
                        if (result == 2) {
                            looping = false;
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            if (fromMenu) {
                                setPackedPair(6, 0);
                            } else {
                                setPackedPair(1, 0);
                            }
                        }
                        break;
                    case 5:
                        if (gameState[1] == 0) {
                            hud.graphics = screenGraphics;
                            gameState[1] = 1;
                            hud.runCommand(10, 7, 0);
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            if (fromMenu) {
                                setPackedPair(6, 0);
                            } else {
                                setPackedPair(3, 0);
                            }
                        }
                        break;
                    case 4:
                        // Gameplay uses a 176-pixel-high clip. On the first frame gameState[7]
                        // becomes (205 - 176) / 2 = 14.
                        if (clipHeight == 205) {
                            clipHeight = 176;
                            gameState[6] = 0;
                            gameState[7] = (205 - clipHeight) / 2;
                            screenGraphics.setClip(0, 0, 176, clipHeight);
                        } else {
                            // On later frames the strip from row 176 is blanked, 2 * 14 = 28 rows
                            // as limited by the clip. The gameplay clip is then restored.
                            screenGraphics.setClip(0, 176, 176, gameState[7] * 2);
                            screenGraphics.setColor(0, 0, 0);
                            screenGraphics.fillRect(0, 176, 176, clipHeight);
                            screenGraphics.setClip(0, 0, 176, clipHeight);
                        }
                        switch (gameState[1]) {
                            case 0:
                                unloadImage(11);
                                unloadImage(61);
                                unloadImage(79);
                                unloadImage(131);
                                for (int i = 0; i < 6; i++) {
                                    unloadImage(80 + i);
                                    unloadImage(86 + i);
                                    unloadImage(125 + i);
                                }
                                gameState[26] = 0;
                                gameState[27] = 0;
                                gameState[28] = 0;
                                gameState[29] = 0;
                                // gameState[50] takes the current stage only for a run started
                                // from the new-game path. Stage select sets gameState[22] to 1.
                                if (gameState[22] == 0) {
                                    gameState[50] = gameState[24];
                                }
                                clearBoard();
                                setCell(1, 2, 0);
                                setCell(0, 34, 0);
                                setCell(13, 10, 0);
                                setCell(14, 11, 0);
                                setCell(15, 11, 0);
                                setCell(42, 12, 0);
                                setCell(26, 17, gameState[24] > 3 ? 1 : 0);
                                queueTrack(1);
                                skipClosing = false;
                                saveGame();
                                gameState[1] = 1;
                                break;

                            case 1:
                                // Each stage owns eight consecutive text ids from 33 + stage *
                                // 8: two variants here, three at offset 2 for substate 6 and three
                                // at offset 5 for substate 8. For stage 2 this picks 49 or 50. The
                                // unsigned shift keeps the value non-negative, so the remainder
                                // stays in range.
                                loadStageText(33 + gameState[24] * 8 + (random.nextInt() >>> 1) % 2);
                                gameState[1] = 2;
                                break;

                            case 2:
                                entities[1][0] = 2;
                                if (gameState[40] == 0) {
                                    gameState[21] = -1;
                                    setCell(2, 3, 0);
                                    setCell(5, 4, 0);
                                    setCell(8, 5, 0);
                                    gameState[1] = 3;
                                }
                                break;

                            case 3:
                                if (gameState[21] == 3) {
                                    gameState[21] = -1;
                                    gameState[1] = 4;
                                }
                                break;

                            case 4:
                                if (gameState[21] == 4) {
                                    gameState[21] = -1;
                                    vibrate(500);
                                    gameState[1] = 5;
                                }
                                // While entities[0][39] is 0, every 20th frame sets entities[1][0]
                                // back to 2.
                                if (entities[0][39] == 0) {
                                    gameState[26]++;
                                    if (gameState[26] % 20 == 0) {
                                        entities[1][0] = 2;
                                    }
                                }
                                break;

                            case 5:
                                // The same mask advances substates 6 and 8 and selects a stage in
                                // state 9.
                                if ((gameState[32] & 0x18420) != 0) {
                                    for (int i = 0; i < 4; i++) {
                                        setCell(i + 44, 0, 0);
                                    }
                                    // Checked before gameState[29], so if both counts reach
                                    // gameState[25] in the same round, the substate 6 path is
                                    // taken.
                                    if (gameState[28] >= gameState[25]) {
                                        setCell(41, 14, 0);
                                        entities[27][41] = 1;
                                        setSecondaryTrack(3);
                                        gameState[1] = 6;
                                        entities[1][2] = 100;
                                        entities[1][5] = 100;
                                    } else if (gameState[29] >= gameState[25]) {
                                        setCell(41, 0, 0);
                                        gameState[1] = 7;
                                    } else {
                                        setCell(41, 0, 0);
                                        gameState[31] = 0;
                                        gameState[32] = 0;
                                        queueTrack(1);
                                        entities[1][8] = 6;
                                        entities[1][42] = 2;
                                        entities[27][42] = 0;
                                        entities[1][0] = 2;
                                        gameState[1] = 4;
                                    }
                                }
                                break;

                            case 6:
                                if ((gameState[32] & 0x18420) != 0) {
                                    if (gameState[29] == 0) {
                                        gameState[45] = 1;
                                    }
                                    setCell(41, 0, 0);
                                    loadStageText(35 + gameState[24] * 8 + (random.nextInt() >>> 1) % 3);
                                    gameState[1] = 9;
                                }
                                break;

                            case 7:
                                gameState[1] = 8;
                                clearBoard();
                                setCell(41, 14, 0);
                                entities[27][41] = 2;
                                break;

                            case 8:
                                if ((gameState[32] & 0x18420) != 0) {
                                    skipClosing = true;
                                    loadStageText(38 + gameState[24] * 8 + (random.nextInt() >>> 1) % 3);
                                    gameState[1] = 9;
                                }
                                break;

                            case 9:
                                entities[1][0] = 2;
                                if (gameState[40] == 0) {
                                    // Stage-select play returns to stage select. Otherwise
                                    // gameState[29] reaching the target ends at state 1, and any
                                    // other result advances progress.
                                    if (gameState[22] == 1) {
                                        setPackedPair(9, 0);
                                    } else if (gameState[29] >= gameState[25]) {
                                        setPackedPair(1, 0);
                                    } else {
                                        // These values equal the boundaries in state 16 (3, 10,
                                        // 18, 24, 29), so state 10 starts at the first
                                        // gameState[52] value of the next stage. The list needs
                                        // one entry for each stage index 0..5.
                                        animStates[0] = 3;
                                        animStates[1] = 10;
                                        animStates[2] = 18;
                                        animStates[3] = 24;
                                        animStates[4] = 29;
                                        animStates[5] = 38;
                                        gameState[55] += gameState[29];
                                        setPackedPair(10, animStates[gameState[24]]);
                                        if (gameState[23] < gameState[24]) {
                                            gameState[23] = gameState[24];
                                        }
                                        // The stage index is advanced only after it has picked the
                                        // substate above.
                                        gameState[24]++;
                                        saveGame();
                                    }
                                }
                                break;
                        }
                        // Pausing is refused in substates 8 and 9. The back buffer is copied as
                        // the pause background, and pausedSubstate keeps the substate so resume
                        // re-enters it.
                        if (hud.runCommand(17, 0x40000, -1) != 0 && gameState[1] != 8 && gameState[1] != 9) {
                            backgroundImage = Image.createImage(176, clipHeight);
                            backgroundGraphics = backgroundImage.getGraphics();
                            backgroundGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                            gameState[4] = gameState[0];
                            pausedSubstate = gameState[1];
                            setPackedPair(6, 0);
                        }
                        break;
                    case 2:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                        }
                        setPackedPair(3, 0);
                        break;
                    case 6:
                        fromMenu = true;
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            gameState[20] = 1;
                            hud.runCommand(10, 10, 0);
                        }
                        hud.graphics = null;
                        result = hud.runCommand(12, 10, 5);
                        if (result > 0) {
                            if (result == 1) {
                                // Resume passes the saved substate back, and gameState[16] then
                                // counts down over the next two frames.
                                setPackedPair(4, pausedSubstate);
                                gameState[20] = 0;
                                gameState[16] = 2;
                            }
                            if (result == 2) {
                                // State 5 keeps its substate on entry, so gameState[1] is reset
                                // here to rerun its setup.
                                setPackedPair(5, gameState[5]);
                                gameState[1] = 0;
                            }
                            if (result == 3) {
                                setPackedPair(14, gameState[5]);
                                gameState[1] = 0;
                                gameState[19] = 4;
                            }
                            if (result == 4) {
                                setPackedPair(1, 0);
                            }
                            if (result == 5) {
                                setPackedPair(7, gameState[5]);
                                gameState[1] = 0;
                            }
                            // gameState[32] holds the bits tested by the confirm and arrow masks
                            // elsewhere. Clearing it and slots 31..34 keeps this frame's input
                            // from acting on the next screen.
                            gameState[31] = 0;
                            gameState[32] = 0;
                            gameState[33] = 0;
                            gameState[34] = 0;
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(4, pausedSubstate);
                            gameState[20] = 0;
                            gameState[31] = 0;
                            gameState[32] = 0;
                            gameState[33] = 0;
                            gameState[34] = 0;
                            gameState[16] = 2;
                        }
                        break;
                    case 9:
                        if (clipHeight == 176) {
                            clipHeight = 205;
                            gameState[6] = 0;
                            gameState[7] = (205 - clipHeight) / 2;
                            screenGraphics.setClip(0, 0, 176, clipHeight);
                        }
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            clearBoard();
                            gameState[42] = 0;
                            setCell(0, 26, 0);
                            setCell(48, 40, 0);
                            for (int j = 0; j < 6; j++) {
                                setCell(1 + j, 27, 0);
                            }

                        }
                        if ((gameState[32] & 0x4000) != 0) {
                            // Selection cycles only through stages 0..gameState[23], the highest
                            // stage reached, which substate 9 of state 4 raises.
                            gameState[42] = (gameState[42] + 1) % (gameState[23] + 1);
                        }
                        if ((gameState[32] & 0x2000) != 0) {
                            // Adding gameState[23] modulo gameState[23] + 1 steps back one with
                            // wraparound. With gameState[23] = 2, 0 goes to 2.
                            gameState[42] = (gameState[42] + gameState[23]) % (gameState[23] + 1);
                        }
                        if ((gameState[32] & 0x18420) != 0) {
                            gameState[24] = gameState[42];
                            setPackedPair(4, 0);
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            clearBoard();
                            setPackedPair(3, 0);
                        }
                        break;
                    case 10:
                        if (clipHeight == 176) {
                            clipHeight = 205;
                            gameState[6] = 0;
                            gameState[7] = (205 - clipHeight) / 2;
                            screenGraphics.setClip(0, 0, 176, clipHeight);
                        }
                        runStateMachine(1);
                        if (hud.runCommand(17, 0x20000, -1) != 0) {
                            backgroundImage = Image.createImage(176, clipHeight);
                            backgroundGraphics = backgroundImage.getGraphics();
                            backgroundGraphics.drawImage(backBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                            gameState[4] = gameState[0];
                            setPackedPair(6, 0);
                        }
                        break;
                    case 11:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            gameState[18] = 12;
                            gameState[19] = 3;
                            hud.runCommand(10, 12, 0);
                            saveGame();
                        }
                        hud.graphics = null;
                        result = hud.runCommand(12, 12, 3);
                        if (result == 1) {
                            setPackedPair(12, 0);
                        }
                        if (result == 2) {
                            setPackedPair(14, 0);
                        }
                        if (result == 3) {
                            setPackedPair(15, 0);
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(3, 0);
                        }
                        break;
                    case 12:
                        if (gameState[1] == 0) {
                            gameState[1] = 2;
                            setCell(0, 1, 0);
                            gameState[18] = 13 + (gameState[25] - 6) / 5;
                            gameState[19] = 4;
                            hud.runCommand(10, gameState[18], 0);
                        }
                        hud.graphics = null;
                        // Recomputed every frame so the highlighted item follows gameState[25].
                        gameState[18] = 13 + (gameState[25] - 6) / 5;
                        result = hud.runCommand(12, gameState[18], gameState[19]);
                        if (result > 0) {
                            // Items 1 to 4 give targets 6, 11, 16 and 21. The item is recovered as
                            // 13 + (target - 6) / 5, so 16 gives 15.
                            gameState[25] = 6 + (result - 1) * 5;
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(11, 0);
                        }
                        break;
                    case 13:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            gameState[18] = 17 + gameState[9];
                            gameState[19] = 2;
                            hud.runCommand(10, gameState[18], 0);
                        }
                        hud.graphics = null;
                        gameState[18] = 17 + gameState[9];
                        result = hud.runCommand(12, gameState[18], gameState[19]);
                        if (result > 0) {
                            gameState[9] = result - 1;
                            if (gameState[9] == 1) {
                                vibrate(500);
                            } else {
                                vibrate(-1);
                            }
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(11, 0);
                        }
                        break;
                    case 14:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            gameState[18] = 19 + gameState[35];
                            gameState[19] = 4;
                            hud.runCommand(10, gameState[18], 0);
                        }
                        hud.graphics = null;
                        gameState[18] = 19 + gameState[35];
                        result = hud.runCommand(12, gameState[18], gameState[19]);
                        if (result > 0) {
                            gameState[35] = result - 1;
                            gameState[10] = 0;
                            // gameState[10] is 1 only for a nonzero level. Level 0 stops the
                            // player rather than playing.
                            if (gameState[35] != 0) {
                                gameState[10] = 1;
                                // Replays the track that selectedIndex marks so the new level
                                // takes effect at once.
                                if (selectedIndex == 0) {
                                    playMidi(0, 10000, gameState[35]);
                                }
                                if (selectedIndex == 1) {
                                    playMidi(1, 10000, gameState[35]);
                                }
                                if (selectedIndex == 2) {
                                    playMidi(2, 1, gameState[35]);
                                }
                                if (selectedIndex == 3) {
                                    playMidi(3, 1, gameState[35]);
                                }
                            } else {
                                stopPlay();
                            }
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            if (fromMenu) {
                                setPackedPair(6, 0);
                            } else {
                                setPackedPair(11, 0);
                            }
                        }
                        break;
                    case 15:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            gameState[18] = 23 + gameState[43];
                            gameState[19] = 2;
                            hud.runCommand(10, gameState[18], 0);
                        }
                        hud.graphics = null;
                        gameState[18] = 23 + gameState[43];
                        result = hud.runCommand(12, gameState[18], gameState[19]);
                        if (result > 0) {
                            gameState[43] = result - 1;
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(11, 0);
                        }
                        break;
                    case 16:
                        // Maps progress in gameState[52] to a stage index. The boundaries must
                        // stay equal to the animStates values set in substate 9 of state 4.
                        if (gameState[52] < 3) {
                            gameState[24] = 0;
                        } else if (gameState[52] < 10) {
                            gameState[24] = 1;
                        } else if (gameState[52] < 18) {
                            gameState[24] = 2;
                        } else if (gameState[52] < 24) {
                            gameState[24] = 3;
                        } else if (gameState[52] < 29) {
                            gameState[24] = 4;
                        } else {
                            gameState[24] = 5;
                        }
                        initLevelUnits();
                        gameState[45] = 0;
                        gameState[54] = 1;
                        // The overlay image is built once and kept, so later visits draw lines and
                        // sprites over what is already there. State 1 drops the reference, so the
                        // next visit starts again from sprite 61.
                        if (borderImage == null) {
                            borderImage = Image.createImage(240, 240);
                            borderGraphics = borderImage.getGraphics();
                            borderGraphics.drawImage(spriteImages[61], 0, 0, 0);
                        }
                        borderGraphics.setColor(253, 0, 0);
                        for (int index = 0; index < gameState[51]; index++) {
                            for (int seg = 1; pathX[pathsTaken[index]][seg] != -1; seg++) {
                                int x0 = pathX[pathsTaken[index]][seg - 1];
                                int y0 = pathY[pathsTaken[index]][seg - 1];
                                int x1 = pathX[pathsTaken[index]][seg];
                                int y1 = pathY[pathsTaken[index]][seg];
                                // Path points are stored for a 240x240 layout and scaled to
                                // 176x205. (120,120) lands at (88,102) after integer division.
                                borderGraphics.drawLine(x0 * 176 / 240, y0 * 205 / 240, x1 * 176 / 240, y1 * 205 / 240);
                            }
                        }
                        for (int index = 0; index < 18; index++) {
                            int px = teamPlaces[index * 3 + 0];
                            int py = teamPlaces[index * 3 + 1];
                            // teamPlaces holds one triple per slot: x, y, and a variant that
                            // picks a group of four images starting at 92.
                            int imageId = 92 + placeVariants[index] + teamPlaces[index * 3 + 2] * 4;
                            placeOccupied[index] = 0;
                            if (placeVariants[index] != 0) {
                                placeOccupied[index] = 1;
                                setCell(38 + index, 0, 0);
                            }
                            if (placeVariants[index] != 0) {
                                loadImage(imageId);
                                borderGraphics.drawImage(spriteImages[imageId], px, py, 0);
                            }
                        }
                        entities[13][1] = -1;
                        // A gameState[50] of 5 enters state 10 at substate 34 instead of the
                        // progress value.
                        if (gameState[50] == 5) {
                            setPackedPair(10, 34);
                        } else {
                            // A progress value found in this list is moved back by one before
                            // state 10 starts.
                            int[] skip = {2, 4, 9, 11, 17, 19, 23, 25, 28, 30};
                            for (int i = 0; i < skip.length; i++) {
                                if (gameState[52] == skip[i]) {
                                    gameState[52]--;
                                    break;
                                }
                            }
                            System.gc();
                            setPackedPair(10, gameState[52]);
                        }
                        break;
                    case 17:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            hud.runCommand(10, 4, 0);
                        }
                        hud.graphics = null;
                        result = hud.runCommand(12, 4, 2);
                        if (result == 1) {
                            setPackedPair(8, 0);
                        }
                        // Starts a new run. It clears the progress and stage slots, sets each of
                        // the six choiceFlags to 0 or 1 at random, copies them to faces, and
                        // clears pathsTaken and placeVariants.
                        if (result == 2) {
                            gameState[22] = 0;
                            gameState[24] = 0;
                            gameState[49] = 0;
                            gameState[50] = 0;
                            gameState[51] = 0;
                            gameState[52] = 0;
                            gameState[54] = 0;
                            gameState[55] = 0;
                            for (int k = 0; k < 6; k++) {
                                choiceFlags[k] = (random.nextInt() >>> 1) % 2;
                                faces[k] = choiceFlags[k];
                            }

                            for (int k = 0; k < 18; k++) {
                                pathsTaken[k] = 0;
                                placeVariants[k] = 0;
                            }

                            setPackedPair(10, 0);
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(8, 0);
                        }
                        break;
                    case 8:
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                            setCell(0, 1, 0);
                            gameState[18] = 2;
                            gameState[19] = 2;
                            // With progress saved, the menu has one more item and one more option.
                            if (gameState[52] != 0) {
                                gameState[18]++;
                                gameState[19]++;
                            }
                            hud.runCommand(10, gameState[18], gameState[52] != 0 ? 2 : 0);
                        }
                        hud.graphics = null;
                        result = hud.runCommand(12, gameState[18], gameState[19]);
                        if (result > 0) {
                            // Without progress the menu lacks that item, so its second entry means
                            // action 3.
                            if (gameState[52] == 0 && result == 2) {
                                result = 3;
                            }
                            if (result == 1) {
                                // This reset duplicates the one in state 17; both must change
                                // together.
                                if (gameState[52] == 0) {
                                    gameState[22] = 0;
                                    gameState[24] = 0;
                                    gameState[49] = 0;
                                    gameState[50] = 0;
                                    gameState[51] = 0;
                                    gameState[52] = 0;
                                    gameState[54] = 0;
                                    gameState[55] = 0;
                                    for (int k = 0; k < 6; k++) {
                                        choiceFlags[k] = (random.nextInt() >>> 1) % 2;
                                        faces[k] = choiceFlags[k];
                                    }

                                    for (int k = 0; k < 18; k++) {
                                        pathsTaken[k] = 0;
                                        placeVariants[k] = 0;
                                    }

                                    setPackedPair(10, 0);
                                } else {
                                    setPackedPair(17, 0);
                                }
                            }
                            if (result == 2) {
                                gameState[22] = 0;
                                gameState[24] = 0;
                                gameState[49] = 0;
                                setPackedPair(16, 0);
                            }
                            if (result == 3) {
                                gameState[22] = 1;
                                setPackedPair(9, 0);
                            }
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(3, 0);
                        }
                        break;
                }
                updateObjects();
                gameState[44] = (gameState[44] + 1) % 2;
                // && binds before ||. Setting 0 draws every frame. Setting 1 draws only when the
                // gameState[44] toggle is 0, i.e. every second frame. Other values draw nothing.
                if (gameState[43] == 0 || gameState[43] == 1 && gameState[44] == 0) {
                    paint(screenGraphics, true);
                }
                checkMusic();
                decayVibration();
                hud.applyKey(0, 0, 3);
            }
        } while (true);
        stopPlay();
        midlet.quit();
    }

    private final void vibrate(int ms) {
        
        // A value of -1 zeroes the countdown and calls startVibra with a zero duration, whatever
        // gameState[9] holds.
        if(ms==-1) {
            gameState[36]=0;
            try {
                DeviceControl.startVibra(90, 0L);
            } catch (IllegalStateException e) {
                System.out.print("zhen dong error!"+e);
            }
            return;
        }
        
        if(gameState[9]==1){
            // This converts milliseconds into a countdown of calls to decayVibration, which
            // gameState[30] must not be zero for. For example, 200 ms with gameState[30] = 50 gives
            // 5.
            gameState[36]=ms/gameState[30]+1;
            if (gameState[36] > 0) {
                try {
                    DeviceControl.startVibra(90, ms);
                } catch (IllegalStateException e) {
                    System.out.print("zhen dong error!"+e);
                }
            }
        }
    }
    
    private final void decayVibration() {
        // The countdown stops at zero and never goes negative.
        if(gameState[36]>0)
            gameState[36]--;
    }
    
    // Latches the raw key bits into current / newly pressed / released states
    // and folds groups of keys into the direction bits 0x800..0x4000.
    private final void updateKeys() {
        // gameState[46] is the raw held mask, and gameState[34] still holds last call's mask. So 32
        // becomes keys newly set in gameState[47] that were not held before, and 33 becomes keys in
        // gameState[48] that were held before.
        gameState[31] = gameState[46];
        gameState[32] = ~gameState[34] & gameState[47];
        gameState[33] = gameState[34] & gameState[48];
        gameState[34] = gameState[46];
        // The edge masks are cleared so each press or release is reported by only one call.
        gameState[47] = 0;
        gameState[48] = 0;
        // The folded groups are bits 1-3 (0xe), bits 7-9 (0x380), bits 1,4,7 (0x92) and bits 3,6,9
        // (0x248). Only the held and newly pressed masks get the extra bits; the released mask
        // does not.
        if((gameState[31]&0xe)!=0)
            gameState[31] |= 0x800;
        if((gameState[31]&0x380)!=0)
            gameState[31] |= 0x1000;
        if((gameState[31]&0x92)!=0)
            gameState[31] |= 0x2000;
        if((gameState[31]&0x248)!=0)
            gameState[31] |= 0x4000;
        if((gameState[32]&0xe)!=0)
            gameState[32] |= 0x800;
        if((gameState[32]&0x380)!=0)
            gameState[32] |= 0x1000;
        if((gameState[32]&0x92)!=0)
            gameState[32] |= 0x2000;
        if((gameState[32]&0x248)!=0)
            gameState[32] |= 0x4000;
    }
    
    // Keeps an entity inside the rink; positions are 16.16 fixed point.
    private final void clampToBounds(int i) {
        // Width and height are whole pixels, and integer halving drops an odd pixel: width 15
        // gives a half of 7.0, which is 458752.
        int halfW=entities[6][i] / 2 * 65536;
        int halfH=entities[7][i] / 2 * 65536;
        if(entities[2][i]-halfW<524288) {
            // The same push that corrects the position is added to entities[8]/[9], so that value
            // moves with the entity.
            entities[8][i] = entities[8][i] + (524288 - (entities[2][i]-halfW));
            entities[2][i] = 524288 + halfW;
        }
        if(entities[2][i]+halfW>11993088) {
            entities[8][i] = entities[8][i] - (entities[2][i]+halfW - 11993088);
            entities[2][i] = 11993088 - halfW;
        }
        // Entities below index 5 are kept between y 47.0 and 232.0. All others are kept between
        // 8.0 and 192.0. Both ranges use x 8.0 to 183.0.
        if(i<5) {
            if(entities[3][i]-halfH<3080192) {
                entities[9][i] = entities[9][i] + (3080192 - (entities[3][i]-halfH));
                entities[3][i] = 3080192 + halfH;
            }
            if(entities[3][i]+halfH>15204352) {
                entities[9][i] = entities[9][i] - (entities[3][i]+halfH - 15204352);
                entities[3][i] = 15204352 - halfH;
            }
        }
        else {
            if(entities[3][i]-halfH<524288) {
                entities[9][i] = entities[9][i] + (524288 - (entities[3][i]-halfH));
                entities[3][i] = 524288 + halfH;
            }
            if(entities[3][i]+halfH>12582912) {
                entities[9][i] = entities[9][i] - (entities[3][i]+halfH - 12582912);
                entities[3][i] = 12582912 - halfH;
            }
        }
    }
    
    private final int collideWithBox(int i,int boxX,int boxY,int boxW,int boxH) {
        int type;
        if((type = circleRect(entities[2][i],entities[3][i],entities[16][i], boxX, boxY, boxW, boxH)) != 0)
        {
            // The entity backs out in quarters of this frame's movement, at most four times, so it
            // never undoes more than one full step.
            int dx1=entities[8][i] / 4;
            int dy1=entities[9][i] / 4;
            // step back out of the box
            for(int step=0; step < 4; step++) {
                entities[2][i]-=dx1;
                entities[3][i]-=dy1;
                int next;
                if((next = circleRect(entities[2][i],entities[3][i],entities[16][i], boxX, boxY, boxW, boxH)) == 0)
                    break;
                // If the circle is still overlapping, the newer contact type replaces the first
                // one.
                type = next;
            }
            if(type==1)
                entities[8][i] *= -1;
            if(type==2) {
                // 7864320 is y 120.0. A box above that forces y movement positive, and any other
                // box forces it negative.
                if(boxY<7864320)
                {
                    if(entities[9][i] < 0) entities[9][i]*=-1;
                }
                else if(entities[9][i] > 0) entities[9][i]*=-1;
            }
            if(type>=3) {
                // corner hit: take the corner point of the box
                switch (type-3) {
                case 1:
                    boxX+=boxW;
                    break;
                case 2:
                    boxX+=boxW;
                    boxY+=boxH;
                    break;
                case 3:
                    boxY+=boxH;
                    break;
                default:
                    break;
                }
                int tx=boxX - entities[2][i];
                int ty=boxY - entities[3][i];
                int sign=1;
                // A positive dot product means the entity is moving toward the corner, so the
                // rotated x component is reversed.
                if((int)(((long)tx*entities[8][i] + (long)ty*entities[9][i]) / 65536L) > 0)
                    sign=-1;
                int cornerAngle = atan2(tx,-ty)/64;
                int rx = (int)(((long)entities[8][i]*cosine(-cornerAngle) - (long)entities[9][i]*sine(-cornerAngle)) / 65536L)*sign;
                int ry = (int)(((long)entities[8][i]*sine(-cornerAngle) + (long)entities[9][i]*cosine(-cornerAngle)) / 65536L);
                int vx = (int)(((long)rx*cosine(cornerAngle) - (long)ry*sine(cornerAngle)) / 65536L);
                int vy = (int)(((long)rx*sine(cornerAngle) + (long)ry*cosine(cornerAngle)) / 65536L);
                int length;
                // The new vector is rescaled to a speed of entities[18] whole units, and a zero
                // length falls back to a plain reversal.
                if((length = isqrt((long)vx*vx + (long)vy*vy)) != 0)
                {
                    entities[8][i] = (int)((long)vx*entities[18][i]*65536L/length);
                    entities[9][i] = (int)((long)vy*entities[18][i]*65536L/length);
                }
                else
                {
                    entities[8][i]*=-1;
                    entities[9][i]*=-1;
                }
            }
            return 1;
        }
        return 0;
    }
    
    /**
     * Return values are 0 for no wall, 1 for a wall hit and bounce, and 2 or 3 for entering the
     * top or bottom goal. Any wall contact also sets 0x20 in entities[17].
     */
    private final int moveObject(int mode, int i, int dx, int dy) {
        int result = 0;
        entities[2][i] += dx;
        entities[3][i] += dy;
        int halfW=entities[6][i] / 2 * 65536;
        int halfH=entities[7][i] / 2 * 65536;
        
        if(entities[3][i]-halfH<524288 || entities[3][i]+halfH>15204352) {
            entities[17][i] |= 0x20;
            result = 1;
            if(mode==0)
            {
                int heading = atan2(dx, -dy) / 64;
                // These are two points offset sideways by the radius on either side of the motion.
                // Each pair forms the segment that edge of the circle swept this step.
                int fx0 = entities[2][i] - dx + entities[16][i] / 65536 * cosine(heading - 256);
                int fy0 = entities[3][i] - dy + entities[16][i] / 65536 * sine(heading - 256);
                int fx1 = fx0 + dx;
                int fy1 = fy0 + dy;
                int fx2 = entities[2][i] - dx + entities[16][i] / 65536 * cosine(heading + 256);
                int fy2 = entities[3][i] - dy + entities[16][i] / 65536 * sine(heading + 256);
                int fx3 = fx2 + dx;
                int fy3 = fy2 + dy;
                
                int blocked = 0;
                if(entities[3][i]-halfH<524288) {
                    // These segments are the top edge from x 8.0 to 42.0 and from 183.0 to 150.0,
                    // which leaves 42..150 open.
                    if(lineInBox(fx2,fy2,fx3,fy3,524288L,524288L,2752512L,524288L)
                            || lineInBox(fx0,fy0,fx1,fy1,11993088L,524288L,9830400L,524288L)) {
                        // This slides x back along the path to where the edge was crossed, then
                        // places the entity one pixel inside.
                        entities[2][i] = (int)(entities[2][i] + (long)(524288+halfH-entities[3][i])*dx/dy);
                        entities[3][i] = 524288+halfH+65536;
                        if(entities[9][i]<0) entities[9][i]*=-1;
                        blocked=1;
                    }
                    // These boxes are 72.0 wide, spanning x -30..42 and 150..222 to flank the open
                    // stretch.
                    if(blocked==0 && (blocked = collideWithBox(i, -1966080, -4194304, 4718592, 4718592)) == 0)
                        blocked = collideWithBox(i, 9830400, -4194304, 4718592, 4718592);
                    // The bounce from entity 38 can happen only while entities[1][38] is below 4,
                    // and setting it to 4 blocks a repeat.
                    if(blocked==0 && entities[0][38] !=0 && entities[1][38] < 4) {
                        entities[2][i] = (int)(entities[2][i] + (long)(524288+halfH-entities[3][i])*dx/dy);
                        entities[3][i] = 524288+halfH+65536;
                        if(entities[9][i]<0) entities[9][i]*=-1;
                        blocked =1;
                        entities[1][38]=4;
                    }
                }
                else
                {
                    if(lineInBox(fx2,fy2,fx3,fy3,524288L,15204352L,2752512L,15204352L)
                            || lineInBox(fx0,fy0,fx1,fy1,11993088L,15204352L,9830400L,15204352L)) {
                        entities[2][i] = (int)(entities[2][i] - (long)(entities[3][i]+halfH-15204352)*dx/dy);
                        entities[3][i] = 15204352-halfH-65536;
                        if(entities[9][i]>0) entities[9][i]*=-1;
                        blocked=1;
                    }
                    if(blocked==0 && (blocked = collideWithBox(i, -1966080, 15204352, 4718592, 4718592)) == 0)
                        blocked = collideWithBox(i, 9830400, 15204352, 4718592, 4718592);
                    if(blocked==0 && entities[0][37] !=0 && entities[1][37] < 4) {
                        entities[2][i] = (int)(entities[2][i] - (long)(entities[3][i]+halfH-15204352)*dx/dy);
                        entities[3][i] = 15204352-halfH-65536;
                        if(entities[9][i]>0) entities[9][i]*=-1;
                        blocked =1;
                        entities[1][37]=4;
                    }
                }
                // inside the goal mouth: 2 = top goal, 3 = bottom goal
                if(blocked==0 && entities[2][i]-halfW>=2752512 && entities[2][i]+halfW<=9830400) {
                    if(entities[3][i]<=0)
                        result=2;
                    if(entities[3][i]>=15663104)
                        result=3;
                }
            }
            else
            {
                if(entities[3][i]-halfH<524288) {
                    entities[2][i] = (int)(entities[2][i] + (long)(524288+halfH-entities[3][i])*dx/dy);
                    entities[3][i] = 524288+halfH+65536;
                    entities[9][i]*=-1;
                }
                if(entities[3][i]+halfH>15204352) {
                    entities[2][i] = (int)(entities[2][i] - (long)(entities[3][i]+halfH-15204352)*dx/dy);
                    entities[3][i] = 15204352-halfH-65536;
                    entities[9][i]*=-1;
                }
            }
        }
        // Side walls are still checked after a top or bottom bounce, but not once a goal is
        // scored.
        if(result<2) {
            int hitSide = 0;
            if(entities[2][i]-halfW<524288) {
                entities[3][i] = (int)(entities[3][i] + (long)(524288+halfW-entities[2][i])*dy/dx);
                entities[2][i] = 524288+halfW;
                hitSide = 1;
            }
            if(entities[2][i]+halfW>11993088) {
                entities[3][i] = (int)(entities[3][i] - (long)(entities[2][i]+halfW-11993088)*dy/dx);
                entities[2][i] = 11993088-halfW;
                hitSide = 1;
            }
            if(hitSide!=0) {
                entities[17][i] |= 0x20;
                result = 1;
                entities[8][i]*=-1;
                // This re-clamps y because the slide along the path can push it back past the top
                // or bottom.
                if(entities[3][i]-halfH<524288)
                    entities[3][i] = 524288+halfH;
                if(entities[3][i]+halfH>15204352)
                    entities[3][i] = 15204352-halfH;
            }
        }
        return result;
    }
    
    private final void aiDecide(int index) {
        // A negative entities[20] is clamped to zero so the threshold never drops below 50.
        if(entities[20][index]<0)
            entities[20][index]=0;
        // The draw is uniform over 0..99. For example, entities[20] = 200 with gameState[25] = 10
        // gives a threshold of 70, so about 71% of calls act. gameState[25] must not be zero.
        if((random.nextInt() >>> 1)%100 > 50 + entities[20][index]/gameState[25])
            return;
        // Bits 1, 2, 4, 8 and 0x10 of entities[19][5] are tested in that order, and the first one
        // set wins. aiTrack repeats this order and these constants, so the two methods must change
        // together.
        if((entities[19][5]&1)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiTarget(0, 6225920, 0);
                setAiTarget(1, 2621440, 0);
                return;
            }
            setAiTarget(0, entities[2][8], 0);
            setAiTarget(1, entities[3][8], 0);
            // This target is 10.0 above entity 8.
            setAiTarget(2, entities[3][8] - 655360, 7208960);
            setAiTarget(3, 24, 0);
            return;
        }
        if((entities[19][5]&2)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiTarget(0, 6225920, 0);
                setAiTarget(1, 2621440, 0);
            } else {
                setAiTarget(0, entities[2][8], 0);
                setAiTarget(1, entities[3][8], 0);
                setAiTarget(2, entities[3][8] - 655360, 5898240);
                setAiTarget(3, 24, 0);
            }
            // In every call, the first five arguments of chooseAction add up to 100.
            chooseAction(70, 0, 10, 20, 0, 2);
            return;
        }
        if((entities[19][5]&4)!=0) {
            if((entities[19][5]&0x200000)!=0) {
                setAiTarget(0, 6225920, 0);
                setAiTarget(1, 2621440, 0);
            } else if((entities[19][5]&0x400000)!=0) {
                setAiTarget(0, entities[2][2], 0);
                setAiTarget(1, entities[3][2], 0);
                setAiTarget(2, entities[3][2], 65535);
            } else {
                setAiTarget(0, entities[2][8], 0);
                setAiTarget(1, entities[3][8], 0);
                setAiTarget(2, entities[3][8] - 655360, 11403264);
                setAiTarget(3, 32, 0);
            }
            chooseAction(50, 0, 20, 20, 10, 2);
            return;
        }
        if((entities[19][5]&8)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiTarget(0, 6225920, 0);
                setAiTarget(1, 2621440, 0);
            } else {
                setAiTarget(0, entities[2][8], 0);
                setAiTarget(1, entities[3][8], 0);
                setAiTarget(2, entities[3][8] - 655360, 5898240);
                setAiTarget(3, 24, 0);
            }
            chooseAction(20, 0, 60, 20, 0, 2);
            return;
        }
        if((entities[19][5]&0x10)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiTarget(0, 6225920, 0);
                setAiTarget(1, 2621440, 0);
            } else {
                setAiTarget(0, entities[2][8], 0);
                setAiTarget(1, entities[3][8], 0);
                setAiTarget(2, entities[3][8] - 655360, 5242880);
                setAiTarget(3, 8, 0);
            }
            chooseAction(20, 50, 10, 20, 0, 2);
            return;
        }
        if((entities[19][5]&0x600000)!=0) {
            setAiTarget(0, 6225920, 0);
            setAiTarget(1, 2621440, 0);
        } else {
            if(entities[1][8]==5) {
                setAiTarget(0, 6225920, 0);
                setAiTarget(1, 2621450, 0);
            } else {
                setAiTarget(0, entities[2][8] + entities[8][8], 0);
                if(entities[9][8] < -1048576) {
                    setAiTarget(1, 2621450, 0);
                } else {
                    setAiTarget(1, entities[3][8] + entities[9][8], 0);
                    setAiTarget(2, entities[3][8] - 655360, 5242880);
                }
            }
            if(entities[3][8]>=entities[3][5] && entities[1][8]==1)
                setAiTarget(3, 1, 0);
        }
        chooseAction(30, 0, 0, 0, 70, 2);
    }
    
    /**
     * This has no random gate, so it updates the aim every call, unlike aiDecide.
     */
    private final void aiTrack(int index) {
        if((entities[19][5]&1)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiAim(0, 6225920);
                setAiAim(1, 2621440);
                return;
            }
            setAiAim(0, entities[2][8]);
            setAiAim(1, entities[3][8]);
            setAiAim(2, 7208960);
            return;
        }
        if((entities[19][5]&2)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiAim(0, 6225920);
                setAiAim(1, 2621440);
                return;
            }
            setAiAim(0, entities[2][8]);
            setAiAim(1, entities[3][8]);
            setAiAim(2, 5898240);
            return;
        }
        if((entities[19][5]&4)!=0) {
            if((entities[19][5]&0x200000)!=0) {
                setAiAim(0, 6225920);
                setAiAim(1, 2621440);
                return;
            }
            if((entities[19][5]&0x400000)!=0) {
                setAiAim(0, entities[2][2]);
                setAiAim(1, entities[3][2]);
                setAiAim(2, entities[3][2]);
                return;
            }
            setAiAim(0, entities[2][8]);
            setAiAim(1, entities[3][8]);
            setAiAim(2, 11403264);
            return;
        }
        if((entities[19][5]&8)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiAim(0, 6225920);
                setAiAim(1, 2621440);
                return;
            }
            setAiAim(0, entities[2][8]);
            setAiAim(1, entities[3][8]);
            setAiAim(2, 5898240);
            return;
        }
        if((entities[19][5]&0x10)!=0) {
            if((entities[19][5]&0x600000)!=0) {
                setAiAim(0, 6225920);
                setAiAim(1, 2621440);
                return;
            }
            setAiAim(0, entities[2][8]);
            setAiAim(1, entities[3][8]);
            setAiAim(2, 5242880);
            return;
        }
        if((entities[19][5]&0x600000)!=0) {
            setAiAim(0, 6225920);
            setAiAim(1, 2621450);
            return;
        }
        if(entities[1][8]==5) {
            setAiAim(0, 6225920);
            setAiAim(1, 2621450);
            return;
        }
        setAiAim(0, entities[2][8]);
        setAiAim(1, entities[3][8]);
        setAiAim(2, 5242880);
    }
    
    // Splits a message into lines at '_' markers or where a line gets wider than 165 pixels;
    // returns the index of the last line.
    private final int splitText(String source) {
        int length = source.length();
        int line = 1;
        int lineStart = 0;
        currentText = source;
        lineStarts[0] = 0;
        for(int i=0; i<length; i++) {
            // The '_' is removed from the text, and the length shrinks to match.
            if(currentText.charAt(i)=='_') {
                String whole;
                currentText = (whole = currentText).substring(0, i);
                currentText = currentText + whole.substring(i+1, whole.length());
                length--;
                lineWidths[line] = font.stringWidth(currentText.substring(lineStart, i));
                lineStarts[line] = i;
                lineStart = i;
                line++;
            } else {
                String part = currentText.substring(lineStart, i+1);
                // The break falls before the character that pushed the line past 165 pixels, so
                // that character starts the next line.
                if(font.stringWidth(part) > 165) {
                    lineWidths[line] = 165;
                    lineStarts[line] = i;
                    lineStart = i;
                    line++;
                }
            }
        }
        // This end marker lets renderTextLine take lineStarts[line+1] for the last line. The
        // 30-entry arrays limit a message to 29 lines. For example, "ab_cd" gives starts 0, 2 and
        // 4, and returns 1.
        lineStarts[line] = length;
        return line - 1;
    }
    
    private final void renderTextLine(int imageIndex, int line) {
        Graphics graphics;
        (graphics = lineImages[imageIndex].getGraphics()).setFont(font);
        // This centres the text in the 20-pixel strip: a font height of 14 gives a top of 3.
        int top = (20 - font.getHeight()) / 2;
        String s = currentText.substring(lineStarts[line], lineStarts[line+1]);
        graphics.setColor(51, 0, 51);
        // The strip is refilled on every render so text from the previous line is erased.
        graphics.fillRect(0, 0, 165, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString(s, 0, top, 0);
        System.gc();
    }
    
    private final void loadStageText(int messageIndex) {
        gameState[40] = 1;
        for(int i=0; i<2; i++)
            setCell(64+i, 15, 0);
        gameState[38] = 0;
        // font must already be set, because splitText measures with it. The shared text and line
        // tables are overwritten here.
        gameState[39] = splitText(GameData.dialogTexts[messageIndex]);
    }

/**
 * All state lives in static arrays shared by every instance. The entities array is indexed as
 * [field][entity]: 28 fields for each of 69 slots. For moving units, position ([2],[3]), velocity
 * ([8],[9]) and radius ([16]) are 16.16 fixed point. Products are widened to long and divided by
 * 65536 to keep that scale.
 */
   private final int updateUnit(int unit) {
      int obstacle = 0;
      if (entities[13][unit] > 0) {
         --entities[13][unit];
         if (entities[13][unit] <= 0) {
            entities[20][unit] = 3;
         }
      }

      // Clears bits 2097152 and 4194304 (the mask is their complement). Only the branch below that
      // runs on this call can leave one of them set.
      entities[19][5] &= -6291457;
      int steps = 1;
      if (entities[18][unit] > 26) {
         steps = 2;
      }

      // Above speed 26 the move is split into two half-steps, so each overlap test covers half the
      // distance. Integer division drops the remainder, so 7 becomes 3 per step and 1 is lost.
      int velocityX = entities[8][unit] / steps;
      int velocityY = entities[9][unit] / steps;

      for(int i = 0; i < steps; ++i) {
         obstacle = this.moveObject(0, unit, velocityX, velocityY);
         boolean hit = false;
         if (obstacle == 1) {
            // Setting i to steps ends the sub-step loop after this pass.
            i = steps;
            hit = true;
         }

         if (obstacle >= 2) {
            entities[1][unit] = 2;
            entities[1][39] = 2;
            this.setCell(41, 14, 0);
            entities[27][41] = 0;
            // This parses as 1 ^ (obstacle - 2), so obstacle 2 gives 1 and obstacle 3 gives 0.
            gameState[27] = 1 ^ obstacle - 2;
            gameState[21] = 4;
            this.queueTrack(-2);
            this.setSecondaryTrack(2);

            for(int j = 0; j < 4; ++j) {
               this.setCell(44 + j, 35, 0);
            }

            for(int j = 9; j < 13; ++j) {
               this.setCell(j, 0, 0);
            }

            if (obstacle == 2) {
               gameState[28]++;
               entities[24][2] = 0;
               entities[1][14] = 2;
               entities[18][5] = 7;
               entities[23][5] = 0;
               entities[1][42] = 2;
               entities[27][42] = 2;
               entities[19][5] |= 2097152;

               for(int j = 30; j < 33; ++j) {
                  this.setCell(j, 0, 0);
               }
            } else {
               gameState[29]++;
               entities[1][15] = 2;
               entities[24][5] = 0;
               entities[18][2] = 7;
               entities[23][2] = 0;
               entities[1][42] = 2;
               entities[27][42] = 1;
               entities[19][5] |= 4194304;

               for(int j = 27; j < 30; ++j) {
                  this.setCell(j, 0, 0);
               }
            }

            entities[1][0] = 2;
            // A result of 2 or 3 leaves at once, skipping the health check at the end.
            return obstacle;
         }

         int hitCount = 0;

         for(int j = 2; j < 8; ++j) {
            if (entities[0][j] != 0 && circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][j], entities[3][j], entities[16][j])) {
               hitUnits[hitCount] = j;
               ++hitCount;
               if (j < 5) {
                  if (j == 2 && (entities[17][unit] & 128) != 0) {
                     entities[21][2] += 2;
                     if ((entities[17][unit] & 32) == 0) {
                        entities[21][2] += 2;
                     }

                     // Points carry over in units of 9 into the counter, which is capped at 5 with
                     // the remainder cleared. For example, 7 plus 4 is 11, so the counter rises by
                     // 1 and 2 points remain.
                     entities[22][2] += entities[21][2] / 9;
                     entities[21][2] %= 9;
                     if (entities[22][2] >= 5) {
                        entities[22][2] = 5;
                        entities[21][2] = 0;
                     }

                     entities[1][0] = 2;
                  }

                  // Touching unit 2 arms flag 64 and clears 128. Unit 5 scores only while 64 is
                  // set, so credit needs the two sides to alternate.
                  entities[17][unit] |= 64;
                  entities[17][unit] &= -129;
               } else {
                  if (j == 5 && (entities[17][unit] & 64) != 0) {
                     entities[21][5]++;
                     if ((entities[17][unit] & 32) == 0) {
                        entities[21][5]++;
                     }

                     entities[22][5] += entities[21][5] / 9;
                     entities[21][5] %= 9;
                     if (entities[22][5] >= 5) {
                        entities[22][5] = 5;
                        entities[21][5] = 0;
                     }

                     entities[20][5]--;
                     entities[1][0] = 2;
                  }

                  entities[17][unit] |= 128;
                  entities[17][unit] &= -65;
               }

               // Flag 32 doubles the next gain while it is set, and any contact clears it.
               entities[17][unit] &= -33;
            }
         }

         if (hitCount > 0) {
            obstacle = 1;
            i = steps;
            if (gameState[1] == 3) {
               gameState[21] = 3;
            }

            entities[20][unit]--;
            entities[13][unit] = 3;
            int bumpedX = velocityX / 4;
            int bumpedY = velocityY / 4;

            int impulseX;
            // Step the units back along their paths until they no longer overlap
            for(int j = 0; j < 8; ++j) {
               // When moveObject already reported a block, the unit itself is not pulled back;
               // only the units it hit are.
               if (!hit) {
                  entities[2][unit] -= bumpedX;
                  entities[3][unit] -= bumpedY;
               }

               boolean check = false;

               for(int k = 0; k < hitCount; ++k) {
                  entities[2][hitUnits[k]] -= entities[8][hitUnits[k]] / 4;
                  entities[3][hitUnits[k]] -= entities[9][hitUnits[k]] / 4;
                  if (circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][hitUnits[k]], entities[3][hitUnits[k]], entities[16][hitUnits[k]])) {
                     check = true;
                  }
               }

               if (!check) {
                  break;
               }
            }

            for(int j = 0; j < hitCount; ++j) {
               int gapX = entities[2][hitUnits[j]] - entities[2][unit];
               int gapY = entities[3][hitUnits[j]] - entities[3][unit];
               int bounceFactor = 1;
               // The sign of the dot product of separation and velocity decides which way the
               // normal component is turned.
               if ((int)(((long)gapX * velocityX + (long)gapY * velocityY) / 65536L) > 0) {
                  bounceFactor = -1;
               }
               // This is the contact normal angle. Rotating the velocity by its negative splits it
               // into a normal part (impulseY) and a tangential part (tangential).
               impulseX = atan2(gapX, -gapY) / 64;
               int impulseY = (int)(((long)velocityX * sine(-impulseX) - (long)velocityY * cosine(-impulseX)) / 65536L) * bounceFactor;
               int tangential = (int)(((long)velocityX * cosine(-impulseX) + (long)velocityY * sine(-impulseX)) / 65536L);

               // Fold in the speed of the unit that was hit
               int enemyImpulseX = atan2(entities[8][hitUnits[j]], -entities[9][hitUnits[j]]) / 64;
               int enemyImpulseY = (int)(((long)entities[8][hitUnits[j]] * sine(-enemyImpulseX) - (long)entities[9][hitUnits[j]] * cosine(-enemyImpulseX)) / 65536L);
               impulseY += -enemyImpulseY;

               // This rotates the adjusted parts back into world axes.
               velocityX = (int)(((long)impulseY * sine(impulseX) - (long)tangential * cosine(impulseX)) / 65536L);
               velocityY = (int)(((long)impulseY * cosine(impulseX) + (long)tangential * sine(impulseX)) / 65536L);
               // A zero vertical part is replaced by 16384 (0.25 in 16.16). This keeps the bounce
               // from being purely horizontal and keeps the magnitude nonzero.
               if (velocityY == 0) {
                  velocityY = 16384;
               }

               int magnitude;
               if ((magnitude = isqrt((long)velocityX * velocityX + (long)velocityY * velocityY)) != 0) {
                  entities[27][unit] = 0;
                  entities[20][hitUnits[j]]--;
                  if (hitUnits[j] == 5) {
                     entities[1][5] = 5;
                  }

                  if (entities[18][unit] == 20 && (entities[17][hitUnits[j]] & 16) == 0) {
                     // Speed rises with the struck unit's level [23]. Level 4 gives 15 + 8 = 23
                     // here, or 28 when flag 16 is set.
                     entities[18][unit] = 15 + entities[23][hitUnits[j]] * 2;
                     entities[27][unit] = 1;
                  } else {
                     entities[18][unit] = 10 + entities[23][hitUnits[j]] * 2;
                     if ((entities[17][hitUnits[j]] & 16) != 0) {
                        entities[18][unit] = 20 + entities[23][hitUnits[j]] * 2;
                        entities[27][unit] = 3;
                        entities[1][hitUnits[j]] = 3;
                        entities[20][hitUnits[j]] -= 2;
                     }
                  }

                  // Scales the bounce direction to the new speed [18] in 16.16, that is velocityX /
                  // |velocity| * speed * 65536.
                  entities[8][unit] = (int)((long)velocityX * entities[18][unit] * 65536L / magnitude);
                  entities[9][unit] = (int)((long)velocityY * entities[18][unit] * 65536L / magnitude);
               }

               // A charge in [24] is spent only when no cell 39 exists, or when this unit has the
               // sign bit set by action 5.
               if (hitUnits[j] == 2 && entities[24][2] > 0 && (entities[0][39] == 0 || (entities[19][2] & Integer.MIN_VALUE) != 0)) {
                  // The outgoing heading is checked against two 256-wide bands. Exactly 0 and
                  // exactly 256 fall in neither band.
                  if ((impulseY = atan2(entities[8][unit], -entities[9][unit]) / 64) > 0 && impulseY < 256) {
                     entities[1][unit] = 7;
                     entities[14][unit] = 0;
                     entities[24][2]--;
                  }

                  if (impulseY > 256 && impulseY < 512) {
                     entities[1][unit] = 7;
                     entities[14][unit] = 1;
                     entities[24][2]--;
                  }
               }

               if (hitUnits[j] == 5 && entities[24][5] > 0 && (entities[0][39] == 0 || (entities[19][5] & Integer.MIN_VALUE) != 0)) {
                  if ((impulseY = atan2(entities[8][unit], -entities[9][unit]) / 64) > 512 && impulseY <= 768) {
                     entities[1][unit] = 7;
                     entities[14][unit] = 2;
                     entities[24][5]--;
                  }

                  if (impulseY > 768 && impulseY < 1024) {
                     entities[1][unit] = 7;
                     entities[14][unit] = 3;
                     entities[24][5]--;
                  }
               }

               int freeSlot;
               if ((freeSlot = this.findEmptySlot(16, 26)) != -1) {
                  impulseX = entities[2][unit] - entities[2][hitUnits[j]];
                  impulseY = entities[3][unit] - entities[3][hitUnits[j]];
                  int distance = isqrt((long)impulseX * impulseX + (long)impulseY * impulseY);
                  this.setCell(freeSlot, 13, 0);
                  // The spawned marker sits on the contact point: the unit centre minus its radius
                  // along the unit separation vector, converted to whole units by dividing by
                  // 65536.
                  entities[2][freeSlot] = (entities[2][unit] - (int)((long)impulseX * entities[16][unit] / distance)) / 65536;
                  entities[3][freeSlot] = (entities[3][unit] - (int)((long)impulseY * entities[16][unit] / distance)) / 65536;
               }
            }

            for(int j = 9; j < 13; ++j) {
               this.setCell(j, 0, 0);
            }

            if (entities[27][unit] > 0) {
               this.setCell(9, 6, 0);
               entities[2][9] = entities[2][unit];
               entities[3][9] = entities[3][unit];
            }
         }
      }

      // Health [20] at or below zero switches the unit to state 3.
      if (entities[20][unit] <= 0) {
         entities[1][unit] = 3;
      }

      return obstacle;
   }

   /**
    * Handles contact with unit 2 only. Both units are stepped back up to four quarter-steps until
    * they separate.
    */
   private final void resolveCollision(int unit) {
      if (circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][2], entities[3][2], entities[16][2])) {
         entities[1][2] = 2;
         entities[1][unit] = 2;
         int unitStepX = entities[8][unit] / 4;
         int unitStepY = entities[9][unit] / 4;
         int otherStepX = entities[8][2] / 4;
         int otherStepY = entities[9][2] / 4;

         int i;
         for(i = 0; i < 4; ++i) {
            entities[2][unit] -= unitStepX;
            entities[3][unit] -= unitStepY;
            entities[2][2] -= otherStepX;
            entities[3][2] -= otherStepY;
            if (!circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][2], entities[3][2], entities[16][2])) {
               break;
            }
         }

         animStates[0] = 2;
         animStates[1] = unit;

         // 1 ^ i selects the other member of the pair. Velocities [8] and [9] are not written
         // here, so the second pass still reads the original values. The result is stored as
         // heading [27] and speed [18].
         for(i = 0; i < 2; ++i) {
            int gapX = entities[2][animStates[i]] - entities[2][animStates[1 ^ i]];
            int gapY = entities[3][animStates[i]] - entities[3][animStates[1 ^ i]];
            int bounceFactor = 1;
            if ((int)(((long)gapX * entities[8][animStates[1 ^ i]] + (long)gapY * entities[9][animStates[1 ^ i]]) / 65536L) > 0) {
               bounceFactor = -1;
            }
            int impulseX = atan2(gapX, -gapY) / 64;
            int impulseY = (int)(((long)entities[8][animStates[1 ^ i]] * sine(-impulseX) - (long)entities[9][animStates[1 ^ i]] * cosine(-impulseX)) / 65536L) * bounceFactor;
            int tangential = (int)(((long)entities[8][animStates[1 ^ i]] * cosine(-impulseX) + (long)entities[9][animStates[1 ^ i]] * sine(-impulseX)) / 65536L);
         
            // Add a third of the other unit's speed here
            int ourImpulseX = atan2(entities[8][animStates[i]], -entities[9][animStates[i]]) / 64;
            int ourImpulseY = (int)(((long)entities[8][animStates[i]] * sine(-ourImpulseX) - (long)entities[9][animStates[i]] * cosine(-ourImpulseX)) / 65536L);
            impulseY += -ourImpulseY / 3;
            
            
            animFrames[1 ^ i] = (int)(((long)impulseY * sine(impulseX) - (long)tangential * cosine(impulseX)) / 65536L);
            animTimers[1 ^ i] = (int)(((long)impulseY * cosine(impulseX) + (long)tangential * sine(impulseX)) / 65536L);
            entities[27][animStates[1 ^ i]] = atan2(animFrames[1 ^ i], -animTimers[1 ^ i]) / 64;
            entities[14][animStates[1 ^ i]] = 3;
            // Speed is the bounce magnitude in whole units, doubled.
            entities[18][animStates[1 ^ i]] = isqrt((long)animFrames[1 ^ i] * animFrames[1 ^ i] + (long)animTimers[1 ^ i] * animTimers[1 ^ i]) / 65536 * 2;
         }

         int freeSlot;
         if ((freeSlot = this.findEmptySlot(16, 26)) != -1) {
            int gapX = entities[2][unit] - entities[2][2];
            int gapY = entities[3][unit] - entities[3][2];
            // animStates[0] is reused as scratch for the distance once the pair loop is done.
            animStates[0] = isqrt((long)gapX * gapX + (long)gapY * gapY);
            this.setCell(freeSlot, 13, 0);
            entities[2][freeSlot] = (entities[2][unit] - (int)((long)gapX * entities[16][unit] / animStates[0])) / 65536;
            entities[3][freeSlot] = (entities[3][unit] - (int)((long)gapY * entities[16][unit] / animStates[0])) / 65536;
         }

         this.vibrate(500);
      }
   }

   /**
    * Frees images 0, 28 to 45 and 55 to 60, then loads 61, 92 to 99 and 100 to 115.
    */
   private final void initLevelUnits() {
      this.unloadImage(0);

      int i;
      for(i = 0; i < 6; ++i) {
         for(int j = 0; j < 3; ++j) {
            this.unloadImage(28 + i * 3 + j);
         }

         this.unloadImage(55 + i);
      }

      this.loadImage(61);

      for(i = 0; i < 8; ++i) {
         this.loadImage(92 + i);
      }

      for(i = 0; i < 16; ++i) {
         this.loadImage(100 + i);
      }

      this.clearBoard();
      this.setCell(0, 18, 0);
      if (gameState[24] < 5) {
         this.setCell(60, 33, 0);
         entities[27][60] = gameState[24];
      }

      for(i = 0; i < 18; ++i) {
         // Slots marked by spawnUnit with code 10 get no cell at 38 + i.
         if (placeOccupied[i] == 0) {
            this.setCell(38 + i, 31, 0);
         }
      }

   }

   private final void spawnUnit(int id, int code) {
      int slot = 2 + id;
      // The code is split into a base frame (code / 4 * 3) and a variant (code % 4). Code 10 gives
      // frame 6 and variant 2, but its placeVariants is then overridden to 3.
      this.setCell(slot, 20, code / 4 * 3);
      entities[27][slot] = code % 4;
      entities[19][slot] = id;
      placeVariants[id] = entities[27][slot];
      if (code == 10) {
         placeOccupied[id] = 1;
         placeVariants[id] = 3;
      }

   }

   /**
    * Slots 56 to 59 each point through [27] at another entity. Their targets are drawn once in a
    * temporary frame with slot 60 hidden, and then restored to the normal frame and offset.
    */
   private final void refreshSprites() {
      for(int i = 0; i < 4; ++i) {
         int j = 56 + i;
         if (entities[0][j] != 0) {
            entities[11][j] = 0;
            entities[11][entities[27][j]] = 1;
            entities[10][entities[27][j]] = 95 + entities[17][entities[27][j]] * 4;
            entities[2][entities[27][j]] = teamPlaces[entities[19][entities[27][j]] * 3 + 0];
            entities[3][entities[27][j]] = teamPlaces[entities[19][entities[27][j]] * 3 + 1];
         }
      }

      entities[11][60] = 0;
      this.paint(borderGraphics, false);
      entities[11][60] = 1;

      for(int i = 0; i < 4; ++i) {
         int j = 56 + i;
         if (entities[0][j] != 0) {
            if (entities[10][j] != 0) {
               entities[11][j] = 1;
            }

            entities[10][entities[27][j]] = 92 + entities[27][entities[27][j]] + entities[17][entities[27][j]] * 4;
            entities[2][entities[27][j]] = teamPlaces[entities[19][entities[27][j]] * 3 + 0] - 2;
            entities[3][entities[27][j]] = teamPlaces[entities[19][entities[27][j]] * 3 + 1] - 2;
            if (entities[17][entities[27][j]] == 0) {
               entities[2][entities[27][j]] += 4;
            }
         }
      }

   }

   /**
    * Acts on unit 5 only. A heading of -1 means none. Otherwise the new direction is averaged with
    * the old one, so 512 moving toward 256 becomes (512 + 256) / 2 = 384.
    */
   private final void setAiTarget(int mode, int target, int limit) {
      switch(mode) {
      case 0:
         if (entities[2][5] > target) {
            entities[27][5] = 512;
            return;
         }

         if (entities[2][5] < target) {
            entities[27][5] = 1024;
            return;
         }

         return;
      case 1:
         if (entities[3][5] > target) {
            if (entities[27][5] != -1) {
               entities[27][5] = (entities[27][5] % 1024 + 256) / 2;
            } else {
               entities[27][5] = 256;
            }
            return;
         }

         return;
      case 2:
         if (entities[3][5] < target) {
            // A limit of 65535 means the vertical limit is not checked.
            if (limit == 65535) {
               if (entities[27][5] != -1) {
                  entities[27][5] = (entities[27][5] + 768) / 2;
               } else {
                  entities[27][5] = 768;
               }
            } else {
               if (entities[3][5] >= limit) {
                  return;
               }

               if (entities[27][5] != -1) {
                  entities[27][5] = (entities[27][5] + 768) / 2;
               } else {
                  entities[27][5] = 768;
               }
            }

            return;
         }

         return;
      case 3:
         // The radius is enlarged by 786432 (12 in 16.16), and unit 8 is tested at its next
         // position. The modulo throttles how often this can fire, so target must be nonzero.
         if (circlesOverlap(entities[2][5], entities[3][5], entities[16][5] + 786432, entities[2][8] + entities[8][8], entities[3][8] + entities[9][8], entities[16][8]) && entities[13][5] % target == 0) {
            entities[1][5] = 2;
            entities[14][5] = 3;
            entities[27][5] = atan2(entities[2][8] + entities[8][8] - entities[2][5], -(entities[3][8] + entities[9][8] - entities[3][5])) / 64;
            entities[18][5] = 12;
            entities[17][5] |= 16;
            entities[20][5] -= 2;
            return;
         }

         return;
      default:
      }
   }

   private final void setAiAim(int axis, int constraint) {
      switch(axis) {
      case 0:
         // Snaps to the constraint only if the unit has already passed it while moving toward it,
         // by no more than twice its velocity. The overshoot is taken off the velocity.
         if ((entities[8][5] < 0 && entities[2][5] < constraint || entities[8][5] > 0 && entities[2][5] > constraint) && Math.abs(entities[2][5] - constraint) <= Math.abs(entities[8][5] * 2)) {
            entities[8][5] -= entities[2][5] - constraint;
            entities[2][5] = constraint;
         }
         break;
      case 1:
         if (entities[9][5] < 0 && entities[3][5] < constraint && Math.abs(entities[3][5] - constraint) <= Math.abs(entities[9][5] * 2)) {
            entities[9][5] -= entities[3][5] - constraint;
            entities[3][5] = constraint;
         }
         break;
      case 2:
         if (entities[9][5] > 0 && entities[3][5] > constraint && Math.abs(entities[3][5] - constraint) <= Math.abs(entities[9][5] * 2)) {
            entities[9][5] -= entities[3][5] - constraint;
            entities[3][5] = constraint;
         }
      default:
      }
   }

   private final void chooseAction(int chanceAttack, int chanceShield, int chanceSummon, int chanceHeal, int chanceDrain, int staggerPoint) {
      if (entities[22][5] == 0) {
         // The shift clears the sign bit, so the roll is always 0 to 99. Thresholds are
         // cumulative, and action 5 takes whatever range remains.
         int roll = (random.nextInt() >>> 1) % 100;
         if (entities[23][5] < staggerPoint) {
            if (roll < chanceAttack) {
               entities[26][5] = 1;
            } else if (roll < chanceAttack + chanceShield) {
               entities[26][5] = 2;
            } else if (roll < chanceAttack + chanceShield + chanceSummon) {
               entities[26][5] = 3;
            } else if (roll < chanceAttack + chanceShield + chanceSummon + chanceHeal) {
               entities[26][5] = 4;
            } else {
               entities[26][5] = 5;
            }
         } else {
            // Attack is ruled out, so rescale the other chances
            chanceShield = chanceShield * 100 / (100 - chanceAttack);
            chanceSummon = chanceSummon * 100 / (100 - chanceAttack);
            chanceHeal = chanceHeal * 100 / (100 - chanceAttack);
            if (roll < chanceShield) {
               entities[26][5] = 2;
            } else if (roll < chanceShield + chanceSummon) {
               entities[26][5] = 3;
            } else if (roll < chanceShield + chanceSummon + chanceHeal) {
               entities[26][5] = 4;
            } else {
               entities[26][5] = 5;
            }
         }
      }

   }

   private final void handleUnitAction(int unit) {
      int i;
      // Runs the action queued in [22] by chooseAction, then clears it, so each action fires once.
      switch(entities[22][unit]) {
      case 1:
         if (entities[23][unit] == 0) {
            if (unit == 2) {
               i = 27;
            } else {
               i = 30;
            }

            this.setCell(i + 2, 7, 0);
         }

         entities[23][unit]++;
         // The level is capped at 4, and the cell is added only on the first level-up.
         if (entities[23][unit] > 4) {
            entities[23][unit] = 4;
         }
         break;
      case 2:
         entities[25][unit] = 0;
         entities[24][unit] = 3;
         break;
      case 3:
         if (unit == 2) {
            i = 3;
         } else {
            i = 6;
         }

         this.setCell(i, 16, 0);
         this.setCell(i + 1, 16, 0);
         break;
      case 4:
         if (unit == 2) {
            this.setCell(37, 22, 0);
            break;
         }

         this.setCell(38, 22, 0);
         break;
      case 5:
         this.setCell(39, 23, 0);
         // The sign bit enables charge use in updateUnit while cell 39 exists.
         entities[19][unit] |= Integer.MIN_VALUE;
         entities[27][39] = unit;
      }

      entities[22][unit] = 0;
      entities[1][0] = 2;
   }

   private final void setUnitState(int unit, int state) {
      // A state change applies only when gameState[43] is 0, or when it is 1 and gameState[44] is
      // nonzero. Otherwise it is ignored.
      if (gameState[43] == 0 || gameState[43] == 1 && gameState[44] != 0) {
         entities[1][unit] = state;
      }

   }

/**
 * Основной игровой класс.
 */
    /**
     * Runs up to limit transitions of the state held in gameState[1], so one call can pass through
     * several states. From state 0, a limit of 3 runs states 0 and 1 and then tests state 2. A
     * state that is waiting still uses up a step. gameState[52] records the state each step
     * started in. State numbers without a case do nothing.
     */
    private final void runStateMachine(int limit) {
        for (int step = 0; step < limit; step++) {
            gameState[52] = gameState[1];

            switch (gameState[1]) {
                case 0:

                    gameState[1] = 1;
                    gameState[45] = 0;

                    for (int cell = 0; cell < 18; cell++) {
                        placeOccupied[cell] = 0;
                    }

                    initLevelUnits();
                    entities[27][60] = 0;
                    spawnUnit(0, 2);
                    spawnUnit(1, 2);
                    spawnUnit(2, 1);
                    spawnUnit(3, 2);
                    spawnUnit(9, 2);
                    break;

                default:

                    break;

                case 1:
                    gameState[1] = 2;
                    spawnUnit(2, 1);
                    spawnUnit(3, 2);
                    placeVariants[2] = 0;
                    placeVariants[3] = 0;
                    entities[1][4] = 2;
                    entities[1][5] = 2;
                    break;

                case 2:
                    // 0x18420 is 0x10000 | 0x8000 | 0x400 | 0x20. These are the same bits
                    // keyPressed uses for the pound key, the star key, FIRE and the 5 key, so any
                    // one of them passes this test.
                    if ((gameState[32] & 0x18420) != 0) {
                        // With a single step the state is left unchanged: setPackedPair(4, 0) is
                        // stored and the method returns. gameState[24] is not incremented, and the
                        // next call tests this state again. With more than one step the machine
                        // advances instead.
                        if (limit == 1) {
                            setPackedPair(4, 0);

                            return;
                        }

                        gameState[24] = (gameState[24] + 1);
                        gameState[1] = 3;
                    }

                    break;

                case 3:
                    initLevelUnits();
                    gameState[1] = 4;

                    spawnUnit(0, 2);
                    spawnUnit(1, 2);
                    spawnUnit(2, 13);
                    spawnUnit(3, 14);
                    spawnUnit(9, 2);

                    placeVariants[0] = 0;
                    placeVariants[1] = 0;
                    placeVariants[2] = 0;
                    placeVariants[3] = 0;
                    placeVariants[9] = 0;
                    break;

                case 4:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 5;

                        spawnUnit(2, 5);
                        spawnUnit(3, 10);
                        setCell(1, 29, 0);
                        entities[27][1] = 0;
                    }

                    break;

                case 5:
                    // Nothing changes until entities[13][1] is -1, so this state repeats on every
                    // step until then. The later states that test the same value wait the same
                    // way.
                    if (entities[13][1] == -1) {
                        gameState[1] = 6;

                        setCell(4, 0, 0);
                        placeVariants[2] = 0;

                        spawnUnit(7, 1);
                        refreshSprites();
                        setCell(1, 29, 0);

                        // choiceFlags[gameState[49]] picks the branch, and gameState[49] is
                        // incremented afterwards. States 5, 7, 12, 13, 20 and 21 each use one
                        // entry, six in all, which matches the six elements of choiceFlags.
                        // gameState[49] must therefore be 0 on reaching state 5, or the index
                        // passes 5 and an ArrayIndexOutOfBoundsException is thrown.
                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(0, 6);
                            spawnUnit(1, 10);
                            entities[27][1] = 1;
                        } else {
                            spawnUnit(0, 10);
                            spawnUnit(1, 6);
                            entities[27][1] = 2;
                        }

                        gameState[49]++;
                    }

                    break;

                case 6:
                    if (entities[13][1] == -1) {
                        gameState[1] = 7;

                        spawnUnit(6, 2);

                        if (entities[1][2] == 4) {
                            setCell(2, 0, 0);
                            placeVariants[0] = 0;
                        } else {
                            setCell(3, 0, 0);
                            placeVariants[1] = 0;
                        }

                        refreshSprites();
                        setCell(1, 29, 0);
                        entities[27][1] = 3;
                    }

                    break;

                case 7:
                    if (entities[13][1] == -1) {
                        gameState[1] = 8;

                        spawnUnit(4, 2);
                        spawnUnit(5, 2);
                        refreshSprites();

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(9, 6);
                            setCell(1, 29, 0);
                            entities[27][1] = 4;
                        } else {
                            spawnUnit(9, 10);
                        }

                        gameState[49]++;

                        break;
                    }

                    break;

                case 8:
                    if (entities[13][1] == -1) {
                        gameState[1] = 9;

                        if (entities[1][11] == 4) {
                            setCell(11, 0, 0);
                            placeVariants[9] = 0;
                        }

                        refreshSprites();
                        spawnUnit(6, 2);
                        spawnUnit(7, 1);
                        spawnUnit(13, 2);
                        placeVariants[6] = 0;
                        placeVariants[7] = 0;
                        placeVariants[13] = 0;
                        entities[1][8] = 2;
                        entities[1][9] = 2;
                        refreshSprites();
                    }

                    break;

                case 9:
                    if ((gameState[32] & 0x18420) != 0) {
                        if (limit == 1) {
                            setPackedPair(4, 0);

                            return;
                        }

                        gameState[24] = (gameState[24] + 1);
                        gameState[1] = 10;
                    }

                    break;

                case 10:
                    gameState[1] = 11;

                    initLevelUnits();
                    spawnUnit(6, 14);
                    spawnUnit(7, 13);
                    spawnUnit(13, 2);
                    spawnUnit(4, 2);
                    spawnUnit(5, 2);
                    placeVariants[4] = 0;
                    placeVariants[5] = 0;
                    placeVariants[6] = 0;
                    placeVariants[7] = 0;
                    placeVariants[13] = 0;
                    break;

                case 11:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 12;
                        spawnUnit(6, 10);
                        spawnUnit(7, 5);
                        setCell(1, 29, 0);
                        entities[27][1] = 5;
                    }

                    break;

                case 12:
                    if (entities[13][1] == -1) {
                        gameState[1] = 13;
                        setCell(9, 0, 0);
                        placeVariants[7] = 0;

                        spawnUnit(11, 1);
                        refreshSprites();
                        setCell(1, 29, 0);

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(4, 6);
                            spawnUnit(5, 10);
                            entities[27][1] = 6;
                        } else {
                            spawnUnit(4, 10);
                            spawnUnit(5, 6);
                            entities[27][1] = 7;
                        }

                        gameState[49]++;
                    }

                    break;

                case 13:
                    if (entities[13][1] == -1) {
                        gameState[1] = 14;
                        spawnUnit(8, 2);

                        if (entities[1][6] == 4) {
                            setCell(6, 0, 0);
                            placeVariants[4] = 0;
                        } else {
                            setCell(7, 0, 0);
                            placeVariants[5] = 0;
                        }

                        refreshSprites();

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(13, 6);
                            setCell(1, 29, 0);
                            entities[27][1] = 8;
                        } else {
                            spawnUnit(13, 10);
                        }

                        gameState[49]++;
                    }

                    break;

                case 14:
                    if (entities[13][1] == -1) {
                        gameState[1] = 15;
                        refreshSprites();
                        setCell(1, 29, 0);
                        entities[27][1] = 9;
                    }

                    break;

                case 15:
                    if (entities[13][1] == -1) {
                        gameState[1] = 16;

                        if (entities[1][15] == 4) {
                            setCell(15, 0, 0);
                            placeVariants[13] = 0;
                        }

                        spawnUnit(16, 2);
                        refreshSprites();
                        setCell(1, 29, 0);
                        entities[27][1] = 10;
                    }

                    break;

                case 16:
                    if (entities[13][1] == -1) {
                        gameState[1] = 17;

                        spawnUnit(8, 2);
                        spawnUnit(10, 2);
                        spawnUnit(11, 1);
                        placeVariants[8] = 0;
                        placeVariants[10] = 0;
                        placeVariants[11] = 0;
                        entities[1][10] = 2;
                        entities[1][13] = 2;
                        refreshSprites();
                    }

                    break;

                case 17:
                    if ((gameState[32] & 0x18420) != 0) {
                        if (limit == 1) {
                            setPackedPair(4, 0);

                            return;
                        }

                        gameState[24] = (gameState[24] + 1);
                        gameState[1] = 18;
                    }

                    break;

                case 18:
                    gameState[1] = 19;

                    initLevelUnits();
                    spawnUnit(11, 13);
                    spawnUnit(8, 14);
                    spawnUnit(10, 2);
                    spawnUnit(16, 2);
                    placeVariants[8] = 0;
                    placeVariants[10] = 0;
                    placeVariants[11] = 0;
                    placeVariants[16] = 0;
                    break;

                case 19:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 20;
                        spawnUnit(11, 5);
                        spawnUnit(8, 10);
                        setCell(1, 29, 0);
                        entities[27][1] = 11;
                    }

                    break;

                case 20:
                    if (entities[13][1] == -1) {
                        gameState[1] = 21;
                        setCell(13, 0, 0);
                        placeVariants[11] = 0;
                        spawnUnit(12, 1);
                        refreshSprites();
                        setCell(1, 29, 0);

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(16, 6);
                            entities[27][1] = 12;
                        } else {
                            spawnUnit(16, 10);
                            entities[27][1] = 13;
                        }

                        gameState[49]++;
                    }

                    break;

                case 21:
                    if (entities[13][1] == -1) {
                        gameState[1] = 22;
                        spawnUnit(15, 2);

                        if (entities[1][18] == 4) {
                            setCell(18, 0, 0);
                            placeVariants[16] = 0;
                        }

                        refreshSprites();

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(10, 6);
                            setCell(1, 29, 0);
                            entities[27][1] = 14;
                        } else {
                            spawnUnit(10, 10);
                        }

                        gameState[49]++;
                    }

                    break;

                case 22:
                    if (entities[13][1] == -1) {
                        gameState[1] = 23;

                        if (entities[1][12] == 4) {
                            setCell(12, 0, 0);
                            placeVariants[10] = 0;
                        }

                        spawnUnit(12, 1);
                        spawnUnit(15, 2);
                        placeVariants[12] = 0;
                        placeVariants[15] = 0;
                        entities[1][14] = 2;
                        entities[1][17] = 2;
                    }

                    break;

                case 23:
                    if ((gameState[32] & 0x18420) != 0) {
                        refreshSprites();

                        if (limit == 1) {
                            setPackedPair(4, 0);

                            return;
                        }

                        gameState[24] = (gameState[24] + 1);
                        gameState[1] = 24;
                    }

                    break;

                case 24:
                    gameState[1] = 25;

                    initLevelUnits();
                    spawnUnit(12, 13);
                    spawnUnit(15, 14);
                    placeVariants[12] = 0;
                    placeVariants[15] = 0;
                    break;

                case 25:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 26;
                        spawnUnit(12, 5);
                        spawnUnit(15, 10);
                        setCell(1, 29, 0);
                        entities[27][1] = 15;
                    }

                    break;

                case 26:
                    if (entities[13][1] == -1) {
                        gameState[1] = 27;
                        setCell(14, 0, 0);
                        placeVariants[12] = 0;

                        spawnUnit(14, 1);
                        refreshSprites();
                        setCell(1, 29, 0);

                        entities[27][1] = 16;
                    }

                    break;

                case 27:
                    if (entities[13][1] == -1) {
                        gameState[1] = 28;
                        spawnUnit(17, 2);
                        spawnUnit(14, 1);
                        spawnUnit(17, 2);
                        placeVariants[14] = 0;
                        placeVariants[17] = 0;
                        entities[1][16] = 2;
                        entities[1][19] = 2;
                    }

                    break;

                case 28:
                    if ((gameState[32] & 0x18420) != 0) {
                        refreshSprites();

                        if (limit == 1) {
                            setPackedPair(4, 0);

                            return;
                        }

                        gameState[24] = (gameState[24] + 1);
                        gameState[1] = 29;
                    }

                    break;

                case 29:
                    gameState[1] = 30;

                    initLevelUnits();
                    spawnUnit(14, 13);
                    spawnUnit(17, 14);
                    placeVariants[14] = 0;
                    placeVariants[17] = 0;
                    break;

                case 30:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 31;
                        spawnUnit(14, 5);
                        spawnUnit(17, 10);
                        setCell(1, 29, 0);
                        entities[27][1] = 17;
                    }

                    break;

                case 31:
                    if (entities[13][1] == -1) {
                        gameState[1] = 32;

                        setCell(16, 0, 0);
                        placeVariants[14] = 0;

                        // Goes on to state 34 instead of 32 only when gameState[54] is 0 and
                        // either gameState[45] is 1 or gameState[55] is at most 15.
                        if ((gameState[54] == 0)
                                && ((gameState[45] == 1) || (gameState[55] <= 15))) {
                            gameState[1] = 34;

                            break;
                        }

                        gameState[1] = 32;
                    }

                    break;

                case 32:
                    gameState[1] = 33;

                    setCell(62, 38, 0);
                    setCell(63, 39, 0);
                    loadStageText(30);

                    break;

                case 33:
                    // Saving and storing setPackedPair(1, 0) happen only once gameState[40] has
                    // dropped to 0.
                    if (gameState[40] == 0) {
                        gameState[52] = 0;

                        saveGame();
                        setPackedPair(1, 0);
                    }

                    break;

                case 34:
                    gameState[1] = 35;
                    loadStageText(31);

                    break;

                case 35:
                    if (gameState[40] == 0) {
                        gameState[1] = 36;
                        setCell(61, 37, 0);
                    }

                    break;

                case 37:
                    if (gameState[40] == 0) {
                        if (limit == 1) {
                            setPackedPair(4, 0);

                            return;
                        }

                        gameState[24] = (gameState[24] + 1);
                        gameState[1] = 38;
                    }

                    break;

                case 38:
                    gameState[1] = 32;
                    initLevelUnits();
            }
        }
    }

    public GameScreen(cosmohockey owner) {

        // All game state lives in static fields. A second GameScreen would reset those fields and
        // share them with the first.
        GameScreen.midlet = owner;

        gameState[6] = 0;
        // Centres the back buffer vertically in the 205-pixel area; with clipHeight at 205 the
        // offset is 0. clipHeight already holds 205 here, because field initializers run before
        // the constructor body.
        gameState[7] = (205 - clipHeight) / 2;

        backBuffer = Image.createImage(176, clipHeight);
        screenGraphics = backBuffer.getGraphics();
        screenGraphics.setClip(0, 0, 176, clipHeight);
        screenGraphics.setColor(0x000000);
        screenGraphics.fillRect(0, 0, 176, clipHeight);

        for (int index = 0; index < 2; index++) {
            lineImages[index] = Image.createImage(224, 28);
        }

        font = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);

        screenGraphics.setFont(font);
        setPackedPair(0, 0);

        // Initialize game fields
        clearBoard();
        gameState[9] = 1;
        gameState[10] = 1;
        gameState[17] = 0;
        gameState[11] = -2;
        gameState[12] = -2;
        gameState[13] = 0;
        gameState[14] = -2;
        gameState[15] = 0;
        gameState[20] = 0;
        gameState[21] = -1;
        gameState[35] = 2;
        gameState[36] = 0;
        gameState[23] = 0;
        gameState[24] = 0;
        gameState[25] = 11;
        gameState[26] = 0;
        gameState[30] = 75;
        gameState[31] = 0;
        gameState[32] = 0;
        gameState[33] = 0;
        gameState[34] = 0;
        gameState[43] = 0;
        gameState[44] = 0;
        gameState[46] = 0;
        gameState[47] = 0;
        gameState[48] = 0;
        gameState[50] = 0;
        gameState[51] = 0;

        for (int index = 0; index < 6; index++) {
            // The unsigned shift makes the value non-negative, so % 2 yields only 0 or 1, never
            // -1.
            faces[index] = (random.nextInt() >>> 1) % 2;
        }

        hud = new GameEngine();
        // hud receives references to these arrays and to this Graphics, not copies, so it draws
        // into the same back buffer.
        hud.images = spriteImages;
        hud.strings = dialogTexts;
        hud.font = font;
        hud.graphics = screenGraphics;
    }

    /**
     * Each call starts a new thread on this instance. Call it only once, because two threads would
     * drive the same static state.
     */
    public final void startGameThread() {
        gameThread = new Thread(this);
        gameThread.start();
    }

    /**
     * Each press is forwarded to hud as type 1 (keyReleased sends type 2) and then recorded in two
     * masks. gameState[46] holds the keys currently down, and gameState[47] latches every key
     * pressed; this method only ever sets bits in them. Digit keys use bits 0x1 to 0x200, star
     * uses 0x8000 and pound 0x10000. Game actions use FIRE 0x400, UP 0x800, DOWN 0x1000, LEFT
     * 0x2000, RIGHT 0x4000, GAME_A 0x20000 and GAME_B 0x40000.
     */
    public final void keyPressed(int keyCode) {
        hud.applyKey(keyCode, (keyCode != 0 ? this.getGameAction(keyCode) : 0), 1);

        switch (keyCode) {
            // -6 and -7 are the FullCanvas soft-key codes, and -11 is its end key. -7 and -11 are
            // re-sent to hud as GAME_B unless gameState[0] is 0 or 10. -6 is re-sent as FIRE
            // unless gameState[0] is 0 or 4.
            case -11:
            case -7:
                if (((gameState[0] == 0) || (gameState[0] == 10))) {
                    break;
                }

                hud.applyKey(0, GAME_B, 1);

                break;
            case -6:
                if (((gameState[0] == 0) || (gameState[0] == 4))) {
                    break;
                }

                hud.applyKey(0, FIRE, 1);

                break;

            case KEY_POUND:
                gameState[46] |= 0x10000;
                gameState[47] |= 0x10000;

                break;
            case KEY_STAR:
                gameState[46] |= 0x8000;
                gameState[47] |= 0x8000;

                break;
            case KEY_NUM0:
                gameState[46] |= 0x1;
                gameState[47] |= 0x1;

                break;
            case KEY_NUM1:
                gameState[46] |= 0x2;
                gameState[47] |= 0x2;

                break;
            case KEY_NUM2:
                gameState[46] |= 0x4;
                gameState[47] |= 0x4;

                break;
            case KEY_NUM3:
                gameState[46] |= 0x8;
                gameState[47] |= 0x8;

                break;
            case KEY_NUM4:
                gameState[46] |= 0x10;
                gameState[47] |= 0x10;

                break;
            case KEY_NUM5:
                gameState[46] |= 0x20;
                gameState[47] |= 0x20;

                break;
            case KEY_NUM6:
                gameState[46] |= 0x40;
                gameState[47] |= 0x40;

                break;
            case KEY_NUM7:
                gameState[46] |= 0x80;
                gameState[47] |= 0x80;

                break;
            case KEY_NUM8:
                gameState[46] |= 0x100;
                gameState[47] |= 0x100;

                break;
            case KEY_NUM9:
                gameState[46] |= 0x200;
                gameState[47] |= 0x200;

                break;
            default:
                break;
        }

        // getGameAction throws IllegalArgumentException for a key code that is not valid, which is
        // why code 0 skips it. A digit key that the device also maps to a game action sets both
        // bits.
        if (keyCode != 0) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    gameState[46] |= 0x800;
                    gameState[47] |= 0x800;

                    break;
                case LEFT:
                    gameState[46] |= 0x2000;
                    gameState[47] |= 0x2000;

                    break;
                case RIGHT:
                    gameState[46] |= 0x4000;
                    gameState[47] |= 0x4000;

                    break;
                case DOWN:
                    gameState[46] |= 0x1000;
                    gameState[47] |= 0x1000;

                    break;
                case FIRE:
                    gameState[46] |= 0x400;
                    gameState[47] |= 0x400;

                    break;
                case GAME_A:
                    gameState[46] |= 0x20000;
                    gameState[47] |= 0x20000;

                    break;
                case GAME_B:
                    gameState[46] |= 0x40000;
                    gameState[47] |= 0x40000;

                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Clears the key's bit in gameState[46] and latches it in gameState[48]. Each mask is the
     * complement of the matching press bit; for example, 0xfffeffff is ~0x10000 for the pound key.
     */
    public final void keyReleased(int keyCode) {
        hud.applyKey(keyCode, (keyCode != 0 ? this.getGameAction(keyCode) : 0), 2);

        switch (keyCode) {
            case KEY_POUND:
                gameState[46] &= 0xfffeffff;
                gameState[48] |= 0x10000;

                break;
            case KEY_STAR:
                gameState[46] &= 0xffff7fff;
                gameState[48] |= 0x8000;

                break;
            case KEY_NUM0:
                gameState[46] &= 0xfffffffe;
                gameState[48] |= 0x1;

                break;
            case KEY_NUM1:
                gameState[46] &= 0xfffffffd;
                gameState[48] |= 0x2;

                break;
            case KEY_NUM2:
                gameState[46] &= 0xfffffffb;
                gameState[48] |= 0x4;

                break;
            case KEY_NUM3:
                gameState[46] &= 0xfffffff7;
                gameState[48] |= 0x8;

                break;
            case KEY_NUM4:
                gameState[46] &= 0xffffffef;
                gameState[48] |= 0x10;

                break;
            case KEY_NUM5:
                gameState[46] &= 0xffffffdf;
                gameState[48] |= 0x20;

                break;
            case KEY_NUM6:
                gameState[46] &= 0xffffffbf;
                gameState[48] |= 0x40;

                break;
            case KEY_NUM7:
                gameState[46] &= 0xffffff7f;
                gameState[48] |= 0x80;

                break;
            case KEY_NUM8:
                gameState[46] &= 0xfffffeff;
                gameState[48] |= 0x100;

                break;
            case KEY_NUM9:
                gameState[46] &= 0xfffffdff;
                gameState[48] |= 0x200;

                break;
            default:
                break;
        }

        if (keyCode != 0) {
            switch (this.getGameAction(keyCode)) {
                case UP:
                    gameState[46] &= 0xfffff7ff;
                    gameState[48] |= 0x800;
                    break;
                case LEFT:
                    gameState[46] &= 0xffffdfff;
                    gameState[48] |= 0x2000;
                    break;
                case RIGHT:
                    gameState[46] &= 0xffffbfff;
                    gameState[48] |= 0x4000;
                    break;
                case DOWN:
                    gameState[46] &= 0xffffefff;
                    gameState[48] |= 0x1000;
                    break;
                case FIRE:
                    gameState[46] &= 0xfffffbff;
                    gameState[48] |= 0x400;
                    break;
                case GAME_A:
                    gameState[46] &= 0xfffdffff;
                    gameState[48] |= 0x20000;
                    break;
                case GAME_B:
                    gameState[46] &= 0xfffbffff;
                    gameState[48] |= 0x40000;
                    break;
                default:
                    break;
            }
        }
    }

    public final void resetView() {
        hud.keyState = 0;

        gameState[17] = 1;
        gameState[13] = 0;
        gameState[15] = 0;
    }

    public final void paint(Graphics g) {
        g.setClip(0, 0, 176, 230);
        g.setColor(0, 0, 0);
        g.fillRect(0, 0, 176, 230);
        // gameState[6] and gameState[7] give the top-left corner of the back buffer. The black
        // fill covers the whole 230-pixel area around it.
        g.drawImage(backBuffer, gameState[6], gameState[7], Graphics.TOP | Graphics.LEFT);
    }

    /**
     * Packs two values into gameState[3]: low in bits 0 to 15 and high from bit 16 up, so
     * setPackedPair(1, 2) stores 0x20001. low must lie in 0..0xFFFF. A larger or negative low
     * spills into the high half, because a negative int has all its upper bits set.
     */
    public final void setPackedPair(int low, int high) {
        gameState[3] = low;
        gameState[3] |= (high << 16);
    }

    /**
     * Stores kind in row 0 and mode in row 1, and clears row 11 for this slot. The other rows keep
     * whatever they held before.
     */
    private final void setCell(int slot, int kind, int mode) {
        entities[0][slot] = kind;
        entities[1][slot] = mode;
        entities[11][slot] = 0;
    }

    /**
     * Zeroes all 28 rows of 69 entries, after which every slot passes the test in findEmptySlot.
     */
    private final void clearBoard() {
        for (int row = 0; row < 28; row++) {
            for (int col = 0; col < 69; col++) {
                entities[row][col] = 0;
            }
        }
    }

    /**
     * Returns the first slot in [from, to) whose row 0 value is 0. Returns -1 when there is none
     * or when from >= to.
     */
    private final int findEmptySlot(int from, int to) {
        for (int slot = from; slot < to; slot++) {
            if (entities[0][slot] == 0)

                return slot;
        }

        return -1;
    }

    private final boolean rectsOverlap(int x1, int y1, int w1, int h1, int x2, int y2,
            int w2, int h2) {
        // The four differences are all negative exactly when x1 < x2 + w2, x2 < x1 + w1, y1 < y2 +
        // h2 and y2 < y1 + h1. ANDing them keeps the sign bit only in that case. The test is
        // strict, so rectangles that only share an edge do not overlap: x1 = 0, w1 = 10, x2 = 10
        // gives x2 - x1 - w1 = 0. Coordinates and sizes must stay small enough that no difference
        // wraps around int.
        if (((((x1 - x2 - w2) & (x2 - x1 - w1) & (y1 - y2
                - h2)) & (y2 - y1 - h1)) < 0))
            return true;

        return false;
    }

    private final boolean circlesOverlap(int x1, int y1, int r1, int x2, int y2, int r2) {
        // Compares the squared distance with the squared radius sum, so no square root is needed,
        // and touching circles count as overlapping. Centres 3 and 4 apart with radii 2 and 3 give
        // 9 + 16 = 25 <= 25, which is true. The casts to long come after the int subtractions and
        // after r1 + r2, so those must fit in int, but the products cannot overflow.
        if ((((long) (x1 - x2) * (x1 - x2) + (long) (y1 - y2) * (y1 - y2)) <= ((long) (r1 + r2) * (r1 + r2))))
            return true;

        return false;
    }

    private final boolean lineInBox(long x1, long y1, long x2, long y2, long x3, long y3, long x4, long y4)
    {
        long denom;
        // Split on the sign of denom so that a and b must share its sign; integer division
        // rounds toward zero, so (a + b) / denom >= 1 is then tested without sign errors.
        if((denom = ((x3 - x1) * (y4 - y1) - (y3 - y1) * (x4 - x1))) < 0L)
        {
            long a = ((y4 - y1) * (x2 - x1) - (x4 - x1) * (y2 - y1));
            long b = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1));                
            if (a <= 0 && b <= 0 && ((a + b) / denom) >= 1)
                return true;
            else
                return false;
        } 
        else if( denom > 0 )
        {
            long a = ((y4 - y1) * (x2 - x1) - (x4 - x1) * (y2 - y1));
            long b = ((x3 - x1) * (y2 - y1) - (y3 - y1) * (x2 - x1));                
            if (a >= 0 && b >= 0 && ((a + b) / denom) >= 1)
                return true;
            else
                return false;        
        }
        else if ( ((x3 - x1) * (x4 - x1) + (y3 - y1) * (y4 - y1) > 0) && ((x3 - x2) * (x4 - x2) + (y3 - y2) * (y4 - y2) > 0) && ((x1 - x3) * (x2 - x3) + (y1 - y3) * (y2 - y3) > 0))
            return false;

        return true;
    }
    
    /**
     * Returns 0 for no contact, 1 or 2 for an edge, 3 to 6 for corner 0 to 3, and 7 from the final
     * test. Edge hits take precedence over corner hits.
     */
    private final int circleRect(int cx, int cy, int cr, int rx, int ry, int rw, int rh)
    {
        if( !rectsOverlap(cx - cr, cy - cr, cr * 2, cr * 2, rx, ry, rw, rh))
            return 0;

        // animFrames and animTimers are overwritten here as scratch corner coordinates, in the
        // order top-left, top-right, bottom-right, bottom-left.
        animFrames[0] = rx;
        animFrames[1] = rx + rw;
        animFrames[2] = rx + rw;
        animFrames[3] = rx;

        animTimers[0] = ry;
        animTimers[1] = ry;
        animTimers[2] = ry + rh;
        animTimers[3] = ry + rh;

        // edges
        for(int i = 0, t = 0 ; i < 4 ; i++)
            if((t = segmentDistance(cx, cy, animFrames[i], animTimers[i], animFrames[(i + 1) % 4], animTimers[(i + 1) % 4])) >= 0)
                if(t <= cr)
                    return (i & 1) != 0 ? 1 : 2;

        // corners
        for(int i = 0 ; i < 4 ; i++)
            if(circlesOverlap(cx, cy, cr, animFrames[i], animTimers[i], 0))
                return i + 3;

        // Reached only when no edge or corner is within cr of the centre.
        if(rectsOverlap(cx, cy, 0, 0, rx, ry, rw, rh))
            return 7;

        return 0;
    }
    
    /**
     * Distance from p1 to segment p2-p3, or -1 when the segment has zero length or p1 projects
     * outside it. Example: segment (0,0)-(10,0) and point (5,3) give u = 32768 and a result of 3.
     */
    private final int segmentDistance(int p1x, int p1y, int p2x, int p2y, int p3x, int p3y)
    {

        int segDx = p3x - p2x, segDy = p3y - p2y;
        int pDx = p1x - p2x, pDy = p1y - p2y;
        long d2 = (long)segDx * segDx + (long)segDy * segDy;
        if(d2 == 0)
            return -1;

        long u;

        // The projection parameter is 16.16 fixed point, so 65536 marks the far end. Above 2^32,
        // multiplying by 65536 could overflow a long, so the divisor is shrunk instead.
        if(d2 > (1L << 16) * (1L << 16))
        {
            // long segment: scale the divisor down to avoid overflow
            u = ((long)segDx * pDx + (long)segDy * pDy) / (d2 / (1 << 16));
        }
        else
        {
            u = ((long)segDx * pDx + (long)segDy * pDy) * (1 << 16) / d2;
        }

         if(u >= 0 && u <= (1 << 16))
        {
            int x = (int)(segDx * u / (1 << 16)) - pDx, y = (int)(segDy * u / (1 << 16)) - pDy;
            return isqrt((long)x * x + (long)y * y);
        }
        else
            return -1;

    }
    
    // integer square root by Newton iterations
    private final int isqrt(long x)
    {
        if( x == 0)
            return 0;

        long guess = 1;
        // The initial guess doubles while t halves, which lands near the root. For x = 9 this
        // gives 4, and Newton then reaches 3.
        for(long t = x ; guess < t ; guess <<= 1, t >>= 1);
        guess = ((guess + (x / guess)) >> 1);
        guess = ((guess + (x / guess)) >> 1);
        guess = ((guess + (x / guess)) >> 1);
        guess = ((guess + (x / guess)) >> 1);
        return (int)((guess + (x / guess)) >> 1);
    }
    
    private final int cosine(int f) 
    { 
        // One turn is 1024 steps, so 256 is a quarter turn.
        return -sine(f - 256); 
    }
    
    private final int sine(int f)
    {
        // The mask also maps negative angles into 0..1023. As a result, the final return is never
        // reached.
        f &= 1023;
        if( f < 256 )
            return sineTable[f];
        else if(f < 512)
            return -sineTable[512 - f];
        else if( f < 768)
            return -sineTable[-512 + f];
        else if(f < 1024)
            return sineTable[1024 - f];
        return 0;
    } // sine
    
    /**
     * The result uses 65536 steps per turn: 32768 is a half turn, 16384 a quarter and 8192 an
     * eighth. Both inputs zero give 0.
     */
    private final int atan2 (int first, int second)
    {
        if ((first == 0) && (second == 0)) 
            return 0;         
        else if (second < 0) 
            return (32768 + atanHalfPlane(-first, -second));         
        else
            return atanHalfPlane(first, second);
    }
    
    private final int atanHalfPlane(int first, int second) 
    { 
        if (first<0) 
            return (16384 + atanQuadrant(second, -first)); 
        else
            return atanQuadrant(first, second); 
    }
    
    private final int atanQuadrant (int first, int second) 
    { 
        // Equal inputs return early, because the ratio index would otherwise be 256, past the end
        // of arcTable.
        if (first == second) 
            return 8192; 
        else if (second > first) 
            return (16384 - atanOctant(second, first)); 
        else
            return atanOctant (first, second); 
    }
    
    private final int atanOctant(int first, int second) 
    { 
        // atanQuadrant passes second < first, so the index (second * 256) / first stays within
        // 0..255.
        return (first == 0 ? 0: arcTable[(int) (((long) second << 8) / first)]); 
    }
    
    private final void loadImage(int i)
    {
        if(spriteImages[i] == null)
        {        
            // The buffer is attached only for these commands and is detached afterwards.
            hud.data = assetBuffer;
            hud.runCommand(0, 0, 0);
            hud.runCommand(3, -1, i);
            hud.runCommand(5, 0, 0);
            hud.data = null;
        }
    }
    
    private final void unloadImage(int index)
    {
        if(spriteImages[index] != null)
        {
            spriteImages[index] = null; 
            // Dropping the reference alone may leave the image memory held until a collection
            // runs.
            System.gc();
        }
    }
    
    private final void saveGame()
    {
        // The record holds 9 state values followed by 18 pairs of a taken path and a place
        // variant, 45 ints in all, or 180 bytes big-endian. loadGame reads the same offsets.
        int recordSize = 9 + 18 * 2;
        int[] values = new int[recordSize];
        byte[] record = new byte[values.length * 4];
        RecordStore store = null;
        try
        {
            values[0] = gameState[10];
            values[1] = gameState[23];
            values[2] = gameState[25];
            values[3] = gameState[9];
            values[4] = gameState[35 ];
            values[5] = gameState[43 ];
            values[6] = gameState[52 ];
            values[7] = gameState[50];
            values[8] = gameState[51];
            for(int i = 0; i < 18; i++)
            {
                values[i * 2 + 0 + 9] = pathsTaken[i];
                values[i * 2 + 1 + 9] = placeVariants[i];
            }
                
            // offset is recomputed after i++, so it always equals i * 4 for the current i.
            for(int i=0, offset = 0; i < values.length ; i++, offset = i * 4)
                writeInt(record, offset, values[i]);

            // write to 1st record
            store = RecordStore.openRecordStore("save", true);
            if(store.getNumRecords() < 1) 
                store.addRecord(record, 0, record.length);
            else 
                store.setRecord(1, record, 0, record.length);
            store.closeRecordStore();     
        } 
        catch(Exception e) { try { store.closeRecordStore(); } catch(Exception closed) {} }
    }
    
    private final void loadGame()
    {
        RecordStore store = null;
        
        boolean reset = false;
        try
        {
            // A missing store, an empty store or a short record all lead to a reset, which writes
            // the current values as a new save.
            store = RecordStore.openRecordStore("save", false);
        // read from 1st record
            if(store.getNumRecords() > 0)
            {
                byte[] record = store.getRecord(1);
                gameState[10] = readInt(record,          0);
                gameState[23] = readInt(record,  4);
                gameState[25] = readInt(record, 8);
                gameState[9] = readInt(record, 12);
                gameState[35] = readInt(record, 16);
                gameState[43] = readInt(record, 20);
                gameState[52] = readInt( record, 24);
                gameState[50] = readInt( record, 28);
                gameState[51] = readInt( record, 32);
                for(int i = 0; i < 18; i++)
                {
                    pathsTaken[i] = readInt(record, 36 + i * 8 + 0);
                    placeVariants[i] = readInt(record, 36 + i * 8 + 4);
                }
            }   
            else 
                reset = true;
            store.closeRecordStore();
        } 
        catch(Exception e) 
        { reset = true; try { store.closeRecordStore(); } catch(Exception closed) {} }
        
        if(reset) 
            saveGame();
    }
    
 
	/**
	 * Big-endian, the inverse of writeInt.
	 */
	private final int readInt(byte[] b, int offset)
	{
	    int value = 0;
	    for (int j = offset; j < offset + 4; j++)
	        value |= (b[j] & 0xFF) << (8 * (4 - 1 - (j - offset)));
	    return value;
	}
 
    public static final void writeInt(byte[] b, int offset, int value)
    {
        b[offset + 0] = (byte) ((value >> 24) & 0xff);        
        b[offset + 1] = (byte) ((value >> 16) & 0xff);        
        b[offset + 2] = (byte) ((value >> 8) & 0xff);    
        b[offset + 3] = (byte) (value & 0xff);
    }
}
