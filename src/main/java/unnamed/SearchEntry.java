package unnamed;

/**
 * One transposition-table slot of {@link GameSearch}: depth, bound flag
 * (1 upper, 2 lower, 3 exact), score, best move and the position lock.
 */
public final class SearchEntry {

    public byte depth;
    public byte flag;
    public short score;
    public int move;
    public int generation;
}
