/*
 * Unlike the Siemens class, this stub offers only constructors and setFrame.
 */
package com.siemens.mp.color_game;

import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.color_game.Sprite.
 * Hands on to a MIDP 2.0 Sprite.
 */
public class Sprite extends Layer {
    public Sprite(Image image) {
        super(new javax.microedition.lcdui.game.Sprite(image));
    }

    public Sprite(Image image, int frameWidth, int frameHeight) {
        super(new javax.microedition.lcdui.game.Sprite(image, frameWidth, frameHeight));
    }

    public Sprite(Sprite sprite) {
        super(new javax.microedition.lcdui.game.Sprite((javax.microedition.lcdui.game.Sprite) sprite.layer));
    }

    public void setFrame(int frame) {
        ((javax.microedition.lcdui.game.Sprite) layer).setFrame(frame);
    }
}
