/*
 * Delivers each notice synchronously on the caller's thread to every registered PostSender whose
 * qualifier matches, and explains any failure in one target before going on to the rest.
 * Deliveries walk the list without holding the lock. An add or remove made while any delivery is
 * running first swaps in a copy, so running iterations keep the old list.
 */
package com.bj5.bridge.basic;

import com.bj5.bridge.Notice;
import com.bj5.core.BJLogger;

import java.util.ArrayList;
import java.util.Iterator;

class DirectPoster extends Poster {

    private ArrayList<PostSender> senders;
    /**
     * Count of deliver() calls now iterating; busyEnd runs in a finally block, so an exception
     * never leaves it raised.
     */
    private int busyCount;
    
    
    protected DirectPoster(boolean pVerbose) {
        super(pVerbose);
        
        senders = new ArrayList<PostSender>();
    }
    
    
    private synchronized Iterator<PostSender> busyBegin() {
        busyCount++;
        return senders.iterator();
    }
    
    private synchronized void busyEnd() {
        busyCount--;
    }
    
    // copy-on-write while a delivery is iterating the list
    private synchronized ArrayList<PostSender> busySenders() {
        if (busyCount > 0) {
          // Earlier iterators keep the old list, and writers change the clone. At zero the list is
          // changed in place.
          senders = (ArrayList<PostSender>)senders.clone();
        }
        return senders;
    }

    
    
    // notify each matching target
    public void deliver(Notice pNotice) {
        BJLogger.addTrace("DNC.post","Notice: "+pNotice);
      
        Iterator<PostSender> it = busyBegin();
      
        try {
            while (it.hasNext()) {
                PostSender lpSender = it.next();

                if (lpSender.canDeliver(pNotice) == false)
                    continue;

                try {
                    lpSender.deliver(pNotice);
                } catch (ThreadDeath ex) {
                    throw ex;
                } catch (Throwable ex) {
                    String lpWhy = "Caught unexpected exception delivering Notice: "+pNotice
                        +"\n   to sender: "+lpSender;
                    
                    explain(ex,lpWhy);
                }
            } // while
        } finally {
            busyEnd();
        }
    }
    
  
    public void addTargetForNotice(Object pTarget, String pMethod, Notice pNotice) {
      PostSender lpSend = new PostSender(pTarget,pMethod,pNotice);
  
      BJLogger.addTrace("DNC.add",""
        +" name: "+pNotice.name()
        +", object: "+pNotice.object()
        +", method: "+pMethod
      );
      
      if(lpSend!=null)
          synchronized (this) {
              busySenders().add(lpSend);
          }
    }
    
    
    public void removeTarget(Object pTarget) {
        if(pTarget!=null)
            BJLogger.addTrace("DNC.remove"," target: "+pTarget.getClass().getName());
      
        synchronized (this) {
        Iterator it = busySenders().iterator();
        while (it.hasNext()) {
          PostSender lpSender = (PostSender)it.next();
          
          // Compares by identity, so every registration of this exact object is removed, whatever
          // its method or qualifier.
          if (pTarget == lpSender.target())
            it.remove();
        }
        }
    }
    
}
