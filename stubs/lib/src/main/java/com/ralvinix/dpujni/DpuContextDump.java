/*
 * Part of the stand-in for the maker's com.ralvinix.dpujni device layer (not served by any registry),
 * written from the project's callers (the client's DpuDirectService, the server's LogManager):
 * the pcs (instruction indexes), flags and work registers of every thread of a DPU, and its atomic
 * bits (the server's backend reads them).
 */
package com.ralvinix.dpujni;

public final class DpuContextDump
{
	public short[] pcs;
	public boolean[] zeroFlags, carryFlags, atomicBits;
	public int[][] workRegisters;
}
