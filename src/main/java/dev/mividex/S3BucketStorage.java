/*
 * Stores immutable objects and two mutable cells, head and floor, for one namespace on an
 * S3-compatible store, and turns every client failure into a MiviDexException with a code and
 * category. Immutable puts use putObjectIfAbsent and settle a refusal by reading the stored bytes
 * back; cell swaps use putObjectIfMatch on an entity tag taken from an earlier read. Two caches
 * share one lock: cells holds each cell's last bytes and tag, and objects is an access-ordered map
 * of recent immutable observations that lets a repeated put finish with one HEAD instead of a
 * write. The first create of a cell runs a one-time probe of the store's conditional writes.
 * Counters for logical calls and transport requests are bumped under the same lock, and close
 * makes later reads and writes refuse.
 */
package dev.mividex;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ThreadFactory;

/**
 * Durable bucket adapter over S3-compatible object storage.
 *
 * <p>Objects are keyed {@code namespace/objects/key}. Mutable cells are keyed
 * {@code namespace/cells/head} and {@code namespace/cells/floor}. Immutable
 * objects are created with {@code If-None-Match: *}; mutable cells are swapped
 * with {@code If-Match}. Before a cell is first created,
 * {@link #verifyConditionalWrites()} checks on a disposable probe key that the
 * store enforces these conditional writes.</p>
 */
public final class S3BucketStorage implements AutoCloseable, BucketStorage {
    /** Upper bound on conditional write attempts per operation. */
    public static final int CONDITIONAL_RETRY_LIMIT = 8;
    /** Upper bound on remembered immutable-object observations. */
    public static final int IMMUTABLE_OBSERVATION_LIMIT = 1024;

    /**
     * Applied to the UTF-8 length of the namespace, each key and each prefix component separately;
     * a wire key joins namespace, "/objects/" and key, so it can be longer than this limit.
     */
    private static final int KEY_BYTE_LIMIT = 160;
    /**
     * Sent as the If-Match tag against the probe object just created; the probe expects the store
     * to refuse that replacement.
     */
    private static final String PROBE_WRONG_ETAG = "\"00000000000000000000000000000000\"";
    /**
     * Bodies for the probe's first create, second create and stale swap; the probe only checks
     * whether each write is refused and never reads these back.
     */
    private static final String PROBE_CREATED_BODY = "mividex conditional-write probe";
    private static final String PROBE_SECOND_BODY = "mividex conditional-write probe: second create";
    private static final String PROBE_STALE_BODY = "mividex conditional-write probe: stale swap";
    /**
     * Cell names, appended to namespace/cells/ to form each mutable cell's wire key.
     */
    private static final String HEAD_CELL = "head";
    private static final String FLOOR_CELL = "floor";
    /**
     * Daemon threads keep the pools made by cellPairGet from holding the JVM open; each pool is
     * shut down once both of its reads settle.
     */
    private static final ThreadFactory CELL_READ_THREADS = runnable -> {
        Thread thread = new Thread(runnable, "mividex-cell-read");
        thread.setDaemon(true);
        return thread;
    };

    private final S3Client client;
    private final String namespace;
    /**
     * Guards cells, objects, counters, conditionsVerified and closed; every client call in this
     * class is made outside it, so a slow request does not block another thread's bookkeeping.
     */
    private final Object lock = new Object();
    private final Counters counters = new Counters();
    /**
     * Last observed bytes and entity tag per cell name; cellSwap uses the tag for If-Match and
     * drops the entry after a refused create, a failed read or exhausted retries.
     */
    private final Map<String, CellObservation> cells = new HashMap<>();
    /**
     * The third constructor argument, true, selects access order, so iteration starts at the least
     * recently used key, which rememberImmutable evicts once the map exceeds
     * IMMUTABLE_OBSERVATION_LIMIT entries.
     */
    private final LinkedHashMap<String, ImmutableObservation> objects =
            new LinkedHashMap<>(16, 0.75F, true);
    /**
     * Checked and set under the lock, but the probe itself runs unlocked, so concurrent first
     * creates can each run a probe before one of them sets this.
     */
    private boolean conditionsVerified;
    /**
     * Never reset once set; refuseWhenClosed makes any locked step throw afterwards.
     */
    private boolean closed;

