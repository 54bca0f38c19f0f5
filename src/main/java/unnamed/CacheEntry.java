package unnamed;

/**
 * An entry holding cached data, which can be linked to a previous and a next entry.
 */
final class CacheEntry {
    /**
     * Set when bit 0x4 of the creation flags is set: the entry is never evicted.
     */
    final boolean pinned;
    /**
     * The screen held by the entry.
     */
    final NativeMenu screen;
    /**
     * The id used to identify the entry.
     */
    final int id;
    /**
     * Set when bit 0x2 of the creation flags is set: the server is asked to confirm the cached copy.
     */
    final boolean confirm;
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
     * The size counted for this entry.
     */
    int size;
    /**
     * The kind of the entry in the cache.
     */
    byte kind;

    /**
     * Creates a new entry with the specified key characteristics.
     *
     * @param kind   the kind of the entry
     * @param id     the id used to identify the entry
     * @param screen the screen held by the entry
     * @param size   the size counted for the entry
     * @param data   the data to add
     * @param flags  the flags which determine the attributes of the entry
     */
    CacheEntry(final byte kind, final int id, final NativeMenu screen, final int size, final byte[] data,
            final int flags) {
        this.kind = kind;
        this.id = id;
        this.screen = screen;
        this.size = size;
        this.data = data;
        // Any nonzero masked value is positive, so "> 0" tests the single bit; the remaining flag
        // bits are ignored.
        this.confirm = (flags & 0x2) > 0;
        this.pinned = (flags & 0x4) > 0;
    }

    /**
     * Creates a dummy entry.
     *
     * @return the default <code>CacheEntry</code> entry
     */
    static CacheEntry createDefault() {
        // The dummy uses kind 2, id 0 and size 30, with no screen and no data; flags 0 leave it
        // neither confirmed nor pinned.
        return new CacheEntry((byte) 2, 0, null, 30, null, 0);
    }
}
