/*
 * Models the player's car. Input handlers set pedal and call setSteer, and each update moves the
 * car along the looping track, changes speed one step at a time and builds up sideways spin, which
 * slows and finally crashes the car. setHeading turns heading changes into spin. RaceCanvas reads
 * the public speed, spin, position, heading and visualTurn values. A positive pauseTimer freezes
 * the car.
 */
package unnamed;

import javax.microedition.lcdui.Image;

public class PlayerCar
{
  // States
  public static int STATE_IDLE                = 0;
  public static int STATE_ACTIVE              = 1;

  // Pedals, turns and values
  public static int PEDAL_NONE                = 0;
  public static int PEDAL_GAS                 = 1;
  public static int PEDAL_BRAKE               = 2;
  public static int FRAME_COUNT               = 13;
  public static int TRAIL_COUNT               = 5;
  public static int TURN_NONE                 = 0;
  public static int TURN_LEFT                 = 1;
  public static int TURN_RIGHT                = 2;
  public static int HEADING_STEP              = 3;
  public static int SPIN_STEP                 = 2;
  public static int STEER_LIMIT               = 40;
  public static int STEP_DELAY                = 1;

  /**
   * Values of crashTimer below this count as sliding in isSliding.
   */
  private static int SLIDE_LIMIT              = 5;

  // Variables
  private int centerX                         = 0;
  private int screenHeight                    = 0;

  private int brakeTimer                      = 0;
  private int boostTimer                      = 0;
  private int shakeTimer                      = 0;

  /**
   * Counts consecutive steering updates, clamped to plus or minus STEER_LIMIT. It returns to 0
   * when steering stops or setSteer is called.
   */
  private int steerOffset                     = 0;

  private int state;
  public  int speed;
  public  int pedal;
  private int pedalCounter;
  private int steerInput;

  public  int spin;

  public  int trackLength;
  public  int position;
  public  int heading;

  private RaceCanvas gameCanvas;
  private Image[] carImages                   = new Image[3];
  private Image[] crashImages                 = new Image[3];
  private Image[] frameImages                 = new Image[FRAME_COUNT];
  private Image[] effectImages                = new Image[TRAIL_COUNT];

  private int animFrame                       = 0;
  public  int visualTurn                      = 0;

  private boolean crashed;
  private int crashTimer;

  public  int distance;

  private int pauseTimer                      = 0;

  //////////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////////////////////

