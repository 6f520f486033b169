/*
 * Abstract entry point for a setup assistant: callers call prepare, then doModalRun with a
 * starting mode.
 */
package com.bj5.ib.setup;

/*
  SetupAsst
*/

abstract public class SetupAsst {

  abstract public void prepare();

  abstract public void doModalRun(int startingMode) throws Exception;
}
