package unnamed;

/**
 * Yields the moves of one search node in order: the hash move, the two
 * killer moves of the current ply (when pseudo-legal here), then the other
 * moves by history value, then 0.
 */
public final class MoveIterator {

    private GameSearch search;
    private GameBoard board;
    private int hashMove;
    private int killer1;
    private int killer2;
    private int phase;
    private int[] mvs;
    private int count;
    private int index;

    public MoveIterator(GameSearch search, int hashMove) {
        this.search = search;
        this.board = search.board;
        this.hashMove = hashMove;
        this.phase = 0;
    }

    /**
     * Returns the next move to try, or 0 when there are no more.
     */
    public int next() {
        if (this.phase == 0) {
            this.phase = 1;
            if (this.hashMove != 0) {
                return this.hashMove;
            }
        }
        if (this.phase == 1) {
            this.phase = 2;
            this.mvs = new int[128];
            this.count = this.board.generateMoves(this.mvs);
            int[] k = this.search.killers[this.board.ply];
            this.killer1 = this.usableKiller(k[0]) ? k[0] : 0;
            this.killer2 = this.usableKiller(k[1]) && k[1] != this.killer1 ? k[1] : 0;
            if (this.killer1 != 0) {
                return this.killer1;
            }
        }
        if (this.phase == 2) {
            this.phase = 3;
            if (this.killer2 != 0) {
                return this.killer2;
            }
        }
        if (this.phase == 3) {
            this.phase = 4;
            int[] vls = new int[128];
            for (int i = 0; i < this.count; i++) {
                vls[i] = this.search.history[this.board.historyIndex(this.mvs[i])];
            }
            MoveSorter.sort(this.mvs, vls, 0, this.count);
            this.index = 0;
        }
        while (this.index < this.count) {
            int m = this.mvs[this.index++];
            if (m != this.hashMove && m != this.killer1 && m != this.killer2) {
                return m;
            }
        }
        return 0;
    }

    // A killer is tried early only if it differs from the hash move and was generated here.
    private boolean usableKiller(int m) {
        if (m == 0 || m == this.hashMove) {
            return false;
        }
        for (int i = 0; i < this.count; i++) {
            if (this.mvs[i] == m) {
                return true;
            }
        }
        return false;
    }
}