    public S3BucketStorage(S3Client client, String namespace) {
        if (client == null) throw contract("bucket client must not be null");
        if (namespace == null) throw contract("bucket namespace must not be null");
        // Trailing slashes are stripped before validation, so "ns/" and "ns//" both become "ns"; a
        // namespace of only slashes becomes empty and is refused.
        String trimmed = namespace;
        while (trimmed.endsWith("/")) trimmed = trimmed.substring(0, trimmed.length() - 1);
        if (trimmed.isEmpty()) throw contract("bucket namespace must not be empty");
        // The namespace obeys the same portable-name rules as keys, so it may hold inner slashes
        // such as "team/db" but no empty, . or .. segment.
        validateName("namespace", trimmed);
        this.client = client;
        this.namespace = trimmed;
    }

    @Override
    public byte[] get(String key) {
        validateKey(key);
        // An absent object surfaces as the missing error from read; the gets counter rises only
        // after a successful read.
        Stored stored = read(objectKey(key), key);
        count(counter -> counter.gets++);
        return stored.data;
    }

    @Override
    public void put(String key, byte[] newValue) {
        validateKey(key);
        if (newValue == null) throw contract("bucket object bytes must not be null");
        // One copy of the caller's array is taken up front, so later changes by the caller cannot
        // alter what is fingerprinted, compared or written.
        byte[] data = newValue.clone();
        long size = data.length;
        byte[] fingerprint = fingerprintOf(data);
        /*
         * The SHA-256 fingerprint is a comparison aid only; a remembered
         * observation matches only together with the exact byte length.
         */
        String objectKey = objectKey(key);
        ImmutableObservation remembered;
        // The puts counter and the cache lookup happen under the lock; the HEAD check that follows
        // runs outside it.
        synchronized (lock) {
            refuseWhenClosed();
            counters.puts++;
            remembered = matchingObservation(key, size, fingerprint);
        }
        // A remembered observation with the same size and fingerprint is confirmed with one HEAD;
        // if the stored tag and size still match, nothing is written. Example: a second put of the
        // same 10 bytes after a successful first put costs one HEAD and counts as idempotent.
        if (remembered != null && observationIsCurrent(objectKey, key, remembered)) {
            count(counter -> counter.idempotentPuts++);
            return;
        }

        /*
         * Create the object only if absent. A rejected create reads back the
         * stored bytes and compares them with the submitted ones.
         */
        for (int attempt = 0; attempt < CONDITIONAL_RETRY_LIMIT; attempt++) {
            // A fresh copy per attempt leaves data unchanged whatever the client does with the
            // array it receives.
            byte[] submitted = data.clone();
            count(counter -> {
                counter.transportPuts++;
                counter.transportBytesSubmitted += submitted.length;
            });
            try {
                String etag = client.putObjectIfAbsent(objectKey, submitted);
                // The tag returned by the create is remembered so the next identical put can
                // finish with a HEAD; rememberImmutable skips a null or empty tag.
                rememberImmutable(key, size, fingerprint, etag);
                return;
            } catch (S3Exception error) {
                if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                    throw noSuchBucket();
                /*
                 * Missing and precondition failures are the expected refusals;
                 * 501 means the conditional header is not implemented.
                 */
                if (error.failure() == S3Failure.UNSUPPORTED)
                    throw unsupported("it answered If-None-Match: * with 501 Not Implemented");
                if (error.failure() != S3Failure.MISSING && error.failure() != S3Failure.PRECONDITION)
                    throw unavailable("immutable put");
            } catch (RuntimeException error) {
                // Any other runtime failure from the client becomes the temporary unavailable
                // error, so the caller may retry the whole put.
                throw unavailable("immutable put");
            }
            Stored current;
            try {
                // The create was refused, so the current object is read back; if it vanished in
                // between, the missing code sends the loop back to another create, up to
                // CONDITIONAL_RETRY_LIMIT attempts.
                current = read(objectKey, key);
            } catch (MiviDexException lost) {
                if (CODE_MISSING.equals(lost.code())) continue;
                throw lost;
            }
            byte[] stored = current.data;
            // The read-back bytes and tag are remembered even when they differ from data, since
            // they describe what the key now holds.
            rememberImmutable(key, stored.length, fingerprintOf(stored), current.etag);
            // Equal bytes mean another writer already stored this value, which counts as
            // idempotent; different bytes are a permanent conflict, thrown without further
            // attempts.
            if (MessageDigest.isEqual(stored, data)) {
                count(counter -> counter.idempotentPuts++);
                return;
            }
            throw conflict(key);
        }
        // Reached only when every attempt was refused and every read-back found the object
        // missing.
        throw unavailable("immutable put did not settle");
    }

