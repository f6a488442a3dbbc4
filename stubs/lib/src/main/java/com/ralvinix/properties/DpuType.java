/*
 * Stand-in for the maker's com.ralvinix.properties.DpuType library enum (not served by any
 * registry), written from the project's callers (the server's backends, DPU manager and allocation
 * controllers; the client's services): the kinds of DPU target. The client sends toString() and the
 * server reads it back with valueOfOrNull.
 */
package com.ralvinix.properties;

public enum DpuType
{
	/** Modelsim */
	model,
	/** functional simulator */
	simulator,
	/** cycle-accurate simulator */
	cas,
	/** hardware */
	hw,
	/** hardware through SPI */
	spi;

	/** The constant of that exact name, or null if there is none (or name is null). */
	public static DpuType valueOfOrNull(String name)
	{
		for (DpuType type : values())
		{
			if (type.name().equals(name))
			{
				return type;
			}
		}
		return null;
	}
}
