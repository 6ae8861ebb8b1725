/*
 * Defines short status codes for master-session outcomes: zero for none, then login failures, then
 * connection-close reasons, then non-fatal connect and invite failures. isFatal classifies a code
 * purely by its numeric range.
 */
package com.api.filephile;

public class MasterErrors {

	public static final short NONE = 0;

    // Errors that cause login failure and a prohibition on issuing further login requests 

    public static final short FATAL_LOGIN_FAILED_INVALID_CREDENTIALS = 100;
    public static final short FATAL_LOGIN_FAILED_EXPIRED = 101;
    public static final short FATAL_LOGIN_FAILED_SERVER_BRAIN_DAMAGE = 102;
    public static final short FATAL_LOGIN_FAILED_NOT_ACTIVATED = 103;
    public static final short FATAL_LOGIN_FAILED_CLIENT_TOO_OLD = 104;
    public static final short FATAL_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER = 110;

    /**
     * Codes 1 through 9999 count as fatal: 104 is fatal, while 0 (NONE) and 10000 (TIMEOUT) and
     * above are not.
     */
    public static final boolean isFatal( short errorCode )
    {
        return (( errorCode > 0 ) && ( errorCode < 10000 ));
    }

    public static final short TIMEOUT = 10000;
	public static final short NORMAL_CLOSE = 10001;
    public static final short SESSION_RESET = 10002;
    public static final short IO_ERROR = 10003;

    // Non-fatal errors

    public static final short CONNECT_FAILED_USER_OFFLINE = 11000;
    public static final short CONNECT_FAILED_NO_SUCH_LINK = 11001;
    
    public static final short INVITE_FAILED_INVALID_EMAIL = 11010;
    public static final short INVITE_FAILED_TOO_MANY_INVITES = 11011;
	
}