    @Override
    public boolean exists(String key) {
        validateKey(key);
        count(counter -> counter.transportHeads++);
        boolean present;
        // MISSING maps to false rather than an error; NO_SUCH_BUCKET and any other failure throw
        // before the exists counter moves.
        try {
            client.headObject(objectKey(key));
            present = true;
        } catch (S3Exception error) {
            if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (error.failure() != S3Failure.MISSING) throw unavailable("head object");
            present = false;
        } catch (RuntimeException error) {
            throw unavailable("head object");
        }
        count(counter -> counter.exists++);
        return present;
    }

    @Override
    public List<String> list(String prefix) {
        validatePrefix(prefix);
        String root = objectRoot();
        // Listing runs under namespace/objects/ plus the prefix, so an empty prefix lists every
        // object in this namespace and never the probe or cell keys.
        String wirePrefix = root + prefix;
        List<String> keys = new ArrayList<>();
        // Every continuation token seen so far; a repeated token would make the loop run forever,
        // so it is treated as a bad response.
        Set<String> tokens = new HashSet<>();
        String token = null;
        for (;;) {
            count(counter -> counter.transportLists++);
            S3Page page;
            try {
                page = client.listObjects(wirePrefix, token);
            } catch (S3Exception error) {
                if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                    throw noSuchBucket();
                throw unavailable("list objects");
            } catch (RuntimeException error) {
                throw unavailable("list objects");
            }
            if (page == null) throw unavailable("list objects");
            for (String wireKey : page.keys()) {
                // A key outside the root means the store ignored the prefix, and the whole listing
                // is refused rather than filtered.
                if (wireKey == null || !wireKey.startsWith(root))
                    throw unavailableResponse(
                            "a listing returned a key outside the namespace");
                String key = wireKey.substring(root.length());
                // Stored keys that break the portable-name rules are skipped silently, as are keys
                // not starting with the prefix.
                if (isPortableKey(key) && key.startsWith(prefix)) keys.add(key);
            }
            String next = page.nextToken().orElse(null);
            if (next == null) break;
            if (next.isEmpty() || !tokens.add(next))
                throw unavailableResponse("a listing returned an invalid continuation token");
            token = next;
        }
        // Sorting and then dropping adjacent duplicates gives a sorted list without repeats even
        // if pages overlap; for example [b, a, b] becomes [a, b].
        Collections.sort(keys);
        List<String> result = new ArrayList<>(keys.size());
        for (String key : keys) {
            if (!result.isEmpty() && result.get(result.size() - 1).equals(key)) continue;
            result.add(key);
        }
        count(counter -> counter.lists++);
        return List.copyOf(result);
    }

    @Override
    public void delete(String key) {
        validateKey(key);
        // MISSING is not an error here, so deleting an absent key succeeds.
        count(counter -> counter.transportDeletes++);
        try {
            client.deleteObject(objectKey(key));
        } catch (S3Exception error) {
            if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (error.failure() != S3Failure.MISSING) throw unavailable("delete object");
        } catch (RuntimeException error) {
            throw unavailable("delete object");
        }
        synchronized (lock) {
            refuseWhenClosed();
            // Dropping the observation sends a later put of this key straight to a create instead
            // of a HEAD that would find the object gone.
            objects.remove(key);
            counters.deletes++;
        }
    }

    @Override
    public byte[] headGet() {
        // An absent cell throws the missing error here; cellPairGet maps absence to null instead.
        return cellGet(HEAD_CELL);
    }

    @Override
    public boolean headSwap(byte[] expected, byte[] replacement) {
        return cellSwap(HEAD_CELL, expected, replacement);
    }

    @Override
    public byte[] floorGet() {
        return cellGet(FLOOR_CELL);
    }

    @Override
    public boolean floorSwap(byte[] expected, byte[] replacement) {
        return cellSwap(FLOOR_CELL, expected, replacement);
    }

    @Override
    public CellPair cellPairGet() {
        // Both cells are read concurrently on separate daemon threads.
        synchronized (lock) {
            // Checked before any pool is made, so a closed adapter refuses without starting
            // threads.
            refuseWhenClosed();
        }
        ExecutorService reads = Executors.newFixedThreadPool(2, CELL_READ_THREADS);
        try {
            Future<byte[]> head = reads.submit(() -> optionalCellGet(HEAD_CELL));
            Future<byte[]> floor = reads.submit(() -> optionalCellGet(FLOOR_CELL));
            // Both futures are settled before either failure is raised, so neither read is left
            // running; when both fail, the head failure is the one thrown.
            Outcome headOutcome = settle(head);
            Outcome floorOutcome = settle(floor);
            if (headOutcome.failure != null) throw raise(headOutcome.failure);
            if (floorOutcome.failure != null) throw raise(floorOutcome.failure);
            return new CellPair(headOutcome.value, floorOutcome.value);
        } finally {
            // Both reads have settled by now, so shutdown only lets the pool's two threads exit.
            reads.shutdown();
        }
    }

