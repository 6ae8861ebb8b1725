/*
 * Manages one peer relationship: the file transfers in each direction, keyed by a 16-bit transfer
 * id, a chat exchange with acknowledgements and resends, and the encrypted datagram link both
 * travel over. Incoming packets reach handlePacket through the nested link subclass. handlePacket
 * dispatches on the type byte to handlers that check the sender's computer id, update the matching
 * transfer, answer with CANCELLED or WRONG_COMPUTER packets and enqueue events. doTimerLoop is
 * meant to be called repeatedly: it runs transfer timers, prunes dead chat listeners, closes idle
 * or offline links, asks the session to connect when work remains, and resends unacknowledged
 * chats. Each collection has its own lock, and the link is read and replaced under the object's
 * monitor.
 */
package com.api.filephile;

import com.api.filephile.event.IncomingChatMessageEvent;
import com.api.filephile.event.IncomingTransferCompleteEvent;
import com.api.filephile.event.IncomingTransferEvent;
import com.api.filephile.event.IncomingTransferUpdatedEvent;
import com.api.filephile.event.OutgoingTransferCompleteEvent;
import com.api.filephile.event.OutgoingTransferUpdatedEvent;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

/**
 * Equality and hashing are based on the peer user id, and equality also uses the temporary flag,
 * so a temporary and a permanent association for the same user are distinct keys.
 */
public final class Association {

	private static final boolean PRINT_PROTOCOL_DIAGNOSTICS=false;
	/**
	 * Upper bound for the length-prefixed string fields read from packets: 8192+2 = 8194 bytes.
	 * Each handler compares against it slightly differently, so the exact accepted range is noted
	 * where it is used.
	 */
	public static final int FIELD_SIZE_SANITY_CHECK=8192+2;

	private final String with;
	private final long withUserId;
	private final NetworkSession masterSession;
	private final HashMap<Short,IncomingTransfer> incomingTransfers;
	private final HashMap<Short,OutgoingTransfer> outgoingTransfers;
	/**
	 * Chats sent but not yet acknowledged, keyed by token. The TreeMap makes resends go in
	 * ascending token order, and because tokens count down, the newest message is resent first.
	 */
	private final TreeMap<Integer,String> pendingChatMessages;
	/**
	 * Tokens of chats already received, used to drop duplicate resends. A non-null value is
	 * message text that no listener has handled yet and that is waiting to be replayed to the next
	 * listener added.
	 */
	private final HashMap<Integer,String> receivedChatMessages;

	private final FilePhile instance;
	/**
	 * Listeners are held weakly, so a listener must be strongly referenced elsewhere or it is
	 * silently pruned by the next iteration over the list.
	 */
	private final LinkedList<WeakReference<ChatListener>> chatListeners;
	/**
	 * Only the UserStatusFlags.ONLINE bit is read here: it decides whether the link is kept, and a
	 * change in it wipes the chat state in setStatus.
	 */
	private int statusFlags;
	private int associationFlags;
	private AssociationDatagramLink link;
	/**
	 * Decremented before each use, so the first token issued is Integer.MAX_VALUE-1 = 2147483646,
	 * the next 2147483645, and so on.
	 */
	private int chatTokenCounter;
	private boolean temporary;
	/**
	 * Time of the last rate-limited event, shared by the incoming and outgoing rate limiters. A
	 * value of 0 means none has happened yet, and the first delay is then computed with an elapsed
	 * time of 0.
	 */
	private long lastEventTime;

	/**
	 * Binds a datagram link to its owning association so that every decrypted packet it receives
	 * is routed to Association.handlePacket. The sender address is dropped at that point.
	 */
	private static final class AssociationDatagramLink extends DatagramLink {

		private final Association parent;

		public AssociationDatagramLink(Association parent,DatagramSocket datagramSocket,int linkId,InetSocketAddress publicEndpoint,InetSocketAddress[] privateEndpoints,SecretKeySpec key,long syncDelay) throws SecurityException,IOException,NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException {
			super(parent.instance.eventQueue(),parent.masterSession,datagramSocket,linkId,publicEndpoint,privateEndpoints, key,syncDelay);
			this.parent=parent;
		}

		@Override
		protected final void handlePacket(long currentTime,Random random,InetSocketAddress fromAddr,byte[] data,int offset,int length) throws Throwable {
			parent.handlePacket(currentTime,random,this,data,offset,length);
		}

	}

	/**
	 * Starts with no link. A link is attached later through setLink, after the master session has
	 * negotiated the endpoints and the key.
	 */
	public Association(FilePhile instance,NetworkSession masterSession,String withName,long withUserId,int statusFlags,int associationFlags,boolean isTemporary) {
		this.instance=instance;
		this.incomingTransfers=new HashMap<Short,IncomingTransfer>(8,(float)0.8);
		this.outgoingTransfers=new HashMap<Short,OutgoingTransfer>(8,(float)0.8);
		this.chatListeners=new LinkedList<WeakReference<ChatListener>>();
		this.masterSession=masterSession;
		this.with=withName;
		this.pendingChatMessages=new TreeMap<Integer,String>();
		this.receivedChatMessages=new HashMap<Integer,String>(64,(float)0.875);
		this.link=null;
		this.withUserId=withUserId;
		this.statusFlags=statusFlags;
		this.associationFlags=associationFlags;
		this.chatTokenCounter=Integer.MAX_VALUE;
		this.temporary=isTemporary;
	}

	@Override
	protected void finalize() throws Throwable {
		// Closes any open link when the association is garbage collected, so the socket link does
		// not outlive the object.
		closeLinks();
	}
	
	public final void setFlags(int flags) {
		// The session is told about the new flags before the local copy changes, so if that call
		// throws, the stored flags stay as they were.
		masterSession._setAssociationFlags(this,flags);
		this.associationFlags=flags;
	}

