/*
 * Runs a bar game on a MIDP Canvas: the barman fills cups on three rows, slides them left to
 * customers walking toward him, catches returned empties and picks up dropped money. paint queues
 * run with callSerially and run ends with repaint, so the two form the loop, and run advances
 * every timer by the milliseconds since lastTime. The state field goes from GETREADY to LEVEL,
 * then to LOST_CUP and LOST_LIFE or GAME_OVER, or to LEVEL_TO_LEVEL once all customers have left.
 * Per-row cup, customer and coin arrays are shared by run, updateCups and paint. High scores, a
 * saved game and the sound option are each one RMS record.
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

/**
 * Implements Runnable so that display.callSerially can queue one game step after each paint. Calls
 * made through callSerially are serialized with paint and key events, which lets keyPressed,
 * keyReleased, run and paint share the fields below without locks.
 */
public class TapperGame extends Canvas implements Runnable {

    /**
     * Passed to the listener by loseLife once lives reach zero, right after the saved game has
     * been deleted.
     */
    public static Command gameOverCommand = new Command("Game over", Command.SCREEN, 1);

    /**
     * Passed to the listener when GAME_D is pressed during play, after the game has been paused
     * and saved.
     */
    public static Command backToMenuCommand = new Command("Back to main menu", Command.BACK, 1);

    /**
     * Parallel to highscoreScores, with index 0 as the best rank. These defaults stay in place
     * unless loadHighscores reads the store.
     */
    public String[] highscoreNames = { "Ace", "Bolt", "Cobra", "Dino", "Echo" };

    /**
     * findHighscoreRank assumes descending order here, and insertHighscore keeps that order when
     * it is given the rank findHighscoreRank returned.
     */
    public int[] highscoreScores = { 0, 0, 0, 0, 0 };

    // --- Game states ---
    private static final int LEVEL = 0;
    /**
     * Entered both when a cup breaks and when a customer reaches the end of the counter. run then
     * plays the break animation, if there is one, and the barman's pardon before it picks
     * LOST_LIFE or GAME_OVER.
     */
    private static final int LOST_CUP = 1;
    /**
     * Shows the ready overlay for 1000 ms. Input stays blocked through busy, and then the state
     * switches to LEVEL.
     */
    private static final int GETREADY = 3;
    /**
     * Set when no customer is present on any row. run then plays the barman's dance and calls
     * nextLevel.
     */
    private static final int LEVEL_TO_LEVEL = 4;
    /**
     * Chosen instead of LOST_LIFE when at most one life remains. After 1000 ms loseLife takes that
     * life and sends gameOverCommand.
     */
    private static final int GAME_OVER = 5;
    /**
     * After 1000 ms loseLife takes a life, and startLevel replays the same level from its start.
     */
    private static final int LOST_LIFE = 6;

    // --- Cup states ---
    private static final int CUP_FULL = 0;
    private static final int CUP_EMPTY = 1;
    /**
     * Marks the slot the barman is filling. The cup is neither drawn nor moved until
     * BARMANTURNBACK ends and sets it to CUP_FULL.
     */
    private static final int CUP_ACTIVATING = 2;
    /**
     * The two breaking states only occur while the game is in LOST_CUP. run steps their frames
     * with cupFrame and then frees the slot.
     */
    private static final int CUP_FULL_BREAKING = 3;
    private static final int CUP_EMPTY_BREAKING = 4;
    /** The cup is held by a customer. */
    private static final int CUP_HELD = 6;

    // --- Customer states ---
    private static final int WALKING = 0;
    /**
     * Waiting, drinking and dancing customers step through the frames of their sheet. Walking and
     * pushed-back customers are drawn with the first frame of their sheet only.
     */
    private static final int WAITING = 1;
    /**
     * The customer holds the caught cup, marked CUP_HELD, and slides left. Sliding past x 0 makes
     * him leave and scores his points.
     */
    private static final int PUSHED_BACK = 2;
    private static final int DRINKING = 3;
    /**
     * Not drawn. The customer reenters at x 0 after 6000 ms plus a random extra delay. A level
     * ends only when every used seat is in this state at the same moment.
     */
    private static final int LEFT_BAR = 4;
    /**
     * Set at random on waiting or walking customers when a coin is picked up with no bonus
     * running. findCustomer ignores dancers, so full cups slide past them.
     */
    private static final int DANCING = 5;

    // --- Barman actions ---
    private static final int BARMANTAP = 1;
    /**
     * Action numbers index barmanSprites, barmanFrameCounts and phaseDurations alike, and action 0
     * means standing still. BARMANEFFECT is the row-change animation.
     */
    private static final int BARMANEFFECT = 2;
    private static final int BARMANWALK = 3;
    private static final int BARMANRETURN = 4;
    private static final int BARMANPARDON = 5;
    private static final int BARMANDANCE = 6;
    private static final int BARMANFILL = 7;
    private static final int BARMANTURNBACK = 8;

    // --- Player slots and files ---
    private static final int P_MUSIC = 0;
    /**
     * Each slot indexes players and is filled by loadMusic with the matching file below.
     */
    private static final int P_SFX = 1;
    private static final int P_FINAL = 2;
    /**
     * Resource paths are resolved by getResourceAsStream from the root of the application's
     * resources.
     */
    private static final String FILE_MUSIC = "/rock-n-rollBoys.mid";
    private static final String FILE_SFX = "/lostlife.mid";
    private static final String FILE_FINAL = "/nextlevel.mid";

    // --- Constants ---
    /** Barman X position on each row. */
    private static final int[] laneEndX = { 115, 126, 138 };

    /** Barman Y position on each row. */
    private static final int[] barmanRowY = { 57, 88, 121 };

    /** Customer Y position on each row. */
    private static int[] rowY = { 50, 83, 116 };

    /** Bonus animation settings: total duration and frame step, in ms. */
    private static int bonusDuration = 16000;
    /**
     * Sets how often the speakers and band advance one frame while a bonus lasts.
     */
    private static int bonusStep = 500;

    /** Points for catching an empty cup. */
    private static int bonusPoints = 50;

    /** Chance of customers dancing. */
    private static int chanceDivisor = 2;

    /** Cup animation step durations for each cup state, in ms. */
    private static int[] cupStateDurations = { 10, 60, 30, 100, 100, 1, 1 };

    /** Points for serving each customer type. */
    private static int[] customerScores = { 50, 100, 175, 200, 150, 75, 250, 125 };

    /** Position of the beer stream on each row. */
    private static int[] streamX = { 130, 141, 152 }, streamY = { 67, 101, 134 };

    /** Cup Y position on each row. */
    private static int[] laneY = { 67, 100, 135 };

    /** Coin Y position on each row and coin values. */
    private static int[] coinY = { 73, 104, 140 };
    /**
     * A coin's state, 0 or 1, indexes both this table and coinImages. The coins image is therefore
     * worth 500 and the cash image 1000.
     */
    private static int[] coinValues = { 500, 1000 };

    /** Customer step durations for each row and customer state, in ms. */
    private static int[][] customerTimings = { { 100, 300, 10, 1000, 6000, 500 }, { 85, 300, 10, 1000, 6000, 500 },
            { 70, 300, 10, 1000, 6000, 500 } };

    /** Number of customers on each row, per level. */
    private static final int[][] levelTable = { { 1, 1, 1 }, { 1, 2, 2 }, { 2, 2, 3 }, { 2, 3, 3 }, { 3, 3, 3 },
            { 3, 3, 4 }, { 3, 4, 4 }, { 4, 4, 4 } };

    /** Extra delays before a served customer comes back, in ms. */
    private static long[] extraDelays = { 0, 2000, 4000 };

    /** Step counts for each row and customer state. */
    private static int[][] durations = { { 5, 2, 36, 1, 1, 1 }, { 5, 3, 36, 1, 1, 1 }, { 5, 4, 36, 1, 1, 1 } };

    /**
     * Indexed by cup state 0 to 4, in the same order as cupSprites, to split each sheet into
     * frames. The two breaking counts also end the break animations in run.
     */
    private static int[] cupFrameCounts = { 1, 1, 7, 7, 5 };

    // --- Main ---
    private Display display;

    // --- Graphics ---
    private Image backgroundImage;

    /**
     * Limits how far down the dotted darkening lines are drawn.
     */
    private int backgroundHeight;

    private Font font;

    // --- Logic/Timing ---
    public long lastTime;

    /**
     * Grows by a customer's points when a pushed customer leaves the bar. It also grows by 50 for
     * each caught empty cup and by the value of each coin collected.
     */
    public int score;

    /**
     * Set to 3 by newGame. loseLife ends the game when it reaches 0, and paint draws one icon per
     * life.
     */
    public int lives;

    /**
     * 1-based. startLevel takes the row counts from levelTable[level - 1], and loadGame restores
     * the value.
     */
    public int level;

    /**
     * While true, run skips all updates, and keyPressed reacts only to GAME_C.
     */
    public boolean paused;

    /**
     * paint draws only when this is set and then clears it. run sets it whenever something visible
     * has moved or changed frame.
     */
    private boolean dirty;

    /**
     * Holds one of the game state constants. run throws on any other value, and its own catch
     * swallows the throw, so that step is simply skipped.
     */
    private int state;

    /**
     * Used without a null check by GAME_D and by loseLife, so setCommandListener has to be called
     * before play reaches either.
     */
    private CommandListener commandListener;

    // Barman
    private int currentRow;

    /**
     * The row chosen by UP or DOWN. It becomes currentRow only when the BARMANEFFECT animation
     * finishes in run.
     */
    private int selectedRow;

    /**
     * Blocks the moves in keyPressed while a row change, a fill, the pardon, the dance or the
     * ready screen is running. Walking does not set it.
     */
    private boolean busy;

    /**
     * Also picks which barmanSprites frame width serves as the barman's reach for coins and empty
     * cups.
     */
    private int action;

    /**
     * Milliseconds built up toward the next frame of the current action. Each frame step keeps
     * only the remainder.
     */
    private long actionTime;

    /**
     * The barman's drawing position. barmanX also sets his reach for cups and coins.
     */
    private int barmanX, barmanY;

    /**
     * An index into barmanSprites[action].frames, not into the sheet itself.
     */
    private int frame;

    /**
     * Nine sheets indexed by action number, with index 0 as the standing sheet.
     */
    private SpriteSheet barmanSprites[];

    /** Frame step durations of barman's actions, in ms. */
    private int[] phaseDurations = { 1, 5, 5, 20, 20, 200, 300, 5, 5 };

    /** Frame counts of barman's actions */
    private static final int barmanFrameCounts[] = { 1, 5, 8, 4, 4, 6, 2, 7, 5 };

    // People
    private SpriteSheet manWait[];

    private SpriteSheet manDrink[];

    private SpriteSheet manDance[];

    /** Customer type for each seat, [row * 5 + seat]. */
    private static final int[] seatMap = { 0, 3, 6, 1, 4, 1, 4, 7, 2, 5, 2, 5, 0, 3, 6 };

    /**
     * The three frame-count tables are indexed by customer type, the value seatMap gives for a
     * seat. They divide each sheet's width into frames.
     */
    private static final int waitFrameCounts[] = { 2, 4, 4, 7, 14, 6, 14, 13 };

