package unnamed;

/**
 * <p>
 * This class represents a displayable component member that compose
 * all interfaces.
 * <p>
 * Each component holds flags which determine its focus,
 * position and drawing.
 */
public abstract class Component {
    /**
     * Message type that makes handleCommand run the component's effect.
     */
    private static final byte MESSAGE_CLICK_STATE = 12;
    private static final short FLAG_FOCUS_FRAME = 0x80;
    private static final short FLAG_FRAME = 0x2;
    private static final short FLAG_FOCUS_COLORS = 0x8;
    private static final short FLAG_COLORS = 0x4;
    private static final short FLAG_IMAGE = 0x10;
    private static final short FLAG_FOCUS_IMAGE = 0x20;
    private static final short FLAG_SOUND = 0x100;
    /**
     * Rank passed with every error this class reports.
     */
    private static final short ERROR_RANK = 2;
    private static Screen renderer = null;
    private static MainCanvas canvas = null;
    private static ScreenCache screenCache = null;
    private static ErrorListener errorReporter = null;
    /**
     * The palette index of the first gradient colour used when the component
     * is not focused.
     */
    public int colorTop = 0;
    /**
     * The nine-patch id used when the component is not focused.
     */
    private int frame = 0;
    /**
     * The flag which makes the component take the focus; it also stops the
     * focus lookup through the parent containers.
     */
    public boolean focusable = false;
    /**
     * The nine-patch id used when the component is focused.
     */
    private int focusFrame = 0;
    /**
     * The palette index of the last gradient colour used when the component
     * is focused.
     */
    public int focusColorBottom = 0;
    /**
     * The palette index of the first gradient colour used when the component
     * is focused.
     */
    public int focusColorTop = 0;
    /**
     * The image id used when the component is focused.
     */
    private int focusImageId = 0;
    /**
     * The palette index of the last gradient colour used when the component
     * is not focused.
     */
    public int colorBottom = 0;
    /**
     * Read only when bit 0x100 of the packet flags is set; otherwise it keeps this initial zero.
     */
    public short soundId = 0;
    /**
     * The image id used when the component is not focused.
     */
    public int imageId = 0;
    /**
     * Set from bit 0x40 of the packet flags, which carries no data bytes.
     */
    public boolean rightToLeft = false;
    /**
     * The parent container wrapping this component.
     */
    public Container parent = null;
    /**
     * The base x-axis position of this component; drawing adds the offset passed in by the caller.
     */
    public short originX;
    /**
     * The base y-axis position of this component.
     */
    public short originY;
    /**
     * The base width of this component.
     */
    public short width;
    /**
     * The base height of this component.
     */
    public short height;
    /**
     * The id passed to the parent when the effect of this component is triggered.
     */
    private short effectId = 0;
    /**
     * The flag which determines if the current component has the focus.
     */
    private boolean focused = false;
    /**
     * The cache of gradient colours used when the component is focused.
     */
    private int[] activePixels;
    /**
     * The cache of gradient colours used when the component is not focused.
     */
    private int[] inactivePixels;
    /**
     * Determines first execution when creating the first frame.
     */
    private boolean firstRun = true;

    /**
     * Initializes a new instance of the {@link Component} class.
     */
    protected Component() {
    }

    /**
     * <p>
     * Initializes a new instance of the {@link Component} class using the
     * specified structural members.
     *
     * @param x      The starting x-position (origin) of the component.
     * @param y      The starting y-position (origin) of the component.
     * @param width  The width of the component.
     * @param height The height of the component.
     */
    public Component(final int x, final int y, final int width, final int height) {
        this.originX = (short) x;
        this.originY = (short) y;
        this.width = (short) width;
        this.height = (short) height;
    }

