/*
 * Draws the scrolling two-layer background and converts world positions to screen positions.
 * cameraX is the shared horizontal scroll offset: toScreenX subtracts it, drawTiled scrolls both
 * layers by it, and Y passes through unchanged. loadGround must run before paint, which reads the
 * second layer's height.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class Ground {
    private static Image[] mapImages;
    public static int finishX;
    public static int cameraX;

    static {
    	mapImages = new Image[2];
        Ground.finishX = 0;
        Ground.cameraX = 0;
    }

    static int toScreenX(int worldX) {
        return worldX - Ground.cameraX;
    }

    static int toScreenY(int worldY) {
        return worldY;
    }

    public static void loadGround() {
        for (int i = 0; i < Ground.mapImages.length; ++i) {
            Ground.mapImages[i] = RaceCanvas.loadImage(new StringBuffer().append("map/p").append(i).toString());
        }
    }

    public static void unloadGround() {
        for (int i = 0; i < Ground.mapImages.length; ++i) {
            Ground.mapImages[i] = null;
        }
    }

    public static void paint(Graphics graphics) {
    	graphics.setClip(0, 0, 240, 320);
        drawTiled(graphics, mapImages[0], 0, 0, 1);
        // The second layer is aligned to the bottom edge, so a 60-pixel-high image is drawn at y
        // 260.
        drawTiled(graphics, mapImages[1], 0, 320 - mapImages[1].getHeight(), 1);
    }

    private static void drawTiled(Graphics g, Image image, int x, int y, int h) {
        try {
            if (image != null) {
                int width = image.getWidth();
                // Counts the tiles needed to cover 240 pixels at any scroll offset. Width 100
                // gives 240/100+1 = 3, and the overshoot of 60 is below 100, which adds one for 4.
                // A width that divides 240, such as 80, keeps 4 because its overshoot equals the
                // width.
                int xCount = 240 / width + 1;
                if (xCount * width - 240 < width) {
                    xCount++;
                }
                // With width 100 and cameraX 250, drawX is 50 and the tiles land at -50, 50, 150
                // and 250; anchor 20 is TOP|LEFT.
                int drawX = cameraX % width;
                for (int i = xCount - 1; i >= 0; i--) {
                    g.drawImage(image, x + i * width - drawX, y, 20);
                }
            }
        } catch (Exception ex) {
            System.out.println("drawGround = " + ex);
        }
    }
}
