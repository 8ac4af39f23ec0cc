package mochadoom;

import doom.DoomMain;

import java.io.IOException;

/**
 * Stand-in for the Doom engine's entry point: one engine a process, reachable statically, and
 * the hook run on the game thread at the end of every tic.
 */
public final class Engine {

    /** Run by the game loop at the end of every tic; null runs nothing. */
    public static volatile Runnable TIC_TAP;

    private static volatile Engine instance;

    private final DoomMain<?, ?> DOOM = new DoomMain<Void, Void>();

    private Engine() {}

    /** Boots an engine from the argument list and runs it on this thread until it quits. */
    public static void start(String... argv) throws IOException {
        Engine e = new Engine();
        instance = e;
        e.DOOM.Start(argv);
    }

    public static Engine getEngine() {
        return instance;
    }

    public static Engine getEngineOrNull() {
        return instance;
    }

    public DoomMain<?, ?> getDOOM() {
        return DOOM;
    }
}
