package defines;

/** Stand-in for the Doom engine's key card list. */
public enum card_t {
    it_bluecard, it_yellowcard, it_redcard, it_blueskull, it_yellowskull, it_redskull
}
