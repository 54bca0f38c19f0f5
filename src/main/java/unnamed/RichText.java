package unnamed;

import java.io.UnsupportedEncodingException;

/**
 * Word-wrapped text component with alignment, inline escape codes and optional alternating texts.
 *
 * <p>Escape codes: \1 and \2 switch between the primary and the secondary font, \A restores the default text colour,
 * \B and the following letters select palette entry (letter - 'A') as text colour, \:X selects palette entry X as
 * background colour and \; clears the background colour.</p>
 *
 * <p>The lines are wrapped on every paint to the component width; painting is clipped to the component bounds.</p>
 */
public class RichText extends Component {

    private final IntList lineLengths = new IntList();
    private final IntList lineStarts = new IntList();
    private final IntList lineWidths = new IntList();
    public short          keyCode       = 0;
    // 1 = right, 2 = centred, anything else = left
    public byte           alignment   = 2;
    public int            colorIndex, focusColorIndex;
    public String[]       alternates  = null;
    private int           altCursor   = 0;
    private long          lastSwitchTime = 0;
    private String        text        = "";
    int                   fontId;
    private static final int[] bgColors = new int[3];  // shared scratch buffers
    private static final int[] fgColors = new int[3];

    public RichText() {}
    public RichText(String text, int fontId, int x, int y, int width, int height) {
        super(0, y, width, height);
        this.fontId = fontId;
        setText(text);
    }

    RichText(Packet packet) {
        super(packet);
        colorIndex = packet.readInt();
        fontId = packet.readInt();
        alignment = packet.readByte();
        keyCode = packet.readShort();
        int flags = packet.readByte();
        // Flag bit 8: a count byte follows, then that many strings; the first one is shown. These
        // reads must precede the focus colour of flag bit 2.
        if ((flags & 8) == 8) {
            alternates = new String[packet.readByte()];
            for (int i = 0; i < alternates.length; i++) alternates[i] = readString(packet);
            setText(alternates[0]);
        } else {
            setText(readString(packet));
        }
        if ((flags & 2) == 2) focusColorIndex = packet.readInt();
        else focusColorIndex = 0;
    }

