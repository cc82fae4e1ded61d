/*
 * Shows a two-page help screen over a shared background and title image. Page 0 lists the key
 * bindings, and page 1 pairs character, cup and money images with point values. The constructor
 * loads every image, and paint uses them only once imagesLoaded is true. The two soft keys move
 * the page index. Stepping before page 0 or past page 1 sends backCommand to the registered
 * CommandListener instead of repainting, so setCommandListener has to be called before a soft key
 * is pressed.
 */
package com.azoft.tapper;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

public class HelpCanvas extends FullCanvas implements Runnable{
    /**
     * A single static instance, so the listener can recognise it by comparing references with
     * HelpCanvas.backCommand.
     */
    public static final javax.microedition.lcdui.Command backCommand =new Command("Back", Command.BACK, 1);
    private javax.microedition.lcdui.Font font=javax.microedition.lcdui.Font.getFont(
            javax.microedition.lcdui.Font.FACE_MONOSPACE,
            javax.microedition.lcdui.Font.STYLE_PLAIN,
            javax.microedition.lcdui.Font.SIZE_SMALL
            );
    /**
     * The font height is measured once when the instance is built. Page 1 uses it to place the
     * second intro line and the first image row.
     */
    private int lineHeight=font.getHeight();
    private javax.microedition.lcdui.CommandListener commandListener;

    /**
     * itemImages and itemValues are parallel arrays of 11 entries: the image at index i is drawn
     * beside the number at the same index.
     */
    private javax.microedition.lcdui.Image[] itemImages;
    private int[] itemValues;
    private javax.microedition.lcdui.Image backgroundImage;
    private javax.microedition.lcdui.Image titleImage;
    /**
     * The current help page, 0 or 1 while the screen is shown. keyPressed leaves the screen as
     * soon as a step would take it outside that range.
     */
    private int page=0;

    public HelpCanvas(){
        loadImages();
    }

