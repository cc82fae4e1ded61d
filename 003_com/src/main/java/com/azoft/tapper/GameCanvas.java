/*
 * Runs a three-lane bar arcade game on a fixed 132x176 canvas. The barman fills cups that slide
 * left toward customers walking right. He collects the empty cups and tips that come back, and he
 * loses a life when a customer reaches the bar or a cup falls off. paint() redraws only when dirty
 * is set, then stamps frameTime and queues run() through display.callSerially. run() advances
 * cups, barman and customers by the milliseconds since that stamp and calls repaint(), so the two
 * methods drive each other as the game loop. gameState picks the phase, and startRound resets
 * every per-round array. High scores, the saved game and the sound option live in RecordStores,
 * and MIDI tracks play through a single Player.
 */
package com.azoft.tapper;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public class GameCanvas extends Canvas implements Runnable {
	
	/**
	 * Sent to commandListener: the back command after GAME_D saves the game, and the game-over
	 * command when lives reach zero in loseLife.
	 */
	static public Command backToMenuCommand = new Command("Back to main menu", Command.BACK, 1);
	static public Command gameOverCommand = new Command("Game over", Command.OK, 1);
	
	// scores
	public int score, lives, level;
	/**
	 * While true, run() skips every state update and keyPressed reacts only to GAME_C, which
	 * resumes.
	 */
	public boolean paused;
	
	private Display display;
	private Image backgroundImage;
	private int backgroundHeight;
	private Font font;
	/**
	 * Stamped at the end of each paint; run() takes deltaTime as now minus this value. startRound
	 * and resumeGame restamp it so setup or pause time is not fed into the simulation.
	 */
	public long frameTime;
	// board needs repainting

	private boolean dirty;
	/**
	 * Parallel arrays ordered best first: insertHighScore shifts lower entries down and
	 * getScoreRank scans from index 0. loadHighScores replaces these defaults when a stored table
	 * exists.
	 */
	public String[] highScoreNames = { "Giga", "Drol", "Mixa", "VDGG", "Skilz jr." };
	public int[] highScores = { 0, 0, 0, 0, 0 };
	
	// possible game state
	private int gameState; // 0 - playing; 1 - round lost animation; 3 - get ready; 4 - level cleared; 5 - game over;
							// 6 - try again
	private CommandListener commandListener;
	/**
	 * Right-hand x per lane where the barman stands at the tap. Customers lose the round on
	 * reaching it, and an empty cup passing it in a lane without the barman breaks.
	 */
	private static final int[] laneStopX = new int[] { 77, 88, 101 };
	/**
	 * Barman top y for lanes 0 to 2, top to bottom.
	 */
	private static final int[] barmanRowY = new int[] { 47, 80, 115 };
	/**
	 * targetLane is only applied to barmanLane when the lane-change animation finishes in run().
	 */
	private int barmanLane, targetLane; // 0..2
	/**
	 * Set while lane changes, serving, get-ready and loss or win animations run, so movement and
	 * FIRE keys are ignored until the animation clears it.
	 */
	private boolean busy;
	/**
	 * Index into barmanSprites, barmanFrameCounts and actionDurations.
	 */
	private int barmanAction; // 0 - standing, 1 - turning to serve, 2 - changing lane, 3 - move left, 4 - move right,
								// 5 - apologizing, 6 - happy, 7 - filling a cup, 8 - turning back with the cup
	private long actionTime;
	/**
	 * Top-left of the barman's current frame; walking changes barmanX, lane changes reset both.
	 */
	private int barmanX, barmanY;
	/**
	 * Position in barmanSprites[barmanAction].frames, not a raw strip frame.
	 */
	private int frameIndex;
	private Sprite[] barmanSprites;
	/**
	 * Frames per barman strip image, used to divide the image width. Actions 7 and 8 reuse the
	 * 5-frame turn strip of action 1.
	 */
	private static final int[] barmanFrameCounts = new int[] {
	1, 5, 4, 4, 4, 6, 2, 5, 5 };
	/**
	 * Milliseconds per animation step for each action. For walking (3 and 4) it is also ms per
	 * pixel: with 10 ms and 35 ms accumulated the barman moves 3 px and the 5 ms remainder is
	 * kept.
	 */
	private int[] actionDurations = new int[] { 1, 5, 5, 10, 10, 200, 300, 1, 1 };

	/**
	 * One waiting and one drinking strip per customer type 0 to 4, shared by every customer of
	 * that type.
	 */
	private Sprite[] customerWaitSprites, customerDrinkSprites;
	/**
	 * Frames in each type's wait strip, e.g. type 4 has 6; drink strips all have 6.
	 */
	private static final int[] waitFrameCounts = new int[] { 2, 4, 4, 3, 6 };
	private static final int[] drinkFrameCounts = new int[] { 6, 6, 6, 6, 6 };
	/**
	 * Maps [lane][slot] to a customer type, e.g. lane 1 slot 0 is type 1; this selects strips and
	 * rewards.
	 */
	private static final int[][] customerOrder = new int[][] { { 0, 1, 4, 2, 3 }, { 1, 2, 0, 3, 4 },
			{ 4, 0, 3, 2, 1 } }; // customer types in each lane (1st row = lane 0, and so on);
	/**
	 * Indexed by customer type through customerOrder: lane 0 slot 2 is type 4 and earns 100.
	 */
	private static int[] customerRewards = new int[] { 50, 75, 125, 150, 100, 100, 100 }; // points for serving each
																							// customer type
	private GameState[][] customers;
	/**
	 * Customer y per lane, copied into each customer by startRound.
	 */
	private static int[] rowY = new int[] { 40, 73, 107 }; // base Y-positions of customers
	/**
	 * Per lane: [0] ms per step while walking, [1] wait animation cycle, [2] ms per pushed-back
	 * pixel, [3] drink animation cycle, [4] ms before a served customer returns. Lane 2 walks one
	 * pixel per 100 ms, twice as fast as lane 0.
	 */
	private static int[][] customerTimings = new int[][] { { 200, 300, 15, 1000, 6000 },
			{ 160, 200, 15, 1000, 6000 }, { 100, 100, 15, 1000, 6000 } };
	/**
	 * Extra return delay added to timings[4], chosen per customer by a random delayIndex of 0 to
	 * 2.
	 */
	private static long[] extraDelays = new long[] { 0, 3000, 6000 };
	/**
	 * Per lane and customer state, the starting value of remaining: 5 steps walking, 2 to 4 extra
	 * wait loops, 30 pixels of push-back.
	 */
	private static int[][] stateDurations = new int[][] { { 5, 2, 30, 1, 1 }, { 5, 3, 30, 1, 1 }, { 5, 4, 30, 1, 1 } };
	/**
	 * Reset by startRound and written to and read from the saved game.
	 */
	private int pendingSlot;

	/**
	 * Indexed by cup state 0 to 4; states 5 and 6 have no sprite of their own.
	 */
	private Sprite[] cupSprites;
	/**
	 * Frames per cup strip image, used both to size frames and to end the two breaking animations.
	 */
	private static int cupFrameCounts[] = new int[] { 1, 1, 7, 7, 5 };
	/**
	 * States 5 (filled cup carried while the barman turns back) and 6 (cup held by a drinking
	 * customer) are also used.
	 */
	private int[][] cupStates; // -1 - inactive, 0 - cup full, 1 - cup empty, 2 - fill in progress, 3 -filled cup
								// falling, 4 - empty glass falling
	private long[][] cupTimers;
	/**
	 * Slot in barmanLane of the cup being filled or carried, -1 when none.
	 */
	private int newCupSlot;
	/**
	 * One shared frame counter for the filling cup and for the falling cup, as only one of these
	 * animates at a time.
	 */
	private int cupFrame;
	/**
	 * Lane and slot of the cup breaking during gameState 1; both are -1 when no cup is falling.
	 */
	private int fallRow, fallColumn;
	/**
	 * Per lane x where a filled cup is set on the counter and starts sliding left.
	 */
	private static int[] cupStartX = new int[] { 67, 78, 91 };
	private static int[] cupRowY = new int[] { 56, 89, 123 };
	/**
	 * Indexed by cup state: full cups move 1 px per 5 ms, empties return 1 px per 60 ms, and
	 * breaking frames last 100 ms. States 5 and 6 use 1 so the remainder step in run() stays
	 * defined.
	 */
	private static int[] cupStepTimes = new int[] { 5, 60, 1, 100, 100, 1, 1 };
	/**
	 * Points for each empty cup the barman catches.
	 */
	private static int cupBonus = 50;
	/**
	 * Per lane cup x while being filled (index 0) and at each turn-back frame of action 8 (indexes
	 * 1 to 4). In lane 0 the cup moves 80, 79, 78, 77, then to cupStartX.
	 */
	private static int drinkXs[][] = {
			new int[] { 95, laneStopX[0] + 3, laneStopX[0] + 2, laneStopX[0] + 1, laneStopX[0] },
			new int[] { 105, laneStopX[1] + 3, laneStopX[1] + 2, laneStopX[1] + 1, laneStopX[1] },
			new int[] { 115, laneStopX[2] + 3, laneStopX[2] + 2, laneStopX[2] + 1, laneStopX[2] } };
	/**
	 * Current cup x per lane and slot; cupY holds one y per lane.
	 */
	private int[][] cupXs;
	private int[] cupY;
	/**
	 * Customers per lane for levels 1 to 8; startRound reuses the last row for any later level.
	 */
	private static final int[][] levelCustomerTable = new int[][] { { 1, 1, 1 }, { 1, 2, 2 }, { 2, 2, 3 },
			{ 2, 3, 3 }, { 3, 3, 3 }, { 3, 3, 4 }, { 3, 4, 4 }, { 4, 4, 4 } };
	private int[] currentLevelCounts;
	/**
	 * Milliseconds spent in gameStates 3, 5 and 6, each of which ends after 1000 ms.
	 */
	private long stateTime;
	private Sprite hudOverline, scoreLabel, lifeIcon;
	/**
	 * Index 0 is coins and 1 is cash, matching coinState values and coinValues.
	 */
	private Image[] moneyImages;
	/**
	 * Tip slots per lane (5 each): coinX holds x, coinState holds -1 when empty or the money type.
	 */
	private int[][] coinX;
	private static int[] coinY = new int[] { 61, 94, 129 };
	private int[][] coinState;
	/**
	 * tipRandom decides whether and which tip drops; delayRandom picks the return delay.
	 */
	private Random tipRandom, delayRandom;
	/**
	 * Tip points by money type: coins 500, cash 1000.
	 */
	private static int[] coinValues = new int[] { 500, 1000 };
	/**
	 * Overlay images for get ready, pause, game over, try again and the level label.
	 */
	private Image readyImage, pauseImage, gameOverImage, tryAgainImage, levelImage;
	private Sprite levelDigits;

	/**
	 * Sprite objects are built before loadImages because loadImages only fills their image fields,
	 * and frame sizes are computed afterwards from the loaded images. Cup images are loaded
	 * outside any try, so a missing cup file ends construction with an IOException. The
	 * constructor finishes by loading the score table and starting level 1.
	 */
	public GameCanvas(Display display) throws IOException {
		this.display = display;
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
		
		scoreDigits = new Sprite();
		hudOverline = new Sprite();
		scoreLabel = new Sprite();
		lifeIcon = new Sprite();
		moneyImages = new Image[2];
		coinX = new int[3][5];
		coinState = new int[3][5];
		tipRandom = new Random();
		delayRandom = new Random();

		barmanSprites = new Sprite[9];
		for (int i = 0; i < barmanSprites.length; i++)
			barmanSprites[i] = new Sprite();

		// Must run before the frame sizes below, which read the loaded image dimensions.
		loadImages();
		scoreDigits.frameHeight = scoreDigits.image.getHeight();
		// The digit strip holds 11 frames side by side; drawNumber shows frame d for digit d.
		scoreDigits.frameWidth = scoreDigits.image.getWidth() / 11;
		hudOverline.frameHeight = hudOverline.image.getHeight();
		hudOverline.frameWidth = hudOverline.image.getWidth();
		scoreLabel.frameHeight = scoreLabel.image.getHeight();
		scoreLabel.frameWidth = scoreLabel.image.getWidth();
		lifeIcon.frameHeight = lifeIcon.image.getHeight();
		lifeIcon.frameWidth = lifeIcon.image.getWidth();

		// Each frames array maps an animation step to a strip frame. Action 8 plays the turn strip
		// backward, and action 7 holds its last frame while the cup fills.
		barmanSprites[0].frames = new int[] { 0 }; // standing first frame only
		barmanSprites[1].frames = new int[] { 0, 1, 2, 3, 4 }; // turn initial
		barmanSprites[7].frames = new int[] { 4 }; // turned, while a cup is filling
		barmanSprites[8].frames = new int[] { 4, 3, 2, 1, 0 };
		barmanSprites[2].frames = new int[] { 0, 1, 2, 3 }; // effect
		barmanSprites[3].frames = new int[] { 0, 1, 2, 3 }; // walk
		barmanSprites[4].frames = new int[] { 0, 1, 2, 3 }; // return
		barmanSprites[5].frames = new int[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 }; // pardon
		barmanSprites[6].frames = new int[] { 0, 1, 0, 1, 0, 1, 0 }; // happy

		// Each customer setup stage has its own catch, so a failure is printed and the next stage
		// still runs.
		try {
			try {
				customerWaitSprites = new Sprite[5];
				customerDrinkSprites = new Sprite[5];
				for (int i = 0; i < 5; i++) {
					customerWaitSprites[i] = new Sprite();
					customerDrinkSprites[i] = new Sprite();
				}
			} catch (Exception e1) {
				System.out.println("Error imgs");
			}

			try {
				customerWaitSprites[0].image = Image.createImage("/man_cap_wait.png"); // 2
				customerDrinkSprites[0].image = Image.createImage("/man_cap_drink.png"); // 6

				customerWaitSprites[1].image = Image.createImage("/man_drunk_wait.png"); // 4
				customerDrinkSprites[1].image = Image.createImage("/man_drunk_drink.png"); // 6

				customerWaitSprites[2].image = Image.createImage("/man_mib_wait.png"); // 4
				customerDrinkSprites[2].image = Image.createImage("/man_mib_drink.png"); // 6

				customerWaitSprites[3].image = Image.createImage("/man_ufo_wait.png"); // 3
				customerDrinkSprites[3].image = Image.createImage("/man_ufo_drink.png"); // 6

				customerWaitSprites[4].image = Image.createImage("/man_invisible_wait.png"); // 6
				customerDrinkSprites[4].image = Image.createImage("/man_invisible_drink.png"); // 6
			} catch (Exception e1) {
				System.out.println("Error load");
			}

			try {

				for (int i = 0; i < 5; i++) {
					customerWaitSprites[i].frameHeight = customerWaitSprites[i].image.getHeight();
					// Frame width is image width over frame count, e.g. a 6-frame strip 96 px wide
					// gives 16 px frames.
					customerWaitSprites[i].frameWidth = customerWaitSprites[i].image.getWidth() / waitFrameCounts[i];
					customerDrinkSprites[i].frameHeight = customerDrinkSprites[i].image.getHeight();
					customerDrinkSprites[i].frameWidth = customerDrinkSprites[i].image.getWidth() / drinkFrameCounts[i];

					customerWaitSprites[i].frames = new int[waitFrameCounts[i]];
					for (int j = 0; j < customerWaitSprites[i].frames.length; j++)
						customerWaitSprites[i].frames[j] = j;
					customerDrinkSprites[i].frames = new int[drinkFrameCounts[i]];
					for (int j = 0; j < customerDrinkSprites[i].frames.length; j++)
						customerDrinkSprites[i].frames[j] = j;
				}

			} catch (Exception e1) {
				System.out.println("Error frames");
			}
			// Each customers[lane][slot] object links to the strips of its type from
			// customerOrder.
			customers = new GameState[3][5];

			for (int i = 0; i < 3; i++)
				for (int j = 0; j < 5; j++) {
					customers[i][j] = new GameState();
					customers[i][j].waitStrip = customerWaitSprites[customerOrder[i][j]];
					customers[i][j].drinkStrip = customerDrinkSprites[customerOrder[i][j]];
					// Each customer gets its own timings copy because entries 1 and 3 depend on
					// that type's frame counts.
					customers[i][j].timings = new int[customerTimings[i].length];
					customers[i][j].timings[0] = customerTimings[i][0];
					// timings[1] and timings[3] are per-frame times: cycle time divided by frame
					// count. E.g. lane 0, type 0 with 2 wait frames: 300 / 2 = 150 ms; drink 1000
					// / 6 = 166 ms.
					customers[i][j].timings[1] = customerTimings[i][1] / customers[i][j].waitStrip.frames.length;
					customers[i][j].timings[2] = customerTimings[i][2];
					customers[i][j].timings[3] = customerTimings[i][3] / customers[i][j].drinkStrip.frames.length;
					customers[i][j].timings[4] = customerTimings[i][4];
					// points holds the points for serving this customer, e.g. 125 for type 2.
					customers[i][j].points = customerRewards[customerOrder[i][j]];
				}

		} catch (Exception e) {
			System.out.println("Error Engine dude:" + e);
		}
		
		
		cupSprites = new Sprite[5];
		for (int i = 0; i < 5; i++)
			cupSprites[i] = new Sprite();
		cupSprites[1].image = Image.createImage("/cup_empty.png");
		cupSprites[0].image = Image.createImage("/cup_full.png");
		cupSprites[2].image = Image.createImage("/cup_fill.png");
		cupSprites[3].image = Image.createImage("/cup_full_break.png");
		cupSprites[4].image = Image.createImage("/cup_empty_break.png");
		cupSprites[0].frames = new int[] { 0 };
		cupSprites[1].frames = new int[] { 0 }; // single frame pics
		// Filling shows only strip frames 0, 3 and 6 of the 7-frame fill image, so filling takes
		// three steps.
		cupSprites[2].frames = new int[] { 0, 3, 6 }; // cup filling
		cupSprites[3].frames = new int[] { 0, 1, 2, 3, 4, 5, 6 };
		cupSprites[4].frames = new int[] { 0, 1, 2, 3, 4 };

		for (int i = 0; i < 5; i++) {
			cupSprites[i].frameHeight = cupSprites[i].image.getHeight();
			cupSprites[i].frameWidth = cupSprites[i].image.getWidth() / cupFrameCounts[i];
		}

		// Up to 10 cups per lane can be in flight; findFreeCupSlot searches these slots.
		cupStates = new int[3][10];
		cupTimers = new long[3][10];
		cupXs = new int[3][10];
		cupY = new int[3];
		newCupSlot = -1;

		// Score table loading comes first; newGame then sets level 1 and calls startRound.
		loadHighScores();
		newGame();
	}

	/**
	 * Drops the background, barman, title and HUD images; customer and cup images are kept.
	 * Clearing imagesLoaded makes paint skip drawing until loadImages succeeds again.
	 */
	public void destroyImages() {
		// del images
		backgroundImage = null;

		unloadBarmanImages();
		unloadTitleImages();

		scoreDigits.image = null;
		hudOverline.image = null;
		scoreLabel.image = null;
		lifeIcon.image = null;
		moneyImages[0] = null;
		moneyImages[1] = null;
		imagesLoaded = false;
		System.out.println("Engine destroyPics ok");
		System.gc();
	}

	/**
	 * Actions 7 and 8 share the turn image of action 1. Frame widths for all nine actions come
	 * from barmanFrameCounts, and any load error is printed and swallowed.
	 */
	private void loadBarmanImages() {
		try {
			barmanSprites[0].image = Image.createImage("/barman_wait.png"); // wait
			barmanSprites[1].image = Image.createImage("/barman_turn.png"); // turn
			barmanSprites[8].image = barmanSprites[1].image;
			barmanSprites[7].image = barmanSprites[1].image;
			barmanSprites[2].image = Image.createImage("/barman_effect.png");
			barmanSprites[3].image = Image.createImage("/barman_walk.png"); // walk
			barmanSprites[4].image = Image.createImage("/barman_return.png"); // return
			barmanSprites[5].image = Image.createImage("/barman_pardon.png"); // caught
			barmanSprites[6].image = Image.createImage("/barman_happy.png"); // happy
			for (int i = 0; i < barmanSprites.length; i++) {
				barmanSprites[i].frameHeight = barmanSprites[i].image.getHeight();
				barmanSprites[i].frameWidth = barmanSprites[i].image.getWidth() / barmanFrameCounts[i];
			}
		} catch (Exception ex) {
			System.out.println("Error load barman");
		}
	}

	private void unloadBarmanImages() {
		barmanSprites[0].image = null;
		barmanSprites[1].image = null;
		barmanSprites[8].image = null;
		barmanSprites[7].image = null;
		barmanSprites[2].image = null;
		barmanSprites[3].image = null;
		barmanSprites[4].image = null;
		barmanSprites[5].image = null;
		barmanSprites[6].image = null;
		System.gc();
	}

	private void loadTitleImages() {
		try {
			readyImage = Image.createImage("/getready.png");
			tryAgainImage = Image.createImage("/tryagain.png");
			pauseImage = Image.createImage("/pause.png");
			gameOverImage = Image.createImage("/gameover.png");
			levelImage = Image.createImage("/level.png");
			levelDigits = new Sprite();
			levelDigits.image = Image.createImage("/numbers2.png");
			levelDigits.frameWidth = levelDigits.image.getWidth() / 11;
			levelDigits.frameHeight = levelDigits.image.getHeight();
		} catch (Exception ex) {
			System.out.println("Error load titles");
		}
	}

	private void unloadTitleImages() {
		readyImage = null;
		tryAgainImage = null;
		pauseImage = null;
		gameOverImage = null;
		levelImage = null;
		// levelDigits is created inside loadTitleImages, so it can be null here.
		if (levelDigits != null) {
			levelDigits.image = null;
			levelDigits = null;
		}
		System.gc();
	}

	private Sprite scoreDigits;

	private boolean imagesLoaded = false;

	/**
	 * Any failure stops the remaining loads and leaves imagesLoaded false, so paint draws nothing.
	 * Barman and title images catch their own errors and never stop this chain.
	 */
	public void loadImages() {
		try {
			backgroundImage = Image.createImage("/backround.png");
			backgroundHeight = backgroundImage.getHeight();
			loadBarmanImages();
			loadTitleImages();
			scoreDigits.image = Image.createImage("/numbers.png");
			hudOverline.image = Image.createImage("/overline.png");
			scoreLabel.image = Image.createImage("/score.png");
			lifeIcon.image = Image.createImage("/life.png");
			moneyImages[0] = Image.createImage("/money_coins.png");
			moneyImages[1] = Image.createImage("/money_cash.png");
			imagesLoaded = true;
		} catch (Exception ex) {
			System.out.println("Error loadPics: " + ex);
		}
	}

	/**
	 * Draws digits right to left. Each pass clips to cell i and draws the whole strip shifted left
	 * by digit times frameWidth, so only that digit's frame shows. For 305 at x 10 with 5 px
	 * frames: digit 5 goes in the cell at 20 with the strip at -5, and digit 3 goes in the cell at
	 * 10 with the strip also at -5.
	 */
	private void drawNumber(Graphics graphics, int x, int y, int value, Sprite digits) {
		String result = "" + value;
		int length = result.length();
		for (int i = length - 1; i >= 0; i--, value = value / 10) {
			// digit d is frame d of the strip; shift it under the clip of position i
			graphics.setClip(x + i * digits.frameWidth, y, digits.frameWidth, digits.frameHeight);
			graphics.drawImage(digits.image, x + (i - value % 10) * digits.frameWidth, y, Graphics.TOP | Graphics.LEFT);
		}
		// Restores the full clip so later drawing is not cut to the last digit cell.
		graphics.setClip(0, 0, getWidth(), getHeight());
	}

	/**
	 * Fixed board size; all layout uses these values, not the device's real canvas size.
	 */
	public int getWidth() {
		return 132;
	}

	public int getHeight() {
		return 176;
	}

	/**
	 * The draw order sets the layering: background, cups, tips, then customers lane by lane, with
	 * the barman drawn inside his lane's customer loop, then overlays and the HUD. Only the clip
	 * rectangle limits each strip to one frame.
	 */
	public void paint(Graphics graphics) {
		try {
			// paint the board (stateful way)
			if (imagesLoaded && dirty) {
				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);
				// draw cups

				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 10; j++) {
						// Cup states 2, 5 and 6 are skipped here; the cup at newCupSlot is drawn
						// with the barman, and a caught cup stays hidden.
						if (cupStates[i][j] == -1)
							continue;
						switch (cupStates[i][j]) {
						case 0:
							graphics.setClip(cupXs[i][j], cupY[i], cupSprites[0].frameWidth, cupSprites[0].frameHeight);
							graphics.drawImage(cupSprites[0].image, cupXs[i][j], cupY[i], Graphics.TOP
									| Graphics.LEFT);
							break;
						case 1:
							graphics.setClip(cupXs[i][j], cupY[i], cupSprites[1].frameWidth, cupSprites[1].frameHeight);
							graphics.drawImage(cupSprites[1].image, cupXs[i][j], cupY[i], Graphics.TOP
									| Graphics.LEFT);
							break;
						case 3:
							// A breaking full cup is drawn 3 px higher than its row, offset to the
							// current cupFrame.
							graphics.setClip(cupXs[i][j], cupY[i] - 3, cupSprites[3].frameWidth, cupSprites[3].frameHeight);
							graphics.drawImage(cupSprites[3].image, cupXs[i][j] - cupSprites[3].frames[cupFrame]
									* cupSprites[3].frameWidth, cupY[i] - 3, Graphics.TOP | Graphics.LEFT);
							break;
						case 4:
							graphics.setClip(cupXs[i][j], cupY[i], cupSprites[4].frameWidth, cupSprites[4].frameHeight);
							graphics.drawImage(cupSprites[4].image, cupXs[i][j] - cupSprites[4].frames[cupFrame]
									* cupSprites[4].frameWidth, cupY[i], Graphics.TOP | Graphics.LEFT);
							break;
						}
					}

				graphics.setClip(0, 0, getWidth(), getHeight());

				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 5; j++) {
						if (coinState[i][j] == -1)
							continue;
						// Tips are drawn as whole images without a clip.
						graphics.drawImage(moneyImages[coinState[i][j]], coinX[i][j], coinY[i], Graphics.TOP
								| Graphics.LEFT);
					}

				// draw valid customers:
				// customers
				for (int i = 0; i < 3; i++)
					for (int j = 0; j < 5; j++) {
						// States 0 and 2 show the strip's first frame; states 1 and 3 shift the
						// strip by the current frame. States -1 and 4 draw nothing.
						switch (customers[i][j].state) {
						case 0:
							graphics.setClip(customers[i][j].x, customers[i][j].y,
									customers[i][j].waitStrip.frameWidth, customers[i][j].waitStrip.frameHeight);
							graphics.drawImage(customers[i][j].waitStrip.image, customers[i][j].x,
									customers[i][j].y, Graphics.TOP | Graphics.LEFT);
							break;

						case 2:
							graphics.setClip(customers[i][j].x, customers[i][j].y,
									customers[i][j].drinkStrip.frameWidth, customers[i][j].drinkStrip.frameHeight);
							graphics.drawImage(customers[i][j].drinkStrip.image, customers[i][j].x,
									customers[i][j].y, Graphics.TOP | Graphics.LEFT);
							break;

						case 1:
							graphics.setClip(customers[i][j].x, customers[i][j].y,
									customers[i][j].waitStrip.frameWidth, customers[i][j].waitStrip.frameHeight);
							graphics.drawImage(customers[i][j].waitStrip.image, customers[i][j].x
									- customers[i][j].waitStrip.frames[customers[i][j].frame]
									* customers[i][j].waitStrip.frameWidth, customers[i][j].y, Graphics.TOP
									| Graphics.LEFT);
							break;

						case 3:
							graphics.setClip(customers[i][j].x, customers[i][j].y,
									customers[i][j].drinkStrip.frameWidth, customers[i][j].drinkStrip.frameHeight);
							graphics.drawImage(customers[i][j].drinkStrip.image, customers[i][j].x
									- customers[i][j].drinkStrip.frames[customers[i][j].frame]
									* customers[i][j].drinkStrip.frameWidth, customers[i][j].y, Graphics.TOP
									| Graphics.LEFT);
							break;
						}

						// barman
						if (i == barmanLane) {
							graphics.setClip(barmanX, barmanY, barmanSprites[barmanAction].frameWidth,
									barmanSprites[barmanAction].frameHeight);
							graphics.drawImage(barmanSprites[barmanAction].image, barmanX
									- barmanSprites[barmanAction].frames[frameIndex] * barmanSprites[barmanAction].frameWidth,
									barmanY, Graphics.TOP | Graphics.LEFT);

							// The cup being filled or carried back is drawn from the fill strip at
							// cupFrame, and only while playing.
							if (newCupSlot != -1)
								if (gameState == 0) {
									graphics.setClip(cupXs[i][newCupSlot], cupY[i], cupSprites[2].frameWidth,
											cupSprites[2].frameHeight);
									graphics.drawImage(cupSprites[2].image, cupXs[i][newCupSlot]
											- cupSprites[2].frames[cupFrame] * cupSprites[2].frameWidth, cupY[i],
											Graphics.TOP | Graphics.LEFT);
								}
						}
					}

				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setFont(font);

				// Black dotted lines on every other row dim the board under the get-ready,
				// game-over and try-again banners.
				if (gameState == 3 || gameState == 6 || gameState == 5) {
					graphics.setColor(0x00000000);
					graphics.setStrokeStyle(Graphics.DOTTED);

					for (int i = 0; i < backgroundHeight / 2; i++)
						graphics.drawLine(0, i * 2, getWidth(), i * 2);
					graphics.setStrokeStyle(Graphics.SOLID);
					graphics.setColor(0x00FFFFFF);
					switch (gameState) {
					case 3:
						graphics.drawImage(readyImage, getWidth() / 2, (getHeight() / 2) - 20, Graphics.TOP
								| Graphics.HCENTER);
						graphics.drawImage(levelImage, getWidth() / 2, (getHeight() / 2), Graphics.TOP
								| Graphics.HCENTER);
						// The level number goes just right of the centered level label, e.g. 132/2
						// + half its width + 4.
						drawNumber(graphics, (getWidth() / 2) + (levelImage.getWidth() / 2) + 4, getHeight() / 2,
								level, levelDigits);
						break;
					case 5:
						graphics.drawImage(gameOverImage, getWidth() / 2, (getHeight() / 2) - 20, Graphics.TOP
								| Graphics.HCENTER);
						break;
					case 6:
						graphics.drawImage(tryAgainImage, getWidth() / 2, (getHeight() / 2) - 20, Graphics.TOP
								| Graphics.HCENTER);
						break;
					}
				}

				if (paused) {

					graphics.setColor(0x00000000);
					graphics.setStrokeStyle(Graphics.DOTTED);
					for (int i = 0; i < backgroundHeight / 2; i++) {
						graphics.drawLine(0, i * 2, getWidth(), i * 2);
					}
					graphics.setStrokeStyle(Graphics.SOLID);

					graphics.drawImage(pauseImage, getWidth() / 2, backgroundHeight / 2, Graphics.TOP
							| Graphics.HCENTER);
				}

				// hudstrings
				graphics.drawImage(hudOverline.image, 0, backgroundHeight, Graphics.BOTTOM | Graphics.LEFT);
				graphics
						.drawImage(scoreLabel.image, 0, backgroundHeight - 1, Graphics.BOTTOM | Graphics.LEFT);
				graphics.drawImage(lifeIcon.image, getWidth() - lifeIcon.frameWidth - scoreDigits.frameWidth, backgroundHeight - 1,
						Graphics.BOTTOM | Graphics.LEFT);
				drawNumber(graphics, scoreLabel.frameWidth, backgroundHeight - scoreDigits.frameHeight, score, scoreDigits);
				drawNumber(graphics, getWidth() - scoreDigits.frameWidth, backgroundHeight - scoreDigits.frameHeight, lives, scoreDigits);// lives

				graphics.setClip(0, 0, getWidth(), getHeight());
				graphics.setColor(0x00CCCCCC);
				graphics.drawString("level " + level, getWidth() / 2, backgroundHeight + 2, Graphics.BOTTOM
						| Graphics.HCENTER);
				dirty = false;
			}
			// Marks the start of the next interval for run(), which callSerially queues after this
			// paint; the catch also queues it, so a paint error does not stop the loop.
			frameTime = System.currentTimeMillis();
			display.callSerially(this);
		} catch (Throwable Ex) {
			System.out.println("Error paint: " + Ex);
			display.callSerially(this);
		}
		System.gc();
	}

	/**
	 * Used by checkCatches for full cups only.
	 */
	private int findCustomerAt(int lane, int slot) {
		int nearestX, nearest;
		nearestX = Integer.MIN_VALUE;
		nearest = -1;
		for (int i = 0; i < 5; i++) {
			// Only waiting (0) or animating (1) customers can catch. Picks the nearest one left of
			// the cup, i.e. the largest x below the cup's x; -1 if none.
			if (customers[lane][i].state == 0 || customers[lane][i].state == 1)
				if ((customers[lane][i].x < cupXs[lane][slot]) && customers[lane][i].x > nearestX) {
					nearestX = customers[lane][i].x;
					nearest = i;
				}
		}
		return nearest;
	}

	/**
	 * Runs twice per tick in run(), before and after customers move. A customer catches a full cup
	 * when the gap from his x to the cup is under his wait frame width: customer at 40, 16 px
	 * wide, cup at 55 gives 15, a catch.
	 */
	private void checkCatches() {
		// check catches by customer
		for (int lane = 0; lane < 3; lane++)
			for (int slot = 0; slot < 10; slot++) {
				if (cupStates[lane][slot] == 0) {
					int customer = findCustomerAt(lane, slot);
					if ((customer != -1) && ((cupXs[lane][slot] - customers[lane][customer].x) < customers[lane][customer].waitStrip.frameWidth)) {
						// On a catch the customer switches to state 2 and is pushed back; remaining 30
						// is the distance before drinking starts. The cup gets state 6, so neither
						// the cup loop nor paint moves or draws it until it comes back empty.
						customers[lane][customer].state = 2;
						customers[lane][customer].frame = 0;
						customers[lane][customer].remaining = stateDurations[lane][2];
						customers[lane][customer].cupIndex = slot;
						cupStates[lane][slot] = 6;// transfer to drink
					}
				}
			}

		// check catches by player
		for (int slot = 0; slot < 10; slot++)
			if (cupStates[barmanLane][slot] == 1) {
				// Takes an empty cup only when it lies strictly right of barmanX and less than
				// barmanSprites[barmanAction].frameWidth away. Each one adds cupBonus (50).
				if ((cupXs[barmanLane][slot] - barmanX < barmanSprites[barmanAction].frameWidth)
						&& (cupXs[barmanLane][slot] - barmanX > 0)) {
					cupStates[barmanLane][slot] = -1;
					score = score + cupBonus;
				}
			}
	}

	/**
	 * Searches only the barman's lane; with all 10 slots busy it returns -1 and the serve
	 * animation waits.
	 */
	private int findFreeCupSlot() {
		// find a free slot to launch cup
		for (int i = 0; i < 10; i++)
			if (cupStates[barmanLane][i] == -1)
				return i;
		return -1;
	}

	/**
	 * Returns -1 when all 5 tip slots of the lane are taken, and then no tip is dropped.
	 */
	private int findFreeCoinSlot(int lane) {
		for (int i = 0; i < 5; i++)
			if (coinState[lane][i] == -1)
				return i;
		return -1;
	}

	protected void keyPressed(int keyCode) {
		if (!paused)
			switch (keyCode) {
			// Key 1 toggles sound by key code, separate from the game-action switch below, and
			// stores the option at once.
			case Canvas.KEY_NUM1: {
				try {
					// Stopping the player makes run() see a non-started player, so music restarts
					// through playTrack once sound is on again.
					if (player != null)
						player.stop();
				} catch (MediaException e1) {

				}
				soundEnabled = !soundEnabled;
				saveOptions();
			}
			}
		if (!paused) {
			switch (getGameAction(keyCode)) {
			case UP:
				// UP from lane 0 wraps to lane 2, and DOWN from lane 2 wraps to lane 0.
				// busy blocks other moves until the change animation ends.
				if (!busy) {
					targetLane = barmanLane;
					targetLane--;
					if (targetLane < 0)
						targetLane = laneStopX.length - 1;
					barmanAction = 2;
					actionTime = 0;
					frameIndex = 0;
					busy = true;
				}
				break;
			case DOWN:
				if (!busy) {
					targetLane = barmanLane;
					targetLane++;
					targetLane = targetLane % (laneStopX.length);
					barmanAction = 2;
					actionTime = 0;
					frameIndex = 0;
					busy = true;
				}
				break;
			// Walking sets no busy flag, so the barman keeps walking until keyReleased returns him
			// to standing.
			case LEFT:
				if (!busy) {
					barmanAction = 3;
					actionTime = 0;
					frameIndex = 0;
				}
				break;

			case RIGHT:
				if (!busy) {
					barmanAction = 4;
					actionTime = 0;
					frameIndex = 0;
				}
				break;

			// Serving snaps the barman back to the tap of his lane and starts the turn animation;
			// run() then finds a cup slot and fills it.
			case FIRE:
				if (!busy) {
					barmanAction = 1;
					frameIndex = 0;
					barmanX = laneStopX[barmanLane];
					busy = true;
				}
				break;

			// Pausing is allowed only while playing, not during banners or loss animations.
			case GAME_C:
				if (gameState == 0) {
					pauseGame();
				}
				break;
			// Requires setCommandListener to have been called; the game is paused and saved before
			// control goes back to the menu.
			case GAME_D:
				pauseGame();
				saveGame();
				commandListener.commandAction(backToMenuCommand, this);
			}

		} else
			switch (getGameAction(keyCode)) {
			case GAME_C: {
				resumeGame();
			}
			}
	}

	/**
	 * Releasing a direction stops walking where the barman stands; busy animations are left alone.
	 */
	protected void keyReleased(int keyCode) {

		if (!paused) {
			switch (getGameAction(keyCode)) {
			case RIGHT:
				if (!busy) {
					frameIndex = 0;
					barmanAction = 0;
				}
				break;
			case LEFT:
				if (!busy) {
					frameIndex = 0;
					barmanAction = 0;
				}
				break;
			}

		}

	}

	/**
	 * One simulation step, called after each paint. It updates the current gameState by the
	 * elapsed deltaTime, then checks for a cleared level. Paths that end the round return early
	 * after their own repaint(); all others reach the repaint() at the end, which keeps the loop
	 * going.
	 */
	public void run() {
		try {
			long deltaTime;
			if (!paused) {
				deltaTime = System.currentTimeMillis() - frameTime;

				switch (gameState) {
				case 0: {
					// The music is restarted whenever the player is missing, stopped or on another
					// track, e.g. after a jingle ends.
					if (currentTrack != P_MUSIC || player == null || player.getState() != Player.STARTED)
						playTrack(P_MUSIC);
					// move cups
					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 10; j++)
							// iterate cups
							if (cupStates[i][j] != -1) {
								switch (cupStates[i][j]) {
								case 0: {
									// Pixels to move are the accumulated ms over the step time,
									// capped at 5. With 3 ms left over and a 24 ms tick, 27 / 5
									// gives 5 px and 2 ms carry over.
									if ((cupTimers[i][j] + deltaTime) >= cupStepTimes[0]) {
										int t = (int) ((cupTimers[i][j] + deltaTime) / cupStepTimes[0]);
										if (t > 5)
											t = 5;
										cupXs[i][j] = cupXs[i][j] - t;
										dirty = true;
										// The early return skips the remaining cups, the catches
										// and the level check for this tick.
										if (cupXs[i][j] < 0) {
											// nobody took the drink
											cupStates[i][j] = 3;
											gameState = 1;
											cupXs[i][j] = 0;
											cupFrame = 0;
											fallRow = i;
											fallColumn = j;
											busy = true;
											frameIndex = 0;
											repaint();
											return; // ! demand repaint

										}
									}

									break;
								}
								case 1: {
									if ((cupTimers[i][j] + deltaTime) >= cupStepTimes[1]) {
										int t = (int) ((cupTimers[i][j] + deltaTime) / cupStepTimes[1]);
										if (t > 5)
											t = 5;

										cupXs[i][j] = cupXs[i][j] + t;
										dirty = true;
										// In the barman's lane the cup keeps moving so
										// checkCatches can still take it.
										if (cupXs[i][j] >= laneStopX[i]) {
											if (i != barmanLane) {
												// barman missed the empty cup
												cupStates[i][j] = 4;
												gameState = 1;
												cupFrame = 0;
												fallRow = i;
												fallColumn = j;
												busy = true;
												repaint();
												return; // ! demand repaint
											}

										}
									}

									break;
								}
								case 2: {
									if ((cupTimers[i][j] + deltaTime) >= cupStepTimes[2]) {

										cupFrame++;
										dirty = true;
										// After three fill frames the barman turns back;
										// frameIndex -1 makes the next increment show turn-back
										// frame 0.
										if (cupFrame >= cupSprites[2].frames.length) {
											cupFrame = 0;
											barmanAction = 8;
											frameIndex = -1;
											cupStates[i][j] = 5;
										}
									}
									break;
								}

								}

								// The remainder is taken modulo the step time of the possibly new
								// state.
								cupTimers[i][j] = (cupTimers[i][j] + deltaTime) % cupStepTimes[cupStates[i][j]];

							}
					checkCatches();

					// Each barman action advances one frame whenever the accumulated time exceeds
					// its duration; leftover time carries over below.
					if (barmanAction != 0) {
						if (actionTime + deltaTime > actionDurations[barmanAction]) {
							frameIndex++;
							switch (barmanAction) {
							case 1: {
								// After the full turn the barman needs a free cup slot; without
								// one frameIndex steps back and the last frame repeats until a
								// slot frees.
								if (frameIndex >= barmanSprites[barmanAction].frames.length) {
									// check for an empty cup
									newCupSlot = findFreeCupSlot();
									if (newCupSlot != -1) {
										frameIndex = 0;
										cupFrame = 0;
										barmanAction = 7;
										cupStates[barmanLane][newCupSlot] = 2;
										cupXs[barmanLane][newCupSlot] = drinkXs[barmanLane][frameIndex];

									} else
										frameIndex--;
								}
								break;
							}
							case 2: {

								// The lane change takes effect only after the animation, then the
								// barman stands at the new lane's tap and busy clears.
								if (frameIndex >= barmanSprites[barmanAction].frames.length) {
									frameIndex = 0;
									barmanAction = 0;
									barmanLane = targetLane;
									barmanX = laneStopX[barmanLane];
									barmanY = barmanRowY[barmanLane];
									busy = false;
								}
								break;
							}
							case 3: {
								frameIndex = frameIndex % barmanSprites[barmanAction].frames.length;
								barmanX = barmanX
										- (int) ((actionTime + deltaTime) / actionDurations[barmanAction]);
								if (barmanX < 0)
									barmanX = 0;
								break;
							}
							case 4: {
								frameIndex = frameIndex % barmanSprites[barmanAction].frames.length;
								barmanX = barmanX
										+ (int) ((actionTime + deltaTime) / actionDurations[barmanAction]);
								if (barmanX > laneStopX[barmanLane])
									barmanX = laneStopX[barmanLane];
								break;
							}
							case 6: {
								frameIndex = frameIndex % barmanSprites[barmanAction].frames.length;
								break;
							}
							// The barman holds one frame while the cup logic advances the filling.
							case 7: {
								frameIndex = 0;
								break;
							}
							case 8: {
								// At the end of turn-back the cup is placed at cupStartX with
								// state 0 and starts sliding; until then it follows drinkXs.
								if (frameIndex >= barmanSprites[barmanAction].frames.length) {
									frameIndex = 0;
									busy = false;
									barmanAction = 0;
									cupXs[barmanLane][newCupSlot] = cupStartX[barmanLane];
									cupStates[barmanLane][newCupSlot] = 0;
									newCupSlot = -1;
								} else
									cupXs[barmanLane][newCupSlot] = drinkXs[barmanLane][frameIndex];
								break;
							}
							default: {
								frameIndex = 0;
							}
							}

							actionTime = (actionTime + deltaTime) % actionDurations[barmanAction];
							dirty = true;
						} else
							actionTime = actionTime + deltaTime;
					}

					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 5; j++)
							// iterate customers
							if (customers[i][j].state != -1) {
								switch (customers[i][j].state) {
								// waiting
								case 0: {
									// While waiting, a customer steps right 1 px per timings[0] ms
									// (200 ms in lane 0, 100 ms in lane 2). Reaching laneStopX
									// less waitStrip.frameWidth loses the round.
									if (customers[i][j].elapsed + deltaTime > customers[i][j].timings[0]) {
										customers[i][j].x += (customers[i][j].elapsed + deltaTime) / customers[i][j].timings[0];

										if (customers[i][j].x >= (laneStopX[i] - customers[i][j].waitStrip.frameWidth)) {
											// switch to angry client
											gameState = 1;
											barmanAction = 5;
											frameIndex = 0;
											busy = true;
											repaint();
											return; // ! demand repaint
										}
										// remaining counts the steps left. With stateDurations 5
										// the customer makes 6 steps, then plays the wait
										// animation.
										customers[i][j].remaining--;
										if (customers[i][j].remaining < 0) {
											customers[i][j].state = 1;
											// In state 1 remaining is the number of extra animation
											// loops: 2, 3 or 4 by lane, so 3 to 5 loops before
											// walking again.
											customers[i][j].remaining = stateDurations[i][customers[i][j].state];
											customers[i][j].frame = 0;
										}
										dirty = true;

									}
									// The remainder is taken modulo the timing of the state the
									// customer is now in.
									customers[i][j].elapsed = (customers[i][j].elapsed + deltaTime)
											% customers[i][j].timings[customers[i][j].state];
									break;
								}
									// preparing

								case 1: {
									// Advances one wait frame per timings[1] ms; each finished
									// loop uses up one of remaining, and below 0 the customer
									// walks again.
									if (customers[i][j].elapsed + deltaTime > customers[i][j].timings[1]) {
										customers[i][j].frame++;
										if (customers[i][j].frame >= customers[i][j].waitStrip.frames.length) {
											customers[i][j].remaining--;
											customers[i][j].frame = 0;
											if (customers[i][j].remaining < 0) {
												customers[i][j].state = 0;
												customers[i][j].remaining = stateDurations[i][customers[i][j].state];
											}
										}
										dirty = true;
									}

									customers[i][j].elapsed = (customers[i][j].elapsed + deltaTime)
											% customers[i][j].timings[customers[i][j].state];
									break;
								}

									// verify catch
								case 2: {
									if (customers[i][j].elapsed + deltaTime > customers[i][j].timings[2]) {
										customers[i][j].x -= (customers[i][j].elapsed + deltaTime) / customers[i][j].timings[2];
										// Pushed past the left edge, the drink counts as consumed.
										// The cup slot is freed, points is added to the score and
										// the customer leaves (state 4).
										if (customers[i][j].x < 0) {
											// drink consumed
											customers[i][j].state = 4;
											cupStates[i][customers[i][j].cupIndex] = -1;
											// nextInt() % 3 can be negative, so the sign is
											// flipped, e.g. -7 % 3 = -1 gives index 1.
											customers[i][j].delayIndex = delayRandom.nextInt()
													% extraDelays.length;
											if (customers[i][j].delayIndex < 0)
												customers[i][j].delayIndex = -customers[i][j].delayIndex;
											score += customers[i][j].points;
										} else {
											// remaining drops by the same pixel count. Below 0, the
											// drink animation (state 3) starts where the customer
											// stopped.
											customers[i][j].remaining -= (customers[i][j].elapsed + deltaTime) / customers[i][j].timings[2];
											if (customers[i][j].remaining < 0) {
												customers[i][j].state = 3;
												customers[i][j].remaining = stateDurations[i][customers[i][j].state];
												customers[i][j].frame = 0;

											}
										}
										dirty = true;
									}
									customers[i][j].elapsed = (customers[i][j].elapsed + deltaTime)
											% customers[i][j].timings[customers[i][j].state];

									break;
								}
								case 3: {
									// After the full drink animation the customer walks on from
									// where he stopped, and his cup becomes an empty cup at his x,
									// sliding back.
									if (customers[i][j].elapsed + deltaTime > customers[i][j].timings[3]) {
										customers[i][j].frame++;
										if (customers[i][j].frame >= customers[i][j].drinkStrip.frames.length) {
											customers[i][j].state = 0;
											customers[i][j].remaining = stateDurations[i][customers[i][j].state];
											cupStates[i][customers[i][j].cupIndex] = 1;
											cupXs[i][customers[i][j].cupIndex] = customers[i][j].x;
											// About half the time a tip lands at the customer's x,
											// if the lane has a free coin slot. 0 is coins and
											// 1 is cash, matching moneyImages and coinValues.
											if ((tipRandom.nextInt() % 2) == 0) {
												int slotIndex = findFreeCoinSlot(i);
												if (slotIndex != -1) {
													coinX[i][slotIndex] = customers[i][j].x;
													// Math.abs turns a remainder of -1 into 1, so the
													// index is always 0 or 1.
													coinState[i][slotIndex] = Math.abs(tipRandom.nextInt() % 2);
												}
											}
										}
										dirty = true;
									}
									customers[i][j].elapsed = (customers[i][j].elapsed + deltaTime)
											% customers[i][j].timings[customers[i][j].state];
									break;
								}
									// selfdestruct.
								case 4: {
									// wait until timings[4] plus the random extra delay
									if (customers[i][j].elapsed + deltaTime > customers[i][j].timings[4]
											+ extraDelays[customers[i][j].delayIndex]) {
										// After timings[4] (6000 ms) plus the chosen extra delay,
										// the customer re-enters at the left edge. So a lane only
										// empties while all its customers are in state 4 at once.
										customers[i][j].state = 0;
										customers[i][j].x = 0;
										customers[i][j].remaining = stateDurations[i][customers[i][j].state];
										customers[i][j].elapsed = 0;
										dirty = true;
									} else
										customers[i][j].elapsed = (customers[i][j].elapsed + deltaTime)
												% (customers[i][j].timings[customers[i][j].state] + extraDelays[customers[i][j].delayIndex]);

								}
								}
							}
					// A second check catches cups that customers walked into during this tick.
					checkCatches();

					// check bonus catches
					for (int i = 0; i < 5; i++)
						if (coinState[barmanLane][i] != -1)
							if (coinX[barmanLane][i] - barmanX <= barmanSprites[barmanAction].frameWidth
									&& coinX[barmanLane][i] - barmanX >= 0) {
								score += coinValues[coinState[barmanLane][i]];
								coinState[barmanLane][i] = -1;
							}

					break;
				}

				case 1: {
					// Set only when a cup caused the loss; when a customer reached the bar both
					// are -1 and only the pardon animation runs.
					if (fallRow != -1 && fallColumn != -1) {
						// iterate cups
						switch (cupStates[fallRow][fallColumn]) {
						case 3: {
							if ((cupTimers[fallRow][fallColumn] + deltaTime) >= cupStepTimes[3]) {

								cupFrame++;
								if (cupFrame >= cupFrameCounts[3]) {
									cupFrame = 0;
									cupStates[fallRow][fallColumn] = -1;
									fallRow = -1;
									fallColumn = -1;
									barmanAction = 5;
									frameIndex = 0;

								}
							}
							break;
						}
						case 4: {
							if ((cupTimers[fallRow][fallColumn] + deltaTime) >= cupStepTimes[4]) {

								cupFrame++;
								if (cupFrame >= cupFrameCounts[4]) {
									cupFrame = 0;
									cupStates[fallRow][fallColumn] = -1;
									fallRow = -1;
									fallColumn = -1;
									barmanAction = 5;
									frameIndex = 0;

								}
							}
							break;
						}
						}

						if (fallRow != -1 && fallColumn != -1)
							cupTimers[fallRow][fallColumn] = (cupTimers[fallRow][fallColumn] + deltaTime)
									% cupStepTimes[cupStates[fallRow][fallColumn]];
					}

					// Only the pardon action advances here; while a cup is still breaking the
					// barman holds his frame.
					if (actionTime + deltaTime > actionDurations[barmanAction]) {
						switch (barmanAction) {
						case 5: {
							frameIndex++;
							// The lost-life sound starts on the second pardon frame; at the end
							// the try-again banner shows, or game over when this was the last
							// life.
							if (frameIndex == 1) {
								playTrack(P_SFX);
							}
							if (frameIndex >= barmanSprites[barmanAction].frames.length) {
								frameIndex = 0;
								if (lives > 1)
									gameState = 6;
								else
									gameState = 5;
							}
							break;
						}
						}

						actionTime = (actionTime + deltaTime) % actionDurations[barmanAction];
						dirty = true;
					} else
						actionTime = actionTime + deltaTime;

					break;
				}
				case 3: {
					stateTime = stateTime + deltaTime;
					// Get ready lasts 1000 ms; clearing busy then unlocks the controls.
					if (stateTime >= 1000) {
						stateTime = 0;
						gameState = 0;
						busy = false;
					}

					break;
				}
				case 5: {
					stateTime = stateTime + deltaTime;
					if (stateTime >= 1000) {
						stateTime = 0;

						// loseLife takes lives to zero here and sends the game-over command.
						loseLife();
						repaint();
						return;
					}
					// no break: the barman animation of case 4 keeps running
				}
				case 4: {
					if (actionTime + deltaTime > actionDurations[barmanAction]) {
						switch (barmanAction) {
						case 6: {
							frameIndex++;
							// The next-level jingle starts on the second happy frame; after the
							// last frame nextLevel begins the following round.
							if (frameIndex == 1) {
								playTrack(P_FINAL);
							}
							if (frameIndex >= barmanSprites[barmanAction].frames.length) {
								frameIndex = 0;
								nextLevel();
								repaint();
								return;
							}
							break;
						}
						}

						actionTime = (actionTime + deltaTime) % actionDurations[barmanAction];
						dirty = true;
					} else
						actionTime = actionTime + deltaTime;

					break;
				}
				case 6: {
					stateTime = stateTime + deltaTime;
					if (stateTime >= 1000) {
						stateTime = 0;

						// lives is above 1 here, so loseLife starts a new round of the same level.
						loseLife();
						repaint();
						return;
					}
					break;
				}
				default:
					// Caught below and printed; repaint still runs.
					throw new RuntimeException("Invalid run() state");
				}
			}

			// check next level
			if (gameState != 4) {
				boolean nextRound = true;
				for (int i = 0; i < 3 && nextRound; i++)
					for (int j = 0; j < 5; j++)
						if (customers[i][j].state != -1 && customers[i][j].state != 4) {
							nextRound = false;
						}
				if (nextRound) {
					barmanAction = 6;
					frameIndex = 0;
					busy = true;
					gameState = 4;
				}
			}
		} catch (Throwable ex) {

			System.out.println("Error run: " + ex);
		}
		repaint();

	}

	/**
	 * With no player, the null access throws, which is caught and printed; pausing still happens.
	 */
	public void pauseGame() {
		try {
			player.close();
			player = null;
		} catch (Exception b) {
			b.printStackTrace();
		}
		dirty = true;
		paused = true;
	}

	public void resumeGame() {
		paused = false;
		dirty = true;
		// Restamping prevents the paused interval from reaching run() as one huge deltaTime.
		frameTime = System.currentTimeMillis();
	}

	public void newGame() {
		score = 0;
		lives = 3;
		// Level 0 here becomes level 1 in nextLevel.
		level = 0;
		nextLevel();
	}

	public void nextLevel() {
		level++;
		startRound();
	}

	/**
	 * Resets everything a round needs and enters get-ready (state 3). Score, lives and level are
	 * kept, so a lost life replays the same level.
	 */
	public void startRound() {
		System.out.println("nextRoundSetup");
		gameState = 3;
		stateTime = 0;
		pendingSlot = -1;
		paused = false;
		frameTime = System.currentTimeMillis(); // prevent time travel
		dirty = true;
		barmanAction = 0;
		barmanLane = 1;
		actionTime = 0;
		barmanX = laneStopX[barmanLane];
		barmanY = barmanRowY[barmanLane];
		frameIndex = 0;
		// busy stays true through get-ready so movement keys are ignored.
		busy = true; // to disable movement

		// Level 3 uses row {2, 2, 3}; level 9 and beyond reuse the last row {4, 4, 4}.
		if (level <= levelCustomerTable.length)
			currentLevelCounts = levelCustomerTable[level - 1];
		else
			currentLevelCounts = levelCustomerTable[levelCustomerTable.length - 1];

		// customers
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 5; j++)
				if (j < currentLevelCounts[i]) {

					customers[i][j].elapsed = 0;
					customers[i][j].state = 0;
					customers[i][j].remaining = stateDurations[i][customers[i][j].state];
					// Active customers start 10 px apart at the left, e.g. slot 2 at x 20.
					customers[i][j].x = j * 10;
					customers[i][j].y = rowY[i];
				} else
					customers[i][j].state = -1;

		// cups
		for (int i = 0; i < 3; i++) {
			for (int j = 0; j < 10; j++) {
				cupStates[i][j] = -1;
				cupTimers[i][j] = 0;
				cupXs[i][j] = cupStartX[i];
			}
			cupY[i] = cupRowY[i];
		}
		// Every user sets cupFrame to 0 before drawing with it.
		cupFrame = -1;
		newCupSlot = -1;
		fallRow = -1;
		fallColumn = -1;
		for (int i = 0; i < 3; i++)
			for (int j = 0; j < 5; j++) {
				coinX[i][j] = -1;
				coinState[i][j] = -1;
			}
	}

	/**
	 * At zero lives the saved game is deleted and the listener gets gameOverCommand;
	 * setCommandListener must have been called first.
	 */
	private void loseLife() {
		lives--;
		System.out.println("lostRound lives = " + lives);
		if (0 == lives) {
			System.out.println("Game Over");
			deleteStore("save");
			commandListener.commandAction(gameOverCommand, this);
		} else
			startRound();
	}

	// highscores
	public int getScoreRank() {
		// Returns the first index whose stored score is lower, so ties rank below older entries.
		// With {900, 500, 300, 0, 0} a score of 500 ranks 2; -1 means no place or no points.
		if (score <= 0)
			return -1;
		for (int i = 0; i < highScores.length; i++)
			if (highScores[i] < score)
				return i;
		return -1;
	}

	/**
	 * pos must be 0 to 4, as from getScoreRank; entries from pos down shift one place, the last
	 * drops off, and the table is saved.
	 */
	public void insertHighScore(int pos, String name) {
		for (int i = highScores.length - 1; i > pos; i--) {
			highScoreNames[i] = highScoreNames[i - 1];
			highScores[i] = highScores[i - 1];
		}
		highScores[pos] = score;
		highScoreNames[pos] = name;
		saveHighScores();
	}

	/**
	 * Record 1 holds the five entries last to first, each an int length, the name bytes in the
	 * platform encoding, and an int score. Any failure deletes the store and returns false;
	 * entries read before the failure stay in place.
	 */
	public boolean loadHighScores() {
		try {
			RecordStore rs = RecordStore.openRecordStore("highscore", false);
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				try {
					for (int i = highScoreNames.length - 1; i >= 0; i--) {
						byte[] bytes = new byte[dis.readInt()];
						dis.readFully(bytes);
						highScoreNames[i] = new String(bytes);
						highScores[i] = dis.readInt();
					}
				} finally {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception e) {
			deleteStore("highscore");
			return false;
		}
		return true;
	}

	/**
	 * The store is deleted first so the new record is the only one and gets id 1, which
	 * loadHighScores reads. A write failure deletes the store again.
	 */
	public void saveHighScores() {
		deleteStore("highscore");

		try {
			RecordStore rs = RecordStore.openRecordStore("highscore", true);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

				try {
					DataOutputStream dos = new DataOutputStream(baos);

					try {
						for (int i = highScoreNames.length - 1; i >= 0; i--) {
							byte[] bytes = highScoreNames[i].getBytes();
							dos.writeInt(bytes.length);
							dos.write(bytes);
							dos.writeInt(highScores[i]);
						}
						dos.flush();
						byte[] bytes = baos.toByteArray();
						rs.addRecord(bytes, 0, bytes.length);
					} finally {
						try {
							dos.close();
						} catch (IOException e) {
						}
						// Nulling baos makes the outer finally skip a second close.
						baos = null;
					}
				} finally {
					if (null != baos) {
						try {
							baos.close();
						} catch (IOException e) {
						}
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			deleteStore("highscore");
		}
	}

	/**
	 * Fields must be read in exactly the order saveGame writes them. startRound runs after score,
	 * lives and level to set currentLevelCounts and reset the round, then the stored fields
	 * overwrite it. gameState is not stored, so a loaded game starts in get-ready, paused. On any
	 * failure a new game starts and the bad store is deleted.
	 */
	public boolean loadGame() {
		loadOptions();
		try {
			RecordStore rs = RecordStore.openRecordStore("save", false);
			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				try {
					score = dis.readInt();
					lives = dis.readInt();
					level = dis.readInt();
					startRound();

					barmanAction = dis.readInt();
					barmanLane = dis.readInt();
					actionTime = dis.readLong();
					barmanX = dis.readInt();
					barmanY = dis.readInt();
					busy = dis.readBoolean();
					pendingSlot = dis.readInt();

					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 5; j++) {
							customers[i][j].elapsed = dis.readLong();
							customers[i][j].state = dis.readInt();
							customers[i][j].remaining = dis.readInt();

							customers[i][j].x = dis.readInt();
							customers[i][j].y = dis.readInt();
							customers[i][j].frame = dis.readInt();
							customers[i][j].cupIndex = dis.readInt();
							customers[i][j].delayIndex = dis.readInt();
						}

					// cups
					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 10; j++) {
							cupStates[i][j] = dis.readInt();
							cupTimers[i][j] = dis.readLong();
							cupXs[i][j] = dis.readInt();
						}
					cupFrame = dis.readInt();
					newCupSlot = dis.readInt();
					fallRow = dis.readInt();
					fallColumn = dis.readInt();

					for (int i = 0; i < 3; i++)
						for (int j = 0; j < 5; j++) {
							coinX[i][j] = dis.readInt();
							coinState[i][j] = dis.readInt();
						}
				} finally {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			newGame();
			deleteStore("save");
			return false;
		}
		paused = true;
		return true;
	}

	/**
	 * Layout: score, lives, level, seven barman fields, then for 15 customers a long and seven
	 * ints, for 30 cups an int, a long and an int, four cup fields, and two ints for each of 15
	 * tips. Any change here must be mirrored in loadGame.
	 */
	public void saveGame() {
		deleteStore("save");
		saveOptions();

		try {
			RecordStore rs = RecordStore.openRecordStore("save", true);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(256);

				try {
					DataOutputStream dos = new DataOutputStream(baos);

					try {
						dos.writeInt(score);
						dos.writeInt(lives);
						dos.writeInt(level);
						dos.writeInt(barmanAction);

						dos.writeInt(barmanLane);
						dos.writeLong(actionTime);
						dos.writeInt(barmanX);
						dos.writeInt(barmanY);
						dos.writeBoolean(busy);
						dos.writeInt(pendingSlot);

						for (int i = 0; i < 3; i++)
							for (int j = 0; j < 5; j++) {
								dos.writeLong(customers[i][j].elapsed);
								dos.writeInt(customers[i][j].state);
								dos.writeInt(customers[i][j].remaining);

								dos.writeInt(customers[i][j].x);
								dos.writeInt(customers[i][j].y);
								dos.writeInt(customers[i][j].frame);
								dos.writeInt(customers[i][j].cupIndex);
								dos.writeInt(customers[i][j].delayIndex);
							}

						// cups
						for (int i = 0; i < 3; i++)
							for (int j = 0; j < 10; j++) {
								dos.writeInt(cupStates[i][j]);
								dos.writeLong(cupTimers[i][j]);
								dos.writeInt(cupXs[i][j]);
							}
						dos.writeInt(cupFrame);
						dos.writeInt(newCupSlot);
						dos.writeInt(fallRow);
						dos.writeInt(fallColumn);

						for (int i = 0; i < 3; i++)
							for (int j = 0; j < 5; j++) {
								dos.writeInt(coinX[i][j]);
								dos.writeInt(coinState[i][j]);
							}

						dos.flush();
						byte[] bytes = baos.toByteArray();
						rs.addRecord(bytes, 0, bytes.length);
					} finally {
						try {
							dos.close();
						} catch (IOException e) {
						}
						baos = null;
					}
				} finally {
					if (null != baos) {
						try {
							baos.close();
						} catch (IOException e) {
						}
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			deleteStore("save");
		}
	}

	public boolean soundEnabled = true;

	/**
	 * The options record holds a single boolean; on failure the store is deleted and soundEnabled
	 * keeps its current value.
	 */
	public void loadOptions() {
		try {
			RecordStore rs = RecordStore.openRecordStore("options", false);

			try {
				DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));

				try {
					soundEnabled = dis.readBoolean();

				} finally {
					try {
						dis.close();
					} catch (IOException e) {
					}
				}
			} finally {
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			deleteStore("options");
		}
	}

	public void saveOptions() {
		deleteStore("options");

		try {
			RecordStore rs = RecordStore.openRecordStore("options", true);

			try {
				ByteArrayOutputStream baos = new ByteArrayOutputStream(64);

				try {
					DataOutputStream dos = new DataOutputStream(baos);

					try {
						dos.writeBoolean(soundEnabled);

						dos.flush();
						byte[] b = baos.toByteArray();
						rs.addRecord(b, 0, b.length);
					} finally {
						// When we're done, clean up.
						try {
							dos.close();
						} catch (IOException e) {
						}
						baos = null;
					}
				} finally {
					if (null != baos) {
						try {
							baos.close();
						} catch (IOException e) {
						}
					}
				}
			} finally {
				// Always be sure to close the RecordStore when we're done.
				rs.closeRecordStore();
			}
		} catch (Exception ex) {
			deleteStore("options");
		}
	}

	/**
	 * Missing stores throw RecordStoreException, which is ignored, so callers can delete before
	 * every write.
	 */
	private void deleteStore(String name) {
		try {
			RecordStore.deleteRecordStore(name);
		} catch (RecordStoreException e) {
		}
	}

	/**
	 * Required before GAME_D is pressed or the last life is lost, as both call the listener
	 * directly.
	 */
	public void setCommandListener(CommandListener listener) {
		commandListener = listener;
	}

	// sound management
	private final int trackCount = 3;
	/**
	 * Indexes into songPaths: looping background music, the lost-life sound and the next-level
	 * jingle.
	 */
	private final int P_MUSIC = 0, P_SFX = 1, P_FINAL = 2;
	private int currentTrack = -1;
	private final String[] songPaths = new String[] { "/rock-n-rollBoys.mid", "/lostlife.mid", "/nextlevel.mid" };

	private Player player;
	/**
	 * Builds a MIDI player from the bundled resource; music loops without end (-1), and the other
	 * tracks play once. On error the exception is printed and player keeps its previous value.
	 */
	private void loadPlayer(int songIdx) {

		try {
			InputStream in = getClass().getResourceAsStream(songPaths[songIdx]);

			// assign a player for the sound
			Player p = Manager.createPlayer(in, "audio/midi");

			if (songIdx == P_MUSIC)
				p.setLoopCount(-1); // used to loop
			else
				p.setLoopCount(1);

			player = p;

		} catch (MediaException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		}

	}

	/**
	 * Does nothing while sound is off. It closes any current player first so only one exists, then
	 * loads and starts the new one. If loading fails, player stays null and run() retries the
	 * music on the next tick.
	 */
	private void playTrack(int trackIndex) {
		if (!soundEnabled)
			return;
		try {
			if (player != null) {
				player.close();
				player = null;
			}
		} catch (Exception e) {
			System.out.println(e.getMessage() + " status = " + player.getState());
		} 
		finally {
			try {
				loadPlayer(trackIndex);
				if (player != null)
					player.start();
				currentTrack = trackIndex;
				System.out.println("player.start " + trackIndex);
			} catch (MediaException e2) {
				System.out.println("PLAY: " + e2.getMessage());
			}
		}
	}
	
	//sound management end
}
