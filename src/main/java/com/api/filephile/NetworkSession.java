/*
 * Runs a daemon thread that keeps a UDP session with a master server. It logs in by sending a
 * Diffie-Hellman public value sealed under the password's MD5, then exchanges CRC-checked AES/CBC
 * messages under the key agreed with master's public value, and keeps the session alive with
 * pings. Master's replies build and update the shared associations map. Spare UDP endpoints with
 * random link IDs are announced to master and handed out when a peer-to-peer link is set up,
 * either on master's connecting notice or through initiateConnection. Methods called from other
 * threads queue requests or send single encrypted messages, and results reach the program as
 * events on the instance's event queue.
 */
package com.api.filephile;

import com.api.filephile.event.AssociationEvent;
import com.api.filephile.event.AssociationFailedEvent;
import com.api.filephile.event.AssociationsUpdatedEvent;
import com.api.filephile.event.DissociationEvent;
import com.api.filephile.event.EstablishingPeerToPeerConnectionEvent;
import com.api.filephile.event.FatalUnexpectedExceptionEvent;
import com.api.filephile.event.LoadedTransfersNotValidEvent;
import com.api.filephile.event.MasterConnectionClosedEvent;
import com.api.filephile.event.MasterConnectionEstablishedEvent;
import com.api.filephile.event.MasterConnectionWasLoggedInFromAnotherComputerEvent;
import com.api.filephile.event.OneSecondTimerEvent;
import com.api.filephile.event.UserStatusChangeEvent;
import com.api.filephile.event.WarningUnexpectedExceptionEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.PortUnreachableException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.StringTokenizer;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Starts itself from the constructor, so a new instance is already running its loop; close() or a
 * fatal start-up failure ends it.
 */
public class NetworkSession extends Thread
{
	/**
	 * Milliseconds; while logged in, the loop sends a 9-byte ping once nothing has been sent to
	 * master for this long.
	 */
	public static final long MASTER_PING_FREQUENCY = 15000L;
	/**
	 * Milliseconds with no accepted datagram from master before the session closes with TIMEOUT.
	 * It is also the age at which a reserved endpoint is dropped, and the re-announce interval for
	 * registered spare endpoints.
	 */
	public static final long MASTER_TIMEOUT = 35000L;
	// the master's host, port and public value Y (decimal) may be given as system properties
	public static final String MASTER_HOST = System.getProperty("filephile.masterHost", "master.filephile.net");
	/**
	 * Integer.getInteger falls back to 8080 when the filephile.masterPort property is missing or
	 * not a number.
	 */
	public static final int MASTER_PORT = Integer.getInteger("filephile.masterPort", 8080).intValue();
	/**
	 * Used for every encrypted message to and from master, and also, with the password-derived
	 * key, for the public value inside the login message.
	 */
	public static final String MASTER_CIPHER = "AES/CBC/PKCS5Padding";
	/**
	 * Master's public value wrapped as a PublicKey; the constructor agrees it with masterKeyPair's
	 * private half to derive masterKey.
	 */
	public static final PublicKey MASTER_PUBLIC_KEY = DiffieHellman.clothePublicKey(
		new BigInteger(System.getProperty("filephile.masterPublicKey", "86246751028186942359636002889726089799360289912675949921704641005169515029003542124602386030941889377333971990256377267478514206760678132864658069574810868910223036317943530467249191270622945619979011700876859695819744965748185749650643633578352386261099996193823251994601103906901290173521966257927714976205")));
	/**
	 * Sent as CLIENT_LOGIN_MASTER_KEY_ID in every login message.
	 */
	public static final int MASTER_PUBLIC_KEY_ID = 1;
	/**
	 * Size in bytes of the master socket's buffers and of the receive packet, so longer datagrams
	 * are cut off. It is also passed as the first size limit whenever a master message is parsed.
	 */
	public static final int FIELD_SIZE_SANITY_CHECK = 8194;
	/**
	 * Passed as the second size limit to Message.fromStream and DictionaryMessage.fromByteArray
	 * for every parsed master message.
	 */
	public static final int MESSAGE_SIZE_SANITY_CHECK = 128;
	
	/**
	 * A single shared event instance, enqueued once a second by the loop instead of a new object
	 * each time.
	 */
	private static final OneSecondTimerEvent OSTE = new OneSecondTimerEvent();
	
	/**
	 * Static, so it is shared by every session in the process; each userSearch call takes the next
	 * value, and master returns it with the results so listeners can match them to their query.
	 */
	private static final AtomicInteger userSearchTokenCounter = new AtomicInteger();
	
	private final FilePhile instance;
	private final TransferStateDatabase transferStateDatabase;
	/**
	 * The name and password are the login credentials; the loop only talks to master while both
	 * are non-null.
	 */
	private String name;
	private String password;
	/**
	 * Keyed by the lowercased user name so lookups ignore case. Its monitor guards the map and
	 * also associationGraveyard.
	 */
	private final TreeMap<String, Association> associations;
	/**
	 * Names waiting for a MASTER_ASSOCIATE_RESULT, mapped to the grant bits to request. They are
	 * resent every second until a result removes them, so a request made while logged out goes out
	 * after login.
	 */
	private final HashMap<String, Integer> requestedAssociations;
	/**
	 * User IDs waiting for a MASTER_DISSOCIATE_RESULT; they are resent every second in the same
	 * way.
	 */
	private final HashSet<Long> requestedDissociations;
	/**
	 * Names dissociated in this session, spelled as master sent them. A MASTER_USER_CONNECTING
	 * notice for a buried name with no association is ignored, and a successful associate result
	 * unburies the name.
	 */
	private final HashSet<String> associationGraveyard;
	/**
	 * Spare peer sockets not yet bound to a user; each pass tops the list up to two. Its monitor
	 * also guards reservedEndpoints and usedLinkIds.
	 */
	private final LinkedList<EndpointRecord> availableEndpoints;
	/**
	 * Endpoints taken by initiateConnection, keyed by the peer's user ID. At most 8 are kept, and
	 * any older than MASTER_TIMEOUT are dropped each pass.
	 */
	private final HashMap<Long, EndpointRecord> reservedEndpoints;
	/**
	 * Link IDs in use, each mapped weakly to its socket; once the socket is garbage-collected the
	 * ID is purged and can be chosen again.
	 */
	private final HashMap<Integer, WeakReference<DatagramSocket>> usedLinkIds;	
	/**
	 * Weak references, so a listener that nothing else holds is removed the next time results are
	 * delivered.
	 */
	private final LinkedList<WeakReference<UserSearchListener>> userSearchListeners;
	/**
	 * For master only: the public half goes into every login and the private half derived
	 * masterKey.
	 */
	private final KeyPair masterKeyPair;
	/**
	 * One pair serves every peer. Its public half goes into each CLIENT_CONNECT, and its private
	 * half agrees a key with each peer's public value.
	 */
	private final KeyPair peerKeyPair;
	/**
	 * Fixed for the object's lifetime and reused across logins; it encrypts and checks every
	 * message after login.
	 */
	private SecretKeySpec masterKey;
	/**
	 * Carries all master traffic; peer links use the separate endpoint sockets.
	 */
	private DatagramSocket socket;
	/**
	 * Resolved once at the start of run, retrying every ten seconds until it succeeds.
	 */
	private InetSocketAddress masterSocketAddress;
	private RateMonitor systemIncomingRateMonitor;
	private RateMonitor systemOutgoingRateMonitor;
	/**
	 * Stays -1 until MASTER_LOGIN_SUCCESSFUL supplies this client's user ID.
	 */
	private long myUserId;
	/**
	 * Together with lastReceive, these times of the last send to and accepted receive from master
	 * drive the ping and timeout checks.
	 */
	private long lastSend;
	private long lastReceive;
	/**
	 * Nonzero only while logged in. The same zero value in a packet header marks unencrypted
	 * traffic from master and the login message.
	 */
	private long sessionId;
	/**
	 * Time of the last enumeration record; a new enumeration request waits until more than 5
	 * seconds have passed since it.
	 */
	private long lastAssociationEnumeration;
	private int desiredPortRangeStart;
	private int desiredPortRangeEnd;
	/**
	 * The total association count master reported during enumeration; while it exceeds the local
	 * count, the loop asks for the list again.
	 */
	private int associationCountFromServer;
	/**
	 * The last error from MasterErrors; while MasterErrors.isFatal holds for it, no login is
	 * attempted until tryAgain or setCredentials resets it.
	 */
	private volatile short error;
	private volatile boolean online;
	private volatile boolean running;
	
