import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * Each update method below moves one entity by one frame, using a small state machine on E_STATE.
 * State 0 fills in the attributes and returns, so nothing moves or animates on the frame an entity
 * is set up. Every index passed in must be below 69, the width of the entity table.
 */
public final class GameScreen extends FullCanvas implements Runnable, GameData {

    public int selectedIndex = -1;
    private boolean running2 = false;
    private int frame;
    private static int[] gameState = new int[60];
    private static Graphics backBuffer2;
    private static Font font;
    private static Random random = new Random();
    // per-entity attributes, indexed [attribute][entity]
    private static int[][] entities = new int[28][69];
    private static int[] sineTable = new int[257];
    /**
     * updateRow reads this table as rows of five values, so its 30 entries cover six rows.
     */
    private static int[] delays = new int[30];
    private static int[] buffer = new int[36];
    private static int[] bonusTable = new int[60];
    /**
     * Each updateChaser set-up writes the next slot, picked by gameState[51], so at most 18
     * chasers fit before that counter must go back down.
     */
    private static int[] entityX = new int[18];
    private static int[] entityY = new int[18];
    private static int[] animStates = new int[6];
    private static int[] animFrames = new int[6];
    private static int[] animTimers = new int[6];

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
                entities[E_VISIBLE][index] = 0;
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
     * Entity n reads row n - 1 of delays. With 30 values, only indices 1 to 6 are valid.
     */
    public final void updateRow(int index) {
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
                entities[E_X][index] = delays[localIndex * 5 + 0] * 176 / 240;
                entities[E_Y][index] = delays[localIndex * 5 + 1] * 205 / 240;
                entities[E_WIDTH][index] = delays[localIndex * 5 + 2] * 176 / 240;
                entities[E_HEIGHT][index] = delays[localIndex * 5 + 3] * 205 / 240;
                entities[E_FLAGS][index] = delays[localIndex * 5 + 4];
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
    public final void updateChaser(int index) {
        switch (entities[E_STATE][index]) {
            case 0:
                entities[E_STATE][index] = 2;
                entities[E_STEP][index] = 3;
                entities[E_FLAGS][index] = 2048;
                entities[E_VISIBLE][index] = 1;
                entities[E_COUNTER][index] = 0;
                entities[E_LAYER][index] = 3;
                entityX[gameState[51]] = entities[E_PARAM][index];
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
     * Entity 38 + k takes entry k of opcodeTable as X, Y and variant. A nonzero variant moves X by
     * -2, Y always moves by -2, and the image is 92 + variant * 4.
     */
    public final void updateGuard(int index) {
        switch (entities[E_STATE][index]) {
            // placement from the table, three values per entry
            case 0:
                {
                    int localIndex = index - 38;
                    entities[E_STATE][index] = 1;
                    entities[E_VARIANT][index] = opcodeTable[localIndex * 3 + 2];
                    entities[E_X][index] = opcodeTable[localIndex * 3 + 0];
                    if (entities[E_VARIANT][index] != 0) {
                        entities[E_X][index] -= 2;
                    }
                    entities[E_Y][index] = opcodeTable[localIndex * 3 + 1] - 2;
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
                    entities[E_X][entities[E_PARAM][index]] = opcodeTable[entities[E_VALUE][entities[E_PARAM][index]] * 3 + 0];
                    entities[E_Y][entities[E_PARAM][index]] = opcodeTable[entities[E_VALUE][entities[E_PARAM][index]] * 3 + 1];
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
                entities[E_WIDTH][index] = font.stringWidth(messages[entities[E_PARAM][index] + 25]);
                entities[E_X][index] -= 4;

                // Wraps once the right edge is more than 10 left of 0. Starting at 250 and moving
                // 4 per update, a 100-wide text restarts after 91 updates.
                if (entities[E_X][index] + entities[E_WIDTH][index] + 10 < 0) {
                    entities[E_X][index] = 250;
                    entities[E_Y][index] = 140;
                    if (entities[E_PARAM][index] < 2) {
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
}
