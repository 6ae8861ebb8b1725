package com.api.filephile;

import com.api.filephile.event.FatalUnexpectedExceptionEvent;
import com.api.filephile.event.FilePhileEventQueue;
import com.api.filephile.event.WarningUnexpectedExceptionEvent;

import java.io.IOException;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Random;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

/**
 * Implements a raw connection over a UDP socket.
 *
 */
public abstract class DatagramLink extends Thread
{
    /**
     * Maximum number of bytes in the datagram packet. Include a bit of
     * padding so that the Inflater knows when to stop decompressing.
     */
    public static final int MAX_PACKET_SIZE = 8194;

    /**
     * The frequency in milliseconds to send incoming keep-alive packets.
     */
    public static final long PING_FREQUENCY = 30000;

    /**
     * The frequency to initially send incoming keep-alive packets.
     */
    public static final long INITIAL_PING_FREQUENCY = 1000;

    /**
     * Delay all DatagramLink implementations so that they can start at
     * roughly the same time.
     */
    public static final long SYNC_DELAY = 5000;

    /**
     * Packet id that is sent to check if an endpoint is still up.
     */
    private static final byte PING_PACKET_ID = (byte)0x93;

    /**
     * Packet in response to a ping.
     */
    private static final byte PONG_PACKET_ID = (byte)0x23;

    /**
     * Initialization vector for AES.
     */
    private static final byte[] AES_INIT_VECTOR = { 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00, 0x00 };

    /**
     * Name of the cipher to use for this link.
     */
    private static final String CIPHER = "AES/CBC/PKCS5Padding";

    /**
     * Used to notify the GUI of errors.
     */
    private final FilePhileEventQueue eventQueue;

    /**
     * Socket used for all incoming and outgoing packets of this link.
     */
    private final java.net.DatagramSocket socket;

    /**
     * Master session that hosts this DatagramLink.
     */
    private final NetworkSession masterSession;

    /**
     * Endpoint on the public network, if any.
     */
    private java.net.InetSocketAddress publicEndpoint;

    /**
     * Endpoints on the private network, if any.
     */
    private java.net.InetSocketAddress[] privateEndpoints;

    /**
     * Current endpoint that is in use for incoming and outgoing packets.
     */
    private volatile java.net.InetSocketAddress endpoint;

    /**
     * Key used to encrypt and decrypt data.
     */
    private javax.crypto.spec.SecretKeySpec secretKey;

    /**
     * Outgoing compress buffer.
     */
    private byte[] compressBuf;

    /**
     * Outgoing compressor.
     */
    private java.util.zip.Deflater deflater;

    /**
     * Encrypt outgoing data with this cipher.
     */
    private javax.crypto.Cipher outCipher;

    /**
     * Time this link was created.
     */
    private long createTime;

    /**
     * How long this DatagramLink should wait before checking the state
     * of its connections.
     */
    private long syncDelay;

    /**
     * Time to start the DatagramLink, to keep all links within a pair of
     * sessions in sync.
     */
    private long startAt;

    /**
     * Timestamp when the last packet was received.
     */
    private volatile long lastReceive;

    /**
     * Temporary unique id used by this link for incoming packets.
     */
    private final int linkId;

    /**
     * True if this connection is open, which means a socket is open.
     */
    private volatile boolean open;

    /**
     * Create a parallel reader and writer socket pair for this UDP handler.
     *
     * @param eventQueue External queue for sending GUI events.
     * @param masterSession Session this writer is writing to.
     * @param socket Socket the network interface is listening to.
     * @param linkId Temporary unique id used by this link for incoming packets.
     * @param publicEndpoint The session endpoint address.
     * @param privateEndpoints Array of localhost endpoint addresses.
     * @param secretKey Secret key used for encrypting this packet.
     * @param syncDelay Delay time to sync duplicate links.
     * @throws java.lang.SecurityException If thrown by any
     *         java.net classes or methods.
     * @throws NoSuchAlgorithmException If the required AES
     *         symmetric key cipher is not available in this JVM.
     * @throws InvalidKeyException If the provided key is invalid.
     */
    public DatagramLink(final FilePhileEventQueue eventQueue, final NetworkSession masterSession, final java.net.DatagramSocket socket, final int linkId, final java.net.InetSocketAddress publicEndpoint, final java.net.InetSocketAddress[] privateEndpoints, final javax.crypto.spec.SecretKeySpec secretKey, final long syncDelay)
        throws SecurityException, IOException, NoSuchAlgorithmException, NoSuchPaddingException, InvalidKeyException
    {
        super("DatagramConnection");
        super.setDaemon(true);

        this.eventQueue = eventQueue;
        this.socket = socket;
        this.socket.setSoTimeout(1000);
        this.masterSession = masterSession;
        this.publicEndpoint = publicEndpoint;
        this.privateEndpoints = privateEndpoints;
        this.secretKey = secretKey;
        this.compressBuf = new byte[MAX_PACKET_SIZE];
        this.deflater = new java.util.zip.Deflater(java.util.zip.Deflater.BEST_SPEED, false);
        this.outCipher = javax.crypto.Cipher.getInstance(CIPHER);
        try
        {
            this.outCipher.init(javax.crypto.Cipher.ENCRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(AES_INIT_VECTOR));
        }
        catch (InvalidAlgorithmParameterException ex)
        {
            eventQueue.enqueue(new FatalUnexpectedExceptionEvent(ex, "DatagramLink: constructing outCipher"));
        }

        createTime = System.currentTimeMillis();
        this.syncDelay = syncDelay;
        startAt = createTime + syncDelay;
        this.linkId = linkId;
        this.open = true;
        super.start();
    }

