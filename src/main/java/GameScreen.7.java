import com.nokia.mid.ui.FullCanvas;
import java.util.Random;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.control.VolumeControl;

/**
 * All state lives in static arrays shared by every instance. The entities array is indexed as
 * [field][entity]: 28 fields for each of 69 slots. For moving units, position ([2],[3]), velocity
 * ([8],[9]) and radius ([16]) are 16.16 fixed point. Products are widened to long and divided by
 * 65536 to keep that scale.
 */
public final class GameScreen extends FullCanvas implements Runnable, GameData {
   private boolean ready;
   private VolumeControl volumeControl;
   public int selectedIndex = -1;
   private boolean running = false;
   private int frame;
   private static int[] gameState = new int[60];
   private static Graphics bufferGraphics;
   private static Graphics canvasGraphics;
   private static Random random = new Random();
   private static int[][] entities = new int[28][69];
   private static int[] lookupTable = new int[257];
   private static int[] slotValues = new int[5];
   private static int[] quadValues = new int[4];
   private static int[] quadCounts = new int[4];
   private static int[] hitList = new int[6];
   private static int[] cellIndex = new int[18];
   private static int[] entityY = new int[18];
   private static int[] collisionPair = new int[6];
   private static int[] bounceX = new int[6];
   private static int[] bounceY = new int[6];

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
      int adjX = 1;
      if (entities[18][unit] > 26) {
         adjX = 2;
      }

      // Above speed 26 the move is split into two half-steps, so each overlap test covers half the
      // distance. Integer division drops the remainder, so 7 becomes 3 per step and 1 is lost.
      int DSX = entities[8][unit] / adjX;
      int DSY = entities[9][unit] / adjX;

      for(int i = 0; i < adjX; ++i) {
         obstacle = this.moveObject(0, unit, DSX, DSY);
         boolean hit = false;
         if (obstacle == 1) {
            // Setting i to adjX ends the sub-step loop after this pass.
            i = adjX;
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

         int passableWall = 0;

         for(int j = 2; j < 8; ++j) {
            if (entities[0][j] != 0 && circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][j], entities[3][j], entities[16][j])) {
               hitList[passableWall] = j;
               ++passableWall;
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

         if (passableWall > 0) {
            obstacle = 1;
            i = adjX;
            if (gameState[1] == 3) {
               gameState[21] = 3;
            }

            entities[20][unit]--;
            entities[13][unit] = 3;
            int bumpedX = DSX / 4;
            int bumpedY = DSY / 4;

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

               for(int k = 0; k < passableWall; ++k) {
                  entities[2][hitList[k]] -= entities[8][hitList[k]] / 4;
                  entities[3][hitList[k]] -= entities[9][hitList[k]] / 4;
                  if (circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][hitList[k]], entities[3][hitList[k]], entities[16][hitList[k]])) {
                     check = true;
                  }
               }

               if (!check) {
                  break;
               }
            }

