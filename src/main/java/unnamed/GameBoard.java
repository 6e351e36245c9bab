/*
 * Keeps a Xiangqi position in step through four routes that must stay paired. addPiece and
 * removePiece both pass through update, so the hash key, the lock, the material score, the
 * attacker weight and the king squares change with every piece. tryMove pushes the old key, lock,
 * move and captured piece onto four parallel stacks, and undoMove pops them. The generate routine
 * yields pseudo-legal moves, and tryMove throws out those that leave the mover's king exposed.
 * playMove keeps game moves on the same stacks so terminalCode can see repetitions across them.
 */
package unnamed;

/**
 * Xiangqi position for {@link GameSearch}: a 16x16 square array holding the
 * 9x10 board (files 3..11, rows 3..12), Zobrist key and lock, an incremental
 * material and placement score, and a move history for undo and repetition.
 * <p>
 * Pieces: 0 empty, red 8 + type, black 16 + type; type 0 king, 1 advisor,
 * 2 elephant, 3 horse, 4 chariot, 5 cannon, 6 pawn. A move is
 * {@code from | to << 8}.
 * </p>
 */
public final class GameBoard {

    private static final int KING = 0;
    private static final int ADVISOR = 1;
    private static final int ELEPHANT = 2;
    private static final int HORSE = 3;
    private static final int ROOK = 4;
    private static final int CANNON = 5;
    private static final int PAWN = 6;

    /**
     * Steps to the square above, the square below, the square to the left and the square to the
     * right. Adding 16 moves one rank toward red's back rank.
     */
    private static final int[] ORTH = { -16, 16, -1, 1 };
    /**
     * The four diagonal steps, in the same up-then-down order as ORTH, so HORSE_ATTACKS[i] pairs
     * with DIAG[i].
     */
    private static final int[] DIAG = { -17, -15, 15, 17 };
    // Horse destinations after the leg step ORTH[i].
    private static final int[][] HORSE_MOVES = { { -33, -31 }, { 31, 33 }, { -18, 14 }, { -14, 18 } };
    // Horse squares attacking a square whose leg is that square + DIAG[i].
    private static final int[][] HORSE_ATTACKS = { { -18, -33 }, { -14, -31 }, { 14, 31 }, { 18, 33 } };
    // Exchange values for ordering captures.
    private static final int[] TRADE = { 5, 2, 2, 4, 9, 4, 1 };
    // Weight of a piece for the null-move material thresholds.
    private static final int[] ATTACK_WEIGHT = { 0, 0, 0, 1, 2, 1, 0 };
    /**
     * Room for tryMove and nullMove entries together; playMove trims the history well before this
     * fills.
     */
    private static final int HISTORY_SIZE = 256;

    /**
     * Indexed by p = (pc >> 4) * 7 + (pc & 7): red types map to 0..6 and black types to 7..13.
     * Examples: red chariot 12 gives 4, and black cannon 21 gives 12.
     */
    private static final int[][] PIECE_KEYS = new int[14][256];
    private static final int[][] PIECE_LOCKS = new int[14][256];
    private static final int SIDE_KEY;
    private static final int SIDE_LOCK;

    static {
        // Draws a key and a lock for each piece index and each on-board square, piece by piece in
        // square order. Off-board entries stay 0. Changing the loop order or the board test
        // changes every drawn value.
        Rc4KeyStream rc4 = new Rc4KeyStream(new byte[] { 0 });
        for (int p = 0; p < 14; p++) {
            for (int sq = 0; sq < 256; sq++) {
                if (GameBoard.inBoard(sq)) {
                    GameBoard.PIECE_KEYS[p][sq] = rc4.nextInt();
                    GameBoard.PIECE_LOCKS[p][sq] = rc4.nextInt();
                }
            }
        }
        // The side key and lock are drawn only after all 14 x 90 square pairs.
        SIDE_KEY = rc4.nextInt();
        SIDE_LOCK = rc4.nextInt();
    }

