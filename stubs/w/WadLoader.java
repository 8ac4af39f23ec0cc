package w;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

/**
 * Stand-in for the Doom engine's WAD loader: the IWAD's directory followed by each PWAD's, so a
 * later lump of a name wins a lookup by name.
 */
public final class WadLoader {

    private final List<lumpinfo_t> lumps = new ArrayList<>();

    public void AddFile(Path file) throws IOException {
        byte[] raw = Files.readAllBytes(file);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        String magic = new String(raw, 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("IWAD") && !magic.equals("PWAD")) throw new IOException(file + ": not a WAD");
        int count = b.getInt(4);
        int dir = b.getInt(8);
        for (int i = 0; i < count; i++) {
            int at = dir + 16 * i;
            int end = 0;
            while (end < 8 && raw[at + 8 + end] != 0) end++;
            String name = new String(raw, at + 8, end, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
            lumps.add(new lumpinfo_t(name, b.getInt(at), b.getInt(at + 4), raw));
        }
    }

    public int NumLumps() {
        return lumps.size();
    }

    public lumpinfo_t GetLumpInfo(int lump) {
        return lumps.get(lump);
    }

    /** The lump's bytes; the tag (the engine's cache class) is not used here. */
    public byte[] CacheLumpNumAsRawBytes(int lump, int tag) {
        lumpinfo_t l = lumps.get(lump);
        return Arrays.copyOfRange(l.wad, l.position, l.position + l.size);
    }

    /** The last lump of that name, or -1. */
    public int CheckNumForName(String name) {
        // A name longer than eight letters never matches here; the engine compares only the first
        // eight.
        for (int i = lumps.size() - 1; i >= 0; i--) {
            if (lumps.get(i).name.equalsIgnoreCase(name)) return i;
        }
        return -1;
    }
}
