/*
 * Growable list of primitive ints backed by an array that gains a percentage of its length when
 * full; removal shifts later elements left.
 */
package unnamed;

public final class IntList {
    /**
     * Percentage of the current length added on each growth; the default is 75.
     */
    private final int growthPercent;
    private int[] list;
    private int count;

    public IntList() {
        this(10, 75);
    }

    private IntList(int capacity, int growth) {
        this.list = new int[capacity];
        this.count = 0;
        this.growthPercent = growth;
    }

    public final int size() {
        return this.count;
    }

    public final int get(int index) {
        // Valid indices run from 0 to count - 1; anything else throws with both index and size in
        // the message.
        if (index >= 0 && index < this.count) {
            return this.list[index];
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.count).append("].").toString());
        }
    }

    public final int removeAt(int index) {
        if (index >= 0 && index < this.count) {
            int removed = this.list[index];

            // Shifting takes time in proportion to the elements after index; the old last slot
            // keeps its stale value.
            for(int position = index + 1; position < this.count; ++position) {
                this.list[position - 1] = this.list[position];
            }

            --this.count;
            return removed;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.count).append("].").toString());
        }
    }

    public final void clear() {
        // Only the count is reset; the array keeps its capacity.
        this.count = 0;
    }

    public final void add(int value) {
        if (this.count >= this.list.length) {
            int oldLength;
            int newLength;
            // Example: length 10 at 75% grows to 10 + 7 = 17 by integer division; length 1 gives 1
            // + 0 = 1, so it is bumped to 2 to make sure the array grows.
            if ((newLength = (oldLength = this.list.length) + oldLength * this.growthPercent / 100) == oldLength) {
                ++newLength;
            }

            int[] grown = new int[newLength];
            System.arraycopy(this.list, 0, grown, 0, this.count);
            this.list = grown;
        }

        this.list[this.count] = value;
        ++this.count;
    }
}
