package com.siemens.mp.media;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.media.Player.
 * Sound output is the phone's device: start and stop print the sound they start and stop.
 */
public class Player {
    private final String locator;
    private boolean started;

    Player(String locator) {
        this.locator = locator;
    }

    public void prefetch() throws MediaException {
    }

    /**
     * Empty here; the phone's Player acquires resources.
     */
    public void realize() throws MediaException {
    }

    public void start() throws MediaException {
        started = true;
        System.out.println("sound start " + locator);
    }

    /** Stops the sound, if it plays. */
    public void stop() throws MediaException {
        if (started) {
            started = false;
            System.out.println("sound stop " + locator);
        }
    }
}