    @Override
    protected void finalize() throws Throwable
    {
        close();
    }

    /**
     * Closes the socket, which causes the reader thread to stop
     * processing packets.
     */
    public final void close()
    {
        open = false;
        try
        {
            if (!socket.isClosed()) {
                socket.close();
            }
        }
        catch (Throwable e) {}
    }

    /**
     * Test to see if this link and its socket is open.
     *
     * @return True if the link is open.
     */
    public final boolean open()
    {
        return open;
    }

    /**
     * Returns the key used in encrypting this session.
     *
     * @return Secret key used in this session.
     */
    public final javax.crypto.spec.SecretKeySpec secretKey()
    {
        return(secretKey);
    }

    /**
     * Gets the public endpoint of this session.
     *
     * @return Public endpoint of this session.
     */
    public final java.net.InetSocketAddress publicEndpoint()
    {
        return(publicEndpoint);
    }

    /**
     * Gets all the localhost endpoints of this session.
     *
     * @return Array containing all the local endpoints.
     */
    public final java.net.InetSocketAddress[] privateEndpoints()
    {
        return(privateEndpoints);
    }

    /**
     * Returns the temporary unique id used by this link for incoming packets.
     *
     * @return The unique ID for this link.
     */
    public final int linkId()
    {
        return linkId;
    }

