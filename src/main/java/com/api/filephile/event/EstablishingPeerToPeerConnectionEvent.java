/*
 * Bundles what is known about a peer just before a direct connection is attempted: the
 * association, the peer's user name and numeric id, one public address and an array of private
 * addresses. The array reference is stored as passed, so later changes to it by the caller show
 * through to consumers.
 */
package com.api.filephile.event;

import com.api.filephile.Association;

import java.net.InetSocketAddress;

/**
 * Sent before P2P connection establishment.
 */
public class EstablishingPeerToPeerConnectionEvent extends FilePhileEvent {
	public final Association association;
	public final String userName;
	public final long userId;
	public final InetSocketAddress peerPublicAddress;
	public final InetSocketAddress[] peerPrivateAddresses;
	public EstablishingPeerToPeerConnectionEvent(Association association,String userName,long userId,InetSocketAddress peerPublicAddress,InetSocketAddress[] peerPrivateAddresses) {
		super(ESTABLISHING_P2P_CONNECTION);
		this.association = association;
		this.userName = userName;
		this.userId = userId;
		this.peerPublicAddress = peerPublicAddress;
		this.peerPrivateAddresses = peerPrivateAddresses;
	}
}
