/*
 * Exposes a ByteBuffer as an InputStream, consuming bytes from the buffer's current position.
 */
package com.ralreria.gallerynext.exif;

import java.io.InputStream;
import java.nio.ByteBuffer;

class ByteBufferInputStream extends InputStream {
    private ByteBuffer mBuf;

    public ByteBufferInputStream(ByteBuffer buf) {
        mBuf = buf;
    }

    @Override
    public int read() {
        // Masking with 0xff returns each byte as 0 to 255, so -1 stays reserved for end of stream.
        return !mBuf.hasRemaining() ? -1 : mBuf.get() & 0xff;
    }

    @Override
    public int read(byte[] bytes, int off, int len) {
        if (!mBuf.hasRemaining()) {
            return -1;
        }

        len = Math.min(len, mBuf.remaining());
        mBuf.get(bytes, off, len);
        return len;
    }
}
