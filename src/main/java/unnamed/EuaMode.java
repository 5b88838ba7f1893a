/*
 * Modes ordered by level from 1 to 4, so modes compare by level.
 */
package unnamed;

import lombok.AllArgsConstructor;

/** Analysis modes, in rising level. */
@AllArgsConstructor
public enum EuaMode {
    RoughAnalysis(1), JavaTypeAnalysis(2), ReflectionAnalysis(3), DeepAnalysis(4);

    public final int level;
}
