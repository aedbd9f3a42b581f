package unnamed;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The map info of the loaded scene: name, ids, entry tile, where a lost or fled battle sends the
 * player, the monster groups and the encounter table per terrain kind.
 *
 * A monster group is its name (getMonsterName), its stats (getMonsterGroup: level, hp, mp, attack,
 * defense, skillAttack, exp, gold, element, imageId, flags) and its actions (getMonsterActions:
 * Object[]{String name, int[]{type, isAttack, effectId, power, extra}}).
 */
public class ArchiveStore {
    public String name;
    public int mapId;
    public int mapSubId;
    public int mapType;
    public int entryCol;
    public int entryRow;
    /** Transfer after fleeing / after a defeat: -1 none, 1 this scene, 2 the player's map, 3 scene 101. */
    public int fleeTransfer = -1;
    public int defeatTransfer = -1;
    /** Steps walked before random encounters may start. */
    public int encounterSteps;
    private final Hashtable encounters = new Hashtable();
    private final Hashtable monsterNames = new Hashtable();
    private final Hashtable monsterStats = new Hashtable();
    private final Hashtable monsterActions = new Hashtable();

    /** Pairs (monster group, weight in percent) for the terrain kind, or null. */
    public int[] getEncounters(int terrain) {
        return (int[]) encounters.get(new Integer(terrain));
    }

    public void setEncounters(int terrain, int[] pairs) {
        encounters.put(new Integer(terrain), pairs);
    }

    public void addMonsterGroup(int id, String name, int[] stats, Vector actions) {
        Integer key = new Integer(id);
        monsterNames.put(key, name);
        monsterStats.put(key, stats);
        monsterActions.put(key, actions);
    }

    /** The group's stats, or null when the scene has no such group. */
    public int[] getMonsterGroup(int id) {
        return (int[]) monsterStats.get(new Integer(id));
    }

    public String getMonsterName(int id) {
        return (String) monsterNames.get(new Integer(id));
    }

    public Vector getMonsterActions(int id) {
        return (Vector) monsterActions.get(new Integer(id));
    }

    public void clear() {
        name = null;
        mapId = 0;
        mapSubId = 0;
        mapType = 0;
        entryCol = 0;
        entryRow = 0;
        fleeTransfer = -1;
        defeatTransfer = -1;
        encounterSteps = 0;
        encounters.clear();
        monsterNames.clear();
        monsterStats.clear();
        monsterActions.clear();
    }
}
