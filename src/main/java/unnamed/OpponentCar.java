/*
 * Simulates one computer-driven car on a looping track. Each update call moves it forward and
 * speeds it up or slows it down, depending on what RaceCanvas.segmentAt reports under and just
 * ahead of the car. It also swings its sideways spin from one side to the other on random timers.
 * The owning RaceCanvas reads and writes public fields such as speed, spin, position and distance
 * directly. trackLength must be set before reset or placeAt for position to land on the track.
 */
package unnamed;

public class OpponentCar
{
  // States
  public static int STATE_IDLE                = 0;
  public static int STATE_ACTIVE              = 1;

  // Lanes and values
  public static int DIRECTION_NONE            = 0;
  /**
   * These are the values of laneState: open lets the car accelerate and blocked makes it brake.
   * laneState starts at DIRECTION_NONE, which triggers neither.
   */
  public static int STATE_OPEN                = 1;
  public static int STATE_BLOCKED             = 2;
  public static int FRAME_COUNT               = 13;
  public static int LANE_COUNT                = 5;
  public static int TURN_NONE                 = 0;
  public static int TURN_LEFT                 = 1;
  public static int TURN_RIGHT                = 2;
  public static int HEADING_STEP              = 3;
  public static int SPIN_STEP                 = 4;
  public static int STEP_DELAY                = 2;

  private static int MIN_SPEED                = 5;

  // Variables
  private int centerX                         = 0;
  private int screenHeight                    = 0;

  private int turnTimer                       = 0;
  private int idleTimer                       = 0;
  private int spinTimer                       = 0;

  private int moveState;
  public  int speed;
  private int laneState;
  private int stepCounter;
  private int turnState;

  public  int spin;

  public  int trackLength;
  public  int position;
  private int heading;

  private RaceCanvas game;

  private int turning                         = 0;

  private boolean crashed;
  private int crashTimer;

  /**
   * Slot number from the constructor; it raises this car's top speed by one per slot.
   */
  private int laneIndex;
  /**
   * Unwrapped total of movement, unlike position, which wraps at trackLength; it starts negative
   * after placeAt.
   */
  public  int distance;

  public  boolean racing;
  public  boolean retired;

  private int decisionTimer                   = 0;
  private int reactionTimer                   = 0;

  public  int raceProgress;

  //////////////////////////////////////////////////////////////////////////////////////////
  // Constructor
  //////////////////////////////////////////////////////////////////////////////////////////

