/*
 * Runs one round of a downhill game. runSceneFrame loads 10 digit images and 29 sprite images, and
 * computeScore loops frame by frame until the round ends, returning the number of mats landed. The
 * slope is five mat rows in matX/matTy that shift up by one for every 32 pixels scrolled. Row 2 is
 * checked against the skier's x to score or start a fall, and dropInd drives the states: 0
 * countdown, 1 steering, 8 fallen, 9 ending.
 */
package unnamed;

import java.util.Calendar;

import javax.microedition.lcdui.Image;

public class SnowSkiScreen extends SceneThread {

	private Image[] pieceImages = new Image[29];
	private Image[] numberImages = new Image[10];

	public SnowSkiScreen(GameMain midlet) {
		super(midlet);
		firstLabel = "http://download.operator.example/sticker/servlet/checkSubStatus?cpid=YOUR_CP_ID&cppwd=YOUR_CP_PASSWORD&service_ref=YOUR_SERVICE_REF";
	}

	public String[] getMenuItems() {
		return new String[] { "操縱坐在輪胎雪橇上的", "Kutar,在銀白色的斜面", "上相連的雪堆中盡可能", "華麗地跳躍吧！看清雪",
				"堆的位置，左右鍵調節", "Kutar的落點。 如果不", "能連續跳躍遊戲就會結",
				"束。會噗的一聲鼓起！", "　", "操作方法　　　　　", "　",
				"按左鍵（或４）向左移", "，按右鍵（或６）向右", "移，靈活地乘著雪堆，", "連續跳躍吧。", "　",
				"離開遊戲請按掛斷鍵。", "  ", "範例工作室提供服務", "Service@studio.example",
				"02-00000000", "上班日 10:00~19:00" };
	}

	public void runSceneFrame() throws Exception {
		// Load images
		for (int i = 0; i < 10; i++) {
			numberImages[i] = loadImage("n" + i);
		}
		for (int i = 0; i <= 28; i++) {
			pieceImages[i] = loadImage(String.valueOf(i));
		}
	}

	public int abs(int value) {
		if (value < 0)
			return -value;
		else
			return value;
	}

