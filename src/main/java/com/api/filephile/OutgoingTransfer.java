package com.api.filephile;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Random;

/**
 * A transfer of a local file or directory to a remote computer.
 *
 */

public final class OutgoingTransfer extends Transfer
{
   private static final long serialVersionUID = 0x1L;


   private byte[] buf;
   private long totalBytes;
   private boolean complete;


   public OutgoingTransfer()
   {
      // Prepares this transfer for external deserialization only
   }


   public synchronized void readExternal(ObjectInput in) throws IOException,
                                                                ClassNotFoundException
   {
      super.readExternal(in);

      switch(in.read())
      {
         case 1:
         {
            buf = new byte[DatagramLink.MAX_PACKET_SIZE];

            totalBytes = in.readLong();
            complete = in.readBoolean();
            break;
         }

         default:
         {
            throw(new IOException("Unrecognized version in stream"));
         }
      }


      return;
   }


   public synchronized void writeExternal(ObjectOutput out) throws IOException
   {
      super.writeExternal(out);

      // Identify and serialize the serializable elements of this class:
      //
      out.write(1);
      out.writeLong(totalBytes);
      out.writeBoolean(complete);


      return;
   }


   public OutgoingTransfer(Short transferId,
                           int computerId,
                           File baseFile,
                           String description) throws IOException
   {
      super(transferId,
            computerId,
            baseFile,
            generateFileList(new ArrayList<ScatterableFile>(), baseFile, false),
            true,
            description);

      if (files.length <= 0)
      {
         throw(new FileNotFoundException("Empty directory"));
      }


      buf = new byte[DatagramLink.MAX_PACKET_SIZE];


      // Total bytes calculation:
      long totalBytesCalculation = 0;
      for (int x = 0; x < files.length; x++)
      {
         if (files[x] != null)
         {
            totalBytesCalculation += files[x].path().length();
         }
      }

      totalBytes = totalBytesCalculation;


      // Other initializations:
      //
      complete = false;


      return;
   }


   private static final ArrayList<ScatterableFile> generateFileList(
      ArrayList<ScatterableFile> inputFiles,
      File baseFile,
      boolean recursive) throws IOException
   {
      if (!baseFile.canRead())
      {
         throw(new InsufficientFilePermissionsException(
            baseFile.getAbsolutePath()));
      }


      if (baseFile.isDirectory())
      {
         File[] directoryList = baseFile.listFiles();
         ArrayList<ScatterableFile> result = inputFiles;

         for (int x = 0; x < directoryList.length; x++)
         {
            String fileName = directoryList[x].getName();
            if ((fileName.indexOf('/') >= 0) || (fileName.indexOf('\\') >= 0))
            {
               throw(new IllegalFileCharacterException(
                  directoryList[x].getAbsolutePath()));
            }

            if (directoryList[x].isDirectory())
            {
               result = generateFileList(result, directoryList[x], true);
            }
            else if (directoryList[x].isFile())
            {
               if (!directoryList[x].canRead())
               {
                  throw(new InsufficientFilePermissionsException(
                     directoryList[x].getAbsolutePath()));
               }

               result.add(new ScatterableFile(directoryList[x], 0, -1, true));
            }
         }

         if (!recursive)
         {
            Collections.sort(result);
         }
      }
      else if (baseFile.isFile())
      {
         String fileName = baseFile.getName();
         if ((fileName.indexOf('/') >= 0) || (fileName.indexOf('\\') >= 0))
         {
            throw(new IllegalFileCharacterException(baseFile.getAbsolutePath()));
         }

         inputFiles.add(new ScatterableFile(baseFile, 0, -1, true));
      }


      return(inputFiles);
   }


   /**
    * The fileIndex and blockIndex parameters point into the file list.  A
    * request past the last block of a non-empty file is ignored.
    *
    */

