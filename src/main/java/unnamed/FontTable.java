/*
 * Holds a bitmap font parsed from a Packet and draws its glyphs into a PixelLayer's int pixel
 * array. The private constructor reads an id, a height, a UTF-8 character string, one width byte
 * per character, two run-length limits and the encoded alpha data. load then walks that data once
 * and records, for each character, its width and the index of its first run. drawChar decodes a
 * glyph's runs left to right and top to bottom, blending the color over each target pixel, with
 * per-pixel clip tests unless the whole glyph lies inside the clip. charWidth and stringWidth
 * measure text using the same map.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public final class FontTable {
    // character -> { width, offset of the glyph's first run in pixelData }
    private final IntHashMap glyphs;
    /**
     * Characters in the same order as widths, so chars.charAt(i) has width widths[i].
     */
    private String chars;
    public byte[] extraData;
    private byte[] widths;
    /**
     * Largest glyph width, returned by charWidth for characters the font lacks.
     */
    private byte maxWidth;
    public int id;
    // run-length encoded alpha values of all glyphs
    private byte[] pixelData;
    // values below this limit encode a run of (value + 1) transparent pixels
    private int transparentLimit;
    // values above this limit encode a run of (256 - value) opaque pixels
    private int opaqueLimit;
    public short height;

    /**
     * Creates a table with no glyphs: charWidth and stringWidth give 0, and drawChar draws nothing
     * and returns 0.
     */
    public FontTable() {
        this.glyphs = new IntHashMap(200);
    }

    private FontTable(Packet packet, ErrorListener listener) {
        this.glyphs = new IntHashMap(200);
        this.id = packet.readInt();
        this.height = packet.readShort();
        int charsLength;
        // The string is read only if its declared byte length fits in the remaining data;
        // otherwise widths and pixelData stay null and load registers no glyphs.
        if ((charsLength = packet.readShort() & 0xffff) <= packet.remaining()) {
            try {
                // step back over the length so the string is read together with its prefix
                packet.setPosition(packet.getPosition() - 2);
                this.chars = packet.readStringWithCharset("UTF-8");
            } catch (UnsupportedEncodingException e) {
                listener.reportError((short)55, null, e);
            }

            int count = this.chars.length();
            // Requires one width byte per character still to be available.
            if (count <= packet.remaining()) {
                this.widths = new byte[count];
                this.maxWidth = 0;

                for(int index = 0; index < count; ++index) {
                    byte width = packet.readByte();
                    this.widths[index] = width;
                    if (width > this.maxWidth) {
                        this.maxWidth = width;
                    }
                }

                this.transparentLimit = packet.readUnsignedByte();
                this.opaqueLimit = packet.readUnsignedByte();
                // The length of the alpha data is read as an unsigned 16-bit value.
                this.pixelData = new byte[packet.readShort() & 0xffff];

                for(int index = 0; index < this.pixelData.length; ++index) {
                    this.pixelData[index] = packet.readByte();
                }

                short extraLength;
                // An optional trailing block, preceded by an unsigned byte length, is kept only if
                // it fits in what remains.
                if (packet.remaining() > 0 && (extraLength = packet.readUnsignedByte()) <= packet.remaining()) {
                    this.extraData = new byte[extraLength];
                    packet.readBytes(this.extraData);
                }

            }
        }
    }

    public static FontTable load(Packet packet, ErrorListener listener) {
        FontTable font = new FontTable(packet, listener);
        // A table whose parse stopped early gets zero glyphs.
        int count = font.widths == null || font.pixelData == null ? 0 : font.widths.length;
        int dataIndex = 0;

        for(int index = 0; index < count; ++index) {
            int[] glyph;
            (glyph = new int[2])[0] = font.widths[index];
            glyph[1] = dataIndex;
            font.glyphs.put(font.chars.charAt(index), glyph);

            // skip this glyph's runs to find where the next glyph starts
            int pixelCount = font.widths[index] * font.height;
            int pixel = 0;
            while (pixel < pixelCount && dataIndex < font.pixelData.length) {
                int value;
                if ((value = font.pixelData[dataIndex] & 255) < font.transparentLimit) {
                    pixel += value + 1;
                } else if (value > font.opaqueLimit) {
                    pixel += 256 - value;
                } else {
                    ++pixel;
                }

                ++dataIndex;
            }
        }

        return font;
    }

    public final int charWidth(char ch) {
        int[] glyph;
        // Characters missing from the map count as maxWidth, so a measured string never comes out
        // narrower than it draws.
        return (glyph = (int[])this.glyphs.get(ch)) == null ? this.maxWidth : glyph[0];
    }

    public final int drawChar(PixelLayer layer, int x, int y, char ch, int color, int[] colorParams, int backgroundColor, int[] backgroundParams, boolean leftward) {
        int[] glyph;
        if ((glyph = (int[])this.glyphs.get(ch)) == null) {
            // A missing character is reported with code 56 and its char value; nothing is drawn
            // and the pen does not move.
            Component.getErrorReporter().notifyTimed((short)3, (short)56, null, ch);
            return 0;
        }

        int width = glyph[0];
        // Added at the end of each glyph row to jump to the start of the next row in the layer.
        int rowSkip = layer.getWidth() - width;
        if (leftward) {
            // Drawing leftward places the glyph in the width pixels that end at x, and the return
            // value is negative.
            x -= width;
        }

        int offset = x + y * layer.getWidth();
        int column = x;
        int row = y;
        int rowEnd = x + width;
        int[] pixels = layer.getPixels();
        // Counts pixels left minus one, so the loop ends once all width * height pixels are
        // covered.
        int remaining = width * this.height - 1;
        int dataIndex = glyph[1];
        boolean inside = layer.isInsideClip(x, y, width, this.height);
        int clipBottom = layer.getClipBottom();
        int clipLeft = layer.getClipLeft();
        int clipRight = layer.getClipRight();
        int clipTop = layer.getClipTop();

        while (remaining >= 0 && dataIndex < this.pixelData.length) {
            int alpha;
            int run;
            if ((alpha = this.pixelData[dataIndex] & 255) < this.transparentLimit) {
                run = alpha + 1;
                alpha = 0;
            } else if (alpha > this.opaqueLimit) {
                run = 256 - alpha;
                alpha = 255;
            } else {
                run = 1;
            }

            // A run that would go past the glyph's last pixel is cut short so it cannot spill into
            // neighbouring pixels.
            if (run > remaining + 1) {
                run = remaining + 1;
            }

            remaining -= run;
            // transparent pixels over a kept background leave the target unchanged
            boolean skip = alpha == 0 && backgroundParams[0] == 255;

            // Fast path: when the whole glyph lies inside the clip, no per-pixel bounds tests are
            // made.
            if (inside) {
                for (; run > 0; --run) {
                    if (!skip) {
                        pixels[offset] = blendColor(color, colorParams, backgroundColor, backgroundParams, pixels[offset], alpha);
                    }

                    ++offset;
                    if (++column == rowEnd) {
                        column = x;
                        ++row;
                        offset += rowSkip;
                    }
                }
            } else {
                // Stops the run once the row passes the clip bottom; the other edges are tested
                // per pixel, while offset and column still advance so later pixels stay aligned.
                for (; run > 0 && row < clipBottom; --run) {
                    if (!skip && column < clipRight && row >= clipTop && column >= clipLeft) {
                        pixels[offset] = blendColor(color, colorParams, backgroundColor, backgroundParams, pixels[offset], alpha);
                    }

                    ++offset;
                    if (++column == rowEnd) {
                        column = x;
                        ++row;
                        offset += rowSkip;
                    }
                }
            }

            ++dataIndex;
        }

        // Signed advance for the caller's pen position.
        return leftward ? -width : width;
    }

    public final int stringWidth(String text) {
        if (text != null && text.length() != 0) {
            int length = text.length();
            int width = 0;

            for(int index = 0; index < length; ++index) {
                char ch;
                // a backslash escapes the next character; only an escaped backslash is counted
                if ((ch = text.charAt(index)) == '\\') {
                    // A lone trailing backslash adds no width.
                    if (index + 1 >= length) {
                        continue;
                    }

                    ++index;
                    if ((ch = text.charAt(index)) != '\\') {
                        continue;
                    }
                }

                width += this.charWidth(ch);
            }

            return width;
        } else {
            return 0;
        }
    }

    /**
     * Full alpha gives the font color directly. Otherwise the base is backgroundColor when
     * backgroundParams[0] is 0, the existing pixel when it is 255, and an additive blend of the
     * pixel otherwise; a nonzero alpha then blends colorParams[1] and colorParams[2] over that
     * base.
     */
    private static int blendColor(int color, int[] colorParams, int backgroundColor, int[] backgroundParams, int pixel, int alpha) {
        int result;
        if (alpha == 255) {
            result = color;
        } else {
            if (backgroundParams[0] == 0) {
                result = backgroundColor;
            } else if (backgroundParams[0] == 255) {
                result = pixel;
            } else {
                result = PixelLayer.blendPixelAdditive(backgroundParams[0], backgroundParams[1], backgroundParams[2], pixel);
            }

            if (alpha != 0) {
                result = PixelLayer.blendPixel(alpha, colorParams[1], colorParams[2], result);
            }
        }

        return result;
    }
}