  public OpponentCar(RaceCanvas game, int slotNo)
  {
    this.game = game;
    laneIndex = slotNo;

    reset();
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Reset variables for a new game
  //////////////////////////////////////////////////////////////////////////////////////////

  public void reset()
  {
    centerX                   = game.getWidth()/2;
    screenHeight              = game.getHeight();

    turnTimer                 = 0;

    moveState                 = STATE_ACTIVE;
    laneState                 = DIRECTION_NONE;
    turnState                 = TURN_NONE;
    stepCounter               = 0;
    speed                     = 0;
    // When reset runs from the constructor, trackLength is still 0, so position starts at -60
    // until placeAt or a later reset runs.
    position                  = trackLength-60;

    heading                   = 360;

    turning                   = 0;

    spin                      = 0;

    crashed                   = false;
    racing                    = false;
    retired                   = false;

    // Allows 20 to 39 updates before the first steering decision.
    decisionTimer             = Math.abs(RaceCanvas.random.nextInt()%20)+20;
  }

  // Used to place car in grid formation for the start of a race.
  public void placeAt(int offset)
  {
    // Cars go in pairs: offsets 0 and 1 both land at trackLength-15 with distance -15, and offsets
    // 2 and 3 at trackLength-30. The even offset of each pair gets spin -20 and the odd one spin
    // 20.
    position = trackLength-(offset/2+1)*15;
    if(position >= trackLength) position -= trackLength;
    distance = -(offset/2+1)*15;

    // Rear (alternate sides)
    if((offset%2) == 0)
      spin = -20;
    else
      spin = 20;
  }

  public void setSpeed(int n)
  {
    speed = n;
    if(speed < 0) speed = 0;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Marks the car as retired
  //////////////////////////////////////////////////////////////////////////////////////////

  public void retire()
  {
    retired = true;
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Update state
  //////////////////////////////////////////////////////////////////////////////////////////

  public void update()
  {
    // Initial reaction delay

    if(reactionTimer > 0)
    {
      // While reactionTimer is positive, each call only counts it down and the car does nothing
      // else.
      reactionTimer--;
      return;
    }

    // Update position (depending upon state)

    if(moveState != STATE_IDLE)
    {
      if(moveState == STATE_ACTIVE)
      {
        position  += speed;
        distance += speed;
        if(position >= trackLength) position -= trackLength;
      }
    }

    // Check for roadblocks

    if(game.segmentAt(position) == 0) laneState = STATE_OPEN;
    // This runs after the open test, so a blocked segment 20 units ahead at speeds above 6
    // overrides an open one underfoot. If neither test holds, laneState keeps its last value.
    if(game.segmentAt(position+20) != 0 && speed > 6) laneState = STATE_BLOCKED;

    // Accelerating
    if(laneState == STATE_OPEN)
    {
      // stepCounter is shared by both branches and must exceed STEP_DELAY, so speed changes on
      // every third update.
      if((++stepCounter) > STEP_DELAY)
      {
        stepCounter = 0;
        speed += 1;
        // The cap FRAME_COUNT-3-(2-laneIndex) equals 8 plus the slot number, so slot 0 tops out at
        // 8 and slot 4 at 12.
        if(speed > (FRAME_COUNT-3-(2-laneIndex))) speed = FRAME_COUNT-3-(2-laneIndex);
      }
    }

    // Slowing down
    if(laneState == STATE_BLOCKED)
    {
      if((++stepCounter) > STEP_DELAY)
      {
        stepCounter = 0;
        speed -= 1;
        if(speed < 4) speed = 4;
      }
    }

    // Make decisions

    if(turnState == TURN_NONE && (--decisionTimer) < 0)
    {
      // The turn heads back across: positive spin starts TURN_LEFT, which lowers spin, and
      // negative spin starts TURN_RIGHT. With spin exactly 0, no turn starts.
      if(spin > 0) turnState = TURN_LEFT;
      if(spin < 0) turnState = TURN_RIGHT;
    }
    // Once spin passes 38 either way, the turn ends and a new wait of 10 to 39 updates begins.
    if(spin > ((120-40)/2-2) && turnState != TURN_NONE)
    {
      decisionTimer = Math.abs(RaceCanvas.random.nextInt()%30)+10;
      turnState = TURN_NONE;
    }
    if(spin < -((120-40)/2-2) && turnState != TURN_NONE)
    {
      decisionTimer = Math.abs(RaceCanvas.random.nextInt()%30)+10;
      turnState = TURN_NONE;
    }

    // Update visual steering
    if(turnState == TURN_LEFT && speed > 0)
    {
      spin -= SPIN_STEP;
      heading += HEADING_STEP;
      turning = TURN_LEFT;
    }
    if(turnState == TURN_RIGHT && speed > 0)
    {
      spin += SPIN_STEP;
      heading -= HEADING_STEP;
      turning = 1;
    }
    if(heading < 0) heading += 360;
    if(heading >= 360) heading -= 360;
    // Doubled spin above 90 (magnitude 46 or more) cuts speed to 1. Above 120 (magnitude 61 or
    // more), the car stops and is marked crashed.
    if(Math.abs(spin*2) > ((120-30))) speed = 1;
    if(Math.abs(spin*2) > ((120)))
    {
      speed = 0;
      crashed = true;
    }
    // While crashed, crashTimer runs 1 to 10 and then drops back to 0.
    if(crashed) if((++crashTimer) > 10) crashTimer = 0;
    if(turnState == TURN_NONE)
    {
      turning = TURN_NONE;
    }

    // Update brake-related timers and state
    if(speed == 0)
    {
      // An idle car is not moved on the next update, though acceleration can still raise its speed
      // and make it active again.
      moveState = STATE_IDLE;
      turnTimer = 0;
    }
    else
    {
      moveState = STATE_ACTIVE;
    }
  }
}
