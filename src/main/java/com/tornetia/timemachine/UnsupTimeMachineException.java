package com.tornetia.timemachine;

/**
 *  Signifies that some configuration problem requires
 *  the customer to choose another supported target, rather
 *  than making a simple inovation and reattempting the backup.
 */
public class UnsupTimeMachineException extends TimeMachineException {
    public UnsupTimeMachineException(int status, String message) {
        super(status, message);
    }

    /**
     * Catch this before TimeMachineException, which also matches it, to tell the two apart.
     */
    public UnsupTimeMachineException(int status, Exception cause) {
        super(status, cause);
    }
}