    private static final int drinkFrameCounts[] = { 7, 6, 16, 14, 8, 10, 19, 12 };

    private static final int danceFrameCounts[] = { 2, 6, 2, 3, 4, 2, 4, 2 };

    /**
     * GameState structures, for each customer.
     */
    private GameState[][] customers;

    private int pendingIndex;

    // Cups
    private SpriteSheet cupSprites[];

    /**
     * Holds a state for each row and slot: -1 for a free slot, otherwise a cup state. With ten
     * slots per row, at most ten cups can be in play on one row.
     */
    private int cupStates[][];

    /**
     * Milliseconds not yet spent on the next step of each cup. The value is kept below that cup
     * state's duration.
     */
    private long cupTimers[][];

    /** Slot of the cup the barman is currently filling, or -1. */
    private int freeSlot;

    /**
     * Frame of the breaking cup. Only one cup breaks at a time, because a break moves the game to
     * LOST_CUP and stops all cup movement.
     */
    private int cupFrame;

    /** Cup X positions, [row][slot] */
    private int[][] cupPosX;

    /** [row] */
    private int[] cupRowY;

    /** Starting X position of a new cup on each row. */
    private static int[] cupStartX = { laneEndX[0] + 3, laneEndX[1] + 3, laneEndX[2] + 3 };

    // Currently dropped cup
    private int hitRow;

    /**
     * hitRow and hitColumn name the breaking cup, or are -1 when there is none. A customer
     * reaching the end of the counter leaves them at -1, so run skips straight to the pardon.
     */
    private int hitColumn;

    // Animating accessories
    private SpriteSheet beerStream;

    /**
     * Index into beerStream.frames. paint advances it itself; run does not.
     */
    private int streamFrame = 0;

    private SpriteSheet rightSpeaker;

    private SpriteSheet leftSpeaker;

    private SpriteSheet theBoys;

    /**
     * bonusTimer counts toward the next speaker and band frame, and bonusElapsed counts toward the
     * end of the bonus.
     */
    private long bonusTimer;

    private long bonusElapsed;

    private int rightSpeakerFrame, leftSpeakerFrame, boysFrame;

    /**
     * Either 0 or 1. The speakers and band are drawn only at 1, and a coin pickup starts a bonus
     * only at 0.
     */
    private int bonusActive;

    // Random
    private Random random;

    /**
     * x positions of the coins on each row, with five coin slots per row.
     */
    private int[][] coinX;

    /**
     * -1 for an empty coin slot, otherwise 0 or 1, which indexes coinValues and coinImages.
     */
    private int[][] coinStates;

    /**
     * These are separate generators. dropRandom decides coin drops and coin kinds, offsetRandom a
     * returning customer's delay, and random which customers dance.
     */
    private Random dropRandom;

    private Random offsetRandom;

    // Number of customers on each row for the current level
    private int[] levelRow;

    // State timing
    private long stateTime;

    // Images for display
    private SpriteSheet digitSprites;

    private SpriteSheet scoreLabel;

    private SpriteSheet lifeLabel;

    private SpriteSheet barmanLifeIcon;

    /**
     * Index 0 holds the coins image and index 1 the cash image, matching coinValues.
     */
    private Image coinImages[];

    // Overlay images
    private Image readyImage;

    private Image pauseImage;

    private Image gameOverImage;

    private Image tryAgainImage;

    private Image levelImage;

    private SpriteSheet levelDigits;

    /**
     * Set only when loadImages finishes without an exception. paint draws nothing until then.
     */
    private boolean loaded = false;

    // Constants
    private final int lanes = 3;

    /**
     * Row indices. UP wraps from minLane to maxLane, and DOWN wraps from maxLane back to 0.
     */
    private final int minLane = 0;

    private final int midLane = 1;

    private final int maxLane = 2;

    // Players
    public boolean soundOn = true;

    /**
     * players holds one Player per P_ slot, left null if its file failed to load. currentPlayer is
     * the last one started, so that playMusic and the sound toggle can stop it.
     */
    private Player players[], currentPlayer;

    /**
     * Creates the game on the given display.
     *
     * @param display   The display to be worked on.
     */
    public TapperGame(Display display) throws IOException {
        // Any Throwable during setup is printed and swallowed, so a failed load leaves the game
        // built only up to the point of failure.
        try {
            this.display = display;
            this.font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
            digitSprites = new SpriteSheet();
            barmanLifeIcon = new SpriteSheet();
            scoreLabel = new SpriteSheet();
            lifeLabel = new SpriteSheet();
            coinImages = new Image[2];
            beerStream = new SpriteSheet();
            leftSpeaker = new SpriteSheet();
            rightSpeaker = new SpriteSheet();
            theBoys = new SpriteSheet();
            random = new Random();
            coinX = new int[lanes][5];
            coinStates = new int[lanes][5];
            dropRandom = new Random();
            offsetRandom = new Random();

            // Nine sheets, one for each action number from 0 to 8, so every action can index this
            // array directly.
            barmanSprites = new SpriteSheet[9];
            for (int i = 0; i < barmanSprites.length; i++) {
                barmanSprites[i] = new SpriteSheet();
            }
            // Images load first because the frame sizes set below are read from them.
            this.loadImages();
            // The digit sheet holds eleven equal frames side by side. If loadImages stopped before
            // loading it, getHeight throws here, and the outer catch skips the rest of the setup.
            digitSprites.frameHeight = digitSprites.image.getHeight();
            digitSprites.frameWidth = digitSprites.image.getWidth() / 11;
            barmanLifeIcon.frameHeight = barmanLifeIcon.image.getHeight();
            barmanLifeIcon.frameWidth = barmanLifeIcon.image.getWidth();
            scoreLabel.frameHeight = scoreLabel.image.getHeight();
            scoreLabel.frameWidth = scoreLabel.image.getWidth();
            lifeLabel.frameHeight = lifeLabel.image.getHeight();
            lifeLabel.frameWidth = lifeLabel.image.getWidth();

            // wait
            barmanSprites[0].frames = new int[] { 0 };

            // Each frames array lists sheet frame numbers in play order. Its length sets how many
            // steps the action takes in run.
            barmanSprites[BARMANTAP].frames = new int[] { 0, 1, 2, 3, 4 };

            barmanSprites[BARMANFILL].frames = new int[] { 0, 1, 2, 3, 4, 5, 6 };

            // Plays its sheet backwards, from frame 4 down to 0.
            barmanSprites[BARMANTURNBACK].frames = new int[] { 4, 3, 2, 1, 0 };

            // effect
            barmanSprites[BARMANEFFECT].frames = new int[] { 0, 1, 2, 3, 4, 5, 6, 7 };

            // walk to front
            barmanSprites[BARMANWALK].frames = new int[] { 0, 1, 2, 3 };

            // walk back
            barmanSprites[BARMANRETURN].frames = new int[] { 0, 1, 2, 3 };

            // pardon
            barmanSprites[BARMANPARDON].frames = new int[] { 0, 1, 2, 3, 4, 5, 5, 5, 5, 5 };

            // dance
            barmanSprites[BARMANDANCE].frames = new int[] { 0, 1, 0, 1, 0, 1, 0 };

            // Customer setup sits in its own try, so a failure here still lets the cups, high
            // scores, music and first level be set up.
            try {
                // Load customer images: waiting, drinking and dancing sprites
                manWait = new SpriteSheet[8];

                manDrink = new SpriteSheet[8];

                manDance = new SpriteSheet[8];

                try {
                    for (int i = 0; i < 8; i++) {
                        manWait[i] = new SpriteSheet();

                        manDrink[i] = new SpriteSheet();

                        manDance[i] = new SpriteSheet();
                    }
                } catch (Exception e) {
                }

                try {
                    // The index order here is the customer type used by seatMap and the
                    // frame-count tables. One failed image stops loading the rest and leaves their
                    // images null.
                    manWait[0].image = Image.createImage("/man_cap_wait.png");
                    manDrink[0].image = Image.createImage("/man_cap_drink.png");
                    manDance[0].image = Image.createImage("/man_cap_dance.png");
                    manWait[1].image = Image.createImage("/man_drunk_wait.png");
                    manDrink[1].image = Image.createImage("/man_drunk_drink.png");
                    manDance[1].image = Image.createImage("/man_drunk_dance.png");
                    manWait[2].image = Image.createImage("/man_mib_wait.png");
                    manDrink[2].image = Image.createImage("/man_mib_drink.png");
                    manDance[2].image = Image.createImage("/man_mib_dance.png");
                    manWait[3].image = Image.createImage("/man_ufo_wait.png");
                    manDrink[3].image = Image.createImage("/man_ufo_drink.png");
                    manDance[3].image = Image.createImage("/man_ufo_dance.png");
                    manWait[4].image = Image.createImage("/man_invisible_wait.png");
                    manDrink[4].image = Image.createImage("/man_invisible_drink.png");
                    manDance[4].image = Image.createImage("/man_invisible_dance.png");
                    manWait[5].image = Image.createImage("/man_barman_wait.png");
                    manDrink[5].image = Image.createImage("/man_barman_drink.png");
                    manDance[5].image = Image.createImage("/man_barman_dance.png");
                    manWait[6].image = Image.createImage("/man_mage_wait.png");
                    manDrink[6].image = Image.createImage("/man_mage_drink.png");
                    manDance[6].image = Image.createImage("/man_mage_dance.png");
                    manWait[7].image = Image.createImage("/woman_wait.png");
                    manDrink[7].image = Image.createImage("/woman_drink.png");
                    manDance[7].image = Image.createImage("/woman_dance.png");
                } catch (Exception e) {
                    System.out.println("Error load");
                }
                // A sheet whose image is null throws here. That ends this loop for every later
                // type, and the empty catch hides it.
                try {
                    for (int i = 0; i < 8; i++) {
                        manWait[i].frameHeight = manWait[i].image.getHeight();
                        manWait[i].frameWidth = manWait[i].image.getWidth() / waitFrameCounts[i];
                        manDrink[i].frameHeight = manDrink[i].image.getHeight();
                        manDrink[i].frameWidth = manDrink[i].image.getWidth() / drinkFrameCounts[i];
                        manDance[i].frameHeight = manDance[i].image.getHeight();
                        manDance[i].frameWidth = manDance[i].image.getWidth() / danceFrameCounts[i];
                        manWait[i].frames = new int[waitFrameCounts[i]];
                        for (int j = 0; j < manWait[i].frames.length; j++) {
                            manWait[i].frames[j] = j;
                        }

                        manDrink[i].frames = new int[drinkFrameCounts[i]];
                        for (int j = 0; j < manDrink[i].frames.length; j++) {
                            manDrink[i].frames[j] = j;
                        }

                        manDance[i].frames = new int[danceFrameCounts[i]];
                        for (int j = 0; j < manDance[i].frames.length; j++) {
                            manDance[i].frames[j] = j;
                        }
                    }
                } catch (Exception e) {
                }

                // Every row gets five GameState objects even when the level uses fewer. startLevel
                // marks the unused seats with state -1.
                customers = new GameState[lanes][5];
                for (int i = 0; i < lanes; i++) {
                    // Lane
                    for (int j = 0; j < 5; j++) {
                        // Person #
                        customers[i][j] = new GameState();
                        customers[i][j].waitSprite = manWait[seatMap[i * 5 + j]];
                        customers[i][j].drinkSprite = manDrink[seatMap[i * 5 + j]];
                        customers[i][j].danceSprite = manDance[seatMap[i * 5 + j]];

                        // The animated states store a time per frame, which is the configured
                        // total divided by the sheet's frame count. The other states keep the
                        // configured value.
                        customers[i][j].timings = new int[customerTimings[i].length];
                        customers[i][j].timings[0] = customerTimings[i][0];
                        // For row 0, seat 0 is type 0, whose wait sheet has 2 frames, so each wait
                        // frame lasts 300 / 2 = 150 ms.
                        customers[i][j].timings[1] = customerTimings[i][1] / customers[i][j].waitSprite.frames.length;
                        customers[i][j].timings[2] = customerTimings[i][2];
                        customers[i][j].timings[3] = customerTimings[i][3] / customers[i][j].drinkSprite.frames.length;
                        customers[i][j].timings[4] = customerTimings[i][4];
                        customers[i][j].timings[5] = customerTimings[i][5] / customers[i][j].danceSprite.frames.length;
                        // Points come from the customer's type: row 0, seat 2 is type 6 and is
                        // worth 250.
                        customers[i][j].points = customerScores[seatMap[i * 5 + j]];
                    }
                }
            } catch (Exception e) {
            }

            // Cups
            try {
                // Five sheets indexed by cup state 0 to 4: full, empty, filling, full breaking and
                // empty breaking.
                cupSprites = new SpriteSheet[5];
                for (int i = 0; i < cupSprites.length; i++) {
                    cupSprites[i] = new SpriteSheet();
                }
                cupSprites[0].image = Image.createImage("/cup_full.png");
                cupSprites[1].image = Image.createImage("/cup_empty.png");
                cupSprites[2].image = Image.createImage("/cup_fill.png");
                cupSprites[3].image = Image.createImage("/cup_full_break.png");
                cupSprites[4].image = Image.createImage("/cup_empty_break.png");

                cupSprites[0].frames = new int[] { 0 };
                cupSprites[1].frames = new int[] { 0 };
                cupSprites[2].frames = new int[] { 0, 1, 2, 3, 4, 5, 6 };
                cupSprites[3].frames = new int[] { 0, 1, 2, 3, 4, 5, 6 };
                cupSprites[4].frames = new int[] { 0, 1, 2, 3, 4 };

                for (int i = 0; i < 5; i++) {
                    cupSprites[i].frameHeight = cupSprites[i].image.getHeight();
                    cupSprites[i].frameWidth = cupSprites[i].image.getWidth() / cupFrameCounts[i];
                }

                // Ten slots per row. startLevel sets every slot to -1 before play.
                cupStates = new int[lanes][10];
                cupTimers = new long[lanes][10];
                cupPosX = new int[lanes][10];
                cupRowY = new int[lanes];
                freeSlot = -1;
            } catch (Exception e) {
                System.out.println("Error Engine Cup:" + e);
                e.printStackTrace();
            }

            // newGame runs last because startLevel fills the customer, cup and coin arrays created
            // above and also calls loadOptions.
            this.loadHighscores();

            this.loadMusic();

            this.newGame();
        } catch (Throwable e) {
            System.out.println("Error 2: " + e);
            e.printStackTrace();
        }

    }

