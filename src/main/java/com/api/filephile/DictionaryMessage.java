package com.api.filephile;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.math.BigInteger;
import java.util.Iterator;

/**
 * This class provides the subsystem that transports key=value pairs between
 * FilePhile instances. All the strings stored in this class are encoded in
 * UTF8 for internationalization.
 *
 */
public final class DictionaryMessage
{
    /**
     * A null value.
     */
    private static final int TYPE_NULL = 0x0;

    /**
     * A short signed integer.
     */
    private static final int TYPE_SHORT = 0xA;

    /**
     * A 32-bit signed integer.
     */
    private static final int TYPE_INTEGER = 0xB;

    /**
     * A 64-bit signed integer.
     */
    private static final int TYPE_LONG = 0xC;

    /**
     * A double.
     */
    private static final int TYPE_DOUBLE = 0xD;

    /**
     * A String.
     */
    private static final int TYPE_STRING = 0xE;

    /**
     * An array of bytes.
     */
    private static final int TYPE_BINARY = 0xF;

    /**
     * A big integer.
     */
    private static final int TYPE_BIGINTEGER = 0x10;

    /**
     * All key=value pairs inside of this message.
     */
    private final java.util.HashMap<String, Object> contents;

    /**
     * Constructs a HashMap to hold key=value pairs.
     */
    public DictionaryMessage()
    {
        contents = new java.util.HashMap<>(16, 0.875f);
    }

    /**
     * Removes all pairs from this HashMap.
     */
    public final void clear()
    {
        contents.clear();
    }

    /**
     * Gets the set of all the keys in this message. Note that the set
     * is backed by the inside of this DictionaryMessage, so use this with care
     * if you plan on removing entries.
     *
     * @return The key set of this message.
     */
    public java.util.Set<String> keySet()
    {
        return contents.keySet();
    }

    /**
     * Gets the number of key=value pairs in this message.
     *
     * @return The number of pairs.
     */
    public final int size()
    {
        return contents.size();
    }

    /**
     * Checks to see if the provided key exists in the HashMap.
     *
     * @param key Key to look for.
     * @return True if the key exists
     */
    public final boolean contains(String key)
    {
        return contents.containsKey(key);
    }

    /**
     * Gets the short value of the key, or 0 if no such key exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or 0 if no such key exists.
     */
    public final short getShort(String key)
    {
        Object ret = contents.get(key);
        if(ret == null)
        {
            return(0);
        }
        if(ret instanceof Number)
        {
            return(((Number)ret).shortValue());
        }
        return(Short.parseShort(ret.toString()));
    }

    /**
     * Gets the integer value of the key, or 0 if no such key exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or 0 if no such key exists.
     */
    public final int getInt(String key)
    {
        Object ret = contents.get(key);
        if(ret == null)
        {
            return(0);
        }
        if(ret instanceof Number)
        {
            return(((Number)ret).intValue());
        }
        return(Integer.parseInt(ret.toString()));
    }

    /**
     * Gets the long value of the key, or 0L if no such key exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or 0L if no such key exists.
     */
    public final long getLong(String key)
    {
        Object ret = contents.get(key);
        if(ret == null)
        {
            return(0);
        }
        if(ret instanceof Number)
        {
            return(((Number)ret).longValue());
        }
        return(Long.parseLong(ret.toString()));
    }

    /**
     * Gets the double value of the key, or 0.0 if no such key exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or 0.0 if no such key exists.
     */
    public final double getDouble(String key)
    {
        Object ret = contents.get(key);
        if(ret == null)
        {
            return(0.0);
        }
        if(ret instanceof Number)
        {
            return(((Number)ret).doubleValue());
        }
        return(Double.parseDouble(ret.toString()));
    }

    /**
     * Gets the string value of the key, or null if no such key exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or null if no such key exists.
     */
    public final String getString(String key)
    {
        Object ret = contents.get(key);
        if(ret == null)
        {
            return(null);
        }
        return(ret.toString());
    }

    /**
     * Gets the array of bytes value of the key, or null if no such key
     * exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or null if no such key exists.
     */
    public final byte[] getByteArray(String key)
    {
        Object value = contents.get(key);
        if(value == null)
        {
            return(null);
        }
        if(value instanceof byte[])
        {
            return((byte[])value);
        }
        return(value.toString().getBytes());
    }

