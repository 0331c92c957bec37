import javax.microedition.lcdui.Graphics;

/**
 * Base entity. x and y are 8.8 fixed point relative to parent, summed up the chain to get the
 * screen position.
 */
public class Actor
{
   int x = 0, y = 0;	// Position
   int kind = 0;	// Kind identifier
   byte priority;	// What Z height are we drawn at?
   int flags;
   Actor parent = null;    // For Actors that are attached to another

   Actor()
   {
   }

   // Per-tick update
   void update()
   {
   }

   // Paint this actor
   void paint(Graphics g)
   {
   }

   void onTouch(){
   }

   void onDestroy(){
   }

   // Is this object within fuzzy bounds of the screen
   boolean isOnScreen()
   {
      return true;
   }
}
