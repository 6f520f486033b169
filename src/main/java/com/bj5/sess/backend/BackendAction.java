/*
 * A unit of backend work run against a controller, plus a callback for caught throwables.
 */
package com.bj5.sess.backend;

public interface BackendAction
{
    public interface CaughtObserver
    {
        void didCatch(Throwable caught);
    }

    void doAction(BJBackEndController pController)
      throws Exception;
}
