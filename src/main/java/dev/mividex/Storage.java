/*
 * Turns provider options into a JSON configuration document, looks up that provider's registration
 * entry-point name, and asks the native layer to create a storage adapter from the packaged
 * storage library. The adapter is then converted into a remote handle using the queue and
 * retention bounds from the options. If that conversion throws, the adapter is released at once.
 * Otherwise, a once-only StorageRelease takes ownership of the adapter and travels with the handle
 * state that Remote.wrap receives.
 */
package dev.mividex;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

/** Authenticated object-storage adapters for a remote. */
public final class Storage {
    /** Provider-to-registration-entry-point mapping. */
    static final Map<String, String> PROVIDER_ENTRY_POINTS;

    static {
        // LinkedHashMap keeps the order s3, gcs, azure. The unmodifiable wrapper fixes the set of
        // names that fromProvider accepts, and these keys are exactly the literals used by fromS3,
        // fromGcs and fromAzure.
        Map<String, String> entryPoints = new LinkedHashMap<>();
        entryPoints.put("s3", "mividex_storage_s3_create_v1");
        entryPoints.put("gcs", "mividex_storage_gcs_create_v1");
        entryPoints.put("azure", "mividex_storage_azure_create_v1");
        PROVIDER_ENTRY_POINTS = Collections.unmodifiableMap(entryPoints);
    }

    private Storage() {
    }

    /**
     * Only built here; fromProvider throws it when a name has no entry in PROVIDER_ENTRY_POINTS.
     */
    static MiviDexException unknownProvider(final String provider) {
        return new MiviDexException("storage_library_unavailable", ErrorCategory.PERMANENT,
                "provider \"" + provider + "\" is not one this SDK can load. The storage library provides "
                + "\"s3\", \"gcs\", and \"azure\".", "Correct the provider name and retry.");
    }

    static MiviDexException missingEntryPoint(final String provider, final String entryPoint) {
        return new MiviDexException("storage_library_unavailable", ErrorCategory.PERMANENT,
                "the storage library does not export \"" + entryPoint + "\". It may predate provider \""
                + provider + "\"; update the mividex storage library.",
                "Ship a libpotluckdb_storage matching this SDK's version.");
    }

    public static Remote fromS3(final S3Options options) {
        // Checked first because document(options) and options.remote() dereference options without
        // a null check, which would otherwise surface as a NullPointerException rather than an
        // invalid-argument error.
        if (options == null) {
            throw MiviDexException.invalidArgument("S3 options must not be null",
                    "Supply S3Options and retry.");
        }
        // The document is built before the provider lookup, and "s3" always has an entry, so
        // unknownProvider cannot be reached from this path.
        return fromProvider("s3", document(options), options.remote());
    }

    public static Remote fromGcs(final GcsOptions options) {
        if (options == null) {
            throw MiviDexException.invalidArgument("GCS options must not be null",
                    "Supply GcsOptions and retry.");
        }
        return fromProvider("gcs", document(options), options.remote());
    }

    public static Remote fromAzure(final AzureOptions options) {
        if (options == null) {
            throw MiviDexException.invalidArgument("Azure options must not be null",
                    "Supply AzureOptions and retry.");
        }
        return fromProvider("azure", document(options), options.remote());
    }

    /**
     * Creates a provider handle from a configuration document and wraps it into a remote.
     *
     * @param provider the provider name ({@code "s3"}, {@code "gcs"}, or {@code "azure"})
     * @param documentJson the configuration document
     * @param remoteOptions queue and retention bounds for the resulting remote
     * @return the authenticated remote
     * @throws MiviDexException on an unknown provider or a missing registration entry point
     */
    static Remote fromProvider(final String provider, final String documentJson,
            final RemoteOptions remoteOptions) {
        final String entryPoint = PROVIDER_ENTRY_POINTS.get(provider);
        if (entryPoint == null) {
            throw unknownProvider(provider);
        }
        // Receives the packaged library, the entry-point symbol and the UTF-8 bytes of the
        // document; the return value is an adapter reference or the -1 sentinel checked below.
        final long storage = Native.storageCreate(Native.packagedStorageLibrary(), entryPoint,
                Native.utf8(documentJson));
        if (storage == -1L) {
            // -1 means the loaded library does not export the chosen registration entry point.
            throw missingEntryPoint(provider, entryPoint);
        }
        final long handle;
        // From here the adapter must not leak: a throw during conversion releases it before
        // rethrowing, and after success StorageRelease owns it.
        try {
            final RetentionPolicy retention = remoteOptions.retention();
            // Retention is flattened into a bounded flag plus its keepLast and collectAt values.
            handle = Native.remoteFromStorage(storage, remoteOptions.readConcurrency(),
                    remoteOptions.writeConcurrency(), retention.isBounded(), retention.keepLast(),
                    retention.collectAt());
        } catch (final RuntimeException conversionFailure) {
            Native.storageRelease(storage);
            throw conversionFailure;
        }
        // The same instance is passed in two argument positions; its once-only guard makes any
        // second run a no-op.
        final StorageRelease storageRelease = new StorageRelease(storage);
        return Remote.wrap(new HandleState(1, handle, true, storageRelease, null, storageRelease));
    }