    /**
     * Each action's sheet holds barmanFrameCounts[action] frames side by side. A failed image
     * silently stops both the loading and the sizing loop, leaving the later sheets without sizes.
     */
    private void loadBarmanImages() {
        try {
            barmanSprites[0].image = Image.createImage("/barman_wait.png");
            barmanSprites[BARMANTAP].image = Image.createImage("/barman_turn_cup_empty.png");
            barmanSprites[BARMANTURNBACK].image = Image.createImage("/barman_turn_cup_full.png");
            barmanSprites[BARMANFILL].image = Image.createImage("/barman_cup_fill.png");
            barmanSprites[BARMANEFFECT].image = Image.createImage("/barman_effect.png");
            barmanSprites[BARMANWALK].image = Image.createImage("/barman_walk.png");
            barmanSprites[BARMANRETURN].image = Image.createImage("/barman_return.png");
            barmanSprites[BARMANPARDON].image = Image.createImage("/barman_pardon.png");
            barmanSprites[BARMANDANCE].image = Image.createImage("/barman_happy.png");
            for (int i = 0; i < barmanSprites.length; i++) {
                barmanSprites[i].frameHeight = barmanSprites[i].image.getHeight();
                barmanSprites[i].frameWidth = barmanSprites[i].image.getWidth() / barmanFrameCounts[i];
            }
        } catch (Exception e) {
        }
    }

    /**
     * Loads the ready, try-again, pause, game-over and level images, plus a second eleven-frame
     * digit sheet for the level number on the ready screen.
     */
    private void loadOverlayImages() {
        try {
            // images for overlays
            readyImage = Image.createImage("/getready.png");
            tryAgainImage = Image.createImage("/tryagain.png");
            pauseImage = Image.createImage("/pause.png");
            gameOverImage = Image.createImage("/gameover.png");
            levelImage = Image.createImage("/level.png");

            levelDigits = new SpriteSheet();
            levelDigits.image = Image.createImage("/numbers2.png");
            levelDigits.frameWidth = levelDigits.image.getWidth() / 11;
            levelDigits.frameHeight = levelDigits.image.getHeight();
        } catch (Exception e) {
        }
    }

