/*
 * An IOException holding a message and, when one is supplied, a cause.
 */
package com.tornetia.dal.journaling;

import java.io.IOException;

class LogException
    extends IOException
{
    LogException(String msg, Throwable cause)
    {
        super(msg);

        if (cause != null)
            initCause(cause);
    }
}
