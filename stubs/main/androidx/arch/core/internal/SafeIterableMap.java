// Stand-in for androidx.arch.core.internal.SafeIterableMap (not served by the registries here): a
// linked list of entries, its fields public as app.savedstate.SavedStateRegistry uses them.
package androidx.arch.core.internal;

import java.util.Objects;

public class SafeIterableMap<K, V> {
    public Entry<K, V> mStart;
    public Entry<K, V> mEnd;
    public int mSize;

    public Entry<K, V> get(K key) {
        Entry<K, V> entry = mStart;
        while (entry != null && !Objects.equals(entry.mKey, key))
            entry = entry.mNext;
        return entry;
    }

    public static class Entry<K, V> {
        public final K mKey;
        public final V mValue;
        public Entry<K, V> mNext;
        public Entry<K, V> mPrevious;

        public Entry(K key, V value) {
            this.mKey = key;
            this.mValue = value;
        }
    }
}