    /**
     * <p>
     * Initializes a new instance of the {@link Component} class using the
     * buffer attributes.
     * <p>
     * A table of active keys/values and their appropriate data-types is listed below:
     * <p>
     * <ul>
     * <li>0x0001 = focusable {@link #focusable}</li>
     * <li>0x0002 = frame {@link #frame}</li>
     * <li>0x0004 = colorTop and colorBottom {@link #colorTop}, {@link #colorBottom}</li>
     * <li>0x0008 = focusColorBottom and focusColorTop {@link #focusColorBottom}, {@link #focusColorTop}</li>
     * <li>0x0010 = imageId {@link #imageId}</li>
     * <li>0x0020 = focusImageId {@link #focusImageId}</li>
     * <li>0x0040 = rightToLeft {@link #rightToLeft}</li>
     * <li>0x0080 = focusFrame {@link #focusFrame}</li>
     * <li>0x0100 = soundId {@link #soundId}</li>
     * </ul>
     * <p>
     * Integers take 4 bytes, shorts 2 bytes and the frame indices 1 byte each.
     *
     * @param packet The packet to read values from.
     */
    Component(final Packet packet) {
        // The read order is the wire format: four bounds shorts, the flags short, the optional
        // fields in the order of the checks below, and the effect id last. Reordering the checks
        // changes which bytes land in which field.
        this.originX = packet.readShort();
        this.originY = packet.readShort();
        this.width = packet.readShort();
        this.height = packet.readShort();

        final short flags = packet.readShort();
        // Bit 0x1 is the only bit that can make the masked value equal 1.
        this.focusable = (flags & 0x1) == 1;

        // The focus frame byte comes before the frame byte, although its flag bit is higher.
        if ((flags & Component.FLAG_FOCUS_FRAME) == Component.FLAG_FOCUS_FRAME) {
            this.focusFrame = packet.readUnsignedByte();
        } else {
            this.focusFrame = 0;
        }

        if ((flags & Component.FLAG_FRAME) == Component.FLAG_FRAME) {
            this.frame = packet.readUnsignedByte();
        } else {
            this.frame = 0;
        }

        if ((flags & Component.FLAG_COLORS) == Component.FLAG_COLORS) {
            this.colorTop = packet.readUnsignedByte();
            this.colorBottom = packet.readUnsignedByte();
        } else {
            this.colorTop = 0;
            this.colorBottom = 0;
        }

        if ((flags & Component.FLAG_FOCUS_COLORS) == Component.FLAG_FOCUS_COLORS) {
            // The focused pair is read bottom first, the reverse of the unfocused pair above.
            this.focusColorBottom = packet.readUnsignedByte();
            this.focusColorTop = packet.readUnsignedByte();
        } else {
            this.focusColorBottom = 0;
            this.focusColorTop = 0;
        }

        if ((flags & Component.FLAG_IMAGE) == Component.FLAG_IMAGE) {
            // Image ids take four bytes, unlike the one-byte frame and colour indices.
            this.imageId = packet.readInt();
        } else {
            this.imageId = 0;
        }

        if ((flags & Component.FLAG_FOCUS_IMAGE) == Component.FLAG_FOCUS_IMAGE) {
            this.focusImageId = packet.readInt();
        } else {
            this.focusImageId = 0;
        }

        if ((flags & Component.FLAG_SOUND) == Component.FLAG_SOUND) {
            this.soundId = packet.readShort();
        }

        this.rightToLeft = (flags & 0x40) == 0x40;
        // The effect id is always present, whatever the flags.
        this.effectId = packet.readShort();
    }

    /**
     * Sets the error reporter for all components.
     *
     * @param reporter The reporter to use.
     */
    public static void setErrorReporter(final ErrorListener reporter) {
        Component.errorReporter = reporter;
    }

    /**
     * Sets the screen used by all components.
     *
     * @param renderer The screen.
     */
    public static void setRenderer(final Screen renderer) {
        Component.renderer = renderer;
    }

    /**
     * Gets the effect id of this component.
     *
     * @return The effect id.
     */
    public final short getEffectId() {
        return this.effectId;
    }

    /**
     * Sets the effect id of this component.
     *
     * @param id The effect id.
     */
    public final void setEffectId(final short id) {
        this.effectId = id;
    }

    /**
     * Passes the current component's bounds to the parent, or to the screen
     * if there is no parent.
     *
     * @see Screen#repaintArea(int, int, int, int)
     */
    protected final void repaint() {
        // Without a parent the bounds go to the screen as they are; if no screen has been set,
        // nothing is repainted.
        if (this.parent == null) {
            if ((Component.renderer != null)) {
                Component.renderer.repaintArea(this.originX, this.originY, this.width, this.height);
            }
        } else {
            this.parent.repaintArea(this.originX, this.originY, this.width, this.height);
        }
    }

