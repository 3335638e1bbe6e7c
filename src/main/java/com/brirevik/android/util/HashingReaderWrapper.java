/*
 * Passes characters from a wrapped Reader through unchanged while hashing them, encoded in the
 * given charset, into a MessageDigest. Each read feeds its chars to the digest, and the first
 * digest() or close() finalizes it and caches the bytes. Any high surrogate still held back is
 * flushed first.
 */
package com.brirevik.android.util;

import java.io.IOException;
import java.io.Reader;
import java.nio.charset.Charset;
import java.nio.charset.UnsupportedCharsetException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HashingReaderWrapper extends Reader {

    private final Reader reader;
    private final MessageDigest messageDigest;
    private final Charset charset;
    /**
     * Stays null until the first digest() or close(), after which both use this cached value.
     */
    private byte[] digest;
    /** A high surrogate that ended the last read, hashed with its low half from the next read. */
    private String pendingSurrogate = "";

    private static Charset getCharset(final String encoding) {
        try {
            return Charset.forName(encoding);
        } catch (final UnsupportedCharsetException e) {
            throw new RuntimeException("Unsupported charset: " + encoding, e);
        }
    }

    private static MessageDigest getMessageDigest(final String algorithm) {
        try {
            return MessageDigest.getInstance(algorithm);
        } catch (final NoSuchAlgorithmException e) {
            throw new RuntimeException("Unable to obtain " + algorithm + " digest", e);
        }
    }

    public HashingReaderWrapper(final Reader reader, final String encoding, final String algorithm) {
        this.reader = reader;
        this.charset = getCharset(encoding);
        this.messageDigest = getMessageDigest(algorithm);
    }

    @Override
    public void close() throws IOException {
        // Finalizing before the inner reader is closed lets digest() still return the hash after
        // close.
        if(this.digest == null) {
            messageDigest.update(pendingSurrogate.getBytes(this.charset));
            this.digest = messageDigest.digest();
        }

        //we close the inner reader anyway

        reader.close();
    }

    public byte[] digest() {
        if(this.digest == null) {
            messageDigest.update(pendingSurrogate.getBytes(this.charset));
            this.digest = messageDigest.digest();
        }

        return this.digest;
    }

    @Override
    public int read(final char[] buf, final int off, final int len) throws IOException {

        final int read = reader.read(buf, off, len);

        // A read of 0 chars, or -1 at end of stream, adds nothing to the hash.
        if(read > 0) {
            // Example: if the last read ended with the high half of an emoji, that held char is
            // prepended here to the low half that starts this read.
            final String string = pendingSurrogate + new String(buf, off, read);
            // A pair split across reads is encoded whole, so a trailing high surrogate waits.
            final int end = Character.isHighSurrogate(string.charAt(string.length() - 1)) ? string.length() - 1 : string.length();
            pendingSurrogate = string.substring(end);
            // Encoding a lone surrogate would produce the charset's replacement bytes rather than
            // the pair's real bytes, so the held char is left out here.
            final byte[] stringBytes = string.substring(0, end).getBytes(this.charset);

            messageDigest.update(stringBytes);
        }

        return read;

    }
}
