package com.belsanex.shared.Data;

import android.database.Cursor;

import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.util.Guid;

/**
 * Makes events: an event of a type is an instance of the type's data class. Knows the shared
 * types (EventType); the sports add theirs.
 */
public abstract class EventFactory implements IEventFactory
{
	/**
	 * @return a new event of the type's data class with the type and a new creator guid; null for
	 * a type without a data class
	 */
	@SuppressWarnings("unchecked")
	@Override
	public <T extends Event> T makeEvent(IEventType eventType)
	{
		if (eventType == null || eventType.getDataType() == null)
		{
			return null;
		}
		final T event;
		try
		{
			event = (T) eventType.getDataType().getDeclaredConstructor().newInstance();
		}
		catch (ReflectiveOperationException e)
		{
			throw new IllegalStateException("Cannot make an event of type " + eventType.getType(), e);
		}
		event.eventType = eventType;
		event.CreatorGuid = Guid.randomGuid();
		return event;
	}

	/**
	 * @return an empty event of the shared type stored in the cursor's eventType column, null
	 * for other types
	 */
	public Event makeEventBase(Cursor c)
	{
		return makeEvent(sharedType(c.getString(c.getColumnIndexOrThrow("eventType"))));
	}

	/**
	 * @return the shared type of the stored type string, EventType.None when there is none
	 */
	@Override
	public IEventType getByStringType(String item)
	{
		return sharedType(item);
	}

	/**
	 * @return a new event of the type filled from the cursor's row (columns of getColumnList)
	 * @throws IllegalArgumentException for a type without a data class
	 */
	@Override
	public <T extends Event> Event fillFromCursor(IEventType eventType, Cursor c)
	{
		final Event event = makeEvent(eventType);
		if (event == null)
		{
			throw new IllegalArgumentException("Invalid event type passed to factory: " + eventType);
		}
		event.fillFromCursorEvent(c, 0);
		return event;
	}

	private static EventType sharedType(String item)
	{
		for (EventType type : EventType.values())
		{
			if (type.getType().equals(item))
			{
				return type;
			}
		}
		return EventType.None;
	}
}
