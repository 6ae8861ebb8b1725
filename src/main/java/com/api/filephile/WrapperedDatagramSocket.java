package com.api.filephile;

import java.net.DatagramSocket;
import java.net.DatagramSocketImpl;
import java.net.InetAddress;
import java.net.SocketAddress;
import java.net.SocketException;
import java.util.HashSet;

/**
 * Wrapper for a UDP socket (datagram socket).
 * Keeps track of the ports bound by wrappered-datagram-sockets.
 */
public final class WrapperedDatagramSocket extends DatagramSocket
	{
	/**
	 * HashSet of 16-bit ports currently in use by wrappered-datagram-sockets
	 */
	private final static HashSet<Integer> ports = new HashSet<Integer>(128, 0.75f);
	
	/**
	 * Port this socket recorded in the set, kept for finalize: a closed socket's getLocalPort is -1
	 */
	private int recordedPort = -1;
	
	/**
	 * @return if the specified port is in use by any wrappered-datagram-sockets
	 *		regardless of whether or not a socket is open on that port!
	 */
	public final static boolean portInUse(int port)
		{
		// The port set is static and shared by all instances, so every access locks it.
		synchronized (ports)
			{
			return ports.contains(new Integer(port));
			}
		}
	
	@Override
	protected void finalize() throws Throwable
		{
		synchronized (ports)
			{
			// Unregister the port and close the socket when it is finalized.
			ports.remove(new Integer(recordedPort));
			}
		super.close();
		super.finalize();
		}
	
	/**
	 * @see DatagramSocket#DatagramSocket()
	 */
	public WrapperedDatagramSocket() throws SocketException
		{
		// The no-argument and impl constructors don't register a port in the set.
		super();
		}

	/**
	 * @see DatagramSocket#DatagramSocket(DatagramSocketImpl)
	 */
	public WrapperedDatagramSocket(DatagramSocketImpl impl)
		{
		super(impl);
		}

	/**
	 * @see DatagramSocket#DatagramSocket(SocketAddress)
	 */
	public WrapperedDatagramSocket(SocketAddress bindaddr) throws SocketException
		{
		super(bindaddr);
		synchronized (ports)
			{
			// Records the port the socket actually bound to.
			ports.add(new Integer(recordedPort = super.getLocalPort()));
			}
		}

	/**
	 * @see DatagramSocket#DatagramSocket(int)
	 */
	public WrapperedDatagramSocket(int port) throws SocketException
		{
		super(port);
		synchronized (ports)
			{
			// Records the port the socket actually bound to, which port 0 leaves to the system.
			ports.add(new Integer(recordedPort = super.getLocalPort()));
			}
		}

	/**
	 * @see DatagramSocket#DatagramSocket(int, InetAddress)
	 */
	public WrapperedDatagramSocket(int port, InetAddress laddr) throws SocketException
		{
		super(port,laddr);
		synchronized (ports)
			{
			ports.add(new Integer(recordedPort = super.getLocalPort()));
			}
		}
	}
