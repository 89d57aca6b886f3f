/*
 * Creates BasketballGamePreference objects and supplies their SELECT_COLUMN_LIST, whose order
 * matches the positional reads in BasketballGamePreference.fillFromCursor.
 */
package com.belsanex.basketball.data;

import com.belsanex.shared.Data.GamePreference;
import com.belsanex.shared.Data.IGamePreferenceFactory;

public class BasketballGamePreferenceFactory implements IGamePreferenceFactory
{
    @SuppressWarnings("unchecked")
    @Override
    public <T extends GamePreference> T makeGamePreference()
    {
        return (T)new BasketballGamePreference();
    }

    @Override
    public String getColumnList()
    {
        return BasketballGamePreference.SELECT_COLUMN_LIST;
    }
}
