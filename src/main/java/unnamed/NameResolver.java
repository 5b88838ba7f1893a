/*
 * Serves two lookups: walking a type's parent chain to find where a JavaScript name is declared,
 * and reading class files with ASM into TypeRef objects with their methods and call sites.
 * resolve(ClassPathData) lists the class files of each entry, read() parses each one, and the
 * results form a ClassHierarchy.
 */
package unnamed;

import java.io.IOException;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.objectweb.asm.ClassReader;
import org.objectweb.asm.ClassVisitor;
import org.objectweb.asm.MethodVisitor;
import org.objectweb.asm.Opcodes;
import org.whitesource.analysis.ar.nodes.ARType;

/**
 * Resolves names: a JavaScript name to the type that declares it, and the classes of a class path
 * from their class files.
 */
final class NameResolver {
    private NameResolver() {
    }

    /** The nearest type, from the given one outwards, whose scope declares the name; or null. */
    public static ARType resolve(ARType type, String name) {
        // Example: if a name is declared only in the outer type, a lookup from an inner type
        // returns the outer one; a null start returns null.
        for (ARType t = type; t != null; t = t.getParent()) {
            if (t.getScope().contains(name)) {
                return t;
            }
        }
        return null;
    }

    /** Reads every class of every entry; the first class of a name wins. */
    static ClassHierarchy resolve(ClassPathData classPath) throws IOException {
        Map<String, TypeRef> classes = new LinkedHashMap<>();
        for (String entry : classPath.entries) {
            for (String file : PathUtils.classFiles(entry)) {
                TypeRef type = read(classPath.read(file), entry);
                // Entries are read in list order, so a class present in two entries comes from the
                // earlier one.
                classes.putIfAbsent(type.className, type);
            }
        }
        return new ClassHierarchy(classes);
    }

    /**
     * Reads a class, its methods and their calls. A string constant passed to Class.forName or
     * a loadClass also gives a reflective call site of the class it names.
     */
    static TypeRef read(byte[] bytes, String source) {
        // The class name is filled in by visit, which ASM calls before any method, so visitMethod
        // can use it.
        TypeRef type = new TypeRef(null);
        type.source = source;
        new ClassReader(bytes).accept(new ClassVisitor(Opcodes.ASM9) {
            @Override
            public void visit(int version, int access, String name, String signature, String superName, String[] interfaces) {
                type.className = dotted(name);
                type.superName = superName == null ? null : dotted(superName);
                type.interfaces = Arrays.stream(interfaces).map(NameResolver::dotted).collect(Collectors.toList());
            }

            @Override
            public MethodVisitor visitMethod(int access, String name, String desc, String signature, String[] exceptions) {
                MethodRef method = new MethodRef(type.className, name, desc);
                type.methods.add(method);
                return new MethodVisitor(Opcodes.ASM9) {
                    private String constant;

                    @Override
                    public void visitLdcInsn(Object value) {
                        // A non-string constant clears the pending string, and other instructions
                        // leave it as it is, so the last string loaded since the previous call is
                        // the one used.
                        constant = value instanceof String ? (String) value : null;
                    }

                    @Override
                    public void visitMethodInsn(int opcode, String owner, String name, String desc, boolean itf) {
                        method.callSites.add(new CallSite(new TypeRef(dotted(owner)), name, desc, false));
                        // Example: ldc "a.B" followed by Class.forName adds the plain call to
                        // forName and a reflective site for a.B with no name or descriptor;
                        // loadClass counts on any owner.
                        if (constant != null && (name.equals("loadClass") || owner.equals("java/lang/Class") && name.equals("forName"))) {
                            method.callSites.add(new CallSite(new TypeRef(constant), null, null, true));
                        }
                        constant = null;
                    }
                };
            }
        }, ClassReader.SKIP_DEBUG | ClassReader.SKIP_FRAMES);
        return type;
    }

    private static String dotted(String internalName) {
        // Example: java/lang/String becomes java.lang.String.
        return internalName.replace('/', '.');
    }
}
