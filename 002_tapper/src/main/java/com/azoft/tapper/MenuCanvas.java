/*
 * Shows the main menu as one selected item image between two arrows, over a layered background
 * with 30 rising bubbles. The items are a fixed list of commands, and a resume entry is added as a
 * sixth item when the caller asks for it. Arrow keys cycle the selection, and the select key or
 * the Ok command passes the matching public command to the owner's listener. Animation runs as a
 * loop: each paint schedules run through the Display, and run moves the bubbles and repaints.
 */
package com.azoft.tapper;

import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main menu with animated bubbles; the selected item is chosen with the arrow keys.
 */
public class MenuCanvas extends Canvas implements Runnable, CommandListener
{
    /**
     * Public because the listener compares these by identity, so every menu instance hands out the
     * same objects.
     */
    public static Command resumeCommand = new Command("Resume game", Command.SCREEN, 1);

    public static Command newGameCommand = new Command("New game", Command.SCREEN, 1);

    public static Command highScoreCommand = new Command("High Score", Command.SCREEN, 1);

    public static Command helpCommand = new Command("Help", Command.SCREEN, 1);

    public static Command quitCommand = new Command("Quit", Command.SCREEN, 1);

    public static Command optionsCommand = new Command("Options", Command.SCREEN, 1);

    private static Command okCommand = new Command("Ok", Command.OK, 1);

    private Image backImage;
    private Image frontImage;
    private Image bubbleImage;
    private Image leftArrowImage;
    private Image rightArrowImage;

    private boolean picsLoaded = false;

    /**
     * Index into both itemImages and itemCommands; set in the constructor and kept in 0..length-1
     * by keyPressed.
     */
    private int selectedItem = -1;

    private Image[] itemImages;
    /**
     * Parallel to itemImages: the image at an index is what is shown for the command at the same
     * index.
     */
    private Command[] itemCommands;

    private CommandListener listener;

    /**
     * Vertical position of each bubble; its x position comes from the bubble index in paint.
     */
    private int[] bubbleY;

    private Display display;

    private int screenHeight;
    private int screenWidth;

    /**
     * @param hasResume boolean
     * @param display Display
     */
    public MenuCanvas(boolean hasResume, Display display)
    {
        // With resume there are six slots, the sixth being the resume entry, which is also
        // selected first.
        if (hasResume)
        {
            itemImages = new Image[6];
            itemCommands = new Command[6];
        }
        else
        {
            itemImages = new Image[5];
            itemCommands = new Command[5];
        }
        // Runs before the commands are filled in, which works because it only needs itemImages to
        // be allocated.
        loadImages();
        itemCommands[0] = newGameCommand;
        itemCommands[1] = highScoreCommand;
        itemCommands[2] = helpCommand;
        itemCommands[3] = optionsCommand;
        itemCommands[4] = quitCommand;
        if (hasResume)
        {
            itemCommands[5] = resumeCommand;
            selectedItem = 5;
        }
        else
        {
            selectedItem = 0;
        }

        bubbleY = new int[30];
        Random random = new Random();

        screenHeight = getHeight();
        // Cached once here; paint and run use these values rather than re-reading the canvas size.
        screenWidth = getWidth();

        for (int i = 0; i < 30; i++)
        {
            // nextInt() % screenHeight lies in (-screenHeight, screenHeight), and negating the
            // negatives gives a start row in 0..screenHeight-1. A zero-height canvas would throw here.
            bubbleY[i] = random.nextInt() % screenHeight;
            if (bubbleY[i] < 0)
            {
                bubbleY[i] = -bubbleY[i];
            }
        }

        this.display = display;
        addCommand(okCommand);
        // Canvas method called directly because setCommandListener is overridden to store the
        // owner's listener.
        super.setCommandListener(this);

    }