    @Override
    public BucketCounterSnapshot counters() {
        // Does not call refuseWhenClosed, so counters stay readable after close.
        synchronized (lock) {
            return counters.snapshot();
        }
    }

    @Override
    public void close() {
        synchronized (lock) {
            // Repeated calls only set the flag and clear the caches again; the client itself is
            // not closed here.
            closed = true;
            cells.clear();
            objects.clear();
        }
    }

    private String objectRoot() {
        return namespace + "/objects/";
    }

    private String objectKey(String portableKey) {
        return objectRoot() + portableKey;
    }

    private String cellKey(String name) {
        return namespace + "/cells/" + name;
    }

    /**
     * Checks in order: 1 to KEY_BYTE_LIMIT UTF-8 bytes, an ASCII letter or digit first, then only
     * letters, digits, '.', '_', '-' and '/', then no empty, . or .. segment. Example: "a//b"
     * passes the character checks but its split yields an empty segment and is refused.
     */
    private static void validateName(String noun, String name) {
        if (name.isEmpty() || name.getBytes(StandardCharsets.UTF_8).length > KEY_BYTE_LIMIT)
            throw contract("bucket " + noun + " must be 1 to " + KEY_BYTE_LIMIT + " bytes");
        if (!isPortableStart(name.charAt(0)))
            throw contract("bucket " + noun + " must begin with an ASCII letter or digit");
        for (int i = 0; i < name.length(); i++) {
            if (!isPortableCharacter(name.charAt(i)))
                throw contract("bucket " + noun + " must be a portable relative ASCII name");
        }
        // The -1 limit keeps trailing empty strings, so "a/" splits into "a" and "" and is
        // refused.
        for (String segment : name.split("/", -1)) {
            if (segment.isEmpty() || segment.equals(".") || segment.equals(".."))
                throw contract("bucket " + noun + " contains an empty, . or .. segment");
        }
    }

    private static boolean isPortableStart(char character) {
        return (character >= 'a' && character <= 'z')
                || (character >= 'A' && character <= 'Z')
                || (character >= '0' && character <= '9');
    }

    private static boolean isPortableCharacter(char character) {
        return isPortableStart(character)
                || character == '.' || character == '_' || character == '-' || character == '/';
    }

    private static void validateKey(String key) {
        if (key == null) throw contract("bucket key must not be null");
        validateName("key", key);
    }

    /**
     * Used for keys coming back from a listing, where a name that fails the rules is skipped
     * instead of raised.
     */
    private static boolean isPortableKey(String key) {
        try {
            validateName("key", key);
            return true;
        } catch (MiviDexException ignored) {
            return false;
        }
    }

    /**
     * An empty prefix lists everything; otherwise one trailing slash is allowed
     * and the rest must be a portable name.
     */
    private static void validatePrefix(String prefix) {
        if (prefix == null) throw contract("bucket prefix must not be null");
        if (prefix.isEmpty()) return;
        // Example: "logs/" validates "logs" and matches "logs/x"; "logs//" leaves "logs/", whose
        // trailing empty segment is refused.
        String portableComponent = prefix.endsWith("/") ? prefix.substring(0, prefix.length() - 1) : prefix;
        validateName("prefix", portableComponent);
    }

    /**
     * NO_SUCH_BUCKET, MISSING and other failures map to distinct errors; the missing error carries
     * the logical name, not the wire key.
     */
    private Stored read(String wireKey, String logicalName) {
        count(counter -> counter.transportGets++);
        S3Object response;
        try {
            response = client.getObject(wireKey);
        } catch (S3Exception error) {
            if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (error.failure() == S3Failure.MISSING)
                throw missing(logicalName);
            throw unavailable("object read");
        } catch (RuntimeException error) {
            throw unavailable("object read");
        }
        // A response without a tag is refused because callers rely on the tag for If-Match and for
        // cached observations.
        if (response == null || response.etag() == null || response.etag().isEmpty())
            throw unavailableResponse("a read answered without an entity tag");
        Stored stored = new Stored(response.data(), response.etag());
        // Bytes received are counted only once the response has passed the tag check.
        count(counter -> counter.transportBytesReceived += stored.data.length);
        return stored;
    }

