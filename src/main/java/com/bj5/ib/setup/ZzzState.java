/*
 * Timed wizard state: on entry it starts a daemon thread that sleeps for the set delay and then
 * posts "ZzzDone" through BJDNC, and it logs entry, exit and the thread's run to stderr.
 */
package com.bj5.ib.setup;

import com.bj5.core.BJDNC;

class ZzzState extends State implements Runnable {
	
	private long millis;
	
	ZzzState(String myName, String nextName, int secsDelay) {
		super(myName, nextName);
		// The widening to long happens before the multiply, so a large delay does not overflow
		// int; 5 seconds gives 5000 ms.
		millis = ((long) 1000) * secsDelay;
	}

	protected void enterState(SetupWinController controller) {
		System.err.println("enter ZzzState " + name());
		
		Thread t = new Thread(this, "ZzzState");
		// As a daemon, the sleeping thread does not keep the JVM running.
		t.setDaemon(true);
		t.start();
		
	}
	
	protected void exitState(SetupWinController controller) {
		System.err.println("exit ZzzState " + name());
	}

	
	
	public void run() {
		try {
			System.err.println("Enter run in ZzzState " + name());
			Thread.sleep(millis);
			// Skipped if the sleep is interrupted; the exception is printed and nothing is posted.
			sendNotify();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			System.err.println("Ending run in ZzzState " + name());
		}
	}
	
	private void sendNotify() {
		BJDNC.postWithPid("ZzzDone", "Xyzzy");
	}

}
