package com.api.filephile;

import com.api.filephile.event.FilePhileEventQueue;
import com.api.filephile.event.NewVersionAvailableEvent;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

/**
 * Downloads a new version in the background and checks it against a SHA-1 hash.  Posts a NewVersionAvailableEvent on the event queue
 * once the release notes have been read from it, and leaves the new version null if the download fails or the hash doesn't match.
 */
public class NewVersionFetcher extends Thread {

	private final FilePhileEventQueue eventQueue;
	private final URL newVersionUrl;
	private final byte[] sha1Hash;
	/**
	 * These fields are written by the download thread and read by other threads, hence volatile.
	 */
	private volatile String releaseNotes;
	private volatile byte[] newVersion;
	private final int newVersionMajor;
	private final int newVersionMinor;
	private volatile boolean validated;

	/**
	 * @param eventQueue  Queue that receives the NewVersionAvailableEvent.
	 * @param newVersionUrl  Location to the new version.
	 * @param sha1Hash  A Hash we can use to validate the new version.
	 */
	public NewVersionFetcher(final FilePhileEventQueue eventQueue, final URL newVersionUrl, final int newVersionMajor, final int newVersionMinor, final byte[] sha1Hash) {
		super("NewVersionFetcher");
		// As a daemon thread, an unfinished download does not keep the JVM running.
		super.setDaemon(true);
		super.setPriority(Thread.MIN_PRIORITY);
		
		this.eventQueue=eventQueue;
		this.newVersionUrl=newVersionUrl;
		this.sha1Hash=sha1Hash;
		this.releaseNotes="(New version not received yet.)";
		this.newVersionMajor=newVersionMajor;
		this.newVersionMinor=newVersionMinor;
		this.validated=false;
		// The thread starts from the constructor, so every field must be set before this call.
		super.start();
	}


	public void run() {
		try {
			int c;
			byte[] b=new byte[4096];
			ByteArrayOutputStream baos=new ByteArrayOutputStream(131072);
			InputStream is=newVersionUrl.openStream();
			try { while ((c=is.read(b))>0) { baos.write(b, 0, c); } }
			finally { is.close(); }

			newVersion=baos.toByteArray();
			// "SHA" names SHA-1. The whole download is hashed before the zip is opened.
			final MessageDigest md=MessageDigest.getInstance("SHA");
			final byte[] sha1=md.digest(newVersion);
			
			if (!Arrays.equals(sha1, sha1Hash)) {
				newVersion=null;
				return;
			}
			final ZipInputStream zis=new ZipInputStream(new ByteArrayInputStream(newVersion));
			ZipEntry zipEntry;
			while ((zipEntry=zis.getNextEntry())!=null) {
				// The event is posted only when an entry ending in ReleaseNotes.txt exists.
				// Without one, validated stays false.
				if (!zipEntry.getName().endsWith("ReleaseNotes.txt")) { zis.closeEntry(); continue; }
				
				final ByteArrayOutputStream releaseNotesBytes=new ByteArrayOutputStream(131072);
				while ((c=zis.read(b))>0) { releaseNotesBytes.write(b, 0, c); }
				// The notes are decoded with the platform default charset.
				releaseNotes=new String(releaseNotesBytes.toByteArray());
				validated=true;
				eventQueue.enqueue(new NewVersionAvailableEvent(this));
				break;
			}
			
			zis.close();
			
			
		} catch (Throwable t) {
			// Any failure, including a malformed zip, clears newVersion.
			t.printStackTrace();
			newVersion=null;
		}
	}
	
	
	public final byte[] newVersion() {
		return newVersion;
	}
	
	public final byte[] newVersionSha1() {
		return sha1Hash;
	}
	
	public final int newVersionMajor() {
		return newVersionMajor;
	}
	
	public final int newVersionMinor() {
		return newVersionMinor;
	}

	public final boolean isValidated() {
		return validated;
	}
	
	public final String releaseNotes() {
		return releaseNotes;
	}
	
}
