/*
 * Shows the race setup menu: four setting rows and a start row, each holding an index into
 * options. Keys move the highlighted row or step the choice in it. Every key that does not start
 * the race then runs applyRules, which locks and forces rows for the knockout and tournament types
 * and repaints. Starting passes the four indexes to the Fly_RaceS55 object. showNotify and
 * hideNotify switch the backlight with the screen.
 */
package unnamed;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.game.Light;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class RaceSetupCanvas extends GameCanvas
{
  private Fly_RaceS55 game;

  /**
   * labels, rowY, rowEnabled and selections are all indexed by row; the last row is the start
   * entry, with a single fixed option.
   */
  private static final String[]  labels = {"Type:","Track:","Opponents:","Laps:","Start!"};
  private static final int[]     rowY   = {23,34,45,56,67};

  /**
   * Each inner array lists one row's choices; selections holds an index into it, not the shown
   * text.
   */
  public static final String[][] options  = { {"Race","Knockout","Tournament"},{"Alps","Desert","City"},{"0","1","2","3"},{"1","2","3","4"},{"Start!"} };

  private int       selectedRow;
  private int[]     selections  = new int[] { 0, 0, 0, 0, 0 };
  private boolean[] rowEnabled  = new boolean[5];

  private Image background;

  //////////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////////////////////

  public RaceSetupCanvas(Fly_RaceS55 game)
  {
    super(false);

    this.game = game;

    try
    {
      // Any exception from setup is printed and the canvas is still built.
      initialize();
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Component Initialization
  //////////////////////////////////////////////////////////////////////////////////////////

  private void initialize() throws Exception
  {
    // Try to load background image

    try
    {
      background = Image.createImage("/images/setuprace.png");
    }
    catch(Exception e)
    {
      e.printStackTrace();
    }

    // Setup

    selectedRow = 0;
    // Defaults are Race, Alps, opponents index 3 ("3") and laps index 0 ("1").
    for(int i=0;i<selections.length;i++) selections[i] = 0;
    selections[2] = 3;
    selections[3] = 0;
    for(int i=0;i<rowEnabled.length;i++) rowEnabled[i] = true;
    System.gc();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Paint Canvas
  //////////////////////////////////////////////////////////////////////////////////////////

  public void paint(Graphics g)
  {
    // Clip

    g.setClip(0,0,getWidth(),getHeight());

    // Clear screen

    g.setColor(0xffffff);
    g.fillRect(0,0,getWidth(),getHeight());

    // Background

    g.setColor(0x8f8f8f);
    // This grey fill, offset by 3 pixels, shows as a shadow behind the light panel and dark
    // outline drawn at 1,1.
    g.fillRect(3,3,getWidth()-4,getHeight()-4);

    g.setColor(0xcfcfcf);
    g.fillRect(1,1,getWidth()-4,getHeight()-4);

    g.setColor(0x2f2f2f);
    g.drawRect(1,1,getWidth()-4,getHeight()-4);

    g.drawImage(background,1,1,Graphics.TOP|Graphics.LEFT);

    // Menu

    g.setColor(0x000000);

    for(int i=0;i<labels.length;i++)
    {
      // The selected row is red and other rows black, but a disabled row is grey either way,
      // because that check comes last.
      if(i == selectedRow)
        g.setColor(0xe00000);
      else
        g.setColor(0x000000);

      if(rowEnabled[i] == false) g.setColor(0x8f8f8f);

      // Setting rows draw the label at x=3 and the value centred at x=66; the start row is bold
      // and right-aligned at x=95.
      if(i < (labels.length-1))
      {
        g.setFont(Font.getFont(Font.FACE_PROPORTIONAL,Font.STYLE_PLAIN,Font.SIZE_SMALL));
        g.drawString(labels[i],3,rowY[i],Graphics.TOP|Graphics.LEFT);
        g.drawString(options[i][selections[i]],66,rowY[i],Graphics.TOP|Graphics.HCENTER);
      }
      else
      {
        g.setFont(Font.getFont(Font.FACE_MONOSPACE,Font.STYLE_BOLD,Font.SIZE_SMALL));
        g.drawString(labels[i],95,rowY[i],Graphics.TOP|Graphics.RIGHT);
      }
    }
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Respond to key presses
  //////////////////////////////////////////////////////////////////////////////////////////

  public void keyPressed(int keyCode)
  {
    // The red key leaves the setup for the menu

    if(keyCode == -12)
    {
      // There is no return here, so the key still falls through the checks below and applyRules
      // repaints.
      game.onSplashDone();
    }

    // Start the race with the current selections

    if(keyCode == -4 || keyCode == getKeyCode(FIRE) || keyCode == KEY_NUM5)
    {
      // Indexes are passed, not labels: opponents "3" arrives as 3, but laps "1" arrives as 0.
      game.startRace(selections[0],selections[1],selections[2],selections[3]);
      return;
    }

    // Respond to user-input

    if(keyCode == getKeyCode(LEFT) || keyCode == KEY_NUM4)
    {
      // Stepping stops at the first and last option; the start row has only one option, so these
      // keys change nothing there.
      if(selections[selectedRow] > 0) selections[selectedRow]--;
    }
    if(keyCode == getKeyCode(RIGHT) || keyCode == KEY_NUM6)
    {
      if(selections[selectedRow] < (options[selectedRow].length-1)) selections[selectedRow]++;
    }
    if(keyCode == getKeyCode(UP) || keyCode == KEY_NUM2)
    {
      if(selectedRow > 0) selectedRow--;
      // Landing on a disabled row jumps further. With Knockout chosen, up from Start hits the
      // disabled Laps row and goes to row 0, and down from row 0 hits Track and goes to Start.
      if(rowEnabled[selectedRow] == false) selectedRow = 0;
    }
    if(keyCode == getKeyCode(DOWN) || keyCode == KEY_NUM8)
    {
      if(selectedRow < (labels.length-1)) selectedRow++;
      if(rowEnabled[selectedRow] == false) selectedRow = labels.length-1;
    }

    // Apply specified validation rules
    applyRules();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Apply validation rules for each menu item
  //////////////////////////////////////////////////////////////////////////////////////////

  public void applyRules()
  {
    // RULE: If race type is "Race" all options are allowed.

    if(selections[0] == 0)
    {
      // Switching back to Race re-enables the rows but keeps the values the other types forced.
      rowEnabled[1] = true;
      rowEnabled[2] = true;
      rowEnabled[3] = true;
      rowEnabled[4] = true;
    }

    // RULE: If race type is "Knockout" or "Tournament", Track = "Alps", Opponents = 3, and Laps is fixed by the race type.

    if(selections[0] > 0)
    {
      rowEnabled[1] = false;
      rowEnabled[2] = false;
      rowEnabled[3] = false;
      rowEnabled[4] = true;

      selections[1] = 0;
      selections[2] = 3;
      // Knockout forces laps index 2 ("3") and Tournament forces index 3 ("4").
      if(selections[0] == 1) selections[3] = 2;
      if(selections[0] == 2) selections[3] = 3;
    }

    // Repaint, and try to free memory
    repaint();
    System.gc();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Turn light on if required
  //////////////////////////////////////////////////////////////////////////////////////////

  public void showNotify()
  {
    if(game.isIlluminationOn()) Light.setLightOn();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Turn light off if we're leaving the application
  //////////////////////////////////////////////////////////////////////////////////////////

  public void hideNotify()
  {
    // The light goes off only when the displayed screen is not a Canvas, so moving to another
    // canvas keeps it on.
    if((Display.getDisplay(game).getCurrent() instanceof Canvas) == false)
     Light.setLightOff();
  }
}
