/*
 * Bounded ring-buffer pool that hands out and takes back reusable objects, falling back to an
 * optional Factory when empty. acquire and recycle go through obtain and offer, which, like
 * release, spin on the busy flag so only one thread at a time moves the read and write indices.
 */
package jaldalix.optional.screenrecord;

import java.util.concurrent.atomic.AtomicBoolean;

public class ModelPool<M> {
    private static final String TAG = "ModelPool";
    private static final int DEFAULT_CAPACITY = 20;

    private final AtomicBoolean busy = new AtomicBoolean(false);
    private final Slot<M>[] slots;
    private int readIndex = 0;
    private int writeIndex = 0;
    private Factory<M> factory;

    public interface Factory<M> {
        M create();
    }

    public static class Slot<M> {
        M value;

        Slot() {
        }
    }

    public ModelPool() {
        this(DEFAULT_CAPACITY);
    }

    public ModelPool(final int capacity) {
        // ring buffer keeps one spare slot to tell full from empty
        slots = new Slot[capacity + 1];
        for (int i = 0; i < slots.length; ++i) {
            slots[i] = new Slot<>();
        }
    }

    public void setFactory(final Factory<M> factory) {
        this.factory = factory;
    }

    public M acquire() {
        return acquire(true);
    }

    /**
     * With createWhenEmpty false, or no factory set, an empty pool returns null, so callers must
     * handle null.
     */
    public M acquire(final boolean createWhenEmpty) {
        return obtain(createWhenEmpty);
    }

    public void recycle(final M model) {
        if (model == null) {
            return;
        }
        offer(model);
    }

    /**
     * Busy-waits until it wins the flag; the flag must be cleared before returning or every later
     * call spins forever.
     */
    private M obtain(final boolean createWhenEmpty) {
        M value;
        while (!this.busy.compareAndSet(false, true)) {
        }
        if (isEmpty()) {
            value = createWhenEmpty && factory != null ? factory.create() : null;
        } else {
            value = this.slots[readIndex].value;
            readIndex = (readIndex + 1) % slots.length;
        }
        this.busy.set(false);
        return value;
    }

    private void offer(final M model) {
        while (!this.busy.compareAndSet(false, true)) {
        }
        // When the pool already holds capacity items the model is dropped rather than stored, and
        // the write index stays put.
        if (!isFull()) {
            this.slots[writeIndex].value = model;
            writeIndex = (writeIndex + 1) % slots.length;
        }
        this.busy.set(false);
    }

    public void release() {
        while (!this.busy.compareAndSet(false, true)) {
        }
        for (final Slot<M> slot : slots) {
            slot.value = null;
        }
        readIndex = 0;
        writeIndex = 0;
        this.busy.set(false);
    }

    /**
     * Counts entries between read and write with wrap-around: with 21 slots, readIndex 18 and
     * writeIndex 2 give 21 - 18 + 2 = 5.
     */
    public int size() {
        return writeIndex >= readIndex ? writeIndex - readIndex : slots.length - readIndex + writeIndex;
    }

    public boolean isFull() {
        return size() >= slots.length - 1;
    }

    public boolean isEmpty() {
        return size() == 0;
    }
}
