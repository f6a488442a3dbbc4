/*
 * Part of the stand-in for the maker's com.ralvinix.dpujni device layer (not served by any registry),
 * written from the project's callers (the client's DpuDirectService, the server's LogManager):
 * how much of each memory a loaded program fills.
 */
package com.ralvinix.dpujni;

public final class DpuLoaderResult
{
	public final int nrOfInstructions, nrOfWramWords, nrOfMramBytes;

	public DpuLoaderResult(int nrOfInstructions, int nrOfWramWords, int nrOfMramBytes)
	{
		this.nrOfInstructions = nrOfInstructions;
		this.nrOfWramWords = nrOfWramWords;
		this.nrOfMramBytes = nrOfMramBytes;
	}
}
