package com.belsanex.shared.enums;

/**
 * What a game clock event marks. toString() is the stored events.clockEventType value.
 */
public enum ClockEventType
{
	EndGame
}
