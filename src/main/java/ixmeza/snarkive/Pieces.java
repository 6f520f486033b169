package ixmeza.snarkive;

/**
 * Op codes of the pieces of a file's stream, in stream order:
 * NEW, NAME, INFO, [NOTE], ACCESS, CREATE, DATA per fork, END.
 * Each is four ASCII characters; OP_INVALID (0) is no op, and keys the fallback piecer of a decoder.
 */
public interface Pieces {
    public static final Integer OP_NEW = Integer.valueOf(0x3d4e4557);     // "=NEW"
    public static final Integer OP_NAME = Integer.valueOf(0x3d4e414d);    // "=NAM"
    public static final Integer OP_INFO = Integer.valueOf(0x3d494e46);    // "=INF"
    public static final Integer OP_NOTE = Integer.valueOf(0x3d4e4f54);    // "=NOT"
    public static final Integer OP_ACCESS = Integer.valueOf(0x3d414343);  // "=ACC"
    public static final Integer OP_CREATE = Integer.valueOf(0x3d435245);  // "=CRE"
    public static final Integer OP_DATA = Integer.valueOf(0x3d444154);    // "=DAT"
    public static final Integer OP_END = Integer.valueOf(0x3d454e44);     // "=END"
    public static final Integer OP_INVALID = Integer.valueOf(0);
} // interface
