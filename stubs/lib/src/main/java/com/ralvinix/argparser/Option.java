/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". One option: its name, its argument, its handler and its help text; required and
 * repeatable unless told otherwise.
 */
package com.ralvinix.argparser;

public class Option
{
	String name;
	OptionArgument<?> argument;
	OptionHandler handler;
	String help = "";
	boolean required = true;
	boolean unique;

	public Option notRequired()
	{
		required = false;
		return this;
	}

	public Option unique()
	{
		unique = true;
		return this;
	}

	public Option withShortName(String name)
	{
		this.name = name;
		return this;
	}

	public Option withArgument(OptionArgument<?> argument)
	{
		this.argument = argument;
		return this;
	}

	public Option handledBy(OptionHandler handler)
	{
		this.handler = handler;
		return this;
	}

	public Option withHelp(String help)
	{
		this.help = help;
		return this;
	}
}
