/*
 * Options canvas that shows and toggles the sound setting. Change flips a local soundOn flag and
 * repaints. Nothing outside sees the change until Back is passed to the listener as backCommand,
 * after which the owner reads the result through isSoundOn.
 */
package com.azoft.tapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class OptionsScreen extends Canvas implements CommandListener {
    private Image background;
    private Image optionsImage;
    private Font font;
    private CommandListener listener;
    private boolean loaded = false;
    private boolean soundOn;

    public static final Command backCommand = new Command("Back", Command.BACK, 1);
    private static final Command changeCommand = new Command("Change", Command.OK, 1);

    public OptionsScreen(boolean isSoundOn) {

        //create fonts
        font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        // Starts from the caller's value so the screen shows the current setting.
        soundOn = isSoundOn;
        addCommand(changeCommand);
        addCommand(backCommand);
        super.setCommandListener(this);

        //load images
        loadImages();
    }

    protected void paint(Graphics g) {
        // Draws nothing if either image failed to load.
        if (loaded) {
            g.setClip(0, 0, getWidth(), getHeight());

            //BACKGROUND
            g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
            g.drawImage(optionsImage, getWidth() / 2, 1, Graphics.HCENTER | Graphics.TOP);
            g.setFont(font);
            g.setColor(0x744E17);
            g.drawString("sound " + (soundOn?"on":"off"), getWidth() / 2, 55, Graphics.HCENTER | Graphics.TOP);
        }
    }

    public void loadImages() {
        try {
            background = Image.createImage("/background2.png");
            optionsImage = Image.createImage("/options.png");
            loaded = true;
        } catch (Exception err) {
            System.out.println("" + err + " + OPTIONS: Error loading pics!");
        }
    }

    public void setCommandListener(CommandListener listen) {
        listener = listen;
    }

    /**
     * Returns the value after any Change presses. Tapper reads it when Back arrives in its options
     * state.
     */
    public boolean isSoundOn() {
        return soundOn;
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == changeCommand) {
        	soundOn = !soundOn;
        	repaint();
        } else if (cmd == backCommand) {
            listener.commandAction(backCommand, this);
        }
    }
}
