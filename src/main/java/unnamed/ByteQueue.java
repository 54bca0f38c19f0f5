package unnamed;

public final class ByteQueue {
    private final int growthPercent;
    private Object[] list;
    private int sizex;

    public ByteQueue() {
        this.list = new Object[10];
        this.sizex = 0;
        this.growthPercent = 75;
    }

    public final int size() {
        return this.sizex;
    }

    public final boolean isEmpty() {
        return this.sizex == 0;
    }

    public final Object get(int index) {
        if (index >= 0 && index < this.sizex) {
            return this.list[index];
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.sizex).append("].").toString());
        }
    }

    public final int indexOf(Object value) {
        for(int position = 0; position < this.sizex; ++position) {
            if (this.list[position] == value) {
                return position;
            }
        }

        return -1;
    }

    public final Object removeAt(int index) {
        if (index >= 0 && index < this.sizex) {
            Object removed = this.list[index];

            for(int position = index + 1; position < this.sizex; ++position) {
                this.list[position - 1] = this.list[position];
            }

            --this.sizex;
            this.list[this.sizex] = null;
            return removed;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.sizex).append("].").toString());
        }
    }

    public final void clear() {
        for(int position = 0; position < this.sizex; ++position) {
            this.list[position] = null;
        }

        this.sizex = 0;
    }

    public final void add(Object value) {
        this.insertAt(this.sizex, value);
    }

    public final void insertAt(int index, Object value) {
        if (index >= 0 && index <= this.sizex) {
            if (this.sizex >= this.list.length) {
                int oldLength;
                int newLength;
                if ((newLength = (oldLength = this.list.length) + oldLength * this.growthPercent / 100) == oldLength) {
                    ++newLength;
                }

                Object[] grown = new Object[newLength];
                System.arraycopy(this.list, 0, grown, 0, this.sizex);
                this.list = grown;
            }

            for(int position = this.sizex; position > index; --position) {
                this.list[position] = this.list[position - 1];
            }

            this.list[index] = value;
            ++this.sizex;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.sizex).append("].").toString());
        }
    }
}
