package com.bj5.filescan;

import com.bj5.core.BJLogger;
import com.bj5.localsettings.BJSettingsDB;
import com.bj5.localsettings.BJUserDataDirs;
import com.bj5.localsettings.BJdbBackupSet;

import java.io.IOException;
import java.util.concurrent.Callable;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletionService;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorCompletionService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;

/**
 * BJScanExecutor
 * -----------------
 * Runs BJScanner tasks (unique id + full path) on a fixed thread pool and reports
 * each finished scan's BJScanStats to the notification bridge.
 */

public class BJScanExecutor implements Runnable {
	private static final boolean DEVMODE = false;

	// Number of threads to use = based on number of cores / CPU's in host machine	
	private final int NTHREADS = Runtime.getRuntime().availableProcessors();
	
	// Thread pool that matches number of processors on host machine
	private final ExecutorService ivWorkerExec = Executors.newFixedThreadPool(NTHREADS);

    // Used to fork scan-threads
    private CompletionService<BJScanStats> ivCompletionService = null;
    
    // List of outstanding Futures - i.e. handles to submitted scan tasks:
    // <Uniq-id, Future-item>
    private ConcurrentHashMap<Integer, Future<BJScanStats>> ivFuturesMap = 
		new ConcurrentHashMap<Integer, Future<BJScanStats>>();
    
    // Records the main thread which processes results from the completion service (fastest-job first)
    private Thread ivThisMainThread = null;

    // Bridge with Obj-C that handles notifications of events for user to submit job
    private BJScanCocoaNtfyBridge ivNtfyBridge;
    	
	/**
	 * The result loop does not start here. Run this as a Runnable or call startThreads(). Work
	 * runs on one thread per processor, so with 4 cores at most 4 scans run at once and the rest
	 * queue.
	 */
	public BJScanExecutor(BJScanCocoaNtfyBridge pNtfyBridge) {
		super();
		ivNtfyBridge = pNtfyBridge;
		// Instantiate CompletionService ONLY ONCE - it wraps the worker executor
       	ivCompletionService = new ExecutorCompletionService<BJScanStats>(ivWorkerExec);		
	}
	/*
	 * run()
	 * ------
	 * Takes each finished Future from the completion service in the order in which
	 * the tasks complete, and passes its result to the bridge. take() blocks until
	 * a job is done; the loop ends when this thread is interrupted.
	 */
	public void run() {
		// Each completed Future is handled once, in completion order rather than submission order.
		while (!Thread.currentThread().isInterrupted()) {
 			Future<BJScanStats> f1 = null;
 			try {
 				// this thread is blocked until a result is ready ...
 				f1 = ivCompletionService.take();
 				// ... blocks until we are ready for the result from Future<>
 				BJScanStats lvStats1 = f1.get();   
 				// Remove completed job from cached set of Futures 
 				if (! ivFuturesMap.remove(new Integer(lvStats1.getItmUniqueId()), f1)) {
 					// Nothing removed - not expected.
 				}
 				// Notify Objective-C main thread that item has been scanned ...
 				ivNtfyBridge.scanForItemIsDone(lvStats1);
 			} catch (CancellationException pExc1) { 
 			} catch (InterruptedException pExc2) {
 				// Ending run() ends this thread, and results still queued are never reported.
 				return;	// exit the loop
 			} catch (ExecutionException pExc3) {
 				// A scan that failed is reported with empty stats, as one whose walk threw an Exception.
 				for (Integer lvId : ivFuturesMap.keySet()) {
 					if (ivFuturesMap.remove(lvId, f1))
 						ivNtfyBridge.scanForItemIsDone(new BJScanStats(lvId));
 				}
 			}
        }		
	}
	
	/**
	 * Demo: item 1 is aborted right after it is submitted, item 2 may run for up to 4 seconds, and
	 * then everything is shut down.
	 */
	public static void main(String[] args) throws IOException {
		// A console run sets up the data folder, log and settings as the app does. The scans go
		// under backup set 0 (an empty one if there is none), and each finished scan is printed
		// where the app's window would show it.
		BJUserDataDirs lvDirs = BJUserDataDirs.sharedInstance();
		if (!lvDirs.doSetupInstance() || !BJLogger.doInit() || !lvDirs.doLocalSettingsSetup()) {
			System.out.println("Could not set up the data folder, log or settings.");
			return;
		}
		if (BJSettingsDB.sharedInstance().getAllBUSets().isEmpty())
			BJSettingsDB.sharedInstance().insertSingleBUSet(new BJdbBackupSet((short) 1, "Scan"));
		BJScanCocoaNtfyBridge lvNtfyBridge = new BJScanCocoaNtfyBridge() {
			protected void scanForItemIsDone(BJScanStats pStats) {
				System.out.println("Item " + pStats.getItmUniqueId() + ": " + pStats.getNumFiles() + " files, "
						+ pStats.getNumFolders() + " folders, " + pStats.getBytes() + " bytes");
				super.scanForItemIsDone(pStats);
			}
		};
		lvNtfyBridge.awakeFromNib();
		
 		BJScanExecutor lvScanExec = new BJScanExecutor(lvNtfyBridge);
		lvScanExec.startThreads();
		lvScanExec.addItemToScan(1, "/Users/sampleuser/Documents/");
		lvScanExec.addItemToScan(2, "/Users/sampleuser/Desktop/Downloads/");
		lvScanExec.abortScanForItem(1);
        try { Thread.sleep(4000); } catch (InterruptedException e) {}
         		
		lvScanExec.abortAll();
		// The bridge's own executor thread waits for work forever.
		System.exit(0);
	}
	
