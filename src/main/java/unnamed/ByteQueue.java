package unnamed;

/**
 * A growable list of object references: slots 0 to count-1 hold the entries and every slot past
 * them is null.
 */
public final class ByteQueue {
    private final int growthPercent;
    private Object[] list;
    private int count;

    public ByteQueue() {
        this.list = new Object[10];
        this.count = 0;
        this.growthPercent = 75;
    }

    public final int size() {
        return this.count;
    }

    public final boolean isEmpty() {
        return this.count == 0;
    }

    public final Object get(int index) {
        if (index >= 0 && index < this.count) {
            return this.list[index];
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.count).append("].").toString());
        }
    }

    public final int indexOf(Object value) {
        for(int position = 0; position < this.count; ++position) {
            // Compares by identity, so an equal but distinct object is not found; a null value
            // matches the first null entry.
            if (this.list[position] == value) {
                return position;
            }
        }

        return -1;
    }

    public final Object removeAt(int index) {
        if (index >= 0 && index < this.count) {
            Object removed = this.list[index];

            for(int position = index + 1; position < this.count; ++position) {
                this.list[position - 1] = this.list[position];
            }

            --this.count;
            // Nulls the vacated last slot so the array keeps no reference past count.
            this.list[this.count] = null;
            return removed;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.count).append("].").toString());
        }
    }

    public final void clear() {
        for(int position = 0; position < this.count; ++position) {
            this.list[position] = null;
        }

        this.count = 0;
    }

    public final void add(Object value) {
        this.insertAt(this.count, value);
    }

    public final void insertAt(int index, Object value) {
        if (index >= 0 && index <= this.count) {
            if (this.count >= this.list.length) {
                int oldLength;
                int newLength;
                // Grows by 75% of the old length: 10 becomes 17, then 29; the extra slot ensures
                // growth even when the 75% share rounds down to 0.
                if ((newLength = (oldLength = this.list.length) + oldLength * this.growthPercent / 100) == oldLength) {
                    ++newLength;
                }

                Object[] grown = new Object[newLength];
                System.arraycopy(this.list, 0, grown, 0, this.count);
                this.list = grown;
            }

            // Shifts from the end backwards so each entry is copied before it is overwritten;
            // index == count appends with no shift.
            for(int position = this.count; position > index; --position) {
                this.list[position] = this.list[position - 1];
            }

            this.list[index] = value;
            ++this.count;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.count).append("].").toString());
        }
    }
}
