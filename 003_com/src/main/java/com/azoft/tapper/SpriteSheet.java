package com.azoft.tapper;

import javax.microedition.lcdui.Image;

/**
 * One image cut into equal frames; frames lists the frame indices to show in turn.
 */
public class SpriteSheet {

  public Image image;
  public int[] frames;
  public int frameWidth, frameHeight;
}
