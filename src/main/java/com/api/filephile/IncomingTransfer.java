/*
 * Receives a transfer of one or more files into a location set at approval. It starts with one
 * empty slot per expected file and fills each slot when the first block for that index arrives.
 * sendNextRequestWindow builds one request packet. The packet asks for missing file info or for
 * the next block of incomplete files, and its window of sub-requests grows over time up to a cap.
 * handleData validates each block, creates the target file on first sight, and updates the
 * progress counters. doTimerLoop resends requests after inactivity and resends the integrity check
 * until the sender acknowledges it. Two cached flags let later windows skip scans that already
 * found nothing.
 */
package com.api.filephile;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Random;

public final class IncomingTransfer extends Transfer
{
    private static final long serialVersionUID = 1L;
    /**
     * The window loop runs order 0 through windowSize inclusive, so one packet carries at most 8
     * sub-requests.
     */
    private static final int MAX_WINDOW_SIZE = 7;

    private String baseName;
    private int totalFiles;
    private long totalBytes;

    private ByteArrayOutputStream outBytes;
    private DataOutputStream outBuf;
    private HashMap<File, File> caseInsensitivePaths;        // Guaranteed unique between values in hash
    private HashSet<String> caseCollisions;                  // lower-cased paths already in use
    /**
     * Indexed by file index and sized to the file array; isComplete and sendNextRequestWindow pass
     * each entry to ScatterableFile.complete.
     */
    private long[] checksumsFromSender;
    /**
     * Time of the last window change; sendNextRequestWindow measures growth from it, and
     * doTimerLoop and resetWindow restart it.
     */
    private long lastWindowSizeBump; 
    private int windowSize;
    /**
     * Set once a scan finds no empty slot, so later windows skip that scan; isComplete clears it
     * whenever it meets an empty slot.
     */
    private boolean noMoreNullSlots;
    /**
     * Set once a scan finds no incomplete file; isComplete clears it whenever a file is missing or
     * not complete.
     */
    private boolean noMoreBlocksNeeded;
    private boolean completeAcknowledged;

    public IncomingTransfer() { }

    /**
     * Rebuilds the packet buffers and case maps instead of reading them, and restarts the window
     * at zero. Fields are read in the same order that writeExternal writes them.
     */
    public synchronized void readExternal(ObjectInput in) throws IOException, ClassNotFoundException
    {
        super.readExternal(in);
        // Only version 1 is accepted; end of stream makes read() return -1, which also falls to
        // the exception.
        switch (in.read())
        {
            case 1:
                baseName = in.readObject().toString();
                totalFiles = in.readInt();
                totalBytes = in.readLong();
                outBytes = new ByteArrayOutputStream(DatagramLink.MAX_PACKET_SIZE);
                outBuf = new DataOutputStream(outBytes);
                // The maps exist only on case-insensitive filesystems; a null map is what makes
                // getCaseInsensitiveUniqueFile return paths unchanged.
                if (FilePhile.filesystemCaseInsensitive)
                {
                    caseInsensitivePaths = new HashMap<File, File>(128, 0.75F);
                    caseCollisions = new HashSet<String>(128, 0.75F);
                }
                checksumsFromSender = (long[]) in.readObject();
                lastWindowSizeBump = System.currentTimeMillis();
                windowSize = 0;
                noMoreNullSlots = false;
                noMoreBlocksNeeded = false;
                completeAcknowledged = in.readBoolean();
                break;
                
            default: throw new IOException("Unrecognized version in stream");
        }
    }

    /**
     * Writes version 1 and then the fields in readExternal's order; the buffers, case maps and
     * window state are not stored.
     */
    public synchronized void writeExternal(ObjectOutput out) throws IOException
    {
        super.writeExternal(out);
        out.write(1);
        out.writeObject(baseName);
        out.writeInt(totalFiles);
        out.writeLong(totalBytes);
        out.writeObject(checksumsFromSender);
        out.writeBoolean(completeAcknowledged);
    }

