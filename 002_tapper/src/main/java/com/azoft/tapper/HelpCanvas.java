/*
 * Draws a two-page help screen over a background image: page 0 lists the key controls in two
 * columns, and page 1 shows character and pickup sprites with their point values. The constructor
 * loads every image up front, and paint draws nothing unless all of them loaded. Down and Up move
 * between pages by swapping the whole command set. Either page's Back is reported to the external
 * listener as the shared backCommand, so the owner only has to recognise one command.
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
 * Two-page help screen: controls and scores.
 */
public class HelpCanvas extends Canvas implements Runnable, CommandListener
{
  /**
   * Public so the owner can recognise it; it is never added to this canvas, only passed to the
   * external listener when either page's Back is chosen.
   */
  public static final Command backCommand = new Command("Back", Command.BACK, 1);
  /**
   * Each page shows one OK and one CANCEL command: page 0 has Down (OK) with backFromPageOne
   * (CANCEL), and page 1 has Up (CANCEL) with backFromPageTwo (OK). Keeping the pairs as separate
   * objects lets commandAction tell which swap to make.
   */
  private static final Command downCommand = new Command("Down", Command.OK, 1);
  private static final Command upCommand = new Command("Up", Command.CANCEL, 1);
  private static final Command backFromPageOne = new Command("Back", Command.CANCEL, 1);
  private static final Command backFromPageTwo = new Command("Back", Command.OK, 1);

  private Font font;
  private int lineHeight;
  /**
   * Owner's listener, set through the overridden setCommandListener; the platform itself delivers
   * commands to this canvas.
   */
  private CommandListener listener;

  private Image capImage;
  private Image drunkImage;
  private Image invisibleImage;
  private Image ufoImage;
  private Image cupImage;
  private Image cashImage;
  private Image coinsImage;
  private Image mibImage;
  private Image bg;
  private Image helpImage;

  /**
   * Stays 0 or 1, because Down exists only on page 0 and Up only on page 1, and commandAction adds
   * and removes them together with each page switch.
   */
  private int page = 0;

  /**
   * True only after every image in loadImages was created.
   */
  private boolean picsLoaded;

  public HelpCanvas()
  {
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    lineHeight = font.getHeight();
    addCommand(downCommand);
    addCommand(backFromPageOne);
    // Calls the Canvas method directly because setCommandListener is overridden to store the
    // owner's listener; this registration routes soft-key presses into commandAction.
    super.setCommandListener(this);
    loadImages();
  }