   public final synchronized int handleRequest(long currentTime,
                                               Random random,
                                               Association association,
                                               int fileIndex,
                                               int blockIndex,
                                               long bytesComplete,
                                               double percentComplete,
                                               boolean shortDataHeader,
                                               boolean lastInWindow)
      throws IOException
   {
      if (!isApproved()) return(0);


      if (complete) return(0);

      this.bytesComplete = bytesComplete;
      this.percentComplete = percentComplete;


      if ((fileIndex < 0) || (fileIndex >= files.length)) return(0);
      if (blockIndex < 0) return(0);
      if ((blockIndex >= files[fileIndex].blocks()) && (files[fileIndex].blocks() != 0)) return(0);


      // Update our last I/O activity flag:
      lastIOActivity = currentTime;
      lastTransferActivity = currentTime;


      // Build information byte for shortDataHeader, endOfFile, and lastInWindow:
      int informationByte = 0;

      if (shortDataHeader)
      {
         informationByte |= PACKET_FLAG_SHORT_DATA_HEADER;
      }

      if ((blockIndex == (files[fileIndex].blocks() - 1)) ||
          (files[fileIndex].blocks() == 0))
      {
         informationByte |= PACKET_FLAG_CHECKSUM;
      }

      if (lastInWindow)
      {
         informationByte |= PACKET_FLAG_LAST_IN_WINDOW;
      }


      // Pre-calculation:
      int unsignedTransferId = transferId.shortValue() & 0xFFFF;
      int totalBlocks = files[fileIndex].blocks();
      long fileSize = files[fileIndex].length();


      // Transfer header:
      /*** BEGIN HEADER SETTINGS ***/
      buf[0] = (byte)((unsignedTransferId >>> 8) & 0xFF);        // 0-1 = transferId
      buf[1] = (byte)(unsignedTransferId & 0xFF);

      buf[2] = (byte)((computerId >>> 24) & 0xFF);               // 2-5 = computerId
      buf[3] = (byte)((computerId >>> 16) & 0xFF);
      buf[4] = (byte)((computerId >>> 8) & 0xFF);
      buf[5] = (byte)(computerId & 0xFF);

      buf[6] = PACKET_TYPE_DATA;                                 // 6 = header type
      buf[7] = (byte)informationByte;                            // 7 = informationByte

      buf[8] = (byte)((fileIndex >>> 24) & 0xFF);                // 8-11 = fileIndex
      buf[9] = (byte)((fileIndex >>> 16) & 0xFF);
      buf[10] = (byte)((fileIndex >>> 8) & 0xFF);
      buf[11] = (byte)(fileIndex & 0xFF);

      buf[12] = (byte)((blockIndex >>> 24) & 0xFF);              // 12-15 = blockIndex
      buf[13] = (byte)((blockIndex >>> 16) & 0xFF);
      buf[14] = (byte)((blockIndex >>> 8) & 0xFF);
      buf[15] = (byte)(blockIndex & 0xFF);

      buf[16] = (byte)((totalBlocks >>> 24) & 0xFF);             // 16-19 = totalBlocks
      buf[17] = (byte)((totalBlocks >>> 16) & 0xFF);
      buf[18] = (byte)((totalBlocks >>> 8) & 0xFF);
      buf[19] = (byte)(totalBlocks & 0xFF);

      buf[20] = (byte)((fileSize >>> 56) & 0xFF);                // 20-27 = fileSize
      buf[21] = (byte)((fileSize >>> 48) & 0xFF);
      buf[22] = (byte)((fileSize >>> 40) & 0xFF);
      buf[23] = (byte)((fileSize >>> 32) & 0xFF);
      buf[24] = (byte)((fileSize >>> 24) & 0xFF);
      buf[25] = (byte)((fileSize >>> 16) & 0xFF);
      buf[26] = (byte)((fileSize >>> 8) & 0xFF);
      buf[27] = (byte)(fileSize & 0xFF);
      /*** END HEADER SETTINGS ***/


      // Checksum of the file, sent with its last block:
      //
      int bufferIndex = 28;
      if ((informationByte & PACKET_FLAG_CHECKSUM) != 0)
      {
         /*** BEGIN POST-DATA HEADER SETTINGS ***/
         long checksum = files[fileIndex].checksum(fileHolder);

         buf[bufferIndex++] = (byte)((checksum >>> 56) & 0xFF);     // 28-35 = checksum
         buf[bufferIndex++] = (byte)((checksum >>> 48) & 0xFF);
         buf[bufferIndex++] = (byte)((checksum >>> 40) & 0xFF);
         buf[bufferIndex++] = (byte)((checksum >>> 32) & 0xFF);
         buf[bufferIndex++] = (byte)((checksum >>> 24) & 0xFF);
         buf[bufferIndex++] = (byte)((checksum >>> 16) & 0xFF);
         buf[bufferIndex++] = (byte)((checksum >>> 8) & 0xFF);
         buf[bufferIndex++] = (byte)(checksum & 0xFF);
         /*** END POST-DATA HEADER SETTINGS ***/
      }


      // Additional header elements:
      if (!shortDataHeader)
      {
         int fileCount = files.length;
         long lastModified = files[fileIndex].lastModified();

         buf[bufferIndex++] = (byte)((fileCount >>> 24) & 0xFF);      // 0-3 = fileCount
         buf[bufferIndex++] = (byte)((fileCount >>> 16) & 0xFF);
         buf[bufferIndex++] = (byte)((fileCount >>> 8) & 0xFF);
         buf[bufferIndex++] = (byte)(fileCount & 0xFF);

         buf[bufferIndex++] = (byte)((totalBytes >>> 56) & 0xFF);     // 4-11 = totalBytes
         buf[bufferIndex++] = (byte)((totalBytes >>> 48) & 0xFF);
         buf[bufferIndex++] = (byte)((totalBytes >>> 40) & 0xFF);
         buf[bufferIndex++] = (byte)((totalBytes >>> 32) & 0xFF);
         buf[bufferIndex++] = (byte)((totalBytes >>> 24) & 0xFF);
         buf[bufferIndex++] = (byte)((totalBytes >>> 16) & 0xFF);
         buf[bufferIndex++] = (byte)((totalBytes >>> 8) & 0xFF);
         buf[bufferIndex++] = (byte)(totalBytes & 0xFF);

         buf[bufferIndex++] = (byte)((lastModified >>> 56) & 0xFF);   // 12-19 = lastModified
         buf[bufferIndex++] = (byte)((lastModified >>> 48) & 0xFF);
         buf[bufferIndex++] = (byte)((lastModified >>> 40) & 0xFF);
         buf[bufferIndex++] = (byte)((lastModified >>> 32) & 0xFF);
         buf[bufferIndex++] = (byte)((lastModified >>> 24) & 0xFF);
         buf[bufferIndex++] = (byte)((lastModified >>> 16) & 0xFF);
         buf[bufferIndex++] = (byte)((lastModified >>> 8) & 0xFF);
         buf[bufferIndex++] = (byte)(lastModified & 0xFF);


         // Base name:
         byte[] stringBytes = baseName().getBytes("UTF8");

         buf[bufferIndex++] = (byte)((stringBytes.length >>> 8) & 0xFF);
         buf[bufferIndex++] = (byte)(stringBytes.length & 0xFF);
         for (int x = 0; x < stringBytes.length; x++)
         {
            buf[bufferIndex++] = stringBytes[x];
         }


         // Path name:
         if (files[fileIndex].path().equals(baseFile))
         {
            buf[bufferIndex++] = 0;
            buf[bufferIndex++] = 0;
         }
         else
         {
            String pathNameString = getRelativePathForTransport(baseFile, files[fileIndex].path());
            if (pathNameString == null)
            {
               pathNameString = randomName();
            }

            stringBytes = pathNameString.getBytes("UTF8");
            buf[bufferIndex++] = (byte)((stringBytes.length >>> 8) & 0xFF);
            buf[bufferIndex++] = (byte)(stringBytes.length & 0xFF);
            for (int x = 0; x < stringBytes.length; x++)
            {
               buf[bufferIndex++] = stringBytes[x];
            }
         }


         // Empty trailing group:
         buf[bufferIndex++] = 0x00;
         buf[bufferIndex++] = 0x00;
      }


      // Data:
      if (files[fileIndex].blocks() > 0)
      {
         bufferIndex += files[fileIndex].get(fileHolder, blockIndex, buf, bufferIndex);
      }


      // Send:
      association.send(random, buf, 0, bufferIndex);


      // Operation complete:
      return(bufferIndex);
   }