	public final void closeLinks() {
		synchronized(this) {
			if (link!=null) {
				link.close();
				link=null;
			}
		}
	}
	
	public final void setTemporary(boolean temporary) {
		this.temporary=temporary;
	}
	
	public final boolean isTemporary() {
		return this.temporary;
	}

	/** Runs the periodic work for all transfers and returns whether anything still needs a connection. */
	public final boolean doTimerLoop(long currentTime,Random random) {
		// hasTransfers becomes true for any transfer that is neither complete nor cancelled, and
		// also for any live chat listener. An open chat window therefore keeps the connection
		// wanted even when no file is moving.
		boolean hasTransfers=false;
		//Loop through and handle any transfers which need something
		synchronized(outgoingTransfers) {
			for (OutgoingTransfer data : outgoingTransfers.values()) {
				data.doTimerLoop(currentTime,random,this);
				if (!(data.isComplete() || data.isCancelled()))
					hasTransfers=true;
			}
		}
		synchronized(incomingTransfers) {
			for (IncomingTransfer data : incomingTransfers.values()) {
				data.doTimerLoop(currentTime,random,this);
				if (!(data.isComplete() || data.isCancelled()))
					hasTransfers=true;
			}
		}
		synchronized(chatListeners) {
			for (Iterator<WeakReference<ChatListener>> i=chatListeners.iterator();i.hasNext();) {
				if (i.next().get()==null) i.remove();
				else hasTransfers=true;
			}
		}
		if ((statusFlags & UserStatusFlags.ONLINE)!=0) {
			// The link is copied under the monitor so that the inactivity test below works on one
			// stable reference.
			AssociationDatagramLink currentLink;
			synchronized(this) {
				currentLink=link;
			}
			// A link with no traffic for more than 60000 ms is treated as dead and closed, and a
			// new connection is started below if there is still work.
			if (currentLink!=null && currentLink.inactivity()>60000) {
				closeLinks();
				currentLink=null;
			}
			// A connection is requested only while the peer is online and there is work. When the
			// peer is offline, the else branch closes any link.
			if (hasTransfers && currentLink==null) this.masterSession.initiateConnection(random,this);
		} else {
			closeLinks();
		}
		//Resend any pending chat messages while a link exists
		if (this.link!=null) synchronized(this.pendingChatMessages) {
			// Every pending chat is resent on each timer pass until its CHAT_ACK arrives and
			// handleChatAck removes it. Send failures are swallowed because the next pass retries.
			for (Map.Entry<Integer,String> chatMessage : pendingChatMessages.entrySet()) {
				try {
					_sendChat(random,chatMessage.getKey(),chatMessage.getValue());
				} catch (Throwable t) {
					//We just try to send a message - if we fail, they'll resend it next time...
				}
			}
		}
		return hasTransfers;
	}

	/**
	 * Drops cancelled transfers from both maps; each map is locked only while it is being walked.
	 */
	public final void clearCancelled() {
		synchronized(outgoingTransfers) {
			for (Iterator<OutgoingTransfer> it=outgoingTransfers.values().iterator();it.hasNext();) {
				OutgoingTransfer data=it.next();
				if (data.isCancelled()) it.remove();
			}
		}
		synchronized(incomingTransfers) {
			for (Iterator<IncomingTransfer> it=incomingTransfers.values().iterator();it.hasNext();) {
				IncomingTransfer data=it.next();
				if (data.isCancelled()) it.remove();
			}
		}
	}

	public final void clearCompleted() {
		synchronized(outgoingTransfers) {
			for (Iterator<OutgoingTransfer> it=outgoingTransfers.values().iterator();it.hasNext();) {
				OutgoingTransfer data=it.next();
				if (data.isComplete()) it.remove();
			}
		}
		synchronized(incomingTransfers) {
			for (Iterator<IncomingTransfer> it=incomingTransfers.values().iterator();it.hasNext();) {
				IncomingTransfer data=it.next();
				if (data.isComplete()) it.remove();
			}
		}
	}

	public final void clearCancelledOrCompleted() {
		synchronized(outgoingTransfers) {
			for (Iterator<OutgoingTransfer> it=outgoingTransfers.values().iterator();it.hasNext();) {
				OutgoingTransfer data=it.next();
				if (data.isCancelled() || data.isComplete()) it.remove();
			}
		}
		synchronized(incomingTransfers) {
			for (Iterator<IncomingTransfer> it=incomingTransfers.values().iterator();it.hasNext();) {
				IncomingTransfer data=it.next();
				if (data.isCancelled() || data.isComplete()) it.remove();
			}
		}
	}

	public final void setStatus(int status) {
		// Only a change in the ONLINE bit clears both chat maps. For example, going from online to
		// offline forgets duplicate-detection tokens and abandons unacknowledged sends, while
		// other flag changes keep them.
		if ((this.statusFlags & UserStatusFlags.ONLINE)!= (status & UserStatusFlags.ONLINE)) {
			synchronized(this.receivedChatMessages) {
				this.receivedChatMessages.clear();
			}
			synchronized(this.pendingChatMessages) {
				this.pendingChatMessages.clear();
			}
		}
		this.statusFlags=status;
	}

	public final int status() {
		return this.statusFlags;
	}

	public final int flags() {
		return this.associationFlags;
	}

	public final String withName() {
		return this.with;
	}

	public final long withUserId() {
		return this.withUserId;
	}

	/**
	 * Delegates entirely to the master session, identified by the peer's user id. This object's
	 * own maps and link are not touched here.
	 */
	public final void dissociate() {
		this.masterSession.dissociate(this.withUserId);
	}

	public final ArrayList<Transfer> transfers() {
		// The capacity is sized from unlocked size reads plus one. It is only a hint, so a
		// concurrent change just causes the list to grow.
		ArrayList<Transfer> result=new ArrayList<Transfer>(this.incomingTransfers.size()+this.outgoingTransfers.size()+1);
		synchronized(incomingTransfers) {
			result.addAll(incomingTransfers.values());
		}
		synchronized(outgoingTransfers) {
			result.addAll(outgoingTransfers.values());
		}
		// Incoming and outgoing transfers are merged into one list sorted by Transfer's natural
		// ordering.
		Collections.sort(result);
		return result;
	}