            for(int j = 0; j < passableWall; ++j) {
               int DPX = entities[2][hitList[j]] - entities[2][unit];
               int DPY = entities[3][hitList[j]] - entities[3][unit];
               int bounceFactor = 1;
               // The sign of the dot product of separation and velocity decides which way the
               // normal component is turned.
               if ((int)(((long)DPX * (long)DSX + (long)DPY * (long)DSY) / 65536L) > 0) {
                  bounceFactor = -1;
               }
               // This is the contact normal angle. Rotating the velocity by its negative splits it
               // into a normal part (impulseY) and a tangential part (DSMag).
               impulseX = atan2(DPX, -DPY) / 64;
               int impulseY = (int)(((long)DSX * (long)sine(-impulseX) - (long)DSY * (long)cosine(-impulseX)) / 65536L) * bounceFactor;
               int DSMag = (int)(((long)DSX * (long)cosine(-impulseX) + (long)DSY * (long)sine(-impulseX)) / 65536L);

               // Fold in the speed of the unit that was hit
               int enemyImpulseX = atan2(entities[8][hitList[j]], -entities[9][hitList[j]]) / 64;
               int enemyImpulseY = (int)(((long)entities[8][hitList[j]] * (long)sine(-enemyImpulseX) - (long)entities[9][hitList[j]] * (long)cosine(-enemyImpulseX)) / 65536L);
               impulseY += -enemyImpulseY;

               // This rotates the adjusted parts back into world axes.
               DSX = (int)(((long)impulseY * (long)sine(impulseX) - (long)DSMag * (long)cosine(impulseX)) / 65536L);
               DSY = (int)(((long)impulseY * (long)cosine(impulseX) + (long)DSMag * (long)sine(impulseX)) / 65536L);
               // A zero vertical part is replaced by 16384 (0.25 in 16.16). This keeps the bounce
               // from being purely horizontal and keeps the magnitude nonzero.
               if (DSY == 0) {
                  DSY = 16384;
               }

               int DSMAGNITUDE;
               if ((DSMAGNITUDE = isqrt((long)DSX * (long)DSX + (long)DSY * (long)DSY)) != 0) {
                  entities[27][unit] = 0;
                  entities[20][hitList[j]]--;
                  if (hitList[j] == 5) {
                     entities[1][5] = 5;
                  }

                  if (entities[18][unit] == 20 && (entities[17][hitList[j]] & 16) == 0) {
                     // Speed rises with the struck unit's level [23]. Level 4 gives 15 + 8 = 23
                     // here, or 28 when flag 16 is set.
                     entities[18][unit] = 15 + entities[23][hitList[j]] * 2;
                     entities[27][unit] = 1;
                  } else {
                     entities[18][unit] = 10 + entities[23][hitList[j]] * 2;
                     if ((entities[17][hitList[j]] & 16) != 0) {
                        entities[18][unit] = 20 + entities[23][hitList[j]] * 2;
                        entities[27][unit] = 3;
                        entities[1][hitList[j]] = 3;
                        entities[20][hitList[j]] -= 2;
                     }
                  }

                  // Scales the bounce direction to the new speed [18] in 16.16, that is DSX / |DS|
                  // * speed * 65536.
                  entities[8][unit] = (int)((long)DSX * (long)entities[18][unit] * 65536L / (long)DSMAGNITUDE);
                  entities[9][unit] = (int)((long)DSY * (long)entities[18][unit] * 65536L / (long)DSMAGNITUDE);
               }

               // A charge in [24] is spent only when no cell 39 exists, or when this unit has the
               // sign bit set by action 5.
               if (hitList[j] == 2 && entities[24][2] > 0 && (entities[0][39] == 0 || (entities[19][2] & Integer.MIN_VALUE) != 0)) {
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

               if (hitList[j] == 5 && entities[24][5] > 0 && (entities[0][39] == 0 || (entities[19][5] & Integer.MIN_VALUE) != 0)) {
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
                  impulseX = entities[2][unit] - entities[2][hitList[j]];
                  impulseY = entities[3][unit] - entities[3][hitList[j]];
                  int distance = isqrt((long)impulseX * (long)impulseX + (long)impulseY * (long)impulseY);
                  this.setCell(freeSlot, 13, 0);
                  // The spawned marker sits on the contact point: the unit centre minus its radius
                  // along the unit separation vector, converted to whole units by dividing by
                  // 65536.
                  entities[2][freeSlot] = (entities[2][unit] - (int)((long)impulseX * (long)entities[16][unit] / (long)distance)) / 65536;
                  entities[3][freeSlot] = (entities[3][unit] - (int)((long)impulseY * (long)entities[16][unit] / (long)distance)) / 65536;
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
         int DSX1 = entities[8][unit] / 4;
         int DSY1 = entities[9][unit] / 4;
         int DSX2 = entities[8][2] / 4;
         int DSY2 = entities[9][2] / 4;

         int i;
         for(i = 0; i < 4; ++i) {
            entities[2][unit] -= DSX1;
            entities[3][unit] -= DSY1;
            entities[2][2] -= DSX2;
            entities[3][2] -= DSY2;
            if (!circlesOverlap(entities[2][unit], entities[3][unit], entities[16][unit], entities[2][2], entities[3][2], entities[16][2])) {
               break;
            }
         }

         collisionPair[0] = 2;
         collisionPair[1] = unit;

         // 1 ^ i selects the other member of the pair. Velocities [8] and [9] are not written
         // here, so the second pass still reads the original values. The result is stored as
         // heading [27] and speed [18].
         for(i = 0; i < 2; ++i) {
            int DPX = entities[2][collisionPair[i]] - entities[2][collisionPair[1 ^ i]];
            int DPY = entities[3][collisionPair[i]] - entities[3][collisionPair[1 ^ i]];
            int bounceFactor = 1;
            if ((int)(((long)DPX * (long)entities[8][collisionPair[1 ^ i]] + (long)DPY * (long)entities[9][collisionPair[1 ^ i]]) / 65536L) > 0) {
               bounceFactor = -1;
            }
            int impulseX = atan2(DPX, -DPY) / 64;
            int impulseY = (int)(((long)entities[8][collisionPair[1 ^ i]] * (long)sine(-impulseX) - (long)entities[9][collisionPair[1 ^ i]] * (long)cosine(-impulseX)) / 65536L) * bounceFactor;
            int DSMag = (int)(((long)entities[8][collisionPair[1 ^ i]] * (long)cosine(-impulseX) + (long)entities[9][collisionPair[1 ^ i]] * (long)sine(-impulseX)) / 65536L);
         
            // Add a third of the other unit's speed here
            int ourImpulseX = atan2(entities[8][collisionPair[i]], -entities[9][collisionPair[i]]) / 64;
            int ourImpulseY = (int)(((long)entities[8][collisionPair[i]] * (long)sine(-ourImpulseX) - (long)entities[9][collisionPair[i]] * (long)cosine(-ourImpulseX)) / 65536L);
            impulseY += -ourImpulseY / 3;
            
            
            bounceX[1 ^ i] = (int)(((long)impulseY * (long)sine(impulseX) - (long)DSMag * (long)cosine(impulseX)) / 65536L);
            bounceY[1 ^ i] = (int)(((long)impulseY * (long)cosine(impulseX) + (long)DSMag * (long)sine(impulseX)) / 65536L);
            entities[27][collisionPair[1 ^ i]] = atan2(bounceX[1 ^ i], -bounceY[1 ^ i]) / 64;
            entities[14][collisionPair[1 ^ i]] = 3;
            // Speed is the bounce magnitude in whole units, doubled.
            entities[18][collisionPair[1 ^ i]] = isqrt((long)bounceX[1 ^ i] * (long)bounceX[1 ^ i] + (long)bounceY[1 ^ i] * (long)bounceY[1 ^ i]) / 65536 * 2;
         }

         int freeSlot;
         if ((freeSlot = this.findEmptySlot(16, 26)) != -1) {
            int DPX = entities[2][unit] - entities[2][2];
            int DPY = entities[3][unit] - entities[3][2];
            // collisionPair[0] is reused as scratch for the distance once the pair loop is done.
            collisionPair[0] = isqrt((long)DPX * (long)DPX + (long)DPY * (long)DPY);
            this.setCell(freeSlot, 13, 0);
            entities[2][freeSlot] = (entities[2][unit] - (int)((long)DPX * (long)entities[16][unit] / (long)collisionPair[0])) / 65536;
            entities[3][freeSlot] = (entities[3][unit] - (int)((long)DPY * (long)entities[16][unit] / (long)collisionPair[0])) / 65536;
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
         if (cellIndex[i] == 0) {
            this.setCell(38 + i, 31, 0);
         }
      }

   }

   private final void spawnUnit(int id, int code) {
      int baseI = 2 + id;
      // The code is split into a base frame (code / 4 * 3) and a variant (code % 4). Code 10 gives
      // frame 6 and variant 2, but its entityY is then overridden to 3.
      this.setCell(baseI, 20, code / 4 * 3);
      entities[27][baseI] = code % 4;
      entities[19][baseI] = id;
      entityY[id] = entities[27][baseI];
      if (code == 10) {
         cellIndex[id] = 1;
         entityY[id] = 3;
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
            entities[2][entities[27][j]] = opcodeTable[entities[19][entities[27][j]] * 3 + 0];
            entities[3][entities[27][j]] = opcodeTable[entities[19][entities[27][j]] * 3 + 1];
         }
      }

      entities[11][60] = 0;
      this.renderFrame(canvasGraphics, false);
      entities[11][60] = 1;

      for(int i = 0; i < 4; ++i) {
         int j = 56 + i;
         if (entities[0][j] != 0) {
            if (entities[10][j] != 0) {
               entities[11][j] = 1;
            }

            entities[10][entities[27][j]] = 92 + entities[27][entities[27][j]] + entities[17][entities[27][j]] * 4;
            entities[2][entities[27][j]] = opcodeTable[entities[19][entities[27][j]] * 3 + 0] - 2;
            entities[3][entities[27][j]] = opcodeTable[entities[19][entities[27][j]] * 3 + 1] - 2;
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
   private final void steerUnit(int mode, int target, int limit) {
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

   private final void clampUnitAxis(int axis, int constraint) {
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
}
