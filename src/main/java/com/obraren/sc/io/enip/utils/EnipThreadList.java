package com.obraren.sc.io.enip.utils;

import java.util.ArrayList;

/**
 * {@link EnipThreadList} represents a {@link java.util.List}
 * of {@link Thread} objects.
 *
 */
public class EnipThreadList extends ArrayList {

    /**
     * Gets the {@link Thread} at the index {@code index} in the thread list.
     *
     * @param index  the index of the thread list to retrieve.
     *
     * @return  the thread at the index.
     */
    public synchronized Thread getThread(int index) {
        // Throws IndexOutOfBoundsException for an invalid index. Throws ClassCastException if a
        // non-Thread entry was added through the inherited add.
        return (Thread) super.get(index);
    }

    /**
     * Adds a {@link Thread} to the {@link EnipThreadList} object.
     * @param t the {@link Thread} object to add.
     *
     * @return  {@code true} if the {@link Thread} was successfully added and {@code false} otherwise.
     */
    public synchronized boolean addThread(Thread t) {
        // Adding to an ArrayList always returns true, and duplicates are allowed.
        return super.add(t);
    }

    /**
     * Removes a {@link Thread} from the {@link EnipThreadList} object.
     * @param t the {@link Thread} to remove.
     *
     * @return  {@code true} if the {@link Thread} was in the list and removed, {@code false} otherwise.
     */
    public synchronized boolean removeThread(Thread t) {
        // Only the first matching entry is removed. Thread does not override equals, so matching
        // is by identity.
        return super.remove(t);
    }

}
