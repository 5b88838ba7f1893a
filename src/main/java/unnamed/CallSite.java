/*
 * Records one call that NameResolver.read finds in a method body, which ClassHierarchy.targets
 * later maps to the methods it may reach.
 */
package unnamed;

/** A call in a method body. A reflective one names only the class it loads. */
class CallSite {
    final TypeRef callee;
    final String methodName;
    final String desc;
    /** Example: "a.B:m(I)V". */
    final String signature;
    final boolean reflective;

    CallSite(TypeRef callee, String methodName, String desc, boolean reflective) {
        this.callee = callee;
        this.methodName = methodName;
        this.desc = desc;
        this.reflective = reflective;
        // The signature is built once here from the callee's class name at construction time.
        this.signature = callee.className + ":" + methodName + desc;
    }
}