    public void loadImages()
    {
        // Any failed load is ignored and leaves picsLoaded false, so paint skips drawing but still
        // keeps the animation loop running.
        try
        {
            System.out.println("Menu : loadPics");

            frontImage = Image.createImage("/menu_front.png");
            backImage = Image.createImage("/menu_back.png");
            bubbleImage = Image.createImage("/bubble_menu.png");
            itemImages[0] = Image.createImage("/newgame_menu.png");
            itemImages[1] = Image.createImage("/high_scores_menu.png");
            itemImages[2] = Image.createImage("/help_menu.png");
            itemImages[3] = Image.createImage("/options_menu.png");
            itemImages[4] = Image.createImage("/quit_menu.png");
            if (itemImages.length > 5)
            {
                // Loaded only when the array was sized for the resume entry.
                itemImages[5] = Image.createImage("/resume_game_menu.png");
            }
            leftArrowImage = Image.createImage("/left_arr_menu.png");
            rightArrowImage = Image.createImage("/right_arr_menu.png");
            picsLoaded = true;
        }
        catch (Exception ex)
        {}

    }

    public void unloadImages()
    {
        frontImage = null;
        backImage = null;
        bubbleImage = null;
        itemImages[0] = null;
        itemImages[1] = null;
        itemImages[2] = null;
        itemImages[3] = null;
        itemImages[4] = null;
        if (itemImages.length > 5)
        {
            itemImages[5] = null;
        }
        leftArrowImage = null;
        rightArrowImage = null;
        picsLoaded = false;
        System.out.println("Menu: destroy pics");
    }

    /**
     * @param g Graphics
     */
    protected void paint(Graphics g)
    {
        if (picsLoaded)
        {
            // Draw order matters: the back image, then the bubbles, then the front image over
            // them, then the selected item and arrows on top.
            g.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 30; i++)
            {
                // Bubbles are spaced 5 pixels apart across the width and wrap: on a 128-pixel
                // screen, bubble 26 sits at x = 130 % 128 = 2.
                g.drawImage(bubbleImage, (i * 5) % screenWidth, bubbleY[i], Graphics.TOP | Graphics.LEFT);
            }
            g.drawImage(frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            g.drawImage(itemImages[selectedItem], getWidth() / 2, getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
            // The arrows flank the item image: for a 60-pixel item, delta = 37, so the left arrow
            // starts 37 left of centre and the right one 33 right of it.
            int delta = itemImages[selectedItem].getWidth() / 2 + 7;
            g.drawImage(leftArrowImage, getWidth() / 2 - delta, getHeight() - 9, Graphics.TOP | Graphics.LEFT);
            g.drawImage(rightArrowImage, getWidth() / 2 + delta - 4, getHeight() - 9, Graphics.TOP | Graphics.LEFT);
        }
        // schedules run() to move the bubbles for the next frame
        display.callSerially(this);
        System.gc();
    }

    /**
     * @param keyCode int
     */
    protected void keyPressed(int keyCode)
    {
        try
        {
            // Maps the raw key to a game action; if the mapping throws, the raw code is switched
            // on instead.
            keyCode = getGameAction(keyCode);
        }
        catch (Throwable t)
        {}

        switch (keyCode)
        {
            case LEFT:
            case UP:
                selectedItem--;
                if (selectedItem < 0)
                {
                    // Wraps from the first item to the last, for example to 5 when there are six
                    // items.
                    selectedItem = itemImages.length - 1;
                }
                repaint();
                break;
            case DOWN:
            case RIGHT:
                selectedItem++;
                // Wraps from the last item to the first: 6 % 6 = 0 with six items.
                selectedItem = selectedItem % itemImages.length;
                repaint();
                break;
            case FIRE:
                // Hands the owner the command for the selected item; listener must already be set.
                listener.commandAction(itemCommands[selectedItem], this);
        }
    }

    /**
     * @param commandListener CommandListener
     */
    public void setCommandListener(CommandListener commandListener)
    {
        listener = commandListener;
    }

    public void run()
    {
        for (int i = 0; i < 30; i++)
        {
            // Bubbles rise 5 pixels per frame and re-enter from the bottom: y=3 becomes -2, then
            // screenHeight-2.
            bubbleY[i] -= 5;
            if (bubbleY[i] < 0)
            {
                // Adding the height once is enough because a bubble moves only 5 pixels per frame,
                // as long as the canvas is at least 5 pixels tall.
                bubbleY[i] += screenHeight;
            }
        }
        // Triggers paint, which schedules run again, so the animation keeps going.
        repaint();
    }


    /**
     * @param command Command
     * @param displayable Displayable
     */
    public void commandAction(Command command, Displayable displayable)
    {
        if (command == okCommand)
        {
            // same as pressing the select key
            keyPressed(getKeyCode(FIRE));
        }
    }
}
