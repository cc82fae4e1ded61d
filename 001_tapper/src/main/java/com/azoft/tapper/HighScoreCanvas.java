/*
 * Shows a high score table on a background with a title, a "back to main menu" image flanked by
 * two arrows, and one row per entry from the names and scores arrays passed to the constructor.
 * All five images load in the constructor, and paint draws nothing until all of them have loaded.
 * Any key press sends backCommand to the registered listener.
 */
package com.azoft.tapper;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Graphics;

public class HighScoreCanvas extends FullCanvas {

    public static final javax.microedition.lcdui.Command backCommand = new javax.microedition.lcdui.Command("Back to main menu", javax.microedition.lcdui.Command.BACK, 1);
    private javax.microedition.lcdui.Image backgroundImage;
    private javax.microedition.lcdui.Image titleImage;
    private javax.microedition.lcdui.Image backToMenuImage;
    private javax.microedition.lcdui.Image leftArrowImage;
    private javax.microedition.lcdui.Image rightArrowImage;
    private boolean imagesLoaded = false;

    private javax.microedition.lcdui.CommandListener commandListener;

    private String[] names;
    private int[] scores;
    private javax.microedition.lcdui.Font font;

    /**
     * Keeps the array references as passed, so paint shows whatever they contain at paint time.
     * scores must have at least as many entries as names.
     */
    public HighScoreCanvas(String[] names, int[] scores){
        this.names = names;
        this.scores = scores;
        // load font
        font = javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_MONOSPACE,
            javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL
    );
        loadImages();
    }

    /**
     * Images load in order, and the first failure skips the rest and leaves imagesLoaded false.
     */
    public void loadImages(){
        try{
            backgroundImage=javax.microedition.lcdui.Image.createImage("/background2.png");
                System.out.println("Background2.png OK");
            titleImage=javax.microedition.lcdui.Image.createImage("/highscores.gif");
                System.out.println("highscores.gif OK");
            backToMenuImage=javax.microedition.lcdui.Image.createImage("/backtomainmenu.gif");
                System.out.println("Back to main menu OK");
            leftArrowImage=javax.microedition.lcdui.Image.createImage("/left_arr_menu.png");
                System.out.println("left_arr_menu.gif OK");
            rightArrowImage=javax.microedition.lcdui.Image.createImage("/right_arr_menu.png");
                System.out.println("right_arr_menu.gif OK");
            imagesLoaded = true;
        }catch(Exception ex){
            System.out.println("Load HighScore pics Failed");
            ex.printStackTrace();
        }
    }

    /**
     * Every key, not only a soft key, leaves the table.
     */
    protected void keyPressed(int keyCode){
        commandListener.commandAction(HighScoreCanvas.backCommand, HighScoreCanvas.this);
    }

    protected void paint(javax.microedition.lcdui.Graphics g){
        if(imagesLoaded){
            g.drawImage(backgroundImage, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.drawImage(titleImage, getWidth()>>1,5, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
            // draw back to menu
            g.drawImage(backToMenuImage, getWidth()>>1, getHeight() - 10, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
            // draw two arrows
            int delta=(backToMenuImage.getWidth() >> 1)+7;
            // The arrows sit 7 pixels beyond each half of the back image. A 176-wide canvas and an
            // 80-wide image give delta 47, which puts the left arrow at x 41 and the right arrow
            // at 88 + 47 - 4 = 131.
            g.drawImage(leftArrowImage, (getWidth() >> 1) - delta, getHeight()-9, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.drawImage(rightArrowImage, (getWidth() >> 1) +delta-4, getHeight()-9, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.setFont(font);
            g.setColor(0x744E17);
            for(int i=0;i<names.length;i++){
                // Rows are 15 pixels apart, starting 35 pixels below the title's height. Names are
                // left-aligned at x 40 and scores right-aligned 40 pixels from the right edge.
                // With a 20-pixel title, row 2 is at y 2 × 15 + 20 + 35 = 85.
                g.drawString(names[i],40,(15*i)+titleImage.getHeight()+35,Graphics.LEFT|Graphics.TOP);
                g.drawString(""+scores[i],getWidth()-40, (15*i)+titleImage.getHeight()+35,Graphics.RIGHT|Graphics.TOP);
            }
        }
    }

    public void setCommandListener(javax.microedition.lcdui.CommandListener commandListener){
        this.commandListener = commandListener;
    }
}
