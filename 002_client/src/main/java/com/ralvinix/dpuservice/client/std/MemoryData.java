/*
 * Pairs an int memory position with its value, held as a BigInteger, and formats the pair as hex.
 */
package com.ralvinix.dpuservice.client.std;

import java.math.BigInteger;

public class MemoryData
{
	private int position;
	private BigInteger value;
	
	public MemoryData(int position, Long value)
	{
		this.position = position;
		// The value is unboxed from Long, so a null argument throws NullPointerException.
		this.value = BigInteger.valueOf(value);
	}
	
	public int position()
	{
		return position;
	}
	
	public BigInteger value()
	{
		return value;
	}
	
	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder(24);
		builder.append("@");
		// The position is zero-padded to eight hex digits and the value is unpadded: position 16
		// and value 255 print as @00000010 ff.
		builder.append(String.format("%08x", position));
		builder.append(" ");
		builder.append(value.toString(16));
		return builder.toString();
	}
}
