/*
 * Runs an alpha-beta search on a GameBoard that tryMove/undoMove and nullMove/undoNull change in
 * place, so each change is paired with its undo before the board is read again. search and
 * searchNoPrune both enter pvSearch. pvSearch probes a 4096-slot transposition table keyed by
 * hashKey, may try a null move, runs a principal-variation loop over moves from MoveIterator and
 * stores the result. At depth zero it drops into negamax, a depth-free search that stands pat on
 * evaluate. Best moves feed the history table, which negamax uses for ordering, and two killer
 * slots per ply.
 */
package unnamed;

/**
 * 博弈搜索引擎 —— 基于置换表 (TT)、历史启发、空着裁剪、主变搜索的极小极大搜索。
 * <p>
 * 核心搜索为 {@link #pvSearch(int, int, int, boolean)}，依次执行：
 * <ol>
 * <li>静态评估 + 残局查表</li>
 * <li>置换表查询（命中时直接返回）</li>
 * <li>空着裁剪</li>
 * <li>着法生成 → 排序 → 逐着递归搜索</li>
 * <li>有最佳着法时记录历史启发表，并写回置换表</li>
 * </ol>
 * </p>
 */
public final class GameSearch {

    /**
     * The two latest best moves per ply, newest in slot 0; sized 64 to match the ply limit at
     * which both searches stop.
     */
    public int[][] killers;
    /**
     * Indexed by board.historyIndex(move); each recorded best move adds depth squared.
     */
    public int[] history = new int[4096];
    public SearchEntry[] entries;
    /**
     * Table size minus one: hashKey & 4095 picks the slot, so positions sharing the low 12 bits
     * share one entry.
     */
    public int mask;
    public GameBoard board;
    /**
     * Incremented once per node entered in pvSearch at depth > 0 and in negamax.
     */
    public int nodes;
    public int depth;
    public int stamp;

    public GameSearch(GameBoard board, int cs) {
        this.killers = new int[64][2];
        this.board = board;
        this.mask = 4095;
        this.entries = new SearchEntry[this.mask + 1];
        for (int i = 0; i <= this.mask; i++) {
            this.entries[i] = new SearchEntry();
        }
    }

    // 从置换表取一个条目
    private SearchEntry currentEntry() {
        return this.entries[this.board.hashKey & this.mask];
    }

    public void recordHistory(int m, int d) {
        // Depth squared weights deep results heavily: a best move at depth 4 adds 16, one at depth
        // 1 adds 1.
        this.history[this.board.historyIndex(m)] += d * d;
        // A move already in slot 0 leaves both slots unchanged; otherwise the old slot 0 moves
        // down to slot 1.
        if (this.killers[this.board.ply][0] != m) {
            this.killers[this.board.ply][1] = this.killers[this.board.ply][0];
            this.killers[this.board.ply][0] = m;
        }
    }

    private int negamax(int alpha, int beta) {
        int i;
        this.nodes++;
        // Stand-pat: the static score serves as a lower bound, so reaching beta cuts off without
        // trying any move.
        int val = this.board.evaluate();
        if (val >= beta) {
            return val;
        }
        int end = this.board.terminalCode();
        if (end > 0) {
            return this.board.terminalScore(end);
        }
        // Ply 64 is the hard depth limit, matching the killers array size.
        if (this.board.ply == 64) {
            return this.board.endScore();
        }
        int maxVal = -10000;
        int[] cands = new int[128];
        int n = 0;
        // When the side is not the attacker, endScore acts as a baseline and the scored list is
        // cut short; otherwise every generated move is searched, ordered by history.
        if (!this.board.isAttacker()) {
            int forward = this.board.endScore();
            // -10000 from endScore means no baseline; any other value raises alpha and can cut off
            // at once.
            if (forward > -10000) {
                if (forward >= beta) {
                    return forward;
                }
                maxVal = forward;
                alpha = Math.max(forward, alpha);
            }
            int[] scores = new int[128];
            n = this.board.generateMoves(cands, scores);
            MoveSorter.sort(cands, scores, 0, n);
            // 从第一个低分着法起截断列表
            for (i = 0; i < n; i++) {
                // The list ends at the first move scoring under 10, or under 20 when isNear holds
                // for its square and board.side; e.g. a 15 not near continues, a 15 near stops.
                if (scores[i] < 10 || (scores[i] < 20 && GameBoard.isNear(GameBoard.squareOf(cands[i]), this.board.side))) {
                    n = i;
                    break;
                }
            }
        } else {
            n = this.board.generateMoves(cands);
            int[] scores = new int[128];
            for (i = 0; i < n; i++) {
                scores[i] = this.history[this.board.historyIndex(cands[i])];
            }
            MoveSorter.sort(cands, scores, 0, n);
        }
        for (i = 0; i < n; i++) {
            // false means the move was not made, so there is nothing to undo.
            if (!this.board.tryMove(cands[i])) continue;
            int s = -this.negamax(-beta, -alpha);
            this.board.undoMove();
            // Fail-soft: maxVal keeps the best score even below alpha, and alpha rises only when a
            // move beats it.
            if (s <= maxVal) continue;
            maxVal = s;
            if (s >= beta) break;
            alpha = Math.max(s, alpha);
        }
        // Still -10000 means no move was made and no baseline applied, so the static score is
        // returned.
        if (maxVal == -10000) {
            return this.board.evaluate();
        }
        return maxVal;
    }

    public int search(int alpha, int beta, int depth) {
        return this.pvSearch(alpha, beta, depth, true);
    }

    public int searchNoPrune(int alpha, int beta, int depth) {
        return this.pvSearch(alpha, beta, depth, false);
    }

