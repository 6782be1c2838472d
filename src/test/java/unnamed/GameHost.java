package unnamed;

import static org.junit.Assert.assertTrue;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Runs Fly_Race in MicroEmulator's headless host, as the S55, and drives it through the host. */
public class GameHost {
    /**
     * Codes passed to the game as they are, through the host's key events.
     */
    public static final int SOFT_RIGHT = -4, FIRE = -26, RED = -12;

    /** Lines the game and its stand-ins have printed. */
    public static final java.util.List<String> printed = new java.util.Vector<String>();

    /**
     * Starts the game, or goes back to its main menu, and waits for that menu. After an exit the
     * host starts the game anew, with the record stores it keeps.
     */
    public static Fly_RaceS55 start() {
        // The splash is left alone here: awaitMenu hurries it with a key instead.
        if (Fly_RaceS55.instance != null && !(current() instanceof SplashCanvas)) {
            Fly_RaceS55.instance.showMenu();
        }
        launch();
        return awaitMenu();
    }

    /** Starts the game, if it does not run, without waiting for its menu. */
    public static void launch() {
        // One game at a time. A running game is reused, and only start() brings it back to its
        // menu.
        if (Fly_RaceS55.instance != null) {
            return;
        }
        // The first start in this JVM boots the host. After an exit the host is still up with its
        // launcher, so the game is started again in it and keeps the record stores.
        if (MIDletBridge.getCurrentMIDlet() == null) {
            final PrintStream console = System.out;
            // Only println(String) is overridden. Other print calls land in the buffer, which
            // nobody reads.
            System.setOut(new PrintStream(new ByteArrayOutputStream(), true) {
                public void println(String line) {
                    printed.add(line);
                    console.println(line);
                }
            });
            // The game is loaded by this test's own class loader, so Fly_RaceS55.instance and the
            // fields read by get() belong to the running game.
            Headless.main(new String[] {"--usesystemclassloader", "--device", "org/microemu/device/default/s55.xml",
                    Fly_RaceS55.class.getName()});
        } else {
            ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        }
        // Both are needed: display() is null until the host has MIDlet access, and current() would
        // throw then.
        waitFor("the game", () -> Fly_RaceS55.instance != null && display() != null);
    }

    private static Fly_RaceS55 awaitMenu() {
        waitFor("the main menu", () -> {
            // Checked on every poll, so the key is pressed every 20 ms until the splash goes.
            if (current() instanceof SplashCanvas) {
                display().keyPressed(FIRE); // any key hurries the splash
            }
            return isMainMenu(current());
        });
        return Fly_RaceS55.instance;
    }

    /** Waits for the main menu. */
    public static void mainMenu() {
        waitFor("the main menu", () -> isMainMenu(current()));
    }

    public static boolean isMainMenu(Displayable d) {
        // Told apart by title and its 6 entries. The in-race menu has 4.
        return d instanceof List && "Fly_Race".equals(((List) d).getTitle()) && ((List) d).size() == 6;
    }

    public static DisplayAccess display() {
        // Null until the MIDlet access exists. current() then throws, and inside waitFor that
        // fails at once rather than waiting.
        return MIDletBridge.getMIDletAccess() == null ? null : MIDletBridge.getMIDletAccess().getDisplayAccess();
    }

    public static Displayable current() {
        return display().getCurrent();
    }

    /** Waits for a screen of that type and returns it. */
    public static <T> T screen(Class<T> type) {
        waitFor(type.getSimpleName(), () -> type.isInstance(current()));
        return type.cast(current());
    }

    /** Waits for the form of that title and returns it. */
    public static Form form(String title) {
        waitFor(title, () -> current() instanceof Form && title.equals(current().getTitle()));
        return (Form) current();
    }

    /** Waits for the list of that title and returns it. */
    public static List list(String title) {
        waitFor(title, () -> current() instanceof List && title.equals(current().getTitle()));
        return (List) current();
    }

    /** Presses and releases a key, and waits until the game has taken both. */
    public static void key(int keyCode) {
        display().keyPressed(keyCode);
        display().keyReleased(keyCode);
        sync();
    }

    /** Waits until the events given to the host before have been handled. */
    public static void sync() {
        // An array, as the lambda can only capture effectively final locals.
        final boolean[] done = new boolean[1];
        // callSerially runs this after the events queued before it, so done means they have been
        // handled.
        display().getDisplay().callSerially(() -> done[0] = true);
        waitFor("the events", () -> done[0]);
    }