    private byte[] cellGet(String name) {
        try {
            // The cached value is a clone, so the array returned to the caller and the observation
            // never share storage.
            Stored stored = read(cellKey(name), name);
            synchronized (lock) {
                refuseWhenClosed();
                counters.cellGets++;
                cells.put(name, new CellObservation(stored.data.clone(), stored.etag));
            }
            return stored.data;
        } catch (MiviDexException error) {
            synchronized (lock) {
                // Forget the cached entity tag of this cell after any failed read.
                cells.remove(name);
            }
            throw error;
        }
    }

    /**
     * Only the missing code becomes null; every other error still reaches cellPairGet through the
     * future.
     */
    private byte[] optionalCellGet(String name) {
        try {
            return cellGet(name);
        } catch (MiviDexException missing) {
            if (CODE_MISSING.equals(missing.code())) return null;
            throw missing;
        }
    }

    /**
     * Unlike cellGet it leaves cellGets untouched and returns null for an absent cell after
     * forgetting its cached tag; the bytes are kept uncloned because they come straight from read
     * and reach no caller.
     */
    private CellObservation observeCell(String name) {
        Stored stored;
        try {
            stored = read(cellKey(name), name);
        } catch (MiviDexException missing) {
            if (!CODE_MISSING.equals(missing.code())) throw missing;
            synchronized (lock) {
                refuseWhenClosed();
                cells.remove(name);
            }
            return null;
        }
        CellObservation observation = new CellObservation(stored.data, stored.etag);
        synchronized (lock) {
            refuseWhenClosed();
            cells.put(name, observation);
        }
        return observation;
    }

    private static String probeName() {
        // A random UUID with dashes removed leaves only hex characters, all within the portable
        // set.
        return UUID.randomUUID().toString().replace("-", "");
    }

    /**
     * Creates a probe object, then expects the store to refuse both a second create and an
     * If-Match write using PROBE_WRONG_ETAG; any accepted write ends in storage_unsupported.
     */
    private void verifyConditionalWrites() {
        synchronized (lock) {
            refuseWhenClosed();
            if (conditionsVerified) return;
        }
        // A random suffix lets concurrent diagnostics probe without sharing a key.
        String probe = namespace + "/probe/" + probeName();
        byte[] created = utf8(PROBE_CREATED_BODY);
        countProbePut(created.length);
        MiviDexException unsupported = null;
        try {
            // If this first create fails, the error propagates at once and no delete is attempted.
            client.putObjectIfAbsent(probe, created);
        } catch (S3Exception error) {
            if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (error.failure() == S3Failure.UNSUPPORTED)
                throw unsupported("it answered If-None-Match: * with 501 Not Implemented");
            throw unavailable("conditional-write probe");
        } catch (RuntimeException error) {
            throw unavailable("conditional-write probe");
        }
        try {
            // A refusal-check failure is held so the probe object is deleted before the error is
            // raised.
            probeRefusals(probe);
        } catch (MiviDexException error) {
            unsupported = error;
        }
        count(counter -> counter.transportDeletes++);
        try {
            client.deleteObject(probe);
        } catch (RuntimeException ignored) {
            // Probe keys are disposable and outside the normal object namespace.
        }
        // conditionsVerified stays false after a failed probe, so the next create-only swap probes
        // again.
        if (unsupported != null) throw unsupported;
        synchronized (lock) {
            refuseWhenClosed();
            conditionsVerified = true;
        }
    }

