/*
 * Editable form field built from a server packet, holding a raw value separate from the text it
 * displays. The flags byte selects behaviour: boolean fields toggle between two symbols, editable
 * fields take digit keys in place with a blinking cursor, and other text fields open an external
 * text box. Focus changes go through commitEdit, which enters or leaves replace mode and clamps or
 * zero-pads numeric input when focus is lost. Cursor moves, value changes and the delete-key label
 * are routed through setCursor, setValue and notifyChange, which call each other in that order.
 */
package unnamed;

public final class EditField extends RichText {
    /**
     * When true, the next digit clears the whole value before inserting, and the field is drawn in
     * the selected colours with no cursor; set at construction for editable fields with flag bit
     * 32 and on focus gain for non-empty checkable fields.
     */
    private boolean replaceOnNextKey = false;
    /**
     * Index into value, not into the displayed text; setCursor caps it at value.length().
     */
    private int cursorPos = 0;
    /**
     * Time of the last cursor move or blink toggle; tick compares against it to flip cursorVisible
     * every 600 ms.
     */
    private long lastEditTime = 0L;
    /**
     * Raw content reported by collectValues; it can differ from the displayed text, which may be
     * masked or replaced by a symbol.
     */
    private String value;
    private boolean cursorVisible = true;
    /**
     * Key code that deletes the character before the cursor and whose soft-key label notifyChange
     * updates; 0 turns the label off.
     */
    private int deleteKey = 0;
    /**
     * Bits tested below: 1 masks display, 2 boolean, 4 initially checked, 8 editable, 16
     * checkable, 32 secret, 64 range, 128 zero-pad.
     */
    private int flags;
    private String title = null;
    private int selectedBackgroundIndex;
    private int selectedTextIndex;
    private boolean checked = false;
    private int minValue;
    private int maxValue;
    private int maxChars;
    private int contentType;

    /**
     * Reads in a fixed order after the base class has read its part: content type and flags, then
     * for non-boolean fields the delete key, title, character limit and, for checkable ones, two
     * colour indexes, then the range with max before min.
     */
    EditField(Packet packet) {
        super(packet);
        this.contentType = packet.readByte();
        this.flags = packet.readByte();
        if (this.isBoolean()) {
            this.deleteKey = 0;
            this.maxChars = -1;
        } else {
            this.deleteKey = packet.readByte();
            this.title = this.readString(packet);
            this.maxChars = packet.readInt();
            if (this.isCheckable()) {
                this.selectedTextIndex = packet.readByte();
                this.selectedBackgroundIndex = packet.readByte();
            }
        }

        if (this.isRangeEnabled()) {
            this.maxValue = packet.readInt();
            this.minValue = packet.readInt();
        } else {
            this.maxValue = this.minValue = 0;
        }

        if (this.isEditable() && this.isSecret()) {
            this.replaceOnNextKey = true;
        }

        if (this.isBoolean()) {
            this.checked = (this.flags & 4) == 4;
        }

        // Initialises value from the text the base class read; for boolean fields the argument is
        // ignored and value becomes "y" or "n".
        this.setValue(this.getText());
    }

    private boolean isRangeEnabled() {
        return (this.flags & 64) == 64;
    }

    /**
     * Stores the text entered in the external text box, returns to the main canvas and moves focus
     * to the next field.
     */
    public final void setEnteredText(String text) {
        this.setValue(text);
        this.getCanvas().showCanvas();
        if (this.parent != null) {
            this.parent.focusNext();
        }

    }

    /**
     * Acts only on commands the base class left unhandled: 8 and 9 move the cursor right or left,
     * or move focus at either end; 10 and 11 move focus in the grandparent; 13 deletes.
     */
    protected final boolean handleCommand(byte type, byte[] data) {
        boolean handled = super.handleCommand(type, data);
        if (!handled) {
            switch (type) {
                case 8:
                    if (this.isSecret()) {
                        if (this.parent != null) {
                            this.parent.focusNext();
                        }
                    } else if (this.replaceOnNextKey) {
                        this.replaceOnNextKey = false;
                        this.setCursor(this.getText().length());
                    } else if (this.cursorPos < this.value.length()) {
                        this.setCursor(this.cursorPos + 1);
                    } else if (this.parent != null) {
                        this.parent.focusNext();
                    }
                    handled = true;
                    break;
                case 9:
                    if (this.isSecret()) {
                        if (this.parent != null) {
                            this.parent.focusPrevious();
                        }
                    } else if (this.replaceOnNextKey) {
                        this.replaceOnNextKey = false;
                        // Leaving replace mode to the left puts the cursor before the last
                        // character: "1234" gives 3, and "" gives 0.
                        this.setCursor(Math.max(this.value.length() - 1, 0));
                    } else if (this.cursorPos > 0) {
                        this.setCursor(this.cursorPos - 1);
                    } else if (this.parent != null) {
                        this.parent.focusPrevious();
                    }
                    handled = true;
                    break;
                case 10:
                    // Only secret fields whose container itself has a parent jump out; otherwise
                    // the command is reported unhandled.
                    if (this.isSecret() && this.parent != null && this.parent.parent != null) {
                        handled = true;
                        this.parent.refocus();
                        this.parent.parent.focusNext();
                    } else {
                        handled = false;
                    }
                    break;
                case 11:
                    if (this.isSecret() && this.parent != null && this.parent.parent != null) {
                        handled = true;
                        this.parent.refocus();
                        this.parent.parent.focusPrevious();
                    } else {
                        handled = false;
                    }
                    break;
                case 13:
                    handled = this.deleteChar();
                    break;
                default:
                    handled = false;
            }
        }

        return handled;
    }

