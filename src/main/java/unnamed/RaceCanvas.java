/*
 * Runs one race screen of a pseudo-3D racing game on a color_game GameCanvas. loadSprites builds
 * every sprite once. startRace resets the series state and calls loadTrack, which turns a track
 * resource of (x, y, type) byte triples into a table of straight and curved segments and rebuilds
 * the LayerManager. A key press then starts a fresh RaceLoop thread: it counts down, advances the
 * player and opponents, handles bumps, laps, standings and points, and calls refreshView, which
 * projects the next 40 track units into road rows, scenery, car sprites and HUD digits. paint
 * draws the layers plus whichever result panel is flagged, and keyPressed walks from the finish
 * panel through the score, knockout and win panels back to the game object. The loop thread and
 * the UI thread share the flags, cars, results and standings, and only refreshView is
 * synchronized.
 */
package unnamed;

import com.dralelio.mobile.Fly_RaceS55.Fly_RaceS55;
import com.siemens.mp.color_game.GameCanvas;
import com.siemens.mp.color_game.Layer;
import com.siemens.mp.color_game.LayerManager;
import com.siemens.mp.color_game.Sprite;
import com.siemens.mp.game.Light;
import com.siemens.mp.game.Sound;

import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

/**
 * Racer ids 0..2 are opponent slots in cars and id 3 is the player throughout results,
 * finalStandings and the panels; names, colours and sprites for ids 0..2 are looked up through
 * rankPermutations[permutationIndex].
 */
public class RaceCanvas extends GameCanvas {
   /**
    * Indexed by trackIndex (0..2); loadTrack loads /images/<name>.png twice to make the two
    * background layers that refreshView tiles side by side.
    */
   private static final String[] backgroundNames = {"back", "back2", "back3"};
   /**
    * Per track, the numbers of the two tree images: column 0 fills treeSprites[0] (left-side
    * trees) and column 1 fills treeSprites[1] (right-side trees).
    */
   private static final int[][] treeIndices = {{1, 2}, {0, 4}, {1, 3}};
   /**
    * Per-track RGB colour that paint fills over the band y 20 to 60, the rows the road sprites
    * cover.
    */
   private static final int[][] roadColors = {{73, 185, 73}, {250, 200, 0}, {85, 85, 102}};
   /**
    * Shared static generator; startRace draws permutationIndex from it.
    */
   public static Random random = new Random();
   /**
    * Sets the number of opponent sprites (three) and builds the names /images/car_<name>.png and
    * /images/car_<name>_on_map.png.
    */
   private static final String[] carColorNames = {"blue", "yellow", "green"};
   /**
    * Static, so it is shared by every canvas; startRace overwrites entry 3 with game.playerName,
    * and entries 0..2 are reached only through rankPermutations.
    */
   private static String[] racerNames = {"Johan", "Yves", "Marina", "YOU"};
   /**
    * Parallel to racerNames; entry 3 colours the player's row in the result panels.
    */
   private static final int[] racerColors = {0x0000ff, 0xffbf00, 0x00ff00, 0xff0000};
   /**
    * All six orderings of the three opponent slots; row permutationIndex maps a car slot to the
    * name, colour and sprite index used for it, e.g. row 3 {1,2,0} draws car 0 with name, colour
    * and sprite 1.
    */
   private static final int[][] rankPermutations = {{0, 1, 2}, {0, 2, 1}, {1, 0, 2}, {1, 2, 0}, {2, 0, 1}, {2, 1, 0}};
   private int permutationIndex = 0;
   /**
    * Top-left of the minimap; loadTrack anchors it to the right edge at y 0, and refreshView
    * positions the car markers from it.
    */
   public int mapX = 0;
   public int mapY = 0;
   private int keyMode = 0;
   /**
    * Created anew by each loadTrack and started by the first key press after it, since a Thread
    * can be started only once.
    */
   private RaceLoop animThread = null;
   /**
    * True from loadTrack until a key press starts the loop; paint shows the start prompt while it
    * is set.
    */
   private boolean startPending;
   /**
    * Set after a finish in mode 2; the next key then reports the race and advances the track.
    */
   private boolean scorePanelShown;
   /**
    * While set, paint only clears the screen to white; startRace clears it.
    */
   private boolean blanked;
   /**
    * Set by the loop when the player passes the last lap; paint shows the FINISH panel, and the
    * next key goes to the first branch of keyPressed.
    */
   private boolean finished;
   /**
    * Selects backgrounds, trees, road colour and the track resources; valid values are 0..2.
    */
   private int trackIndex;
   private int raceStep;
   private PlayerCar player;
   private Layer mapCar;
   private Layer[] mapCarSprites = new Sprite[carColorNames.length];
   private Layer trackLayer;
   private byte[] trackData;
   /**
    * Per segment: row 0 {type, length in units}, row 1 {first unit, last unit} inclusive, row 2
    * the start point times 100; straights add row 3 (end point) and row 4 (per-unit step), curves
    * hold one point per unit from row 2 with the end point in the last row.
    */
   private int[][][] trackSegments;
   /**
    * Number of track units in one lap, ten per track point; positions run from 0 to trackLength -
    * 1.
    */
   private int trackLength;
   /**
    * Forty rows, one per track unit ahead of the player: {sideways offset after rotation, forward
    * offset, roadside code}; odd rows are sampled, even rows interpolated.
    */
   private int[][] cameraSamples = new int[40][3];
   private int[][] sampleCache = new int[16][3];
   /**
    * Direction toward the point 21 units ahead, from TrigMath.atan2; it turns the moving player
    * and scrolls the background.
    */
   private int cameraHeading;
   private Layer[] backgroundLayers = new Layer[2];
   /**
    * Background x offset: cameraHeading folded below 180.
    */
   private int headingOffset;
   /**
    * Rows {racer id, total distance}, sorted farthest first at the finish; id 3 is the player.
    */
   private int[][] finalStandings;
   /**
    * Lap times in tenths of a second: cumulative while racing, per lap once the race is finished.
    */
   private long[] lapTimes;
   /**
    * Best lap and total race time in tenths; keyPressed passes both to onRaceFinished as ints.
    */
   private long bestLapTime;
   private long elapsedTime;
   private Sprite bannerSprite;
   private static final int[][] carScaleTable = {{8, 4, 0}, {16, 9, 4}, {24, 13, 13}, {32, 18, 26}, {40, 22, 44}};
   private Sprite[] leftSignSprites = new Sprite[5];
   private Sprite[] rightSignSprites = new Sprite[5];
   private static final int[][] signScaleTable = {{2, 4, 0}, {4, 9, 4}, {6, 13, 13}, {8, 18, 26}, {10, 22, 44}};
   private Sprite playerCarSprite;
   private Sprite[] carSprites = new Sprite[carColorNames.length];
   private static final int[][] treeScaleTable = {{5, 2, 0}, {7, 3, 2}, {11, 5, 5}, {15, 7, 10}, {19, 9, 17}};
   private Sprite[] treeSprites = new Sprite[2];
   private static final int[][] bannerScaleTable = {{4, 6, 0}, {6, 8, 6}, {10, 14, 14}, {12, 20, 28}, {16, 24, 48}};
   private Layer panelLayer;
   private Sprite startSprite;
   private Sprite wheelSprite;
   /**
    * Opponents; the array index is the racer id used in results and standings.
    */
   private OpponentCar[] cars = new OpponentCar[3];
   private Fly_RaceS55 game;
   /**
    * 0 is a single race, reported with true; 1 is a series whose results restart each race and
    * which drops the last cars each track; 2 is a series that adds points over three tracks.
    */
   private int raceMode;
   private boolean winPanelShown;
   private boolean knockoutShown;
   /**
    * Lap shown on the HUD, counted from 1 and capped at lapCount on the finish frame.
    */
   private int currentLap;
   /**
    * Number of laps to drive; the race ends when currentLap exceeds it.
    */
   private int lapCount;
   /**
    * Opponents taking part; it sizes the result panels and the place total, and drops by one per
    * track in mode 1.
    */
   private int opponentCount;
   /**
    * Player's current position, 1 for the leader.
    */
   private int place;
   /**
    * Rows {racer id, points}, sorted by points descending after each scored race; mode 2 keeps
    * adding to it across tracks, and mode 1 rebuilds it each race.
    */
   private int[][] results = new int[4][2];
   private String timeText = "0:00.0";
   private int timerSeconds = 0;
   /**
    * keyPressed ignores all input while this is false.
    */
   private boolean running;
   public static final int[][] noteFrequencies = {{880, 932, 988}, {200, 200, 250}};
   public static final int[][] melodyFrequencies = {{1047, 1109, 1175, 1245, 1175, 1245}, {200, 200, 200, 200, 200, 200}};
   private Sound sound;
   private Graphics graphics;
   /**
    * Rebuilt by every loadTrack; its append order sets the drawing order.
    */
   private LayerManager layers;
   /**
    * One sprite per odd road row; index 0 is the nearest and widest.
    */
   private Sprite[] roadSprites = new Sprite[20];
   /**
    * Set by hideNotify; the race loop idles while it is true.
    */
   private boolean wasHidden = false;
   /**
    * System time of the last hide; showNotify uses it to measure the pause.
    */
   private long hideTime;
   private Sprite[] timerDigits = new Sprite[6];
   /**
    * x offsets on y 0 for the race clock; sprites 0, 2, 3 and 5 show the minutes, seconds tens,
    * seconds units and tenths.
    */
   private static final byte[] timerDigitX = {0, 6, 9, 15, 21, 24};
   private Sprite[] placeDigits = new Sprite[3];
   /**
    * Place counter at x 81, 87 and 92 on y 71: current place, fixed frame 12, then the field size.
    */
   private static final byte[] placeDigitX = {81, 87, 92};
   private Sprite[] lapDigits = new Sprite[3];
   /**
    * Lap counter at x 3, 9 and 14 on y 71: current lap, fixed frame 12, then the lap total.
    */
   private static final byte[] lapDigitX = {3, 9, 14};
   private static final int[] colors = {0xffffff, 0xff0000};
   private static final int[] palette = {5614165, 5609813, 6719573, 5605461, 4491349, 5601109, 5601092, 4486997, 4482645};
   private byte[][] sampleBuffers = new byte[2][40];

