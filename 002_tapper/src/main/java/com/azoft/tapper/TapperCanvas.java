/*
 * Runs an arcade bar game on a MIDP Canvas. The barman moves between three lanes and fills cups at
 * the tap. He slides them left to customers, who walk toward him, drink while pushed back, and
 * send the empty cup sliding right, sometimes leaving money. Play loops between paint and run:
 * paint draws only when needsRedraw is set, stamps lastTime and queues run through
 * Display.callSerially, and run turns the elapsed time into state-machine steps and calls repaint.
 * Cups, customers, coins and the barman share arrays indexed by lane and slot, and their timers
 * carry leftover milliseconds from one update to the next. High scores, a saved game and the sound
 * option live in three record stores, and setCommandListener must be called before a game can end
 * or be saved to the menu.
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
 * Holds the whole game in fields; run is the Runnable handed to Display.callSerially, so each
 * update runs on the display's event thread between paints instead of on a thread of its own.
 */
public class TapperCanvas extends Canvas implements Runnable {

    /* Lanes */
    private final int laneCount = 3;
    /**
     * Tap x for each lane (76, 87 and 100). It is where the barman stands after a lane change or
     * FIRE, the right limit of his walk, the point where an empty cup breaks in a lane he has
     * left, and the base of the customer loss test.
     */
    private static final int laneEndX[] = {80-4, 91-4, 104-4};
    /**
     * Barman y per lane, set together with barmanX whenever the lane changes or a round starts.
     */
    private static final int barmanRowY[] = {11, 44, 79};
    /**
     * Tip added to score when a customer is pushed off the left end, indexed by the customer's
     * sprite type, so lane 0 slot 2 (type 4) pays 100.
     */
    private static int tipRewards[] = {50, 75, 125, 150, 100, 100, 100};
    /**
     * Both commands go to commandListener with this canvas as source: mainMenuCommand after GAME_D
     * has paused and saved, gameOverCommand when loseLife takes the last life.
     */
    public static Command mainMenuCommand = new Command("Back to main menu", Command.BACK, 1);
    public static Command gameOverCommand = new Command("Game over", Command.OK, 1);
    /**
     * Customer y per lane; startRound copies it into every active customer of that lane.
     */
    private static int customerRowY[] = {4, 37, 71};
    /**
     * Y at which each lane's coins are drawn; a coin's x is copied from the customer who dropped
     * it.
     */
    private static int coinY[] = {25, 58, 93};
    /**
     * X a full cup starts sliding from once the turn-back ends, and the x every cup slot is reset
     * to in startRound.
     */
    private static int cupStartX[] = {66, 77, 90};
    /**
     * Cup y per lane; startRound copies it into cupRowY, from which paint draws all cups of that
     * lane.
     */
    private static int rowBaseY[] = {20, 53, 87};

    /**
     * startRound puts the barman in secondLane, so every round begins in the middle lane.
     */
    private final int firstLane = 0, secondLane = 1, thirdLane = 2;
    /* Declare state constants. */
    private static final int S_ROUND_PLAYING = 0;
    /**
     * States: S_ROUND_SETUP shows the level for 1000 ms, S_ROUND_PLAYING runs the round,
     * S_LOST_CUP plays a break and the apology, S_LOST_LIFE and S_GAME_OVER show a screen for
     * 1000 ms before loseLife, S_NEXT_ROUND plays the victory dance. The values only need to be
     * distinct.
     */
    private static final int S_LOST_CUP = 1;
    private static final int S_GAME_OVER = 5;
    private static final int S_NEXT_ROUND = 4;
    private static final int S_ROUND_SETUP = 3;
    private static final int S_LOST_LIFE = 6;
    /**
     * While set, run skips the state machine but still performs the round-end check, and
     * keyPressed handles only GAME_C.
     */
    public boolean paused;
    /**
     * Stored in the "options" record store; playTrack does nothing while it is false, and
     * startRound reloads it through loadOptions each round.
     */
    public boolean soundOn = true;

    /**
     * Written first into the save record; level selects the row of roundCustomerCounts and is
     * shown in the HUD.
     */
    public int score, lives, level;
    /**
     * Three MIDI players: 0 is the looping background music, 1 the next-level tune and 2 the
     * lost-life tune. An entry stays null when its player could not be created, and every caller
     * tests for that.
     */
    private Player[] players;
    /**
     * Player last started by playTrack; it is stopped before another starts and when sound is
     * toggled.
     */
    private Player currentPlayer;

    /* References */
    private Display display;
    /**
     * Drawn first on every full paint; its height sets the HUD baseline.
     */
    private Image background;
    /**
     * Y of the HUD baseline and the height covered by the dimming lines of the overlays.
     */
    private int backgroundHeight;
    /**
     * Small monospace font used only for the level text under the HUD.
     */
    private Font font;

    /* Timing */
    public long lastTime;
    /**
     * One of the S_ constants; run switches on it and paint picks overlays from it. It is not
     * saved, so a loaded game resumes in S_ROUND_SETUP.
     */
    private int state;
    /**
     * Paint draws only when both are true. Any update that changes something visible sets
     * needsRedraw, and destroyPics clears imagesLoaded so nothing is drawn from released images.
     */
    private boolean needsRedraw, imagesLoaded;
    /**
     * Receives the menu and game-over commands; keyPressed and loseLife call it without a null
     * test.
     */
    private CommandListener commandListener;

    /**
     * Parallel with highscoreScores and kept in descending score order by getHighscorePosition and
     * addHighscore; loadHighscores replaces these defaults with stored entries.
     */
    public String[] highscoreNames = {"Giga", "Drol", "Mixa", "VDGG", "Skilz jr."};   //a list of highscore names
    public int[] highscoreScores = {0, 0, 0, 0, 0};

    /* Barman-related settings and variables. */
    private int currentLane, targetLane;
    /**
     * One sheet per barman action constant; the same index selects barmanFrameCounts and
     * barmanDurations.
     */
    private SpriteSheet barmanSprites[];
    /**
     * barmanX runs from 0 up to the tap position of the barman's lane; barmanY is his y for the
     * lane.
     */
    private int barmanX, barmanY;
    /**
     * Frame indexes barmanSprites[barmanAction].frames rather than the sheet itself, so a sequence
     * can repeat or reverse sheet frames.
     */
    private int frame, barmanAction;
    /**
     * Blocks UP, DOWN, LEFT, RIGHT, FIRE and GAME_D. It is set for lane changes, the whole fill
     * cycle from FIRE to the cup's release, round setup, losses and the victory dance.
     */
    private boolean busy;
    /**
     * Milliseconds accumulated toward the next barman frame step; run keeps the remainder modulo
     * the current action's duration.
     */
    private long actionTime;
    /**
     * The action ids index barmanSprites, barmanFrameCounts and barmanDurations, so a new action
     * needs an entry in all three.
     */
    private static final int barmanIdle = 0;
    private static final int barmanTurn = 1;
    private static final int barmanEffect = 2;
    private static final int barmanWalk = 3;
    private static final int barmanReturn = 4;
    private static final int barmanPardon = 5;
    private static final int barmanVictory = 6;
    private static final int barmanFill = 7;
    private static final int barmanTurnBack = 8;
    /**
     * Frames side by side in each sheet; frame width is image width divided by this. barmanFill and
     * barmanTurnBack use the turn sheet, hence equal counts.
     */
    private static final int barmanFrameCounts[] = {1, 5, 4, 4, 4, 6, 2, 5, 5};
    /**
     * Milliseconds per frame step for each action; for barmanWalk and barmanReturn it also turns
     * time into distance, one pixel per 10 ms. Ten pardon steps at 200 ms last about 2 s, and
     * seven victory steps at 300 ms about 2.1 s.
     */
    private int barmanDurations[] = {1, 5, 5, 10, 10, 200, 300, 5, 5};

    /* Cup location settings and variables. */
    private int activeCup;
    /**
     * Indexed by cup state: milliseconds per pixel for states 0 and 1, milliseconds per animation
     * frame for states 2, 3 and 4. The value 1 for states 5 and 6 makes their timer come out 0
     * after the modulo in run.
     */
    private static int[] cupDurations = {5, 30, 5, 100, 100, 1, 1};
    /**
     * One cupFrame serves both the fill and the break animation, which never run at once;
     * brokenLane and brokenIndex locate the breaking cup, or are -1 when none is breaking.
     */
    private int cupFrame, brokenLane, brokenIndex;
    /**
     * Points for catching an empty cup as it reaches the barman.
     */
    private static int catchPoints = 50;

    /* Customer variables, timers and settings. */
    private static final int[][] customerSpriteTypes = {{0, 1, 4, 2, 3}, {1, 2, 0, 3, 4}, {4, 0, 3, 2, 1}};

    private SpriteSheet customerWaitSprites[];
    private SpriteSheet customerDrinkSprites[];
    /**
     * Three lanes of five customer slots; a slot with state -1 takes no part in the current round.
     */
    private Customer customers[][];
    /**
     * Reset to -1 each round and carried through the save record.
     */
    private int pendingIndex;
    /**
     * Frames per wait sheet and, on the next line, per drink sheet, by sprite type; they size the
     * frames and decide when a wait or drink loop ends.
     */
    private static final int[] waitFrameCounts = {2, 4, 4, 3, 6};
    private static final int[] drinkFrameCounts = {6, 6, 5, 4, 5};
    /**
     * Index 0 full, 1 empty, 2 filling, 3 full breaking, 4 empty breaking. Paint draws cups in
     * states 0, 1, 3 and 4 with the sheet of the same number and the cup in the barman's hands
     * with sheet 2.
     */
    private SpriteSheet[] cupSprites;
    /**
     * Frame counts of the cup sheets; run also uses entries 2, 3 and 4 to end the fill and break
     * animations.
     */
    private static int[] cupFrameCounts = {1, 1, 7, 7, 5};
    /**
     * Per lane and slot: -1 free, 0 full and sliding left, 1 empty and sliding right, 2 filling, 3
     * and 4 breaking, 5 filled and waiting for the turn-back, 6 held by a customer until he leaves
     * the bar.
     */
    private int[][] cupStates;
    /**
     * Leftover milliseconds of each cup's movement or animation, kept below the cupDurations entry
     * of its state.
     */
    private long[][] cupTimers;
    /**
     * Cup x per slot, lowered for full cups and raised for empty ones.
     */
    private int[][] cupX;

