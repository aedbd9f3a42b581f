package unnamed;

/**
 * The fighter on the left: a monster of the scene (its picture /monster/<imageId>.png), or in a
 * head-to-head battle the other player, drawn with the hero picture of their race and sex (the
 * server decides that battle's turn order). A monster's level stands for its speed in the turn
 * order.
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

    /** The other player (1554): race (field 6), sex (21, as in 453), hit points (11) and maximum (16, as in 1004). */
    public EnemyFighter(BattleScreen battle, int race, int sex, int hp, int maxHp) {
        super(battle, ImageLoader.loadImageCached("/role/hero" + (race * 2 + sex) + ".png"));
        this.hp = hp;
        this.maxHp = maxHp;
    }
}