    /**
     * Gets the BigInteger value of the key, or null if no such key exists.
     *
     * @param key Name of the key to retrieve.
     * @return The value of the key, or null if no such key exists.
     */
    public final java.math.BigInteger getBigInteger(String key)
    {
        Object value = contents.get(key);
        if(value == null)
        {
            return(null);
        }
        if(value instanceof byte[])
        {
            return(new java.math.BigInteger((byte[])value));
        }
        else if(value instanceof java.math.BigInteger)
        {
            return((java.math.BigInteger)value);
        }
        return(new java.math.BigInteger(value.toString()));
    }

    /**
     * Adds a key with the given 16-bit value to this dictionary.
     *
     * @param key Name of the key to store.
     * @param value 16-bit value to assign to the key.
     */
    public final void put(String key, short value)
    {
        contents.put(key, new Short(value));
    }

    /**
     * Adds a key with the given 32-bit value to this dictionary.
     *
     * @param key Name of the key to store.
     * @param value 32-bit value to assign to the key.
     */
    public final void put(String key, int value)
    {
        contents.put(key, new Integer(value));
    }

    /**
     * Adds a key with the given 64-bit value to this dictionary.
     *
     * @param key Name of the key to store.
     * @param value 64-bit value to assign to the key.
     */
    public final void put(String key, long value)
    {
        contents.put(key, new Long(value));
    }

    /**
     * Adds a key with the given double value to this dictionary.
     *
     * @param key Name of the key to store.
     * @param value 64-bit value to assign to the key.
     */
    public final void put(String key, double value)
    {
        contents.put(key, new Double(value));
    }

    /**
     * Adds a key with the given string value to this dictionary. The given
     * string will be encoded into UTF8 bytes when it is sent.
     *
     * @param key Name of the key to store.
     * @param value String value to assign to the key.
     */
    public final void put(String key, String value)
    {
        contents.put(key, value);
    }

    /**
     * Adds a key with the given byte array value to this dictionary.
     *
     * @param key Name of the key to store.
     * @param value Byte array value to assign to the key.
     */
    public final void put(String key, byte[] value)
    {
        contents.put(key, value);
    }

    /**
     * Adds a key with the given BigInteger value to this dictionary.
     *
     * @param key Name of the key to store.
     * @param value BigInteger value to assign to the key.
     */
    public final void put(String key, java.math.BigInteger value)
    {
        contents.put(key, value);
    }

    /**
     * Converts this Dictionary message into a byte array that can be sent
     * out over a network.
     *
     * @return The encoded key=value pairs.
     */
    public final byte[] toByteArray()
    {
        ByteArrayOutputStream arr = new ByteArrayOutputStream(contents.size() * 128);
        DataOutputStream dout = new DataOutputStream(arr);
        try
        {
            toStream(dout);
        }
        catch (IOException e)
        {
        }
        return(arr.toByteArray());
    }

    /**
     * Writes this Dictionary message out to the given stream. Keys and
     * strings are encoded as UTF8 bytes; each value is preceded by a type
     * tag.
     *
     * @param output Stream to write this Dictionary to.
     * @throws IOException Possibly thrown from any method of the stream.
     */
    public final void toStream(DataOutputStream output) throws IOException
    {
        output.writeShort(contents.size());
        java.util.Map.Entry<String, Object> entry;
        Iterator<java.util.Map.Entry<String, Object> > it = contents.entrySet().iterator();
        while(it.hasNext())
        {
            entry = it.next();

            Object value = entry.getValue();
            byte[] key = entry.getKey().getBytes("UTF8");
            output.writeShort(key.length);
            output.write(key);

            if(value == null)
            {
                output.write(TYPE_NULL);
            }
            else if(value instanceof Short)
            {
                output.write(TYPE_SHORT);
                output.writeShort(((Short)value).intValue());
            }
            else if(value instanceof Integer)
            {
                output.write(TYPE_INTEGER);
                output.writeInt(((Integer)value).intValue());
            }
            else if(value instanceof Long)
            {
                output.write(TYPE_LONG);
                output.writeLong(((Long)value).longValue());
            }
            else if(value instanceof Double)
            {
                output.write(TYPE_DOUBLE);
                output.writeDouble(((Double)value).doubleValue());
            }
            else if(value instanceof byte[])
            {
                output.write(TYPE_BINARY);
                output.writeInt(((byte[])value).length);
                output.write((byte[])value);
            }
            else if(value instanceof java.math.BigInteger)
            {
                byte[] b = ((java.math.BigInteger)value).toByteArray();
                output.write(TYPE_BIGINTEGER);
                output.writeInt(b.length);
                output.write(b);
            }
            else //String and anything else.
            {
                byte[] b = value.toString().getBytes("UTF8");
                output.write(TYPE_STRING);
                output.writeInt(b.length);
                output.write(b);
            }
        }
    }