    /**
     * Renders a visual representation of the component to the buffer.
     *
     * @param buffer The buffer to draw the component on to.
     * @param offsetX The x-position offset to start drawing the component at.
     * @param offsetY The y-position offset to start drawing the component at.
     * @param pixels The palette of colours.
     * @param blend The discrete alpha blending to apply.
     */
    abstract void renderAt(PixelLayer buffer, int offsetX, int offsetY, int[] pixels, int blend);

    /**
     * Gets the error reporter shared by all components.
     *
     * @return The error reporter.
     */
    static ErrorListener getErrorReporter() {
        return Component.errorReporter;
    }

    /**
     * Gets the canvas shared by all components.
     *
     * @return The canvas.
     */
    static MainCanvas getCanvas() {
        return Component.canvas;
    }

    /**
     * Gets the screen cache shared by all components.
     *
     * @return The screen cache.
     */
    static ScreenCache getScreenCache() {
        return Component.screenCache;
    }

    /**
     * Gets the screen shared by all components.
     *
     * @return The screen.
     */
    static Screen getRenderer() {
        return Component.renderer;
    }

    /**
     * Sets the canvas shared by all components.
     *
     * @param canvas The canvas.
     */
    static void setCanvas(final MainCanvas canvas) {
        Component.canvas = canvas;
    }

    /**
     * Sets the screen cache shared by all components.
     *
     * @param screenCache The screen cache.
     */
    static void setScreenCache(final ScreenCache screenCache) {
        Component.screenCache = screenCache;
    }

    /**
     * Adds the value this component submits, if it has one, and its content type.
     *
     * @param values The submitted values.
     * @param types  The content types of the values.
     */
    void collectValues(final ByteQueue values, final IntList types) {
    }

    /**
     * Called periodically while the component is shown.
     * <p>
     * This method is to be overridden in sub-classes that animate, such as
     * alternating texts or a blinking cursor.
     */
    void tick() {
    }

    /**
     * Triggers the effect of the component by passing its effect id to the
     * parent, if both are set.
     *
     * @return <code>false</code> by default.
     */
    boolean triggerEffect() {
        // An effect id of 0 means there is no effect to run. The method returns false even when
        // the command is sent.
        if (this.effectId != 0) {
            if (this.parent != null) {
                this.parent.runCommand(this.effectId);
            }
        }

        return false;
    }

    /**
     * Handles interaction events which occur on the client keyboard.
     * <p>
     * This method is to be overridden in sub-classes to manage the processing
     * given the specific event.
     *
     * @param keycode The integer representation of the key being pressed.
     */
    boolean handleKey(final int keycode) {
        return false;
    }

    /**
     * Gets the focus flag of this component alone.
     *
     * @return The focus flag.
     */
    final boolean hasFocus() {
        return this.focused;
    }

    /**
     * Support the passing down the hierarchical tree any messages that may need processing.
     * <p>
     * By default, this method will handle the message that triggers a interface state.
     *
     * @param messageType The type of message to process.
     * @param messageData The body of the message.
     * @return <code>true</code> if the message is handled.
     */
    boolean handleCommand(final byte messageType, final byte[] messageData) {
        if (messageType == Component.MESSAGE_CLICK_STATE) {
            return this.triggerEffect();
        }

        return false;
    }

    /**
     * Passes the bounds to the parent when the given id is the image
     * currently shown by this component.
     *
     * @param frame The image id.
     */
    void onImageLoaded(final int frame) {
        // A load of any image other than the one currently shown causes no repaint.
        if (frame == this.getImageId()) {
            this.parent.repaintArea(this.originX, this.originY, this.width, this.height);
        }
    }

    /**
     * Sets the focus flag to the specified <code>focused</code>.
     *
     * @param focused The flag which determines if the component has the focus.
     */
    void setFocused(final boolean focused) {
        this.focused = focused;
    }

    /**
     * Sets the focus flag to the specified <code>focused</code>; the
     * <code>forward</code> flag is not used here.
     *
     * @param focused The flag which determines if the component has the focus.
     * @param forward The flag which determines if the focus moves forward.
     */
    void changeFocus(final boolean focused, final boolean forward) {
        this.focused = focused;
    }

