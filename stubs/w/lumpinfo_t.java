package w;

/** Stand-in for the Doom engine's lump directory entry: name, place and size in its WAD's bytes. */
public final class lumpinfo_t {

    public final String name;
    public final int position, size;
    final byte[] wad;

    lumpinfo_t(String name, int position, int size, byte[] wad) {
        this.name = name;
        this.position = position;
        this.size = size;
        this.wad = wad;
    }
}
