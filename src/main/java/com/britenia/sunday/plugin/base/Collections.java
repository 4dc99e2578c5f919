/*
 * Null-tolerant emptiness test: a null collection counts as empty, like one with no elements.
 */
package com.britenia.sunday.plugin.base;

import java.util.Collection;

public class Collections {

    public static final boolean isEmpty(Collection collection) {
        if (collection == null) {
            return true;
        }

        return collection.isEmpty();
    }
}