	public int computeScore() throws Exception {
		// Variables
		boolean stillPlaying = true;
		int score = 0;

		int dropInd = 0;
		int dropTime = 0;
		int falling = 0;
		int fallenInd = 0;
		int fallenTime = 0;
		// Local speed in tenths of a pixel per frame; it shadows GameMain.speed. Speed 60 scrolls
		// 6 pixels per frame and grows by 1 every 25 steering frames.
		int speed = 60;
		int delay = 0;
		int skierX = 64;
		int newY = 52;
		int oldX = 0;
		int oldY = 0;
		int scroll = 0;
		int scroll2 = 0;
		int fallAngle = 0;
		int fallMatPt = 0;
		int[] matX = new int[5];
		int[] matTy = new int[5];
		int matY = 0;
		int tr = 0;
		int vel = 0;
		int vel2 = 0;
		int angle = 0;
		boolean xmasDay = false;
		boolean easterDay = false;

		// Holiday check
		if (SceneThread.randomRange(0, 300) == 123) {
			// Easter day
			easterDay = true;
		} else {
			// Check if its xmas
			Calendar cal = Calendar.getInstance();
			int month = cal.get(Calendar.MONTH) + 1;
			int day = cal.get(Calendar.DAY_OF_MONTH);

			if (month == 12 && (day == 24 || day == 25)) {
				xmasDay = true;
			}
		}

		// Init stuff
		for (int i = 0; i < 5; i++) {
			matX[i] = 64;
			matTy[i] = 0;
		}

		clearKeys();
		// Needs GameMain.soundClips loaded, which GameMain.startApp does before starting the
		// scene.
		GameMain.soundClips[1].play(1);

		while (stillPlaying) {
			screen.handleActions();
			/*
			 * States: 0 countdown, 1 steering, 8 fallen, 9 ending.
			 */
			switch (dropInd) {

			case 0: // Countdown
				dropTime++;

				if (dropTime % 8 == 0) {
				}

				// The countdown lasts 24 frames. dropTime is then reset to 4, so the "GO" sprite
				// shows for 4 steering frames.
				if (dropTime >= 24) {
					clearKeys();
					dropTime = 4;
					dropInd = 1;
				}
				break;

			case 1: // Steering

				delay = delay + 1;

				if (delay > 24) {
					delay = 0;
					speed++;
				}

				// Keys 3 and 4 move the skier speed/10 pixels per frame, clamped to 32..96.
				if (screen.heldKeys[3]) {
					skierX -= speed / 10;
					if (skierX < 32)
						skierX = 32;
				} else if (screen.heldKeys[4]) {
					skierX += speed / 10;
					if (skierX > 96)
						skierX = 96;
				}
				break;

			case 8: // Wait to end
				dropTime++;
				// After a fall, 13 frames pass before the fallen sprites, sound 2 and state 9 take
				// over; state 9 ends the loop after 17 more frames.
				if (dropTime > 12) {
					fallenInd = 1;
					dropInd = 9;
					dropTime = 0;
					GameMain.soundClips[2].play(1);
				}
				break;

			case 9: // Exit
				dropTime++;
				if (dropTime > 16) {
					stillPlaying = false;
				}
				break;

			}

			screen.fillBuffer(249, 252, 254);

			// scroll the slope
			scroll += speed / 10;
			while (scroll >= 32) {
				scroll -= 32;

				for (int i = 0; i < 4; i++) {
					matX[i] = matX[i + 1];
					matTy[i] = matTy[i + 1];
				}

				if (dropInd > 0) {
					// Time to generate tilt stuff
					int maxSlope = (speed * 5) / 10;
					matX[4] = matX[3]
							+ SceneThread.randomRange(-maxSlope, maxSlope);
					if (matX[4] < 32)
						matX[4] = 32;
					if (matX[4] > 96)
						matX[4] = 96;
				}

				matTy[4] = 1;

				// Rarely marks a type-2 mat, which is drawn with sprite 16 instead of 15.
				if (randomRange(0, 1000) == 160) {
					matTy[4] = 2;
				}

				if (tr > 0)
					tr--;

				if (matTy[2] > 0) {
					// about to land on the mat, check yourself
					if (abs(matX[2] - skierX) < 24) {
						// Landed well
						tr = 2;
						if (dropInd > 0) {
							if (falling == 0) {
								GameMain.soundClips[0].play(1);
								score++;
							}
						}

						if (((matX[2] - skierX) < -2)) {
							vel += 1;
							if (vel > 2)
								vel = 2;
						} else if (((matX[2] - skierX) > 2)) {
							vel -= 1;
							if (vel < -2)
								vel = -2;
						}

						// The offset pushes the skier further. An offset of 10 gives angle -800,
						// and the halving below moves skierX by -10, -5, -2, -1, for -18 in total.
						angle += -(matX[2] - skierX) * 80;
					} else {
						// A miss starts the fall once and keeps oldX as the body's position. From
						// then on that body also bounces on mats, as the check below shows.
						if (falling == 0) {
							falling = 1;
							dropInd = 8;
							dropTime = 0;
							oldX = skierX;
						}
					}

					if (falling != 0) {
						if (fallenTime > 0) {
							fallenTime--;
						}

						if (abs(matX[2] - oldX) < 24) {
							fallenTime = 2;
							fallAngle += -(matX[2] - oldX) * 30;
						}
					}

				}
			}

			// vel2 cycles through 0..5 at rate vel and picks the skier frame pieceImages[0..5].
			vel2 += vel;

			while (vel2 >= 6) {
				vel2 -= 6;
			}

			while (vel2 < 0) {
				vel2 += 6;
			}

			skierX += angle / 80;
			angle /= 2;

			if (skierX > 92)
				skierX = 92;
			if (skierX < 28)
				skierX = 28;

			if (falling != 0) {
				oldX += fallAngle / 100;
				fallAngle /= 2;

				if (oldX > 92)
					oldX = 92;
				if (oldX < 28)
					oldX = 28;
			}

			// Draw stuff, snowboard above the mat
			boolean skierDrawed = false;

			for (int i = 0; i < 5; i++) {
				// Row screen y; at scroll 0 the rows sit at 12, 44, 76, 108 and 140.
				int ty = (i * 32) - scroll + 12;

				// The skier is drawn once, just before the first row below newY, so later rows
				// overlap it. newY persists between frames and is 72 after the first draw; tr
				// scales the hop.
				if (ty > newY) {
					if (!skierDrawed) {
						skierDrawed = true;
						newY = 70 + 2;

						if (tr > 0) {
							newY -= (sinLookup((scroll * 180) / 32) * ((3 * 2) * tr)) / 10000;
						}

						if (falling == 0) {
							// Sprite 17 is drawn at y 40 only when the hop is low, that is when
							// newY stays above 68.
							if (newY > 68) {
								drawScaled(pieceImages[17], skierX - 16, 40);
							}
							drawScaled(pieceImages[vel2], skierX - 16, newY
									- 32);
						} else {
							if (newY > 68) {
								drawScaled(pieceImages[17], skierX - 16, 40);
							}
							drawScaled(pieceImages[14], skierX - 16, newY - 24);

							int imY = 72;
							if (fallenTime > 0) {
								imY -= (sinLookup((scroll * 180) / 32)
										* ((2 * 2) * fallenTime)) / 10000;
							}

							// fallMatPt cycles 0..3 each frame, animating sprites 6..9 before
							// fallenInd is set and 10..13 after it.
							fallMatPt++;
							if (fallMatPt > 3) {
								fallMatPt = 0;
							}

							if (fallenInd == 0) {
								drawScaled(pieceImages[6 + fallMatPt],
										oldX - 16, imY - 14);
							} else {
								drawScaled(pieceImages[10 + fallMatPt],
										oldX - 16, imY - 14);
							}
						}
					}
				}

				if (matTy[i] > 0) {
					drawScaled(pieceImages[15 + (matTy[i] - 1)], matX[i] - 16,
							ty - 16);
				}
			}

			// Scroll now all sprites
			scroll2 += speed / 10;

			// Side sprites scroll at the same speed with a 64-pixel period. The ty/6 term slants
			// them outward. Easter uses sprite 21; otherwise sprite 18 is drawn with 19, or 20 at
			// Christmas.
			if (easterDay) {
				while (scroll2 >= 64) {
					scroll2 -= 64;
				}

				for (int i = 0; i < 3; i++) {
					int ty = (i * 64) - scroll2 - 16;

					drawScaled(pieceImages[21], 0 - (ty / 6), ty);
					drawScaled(pieceImages[21], -16 + 128 + (ty / 6), ty);
				}
			} else {
				while (scroll2 >= 64) {
					scroll2 -= 64;
				}

				for (int i = 0; i < 3; i++) {
					int ty = (i * 64) - scroll2 - 16;

					drawScaled(pieceImages[18], (-8 - (ty / 6)), ty + 48);
					drawScaled(pieceImages[18], (120 + (ty / 6)), ty + 48);

					if (xmasDay) {
						drawScaled(pieceImages[20], (-24 - (ty / 6)), ty);
						drawScaled(pieceImages[20], (104 + (ty / 6)), ty);
					} else {
						drawScaled(pieceImages[19], (-24 - (ty / 6)), ty);
						drawScaled(pieceImages[19], (104 + (ty / 6)), ty);
					}
				}
			}

			// Draw count down numbers
			if (dropInd == 0) {
				// Ready
				drawScaled(pieceImages[23 + (dropTime / 8)], 52, 52);
			}

			if (dropInd == 1 && dropTime > 0) {
				// GO
				dropTime--;
				drawScaled(pieceImages[26], 22, 52);
			}

			// Draw score
			drawScaled(pieceImages[22], 73, 120);
			drawNumber(105, 1, score,3,numberImages, 15);

			frameWait(0);
		}

		// The score is the number of mats landed cleanly before the fall.
		return score;
	}
}
