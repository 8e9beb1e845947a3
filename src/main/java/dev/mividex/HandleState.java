/*
 * Guards one native handle shared by an owner object and a Cleaner action. Every operation locks
 * the Shared record, checks that the handle is not zero, and runs with it, while close,
 * confirmClosed and release change the state under that same lock. An orderly close only marks the
 * handle closed; the native handle is freed either by release or, once the owner is unreachable,
 * by the Cleaner calling Shared.run. Each of the two callbacks runs at most once, and withPair
 * locks two states in a fixed order so that paired calls cannot deadlock.
 */
package dev.mividex;

import java.lang.ref.Cleaner;
import java.util.function.LongConsumer;

/** Thread-safe reference checked by every public method of an owner. */
final class HandleState {
    private static final Cleaner CLEANER = Cleaner.create();
    private static final Object TIE_LOCK = new Object();

    interface Call<T> {
        T apply(long handle);
    }

    /**
     * Cleanup state kept apart from HandleState so the Cleaner can reach it without keeping the
     * owner alive. Its monitor is the lock used by every method of the outer class.
     */
    private static final class Shared implements Runnable {
        final int owner;
        final boolean closable;
        long handle;
        boolean closed;
        // Runs once after the native handle has been released.
        Runnable afterRelease;
        // Runs once after an orderly close has completed.
        Runnable afterClose;

        Shared(int owner, long handle, boolean closable, Runnable afterRelease,
               Runnable afterClose) {
            this.owner = owner;
            this.handle = handle;
            this.closable = closable;
            this.afterRelease = afterRelease;
            this.afterClose = afterClose;
        }

        void runAfterClose() {
            if (afterClose != null) {
                Runnable action = afterClose;
                afterClose = null;
                action.run();
            }
        }

        @Override
        public synchronized void run() {
            if (handle != 0L) {
                // Passes true only when the owner is closable and no orderly close has been
                // recorded. A true result zeroes the handle, so later calls see the owner as
                // released.
                if (Native.cleanup(owner, handle, closable && !closed)) {
                    handle = 0L;
                } else {
                    // The core refused cleanup for now. A fresh cleanable carries only the
                    // shared cleanup object, so the retry cannot keep the owner alive.
                    CLEANER.register(new Object(), this);
                    return;
                }
            }
            // Reached once the handle is zero, whether it was freed here or earlier by release.
            // afterClose runs before afterRelease, and each callback is nulled before it runs.
            runAfterClose();
            if (afterRelease != null) {
                Runnable action = afterRelease;
                afterRelease = null;
                action.run();
            }
        }
    }

    private final Shared shared;
    private final Cleaner.Cleanable cleanable;
    // Keeps the owner this handle depends on reachable as long as this state is.
    private final Object retained;

    HandleState(int owner, long handle, boolean closable, Object retained) {
        this(owner, handle, closable, retained, null, null);
    }

    HandleState(int owner, long handle, boolean closable, Object retained,
                Runnable afterRelease) {
        this(owner, handle, closable, retained, afterRelease, null);
    }

    HandleState(int owner, long handle, boolean closable, Object retained,
                Runnable afterRelease, Runnable afterClose) {
        // A zero handle from the core still fires both callbacks before failing, so their effects
        // happen even though no state is created.
        if (handle == 0L) {
            if (afterClose != null) afterClose.run();
            if (afterRelease != null) afterRelease.run();
            throw MiviDexException.internalFailure("mividex returned a zero owner handle");
        }
        shared = new Shared(owner, handle, closable, afterRelease, afterClose);
        this.retained = retained;
        // Only the shared cleanup state is referenced here, never the owner object.
        cleanable = CLEANER.register(this, shared);
    }

    <T> T withHandle(Call<T> call) {
        synchronized (shared) {
            if (shared.handle == 0L) {
                throw new MiviDexException(
                        "invalid_state",
                        ErrorCategory.CALLER,
                        "mividex owner is released",
                        "Open a new owner and retry.");
            }
            // The call runs while the lock is held, so close, release and the Cleaner cannot free
            // the handle in the middle of it, and calls on one owner are serialized.
            return call.apply(shared.handle);
        }
    }

