package com.belsanex.shared.Data;

/**
 * The app's database.
 */
public interface Idb
{
	OpenDBHelper getInstance();

	/**
	 * Empties the tables.
	 *
	 * @return false when no open database was available
	 */
	boolean deleteDatabase();
}
