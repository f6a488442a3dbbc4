/*
 * Immutable pair of pc and sp values, passed as the varargs scopes of getVariableDebug.
 */
package com.ralvinix.dpuservice.client.std;

public final class VariableScope
{
	private final int pc;
	private final int sp;
	
	public VariableScope(int pc, int sp)
	{
		this.pc = pc;
		this.sp = sp;
	}
	
	public int pc()
	{
		return pc;
	}
	
	public int sp()
	{
		return sp;
	}

}
