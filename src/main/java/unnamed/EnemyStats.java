package unnamed;

import java.util.Vector;

/**
 * A monster met in battle, read from its group in the scene's map info: name, level, hit points,
 * attack, defence, skill attack, the experience it gives, its element, picture and action flags
 * (strategy bits 1, 2, 4 and action cap bits 8, 16, 32), and its actions.
 */
public final class EnemyStats {
    public String name;
    public int level;
    public int hp;
    public int mana;
    public int attack;
    public int defense;
    public int skillAttack;
    public int exp;
    public int gold;
    public int element;
    public int imageId;
    public int flags;
    public EnemyAction[] actions;

    /** Group stats are {level, hp, mp, attack, defense, skillAttack, exp, gold, element, imageId, flags}. */
    public EnemyStats(ArchiveStore mapInfo, int groupId) {
        name = mapInfo.getMonsterName(groupId);
        int[] stats = mapInfo.getMonsterGroup(groupId);
        level = stats[0];
        hp = stats[1];
        mana = stats[2];
        attack = stats[3];
        defense = stats[4];
        skillAttack = stats[5];
        exp = stats[6];
        gold = stats[7];
        element = stats[8];
        imageId = stats[9];
        flags = stats[10];
        Vector list = mapInfo.getMonsterActions(groupId);
        actions = new EnemyAction[list == null ? 0 : list.size()];
        for (int i = 0; i < actions.length; i++) {
            Object[] action = (Object[]) list.elementAt(i);
            actions[i] = new EnemyAction((String) action[0], (int[]) action[1]);
        }
    }
}