    /**
     * XOR of PIECE_KEYS for every piece, plus SIDE_KEY when black is to move.
     */
    public int hashKey;
    /**
     * Second hash built like hashKey but from PIECE_LOCKS and SIDE_LOCK. terminalCode requires
     * both hashes to match.
     */
    public int generation;
    /**
     * Plies made since the last playMove or resetHistory; evaluate uses it as the mate distance.
     */
    public int ply;
    public int side;

    /**
     * Board squares hold a piece code. Every other square stays 0, so scans that step off the
     * board read it as empty.
     */
    private int[] squares = new int[256];
    /**
     * Square of each side's king, or 0 when that side has none. update sets it to 0 when a king is
     * removed.
     */
    private int[] kingSq = new int[2];
    /**
     * Sum of placement() over each side's pieces, kept by update.
     */
    private int[] material = new int[2];
    /**
     * Sum of ATTACK_WEIGHT: horse and cannon 1, chariot 2. canNullMove and canVerify test it.
     */
    private int[] attackers = new int[2];

    /**
     * Number of entries on the four history stacks. Index count is the next free slot.
     */
    private int count;
    private int[] moveStack = new int[GameBoard.HISTORY_SIZE];
    private int[] capturedStack = new int[GameBoard.HISTORY_SIZE];
    private int[] keyStack = new int[GameBoard.HISTORY_SIZE];
    private int[] lockStack = new int[GameBoard.HISTORY_SIZE];

    public GameBoard() {
        this.clearBoard();
    }

    /* ---------- Squares and moves ---------- */

    public static int squareAt(int file, int rank) {
        // Example: file 4, rank 9 gives (12 << 4) | 7 = 199, which is red's king square at the
        // start.
        return (rank + 3) << 4 | (file + 3);
    }

    public static int fileOf(int sq) {
        return (sq & 15) - 3;
    }

    public static int rankOf(int sq) {
        return (sq >> 4) - 3;
    }

    public static int makeMove(int from, int to) {
        return from | to << 8;
    }

    public static int sourceOf(int m) {
        return m & 255;
    }

    public static int squareOf(int m) {
        return m >> 8;
    }

    /**
     * True when sq lies on the given side's own half (red: ranks 5..9, black: ranks 0..4).
     */
    public static boolean isNear(int sq, int side) {
        // Bit 0x80 is set from row 8 on, which is rank 5 and above. Example: squareAt(0, 5) = 0x83
        // is on red's half, while squareAt(0, 4) = 0x73 is on black's.
        return ((sq & 0x80) != 0) == (side == 0);
    }

    private static boolean inBoard(int sq) {
        int f = sq & 15;
        int r = sq >> 4;
        return f >= 3 && f <= 11 && r >= 3 && r <= 12;
    }

    private static boolean inPalace(int sq) {
        int f = sq & 15;
        int r = sq >> 4;
        // Rows 3..5 form black's palace and rows 10..12 red's. Both use the middle three files.
        return f >= 6 && f <= 8 && (r >= 3 && r <= 5 || r >= 10 && r <= 12);
    }

    public int historyIndex(int m) {
        int pc = this.squares[m & 255];
        // Piece index times 256 plus the target square; the range is 0..3583. Example: a red
        // chariot (index 4) moving to 199 gives 1223.
        return ((pc >> 4) * 7 + (pc & 7)) << 8 | (m >> 8);
    }

    /* ---------- Setting up ---------- */

    public int pieceAt(int sq) {
        return this.squares[sq];
    }

    /**
     * Empties the board; red to move, no history.
     */
    public void clearBoard() {
        // Squares are zeroed directly, without update, so the scores and king squares are reset by
        // hand below.
        for (int sq = 0; sq < 256; sq++) {
            this.squares[sq] = 0;
        }
        this.kingSq[0] = this.kingSq[1] = 0;
        this.material[0] = this.material[1] = 0;
        this.attackers[0] = this.attackers[1] = 0;
        this.side = 0;
        // With an empty board this leaves hashKey and generation at 0.
        this.resetHistory();
    }

