package com.api.filephile;

import java.io.Externalizable;
import java.io.File;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.util.ArrayList;
import java.util.Random;

/**
 * Filephile transfer.
 * Holds the files to transfer, the base file chosen to represent the transfer,
 * and the transfer's progress.
 * 
 * All times measured in milliseconds!
 */

public abstract class Transfer implements Comparable<Transfer>, Externalizable
	{
	/**
	 * Bump this whenever the format written by writeExternal changes.
	 */
	private static final long serialVersionUID = 1L;
	
	/**
	 * Transfer init packet (both sides)
	 */
	public static final byte PACKET_TYPE_INIT = 1;

	/**
	 * Send the sending machine a status update packet
	 */
	public static final byte PACKET_TYPE_REMIND = 2;

	/**
	 * Packet data
	 */
	public static final byte PACKET_TYPE_DATA = 10;

	/**
	 * Packet data request
	 */
	public static final byte PACKET_TYPE_REQUEST = 11;

	/**
	 * Transfer complete
	 */
	public static final byte PACKET_TYPE_COMPLETE = 12;

	/**
	 * Transfer cancelled
	 */
	public static final byte PACKET_TYPE_CANCELLED = 20;

	/**
	 * This is a transfer that expects files from a different user
	 */
	public static final byte PACKET_TYPE_WRONG_COMPUTER = 30;

	/**
	 * Chat packet
	 */
	public static final byte PACKET_TYPE_CHAT = 120;

	/**
	 * Chat packet ack
	 */
	public static final byte PACKET_TYPE_CHAT_ACK = 121;

	
	/**
	 * Remind receiver if we are using a short or long data header
	 */
	public static final int PACKET_FLAG_SHORT_DATA_HEADER = 1;
	/**
	 * Remind sender if there is a checksum
	 */
	public static final int PACKET_FLAG_CHECKSUM = 2;
	/**
	 * Set if last in window
	 */
	public static final int PACKET_FLAG_LAST_IN_WINDOW = 4;

	/**
	 * Inactivity for this long will attempt a retry
	 */
	public static final long INACTIVITY_RETRY_AFTER = 2000;
	
	/**
	 * Inactivity for this long means the transfer is stalled
	 */
	public static final long INACTIVITY_STALLED_AFTER = 15000;
	
	// private class properties

	/**
	 * We cancelled for this reason (if not null)
	 */
	private String cancelReason;

	/**
	 * Transfer description
	 */
	protected String description;

	/**
	 * Base file we send
	 */
	protected File baseFile;

	/**
	 * Transfer ID for this transfer
	 */
	protected Short transferId;

	/**
	 * Files to send/receive
	 */
	protected ScatterableFile[] files;

	/**
	 * Open file cache for this transfer
	 */
	protected ScatterableFile.OpenFile fileHolder = new ScatterableFile.OpenFile();

	/**
	 * Rate monitor
	 */
	protected RateMonitor rateMonitor = new RateMonitor();

	/**
	 * Last packet received for this transfer
	 */
	protected long lastIOActivity = 0;

	/**
	 * Last transfer activity
	 */
	protected long lastTransferActivity = 0;

	/**
	 * Number of bytes downloaded in this transfer.  Must never be decreased.
	 */
	protected long bytesComplete;

	/**
	 * Amount of percent in transfer that is complete, used when bytes not good enough
	 */
	protected double percentComplete;

	/**
	 * Computer id for this transfer that controls it
	 */
	protected int computerId;

	/**
	 * If we are loaded and we don't know what computer this corresponds to, we set it here when it connects
	 */
	protected int otherComputerId;
	
	/**
	 * When we clear a resend iterator, or send/receive a packet, suspend activity event until we receive one from other side
	 */
	protected boolean activitySuspended = false;
	
	// is this an outgoing transfer
	private boolean isOutgoing;

	/**
	 * This method reads in the transfer name and the files.
	 */
	public void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
		{
		// version number -- not really a File API version!
		int version = input.read();
		// The field order here must match writeExternal exactly. A read() of -1 at end of stream
		// lands in default.
		switch (version)
	  	{
	  	case 1:
	  		transferId = new Short(input.readShort());
	  		description = (String) input.readObject();
	  		baseFile = (File) input.readObject();
	  		files = (ScatterableFile[]) input.readObject();
	  		cancelReason = (String) input.readObject();
	  		bytesComplete = input.readLong();
	  		percentComplete = input.readDouble();
	  		computerId = input.readInt();
	  		otherComputerId = input.readInt();
	  		isOutgoing = input.readBoolean();
	  		break;
	  		
			default:
				throw new IOException("Unrecognized version in stream");
	  	}
		}
	
  /**
   * This method writes the transfer name and the files.
   */
  public void writeExternal(ObjectOutput output) throws IOException
  	{
  	// version number -- not really a File API version!
  	output.write(1);
  	
  	output.writeShort(transferId.shortValue());
  	output.writeObject(description);
  	output.writeObject(baseFile);
  	output.writeObject(files);
  	output.writeObject(cancelReason);
  	output.writeLong(bytesComplete);
  	output.writeDouble(percentComplete);
  	output.writeInt(computerId);
  	output.writeInt(otherComputerId);
  	output.writeBoolean(isOutgoing);
  	}

	/**
	 * Used by <code>readExternal</code> internally
	 */
	protected Transfer()
		{
		}
	
	/**
	 * New transfer
	 * @param transferId transfer ID
	 * @param computerId computer id
	 * @param baseFile base file, or null until underlying file exists on other side
	 * @param files files to include in transfer
	 * @param isOutgoing is this us outgoing?
	 * @param description description for transfer
	 */
	protected Transfer(Short transferId, int computerId, File baseFile, ArrayList<ScatterableFile> files, boolean isOutgoing, String description)
	  {
	  // The list is copied into an array, so later changes to the caller's list don't affect this
	  // transfer.
	  this();
	  this.transferId = transferId;
  	this.description = description;
  	this.baseFile = baseFile;
  	this.files = new ScatterableFile[files.size()];
  	files.toArray(this.files);
  	this.computerId = computerId;
  	this.isOutgoing = isOutgoing;
	  }
	
	/**
	 * @return transfer name
	 */
	public final String description()
		{
		return description;
		}

	/**
	 * @return computer ID that controls this transfer
	 */
	public final int computerId()
		{
		return computerId;
		}
	
	/**
	 * @return other computer ID that controls this transfer
	 */
	public final int otherComputerId()
		{
		return otherComputerId;
		}
	
	/**
	 * Sets the other computer id that controls this transfer
	 */
	public final void setOtherComputerId(int id)
		{
		otherComputerId = id;
		}
	
	/**
	 * Do we know what computer controls this yet?
	 */
	public final boolean hasOtherComputerId()
		{
		// 0 means the other computer is not known yet.
		return otherComputerId!=0;
		}
	
	/**
	 * Cancel transfer for certain reason
	 * @param reason reason.
	 * Passing NULL uses the reason "Cancelled"
	 */
	public void cancel(String reason)
		{
		// A non-null reason is what marks the transfer cancelled.
		cancelReason = reason==null ? "Cancelled" : reason;
		}
	
	/**
	 * @return if we are cancelled
	 */
	public final boolean isCancelled()
		{
		return cancelReason!=null;
		}
	
	/**
	 * @return the reason we are cancelled
	 */
	public final String cancelReason()
		{
		return cancelReason;
		}
	
	/**
	 * @return the files involved with this transfer
	 */
	public final ScatterableFile[] files()
		{
		return files;
		}
	
	/**
	 * @return are we OUTGOING?
	 */
	public final boolean isOutgoing()
		{
		return isOutgoing;
		}
	
	/**
	 * @return has this transfer been granted (base file known)?
	 */
	public final boolean isApproved()
		{
		return baseFile!=null;
		}
	
	/**
	 * Perform timer loop for this transfer, send out any needed packets, etc.
	 * @param curTime current time
	 * @param random random generator
	 * @param toAssociation association that owns this
	 */
	public abstract void doTimerLoop(long curTime, Random random, Association toAssociation);

	/**
	 * Handles completing this transfer
	 */
	public void handleComplete(long curTime, Random random, Association toAssociation, NetworkSession session) throws IOException
		{
		// Outgoing transfers report totalBytes as sent and incoming ones as received.
		if (isOutgoing) session.sendStatistics(totalBytes(), 0L);
		else session.sendStatistics(0L, totalBytes());
		}
	
	/**
	 * Is this transfer complete?
	 */
	public abstract boolean isComplete();
	
	/**
	 * @return bytes completed and verified in this transfer
	 */
	public final long bytesComplete()
		{
		return bytesComplete;
		}
	
	/**
	 * Will return 100% for completed transfers
	 * @return percent complete (0-1)
	 */
	public final double percentComplete()
		{
		// A complete transfer reports 1.0 even if percentComplete was never updated.
		if (isComplete())
			return 1.0;
		else
			return percentComplete;
		}
		
  /**
   * @return last activity for this transfer
   */
  public final long lastPacketReceived()
  	{
  	return lastIOActivity;
  	}

	/**
	 * @return transfer base name (usually a file base name)
	 */
	public abstract String baseName();
	
	/**
	 * This is interesting for multi-file transfers, can tally the total number of files
	 * involved in this transfer
	 * @return total number of files involved in this transfer
	 */
	public final int totalFiles()
		{
		return files.length;
		}
	
	/**
	 * @return total bytes for this transfer
	 */
	public abstract long totalBytes();
	
	/**
	 * @return base-file for this transfer, or null if not yet known
	 */
	public final File baseFile()
		{
		return baseFile;
		}
	
	/**
	 * @return transfers unique ID
	 */
	public final Short transferId()
		{
		return transferId;
		}
	
	/**
	 * @return transfer rate (bytes/s)
	 */
	public final double rate()
		{
		return rateMonitor.rate();
		}
	
	/**
	 * Can be used to identify this transfer.
	 * Generated by adding up the checksums of the files.
	 * Uses a very fast checksum algorithm on the file data.
	 * @return checksum (never 0 unless there are no files)
	 */
	public final synchronized long checksum() throws IOException
		{
		long listChecksum = 0;
		for (int x=0; x < files.length; x++)
			listChecksum += files[x].checksum(fileHolder) + 1;
		return listChecksum;
		}

	/**
	 * Returns comparison result.  Can handle any kind of null
	 * @param other other file
	 * @return compare to
	 */
	public int compareTo(Transfer other)
		{
		// Transfers with no base file sort first. Otherwise the order is by base file name only,
		// not full path.
		if (other==null) return -1;
		else if (baseFile==null) return other.baseFile==null ? 0 : -1;
		else if (other.baseFile==null) return 1;
		else return baseFile.getName().compareTo(other.baseFile.getName());
		}
	
	@Override
	public boolean equals(Object other)
		{
		if (other==null) return false;
		else if (other instanceof Transfer)
			{
			// Equality is by base file; two unapproved transfers (null base file) compare equal.
			if (baseFile==null) return ((Transfer)other).baseFile==null;
			else return baseFile.equals(((Transfer)other).baseFile);
			}
		else return false;
		}

	@Override
	public int hashCode()
		{
		// Hashes by base file, as equals compares base files; unapproved transfers hash alike.
		return baseFile==null ? 0 : baseFile.hashCode();
		}
	
	/**
	 * Returns if this transfer is valid: the base file exists and, for outgoing
	 * transfers, all of its files exist.
	 * @return does this transfer exist?
	 */
	public final synchronized boolean isValid()
		{
		// An unapproved transfer (no baseFile yet) is not valid. Only outgoing transfers require
		// their files to exist.
		if (baseFile==null || !baseFile.exists()) return false;
		for (int x=0; x < files.length; x++)
			if (files[x]!=null && isOutgoing)
				if (!files[x].path().exists())
					return false;
		return true;
		}
	
	/**
	 * Some activity suspend event, etc., caused us not to receive packets
	 * from the other side for a while, so don't look at us for awhile.
	 */
	public final void setSuspendActivity(boolean isSuspended)
		{
		activitySuspended = isSuspended;
		}
	
	/**
	 * @return activity suspended for this transfer?
	 */
	public final boolean activitySuspended()
		{
		return activitySuspended;
		}
	
	/**
	 * @return is this transfer stalled for more than INACTIVITY_STALLED_AFTER?
	 */
	public final boolean isStalled()
		{
		// lastTransferActivity starts at 0, so a transfer with no recorded activity counts as
		// stalled.
		return System.currentTimeMillis()-lastTransferActivity > INACTIVITY_STALLED_AFTER;
		}
	}
