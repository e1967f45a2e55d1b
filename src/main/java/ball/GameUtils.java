/*
 * Static helpers shared by the game: bounded random numbers from one lazily created generator,
 * image loading from resources that yields null on I/O failure, and drawing a window of an image
 * through a temporary clip.
 */
package ball;

import java.io.IOException;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameUtils {

    private static Random random;

    public static int randomInt(int i) {

        if (random == null) {

            random = new Random();
        }
        // The remainder keeps the sign of nextInt, so abs folds it into 0..i-1; for example -7 % 5
        // is -2, giving 2, and a zero i throws ArithmeticException.
        return Math.abs(random.nextInt() % i);
    }

    public static Image loadImage(String path) {
        Image img = null;
        try {

            // The leading slash resolves path from the resource root, and an IOException leaves
            // img null for the caller.
            img = Image.createImage("/" + path);
        } catch (IOException e) {
        }

        return img;
    }
    
    // Draws the part of the image starting at offset (x, y) into the given clip rectangle,
    // then restores the previous clip.
    public static void drawClippedImage(Graphics g, Image image, int clipX, int clipY, int clipW,
            int clipH, int x, int y)
    {
        try
        {
            int bkClipX = g.getClipX();
            int bkClipY = g.getClipY();
            int bkClipW = g.getClipWidth();
            int bkClipH = g.getClipHeight();
            
            g.setClip(clipX, clipY, clipW, clipH);
            g.drawImage(image, clipX-x, clipY-y, Graphics.TOP|Graphics.LEFT);
            g.setClip(bkClipX, bkClipY, bkClipW, bkClipH);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
