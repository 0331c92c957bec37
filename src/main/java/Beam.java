import javax.microedition.lcdui.Graphics;

/**
 * Type 0 is a trigger area, type 1 a save area and type 2 a beam. For the beam, priority doubles
 * as state: 31 while moving, 32 when finished.
 */
class Beam extends Actor{
   int type;
   int originX;
   int drawX;
   boolean goingLeft;
   boolean sweeping;
   boolean thick, canSweep, first, drawing;
   AnimSprite owner;

   int maxX;
   int maxY;

   int triggerId;
   boolean oneShot;

   int saveX, saveY;

   boolean fired = false;

   Beam(int type, Actor parent, AnimSprite owner, int x, int y, int a, int b, int c, int d){
      this.type = type;
      this.parent = parent;
      this.owner = owner;
      
      switch(this.type){
      case 0: // Area that fires a trigger when the owner enters it
	 this.x = x << 8;
	 this.y = y << 8;
	 this.maxX = a << 8;
	 this.maxY = b << 8;
	 this.triggerId = c;
	 this.oneShot = d != 0;
	 // Trigger 500 is never removed and fires on every update while overlapped. For other
	 // triggers, d selects one-shot.
	 if(this.triggerId == 500)
	    this.oneShot = false;
	 break;

      case 1: // Area that saves the game state when the owner enters it
	 this.x = x << 8;
	 this.y = y << 8;
	 this.maxX = a << 8;
	 this.maxY = b << 8;
	 this.saveX = c;
	 this.saveY = d;
	 break;

      case 2: // Shoot-and-kill beam
	 GameCanvas.playMusic(3);
	 // Unlike the areas, the beam takes x and y as already 8.8.
	 this.x = x;
	 this.originX = x;
	 this.y = y;
	 this.goingLeft = c != 0;
	 this.sweeping = d != 0;
	 thick = a != 0;
	 canSweep = !sweeping;
	 first = true;
	 drawing = false;
	 drawX = 0;
	 break;

      default:
      }
      
      this.priority = 31;
      GameCanvas.addEntity(this, this.type == 2);
   }