    /**
     * Sets up the standard opening position, red to move.
     */
    public void startPosition() {
        this.clearBoard();
        int[] back = { ROOK, HORSE, ELEPHANT, ADVISOR, KING, ADVISOR, ELEPHANT, HORSE, ROOK };
        for (int f = 0; f < 9; f++) {
            // Rank 0 is black's back rank (16 + type) and rank 9 is red's (8 + type).
            this.addPiece(GameBoard.squareAt(f, 0), 16 + back[f]);
            this.addPiece(GameBoard.squareAt(f, 9), 8 + back[f]);
        }
        for (int f = 0; f < 9; f += 2) {
            this.addPiece(GameBoard.squareAt(f, 3), 16 + PAWN);
            this.addPiece(GameBoard.squareAt(f, 6), 8 + PAWN);
        }
        this.addPiece(GameBoard.squareAt(1, 2), 16 + CANNON);
        this.addPiece(GameBoard.squareAt(7, 2), 16 + CANNON);
        this.addPiece(GameBoard.squareAt(1, 7), 8 + CANNON);
        this.addPiece(GameBoard.squareAt(7, 7), 8 + CANNON);
        // addPiece already updated the hashes; this also drops any ply and history count.
        this.resetHistory();
    }

    public void addPiece(int sq, int pc) {
        // The old piece goes through removePiece first, so its share of the hashes and scores is
        // taken out before the new one is added.
        if (this.squares[sq] != 0) {
            this.removePiece(sq);
        }
        this.squares[sq] = pc;
        this.update(sq, pc, 1);
    }

    public void removePiece(int sq) {
        int pc = this.squares[sq];
        if (pc != 0) {
            this.squares[sq] = 0;
            this.update(sq, pc, -1);
        }
    }

    // Adds (sign 1) or takes away (sign -1) the piece's share of keys and scores.
    private void update(int sq, int pc, int sign) {
        // Both hashes use XOR, so adding and removing the same piece on the same square cancel.
        // The scores are adjusted by sign.
        int p = (pc >> 4) * 7 + (pc & 7);
        int s = pc >> 4;
        this.hashKey ^= GameBoard.PIECE_KEYS[p][sq];
        this.generation ^= GameBoard.PIECE_LOCKS[p][sq];
        this.material[s] += sign * GameBoard.placement(pc, sq);
        this.attackers[s] += sign * GameBoard.ATTACK_WEIGHT[pc & 7];
        if ((pc & 7) == KING) {
            this.kingSq[s] = sign > 0 ? sq : 0;
        }
    }

    /**
     * Recomputes key and lock for the current board and side; clears ply and history.
     */
    public void resetHistory() {
        this.hashKey = 0;
        this.generation = 0;
        for (int sq = 0; sq < 256; sq++) {
            int pc = this.squares[sq];
            if (pc != 0) {
                int p = (pc >> 4) * 7 + (pc & 7);
                this.hashKey ^= GameBoard.PIECE_KEYS[p][sq];
                this.generation ^= GameBoard.PIECE_LOCKS[p][sq];
            }
        }
        // The side key is added only for black to move, which matches what tryMove toggles.
        if (this.side == 1) {
            this.hashKey ^= GameBoard.SIDE_KEY;
            this.generation ^= GameBoard.SIDE_LOCK;
        }
        this.ply = 0;
        this.count = 0;
    }

    /* ---------- Evaluation ---------- */

    // Material plus a simple placement bonus of one piece.
    private static int placement(int pc, int sq) {
        int f = (sq & 15) - 3;
        int r = (sq >> 4) - 3;
        // Advance counts ranks from the piece's own back rank. A red piece on rank 9 and a black
        // piece on rank 0 both get 0.
        int advance = (pc & 8) != 0 ? 9 - r : r;
        // Centre is 0 on the edge files and 4 on the middle file.
        int centre = f < 4 ? f : 8 - f;
        switch (pc & 7) {
        case ADVISOR:
        case ELEPHANT:
            return 120;
        case HORSE:
            // The advance bonus is capped at 6 ranks. Example: a red horse on file 1, rank 9
            // scores 270 + 5 + 0 = 275.
            return 270 + centre * 5 + (advance < 6 ? advance : 6) * 3;
        case ROOK:
            // Adds 10 once the chariot is 5 or more ranks from home, that is, across the river.
            return 600 + centre * 2 + (advance >= 5 ? 10 : 0);
        case CANNON:
            return 285 + (f == 4 ? 10 : 0);
        case PAWN:
            if (advance < 5) {
                return 30;
            }
            // Applies only to a crossed pawn. Example: a red pawn on file 4, rank 4 has advance 5
            // and centre 4, giving 80. On the enemy's back rank (advance 9) it loses 30.
            return 60 + centre * 5 - (advance == 9 ? 30 : 0);
        default:
            return 0;
        }
    }