    public IncomingTransfer(
        Short transferId,
        int computerId,
        String baseName,
        int totalFiles,
        long totalBytes,
        String description)
    {
        // The file list holds totalFiles nulls, so every file starts unknown until handleData
        // fills its slot.
        super(transferId, computerId, null, generateFileList(totalFiles), false, description);

        this.baseName = baseName;
        this.totalFiles = totalFiles;
        this.totalBytes = totalBytes;
        outBytes = new ByteArrayOutputStream(DatagramLink.MAX_PACKET_SIZE);
        outBuf = new DataOutputStream(outBytes);
        if (FilePhile.filesystemCaseInsensitive)
        {
            caseInsensitivePaths = new HashMap<File, File>(128, 0.75F);
            caseCollisions = new HashSet<String>(128, 0.75F);
        }
        
        checksumsFromSender = new long[files.length];
        lastWindowSizeBump = System.currentTimeMillis();
        windowSize = 0;
        noMoreNullSlots = false;
        noMoreBlocksNeeded = false;
        completeAcknowledged = false;
    }
    
    /**
     * A negative count makes the ArrayList constructor throw IllegalArgumentException.
     */
    private static ArrayList<ScatterableFile> generateFileList(int totalFiles)
    {
        ArrayList<ScatterableFile> arr = new ArrayList<ScatterableFile>(totalFiles);
        for(int i = 0; i < totalFiles; i++)
        {
            arr.add(null);
        }
        
        return arr;
    }

    /**
     * Returns a stored mapping when one exists. Otherwise it claims the lower-cased absolute path
     * and prefixes the name until the claim succeeds. For example, if /base/readme is taken,
     * /base/README becomes /base/CASE_COLLISION_README, and the prefix is added again if that name
     * is also taken.
     */
    private final File getCaseInsensitiveUniqueFile(File path)
    {
        if (caseInsensitivePaths == null)
            return path;                           // our job is easy on case-sensitive filesystems
            
        // Lookup, claim and store happen under one lock, so two paths cannot claim the same
        // lower-cased name.
        synchronized (caseInsensitivePaths)
        {
            File match = caseInsensitivePaths.get(path);
            if (match != null)
                return match;
            
            File uniqueName = path;
            while (caseCollisions.add(uniqueName.getAbsolutePath().toLowerCase()) == false)
                uniqueName = new File(uniqueName.getParentFile(), "CASE_COLLISION_" + uniqueName.getName());
                
            // Stored so that every later request for the same path, such as more files under one
            // parent, resolves to the same name.
            caseInsensitivePaths.put(path, uniqueName);
            return uniqueName;
        }
    }

    /**
     * The index is not range-checked; a bad index throws ArrayIndexOutOfBoundsException.
     */
    public final void recordChecksum(int fileIndex, long checksum)
    { checksumsFromSender[fileIndex] = checksum; }

    /**
     * Deletes f and everything under it. It returns false and deletes nothing when the canonical
     * path cannot be resolved or differs from the absolute path. Each recursive call repeats that
     * check for the child directory.
     */
    private final static boolean rmDashRF(File f)
    {
        File fCanonical = null;
        try
        {
            fCanonical = f.getCanonicalFile();
        }
        catch(Throwable t) { return false; }
        
        if (!fCanonical.equals(f.getAbsoluteFile()))
            return false;                       // It's a symlink (or follows one)

        File[] children = fCanonical.listFiles();
        if (children != null)
            for (int i = 0; i < children.length; i++)
            {
                File child = children[i];
                // A plain delete removes files and empty directories; only a directory that
                // refuses it is emptied recursively. The return value comes solely from deleting f
                // itself.
                if ((child.delete() == false) && child.isDirectory())
                {
                    rmDashRF(child);
                }
            }

        return f.delete();
    }

    public final synchronized void cancel(String reason, boolean deleteFiles)
    {
        // Files are removed only when the caller asks and approve has already set baseFile.
        super.cancel(reason);
        if (deleteFiles)
        {
            if (baseFile != null)
                rmDashRF(baseFile);
        }
    }

