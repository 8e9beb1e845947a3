package dev.mividex;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

/** A global database revision: an opaque 32-byte identity. */
public final class Revision {
    private final byte[] bytes;

    /** Wrap raw revision bytes. Copies so the revision is immutable. */
    public Revision(byte[] bytes) {
        if (bytes == null || bytes.length != 32) {
            throw MiviDexException.invalidArgument(
                "revision must contain exactly 32 bytes", "Supply a 32-byte revision and retry.");
        }
        this.bytes = bytes.clone();
    }

    /** Parse a revision from its formatted text form. */
    public static Revision parse(String text) {
        // A null text throws NullPointerException from getBytes. The parsed result still goes
        // through the 32-byte check.
        return new Revision(Native.revisionParse(text.getBytes(StandardCharsets.UTF_8)));
    }

    /** The formatted text form, as produced by the native library. */
    public String formatted() {
        return new String(Native.revisionFormat(bytes), StandardCharsets.UTF_8);
    }

    /** A defensive copy of the 32 raw revision bytes. */
    public byte[] bytes() {
        return bytes.clone();
    }

    /** The raw bytes, internal to the binding: callers must not mutate the array. */
    byte[] raw() {
        return bytes;
    }

    @Override
    public boolean equals(Object other) {
        // Equality and hash compare content, so two revisions with the same 32 bytes act as the
        // same map key.
        return other instanceof Revision && Arrays.equals(bytes, ((Revision) other).bytes);
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(bytes);
    }

    /** The 64-character lowercase-hexadecimal form. */
    @Override
    public String toString() {
        // 32 bytes × 2 hex digits gives 64 characters. %02x prints a byte unsigned, so (byte) -1
        // becomes "ff".
        StringBuilder sb = new StringBuilder(64);
        for (byte b : bytes) {
            sb.append(String.format("%02x", b));
        }
        return sb.toString();
    }
}
