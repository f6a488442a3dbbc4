/*
 * Stand-in for the maker's com.ralvinix.properties.DpuServiceProperties library class (not served
 * by any registry), written from the project's callers (the server's program arguments, REST
 * session, event history, file directory, DPU manager and log pool; the client's REST service).
 * Each method reads the Java system property "dpuservice.<method name>" on every call (callers
 * cache where they need to) and falls back to its default when it is absent or malformed.
 */
package com.ralvinix.properties;

import java.nio.file.Paths;

public final class DpuServiceProperties
{
	private DpuServiceProperties()
	{
	}

	public static String serviceServerHost()
	{
		return System.getProperty("dpuservice.serviceServerHost", "localhost");
	}

	public static int httpServerPort()
	{
		return integer("httpServerPort", 8080);
	}

	public static boolean mustTrackServiceEvents()
	{
		return bool("mustTrackServiceEvents", true);
	}

	/** Idle time after which a REST session expires, well above the client's 10 s keep-alive. */
	public static int restSessionMaxTimeInSeconds()
	{
		return integer("restSessionMaxTimeInSeconds", 300);
	}

	public static String serverFileDirectory()
	{
		return System.getProperty("dpuservice.serverFileDirectory",
				Paths.get(System.getProperty("java.io.tmpdir"), "dpuservice").toString());
	}

	/** Simulator and cycle-accurate simulator DPUs that one client may hold at once. */
	public static int maxNumberOfSimulatorPerClient()
	{
		return integer("maxNumberOfSimulatorPerClient", 8);
	}

	public static int serviceLogBufferSize()
	{
		return integer("serviceLogBufferSize", 1000);
	}

	public static int serviceEventTrackerSize()
	{
		return integer("serviceEventTrackerSize", 1000);
	}

	public static boolean serviceClientTrace()
	{
		return bool("serviceClientTrace", false);
	}

	/** The protocol version the server reports (VersionService: 1.0.0). */
	public static int protocolVersionMajor()
	{
		return integer("protocolVersionMajor", 1);
	}

	public static int protocolVersionMinor()
	{
		return integer("protocolVersionMinor", 0);
	}

	private static int integer(String name, int defaultValue)
	{
		try
		{
			return Integer.parseInt(System.getProperty("dpuservice." + name, "").trim());
		}
		catch (NumberFormatException e)
		{
			return defaultValue;
		}
	}

	private static boolean bool(String name, boolean defaultValue)
	{
		String value = System.getProperty("dpuservice." + name, "").trim();
		return value.equalsIgnoreCase("true") || (!value.equalsIgnoreCase("false") && defaultValue);
	}
}
