package com.api.filephile;

import java.io.IOException;

/**
 * Exception for denial of the ability to manipulate a file.
 * <BR><BR>
 * It is a subclass of the general I/O exception, as a specific
 * instance of the generic I/O failure.
 *
 */
public class InsufficientFilePermissionsException extends IOException
{
    private static final long serialVersionUID = -710825320722783909L;

    /**
     * Built with no message, so getMessage returns null.
     */
    public InsufficientFilePermissionsException()
    {
        super();
    }
    
    /**
     * The message is kept as the IOException detail.
     */
    public InsufficientFilePermissionsException(String message)
    {
        super(message);
    }
}
