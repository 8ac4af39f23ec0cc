package com.obvero.lattedoom.engine;

/**
 * One tic of the running level as the mod sees it: sector heights and light, the mobjs with
 * their positions in map units, and the roster bindings. Published by {@link DoomHost} on the
 * game thread; never changed after that.
 */
public final class WorldSnapshot {
    /** Map number (the warp's map), the engine tic and a counter that changes at each level setup. */
    public int map;
    public int tic;
    public long levelEpoch;

    /** Per sector, in map units. */
    public double[] floorH;
    public double[] ceilH;
    public int[] light;

    /** Per mobj; {@link #playerMobj} is the index of player 0's mobj, or -1. */
    public int mobjCount;
    public int playerMobj = -1;
    /**
     * Parallel arrays of length mobjCount. mId is the mobj's identity hash, the same id rbMobjId
     * refers to.
     */
    public int[] mId;
    public float[] mx;
    public float[] my;
    public float[] mz;
    /**
     * Degrees from 0 up to under 360.
     */
    public float[] mAngleDeg;
    public int[] mSprite;
    public int[] mFrame;
    public boolean[] mSolid;
    public boolean[] mShootable;
    public int[] mTrans;

    /** Player 0's position in map units. */
    public float px;
    public float py;
    /** Player 0's view-weapon sprite, or -1 with none. */
    public int weaponSprite = -1;

    /** Roster bindings: a player's UUID and the id of the mobj it drives. */
    public long[] rbUuidMost;
    /**
     * The three roster arrays are parallel; the most and least bits together give the UUID.
     */
    public long[] rbUuidLeast;
    public int[] rbMobjId;
}
