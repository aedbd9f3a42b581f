package unnamed;

/**
 * The fighter on the left: a monster of the scene (its picture /monster/<imageId>.png), or in a
 * head-to-head battle the other player, drawn with the hero picture of their race. A fighter's
 * level stands for its speed in the turn order.
 */
public final class EnemyFighter extends Actor {

    public EnemyFighter(BattleScreen battle, EnemyStats stats) {
        super(battle, ImageLoader.loadImageCached("/monster/" + stats.imageId + ".png"));
        hp = stats.hp;
        maxHp = stats.hp;
        mana = stats.mana;
        speed = stats.level;
        element = stats.element;
    }

    /** The other player: race (kind), maximum and current hit points, and level. */
    public EnemyFighter(BattleScreen battle, int kind, int maxHp, int hp, int level) {
        super(battle, ImageLoader.loadImageCached("/role/hero" + kind * 2 + ".png"));
        this.maxHp = maxHp;
        this.hp = hp;
        this.speed = level;
    }
}
