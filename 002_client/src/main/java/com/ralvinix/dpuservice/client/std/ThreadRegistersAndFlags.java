/*
 * Turns a DpuRegisters reply into a thread's PC, zero flag, carry flag and numbered work
 * registers. fromEntity sorts the entries by name, rejects unknown names with DpuServiceException,
 * and leaves absent values null. The strict getters throw when a value is null, while the
 * IfDefined getters return a placeholder instead.
 */
package com.ralvinix.dpuservice.client.std;

import com.ralvinix.Longword;
import com.ralvinix.dpuservice.client.exceptions.DpuServiceException;
import com.ralvinix.dpuservice.commons.entity.DpuRegister;
import com.ralvinix.dpuservice.commons.entity.DpuRegisters;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

public final class ThreadRegistersAndFlags
{
	private Longword pc;
	private Longword[] workRegisters;
	private Longword zeroFlag;
	private Longword carryFlag;

	private ThreadRegistersAndFlags(Longword pc, Longword zeroFlag, Longword carryFlag, Longword[] workRegisters)
	{
		this.pc = pc;
		this.zeroFlag = zeroFlag;
		this.carryFlag = carryFlag;
		this.workRegisters = workRegisters;
	}

	public static ThreadRegistersAndFlags fromEntity(DpuRegisters response) throws DpuServiceException
	{
		Longword pc = null;
		Longword zeroFlag = null;
		Longword carryFlag = null;
		Longword[] workRegisters = new Longword[0];
		Map<Integer, Longword> registers = new HashMap<>();
		int maxIndex = -1;
		// An empty reply yields a null PC, null flags and a zero-length register array; a repeated
		// name keeps its last value.
		for(DpuRegister eachRegisterEntity : response.toJavaList())
		{
			switch(eachRegisterEntity.name())
			{
			case "PC":
				pc = Longword.fromInteger(eachRegisterEntity.value());
				break;
			case "ZF":
				zeroFlag = Longword.fromInteger(eachRegisterEntity.value());
				break;
			case "CF":
				carryFlag = Longword.fromInteger(eachRegisterEntity.value());
				break;
			default:
				if(eachRegisterEntity.name().startsWith("R"))
				{
					try
					{
						// The digits after R give the index; a bare R or a non-numeric suffix
						// fails to parse and becomes DpuServiceException. A negative index such as
						// R-1 parses, then fails with ArrayIndexOutOfBoundsException when the
						// array is filled.
						int index = Integer.parseInt(eachRegisterEntity.name().substring(1));
						Longword value = Longword.fromInteger(eachRegisterEntity.value());
						registers.put(index, value);
						if(index > maxIndex)
						{
							maxIndex = index;
						}
					}
					catch (NumberFormatException e)
					{
						throw new DpuServiceException("invalid response from service");
					}
				}
				else
				{
					throw new DpuServiceException("invalid response from service");
				}
			}
			// The array is rebuilt after every entry and sized by the highest index so far, so
			// gaps stay null: R0 and R3 give a length-4 array with slots 1 and 2 null.
			workRegisters = new Longword[maxIndex + 1];
			for(Map.Entry<Integer,Longword> entry : registers.entrySet())
			{
				workRegisters[entry.getKey()] = entry.getValue();
			}
		}
		return new ThreadRegistersAndFlags(pc, zeroFlag, carryFlag, workRegisters);
	}

	public Longword getPc() throws DpuServiceException
	{
		if(pc == null)
		{
			throw new DpuServiceException("no PC value provided by the service");
		}
		return pc;
	}

	public Longword getZeroFlag() throws DpuServiceException
	{
		if(zeroFlag == null)
		{
			throw new DpuServiceException("no zero flag value provided by the service");
		}
		return zeroFlag;
	}

	public Longword getCarryFlag() throws DpuServiceException
	{
		if(carryFlag == null)
		{
			throw new DpuServiceException("no carry flag value provided by the service");
		}
		return carryFlag;
	}
	
	public String getPcAsStringIfDefined()
	{
		return pc == null ? "<undefined>" : pc.toString();
	}
	
	public String getZeroFlagAsStringIfDefined()
	{
		return zeroFlag == null ? "<undefined>" : zeroFlag.toString();
	}

	public String getCarryFlagAsStringIfDefined()
	{
		return carryFlag == null ? "<undefined>" : carryFlag.toString();
	}
	
	public int getPcAsIntegerIfDefined()
	{
		// -1 stands for an absent PC.
		return pc == null ? -1 : pc.toInteger();
	}
	
	public Longword[] getWorkRegisters()
	{
		// Returns a copy of the array, so callers cannot replace entries here; the Longword
		// objects themselves are shared.
		return Arrays.copyOf(workRegisters, workRegisters.length);
	}
}