    public final synchronized void handleData(
        long timestamp,
        Association conn,
        int fileIndex,
        String filename,
        int fileBlock,
        int fileBlocks,
        long fileBytes,
        long lastModified,
        String extendedAttributes,
        byte[] message,
        int blockOffset,
        int blockLength) throws IOException
    {
        // Unapproved, finished, out-of-range or negative-block packets are dropped silently.
        // Inconsistent file metadata throws an IOException instead.
        if (!isApproved())
            return;

        if (isComplete())
            return;
        if ((fileIndex >= files.length) || (fileIndex < 0))
            return;
        if (fileBlock < 0)
            return;

        // Read before the timestamps change; it decides at the end whether the rate monitor is
        // reset or fed this block.
        boolean wasStalled = isStalled();
        lastTransferActivity = lastIOActivity = timestamp;

        ScatterableFile sf = files[fileIndex];
        File realfile = null;
        if (sf == null)
        {
            /*
             * add the new file to the ScatterableFiles list
             */
            if (fileBytes < 0)
                throw new IOException("Invalid file size");
            if (fileBlocks < 0)
                throw new IOException("Total block count invalid");
            // An empty name means a single-file transfer written to baseFile itself; this is
            // refused when baseFile is an existing directory.
            if (filename.length() == 0)
            {
                if (baseFile.exists() && baseFile.isDirectory())
                    throw new IOException("Attempt to send base file as file in multiple file transfer");
                realfile = baseFile;
            }
            else
            {
                if (baseFile.exists() && baseFile.isFile())
                    throw new IOException("Attempt to send multiple files in single file transfer");
                // A NUL in the sender's name acts as a separator, so "docs\0a.txt" becomes
                // docs/a.txt under baseFile.
                realfile = new File(baseFile, filename.replace('\0', File.separatorChar));
                // resolve ".." and compare on a separator boundary so the file stays inside baseFile
                String basePath = baseFile.getCanonicalPath();
                // With base /in/x, the name "../x2/f" canonicalizes to /in/x2/f, which lacks the
                // "/in/x/" prefix and is rejected, as is the base itself.
                if (!(realfile.getCanonicalPath().startsWith(basePath + File.separator)))
                {
                    throw new IOException("File name violates path containment");
                }
                // The parent is mapped first so a renamed directory keeps receiving its children;
                // the full path is then mapped so the file name is deconflicted too.
                realfile = new File(
                    getCaseInsensitiveUniqueFile(realfile.getParentFile()),
                    realfile.getName());
                realfile = getCaseInsensitiveUniqueFile(realfile);
                realfile.getParentFile().mkdirs();
            }
            sf = new ScatterableFile(realfile, fileBytes, lastModified, false);
            // The block count is recomputed locally from the size. On mismatch the slot stays
            // null, so the next window asks for the file info again.
            if (sf.blocks() != fileBlocks)
                throw new IOException("Total block counts don't match between sender and receiver");
            files[fileIndex] = sf;
        }
        // The bound is skipped for a file with zero blocks, so any non-negative block number
        // passes for an empty file.
        if ((fileBlock >= sf.blocks()) && (sf.blocks() > 0))
            throw new IOException("Invalid block number");

        /*
         * We can accept zero length blocks, but we don't have to (most wouldn't send anyway).
         * If we got an empty block, however, just ignore it for now.
         */
        if (blockLength > 0)
        {
            sf.put(fileHolder, fileBlock, message, blockOffset, blockLength);
        }

        // every 1024th block (or once the count would overshoot) recount bytes from the files themselves
        if (((fileBlock % 1024) != 0) && (bytesComplete + blockLength < totalBytes))
        {
            bytesComplete += blockLength;
        }
        else
        {
            long recountedBytes = 0;
            for (int i = 0; i < files.length; i++)
                if (files[i] != null)
                    recountedBytes += files[i].bytesComplete();
            bytesComplete = recountedBytes;
        }
        // A zero-byte transfer reports 100% rather than dividing by zero.
        if (totalBytes > 0)
            percentComplete = (double) bytesComplete / (double) totalBytes;
        else
            percentComplete = 1.0;

        if (wasStalled)
            rateMonitor.resetTimer();
        else
            rateMonitor.update(timestamp, blockLength);
        
        return;
    }