   /**
    * Sends the completion packet carrying the overall checksum and marks this
    * transfer complete.
    *
    */

   public synchronized void handleComplete(long currentTime,
                                           Random random,
                                           Association association,
                                           NetworkSession networkSession)
      throws IOException
   {
      super.handleComplete(currentTime,
                           random,
                           association,
                           networkSession);


      // Update the last I/O activity flag:
      lastIOActivity = currentTime;


      // Pre-calculation:
      int unsignedTransferId = transferId.shortValue() & 0xFFFF;


      /*** BEGIN HEADER SETTINGS ***/
      buf[0] = (byte)((unsignedTransferId >>> 8) & 0xFF);        // 0-1 = transferId
      buf[1] = (byte)(unsignedTransferId & 0xFF);

      buf[2] = (byte)((computerId >>> 24) & 0xFF);               // 2-5 = computerId
      buf[3] = (byte)((computerId >>> 16) & 0xFF);
      buf[4] = (byte)((computerId >>> 8) & 0xFF);
      buf[5] = (byte)(computerId & 0xFF);

      buf[6] = PACKET_TYPE_COMPLETE;                             // 6 = header type


      long hash = checksum();
      buf[7] = (byte)((hash >>> 56) & 0xFF);                     // 7-14 = checksum
      buf[8] = (byte)((hash >>> 48) & 0xFF);
      buf[9] = (byte)((hash >>> 40) & 0xFF);
      buf[10] = (byte)((hash >>> 32) & 0xFF);
      buf[11] = (byte)((hash >>> 24) & 0xFF);
      buf[12] = (byte)((hash >>> 16) & 0xFF);
      buf[13] = (byte)((hash >>> 8) & 0xFF);
      buf[14] = (byte)(hash & 0xFF);
      /*** END HEADER SETTINGS ***/


      // Send:
      association.send(random, buf, 0, 15);


      // Change transfer status to complete:
      complete = true;


      return;
   }


