package com.siemens.mp.color_game;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.color_game.Layer.
 * Hands on to the MIDP 2.0 layer it holds, which cannot be subclassed
 * outside its own package.
 */
public abstract class Layer {
    /** The MIDP 2.0 layer that does the work. */
    final javax.microedition.lcdui.game.Layer layer;

    Layer(javax.microedition.lcdui.game.Layer layer) {
        this.layer = layer;
    }

    public void setPosition(int x, int y) {
        layer.setPosition(x, y);
    }

    public final int getWidth() {
        return layer.getWidth();
    }

    public final int getHeight() {
        return layer.getHeight();
    }

    public void setVisible(boolean visible) {
        layer.setVisible(visible);
    }

    public final boolean isVisible() {
        return layer.isVisible();
    }
}