    /**
     * Static evaluation from the side to move's view.
     */
    public int endScore() {
        // Own score minus the opponent's, plus 3 for the side to move.
        return this.material[this.side] - this.material[this.side ^ 1] + 3;
    }

    /**
     * Score of being mated at the current ply.
     */
    public int evaluate() {
        // Example: being mated at ply 4 gives -9996, so a mate found further away scores less
        // badly.
        return this.ply - 10000;
    }

    /**
     * Returns 1 when the current position occurred earlier with no capture or
     * null move in between, else 0.
     */
    public int terminalCode() {
        // Walks back from the newest history entry.
        for (int i = this.count - 1; i >= 0; i--) {
            // A null move or a capture ends the scan, since no earlier position can equal the
            // current one across it.
            if (this.moveStack[i] == 0 || this.capturedStack[i] != 0) {
                break;
            }
            // keyStack[i] is the position before move i, count - i plies ago. An even distance
            // means the same side was to move.
            if (((this.count - i) & 1) == 0 && this.keyStack[i] == this.hashKey
                    && this.lockStack[i] == this.generation) {
                return 1;
            }
        }
        return 0;
    }

    public int terminalScore(int code) {
        // Ignores code and gives the draw score.
        return this.hashValue();
    }

    /**
     * The draw score.
     */
    public int hashValue() {
        return 0;
    }

    /* ---------- Attacks ---------- */

    // Whether side by attacks sq (pseudo-legally, ignoring its own king's safety).
    private boolean attacked(int sq, int by) {
        // Tag 8 for red and 16 for black, so tag + type is the piece code to look for.
        int tag = 8 << by;
        for (int i = 0; i < 4; i++) {
            int d = GameBoard.ORTH[i];
            int p = sq + d;
            // The attacking king must stand next to sq, and sq must lie in a palace.
            if (this.squares[p] == tag + KING && GameBoard.inPalace(sq)) {
                return true;
            }
            // Slides over empty squares to the first piece in this direction. Stepping off the
            // board ends the ray.
            while (GameBoard.inBoard(p) && this.squares[p] == 0) {
                p += d;
            }
            if (!GameBoard.inBoard(p)) {
                continue;
            }
            if (this.squares[p] == tag + ROOK) {
                return true;
            }
            // Steps past the first piece, which acts as a cannon's screen, to find the next piece.
            p += d;
            while (GameBoard.inBoard(p) && this.squares[p] == 0) {
                p += d;
            }
            if (GameBoard.inBoard(p) && this.squares[p] == tag + CANNON) {
                return true;
            }
        }
        for (int i = 0; i < 4; i++) {
            int eye = sq + GameBoard.DIAG[i];
            // The eye square is where an advisor would stand, one diagonal step from sq.
            if (this.squares[eye] == tag + ADVISOR && GameBoard.inPalace(sq)) {
                return true;
            }
            // An empty eye is the leg square for both horses listed in HORSE_ATTACKS[i] and the
            // middle square for an elephant two diagonal steps away.
            if (this.squares[eye] == 0) {
                if (this.squares[sq + GameBoard.HORSE_ATTACKS[i][0]] == tag + HORSE
                        || this.squares[sq + GameBoard.HORSE_ATTACKS[i][1]] == tag + HORSE) {
                    return true;
                }
                // An elephant stays on its own half, so it can only attack squares there.
                if (this.squares[eye + GameBoard.DIAG[i]] == tag + ELEPHANT && GameBoard.isNear(sq, by)) {
                    return true;
                }
            }
        }
        // Red pawns advance by -16, so a red pawn attacking sq stands at sq + 16; for black the
        // pawn stands at sq - 16.
        if (this.squares[by == 0 ? sq + 16 : sq - 16] == tag + PAWN) {
            return true;
        }
        // Sideways pawn attacks count only when sq is off the attacker's half, meaning the pawn
        // beside it has crossed the river.
        return !GameBoard.isNear(sq, by)
                && (this.squares[sq - 1] == tag + PAWN || this.squares[sq + 1] == tag + PAWN);
    }

