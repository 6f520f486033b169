/*
 * Measures two durations for a running task and renders them as text. Wall-clock elapsed time runs
 * from start() to the last mark(). Work time grows only between startWork() and later marks while
 * work is neither unstarted nor paused, because each mark() or pause change adds the interval
 * since the previous sample. reviseTimeRemaining() scales that work time by the fraction of the
 * job still left to get a remaining-time estimate, and didWork() then counts the estimate down.
 * All times are in milliseconds from System.currentTimeMillis().
 */
package com.bj5.sess.rcvr;

import com.bj5.core.BJLogger;

class Elapsing
	{
	private long msStart;
	private long msMark;
	private long msWorked;
	private long msRemaining;
	private boolean isWorking, isPaused, wasWorking;
	private long workMark;
	
	Elapsing()
		{
		start();
		}
	
	protected synchronized void start()
		{
		msWorked = 0;
		msRemaining = -1;
		isPaused = wasWorking = isWorking = false;
		msStart = System.currentTimeMillis();
		}
	
	protected void mark()
		{
		msMark = System.currentTimeMillis();
		didWork(msMark);
		}
	
	/**
	 * Measured up to the last mark() rather than the current time, so callers must call mark()
	 * first to get a fresh value.
	 */
	protected long elapsed()
		{
		return msMark - msStart;
		}
	
	protected String elapsedTimeString()
		{
		return format(elapsed());
		}
	
	/**
	 * Negative input gives "--". For example, 90061000 ms is 90061 s: 1 second, then 1501 min
	 * gives 1 minute, then 25 h gives 1 hour and 1 day, so the result is "1 day, 01:01:01".
	 */
	protected synchronized String format(long msElapsed)
		{
		if (msElapsed < 0)
			{ return "--"; }
		long l = msElapsed / 1000;
		int secs = (int)(l % 60);
		l /= 60;
		int mins = (int)(l % 60);
		l /= 60;
		int hrs = (int)(l % 24);
		l /= 24;
		long days = l;
		StringBuilder build = new StringBuilder();
		if (days > 0)
			{
			build.append(days);
			if (days == 1)
				{ build.append(" day, "); }
			else
				{ build.append(" days, "); }
			}
		t00(build, "", hrs);
		t00(build, ":", mins);
		t00(build, ":", secs);
		return build.toString();
		}
		
	private void t00(StringBuilder build, String pref, int count)
		{
		if (count < 10)
			{ build.append(pref).append('0').append(count); }
		else
			{ build.append(pref).append(count); }
		}
		
	/**
	 * Adds the time since workMark to msWorked and counts the estimate down by the same amount,
	 * stopping at 0. When there is no estimate yet (-1), subtracting keeps it negative, so
	 * format() still shows "--". A negative interval is ignored, but workMark always moves to the
	 * new sample.
	 */
	private synchronized void didWork(long millis)
		{
		if (isWorking)
			{
			long work = millis - workMark;
			if (work >= 0)
				{
				msWorked += work;
				work = msRemaining - work;
				if ((work < 0) && (msRemaining >= 0))
					{ work = 0; }
				msRemaining = work;
				}
			}
		workMark = millis;
		}
		
	protected synchronized void startWork()
		{
		msWorked = 0;
		msRemaining = -1;
		workMark = System.currentTimeMillis();
		isWorking = true;
		}
		
	/**
	 * Samples first so time worked up to the switch is counted. Resuming restores the pre-pause
	 * state, so pausing before startWork() does not start the work clock.
	 */
	protected synchronized void setWorkPaused(boolean pPause)
		{
		didWork(System.currentTimeMillis());
		if (pPause == isPaused)
			{ return; }
		if (pPause)
			{
			wasWorking = isWorking;
			isWorking = false;
			}
		else
			{ isWorking = wasWorking; }
		isPaused = pPause;
		}
		
	protected synchronized long msecsAtWork()
		{
		return msWorked;
		}
		
	protected synchronized long msecsRemaining()
		{
		return msRemaining;		
		}
		
	protected synchronized void reviseTimeRemaining(long total, long completed)
		{
		BJLogger.addTrace("recover.elapsing", "  total: " + total + ", completed: " + completed);
		if ((total <= 0) || (completed <= 0))
			{ return; }
		long remaining = total - completed;
		if (remaining < 0)
			{ remaining = 0; }
		if (msWorked <= 0)
			{ return; }
		// With total 1000, completed 250 and 30000 ms worked: remaining is 750, d is 3.0, and
		// msRemaining becomes 90000.
		double d = remaining / ((double) completed);
		msRemaining = (long)(d * msWorked);
		BJLogger.addTrace("recover.elapsing", "  multiplier: " + d + ", msRemaining: " + msRemaining);
		}
	}
