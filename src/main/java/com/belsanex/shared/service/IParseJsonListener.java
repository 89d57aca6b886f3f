package com.belsanex.shared.service;

/**
 * Turns the body of an API answer into its response object.
 */
public interface IParseJsonListener<T>
{
	T parseJson(String json) throws ServiceCallException;
}
