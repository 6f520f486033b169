package com.tornetia.selfupdate;

/**
 * <p>Thrown when the user-authorization via {@link ixmeza.authkit} is cancelled.
 * As a subclass of {@link AuthFailedException}, except for constructor parameters,
 * it behaves just like that parent exception.
 * 
 */
public class AuthCancelledException extends AuthFailedException
{
  /**
   * Callers must catch this before AuthFailedException, since a handler for the parent also
   * catches it.
   */
  public AuthCancelledException(String reason, Throwable why)
  {
    super(reason, why);
  }
}
