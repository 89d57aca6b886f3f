package com.belsanex.shared.Data;

import java.util.ArrayList;
import java.util.List;

/**
 * The API's answer about events: the events as the API stored them.
 */
public class EventsResponse<T> implements IServiceResponse
{
	public final List<T> events = new ArrayList<T>();
}