    /**
     * Reads this message from a range of the given bytes, replacing its
     * contents. A null array clears the message.
     *
     * @param input Bytes to read this Dictionary from.
     * @param offset Offset in the array.
     * @param len Number of bytes to read.
     * @param maxFieldSize Maximum size in bytes for a single field.
     * @param maxPairs Maximum number of pairs that can be read.
     * @throws IOException If the data is malformed or too large.
     */
    public final void fromByteArray(byte[] input, int offset, int len, int maxFieldSize, int maxPairs) throws IOException
    {
        if (input == null)
        {
            clear();
            return;
        }
        fromStream(new DataInputStream(new ByteArrayInputStream(input, offset, len)), maxFieldSize, maxPairs);
    }

    /**
     * Reads this message from the given bytes, replacing its contents.
     * A null array clears the message.
     *
     * @param input Bytes to read this Dictionary from.
     * @param maxFieldSize Maximum size in bytes for a single field.
     * @param maxPairs Maximum number of pairs that can be read.
     * @throws IOException If the data is malformed or too large.
     */
    public final void fromByteArray(byte[] input, int maxFieldSize, int maxPairs) throws IOException
    {
        if (input == null)
        {
            clear();
            return;
        }
        fromStream(new DataInputStream(new ByteArrayInputStream(input)), maxFieldSize, maxPairs);
    }

    /**
     * Reads this message from the given stream, replacing its contents.
     * Values with an unknown type tag are skipped.
     *
     * @param input Stream to read this Dictionary from.
     * @param maxFieldSize Maximum size in bytes for a single field.
     * @param maxPairs Maximum number of pairs that can be read.
     * @throws IOException Possibly thrown from any method of the stream,
     *         or if a limit is exceeded.
     */
    public final void fromStream(DataInputStream input, int maxFieldSize, int maxPairs) throws IOException
    {
        contents.clear();

        final short total = input.readShort();
        if(total <= 0)
        {
            return;
        }
        else if(total > maxPairs)
        {
            throw new IOException("Message contains too many key=value pairs.");
        }
        for(int i = 0; i < total; i++)
        {
            //Read in the key first.
            String key = "";
            short len = input.readShort();
            if(len > 0)
            {
                byte[] k = new byte[len];
                input.readFully(k);
                try
                {
                    key = new String(k, "UTF8");
                }
                catch(UnsupportedEncodingException e)
                {
                    //UTF8 is always supported.
                }
            }

            //Now read the value.
            int type = input.readByte();
            switch(type)
            {
                case TYPE_NULL:
                    contents.put(key, null);
                    break;
                case TYPE_SHORT:
                    contents.put(key, new Short(input.readShort()));
                    break;
                case TYPE_INTEGER:
                    contents.put(key, new Integer(input.readInt()));
                    break;
                case TYPE_LONG:
                    contents.put(key, new Long(input.readLong()));
                    break;
                case TYPE_DOUBLE:
                    contents.put(key, new Double(input.readDouble()));
                    break;
                case TYPE_STRING:
                {
                    int length = input.readInt();
                    if(length <= 0)
                    {
                        contents.put(key, "");
                    }
                    else if(length > maxFieldSize)
                    {
                        throw new IOException("Message contains a field that is too big.");
                    }
                    else
                    {
                        byte[] bytes = new byte[length];
                        input.readFully(bytes);
                        try
                        {
                            contents.put(key, new String(bytes, "UTF8"));
                        }
                        catch(java.io.UnsupportedEncodingException e)
                        {
                        }
                    }
                    break;
                }
                case TYPE_BINARY:
                {
                    int length = input.readInt();
                    if(length <= 0)
                    {
                        contents.put(key, new byte[0]);
                    }
                    else if(length > maxFieldSize)
                    {
                        throw new IOException("Message contains a field that is too big.");
                    }
                    else
                    {
                        byte[] bytes = new byte[length];
                        input.readFully(bytes);
                        contents.put(key, bytes);
                    }
                    break;
                }
                case TYPE_BIGINTEGER:
                {
                    int length = input.readInt();
                    if(length <= 0)
                    {
                        contents.put(key, java.math.BigInteger.ZERO);
                    }
                    else if(length > maxFieldSize)
                    {
                        throw new IOException("Message contains a field that is too big.");
                    }
                    else
                    {
                        byte[] bytes = new byte[length];
                        input.readFully(bytes);
                        contents.put(key, new BigInteger(bytes));
                    }
                    break;
                }
                default:
                {
                    break;
                }
            }
        }
    }
}
