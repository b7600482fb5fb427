/*
 * Shows a splash sequence before the game: a logo screen with an optional star rating and a sound
 * prompt, then a timed logo animation, after which control passes to the host. The constructor
 * loads assets and starts a worker thread. That thread runs three phases in order, each a loop on
 * a static flag: an intro of three unpaused half-second ticks, a menu wait that keyPressed (or a
 * corner tap) ends, and an animation stepped by frameIndex. paint reads the same static flags to
 * decide what to draw. hideNotify and keyPressed toggle paused, which freezes the phase counters
 * and shows a resume prompt. However the thread ends, it gives the display to the host canvas and
 * releases the images and the MIDI player.
 */
package alveren;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.midlet.MIDlet;

/**
 * Also serves as the Runnable for its own worker thread, so the phase loops in run and the drawing
 * in paint share the fields below.
 */
public final class LogoCanvas extends Canvas implements Runnable {
   private static int screenWidth;
   private static int screenHeight;
   private MIDlet midlet;
   private LogoHost host;
   private static boolean musicOn;
   /**
    * Set true once the intro ends and again when a menu key is chosen; run's animation loop lasts
    * as long as this stays true.
    */
   private static boolean showResult;
   private static boolean introPhase;
   private static boolean menuActive;
   /**
    * Chooses between the six-image column animation with music and the three-image slideshow
    * without it.
    */
   private static boolean largeScreen;
   /**
    * Number of filled stars drawn, out of five; zero hides the stars altogether.
    */
   private int starRating;
   private static Player music;
   private Image bgImage;
   private Image logoSmall;
   private Image[] logos;
   private Image gameLogo;
   private Image soundPrompt;
   private Image starImage;
   private Image logoFirst;
   private Image logoThird;
   private static Image moreGameImage;
   private int starsX;
   private int starsY;
   private int starGap;
   private static boolean showStars;
   private static boolean paused;
   private static boolean animationStarted;
   /**
    * Cleared in stopWorker; run never reads it, so clearing it does not end the loop.
    */
   private volatile Thread worker;
   private long lastFrameTime;
   /**
    * Used as the delay for most animation rows and as the shortest gap between two animation
    * frames.
    */
   private static int minFrameMs;
   /**
    * Playback position saved by hideNotify so resumeMusic can continue from it instead of from the
    * start.
    */
   private static long savedMediaTime;
   /**
    * Current row of animationSteps on large screens, or current entry of logos otherwise; it only
    * advances while not paused.
    */
   private static int frameIndex;
   /**
    * Centre X of the left, middle and right animation columns; loadImages overwrites the values
    * set in the constructor.
    */
   private int[] columnX;
   private int[] slotOffsets;
   private int[] slotValues;
   /**
    * Each row is one frame: three (image index, value) pairs for the left, middle and right
    * columns, followed by the frame's delay in ms at index 6. An index of -1 hides that column.
    * Index 3 draws at the left column X and index 4 at the right. Index 5 uses the value to choose
    * its image (see paint).
    */
   private int[][] animationSteps;

   static {
      musicOn = false;
      showResult = false;
      introPhase = true;
      menuActive = false;
      largeScreen = false;
      showStars = true;
      paused = false;
      animationStarted = false;
      minFrameMs = 40;
      savedMediaTime = 0L;
      frameIndex = 0;
   }

