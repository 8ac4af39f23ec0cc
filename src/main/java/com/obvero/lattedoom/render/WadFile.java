package com.obvero.lattedoom.render;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * A WAD's lump directory with the lumps' bytes, read whole into memory.
 */
public final class WadFile {

    /** One directory entry: the upper-case name, the size and the bytes. */
    public record Lump(String name, int size, byte[] data) {}

    public final String name;
    public final List<Lump> lumps;

    private WadFile(String name, List<Lump> lumps) {
        this.name = name;
        this.lumps = lumps;
    }

    /**
     * The 12-byte header holds the magic, the lump count and the directory offset, all
     * little-endian. Each directory entry is 16 bytes: offset, size, and an 8-byte name.
     */
    public static WadFile read(Path path) throws IOException {
        byte[] raw = Files.readAllBytes(path);
        ByteBuffer b = ByteBuffer.wrap(raw).order(ByteOrder.LITTLE_ENDIAN);
        String magic = new String(raw, 0, 4, StandardCharsets.US_ASCII);
        if (!magic.equals("IWAD") && !magic.equals("PWAD")) {
            throw new IOException(path + ": not a WAD");
        }
        int count = b.getInt(4);
        int dir = b.getInt(8);
        List<Lump> lumps = new ArrayList<>(count);
        for (int i = 0; i < count; i++) {
            int at = dir + i * 16;
            int pos = b.getInt(at);
            int size = b.getInt(at + 4);
            // The name ends at the first NUL or after 8 bytes, so an 8-character name has no
            // terminator.
            int end = 0;
            while (end < 8 && raw[at + 8 + end] != 0) end++;
            // Locale.ROOT keeps upper-casing independent of the default locale, so lookups by name
            // ignore case the same way everywhere.
            String n = new String(raw, at + 8, end, StandardCharsets.US_ASCII).toUpperCase(Locale.ROOT);
            byte[] data = new byte[size];
            // An entry whose offset or size reaches past the file's end throws here instead of
            // yielding a short lump.
            System.arraycopy(raw, pos, data, 0, size);
            lumps.add(new Lump(n, size, data));
        }
        return new WadFile(path.getFileName().toString(), lumps);
    }

    /** The IWAD's lumps followed by each PWAD's, so a later lump of a name wins. */
    public static WadFile loadMerged(String name, Path iwad, List<Path> pwads) throws IOException {
        // The IWAD's list is copied so that the appends below do not touch it.
        List<Lump> all = new ArrayList<>(read(iwad).lumps);
        for (Path p : pwads) {
            all.addAll(read(p).lumps);
        }
        return new WadFile(name, all);
    }

    /** The bytes of the last lump of that name, or null. */
    public byte[] lumpBytes(String lumpName) {
        int i = indexOf(lumpName);
        return i < 0 ? null : lumps.get(i).data();
    }

    /** Index of the last lump of that name, or -1. */
    public int indexOf(String lumpName) {
        String n = lumpName.toUpperCase(Locale.ROOT);
        // Scanning from the end makes a PWAD's lump override the IWAD's lump of the same name.
        for (int i = lumps.size() - 1; i >= 0; i--) {
            if (lumps.get(i).name().equals(n)) return i;
        }
        return -1;
    }

    /** Names of the map markers (ExMy or MAPxx followed by THINGS), in directory order, once each. */
    public List<String> mapNames() {
        List<String> out = new ArrayList<>();
        // The last lump is never a candidate, since it has no following THINGS. A map name seen
        // again keeps its first position.
        for (int i = 0; i + 1 < lumps.size(); i++) {
            String n = lumps.get(i).name();
            if (lumps.get(i + 1).name().equals("THINGS") && !out.contains(n)) out.add(n);
        }
        return out;
    }
}
