/*
 * Walks the main menu of the running game through the host: the name form and the setup behind it,
 * the red key in the setup, the best laps, How to Play and About. Each test begins at the
 * six-entry "Fly_Race" menu that start() waits for, and each ends back at that menu.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Before;
import org.junit.Test;

public class MenusTest {
    private Fly_RaceS55 game;

    @Before
    public void menu() {
        // start() reuses a running game by calling showMenu on it, so every test in the class
        // works on the same instance unless it has exited.
        game = start();
    }

    @Test
    public void nameFormKeepsTheNameAndOpensTheSetup() {
        select(0);
        Form form = form("Your name");
        ((TextField) form.get(0)).setString("Ann");
        command("Ok", Command.OK);
        screen(RaceSetupCanvas.class);
        assertEquals("Ann", game.playerName);

        // Going to the menu and back into the form shows that the form itself still holds the
        // name, not only playerName.
        game.showMenu();
        mainMenu();
        select(0);
        assertEquals("Ann", ((TextField) form("Your name").get(0)).getString());
        command("Back", Command.BACK);
        mainMenu();
    }

    @Test
    public void redKeyLeavesTheSetupForTheMenu() {
        setup("Ann");
        key(RED);
        mainMenu();
    }

    @Test
    public void highScoreShowsBestLapsOfNobody() {
        select(1);
        Canvas bestLaps = screen(Canvas.class);
        assertEquals("ResultCanvas", bestLaps.getClass().getSimpleName());
        assertEquals(Boolean.TRUE, get(bestLaps, "showingBest"));
        // A new int[3] is all zeros, so no track is expected to have a best time yet.
        assertArrayEquals(new int[3], (int[]) get(game, "bestTimes"));
        command("Back", Command.BACK);
        mainMenu();
    }

    @Test
    public void howToPlayAndAboutGoBackToTheMenu() {
        select(2);
        assertTrue(form("How to Play").size() > 0);
        command("Back", Command.BACK);
        mainMenu();
        select(3);
        form("About");
        command("Back", Command.BACK);
        mainMenu();
    }
}
