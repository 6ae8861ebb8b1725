package com.api.filephile;

/**
 * This checked exception is thrown when a second instance of a
 * single-instance FilePhile application attempts to start up.
 *
 */
public class ApplicationAlreadyRunningException extends Exception
{
    private static final long serialVersionUID = -5807631614462936531L;

}
