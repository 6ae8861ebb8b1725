package com.api.filephile;

/**
 * Field identifiers inside master-server messages. Numbering restarts at 100 for each message
 * type, so the same value names different fields and must be read against the message's TYPE.
 */
public class MasterMessageFields {

  /**
   * TYPE and ERROR sit below 100, so any message can carry them without clashing with its own
   * fields.
   */
  public static final short TYPE = 0;
  public static final short ERROR = 1;

  // Client Login Message

  public static final short CLIENT_LOGIN_NAME = 100;                  // UTF
  public static final short CLIENT_LOGIN_MASTER_KEY_ID = 101;
  public static final short CLIENT_LOGIN_ENCRYPTED_PUBLIC_KEY_IV = 102;  // Bytes
  public static final short CLIENT_LOGIN_DH_ENCRYPTED_PUBLIC_KEY = 103;  // Bytes
  public static final short CLIENT_LOGIN_DH_PUBLIC_KEY_HASH = 104;    // Long
  public static final short CLIENT_LOGIN_COMPUTER_ID = 105;           // Int
  public static final short CLIENT_LOGIN_VERSION_MAJOR = 106;         // varint
  public static final short CLIENT_LOGIN_VERSION_MINOR = 107;         // varint
  public static final short CLIENT_LOGIN_OS_NAME = 108;               // UTF

  // Client Timing Pong Message

  public static final short CLIENT_TIMING_PONG_TS = 100;               // long

  // Client Associate Message

  public static final short CLIENT_ASSOCIATE_WITH_NAME = 100;          // UTF
  public static final short CLIENT_ASSOCIATE_WITH_FLAGS = 101;

  // Client Dissociate Message

  public static final short CLIENT_DISSOCIATE_WITH_USER_ID = 100;     

  // User Search Message - Search for a user or group 

  public static final short CLIENT_USER_SEARCH_TOKEN = 100;           // varint
  public static final short CLIENT_USER_SEARCH_BUDDY_NAME = 101;      // UTF
  public static final short CLIENT_USER_SEARCH_EMAIL = 102;
    
  /**
   * Field of the client user invite message, which starts at 100 like every other message-specific
   * set.
   */
  public static final short CLIENT_USER_INVITE_EMAIL = 100;

  // Client Update Associate flags

  public static final short CLIENT_ASSOCIATE_UPDATEFLAGS_WITH_NAME = 100;   // UTF
  public static final short CLIENT_ASSOCIATE_UPDATEFLAGS_FLAGS = 101;       // varint

  // Client Connect Request

  public static final short CLIENT_CONNECT_USER_ID = 100;               // varint
  public static final short CLIENT_CONNECT_LINK_ID = 101;               // varint

  /**
   * The private addresses and port are the client's own endpoints, sent alongside the target user
   * and link ids.
   */
  public static final short CLIENT_CONNECT_PRIVATE_ADDRS = 102;         // Array of IP Addr
  public static final short CLIENT_CONNECT_PRIVATE_PORT = 103;          // Int
  public static final short CLIENT_CONNECT_PEER_PUBLIC_KEY = 104;       // RSA public key
  public static final short CLIENT_CONNECT_SYNC_DELAY = 105;            // varint

  // Client Statistics Information
    
  public static final short CLIENT_STATISTICS_SENT = 100;
  public static final short CLIENT_STATISTICS_RECEIVED = 101;

  // Master Login Successful Message

  public static final short MASTER_LOGIN_SUCCESSFUL_NOTICE = 100;              // Notice
  public static final short MASTER_LOGIN_SUCCESSFUL_SESSION_ID = 101;         // BigInteger
  public static final short MASTER_LOGIN_SUCCESSFUL_USER_ID = 102;            // varint

  // Master Login Failed Message

  public static final short MASTER_LOGIN_FAILED_NAME = 100;              // UTF

  // Master No Record For Session ID Message

  public static final short MASTER_NO_RECORD_FOR_SESSION_ID_SESSION_ID = 100;     // BigInteger

  // Master Latest Version Message 