	public final ArrayList<Transfer> transfers(final ArrayList<Transfer> reuse) {
		// The caller's list is cleared and refilled so that repeated polling can reuse one list.
		// The same list is returned.
		reuse.clear();
		synchronized(incomingTransfers) {
			reuse.addAll(incomingTransfers.values());
		}
		synchronized(outgoingTransfers) {
			reuse.addAll(outgoingTransfers.values());
		}
		Collections.sort(reuse);
		return reuse;
	}

	/**
	 * The common header is 7 bytes: a 2-byte transfer id, the sender's 4-byte computer id, and a
	 * 1-byte packet type. Chat packets carry transfer id 0. An unknown type matches no case and is
	 * ignored, and a truncated packet throws IOException from the stream reads.
	 */
	private final void handlePacket(long currentTime,Random random,DatagramLink datagramLink,byte[] data,int offset,int length) throws IOException,UnsupportedEncodingException {
		DataInputStream dis=new DataInputStream(new ByteArrayInputStream(data,offset,length));
		Short transferId=Short.valueOf(dis.readShort());
		int otherComputerId=dis.readInt();
		switch(dis.readByte()) {
		case Transfer.PACKET_TYPE_INIT:
			handleInit(currentTime,random,dis,transferId,otherComputerId);
			break;
		case Transfer.PACKET_TYPE_REMIND:
			handleRemind(currentTime,random,dis,transferId,otherComputerId);
			break;
		case Transfer.PACKET_TYPE_DATA:
			handleData(currentTime,random,data,length,dis,transferId,otherComputerId);
			break;
		case Transfer.PACKET_TYPE_REQUEST:
			handleRequest(currentTime,random,dis,transferId,otherComputerId);
			break;
		case Transfer.PACKET_TYPE_COMPLETE:
			handleComplete(currentTime,random,dis,transferId,otherComputerId);
			break;
		case Transfer.PACKET_TYPE_CANCELLED:
			handleCancelled(random,dis,transferId,otherComputerId);
			break;
		case Transfer.PACKET_TYPE_WRONG_COMPUTER:
			handleWrongComputer(transferId);
			break;
		case Transfer.PACKET_TYPE_CHAT:
			handleChat(random,dis);
			break;
		case Transfer.PACKET_TYPE_CHAT_ACK:
			handleChatAck(dis);
			break;
		}
	}

	private final void handleChatAck(DataInputStream dis) throws IOException {
		// An ACK for a token that is not pending, such as a duplicate ACK, has no effect.
		int chatToken=dis.readInt();
		synchronized(pendingChatMessages) {
			pendingChatMessages.remove(Integer.valueOf(chatToken));
		}
	}

	/**
	 * The body is a 4-byte token, a signed 2-byte length and UTF-8 text. For example, "hi" gives
	 * length 2 and 2 bytes of text.
	 */
	private final void handleChat(Random random,DataInputStream dis) throws IOException,UnsupportedEncodingException {
		Integer chatToken=Integer.valueOf(dis.readInt());
		short messageMultiByteLengthInBytes=dis.readShort();
		String messageStr="";
		// Lengths 0 through 8193 are accepted. A negative or larger length skips delivery entirely
		// but still gets the ACK below, so the sender stops resending.
		if (messageMultiByteLengthInBytes>=0 && messageMultiByteLengthInBytes<FIELD_SIZE_SANITY_CHECK) {
			if (messageMultiByteLengthInBytes>0) {
				byte[] messageStrArr=new byte[messageMultiByteLengthInBytes];
				dis.readFully(messageStrArr);
				messageStr=new String(messageStrArr,"UTF8");
			}
			//If they don't already know about this, we can let them know
			synchronized(this.receivedChatMessages) {
				// A token seen before is a resend whose ACK was lost. It is not delivered again,
				// only acknowledged again.
				if (!this.receivedChatMessages.containsKey(chatToken)) {
					boolean handled=false;
					synchronized(this.chatListeners) {
						// Listeners are offered the message in order until one returns true.
						// Cleared weak references are removed along the way.
						for (Iterator<WeakReference<ChatListener>> i=chatListeners.iterator();i.hasNext();) {
							ChatListener chatListener=i.next().get();
							if (chatListener==null) {
								i.remove();
							} else {
								handled=chatListener.chatMessage(chatToken,this.with,messageStr);
								if (handled) {
									break;
								}
							}
						}
					}
					// Handled messages are recorded with null text so they are never replayed.
					// Unhandled text is kept for addChatListener to deliver. The event is enqueued
					// in both cases.
					this.receivedChatMessages.put(chatToken,handled ? null : messageStr);
					instance.eventQueue().enqueue(new IncomingChatMessageEvent(this,messageStr));
				}
			}
		}
		//Always send an ACK back
		byte[] messageData=new byte[2+4+1+4];
		// The ACK is 11 bytes: transfer id 0 (2 bytes), this computer's id, the CHAT_ACK type and
		// the token, all big-endian. For example, computer id 0x01020304 is written as 01 02 03
		// 04.
		int computerId=instance.computerId();
		int offset=0;
		messageData[offset++]=0;
		messageData[offset++]=0;
		messageData[offset++]=(byte)((computerId>>>24) & 0xff);
		messageData[offset++]=(byte)((computerId>>>16) & 0xff);
		messageData[offset++]=(byte)((computerId>>>8) & 0xff);
		messageData[offset++]=(byte)((computerId) & 0xff);
		messageData[offset++]=Transfer.PACKET_TYPE_CHAT_ACK;
		messageData[offset++]=(byte)((chatToken.intValue()>>>24) & 0xff);
		messageData[offset++]=(byte)((chatToken.intValue()>>>16) & 0xff);
		messageData[offset++]=(byte)((chatToken.intValue()>>>8) & 0xff);
		messageData[offset++]=(byte)((chatToken.intValue()) & 0xff);
		send(random,messageData,0,messageData.length);
	}

