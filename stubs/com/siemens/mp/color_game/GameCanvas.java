package com.siemens.mp.color_game;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.color_game.GameCanvas.
 * A Canvas with an off-screen buffer; flushGraphics() shows the next frame
 * at the pace of the phone's display, about 15 frames a second.
 */
public abstract class GameCanvas extends Canvas {
    /** Time one frame of the phone's display takes, in milliseconds. */
    private static final long FRAME_TIME = 66;

    private Image buffer;

    protected GameCanvas(boolean suppressKeyEvents) {
        super();
    }

    /** Returns the Graphics of the canvas's off-screen buffer. */
    protected Graphics getGraphics() {
        if (buffer == null) {
            buffer = Image.createImage(getWidth(), getHeight());
        }
        return buffer.getGraphics();
    }

    /** Asks for the canvas to be painted and waits one frame of the display. */
    public void flushGraphics() {
        repaint();
        try {
            Thread.sleep(FRAME_TIME);
        } catch (InterruptedException e) {
        }
    }
}
