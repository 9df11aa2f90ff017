package com.obraren.sc.io.enip.utils;

import java.util.HashMap;
import java.util.List;

/**
 * {@link EnipTagMap} maps IO names to {@link List}s of tags
 * that share that IO name.
 *
 */
public class EnipTagMap extends HashMap {

    /**
     * Retrieves a {@link List} of tags that all map to the same IO name,
     * specified by {@code key}.
     *
     * @param key  the IO name to retrieve tags of.
     *
     * @return  the tag {@link List} that all have the same IO name, specified by
     *          {@code key}, or {@code null} if no list is stored under the IO name.
     */
    public synchronized List getList(String key) {
        // Only these wrapper methods are synchronized. The inherited HashMap methods are not, so
        // shared use must go through the wrappers. A non-List value stored under the key throws
        // ClassCastException here.
        return (List) super.get(key);
    }

    /**
     * Puts a {@link List} of tags in the tag map, associated with the IO
     * name specified by {@code key}.
     * <br><br>NOTE: It is assumed that all tags in the {@code value} list have
     * the same IO name, as specified by {@code key}.
     *
     * @param key    the tag IO name for this entry.
     * @param value  the tag {@link List} to put into the tag map.
     *
     * @return  the old mapping of tags under the given IO name.
     */
    public synchronized List putList(String key, List value) {
        // Replaces any list already stored under the key and returns it, or null if there was
        // none.
        return (List) super.put(key, value);
    }

    /**
     * Returns {@code true} if the tag map contains data for the
     * IO name specified by {@code key}.
     *
     * @return  {@code true} if the tag map contains data for the
     * IO name specified by {@code key} and {@code false} otherwise.
     */
    public synchronized boolean hasList(String key) {
        // Returns true even when the key is mapped to a null list, so a null getList result does
        // not by itself mean the key is absent.
        return super.containsKey(key);
    }

    /**
     * Removes a {@link List} of tags from the tag map, associated with the IO
     * name specified by {@code key}.
     *
     * @param key  the tag IO name to remove the bindings for.
     *
     * @return  the old mapping of tags under the given IO name.
     */
    public synchronized List removeList(String key) {
        // Returns the removed list, or null when nothing was stored under the key.
        return (List) super.remove(key);
    }

}
