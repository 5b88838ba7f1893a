/*
 * Extends ByteArrayOutputStream with write and writeTo methods that do nothing, so the buffer
 * stays empty and all output is dropped.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;

final class DiscardingBuffer extends ByteArrayOutputStream {
    DiscardingBuffer() {
    }

    @Override
    public final void write(int b) {
    }

    @Override
    public final void write(byte[] b, int off, int len) {
    }

    @Override
    public final void writeTo(OutputStream out) {
    }
}
