package com.belsanex.shared.Data;

/**
 * A period number and the seconds left in it.
 */
public class QuarterTimeRemaining
{
	private final int quarter;
	private final int timeRemaining;

	public QuarterTimeRemaining(int quarter, int secondsRemaining)
	{
		this.quarter = quarter;
		this.timeRemaining = secondsRemaining;
	}

	public int getQuarter()
	{
		return quarter;
	}

	public int getTimeRemaining()
	{
		return timeRemaining;
	}
}
