/*
 * Indexes scanned classes by name and answers which methods a call site may dispatch to. of()
 * reads a class path through NameResolver. targets() uses subtypes() to widen a call to the
 * overriding methods. subtypes() builds a parent-to-children index over the class map lazily, on
 * first use.
 */
package unnamed;

import java.io.IOException;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Deque;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import lombok.RequiredArgsConstructor;

/** The classes of a class path by name, with the methods a call site may reach. */
@RequiredArgsConstructor
class ClassHierarchy {
    final Map<String, TypeRef> classes;
    private Map<String, Set<String>> children;

    /** Reads the classes of the given folders and jars. */
    static ClassHierarchy of(Collection<String> entries) throws IOException {
        // The loader has no parent and is closed once the classes are read.
        try (ClassPathData classPath = new ClassPathData(null, new ArrayList<>(entries), null)) {
            return NameResolver.resolve(classPath);
        }
    }

    /**
     * A reflective site reaches every method of the class it names. Another reaches the methods
     * of the same name and descriptor in the callee type and its subtypes; if there are none, a
     * method outside the hierarchy.
     */
    List<MethodRef> targets(CallSite site) {
        String callee = site.callee.className;
        if (site.reflective) {
            TypeRef type = classes.get(callee);
            // A reflective site whose class was not scanned reaches nothing.
            return type == null ? List.of() : type.methods;
        }
        Set<String> types = subtypes(callee);
        // The callee is added after its subtypes, so its own methods come last in the result.
        types.add(callee);
        List<MethodRef> found = new ArrayList<>();
        for (String name : types) {
            TypeRef type = classes.get(name);
            if (type != null) {
                type.methods.stream().filter(m -> m.methodName.equals(site.methodName) && m.desc.equals(site.desc)).forEach(found::add);
            }
        }
        // Supertypes are not searched: if only A, the superclass of B, declares m, a call to B.m
        // finds nothing here and yields the unscanned B.m.
        if (found.isEmpty()) {
            found.add(new MethodRef(callee, site.methodName, site.desc));
        }
        return found;
    }

    /** All direct and indirect subtypes of a type. */
    Set<String> subtypes(String type) {
        // The child index is built once, so classes added to the map later are not in it.
        if (children == null) {
            children = new HashMap<>();
            for (TypeRef t : classes.values()) {
                List<String> supers = new ArrayList<>(t.interfaces);
                supers.add(t.superName);
                // Each class is listed as a child of its superclass and of each interface it
                // implements.
                supers.forEach(s -> children.computeIfAbsent(s, k -> new LinkedHashSet<>()).add(t.className));
            }
        }
        Set<String> found = new LinkedHashSet<>();
        Deque<String> todo = new ArrayDeque<>(List.of(type));
        while (!todo.isEmpty()) {
            for (String child : children.getOrDefault(todo.pop(), Set.of())) {
                // found doubles as the visited set, so diamonds and cycles end. Example: with C
                // extends B extends A, the subtypes of A are {B, C}, without A itself.
                if (found.add(child)) {
                    todo.push(child);
                }
            }
        }
        return found;
    }
}
