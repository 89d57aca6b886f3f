/*
 * Builds a BasketballSubstitutionEvent in memory from a contest, a lineup player and the
 * substitution details, filling in game, team and player identifiers and the quarter clock. The
 * injected factory creates the object. Nothing here writes it to the database; the caller receives
 * the filled object.
 */
package com.belsanex.basketball.service;

import androidx.annotation.Keep;
import androidx.annotation.NonNull;

import com.belsanex.basketball.data.BasketballLineupPlayer;
import com.belsanex.basketball.data.BasketballSubstitutionEvent;
import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.Data.Contest;
import com.belsanex.shared.Data.IEventFactory;
import com.google.inject.Inject;

@Keep
public final class SubstitutionService
{
    /**
     * Injected; createInMemorySubEvent dereferences it, so it must be set before the first call.
     */
    @Inject
    public IEventFactory mEventFactory;

    public BasketballSubstitutionEvent createInMemorySubEvent(@NonNull final Contest contest, final double playNumber,
                                                              @NonNull final BasketballLineupPlayer basketballLineupPlayer, final boolean isGoingIn,
                                                              final boolean isFouledOut, final boolean isStarter, final int quarterNumber, final int quarterSecondsRemaining)
    {
        // The factory must build BasketballSubstitutionEvent, the data class the enum lists for
        // Substitution.
        BasketballSubstitutionEvent substitutionEvent = mEventFactory.makeEvent(BasketballEventType.Substitution);
        // Game-level identifiers come from the contest, and team and player identifiers come from
        // the lineup player, so the event is tied to both.
        substitutionEvent.gameCreatorGuid = contest.CreatorGuid;
        substitutionEvent.PlayNumberInGame = playNumber;
        substitutionEvent.GameId = contest.gameId; //TODO: Should this be moved to the Event class as well?
        substitutionEvent.OnBehalfOfTeamSeasonId = contest.onBehalfOfTeamSeasonId;
        substitutionEvent.teamCreatorGuid = basketballLineupPlayer.teamSeasonCreatorGuid;
        substitutionEvent.playerCreatorGuid = basketballLineupPlayer.playerCreatorGuid;
        substitutionEvent.playerId = basketballLineupPlayer.playerId;
        // The three flags and both quarter values are copied exactly as passed, with no range or
        // consistency check.
        substitutionEvent.IsGoingIn = isGoingIn;
        substitutionEvent.IsFouledOut = isFouledOut;
        substitutionEvent.IsStarter = isStarter;
        substitutionEvent.QuarterSecondsRemaining = quarterSecondsRemaining;
        substitutionEvent.QuarterNumber = quarterNumber;

        return substitutionEvent;
    }
}
