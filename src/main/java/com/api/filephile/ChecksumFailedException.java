package com.api.filephile;

/**
 * This checked exception is thrown when a checksum fails.
 *
 */
public class ChecksumFailedException extends Exception
{
    private static final long serialVersionUID = 331568961269928635L;

}