	/**
	 * Must run before abortAll(), which interrupts the thread stored here.
	 */
	protected void startThreads() {
		// Start this MAIN thread ... 		
       	ivThisMainThread = new Thread(this);
       	ivThisMainThread.start();		
	}
	
	/**
	 * After shutdownNow() the pool takes no new tasks, so a later addItemToScan() submit throws
	 * RejectedExecutionException.
	 */
	protected void abortAll() {
		// Stop the worker executor service, interrupting running scans
		ivWorkerExec.shutdownNow();
		// Shutdown MAIN thread - this will "pop" it out of the blocking ivCompletionService.take() method
		ivThisMainThread.interrupt();	
	}
	
	/**
	 * An unknown id returns quietly. cancel(true) interrupts a running scan and has no effect on
	 * one that has already finished. The cancelled Future still reaches take(), and its get()
	 * throws CancellationException, which the loop ignores.
	 */
	protected void abortScanForItem(int pUniqueId) {
       	// Kill specific task being executed (if it exists) ... 
       	Future<BJScanStats> lvFtr = ivFuturesMap.get(new Integer(pUniqueId));
       	if (lvFtr == null) {
       		return;
       	}
       	lvFtr.cancel(true);
       	
       	// Remove from the map ...
 		if (! ivFuturesMap.remove(new Integer(pUniqueId), lvFtr)) {
 			// Nothing removed - the map entry was already gone or replaced.
 		}
	}
	
	/**
	 * A repeated id replaces the earlier Future in the map, so only the latest one can be aborted.
	 * A null id is rejected by ConcurrentHashMap.put after the task has already been submitted.
	 */
	protected void addItemToScan(Integer pUniqueId, String pFullPath) {
		// task Used to scan folder and return BJScanStats objects. The Executor service ivWorkerExec will execute these tasks,
		// and the completion service will be used to return the Future
		Callable<BJScanStats> lvTask = new BJScanner(pUniqueId, pFullPath);

		// Receive "Future" handle to submitted task
    	Future<BJScanStats> lvFtr = ivCompletionService.submit(lvTask);
    	if (lvFtr != null) {
    		// Cache the FTR in the Map ...
    		ivFuturesMap.put(pUniqueId, lvFtr); 
    		if (lvFtr.isDone()) {
    			ivFuturesMap.remove(pUniqueId, lvFtr);
    		}
    	}
	}
	
	private void doProcessing() {
        System.out.println("Avail processors: " + NTHREADS);
 
     	// task Used to scan folder and return BJScanStats objects
		Callable<BJScanStats> lvTask1 = new BJScanner(1, "/Users/sampleuser/Documents/");		// Worker Thread (Callable)
		Callable<BJScanStats> lvTask2 = new BJScanner(2, "/Users/sampleuser/Desktop/Downloads/");		// Worker Thread (Callable)
		Callable<BJScanStats> lvTask3 = new BJScanner(3, "/Users/sampleuser/Music/");		// Worker Thread (Callable)
		Callable<BJScanStats> lvTask4 = new BJScanner(4, "/Users/sampleuser/Pictures/");		// Worker Thread (Callable)

		// Submit tasks to the Executor service - this will return the "future" objects to run the task which 
		// will be fetched from the completion service ...
    	ivCompletionService.submit(lvTask1);
    	ivCompletionService.submit(lvTask2);
    	ivCompletionService.submit(lvTask3);
    	ivCompletionService.submit(lvTask4);
    	
    	try {
        	 Future<BJScanStats> f1 = ivCompletionService.take();
        	 BJScanStats lvStats1 = f1.get();   
        	 ivWorkerExec.shutdownNow();
    	} catch (InterruptedException pExc1) {
    		System.out.println("InterruptedException in BJScanExecutor.main(): " + pExc1.getMessage());
    		// Restore the interrupted status of the current thread
    		Thread.currentThread().interrupt();
    		System.out.println("InterruptedException in BJScanExecutor.main() AFTER interrupt()");
    	} catch (ExecutionException pExc2) {
    		// Completed Future threw an exception ... i.e. something failed during thread-run, so rethrow
    		System.out.println("ExecutionException in BJScanExecutor.main(): " + pExc2.getMessage());
    		throw launderThrowable(pExc2.getCause());
		} catch (Exception e) {
			System.out.println("Exception in BJScanExecutor.main(): " + e.getMessage());
		}
	}	
    /**
     * A RuntimeException is returned for the caller to throw, an Error is rethrown, and any
     * checked cause is wrapped in IllegalStateException.
     */
    private RuntimeException launderThrowable(Throwable t) {
    	if (t instanceof RuntimeException)
    	 return (RuntimeException) t;
    	else if (t instanceof Error)
    	 throw (Error) t;
    	else
    		throw new IllegalStateException("Not unchecked", t);
    }	

}