   public synchronized void doTimerLoop(long timeNow,
                                        Random random,
                                        Association association)
   {
      if (complete) return;


      // After 2 seconds without I/O, send init until the peer is known, remind afterwards:
      if (!activitySuspended && !this.isCancelled())
      {
         if ((otherComputerId == 0) || (lastTransferActivity == 0))
         {
            if ((timeNow - lastIOActivity) >= INACTIVITY_RETRY_AFTER)
            {
               try
               {
                  sendInit(timeNow,
                           random,
                           association);
               }
               catch(Throwable ignored)
               {
                  // Not important
               }
            }
         }

         else
         {
            if ((timeNow - lastIOActivity) >= INACTIVITY_RETRY_AFTER)
            {
               try
               {
                  sendRemind(timeNow,
                             random,
                             association);
               }
               catch(Throwable ignored)
               {
                  // Not important
               }
            }
         }
      }


      // This updates the moving average without requiring an additional call
      // to update():
      rateMonitor.fallOff(timeNow);


      return;
   }


   private final synchronized void sendRemind(long timeNow,
                                              Random random,
                                              Association association)
      throws IOException
   {
      // Pre-calculation:
      lastIOActivity = System.currentTimeMillis();
      int unsignedTransferId = transferId.shortValue() & 0xFFFF;


      /*** BEGIN HEADER SETTINGS ***/
      buf[0] = (byte)((unsignedTransferId >>> 8) & 0xFF);          // 0-1 = transferId
      buf[1] = (byte)(unsignedTransferId & 0xFF);

      buf[2] = (byte)((computerId >>> 24) & 0xFF);                 // 2-5 = computerId
      buf[3] = (byte)((computerId >>> 16) & 0xFF);
      buf[4] = (byte)((computerId >>> 8) & 0xFF);
      buf[5] = (byte)(computerId & 0xFF);

      buf[6] = PACKET_TYPE_REMIND;                                 // 6 = header type
      buf[7] = 0x00;                                               // 7 = reserved


      buf[8] = (byte)((otherComputerId >>> 24) & 0xFF);            // 8-11 = otherComputerId
      buf[9] = (byte)((otherComputerId >>> 16) & 0xFF);
      buf[10] = (byte)((otherComputerId >>> 8) & 0xFF);
      buf[11] = (byte)(otherComputerId & 0xFF);
      /*** END HEADER SETTINGS ***/


      // Send:
      association.send(random, buf, 0, 12);
      return;
   }


