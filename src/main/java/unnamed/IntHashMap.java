package unnamed;

/** Lightweight int → Object hash map with chained linked-list buckets. */
public final class IntHashMap {
    private final int maxLoadPercent;
    private LinkNode[] buckets;
    private final boolean powerOfTwo;
    private int size;

    public IntHashMap() { this(16, 75); }
    public IntHashMap(int size) { this(size, 75); }
    private IntHashMap(int initialCapacity, int maxLoadPercent) {
        // Buckets are sized so the requested capacity fits under the load limit: the default 16 at
        // 75% gives 21 buckets. That is not a power of two, so modulo indexing is used. A capacity
        // of 12 gives exactly 16, which uses masking.
        int arraySize = initialCapacity * 100 / maxLoadPercent;
        int pow2 = 1;
        while (arraySize > pow2) pow2 <<= 1;
        this.powerOfTwo = (pow2 == arraySize);
        this.buckets = new LinkNode[arraySize];
        this.maxLoadPercent = maxLoadPercent;
        this.size = 0;
    }

    public final Object put(int key, Object value) {
        // Null values are rejected so that a null from get or remove always means the key is
        // absent.
        if (value == null)
            throw new IllegalArgumentException(
                "HashMap cannot accept null key [" + key + "] or value [" + value + "].");
        // The check runs before inserting, with integer percentages. With 21 buckets it first
        // triggers on the put made while size is 16 (1600/21 = 76).
        if (size * 100 / buckets.length > maxLoadPercent) rehash();
        // Clearing the sign bit keeps the index non-negative for negative keys: -1 becomes
        // 0x7FFFFFFF.
        int index = powerOfTwo
                ? (buckets.length - 1) & (key & 0x7FFFFFFF)
                : (key & 0x7FFFFFFF) % buckets.length;
        LinkNode bucket = buckets[index];
        if (bucket == null) {
            buckets[index] = new LinkNode(key, value);
            size++;
            return null;
        }
        LinkNode prev = null;
        Object ret = null;
        LinkNode entry = bucket;
        for (;;) {
            // An existing key is overwritten in place; size stays the same and the old value is
            // returned.
            if (entry.key == key) { ret = entry.value; entry.value = value; return ret; }
            prev = entry;
            entry = entry.next;
            if (entry == null) break;
        }
        prev.next = new LinkNode(key, value);
        size++;
        return null;
    }

    public final Object get(int key) {
        int index = powerOfTwo
                ? (buckets.length - 1) & (key & 0x7FFFFFFF)
                : (key & 0x7FFFFFFF) % buckets.length;
        LinkNode entry = buckets[index];
        if (entry == null) return null;
        for (;;) {
            if (entry.key == key) return entry.value;
            entry = entry.next;
            if (entry == null) return null;
        }
    }

    public final Object remove(int key) {
        int index = powerOfTwo
                ? (buckets.length - 1) & (key & 0x7FFFFFFF)
                : (key & 0x7FFFFFFF) % buckets.length;
        LinkNode entry = buckets[index];
        if (entry == null) return null;
        LinkNode prev = null;
        for (;;) {
            if (entry.key == key) {
                if (prev == null) buckets[index] = entry.next;
                else prev.next = entry.next;
                size--;
                return entry.value;
            }
            prev = entry;
            entry = entry.next;
            if (entry == null) return null;
        }
    }

    public final int[] keys() {
        // Keys come out in bucket order, not insertion order.
        int[] keys = new int[size];
        int offset = 0;
        for (int i = 0; i < buckets.length; i++)
            for (LinkNode entry = buckets[i]; entry != null; entry = entry.next) {
                keys[offset] = entry.key;
                offset++;
            }
        return keys;
    }

    private void rehash() {
        int newCapacity;
        if (powerOfTwo)
            newCapacity = buckets.length << 1;
        else
            newCapacity = (buckets.length << 1) - 1;
        LinkNode[] newBuckets = new LinkNode[newCapacity];

        // rehash from buckets to newBuckets
        for (int i = 0; i < buckets.length; i++) {
            LinkNode root = buckets[i];
            while (root != null) {
                // place root in newBuckets
                int newIndex = powerOfTwo
                        ? (newCapacity - 1) & (root.key & 0x7FFFFFFF)
                        : (root.key & 0x7FFFFFFF) % newCapacity;
                LinkNode newNode = newBuckets[newIndex];
                if (newNode != null) {
                    while (newNode.next != null) newNode = newNode.next;
                    newNode.next = root;
                } else
                    newBuckets[newIndex] = root;

                // proceed to next node in bucket
                LinkNode oldNext = root.next;
                // Cut the link so the moved node does not carry the rest of its old chain into the
                // new bucket.
                root.next = null;
                root = oldNext;
            }
        }
        buckets = newBuckets;
    }
}
