package com.azoft.tapper;

/**
 * One customer slot in a lane: its sprites, timings and where it stands in its walk.
 */
public class GameState {
    SpriteSheet danceSprite;
    SpriteSheet waitSprite;
    SpriteSheet drinkSprite;
    int delayIndex;
    int timings[];
    int y;
    int state;
    int frame;
    int cupIndex;
    long elapsed;
    int remaining;
    int x;
    int points;
    Sprite waitStrip;
    Sprite drinkStrip;
}
