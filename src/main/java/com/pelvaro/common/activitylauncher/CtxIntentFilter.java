/*
 * Gives intent filters value equality based only on their actions and categories, each compared as
 * a set, so order and repeated entries make no difference. equals pairs iterators of the same kind
 * through isIteratorEqual, which uses compare to check containment both ways. hashCode hashes the
 * same elements through HashSets, so equal filters hash alike. The integer constants pick which
 * IntentFilter iterator getIterator returns.
 */
package com.pelvaro.common.activitylauncher;

import android.content.IntentFilter;

import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public class CtxIntentFilter extends IntentFilter {
    /**
     * Selector codes for getIterator; equals and hashCode use only ACTION and CATEGORY.
     */
    private static final int ACTION = 1;

    private static final int AUTHORITY = 5;
    
    private static final int CATEGORY = 2;
    
    protected static final int SCHEMES = 4;
    
    public static final int TYPES = 3;
    
    private static final int PATH = 6;
    
    
	@Override
    public boolean equals(Object o) {
        boolean isEqual = false;
        // Requiring the exact same runtime class keeps equals symmetric against subclasses and
        // plain IntentFilter instances.
        if ((o != null) && (o.getClass() == this.getClass())) {
            if (this == o) {
                isEqual = true;
            } else {
                IntentFilter filter = (IntentFilter) o;
                isEqual = isIteratorEqual(filter, ACTION) && isIteratorEqual(filter, CATEGORY);
            }
        }
        return isEqual;
    }

    public boolean isIteratorEqual(IntentFilter filter, int type) {
        boolean isEqual = false;
        Iterator<?> iterator1 = getIterator(this, type);
        Iterator<?> iterator2 = getIterator(filter, type);
        // Two null iterators count as equal, but one null against one non-null does not. An
        // unknown type code yields null for both sides, so it compares as equal.
        if (((iterator1 == null) && (iterator2 == null))) {
            isEqual = true;
        } else if ((iterator1 != null) && (iterator2 != null)) {
            // Containment is checked in both directions: actions {A, B} against {B, A, A} pass
            // both ways and are equal, while {A} against {A, B} fails the second pass.
            isEqual = compare(iterator1, filter, type) && compare(iterator2, this, type);
        }
        return isEqual;
    }

    private boolean compare(Iterator<?> firstFilter, IntentFilter secondFilter, int type) {
        boolean isMatched = true;
        while (isMatched && firstFilter.hasNext()) {
            boolean matchFound = false;
            Object category1 = firstFilter.next();
            // A new iterator over the second filter for each element means one full scan per
            // element, about m times n steps in all.
            Iterator<?> iterator1 = getIterator(secondFilter, type);
            if (iterator1 != null) {
                while (!matchFound && iterator1.hasNext()) {
                    if (category1.equals(iterator1.next())) {
                        matchFound = true;
                    }
                }
            }
            if (!matchFound) {
                isMatched = false;
            }
        }
        return isMatched;
    }
    private Iterator<?> getIterator(IntentFilter filter, int type) {
        Iterator<?> iterator = null;
        if (ACTION == type) {
            iterator = filter.actionsIterator();
        } else if (CATEGORY == type) {
            iterator = filter.categoriesIterator();
        } else if (TYPES == type) {
            iterator = filter.typesIterator();
        } else if (SCHEMES == type) {
            iterator = filter.schemesIterator();
        } else if (AUTHORITY == type) {
            iterator = filter.authoritiesIterator();
        } else if (PATH == type) {
            iterator = filter.pathsIterator();
        }
        return iterator;
    }
    
    @Override
    public int hashCode() {
        int hashCode = 7;
        // When both setHash values are 0, the result is 7 * 31 = 217 and then 217 * 31 = 6727.
        hashCode = 31 * hashCode + setHash(getIterator(this, ACTION));
        hashCode = 31 * hashCode + setHash(getIterator(this, CATEGORY));
        return hashCode;
    }

    /**
     * Hash of the distinct elements, independent of order and duplicates, matching compare.
     */
    private int setHash(Iterator<?> iterator) {
        if (iterator == null) {
            return 0;
        }
        Set<Object> elements = new HashSet<Object>();
        while (iterator.hasNext()) {
            elements.add(iterator.next());
        }
        return elements.hashCode();
    }
}
