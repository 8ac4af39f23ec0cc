package rr;

/** Stand-in for the Doom engine's sidedef: offsets, texture names and its sector. */
public final class side_t {

    public int textureoffset, rowoffset;
    public String toptexture, bottomtexture, midtexture;
    public sector_t sector;
}