	/**
	 * The id may exist in either map, so both are checked. Activity on the transfer is suspended
	 * until setLink clears the flag on a new link.
	 */
	private final void handleWrongComputer(Short transferId) {
		synchronized(this.outgoingTransfers) {
			Transfer t=this.outgoingTransfers.get(transferId);
			if (t!=null) {
				t.setSuspendActivity(true);
			}
		}
		synchronized(this.incomingTransfers) {
			Transfer t=this.incomingTransfers.get(transferId);
			if (t!=null) {
				t.setSuspendActivity(true);
			}
		}
	}

	/** The other side cancelled a transfer */
	private final void handleCancelled(Random random,DataInputStream dis,Short transferId,int otherComputerId) throws IOException {
		// Reason lengths 1 through 8194 are read as UTF-8. Zero, negative or larger lengths, and
		// any read or decode failure, fall back to the text "Cancelled".
		String messageStr=null;
		try {
			short messageMultiByteLengthInBytes=dis.readShort();
			if (messageMultiByteLengthInBytes<=0 || messageMultiByteLengthInBytes>FIELD_SIZE_SANITY_CHECK) {
				messageStr="Cancelled";
			} else {
				byte[] messageStrArr=new byte[messageMultiByteLengthInBytes];
				dis.readFully(messageStrArr);
				messageStr=new String(messageStrArr,"UTF8");
			}
		} catch (Throwable t) {
			messageStr="Cancelled";
		}
		synchronized(this.outgoingTransfers) {
			Transfer t=this.outgoingTransfers.get(transferId);
			if (t!=null) {
				// A cancel is honoured only from the computer bound to the transfer, or when none
				// is bound yet. Otherwise the transfer is suspended and the sender is told it is
				// the wrong computer.
				if (t.hasOtherComputerId() && t.otherComputerId()!=otherComputerId) {
					t.setSuspendActivity(true);
					this.sendWrongComputer(random,transferId);
				} else {
					t.cancel(messageStr);
				}
			}
		}
		synchronized(this.incomingTransfers) {
			Transfer t=this.incomingTransfers.get(transferId);
			if (t!=null) {
				if (t.hasOtherComputerId() && t.otherComputerId()!=otherComputerId) {
					t.setSuspendActivity(true);
					this.sendWrongComputer(random,transferId);
				} else {
					t.cancel(messageStr);
				}
			}
		}
	}

	private void handleComplete(long currentTime,Random random,DataInputStream dis,Short transferId,int otherComputerId) throws IOException {
		// The byte count is read to move past the field. The outgoing map is searched first, and
		// the incoming map only when the id is not outgoing.
		long totalBytesReceived=dis.readLong();
		OutgoingTransfer transfer;
		synchronized(this.outgoingTransfers) {
			transfer=outgoingTransfers.get(transferId);
		}
		if (transfer!=null) {
			// An outgoing transfer with no bound computer accepts COMPLETE from any sender.
			if (transfer.hasOtherComputerId() && transfer.otherComputerId()!=otherComputerId) {
				transfer.setSuspendActivity(true);
				this.sendWrongComputer(random,transferId);
			} else {
				transfer.handleComplete(currentTime,random,this,masterSession);
				instance.eventQueue().enqueue(new OutgoingTransferCompleteEvent(this,transfer));
			}
		} else {
			IncomingTransfer incomingTransfer=null;
			synchronized(this.incomingTransfers) {
				incomingTransfer=incomingTransfers.get(transferId);
			}
			if (incomingTransfer!=null) {
				// Unlike the outgoing branch, this compares the computer id directly, so the
				// sender must match the id stored when INIT was accepted.
				if (incomingTransfer.otherComputerId()==otherComputerId) {
					incomingTransfer.handleComplete(currentTime,random,this,masterSession);
					instance.eventQueue().enqueue(new IncomingTransferCompleteEvent(this,incomingTransfer));
				} else {
					incomingTransfer.setSuspendActivity(true);
					this.sendWrongComputer(random,transferId);
				}
			}
		}
	}