    /**
	 * Loads the images that are used for the game (cups, money, background etc.).
	 */
	public void loadImages() {
		// Any exception leaves loaded false, and paint then draws nothing. The barman and overlay
		// loaders catch their own errors, so their failures do not affect loaded.
		try {
			backgroundImage = Image.createImage("/backround.png");
			backgroundHeight = backgroundImage.getHeight();

			// Loading the beer stream.
			beerStream.image = Image.createImage("/beer_stream.png");
			// These are strip sheets: frameWidth is the image width divided by the number of
			// frames.
			beerStream.frames = new int[] { 0, 1 };
			beerStream.frameHeight = beerStream.image.getHeight();
			beerStream.frameWidth = beerStream.image.getWidth() / beerStream.frames.length;

			// Loading the speakers.
			leftSpeaker.image = Image.createImage("/left_speaker.png");
			leftSpeaker.frames = new int[] { 0, 1, 2, 3 };
			leftSpeaker.frameHeight = leftSpeaker.image.getHeight();
			leftSpeaker.frameWidth = leftSpeaker.image.getWidth() / leftSpeaker.frames.length;

			rightSpeaker.image = Image.createImage("/right_speaker.png");
			rightSpeaker.frames = new int[] { 0, 1, 2, 3 };
			rightSpeaker.frameHeight = rightSpeaker.image.getHeight();
			rightSpeaker.frameWidth = rightSpeaker.image.getWidth() / rightSpeaker.frames.length;

			theBoys.image = Image.createImage("/the_boys.png");
			theBoys.frames = new int[] { 0, 1, 2, 3 };
			theBoys.frameHeight = theBoys.image.getHeight();
			theBoys.frameWidth = theBoys.image.getWidth() / theBoys.frames.length;

			rightSpeaker.image = Image.createImage("/right_speaker.png");

			theBoys.image = Image.createImage("/the_boys.png");

			// Loading barman.
			loadBarmanImages();

			// Loading overlays.
			loadOverlayImages();

			// Loading the coins.
			coinImages[1] = Image.createImage("/money_cash.png");

			coinImages[0] = Image.createImage("/money_coins.png");

			// Loading score and life labels.
			digitSprites.image = Image.createImage("/numbers.png");
			barmanLifeIcon.image = Image.createImage("/barman_life.png");
			scoreLabel.image = Image.createImage("/score.png");
			lifeLabel.image = Image.createImage("/life.png");

			loaded = true;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

    /**
     * Draws numbers onto a specific position on the screen.
     *
     * @param g     The graphics object used to draw.
     * @param x     The x co-ordinate for the position.
     * @param y     The y co-ordinate for the position.
     * @param value The number to be drawn to the screen.
     * @param sheet The spritesheet that has the numbers.
     */
    private void drawNumber(Graphics g, int x, int y, int value, SpriteSheet sheet) {
        // Draws one digit for each character of value, from right to left. For 305 with frame
        // width w, the loop sets three cells: 5 at x + 2w, 0 at x + w and 3 at x.
        int digit;
        for (int i = ("" + value).length() - 1; i >= 0; i--) {
            digit = value % 10;
            // Cut the graphics object, then draw
            g.setClip(x + i * sheet.frameWidth, y, sheet.frameWidth, sheet.frameHeight);
            // The sheet is shifted left by digit frames so that frame digit lands in cell i, and
            // the clip hides the rest. For digit 5 in cell 2, the image starts at x - 3w.
            g.drawImage(sheet.image, x + (i - digit) * sheet.frameWidth, y, Graphics.LEFT | Graphics.TOP);

            value = value / 10;
        }
        // Restore graphics object clip to full screen
        g.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Main method to draw all graphics onto the screen.
     *
     * @param g     Graphics object used to draw to the screen.
     */
    protected void paint(Graphics g) {
        // Draws in layers: background, bonus band, cups, coins, customers together with the
        // barman, the state overlays, score and lives, and finally the pause screen.
        try {
            // Nothing is drawn unless run has marked the frame dirty, but the next step is still
            // queued below.
            if (loaded && dirty) {
                // background image to be drawn
                g.drawImage(backgroundImage, 0, 0, Graphics.LEFT | Graphics.TOP);

                // check for bonus animation
                if (bonusActive == 1) {
                    // draw animated speaker
                    g.setClip(0, 0, leftSpeaker.frameWidth, leftSpeaker.frameHeight);
                    // Each animated sprite is drawn by clipping to one frame's rectangle and
                    // shifting the sheet left by frame number times frameWidth, the same method
                    // drawNumber uses.
                    g.drawImage(leftSpeaker.image, 0 - leftSpeaker.frames[leftSpeakerFrame] * leftSpeaker.frameWidth,
                        0, Graphics.LEFT | Graphics.TOP);
                    // draw animated band
                    g.setClip(14, 0, theBoys.frameWidth, theBoys.frameHeight);
                    g.drawImage(theBoys.image, 14 - theBoys.frames[boysFrame] * theBoys.frameWidth, 0,
                        Graphics.LEFT | Graphics.TOP);
                    // draw animated speaker
                    g.setClip(91, 0, rightSpeaker.frameWidth, rightSpeaker.frameHeight);
                    g.drawImage(rightSpeaker.image, 91 - rightSpeaker.frames[rightSpeakerFrame]
                        * rightSpeaker.frameWidth, 0, Graphics.LEFT | Graphics.TOP);
                }

                // draw cups
                for (int i = 0; i < lanes; i++) {
                    // Only full, empty and breaking cups are drawn. CUP_ACTIVATING and CUP_HELD
                    // slots are never drawn as cups.
                    for (int j = 0; j < 10; j++) {
                        if (cupStates[i][j] != -1) {
                            switch (cupStates[i][j]) {
                                case CUP_FULL:
                                    g.setClip(cupPosX[i][j], cupRowY[i], cupSprites[0].frameWidth, cupSprites[0].frameHeight);
                                    g.drawImage(cupSprites[0].image, cupPosX[i][j], cupRowY[i], Graphics.LEFT | Graphics.TOP);
                                    break;
                                case CUP_EMPTY:
                                    g.setClip(cupPosX[i][j], cupRowY[i], cupSprites[1].frameWidth, cupSprites[1].frameHeight);
                                    g.drawImage(cupSprites[1].image, cupPosX[i][j], cupRowY[i], Graphics.LEFT | Graphics.TOP);
                                    break;
                                case CUP_FULL_BREAKING:
                                    // The full-cup break sheet is drawn 3 pixels higher than the
                                    // row's cup y.
                                    g.setClip(cupPosX[i][j], cupRowY[i] - 3, cupSprites[3].frameWidth, cupSprites[3].frameHeight);
                                    g.drawImage(cupSprites[3].image, cupPosX[i][j] - cupSprites[3].frames[cupFrame]
                                        * cupSprites[3].frameWidth, cupRowY[i] - 3, Graphics.LEFT | Graphics.TOP);
                                    break;
                                case CUP_EMPTY_BREAKING:
                                    g.setClip(cupPosX[i][j], cupRowY[i], cupSprites[4].frameWidth, cupSprites[4].frameHeight);
                                    g.drawImage(cupSprites[4].image, cupPosX[i][j] - cupSprites[4].frames[cupFrame]
                                        * cupSprites[4].frameWidth, cupRowY[i], Graphics.LEFT | Graphics.TOP);
                                    break;
                            }
                        }
                    }
                }

                // draw money
                g.setClip(0, 0, getWidth(), getHeight());
                // Coins are drawn without a clip, so the clip is reset to the full screen first.
                for (int lane = 0; lane < lanes; lane++) {
                    for (int coin = 0; coin < 5; coin++) {
                        if (coinStates[lane][coin] != -1) {
                            g.drawImage(coinImages[coinStates[lane][coin]], coinX[lane][coin], coinY[lane],
                                Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }

                // draw people
                for (int i = 0; i < lanes; i++) {
                    // Rows go from top to bottom, so sprites on lower rows cover the ones above.
                    for (int j = 0; j < 5; j++) {
                        // LEFT_BAR and -1 have no case, so customers who have left and
                        // unused seats are not drawn.
                        switch (customers[i][j].state) {
                            case WALKING:
                                g.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].waitSprite.frameWidth,
                                    customers[i][j].waitSprite.frameHeight);
                                g.drawImage(customers[i][j].waitSprite.image, customers[i][j].x, customers[i][j].y,
                                    Graphics.LEFT | Graphics.TOP);
                                break;
                            case WAITING:
                                g.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].waitSprite.frameWidth,
                                    customers[i][j].waitSprite.frameHeight);
                                g.drawImage(customers[i][j].waitSprite.image,
                                    customers[i][j].x
                                        - customers[i][j].waitSprite.frames[customers[i][j].frame]
                                        * customers[i][j].waitSprite.frameWidth, customers[i][j].y,
                                    Graphics.LEFT | Graphics.TOP);
                                break;
                            case PUSHED_BACK:
                                g.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].drinkSprite.frameWidth,
                                    customers[i][j].drinkSprite.frameHeight);
                                g.drawImage(customers[i][j].drinkSprite.image, customers[i][j].x, customers[i][j].y,
                                    Graphics.LEFT | Graphics.TOP);
                                break;
                            case DRINKING:
                                g.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].drinkSprite.frameWidth,
                                    customers[i][j].drinkSprite.frameHeight);
                                g.drawImage(customers[i][j].drinkSprite.image,
                                    customers[i][j].x - customers[i][j].drinkSprite.frames[customers[i][j].frame]
                                        * customers[i][j].drinkSprite.frameWidth, customers[i][j].y,
                                    Graphics.LEFT | Graphics.TOP);
                                break;
                            case DANCING:
                                g.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].danceSprite.frameWidth,
                                    customers[i][j].danceSprite.frameHeight);
                                g.drawImage(customers[i][j].danceSprite.image, customers[i][j].x
                                    - customers[i][j].danceSprite.frames[customers[i][j].frame]
                                    * customers[i][j].danceSprite.frameWidth, customers[i][j].y,
                                    Graphics.LEFT | Graphics.TOP);
                                break;
                        }

                        // Are we drawing the barman next to this person?
                        if (i == currentRow) {
                            // The barman is drawn after each of the five seats on his row, so the
                            // last draw lands above every customer on that row.
                            g.setClip(barmanX, barmanY, barmanSprites[action].frameWidth, barmanSprites[action].frameHeight);
                            g.drawImage(barmanSprites[action].image, barmanX
                                - barmanSprites[action].frames[frame] * barmanSprites[action].frameWidth, barmanY,
                                Graphics.LEFT | Graphics.TOP);
                            // Is he filling a beer? If so, animate the stream
                            if (freeSlot != -1 && state == LEVEL && action == BARMANFILL) {
                                // The stream appears only during LEVEL, while the barman is
                                // filling and a slot is reserved.
                                g.setClip(streamX[currentRow], streamY[currentRow], beerStream.frameWidth,
                                    beerStream.frameHeight);
                                g.drawImage(beerStream.image, streamX[currentRow] - beerStream.frameWidth
                                    * beerStream.frames[streamFrame], streamY[currentRow], Graphics.LEFT
                                    | Graphics.TOP);
                                // streamFrame steps on each of the five draws in one paint. With
                                // two frames, five steps flip it, so the visible stream alternates
                                // from one paint to the next.
                                streamFrame++;
                                streamFrame = streamFrame % beerStream.frames.length;
                            }
                        }
                    }
                }

                g.setClip(0, 0, getWidth(), getHeight());

                // Text
                g.setFont(font);
                // The three overlay states darken the screen with dotted black lines on every even
                // y, down to the background height.
                if (state == GETREADY || state == LOST_LIFE || state == GAME_OVER) {
                    // Darken the screen with dotted lines
                    g.setColor(0x000000);
                    g.setStrokeStyle(Graphics.DOTTED);
                    for (int k = 0; k < backgroundHeight / 2; k++) {
                        g.drawLine(0, k * 2, getWidth(), k * 2);
                    }
                    g.setStrokeStyle(Graphics.SOLID);
                    g.setColor(0xffffff);
                    switch (state) {
                        case GETREADY:
                            g.drawImage(readyImage, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER
                                | Graphics.TOP);
                            g.drawImage(levelImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                            // The level number is drawn 4 pixels to the right of the centred level
                            // image, using levelDigits.
                            drawNumber(g, getWidth() / 2 + levelImage.getWidth() / 2 + 4, getHeight() / 2, level,
                                levelDigits);
                            break;
                        case GAME_OVER:
                            g.drawImage(gameOverImage, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER
                                | Graphics.TOP);
                            break;
                        case LOST_LIFE:
                            g.drawImage(tryAgainImage, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER
                                | Graphics.TOP);
                            break;
                    }
                }

                // Draw score, level and lives
                g.drawImage(scoreLabel.image, 134, 6, Graphics.LEFT | Graphics.TOP);
                g.drawImage(lifeLabel.image, 133, 20, Graphics.LEFT | Graphics.TOP);
                // Score and level use the digit sheet. The level is drawn on the row of lifeLabel,
                // while lives are shown as icons along y 165.
                this.drawNumber(g, 141, 6, score, digitSprites);
                this.drawNumber(g, 144, 20, level, digitSprites);
                for (int i = 0; i < lives; i++) {
                    g.drawImage(barmanLifeIcon.image, 3 + i * barmanLifeIcon.frameWidth, 165, Graphics.LEFT
                        | Graphics.TOP);
                }
                g.setClip(0, 0, getWidth(), getHeight());

                // Paused?
                if (paused) {
                    g.setColor(0x000000);
                    g.setStrokeStyle(Graphics.DOTTED);
                    for (int i = 0; i < backgroundHeight / 2; i++) {
                        g.drawLine(0, i * 2, getWidth(), i * 2);
                    }
                    g.setStrokeStyle(Graphics.SOLID);
                    g.drawImage(pauseImage, getWidth() / 2, backgroundHeight / 2, Graphics.HCENTER | Graphics.TOP);
                }

                // Cleared only after a full draw. A Throwable skips this line, so the next paint
                // tries again.
                dirty = false;
            }
            // run() is queued with callSerially after every paint, so paint and run() together
            // form the game loop. This repeats even when nothing was drawn.
            display.callSerially(this);
        } catch (Throwable e) {
            // Even after a failed draw, the next run step is queued, so the loop keeps going.
            display.callSerially(this);
        }
    }

    /**
     * Handles key presses.
     *
     * @param keyCode
     */
    protected void keyPressed(final int keyCode) {
        // While paused, only GAME_C is handled, and it resumes the game.
        if (!paused) {
            // While not paused, KEY_NUM1 toggles the sound, stops whatever is playing and saves
            // the option at once. The same key code still goes through the game-action switch
            // below.
            if (keyCode == Canvas.KEY_NUM1) {
                // Toggle sound
                try {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                    }
                } catch (MediaException e) {
                }
                soundOn = !soundOn;
                this.saveOptions();
            }

            switch (this.getGameAction(keyCode)) {
                case Canvas.UP:
                    // move to the row above
                    if (!busy) {
                        // Moving up from row 0 wraps to row 2. The move takes effect only when the
                        // BARMANEFFECT animation ends in run.
                        selectedRow = currentRow;
                        selectedRow--;
                        if (selectedRow < 0) {
                            selectedRow = maxLane;
                        }
                        action = BARMANEFFECT;
                        actionTime = 0;
                        frame = 0;
                        busy = true;
                    }
                    break;
                case Canvas.LEFT:
                    // walk along the counter
                    if (!busy) {
                        // Walking is not busy. It lasts until the key is released or another move
                        // replaces it, and run changes the position.
                        action = BARMANWALK;
                        actionTime = 0;
                        frame = 0;
                    }
                    break;
                case Canvas.RIGHT:
                    // walk back to the tap
                    if (!busy) {
                        action = BARMANRETURN;
                        actionTime = 0;
                        frame = 0;
                    }
                    break;
                case Canvas.DOWN:
                    // move to the row below
                    if (!busy) {
                        // Row 2 plus one wraps to row 0 through the modulo.
                        selectedRow = currentRow;
                        selectedRow++;
                        selectedRow = selectedRow % lanes;
                        action = BARMANEFFECT;
                        actionTime = 0;
                        frame = 0;
                        busy = true;
                    }
                    break;
                case Canvas.FIRE:
                    // fill a beer
                    if (!busy) {
                        // Filling always starts from the tap: barmanX snaps back to laneEndX of the row
                        // even after walking.
                        action = BARMANTAP;
                        frame = 0;
                        barmanX = laneEndX[currentRow];
                        busy = true;
                    }
                    break;
                case Canvas.GAME_C:
                    // Pausing is possible only during LEVEL.
                    if (state == LEVEL) {
                        this.pause();
                    }
                    break;
                case Canvas.GAME_D:
                    // Saving is possible only during LEVEL with no busy action running, so the
                    // busy flag written to the save is false.
                    if ((state == LEVEL) && !busy) {
                        this.pause();
                        this.saveGame();
                        commandListener.commandAction(backToMenuCommand, this);
                    }
                    break;
            }
        } else {
            switch (this.getGameAction(keyCode)) {
                case Canvas.GAME_C:
                    this.resume();
                    break;
            }
        }
    }

    /**
     * Stops walking when the key is released.
     */
    protected void keyReleased(int keyCode) {
        // Releasing LEFT or RIGHT returns the barman to standing, unless a busy action such as a
        // fill is running.
        if (!paused) {
            switch (this.getGameAction(keyCode)) {
                case Canvas.LEFT:
                case Canvas.RIGHT:
                    if (!busy) {
                        frame = 0;
                        action = 0;
                    }
                    break;
            }
        }
    }

    /**
     * Advances the game by the time elapsed since the last frame.
     */
    public void run() {
        // One game step. It measures the elapsed time, updates what the current state needs,
        // checks for the end of the level and asks for a repaint. Any Throwable is swallowed so
        // the repaint still happens.
        try {
            // break frameUpdate jumps past the whole block, skipping the level-end dance code.
            // Only LEVEL_TO_LEVEL and GAME_OVER leave the switch with a plain break and reach that
            // code.
            frameUpdate: if (!paused) {
                long currentTime = System.currentTimeMillis(), elapsedTime;

                // Time since the last frame
                elapsedTime = currentTime - lastTime;
                // resume and startLevel also reset lastTime, so a pause or a level load is not
                // counted as elapsed time.
                lastTime = currentTime;

                switch (state) {
                    case LEVEL:
                        // The music is restarted whenever it is not playing, so it repeats for as
                        // long as the level runs.
                        if (players[P_MUSIC] != null && players[P_MUSIC].getState() != Player.STARTED) {
                            playMusic(P_MUSIC);
                        }

                        for (int i = 0; i < lanes; i++) {
                            for (int j = 0; j < 10; j++) {
                                if (cupStates[i][j] != -1) {
                                    switch (cupStates[i][j]) {
                                        case CUP_FULL:
                                            // Full cup slides towards the customers
                                            if (cupTimers[i][j] + elapsedTime >= cupStateDurations[CUP_FULL]) {
                                                // Each whole 10 ms step moves the cup one pixel: 3
                                                // ms carried plus 37 ms elapsed gives 4 pixels and
                                                // leaves a remainder of 0.
                                                int moveTimes = (int) ((cupTimers[i][j] + elapsedTime) / cupStateDurations[CUP_FULL]);
                                                // Limit the step to avoid jumps
                                                if (moveTimes > 5) {
                                                    // After a 120 ms frame the cup moves 5 pixels, not
                                                    // 12. The modulo below keeps only the leftover under
                                                    // 10 ms, so the time beyond five steps is dropped.
                                                    moveTimes = 5;
                                                }
                                                cupPosX[i][j] -= moveTimes;
                                                dirty = true;

                                                // Fell off the end of the counter
                                                if (cupPosX[i][j] <= 0) {
                                                    // A break ends the step at once with return. Later
                                                    // cups, the barman and the customers are left
                                                    // untouched, and the next step runs in LOST_CUP.
                                                    cupStates[i][j] = CUP_FULL_BREAKING;
                                                    state = LOST_CUP;
                                                    cupPosX[i][j] = 0;
                                                    cupFrame = 0;
                                                    hitRow = i;
                                                    hitColumn = j;
                                                    busy = true;
                                                    frame = 0;
                                                    this.repaint();
                                                    return;
                                                }
                                            }
                                            break;
                                        case CUP_EMPTY:
                                            // Empty cup slides back towards the barman
                                            if (cupTimers[i][j] + elapsedTime >= cupStateDurations[CUP_EMPTY]) {
                                                // Empty cups move right one pixel per 60 ms, capped
                                                // at 5 pixels per step like full cups.
                                                int moveTimes = (int) ((cupTimers[i][j] + elapsedTime) / cupStateDurations[CUP_EMPTY]);
                                                // Limit the step to avoid jumps
                                                if (moveTimes > 5) {
                                                    moveTimes = 5;
                                                }

                                                cupPosX[i][j] += moveTimes;
                                                dirty = true;

                                                // Reached the end of the counter while the barman is on another row
                                                if (cupPosX[i][j] >= laneEndX[i]) {
                                                    // On the barman's own row the cup is not broken
                                                    // here. updateCups catches it once it is just right
                                                    // of barmanX.
                                                    if (i != currentRow) {
                                                        cupStates[i][j] = CUP_EMPTY_BREAKING;
                                                        state = LOST_CUP;
                                                        cupFrame = 0;
                                                        hitRow = i;
                                                        hitColumn = j;
                                                        busy = true;
                                                        this.repaint();
                                                        return;
                                                    }
                                                }
                                            }
                                            break;
                                    }
                                    // The timer keeps only the remainder after whole steps, so
                                    // leftover time carries into the next frame. cupStateDurations
                                    // has seven entries, so every cup state from 0 up to CUP_HELD
                                    // (6) can index it. Free slots at -1 are skipped above.
                                    cupTimers[i][j] = (cupTimers[i][j] + elapsedTime)
                                        % cupStateDurations[cupStates[i][j]];
                                }
                            }
                        }

                        // Called both before and after the customer update, so cups and customers
                        // that meet in either phase react within the same step.
                        updateCups();

                        // Barman actions
                        if (action != 0) {
                            // Only one frame step is taken per call, however long the gap. The
                            // remainder is then taken modulo the duration of the action in force
                            // after the switch.
                            if (actionTime + elapsedTime > phaseDurations[action]) {
                                // frame change
                                frame++;
                                switch (action) {
                                    case BARMANTAP:
                                        if (frame >= barmanSprites[action].frames.length) {
                                            // Is there a slot for the new beer?
                                            freeSlot = findFreeSlot();
                                            // With all ten slots of the row taken, frame is
                                            // stepped back so the last tap frame holds and the
                                            // search repeats on every step. busy stays set until a
                                            // slot frees.
                                            if (freeSlot != -1) {
                                                frame = 0;
                                                cupFrame = 0;
                                                action = BARMANFILL;
                                                cupStates[currentRow][freeSlot] = CUP_ACTIVATING;
                                                break;
                                            }
                                            // No free slot, hold the last frame
                                            frame--;
                                        }
                                        break;
                                    case BARMANEFFECT:
                                        // Row change finished
                                        if (frame >= barmanSprites[action].frames.length) {
                                            // The row change puts the barman at the tap of the new
                                            // row, dropping any walking offset.
                                            frame = 0;
                                            action = 0;
                                            currentRow = selectedRow;
                                            barmanX = laneEndX[currentRow];
                                            barmanY = barmanRowY[currentRow];
                                            busy = false;
                                        }
                                        break;
                                    case BARMANWALK:
                                        frame = frame % barmanSprites[action].frames.length;
                                        // The distance is the built-up time divided by 20 ms, so a
                                        // 45 ms gap with 5 ms carried moves 2 pixels.
                                        barmanX -= (actionTime + elapsedTime) / phaseDurations[action];
                                        if (barmanX < 0) {
                                            barmanX = 0;
                                        }
                                        break;
                                    case BARMANRETURN:
                                        frame = frame % barmanSprites[action].frames.length;
                                        // The barman walks toward the tap at the same rate and
                                        // stops at laneEndX of the current row.
                                        barmanX += (actionTime + elapsedTime) / phaseDurations[action];
                                        if (barmanX > laneEndX[currentRow]) {
                                            barmanX = laneEndX[currentRow];
                                        }
                                        break;
                                    case BARMANDANCE:
                                        frame = frame % barmanSprites[action].frames.length;
                                        break;
                                    case BARMANFILL:
                                        // Filling done, turn back with the full cup
                                        if (frame >= barmanSprites[action].frames.length) {
                                            frame = 0;
                                            action = BARMANTURNBACK;
                                        }
                                        break;
                                    case BARMANTURNBACK:
                                        // Send the full cup along the counter
                                        if (frame >= barmanSprites[action].frames.length) {
                                            frame = 0;
                                            busy = false;
                                            action = 0;
                                            // The new cup starts at cupStartX, three pixels right
                                            // of the tap x, for example 118 on row 0. At 1 pixel
                                            // per 10 ms that gives about 1180 ms of travel before
                                            // it breaks at x 0, as long as frames stay under 50
                                            // ms.
                                            cupPosX[currentRow][freeSlot] = cupStartX[currentRow];
                                            cupStates[currentRow][freeSlot] = CUP_FULL;
                                            freeSlot = -1;
                                        }
                                        break;
                                    default:
                                        frame = 0;
                                        break;
                                }

                                // After TAP turns into FILL, the modulo uses FILL's 5 ms, the
                                // duration of the action now running.
                                actionTime = (actionTime + elapsedTime) % phaseDurations[action];
                                dirty = true;
                            } else {
                                // Time below the frame duration just builds up.
                                actionTime += elapsedTime;
                            }
                        }

                        // Customers
                        for (int i = 0; i < lanes; i++) {
                            // Seats with state -1 are unused this level and are skipped.
                            for (int j = 0; j < 5; j++) {
                                if (customers[i][j].state != -1) {
                                    switch (customers[i][j].state) {
                                        case WALKING:
                                            // Customer walks towards the barman
                                            if (customers[i][j].elapsed + elapsedTime >= customers[i][j].timings[WALKING]) {
                                                // Each step takes timings[WALKING] ms of built-up
                                                // time. The x position grows by the number of whole
                                                // steps, but remaining drops by only one per frame. With
                                                // 100 ms steps, 250 ms moves 2 pixels and counts as
                                                // one step.
                                                customers[i][j].x += (customers[i][j].elapsed + elapsedTime)
                                                    / customers[i][j].timings[WALKING];

                                                // Reached the end of the counter: a life is lost
                                                if (customers[i][j].x >= laneEndX[i] - customers[i][j].waitSprite.frameWidth) {
                                                    // A customer reaching the barman's end skips the
                                                    // break animation: hitRow stays -1, so LOST_CUP goes
                                                    // straight to the pardon.
                                                    state = LOST_CUP;
                                                    action = BARMANPARDON;
                                                    frame = 0;
                                                    busy = true;
                                                    this.repaint();
                                                    return;

                                                }

                                                customers[i][j].remaining--;
                                                if (customers[i][j].remaining < 0) {
                                                    // remaining starts at durations[row][WALKING] = 5, and the
                                                    // test is below zero. After six walking steps the
                                                    // customer stops and plays the waiting animation.
                                                    customers[i][j].state = WAITING;
                                                    customers[i][j].remaining = durations[i][WAITING];
                                                    customers[i][j].frame = 0;
                                                }

                                                dirty = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + elapsedTime)
                                                % customers[i][j].timings[customers[i][j].state];
                                            break;

                                        // Each full loop of the waiting frames takes one from
                                        // remaining. Starting from durations[row][WAITING], the
                                        // customer waits 3, 4 or 5 loops on rows 0, 1 and 2 before
                                        // walking again.
                                        case WAITING:
                                            // Customer waits in place
                                            if (customers[i][j].elapsed + elapsedTime >= customers[i][j].timings[WAITING]) {
                                                // frame advances by one per step, so a long gap does
                                                // not skip any wait frames.
                                                customers[i][j].frame++;
                                                if (customers[i][j].frame >= customers[i][j].waitSprite.frames.length) {
                                                    customers[i][j].remaining--;
                                                    customers[i][j].frame = 0;
                                                    if (customers[i][j].remaining < 0) {
                                                        customers[i][j].state = WALKING;
                                                        customers[i][j].remaining = durations[i][WALKING];
                                                    }
                                                }

                                                dirty = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + elapsedTime)
                                                % customers[i][j].timings[customers[i][j].state];
                                            break;

                                        case PUSHED_BACK:
                                            // Customer is pushed back by the cup
                                            if (customers[i][j].elapsed + elapsedTime >= customers[i][j].timings[PUSHED_BACK]) {
                                                // The customer is pushed back one pixel per
                                                // timings[PUSHED_BACK] ms. In this state, remaining
                                                // counts pixels rather than frames.
                                                customers[i][j].x -= (customers[i][j].elapsed + elapsedTime) / customers[i][j].timings[PUSHED_BACK];
                                                if (customers[i][j].x < 0) {
                                                    // Pushed out of the bar
                                                    customers[i][j].state = LEFT_BAR;
                                                    // The held cup's slot is freed rather than sent back
                                                    // as an empty cup.
                                                    cupStates[i][customers[i][j].cupIndex] = -1;
                                                    // nextInt() may be negative, so the remainder lies
                                                    // in -2..2. abs maps it to 0..2, which is always a
                                                    // valid extraDelays index.
                                                    customers[i][j].delayIndex = Math.abs(offsetRandom.nextInt() % extraDelays.length);
                                                    // Points are scored only when a pushed customer
                                                    // leaves the bar. A customer who starts drinking
                                                    // instead earns nothing here.
                                                    score += customers[i][j].points;
                                                } else {
                                                    customers[i][j].remaining -= (customers[i][j].elapsed + elapsedTime) / customers[i][j].timings[PUSHED_BACK];
                                                    if (customers[i][j].remaining < 0) {
                                                        // Starting from durations[row][PUSHED_BACK] = 36, a
                                                        // customer drinks after being pushed 37 pixels or
                                                        // more without leaving. One starting at x 20 leaves
                                                        // instead after 21 pixels.
                                                        customers[i][j].state = DRINKING;
                                                        customers[i][j].remaining = durations[i][DRINKING];
                                                        customers[i][j].frame = 0;
                                                    }
                                                }

                                                dirty = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + elapsedTime)
                                                % customers[i][j].timings[customers[i][j].state];
                                            break;

                                        case DRINKING:
                                            // Customer drinks
                                            if (customers[i][j].elapsed + elapsedTime >= customers[i][j].timings[DRINKING]) {
                                                // The drink animation steps every
                                                // timings[DRINKING] ms. After its last frame the
                                                // customer walks again, and his held cup becomes an
                                                // empty cup at his x, heading back along the
                                                // counter.
                                                customers[i][j].frame++;
                                                if (customers[i][j].frame >= customers[i][j].drinkSprite.frames.length) {
                                                    // Done drinking: send the empty cup back
                                                    customers[i][j].state = WALKING;
                                                    customers[i][j].remaining = durations[i][WALKING];
                                                    // The cup index saved when the cup was caught turns
                                                    // that same slot into the returning empty cup.
                                                    cupStates[i][customers[i][j].cupIndex] = CUP_EMPTY;
                                                    cupPosX[i][customers[i][j].cupIndex] = customers[i][j].x;

                                                    // 50% chance of leaving money
                                                    if (dropRandom.nextInt() % 2 == 0) {
                                                        int newSlot = findFreeCoinSlot(i);
                                                        if (newSlot != -1) {
                                                            coinX[i][newSlot] = customers[i][j].x;
                                                            // abs maps the remainder -1, 0 or 1 to 0 or 1, which
                                                            // picks the coin kind.
                                                            coinStates[i][newSlot] = Math.abs(dropRandom.nextInt() % 2);
                                                        }
                                                    }
                                                }
                                                dirty = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + elapsedTime)
                                                % customers[i][j].timings[customers[i][j].state];
                                            break;

                                        // A customer who left waits timings[LEFT_BAR]
                                        // plus the chosen offset, that is 6000, 8000 or 10000 ms,
                                        // then reenters at x 0. The modulo in the else branch uses
                                        // the same sum, so the timer only grows until the wait is
                                        // over.
                                        case LEFT_BAR:
                                            // Customer is out, comes back after a delay
                                           if (customers[i][j].elapsed + elapsedTime >= customers[i][j].timings[LEFT_BAR]
                                                + extraDelays[customers[i][j].delayIndex]) {
                                                // elapsed is reset, so any time past the wait is
                                                // discarded. frame is left as it is, which the
                                                // drawing of WALKING does not use.
                                                customers[i][j].state = WALKING;
                                                customers[i][j].x = 0;
                                                customers[i][j].remaining = durations[i][WALKING];
                                                customers[i][j].elapsed = 0;
                                                dirty = true;
                                            } else {
                                                customers[i][j].elapsed = 
                                                    (customers[i][j].elapsed + elapsedTime) % 
                                                    (customers[i][j].timings[customers[i][j].state] 
                                                     + extraDelays[customers[i][j].delayIndex]);
                                            }
                                            
                                            break;
                                            
                                        case DANCING:
                                            // Dancing during the bonus
                                            if (customers[i][j].elapsed + elapsedTime >= customers[i][j].timings[DANCING]) {
                                                // Unlike the other states, DANCING loops its frames
                                                // with a modulo and has no end of its own. The bonus
                                                // timer below ends it.
                                                customers[i][j].frame++;
                                                customers[i][j].frame = customers[i][j].frame
                                                    % customers[i][j].danceSprite.frames.length;
                                                dirty = true;
                                            }
                                            
                                            customers[i][j].elapsed += elapsedTime;
                                            customers[i][j].elapsed = customers[i][j].elapsed
                                                % customers[i][j].timings[DANCING];
                                            break;
                                    }
                                }
                            }
                        }

                        updateCups();

                        // The barman picks up money in front of him
                        for (int c = 0; c < 5; c++) {
                            // A coin is picked up when it lies between 0 and one frame width to
                            // the right of barmanX on his row, so a walking barman collects coins
                            // as he reaches them.
                            if (coinStates[currentRow][c] != -1) {
                                if (coinX[currentRow][c] - barmanX <= barmanSprites[action].frameWidth
                                    && coinX[currentRow][c] - barmanX >= 0) {
                                    score += coinValues[coinStates[currentRow][c]];
                                    coinStates[currentRow][c] = -1;

                                    // Dancing bonus
                                    if (bonusActive == 0) {
                                        // A pickup starts a bonus only if none is running. A
                                        // second coin during the bonus just adds to the score.
                                        bonusActive = 1;
                                        for (int i = 0; i < lanes; i++) {
                                            for (int j = 0; j < 5; j++) {
                                                if (customers[i][j].state == WAITING
                                                    || customers[i][j].state == WALKING) {
                                                    // nextInt() % 2 is 0 for about half the draws, so
                                                    // roughly half the walking or waiting customers
                                                    // start dancing.
                                                    if (random.nextInt() % chanceDivisor == 0) {
                                                        customers[i][j].state = DANCING;
                                                        customers[i][j].frame = 0;
                                                    }
                                                }
                                            }
                                        }
                                    }
                                }
                            }
                        }

                        // The speakers and band step one frame when the carried time reaches 500
                        // ms.
                        if (bonusActive != 0) {
                            // Animate the speakers and band
                            if (bonusTimer + elapsedTime >= bonusStep) {
                                leftSpeakerFrame++;
                                rightSpeakerFrame++;
                                boysFrame++;
                                leftSpeakerFrame %= leftSpeaker.frames.length;
                                rightSpeakerFrame %= rightSpeaker.frames.length;
                                boysFrame %= theBoys.frames.length;
                            }
                            bonusTimer += elapsedTime;
                            bonusTimer = bonusTimer % bonusStep;

                            bonusElapsed += elapsedTime;

                            // bonusDuration 16000 with bonusStep 500 allows at most 32 animation
                            // steps. Dancers return to WAITING with their remaining count
                            // unchanged.
                            if (bonusElapsed >= bonusDuration) {
                                // Bonus over: dancers go back to waiting
                                bonusElapsed = 0;
                                bonusTimer = 0;
                                bonusActive = 0;

                                for (int i = 0; i < lanes; i++) {
                                    for (int j = 0; j < 5; j++) {
                                        if (customers[i][j].state == DANCING) {
                                            customers[i][j].frame = 0;
                                            customers[i][j].state = WAITING;
                                        }
                                    }
                                }
                            }
                        }

                        // The LEVEL step ends here and skips the dance timing below.
                        break frameUpdate;

                    case LOST_CUP:
                        // The music is stopped on every LOST_CUP step, not only on the first.
                        try {
                            if (players[P_MUSIC] != null) {
                                players[P_MUSIC].stop();
                            }
                        } catch (MediaException e1) {
  
                        }

                        // Animate the breaking cup
                        if (hitRow != -1 && hitColumn != -1) {
                            // The breaking cup advances one frame per 100 ms from cupStateDurations:
                            // 7 frames for a full cup and 5 for an empty one. Then the slot is
                            // freed and the pardon starts.
                            switch (cupStates[hitRow][hitColumn]) {
                                case CUP_FULL_BREAKING:
                                    if (cupTimers[hitRow][hitColumn] + elapsedTime >= cupStateDurations[CUP_FULL_BREAKING]) {
                                        cupFrame++;
                                        if (cupFrame >= cupFrameCounts[CUP_FULL_BREAKING]) {
                                            cupFrame = 0;
                                            cupStates[hitRow][hitColumn] = -1;
                                            hitRow = -1;
                                            hitColumn = -1;
                                            action = BARMANPARDON;
                                            frame = 0;
                                        }
                                    }
                                    break;
                                case CUP_EMPTY_BREAKING:
                                    if (cupTimers[hitRow][hitColumn] + elapsedTime >= cupStateDurations[CUP_EMPTY_BREAKING]) {
                                        cupFrame++;
                                        if (cupFrame >= cupFrameCounts[CUP_EMPTY_BREAKING]) {
                                            cupFrame = 0;
                                            cupStates[hitRow][hitColumn] = -1;
                                            hitRow = -1;
                                            hitColumn = -1;
                                            action = BARMANPARDON;
                                            frame = 0;
                                        }
                                    }
                                    break;

                            }

                            // The timer is updated only while the cup is still breaking, since a
                            // freed slot at -1 cannot index cupStateDurations.
                            if (hitRow != -1 && hitColumn != -1) {
                                cupTimers[hitRow][hitColumn] = (cupTimers[hitRow][hitColumn] + elapsedTime)
                                    % cupStateDurations[cupStates[hitRow][hitColumn]];
                            }
                        }

                        // Action time keeps running for whatever action was active when the cup
                        // broke, but only BARMANPARDON is stepped.
                        if (actionTime + elapsedTime > phaseDurations[action]) {
                            switch (action) {
                                case BARMANPARDON:
                                    // The lost-life sound starts at the first pardon step, and it
                                    // is restarted whenever it is not playing until the pardon
                                    // ends.
                                    if (players[P_SFX] != null && players[P_SFX].getState() != Player.STARTED) {                                        
                                        playMusic(P_SFX);
                                    }
                                    frame++;
                                    if (frame >= barmanSprites[action].frames.length) {
                                        frame = 0;
                                        // Ten pardon frames at over 200 ms each take a little over
                                        // 2 seconds. With one life left, the game goes to
                                        // GAME_OVER instead of LOST_LIFE.
                                        if (lives > 1) {
                                            state = LOST_LIFE;
                                        } else {
                                            state = GAME_OVER;
                                        }
                                    }
                                    break;
                            }

                            actionTime = (actionTime + elapsedTime) % phaseDurations[action];
                            dirty = true;
                        } else {
                            actionTime += elapsedTime;
                        }
                        break frameUpdate;
                    case GETREADY:
                        // The ready screen only counts stateTime up to 1000 ms.
                        stateTime += elapsedTime;
                        if (stateTime >= 1000) {
                            stateTime = 0;
                            state = LEVEL;
                            busy = false;
                        }
                        break frameUpdate;
                    case LEVEL_TO_LEVEL:
                        // A plain break here reaches the dance timing after the switch.
                        break;
                    case GAME_OVER:
                        stateTime += elapsedTime;
                        if (stateTime >= 1000) {
                            stateTime = 0;
                            this.loseLife();
                            this.repaint();
                            return;
                        }
                        // GAME_OVER also leaves with a plain break, so its steps pass through the
                        // dance timing too, which acts only on BARMANDANCE.
                        break;
                    case LOST_LIFE:
                        stateTime += elapsedTime;
                        if (stateTime >= 1000) {
                            stateTime = 0;
                            this.loseLife();
                            this.repaint();
                            return;
                        }
                        break frameUpdate;

                    default:
                        // run's own catch takes this throw, so an unknown state only skips the
                        // step.
                        throw new RuntimeException("Invalid run() state");
                }

                // Level finished: the barman dances, then the next level starts
                if (actionTime + elapsedTime > phaseDurations[action]) {
                    switch (action) {
                        // Stops the level music and starts the level-end tune, then steps the
                        // dance every 300 ms. After seven frames, nextLevel starts the next level
                        // at GETREADY.
                        case BARMANDANCE:
                            try {
                                if (players[P_MUSIC] != null) {
                                    players[P_MUSIC].stop();
                                }
                            } catch (MediaException e1) {
                            }

                            if (players[P_FINAL] != null && players[P_FINAL].getState() != Player.STARTED) {

                                playMusic(P_FINAL);
                            }

                            frame++;
                            if (frame >= barmanSprites[action].frames.length) {
                                frame = 0;
                                this.nextLevel();
                                this.repaint();
                                return;
                            }
                            break;
                    }

                    actionTime = (actionTime + elapsedTime) % phaseDurations[action];
                    dirty = true;
                } else {
                    actionTime += elapsedTime;
                }
            }

            // This check runs on every call, paused or not, in every state except LEVEL_TO_LEVEL.
            if (state != LEVEL_TO_LEVEL) {
                // Let's see if all the people have left already
                boolean noCustomers = true;
                // A seat counts as occupied unless it is unused (-1) or has left the bar.
                // Customers waiting to return count as gone, so the level ends when all have left
                // at the same moment.
                for (int i = 0; i < lanes && noCustomers; i++) {
                    for (int j = 0; j < 5; j++) {
                        if (customers[i][j].state != -1 && customers[i][j].state != LEFT_BAR) {
                            noCustomers = false;
                        }
                    }
                }
                if (noCustomers) {
                    // The switch to LEVEL_TO_LEVEL blocks input and starts the dance. actionTime
                    // carries over from the previous action.
                    action = BARMANDANCE;
                    frame = 0;
                    busy = true;
                    state = LEVEL_TO_LEVEL;
                }
            }
        } catch (Throwable t) {
        }

        // repaint leads to paint, which queues the next run and so closes the loop.
        this.repaint();
    }

    /**
     * Returns the nearest customer on the row to the left of the cup who can take it, or -1 if none.
     */
    private int findCustomer(int row, int slot) {
        // nearestX starts below any int, so the first qualifying customer always replaces it.
        int nearestX = Integer.MIN_VALUE;
        int candidate = -1;

        // Only WALKING and WAITING customers to the left of the cup qualify, and the one with
        // the largest x wins. With customers at 10 and 40 and a cup at 80, the one at 40 is
        // chosen. Pushed back, drinking or dancing customers let cups pass.
        for (int i = 0; i < 5; i++) {
            if ((customers[row][i].state == WALKING || customers[row][i].state == WAITING)
                && customers[row][i].x < cupPosX[row][slot] && customers[row][i].x > nearestX) {
                nearestX = customers[row][i].x;
                candidate = i;
            }
        }
        return candidate;
    }

    /**
     * Lets customers catch full cups and the barman catch returning empty cups.
     */
    private void updateCups() {
        // Checks every row for full cups, but only currentRow for empty ones.
        for (int i = 0; i < lanes; i++) {
            for (int j = 0; j < 10; j++) {
                if (cupStates[i][j] == CUP_FULL) {
                    int candidate = findCustomer(i, j);
                    if (candidate != -1) {
                        // A cup is caught once it is closer than the customer's wait frame width:
                        // a cup at 80, a customer at 60 and a 24-pixel frame give 20 < 24.
                        if (cupPosX[i][j] - customers[i][candidate].x < customers[i][candidate].waitSprite.frameWidth) {
                            // Because the customer becomes PUSHED_BACK at once, a later cup in the
                            // same pass cannot pick him as well.
                            customers[i][candidate].state = PUSHED_BACK;
                            customers[i][candidate].frame = 0;
                            customers[i][candidate].remaining = durations[i][PUSHED_BACK];
                            customers[i][candidate].cupIndex = j;
                            // CUP_HELD keeps the slot taken without drawing or moving the cup.
                            // cupIndex records the slot so the customer can later free it or turn
                            // it into the empty cup.
                            cupStates[i][j] = CUP_HELD;
                        }
                    }
                }
            }
        }

        // The barman catches empty cups on his row
        for (int i = 0; i < 10; i++) {
            if (cupStates[currentRow][i] == CUP_EMPTY) {
                // The reach is the frame width of the barman's current action sheet, so it changes
                // with what he is doing. The cup must be strictly right of barmanX.
                if (cupPosX[currentRow][i] - barmanX < barmanSprites[action].frameWidth
                    && cupPosX[currentRow][i] - barmanX > 0) {
                    cupStates[currentRow][i] = -1;
                    score += bonusPoints;
                }
            }
        }
    }

    /**
     * Returns the first free cup slot on the current row, or -1 if none available.
     */
    private int findFreeSlot() {
        // Searches only currentRow, because the barman always fills on his own row.
        for (int i = 0; i < 10; i++) {
            if (cupStates[currentRow][i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Returns the 0-4 number of the first free coin slot on the lane, or -1 if none available.
     */
    private int findFreeCoinSlot(int lane) {
        // Each row holds at most five coins, and a drop is skipped when all five slots are taken.
        for (int i = 0; i < 5; i++) {
            if (coinStates[lane][i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /** Pause method of the game. */
    public void pause() {
        // Stops only the music player. The lost-life and level-end tunes keep playing if they have
        // started.
        try {
            if (players[P_MUSIC] != null) {
                players[P_MUSIC].stop();
            }
        } catch (MediaException e1) {
            e1.printStackTrace();
        }

        dirty = true;
        paused = true;
    }

    /** Resumes the game. */
    public void resume() {
        paused = false;
        dirty = true;
        // Resetting lastTime makes the next step's elapsed time count from the resume, not from
        // before the pause.
        lastTime = System.currentTimeMillis();
    }

    /** Initiates a new game. */
    public void newGame() {
        // level starts at 0 because nextLevel increments it to 1 before calling startLevel.
        score = 0;
        lives = 3;
        level = 0;

        this.nextLevel();
    }

    /** Initiates the next level of the game. */
    public void nextLevel() {
        level++;
        startLevel();
    }

    /** Starts the current level. */
    public void startLevel() {
        // Resets the barman, customers, cups, coins and bonus but keeps score, lives and level.
        // The barman starts busy on the middle row and stays busy until GETREADY ends.
        state = GETREADY;
        stateTime = 0;
        pendingIndex = -1;
        paused = false;
        lastTime = System.currentTimeMillis();
        dirty = true;

        // barman
        action = 0;
        currentRow = midLane;
        actionTime = 0;

        barmanX = laneEndX[currentRow];
        barmanY = barmanRowY[currentRow];

        frame = 0;
        busy = true;

        // People
        // LEVELS: 1-indexed
        if (level <= levelTable.length) {
            // level is 1-based: level 3 takes {2, 2, 3}, and from level 9 on every row gets 4.
            levelRow = levelTable[level - 1];
        } else {
            // Level array too small, reuse final value
            levelRow = levelTable[levelTable.length - 1];
        }

        // 5 customers for each lane
        for (int i = 0; i < lanes; i++) {
            for (int j = 0; j < 5; j++) {
                // Only the first levelRow[i] seats are used. The table never asks for more than 4,
                // so seat 4 of each row stays at -1.
                if (j < levelRow[i]) {
                    customers[i][j].elapsed = 0;
                    customers[i][j].state = WALKING;
                    customers[i][j].remaining = durations[i][customers[i][j].state];
                    // Customers start 10 pixels apart, at 0, 10, 20 and 30.
                    customers[i][j].x = j * 10;
                    customers[i][j].y = rowY[i];
                } else {
                    customers[i][j].state = -1;
                }
            }
        }

        // Cups
        for (int i = 0; i < lanes; i++) {
            // 10 slots
            for (int j = 0; j < 10; j++) {
                // All cups start free and parked at the row's start x.
                cupStates[i][j] = -1;
                cupTimers[i][j] = 0;
                cupPosX[i][j] = cupStartX[i];
            }
            cupRowY[i] = laneY[i];
        }

        // Stays -1 until a fill or a break sets it to 0, before paint uses it.
        cupFrame = -1;
        freeSlot = -1;

        hitRow = -1;
        hitColumn = -1;

        // Money, reset the previous money
        for (int i = 0; i < lanes; i++) {
            for (int j = 0; j < 5; j++) {
                coinX[i][j] = -1;
                coinStates[i][j] = -1;
            }
        }

        // Reloads the sound option at each level start. loadGame reaches this through startLevel
        // as well.
        this.loadOptions();

        // Bonus
        bonusActive = 0;
        bonusTimer = 0;
        bonusElapsed = 0;
    }

    /**
     * Takes a life; ends the game when none are left, otherwise restarts the level.
     */
    private void loseLife() {
        // Called after 1000 ms in LOST_LIFE or GAME_OVER.
        lives--;
        if (0 == lives) {
            // At zero lives the saved game is removed, so it cannot be resumed.
            this.deleteRecordStore("save");
            commandListener.commandAction(gameOverCommand, this);
        } else {
            this.startLevel();
        }
    }

    /**
     * Returns the high score rank the current score reaches, or -1 if none.
     */
    public int findHighscoreRank() {
        // A score of zero or less never ranks.
        if (score <= 0) {
            return -1;
        }
        for (int p = 0; p < highscoreScores.length; p++) {
            // The first entry strictly below the score wins, so ties rank below: scores {900, 500,
            // 0, 0, 0} and a score of 500 give rank 2.
            if (highscoreScores[p] < score) {
                return p;
            }
        }
        return -1;
    }

    /**
     * Inserts the current score with the given name at the given rank and saves the high scores.
     */
    public void insertHighscore(int rank, String name) {
        // Shift lower entries down
        for (int i = highscoreScores.length - 1; i > rank; i--) {
            // Entries from rank downward shift one place and the last is dropped: inserting at
            // rank 1 moves entry 3 to 4, 2 to 3 and 1 to 2. rank must lie from 0 to 4.
            highscoreNames[i] = highscoreNames[i - 1];
            highscoreScores[i] = highscoreScores[i - 1];
        }

        highscoreScores[rank] = score;
        highscoreNames[rank] = name;

        this.saveHighscores();
    }

    /** Load high scores. Returns true if successful. */
    public boolean loadHighscores() {
        try {
            // Opens without creating, so a missing store throws and lands in the catch.
            RecordStore rs = RecordStore.openRecordStore("highscore", false);
            try {
                // Entries are read from the last index to the first, the same order in which
                // saveHighscores writes them.
                int p = highscoreNames.length - 1;
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                try {
                    while (p >= 0) {
                        // High scorer's name
                        byte names[] = new byte[dis.readInt()];
                        dis.readFully(names);
                        // The name is decoded with the platform default charset, matching getBytes
                        // in saveHighscores on the same device.
                        highscoreNames[p] = new String(names);

                        // High scorer's score
                        highscoreScores[p] = dis.readInt();

                        p--;
                    }
                } finally {
                    try {
                        dis.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
            return true;
        } catch (Exception e) {
            // On any failure the store is deleted and false is returned. Entries already read
            // before the failure keep their new values.
            this.deleteRecordStore("highscore");
            return false;
        }
    }

    /** Saves the high scores. */
    public void saveHighscores() {
        // The store is deleted and recreated so that the single record added below gets record ID
        // 1, the ID the loaders read.
        this.deleteRecordStore("highscore");

        try {
            RecordStore rs = RecordStore.openRecordStore("highscore", true);
            try {
                int p = highscoreNames.length - 1;
                ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
                try {
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        while (p >= 0) {
                            // Each entry is written as the name length, the name bytes and the
                            // score.
                            byte[] sb = highscoreNames[p].getBytes();
                            dos.writeInt(sb.length);
                            dos.write(sb);
                            dos.writeInt(highscoreScores[p]);
                            p--;
                        }

                        dos.flush();
                        byte[] sb = baos.toByteArray();
                        rs.addRecord(sb, 0, sb.length);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException ioe) {
                        }
                        // Setting baos to null keeps the outer finally from closing it a second
                        // time. That close runs only if creating dos failed.
                        baos = null;
                    }
                } finally {
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            this.deleteRecordStore("highscore");
        }
    }

    /** Loads the saved game. Returns true if successful. */
    public boolean loadGame() {
        this.loadOptions();
        try {
            // Reads the fields in exactly the order saveGame writes them, so any change to one
            // method must be mirrored in the other.
            RecordStore rs = RecordStore.openRecordStore("save", false);
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                try {
                    score = dis.readInt();
                    lives = dis.readInt();
                    level = dis.readInt();
                    // startLevel first resets everything for the saved level, and then the saved
                    // barman, customers, cups and coins overwrite it. state stays GETREADY, and
                    // the end of that state sets busy to false.
                    this.startLevel();

                    // Barman
                    action = dis.readInt();
                    currentRow = dis.readInt();
                    actionTime = dis.readLong();
                    barmanX = dis.readInt();
                    barmanY = dis.readInt();
                    busy = dis.readBoolean();
                    pendingIndex = dis.readInt();

                    for (int i = 0; i < lanes; i++) {
                        // 5 customers for each lane
                        for (int j = 0; j < 5; j++) {
                            // Each customer's eight values are read back into the existing
                            // GameState objects, whose sprites, timings and points stay as the
                            // constructor set them.
                            customers[i][j].elapsed = dis.readLong();
                            customers[i][j].state = dis.readInt();
                            customers[i][j].remaining = dis.readInt();
                            customers[i][j].x = dis.readInt();
                            customers[i][j].y = dis.readInt();
                            customers[i][j].frame = dis.readInt();
                            customers[i][j].cupIndex = dis.readInt();
                            customers[i][j].delayIndex = dis.readInt();

                        }
                    }

                    // For cups
                    for (int i = 0; i < lanes; i++) {
                        // 10 slots
                        for (int j = 0; j < 10; j++) {
                            cupStates[i][j] = dis.readInt();
                            cupTimers[i][j] = dis.readLong();
                            cupPosX[i][j] = dis.readInt();
                        }
                    }
                    cupFrame = dis.readInt();
                    freeSlot = dis.readInt();

                    hitRow = dis.readInt();
                    hitColumn = dis.readInt();

                    // For the moneys
                    for (int i = 0; i < lanes; i++) {
                        for (int j = 0; j < 5; j++) {
                            coinX[i][j] = dis.readInt();
                            coinStates[i][j] = dis.readInt();
                        }
                    }

                } finally {
                    try {
                        dis.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            // A missing or short record starts a fresh game and removes the store.
            this.newGame();
            this.deleteRecordStore("save");

            return false;
        }
        // A loaded game starts paused, so it continues only after GAME_C.
        paused = true;

        return true;
    }

    /** Saves the current game. */
    public void saveGame() {
        // Deleting first lets the new record take ID 1.
        this.deleteRecordStore("save");
        this.saveOptions();

        try {
            RecordStore rs = RecordStore.openRecordStore("save", true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(256);
                try {
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        // The order is score, lives, level, the barman fields, eight values per
                        // customer, each cup's state, timer and x, cupFrame, freeSlot, the hit cup
                        // and each coin. state and the bonus are not written; startLevel sets them
                        // on load.
                        dos.writeInt(score);
                        dos.writeInt(lives);
                        dos.writeInt(level);
                        // Barman
                        dos.writeInt(action);
                        dos.writeInt(currentRow);
                        dos.writeLong(actionTime);
                        dos.writeInt(barmanX);
                        dos.writeInt(barmanY);
                        dos.writeBoolean(busy);
                        dos.writeInt(pendingIndex);

                        // People
                        for (int i = 0; i < lanes; i++) {
                            // 5 customers for each lane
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
                        }

                        // Cups, 10 wide
                        for (int i = 0; i < lanes; i++) {
                            for (int j = 0; j < 10; j++) {
                                dos.writeInt(cupStates[i][j]);
                                dos.writeLong(cupTimers[i][j]);
                                dos.writeInt(cupPosX[i][j]);
                            }
                        }
                        dos.writeInt(cupFrame);
                        dos.writeInt(freeSlot);

                        dos.writeInt(hitRow);
                        dos.writeInt(hitColumn);
                        for (int i = 0; i < lanes; i++) {
                            for (int j = 0; j < 5; j++) {
                                dos.writeInt(coinX[i][j]);
                                dos.writeInt(coinStates[i][j]);

                            }
                        }
                        dos.flush();
                        byte[] sb = baos.toByteArray();
                        rs.addRecord(sb, 0, sb.length);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                        baos = null;
                    }
                } finally {
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException ioe) {
                            // ignore
                        }
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            this.deleteRecordStore("save");
        }
    }

    /** Load options data. Fails silently. */
    public void loadOptions() {
        try {
            // Reads one boolean. On failure the store is deleted and soundOn keeps its value.
            RecordStore rs = RecordStore.openRecordStore("options", false);
            try {
                DataInputStream dis = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                try {
                    soundOn = dis.readBoolean();
                } finally {
                    try {
                        dis.close();
                    } catch (IOException ioe) {
                        // ignore
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            this.deleteRecordStore("options");
        }
    }

    /** Saves game options; currently only the sound setting. */
    public void saveOptions() {
        // Uses the same delete-then-add pattern, so the option is stored as record 1.
        this.deleteRecordStore("options");
        try {
            RecordStore rs = RecordStore.openRecordStore("options", true);
            try {
                ByteArrayOutputStream baos = new ByteArrayOutputStream(64);
                try {
                    DataOutputStream dos = new DataOutputStream(baos);
                    try {
                        dos.writeBoolean(soundOn);
                        dos.flush();
                        byte[] sb = baos.toByteArray();
                        rs.addRecord(sb, 0, sb.length);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException ioe) {
                        }
                        baos = null;
                    }
                } finally {
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException ioe) {
                        }
                    }
                }
            } finally {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
            this.deleteRecordStore("options");
        }
    }

    /**
     * Errors are ignored, including a store that does not exist.
     */
    private void deleteRecordStore(String storename) {
        try {
            RecordStore.deleteRecordStore(storename);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Sets the listener that receives the game over and back to menu commands.
     */
    public void setCommandListener(CommandListener cl) {
        commandListener = cl;
    }

    /**
     * An exception here leaves the slot null, and each caller checks its slot before calling
     * playMusic.
     */
    private void loadPlayer(int playerSlot, String filename) {
        try {
            InputStream is = this.getClass().getResourceAsStream(filename);

            players[playerSlot] = Manager.createPlayer(is, "audio/midi");
        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Loads the music and sound players.
     */
    private void loadMusic() {
        // Each file is loaded in its own call, so a MediaException or IOException on one leaves
        // only that slot null.
        players = new Player[3];

        loadPlayer(P_SFX, FILE_SFX);
        loadPlayer(P_FINAL, FILE_FINAL);
        loadPlayer(P_MUSIC, FILE_MUSIC);
    }

    private void playMusic(int playerSlot) {
        // With sound off nothing starts, although LEVEL keeps calling this on each step while the
        // music is not playing.
        if (!soundOn) {
            return;
        }
        try {
            // stop previous playback
            if (currentPlayer != null) {
                // Stopping the last started player keeps only one tune playing at a time.
                currentPlayer.stop();
            }
            Player player = players[playerSlot];
            // start playback
            player.start();

            // Remembered so that the sound toggle and the next playMusic call can stop it.
            currentPlayer = player;
        } catch (MediaException e) {
            System.out.println("" + e.getMessage());
        }
    }

}
