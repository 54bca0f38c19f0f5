package unnamed;

public final class IntList {
    private final int growthPercent;
    private int[] list;
    private int sizex;

    public IntList() {
        this(10, 75);
    }

    private IntList(int capacity, int growth) {
        this.list = new int[capacity];
        this.sizex = 0;
        this.growthPercent = growth;
    }

    public final int size() {
        return this.sizex;
    }

    public final int get(int index) {
        if (index >= 0 && index < this.sizex) {
            return this.list[index];
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.sizex).append("].").toString());
        }
    }

    public final int removeAt(int index) {
        if (index >= 0 && index < this.sizex) {
            int removed = this.list[index];

            for(int position = index + 1; position < this.sizex; ++position) {
                this.list[position - 1] = this.list[position];
            }

            --this.sizex;
            return removed;
        } else {
            throw new IndexOutOfBoundsException((new StringBuffer()).append("the index [").append(index).append("] is not valid for this list with the size [").append(this.sizex).append("].").toString());
        }
    }

    public final void clear() {
        this.sizex = 0;
    }

    public final void add(int value) {
        if (this.sizex >= this.list.length) {
            int oldLength;
            int newLength;
            if ((newLength = (oldLength = this.list.length) + oldLength * this.growthPercent / 100) == oldLength) {
                ++newLength;
            }

            int[] grown = new int[newLength];
            System.arraycopy(this.list, 0, grown, 0, this.sizex);
            this.list = grown;
        }

        this.list[this.sizex] = value;
        ++this.sizex;
    }
}
