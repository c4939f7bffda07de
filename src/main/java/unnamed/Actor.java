/*
 * Manages props placed in three lanes ahead of the horse and drawn through MapObject's part-based
 * painter. loadActorData must run for a type index before any actor of that type is painted. It
 * fills the shared static tables of part rectangles, frame layouts and per-animation frame numbers
 * from a resource file. spawn places an actor ahead of RaceCanvas.horse, and updateActor advances
 * its animation each tick and retires it once the horse has passed far enough. paint draws it
 * through paintObject, which calls back into the getters here.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Actor extends MapObject {
	
   /**
    * Per-type tables shared by all actors and indexed by type 0..4; loadActorData fills them and
    * the getters below read them.
    */
   static Image[] actorImages = new Image[5];
   private static short[][] partData = new short[5][];
   private static short[][][] frameParts = new short[5][][];
   private static byte[][][] frameValues = new byte[5][][];
   int actorKind;
   byte baseType;

   public Actor() {
      new Ground();
      this.baseType = 0;
   }

   /**
    * Resets the animation and places the actor 240 world units ahead of the horse. kind picks a
    * lane row: 0 gives 232, 1 gives 265, 2 gives 298, and any other kind keeps the previous
    * worldY. Types 2 and 3 get fixed hit sizes, and other types keep whatever width and height
    * they already had.
    */
   final void spawn(int kind, byte mode, byte actorType) {
      this.frame = 0;
      this.alive = true;
      this.worldX = RaceCanvas.horse.worldX + 240;
      this.actorKind = kind;
      switch(this.actorKind) {
      case 0:
         this.worldY = 232;
         break;
      case 1:
         this.worldY = 265;
         break;
      case 2:
         this.worldY = 298;
      }

      this.type = actorType;
      this.nextStatus = 0;
      this.status = 0;
      switch(actorType) {
      case 2:
         this.width = 8;
         this.height = 16;
         return;
      case 3:
         this.width = 5;
         this.height = 16;
         break;
      default:
         break;
      }

   }

   final short getFrameValue(int index) {
      // Gives the frame number for animation row index at the current frame; paintObject hands it
      // to getFrameParts, which treats it as 1-based.
      return frameValues[this.type][index][this.frame];
   }

   final short[] getFrameParts(int index) {
      return frameParts[this.type][index - 1];
   }

   final short[] getPartData(int index) {
      // The sign of a part reference is ignored: both 3 and -3 select part 2, which copies
      // partData[type][8..11] into a fresh four-short array.
      int partIndex = Math.abs(index) - 1;
      short[] part = new short[4];

      for(int i = 0; i < part.length; ++i) {
         part[i] = partData[this.type][(partIndex << 2) + i];
      }

      return part;
   }

   final Image getImage() {
      return actorImages[this.type];
   }

   final int getAnimIndex(int status) {
     
      switch(status) {
      case 0:
    	  return 0;
      default:
         return -1;
      }
   }

   public final int getLastFrame() {
      // Frames are counted per animation row, so a row of 6 entries gives a last frame of 5.
      return frameValues[this.type][this.getAnimIndex(this.status)].length - 1;
   }

   final void paint(Graphics g) {
      try {
         this.paintObject(g);
      } catch (Exception e) {
         System.out.println(new StringBuffer().append("ex ==").append(e).toString());
      }

   }

   /**
    * Loads once per kind, keyed on the image slot, so if the image stays null the data file is
    * read again on the next call. The .mf file holds, in order: a short count and that many
    * shorts; a byte row count with short-length rows of shorts; and a byte row count with
    * byte-length rows of bytes. Byte counts are signed, so those sections hold at most 127
    * entries.
    */
   static void loadActorData(int kind) {
      if(actorImages[kind] == null) {
         actorImages[kind] = RaceCanvas.loadImage(new StringBuffer().append("prop/p").append(kind).toString());

         try {
            DataInputStream stream =
                      new DataInputStream("".getClass().getResourceAsStream(new StringBuffer().append("/res/prop/").append(kind).append(".mf").toString()));
            partData[kind] = readShorts(stream);
            frameParts[kind] = readShortMatrix(stream);
            frameValues[kind] = readByteMatrix(stream);
            stream.close();
            System.gc();
         } catch (Exception e) {
            System.out.println(new StringBuffer().append("readActorImgData ex = ").append(e).toString());
         }
      }
   }

   private static short[] readShorts(DataInputStream stream) throws IOException {
      short[] values = new short[stream.readShort()];

      for(int i = 0; i < values.length; ++i) {
         values[i] = stream.readShort();
      }

      return values;
   }

   private static short[][] readShortMatrix(DataInputStream stream) throws IOException {
      short[][] matrix = new short[stream.readByte()][];

      for(int i = 0; i < matrix.length; ++i) {
         matrix[i] = new short[stream.readShort()];

         for(int j = 0; j < matrix[i].length; ++j) {
            matrix[i][j] = stream.readShort();
         }
      }
      return matrix;
   }

   private static byte[][] readByteMatrix(DataInputStream stream) throws IOException {
      byte[][] matrix = new byte[stream.readByte()][];

      for(int i = 0; i < matrix.length; ++i) {
         matrix[i] = new byte[stream.readByte()];

         for(int j = 0; j < matrix[i].length; ++j) {
            matrix[i][j] = stream.readByte();
         }
      }
      return matrix;
   }

   final void updateFrame() {
      // Unlike MapObject.updateFrame, this checks the wrap before ticking, so the last frame shows
      // until the next call resets it to 0. A pending status change resets the frame after the
      // tick.
      if (this.frame < this.getLastFrame()) {
         this.tickFrame();
      } else {
         this.frame = 0;
      }

      if (this.status != this.nextStatus) {
         this.status = this.nextStatus;
         this.frame = 0;
      }
   }

   final void playHitSound() {
      // Effect 0 is the "hit" clip in the load order of SoundPlayer.loadSoundEffects, and it only
      // plays while musicEnabled is set.
      SoundPlayer.playEffect(0);
      this.type = (byte)(this.baseType - 2);
   }

   public final void updateActor() {
      this.updateFrame();
      //xoa object khi qua xa
      if(RaceCanvas.horse.worldX - this.worldX > 120) {
         this.alive = false;
      }
   }
}
