package com.bj5.ib;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import com.apple.cocoa.application.NSApplication;
import com.apple.cocoa.application.NSButton;
import com.apple.cocoa.application.NSControl;
import com.apple.cocoa.application.NSMatrix;
import com.apple.cocoa.application.NSMenu;
import com.apple.cocoa.application.NSPopUpButton;
import com.apple.cocoa.application.NSTableView;
import com.apple.cocoa.application.NSView;
import com.apple.cocoa.application.NSWindow;
import com.apple.cocoa.foundation.NSArray;
import com.apple.cocoa.foundation.NSNotification;
import com.apple.cocoa.foundation.NSRunLoop;
import com.apple.cocoa.foundation.NSSelector;
import com.apple.cocoa.foundation.NSUserDefaults;

/**
 * Plays the user for a run of the app in its own process: BJAppDriver STEP... -- [BJAppMain args]. Each step acts on
 * the main run loop, in order:
 * <pre>
 * win:TITLE        wait for a visible window whose title starts with TITLE; the next steps act in it
 * sleep:SECONDS    wait
 * click:NAME       click its button titled NAME, or else the control of its controller's outlet NAME
 * check:NAME       click the check box NAME: its state turns over, then it sends its action
 * choose:NAME=ROW  select the row of the matrix, or the item of the pop-up, NAME and send its action
 * set:NAME=TEXT    type TEXT into the field NAME (no change when TEXT is "~") and tell its delegate
 * enter:NAME=TEXT  the same, then press Return (the field sends its action)
 * row:NAME=ROW     select the row of the table NAME, as a click does (when its delegate lets the selection change)
 * cell:NAME=ROW,ID  print "BJAppDriver: NAME=" and what the table's data source shows at the row in column ID
 * menu:TITLE       choose the main menu's item whose title starts with TITLE
 * get:NAME         print "BJAppDriver: NAME=" and the control's or text view's text (a table:
 *                  its row count; a button: its state)
 * default:KEY=TEXT set the user default KEY (NSNavLastRootDirectory: where an open panel opens and chooses)
 * quit             choose Quit (NSApplication.terminate)
 * </pre>
 * A control is found by its title in the window's views, else by the outlet field NAME of the window's
 * controller (its delegate or the target of one of its controls) or of the app delegate; CLASS.NAME takes the
 * outlet of the controller of that short class name.
 */
public class BJAppDriver {
	private static NSWindow cvWin;

	public static void main(String[] args) throws Exception {
		int end = Arrays.asList(args).indexOf("--");
		Thread user = new Thread(() -> play(Arrays.copyOfRange(args, 0, end)));
		user.setDaemon(true);
		user.start();
		BJAppMain.main(Arrays.copyOfRange(args, end + 1, args.length));
	}

	private static void play(String[] steps) {
		for (String step : steps) {
			String verb = step.substring(0, step.indexOf(':') < 0 ? step.length() : step.indexOf(':'));
			String arg = step.substring(Math.min(verb.length() + 1, step.length()));
			String name = arg.contains("=") ? arg.substring(0, arg.indexOf('=')) : arg;
			String value = arg.substring(name.length() + (arg.contains("=") ? 1 : 0));
			try {
				if (verb.equals("win")) {
					cvWin = waitForWindow(arg);
					System.out.println("BJAppDriver: window " + cvWin.title());
				} else if (verb.equals("sleep")) {
					Thread.sleep((long) (Double.parseDouble(arg) * 1000));
				} else {
					onMainLoop(() -> act(verb, name, value));
				}
			} catch (Throwable e) {
				System.out.println("BJAppDriver: step " + step + " failed: " + e);
				e.printStackTrace(System.out);
			}
		}
	}

