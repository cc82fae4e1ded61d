/*
 * Main menu canvas that shows one menu item image at a time between two arrows, over a background
 * of 50 rising bubbles. The arrow keys cycle selected through menuItemImages, and FIRE or the Ok
 * command sends the matching entry of menuCommands to the listener stored by setCommandListener.
 * Each paint ends by queuing run through display.callSerially. run moves the bubbles and asks for
 * another repaint, which keeps the animation going while the menu is shown.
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

public class MenuScreen extends Canvas implements Runnable, CommandListener  {

    /**
     * Public and static so the owner can tell menu choices apart by identity.
     */
    public static Command resumeCommand = new Command("Resume game", Command.ITEM, 1);
    public static Command newGameCommand = new Command("New game", Command.ITEM, 1);
    public static Command highScoreCommand = new Command("High Score", Command.ITEM, 1);
    public static Command helpCommand = new Command("Help", Command.ITEM, 1);
    public static Command quitCommand = new Command("Quit", Command.ITEM, 1);
    public static Command optionsCommand = new Command("Options", Command.ITEM, 1);
    public static Command okCommand = new Command("Ok", Command.OK, 1);
    private Image menuFront, menuBack, bubble;
    private Image leftArrow, rightArrow;
    private boolean loaded = false;
    private int selected = -1;
    private Image[] menuItemImages;
    private Command[] menuCommands;
    private CommandListener listener;
    private Display display;
    private int bubbleY[];
    private int screenHeight;
    private int screenWidth;

    /**
     * With canResume, the arrays get a sixth slot for Resume, which becomes the first selection.
     * menuCommands and menuItemImages must stay in the same order, because one selected index
     * picks from both.
     */
    public MenuScreen(boolean canResume, Display disp) {
    	if(canResume)
    	{
    		menuItemImages = new Image[6];
    		menuCommands = new Command[6];
    	}
    	else
    	{
    		menuItemImages = new Image[5];
    		menuCommands = new Command[5];
    	}
        // Called after the arrays are sized, because loadImages checks menuItemImages.length to
        // decide whether to load the Resume image.
        loadImages();
        menuCommands[0] = newGameCommand;
        menuCommands[1] = highScoreCommand;
        menuCommands[2] = helpCommand;
        menuCommands[3] = optionsCommand;
        menuCommands[4] = quitCommand;
        if(canResume)
        {
        	menuCommands[5] = resumeCommand;
        	selected = 5;
        }
        else
        {
            selected = 0;
        }
        bubbleY = new int[50];
        Random rand = new Random();
        // The size is read once here, and the bubbles use it for placing and wrapping from then
        // on.
        screenHeight = getHeight();
        screenWidth = getWidth();
        for(int i=0; i<50; i++)
        {
        	// nextInt() % screenHeight lies between -(screenHeight-1) and screenHeight-1.
        	// Negatives are flipped, so each starting y falls in 0..screenHeight-1.
        	bubbleY[i] = rand.nextInt() % screenHeight;
        	if(bubbleY[i]<0)
        	{
        		bubbleY[i] = -bubbleY[i];
        	}
        }
        display = disp;
        addCommand(okCommand);
        super.setCommandListener(this);
    }
    public void loadImages() {
        try {
            menuFront = Image.createImage("/menu_front.png");
            menuBack = Image.createImage("/menu_back.png");
            bubble = Image.createImage("/bubble_menu.png");
            
            menuItemImages[0] = Image.createImage("/newgame_menu.png");
            menuItemImages[1] = Image.createImage("/high_scores_menu.png");
            menuItemImages[2] = Image.createImage("/help_menu.png");
            menuItemImages[3] = Image.createImage("/options_menu.png");
            menuItemImages[4] = Image.createImage("/quit_menu.png");
            if (menuItemImages.length > 5) {
                menuItemImages[5] = Image.createImage("/resume_game_menu.png");
            }
            leftArrow = Image.createImage("/left_arr_menu.png");
            rightArrow = Image.createImage("/right_arr_menu.png");
            loaded = true;
        } catch (Exception err) {
            System.out.println("ERROR LOAD MENU PICS");
        }
    }

    protected void paint(Graphics g) {
        if (loaded) {
        	int y;
        	int halfItemWidth;
            g.drawImage(menuBack, 0, 0, Graphics.LEFT | Graphics.TOP);
            for(int i = 0 ; i<50; i++)
            {
                // Bubbles are spaced 5 px apart across the screen and wrap at its width, so bubble
                // 10 sits at x = 50.
                g.drawImage(bubble, (i*5) % screenWidth, bubbleY[i], Graphics.LEFT | Graphics.TOP);
            }
            g.drawImage(menuFront, 0, 0, Graphics.LEFT | Graphics.TOP);
            y = getHeight() - 10;
            g.drawImage(menuItemImages[selected], getWidth() / 2, y, Graphics.HCENTER | Graphics.TOP);
            halfItemWidth = menuItemImages[selected].getWidth()/2;
            // The arrows sit just outside the item image: the left one at the centre minus half
            // its width minus 7, the right one at the centre plus half plus 3.
            g.drawImage(leftArrow, getWidth()/2 - (halfItemWidth + 7), y + 1, Graphics.LEFT | Graphics.TOP);
            g.drawImage(rightArrow, getWidth()/2 + (halfItemWidth + 3), y + 1, Graphics.LEFT | Graphics.TOP);
        }
        // Queues run after this paint, so painting and moving the bubbles drive each other.
        display.callSerially(this);
    }

    protected void keyPressed(int keyCode) {
        int gameAction;
        gameAction = getGameAction(keyCode);

        switch (gameAction) {
        case Canvas.UP:
        case Canvas.LEFT:
            // Going below 0 wraps to the last item, which is Resume when it exists.
            selected--;
            if (selected < 0) {
                selected = menuItemImages.length - 1;
            }
            repaint();
            break;

        case Canvas.DOWN:
        case Canvas.RIGHT:
            selected++;
            // Modulo wraps past the last item back to 0. With 5 items, index 4 becomes 0.
            selected %= menuItemImages.length;
            repaint();
            break;

        case Canvas.FIRE:
            listener.commandAction(menuCommands[selected], this);
            break;
        }
    }

    public void setCommandListener(CommandListener listen) {
        listener = listen;
    }

	public void run() {
        for(int i = 0 ; i<50; i++)
        {
        	// Bubbles rise 5 px per frame. One that passes the top reappears near the bottom: y =
        	// 3 becomes -2, then screenHeight - 2.
        	bubbleY[i] -= 5;
        	if(bubbleY[i]<0)
        	{
        		bubbleY[i] += screenHeight;
        	}
        }
        repaint();
	}
    public void commandAction(Command c, Displayable d) {
        // getKeyCode(FIRE) maps back to FIRE through getGameAction in keyPressed, so Ok sends the
        // currently selected command.
        if (c == okCommand) {
            // handled like the select key
            keyPressed(getKeyCode(FIRE));
        }
    }
}
