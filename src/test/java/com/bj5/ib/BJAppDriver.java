package com.bj5.ib;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.List;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSRunLoop;

/**
 * Plays the user for a run of the app in its own process: waits for a visible window whose title
 * starts with args[0], then 3 seconds later on the main run loop clicks its button titled args[1], or chooses the
 * Quit menu item (NSApplication.terminate) when args[1] is "-". args[2..] go to BJAppMain.
 */
public class BJAppDriver {
	public static void main(String[] args) throws Exception {
		Thread user = new Thread(() -> play(args[0], args[1]));
		user.setDaemon(true);
		user.start();
		BJAppMain.main(Arrays.copyOfRange(args, 2, args.length));
	}

	private static void play(String title, String button) {
		try {
			NSWindow win = null;
			while (win == null) {
				Thread.sleep(200);
				if (NSRunLoop.mainRunLoop() == null) {
					continue;
				}
				NSArray all = NSApplication.sharedApplication().windows();
				for (int i = 0; i < all.count(); i++) {
					NSWindow w = (NSWindow) all.objectAtIndex(i);
					if (w.isVisible() && w.title().startsWith(title)) {
						win = w;
					}
				}
			}
			System.out.println("BJAppDriver: window " + win.title());
			Thread.sleep(3000);	// the backup timer's first turn comes 2 seconds after launch
			NSButton click = "-".equals(button) ? null : find(win.contentView(), button);
			NSRunLoop.mainRunLoop().perform(() -> {
				if (click != null) {
					click.performClick(null);
				} else {
					NSApplication.sharedApplication().terminate(null);
				}
			});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	private static NSButton find(NSView view, String title) throws Exception {
		if (view instanceof NSButton && title.equals(((NSButton) view).title())) {
			return (NSButton) view;
		}
		Field f = NSView.class.getDeclaredField("subviews");
		f.setAccessible(true);
		for (Object sub : (List<?>) f.get(view)) {
			NSButton b = find((NSView) sub, title);
			if (b != null) {
				return b;
			}
		}
		return null;
	}
}
