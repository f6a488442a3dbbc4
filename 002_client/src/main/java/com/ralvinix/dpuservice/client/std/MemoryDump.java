/*
 * Pull-style reader of MemoryData entries, with close() to release its source.
 */
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;

public interface MemoryDump
{
	MemoryData next() throws DpuServiceException;
	void close();
}
