/*
 * Stand-in for the FilePhile master server (master.filephile.net, UDP port 8080), which can't be had
 * here. It is written from the client's side of the protocol (NetworkSession) and does only what the
 * client uses: log in, keep-alive and time-outs, buddy lists and online status, user search, invites
 * and statistics (recorded in its log), endpoint registration and brokering of direct links, and an
 * optional new-version notice. Its HTTP port serves that new version and records the error reports
 * ErrorSubmitter sends (reach it with -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=<HTTP port>).
 *
 * Accounts come from a file of e-mail=password lines; an account's user id is its line number among
 * them. Sessions, buddy lists and link registrations are held in memory only and are lost when it
 * stops. It makes a key pair of its own at each start and prints the client settings to use.
 *
 * Usage: MasterStandIn <UDP port> <HTTP port> <accounts file> [<new version jar>]
 */
package com.api.filephile.master;

import com.api.filephile.DictionaryMessage;
import com.api.filephile.DiffieHellman;
import com.api.filephile.FilePhile;
import com.api.filephile.MasterErrors;
import com.api.filephile.MasterMessageFields;
import com.api.filephile.MasterMessageTypes;
import com.api.filephile.Message;
import com.api.filephile.NetworkSession;
import com.api.filephile.UserStatusFlags;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.net.URLDecoder;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.security.KeyPair;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MasterStandIn extends Thread {
	/** A session the master hears nothing from for this long is dropped (the client pings every 15 s). */
	private static final long SESSION_TIMEOUT = 45000L;
	private static final int MAX_SEARCH_HITS = 50;

	private static final class Account {
		String name;
		byte[] passwordDigest;
		long userId;
		final Map<Account, Integer> buddies = new LinkedHashMap<Account, Integer>(); // buddy -> flags
		Session session;
	}

	private static final class Session {
		long id;
		Account account;
		int computerId;
		BigInteger clientKey;
		SecretKeySpec key;
		InetSocketAddress address;
		long lastHeard;
	}

	private static final class Link {
		Session session;
		InetSocketAddress address;
	}

	private final DatagramSocket socket;
	private final HttpServer httpServer;
	private final KeyPair keyPair = DiffieHellman.generate(new SecureRandom());
	private final SecureRandom random = new SecureRandom();
	private final Map<String, Account> accounts = new HashMap<String, Account>(); // by lower-case name
	private final Map<Long, Account> accountsById = new HashMap<Long, Account>();
	private final Map<Long, Session> sessions = new HashMap<Long, Session>();
	private final Map<Integer, Link> links = new HashMap<Integer, Link>();
	private final byte[] newVersion;
	private final String newVersionPath;

	public MasterStandIn(int udpPort, int httpPort, File accountsFile, File newVersionFile) throws IOException {
		super("MasterStandIn");
		setDaemon(true);
		for (String line : Files.readAllLines(accountsFile.toPath(), StandardCharsets.UTF_8)) {
			int equals = line.indexOf('=');
			if (line.trim().startsWith("#") || equals <= 0)
				continue;
			Account account = new Account();
			account.name = line.substring(0, equals).trim();
			account.passwordDigest = md5(line.substring(equals + 1).trim());
			account.userId = accountsById.size() + 1;
			accounts.put(account.name.toLowerCase(), account);
			accountsById.put(account.userId, account);
		}
		newVersion = newVersionFile == null ? null : Files.readAllBytes(newVersionFile.toPath());
		newVersionPath = newVersionFile == null ? null : "/" + newVersionFile.getName();
		socket = new DatagramSocket(udpPort);
		socket.setSoTimeout(1000);
		httpServer = HttpServer.create(new InetSocketAddress(httpPort), 0);
		httpServer.createContext("/", new HttpHandler() {
			public void handle(HttpExchange exchange) throws IOException {
				serveHttp(exchange);
			}
		});
		httpServer.start();
	}

	public int udpPort() {
		return socket.getLocalPort();
	}

	public int httpPort() {
		return httpServer.getAddress().getPort();
	}

	/** The public value Y the clients are to be given as filephile.masterPublicKey. */
	public BigInteger publicKey() {
		return DiffieHellman.stripPublicKey(keyPair.getPublic());
	}

	public static void main(String[] args) throws Exception {
		if (args.length < 3) {
			System.out.println("Usage: MasterStandIn <UDP port> <HTTP port> <accounts file> [<new version jar>]");
			return;
		}
		MasterStandIn master = new MasterStandIn(Integer.parseInt(args[0]), Integer.parseInt(args[1]), new File(args[2]),
				args.length > 3 ? new File(args[3]) : null);
		System.out.println("FilePhile master stand-in: " + master.accounts.size() + " accounts, UDP port " + master.udpPort()
				+ ", HTTP port " + master.httpPort());
		System.out.println("Client settings:");
		System.out.println("  -Dfilephile.masterHost=127.0.0.1 -Dfilephile.masterPort=" + master.udpPort()
				+ " -Dfilephile.masterPublicKey=" + master.publicKey());
		System.out.println("  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=" + master.httpPort() + " (error reports)");
		master.run();
	}

	@Override
	public void run() {
		DatagramPacket packet = new DatagramPacket(new byte[NetworkSession.FIELD_SIZE_SANITY_CHECK], NetworkSession.FIELD_SIZE_SANITY_CHECK);
		while (true) {
			try {
				try {
					packet.setLength(NetworkSession.FIELD_SIZE_SANITY_CHECK);
					socket.receive(packet);
					receive(Arrays.copyOf(packet.getData(), packet.getLength()), (InetSocketAddress)packet.getSocketAddress());
				}
				catch (SocketTimeoutException e) {}
				long now = System.currentTimeMillis();
				for (Session session : new ArrayList<Session>(sessions.values()))
					if (now - session.lastHeard > SESSION_TIMEOUT) {
						log(session.account.name + " timed out");
						endSession(session, true);
					}
			}
			catch (Exception e) {
				log("dropped a packet: " + e);
			}
		}
	}

	private void receive(byte[] data, InetSocketAddress from) throws Exception {
		if (data.length < 8)
			return;
		long sessionId = ByteBuffer.wrap(data).getLong();
		if (sessionId == 0) {
			// plain: only a login is read; encrypted retries sent while logged out do not parse as one
			for (Message message : parse(data, 8, data.length - 8))
				if (message.getShort(MasterMessageFields.TYPE) == MasterMessageTypes.CLIENT_LOGIN)
					login(message, from);
			return;
		}
		Session session = sessions.get(sessionId);
		if (session == null) {
			Message reply = message(MasterMessageTypes.MASTER_NO_RECORD_FOR_SESSION_ID);
			reply.put(MasterMessageFields.MASTER_NO_RECORD_FOR_SESSION_ID_SESSION_ID, sessionId);
			sendPlain(reply, from);
			return;
		}
		session.lastHeard = System.currentTimeMillis();
		if (data.length == 9) {
			send(Arrays.copyOf(data, 8), session.address); // keep-alive
		} else if (data.length == 12) {
			// endpoint tickle from one of the client's spare sockets
			Link link = new Link();
			link.session = session;
			link.address = from;
			int linkId = ByteBuffer.wrap(data, 8, 4).getInt();
			links.put(linkId, link);
			Message reply = message(MasterMessageTypes.MASTER_ENDPOINT_REGISTERED);
			reply.put(MasterMessageFields.MASTER_ENDPOINT_REGISTERED_LINK_ID, linkId);
			send(session, reply);
		} else if (data.length > 12) {
			byte[] r = Arrays.copyOfRange(data, 8, 12);
			Cipher cipher = Cipher.getInstance(NetworkSession.MASTER_CIPHER);
			cipher.init(Cipher.DECRYPT_MODE, session.key, new IvParameterSpec(concat(r, r, r, r)));
			byte[] plain = cipher.doFinal(data, 12, data.length - 12);
			if (plain.length <= 4)
				return;
			CRC32 crc = new CRC32();
			crc.update(plain, 4, plain.length - 4);
			if (ByteBuffer.wrap(plain).getInt() != (int)crc.getValue())
				return; // a bad CRC is dropped silently
			for (Message message : parse(plain, 4, plain.length - 4))
				if (sessions.containsKey(sessionId))
					handle(session, message);
		}
	}

	private void login(Message message, InetSocketAddress from) throws Exception {
		String name = message.getString(MasterMessageFields.CLIENT_LOGIN_NAME);
		if (name == null)
			return;
		Account account = accounts.get(name.toLowerCase());
		BigInteger clientKey = null;
		SecretKeySpec key = null;
		if (account != null) {
			try {
				byte[] salt = message.getByteArray(MasterMessageFields.CLIENT_LOGIN_ENCRYPTED_PUBLIC_KEY_IV);
				Cipher cipher = Cipher.getInstance(NetworkSession.MASTER_CIPHER);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(account.passwordDigest, "AES"), new IvParameterSpec(salt));
				byte[] keyBytes = cipher.doFinal(message.getByteArray(MasterMessageFields.CLIENT_LOGIN_DH_ENCRYPTED_PUBLIC_KEY));
				byte[] proof = MessageDigest.getInstance("SHA-1").digest(concat(salt, keyBytes, account.passwordDigest));
				if (Arrays.equals(proof, message.getByteArray(MasterMessageFields.CLIENT_LOGIN_DH_PUBLIC_KEY_HASH))) {
					clientKey = new BigInteger(keyBytes);
					key = DiffieHellman.agree(DiffieHellman.clothePublicKey(clientKey), keyPair.getPrivate());
				}
			}
			catch (GeneralSecurityException | RuntimeException e) {} // refused below
		}
		if (key == null) {
			log("login refused for " + name);
			Message reply = message(MasterMessageTypes.MASTER_LOGIN_FAILED);
			reply.put(MasterMessageFields.ERROR, MasterErrors.FATAL_LOGIN_FAILED_INVALID_CREDENTIALS);
			reply.put(MasterMessageFields.MASTER_LOGIN_FAILED_NAME, name);
			sendPlain(reply, from);
			return;
		}
		int computerId = message.getInt(MasterMessageFields.CLIENT_LOGIN_COMPUTER_ID);
		Session old = account.session;
		Session session = old;
		if (old == null || old.computerId != computerId || !old.clientKey.equals(clientKey)) {
			session = new Session();
			do session.id = random.nextLong();
			while (session.id == 0 || sessions.containsKey(session.id));
			session.account = account;
			session.computerId = computerId;
			session.clientKey = clientKey;
			session.key = key;
			session.address = from;
			session.lastHeard = System.currentTimeMillis();
			if (old != null) {
				if (old.computerId != computerId) {
					log(account.name + " logged in from another computer");
					send(old, message(MasterMessageTypes.MASTER_LOGGED_OUT_BY_LOGIN_FROM_ANOTHER_COMPUTER));
				}
				endSession(old, false);
			}
			sessions.put(session.id, session);
			account.session = session;
			log(account.name + " logged in from " + from + " (" + message.getString(MasterMessageFields.CLIENT_LOGIN_OS_NAME) + ")");
		}
		Message reply = message(MasterMessageTypes.MASTER_LOGIN_SUCCESSFUL);
		reply.put(MasterMessageFields.MASTER_LOGIN_SUCCESSFUL_SESSION_ID, session.id);
		reply.put(MasterMessageFields.MASTER_LOGIN_SUCCESSFUL_USER_ID, account.userId);
		send(session, reply);
		if (old != null && old != session && old.computerId != computerId)
			send(session, message(MasterMessageTypes.MASTER_WAS_LOGGED_IN_FROM_ANOTHER_COMPUTER));
		if (newVersion != null) {
			Message notice = message(MasterMessageTypes.MASTER_LATEST_VERSION);
			notice.put(MasterMessageFields.MASTER_LATEST_VERSION_MAJOR, FilePhile.VERSION_MAJOR);
			notice.put(MasterMessageFields.MASTER_LATEST_VERSION_MINOR, FilePhile.VERSION_MINOR + 1);
			notice.put(MasterMessageFields.MASTER_LATEST_VERSION_URL, "http://127.0.0.1:" + httpPort() + newVersionPath);
			notice.put(MasterMessageFields.MASTER_LATEST_VERSION_SHA, MessageDigest.getInstance("SHA-1").digest(newVersion));
			send(session, notice);
		}
		sendBuddyList(session);
		if (old == null)
			statusChanged(account);
	}

	private void handle(Session session, Message message) throws Exception {
		Account account = session.account;
		switch (message.getShort(MasterMessageFields.TYPE)) {
		case MasterMessageTypes.CLIENT_LOGOUT:
			log(account.name + " logged out");
			endSession(session, true);
			break;
		case MasterMessageTypes.CLIENT_ASSOCIATE: {
			String name = message.getString(MasterMessageFields.CLIENT_ASSOCIATE_WITH_NAME);
			Account buddy = name == null ? null : accounts.get(name.toLowerCase());
			Message reply = message(MasterMessageTypes.MASTER_ASSOCIATE_RESULT);
			reply.put(MasterMessageFields.MASTER_ASSOCIATE_RESULT_FORNAME, name);
			if (buddy == null || buddy == account) {
				reply.put(MasterMessageFields.MASTER_ASSOCIATE_RESULT_CODE, 0);
			} else {
				Integer flags = account.buddies.get(buddy); // a request without flags keeps those held
				account.buddies.put(buddy, message.contains(MasterMessageFields.CLIENT_ASSOCIATE_WITH_FLAGS) || flags == null ? message.getInt(MasterMessageFields.CLIENT_ASSOCIATE_WITH_FLAGS) : flags);
				reply.put(MasterMessageFields.MASTER_ASSOCIATE_RESULT_CODE, 1);
				reply.put(MasterMessageFields.MASTER_ASSOCIATE_RESULT_USER_STATUS, status(buddy));
				reply.put(MasterMessageFields.MASTER_ASSOCIATE_RESULT_USER_ID, buddy.userId);
				reply.put(MasterMessageFields.MASTER_ASSOCIATE_RESULT_FLAGS, account.buddies.get(buddy));
			}
			log(account.name + " associates with " + name + ": " + (reply.getInt(MasterMessageFields.MASTER_ASSOCIATE_RESULT_CODE) == 1 ? "done" : "refused"));
			send(session, reply);
			break;
		}
		case MasterMessageTypes.CLIENT_DISSOCIATE: {
			Account buddy = accountsById.get(message.getLong(MasterMessageFields.CLIENT_DISSOCIATE_WITH_USER_ID));
			Message reply = message(MasterMessageTypes.MASTER_DISSOCIATE_RESULT);
			if (buddy != null)
				reply.put(MasterMessageFields.MASTER_DISSOCIATE_RESULT_FORNAME, buddy.name);
			reply.put(MasterMessageFields.MASTER_DISSOCIATE_RESULT_CODE, buddy != null && account.buddies.remove(buddy) != null ? 1 : 0);
			reply.put(MasterMessageFields.MASTER_DISSOCIATE_RESULT_USER_ID, message.getLong(MasterMessageFields.CLIENT_DISSOCIATE_WITH_USER_ID));
			send(session, reply);
			break;
		}
		case MasterMessageTypes.CLIENT_USER_SEARCH: { // * matches any run of characters
			String term = message.getString(MasterMessageFields.CLIENT_USER_SEARCH_EMAIL);
			DictionaryMessage hits = new DictionaryMessage();
			if (term != null) {
				StringBuilder regex = new StringBuilder();
				for (String part : term.split("\\*", -1))
					regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
				Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
				for (Account found : accountsById.values())
					if (hits.size() < MAX_SEARCH_HITS && pattern.matcher(found.name).matches()) {
						Message record = new Message();
						record.put(MasterMessageFields.USER_SEARCH_RECORD_EMAIL, found.name);
						record.put(MasterMessageFields.USER_SEARCH_RECORD_STATUS, status(found));
						hits.put(found.name, record.toByteArray());
					}
			}
			log(account.name + " searched for " + term + ": " + hits.size() + " found");
			Message reply = message(MasterMessageTypes.MASTER_USER_SEARCH_RESULT);
			reply.put(MasterMessageFields.MASTER_USER_SEARCH_RESULT_TOKEN, message.getInt(MasterMessageFields.CLIENT_USER_SEARCH_TOKEN));
			reply.put(MasterMessageFields.MASTER_USER_SEARCH_RESULT_USERS, hits.toByteArray());
			send(session, reply);
			break;
		}
		case MasterMessageTypes.CLIENT_USER_INVITE: // no mail is sent from here
			log(account.name + " invites " + message.getString(MasterMessageFields.CLIENT_USER_INVITE_EMAIL));
			break;
		case MasterMessageTypes.CLIENT_ASSOCIATE_UPDATEFLAGS: { // auto-accept and other flags
			Account buddy = accounts.get(String.valueOf(message.getString(MasterMessageFields.CLIENT_ASSOCIATE_UPDATEFLAGS_WITH_NAME)).toLowerCase());
			if (account.buddies.containsKey(buddy))
				account.buddies.put(buddy, message.getInt(MasterMessageFields.CLIENT_ASSOCIATE_UPDATEFLAGS_FLAGS));
			break;
		}
		case MasterMessageTypes.CLIENT_ENUMERATE_ASSOCIATIONS:
			sendBuddyList(session);
			break;
		case MasterMessageTypes.CLIENT_CONNECT: // hand the caller's endpoint and key on to the target
			connect(session, message);
			break;
		case MasterMessageTypes.CLIENT_STATISTICS:
			log(account.name + " statistics: " + message.getLong(MasterMessageFields.CLIENT_STATISTICS_SENT) + " bytes sent, " + message.getLong(MasterMessageFields.CLIENT_STATISTICS_RECEIVED)
					+ " bytes received");
			break;
		default: // timing pongs and anything else
			break;
		}
	}

	private void connect(Session session, Message message) throws Exception {
		Account target = accountsById.get(message.getLong(MasterMessageFields.CLIENT_CONNECT_USER_ID));
		Link link = links.get(message.getInt(MasterMessageFields.CLIENT_CONNECT_LINK_ID));
		if (target == null || target.session == null || link == null || link.session != session) {
			Message reply = message(MasterMessageTypes.MASTER_USER_CONNECT_RESPONSE);
			reply.put(MasterMessageFields.ERROR, target == null || target.session == null ? MasterErrors.CONNECT_FAILED_USER_OFFLINE : MasterErrors.CONNECT_FAILED_NO_SUCH_LINK);
			reply.put(MasterMessageFields.MASTER_USER_CONNECTING_USER_ID, message.getLong(MasterMessageFields.CLIENT_CONNECT_USER_ID));
			send(session, reply);
			return;
		}
		log(session.account.name + " connects to " + target.name + " from " + link.address);
		Message forward = message(MasterMessageTypes.MASTER_USER_CONNECTING);
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_USER_ID, session.account.userId);
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_NAME, session.account.name);
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_PUBLIC_ADDR, link.address.getAddress().getHostAddress());
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_PUBLIC_PORT, link.address.getPort());
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_PRIVATE_ADDRS, message.getString(MasterMessageFields.CLIENT_CONNECT_PRIVATE_ADDRS));
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_PRIVATE_PORT, message.getInt(MasterMessageFields.CLIENT_CONNECT_PRIVATE_PORT));
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_PEER_PUBLIC_KEY, message.getBigInteger(MasterMessageFields.CLIENT_CONNECT_PEER_PUBLIC_KEY));
		forward.put(MasterMessageFields.MASTER_USER_CONNECTING_SYNC_DELAY, message.getLong(MasterMessageFields.CLIENT_CONNECT_SYNC_DELAY));
		send(target.session, forward);
	}

	private void sendBuddyList(Session session) throws Exception {
		List<Message> list = new ArrayList<Message>();
		for (Map.Entry<Account, Integer> entry : session.account.buddies.entrySet()) {
			Message message = message(MasterMessageTypes.MASTER_ASSOCIATION_ENUMERATION);
			message.put(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_NAME, entry.getKey().name);
			message.put(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_STATUS, status(entry.getKey()));
			message.put(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_USER_ID, entry.getKey().userId);
			message.put(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_TOTAL_ASSOCIATIONS, session.account.buddies.size());
			message.put(MasterMessageFields.MASTER_ASSOCIATION_ENUMERATION_FLAGS, entry.getValue());
			list.add(message);
		}
		list.add(message(MasterMessageTypes.MASTER_ASSOCIATION_ENUMERATION_FINISHED));
		for (int i = 0; i < list.size(); i += 20)
			send(session, list.subList(i, Math.min(i + 20, list.size())).toArray(new Message[0]));
	}

	/** Tells every online user whose list holds the account that it came online or went offline. */
	private void statusChanged(Account account) throws Exception {
		for (Account watcher : accountsById.values())
			if (watcher.session != null && watcher.buddies.containsKey(account)) {
				Message message = message(MasterMessageTypes.MASTER_USER_STATUS_CHANGE);
				message.put(MasterMessageFields.MASTER_USER_STATUS_CHANGE_USER_ID, account.userId);
				message.put(MasterMessageFields.MASTER_USER_STATUS_CHANGE_NEW_STATUS, status(account));
				send(watcher.session, message);
			}
	}

	private void endSession(Session session, boolean offline) throws Exception {
		sessions.remove(session.id);
		for (Iterator<Link> links = this.links.values().iterator(); links.hasNext();)
			if (links.next().session == session)
				links.remove();
		if (session.account.session == session) {
			session.account.session = null;
			if (offline)
				statusChanged(session.account);
		}
	}

	private static int status(Account account) {
		return account.session != null ? UserStatusFlags.ONLINE : 0;
	}

	private void serveHttp(HttpExchange exchange) throws IOException {
		String path = exchange.getRequestURI().getPath();
		byte[] body;
		if (path.endsWith("/fp_report_error.php")) {
			StringBuilder report = new StringBuilder("error report from " + exchange.getRemoteAddress() + ":");
			for (String field : String.valueOf(exchange.getRequestURI().getRawQuery()).split("&"))
				report.append("\n  ").append(URLDecoder.decode(field, "UTF-8"));
			log(report.toString());
			body = "OK".getBytes("UTF-8");
		} else if (newVersion != null && path.equals(newVersionPath)) {
			log("new version fetched by " + exchange.getRemoteAddress());
			body = newVersion;
		} else {
			body = null;
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			OutputStream out = exchange.getResponseBody();
			out.write(body);
			out.close();
		}
		exchange.close();
	}

	private static Message message(short type) {
		Message message = new Message();
		message.put(MasterMessageFields.TYPE, type);
		return message;
	}

	private static List<Message> parse(byte[] data, int offset, int length) {
		List<Message> messages = new ArrayList<Message>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
		try {
			while (in.available() > 0) {
				Message message = new Message();
				message.fromStream(in, NetworkSession.FIELD_SIZE_SANITY_CHECK, NetworkSession.MESSAGE_SIZE_SANITY_CHECK);
				messages.add(message);
			}
		}
		catch (IOException e) {} // what does not parse is dropped
		return messages;
	}

	private void sendPlain(Message message, InetSocketAddress to) throws IOException {
		send(concat(new byte[8], message.toByteArray()), to);
	}

	/** Sends the messages in one packet encrypted under the session's key. */
	private void send(Session session, Message... messages) throws Exception {
		ByteArrayOutputStream payload = new ByteArrayOutputStream();
		payload.write(new byte[4]);
		for (Message message : messages)
			payload.write(message.toByteArray());
		byte[] plain = payload.toByteArray();
		CRC32 crc = new CRC32();
		crc.update(plain, 4, plain.length - 4);
		ByteBuffer.wrap(plain).putInt((int)crc.getValue());
		byte[] r = new byte[4];
		random.nextBytes(r);
		Cipher cipher = Cipher.getInstance(NetworkSession.MASTER_CIPHER);
		cipher.init(Cipher.ENCRYPT_MODE, session.key, new IvParameterSpec(concat(r, r, r, r)));
		send(concat(ByteBuffer.allocate(8).putLong(session.id).array(), r, cipher.doFinal(plain)), session.address);
	}

	private void send(byte[] data, InetSocketAddress to) throws IOException {
		DatagramPacket packet = new DatagramPacket(data, data.length);
		packet.setSocketAddress(to);
		socket.send(packet);
	}

	private static byte[] concat(byte[]... parts) {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		for (byte[] part : parts)
			out.write(part, 0, part.length);
		return out.toByteArray();
	}

	private static byte[] md5(String password) {
		try {
			return MessageDigest.getInstance("MD5").digest(password.getBytes("UTF-8"));
		}
		catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static void log(String text) {
		System.out.println(new SimpleDateFormat("HH:mm:ss").format(new Date()) + " " + text);
	}
}
