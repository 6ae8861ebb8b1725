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
import com.api.filephile.Message;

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
	private static final String CIPHER = "AES/CBC/PKCS5Padding";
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
		DatagramPacket packet = new DatagramPacket(new byte[8194], 8194);
		while (true) {
			try {
				try {
					packet.setLength(8194);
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
				if (message.getShort((short)0) == 1000)
					login(message, from);
			return;
		}
		Session session = sessions.get(sessionId);
		if (session == null) {
			Message reply = message(2002);
			reply.put((short)100, sessionId);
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
			Message reply = message(2025);
			reply.put((short)100, linkId);
			send(session, reply);
		} else if (data.length > 12) {
			byte[] r = Arrays.copyOfRange(data, 8, 12);
			Cipher cipher = Cipher.getInstance(CIPHER);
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
		String name = message.getString((short)100);
		if (name == null)
			return;
		Account account = accounts.get(name.toLowerCase());
		BigInteger clientKey = null;
		SecretKeySpec key = null;
		if (account != null) {
			try {
				byte[] salt = message.getByteArray((short)102);
				Cipher cipher = Cipher.getInstance(CIPHER);
				cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(account.passwordDigest, "AES"), new IvParameterSpec(salt));
				byte[] keyBytes = cipher.doFinal(message.getByteArray((short)103));
				byte[] proof = MessageDigest.getInstance("SHA-1").digest(concat(salt, keyBytes, account.passwordDigest));
				if (Arrays.equals(proof, message.getByteArray((short)104))) {
					clientKey = new BigInteger(keyBytes);
					key = DiffieHellman.agree(DiffieHellman.clothePublicKey(clientKey), keyPair.getPrivate());
				}
			}
			catch (GeneralSecurityException | RuntimeException e) {} // refused below
		}
		if (key == null) {
			log("login refused for " + name);
			Message reply = message(2001);
			reply.put((short)1, (short)100); // invalid credentials
			reply.put((short)100, name);
			sendPlain(reply, from);
			return;
		}
		int computerId = message.getInt((short)105);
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
					send(old, message(2005));
				}
				endSession(old, false);
			}
			sessions.put(session.id, session);
			account.session = session;
			log(account.name + " logged in from " + from + " (" + message.getString((short)108) + ")");
		}
		Message reply = message(2000);
		reply.put((short)101, session.id);
		reply.put((short)102, account.userId);
		send(session, reply);
		if (old != null && old != session && old.computerId != computerId)
			send(session, message(2004));
		if (newVersion != null) {
			Message notice = message(2003);
			notice.put((short)100, FilePhile.VERSION_MAJOR);
			notice.put((short)101, FilePhile.VERSION_MINOR + 1);
			notice.put((short)102, "http://127.0.0.1:" + httpPort() + newVersionPath);
			notice.put((short)103, MessageDigest.getInstance("SHA-1").digest(newVersion));
			send(session, notice);
		}
		sendBuddyList(session);
		if (old == null)
			statusChanged(account);
	}

	private void handle(Session session, Message message) throws Exception {
		Account account = session.account;
		switch (message.getShort((short)0)) {
		case 1001: // logout
			log(account.name + " logged out");
			endSession(session, true);
			break;
		case 1010: { // associate
			String name = message.getString((short)100);
			Account buddy = name == null ? null : accounts.get(name.toLowerCase());
			Message reply = message(2010);
			reply.put((short)100, name);
			if (buddy == null || buddy == account) {
				reply.put((short)101, 0);
			} else {
				Integer flags = account.buddies.get(buddy); // a request without flags keeps those held
				account.buddies.put(buddy, message.contains((short)101) || flags == null ? message.getInt((short)101) : flags);
				reply.put((short)101, 1);
				reply.put((short)102, status(buddy));
				reply.put((short)103, buddy.userId);
				reply.put((short)104, account.buddies.get(buddy));
			}
			log(account.name + " associates with " + name + ": " + (reply.getInt((short)101) == 1 ? "done" : "refused"));
			send(session, reply);
			break;
		}
		case 1011: { // dissociate
			Account buddy = accountsById.get(message.getLong((short)100));
			Message reply = message(2011);
			if (buddy != null)
				reply.put((short)100, buddy.name);
			reply.put((short)101, buddy != null && account.buddies.remove(buddy) != null ? 1 : 0);
			reply.put((short)102, message.getLong((short)100));
			send(session, reply);
			break;
		}
		case 1012: { // user search, * matches any run of characters
			String term = message.getString((short)102);
			DictionaryMessage hits = new DictionaryMessage();
			if (term != null) {
				StringBuilder regex = new StringBuilder();
				for (String part : term.split("\\*", -1))
					regex.append(regex.length() > 0 ? ".*" : "").append(Pattern.quote(part));
				Pattern pattern = Pattern.compile(regex.toString(), Pattern.CASE_INSENSITIVE);
				for (Account found : accountsById.values())
					if (hits.size() < MAX_SEARCH_HITS && pattern.matcher(found.name).matches()) {
						Message record = new Message();
						record.put((short)1, found.name);
						record.put((short)2, status(found));
						hits.put(found.name, record.toByteArray());
					}
			}
			log(account.name + " searched for " + term + ": " + hits.size() + " found");
			Message reply = message(2012);
			reply.put((short)100, message.getInt((short)100));
			reply.put((short)101, hits.toByteArray());
			send(session, reply);
			break;
		}
		case 1013: // invite; no mail is sent from here
			log(account.name + " invites " + message.getString((short)100));
			break;
		case 1014: { // auto-accept and other flags
			Account buddy = accounts.get(String.valueOf(message.getString((short)100)).toLowerCase());
			if (account.buddies.containsKey(buddy))
				account.buddies.put(buddy, message.getInt((short)101));
			break;
		}
		case 1020:
			sendBuddyList(session);
			break;
		case 1021: // connect: hand the caller's endpoint and key on to the target
			connect(session, message);
			break;
		case 1030:
			log(account.name + " statistics: " + message.getLong((short)100) + " bytes sent, " + message.getLong((short)101)
					+ " bytes received");
			break;
		default: // 1002 timing pongs and anything else
			break;
		}
	}

	private void connect(Session session, Message message) throws Exception {
		Account target = accountsById.get(message.getLong((short)100));
		Link link = links.get(message.getInt((short)101));
		if (target == null || target.session == null || link == null || link.session != session) {
			Message reply = message(2023);
			reply.put((short)1, (short)(target == null || target.session == null ? 11000 : 11001));
			reply.put((short)100, message.getLong((short)100));
			send(session, reply);
			return;
		}
		log(session.account.name + " connects to " + target.name + " from " + link.address);
		Message forward = message(2024);
		forward.put((short)100, session.account.userId);
		forward.put((short)101, session.account.name);
		forward.put((short)102, link.address.getAddress().getHostAddress());
		forward.put((short)103, link.address.getPort());
		forward.put((short)104, message.getString((short)102));
		forward.put((short)105, message.getInt((short)103));
		forward.put((short)106, message.getBigInteger((short)104));
		forward.put((short)107, message.getLong((short)105));
		send(target.session, forward);
	}

	private void sendBuddyList(Session session) throws Exception {
		List<Message> list = new ArrayList<Message>();
		for (Map.Entry<Account, Integer> entry : session.account.buddies.entrySet()) {
			Message message = message(2020);
			message.put((short)100, entry.getKey().name);
			message.put((short)101, status(entry.getKey()));
			message.put((short)102, entry.getKey().userId);
			message.put((short)103, session.account.buddies.size());
			message.put((short)104, entry.getValue());
			list.add(message);
		}
		list.add(message(2021));
		for (int i = 0; i < list.size(); i += 20)
			send(session, list.subList(i, Math.min(i + 20, list.size())).toArray(new Message[0]));
	}

	/** Tells every online user whose list holds the account that it came online or went offline. */
	private void statusChanged(Account account) throws Exception {
		for (Account watcher : accountsById.values())
			if (watcher.session != null && watcher.buddies.containsKey(account)) {
				Message message = message(2022);
				message.put((short)100, account.userId);
				message.put((short)101, status(account));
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
		return account.session != null ? 1 : 0;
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

	private static Message message(int type) {
		Message message = new Message();
		message.put((short)0, (short)type);
		return message;
	}

	private static List<Message> parse(byte[] data, int offset, int length) {
		List<Message> messages = new ArrayList<Message>();
		DataInputStream in = new DataInputStream(new ByteArrayInputStream(data, offset, length));
		try {
			while (in.available() > 0) {
				Message message = new Message();
				message.fromStream(in, 8194, 128);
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
		Cipher cipher = Cipher.getInstance(CIPHER);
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
