/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". A value handed to the handler as a java.lang.Integer.
 */
package com.ralvinix.argparser;

public class IntegerOptionArgument extends OptionArgument<Integer>
{
	private IntegerOptionArgument(String displayName)
	{
		super(displayName);
	}

	public static IntegerOptionArgument expectingIntegerCalled(String displayName)
	{
		return new IntegerOptionArgument(displayName);
	}

	@Override
	Integer parse(String word)
	{
		try
		{
			return Integer.valueOf(word);
		}
		catch (NumberFormatException e)
		{
			return null;
		}
	}
}
