// Stands in for Apple's Cocoa-Java bridge (com.apple.cocoa.foundation), which is absent here: a plain version of
// only the members this program calls.
package com.apple.cocoa.foundation;

import java.util.PriorityQueue;

/**
 * One per thread: runs queued work and timers on its thread while that thread turns it. The main run loop
 * is the one of the thread that made the NSApplication.
 */
public class NSRunLoop extends NSObject {
	public static final String DefaultRunLoopMode = "NSDefaultRunLoopMode";

	private static final ThreadLocal<NSRunLoop> loops = ThreadLocal.withInitial(NSRunLoop::new);
	private static volatile NSRunLoop main;

	private static class Entry implements Comparable<Entry> {
		long due;
		long seq;
		Runnable work;
		NSTimer timer;

		public int compareTo(Entry e) {
			return due != e.due ? Long.compare(due, e.due) : Long.compare(seq, e.seq);
		}
	}

	private final Thread thread = Thread.currentThread();
	private final PriorityQueue<Entry> queue = new PriorityQueue<Entry>();
	private long seq;

	private NSRunLoop() {
	}

	public static NSRunLoop currentRunLoop() {
		return loops.get();
	}

	/** The main run loop, or null while no NSApplication has been made. */
	public static NSRunLoop mainRunLoop() {
		return main;
	}

	/** Makes the current thread's run loop the main one (NSApplication does, once). */
	public static void makeCurrentRunLoopMain() {
		main = currentRunLoop();
	}

	public boolean isCurrent() {
		return thread == Thread.currentThread();
	}

	public void addTimerForMode(NSTimer timer, String mode) {
		schedule(timer, System.currentTimeMillis() + timer.intervalMillis());
	}

	/** Queues work to run on this loop's thread at its next turn. */
	public void perform(Runnable work) {
		Entry e = new Entry();
		e.work = work;
		enqueue(e, System.currentTimeMillis());
	}

	void schedule(NSTimer timer, long due) {
		Entry e = new Entry();
		e.timer = timer;
		enqueue(e, due);
	}

	private synchronized void enqueue(Entry e, long due) {
		e.due = due;
		e.seq = seq++;
		queue.add(e);
		notifyAll();
	}

	/**
	 * One turn: waits until work is due or the limit date passes (a null limit: no wait), then runs what is
	 * due. Returns false when nothing was queued at all.
	 */
	public boolean runModeBeforeDate(String mode, NSDate limitDate) {
		long limit = limitDate == null ? 0 : limitDate.javaMillis();
		java.util.ArrayList<Entry> due = new java.util.ArrayList<Entry>();
		synchronized (this) {
			while (true) {
				long now = System.currentTimeMillis();
				Entry head = queue.peek();
				if (head != null && head.due <= now) {
					break;
				}
				long until = head == null ? limit : Math.min(limit, head.due);
				if (until <= now) {
					if (head == null) {
						return false;
					}
					break;
				}
				try {
					wait(until - now);
				} catch (InterruptedException ie) {
					Thread.currentThread().interrupt();
					return true;
				}
			}
			long now = System.currentTimeMillis();
			while (!queue.isEmpty() && queue.peek().due <= now) {
				due.add(queue.poll());
			}
		}
		for (Entry e : due) {
			try {
				if (e.work != null) {
					e.work.run();
				} else {
					e.timer.fire(this);
				}
			} catch (RuntimeException ex) {
				NSSystem.log("Exception in run loop: " + ex);
				ex.printStackTrace();
			}
		}
		return true;
	}
}
