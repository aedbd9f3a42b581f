package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Drawing helpers shared by the screens and widgets. */
public final class Draw {
    public static final int BACKGROUND = 0x10284A;
    public static final int PANEL = 0x1E4C7A;
    public static final int BORDER = 0xE8D9A0;
    public static final int TEXT = 0xFFFFFF;
    public static final int HIGHLIGHT = 0xF0A030;
    /**
     * A card from its bytes (big-endian): u16 cardId, u8 kind, UTF name (u16 length + UTF-8),
     * u16 count, u8 requiredLevel, u8 consumable, u16 flags, u8 effectId, u8 element, u16 manaCost,
     * u16 hpRestore, u16 manaRestore, u16 attackBonus, u16 magicBonus, u16 defenseBonus,
     * u8 stunChance, u8 stunTurns, u8 poisonChance, u16 poisonDamage, u16 boostValue,
     * u16 guardValue, u8 pierceChance, UTF description, u16 price. Bytes that end early leave the
     * rest as they were.
     */
    public static Card decodeCard(byte[] data) {
        Card card = new Card();
        java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(data));
        try {
            card.cardId = in.readUnsignedShort();
            card.kind = in.readUnsignedByte();
            card.name = in.readUTF();
            card.count = in.readUnsignedShort();
            card.requiredLevel = in.readUnsignedByte();
            card.consumable = in.readUnsignedByte();
            card.flags = in.readUnsignedShort();
            card.effectId = in.readUnsignedByte();
            card.element = in.readUnsignedByte();
            card.manaCost = in.readUnsignedShort();
            card.hpRestore = in.readUnsignedShort();
            card.manaRestore = in.readUnsignedShort();
            card.attackBonus = in.readUnsignedShort();
            card.magicBonus = in.readUnsignedShort();
            card.defenseBonus = in.readUnsignedShort();
            card.stunChance = in.readUnsignedByte();
            card.stunTurns = in.readUnsignedByte();
            card.poisonChance = in.readUnsignedByte();
            card.poisonDamage = in.readUnsignedShort();
            card.boostValue = in.readUnsignedShort();
            card.guardValue = in.readUnsignedShort();
            card.pierceChance = in.readUnsignedByte();
            card.description = in.readUTF();
            card.price = in.readUnsignedShort();
        } catch (java.io.IOException e) {
            // A short record keeps what it had.
        }
        return card;
    }

    private Draw() {
    }

    public static int rgb(int r, int g, int b) {
        return (r & 0xFF) << 16 | (g & 0xFF) << 8 | b & 0xFF;
    }

    /** A filled panel with a two-pixel border. */
    public static void drawPanel(Graphics g, Rect r) {
        drawPanel(g, r.x, r.y, r.width, r.height, null);
    }

    /** A panel in a style {background, border, text}; null is the default style. */
    public static void drawPanel(Graphics g, int x, int y, int width, int height, int[] style) {
        g.setColor(style != null && style.length > 0 ? style[0] : PANEL);
        g.fillRect(x, y, width, height);
        g.setColor(style != null && style.length > 1 ? style[1] : BORDER);
        g.drawRect(x, y, width - 1, height - 1);
        g.drawRect(x + 1, y + 1, width - 3, height - 3);
    }

    /** The border of a panel, without filling it. */
    public static void drawFrame(Graphics g, Rect r) {
        g.setColor(BORDER);
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
        g.drawRect(r.x + 1, r.y + 1, r.width - 3, r.height - 3);
    }

    /** A bar of the given width filled to percent. */
    public static void drawProgressBar(Graphics g, int x, int y, int width, int percent) {
        if (percent < 0) {
            percent = 0;
        } else if (percent > 100) {
            percent = 100;
        }
        g.setColor(BORDER);
        g.drawRect(x, y, width, 6);
        g.setColor(HIGHLIGHT);
        g.fillRect(x + 1, y + 1, (width - 1) * percent / 100, 5);
    }

    /** Text with a one-pixel outline. */
    public static void drawText(Graphics g, String text, int x, int y, int color, int outline) {
        if (text == null) {
            return;
        }
        g.setColor(outline);
        g.drawString(text, x - 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x + 1, y, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y - 1, Graphics.TOP | Graphics.LEFT);
        g.drawString(text, x, y + 1, Graphics.TOP | Graphics.LEFT);
        g.setColor(color);
        g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** A label on a small panel. */
    public static void drawLabel(Graphics g, String text, int x, int y) {
        Font font = g.getFont();
        int width = font.stringWidth(text) + 8;
        // The label shows whatever clip the caller left; that clip is set again after it.
        int clipX = g.getClipX(), clipY = g.getClipY(), clipWidth = g.getClipWidth(), clipHeight = g.getClipHeight();
        g.setClip(x, y, width, font.getHeight() + 4);
        drawPanel(g, x, y, width, font.getHeight() + 4, null);
        g.setColor(TEXT);
        g.drawString(text, x + 4, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /** Splits text into lines that fit the width, breaking at newlines too. */
    public static java.util.Vector wrap(String text, Font font, int width) {
        java.util.Vector lines = new java.util.Vector();
        if (text == null) {
            return lines;
        }
        StringBuffer line = new StringBuffer();
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\n') {
                lines.addElement(line.toString());
                line.setLength(0);
                continue;
            }
            if (line.length() > 0 && font.stringWidth(line.toString() + c) > width) {
                lines.addElement(line.toString());
                line.setLength(0);
            }
            line.append(c);
        }
        if (line.length() > 0) {
            lines.addElement(line.toString());
        }
        return lines;
    }
}
