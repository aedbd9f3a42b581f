package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Text sprite that floats upward over a target: the "miss" image, or a signed amount drawn with a
 * glyph font.
 */
public final class FloatingText extends Sprite {
    public static final int MISS_KIND = 1;
    public static final int DAMAGE_KIND = 2;
    public static final int HP_KIND = 3;
    public static final int MP_KIND = 4;
    public static final int HALF = 2;
    public static final int WIDTH = 8;
    public static final int HEIGHT = 18;
    public static final int RISE_LIMIT = 6;
    public static final int TICK_MOD = 2;
    private BattleScreen owner = null;
    private Image missImage = null;
    private NumberFont glyphFont = null;
    private int kind;
    private int amount;
    private int rise;
    private int ticks = 0;
    private char[] glyphChars = {'0','1','2','3','4','5','6','7','8','9','+','H','M'};
    private int[] glyphOffsets = {0,10,15,24,33,42,50,59,66,75,83,91,102};

    public FloatingText(BattleScreen battle, Actor target) {
        super(0, 0);
        this.owner = battle;
        kind = MISS_KIND;
        missImage = battle.getFightImage("miss.png", false);
        // Centres the image over target horizontally and puts its bottom edge on target.y, so it starts
        // just above the target.
        x = target.x + (target.width - missImage.getWidth()) / HALF;
        y = target.y - missImage.getHeight();
        width = missImage.getWidth();
        height = missImage.getHeight();
    }

    public FloatingText(BattleScreen battle, Actor target, int amount, int kind) {
        super(0, 0);
        this.owner = battle;
        // Width is the digit count plus one sign glyph, times WIDTH. For example, amount 150 gives
        // (3 + 1) * 8 = 32, so x = target.x + (target.width - 32) / 2.
        x = target.x + (target.width - (String.valueOf(amount).length() + 1) * WIDTH) / HALF;
        y = target.y - HEIGHT;
        this.amount = amount;
        this.kind = kind;
        // render clips to the sprite's box, so it spans the digits and up to two sign glyphs, each
        // at most WIDTH + 3 pixels wide in fontr.png and fontg.png.
        width = (String.valueOf(amount).length() + 2) * (WIDTH + 3);
        height = HEIGHT;
        if (kind == DAMAGE_KIND) {
            glyphFont = battle.timerFont;
            return;
        }
        // Any kind from HP_KIND up gets a font holding only digits, '+', 'H' and 'M'. glyphOffsets
        // needs one entry per glyphChars entry, so both arrays must stay the same length.
        if (kind >= HP_KIND) {
            glyphFont = new NumberFont(ImageLoader.loadImageCached("/fight/fontg.png"), glyphChars, glyphOffsets);
        }
    }

    // Rises one pixel every second frame and removes itself once it has risen RISE_LIMIT pixels.
    public final void render(Graphics g) {
        // rise reaches RISE_LIMIT on the 12th call. It grows by one at a time, so the equality
        // test below is always hit.
        ticks++;
        if (ticks % TICK_MOD == 0) {
            rise++;
        }
        // The clip moves with the text, so nothing is drawn outside the sprite's current box.
        g.setClip(x, y - rise, width, height);
        switch (kind) {
            case MISS_KIND:
                g.drawImage(missImage, x, y - rise, Graphics.TOP | Graphics.LEFT);
                break;
            case DAMAGE_KIND:
                glyphFont.drawText(new StringBuffer().append("-").append(amount).toString(), g, x, y - rise);
                break;
            case HP_KIND:
                glyphFont.drawText(new StringBuffer().append("+H").append(amount).toString(), g, x, y - rise);
                break;
            case MP_KIND:
                glyphFont.drawText(new StringBuffer().append("+M").append(amount).toString(), g, x, y - rise);
                break;
        }
        if (rise == RISE_LIMIT) {
            owner.removeSprite(this);
        }
    }
}
