/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". A value handed to the handler as the String given.
 */
package com.ralvinix.argparser;

public class StringOptionArgument extends OptionArgument<String>
{
	private StringOptionArgument(String displayName)
	{
		super(displayName);
	}

	public static StringOptionArgument expectingStringsCalled(String displayName)
	{
		return new StringOptionArgument(displayName);
	}

	@Override
	String parse(String word)
	{
		return word;
	}
}
