/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". Receives an option's value; returning false rejects it.
 */
package com.ralvinix.argparser;

public interface OptionHandler
{
	<T> boolean handleOption(T userArgument);
}