    /**
     * Draws the background of the component: a nine-patch and a vertical
     * colour gradient, each chosen by the focus of the component.
     * <p>
     * The gradient is computed once and cached.
     *
     * @param buffer The graphics area to draw the component to.
     * @param colours The palette of ARGB colours indexed by the colour fields.
     */
    final void drawBackground(final PixelLayer buffer, final int offsetX, final int offsetY, int[] colours, final int blend) {
        int[] patch;
        // This also counts focus lent by a focusable ancestor container.
        final boolean inFocus = this.isFocused();

        // The focus frame is used only when it is set; a focused component without one draws its
        // plain frame.
        final int frameId = inFocus && (this.focusFrame != 0) ? this.focusFrame : this.frame;

        if (frameId != 0) {
            patch = buffer.getFrame(frameId);
            if (patch == null) {
                // After a missing nine-patch is reported, patch stays null, so the gradient below
                // fills the whole bounds.
                Component.errorReporter.notifyTimed(Component.ERROR_RANK, (short) 48, null, frameId);
            } else {
                buffer.drawNinePatch(this.originX + offsetX, this.originY + offsetY, this.width, this.height, patch,
                        blend);
            }
        } else {
            patch = null;
        }

        int[] colors = null;

        // A gradient is drawn only when the bottom index of the pair is nonzero. A focused
        // component whose focus pair is unset draws no gradient at all. It does not fall back to
        // the unfocused pair.
        if (inFocus && (this.focusColorBottom != 0)) {
            // The gradient is built once from the height and palette seen at the first draw; later
            // changes to either do not rebuild it.
            if (this.activePixels == null) {
                this.activePixels = new int[this.height];
                Component.interpolateColors(colours[this.focusColorTop], colours[this.focusColorBottom],
                        this.activePixels);
            }

            colors = this.activePixels;
        } else if (!inFocus && (this.colorBottom != 0)) {
            if (this.inactivePixels == null) {
                this.inactivePixels = new int[this.height];
                Component.interpolateColors(colours[this.colorTop], colours[this.colorBottom],
                        this.inactivePixels);
            }

            colors = this.inactivePixels;
        }

        if (colors != null) {
            if (patch == null) {
                Component.fillRegion(buffer, this.originX + offsetX, this.originY + offsetY, this.width,
                        this.height, colors, blend);
            } else {
                // The patch values serve as left, top, right and bottom insets. For example, width
                // 100 with patch[0] = 4 and patch[2] = 6 fills 90 pixels, starting 4 in.
                Component.fillRegion(buffer, this.originX + offsetX + patch[0], this.originY + offsetY
                        + patch[1], this.width - patch[0] - patch[2], this.height - patch[1]
                                - patch[3], colors, blend);
            }
        }
    }

