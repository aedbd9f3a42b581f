package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A bitmap font of a few glyphs laid side by side in one image: glyph i starts at offsets[i] and
 * ends where the next starts (the last one at the image's right edge).
 */
public final class NumberFont {
    private Image image;
    private char[] chars;
    private int[] offsets;

    public NumberFont(Image image, char[] chars, int[] offsets) {
        this.image = image;
        this.chars = chars;
        this.offsets = offsets;
    }

    /** Draws text with its top left corner at x, y; characters the font lacks are skipped. */
    public void drawText(String text, Graphics g, int x, int y) {
        if (image == null || text == null) {
            return;
        }
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipW = g.getClipWidth();
        int clipH = g.getClipHeight();
        int height = image.getHeight();
        for (int i = 0; i < text.length(); i++) {
            int glyph = indexOf(text.charAt(i));
            if (glyph < 0) {
                continue;
            }
            int width = (glyph + 1 < offsets.length ? offsets[glyph + 1] : image.getWidth()) - offsets[glyph];
            g.setClip(clipX, clipY, clipW, clipH);
            g.clipRect(x, y, width, height);
            g.drawImage(image, x - offsets[glyph], y, Graphics.TOP | Graphics.LEFT);
            x += width;
        }
        g.setClip(clipX, clipY, clipW, clipH);
    }

    private int indexOf(char c) {
        for (int i = 0; i < chars.length; i++) {
            if (chars[i] == c) {
                return i;
            }
        }
        return -1;
    }
}
