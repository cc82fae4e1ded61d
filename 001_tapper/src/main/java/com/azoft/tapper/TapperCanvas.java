package com.azoft.tapper;

import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;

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

public class TapperCanvas extends FullCanvas implements Runnable {

    /** The back to menu command. */
    public static Command backToMenuCommand = new Command("Back to main menu", javax.microedition.lcdui.Command.BACK, 1);

    /** The command fired when the last life is lost. */
    public static Command gameOverCommand = new Command("Game over", javax.microedition.lcdui.Command.OK, 1);

    // -- Game output members

    /** The current score. */
    public int score;

    /** The number of lives remaining. */
    public int lives;

    /** The level reached */
    public int level;

    /** True if the game is paused, false if not. */
    public boolean paused;

    /** The display. */
    private Display display;

    /** The background image. */
    private Image backgroundImage;

    /** The height of the background image. */
    private int backgroundHeight;

    /** The font used to display the score, lives, etc. */
    private Font font;

    /** The height of the font. */
    private int fontHeight;

    /** The time in milliseconds of the last paint. */
    public long lastTime;

    /** True if a repaint is required, false if not. */
    private boolean needsRepaint;

    /** The high scores names. */
    public String [] highScoreNames = {"Giga", "Drol", "Mixa", "VDGG", "Skilz jr."};

    /** The high scores. */
    public int [] highScores = {0, 0, 0, 0, 0};

    // progress states for the game

    /**
     * 0 while playing, 1 while losing a life, 3 for the get ready message,
     * 4 when the level is cleared, 5 for game over and 6 for try again.
     */
    private int gameState;

    // game objects

    /** The command listener for this canvas. */
    private CommandListener commandListener;

    /** The X coordinate of the tap end of each lane, from the top lane to the bottom lane. */
    private static final int[] laneEndX = {115, 126, 138, 149};

    /** The Y coordinate of the barman in each lane, from the top lane to the bottom lane. */
    private static final int[] barmanRowY = {57, 88, 121, 156};

    /** The lane that the bartender is currently serving. */
    private int currentLane;

    /** The lane that the bartender is walking to */
    private int targetLane;

    /** Some states are busy, and the user input should not interrupt. */
    private boolean busy;

    /** The state of the barman*/
    private int barmanState;

    /** The time accumulated in the barman's current frame, in milliseconds. */
    private long stateTime;

    /** The X coordinate of the barman. */
    private int barmanX;

    /** The Y coordinate of the barman */
    private int barmanY;

    /** The index into the current barman animation sequence frames. */
    private int frameIndex;

    /** The barman animations, indexed by barman state. */
    private SpriteSheet[] barmanSprites;

    /** The number of frames in each barman animation. */
    private static final int[] barmanFrameCounts = {
        1, 5, 8, 4, 4, 6, 2, 7, 5
    };

    /** The frame duration in milliseconds for each barman state. */
    private int[] barmanStateDurations = {1, 5, 5, 20, 20, 200, 300, 5, 5};

    /** The wait animations for the patron types. */
    private SpriteSheet[] waitSprites;
    /** The number of frames in each wait animation. */
    private static final int[] waitFrameCounts =
            {2, 4, 4, 7, 14, 6, 14, 13};

    /** The drink animations for the patron types. */
    private SpriteSheet[] drinkSprites;
    /** The number of frames in each drink animation. */
    private static final int[] drinkFrameCounts =
            {7, 6, 16, 14, 8, 10, 19, 12};

    /** The dance animations for the patron types. */
    private SpriteSheet[] danceSprites;
    /** The number of frames in each dance animation. */
    private static final int[] danceFrameCounts =
            {2, 6, 2, 3, 4, 2, 4, 2};

    /**
     * The patron type for each lane and patron slot.
     */
    private static final int[][] patronSpriteIndex = {
        {0, 4, 4, 2, 3},
        {1, 5, 0, 3, 4},
        {2, 6, 3, 2, 1},
        {3, 7, 3, 4, 3}
    };

    /** The points associated with each sprite index. */
    private static int[] patronPoints = {50, 75, 125, 150, 100, 100, 100, 100};

    /**
     * The array of all patrons over four lanes. The indices are the lane 0
     * to 3 and the index in the lane 0 to 4.
     */
    private Patron[][] patrons;

    /**
     * The fixed y coordinates for the patrons in each of the 4 lanes.
     */
    private static int[] rowBaseY = {50, 83, 116, 152};

    /**
     * The timings in milliseconds for each patron state, one row per lane.
     */
    private static int[][] patronTimings = {
        {100, 300, 10, 1000, 6000, 500},
        {85, 300, 10, 1000, 6000, 500},
        {70, 300, 10, 1000, 6000, 500},
        {55, 300, 10, 1000, 6000, 500}
    };

    /** The extra random delays before a gone patron reappears. */
    private static long[] patronDelays = {0, 2000, 4000};

    /**
     * The number of repetitions for each patron state, one row per lane.
     */
    private static int[][] patronDurations = {
        {5, 2, 36, 1, 1, 1},
        {5, 3, 36, 1, 1, 1},
        {5, 4, 36, 1, 1, 1},
        {5, 5, 36, 1, 1, 1}
    };

    /** A value saved and loaded with the game. */
    private int savedIndex;

    // the cups on all the lanes and the screen in general
    /** The different states and sprites for a cup. */
    private SpriteSheet[] cupSprites;

    /** The number of frames in each cup animation. */
    private static int[] cupFrameCounts = {1, 1, 7, 7, 5};

    /** The state of each cup by lane and slot, -1 when unused. */
    private int[][] cupStates;

    /** The times for each cup state and the index of each shown cup. */
    private long[][] cupTimers;

    /** The slot index of the cup being filled, or -1. */
    private int fillingCup;

    /** The current frame of the breaking cup. */
    private int cupFrame;

    /** The location of the breaking cup. */
    private int hitRow;
    /**
     * hitRow and hitColumn are -1 when no cup is breaking; the lost-life state checks this before
     * using them.
     */
    private int hitColumn;

    /** The X coordinate where a filled cup starts sliding in each lane. */
    private static int[] cupStartX = {3 + laneEndX[0], 3 + laneEndX[1],
            3 + laneEndX[2], 3 + laneEndX[3]};

    /** The Y coordinate of the cups in each lane. */
    private static int[] rowStartY = {67, 100, 135, 167};

    /** The time in milliseconds per step for each cup state. */
    private static int[] cupStateDurations = {10, 60, 30, 100, 100, 1, 1};

    /** The points for each empty cup collected. */
    private static int cupBonusPoints = 50;

    /** Offsets from the end of each lane. */
    private static int[][] cupOffsets = {
        {4+laneEndX[0], 3+laneEndX[0],2+laneEndX[0], 1+laneEndX[0], laneEndX[0]},
        {4+laneEndX[1], 3+laneEndX[1], 2+laneEndX[1], 1+laneEndX[1], laneEndX[1]},
        {4+laneEndX[2], 3+laneEndX[2], 2+laneEndX[2], 1+laneEndX[2], laneEndX[2]},
        {4+laneEndX[3], 3+laneEndX[3], 2+laneEndX[3], 1+laneEndX[3], laneEndX[3]}
    };

    /**
     * The x position of each cup by lane and slot; each lane has 10 cup slots.
     */
    private int [][] cupPosX;
    // The Y coordinate for each cup lane
    private int [] rowCupY;

    // Stream of beer
    private SpriteSheet beerStreamSprite;
    private int beerFrame = 0;
    private static int [] beerX = {130, 141, 152, 163};
    private static int [] beerY = {67, 101, 134, 169};


    // SPEAKERS
    private SpriteSheet rightSpeakerSprite;
    private SpriteSheet leftSpeakerSprite;
    private SpriteSheet theBoysSprite;
    /**
     * bonusDuration is the bonus length in ms, and speakerPeriod is the time per speaker frame.
     */
    private static int bonusDuration = 16000;
    private static int speakerPeriod = 500;
    private long speakerTimer;
    private long bonusTimer;

    private int rightSpeakerFrame;
    private int leftSpeakerFrame;
    private int boysFrame;

    /**
     * 1 while the speaker bonus runs, 0 otherwise.
     */
    private int bonusActive;

    private Random random;
    /**
     * A patron joins the dance when a random int is a multiple of this value.
     */
    private static int chanceDivisor = 2;

    /** The number of patrons per lane shown with each level. */
    private static final int[][] levelPatronCounts = {
        {1, 1, 1, 1},
        {1, 2, 2, 2},
        {2, 2, 3, 3},
        {2, 3, 3, 3},
        {3, 3, 3, 4},
        {3, 3, 4, 4},
        {3, 4, 4, 4},
        {4, 4, 4, 4}
    };

    /** the patron counts for the current level */
    private int [] currentPatronCounts;

    /** The timer for how long to show a level or game over message. */
    private long messageTimer;

    /** Profiling. */
    private long totalTime = 0;
    private long frameCount = 0;


    /**
     * The digits used to draw the score and level.
     */
    private SpriteSheet scoreDigitSprite;

    private SpriteSheet scoreLabelSprite;

    private SpriteSheet lifeLabelSprite;

    private SpriteSheet lifeIconSprite;

    // Coins and cash
    /** The different money images. */
    private Image [] moneyImages;

    /** The X coordinate of each coin, by lane and slot. */
    private int [][] coinX;
    private static int [] coinY = {73, 104, 140, 169};

    /** The type of each coin, -1 for none. */
    private int [][] coinType;

    private Random coinRandom;
    private Random patronRandom;

    // coin or cash
    private static int [] coinValues = {500, 1000};

    /** The portrayed text images when you pause or lose. */
    private Image readyImage;
    private Image pauseImage;
    private Image gameOverImage;
    private Image tryAgainImage;

    /** The level label and its digits. */
    private Image levelImage;
    private SpriteSheet levelDigitSprite;

    /**
     * Flag indicating whether the images were successfully loaded or not.
     * Nothing is drawn until they are loaded.
     */
    private boolean imagesLoaded = false;


    /**
     * These values are the game states listed in the gameState comment: 0 playing, 1 losing a
     * life, 3 get ready.
     */
    private final int stateGetReady = 3;
    private final int statePlaying = 0;
    private final int stateLosingLife = 1;
    private final int stateBonus = 2;

    // -- Sound fields
    public boolean soundEnabled=true;
    /**
     * Indexed 0 main music, 1 lost life, 2 next level.
     */
    private Player []players;
    private Player currentPlayer;

    // ------------
    // Constructor
    // ------------

