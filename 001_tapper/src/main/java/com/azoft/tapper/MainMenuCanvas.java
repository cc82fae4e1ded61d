/*
 * Runs the main menu, showing one item image at a time near the bottom edge. The arrow keys cycle
 * through the items, and a select key passes that item's Command to the registered listener.
 * Behind a front image, 50 bubbles rise continuously: paint queues run through
 * Display.callSerially, run moves every bubble up 5 pixels and calls repaint, and the next paint
 * queues run again. The sixth item, resume, exists only when the constructor is told there is a
 * saved game.
 */
package com.azoft.tapper;

import com.nokia.mid.ui.FullCanvas;

public class MainMenuCanvas extends FullCanvas implements Runnable{
    //commands
    public static javax.microedition.lcdui.Command resumeCommand =  new javax.microedition.lcdui.Command("Resume game", javax.microedition.lcdui.Command.ITEM, 1);
    /**
     * The commands are shared static objects, so the listener identifies the chosen item by
     * reference. itemCommands holds them in menu order.
     */
    public static javax.microedition.lcdui.Command newGameCommand =  new javax.microedition.lcdui.Command("New game", javax.microedition.lcdui.Command.ITEM, 1);
    public static javax.microedition.lcdui.Command highScoreCommand =  new javax.microedition.lcdui.Command("High Score", javax.microedition.lcdui.Command.ITEM, 1);
    public static javax.microedition.lcdui.Command helpCommand =  new javax.microedition.lcdui.Command("Help", javax.microedition.lcdui.Command.ITEM, 1);
    public static javax.microedition.lcdui.Command quitCommand =  new javax.microedition.lcdui.Command("Quit", javax.microedition.lcdui.Command.ITEM, 1);
    public static javax.microedition.lcdui.Command optionsCommand =  new javax.microedition.lcdui.Command("Options", javax.microedition.lcdui.Command.ITEM, 1);

    private javax.microedition.lcdui.Image backImage;
    private javax.microedition.lcdui.Image frontImage;
    private javax.microedition.lcdui.Image bubbleImage;
    private javax.microedition.lcdui.Image leftArrowImage;
    private javax.microedition.lcdui.Image rightArrowImage;
    private boolean imagesLoaded = false;
    /**
     * Indexes both itemImages and itemCommands. After the constructor it stays between 0 and
     * length - 1.
     */
    private int selectedIndex = -1;
    private javax.microedition.lcdui.Image[] itemImages;
    private javax.microedition.lcdui.Command[] itemCommands;
    private javax.microedition.lcdui.CommandListener commandListener;
    private javax.microedition.lcdui.Display display;

    /**
     * Vertical position of each of the 50 bubbles. Their horizontal positions come from the index
     * in paint.
     */
    private int[] bubbleY;
    /**
     * The canvas size is captured once in the constructor and used for bubble placement and
     * wrapping.
     */
    private int screenHeight;
    private int screenWidth;

    /**
     * itemImages and itemCommands are sized before loadImages runs, because loadImages fills
     * itemImages and checks its length to decide whether to load the resume image.
     */
    public MainMenuCanvas(boolean hasSavedGame, javax.microedition.lcdui.Display display){
        if(hasSavedGame){
            itemImages = new javax.microedition.lcdui.Image[6];
            itemCommands = new javax.microedition.lcdui.Command[6];
        }else{
            itemImages = new javax.microedition.lcdui.Image[5];
            itemCommands = new javax.microedition.lcdui.Command[5];
        }
        loadImages();
        itemCommands[0] = newGameCommand;
        itemCommands[1] = highScoreCommand;
        itemCommands[2] = helpCommand;
        itemCommands[3] = optionsCommand;
        itemCommands[4] = quitCommand;
        if(hasSavedGame){
            itemCommands[5] = resumeCommand;
            // With a saved game, the menu opens on resume, which is the last item.
            selectedIndex = 5;
        }else{
            selectedIndex = 0;
        }
        bubbleY = new int[50];
        java.util.Random r=new java.util.Random();
        screenHeight = getHeight();
        screenWidth = getWidth();
        int i;
        for(i=0;i<50;i++){
            // nextInt may return a negative number, so the remainder can fall anywhere from
            // -(screenHeight - 1) to screenHeight - 1. The next line folds it into 0 to
            // screenHeight - 1, so -150 % 176 = -150 becomes 150.
            bubbleY[i]=r.nextInt()%screenHeight;
            if(bubbleY[i]<0)bubbleY[i]=-bubbleY[i];
        }
        this.display=display;
    }

