/*
 * The game's main program: once the splash ends it shows the main menu, takes the player's name,
 * then the race setup, and starts races on the race canvas. When a race ends, the race code calls
 * onRaceFinished, which keeps the best lap for each level and shows it on the inner result canvas.
 * Best times and names are saved as one record in the "scores" store, and the three option flags
 * as one byte each in the "options" store. The static instance, set in the constructor, is shared
 * by the result canvas, the other screens and exitGame. The MIDI players are created once and
 * played only while option 0 is on.
 */
package com.dralelio.mobile.Fly_RaceS55;

import com.siemens.mp.game.Light;
import com.siemens.mp.media.Manager;
import com.siemens.mp.media.MediaException;
import com.siemens.mp.media.Player;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import unnamed.MenuScreen;
import unnamed.RaceCanvas;
import unnamed.RaceSetupCanvas;
import unnamed.SplashMidlet;

/**
 * <FONT COLOR="#008000">Racing game for Siemens S55. This is the main class.</FONT>
 */
public class Fly_RaceS55 extends SplashMidlet implements CommandListener {

    /**
     * Assigned in the constructor and read by ResultCanvas.showNotify and exitGame; exitGame sets
     * it back to null.
     */
    public static Fly_RaceS55 instance;

    /**
     * The list built by a main-kind MenuScreen; showMenu always returns to it.
     */
    private Displayable menuDisplay;
    private RaceSetupCanvas raceSetup;
    private RaceCanvas raceCanvas;

    // results
    private int bestTimes[] = new int[3];
    /**
     * Player names kept index for index with bestTimes and saved with them; a slot whose time is 0
     * has no name.
     */
    private String[] bestNames = new String[3];
    /**
     * Level, race time and best lap of the last race, set by onRaceFinished and drawn by
     * ResultCanvas when it shows the race status.
     */
    private int level;
    private int raceTime;
    private int bestLap = 0;

    /**
     * Opened and closed again around each read in the constructor and each write in saveScore.
     */
    private RecordStore scoresStore = null;
    /**
     * Filled from the name form and saved as the first field of the scores record.
     */
    public String playerName;

    // game options
    public boolean options[] = new boolean[3];

    /** Player that gets loaded with the start sound. */
    public Player startSound;
    /** Player that gets loaded with the finish sound. */
    public Player finishSound;
    /** Player that gets loaded with the crash sound. */
    public Player boomSound;

    /** Canvas that shows the race result or the best laps. */
    private ResultCanvas resultCanvas = new ResultCanvas();

    /** Canvas that shows the race result or the best laps. */
    private class ResultCanvas extends Canvas {
        /**
         * True draws the best laps table, false draws the result of the last race.
         */
        private boolean showingBest = true;
        /**
         * Both commands are of type BACK, so commandAction tells them apart only by the label
         * "Ok".
         */
        private Command okCommand = new Command("Ok", Command.BACK, 1),
                        backCommand = new Command("Back", Command.BACK, 1);

