/*
 * Holds one row of the event list, set once in the constructor: an id, a quarter that may be null
 * because it is boxed, a title and a subtitle.
 */
package app.ui.list;

import com.belsanex.shared.util.Guid;

/**
 * A model class for {@code app.ui.list.EventListItemAdapter}.
 */
public final class EventListItem {

    public final Guid guid;
    public final Integer quarter;
    public final String title;
    public final String subtitle;

    public EventListItem(Guid guid, Integer quarter, String title, String subtitle) {
        this.guid = guid;
        this.quarter = quarter;
        this.title = title;
        this.subtitle = subtitle;
    }

    public Integer getQuarter() {
        return quarter;
    }
}
