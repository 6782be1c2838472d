/*
 * Plays Knockout and Tournament series to their end through the host, and pauses, resumes and ends
 * races from the in-race menu. race() keys in the setup and waits for "Press Any Key", go() passes
 * it and waits for the lights, and finish() pushes the player over each lap line. The order of the
 * finish is fixed by writing opponent distances between go() and finish(). State is read through
 * get() by reflection.
 */
package unnamed;

import static org.junit.Assert.*;
import static unnamed.GameHost.*;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.List;

import org.junit.Before;
import org.junit.Test;

/** Knockout, Tournament and the in-race menu, through RaceCanvas as the game joins it. */
public class RaceModesTest {
    private Fly_RaceS55 game;

    @Before
    public void menu() {
        game = start();
    }

    /**
     * panel names a field of the canvas; null or any non-Boolean value counts as not shown.
     */
    private static boolean shown(RaceCanvas canvas, String panel) {
        return Boolean.TRUE.equals(get(canvas, panel));
    }

    private static void nextRace(RaceCanvas canvas) {
        // startPending turns true again once the next race of the series waits for its first key.
        waitFor("the next race", () -> shown(canvas, "startPending"));
    }

    @Test
    public void knockoutPutsOutTheLastCarAfterEachRaceUntilThePlayerWins() {
        // The 0 opponents asked for here do not hold in Knockout: three cars race on the first
        // track, as asserted below.
        RaceCanvas canvas = race("Eve", 1, 0, 0, 1);
        OpponentCar[] cars = (OpponentCar[]) get(canvas, "cars");
        int length = (int) get(canvas, "trackLength");
        for (int track = 0; track < 3; track++) {
            assertEquals(track, get(canvas, "trackIndex"));
            go(canvas);
            int last = -1, racing = 0;
            for (int car = cars.length - 1; car >= 0; car--) {
                if (cars[car].racing) {
                    // Example with track length L: cars 0, 1 and 2 stand at L/2, L/2+500 and
                    // L/2+1000, so car 0 trails, and the downward loop leaves last at the lowest
                    // racing index.
                    cars[car].distance = length / 2 + car * 500; // the lowest car is last
                    last = car;
                    racing++;
                }
            }
            // One car is put out after each race, so 3, 2 and then 1 race on tracks 0, 1 and 2.
            assertEquals(3 - track, racing);
            finish(canvas);
            // This key passes the FINISH panel; only after the first two races does a next race
            // follow.
            key(Canvas.KEY_NUM0);
            if (track < 2) {
                nextRace(canvas);
                assertFalse(cars[last].racing);
                // Each won race also stores a best time under the index of its track.
                assertTrue(((int[]) get(game, "bestTimes"))[track] > 0);
            }
        }
        waitFor("YOU WON THE KNOCKOUT!", () -> shown(canvas, "knockoutShown"));
        key(Canvas.KEY_NUM0);
        Canvas bestLaps = screen(Canvas.class);
        waitFor("the best laps", () -> Boolean.TRUE.equals(get(bestLaps, "showingBest")));
    }

    @Test
    public void knockoutSendsALastPlacedPlayerToTheMenu() {
        RaceCanvas canvas = race("Fay", 1, 0, 0, 1);
        go(canvas);
        for (OpponentCar car : (OpponentCar[]) get(canvas, "cars")) {
            // Four lengths put every opponent past the finish, so the player comes in last and the
            // series ends at once.
            car.distance = 4 * (int) get(canvas, "trackLength");
        }
        finish(canvas);
        key(Canvas.KEY_NUM0);
        mainMenu();
    }

