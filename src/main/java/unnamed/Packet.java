package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Represents a packet which is used for communication between the
 * server and the client. An instance of this class is able to store particular
 * data-types, such as byte, short, int, long and string. It is able to both
 * read from and write to the packet.
 */
public final class Packet
{
    /** The position of the packet. */
    private int position;

    /** The limit of the packet. */
    private int limit;

    /** Determines if the array can be expanded. */
    private boolean autoGrow;

    /** The bytes that are contained inside the buffer. */
    private byte[] data;

    /**
     * Initializes a new instance of the {@link Packet} class.
     */
    public Packet()
    {
        // The default backing array is 20 bytes.
        this(20);
    }

    /**
     * Initializes a new instance of the {@link Packet} class.
     *
     * @param capacity
     *            The capacity of the buffer.
     */
    public Packet(final int capacity)
    {
        this(new byte[capacity], 0);
    }

    /**
     * Initializes a new instance of the {@link Packet} class.
     *
     * @param bytes
     *            The bytes backing the packet.
     */
    public Packet(final byte[] bytes)
    {
        this(bytes, 0);
    }

    /**
     * Initializes a new instance of the {@link Packet} class.
     *
     * @param bytes
     *            The bytes backing the packet.
     * @param position
     *            Unused; the packet always starts at position zero.
     */
    public Packet(final byte[] bytes, final int position)
    {
        // Every constructor enables growing, so writes and skips in this class always enlarge the
        // array when needed.
        this.autoGrow = true;
        this.position = 0;
        this.data = bytes;
        // A new packet can read its whole array; after writing, flip narrows the limit to the
        // bytes written.
        this.limit = this.data.length;
        this.setPosition(0);
    }

    /**
     * Gets the int representation of the buffer from the specified offset.
     *
     * @param buffer
     *            The bytes to read from.
     * @param offset
     *            The discrete offset used to determine the return value.
     * @return The int value.
     */
    public static int getInt(final byte[] buffer, final int offset)
    {
        // Big-endian. The halves are unsigned, so the sign comes only from the shift; for example,
        // bytes FF FF FF FE give -2.
        return (Packet.getUnsignedShort(buffer, offset) << 16)
                + Packet.getUnsignedShort(buffer, offset + 2);
    }

    /**
     * Gets the short representation of the buffer from the specified offset.
     *
     * @param buffer
     *            The bytes to read from.
     * @param offset
     *            The discrete offset used to determine the return value.
     * @return The short value.
     */
    public static short getShort(final byte[] buffer, final int offset)
    {
        // Big-endian; for example, bytes 80 01 give (short) 0x8001 = -32767.
        return (short) ((Packet.getUnsignedByte(buffer, offset) << 8)
                + (Packet.getUnsignedByte(buffer, offset + 1)));
    }

    /**
     * Gets an unsigned byte from the buffer at the specified offset.
     *
     * @param buffer
     *            The bytes to read from.
     * @param offset
     *            The discrete offset used to determine the return value.
     * @return The byte value.
     */
    private static short getUnsignedByte(final byte[] buffer, final int offset)
    {
        return (short) (buffer[offset] & 0xFF);
    }

    /**
     * Gets an unsigned short from the buffer at the specified offset.
     *
     * @param buffer
     *            The bytes to read from.
     * @param offset
     *            The discrete offset used to determine the return value.
     * @return The short value.
     */
    private static int getUnsignedShort(final byte[] buffer, final int offset)
    {
        return Packet.getShort(buffer, offset) & 0xFFFF;
    }

    /**
     * Gets the data contained in the packet.
     *
     * @return the data
     */
    public final byte[] getData()
    {
        return this.data;
    }

