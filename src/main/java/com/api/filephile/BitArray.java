package com.api.filephile;

import java.io.Externalizable;
import java.io.IOException;
import java.io.ObjectInput;
import java.io.ObjectOutput;

/**
 * This class provides an array of bits.
 *
 */
public final class BitArray implements Externalizable
{
    private static final long serialVersionUID = 1L;
    private long[] bits;
    private int size;
    private int cardinality;

    @Override
    public void readExternal(final ObjectInput in) throws IOException, ClassNotFoundException
    {
        bits = (long[])in.readObject();
        size = in.readInt();
        revalidate();
    }

    @Override
    public void writeExternal(final ObjectOutput out) throws IOException
    {
        out.writeObject(bits);
        out.writeInt(size);
    }

    /**
     * Constructs an empty bit array with length 0. Don't try to set bits
     * on an instance created this way. This serialization constructor is
     * only used internally by Java's Externalizable interface.
     */
    public BitArray()
    {
    }

    /**
     * Constructs a new array of bits with <b>size</b> number of items. All
     * bits in the array will initially have a value of "false".
     *
     * @param size Total number of elements in the bit array.
     */
    public BitArray(int size)
    {
        int len = size / 64;
        if(len*64 < size) {
            len++;
        }

        this.bits = new long[len];
        this.size = size;
        this.cardinality = 0;
    }

    /**
     * Sets a bit to be either true or false.
     *
     * @param id Index of the bit to set.
     * @param val New value of the bit.
     */
    public final void set(final int id, final boolean val)
    {
        if(id >= size)
        {
            return;
        }
        int slot = id / 64;
        int bit = id % 64;

        if(val)
        {
            if((bits[slot] & (0x8000000000000000L >>> bit)) == 0) {
                cardinality++;
            }
            bits[slot] |= (0x8000000000000000L >>> bit);
        }
        else
        {
            if((bits[slot] & (0x8000000000000000L >>> bit)) != 0) {
                cardinality--;
            }
            bits[slot] &= ~(0x8000000000000000L >>> bit);
        }
    }

    /**
     * Gets a bit.
     *
     * @param id Index of the bit to get.
     */
    public final boolean get(final int id)
    {
        if(id >= size)
        {
            return(false);
        }
        return(((bits[id/64]) & (0x8000000000000000L >>> (id%64))) != 0);
    }

    /**
     * Sets all bits to false.
     */
    public final void clear()
    {
        for(int i = 0; i < bits.length; i++)
        {
            bits[i] = 0;
        }
        cardinality = 0;
    }

    /**
     * Update the internal cardinality that's used in constant time methods.
     */
    public final void revalidate()
    {
        int c = 0;
        for(int i = 0; i < bits.length; i++) {
            c += bitCount(bits[i]);
        }
        cardinality = c;
    }

    /**
     * Get the cardinality of the array, or the number of bits set to "1".
     *
     * @return Number of set bits cached from calls to set().
     */
    public final int cardinality()
    {
        return(cardinality);
    }

    /**
     * Gets the slot of the next open bit slot.
     *
     * @return Index of the next open bit slot, or -1 if no slots are open.
     */
    public final int nextClearBit()
    {
        int index = -1;
        for(int i = 0; i < bits.length; i++)
        {
            long word = bits[i];
            if(word == -1)
            {
                continue;
            }
            int bitInWord = 0;
            while(word != 0 && (word & 0x8000000000000000L) != 0)
            {
                word <<= 1;
                bitInWord++;
            }
            index = i*64 + bitInWord;
            break;
        }
        return(index < size ? index : -1);
    }

    /**
     * Count the number of bits set to "1" using a parallel population count.
     *
     * @param n Integer containing bits to count.
     * @return Integer containing total sum of set bits.
     */
    private static final int bitCount(final long n)
    {
        long tmp = (n - ((n & 0xAAAAAAAAAAAAAAAAL) >>> 1));
        tmp = (tmp & 0x3333333333333333L) + (tmp >>> 2 & 0x3333333333333333L);
        tmp = ((tmp + (tmp >>> 4)) & 0x0F0F0F0F0F0F0F0FL);
        tmp =  (tmp + (tmp >>> 8));
        tmp =  (tmp + (tmp >>> 16));
        tmp =  (tmp + (tmp >>> 32));
        return (int)tmp & 0xFF;
    }
}
