// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.application, AppKit), which is absent here: a plain
// version of only the members this program calls, with no drawing.
package com.apple.cocoa.application;

import java.util.ArrayList;

import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSNotificationCenter;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSSystem;

/**
 * The thread that makes the application owns the main run loop. run turns it until terminate; a modal run
 * turns it until stopModal, abortModal or stopModalWithCode (from any thread) gives its result.
 */
public class NSApplication extends NSResponder {
	public static final int RunStoppedResponse = -1000;
	public static final int RunAbortedResponse = -1001;
	public static final int RunContinuesResponse = -1002;
	public static final String DidFinishLaunchingNotification = "NSApplicationDidFinishLaunchingNotification";
	/** The AppKit of Mac OS X 10.4, the last Cocoa-Java, whose API this stand-in gives. */
	public static final double AppKitVersionNumber = 824.48;

	private static NSApplication shared;
	private static final ArrayList<NSWindow> windows = new ArrayList<NSWindow>();

	private Object delegate;
	private NSMenu mainMenu;
	private volatile boolean running;
	private volatile Integer modalResult;
	private int attentionRequests;
	private final NSEvent currentEvent = new NSEvent();

	private NSApplication() {
		NSRunLoop.makeCurrentRunLoopMain();
	}

	public static synchronized NSApplication sharedApplication() {
		if (shared == null) {
			shared = new NSApplication();
		}
		return shared;
	}

	public static double appkitVersionNumber() {
		return AppKitVersionNumber;
	}

	public Object delegate() {
		return delegate;
	}

	public void setDelegate(Object delegate) {
		this.delegate = delegate;
	}

	public NSMenu mainMenu() {
		return mainMenu;
	}

	public void setMainMenu(NSMenu menu) {
		mainMenu = menu;
	}

	static void windowMade(NSWindow window) {
		synchronized (windows) {
			windows.add(window);
		}
	}

	public NSArray windows() {
		synchronized (windows) {
			return new NSArray(windows.toArray());
		}
	}

	/** Tells the delegate launching is done, then turns the main run loop until terminate. */
	public void run() {
		running = true;
		NSNotification n = new NSNotification(DidFinishLaunchingNotification, this);
		NSSelector.invokeIfImplemented(delegate, "applicationDidFinishLaunching", n);
		NSNotificationCenter.defaultCenter().postNotification(n);
		NSRunLoop loop = NSRunLoop.currentRunLoop();
		while (running) {
			loop.runModeBeforeDate(NSRunLoop.DefaultRunLoopMode, new com.apple.cocoa.foundation.NSDate().dateByAddingTimeInterval(0.1));
		}
	}

	/** Ends the process unless the delegate's applicationShouldTerminate answers false. */
	public void terminate(Object sender) {
		if (Boolean.FALSE.equals(NSSelector.invokeIfImplemented(delegate, "applicationShouldTerminate", this))) {
			return;
		}
		running = false;
		System.exit(0);
	}

	public int runModalForWindow(NSWindow window) {
		window.makeKeyAndOrderFront(this);
		NSRunLoop loop = NSRunLoop.currentRunLoop();
		while (modalResult == null) {
			loop.runModeBeforeDate(NSRunLoop.DefaultRunLoopMode, new com.apple.cocoa.foundation.NSDate().dateByAddingTimeInterval(0.05));
		}
		int result = modalResult;
		modalResult = null;
		return result;
	}

	public void stopModal() {
		modalResult = RunStoppedResponse;
	}

	public void abortModal() {
		modalResult = RunAbortedResponse;
	}

	public void stopModalWithCode(int code) {
		modalResult = code;
	}

	public NSModalSession beginModalSessionForWindow(NSWindow window) {
		window.makeKeyAndOrderFront(this);
		return new NSModalSession(window);
	}

	/** Runs what is due on the current run loop without waiting; RunContinuesResponse until the modal run ends. */
	public int runModalSession(NSModalSession session) {
		NSRunLoop.currentRunLoop().runModeBeforeDate(NSRunLoop.DefaultRunLoopMode, null);
		Integer result = modalResult;
		if (result == null) {
			return RunContinuesResponse;
		}
		modalResult = null;
		return result;
	}

	public void endModalSession(NSModalSession session) {
	}

	/** The bell on the terminal. */
	public static void beep() {
		System.err.print('\007');
		System.err.flush();
	}

	public int requestUserAttention(int requestType) {
		return ++attentionRequests;
	}

	public void cancelUserAttentionRequest(int request) {
	}

	/** No input device here: an event with no modifier keys held. */
	public NSEvent currentEvent() {
		return currentEvent;
	}

	public static boolean loadNibNamed(String name, Object owner) {
		return NibResourceLoader.load(name, owner);
	}

	/** Sends an action message (with the sender as its argument) to the target. */
	static void sendAction(NSSelector action, Object target, Object sender) {
		try {
			action.invoke(target, new Object[] { sender });
		} catch (java.lang.reflect.InvocationTargetException e) {
			if (e.getCause() instanceof Error) {
				throw (Error) e.getCause();
			}
			throw e.getCause() instanceof RuntimeException ? (RuntimeException) e.getCause() : new RuntimeException(e.getCause());
		} catch (IllegalArgumentException e) {
			// a sender the action's parameter type can't hold (an NSMatrix sent to a method taking an NSButton):
			// the bridge still delivers the action, so it arrives without its sender
			sendAction(action, target, null);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	/** Ends a sheet: on the main run loop, or at once when there is none; calls did-end, then did-dismiss. */
	static void endSheet(NSWindow sheet, int returnCode, Object delegate, NSSelector didEnd, NSSelector didDismiss, Object contextInfo) {
		Runnable end = () -> {
			for (NSSelector s : new NSSelector[] { didEnd, didDismiss }) {
				if (s != null && delegate != null) {
					try {
						s.invoke(delegate, new Object[] { sheet, Integer.valueOf(returnCode), contextInfo });
					} catch (java.lang.reflect.InvocationTargetException e) {
						NSSystem.log("Exception ending sheet in " + s.name() + ": " + e.getCause());
						e.getCause().printStackTrace();
					} catch (ReflectiveOperationException e) {
						NSSystem.log("Sheet end not sent: " + e);
					}
				}
			}
		};
		NSRunLoop main = NSRunLoop.mainRunLoop();
		if (main == null) {
			end.run();
		} else {
			main.perform(end);
		}
	}
}
