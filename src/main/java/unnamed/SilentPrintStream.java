/*
 * Extends PrintStream over a DiscardingBuffer, so everything printed is dropped.
 */
package unnamed;

import java.io.PrintStream;

public final class SilentPrintStream extends PrintStream {
    public SilentPrintStream() {
        super(new DiscardingBuffer());
    }
}
