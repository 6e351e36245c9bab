package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * A list of strings read from a stream (a count, then each string in UTF), and the line wrapping
 * that the text screens use.
 */
public final class ItemList {

   public int size;
   private String[] items;

   public ItemList() {
   }

   public ItemList(DataInputStream in) throws IOException {
      this.load(in);
   }

   public final void load(DataInputStream in) throws IOException {
      this.size = in.readUnsignedShort();
      this.items = new String[this.size];
      for (int i = 0; i < this.size; i++) {
         this.items[i] = in.readUTF();
      }
   }

   public final String get(int i) {
      return this.items[i];
   }

   public final void release() {
      this.items = null;
      this.size = 0;
   }

   /**
    * Breaks text into lines no wider than width in GameCanvas.font, where the next character would not
    * fit. Returns [0] the line count and [k] the length of line k; n is the
    * initial room, grown as needed.
    */
   public static byte[] wrap(String text, int width, int n) {
      byte[] lines = new byte[n + 1];
      int count = 0;
      int start = 0;
      int lineWidth = 0;
      for (int i = 0; i <= text.length(); i++) {
         boolean end = i == text.length();
         char c = end ? ' ' : text.charAt(i);
         int w = end ? 0 : GameCanvas.font.charWidth(c);
         if (end || (lineWidth + w > width && i > start)) {
            if (++count >= lines.length) {
               byte[] grown = new byte[lines.length * 2];
               System.arraycopy(lines, 0, grown, 0, lines.length);
               lines = grown;
            }
            lines[count] = (byte) (i - start);
            start = i;
            lineWidth = 0;
         }
         lineWidth += w;
      }
      lines[0] = (byte) count;
      return lines;
   }
}
