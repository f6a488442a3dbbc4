/*
 * Stand-in for the maker's com.ralvinix.ElfSymbol library class (not served by any registry),
 * written from the project's callers (the server's runtime context, stdout, backtrace and runtime
 * environment services): a symbol of a loaded ELF program, its value (address) and size in bytes.
 * The ELF-loader stand-in builds them.
 */
package com.ralvinix;

public final class ElfSymbol
{
	private final int value;
	private final int size;

	public ElfSymbol(int value, int size)
	{
		this.value = value;
		this.size = size;
	}

	public int getValue()
	{
		return value;
	}

	public int getSize()
	{
		return size;
	}
}
