package com.siemens.mp.media;

import java.io.InputStream;

/**
 * Stand-in for the Siemens S55 API's com.siemens.mp.media.Manager.
 * Creates a player for a sound among the game's resources.
 */
public class Manager {
    /**
     * @param locator resource of the game, such as "sounds/start.mid"
     * @throws MediaException when the game holds no such resource
     */
    public static Player createPlayer(String locator) throws MediaException {
        InputStream stream = Manager.class.getResourceAsStream("/" + locator);
        if (stream == null) {
            throw new MediaException("no sound " + locator);
        }
        try {
            stream.close();
        } catch (java.io.IOException e) {
        }
        return new Player(locator);
    }
}
