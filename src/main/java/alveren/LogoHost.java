package alveren;

import com.kimjunco.j2me.ConvKeyCanvas;

/**
 * Callbacks from LogoCanvas for the sound choice, intro end and next canvas.
 */
public interface LogoHost {
   void startWithSound();

   void startWithoutSound();

   void finishIntro();

   ConvKeyCanvas getCanvas();
}