    /**
     * Adds one entry to each list, which keeps types and values index-aligned.
     */
    final void collectValues(ByteQueue values, IntList types) {
        types.add(this.contentType);
        values.add(this.value);
    }

    /**
     * Blinks the cursor every 600 ms while focused; boolean fields and fields in replace mode draw
     * no cursor, so they skip the toggle.
     */
    final void tick() {
        if (this.isFocused() && !this.isBoolean() && !this.replaceOnNextKey) {
            long now = System.currentTimeMillis();
            if (now - this.lastEditTime > 600L) {
                this.lastEditTime = now;
                this.cursorVisible = !this.cursorVisible;
                this.parent.repaintArea(this.originX, this.originY, this.width, this.height);
            }
        }

    }

    /**
     * Boolean fields toggle and redraw, and setValue(null) is harmless because the boolean branch
     * ignores its argument; non-editable text fields open the text box, and editable ones return
     * false.
     */
    final boolean triggerEffect() {
        boolean consumed = false;
        if (this.isBoolean()) {
            this.checked = !this.checked;
            this.setValue(null);
            consumed = true;
            this.parent.repaintArea(this.originX, this.originY, this.width, this.height);
        } else if (!this.isEditable()) {
            consumed = this.openInput(0);
        }

        return consumed;
    }

    final boolean handleKey(int keyCode) {
        boolean consumed = false;
        if (this.isEditable()) {
            consumed = false;
            // Only codes 48..57 are inserted; keyCode + 9 - 57 maps them to 0..9, e.g. 53 gives
            // "5".
            if (keyCode >= 48 && keyCode <= 57) {
                char c = String.valueOf(keyCode + 9 - 57).charAt(0);
                char[] cb = new char[]{c};
                if (this.replaceOnNextKey) {
                    this.setValue("");
                    this.setCursor(0);
                    this.replaceOnNextKey = false;
                }

                String pre = this.value.substring(0, this.cursorPos);
                String post = this.value.substring(this.cursorPos);
                String newText = pre + new String(cb) + post;
                // The insertion is rejected if the text would be wider than the field minus 6
                // pixels or longer than maxChars; reaching exactly maxChars advances focus.
                if (this.stringWidth(newText) <= this.width - 6 && newText.length() <= this.maxChars) {
                    consumed = true;
                    this.setValue(newText);
                    this.setCursor(this.cursorPos + 1);
                    if (this.value.length() == this.maxChars && this.parent != null) {
                        this.parent.focusNext();
                    }
                } else {
                    consumed = false;
                }
            } else if (keyCode == this.deleteKey) {
                consumed = this.deleteChar();
            }

            if (consumed) {
                this.repaint();
            }
        } else if (!this.isBoolean() && keyCode > 48 && keyCode < 57) {
            consumed = this.openInput(keyCode);
        }

        return consumed;
    }

    private boolean isSecret() {
        return (this.flags & 32) == 32;
    }

    /**
     * Selected colours apply only when focused, editable and in replace mode; otherwise the focus
     * colour index is used when focused and nonzero, else the normal one, with no background.
     */
    final void renderAt(PixelLayer buffer, int baseX, int baseY, int[] colors, int alpha) {
        boolean focused = this.isFocused();
        int backgroundColor;
        int textColor;
        if (!focused || !this.isEditable() || !this.replaceOnNextKey) {
            textColor = PixelLayer.applyAlpha(colors[focused && this.focusColorIndex != 0 ? this.focusColorIndex : this.colorIndex], alpha);
            backgroundColor = 0;
        } else {
            textColor = PixelLayer.applyAlpha(colors[this.selectedTextIndex], alpha);
            backgroundColor = PixelLayer.applyAlpha(colors[this.selectedBackgroundIndex], alpha);
        }

        this.paint(buffer, baseX, baseY, colors, alpha, textColor, backgroundColor);
        if (focused && !this.isBoolean() && !this.replaceOnNextKey && this.cursorVisible) {
            ScreenCache screenCache = this.getScreenCache();
            // Capped because the displayed text can be shorter than value, e.g. seven asterisks
            // shown for a ten-character value.
            int cursor = Math.min(this.cursorPos, this.getText().length());
            FontTable font = screenCache.getFont(this.fontId);
            int fontHeight = font.height;
            int textX = this.computeX(baseX, font.stringWidth(this.getText()));
            int textWidth = font.stringWidth(this.getText().substring(0, cursor));
            // Draws a black one-pixel column just right of the text before the cursor, inset 3
            // pixels top and bottom, and capped at the field's right edge.
            buffer.fillColumn(Math.min(textX + textWidth + 1, baseX + this.originX + this.width - 1), baseY + this.originY + 3, fontHeight - 6, 0xFF000000);
        }

    }

