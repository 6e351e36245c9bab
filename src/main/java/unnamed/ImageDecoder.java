package unnamed;

import javax.microedition.lcdui.Image;

/**
 * Decodes PNG frames for SpriteGroup: as they are, blended with a colour, or in grey.
 */
public final class ImageDecoder {

   public static Image decode(byte[] data) {
      return Image.createImage(data, 0, data.length);
   }

   /** Decodes data and blends every pixel toward color by alpha (0 to 255). */
   public static Image decodeWithColor(byte[] data, int color, int alpha) {
      Image image = decode(data);
      if (alpha <= 0) {
         return image;
      }
      int[] pixels = ImageUtil.argb(image);
      for (int i = 0; i < pixels.length; i++) {
         int p = pixels[i];
         int r = ((p >> 16 & 255) * (255 - alpha) + (color >> 16 & 255) * alpha) / 255;
         int g = ((p >> 8 & 255) * (255 - alpha) + (color >> 8 & 255) * alpha) / 255;
         int b = ((p & 255) * (255 - alpha) + (color & 255) * alpha) / 255;
         pixels[i] = p & 0xff000000 | r << 16 | g << 8 | b;
      }
      return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
   }

   /** Decodes data; mode 0 turns it grey. */
   public static Image decodeWithMode(byte[] data, int mode) {
      Image image = decode(data);
      int[] pixels = ImageUtil.argb(image);
      for (int i = 0; i < pixels.length; i++) {
         int p = pixels[i];
         int grey = ((p >> 16 & 255) * 30 + (p >> 8 & 255) * 59 + (p & 255) * 11) / 100;
         pixels[i] = p & 0xff000000 | grey << 16 | grey << 8 | grey;
      }
      return Image.createRGBImage(pixels, image.getWidth(), image.getHeight(), true);
   }
}
