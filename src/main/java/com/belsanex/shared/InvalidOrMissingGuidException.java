package com.belsanex.shared;

/**
 * Text that should hold a guid does not.
 */
public class InvalidOrMissingGuidException extends RuntimeException
{
	public InvalidOrMissingGuidException(String message)
	{
		super(message);
	}
}