   private final synchronized void sendInit(long timeNow,
                                            Random random,
                                            Association association)
      throws IOException
   {
      // Pre-calculation:
      lastIOActivity = timeNow;
      int unsignedTransferId = transferId.shortValue() & 0xFFFF;
      int totalFiles = files.length;


      /*** BEGIN HEADER SETTINGS ***/
      buf[0] = (byte)((unsignedTransferId >>> 8) & 0xFF);         // 0-1 = transferId
      buf[1] = (byte)(unsignedTransferId & 0xFF);

      buf[2] = (byte)((computerId >>> 24) & 0xFF);                // 2-5 = computerId
      buf[3] = (byte)((computerId >>> 16) & 0xFF);
      buf[4] = (byte)((computerId >>> 8) & 0xFF);
      buf[5] = (byte)(computerId & 0xFF);

      buf[6] = PACKET_TYPE_INIT;                                  // 6 = header type
      buf[7] = 0x00;                                              // 7 = reserved

      buf[8] = (byte)((totalFiles >>> 24) & 0xFF);                // 8-11 = totalFiles
      buf[9] = (byte)((totalFiles >>> 16) & 0xFF);
      buf[10] = (byte)((totalFiles >>> 8) & 0xFF);
      buf[11] = (byte)(totalFiles & 0xFF);

      buf[12] = (byte)((totalBytes >>> 56) & 0xFF);               // 12-19 = totalBytes
      buf[13] = (byte)((totalBytes >>> 48) & 0xFF);
      buf[14] = (byte)((totalBytes >>> 40) & 0xFF);
      buf[15] = (byte)((totalBytes >>> 32) & 0xFF);
      buf[16] = (byte)((totalBytes >>> 24) & 0xFF);
      buf[17] = (byte)((totalBytes >>> 16) & 0xFF);
      buf[18] = (byte)((totalBytes >>> 8) & 0xFF);
      buf[19] = (byte)(totalBytes & 0xFF);
      /*** END HEADER SETTINGS ***/


      int idx = 20;                                               // 20+ = baseName (2-byte length + data)

      byte[] stringBytes = baseName().getBytes("UTF8");
      buf[idx++] = (byte)((stringBytes.length >>> 8) & 0xFF);
      buf[idx++] = (byte)(stringBytes.length & 0xFF);
      for (int x = 0; x < stringBytes.length; x++)
      {
         buf[idx++] = stringBytes[x];
      }


      // Add description:
      stringBytes = description.getBytes("UTF8");
      buf[idx++] = (byte)((stringBytes.length >>> 8) & 0xFF);
      buf[idx++] = (byte)(stringBytes.length & 0xFF);
      for (int x = 0; x < stringBytes.length; x++)
      {
         buf[idx++] = stringBytes[x];
      }


      // Add otherComputerId:
      buf[idx++] = (byte)((otherComputerId >>> 24) & 0xFF);               // idx+ = otherComputerId
      buf[idx++] = (byte)((otherComputerId >>> 16) & 0xFF);
      buf[idx++] = (byte)((otherComputerId >>> 8) & 0xFF);
      buf[idx++] = (byte)(otherComputerId & 0xFF);


      // Send:
      association.send(random, buf, 0, idx);
      return;
   }


   public boolean isComplete() { return(complete); }


   private static final String getRelativePathForTransport(File baseFile,
                                                           File operandFile)
   {
      String sourceDirectory = baseFile.getAbsolutePath();
      String filePathString = operandFile.getAbsolutePath();
      try
      {
         return(filePathString.startsWith(sourceDirectory) ?
                filePathString.substring(sourceDirectory.length() + 1).replace(File.separatorChar, '\u0000') :
                null);
      }
      catch(Throwable unusedExceptionObject)
      {
         return(null);
      }
   }


   public final void updateRateMonitor(long timeNow, int bytesSent)
   {
      rateMonitor.update(timeNow, bytesSent);
   }


   private static final String randomName()
   {
      return(Long.toString(System.currentTimeMillis(), 36).toUpperCase());
   }


   public String baseName()
   {
      return(baseFile.getName());
   }


   public long totalBytes()
   {
      return(totalBytes);
   }
}