    /**
     * Not synchronized; after the parent class handles it, the flag makes isComplete return true
     * outright and stops further integrity-check packets.
     */
    public void handleComplete(
        long timestamp,
        Random random,
        Association conn,
        NetworkSession netSess)
        throws IOException
    {
        super.handleComplete(timestamp, random, conn, netSess);
        completeAcknowledged = true;
    }

    /**
     * Every slot must be filled and pass complete() against the sender's checksum, or 0 when the
     * array is null. Any exception counts as incomplete. Failures also clear the cached scan flags
     * so the next window rescans.
     */
    public synchronized boolean isComplete()
    {
        if (completeAcknowledged)
            return true;
        for (int i = 0; i < files.length; i++)
        {
            ScatterableFile sf = files[i];
            if (sf == null)
            {
                noMoreNullSlots = false;
                noMoreBlocksNeeded = false;
                return false;
            }
            try
            {
                boolean result = files[i].complete(
                    fileHolder, 
                    ((checksumsFromSender == null) ? 0 : checksumsFromSender[i])); //make sure files are complete
            
                if (result == false)
                {
                    noMoreBlocksNeeded = false;
                    return false;
                }
            }
            catch(Throwable t)
            {
                noMoreBlocksNeeded = false;
                return false;
            }
        }
        return true;
    }

    /**
     * Sends the next window of requests to the sender: file info for files not yet known,
     * block requests for incomplete files, or the integrity check when nothing is left to request.
     */
    public final synchronized void sendNextRequestWindow(
        long timestamp,
        Random random,
        Association conn) throws IOException
    {
        if (!isApproved())
            return;

        lastIOActivity = timestamp;
        // Integer division means growth needs at least windowSize+1 whole seconds. At size 2, 2999
        // ms gives 2, which is not above 2; 3000 ms gives 3 and raises it to 3.
        if (((int) ((lastIOActivity - lastWindowSizeBump) / 1000)) > windowSize)
            if (windowSize < MAX_WINDOW_SIZE)
            {
                lastWindowSizeBump = lastIOActivity;
                windowSize += 1;
            }

        boolean sentAny = false;
        synchronized(outBytes)
        {
            // outBuf writes into outBytes, so resetting outBytes clears the packet before the
            // header is written.
            outBytes.reset();
            // Header: transfer id, computer id, type 11. Each sub-request that follows is a flags
            // byte, a file index, an int, bytesComplete and percentComplete.
            outBuf.writeShort(transferId.shortValue());
            outBuf.writeInt(computerId);
            outBuf.write(PACKET_TYPE_REQUEST);           // main message type
            
            // Each slot first looks for an empty file slot, unless that scan is cached. If one is
            // found, it requests that file's info and ends the window. Otherwise it takes the
            // first incomplete file from index 0 and requests its next block.
            nextWritableFile:
            for (int order = 0; order <= windowSize; order += 1)
            {
                if (!noMoreNullSlots)
                {
                    for (int i = 0; i < files.length; i += 1)
                    {
                        ScatterableFile sf = files[i];
                        if (sf == null)
                        {
                            // We need to request the sender to send us information about this file
                            outBuf.writeByte(PACKET_FLAG_LAST_IN_WINDOW);          // request flags
                            outBuf.writeInt(i);
                            outBuf.writeInt(0);
                            outBuf.writeLong(bytesComplete);
                            outBuf.writeDouble(percentComplete);
                            sentAny = true;
                            break nextWritableFile;
                        }
                    }
                    // Reached only when no slot is null.
                    noMoreNullSlots = true;
                }
                if (noMoreBlocksNeeded)
                    break nextWritableFile;
                for (int i = 0; i < files.length; i += 1)
                {
                    ScatterableFile sf = files[i];
                    try
                    {
                        // A file whose check throws has its info requested again, and the window
                        // ends there.
                        if (sf.complete(fileHolder, ((checksumsFromSender == null) ? 0 : checksumsFromSender[i])) == false)
                        {
                            // We need to request data if the file is not complete
                            // the last request in the window is sent as a "premium" request
                            boolean premium = (order == windowSize);
                            outBuf.writeByte(premium ? (PACKET_FLAG_SHORT_DATA_HEADER | PACKET_FLAG_LAST_IN_WINDOW) : PACKET_FLAG_SHORT_DATA_HEADER); // Request data blocks - for regular or premium data block request
                            outBuf.writeInt(i);    // file index
                            outBuf.writeInt(sf.nextBlock());
                            outBuf.writeLong(bytesComplete);
                            outBuf.writeDouble(percentComplete);
                            sentAny = true;
                            continue nextWritableFile;
                        }
                    }
                    catch(Throwable t)
                    {
                        // Request the file's info again
                        outBuf.writeByte(PACKET_FLAG_LAST_IN_WINDOW);          // request flags
                        outBuf.writeInt(i);
                        outBuf.writeInt(0);
                        outBuf.writeLong(bytesComplete);
                        outBuf.writeDouble(percentComplete);
                        sentAny = true;
                        break nextWritableFile;
                    }
                }
                // No incomplete file was found, so no more block requests are written in this
                // window.
                noMoreBlocksNeeded = true;
                break nextWritableFile;
            }
            // Any sub-request means the packet is sent. With none, the integrity check goes out
            // instead, unless the sender has already acknowledged completion.
            if (sentAny)
            {
                conn.send(random, outBytes.toByteArray(), 0, outBytes.size());
                return;
            }
            if (completeAcknowledged)
                return;

            outBytes.reset();
            outBuf.writeShort(transferId.shortValue());
            outBuf.writeInt(computerId);
            outBuf.write(PACKET_TYPE_COMPLETE);// main message type - File Transfer: Transfer Complete - Integrity Check
            // The whole-transfer checksum lets the sender verify the received data.
            outBuf.writeLong(checksum());
            conn.send(random, outBytes.toByteArray(), 0, outBytes.size());
            return;
        }
    }

