package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;

import org.junit.Before;
import org.junit.Test;

public class RaceTest {
    private Fly_RaceS55 game;

    @Before
    public void menu() {
        game = start();
    }

    private static int[] selections(RaceSetupCanvas setup) {
        return ((int[]) get(setup, "selections")).clone();
    }

    @Test
    public void setupRowsChangeWithTheJoystickAndTheTypeLocksTheRest() {
        RaceSetupCanvas setup = setup("Ann");
        key(-60); // down: Track
        key(-62); // right: Desert
        key(Canvas.KEY_NUM8); // Opponents
        key(Canvas.KEY_NUM4); // 2
        assertArrayEquals(new int[] {0, 1, 2, 0, 0}, selections(setup));

        key(-59);
        key(Canvas.KEY_NUM2); // back to Type
        key(Canvas.KEY_NUM6); // Knockout: Alps, 3 opponents, 3 laps
        assertArrayEquals(new int[] {1, 0, 3, 2, 0}, selections(setup));
        key(-60); // the locked rows are skipped
        assertEquals(4, get(setup, "selectedRow"));
        key(-59);
        assertEquals(0, get(setup, "selectedRow"));
        key(-62); // Tournament: 4 laps
        assertArrayEquals(new int[] {2, 0, 3, 3, 0}, selections(setup));
        key(-61);
        key(-61); // Race again: every row free
        assertArrayEquals(new boolean[] {true, true, true, true, true}, (boolean[]) get(setup, "rowEnabled"));

        key(Canvas.KEY_NUM5);
        RaceCanvas canvas = screen(RaceCanvas.class);
        assertEquals(3, RaceCanvas.getRacerCount(canvas)); // laps, as the Knockout left them
        assertEquals(3, RaceCanvas.getFinishers(canvas)); // opponents
    }

    @Test
    public void raceRunsFromTheStartLightsToTheResultAndBestLaps() {
        printed.clear();
        RaceCanvas canvas = race("Ann", 0, 1, 3, 2);
        assertTrue(printed.contains("light on"));
        go(canvas);
        assertTrue(printed.contains("sound start sounds/start.mid"));
        OpponentCar[] cars = RaceCanvas.getCars(canvas);
        waitFor("the opponents to drive", () -> cars[0].laneOffset > 0 && cars[1].laneOffset > 0 && cars[2].laneOffset > 0);
        cars[1].laneOffset = 3 * RaceCanvas.getTrackLength(canvas); // far ahead
        finish(canvas);
        assertTrue(printed.contains("sound start sounds/finish.mid"));
        int[][] standings = RaceCanvas.getFinalStandings(canvas);
        assertEquals(1, standings[0][0]);
        assertEquals(3, standings[1][0]); // YOU second
        assertEquals(2, get(canvas, "finisherCount"));

        key(Canvas.KEY_NUM0);
        Canvas result = screen(Canvas.class);
        waitFor("the result", () -> Boolean.FALSE.equals(get(result, "showingBest")));
        assertEquals(1, Fly_RaceS55.getLevel(game));
        int lap = Fly_RaceS55.getBestLap(game);
        assertTrue(lap > 0 && Fly_RaceS55.getRaceTime(game) >= lap);
        assertEquals(lap, Fly_RaceS55.getBestTimes(game)[1]); // Best Result!
        assertEquals("Ann", Fly_RaceS55.getBestNames(game)[1]);

        command("Ok", Command.BACK);
        waitFor("the best laps", () -> Boolean.TRUE.equals(get(result, "showingBest")));
        command("Back", Command.BACK);
        mainMenu();
    }

    @Test
    public void aSlowerLapIsNoBestResult() throws Exception {
        RaceCanvas canvas = race("Bob", 0, 2, 0, 1);
        go(canvas);
        finish(canvas);
        key(Canvas.KEY_NUM0);
        screen(Canvas.class);
        int record = Fly_RaceS55.getBestLap(game);
        assertEquals(record, Fly_RaceS55.getBestTimes(game)[2]);
        game.showMenu();
        mainMenu();

        canvas = race("Cy", 0, 2, 0, 1);
        go(canvas);
        Thread.sleep(300 + record * 100);
        finish(canvas);
        key(Canvas.KEY_NUM0);
        waitFor("the result", () -> Fly_RaceS55.getBestLap(game) > record);
        assertEquals(record, Fly_RaceS55.getBestTimes(game)[2]);
        assertEquals("Bob", Fly_RaceS55.getBestNames(game)[2]);
    }
}