    /**
     * Ensures the buffer can contain the specified capacity. The specified
     * additional capacity is added onto the position of the buffer and is used
     * to increase the capacity of the buffer.
     *
     * @param length
     *            The length of the capacity to add.
     */
    public final void ensureCapacity(final int length)
    {
        final int minCapacity = this.position + length;
        if (minCapacity > this.data.length)
        {
            // The array grows to 1.75 times its length or to exactly what is needed, whichever is
            // larger. For example, 20 bytes with position 18 and 4 needed grow to 35.
            final int increment = Math.max(minCapacity, this.data.length
                    * 175 / 100);
            final byte[] newBuffer = this.data;
            this.data = new byte[increment];
            System.arraycopy(newBuffer, 0, this.data, 0, newBuffer.length);
            // Growing resets the limit to the new array length, dropping a limit set by flip.
            this.limit = this.data.length;
        }
    }

    /**
     * "Flips" the buffer, turning write-mode into read-mode.
     *
     * Sets the limit to the current position, and sets the position to zero.
     */
    public final void flip()
    {
        this.limit = this.position;
        this.position = 0;
    }

    /**
     * Reads a sequence of bytes from this buffer into the given destination
     * buffer.
     *
     * Relative <i>bulk get</i> method.
     *
     * <p>
     * This method transfers bytes from this buffer into the given destination
     * array. If there are fewer bytes remaining in the buffer than are required
     * to satisfy the request, then no bytes are transferred and a
     * {@link IllegalStateException} is thrown.
     *
     * <p>
     * All bytes starting at this buffer's current position are transferred into
     * the given array; the position of this buffer is then incremented by the
     * number of bytes transferred. </p>
     *
     * @param dst
     *            The destination array
     */
    public final void readBytes(final byte[] dst)
    {
        this.readBytesInto(dst, 0, dst.length);
    }

    /**
     * Reads a sequence of bytes from this buffer into the given destination
     * buffer.
     *
     * Relative <i>bulk get</i> method.
     *
     * <p>
     * This method transfers <tt>length</tt> bytes from this buffer into the
     * given destination array. If there are fewer bytes remaining in the buffer
     * than are required to satisfy the request, then no bytes are transferred
     * and a {@link IllegalStateException} is thrown.
     *
     * <p>
     * All bytes starting at this buffer's current position are transferred into
     * the given array; the position of this buffer is then incremented by the
     * number of bytes transferred. </p>
     *
     * @param dst
     *            The destination array.
     * @param offset
     *            The offset within the array of the first byte to be written;
     *            must be non-negative and no larger than
     *            <tt>dst.length</tt>
     * @param length
     *            The length of the stream to read in to <tt>dst</tt>.
     */
    public final void readBytesInto(final byte[] dst, final int offset,
            final int length)
    {
        // The read is all or nothing: a short buffer throws before any byte is copied.
        if (this.remaining() >= length)
        {
            System.arraycopy(this.data, this.position, dst, offset, length);
            // Since the length fits in the remaining bytes, skip never grows the array here.
            this.skip(length);
        }
        else
        {
            throw new IllegalStateException("buffer underflow");
        }
    }

    /**
     * Reads the next boolean value from the buffer.
     *
     * @return The next boolean value.
     */
    public final boolean readBoolean()
    {
        return this.readByte() != 0x0;
    }

    /**
     * Reads and returns the next byte value.
     *
     * Relative <i>get</i> method. Reads the byte at this buffer's current
     * position, and then increments the position.
     *
     * <p>
     * If there are no remaining bytes in the buffer then an
     * {@link IllegalStateException} is thrown. </p>
     *
     * @return The byte at this buffer's current position
     */
    public final byte readByte()
    {
        if (this.position < this.limit)
        {
            return this.data[this.position++];
        }

        throw new IllegalStateException("buffer underflow");
    }

    /**
     * Reads the next int value from the buffer.
     *
     * @return The next int value.
     */
    public final int readInt()
    {
        // Java evaluates the left operand first, so the first short read becomes the high half.
        return ((this.readShort() & 0xFFFF) << 16) + (this.readShort() & 0xFFFF);
    }

    /**
     * Reads the next long value from the buffer.
     *
     * @return The next long value.
     */
    public final long readLong()
    {
        // The halves are widened without sign, so a low half with its top bit set cannot
        // sign-extend into the high half.
        return (this.readUnsignedInt() << 32) + this.readUnsignedInt();
    }

