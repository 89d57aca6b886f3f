package com.belsanex.shared.enums;

import com.belsanex.shared.Data.ClockEvent;
import com.belsanex.shared.Data.Event;

/**
 * Event types shared by every sport. getType() is the constant name, so valueOf finds stored types.
 */
public enum EventType implements IEventType
{
	None(null, "None"),
	GameClock(ClockEvent.class, "Game Clock");

	private final Class<? extends Event> dataType;
	private final String name;

	EventType(Class<? extends Event> dataType, String name)
	{
		this.dataType = dataType;
		this.name = name;
	}

	@Override
	public Class<? extends Event> getDataType()
	{
		return dataType;
	}

	@Override
	public String getName()
	{
		return name;
	}

	@Override
	public int getPoints()
	{
		return 0;
	}

	@Override
	public String getType()
	{
		return name();
	}

	@Override
	public boolean ignorePlayerId()
	{
		return true;
	}
}
