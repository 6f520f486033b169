/*
 * Queues notices on an unbounded LinkedBlockingQueue and delivers them in order on one daemon
 * thread through an inner DirectPoster, so deliver() returns without waiting for observers. Adding
 * and removing targets go straight to the inner poster and apply even to notices already queued.
 */
package com.bj5.bridge.basic;

import com.bj5.bridge.Notice;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

class  DaemonPoster extends Poster implements Runnable {

  private DirectPoster poster;
  private BlockingQueue<Notice> queue;
  
  
  protected DaemonPoster(boolean pVerbose) {
    super(pVerbose);
    
    poster = new DirectPoster(pVerbose);
    queue = new LinkedBlockingQueue<Notice>();
    
    Thread lpThrd = new Thread(this,"DaemonPoster-thread");
    // As a daemon, the pump thread does not keep the JVM alive, so notices still queued at exit
    // are not delivered.
    lpThrd.setDaemon(true);
    lpThrd.start();
  }

  
  // direct pass-thru
  public void addTargetForNotice(Object pTarget, String pMethod, Notice pNotice) {
    poster.addTargetForNotice(pTarget,pMethod,pNotice);
  }
  
  
  public void deliver(Notice pNotice) {
    if(pNotice==null) return;
    
    try {
      queue.put(pNotice);
    } catch(Exception ex){
      explain(ex,"Can't queue Notice in DaemonPoster.deliver()");
    }
  }
  
  
  // direct pass-thru
  public void removeTarget(Object pTarget) {
    poster.removeTarget(pTarget);
  }
  
  
  public void run() {
    try {
      while(true) pumpOne();
      
    } catch(ThreadDeath ex){
      // Other throwables, including InterruptedException from take(), are explained and end the
      // loop.
      throw ex;
    } catch(Throwable ex){
      explain(ex,"Caught in DaemonPoster.run()");
    }
  }
  
  
  private void pumpOne() throws InterruptedException {
    Notice lpNotice = queue.take();
    
    log(""
    +" >>--> DaemonPoster"
    +"\n  pending: "+queue.size()
    +"\n   Notice: "+lpNotice
    );
    
    poster.deliver(lpNotice);
  }

}
