package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

import org.junit.Test;

public class StartUpTest {
    @Test
    public void splashShowsBothFramesWithTheSoundMarkThenTheMenu() {
        launch();
        SplashCanvas splash = screen(SplashCanvas.class);
        assertNotNull(splash.frames[0]);
        assertNotNull(splash.frames[1]);
        assertTrue(splash.soundSupported);

        long shown = System.currentTimeMillis();
        waitFor("the second frame", () -> splash.frameIndex == 1);
        assertTrue(System.currentTimeMillis() - shown > 2000);
        assertFalse(isMainMenu(current()));

        key(FIRE); // any key hurries the splash
        mainMenu();
    }
}
