package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Pixel helpers shared by the decoders: reading an image's ARGB pixels and building an image with
 * a changed opacity, the last one kept for the next frame.
 */
public final class ImageUtil {

   private static Image lastSource;
   private static int lastPercent;
   private static Image lastResult;

   /** Forgets the kept image. */
   public static void init() {
      lastSource = null;
      lastResult = null;
   }

   /** The ARGB pixels of image, in a new array. */
   static int[] argb(Image image) {
      int[] data = new int[image.getWidth() * image.getHeight()];
      image.getRGB(data, 0, image.getWidth(), 0, 0, image.getWidth(), image.getHeight());
      return data;
   }

   /** A copy of image with its opacity scaled to percent (0 to 100). */
   public static Image withAlpha(Image image, int percent) {
      if (image == null) {
         return null;
      }
      if (image == lastSource && percent == lastPercent) {
         return lastResult;
      }
      int[] data = argb(image);
      for (int i = 0; i < data.length; i++) {
         int a = (data[i] >>> 24) * percent / 100;
         data[i] = a << 24 | data[i] & 0xffffff;
      }
      lastSource = image;
      lastPercent = percent;
      lastResult = Image.createRGBImage(data, image.getWidth(), image.getHeight(), true);
      return lastResult;
   }
}
