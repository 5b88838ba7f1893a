// Stands in for the maker's server client contract, which the host supplies.
package whitesource.analysis.server;

import java.util.Collection;

import org.whitesource.agent.api.model.DependencyInfo;

public interface ServerSender<T> {
    /** Sends the dependencies and returns the server's answer. */
    T send(Collection<DependencyInfo> dependencies);
}