	private void handleRequest(long currentTime,Random random,DataInputStream dis,Short transferId,int otherComputerId) throws IOException {
		int dataBytesSent=0;
		OutgoingTransfer transfer;
		synchronized(this.outgoingTransfers) {
			transfer=outgoingTransfers.get(transferId);
		}
		boolean hadStalledBefore=false;
		// A request for an unknown or cancelled transfer is answered with CANCELLED, carrying "No
		// Such Transfer" or the stored reason.
		if (transfer!=null && !transfer.isCancelled()) {
			hadStalledBefore=transfer.isStalled();
			// The first request binds the transfer to the requesting computer. Later requests from
			// a different computer are refused as the wrong computer.
			if (!transfer.hasOtherComputerId()) transfer.setOtherComputerId(otherComputerId);
			if (transfer.otherComputerId()!=otherComputerId) {
				transfer.setSuspendActivity(true);
				this.sendWrongComputer(random,transferId);
			} else {
				// Throttles to the configured outgoing rate, passing the time elapsed since the
				// previous rate-limited event. currentTime is then refreshed so that the sends and
				// the rate accounting use the time after the delay.
				this.instance.outgoingRateLimiter().delay(this.instance.outgoingRate(),(this.lastEventTime==0) ? 0 : (currentTime-this.lastEventTime));
				this.lastEventTime=currentTime;
				currentTime=System.currentTimeMillis();
				// The rest of the packet is a sequence of 25-byte entries: 1 flag byte, a 4-byte
				// file number, a 4-byte block index, 8 bytes of bytes complete and an 8-byte
				// percentage. An invalid field throws and abandons the remaining entries, but
				// earlier entries have already been served.
				while(dis.available()>0) {
					int requestFlags=dis.readByte();
					int fileNumber=dis.readInt();
					if (fileNumber<0) throw new IOException("File number invalid");
					int blockIndex=dis.readInt();
					if (blockIndex<0) throw new IOException("Block number is not valid");
					long bytesComplete=dis.readLong();
					if (bytesComplete<0) throw new IOException("Bytes complete is not valid");
					double percentComplete=dis.readDouble();
					if (percentComplete<0 || percentComplete>1) throw new IOException("Percent complete is not valid");
					// Sums the data bytes sent for all entries so that the rate monitor is updated
					// once per packet.
					dataBytesSent+=
							transfer.handleRequest(currentTime,random,this,fileNumber,blockIndex, bytesComplete,percentComplete,(requestFlags & Transfer.PACKET_FLAG_SHORT_DATA_HEADER)!=0,(requestFlags & Transfer.PACKET_FLAG_LAST_IN_WINDOW)!=0);
					instance.eventQueue().enqueue(new OutgoingTransferUpdatedEvent(this,transfer));
				}
			}
		} else {
			this.sendCancelled(random,transferId,(transfer==null) ? "No Such Transfer" : transfer.cancelReason());
		}
		if (dataBytesSent>0) {
			// If the transfer was stalled before this request, the monitor's timer is restarted
			// instead of counting these bytes, so the time spent stalled is not averaged into the
			// rate.
			if (hadStalledBefore) {
				transfer.rateMonitor.resetTimer();
			} else {
				transfer.updateRateMonitor(currentTime,dataBytesSent);
			}
		}
	}

	private void handleData(long currentTime,Random random,byte[] data,int length,DataInputStream dis,Short transferId,int otherComputerId) throws IOException,UnsupportedEncodingException {
		// The header holds a flag byte, file number, block number, total blocks and file size. If
		// the CHECKSUM flag is set, an 8-byte checksum follows.
		int requestFlags=dis.readByte();
		int fileNumber=dis.readInt();
		int blockNumber=dis.readInt();
		int totalBlocks=dis.readInt();
		long fileSize=dis.readLong();
		long checksum=0;
		if ((requestFlags & Transfer.PACKET_FLAG_CHECKSUM)!=0) checksum=dis.readLong();
		String relPathFileStr=null;
		String extendedAttributesStr=null;
		long lastModified=-1;
		// A full header adds the total file count, total bytes, the last-modified time and three
		// length-prefixed strings. A short header omits them, and relPathFileStr and
		// extendedAttributesStr stay null.
		if ((requestFlags & Transfer.PACKET_FLAG_SHORT_DATA_HEADER)==0) {
			int totalFiles=dis.readInt();
			if (totalFiles<=0) throw new IOException("Total file count invalid");
			long totalBytes=dis.readLong();
			if (totalBytes<0) throw new IOException("Total byte count invalid");
			lastModified=dis.readLong();
			// Any negative lastModified is stored as -1.
			if (lastModified<0) lastModified=-1;
			short basePathLength=dis.readShort();
			// The base path must be 1 to 8194 bytes, while the file name and the attributes may be
			// 0 to 8194 bytes. A bad value throws before any transfer is looked up.
			if (basePathLength<=0 || basePathLength>FIELD_SIZE_SANITY_CHECK) throw new IOException("Base path length invalid");
			//The base path is read past but not used here
			byte[] basePathArr=new byte[basePathLength];
			dis.readFully(basePathArr);
			short fileNameLength=dis.readShort();
			if (fileNameLength<0 || fileNameLength>FIELD_SIZE_SANITY_CHECK) throw new IOException("File name length invalid");
			byte[] fileNameArr=new byte[fileNameLength];
			dis.readFully(fileNameArr);
			relPathFileStr=new String(fileNameArr,"UTF8");
			short extendedAttributesLength=dis.readShort();
			if (extendedAttributesLength<0 || extendedAttributesLength>FIELD_SIZE_SANITY_CHECK) throw new IOException("Extended attributes length invalid");
			if (extendedAttributesLength>0) {
				byte[] extendedAttributesArr=new byte[extendedAttributesLength];
				dis.readFully(extendedAttributesArr);
				extendedAttributesStr=new String(extendedAttributesArr,"UTF8");
			}
		}
		IncomingTransfer transfer;
		synchronized(this.incomingTransfers) {
			transfer=incomingTransfers.get(transferId);
		}
		// A transfer that exists but is not yet approved falls through every branch, so its data
		// is dropped without a reply.
		if (transfer==null || transfer.otherComputerId()!=otherComputerId) {
			//Ignore data for unknown transfers or from another computer
		} else if (transfer.isCancelled()) {
			this.sendCancelled(random,transferId,transfer.cancelReason());
		} else if (transfer.isApproved()) {
			if ((requestFlags & Transfer.PACKET_FLAG_CHECKSUM)!=0) transfer.recordChecksum(fileNumber,checksum);
			// Passes the number of header bytes consumed, length minus the unread bytes, as the
			// start of the block payload, and the unread count as its length.
			transfer.handleData(currentTime,this,fileNumber,relPathFileStr,blockNumber,totalBlocks,fileSize,lastModified,extendedAttributesStr,data,length-dis.available(),dis.available());
			// Only the last packet of a window triggers the next request window, after incoming
			// rate limiting. Fresh time is used because the delay may have passed.
			if ((requestFlags & Transfer.PACKET_FLAG_LAST_IN_WINDOW)!=0) {
				this.instance.incomingRateLimiter().delay(this.instance.incomingRate(),(this.lastEventTime==0) ? 0 : (currentTime-this.lastEventTime));
				this.lastEventTime=currentTime;
				transfer.sendNextRequestWindow(System.currentTimeMillis(),random,this);
			}
			instance.eventQueue().enqueue(new IncomingTransferUpdatedEvent(this,transfer));
		}
	}

