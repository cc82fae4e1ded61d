/*
 * Plain data holder grouping an LCDUI image with an int array and two frame dimensions.
 */
package com.azoft.tapper;

import javax.microedition.lcdui.Image;

public class Sprite {

  public Image image;
  public int[] frames;
  public int frameWidth, frameHeight;
}
