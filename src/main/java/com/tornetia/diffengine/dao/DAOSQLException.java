/*
 * Carries a SQLException as an IOException: its toString becomes the message and it is kept as the
 * cause, which sqlCause returns, or null when there is none.
 */
package com.tornetia.diffengine.dao;

import java.io.IOException;
import java.sql.SQLException;

public class DAOSQLException extends IOException {
  public DAOSQLException() {
    super();
  }
  
  public DAOSQLException(final SQLException sqle) {
    super((sqle == null) ? null : sqle.toString());
    initCause(sqle);
  }
  
  public SQLException sqlCause() {
    final Throwable t = getCause();
    if (t instanceof SQLException) {
      return (SQLException) t;
    } else {
      return null;
    }
  }
}