    private boolean kingsFace() {
        int top = this.kingSq[1];
        int bottom = this.kingSq[0];
        // A missing king (0) or different files means the kings cannot face.
        if (top == 0 || bottom == 0 || (top & 15) != (bottom & 15)) {
            return false;
        }
        // Scans from the square below black's king toward red's king; any piece in between blocks
        // the facing.
        for (int p = top + 16; p < bottom; p += 16) {
            if (this.squares[p] != 0) {
                return false;
            }
        }
        return true;
    }

    private boolean inCheck(int s) {
        int k = this.kingSq[s];
        // A side without a king is never reported in check.
        return k != 0 && this.attacked(k, s ^ 1);
    }

    /**
     * True when the side to move is in check.
     */
    public boolean isAttacker() {
        return this.inCheck(this.side);
    }

    public boolean canNullMove() {
        // Example: a lone chariot weighs 2, enough for canNullMove. canVerify needs more than 3,
        // such as chariot plus horse plus cannon.
        return this.attackers[this.side] > 1;
    }

    public boolean canVerify() {
        return this.attackers[this.side] > 3;
    }

    /* ---------- Move generation ---------- */

    /**
     * All pseudo-legal moves of the side to move; returns the count.
     */
    public int generateMoves(int[] mvs) {
        return this.generate(mvs, null);
    }

    /**
     * Captures of the side to move, each with an exchange value in vls.
     */
    public int generateMoves(int[] mvs, int[] vls) {
        return this.generate(mvs, vls);
    }

    private int generate(int[] mvs, int[] vls) {
        int self = 8 << this.side;
        int n = 0;
        // 51 is squareAt(0, 0) and 203 is squareAt(8, 9). Off-board squares in this span hold 0
        // and fail the side test.
        for (int from = 51; from <= 203; from++) {
            int pc = this.squares[from];
            // Red codes 8..14 carry bit 8 but not 16; black codes 16..22 carry bit 16 but not 8.
            if ((pc & self) == 0) {
                continue;
            }
            switch (pc & 7) {
            case KING:
                for (int i = 0; i < 4; i++) {
                    int to = from + GameBoard.ORTH[i];
                    if (GameBoard.inPalace(to)) {
                        n = this.add(mvs, vls, n, from, to);
                    }
                }
                break;
            case ADVISOR:
                for (int i = 0; i < 4; i++) {
                    int to = from + GameBoard.DIAG[i];
                    if (GameBoard.inPalace(to)) {
                        n = this.add(mvs, vls, n, from, to);
                    }
                }
                break;
            case ELEPHANT:
                for (int i = 0; i < 4; i++) {
                    int eye = from + GameBoard.DIAG[i];
                    int to = eye + GameBoard.DIAG[i];
                    // An elephant moves two diagonal steps, needs its eye square empty and must
                    // stay on its own half.
                    if (GameBoard.inBoard(to) && GameBoard.isNear(to, this.side) && this.squares[eye] == 0) {
                        n = this.add(mvs, vls, n, from, to);
                    }
                }
                break;
            case HORSE:
                for (int i = 0; i < 4; i++) {
                    // A piece on the leg square blocks both moves in that direction.
                    if (this.squares[from + GameBoard.ORTH[i]] != 0) {
                        continue;
                    }
                    for (int j = 0; j < 2; j++) {
                        int to = from + GameBoard.HORSE_MOVES[i][j];
                        if (GameBoard.inBoard(to)) {
                            n = this.add(mvs, vls, n, from, to);
                        }
                    }
                }
                break;
            case ROOK:
                for (int i = 0; i < 4; i++) {
                    int d = GameBoard.ORTH[i];
                    int to = from + d;
                    while (GameBoard.inBoard(to) && this.squares[to] == 0) {
                        n = this.add(mvs, vls, n, from, to);
                        to += d;
                    }
                    if (GameBoard.inBoard(to)) {
                        n = this.add(mvs, vls, n, from, to);
                    }
                }
                break;
            case CANNON:
                for (int i = 0; i < 4; i++) {
                    int d = GameBoard.ORTH[i];
                    int to = from + d;
                    while (GameBoard.inBoard(to) && this.squares[to] == 0) {
                        n = this.add(mvs, vls, n, from, to);
                        to += d;
                    }
                    // The first loop stopped on the screen piece or off the board; this steps past
                    // it before searching for a target to capture.
                    to += d;
                    while (GameBoard.inBoard(to) && this.squares[to] == 0) {
                        to += d;
                    }
                    if (GameBoard.inBoard(to)) {
                        n = this.add(mvs, vls, n, from, to);
                    }
                }
                break;
            default:
                int ahead = this.side == 0 ? from - 16 : from + 16;
                if (GameBoard.inBoard(ahead)) {
                    n = this.add(mvs, vls, n, from, ahead);
                }
                // A pawn gets sideways moves only after leaving its own half.
                if (!GameBoard.isNear(from, this.side)) {
                    if (GameBoard.inBoard(from - 1)) {
                        n = this.add(mvs, vls, n, from, from - 1);
                    }
                    if (GameBoard.inBoard(from + 1)) {
                        n = this.add(mvs, vls, n, from, from + 1);
                    }
                }
                break;
            }
        }
        return n;
    }

