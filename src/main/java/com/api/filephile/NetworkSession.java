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

public class NetworkSession extends Thread
{
	public static final long MASTER_PING_FREQUENCY = 15000L;
	public static final long MASTER_TIMEOUT = 35000L;
	// the master's host, port and public value Y (decimal) may be given as system properties
	public static final String MASTER_HOST = System.getProperty("filephile.masterHost", "master.filephile.net");
	public static final int MASTER_PORT = Integer.getInteger("filephile.masterPort", 8080).intValue();
	public static final String MASTER_CIPHER = "AES/CBC/PKCS5Padding";
	public static final PublicKey MASTER_PUBLIC_KEY = DiffieHellman.clothePublicKey(
		new BigInteger(System.getProperty("filephile.masterPublicKey", "86246751028186942359636002889726089799360289912675949921704641005169515029003542124602386030941889377333971990256377267478514206760678132864658069574810868910223036317943530467249191270622945619979011700876859695819744965748185749650643633578352386261099996193823251994601103906901290173521966257927714976205")));
	public static final int MASTER_PUBLIC_KEY_ID = 1;
	public static final int FIELD_SIZE_SANITY_CHECK = 8194;
	public static final int MESSAGE_SIZE_SANITY_CHECK = 128;
	
	private static final OneSecondTimerEvent OSTE = new OneSecondTimerEvent();
	
	private static final AtomicInteger userSearchTokenCounter = new AtomicInteger();
	
	private final FilePhile instance;
	private final TransferStateDatabase transferStateDatabase;
	private String name;
	private String password;
	private final TreeMap<String, Association> associations;
	private final HashMap<String, Integer> requestedAssociations;
	private final HashSet<Long> requestedDissociations;
	private final HashSet<String> associationGraveyard;
	private final LinkedList<EndpointRecord> availableEndpoints;
	private final HashMap<Long, EndpointRecord> reservedEndpoints;
	private final HashMap<Integer, WeakReference<DatagramSocket>> usedLinkIds;	
	private final LinkedList<WeakReference<UserSearchListener>> userSearchListeners;
	private final KeyPair masterKeyPair;
	private final KeyPair peerKeyPair;
	private SecretKeySpec masterKey;
	private DatagramSocket socket;
	private InetSocketAddress masterSocketAddress;
	private RateMonitor systemIncomingRateMonitor;
	private RateMonitor systemOutgoingRateMonitor;
	private long myUserId;
	private long lastSend;
	private long lastReceive;
	private long sessionId;
	private long lastAssociationEnumeration;
	private int desiredPortRangeStart;
	private int desiredPortRangeEnd;
	private int associationCountFromServer;
	private volatile short error;
	private volatile boolean online;
	private volatile boolean running;
	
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
		
		masterKeyPair = DiffieHellman.generate(secureRandom);
		peerKeyPair = DiffieHellman.generate(secureRandom);
		
		try { masterKey = DiffieHellman.agree(MASTER_PUBLIC_KEY, masterKeyPair.getPrivate()); }
		catch (InvalidKeyException caught)
		{
			System.out.println("*** FilePhile fatal error: unable to execute key pre-agreement with master");
			System.out.println("*** " + caught.getClass().getName() + ": " + caught.getMessage());
			System.exit(-1);
			
			return;
		}
		
		// try first in the user-specified port range, if any...
		socket = null;
		
