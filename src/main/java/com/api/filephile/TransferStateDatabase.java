package com.api.filephile;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

/**
 * Class that saves and loads transfer states.
 * 
 * Person using the library can, of course, read and write Transfer state, but here is a
 * simple mechanism for reading, writing, and cleaning out old unused transfer files as necessary.
 */
public final class TransferStateDatabase
	{
	/**
	 * After this amount of time, we delete the transfer file if it is not seen
	 */
	private static final long STALE_FILE_CUTOFF = 1000l*60l*60l*24l*30l;
	
	/**
	 * Save path for application
	 */
	private final File path;
	
	/**
	 * @param saveDirectory directory to save/load transfer states to
	 */
	public TransferStateDatabase(File saveDirectory)
		{
		path = saveDirectory;
		if (!saveDirectory.exists())
			saveDirectory.mkdirs();
		}

	/**
	 * Saves transfer-states for the specified associations.
	 * Shared files with multiple users will be written multiple times, so saving should be done
	 * for ALL associations that share transfers (presumably all associations).
	 * @param associations associations to write out transfers (all user transfers in association will be written)
	 * @param clearRemovedFiles remove stale files which we did not write in this call.
	 * 		We must NOT do this when writing out data for a single association!
	 */
	public final synchronized void saveTransfers(Collection<Association> associations, boolean clearRemovedFiles) throws IOException
		{
		// set of files we have written out
		HashSet<File> filesWritten = new HashSet<File>(32,0.75f);
		// write out transfers
		Iterator<Association> it = associations.iterator();
		while (it.hasNext())
			{
			Association a = it.next();
			// Each association's file is rewritten whole with its current transfer list.
			ArrayList<Transfer> list = a.transfers();
			// make safe filename for this association
			File outputFile = new File(path, a.withName().replace(File.separatorChar,'~')+".transfers");
			filesWritten.add(outputFile);
			ObjectOutputStream outStream = new ObjectOutputStream(new BufferedOutputStream(new FileOutputStream(outputFile),4096));
			try
				{
				// write out transfers
				Iterator<Transfer> transferIterator = list.iterator();
				while (transferIterator.hasNext())
					outStream.writeObject(transferIterator.next());
				}
			finally
				{
				// close file
				outStream.close();
				}
			}
		// remove stale transfer files
		if (clearRemovedFiles)
			{
			// A file is deleted only if it is a .transfers file, was not written in this call, and
			// was last modified over 30 days ago.
			File[] filesInDirectory = path.listFiles();
			long currentTime = System.currentTimeMillis();
			for (int x=0; x < filesInDirectory.length; x++)
				{
				// must be file
				if (filesInDirectory[x].isFile() && filesInDirectory[x].getName().endsWith(".transfers"))
					{
					// not in files we just wrote, and other conditions are met?
					if (!filesWritten.contains(filesInDirectory[x]) && currentTime-filesInDirectory[x].lastModified() > STALE_FILE_CUTOFF)
						filesInDirectory[x].delete();
					}
				}
			}
		}
	
	/**
	 * Reads out transfer states.  Can load transfer states' files when we ONLY have a bit of
	 * configuration information (specifically, ID, with name, and save on/off flag).
	 * @param associations associations to load transfers for
	 * @return list of transfers that are no longer on this system
	 */
	public final synchronized List<Transfer> loadTransfers(Collection<Association> associations)
		{
		ArrayList<Transfer> failedTransfers = new ArrayList<Transfer>(4);
		Iterator<Association> it = associations.iterator();
		while (it.hasNext())
			{
			Association a = it.next();
			// make safe filename for this association
			File inputFile = new File(path, a.withName().replace(File.separatorChar,'~')+".transfers");
			ArrayList<Transfer> transfers = new ArrayList<Transfer>(8);
			if (inputFile.exists() && inputFile.canRead())
				{
				// read in transfers
				try
					{
					ObjectInputStream inStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(inputFile),4096));
					try
						{
						// The file is a bare run of Transfer objects with no count, so reading
						// ends on EOFException.
						while (true)
							{
							// Any other error ends reading this file. Transfers already read are
							// still added below.
							Transfer transfer = (Transfer) inStream.readObject();
							// check that files still exist
							if (transfer.isValid())
								transfers.add(transfer);
							else
								failedTransfers.add(transfer);
							}
						}
					catch (EOFException e)
						{
						}
					finally
						{
						inStream.close();
						}
					}
				catch (Throwable t)
					{
					}
				}
			// add transfers to the association it ends up in
			if (transfers.size()>0)
				a.addTransfers(transfers);
			}
		// return the transfers that failed validation
		return failedTransfers;
		}
	
	/**
	 * Reads out transfer states.  Can load transfer states' files when we ONLY have a bit of
	 * configuration information (specifically, ID, with name, and save on/off flag).
	 * @param association association to load transfers for
	 * @return list of transfers that are no longer on this system
	 */
	public final synchronized List<Transfer> loadTransfers(Association association)
		{
		ArrayList<Transfer> failedTransfers = new ArrayList<Transfer>(4);
		// make safe filename for this association
		File inputFile = new File(path, association.withName().replace(File.separatorChar,'~')+".transfers");
		ArrayList<Transfer> transfers = new ArrayList<Transfer>(8);
		if (inputFile.exists() && inputFile.canRead())
			{
			// read in transfers
			try
				{
				ObjectInputStream inStream = new ObjectInputStream(new BufferedInputStream(new FileInputStream(inputFile),4096));
				try
					{
					while (true)
						{
						// The file is a bare run of Transfer objects with no count, so reading
						// ends on EOFException. Any other error ends reading, but transfers
						// already read are still added.
						Transfer transfer = (Transfer) inStream.readObject();
						// check that files still exist
						if (transfer.isValid())
							transfers.add(transfer);
						else
							failedTransfers.add(transfer);
						}
					}
				catch (EOFException e)
					{
					}
				finally
					{
					inStream.close();
					}
				}
			catch (Throwable t)
				{
				}
			}
		// add transfers to the association it ends up in
		if (transfers.size()>0)
			association.addTransfers(transfers);
		// return the transfers that failed validation
		return failedTransfers;
		}

	/**
	 * @return the path the state database is using to store data
	 */
	public final File path()
		{
		return path;
		}
	}
