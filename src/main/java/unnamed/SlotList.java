package unnamed;

import java.util.Vector;

/**
 * Process-wide list of at most 30 entries, oldest first. acquiredCount must always equal the number
 * of stored entries that are acquired.
 */
public final class SlotList {
    private static SlotList instance = new SlotList();
    public static int idCounter = 0;

    public boolean dirty = false;
    public boolean locked = false;
    public boolean closed = false;
    /** Raised when an entry of kind 1, 3 or 4 is stored (MessageDispatcher). */
    public boolean hasNewSystemMessage = false;
    public boolean hasKind3 = false;
    public boolean hasKind4 = false;

    private int acquiredCount = 0;
    private Vector entries = null;

    private SlotList() {
        entries = new Vector();
        acquiredCount = 0;
    }

    /**
     * Returns the value before incrementing, so the first id is 0.
     */
    public static final synchronized int nextId() {
        return idCounter++;
    }

    public static final SlotList getInstance() {
        return instance;
    }

    /**
     * True while at least one stored entry has not been acquired, given the acquiredCount rule.
     */
    public final boolean hasUnread() {
        if (acquiredCount < entries.size()) {
            return true;
        }
        return false;
    }

    public final void add(CacheEntry entry) {
        if (entry == null) {
            return;
        }
        synchronized (entries) {
            // At 30 entries the oldest is dropped. If it was acquired, the count is reduced first
            // so acquiredCount stays accurate.
            if (entries.size() >= 30) {
                CacheEntry oldest;
                if ((oldest = (CacheEntry)entries.elementAt(0)) != null && oldest.acquired) {
                    acquiredCount--;
                }
                entries.removeElementAt(0);
            }
            entries.addElement(entry);
        }
    }

    public final CacheEntry get(int index) {
        synchronized (entries) {
            if (index < entries.size()) {
                return (CacheEntry)entries.elementAt(index);
            }
            return null;
        }
    }

    public final CacheEntry findById(int id) {
        synchronized (entries) {
            CacheEntry entry = null;
            int i = 0;
            while (i < entries.size()) {
                entry = (CacheEntry)entries.elementAt(i);
                // With duplicate ids, the earliest stored entry wins.
                if (entry.id == id) {
                    return entry;
                }
                i++;
            }
            return null;
        }
    }

    public final void clear() {
        synchronized (entries) {
            entries.removeAllElements();
            acquiredCount = 0;
        }
    }

    public final void remove(CacheEntry entry) {
        synchronized (entries) {
            if (entry != null) {
                // indexOf gives -1 for an absent entry and removeAt ignores it, so removing an
                // unknown entry does nothing.
                removeAt(indexOf(entry));
            }
        }
    }

    public final int indexOf(CacheEntry entry) {
        synchronized (entries) {
            int i = 0;
            while (i < entries.size()) {
                if (((CacheEntry)entries.elementAt(i)) == entry) {
                    return i;
                }
                i++;
            }
            return -1;
        }
    }

    public final CacheEntry acquire(int id) {
        synchronized (entries) {
            CacheEntry entry = null;
            int i = 0;
            while (i < entries.size()) {
                entry = (CacheEntry)entries.elementAt(i);
                if (entry.id == id) {
                    // Only the first acquire of an entry counts. Repeated calls return the entry
                    // without raising acquiredCount again.
                    if (!entry.acquired) {
                        acquiredCount++;
                        entry.acquired = true;
                    }
                    return entry;
                }
                i++;
            }
            return null;
        }
    }

    public final void removeAt(int index) {
        synchronized (entries) {
            if (index < entries.size() && index >= 0) {
                if (((CacheEntry)entries.elementAt(index)).acquired) {
                    acquiredCount--;
                }
                entries.removeElementAt(index);
            }
        }
    }

    public final void removeById(int id) {
        remove(findById(id));
    }

    public final int size() {
        return entries.size();
    }
}
