package unnamed;

/**
 * One thing a monster can do in a round, from its group in the map info: type 1 plain attack,
 * 2 strong attack, 3 skill attack, 4 defence up, 5 poison, 6 boost, 7 stun, 8 pierce; power is
 * the bonus or the chance in percent, extra the poison damage or the stun turns.
 */
public final class EnemyAction {
    public String name;
    public int type;
    public boolean isAttack;
    public int effectId;
    public int power;
    public int extra;

    /** values: {type, isAttack (1 or 0), effectId, power, extra}. */
    public EnemyAction(String name, int[] values) {
        this.name = name;
        type = values[0];
        isAttack = values[1] != 0;
        effectId = values[2];
        power = values[3];
        extra = values[4];
    }
}
