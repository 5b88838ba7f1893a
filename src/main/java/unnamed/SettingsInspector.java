/*
 * Reads flags from a string settings map; a missing key or any value other than true, in any
 * letter case, counts as false.
 */
package unnamed;

import java.util.Map;

import lombok.RequiredArgsConstructor;

@RequiredArgsConstructor
class SettingsInspector {
    private final Map<String, String> settings;

    /** Whether the setting "extended" is true. */
    boolean isExtended() {
        return Boolean.parseBoolean(settings.get("extended"));
    }
}
