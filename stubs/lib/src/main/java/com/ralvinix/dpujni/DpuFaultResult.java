/*
 * Part of the stand-in for the maker's com.ralvinix.dpujni device layer (not served by any registry),
 * written from the project's callers (the client's DpuDirectService, the server's LogManager):
 * the snapshot of a DPU in fault. pcs are instruction indexes, indexed by thread; runningThreads
 * lists the ids of the threads that were running, the faulting one included.
 */
package com.ralvinix.dpujni;

public final class DpuFaultResult
{
	public boolean bkpFault, dmaFault, memFault;
	public int bkpFaultId, bkpFaultThreadIndex, dmaFaultThreadIndex, memFaultThreadIndex;
	public short[] pcs;
	public byte[] runningThreads;
	public long faultContextPointer;
}