    /** Quotes a string as a JSON string literal. */
    static String quoted(final String value) {
        // The capacity of length + 2 covers the two quotes when nothing needs escaping; escapes
        // grow the builder. A null value throws NullPointerException here, so callers check
        // optional fields before quoting.
        final StringBuilder out = new StringBuilder(value.length() + 2);
        out.append('"');
        for (int index = 0; index < value.length(); index++) {
            final char character = value.charAt(index);
            switch (character) {
            case '"':
                out.append("\\\"");
                break;
            case '\\':
                out.append("\\\\");
                break;
            case '\n':
                out.append("\\n");
                break;
            case '\r':
                out.append("\\r");
                break;
            case '\t':
                out.append("\\t");
                break;
            default:
                if (character < 0x20) {
                    out.append(String.format("\\u%04x", (int) character));
                } else {
                    out.append(character);
                }
            }
        }
        out.append('"');
        return out.toString();
    }

    /**
     * Optional region and endpoint are left out when null. Example: bucket "b", namespace "n", no
     * region, endpoint or key yields
     * {"provider":"s3","bucket":"b","namespace":"n","force_path_style":false,"credentials":{"mode":"ambient"}}.
     */
    public static String document(final S3Options options) {
        final StringBuilder out = new StringBuilder();
        out.append("{\"provider\":\"s3\",\"bucket\":").append(quoted(options.bucket()));
        out.append(",\"namespace\":").append(quoted(options.namespace()));
        out.append(",\"force_path_style\":").append(options.forcePathStyle() ? "true" : "false");
        if (options.region() != null) {
            out.append(",\"region\":").append(quoted(options.region()));
        }
        if (options.endpoint() != null) {
            out.append(",\"endpoint\":").append(quoted(options.endpoint()));
        }
        out.append(",\"credentials\":");
        // A non-null accessKeyId alone selects explicit mode, which then requires a non-null
        // secretAccessKey because it is quoted unconditionally.
        if (options.accessKeyId() == null) {
            out.append("{\"mode\":\"ambient\"}");
        } else {
            out.append("{\"mode\":\"explicit\",\"access_key_id\":").append(quoted(options.accessKeyId()));
            out.append(",\"secret_access_key\":").append(quoted(options.secretAccessKey()));
            if (options.sessionToken() != null) {
                out.append(",\"session_token\":").append(quoted(options.sessionToken()));
            }
            out.append('}');
        }
        out.append('}');
        return out.toString();
    }

    public static String document(final GcsOptions options) {
        final StringBuilder out = new StringBuilder();
        out.append("{\"provider\":\"gcs\",\"bucket\":").append(quoted(options.bucket()));
        out.append(",\"namespace\":").append(quoted(options.namespace()));
        if (options.endpoint() != null) {
            out.append(",\"endpoint\":").append(quoted(options.endpoint()));
        }
        out.append(",\"credentials\":");
        // A null service account selects ambient credentials; otherwise it is embedded as the only
        // explicit field.
        if (options.serviceAccount() == null) {
            out.append("{\"mode\":\"ambient\"}");
        } else {
            out.append("{\"mode\":\"explicit\",\"service_account\":").append(quoted(options.serviceAccount()));
            out.append('}');
        }
        out.append('}');
        return out.toString();
    }

    public static String document(final AzureOptions options) {
        final StringBuilder out = new StringBuilder();
        out.append("{\"provider\":\"azure\",\"account\":").append(quoted(options.account()));
        out.append(",\"container\":").append(quoted(options.container()));
        out.append(",\"namespace\":").append(quoted(options.namespace()));
        if (options.endpoint() != null) {
            // Azure writes this option under the key "endpoint_url", while the S3 and GCS
            // documents use "endpoint".
            out.append(",\"endpoint_url\":").append(quoted(options.endpoint()));
        }
        out.append(",\"credentials\":");
        if (options.accountKey() == null) {
            out.append("{\"mode\":\"ambient\"}");
        } else {
            out.append("{\"mode\":\"explicit\",\"account_key\":").append(quoted(options.accountKey()));
            out.append('}');
        }
        out.append('}');
        return out.toString();
    }

    /** Releases the storage adapter once; later runs do nothing. */
    private static final class StorageRelease implements Runnable {
        /**
         * Zero marks the adapter as already released.
         */
        private long adapter;

        StorageRelease(final long adapter) {
            this.adapter = adapter;
        }

        @Override
        public synchronized void run() {
            // The method is synchronized, so concurrent runs cannot both see a nonzero value. The
            // field is cleared before the native call, so a throwing release is still never
            // repeated.
            if (adapter != 0L) {
                final long handle = adapter;
                adapter = 0L;
                Native.storageRelease(handle);
            }
        }
    }
}
