package com.belsanex.shared.Data;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.belsanex.shared.enums.IEventType;

/**
 * Makes events of the sport's types and reads them from cursors.
 */
public interface IEventFactory
{
	IEventType getByStringType(String item);

	/**
	 * @return the events columns, in the order the events read them
	 */
	String getColumnList();

	/**
	 * @return an empty event of the type stored in the cursor's eventType column
	 */
	<T extends Event> T makeEvent(Cursor c);

	/**
	 * @return a new event of the type, with a new creator guid
	 */
	<T extends Event> T makeEvent(IEventType eventType);

	<T extends Event> Event fillFromCursor(IEventType eventType, Cursor c);

	<T extends Event> Event fillFromCursor(Cursor cursor);

	boolean updateFkFromApiIds(SQLiteDatabase db, IEventFactory eventFactory);
}
