package com.belsanex.shared.util;

import com.belsanex.shared.Data.IServiceResponse;
import com.belsanex.shared.service.ServiceCallException;

/**
 * One call to the web API.
 */
public interface Command
{
	IServiceResponse execute(Object input) throws ServiceCallException;
}
