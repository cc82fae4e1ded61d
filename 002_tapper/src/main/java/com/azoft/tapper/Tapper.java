/*
 * Runs the application as a state machine over six screens, acting as the command listener of
 * whichever screen is current. screenState records the screen shown, and commandAction uses it to
 * decide what each command means. Each show method releases the images of screens being left,
 * requests garbage collection, builds or reuses the target screen, registers this object as its
 * listener, and sets screenState before making the screen current. One TapperCanvas, built at
 * first start, is kept for the whole run and also holds the scores, the sound setting and the
 * saved game.
 */
package com.azoft.tapper;

import java.io.IOException;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.iMidlet;

/**
 * MIDP bartender game.
 */
public abstract class Tapper extends MIDlet implements CommandListener
{
    /**
     * Only ever set to true, in pauseApp. Once it is set, every later call to startApp2 takes the
     * second branch instead of rebuilding the screens.
     */
    private boolean paused = false;

    /**
     * Whether the last loadGame reported a game to resume; it decides whether the menu gets its
     * resume entry.
     */
    private boolean resumeAvailable = false;

    // 1 menu, 2 game, 3 high scores, 4 name entry, 5 help, 6 options
    private int screenState = 1;

    private Display display;

    /**
     * Whichever screen was made current last; used to register this object as its listener.
     */
    private Displayable currentScreen;

    private TextField nameField;

    private TapperCanvas game;

    private MenuCanvas menu;

    private HelpCanvas helpScreen;

    private HighScoresCanvas highScoresScreen;

    private OptionsCanvas optionsScreen;

    /**
     * Holds the table position from getHighscorePosition until the entered name is
     * stored.
     */
    private int highscorePosition;

    public Tapper()
    {
    }

    /**
     * Called when the application starts or resumes.
     * @throws javax.microedition.midlet.MIDletStateChangeException
     */
    public void startApp2() throws MIDletStateChangeException
    {
        if (!paused)
        {
            display = Display.getDisplay(this);
            try
            {
                System.out.println("Start engine");
                // The game canvas is created once here and reused by every later screen change.
                game = new TapperCanvas(display);
                System.out.println("Ok");
                showMenu();
            }
            catch (IOException ex)
            {
                System.out.println("Error 0: " + ex);
                // An IOException while building the game ends through iMidlet.fxEnd; other
                // exceptions are only printed.
                iMidlet.fxEnd();
            }
            catch (Exception ex)
            {
                System.out.println("Error 1: " + ex);
            }
        }
        else
        {
            // After a pause, only the game screen is acted on; other screens are left as they
            // were.
            if (2 == screenState)
            {
                try
                {
                    game.resumeGame();
                }
                catch (Throwable t)
                {
                    System.out.println("startApp error");
                }
            }
        }
    }

    public void pauseApp()
    {
        paused = true;
        // Only the game screen is paused explicitly.
        if (2 == screenState)
        {
            game.pauseGame();
        }
    }

    /**
     * @param unconditional boolean
     * @throws javax.microedition.midlet.MIDletStateChangeException
     */
    public void destroyApp(boolean unconditional) throws MIDletStateChangeException
    {
        iMidlet.fxEnd();
    }

    /**
     * @param c Command
     * @param d Displayable
     */
    public void commandAction(Command c, Displayable d)
    {
        try
        {
            // The same command object can mean different things, so the current screen decides how
            // c is handled.
            switch (screenState)
            {
                case 1:
                    if (c == MenuCanvas.resumeCommand)
                    {
                        resumeGame();
                    }
                    else if (c == MenuCanvas.newGameCommand)
                    {
                        startNewGame();
                    }
                    else if (c == MenuCanvas.highScoreCommand)
                    {
                        showHighScores();
                    }
                    else if (c == MenuCanvas.helpCommand)
                    {
                        showHelp();
                    }
                    else if (c == MenuCanvas.optionsCommand)
                        showOptions();
                    else if (c == MenuCanvas.quitCommand)
                    {
                        iMidlet.fxEnd();
                    }

                    break;
                case 2:


                    if (TapperCanvas.mainMenuCommand == c)
                    {
                        showMenu();
                    }
                    else if (TapperCanvas.gameOverCommand == c)
                    {
                        System.out.println("Tapper Game Over");
                        // -1 means the score did not make the table, so the menu is shown instead
                        // of name entry.
                        highscorePosition = game.getHighscorePosition();
                        if (-1 != highscorePosition)
                        {
                            showNameEntry();
                        }
                        else
                        {
                            showMenu();
                        }
                    }
                    break;

                // High scores here and help in state 5 each report only Back, so any command
                // returns to the menu.
                case 3:
                    showMenu();
                    break;
                case 4:
                    // nameField is set only while screen 4 is shown, and it is dropped once the entry
                    // is stored.
                    game.addHighscore(highscorePosition, nameField.getString());
                    nameField = null;
                    showHighScores();
                    break;
                case 5:
                    showMenu();
                    break;
                case 6:
                    // The options screen keeps its own copy of the flag, so it is copied into the
                    // game and saved before the menu replaces the screen.
                    game.soundOn = optionsScreen.isSoundOn();
                    game.saveOptions();
                    showMenu();
                    break;
            }
        }
        catch (Throwable t)
        {
            // Any error while handling a command is only printed.
            System.out.println("commandAction error");
        }
    }

