/*
 * Acts as the MIDlet and as the single CommandListener for every screen. It builds one
 * TapperCanvas game, then creates a fresh menu, help, high score, name entry or options canvas
 * each time one of them is shown. screenState records the current screen (1 menu, 2 game, 3 high
 * scores, 4 name entry, 5 options, 6 help). commandAction chooses its reaction from that state,
 * not from the Displayable that sent the command. Each show method builds or picks the screen,
 * registers this object as its listener, sets screenState and then makes the screen current.
 */
package com.azoft.tapper;

import java.io.IOException;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

public abstract class Tapper extends javax.microedition.midlet.MIDlet implements javax.microedition.lcdui.CommandListener {

    /**
     * Set by pauseApp. Once it is true, startApp2 resumes the game instead of building a new one.
     */
    private boolean paused = false;
    private boolean hasSavedGame = false;

    //screen states
    private int screenState = 1;

    //shared UI data
    private javax.microedition.lcdui.Display display;
    /**
     * The screen most recently passed to display.setCurrent.
     */
    private javax.microedition.lcdui.Displayable currentScreen;

    //low level components
    private TapperCanvas game;

    //main screens
    private MainMenuCanvas mainMenu;
    private HelpCanvas helpScreen;
    private HighScoreCanvas highScoreScreen;
    private NameEntryCanvas resultScreen;
    private OptionsCanvas optionsScreen;

    /**
     * The table row the finished game's score earned. It is kept from game over until the name
     * entry screen sends its command.
     */
    private int highScorePosition;

    /**
     * Starts game midlet
     */
    public void startApp2() throws MIDletStateChangeException{

        // The first run creates the Display and the game and shows the menu. After a pause, a game
        // is resumed only if the game screen was current.
        if(!paused){
            display = Display.getDisplay(this);

            try{
                System.out.println("Start engine");

                // prepare game object
                game = new TapperCanvas(display);

                System.out.println("Ok");

                showMainMenu();

            }catch(IOException ex){
                System.out.println("Error 0: " + ex);
                iMidlet.fxEnd();
            }catch(Exception ex){
                System.out.println("Error 1: " + ex);
            }

        }else{
            if(2 == screenState){
                try{
                    //continue game
                    game.resumeGame();
                }catch(final Throwable ex){
                    System.out.println("startApp error");
                }
            }
        }
    }

    public void pauseApp(){
        paused = true;

        // if needed pause game
        if(2 == screenState){
            // Only the game screen is paused; other screens need nothing.
            game.pauseGame();
        }
    }

    public void destroyApp(boolean unconditional)
        throws MIDletStateChangeException{
        iMidlet.fxEnd();
    }

    /**
     * Every Throwable, including those from the show methods, is caught and printed here.
     */
    public void commandAction(javax.microedition.lcdui.Command c,javax.microedition.lcdui.Displayable d){

        try{
            switch(screenState){
                case 1: // MainMenu
                    if(c==MainMenuCanvas.resumeCommand)resumeGame();
                    else if(c==MainMenuCanvas.newGameCommand)startNewGame();
                    else if(c==MainMenuCanvas.highScoreCommand)showHighScores();
                    else if(c==MainMenuCanvas.helpCommand)showHelp();
                    else if(c==MainMenuCanvas.optionsCommand)showOptions();
                    else if(c==MainMenuCanvas.quitCommand)iMidlet.fxEnd();
                    break;
                case 2: // Game
                    if(TapperCanvas.backToMenuCommand==c)showMainMenu();
                    else if(TapperCanvas.gameOverCommand==c){
                        System.out.println("Tapper Game Over");
                        // highScorePosition is -1 when the result did not place.
                        highScorePosition=game.findHighScorePosition();
                        if(-1!=highScorePosition)showResult();
                        else showMainMenu();
                    }
                    break;
                case 3: // HighScore table
                    // Any command from the high score table returns to the menu.
                    showMainMenu();
                    break;
                case 4: // Result table
                    // The name typed on the result screen is stored at the row found at game over,
                    // and then the updated table is shown.
                    game.insertHighScore(highScorePosition, resultScreen.getText());
                    showHighScores();
                    break;
                case 5: // Option table
                    // The sound choice is copied into the game and saved only when the options
                    // screen is left.
                    game.soundEnabled=optionsScreen.isSoundOn();
                    game.saveOptions();
                    showMainMenu();
                    break;
                case 6: // Help
                    showMainMenu();
                    break;
            }
        }catch(final Throwable ex) {
            System.out.println("commandAction error");
        }
    }

    private void showMainMenu(){
        try{
            // check for a saved game
            hasSavedGame=game.loadGame();

            // move to menu
            mainMenu=new MainMenuCanvas(hasSavedGame, display);
            currentScreen=mainMenu;
            currentScreen.setCommandListener(this);
            screenState=1;
            display.setCurrent(currentScreen);
        }catch(Throwable ex) {
            System.out.println("" + ex + " uiMenuMain error");
        }
    }

    private void startNewGame(){
        try{
            // reset parameters
            game.resetGame();

            currentScreen=game;
            currentScreen.setCommandListener(this);
            screenState=2;
            display.setCurrent(currentScreen);
        }catch(Exception ex){
            System.out.println("uiGameNew Error: " + ex);
        }
    }

    // Show high score
    private void showHighScores(){
        // Reads the game's score arrays here, after any insertHighScore call made in state 4.
        highScoreScreen=new HighScoreCanvas(game.highScoreNames, game.highScores);
        currentScreen=highScoreScreen;
        currentScreen.setCommandListener(this);
        screenState=3;
        display.setCurrent(currentScreen);
    }

    private void showHelp(){
        // A new HelpCanvas is created on each visit, so help always opens on page 0.
        helpScreen=new HelpCanvas();
        currentScreen=helpScreen;
        currentScreen.setCommandListener(this);
        System.out.println("uiHelp setCommandListener ok");
        screenState=6;
        display.setCurrent(currentScreen);
        System.out.println("uiHelp setCurrent ok");
    }

    // Resume game
    private void resumeGame(){
        // restore parameters
        game.resumeGame();

        // Unlike startNewGame, this path does not call resetGame before showing the game.
        currentScreen=game;
        currentScreen.setCommandListener(this);
        screenState=2;
        display.setCurrent(currentScreen);
    }

    // Show result screen
    private void showResult(){
        // Gets the table position in highScorePosition and the points in game.score.
        resultScreen=new NameEntryCanvas(game.highScoreNames, game.highScores, highScorePosition, game.score);
        currentScreen=resultScreen;
        currentScreen.setCommandListener(this);
        screenState=4;
        display.setCurrent(currentScreen);

    }

    // Show options menu
    private void showOptions(){
        // The options screen starts from the game's current soundEnabled value.
        optionsScreen=new OptionsCanvas(game.soundEnabled);
        currentScreen=optionsScreen;
        currentScreen.setCommandListener(this);
        screenState=5;
        display.setCurrent(currentScreen);
    }

}
