/*
 * Delivers synchronously through a DirectPoster, turning verbose on when the verbose.notifier
 * system property is "true".
 */
package com.bj5.bridge.basic;

public class Notifier_Direct extends BaseNotifier {
  
    
  public Notifier_Direct() {
      this(Boolean.getBoolean("verbose.notifier"));
  }
  
  private Notifier_Direct(boolean pVerbose) {
      super(pVerbose);
  }
  

  protected Poster newPoster() {
      return new DirectPoster(verbose);
  }
  
}
