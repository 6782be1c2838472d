/*
 * Integer trigonometry on whole-degree angles, using lookup tables scaled by 1000. sin and cos
 * fold any angle from 0 to 360 onto the first-quadrant sine table, and rotateX scales their
 * product back down. atan2 searches the tangent table and then moves the angle into its quadrant.
 */
package unnamed;

public class TrigMath
{
  private static final int[] SINE_TABLE =
  {
      // FP sine lookup table.
      0,17,35,52,70,87,105,122,139,156,174,191,208,225,242,259,276,292,309,326,342,358,375,391,
      407,423,438,454,469,485,500,515,530,545,559,574,588,602,616,629,643,656,669,682,695,707,
      719,731,743,755,766,777,788,799,809,819,829,839,848,857,866,875,883,891,899,906,914,921,
      927,934,940,946,951,956,961,966,970,974,978,982,985,988,990,993,995,996,998,999,999,1000,
      1000
  };

  private static final int[] TAN_TABLE =
  {
      // FP tangent lookup table.
      0,17,35,52,70,87,105,123,141,158,176,194,213,231,249,268,287,306,325,
      344,364,384,404,424,445,466,488,510,532,554,577,601,625,649,675,700,727,754,781,810,839,869,
      900,933,966,1000,1036,1072,1111,1150,1192,1235,1280,1327,1376,1428,1483,1540,1600,1664,1732,
      1804,1881,1963,2050,2145,2246,2356,2475,2605,2747,2904,3078,3271,3487,3732,4011,4331,4705,
      5145,5671,6314,7115,8144,9514,11430,14301,19081,28636,57290
  };

  //////////////////////////////////////////////////////////////////////////////////////////
  // Returns sine of the passed integer angle
  //////////////////////////////////////////////////////////////////////////////////////////

  public static int sin(int ang)
  {
    // Angles must lie from 0 to 360 to keep the indexes in range; for example, sin(200) returns
    // -SINE_TABLE[20].
    if(ang >= 0 && ang <= 90) return SINE_TABLE[ang];
    if(ang > 90 && ang <= 180) return SINE_TABLE[180-ang];
    if(ang > 180 && ang <= 270) return -SINE_TABLE[ang-180];
    return -SINE_TABLE[360-ang];
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Returns cosine of the passed integer angle
  //////////////////////////////////////////////////////////////////////////////////////////

  public static int cos(int ang)
  {
    // Reads the sine table from the other end; for example, cos(300) returns SINE_TABLE[30].
    if(ang >= 0 && ang <= 90) return SINE_TABLE[90-ang];
    if(ang > 90 && ang <= 180) return -SINE_TABLE[ang-90];
    if(ang > 180 && ang <= 270) return -SINE_TABLE[270-ang];
    return SINE_TABLE[ang-270];
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Returns the x-coordinate of the supplied point rotated by the specified integer angle
  //////////////////////////////////////////////////////////////////////////////////////////

  public static int rotateX(int x, int y, int ang)
  {
    // Both products carry the 1000 scale, so dividing by 1000 returns to plain units, truncated
    // toward zero.
    return((x*cos(ang)-y*sin(ang))/1000);
  }

  //////////////////////////////////////////////////////////////////////////////////////////
  // Returns the angle using an arc-tangent function
  //////////////////////////////////////////////////////////////////////////////////////////

  public static int atan2(int x, int y)
  {
    int ang = 0;
    int temp1 = 0;
    int temp2 = 0;

    if(y == 0)
    {
      ang = 90;
    }
    else
    {
      try
      {
        // The ratio |x|/|y| is scaled by 1000 to match the table.
        temp1 = (Math.abs(x)*1000)/Math.abs(y);
      }
      catch(Exception e)
      {
        temp1 = 60000;
      }
      if(temp1 > TAN_TABLE[TAN_TABLE.length-1])
      {
        ang = 89;
      }
      else if(temp1 != 0)
      {
        while((TAN_TABLE[temp2] < temp1) || (TAN_TABLE[temp2-1] >= temp1)) temp2++;

        // The loop stops at the first entry at least as large as the ratio, so the angle rounds up
        // to a whole degree: x=1, y=1 gives ratio 1000 and angle 45. x=0 leaves the ratio 0 and
        // the angle 0.
        ang = temp2;
      }
    }
    // Angles count from the positive y axis, reaching 90 at positive x: x=1, y=-1 gives 180-45 =
    // 135, and x=-1, y=-1 gives 225.
    if(x < 0 && y > 0) ang = 360-ang;
    if(x < 0 && y < 0) ang += 180;
    if(x > 0 && y < 0) ang = 180-ang;
    // On the axes the result is fixed: 90 or 270 when y is 0, and 180 when x is 0 with negative y.
    if(y == 0) if(x < 0) ang = 270; else ang = 90;
    if(x == 0 && y < 0) ang = 180;

    return ang;
  }
}
