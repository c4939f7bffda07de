package unnamed;

import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * The game's helpers: the race loader thread, random numbers, menu cursors and drawing.
 */
public final class RandomUtil implements Runnable {
    /** Set once initGame has run on the loader thread; initGame clears it first. */
    static volatile boolean loading;
    private static Random generator = new Random();
    // Flips for the quadrants of MapObject.getQuadrant: none, left to right, upside down, both.
    private static final int[] transforms = {Sprite.TRANS_NONE, Sprite.TRANS_MIRROR,
        Sprite.TRANS_MIRROR_ROT180, Sprite.TRANS_ROT180};
    private RaceCanvas canvas;

    public RandomUtil(RaceCanvas canvas) {
        this.canvas = canvas;
    }

    /** Runs the canvas's initGame off the game loop; the loading screen waits for it. */
    public void startLoading() {
        new Thread(this).start();
    }

    public void run() {
        canvas.initGame();
        loading = true;
    }

    /** A random int from min to max, both included. */
    static int randomInRange(int min, int max) {
        return min + generator.nextInt(max - min + 1);
    }

    /** The menu cursor one up, wrapping from min to max. */
    static int prevIndex(int min, int max, int index) {
        return index <= min ? max : index - 1;
    }

    /** The menu cursor one down, wrapping from max to min. */
    static int nextIndex(int min, int max, int index) {
        return index >= max ? min : index + 1;
    }

    /** Draws the region x, y, w, h of the image with its top-left at destX, destY. */
    static void drawRegion(Graphics g, int x, int y, int w, int h, int destX, int destY, Image image) {
        g.drawRegion(image, x, y, w, h, Sprite.TRANS_NONE, destX, destY, Graphics.TOP | Graphics.LEFT);
    }

    /** part is {x, y, width, height} in the sheet; the quadrant picks the flip. */
    static void drawPart(Graphics g, short[] part, int x, int y, int quadrant, Image image) {
        g.drawRegion(image, part[0], part[1], part[2], part[3], transforms[quadrant], x, y,
            Graphics.TOP | Graphics.LEFT);
    }

    /** Draws each digit as its cell of a strip of ten, 0 to 9, from x rightwards. */
    static void drawNumber(Graphics g, String digits, int x, int y, int digitWidth, boolean leftToRight, Image strip) {
        for (int i = 0; i < digits.length(); i++) {
            drawRegion(g, (digits.charAt(i) - '0') * digitWidth, 0, digitWidth, strip.getHeight(),
                x + i * digitWidth, y, strip);
        }
    }

    /** The image resized to w x h, each pixel taken from the nearest source pixel. */
    static Image scaleImage(Image image, int w, int h) {
        int srcW = image.getWidth();
        int srcH = image.getHeight();
        int[] src = new int[srcW * srcH];
        image.getRGB(src, 0, srcW, 0, 0, srcW, srcH);
        int[] dst = new int[w * h];
        for (int j = 0; j < h; j++) {
            for (int i = 0; i < w; i++) {
                dst[j * w + i] = src[j * srcH / h * srcW + i * srcW / w];
            }
        }
        return Image.createRGBImage(dst, w, h, true);
    }

    /**
     * Cuts the text into lines no wider than width in that font, breaking at each separator,
     * which is dropped.
     */
    static String[] splitText(String text, Font font, int width, char separator) {
        Vector lines = new Vector();
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == separator || font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            if (c != separator) {
                line.append(c);
            }
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    /** The mark that more pages follow: a triangle of the given size; direction 1 points down. */
    static void drawArrow(Graphics g, int x, int y, int direction, int colour, int size) {
        g.setColor(colour);
        g.fillTriangle(x - size, y, x + size, y, x, y + size);
    }
}
