/*
 * Tests GameBoard's move rules and GameSearch directly, without a running game. Positions are
 * built with startPosition, or with addPiece followed by resetHistory; squares and moves come from
 * squareAt and makeMove. snapshot packs a board's whole state into 95 ints, so assertArrayEquals
 * can show that a refused move or an undone line changed nothing.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Rules of {@link GameBoard} and the search of {@link GameSearch}.
 */
public class GameSearchTest {

    /**
     * A piece code is a colour base plus a type, so RED + ROOK is 12 and BLACK + KING is 16.
     */
    private static final int RED = 8;
    private static final int BLACK = 16;
    private static final int KING = 0;
    private static final int ROOK = 4;
    private static final int CANNON = 5;

    private static int sq(int file, int rank) {
        return GameBoard.squareAt(file, rank);
    }

    private static int mv(int f1, int r1, int f2, int r2) {
        return GameBoard.makeMove(sq(f1, r1), sq(f2, r2));
    }

    /**
     * Slots 0-89 hold pieces in rank * 9 + file order, so (4,7) sits at slot 67. Slots 90-94 hold
     * hashKey, generation, side, ply and endScore, so an unrestored value in any of them fails a
     * comparison.
     */
    private static int[] snapshot(GameBoard b) {
        int[] s = new int[95];
        for (int f = 0; f < 9; f++) {
            for (int r = 0; r < 10; r++) {
                s[r * 9 + f] = b.pieceAt(sq(f, r));
            }
        }
        s[90] = b.hashKey;
        s[91] = b.generation;
        s[92] = b.side;
        s[93] = b.ply;
        s[94] = b.endScore();
        return s;
    }

    // Red to move; Rb(8,5)-(8,0) mates the black king on (4,0).
    private static GameBoard mateInOne() {
        GameBoard b = new GameBoard();
        b.addPiece(sq(4, 0), BLACK + KING);
        b.addPiece(sq(3, 9), RED + KING);
        b.addPiece(sq(0, 1), RED + ROOK);
        b.addPiece(sq(8, 5), RED + ROOK);
        b.resetHistory();
        return b;
    }

    @Test
    public void openingHas44LegalMoves() {
        GameBoard b = new GameBoard();
        b.startPosition();
        int legal = 0;
        // Tries all 8100 pairs of the 90 squares, each split into file % 9 and rank / 9. legalMove
        // is thus judged on every pair, not only on generated ones. The generated list, filtered
        // by tryMove and undone each time, must reach the same 44.
        for (int from = 0; from < 90; from++) {
            for (int to = 0; to < 90; to++) {
                if (b.legalMove(GameBoard.makeMove(sq(from % 9, from / 9), sq(to % 9, to / 9)))) {
                    legal++;
                }
            }
        }
        assertEquals(44, legal);
        int[] mvs = new int[128];
        int n = b.generateMoves(mvs);
        int accepted = 0;
        for (int i = 0; i < n; i++) {
            if (b.tryMove(mvs[i])) {
                accepted++;
                b.undoMove();
            }
        }
        assertEquals(44, accepted);
        assertTrue(b.hasLegalMove());
    }

    @Test
    public void tryMoveRefusesSelfCheckAndFacingKings() {
        GameBoard b = new GameBoard();
        b.addPiece(sq(4, 9), RED + KING);
        b.addPiece(sq(4, 6), RED + ROOK);
        b.addPiece(sq(4, 1), BLACK + ROOK);
        b.addPiece(sq(3, 0), BLACK + KING);
        b.resetHistory();
        int[] before = snapshot(b);
        // Moving the red rook off file 4 opens the file to the black rook on (4,1); the red king
        // to (3,9) would face the black king on (3,0) along an empty file. Both moves are refused
        // with the snapshot unchanged, while taking the rook on (4,1) is accepted.
        assertFalse(b.tryMove(mv(4, 6, 0, 6)));
        assertArrayEquals(before, snapshot(b));
        assertFalse(b.tryMove(mv(4, 9, 3, 9)));
        assertArrayEquals(before, snapshot(b));
        assertFalse(b.playMove(mv(4, 9, 3, 9)));
        assertTrue(b.tryMove(mv(4, 6, 4, 1)));
    }

    @Test
    public void undoMoveRestoresKeyLockAndBoard() {
        GameBoard b = new GameBoard();
        b.startPosition();
        int[] start = snapshot(b);
        // Four plies with two captures: the red cannon takes on (1,0) and the black rook takes
        // back, so undo must restore captured pieces as well.
        int[] line = { mv(7, 7, 4, 7), mv(7, 0, 6, 2), mv(1, 7, 1, 0), mv(0, 0, 1, 0) };
        for (int i = 0; i < line.length; i++) {
            assertTrue(b.legalMove(line[i]));
            assertTrue(b.tryMove(line[i]));
        }
        assertEquals(RED + CANNON, b.pieceAt(sq(4, 7)));
        assertEquals(BLACK + ROOK, b.pieceAt(sq(1, 0)));
        assertEquals(4, b.ply);
        for (int i = 0; i < line.length; i++) {
            b.undoMove();
        }
        assertArrayEquals(start, snapshot(b));
    }

    @Test
    public void repeatedPositionIsDetected() {
        GameBoard b = new GameBoard();
        b.startPosition();
        // Both sides' pieces go out and back, so the start position recurs after four moves.
        // terminalCode is positive then, and stays positive after tryMove repeats the first move.
        int[] cycle = { mv(1, 9, 2, 7), mv(1, 0, 2, 2), mv(2, 7, 1, 9), mv(2, 2, 1, 0) };
        for (int i = 0; i < cycle.length; i++) {
            assertEquals(0, b.terminalCode());
            assertTrue(b.playMove(cycle[i]));
        }
        assertTrue(b.terminalCode() > 0);
        assertTrue(b.tryMove(cycle[0]));
        assertTrue(b.terminalCode() > 0);
    }

    @Test
    public void matedSideHasNoLegalMove() {
        GameBoard b = mateInOne();
        assertTrue(b.hasLegalMove());
        assertTrue(b.playMove(mv(8, 5, 8, 0)));
        assertTrue(b.isAttacker());
        assertFalse(b.hasLegalMove());
    }

    @Test
    public void searchPlaysMateInOne() {
        GameBoard b = mateInOne();
        GameSearch s = new GameSearch(b, 0);
        int score = 0;
        // Depths 1 to 3 run on one GameSearch, so later depths can use what earlier ones stored.
        // The best move is read from the entry at hashKey & mask.
        for (int d = 1; d <= 3; d++) {
            score = s.search(-10000, 10000, d);
        }
        assertEquals(9999, score);
        int best = s.entries[b.hashKey & s.mask].move;
        assertTrue(b.playMove(best));
        assertTrue(b.isAttacker());
        assertFalse(b.hasLegalMove());
    }

    @Test
    public void probingAMateEntryAwayFromTheRootLeavesItIntact() {
        GameBoard b = mateInOne();
        // Two null moves: the same position, red to move, at ply 2.
        b.nullMove();
        b.nullMove();
        GameSearch s = new GameSearch(b, 0);
        // From ply 2 the mate scores 9997, two below the 9999 found when the same position is at
        // ply 0. Repeating the search must return the same score, so probing the stored entry
        // leaves it intact.
        int score = s.search(-10000, 10000, 1);
        assertEquals(9997, score);
        assertEquals(score, s.search(-10000, 10000, 1));
        assertEquals(score, s.search(-10000, 10000, 1));
    }
}
