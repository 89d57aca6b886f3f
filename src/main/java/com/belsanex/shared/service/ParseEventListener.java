/*
 * Deserializes the API's events answer in two steps. parseJson checks the root and walks the
 * Events array. parseEvent builds each event from its type through the injected IEventFactory,
 * then fills its fields by reflection, using findField to choose the field and toFieldValue to
 * convert the value by the field's type. Any malformed, unknown or unassignable part ends the
 * whole parse with a ServiceCallException that carries the cause.
 */
package com.belsanex.shared.service;

import android.content.Context;

import app.core.db.util.DateFormatter;

import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.EventsResponse;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.util.Guid;
import com.google.gson.Gson;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.text.ParseException;
import java.util.Date;
import java.util.Map;

import roboguice.RoboGuice;

/**
 * Reads the API's answer {"Events": [{...}, ...]} into an EventsResponse. Each event is made by
 * the event factory from its "EventType" string, then every other JSON field is copied into the
 * public event field of the same name, case aside (e.g. "PlayerId" into playerId). Fields the
 * event does not have are skipped.
 */
public class ParseEventListener implements IParseJsonListener<EventsResponse<Event>>
{
	private final IEventFactory eventFactory;
	private final Gson gson;

	public ParseEventListener(IEventFactory eventFactory, Gson gson)
	{
		this.eventFactory = eventFactory;
		this.gson = gson;
	}

	public static ParseEventListener getInstanceParseEventListener(Context context)
	{
		// The instance comes from the context's RoboGuice injector instead of being constructed
		// here.
		return RoboGuice.getInjector(context).getInstance(ParseEventListener.class);
	}

	@Override
	public EventsResponse<Event> parseJson(String json) throws ServiceCallException
	{
		EventsResponse<Event> response = new EventsResponse<Event>();
		try
		{
			// Gson returns null for empty input, and the next check turns that into the same
			// ServiceCallException as a missing or non-array Events.
			JsonObject root = gson.fromJson(json, JsonObject.class);
			if (root == null || !root.has("Events") || !root.get("Events").isJsonArray())
				throw new ServiceCallException("No Events in API answer: " + json);
			// getAsJsonObject throws IllegalStateException for an item that is not an object, and
			// the catch below wraps it.
			for (JsonElement item : root.getAsJsonArray("Events"))
				response.events.add(parseEvent(item.getAsJsonObject()));
		}
		catch (JsonParseException | IllegalStateException e)
		{
			// initCause returns Throwable, so the cast restores the checked type for the throw.
			throw (ServiceCallException) new ServiceCallException("Unreadable API answer: " + json).initCause(e);
		}
		return response;
	}

	private Event parseEvent(JsonObject obj) throws ServiceCallException
	{
		JsonElement typeElement = obj.get("EventType");
		String typeName = (typeElement == null || typeElement.isJsonNull()) ? null : typeElement.getAsString();
		// A missing, JSON-null or unknown EventType all end with event == null and one exception
		// naming the type text.
		IEventType eventType = (typeName == null) ? null : eventFactory.getByStringType(typeName);
		Event event = (eventType == null) ? null : eventFactory.makeEvent(eventType);
		if (event == null)
			throw new ServiceCallException("Unknown EventType in API answer: " + typeName);

		for (Map.Entry<String, JsonElement> entry : obj.entrySet())
		{
			// EventType has already chosen the class, so it is not copied into a field.
			if ("EventType".equals(entry.getKey()))
				continue;
			Field field = findField(event.getClass(), entry.getKey());
			if (field == null)
				continue;
			try
			{
				// A JSON null on a primitive field makes field.set throw IllegalArgumentException,
				// which is caught as a RuntimeException and wrapped like any other bad value.
				field.set(event, toFieldValue(field, entry.getValue()));
			}
			catch (IllegalAccessException | ParseException | RuntimeException e)
			{
				throw (ServiceCallException) new ServiceCallException("Bad value for " + entry.getKey() + " in API answer: " + entry.getValue()).initCause(e);
			}
		}
		return event;
	}

	private Object toFieldValue(Field field, JsonElement value) throws ParseException
	{
		if (value.isJsonNull())
			return null;
		if (field.getType() == Guid.class)
			return Guid.fromString(value.getAsString());
		if (field.getType() == Date.class)
			return DateFormatter.getFormatter().parse(value.getAsString().replaceFirst(":(\\d\\d)$", "$1"));
		// All other types, generic lists included, go through Gson with the field's full generic
		// type.
		return gson.fromJson(value, field.getGenericType());
	}

	/** The public, non-static, non-final field named like the JSON key; an exact match first. */
	private static Field findField(Class<?> type, String key)
	{
		Field match = null;
		// Subclass fields are scanned before superclass fields. An exact name returns at once, but
		// only the first case-insensitive hit is kept, so 'PlayerId' matches playerId only when no
		// field is named PlayerId exactly.
		for (Class<?> c = type; c != null && c != Object.class; c = c.getSuperclass())
		{
			for (Field f : c.getDeclaredFields())
			{
				int mod = f.getModifiers();
				if (!Modifier.isPublic(mod) || Modifier.isStatic(mod) || Modifier.isFinal(mod))
					continue;
				if (f.getName().equals(key))
					return f;
				if (match == null && f.getName().equalsIgnoreCase(key))
					match = f;
			}
		}
		return match;
	}
}
