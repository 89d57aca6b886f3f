package com.belsanex.shared.Data;

/**
 * What a call to the web API returns.
 */
public interface IServiceResponse
{
}