    protected void paint(javax.microedition.lcdui.Graphics g){
        // When any image fails to load, this status line is the only thing drawn.
        g.drawString("page ="+page+" flag = "+imagesLoaded, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
        if(imagesLoaded){
            // Resets the clip to the whole canvas before the layout is drawn. Page 1 narrows the
            // clip for each image and widens it again afterwards.
            g.setClip(0,0,getWidth(),getHeight());
            g.drawImage(backgroundImage, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.drawImage(titleImage, getWidth()>>1,1, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
            g.setFont(font);
            g.setColor(0x744E17);
            switch (page){
                case 0:
                    int x=25,y,step;y=28;
                    // Row spacing divides the space below the first row (y = 28) and above a
                    // 14-pixel bottom margin into nine parts. A 208-pixel-high canvas gives (208 -
                    // 28 - 14) / 9 = 18.
                    step=(getHeight()-y-4-10)/9;
                    g.drawString("Move up:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    // Key names start at the horizontal centre, while the action labels start at x
                    // = 25.
                    g.drawString("UP or 2", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("Move Down:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("DOWN or 8", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("Move Left:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("LEFT or 4", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("Move Right:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("RIGHT or 6", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("Tap:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("CALL or 5", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("Pause:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("press *", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("MainMenu:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("press #", getWidth()/2, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    y+=step;
                    g.drawString("Sound On/Off:", x, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    g.drawString("press 1", getWidth()/2 + 5, y, javax.microedition.lcdui.Graphics.LEFT|javax.microedition.lcdui.Graphics.TOP);
                    // The white corner captions match keyPressed: on page 0, KEY_SOFTKEY1 goes to
                    // page 1 and KEY_SOFTKEY2 leaves through the listener.
                    g.setColor(0xffffff);
                    g.drawString("page down", 2, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
                    g.drawString("main menu", getWidth() - 3, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.RIGHT);
                    break;
                case 1:
                    int x_man,y_man;
                    g.drawString("Serve beer to all visitors", getWidth()/2, 25, Graphics.HCENTER|Graphics.TOP);
                    g.drawString("to win", getWidth()/2, 25+lineHeight, Graphics.HCENTER|Graphics.TOP);
                    // The first image row starts at 19 + 2 × lineHeight, so a 13-pixel font puts
                    // it at y = 45.
                    x_man=30;y_man=19+lineHeight*2;
                    // Each row is 4 pixels shorter than the first image. Only a 24-pixel-wide area
                    // of each image is shown.
                    int manH=itemImages[0].getHeight()-4,manW=24;
                    for(int i=0;i<5;i++){
                        // Clipping to manW × manH shows only the top-left manW by manH area of the
                        // image. The clip is widened again before the value is drawn so the text
                        // is not cut off.
                        g.setClip(x_man, y_man+manH*i, manW, manH);
                        g.drawImage(itemImages[i], x_man, y_man+manH*i, Graphics.TOP|Graphics.LEFT);
                        g.setClip(0,0,getWidth(),getHeight());
                        // The value is right-aligned to x_man + 48 and bottom-aligned to the row's
                        // lower edge, so the dots run left toward the image.
                        g.drawString("......"+itemValues[i], x_man+manW*2, y_man+manH*(i+1), Graphics.RIGHT|Graphics.BOTTOM);
                    }
                    // The second column sits 70 pixels to the right and holds indices 5 to 7.
                    // Subtracting 5 maps them back to rows 0 to 2.
                    x_man+=70;
                    for(int i=5;i<8;i++){
                        g.setClip(x_man, y_man+manH*(i-5), manW, manH);
                        g.drawImage(itemImages[i], x_man, y_man+manH*(i-5), Graphics.TOP|Graphics.LEFT);
                        g.setClip(0,0,getWidth(),getHeight());
                        g.drawString("....."+itemValues[i], x_man+manW*2, y_man+manH*(i+1-5), Graphics.RIGHT|Graphics.BOTTOM);
                    }
                    // The third group keeps the second column's x plus 5 but fixes y_man at 65 and
                    // the row height at 19. Because i - 5 runs from 3 to 5, indices 8, 9 and 10
                    // land at y = 122, 141 and 160.
                    x_man+=5;y_man=65;manH=19;
                    for(int i=8;i<11;i++){
                        g.setClip(x_man, y_man+manH*(i-5), manW, manH);
                        g.drawImage(itemImages[i], x_man, y_man+manH*(i-5), Graphics.TOP|Graphics.LEFT);
                        g.setClip(0,0,getWidth(),getHeight());
                        // This value's bottom edge is 9 pixels below the row top, not at the row
                        // bottom. Its right edge takes back the 5 pixels added to x_man.
                        g.drawString("....."+itemValues[i], x_man-5+manW*2, y_man+manH*(i-5)+9, Graphics.RIGHT|Graphics.BOTTOM);
                    }
                    g.setColor(0xffffff);
                    // On page 1 the roles swap: KEY_SOFTKEY1 now leaves through the listener and
                    // KEY_SOFTKEY2 returns to page 0.
                    g.drawString("main menu", 2, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);
                    g.drawString("page up", getWidth() - 3, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.RIGHT);
                    break;
            }
        }
    }

    /**
     * Only the two soft keys are handled, and every other key is ignored. page changes before the
     * range test, so it is left at -1 or 2 once backCommand has been sent.
     */
    protected void keyPressed(int keyCode){
        switch(keyCode){
            case FullCanvas.KEY_SOFTKEY2:
                page--;
                if(page<0){
                    commandListener.commandAction(backCommand, this);
                }else{
                    repaint();
                }
                break;
            case FullCanvas.KEY_SOFTKEY1:
                page++;
                if(page>=2){
                    commandListener.commandAction(backCommand, this);
                }else{
                    repaint();
                }
                break;
        }
    }

    /**
     * Set to true only after every image has loaded. While it is false, paint skips the entire
     * help layout.
     */
    private boolean imagesLoaded=false;

    public void run(){
    }

    /**
     * Fills all 11 image and value slots, then loads the background and the title. Values run 50
     * to 250 for the eight characters, 50 for the cup, and 500 and 1000 for the two money images.
     * Any exception leaves imagesLoaded false, even if earlier slots were already filled.
     */
    public void loadImages(){
        try{
            itemImages=new javax.microedition.lcdui.Image[11];
            itemValues=new int[11];
            itemImages[0] = javax.microedition.lcdui.Image.createImage("/man_cap_wait.gif");itemValues[0]=50;
            itemImages[1] = javax.microedition.lcdui.Image.createImage("/man_barman_wait.gif");itemValues[1]=75;
            itemImages[2] = javax.microedition.lcdui.Image.createImage("/man_drunk_wait.gif");itemValues[2]=100;
            itemImages[3] = javax.microedition.lcdui.Image.createImage("/woman_wait.gif");itemValues[3]=125;
            itemImages[4] = javax.microedition.lcdui.Image.createImage("/man_invisible_wait.gif");itemValues[4]=150;
            itemImages[5] = javax.microedition.lcdui.Image.createImage("/man_mib_wait.gif");itemValues[5]=175;
            itemImages[6] = javax.microedition.lcdui.Image.createImage("/man_ufo_wait.gif");itemValues[6]=200;
            itemImages[7] = javax.microedition.lcdui.Image.createImage("/man_mage_wait.gif");itemValues[7]=250;
            itemImages[8] = javax.microedition.lcdui.Image.createImage("/cup_empty.gif");itemValues[8]=50;
            itemImages[9] = javax.microedition.lcdui.Image.createImage("/money_coins.png");itemValues[9]=500;
            itemImages[10] = javax.microedition.lcdui.Image.createImage("/money_cash.gif");itemValues[10]=1000;
            backgroundImage = javax.microedition.lcdui.Image.createImage("/background2.png");
            titleImage = javax.microedition.lcdui.Image.createImage("/help.gif");
            imagesLoaded=true;
        }catch(Exception ex){
            System.out.println("" + ex + " + HELP: Error loading pics!");
        }
    }

    /**
     * keyPressed sends backCommand through the listener stored here.
     */
    public void setCommandListener(javax.microedition.lcdui.CommandListener commandListener){
        this.commandListener = commandListener;
    }
}
