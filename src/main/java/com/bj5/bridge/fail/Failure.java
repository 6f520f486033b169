package com.bj5.bridge.fail;

/**
  * This Exception should never happen; if it does, it means that certain services
  * haven't been implemented. Failure is a RuntimeException, so calling code does not
  * need to catch it; nor does it need to declare that it throws it.
  */
public class Failure extends RuntimeException
{
/**
 * Exceptions are Serializable, and a fixed id keeps their serialized forms compatible.
 */
private static final long serialVersionUID = 1L;

public Failure (
  String pMessage)
  {
  super(pMessage);
  }//Failure

}//!Failure
