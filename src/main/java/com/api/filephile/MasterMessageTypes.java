/*
 * Defines short message-type codes for traffic with the master server. Types sent by the client
 * sit in the 1000s and types sent by the master in the 2000s. Within each range, the tens group
 * related messages: login and session in the 0s, association and search in the 10s, enumeration
 * and connect in the 20s, and client statistics at 1030.
 */
package com.api.filephile;

public class MasterMessageTypes {

/* Client Messages */
  public static final short CLIENT_LOGIN = 1000;
  public static final short CLIENT_LOGOUT = 1001;
  public static final short CLIENT_TIMING_PONG = 1002;
  public static final short CLIENT_ASSOCIATE = 1010;
  public static final short CLIENT_DISSOCIATE = 1011;
  public static final short CLIENT_USER_SEARCH = 1012;
  public static final short CLIENT_USER_INVITE = 1013;
  public static final short CLIENT_ASSOCIATE_UPDATEFLAGS = 1014;
  public static final short CLIENT_ENUMERATE_ASSOCIATIONS = 1020;
  public static final short CLIENT_CONNECT = 1021;
  public static final short CLIENT_STATISTICS = 1030;

/* Master Messages */

  public static final short MASTER_LOGIN_SUCCESSFUL = 2000;
  public static final short MASTER_LOGIN_FAILED = 2001;
  public static final short MASTER_NO_RECORD_FOR_SESSION_ID = 2002;
  public static final short MASTER_LATEST_VERSION = 2003;
  public static final short MASTER_WAS_LOGGED_IN_FROM_ANOTHER_COMPUTER = 2004;
  public static final short MASTER_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER = 2005;
  public static final short MASTER_TIMING_PING = 2006;
  public static final short MASTER_ASSOCIATE_RESULT = 2010;
  public static final short MASTER_DISSOCIATE_RESULT = 2011;
  public static final short MASTER_USER_SEARCH_RESULT = 2012;
  public static final short MASTER_USER_INVITE_RESULT = 2013;
  public static final short MASTER_ASSOCIATION_ENUMERATION = 2020;
  public static final short MASTER_ASSOCIATION_ENUMERATION_FINISHED = 2021;
  public static final short MASTER_USER_STATUS_CHANGE = 2022;
  public static final short MASTER_USER_CONNECT_RESPONSE = 2023;
  public static final short MASTER_USER_CONNECTING = 2024;
  public static final short MASTER_ENDPOINT_REGISTERED = 2025;

}