  public static final short MASTER_LATEST_VERSION_MAJOR = 100;        // varint
  public static final short MASTER_LATEST_VERSION_MINOR = 101;        // varint
  public static final short MASTER_LATEST_VERSION_URL = 102;          // URL
  public static final short MASTER_LATEST_VERSION_SHA = 103;          // SHA 256

  // Master Was Logged In From Another Computer
  // Master Logged Out By Login From Another Computer

    // No settings for this message

  // Master Timing Ping Message

  public static final short MASTER_TIMING_PING_TS = 100;                // Long
    
  // Master Associate Result Message

  public static final short MASTER_ASSOCIATE_RESULT_FORNAME = 100;            // UTF
  public static final short MASTER_ASSOCIATE_RESULT_CODE = 101;               // varint
  public static final short MASTER_ASSOCIATE_RESULT_USER_STATUS = 102;        // Boolean
  public static final short MASTER_ASSOCIATE_RESULT_USER_ID = 103;	      // Int/Long
  public static final short MASTER_ASSOCIATE_RESULT_FLAGS = 104;              // Integer

  // Master Dissociate Result Message

  public static final short MASTER_DISSOCIATE_RESULT_FORNAME = 100;           // UTF
  public static final short MASTER_DISSOCIATE_RESULT_CODE = 101;              // varint
  public static final short MASTER_DISSOCIATE_RESULT_USER_ID = 102;           // Int/Long
    
  // Master Search User Result
    
  public static final short MASTER_USER_SEARCH_RESULT_TOKEN = 100;                // varint
  public static final short MASTER_USER_SEARCH_RESULT_USERS = 101;                // Array of Users

  public static final short MASTER_USER_INVITE_RESULT_EMAIL = 100;

  // Master Association Enumeration Message 

  public static final short MASTER_ASSOCIATION_ENUMERATION_NAME = 100;            // UTF
  public static final short MASTER_ASSOCIATION_ENUMERATION_STATUS = 101;          // Boolean
  public static final short MASTER_ASSOCIATION_ENUMERATION_USER_ID = 102;         // Int/Long
  public static final short MASTER_ASSOCIATION_ENUMERATION_TOTAL_ASSOCIATIONS = 103; // Int
  public static final short MASTER_ASSOCIATION_ENUMERATION_FLAGS = 104;           // Int

  // Master User Status Change

  public static final short MASTER_USER_STATUS_CHANGE_USER_ID = 100;      	 // Int/Long
  public static final short MASTER_USER_STATUS_CHANGE_NEW_STATUS = 101;          // boolean

  // Master User Connecting

  // Also sent in response to a connect request

  public static final short MASTER_USER_CONNECTING_USER_ID = 100;                 // varint
  public static final short MASTER_USER_CONNECTING_NAME = 101;                    // UTF
  public static final short MASTER_USER_CONNECTING_PUBLIC_ADDR = 102;             // IP Addr
  public static final short MASTER_USER_CONNECTING_PUBLIC_PORT = 103;             // Int
  public static final short MASTER_USER_CONNECTING_PRIVATE_ADDRS = 104;           // Array of IP Addr
  public static final short MASTER_USER_CONNECTING_PRIVATE_PORT = 105;            // Int
  public static final short MASTER_USER_CONNECTING_PEER_PUBLIC_KEY = 106;         // RSA public key
  public static final short MASTER_USER_CONNECTING_SYNC_DELAY = 107;              // varint

  // Master Endpoint Registered Message

  public static final short MASTER_ENDPOINT_REGISTERED_LINK_ID = 100;             // varint
  public static final short MASTER_ENDPOINT_REGISTERED_PUBLIC_ADDR = 101;         // IP Addr
  public static final short MASTER_ENDPOINT_REGISTERED_PUBLIC_PORT = 102;         // Int  

  /**
   * A bit within an associate flags value; test or set it with bitwise operators, since other bits
   * share the same value.
   */
  public static final int ASSOCIATION_FLAGS_AUTOACCEPT = 0x0001;

  /**
   * Keys inside each user record of a search result, numbered separately from the message fields
   * above.
   */
  public static final short USER_SEARCH_RECORD_EMAIL = 1;
  public static final short USER_SEARCH_RECORD_STATUS = 2;
}
