/*
 * Subclasses Guice's TypeLiteral to capture the parameterized JSON-parse listener type for event
 * responses, so its generics survive erasure when used for binding.
 */
package app.court;

import com.belsanex.basketball.RoboGuiceModule;
import com.belsanex.shared.Data.Event;
import com.belsanex.shared.Data.EventsResponse;
import com.belsanex.shared.service.IParseJsonListener;
import com.google.inject.TypeLiteral;

public class EventsListenerTypeLiteral extends TypeLiteral<IParseJsonListener<EventsResponse<Event>>> {

    public EventsListenerTypeLiteral(final RoboGuiceModule roboGuiceModule) {
        super();
    }
}
