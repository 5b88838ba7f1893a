/*
 * Describes one class by its name, super name, source entry, interfaces and methods; the
 * constructor sets only the name.
 */
package unnamed;

import java.util.ArrayList;
import java.util.List;

/** A class read from a class file, or just the name of a called type. */
class TypeRef {
    String className;
    String superName;
    /** The class path entry the class was read from. */
    String source;
    /**
     * List.of() cannot be added to, so interfaces are set by assigning a whole new list.
     */
    List<String> interfaces = List.of();
    final List<MethodRef> methods = new ArrayList<>();

    TypeRef(String className) {
        this.className = className;
    }
}
