package deh;

import data.info;
import data.mobjinfo_t;
import data.sfxinfo_t;
import data.sounds;
import data.state_t;

import java.util.Arrays;

/**
 * Stand-in for the Doom engine's DeHackEd table state: grows the thing, state and sound tables on
 * demand and puts the vanilla tables back.
 */
public final class DehState {

    private DehState() {}

    /** Back to the vanilla tables, dropping every DeHackEd change. */
    public static synchronized void restoreVanilla() {
        info.sprnames = info.vanillaSprites();
        info.states = info.vanillaStates();
        info.mobjinfo = info.vanillaMobjinfo();
        sounds.S_sfx = sounds.vanilla();
    }

    /** Grows the thing table with plain entries until {@code index} exists. */
    public static synchronized void ensureMobjinfo(int index) {
        int n = info.mobjinfo.length;
        if (index < n) return;
        mobjinfo_t[] t = Arrays.copyOf(info.mobjinfo, index + 1);
        for (int i = n; i < t.length; i++) t[i] = info.plainMobjinfo(i);
        info.mobjinfo = t;
    }

    /** Grows the state table with plain entries until {@code index} exists. */
    public static synchronized void ensureState(int index) {
        int n = info.states.length;
        if (index < n) return;
        state_t[] t = Arrays.copyOf(info.states, index + 1);
        for (int i = n; i < t.length; i++) t[i] = info.plainState(i);
        info.states = t;
    }

    /** Grows the sound table until {@code index} exists; new slots are unnamed. */
    public static synchronized void ensureSound(int index) {
        int n = sounds.S_sfx.length;
        if (index < n) return;
        sfxinfo_t[] t = Arrays.copyOf(sounds.S_sfx, index + 1);
        for (int i = n; i < t.length; i++) t[i] = new sfxinfo_t("");
        sounds.S_sfx = t;
    }
}
