/*
 * Produces an RC4 keystream: the constructor scrambles a 256-entry permutation with the key, and
 * nextInt packs four successive output bytes.
 */
package unnamed;

/**
 * RC4 密钥流发生器。
 */
public final class Rc4KeyStream {

    private int[] entries;
    private int iter;
    private int block;

    private void swap(int i, int j) {
        int tmp = this.entries[i];
        this.entries[i] = this.entries[j];
        this.entries[j] = tmp;
    }

    public Rc4KeyStream(byte[] key) {
        this.entries = new int[256];
        this.iter = 0;
        this.block = 0;
        for (int i = 0; i < 256; i++) {
            this.entries[i] = i;
        }
        int j = 0;
        for (int i = 0; i < 256; i++) {
            // Key bytes are signed, but & 0xFF reduces the sum mod 256, so -1 acts as 255; an
            // empty key makes % throw ArithmeticException.
            j = j + this.entries[i] + key[i % key.length] & 0xFF;
            this.swap(i, j);
        }
    }

    private int nextByte() {
        this.iter = this.iter + 1 & 0xFF;
        this.block = this.block + this.entries[this.iter] & 0xFF;
        this.swap(this.iter, this.block);
        int n = this.entries[this.iter] + this.entries[this.block] & 0xFF;
        return this.entries[n];
    }

    public final int nextInt() {
        // The first byte is the lowest: bytes 1,2,3,4 give 0x04030201.
        return this.nextByte()
                + (this.nextByte() << 8)
                + (this.nextByte() << 16)
                + (this.nextByte() << 24);
    }
}
