/*
 * Checks a new game time against the current one for a contest.
 */
package com.belsanex.shared.service;

import com.belsanex.shared.util.Guid;

public interface IGameTimeService {
	boolean isValidComparedToCurrentGameTime(long currentGameTime, long newGameTime, Guid contestCreatorGuid);
}
