package evtaria.cmds.dao;

/**
 * DAOAdd in 'stored hashes' mode.
 */
public class DAOAdd_1 extends DAOAdd {

  /**
   * Mode 1 sizes stored hashes from the digest algorithm of the file's history.
   */
  public DAOAdd_1()  {
    super(1);
  }

}