    /**
     * Any exception leaves imagesLoaded false. paint then draws nothing but still schedules the
     * animation.
     */
    public void loadImages(){
        try{
            frontImage = javax.microedition.lcdui.Image.createImage("/menu_front.gif");
            backImage = javax.microedition.lcdui.Image.createImage("/menu_back.gif");
            bubbleImage = javax.microedition.lcdui.Image.createImage("/bubble_menu.png");
            itemImages[0] = javax.microedition.lcdui.Image.createImage("/newgame_menu.png");
            itemImages[1] = javax.microedition.lcdui.Image.createImage("/high_scores_menu.png");
            itemImages[2] = javax.microedition.lcdui.Image.createImage("/help_menu.png");
            itemImages[3] = javax.microedition.lcdui.Image.createImage("/options_menu.gif");
            itemImages[4] = javax.microedition.lcdui.Image.createImage("/quit_menu.png");
            if(itemImages.length>5){
                itemImages[5] = javax.microedition.lcdui.Image.createImage("/resume_game_menu.gif");
            }
            leftArrowImage=javax.microedition.lcdui.Image.createImage("/left_arr_menu.png");
            rightArrowImage=javax.microedition.lcdui.Image.createImage("/right_arr_menu.png");
            imagesLoaded=true;
        }catch(Exception ex){
            System.out.println("ERROR LOAD MENU PICS");
        }
    }

    protected void paint(javax.microedition.lcdui.Graphics g){
        if(imagesLoaded){
            // draw main background
            g.drawImage(backImage, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            // draw bubbles
            for(int i=0;i<50;i++){
                // Bubble i sits at x = 5i wrapped by the screen width. With width 128, bubble 30
                // is at 150 % 128 = 22.
                g.drawImage(bubbleImage, i*5%screenWidth,bubbleY[i], javax.microedition.lcdui.Graphics.LEFT  | javax.microedition.lcdui.Graphics.TOP );
            }
            // draw front
            g.drawImage(frontImage, 0, 0, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            // draw selected item
            int yPos = getHeight() - 10;
            // The item image's top edge is 10 pixels above the bottom of the canvas.
            g.drawImage(itemImages[selectedIndex], getWidth() >> 1, yPos, javax.microedition.lcdui.Graphics.HCENTER | javax.microedition.lcdui.Graphics.TOP);
            // Arrows sit 7 px beyond each half of the item image; width 128 and an item 60 wide
            // give delta 37, left arrow at 27, right at 97.
            int delta = (itemImages[selectedIndex].getWidth() >> 1) + 7;
            g.drawImage(leftArrowImage, (getWidth() >> 1) - delta, yPos + 1, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.drawImage(rightArrowImage, (getWidth() >> 1) + delta - 4, yPos + 1, javax.microedition.lcdui.Graphics.LEFT | javax.microedition.lcdui.Graphics.TOP);
            g.setColor(0xffffff);
            g.drawString("ok", 2, getHeight() - 1, javax.microedition.lcdui.Graphics.BOTTOM | javax.microedition.lcdui.Graphics.LEFT);

        }
        // Queues run to follow this paint. Because it sits outside the if, the bubble loop keeps
        // going even when the images did not load.
        display.callSerially(this);
    }

    /**
     * Select keys fire the selected item's command. Right, down, 6 and 8 step forward, and left,
     * up, 2 and 4 step back; both directions wrap around.
     */
    protected void keyPressed(int keyCode){
        switch(keyCode){
            case FullCanvas.KEY_SEND:
            case FullCanvas.KEY_SOFTKEY1:
            case FullCanvas.KEY_SOFTKEY3:
            case KEY_NUM5:
                commandListener.commandAction(itemCommands[selectedIndex], this);
                break;
            case FullCanvas.KEY_RIGHT_ARROW:
            case FullCanvas.KEY_DOWN_ARROW:
            case KEY_NUM8:
            case KEY_NUM6:
                selectedIndex++;
                // Stepping past the last item wraps to 0, so with six items the step after resume
                // is New game.
                selectedIndex %= itemImages.length;
                repaint();
                break;
            case FullCanvas.KEY_LEFT_ARROW:
            case FullCanvas.KEY_UP_ARROW:
            case KEY_NUM2:
            case KEY_NUM4:
                selectedIndex--;
                // Stepping back from 0 wraps to the last item, which is resume when it exists.
                if(selectedIndex < 0)
                    selectedIndex = itemImages.length - 1;
                repaint();
                break;
        }
    }

    /**
     * keyPressed sends the selected command through the listener stored here.
     */
    public void setCommandListener(javax.microedition.lcdui.CommandListener commandListener){
        this.commandListener = commandListener;
    }

    /**
     * Background animation
     */
    public void run(){
        // run animation in here
        for(int i=0; i<50; i++){
            // Each call lifts every bubble 5 pixels. A bubble that passes the top reappears near
            // the bottom: y 3 becomes -2, then screenHeight - 2.
            bubbleY[i]-=5;
            if(bubbleY[i]<0)bubbleY[i]+=screenHeight;
        }
        repaint();
    }
}