    protected final void paint(PixelLayer layer, int baseX, int baseY, int[] palette,
                                int alpha, int inheritedFgArgb, int bgAbgr) {
        ScreenCache cache = getScreenCache();
        try {
            layer.intersectClip(originX + baseX, originY + baseY, width, height);
            drawBackground(layer, baseX, baseY, palette, alpha);
            drawImage(layer, baseX, baseY, alpha);
            if (text == null || text.equals("")) return;

            // Resolve fonts
            FontTable font1 = cache.getFont(fontId);
            if (font1 == null) return;
            // The secondary font is the next font id; the primary is used when it is absent.
            FontTable font2 = getScreenCache().getFont(fontId + 1);
            if (font2 == null) font2 = font1;

            // Wrapping is redone on every paint, so changes to text or width apply at once.
            prepareText(font1, font2);

            // the line height always comes from the primary font
            int lineHeight = font1.height;
            int fgArgb = inheritedFgArgb;
            // The component buffers are static and shared by all instances, so paint calls must
            // not overlap.
            PixelLayer.splitArgb(fgColors, fgArgb);
            PixelLayer.splitArgbPremultiplied(bgColors, bgAbgr);
            // Font and colours persist across lines: an escape affects the rest of the text, not
            // only its own line.
            FontTable activeFont = font1;
            int lineY = originY + baseY;
            int maxLines = lineLengths.size();

            for (int lineNo = 0; lineNo < maxLines && lineY < layer.getClipBottom(); lineY += lineHeight, lineNo++) {
                int lineLen = lineLengths.get(lineNo);
                if (lineLen <= 0) continue;
                try {
                    String line = text.substring(lineStarts.get(lineNo), lineStarts.get(lineNo) + lineLen);
                    // Right-to-left drawing starts at the right edge of the line's box.
                    int lineX = computeX(baseX, lineWidths.get(lineNo)) + (rightToLeft ? lineWidths.get(lineNo) : 0);

                    int ci = 0;
                    // Stops one character early so the code after a backslash is always inside the
                    // line. The last character is drawn by the loop below without escape handling.
                    while (ci < lineLen - 1) {
                        char ch = line.charAt(ci++);
                        // A doubled backslash draws a single backslash.
                        if (ch == '\\' && line.charAt(ci) == '\\') ci++;
                        else if (ch == '\\') {
                            char code = line.charAt(ci);
                            if (code == '2') { activeFont = font2; ci++; continue; }
                            if (code == '1') { activeFont = font1; ci++; continue; }
                            if (code == 'A') { fgArgb = inheritedFgArgb; PixelLayer.splitArgb(fgColors, fgArgb); ci++; continue; }
                            // Any code above 'A' selects a palette entry: 'C' picks palette[2]. An
                            // out-of-range entry is skipped but the code is still consumed.
                            if (code > 'A') { int idx = code - 'A'; if (idx < palette.length) { fgArgb = PixelLayer.applyAlpha(palette[idx], alpha); PixelLayer.splitArgb(fgColors, fgArgb); } ci++; continue; }
                            if (code == ';') { bgAbgr = 0; PixelLayer.splitArgbPremultiplied(bgColors, bgAbgr); ci++; continue; }
                            // Needs the colour letter inside the line: "\:C" sets the background
                            // to palette[2].
                            if (code == ':' && ci < lineLen - 1) { char bgCode = line.charAt(++ci); { int idx = bgCode - 'A'; if (idx < palette.length) { bgAbgr = PixelLayer.applyAlpha(palette[idx], alpha); PixelLayer.splitArgbPremultiplied(bgColors, bgAbgr); } } ci++; continue; }
                        }
                        if (lineY + activeFont.height >= layer.getClipTop())
                            lineX += activeFont.drawChar(layer, lineX, lineY, ch, fgArgb, fgColors, bgAbgr, bgColors, rightToLeft);
                    }
                    while (ci < lineLen) {
                        char ch = line.charAt(ci++);
                        lineX += activeFont.drawChar(layer, lineX, lineY, ch, fgArgb, fgColors, bgAbgr, bgColors, rightToLeft);
                    }
                } catch (Exception exc) {
                    getErrorReporter().reportError((short) 64, "exception in paintText", exc);
                    exc.printStackTrace();
                }
            }
        } catch (Exception e) {
            getErrorReporter().reportError((short) 61, null, e);
        }
    }

