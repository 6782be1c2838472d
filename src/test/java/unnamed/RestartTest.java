/*
 * Exits the game in two ways, by the menu's Exit entry and by the Exit command, then starts it
 * again in the same host and checks what it reads back. awaitExit waits until the instance is
 * cleared and the host shows its launcher; start() then launches a new instance, whose options,
 * best times and name are compared with those before the exit.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.launcher.Launcher;

/** What the game keeps over an exit and a new start, in the same host and its record stores. */
public class RestartTest {
    private static void awaitExit() {
        waitFor("the exit", () -> Fly_RaceS55.instance == null && MIDletBridge.getCurrentMIDlet() instanceof Launcher);
    }

    @Test
    public void optionsAreSavedAndReadAfterExitByTheMenuItem() {
        Fly_RaceS55 game = start();
        select(4);
        List options = list("Options");
        boolean[] flags = new boolean[2];
        options.getSelectedFlags(flags);
        // Before the exit sound goes off and illumination stays on.
        assertArrayEquals(new boolean[] {true, true}, flags); // all on when none is saved
        options.setSelectedFlags(new boolean[] {false, true});
        command("Back", Command.BACK);
        mainMenu();
        assertFalse(game.isSoundOn());

        // Entry 5, the last of the six, is Exit.
        select(5); // Exit
        awaitExit();
        Fly_RaceS55 again = start();
        // A new instance, so the flags it shows were read back after the exit.
        assertNotSame(game, again);
        assertFalse(again.isSoundOn());
        assertTrue(again.isIlluminationOn());
    }

    @Test
    public void bestLapIsReadAfterExitByTheSoftKey() {
        Fly_RaceS55 game = start();
        RaceCanvas canvas = race("Dee", 0, 0, 0, 1);
        go(canvas);
        finish(canvas);
        key(Canvas.KEY_NUM0);
        waitFor("the result", () -> ((int[]) get(game, "bestTimes"))[0] > 0);
        int lap = ((int[]) get(game, "bestTimes"))[0];
        game.showMenu();
        mainMenu();

        // Here the exit comes as a command on the menu screen, not as the list entry.
        command("Exit", Command.BACK);
        awaitExit();
        Fly_RaceS55 again = start();
        assertEquals(lap, ((int[]) get(again, "bestTimes"))[0]);
        assertEquals("Dee", ((String[]) get(again, "bestNames"))[0]);
        // The name typed in the form is read back as well.
        assertEquals("Dee", again.playerName); // the name form's last name
    }
}
