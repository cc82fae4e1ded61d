/*
 * Draws a two-page help canvas over a shared background: page 0 lists the key bindings, and page 1
 * shows each customer, cup and money icon with its point value. The constructor registers the
 * screen as its own command listener and loads every image up front. paint draws nothing until all
 * images have loaded. Down and Up switch between the pages by swapping which command pair is
 * attached, and either Back command is passed on as the public backCommand to the listener the
 * owner set through setCommandListener.
 */
package com.azoft.tapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HelpScreen extends Canvas implements Runnable, CommandListener {
    private Image background;
    private Image helpImage;
    private Font font;
    private int lineHeight;
    private CommandListener listener;
    private Image itemImages[];
    private int itemValues[];
    private boolean loaded;
    /**
     * Public so the owner can recognise this screen's Back by identity. The commands actually
     * attached are backFromHelpCommand and backFromPageCommand, and commandAction turns both into
     * this one.
     */
    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command downCommand = new Command("Down", Command.OK, 1);
    private static final Command upCommand = new Command("Up", Command.HELP, 1);
    private static final Command backFromHelpCommand = new Command("Back", Command.HELP, 1);
    private static final Command backFromPageCommand = new Command("Back", Command.OK, 1);
    /**
     * Current page. The command swaps in commandAction keep it at 0, with Down offered, or at 1,
     * with Up offered.
     */
    private int page = 0;
    public HelpScreen() {

        //create fonts
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        lineHeight = font.getHeight();
        addCommand(downCommand);
        addCommand(backFromHelpCommand);
        // Registers this class with Canvas directly, because the overridden setCommandListener
        // only stores the owner's listener and attaches nothing.
        super.setCommandListener(this);

        //load images
        loadImages();
    }

    protected void paint(Graphics g) {
        if (loaded) {
            int step;
            int x, y;
            int w, h, columnX;
            g.setClip(0, 0, getWidth(), getHeight());

            //BACKGROUND
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(helpImage, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            g.setFont(font);
            g.setColor(0x744E17);
            switch(page)
            {
            case 0:
	            x = 25; //left border
	            y = 28; //top border
	            // Eight rows share the height left below the 28 px top border and a 14 px bottom
	            // margin, divided into nine steps. On a 208 px screen that is (208-28-14)/9 = 18
	            // px per row.
	            step = (getHeight() - y - 14) / 9; //row spacing
	        	g.drawString("Move up:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("UP or 2", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("Move Down:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("DOWN or 8", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("Move Left:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("LEFT or 4", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("Move Right:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("RIGHT or 6", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("Tap:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("CALL or 5", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("Pause:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("press *", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("MainMenu:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("press #", (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            y+=step;
	        	g.drawString("Sound On/Off:", x, y, Graphics.LEFT | Graphics.TOP);
	            g.drawString("press 1", 5 + (getWidth() / 2), y, Graphics.LEFT | Graphics.TOP);
	            break;
            case 1:
	            g.drawString("Serve beer to all visitors", (getWidth() / 2), 25, Graphics.HCENTER | Graphics.TOP);
	        	g.drawString("to win", (getWidth() / 2), 25 + lineHeight, Graphics.HCENTER | Graphics.TOP);
	            //ITEMIMAGES
	            columnX = 30;
	            y = 2*lineHeight + 19; //top border
	            // Row height is the first customer image's height minus 4, and each icon is
	            // clipped to a 24 px wide cell, so only the top-left cell of each image shows.
	            h = itemImages[0].getHeight()-4;
	            w = 24;
	            for(int i = 0; i<5 ; i++)
	            {
	                g.setClip(columnX,y + (h) * i,w,h);
	                g.drawImage(itemImages[i], columnX, y + (h) * i, Graphics.LEFT | Graphics.TOP);
	            	// The clip is reset after each icon so the value text beside it is not cut
	            	// off.
	            	g.setClip(0, 0, getWidth(), getHeight());
	                // The value is right-aligned 48 px past the column start, with its bottom at
	                // the end of the row.
	                g.drawString("......" + itemValues[i], columnX + w * 2, y + (h) * (i+1), Graphics.RIGHT | Graphics.BOTTOM);
	            }
	            // The second column starts at 30*3+10 = 100 px, which puts its right-aligned
	            // values at 148 px.
	            columnX = columnX*3+10;
	            for(int i = 5; i<8 ; i++)
	            {
	                g.setClip(columnX,y + (h) * (i-5),w,h);
	                g.drawImage(itemImages[i], columnX, y + (h) * (i-5), Graphics.LEFT | Graphics.TOP);
	            	g.setClip(0, 0, getWidth(), getHeight());
	                g.drawString("....." + itemValues[i], columnX + w * 2, y + (h) * (i+1-5), Graphics.RIGHT | Graphics.BOTTOM);
	            }
	            //cup and money
	            h = 19;
	            // The cup and money rows use a fixed 19 px height. Their offset i-5 starts at 3,
	            // so for y = 65 the rows begin at 65+57 = 122, then 141 and 160.
	            y = 65;
	            columnX = columnX + 5;
	            for(int i = 8; i<11 ; i++)
	            {
	                g.setClip(columnX,y + (h) * (i-5),w,h);
	                g.drawImage(itemImages[i], columnX, y + (h) * (i-5), Graphics.LEFT | Graphics.TOP);
	            	g.setClip(0, 0, getWidth(), getHeight());
	                // x is moved back 5 px to undo the columnX+5 shift, and the text is lowered 9 px to
	                // sit beside the small icon.
	                g.drawString("....." + itemValues[i], columnX - 5  + w * 2, y + (h) * (i-5) + 9, Graphics.RIGHT | Graphics.BOTTOM);
	            }
	            break;
		}
        }
    }

    public void run() {
    }

    /**
     * If any image fails to load, loaded stays false and paint keeps the screen blank instead of
     * drawing missing images.
     */
    public void loadImages() {
        try {
            // Parallel arrays: image i is shown with value i. Indexes 0-4 form the first column,
            // 5-7 the second, and 8-10 the cup and money.
            itemImages = new Image[11];
            itemValues = new int[11];
            itemImages[0] = Image.createImage("/man_cap_wait.png");
            itemValues[0] = 50;
            itemImages[1] = Image.createImage("/man_barman_wait.png");
            itemValues[1] = 75;
            itemImages[2] = Image.createImage("/man_drunk_wait.png");
            itemValues[2] = 100;
            itemImages[3] = Image.createImage("/woman_wait.png");
            itemValues[3] = 125;
            itemImages[4] = Image.createImage("/man_invisible_wait.png");
            itemValues[4] = 150;
            itemImages[5] = Image.createImage("/man_mib_wait.png");
            itemValues[5] = 175;
            itemImages[6] = Image.createImage("/man_ufo_wait.png");
            itemValues[6] = 200;
            itemImages[7] = Image.createImage("/man_mage_wait.png");
            itemValues[7] = 250;
            itemImages[8] = Image.createImage("/cup_empty.png");
            itemValues[8] = 50;
            itemImages[9] = Image.createImage("/money_coins.png");
            itemValues[9] = 500;
            itemImages[10] = Image.createImage("/money_cash.png");
            itemValues[10] = 1000;
            background = Image.createImage("/background2.png");
            helpImage = Image.createImage("/help.png");
            loaded = true;
        } catch (Exception err) {
            System.out.println("" + err + " + HELP: Error loading pics!");
        }
    }

    /**
     * Stores the owner's listener instead of registering it with the Canvas, so commands reach
     * this class's commandAction first.
     */
    public void setCommandListener(CommandListener listen) {
        listener = listen;
    }

    /**
     * Up and Down each remove the command pair for the page being left and add the pair for the
     * page being entered, so only one direction is ever offered.
     */
    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == upCommand) {
        	page-=1;
            removeCommand(backFromPageCommand);
            removeCommand(upCommand);
            addCommand(downCommand);
            addCommand(backFromHelpCommand);
            repaint();
        } else if (cmd == downCommand) {
        	page+=1;
            removeCommand(downCommand);
            removeCommand(backFromHelpCommand);
            addCommand(backFromPageCommand);
            addCommand(upCommand);
            repaint();
        } else if (cmd == backFromHelpCommand || cmd == backFromPageCommand) {
            // Both Back variants are reported as backCommand, so the owner needs only one identity
            // check. The listener must already be set when Back is pressed.
            listener.commandAction(backCommand, this);
        }

    }

}
