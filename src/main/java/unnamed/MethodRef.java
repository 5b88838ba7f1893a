/*
 * Identifies a method by class, name and descriptor, and collects the call sites in its body.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

import lombok.EqualsAndHashCode;
import lombok.RequiredArgsConstructor;

/** A method, equal to another of the same class, name and descriptor. */
@RequiredArgsConstructor
@EqualsAndHashCode(exclude = "callSites")
class MethodRef {
    final String className;
    final String methodName;
    /** Null when only the name is known. */
    final String desc;
    /**
     * Left out of equality, so a method read twice compares equal whatever calls each copy holds.
     */
    final List<CallSite> callSites = new ArrayList<>();

    /** Example: "a.B:m" for a method without descriptor. */
    String getSignature() {
        return className + ":" + methodName + (desc == null ? "" : desc);
    }

    @Override
    public String toString() {
        return getSignature();
    }

    /** Example: "a.B:m" gives class a.B, method m and no descriptor. */
    static MethodRef of(String element) {
        String[] parts = element.split(":");
        // Only the first two colon-separated parts are used; example: 'a.B' gives no method name,
        // and the descriptor is always null.
        return new MethodRef(parts[0], parts.length > 1 ? parts[1] : null, null);
    }
}
