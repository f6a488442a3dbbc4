/*
 * Stand-in for the maker's com.ralvinix.tbit library (not served by any registry), written from
 * the project's callers (the client's loadIramWithTbit48): the error for a malformed tbit text. It is
 * not an IOException, since the callers catch both in one multi-catch.
 */
package com.ralvinix.tbit.api;

public class TbitException extends Exception
{
	public TbitException(String message)
	{
		super(message);
	}
}