    /**
     * Draws the image of the component, chosen by its focus. On the
     * first call both images are requested.
     * <p>
     * The image data ends with a 19-byte trailer holding the alpha data
     * length, the size and the position of the image. A negative position
     * centres the image.
     *
     * @param buffer The buffer area to draw the component to.
     */
    final void drawImage(final PixelLayer buffer, final int offsetX, final int offsetY, final int blend) {
        // The first call fetches both images and discards the results, so the image not yet shown
        // is also requested.
        if (this.firstRun) {
            if (this.imageId != 0) {
                Component.screenCache.getBytes(this.imageId);
            }

            if (this.focusImageId != 0) {
                Component.screenCache.getBytes(this.focusImageId);
            }

            this.firstRun = false;
        }

        try {
            final int index = this.getImageId();
            if (index == 0) {
                return;
            }

            // The clip is narrowed to the component bounds and is left narrowed when this method
            // returns.
            buffer.intersectClip(this.originX + offsetX, this.originY + offsetY, this.width, this.height);
            final byte[] bytes = Component.screenCache.getBytes(index);

            // Nothing is drawn when the cache returns null or the last byte of the data is zero.
            if ((bytes == null) || (bytes[bytes.length - 1] == 0)) {
                return;
            }

            // At least one byte must precede the 19-byte trailer.
            if (bytes.length <= 19) {
                Component.errorReporter.notifyStatus(Component.ERROR_RANK, (short) 74);
                return;
            }

            // Trailer layout from bytes.length - 19: alpha length (2), width (4), height (4), x
            // (4), y (4), then the final byte tested above.
            int mark = bytes.length - 19;
            final short rleLength = Packet.getShort(bytes, mark);
            mark += 2;

            final int regionWidth = Packet.getInt(bytes, mark);
            mark += 4;

            final int regionHeight = Packet.getInt(bytes, mark);
            mark += 4;

            int regionX = Packet.getInt(bytes, mark);
            mark += 4;

            if (regionX < 0) {
                // For example, width 100 and region width 40 give x = 30.
                regionX = (this.width - regionWidth) / 2;
            }

            int regionY = Packet.getInt(bytes, mark);

            if (regionY < 0) {
                regionY = (this.height - regionHeight) / 2;
            }

            regionX = regionX + (this.originX + offsetX);
            regionY = regionY + (this.originY + offsetY);

            int skippedTop = 0;

            // For example, clip top 10 and region y 4 skip the first 6 rows.
            if (regionY < buffer.getClipTop()) {
                skippedTop = buffer.getClipTop() - regionY;
            }

            int skippedBottom = 0;

            if ((regionY + regionHeight) > buffer.getClipBottom()) {
                skippedBottom = (regionY + regionHeight) - buffer.getClipBottom();
            }

            final int remaining = regionHeight - skippedTop - skippedBottom;
            // The image lies entirely outside the vertical clip.
            if (remaining <= 0) {
                return;
            }

            // Offset of the run-length encoded alpha data, which lies just
            // before the 19-byte trailer.
            final int dataOffset = ((bytes.length - 19) - rleLength);
            int[] colors = buffer.getBuffer();

            int p = 0;
            final int y = skippedTop + regionY;
            boolean flag = rleLength > 0;

            int step;
            for (int row = 0; row < remaining; row += step) {
                // Rows are decoded in chunks of at most colors.length / regionWidth - 1 rows. For
                // example, a 10000-int buffer and width 100 give chunks of 99 rows.
                step = Math.min(remaining - row, (colors.length / regionWidth) - 1);

                // A chunk is drawn only when decoding succeeds; a failed chunk is skipped and the
                // next one is still tried.
                if (Component.renderer.decodeImage(bytes, dataOffset, regionWidth, skippedTop + row, step, colors)) {
                    if (flag) {
                        // Values below 64 are single alpha values; others are
                        // an alpha value followed by a run length. Pixels of
                        // the rows before this chunk are skipped.
                        final int count = regionWidth * step;
                        int read = dataOffset;
                        // The alpha stream is always scanned from its start. For example, row 5 of
                        // width 100 starts at pixel -500, so writing begins once the chunk's first
                        // row is reached.
                        int pixel = -((skippedTop + row) * regionWidth);

                        while (pixel < count) {
                            final int value = bytes[read++] & 0xFF;

                            if (value < 64) {
                                if (pixel >= 0) {
                                    // Six alpha bits land in bits 26-31; for example, 63 becomes
                                    // 0xFC000000, and the low two alpha bits are always zero.
                                    colors[pixel] = colors[pixel] & 0xFFFFFF | value << 26;
                                }

                                pixel++;
                                continue;
                            }

                            // For values of 64 and above, the low six bits are the alpha and the
                            // next byte is a run length of 0-255. A run of 0 writes nothing.
                            final int alpha = (value & 0x3F) << 26;
                            int run = bytes[read++] & 0xFF;

                            while (--run >= 0) {
                                if (pixel >= 0) {
                                    colors[pixel] = colors[pixel] & 0xFFFFFF | alpha;
                                }

                                pixel++;
                            }
                        }
                    }

                    buffer.drawImageRegion(regionX, y + row, colors, p, regionWidth, step, blend, flag);
                }
            }
        } catch (final Exception e) {
            // Any exception while decoding or drawing is reported, and the image is skipped for
            // this call.
            Component.errorReporter.reportError((short) 79, null, e);
        }
    }

    /**
     * Gets the focus state of the component and the container it is on.
     *
     * @return {@code true} if the component or the container it is on has the focus;
     * {@code false} otherwise.
     */
    final boolean isFocused() {
        if (this.focused) {
            return true;
        } else {
            // A focusable component counts only its own flag. Otherwise the nearest focusable
            // ancestor lends its focus, but only when its getFocus() returns null.
            if (!this.focusable) {
                Container current = this.parent;

                while ((current != null) && !current.focusable) {
                    current = current.parent;
                }

                if (current != null) {
                    if (current.hasFocus() && (current.getFocus() == null)) {
                        return true;
                    }
                }
            }

            return false;
        }
    }

