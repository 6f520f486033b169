/*
 * Socket exception that carries the HTTP status number and puts it at the front of the message;
 * the form that wraps a cause leaves status at -1.
 */
package com.bj5.sess.backend.dotmac;

import java.net.SocketException;

public class HttpException extends SocketException
{
  public final int status;
  public HttpException(int status, String message)
  {
    super("Status " + status + ": " + message);
    this.status = status;
  }
  public HttpException(Throwable cause)
  {
    super(cause.getMessage());
    this.status = -1;    // unknown status
    initCause(cause);
  }
}