    /**
     * Per-lane cup y, filled from rowBaseY in startRound.
     */
    private int[] cupRowY;
    /**
     * Per lane: walk ms per step, wait-loop ms, push-back ms per step, drink-loop ms and hidden
     * ms. The constructor divides the two loop totals by the sprite's frame count, so a lane 0
     * type 0 customer shows each wait frame 150 ms (300/2) and each drink frame 166 ms (1000/6).
     */
    private static int[][] customerTimings = {{200, 300, 15, 1000, 3000}, {160, 200, 15, 1000, 3000}, {100, 100, 15, 1000, 3000}};
    private static long[] randomDelays = {0, 2000, 4000};   // extra delays before a customer comes back
    /**
     * Cup x during the fill (index 0) and each turn-back frame 0 to 4. Rows need at least as many
     * entries as barmanTurnBack has frames.
     */
    private static int[] cupOffsets[] = {{94, laneEndX[0] + 3, laneEndX[0] + 2, laneEndX[0] + 1, laneEndX[0]},
                                {104, laneEndX[1] + 3, laneEndX[1] + 2, laneEndX[1] + 1, laneEndX[1]},
                                {114, laneEndX[2] + 3, laneEndX[2] + 2, laneEndX[2] + 1, laneEndX[2]}};
    /**
     * Per lane and customer state, the count loaded into a customer's remaining. It is decremented
     * per step or per animation loop, and the state changes only when it drops below zero, so 5
     * gives six walking steps and lane 0's 2 gives three wait loops.
     */
    private static int[][] stateDurations = {{5, 2, 16, 1, 1}, {5, 3, 16, 1, 1}, {5, 4, 16, 1, 1}};
    /**
     * Active customers per lane for each level, row level - 1; from level 9 on the last row, four
     * per lane, is used.
     */
    private static final int[][] roundCustomerCounts = {{1, 1, 1}, {1, 2, 2}, {2, 2, 3}, {2, 3, 3}, {3, 3, 3}, {3, 3, 4}, {3, 4, 4}, {4, 4, 4}};
    /**
     * Row of roundCustomerCounts chosen for the current round.
     */
    private int[] laneCustomerCounts;

    /* HUD and Overlays */
    private long stateTime;
    /**
     * NumberSprites is a strip of 11 frames drawn by drawNumber for score and lives; the other
     * three are single-frame HUD pieces.
     */
    private SpriteSheet numberSprites, overlineSprite, scoreLabelSprite, lifeSprite;
    /**
     * Index 0 coins and 1 cash, matching the coinTypes values and coinValues.
     */
    private Image[] moneyImages;
    /**
     * Five coin slots per lane: a coinTypes entry of -1 marks a free slot, and coinX holds the x
     * of the customer who dropped the coin.
     */
    private int[][] coinX;
    private int[][] coinTypes;

    /**
     * Decides whether a customer drops money and which kind.
     */
    private Random random;
    private Random delayRandom;
    /**
     * Score for catching coins (type 0) or cash (type 1).
     */
    private static int[] coinValues = {500, 1000};

    /* Retro Title and End Screens */
    private Image readyImage, pauseImage, gameOverImage, tryAgainImage, levelImage;
    /**
     * Created by loadTitleImages and set back to null by releaseTitleImages, so it exists only
     * while an overlay is painted.
     */
    private SpriteSheet levelDigits;

    /**
     * Order matters: images come first, since the sprite sizes read them. The customers and cup
     * arrays follow, because resetGame and startRound fill them. High scores, music and the first
     * round come last.
     */
    public TapperCanvas(Display display) throws IOException   // Constructor
    {
        super();

        this.display = display;

        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        numberSprites = new SpriteSheet();
        overlineSprite = new SpriteSheet();
        scoreLabelSprite = new SpriteSheet();
        lifeSprite = new SpriteSheet();
        moneyImages = new Image[2];

        coinX = new int[laneCount][5];
        coinTypes = new int[laneCount][5];

        /* Random sources for coin drops and customer delays */
        random = new Random();
        delayRandom = new Random();

        barmanSprites = new SpriteSheet[9];
        for (int i = 0; i < barmanSprites.length; i++) {
            barmanSprites[i] = new SpriteSheet();
        }
        // Must run before the four frame-size pairs below, which read the images it loads; it also
        // loads the barman sheets and sets their sizes.
        loadPics();

        numberSprites.frameHeight = numberSprites.image.getHeight();
        // Strip of 11 frames, so each frame is one eleventh of the width and digit d sits at d
        // times that width.
        numberSprites.frameWidth = numberSprites.image.getWidth() / 11;
        overlineSprite.frameHeight = overlineSprite.image.getHeight();
        overlineSprite.frameWidth = overlineSprite.image.getWidth();
        scoreLabelSprite.frameHeight = scoreLabelSprite.image.getHeight();
        scoreLabelSprite.frameWidth = scoreLabelSprite.image.getWidth();
        lifeSprite.frameHeight = lifeSprite.image.getHeight();
        lifeSprite.frameWidth = lifeSprite.image.getWidth();

        // Each frames array lists sheet frames in play order: barmanTurnBack plays the turn sheet
        // backwards, barmanPardon holds frame 5 for five extra steps, and barmanVictory alternates
        // two frames for seven steps.
        barmanSprites[barmanIdle].frames = new int[]{0};
        barmanSprites[barmanTurn].frames = new int[]{0, 1, 2, 3, 4};
        barmanSprites[barmanFill].frames = new int[]{4};
        barmanSprites[barmanTurnBack].frames = new int[]{4, 3, 2, 1, 0};
        barmanSprites[barmanEffect].frames = new int[]{0, 1, 2, 3};
        barmanSprites[barmanWalk].frames = new int[]{0, 1, 2, 3};
        barmanSprites[barmanReturn].frames = new int[]{0, 1, 2, 3};
        barmanSprites[barmanPardon].frames = new int[]{0, 1, 2, 3, 4, 5, 5, 5, 5, 5};
        barmanSprites[barmanVictory].frames = new int[]{0, 1, 0, 1, 0, 1, 0};

        // Each customer loading stage has its own try, so a failed stage is printed and the next
        // one still runs.
        try {
            try { //Load Customers
                customerWaitSprites = new SpriteSheet[5];
                customerDrinkSprites = new SpriteSheet[5];
                for (int i = 0; i < 5; i++) {
                    customerWaitSprites[i] = new SpriteSheet();
                    customerDrinkSprites[i] = new SpriteSheet();
                }
            } catch (Exception e) {
                System.out.println("Error imgs");
            }
            try {
                customerWaitSprites[0].image = Image.createImage("/man_cap_wait.png");
                customerDrinkSprites[0].image = Image.createImage("/man_cap_drink.png");
                customerWaitSprites[1].image = Image.createImage("/man_drunk_wait.png");
                customerDrinkSprites[1].image = Image.createImage("/man_drunk_drink.png");
                customerWaitSprites[2].image = Image.createImage("/man_mib_wait.png");
                customerDrinkSprites[2].image = Image.createImage("/man_mib_drink.png");
                customerWaitSprites[3].image = Image.createImage("/man_ufo_wait.png");
                customerDrinkSprites[3].image = Image.createImage("/man_ufo_drink.png");
                customerWaitSprites[4].image = Image.createImage("/man_invisible_wait.png");
                customerDrinkSprites[4].image = Image.createImage("/man_invisible_drink.png");
            } catch (Exception e) {
                System.out.println("Error load");
            }

            try {
                for (int i = 0; i < 5; i++) {
                    customerWaitSprites[i].frameHeight = customerWaitSprites[i].image.getHeight();
                    customerWaitSprites[i].frameWidth = customerWaitSprites[i].image.getWidth() / waitFrameCounts[i];

                    customerDrinkSprites[i].frameHeight = customerDrinkSprites[i].image.getHeight();
                    customerDrinkSprites[i].frameWidth = customerDrinkSprites[i].image.getWidth() / drinkFrameCounts[i];
                }
            } catch (Exception e) {
                System.out.println("Error frames");
            }

            // Each customer gets its sheets, its tip and its own copy of the lane's timings, with
            // the wait and drink loop totals turned into per-frame times.
            customers = new Customer[laneCount][5];
            for (int i = 0; i < laneCount; i++) {
                for (int j = 0; j < 5; j++) {
                    customers[i][j] = new Customer();
                    // CustomerSpriteTypes[lane][slot] picks the sprite type 0 to 4, which also
                    // selects frame counts and tip.
                    customers[i][j].waitSprite = customerWaitSprites[customerSpriteTypes[i][j]];
                    customers[i][j].drinkSprite = customerDrinkSprites[customerSpriteTypes[i][j]];
                    customers[i][j].timings = new int[customerTimings[i].length];
                    customers[i][j].timings[0] = customerTimings[i][0];
                    // E.g. lane 2 slot 0 is type 4 with 6 wait frames, so each frame lasts 100 / 6
                    // = 16 ms.
                    customers[i][j].timings[1] = customerTimings[i][1] / waitFrameCounts[customerSpriteTypes[i][j]];
                    customers[i][j].timings[2] = customerTimings[i][2];
                    customers[i][j].timings[3] = customerTimings[i][3] / drinkFrameCounts[customerSpriteTypes[i][j]];
                    customers[i][j].timings[4] = customerTimings[i][4];
                    customers[i][j].tipReward = tipRewards[customerSpriteTypes[i][j]];
                }
            }
        } catch (Exception e) {
            System.out.println("Error Engine dude:" + e);
        }

        cupSprites = new SpriteSheet[5];
        for (int i = 0; i < 5; i++) {
            cupSprites[i] = new SpriteSheet();
        }

        // These loads sit outside any try, so a missing cup image ends the constructor with
        // IOException.
        cupSprites[0].image = Image.createImage("/cup_full.png");
        cupSprites[1].image = Image.createImage("/cup_empty.png");
        cupSprites[2].image = Image.createImage("/cup_fill.png");
        cupSprites[3].image = Image.createImage("/cup_full_break.png");
        cupSprites[4].image = Image.createImage("/cup_empty_break.png");

        // The fill and both break sequences play straight through; paint indexes them with the
        // shared cupFrame.
        cupSprites[0].frames = new int[]{0};
        cupSprites[1].frames = new int[]{0};
        cupSprites[2].frames = new int[]{0, 1, 2, 3, 4, 5, 6};
        cupSprites[3].frames = new int[]{0, 1, 2, 3, 4, 5, 6};
        cupSprites[4].frames = new int[]{0, 1, 2, 3, 4};

        for (int i = 0; i < 5; i++) {
            cupSprites[i].frameHeight = cupSprites[i].image.getHeight();
            cupSprites[i].frameWidth = cupSprites[i].image.getWidth() / cupFrameCounts[i];
        }

        // Ten cup slots per lane; when all ten of the barman's lane are in use he waits at the end
        // of his turn.
        cupStates = new int[laneCount][10];
        cupTimers = new long[laneCount][10];
        cupX = new int[laneCount][10];
        cupRowY = new int[laneCount];
        // ActiveCup is the slot in the current lane of the cup being filled or carried back, or -1
        // when the barman holds none.
        activeCup = -1;
        // High scores are read before resetGame, and resetGame runs last because startRound writes
        // the customer, cup and coin arrays created above.
        loadHighscores();
        loadTracks();
        resetGame();
    }