   public LogoCanvas(MIDlet midlet, LogoHost host) {
      this.lastFrameTime = 0L;
      this.columnX = new int[]{35, 88, 140};
      this.slotOffsets = new int[]{16, 14, 5, 1, -3, -2, 2};
      this.slotValues = new int[]{18, 15, -2, 0};
      // The first row is held for 500 ms and the last for 1000 ms, and every other row for
      // minFrameMs. That value is copied into the table when the constructor runs, so changing
      // minFrameMs later does not change these delays.
      this.animationSteps = new int[][]{{2, this.slotOffsets[6], 0, this.slotOffsets[6], 1, this.slotOffsets[6], 500}, {2, this.slotOffsets[2], 0, this.slotOffsets[2], 1, this.slotOffsets[2], minFrameMs}, {2, this.slotOffsets[1], 0, this.slotOffsets[1], 1, this.slotOffsets[1], minFrameMs}, {2, this.slotOffsets[0], 0, this.slotOffsets[0], 1, this.slotOffsets[0], minFrameMs, 2}, {-1, this.slotValues[0], -1, this.slotValues[0], -1, this.slotValues[0], minFrameMs}, {-1, this.slotValues[0], 5, this.slotValues[0], -1, this.slotValues[0], minFrameMs}, {-1, this.slotValues[0], 5, this.slotValues[1], -1, this.slotValues[0], minFrameMs}, {-1, this.slotValues[0], 5, this.slotValues[2], -1, this.slotValues[0], minFrameMs}, {-1, this.slotValues[0], 5, this.slotValues[3], -1, this.slotValues[0], minFrameMs}, {-1, this.slotValues[0], 5, this.slotValues[0], -1, this.slotValues[0], minFrameMs}, {-1, this.slotValues[0], 5, this.slotValues[1], 5, this.slotValues[0], minFrameMs, 1}, {-1, this.slotValues[0], 5, this.slotValues[2], 5, this.slotValues[1], minFrameMs}, {5, this.slotValues[0], 5, this.slotValues[3], 5, this.slotValues[2], minFrameMs}, {5, this.slotValues[1], 5, this.slotValues[0], 5, this.slotValues[3], minFrameMs}, {5, this.slotValues[2], 5, this.slotValues[1], 5, this.slotValues[0], minFrameMs}, {5, this.slotValues[3], 5, this.slotValues[2], 5, this.slotValues[1], minFrameMs}, {5, this.slotValues[0], 5, this.slotValues[3], 5, this.slotValues[2], minFrameMs}, {5, this.slotValues[1], 5, this.slotValues[0], 5, this.slotValues[3], minFrameMs}, {5, this.slotValues[2], 2, this.slotOffsets[0], 5, this.slotValues[0], minFrameMs}, {5, this.slotValues[3], 2, this.slotOffsets[1], 5, this.slotValues[1], minFrameMs}, {5, this.slotValues[0], 2, this.slotOffsets[2], 5, this.slotValues[2], minFrameMs}, {5, this.slotValues[1], 2, this.slotOffsets[3], 5, this.slotValues[3], minFrameMs}, {5, this.slotValues[2], 2, this.slotOffsets[4], 5, this.slotValues[0], minFrameMs}, {5, this.slotValues[3], 2, this.slotOffsets[5], 5, this.slotValues[1], minFrameMs}, {3, this.slotOffsets[0], 2, this.slotOffsets[6], 5, this.slotValues[2], minFrameMs}, {3, this.slotOffsets[1], 2, this.slotOffsets[6], 5, this.slotValues[3], minFrameMs}, {3, this.slotOffsets[2], 2, this.slotOffsets[6], 5, this.slotValues[0], minFrameMs}, {3, this.slotOffsets[3], 2, this.slotOffsets[6], 5, this.slotValues[1], minFrameMs}, {3, this.slotOffsets[4], 2, this.slotOffsets[6], 5, this.slotValues[2], minFrameMs}, {3, this.slotOffsets[5], 2, this.slotOffsets[6], 5, this.slotValues[3], minFrameMs}, {4, this.slotOffsets[0], 2, this.slotOffsets[6], 3, this.slotOffsets[6], minFrameMs}, {4, this.slotOffsets[1], 2, this.slotOffsets[6], 3, this.slotOffsets[6], minFrameMs}, {4, this.slotOffsets[2], 2, this.slotOffsets[6], 3, this.slotOffsets[6], minFrameMs}, {4, this.slotOffsets[6], 2, this.slotOffsets[6], 3, this.slotOffsets[6], 1000}};
      this.setFullScreenMode(true);
      this.midlet = midlet;
      this.host = host;
      menuActive = true;
      String ratingStr = midlet.getAppProperty("gplus-star");
      // A gplus-star value that is not a number makes parseInt throw, which fails the constructor;
      // a missing property means zero stars.
      this.starRating = ratingStr != null ? Integer.parseInt(ratingStr.trim()) : 0;
      if (this.starRating == 0) {
         showStars = false;
      }

      // The size is fixed at 240x320 rather than read from the canvas, so largeScreen is always
      // true here (320 > 203).
      screenWidth = 240;
      screenHeight = 320;
      largeScreen = screenHeight > 203;
      // Must come after the size and largeScreen are set, because they decide how many logos are
      // loaded and where things are placed.
      this.loadImages();
      if (menuActive && largeScreen) {
         try {
            // Realizing and prefetching now means start() has little to do later. If this fails,
            // music stays null, which resumeMusic and releaseResources both check.
            music = Manager.createPlayer(this.midlet.getClass().getResourceAsStream("/gplus/sound1.mid"), "audio/midi");
            music.realize();
            music.prefetch();
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      // Started last so run never sees images that have not been loaded yet.
      this.worker = new Thread(this);
      this.worker.start();
   }

   protected final void pointerReleased(int x, int y) {
      if (menuActive) {
         // A tap in the bottom 33 px within 23 px of either edge acts as the left (-6) or right
         // (-7) soft key; other taps are ignored.
         if (x < 23 && y > screenHeight - 33) {
            this.keyPressed(-6);
            return;
         }

         if (x > screenWidth - 23 && y > screenHeight - 33) {
            this.keyPressed(-7);
            return;
         }
      }

   }

   public final void keyPressed(int key) {
      if (paused) {
         // While paused, only these select and 5 key codes resume; every other key is ignored
         // until then.
         if (key == -5 || key == -20 || key == 20 || key == Canvas.KEY_NUM5) {
            resumeMusic();
            paused = false;
         }
      } else if (menuActive) {
         // Music plays only when musicOn and largeScreen are both true. The left key sets musicOn
         // to largeScreen, so it enables music on large screens. The right key sets it to
         // !largeScreen, which always leaves that pair false.
         if (key == -6 || key == -21 || key == 21) {
            musicOn = largeScreen;
            showResult = true;
            menuActive = false;
            this.host.startWithSound();
         } else if (key == -7 || key == -22 || key == 22) {
            musicOn = !largeScreen;
            showResult = true;
            menuActive = false;
            this.host.startWithoutSound();
         }
      }

   }

   public final void hideNotify() {
      // Returning early on a second hide keeps the position saved by the first one.
      if (paused) return;
      if (musicOn && largeScreen) {
         try {
            if (music != null) {
               if (savedMediaTime > 0L) {
                  savedMediaTime = 0L;
               }

               savedMediaTime = music.getMediaTime();
               music.stop();
            }
         } catch (Exception e) {
         }
      }

      // paused is set even when there is no music, so the animation counters stop while the canvas
      // is hidden.
      paused = true;
   }

   /**
    * Showing the canvas again does not resume anything: the paused screen stays until one of the
    * resume keys in keyPressed is pressed.
    */
   public final void showNotify() {
   }

   public final void paint(Graphics g) {
      if (paused) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         g.setColor(16711680);
         g.setFont(Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD, Font.SIZE_MEDIUM));
         // Red text, centred horizontally, with its top at mid-screen.
         g.drawString("按5键或中间键继续", screenWidth / 2, screenHeight / 2, Graphics.HCENTER | Graphics.TOP);
      } else if (introPhase || menuActive) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         // The shift applies to the whole difference, so the logo is centred horizontally and its
         // top lands at (screenHeight/2 - height)/2. With a 320 px screen it is centred in the top
         // 160 px.
         g.drawImage(this.gameLogo, screenWidth - this.gameLogo.getWidth() >> 1, screenHeight / 2 - this.gameLogo.getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
         if (showStars) {
            g.drawImage(largeScreen ? this.logos[2] : this.logoSmall, this.starsX, this.starsY, Graphics.TOP | Graphics.LEFT);
            int starYOffset = largeScreen ? this.logos[2].getHeight() : this.logoSmall.getHeight();
            // Centres the star row vertically against the logo drawn beside it.
            starYOffset = this.starsY + (starYOffset - this.starImage.getHeight() >> 1);

            for(int i = 0; i < 5; ++i) {
               // Stars follow the logo after a starGap, each starGap plus half the star image
               // wide. With gap 2 and a 20 px wide star image, star i starts at starsX + logoWidth
               // + 2 + i*12.
               int xPos = this.starsX + (largeScreen ? this.logos[2].getWidth() : this.logoSmall.getWidth()) + this.starGap + i * (this.starGap + (this.starImage.getWidth() >> 1));
               // The star image holds a filled and an empty star side by side; clip to one half
               int filledOffset = i < this.starRating ? 0 : this.starImage.getWidth() >> 1;
               g.setClip(xPos, starYOffset, this.starImage.getWidth() >> 1, this.starImage.getHeight());
               g.drawImage(this.starImage, xPos - filledOffset, starYOffset, Graphics.TOP | Graphics.LEFT);
               g.setClip(0, 0, screenWidth, screenHeight);
            }
         } else {
            g.drawImage(largeScreen ? this.logos[2] : this.logoSmall, screenWidth / 2, this.starsY, Graphics.HCENTER | Graphics.TOP);
         }

         if (menuActive) {
            g.drawImage(this.soundPrompt, 0, screenHeight - this.soundPrompt.getHeight(), Graphics.TOP | Graphics.LEFT);
            return;
         }
      } else if (showResult) {
         g.setColor(0);
         g.fillRect(0, 0, screenWidth, screenHeight);
         if (largeScreen) {
            if (largeScreen) {
               g.drawImage(this.bgImage, screenWidth >> 1, screenHeight >> 1, Graphics.HCENTER | Graphics.VCENTER);
               int colIdx;
               for(colIdx = 0; colIdx < 3; ++colIdx) {
                  // The even entries of the frame row are image indices and the odd entries are
                  // values; colIdx << 1 picks the pair for this column.
                  if (this.animationSteps[frameIndex][colIdx << 1] != -1) {
                     int xPos = this.columnX[colIdx];
                     if (this.animationSteps[frameIndex][colIdx << 1] == 3) {
                        xPos = this.columnX[0];
                     } else if (this.animationSteps[frameIndex][colIdx << 1] == 4) {
                        xPos = this.columnX[2];
                     }

                     // For index 5 the value picks the image: slotValues[0] draws logoFirst,
                     // slotValues[1] draws logos[5], slotValues[2] draws logoThird, and
                     // slotValues[3] draws nothing, which leaves that column blank for the frame.
                     if (this.animationSteps[frameIndex][colIdx << 1] == 5) {
                        // Shifts the middle and right columns 1 px left, and only for logoFirst
                        // and logoThird.
                        int[] xOffsets = new int[]{0, -1, -1};
                        if (this.animationSteps[frameIndex][(colIdx << 1) + 1] == this.slotValues[0]) {
                           g.drawImage(this.logoFirst, xPos + xOffsets[colIdx], screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (this.animationSteps[frameIndex][(colIdx << 1) + 1] == this.slotValues[1]) {
                           g.drawImage(this.logos[this.animationSteps[frameIndex][colIdx << 1]], xPos, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        } else if (this.animationSteps[frameIndex][(colIdx << 1) + 1] == this.slotValues[2]) {
                           g.drawImage(this.logoThird, xPos + xOffsets[colIdx], screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                        }
                     } else {
                        g.drawImage(this.logos[this.animationSteps[frameIndex][colIdx << 1]], xPos, screenHeight / 2, Graphics.HCENTER | Graphics.VCENTER);
                     }
                  }
               }
            }

            return;
         }

         // Small-screen slideshow: each logo in turn, centred, one per loop step.
         g.drawImage(this.logos[frameIndex], screenWidth - this.logos[frameIndex].getWidth() >> 1, screenHeight - this.logos[frameIndex].getHeight() >> 1, Graphics.TOP | Graphics.LEFT);
         return;
      } else {
         // After all phases have ended, only black is drawn until the host canvas takes over.
         g.setColor(0);
         g.fillRect(0, 0, g.getClipWidth(), g.getClipHeight());
      }
   }

   private synchronized void stopWorker() {
      if (this.worker != null) {
         this.worker = null;
      }

   }

   public final void run() {
      try {
         // The for-update sets showResult after every pass, so it is already true when the intro
         // ends, even before a menu choice.
         for(int i = 0; introPhase; showResult = true) {
            this.repaintScreen(-1);
            Thread.sleep(500L);
            if (!paused) {
               ++i;
            }

            // Only unpaused ticks count: i reaches 3 after three unpaused passes, about 1.5 s of
            // unpaused time, and then introPhase becomes false.
            introPhase = i < 3;
         }

         // keyPressed clears menuActive; this loop only keeps the prompt drawn.
         while(menuActive) {
            this.repaintScreen(-1);
            Thread.sleep(200L);
         }

         while(showResult) {
            if (!animationStarted) {
               animationStarted = true;
            }

            if (largeScreen) {
               // Music starts on the first animation frame. The pause check prevents it from
               // restarting while hidden.
               if (frameIndex == 0 && !paused) {
                  // Music starts with the first animation frame, and only if sound was chosen and
                  // the splash is not paused.
                  resumeMusic();
               }

               this.repaintScreen(-1);
               // Each frame is held for its own row delay from index 6 before frameIndex moves on.
               Thread.sleep(this.animationSteps[frameIndex][6]);
               if (!paused) {
                  ++frameIndex;
               }

               long now;
               // Adds extra sleep if less than minFrameMs has passed since the previous frame's
               // timestamp; the first frame skips this because no timestamp exists yet.
               if (this.lastFrameTime != 0L) {
                  now = System.currentTimeMillis();
                  long elapsed = now - this.lastFrameTime;
                  if (elapsed < minFrameMs) {
                     Thread.sleep(minFrameMs - elapsed);
                  }
               }

               this.lastFrameTime = System.currentTimeMillis();
               // Past the last row the loop ends and the finally block hands over to the host.
               if (frameIndex >= this.animationSteps.length) {
                  showResult = false;
               }
            } else {
               this.repaintScreen(-1);
               Thread.sleep(1000L);
               if (!paused) {
                  ++frameIndex;
               }

               // The small-screen slideshow ends after one pass through logos, three images at one
               // second each.
               if (frameIndex >= this.logos.length) {
                  showResult = false;
               }
            }
         }

      } catch (Exception e) {
         e.printStackTrace();
      } finally {
         // Runs on normal completion and on any exception, so the host always gets the display
         // back and the images and player are freed afterwards.
         this.stopWorker();
         this.host.finishIntro();
         Display.getDisplay(this.midlet).setCurrent(this.host.getCanvas());
         this.releaseResources();
      }
   }

   private void loadImages() {
      try {
         this.starImage = Image.createImage("/gplus/star.png");
         this.gameLogo = Image.createImage("/gplus/gameLogo.png");
         if (menuActive) {
            this.soundPrompt = Image.createImage("/gplus/soundAsk.png");
         }

         // The loop below loads logo0.png up to logo5.png on large screens, or logo0.png to
         // logo2.png otherwise; logos[5] is the middle image for index-5 columns.
         this.logos = new Image[largeScreen ? 6 : 3];

         int i;
         for(i = 0; i < this.logos.length; ++i) {
            this.logos[i] = Image.createImage("/gplus/logo" + i + ".png");
         }

         if (largeScreen) {
            this.bgImage = Image.createImage("/gplus/bg.png");
            this.logoFirst = Image.createImage("/gplus/logo51.png");
            this.logoThird = Image.createImage("/gplus/logo52.png");
            this.columnX[0] = 67;
            this.columnX[1] = 120;
            this.columnX[2] = 172;
         } else {
            this.logoSmall = Image.createImage("/gplus/logoo.png");
         }

         // Columns are spaced (bgWidth - 16)/3 apart around the screen centre. With a 160 px
         // background that is 48 px, giving 72, 120 and 168.
         this.columnX[0] = screenWidth / 2 - (this.bgImage.getWidth() - 16) / 3;
         this.columnX[1] = screenWidth / 2;
         this.columnX[2] = screenWidth / 2 + (this.bgImage.getWidth() - 16) / 3;
         this.starGap = 2;
         // Shift binds after the subtractions, so this is (screenWidth - rowWidth)/2 and centres a
         // row made of the logo, a gap and five half-star slots.
         this.starsX = screenWidth - 5 * (this.starGap + this.starImage.getWidth() / 2) - this.logos[2].getWidth() - this.starGap >> 1;
         this.starsY = screenHeight >> 1;
      } catch (Exception e) {
         e.printStackTrace();
      }

   }

   private static void resumeMusic() {
      if (musicOn && largeScreen) {
         try {
            if (music != null) {
               // Volume is forced to full each time playback resumes, if the player offers a
               // volume control.
               VolumeControl vc = (VolumeControl)music.getControl("VolumeControl");
               if (vc != null) {
                  vc.setLevel(100);
               }

               // A saved position of zero means the music starts from the beginning.
               if (savedMediaTime > 0L) {
                  music.setMediaTime(savedMediaTime);
               }

               music.start();
               Thread.yield();
            }
         } catch (Exception e) {
         }

      }
   }

   /**
    * Drops image references so they can be garbage-collected, then stops and closes the shared
    * static player so its resources are released.
    */
   private void releaseResources() {
      this.gameLogo = null;
      this.soundPrompt = null;
      this.starImage = null;
      this.bgImage = null;

      for(int i = 0; i < this.logos.length; ++i) {
         this.logos[i] = null;
      }

      this.logos = null;
      this.logoFirst = null;
      this.logoThird = null;
      this.logoSmall = null;
      if (music != null) {
         try {
            music.stop();
            music.close();
            music = null;
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

   }

   private void repaintScreen(int unused) {
      // serviceRepaints blocks until paint has finished, so each frame is on screen before run
      // sleeps.
      this.repaint(0, 0, screenWidth, screenHeight);
      this.serviceRepaints();
   }

   /**
    * Fills a fixed 240x320 area in black and centres the image at (120, 160). It can be called
    * without an instance.
    */
   public static void drawMoreGame(Graphics g, int w, int h) {
      g.setColor(0);
      g.fillRect(0, 0, 240, 320);
      if (moreGameImage == null) {
         try {
            // The image is loaded once and cached in a static field. If loading fails it stays
            // null and the next call tries again.
            moreGameImage = Image.createImage("/gplus/moreGame.png");
         } catch (Exception e) {
            e.printStackTrace();
         }
      }

      g.drawImage(moreGameImage, 120, 160, Graphics.HCENTER | Graphics.VCENTER);
   }

   /**
    * platformRequest runs on its own thread so the caller is not blocked while the platform
    * handles the request.
    */
   public static void openMoreGames(MIDlet midlet) {
      (new MoreGamesOpener(midlet)).start();
   }
}