    /**
     * Reads the next short value from the buffer.
     *
     * @return The next short value.
     */
    public final short readShort()
    {
        // Left-to-right evaluation makes the first byte read the high byte.
        return (short) ((this.readUnsignedByte() << 8) + this
                .readUnsignedByte());
    }

    /**
     * Reads the next string value from the buffer.
     *
     * @return The next string value.
     */
    public final String readString()
    {
        // The length prefix is unsigned, 0-65535, and the bytes are decoded with the platform
        // default charset.
        final byte[] bytes = new byte[this.readShort() & 0xFFFF];
        this.readBytes(bytes);
        return new String(bytes);
    }

    /**
     * Reads the next string value from the buffer.
     *
     * @param charset
     *            The charset to decode the string bytes with.
     * @return The next string value.
     * @throws UnsupportedEncodingException
     *             Thrown if the encoding is not supported.
     */
    public final String readStringWithCharset(final String charset)
            throws UnsupportedEncodingException
    {
        // The length prefix is unsigned, 0-65535, so this reads exactly what writeString wrote.
        final byte[] bytes = new byte[this.readShort() & 0xFFFF];
        this.readBytes(bytes);
        return new String(bytes, charset);
    }

    /**
     * Reads the next unsigned byte value from the buffer.
     *
     * @return The next unsigned byte value.
     */
    public final short readUnsignedByte()
    {
        return (short) (this.readByte() & 0xFF);
    }

    /**
     * Reads the next unsigned int value from the buffer.
     *
     * @return The next unsigned int value.
     */
    private long readUnsignedInt()
    {
        return 0x00000000FFFFFFFFL & this.readInt();
    }

    /**
     * Gets the position of the packet's data.
     *
     * @return The position.
     */
    public final int getPosition()
    {
        return this.position;
    }

    /**
     * Sets the position to the specified position.
     *
     * The specified position must be non-negative and equal to or less than
     * the buffer limit.
     *
     * @param position The position to set.
     */
    public final void setPosition(final int position)
    {
        // The position may equal the limit, which leaves nothing to read.
        if ((position < 0) || (position > this.limit))
        {
            throw new IllegalArgumentException("Illegal position");
        }

        this.position = position;
    }

    /**
     * Writes the entire content of the array into the buffer.
     *
     * If there is not enough room left in the buffer for the array then an
     * {@link IllegalStateException} is thrown.
     *
     * <p>
     * Relative {@link #readBytes(byte[])} method.
     *
     * @param src
     *            The byte array to copy from.
     */
    public final void writeBytes(final byte[] src)
    {
        final int length = src.length;

        this.ensureRoom(length);

        if (this.remaining() >= length)
        {
            System.arraycopy(src, 0, this.data, this.position, length);
            this.skip(length);
        }
        else
        {
            throw new IllegalStateException("buffer overflow");
        }
    }

    /**
     * Writes the boolean value to the packet.
     *
     * @param value
     *            The value to write.
     */
    public final void writeBoolean(final boolean value)
    {
        this.writeByte(value ? (byte) 0x1 : (byte) 0x0);
    }

    /**
     * Writes the byte value to the packet.
     *
     * @param value
     *            The value to write.
     */
    public final void writeByte(final byte value)
    {
        this.ensureRoom(1);

        if (this.position < this.limit)
        {
            this.data[this.position++] = value;
        }
        else
        {
            throw new IllegalStateException("buffer overflow");
        }
    }

    /**
     * Writes the int value to the packet.
     *
     * @param value
     *            The value to write.
     */
    public final void writeInt(final int value)
    {
        this.ensureRoom(4);

        // Four bytes fit only when position + 3 is still below the limit.
        if ((this.position + 3) < this.limit)
        {
            this.data[this.position++] = (byte) (value >>> 24);
            // Sign-extending shifts are harmless here because the byte cast keeps only the low
            // eight bits.
            this.data[this.position++] = (byte) (value >> 16);
            this.data[this.position++] = (byte) (value >> 8);
            this.data[this.position++] = (byte) (value);
        }
        else
        {
            throw new IllegalStateException("buffer overflow");
        }
    }

