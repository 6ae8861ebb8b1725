/*
 * Keeps a map from short keys to typed values and converts it to and from a compact binary form
 * built on DataOutputStream and DataInputStream. Values go in through the put overloads and come
 * back through getters that convert between types where they can. toStream writes a pair count and
 * then, for each pair, the key, a one-byte type code and the payload. fromStream reads that same
 * layout back into the map, clearing it first so one Message can be reused for successive incoming
 * data.
 */
package com.api.filephile;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * Manages generic transmitted information.  Keys are Shorts and are interpreted by the application.  Data is stored as Shorts, Integers,
 * Longs, Doubles, Strings, byte arrays, and BigIntegers.
 */
public class Message {

	/**
	 * Each code is written as one byte ahead of its value by toStream and switched on by
	 * fromStream, so changing a code breaks reading of data written with the old one.
	 */
	private static final int TYPE_NULL=0;
	private static final int TYPE_SHORT=10;
	private static final int TYPE_INTEGER=11;
	private static final int TYPE_LONG=12;
	private static final int TYPE_DOUBLE=13;
	private static final int TYPE_STRING=14;
	private static final int TYPE_BINARY=15;
	private static final int TYPE_BIGINTEGER=16;
	
	private final HashMap<Short,Object> contents;
	
	public Message() {
		// With capacity 16 and load factor 0.875, the map holds 14 entries before it first
		// resizes.
		contents=new HashMap<Short, Object>(16, (float)0.875);
	}
	
	public final void clear() {
		contents.clear();
	}
	
	public Set<Short> keySet() {
		// The returned set is the HashMap's live view, so it reflects later puts and clears.
		return contents.keySet();
	}
	
	public final int size() {
		return contents.size();
	}
	
	public final boolean contains(short key) {
		return contents.containsKey(new Short(key));
	}
	