    /**
     * Releases all images held by the canvas.
     */
    public void destroyPics() {
        // Counterpart of loadPics: with imagesLoaded false, paint draws nothing until loadPics
        // runs again. Frame sizes stay set, and the cup and customer sheets are kept.
        background = null;
        releaseBarmanImages();
        releaseTitleImages();
        numberSprites.image = null;
        overlineSprite.image = null;
        scoreLabelSprite.image = null;
        lifeSprite.image = null;
        moneyImages[0] = null;
        moneyImages[1] = null;
        imagesLoaded = false;
        System.out.println("Engine destroyPics ok");
        System.gc();
    }

    /**
     * Frame width is sheet width divided by barmanFrameCounts, so the shared turn sheet gives the
     * same width for barmanTurn, barmanFill and barmanTurnBack. An exception stops the remaining
     * loads and leaves the sizes unchanged.
     */
    private void loadBarmanImages() {
        try {
            barmanSprites[barmanIdle].image = Image.createImage("/barman_wait.png");
            barmanSprites[barmanTurn].image = Image.createImage("/barman_turn.png");
            // barmanFill and barmanTurnBack share the turn sheet; barmanFill shows its frame 4 and
            // barmanTurnBack plays it backwards.
            barmanSprites[barmanTurnBack].image = barmanSprites[barmanTurn].image;
            barmanSprites[barmanFill].image = barmanSprites[barmanTurn].image;
            barmanSprites[barmanEffect].image = Image.createImage("/barman_effect.png");
            barmanSprites[barmanWalk].image = Image.createImage("/barman_walk.png");
            barmanSprites[barmanReturn].image = Image.createImage("/barman_return.png");
            barmanSprites[barmanPardon].image = Image.createImage("/barman_pardon.png");
            barmanSprites[barmanVictory].image = Image.createImage("/barman_happy.png");
            for (int i = 0; i < barmanSprites.length; i++) {
                barmanSprites[i].frameHeight = barmanSprites[i].image.getHeight();
                barmanSprites[i].frameWidth = barmanSprites[i].image.getWidth() / barmanFrameCounts[i];
            }
        } catch (Exception e) {
            System.out.println("Error load barman");
        }
    }

    /**
     * Drops the barman sheets so the title images can be loaded in their place while an overlay is
     * painted; the SpriteSheet objects and their sizes remain.
     */
    private void releaseBarmanImages() {
        barmanSprites[barmanIdle].image = null;
        barmanSprites[barmanTurn].image = null;
        barmanSprites[barmanTurnBack].image = null;
        barmanSprites[barmanFill].image = null;
        barmanSprites[barmanEffect].image = null;
        barmanSprites[barmanWalk].image = null;
        barmanSprites[barmanReturn].image = null;
        barmanSprites[barmanPardon].image = null;
        barmanSprites[barmanVictory].image = null;
        System.gc();
    }

    /**
     * LevelDigits is created anew on each call with its own 11-frame strip, used for the level
     * number on the round-setup screen.
     */
    private void loadTitleImages() {
        try {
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
            System.out.println("Error load titles");
        }
    }

    /**
     * Run after each overlay so the title images never stay loaded together with the barman
     * sheets.
     */
    private void releaseTitleImages() {
        readyImage = null;
        tryAgainImage = null;
        pauseImage = null;
        gameOverImage = null;
        levelImage = null;
        if (levelDigits != null) {
            levelDigits.image = null;
            levelDigits = null;
        }
        System.gc();
    }

    /**
     * Loads the background, barman and HUD images.
     */
    public void loadPics() {
        // ImagesLoaded becomes true only if every load succeeds; one failure leaves it false, and
        // paint then draws nothing at all.
        try {
            background = Image.createImage("/backround.png");
            System.out.println("Backround load ok");
            backgroundHeight = background.getHeight();
            loadBarmanImages();
            System.out.println("Barman load ok");
            numberSprites.image = Image.createImage("/numbers.png");
            System.out.println("Numbers load ok");
            overlineSprite.image = Image.createImage("/overline.png");
            System.out.println("Overline load ok");
            scoreLabelSprite.image = Image.createImage("/score.png");
            System.out.println("Score load ok");
            lifeSprite.image = Image.createImage("/life.png");
            System.out.println("Life load ok");
            moneyImages[0] = Image.createImage("/money_coins.png");
            System.out.println("Coins load ok");
            moneyImages[1] = Image.createImage("/money_cash.png");
            System.out.println("Cash load ok");
            imagesLoaded = true;
        } catch (Exception e) {
            System.out.println("Error loadPics: " + e);
        }
    }

    /**
     * Draws a non-negative number left-aligned at x, one cell per digit, from the rightmost digit
     * leftwards. For each digit it clips to that cell and draws the whole strip shifted left by
     * digit times frame width, so only that digit's frame falls in the clip.
     */
    private void drawNumber(Graphics graphics, int x, int y, int number, SpriteSheet numberSprite) {
        //Construct a split number
        String scoreString = number + "";
        // Digit count from the decimal string: 0 gives one cell, 125 gives three.
        int digits = scoreString.length();

        // Now display the score, right to left
        for (int i = digits - 1; i >= 0; i--) {
            // Cell for position i; with 125 and 6-pixel frames the cells are x + 12, x + 6 and x.
            graphics.setClip(x + (i * numberSprite.frameWidth), y, numberSprite.frameWidth, numberSprite.frameHeight);
            // Shifts the strip so frame number % 10 lands in the cell; for the 5 of 125 it is
            // drawn at x + 12 - 30.
            graphics.drawImage(numberSprite.image, x + ((i - number % 10) * numberSprite.frameWidth),
                    y, Graphics.LEFT | Graphics.TOP);
            // Drops the digit just drawn so the next pass sees the next one to the left.
            number = number / 10;
        }
        // Restores the full clip because the callers keep drawing afterwards.
        graphics.setClip(0, 0, getWidth(), getHeight());
    }

