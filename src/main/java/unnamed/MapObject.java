/*
 * Base for sprites positioned in world coordinates and drawn from frame data that subclasses
 * supply. A frame is a list of four-short entries that reference part rectangles. paintObject
 * chains getAnimIndex, getFrameValue, getFrameParts and getPartData, converts world to screen
 * through Ground, and draws each part with RandomUtil.drawPart. tickFrame advances the animation,
 * and getBounds with intersects supports collision tests.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public abstract class MapObject {
   int worldX;
   int worldY;
   int width;
   int height;
   byte type;
   int frame;
   byte status;
   byte nextStatus;
   int speed;
   boolean alive;
   private byte frameDuration = 1;
   private byte frameTimer;
   private int debugStep = 0;

   public final int[] getBounds() {
      // The box is centred on worldX with worldY as its bottom edge: worldX 300, worldY 232, width
      // 8 and height 16 give {296, 216, 8, 16}.
      return new int[]{this.worldX - (this.width >> 1), this.worldY - this.height, this.width, this.height};
   }

   public static boolean intersects(int[] rectA, int[] rectB) {
      // Edges are inclusive, so boxes that only touch count as overlapping: {0,0,5,5} and
      // {5,0,5,5} intersect.
      return rectA[0] <= rectB[0] + rectB[2] && rectA[0] + rectA[2] >= rectB[0] && rectA[1] <= rectB[1] + rectB[3] && rectA[1] + rectA[3] >= rectB[1];
   }

   public void move() {
      this.worldX += this.speed;
   }

   int getMirrorMode() {
      return 0;
   }

   abstract short getFrameValue(int index);

   abstract short[] getFrameParts(int index);

   abstract short[] getPartData(int index);

   abstract Image getImage();

   abstract int getAnimIndex(int status);

   public int getLastFrame() {
      return 0;
   }

   /**
    * Maps the signs of two values to 0..3: 0 when both are non-negative, 1 when only x is
    * negative, 2 when only y is negative, and 3 when both are negative.
    */
   private static final int getQuadrant(int y, int x) {
	  if (y >= 0 && x >= 0) {
         return 0;
      } else if (y >= 0 && x < 0) {
         return 1;
      } else {
         return y < 0 && x >= 0 ? 2 : 3;
      }
	}

   final void paintObject(Graphics g) {
      try {
         int screenX = 0;
         int screenY = 0;
         int quadrant = 0;
         short[] parts = this.getFrameParts(this.getFrameValue(this.getAnimIndex(this.status)));

         // Each part takes four shorts: a value whose sign feeds the quadrant, a signed 1-based
         // part reference, then x and y offsets from the object's position.
         for(int p = 0; p < parts.length >> 2; ++p) {
            short[] part = this.getPartData(parts[(p << 2) + 1]);
            Image image = this.getImage();

            switch(this.getMirrorMode()) {
            case 0:
            	this.debugStep = 1;
               quadrant = getQuadrant(parts[p << 2], parts[(p << 2) + 1]);

               this.debugStep = 2;
               screenX = Ground.toScreenX(this.worldX) + parts[(p << 2) + 2];

               this.debugStep = 3;
               screenY = Ground.toScreenY(this.worldY) + parts[(p << 2) + 3];

               break;
            case 1:
            	this.debugStep = 4;
            	// This is a horizontal mirror: the x offset is negated and the part width part[2]
            	// is subtracted, so the part extends leftwards from the mirrored point, and the
            	// reference's sign is flipped for the quadrant.
            	quadrant = getQuadrant(parts[p << 2], -parts[(p << 2) + 1]);

               this.debugStep = 5;
               screenX = Ground.toScreenX(this.worldX) - parts[(p << 2) + 2] - part[2];

               this.debugStep = 6;
               screenY = Ground.toScreenY(this.worldY) + parts[(p << 2) + 3];

               this.debugStep = 7;
               break;
            case 2:
               quadrant = getQuadrant(parts[p << 2], parts[(p << 2) + 1]);
               screenX = Ground.toScreenX(this.worldX) + parts[(p << 2) + 2];

               screenY = Ground.toScreenY(this.worldY) + parts[(p << 2) + 3];
               break;
            case 3:
               // Both signs are flipped for the quadrant. x keeps its offset but shifts left by
               // part[2], while y negates its offset and shifts up by part[3].
               quadrant = getQuadrant(-parts[p << 2], -parts[(p << 2) + 1]);
               screenX = Ground.toScreenX(this.worldX) + parts[(p << 2) + 2] - part[2];
               screenY = Ground.toScreenY(this.worldY) - parts[(p << 2) + 3] - part[3];
            }

            RandomUtil.drawPart(g, part, screenX, screenY, quadrant, image);
         }
      } catch (Exception e) {
         // The log shows the class name cut from toString between the first '.' and the '@', plus
         // debugStep, the last step reached in mirror mode 0 or 1.
         String name = this.toString();
         System.out.println(new StringBuffer().append("MyObject paint err: ").append(e).append("  object = ").append(name.substring(name.indexOf(".") + 1, name.indexOf("@"))).append("  type = ").append(this.type).append("  status = ").append(this.status).append("  frame = ").append(this.frame).append(" bug = ").append(this.debugStep).toString());
      }

   }

   void updateFrame() {
      this.tickFrame();
      if (this.frame > this.getLastFrame()) {
         this.frame = 0;
      }

   }

   final void tickFrame() {
      // This is a post-decrement. With frameDuration 1, a timer of 0 advances the frame and
      // reloads 1, and the next call only drops it to 0, so the frame advances every second call.
      if (this.frameTimer-- <= 0) {
         this.frameTimer = this.frameDuration;
         ++this.frame;
      }

   }

}