	/**
	 * Generates both key pairs, derives masterKey, binds the master socket and starts the thread;
	 * the process exits if the key agreement fails. A desiredPortRangeStart of 0 or less skips the
	 * range and binds any free port.
	 */
	public NetworkSession(FilePhile instance, TransferStateDatabase transferStateDatabase, int desiredPortRangeStart, int desiredPortRangeEnd)
		throws SocketException, SecurityException
	{
		super("MasterConnector");
		
		super.setDaemon(true);
		
		this.instance = instance;
		this.transferStateDatabase = transferStateDatabase;
		this.name = null;
		this.password = null;
		this.associations = new TreeMap<String, Association>();
		this.requestedAssociations = new HashMap<String, Integer>(8, 0.875f);
		this.requestedDissociations = new HashSet<Long>(8, 0.875f);
		this.associationGraveyard = new HashSet<String>(8, 0.875f);
		this.availableEndpoints = new LinkedList<EndpointRecord>();
		this.reservedEndpoints = new HashMap<Long, EndpointRecord>(8, 0.8f);
		this.usedLinkIds = new HashMap<Integer, WeakReference<DatagramSocket>>(8, 0.8f);
		this.userSearchListeners = new LinkedList<WeakReference<UserSearchListener>>();
		
		SecureRandom secureRandom = new SecureRandom();
		secureRandom.nextInt();	// seeds itself first, so that the seed below adds to its entropy and doesn't replace it
		secureRandom.setSeed(System.currentTimeMillis() ^ Runtime.getRuntime().freeMemory() ^ ((long)instance.eventQueue().hashCode() << 32));
		
		// Two separate pairs are generated, so master's key agreement and the peer agreements
		// never share a private key.
		masterKeyPair = DiffieHellman.generate(secureRandom);
		peerKeyPair = DiffieHellman.generate(secureRandom);
		
		// The agreement runs only once; every later session with master reuses the key from here.
		try { masterKey = DiffieHellman.agree(MASTER_PUBLIC_KEY, masterKeyPair.getPrivate()); }
		catch (InvalidKeyException caught)
		{
			System.out.println("*** FilePhile fatal error: unable to execute key pre-agreement with master");
			System.out.println("*** " + caught.getClass().getName() + ": " + caught.getMessage());
			// Ends the whole process, not just this session.
			System.exit(-1);
			
			return;
		}
		
		// try first in the user-specified port range, if any...
		socket = null;
		
		if (desiredPortRangeStart > 0)
		{
			// Ports are tried upward, with desiredPortRangeEnd included, and the first that binds
			// wins; for example, with a range of 5000 to 5002 and 5000 taken, the socket binds
			// 5001.
			for (int i = desiredPortRangeStart; i <= desiredPortRangeEnd; ++i)
			{
				// Ports already marked as in use are skipped without a bind attempt.
				if (WrapperedDatagramSocket.portInUse(i) == false)
				{
					try
					{
						socket = new WrapperedDatagramSocket(i);	// will throw SocketException if port not available
						
						break;
					}
					catch (SocketException caught) { socket = null; }	// try next available port...
				}
			}
		}
		
		if (socket == null)	// try a random port, not that this should ever fail...
			socket = new WrapperedDatagramSocket();
		
		socket.setSoTimeout(1000);	// receive() returns at least once a second
		// Matches the receive packet size that run uses.
		socket.setReceiveBufferSize(FIELD_SIZE_SANITY_CHECK);
		socket.setSendBufferSize(FIELD_SIZE_SANITY_CHECK);
		socket.setTrafficClass(4);	// high reliability
		
		this.systemIncomingRateMonitor = new RateMonitor();
		this.systemOutgoingRateMonitor = new RateMonitor();
			
		this.myUserId = -1;
		this.lastSend = 0;
		this.lastReceive = 0;
		this.sessionId = 0;
		this.lastAssociationEnumeration = 0;
		this.desiredPortRangeStart = desiredPortRangeStart;
		this.desiredPortRangeEnd = desiredPortRangeEnd;
		this.associationCountFromServer = 0;
		this.error = MasterErrors.NONE;
		// Starts online and running but with no session; login begins on the first pass once
		// credentials exist.
		this.online = true;
		this.running = true;
		
		super.start();
	}
	
	@Override
	protected void finalize() throws Throwable { close(); }
	
	/**
	 * Stops the loop and, if logged in, sends CLIENT_LOGOUT and then sleeps half a second while
	 * holding this object's monitor. Run closes its sockets only inside synchronized(this), so
	 * they stay open until the log-out has been sent.
	 */
	public final synchronized void close()
	{
		running = false;
		
		// Cuts short any sleep in the loop; a blocked receive still returns within its one-second
		// timeout.
		super.interrupt();
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_LOGOUT);
			
			try
			{
				// Fresh cipher, CRC and buffers keep this caller's thread off the loop's own
				// reused buffers.
				send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray());
				
				Thread.yield();
				
