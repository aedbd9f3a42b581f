package unnamed;

/**
 * The player's fighter on the right, drawn with the hero picture of the player's race and sex.
 * It starts with the player's hit points and mana; the battle writes them back when it ends.
 */
public final class PlayerFighter extends Actor {

    public PlayerFighter(BattleScreen battle) {
        super(battle, ImageLoader.loadImageCached("/role/hero" + (battle.player().tribe * 2 + battle.player().sex) + ".png"));
        PlayerData player = battle.player();
        hp = player.getHp();
        maxHp = player.getMaxHp();
        mana = player.getMp();
        speed = player.getLevel();
    }
}