	private void handleRemind(long currentTime,Random random,DataInputStream dis,Short transferId,int otherComputerId) throws IOException {
		// The flag byte is read past. A target computer id of 0 means the reminder is not aimed at
		// any particular computer.
		int remindFlags=dis.readByte();
		int targetComputerId=dis.readInt();
		IncomingTransfer transfer;
		synchronized(this.incomingTransfers) {
			transfer=incomingTransfers.get(transferId);
		}
		if (transfer!=null) {
			if (transfer.isCancelled()) {
				this.sendCancelled(random,transferId,transfer.cancelReason());
			} else if ((targetComputerId!=0 && targetComputerId!=this.instance.computerId())  || transfer.otherComputerId()!=otherComputerId) {
				// Reached when the reminder targets another computer or comes from a computer
				// other than the bound one.
				transfer.setSuspendActivity(true);
				this.sendWrongComputer(random,transferId);
			} else {
				if (transfer.isApproved()) transfer.sendNextRequestWindow(currentTime,random,this);
			}
		} else {
			// For an unknown transfer, an explicit target equal to this computer gets CANCELLED.
			// Any other target, including 0, gets WRONG_COMPUTER.
			if (targetComputerId==this.instance.computerId()) {
				this.sendCancelled(random, transferId, "Cancelled");
			} else {
				this.sendWrongComputer(random,transferId);
			}
		}
	}

	private final void handleInit(long currentTime,Random random,DataInputStream dis,Short transferId,int otherComputerId) throws IOException,UnsupportedEncodingException {
		// A flag byte is skipped. After it come the file count (must be above 0), the total bytes
		// (must not be negative), the base path and description strings, and the target computer
		// id.
		dis.readByte();
		int totalFiles=dis.readInt();
		if (totalFiles<=0) throw new IOException("Total file count invalid");
		long totalBytes=dis.readLong();
		if (totalBytes<0) throw new IOException("Total byte count invalid");
		short userFriendlyBasePathLength=dis.readShort();
		String userFriendlyBasePath=null;
		// The base path must be 1 to 8194 bytes. A negative description length is read as empty,
		// while one above 8194 throws.
		if (userFriendlyBasePathLength<=0 || userFriendlyBasePathLength>FIELD_SIZE_SANITY_CHECK) throw new IOException("Base path length invalid");
		byte[] userFriendlyBasePathArr=new byte[userFriendlyBasePathLength];
		dis.readFully(userFriendlyBasePathArr);
		userFriendlyBasePath=new String(userFriendlyBasePathArr,"UTF8");
		short userFriendlyDescriptionLength=dis.readShort();
		String userFriendlyDescription=null;
		if (userFriendlyDescriptionLength<0) userFriendlyDescriptionLength=0;
		else if (userFriendlyDescriptionLength>FIELD_SIZE_SANITY_CHECK) throw new IOException("Description length invalid");
		byte[] userFriendlyDescriptionArr=new byte[userFriendlyDescriptionLength];
		dis.readFully(userFriendlyDescriptionArr);
		userFriendlyDescription=new String(userFriendlyDescriptionArr,"UTF8");
		int targetComputerId=dis.readInt();
		IncomingTransfer incomingTransfer;
		synchronized(this.incomingTransfers) {
			incomingTransfer=incomingTransfers.get(transferId);
		}
		// A repeated INIT from the bound computer, targeted at this computer or at none, is a
		// resend. It gets the cancel reason, the next request window, or nothing while approval is
		// pending.
		if (incomingTransfer!=null) {
			if ((targetComputerId==0 || targetComputerId==this.instance.computerId()) && incomingTransfer.otherComputerId()==otherComputerId) {
				//It's just a re-INIT
				if (incomingTransfer.isCancelled()) {
					this.sendCancelled(random,transferId,incomingTransfer.cancelReason());
				} else if (incomingTransfer.isApproved()) {
					incomingTransfer.sendNextRequestWindow(currentTime,random,this);
				}
				//Otherwise ignore - just waiting for approval
			} else {
				incomingTransfer.setSuspendActivity(true);
				this.sendWrongComputer(random,transferId);
			}
		} else if (userFriendlyBasePath!=null && incomingTransfer==null) {
			if (targetComputerId!=0 && targetComputerId!=this.instance.computerId()) {
				this.sendWrongComputer(random,transferId);
			} else if (userFriendlyBasePath.indexOf('/')>=0 || userFriendlyBasePath.indexOf('\\')>=0 || userFriendlyBasePath.indexOf(File.separatorChar)>=0) {
				// A base name containing '/', '\\' or the platform separator is refused, so an
				// incoming transfer is always rooted at a single path component.
				this.sendCancelled(random,transferId,"Invalid Base Name");
			} else {
				IncomingTransfer initTransfer=null;
				synchronized(this.incomingTransfers) {
					// Request windows of all existing incoming transfers are reset before the new
					// transfer is registered. The new transfer is bound to the sending computer at
					// creation.
					for (IncomingTransfer t : incomingTransfers.values()) t.resetWindow();
					initTransfer=new IncomingTransfer(transferId,this.instance.computerId(),userFriendlyBasePath,totalFiles,totalBytes,userFriendlyDescription);
					initTransfer.setOtherComputerId(otherComputerId);
					incomingTransfers.put(transferId,initTransfer);
				}
				// The event is enqueued after the map lock is released. The transfer waits for
				// approval, and data for it is dropped until it is approved.
				instance.eventQueue().enqueue(new IncomingTransferEvent(this,initTransfer,userFriendlyBasePath,totalFiles,totalBytes));
			}
		}
	}