    private void showMenu()
    {
        try
        {
            // Releases the game's images before the menu is built; loadGame then reports whether a
            // saved game can be resumed.
            game.destroyPics();
            resumeAvailable = game.loadGame();
            if (null != helpScreen)
            {
                helpScreen.unloadImages();
            }
            if (null != highScoresScreen)
            {
                highScoresScreen.unloadImages();
            }
            if (null != optionsScreen)
            {
                optionsScreen.unloadImages();
            }
            if (null != menu)
            {
                menu.unloadImages();
                // A new menu is always built, since whether it has the resume entry can change
                // between visits.
                menu = null;
            }
            System.gc();
            menu = new MenuCanvas(resumeAvailable, display);
            currentScreen = menu;
            // Routes the canvas's commands here; on these canvases the call stores the listener
            // rather than registering with the platform.
            currentScreen.setCommandListener(this);
            // Set before setCurrent so commands from the new screen reach the right case.
            screenState = 1;
            display.setCurrent(currentScreen);
        }
        catch (Throwable t)
        {
            System.out.println(t + " uiMenuMain error");
        }
    }

    private void startNewGame()
    {
        try
        {
            // Resets the game state before its images are loaded and the game is shown.
            game.resetGame();

            if (null != menu)
            {
                menu.unloadImages();
            }
            if (null != highScoresScreen)
            {
                highScoresScreen.unloadImages();
            }
            if (null != helpScreen)
            {
                helpScreen.unloadImages();
            }
            System.gc();
            game.loadPics();
            currentScreen = game;
            currentScreen.setCommandListener(this);
            screenState = 2;

            display.setCurrent(currentScreen);
        }
        catch (Exception ex)
        {
            System.out.println("uiGameNew Error: " + ex);
        }
    }

    private void showHighScores()
    {
        game.destroyPics();
        if (null != menu)
        {
            menu.unloadImages();
        }
        System.gc();
        highScoresScreen =
                new HighScoresCanvas(game.highscoreNames, game.highscoreScores);
        currentScreen = highScoresScreen;
        currentScreen.setCommandListener(this);
        screenState = 3;

        display.setCurrent(currentScreen);
    }

    private void showHelp()
    {
        if (null != menu)
        {
            menu.unloadImages();
        }

        System.gc();
        // A fresh help canvas each time starts on page 0 with its images loaded.
        helpScreen = new HelpCanvas();
        currentScreen = helpScreen;
        currentScreen.setCommandListener(this);
        System.out.println("uiHelp setCommandListener ok");
        screenState = 5;
        display.setCurrent(currentScreen);
        System.out.println("uiHelp setCurrent ok");
    }

    private void resumeGame()
    {
        if (null != menu)
        {
            menu.unloadImages();
            // Unlike the other screens, the menu object itself is dropped; showMenu builds a new
            // one on return.
            menu = null;
        }
        if (null != highScoresScreen)
        {
            highScoresScreen.unloadImages();
        }
        System.gc();
        game.loadPics();
        game.resumeGame();
        currentScreen = game;
        currentScreen.setCommandListener(this);
        screenState = 2;

        display.setCurrent(currentScreen);
    }

    private void showNameEntry()
    {
        Form form = new Form("Congratulations!");
        // Names are limited to 12 characters of any kind.
        nameField = new TextField("Enter your name:", "", 12, TextField.ANY);

        form.append(nameField);
        // The OK command is a new object each time; in state 4 any command stores the name, so its
        // identity is never checked.
        form.addCommand(new Command("OK", Command.OK, 1));
        currentScreen = form;
        currentScreen.setCommandListener(this);

        screenState = 4;
        display.setCurrent(currentScreen);
    }

    private void showOptions()
    {
        if (null != menu)
        {
            menu.unloadImages();
        }
        System.gc();
        // Starts from the game's current flag; the result is read back in state 6 of
        // commandAction.
        optionsScreen = new OptionsCanvas(game.soundOn);
        currentScreen = optionsScreen;
        currentScreen.setCommandListener(this);
        screenState = 6;

        display.setCurrent(currentScreen);
    }
}
