/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". Thrown when the command line is wrong, after the problem was printed to stderr.
 */
package com.ralvinix.argparser;

public class UserArgumentException extends Exception
{
	public UserArgumentException(String message)
	{
		super(message);
	}
}
