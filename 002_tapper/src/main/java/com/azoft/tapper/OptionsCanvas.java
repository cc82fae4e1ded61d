/*
 * Shows a sound on/off setting over a background and title image. The Change command flips the
 * flag and repaints. Back passes backCommand to the owner's listener, which reads the final value
 * through isSoundOn. The flag lives only in this canvas until the owner copies it.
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
 * Options screen for switching the sound on and off.
 */
public class OptionsCanvas extends Canvas implements CommandListener
{
  public static final Command backCommand = new Command("Back", Command.CANCEL, 1);
  private static final Command changeCommand = new Command("Change", Command.OK, 1);
  private Font font;
  private CommandListener listener;
  private Image bg;
  private Image titleImage;
  private boolean picsLoaded = false;

  /**
   * Starts as the value passed in; only changeCommand flips it.
   */
  private boolean soundOn;

  /**
   * @param soundOn boolean
   */
  public OptionsCanvas(boolean soundOn)
  {
    font = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    this.soundOn = soundOn;
    addCommand(changeCommand);
    addCommand(backCommand);
    // Canvas method called directly because setCommandListener is overridden to store the owner's
    // listener.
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
      g.setClip(0, 0, getWidth(), getHeight());
      g.drawImage(bg, 0, 0, Graphics.LEFT | Graphics.TOP);
      g.drawImage(titleImage, getWidth() / 2, 1, Graphics.TOP |
                  Graphics.HCENTER);
      g.setFont(font);
      g.setColor(0x744E17);
      g.drawString("sound " + (soundOn ? "on" : "off"), getWidth() / 2, 55,
                   Graphics.TOP | Graphics.HCENTER);
    }

  }

  public void loadImages()
  {
    try
    {
      bg = Image.createImage("/background2.png");
      titleImage = Image.createImage("/options.png");
      // Stays false on any failure, so paint then draws nothing.
      picsLoaded = true;
    }
    catch (Exception ex)
    {
      System.out.println(ex + " + OPTIONS: Error loading pics!");
    }
  }

  public void unloadImages()
  {
    bg = null;
    titleImage = null;
    picsLoaded = false;
  }

  /**
   * @param commandListener CommandListener
   */
  public void setCommandListener(CommandListener commandListener)
  {
    listener = commandListener;
  }

  /**
   * @return boolean
   */
  public boolean isSoundOn()
  {
    return soundOn;
  }

  /**
   * @param command Command
   * @param displayable Displayable
   */
  public void commandAction(Command command, Displayable displayable)
  {
    if (command == changeCommand)
    {
      soundOn = !soundOn;
      repaint();
    }
    else if (command == backCommand)
    {
      // listener must be set before Back is chosen, as it is used here without a check.
      listener.commandAction(backCommand, this);
    }
  }
}