    // word wrap: fills the line start, width and length lists
    private void prepareText(FontTable normal, FontTable highlight) {
        String src = text;
        // Six pixels are reserved to match the 3-pixel inset used by computeX.
        int maxW = width - 6, rem = maxW;
        lineStarts.clear(); lineLengths.clear(); lineWidths.clear();
        FontTable font = normal;
        if (src == null) return;
        char[] chars = src.toCharArray();
        int ln = chars.length;
        // fx: width of the current line, ox: start of the current line, ix: last break position
        int fx = 0, ox = 0, ix = -1, breakW = 0, breakCharW = 0, keepBreakChar = 0;
        for (int i = 0; i < ln; i++) {
            char ch = chars[i];
            boolean escaped = false;
            // An escape pair takes no width. After "\:" the colour letter is skipped as well.
            if (ch == '\\' && i + 1 < ln) { ch = chars[++i]; escaped = ch != '\\'; }
            if (escaped) {
                if (ch == '2') font = highlight;
                else if (ch == '1') font = normal;
                else if (ch == ':') i++;
            } else if (ch == '\n') {
                // The newline itself is excluded from the line's length.
                lineStarts.add(ox); lineWidths.add(fx); lineLengths.add(i - ox);
                fx = 0; ox = i + 1; ix = -1; rem = maxW;
            } else {
                fx += font.charWidth(ch);
                // line-break opportunity detection
                boolean breakable = false, blank = false, deferred = false;
                switch (ch) {
                    case '\t': case ' ': breakable = true; blank = true; break;
                    case ',': case '.':
                        // A comma or full stop that overflows is not used as this line's break
                        // point. It becomes a break opportunity on the next line instead.
                        if (fx > rem && i > 0) deferred = true;
                        // falls through
                    case '-':
                        // keep numbers intact
                        if (i + 1 < chars.length) {
                            char next = chars[i + 1];
                            char prev = ' ';
                            if (i > 0) prev = chars[i - 1];
                            // A '-', ',' or '.' between two digits is not a break point, so
                            // "1,000" and "3.14" stay together.
                            if (next < '0' || next > '9' || prev < '0' || prev > '9')
                                breakable = true;
                        }
                        break;
                    case '/': case ';': breakable = true; break;
                    default: break;
                }
                if (breakable && !deferred) {
                    ix = i; breakW = fx;
                    // A blank break character is dropped from the line. Other break characters
                    // stay at the line end.
                    if (blank) { keepBreakChar = 0; breakCharW = font.charWidth(ch); }
                    else { keepBreakChar = 1; breakCharW = 0; }
                }
                // line wrap if exceeding width
                if (fx > rem && i > 0) {
                    // When the break character itself overflows, a blank is dropped. Any other
                    // break character is re-read as the first character of the next line.
                    if (breakable && !deferred) { lineStarts.add(ox); lineWidths.add(fx - font.charWidth(ch)); lineLengths.add(i - ox); fx = 0; ox = i + 1 - keepBreakChar; i -= keepBreakChar; }
                    else if (ix == -1) { lineStarts.add(ox); lineWidths.add(fx - font.charWidth(ch)); lineLengths.add(i - ox); fx = 0; ox = i; i--; }
                    else { lineStarts.add(ox); lineWidths.add(breakW - breakCharW); lineLengths.add(ix - ox + keepBreakChar); fx -= breakW; ox = ix + 1; ix = -1; }
                    rem = maxW;
                }
                if (breakable && deferred) {
                    ix = i; breakW = fx;
                    if (blank) { keepBreakChar = 0; breakCharW = font.charWidth(ch); }
                    else { keepBreakChar = 1; breakCharW = 0; }
                }
            }
        }
        // Text ending in a newline adds no trailing empty line.
        if (fx > 0) { lineStarts.add(ox); lineWidths.add(fx); lineLengths.add(ln - ox); }
    }

    // 1 = right, 2 = centred, otherwise left
    protected final int computeX(int parentX, int lineWidth) {
        switch (alignment) {
            case 1:  return originX + parentX + width - lineWidth - 3;
            case 2:  return originX + parentX + (width - lineWidth) / 2;
            default: return originX + parentX + 3;
        }
    }

    // cycles through the alternate texts
    void tick() {
        if (alternates == null) return;
        long now = System.currentTimeMillis();
        // Texts switch at most every 800 ms, and only when tick is called.
        if (now - lastSwitchTime <= 800) return;
        lastSwitchTime = now;
        altCursor = (altCursor + 1) % alternates.length;
        setText(alternates[altCursor]);
        parent.repaintArea(originX, originY, width, height);
    }

    public final String getText() { return text; }
    public final void setText(String newText) { this.text = newText; }

    protected static String readString(Packet packet) {
        try { return packet.readStringWithCharset("UTF-8"); }
        catch (UnsupportedEncodingException exc) { getErrorReporter().reportError((short) 60, null, exc); return ""; }
    }

    final int stringWidth(String s) { return getScreenCache().getFont(fontId).stringWidth(s); }

    void renderAt(PixelLayer layer, int baseX, int baseY, int[] palette, int alpha) {
        // Index 0 means "no focus colour", so palette entry 0 cannot serve as one.
        int fgPaletteIndex = (isFocused() && focusColorIndex != 0) ? focusColorIndex : colorIndex;
        int fgArgb = PixelLayer.applyAlpha(palette[fgPaletteIndex], alpha);
        // Starts with no background colour; the "\:" escape sets one.
        paint(layer, baseX, baseY, palette, alpha, fgArgb, 0);
    }
}
