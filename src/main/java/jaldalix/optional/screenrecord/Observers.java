/*
 * Holds a list of items with copy-on-write updates: add and remove each build a new read-only list
 * and swap it in, so forEach walks a snapshot that changes made during the walk leave alone.
 */
package jaldalix.optional.screenrecord;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class Observers<T> {
    protected List<T> items = new ArrayList<>();

    public void add(final T item) {
        final List<T> next = new ArrayList<>(items);
        next.add(item);
        items = Collections.unmodifiableList(next);
    }

    public void remove(final T item) {
        final List<T> next = new ArrayList<>(items);
        // Removes only the first equal item.
        next.remove(item);
        items = Collections.unmodifiableList(next);
    }

    protected void forEach(final Action<T> action) {
        for (final T item : items) {
            action.action(item);
        }
    }

    public interface Action<T> {
        void action(T item);
    }
}
