package com.belsanex.shared.Data;

/**
 * Makes the sport's game preferences and names their columns.
 */
public interface IGamePreferenceFactory
{
	<T extends GamePreference> T makeGamePreference();

	/**
	 * @return the columns of the game_preferences table, in the order fillFromCursor reads them
	 */
	String getColumnList();
}