    /**
     * Each check treats MISSING or PRECONDITION as the expected refusal and UNSUPPORTED as
     * storage_unsupported; a write that succeeds shows the store ignored the header.
     */
    private void probeRefusals(String probe) {
        byte[] second = utf8(PROBE_SECOND_BODY);
        countProbePut(second.length);
        boolean createdAgain;
        try {
            client.putObjectIfAbsent(probe, second);
            createdAgain = true;
        } catch (S3Exception refused) {
            if (refused.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (refused.failure() == S3Failure.UNSUPPORTED)
                throw unsupported("it answered If-None-Match: * with 501 Not Implemented");
            if (refused.failure() != S3Failure.MISSING && refused.failure() != S3Failure.PRECONDITION)
                throw unavailable("conditional-write probe");
            createdAgain = false;
        } catch (RuntimeException error) {
            throw unavailable("conditional-write probe");
        }
        if (createdAgain)
            throw unsupported("it accepted a second create of an existing object under If-None-Match: *");
        byte[] stale = utf8(PROBE_STALE_BODY);
        countProbePut(stale.length);
        boolean swapped;
        try {
            client.putObjectIfMatch(probe, stale, PROBE_WRONG_ETAG);
            swapped = true;
        } catch (S3Exception refused) {
            if (refused.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (refused.failure() == S3Failure.UNSUPPORTED)
                throw unsupported("it answered If-Match with 501 Not Implemented");
            if (refused.failure() != S3Failure.MISSING && refused.failure() != S3Failure.PRECONDITION)
                throw unavailable("conditional-write probe");
            swapped = false;
        } catch (RuntimeException error) {
            throw unavailable("conditional-write probe");
        }
        if (swapped)
            throw unsupported("it accepted a replacement under an If-Match naming another entity tag");
    }

    /**
     * Probe writes go into the same transport counters as ordinary puts.
     */
    private void countProbePut(int submittedBytes) {
        count(counter -> {
            counter.transportPuts++;
            counter.transportBytesSubmitted += submittedBytes;
        });
    }

    /**
     * Without a tag from the store the observation is dropped, so the next swap reads the cell
     * again before relying on If-Match.
     */
    private void recordCellSwapWin(String name, byte[] successfulBytes, String successfulEtag) {
        synchronized (lock) {
            refuseWhenClosed();
            if (successfulEtag == null || successfulEtag.isEmpty()) cells.remove(name);
            else cells.put(name, new CellObservation(successfulBytes.clone(), successfulEtag));
            counters.cellSwapWins++;
        }
    }

    /**
     * A null expected means create only if absent; otherwise the swap succeeds only if the cell
     * holds exactly expected. Differing content, absence, or content that keeps changing through
     * CONDITIONAL_RETRY_LIMIT refusals all return false rather than throwing.
     */
    private boolean cellSwap(String name, byte[] expected, byte[] newValue) {
        if (newValue == null) throw contract("new cell value must not be null");
        byte[] replacement = newValue.clone();
        String key = cellKey(name);
        count(counter -> counter.cellSwaps++);

        if (expected == null) {
            // Only this create path runs the probe; once it has passed, later creates skip it.
            verifyConditionalWrites();
            count(counter -> {
                counter.transportPuts++;
                counter.transportBytesSubmitted += replacement.length;
            });
            String etag;
            try {
                etag = client.putObjectIfAbsent(key, replacement.clone());
            } catch (S3Exception error) {
                if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                    throw noSuchBucket();
                if (error.failure() == S3Failure.UNSUPPORTED)
                    throw unsupported("it answered If-None-Match: * with 501 Not Implemented");
                if (error.failure() != S3Failure.MISSING && error.failure() != S3Failure.PRECONDITION)
                    throw unavailable("cell swap");
                // A refused create means the cell already exists, so any cached observation is
                // dropped and the swap reports false.
                synchronized (lock) {
                    cells.remove(name);
                }
                return false;
            } catch (RuntimeException error) {
                throw unavailable("cell swap");
            }
            recordCellSwapWin(name, replacement, etag);
            return true;
        }

        // The clone keeps the comparison fixed even if the caller changes expected during the
        // swap.
        byte[] requiredPrevious = expected.clone();
        CellObservation observation;
        synchronized (lock) {
            refuseWhenClosed();
            observation = cells.get(name);
        }
        // A cached observation is used only if its bytes equal expected; otherwise the cell is
        // read afresh. Example: the cache holds v1, the caller expects v2 that another writer
        // stored; observeCell finds v2 with its tag and the swap proceeds.
        if (observation == null || !MessageDigest.isEqual(observation.value, requiredPrevious)) {
            observation = observeCell(name);
            if (observation == null || !MessageDigest.isEqual(observation.value, requiredPrevious))
                return false;
        }

        // Replace under If-Match on the observed entity tag, re-reading on refusal.
        for (int attempt = 0; attempt < CONDITIONAL_RETRY_LIMIT; attempt++) {
            byte[] submitted = replacement.clone();
            count(counter -> {
                counter.transportPuts++;
                counter.transportBytesSubmitted += submitted.length;
            });
            String won = null;
            boolean accepted = false;
            try {
                // The tag belongs to an observation whose bytes equal expected, so a store
                // enforcing If-Match accepts the write only if the cell is unchanged since that
                // read.
                won = client.putObjectIfMatch(key, submitted, observation.etag);
                accepted = true;
            } catch (S3Exception error) {
                if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                    throw noSuchBucket();
                if (error.failure() == S3Failure.UNSUPPORTED)
                    throw unsupported("it answered If-Match with 501 Not Implemented");
                /*
                 * The object is absent or its tag no longer matches: refresh the
                 * actual bytes and retry only if they still equal the expected ones.
                 */
                if (error.failure() != S3Failure.MISSING && error.failure() != S3Failure.PRECONDITION)
                    throw unavailable("cell swap");
            } catch (RuntimeException error) {
                throw unavailable("cell swap");
            }
            if (accepted) {
                recordCellSwapWin(name, replacement, won);
                return true;
            }
            // Re-reading after a refusal lets the swap continue when another writer stored the
            // same bytes under a new tag; the next attempt uses that new tag.
            observation = observeCell(name);
            if (observation == null || !MessageDigest.isEqual(observation.value, requiredPrevious))
                return false;
        }
        // Every attempt was refused while the bytes kept matching; dropping the cache makes the
        // next swap begin with a fresh read.
        synchronized (lock) {
            cells.remove(name);
        }
        return false;
    }

    /**
     * Checks with a HEAD request that a remembered observation still matches the
     * stored object's entity tag and size; a stale observation is forgotten.
     */
    private boolean observationIsCurrent(
            String objectKey, String logicalKey, ImmutableObservation observation) {
        // The tags are compared as UTF-8 bytes, and a size change alone is enough to forget the
        // observation.
        count(counter -> counter.transportHeads++);
        S3Head current;
        try {
            current = client.headObject(objectKey);
        } catch (S3Exception error) {
            if (error.failure() == S3Failure.NO_SUCH_BUCKET)
                throw noSuchBucket();
            if (error.failure() != S3Failure.MISSING) throw unavailable("head immutable");
            forgetImmutable(logicalKey);
            return false;
        } catch (RuntimeException error) {
            throw unavailable("head immutable");
        }
        if (current == null || current.etag() == null || current.etag().isEmpty()
                || current.size() != observation.size
                || !MessageDigest.isEqual(utf8(current.etag()), utf8(observation.etag))) {
            forgetImmutable(logicalKey);
            return false;
        }
        return true;
    }

    private void rememberImmutable(
            String key, long size, byte[] fingerprint, String etag) {
        // An observation without a tag could never be confirmed by a HEAD, so it is not stored.
        if (etag == null || etag.isEmpty()) return;
        synchronized (lock) {
            refuseWhenClosed();
            objects.put(key, new ImmutableObservation(etag, size, fingerprint));
            // Eviction takes the first key of the access-ordered map, the least recently used one;
            // with the limit at 1024, adding a 1025th distinct key evicts the key touched longest
            // ago.
            while (objects.size() > IMMUTABLE_OBSERVATION_LIMIT) {
                Iterator<String> oldest = objects.keySet().iterator();
                oldest.next();
                oldest.remove();
            }
        }
    }

    /**
     * Its only caller holds the lock; the get also moves the key to the most recently used end.
     * Size and fingerprint must both match.
     */
    private ImmutableObservation matchingObservation(String key, long size, byte[] fingerprint) {
        ImmutableObservation remembered = objects.get(key);
        if (remembered == null || remembered.size != size
                || !MessageDigest.isEqual(remembered.fingerprint, fingerprint)) return null;
        return remembered;
    }

    private void forgetImmutable(String key) {
        synchronized (lock) {
            objects.remove(key);
        }
    }

    private static byte[] fingerprintOf(byte[] data) {
        try {
            // A new MessageDigest per call keeps concurrent puts from sharing digest state.
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException missing) {
            throw MiviDexException.internalFailure(
                    "SHA-256 is unavailable in this Java runtime");
        }
    }

    private static byte[] utf8(String value) {
        return value.getBytes(StandardCharsets.UTF_8);
    }

    /** Must be called under {@link #lock}. */
    private void refuseWhenClosed() {
        // Thrown as the temporary unavailable error, with the closed detail in the message.
        if (closed) throw unavailableResponse("the adapter is closed");
    }

    /**
     * Every counter bump checks closed first, so even a bump after a finished network call can
     * raise the closed error.
     */
    private void count(CounterUpdate update) {
        synchronized (lock) {
            refuseWhenClosed();
            update.apply(counters);
        }
    }

    private interface CounterUpdate {
        void apply(Counters counters);
    }

    private static final class Outcome {
        final byte[] value;
        final Throwable failure;

        Outcome(byte[] value, Throwable failure) {
            this.value = value;
            this.failure = failure;
        }
    }

    /**
     * Waits for the future, waiting again after an interrupt, and restores the interrupt flag at
     * the end so the caller still sees it; an ExecutionException yields its cause as the failure.
     */
    private static Outcome settle(Future<byte[]> task) {
        boolean interrupted = false;
        try {
            while (true) {
                try {
                    return new Outcome(task.get(), null);
                } catch (InterruptedException ignored) {
                    interrupted = true;
                } catch (ExecutionException failed) {
                    return new Outcome(null, failed.getCause());
                }
            }
        } finally {
            if (interrupted) Thread.currentThread().interrupt();
        }
    }

    /**
     * Runtime exceptions pass through unchanged and errors are rethrown directly; any other cause
     * becomes an internal failure without its detail.
     */
    private static RuntimeException raise(Throwable failure) {
        if (failure instanceof RuntimeException) return (RuntimeException) failure;
        if (failure instanceof Error) throw (Error) failure;
        return MiviDexException.internalFailure("S3 bucket cell read failed");
    }

    /**
     * Its code, CODE_MISSING, is what put, optionalCellGet and observeCell test to tell absence
     * from other failures.
     */
    private static MiviDexException missing(String key) {
        return new MiviDexException(CODE_MISSING, ErrorCategory.PERMANENT,
                "bucket object is absent: " + key,
                "Publish the object, or open a revision that still retains it.");
    }

    private static MiviDexException conflict(String key) {
        return new MiviDexException("conflict", ErrorCategory.PERMANENT,
                "immutable bucket object disagrees: " + key,
                "Write the bytes this key already holds, or choose another key.");
    }

    private static MiviDexException contract(String message) {
        return new MiviDexException("contract_violation", ErrorCategory.CALLER, message,
                "Correct the argument and retry.");
    }

    private static MiviDexException noSuchBucket() {
        return new MiviDexException("bucket_not_found", ErrorCategory.PERMANENT,
                "S3 bucket does not exist (NoSuchBucket)",
                "Create the bucket or container, or correct the name the remote was configured with.");
    }

    /**
     * Temporary, so callers may retry; unavailableResponse shares the code but describes a
     * malformed response or a closed adapter instead of a failed operation.
     */
    private static MiviDexException unavailable(String operation) {
        return new MiviDexException("unavailable", ErrorCategory.TEMPORARY,
                "S3 bucket storage failed during " + operation,
                "Retry after the object store is available.");
    }

    private static MiviDexException unsupported(String detail) {
        return new MiviDexException("storage_unsupported", ErrorCategory.PERMANENT,
                "the object store does not enforce conditional writes: " + detail
                        + "; mividex creates no database on it",
                "Place the database on a store that enforces conditional writes, such as one "
                        + "the before-production page lists.");
    }

    private static MiviDexException unavailableResponse(String detail) {
        return new MiviDexException("unavailable", ErrorCategory.TEMPORARY,
                "S3 bucket storage: " + detail,
                "Retry after the object store is available.");
    }

    private static final String CODE_MISSING = "missing";

    /**
     * Produced only by read, which refuses a null or empty tag, so etag here is never empty.
     */
    private static final class Stored {
        final byte[] data;
        final String etag;

        Stored(byte[] data, String etag) {
            this.data = data;
            this.etag = etag;
        }
    }

    /** The bytes and entity tag last observed for a mutable cell. */
    private static final class CellObservation {
        final byte[] value;
        final String etag;

        CellObservation(byte[] value, String etag) {
            this.value = value;
            this.etag = etag;
        }
    }

    /**
     * Size and fingerprint identify the bytes that were put; etag is what the store reported,
     * checked against a later HEAD.
     */
    private static final class ImmutableObservation {
        final String etag;
        final long size;
        final byte[] fingerprint;

        ImmutableObservation(String etag, long size, byte[] fingerprint) {
            this.etag = etag;
            this.size = size;
            this.fingerprint = fingerprint;
        }
    }

    /**
     * Mutated only under the lock. Fields without the transport prefix count calls of the public
     * operations; transport fields count every request sent to the client, probe requests
     * included, and the bytes sent or received.
     */
    private static final class Counters {
        long gets; long puts; long idempotentPuts; long exists; long lists; long deletes;
        long cellGets; long cellSwaps; long cellSwapWins;
        long transportGets; long transportPuts; long transportHeads;
        long transportLists; long transportDeletes;
        long transportBytesReceived; long transportBytesSubmitted;

        BucketCounterSnapshot snapshot() {
            // Arguments follow the field declaration order.
            return new BucketCounterSnapshot(gets, puts, idempotentPuts, exists, lists, deletes,
                    cellGets, cellSwaps, cellSwapWins, transportGets, transportPuts,
                    transportHeads, transportLists, transportDeletes,
                    transportBytesReceived, transportBytesSubmitted);
        }
    }
}