        public void paint(Graphics g) {
            g.setColor(0xFFFFFF); // draw white background
            g.fillRect(0, 0, getWidth(), getHeight());

            g.setColor(0x000000);
            g.setClip(0, 0, getWidth(), getHeight());

            g.setColor(0xFFFFFF);
            g.fillRect(0, 0, getWidth(), getHeight());
            g.setColor(0x8F8F8F);
            // The grey fill is offset by 2 pixels under the lighter panel and its dark border,
            // which leaves a shadow along the right and bottom edges.
            g.fillRect(4, 4, getWidth() - 4, getHeight() - 4);
            g.setColor(0xCFCFCF);
            g.fillRect(2, 2, getWidth() - 4, getHeight() - 4);
            g.setColor(0x2F2F2F);
            g.drawRect(2, 2, getWidth() - 4, getHeight() - 4);

            g.setColor(0);

            if (showingBest) {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("-- Best Laps --", getWidth()/2, 4, Graphics.TOP|Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));

                // One row pair per level, 20 pixels apart: label and time at y = 17 + i*20, name
                // 10 pixels lower. For example, level 2 draws at 57 and 67.
                for (int i = 0; i < bestTimes.length; i++) {
                    g.drawString(RaceSetupCanvas.options[1][i], 5, 17+i*20, Graphics.TOP|Graphics.LEFT);

                    // A time of 0 means no record yet for that level.
                    if (bestTimes[i] > 0) {
                        g.drawString(raceCanvas.formatTime(bestTimes[i]), getWidth()-5, 17+i*20, Graphics.TOP|Graphics.RIGHT);
                        g.drawString(bestNames[i], getWidth()/2, 27+i*20, Graphics.TOP|Graphics.HCENTER);
                    }
                    else {
                        g.drawString("-:--.-", getWidth()-5, 17+i*20, Graphics.TOP|Graphics.RIGHT);
                        g.drawString("(nobody)", getWidth()/2, 27+i*20, Graphics.TOP|Graphics.HCENTER);
                    }
                }
            }
            else {
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
                g.drawString("Level   " + RaceSetupCanvas.options[1][level] +" ",
                        getWidth()/2, 7, Graphics.TOP|Graphics.HCENTER);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
                g.drawString("Race Time", 5, 30, Graphics.TOP|Graphics.LEFT);
                g.drawString(raceCanvas.formatTime(raceTime), getWidth()-5, 30, Graphics.TOP|Graphics.RIGHT);
                g.drawString("Best Lap", 5, 44, Graphics.TOP|Graphics.LEFT);
                g.drawString(raceCanvas.formatTime( bestLap), getWidth()-5, 44, Graphics.TOP|Graphics.RIGHT);
                g.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM));