  public PlayerCar(RaceCanvas gameCanvas)
  {
    this.gameCanvas = gameCanvas;

    reset();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Reset variables for a new game
  //////////////////////////////////////////////////////////////////////////////////////////

  public void reset()
  {
    centerX                   = gameCanvas.getWidth()/2;
    screenHeight              = gameCanvas.getHeight();

    brakeTimer                = 0;

    state                     = STATE_IDLE;
    pedal                     = PEDAL_NONE;
    steerInput                = TURN_NONE;
    pedalCounter              = 0;
    speed                     = 0;
    // From the constructor, where trackLength is still 0, this gives -30 until placeAt runs.
    position                  = trackLength-30;

    heading                   = 360;

    animFrame                 = 0;
    visualTurn                = 0;

    spin                      = 0;

    steerOffset               = 0;

    crashed                   = false;

    pauseTimer                = 0;
  }

  // Used to place car in grid formation for the start of a race.
  public void placeAt(int offset)
  {
    // Uses the same pair layout as the opponents: offsets 0 and 1 share trackLength-15, with even
    // offsets at spin -20 and odd ones at 20.
    position = trackLength-(offset/2+1)*15;
    if(position >= trackLength) position -= trackLength;
    distance = -(offset/2+1)*15;

    // Rear (alternate sides)
    if((offset%2) == 0)
      spin = -20;
    else
      spin = 20;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Returns true if car is currently sliding
  //////////////////////////////////////////////////////////////////////////////////////////

  public boolean isSliding()
  {
    if(crashed == true)
    {
      // crashTimer cycles through 0 to 10 while crashed, so sliding is reported for values 0 to 4,
      // five of every eleven updates.
      if(crashTimer < SLIDE_LIMIT) return true;
    }

    return false;
  }

  public void setSpin(int n)
  {
    spin = n;

    // A spin of 0 is the only shown way to clear a crash.
    if(spin == 0) crashed = false;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Update state
  //////////////////////////////////////////////////////////////////////////////////////////

  public synchronized void update()
  {
    // Decrement pause timer if one is active and return

    if(pauseTimer > 0)
    {
      // Each paused update forces speed to 0 and changes nothing else.
      pauseTimer--;
      speed = 0;
      return;
    }

    // Update position (depending upon state)

    if(state != STATE_IDLE)
    {
      if(state == STATE_ACTIVE)
      {
        position  += speed;
        distance += speed;
        if(position >= trackLength) position -= trackLength;
      }
    }

    // Accelerating
    if(pedal == PEDAL_GAS)
    {
      // With STEP_DELAY 1, speed changes every second update while a pedal is held: up to 12
      // (FRAME_COUNT-1) on gas, down to 0 on brake. With no pedal, speed is left alone.
      if((++pedalCounter) > STEP_DELAY)
      {
        pedalCounter = 0;
        speed += 1;
        if(speed > (FRAME_COUNT-1)) speed = FRAME_COUNT-1;
      }
    }

    // Slowing down
    if(pedal == PEDAL_BRAKE)
    {
      if((++pedalCounter) > STEP_DELAY)
      {
        pedalCounter = 0;
        speed -= 1;
        if(speed < 0) speed = 0;
      }
    }

    // Update visual steering
    if(steerInput == TURN_NONE) steerOffset = 0;
    // Steering acts only while moving. Left stores visualTurn 2 and right stores 1, and animFrame
    // climbs to 2 and stays there until steering stops.
    if(steerInput == TURN_LEFT && speed > 0)
    {
      spin -= SPIN_STEP;
      heading += HEADING_STEP;
      visualTurn = TURN_LEFT+1;
      if(++animFrame >= 3) animFrame = 2;
      steerOffset--;
      if(steerOffset < -STEER_LIMIT) steerOffset = -STEER_LIMIT;
    }
    if(steerInput == TURN_RIGHT && speed > 0)
    {
      spin += SPIN_STEP;
      heading -= HEADING_STEP;
      visualTurn = TURN_RIGHT-1;
      if(++animFrame >= 3) animFrame = 2;
      steerOffset++;
      if(steerOffset > STEER_LIMIT) steerOffset = STEER_LIMIT;
    }
    if(heading < 0) heading += 360;
    if(heading >= 360) heading -= 360;
    // Doubled spin above 90 (magnitude 46 or more) drops speed to 1. Above 110, the car stops, is
    // marked crashed and has spin pinned at 70 or -70. For example, spin 56 doubles to 112, so it
    // becomes 70 and stays crashed on later updates until setSpin(0).
    if(Math.abs(spin*2) > ((120-30))) speed = 1;
    if(Math.abs(spin*2) > ((120-10)))
    {
      speed = 0;
      crashed = true;
      if(spin < 0) spin = -120/2-10;
      if(spin > 0) spin = 120/2+10;
    }
    // While crashed, this cycles crashTimer 1 to 10 and then back to 0 for isSliding.
    if(crashed) if((++crashTimer) > 10) crashTimer = 0;
    if(steerInput == TURN_NONE)
    {
      animFrame = 0;
      visualTurn = TURN_NONE;
    }

    // Update brake-related timers and state
    if(speed == 0)
    {
      // An idle car is not moved on the next update.
      state = STATE_IDLE;
      brakeTimer = 0;
    }
    else
    {
      state = STATE_ACTIVE;
    }
  }

  public void setSpeed(int n)
  {
    speed = n;
    if(speed < 0) speed = 0;
  }

  public void setSteer(int n)
  {
    // A new steering input restarts the steering counter.
    steerOffset = 0;
    steerInput = n;
  }

  public void setHeading(int n)
  {
    // Spin changes by 5/4 of the heading change. A difference of 300 or more means heading wrapped
    // past 0/360, so 450 (360*5/4) cancels the wrap. Example: heading 358 to 2 subtracts 356*5/4 =
    // 445 and then adds 450, a net of +5, the same as a 4-degree step.
    if(heading > n) spin -= (heading-n)*5/4;
    if((heading-n) >= 300) spin += 450;

    if(heading < n) spin += (n-heading)*5/4;
    if((n-heading) >= 300) spin -= 450;

    heading = n;
  }
}
