/*
 * Checks SparseMap's behaviour: keys stay sorted whatever the order of puts, a repeated put
 * overwrites, misses return the given default, tombstoned slots count as absent and get reused,
 * capacity grows from 13, and clone and toString behave as shown.
 */
package app.collect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;

import org.junit.Test;

public class SparseMapTest {

    @Test
    public void keepsKeysInOrderWhateverTheOrderOfPuts() {
        SparseMap<String> map = new SparseMap<String>();
        assertEquals("{}", map.toString());
        map.put(5, "five");
        map.put(9, "nine");
        map.put(1, "one");
        map.put(7, "seven");
        // Putting an existing key replaces its value without adding an entry.
        map.put(5, "FIVE");
        assertEquals("{1=one, 5=FIVE, 7=seven, 9=nine}", map.toString());
        assertEquals("seven", map.get(7, null));
        assertNull(map.get(6, null));
        // A missing key returns the second argument, whatever its value.
        assertEquals(-1, map.get(100, -1));
    }

    @Test
    public void aTombstoneReadsAsAbsentAndTakesAnInsertInPlace() {
        SparseMap<String> map = new SparseMap<String>();
        map.put(2, "two");
        map.put(4, "four");
        map.put(8, "eight");
        // Keys sit sorted as 2, 4, 8, so index 1 is key 4's slot, marked here as deleted.
        map.values[1] = SparseMap.TOMBSTONE;
        assertEquals(0, map.get(4, 0));
        // Key 3's insertion point is index 1, the tombstoned slot, so it is reused in place: size
        // stays 3 and key 4 is gone.
        map.put(3, "three");
        assertEquals(3, map.size);
        assertEquals("{2=two, 3=three, 8=eight}", map.toString());
    }

    @Test
    public void growsPastThirteenEntriesOnBothPaths() {
        SparseMap<Integer> inOrder = new SparseMap<Integer>();
        SparseMap<Integer> reversed = new SparseMap<Integer>();
        assertEquals(13, inOrder.keys.length);
        for (int i = 0; i < 20; i++) {
            inOrder.put(i, i * 10);
            reversed.put(19 - i, (19 - i) * 10);
        }
        // Ascending puts append at the end and descending puts insert at the front; both reach the
        // same capacity of 29 after 20 entries.
        assertEquals(29, inOrder.keys.length);
        assertEquals(29, reversed.keys.length);
        for (int i = 0; i < 20; i++) {
            assertEquals(i * 10, inOrder.get(i, null));
            assertEquals(i * 10, reversed.get(i, null));
        }
        assertEquals(inOrder.toString(), reversed.toString());
    }

    @Test
    public void aCloneHasItsOwnArraysAndItselfPrintsAsAMarker() {
        SparseMap<Object> map = new SparseMap<Object>();
        map.put(1, "a");
        SparseMap<Object> copy = map.clone();
        // The clone has its own keys array, so puts on the copy leave the original printing {1=a}.
        assertNotSame(map.keys, copy.keys);
        copy.put(2, "b");
        copy.put(0, "z");
        assertEquals("{1=a}", map.toString());
        map.put(3, map);
        // A map stored as one of its own values prints as a marker instead of recursing.
        assertEquals("{1=a, 3=(this Map)}", map.toString());
    }
}