    /**
     * Writes the long value to the packet.
     *
     * @param value
     *            The value to write.
     */
    public final void writeLong(final long value)
    {
        this.ensureRoom(8);

        // The high half is written first, matching readLong.
        final int msb = (int) (value >> 32);
        final int lsb = (int) value;

        if ((this.position + 7) < this.limit)
        {
            this.data[this.position++] = (byte) (msb >>> 24);
            this.data[this.position++] = (byte) (msb >> 16);
            this.data[this.position++] = (byte) (msb >> 8);
            this.data[this.position++] = (byte) (msb);
            this.data[this.position++] = (byte) (lsb >>> 24);
            this.data[this.position++] = (byte) (lsb >> 16);
            this.data[this.position++] = (byte) (lsb >> 8);
            this.data[this.position++] = (byte) (lsb);
        }
        else
        {
            throw new IllegalStateException("buffer overflow");
        }
    }

    /**
     * Writes the short value to the packet.
     *
     * @param value
     *            The value to write.
     */
    public final void writeShort(final short value)
    {
        this.ensureRoom(2);

        if ((this.position + 1) < this.limit)
        {
            this.data[this.position++] = (byte) (value >> 8);
            this.data[this.position++] = (byte) (value);
        }
        else
        {
            throw new IllegalStateException("buffer overflow");
        }
    }

    /**
     * Writes the string value to the packet.
     *
     * The value written to the packet is prefixed by a 16-bit number that
     * represents the length of the string in bytes.
     *
     * @param value
     *            The value to write.
     * @throws IllegalArgumentException
     *             if the string value is more than 65535 bytes in length.
     */
    public final void writeString(final String value)
    {
        // The length counts bytes in the default charset, not characters. Above 32767 the short
        // cast wraps, and readString undoes it with & 0xFFFF; for example, 40000 is written as
        // -25536 and read back as 40000.
        final int length = value.getBytes().length;
        if (length <= 65535)
        {
            this.writeShort((short) length);
            this.writeBytes(value.getBytes());
        }
        else
        {
            throw new IllegalArgumentException("string too long");
        }
    }

    /**
     * Returns the number of elements between the current position and the limit
     * of the buffer.
     *
     * @return The number of remaining elements.
     */
    public final int remaining()
    {
        return this.limit - this.position;
    }

    /**
     * Increments the position by an x amount of bytes.
     *
     * @param x
     *            The number of bytes to increment.
     */
    public final void skip(final int x)
    {
        // Growing first lets a skip reach past the current array end while writing; setPosition
        // still rejects any position beyond the limit.
        this.ensureRoom(x);
        this.setPosition(this.position + x);
    }

    /**
     * Returns a copy of the remaining bytes in the buffer.
     *
     * @return The copied bytes.
     */
    public final byte[] copyRemaining()
    {
        // The copy covers the bytes from the position to the limit.
        final byte[] bytes = new byte[this.remaining()];
        System.arraycopy(this.data, this.position, bytes, 0, this.remaining());
        return bytes;
    }

    /**
     * Returns a copy of the bytes written so far, from zero to the position.
     *
     * @return The copied bytes.
     */
    public final byte[] toByteArray()
    {
        // The copy covers the bytes from zero to the position, whatever the limit.
        final byte[] bytes = new byte[this.position];
        System.arraycopy(this.data, 0, bytes, 0, this.position);
        return bytes;
    }

    /**
     * Ensures room for <tt>n</tt> more bytes after the position if growing is
     * enabled.
     *
     * @param n
     *            The number of bytes needed.
     */
    private void ensureRoom(final int n)
    {
        if (this.autoGrow)
        {
            this.ensureCapacity(n);
        }
    }
}
