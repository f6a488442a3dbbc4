/*
 * Adapts an InputStream to MemoryDump: each next() reads dataLen little-endian bytes as one value
 * and tags it with an address that starts at firstAddress and grows by addressStep.
 */
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;

public final class MemoryStream implements MemoryDump
{
	private final InputStream inputStream;
	private final int addressStep;
	private final int dataLen;
	private int currentAddress;

	private MemoryStream(InputStream in, int firstAddress, int addressStep, int dataLen)
	{
		super();
		inputStream = in;
		this.addressStep = addressStep;
		this.currentAddress = firstAddress;
		this.dataLen = dataLen;

	}

	private long getNextWord() throws DpuServiceException
	{
		byte[] bytes = new byte[dataLen];
		try
		{
			// the stream is little-endian, ByteBuffer reads big-endian
			for(int i=0; i<dataLen; i++)
			{
				// Filling the array back to front turns little-endian into big-endian: stream
				// bytes 01 02 03 04 become 04 03 02 01, which read as 0x04030201. A read past the
				// end returns -1, which is stored as 0xFF.
				bytes[dataLen -1 - i] = (byte) inputStream.read();
			}
			if(dataLen == 8) {
				return ByteBuffer.wrap(bytes).getLong();
			}

			// Any dataLen other than 8 reads an int from the first four bytes, sign-extended into
			// the long; a dataLen below 4 throws BufferUnderflowException.
			return ByteBuffer.wrap(bytes).getInt();
		} catch (IOException e)
		{
			throw new DpuServiceException("cannot read the memory dump: " + e.getMessage());
		}


	}

	@Override
	public MemoryData next() throws DpuServiceException
	{
		try
		{
			// The end of the data is signalled by null, both when available() reports nothing and
			// when it fails.
			if (inputStream.available() <= 0)
			{
				return null;
			}
			MemoryData result = new MemoryData(currentAddress, getNextWord());
			currentAddress += addressStep;
			return result;
		} catch (IOException e)
		{
			return null;
		}

	}

	public static MemoryStream fromInputStream(InputStream inputStream, int firstAddress, int addressStep, int dataLen)
	{
		return new MemoryStream(inputStream, firstAddress, addressStep, dataLen);
	}

	@Override
	public void close()
	{
		try
		{
			// Errors on close are dropped, so close() never throws.
			inputStream.close();
		} catch (IOException e){}
	}

}
