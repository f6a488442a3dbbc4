/*
 * Stand-in for the maker's com.ralvinix.tbit library (not served by any registry), written from
 * the project's callers (the client's loadIramWithTbit48, always encodingFromTo(6, 8)), which read
 * the result as 64-bit IRAM instructions, 8 bytes each, least-significant byte first.
 *
 * Input format (tbit text): one instruction of 8*from bits per line (48 for from = 6), written as
 * that many binary digits '0'/'1', most significant first; surrounding spaces are ignored, and so
 * are blank lines and lines starting with '#'. Any other line throws TbitException.
 * Output: per instruction, `to` bytes: its value little-endian, then zero bytes (6 then 2 for (6, 8)).
 */
package com.ralvinix.tbit.converter;

import com.ralvinix.tbit.api.TbitException;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

public final class TbitToBinaryConverter
{
	private final int from;
	private final int to;

	private TbitToBinaryConverter(int from, int to)
	{
		this.from = from;
		this.to = to;
	}

	/** from: bytes per input instruction (1..8); to: bytes per output instruction (at least from). */
	public static TbitToBinaryConverter encodingFromTo(int from, int to)
	{
		if (from < 1 || from > 8 || to < from)
		{
			throw new IllegalArgumentException("unsupported tbit encoding from " + from + " to " + to);
		}
		return new TbitToBinaryConverter(from, to);
	}

	/** Reads the whole stream, leaving it open. */
	public List<Byte> readFromStream(InputStream in) throws IOException, TbitException
	{
		BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.US_ASCII));
		List<Byte> bytes = new ArrayList<>();
		int lineNumber = 0;
		for (String line = reader.readLine(); line != null; line = reader.readLine())
		{
			lineNumber++;
			line = line.trim();
			if (line.isEmpty() || line.startsWith("#"))
			{
				continue;
			}
			if (line.length() != 8 * from || !line.matches("[01]+"))
			{
				throw new TbitException("tbit line " + lineNumber + ": expected " + 8 * from + " binary digits, got '" + line + "'");
			}
			long value = Long.parseUnsignedLong(line, 2);
			for (int i = 0; i < to; i++)
			{
				bytes.add(i < 8 ? (byte) (value >>> (8 * i)) : 0);
			}
		}
		return bytes;
	}
}
