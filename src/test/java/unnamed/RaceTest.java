/*
 * Checks the race setup, a whole race with its result and best laps, the driving keys, bumping,
 * the sound and illumination options and the track data. Each test starts at the main menu through
 * start(). -59 and -60 move the setup cursor up and down, -61 and -62 step a row's value, and the
 * digit keys do the same; in a race 2, 4, 6 and 8 accelerate, steer and brake. Lines the game
 * prints, such as "light on" and "sound start ..." for each sound, are caught in printed and
 * checked there.
 */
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
        // The clone keeps the values of this moment while later keys change the setup.
        return ((int[]) get(setup, "selections")).clone();
    }

    @Test
    public void setupRowsChangeWithTheJoystickAndTheTypeLocksTheRest() {
        RaceSetupCanvas setup = setup("Ann");
        for (int i = 0; i < 4; i++) {
            // Four steps up bring the cursor to Type, row 0.
            key(-59); // up to Type
        }
        key(-61);
        key(-61); // Race
        key(-60); // down: Track
        key(-61);
        key(-62); // Desert
        // 8 moves down a row like -60, and 6 and 4 step the value like the joystick.
        key(Canvas.KEY_NUM8); // Opponents
        for (int i = 0; i < 3; i++) {
            key(Canvas.KEY_NUM6);
        }
        key(Canvas.KEY_NUM4); // 2
        assertEquals(2, get(setup, "selectedRow"));
        // Only Type, Track and Opponents are compared here.
        assertArrayEquals(new int[] {0, 1, 2}, java.util.Arrays.copyOf(selections(setup), 3));

        key(-59);
        key(Canvas.KEY_NUM2); // back to Type
        // Choosing Knockout also sets track, opponents and laps and locks those rows.
        key(Canvas.KEY_NUM6); // Knockout: Alps, 3 opponents, 3 laps
        assertArrayEquals(new int[] {1, 0, 3, 2, 0}, selections(setup));
        // From Type one step down passes the three locked rows and lands on row 4, and one step up
        // goes straight back to row 0.
        key(-60); // the locked rows are skipped
        assertEquals(4, get(setup, "selectedRow"));
        key(-59);
        assertEquals(0, get(setup, "selectedRow"));
        key(-62); // Tournament: 4 laps
        assertArrayEquals(new int[] {2, 0, 3, 3, 0}, selections(setup));
        key(-61);
        key(-61); // Race again: every row free
        // Leaving Tournament for Race unlocks each row; the race below shows which lap and
        // opponent values it then takes.
        assertArrayEquals(new boolean[] {true, true, true, true, true}, (boolean[]) get(setup, "rowEnabled"));

        // 5 starts the race from the setup, like FIRE does in race().
        key(Canvas.KEY_NUM5);
        RaceCanvas canvas = screen(RaceCanvas.class);
        assertEquals(3, (int) get(canvas, "lapCount")); // laps, as the Knockout left them
        assertEquals(3, (int) get(canvas, "opponentCount")); // opponents
    }

    @Test
    public void raceRunsFromTheStartLightsToTheResultAndBestLaps() {
        printed.clear();
        RaceCanvas canvas = race("Ann", 0, 1, 3, 2);
        // By the time the race waits for a key, the illumination has been switched on.
        assertTrue(printed.contains("light on"));
        go(canvas);
        assertTrue(printed.contains("sound start sounds/start.mid"));
        OpponentCar[] cars = (OpponentCar[]) get(canvas, "cars");
        waitFor("the opponents to drive", () -> cars[0].distance > 0 && cars[1].distance > 0 && cars[2].distance > 0);
        // Three lengths lie past the end of two laps, so car 1 finishes first; the others trail
        // the player, whom finish() pushes over each line.
        cars[1].distance = 3 * (int) get(canvas, "trackLength"); // far ahead
        finish(canvas);
        assertTrue(printed.contains("sound start sounds/finish.mid"));
        int[][] standings = (int[][]) get(canvas, "finalStandings");
        // Each standings row begins with the car index, the player being 3.
        assertEquals(1, standings[0][0]);
        assertEquals(3, standings[1][0]); // YOU second
        assertEquals(2, get(canvas, "place"));

        key(Canvas.KEY_NUM0);
        Canvas result = screen(Canvas.class);
        waitFor("the result", () -> Boolean.FALSE.equals(get(result, "showingBest")));
        // level follows the chosen track, 1, and the race time may not be below the best lap.
        assertEquals(1, (int) get(game, "level"));
        int lap = (int) get(game, "bestLap");
        assertTrue(lap > 0 && (int) get(game, "raceTime") >= lap);
        // bestTimes and bestNames are kept per track; the index here is the track, 1.
        assertEquals(lap, ((int[]) get(game, "bestTimes"))[1]); // Best Result!
        assertEquals("Ann", ((String[]) get(game, "bestNames"))[1]);

        // Ok, given with type BACK, turns the same canvas to the best laps, where showingBest
        // becomes true.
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
        // This first lap on track 2 becomes the track's record.
        int record = (int) get(game, "bestLap");
        assertEquals(record, ((int[]) get(game, "bestTimes"))[2]);
        game.showMenu();
        mainMenu();

        canvas = race("Cy", 0, 2, 0, 1);
        go(canvas);
        // Times count tenths, so record*100 ms is a wait as long as the record, plus 300 ms; a
        // record of 12 waits 1.5 s and the new lap is surely slower.
        Thread.sleep(300 + record * 100);
        finish(canvas);
        key(Canvas.KEY_NUM0);
        // bestLap holds the last race's lap, so once it passes the record the result is in, and
        // the record must still be Bob's.
        waitFor("the result", () -> (int) get(game, "bestLap") > record);
        assertEquals(record, ((int[]) get(game, "bestTimes"))[2]);
        assertEquals("Bob", ((String[]) get(game, "bestNames"))[2]);
    }

    @Test
    public void drivingKeysAccelerateSteerBrakeAndSetACrashedCarBack() {
        RaceCanvas canvas = race("Ann", 0, 0, 0, 1);
        go(canvas);
        PlayerCar player = (PlayerCar) get(canvas, "player");
        display().keyPressed(Canvas.KEY_NUM2);
        // Keys are pressed and released apart, not tapped with key(), since the car only reacts
        // while one is held.
        waitFor("speed", () -> player.speed >= 4);
        display().keyReleased(Canvas.KEY_NUM2);
        int spin = player.spin;
        display().keyPressed(Canvas.KEY_NUM4);
        // 4 must lower spin by more than 6; 6 then need only raise it above its value before the
        // left steer.
        waitFor("a steer to the left", () -> player.spin < spin - 6);
        display().keyReleased(Canvas.KEY_NUM4);
        display().keyPressed(Canvas.KEY_NUM6);
        waitFor("a steer to the right", () -> player.spin > spin);
        display().keyReleased(Canvas.KEY_NUM6);
        display().keyPressed(Canvas.KEY_NUM8);
        waitFor("the brake", () -> player.speed == 0);
        display().keyReleased(Canvas.KEY_NUM8);

        // Once the car crashes it stands still, and 5 sets it back straight with the crash flag
        // cleared.
        player.spin = 80; // off the road
        waitFor("the crash", () -> Boolean.TRUE.equals(get(player, "crashed")));
        assertEquals(0, player.speed);
        key(Canvas.KEY_NUM5);
        assertEquals(0, player.spin);
        assertEquals(Boolean.FALSE, get(player, "crashed"));
    }

    @Test
    public void bumpingAnOpponentHalvesTheSpeedWithTheCrashSound() {
        // The seed is set before race(), so the race draws from that seed.
        RaceCanvas.random.setSeed(0); // opponent 0 gets the third colour
        RaceCanvas canvas = race("Ann", 0, 0, 1, 1);
        go(canvas);
        PlayerCar player = (PlayerCar) get(canvas, "player");
        OpponentCar car = ((OpponentCar[]) get(canvas, "cars"))[0];
        display().keyPressed(Canvas.KEY_NUM2);
        waitFor("speed", () -> player.speed >= 8);
        display().keyReleased(Canvas.KEY_NUM2);
        printed.clear();
        // Each poll keeps both cars straight and puts the opponent on the player's position until
        // the crash sound is printed; the speed, 8 or more before, must then be 4 or less.
        waitFor("the crash sound", () -> {
            player.setSpin(0);
            car.spin = 0;
            car.position = player.position;
            return printed.contains("sound start sounds/boom.mid");
        });
        assertTrue(player.speed <= 4);

        // the one opponent shows on the minimap in its colour, the others not
        int colour = ((int[][]) get(canvas, "rankPermutations"))[(Integer) get(canvas, "permutationIndex")][0];
        com.siemens.mp.color_game.Layer[] dots = (com.siemens.mp.color_game.Layer[]) get(canvas, "mapCarSprites");
        for (int dot = 0; dot < dots.length; dot++) {
            assertEquals(dot == colour, dots[dot].isVisible());
        }
        // and on the road in the same colour
        com.siemens.mp.color_game.Sprite[] sprites = (com.siemens.mp.color_game.Sprite[]) get(canvas, "carSprites");
        // The opponent is held at the player's position while waiting for its road sprite to show.
        waitFor("the opponent on the road", () -> {
            car.position = player.position;
            return sprites[colour].isVisible();
        });
        for (int sprite = 0; sprite < sprites.length; sprite++) {
            assertTrue(sprite == colour || !sprites[sprite].isVisible());
        }
    }

    @Test
    public void withSoundAndIlluminationOffARaceStaysSilentAndDark() {
        // Entry 4 opens Options, two flags: sound first, illumination second; both are cleared.
        select(4);
        list("Options").setSelectedFlags(new boolean[] {false, false});
        command("Back", Command.BACK);
        mainMenu();
        try {
            printed.clear();
            RaceCanvas canvas = race("Ann", 0, 0, 0, 1);
            go(canvas);
            finish(canvas);
            key(RED);
            assertFalse(printed.contains("light on"));
            for (String line : printed) {
                assertFalse(line, line.startsWith("sound start"));
            }
        } finally {
            // Both flags are set back on the game object even on failure, so later tests in the
            // same host run with sound and light.
            game.options[0] = true;
            game.options[1] = true;
        }
    }

    @Test
    public void eachTrackLoadsAndEveryPositionOfTheLapLiesInOneSegment() {
        // startRace is called straight on the game's canvas, with no setup and no race loop, to
        // load each track in turn.
        RaceCanvas canvas = (RaceCanvas) get(game, "raceCanvas");
        PlayerCar player = (PlayerCar) get(canvas, "player");
        for (int track = 0; track < 3; track++) {
            canvas.startRace(0, track, 3, 0);
            int length = (int) get(canvas, "trackLength");
            // Each 3 bytes of track data make 10 units of lap: 300 bytes give a length of 1000.
            assertEquals(((byte[]) get(canvas, "trackData")).length / 3 * 10, length);
            assertEquals(0, canvas.segmentAt(length - 30)); // the grid is on a straight
            int[][][] segments = (int[][][]) get(canvas, "trackSegments");
            for (int[][] segment : segments) {
                assertTrue(segment[0][0] == 0 || segment[0][1] == 90); // a turn is 9 points
            }
            // Every position from 0 to length-1 must fall in exactly one segment's inclusive
            // range, so segments neither overlap nor leave gaps; refreshView is also run at each
            // position.
            for (int position = 0; position < length; position++) {
                int in = 0;
                for (int[][] segment : segments) {
                    in += segment[1][0] <= position && position <= segment[1][1] ? 1 : 0;
                }
                assertEquals("track " + track + " position " + position, 1, in);
                player.position = position;
                canvas.refreshView();
            }
        }
    }
}
