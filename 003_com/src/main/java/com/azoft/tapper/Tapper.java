/*
 * MIDlet controller that owns one TapperGame engine and switches the display between the menu,
 * game, high-score, name-entry, options and help screens. Each show method builds a screen (or
 * reuses the engine), registers this object as its command listener and records which screen is
 * shown in state. commandAction then dispatches every command on that state rather than on the
 * source screen. Game over leads to name entry when the score places in the table, and from there
 * to the high-score screen; the other screens return to the menu.
 */
package com.azoft.tapper;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

public abstract class Tapper extends MIDlet
implements CommandListener{
    private boolean paused = false;
    private boolean canResume = false;
	/**
	 * Screen codes used by commandAction: 1 menu, 2 game, 3 high scores, 4 name entry, 5 options,
	 * 6 help.
	 */
	private int state = 1;
	private Display display;
	private Displayable current;
	private TapperGame engine;
	private MenuScreen menuScreen;
	private HelpScreen helpScreen;
	private HighScoresScreen highScoresScreen;
	private NameEntryCanvas resultScreen;
	private OptionsScreen optionsScreen;
	/**
	 * Rank found at game over, kept until the name-entry screen reports back in state 4.
	 */
	private int highscoreRank;

    public void startApp2() throws MIDletStateChangeException {
        // The first call sets up the display and engine and shows the menu. Calls after pauseApp
        // only resume the engine, and only when the game screen is active.
        if (!paused)
        {
            display = Display.getDisplay(this);

            try
            {
            	System.out.println("Start engine");
                engine = new TapperGame(display);
                System.out.println("Ok");
                showMenu();
            }
            catch (IOException ioe)
            {
                System.out.println("Error 0: " + ioe);
                iMidlet.fxEnd();
            }
            catch (Exception e)
            {
                System.out.println("Error 1: " + e);
            }
        }
        else
        {
        	if(state == 2)
        	{
        		try{
        			engine.resume();
        		}catch(Throwable e)
        		{
        			System.out.println("startApp error");
        		}
        	}
        }
    }

    public void pauseApp() {
    	paused = true;
    	// Only the game screen has an engine to pause; the other screens are left as they are.
    	if(state == 2)
    	{
    		engine.pause();
    	}
    }

    public void destroyApp(boolean unconditional) throws MIDletStateChangeException {
        iMidlet.fxEnd();
    }

    public void commandAction(Command cmd, Displayable card) {
        // Any error inside a branch is printed and swallowed, so the current screen stays in
        // place.
        try{
            switch (state) {
            case 1:
                if(cmd == MenuScreen.resumeCommand)
                {
                	resumeGame();
                }
                else if (cmd == MenuScreen.newGameCommand){
                	startNewGame();
                }
                else if (cmd == MenuScreen.highScoreCommand){
                    showHighScores();
                }
                else if (cmd == MenuScreen.helpCommand){
                    showHelp();
                }
                else if (cmd == MenuScreen.optionsCommand){
                    showOptions();
                }
                else if (cmd == MenuScreen.quitCommand){
                    iMidlet.fxEnd();
                }
                break;
            case 2:
                if (TapperGame.backToMenuCommand == cmd){
                    showMenu();
                }
                else if (TapperGame.gameOverCommand == cmd){
                	System.out.println("Tapper Game Over");
                	// findHighscoreRank gives -1 when the score does not place. Otherwise
                	// highscoreRank is passed to insertHighscore later.
                	highscoreRank = engine.findHighscoreRank();
                	if(-1 != highscoreRank)
                	{
                		showResult();
                	}
                	else
                	{
                		showMenu();
                	}
                }
                break;
            // The high-score screen, like help in state 6, sends only Back, so any command returns
            // to the menu.
            case 3:
            	showMenu();
            	break;
            case 4:
            	// Stores the typed name at the rank found at game over, then shows the table.
            	engine.insertHighscore(highscoreRank, resultScreen.getText());
                showHighScores();
                break;
            case 5:
            	// Copies the setting chosen on the options screen into the engine and saves it
            	// before leaving.
            	engine.soundOn = optionsScreen.isSoundOn();
            	engine.saveOptions();
            	showMenu();
            	break;
            case 6:
            	showMenu();
            }
        }catch(Throwable e)
        {
        	System.out.println("commandAction error");
        }

    }
    

    private void showMenu(){
        try {
        	// canResume is reloaded from the engine on every visit, so the Resume item appears
        	// only when loadGame returns true.
        	canResume =engine.loadGame();
            menuScreen = new MenuScreen(canResume, this.display);
            current = menuScreen;
            current.setCommandListener(this);
            state = 1;
            display.setCurrent(current);
        } catch (Throwable err) {
            System.out.println("" + err + " uiMenuMain error");
        }
    }

    private void startNewGame(){
        try {
            engine.newGame();
            current = engine;
            current.setCommandListener(this);
            state = 2;
            display.setCurrent(current);
        } catch (Exception err) {
            System.out.println("uiGameNew Error: " + err);
        }
    }
    
    private void showHighScores(){
    	highScoresScreen = new HighScoresScreen(engine.highscoreNames,engine.highscoreScores);
        current = highScoresScreen;
        current.setCommandListener(this);
        state = 3;
        display.setCurrent(current);
    }
    private void showHelp(){
    	helpScreen = new HelpScreen();
        current = helpScreen;
        current.setCommandListener(this);
        System.out.println("uiHelp setCommandListener ok");
        state = 6;
        display.setCurrent(current);
        System.out.println("uiHelp setCurrent ok");
    }
    
    /**
     * Unlike startNewGame, keeps the engine's current game and only resumes it.
     */
    private void resumeGame()
    {
    	engine.resume();
        current = engine;
        current.setCommandListener(this);
        state = 2;
        display.setCurrent(current);
    }

	private void showResult() {
		resultScreen = new NameEntryCanvas(engine.highscoreNames,engine.highscoreScores,highscoreRank,engine.score);
        current = resultScreen;
        current.setCommandListener(this);
        state = 4;
        display.setCurrent(current);
	}
	private void showOptions() {
		optionsScreen = new OptionsScreen(engine.soundOn);
        current = optionsScreen;
        current.setCommandListener(this);
        state = 5;
        display.setCurrent(current);
	}
}
