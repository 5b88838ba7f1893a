/*
 * A checked exception that carries only a message, no cause.
 */
package unnamed;

class CallGraphException extends Exception {
    CallGraphException(String message) {
        super(message);
    }
}