				// Every failure is swallowed, so close always returns normally.
				Thread.sleep(500);
			}
			catch (Throwable caught) {}
		}
	}
	
	/**
	 * Going offline makes the next pass log out; the interrupt ends any sleep so that pass comes
	 * sooner.
	 */
	public final void setOnline(boolean flag)
	{
		this.online = flag;
		
		super.interrupt();
	}
	
	public final boolean online() { return online; }
	
	/**
	 * When not logged in, tryAgain clears any error so the new credentials get a login attempt.
	 * When already logged in, the session continues under the earlier login.
	 */
	public final void setCredentials(String name, String password)
	{
		this.name = name;
		this.password = password;
		
		if (loggedIn() == false)
			tryAgain();
	}
	
	public final String name() { return name; }
	
	public final String password() { return password; }
	
	public final boolean loggedIn() { return sessionId != 0; }
	
	public final short error() { return error; }
	
	/**
	 * Clears the error, including a fatal one, so the loop resumes login attempts; the interrupt
	 * wakes it from any sleep.
	 */
	public final void tryAgain()
	{
		error = MasterErrors.NONE;
		
		super.interrupt();
	}
	
	public final long sessionId() { return sessionId; }
	
	/**
	 * Returns a new list ordered by lowercased name, following TreeMap order. Later changes to the
	 * map don't show in it, though it holds the same Association objects.
	 */
	public final ArrayList<Association> associations()
	{
		ArrayList<Association> list = new ArrayList<Association>(associations.size() + 1);
		
		synchronized (associations) { list.addAll(associations.values()); }
		
		return list;
	}
	
	/**
	 * Lowercases the name to match the map keys; a null name throws NullPointerException.
	 */
	public final Association getAssociation(String withName)
	{
		synchronized (associations) { return associations.get(withName.toLowerCase()); }
	}
	
	/**
	 * Sends only while logged in, otherwise the figures are dropped; send failures are ignored.
	 */
	public final void sendStatistics(long bytesSent, long bytesReceived)
	{
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_STATISTICS);
			message.put(MasterMessageFields.CLIENT_STATISTICS_SENT, bytesSent);
			message.put(MasterMessageFields.CLIENT_STATISTICS_RECEIVED, bytesReceived);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	/**
	 * Records the request before sending, so even when logged out or when this datagram is lost,
	 * the loop resends it every second until master answers. Asking again for the same name
	 * replaces its grant bits.
	 */
	public final void associate(String withName, int grantBits)
	{
		synchronized (requestedAssociations) { requestedAssociations.put(withName, new Integer(grantBits)); }
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_ASSOCIATE);
			message.put(MasterMessageFields.CLIENT_ASSOCIATE_WITH_NAME, withName);
			message.put(MasterMessageFields.CLIENT_ASSOCIATE_WITH_FLAGS, grantBits);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	/**
	 * Only tells master; the local Association's flags are not changed here, and nothing is sent
	 * while logged out.
	 */
	public final void _setAssociationFlags(Association association, int flags)
	{
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_ASSOCIATE_UPDATEFLAGS);
			message.put(MasterMessageFields.CLIENT_ASSOCIATE_UPDATEFLAGS_WITH_NAME, association.withName());
			message.put(MasterMessageFields.CLIENT_ASSOCIATE_UPDATEFLAGS_FLAGS, flags);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	/**
	 * Sent once with no retry; it is dropped while logged out and on failure.
	 */
	public final void invite(String to)
	{
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_USER_INVITE);
			message.put(MasterMessageFields.CLIENT_USER_INVITE_EMAIL, to);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	/**
	 * Like associate: the ID is kept and resent every second until a MASTER_DISSOCIATE_RESULT for
	 * it arrives.
	 */
	public final void dissociate(long userId)
	{
		synchronized (requestedDissociations) { requestedDissociations.add(new Long(userId)); }
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_DISSOCIATE);
			message.put(MasterMessageFields.CLIENT_DISSOCIATE_WITH_USER_ID, userId);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	/**
	 * Resolves master's address, then loops. Each pass maintains spare endpoints, waits up to a
	 * second for one datagram, handles it, logs in or keeps the session alive, and does the
	 * once-a-second work. The buffers, ciphers, CRC and random below belong to this thread and are
	 * reused on every pass. When running turns false, the loop closes the master socket and every
	 * spare or reserved endpoint.
	 */
	@Override
	public void run()
	{
		// Reused for every outgoing encrypted message and for endpoint announcements.
		byte[] outBuffer = new byte[2048];
		byte[] ivBuffer = new byte[16];								// IV for encrypt/decrypt is always 16 bytes
		// Scratch space that rebuilds the 16-byte IV of inbound messages and also builds the
		// 9-byte keep-alive packets.
		byte[] rndBuffer = new byte[16];
		DatagramPacket datagram = new DatagramPacket(new byte[FIELD_SIZE_SANITY_CHECK], FIELD_SIZE_SANITY_CHECK);
		Message message = new Message();											// re-used
		Message inbound = new Message();
		CRC32 crc32 = new CRC32();
		// SecureRandom supplies the login salt, the send IVs and the link IDs.
		Random random = new SecureRandom();
		Cipher outboundCipher, inboundCipher;
		
		try
		{
			// Two ciphers, so sending a reply while an inbound datagram is being handled never
			// reinitialises the cipher used for decryption.
			outboundCipher = Cipher.getInstance(MASTER_CIPHER);
			inboundCipher = Cipher.getInstance(MASTER_CIPHER);
		}
		catch (Throwable caught)
		{
			System.out.println("*** FilePhile fatal error: missing or insufficient cryptographic extensions");
			System.out.println("*** " + caught.getClass().getName() + ": " + caught.getMessage());
			System.exit(-1);
			
			return;
		}
		
		// Retries name resolution every ten seconds until it succeeds or close() is called.
		while ((masterSocketAddress == null) && (running == true))
		{
			try { masterSocketAddress = new InetSocketAddress(InetAddress.getByName(MASTER_HOST), MASTER_PORT); }
			catch (Throwable caught) { try { Thread.sleep(10 * 1000L); } catch (Throwable caught2) {} }
		}
		
		long longWait;
		
		try
		{
			// The one-second timeout also serves as the sleep after receive errors and as the unit
			// of the stall check.
			longWait = socket.getSoTimeout();
			
			if (longWait <= 0) throw new IOException("Set of socket SO_TIMEOUT was unsuccessful.");
		}
		catch (Throwable caught)
		{
			instance.eventQueue().enqueue(new FatalUnexpectedExceptionEvent(caught, "NetworkSession: socket.getSoTimeout() at start of run()"));
			
			running = false;
			
			return;
		}
		
		// lastOneSecondTimer and lastFlushTimer pace the once-a-second work and the configuration
		// flush.
		long lastOneSecondTimer = System.currentTimeMillis();
		long lastFlushTimer = lastOneSecondTimer;
		
		while (running == true)
		{
			try
			{
				long iterationStart = System.currentTimeMillis();
				boolean received;
				
				// reap old link structures and periodically open new ones...
				synchronized (availableEndpoints)
				{
					while (reservedEndpoints.size() > 8)	// keep at most 8 reserved endpoints, dropping the oldest
					{
						// Because the comparison is <=, a tie goes to the last entry met; since
						// the map holds more than 8 entries, a key is always found.
						long oldestTime = Long.MAX_VALUE;
						Long oldestKey = null;
						
						for (Map.Entry<Long, EndpointRecord> entry : reservedEndpoints.entrySet())
						{
							if (entry.getValue().reserveTime <= oldestTime)
							{
								oldestTime = entry.getValue().reserveTime;
								oldestKey = entry.getKey();
							}
						}
						
						if (oldestKey == null) break;
						
						reservedEndpoints.remove(oldestKey);
					}
					
					// Drops reservations older than MASTER_TIMEOUT; for example, one taken at
					// 10000 ms is removed by the first pass starting after 45000 ms.
					for (Iterator<EndpointRecord> iterator = reservedEndpoints.values().iterator(); iterator.hasNext();)
						if ((iterationStart - iterator.next().reserveTime) > MASTER_TIMEOUT)
							iterator.remove();
					
					// Frees link IDs whose sockets have been collected, so the ID check below
					// doesn't keep them forever.
					for (Iterator<WeakReference<DatagramSocket>> iterator = usedLinkIds.values().iterator(); iterator.hasNext();)
						if (iterator.next().get() == null)
							iterator.remove();
					
					// Tops the spares up to two. Each new spare gets a random link ID that is
					// nonzero and not already in usedLinkIds.
					while (availableEndpoints.size() < 2)
					{
						Integer linkId;
						
						do { linkId = new Integer(random.nextInt()); }
						while ((linkId.intValue() == 0) || (usedLinkIds.containsKey(linkId) == true));
						
						EndpointRecord registrant = new EndpointRecord();				
						registrant.socket = null;
						
						// Uses the same port-range search as the constructor, falling back to any
						// free port.
						if (desiredPortRangeStart > 0)
						{
							for (int i = desiredPortRangeStart; i <= desiredPortRangeEnd; ++i)
							{
								if (WrapperedDatagramSocket.portInUse(i) == false)
								{
									try
									{
										registrant.socket = new WrapperedDatagramSocket(i);	// will throw SocketException if port not available
										
										break;
									}
									catch (Throwable caught) {}	// try next available port...
								}
							}
						}
						
						if (registrant.socket == null)	// try a random port, not that this should ever fail...
							registrant.socket = new WrapperedDatagramSocket();
						
						try
						{
							registrant.socket.setSendBufferSize(256 * 128);	// 32K
							registrant.socket.setReceiveBufferSize(256 * 128);	// 32K
							registrant.socket.setTrafficClass(0x08);	// max throughput
						}
						catch (Throwable thrown) {}	// not every platform supports these options
						
						// A lastTickle of 0 makes the first announcement due at once; registered
						// stays false until master sends MASTER_ENDPOINT_REGISTERED for this ID.
						registrant.linkId = linkId;
						registrant.lastTickle = 0;
						registrant.reserveTime = 0;
						registrant.registered = false;
						
						availableEndpoints.addLast(registrant);
						// A weak reference, so the ID stays taken only as long as its socket is
						// reachable.
						usedLinkIds.put(linkId, new WeakReference<DatagramSocket>(registrant.socket));
					}
					
					// announce each endpoint's link ID to master: unregistered ones every second, registered ones every MASTER_TIMEOUT
					if (sessionId != 0)
					{
						for (EndpointRecord registrant : availableEndpoints)
						{
							// For example, an unregistered endpoint announced at 20000 ms is due
							// again after 21000 ms; once registered, it is due after 55000 ms.
							if ((iterationStart - registrant.lastTickle) > (registrant.registered ? MASTER_TIMEOUT : 1000))
							{
								int linkId = registrant.linkId;
								
								// The 12-byte unencrypted announcement is the big-endian session
								// ID followed by the big-endian link ID, sent from the endpoint's
								// own socket so it leaves from that endpoint's port.
								outBuffer[0] = (byte)((sessionId >> 56) & 0xFF);
								outBuffer[1] = (byte)((sessionId >> 48) & 0xFF);
								outBuffer[2] = (byte)((sessionId >> 40) & 0xFF);
								outBuffer[3] = (byte)((sessionId >> 32) & 0xFF);
								outBuffer[4] = (byte)((sessionId >> 24) & 0xFF);
								outBuffer[5] = (byte)((sessionId >> 16) & 0xFF);
								outBuffer[6] = (byte)((sessionId >>  8) & 0xFF);
								outBuffer[7] = (byte)((sessionId >>  0) & 0xFF);
								outBuffer[8] = (byte)((linkId >> 24) & 0xFF);
								outBuffer[9] = (byte)((linkId >> 16) & 0xFF);
								outBuffer[10] = (byte)((linkId >>  8) & 0xFF);
								outBuffer[11] = (byte)((linkId >>  0) & 0xFF);
								
								DatagramPacket tickle = new DatagramPacket(outBuffer, 12);
								tickle.setSocketAddress(masterSocketAddress);
								
								registrant.socket.send(tickle);
								
								registrant.lastTickle = iterationStart;
							}
						}
					}
					
					received = false;
				}
				
				try
				{
					// The length is reset before each receive because receive shrinks it to the
					// previous packet's size.
					datagram.setLength(FIELD_SIZE_SANITY_CHECK);
					
					// Blocks at most one second; a timeout just falls through so the rest of the
					// pass still runs.
					socket.receive(datagram);
					
					received = true;
				}
				catch (PortUnreachableException caught) { try { Thread.sleep(longWait); } catch (Throwable caught2) {} }
				catch (SocketTimeoutException caught) {}
				catch (Throwable caught)
				{
					// Reported as a warning, then the pass pauses for one socket timeout so a
					// persistent failure doesn't spin.
					instance.eventQueue().enqueue(new WarningUnexpectedExceptionEvent(caught, "NetworkSession: socket.receive()"));
					
					try { Thread.sleep(longWait); } catch (Throwable caught2) {}
				}
				
				long now = System.currentTimeMillis();
				
				// the loop stalled for more than three socket timeouts (e.g. the machine slept): drop the session
				if (now - iterationStart > longWait * 3)
				{
					// Saves configuration, resets every association's link and discards anything
					// just received before closing the session; the next pass logs in afresh.
					instance.flushConfig();
					
					synchronized (associations)
					{
						for (Association association : associations.values())
							association.resetLink();
						
						received = false;
					}
					
					closeSession(MasterErrors.NORMAL_CLOSE);
				}
				
				// Talking to master requires credentials, a non-fatal error, and online set; if
				// any of these fails, the else branch logs out.
				if ((name != null) && (password != null) && (MasterErrors.isFatal(error) == false) && (online == true))
				{
					if (received == true)
					{
						byte[] data = datagram.getData();
						int length = datagram.getLength();
						int offset = datagram.getOffset();
					
						// Datagrams shorter than 8 bytes are ignored.
						if (length >= 8)
						{
							// get the sender session ID from the packet
							long senderSessionId = ((data[offset + 0] & 0xFFL) << 56) | ((data[offset + 1] & 0xFFL) << 48) |
												((data[offset + 2] & 0xFFL) << 40) | ((data[offset + 3] & 0xFFL) << 32) |
												((data[offset + 4] & 0xFFL) << 24) | ((data[offset + 5] & 0xFFL) << 16) |
												((data[offset + 6] & 0xFFL) << 8) | (data[offset + 7] & 0xFFL);
							
							if (senderSessionId == 0)	// unencrypted messages from master
							{
								// A header-only packet with session ID 0 carries nothing and is
								// skipped.
								if (length > 8)
								{
									DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, offset + 8, length - 8));
									
									while (stream.available() > 0)
									{
										// One datagram may hold several messages back to back;
										// each is parsed into the reused inbound message.
										inbound.fromStream(stream, FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
										
										short messageType = inbound.getShort(MasterMessageFields.TYPE);
										
										// A login failure counts only before a session exists and
										// only for the name sent. The error it stores may be
										// fatal, which stops further login attempts.
										if ((sessionId == 0) && (messageType == MasterMessageTypes.MASTER_LOGIN_FAILED))
										{
											// login rejected for this user
											if (name.equalsIgnoreCase(inbound.getString(MasterMessageFields.MASTER_LOGIN_FAILED_NAME)))
												closeSession(error = inbound.getShort(MasterMessageFields.ERROR));
										}
										else if ((sessionId != 0) && (messageType == MasterMessageTypes.MASTER_NO_RECORD_FOR_SESSION_ID))
										{
											// our session was terminated by master
											if (inbound.getLong(MasterMessageFields.MASTER_NO_RECORD_FOR_SESSION_ID_SESSION_ID) == sessionId)
											{
												// The error is stored so the next pass logs in
												// again.
												error = MasterErrors.SESSION_RESET;
												
												closeSession(MasterErrors.SESSION_RESET);
											}
										}
									}
								}
							}
							else if (length == 8)
							{
								// keep-alive from master
								if (senderSessionId == sessionId)
									lastReceive = now;
							}
							else if (length == 9)
							{
								// A 9-byte packet is master's ping, accepted only for the current
								// session; its first 8 bytes are echoed back on the master socket.
								if (senderSessionId == sessionId)
								{
									lastReceive = now;
										
									// echo the first 8 bytes back to master
									DatagramPacket echo = new DatagramPacket(data, 8);
									echo.setSocketAddress(masterSocketAddress);
									socket.send(echo);									
								}
							}	
							else if (length > 12)
							{
								// the IV is the 4 bytes after the session ID, repeated four times
								rndBuffer[0] = data[offset + 8];
								rndBuffer[1] = data[offset + 9];
								rndBuffer[2] = data[offset + 10];
								rndBuffer[3] = data[offset + 11];
								rndBuffer[4] = data[offset + 8];
								rndBuffer[5] = data[offset + 9];
								rndBuffer[6] = data[offset + 10];
								rndBuffer[7] = data[offset + 11];
								rndBuffer[8] = data[offset + 8];
								rndBuffer[9] = data[offset + 9];
								rndBuffer[10] = data[offset + 10];
								rndBuffer[11] = data[offset + 11];
								rndBuffer[12] = data[offset + 8];
								rndBuffer[13] = data[offset + 9];
								rndBuffer[14] = data[offset + 10];
								rndBuffer[15] = data[offset + 11];
								
								// Decrypts with masterKey. A wrong key or corrupt data that breaks
								// the padding throws, and the outer catch reports it as a warning.
								inboundCipher.init(Cipher.DECRYPT_MODE, masterKey, new IvParameterSpec(rndBuffer));
								
								// The ciphertext starts after the 12-byte header: 8 bytes of
								// session ID and 4 of IV.
								byte[] decrypted = inboundCipher.doFinal(data, offset + 12, length - 12);
							
								// the first 4 bytes of the plaintext carry a CRC32 of the rest
								if (decrypted.length > 4)
								{
									crc32.reset();
									crc32.update(decrypted, 4, decrypted.length - 4);
									
									// Read big-endian and compared with the low 32 bits of the
									// computed value.
									int receivedCRC = ((decrypted[0] & 0xFF) << 24) | ((decrypted[1] & 0xFF) << 16) | ((decrypted[2] & 0xFF) << 8) | (decrypted[3] & 0xFF);
								
									// On a mismatch the whole datagram is dropped and lastReceive
									// is left unchanged, so repeated bad packets still lead to a
									// timeout.
									if ((int)crc32.getValue() == receivedCRC)
									{
										lastReceive = now;
										
										DataInputStream stream = new DataInputStream(new ByteArrayInputStream(decrypted, 4, decrypted.length - 4));
										// Gathered across all messages in the datagram, so at most
										// one AssociationsUpdatedEvent is sent per datagram.
										boolean associationsUpdated = false;
									
										while (stream.available() > 0)
										{
											inbound.fromStream(stream, FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
										
											switch (inbound.getShort(MasterMessageFields.TYPE))
											{
												case MasterMessageTypes.MASTER_LOGIN_SUCCESSFUL:	// response to login request
												{
													// The ID is accepted only if it matches the packet
													// header; otherwise sessionId goes back to 0 and the
													// next pass logs in again.
													sessionId = inbound.getLong(MasterMessageFields.MASTER_LOGIN_SUCCESSFUL_SESSION_ID);
													
													if (sessionId != senderSessionId)
													{
														sessionId = 0;
														
														break;
													}
													
													myUserId = inbound.getLong(MasterMessageFields.MASTER_LOGIN_SUCCESSFUL_USER_ID);
													
													instance.eventQueue().enqueue(new MasterConnectionEstablishedEvent());
	
													// Counted as a send so the first ping waits a full
													// MASTER_PING_FREQUENCY.
													lastSend = now;
													
													// answer with a keep-alive packet
													rndBuffer[0] = (byte)((senderSessionId >>> 56) & 0xFF);
													rndBuffer[1] = (byte)((senderSessionId >>> 48) & 0xFF);
													rndBuffer[2] = (byte)((senderSessionId >>> 40) & 0xFF);
													rndBuffer[3] = (byte)((senderSessionId >>> 32) & 0xFF);
													rndBuffer[4] = (byte)((senderSessionId >>> 24) & 0xFF);
													rndBuffer[5] = (byte)((senderSessionId >>> 16) & 0xFF);
													rndBuffer[6] = (byte)((senderSessionId >>> 8) & 0xFF);
													rndBuffer[7] = (byte)(senderSessionId & 0xFF);
													// The ninth byte of 0 gives length 9, the same form
													// master uses for its pings.
													rndBuffer[8] = 0;
												
													DatagramPacket reply = new DatagramPacket(rndBuffer, 9);
													reply.setSocketAddress(masterSocketAddress);
													
													socket.send(reply);
													break;
												}
												case MasterMessageTypes.MASTER_LATEST_VERSION:	// a newer client version is announced
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														int majorVersion = inbound.getInt(MasterMessageFields.MASTER_LATEST_VERSION_MAJOR);
														int minorVersion = inbound.getInt(MasterMessageFields.MASTER_LATEST_VERSION_MINOR);
														
														// For example, with the current version at 2.3, an
														// announced 2.4 or 3.0 starts a fetch, while 2.3 or
														// 1.9 does not.
														if ((majorVersion > FilePhile.VERSION_MAJOR) || ((majorVersion == FilePhile.VERSION_MAJOR) && (minorVersion > FilePhile.VERSION_MINOR)))
														{
															String url = inbound.getString(MasterMessageFields.MASTER_LATEST_VERSION_URL);
															byte[] signature = inbound.getByteArray(MasterMessageFields.MASTER_LATEST_VERSION_SHA);
														
															// Only a URL together with a signature starts a
															// NewVersionFetcher.
															if ((signature != null) && (url != null))
																new NewVersionFetcher(instance.eventQueue(), new URL(url), majorVersion, minorVersion, signature);
														}
													}
													break;
												case MasterMessageTypes.MASTER_WAS_LOGGED_IN_FROM_ANOTHER_COMPUTER:
													// Notice only; the session continues.
													instance.eventQueue().enqueue(new MasterConnectionWasLoggedInFromAnotherComputerEvent());
													break;
												case MasterMessageTypes.MASTER_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER:
													// The fatal error stops further logins until
													// tryAgain or setCredentials clears it.
													error = MasterErrors.FATAL_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER;
													
													closeSession(MasterErrors.FATAL_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER);
													break;
												case MasterMessageTypes.MASTER_TIMING_PING:
													// Returns master's timestamp unchanged in an
													// encrypted CLIENT_TIMING_PONG.
													message.clear();
													
													message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_TIMING_PONG);
													message.put(MasterMessageFields.CLIENT_TIMING_PONG_TS, inbound.getLong(MasterMessageFields.MASTER_TIMING_PING_TS));
													
													send(random, outboundCipher, crc32, masterKey, ivBuffer, outBuffer, message.toByteArray());
													break;
												case MasterMessageTypes.MASTER_ASSOCIATE_RESULT:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String withName = inbound.getString(MasterMessageFields.MASTER_ASSOCIATE_RESULT_FORNAME);
														int succeeded = inbound.getInt(MasterMessageFields.MASTER_ASSOCIATE_RESULT_CODE);
														int flags = inbound.getInt(MasterMessageFields.MASTER_ASSOCIATE_RESULT_FLAGS);
														
														// A zero code means failure. Success with a user ID
														// of 0 or less leaves the request pending, so it is
														// resent next second.
														if (succeeded != 0)
														{
															long userId = inbound.getLong(MasterMessageFields.MASTER_ASSOCIATE_RESULT_USER_ID);
															int status = inbound.getInt(MasterMessageFields.MASTER_ASSOCIATE_RESULT_USER_STATUS);
															
															if (userId > 0)
															{
																Association association;
																
																synchronized (associations)
																{
																	// A successful association unburies the name, so
																	// later connecting notices for it are accepted
																	// again.
																	associationGraveyard.remove(withName);
																	
																	association = associations.get(withName.toLowerCase());
																}
																
																// An existing entry, such as a temporary one made by
																// a connecting notice, becomes permanent and takes
																// the new status.
																if (association != null)
																{
																	association.setTemporary(false);
																	association.setStatus(status);
																	
																	instance.eventQueue().enqueue(new AssociationEvent(withName));
																}
																else
																{
																	synchronized (associations)
																	{
																		// A new association is created with the flags master
																		// returned.
																		associations.put(withName.toLowerCase(), new Association(instance, this, withName, userId, status, flags, false));
																	}
																	
																	instance.eventQueue().enqueue(new AssociationEvent(withName));
																}
																
																associationsUpdated = true;
																
																synchronized (requestedAssociations) { requestedAssociations.remove(withName); }
															}
														}
														else
														{
															// A failure also ends the pending request, so it is
															// not resent.
															instance.eventQueue().enqueue(new AssociationFailedEvent(withName));
															
															synchronized (requestedAssociations) { requestedAssociations.remove(withName); }
														}
													}
													break;
												case MasterMessageTypes.MASTER_DISSOCIATE_RESULT:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String withName = inbound.getString(MasterMessageFields.MASTER_DISSOCIATE_RESULT_FORNAME);
														
														if (withName != null)
														{
															synchronized (associations)
															{
																// Only a name actually held fires DissociationEvent
																// and is added to the graveyard.
																if (associations.remove(withName.toLowerCase()) != null)
																{
																	instance.eventQueue().enqueue(new DissociationEvent(withName));
																	
																	associationGraveyard.add(withName);
																	
																	associationsUpdated = true;
																}
															}
														}
														
														// The pending dissociation is cleared by the user ID
														// in the result, even when the name is null or
														// wasn't held.
														synchronized (requestedDissociations) { requestedDissociations.remove(new Long(inbound.getLong(MasterMessageFields.MASTER_DISSOCIATE_RESULT_USER_ID))); }
													}
													break;
												case MasterMessageTypes.MASTER_USER_SEARCH_RESULT:
												{
													// Handled without a session check; each dictionary
													// entry maps a user name to an encoded record
													// holding an email and a status.
													int token = inbound.getInt(MasterMessageFields.MASTER_USER_SEARCH_RESULT_TOKEN);		// pass token into events
													DictionaryMessage dictionary = new DictionaryMessage();
													
													dictionary.fromByteArray(inbound.getByteArray(MasterMessageFields.MASTER_USER_SEARCH_RESULT_USERS), FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
													
													Message found = new Message();
													
													for (String key : dictionary.keySet())
													{
														byte[] entry = dictionary.getByteArray(key);
														
														if ((key != null) && (entry != null))
														{
															// One Message is reused for every record.
															found.fromStream(new DataInputStream(new ByteArrayInputStream(entry)), FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
															
															notifyUserSearchListeners(token, key, found.getString(MasterMessageFields.USER_SEARCH_RECORD_EMAIL), found.getInt(MasterMessageFields.USER_SEARCH_RECORD_STATUS));
														}
													}
													break;
												}
												case MasterMessageTypes.MASTER_ASSOCIATION_ENUMERATION:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String withName = inbound.getString(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_NAME);
														long userId = inbound.getLong(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_USER_ID);
														int status = inbound.getInt(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_STATUS);
														int count = inbound.getInt(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_TOTAL_ASSOCIATIONS);
														int flags = inbound.getInt(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_FLAGS);
														
														// Records without a name or with a nonpositive user
														// ID are skipped and don't update the enumeration
														// time or count.
														if ((withName != null) && (userId > 0))
														{
															Association association;
															
															synchronized (associations) { association = associations.get(withName.toLowerCase()); }
															
															if (association != null)
															{
																association.setTemporary(false);
																
																association.setStatus(status);
															}
															else
															{
																association = new Association(instance, this, withName, userId, status, flags, false);
																
																synchronized (associations) { associations.put(withName.toLowerCase(), association); }
																
																// A newly created association loads its saved
																// transfers, and any that exist are reported in
																// LoadedTransfersNotValidEvent.
																List records = transferStateDatabase.loadTransfers(association);
																
																if (records.size() > 0) instance.eventQueue().enqueue(new LoadedTransfersNotValidEvent(records));
															}
															
															// Each record moves the enumeration time forward, so
															// re-enumeration waits while records keep arriving.
															lastAssociationEnumeration = now;
															associationCountFromServer = count;
														}
													}
													break;
												case MasterMessageTypes.MASTER_ASSOCIATION_ENUMERATION_FINISHED:
													// The end of an enumeration only raises the update
													// event.
													if ((sessionId != 0) && (sessionId == senderSessionId))
														associationsUpdated = true;
													break;
												case MasterMessageTypes.MASTER_USER_STATUS_CHANGE:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														long userId = inbound.getLong(MasterMessageFields.MASTER_USER_STATUS_CHANGE_USER_ID);
														int status = inbound.getInt(MasterMessageFields.MASTER_USER_STATUS_CHANGE_NEW_STATUS);
														
														synchronized (associations)
														{
															for (Association association : associations.values())
															{
																// Only the first association with that user ID is
																// updated.
																if (association.withUserId() == userId)
																{
																	association.setStatus(status);
																	
																	instance.eventQueue().enqueue(new UserStatusChangeEvent(association, status));
																	
																	break;
																}
															}
														}
													}
													break;
												case MasterMessageTypes.MASTER_USER_CONNECT_RESPONSE:	// ignored
													break;
												// Master announces a peer wanting a link, giving its
												// public and internal addresses, its public value
												// and a sync delay.
												case MasterMessageTypes.MASTER_USER_CONNECTING:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String withName = inbound.getString(MasterMessageFields.MASTER_USER_CONNECTING_NAME);
														long userId = inbound.getLong(MasterMessageFields.MASTER_USER_CONNECTING_USER_ID);
														String publicHost = inbound.getString(MasterMessageFields.MASTER_USER_CONNECTING_PUBLIC_ADDR);
														int publicPort = inbound.getInt(MasterMessageFields.MASTER_USER_CONNECTING_PUBLIC_PORT);
														String internalHosts = inbound.getString(MasterMessageFields.MASTER_USER_CONNECTING_PRIVATE_ADDRS);
														int internalPort = inbound.getInt(MasterMessageFields.MASTER_USER_CONNECTING_PRIVATE_PORT);
														PublicKey peerKey = DiffieHellman.clothePublicKey(inbound.getBigInteger(MasterMessageFields.MASTER_USER_CONNECTING_PEER_PUBLIC_KEY));
														long syncDelay = inbound.getLong(MasterMessageFields.MASTER_USER_CONNECTING_SYNC_DELAY);
														
														// The notice is dropped if the name, public host or
														// key is missing, or if the user ID or public port
														// is not positive.
														if ((withName != null) && (userId > 0) && (publicHost != null) && (publicPort > 0) && (peerKey != null))
														{
															boolean buried = false;
															Association association;
															
															synchronized (associations)
															{
																association = associations.get(withName.toLowerCase());
																
																// The graveyard is checked only when no association
																// exists yet.
																if (association == null)
																	buried = associationGraveyard.contains(withName);
															}
															
															if (buried == false)
															{
																if (association == null)
																{
																	// An unknown peer that isn't buried gets a temporary
																	// association with status ONLINE and flags 0.
																	association = new Association(instance, this, withName, userId, UserStatusFlags.ONLINE, 0, true);
																	
																	synchronized (associations) { associations.put(withName.toLowerCase(), association); }
																	
																	List records = transferStateDatabase.loadTransfers(association);
																	
																	if (records.size() > 0) instance.eventQueue().enqueue(new LoadedTransfersNotValidEvent(records));
																	
																	associationsUpdated = true;
																}
																
																InetSocketAddress publicAddress = new InetSocketAddress(InetAddress.getByName(publicHost), publicPort);
																ArrayList<InetAddress> vector = new ArrayList<InetAddress>(16);
																StringTokenizer tokenizer = new StringTokenizer(internalHosts, "|", false);
															
																while (tokenizer.hasMoreTokens())
																{
																	try { vector.add(InetAddress.getByName(tokenizer.nextToken().trim())); }
																	catch (Throwable caught) {}
																}
															
																InetSocketAddress[] peerInternalAddresses = new InetSocketAddress[vector.size()];
																	
																for (int i = 0; i < peerInternalAddresses.length; ++i) peerInternalAddresses[i] = new InetSocketAddress(vector.get(i), internalPort);
																
																// The same peer value always gives the same key, so
																// it can be compared with the current link's key.
																SecretKeySpec sharedKey = DiffieHellman.agree(peerKey, peerKeyPair.getPrivate());
																// If the current link already has this public
																// endpoint and key, the break leaves the switch and
																// the notice changes nothing.
																DatagramLink link = association.link();
																
																// already linked to this endpoint with this key
																if ((link != null) && link.publicEndpoint().equals(publicAddress) && link.secretKey().equals(sharedKey))
																	break;
																
																EndpointRecord record;
														
																synchronized (availableEndpoints)
																{
																	// An endpoint reserved for this user by
																	// initiateConnection is used first, otherwise the
																	// first registered spare. Either way it leaves both
																	// collections and from then on belongs to the
																	// association's link.
																	record = reservedEndpoints.remove(new Long(userId));
															
																	if (record == null)
																	{
																		for (Iterator<EndpointRecord> iterator = availableEndpoints.iterator(); iterator.hasNext();)
																		{
																			EndpointRecord registrant = iterator.next();
																	
																			if (registrant.registered == true)
																			{
																				registrant.reserveTime = now;
																				record = registrant;
																				
																				iterator.remove();
																				
																				break;
																			}
																		}
																	}
																}
														
																// Without a registered spare, nothing is linked and
																// no CLIENT_CONNECT is sent.
																if (record != null)
																{
																	association.setLink(record.socket, record.linkId, publicAddress, peerInternalAddresses, sharedKey, syncDelay);
																	
																	// Our local addresses are '|'-joined, the same
																	// format parsed above for the peer's.
																	InetAddress[] internalAddresses = getLocalAddresses();
																	StringBuffer stringBuffer = new StringBuffer(internalAddresses.length * 32);
																		
																	for (int i = 0; i < internalAddresses.length; ++i)
																	{
																		if (i > 0) stringBuffer.append('|');
														
																		stringBuffer.append(internalAddresses[i].getHostAddress());
																	}
																
																	message.clear();
																	
																	message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_CONNECT);
																	message.put(MasterMessageFields.CLIENT_CONNECT_USER_ID, userId);
																	message.put(MasterMessageFields.CLIENT_CONNECT_LINK_ID, record.linkId.intValue());
																	message.put(MasterMessageFields.CLIENT_CONNECT_PRIVATE_ADDRS, stringBuffer.toString());
																	message.put(MasterMessageFields.CLIENT_CONNECT_PRIVATE_PORT, record.socket.getLocalPort());
																	message.put(MasterMessageFields.CLIENT_CONNECT_PEER_PUBLIC_KEY, DiffieHellman.stripPublicKey(peerKeyPair.getPublic()));
																	// Master's own sync delay is echoed back instead of
																	// the default one used by initiateConnection.
																	message.put(MasterMessageFields.CLIENT_CONNECT_SYNC_DELAY, syncDelay);
																	
																	send(random, outboundCipher, crc32, masterKey, ivBuffer, outBuffer, message.toByteArray());
																
																	instance.eventQueue().enqueue(new EstablishingPeerToPeerConnectionEvent(association, withName, userId, publicAddress, peerInternalAddresses));
																}
															}
														}
													}
													break;
												case MasterMessageTypes.MASTER_ENDPOINT_REGISTERED:	// master has registered one of our link IDs
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														int linkId = inbound.getInt(MasterMessageFields.MASTER_ENDPOINT_REGISTERED_LINK_ID);
														
														synchronized (availableEndpoints)
														{
															// Only the first spare with that ID is marked; an ID
															// with no matching spare is ignored.
															for (EndpointRecord registrant : availableEndpoints)
															{
																if (registrant.linkId.intValue() == linkId)
																{
																	registrant.registered = true;
																	
																	break;
																}
															}
														}
													}
													break;
												default:
													break;
											}
										}
									
										if (associationsUpdated == true) instance.eventQueue().enqueue(new AssociationsUpdatedEvent());
									}
								}
							}
						}
					}
					
					// While no session exists, a login is sent on every pass, so a lost reply
					// leads to another attempt about a second later.
					if (sessionId == 0)
					{
						if (MasterErrors.isFatal(error) == false)
						{
							// login request: our master public key encrypted with the MD5 of the password, plus a SHA digest of salt, key and password digest
							byte[] publicKeyBytes = DiffieHellman.stripPublicKey(masterKeyPair.getPublic()).toByteArray();
							byte[] salt = new byte[16];
							// The 16-byte MD5 doubles as the AES-128 key below; the check on entry
							// to this branch means the password is never null here.
							byte[] passwordDigest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF8"));
							
							// The random salt is both the CBC IV and the first input to the SHA
							// digest, and it travels in clear in the message.
							random.nextBytes(salt);
							
							MessageDigest contentCheck = MessageDigest.getInstance("SHA");
							
							contentCheck.update(salt);
							contentCheck.update(publicKeyBytes);
							contentCheck.update(passwordDigest);
							
							Cipher loginCipher = Cipher.getInstance(MASTER_CIPHER);
							
							loginCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passwordDigest, "AES"), new IvParameterSpec(salt));
								
							message.clear();
									
							message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_LOGIN);
							message.put(MasterMessageFields.CLIENT_LOGIN_NAME, name);
							message.put(MasterMessageFields.CLIENT_LOGIN_DH_ENCRYPTED_PUBLIC_KEY, loginCipher.doFinal(publicKeyBytes));
							message.put(MasterMessageFields.CLIENT_LOGIN_DH_PUBLIC_KEY_HASH, contentCheck.digest());
							message.put(MasterMessageFields.CLIENT_LOGIN_ENCRYPTED_PUBLIC_KEY_IV, salt);
							message.put(MasterMessageFields.CLIENT_LOGIN_MASTER_KEY_ID, MASTER_PUBLIC_KEY_ID);
							message.put(MasterMessageFields.CLIENT_LOGIN_COMPUTER_ID, instance.computerId());
							message.put(MasterMessageFields.CLIENT_LOGIN_VERSION_MAJOR, FilePhile.VERSION_MAJOR);
							message.put(MasterMessageFields.CLIENT_LOGIN_VERSION_MINOR, FilePhile.VERSION_MINOR);
							message.put(MasterMessageFields.CLIENT_LOGIN_OS_NAME, System.getProperty("os.name", "Unknown"));
							
							byte[] payload = message.toByteArray();
							// Prefixed with 8 zero bytes, the session-ID-0 header that marks
							// unencrypted traffic.
							byte[] packetData = new byte[payload.length + 8];
							
							for (int i = 0; i < 8; ++i) packetData[i] = 0;		// zero session ID
							
							System.arraycopy(payload, 0, packetData, 8, payload.length);
							
							DatagramPacket login = new DatagramPacket(packetData, packetData.length);
							login.setSocketAddress(masterSocketAddress);
							
							try
							{
								socket.send(login);
								
								// Recorded only when the send succeeds; a failed send is ignored
								// and retried next pass.
								lastSend = now;
							}
							catch (IOException caught) {}
						}
					}
					else if (now - lastReceive >= MASTER_TIMEOUT)
						closeSession(MasterErrors.TIMEOUT);
					else if (now - lastSend >= MASTER_PING_FREQUENCY)
					{
						// Builds a 9-byte ping from the session ID and a zero byte, the same form
						// master uses.
						long sessionIdLocal = sessionId;
						
						rndBuffer[0] = (byte)((sessionIdLocal >>> 56) & 0xFF);
						rndBuffer[1] = (byte)((sessionIdLocal >>> 48) & 0xFF);
						rndBuffer[2] = (byte)((sessionIdLocal >>> 40) & 0xFF);
						rndBuffer[3] = (byte)((sessionIdLocal >>> 32) & 0xFF);
						rndBuffer[4] = (byte)((sessionIdLocal >>> 24) & 0xFF);
						rndBuffer[5] = (byte)((sessionIdLocal >>> 16) & 0xFF);
						rndBuffer[6] = (byte)((sessionIdLocal >>>  8) & 0xFF);
						rndBuffer[7] = (byte)(sessionIdLocal          & 0xFF);
						rndBuffer[8] = 0;
						
						DatagramPacket ping = new DatagramPacket(rndBuffer, 9);
						ping.setSocketAddress(masterSocketAddress);
							
						socket.send(ping);
						
						lastSend = now;
					}
					
					if (now - lastOneSecondTimer >= 1000L)
					{
						lastOneSecondTimer = now;
						
						// Runs only while talking to master; offline or without credentials, no
						// timer events are posted.
						instance.eventQueue().enqueue(OSTE);
							
						synchronized (requestedAssociations)
						{
							// Every pending request is resent each second, including ones just
							// sent by associate().
							for (Map.Entry<String, Integer> request : requestedAssociations.entrySet())
							{
								message.clear();
								
								message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_ASSOCIATE);
								message.put(MasterMessageFields.CLIENT_ASSOCIATE_WITH_NAME, request.getKey());
								message.put(MasterMessageFields.CLIENT_ASSOCIATE_WITH_FLAGS, request.getValue().intValue());
								
								send(random, outboundCipher, crc32, masterKey, ivBuffer, outBuffer, message.toByteArray());
							}
						}
						
						synchronized (requestedDissociations)
						{
							for (Iterator<Long> iterator = requestedDissociations.iterator(); iterator.hasNext();)
							{
								message.clear();
								
								message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_DISSOCIATE);
								message.put(MasterMessageFields.CLIENT_DISSOCIATE_WITH_USER_ID, iterator.next().longValue());
								
								send(random, outboundCipher, crc32, masterKey, ivBuffer, outBuffer, message.toByteArray());
							}
						}
	
						int associationCount;
						
						synchronized (associations) { associationCount = associations.size(); }
						
						// For example, if master reported 12 and 10 are held, a request goes out
						// once more than 5 s have passed since the last record. A reported count
						// of 0 never triggers it.
						if ((associationCountFromServer > 0) && (associationCountFromServer > associationCount) && ((now - lastAssociationEnumeration) > 5000L))
						{
							message.clear();
								
							message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_ENUMERATE_ASSOCIATIONS);
								
							send(random, outboundCipher, crc32, masterKey, ivBuffer, outBuffer, message.toByteArray());
						}
						
						boolean flushNeeded = false;
						
						synchronized (associations)
						{
							for (Association association : associations.values())
							{
								// Each association's timer runs under the associations lock, and
								// any one returning true makes a flush due.
								if (association.doTimerLoop(now, random) == true)
									flushNeeded = true;
							}
						}
						
						if ((now - lastFlushTimer) >= FilePhile.FLUSH_CONFIG_FREQUENCY)	// flush configuration at most every 10 seconds
						{
							lastFlushTimer = now;
						
							// Only this pass's flushNeeded is checked when the flush interval
							// comes due.
							if (flushNeeded == true)
								instance.flushConfig();
						}
							
						// Both system rate monitors are decayed once a second.
						systemIncomingRateMonitor.fallOff(now);
						systemOutgoingRateMonitor.fallOff(now);
					}
				}
				else
				{
					// no credentials, fatal error or off-line: log out
					if (sessionId != 0)
					{
						message.clear();
						
						message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_LOGOUT);
						
						send(random, outboundCipher, crc32, masterKey, ivBuffer, outBuffer, message.toByteArray());
					}
					
					// An orderly log-out from a live session reports NORMAL_CLOSE. Otherwise the
					// state is cleared without an event, so this branch, which runs every pass,
					// stays quiet once logged out.
					if ((error == MasterErrors.NONE) && (sessionId != 0)) closeSession(MasterErrors.NORMAL_CLOSE);
					else closeSession();
				}
			}
			catch (IOException caught)
			{
				// Any I/O failure during the pass ends the session, and the next pass logs in
				// again.
				closeSession(MasterErrors.IO_ERROR);
			}
			catch (Throwable caught) { instance.eventQueue().enqueue(new WarningUnexpectedExceptionEvent(caught, "NetworkSession: catch around main loop in run()")); }
		}
		
		synchronized (this)	// once close() has sent the log-out
		{
			// Reached only after close() has released the monitor, so the log-out datagram has
			// already been sent.
			socket.close();
			
			synchronized (availableEndpoints)
			{
				// Endpoints already handed to associations are in neither collection and are not
				// closed here.
				for (EndpointRecord registrant : availableEndpoints) registrant.socket.close();
				for (EndpointRecord registrant : reservedEndpoints.values()) registrant.socket.close();
			}
		}
	}
	
	/**
	 * Reserves an endpoint for the association's user and asks master to connect. Returns false
	 * when logged out, when no registered spare exists or when the send fails. A reservation
	 * already held for the user is reused, so repeated calls offer the same link ID.
	 */
	public boolean initiateConnection(Random random, Association association)
	{
		if (sessionId != 0)
		{
			long iterationStart = System.currentTimeMillis();
			Long userKey = new Long(association.withUserId());
			EndpointRecord record;
			
			synchronized (availableEndpoints)
			{
				record = reservedEndpoints.get(userKey);
				
				if (record == null)
				{
					for (Iterator<EndpointRecord> iterator = availableEndpoints.iterator(); iterator.hasNext();)
					{
						EndpointRecord registrant = iterator.next();
						
						if (registrant.registered == true)
						{
							record = registrant;
							
							iterator.remove();
							
							break;
						}
					}
					
					if (record != null)
					{
						// This time starts the MASTER_TIMEOUT expiry and orders the oldest-first
						// trimming in run.
						record.reserveTime = iterationStart;
										
						reservedEndpoints.put(userKey, record);
					}
				}
			}
			
			if (record == null) return false;
			
			// Local addresses are sent '|'-joined, like the reply to a connecting notice.
			InetAddress[] internalAddresses = getLocalAddresses();
					
			StringBuffer stringBuffer = new StringBuffer(internalAddresses.length * 32);
								
			for (int i = 0; i < internalAddresses.length; ++i)
			{
				if (i > 0) stringBuffer.append('|');
				
				stringBuffer.append(internalAddresses[i].getHostAddress());
			}
			
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_CONNECT);
			message.put(MasterMessageFields.CLIENT_CONNECT_USER_ID, userKey.longValue());
			message.put(MasterMessageFields.CLIENT_CONNECT_LINK_ID, record.linkId.intValue());
			message.put(MasterMessageFields.CLIENT_CONNECT_PRIVATE_ADDRS, stringBuffer.toString());
			message.put(MasterMessageFields.CLIENT_CONNECT_PRIVATE_PORT, record.socket.getLocalPort());
			message.put(MasterMessageFields.CLIENT_CONNECT_PEER_PUBLIC_KEY, DiffieHellman.stripPublicKey(peerKeyPair.getPublic()));
			// Uses the default DatagramLink delay, whereas the reply to a connecting notice echoes
			// master's delay.
			message.put(MasterMessageFields.CLIENT_CONNECT_SYNC_DELAY, DatagramLink.SYNC_DELAY);
									
			try
			{
				// Fresh cipher, CRC and buffers, since this runs on the caller's thread while the
				// loop uses its own.
				send(random, Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray());
				
				return true;
			}
			catch (IOException caught) { return false; }
			catch (Throwable caught)
			{
				// Only non-I/O failures are reported; an IOException just returns false.
				instance.eventQueue().enqueue(new WarningUnexpectedExceptionEvent(caught, "NetworkSession: send() at end of initiateConnection()"));
				
				return false;
			}
		}
		
		return false;
	}
	
	/**
	 * Clears all session state without posting an event: the session ID, every association,
	 * endpoint registrations and reservations. Spare sockets stay open and, now unregistered, are
	 * announced every second after the next login.
	 */
	private final void closeSession()
	{
		sessionId = 0;
		
		synchronized (associations) { associations.clear(); }
		
		synchronized (availableEndpoints)
		{
			for (Iterator<EndpointRecord> iterator = availableEndpoints.iterator(); iterator.hasNext();)
				iterator.next().registered = false;
			
			reservedEndpoints.clear();
		}
		
		lastAssociationEnumeration = 0;
		associationCountFromServer = 0;
	}
	
	/**
	 * Also posts MasterConnectionClosedEvent with the given reason.
	 */
	private final void closeSession(short withError)
	{
		closeSession();
		
		instance.eventQueue().enqueue(new MasterConnectionClosedEvent(withError));
	}
	
	/**
	 * Sends one encrypted message. The header holds the session ID and 4 IV bytes, followed by
	 * AES/CBC over a 4-byte big-endian CRC32 of the payload plus the payload itself. The caller's
	 * cipher, CRC and buffers are used, while the socket and master address are shared across
	 * threads.
	 */
	private final void send(Random random, Cipher cipher, CRC32 crc32, SecretKey secretKey, byte[] ivBuffer, byte[] outBuffer, byte[] inData, int offset, int length)
		throws Throwable
	{
		// One random int becomes the IV; only its 4 bytes travel, and the receiver repeats them
		// four times to rebuild the 16.
		int contentCheck = random.nextInt();
		
		// IV: one random int repeated four times
		for (int i = 0; i < 16; i += 4)
		{
			ivBuffer[0 + i] = (byte)((contentCheck >>> 24) & 0xFF);
			ivBuffer[1 + i] = (byte)((contentCheck >>> 16) & 0xFF);
			ivBuffer[2 + i] = (byte)((contentCheck >>> 8) & 0xFF);
			ivBuffer[3 + i] = (byte)(contentCheck & 0xFF);
		}
		
		crc32.reset();
		crc32.update(inData, offset, length);
			
		// The same variable is reused to hold the payload's CRC32.
		contentCheck = (int)crc32.getValue();
			
		outBuffer[0] = (byte)((contentCheck >>> 24) & 0xFF);
		outBuffer[1] = (byte)((contentCheck >>> 16) & 0xFF);
		outBuffer[2] = (byte)((contentCheck >>> 8) & 0xFF);
		outBuffer[3] = (byte)(contentCheck & 0xFF);
			
		System.arraycopy(inData, offset, outBuffer, 4, length);
			
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(ivBuffer));
			
		// now crypt...
		byte[] encrypted = cipher.doFinal(outBuffer, 0, length + 4);
		
		// header: session ID followed by the 4 IV bytes
		long sessionIdLocal = sessionId;
			
		// The header overwrites the start of the plaintext, which is possible because doFinal has
		// already returned the ciphertext in a new array.
		outBuffer[0] = (byte)((sessionIdLocal >>> 56) & 0xFF);
		outBuffer[1] = (byte)((sessionIdLocal >>> 48) & 0xFF);
		outBuffer[2] = (byte)((sessionIdLocal >>> 40) & 0xFF);
		outBuffer[3] = (byte)((sessionIdLocal >>> 32) & 0xFF);
		outBuffer[4] = (byte)((sessionIdLocal >>> 24) & 0xFF);
		outBuffer[5] = (byte)((sessionIdLocal >>> 16) & 0xFF);
		outBuffer[6] = (byte)((sessionIdLocal >>> 8) & 0xFF);
		outBuffer[7] = (byte)(sessionIdLocal & 0xFF);
		outBuffer[8] = ivBuffer[0];
		outBuffer[9] = ivBuffer[1];
		outBuffer[10] = ivBuffer[2];
		outBuffer[11] = ivBuffer[3];
		
		System.arraycopy(encrypted, 0, outBuffer, 12, encrypted.length);
		
		// For example, a 20-byte payload gives 24 plaintext bytes, 32 after PKCS5 padding, and a
		// 44-byte datagram.
		DatagramPacket datagram = new DatagramPacket(outBuffer, 0, encrypted.length + 12);
		datagram.setSocketAddress(masterSocketAddress);
			
		socket.send(datagram);
		
		// Counts every encrypted send, from any thread, toward delaying the next ping.
		lastSend = System.currentTimeMillis();
	}
	
	private final void send(Random random, Cipher cipher, CRC32 crc32, SecretKey secretKey, byte[] ivBuffer, byte[] outBuffer, byte[] inData)
		throws Throwable
	{
		// Sends the whole array.
		send(random, cipher, crc32, secretKey, ivBuffer, outBuffer, inData, 0, inData.length);
	}
		
	public final InetSocketAddress masterAddress() { return masterSocketAddress; }
		
	/**
	 * Both system rate monitors are fed by updateIncomingRate and updateOutgoingRate and decayed
	 * once a second by the loop.
	 */
	public final double incomingRate() { return systemIncomingRateMonitor.rate(); }
	
	public final double outgoingRate() { return systemOutgoingRateMonitor.rate(); }
	
	public final void updateIncomingRate(long time, int bytesIn) { systemIncomingRateMonitor.update(time, bytesIn); }
	
	public final void updateOutgoingRate(long time, int bytesOut) { systemOutgoingRateMonitor.update(time, bytesOut); }
	
	public final long userId() { return myUserId; }
	
	/**
	 * Returns a token even when logged out; then nothing is sent and no results will come. A null
	 * term leaves out the email field.
	 */
	public final int userSearch(String withTerm)
	{
		int token = userSearchTokenCounter.incrementAndGet();
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put(MasterMessageFields.TYPE, MasterMessageTypes.CLIENT_USER_SEARCH);
			message.put(MasterMessageFields.CLIENT_USER_SEARCH_TOKEN, token);
			
			if (withTerm != null) message.put(MasterMessageFields.CLIENT_USER_SEARCH_EMAIL, withTerm);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
		
		return token;
	}
	
	public final void addUserSearchListener(UserSearchListener userSearchListener)
	{
		// Held weakly, so the caller must keep its own reference or the listener will be dropped.
		synchronized (userSearchListeners) { userSearchListeners.add(new WeakReference<UserSearchListener>(userSearchListener)); }
	}
	
	/**
	 * Listeners are called on the network thread while the listener lock is held; collected ones
	 * are removed as they are met.
	 */
	private final void notifyUserSearchListeners(int token, String name, String email, int status)
	{
		synchronized (userSearchListeners)
		{
			for (Iterator<WeakReference<UserSearchListener>> iterator = userSearchListeners.iterator(); iterator.hasNext();)
			{
				UserSearchListener userSearchListener = iterator.next().get();
				
				if (userSearchListener == null) iterator.remove();
				else userSearchListener.userFound(token, name, email, status);
			}
		}
	}
	
	/**
	 * Gets all addresses of the local network interfaces, excluding loopback,
	 * multicast and wildcard addresses.
	 */
	
	public static final InetAddress[] getLocalAddresses()
	{
		// these addresses are offered to peers for direct connection attempts
		HashSet<InetAddress> hashSet = new HashSet<InetAddress>(8, 0.875f);
		NetworkInterface networkInterface;
		Enumeration<?> interfaces, addresses;
		InetAddress address;
			
		try
		{
			// Any failure during enumeration is swallowed, returning whatever was gathered so far,
			// which may be an empty array.
			interfaces = NetworkInterface.getNetworkInterfaces();
					
			if (interfaces != null)
			{
				while (interfaces.hasMoreElements())
				{
					networkInterface = (NetworkInterface)interfaces.nextElement();
						
					if (networkInterface != null)
					{
						addresses = networkInterface.getInetAddresses();
								
						if (addresses != null)
						{				
							while (addresses.hasMoreElements())
							{
								address = (InetAddress)addresses.nextElement();
								
								if (address != null)
								{
									if ((address.isLoopbackAddress() == false) && (address.isMulticastAddress() == false) && (address.isAnyLocalAddress() == false))
										hashSet.add(address);
								}
							}
						}
					}
				}
			}
		}
		catch (Throwable caught) {}
			
		InetAddress[] localAddresses = new InetAddress[hashSet.size()];
		int index = 0;
			
		// The order follows the HashSet, not the order of the interfaces.
		for (Iterator<InetAddress> iterator = hashSet.iterator(); iterator.hasNext();)
			localAddresses[index++] = iterator.next();
			
		return localAddresses;
	}

	/**
	 * Mutable state for one peer endpoint, read and changed under the availableEndpoints lock
	 * while it sits in the spare or reserved collections.
	 */
	private static final class EndpointRecord
	{
		public WrapperedDatagramSocket socket;
		/**
		 * Also the key in usedLinkIds.
		 */
		public Integer linkId;
		/**
		 * The time of the last announcement to master; 0 means due at once.
		 */
		public long lastTickle;
		/**
		 * Set when the endpoint is taken for a user, and used for expiry and for the oldest-first
		 * trimming.
		 */
		public long reserveTime;
		/**
		 * Set by MASTER_ENDPOINT_REGISTERED and cleared by closeSession; only registered spares
		 * are handed out for links.
		 */
		public boolean registered;
	}
}
