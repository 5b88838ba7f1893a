/*
 * A method marked as an entry; it copies the class, name and descriptor but starts with no call
 * sites.
 */
package unnamed;

class EntryMethod extends MethodRef {
    EntryMethod(MethodRef method) {
        super(method.className, method.methodName, method.desc);
    }
}