   public RaceCanvas(Fly_RaceS55 game) {
      // Passing false leaves key events delivered to keyPressed and keyReleased, which drive all
      // input here.
      super(false);
      this.game = game;

      try {
         // loadSprites catches image failures itself, so this catch only sees failures from
         // building the cars or the Sound.
         this.loadSprites();
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   // Loads all sprite assets and initializes game objects
   private void loadSprites() throws Exception {
      // Any image that fails to load aborts the rest of this block and leaves later sprites null,
      // but the player, cars and Sound below are still built.
      try {
         this.mapCar = new Sprite(Image.createImage("/images/car_on_map.png"));
         // The frame size arguments cut a strip image into equal frames; refreshView picks the
         // frame by distance.
         this.bannerSprite = new Sprite(Image.createImage("/images/banner.png"), 40, 22);

         // Five of each sign, so several signs can be on screen at once; refreshView takes a
         // hidden sprite from the pool.
         for(int i = 0; i < this.leftSignSprites.length; ++i) {
            this.leftSignSprites[i] = new Sprite(Image.createImage("/images/sign.png"), 10, 22);
            this.rightSignSprites[i] = new Sprite(Image.createImage("/images/sign2.png"), 10, 22);
         }

         this.panelLayer = new Sprite(Image.createImage("/images/panel_new.png"));
         this.startSprite = new Sprite(Image.createImage("/images/start.png"), 36, 12);
         this.playerCarSprite = new Sprite(Image.createImage("/images/car.png"), 19, 9);
         this.wheelSprite = new Sprite(Image.createImage("/images/wheel.png"), 40, 40);

         int index;
         for(index = 0; index < this.carSprites.length; ++index) {
            this.carSprites[index] = new Sprite(Image.createImage("/images/car_" + carColorNames[index] + ".png"), 19, 9);
            Image image = Image.createImage("/images/car_" + carColorNames[index] + "_on_map.png");
            this.mapCarSprites[index] = new Sprite(image, image.getWidth(), image.getHeight());
         }

         for(index = 0; index < this.roadSprites.length; ++index) {
            // Stored in reverse: road19.png, with frames 6 + 19 * 6 = 120 wide, lands in slot 0
            // for the nearest row, and road0.png (6 wide) lands in slot 19 for the farthest; every
            // frame is 2 pixels high.
            this.roadSprites[this.roadSprites.length - index - 1] = new Sprite(Image.createImage("/images/road" + index + ".png"), 6 + index * 6, 2);
         }

         for(index = 0; index < this.timerDigits.length; ++index) {
            if (index == 0) {
               this.timerDigits[0] = new Sprite(Image.createImage("/images/number.png"), 6, 8);
            } else {
               // Only the first digit loads the image; the others copy it with Sprite(Sprite), so
               // each has its own position and frame over the same frames.
               this.timerDigits[index] = new Sprite(this.timerDigits[0]);
            }

            this.timerDigits[index].setPosition(timerDigitX[index], 0);
         }

         // Positions 1 and 4 keep fixed frames 10 and 11 between the minute, second and tenth
         // digits; loadTrack sets them again after resetting every frame.
         this.timerDigits[1].setFrame(10);
         this.timerDigits[4].setFrame(11);

         for(index = 0; index < this.placeDigits.length; ++index) {
            if (index == 0) {
               this.placeDigits[0] = new Sprite(Image.createImage("/images/number.png"), 6, 8);
            } else {
               this.placeDigits[index] = new Sprite(this.placeDigits[0]);
            }

            this.placeDigits[index].setPosition(placeDigitX[index], 71);
         }

         this.placeDigits[1].setFrame(12);

         for(index = 0; index < this.lapDigits.length; ++index) {
            if (index == 0) {
               this.lapDigits[0] = new Sprite(Image.createImage("/images/number.png"), 6, 8);
            } else {
               this.lapDigits[index] = new Sprite(this.lapDigits[0]);
            }

            this.lapDigits[index].setPosition(lapDigitX[index], 71);
         }

         this.lapDigits[1].setFrame(12);
      } catch (Exception e) {
         System.out.println(e);
      }

      // The cars are built after the sprites, each with this canvas, and the player first.
      this.player = new PlayerCar(this);

      for(int i = 0; i < this.cars.length; ++i) {
         this.cars[i] = new OpponentCar(this, i);
      }

      this.sound = new Sound();
      System.gc();
   }

   // Main rendering method draws backgrounds, tracks, cars, UI and overlays
   public void paint(Graphics canvasGraphics) {
      // While blanked, nothing but a white screen is drawn.
      if (this.blanked) {
         canvasGraphics.setColor(255, 255, 255);
         canvasGraphics.fillRect(0, 0, this.getWidth(), this.getHeight());
         canvasGraphics.setColor(0, 0, 0);
      } else {
         // Fills the band y 20 to 60 that the road rows (y 20 to 59) sit on, so gaps between road
         // sprites show the track colour.
         canvasGraphics.setColor(roadColors[this.trackIndex][0], roadColors[this.trackIndex][1], roadColors[this.trackIndex][2]);
         canvasGraphics.fillRect(0, 20, this.getWidth(), 40);

         try {
            // Layers are drawn with index 0 on top; an exception, such as layers still being null
            // before the first loadTrack, is only logged.
            this.layers.paint(canvasGraphics, 0, 0);
         } catch (Exception e) {
            System.out.println("Layer Manager error");
         }

         canvasGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
         canvasGraphics.setColor(255, 0, 0);
         // The speed readout is player.speed times 25.
         canvasGraphics.drawString("" + this.player.speed * 25, this.getWidth() / 2, 60, Graphics.TOP | Graphics.HCENTER);
         canvasGraphics.setColor(13619151);
         if (this.startPending) {
            canvasGraphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL));
            canvasGraphics.setColor(0, 0, 0);
            // Drawn twice, black one pixel down and right and then white, to give the label a
            // shadow.
            canvasGraphics.drawString("Press Any Key", this.getWidth() / 2 + 1, this.getHeight() / 2 - canvasGraphics.getFont().getHeight() / 2 + 1, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setColor(255, 255, 255);
            canvasGraphics.drawString("Press Any Key", this.getWidth() / 2, this.getHeight() / 2 - canvasGraphics.getFont().getHeight() / 2, Graphics.TOP | Graphics.HCENTER);
         }

         int row;
         // Each panel flag is tested on its own, so every flag that is set draws its panel over
         // the scene in this order.
         if (this.winPanelShown) {
            // Resets the clip to the whole canvas before the panel is drawn.
            canvasGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            canvasGraphics.setColor(6250335);
            canvasGraphics.fillRect(7, 15, this.getWidth() - 10, 56);
            canvasGraphics.setColor(9408399);
            canvasGraphics.fillRect(5, 12, this.getWidth() - 10, 56);
            canvasGraphics.setColor(3092271);
            canvasGraphics.drawRect(5, 12, this.getWidth() - 10, 56);
            canvasGraphics.setColor(16711680);
            canvasGraphics.drawString("CONGRATULATIONS!", this.getWidth() / 2, 19, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setColor(0);
            canvasGraphics.drawString("YOU WON THIS", this.getWidth() / 2, 39, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString("TOURNAMENT!", this.getWidth() / 2, 59, Graphics.TOP | Graphics.HCENTER);
         }

         if (this.scorePanelShown) {
            canvasGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            canvasGraphics.setColor(6250335);
            // The height loses 11 pixels per missing opponent: 3 opponents give 60, 1 gives 38,
            // matching rows 11 pixels apart from y 19.
            canvasGraphics.fillRect(7, 4, this.getWidth() - 10, 60 - (3 - this.opponentCount) * 11);
            canvasGraphics.setColor(9408399);
            canvasGraphics.fillRect(5, 2, this.getWidth() - 10, 60 - (3 - this.opponentCount) * 11);
            canvasGraphics.setColor(3092271);
            canvasGraphics.drawRect(5, 2, this.getWidth() - 10, 60 - (3 - this.opponentCount) * 11);
            canvasGraphics.drawRect(5, 2, this.getWidth() - 10, 12);
            canvasGraphics.setColor(16711680);
            canvasGraphics.drawString("SCORE", this.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setColor(0);

            // Rows come from results, already sorted by points, so the top row is the leader; id 3
            // is the player, and ids 0..2 go through the current permutation.
            for(row = 0; row < this.results.length; ++row) {
               if (this.results[row][0] >= 3) {
                  canvasGraphics.setColor(racerColors[3]);
                  canvasGraphics.drawString(racerNames[3], 8, 19 + row * 11, Graphics.TOP | Graphics.LEFT);
               } else {
                  canvasGraphics.setColor(racerColors[rankPermutations[this.permutationIndex][this.results[row][0]]]);
                  canvasGraphics.drawString(racerNames[rankPermutations[this.permutationIndex][this.results[row][0]]], 8, 19 + row * 11, Graphics.TOP | Graphics.LEFT);
               }

               canvasGraphics.drawString(this.results[row][1] + " points", 93, 19 + row * 11, Graphics.TOP | Graphics.RIGHT);
            }
         }

         if (this.finished) {
            canvasGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            canvasGraphics.setColor(6250335);
            canvasGraphics.fillRect(7, 4, this.getWidth() - 10, 60 - (3 - this.opponentCount) * 11);
            canvasGraphics.setColor(9408399);
            canvasGraphics.fillRect(5, 2, this.getWidth() - 10, 60 - (3 - this.opponentCount) * 11);
            canvasGraphics.setColor(3092271);
            canvasGraphics.drawRect(5, 2, this.getWidth() - 10, 60 - (3 - this.opponentCount) * 11);
            canvasGraphics.drawRect(5, 2, this.getWidth() - 10, 12);
            canvasGraphics.setColor(16711680);
            canvasGraphics.drawString("FINISH!", this.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setColor(0);

            // Lists opponentCount + 1 places from finalStandings, which the loop sorted by
            // distance.
            for(row = 0; row <= this.opponentCount; ++row) {
               canvasGraphics.setColor(0);
               canvasGraphics.drawString(row + 1 + " Place", 8, 19 + row * 11, Graphics.TOP | Graphics.LEFT);
               if (this.finalStandings[row][0] >= 3) {
                  canvasGraphics.setColor(racerColors[3]);
                  canvasGraphics.drawString(racerNames[3], 70, 19 + row * 11, Graphics.TOP | Graphics.HCENTER);
               } else {
                  canvasGraphics.setColor(racerColors[rankPermutations[this.permutationIndex][this.finalStandings[row][0]]]);
                  canvasGraphics.drawString(racerNames[rankPermutations[this.permutationIndex][this.finalStandings[row][0]]], 70, 19 + row * 11, Graphics.TOP | Graphics.HCENTER);
               }
            }
         }

         if (this.knockoutShown) {
            canvasGraphics.setClip(0, 0, this.getWidth(), this.getHeight());
            canvasGraphics.setColor(6250335);
            canvasGraphics.fillRect(7, 15, this.getWidth() - 10, 56);
            canvasGraphics.setColor(9408399);
            canvasGraphics.fillRect(5, 12, this.getWidth() - 10, 56);
            canvasGraphics.setColor(3092271);
            canvasGraphics.drawRect(5, 12, this.getWidth() - 10, 56);
            canvasGraphics.setColor(16711680);
            canvasGraphics.drawString("CONGRATULATIONS!", this.getWidth() / 2, 19, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.setColor(0);
            canvasGraphics.drawString("YOU WON THE", this.getWidth() / 2, 39, Graphics.TOP | Graphics.HCENTER);
            canvasGraphics.drawString("KNOCKOUT!", this.getWidth() / 2, 59, Graphics.TOP | Graphics.HCENTER);
         }

      }
   }

   // Returns the type of the track segment containing the given position
   public int segmentAt(int position) {
      // Wraps only once, so the position must be below 2 * trackLength; e.g. with trackLength 800,
      // position 805 looks up 5.
      int wrapped = position;
      if (position >= this.trackLength) {
         wrapped = position - this.trackLength;
      }

      int type = 0;

      // Scans every segment without stopping, so where ranges overlap the last one wins; a
      // position in no range returns 0, the same code as a straight.
      for(int seg = 0; seg < this.trackSegments.length; ++seg) {
         if (wrapped >= this.trackSegments[seg][1][0] && wrapped <= this.trackSegments[seg][1][1]) {
            type = this.trackSegments[seg][0][0];
         }
      }

      return type;
   }

   // Handles keyboard input: start race, continue after results, steer car, return to menu
   public void keyPressed(int keyCode) {
      // Input is ignored while running is false: from the start of loadTrack until its end, and
      // for one second after the finish.
      if (!this.running) {
         return;
      }
      // Press any key to dismiss results and continue racing or exit
      if (this.finished) {
         // Any key here first stops the finish sound, whatever the mode.
         this.game.stopSound(this.game.finishSound);
         // Mode 2 shows the score table; the next key is handled by the scorePanelShown branch.
         if (this.raceMode == 2) {
            this.scorePanelShown = true;
            this.finished = false;
            this.repaint();
         }

         // Mode 1 reports the race and moves straight on to the next track.
         if (this.raceMode == 1) {
            this.finished = false;
            this.game.onRaceFinished(this.trackIndex, (int)this.elapsedTime, (int)this.bestLapTime, false);
            this.scorePanelShown = false;
            ++this.trackIndex;
            // Check if player was eliminated - knockout mode only
            if (this.results[this.results.length - this.trackIndex][0] == 3) {
               this.game.onSplashDone();
               System.gc();
               return;
            }

            // Surviving the third track shows the knockout panel; trackIndex steps back to 2 so it
            // still indexes the per-track tables that paint uses.
            if (this.trackIndex > 2) {
               this.knockoutShown = true;
               --this.trackIndex;
               this.repaint();
               return;
            }

            this.loadTrack();
         }

         // Mode 0 passes true as the last argument and leaves the rest to the game object.
         if (this.raceMode == 0) {
            this.game.onRaceFinished(this.trackIndex, (int)this.elapsedTime, (int)this.bestLapTime, true);
            System.gc();
            return;
         }

      } else if (this.winPanelShown) {
         // The win and knockout panels end the series: any key clears the flag and shows the best
         // laps.
         this.winPanelShown = false;
         this.game.showBestLaps();
         System.gc();
      } else if (this.knockoutShown) {
         this.knockoutShown = false;
         this.game.showBestLaps();
         System.gc();
      } else if (this.scorePanelShown) {
         // Reports the scored race, then either loads the next track or, after the third, checks
         // the table.
         this.game.onRaceFinished(this.trackIndex, (int)this.elapsedTime, (int)this.bestLapTime, false);
         ++this.trackIndex;
         // After the last track the player wins if leading the score table
         if (this.trackIndex > 2) {
            // results is sorted by points descending, so id 3 in row 0 means the player has the
            // most points; on equal points the sort does not swap, so the row that was already
            // higher keeps row 0.
            if (this.results[0][0] == 3) {
               --this.trackIndex;
               this.winPanelShown = true;
               this.scorePanelShown = false;
               this.repaint();
            } else {
               this.game.onSplashDone();
            }
         } else {
            this.loadTrack();
         }

         System.gc();
      } else if (this.startPending) {
         // The first key after loadTrack starts the countdown thread and does nothing else.
         this.startPending = false;
         this.animThread.start();
      } else {
         // Soft keys and numeric keys
         switch(keyCode) {
            // Raw key code -12 stops the race loop and returns to the menu; showMenu is called
            // again after half a second.
            case -12:
               this.animThread.requestStop();
               this.game.showMenu();

               try {
                  Thread.sleep(500L);
               } catch (InterruptedException e) {
               }

               this.game.showMenu();
               return;
            // Raw key code -4 opens a pause menu built around this canvas, and setCurrent is
            // repeated after 500 ms.
            case -4:
               List menu = new MenuScreen(this.game, MenuScreen.MENU_KIND_PAUSE, this).menuList;
               Display.getDisplay(this.game).setCurrent(menu);

               try {
                  Thread.sleep(500L);
               } catch (InterruptedException e) {
               }

               Display.getDisplay(this.game).setCurrent(menu);
               return;
            case KEY_NUM2:
               this.keyMode = 1;
               break;
            case KEY_NUM4:
               this.keyMode = 2;
               break;
            case KEY_NUM5:
               this.keyMode = 8;
               break;
            case KEY_NUM6:
               this.keyMode = 5;
               break;
            case KEY_NUM8:
               this.keyMode = 6;
         }

         // Fire or 5 while stopped calls setSpin(0); spin is the sideways offset that refreshView
         // and the collision test use.
         if ((keyCode == this.getKeyCode(FIRE) || keyCode == KEY_NUM5) && this.player.speed == 0) {
            this.player.setSpin(0);
         }

         // Steer left
         if (keyCode == this.getKeyCode(LEFT) || keyCode == KEY_NUM4) {
            this.player.setSteer(PlayerCar.TURN_LEFT);
         }

         // Steer right
         if (keyCode == this.getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
            this.player.setSteer(PlayerCar.TURN_RIGHT);
         }

         // Up or 2 holds the gas pedal, and down or 8 holds the brake, until keyReleased resets
         // the pedal.
         if (keyCode == this.getKeyCode(UP) || keyCode == KEY_NUM2) {
            this.player.pedal = PlayerCar.PEDAL_GAS;
         }

         if (keyCode == this.getKeyCode(DOWN) || keyCode == KEY_NUM8) {
            this.player.pedal = PlayerCar.PEDAL_BRAKE;
         }

      }
   }

   // Handles key release: resets steering and the pedal
   public void keyReleased(int keyCode) {
      // Unlike keyPressed there is no running check, so a release always clears steering and
      // pedal, even across state changes.
      if (keyCode == this.getKeyCode(LEFT) || keyCode == KEY_NUM4) {
         this.player.setSteer(PlayerCar.TURN_NONE);
      }

      if (keyCode == this.getKeyCode(RIGHT) || keyCode == KEY_NUM6) {
         this.player.setSteer(PlayerCar.TURN_NONE);
      }

      if (keyCode == this.getKeyCode(UP) || keyCode == KEY_NUM2) {
         this.player.pedal = PlayerCar.PEDAL_NONE;
      }

      if (keyCode == this.getKeyCode(DOWN) || keyCode == KEY_NUM8) {
         this.player.pedal = PlayerCar.PEDAL_NONE;
      }

   }

   // Initializes and starts a new race with specified parameters
   public void startRace(int raceMode, int trackIndex, int opponentCount, int laps) {
      System.gc();
      // Only sets the old loop's stop flag; that thread checks it once per frame, so it may finish
      // its current frame.
      if (this.animThread != null) {
         this.animThread.requestStop();
      }

      // Set player name
      racerNames[3] = this.game.playerName;
      this.raceMode = raceMode;
      this.trackIndex = trackIndex;
      this.opponentCount = opponentCount;
      this.results = new int[4][2];
      this.raceStep = 0;
      this.finished = false;
      this.running = false;
      this.blanked = false;
      this.winPanelShown = false;
      this.knockoutShown = false;
      this.currentLap = 1;
      // lapCount is one more than laps; the race ends once currentLap = distance / trackLength + 1
      // exceeds it, e.g. laps 2 gives lapCount 3 and ends once the distance reaches 3 *
      // trackLength.
      this.lapCount = laps + 1;
      // Randomize which opponent names and colours are used
      this.permutationIndex = Math.abs(random.nextInt() % rankPermutations.length);

      int i;
      for(i = 0; i < this.cars.length; ++i) {
         this.cars[i].raceProgress = 0;
      }

      // Row i starts as racer i with 0 points, so the player (id 3) is listed last until points
      // are awarded.
      for(i = 0; i < this.results.length; ++i) {
         this.results[i][0] = i;
         this.results[i][1] = 0;
      }

      // loadTrack leaves startPending set, so the race waits for a key.
      this.loadTrack();
      System.gc();
   }

   // Loads track data and prepares race environment
   public void loadTrack() {
      // Puts the canvas back into the waiting state: keys are ignored until running is set at the
      // end, and then the next key starts the new loop.
      this.startPending = true;
      this.running = false;
      this.scorePanelShown = false;
      this.timeText = "0:00.0";
      this.timerSeconds = 0;

      try {
         // Two copies of the same background; refreshView places them 180 pixels apart so they
         // tile as the heading scrolls.
         this.backgroundLayers[0] = new Sprite(Image.createImage("/images/" + backgroundNames[this.trackIndex] + ".png"));
         this.backgroundLayers[1] = new Sprite(Image.createImage("/images/" + backgroundNames[this.trackIndex] + ".png"));

         for(int tree = 0; tree < this.treeSprites.length; ++tree) {
            this.treeSprites[tree] = new Sprite(Image.createImage("/images/tree" + treeIndices[this.trackIndex][tree] + ".png"), 16, 24);
         }

         this.trackLayer = new Sprite(Image.createImage("/tracks/track" + this.trackIndex + ".png"));
         // Anchors the minimap to the right edge at the top.
         this.mapX = this.getWidth() - this.trackLayer.getWidth();
         this.mapY = 0;
         StringBuffer buffer = new StringBuffer();
         // The .dat resource is a flat list of three-byte points: x, y and a segment type, where
         // type 0 is a straight.
         InputStream stream = this.getClass().getResourceAsStream("/tracks/track" + this.trackIndex + ".dat");
         if (stream != null) {
            // Each byte read is collected as a char, and the text is converted with
            // String.getBytes to form trackData.
            for(int ch = stream.read(); ch != -1; ch = stream.read()) {
               buffer.append((char)ch);
            }

            stream.close();
            stream = null;
            this.trackData = (new String(buffer)).getBytes();
         }
      } catch (Exception e) {
         System.out.println("No track data");
      }

      // Count the segments: a new segment starts where the type byte changes
      byte lastType = -1;
      // A provisional length of ten units per point, e.g. 48 points give 480; it is recomputed
      // from the segment table below.
      this.trackLength = this.trackData.length / 3 * 10;
      int segmentCount = 0;

      int i;
      for(i = 0; i < this.trackData.length / 3; ++i) {
         // Starting from -1 makes the first point always open a segment, so the count is one plus
         // the number of type changes.
         if (lastType != this.trackData[i * 3 + 2]) {
            lastType = this.trackData[i * 3 + 2];
            ++segmentCount;
         }
      }

      this.trackSegments = new int[segmentCount][][];
      System.gc();
      byte segmentType = 0;
      int segmentStart = 0;
      int segment = 0;

      // Build table of track segments - each segment is a run of points with the same type
      for(i = 0; i < this.trackData.length / 3; ++i) {
         // A segment closes when the type changes or at the last point; at a change it ends at the
         // point before (i - 1), and at the last point it includes i. Example: types 0,0,0, then
         // nine 1s, then 0,0 give a straight over units 0..29, a curve over 30..119 and a straight
         // over 120..139.
         if (segmentType != this.trackData[i * 3 + 2] || i == this.trackData.length / 3 - 1) {
            int segmentEnd;
            if (i < this.trackData.length / 3 - 1) {
               segmentEnd = i - 1;
            } else {
               segmentEnd = i;
            }

            if (segmentType != 0) {
               // A curve gets one row per unit plus three; points are stored times 100 as fixed
               // point. The sweep below always writes rows 3..91, so a curve needs at least nine
               // points (90 units, 93 rows).
               this.trackSegments[segment] = new int[3 + (segmentEnd - segmentStart + 1) * 10][2];
               this.trackSegments[segment][0][0] = segmentType;
               this.trackSegments[segment][0][1] = (segmentEnd - segmentStart + 1) * 10;
               this.trackSegments[segment][1][0] = segmentStart * 10;
               // Each point owns ten units: a segment ending at point 11 ends at unit 11 * 10 + 9
               // = 119.
               this.trackSegments[segment][1][1] = segmentEnd * 10 + 10 - 1;
               this.trackSegments[segment][2][0] = this.trackData[segmentStart * 3 + 0] * 100;
               this.trackSegments[segment][2][1] = this.trackData[segmentStart * 3 + 1] * 100;
               int startX = this.trackData[segmentStart * 3 + 0] * 100;
               int startY = this.trackData[segmentStart * 3 + 1] * 100;
               // At a type change, point i is the first point of the next segment, so the curve
               // ends exactly where that segment starts.
               int endX = this.trackData[i * 3 + 0] * 100;
               int endY = this.trackData[i * 3 + 1] * 100;
               // Odd types take the radius from the x distance and even types from the y distance;
               // types 9..16 use half the y distance and sweep twice the angle argument (2..178
               // instead of 1..89).
               int radius = Math.abs(startX - endX);
               if (segmentType % 2 == 0) {
                  radius = Math.abs(startY - endY);
               }

               if (segmentType > 8) {
                  radius = Math.abs(startY - endY) / 2;
               }

               // Sample the curve points from the sine/cosine tables for each segment type
               for(int step = 1; step < 90; ++step) {
                  switch(segmentType) {
                     case 1:
                        this.trackSegments[segment][step + 2][0] = startX - radius * TrigMath.sin(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = endY + radius * TrigMath.cos(step) / 1000;
                        break;
                     case 2:
                        this.trackSegments[segment][step + 2][0] = endX - radius * TrigMath.cos(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.sin(step) / 1000;
                        break;
                     case 3:
                        this.trackSegments[segment][step + 2][0] = startX + radius * TrigMath.sin(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = endY - radius * TrigMath.cos(step) / 1000;
                        break;
                     case 4:
                        this.trackSegments[segment][step + 2][0] = endX + radius * TrigMath.cos(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY + radius * TrigMath.sin(step) / 1000;
                        break;
                     case 5:
                        this.trackSegments[segment][step + 2][0] = startX + radius * TrigMath.sin(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = endY + radius * TrigMath.cos(step) / 1000;
                        break;
                     case 6:
                        this.trackSegments[segment][step + 2][0] = endX + radius * TrigMath.cos(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.sin(step) / 1000;
                        break;
                     case 7:
                        this.trackSegments[segment][step + 2][0] = startX - radius * TrigMath.sin(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = endY - radius * TrigMath.cos(step) / 1000;
                        break;
                     case 8:
                        this.trackSegments[segment][step + 2][0] = endX - radius * TrigMath.cos(step) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY + radius * TrigMath.sin(step) / 1000;
                        break;
                     case 9:
                        this.trackSegments[segment][step + 2][0] = startX - radius * TrigMath.sin(step * 2) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.sin(step * 2 + 90) / 1000 + radius;
                        break;
                     case 10:
                        this.trackSegments[segment][step + 2][0] = startX - radius * TrigMath.sin(step * 2 + 90) / 1000 + radius;
                        this.trackSegments[segment][step + 2][1] = startY + radius * TrigMath.sin(step * 2) / 1000;
                        break;
                     case 11:
                        this.trackSegments[segment][step + 2][0] = startX + radius * TrigMath.sin(step * 2) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.cos(step * 2 + 180) / 1000 - radius;
                        break;
                     case 12:
                        this.trackSegments[segment][step + 2][0] = startX - radius + radius * TrigMath.sin(step * 2 + 90) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.sin(step * 2) / 1000;
                        break;
                     case 13:
                        this.trackSegments[segment][step + 2][0] = startX - radius * TrigMath.sin(step * 2) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.cos(step * 2 + 180) / 1000 - radius;
                        break;
                     case 14:
                        this.trackSegments[segment][step + 2][0] = startX - radius * TrigMath.sin(step * 2 + 90) / 1000 + radius;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.sin(step * 2) / 1000;
                        break;
                     case 15:
                        this.trackSegments[segment][step + 2][0] = startX + radius * TrigMath.sin(step * 2) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY - radius * TrigMath.sin(step * 2 + 90) / 1000 + radius;
                        break;
                     case 16:
                        this.trackSegments[segment][step + 2][0] = startX - radius + radius * TrigMath.sin(step * 2 + 90) / 1000;
                        this.trackSegments[segment][step + 2][1] = startY + radius * TrigMath.sin(step * 2) / 1000;
                  }
               }

               // The last row holds the exact end point taken from trackData.
               this.trackSegments[segment][this.trackSegments[segment].length - 1][0] = this.trackData[i * 3 + 0] * 100;
               this.trackSegments[segment][this.trackSegments[segment].length - 1][1] = this.trackData[i * 3 + 1] * 100;
            } else {
               // Straight road segment - simple linear interpolation
               this.trackSegments[segment] = new int[5][2];
               // A straight needs only its ends and a per-unit step: row 3 is the end point and
               // row 4 the x and y change per unit, e.g. from (1000, 2000) to (3000, 2000) over
               // units 0..29 gives (2000 / 29, 0) = (68, 0) with integer division.
               this.trackSegments[segment][0][0] = segmentType;
               this.trackSegments[segment][0][1] = (segmentEnd - segmentStart + 1) * 10;
               this.trackSegments[segment][1][0] = segmentStart * 10;
               this.trackSegments[segment][1][1] = segmentEnd * 10 + 10 - 1;
               this.trackSegments[segment][2][0] = this.trackData[segmentStart * 3 + 0] * 100;
               this.trackSegments[segment][2][1] = this.trackData[segmentStart * 3 + 1] * 100;
               this.trackSegments[segment][3][0] = this.trackData[i * 3 + 0] * 100;
               this.trackSegments[segment][3][1] = this.trackData[i * 3 + 1] * 100;
               this.trackSegments[segment][4][0] = (this.trackSegments[segment][3][0] - this.trackSegments[segment][2][0]) / (this.trackSegments[segment][1][1] - this.trackSegments[segment][1][0]);
               this.trackSegments[segment][4][1] = (this.trackSegments[segment][3][1] - this.trackSegments[segment][2][1]) / (this.trackSegments[segment][1][1] - this.trackSegments[segment][1][0]);
            }

            // The point that closed this segment starts the next one.
            segmentType = this.trackData[i * 3 + 2];
            ++segment;
            segmentStart = i;
         }
      }

      // The real lap length is the last unit of the last segment plus one; segment now equals the
      // number of segments built.
      this.trackLength = this.trackSegments[segment - 1][1][1] + 1;
      this.player.trackLength = this.trackLength;
      // Player and opponents receive trackLength before reset and placeAt are called.
      this.player.reset();

      for(i = 0; i < this.cars.length; ++i) {
         this.cars[i].trackLength = this.trackLength;
         this.cars[i].reset();
      }

      // Default grid: the first opponentCount cars race from slots 0 upward, and the player starts
      // behind them and counts as last.
      if ((this.raceMode != 1 || this.trackIndex == 0) && this.opponentCount > 0) {
         for(i = 0; i < this.opponentCount; ++i) {
            this.cars[i].racing = true;
            this.cars[i].placeAt(i);
         }
      }

      this.player.placeAt(this.opponentCount);
      this.place = this.opponentCount + 1;
      // Grid positions follow the standings of the previous races
      if (this.raceMode > 0 && this.trackIndex > 0) {
         // Only the first three result rows are placed here; the fourth row is dropped in mode 1
         // and placed by the mode 2 loop below.
         for(i = 0; i < this.results.length - 1; ++i) {
            if (this.results[i][0] != 3) {
               this.cars[this.results[i][0]].racing = true;
               this.cars[this.results[i][0]].placeAt(i);
            } else {
               this.player.placeAt(i);
               this.place = i + 1;
            }
         }

         // Elimination: from the second track the car in the last result row stops racing, and on
         // the third track also the one in the row above; opponentCount drops by one each track,
         // so 3 opponents become 2 and then 1.
         if (this.raceMode == 1) {
            if (this.trackIndex > 0) {
               this.cars[this.results[this.results.length - 1][0]].racing = false;
            }

            if (this.trackIndex > 1) {
               this.cars[this.results[this.results.length - 2][0]].racing = false;
            }

            --this.opponentCount;
         }
      }

      // Tournament mode - the grid follows the score table
      if (this.raceMode == 2 && this.trackIndex > 0) {
         // All four rows get a grid slot, so the points leader starts from slot 0, and place
         // starts as the player's row plus one.
         for(i = 0; i < this.results.length; ++i) {
            if (this.results[i][0] != 3) {
               this.cars[this.results[i][0]].racing = true;
               this.cars[this.results[i][0]].placeAt(i);
            } else {
               this.player.placeAt(i);
               this.place = i + 1;
            }
         }
      }

      this.currentLap = 1;
      // One entry per lap, filled with the race-clock tenths at each lap change.
      this.lapTimes = new long[this.lapCount];
      this.running = true;
      System.gc();
      this.graphics = this.getGraphics();
      // Appended front to back: LayerManager draws index 0 on top, so the start lights and timer
      // cover everything, and the road sprites, appended last, sit under all scenery and cars.
      this.layers = new LayerManager();
      this.layers.append(this.startSprite);

      for(i = 0; i < this.timerDigits.length; ++i) {
         this.layers.append(this.timerDigits[i]);
         this.timerDigits[i].setFrame(0);
      }

      // Every digit was just reset to frame 0, so the fixed frames are restored.
      this.timerDigits[1].setFrame(10);
      this.timerDigits[4].setFrame(11);

      for(i = 0; i < this.treeSprites.length; ++i) {
         this.layers.append(this.treeSprites[i]);
      }

      for(i = 0; i < this.leftSignSprites.length; ++i) {
         this.layers.append(this.leftSignSprites[i]);
         this.layers.append(this.rightSignSprites[i]);
      }

      this.layers.append(this.bannerSprite);

      for(i = 0; i < this.carSprites.length; ++i) {
         this.layers.append(this.mapCarSprites[i]);
      }

      this.layers.append(this.mapCar);
      this.layers.append(this.trackLayer);
      this.layers.append(this.backgroundLayers[0]);
      this.layers.append(this.backgroundLayers[1]);
      this.layers.append(this.playerCarSprite);

      for(i = 0; i < this.carSprites.length; ++i) {
         this.layers.append(this.carSprites[i]);
      }

      for(i = 0; i < this.placeDigits.length; ++i) {
         this.layers.append(this.placeDigits[i]);
         this.placeDigits[i].setFrame(0);
      }

      this.placeDigits[1].setFrame(12);

      for(i = 0; i < this.lapDigits.length; ++i) {
         this.layers.append(this.lapDigits[i]);
         this.lapDigits[i].setFrame(0);
      }

      this.lapDigits[1].setFrame(12);
      this.layers.append(this.panelLayer);
      this.startSprite.setPosition(this.getWidth() / 2 - 18, 4);
      this.startSprite.setVisible(false);
      this.trackLayer.setPosition(this.mapX, this.mapY);
      this.playerCarSprite.setPosition(this.getWidth() / 2 - 10, 41);
      this.wheelSprite.setPosition(this.getWidth() / 2 - 20, 54);
      // The HUD panel sits along the bottom edge.
      this.panelLayer.setPosition(0, this.getHeight() - this.panelLayer.getHeight());

      for(i = 0; i < this.roadSprites.length; ++i) {
         this.layers.append(this.roadSprites[i]);
      }

      // Builds the first view so the scene is right before the loop starts, then points the player
      // along the track.
      this.refreshView();
      this.player.heading = this.cameraHeading;

      // Not started here; keyPressed starts it after the prompt.
      this.animThread = new RaceLoop();
      this.repaint();
   }

   // Runs the start countdown and then the race loop
   private class RaceLoop extends Thread {
      /**
       * Set from the UI thread through requestStop; checked once per frame and in the pause wait.
       */
      private boolean stopped = false;
      /**
       * The moment the race clock counts from; addElapsed moves it forward so that time spent
       * hidden is not counted.
       */
      private long startTime;

      public void requestStop() {
         this.stopped = true;
      }

      /**
       * e.g. with the clock started at 10000 ms, now 12000 and a pause of 5000, only 2000 is
       * added, so the clock reads zero rather than going negative.
       */
      public void addElapsed(long pausedTime) {
         // Only the time away since the race clock started counts
         this.startTime += Math.min(pausedTime, System.currentTimeMillis() - this.startTime);
      }

      public void run() {
         this.stopped = false;
         // Start light countdown
         try {
            // Three light frames held for 1 s, 1 s and 2 s; an exception skips the rest of the
            // countdown and the race starts at once.
            startSprite.setVisible(true);
            startSprite.setFrame(0);
            RaceCanvas.this.repaint();
            game.playSound(game.startSound);
            Thread.sleep(1000L);
            timerSeconds = 1;
            startSprite.setFrame(1);
            RaceCanvas.this.repaint();
            Thread.sleep(1000L);
            timerSeconds = 2;
            startSprite.setFrame(2);
            RaceCanvas.this.repaint();
            Thread.sleep(2000L);
            timerSeconds = -1;
            startSprite.setVisible(false);
            game.stopSound(game.startSound);
         } catch (Exception e) {
         }

         // The race clock starts only after the countdown.
         running = true;
         this.startTime = System.currentTimeMillis();

         while(!this.stopped) {
            // Update the race clock digits
            long tenths = (System.currentTimeMillis() - this.startTime) / 100L;
            // e.g. 754 tenths is 75 s, shown as 1:15.4; minutes get one digit, so after 9 they
            // wrap to 0.
            long seconds = tenths / 10L;
            long minutes = seconds / 60L % 10L;
            timerDigits[0].setFrame((int)minutes);
            timerDigits[2].setFrame((int)(seconds % 60L) / 10);
            timerDigits[3].setFrame((int)(seconds % 60L) % 10);
            timerDigits[5].setFrame((int)(tenths - seconds * 10L));
            // The player moves first, so the collision and lap checks below use this frame's
            // positions.
            player.update();

            // Update all AI opponent cars
            for(int car = 0; car < cars.length; ++car) {
               if (cars[car].racing) {
                  cars[car].update();
                  // Opponents stop once past the last lap, by the same rule that ends the race for
                  // the player.
                  if (cars[car].distance / trackLength + 1 > lapCount) {
                     cars[car].retire();
                  }
               }
            }

            int car;
            // Check collisions with opponent cars
            for(car = 0; car < cars.length; ++car) {
               // A bump needs the cars within 10 units along the track and within 15 in sideways
               // spin; it can repeat on following frames while they still overlap.
               if (cars[car].racing && Math.abs(player.position - cars[car].position) < 10 && Math.abs(player.spin - cars[car].spin) < 15) {
                  // Both cars lose half their speed
                  player.setSpeed(player.speed / 2);
                  cars[car].setSpeed(cars[car].speed / 2);

                  // Push the player sideways away from the opponent
                  if (player.spin < cars[car].spin) {
                     // e.g. a player at spin 5 against a car at 12 is pushed to -15.
                     player.setSpin(player.spin - 20);
                  } else {
                     player.setSpin(player.spin + 20);
                  }

                  (new Thread() {
                     // The crash sound runs on its own short thread, so its 200 ms wait does not
                     // stall the race loop.
                     public void run() {
                        game.playSound(game.boomSound);

                        try {
                           Thread.sleep(200L);
                        } catch (Exception e) {
                        }

                        game.stopSound(game.boomSound);
                     }
                  }).start();
               }
            }

            int previousLap = currentLap;
            // The lap comes from total distance; when it rises, the cumulative clock is stored for
            // the lap just finished, e.g. reaching lap 3 stores into lapTimes[1].
            currentLap = player.distance / trackLength + 1;
            if (currentLap > previousLap && currentLap > 1) {
               lapTimes[currentLap - 2] = tenths;
            }

            // The race ends once the lap counter passes the last lap
            if (currentLap > lapCount) {
               game.playSound(game.finishSound);
               currentLap = lapCount;
               finished = true;
               // One row per taking-part slot plus the player; mode 1 always uses all four rows,
               // and cars that no longer race keep distance 0.
               finalStandings = new int[opponentCount + 1][2];
               if (raceMode == 1) {
                  finalStandings = new int[4][2];
               }

               // Rows 0 to n-2 are car slots by index with their distance (0 if not racing); the
               // last row is the player as id 3.
               for(int row = 0; row < finalStandings.length; ++row) {
                  finalStandings[row][0] = row;
                  if (row < finalStandings.length - 1) {
                     if (cars[row].racing) {
                        finalStandings[row][1] = cars[row].distance;
                     }
                  } else {
                     finalStandings[row][0] = 3;
                     finalStandings[row][1] = player.distance;
                  }
               }

               // Sort standings so the farthest car comes first
               for(int first = 0; first < finalStandings.length - 1; ++first) {
                  for(int second = first + 1; second < finalStandings.length; ++second) {
                     if (finalStandings[first][1] < finalStandings[second][1]) {
                        int swapId = finalStandings[first][0];
                        int swapValue = finalStandings[first][1];
                        finalStandings[first][0] = finalStandings[second][0];
                        finalStandings[first][1] = finalStandings[second][1];
                        finalStandings[second][0] = swapId;
                        finalStandings[second][1] = swapValue;
                     }
                  }
               }

               if (raceMode > 0) {
                  int first;
                  int second;
                  int points;
                  if (raceMode == 1) {
                     // Mode 1 scores each race from scratch, while mode 2 adds to the totals kept
                     // since startRace.
                     results = new int[4][2];

                     for(first = 0; first < results.length; ++first) {
                        results[first][0] = first;
                        results[first][1] = 0;
                     }
                  }

                  // Award points by place: 1st=3, 2nd=2, 3rd=1, 4th=0
                  for(first = 0; first < finalStandings.length; ++first) {
                     for(second = 0; second < results.length; ++second) {
                        if (finalStandings[first][0] == results[second][0]) {
                           points = results[second][1];
                           points += 3 - first;
                           results[second][1] = points;
                        }
                     }
                  }

                  // Sorts by points descending; equal points are not swapped, so a tie favours the
                  // row already higher.
                  for(first = 0; first < results.length - 1; ++first) {
                     for(second = first + 1; second < results.length; ++second) {
                        if (results[first][1] < results[second][1]) {
                           int swapId = results[first][0];
                           int swapValue = results[first][1];
                           results[first][0] = results[second][0];
                           results[first][1] = results[second][1];
                           results[second][0] = swapId;
                           results[second][1] = swapValue;
                        }
                     }
                  }
               }
            }

            // Place is one plus the racing cars further along in total distance; retired cars
            // still count.
            place = 1;

            for(car = 0; car < cars.length; ++car) {
               if (cars[car].racing && cars[car].distance > player.distance) {
                  ++place;
               }
            }

            // The view is recomputed after every move, then flushGraphics pushes the frame.
            RaceCanvas.this.refreshView();
            RaceCanvas.this.flushGraphics();
            // On the finish frame the lap list changes from cumulative to per-lap times, and the
            // loop then ends.
            if (finished) {
               running = false;
               int lap;
               // Calculate lap times by subtracting previous lap time
               if (lapTimes.length > 1) {
                  // Walks from the end so each subtraction still sees the cumulative entry before
                  // it, e.g. 300, 620, 900 become 300, 320, 280 and the best lap is 280.
                  for(lap = lapTimes.length - 1; lap > 0; --lap) {
                     lapTimes[lap] = lapTimes[lap] - lapTimes[lap - 1];
                  }
               }

               // Both values are in tenths, the unit formatTime expects.
               elapsedTime = tenths;
               bestLapTime = lapTimes[0];

               for(lap = 0; lap < lapTimes.length; ++lap) {
                  if (bestLapTime > lapTimes[lap]) {
                     bestLapTime = lapTimes[lap];
                  }
               }

               // Keys are ignored during this second because running is false, so a key held at
               // the finish does not skip the panel.
               try {
                  Thread.sleep(1000L);
               } catch (Exception e) {
                  return;
               }

               // Keys work again afterwards, and the loop exits at the next check.
               running = true;
               this.requestStop();
            }

            while(!this.stopped) {
               // Pause while the canvas is hidden
               if (!wasHidden) {
                  break;
               }

               // Polls every 5 ms until showNotify clears wasHidden, which also shifts startTime
               // by the time away.
               try {
                  Thread.sleep(5L);
               } catch (Exception e) {
                  return;
               }
            }
         }
      }
   }

   // Updates 3D view - calculates camera position, positions road, cars, trees and UI elements
   public synchronized void refreshView() {
      // Synchronized on the canvas, because both the loop thread and loadTrack call it.
      this.headingOffset = 0;
      int seg = -1;

      // Finds the first segment whose unit range holds the player's position; the position must
      // lie in some range, or seg stays -1.
      for(int s = 0; s < this.trackSegments.length && seg == -1; ++s) {
         if (this.player.position >= this.trackSegments[s][1][0] && this.player.position <= this.trackSegments[s][1][1]) {
            seg = s;
         }
      }

      int baseX;
      int baseY;
      // The player's world point is the origin for the samples: straights use start + step *
      // offset, and curves read row offset + 2 of the stored points.
      if (this.trackSegments[seg][0][0] == 0) {
         int offset = this.player.position - this.trackSegments[seg][1][0];
         baseX = this.trackSegments[seg][4][0] * offset + this.trackSegments[seg][2][0];
         baseY = this.trackSegments[seg][4][1] * offset + this.trackSegments[seg][2][1];
      } else {
         baseX = this.trackSegments[seg][this.player.position - this.trackSegments[seg][1][0] + 2][0];
         baseY = this.trackSegments[seg][this.player.position - this.trackSegments[seg][1][0] + 2][1];
      }

      // Samples the 20 odd rows at 1, 3, ..., 39 units ahead, wrapping once past the lap end; the
      // search resumes at the last segment found and only restarts from 0 when that fails, such as
      // after wrapping.
      for(int sample = 0; sample < this.cameraSamples.length / 2; ++sample) {
         int trackPos = this.player.position + sample * 2 + 1;
         int row = sample * 2 + 1;
         if (trackPos >= this.trackLength) {
            trackPos -= this.trackLength;
         }

         int found = 0;

         for(int s = seg; s < this.trackSegments.length && found == 0; ++s) {
            if (trackPos >= this.trackSegments[s][1][0] && trackPos <= this.trackSegments[s][1][1]) {
               found = 1;
               seg = s;
            }
         }

         if (found == 0) {
            for(int s = 0; s < this.trackSegments.length && found == 0; ++s) {
               if (trackPos >= this.trackSegments[s][1][0] && trackPos <= this.trackSegments[s][1][1]) {
                  found = 1;
                  seg = s;
               }
            }
         }

         // Stored relative to the player's point, still in world orientation.
         if (this.trackSegments[seg][0][0] == 0) {
            int offset = trackPos - this.trackSegments[seg][1][0];
            this.cameraSamples[row][0] = this.trackSegments[seg][4][0] * offset + this.trackSegments[seg][2][0] - baseX;
            this.cameraSamples[row][1] = this.trackSegments[seg][4][1] * offset + this.trackSegments[seg][2][1] - baseY;
         } else {
            this.cameraSamples[row][0] = this.trackSegments[seg][trackPos - this.trackSegments[seg][1][0] + 2][0] - baseX;
            this.cameraSamples[row][1] = this.trackSegments[seg][trackPos - this.trackSegments[seg][1][0] + 2][1] - baseY;
         }

         // Roadside code per row: straights give 0, curve types 1..4 and 13..16 give 4, other
         // curves give 5.
         this.cameraSamples[row][2] = this.trackSegments[seg][0][0];
         if (this.cameraSamples[row][2] != 0) {
            if (this.cameraSamples[row][2] >= 1 && this.cameraSamples[row][2] <= 4 || this.cameraSamples[row][2] >= 13 && this.cameraSamples[row][2] <= 16) {
               this.cameraSamples[row][2] = 4;
            } else {
               this.cameraSamples[row][2] = 5;
            }
         } else {
            this.cameraSamples[row][2] = 0;
         }

         // Units 9..16 of the lap get code 1, which matches none of the scenery tests below, so
         // that stretch stays bare.
         if (trackPos > 8 && trackPos <= 16) {
            this.cameraSamples[row][2] = 1;
         }
      }

      // Aims at the sample 21 units ahead (row length / 2 + 1); changes of 1 or less are ignored
      // to keep the view steady.
      int angle = TrigMath.atan2(this.cameraSamples[this.cameraSamples.length / 2 + 1][0], this.cameraSamples[this.cameraSamples.length / 2 + 1][1]);
      if (Math.abs(angle - this.cameraHeading) > 1) {
         this.cameraHeading = angle;
      }

      int i;
      for(i = 0; i < this.cameraSamples.length / 2; ++i) {
         int row = i * 2 + 1;
         // Rotates each sampled offset by cameraHeading, keeping the sideways result in column 0
         // for the projection below.
         this.cameraSamples[row][0] = TrigMath.rotateX(this.cameraSamples[row][0], this.cameraSamples[row][1], this.cameraHeading);
         int step;
         int previous;
         int previousType;
         if (i > 0) {
            step = this.cameraSamples[row][0] - this.cameraSamples[row - 2][0];
            previous = this.cameraSamples[row - 2][0];
            previousType = this.cameraSamples[row - 2][2];
         } else {
            step = this.cameraSamples[row][0];
            previous = 0;
            previousType = this.cameraSamples[row][2];
         }

         // Even rows take the midpoint of their odd neighbours, e.g. rows 3 and 5 at 10 and 16
         // give row 4 = 13; row 0 is half of row 1; each takes the previous odd row's code.
         this.cameraSamples[row - 1][0] = previous + step * 1 / 2;
         this.cameraSamples[row - 1][2] = previousType;
      }

      // The car is turned toward the road direction only while it is moving.
      if (this.player.speed > 0) {
         this.player.setHeading(this.cameraHeading);
      }

      // Headings of 180 or more lose 180, e.g. 250 gives 70, which puts the two background copies
      // at x 70 and -110.
      this.headingOffset = this.cameraHeading;
      if (this.headingOffset >= 180) {
         this.headingOffset -= 180;
      }

      this.backgroundLayers[0].setPosition(this.headingOffset, 0);
      this.backgroundLayers[1].setPosition(this.headingOffset - 180, 0);
      // Minimap marker: track-point coordinates divided by 3 give map pixels, minus 2 to centre
      // the marker; position / 10 picks the point that owns the unit.
      this.mapCar.setPosition(this.mapX + this.trackData[this.player.position / 10 * 3] / 3 - 2, this.mapY + this.trackData[this.player.position / 10 * 3 + 1] / 3 - 2);

      // Opponent markers go through the permutation, so the marker colour matches the car's name;
      // a retired car is parked at the first track point.
      for(i = 0; i < this.cars.length; ++i) {
         this.carSprites[i].setVisible(false);
         this.mapCarSprites[rankPermutations[this.permutationIndex][i]].setVisible(false);
         if (this.cars[i].racing) {
            this.mapCarSprites[rankPermutations[this.permutationIndex][i]].setVisible(true);
            if (this.cars[i].retired) {
               this.mapCarSprites[rankPermutations[this.permutationIndex][i]].setPosition(this.mapX + this.trackData[0] / 3 - 1 + 1, this.mapY + this.trackData[1] / 3 - 1 + 1);
            } else {
               this.mapCarSprites[rankPermutations[this.permutationIndex][i]].setPosition(this.mapX + this.trackData[this.cars[i].position / 10 * 3] / 3 - 1 + 1, this.mapY + this.trackData[this.cars[i].position / 10 * 3 + 1] / 3 - 1 + 1);
            }
         }
      }

      // All scenery starts hidden each frame and is shown again only where a row calls for it.
      for(i = 0; i < this.treeSprites.length; ++i) {
         this.treeSprites[i].setVisible(false);
      }

      for(i = 0; i < this.leftSignSprites.length; ++i) {
         this.leftSignSprites[i].setVisible(false);
         this.rightSignSprites[i].setVisible(false);
      }

      this.bannerSprite.setVisible(false);

      // Place road segments with perspective projection - farther segments are smaller
      // Place roadside elements - trees, signs, banners
      for(int row = this.cameraSamples.length - 1; row >= 0; --row) {
         // Row 0 is 120 wide at y 59 and row 39 is 3 wide at y 20; the shift moves the road by
         // half the rotated sideways offset plus the player's spin.
         int roadWidth = 120 - row * 1 * 120 / 40;
         int shift = this.cameraSamples[row][0] / 2 + this.player.spin;
         int leftEdge = (this.getWidth() - roadWidth) / 2 - shift;
         int rightEdge = (this.getWidth() + roadWidth) / 2 - shift;
         int center = this.getWidth() / 2 - shift;
         int screenY = 60 - (row + 1) * 1;
         int trackPos = this.player.position + row;
         if (trackPos >= this.trackLength) {
            trackPos -= this.trackLength;
         }

         // Odd rows carry the road sprites: row 1 uses roadSprites[0], the widest, and the frame
         // flips every 10 units to make moving stripes.
         if (row % 2 == 1) {
            this.roadSprites[row / 2].setPosition(leftEdge, screenY);
            this.roadSprites[row / 2].setFrame((this.player.position + row / 2) / 10 % 2);
         }

         int slot;
         int frame;
         // Place other cars at correct distance
         for(int car = 0; car < this.cars.length; ++car) {
            if (this.cars[car].racing) {
               // A car is drawn 10 rows beyond its position, so a car level with the player
               // appears at row 10.
               int carPos = this.cars[car].position + 10;
               if (carPos >= this.trackLength) {
                  carPos -= this.trackLength;
               }

               if (trackPos == carPos) {
                  // The sideways spin scales with road width, e.g. spin 40 is 40 pixels on row 0
                  // (width 120) and 20 on row 20 (width 60).
                  int carX = this.cars[car].spin * roadWidth / 120;
                  // Frame from distance: rows 0..15 give 4 (the 5 is capped), rows 16..23 give 3,
                  // down to 1 at rows 32..39.
                  int carFrame = 5 - row / 8;
                  // Sprite frame based on distance
                  if (carFrame >= 5) {
                     carFrame = 4;
                  }

                  if (!this.cars[car].retired) {
                     this.carSprites[rankPermutations[this.permutationIndex][car]].setVisible(true);
                     this.carSprites[rankPermutations[this.permutationIndex][car]].setFrame(carFrame);
                     this.carSprites[rankPermutations[this.permutationIndex][car]].setPosition(center + carX - 10, screenY - 10);
                  }
               }
            }
         }

         // Left side tree every 80 units
         if (this.cameraSamples[row][2] == 0 && (this.player.position + row) % 80 == 15) {
            // Scenery frames run one above the car frames: rows 0..23 give 4, rows 24..31 give 3
            // and rows 32..39 give 2.
            frame = 5 - row / 8 + 1;
            if (frame >= 5) {
               frame = 4;
            }

            this.treeSprites[0].setVisible(true);
            this.treeSprites[0].setFrame(frame);
            this.treeSprites[0].setPosition(leftEdge - 16, screenY - 24);
         }

         // Right side tree every 80 units
         if (this.cameraSamples[row][2] == 0 && (this.player.position + row) % 80 == 55) {
            frame = 5 - row / 8 + 1;
            if (frame >= 5) {
               frame = 4;
            }

            this.treeSprites[1].setVisible(true);
            this.treeSprites[1].setFrame(frame);
            this.treeSprites[1].setPosition(rightEdge, screenY - 24);
         }

         // Left side banner every 400 units
         if (this.cameraSamples[row][2] == 0 && (this.player.position + row) % 400 == 120) {
            frame = 5 - row / 8 + 1;
            if (frame >= 5) {
               frame = 4;
            }

            this.bannerSprite.setVisible(true);
            this.bannerSprite.setFrame(frame);
            this.bannerSprite.setPosition(leftEdge - 40, screenY - 22);
         }

         // Right side banner every 400 units
         if (this.cameraSamples[row][2] == 0 && (this.player.position + row) % 400 == 280) {
            frame = 5 - row / 8 + 1;
            if (frame >= 5) {
               frame = 4;
            }

            this.bannerSprite.setVisible(true);
            this.bannerSprite.setFrame(frame);
            this.bannerSprite.setPosition(rightEdge, screenY - 22);
         }

         // Left side signs every 20 units
         if (this.cameraSamples[row][2] == 4 && (this.player.position + row) % 20 == 0) {
            frame = 5 - row / 8 + 1;
            if (frame >= 5) {
               frame = 4;
            }

            slot = -1;

            // Picks the last hidden sprite in the pool; signs fall every 20 units, so at most two
            // fit in 40 rows and the pool of five always has a free slot.
            for(int sign = 0; sign < this.leftSignSprites.length; ++sign) {
               if (!this.rightSignSprites[sign].isVisible()) {
                  slot = sign;
               }
            }

            if (slot >= 0) {
               this.rightSignSprites[slot].setVisible(true);
               this.rightSignSprites[slot].setFrame(frame);
               this.rightSignSprites[slot].setPosition(leftEdge - 10, screenY - 22);
            }
         }

         // Right side signs every 20 units
         if (this.cameraSamples[row][2] == 5 && (this.player.position + row) % 20 == 0) {
            frame = 5 - row / 8 + 1;
            if (frame >= 5) {
               frame = 4;
            }

            slot = -1;

            for(int sign = 0; sign < this.leftSignSprites.length; ++sign) {
               if (!this.leftSignSprites[sign].isVisible()) {
                  slot = sign;
               }
            }

            if (slot >= 0) {
               this.leftSignSprites[slot].setVisible(true);
               this.leftSignSprites[slot].setFrame(frame);
               this.leftSignSprites[slot].setPosition(rightEdge, screenY - 22);
            }
         }
      }

      // Player car, hidden while sliding
      this.playerCarSprite.setVisible(!this.player.isSliding());
      // visualTurn selects the frame of both the car and the wheel.
      this.playerCarSprite.setFrame(this.player.visualTurn);
      this.wheelSprite.setFrame(this.player.visualTurn);
      // The HUD shows the lap as current/total and the place as place/(opponentCount + 1), each
      // value a single digit frame.
      this.lapDigits[0].setFrame(this.currentLap);
      this.lapDigits[2].setFrame(this.lapCount);
      this.placeDigits[0].setFrame(this.place);
      this.placeDigits[2].setFrame(this.opponentCount + 1);
   }

   // Formats a time in tenths of a second as M:SS.T
   public String formatTime(long tenths) {
      // e.g. 754 tenths gives 75 s and "1:15.4", and 605 gives 60 s and "1:00.5"; minutes are not
      // limited to one digit here.
      long seconds = tenths / 10L;
      return seconds % 60L < 10L ? seconds / 60L + ":0" + seconds % 60L + "." + (tenths - seconds * 10L) : seconds / 60L + ":" + seconds % 60L + "." + (tenths - seconds * 10L);
   }

   public void showNotify() {
      // Turns the backlight on when the game's illumination option is set.
      if (this.game.isIlluminationOn()) {
         Light.setLightOn();
      }

      // After a hide, the time away is handed to the loop so the race clock skips it, and clearing
      // the flag ends the loop's pause wait.
      if (this.wasHidden) {
         this.animThread.addElapsed(System.currentTimeMillis() - this.hideTime);
         this.wasHidden = false;
      }

   }

   public void hideNotify() {
      // Pauses the race loop and records the time; the light is switched off only if the screen
      // now shown is not a Canvas.
      this.wasHidden = true;
      this.hideTime = System.currentTimeMillis();
      if (!(Display.getDisplay(this.game).getCurrent() instanceof Canvas)) {
         Light.setLightOff();
      }

   }
}
