/*
 * Loads per-level sprite sets from a shared archive into static tables, then draws and animates
 * actors from them, mirrored or not. init sizes the tables for a contiguous range of set ids, and
 * loadFrames parses one set's frame rectangles and animation sequences into its local slot.
 * Instances then index those tables through currentSet. Images are read lazily on first paint, and
 * set 0 uses its own image folded into two rows. paint both draws the current frame and advances
 * the animation one tick, and positions are fixed-point with 8 fractional bits, relative to the
 * parent chain.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class AnimSprite extends Actor
{
   static String imagePaths[];
   /**
    * Frames sit side by side in one horizontal strip: the stored offset is the running sum of the
    * widths of all earlier frames.
    */
   static byte frameData[][]; // width, height, x center, y center, image offset (hi, lo)
   /**
    * The ticks byte holds the archive value divided by 6 and rounded up; 0 means the frame never
    * advances by itself.
    */
   static byte frameInfo[][]; // frame index, ticks the frame lasts, event tick, event value
   /**
    * Each sequence takes two shorts: its entry count and the index of its first 4-byte entry in
    * frameInfo.
    */
   static short animStarts[][]; // number in sequence, start in above array
   static Image images[]; // the actual sprite bitmaps themselves

   static Image samImage;
   static int setCount = 0;
   static int firstSet = 0;

   static{
      imagePaths= new String[]{
	   "/s0.png",   // Sam
	   "/s1.png",
           "/s2.png",
           "/s3.png",
           "/s4.png",
           "/s5.png",
	   "/s6.png",
           "/s7.png",
           "/s8.png",
	   "/s9.png",
	   "/s10.png",
           "/s11.png",
           "/s12.png",
           "/s13.png",
           "/s14.png",
           "/s15.png",
           "/s16.png",
           "/s17.png",
           "/s18.png",
           "/s19.png",
           "/s20.png",
           "/s21.png",
           "/s22.png",
           "/s23.png",
      };
   }

   // prepare to load frames -- called for each level
   static void init(int first, int last)
   {
      firstSet = first;
      // Example: init(8, 14) gives 7 slots, and sets 8..14 map to local 0..6.
      setCount = last - first + 1;
      frameData = new byte[setCount][];
      frameInfo = new byte[setCount][];
      animStarts = new short[setCount][];
      images = new Image[setCount];
      System.gc();
   }

   // get relative frame index
   static int toLocalIndex(int index)
   {
      int local = index - firstSet;
      // With firstSet 8 and setCount 7, index 7 gives -1 and index 14 gives 6.
      return (local >= 0 && local < setCount) ? local : -1;
   }

   /**
    * Parses a set from GameCanvas.archiveData into its local slot. Returns false and loads nothing
    * when the set lies outside the init range.
    */
   static boolean loadFrames(int index)
   {
      int localIndex = toLocalIndex(index);
      if(localIndex < 0)
	 return false;

      int frameIdx = 0;
      int base = GameCanvas.archiveOffsets[index];
      short offsetSum = 0;
      byte[] data = GameCanvas.archiveData;

      // The count is little-endian. That many 2-byte entries follow and are skipped, so count 3
      // puts the frame data at base + 2 + 6.
      int count = (data[base+1] & 0xFF) << 8;
      count += (data[base+0] & 0xFF);
      base += 2;	// Skip the two bytes the count is stored in.
      frameIdx = base + (count << 1);

      System.gc();

      // The frame count is also little-endian, low byte first.
      short numFrames = (short)(data[frameIdx++] & 0xFF);
      numFrames += (data[frameIdx++] & 0xFF) << 8;
      frameData[localIndex] = new byte[numFrames * 6];

      // Read in basic frame data
      for(int k = 0; k < numFrames * 6; k += 6)
      {
            frameData[localIndex][k] = (byte) (data[frameIdx++] & 0xFF);
            frameData[localIndex][k+1] = (byte) (data[frameIdx++] & 0xFF);
            // Width and height are unsigned, but the center offsets stay signed, so an anchor can
            // lie outside the frame.
            frameData[localIndex][k+2] = (byte) data[frameIdx++];
            frameData[localIndex][k+3] = (byte) data[frameIdx++];
            // The offset is stored high byte first. Example: widths 20 and 30 give offsets 0 and
            // 20, and the next frame starts at 50.
            frameData[localIndex][k+4] = (byte) ((offsetSum & 0xFF00) >> 8);
            frameData[localIndex][k+5] = (byte) (offsetSum & 0xFF);
            offsetSum += frameData[localIndex][k] & 0xFF;
      }

      int cursor = 0;

      // Read in animation/frame groups
      short numSeqs = (short)(data[frameIdx++] & 0xFF);
      // Sequence and entry counts are single bytes, so each is at most 255.
      animStarts[localIndex] = new short[numSeqs * 2];    // Lengths, starts
      short numInfo = (short)(data[frameIdx++] & 0xFF);
      frameInfo[localIndex] = new byte[numInfo * 4]; // frames, delays, events
      short infoIndex = 0;

      // Read the actual data
      for(int seq = 0; seq < numSeqs; seq++)
      {
            animStarts[localIndex][seq*2] = (short)(data[frameIdx++] & 0xFF);
            animStarts[localIndex][seq*2+1] = infoIndex;
            // Each source entry is 5 bytes: frame index, one unread byte, ticks, event tick and
            // event value.
            for(int j = 0; j < animStarts[localIndex][seq*2]; j++, infoIndex++){
		frameInfo[localIndex][infoIndex*4] = (byte)(data[frameIdx] & 0xFF);
               
		frameInfo[localIndex][infoIndex*4+1] = (byte)(data[frameIdx + 2] & 0xFF);
               // Ceiling division: 13 becomes 3, 6 becomes 1 and 0 stays 0.
               frameInfo[localIndex][infoIndex*4+1] = (byte)(
		    ((frameInfo[localIndex][infoIndex*4+1] & 0xFF) + 5)/6);

		frameInfo[localIndex][infoIndex*4+2] = (byte)(data[frameIdx + 3] & 0xFF);
		frameInfo[localIndex][infoIndex*4+3] = (byte)(data[frameIdx + 4] & 0xFF);
		frameIdx += 5;
	    }
      }

      // Garbage collect ourselves
      System.gc();

      return true;
   }

   /**
    * 16 bytes of per-instance fields, read as ints, shorts or bytes through the accessors below.
    * Those views overlap.
    */
   byte attrs[];
   int currentSet = -1;
   int speedX = 0;
   int speedY = 0;

   int frame = 0;
   int seqOffset = 0;
   int ticks = 0;

   /**
    * The frame and offset that the last paint drew, captured before paint advances them, for
    * getSavedBounds.
    */
   int savedFrame, savedOffset;

   AnimSprite(){
      attrs = new byte[16];
   }

   AnimSprite(int set, Actor parent, int px, int py, byte priority, boolean add)
   {
      attrs = new byte[16];
      // The set must already be loaded, because setFrame reads animStarts for it.
      currentSet = toLocalIndex(set);
      this.priority = priority;
      setFrame(0);
      
      this.parent = parent;
      // Pixel coordinates are turned into 8-bit fixed point.
      this.x = px << 8;
      this.y = py << 8;

      GameCanvas.addEntity(this, add);
   }

   AnimSprite(int set, Actor parent, int px, int py)
   {
      // Unlike the other constructor, this one does not register the sprite with GameCanvas.
      currentSet = toLocalIndex(set);
      priority = 30;
      setFrame(0);
      
      this.parent = parent;
      this.x = px << 8;
      this.y = py << 8;
   }

   static int[] bounds = new int[4];
   static int[] bounds2 = new int[4];

   void paint(Graphics g)
   {
      savedFrame = frame;
      savedOffset = seqOffset;

      // Flag 4 hides the sprite, but the animation below still advances.
      if((flags & 4) == 0){
	 int sx, sy;	// Final screen coordinates
	 int lx, ly;	// Position relative to parent
	 lx = x >> 8;
	 ly = y >> 8;
	 sx = lx;
	 sy = ly;

	 Actor parent = this.parent;
	 while(parent != null){
	    sx += (parent.x >> 8);
	    sy += (parent.y >> 8);
	    parent = parent.parent;
	 }

	 // Offset of the current frame's 6-byte record in frameData
	 int i = ((frameInfo[currentSet][(animStarts[currentSet][(frame)*2 + 1] + seqOffset)*4] & 0xFF)*6)&0xFFF;

	 // x offset of the frame within its image strip.
	 short sx1 = (short)((frameData[currentSet][i + 4]<<8 & 0xFF00) | (frameData[currentSet][i + 5] & 0xFF));
	 // When mirrored, the anchor is measured from the right edge. Example: width 20 and center 5
	 // place the left edge at sx-5 normally and at sx-15 mirrored.
	 int fx = sx - (((flags & 1) == 1) ? (frameData[currentSet][i + 0] - (frameData[currentSet][i + 2])) :
					      frameData[currentSet][i + 2]);
	 // Set 0, mirrored, moves 3 px right unless the player's priority is 13 or 14.
	 if(firstSet + currentSet == 0 && (flags & 1) == 1){
	    if(!(GameCanvas.player.priority == 13 || GameCanvas.player.priority == 14))
	       fx += 3;
	 }
	 int fy = sy - frameData[currentSet][i + 3];
	 int w = frameData[currentSet][i] & 0xFF;
	 int h = frameData[currentSet][i + 1] & 0xFF;

	 // Clips drawing to the 176x172 play area.
	 g.setClip(0, 0, 176, 172);
	 
	 if(firstSet + currentSet == 0){
	    if(samImage == null){
	       // Time to actually read image from disk
	       try {
		  System.gc();	// Make sure we have enough memory
		  samImage = Image.createImage("/s0.png");
	       }
	       catch (Exception e) {
		  System.out.println("Error reading SAM image");
		  e.printStackTrace();
	       }
	    }

	    // This is where SAM is drawn.
	    if(sx1 < samImage.getWidth() - w){	// Frame lies in the top half
	       // Set 0's strip is folded into two rows: an offset past the image width continues in
	       // the bottom half at offset minus width. Example: width 200 and sx1 210 draw from (10,
	       // height/2).
	       g.drawRegion(samImage, sx1, 0, w, h,
			    ((flags & 1) == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE), fx, fy, 0);
	    }
	    else
	       if(sx1 >= samImage.getWidth()){	// Frame lies in the bottom half
		  g.drawRegion(samImage, sx1 - samImage.getWidth(),
			       samImage.getHeight() / 2, w, h,
			       ((flags & 1) == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE), fx, fy, 0);
	       }
	       else{	// Frame wraps from the top half into the bottom half
		  // Mirrored, the bottom piece comes first.
		  g.drawRegion(samImage, sx1, 0, samImage.getWidth() - sx1,
			       h, ((flags & 1) == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE),
			       fx + ((flags & 1) == 1 ? w - (samImage.getWidth() - sx1) : 0), fy, 0);
		  // Example: width 200, sx1 190 and w 30 take 10 columns from the top row and 20 from the
		  // bottom. Mirroring swaps where the two pieces land.
		  g.drawRegion(samImage, 0, samImage.getHeight() / 2,
			       w - (samImage.getWidth() - sx1), h,
			       ((flags & 1) == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE),
			       fx + ((flags & 1) == 1 ? 0 : samImage.getWidth() - sx1), fy, 0);
	       }

	    // Visibility is not marked while state is 15.
	    if(GameCanvas.state != 15)
	       GameCanvas.markVisible(fx, fy, frameData[currentSet][i], frameData[currentSet][i + 1]);
      }

	 else{				  // Everything else
	    if(images[currentSet] == null){	  
	       // Time to actually read image from disk
	       try {
		  images[currentSet] = Image.createImage
		     (imagePaths[firstSet + currentSet]);

		  // Loading set 1 also fills the next slot with image 2, so the init range must then
		  // include set 2.
		  if(firstSet + currentSet == 1 && images[currentSet + 1] == null){
		     System.gc();
		     images[currentSet + 1] = Image.createImage
			(imagePaths[2]);
		  }
	       }
	       catch (Exception e) {
		  System.out.println("Error reading image, id=" + currentSet);
		  e.printStackTrace();
	       }
	    }

	    // This is where non SAM sprites are drawn.
	    g.drawRegion(images[currentSet], sx1, 0, w, h,
			 ((flags & 1) == 1 ? Sprite.TRANS_MIRROR : Sprite.TRANS_NONE), fx, fy, 0);
	    GameCanvas.markVisible(fx, fy, frameData[currentSet][i], frameData[currentSet][i + 1]);
	 }
      }

      // While a repaint is requested, animation pauses unless flag 0x10 is set. Flag 8 always
      // freezes it.
      if(GameCanvas.repaintRequested && (flags & 0x10) == 0)
	 return;
      
      if((flags & 0x8) != 0)
	 return;	   
      
      if(frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 1] == 0) // Infinite number of ticks -- must rely on events
	 return;

      ticks++;
      
      // A frame lasting 3 ticks returns at ticks 1 and 2, then resets and moves on at 3, so it
      // stays for 3 paints.
      if((frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 1] & 0xFF) > ticks)
	 return;
      else
	 ticks = 0;
      
      seqOffset++;

      // After the last entry the sequence loops back to its first.
      if(animStarts[currentSet][frame*2] > seqOffset)
	 return;
      else
	 seqOffset = 0;
   }

   void setFrame(int frame){
      // An out-of-range frame is ignored, and asking for the current frame does not restart it.
      if(frame >= animStarts[currentSet].length/2)
	 return;

      if(frame == this.frame)
	 return;

      this.frame = frame;
      this.seqOffset = 0;
      this.ticks = 0;
   }

   boolean isLastFrame(){
      // True only on the sequence's final entry during its final tick. With duration 3 that means
      // ticks 2, so the next paint wraps.
      if(seqOffset != animStarts[currentSet][frame*2] - 1)
	 return false;

      if(frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 1] == 0)
	 return true;	// Always on the very last frame

      if(ticks != ((frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 1] - 1) & 0xFF))
	 return false;
      
      return true;
   }

   boolean isFrame(int frame){
      return this.frame == frame;
   }

   // event of the current frame, 0xFF if none on this tick
   short getEvent(){
      if(frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 2] == 0xFF)
	 return 0xFF;
      // An event is reported only on the paint where the tick count equals the entry's event tick;
      // otherwise 0xFF is returned.
      if(frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 2] != ticks)
	 return 0xFF;
      else
	 return (short)(frameInfo[currentSet][(animStarts[currentSet][frame*2 + 1] + seqOffset)*4 + 3] & 0xFF);
   }

   /**
    * Fills left, top, right, bottom in fixed point, in the parent's space with no parent offsets
    * added. Example: x 100, width 20 and center 5 span 95..115 normally and 85..105 mirrored.
    */
   void computeBounds(int[] b, int i){
      if((flags & 1) != 0){
	 b[0] = x + (frameData[currentSet][i+2] << 8) - (frameData[currentSet][i+0] << 8);
	 b[2] = x + (frameData[currentSet][i+2] << 8);
      }
      else{
	 b[0] = x - (frameData[currentSet][i+2] << 8);
	 b[2] = x - (frameData[currentSet][i+2] << 8) + (frameData[currentSet][i+0] << 8);
      }

      b[1] = y - (frameData[currentSet][i+3] << 8);
      b[3] = y - (frameData[currentSet][i+3] << 8) + (frameData[currentSet][i+1] << 8);
   }

   void getSavedBounds(int[] b){
      // Uses the frame the last paint drew, not the one it advanced to.
      int i = ((frameInfo[currentSet][(animStarts[currentSet][(savedFrame)*2 + 1] + savedOffset)*4]&0xFF)*6)&0xFFF;
      computeBounds(b, i);
   }

   void getBounds(int[] b){
      int i = ((frameInfo[currentSet][(animStarts[currentSet][(frame)*2 + 1] + seqOffset)*4]&0xFF)*6)&0xFFF;
      computeBounds(b, i);
   }

   int readInt(int offset){
      // Little-endian. Int slot k covers bytes 4k..4k+3, the same bytes as short slots 2k and
      // 2k+1.
      return (attrs[offset*4] & 0xFF | (attrs[offset*4 + 1] << 8) & 0xFF00
			      | (attrs[offset*4 + 2] << 16) & 0xFF0000 | (attrs[offset*4 + 3] << 24) & 0xFF000000);
   }

   short readShort(int offset){
      return (short)(attrs[offset*2] & 0xFF | (attrs[offset*2 + 1] << 8) & 0xFF00);
   }

   byte readByte(int offset){
      return attrs[offset];
   }
   
   void writeInt(int offset, int val){
      attrs[offset*4 + 0] = (byte)(val & 0xFF);
      attrs[offset*4 + 1] = (byte)((val >> 8) & 0xFF);
      attrs[offset*4 + 2] = (byte)((val >> 16) & 0xFF);
      attrs[offset*4 + 3] = (byte)((val >> 24) & 0xFF);
   }
   
   void writeShort(int offset, short val){
      attrs[offset*2 + 0] = (byte)(val & 0xFF);
      attrs[offset*2 + 1] = (byte)((val >> 8) & 0xFF);
   }

   void writeByte(int offset, byte val){
      attrs[offset] = val;
   }

   boolean isOnScreen(){
      int ax = 0;
      int ay = 0;
      
      Actor parent = this.parent;
      while(parent != null){
	 ax += parent.x >> 8;
	 ay += parent.y >> 8;
	 parent = parent.parent;
      }

      // A quick rejection: the anchor must lie between -50 and 226 horizontally and between -50
      // and 222 vertically in screen pixels.
      if((x >> 8) > 226 - ax)
	 return false;
      if((x >> 8) < -50 - ax)
	 return false;
      if((y >> 8) > 222 - ay)
	 return false;
      if((y >> 8) < -50 - ay)
	 return false;

      getBounds(AnimSprite.bounds);
      int[] a = AnimSprite.bounds;
      // Subtracting 176 and 172 from left and top reduces the final test to left < 176, top < 172,
      // right > 0 and bottom > 0, an overlap with the screen. This overwrites the shared static
      // bounds array.
      a[0] = (a[0] >> 8) + ax - 176;
      a[1] = (a[1] >> 8) + ay - 172;
      a[2] = (a[2] >> 8) + ax;
      a[3] = (a[3] >> 8) + ay;

      return a[0] < 0 && a[1] < 0 && a[2] > 0 && a[3] > 0;
   }
}