                // An equal value marks a new or tied record, because onRaceFinished has already
                // saved bestLap into bestTimes[level] whenever it was better.
                if (bestLap == bestTimes[level]) {
                    g.drawString("Best Result!", getWidth()/2, 62, Graphics.TOP|Graphics.HCENTER);
                }
            }

        }

        /**
         * Both commands are removed before one is added, so the canvas holds exactly one of them
         * whichever mode it was in before.
         */
        public void showBestLaps() {
            showingBest = true;

            try {
                removeCommand(okCommand);
            }
            catch (Exception e) {}

            try {
                removeCommand(backCommand);
            }
            catch (Exception e) {}

            addCommand(backCommand);
        }

        /**
         * Switches to the last race result with the "Ok" command, which commandAction turns into
         * the best laps table.
         */
        public void showRaceStatus() {
            showingBest = false;

            try {
                removeCommand(okCommand);
            }
            catch (Exception e) {}

            try {
                removeCommand(backCommand);
            }
            catch (Exception e) {}

            addCommand(okCommand);
        }

        /**
         * The backlight is switched on only when the illumination option is set, and hideNotify
         * switches it off again.
         */
        public void showNotify() {
            if (instance.isIlluminationOn()) {
                Light.setLightOn();
            }
        }

        public void hideNotify() {
            Light.setLightOff();
        }

    }

    /** Creates a new instance of Fly_Race */
    public Fly_RaceS55() {
        // Splash with a 3000 delay over the two frame images.
        super(3000, new String[] {"/logo.png", "/splash_light.png"});

        System.gc();

        // Set before the screens are built, because RaceSetupCanvas receives it.
        instance = this;
        menuDisplay = new MenuScreen(this, MenuScreen.MENU_KIND_MAIN, null).menuList;

        raceSetup = new RaceSetupCanvas(instance);
        raceCanvas = new RaceCanvas(this);
        playerName = "";

        // Defaults that stay in place when the store is empty or cannot be read.
        for (int i = 0; i < bestTimes.length; i++) {
            bestTimes[i] = 0;
            bestNames[i] = "";
        }

        try {
            scoresStore = RecordStore.openRecordStore("scores", true);

            // The record layout is the UTF player name, then an int time and a UTF name for each
            // level. Only record 1 is read, matching what saveScore writes.
            if (scoresStore.getNumRecords() > 0) {
                ByteArrayInputStream inputStream = null;
                DataInputStream dataInputStream = null;

                byte[] bRecord;
                bRecord = scoresStore.getRecord(1);
                inputStream = new ByteArrayInputStream(bRecord);
                dataInputStream = new DataInputStream(inputStream);
                playerName = dataInputStream.readUTF();

                for (int i = 0; i < bestTimes.length; i++) {
                    this.bestTimes[i] = dataInputStream.readInt();
                    this.bestNames[i] = dataInputStream.readUTF();
                }

                dataInputStream.close();
                inputStream.close();
            }

            scoresStore.closeRecordStore();
        }
        catch (Exception e) { System.out.println("Error RS"); }

        // Must run before any screen reads options, since it may replace the options array.
        loadOptions();
        resultCanvas.setCommandListener(this);

        // load midi sounds
        try {
            // Each player is created, prefetched and realized in turn. If one fails, the players
            // after it are left null.
            startSound = Manager.createPlayer("sounds/start.mid");
            startSound.prefetch();
            startSound.realize();
            finishSound = Manager.createPlayer("sounds/finish.mid");
            finishSound.prefetch();
            finishSound.realize();
            boomSound = Manager.createPlayer("sounds/boom.mid");
            boomSound.prefetch();
            boomSound.realize();
        }
        catch (Exception e) {
            System.out.println(e.toString());
        }

        System.gc();
    }

    /**
     * Saves the score.
     * @param levelIndex Index of the track.
     * @param lap Time that has been set.
     */
    public void saveScore(int levelIndex, int lap) {
        // Updates memory first, then rewrites the whole record. The caller decides whether the lap
        // is a new best.
        bestTimes[levelIndex] = lap;
        bestNames[levelIndex] = playerName;

        try {
            scoresStore = RecordStore.openRecordStore("scores", true);

            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(outputStream);
            byte[] bRecord = null;

            dataOutputStream.writeUTF(playerName);

            for (int i = 0; i < bestTimes.length; i++) {
                dataOutputStream.writeInt(bestTimes[i]);
                dataOutputStream.writeUTF(bestNames[i]);
            }

            bRecord = outputStream.toByteArray();
            dataOutputStream.close();
            outputStream.close();

            // The first save adds the record, which gets id 1 in a new store. Later saves
            // overwrite record 1.
            if (scoresStore.getNumRecords() > 0) {
                scoresStore.setRecord(1, bRecord, 0, bRecord.length);
            }
            else {
                scoresStore.addRecord(bRecord, 0, bRecord.length);
            }

            scoresStore.closeRecordStore();
        }
        catch (Exception e) { System.out.println(e.toString()); }
    }

    /** Presents the race. */
    public void startRace(int type, int level, int opponents, int laps) {
        raceCanvas.startRace(type, level, opponents, laps);
        Display.getDisplay(instance).setCurrent(raceCanvas);
    }

    /** Runs after splash is finished. */
    public void onSplashDone() {
        showMenu();
    }

    /**
     * Gets the game ready to receive input again, after finishing a race.
     * Displays the race result.
     * @param levelIndex Index of the track.
     * @param raceTime Race time that has been set.
     * @param bestLap Best lap that has been reached.
     * @param gameover Whether player have finished the laps.
     */
    public void onRaceFinished(int levelIndex, int raceTime, int bestLap, boolean gameover) {
        // Kept in fields so ResultCanvas.paint can draw them later.
        this.level = levelIndex;
        this.raceTime = raceTime;
        this.bestLap = bestLap;

        // Lower is better, and 0 marks an empty slot. For example: stored 0 with lap 5200 saves;
        // stored 5000 with lap 4800 saves; stored 5000 with lap 5200 does not.
        if (bestLap < bestTimes[levelIndex] || bestTimes[levelIndex] == 0) {
            saveScore(levelIndex, bestLap);
        }

        // When gameover is false, a better lap is still saved but the current screen stays.
        if (gameover) {
            resultCanvas.showRaceStatus();
            Display.getDisplay(this).setCurrent(resultCanvas);
        }
    }

    // inherited from MIDlet
    /** Run at pause application or turn off midlet */
    public void pauseApp() {}

    /** Nothing to release. */
    public void destroyApp(boolean unconditional) {}

    /** Quits the game. */
    public static void exitGame() {
        // destroyApp does nothing here, so this just ends the MIDlet and clears the shared
        // reference.
        instance.destroyApp(true);
        instance.notifyDestroyed();
        instance = null;
    }

    public void commandAction(Command c, Displayable d) {
        // screen there's race times or best laps
        if (c.getCommandType() == Command.BACK) {
            // "Ok" on the race result leads to the best laps table. Any other BACK command, from
            // the table or the name form, returns to the main menu.
            if (c.getLabel().equals("Ok")) {
                resultCanvas.showBestLaps();
                Display.getDisplay(this).setCurrent(resultCanvas);
            }
            else {
                showMenu();
            }
        }
        // name form
        else {
            // Only the name form's OK command reaches here; its text field is the form's first
            // item, as built in showNameForm.
            playerName = ((TextField)((Form)d).get(0)).getString();

            Display.getDisplay(this).setCurrent(raceSetup);
        }
    }

    /** Returns if turned on the music. */
    public boolean isSoundOn() {
        // Flag 0 is sound and flag 1 is illumination; flag 2 is loaded and saved but not read in
        // this class.
        return options[0];
    }

    /** Returns if turned on the illumination. */
    public boolean isIlluminationOn() {
        return options[1];
    }

    /** Presents the start menu. */
    public void showMenu() {
        Display.getDisplay(this).setCurrent(menuDisplay);
    }

    /** Presents the best laps screen. */
    public void showBestLaps() {
        resultCanvas.showBestLaps();
        Display.getDisplay(this).setCurrent(resultCanvas);
    }

    /** Presents the form for player's name. */
    public void showNameForm() {
        Form form = new Form("Your name");
        // Prefilled with the last name and limited to 12 characters.
        TextField textField = new TextField( "Please enter your name", playerName, 12, TextField.ANY);
        form.append(textField);
        form.addCommand(new Command("Ok", Command.OK, 1));
        form.addCommand(new Command("Back", Command.BACK, 2));
        form.setCommandListener(this);
        Display.getDisplay(this).setCurrent(form);
    }

    /** Loads options from storage. */
    public void loadOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("options",true);

            try {
                // The record holds three bytes, where 1 means on and anything else means off.
                byte[] optionsData = rs.getRecord(1);

                for (int i = 0; i < 3; i++) {
                    options[i] = (optionsData[i] == 1);
                }
            }
            catch (InvalidRecordIDException e) {
                // No record yet means a first run, so every option starts on.
                options = new boolean[] {true, true, true};
            }

            rs.closeRecordStore();
        }
        catch(RecordStoreException e) { System.out.println("RS excption: " + e); }
    }

    /** Saves game options to storage. */
    public void saveOptions() {
        try {
            RecordStore rs = RecordStore.openRecordStore("options",true);

            byte[] optionsData = new byte[3];

            for (int i = 0; i < 3; i++) {
                if (options[i]) {
                    optionsData[i] = 1;
                }
                else {
                    optionsData[i] = 0;
                }
            }

            // On the first save, record 1 does not exist, so setRecord throws and addRecord
            // creates it.
            try {
                rs.setRecord(1, optionsData, 0, optionsData.length);
            }
            catch (InvalidRecordIDException e) {
                rs.addRecord(optionsData, 0, optionsData.length);
            }

            rs.closeRecordStore();
        }
        catch(RecordStoreException e) { System.out.println("RS excption: " + e); }
    }

    /**
     * Plays the specified sound, if sound is turned on.
     * @param sound Sound to be played
     * @see #isSoundOn
     */
    public void playSound(Player sound) {
        // When sound is off, the call does nothing and the player is not started.
        if (!isSoundOn()) { return; }

        try { sound.start();}
        catch (MediaException e) {
            System.out.println("Media Exception :" + e.getMessage());
        }
    }

    /**
     * Stops the specified sound.
     * @param sound Sound to be stopped
     */
    public void stopSound(Player sound) {
        // Stops the player whatever the sound option is.
        try { sound.stop(); }
        catch (MediaException e) {
            System.out.println("Media Excep :" + e.getMessage());
        }
    }
}
