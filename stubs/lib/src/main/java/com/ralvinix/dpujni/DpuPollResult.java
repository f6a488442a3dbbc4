/*
 * Part of the stand-in for the maker's com.ralvinix.dpujni device layer (not served by any registry),
 * written from the project's callers (the client's DpuDirectService, the server's LogManager):
 * what a poll of a DPU finds.
 */
package com.ralvinix.dpujni;

public final class DpuPollResult
{
	public final boolean internalError, isInFault, isRunning;

	public DpuPollResult(boolean internalError, boolean isInFault, boolean isRunning)
	{
		this.internalError = internalError;
		this.isInFault = isInFault;
		this.isRunning = isRunning;
	}
}
