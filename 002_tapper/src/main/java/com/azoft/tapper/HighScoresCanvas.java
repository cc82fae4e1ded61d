/*
 * Shows a high score table: a background, a centred title image and one row per entry, with the
 * name on the left and the score right-aligned. Any key press or the Back command is passed to the
 * owner's listener as backCommand.
 */
package com.azoft.tapper;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * High score table; any key goes back.
 */
public class HighScoresCanvas extends Canvas implements CommandListener
 {
   public static final Command backCommand = new Command("Back", Command.OK, 1);

   private Image bg;
   private Image titleImage;
   private boolean picsLoaded = false;

   private CommandListener listener;
   /**
    * Held by reference as given; paint reads scores[r] for each index of names, so scores must be
    * at least as long as names.
    */
   private String[] names;
   private int[] scores;

   private Font font;


   /**
    * @param names String[]
    * @param scores int[]
    */
   public HighScoresCanvas(String[] names, int[] scores)
   {
       this.names = names;
       this.scores = scores;
       font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);

       addCommand(backCommand);

       // Calls the Canvas method because setCommandListener is overridden to store the owner's
       // listener.
       super.setCommandListener(this);
       loadImages();
   }

   public void loadImages()
   {
       try
       {
           bg = Image.createImage("/background2.png");
           titleImage = Image.createImage("/highscores.png");

           // Any failure is ignored and leaves picsLoaded false, so paint then draws nothing.
           picsLoaded = true;
       }
       catch (Exception ex)
       {
       }
   }

   public void unloadImages()
   {
       bg = null;
       titleImage = null;
       picsLoaded = false;
   }

   /**
    * @param keyCode int
    */
   protected void keyPressed(int keyCode)
   {
       // Every key, with no game-action mapping, counts as Back; listener must already be set.
       listener.commandAction(backCommand,this);
   }

   /**
    * @param g Graphics
    */
   protected void paint(Graphics g)
   {
     if (picsLoaded)
       {
         g.drawImage(bg, 0, 0,
                 Graphics.LEFT | Graphics.TOP);
         g.drawImage(titleImage, getWidth() / 2, 5, Graphics.TOP | Graphics.HCENTER);
         g.setFont(font);
         g.setColor(0x744E17);
         for (int r = 0; r < names.length; r++)
         {
             // Rows are 15 pixels apart, starting 15 below the title: with a 30-pixel title, row 2
             // sits at y = 2*15 + 30 + 15 = 75.
             g.drawString(names[r], 20, r * 15 + titleImage.getHeight() + 15,
                     Graphics.LEFT | Graphics.TOP);
             g.drawString("" + scores[r], getWidth() - 20, r * 15 + titleImage.getHeight() + 15,
                     Graphics.RIGHT | Graphics.TOP);
         }
         }
       }


   /**
    * @param commandListener CommandListener
    */
   public void setCommandListener(CommandListener commandListener)
   {
       listener = commandListener;
   }

   /**
    * @param c Command
    * @param d Displayable
    */
   public void commandAction(Command c, Displayable d)
   {
       if( c == backCommand)
           listener.commandAction(backCommand,this);
   }
}
