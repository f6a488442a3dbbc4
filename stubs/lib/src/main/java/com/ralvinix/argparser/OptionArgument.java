/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". The value an option takes: its display name in the usage, and how a command-line word
 * becomes the value handed to the handler (null when malformed).
 */
package com.ralvinix.argparser;

public abstract class OptionArgument<T>
{
	final String displayName;

	OptionArgument(String displayName)
	{
		this.displayName = displayName;
	}

	abstract T parse(String word);
}
