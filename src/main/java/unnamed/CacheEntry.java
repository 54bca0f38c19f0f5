package unnamed;

/**
 * An entry holding cached data, which can be linked to a previous and a next entry.
 */
final class CacheEntry {
    /**
     * Set when bit 0x4 of the creation flags is set.
     */
    final boolean pinned;
    /**
     * The object associated with the entry.
     */
    final NativeMenu owner;
    /**
     * The hash used to identify the entry.
     */
    final int hash;
    /**
     * Set when bit 0x2 of the creation flags is set.
     */
    final boolean linked;
    /**
     * The next entry in the linked list.
     */
    CacheEntry next = null;
    /**
     * Used to mark the entry.
     */
    boolean marked = false;
    /**
     * The previous entry in the linked list.
     */
    CacheEntry previous = null;
    /**
     * The data to be stored in the cache.
     */
    byte[] data;
    /**
     * The capacity value of this entry.
     */
    int capacity;
    /**
     * The kind of the entry in the cache.
     */
    byte kind;

    /**
     * Creates a new entry with the specified key characteristics.
     *
     * @param flag   the kind of the entry
     * @param hash   the hash used to identify the entry
     * @param object the associated object to the entry
     * @param key    the capacity value of the entry
     * @param entry  the data to add
     * @param flags  the flags which determine the attributes of the entry
     */
    CacheEntry(final byte flag, final int hash, final NativeMenu object, final int key, final byte[] entry,
            final int flags) {
        this.kind = flag;
        this.hash = hash;
        this.owner = object;
        this.capacity = key;
        this.data = entry;
        this.linked = (flags & 0x2) > 0;
        this.pinned = (flags & 0x4) > 0;
    }

    /**
     * Creates a dummy entry.
     *
     * @return the default <code>CacheEntry</code> entry
     */
    static CacheEntry createDefault() {
        return new CacheEntry((byte) 2, 0, null, 30, null, 0);
    }
}
