package com.api.filephile;

import java.io.IOException;

/**
 * An exception representing that a filename/path contained an invalid character.
 */
public class IllegalFileCharacterException extends IOException {

  private static final long  serialVersionUID = 8685519165788733558L;

  public IllegalFileCharacterException(String desc) {
    super(desc);
  }
  
  public IllegalFileCharacterException() {
    super();
  }
  
}
