package com.azoft.tapper;

/**
 * Plain data holder for one game's fields, with no behavior of its own.
 */
public class GameState {
    SpriteSheet centerTap;
    SpriteSheet leftTap;
    SpriteSheet rightTap;
    int tapCount;
    int laneHeights[];
    int level;
    int score;
    int combo;
    int maxCombo;
    long timeMillis;
    int lives;
    int speed;
    int bonus;
    int count;
    int index;
    int limit;
    int total;
    int width;
    int pendingSlot;
    long elapsedTime;
    int values[];
    Sprite currentFrame;
    Sprite nextFrame;
}
