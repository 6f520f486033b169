package com.tornetia.selfupdate;

/**
 * <p>Thrown when the user-authorization via {@link ixmeza.authkit} fails,
 * is cancelled, or can't be loaded.
 * 
 */
public class AuthFailedException extends Exception
{
  /**
   * The cause is kept, so getCause() yields the underlying authkit or loading failure.
   */
  public AuthFailedException(String reason, Throwable why)
  {
    super(reason, why);
  }
}
