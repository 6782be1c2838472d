package unnamed;

import javax.microedition.midlet.MIDlet;

/** Shows image for a period of time on game load. */
public abstract class SplashMidlet extends MIDlet {
    public SplashCanvas splashCanvas;
    public boolean loaded = false;
    private boolean animationDone = false;

    public void startApp() {
        // startApp also runs when resuming from pause, and the loaded flag keeps the splash from
        // starting again.
        if (!loaded) {
            onLoaded();
        }
    }

    /** Marks loading as finished and starts the splash animation, or hands over to the game when there is none. */
    private void onLoaded() {
        System.out.println("finished loading");
        loaded = true;
        animationDone = false;

        // With no splash canvas, as after skipSplash, the game takes over at once.
        if (splashCanvas != null) {
            splashCanvas.startAnimation();
        }
        else {
            onSplashDone();
        }
    }

    /** Creates the default splash screen unless told to skip it. */
    public SplashMidlet(boolean skipSplash) {
        if (skipSplash) {
            return;
        }

        splashCanvas = new SplashCanvas(3000, new String[] { "/logo.png" }, this);
    }

    /** Runs after splash animation is finished. */
    public abstract void onSplashDone();

    /** Runs after splash animation is finished. */
    public void onAnimationDone() {
        animationDone = true;

        // loaded is already true here, since the animation is started only from onLoaded.
        if (loaded) {
            finishSplash();
        }
    }

    /** Hands over to the game and releases the splash screen. */
    private void finishSplash() {
        onSplashDone();
        releaseSplashLater();
    }

    /** Frees the splash frames a second later in a separate Thread. */
    private void releaseSplashLater() {
        // The one-second delay lets the game's first screen replace the splash before its frames
        // are dropped.
        new Thread() {
            public void run() {
                try { sleep(1000); }
                catch (InterruptedException e) {}

                splashCanvas.clearFrames();
                splashCanvas = null;
            }
        }.start();
    }

    /** Creates the splash screen with specified delay time and images. */
    public SplashMidlet(int delay, String[] frameURLs) {
        splashCanvas = new SplashCanvas(delay, frameURLs, this);
    }

    /** Creates the default splash screen. */
    public SplashMidlet() {
        this(false);
    }
}
