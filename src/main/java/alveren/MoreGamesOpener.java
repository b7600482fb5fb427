/*
 * Opens the more-games link through the platform on a background thread. The URL comes from the
 * gplus-url app property, with a built-in fallback when it is missing.
 */
package alveren;

import javax.microedition.midlet.MIDlet;

final class MoreGamesOpener extends Thread {
   private final MIDlet midlet;

   MoreGamesOpener(MIDlet midlet) {
      this.midlet = midlet;
   }

   public final void run() {
      try {
         String url = this.midlet.getAppProperty("gplus-url");
         this.midlet.platformRequest(url != null ? url : "http://wap.gamesite.example/?");
      } catch (Exception e) {
         e.printStackTrace();
      }

   }
}