    /**
     * Draws back to front: background, cups, coins, customers with the barman and his cup,
     * overlays, then the HUD. Whether or not anything was drawn, it stamps lastTime and queues
     * run, which keeps the game loop going; even after a Throwable it still queues run.
     */
    protected void paint(Graphics graphics) {
        try {
            if (imagesLoaded && needsRedraw) {
                graphics.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
                // Draw cups
                for (int i = 0; i < laneCount; i++) {
                    for (int j = 0; j < 10; j++) {
                        // Cups in states 2, 5 and 6 match no case: 2 and 5 are drawn with the
                        // barman, and a cup held by a customer is not drawn here.
                        if (cupStates[i][j] != -1) {
                            switch (cupStates[i][j]) {
                                case 0: // A full cup moving left
                                    // Each sprite is drawn through a clip one frame in size, so
                                    // only the current frame of its sheet shows.
                                    graphics.setClip(cupX[i][j], cupRowY[i], cupSprites[0].frameWidth, cupSprites[0].frameHeight);
                                    graphics.drawImage(cupSprites[0].image, cupX[i][j], cupRowY[i], Graphics.LEFT | Graphics.TOP);
                                    break;
                                case 1: // An empty cup moving right
                                    graphics.setClip(cupX[i][j], cupRowY[i], cupSprites[1].frameWidth, cupSprites[1].frameHeight);
                                    graphics.drawImage(cupSprites[1].image, cupX[i][j], cupRowY[i], Graphics.LEFT | Graphics.TOP);
                                    break;
                                case 3: // A full cup that is breaking
                                    // The full-cup break sheet is drawn 3 pixels above the cup
                                    // row.
                                    graphics.setClip(cupX[i][j], cupRowY[i] - 3, cupSprites[3].frameWidth, cupSprites[3].frameHeight);
                                    graphics.drawImage(cupSprites[3].image, cupX[i][j] - (cupSprites[3].frames[cupFrame] * cupSprites[3].frameWidth), cupRowY[i] - 3, Graphics.LEFT | Graphics.TOP);
                                    break;
                                case 4: // An empty cup that is breaking
                                    graphics.setClip(cupX[i][j], cupRowY[i], cupSprites[4].frameWidth, cupSprites[4].frameHeight);
                                    graphics.drawImage(cupSprites[4].image, cupX[i][j] - (cupSprites[4].frames[cupFrame] * cupSprites[4].frameWidth), cupRowY[i], Graphics.LEFT | Graphics.TOP);
                                    break;
                            }
                        }
                    }
                }
                //Restore clip rectangle
                graphics.setClip(0, 0, getWidth(), getHeight());
                // Draw money where appropriate
                for (int i = 0; i < laneCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        // Coins draw whole images; only free slots, with type -1, are skipped.
                        if (coinTypes[i][j] != -1) {
                            graphics.drawImage(moneyImages[coinTypes[i][j]], coinX[i][j], coinY[i], Graphics.LEFT | Graphics.TOP);
                        }
                    }
                }
                for (int i = 0; i < laneCount; i++) {
                    for (int j = 0; j < 5; j++) {
                        // States -1 and 4 match no case, so absent and hidden customers are not
                        // drawn; walking and pushed-back customers show frame 0 of their sheet.
                        switch (customers[i][j].state) {
                            case 0: // The customer is walking to the right
                                graphics.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].waitSprite.frameWidth, customers[i][j].waitSprite.frameHeight);
                                graphics.drawImage(customers[i][j].waitSprite.image, customers[i][j].x, customers[i][j].y, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 1: // The customer is standing still
                                graphics.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].waitSprite.frameWidth, customers[i][j].waitSprite.frameHeight);
                                graphics.drawImage(customers[i][j].waitSprite.image, customers[i][j].x - (customers[i][j].frame * customers[i][j].waitSprite.frameWidth), customers[i][j].y, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 2:
                                // The customer is pushed back holding the cup
                                graphics.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].drinkSprite.frameWidth, customers[i][j].drinkSprite.frameHeight);
                                graphics.drawImage(customers[i][j].drinkSprite.image, customers[i][j].x, customers[i][j].y, Graphics.LEFT | Graphics.TOP);
                                break;
                            case 3:
                                // The customer is drinking
                                graphics.setClip(customers[i][j].x, customers[i][j].y, customers[i][j].drinkSprite.frameWidth, customers[i][j].drinkSprite.frameHeight);
                                graphics.drawImage(customers[i][j].drinkSprite.image, customers[i][j].x - (customers[i][j].frame * customers[i][j].drinkSprite.frameWidth), customers[i][j].y, Graphics.LEFT | Graphics.TOP);
                                break;
                        }
                        // The barman is drawn inside the customer loop, once per slot of his lane,
                        // so the last drawing puts him over all of that lane's customers.
                        if (i == currentLane) {
                            graphics.setClip(barmanX, barmanY, barmanSprites[barmanAction].frameWidth, barmanSprites[barmanAction].frameHeight);
                            graphics.drawImage(barmanSprites[barmanAction].image, barmanX - (barmanSprites[barmanAction].frames[frame] * barmanSprites[barmanAction].frameWidth), barmanY, Graphics.LEFT | Graphics.TOP);
                            // Limited to S_ROUND_PLAYING, so the cup in hand is not shown on the
                            // loss and round screens.
                            if (activeCup != -1 && state == S_ROUND_PLAYING) {
                                // Draw filling cup
                                graphics.setClip(cupX[i][activeCup], cupRowY[i], cupSprites[2].frameWidth, cupSprites[2].frameHeight);
                                graphics.drawImage(cupSprites[2].image, cupX[i][activeCup] - (cupSprites[2].frames[cupFrame] * cupSprites[2].frameWidth), cupRowY[i], Graphics.LEFT | Graphics.TOP);
                            }
                        }
                    }
                }
                //Restore clip rectangle
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.setFont(font);
                // The three state overlays dim the scene with dotted black lines, then draw their
                // title image centred horizontally.
                if ((state == S_ROUND_SETUP) || (state == S_LOST_LIFE) || (state == S_GAME_OVER)) {
                    // Dim the screen
                    graphics.setColor(0);
                    graphics.setStrokeStyle(Graphics.DOTTED);
                    // One line every second row over the background height, e.g. 64 lines for a
                    // 128-pixel background.
                    for (int i = 0; i < (backgroundHeight / 2); i++) {
                        graphics.drawLine(0, i * 2, getWidth(), i * 2);
                    }

                    graphics.setStrokeStyle(Graphics.SOLID);
                    graphics.setColor(0xffffff);
                    // Swap the barman images for the title images while drawing the overlay
                    releaseBarmanImages();
                    // The title images are read from resources anew each time a dimmed screen is
                    // painted.
                    loadTitleImages();

                    switch (state) {
                        case S_ROUND_SETUP: // "Get Ready"
                            graphics.drawImage(readyImage, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                            graphics.drawImage(levelImage, getWidth() / 2, getHeight() / 2, Graphics.HCENTER | Graphics.TOP);
                            // The level number starts 4 pixels right of the level image and uses
                            // the title-screen digits.
                            drawNumber(graphics, getWidth() / 2 + levelImage.getWidth() / 2 + 4, getHeight() / 2, level, levelDigits);
                            break;
                        case S_GAME_OVER: // "Game Over!"
                            graphics.drawImage(gameOverImage, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                            break;
                        case S_LOST_LIFE: // "Try Again"
                            graphics.drawImage(tryAgainImage, getWidth() / 2, getHeight() / 2 - 20, Graphics.HCENTER | Graphics.TOP);
                            break;
                    }

                    // The barman sheets are reloaded here so the next paint of the scene has them
                    // again.
                    releaseTitleImages();
                    loadBarmanImages();
                }

                // Checked separately from the state overlays, so a game loaded paused shows the
                // pause image over the round-setup screen.
                if (paused) {
                    // Draw pause screen
                    graphics.setColor(0);
                    graphics.setStrokeStyle(Graphics.DOTTED);
                    for (int i = 0; i < (backgroundHeight / 2); i++) {
                        graphics.drawLine(0, i * 2, getWidth(), i * 2);
                    }
                    graphics.setStrokeStyle(Graphics.SOLID);

                    releaseBarmanImages();
                    loadTitleImages();

                    graphics.drawImage(pauseImage, getWidth() / 2, backgroundHeight / 2, Graphics.HCENTER | Graphics.TOP);

                    releaseTitleImages();
                    loadBarmanImages();
                }
                // Draw the mug row, score, level, and lives
                graphics.drawImage(overlineSprite.image, 0, backgroundHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                // The HUD sits on the bottom of the background: label at the left, score right
                // after it, lives in the last digit cell before x 128 with the life icon just left
                // of that.
                graphics.drawImage(scoreLabelSprite.image, 0, backgroundHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                graphics.drawImage(lifeSprite.image, 128 - lifeSprite.frameWidth - numberSprites.frameWidth, backgroundHeight - 1, Graphics.LEFT | Graphics.BOTTOM);
                drawNumber(graphics, scoreLabelSprite.frameWidth, backgroundHeight - numberSprites.frameHeight, score, numberSprites);
                drawNumber(graphics, 128 - numberSprites.frameWidth, backgroundHeight - numberSprites.frameHeight, lives, numberSprites);
                //Restore clip rectangle
                graphics.setClip(0, 0, getWidth(), getHeight());
                graphics.setColor(0xccccCC);
                // Level text is centred at x 64, half of the 128 used for the HUD.
                graphics.drawString("level " + level, 64, backgroundHeight, Graphics.BOTTOM | Graphics.HCENTER);
                // Cleared only after a complete draw, so a Throwable midway leaves it set and the
                // next paint draws again.
                needsRedraw = false;
            }
            // set the timer for the next run
            lastTime = System.currentTimeMillis();
            // Run is queued here rather than by run itself, and run ends with repaint, so updates
            // and draws alternate.
            display.callSerially(this);
        } catch (Throwable e) {
            System.out.println("Error paint: " + e);
            // Queued again after a failure so the loop keeps running.
            display.callSerially(this);
        }
        System.gc();
    }

    /**
     * While busy is set only sound toggling and pausing work; while paused only GAME_C is
     * handled.
     */
    protected void keyPressed(int key) {
        // When not paused, respond to keys
        if (!paused) {
            // Toggle sound
            if (key == Canvas.KEY_NUM1) {
                // KEY_NUM1 stops the current tune at once. Music comes back on a later update,
                // because run restarts track 0 whenever it isn't playing, and playTrack lets it
                // start once soundOn is true again.
                try {
                    if (currentPlayer != null) {
                        currentPlayer.stop();
                    }
                } catch (MediaException m) {
                }
                soundOn = !soundOn;
                // Stored at once because startRound reloads soundOn from the options store every
                // round.
                saveOptions();
            }

            // Game actions are read even after KEY_NUM1, so a key can both toggle sound and act.
            switch (getGameAction(key)) {
                case UP: // Move up a lane
                    if (!busy) {
                        // TargetLane holds the lane picked by UP or DOWN until the 4-frame
                        // barmanEffect animation ends and copies it into currentLane; UP wraps
                        // from lane 0 to lane 2.
                        targetLane = currentLane;
                        targetLane--;
                        if (targetLane < 0) {
                            //Loop back to the bottom lane
                            targetLane = laneEndX.length - 1;
                        }
                        // Restarting actionTime and frame gives the new animation its full first
                        // frame.
                        barmanAction = barmanEffect;
                        actionTime = 0;
                        frame = 0;
                        busy = true;
                    }
                    break;
                case LEFT: // Walk left
                    if (!busy) {
                        // Walking doesn't set busy; keyReleased returns the barman to idle, and
                        // the update loop applies the movement.
                        barmanAction = barmanWalk;
                        actionTime = 0;
                        frame = 0;
                    }
                    break;
                case RIGHT: // Walk right
                    if (!busy) {
                        barmanAction = barmanReturn;
                        actionTime = 0;
                        frame = 0;
                    }
                    break;
                case DOWN: // Move down a lane
                    if (!busy) {
                        targetLane = currentLane;
                        targetLane++;
                        // DOWN wraps through the modulo: from lane 2, 3 % 3 gives lane 0.
                        targetLane %= laneEndX.length;
                        barmanAction = barmanEffect;
                        actionTime = 0;
                        frame = 0;
                        busy = true;
                    }
                    break;
                case FIRE: // Go back to the tap and fill a cup
                    if (!busy) {
                        barmanAction = barmanTurn;
                        frame = 0;
                        // The barman snaps back to his lane's tap before turning to fill; busy
                        // stays set until the filled cup is sent along the bar.
                        barmanX = laneEndX[currentLane];
                        busy = true;
                    }
                    break;
                case GAME_C: // Pause
                    // Pause works only while playing, so the round, loss and victory screens can't
                    // be paused.
                    if (state == S_ROUND_PLAYING) {
                        pauseGame();
                    }
                    break;
                case GAME_D: // Save and go back to the main menu
                    // Saving is accepted only during play with no lane change or fill in progress.
                    if ((state == S_ROUND_PLAYING) && (!busy)) {
                        // PauseGame stops the background music before the save is written and
                        // control passes to the listener.
                        pauseGame();
                        saveGame();
                        commandListener.commandAction(mainMenuCommand, this);
                    }
                    break;
            }
        } else {
            // When paused, accept the resume key only
            switch (getGameAction(key)) {
                case GAME_C: // Resume
                    // ResumeGame resets lastTime, so the time spent paused is not applied as one
                    // large step.
                    resumeGame();
                    break;
                default: // Otherwise, ignore everything not useful now
                    break;
            }
        }
    }

    /**
     * A walk isn't stopped on release while busy, so a lane change or fill isn't cut off.
     */
    protected void keyReleased(int key) {
        if (!paused) {
            // Respond to useful "released" keys
            switch (getGameAction(key)) {
                case LEFT:
                case RIGHT:
                    if (!busy) {
                        frame = 0;
                        // Back to idle on release; the distance already walked is kept.
                        barmanAction = barmanIdle;
                    }
                    break;
            }
        }
    }

    /**
     * Advances the game by the time elapsed since the last paint.
     * Scheduled through Display.callSerially after each paint.
     */
    public void run() {

        // Delta is all the time since the last paint; after a long stall, customers and the barman
        // take one large step, while cups are capped at 5 pixels.
        boolean allGone;
        int pixels;
        int i, j;
        long delta;
        int coinSlot;

        try {
            delta = System.currentTimeMillis() - lastTime;

            if (!paused) {
                // Only S_ROUND_PLAYING moves cups, customers and coins; the other states animate
                // losses, screens or the victory dance.
                switch (state) {
                    case S_ROUND_PLAYING: // Playing the round (serving customers)

                        // Restarts the looping background music whenever it isn't playing, which
                        // covers resuming after a pause, a loss, the victory tune or a sound
                        // toggle.
                        if (players[0] != null && players[0].getState() != Player.STARTED) {
                            playTrack(0);
                        }
                        // Manage cup timers
                        for (i = 0; i < laneCount; i++) {
                            // Walks all ten slots of every lane; free slots (-1) are skipped.
                            for (j = 0; j < 10; j++) {
                                if (cupStates[i][j] != -1) {
                                    switch (cupStates[i][j]) {
                                        case 0: // A full cup moving left
                                            // Movement is (timer + delta) / ms per pixel, at most
                                            // 5. With 5 ms per pixel, timer 3 and delta 14 the cup
                                            // moves 3 pixels and keeps 2 ms; with delta 100 it
                                            // earns 20 but moves 5, and the rest is lost to the
                                            // modulo.
                                            if (cupTimers[i][j] + delta >= cupDurations[0]) {
                                                pixels = (int) ((cupTimers[i][j] + delta) / cupDurations[0]);
                                                // Limit the step per update
                                                if (pixels > 5) {
                                                    pixels = 5;
                                                }
                                                cupX[i][j] = cupX[i][j] - pixels;
                                                needsRedraw = true;

                                                if (cupX[i][j] < 0) {
                                                    // The full cup fell off the bar and breaks
                                                    cupStates[i][j] = 3;
                                                    state = S_LOST_CUP;
                                                    cupX[i][j] = 0;
                                                    cupFrame = 0;
                                                    brokenLane = i;
                                                    brokenIndex = j;
                                                    busy = true;
                                                    frame = 0;
                                                    repaint();
                                                    // Returning skips this cup's timer update and the
                                                    // rest of the update; the next run goes to
                                                    // S_LOST_CUP.
                                                    return;
                                                }
                                            }
                                            break;
                                        case 1: // An empty cup moving right
                                            if (cupTimers[i][j] + delta >= cupDurations[1]) {
                                                pixels = (int) ((cupTimers[i][j] + delta) / cupDurations[1]);
                                                // Limit the step per update
                                                if (pixels > 5) {
                                                    pixels = 5;
                                                }

                                                cupX[i][j] = cupX[i][j] + pixels;
                                                needsRedraw = true;

                                                // In the barman's own lane the cup is not broken
                                                // here; updateCups removes it once it is within his
                                                // sprite width to the right of his x.
                                                if (cupX[i][j] >= laneEndX[i] && i != currentLane) {
                                                    // The empty cup reached the end of a lane without the barman and breaks
                                                    cupStates[i][j] = 4;
                                                    state = S_LOST_CUP;
                                                    cupFrame = 0;
                                                    brokenLane = i;
                                                    brokenIndex = j;
                                                    busy = true;
                                                    repaint();
                                                    return;
                                                }
                                            }
                                            break;
                                        case 2: // The filling action
                                            if (cupTimers[i][j] + delta >= cupDurations[2]) {
                                                // The fill advances one frame per update that
                                                // reaches 5 ms, however much time passed, so the
                                                // seven frames take at least seven updates.
                                                cupFrame += 1;
                                                needsRedraw = true;
                                                // Filling finished, the barman turns back
                                                if (cupFrame >= cupFrameCounts[2]) {
                                                    cupFrame = 0;
                                                    barmanAction = barmanTurnBack;
                                                    // The turn-back starts at frame 0, which shows the
                                                    // same sheet frame and cupOffsets[lane][0] as the
                                                    // fill. The cup stays in state 5 until the turn
                                                    // ends, and paint keeps drawing it as the filling
                                                    // cup through activeCup.
                                                    frame = 0;
                                                    cupStates[i][j] = 5;
                                                }
                                            }
                                            break;
                                    }

                                    // Reset cup timer
                                    cupTimers[i][j] = (cupTimers[i][j] + delta) % cupDurations[cupStates[i][j]];
                                }
                            }
                        }
                        // Collisions are checked here against the cups' new positions and again
                        // after the customers move.
                        updateCups();

                        //Manage Barman
                        if (barmanAction != barmanIdle) {
                            // The barman advances one frame per update once the accumulated time
                            // strictly exceeds the action's duration; the remainder carries over
                            // below.
                            if (actionTime + delta > barmanDurations[barmanAction]) {
                                // Advance the frame
                                frame = frame + 1;
                                switch (barmanAction) {
                                    case barmanTurn:
                                        // FindFreeCup searches only currentLane, which can't
                                        // change here because busy has been set since FIRE.
                                        if (frame >= barmanSprites[barmanAction].frames.length) {
                                            // Find a free cup and start filling it
                                            activeCup = findFreeCup();
                                            // If all 10 slots of the lane are busy, the barman
                                            // holds the last turn frame and retries on every later
                                            // frame step. busy stays set, so no other key works
                                            // until a slot frees.
                                            if (activeCup != -1) {
                                                frame = 0;
                                                cupFrame = 0;
                                                barmanAction = barmanFill;
                                                cupStates[currentLane][activeCup] = 2;
                                                // frame is 0 here, so the fill starts with the cup
                                                // at cupOffsets[currentLane][0], e.g. 94 in lane
                                                // 0.
                                                cupX[currentLane][activeCup] = cupOffsets[currentLane][frame];
                                            } else {
                                                // Wait on the last frame until a free cup is found
                                                frame = frame - 1;
                                            }
                                        }
                                        break;
                                    case barmanEffect:
                                        // Trigger actual lane change
                                        if (frame >= barmanSprites[barmanAction].frames.length) {
                                            // The lane change happens only after the whole
                                            // barmanEffect sequence; the barman lands at the new
                                            // lane's tap and input is released.
                                            frame = 0;
                                            barmanAction = barmanIdle;
                                            currentLane = targetLane;
                                            barmanX = laneEndX[currentLane];
                                            barmanY = barmanRowY[currentLane];
                                            busy = false;
                                        }
                                        break;
                                    case barmanWalk:
                                        // Walking left
                                        frame = frame % barmanSprites[barmanAction].frames.length;
                                        // Distance is the accumulated time over 10 ms: 25 ms moves
                                        // him 2 pixels, and the modulo below keeps 5 ms.
                                        barmanX -= (actionTime + delta) / barmanDurations[barmanAction];
                                        if (barmanX < 0) {
                                            barmanX = 0;
                                        }
                                        break;
                                    case barmanReturn:
                                        // Walking right, no further than the tap
                                        frame = frame % barmanSprites[barmanAction].frames.length;
                                        // Same rule to the right, clipped at the lane's tap.
                                        barmanX += (actionTime + delta) / barmanDurations[barmanAction];
                                        if (barmanX > laneEndX[currentLane]) {
                                            barmanX = laneEndX[currentLane];
                                        }
                                        break;
                                    case barmanVictory: // Dancing on the bar
                                        frame = frame % barmanSprites[barmanAction].frames.length;
                                        break;
                                    case barmanFill: // Holding still while the cup fills
                                        // Held on frame 0 while the cup fills; the filling branch
                                        // of the cup loop switches the action to barmanTurnBack
                                        // when the last fill frame is reached.
                                        frame = 0;
                                        break;
                                    case barmanTurnBack: // Turning back with the filled cup
                                        if (frame >= barmanSprites[barmanAction].frames.length) {
                                            frame = 0;
                                            // Finished turning, send the cup along the bar
                                            busy = false;
                                            barmanAction = barmanIdle;
                                            // Only now does the filled cup become a sliding full
                                            // cup (state 0) at the lane's start x. busy has
                                            // stayed set since FIRE, so currentLane cannot have
                                            // changed and activeCup still refers to a slot in this
                                            // lane.
                                            cupX[currentLane][activeCup] = cupStartX[currentLane];
                                            cupStates[currentLane][activeCup] = 0;
                                            activeCup = -1;
                                            break;
                                        }
                                        // During the turn-back the cup follows
                                        // cupOffsets[currentLane][frame] for frames 0 to 4; in
                                        // lane 0 that is 94, 79, 78, 77 and finally 76, the tap
                                        // position.
                                        cupX[currentLane][activeCup] = cupOffsets[currentLane][frame];
                                        break;
                                    default:
                                        frame = 0;
                                        break;
                                }
                                // Uses the duration of the action in force after the switch, which
                                // may have changed just above.
                                actionTime = (actionTime + delta) % barmanDurations[barmanAction];
                                needsRedraw = true;
                            } else {
                                // Otherwise, just increment the time for this action (if applicable)
                                actionTime += delta;
                            }
                        }

                        // Manage customer walking, slogging frame, and mug position
                        for (i = 0; i < laneCount; i++) {
                            // Walks all five slots of every lane; customers with state -1 take no
                            // part in this round.
                            for (j = 0; j < 5; j++) {
                                if (customers[i][j].state != -1) {
                                    switch (customers[i][j].state) {
                                        case 0: // The customer is walking to the right
                                            // X grows by the accumulated time over timings[0]: one
                                            // pixel per 200 ms in lane 0 and per 100 ms in lane 2.
                                            if (customers[i][j].elapsed + delta > customers[i][j].timings[0]) {
                                                customers[i][j].x = customers[i][j].x + (int) ((customers[i][j].elapsed + delta) / customers[i][j].timings[0]);
                                                // Check customer's position for losing the round
                                                if (customers[i][j].x >= laneEndX[i] - customers[i][j].waitSprite.frameWidth) {
                                                    // Lost the round
                                                    state = S_LOST_CUP;
                                                    // No cup breaks in this case, so brokenLane stays -1
                                                    // and S_LOST_CUP goes straight to the apology. The
                                                    // loss triggers once the customer's right edge
                                                    // reaches the tap: in lane 0, x >= 76 minus the
                                                    // sprite's frame width.
                                                    barmanAction = barmanPardon;
                                                    frame = 0;
                                                    busy = true;
                                                    repaint();
                                                    return;
                                                } else {
                                                    // Remaining counts steps; below zero the customer
                                                    // stops and plays his wait loop
                                                    // stateDurations[lane][1] + 1 times.
                                                    customers[i][j].remaining = customers[i][j].remaining - 1;
                                                    if (customers[i][j].remaining < 0) {
                                                        customers[i][j].state = 1;
                                                        customers[i][j].remaining = stateDurations[i][1];
                                                        customers[i][j].frame = 0;
                                                    }
                                                    needsRedraw = true;
                                                }
                                            }
                                            // The leftover is taken modulo the new state's timing,
                                            // so a customer who just stopped starts his wait
                                            // frames with less than one frame's time.
                                            customers[i][j].elapsed = (customers[i][j].elapsed + delta) % customers[i][j].timings[customers[i][j].state];
                                            break;

                                        case 1: // The customer is standing still
                                            if (customers[i][j].elapsed + delta > customers[i][j].timings[1]) {
                                                // Advance frame and check for wrap/state change
                                                customers[i][j].frame = customers[i][j].frame + 1;

                                                // One wait loop ends after the sprite's last frame;
                                                // below zero the customer walks on with a fresh step
                                                // count.
                                                if (customers[i][j].frame >= waitFrameCounts[customerSpriteTypes[i][j]]) {
                                                    customers[i][j].remaining = customers[i][j].remaining - 1;
                                                    customers[i][j].frame = 0;
                                                    if (customers[i][j].remaining < 0) { // The customer will take a step
                                                        customers[i][j].state = 0;
                                                        customers[i][j].remaining = stateDurations[i][0];
                                                    }
                                                }
                                                needsRedraw = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + delta) % customers[i][j].timings[customers[i][j].state];
                                            break;
                                        case 2: // The customer is pushed back holding the cup
                                            if (customers[i][j].elapsed + delta > customers[i][j].timings[2]) {
                                                // Pushed back one pixel per 15 ms; in lane 0 after
                                                // 17 steps, stateDurations[0][2] + 1, he starts
                                                // drinking if still on the bar.
                                                customers[i][j].x = customers[i][j].x - (int) ((customers[i][j].elapsed + delta) / customers[i][j].timings[2]);
                                                // Leaving the left edge frees his cup slot, picks a
                                                // return delay and pays his tip; state 4 counts as
                                                // gone for the round-end check.
                                                if (customers[i][j].x < 0) { // The customer left the bar
                                                    customers[i][j].state = 4;
                                                    // Remove the cup
                                                    cupStates[i][customers[i][j].cupIndex] = -1;
                                                    // NextInt() % 3 lies in -2 to 2, so after the sign
                                                    // flip delayIndex is 0, 1 or 2.
                                                    customers[i][j].delayIndex = (delayRandom.nextInt() % randomDelays.length);
                                                    if (customers[i][j].delayIndex < 0) {
                                                        customers[i][j].delayIndex = -customers[i][j].delayIndex;
                                                    }
                                                    score += customers[i][j].tipReward;
                                                } else {
                                                    customers[i][j].remaining = customers[i][j].remaining - 1;
                                                    if (customers[i][j].remaining < 0) {
                                                        customers[i][j].state = 3;
                                                        customers[i][j].remaining = stateDurations[i][3];
                                                        customers[i][j].frame = 0;
                                                    }
                                                }
                                                needsRedraw = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + delta) % customers[i][j].timings[customers[i][j].state];
                                            break;
                                        case 3: // The customer is drinking
                                            if (customers[i][j].elapsed + delta > customers[i][j].timings[3]) {
                                                // Advance frame
                                                customers[i][j].frame = customers[i][j].frame + 1;
                                                // After one full drink loop he walks forward again,
                                                // and the cup he held becomes an empty cup at his x,
                                                // sliding right.
                                                if (customers[i][j].frame >= drinkFrameCounts[customerSpriteTypes[i][j]]) {
                                                    customers[i][j].state = 0;
                                                    customers[i][j].remaining = stateDurations[i][0];
                                                    // Send the empty cup back along the bar
                                                    cupStates[i][customers[i][j].cupIndex] = 1;
                                                    cupX[i][customers[i][j].cupIndex] = customers[i][j].x;
                                                    // NextInt() % 2 is 0 for every even int, negative or
                                                    // not, so about half the drinks drop money; a lane
                                                    // whose five coin slots are all taken gets none.
                                                    if ((random.nextInt() % 2) == 0) { // Drop money occasionally
                                                        coinSlot = findFreeCoinSlot(i);
                                                        if (coinSlot != -1) {
                                                            coinX[i][coinSlot] = customers[i][j].x;
                                                            // Math.abs of nextInt() % 2 is 0 or 1, choosing
                                                            // coins or cash.
                                                            coinTypes[i][coinSlot] = Math.abs(random.nextInt() % 2);
                                                        }
                                                    }
                                                }
                                                needsRedraw = true;
                                            }
                                            customers[i][j].elapsed = (customers[i][j].elapsed + delta) % customers[i][j].timings[customers[i][j].state];
                                            break;
                                        case 4: // Invisible, waiting.
                                            // A hidden customer comes back at x 0 after timings[4]
                                            // plus the chosen delay: 3000, 5000 or 7000 ms.
                                            if (customers[i][j].elapsed + delta > customers[i][j].timings[4] + randomDelays[customers[i][j].delayIndex]) {
                                                customers[i][j].state = 0;
                                                customers[i][j].x = 0;
                                                customers[i][j].remaining = stateDurations[i][0];
                                                customers[i][j].elapsed = 0;
                                                needsRedraw = true;
                                            } else {
                                                // The leftover grows while he waits, except that
                                                // reaching the total exactly resets it to 0.
                                                customers[i][j].elapsed = (customers[i][j].elapsed + delta) % (customers[i][j].timings[customers[i][j].state] + randomDelays[customers[i][j].delayIndex]);
                                            }
                                            break;
                                    }
                                }
                            }
                        }

                        // Check cup-customer collisions
                        updateCups();
                        // Manage coin positions and catching
                        for (i = 0; i < 5; i++) {
                            // Coins are caught only in the barman's lane, when the coin's x lies
                            // from 0 to one frame width right of barmanX; each catch frees the
                            // slot.
                            if ((coinTypes[currentLane][i] != -1) && // Coin exists
                                    (coinX[currentLane][i] - barmanX <= barmanSprites[barmanAction].frameWidth) && // Coin is under the barman
                                    (coinX[currentLane][i] - barmanX >= 0)) {
                                score += coinValues[coinTypes[currentLane][i]];
                                coinTypes[currentLane][i] = -1;
                            }
                        }
                        break;
                    // Plays out the broken cup, if any, then the 10-step apology, and ends in
                    // S_LOST_LIFE or S_GAME_OVER.
                    case S_LOST_CUP: // Delay for glass animation

                        // Stop the background music
                        try {
                            // Music stops on every update in this state; the lost-life tune starts
                            // with the apology.
                            if (players[0] != null) {
                                players[0].stop();
                            }
                        } catch (MediaException m) {
                        }
                        // Manage cup breaking
                        if (brokenLane != -1 && brokenIndex != -1) {
                            // Only the one cup named by brokenLane and brokenIndex animates while
                            // the round is lost.
                            switch (cupStates[brokenLane][brokenIndex]) {
                                case 3: // A full cup that is breaking
                                    // Each break frame needs 100 ms, so the full cup's 7 frames
                                    // take about 0.7 s and the empty cup's 5 about 0.5 s.
                                    if (cupTimers[brokenLane][brokenIndex] + delta >= cupDurations[3]) {
                                        cupFrame = cupFrame + 1;
                                        // After the last break frame the slot is freed, the break
                                        // markers are cleared and the apology begins at frame 0.
                                        if (cupFrame >= cupFrameCounts[3]) {
                                            cupFrame = 0;
                                            cupStates[brokenLane][brokenIndex] = -1;
                                            brokenLane = -1;
                                            brokenIndex = -1;
                                            barmanAction = barmanPardon;
                                            frame = 0;
                                        }
                                    }
                                    break;
                                case 4: // An empty cup that is breaking
                                    if (cupTimers[brokenLane][brokenIndex] + delta >= cupDurations[4]) {
                                        cupFrame = cupFrame + 1;
                                        if (cupFrame >= cupFrameCounts[4]) {
                                            cupFrame = 0;
                                            cupStates[brokenLane][brokenIndex] = -1;
                                            brokenLane = -1;
                                            brokenIndex = -1;
                                            barmanAction = barmanPardon;
                                            frame = 0;
                                        }
                                    }
                                    break;
                            }
                            //Reset the cup timer
                            if (brokenLane != -1 && brokenIndex != -1) {
                                // The timer is kept only while the break is still running; once
                                // the markers are -1 the slot is free.
                                cupTimers[brokenLane][brokenIndex] = (cupTimers[brokenLane][brokenIndex] + delta) % cupDurations[cupStates[brokenLane][brokenIndex]];
                            }
                        }

                        // Manage Barman apology
                        if (actionTime + delta > barmanDurations[barmanAction]) {
                            // Until the break ends the barman keeps his action at the moment of
                            // the loss, and only barmanPardon frames lead to the next screen.
                            switch (barmanAction) {
                                case barmanPardon: // Lost a life

                                    // Advance the frame
                                    frame = frame + 1;

                                    // The lost-life tune is started on any pardon step when it
                                    // isn't already playing.
                                    if (players[2] != null && players[2].getState() != Player.STARTED) {
                                        playTrack(2);
                                    }

                                    if (frame >= barmanSprites[barmanAction].frames.length) { // Apology is finished, and a life is lost
                                        frame = 0;
                                        // The apology takes 10 steps of 200 ms. With more than one
                                        // life left the next screen is S_LOST_LIFE, with the last
                                        // life S_GAME_OVER; both call loseLife after 1000 ms.
                                        if (lives > 1) {
                                            state = S_LOST_LIFE;
                                        } else {
                                            state = S_GAME_OVER;
                                        }
                                    }
                                    break;
                                default:
                                    break;
                            }

                            actionTime = (actionTime + delta) % barmanDurations[barmanAction];
                            needsRedraw = true;
                        } else {
                            // Otherwise, just increment the time for this action (if applicable)
                            actionTime += delta;
                        }
                        break;
                    // The round announcement lasts 1000 ms of accumulated delta.
                    case S_ROUND_SETUP: // Delay to announce the round
                        // Advance state time
                        stateTime += delta;
                        // Start the new round if the announcement time has expired
                        if (stateTime >= 1000) {
                            // StateTime restarts at 0 rather than keeping the excess; the same
                            // counter times the lost-life and game-over screens.
                            stateTime = 0;
                            state = S_ROUND_PLAYING;
                            // startRound left busy set so keys are ignored during the 1000 ms
                            // announcement; clearing it here unlocks input.
                            busy = false;
                        }
                        break;
                    case S_LOST_LIFE: // "Try Again" is shown
                        // Advance state time
                        stateTime += delta;
                        if (stateTime >= 1000) {
                            stateTime = 0;
                            // LoseLife either restarts the current level or ends the game;
                            // returning skips the round-end check for this update.
                            loseLife();
                            repaint();
                            return;
                        }
                        break;
                    case S_GAME_OVER: // "Game Over" is shown
                        // Advance state time
                        stateTime += delta;
                        // On the last life, loseLife takes lives to 0, deletes the save and sends
                        // gameOverCommand.
                        if (stateTime >= 1000) {
                            stateTime = 0;
                            loseLife();
                            repaint();
                            return;
                        }
                        // falls through: the barman animation timer keeps running
                    case S_NEXT_ROUND:
                        // Manage Barman victory dance
                        if (actionTime + delta > barmanDurations[barmanAction]) {
                            // After a cleared round the barman dances; each step stops the
                            // background music and keeps the next-level tune playing.
                            switch (barmanAction) {
                                case barmanVictory: // Dancing on the bar
                                    try {
                                        if (players[0] != null) {
                                            players[0].stop();
                                        }
                                    } catch (MediaException m) {
                                    }

                                    if (players[1] != null && players[1].getState() != Player.STARTED) {
                                        playTrack(1);
                                    }
                                    // Advance the frame
                                    frame = frame + 1;
                                    // After seven steps of 300 ms, advanceLevel starts the next
                                    // level's setup screen.
                                    if (frame >= barmanSprites[barmanAction].frames.length) {
                                        frame = 0;
                                        advanceLevel();
                                        repaint();
                                        return;
                                    }
                                    break;
                                default:
                                    break;
                            }
                            actionTime = (actionTime + delta) % barmanDurations[barmanAction];
                            needsRedraw = true;
                        } else {
                            // Otherwise, just increment the time for this action (if applicable)
                            actionTime += delta;
                        }
                        break;
                    default:
                        // A state value without a case; the exception is caught below and printed,
                        // and this update ends.
                        throw new RuntimeException("Invalid run() state");
                }
            }

            // Check for round-end
            if (state != S_NEXT_ROUND) {
                // Unless an earlier return skipped it, this check runs in every state but
                // S_NEXT_ROUND, paused or not: once every customer is absent or hidden, the round
                // is won.
                allGone = true;
                // The outer loop stops after the first lane that still has a customer on the bar.
                for (i = 0; (i < laneCount) &&
                        (allGone); i++) {
                    for (j = 0; j < 5; j++) {
                        // An active customer that isn't invisible means customers still remain
                        if ((customers[i][j].state != -1) && (customers[i][j].state != 4)) {
                            allGone = false;
                        }
                    }
                }

                if (allGone) {
                    barmanAction = barmanVictory;
                    frame = 0;
                    busy = true;
                    state = S_NEXT_ROUND;
                }
            }
        } catch (Throwable e) {
            System.out.println("Error run: " + e);
        }
        // Request the next paint
        repaint();
    }

    /**
     * Returns the slot of the walking or standing customer closest to the cup from its left, the
     * largest x below the cup's x, or -1 if there is none. With customers at 10 and 30 and a cup
     * at 25 it picks the one at 10.
     */
    private int findNearestCustomer(int lane, int cupIndex) {
        // Integer.MIN_VALUE lets any customer x pass the first comparison.
        int nearestX = Integer.MIN_VALUE, i, index = -1;
        // Find the nearest thirsty customer to the left of the cup
        for (i = 0; i < 5; i++) {
            // Customers already holding or drinking a cup (states 2 and 3) and hidden ones can't
            // take another cup.
            if (((customers[lane][i].state == 0) ||
                    (customers[lane][i].state == 1)) &&
                    (customers[lane][i].x < cupX[lane][cupIndex]) &&
                    (customers[lane][i].x > nearestX)) {
                nearestX = customers[lane][i].x;
                index = i;
            }
        }
        return index;

    }

    /**
     * Catches cups in both directions: full cups by customers in every lane, empty cups by the
     * barman in his own lane only.
     */
    private void updateCups() {
        // Check if customer collides with cup in any lane
        for (int i = 0; i < laneCount; i++) {
            for (int j = 0; j < 10; j++) {
                // Only full cups sliding left can reach a customer; a customer catches one when
                // the cup's x is less than his wait-frame width past his own x.
                if (cupStates[i][j] == 0) {
                    // A full cup moving left
                    int target = findNearestCustomer(i, j);
                    // The nearest waiting customer catches the cup once it reaches him
                    if (target != -1 &&
                            cupX[i][j] - customers[i][target].x < customers[i][target].waitSprite.frameWidth) {
                        // The customer remembers the cup slot in cupIndex, so he can free it when
                        // he leaves or send it back empty when he finishes drinking.
                        customers[i][target].state = 2; // Customer takes the cup
                        customers[i][target].frame = 0;
                        customers[i][target].remaining = stateDurations[i][2];
                        customers[i][target].cupIndex = j;
                        cupStates[i][j] = 6; // Denote that the cup collided with the customer
                    }
                }
            }

        }

        // Catch empty cups that reach the barman in the current lane
        for (int k = 0; k < 10; k++) {
            // Unlike coins, a cup exactly at barmanX is not caught, since the difference must be
            // positive.
            if (cupStates[currentLane][k] == 1 &&
                    cupX[currentLane][k] - barmanX < barmanSprites[barmanAction].frameWidth &&
                    cupX[currentLane][k] - barmanX > 0) {
                cupStates[currentLane][k] = -1;

                score += catchPoints;
            }
        }

    }

    /**
     * First free slot in the barman's lane, or -1 when all ten are in use.
     */
    private int findFreeCup() {
        for (int i = 0; i < 10; i++) {
            if (cupStates[currentLane][i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * First free coin slot of the lane, or -1, in which case the drop is skipped.
     */
    private int findFreeCoinSlot(int lane) {
        for (int i = 0; i < 5; i++) {
            if (coinTypes[lane][i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Stops only the background track; needsRedraw makes the next paint show the pause overlay.
     */
    public void pauseGame() {
        // pause the player
        try {
            if (players[0] != null) {
                players[0].stop();
            }
        } catch (MediaException m) {
            m.printStackTrace();
        }

        needsRedraw = true;
        paused = true;
    }

    /**
     * LastTime is reset so the next delta starts from now instead of from before the pause.
     */
    public void resumeGame() {
        paused = false;
        needsRedraw = true;
        lastTime = System.currentTimeMillis();
    }

    /**
     * Level 0 so advanceLevel starts the game at level 1 with 3 lives and no score.
     */
    public void resetGame() {
        score = 0;
        lives = 3;
        level = 0;
        advanceLevel();
    }

    /**
     * Both new games and cleared rounds go through here; score and lives carry over.
     */
    public void advanceLevel() {
        level = level + 1;
        startRound();
    }

    /**
     * Puts the game into the 1000 ms announcement with busy set and the barman idle at the middle
     * lane's tap. It activates laneCustomerCounts[lane] customers per lane, frees every cup and
     * coin, and reloads the sound option.
     */
    public void startRound() {
        System.out.println("nextRoundSetup");
        state = S_ROUND_SETUP;
        stateTime = 0;
        pendingIndex = -1;
        paused = false;
        lastTime = System.currentTimeMillis();
        needsRedraw = true;

        // Reset barman
        barmanAction = barmanIdle;
        currentLane = secondLane;
        actionTime = 0;
        barmanX = laneEndX[currentLane];
        barmanY = barmanRowY[currentLane];
        frame = 0;
        busy = true;

        // Level starts at 1, so level - 1 is the row; from level 9 on the last row is reused.
        if (level <= roundCustomerCounts.length) {
            laneCustomerCounts = roundCustomerCounts[level - 1];
        } else {
            // After the last round, use the last round's settings
            laneCustomerCounts = roundCustomerCounts[roundCustomerCounts.length - 1];
        }

        // Initialize Customers
        for (int i = 0; i < laneCount; i++) {
            for (int j = 0; j < 5; j++) {
                if (j < laneCustomerCounts[i]) {
                    customers[i][j].elapsed = 0;
                    customers[i][j].state = 0;
                    customers[i][j].remaining = stateDurations[i][customers[i][j].state];
                    // Active customers start walking 10 pixels apart: x 0, 10, 20, 30.
                    customers[i][j].x = j * 10;
                    customers[i][j].y = customerRowY[i];
                } else {
                    customers[i][j].state = -1;
                }
            }
        }

        // Reset cups
        for (int i = 0; i < laneCount; i++) {
            for (int j = 0; j < 10; j++) {
                cupStates[i][j] = -1;
                cupTimers[i][j] = 0;
                cupX[i][j] = cupStartX[i];
            }

            cupRowY[i] = rowBaseY[i];
        }

        // Reset cup animation
        cupFrame = -1;
        // With no cup in hand, paint draws no filling cup and the break markers below mean no cup
        // is breaking.
        activeCup = -1;
        brokenLane = -1;
        brokenIndex = -1;
        // Hide and clear all the coins
        for (int i = 0; i < laneCount; i++) {
            for (int j = 0; j < 5; j++) {
                coinX[i][j] = -1;
                coinTypes[i][j] = -1;
            }

        }
        // SoundOn is refreshed from the options store at the start of every round.
        loadOptions();
    }

    /**
     * Takes one life; with lives left it restarts the current level, otherwise it deletes the
     * saved game and notifies the listener.
     */
    private void loseLife() {
        lives = lives - 1;
        System.out.println("lostRound lives = " + lives);
        if (0 != lives) {
            // Player still has lives
            startRound();
        } else {
            System.out.println("Game Over");
            // With the save deleted, loadGame afterwards finds no record and starts a new game.
            deleteRecordStore("save");
            commandListener.commandAction(gameOverCommand, this);
        }
    }

    /**
     * returns position in list if point set for a highscore
     */
    public int getHighscorePosition() {
        // Returns the first index whose stored score is strictly lower, where the new score
        // belongs in the descending list. For {900, 500, 0, 0, 0}, 600 gives 1 and 500 gives 2,
        // since ties don't displace; zero or less always gives -1.
        int n = -1;
        if (score <= 0) {
            return -1;
        }
        for (int i = 0; i < highscoreScores.length; i++) {
            if (highscoreScores[i] < score) {
                n = i;
                break;
            }
        }
        return n;
    }

    /**
     * inserts a new score in the highscore-list (at the given position) and saves the list
     */
    public void addHighscore(int position, String name) {
        // Position must be 0 to 4, as getHighscorePosition returns when not -1. Entries from
        // position on move down one place, the last falls off, and the list is saved.
        for (int i = highscoreNames.length - 1; i > position; i--) {
            highscoreNames[i] = highscoreNames[i - 1];
            highscoreScores[i] = highscoreScores[i - 1];
        }
        highscoreScores[position] = score;
        highscoreNames[position] = name;
        saveHighscores();
    }

    /**
     * loads the highscores from a file in the rms
     */
    public boolean loadHighscores() {
        // Reads record 1 of "highscore": for each entry from last to first, a name length, the
        // name's bytes and the score. Any failure, a missing store included, deletes the store and
        // returns false; entries read before the failure keep their new values.
        RecordStore rms;
        DataInputStream dis;
        try { //instanziate the record store and the data-input-stream
            rms = RecordStore.openRecordStore("highscore", false);
            try {
                dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
                try { //load the highscore-list from the file
                    for (int i = highscoreNames.length - 1; i >= 0; i--) {
                        // The length prefix sizes the buffer before the name bytes are read in
                        // full.
                        byte data[] = new byte[dis.readInt()];
                        dis.readFully(data);
                        // Decodes with the platform default encoding, the same one getBytes uses
                        // in saveHighscores.
                        highscoreNames[i] = new String(data);
                        highscoreScores[i] = dis.readInt();
                    }
                } finally {
                    try {
                        dis.close();
                    } catch (IOException ignore) {
                    }
                }
            } finally {
                rms.closeRecordStore();
            }
            return true;
        } catch (Exception e) { //in case of an error the file gets deleted
            deleteRecordStore("highscore");
        }
        return false;
    }

    /**
     * saves the highscores to a file in the rms
     */
    public void saveHighscores() {
        // The store is deleted first so the new record is the first in a fresh store and gets ID
        // 1, the ID loadHighscores reads.
        RecordStore rms;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        //in case that there is already a file we delete it to get a clean way to save the data
        deleteRecordStore("highscore");

        try { //instanziate the record store and the data-output-stream
            rms = RecordStore.openRecordStore("highscore", true);
            try {
                baos = new ByteArrayOutputStream(256);
                try {
                    dos = new DataOutputStream(baos);
                    try { //save the highscore-list in the file
                        for (int i = highscoreNames.length - 1; i >= 0; i--) {
                            // Entries are written from last to first, the order loadHighscores
                            // reads them, each as length, bytes and score.
                            byte data[] = highscoreNames[i].getBytes();
                            dos.writeInt(data.length);
                            dos.write(data);
                            dos.writeInt(highscoreScores[i]);
                        }
                        dos.flush();
                        byte record[] = baos.toByteArray();
                        rms.addRecord(record, 0, record.length);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException ignore) {
                        }
                        // Closing dos also closes baos, so nulling it stops the outer finally from
                        // closing it again.
                        baos = null;
                    }
                } finally {
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } finally {
                rms.closeRecordStore();
            }
        } catch (Exception e) { //in case of an error the file gets deleted
            deleteRecordStore("highscore");
        }
    }

    /**
     * loads a saved game from a file in the rms
     */
    public boolean loadGame() {
        // load the options before the game itself
        loadOptions();
        // Reads the fields in exactly the order saveGame writes them; the two methods must change
        // together. On any failure the game is reset, the save deleted and false returned; on
        // success the game comes back paused.
        RecordStore rms;
        DataInputStream dis;
        try { //instanziate the record store and the data-input-stream
            rms = RecordStore.openRecordStore("save", false);
            try {
                dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
                try { //load the game state from the file
                    score = dis.readInt();
                    lives = dis.readInt();
                    level = dis.readInt();
                    // Called after score, lives and level are read: it resets state, customers,
                    // cups and coins and enters S_ROUND_SETUP, and the reads below then overwrite
                    // those fields from the record.
                    startRound();
                    // Load the barman
                    barmanAction = dis.readInt();
                    currentLane = dis.readInt();
                    actionTime = dis.readLong();
                    barmanX = dis.readInt();
                    barmanY = dis.readInt();
                    busy = dis.readBoolean();

                    // Customer timings and sheets are not stored; each customer keeps the values
                    // the constructor gave his slot.
                    pendingIndex = dis.readInt();
                    // Load customers

                    for (int i = 0; i < laneCount; i++) {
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
                    }

                    // Load cups
                    for (int i = 0; i < laneCount; i++) {
                        for (int j = 0; j < 10; j++) {
                            cupStates[i][j] = dis.readInt();
                            cupTimers[i][j] = dis.readLong();
                            cupX[i][j] = dis.readInt();
                        }
                    }

                    // Load miscellaneous variables
                    cupFrame = dis.readInt();
                    activeCup = dis.readInt();
                    brokenLane = dis.readInt();
                    brokenIndex = dis.readInt();

                    // Load coins
                    for (int i = 0; i < laneCount; i++) {
                        for (int j = 0; j < 5; j++) {
                            coinX[i][j] = dis.readInt();
                            coinTypes[i][j] = dis.readInt();
                        }

                    }
                } finally {
                    try {
                        dis.close();
                    } catch (IOException ignore) {
                    }
                }
            } finally {
                rms.closeRecordStore();
            }
        } catch (Exception e) { //in case of an error the file gets deleted and new game reset
            // The game is reset before the broken save is deleted, so a failed load always leaves
            // a fresh level 1.
            resetGame();
            deleteRecordStore("save");
            return false;
        }
        // Only reached on success: GAME_C must be pressed before play resumes.
        paused = true;
        return true;
    }

    /**
     * saves the game to a file in the rms
     */
    public void saveGame() {

        // The record is 1197 bytes: 41 for score, lives, level, barman and pendingIndex, 36 per
        // customer, 16 per cup, 16 for the cup and break indexes and 8 per coin slot. The 256-byte
        // buffer therefore grows as it is written.
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        RecordStore rms;
        //in case that there is already a file we delete it to get a clean way to save the data
        deleteRecordStore("save");
        //save options
        saveOptions();
        // The old save is already deleted, so this store is new and its first record gets ID 1,
        // the one loadGame reads.
        try { //instanciate the record store and the data-output-stream
            rms = RecordStore.openRecordStore("save", true);
            try {
                baos = new ByteArrayOutputStream(256);
                try {
                    dos = new DataOutputStream(baos);
                    try { //save the game state

                        // The write order below is the read order of loadGame, field for field.
                        dos.writeInt(score);
                        dos.writeInt(lives);
                        dos.writeInt(level);
                        // Save the barman
                        dos.writeInt(barmanAction);
                        dos.writeInt(currentLane);
                        dos.writeLong(actionTime);
                        dos.writeInt(barmanX);
                        dos.writeInt(barmanY);
                        dos.writeBoolean(busy);

                        // Carried through the save so the record layout matches loadGame.
                        dos.writeInt(pendingIndex);
                        // Save customers
                        for (int i = 0; i < laneCount; i++) {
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

                        // Save cups
                        for (int i = 0; i < laneCount; i++) {
                            for (int j = 0; j < 10; j++) {
                                dos.writeInt(cupStates[i][j]);
                                dos.writeLong(cupTimers[i][j]);
                                dos.writeInt(cupX[i][j]);
                            }
                        }

                        // Save miscellaneous variables
                        dos.writeInt(cupFrame);
                        dos.writeInt(activeCup);
                        dos.writeInt(brokenLane);
                        dos.writeInt(brokenIndex);

                        // Save coins
                        for (int i = 0; i < laneCount; i++) {
                            for (int j = 0; j < 5; j++) {
                                dos.writeInt(coinX[i][j]);
                                dos.writeInt(coinTypes[i][j]);
                            }
                        }

                        //save the state to the file
                        dos.flush();
                        byte data[] = baos.toByteArray();
                        rms.addRecord(data, 0, data.length);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException ignore) {
                        }
                        baos = null;
                    }
                } finally {
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } finally {
                rms.closeRecordStore();
            }
        } catch (Exception e) { //in case of an error the file gets deleted
            deleteRecordStore("save");
        }

    }

    /**
     * Ignores any RecordStoreException, a missing store included, so callers can delete before
     * every write.
     */
    private void deleteRecordStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException e) {
        }
    }

    /**
     * Must be set before GAME_D is pressed or the last life is lost, because both paths call the
     * listener directly.
     */
    public void setCommandListener(CommandListener commandListener) {
        this.commandListener = commandListener;
    }

    /**
     * Loads one MIDI track from the resources.
     * @param position -  position in the players array where the loaded track will be placed
     * @param resourceName - the relative path to the track that has to be loaded
     */
    private void loadTrack(final int position,
            final String resourceName) {

        // Leaves the slot null when no MIDI player can be made from the resource.
        InputStream is = this.getClass().getResourceAsStream(resourceName);
        Player player = null;

        try {
            player = Manager.createPlayer(is, "audio/midi");
        } catch (MediaException m) {
            // Device doesn't support MIDI music
            m.printStackTrace();
        } catch (IOException e) {
            // Can't access the music file
            e.printStackTrace();
        }

        // Null here is what every later use of players tests for.
        players[position] = player;

    }

    /**
     * Loads the music tracks.
     */
    private void loadTracks() {
        // Three slots: 0 background, 1 next level, 2 lost life.
        players = new Player[3];
        loadTrack(2, "/lostlife.mid");
        loadTrack(1, "/nextlevel.mid");
        loadTrack(0, "/rock-n-rollBoys.mid");

        // By default first track is selected
        currentPlayer = players[0];

        // set the first as endless-looping background music
        if (players[0] != null) {
            // A loop count of -1 makes the background music repeat until stopped.
            players[0].setLoopCount(-1);
        }
    }

    /**
     * Callers test players[position] for null first. A MediaException is printed and currentPlayer
     * keeps the previous player.
     */
    private void playTrack(final int position) {
        // With sound off nothing starts, so run's retry of track 0 each update does nothing until
        // sound is turned on.
        if (!soundOn) {
            return;
        }
        try {

            if (currentPlayer != null) {

                // Stops the previous tune so only one plays at a time.
                currentPlayer.stop();
            }
            final Player newPlayer = players[position];
            newPlayer.start();
            currentPlayer = newPlayer;

        } catch (MediaException me) {
            System.out.println("" + me.getMessage());
        }
    }

   /**
    * Writes one boolean into a fresh "options" store, so it becomes record 1, the one loadOptions
    * reads.
    */
   public void saveOptions() {
        RecordStore rms;
        ByteArrayOutputStream baos;
        DataOutputStream dos;
        byte[] data;
        // delete the old record store, it is written anew
        deleteRecordStore("options");
        try {
            // Any failure after the store opens deletes it, so loadOptions then keeps the current
            // setting.
            rms = RecordStore.openRecordStore("options", true);
            try {
                baos = new ByteArrayOutputStream(64);
                try {
                    dos = new DataOutputStream(baos);
                    try {
                        dos.writeBoolean(soundOn);
                        dos.flush();
                        data = baos.toByteArray();
                        rms.addRecord(data, 0, data.length);
                    } finally {
                        try {
                            dos.close();
                        } catch (IOException ignore) {
                        }
                        baos = null;
                    }
                } finally {
                    if (null != baos) {
                        try {
                            baos.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
            } finally {
                rms.closeRecordStore();
            }
        } catch (Exception e) {
            deleteRecordStore("options");
        }
    }

    /**
     * On any failure, no store yet included, soundOn keeps its current value and the store is
     * deleted.
     */
    public void loadOptions() {
        RecordStore rms;
        DataInputStream dis;
        try {
            rms = RecordStore.openRecordStore("options", false);
            try {
                dis = new DataInputStream(new ByteArrayInputStream(rms.getRecord(1)));
                try {
                    // The record holds only this one byte.
                    soundOn = dis.readBoolean();
                } finally {
                    try {
                        dis.close();
                    } catch (IOException ignore) {
                    }
                }
            } finally {
                rms.closeRecordStore();
            }
        } catch (Exception e) {
            deleteRecordStore("options");
        }
    }

}
