import com.nokia.mid.ui.DeviceControl;
import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends FullCanvas implements Runnable, GameData {
    private boolean active = false;
    private int counter;
    private static int[] state = new int[60];
    private static Graphics bufferGraphics;
    private static Graphics screenGraphics;
    private static Image[] lineImages = new Image[2];
    private static Font font;
    private static Random random = new Random();
    private static String text = new String();
    private static int[][] entities = new int[28][69];
    private static int[] valueTable = new int[256];
    private static int[] slotValues = new int[5];
    private static int[] lineStarts = new int[30];
    private static int[] lineWidths = new int[30];
    
    private final void vibrate(int ms) {
        
        // A value of -1 zeroes the countdown and calls startVibra with a zero duration, whatever
        // state[9] holds.
        if(ms==-1) {
            state[36]=0;
            try {
                DeviceControl.startVibra(90, 0L);
            } catch (IllegalStateException e) {
                System.out.print("zhen dong error!"+e);
            }
            return;
        }
        
        if(state[9]==1){
            // This converts milliseconds into a countdown of calls to decayVibration, which
            // state[30] must not be zero for. For example, 200 ms with state[30] = 50 gives 5.
            state[36]=ms/state[30]+1;
            if (state[36] > 0) {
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
        if(state[36]>0)
            state[36]--;
    }
    
    // Latches the raw key bits into current / newly pressed / released states
    // and folds groups of keys into the direction bits 0x800..0x4000.
    private final void updateKeys() {
        // state[46] is the raw held mask, and state[34] still holds last call's mask. So 32
        // becomes keys newly set in state[47] that were not held before, and 33 becomes keys in
        // state[48] that were held before.
        state[31] = state[46];
        state[32] = ~state[34] & state[47];
        state[33] = state[34] & state[48];
        state[34] = state[46];
        // The edge masks are cleared so each press or release is reported by only one call.
        state[47] = 0;
        state[48] = 0;
        // The folded groups are bits 1-3 (0xe), bits 7-9 (0x380), bits 1,4,7 (0x92) and bits 3,6,9
        // (0x248). Only the held and newly pressed masks get the extra bits; the released mask
        // does not.
        if((state[31]&0xe)!=0)
            state[31] |= 0x800;
        if((state[31]&0x380)!=0)
            state[31] |= 0x1000;
        if((state[31]&0x92)!=0)
            state[31] |= 0x2000;
        if((state[31]&0x248)!=0)
            state[31] |= 0x4000;
        if((state[32]&0xe)!=0)
            state[32] |= 0x800;
        if((state[32]&0x380)!=0)
            state[32] |= 0x1000;
        if((state[32]&0x92)!=0)
            state[32] |= 0x2000;
        if((state[32]&0x248)!=0)
            state[32] |= 0x4000;
    }
    
    // Keeps an entity inside the rink; positions are 16.16 fixed point.
    private final void clampToRink(int i) {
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
    
    private final int collideWithBox(int a0,int boxX,int boxY,int boxW,int boxH) {
        int type;
        if((type = circleRect(entities[2][a0],entities[3][a0],entities[16][a0], boxX, boxY, boxW, boxH)) != 0)
        {
            // The entity backs out in quarters of this frame's movement, at most four times, so it
            // never undoes more than one full step.
            int dx1=entities[8][a0] / 4;
            int dy1=entities[9][a0] / 4;
            // step back out of the box
            for(int kkk=0; kkk < 4; kkk++) {
                entities[2][a0]-=dx1;
                entities[3][a0]-=dy1;
                int next;
                if((next = circleRect(entities[2][a0],entities[3][a0],entities[16][a0], boxX, boxY, boxW, boxH)) == 0)
                    break;
                // If the circle is still overlapping, the newer contact type replaces the first
                // one.
                type = next;
            }
            if(type==1)
                entities[8][a0] *= -1;
            if(type==2) {
                // 7864320 is y 120.0. A box above that forces y movement positive, and any other
                // box forces it negative.
                if(boxY<7864320)
                {
                    if(entities[9][a0] < 0) entities[9][a0]*=-1;
                }
                else if(entities[9][a0] > 0) entities[9][a0]*=-1;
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
                int tx=boxX - entities[2][a0];
                int ty=boxY - entities[3][a0];
                int sign=1;
                // A positive dot product means the entity is moving toward the corner, so the
                // rotated x component is reversed.
                if((int)(((long)tx*entities[8][a0] + (long)ty*entities[9][a0]) / 65536L) > 0)
                    sign=-1;
                int qiu_dir = atan2(tx,-ty)/64;
                int rx = (int)(((long)entities[8][a0]*cosine(-qiu_dir) - (long)entities[9][a0]*sine(-qiu_dir)) / 65536L)*sign;
                int ry = (int)(((long)entities[8][a0]*sine(-qiu_dir) + (long)entities[9][a0]*cosine(-qiu_dir)) / 65536L);
                int vx = (int)(((long)rx*cosine(qiu_dir) - (long)ry*sine(qiu_dir)) / 65536L);
                int vy = (int)(((long)rx*sine(qiu_dir) + (long)ry*cosine(qiu_dir)) / 65536L);
                int speed_inverse;
                // Despite its name, this is the length of the new vector. The result is rescaled
                // to a speed of entities[18] whole units, and a zero length falls back to a plain
                // reversal.
                if((speed_inverse = isqrt((long)vx*vx + (long)vy*vy)) != 0)
                {
                    entities[8][a0] = (int)((long)vx*entities[18][a0]*65536L/speed_inverse);
                    entities[9][a0] = (int)((long)vy*entities[18][a0]*65536L/speed_inverse);
                }
                else
                {
                    entities[8][a0]*=-1;
                    entities[9][a0]*=-1;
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
    private final int moveWithWalls(int mode, int i, int dx, int dy) {
        int updateMode = 0;
        entities[2][i] += dx;
        entities[3][i] += dy;
        int halfW=entities[6][i] / 2 * 65536;
        int halfH=entities[7][i] / 2 * 65536;
        
        if(entities[3][i]-halfH<524288 || entities[3][i]+halfH>15204352) {
            entities[17][i] |= 0x20;
            updateMode = 1;
            if(mode==0)
            {
                int moveDelta = atan2(dx, -dy) / 64;
                // These are two points offset sideways by the radius on either side of the motion.
                // Each pair forms the segment that edge of the circle swept this step.
                int fx0 = entities[2][i] - dx + entities[16][i] / 65536 * cosine(moveDelta - 256);
                int fy0 = entities[3][i] - dy + entities[16][i] / 65536 * sine(moveDelta - 256);
                int fx1 = fx0 + dx;
                int fy1 = fy0 + dy;
                int fx2 = entities[2][i] - dx + entities[16][i] / 65536 * cosine(moveDelta + 256);
                int fy2 = entities[3][i] - dy + entities[16][i] / 65536 * sine(moveDelta + 256);
                int fx3 = fx2 + dx;
                int fy3 = fy2 + dy;
                
                int r3 = 0;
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
                        r3=1;
                    }
                    // These boxes are 72.0 wide, spanning x -30..42 and 150..222 to flank the open
                    // stretch.
                    if(r3==0 && (r3 = collideWithBox(i, -1966080, -5719488, 4718592, 4718592)) == 0)
                        r3 = collideWithBox(i, 9830400, -5719488, 4718592, 4718592);
                    // The bounce from entity 38 can happen only while entities[1][38] is below 4,
                    // and setting it to 4 blocks a repeat.
                    if(r3==0 && entities[0][38] !=0 && entities[1][38] < 4) {
                        entities[2][i] = (int)(entities[2][i] + (long)(524288+halfH-entities[3][i])*dx/dy);
                        entities[3][i] = 524288+halfH+65536;
                        if(entities[9][i]<0) entities[9][i]*=-1;
                        r3 =1;
                        entities[1][38]=4;
                    }
                }
                else
                {
                    if(lineInBox(fx2,fy2,fx3,fy3,524288L,524288L,2752512L,524288L)
                            || lineInBox(fx0,fy0,fx1,fy1,11993088L,524288L,9830400L,524288L)) {
                        entities[2][i] = (int)(entities[2][i] + (long)(524288+halfH-entities[3][i])*dx/dy);
                        entities[3][i] = 524288+halfH+65536;
                        if(entities[9][i]<0) entities[9][i]*=-1;
                        r3=1;
                    }
                    if(r3==0 && (r3 = collideWithBox(i, -1966080, 15204352, 4718592, 4718592)) == 0)
                        r3 = collideWithBox(i, 9830400, 15204352, 4718592, 4718592);
                    if(r3==0 && entities[0][37] !=0 && entities[1][37] < 4) {
                        entities[2][i] = (int)(entities[2][i] - (long)(entities[3][i]+halfH-15204352)*dx/dy);
                        entities[3][i] = 15204352-halfH-65536;
                        if(entities[9][i]>0) entities[9][i]*=-1;
                        r3 =1;
                        entities[1][37]=4;
                    }
                }
                // inside the goal mouth: 2 = top goal, 3 = bottom goal
                if(r3==0 && entities[2][i]-halfW>=2752512 && entities[2][i]+halfW<=9830400) {
                    if(entities[3][i]<=0)
                        updateMode=2;
                    if(entities[3][i]>=15663104)
                        updateMode=3;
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
        if(updateMode<2) {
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
                updateMode = 1;
                entities[8][i]*=-1;
                // This re-clamps y because the slide along the path can push it back past the top
                // or bottom.
                if(entities[3][i]-halfH<524288)
                    entities[3][i] = 524288+halfH;
                if(entities[3][i]+halfH>15204352)
                    entities[3][i] = 15204352-halfH;
            }
        }
        return updateMode;
    }
    
    private final void aiDecide(int index) {
        // A negative entities[20] is clamped to zero so the threshold never drops below 50.
        if(entities[20][index]<0)
            entities[20][index]=0;
        // The draw is uniform over 0..99. For example, entities[20] = 200 with state[25] = 10
        // gives a threshold of 70, so about 71% of calls act. state[25] must not be zero.
        if((random.nextInt() >>> 1)%100 > 50 + entities[20][index]/state[25])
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
        text = source;
        lineStarts[0] = 0;
        for(int i=0; i<length; i++) {
            // The '_' is removed from the text, and the length shrinks to match.
            if(text.charAt(i)=='_') {
                String whole;
                text = (whole = text).substring(0, i);
                text = text + whole.substring(i+1, whole.length());
                length--;
                lineWidths[line] = font.stringWidth(text.substring(lineStart, i));
                lineStarts[line] = i;
                lineStart = i;
                line++;
            } else {
                String part = text.substring(lineStart, i+1);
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
        String s = text.substring(lineStarts[line], lineStarts[line+1]);
        graphics.setColor(51, 0, 51);
        // The strip is refilled on every render so text from the previous line is erased.
        graphics.fillRect(0, 0, 165, 20);
        graphics.setColor(255, 255, 255);
        graphics.drawString(s, 0, top, 0);
        System.gc();
    }
    
    private final void showMessage(int messageIndex) {
        state[40] = 1;
        for(int i=0; i<2; i++)
            setSlot(64+i, 15, 0);
        state[38] = 0;
        // font must already be set, because splitText measures with it. The shared text and line
        // tables are overwritten here.
        state[39] = splitText(GameData.messages[messageIndex]);
    }

}
