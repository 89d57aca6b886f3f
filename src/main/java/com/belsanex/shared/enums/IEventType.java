package com.belsanex.shared.enums;

import com.belsanex.shared.Data.Event;

/**
 * A kind of event: its data class, display name, points and stored type string.
 */
public interface IEventType
{
	Class<? extends Event> getDataType();

	String getName();

	int getPoints();

	/**
	 * @return the string stored in events.eventType and sent to the API
	 */
	String getType();

	boolean ignorePlayerId();
}
