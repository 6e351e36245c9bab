package unnamed;

/**
 * A colour theme for decoding sprites: the colours from are shown as the colours to. mode picks
 * the decoder in SpriteGroup (0 plain, 1 blended with color at alpha, 2 grey).
 */
public final class Theme {

   public int[] from;
   public int[] to;
   public int mode;
   public int color;
   public int alpha;

   public Theme(int[] from, int[] to) {
      this.from = from;
      this.to = to;
      this.mode = 0;
      this.color = to[0];
      this.alpha = 0;
   }
}
