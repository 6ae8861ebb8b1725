/*
 * Checked exception, so callers must catch or declare it; each of its four constructors forwards
 * the optional message and cause unchanged to Exception.
 */
package com.api.filephile;

/**
 * Thrown in the case of a redundant ("double") transfer.
 *
 */

public class RedundantTransferException extends Exception
{
   /**
    * The fixed id keeps serialized instances readable after this class is recompiled.
    */
   private static final long serialVersionUID = -6099259969792999322L;

   public RedundantTransferException()
   {
   }

   public RedundantTransferException(String message)
   {
      super(message);
   }

   public RedundantTransferException(Throwable cause)
   {
      super(cause);
   }


   public RedundantTransferException(String message, Throwable cause)
   {
      super(message, cause);
   }
}
