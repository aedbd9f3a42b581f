package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * One card's (or monster action's) animation on the battle field, shown as a widget of the battle
 * screen while the round resolves. Effects play one after another in the order they were added.
 * The picture is /fight/ef<id>.png, frames of its height side by side. Ids 19 (defence up),
 * 20 (restore) and 21 (other buffs) play on the acting fighter, 22 on the opponent (a status that
 * took or, when it failed, a miss); every other id is an attack on the opponent, which at its
 * middle frame deals the battle's pendingDamage (none when it is -1).
 */
public final class Effect extends ActiveScreen {
    private static final int TICKS_PER_FRAME = 2;
    private static final int MIN_FRAMES = 4;
    private BattleScreen battle;
    private int id;
    private int element;
    private boolean success = true;
    private Actor attacker;
    private Actor target;
    private Image image;
    private int frames;
    private int tick = 0;
    private int shakeTicks = 0;

    public Effect(BattleScreen battle, int id) {
        this(battle, id, 0);
    }

    public Effect(BattleScreen battle, int id, boolean success) {
        this(battle, id, 0);
        this.success = success;
    }

    public Effect(BattleScreen battle, int id, int element) {
        super(null);
        this.focusable = false;
        this.battle = battle;
        this.id = id;
        this.element = element;
        attacker = battle.getCurrentActor();
        Actor opponent = battle.getOpponentActor();
        target = id >= 19 && id <= 21 ? attacker : opponent;
        // The pictures face the enemy; the enemy's attacks use the mirrored picture.
        image = battle.getFightImage("ef" + id + ".png", attacker != null && attacker == battle.enemyFighter);
        frames = image != null && image.getHeight() > 0 ? Math.max(1, image.getWidth() / image.getHeight()) : 1;
        frames = Math.max(frames, MIN_FRAMES);
    }

    private boolean isAttack() {
        return id < 19 || id > 22;
    }

    public boolean handleKeys(boolean[] keys) {
        return false;
    }

    public void paint(Graphics g) {
        if (target == null) {
            owner.removeComponent(this);
            return;
        }
        if (!isFirstEffect()) {
            return;
        }
        int frame = tick / TICKS_PER_FRAME;
        if (tick == 0 && id == 22 && !success) {
            battle.addSprite(new FloatingText(battle, target));
        }
        if (isAttack() && tick == frames * TICKS_PER_FRAME / 2) {
            hit();
        }
        g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        int centerX = target.x + target.width / 2;
        int centerY = target.y + target.height / 2;
        if (element > 0 && battle.auraSprite != null) {
            // aura.png holds one frame per element (1 to 5), side by side.
            int auraWidth = battle.auraSprite.getWidth() / 5;
            g.clipRect(centerX - auraWidth / 2, target.y + target.height - battle.auraSprite.getHeight() / 2,
                    auraWidth, battle.auraSprite.getHeight());
            g.drawImage(battle.auraSprite, centerX - auraWidth / 2 - (element - 1) * auraWidth,
                    target.y + target.height - battle.auraSprite.getHeight() / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        }
        if (image != null) {
            int size = image.getHeight();
            int shown = frame % Math.max(1, image.getWidth() / Math.max(1, size));
            g.clipRect(centerX - size / 2, centerY - size / 2, size, size);
            g.drawImage(image, centerX - size / 2 - shown * size, centerY - size / 2, Graphics.TOP | Graphics.LEFT);
            g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
        }
        if (shakeTicks > 0) {
            shakeTicks--;
            battle.shakeX = shakeTicks % 2 == 0 ? 2 : -2;
            battle.shakeY = shakeTicks % 2 == 0 ? -1 : 1;
        } else {
            battle.shakeX = 0;
            battle.shakeY = 0;
        }
        tick++;
        if (tick >= frames * TICKS_PER_FRAME && shakeTicks == 0) {
            battle.shakeX = 0;
            battle.shakeY = 0;
            owner.removeComponent(this);
        }
    }

    /**
     * Deals the pending hit to the target. In monster battles a guarded target (status 3) evades
     * with guardValue percent, and a boosted attacker (status 1) adds boostValue percent; in
     * head-to-head battles the server's damage is dealt as it is.
     */
    private void hit() {
        int damage = battle.pendingDamage;
        battle.pendingDamage = -1;
        if (damage < 0) {
            return;
        }
        if (battle.battleMode == 1) {
            if (target.statuses.contains(new Integer(3)) && battle.randomInt(100) < target.guardValue) {
                battle.addSprite(new FloatingText(battle, target));
                return;
            }
            if (attacker != null && attacker.statuses.contains(new Integer(1))) {
                damage += damage * attacker.boostValue / 100;
            }
        }
        target.addHp(-damage);
        if (target.getHp() < 0) {
            target.setHp(0);
        }
        battle.addSprite(new FloatingText(battle, target, damage, FloatingText.DAMAGE_KIND));
        shakeTicks = 6;
    }

    private boolean isFirstEffect() {
        Vector widgets = owner.widgets;
        for (int i = 0; i < widgets.size(); i++) {
            if (widgets.elementAt(i) instanceof Effect) {
                return widgets.elementAt(i) == this;
            }
        }
        return false;
    }
}
