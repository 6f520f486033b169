package com.tornetia.diffengine.snark;

/**
 * Op codes and aux ID for differential pieces.
 */
public interface DiffOps {
    /**
     * Op codes tag the differential pieces. Changing a value changes the pieces written.
     */
    public static final Integer OP_DIFF_BEGIN = new Integer(0x2b424f46);
    public static final Integer OP_DIFF_1BLK = new Integer(0x2b424c4b);
    public static final Integer OP_DIFF_END = new Integer(0x2b454f46);
    public static final Integer OP_DIFF_FINISH = new Integer(0x2b46494e);
    /**
     * Default aux ID, used by DiffBuilder's no-argument constructor.
     */
    public static final int AUX_DIFF = 0x310;
} // class
