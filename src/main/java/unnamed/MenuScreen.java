package unnamed;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;

/** Forms for menu screens. */
public class MenuScreen implements CommandListener {
    /** Value which corresponds to menuKind variable in order to determine type of menu screen. */
    public final static int MENU_KIND_MAIN = 0, MENU_KIND_OPTIONS = 1;
    /** Value which corresponds to menuKind variable in order to determine type of menu screen (pause menu). */
    public static final int MENU_KIND_PAUSE = 2;

    /** Parent MIDlet. */
    private Fly_RaceS55 game;
    /** Menu list for current screen. */
    public List menuList;
    /** Screen to return when pressing BACK command. */
    private Displayable backScreen;
    /** Current screen type. */
    private int menuKind;

    /**
     * Displays the corresponding form, determined by the second parameter.
     * @param game Parent MIDlet.
     * @param menuKind Indicates which kind of menu is wanted.
     * @param backScreen Screen to return when finished.
     */
    public MenuScreen(Fly_RaceS55 game, int menuKind, Displayable backScreen) {
        this.game = game;
        this.menuKind = menuKind;
        this.backScreen = backScreen;

        switch (menuKind) {
            // main screen
            case MENU_KIND_MAIN:
             // Item order is used by index in commandAction: 0 Start through 5 Exit.
             menuList = new List("Fly_Race", List.IMPLICIT);
             menuList.append("Start", null);
             menuList.append("High Score", null);
             menuList.append("How to Play", null);
             menuList.append("About", null);
             menuList.append("Options", null);
             menuList.append("Exit", null);
             menuList.addCommand(new Command("Exit", Command.BACK, 1));
             break;
            // options screen
            case MENU_KIND_OPTIONS:
             // A MULTIPLE list whose check flags map by position onto game.options: 0 Sound, 1
             // Illumination.
             menuList = new List("Options", List.MULTIPLE);
             menuList.append("Sound", null);
             menuList.append("Illumination", null);
             menuList.addCommand(new Command("Back", Command.BACK, 1));
             break;
            // pause screen
            case MENU_KIND_PAUSE:
             // Item order matches the pause switch in commandAction: 0 return, 1 end, 2 help, 3
             // options.
             menuList = new List( "Fly_Race", List.IMPLICIT);
             menuList.append( "Return to Game", null);
             menuList.append( "End Game", null);
             menuList.append( "How to Play", null);
             menuList.append( "Options", null);
             menuList.addCommand(new Command("Back", Command.BACK, 1));
             break;
        }

        // One listener serves the list and any help or about form it opens, since those forms also
        // set this as their listener.
        menuList.setCommandListener(this);
    }

    /**
     * Run when a command is pressed
     * <br>If the event is a back command the previous screen is shown
     * <br>else the MenuScreen transfers control to the corresponding display
     * @param c Command pressed by the user
     * @param d Displayable which this command was invoked on
     */
    public void commandAction(Command c, Displayable d) {
        // Flags are copied back and saved on every command, Back included, so leaving the screen
        // keeps the choices.
        if (menuKind == MENU_KIND_OPTIONS) {
            menuList.getSelectedFlags(game.options);
            game.saveOptions();
        }

        if (c.getCommandType() == Command.BACK) {
            // BACK on the list itself goes to backScreen. BACK on a help or about form opened from
            // here goes back to this list.
            if (d == menuList) {
                Display.getDisplay(game).setCurrent(backScreen);

                // The main menu is built with a null backScreen, so its back command ends the
                // game.
                if (menuKind == MENU_KIND_MAIN) {
                    Fly_RaceS55.exitGame();
                }
            }
            else {
                Display.getDisplay(game).setCurrent(menuList);
            }

            return;
        }

        switch (menuKind) {
            case MENU_KIND_MAIN:

                switch (menuList.getSelectedIndex()) {
                    case 0: game.showNameForm(); break;
                    case 1: game.showBestLaps(); break;
                    case 2: showHowToPlay(); break;
                    case 3: showAbout(); break;
                    case 4: showSettings(); break;
                    case 5: Fly_RaceS55.exitGame(); break;
                }

                break;
            case MENU_KIND_OPTIONS:

                break;
            case MENU_KIND_PAUSE:

                switch (menuList.getSelectedIndex()) {
                    case 0:
                        // The pause menu's backScreen is where the player returns to resume.
                        Display.getDisplay(game).setCurrent(backScreen);
                        break;
                    case 1:
                        game.showMenu();
                        break;
                    case 2:
                        showHowToPlay();
                        break;
                    case 3:
                        showSettings();
                        break;
                }

                break;
        }
    }

    /**
     * Presents the page with 'How To Play'.
     * @see #commandAction
     */
    private void showHowToPlay() {
        Form helpForm = new Form("How to Play");
        helpForm.append("Before starting you'll see a race setup.\nFirst you should choose the type of race you want. You can choose from \"Race\", \"Knockout\" and \"Tournament\".\nWhen you choose \"Race\" it's just a matter of being fast. When you choose \"Knockout\" you should manage to finish with the first few cars.\nWhen you choose tournament your position is determined by the amount of points you get per lap.\nEach type varies in number of laps. You can also choose your track and the number of opponents.\nThen press any key to start the game. When the trafficlights turn to green, you should increase your speed by pressing 2 on your mobile.\nPress 4 to stear to the left and 6 to stear to the right. Press the right soft key to show the in-game menu.\nWhen you've finished the laps the game is over.");
        helpForm.setCommandListener(this);
        helpForm.addCommand(new Command("Back", Command.BACK, 1));
        Display.getDisplay(game).setCurrent(helpForm);
    }

    /**
     * Presents the 'About' page.
     * @see #commandAction
     */
    private void showAbout() {
        Form aboutForm = new Form( "About" );
        aboutForm.append("Company Brightfield\nVersion: 1.1\nLanguage: en\nInfo: wap.games-portal.example");
        aboutForm.setCommandListener(this);
        aboutForm.addCommand(new Command("Back", Command.BACK, 1));
        Display.getDisplay(game).setCurrent(aboutForm);
    }

    /**
     * Presents the Options menu.
     * @see #commandAction
     */
    private void showSettings() {
        // The new options screen returns to this menu's list on Back, with its checks preset from
        // game.options.
        List soundScreen = new MenuScreen(game, MenuScreen.MENU_KIND_OPTIONS, menuList).menuList;
        soundScreen.setSelectedFlags(game.options);

        Display.getDisplay(game).setCurrent(soundScreen);
    }

}
