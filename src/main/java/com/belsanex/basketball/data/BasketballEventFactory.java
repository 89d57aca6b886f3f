/*
 * Builds and fills basketball event objects from database rows, and passes types it does not know
 * to the shared EventFactory. makeEvent(Cursor) reads the eventType text to pick a class.
 * fillFromCursor(Cursor) uses that type to create an event and fill it starting at column 0.
 * getColumnList gives the event column list, ending with customName. Foreign-key updates go
 * through Event.updateFkFromApiIds with the injected SyncUtilities.
 */
package com.belsanex.basketball.data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import androidx.annotation.NonNull;

import com.belsanex.basketball.enums.BasketballEventType;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.EventFactory;
import com.belsanex.shared.Data.IEventFactory;
import com.belsanex.shared.enums.EventType;
import com.belsanex.shared.enums.IEventType;
import com.belsanex.shared.sync.SyncUtilities;
import com.google.inject.Inject;

public final class BasketballEventFactory extends EventFactory
{
    public final static String TAG = "ds.bb.BbEventFactory";

    /**
     * Set by Guice field injection, so it is only populated on instances obtained through the
     * injector.
     */
    @Inject @NonNull
    public SyncUtilities gSyncUtilities;

	@SuppressWarnings("unchecked") @Override
	public <T extends Event> T makeEvent(Cursor c)
	{
		String eventType       = c.getString(c.getColumnIndexOrThrow("eventType"));
        BasketballEventType bbEventType = BasketballEventType.getByStringType(eventType);

        // An unknown or None type goes to the shared base factory; because the cast is unchecked,
        // a wrong T surfaces as a ClassCastException at the caller.
        if(bbEventType == null || BasketballEventType.None.equals(bbEventType))
        {
            return (T)super.makeEventBase(c);
        }

		return (T)this.makeEvent(bbEventType);
	}

    /**
     * Resolves a type string in three steps: first a match on a BasketballEventType's getType()
     * text, then a match on the enum constant name through valueOf, and last the shared factory,
     * which is reached when valueOf throws IllegalArgumentException.
     */
    @Override
    public IEventType getByStringType(String item)
    {
        for(BasketballEventType eventType : BasketballEventType.values())
        {
            if(eventType.getType().equals(item))
            {
                return eventType;
            }
        }

        try
        {
            return BasketballEventType.valueOf(item);
        }
        catch(IllegalArgumentException e)
        {
            return super.getByStringType(item);
        }
    }

	@Override
	public <T extends Event> Event fillFromCursor(IEventType eventType, Cursor c)
	{
		Event event = makeEvent(eventType);

		// Basketball types fill from column 0 through fillFromCursorEvent; shared EventType values
		// go entirely to the base factory, which does not receive the event made above; any other
		// IEventType is rejected.
		if (eventType instanceof BasketballEventType)
        {
			event.fillFromCursorEvent(c, 0);
        }
        else if(eventType instanceof EventType)
		{
			// Offload to super.
			return super.fillFromCursor(eventType, c);
		}
		else
		{
            throw new IllegalArgumentException("Invalid event type passed to factory: " + eventType);
		}

		return event;
	}

	@Override
	public <T extends Event> Event fillFromCursor(Cursor cursor)
	{
		// Works over the same row twice: the first event is built only to read its type, and the
		// second is created and filled for that type.
		return fillFromCursor(makeEvent(cursor).eventType, cursor);
	}

	@Override
	public boolean updateFkFromApiIds(SQLiteDatabase db, IEventFactory eventFactory)
	{
		return Event.updateFkFromApiIds(db, eventFactory, gSyncUtilities);
	}

	@Override
	public String getColumnList()
	{
		StringBuilder sb = new StringBuilder(512);

		sb.append("_id");
		sb.append(", ").append("eventGuid");
		sb.append(", ").append("eventType");

		sb.append(", ").append("gameId");
		sb.append(", ").append("gameCreatorGuid");
		sb.append(", ").append("teamSeasonId");
		sb.append(", ").append("teamCreatorGuid");
		sb.append(", ").append("onBehalfOfTeamSeasonId");

		sb.append(", ").append("playNumberInGame");
		sb.append(", ").append("eventNumberInPlay");
		sb.append(", ").append("points");
		sb.append(", ").append("gameTime");
		sb.append(", ").append("quarterNumber");
		sb.append(", ").append("quarterSecondsRemaining");

		sb.append(", ").append("deviceId");
		sb.append(", ").append("creatorGuid");

		sb.append(", ").append("updatedOn");
		sb.append(", ").append("createdOn");
		sb.append(", ").append("submittedOn");
		sb.append(", ").append("postedOn");
		sb.append(", ").append("erroredOn");
		sb.append(", ").append("deletedOn");

		sb.append(", ").append("playerId");
		sb.append(", ").append("playerCreatorGuid");
		sb.append(", ").append("lineup_id");
		sb.append(", ").append("opponentlineup_id");

		sb.append(", ").append("shotLocationX");
		sb.append(", ").append("shotLocationY");
		sb.append(", ").append("reason");
		sb.append(", ").append("shotId");
		sb.append(", ").append("previousShotId");
		sb.append(", ").append("secondaryPlayerId");
		sb.append(", ").append("clockEventType");
		sb.append(", ").append("isTechnical");
		sb.append(", ").append("isOffensive");
		sb.append(", ").append("attemptedPoints");
		sb.append(", ").append("shotAngle");
		sb.append(", ").append("shotDistance");
		sb.append(", ").append("wasSuccessful");
		sb.append(", ").append("wasMade");
		sb.append(", ").append("isStarter");
		sb.append(", ").append("isGoingIn");
		sb.append(", ").append("isFouledOut");
		// BasketballCustomEvent reads customName by name, as BasketballFoulEvent does isTechnical,
		// so their place in this list does not affect those reads; the trailing space keeps SQL
		// appended afterwards separated.
		sb.append(", ").append(BasketballCustomEvent.DB_FIELD_NAME_CUSTOM_NAME).append(" ");

		return sb.toString();
	}
}
