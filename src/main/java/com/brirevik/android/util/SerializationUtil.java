/*
 * Converts a Serializable object to Java serialization bytes and back through in-memory streams.
 * Both methods close the object stream with StreamUtil.safelyClose. They close the byte-array
 * stream themselves only when that call returns false, on success and on failure alike.
 */
package com.brirevik.android.util;

import com.obnebex.common.util.StreamUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;

public class SerializationUtil {

    public static byte[] marshall(final Serializable object) throws IOException {
        final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        boolean closed = false;

        try {
            final ObjectOutputStream out = new ObjectOutputStream(buffer);

            try {
                out.writeObject(object);
                // The flush pushes the object stream's block buffer into the byte array before
                // toByteArray reads it.
                out.flush();
            } catch (final Throwable e) {
                closed = StreamUtil.safelyClose(out);
                // Rethrown as is, which the compiler accepts because the try can only throw
                // IOException or unchecked errors.
                throw e;
            }
            closed = StreamUtil.safelyClose(out);
        } catch (final Throwable e) {
            // the buffer only needs closing when closing the object stream failed
            if (!closed) {
                StreamUtil.safelyClose(buffer);
            }
            throw e;
        }

        if (!closed) {
            StreamUtil.safelyClose(buffer);
        }

        // A ByteArrayOutputStream keeps its bytes after close, so reading them here works in
        // either case.
        return buffer.toByteArray();
    }


    @SuppressWarnings("unchecked")
    public static <T> T unmarshal(final byte[] data) throws IOException, ClassCastException, ClassNotFoundException {
        final ByteArrayInputStream buffer = new ByteArrayInputStream(data);
        boolean closed = false;
        T t;

        try {
            // The constructor reads the stream header, so empty or non-serialized data fails here
            // with an IOException.
            final ObjectInputStream in = new ObjectInputStream(buffer);

            final Object o;
            try {
                o = in.readObject();
            } catch (final Throwable e) {
                closed = StreamUtil.safelyClose(in);
                throw e;
            }
            // Because of erasure this cast checks nothing, so a wrong type shows up as a
            // ClassCastException where the caller assigns the result.
            t = (T) o;
            closed = StreamUtil.safelyClose(in);
        } catch (final Throwable e) {
            // the buffer only needs closing when closing the object stream failed
            if (!closed) {
                StreamUtil.safelyClose(buffer);
            }
            throw e;
        }

        if (!closed) {
            StreamUtil.safelyClose(buffer);
        }

        return t;
    }

}