	public final void addChatListener(ChatListener chatListener) {
		boolean found=false;
		synchronized(this.chatListeners) {
			// The listener is added only if it is not already present, compared by identity.
			// Cleared entries are pruned on the way.
			for (Iterator<WeakReference<ChatListener>> i=chatListeners.iterator();i.hasNext();) {
				ChatListener listener=i.next().get();
				if (listener==null) {
					i.remove();
				} else {
					if (listener==chatListener) {
						found=true;
					}
				}
			}
			if (!found) {
				this.chatListeners.add(new WeakReference<ChatListener>(chatListener));
			}
		}
		// Replays every message received while no listener handled it, then sets each entry to
		// null so the message is delivered once. The keys stay as duplicate guards.
		synchronized(this.receivedChatMessages) {
			for (Map.Entry<Integer,String> previousMessage : receivedChatMessages.entrySet()) {
				if (previousMessage.getValue()!=null) {
					chatListener.chatMessage(previousMessage.getKey(),this.with,previousMessage.getValue());
					receivedChatMessages.put(previousMessage.getKey(),null);
				}
			}
		}
	}

	public final int sendChat(Random random,String message) throws IOException {
		synchronized(this.pendingChatMessages) {
			// The token is taken, the message is stored and all pending messages are sent under
			// one lock. A new message therefore also triggers a resend of every earlier
			// unacknowledged one.
			int chatToken=--chatTokenCounter;
			pendingChatMessages.put(Integer.valueOf(chatToken),message);
			for (Map.Entry<Integer,String> chatMessage : pendingChatMessages.entrySet()) {
				_sendChat(random,chatMessage.getKey(),chatMessage.getValue());
			}
			return chatToken;
		}
	}

	private final void _sendChat(Random random,int chatToken,String message) throws IOException {
		byte[] messageDataMultiByteArr=message.getBytes("UTF8");
		// The CHAT packet is 13 + n bytes: transfer id 0, computer id, type, 4-byte token, 2-byte
		// length and n bytes of UTF-8. For example, "hi" produces 15 bytes.
		byte[] messageData=new byte[2+4+1+4+2+messageDataMultiByteArr.length];
		int computerId=instance.computerId();
		int offset=0;
		messageData[offset++]=0;
		messageData[offset++]=0;
		messageData[offset++]=(byte)((computerId>>>24) & 0xff);
		messageData[offset++]=(byte)((computerId>>>16) & 0xff);
		messageData[offset++]=(byte)((computerId>>>8) & 0xff);
		messageData[offset++]=(byte)((computerId) & 0xff);
		messageData[offset++]=Transfer.PACKET_TYPE_CHAT;
		messageData[offset++]=(byte)((chatToken>>>24) & 0xff);
		messageData[offset++]=(byte)((chatToken>>>16) & 0xff);
		messageData[offset++]=(byte)((chatToken>>>8) & 0xff);
		messageData[offset++]=(byte)((chatToken) & 0xff);
		// The length is written big-endian in two bytes, matching the signed short that handleChat
		// reads.
		messageData[offset++]=(byte)((messageDataMultiByteArr.length>>>8) & 0xff);
		messageData[offset++]=(byte)((messageDataMultiByteArr.length) & 0xff);
		for (int i=0;i<messageDataMultiByteArr.length;++i) messageData[offset++]=messageDataMultiByteArr[i];
		send(random,messageData,0,messageData.length);
	}

	private final void sendCancelled(Random random,short transferId,String reason) throws IOException {
		byte[] cancelledMessageMultiByteArr=reason.getBytes("UTF8");
		// The CANCELLED packet is 9 + n bytes. For example, the reason "Cancelled" (9 UTF-8 bytes)
		// produces an 18-byte packet with length bytes 00 09.
		byte[] cancelledData=new byte[2+4+1+2+cancelledMessageMultiByteArr.length];
		int computerId=instance.computerId();
		int offset=0;
		cancelledData[offset++]=(byte)((transferId>>>8) & 0xff);
		cancelledData[offset++]=(byte)(transferId & 0xff);
		cancelledData[offset++]=(byte)((computerId>>>24) & 0xff);
		cancelledData[offset++]=(byte)((computerId>>>16) & 0xff);
		cancelledData[offset++]=(byte)((computerId>>>8) & 0xff);
		cancelledData[offset++]=(byte)((computerId) & 0xff);
		cancelledData[offset++]=Transfer.PACKET_TYPE_CANCELLED;
		cancelledData[offset++]=(byte)((cancelledMessageMultiByteArr.length>>>8) & 0xff);
		cancelledData[offset++]=(byte)((cancelledMessageMultiByteArr.length) & 0xff);
		for (int i=0;i<cancelledMessageMultiByteArr.length;++i) cancelledData[offset++]=cancelledMessageMultiByteArr[i];
		send(random,cancelledData,0,cancelledData.length);
	}

	private final void sendWrongComputer(Random random,short transferId) throws IOException {
		// The WRONG_COMPUTER packet is just the 7-byte common header, with no body.
		byte[] wrongComputerData=new byte[2+4+1];
		int computerId=instance.computerId();
		int offset=0;
		wrongComputerData[offset++]=(byte)((transferId>>>8) & 0xff);
		wrongComputerData[offset++]=(byte)(transferId & 0xff);
		wrongComputerData[offset++]=(byte)((computerId>>>24) & 0xff);
		wrongComputerData[offset++]=(byte)((computerId>>>16) & 0xff);
		wrongComputerData[offset++]=(byte)((computerId>>>8) & 0xff);
		wrongComputerData[offset++]=(byte)((computerId) & 0xff);
		wrongComputerData[offset++]=Transfer.PACKET_TYPE_WRONG_COMPUTER;
		send(random,wrongComputerData,0,wrongComputerData.length);
	}

	/** Send data to the association */
	public final boolean send(Random random,byte[] data,int offset,int length) throws IOException {
		synchronized(this) {
			// Returns false and sends nothing when there is no link or it is not yet established,
			// so one-shot replies are lost, and only timer-driven resends recover.
			if (link==null || !link.established()) return false;
			try {
				link.send(random,data,offset,length);
				return true;
			} catch (BadPaddingException bpe) {
				throw new IOException(bpe.toString());
			} catch (IllegalBlockSizeException ibse) {
				throw new IOException(ibse.toString());
			}
		}
	}
	
