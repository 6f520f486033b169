package com.tornetia.timemachine;

import java.io.IOException;

public class TimeMachineException extends IOException {
    /**
     *  Indicates a reason for this failure.  See the
     *  [TM_*] defnitions, for more information about these cases.
     */
    public final int status;

    public TimeMachineException(int status, String message) {
        super(message);
        this.status = status;
    }

    /**
     * Takes the cause's message, or null when there is no cause. initCause is called only for a
     * non-null cause.
     */
    public TimeMachineException(int status, Exception cause) {
        super(cause == null ? null : cause.getMessage());
        this.status = status;

        if (cause != null) {
            initCause(cause);
        }
    }
}
