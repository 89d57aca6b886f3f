package com.belsanex.shared.service;

/**
 * A call to the web API could not be made or failed.
 */
public class ServiceCallException extends Exception
{
	public ServiceCallException(String message)
	{
		super(message);
	}
}
