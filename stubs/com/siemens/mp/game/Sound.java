package com.siemens.mp.game;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.game.Sound.
 * Its presence tells the game that the phone can play sounds.
 */
public class Sound {
    public Sound() {
    }
}