    /**
     * allowNull true, as passed by search, disables the null move at this node; searchNoPrune
     * passes false and so enables it.
     */
    private int pvSearch(int alpha, int beta, int depth, boolean allowNull) {
        if (depth <= 0) {
            return this.negamax(alpha, beta);
        }
        this.nodes++;
        int val = this.board.evaluate();
        if (val >= beta) {
            return val;
        }
        int end = this.board.terminalCode();
        if (end > 0) {
            return this.board.terminalScore(end);
        }
        int hashMove;
        int hit = -10000;
        SearchEntry e = this.currentEntry();
        // Entries from another board generation are ignored: they neither cut off nor supply a
        // hash move.
        if (e.generation != this.board.generation) {
            hashMove = 0;
        } else {
            hashMove = e.move;
            boolean infinite = false;
            boolean usable = true;
            // 杀棋分数按当前层数在副本上调整，置换表条目保持写入时的值
            int score = e.score;
            // Scores beyond ±9900 were stored shifted by the storing ply and are corrected here; a
            // stored 9954 read at ply 6 becomes 9948. Magnitudes between 9800 and 9900, and other
            // scores equal to hashValue(), never cut off, though their hash move is still tried.
            if (e.score > 9800) {
                if (e.score > 9900) {
                    score -= this.board.ply;
                    infinite = true;
                } else {
                    usable = false;
                }
            } else if (e.score < -9800) {
                if (e.score < -9900) {
                    score += this.board.ply;
                    infinite = true;
                } else {
                    usable = false;
                }
            } else if (e.score == this.board.hashValue()) {
                usable = false;
            }
            // Mate-range scores are used whatever their stored depth; all other scores need a
            // stored search at least as deep as this one.
            if (usable && (e.depth >= depth || infinite)) {
                // Flag 2 is stored on a beta cutoff (lower bound), flag 1 when no move raised
                // alpha (upper bound), and flag 3 for an exact score.
                if (e.flag == 2) {
                    hit = score >= beta ? score : -10000;
                } else if (e.flag == 1) {
                    hit = score <= alpha ? score : -10000;
                } else {
                    hit = score;
                }
            }
        }
        if (hit > -10000) {
            return hit;
        }
        if (this.board.ply == 64) {
            return this.board.endScore();
        }
        // Runs only when allowNull is false, board.isAttacker() is false and canNullMove() holds.
        // The zero-width search at depth-3 goes through search, so the node right after the null
        // move cannot null-move itself.
        if (!(allowNull || this.board.isAttacker() || !this.board.canNullMove())) {
            int nullval;
            this.board.nullMove();
            nullval = -this.search(-beta, -beta + 1, depth - 2 - 1);
            this.board.undoNull();
            // A null fail-high is returned only when canVerify holds and a full-depth search also
            // reaches beta; otherwise the normal move loop runs.
            if (nullval >= beta && this.board.canVerify()) {
                int verify = this.search(alpha, beta, depth);
                if (verify >= beta) {
                    return nullval;
                }
            }
        }
        int flag = 1;
        int bestVal = -10000;
        int bestMove = 0;
        MoveIterator moveIter = new MoveIterator(this, hashMove);
        int m;
        while ((m = moveIter.next()) > 0) {
            int v;
            if (!this.board.tryMove(m)) continue;
            // Depth is not reduced when board.isAttacker() holds after the move, so those lines
            // reach one ply deeper.
            int d2 = this.board.isAttacker() ? depth : depth - 1;
            // The first move searched gets the full window. Later moves get a zero-width probe at
            // alpha and are re-searched with the full window only if they land strictly between
            // alpha and beta.
            if (bestVal == -10000) {
                v = -this.searchNoPrune(-beta, -alpha, d2);
            } else {
                if ((v = -this.searchNoPrune(-alpha - 1, -alpha, d2)) > alpha && v < beta) {
                    v = -this.searchNoPrune(-beta, -alpha, d2);
                }
            }
            this.board.undoMove();
            if (v <= bestVal) continue;
            bestVal = v;
            if (v >= beta) {
                flag = 2;
                bestMove = m;
                break;
            }
            if (v <= alpha) continue;
            alpha = v;
            flag = 3;
            bestMove = m;
        }
        // No move was made, so the static score is returned and nothing is stored.
        if (bestVal == -10000) {
            return this.board.evaluate();
        }
        e = this.currentEntry();
        // Depth-preferred replacement: a slot holding a deeper result keeps it.
        if (e.depth <= depth) {
            e.flag = (byte) flag;
            e.depth = (byte) depth;
            // Mate-range scores are stored plus the current ply (minus for losses) and undone on
            // probe; 9950 found at ply 4 is stored as 9954.
            if (bestVal > 9800) {
                if (bestMove != 0 || bestVal > 9900) {
                    e.score = (short) (bestVal + this.board.ply);
                    e.move = bestMove;
                    e.generation = this.board.generation;
                }
            } else if (bestVal < -9800) {
                if (bestMove != 0 || bestVal < -9900) {
                    e.score = (short) (bestVal - this.board.ply);
                    e.move = bestMove;
                    e.generation = this.board.generation;
                }
            } else if (bestVal != this.board.hashValue() || bestMove != 0) {
                e.score = (short) bestVal;
                e.move = bestMove;
                e.generation = this.board.generation;
            }
        }
        // Only cutoffs and exact results set bestMove, so upper-bound nodes never update history
        // or killers.
        if (bestMove > 0) {
            this.recordHistory(bestMove, depth);
        }
        return bestVal;
    }
}
