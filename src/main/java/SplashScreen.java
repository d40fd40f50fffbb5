/*
 * Runs the game's front end: a timed intro (logo, background reveal, title slide-in) followed by
 * the menu screens (main menu, settings, language list, high scores, help pages, about text and
 * quit confirmation). The owner calls enterState to start. It then calls update each frame, which
 * advances a state machine from game.keyHeld, game.gameAction and game.keyCode, and paint, which
 * draws the current state. States below 100 are the intro and states from 100 up are menus.
 * showMenu builds the menu lines and their box, and setBox places the centred box that paint clips
 * the shaded panel to. update sets needsRedraw and hideLabels; paint redraws only when needsRedraw
 * or game.resumed is set, then clears both.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class SplashScreen   {

	public GameCanvas game;

	/**
	 * While positive, update only counts it down and returns. Most menu changes set it to 5, so
	 * input is ignored for the next five updates.
	 */
	public int pauseFrames;
	public short frameCounter;
	// For drawing/screen updates
	public boolean needsRedraw;
	public boolean hideLabels;
	public Image tinyFontImage;
	public TextRenderer font;

	/**
	 * Slots 0 to 2 are loaded from resources. Slot 3 is built in the constructor as a shaded copy
	 * of the background with the title drawn in, and menus draw it clipped to the box as their
	 * panel.
	 */
	public Image[] images = new Image[4];
	/**
	 * Advanced by 2 each update in state 1. Paint reveals the rows scrollY and 149 - scrollY.
	 */
	public short scrollY;

	public SpriteAnimation title;
	public SpriteAnimation cursor;
	/**
	 * Row of the cursor within the visible window. selectedIndex + scrollOffset is the position in
	 * lines.
	 */
	public byte selectedIndex;
	public byte scrollOffset;
	/**
	 * Fixed action number of the chosen main menu row, which stays the same whether or not the
	 * first entry is shown.
	 */
	public byte itemIndex;
	public byte state;
	/**
	 * Step within a menu state: the page in states 110 and 111, or the confirmation step in state
	 * 110.
	 */
	public byte subState;
	public int itemCount;
	/**
	 * Rows shown at once, at most 5. itemCount also counts rows that are scrolled out of view.
	 */
	public int visibleCount;
	public StringBuffer[] lines;
	public byte lastPage;
	/**
	 * Centred box set by setBox. showMenu briefly uses boxX as a width accumulator before setBox
	 * overwrites it.
	 */
	public short boxX, boxY;
	public short boxWidth, boxHeight;

	public SplashScreen(GameCanvas gc, int index0) {
		this.game = gc;
		// The index field doubles as the loop counter. Any load failure is caught and ignored,
		// which leaves later images and the font unloaded.
		try {
			for (index = index0; index < 3; index++)
				images[index] = Image.createImage("/m" + index + ".png");
			// Builds the menu panel. It copies the background, draws the 62x43 title frame from
			// images[1] at (2,2) (the same size as the first clipRects row), then shades the whole
			// copy.
			images[3] = Image.createImage(images[2].getWidth(), images[2].getHeight());
			Graphics g = images[3].getGraphics();
			g.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
			g.setClip(0, 0, clipRects[2], clipRects[3]);
			g.drawImage(images[1], 2, 2, Graphics.TOP | Graphics.LEFT);
			TheMIDlet.shadeImage(images[3], 5, 0, 0, images[3].getWidth(), images[3].getHeight());
			images[2].getHeight();
			font = new TextRenderer();
			tinyFontImage = Image.createImage("/ftiny.png");
			font.load(tinyFontImage, "/ftiny.bin");
		} catch (Exception e) {
		}

		title = new SpriteAnimation(images, (short) 2);
		title.setFrameData(1, clipRects);
		title.setFrame(0, cursorAnim);
		// (2,2) is where the title was drawn into images[3], so the live title lines up with the
		// panel copy.
		title.x = title.y = 2;
		cursor = new SpriteAnimation(images, (short) 2);
		cursor.setFrameData(1, clipRects);

		cursor.setFrame(2, cursorAnim);
	}
	/**
	 * 0 and 1 draw logo0 or logo1 and 2 draws images[0]. Both enterState and the initial value set
	 * it to 2.
	 */
	public int logoPhase = 2;
	public Image logo0;
	public Image logo1;

	/**
	 * Resets the counters and the sound flag, then picks the entry point. Case 0 starts with the
	 * logo, case 1 goes straight to the title slide (state 2), and case 2 opens the main menu.
	 */
	public final void enterState(int newState) {
		frameCounter = 0;
		pauseFrames = 0;
		soundPlayed = false;
		switch (newState) {
			case 0:
				state = (byte) ((0));
				logoPhase = 2;
				try {
					logo0 = Image.createImage("/logo0.png");
					logo1 = Image.createImage("/logo1.png");
				} catch (Exception e) {
				}
				scrollY = 0;
				title.y = -title.getFrameHeight();
				break;
			case 1:
				state = (byte) ((2));
				title.y = -title.getFrameHeight();
				break;
			case 2:
				showHelpPage();
				title.y = 2;
				break;
		}
		// A language of -1 means none has been chosen yet. It overrides the requested state
		// and opens the language list instead.
		if (GameCanvas.language == -1) {
			state = 112;
			showMenu(languages, 0, (int) (languages.length), (int) (-0));
		}
		// These resets run after showMenu, so the cursor always starts on the top visible row and
		// the list is unscrolled.
		subState = (byte) ((0));
		selectedIndex = (byte) ((0));
		scrollOffset = (byte) ((0));
		needsRedraw = true;
		hideLabels = false;
	}
	/**
	 * Position here is the value stored in GameCanvas.language.
	 */
	public final String[] languages = {"Engl|i.sh", "Deutsch", "Ital|i.ano", "Espa~ol"};
	/**
	 * Shared loop counter used by the constructor, paint and paintMenu.
	 */
	public int index;
	
	/**
	 * Despite its name, this opens the main menu (state 100) from messages 15 to 22. It also
	 * computes the last help page for state 111.
	 */
	private void showHelpPage() {
		state = (byte) ((100));
		// Help text starts at message 90, seven lines per page. For 118 messages, (118 - 1 - 90) /
		// 7 = 3, so the 28 lines fill pages 0..3. Paint skips lines past the end of the array on a
		// short last page.
		lastPage = (byte) ((game.messages.length - 1 - 90) / 7);
		System.out.println("helpLastPage " + lastPage);
		showMenu(game.messages, (int) (15), (int) (8), (int) (-0));
		pauseFrames = (int) ((5));
	}
	
	/**
	 * Scratch value. showMenu uses it as the box's bottom y, and paint uses it as the first row
	 * index of a page.
	 */
	public int baseRow;
	/**
	 * Three frames in rows of four. Frame 0 is the title, and frames 1 and 2 are the left and
	 * right cursor pieces.
	 */
	public short[] cursorAnim = {
		0, 1, 0, 0,
		1, 1, 0, 0,
		2, 1, 0, 0
	};
	/**
	 * Rows of x, y, width and height within images[1]. One 62x43 row is the title and two 8x12
	 * rows are the cursor pieces.
	 */
	public short[] clipRects = {
		0, 0, 62, 43,
		62, 0, 8, 12,
		70, 0, 8, 12
	};
	/**
	 * Ensures track 5 is requested only once per entered state.
	 */
	public boolean soundPlayed;
	/**
	 * Advances one frame of the intro or handles one menu key. Menu input is processed only while
	 * game.keyHeld is 1.
	 */
	public final void update() {
		if (pauseFrames > 0) {
			pauseFrames--;
			return;
		}

		if (state < 100) {
			switch (state) {
				case 0:
					// Counts the logo frames. When the counter reaches 50 it resets and the state
					// moves to 1, the background reveal.
					frameCounter++;
					if (frameCounter >= 150) {
						frameCounter = 0;
						state++;
					} else if (frameCounter >= 100) {
						logoPhase = 2;
					} else if (frameCounter >= 50) {
						frameCounter = 0;
						state++;
						}
					if (frameCounter >= 125 && !soundPlayed) {
					GameCanvas.audio.requestTrack(5);
					soundPlayed = true;
				}
				break;



			case 1:
					// Two rows per update: 2 * 75 = 150 is the first value at or above 149, so the
					// reveal takes 75 updates.
					scrollY = (short) (scrollY + 2);
					if (scrollY >= 149) {
						frameCounter = 0;
						state++;
					}
				break;
			case 2:

					// After a 12-update delay, the title slides down 2 px per update from just
					// above the screen until it rests at y 2.
					if (++frameCounter >= 12) {
						if (!soundPlayed) {
						GameCanvas.audio.requestTrack(5);
						soundPlayed = true;
					}
					title.y += 2;
					if (title.y >= 2) {
						title.y = 2;
						frameCounter = 0;
						state++;
					}

				}
				break;
			case 3:
					// lastDelta is the time in ms that the last intro paint took. A paint under 10
					// ms marks the device as fast before the menu opens.
					if (++frameCounter >= 7) {
						if (game.lastDelta < (10)) {
							GameCanvas.fastDevice = true;
						}
						showHelpPage();
					}
				break;
		}
		}

		if (state >= 100) {
			if (game.keyHeld == 1) {
				switch (state) {
					case 100:
						// gameAction 1 and 6 move up and down, and 8 is treated like key code -22.
						switch (game.gameAction) {
							case ((1)):
								// Up on row 1 of a scrolled list scrolls instead of moving the
								// cursor, which keeps a row visible above it. Down works the same
								// way on the second-to-last row. For example, with 8 items and 5
								// visible, Down on row 3 scrolls until scrollOffset reaches 3.
								if (selectedIndex == 1 && scrollOffset > 0) {
									scrollOffset--;
									needsRedraw = true;
									hideLabels = true;
									break;
								}
								if (selectedIndex > 0) {
									selectedIndex--;
									needsRedraw = true;
									hideLabels = true;
								}
								break;

							case ((6)):
								if (selectedIndex == visibleCount - 2 && scrollOffset < lines.length - visibleCount) {
									scrollOffset++;
									needsRedraw = true;
									hideLabels = true;
									break;
								}
								if (selectedIndex < visibleCount - 1) {
									selectedIndex++;
									needsRedraw = true;
									hideLabels = true;
								}
								break;
							case ((8)):
								game.keyCode = -22;
								break;
							case 2:
							case 5:
								// Clearing selectPending makes the next setSelection keep the
								// current scrollOffset.
								selectPending = false;
								break;
						}
						if (game.keyCode == -22) {
							needsRedraw = true;
							// Without a saved level the first entry is not listed, so adding 1
							// keeps the numbers fixed. For example, row 0 then maps to item 1.
							itemIndex = (byte) (selectedIndex + scrollOffset);
							if (GameCanvas.savedLevel == -1) itemIndex++;


							switch (itemIndex) {
								case 0:
									game.pendingAction = ((0));
									game.showingMessage = true;
									break;
								case 1:
									game.pendingAction = ((1));
									game.showingMessage = true;
									break;
								case 2:
									state = (byte) ((110));
									// The high-score box is 126 wide, starts at y 2 and is 125
									// high.
									setBox(126, 2, 125);
									game.dialogType = ((1));
									game.scrollPage = 0;
									break;
								case 3:
									state = (byte) ((111));
									// The help box fits seven text lines plus 3 px.
									setBox(122, 1, font.lineHeight * 7 + 1 + 2);
									break;
								case 4:
									selectPending = false;
									// soundMode flips between two values summing to 7 (0 and 7
									// when it starts at 0). showMenu shows src[28] for 0.
									GameCanvas.soundMode = (byte) (7 - GameCanvas.soundMode);
									// Rebuilds the labels with the new setting. Adding one back
									// offsets setSelection's decrement, so the cursor stays on the
									// same row.
									showMenu(game.messages, 15, 8, selectedIndex + (GameCanvas.savedLevel == -1 ? 1 : 0));
									game.keyHeld = 0;
									game.saveRequested = true;
									game.updateAudio();
									break;
								case 5:
									selectPending = false;
									GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
									showMenu(game.messages, 15, 8, selectedIndex + (GameCanvas.savedLevel == -1 ? 1 : 0));
									game.saveRequested = true;
									game.keyHeld = 0;

									break;

								case 6:
									state = (byte) ((113));
									setBox(118, 42, 88);
									break;


								case 7:
									state = (byte) ((105));
									// Centres a one-line box vertically. With lineHeight 10 the
									// height is 30 and y is (149 - 30) / 2 = 59.
									setBox(102, (149 - (game.textRenderer.lineHeight + 20)) / 2, game.textRenderer.lineHeight + 20);
									break;
							}

						}
						// Any change ends this update with a five-frame pause and resets subState.
						if (needsRedraw) {
							subState = (byte) ((0));
							pauseFrames = (int) ((5));
							return;
						}
						break;
					// Settings list built from messages 20 to 24. Here fire maps to -21, and key
					// -22 returns to the main menu.
					case 101:
						switch (game.gameAction) {
							case ((1)):
								if (selectedIndex == 1 && scrollOffset > 0) {
									scrollOffset--;
									needsRedraw = true;
									hideLabels = true;
									break;
								}
								if (selectedIndex > 0) {
									selectedIndex--;
									needsRedraw = true;
									hideLabels = true;
								}
								break;

							case ((6)):
								if (selectedIndex == visibleCount - 2 && scrollOffset < lines.length - visibleCount) {
									scrollOffset++;
									needsRedraw = true;
									hideLabels = true;
									break;
								}
								if (selectedIndex < visibleCount - 1) {
									selectedIndex++;
									needsRedraw = true;
									hideLabels = true;
								}
								break;
							case ((8)):
								game.keyCode = -21;
								break;
						}
						if (game.keyCode == -22) {
							state = (byte) ((100));
							needsRedraw = true;
							showMenu(game.messages, (int) (15), (int) (8), (int) (-0));
						}
						if (game.keyCode == -21) {
							needsRedraw = true;
							switch (selectedIndex + scrollOffset) {
								case 0:
									state = (byte) ((111));
									setBox(122, 1, font.lineHeight * 7 + 1 + 2);
									break;
								case 1:

									GameCanvas.soundMode = (byte) (7 - GameCanvas.soundMode);
									// The selection argument re-selects the toggled row.
									showMenu(game.messages, (int) (20), (int) (5), (int) (1));
									game.keyHeld = 0;
									game.saveRequested = true;
									break;
								case 2:
									GameCanvas.vibrateOn = !GameCanvas.vibrateOn;
									showMenu(game.messages, (int) (20), (int) (5), (int) (2));
									game.saveRequested = true;
									game.keyHeld = 0;
									break;
								case 3:
									state = (byte) ((112));
									// Preselects the current language in the list.
									showMenu(languages, 0, languages.length, GameCanvas.language);
									game.keyHeld = 0;
									break;
								case 4:
									state = (byte) ((113));
									setBox(118, 42, 88);
									break;							
							}
						}
						if (needsRedraw) {
							subState = (byte) ((0));
							pauseFrames = (int) ((5));
							return;
						}
						break;

					// Quit confirmation. Key -21 returns to the main menu; key -22 requests a save
					// and pendingAction 2.
					case 105:
						if (game.keyCode == -21) {
							state = (byte) ((100));
							showMenu(game.messages, (int) (15), (int) (8), (int) (-0));
							pauseFrames = (int) ((5));
							needsRedraw = true;
							hideLabels = false;
						}
						if (game.keyCode == -22) {
							game.saveRequested = true;
							game.pendingAction = ((2));
							return;
						}
						break;
					// subState 0 and 1 are score pages and 2 is the reset confirmation. Key -22
					// goes from 0 to 1, from 1 to 2 (centred box), and from 2 it resets the
					// records, saves and returns to page 0. Key -21 goes from page 1 to the main
					// menu on row 2 and from 2 back to page 1. Fire counts as -21 only on the
					// confirmation step.
					case 110:
						if (game.gameAction == ((8))) {
							if (subState == 2)
								game.keyCode = -21;
							else
								game.keyCode = -22;

						}
						if (game.keyCode == -21) {
							if (subState == 1) {
								state = (byte) ((100));
								showMenu(game.messages, (int) (15), (int) (8), (int) (2));
							} else if (subState == 2) {
								subState = (byte) ((1));
								setBox(126, 2, 125);
							}
							needsRedraw = true;
							pauseFrames = (int) ((5));
						}
						if (game.keyCode == -22) {
							if (subState == 0) {
								subState = (byte) ((1));
							} else if (subState == 1) {
								subState = (byte) ((2));
								setBox(126, (149 - (game.textRenderer.lineHeight + 20)) / 2, game.textRenderer.lineHeight + 20);

							} else if (subState == 2) {
								GameCanvas.loadDefaultRecords();
								game.saveRequested = true;
								subState = (byte) ((0));
								setBox(126, 2, 125);
							}
							needsRedraw = true;
							pauseFrames = (int) ((5));
							return;
						}
						break;
					// Key -21 (or fire) turns to the next page and, on the last page, returns to
					// the main menu on row 3. Key -22 turns back and, on page 0, returns to the
					// menu. hideLabels stays false only when the soft key labels change, which
					// happens on arriving at or leaving the last page.
					case 111:
						if (game.gameAction == ((8))) {
							game.keyCode = -21;
						}
						if (game.keyCode == -21) {
							if (subState == lastPage) {
								state = (byte) ((100));
								showMenu(game.messages, (int) (15), (int) (8), (int) (3));
							}
							if (subState < lastPage) {
								if (++subState == lastPage) {
									hideLabels = false;
								} else {
									hideLabels = true;
								}
							}
							needsRedraw = true;
							pauseFrames = (int) ((5));
						}
						if (game.keyCode == -22) {
							if (subState == 0) {
								state = (byte) ((100));
								showMenu(game.messages, (int) (15), (int) (8), (int) (3));
							}
							if (subState > 0) {
								if (subState == lastPage) {
									hideLabels = false;
								} else {
									hideLabels = true;
								}
								subState--;
							}
							needsRedraw = true;
							pauseFrames = (int) ((5));
							return;
						}
						break;

					case 112:
						switch (game.gameAction) {
							case ((1)):
								if (selectedIndex == 1 && scrollOffset > 0) {
									scrollOffset--;
									needsRedraw = true;
									hideLabels = true;
									break;
								}
								if (selectedIndex > 0) {
									selectedIndex--;
									needsRedraw = true;
									hideLabels = true;
								}
								break;

							case ((6)):
								if (selectedIndex == visibleCount - 2 && scrollOffset < lines.length - visibleCount) {
									scrollOffset++;
									needsRedraw = true;
									hideLabels = true;
									break;
								}
								if (selectedIndex < visibleCount - 1) {
									selectedIndex++;
									needsRedraw = true;
									hideLabels = true;
								}
								break;
							case ((8)):
								game.keyCode = -21;
								break;
						}
						// On first start no back option exists, so both soft keys choose.
						if (GameCanvas.language == -1) {
							// First start: either soft key picks the language
							if (game.keyCode == -21 || game.keyCode == -22) {
								// The row picked becomes language, which is then an index into
								// languages.
								GameCanvas.language = (byte) (selectedIndex + scrollOffset);
								game.saveRequested = true;
								game.languageSelected = true;
								game.pendingAction = ((10));
							}
						} else if (game.keyCode == -21 || game.keyCode == -22) {
							// Changed from the settings menu: apply only on confirm, then go back
							if (game.keyCode == -21 && selectedIndex + scrollOffset != GameCanvas.language) {
								GameCanvas.language = (byte) (selectedIndex + scrollOffset);
								game.saveRequested = true;
								game.applyLanguage();
							}
							state = (byte) ((101));
							needsRedraw = true;
							showMenu(game.messages, (int) (20), (int) (5), (int) (3));
							game.keyHeld = 0;
						}
						if (needsRedraw) {
							subState = (byte) ((0));
							pauseFrames = (int) ((5));
							return;
						}
						break;

					// scrollIndex is kept between 0 and aboutLines.length - 5. Setting gameAction
					// to 0 consumes the press.
					case 113:
						if (game.gameAction == ((1))) {
							System.out.println("up");
							scrollIndex--;
							if (scrollIndex < 0) {
								scrollIndex = 0;
							}
							needsRedraw = true;
							game.gameAction = 0;
						}
						if (game.gameAction == ((6))) {
							scrollIndex++;
							System.out.println("down " + scrollIndex);
							if (scrollIndex > aboutLines.length - 5) {
								scrollIndex = aboutLines.length - 5;
							}
							needsRedraw = true;
							game.gameAction = 0;
						}
						if (game.gameAction == (8))
							game.keyCode = -21;

						if (game.keyCode == -21) {

							state = (byte) ((100));
							showMenu(game.messages, (int) (15), (int) (8), (int) (-0));
							subState = (byte) ((0));
							pauseFrames = (int) ((5));
							needsRedraw = true;
							hideLabels = false;
							scrollIndex = 0;

						}

						break;

				}
			}
		}
	}
	

	/**
	 * Intro frames are timed from timeStamp to lastDelta, and state 3 reads that time.
	 */
	public final void paint(Graphics G) {
		if (state < 100) {
			game.timeStamp = System.currentTimeMillis();
			switch (state) {
				case 1:
					// Reveal the background one line from the top and one from the bottom:
					G.setColor(0xCC, 0xCC, 0xFF);
					// Each call draws only two one-pixel rows of the background through the clip.
					// The rows move toward each other and meet near scrollY 75.
					G.setClip(0, scrollY, 128, 1);
					G.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
					G.setClip(0, 149-scrollY, 128, 1);
					G.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
					break;
				case 2:
				case 3:
					G.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
					title.draw(G);
					break;
				case 0:
					G.setColor(255,255,255);
					G.fillRect(0,0,128,149);
					
					if (logoPhase == 0)
					G.drawImage(logo0, 64, 74, Graphics.VCENTER|Graphics.HCENTER);
					if (logoPhase == 1)
						G.drawImage(logo1, 64, 74, Graphics.VCENTER|Graphics.HCENTER);
					if (logoPhase == 2) {
						// Centred horizontally, and raised by a tenth of its height from vertical
						// centre. For a height of 40 this gives (149 - 40) / 2 - 4 = 50.
						G.drawImage(images[0], (128 - images[0].getWidth()) / 2,
								(149 - images[0].getHeight()) / 2 -  images[0].getHeight()/10, Graphics.TOP | Graphics.LEFT);
					}
					break;
			}
			game.lastDelta = (short)(System.currentTimeMillis() - game.timeStamp);
		}
		if (state >= 100) {
			if (needsRedraw || game.resumed) {
				// Draw background and menu box:
				if (GameCanvas.language >= 0) { // Skip background for language selection
					if (hideLabels) {
						// Keeps the background out of rows 132 and below, so the existing soft key
						// strip is left as it is.
						G.setClip(0, 0, 128, 132);
					}
					G.drawImage(images[2], 0, 0, Graphics.TOP | Graphics.LEFT);
					title.draw(G);
					// Drawing the shaded copy through the box clip shades only the box area.
					G.setClip(boxX, boxY, boxWidth, boxHeight);
					G.drawImage(images[3], 0, 0, Graphics.TOP | Graphics.LEFT);
				}
				switch (state) {
					case 100:
						paintMenu(G);
						if (!hideLabels) {
							game.drawSoftKeys(null, (game.messages[29]), G);
						}
						break;
					case 101:
						paintMenu(G);
						if (!hideLabels) {
							game.drawSoftKeys( (game.messages[31]), (game.messages[29]), G);
						}
						break;
					case 112:
						if (GameCanvas.language == -1) {
							G.setColor(96, 96, 192);
							G.fillRect(0, 0, 128, 149);
							// First start: ask for a language
							game.textRenderer.drawCenteredText("Select a language", 6, G);
							game.drawSoftKeys((game.messages[29]), (game.messages[29]), G);
						}
						paintMenu(G);
						if (GameCanvas.language >= 0) {
							if (!hideLabels) {
								game.drawSoftKeys((game.messages[29]), (game.messages[31]), G);
							}
						}
						break;
					case 105:
						game.textRenderer.drawCenteredText(game.messages[42], (149-game.textRenderer.lineHeight) / 2, G);
						game.drawSoftKeys( (game.messages[37]), (game.messages[38]), G);
					
						break;
					case 113:
						int boff;
						System.out.println("paint about");
						// Lines sit at 16 * (index + 1) + 33, that is at y 49, 65 and so on to
						// 113.
						for (index = 0; index < 5; index++) {
							boff = 16;
							boff += index * boff;
							game.textRenderer.drawCenteredText(aboutLines[index + scrollIndex], boff + 33, G);
						}
						game.drawSoftKeys( (game.messages[32]), null, G);
                        // Up and down arrows come from images[1] at source (62,22) and (70,22),
                        // the same as in paintMenu.
                        if (scrollIndex > 0) {
							int x = boxX + boxWidth - 9;
							int y = 132 - boxHeight + 2;
							G.setClip(x, y, 7, 6);
							G.drawImage(images[1], x - 62, y - 22, Graphics.TOP | Graphics.LEFT);
						}
						if (scrollIndex < aboutLines.length - 5) {
							int x = boxX + boxWidth - 9;
							G.setClip(x, 125, 7, 6);
							G.drawImage(images[1], x - 70, 125 - 22, Graphics.TOP | Graphics.LEFT);
						
						}

						break;
					case 110:

							if (subState == 0 || subState == 1) {
								game.textRenderer.drawText(game.messages[39], 26, 5, G);
								game.textRenderer.drawText(game.messages[40], 62, 5, G);
								game.textRenderer.drawText(game.messages[41], 95, 5, G);

								// subState 0 shows entries 0 to 6 and subState 1 shows entries 7
								// to 13, each row lineHeight - 2 below the previous.
								baseRow = subState * 7;
								int y = 22;
								for (index = baseRow; index < baseRow + 7; index++) {
									font.drawNumber(index + 1, 10, y, G);
									font.drawText(GameCanvas.playerNames[index].toString(), 26, y, G);
									font.drawNumber(GameCanvas.highScores[index], 62, y, G);
									font.drawNumber(GameCanvas.highScoreLevels[index], 106, y, G);
									if (GameCanvas.highScoreFinished[index] == 1) {
										// The marker for a finished run is cropped 9x7 from
										// images[1] at source (64,14).
										G.setClip(112, y + 4, 9, 7);
										G.drawImage(images[1], 64 - 16, y + 4 - 14, Graphics.TOP | Graphics.LEFT);
									}
									y = y + (font.lineHeight - 2);
								}
								if (subState == (0)) {
									game.drawSoftKeys( null, (game.messages[30]), G);
								} else {
									game.drawSoftKeys( (game.messages[32]), (game.messages[34]), G);
								}
							}
							else {
								game.textRenderer.drawCenteredText((game.messages[36]), (149 - game.textRenderer.lineHeight) / 2, G);

								game.drawSoftKeys( (game.messages[37]), (game.messages[38]), G);
							}
							
						
						
						break;
					case 111:
						// Page p shows messages 90 + 7p onward, with each line placed at y 2 + i *
						// lineHeight.
						baseRow = 90 + subState * 7;
						for (index = 0; index < 7; index++) {
							if (baseRow + index < game.messages.length) {
								font.drawCenteredText(game.messages[baseRow + index], 2 + index * font.lineHeight, G);
							}
						}
						if (!hideLabels) {
							if (subState < lastPage) {
								game.drawSoftKeys((game.messages[30]), (game.messages[31]), G);
							} else {
								game.drawSoftKeys( (game.messages[32]), (game.messages[31]), G);
							}
						}
						break;
				}
				// Clearing these flags makes later paints do nothing until update or a resume sets
				// them again.
				needsRedraw = false;
				hideLabels = false;
				game.resumed = false;
			}
		}

	}

	/**
	 * Builds one line per entry from src[index] to src[index + strCount - 1]. For the main menu
	 * (index 15), entries 4 and 5 get a sound or vibration on/off suffix. The box is at least 102
	 * wide, or wider to fit the longest line plus both cursor pieces, and its bottom sits at y 132
	 * (y 90 on the first-start language screen).
	 */
	public final void showMenu(String[] src, int index, int strCount, int selection) {
		boxWidth = 128 - 26;

		itemCount = strCount;
		// Main menu: the first entry is dropped when there is no saved level
		if (index == (15)) {
			if (GameCanvas.savedLevel == -1)
				itemCount -= 1;
		}
		if (itemCount < 5)
			visibleCount = itemCount;
		else
			visibleCount = 5;

		// ItemCount includes non-visible items:
		if (lines != null)
			lines = null;
		lines = new StringBuffer[itemCount];

		byte lindex = 0;
		for (int i = 0; i < strCount; i++) {
			int inc = 0;
			lines[lindex] = new StringBuffer();
			lines[lindex].setLength(0);
			// When the first entry is skipped, inc stays 0, so the next entry overwrites slot 0
			// and lines keeps exactly itemCount entries.
			if (index == (15) && i == 0) {
				// Skip first item if no saved level:
				if (GameCanvas.savedLevel != -1) {
					lines[lindex].append(src[index + i]);
					inc = 1;
				}
			} else {
				inc = 1;
				lines[lindex].append(src[index + i]);
			}
			if (index == (15)) {
				// Settings:
				if (i == 4) { // Sound
					lines[lindex].append(" ");
					if (GameCanvas.soundMode == 0)
						lines[lindex].append(src[28]);
					else
						lines[lindex].append(src[27]);
				} else { // Vibration
					if (i == 5) {
						lines[lindex].append(" ");
						if (GameCanvas.vibrateOn)
							lines[lindex].append(src[27]);
						else
							lines[lindex].append(src[28]);
					}
				}
			}
			// Needed width is text width + 6 + two cursor widths + 8.
			boxX = (short) (TextRenderer.measureWidth(lines[lindex].toString()) + 6 + cursor.getFrameWidth() * 2 + 8);
			if (boxX > boxWidth)
				boxWidth = boxX;
			lindex += inc;
		}
		if (GameCanvas.language == -1)
			baseRow = 90;
		else
			baseRow = 132;

		// With lineHeight 10 and 5 rows, the height is 58 and the box top is 132 - 58 = 74.
		boxHeight = (short) (8 + visibleCount * game.textRenderer.lineHeight);
		setBox(boxWidth, baseRow - boxHeight, boxHeight);
		setSelection(selection);
	}
	/**
	 * When true, setSelection resets scrollOffset. Clearing it lets one rebuild keep the current
	 * scroll.
	 */
	public boolean selectPending = true;
	private void paintMenu(Graphics G) {
		int y;
		if (GameCanvas.language == -1)
			y = 90;
		else
			y = 132;
		// Starts 4 px below the box top, since the box is 8 + rows * lineHeight high.
		y = y - 4 - visibleCount * game.textRenderer.lineHeight;
		for (index = 0; index < visibleCount; index++) {
		int width = TextRenderer.measureWidth(lines[scrollOffset + index].toString());

	// Shift binds looser than minus, so this is (128 - width) / 2, the left edge of the centred
	// text.
	int xoff = 128 - width >> 1;
			game.textRenderer.drawCenteredText(lines[scrollOffset + index].toString(), y + index * game.textRenderer.lineHeight, G);
			if (index == selectedIndex) {
				cursor.y = y + 1 + selectedIndex * game.textRenderer.lineHeight;
				cursor.setFrame(1, cursorAnim);
				cursor.x = xoff - 3 - cursor.getFrameWidth();
				cursor.draw(G);
				cursor.setFrame(2, cursorAnim);
				cursor.x = xoff + width + 3;
				cursor.draw(G);
			}
		}
		if (scrollOffset > 0) {
			int x = boxX + boxWidth - 9;
			int yoff = 132 - boxHeight + 2;

			G.setClip(x, yoff, 7, 6);
			G.drawImage(images[1], x - 62, yoff - 22, Graphics.TOP
					| Graphics.LEFT);
		}
		// With 5 or fewer items, itemCount - 5 is not positive, so the down arrow never shows.
		if (scrollOffset < itemCount - 5) {
			int x = boxX + boxWidth - 9;
			G.setClip(x, 125, 7, 6);
			G.drawImage(images[1], x - 70, 125 - 22, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * For the main menu without a saved level, callers pass item numbers that count the missing
	 * first entry, so one is taken off. For lists over 5 items, the cursor is moved so it sits on
	 * or above row 3 of the window. For example, 8 items with selection 6 become scrollOffset 3 on
	 * row 3.
	 */
	private void setSelection(int selection) {
		if (state == 100 && GameCanvas.savedLevel == -1) {
			if (selection > 0)
				selection--;
		}
		selectedIndex = (byte) selection;
		if (!selectPending) {
			selectPending = true;
		} else {
			scrollOffset = 0;
		}
		if (itemCount <= 5)
			return;
		if (selectedIndex >= 4){
			while (selectedIndex > 4) {
				selectedIndex--;
				scrollOffset++;
			}
			if (selectedIndex == 4 && scrollOffset + selectedIndex < itemCount - 1) {
				selectedIndex--;
				scrollOffset++;
			}
			if (selectedIndex == 0 && scrollOffset > 0) {
				selectedIndex++;
				scrollOffset--;
			}
		}

	}

	/**
	 * Takes the width first, then centres the box on the 128-px screen. For example, a width of
	 * 102 gives boxX 13.
	 */
	public final void setBox(int x, int y, int height) {
		boxWidth = (short) x;
		boxX = (short) ((128 - boxWidth) >> 1);
		boxHeight = (short) height;
		boxY = (short) y;
	}
/**
 * First about line shown. It is reset to 0 on leaving the about screen.
 */
public int scrollIndex = 0;

    /**
     * Five lines are visible at once, so scrollIndex runs from 0 to 7 for these 12 lines.
     */
    public final String[] aboutLines =
    {
        "酷鸡大逃亡 v.1.0.0",
        "",
        "版权所有",
        "EXAMPLE STUDIO LTD",
        "www.studio",
        ".example",
        "客服邮箱:",
        "support@studio",
        ".example",
        "客服电话:",
        "12300000000",
        ""
    };

}