    void close(LongConsumer closeNative) {
        close(closeNative, null);
    }

    void close(LongConsumer closeNative, Runnable afterFailedClose) {
        // Checked before taking the lock, so the refusal never waits on it.
        if (Native.bucketCallbackActive())
            throw new MiviDexException(
                    "invalid_state",
                    ErrorCategory.CALLER,
                    "recursive close from a storage callback is refused",
                    "Close the owner after the callback returns.");
        synchronized (shared) {
            // Closing twice, or closing after release, does nothing.
            if (shared.handle == 0L || shared.closed) return;
            try {
                closeNative.accept(shared.handle);
            } catch (RuntimeException | Error failure) {
                if (afterFailedClose != null) {
                    try {
                        // Database passes its status refresh here. That refresh re-enters this
                        // monitor, which Java allows, and may record that the core closed the
                        // owner anyway.
                        afterFailedClose.run();
                    } catch (RuntimeException | Error refreshFailure) {
                        failure.addSuppressed(refreshFailure);
                    }
                }
                throw failure; // rethrow the original failure unchanged
            }
            // Reached only when the native close returned normally; after a failure, closed stays
            // false and close can be retried. The handle stays non-zero until release or the
            // Cleaner frees it.
            shared.closed = true;
            shared.runAfterClose();
        }
    }

    void confirmClosed() {
        synchronized (shared) {
            if (!shared.closed) {
                shared.closed = true;
                shared.runAfterClose();
            }
        }
    }

    void release(LongConsumer releaseNative) {
        synchronized (shared) {
            if (shared.handle == 0L) return;
            boolean released = false;
            try {
                releaseNative.accept(shared.handle);
                released = true;
            } finally {
                // A transaction handle (owner kind 5) is detached even when its release fails;
                // other owners keep their handle until a release succeeds.
                if (released || shared.owner == 5) {
                    // Zeroing first makes the Cleaner action skip native cleanup. clean() then
                    // invokes that action if it has not run yet, and with a zero handle it only
                    // fires the pending callbacks.
                    shared.handle = 0L;
                    cleanable.clean();
                }
            }
        }
    }

    /** Operations with a source and target must name both owners before choosing a lock. */
    interface PairCall<T> {
        T apply(long first, long second);
    }

    static <T> T withPair(HandleState first, HandleState second, PairCall<T> call) {
        if (first == second) {
            throw MiviDexException.invalidArgument(
                    "source and target must be distinct Remote values",
                    "Open a distinct target Remote and retry.");
        }
        // Locks are taken in identity-hash order, so two threads pairing the same states in
        // opposite roles lock them in the same order. When the hashes are equal, one global lock
        // is taken first.
        int firstRank = System.identityHashCode(first.shared);
        int secondRank = System.identityHashCode(second.shared);
        if (firstRank == secondRank) {
            synchronized (TIE_LOCK) {
                return withOrderedPair(first, second, first, second, call);
            }
        }

        HandleState lowerLock = firstRank < secondRank ? first : second;
        HandleState upperLock = lowerLock == first ? second : first;
        return withOrderedPair(lowerLock, upperLock, first, second, call);
    }

    private static <T> T withOrderedPair(
            HandleState firstLock,
            HandleState secondLock,
            HandleState firstHandle,
            HandleState secondHandle,
            PairCall<T> call) {
        synchronized (firstLock.shared) {
            synchronized (secondLock.shared) {
                if (firstHandle.shared.handle == 0L || secondHandle.shared.handle == 0L) {
                    throw new MiviDexException(
                            "invalid_state",
                            ErrorCategory.CALLER,
                            "mividex Remote is released",
                            "Open new Remote values and retry.");
                }
                // Handles are passed in the caller's order, not in lock order.
                return call.apply(firstHandle.shared.handle, secondHandle.shared.handle);
            }
        }
    }
}
