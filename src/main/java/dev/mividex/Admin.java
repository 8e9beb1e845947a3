package dev.mividex;

/**
 * Static administrative operations that span two independently opened databases.
 */
public final class Admin {
    private Admin() {}

    /**
     * Re-encrypt the source database into the target under {@code key}.
     *
     * @param source source remote.
     * @param target target remote.
     * @param key the 32-byte encryption key.
     * @return the key rotation report.
     */
    public static KeyRotationReport reencrypt(Remote source, Remote target, byte[] key) {
        return reencrypt(source, target, key, null, null);
    }

    /**
     * Re-encrypt like {@link #reencrypt(Remote, Remote, byte[])}, with an optional source key
     * and revision.
     *
     * @param source source remote.
     * @param target target remote.
     * @param key the 32-byte encryption key.
     * @param sourceKey an optional 32-byte key for the source.
     * @param from an optional source revision; may be {@code null}.
     * @return the key rotation report.
     */
    public static KeyRotationReport reencrypt(Remote source, Remote target, byte[] key,
            byte[] sourceKey, Revision from) {
        // Both key lengths are checked before either handle is taken, so a wrong length fails
        // without any native call; sourceKey may be null but never another length.
        MiviDex.requireArgument(source, "source", "a source remote");
        MiviDex.requireArgument(target, "target", "a target remote");
        if (key == null || key.length != 32) {
            throw MiviDexException.invalidArgument(
                    "encryption key must contain exactly 32 bytes",
                    "Supply a 32-byte key and retry.");
        }
        if (sourceKey != null && sourceKey.length != 32) {
            throw MiviDexException.invalidArgument(
                    "source encryption key must contain exactly 32 bytes",
                    "Supply a 32-byte key and retry.");
        }
        // The native result holds six slots in a fixed order: four revisions, then a count, then a
        // flag sent as a long where any nonzero value means true.
        Object[] results = HandleState.withPair(source.state, target.state,
                (sourceHandle, targetHandle) -> Native.adminReencrypt(sourceHandle, targetHandle,
                        key, sourceKey, from == null ? null : from.raw()));
        return new KeyRotationReport(
                Native.revision(results[0]),
                Native.revision(results[1]),
                Native.revision(results[2]),
                Native.revision(results[3]),
                (Long) results[4],
                ((Long) results[5]) != 0);
    }
}
