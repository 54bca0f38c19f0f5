package unnamed;

/**
 * <p>
 * This class represents a displayable component member that compose
 * all interfaces.
 * <p>
 * Each component holds flags which determine its visibility,
 * position and drawing.
 */
public abstract class Component {
    private static final byte MESSAGE_CLICK_STATE = 12;
    private static final short FLAG_HOVER_FRAME = 0x80;
    private static final short FLAG_FOCUS_FRAME = 0x2;
    private static final short FLAG_INACTIVE_FRAMES = 0x8;
    private static final short FLAG_FRAME_INDEX = 0x4;
    private static final short FLAG_ACTIVE_FRAME = 0x10;
    private static final short FLAG_ACTIVE_FRAME_ALT = 0x20;
    private static final short FLAG_SOUND = 0x100;
    private static final short ERROR_RANK = 2;
    private static Screen sceneRenderer = null;
    private static MainCanvas modelLoader = null;
    private static ScreenCache soundPlayer = null;
    private static ErrorListener errorReporter = null;
    /**
     * The palette index of the first gradient colour used when the component
     * is not visible.
     */
    public int frameIndex = 0;
    /**
     * The nine-patch id used when the component is not visible.
     */
    private int hoverFrame = 0;
    /**
     * The flag which makes the component take the focus; it also stops the
     * focus lookup through the parent containers.
     */
    public boolean focusable = false;
    /**
     * The nine-patch id used when the component is visible.
     */
    private int focusFrame = 0;
    /**
     * The palette index of the last gradient colour used when the component
     * is visible.
     */
    public int activeFrame = 0;
    /**
     * The palette index of the first gradient colour used when the component
     * is visible.
     */
    public int activeFrameAlt = 0;
    /**
     * The image id used when the component is visible.
     */
    private int focusFrameAlt = 0;
    /**
     * The palette index of the last gradient colour used when the component
     * is not visible.
     */
    public int frameIndexAlt = 0;
    public short soundId = 0;
    /**
     * The image id used when the component is not visible.
     */
    public int frameTicks = 0;
    public boolean transparent = false;
    /**
     * The parent container wrapping this component.
     */
    public Container parent = null;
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
     * The flag which determines if the current component is visible.
     */
    private boolean visible = false;
    /**
     * The cache of gradient colours used when the component is visible.
     */
    private int[] activePixels;
    /**
     * The cache of gradient colours used when the component is not visible.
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
     * <li>0x0002 = hoverFrame {@link #hoverFrame}</li>
     * <li>0x0004 = frameIndex and frameIndexAlt {@link #frameIndex}, {@link #frameIndexAlt}</li>
     * <li>0x0008 = activeFrame and activeFrameAlt {@link #activeFrame}, {@link #activeFrameAlt}</li>
     * <li>0x0010 = frameTicks {@link #frameTicks}</li>
     * <li>0x0020 = focusFrameAlt {@link #focusFrameAlt}</li>
     * <li>0x0040 = transparent {@link #transparent}</li>
     * <li>0x0080 = focusFrame {@link #focusFrame}</li>
     * <li>0x0100 = soundId {@link #soundId}</li>
     * </ul>
     * <p>
     * Integers take 4 bytes, shorts 2 bytes and the frame indices 1 byte each.
     *
     * @param packet The packet to read values from.
     */
    Component(final Packet packet) {
        this.originX = packet.readShort();
        this.originY = packet.readShort();
        this.width = packet.readShort();
        this.height = packet.readShort();

        final short flags = packet.readShort();
        this.focusable = (flags & 0x1) == 1;

        if ((flags & Component.FLAG_HOVER_FRAME) == Component.FLAG_HOVER_FRAME) {
            this.focusFrame = packet.readUnsignedByte();
        } else {
            this.focusFrame = 0;
        }

        if ((flags & Component.FLAG_FOCUS_FRAME) == Component.FLAG_FOCUS_FRAME) {
            this.hoverFrame = packet.readUnsignedByte();
        } else {
            this.hoverFrame = 0;
        }

        if ((flags & Component.FLAG_FRAME_INDEX) == Component.FLAG_FRAME_INDEX) {
            this.frameIndex = packet.readUnsignedByte();
            this.frameIndexAlt = packet.readUnsignedByte();
        } else {
            this.frameIndex = 0;
            this.frameIndexAlt = 0;
        }

        if ((flags & Component.FLAG_INACTIVE_FRAMES) == Component.FLAG_INACTIVE_FRAMES) {
            this.activeFrame = packet.readUnsignedByte();
            this.activeFrameAlt = packet.readUnsignedByte();
        } else {
            this.activeFrame = 0;
            this.activeFrameAlt = 0;
        }

        if ((flags & Component.FLAG_ACTIVE_FRAME) == Component.FLAG_ACTIVE_FRAME) {
            this.frameTicks = packet.readInt();
        } else {
            this.frameTicks = 0;
        }

        if ((flags & Component.FLAG_ACTIVE_FRAME_ALT) == Component.FLAG_ACTIVE_FRAME_ALT) {
            this.focusFrameAlt = packet.readInt();
        } else {
            this.focusFrameAlt = 0;
        }

        if ((flags & Component.FLAG_SOUND) == Component.FLAG_SOUND) {
            this.soundId = packet.readShort();
        }

        this.transparent = (flags & 0x40) == 0x40;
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
        Component.sceneRenderer = renderer;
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
        if (this.parent == null) {
            if ((Component.sceneRenderer != null)) {
                Component.sceneRenderer.repaintArea(this.originX, this.originY, this.width, this.height);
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
     * Gets the model loader shared by all components.
     *
     * @return The model loader.
     */
    static MainCanvas getModelLoader() {
        return Component.modelLoader;
    }

    /**
     * Gets the sound player shared by all components.
     *
     * @return The sound player.
     */
    static ScreenCache getSoundPlayer() {
        return Component.soundPlayer;
    }

    /**
     * Gets the screen shared by all components.
     *
     * @return The screen.
     */
    static Screen getRenderer() {
        return Component.sceneRenderer;
    }

    /**
     * Sets the model loader shared by all components.
     *
     * @param loader The model loader.
     */
    static void setModelLoader(final MainCanvas loader) {
        Component.modelLoader = loader;
    }

    /**
     * Sets the sound player shared by all components.
     *
     * @param player The sound player.
     */
    static void setSoundPlayer(final ScreenCache player) {
        Component.soundPlayer = player;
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
     * Gets the visibility flag of this component alone.
     *
     * @return The visibility flag.
     */
    final boolean isVisibleFlag() {
        return this.visible;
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
        if (frame == this.getActiveFrame()) {
            this.parent.repaintArea(this.originX, this.originY, this.width, this.height);
        }
    }

    /**
     * Sets the visibility flag to the specified <code>visible</code>.
     *
     * @param visible The flag which determines if the component is visible.
     */
    void setActive(final boolean visible) {
        this.visible = visible;
    }

    /**
     * Sets the visibility flag to the specified <code>visible</code>; the
     * <code>child</code> flag is not used here.
     *
     * @param visible The flag which determines if the component is visible.
     * @param child   The flag which determines if it is a child.
     */
    void updateActive(final boolean visible, final boolean child) {
        this.visible = visible;
    }

    /**
     * Draws the background of the component: a nine-patch and a vertical
     * colour gradient, each chosen by the visibility of the component.
     * <p>
     * The gradient is computed once and cached.
     *
     * @param buffer The graphics area to draw the component to.
     * @param colours The palette of ARGB colours indexed by the colour fields.
     */
    final void drawComponent(final PixelLayer buffer, final int offsetX, final int offsetY, int[] colours, final int blend) {
        int[] bufferRow;
        final boolean checkVisibility = this.isVisibleInHierarchy();

        final int frameOver = checkVisibility && (this.focusFrame != 0) ? this.focusFrame : this.hoverFrame;

        if (frameOver != 0) {
            bufferRow = buffer.getFrame(frameOver);
            if (bufferRow == null) {
                Component.errorReporter.notifyTimed(Component.ERROR_RANK, (short) 48, null, frameOver);
            } else {
                buffer.drawNinePatch(this.originX + offsetX, this.originY + offsetY, this.width, this.height, bufferRow,
                        blend);
            }
        } else {
            bufferRow = null;
        }

        int[] colors = null;

        if (checkVisibility && (this.activeFrame != 0)) {
            if (this.activePixels == null) {
                this.activePixels = new int[this.height];
                Component.interpolateColors(colours[this.activeFrameAlt], colours[this.activeFrame],
                        this.activePixels);
            }

            colors = this.activePixels;
        } else if (!checkVisibility && (this.frameIndexAlt != 0)) {
            if (this.inactivePixels == null) {
                this.inactivePixels = new int[this.height];
                Component.interpolateColors(colours[this.frameIndex], colours[this.frameIndexAlt],
                        this.inactivePixels);
            }

            colors = this.inactivePixels;
        }

        if (colors != null) {
            if (bufferRow == null) {
                Component.fillRegion(buffer, this.originX + offsetX, this.originY + offsetY, this.width,
                        this.height, colors, blend);
            } else {
                Component.fillRegion(buffer, this.originX + offsetX + bufferRow[0], this.originY + offsetY
                        + bufferRow[1], this.width - bufferRow[0] - bufferRow[2], this.height - bufferRow[1]
                                - bufferRow[3], colors, blend);
            }
        }
    }

    /**
     * Draws the image of the component, chosen by its visibility. On the
     * first call both images are requested.
     * <p>
     * The image data ends with a 19-byte trailer holding the alpha data
     * length, the size and the position of the image. A negative position
     * centres the image.
     *
     * @param buffer The buffer area to draw the component to.
     */
    final void drawAndPlay(final PixelLayer buffer, final int offsetX, final int offsetY, final int blend) {
        if (this.firstRun) {
            if (this.frameTicks != 0) {
                Component.soundPlayer.getBytes(this.frameTicks);
            }

            if (this.focusFrameAlt != 0) {
                Component.soundPlayer.getBytes(this.focusFrameAlt);
            }

            this.firstRun = false;
        }

        try {
            final int index = this.getActiveFrame();
            if (index == 0) {
                return;
            }

            buffer.intersectClip(this.originX + offsetX, this.originY + offsetY, this.width, this.height);
            final byte[] bytes = Component.soundPlayer.getBytes(index);

            if ((bytes == null) || (bytes[bytes.length - 1] == 0)) {
                return;
            }

            if (bytes.length <= 19) {
                Component.errorReporter.notifyStatus(Component.ERROR_RANK, (short) 74);
                return;
            }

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
                regionX = (this.width - regionWidth) / 2;
            }

            int regionY = Packet.getInt(bytes, mark);

            if (regionY < 0) {
                regionY = (this.height - regionHeight) / 2;
            }

            regionX = regionX + (this.originX + offsetX);
            regionY = regionY + (this.originY + offsetY);

            int clipPadLeft = 0;

            if (regionY < buffer.getClipTop()) {
                clipPadLeft = buffer.getClipTop() - regionY;
            }

            int clipPadRight = 0;

            if ((regionY + regionHeight) > buffer.getClipBottom()) {
                clipPadRight = (regionY + regionHeight) - buffer.getClipBottom();
            }

            final int remaining = regionHeight - clipPadLeft - clipPadRight;
            if (remaining <= 0) {
                return;
            }

            // Offset of the run-length encoded alpha data, which lies just
            // before the 19-byte trailer.
            final int dataOffset = ((bytes.length - 19) - rleLength);
            int[] colors = buffer.getBuffer();

            int p = 0;
            final int y = clipPadLeft + regionY;
            boolean flag = rleLength > 0;

            int step;
            for (int row = 0; row < remaining; row += step) {
                step = Math.min(remaining - row, (colors.length / regionWidth) - 1);

                if (Component.sceneRenderer.decodeImage(bytes, dataOffset, regionWidth, clipPadLeft + row, step, colors)) {
                    if (flag) {
                        // Values below 64 are single alpha values; others are
                        // an alpha value followed by a run length. Pixels of
                        // the rows before this chunk are skipped.
                        final int count = regionWidth * step;
                        int read = dataOffset;
                        int pixel = -((clipPadLeft + row) * regionWidth);

                        while (pixel < count) {
                            final int value = bytes[read++] & 0xFF;

                            if (value < 64) {
                                if (pixel >= 0) {
                                    colors[pixel] = colors[pixel] & 0xFFFFFF | value << 26;
                                }

                                pixel++;
                                continue;
                            }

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
            Component.errorReporter.reportError((short) 79, null, e);
        }
    }

    /**
     * Gets the visibility state of the component and the container it is on.
     *
     * @return {@code true} if the component and its container are visible;
     * {@code false} otherwise.
     */
    final boolean isVisibleInHierarchy() {
        if (this.visible) {
            return true;
        } else {
            if (!this.focusable) {
                Container current = this.parent;

                while ((current != null) && !current.focusable) {
                    current = current.parent;
                }

                if (current != null) {
                    if (current.isVisibleFlag() && (current.getFocus() == null)) {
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

        if (length == 0) {
            return;
        }
        if (length == 1) {
            colorDest[0] = colorStart;
            return;
        }

        final int startA = (colorStart >>> 24);
        final int startR = (colorStart >>> 16) & 0xFF;
        final int startG = (colorStart >>> 8) & 0xFF;
        final int startB = colorStart & 0xFF;

        final int endA = (colorEnd >>> 24);
        final int endR = (colorEnd >>> 16) & 0xFF;
        final int endG = (colorEnd >>> 8) & 0xFF;
        final int endB = colorEnd & 0xFF;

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

            colorDest[i] = ((rA << 16) & 0xFF000000) | ((rR << 8) & 0xFF0000) | (rG & 0xFF00) | (rB >>> 8);
        }
    }

    /**
     * Gets the image id currently shown by the component.
     *
     * This value is determined by the visibility of the component.
     *
     * @return The image id.
     */
    private int getActiveFrame() {
        return this.isVisibleInHierarchy() && (this.focusFrameAlt != 0) ? this.focusFrameAlt : this.frameTicks;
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
        if ((topOffset = buffer.getClipTop() - y) > 0) {
            i = topOffset;
        }

        int limit = hh;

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
