/*
 * Shows the high-score table: a title image over the shared background, then one row per entry,
 * with the name on the left and its score right-aligned on the right. Any key press, or the Back
 * command, is reported as the public backCommand to the listener stored by setCommandListener.
 */
package com.azoft.tapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class HighScoresScreen extends Canvas implements CommandListener {
	public static final Command backCommand = new Command("Back", Command.BACK, 1);

	private Image background, highScoresImage;
	private Font font;
	private String[] names;
	private int[] scores;
    private boolean loaded = false;
    private CommandListener listener;

	/**
	 * names and scores are parallel arrays. paint reads scores at every index of names, so scores
	 * must be at least as long as names.
	 */
	public HighScoresScreen(String[] names, int[] scores) {
		this.names = names;
		this.scores = scores;
        
		font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        addCommand(backCommand);
        super.setCommandListener(this);
		loadImages();
	}
    public void loadImages() {
        try {
            background = Image.createImage("/background2.png");
            System.out.println("Background2.png OK");
            highScoresImage = Image.createImage("/highscores.png");
            System.out.println("highscores.png OK");
            loaded = true;
        } catch (Exception err) {
            System.out.println("Load HighScore pics Failed"); 
            err.printStackTrace();
        }
    }

	/**
	 * Every key leaves the screen, whatever it is.
	 */
	protected void keyPressed(int keyCode) {
            listener.commandAction(backCommand, this);
	}

	protected void paint(Graphics g) {
        if (loaded) {
        int i;

        g.drawImage(background, 0, 0, Graphics.LEFT | Graphics.TOP);
        g.drawImage(highScoresImage,getWidth()/2,5,Graphics.HCENTER | Graphics.TOP);
        g.setFont(font);
        g.setColor(0x744E17);
        for(i=0; i< names.length; i++){
            // Rows are 15 px apart, starting 35 px below the title image. With a 40 px title, row
            // i = 2 sits at 2*15+40+35 = 105 px.
            g.drawString(names[i], 40, i*15+highScoresImage.getHeight()+35, Graphics.LEFT | Graphics.TOP);
            g.drawString(""+scores[i], getWidth()-40, i*15+highScoresImage.getHeight()+35, Graphics.RIGHT | Graphics.TOP);
        }
        }
	}

    public void setCommandListener(CommandListener listen) {
        listener = listen;
    }

    public void commandAction(Command cmd, Displayable disp) {
        if (cmd == backCommand) {
            listener.commandAction(backCommand, this);
        }
    }
}
