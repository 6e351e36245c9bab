/*
 * Multiplies each pixel's red, green and blue by scale percent, keeps its alpha, and returns a new
 * image that carries that alpha.
 */
package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Scales the brightness of an image: scale 100 keeps it, 50 halves it.
 */
public final class ImageTint {

   public static Image apply(Image image, int scale) {
      int[] pixels = ImageUtil.argb(image);
      for (int i = 0; i < pixels.length; i++) {
         int p = pixels[i];
         // The cap at 255 stops a scale above 100 from overflowing into the next channel; for
         // example, 180 at scale 200 gives 360, which is kept as 255.
         int r = Math.min(255, (p >> 16 & 255) * scale / 100);
         int g = Math.min(255, (p >> 8 & 255) * scale / 100);
         int b = Math.min(255, (p & 255) * scale / 100);
         pixels[i] = p & 0xff000000 | r << 16 | g << 8 | b;
      }
      return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
   }
}
