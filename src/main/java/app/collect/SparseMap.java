/*
 * Maps int keys to values using two parallel arrays kept in ascending key order, so a lookup
 * binary-searches the keys and the value sits at the same index. put appends in place when the key
 * exceeds the current largest key and otherwise hands off to insert, which either shifts the tail
 * up or reuses a TOMBSTONE slot. Both grow the arrays with the same rounding rule the constructor
 * uses. The helper binary search is read as returning the found index, or the bitwise complement
 * of the insertion point when the key is absent.
 */
package app.collect;

// Substitute for int->Object generic HashMap

public final class SparseMap<E> implements Cloneable {
  
  /**
   * Sentinel marking a slot as empty: get reports it as absent and insert may overwrite it in
   * place.
   */
  public static final Object TOMBSTONE = new Object();
  
  /**
   * Entries 0 to size-1 are in ascending key order; slots from size onward are spare capacity.
   */
  public int[] keys;
  public Object[] values;
  public int size;
  
  
  public SparseMap() {
    // Capacity is the smallest (2^n - 12) byte size that holds 40 bytes, counted in 4-byte slots
    int capacity = 40;
    // Example: shifts 4 and 5 give 4 and 20, both under 40; shift 6 gives 64-12=52, so the arrays
    // start with 13 slots.
    for (int shift = 4; shift < 32; shift++) {
      int candidate = (1 << shift) - 12;
      if (40 <= candidate) {
        capacity = candidate;
        break;
      }
    }
    int[] keys = new int[capacity / 4];
    Object[] values = new Object[keys.length];
    this.keys = keys;
    this.values = values;
  }
  
  
  @SuppressWarnings("unchecked")
  public void put(int key, E value) {
    // A key greater than the last key keeps the order when appended, and an empty map accepts any
    // key here.
    if (size == 0 || key > keys[size - 1]) {  // Fast path 
      final Object[] valuesOld = values;
      if (size >= keys.length) {
        // Example: full at 13 slots gives 56 bytes; 52 is too small and 116 fits, so the new
        // arrays have 29 slots.
        int capacity = (size + 1) * 4;
        for (int shift = 4; shift < 32; shift++) {
          int candidate = (1 << shift) - 12;
          if (capacity <= candidate) {
            capacity = candidate;
            break;
          }
        }
        int[] keys = new int[capacity / 4];
        Object[] values = new Object[keys.length];
        System.arraycopy(this.keys, 0, keys, 0, this.keys.length);
        System.arraycopy(valuesOld, 0, values, 0, valuesOld.length);
        this.keys = keys;
        this.values = values;
      }
      // These names refer to the fields again, which may now be the grown arrays.
      keys[size] = key;
      values[size] = value;
      ++ size;
    } else  // Slow path
      insert(key, value);
  }
  
  
  public Object get(int key, Integer valueIfNone) {
    // A negative index means the key is absent, and a TOMBSTONE in the found slot also yields
    // valueIfNone.
    final int index = androidx.activity.AppHelper.binarySearch(size, key, keys);
    if (index >= 0) {
      Object v = values[index];
      if (v != TOMBSTONE)
        return v;
      else
        return valueIfNone;
    } else
      return valueIfNone;
  }
  
  
  @SuppressWarnings("unchecked")
  @Override public SparseMap<E> clone() {
    try {
      SparseMap<E> result = (SparseMap<E>) super.clone();
      // Copying the arrays keeps later puts on the clone from changing this map, while the stored
      // values stay shared.
      result.keys = keys.clone();
      result.values = values.clone();
      return result;
    } catch (CloneNotSupportedException e) {
      throw new AssertionError(e);
    }
  }

  
  @Override public String toString() {
    StringBuilder bufferString;
    if (size > 0)
      bufferString = new StringBuilder(size * 28);
    else
      return "{}";

    bufferString.append('{');

    for (int i = 0; i < size; ++i) {
      if (i > 0)
        bufferString.append(", ");
      bufferString.append(keys[i]);
      bufferString.append('=');
      Object value = values[i];
      // A map stored inside itself prints as a marker instead of recursing without end.
      if (value != this)
        bufferString.append(value);
      else
        bufferString.append("(this Map)");
    }
    return bufferString.append('}').toString();
  }

  
  @SuppressWarnings("unchecked")
  public void insert(int key, E value) {
    final int index = androidx.activity.AppHelper.binarySearch(size, key, keys);
    // An existing key only has its value replaced, so size does not change.
    if (index >= 0)
      values[index] = value;
    else {
      final int insertionPt = ~index;
      // With the insertion point taken as the first slot holding a larger key, writing over a
      // tombstone there keeps the keys ascending without any shifting.
      if (insertionPt >= size || values[insertionPt] != TOMBSTONE) {  // If not writing onto a tombstone...
        
        if (size >= this.keys.length) {  // Grow if full
          int capacity = (size + 1) * 4;
          for (int shift = 4; shift < 32; shift++) {
            int candidate = (1 << shift) - 12;
            if (capacity <= candidate) {
              capacity = candidate;
              break;
            }
          }
          int[] keys = new int[capacity / 4];
          Object[] values = new Object[keys.length];
          System.arraycopy(this.keys, 0, keys, 0, this.keys.length);
          System.arraycopy(this.values, 0, values, 0, this.values.length);
          this.keys = keys;
          this.values = values;
        }
        
        // Shift values
        int amountToMove = size - insertionPt;
        if (amountToMove != 0) {
          // Moves every entry from insertionPt up one slot to open a gap; the growth step above
          // guarantees room for it.
          System.arraycopy(this.keys, insertionPt, this.keys, insertionPt + 1, amountToMove);
          System.arraycopy(this.values, insertionPt, this.values, insertionPt + 1, size - insertionPt);
        }
        this.keys[insertionPt] = key;
        this.values[insertionPt] = value;
        ++ size;
        
      } else {  // Can directly write onto tombstone without resizing/shifting
        keys[insertionPt] = key;
        values[insertionPt] = value;
      }
    }
  }
  
}