	private static void act(String verb, String name, String value) {
		try {
			switch (verb) {
			case "click":
				Object b = control(name);
				((NSControl) b).performClick(null);
				break;
			case "check":
				NSButton box = (NSButton) control(name);
				box.setState(box.state() == NSButton.OnState ? NSButton.OffState : NSButton.OnState);
				box.performClick(null);
				break;
			case "choose":
				NSControl m = (NSControl) control(name);
				if (m instanceof NSMatrix) {
					((NSMatrix) m).selectCellAtLocation(Integer.parseInt(value), 0);
				} else {
					((NSPopUpButton) m).selectItemAtIndex(Integer.parseInt(value));
				}
				m.performClick(null);
				break;
			case "set":
			case "enter":
				NSControl f = (NSControl) control(name);
				if (!value.equals("~")) {
					f.setStringValue(value);
				}
				Field d = field(f.getClass(), "delegate");
				NSSelector.invokeIfImplemented(d == null ? null : d.get(f), "controlTextDidChange",
						new NSNotification("NSControlTextDidChangeNotification", f));
				if (verb.equals("enter")) {
					f.performClick(null);
				}
				break;
			case "row":
				NSTableView t = (NSTableView) control(name);
				if (!Boolean.FALSE.equals(NSSelector.invokeIfImplemented(field(NSTableView.class, "delegate").get(t),
						"selectionShouldChangeInTableView", t))) {
					t.selectRow(Integer.parseInt(value), false);
				}
				break;
			case "cell":
				NSTableView tbl = (NSTableView) control(name);
				String[] rc = value.split(",");
				System.out.println("BJAppDriver: " + name + "=" + NSSelector.invokeIfImplemented(tbl.dataSource(),
						"tableViewObjectValueForLocation", tbl, tbl.tableColumnWithIdentifier(rc[1]), Integer.parseInt(rc[0])));
				break;
			case "menu":
				NSMenu menu = NSApplication.sharedApplication().mainMenu();
				for (int i = 0; i < menu.numberOfItems(); i++) {
					if (menu.itemAtIndex(i).title().startsWith(name)) {
						menu.performActionForItemAtIndex(i);
						return;
					}
				}
				throw new IllegalArgumentException("no menu item " + name);
			case "get":
				Object c = control(name);
				System.out.println("BJAppDriver: " + name + "=" + (c instanceof NSTableView
						? String.valueOf(((NSTableView) c).numberOfRows()) : c instanceof NSButton
						? String.valueOf(((NSButton) c).state()) : c instanceof NSControl
						? ((NSControl) c).stringValue() : NSSelector.invokeIfImplemented(c, "string")));
				break;
			case "default":
				NSUserDefaults.standardUserDefaults().setObjectForKey(value, name);
				break;
			case "quit":
				NSApplication.sharedApplication().terminate(null);
				break;
			default:
				throw new IllegalArgumentException("no step " + verb);
			}
		} catch (RuntimeException e) {
			throw e;
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** Runs the work on the main run loop; waits until it ends, or a little while if it runs a modal loop. */
	private static void onMainLoop(Runnable work) throws Exception {
		CountDownLatch done = new CountDownLatch(1);
		Throwable[] failed = new Throwable[1];
		NSRunLoop.mainRunLoop().perform(() -> {
			try {
				work.run();
			} catch (Throwable e) {
				failed[0] = e;
			} finally {
				done.countDown();
			}
		});
		done.await(2, TimeUnit.SECONDS);
		Thread.sleep(300);
		if (failed[0] != null) {
			throw new IllegalStateException(failed[0]);
		}
	}

	private static NSWindow waitForWindow(String title) throws InterruptedException {
		for (int i = 0; i < 600; i++) {
			Thread.sleep(100);
			if (NSRunLoop.mainRunLoop() == null) {
				continue;
			}
			NSArray all = NSApplication.sharedApplication().windows();
			for (int w = all.count() - 1; w >= 0; w--) {
				NSWindow win = (NSWindow) all.objectAtIndex(w);
				if (win.isVisible() && win.title().startsWith(title)) {
					return win;
				}
			}
		}
		throw new IllegalStateException("no window " + title);
	}

	/** The control titled name in the window, else the outlet name of its controller or of the app delegate. */
	private static Object control(String name) throws Exception {
		List<Object> owners = new ArrayList<Object>();
		owners.add(cvWin.delegate());
		Object titled = find(cvWin.contentView(), name, owners);
		if (titled != null) {
			return titled;
		}
		owners.add(NSApplication.sharedApplication().delegate());
		String owner = name.contains(".") ? name.substring(0, name.indexOf('.')) : null;
		name = name.substring(name.indexOf('.') + 1);
		for (Object o : owners) {
			Field f = o == null || owner != null && !owner.equals(o.getClass().getSimpleName()) ? null : field(o.getClass(), name);
			if (f != null && f.get(o) != null) {
				return f.get(o);
			}
		}
		throw new IllegalArgumentException("no control " + name + " in " + cvWin.title());
	}

	private static Object find(NSView view, String title, List<Object> owners) throws Exception {
		Object found = null;
		if (view instanceof NSButton && title.equals(((NSButton) view).title())) {
			found = view;
		}
		if (view instanceof NSControl && ((NSControl) view).target() != null) {
			owners.add(((NSControl) view).target());
		}
		for (Object sub : (List<?>) field(NSView.class, "subviews").get(view)) {
			Object b = find((NSView) sub, title, owners);
			found = found == null ? b : found;
		}
		return found;
	}

	private static Field field(Class<?> type, String name) {
		for (Class<?> c = type; c != null; c = c.getSuperclass()) {
			try {
				Field f = c.getDeclaredField(name);
				f.setAccessible(true);
				return f;
			} catch (NoSuchFieldException e) {
				// look in the superclass
			}
		}
		return null;
	}
}