   void update(){
      switch(type){
      case 0:
	 owner.getBounds(AnimSprite.bounds);
	 int[] a = AnimSprite.bounds;
	 a[0] = a[0] > x ? a[0] : x;
	 a[1] = a[1] > y ? a[1] : y;
	 a[2] = a[2] < maxX ? a[2] : maxX;
	 a[3] = a[3] < maxY ? a[3] : maxY;
	 
	 // The clamped box is non-empty only when the owner's bounds overlap the area.
	 if(a[0] <= a[2] && a[1] <= a[3]){
	    if(oneShot)
	       GameCanvas.removeEntity(this);
	    GameCanvas.handleTrigger(triggerId);
	 }
	 break;

      case 1:
	 owner.getBounds(AnimSprite.bounds);
	 a = AnimSprite.bounds;
	 a[0] = a[0] > x ? a[0] : x;
	 a[1] = a[1] > y ? a[1] : y;
	 a[2] = a[2] < maxX ? a[2] : maxX;
	 a[3] = a[3] < maxY ? a[3] : maxY;
	 
	 if(a[0] <= a[2] && a[1] <= a[3]){
	    // Saves once per entry. Leaving the area re-arms it.
	    if(fired)
	       return;
	    fired = true;
	    
	    GameCanvas.checkpointX = saveX << 8;
	    GameCanvas.checkpointY = saveY << 8;

	    GameCanvas.checkpointFacing = GameCanvas.player.flags & 1;
	    for(int i = 0; i < 6; i++)
	       GameCanvas.savedStats[i] = GameCanvas.stats[i];
	    for(int i = 0; i < 3; i++)
	       GameCanvas.savedObjectives[i] = GameCanvas.objectiveDone[i];

	    // Save lift and door states
	    int lifts = 0, doors = 0;
	    for(int i = 0; i < 64; i++){
	       if(GameCanvas.entities[i] != null && GameCanvas.entities[i].kind == 0x2000000){
		  AnimSprite ani = (AnimSprite)GameCanvas.entities[i];
		  GameCanvas.liftPairs[lifts*2 + 0] = (short)ani.readInt(2);
		  GameCanvas.liftPairs[lifts*2 + 1] = (short)(ani.y >> 8);
		  lifts++;
	       }
	       else
		  if(GameCanvas.entities[i] != null && GameCanvas.entities[i].kind == 0x1000001){
		     AnimSprite ani = (AnimSprite)GameCanvas.entities[i];
		     GameCanvas.doorPairs[doors*2 + 0] = (short)ani.readInt(0);
		     GameCanvas.doorPairs[doors*2 + 1] = (short)ani.readInt(3);
		     doors++;
		  }
	    }
	 }
	 else{
	    fired = false;
	 }
	 break;
	 
      case 2:
	 drawing = false;
	 switch(priority){
	 case 31:	// Let us sweep.
	    int bx = x >> 8;
	    int by = y >> 8;

	    Actor parent = this.parent;
	    while(parent != null){
	       bx += parent.x >> 8;
	       by += parent.y >> 8;
	       parent = parent.parent;
	    }

	    // The first update starts the drawn line at the beam's own position. Later updates start
	    // it one 11 px step behind, on the side the beam came from.
	    if(first){
	       drawX = bx;
	       first = false;
	    }
	    else{
	       drawX = bx + (goingLeft ? 11 : -11);
	    }

	    int pcx, pcy;
	    
	    // This compares screen-sized cells. The beam lives only while it shares the player's cell.
	    pcx = GameCanvas.player.x / (176 << 8);
	    pcy = GameCanvas.player.y / (172 << 8);
	    if(pcx == x / (176 << 8) && pcy == y / (172 << 8)){
	       int tileId;
	       if(goingLeft)
		  x += 11 << 8;
	       else
		  x -= 11 << 8;
	       GameCanvas.player.getBounds(AnimSprite.bounds);
	       a = AnimSprite.bounds;
	       // Widen the player's bounds to at least one beam step
	       for(;;){
		  // Widening one pixel per side at a time keeps a step from passing over the box.
		  if(a[2] - a[0] < 11 << 8){
		     a[0] -= 1 << 8;
		     if(a[2] - a[0] < 11 << 8)
			a[2] += 1 << 8;
		  }
		  else break;
	       }
	       for(int j = 0; j < 5; j++){	// Step the beam up to five times
		  // Only a sweeping beam can hit the player.
		  if(sweeping && a[0] <= x && a[2] > x && a[1] <= y && a[3] > y){ // Hit player
		     priority = 32;
		     GameCanvas.reducePlayerHealth(1, true);
		     if(GameCanvas.alarmLevel <= 38)
			alertGuards(GameCanvas.player);
		     return;
		  }
		  for(int k = 0; k < 8; k++){
		     if(GameCanvas.actorSlots[k] != null){
			Actor2 guard = GameCanvas.actorSlots[k];
			// Skips dead guards and kind 0x1000001 on its last frame. Kind 0x3000003 is hit only
			// while canSweep holds. Moving left, a sweeping beam hits only unmirrored guards;
			// moving right, only mirrored ones.
			if(guard.health >= 0 && (guard.kind != 0x1000001 || !guard.isLastFrame())
			   && (guard.kind != 0x3000003 || canSweep)
			   && (!sweeping || ((goingLeft && (guard.flags & 1) == 0) || (!goingLeft && (guard.flags & 1) != 0)))){
			   guard.getBounds(AnimSprite.bounds2);
			   int[] b = AnimSprite.bounds2;
				  
			   if(b[0] <= x && b[2] >= x && b[1] <= y && b[3] >= y){
			      // Hit a guard, stop here
			      if(!goingLeft)
				 guard.flags |= 1;
			      else
				 guard.flags &= ~1;
			      guard.setMode(1);

			      if(guard.kind == 0x3000003 && guard.health < 0 && sweeping) // Now that it's dead..
				 GameCanvas.stats[1]--;
			      
			      // The shot alerts the other guards
			      if(GameCanvas.alarmLevel <= 38)
				 alertGuards(guard);
			      
			      priority = 32;
			      return;
			   }
			}
		     }
		  }

		  tileId = GameCanvas.tileAt(x, y);
		  if(GameCanvas.isWallTile(tileId)){
		     x = GameCanvas.alignToTile(x);
		     if(goingLeft)
			x += 11 << 8;
		     priority = 32;	// Stop here
		     if(GameCanvas.alarmLevel <= 38)
			alertGuards(null);
		     return;
		  }
		  
		  if(goingLeft)
		     x -= 11 << 8;
		  else
		     x += 11 << 8;

		  // canSweep is true only before the first step, and only for a non-sweeping beam.
		  canSweep = false;
	       }
	       drawing = true;
	    }
	    else{
	       if(GameCanvas.alarmLevel <= 38)
		  alertGuards(null);
	       GameCanvas.removeEntity(this);
	    }
	    break;
	 case 32:	// Remove the beam and spawn its end sprite
	    GameCanvas.removeEntity(this);
	    new EnemyActor(8, 7, GameCanvas.cameraActor, x >> 8, y >> 8,
				    (byte)30, goingLeft ? 1 : 0, 0, 0, true);
	    break;
	 }
	 break;

      default:
      }
   }

