package com.siemens.mp.color_game;

import javax.microedition.lcdui.Graphics;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.color_game.LayerManager.
 * Hands on to a MIDP 2.0 LayerManager; the first layer appended is drawn on top.
 */
public class LayerManager {
    private final javax.microedition.lcdui.game.LayerManager manager = new javax.microedition.lcdui.game.LayerManager();

    public void append(Layer layer) {
        manager.append(layer.layer);
    }

    public void paint(Graphics g, int x, int y) {
        manager.paint(g, x, y);
    }
}
