/*
 * Filters calls by class name, passing the name through a conversion and then looking it up in a
 * map's key set.
 */
package unnamed;

import java.util.Map;
import java.util.function.Function;

import lombok.AllArgsConstructor;

/** Accepts the classes whose converted name is a key of the map. */
@AllArgsConstructor
class ClassFilter implements CallFilter {
    private final Map<String, ?> classes;
    private final Function<String, String> toName;

    @Override
    public boolean accept(String className) {
        // The converted name is looked up, not the raw one, and the map's values are never read.
        return classes.containsKey(toName.apply(className));
    }
}
