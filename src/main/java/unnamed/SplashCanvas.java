package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** Displays an animation while the game is loading. */
public class SplashCanvas extends Canvas {
    /** Time to sleep between frames. */
    public int frameDelay = 0;
    /** Number of frames. */
    public final int frameCount;
    /** All frames that have loaded. */
    public Image[] frames;
    /** Index of frame to show. */
    public int frameIndex = 0;
    /** Object to lock animation thread. */
    public Object lock;
    /** Parent MIDlet of splash screen. */
    public SplashMidlet game;
    /** Whether sound is supported in this device. */
    public boolean soundSupported = false;

    /**
     * Prepares all the frames for loading.
     * @param delay Animation delay between frames.
     * @param frameURLs Images to use for animation.
     * @param game Splash's parent MIDlet.
     */
    public SplashCanvas(int delay, String[] frameURLs, SplashMidlet game) {
        super();

        this.game = game;
        // The canvas is its own monitor, so keyPressed's notify() on this wakes the thread waiting
        // in startAnimation.
        lock = this;
        frameDelay = delay;
        frameCount = frameURLs.length;
        frames = new Image[frameCount];

        for (int i = 0; i < frameCount; i++) {
            // A frame that fails to load stays null and is skipped when painting.
            try { frames[i] = Image.createImage(frameURLs[i]); }
            catch (Exception e) {
                frames[i] = null;
                System.out.println(e);
            }
        }

        try {
            // Sound support is judged by whether this class exists. It only decides whether the
            // small marker is drawn.
            Class.forName("com.siemens.mp.game.Sound");
            soundSupported = true;
        }
        catch (ClassNotFoundException e) {
            soundSupported = false;
        }

        // sets this as current canvas, so we can animate immediately
        Display.getDisplay(game).setCurrent(this);
    }

    /** Any key will stop animation thread from sleeping and speed up frames. */
    public void keyPressed(int keyCode) {
        synchronized (lock) {
            // Ends the current wait early, so each key press advances one frame sooner.
            notify();
        }
    }

    /** Starts the frame animation. */
    public void startAnimation() {
        repaint();
        frameIndex = 0;

        new Thread() {
            public void run() {
                // Each pass waits up to frameDelay ms. Two frames at 3000 ms take up to 6 s before
                // onAnimationDone runs, with frameIndex ending equal to frameCount.
                while (frameIndex < frameCount) {
                    synchronized (lock) {
                        try { lock.wait(frameDelay); }
                        catch (InterruptedException e) { }

                        frameIndex++; // next frame
                    }

                    repaint();
                }

                // Runs on the animation thread, not the UI thread.
                game.onAnimationDone();
            }
        }.start();

        Display.getDisplay(game).setCurrent(this);
    }

    public void paint(Graphics g) {
        g.setColor(0xFFFFFF); // draw white background
        g.fillRect(0, 0, getWidth(), getHeight());
        g.setColor(0x000000);

        // Before loading ends, only the first frame and a loading label are shown.
        if (!game.loaded) { // display still loading image
             if (frames[0] != null) {
                 g.drawImage(frames[0], getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
            }

            g.drawString("Loading...", getWidth(), getHeight(), Graphics.BOTTOM|Graphics.RIGHT);
        }
        else { // loaded
            // display current frame
            if (frameIndex < frameCount && frames[frameIndex] != null) {
                // draw middle frame image
                g.drawImage(frames[frameIndex], getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
            }
            // show last frame if animation finished
            else if (frames[frameCount-1] != null) {
                // After the loop frameIndex equals frameCount, so the last frame stays on screen.
                g.drawImage(frames[frameCount-1], getWidth()/2, getHeight()/2, Graphics.VCENTER|Graphics.HCENTER);
            }

            // display sound option
            if (soundSupported) {
                // Draws a small downward triangle in the bottom-right 8x4 corner.
                g.setColor(0xFFFFFF);
                g.fillRect(getWidth()-8, getHeight()-4, 8, 4);
                g.setColor(0x000000);
                g.drawLine(getWidth()-6, getHeight()-3, getWidth()-2, getHeight()-3);
                g.drawLine(getWidth()-5, getHeight()-2, getWidth()-3, getHeight()-2);
                g.drawLine(getWidth()-4, getHeight()-1, getWidth()-4, getHeight()-1);
            }
        }
    }

    /**
     * Drops the image references so the memory can be reclaimed.
     */
    public void clearFrames() {
        for (int i = 0; i < frameCount; i++) {
            frames[i] = null;
        }
    }
}
