/*
 * Stand-in for the maker's com.ralvinix.argparser library (not served by any registry), written from
 * the project's callers (the server's ProgramArguments and Main): command-line options given as
 * "--name value". The built-in -h / --help prints the usage to stdout and makes parsing return false; an
 * unknown option or stray argument, a missing or malformed value, a unique option given twice, a
 * value rejected by its handler or a missing required option prints what is wrong and a hint to
 * stderr and throws UserArgumentException.
 */
package com.ralvinix.argparser;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class Options
{
	private final String programName;
	private final List<Option> options = new ArrayList<>();

	private Options(String programName)
	{
		this.programName = programName;
	}

	public static Options forProgram(String programName)
	{
		return new Options(programName);
	}

	public Options with(Iterable<Option> newOptions)
	{
		newOptions.forEach(options::add);
		return this;
	}

	/** Hands each value to its option's handler; false when only the help was asked for. */
	public boolean parseAndValidateUserInput(String[] args) throws UserArgumentException
	{
		if (Arrays.asList(args).contains("-h") || Arrays.asList(args).contains("--help"))
		{
			printUsage();
			return false;
		}
		Set<Option> seen = new HashSet<>();
		for (int i = 0; i < args.length; i++)
		{
			Option option = find(args[i]);
			if (option == null)
			{
				throw error("unknown option or argument '" + args[i] + "'");
			}
			if (!seen.add(option) && option.unique)
			{
				throw error("option --" + option.name + " given more than once");
			}
			Object value = null;
			if (option.argument != null)
			{
				if (++i == args.length)
				{
					throw error("option --" + option.name + " expects a value (" + option.argument.displayName + ")");
				}
				value = option.argument.parse(args[i]);
				if (value == null)
				{
					throw error("invalid " + option.argument.displayName + " '" + args[i] + "' for option --" + option.name);
				}
			}
			if (option.handler != null && !option.handler.handleOption(value))
			{
				throw error("value '" + args[i] + "' rejected for option --" + option.name);
			}
		}
		for (Option option : options)
		{
			if (option.required && !seen.contains(option))
			{
				throw error("missing option --" + option.name);
			}
		}
		return true;
	}

	private Option find(String arg)
	{
		for (Option option : options)
		{
			if (arg.equals("--" + option.name))
			{
				return option;
			}
		}
		return null;
	}

	private UserArgumentException error(String message)
	{
		System.err.println(programName + ": " + message);
		System.err.println("Try '" + programName + " --help' for the list of options.");
		return new UserArgumentException(message);
	}

	private void printUsage()
	{
		System.out.println("Usage: " + programName + " [options]");
		for (Option option : options)
		{
			String argument = option.argument == null ? "" : " <" + option.argument.displayName + ">";
			System.out.println("  --" + option.name + argument);
			System.out.println("      " + option.help + (option.required ? " (required)" : ""));
		}
		System.out.println("  -h, --help");
		System.out.println("      prints this help and exits");
	}
}