   void paint(Graphics g){
      switch(type){
      case 0:
	 break;

      case 1:
	 break;

      case 2:
	 int bx = x >> 8;
	 int by = y >> 8;
	 int dx = drawX;

	 Actor parent = this.parent;
	 while(parent != null){
	    bx += parent.x >> 8;
	    by += parent.y >> 8;
	    parent = parent.parent;
	 }

	 g.setClip(0, 0, 176, 172);	// Beam may paint the status bar

	 // Fade the beam as it travels away from its origin
	 int d = (x - originX)>>8;
	 if(d < 0)
	    d = -d;
	 // Alpha falls by 207 per 112 px: 56 px gives 152, and from 138 px on it is 0.
	 int alpha = 255 - d * 207/112;
	 if(alpha > 255) alpha = 255;
	 if(alpha < 0) alpha = 0;

	 // Alpha goes into the green channel over full red, so the beam fades from yellow to red.
	 g.setColor((alpha << 8) | (0xFF0000));
	 if(drawing){
	    bx += goingLeft ? 11 : -11;
	 }

	 if(goingLeft){
	    // Clamp the line to columns 0..175. A value of -1 keeps an off-screen end just outside.
	    if(dx > 175)
	       dx = 175;
	    if(bx < 0)
	       bx = -1;
	 }
	 else{
	    if(bx > 175)
	       bx = 175;
	    if(dx < 0)
	       dx = -1;
	 }
	 g.drawLine(dx, by, bx, by);
	 if(thick)
	    g.drawLine(dx, by - 1, bx, by - 1);
	 if(dx <= bx)
	    GameCanvas.markVisible(dx, by - (thick ? 1 : 0), bx - dx, (thick ? 1 : 0));
	 else
	    GameCanvas.markVisible(bx, by - (thick ? 1 : 0), dx - bx, (thick ? 1 : 0));
	 break;
	 
      default:
      }
   }

   /**
    * Sets guards at priority 17 or 22, other than the owner and except, to 17. Below alert 38, or
    * for priority 22, it spawns an EnemyActor 28 px above each one.
    */
   void alertGuards(AnimSprite except){
      boolean alerted = false;
      for(int i = 0; i < 8; i++)
	 if(GameCanvas.actorSlots[i] != null && GameCanvas.actorSlots[i] != owner && GameCanvas.actorSlots[i] != except)
	    if(GameCanvas.actorSlots[i].priority == 17 || GameCanvas.actorSlots[i].priority == 22){
	       if(GameCanvas.alarmLevel < 38 || GameCanvas.actorSlots[i].priority == 22){
		  new EnemyActor(8, 10, parent, GameCanvas.actorSlots[i].x >> 8,
				(GameCanvas.actorSlots[i].y >> 8) - 28, (byte)30, 0, 0, 0, true).setFrame(0);
	       }
	       GameCanvas.actorSlots[i].priority = 17;
	       alerted = true;
	    }

      // Any change raises alarmLevel to 155 and counts once in stats[3].
      if(alerted){
	 GameCanvas.alarmLevel = 155;
	 GameCanvas.stats[3]++;
      }
   }
}
