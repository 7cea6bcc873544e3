import com.nokia.mid.ui.FullCanvas;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.control.VolumeControl;

/**
 * Основной игровой класс.
 */
public final class GameScreen extends FullCanvas implements Runnable, GameData {
    private boolean running;

    private VolumeControl volumeControl;

    public int selectedIndex = -1;
    private boolean mapDataLoaded = false;
    private int frame;
    private static cosmohockey midlet;
    private static int[] gameState = new int[60];
    private static Graphics screenGraphics;
    private static Image backBuffer;
    private static Image[] faceImages = new Image[2];
    private static Image[] spriteImages = new Image[132];
    private static Font font;
    private static Thread gameThread;
    private static GameEngine hud;
    private static Random random = new Random();
    private static int[][] entities = new int[28][69];
    private static int[] nextY = new int[5];
    private static int[] slotX = new int[4];
    private static int[] playerSpeeds = new int[4];
    private static int[] playerCounts = new int[4];
    private static int[] cellIndex = new int[18];
    private static int[] choiceFlags = new int[6];
    private static int[] faces = new int[6];
    private static int[] entityY = new int[18];

    public int clipHeight = 205;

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
                        cellIndex[cell] = 0;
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
                    entityY[2] = 0;
                    entityY[3] = 0;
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

