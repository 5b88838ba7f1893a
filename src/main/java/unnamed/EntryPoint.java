/*
 * An immutable value holding one class name, equal to another by that name.
 */
package unnamed;

import lombok.Value;

/** A class whose methods a call graph starts from. */
@Value
class EntryPoint {
    String className;
}
