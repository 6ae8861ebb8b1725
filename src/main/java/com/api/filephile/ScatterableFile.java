package com.api.filephile;

import java.io.Externalizable;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.RandomAccessFile;

/**
 * Scatterable, checksummable, resume-able file.
 * 
 * The type of file used by Filephile.  Basically, a container for filephile metadata info, 
 * plus a custom file format that keeps track of download progress of the file, has checksumming, etc.
 */
public final class ScatterableFile implements Comparable<ScatterableFile>, Externalizable
	{
    /**
     * Bump this whenever the format written by writeExternal changes.
     */
    private static final long serialVersionUID = 1L;
    
    /**
     * Data block size for a scatterable file
     */
    public static final int BLOCK_SIZE = 1024;

    // private class properties
    private File filePath;
    /**
     * Null for read-only files, which are never downloaded into.
     */
    private BitArray scatterMap;        // scatter map -- which blocks are here
    /**
     * Each block's bytes are added to checksum only once. This bit records that, so get, put and
     * checksum() never count a block twice.
     */
    private BitArray checksummedBlocks; // checksummed blocks -- saves us from having to checksum numerous times
    private long fileLength;
    private long lastModified;
    private long checksum;
    private int blocks;
    private int nextToRequest;
    private boolean readOnly;
    private boolean complete;
    
    /**
     * Wrapper for Java's random access file.  Saves creating a new one in methods so many times.
     * Holds a one-element cache: the open file of the last scatterable file it was used for.
     */
    public final static class OpenFile
    	{
    	private RandomAccessFile file;
    	private ScatterableFile owner;
    	
    	@Override
    	protected void finalize() throws Throwable
    		{
    		// Close errors are ignored so finalization cannot fail.
    		if (file!=null)
    			try { file.close(); } catch (Throwable t) {}
    		}
    	
    	// only filephile classes within the 'api' shall access
    	protected final RandomAccessFile get(ScatterableFile owner)
    		{
    		// Identity comparison: an equal but distinct ScatterableFile misses the cache.
    		return this.owner==owner
    			? file
    			: null;
    		}
    	
    	// only filephile classes within the 'api' shall access
    	protected final RandomAccessFile put(ScatterableFile owner, RandomAccessFile file)
    		{
    		if (this.owner!=owner)
    			{
    			// close our old one
    			if (this.file!=null) try { this.file.close(); } catch (Throwable t) {}
    			// sub in the new one
    			this.owner = owner;
    			this.file = file;
    			}
    		return file;
    		}
    	}
    
    /**
     * This method reads-in the file scatter map and lastmodified info.
     */
    public synchronized void readExternal(ObjectInput input) throws IOException, ClassNotFoundException
    	{
    	// version number -- not really a File API version!
    	int version = input.read();
    	// The field order here must match writeExternal exactly. read() returns -1 at end of
    	// stream, which lands in default.
    	switch (version)
	    	{
	    	case 1:
	    		filePath = new File(input.readObject().toString());
	    		scatterMap = (BitArray) input.readObject();
	    		checksummedBlocks = (BitArray) input.readObject();
	    		fileLength = input.readLong();
	    		lastModified = input.readLong();
	    		checksum = input.readLong();
	    		blocks = input.readInt();
	    		// Request position and completion are not persisted. Both restart after loading,
	    		// so completion is checked again.
	    		nextToRequest = -1;
	    		readOnly = input.readBoolean();
	    		complete = false;
	    		break;
	    		
			default:
				throw new IOException("Unrecognized version in stream");
	    	}
    	}
    
    /**
     * This method writes the file scatter map and lastModified info.
     */
    public synchronized void writeExternal(ObjectOutput output) throws IOException
    	{
    	// version number -- not really a File API version!
    	output.write(1);
    	
    	// Stored as an absolute path string and rebuilt as a File on read.
    	output.writeObject(filePath.getAbsolutePath());
    	output.writeObject(scatterMap);
    	output.writeObject(checksummedBlocks);
    	output.writeLong(fileLength);
    	output.writeLong(lastModified);
    	output.writeLong(checksum);
    	output.writeInt(blocks);
    	output.writeBoolean(readOnly);
    	}
    
    /**
     * Used for deserialization; the usual constructor is the one with arguments
     */
    public ScatterableFile()
	    {
	    }
    
    /**
     * Constructs or loads a scatterable file
     * If creating new will create file of requested length
     * @param path file to wrap
     * @param length length of the file
     * @param lastModified last modification time of original file.  If negative, we use the file's system date
     * @param readOnlyAccess readonly access attempt
     */
    public ScatterableFile(File path, long length, long lastModified, boolean readOnlyAccess) throws IOException
	    {
	    // set fields necessary for file creation
	    filePath = path;
	    // safety check the length, and if necessary, create the file
	    if (readOnlyAccess)
	    	{
        // Read-only mode ignores the given length and takes the length from the file on disk.
        if (!path.exists()) throw new FileNotFoundException(path.toString());
        else if (path.canRead()==false) throw new InsufficientFilePermissionsException(path.toString());
	      length = path.length();
	    	}
	    else
		    {
		    // Write mode creates the file or resizes it to the requested length before any size
		    // check.
		    RandomAccessFile file = new RandomAccessFile(path, "rw");
		    try { file.setLength(length); }
	    	finally { file.close(); }
		    }
		// 2<<40 is 2^41. Capping at 2^41-1024 keeps the block count at most (2^41-1024)/1024 =
		// 2^31-1, which is Integer.MAX_VALUE, so it fits the int field.
		if (length>((((long)2)<<40)-BLOCK_SIZE))
	    	throw new IOException("File size too large (currently limited to "+(((long)2<<40)-BLOCK_SIZE)+")");
	    		
	    // start block tracking
	    blocks = (int)(length/BLOCK_SIZE);
	    // Round up so a partial last block counts. Example: 2500 bytes gives 2 full blocks plus
	    // 452 bytes, so 3 blocks.
	    if ((long)blocks*BLOCK_SIZE<length)
	    	blocks++;
	    checksum = 0;
	    scatterMap = new BitArray(blocks);
	    checksummedBlocks = new BitArray(blocks);
	    
	    // reset last modified if needed
	    if (lastModified<0) lastModified = this.filePath.lastModified();

	    // start up
	    this.lastModified = lastModified;
	    this.fileLength = length;
	    nextToRequest = -1;
	    this.readOnly = readOnlyAccess;
	    complete = false;
	    }
	
	/**
	 * @return is this file opened read-only
	 */
	public final boolean readOnly()
		{
		return readOnly;
		}

	/**
	 * @return how many blocks are in this file
	 */
	public final int blocks()
		{
		return blocks;
		}

	/**
	 * @return returns if file is complete (checksums equal)
	 * @throws IOException if problem reading file occurs.  Will never throw if file is complete
	 */
	public final synchronized boolean complete(OpenFile open, long listChecksum) throws IOException, ChecksumFailedException
		{
		if (complete) return true;
		else
			{
			// A listChecksum of 0 means "don't verify": a full scatter map alone marks the file
			// complete.
			if (scatterMap.cardinality()>=blocks)
				{
				if (listChecksum==0)
					{
					complete = true;
					return true;
					}
				else
					{
					long fileChecksum = checksum(open);
					if (fileChecksum==listChecksum)
						{
						complete = true;
						return true;
						}
					else
						{
						// delete it (this wipes out ALL blocks in this case)
						scatterMap.clear();
						checksummedBlocks.clear();
						checksum = 0;
						throw new ChecksumFailedException();
						}
					}
				}
			else return false;
			}
		}
	
	
	/**
	 * @return number of complete blocks in this file
	 */
	public final synchronized int completeCount()
		{
		return scatterMap.cardinality();
		}
	
	/**
	 * @return the file this refers to
	 */
	public final File path()
		{
		return filePath;
		}

	/**
	 * Fetches a block of data from this file.  Long / param types used for speed.
	 * @param open open file cache to use
	 * @param block block to get
	 * @param to output byte array
	 * @param offset offset within output-array to put our data at
	 * @return bytes in the block that were read (0 for an empty block)
	 */
	public final synchronized int get(OpenFile open, int block, byte[] to, int offset) throws IOException
		{
		RandomAccessFile raf = open.get(this);
		if (raf==null)
			raf = open.put(this, new RandomAccessFile(filePath, readOnly
				? "r"
				: "rw"
				));
		
		// calculate length of this block
		int blockLength;
		int lastBlock = blocks-1;
		// The last block holds only the remainder. Example: 2500 bytes and lastBlock 2 give
		// 2500-2048 = 452.
		if (block>=lastBlock)
			blockLength = (int)(fileLength-((long)BLOCK_SIZE*(long)lastBlock));
		else
			blockLength = BLOCK_SIZE;
		if (blockLength==0) return 0;
		
		// seek to position and read
		raf.seek(((long)block)*BLOCK_SIZE);
		raf.read(to,offset,blockLength);
		
		// checksum
		if (!checksummedBlocks.get(block))
			{
			checksummedBlocks.set(block,true);
			int max = offset+blockLength;
			for (int i=offset; i < max; i++)
				{
				// Bytes are masked to 0..255 so negative byte values don't lower the sum.
				checksum += to[i] & 0xff;
				}
			}
		return blockLength;
		}

	/**
	 * Puts a block of data into this file
	 * @param open open file cache to use
	 * @param block block to put
	 * @param from byte array
	 * @param offset offset within input-array that our data starts at
	 * @param length amount of bytes to write
	 */
	public final synchronized void put(OpenFile open, int block, byte[] from, int offset, int length) throws IOException
		{
		RandomAccessFile raf = open.get(this);
		if (raf==null)
			raf = open.put(this, new RandomAccessFile(filePath, readOnly
				? "r"
				: "rw"
				));
				
		// seek to position and write
		raf.seek(((long)block)*BLOCK_SIZE);
		raf.write(from,offset,length);
		// The block counts as present once written, whatever length was passed.
		scatterMap.set(block,true);
		if (!checksummedBlocks.get(block))
			{
			checksummedBlocks.set(block,true);
			for (int i=0; i < length; i++)
				{
				checksum += from[i+offset] & 0xff;
				}
			}
		}
	
	/**
	 * Generates a checksum for this file (long will never be 0)
	 * @param open open file cache
	 * @return checksum, never 0
	 */
	public final synchronized long checksum(OpenFile open) throws IOException
		{
		// Sums only blocks not yet counted by get or put. The result is the same byte sum whatever
		// order blocks arrived in.
		byte[] buffer = new byte[BLOCK_SIZE];
		int lastBlock = blocks-1;
		RandomAccessFile raf = open.get(this);
		// The length is refreshed from disk and is added into the returned value.
		fileLength = filePath.length();
		for (int b=0; b < blocks; b++)
			if (!checksummedBlocks.get(b))
				{
				checksummedBlocks.set(b,true);

				if (raf==null)
			    raf = open.put(this, new RandomAccessFile(filePath, "r"));
				if (b<lastBlock)
					{
					raf.seek(b*((long)BLOCK_SIZE));
					raf.read(buffer,0,BLOCK_SIZE);
					for (int i=0; i < BLOCK_SIZE; i++)
						checksum += buffer[i] & 0xff;
					}
				else
					{
					raf.seek(b*((long)BLOCK_SIZE));
					// The last block's size comes from the current on-disk length, not from
					// BLOCK_SIZE.
					int read = (int)(raf.length()-BLOCK_SIZE*((long)lastBlock));
					raf.read(buffer,0,read);
					for (int i=0; i < read; i++)
						checksum += buffer[i] & 0xff;
					}
				}
		// can not be 0
		long listChecksum = checksum+fileLength;
		// 0 is reserved for "no checksum" in complete(), so a zero result is reported as 1.
		return listChecksum==0
			? 1
			: listChecksum;
		}
	
	/**
	 * @return amount of bytes downloaded by this file
	 * 		Only accurate to nearest BLOCK_SIZE
	 */
	public final synchronized long bytesComplete()
		{
		if (fileLength==0) return 0;
		else if (complete) return fileLength;
		else
			{
			// Every present block counts as BLOCK_SIZE, then the last block's shortfall is taken
			// off. Example: 2500 bytes with all 3 blocks gives 3072-(1024-452) = 2500.
			long bytes = scatterMap.cardinality()*((long)BLOCK_SIZE);
			int last = blocks-1;
			if (scatterMap.get(last))
				bytes -= (BLOCK_SIZE-(fileLength - (((long)last)*BLOCK_SIZE)));
			return bytes;
			}
		}
	
	/**
	 * @return next block we want to download, or next block to be gotten for an outbound transfer
	 */
	public final synchronized int nextBlock()
		{
		// Prefer the block right after the last request while it is still missing. Otherwise, or
		// when there is no valid previous request (-1 after construction or load), ask the scatter
		// map.
		if (nextToRequest>=0 && nextToRequest<blocks)
			{
			if (++nextToRequest<blocks && !scatterMap.get(nextToRequest))
				{
				return nextToRequest;
				}
			else return nextToRequest = scatterMap.nextClearBit();
			}
		else return nextToRequest = scatterMap.nextClearBit();
		}
	
	/**
	 * @return length of file
	 */
	public final long length()
		{
		return fileLength;
		}
	
	/**
	 * @return lastModified time on disk
	 */
	public final long lastModified()
		{
		return lastModified;
		}
	
	@Override
	public int hashCode()
		{
		return filePath.hashCode();
		}
	
	@Override
	public boolean equals(Object other)
		{
		if (other==null) return false;
		else if (other instanceof ScatterableFile)
			return this.filePath.equals(((ScatterableFile)other).filePath);
		else return false;
		}
	
	/**
	 * A null argument sorts after this file.
	 */
	public int compareTo(ScatterableFile other)
		{
		if (other==null) return -1;
		else return this.filePath.compareTo(other.filePath);
		}
	}
