/*
 * Checks the first start: the splash with its two frames and its sound mark, the wait before the
 * second frame, a key that skips to the menu, and a pause and resume once the splash is released.
 * The second test runs a SplashMidlet of its own on a separate thread and checks that its startApp
 * reaches onSplashDone.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class StartUpTest {
    @Test
    public void splashShowsBothFramesWithTheSoundMarkThenTheMenu() throws Exception {
        // launch(), not start(), since start() would press a key to hurry the splash.
        launch();
        SplashCanvas splash = screen(SplashCanvas.class);
        assertNotNull(splash.frames[0]);
        assertNotNull(splash.frames[1]);
        assertTrue(splash.soundSupported);

        long shown = System.currentTimeMillis();
        waitFor("the second frame", () -> splash.frameIndex == 1);
        // Without a key the second frame comes only after more than 2 seconds, and the menu is
        // still not shown.
        assertTrue(System.currentTimeMillis() - shown > 2000);
        assertFalse(isMainMenu(current()));

        key(FIRE); // any key hurries the splash
        mainMenu();

        // the phone pauses and resumes the game once the splash is let go
        Fly_RaceS55 game = Fly_RaceS55.instance;
        // Pause and resume come only once the game has released its splash, and the menu must
        // still be the screen.
        waitFor("the splash to be let go", () -> game.splashCanvas == null);
        MIDletBridge.getMIDletAccess().pauseApp();
        MIDletBridge.getMIDletAccess().startApp();
        assertTrue(isMainMenu(current()));
    }

    @Test
    public void withoutASplashTheStartHandsOverToTheGame() throws Exception {
        final boolean[] handedOver = new boolean[1];
        // pauseApp and destroyApp do nothing here, so only startApp and onSplashDone run.
        Thread phone = new Thread(() -> new SplashMidlet(true) { // a MIDlet of its own, beside the game
            public void onSplashDone() {
                handedOver[0] = true;
            }

            public void pauseApp() {
            }

            public void destroyApp(boolean unconditional) {
            }
        }.startApp());
        phone.start();
        // join waits until startApp has returned, so handedOver is read after it is set.
        phone.join();
        assertTrue(handedOver[0]);
    }
}
