/*
 * Shows a full-screen menu with one item image at a time between two arrows, over a background of
 * rising bubbles, and turns key presses into Command objects passed to an external listener. The
 * constructor sizes the item arrays to five, or to six when resume is offered, loads the images
 * and seeds 50 bubble heights. Each paint queues run through callSerially, and run moves the
 * bubbles and asks for a repaint, so painting and animating alternate for as long as the canvas
 * keeps being painted. After releasePics, paint draws nothing until loadPics succeeds again.
 */
package com.azoft.tapper;

import com.nokia.mid.ui.FullCanvas;

import java.util.Random;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainMenu extends FullCanvas implements Runnable {
    /**
     * These are never added to the canvas, only passed to the listener
     * from keyPressed.
     */
    public static Command resumeCommand = new Command("Resume game", Command.ITEM, 1);
    public static Command newGameCommand = new Command("New game", Command.ITEM, 1);
    public static Command highScoreCommand = new Command("High Score", Command.ITEM, 1);
    public static Command helpCommand = new Command("Help", Command.ITEM, 1);
    public static Command quitCommand = new Command("Quit", Command.ITEM, 1);
    public static Command optionsCommand = new Command("Options", Command.ITEM, 1);
    private Image backImage;
    private Image frontImage;
    private Image bubbleImage;
    private Image leftArrowImage;
    private Image rightArrowImage;
    private Font font;
    private boolean picsLoaded = false;
    private int selectedIndex = -1;
    private Image[] itemImages;
    private Command[] itemCommands;
    private CommandListener listener;
    private Display display;
    private int[] bubbleY;
    private int screenHeight;
    private int screenWidth;

    /**
     * Slot 5 exists only when resume is offered, and the menu then opens on it instead of on New
     * game.
     */
    public MainMenu(boolean resumeAvailable, Display display) {
        if (resumeAvailable) {
            itemImages = new Image[6];
            itemCommands = new Command[6];
        } else {
            itemImages = new Image[5];
            itemCommands = new Command[5];
        }
        // The item arrays must already exist here, because loadPics fills itemImages by index.
        loadPics();
        itemCommands[0] = newGameCommand;
        itemCommands[1] = highScoreCommand;
        itemCommands[2] = helpCommand;
        itemCommands[3] = optionsCommand;
        itemCommands[4] = quitCommand;
        if (resumeAvailable) {
            itemCommands[5] = resumeCommand;
            selectedIndex = 5;
        } else {
            selectedIndex = 0;
        }

        bubbleY = new int[50];
        Random r = new Random();
        screenHeight = getHeight();
        screenWidth = getWidth();
        for (int i = 0; i < 50; i++) {
            // The remainder keeps the sign of nextInt, so it lies between -(screenHeight-1) and
            // screenHeight-1, and the negation folds it into 0..screenHeight-1; for example, -7 %
            // 100 gives -7, which becomes 7.
            bubbleY[i] = r.nextInt() % screenHeight;
            if (bubbleY[i] < 0) {
                bubbleY[i] = -bubbleY[i];
            }
        }
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

        this.display = display;
    }

    /**
     * Any exception is swallowed and leaves picsLoaded false, so paint skips all drawing; images
     * assigned before the failure stay set.
     */
    public void loadPics() {
        try {
            System.out.println("Menu : loadPics");
            frontImage = Image.createImage("/menu_front.gif");
            backImage = Image.createImage("/menu_back.gif");
            bubbleImage = Image.createImage("/bubble_menu.gif");
            itemImages[0] = Image.createImage("/newgame_menu.gif");
            itemImages[1] = Image.createImage("/high_scores_menu.gif");
            itemImages[2] = Image.createImage("/help_menu.gif");
            itemImages[3] = Image.createImage("/options_menu.gif");
            itemImages[4] = Image.createImage("/quit_menu.gif");
            // The resume image is loaded only when the arrays were sized for six items.
            if (itemImages.length > 5) {
                itemImages[5] = Image.createImage("/resume_game_menu.gif");
            }
            leftArrowImage = Image.createImage("/left_arr_menu.gif");
            rightArrowImage = Image.createImage("/right_arr_menu.gif");
            picsLoaded = true;
        }
        catch (Exception eX) {
        }
    }

    /**
     * Clearing picsLoaded stops paint from drawing the nulled images; the arrays themselves are
     * kept so loadPics can refill them.
     */
    public void releasePics() {
        frontImage = null;
        backImage = null;
        bubbleImage = null;
        itemImages[0] = null;
        itemImages[1] = null;
        itemImages[2] = null;
        itemImages[3] = null;
        itemImages[4] = null;
        if (itemImages.length > 5) {
            itemImages[5] = null;
        }
        leftArrowImage = null;
        rightArrowImage = null;
        picsLoaded = false;
        System.out.println("Menu: destroy pics");
    }

    protected void paint(Graphics graphics) {
        if (picsLoaded) {
            graphics.drawImage(backImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            for (int i = 0; i < 50; i++) {
                // Bubbles are spaced 5 px apart and wrap across the width; with width 128, bubble
                // 30 sits at 150 % 128 = 22.
                graphics.drawImage(bubbleImage, i * 5 % screenWidth, bubbleY[i], Graphics.TOP | Graphics.LEFT);
            }
            // The front image is drawn after the bubbles so it covers them.
            graphics.drawImage(frontImage, 0, 0, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(itemImages[selectedIndex], this.getWidth() / 2, this.getHeight() - 10, Graphics.TOP | Graphics.HCENTER);
            // The arrows sit 7 px beyond half the item width; a 60 px item gives delta 37, so the
            // left arrow starts at center-37 and the right arrow at center+33.
            int delta = itemImages[selectedIndex].getWidth() / 2 + 7;
            graphics.drawImage(leftArrowImage, this.getWidth() / 2 - delta, this.getHeight() - 9, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(rightArrowImage, this.getWidth() / 2 + delta - 4, this.getHeight() - 9, Graphics.TOP | Graphics.LEFT);
            graphics.setColor(0xffffff);
            graphics.setFont(font);
            graphics.drawString("ok", 2, this.getHeight() - 3, Graphics.BOTTOM | Graphics.LEFT);
        }
        // This is queued on every paint, even when nothing was drawn, so the bubble animation
        // keeps running.
        display.callSerially(this);
        System.gc();
    }

    protected void keyPressed(int key) {
        switch (key) {
            case FullCanvas.KEY_SEND:
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_SOFTKEY3:
            case KEY_NUM5:
                // The listener must be set before the first key press.
                listener.commandAction(itemCommands[selectedIndex], this);
                break;
            case FullCanvas.KEY_RIGHT_ARROW:
            case FullCanvas.KEY_DOWN_ARROW:
            // Keys 6 and 8 step forward; keys 2 and 4 step back.
            case KEY_NUM6:
            case KEY_NUM8:
                // The modulo wraps past the last item; with six items, index 5 goes to 0.
                ++selectedIndex;
                selectedIndex = selectedIndex % itemImages.length;
                repaint();
                break;
            case FullCanvas.KEY_LEFT_ARROW:
            case FullCanvas.KEY_UP_ARROW:
            case KEY_NUM2:
            case KEY_NUM4:
                // Stepping back from 0 wraps to the last index.
                --selectedIndex;
                if (selectedIndex < 0) {
                    selectedIndex = itemImages.length - 1;
                }
                repaint();
                break;
        }
    }

    public void setCommandListener(CommandListener listener) {
        this.listener = listener;
    }

    public void run() {
        for (int i = 0; i < 50; i++) {
            // Each bubble rises 5 px per frame; once it passes the top it reappears near the
            // bottom, so y=3 becomes -2 and then screenHeight-2.
            bubbleY[i] -= 5;
            if (bubbleY[i] < 0) {
                bubbleY[i] += screenHeight;
            }
        }
        repaint();
    }
}
