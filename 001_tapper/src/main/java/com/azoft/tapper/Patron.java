package com.azoft.tapper;

/**
 * One customer slot in a lane: its sprites, timings and where it stands in its walk.
 */
public class Patron {

    SpriteSheet waitSprite;
    SpriteSheet drinkSprite;
    SpriteSheet danceSprite;
    int[] timings;
    int points;
    long stateTime;
    int state;
    int remaining;
    int x;
    int y;
    int frame;
    int cupIndex;
    int delayIndex;
}
