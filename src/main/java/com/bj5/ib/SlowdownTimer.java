package com.bj5.ib;

import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSProgressIndicator;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;
import com.apple.cocoa.foundation.NSTimer;
import com.bj5.core.BJLogger;

import java.util.HashMap;

/** SlowdownTimer is used to disallow backjack to refresh too often
or producing too much system load while backjack is backing up
*/

class SlowdownTimer 
{
	/**
	 * One SlowdownTimer per button. Entries are never removed, so a button keeps its spent free
	 * tries and its grown delay for the rest of the run.
	 */
	private static HashMap<NSButton, SlowdownTimer> timerMap;

    static {
        // setup the hashmap to keep references to the buttons
        timerMap = new HashMap<NSButton, SlowdownTimer>();
    }

	/**
	 * The first two calls for a button return at once. After that, the button is disabled for the
	 * current delay. hiddenItems is only used on the first call for a button; arrays passed later
	 * are ignored.
	 */
	protected static SlowdownTimer triggerTimerForButton(NSButton aButton, NSView[] hiddenItems) {
		// when necessary create a new SlowdownTimer for the button and remember it
		SlowdownTimer bjTimer;
		bjTimer = (SlowdownTimer) timerMap.get(aButton);
        if (bjTimer == null) {
        	bjTimer = new SlowdownTimer(aButton, hiddenItems);
        	timerMap.put(aButton, bjTimer);
        }
        bjTimer.trigger();
        return bjTimer;
	}

	/**
	 * A null array does nothing and null entries are skipped. Indeterminate spinners are stopped
	 * before being hidden and restarted before being shown, so a hidden spinner does not keep
	 * animating.
	 */
	protected static void setAllHidden(NSView[] items, boolean isHidden) {
		if (items == null)
			return;
		for (int i = 0; i < items.length; i++) {
			NSView item = items[i];
			if (item instanceof NSProgressIndicator) {
				NSProgressIndicator spinner = (NSProgressIndicator) item;
				if (spinner.isIndeterminate()) {
					if (isHidden) {
					    spinner.stopAnimation(null);
					    spinner.setUsesThreadedAnimation(false);    // leaves spinner "frozen".
					} else {
						spinner.setUsesThreadedAnimation(true); // set spinner running
						spinner.startAnimation(null);   
					}
				}
			}
			if (item != null) {
				item.setHidden(isHidden);
			}
		}
	}

    private NSButton targetButton;
    private NSView[] hiddenItems;

    private int freeTries;
    private int secsDelay;
    private NSTimer liveTimer;
    private boolean TRACE;

    private SlowdownTimer(NSButton target, NSView[] hiddenItems) {
        super();
        this.targetButton = target;
        this.hiddenItems = hiddenItems;
        
        TRACE = BJLogger.willTrace("prefs.slow");
        freeTries = 2;
        secsDelay = 10;
        this.traceThis("create SlowdownTimer"); 
    }

    private void traceThis(String message) {
        if (TRACE) {
            NSSystem.log(message + ": " + this);
        }
    }

    private void increaseDelay() {
        // regulate the maximum delay of repeat executions
        int SECS_LIMIT = 2 * 60;

        // Each started delay adds 5 seconds, capped at 120: 10, 15, 20, and so on, with every
        // timer after the 22nd waiting 120 seconds.
        secsDelay = Math.min(5 + secsDelay, SECS_LIMIT);
    }

    /**
     * Clearing liveTimer after re-enabling lets the next trigger start a new delay.
     */
    synchronized void timerFired(NSTimer aTimer) {
        traceThis(" timer fired");
        setState(true);

        liveTimer = null;
    }

    private void setState(boolean state) {
        if (targetButton != null)
            targetButton.setEnabled(state);
        // The items' visibility follows the button's state: they are shown while the button is
        // disabled (spinner running) and hidden again once it is enabled.
        setAllHidden(hiddenItems, state);
    }

    private synchronized void trigger() {
        // use up the free runs before any delay is applied
        if (freeTries > 0) {
            freeTries--;
            return;
        }
        // allow only one timer initiating a delay. Others return immediately
        if (liveTimer != null) {
            return;
        }

        // simply create a timer, increase delay guard and disable processing invokation
        Class[] classes = new Class[1];
        classes[0] = NSTimer.class;
        liveTimer = new NSTimer(secsDelay, 
                                this, 
                                new NSSelector("timerFired", classes),
                                null, 
                                false);
        traceThis("starting timer");

        // This runs after the timer is created, so the current timer uses the old delay and only
        // the next one waits longer.
        increaseDelay();

        setState(false);

        String NSDEFAULTRUNLOOPMODE = "NSDefaultRunLoopMode"; /* default global
                                                               * runloop mode */
        NSDEFAULTRUNLOOPMODE = "NSModalPanelRunLoopMode";
        // The timer is added for the modal panel run loop mode, so it fires only while the run
        // loop runs in that mode.
        NSRunLoop.currentRunLoop().addTimerForMode(liveTimer, NSDEFAULTRUNLOOPMODE);
    }

    private synchronized void cancel() {
        // check if any timer exists
        if (liveTimer == null)
            return;

        // remove the timer
        liveTimer.invalidate();
        liveTimer = null;
    }

    public String toString() {
        String name = "<NO BUTTON>";
        if (targetButton != null) {
            name = targetButton.title();
        }

        // For example "[0free:15secs:Backup]" after the first delay has started on a button titled
        // Backup.
        return "[" + freeTries + "free:" + secsDelay + "secs" + ":" + name + "]";
    }

}
