/*
 * Callbacks the splash uses to report the sound choice and return the display.
 */
package alveren;

import javax.microedition.lcdui.Canvas;

public interface LogoHost {
   void startWithSound();

   void startWithoutSound();

   void finishIntro();

   Canvas getCanvas();
}
