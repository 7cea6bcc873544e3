import com.nokia.mid.ui.FullCanvas;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class GameScreen extends FullCanvas implements Runnable, GameData {

	private boolean running;

	private VolumeControl vc; 			// volume
	public int selectedIndex = -1; //選択BGM
	public Player player = null;  	// midi(BGM)
	public InputStream is;    			// direct InputStream

	//MIDIファイル入れるところ
	public String[] midiFiles = {"title", "main_bgm", "goal", "winner"};

	private boolean pause = false; 

	private int counter;	//カウンタ

	//ゲームグローバル変数
	private static int[] var = new int[60];

	//画面
	private static Graphics screenGraphics;
	private static Graphics backBufferGraphics;
	private static Graphics bufferGraphics;

	private static Image backBuffer;
	private static Image fadeImage;
	private static Image backgroundImage;
	private static Image[] facadeImage = new Image[2];
	private static Image[] spriteImage = new Image[132];

	private static HUDManager hud;

	//アイテム表示用変数
	private static int[][] item = new int[28][69];
	private static int[][] dNoFromDraw = new int[6][69];
	private static int[] drawCount = new int[6];
	private static int[] workArea = new int[257];
	private static int[] hitXY = new int[164];
	private static int[][] hMapX = new int[18][9];
	private static int[][] hMapY = new int[18][9];
	private static int[] line = new int[36];
	private static int[] color = new int[60];
	private static int[] nGoX = new int[6];
	private static int[] nGoY = new int[6];

	public int drawHeight = 205;

	public final void setStageItem(int no) {
		// item[1] of 0 sets the item up once and falls into case 1. Each call then reselects the
		// 17-pixel source row from var[42], e.g. var[42]=2 gives row y 34.
		switch (item[1][no]) {
		case 0:
			item[1][no] = 1;
			item[2][no] = 18;
			item[3][no] = 138;
			item[4][no] = 0;
			item[6][no] = 141;
			item[7][no] = 17;
			item[10][no] = 131;
			item[12][no] = 8388608;
			item[11][no] = 1;
			item[15][no] = 1;
			// fall through
		case 1:
			item[5][no] = var[42] * 17;
			break;
		default:
			break;
		}
	}

	public final void paint(Graphics g, boolean flush) {

		if (var[16] == 1) {
			// On var[16]==1 the back buffer is copied to the screen one last time and released.
			if (backBuffer != null) {
				screenGraphics.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
			}
			backBuffer = null;
			backBufferGraphics = null;
			System.gc();
		}

		for (int i = 0; i < 6; i++)
			drawCount[i] = 0;

		// Only visible items (item[11] != 0) are bucketed by layer item[15], which must be 0 to 5.
		// Layer 5 is painted first, so layer 0 ends on top.
		for (int i = 0; i < 69; i++)
			if (item[11][i] != 0) {
				int tmp = item[15][i];
				dNoFromDraw[tmp][drawCount[tmp]] = i;
				drawCount[tmp]++;
			}


		for (int i = 5; i >= 0; --i)
			for (int j = 0; j < drawCount[i]; ++j) {
				int dNo = dNoFromDraw[i][j];
				int nX;
				int nY;

				// 座標決定
				if ((item[12][dNo] & 65536) != 0) { // 固定小数点座標
					// With this flag, positions are 16.16 fixed point, e.g. 1179648 / 65536 = 18.
					nX = item[2][dNo] / 65536;
					nY = item[3][dNo] / 65536;
				} else {
					nX = item[2][dNo];
					nY = item[3][dNo];
				}

				if ((item[12][dNo] & 131072) != 0) {	// 文字：中央揃え
					nX -= (item[6][dNo] / 2);
				} else if ((item[12][dNo] & 1048576) != 0) {	// 文字：右揃え
					nX -= (item[6][dNo]);
				}

				if ((item[12][dNo] & 262144) != 0) {	// 文字：中央揃え
					nY -= (item[7][dNo] / 2);
				} else if ((item[12][dNo] & 4194304) != 0) {	// 文字：フォントベースライン
					nY -= (item[7][dNo]);
				}

				// A plain image is drawn only when no low flag and neither the trim nor the clip
				// flag is set. A stage item, with only 0x800000 set, is drawn by drawImageTrim
				// instead.
				if( ((item[12][dNo] & 0xFFFF) == 0) && (item[12][dNo] & 0x1800000) == 0) {	// Only Image
					drawImage(g, item[10][dNo], nX, nY);
				}

				if ((item[12][dNo] & 0x01) != 0) {	// StretchImage
					drawImageStretch(g, item[10][dNo], nX, nY, item[4][dNo], item[5][dNo], item[6][dNo], item[7][dNo]);
				}

				if( (item[12][dNo]&0x00800000) != 0) {	// TrimmingImage
					drawImageTrim(g, item[10][dNo], nX, nY, item[4][dNo], item[5][dNo], item[6][dNo], item[7][dNo]);
				}

				if( (item[12][dNo]&0x01000000) != 0) {	// Cliping Image
					drawImageClip(g, item[10][dNo], nX, nY, item[4][dNo], item[5][dNo], item[6][dNo], item[7][dNo]);
				}

				if ((item[12][dNo] & 0x02) != 0) {	// タイマー表示
					// 秒
					int second = item[27][dNo] % 60;
					drawImageTrim(g, item[10][dNo], 168, 165, (second % 10) * 6, 0, 6, 7);
					drawImageTrim(g, item[10][dNo], 162, 165, ((second / 10) % 10) * 6, 0, 6, 7);
					drawImageTrim(g, item[10][dNo], 159, 165, 60, 0, 3, 7);
					// 分
					int min = (item[27][dNo] / 60) % 60;
					drawImageTrim(g, item[10][dNo], 151, 165, (min % 10) * 6, 0, 6, 7);
					drawImageTrim(g, item[10][dNo], 145, 165, ((min / 10) % 10) * 6, 0, 6, 7);
				}

				if ((item[12][dNo] & 0x04) != 0) {	// Number
					drawImageTrim(	g,
								item[10][dNo],
								nX,
								nY,
								(item[27][dNo] % 10) * item[6][dNo],
								0,
								item[6][dNo],
								item[7][dNo]);

					// The tens digit sits one digit width plus 3 px left of the ones digit. Only
					// the last two digits are shown.
					drawImageTrim(	g,
								item[10][dNo],
								nX - item[6][dNo] - 3,
								nY,
								((item[27][dNo] / 10) % 10) * item[6][dNo],
								0,
								item[6][dNo],
								item[7][dNo]);
				}

				if( (item[12][dNo]&0x000008) != 0) {	// Map
					if( (item[0][39] != 0) && ((item[19][dNo]&0x80000000) == 0) ) {
						drawImage(g, 27, nX + 4, nY + 4);
					} else {
						// map
						drawImage(g, item[10][dNo], (nX * 176 / 240) + 2, (nY * 176 / 240) + 2);
						drawImageTrim(g, 20, (nX * 176 / 240), (nY * 176 / 240), (item[13][dNo] / 2 & 0x01) * 26, 0, 26, 26);

						if(item[24][dNo] > 0) {
							// item[25] cycles 0 to 11 once per paint. The overlay shows on counts
							// 3-5 and 9-11 and uses source frame 0, then 1.
							item[25][dNo] = (item[25][dNo]+1) % 12;
							if( (item[25][dNo] / 3 & 0x01) != 0 ) {
								drawImageStretch(g,117,nX-10,nY-10,(item[25][dNo]/6)*56,0,56,56);
							}
						}
					}
				}

				if( (item[12][dNo]&0x000010) != 0) {	// Line
					g.setColor((item[10][dNo]>>16)&0xFF, (item[10][dNo]>>8)&0xFF, (item[10][dNo])&0xFF);

					for(int k = 0; k < 41; k++){
						g.drawLine(hitXY[k*4+0]*176/240, hitXY[k*4+1]*176/240, hitXY[k*4+2]*176/240, hitXY[k*4+3]*176/240);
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
				if( (item[12][dNo]&0x000020) != 0) {	// EscapeMap
					for(int k = 0; k < 24; k++) {
						drawImage(g,63+item[13][dNo],GameData.indexTable[k*2],GameData.indexTable[k*2+1]);
					}
					for(int k = 24; k < 32; k++) {
						drawImage(g,71+item[13][dNo],GameData.indexTable[k*2],GameData.indexTable[k*2+1]);
					}
				}

			if( ((item[12][dNo] & 0x00000040) != 0) && (facadeImage[item[10][dNo]] != null) ){	//ガチャ用イメージ
				g.setClip(nX,nY,item[6][dNo],item[7][dNo]);
				g.drawImage(facadeImage[item[10][dNo]],(nX-item[4][dNo]),(nY-item[5][dNo]),Graphics.LEFT| Graphics.TOP);
				g.setClip(0,0,176,drawHeight);
			}


			if( ((item[12][dNo]&0x00000080) != 0 ) && (fadeImage != null ) ) {	//フェード用イメージ
				g.drawImage(fadeImage, nX, nY, 0);
			}



				// リピートＨ処理
				if( (item[12][dNo]&0x00000100) != 0) {
					for(int idx = 0; idx < item[13][dNo]; idx++) {
						drawImageStretch(g, item[10][dNo], nX+idx*item[8][dNo], nY, item[4][dNo]+idx*item[8][dNo], item[5][dNo], item[6][dNo], item[7][dNo]);
					}
				}
				// リピートＶ処理
				if( (item[12][dNo]&0x00000200) != 0) {
					for(int idx = 0; idx < item[13][dNo]; idx++) {
						drawImageStretch(g, item[10][dNo], nX, nY+idx*item[9][dNo], item[4][dNo], item[5][dNo]+idx*item[9][dNo], item[6][dNo], item[7][dNo]);
					}
				}

				if( ((item[12][dNo]&0x00000400) != 0 ) && (backgroundImage != null ) ) {	//最背面用イメージ

					g.drawImage(backgroundImage, 0, 0, 0);
				}

				if( (item[12][dNo]&0x00000800) != 0) {	// HitResultMap
					g.setColor(253, 0, 0);

					if(item[13][dNo] != -1) {
						// item[13] is the path length still to draw. The polyline in row item[27]
						// ends at the first -1. A segment with x change is treated as horizontal,
						// otherwise as vertical.
						int remain = item[13][dNo];
						int iDx = 1;
						while(true) {
							if(hMapX[ item[27][dNo] ][iDx] == -1) {
								// Once the whole path fits, item[13] becomes -1, and later paints
								// take the full-path branch below.
								item[13][dNo] = -1;
								break;
							}
							nX = hMapX[ item[27][dNo] ][iDx-1];
							nY = hMapY[ item[27][dNo] ][iDx-1];
							int nX2 = hMapX[ item[27][dNo] ][iDx];
							int nY2 = hMapY[ item[27][dNo] ][iDx];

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
						for(int k = 1; hMapX[ item[27][dNo] ][k] != -1; k++) {
							g.drawLine(hMapX[ item[27][dNo] ][k-1]*176/240, (hMapY[ item[27][dNo] ][k-1]*205/240)+3, hMapX[ item[27][dNo] ][k]*176/240, (hMapY[ item[27][dNo] ][k]*205/240)+3);
						}
					}
				}

				// テキスト
				if( (item[12][dNo]&0x00001000) != 0) {
					g.setColor((item[10][dNo]>>16)&0xFF, (item[10][dNo]>>8)&0xFF, (item[10][dNo])&0xFF);
					g.drawString(GameData.dialogTexts[item[27][dNo]+25], nX, nY, 0);
				}

				if( (item[12][dNo]&0x00002000) != 0) {	// Attack計画表示
					if( (item[27][dNo] & (0x01<<0)) != 0) {
						drawImage(g, 4, 0, 0);
					}
					if( (item[27][dNo] & (0x01<<1)) != 0) {
						drawImage(g, 5, 12-2, 0);
					}
					if( (item[27][dNo] & (0x01<<2)) != 0) {
						drawImage(g, 6, 12-2, 355-123);
					}
					if( (item[27][dNo] & (0x01<<3)) != 0) {
						drawImage(g, 7, 219-69, 0);
					}
					if( (item[27][dNo] & (0x01<<4)) != 0) {
						drawImage(g, 8, 219-69, 355-124);
					}
					if( (item[27][dNo] & (0x01<<5)) != 0) {
						drawImage(g, 9, 268-84, 0);
					}
					if( (item[27][dNo] & (0x01<<6)) != 0) {
						drawImage(g, 10, 268-84, 355-291);
					}
				}

				// ステージクリア処理
				if( (item[12][dNo]&0x00004000) != 0) {
					drawImage(g, item[10][dNo], nX, nY);

					nGoX[0] = 113;
					nGoX[1] = 34;
					nGoX[2] = 34;
					nGoX[3] = 113;
					nGoX[4] = 192;
					nGoX[5] = 192;
					nGoY[0] = 200;
					nGoY[1] = 200;
					nGoY[2] = 224;
					nGoY[3] = 224;
					nGoY[4] = 224;
					nGoY[5] = 200;

					g.setColor(255,128,0);

					for(int ix = 0; ix < 6; ix++) {
						int idx = var[42]*6+ix;

						for(int k = 0; k < 5; k++) {
							if(line[idx] > k) {
								drawImage(g, 122, nGoX[ix]*176/240 + k*(7), nGoY[ix]*205/240);
							} else {
								drawImage(g, 123, nGoX[ix]*176/240 + k*(7), nGoY[ix]*205/240);
							}
						}

						int nS = ((ix*5)*2)+(line[idx]*2)-2;	// 始点
						// The end point is the next group's value in the same var[42] row, with
						// (ix+1)%6 wrapping group 5 back to 0 so the six lines close into a ring.
						int nE = (((ix+1)%6)*5*2)+(line[idx-ix+((ix+1)%6)]*2)-2;	// 終点

						g.drawLine(
							(color[ nS ] + 7) * 176 / 240,
							(color[ nS+1 ] - 7) * 205 / 240 + 3, 
							(color[ nE ] + 7) * 176 / 240,
							(color[ nE+1 ] - 7) * 205 / 240 + 3
						);
					}
				}
			}

		// The HUD draws on screenGraphics, not on g.
		hud.graphics = screenGraphics;

		switch (var[0]) {	// メニュー表示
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
			hud.runCommand(13, var[18], var[19]);
			break;
		case 11:
		case 12:
		case 13:
		case 14:
		case 15:
			hud.runCommand(13, var[18], var[19]);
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

		// var[1] is kept in counter when hidden during var[0] state 4.
		if (var[0] == 4) {
			counter = var[1];
		}
	}

	// MIDを読み込み
	public final void showNotify() {
		// midiFiles[2] and [3] ("goal", "winner") are not restarted on return. Other tracks resume
		// looping.
		if(((selectedIndex > -1) && (selectedIndex != 2)) && (selectedIndex != 3)) {
			playMidi(selectedIndex, 1000, var[35]);
		}

		if ((var[0] == 4) && (var[1] != 8) && (var[1] != 9)) {	// PAUSE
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
			g.drawImage(spriteImage[imgNo], x*176/240, y*176/240, 20);
			return;
		}

		g.drawImage(spriteImage[imgNo], x, y, 20);
	}

	public final void drawImageTrim(Graphics g, int imgNo, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		loadImage(imgNo);
		g.setClip(x,y,clipW,clipH);
		g.drawImage(spriteImage[imgNo], x - clipX, y - clipY, Graphics.LEFT| Graphics.TOP);
		g.setClip(0, 0, 176, drawHeight);
	}

	public final void drawImageStretch(Graphics g, int imgNo, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		loadImage(imgNo);
		// Unlike drawImageTrim, both the clip and the source offset are scaled by 176/240. Every
		// helper resets the clip to the full area afterwards.
		g.setClip(x*176/240, y*176/240,clipW*176/240, clipH*176/240);
		g.drawImage(spriteImage[imgNo], (x - clipX)*176/240, (y - clipY)*176/240, 20);
		g.setClip(0, 0, 176, drawHeight);
	}

	// Clipping Image
	public final void drawImageClip(Graphics g, int imgNo, int x, int y, int clipX, int clipY, int clipW, int clipH) {
		loadImage(imgNo);
		// Position is scaled here, but clip size and source offset stay in raw pixels.
		g.setClip(x*176/240,y*176/240,clipW,clipH);
		g.drawImage(spriteImage[imgNo], x*176/240 - clipX, y*176/240 - clipY, 20);
		g.setClip(0, 0, 176, drawHeight);
	}

	// Volume

	private final void stVolme(int vol) {
		// Levels step as 0, 33, 66, 99, then capped at 100 from 4 up. var[35] is stored only while
		// no player exists.
		int setVol = vol * 33;
		if(setVol > 100)
			setVol = 100;

		if(player != null) {
			vc.setLevel(setVol);
		} else {
			var[35] = vol;
		}
	}

	private final void setMusic(int no) {

		if(no == -2) {
			var[13] = 0;
			var[12] = -2;
		} else {
			// var[12] is the pending BGM and -2 means none. While a BGM plays (var[13]=1), a
			// request for the current var[11] is dropped.
			if(var[13] == 0) {
				var[12] = no;
			} else if((var[13] == 1) && (no != var[11]))
				var[12] = no;
			else
				var[12] = -2;
		}

		if(no != -1)
			var[11] = no;
	}

	private final void setFanfare(int no) {
		var[14] = no;
	}

	private final void stopPlay() {

		try {
			// if playing
			if (player != null && player.getState() == Player.STARTED) {
				player.stop();
				player.close();
			}

		} catch (Exception e) {

		} finally {
			player = null;
		}
	}

	private final void playMidi(int no, int lc, int vol) {
		try {
			this.stopPlay();
			this.is = getClass().getResourceAsStream("/" + midiFiles[no] + ".mid");
			player = Manager.createPlayer(is, "audio/midi");
			player.prefetch();
			vc = (VolumeControl) ((Controllable)player).getControl( "VolumeControl" );
			stVolme(vol);
			player.setLoopCount(lc);
			player.start();

			// selectedIndex changes only after playback starts without an exception.
			this.selectedIndex = no;
		} catch (Exception e) {

		}
	}

	private final void checkMusic() {

		try {

			// エラー対策
			if ((var[12] == -1) && (var[13] != 0)) {
				var[13] = 0;
				var[12] = -2;
			}

		} catch (Exception e) {
		}

		try {

			// エラー対策
			if ((var[14] == -1) && (var[15] != 0)) {
				var[15] = 0;
				var[14] = -2;
			}

		} catch (Exception e) {
			e.printStackTrace();
		}


		// The fanfare starts after the BGM in the same pass, and playMidi stops the BGM first, so
		// the fanfare is what keeps playing.
		if(var[10] == 1) {

			if(var[12] != -2) {
				playMidi(var[12], 1000, var[35]);
				var[13] = 1;
				var[12] = -2;
			}

			if(var[14] != -2) {
				playMidi(var[14], 1, var[35]);
			}

			var[15] = 1;
			var[14] = -2;
		}
	}

}
