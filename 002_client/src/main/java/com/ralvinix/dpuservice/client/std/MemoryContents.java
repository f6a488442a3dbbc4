/*
 * Collects Longwords in order and exports them as bytes, either to a temporary .bin file or to an
 * array.
 */
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.Longword;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class MemoryContents 
{
	private List<Longword> data;
	
	public MemoryContents()
	{
		data = new ArrayList<>();
	}

	public void addLongword(Longword value)
	{
		data.add(value);
	}

	public int getNumberOfLongwords()
	{
		return data.size();
	}

	public Longword atIndex(int index)
	{
		return data.get(index);
	}
	
	private static Path createTemporaryFile() throws IOException
	{
		// Files.createTempFile accepts a null prefix; deleteOnExit removes the file when the JVM
		// exits normally, so a caller must copy it to keep it.
		Path created = Files.createTempFile(null, ".bin");
		created.toFile().deleteOnExit();
		return created;
	}
	
	private void writeThisInto(Path result) throws IOException
	{
		OutputStream output = new BufferedOutputStream(new FileOutputStream(result.toFile()));
		try
		{
			for (Longword eachLongword : data)
			{
				output.write(eachLongword.getBytes());
			}
		}
		finally
		{
			// finally closes the stream even if a write fails, and closing also flushes the
			// buffer.
			output.close();
		}
	}
	
	public Path writeIntoTemporaryFile() throws IOException
	{
		Path result = createTemporaryFile();
		writeThisInto(result);
		return result;
	}

	public byte[] asBytes()
	{
		// The array holds four bytes per longword, so 3 longwords give a 12-byte array; only the
		// first four bytes of each getBytes() result are copied.
		byte[] result = new byte[data.size() * 4];
		int byteCount = 0;
		for(Longword eachLongword : data)
		{
			byte[] currentBytes = eachLongword.getBytes();
			result[byteCount++] = currentBytes[0];
			result[byteCount++] = currentBytes[1];
			result[byteCount++] = currentBytes[2];
			result[byteCount++] = currentBytes[3];
		}
		return result;
	}
}
