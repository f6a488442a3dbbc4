/*
 * Stand-in for the maker's com.ralvinix.properties.DpuTargetDefinition library class (not served
 * by any registry), written from the project's callers (the client's allocateDpu and attachDpu): the
 * kind of DPU to allocate and the target profile ("" for none).
 */
package com.ralvinix.properties;

public final class DpuTargetDefinition
{
	private final DpuType targetType;
	private final String targetProfile;

	public DpuTargetDefinition(DpuType targetType, String targetProfile)
	{
		this.targetType = targetType;
		this.targetProfile = targetProfile;
	}

	public DpuType targetType()
	{
		return targetType;
	}

	public String targetProfile()
	{
		return targetProfile;
	}
}
