package com.bj5.bridge.basic;

import com.bj5.bridge.EnvUtil;

public class Notifier_Daemon extends BaseNotifier {
  private static final String dfltVerbose = "0";
  
  
  public Notifier_Daemon() {
    // Verbosity is read through EnvUtil.envOrProp for "verbose.notifier", with "0" as the default.
    this(EnvUtil.booleanValue(EnvUtil.envOrProp("verbose.notifier",dfltVerbose)));
  }
  
  private Notifier_Daemon(boolean pVerbose) {
    super(pVerbose);
  }

  protected Poster newPoster() {
      return new DaemonPoster(verbose); // inherited boolean
  }

}
