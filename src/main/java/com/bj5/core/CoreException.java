/*
 * Pairs a title with an exception message, passes the logging flag to the superclass, and builds
 * getMessage from its own detail or else from its cause.
 */
package com.bj5.core;

public class CoreException extends BJExplainableException {

private static final long serialVersionUID = 1L;
    
    private String title;

    public CoreException(String pTitle, String pMessage){
        // The two-argument form never asks for logging.
        this(pTitle,pMessage,false);
    }
    
    public CoreException(String pTitle, String pMessage, boolean pShouldLog){
        super(pMessage,pShouldLog);
        title = pTitle;
    }
    
    public String title(){
        return title;
    }
    
    public String getMessage(){
        // Message falls back in order: own detail, then the cause's message, then the cause's
        // toString().
        String tTemp = detailMessage();
        if(tTemp != null) return tTemp;
        Throwable tCause = getCause();
        // With no detail and no cause, the message is the class's full name.
        if(tCause == null) return getClass().getName();
        tTemp = tCause.getMessage();
        return tTemp != null ? tTemp : tCause.toString();
    }
}