    @Override
    public void run()
    {
        //Buffers that are used in this connection.
        byte[] decompressBuf = new byte[MAX_PACKET_SIZE];
        byte[] pingPkt        = new byte[5];
        byte[] pongPkt        = new byte[5];
        java.net.DatagramPacket receivePacket = new java.net.DatagramPacket(new byte[MAX_PACKET_SIZE], MAX_PACKET_SIZE);

        //Get a fast decompressor used in incoming packets.
        java.util.zip.Inflater decompressor = new java.util.zip.Inflater(false);

        //Get a pseudo-random number generator for the general use in this connection.
        Random prng = new Random();
        prng.setSeed(System.currentTimeMillis() ^ (long)prng.hashCode() << 32 ^ Runtime.getRuntime().freeMemory());

        //Decrypt incoming packets with this cipher.
        javax.crypto.Cipher inCipher;
        try
        {
            inCipher = javax.crypto.Cipher.getInstance(CIPHER);
            inCipher.init(javax.crypto.Cipher.DECRYPT_MODE, secretKey, new javax.crypto.spec.IvParameterSpec(AES_INIT_VECTOR));
        }
        catch (Throwable t)
        {
            eventQueue.enqueue(new FatalUnexpectedExceptionEvent(t, "DatagramLink: creating inCipher and prng in run()"));
            open = false;
            return;
        }

        pingPkt[0] = PING_PACKET_ID;
        pingPkt[1] = (byte)((linkId >>> 24) & 0xFF);
        pingPkt[2] = (byte)((linkId >>> 16) & 0xFF);
        pingPkt[3] = (byte)((linkId >>> 8)  & 0xFF);
        pingPkt[4] = (byte)((linkId >>> 0)  & 0xFF);

        pongPkt[0] = PONG_PACKET_ID;
        pongPkt[1] = (byte)((linkId >>> 24) & 0xFF);
        pongPkt[2] = (byte)((linkId >>> 16) & 0xFF);
        pongPkt[3] = (byte)((linkId >>> 8)  & 0xFF);
        pongPkt[4] = (byte)((linkId >>> 0)  & 0xFF);

        //Wait until this DatagramLink is synced with its partner.
        if(syncDelay > 0)
        {
            long delayMillis = startAt - System.currentTimeMillis();
            if(delayMillis > 0)
            {
                try
                {
                    Thread.sleep(delayMillis);
                }
                catch(Throwable t)
                {
                }
            }
        }

        //Main reading loop, will read until this connection is closed because of a network error.
        while(open)
        {
            long currentTime = System.currentTimeMillis();
            long millisSinceReceive = currentTime - lastReceive;

            //Send pings to the endpoints.
            if(millisSinceReceive > PING_FREQUENCY || (lastReceive == 0 && millisSinceReceive > INITIAL_PING_FREQUENCY))
            {
                if(endpoint == null)
                {
                    for(int i = 0; i < privateEndpoints.length; i++)
                    {
                        java.net.DatagramPacket pingPacket = new java.net.DatagramPacket(pingPkt, 5);
                        pingPacket.setSocketAddress(privateEndpoints[i]);
                        try
                        {
                            socket.send(pingPacket);
                        }
                        catch (Throwable t)
                        {
                        }
                    }
                    java.net.DatagramPacket pingPacket = new java.net.DatagramPacket(pingPkt, 5);
                    pingPacket.setSocketAddress(publicEndpoint);
                    try
                    {
                        socket.send(pingPacket);
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else
                {
                    java.net.DatagramPacket pingPacket = new java.net.DatagramPacket(pingPkt, 5);
                    pingPacket.setSocketAddress(endpoint);
                    try
                    {
                        socket.send(pingPacket);
                    }
                    catch (Throwable t)
                    {
                    }
                }
            }

            //Blocks until a packet comes in or a timeout is reached. Can also fail
            //due to network disconnect, which will close this socket.
            try
            {
                receivePacket.setLength(DatagramLink.MAX_PACKET_SIZE);
                socket.receive(receivePacket);
            }
            catch (SocketTimeoutException | PortUnreachableException e)
            {
                continue;
            }
            catch (Throwable t)
            {
                if(open && !socket.isClosed())
                {
                    eventQueue.enqueue(new WarningUnexpectedExceptionEvent(t, "DatagramLink socket.receive()"));
                }
                open = false;
                break;
            }
            if(receivePacket.getLength() <= 0)
            {
                continue;
            }

            currentTime = System.currentTimeMillis();
            masterSession.updateIncomingRate(currentTime, receivePacket.getLength());

            //Short ping packet.
            if(receivePacket.getLength() == 5)
            {
                //Check to see if this link's own id is in the packet.
                boolean idMatching = true;
                {
                    byte[] data = receivePacket.getData();
                    int offset = receivePacket.getOffset();
                    for(int i = 1; i < 5; i++)
                    {
                        if(data[i + offset] != pingPkt[i])
                        {
                            idMatching = false;
                            break;
                        }
                    }
                }
                //Ignore ping and pong packets carrying this link's own id.
                if(idMatching)
                {
                    continue;
                }

                if(receivePacket.getData()[receivePacket.getOffset()] == PING_PACKET_ID)
                {
                    java.net.InetSocketAddress replyEndpoint;
                    if(this.endpoint == null)
                    {
                        //There was no previously established endpoint so allow a pong to any
                        //of the private endpoints.
                        replyEndpoint = null;
                        for(int i = 0; i < privateEndpoints.length; i++)
                        {
                            if(privateEndpoints[i].equals(receivePacket.getSocketAddress()))
                            {
                                replyEndpoint = privateEndpoints[i];
                            }
                        }
                        if(replyEndpoint == null)
                        {
                            replyEndpoint = publicEndpoint;
                        }
                    }
                    else
                    {
                        //When a ping comes in from a previously established endpoint, the
                        //line is still up. Update the lastReceive time to keep the link up.
                        lastReceive = currentTime;
                        replyEndpoint = this.endpoint;
                    }

                    java.net.DatagramPacket pongPacket = new java.net.DatagramPacket(pongPkt, 5);
                    pongPacket.setSocketAddress(replyEndpoint);
                    try
                    {
                        socket.send(pongPacket);
                    }
                    catch (Throwable t)
                    {
                    }
                }
                else if(receivePacket.getData()[receivePacket.getOffset()] == PONG_PACKET_ID)
                {
                    //Establish the endpoint if one doesn't already exist. Choose the last
                    //matching private endpoint or the public endpoint if there was no private
                    //endpoint.
                    if(endpoint == null)
                    {
                        for(int i = 0; i < privateEndpoints.length; i++)
                        {
                            if(privateEndpoints[i].equals(receivePacket.getSocketAddress()))
                            {
                                endpoint = privateEndpoints[i];
                            }
                        }
                        if(endpoint == null)
                        {
                            endpoint = publicEndpoint;
                        }
                    }
                    try
                    {
                        if(lastReceive == 0)
                        {
                            socket.setSoTimeout((int)(PING_FREQUENCY / 4));
                        }
                    }
                    catch (Throwable t)
                    {
                    }
                    lastReceive = currentTime;
                }
                continue;
            }

            byte[] data = receivePacket.getData();

            //Decrypt, decompress and process the packet.
            try
            {
                data = inCipher.doFinal(data, receivePacket.getOffset(), receivePacket.getLength());

                //Drop incoming packet. Wasn't an AES packet.
                if(data.length <= 4)
                {
                    continue;
                }

                decompressor.reset();
                decompressor.setInput(data, 4, data.length - 4);
                int decompressed = decompressor.inflate(decompressBuf);

                //Not a zlib stream or the packet is bigger than the buffer.
                if(decompressed <= 0 || decompressor.finished() == false)
                {
                    System.out.println("inflater.finished() = " + decompressor.finished());
                    continue;
                }

                lastReceive = currentTime;

                handlePacket(currentTime, prng, (java.net.InetSocketAddress)receivePacket.getSocketAddress(), decompressBuf, 0, decompressed);
            }
            catch(Throwable t)
            {
            }
        }
        decompressor.end();
        socket.close();
    }
    
    /**
     * Write out some data over this DatagramLink's connection.
     * @param prng PRNG to use for writing. This is done for synchronization purposes.
     * @param data Bytes to send.
     * @param offset Offset in data to send.
     * @param len Length of bytes from offset to send.
     * @throws java.io.IOException If the packet could not be sent.
     * @throws java.lang.IllegalArgumentException If the data is too big after compression.
     */
    public final void send(final Random prng, byte[] data, int offset, int len) throws IOException, IllegalArgumentException, BadPaddingException, IllegalBlockSizeException
    {
        if (endpoint == null) {
            return;
        }
        java.net.DatagramPacket pkt = null;
        int packetLength;
        synchronized (deflater)
        {
            deflater.reset();
            deflater.setInput(data, offset, len);
            deflater.finish();
            packetLength = deflater.deflate(compressBuf, 4, compressBuf.length - 4);

            if (deflater.finished() == false)
            {
                throw new IllegalArgumentException("Packet too large");
            }
            else if (packetLength <= 0)
            {
                throw new IllegalArgumentException("Packet is empty or could not compress");
            }

            //Prefix the compressed data with four random bytes.
            int randomPrefix = prng.nextInt();
            compressBuf[0] = (byte)((randomPrefix >>> 24) & 0xFF);
            compressBuf[1] = (byte)((randomPrefix >>> 16) & 0xFF);
            compressBuf[2] = (byte)((randomPrefix >>> 8)  & 0xFF);
            compressBuf[3] = (byte)((randomPrefix >>> 0)  & 0xFF);

            //Encrypt the outgoing packet.
            byte[] encryptedOutgoing = outCipher.doFinal(compressBuf, 0, packetLength + 4);

            pkt = new java.net.DatagramPacket(encryptedOutgoing, encryptedOutgoing.length);
            packetLength = encryptedOutgoing.length;
        }
        pkt.setSocketAddress(this.endpoint);
        socket.send(pkt);

        masterSession.updateOutgoingRate(System.currentTimeMillis(), packetLength);
    }
    
    /**
     * Writes a packet as-is without encrypting, compressing, or counting
     * it in the outgoing rate limit.
     *
     * @param packet Packet to send.
     * @throws IOException If send failed.
     */
    public final void sendRaw(final java.net.DatagramPacket packet) throws IOException
    {
        socket.send(packet);
    }
    
    /**
     * Returns the time since the last incoming packet, or since this link
     * was created if nothing has been received yet.
     *
     * @return Number of milliseconds since last incoming packet.
     */
    public final long inactivity()
    {
        return lastReceive == 0 ? System.currentTimeMillis() - createTime : System.currentTimeMillis() - lastReceive;
    }
    
    /**
     * Returns true once an endpoint has been established.
     * @return True if an endpoint has been established.
     */
    public final boolean established()
    {
        return endpoint != null;
    }
    
    /**
     * Return the start delay of this link.
     *
     * @return The startup delay of this link.
     */
    public final long syncDelay()
    {
        return syncDelay;
    }

    /**
     * Processes a non-ping and non-pong packet of decrypted and decompressed
     * bytes.
     *
     * @param receiveTime Time this packet was received.
     * @param prng PRNG to use for generating unique keys, for preventing replay attacks.
     * @param sender Senders address.
     * @param data Array containing decompressed bytes.
     * @param offset Offset in the byte array.
     * @param length Length of bytes.
     * @throws java.lang.Throwable On any exception.
     */
    protected abstract void handlePacket(final long receiveTime, final Random prng, final java.net.InetSocketAddress sender, final byte[] data, final int offset, final int length) throws Throwable;
    
}
