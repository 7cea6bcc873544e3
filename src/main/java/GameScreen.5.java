import com.nokia.mid.ui.FullCanvas;

import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;

// 游戏画布类 - 负责游戏主循环、场景管理和渲染

public final class GameScreen extends FullCanvas implements Runnable, GameData {

    private boolean running;
    public int selectedIndex = -1;
    public Player musicPlayer = null;
    private boolean running2 = false;
    private int frame;
    private boolean gameOver;
    private boolean fromMenu;
    private static long lastFrameTime = 0L;

    public final void run() {
        lastFrameTime = System.currentTimeMillis();
        long lastGcTime = lastFrameTime;
        gameOver = true;
        running = true;
        do {
            // The loop runs only while gameOver is true.
            if (!gameOver) {
                break;
            }
            if (running) {
                // gameState[30] is the frame budget in milliseconds, and only the unused part is
                // slept. A budget of 60 with 45 ms spent sleeps 15; an over-budget frame gives a
                // negative value and no sleep.
                frameDelay = (long) gameState[30] - (System.currentTimeMillis() - lastFrameTime);
                if (frameDelay > 0L) {
                    try {
                        Thread.sleep(frameDelay);
                    } catch (final InterruptedException _ex) {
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
                updateKeyState();
                switch (gameState[0]) {
                    default:
                        break;
                    case 1: // '\001'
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
                            canvasGraphics = null;
                            cachedImage = null;
                            bufferGraphics = null;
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
                    case 0: // '\0' - 加载资源
                        try {
                            assetStream = new DataInputStream(getClass().getResourceAsStream("/r.dat"));
                            assetStream.read(assetBuffer);
                            assetStream.close();
                            int base = 0;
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
                                collisionMap[i] = assetStream.readInt();
                            }
                            for (int i = 0; i < 64; i++) {
                                assetStream.readInt();
                            }
                            for (int i = 0; i < 30; i++) {
                                delays[i] = assetStream.readInt();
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
                                buffer[i] = assetStream.readInt();
                            }
                            for (int i = 0; i < 60; i++) {
                                bonusTable[i] = assetStream.readInt();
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
                        } catch (Exception _ex) {
                            // On any load error the loop moves to state 50, which has no case, so
                            // only object updates and drawing continue.
                            gameState[2] = -1;
                            setPackedPair(50, 0);
                        }
                        break;
                    case 3: // '\003' - 主菜单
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
                    case 7: // '\007' - 退出确认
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
                        // The only place that clears gameOver. The loop then ends, stops the
                        // player and quits.
                        if (result == 2) {
                            gameOver = false;
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            if (fromMenu) {
                                setPackedPair(6, 0);
                            } else {
                                setPackedPair(1, 0);
                            }
                        }
                        break;
                    case 5: // '\005'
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
                    case 4: // '\004'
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
                            case 0: // '\0'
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
                                running2 = false;
                                saveGame();
                                gameState[1] = 1;
                                break;

                            case 1: // '\001'
                                // Each stage owns eight consecutive text ids from 0x21 + stage *
                                // 8: two variants here, three at offset 2 for substate 6 and three
                                // at offset 5 for substate 8. For stage 2 this picks 49 or 50. The
                                // unsigned shift keeps the value non-negative, so the remainder
                                // stays in range.
                                loadStageText(0x21 + gameState[24] * 8 + (random.nextInt() >>> 1) % 2);
                                gameState[1] = 2;
                                break;

                            case 2: // '\002'
                                entities[1][0] = 2;
                                if (gameState[40] == 0) {
                                    gameState[21] = -1;
                                    setCell(2, 3, 0);
                                    setCell(5, 4, 0);
                                    setCell(8, 5, 0);
                                    gameState[1] = 3;
                                }
                                break;

                            case 3: // '\003'
                                if (gameState[21] == 3) {
                                    gameState[21] = -1;
                                    gameState[1] = 4;
                                }
                                break;

                            case 4: // '\004'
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

                            case 5: // '\005'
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

                            case 6: // '\006'
                                if ((gameState[32] & 0x18420) != 0) {
                                    if (gameState[29] == 0) {
                                        gameState[45] = 1;
                                    }
                                    setCell(41, 0, 0);
                                    loadStageText(0x23 + gameState[24] * 8 + (random.nextInt() >>> 1) % 3);
                                    gameState[1] = 9;
                                }
                                break;

                            case 7: // '\007'
                                gameState[1] = 8;
                                clearBoard();
                                setCell(41, 14, 0);
                                entities[27][41] = 2;
                                break;

                            case 8: // '\b'
                                if ((gameState[32] & 0x18420) != 0) {
                                    running2 = true;
                                    loadStageText(0x26 + gameState[24] * 8 + (random.nextInt() >>> 1) % 3);
                                    gameState[1] = 9;
                                }
                                break;

                            case 9: // '\t'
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
                        // the pause background, and frame keeps the substate so resume re-enters
                        // it.
                        if (hud.runCommand(17, 0x40000, -1) != 0 && gameState[1] != 8 && gameState[1] != 9) {
                            backgroundImage = Image.createImage(176, clipHeight);
                            backBuffer2 = backgroundImage.getGraphics();
                            // 0x14 is Graphics.TOP | Graphics.LEFT.
                            backBuffer2.drawImage(backBuffer, 0, 0, 0x14);
                            gameState[4] = gameState[0];
                            frame = gameState[1];
                            setPackedPair(6, 0);
                        }
                        break;
                    case 2: // '\002'
                        if (gameState[1] == 0) {
                            gameState[1] = 1;
                        }
                        setPackedPair(3, 0);
                        break;
                    case 6: // '\006'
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
                                setPackedPair(4, frame);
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
                            setPackedPair(4, frame);
                            gameState[20] = 0;
                            gameState[31] = 0;
                            gameState[32] = 0;
                            gameState[33] = 0;
                            gameState[34] = 0;
                            gameState[16] = 2;
                        }
                        break;
                    case 9: // '\t'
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
                    case 10: // '\n'
                        if (clipHeight == 176) {
                            clipHeight = 205;
                            gameState[6] = 0;
                            gameState[7] = (205 - clipHeight) / 2;
                            screenGraphics.setClip(0, 0, 176, clipHeight);
                        }
                        runStateMachine(1);
                        if (hud.runCommand(17, 0x20000, -1) != 0) {
                            backgroundImage = Image.createImage(176, clipHeight);
                            backBuffer2 = backgroundImage.getGraphics();
                            backBuffer2.drawImage(backBuffer, 0, 0, 0x14);
                            gameState[4] = gameState[0];
                            setPackedPair(6, 0);
                        }
                        break;
                    case 11: // '\013'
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
                    case 12: // '\f'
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
                    case 13: // '\r'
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
                    case 14: // '\016'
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
                                    playTrack(0, 10000, gameState[35]);
                                }
                                if (selectedIndex == 1) {
                                    playTrack(1, 10000, gameState[35]);
                                }
                                if (selectedIndex == 2) {
                                    playTrack(2, 1, gameState[35]);
                                }
                                if (selectedIndex == 3) {
                                    playTrack(3, 1, gameState[35]);
                                }
                            } else {
                                stopPlayer();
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
                    case 15: // '\017'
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
                    case 16: // '\020'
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
                            canvasGraphics = borderImage.getGraphics();
                            canvasGraphics.drawImage(spriteImages[61], 0, 0, 0);
                        }
                        canvasGraphics.setColor(253, 0, 0);
                        for (int index = 0; index < gameState[51]; index++) {
                            for (int seg = 1; pathX[entityX[index]][seg] != -1; seg++) {
                                int x0 = pathX[entityX[index]][seg - 1];
                                int y0 = pathY[entityX[index]][seg - 1];
                                int x1 = pathX[entityX[index]][seg];
                                int y1 = pathY[entityX[index]][seg];
                                // Path points are stored for a 240x240 layout and scaled to
                                // 176x205. (120,120) lands at (88,102) after integer division.
                                canvasGraphics.drawLine(x0 * 176 / 240, y0 * 205 / 240, x1 * 176 / 240, y1 * 205 / 240);
                            }
                        }
                        for (int index = 0; index < 18; index++) {
                            int px = opcodeTable[index * 3 + 0];
                            int py = opcodeTable[index * 3 + 1];
                            // opcodeTable holds one triple per slot: x, y, and a variant that
                            // picks a group of four images starting at 92.
                            int imageId = 92 + entityY[index] + opcodeTable[index * 3 + 2] * 4;
                            cellIndex[index] = 0;
                            if (entityY[index] != 0) {
                                cellIndex[index] = 1;
                                setCell(38 + index, 0, 0);
                            }
                            if (entityY[index] != 0) {
                                loadImage(imageId);
                                canvasGraphics.drawImage(spriteImages[imageId], px, py, 0);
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
                    case 17: // '\021'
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
                        // clears entityX and entityY.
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
                                entityX[k] = 0;
                                entityY[k] = 0;
                            }

                            setPackedPair(10, 0);
                        }
                        if (hud.runCommand(17, 0x40000, -1) != 0) {
                            setPackedPair(8, 0);
                        }
                        break;
                    case 8: // '\b'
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
                                        entityX[k] = 0;
                                        entityY[k] = 0;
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
                    renderFrame(screenGraphics, true);
                }
                updateMusic();
                decayVibration();
                hud.applyKey(0, 0, 3);
            }
        } while (true);
        stopPlayer();
        midlet.quit();
    }

    private static cosmohockey midlet;
    /**
     * Slot 0 is the state, 1 the substate, 3 a packed pending state (-1 for none), and 4 and 5 the
     * previous state and substate.
     */
    private static int[] gameState = new int[60];
    private static Graphics screenGraphics;
    private static Graphics backBuffer2;
    private static Graphics bufferGraphics;
    private static Graphics canvasGraphics;
    private static Image backBuffer;
    private static Image backgroundImage;
    private static Image cachedImage;
    private static Image borderImage;
    /**
     * Indexed in load order; entries 0..10 stay loaded across screens.
     */
    private static Image spriteImages[] = new Image[132];
    private static byte[] assetBuffer = new byte[164864];
    private static DataInputStream assetStream;
    private static long frameDelay = 0L;
    private static GameEngine hud;
    private static Random random = new Random();
    private static int[][] entities = new int[28][69];
    private static int[] sineTable = new int[257];
    private static int[] arcTable = new int[256];
    private static int[] counters = new int[5];
    private static int[] nextY = new int[5];
    private static int[] playerSpeeds = new int[4];
    private static int[] playerCounts = new int[4];
    private static int[] playerLives = new int[4];
    private static int[] collisionMap = new int[164];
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
    /**
     * 205 on full-height screens, 176 during gameplay.
     */
    public int clipHeight = 205;
}