		if (desiredPortRangeStart > 0)
		{
			for (int i = desiredPortRangeStart; i <= desiredPortRangeEnd; ++i)
			{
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
		this.error = 0;
		this.online = true;
		this.running = true;
		
		super.start();
	}
	
	@Override
	protected void finalize() throws Throwable { close(); }
	
	public final synchronized void close()
	{
		running = false;
		
		super.interrupt();
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1001);
			
			try
			{
				send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray());
				
				Thread.yield();
				
				Thread.sleep(500);
			}
			catch (Throwable caught) {}
		}
	}
	
	public final void setOnline(boolean flag)
	{
		this.online = flag;
		
		super.interrupt();
	}
	
	public final boolean online() { return online; }
	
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
	
	public final void tryAgain()
	{
		error = 0;
		
		super.interrupt();
	}
	
	public final long sessionId() { return sessionId; }
	
	public final ArrayList<Association> associations()
	{
		ArrayList<Association> list = new ArrayList<Association>(associations.size() + 1);
		
		synchronized (associations) { list.addAll(associations.values()); }
		
		return list;
	}
	
	public final Association getAssociation(String withName)
	{
		synchronized (associations) { return associations.get(withName.toLowerCase()); }
	}
	
	public final void sendStatistics(long bytesIn, long bytesOut)
	{
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1030);
			message.put((short)100, bytesIn);
			message.put((short)101, bytesOut);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	public final void associate(String withName, int grantBits)
	{
		synchronized (requestedAssociations) { requestedAssociations.put(withName, new Integer(grantBits)); }
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1010);
			message.put((short)100, withName);
			message.put((short)101, grantBits);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	public final void _setAssociationFlags(Association association, int flags)
	{
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1014);
			message.put((short)100, association.withName());
			message.put((short)101, flags);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	public final void invite(String to)
	{
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1013);
			message.put((short)100, to);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	public final void dissociate(long userId)
	{
		synchronized (requestedDissociations) { requestedDissociations.add(new Long(userId)); }
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1011);
			message.put((short)100, userId);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
	}
	
	@Override
	public void run()
	{
		byte[] outBuffer = new byte[2048];
		byte[] inBuffer = new byte[16];								// IV for encrypt/decrypt is always 16 bytes
		byte[] rndBuffer = new byte[16];
		DatagramPacket datagram = new DatagramPacket(new byte[FIELD_SIZE_SANITY_CHECK], FIELD_SIZE_SANITY_CHECK);
		Message message = new Message();											// re-used
		Message inbound = new Message();
		CRC32 crc32 = new CRC32();
		Random random = new SecureRandom();
		Cipher outboundCipher, inboundCipher;
		
		try
		{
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
		
		while ((masterSocketAddress == null) && (running == true))
		{
			try { masterSocketAddress = new InetSocketAddress(InetAddress.getByName(MASTER_HOST), MASTER_PORT); }
			catch (Throwable caught) { try { Thread.sleep(10 * 1000L); } catch (Throwable caught2) {} }
		}
		
		long longWait;
		
		try
		{
			longWait = socket.getSoTimeout();
			
			if (longWait <= 0) throw new IOException("Set of socket SO_TIMEOUT was unsuccessful.");
		}
		catch (Throwable caught)
		{
			instance.eventQueue().enqueue(new FatalUnexpectedExceptionEvent(caught, "NetworkSession: socket.getSoTimeout() at start of run()"));
			
			running = false;
			
			return;
		}
		
		long lastOneSecondTimer = System.currentTimeMillis();
		long lastSendTimer = lastOneSecondTimer;
		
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
					
					for (Iterator<EndpointRecord> iterator2 = reservedEndpoints.values().iterator(); iterator2.hasNext();)
						if ((iterationStart - iterator2.next().reserveTime) > MASTER_TIMEOUT)
							iterator2.remove();
					
					for (Iterator<WeakReference<DatagramSocket>> iterator2 = usedLinkIds.values().iterator(); iterator2.hasNext();)
						if (iterator2.next().get() == null)
							iterator2.remove();
					
					while (availableEndpoints.size() < 2)
					{
						Integer linkId;
						
						do { linkId = new Integer(random.nextInt()); }
						while ((linkId.intValue() == 0) || (usedLinkIds.containsKey(linkId) == true));
						
						EndpointRecord registrant = new EndpointRecord();				
						registrant.socket = null;
						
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
									catch (Throwable caught3) {}	// try next available port...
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
						
						registrant.linkId = linkId;
						registrant.lastTickle = 0;
						registrant.reserveTime = 0;
						registrant.registered = false;
						
						availableEndpoints.addLast(registrant);
						usedLinkIds.put(linkId, new WeakReference<DatagramSocket>(registrant.socket));
					}
					
					// announce each endpoint's link ID to master: unregistered ones every second, registered ones every MASTER_TIMEOUT
					if (sessionId != 0)
					{
						for (EndpointRecord registrant : availableEndpoints)
						{
							if ((iterationStart - registrant.lastTickle) > (registrant.registered ? MASTER_TIMEOUT : 1000))
							{
								int thisField = registrant.linkId;
								
								outBuffer[0] = (byte)((sessionId >> 56) & 0xFF);
								outBuffer[1] = (byte)((sessionId >> 48) & 0xFF);
								outBuffer[2] = (byte)((sessionId >> 40) & 0xFF);
								outBuffer[3] = (byte)((sessionId >> 32) & 0xFF);
								outBuffer[4] = (byte)((sessionId >> 24) & 0xFF);
								outBuffer[5] = (byte)((sessionId >> 16) & 0xFF);
								outBuffer[6] = (byte)((sessionId >>  8) & 0xFF);
								outBuffer[7] = (byte)((sessionId >>  0) & 0xFF);
								outBuffer[8] = (byte)((thisField >> 24) & 0xFF);
								outBuffer[9] = (byte)((thisField >> 16) & 0xFF);
								outBuffer[10] = (byte)((thisField >>  8) & 0xFF);
								outBuffer[11] = (byte)((thisField >>  0) & 0xFF);
								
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
					datagram.setLength(FIELD_SIZE_SANITY_CHECK);
					
					socket.receive(datagram);
					
					received = true;
				}
				catch (PortUnreachableException caught) { try { Thread.sleep(longWait); } catch (Throwable caught3) {} }
				catch (SocketTimeoutException caught) {}
				catch (Throwable caught3)
				{
					instance.eventQueue().enqueue(new WarningUnexpectedExceptionEvent(caught3, "NetworkSession: socket.receive()"));
					
					try { Thread.sleep(longWait); } catch (Throwable caught4) {}
				}
				
				long now = System.currentTimeMillis();
				
				// the loop stalled for more than three socket timeouts (e.g. the machine slept): drop the session
				if (now - iterationStart > longWait * 3)
				{
					instance.flushConfig();
					
					synchronized (associations)
					{
						for (Association association : associations.values())
							association.resetLink();
						
						received = false;
					}
					
					closeSession((short)10001);
				}
				
				if ((name != null) && (password != null) && (MasterErrors.isFatal(error) == false) && (online == true))
				{
					if (received == true)
					{
						byte[] data = datagram.getData();
						int length = datagram.getLength();
						int offset = datagram.getOffset();
					
						if (length >= 8)
						{
							// get the sender session ID from the packet
							long senderSessionId = ((data[offset + 0] & 0xFFL) << 56) | ((data[offset + 1] & 0xFFL) << 48) |
												((data[offset + 2] & 0xFFL) << 40) | ((data[offset + 3] & 0xFFL) << 32) |
												((data[offset + 4] & 0xFFL) << 24) | ((data[offset + 5] & 0xFFL) << 16) |
												((data[offset + 6] & 0xFFL) << 8) | (data[offset + 7] & 0xFFL);
							
							if (senderSessionId == 0)	// unencrypted messages from master
							{
								if (length > 8)
								{
									DataInputStream stream = new DataInputStream(new ByteArrayInputStream(data, offset + 8, length - 8));
									
									while (stream.available() > 0)
									{
										inbound.fromStream(stream, FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
										
										short thisField = inbound.getShort((short)0);
										
										if ((sessionId == 0) && (thisField == 2001))
										{
											// login rejected for this user
											if (name.equalsIgnoreCase(inbound.getString((short)100)))
												closeSession(error = inbound.getShort((short)1));
										}
										else if ((sessionId != 0) && (thisField == 2002))
										{
											// our session was terminated by master
											if (inbound.getLong((short)100) == sessionId)
											{
												error = 10002;
												
												closeSession((short)10002);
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
								
								inboundCipher.init(Cipher.DECRYPT_MODE, masterKey, new IvParameterSpec(rndBuffer));
								
								byte[] decrypted = inboundCipher.doFinal(data, offset + 12, length - 12);
							
								// the first 4 bytes of the plaintext carry a CRC32 of the rest
								if (decrypted.length > 4)
								{
									crc32.reset();
									crc32.update(decrypted, 4, decrypted.length - 4);
									
									int receivedCRC = ((decrypted[0] & 0xFF) << 24) | ((decrypted[1] & 0xFF) << 16) | ((decrypted[2] & 0xFF) << 8) | (decrypted[3] & 0xFF);
								
									if ((int)crc32.getValue() == receivedCRC)
									{
										lastReceive = now;
										
										DataInputStream stream = new DataInputStream(new ByteArrayInputStream(decrypted, 4, decrypted.length - 4));
										boolean associationsUpdated = false;
									
										while (stream.available() > 0)
										{
											inbound.fromStream(stream, FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
										
											switch (inbound.getShort((short)0))
											{
												case 2000:	// response to login request
												{
													sessionId = inbound.getLong((short)101);
													
													if (sessionId != senderSessionId)
													{
														sessionId = 0;
														
														break;
													}
													
													myUserId = inbound.getLong((short)102);
													
													instance.eventQueue().enqueue(new MasterConnectionEstablishedEvent());
	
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
													rndBuffer[8] = (byte)0;
												
													DatagramPacket reply = new DatagramPacket(rndBuffer, 9);
													reply.setSocketAddress(masterSocketAddress);
													
													socket.send(reply);
													break;
												}
												case 2003:	// a newer client version is announced
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														int majorVersion = inbound.getInt((short)100);
														int minorVersion = inbound.getInt((short)101);
														
														if ((majorVersion > 1) || ((majorVersion == 1) && (minorVersion > 2)))
														{
															String url = inbound.getString((short)102);
															byte[] signature = inbound.getByteArray((short)103);
														
															if ((signature != null) && (url != null))
																new NewVersionFetcher(instance.eventQueue(), new URL(url), majorVersion, minorVersion, signature);
														}
													}
													break;
												case 2004:
													instance.eventQueue().enqueue(new MasterConnectionWasLoggedInFromAnotherComputerEvent());
													break;
												case 2005:
													error = 110;
													
													closeSession((short)110);
													break;
												case 2006:
													message.clear();
													
													message.put((short)0, (short)1002);
													message.put((short)100, inbound.getLong((short)100));
													
													send(random, outboundCipher, crc32, masterKey, inBuffer, outBuffer, message.toByteArray());
													break;
												case 2010:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String currentField = inbound.getString((short)100);
														int succeeded = inbound.getInt((short)101);
														int flags = inbound.getInt((short)104);
														
														if (succeeded != 0)
														{
															long userId = inbound.getLong((short)103);
															int status = inbound.getInt((short)102);
															
															if (userId > 0)
															{
																Association association;
																
																synchronized (associations)
																{
																	associationGraveyard.remove(currentField);
																	
																	association = associations.get(currentField.toLowerCase());
																}
																
																if (association != null)
																{
																	association.setTemporary(false);
																	association.setStatus(status);
																	
																	instance.eventQueue().enqueue(new AssociationEvent(currentField));
																}
																else
																{
																	synchronized (associations)
																	{
																		associations.put(currentField.toLowerCase(), new Association(instance, this, currentField, userId, status, flags, false));
																	}
																	
																	instance.eventQueue().enqueue(new AssociationEvent(currentField));
																}
																
																associationsUpdated = true;
																
																synchronized (requestedAssociations) { requestedAssociations.remove(currentField); }
															}
														}
														else
														{
															instance.eventQueue().enqueue(new AssociationFailedEvent(currentField));
															
															synchronized (requestedAssociations) { requestedAssociations.remove(currentField); }
														}
													}
													break;
												case 2011:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String currentField = inbound.getString((short)100);
														
														if (currentField != null)
														{
															synchronized (associations)
															{
																if (associations.remove(currentField.toLowerCase()) != null)
																{
																	instance.eventQueue().enqueue(new DissociationEvent(currentField));
																	
																	associationGraveyard.add(currentField);
																	
																	associationsUpdated = true;
																}
															}
														}
														
														synchronized (requestedDissociations) { requestedDissociations.remove(new Long(inbound.getLong((short)102))); }
													}
													break;
												case 2012:
												{
													int token = inbound.getInt((short)100);		// pass token into events
													DictionaryMessage dictionary = new DictionaryMessage();
													
													dictionary.fromByteArray(inbound.getByteArray((short)101), FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
													
													Message found = new Message();
													
													for (String key : dictionary.keySet())
													{
														byte[] entry = dictionary.getByteArray(key);
														
														if ((key != null) && (entry != null))
														{
															found.fromStream(new DataInputStream(new ByteArrayInputStream(entry)), FIELD_SIZE_SANITY_CHECK, MESSAGE_SIZE_SANITY_CHECK);
															
															notifyUserSearchListeners(token, key, found.getString((short)1), found.getInt((short)2));
														}
													}
													break;
												}
												case 2020:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String currentField = inbound.getString((short)100);
														long userId = inbound.getLong((short)102);
														int status = inbound.getInt((short)101);
														int count = inbound.getInt((short)103);
														int flags = inbound.getInt((short)104);
														
														if ((currentField != null) && (userId > 0))
														{
															Association association;
															
															synchronized (associations) { association = associations.get(currentField.toLowerCase()); }
															
															if (association != null)
															{
																association.setTemporary(false);
																
																association.setStatus(status);
															}
															else
															{
																association = new Association(instance, this, currentField, userId, status, flags, false);
																
																synchronized (associations) { associations.put(currentField.toLowerCase(), association); }
																
																List records = transferStateDatabase.loadTransfers(association);
																
																if (records.size() > 0) instance.eventQueue().enqueue(new LoadedTransfersNotValidEvent(records));
															}
															
															lastAssociationEnumeration = now;
															associationCountFromServer = count;
														}
													}
													break;
												case 2021:
													if ((sessionId != 0) && (sessionId == senderSessionId))
														associationsUpdated = true;
													break;
												case 2022:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														long userId = inbound.getLong((short)100);
														int status = inbound.getInt((short)101);
														
														synchronized (associations)
														{
															for (Association association : associations.values())
															{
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
												case 2023:	// ignored
													break;
												case 2024:
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														String currentField = inbound.getString((short)101);
														long userId = inbound.getLong((short)100);
														String publicHost = inbound.getString((short)102);
														int publicPort = inbound.getInt((short)103);
														String internalHosts = inbound.getString((short)104);
														int internalPort = inbound.getInt((short)105);
														PublicKey peerKey = DiffieHellman.clothePublicKey(inbound.getBigInteger((short)106));
														long receivedTime = inbound.getLong((short)107);
														
														if ((currentField != null) && (userId > 0) && (publicHost != null) && (publicPort > 0) && (peerKey != null))
														{
															boolean buried = false;
															Association association;
															
															synchronized (associations)
															{
																association = associations.get(currentField.toLowerCase());
																
																if (association == null)
																	buried = associationGraveyard.contains(currentField);
															}
															
															if (buried == false)
															{
																if (association == null)
																{
																	association = new Association(instance, this, currentField, userId, 1, 0, true);
																	
																	synchronized (associations) { associations.put(currentField.toLowerCase(), association); }
																	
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
																	catch (Throwable caught3) {}
																}
															
																InetSocketAddress[] internalAddresses2 = new InetSocketAddress[vector.size()];
																	
																for (int i = 0; i < internalAddresses2.length; ++i) internalAddresses2[i] = new InetSocketAddress(vector.get(i), internalPort);
																
																SecretKeySpec sharedKey = DiffieHellman.agree(peerKey, peerKeyPair.getPrivate());
																DatagramLink link = association.link();
																
																// already linked to this endpoint with this key
																if ((link != null) && link.publicEndpoint().equals(publicAddress) && link.secretKey().equals(sharedKey))
																	break;
																
																EndpointRecord record;
														
																synchronized (availableEndpoints)
																{
																	record = reservedEndpoints.remove(new Long(userId));
															
																	if (record == null)
																	{
																		for (Iterator<EndpointRecord> iterator2 = availableEndpoints.iterator(); iterator2.hasNext();)
																		{
																			EndpointRecord registrant = iterator2.next();
																	
																			if (registrant.registered == true)
																			{
																				registrant.reserveTime = now;
																				record = registrant;
																				
																				iterator2.remove();
																				
																				break;
																			}
																		}
																	}
																}
														
																if (record != null)
																{
																	association.setLink(record.socket, record.linkId, publicAddress, internalAddresses2, sharedKey, receivedTime);
																	
																	InetAddress[] internalAddresses = getLocalAddresses();
																	StringBuffer stringBuffer = new StringBuffer(internalAddresses.length * 32);
																		
																	for (int i = 0; i < internalAddresses.length; ++i)
																	{
																		if (i > 0) stringBuffer.append('|');
														
																		stringBuffer.append(internalAddresses[i].getHostAddress());
																	}
																
																	message.clear();
																	
																	message.put((short)0, (short)1021);
																	message.put((short)100, userId);
																	message.put((short)101, record.linkId.intValue());
																	message.put((short)102, stringBuffer.toString());
																	message.put((short)103, record.socket.getLocalPort());
																	message.put((short)104, DiffieHellman.stripPublicKey(peerKeyPair.getPublic()));
																	message.put((short)105, receivedTime);
																	
																	send(random, outboundCipher, crc32, masterKey, inBuffer, outBuffer, message.toByteArray());
																
																	instance.eventQueue().enqueue(new EstablishingPeerToPeerConnectionEvent(association, currentField, userId, publicAddress, internalAddresses2));
																}
															}
														}
													}
													break;
												case 2025:	// master has registered one of our link IDs
													if ((sessionId != 0) && (sessionId == senderSessionId))
													{
														int linkId = inbound.getInt((short)100);
														
														synchronized (availableEndpoints)
														{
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
					
					if (sessionId == 0)
					{
						if (MasterErrors.isFatal(error) == false)
						{
							// login request: our master public key encrypted with the MD5 of the password, plus a SHA digest of salt, key and password digest
							byte[] publicKeyBytes = DiffieHellman.stripPublicKey(masterKeyPair.getPublic()).toByteArray();
							byte[] salt = new byte[16];
							byte[] passwordDigest = MessageDigest.getInstance("MD5").digest(password.getBytes("UTF8"));
							
							random.nextBytes(salt);
							
							MessageDigest contentCheck = MessageDigest.getInstance("SHA");
							
							contentCheck.update(salt);
							contentCheck.update(publicKeyBytes);
							contentCheck.update(passwordDigest);
							
							Cipher loginCipher = Cipher.getInstance(MASTER_CIPHER);
							
							loginCipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(passwordDigest, "AES"), new IvParameterSpec(salt));
								
							message.clear();
									
							message.put((short)0, (short)1000);
							message.put((short)100, name);
							message.put((short)103, loginCipher.doFinal(publicKeyBytes));
							message.put((short)104, contentCheck.digest());
							message.put((short)102, salt);
							message.put((short)101, 1);
							message.put((short)105, instance.computerId());
							message.put((short)106, 1);
							message.put((short)107, 2);
							message.put((short)108, System.getProperty("os.name", "Unknown"));
							
							byte[] payload = message.toByteArray();
							byte[] packetData = new byte[payload.length + 8];
							
							for (int i = 0; i < 8; ++i) packetData[i] = 0;		// zero session ID
							
							System.arraycopy(payload, 0, packetData, 8, payload.length);
							
							DatagramPacket login = new DatagramPacket(packetData, packetData.length);
							login.setSocketAddress(masterSocketAddress);
							
							try
							{
								socket.send(login);
								
								lastSend = now;
							}
							catch (IOException caught3) {}
						}
					}
					else if (now - lastReceive >= MASTER_TIMEOUT)
						closeSession((short)10000);
					else if (now - lastSend >= MASTER_PING_FREQUENCY)
					{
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
						
						instance.eventQueue().enqueue(OSTE);
							
						synchronized (requestedAssociations)
						{
							for (Map.Entry<String, Integer> request : requestedAssociations.entrySet())
							{
								message.clear();
								
								message.put((short)0, (short)1010);
								message.put((short)100, request.getKey());
								message.put((short)101, request.getValue().intValue());
								
								send(random, outboundCipher, crc32, masterKey, inBuffer, outBuffer, message.toByteArray());
							}
						}
						
						synchronized (requestedDissociations)
						{
							for (Iterator<Long> iterator2 = requestedDissociations.iterator(); iterator2.hasNext();)
							{
								message.clear();
								
								message.put((short)0, (short)1011);
								message.put((short)100, iterator2.next().longValue());
								
								send(random, outboundCipher, crc32, masterKey, inBuffer, outBuffer, message.toByteArray());
							}
						}
	
						int associationCount;
						
						synchronized (associations) { associationCount = associations.size(); }
						
						if ((associationCountFromServer > 0) && (associationCountFromServer > associationCount) && ((now - lastAssociationEnumeration) > 5000L))
						{
							message.clear();
								
							message.put((short)0, (short)1020);
								
							send(random, outboundCipher, crc32, masterKey, inBuffer, outBuffer, message.toByteArray());
						}
						
						boolean flushNeeded = false;
						
						synchronized (associations)
						{
							for (Association association : associations.values())
							{
								if (association.doTimerLoop(now, random) == true)
									flushNeeded = true;
							}
						}
						
						if ((now - lastSendTimer) >= 10000L)	// flush configuration at most every 10 seconds
						{
							lastSendTimer = now;
						
							if (flushNeeded == true)
								instance.flushConfig();
						}
							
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
						
						message.put((short)0, (short)1001);
						
						send(random, outboundCipher, crc32, masterKey, inBuffer, outBuffer, message.toByteArray());
					}
					
					if ((error == 0) && (sessionId != 0)) closeSession((short)10001);
					else closeSession();
				}
			}
			catch (IOException caught)
			{
				closeSession((short)10003);
			}
			catch (Throwable caught) { instance.eventQueue().enqueue(new WarningUnexpectedExceptionEvent(caught, "NetworkSession: catch around main loop in run()")); }
		}
		
		synchronized (this)	// once close() has sent the log-out
		{
			socket.close();
			
			synchronized (availableEndpoints)
			{
				for (EndpointRecord registrant : availableEndpoints) registrant.socket.close();
				for (EndpointRecord registrant : reservedEndpoints.values()) registrant.socket.close();
			}
		}
	}
	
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
					for (Iterator<EndpointRecord> iterator2 = availableEndpoints.iterator(); iterator2.hasNext();)
					{
						EndpointRecord registrant = iterator2.next();
						
						if (registrant.registered == true)
						{
							record = registrant;
							
							iterator2.remove();
							
							break;
						}
					}
					
					if (record != null)
					{
						record.reserveTime = iterationStart;
										
						reservedEndpoints.put(userKey, record);
					}
				}
			}
			
			if (record == null) return false;
			
			InetAddress[] internalAddresses = getLocalAddresses();
					
			StringBuffer stringBuffer = new StringBuffer(internalAddresses.length * 32);
								
			for (int i = 0; i < internalAddresses.length; ++i)
			{
				if (i > 0) stringBuffer.append('|');
				
				stringBuffer.append(internalAddresses[i].getHostAddress());
			}
			
			Message message = new Message();
			
			message.put((short)0, (short)1021);
			message.put((short)100, userKey.longValue());
			message.put((short)101, record.linkId.intValue());
			message.put((short)102, stringBuffer.toString());
			message.put((short)103, record.socket.getLocalPort());
			message.put((short)104, DiffieHellman.stripPublicKey(peerKeyPair.getPublic()));
			message.put((short)105, 5000L);
									
			try
			{
				send(random, Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray());
				
				return true;
			}
			catch (IOException caught3) { return false; }
			catch (Throwable caught3)
			{
				instance.eventQueue().enqueue(new WarningUnexpectedExceptionEvent(caught3, "NetworkSession: send() at end of initiateConnection()"));
				
				return false;
			}
		}
		
		return false;
	}
	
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
	
	private final void closeSession(short withError)
	{
		closeSession();
		
		instance.eventQueue().enqueue(new MasterConnectionClosedEvent(withError));
	}
	
	private final void send(Random random, Cipher cipher, CRC32 crc32, SecretKey secretKey, byte[] inBuffer, byte[] outBuffer, byte[] inData, int offset, int length)
		throws Throwable
	{
		int contentCheck = random.nextInt();
		
		// IV: one random int repeated four times
		for (int i = 0; i < 16; i += 4)
		{
			inBuffer[0 + i] = (byte)((contentCheck >>> 24) & 0xFF);
			inBuffer[1 + i] = (byte)((contentCheck >>> 16) & 0xFF);
			inBuffer[2 + i] = (byte)((contentCheck >>> 8) & 0xFF);
			inBuffer[3 + i] = (byte)(contentCheck & 0xFF);
		}
		
		crc32.reset();
		crc32.update(inData, offset, length);
			
		contentCheck = (int)crc32.getValue();
			
		outBuffer[0] = (byte)((contentCheck >>> 24) & 0xFF);
		outBuffer[1] = (byte)((contentCheck >>> 16) & 0xFF);
		outBuffer[2] = (byte)((contentCheck >>> 8) & 0xFF);
		outBuffer[3] = (byte)(contentCheck & 0xFF);
			
		System.arraycopy(inData, offset, outBuffer, 4, length);
			
		cipher.init(Cipher.ENCRYPT_MODE, secretKey, new IvParameterSpec(inBuffer));
			
		// now crypt...
		byte[] encrypted = cipher.doFinal(outBuffer, 0, length + 4);
		
		// header: session ID followed by the 4 IV bytes
		long sessionIdLocal = sessionId;
			
		outBuffer[0] = (byte)((sessionIdLocal >>> 56) & 0xFF);
		outBuffer[1] = (byte)((sessionIdLocal >>> 48) & 0xFF);
		outBuffer[2] = (byte)((sessionIdLocal >>> 40) & 0xFF);
		outBuffer[3] = (byte)((sessionIdLocal >>> 32) & 0xFF);
		outBuffer[4] = (byte)((sessionIdLocal >>> 24) & 0xFF);
		outBuffer[5] = (byte)((sessionIdLocal >>> 16) & 0xFF);
		outBuffer[6] = (byte)((sessionIdLocal >>> 8) & 0xFF);
		outBuffer[7] = (byte)(sessionIdLocal & 0xFF);
		outBuffer[8] = inBuffer[0];
		outBuffer[9] = inBuffer[1];
		outBuffer[10] = inBuffer[2];
		outBuffer[11] = inBuffer[3];
		
		System.arraycopy(encrypted, 0, outBuffer, 12, encrypted.length);
		
		DatagramPacket datagram = new DatagramPacket(outBuffer, 0, encrypted.length + 12);
		datagram.setSocketAddress(masterSocketAddress);
			
		socket.send(datagram);
		
		lastSend = System.currentTimeMillis();
	}
	
	private final void send(Random random, Cipher cipher, CRC32 crc32, SecretKey secretKey, byte[] inBuffer, byte[] outBuffer, byte[] inData)
		throws Throwable
	{
		send(random, cipher, crc32, secretKey, inBuffer, outBuffer, inData, 0, inData.length);
	}
		
	public final InetSocketAddress masterAddress() { return masterSocketAddress; }
		
	public final double incomingRate() { return systemIncomingRateMonitor.rate(); }
	
	public final double outgoingRate() { return systemOutgoingRateMonitor.rate(); }
	
	public final void updateIncomingRate(long bytesIn, int time) { systemIncomingRateMonitor.update(bytesIn, time); }
	
	public final void updateOutgoingRate(long bytesOut, int time) { systemOutgoingRateMonitor.update(bytesOut, time); }
	
	public final long userId() { return myUserId; }
	
	public final int userSearch(String withTerm)
	{
		int token = userSearchTokenCounter.incrementAndGet();
		
		if (sessionId != 0)
		{
			Message message = new Message();
			
			message.put((short)0, (short)1012);
			message.put((short)100, token);
			
			if (withTerm != null) message.put((short)102, withTerm);
			
			try { send(new SecureRandom(), Cipher.getInstance(MASTER_CIPHER), new CRC32(), masterKey, new byte[16], new byte[2048], message.toByteArray()); }
			catch (Throwable caught) {}
		}
		
		return token;
	}
	
	public final void addUserSearchListener(UserSearchListener userSearchListener)
	{
		synchronized (userSearchListeners) { userSearchListeners.add(new WeakReference<UserSearchListener>(userSearchListener)); }
	}
	
	private final void notifyUserSearchListeners(int token, String name, String userClass, int status)
	{
		synchronized (userSearchListeners)
		{
			for (Iterator<WeakReference<UserSearchListener>> iterator = userSearchListeners.iterator(); iterator.hasNext();)
			{
				UserSearchListener userSearchListener = iterator.next().get();
				
				if (userSearchListener == null) iterator.remove();
				else userSearchListener.userFound(token, name, userClass, status);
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
		catch (Throwable caught3) {}
			
		InetAddress[] localAddresses = new InetAddress[hashSet.size()];
		int index = 0;
			
		for (Iterator<InetAddress> iterator = hashSet.iterator(); iterator.hasNext();)
			localAddresses[index++] = iterator.next();
			
		return localAddresses;
	}

	private static final class EndpointRecord
	{
		public WrapperedDatagramSocket socket;
		public Integer linkId;
		public long lastTickle;
		public long reserveTime;
		public boolean registered;
	}
}
