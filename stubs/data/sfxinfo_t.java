package data;

/** Stand-in for the Doom engine's sound entry: its lump name without the DS prefix. */
public final class sfxinfo_t {

    public String name;

    public sfxinfo_t(String name) {
        this.name = name;
    }
}