    public synchronized void doTimerLoop(long loopStart, Random random, Association con)
    {
        if (!isComplete())
        {
            // While incomplete and not suspended, silence of INACTIVITY_RETRY_AFTER triggers a
            // resend. The window is halved first (for example 5 to 2, or 1 to 0) and its growth
            // clock restarts. Send errors are swallowed so the loop keeps running.
            if (!activitySuspended)
            {
                if ((loopStart - lastIOActivity) >= INACTIVITY_RETRY_AFTER)
                {
                    // We need to re-request data in case something got screwed up
                    try
                    {
                        if (windowSize > 0)
                            windowSize /= 2;
                        this.lastWindowSizeBump = loopStart;
                        this.sendNextRequestWindow(loopStart, random, con);
                    }
                    catch(Throwable t) { }
                }
            }
            // Runs on every tick while the transfer is incomplete, even when activity is
            // suspended.
            rateMonitor.fallOff(loopStart);                   // Update our rate monitor
        }
        else if (!completeAcknowledged)
        {
            // Complete but not yet acknowledged: the integrity check is resent on each tick until
            // handleComplete sets the flag.
            try
            {
                outBytes.reset();
                outBuf.writeShort(transferId.shortValue());
                outBuf.writeInt(computerId);
                outBuf.write(PACKET_TYPE_COMPLETE);// main message type - File Transfer: Transfer Complete - Integrity Check
                outBuf.writeLong(checksum());
                con.send(random, outBytes.toByteArray(), 0, outBytes.size());
            }
            catch(Throwable t) { }
        }
    }
    
    /**
     * Back to one sub-request per window, with the growth clock restarted from now.
     */
    public final synchronized void resetWindow()
    {
        windowSize = 0;
        lastWindowSizeBump = System.currentTimeMillis();
    }

    public final synchronized void approve(File baseDirectory)
    {
        // Only the first call sets the target, as baseDirectory/baseName; later calls leave it
        // unchanged.
        if (baseFile == null)
            baseFile = new File(baseDirectory, baseName);
    }

    public String baseName() { return baseName; }

    public long totalBytes() { return totalBytes; }
}
