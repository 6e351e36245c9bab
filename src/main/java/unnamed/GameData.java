package unnamed;

import java.io.DataInputStream;
import java.io.IOException;

/**
 * The game's own data from pack "dt": the challenge levels (a name and the AI's search depth
 * each) and the endgame puzzles (a name, the player's side and the pieces as file, rank, piece).
 */
public final class GameData {

   public static String[] levelNames;
   public static int[] levelDepths;
   public static String[] puzzleNames;
   public static int[] puzzleSides;
   /** For each puzzle, three bytes a piece: file 0-8, rank 0-9 from the top, piece code. */
   public static byte[][] puzzlePieces;

   public static void load(DataInputStream in) {
      try {
         int count = in.readUnsignedShort();
         levelNames = new String[count];
         levelDepths = new int[count];
         for (int i = 0; i < count; i++) {
            levelNames[i] = in.readUTF();
            levelDepths[i] = in.readByte();
         }
         count = in.readUnsignedShort();
         puzzleNames = new String[count];
         puzzleSides = new int[count];
         puzzlePieces = new byte[count][];
         for (int i = 0; i < count; i++) {
            puzzleNames[i] = in.readUTF();
            puzzleSides[i] = in.readByte();
            puzzlePieces[i] = new byte[in.readByte() * 3];
            in.readFully(puzzlePieces[i]);
         }
      } catch (IOException e) {
         e.printStackTrace();
      }
   }
}