    // Appends from-to unless it lands on an own piece; with vls, captures only, valued.
    private int add(int[] mvs, int[] vls, int n, int from, int to) {
        int target = this.squares[to];
        // Skips moves that land on the mover's own piece.
        if ((target & (8 << this.side)) != 0) {
            return n;
        }
        if (vls == null) {
            mvs[n] = from | to << 8;
            return n + 1;
        }
        // In capture mode, quiet moves are dropped.
        if (target == 0) {
            return n;
        }
        mvs[n] = from | to << 8;
        vls[n] = this.captureValue(from, to);
        return n + 1;
    }

    // Victim value times 10 when the victim is undefended, else the exchange balance.
    private int captureValue(int from, int to) {
        int pc = this.squares[from];
        int victim = this.squares[to];
        int v = GameBoard.tradeValue(victim, to);
        // Moves the piece on the array only, without update, to see whether the target square is
        // defended after the capture. The squares are restored before returning.
        this.squares[from] = 0;
        this.squares[to] = pc;
        boolean defended = this.attacked(to, this.side ^ 1);
        this.squares[from] = pc;
        this.squares[to] = victim;
        if (!defended) {
            return v * 10;
        }
        // Example: a chariot taking a defended horse gives (4 - 9) * 10 + 10 = -40. A pawn taking
        // an undefended chariot gives 90.
        return (v - GameBoard.tradeValue(pc, from)) * 10 + 10;
    }

    private static int tradeValue(int pc, int sq) {
        // A pawn off its own half trades as 2 instead of 1.
        if ((pc & 7) == PAWN && !GameBoard.isNear(sq, (pc >> 4))) {
            return 2;
        }
        return GameBoard.TRADE[pc & 7];
    }

    /* ---------- Making moves ---------- */

