package com.azoft.tapper;

/**
 * One customer slot in a lane: its sprites, timings and where it stands in its walk.
 */
public class Customer
{
    SpriteSheet waitSprite;
    SpriteSheet drinkSprite;
    int[] timings;
    int tipReward;
    long elapsed;
    int state;
    int remaining;
    int x;
    int y;
    int frame;
    int cupIndex;
    int delayIndex;
}