    @Test
    public void tournamentAddsThePointsByPlaceAndCrownsTheLeader() {
        RaceCanvas canvas = race("Gus", 2, 0, 0, 1);
        // Tournament sets four laps, whatever the 1 passed as laps.
        assertEquals(4, (int) get(canvas, "lapCount"));
        OpponentCar[] cars = (OpponentCar[]) get(canvas, "cars");
        PlayerCar player = (PlayerCar) get(canvas, "player");
        int length = (int) get(canvas, "trackLength");
        for (int race = 1; race <= 3; race++) {
            go(canvas);
            for (int car = 0; car < 3; car++) {
                // Car 0 at 3L, car 1 at 2L and car 2 at L all stay short of the fourth lap line,
                // which finish() pushes the player over.
                cars[car].distance = (3 - car) * length; // 2nd, 3rd and 4th behind the player
            }
            finish(canvas);
            key(Canvas.KEY_NUM0);
            waitFor("the SCORE panel", () -> shown(canvas, "scorePanelShown"));
            // Rows are {car, points}, the player being 3, in order of points: places give 3, 2, 1
            // and 0, so after race 2 the table reads {3,6},{0,4},{1,2},{2,0}.
            int[][] expected = {{3, 3 * race}, {0, 2 * race}, {1, race}, {2, 0}};
            assertArrayEquals(expected, (int[][]) get(canvas, "results"));
            key(Canvas.KEY_NUM0);
            if (race < 3) {
                nextRace(canvas);
                assertEquals(race, get(canvas, "trackIndex"));
                // The player and car 0, the top two, start at -15; cars 1 and 2 at -30.
                assertEquals(-15, player.distance); // the grid follows the table
                assertEquals(-15, cars[0].distance);
                assertEquals(-30, cars[1].distance);
                assertEquals(-30, cars[2].distance);
            }
        }
        waitFor("YOU WON THIS TOURNAMENT!", () -> shown(canvas, "winPanelShown"));
    }

    private static List pauseMenu() {
        // Four entries tell the in-race menu apart from the main menu's six.
        waitFor("the in-race menu", () -> current() instanceof List && ((List) current()).size() == 4);
        return (List) current();
    }

    @Test
    public void inRaceMenuPausesTheRaceReturnsToItAndEndsIt() throws Exception {
        RaceCanvas canvas = race("Hal", 0, 0, 0, 2);
        go(canvas);
        PlayerCar player = (PlayerCar) get(canvas, "player");
        display().keyPressed(Canvas.KEY_NUM2);
        waitFor("speed", () -> player.speed > 3);
        Thread loop = (Thread) get(canvas, "animThread");
        long started = (Long) get(loop, "startTime");

        // The right soft key opens the menu while the accelerator is still held; it is released
        // only with the menu up.
        key(SOFT_RIGHT);
        display().keyReleased(Canvas.KEY_NUM2);
        assertEquals("Return to Game", pauseMenu().getString(0));
        // Distance is sampled after 200 ms and must not change over the next 500 ms.
        Thread.sleep(200);
        int driven = player.distance;
        Thread.sleep(500);
        assertEquals(driven, player.distance); // the race waits
        select(2);
        form("How to Play");
        command("Back", Command.BACK);
        pauseMenu();
        select(3);
        list("Options");
        command("Back", Command.BACK);
        pauseMenu();
        select(0);
        screen(RaceCanvas.class);
        waitFor("the race to go on", () -> player.distance > driven);
        // startTime moves forward by at least 500 ms, the least of the 700 ms slept in the menu,
        // so the clock counts from a later start.
        assertTrue((Long) get(loop, "startTime") - started >= 500); // the time away is not counted

        key(SOFT_RIGHT);
        pauseMenu();
        select(1); // End Game
        mainMenu();
        // Starting a new race is expected to stop the animation thread of the ended one.
        RaceCanvas next = race("Hal", 0, 0, 0, 1);
        waitFor("the old race to stop", () -> !loop.isAlive());
        go(next);
        // The red key during a race leads to the main menu and ends that race's thread too.
        key(RED);
        mainMenu();
        Thread last = (Thread) get(next, "animThread");
        waitFor("the race to stop", () -> !last.isAlive());
    }

    @Test
    public void timeAwayFromTheStartLightsIsNotTakenFromTheRaceClock() throws Exception {
        RaceCanvas canvas = race("Hal", 0, 0, 0, 1);
        // One key passes "Press Any Key" and sets the lights counting; the menu opens while they
        // run.
        key(Canvas.KEY_NUM0); // the start lights
        key(SOFT_RIGHT);
        pauseMenu();
        // The lights run out behind the menu, yet the clock measured 300 ms after resuming must
        // stay under a second, so the 500 ms away is left out.
        waitFor("the start lights", () -> Integer.valueOf(-1).equals(get(canvas, "timerSeconds")));
        Thread.sleep(500);
        select(0);
        screen(RaceCanvas.class);
        Thread.sleep(300);
        Thread loop = (Thread) get(canvas, "animThread");
        long clock = System.currentTimeMillis() - (Long) get(loop, "startTime");
        assertTrue(loop.isAlive());
        assertTrue("race clock " + clock, clock >= 0 && clock < 1000);
        key(RED);
        mainMenu();
    }
}
