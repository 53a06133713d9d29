/*
 * Reads unsigned values of any bit width from a region of a byte array, most significant bit
 * first. All reads share one bit cursor that advances through the region up to a limit of length *
 * 8 bits. The peek variants read the same way and then put the cursor back.
 */
package com.lanteza.util;

public class BitReaderFast implements IBitReader
{
    private byte buffer[] = null;
    private int offset = 0;
    private int length = 0;
    private int bitPosition = 0;
    private int bitLimit = 0;

    public BitReaderFast(byte buffer[])
    {
        setBuffer(buffer, 0, buffer.length);
    }

    public BitReaderFast(byte buffer[], int length)
    {
        setBuffer(buffer, 0, length);
    }

    public BitReaderFast(byte buffer[], int offset, int length)
    {
        setBuffer(buffer, offset, length);
    }

    final private void setBuffer(byte buffer[], int offset, int length)
    {
    	this.buffer = buffer;
    	this.offset = offset;
    	this.length = length;
    	// Positions are counted in bits from offset, so a 3-byte region gives a limit of 24.
    	this.bitLimit = length<<3;
    }

    public int remaining()
    {
    	int remaining = bitLimit - bitPosition;
    	if(remaining < 0)
    		remaining = 0;
    	return remaining;
    }
    
    public void skip(int numBitsToSkip) {
    	bitPosition+=numBitsToSkip;
    	if(bitPosition > bitLimit)
    		bitPosition = bitLimit;
    }
   
    public int getInt(int numBitsToRead)
    {
    	return getInt(numBitsToRead, false);
    }

    public int peekInt(int numBitsToRead)
    {
    	return getInt(numBitsToRead, true);
    }

    /**
     * An int keeps only the last 32 bits read, because earlier bits are shifted out; use getLong
     * for wider fields.
     */
    public int getInt(int numBitsToRead, boolean peek)
    {
        int val = 0;
        int pos = bitPosition;
        
        for (int a = 0; a < numBitsToRead; a++)
        {
        	// Reading stops at the limit, so near the end the result holds only the bits that
        	// remained, right-aligned and not padded.
        	if (bitPosition >= bitLimit)
        		break;
        	// Picks byte bitPosition/8 and takes bits from its high end; with buffer {0xA5},
        	// getInt(4) gives 1010 = 10, and a second getInt(4) gives 0101 = 5.
        	val = (val << 1) + (1 & (buffer[offset+bitPosition/8] >> (7 - (bitPosition % 8))));
        	bitPosition++;
        }
        if(peek)
        {
        	bitPosition = pos;
        }
        return val;
    }

    public long getLong(int numBitsToRead)
    {
    	return getLong(numBitsToRead, false);
    }

    public long peekLong(int numBitsToRead)
    {
    	return getLong(numBitsToRead, true);
    }

    public long getLong(int numBitsToRead, boolean peek)
    {
    	long val = 0;
        int pos = bitPosition;
        
        for (int a = 0; a < numBitsToRead; a++)
        {
        	if (bitPosition >= bitLimit)
        		break;
        	val = (val << 1) + (1 & (buffer[offset+bitPosition/8] >> (7 - (bitPosition % 8))));
        	bitPosition++;
        }
        if(peek)
        {
        	bitPosition = pos;
        }
        return val;
    }
    
}
