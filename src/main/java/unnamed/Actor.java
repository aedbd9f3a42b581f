package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A fighter on the battle field: its picture standing on a shadow, its hit points and mana, the
 * cards (or monster actions) queued for this round, and the statuses on it (1 boost, 2 defence up,
 * 3 guard, 4 poison, 5 stun, 6 pierced) with the values they carry.
 */
public abstract class Actor extends Sprite {
    protected BattleScreen battle;
    protected Image image;
    public Vector cards = new Vector();
    public Vector statuses = new Vector();
    protected int hp;
    protected int maxHp;
    protected int mana;
    protected int speed;
    public int element;
    public int attackBonus;
    public int defenseBonus;
    public int boostValue;
    public int guardValue;
    public int stunTurns;
    public int poisonTurns;
    public int poisonDamage;
    /** Seconds the fighter took to choose this round's cards. */
    public int thinkTime;

    public Actor(BattleScreen battle, Image image) {
        super(24, 32);
        this.battle = battle;
        this.image = image;
        if (image != null) {
            width = image.getWidth();
            height = image.getHeight();
        }
    }

    public int getHp() {
        return hp;
    }

    public void setHp(int hp) {
        this.hp = hp;
    }

    public void addHp(int amount) {
        hp += amount;
    }

    public int getMaxHp() {
        return maxHp;
    }

    public int getMana() {
        return mana;
    }

    public void setMana(int mana) {
        this.mana = mana;
    }

    public void addMana(int amount) {
        mana += amount;
    }

    public int getSpeed() {
        return speed;
    }

    /** The fighter standing on its shadow, moved with the field when it shakes. */
    public void render(Graphics g) {
        int drawX = x + battle.shakeX;
        int drawY = y + battle.shakeY;
        g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        if (battle.shadowImage != null) {
            g.drawImage(battle.shadowImage, drawX + width / 2, drawY + height + 2, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (image != null) {
            g.drawImage(image, drawX, drawY, Graphics.TOP | Graphics.LEFT);
        } else {
            g.setColor(Draw.HIGHLIGHT);
            g.fillRect(drawX, drawY, width, height);
        }
    }
}