  /**
   * @param g Graphics
   */
  protected void paint(Graphics g)
  {
    if (picsLoaded)
    {
      // Resets the clip to the full canvas, since page 1 narrows it while drawing sprite frames.
      g.setClip(0, 0, getWidth(), getHeight());
      g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.drawImage(helpImage, getWidth() / 2, 1, Graphics.TOP |
                  Graphics.HCENTER);
      g.setFont(font);
      g.setColor(0x744E17);
      switch (page)
      {
        case 0:
          final int x = 1;
          int y = 28;
          // Spreads seven rows over the space below the title: for a 180-pixel canvas, step = (180
          // - 28) / 7 = 21, so the rows start at y = 28, 49, ... 154.
          int step = (getHeight() - y) / 7;
          g.drawString("Move up:", x, y, Graphics.LEFT | Graphics.TOP);
          // The right column starts just past the centre of the canvas.
          g.drawString("press UP", getWidth() / 2 + 2, y, Graphics.LEFT | Graphics.TOP);
          y += step;
          g.drawString("Move Down:", x, y,
                       Graphics.LEFT | Graphics.TOP);
          g.drawString("press DOWN", getWidth() / 2 + 2, y,
                       Graphics.LEFT | Graphics.TOP);
          y += step;
          g.drawString("Move Left:", x, y,
                       Graphics.LEFT | Graphics.TOP);
          g.drawString("press LEFT", getWidth() / 2 + 2, y,
                       Graphics.LEFT | Graphics.TOP);
          y += step;
          g.drawString("Move Right", x, y,
                       Graphics.LEFT | Graphics.TOP);
          g.drawString("press RIGHT", getWidth() / 2 + 2, y,
                       Graphics.LEFT | Graphics.TOP);
          y += step;
          g.drawString("Tap:", x, y,
                       Graphics.LEFT | Graphics.TOP);
          g.drawString("press OK", getWidth() / 2 + 2, y,
                       Graphics.LEFT | Graphics.TOP);
          y += step;
          g.drawString("Pause:", x, y,
                       Graphics.LEFT | Graphics.TOP);
          g.drawString("press *", getWidth() / 2 + 2, y,
                       Graphics.LEFT | Graphics.TOP);
          y += step;
          g.drawString("MainMenu:", x, y,
                       Graphics.LEFT | Graphics.TOP);
          g.drawString("press #", getWidth() / 2 + 2, y,
                       Graphics.LEFT | Graphics.TOP);

          g.setColor(0xFFFFFF);
          break;
        case 1:
          g.drawString("Serve beer to all", getWidth() / 2, 25,
                       Graphics.TOP | Graphics.HCENTER);
          g.drawString("visitors to win", getWidth() / 2, lineHeight + 25,
                       Graphics.TOP | Graphics.HCENTER);

          int xx = 10;
          // Sprite rows begin just below the two centred text lines drawn at y 25 and 25 +
          // lineHeight.
          int yy = 29 + lineHeight * 2;

          // each character image is clipped to its first 24-pixel frame
          g.setClip(xx, yy, 24, capImage.getHeight());
          g.drawImage(capImage, xx, yy, Graphics.LEFT | Graphics.TOP);
          // The clip is restored before the score text, or the string would be cut to the 24-pixel
          // frame.
          g.setClip(0, 0, getWidth(), getHeight());
          g.drawString("....50 ", xx + 24, yy + 24 - 16,
                       Graphics.LEFT | Graphics.TOP);
          g.setClip(getWidth() / 2 + 3, yy, 24, ufoImage.getHeight());
          g.drawImage(ufoImage, getWidth() / 2 + 3, yy,
                      Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, getWidth(), getHeight());
          g.drawString("...150 ", getWidth() / 2 + 3 + 24, yy + 24 - 14,
                       Graphics.LEFT | Graphics.TOP);
          // Each row moves down by the previous sprite's height minus an overlap (15, then 5, then
          // 7 pixels), so rows sit closer together than the full image height.
          yy += (capImage.getHeight() - 15);
          g.setClip(xx, yy, 24, drunkImage.getHeight());
          g.drawImage(drunkImage, xx, yy, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, getWidth(), getHeight());
          g.drawString("....75 ", xx + 24, yy + 24 - 11,
                       Graphics.LEFT | Graphics.TOP);
          // The pickup images on the right are drawn unclipped as whole images, with their values
          // 10 pixels further right.
          g.drawImage(cupImage, getWidth() / 2 + 10, yy + 24 - 9, Graphics.LEFT | Graphics.TOP);
          g.drawString(".....25", getWidth() / 2 + 20, yy + 24 - 9, Graphics.LEFT | Graphics.TOP);

          yy += (drunkImage.getHeight() - 5);
          g.setClip(xx, yy, 24, invisibleImage.getHeight());
          g.drawImage(invisibleImage, xx, yy, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, getWidth(), getHeight());
          g.drawString("...100 ", xx + 24, yy + 24 - 14,
                       Graphics.LEFT | Graphics.TOP);
          g.drawImage(coinsImage, getWidth() / 2 + 10, yy + 24 - 14, Graphics.LEFT | Graphics.TOP);
          g.drawString("....500", getWidth() / 2 + 20, yy + 24 - 14, Graphics.LEFT | Graphics.TOP);

          yy += (invisibleImage.getHeight() - 7);
          g.setClip(xx, yy, 24, mibImage.getHeight());
          g.drawImage(mibImage, xx, yy, Graphics.LEFT | Graphics.TOP);
          g.setClip(0, 0, getWidth(), getHeight());
          g.drawString("...125 ", xx + 24, yy + 24 - 14,
                       Graphics.LEFT | Graphics.TOP);
          g.drawImage(cashImage, getWidth() / 2 + 10, yy + 24 - 14, Graphics.LEFT | Graphics.TOP);
          g.drawString("...1000", getWidth() / 2 + 20, yy + 24 - 14, Graphics.LEFT | Graphics.TOP);

          g.setColor(0xFFFFFF);
      }
    }
  }

  public void run()
  {}

  public void loadImages()
  {
    try
    {
      // A failure stops at the first image that cannot be created and leaves picsLoaded false;
      // images created before it stay referenced.
      capImage = Image.createImage("/man_cap_wait.png");
      drunkImage = Image.createImage("/man_drunk_wait.png");
      invisibleImage = Image.createImage("/man_invisible_wait.png");
      mibImage = Image.createImage("/man_mib_wait.png");
      ufoImage = Image.createImage("/man_ufo_wait.png");
      cashImage = Image.createImage("/money_cash.png");
      coinsImage = Image.createImage("/money_coins.png");
      cupImage = Image.createImage("/cup_empty.png");
      bg = Image.createImage("/background2.png");
      helpImage = Image.createImage("/help.png");
      picsLoaded = true;
    }
    catch (Exception ex)
    {
      System.out.println(ex + " + HELP: Error loading pics!");
    }
  }

  public void unloadImages()
  {
    // Drops the image references and clears picsLoaded, so paint draws nothing until loadImages
    // runs again.
    capImage = null;
    drunkImage = null;
    invisibleImage = null;
    mibImage = null;
    ufoImage = null;
    cashImage = null;
    coinsImage = null;
    cupImage = null;
    bg = null;
    helpImage = null;
    picsLoaded = false;
  }

  /**
   * @param commandListener CommandListener
   */
  public void setCommandListener(CommandListener commandListener)
  {
    // Does not register with the platform, since the constructor already did; this only chooses
    // who receives backCommand.
    listener = commandListener;
  }

  /**
   * @param command Command
   * @param displayable Displayable
   */
  public void commandAction(Command command, Displayable displayable)
  {
    // Both page branches swap the whole command set before repainting, which keeps page and the
    // visible commands in step.
    if (command == upCommand)
    {
      page--;
      removeCommand(backFromPageTwo);
      removeCommand(upCommand);
      addCommand(downCommand);
      addCommand(backFromPageOne);
      repaint();
    }
    else if (command == downCommand)
    {
      page++;
      removeCommand(downCommand);
      removeCommand(backFromPageOne);
      addCommand(backFromPageTwo);
      addCommand(upCommand);
      repaint();
    }
    else if (command == backFromPageOne || command == backFromPageTwo)
    {
      // listener must have been set before Back is chosen, as it is used here without a check.
      listener.commandAction(backCommand, this);
    }
  }

}
