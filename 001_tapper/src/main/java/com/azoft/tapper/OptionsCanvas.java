/*
 * Shows the sound setting on the shared background and title and lets the user flip it.
 * KEY_SOFTKEY1 toggles soundOn and repaints, and KEY_SOFTKEY2 sends backCommand to the registered
 * listener. The setting starts from the constructor argument and is read back through isSoundOn.
 */
package com.azoft.tapper;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class OptionsCanvas extends FullCanvas {
    public static final Command backCommand =new Command("Back", Command.BACK, 1);
    private javax.microedition.lcdui.Font font=javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_MONOSPACE,
            javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL
            );
    private javax.microedition.lcdui.CommandListener commandListener;
    private javax.microedition.lcdui.Image backgroundImage;
    private javax.microedition.lcdui.Image titleImage;
    private boolean imagesLoaded=false;

    /**
     * This class holds the setting but never stores it anywhere else. The listener has to read
     * isSoundOn after receiving backCommand.
     */
    private boolean soundOn;

    public OptionsCanvas(boolean soundOn){
        loadImages();
        this.soundOn=soundOn;
    }

    protected void paint(javax.microedition.lcdui.Graphics g) {
        if(imagesLoaded){
            g.setClip(0,0,getWidth(),getHeight());
            g.drawImage(backgroundImage, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.drawImage(titleImage, getWidth()>>1,5, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
            g.setFont(font);
            g.setColor(0x744E17);
            // Draws "sound on" or "sound off", centred and 55 pixels from the top.
            g.drawString("sound "+(soundOn?"on":"off"), getWidth()/2, 55, Graphics.HCENTER|Graphics.TOP);
            g.setColor(0xffffff);
            // The captions match keyPressed: "change" for KEY_SOFTKEY1 and "main menu" for
            // KEY_SOFTKEY2.
            g.drawString("change", 2, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
            g.drawString("main menu", getWidth() - 3, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.RIGHT);
        }
    }

    /**
     * A failure leaves imagesLoaded false, and paint then draws nothing.
     */
    public void loadImages(){
        try{
            backgroundImage = javax.microedition.lcdui.Image.createImage("/background2.png");
            titleImage = javax.microedition.lcdui.Image.createImage("/options.gif");
            imagesLoaded=true;
        }catch(Exception ex){
            System.out.println("" + ex + " + OPTIONS: Error loading pics!");
        }
    }

    public void setCommandListener(javax.microedition.lcdui.CommandListener commandListener) {
        this.commandListener=commandListener;
    }

    public boolean isSoundOn() {
        return soundOn;
    }

    /**
     * All other keys are ignored.
     */
    protected void keyPressed(int keyCode) {
        switch(keyCode){
            case FullCanvas.KEY_SOFTKEY2:
                commandListener.commandAction(backCommand, this);
                break;
            case FullCanvas.KEY_SOFTKEY1:
                soundOn=!soundOn;
                repaint();
                break;
        }
    }
}
