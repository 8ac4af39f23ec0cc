package m;

/**
 * Stand-in for the Doom engine's game random source: a counted sequence of values 0..255, so
 * callers can see how many draws were spent. The sequence is a plain permutation, not the
 * engine's table.
 */
public final class DoomRandom {

    private int index;

    public int P_Random() {
        index = (index + 1) & 0xff;
        return (index * 167 + 13) & 0xff;
    }

    /** The position in the sequence; each draw moves it by one. */
    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index & 0xff;
    }
}