                    entityY[0] = 0;
                    entityY[1] = 0;
                    entityY[2] = 0;
                    entityY[3] = 0;
                    entityY[9] = 0;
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
                        entityY[2] = 0;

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
                            spawnUnit(0, 0xa);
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
                            entityY[0] = 0;
                        } else {
                            setCell(3, 0, 0);
                            entityY[1] = 0;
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
                            entityY[9] = 0;
                        }

                        refreshSprites();
                        spawnUnit(6, 2);
                        spawnUnit(7, 1);
                        spawnUnit(13, 2);
                        entityY[6] = 0;
                        entityY[7] = 0;
                        entityY[13] = 0;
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
                    spawnUnit(6, 0xe);
                    spawnUnit(7, 0xd);
                    spawnUnit(13, 2);
                    spawnUnit(4, 2);
                    spawnUnit(5, 2);
                    entityY[4] = 0;
                    entityY[5] = 0;
                    entityY[6] = 0;
                    entityY[7] = 0;
                    entityY[13] = 0;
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
                        entityY[7] = 0;

                        spawnUnit(0xb, 1);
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
                            entityY[4] = 0;
                        } else {
                            setCell(7, 0, 0);
                            entityY[5] = 0;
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

                        if (entities[1][0xf] == 4) {
                            setCell(0xf, 0, 0);
                            entityY[0xd] = 0;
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
                        spawnUnit(0xa, 2);
                        spawnUnit(0xb, 1);
                        entityY[8] = 0;
                        entityY[0xa] = 0;
                        entityY[0xb] = 0;
                        entities[1][0xa] = 2;
                        entities[1][0xd] = 2;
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
                    spawnUnit(0xb, 0xd);
                    spawnUnit(8, 0xe);
                    spawnUnit(0xa, 2);
                    spawnUnit(0x10, 2);
                    entityY[8] = 0;
                    entityY[0xa] = 0;
                    entityY[0xb] = 0;
                    entityY[0x10] = 0;
                    break;

                case 19:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 20;
                        spawnUnit(0xb, 5);
                        spawnUnit(8, 0xa);
                        setCell(1, 29, 0);
                        entities[27][1] = 0xb;
                    }

                    break;

                case 20:
                    if (entities[13][1] == -1) {
                        gameState[1] = 21;
                        setCell(0xd, 0, 0);
                        entityY[0xb] = 0;
                        spawnUnit(0xc, 1);
                        refreshSprites();
                        setCell(1, 29, 0);

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(0x10, 6);
                            entities[27][1] = 0xc;
                        } else {
                            spawnUnit(0x10, 0xa);
                            entities[27][1] = 0xd;
                        }

                        gameState[49]++;
                    }

                    break;

                case 21:
                    if (entities[13][1] == -1) {
                        gameState[1] = 22;
                        spawnUnit(0xf, 2);

                        if (entities[1][0x12] == 4) {
                            setCell(0x12, 0, 0);
                            entityY[0x10] = 0;
                        }

                        refreshSprites();

                        if (choiceFlags[gameState[49]] == 0) {
                            spawnUnit(0xa, 6);
                            setCell(1, 29, 0);
                            entities[27][1] = 0xe;
                        } else {
                            spawnUnit(0xa, 0xa);
                        }

                        gameState[49]++;
                    }

                    break;

                case 22:
                    if (entities[13][1] == -1) {
                        gameState[1] = 23;

                        if (entities[1][0xc] == 4) {
                            setCell(0xc, 0, 0);
                            entityY[10] = 0;
                        }

                        spawnUnit(0xc, 1);
                        spawnUnit(0xf, 2);
                        entityY[0xc] = 0;
                        entityY[15] = 0;
                        entities[1][0xe] = 2;
                        entities[1][0x11] = 2;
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
                    spawnUnit(0xc, 0xd);
                    spawnUnit(15, 14);
                    entityY[0xc] = 0;
                    entityY[15] = 0;
                    break;

                case 25:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 26;
                        spawnUnit(0xc, 5);
                        spawnUnit(15, 10);
                        setCell(1, 29, 0);
                        entities[27][1] = 0xf;
                    }

                    break;

                case 26:
                    if (entities[13][1] == -1) {
                        gameState[1] = 27;
                        setCell(0xe, 0, 0);
                        entityY[0xc] = 0;

                        spawnUnit(0xe, 1);
                        refreshSprites();
                        setCell(1, 29, 0);

                        entities[27][1] = 0x10;
                    }

                    break;

                case 27:
                    if (entities[13][1] == -1) {
                        gameState[1] = 28;
                        spawnUnit(0x11, 2);
                        spawnUnit(0xe, 1);
                        spawnUnit(0x11, 2);
                        entityY[0xe] = 0;
                        entityY[0x11] = 0;
                        entities[1][0x10] = 2;
                        entities[1][0x13] = 2;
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
                    spawnUnit(0xe, 0xd);
                    spawnUnit(0x11, 0xe);
                    entityY[0xe] = 0;
                    entityY[0x11] = 0;
                    break;

                case 30:
                    if ((gameState[32] & 0x18420) != 0) {
                        gameState[1] = 31;
                        spawnUnit(0xe, 5);
                        spawnUnit(0x11, 10);
                        setCell(1, 29, 0);
                        entities[27][1] = 0x11;
                    }

                    break;

                case 31:
                    if (entities[13][1] == -1) {
                        gameState[1] = 32;

                        setCell(0x10, 0, 0);
                        entityY[0xe] = 0;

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

                    setCell(0x3e, 0x26, 0);
                    setCell(0x3f, 0x27, 0);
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
                        setCell(0x3d, 0x25, 0);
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
            faceImages[index] = Image.createImage(224, 28);
        }

        // 64, 0 and 0 are Font.FACE_PROPORTIONAL, STYLE_PLAIN and SIZE_MEDIUM.
        font = Font.getFont(64, 0, 0);

        screenGraphics.setFont(font);
        setPackedPair(0, 0);

        // Initialize game fields
        clearBoard();
        gameState[9] = 1;
        gameState[10] = 1;
        gameState[17] = 0;
        // 0xfffffffe is -2 and 0xffffffff is -1.
        gameState[11] = 0xfffffffe;
        gameState[12] = 0xfffffffe;
        gameState[13] = 0;
        gameState[14] = 0xfffffffe;
        gameState[15] = 0;
        gameState[20] = 0;
        gameState[21] = 0xffffffff;
        gameState[35] = 0x2;
        gameState[36] = 0;
        gameState[23] = 0;
        gameState[24] = 0;
        gameState[25] = 0xb;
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

        return;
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
            // re-sent to hud as action 10 unless gameState[0] is 0 or 10. -6 is re-sent as action
            // 8 unless gameState[0] is 0 or 4.
            case -11:
            case -7:
                if (((gameState[0] == 0) || (gameState[0] == 10))) {
                    break;
                }

                hud.applyKey(0, 10, 1);

                break;
            case -6:
                if (((gameState[0] == 0) || (gameState[0] == 4))) {
                    break;
                }

                hud.applyKey(0, 8, 1);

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

        return;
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

        return;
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
        // Anchor 20 is Graphics.TOP | Graphics.LEFT, so gameState[6] and gameState[7] give the
        // top-left corner of the back buffer. The black fill covers the whole 230-pixel area
        // around it.
        g.drawImage(backBuffer, gameState[6], gameState[7], 20);

        return;
    }

    /**
     * Packs two values into gameState[3]: low in bits 0 to 15 and high from bit 16 up, so
     * setPackedPair(1, 2) stores 0x20001. low must lie in 0..0xFFFF. A larger or negative low
     * spills into the high half, because a negative int has all its upper bits set.
     */
    public final void setPackedPair(int low, int high) {
        gameState[3] = low;
        gameState[3] |= (high << 16);

        return;
    }

    /**
     * Stores kind in row 0 and mode in row 1, and clears row 11 for this slot. The other rows keep
     * whatever they held before.
     */
    private final void setCell(int slot, int kind, int mode) {
        entities[0][slot] = kind;
        entities[1][slot] = mode;
        entities[11][slot] = 0;

        return;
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

        return;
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

}