    /**
     * <p>
     * Interpolates the first and last colour into the destination row. This row
     * will contain <code>colourDest</code>.length - 1 pixels linearly
     * interpolated between colorStart and colorEnd.
     * <p>
     * The row data start at the first discrete offset of colourDest.
     *
     * @param colorStart The first colour to interpolate.
     * @param colorEnd   The last colour to interpolate.
     * @param colorDest  The interpolated result.
     */
    private static void interpolateColors(final int colorStart, final int colorEnd, final int[] colorDest) {
        final int length = colorDest.length;

        // An empty row is left as it is.
        if (length == 0) {
            return;
        }
        // A single entry gets the start colour, which also avoids dividing by length - 1 = 0.
        if (length == 1) {
            colorDest[0] = colorStart;
            return;
        }

        // Channels are kept in 8.8 fixed point so the per-entry step keeps a fraction. For
        // example, red 0 to 255 over 5 entries gives a step of 65280 / 4 = 16320, and entry 4 is
        // 65280 >> 8 = 255.
        final int startA = (colorStart >>> 24);
        final int startR = (colorStart >>> 16) & 0xFF;
        final int startG = (colorStart >>> 8) & 0xFF;
        final int startB = colorStart & 0xFF;

        final int endA = (colorEnd >>> 24);
        final int endR = (colorEnd >>> 16) & 0xFF;
        final int endG = (colorEnd >>> 8) & 0xFF;
        final int endB = colorEnd & 0xFF;

        // The division truncates, so the last entry can fall one short of colorEnd. For example, 0
        // to 100 over 4 entries gives a step of 8533 and a last value of 25599 >> 8 = 99.
        final int deltaA = ((endA - startA) << 8) / (length - 1);
        final int deltaR = ((endR - startR) << 8) / (length - 1);
        final int deltaG = ((endG - startG) << 8) / (length - 1);
        final int deltaB = ((endB - startB) << 8) / (length - 1);

        int rA = startA << 8;
        int rR = startR << 8;
        int rG = startG << 8;
        int rB = startB << 8;

        colorDest[0] = colorStart;

        for (int i = 1; i < length; ++i) {
            rA += deltaA;
            rR += deltaR;
            rG += deltaG;
            rB += deltaB;

            // Each shift moves the integer part of a channel into its byte. For example, alpha in
            // bits 8-15 of rA moves to bits 24-31.
            colorDest[i] = ((rA << 16) & 0xFF000000) | ((rR << 8) & 0xFF0000) | (rG & 0xFF00) | (rB >>> 8);
        }
    }

    /**
     * Gets the image id currently shown by the component.
     *
     * This value is determined by the focus of the component.
     *
     * @return The image id.
     */
    private int getImageId() {
        return this.isFocused() && (this.focusImageId != 0) ? this.focusImageId : this.imageId;
    }

    /**
     * Fills the specified region of the buffer with the specified pixels.
     * <p>
     * If the region exceeds the bounds of the buffer, the remaining pixels are discarded.
     *
     * @param buffer The buffer to fill the region of.
     * @param x      The x origin of the region.
     * @param y      The y origin of the region.
     * @param w      The maximum width of region on the x-axis.
     * @param h      The maximum height of the region on the y-axis.
     * @param pixels The pixel data to write.
     * @param blend  The discrete alpha blending to apply.
     */
    private static void fillRegion(final PixelLayer buffer, final int x, final int y, final int w, final int h,
            final int[] pixels, final int blend) {
        // The region is intersected with the clip; an empty height leaves both loops without a
        // single pass.
        final int t = Math.max(buffer.getClipTop(), y);
        final int l = Math.max(buffer.getClipLeft(), x);
        final int r = Math.min(buffer.getClipRight(), x + w);
        final int b = Math.min(buffer.getClipBottom(), y + h);

        final int width = r - l;

        int i, topOffset, ii, px;
        int hh;

        hh = b - t;
        ii = l;
        px = t;
        i = 0;
        // Rows above the clip are skipped in the pixel array as well, so each row keeps the colour
        // of its own position in the gradient.
        if ((topOffset = buffer.getClipTop() - y) > 0) {
            i = topOffset;
        }

        int limit = hh;

        // With blend 0 the row colours are drawn as they are; otherwise each row colour first goes
        // through applyAlpha.
        if (blend == 0) {
            while (--hh >= 0) {
                buffer.fillSpan(ii, px, width, pixels[i]);
                ++px;
                ++i;
            }
            return;
        }

        while (--limit >= 0) {
            buffer.fillSpan(ii, px, width, PixelLayer.applyAlpha(pixels[i], blend));
            ++px;
            ++i;
        }
    }
}
