package com.belsanex.shared;

/**
 * Data that breaks a rule of the game or of the app.
 */
public class BusinessRuleViolationException extends RuntimeException
{
	public BusinessRuleViolationException(String message)
	{
		super(message);
	}
}
