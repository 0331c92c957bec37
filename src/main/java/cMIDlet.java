import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class cMIDlet extends MIDlet {
   static long key = 0x0123456789abcdefL;
   static cMIDlet midlet;
   static GameCanvas canvas;

   public cMIDlet()
   {
      midlet = this;
      canvas = new GameCanvas();
   }

   public void startApp()
   {
      // Called on first start and after each pause. The constructor has already built the canvas.
      canvas.resumeDisplay();
   }

   public void pauseApp()
   {
      canvas.pauseGame();

   }

   public void destroyApp(boolean unconditional)
   {
      // Ends the game loop and keeps the save record, such as the last chosen difficulty, which
      // nothing else has written yet.
      GameCanvas.state = -1;
      GameCanvas.saveRecordStore();

      Display display = Display.getDisplay(this);
      display.setCurrent(null);
      // notifyDestroyed tells the platform the MIDlet has entered the destroyed state.
      notifyDestroyed();
   }
}
