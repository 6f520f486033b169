package evtaria.cmds.cat;

/** CFile that adds Catalog records without DiffInfo */
public class CFile_0 extends CFile {
    /**
     * Registers files as Catalog records only, without generated differences.
     */
    public CFile_0() { super(false); }
}
