package com.belsanex.shared.util;

import com.belsanex.shared.InvalidOrMissingGuidException;

import java.io.Serializable;
import java.util.Locale;
import java.util.UUID;
import java.util.regex.Pattern;

/**
 * A globally unique id. Its text form (lower-case canonical UUID) is what the database stores and
 * the API receives.
 */
public final class Guid implements Serializable
{
	private static final long serialVersionUID = 1L;

	private static final Pattern FORMAT = Pattern.compile(
			"[0-9a-fA-F]{8}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{4}-[0-9a-fA-F]{12}");

	public static final Guid EMPTY = new Guid(new UUID(0L, 0L));

	private final UUID value;

	private Guid(UUID value)
	{
		this.value = value;
	}

	/**
	 * @return null for null or empty text
	 * @throws InvalidOrMissingGuidException for text that is not a guid
	 */
	public static Guid fromString(String text)
	{
		if (text == null || text.isEmpty())
		{
			return null;
		}
		String trimmed = text.trim();
		if (!FORMAT.matcher(trimmed).matches())
		{
			throw new InvalidOrMissingGuidException("Invalid guid: " + text);
		}
		return new Guid(UUID.fromString(trimmed.toLowerCase(Locale.US)));
	}

	public static Guid randomGuid()
	{
		return new Guid(UUID.randomUUID());
	}

	@Override
	public boolean equals(Object o)
	{
		return o instanceof Guid && value.equals(((Guid) o).value);
	}

	@Override
	public int hashCode()
	{
		return value.hashCode();
	}

	@Override
	public String toString()
	{
		return value.toString();
	}
}
