package unnamed;

/**
 * Sorts a move list together with its values, highest value first.
 */
public final class MoveSorter {

    /**
     * Insertion sort of mvs[from..to) and vls[from..to) by descending value.
     */
    public static void sort(int[] mvs, int[] vls, int from, int to) {
        for (int i = from + 1; i < to; i++) {
            int m = mvs[i];
            int v = vls[i];
            int j = i - 1;
            while (j >= from && vls[j] < v) {
                mvs[j + 1] = mvs[j];
                vls[j + 1] = vls[j];
                j--;
            }
            mvs[j + 1] = m;
            vls[j + 1] = v;
        }
    }
}