    /**
     * Constructs the canvas.
     *
     * @param display the MIDlet display
     */
    public TapperCanvas(Display display) throws IOException {
        // Any failure during construction is caught and printed here, so an object is returned
        // even when resources are missing.
        try {
            this.display = display;

            // Initialize the fonts.
            font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN,
                    Font.SIZE_SMALL);
            fontHeight = font.getHeight();

            // create SpriteSheets for common sprites
            scoreDigitSprite = new SpriteSheet();
            scoreLabelSprite = new SpriteSheet();
            lifeLabelSprite = new SpriteSheet();
            lifeIconSprite = new SpriteSheet();
            moneyImages = new Image[2];

            beerStreamSprite = new SpriteSheet();
            rightSpeakerSprite = new SpriteSheet();
            leftSpeakerSprite = new SpriteSheet();
            theBoysSprite = new SpriteSheet();

            random = new Random();
            coinX = new int [4][5];
            coinType = new int [4][5];
            coinRandom = new Random();
            patronRandom = new Random();

                // The barman sprite objects must exist before loadImages, which fills in their
                // images and frame sizes.
                barmanSprites = new SpriteSheet[9];
                for(int i=0; i < barmanSprites.length; i++){
                    barmanSprites[i] = new SpriteSheet();
                }

            // Images are loaded before the frame sizes below, which read each image's width and
            // height.
            loadImages();

            // set the sprite frame dimensions
            scoreDigitSprite.frameHeight = scoreDigitSprite.image.getHeight();
            // The score digit strip has 11 frames of equal width.
            scoreDigitSprite.frameWidth = scoreDigitSprite.image.getWidth()/11;

            lifeIconSprite.frameHeight = lifeIconSprite.image.getHeight();
            lifeIconSprite.frameWidth = lifeIconSprite.image.getWidth();

            scoreLabelSprite.frameHeight = scoreLabelSprite.image.getHeight();
            scoreLabelSprite.frameWidth = scoreLabelSprite.image.getWidth();

            lifeLabelSprite.frameHeight = lifeLabelSprite.image.getHeight();
            lifeLabelSprite.frameWidth = lifeLabelSprite.image.getWidth();

            // The frame lists are separate from the strips, so one strip frame can be shown
            // several times or in reverse.
            barmanSprites[0].frames = new int[] {0};
            barmanSprites[1].frames = new int[] {0,1,2,3,4 };
            barmanSprites[7].frames = new int[] {0,1,2,3,4,5,6 };
            // The full-cup turn plays the 5-frame strip backwards.
            barmanSprites[8].frames = new int[] {4,3,2,1,0 };
            barmanSprites[2].frames = new int[] {0,1,2,3,4,5,6,7 };
            barmanSprites[3].frames = new int[] {0,1,2,3 };
            barmanSprites[4].frames = new int[] {0,1,2,3};
            // Frame 5 repeats so the final pose is held for 5 steps of 200 ms.
            barmanSprites[5].frames = new int[] {0,1,2,3,4,5,5,5,5,5};
            barmanSprites[6].frames = new int[] {0,1,0,1,0,1,0};

            //Create waitsprites
            try{

            try{
                //Creates waitsprites
                waitSprites = new SpriteSheet[8];
                drinkSprites = new SpriteSheet[8];
                danceSprites = new SpriteSheet[8];
                for(int i=0; i < 8; i++){
                    waitSprites[i] = new SpriteSheet();
                    drinkSprites[i] = new SpriteSheet();
                    danceSprites[i] = new SpriteSheet();
                }
            }
            catch(Exception e){

            }

            try {
            waitSprites[0].image = Image.createImage("/man_cap_wait.gif");
            drinkSprites[0].image = Image.createImage("/man_cap_drink.gif");
            danceSprites[0].image = Image.createImage("/man_cap_dance.gif");

            waitSprites[1].image = Image.createImage("/man_drunk_wait.gif");
            drinkSprites[1].image =Image.createImage("/man_drunk_drink.gif");
            danceSprites[1].image =Image.createImage("/man_drunk_dance.gif");

            waitSprites[2].image = Image.createImage("/man_mib_wait.gif");
            drinkSprites[2].image = Image.createImage("/man_mib_drink.gif");
            danceSprites[2].image = Image.createImage("/man_mib_dance.gif");

            waitSprites[3].image = Image.createImage("/man_ufo_wait.gif");
            drinkSprites[3].image = Image.createImage("/man_ufo_drink.gif");
            danceSprites[3].image = Image.createImage("/man_ufo_dance.gif");

            waitSprites[4].image = Image.createImage("/man_invisible_wait.gif");
            drinkSprites[4].image = Image.createImage("/man_invisible_drink.gif");
            danceSprites[4].image = Image.createImage("/man_invisible_dance.gif");

            waitSprites[5].image = Image.createImage("/man_barman_wait.gif");
            drinkSprites[5].image = Image.createImage("/man_barman_drink.gif");
            danceSprites[5].image = Image.createImage("/man_barman_dance.gif");

            waitSprites[6].image = Image.createImage("/man_mage_wait.gif");
            drinkSprites[6].image = Image.createImage("/man_mage_drink.gif");
            danceSprites[6].image = Image.createImage("/man_mage_dance.gif");

            waitSprites[7].image = Image.createImage("/woman_wait.gif");
            drinkSprites[7].image = Image.createImage("/woman_drink.gif");
            danceSprites[7].image = Image.createImage("/woman_dance.gif");

            }
            catch(Exception e){
                System.out.println("Error load");
            }

            try{
            // Set the frame sizes and frame sequences for each patron sprite.
            for (int i = 0; i < 8; i++) {
                waitSprites[i].frameHeight =
                waitSprites[i].image.getHeight();
                // Each frame width is the strip width divided by that type's frame count. A wrong
                // count in the tables above shifts every frame.
                waitSprites[i].frameWidth =
                waitSprites[i].image.getWidth() / waitFrameCounts[i];
                drinkSprites[i].frameHeight =
                drinkSprites[i].image.getHeight();
                drinkSprites[i].frameWidth =
                drinkSprites[i].image.getWidth() / drinkFrameCounts[i];
                danceSprites[i].frameHeight =
                danceSprites[i].image.getHeight();
                danceSprites[i].frameWidth =
                danceSprites[i].image.getWidth() / danceFrameCounts[i];

                // Set the sprite frame arrays for each wait sprite.
                waitSprites[i].frames = new int[waitFrameCounts[i]];
                for (int j = 0; j < waitSprites[i].frames.length; j++) {
                    waitSprites[i].frames[j] = j;
                }

                drinkSprites[i].frames = new int[drinkFrameCounts[i]];
                for (int j = 0; j < drinkSprites[i].frames.length; j++) {
                    drinkSprites[i].frames[j] = j;
                }

                danceSprites[i].frames = new int[danceFrameCounts[i]];
                for (int j = 0; j < danceSprites[i].frames.length; j++) {
                    danceSprites[i].frames[j] = j;
                }
            }
            }
            catch(Exception e){

            }
            // Initialize the patrons of all lanes.
            patrons = new Patron[4][5];
            for (int row = 0; row < 4; row++) {
                for (int i = 0; i < 5; i++) {
                    patrons[row][i] = new Patron();
                    patrons[row][i].waitSprite = waitSprites[patronSpriteIndex[row][i]];
                    patrons[row][i].drinkSprite = drinkSprites[patronSpriteIndex[row][i]];
                    patrons[row][i].danceSprite = danceSprites[patronSpriteIndex[row][i]];
                    patrons[row][i].timings = new int[patronTimings[row].length];
                    patrons[row][i].timings[0] = patronTimings[row][0];
                    // Per-frame time is the state's total time divided by its frame count. For
                    // example, the lane 0 slot 0 patron is type 0 with 2 wait frames, so 300 / 2
                    // gives 150 ms per frame. This needs the frames arrays built in the loop
                    // above.
                    patrons[row][i].timings[1] = patronTimings[row][1] / patrons[row][i].waitSprite.frames.length;
                    patrons[row][i].timings[2] = patronTimings[row][2];
                    patrons[row][i].timings[3] = patronTimings[row][3] / patrons[row][i].drinkSprite.frames.length;
                    patrons[row][i].timings[4] = patronTimings[row][4];
                    patrons[row][i].timings[5] = patronTimings[row][5] / patrons[row][i].danceSprite.frames.length;
                    // Points follow the patron type, not the lane.
                    patrons[row][i].points = patronPoints[patronSpriteIndex[row][i]];
                }
            }
            }
            catch(Exception e){

            }
            try{
            // Cup sprites
            cupSprites = new SpriteSheet[5];
            for (int i = 0; i < 5; i++) {
                cupSprites[i] = new SpriteSheet();
            }
            cupSprites[0].image = Image.createImage("/cup_full.gif");
            cupSprites[1].image = Image.createImage("/cup_empty.gif");
            cupSprites[2].image = Image.createImage("/cup_fill.gif");
            cupSprites[3].image = Image.createImage("/cup_full_break.gif");
            cupSprites[4].image = Image.createImage("/cup_empty_break.png");

            cupSprites[0].frames = new int [] {0};
            cupSprites[1].frames = new int [] {0};
            cupSprites[2].frames = new int [] {0, 1, 2, 3, 4, 5, 6};
            cupSprites[3].frames = new int [] {0, 1, 2, 3, 4, 5, 6};
            cupSprites[4].frames = new int [] {0, 1, 2, 3, 4};

            // Set the frame sizes of each cup sprite.
            for (int i = 0; i < 5; i++) {
                cupSprites[i].frameHeight = cupSprites[i].image.getHeight();
                cupSprites[i].frameWidth = cupSprites[i].image.getWidth() / cupFrameCounts[i];
            }


            // Sliding and upright cups in all 4 lanes.
            cupStates = new int[4][10];
            cupTimers = new long[4][10];
            cupPosX = new int[4][10];
            rowCupY = new int[4];

            // -1 means no cup is being filled.
            fillingCup = -1;
            }
             catch (Exception e) {
                System.out.println("Error Engine Cup:"+e);
                e.printStackTrace();
            }

            // resetGame must come last: it starts a level, which uses the patrons, cup and coin
            // arrays built above.
            loadHighScores();
            loadMusic();
            resetGame();
        } catch (Throwable e) {
            System.out.println("Error 2: "+e);
            e.printStackTrace();
        } 
    }

    private void loadBarmanSprites(){
            try{
            barmanSprites[0].image = Image.createImage("/barman_wait.gif");
            barmanSprites[1].image = Image.createImage("/barman_turn_cup_empty.gif");
            barmanSprites[8].image = Image.createImage("/barman_turn_cup_full.gif");
            barmanSprites[7].image = Image.createImage("/barman_cup_fill.gif");
            barmanSprites[2].image = Image.createImage("/barman_effect.gif");
            barmanSprites[3].image = Image.createImage("/barman_walk.gif");
            barmanSprites[4].image = Image.createImage("/barman_return.gif");
            barmanSprites[5].image = Image.createImage("/barman_pardon.gif");
            barmanSprites[6].image = Image.createImage("/barman_happy.gif");

            for(int i=0; i < barmanSprites.length; i++){
                barmanSprites[i].frameHeight =
                    barmanSprites[i].image.getHeight();
                barmanSprites[i].frameWidth =
                    barmanSprites[i].image.getWidth() / barmanFrameCounts[i];
            }
            }
            catch(Exception e){

            }
    }

     private void loadOverlayImages() {
            try{
            readyImage = Image.createImage("/getready.gif");
            tryAgainImage = Image.createImage("/tryagain.gif");
            pauseImage = Image.createImage("/pause.gif");
            gameOverImage = Image.createImage("/gameover.gif");

            levelImage = Image.createImage("/level.gif");
            levelDigitSprite = new SpriteSheet();
            levelDigitSprite.image = Image.createImage("/numbers2.gif");
            levelDigitSprite.frameWidth =  levelDigitSprite.image.getWidth() / 11;
            levelDigitSprite.frameHeight = levelDigitSprite.image.getHeight();
            }
            catch(Exception e){

            }
    }

    /**
     * Loads the images and initializes the SpriteSheet arrays,
     * including the bonus images and moving items.
     */
    public void loadImages() {
        // imagesLoaded is set only after every load in this block succeeds. If one fails, paint
        // draws nothing but keeps the loop running.
        try {
            // Load the background image.
            backgroundImage = Image.createImage("/backround.png");
            backgroundHeight = backgroundImage.getHeight();

            beerStreamSprite.image = Image.createImage("/beer_stream.gif");
            beerStreamSprite.frames = new int[] {0,1};
            beerStreamSprite.frameHeight = beerStreamSprite.image.getHeight();
            beerStreamSprite.frameWidth = beerStreamSprite.image.getWidth()/beerStreamSprite.frames.length;

            leftSpeakerSprite.image = Image.createImage("/left_speaker.gif");
            leftSpeakerSprite.frames = new int[] {0,1,2,3};
            leftSpeakerSprite.frameHeight = leftSpeakerSprite.image.getHeight();
            leftSpeakerSprite.frameWidth = leftSpeakerSprite.image.getWidth()/leftSpeakerSprite.frames.length;

            rightSpeakerSprite.image = Image.createImage("/right_speaker.gif");
            rightSpeakerSprite.frames = new int[] {0,1,2,3};
            rightSpeakerSprite.frameHeight = rightSpeakerSprite.image.getHeight();
            rightSpeakerSprite.frameWidth = rightSpeakerSprite.image.getWidth()/rightSpeakerSprite.frames.length;

            theBoysSprite.image = Image.createImage("/the_boys.gif");
            theBoysSprite.frames = new int[] {0,1,2,3};
            theBoysSprite.frameHeight = theBoysSprite.image.getHeight();
            theBoysSprite.frameWidth = theBoysSprite.image.getWidth()/theBoysSprite.frames.length;




            rightSpeakerSprite.image = Image.createImage("/right_speaker.gif");
            theBoysSprite.image = Image.createImage("/the_boys.gif");

            // These two helpers catch their own errors, so a failure there does not stop
            // imagesLoaded from being set.
            loadBarmanSprites();
            loadOverlayImages();

            moneyImages [1] = Image.createImage("/money_cash.gif");
            moneyImages [0] = Image.createImage("/money_coins.png");

            scoreDigitSprite.image = Image.createImage("/numbers.gif");
            lifeIconSprite.image = Image.createImage("/barman_life.gif");
            scoreLabelSprite.image = Image.createImage("/score.gif");
            lifeLabelSprite.image = Image.createImage("/life.gif");

            // From here on paint may draw, as long as needsRepaint is set.
            imagesLoaded = true;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Draws an integer one character/digit at a time at a specified location.
     *
     * @param g the Graphics object
     * @param x the X location of the left side of the string
     * @param y the Y location of the string
     * @param value the integer to draw
     * @param digits the digit sprite strip
     */
    private void drawNumber(Graphics g, int x, int y, int value,
            SpriteSheet digits) {
        // Digits are drawn from the rightmost one; value is divided by 10 after each, so
        // value % 10 is always the digit for position j.
        String str = value + "";
        for (int j = str.length() - 1; j >= 0; j--) {

            g.setClip(x + j * digits.frameWidth, y, digits.frameWidth, digits.frameHeight);
            // The strip holds 11 frames with digit d at frame d. For example, drawing 305 places
            // digit 5 at j 2 by drawing the strip at x - 3 frame widths, so frame 5 falls at x + 2
            // frame widths.
            g.drawImage(digits.image,
                    x + (j - value % 10) * digits.frameWidth, y,
                    Graphics.TOP | Graphics.LEFT);

            value /= 10;
        }
 
        // The clip is reset so later drawing is not limited to the last digit cell.
        g.setClip(0, 0, getWidth(), getHeight());
    }

    protected void paint(Graphics g) {

        try {

            // Wait until the images has been loaded.
            // Only repaint if necessary.
            if (imagesLoaded && needsRepaint) {

            // Draw the background image.
            g.drawImage(backgroundImage, 0, 0, Graphics.TOP | Graphics.LEFT);

            // Draw the speakers while the bonus is active.
            if(bonusActive == 1) {
                // Draw speaker animations
                g.setClip(0, 0, leftSpeakerSprite.frameWidth,
                leftSpeakerSprite.frameHeight);
                // Every animated sprite is drawn the same way: the clip is set to one frame's
                // rectangle at the target spot, and the whole strip is drawn shifted left by frame
                // number times frame width, so only the chosen frame shows.
                g.drawImage(leftSpeakerSprite.image,
                    0 - leftSpeakerSprite.frames[leftSpeakerFrame] * leftSpeakerSprite.frameWidth,
                    0, Graphics.TOP | Graphics.LEFT);

                g.setClip(14, 0, theBoysSprite.frameWidth,
                    theBoysSprite.frameHeight);
                g.drawImage(theBoysSprite.image,
                    14 - theBoysSprite.frames[boysFrame] * theBoysSprite.frameWidth,
                    0, Graphics.TOP | Graphics.LEFT);

                g.setClip(91, 0, rightSpeakerSprite.frameWidth,
                    rightSpeakerSprite.frameHeight);
                g.drawImage(rightSpeakerSprite.image,
                    91 - rightSpeakerSprite.frames[rightSpeakerFrame] * rightSpeakerSprite.frameWidth,
                    0, Graphics.TOP | Graphics.LEFT);
            }



            // Draw the cups in all their states.
            for (int row = 0; row < 4; row++) {
                for (int i = 0; i < 10; i++) {

                    // Unused cup slots are skipped before the switch; the switch's default covers
                    // the hidden states 2 and 6.
                    if (cupStates[row][i] == -1) continue;

                    // Cup states: -1 unused, 0 full and sliding left, 1 empty and sliding right, 2
                    // being filled, 3 full and breaking, 4 empty and breaking, 6 held by a patron.
                    // States 2 and 6 draw nothing here.
                    switch (cupStates[row][i]) {


                            // The cup is full and sliding across the counter.
                            case 0:
                                    g.setClip(cupPosX[row][i], rowCupY[row],
                                            cupSprites[0].frameWidth, cupSprites[0].frameHeight);
                                    g.drawImage(cupSprites[0].image,
                                            cupPosX[row][i], rowCupY[row],
                                            Graphics.TOP | Graphics.LEFT);
                                    break;

                                // The cup is empty and sliding across the lane.
                            case 1:

                                    g.setClip(cupPosX[row][i], rowCupY[row],
                                            cupSprites[1].frameWidth, cupSprites[1].frameHeight);

                                    g.drawImage(cupSprites[1].image,
                                            cupPosX[row][i], rowCupY[row],
                                            Graphics.TOP | Graphics.LEFT);
                                    break;

                                // A full cup is breaking.
                            case 3:

                                    // Full breaking cups are drawn 3 pixels higher than the other
                                    // cup states.
                                    g.setClip(cupPosX[row][i], rowCupY[row]-3,
                                            cupSprites[3].frameWidth, cupSprites[3].frameHeight);
                                    g.drawImage(cupSprites[3].image,
                                            cupPosX[row][i] -
                                            (cupSprites[3].frames[cupFrame] *
                                              cupSprites[3].frameWidth),
                                            rowCupY[row]-3, Graphics.TOP | Graphics.LEFT);
                                    break;

                                // An empty cup is breaking.
                            case 4:

                                    g.setClip(cupPosX[row][i], rowCupY[row],
                                            cupSprites[4].frameWidth, cupSprites[4].frameHeight);
                                    g.drawImage(cupSprites[4].image,
                                            cupPosX[row][i] -
                                            (cupSprites[4].frames[cupFrame] * cupSprites[4].frameWidth),
                                            rowCupY[row], Graphics.TOP | Graphics.LEFT);
                                    break;

                            default: // The cup is hidden.
                                    break;
                        }

               }
            }

            // Set the default clip range.
            g.setClip(0, 0, getWidth(), getHeight());

            // Draw all the coins and tips
            for (int row = 0; row < 4; row++) {
                for (int i= 0; i < 5; i++) {
                    if (coinType[row][i] == -1) {
                        continue;
                    }
                    g.drawImage(moneyImages[coinType[row][i]], coinX[row][i], coinY[row], Graphics.TOP | Graphics.LEFT);
                }
            }

            // Draw the patrons.
            for (int row = 0; row < 4; ++row) {
                for (int i = 0; i < 5; ++i) {

                    // Patrons in states 0 and 2 always show the first frame of their wait or drink
                    // strip; only waiting, drinking and dancing patrons animate.
                    switch (patrons[row][i].state) {
                            // The patron is stepping forward.
                            case 0:
                                    g.setClip(patrons[row][i].x, patrons[row][i].y,
                                            patrons[row][i].waitSprite.frameWidth,
                                            patrons[row][i].waitSprite.frameHeight);
                                    g.drawImage(patrons[row][i].waitSprite.image,
                                            patrons[row][i].x, patrons[row][i].y, Graphics.TOP | Graphics.LEFT);
                                    break;

                                // The patron is waiting.
                            case 1:
                                    g.setClip(patrons[row][i].x, patrons[row][i].y,
                                            patrons[row][i].waitSprite.frameWidth,
                                            patrons[row][i].waitSprite.frameHeight);
                                    g.drawImage(patrons[row][i].waitSprite.image,
                                            patrons[row][i].x - (patrons[row][i].waitSprite.frames[patrons[row][i].frame] *
                                            patrons[row][i].waitSprite.frameWidth), patrons[row][i].y, Graphics.TOP | Graphics.LEFT);
                                    break;

                                // The patron is pushed back holding a cup.
                            case 2:
                                    g.setClip(patrons[row][i].x, patrons[row][i].y,
                                            patrons[row][i].drinkSprite.frameWidth,
                                            patrons[row][i].drinkSprite.frameHeight);
                                    g.drawImage(patrons[row][i].drinkSprite.image,
                                            patrons[row][i].x, patrons[row][i].y, Graphics.TOP | Graphics.LEFT);
                                    break;

                                // The patron is drinking.
                            case 3:
                                    g.setClip(patrons[row][i].x, patrons[row][i].y,
                                            patrons[row][i].drinkSprite.frameWidth,
                                            patrons[row][i].drinkSprite.frameHeight);
                                    g.drawImage(patrons[row][i].drinkSprite.image,
                                            patrons[row][i].x - (patrons[row][i].drinkSprite.frames[patrons[row][i].frame] *
                                            patrons[row][i].drinkSprite.frameWidth), patrons[row][i].y, Graphics.TOP | Graphics.LEFT);
                                    break;

                                // The patron is dancing.
                            case 5:

                                    g.setClip(patrons[row][i].x, patrons[row][i].y,
                                            patrons[row][i].danceSprite.frameWidth,
                                            patrons[row][i].danceSprite.frameHeight);
                                    g.drawImage(patrons[row][i].danceSprite.image,
                                            patrons[row][i].x - (patrons[row][i].danceSprite.frames[patrons[row][i].frame] *
                                            patrons[row][i].danceSprite.frameWidth), patrons[row][i].y, Graphics.TOP | Graphics.LEFT);
                                    break;

                            default: // The patron is hidden.
                                    break;
                    }

                    // Draw the bartender on top of lanes.
                    if (row == currentLane) {

                        // Draw the barman in his current action and state.
                        g.setClip(barmanX, barmanY, barmanSprites[barmanState].frameWidth, barmanSprites[barmanState].frameHeight);
                        // The barman is drawn inside the patron loop, after the patrons of his own
                        // lane, so he covers them and is covered by patrons of the lanes below.
                        g.drawImage(barmanSprites[barmanState].image,
                            barmanX - (barmanSprites[barmanState].frames[frameIndex] *
                                barmanSprites[barmanState].frameWidth), barmanY,
                            Graphics.TOP | Graphics.LEFT);

                        // The beer stream is shown only while a cup is being filled during play.
                        if (fillingCup != -1 && gameState == statePlaying && barmanState == 7) {
                            // Draw beer stream
                            g.setClip(beerX[currentLane], beerY[currentLane],
                                beerStreamSprite.frameWidth,
                                beerStreamSprite.frameHeight);
                            g.drawImage(beerStreamSprite.image,
                                beerX[currentLane] -
                                beerStreamSprite.frameWidth * beerStreamSprite.frames[beerFrame],
                                beerY[currentLane], Graphics.TOP | Graphics.LEFT);

                            // The stream frame advances once per paint rather than by elapsed
                            // time.
                            beerFrame++;
                            beerFrame %= beerStreamSprite.frames.length;
                        }
                    }
              }
            }



            // Set the default clip range and font.
            g.setClip(0, 0, getWidth(), getHeight());
            g.setFont(font);

            // Show additional game state info (messages).
            if (gameState == stateGetReady || gameState == 6
                    || gameState == 5) {
 
                // Make the backgrounds striped.
                g.setColor(0x00000000);
                g.setStrokeStyle(Graphics.DOTTED);
                // Dotted black lines every second pixel dim the background behind a message.
                for (int i = 0; i < backgroundHeight / 2; i++) {
                    g.drawLine(0, i * 2, getWidth(), i * 2);
                }
                g.setStrokeStyle(Graphics.SOLID);
                g.setColor(0x00ffffff);
                switch (gameState) {
                    case stateGetReady: // Get ready

                        // Draw the message and the level number.
                        g.drawImage(readyImage, getWidth() / 2,
                            getHeight() / 2 - 20,
                            Graphics.HCENTER | Graphics.TOP);

                        g.drawImage(levelImage, getWidth() / 2,
                            getHeight() / 2,
                            Graphics.HCENTER | Graphics.TOP);

                        // The level number starts 4 pixels right of the centred level label.
                        drawNumber(g, getWidth() / 2 + levelImage.getWidth() / 2 + 4, getHeight() / 2,
                            level, levelDigitSprite);
                        break;
                    case 5: // Game over
                        g.drawImage(gameOverImage, getWidth() / 2,
                            getHeight() / 2 - 20,
                            Graphics.HCENTER | Graphics.TOP);
                        break;
                    case 6: // try again.


                        g.drawImage(tryAgainImage, getWidth() / 2,
                            getHeight() / 2 - 20,
                            Graphics.HCENTER | Graphics.TOP);

                        break;
                }
            }
            g.drawImage(scoreLabelSprite.image, 134, 6,Graphics.TOP|Graphics.LEFT);
            g.drawImage(lifeLabelSprite.image, 133, 20,Graphics.TOP|Graphics.LEFT);

            drawNumber(g, 141, 6, score, scoreDigitSprite);
            drawNumber(g, 144, 20, level, scoreDigitSprite);
            // Draw the number of lives as barman pictures.
            for (int i = 0; i < lives; i++) {
                // One barman icon is drawn per remaining life, left to right along y 197.
                g.drawImage(lifeIconSprite.image,
                        3 + i * lifeIconSprite.frameWidth,
                        197, Graphics.TOP | Graphics.LEFT);
            }
            g.setClip(0, 0, getWidth(), getHeight());

            // Disply a game paused indicator.
            if (paused) {
                g.setColor(0x00000000);
                g.setStrokeStyle(Graphics.DOTTED);
                for (int i = 0; i < backgroundHeight / 2; i++) {
                    g.drawLine(0, i * 2, getWidth(), i * 2);
                }
                g.setStrokeStyle(Graphics.SOLID);

                // Draw the message.
                g.drawImage(pauseImage, getWidth() / 2, backgroundHeight / 2,
Graphics.HCENTER | Graphics.TOP);
            }

            // Clearing the flag here means the screen is redrawn only after run() or an input
            // handler sets it again.
            needsRepaint = false;
            }
            // run() measures elapsed time from this stamp, so each update's elapsedTime is the
            // time since the previous paint finished, not since the previous update.
            lastTime = System.currentTimeMillis();

            // Scheduling run() after each paint is what drives the game loop: paint queues run(),
            // run() ends by calling repaint(), and that paint queues run() again. The loop keeps
            // going even when nothing is drawn, because this call sits outside the
            // imagesLoaded/needsRepaint check.
            display.callSerially(this);
        }
        catch (Throwable t) {
            display.callSerially(this);
        }
    }

    /**
     * Keypress events
     */
    protected void keyPressed(int keyCode) {
        // While paused, only the resume key is handled.
        if (paused) {
            // While paused only GAME_C is handled. The sound toggle and all movement keys are
            // ignored.
            switch (getGameAction(keyCode)) {
                // Resume the game on the GAME_C button.
                case GAME_C:
                    resumeGame();
                    break;
            }
            return;
        }

        // When the game is running.
               // Toggle the sound on key press.
       if (keyCode == KEY_NUM1) {

            try {
                  // The playing track is stopped before the flag flips, and the new setting is
                  // written to the options store at once.
                  if (currentPlayer != null) {
                    currentPlayer.stop();
                  }
            } catch (MediaException e) {

            }

        soundEnabled = !soundEnabled;
        saveOptions();

            }
       
        // The default is to ignore the key.
        switch (getGameAction(keyCode)) {

                // Start filling a cup at the tap.
                case FIRE:

                    // Only when the barman is not busy.
                    if (!busy) {

                        // Move the barman to the tap.
                        barmanState = 1;
                        frameIndex = 0;
                        // Pressing fire snaps the barman back to the tap end of the lane before
                        // the cup is poured.
                        barmanX = laneEndX[currentLane];
                        busy = true;
                    }

                    break;
                case UP:
                    if (!busy) {
                        // Determine the location of the next lane his on.
                        targetLane = currentLane;
                        targetLane--;
                        // Moving up from the top lane wraps to the bottom lane; moving down from
                        // the bottom lane wraps to the top lane through the modulo.
                        if (targetLane < 0) {
                            targetLane = laneEndX.length - 1;
                        }
                        // Walk to the other lane but only move if not busy.
                        barmanState = 2;
                        stateTime = 0;
                        frameIndex = 0;
                        busy = true;
                    }
                    break;
                case DOWN:
                    if (!busy) {
                        // Determine the location of the next lane his on.
                        targetLane = currentLane;
                        targetLane++;
                        targetLane = targetLane % laneEndX.length;

                        // Walk to the other lane but only move if not busy.
                        barmanState = 2;
                        stateTime = 0;
                        frameIndex = 0;
                        busy = true;
                    }
                    break;

                // Walk left along the lane.
                case LEFT:

                    if (!busy) {
                        // Walking does not set busy, so fire or a lane change can interrupt it.
                        // Releasing the key stops the walk only if nothing else has taken over.
                        barmanState = 3;
                        stateTime = 0;
                        frameIndex = 0;
                    }
                    break;

                // Walk right along the lane.
                case RIGHT:

                    if (!busy) {
                        barmanState = 4;
                        stateTime = 0;
                        frameIndex = 0;
                    }
                    break;

                // Pause the game.
                case GAME_C:

                    if (gameState == statePlaying) {
                        pauseGame();
                    }
                    break;

                // Back to the main menu.
                case GAME_D:

                    // Dispatch the commands and stop animations.
                    if (gameState == statePlaying && !busy) {
                        // The game is paused before it is saved, which stops the music and freezes
                        // run() before the state is written.
                        pauseGame();
                        saveGame();
                        commandListener.commandAction(backToMenuCommand, this);
                    }
                    break;

            }
        }

      protected void keyReleased(int keyCode) {

        // When the game is running.
        if (!paused) {

            // Handle game actions by key code.
            switch (getGameAction(keyCode)) {

                // Reset the barman to the stationary state on the left or right.

                case LEFT:
                case RIGHT:

                    // The barman returns to standing only when no busy action such as filling or a
                    // lane change is running.
                    if (!busy) {
                        frameIndex = 0;
                        barmanState = 0;
                    }
                    break;
            }
        }
    }

    public void run() {
        
        // Pausing freezes all state: elapsed time is neither measured nor stored, and resumeGame
        // restarts the clock.
        try {
            // Only update while not paused.
            if (!paused) {
                // Calculate the time difference since the last update.
                long elapsedTime = System.currentTimeMillis() - lastTime;
                // totalTime and frameCount only accumulate here.
                totalTime += elapsedTime;
                frameCount++;

                // Each game state case either leaves this labelled block or returns; only states 4
                // and 5 fall through to the celebration timing after the switch.
                update: {
                switch (gameState) {

                        // Normal play.
                        case statePlaying:

                            // Start the background music.
                            if (players[0] != null && players[0].getState() != Player.STARTED) playMusic(0);

                            for (int row = 0; row < 4; ++row){
                                for (int i = 0; i < 10; ++i) {

                                    // The cup state is not active.
                                    if (cupStates[row][i] == -1) {
                                        // Unused slots must be skipped here: the timer update at
                                        // the end of this loop indexes cupStateDurations by the
                                        // state and would fail on -1.
                                        continue;
                                    }
                                    // Handle the different states.
                                    switch (cupStates[row][i]) {

                                        // Move the full cups.
                                        case 0:
                                                // Full cups move 1 pixel per 10 ms. For example, a
                                                // stored timer of 4 plus 33 ms elapsed gives 37, so
                                                // the cup moves 3 pixels and the remaining 7 ms is
                                                // carried over below.
                                                if (cupTimers[row][i] + elapsedTime >= cupStateDurations[0]) {

                                                    // Catch up for pixels if missed.
                                                    int pixels = (int)((cupTimers[row][i] + elapsedTime) / cupStateDurations[0]);
                                                    // At most 5 pixels per update, so after a long stall
                                                    // the cup does not jump far along the lane; any time
                                                    // beyond that is dropped.
                                                    if (pixels > 5) {
                                                        pixels = 5;
                                                    }

                                                    // Move the cup location left by the nuber of pixels.
                                                    cupPosX[row][i] -= pixels;
                                                    needsRepaint = true;

                                                    // Break the cup if no patron is available.
                                                    if (cupPosX[row][i] <= 0) {
                                                        cupStates[row][i] = 3;
                                                        gameState = stateLosingLife;
                                                        cupPosX[row][i] = 0;
                                                        cupFrame = 0;
                                                        this.hitRow = row;
                                                        this.hitColumn = i;
                                                        busy = true;
                                                        frameIndex = 0;
                                                        // repaint() has to be called before every early
                                                        // return in run(), because the return skips the
                                                        // repaint() at the end of the method, and without a
                                                        // paint the callSerially loop would stop.
                                                        repaint();
                                                        return;
                                                    }
                                                }
                                                break;

                                            // Move the empty cups.
                                        case 1:
                                                // Empty cups move 1 pixel per 60 ms. For example, a
                                                // timer of 50 plus 70 ms elapsed moves the cup 2
                                                // pixels and carries 0 ms.
                                                if (cupTimers[row][i] + elapsedTime >= cupStateDurations[1]) {
                                                    // Catch up for pixels if missed.
                                                    int pixels = (int)((cupTimers[row][i] + elapsedTime) / cupStateDurations[1]);
                                                    if (pixels > 5) {
                                                        pixels = 5;
                                                    }

                                                    // Move the cup location right by the nuber of pixels.
                                                    cupPosX[row][i] += pixels;
                                                    needsRepaint = true;

                                                    // Break the cup if the barman is not there to catch it.
                                                    if (cupPosX[row][i] >= laneEndX[row] && row != currentLane) {
                                                        // An empty cup only breaks at the tap end of a lane
                                                        // the barman is not in. In the barman's lane it is
                                                        // left for updateCupHits to collect.
                                                        cupStates[row][i] = 4;
                                                        gameState = stateLosingLife;
                                                        cupFrame = 0;
                                                        hitRow = row;
                                                        hitColumn = i;
                                                        busy = true;
                                                        repaint();
                                                        return;
                                                    }
                                                }
                                                break;
                                        }
                                        // This keeps only the leftover milliseconds below one
                                        // step, indexed by the cup's own state; cupStateDurations
                                        // has entries for states 0 to 6. State -1 never gets here
                                        // because of the continue above, so the index is never -1.
                                        cupTimers[row][i] = ((cupTimers[row][i] + elapsedTime) % cupStateDurations[cupStates[row][i]]);
                                    }
                            }

                            // Collisions are checked after the cups move and again after the
                            // patrons move, because either kind of movement can create a new
                            // overlap.
                            updateCupHits();

                            // Animate the barman unless he is standing still.
                            if (barmanState != 0) {

                            // If the current behavior state is complete.
                            if (stateTime + elapsedTime > barmanStateDurations[barmanState]) {
                                // The timing rule used throughout run(): once the accumulated time
                                // exceeds one frame duration, advance a single frame and keep only
                                // the remainder. For example, a 200 ms state at 150 ms with 70 ms
                                // elapsed advances one frame and leaves 20 ms. Because the test is
                                // ">", an exact match waits one more update.
                                frameIndex++;

                                // Barman states, judging from the sprite images and this code: 0
                                // standing, 1 turning to the tap, 2 changing lane, 3 walking left,
                                // 4 walking right, 5 losing a life, 6 celebrating, 7 filling, 8
                                // turning back with a full cup.
                                switch (barmanState) {

                                        // Turn to the tap, then fill a cup if a slot is free.
                                        case 1:
                                                if (frameIndex >= barmanSprites[barmanState].frames.length) {
                                                    // If there is a free cup slot in this lane.
                                                    fillingCup = findEmptyCup();
                                                    if (fillingCup != -1) {
                                                        frameIndex = 0;
                                                        cupFrame = 0;
                                                        barmanState = 7;
                                                        cupStates[currentLane][fillingCup] = 2;
                                                    }
                                                else {
                                                    // With no free cup slot in the lane, the barman
                                                    // holds the last turning frame and busy stays true.
                                                    // The search repeats on every update until a slot
                                                    // frees up, and input is blocked until then.
                                                    frameIndex--;
                                                }
                                            }
                                                break;

                                            // Walk to the target lane.
                                        case 2:
                                                // A lane change is not animated across the screen;
                                                // after the 8 frames of state 2 (5 ms each) the
                                                // barman appears at the tap end of the target lane.
                                                if (frameIndex >= barmanSprites[barmanState].frames.length) {
                                                    frameIndex = 0;
                                                    barmanState = 0;
                                                    currentLane = targetLane;
                                                    barmanX = laneEndX[currentLane];
                                                    barmanY = barmanRowY[currentLane];
                                                    busy = false;
                                                }
                                                break;

                                            // Walk left.
                                        case 3:
                                                frameIndex = frameIndex % barmanSprites[barmanState].frames.length;

                                                // Walking moves 1 pixel per 20 ms. For example, 45
                                                // ms accumulated moves 2 pixels, and the 5 ms
                                                // remainder is kept by the modulo below.
                                                barmanX -= (stateTime + elapsedTime) / barmanStateDurations[barmanState];
                                                if (barmanX < 0) {
                                                    barmanX = 0;
                                                }
                                                break;

                                            // Walk right.
                                        case 4:
                                                frameIndex = frameIndex % barmanSprites[barmanState].frames.length;
                                                // Walking right is clamped to the tap end of the
                                                // current lane, and walking left is clamped to x 0.
                                                barmanX += (stateTime + elapsedTime) / barmanStateDurations[barmanState];
                                                if (barmanX > laneEndX[currentLane]) {
                                                    barmanX = laneEndX[currentLane];
                                                }
                                                break;

                                            // Keep looping while the frame index is inside the frames array.
                                        case 6:
                                                frameIndex = frameIndex % barmanSprites[barmanState].frames.length;
                                                break;

                                        case 7:
                                                if (frameIndex >= barmanSprites[barmanState].frames.length) {
                                                    frameIndex = 0;
                                                    barmanState = 8;
                                                }
                                                break;

                                        case 8:
                                                 // Send the full cup and reset the barman when finished.
                                                if (frameIndex >= barmanSprites[barmanState].frames.length) {
                                                    frameIndex = 0;
                                                    busy = false;
                                                    barmanState = 0;
                                                    // The cup slot reserved in state 1 becomes a full
                                                    // sliding cup only here, starting 3 pixels right of
                                                    // the lane end.
                                                    cupPosX[currentLane][fillingCup] = cupStartX[currentLane];
                                                    cupStates[currentLane][fillingCup] = 0;
                                                    fillingCup = -1;
                                                }
                                                break;
                                        default:
                                                frameIndex = 0;
                                    }

                                    // Determine how much time needs to be reset in the state timer and force a repaint.
                                    stateTime = (stateTime + elapsedTime) % barmanStateDurations[barmanState];
                                    needsRepaint = true;
                                }
                            else {
                                stateTime += elapsedTime;
                            }
                            }

                            // Iterate through each lane and the 5 patron records in each lane.
                            for (int row = 0; row < 4; ++row) {
                                // Patron states: -1 not used this level, 0 stepping forward, 1
                                // waiting, 2 pushed back by a cup, 3 drinking, 4 gone until
                                // respawn, 5 dancing. Each state indexes its own entry in timings.
                                for (int i = 0; i < 5; ++i) {

                                    // If this patron is not active.
                                    if (patrons[row][i].state == -1) {
                                        continue;
                                    }

                                    // The patron record is active, so handle it based on the state and states below.
                                    switch (patrons[row][i].state) {

                                            // The patron steps forward. Move on to waiting when the steps are done.
                                        case 0:

                                                // If the step time has passed.
                                                if (patrons[row][i].stateTime + elapsedTime >= patrons[row][i].timings[0]) {
                                                    // Stepping moves one pixel per timings[0] ms, which
                                                    // is faster in lower lanes: 100 ms in lane 0, 55 ms
                                                    // in lane 3. For example, 40 ms stored plus 80 ms
                                                    // elapsed in lane 3 moves 2 pixels. Reaching the
                                                    // barman's side of the lane costs a life.
                                                    patrons[row][i].x += (patrons[row][i].stateTime + elapsedTime) / patrons[row][i].timings[0];

                                                    // If the patron walks all the way to the bartender.
                                                    if (patrons[row][i].x >= laneEndX[row] - patrons[row][i].waitSprite.frameWidth) {

                                                        // The barman loses a life.
                                                        gameState = stateLosingLife;
                                                        barmanState = 5;
                                                        frameIndex = 0;
                                                        busy = true;
                                                        repaint();
                                                        return;
                                                    }


                                                // Count down the steps and switch to waiting when done.
                                                patrons[row][i].remaining--;

                                                // remaining counts moving updates, not pixels:
                                                // starting from 5, the patron steps for 6 updates (5
                                                // down to -1) before waiting.
                                                if (patrons[row][i].remaining < 0) {
                                                    patrons[row][i].state = 1;
                                                    patrons[row][i].remaining = patronDurations[row][1];
                                                    patrons[row][i].frame = 0;
                                                }
                                                needsRepaint = true;
                                            }

                                            // Force the state time to remain in the range allowed by this state timer.
                                            patrons[row][i].stateTime = (patrons[row][i].stateTime + elapsedTime) % patrons[row][i].timings[patrons[row][i].state];
                                            break;

                                            // The patron waits in place. Move on to stepping when time is up.
                                        case 1:

                                                // If this state is not ending this timer cycle.
                                                if (patrons[row][i].stateTime + elapsedTime >= patrons[row][i].timings[1]) {
                                                    patrons[row][i].frame++;

                                                    // Animate the waiting; each completed loop counts down the loops remaining.
                                                    if (patrons[row][i].frame >= patrons[row][i].waitSprite.frames.length) {
                                                        // Each full loop of the wait animation counts down
                                                        // once. With patronDurations[row][1] from 2 to 5, a
                                                        // patron waits 3 to 6 loops. A loop takes about 300
                                                        // ms whatever the frame count, because the per-frame
                                                        // time was divided by the frame count in the
                                                        // constructor.
                                                        patrons[row][i].remaining--;
                                                        patrons[row][i].frame = 0;

                                                        if (patrons[row][i].remaining < 0) {
                                                            patrons[row][i].state = 0;
                                                            patrons[row][i].remaining = patronDurations[row][0];
                                                        }
                                                    }
                                                    needsRepaint = true;
                                                }

                                                patrons[row][i].stateTime = (patrons[row][i].stateTime + elapsedTime) % patrons[row][i].timings[patrons[row][i].state];
                                                break;

                                            // The patron is pushed back by a cup. Move on to drinking when time is up.
                                        case 2:

                                                // If the push time has passed.
                                                if (patrons[row][i].stateTime + elapsedTime >= patrons[row][i].timings[2]) {

                                                    // The distance this patron was updated was the number of pixels that make up
                                                    // the time consumed for the slide in time elapsed.
                                                    patrons[row][i].x -= (patrons[row][i].stateTime + elapsedTime) / patrons[row][i].timings[2];

                                                    // If pushed out of the bar, the patron leaves and respawns later.
                                                    if (patrons[row][i].x < 0) {
                                                        // A patron pushed past x 0 leaves the bar. The cup
                                                        // they held is freed, and only at this point are the
                                                        // patron's points added.
                                                        patrons[row][i].state = 4;
                                                        cupStates[row][patrons[row][i].cupIndex] = -1;

                                                        // Pick a random delay before this patron reappears.
                                                        patrons[row][i].delayIndex = patronRandom.nextInt() % patronDelays.length;
                                                        // nextInt() % 3 can be negative in Java (-2 to 2),
                                                        // so the sign is dropped to keep the index within
                                                        // patronDelays (0 to 2).
                                                        if (patrons[row][i].delayIndex < 0) {
                                                            patrons[row][i].delayIndex = -patrons[row][i].delayIndex;
                                                        }
                                                        // Points come from the patron type. For example, the
                                                        // lane 0 slot 0 patron is type 0 and is worth 50.
                                                        score += patrons[row][i].points;
                                                    }

                                                    // Otherwise count down the push distance.
                                                    else {
                                                        // The push distance counts pixels: starting at 36, a
                                                        // patron slides back at least 37 pixels at 1 pixel
                                                        // per 10 ms before drinking, unless the push carries
                                                        // them out of the bar first.
                                                        patrons[row][i].remaining -= (patrons[row][i].stateTime + elapsedTime) / patrons[row][i].timings[2];

                                                        if (patrons[row][i].remaining < 0) {
                                                            patrons[row][i].state = 3;
                                                            patrons[row][i].remaining = patronDurations[row][3];
                                                            patrons[row][i].frame = 0;
                                                        }
                                                    }
                                                    needsRepaint = true;
                                                }

                                                patrons[row][i].stateTime = (patrons[row][i].stateTime + elapsedTime) % patrons[row][i].timings[patrons[row][i].state];
                                                break;

                                            // The patron drinks. Move on to stepping when done.
                                        case 3:

                                                // If this state is not ending this timer cycle.
                                                if (patrons[row][i].stateTime + elapsedTime >= patrons[row][i].timings[3]) {
                                                    patrons[row][i].frame++;

                                                    // When the drinking animation completes, the patron steps forward again.
                                                    if (patrons[row][i].frame >= patrons[row][i].drinkSprite.frames.length) {
                                                            // After drinking, the patron walks forward again and
                                                            // the cup they held turns into an empty cup sliding
                                                            // back from the patron's x position.
                                                            patrons[row][i].state = 0;
                                                            patrons[row][i].remaining = patronDurations[row][0];

                                                            // The empty cup slides back toward the barman.
                                                            cupStates[row][patrons[row][i].cupIndex] = 1;
                                                            cupPosX[row][patrons[row][i].cupIndex] = patrons[row][i].x;

                                                            // Generate a tip left on the bar.
                                                            if ((coinRandom.nextInt() % 2) == 0) {
                                                                // Reached on about half of the drinks (an even
                                                                // random int). A tip is dropped only if one of the
                                                                // lane's 5 coin slots is free.
                                                                int slot = findFreeCoinSlot(row);
                                                                if (slot != -1) {
                                                                    coinX[row][slot] = patrons[row][i].x;
                                                                    coinType[row][slot] = Math.abs(coinRandom.nextInt() % 2);
                                                                }
                                                            }

                                                        }
                                                        needsRepaint = true;
                                                    }

                                                patrons[row][i].stateTime = (patrons[row][i].stateTime + elapsedTime) % patrons[row][i].timings[patrons[row][i].state];
                                                break;

                                            // The patron is gone. Respawn at the lane start when the delay is up.
                                        case 4:

                                                // If the delay has passed.
                                                if (patrons[row][i].stateTime + elapsedTime >= patrons[row][i].timings[4] +
                                                    patronDelays[patrons[row][i].delayIndex]) {
                                                    // A gone patron comes back at the lane start after
                                                    // 6000 ms plus 0, 2000 or 4000 ms.
                                                    patrons[row][i].state = 0;
                                                    patrons[row][i].x = 0;
                                                    patrons[row][i].remaining = patronDurations[row][0];
                                                    patrons[row][i].stateTime = 0;
                                                    needsRepaint = true;
                                                }
                                                else {
                                                    // Force the state time to remain in the range allowed by this state timer plus any delay.
                                                    patrons[row][i].stateTime = (patrons[row][i].stateTime + elapsedTime)
                                                        % (patrons[row][i].timings[patrons[row][i].state] + patronDelays[patrons[row][i].delayIndex]);
                                                }
                                                break;

                                            // The patron dances.
                                        case 5:

                                                if (patrons[row][i].stateTime + elapsedTime >= patrons[row][i].timings[5]) {
                                                    patrons[row][i].frame++;
                                                    patrons[row][i].frame = patrons[row][i].frame % patrons[row][i].danceSprite.frames.length;
                                                    needsRepaint = true;
                                                }

                                                patrons[row][i].stateTime += elapsedTime;
                                                patrons[row][i].stateTime = patrons[row][i].stateTime % patrons[row][i].timings[5];
                                                break;
                                    }
                                }
                            }

                            // Second collision pass: it catches patrons who stepped onto a cup
                            // during this update.
                            updateCupHits();

                            // DETECT COIN HIT
                            for (int i=0; i < 5; i++) {

                                // If the barman touches the coin.
                                if ((coinType[currentLane][i] != -1) && coinX[currentLane][i] - barmanX <= barmanSprites[barmanState].frameWidth && coinX[currentLane][i] - barmanX >= 0) {

                                    // A coin is collected when its x lies from 0 up to the barman
                                    // frame width to the right of the barman's x. Coins are worth
                                    // 500 and cash 1000, indexed by coinType.
                                    score += coinValues[coinType[currentLane][i]];
                                    coinType[currentLane][i] = -1;

                                    // If the bonus is not activated (and speakers are not bumping), then bump the speakers.
                                    if (bonusActive == 0) {
                                        // Only the first coin collected while no bonus is running
                                        // starts one; coins collected during a bonus add score
                                        // only.
                                        bonusActive = 1; // active

                                        // Make some patrons dance.
                                        for (int row2 = 0; row2 < 4; ++row2) {
                                            for (int i2 = 0; i2 < 5; ++i2) {

                                                // Only patrons that are stepping or waiting.
                                                if ((patrons[row2][i2].state == 1 || patrons[row2][i2].state == 0) && ((random.nextInt() % chanceDivisor) == 0)) {
                                                    // Only stepping or waiting patrons may dance, each
                                                    // on a random int that is a multiple of
                                                    // chanceDivisor, about half of them. Dancing patrons
                                                    // neither advance nor catch cups, because findTarget
                                                    // accepts only states 0 and 1.
                                                    patrons[row2][i2].frame = 0;
                                                    patrons[row2][i2].state = 5; // dance
                                                }
                                            }
                                        }
                                    }
                                }
                            }

                            if (bonusActive != 0) {
                                // Animate the speakers.
                                if ((speakerTimer + elapsedTime) >= speakerPeriod) {
                                    // The speaker and band frames all advance together, once per
                                    // 500 ms period.
                                    rightSpeakerFrame++;
                                    leftSpeakerFrame++;
                                    boysFrame++;
                                rightSpeakerFrame %= rightSpeakerSprite.frames.length;
                                leftSpeakerFrame %= leftSpeakerSprite.frames.length;
                                boysFrame %= theBoysSprite.frames.length;
                                }

                                // Update the speaker timer.
                                speakerTimer += elapsedTime;
                                speakerTimer %= speakerPeriod;

                                // If the bonus time is up, stop the dancing.
                                bonusTimer += elapsedTime;

                                // After bonusDuration, this code executes.
                                if(!(bonusTimer < bonusDuration)){
                                    // After 16000 ms the bonus ends and every dancer goes back to
                                    // waiting. Their remaining count is left as it was before the
                                    // dance.
                                    bonusTimer =0;
                                    speakerTimer =0;
                                    bonusActive = 0;
                                    for (int row = 0; row < 4; ++row) {
                                        for (int i = 0; i < 5; ++i) {
                                            if (patrons[row][i].state == 5) {
                                                patrons[row][i].frame = 0;
                                                patrons[row][i].state = 1;
                                            }
                                        }
                                    }
                                }

                            }

                            // The labelled break skips the celebration timing that follows the
                            // switch. States 4 and 5 leave with a plain break and do run it.
                            break update;
                        // The player is losing a life.
                        case stateLosingLife:

                            // Make the music stop playing immediately.
                            try{
                                // Game state 1 covers a cup breaking and the barman's lost-life
                                // animation. Input stays blocked through both, because busy was
                                // set when the state was entered.
                                if (players[0] != null) players[0].stop();
                            }
                            catch(MediaException e){

                            }

                            // Animate the broken cup.
                            if (hitRow != -1 && hitColumn != -1) {

                                // Animate full broken cup.
                                switch (cupStates[hitRow][hitColumn]) {
                                        case 3:
                                                if (cupTimers[hitRow][hitColumn] + elapsedTime >= cupStateDurations[3]) {

                                                    // The breaking cup advances one frame every 100 ms,
                                                    // 7 frames for a full cup and 5 for an empty one.
                                                    // After that the slot is freed and the lost-life
                                                    // animation starts.
                                                    cupFrame++;
                                                    if (cupFrame >= cupFrameCounts[3]) {
                                                        cupFrame = 0;
                                                        cupStates[hitRow][hitColumn] = -1;
                                                        hitRow = -1;
                                                        hitColumn = -1;
                                                        // When a patron reaches the barman, no cup is
                                                        // breaking (hitRow stays -1), so the game goes
                                                        // straight to barman state 5.
                                                        barmanState = 5;
                                                        frameIndex = 0;
                                                    }
                                                }
                                                break;

                                            // Animte empty broken cup.
                                        case 4:

                                                if (cupTimers[hitRow][hitColumn] + elapsedTime >= cupStateDurations[4]) {

                                                    cupFrame++;
                                                    if (cupFrame >= cupFrameCounts[4]) {
                                                        cupFrame = 0;
                                                        cupStates[hitRow][hitColumn] = -1;
                                                        hitRow = -1;
                                                        hitColumn = -1;
                                                        barmanState = 5;
                                                        frameIndex = 0;
                                                    }
                                                }
                                                break;

                                        default:
                                                break;
                                    }

                                // The timer is only updated while a cup is still breaking. After
                                // it finishes, hitRow is -1 and the slot's state is -1, so neither
                                // can be used as an index.
                                if (hitRow != -1 && hitColumn != -1) {
                                    cupTimers[hitRow][hitColumn] = ((cupTimers[hitRow][hitColumn] + elapsedTime) % cupStateDurations[cupStates[hitRow][hitColumn]]);
                                }

                            }

                            // If the next state is reached.
                            if (stateTime + elapsedTime > barmanStateDurations[barmanState]) {

                                // Handled state completed.
                                switch (barmanState) {

                                        // The death state completed animating.
                                        case 5:

                                                // The lost-life animation has 10 frame steps at 200
                                                // ms, about 2 s. The final pose repeats, which holds
                                                // it for about 1 s.
                                                frameIndex++;

                                                // Start the music.
                                                if (players[1] != null && players[1].getState() != Player.STARTED) playMusic(1);


                                                // If there are lives remaining then show the replay dialog.
                                                if (frameIndex >= barmanSprites[barmanState].frames.length) {
                                                    frameIndex = 0;
                                                    // With 3 starting lives, the first two losses show
                                                    // try again and the third shows game over. In both
                                                    // cases loseLife runs 1000 ms later.
                                                    if(lives > 1){
                                                        gameState = 6;
                                                    }
                                                    else{
                                                        gameState = 5;
                                                    }
                                                }

                                                break;

                                        default:
                                                break;
                                    }

                                // Determine how much time needs to be reset in the state timer and force a repaint.
                                stateTime = (stateTime + elapsedTime) % barmanStateDurations[barmanState];
                                needsRepaint = true;
                            } else {
                                stateTime += elapsedTime;
                            }

                            break update;

                        // Try again and count down. 
                        case 6:

                            messageTimer += elapsedTime;
                            if (messageTimer >= 1000) {
                                messageTimer = 0;
                                loseLife();
                                repaint();
                                return;
                            }
                            break update;

                        case 5:

                            messageTimer += elapsedTime;
                            if (messageTimer >= 1000) {
                                messageTimer = 0;
                                loseLife();
                                repaint();
                                return;
                            }
                            // Unlike the other message states, this plain break falls through to
                            // the celebration timing below. loseLife has not run yet at that
                            // point, because the 1000 ms are not up.
                            break;

                        case stateGetReady:

                            messageTimer += elapsedTime;
                            // The get ready message holds the game for 1000 ms. startLevel set
                            // busy, so until then no key moves the barman.
                            if (messageTimer >= 1000) {
                                messageTimer = 0;
                                gameState = statePlaying;
                                busy = false;
                            }
                            break update;

                        // The level is cleared; the barman celebrates below.
                        case 4:
                            // Level cleared: all work happens in the barman state 6 handling
                            // below.
                            break;

                        default:
                            throw new RuntimeException("Invalid run() state");
                    }

                    // The barman celebrates after a cleared level.
                    // If the next state is reached.
                    if (stateTime + elapsedTime > barmanStateDurations[barmanState]) {

                        // Reached only from game states 4 and 5. Its switch acts only on barman
                        // state 6; other barman states only have their timer advanced.
                        switch (barmanState) {

                                case 6:

                                    // Make the music stop playing immediately.
                                    try{
                                        if (players[0] != null) players[0].stop();
                                    }
                                    catch(MediaException e){

                                    }

                                    // Start the music.
                                    if (players[2] != null && players[2].getState() != Player.STARTED) playMusic(2);

                                    // The celebration runs 7 frames at 300 ms each, about 2.1 s,
                                    // before the next level starts.
                                    frameIndex++;
                                    if (frameIndex >= barmanSprites[barmanState].frames.length) {
                                        frameIndex = 0;

                                        // Start the next level.
                                        nextLevel();
                                        // nextLevel() resets the game state to get ready, so the
                                        // early return skips the timer update, which would use the
                                        // new state.
                                        repaint();
                                        return;
                                    }

                                    break;

                                default:
                                    break;
                        }

                        // Determine how much time needs to be reset in the state timer and force a repaint.
                        stateTime = (stateTime + elapsedTime) % barmanStateDurations[barmanState];
                        needsRepaint = true;
                    }
                    else {
                        stateTime += elapsedTime;
                    }
                }
            }

            // If all patrons are gone, then play the win animation.
            if (gameState != 4) {
                // The level is cleared when every patron is unused or gone (state 4) at the same
                // moment. That means pushing out all of a level's patrons within the 6 to 10 s
                // respawn delay. This check also runs while paused.
                boolean allGone = true;
                for (int row = 0; row < 4 && allGone; ++row) {
                    for (int i = 0; i < 5; i++) {

                        // If any patron is left on screen.
                        if (patrons[row][i].state != -1 && patrons[row][i].state != 4) {
                            allGone = false;
                        }
                    }
                }
                if (allGone) {
                    barmanState = 6;
                    frameIndex = 0;
                    busy = true;
                    gameState = 4;
                }
            }
        }
        catch (Throwable t) {

        }
        // This repaint keeps the paint/run loop alive after a normal pass, including while paused,
        // when run() changes no state.
        repaint();
    }

    // Finds a free cup slot in the current lane, or -1 if none.
    private int findEmptyCup() {
        // A lane holds at most 10 cups. A result of -1 makes the barman wait at the tap.
        for(int i = 0;i < 10; i++) {
            if (cupStates[currentLane][i] == -1) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Each lane has 5 coin slots. When all are taken the tip is dropped.
     */
    private int findFreeCoinSlot(int row) {

        for(int i = 0;i < 5; i++) {
            if (coinType[row][i] == -1) {
                return i;
            }
        }
        return -1;
    }

    // Lets patrons catch full cups and the barman collect empty cups.
    private void updateCupHits() {

        // Update collisions for the current move sequence.
        for(int row = 0; row < 4; row++){
            for(int i=0; i < 10; i++){
                if(cupStates[row][i] == 0){
                    int target = findTarget(row,i);
                    // The cup is caught once its x is less than the patron's frame width from the
                    // patron's x. findTarget only returns patrons left of the cup, so the
                    // difference is positive.
                    if(target != -1 && cupPosX[row][i] - patrons[row][target].x < patrons[row][target].waitSprite.frameWidth){
                        patrons[row][target].state = 2; // pushed back with the cup
                        patrons[row][target].frame = 0;
                        patrons[row][target].remaining = patronDurations[row][2];
                        patrons[row][target].cupIndex = i;
                        // State 6 holds the cup where it is and hides it. patron.cupIndex
                        // remembers the slot so the patron's later states can empty or free it.
                        cupStates[row][i] = 6; // the cup is held by the patron
                    }
                }
            }
        }
        

        // Collect empty cups that reach the barman in the current lane.
        for(int i=0; i < 10; i++){
            // The window is strictly between the barman's x and one frame width to his right. A
            // cup exactly at the barman's x is not collected.
            if(cupStates[currentLane][i] == 1 && cupPosX[currentLane][i] - barmanX < barmanSprites[barmanState].frameWidth && (cupPosX[currentLane][i] - barmanX) > 0){
                cupStates[currentLane][i] = -1;
                score += cupBonusPoints;
            }
        }
    }

    /**
     * Finds the patron in this lane that should catch the cup: the closest
     * stepping or waiting patron behind the cup.
     * @return a patron record index, or -1 if no patron qualifies
     * @param cupIndex index of the cup
     * @param lane the lane index
     */
    private int findTarget(int lane, int cupIndex) {
        int patron = -1;
        // Starting from the smallest int lets any patron's x win the first comparison. With equal
        // x the lower slot index is kept.
        int position = Integer.MIN_VALUE;

        // Consider all records.
        for(int i=0; i < 5; i++){

            // If one is stepping or waiting.
            if ((patrons[lane][i].state == 0 || patrons[lane][i].state == 1) &&
            // If one is behind the cup.
                (patrons[lane][i].x < cupPosX[lane][cupIndex]) &&
                // If this one is closer to the cup.
                (patrons[lane][i].x > position)
               ) {
                // Grab the best choice for this cup.
                position = patrons[lane][i].x;
                patron = i;
            }
       }

        return patron;
    }

    /**
     * Pauses the game.
     */
    public void pauseGame() {
        // Stop the current playing sounds.
        try {
            // Only the main track is stopped on pause.
            if (players[0] != null) players[0].stop();
        } catch (MediaException ex) {
            ex.printStackTrace();
        }

        needsRepaint = true;
        paused = true;
    }

    /**
     * Resumes the game from the paused state.
     */
    public void resumeGame() {
        paused = false;
        // The time reference is reset on resume so the paused interval is not applied as one huge
        // elapsed time.
        needsRepaint = true;

        // Update the timer orientation point.
        lastTime = System.currentTimeMillis();
    }

    /**
     * Resets the game progress and statistics.
     */
    public void resetGame() {

        score = 0;
        lives = 3;
        level = 0;
        // Level starts at 0 so that nextLevel makes it 1, the first row of levelPatronCounts.
        nextLevel();
    }

    /** Starts the next level by updating the level count and restarting the level. */
    public void nextLevel() {
        level++;
        startLevel();
    }

    /** Initializes the patron and cup records for the current level */
    public void startLevel() {
        // Initialize for get ready state.
        gameState = stateGetReady;
        // Every level start, including a retry after a lost life, begins with the 1000 ms get
        // ready message.
        messageTimer = 0;

        savedIndex = -1;

        // Unpause, reset the time difference, and force a repaint.
        paused = false;
        lastTime = System.currentTimeMillis();
        needsRepaint = true;

        // Stage a reset of the game state.
        barmanState = 0;
        // Each level and each retry puts the barman at the tap of lane 1.
        currentLane = 1; //keeps starting lane
        stateTime = 0;
        barmanX = laneEndX[currentLane];
        barmanY = barmanRowY[currentLane];

        frameIndex = 0;
        // Input stays blocked until the get ready message ends.
        busy = true;

        // Pick the patron counts for this level.
        if (level <= levelPatronCounts.length) {
            // Levels beyond the 8 rows of levelPatronCounts reuse the last row, 4 patrons in every
            // lane.
            currentPatronCounts = levelPatronCounts[level - 1];
        } else {
            currentPatronCounts = levelPatronCounts[levelPatronCounts.length - 1];
        }
        for (int row = 0; row < 4; row++) {
            for (int i = 0; i < 5; i++) {

                // If this is a patron for this level.
                if (i < currentPatronCounts[row]) {

                    // Reset the modifiable values to starting values.
                    patrons[row][i].stateTime = 0;
                    patrons[row][i].state = 0;
                    patrons[row][i].remaining = patronDurations[row][patrons[row][i].state];
                    // Patrons start 10 pixels apart, so a lane's first patrons are staggered.
                    patrons[row][i].x = i * 10;
                    patrons[row][i].y = rowBaseY[row];
                } else {
                    // Slots beyond this level's count stay unused for the whole level and never
                    // respawn.
                    patrons[row][i].state = -1;
                }
            }
        }

        // Indicate the cup state is not shown by default.
        for (int row = 0; row < 4; row++) {
            for (int i = 0; i < 10; i++) {
                cupStates[row][i] = -1;
                cupTimers[row][i] = 0;
                cupPosX[row][i] = cupStartX[row];

            }
            rowCupY[row] = rowStartY[row];

        }

        // cupFrame is set to 0 whenever a cup starts breaking, before it is used.
        cupFrame = -1;
        fillingCup = -1;

        hitRow = -1;
        hitColumn = -1;

        // Reset the coins.
        for (int row = 0; row < 4; row++) {
            for (int i = 0; i < 5; i++) {
                coinX[row][i] = -1;
                coinType[row][i] = -1;
            }
        }

        // Options are reloaded from the store at every level start.
        loadOptions();



        // reset speakers and bonus
        bonusActive = 0;
        speakerTimer =0;
        bonusTimer=0;
    }

    /** Reduces the number of lives by one and shows the Game Over screen if all of them are lost */
    private void loseLife() {
        // A retry restarts the current level with fresh patrons and cups; the score is kept.
        // Losing the last life also deletes the saved game.
        lives--;
        if (0 == lives) {
            deleteStore("save");
            commandListener.commandAction(gameOverCommand, this);
        } else {
            startLevel();
        }
    }

    // ---------------------------
    // High score loading and saving
    // ---------------------------

    /**
     * Finds the high score position for the player based on the score.
     *
     * @return the high score position (0 to 4), or -1 if none
     */
    public int findHighScorePosition() {
        // A score of 0 never enters the table.
        if (score <= 0) {
            return -1;
        }
        for (int i = 0; i < highScores.length; i++) {
            // The first entry lower than the score wins, so an equal score is placed below the
            // existing one. This relies on highScores being kept in descending order.
            if (highScores[i] < score) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Inserts a high score into the high score list based on its position.
     *
     * @param position the position in the high score list (0 to 4)
     * @param name the player name
     */
    public void insertHighScore(int position, String name) {
        // Lower entries are shifted down one place and the last one is dropped.
        for (int i = highScores.length - 1; i > position; i--) {
            highScoreNames[i] = highScoreNames[i - 1];
            highScores[i] = highScores[i - 1];
        }
        highScores[position] = score;
        highScoreNames[position] = name;
        saveHighScores();
    }

    /**
     * Loads the high scores from a record store.
     *
     * @return true if successful, false if not
     */
    public boolean loadHighScores() {
        try {
            // Load the high score records from the record store.
            RecordStore store = RecordStore.openRecordStore("highscore", false);
            try {
                DataInputStream stream = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                try {
                    // Records are read from the last index to the first, the same order
                    // saveHighScores writes them: a byte length, the name bytes in the platform
                    // default encoding, then the score.
                    for (int i = highScoreNames.length - 1; i >= 0; --i) {
                        byte[] buffer = new byte[stream.readInt()];
                        stream.readFully(buffer);
                        highScoreNames[i] = new String(buffer);
                        highScores[i] = stream.readInt();
                    }
                } finally {
                    // Release the streams.
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    // Ignore.
                    }
                }
            } finally {
                // Close the record store.
                store.closeRecordStore();
            }
            return true;

        } catch (Exception ex) {
            // Ignore any exceptions.
        }

        // Delete any partially saved store.
        deleteStore("highscore");
        // If reading fails, the store is deleted. Entries read before the failure stay
        // overwritten, and the rest keep their defaults.
        return false;
    }

    /**
     * Saves the high scores to a record store.
     */
    public void saveHighScores() {
        // The store is deleted and recreated so the single record added below gets record ID 1,
        // the ID the load methods read.
        deleteStore("highscore");

        // Save the high score records into the record store.
        try {
            RecordStore store = RecordStore.openRecordStore("highscore", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
                try {
                    DataOutputStream stream = new DataOutputStream(buffer);
                    try {
                        for (int i = highScoreNames.length - 1; i >= 0; --i) {
                            byte[] nameBytes = highScoreNames[i].getBytes();
                            stream.writeInt(nameBytes.length);
                            stream.write(nameBytes);
                            stream.writeInt(highScores[i]);
                        }
                        stream.flush();
                        byte[] recordBuffer = buffer.toByteArray();
                        store.addRecord(recordBuffer, 0, recordBuffer.length);
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                        // Ignore.
                        }
                        buffer = null;
                    }
                } finally {
                    if (null != buffer) {
                        try {
                            buffer.close();
                        } catch (IOException ex) {
                        // Ignore.
                        }
                    }
                }
            } finally {
                // Close the record store.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // Ignore any exceptions.
            deleteStore("highscore");
        }
    }

    // ---------------------------
    // Load and Save Game
    // ---------------------------

    /**
     * Loads the last saved game state from a record store. On any load error
     * the game is reset.
     *
     * @return true if successful, false if not
     */
    public boolean loadGame() {

        // Load the options first. It shouldn't fail if the game data is corrupt.
        loadOptions();

        try {
            // Load the game data record from the record store.
            RecordStore store = RecordStore.openRecordStore("save", false);
            try {
                DataInputStream stream = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));
                try {
                    // Fields must be read in exactly the order saveGame writes them. The record is
                    // about 1577 bytes: 41 bytes of header fields, 20 patrons of 36 bytes, 40 cups
                    // of 16 bytes, 16 bytes of cup and hit fields, and 20 coins of 8 bytes.
                    score = stream.readInt();
                    lives = stream.readInt();
                    level = stream.readInt();
                    // startLevel runs once the level is known, to pick the level's patron counts
                    // and reset everything. The saved fields read after it then overwrite those
                    // defaults. The game state is not saved, so a loaded game always starts at get
                    // ready.
                    startLevel();

                    // Load the intended barman state.
                    barmanState = stream.readInt();

                    // targetLane is not stored, so a lane change saved mid-walk finishes in
                    // whatever lane targetLane last held.
                    currentLane = stream.readInt();
                    stateTime = stream.readLong();
                    barmanX = stream.readInt();
                    barmanY = stream.readInt();

                    // Read the flags
                    busy = stream.readBoolean();
                    savedIndex = stream.readInt();

                    // GAME DATA
                    for (int row = 0; row < 4; row++) {
                        for (int i = 0; i < 5; i++) {

                            // Read the records of the patron records.
                            patrons[row][i].stateTime = stream.readLong();
                            patrons[row][i].state = stream.readInt();
                            patrons[row][i].remaining = stream.readInt();
                            patrons[row][i].x = stream.readInt();
                            patrons[row][i].y = stream.readInt();
                            patrons[row][i].frame = stream.readInt();
                            patrons[row][i].cupIndex = stream.readInt();
                            patrons[row][i].delayIndex = stream.readInt();
                        }
                    }

                    // Read the cup records.
                    for (int row = 0; row < 4; row++) {
                        for (int i = 0; i < 10; i++) {

                            // Read the cup states and appropriate data.
                            cupStates[row][i] = stream.readInt();
                            cupTimers[row][i] = stream.readLong();
                            cupPosX[row][i] = stream.readInt();
                       
                        }
                    }

                    cupFrame = stream.readInt();
                    fillingCup = stream.readInt();

                    hitRow = stream.readInt();
                    hitColumn = stream.readInt();

                    // Read the coin records.
                    for (int row = 0; row < 4; row++) {
                        for (int i = 0; i < 5; i++) {
                            coinX[row][i] = stream.readInt();
                            coinType[row][i] = stream.readInt();
                        }
                    }
                    
                } finally {
                    // Release the streams
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    // Ignore.
                    }
                }
            } finally {
                // Close the record store.
                store.closeRecordStore();
            }

        } catch (Exception ex) {
            // Reset the game state.
            resetGame();

            // Delete any partially saved store.
            deleteStore("save");
            // On a failed load the game is reset to level 1 and the broken save is removed, so the
            // next load does not fail the same way.
            return false;
        }

        // Set the paused state.
        paused = true;
        // A loaded game starts paused, so it waits for GAME_C before the clock runs.
        return true;
    }

    /**
     * Saves the game state to a record store.
     */
    public void saveGame() {
        // Deleting first gives the new record ID 1. The options are saved alongside the game.
        deleteStore("save");

        // Save the options.
        saveOptions();

        // Save the game.
        try {
            RecordStore store = RecordStore.openRecordStore("save", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(256);
                try {
                    DataOutputStream stream = new DataOutputStream(buffer);
                    try {
                        // The write order here defines the record layout read by loadGame; both
                        // must change together.
                        stream.writeInt(score);
                        stream.writeInt(lives);
                        stream.writeInt(level);
                        stream.writeInt(barmanState);

                        stream.writeInt(currentLane);
                        stream.writeLong(stateTime);
                        stream.writeInt(barmanX);
                        stream.writeInt(barmanY);

                        // Write the flags
                        stream.writeBoolean(busy);
                        stream.writeInt(savedIndex);

                        // GAME DATA
                        for (int row = 0; row < 4; row++) {
                            for (int i = 0; i < 5; i++) {

                                // Write the records of the patron records.
                                stream.writeLong(patrons[row][i].stateTime);
                                stream.writeInt(patrons[row][i].state);
                                stream.writeInt(patrons[row][i].remaining);
                                stream.writeInt(patrons[row][i].x);
                                stream.writeInt(patrons[row][i].y);
                                stream.writeInt(patrons[row][i].frame);
                                stream.writeInt(patrons[row][i].cupIndex);
                                stream.writeInt(patrons[row][i].delayIndex);
                            }
                        }

                        for (int row = 0; row < 4; row++) {
                            for (int i = 0; i < 10; i++) {

                                // Write the cup states and appropriate data.
                                stream.writeInt(cupStates[row][i]);
                                stream.writeLong(cupTimers[row][i]);
                                stream.writeInt(cupPosX[row][i]);

                            }

                        }

                        // Write the cup frame and the cup being filled.
                        stream.writeInt(cupFrame);
                        stream.writeInt(fillingCup);

                        // Write the broken cup
                        stream.writeInt(hitRow);
                        stream.writeInt(hitColumn);

                        for (int row = 0; row < 4; row++) {
                            for (int i = 0; i < 5; i++) {

                                // Write 5 coins in this lane.
                                    stream.writeInt(coinX[row][i]);
                                    stream.writeInt(coinType[row][i]);

                            }
                        }

                        stream.flush();
                        byte[] recordBuffer = buffer.toByteArray();
                        // On failure the catch below deletes the store, so no partial save is left
                        // behind.
                        store.addRecord(recordBuffer, 0, recordBuffer.length);
                    } finally {
                        try {
                            stream.close();
                        } catch (IOException ex) {
                        // Ignore.
                        }
                        buffer = null;
                    }
                } finally {
                    if (null != buffer) {
                        try {
                            buffer.close();
                        } catch (IOException ex) {
                        // Ignore.
                        }
                    }
                }
            } finally {
                // Close the record store.
                store.closeRecordStore();
            }
        } catch (Exception ex) {
            // Delete any partially saved store.
            deleteStore("save");
        }
    }

    /**
     * Loads the options stored in the options record. On any loading error the
     * options are simply not loaded.
     */
    public void loadOptions() {

        // A missing or unreadable options record keeps the current soundEnabled value and removes
        // the store.
        try {
            // Load the options from the record store.
            RecordStore store = RecordStore.openRecordStore("options", false);

            try {
                DataInputStream stream = new DataInputStream(
                        new ByteArrayInputStream(store.getRecord(1)));

                try {

                    // Load the flag records.
                    soundEnabled = stream.readBoolean();

                } finally {
                    // Release the streams.
                    try {
                        stream.close();
                    } catch (IOException ex) {
                    // Ignore.
                    }
                }
            } finally {
                // Close the record store.
                store.closeRecordStore();
            }

        } catch (Exception ex) {
            // Delete any partially saved store.
            deleteStore("options");
        }
    }

    /**
     * Saves the options to a record store.
     */
    public void saveOptions() {
        // The options record holds a single boolean; deleting the store first keeps it as record
        // ID 1.
        deleteStore("options");

        // Save the options into the record store.
        try {
            RecordStore store = RecordStore.openRecordStore("options", true);
            try {
                ByteArrayOutputStream buffer = new ByteArrayOutputStream(64);
                try {
                    DataOutputStream stream = new DataOutputStream(buffer);
                    try {

                        // Save the flag to the stream.
                        stream.writeBoolean(soundEnabled);

                        stream.flush();

                        // Save the stream into the store record.
                        byte[] recordBuffer = buffer.toByteArray();
                        store.addRecord(recordBuffer, 0, recordBuffer.length);

                    } finally {
                        // Release the streams.
                        try {
                            stream.close();
                        } catch (IOException ex) {
                        // Ignore.
                        }
                        buffer = null;
                    }
                } finally {
                    if (null != buffer) {
                        try {
                            buffer.close();
                        } catch (IOException ex) {
                        // Ignore.
                        }
                    }
                }
            } finally {
                // Close the record store.
                store.closeRecordStore();
            }

        } catch (Exception ex) {
            // Ignore any exceptions.
            deleteStore("options");
        }
    }

    /**
     * Delete the record store specified.
     *
     * @param name the name of the record store
     */
    private void deleteStore(String name) {
        try {
            RecordStore.deleteRecordStore(name);
        } catch (RecordStoreException ex) {
        // Ignore any errors.
        }
    }

    // ---------------------------
    // Listener methods
    // ---------------------------
    /**
     * Sets the command listener of this canvas.
     *
     * @param listener the command listener
     */
    public void setCommandListener(CommandListener listener) {
        commandListener = listener;
    }
    // ---------------------------
    // Sound methods
    // ---------------------------

    private void loadPlayer(int index, String trackName)
    {
        // A track that fails to load leaves its players slot null.
        try {
            InputStream is = getClass().getResourceAsStream(trackName);

            players[index] = Manager.createPlayer(is, "audio/midi");

        } catch (MediaException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    // LOAD THE MIDI-FILES
    private void loadMusic() {
        //create the players array
        players = new Player[3];

        // Player slots: 0 is the main music, 1 the lost-life tune and 2 the next-level tune. run()
        // and pauseGame use these indexes.
        loadPlayer(1, "/lostlife.mid");
        loadPlayer(2, "/nextlevel.mid");
        loadPlayer(0, "/rock-n-rollBoys.mid");

        // The main track is treated as current from the start, so the first playMusic call stops
        // it before starting another.
        currentPlayer = players[0];
    }


    // PLAY THE MIDI-FILES
    private void playMusic(int index) {
        // Do nothing if not playing a sound.
        if (!soundEnabled) {
            // With sound off, run() finds the main track not started and calls this on every
            // update; it simply returns.
            return;
        }

        try {
            if (currentPlayer != null) {
                // Only one track plays at a time: the previous one is stopped before the next
                // starts.
                currentPlayer.stop();
            }

            Player p = players[index];
            p.start();

            currentPlayer = p;

        }
        catch(MediaException e){
            System.out.println(""+e.getMessage());

        }
    }

}
