/*
 * Looks up entry classes in a map of supported types and wraps their methods as entry methods.
 */
package unnamed;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

final class EntryPoints {
    private EntryPoints() {
    }

    /** All methods of the class if it is among the given classes, else none. */
    static List<EntryMethod> getEntryMethods(String className, Map<String, TypeRef> supported) {
        TypeRef type = supported.get(className);
        // Each method is copied into an EntryMethod, so the returned entries carry no call sites
        // even when the scanned methods do.
        return type == null ? List.of() : type.methods.stream().map(EntryMethod::new).collect(Collectors.toList());
    }

    static String getTypeName(EntryMethod method) {
        return method.className;
    }

    static boolean isSupported(String className, Map<String, TypeRef> supported) {
        return supported.containsKey(className);
    }
}