    /**
     * Makes a pseudo-legal move; undoes it and returns false when it leaves the
     * mover's king in check or the kings facing each other.
     */
    public boolean tryMove(int m) {
        int from = m & 255;
        int to = m >> 8;
        int captured = this.squares[to];
        // The history is pushed before the board changes, so undoMove can restore the exact old
        // hashes.
        this.keyStack[this.count] = this.hashKey;
        this.lockStack[this.count] = this.generation;
        this.moveStack[this.count] = m;
        this.capturedStack[this.count] = captured;
        this.count++;
        int pc = this.squares[from];
        // The captured piece is removed first so update takes out its hashes and score. Then the
        // mover is lifted and placed again on the target.
        this.removePiece(to);
        this.removePiece(from);
        this.addPiece(to, pc);
        // The side is toggled in both hashes, matching resetHistory's rule.
        this.side ^= 1;
        this.hashKey ^= GameBoard.SIDE_KEY;
        this.generation ^= GameBoard.SIDE_LOCK;
        this.ply++;
        // After the flip, side ^ 1 is the mover; its king must not be attacked, and the kings must
        // not face.
        if (this.inCheck(this.side ^ 1) || this.kingsFace()) {
            this.undoMove();
            return false;
        }
        return true;
    }

    /**
     * Takes back the last move made by tryMove.
     */
    public void undoMove() {
        this.count--;
        int m = this.moveStack[this.count];
        int from = m & 255;
        int to = m >> 8;
        int pc = this.squares[to];
        // removePiece and addPiece restore material, attackers and kingSq. The hashes they change
        // are overwritten from the stacks below.
        this.removePiece(to);
        this.addPiece(from, pc);
        if (this.capturedStack[this.count] != 0) {
            this.addPiece(to, this.capturedStack[this.count]);
        }
        this.side ^= 1;
        this.ply--;
        this.hashKey = this.keyStack[this.count];
        this.generation = this.lockStack[this.count];
    }

    public void nullMove() {
        this.keyStack[this.count] = this.hashKey;
        this.lockStack[this.count] = this.generation;
        // Move 0 and capture 0 mark a null move, which stops terminalCode's scan.
        this.moveStack[this.count] = 0;
        this.capturedStack[this.count] = 0;
        this.count++;
        this.side ^= 1;
        this.hashKey ^= GameBoard.SIDE_KEY;
        this.generation ^= GameBoard.SIDE_LOCK;
        this.ply++;
    }

    public void undoNull() {
        this.count--;
        this.side ^= 1;
        this.ply--;
        this.hashKey = this.keyStack[this.count];
        this.generation = this.lockStack[this.count];
    }

    /* ---------- Game level ---------- */

    private boolean generated(int m) {
        // Holds the whole pseudo-legal list; legalMove and playMove use it to reject moves the
        // generator would not produce.
        int[] mvs = new int[128];
        int n = this.generateMoves(mvs);
        for (int i = 0; i < n; i++) {
            if (mvs[i] == m) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when m is a legal move of the side to move; the board is left unchanged.
     */
    public boolean legalMove(int m) {
        if (!this.generated(m) || !this.tryMove(m)) {
            return false;
        }
        this.undoMove();
        return true;
    }

    public boolean hasLegalMove() {
        int[] mvs = new int[128];
        int n = this.generateMoves(mvs);
        for (int i = 0; i < n; i++) {
            if (this.tryMove(mvs[i])) {
                this.undoMove();
                return true;
            }
        }
        return false;
    }

    /**
     * Plays a game move; it stays in the history for repetition detection and
     * the new position becomes ply 0. Returns false when the move is illegal.
     */
    public boolean playMove(int m) {
        if (!this.generated(m) || !this.tryMove(m)) {
            return false;
        }
        // count is kept, so the game move stays visible to terminalCode. Only ply restarts, so
        // later mate scores count from this position.
        this.ply = 0;
        // Example: at count 192, entries 128..191 move to 0..63 and count becomes 64. After
        // playMove returns, at least 65 history slots stay free.
        if (this.count >= 192) {
            int keep = 64;
            int start = this.count - keep;
            System.arraycopy(this.moveStack, start, this.moveStack, 0, keep);
            System.arraycopy(this.capturedStack, start, this.capturedStack, 0, keep);
            System.arraycopy(this.keyStack, start, this.keyStack, 0, keep);
            System.arraycopy(this.lockStack, start, this.lockStack, 0, keep);
            this.count = keep;
        }
        return true;
    }
}
