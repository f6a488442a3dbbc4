/*
 * Stand-in for the maker's com.ralvinix.Longword library class (not served by any registry),
 * written from the project's callers: an immutable 32-bit DPU word, little-endian like the rest of
 * the system. RESET_VALUE_32 is the value a memory word holds after a reset; the device stand-in
 * (com.ralvinix.dpujni) clears its memories to it.
 */
package com.ralvinix;

import java.util.ArrayList;
import java.util.List;

public final class Longword
{
	public static final Longword RESET_VALUE_32 = new Longword(0);

	private final int value;

	private Longword(int value)
	{
		this.value = value;
	}

	public static Longword fromInteger(int value)
	{
		return new Longword(value);
	}

	/** Reads the first 4 bytes, least-significant first; missing bytes count as zero. */
	public static Longword fromBytesInOrder(byte[] bytes)
	{
		int value = 0;
		for (int i = 0; i < 4 && i < bytes.length; i++)
		{
			value |= (bytes[i] & 0xff) << (8 * i);
		}
		return new Longword(value);
	}

	public int toInteger()
	{
		return value;
	}

	public byte[] getBytes()
	{
		return new byte[] { getByte(0), getByte(1), getByte(2), getByte(3) };
	}

	public byte getByte(int index)
	{
		return (byte) (value >>> (8 * index));
	}

	public List<Byte> getByteList()
	{
		List<Byte> bytes = new ArrayList<>(4);
		for (byte b : getBytes())
		{
			bytes.add(b);
		}
		return bytes;
	}

	@Override
	public boolean equals(Object other)
	{
		return other instanceof Longword && ((Longword) other).value == value;
	}

	@Override
	public int hashCode()
	{
		return value;
	}

	@Override
	public String toString()
	{
		return String.format("0x%08x", value);
	}
}