    /**
     * Both focus entry points run commitEdit, so gaining or losing focus behaves the same either
     * way.
     */
    final void setFocused(boolean focused) {
        super.setFocused(focused);
        this.commitEdit(focused);
    }

    final void changeFocus(boolean focused, boolean forward) {
        super.changeFocus(focused, forward);
        this.commitEdit(focused);
    }

    /**
     * Returns false at position 0 so the key can be handled elsewhere. The cursor moves first,
     * while value is still the longer string, so the cap in setCursor does not cut it; setValue
     * then caps it again.
     */
    private boolean deleteChar() {
        boolean consumed = false;
        if (this.cursorPos > 0) {
            String newText = this.value.substring(0, this.cursorPos - 1) + this.value.substring(this.cursorPos);
            this.setCursor(this.cursorPos - 1);
            this.replaceOnNextKey = false;
            this.setValue(newText);
            this.repaint();
            consumed = true;
        }

        return consumed;
    }

    /**
     * On focus gain, checkable non-empty fields enter replace mode with the cursor at the end, and
     * the key label shows only when there is text. On focus loss, editable fields are clamped and
     * padded.
     */
    private void commitEdit(boolean focused) {
        if (focused) {
            if (this.isCheckable() && this.getText().length() > 0) {
                this.replaceOnNextKey = true;
                this.setCursor(this.getText().length());
            } else {
                this.replaceOnNextKey = false;
            }

            this.notifyChange(this.getText().length() > 0);
        } else {
            String text = this.value;
            int i;
            if (this.isEditable()) {
                int number;
                if (this.isRangeEnabled()) {
                    // An empty value counts as Integer.MIN_VALUE, so it becomes minValue; with min
                    // 1 and max 99, "150" becomes "99" and "" becomes "1".
                    if (text.equals("")) {
                        number = Integer.MIN_VALUE;
                    } else {
                        number = Integer.parseInt(text);
                    }

                    if (number < this.minValue) {
                        text = String.valueOf(this.minValue);
                    } else if (number > this.maxValue) {
                        text = String.valueOf(this.maxValue);
                    }

                    this.setValue(text);
                }

                // left-pad with zeros up to maxChars
                if ((this.flags & 128) == 128 && text.length() < this.maxChars) {
                    // With maxChars 4, "7" gets three zeros and becomes "0007"; text is already
                    // the clamped value when a range applies.
                    char[] prefix = new char[this.maxChars - text.length()];

                    for (i = 0; i < prefix.length; ++i) {
                        prefix[i] = '0';
                    }

                    this.setValue(new String(prefix) + text);
                }
            }

            // Losing focus always leaves replace mode and hides the key label.
            this.replaceOnNextKey = false;
            this.notifyChange(false);
        }

    }

    private boolean isCheckable() {
        return (this.flags & 16) == 16;
    }

    private boolean isBoolean() {
        return (this.flags & 2) == 2;
    }

    private boolean isEditable() {
        return (this.flags & 8) == 8;
    }

    /**
     * Opens the external text box with the current value and passes this field to it; any
     * exception is reported with code 59 and the key counts as unconsumed.
     */
    private boolean openInput(int c) {
        MainCanvas canvas = this.getCanvas();
        boolean consumed = false;

        try {
            canvas.showTextBox(this.value, this.value, this);
            consumed = true;
        } catch (Exception e) {
            this.getErrorReporter().reportError((short) 59, null, e);
        }

        return consumed;
    }

    /**
     * Shows or hides the title as the parent's label for the delete key; only editable fields with
     * a nonzero delete key do so.
     */
    private void notifyChange(boolean show) {
        if (this.isEditable() && this.parent != null && this.deleteKey != 0) {
            this.parent.setKeyText(this.deleteKey, this.title, show);
        }

    }

    /**
     * An actual move restarts the blink in its visible phase and repaints. Label visibility uses
     * the requested position, so 0 hides it.
     */
    private void setCursor(int newCursor) {
        int oldCursor = this.cursorPos;
        this.cursorPos = Math.min(this.value.length(), newCursor);
        if (oldCursor != this.cursorPos) {
            this.lastEditTime = System.currentTimeMillis();
            this.cursorVisible = true;
            this.repaint();
        }

        this.notifyChange(newCursor > 0);
    }

    /**
     * Boolean fields show one of two symbols; with flag bit 1, non-empty text shows as seven
     * asterisks. It ends by capping the cursor again, because the new value may be shorter.
     */
    private void setValue(String text) {
        if (this.isBoolean()) {
            this.value = this.checked ? "y" : "n";
            if (this.checked) {
                this.setText("\u2751");
            } else {
                this.setText("\u2752");
            }
        } else {
            this.value = text;
            if ((this.flags & 1) == 1 && !text.equals("")) {
                this.setText("*******");
            } else {
                this.setText(text);
            }
        }

        this.setCursor(this.cursorPos);
    }
}