	public final OutgoingTransfer sendFile(Random random,File file,String description) throws IOException,NoMoreTransferSlotsAvailableException,RedundantTransferException {
		// Both maps are locked incoming first, then outgoing, the same order addTransfers uses.
		synchronized(this.incomingTransfers) {
			synchronized(this.outgoingTransfers) {
				for (Iterator<IncomingTransfer> iTransfer=this.incomingTransfers.values().iterator();iTransfer.hasNext();) {
					IncomingTransfer incomingTransfer=iTransfer.next();
					// The same file may not be in an active transfer in either direction. A
					// finished or cancelled transfer of the file is removed to make room instead
					// of blocking.
					if (file.equals(incomingTransfer.baseFile())) {
						if (incomingTransfer.isComplete() || incomingTransfer.isCancelled()) iTransfer.remove();
						else throw new RedundantTransferException();
					}
				}
				for (Iterator<OutgoingTransfer> iTransfer=this.outgoingTransfers.values().iterator();iTransfer.hasNext();) {
					OutgoingTransfer outgoingTransfer=iTransfer.next();
					if (file.equals(outgoingTransfer.baseFile())) {
						if (outgoingTransfer.isComplete() || outgoingTransfer.isCancelled()) iTransfer.remove();
						else throw new RedundantTransferException();
					}
				}
				Short outgoingTransferId=null;
				// Random 16-bit ids are tried up to 1,000,000 times. Only 65536 values exist, so
				// the exception below is reached only when free ids are exhausted or very scarce.
				for (int i=0;i<1000000;++i) {
					outgoingTransferId=Short.valueOf((short)random.nextInt());
					if (!(incomingTransfers.containsKey(outgoingTransferId) || outgoingTransfers.containsKey(outgoingTransferId))) {
						//Found a viable transfer ID that is not in use
						break;
					}
					outgoingTransferId=null;
				}
				if (outgoingTransferId==null) throw new NoMoreTransferSlotsAvailableException();
				OutgoingTransfer outTransfer=new OutgoingTransfer(outgoingTransferId,instance.computerId(),file,description);
				outgoingTransfers.put(outgoingTransferId,outTransfer);
				AssociationDatagramLink associationDatagramLink=null;
				synchronized(this) {
					associationDatagramLink=link;
				}
				if (associationDatagramLink==null) {
					this.masterSession.initiateConnection(random,this);
				} else if (associationDatagramLink.inactivity()>60000) {
					// An idle link is closed and cleared only if it is still the current one, so a
					// link installed concurrently by setLink is not discarded.
					associationDatagramLink.close();
					synchronized(this) { if (link==associationDatagramLink) link=null; }
					this.masterSession.initiateConnection(random,this);
				}
				return outTransfer;
			}
		}
	}

	public final DatagramLink link() {
		synchronized(this) {
			return link;
		}
	}

	/**
	 * Registers already-built transfers under their own ids, replacing any entry with the same id.
	 * Types other than the two transfer kinds are skipped.
	 */
	public final void addTransfers(final ArrayList<Transfer> newTransfers) {
		synchronized(this.incomingTransfers) {
			synchronized(this.outgoingTransfers) {
				for (Transfer t : newTransfers) {
					if (t==null) {
						//Null entries are skipped
					} else if (t instanceof IncomingTransfer) {
						this.incomingTransfers.put(t.transferId(),(IncomingTransfer)t);
					} else if (t instanceof OutgoingTransfer) {
						this.outgoingTransfers.put(t.transferId(),(OutgoingTransfer)t);
					}
				}
			}
		}
	}

	public final DatagramLink setLink(DatagramSocket datagramSocket,int linkId,InetSocketAddress publicEndpoint,InetSocketAddress[] privateEndpoints,SecretKeySpec key,long syncDelay) throws SecurityException,IOException,NoSuchAlgorithmException,NoSuchPaddingException,InvalidKeyException {
		// A new link resets the incoming request windows and lifts every suspension, so transfers
		// paused by wrong-computer replies resume on the fresh link.
		synchronized(this.incomingTransfers) {
			for (IncomingTransfer t : this.incomingTransfers.values()) {
				t.resetWindow();
				t.setSuspendActivity(false);
			}
		}
		synchronized(this.outgoingTransfers) {
			for (OutgoingTransfer t : this.outgoingTransfers.values()) {
				t.setSuspendActivity(false);
			}
		}
		AssociationDatagramLink result;
		synchronized(this) {
			if (this.link!=null) {
				this.link.close();
			}
			// Any previous link is closed before the new one is assigned, so at most one link per
			// association is ever open.
			result=this.link=new AssociationDatagramLink(this,datagramSocket,linkId,publicEndpoint,privateEndpoints,key,syncDelay);
		}
		return result;
	}

	public final void resetLink() {
		synchronized(this) {
			if (this.link!=null) {
				this.link.close();
			}
			this.link=null;
		}
	}

	public final boolean isLinked() {
		synchronized(this) {
			// Counts as linked only when a link exists and has seen activity within the last 60000
			// ms, the same idle limit used by doTimerLoop and sendFile.
			if (this.link==null) return false;
			else return (this.link.inactivity() < 60000);
		}
	}
	
	@Override
	public int hashCode() {
		// Keeps only the low 32 bits of the user id. Associations that are equal share the same
		// user id, so this stays consistent with equals.
		return (int)this.withUserId;
	}
	
	@Override
	public boolean equals(Object other) {
		if (other==null) return false;
		else if (other instanceof Association) return this.withUserId == ((Association)other).withUserId && this.temporary==((Association)other).temporary;
		else return false;
	}

}