    /** Gives the command of that label and type to the screen shown. */
    public static void command(String label, int type) {
        // A new Command, not the screen's own. This only works where the game tells commands apart
        // by label or type, not by identity.
        display().commandAction(new Command(label, type, 1), current());
    }

    /** Chooses an entry of the list shown. */
    public static void select(int index) {
        List list = screen(List.class);
        // Selects the entry, then fires SELECT_COMMAND, as a phone does on an implicit list.
        list.setSelectedIndex(index, true);
        display().commandAction(List.SELECT_COMMAND, list);
    }

    /** Goes from the main menu through the name form to the race setup. */
    public static RaceSetupCanvas setup(String name) {
        select(0);
        ((TextField) form("Your name").get(0)).setString(name);
        command("Ok", Command.OK);
        return screen(RaceSetupCanvas.class);
    }

    /** Chooses a race in the setup with its digit keys and starts it; laps count from 1. */
    public static RaceCanvas race(String name, int type, int track, int opponents, int laps) {
        setup(name);
        // Each row counts from 0, so laps 2 takes one press of 6.
        int[] values = {type, track, opponents, laps - 1};
        // Four presses of 2 bring the cursor up to the Type row from wherever it was left.
        for (int row = 0; row < 4; row++) {
            key(Canvas.KEY_NUM2);
        }
        for (int row = 0; row < 4; row++) {
            // Four presses of 4 take the row back to its lowest value before counting up with 6.
            for (int i = 0; i < 4; i++) {
                key(Canvas.KEY_NUM4);
            }
            for (int i = 0; i < values[row]; i++) {
                key(Canvas.KEY_NUM6);
            }
            key(Canvas.KEY_NUM8);
        }
        key(FIRE);
        RaceCanvas canvas = screen(RaceCanvas.class);
        waitFor("Press Any Key", () -> Boolean.TRUE.equals(get(canvas, "startPending")));
        return canvas;
    }

    /** Passes "Press Any Key" and waits for the start lights to go out. */
    public static void go(RaceCanvas canvas) {
        key(Canvas.KEY_NUM0);
        waitFor("the start lights", () -> Integer.valueOf(-1).equals(get(canvas, "timerSeconds")));
    }

    /** Drives the player just short of the line of that lap, and over it, in a lap of some tenths. */
    public static void crossLine(RaceCanvas canvas, int lap) {
        try {
            // The sleep makes the lap last some tenths, so its time is above zero.
            Thread.sleep(250);
        } catch (InterruptedException e) {
        }
        PlayerCar player = (PlayerCar) get(canvas, "player");
        // Distance counts across laps, e.g. lap 2 of a 1000-long track ends at 2000.
        int line = lap * (int) get(canvas, "trackLength");
        display().keyPressed(Canvas.KEY_NUM2);
        waitFor("lap " + lap, () -> {
            // Jumps only when more than 30 short, landing 5 short, so the car itself drives over
            // the line.
            if (player.distance < line - 30) {
                player.distance = line - 5;
            }
            // Held straight on every poll, so the car never leaves the road and crashes.
            player.setSpin(0);
            // On the last lap currentLap may not pass lapCount, so finished ends the wait.
            return (int) get(canvas, "currentLap") > lap || (boolean) get(canvas, "finished");
        });
        display().keyReleased(Canvas.KEY_NUM2);
    }

    /** Drives every lap of the race, and waits for the FINISH panel to take keys. */
    public static void finish(RaceCanvas canvas) {
        // Both bounds are read again each pass, as the race moves them.
        for (int lap = (int) get(canvas, "currentLap"); lap <= (int) get(canvas, "lapCount"); lap++) {
            crossLine(canvas, lap);
        }
        Thread loop = (Thread) get(canvas, "animThread");
        // The FINISH panel takes keys only after the animation thread has ended.
        waitFor("the race's end", () -> (boolean) get(canvas, "finished") && !loop.isAlive());
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, Condition condition) {
        // 20 s in all, polled every 20 ms. The AssertionError from assertTrue is no Exception, so
        // it passes the catch unchanged.
        long end = System.currentTimeMillis() + 20000;
        try {
            while (!condition.holds()) {
                assertTrue("waited for " + what, System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (Exception e) {
            // Any exception from the condition fails at once, without another try.
            throw new AssertionError(what, e);
        }
    }

    /** Reads a field the game keeps to itself. */
    public static Object get(Object owner, String name) {
        try {
            // getDeclaredField sees only fields of the owner's own class, not inherited ones.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(name, e);
        }
    }
}