	/**
	 * A missing key gives 0, and a stored Number is narrowed (an Integer 70000 comes back as
	 * 4464). Any other value is parsed from its text, and Short.parseShort throws
	 * NumberFormatException if that text is not a valid short.
	 */
	public final short getShort(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return 0; }
		if (o instanceof Number) { return ((Number)o).shortValue(); }
		return Short.parseShort(o.toString());
	}
	
	public final int getInt(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return 0; }
		if (o instanceof Number) { return ((Number)o).intValue(); }
		return Integer.parseInt(o.toString());
	}
	
	public final long getLong(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return 0; }
		if (o instanceof Number) { return ((Number)o).longValue(); }
		return Long.parseLong(o.toString());
	}
	
	public final double getDouble(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return 0; }
		if (o instanceof Number) { return ((Number)o).doubleValue(); }
		return Double.parseDouble(o.toString());
	}
	
	/**
	 * A missing key gives null, and numbers come back as their decimal text.
	 */
	public final String getString(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return null; }
		return o.toString();
	}
	
	/**
	 * A stored array is returned itself, so the caller and the message share it. Any other value
	 * is turned into bytes with the platform default charset.
	 */
	public final byte[] getByteArray(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return null; }
		if (o instanceof byte[]) { return (byte[])o; }
		return o.toString().getBytes();
	}
	
	public final BigInteger getBigInteger(short key) {
		Object o=contents.get(new Short(key));
		if (o==null) { return null; }
		// The bytes are read as big-endian two's complement, the form BigInteger.toByteArray
		// produces in toStream, so {0x01, 0x00} gives 256.
		if (o instanceof byte[]) { return new BigInteger((byte[])o); }
		if (o instanceof BigInteger) { return (BigInteger)o; }
		return new BigInteger(o.toString());
	}
	

	public final void put(short key, short v) {
		contents.put(new Short(key), new Short(v));
	}
	
	public final void put(short key, int v) {
		contents.put(new Short(key), new Integer(v));
	}
	
	public final void put(short key, long v) {
		contents.put(new Short(key), new Long(v));
	}
	
	public final void put(short key, double v) {
		contents.put(new Short(key), new Double(v));
	}
	
	public final void put(short key, String v) {
		contents.put(new Short(key), v);
	}
	
	public final void put(short key, byte[] v) {
		contents.put(new Short(key), v);
	}
	
	public final void put(short key, BigInteger v) {
		contents.put(new Short(key), v);
	}
	
	
	public final byte[] toByteArray() {
		// The buffer is sized at 128 bytes per pair as a first guess and grows if needed.
		ByteArrayOutputStream baos=new ByteArrayOutputStream(contents.size()*128);
		DataOutputStream dos=new DataOutputStream(baos);
		// The stream only writes to memory here.
		try { toStream(dos); }
		catch (IOException e) { }
		return baos.toByteArray();
	}
	
	
	public final void toStream(DataOutputStream stream) throws IOException {
		// The pair count goes out as a 16-bit value ahead of the pairs, and fromStream reads it
		// with readShort.
		stream.writeShort(contents.size());
		Object v;
		for (Map.Entry<Short,Object> e : contents.entrySet()) {
			v=e.getValue();
			stream.writeShort(e.getKey());
			if (v==null) {
				stream.write(TYPE_NULL);
			} else if (v instanceof Short) {
				stream.write(TYPE_SHORT);
				stream.writeShort(((Short)v).intValue());
			} else if (v instanceof Integer) {
				stream.write(TYPE_INTEGER);
				stream.writeInt(((Integer)v).intValue());
			} else if (v instanceof Long) {
				stream.write(TYPE_LONG);
				stream.writeLong(((Long)v).longValue());
			} else if (v instanceof Double) {
				stream.write(TYPE_DOUBLE);
				stream.writeDouble(((Double)v).doubleValue());
			} else if (v instanceof byte[]) {
				stream.write(TYPE_BINARY);
				// Variable-length payloads carry a 4-byte length followed by the raw bytes, the
				// layout fromStream reads back.
				stream.writeInt(((byte[])v).length);
				stream.write(((byte[])v));
			} else if (v instanceof BigInteger) {
				byte[] b=((BigInteger)v).toByteArray();
				stream.write(TYPE_BIGINTEGER);
				stream.writeInt(b.length);
				stream.write(b);
			} else {
				// Every other object, including String, is sent as the UTF-8 bytes of its toString
				// under the string code.
				byte[] b=v.toString().getBytes("UTF8");
				stream.write(TYPE_STRING);
				stream.writeInt(b.length);
				stream.write(b);
			}
		}
	}
	
	
	// maxFieldSize & maxPairs bound how large an incoming message may be; larger messages are rejected
	// with an IOException.  Unknown type codes are skipped.
	public final void fromStream(DataInputStream stream, int maxFieldSize, int maxPairs) throws IOException {
		// Pairs read before a failure stay in the map, because the map is cleared first and then
		// filled one pair at a time.
		contents.clear();
		short size=stream.readShort();
		// A count of zero or less leaves the message empty, and nothing more is read.
		if (size<=0) { return; }
		if (size>maxPairs) { throw new IOException("Message contains too many key=value pairs."); }
		Short k;
		int c;
		byte[] b;
		for (int x=0;x<size;x++) {
			k=new Short(stream.readShort());
			switch (stream.readByte()) {
			case TYPE_NULL:
				contents.put(k, null);
				break;
			case TYPE_SHORT:
				contents.put(k, new Short(stream.readShort()));
				break;
			case TYPE_INTEGER:
				contents.put(k, new Integer(stream.readInt()));
				break;
			case TYPE_LONG:
				contents.put(k, new Long(stream.readLong()));
				break;
			case TYPE_DOUBLE:
				contents.put(k, new Double(stream.readDouble()));
				break;
			case TYPE_STRING:
				c=stream.readInt();
				// A length of zero or less stores an empty value without reading any payload, and
				// the size limit is checked before the array is allocated.
				if (c<=0) { contents.put(k, ""); }
				else if (c>maxFieldSize) { throw new IOException("Message contains a field that is too big."); }
				else {
					b=new byte[c];
					stream.readFully(b);
					try { contents.put(k, new String(b, "UTF8")); }
					catch (UnsupportedEncodingException e) {  }
				}
				break;
			case TYPE_BINARY:
				c=stream.readInt();
				if (c<=0) { contents.put(k, new byte[0]); }
				else if (c>maxFieldSize) { throw new IOException("Message contains a field that is too big."); }
				else {
					b=new byte[c];
					stream.readFully(b);
					contents.put(k, b);
				}
				break;
			case TYPE_BIGINTEGER:
				c=stream.readInt();
				if (c<=0) { contents.put(k, BigInteger.ZERO); }
				else if (c>maxFieldSize) { throw new IOException("Message contains a field that is too big."); }
				else {
					b=new byte[c];
					stream.readFully(b);
					// This rebuilds the value from the two's-complement bytes written by toStream.
					contents.put(k, new BigInteger(b));
				}
				break;
			}
		}
	}
	
}
