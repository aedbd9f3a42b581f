package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Image;

/**
 * The player: stats, inventory and the walking entity on the map (one object, reached through
 * GameScreen.player() / GameScreen2.getPlayer()). getTile() for the tile,
 * getHp/getMp (and max), getExp, getLevelUpExp (exp needed for the next level), getGold,
 * getCrime, getLevel, getStrength/getDefense/getIntelligence, sex, tribe, name, cards (Card).
 */
public class PlayerData extends MapEntity {
    /** Walking state: target tile, moving, facing direction (1 down, 3 left, 5 up, 7 right). */
    public final Position motion = new Position();
    /** Pixels walked per frame. */
    public int speed = 4;
    public int sex;
    public int tribe;
    /** The pack: Card objects. */
    public Vector cards = new Vector();
    private int level = 1;
    private int hp;
    private int maxHp;
    private int mp;
    private int maxMp;
    private int strength;
    private int defense;
    private int intelligence;
    private int exp;
    private int levelUpExp;
    private int gold;
    private int crime;

    public PlayerData() {
        super(null, null);
        color = 0x40E040;
    }

    public int getLevel() { return level; }
    public void setLevel(int v) { level = v; }
    public int getHp() { return hp; }
    public void setHp(int v) { hp = v; }
    public int getMaxHp() { return maxHp; }
    public void setMaxHp(int v) { maxHp = v; }
    public int getMp() { return mp; }
    public void setMp(int v) { mp = v; }
    public int getMaxMp() { return maxMp; }
    public void setMaxMp(int v) { maxMp = v; }
    public int getStrength() { return strength; }
    public void setStrength(int v) { strength = v; }
    public int getDefense() { return defense; }
    public void setDefense(int v) { defense = v; }
    public int getIntelligence() { return intelligence; }
    public void setIntelligence(int v) { intelligence = v; }
    public int getExp() { return exp; }
    public void setExp(int v) { exp = v; }
    public int getLevelUpExp() { return levelUpExp; }
    public void setLevelUpExp(int v) { levelUpExp = v; }
    public int getGold() { return gold; }
    public void setGold(int v) { gold = v; }
    public int getCrime() { return crime; }
    public void setCrime(int v) { crime = v; }

    /** Position in the pack of the card with this id, or -1. */
    public int indexOfItem(int cardId) {
        for (int i = 0; i < cards.size(); i++) {
            if (((Card) cards.elementAt(i)).cardId == cardId) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Arrow keys: turn that way and, when the tile there is free, start a step onto it. A turn
     * that cannot step tells the view (step event 2), so the map can offer talk.
     */
    public void handleKeys(boolean[] keys) {
        if (motion.moving || view == null) {
            return;
        }
        int dir;
        int dc = 0;
        int dr = 0;
        if (keys[0]) {
            dir = 5;
            dr = -1;
        } else if (keys[1]) {
            dir = 1;
            dr = 1;
        } else if (keys[2]) {
            dir = 3;
            dc = -1;
        } else if (keys[3]) {
            dir = 7;
            dc = 1;
        } else {
            return;
        }
        boolean turned = motion.direction != dir;
        motion.direction = dir;
        facing = dir;
        if (view.isFree(col + dc, row + dr)) {
            motion.set(col + dc, row + dr);
            motion.moving = true;
        } else if (turned) {
            view.stepped(2);
        }
    }

    /** Walks toward the target tile; on arrival the tile is taken and step event 1 is sent. */
    public void update() {
        if (!motion.moving || motion.col < 0) {
            return;
        }
        int targetX = motion.col * LoadingView.TILE + (LoadingView.TILE - width) / 2;
        int targetY = (motion.row + 1) * LoadingView.TILE - height;
        mapX += clamp(targetX - mapX);
        mapY += clamp(targetY - mapY);
        if (mapX == targetX && mapY == targetY) {
            col = motion.col;
            row = motion.row;
            motion.stop();
            if (view != null) {
                view.stepped(1);
            }
        }
    }

    private int clamp(int d) {
        return d > speed ? speed : (d < -speed ? -speed : d);
    }


    /** Head-to-head battles won and lost (fields 144, 145). */
    public int wins;
    public int losses;
    /** Set while an experience boost is on: battles give a fifth more experience. */
    public boolean expBoost;
    /** The scene the player entered the game in (map group and scene id); a lost battle may send them back. */
    public int mapGroup;
    public int mapId;

    /** The card at this place in the pack (its slotId), or null. */
    public Card getCard(int index) {
        return index >= 0 && index < cards.size() ? (Card) cards.elementAt(index) : null;
    }
    /** Social switches (PK 1502, trade 4006, group chat 1504, card exchange 4516, voice 614), from 3007. */
    public boolean pkEnabled;
    public boolean tradeEnabled;
    public boolean groupChatEnabled;
    public boolean cardExchangeEnabled;
    public boolean voiceEnabled;
    /** The own card's note and whether the phone number is kept secret (1), sent as 4508. */
    public String note = "";
    public int phoneSecret;
    /** The player's rank (field 17 of 3007); at 2 or below the player lists offer no attack. */
    public int rank;
    /** The player's title (field 141: 3007, 1602) and guild name (field 140: 3007, 1601). */
    public String title;
    public String guild;
    /** Values the server sets: field 9 (852, 853, 1604), 10 (1604) and 109 (1603, 1604). */
    public int mode;
    public int food;
    public int music;

    public void setMode(int v) { mode = v; }
    public void setFood(int v) { food = v; }
    public void setMusic(int v) { music = v; }

    /** A copy of the pack's card with this card id (count included), or null. */
    public Card getItem(int cardId) {
        int i = indexOfItem(cardId);
        return i < 0 ? null : ((Card) cards.elementAt(i)).copy();
    }

    /** Adds card.count of the card: onto the stack with the same card id, else as a new stack. */
    public void addItem(Card card) {
        if (card == null) {
            return;
        }
        int i = indexOfItem(card.cardId);
        if (i < 0) {
            cards.addElement(card);
        } else {
            ((Card) cards.elementAt(i)).count += card.count;
        }
    }

    /** Changes the count of the stack with this card id by delta (nothing when there is none). */
    public void changeItemCount(int cardId, int delta) {
        int i = indexOfItem(cardId);
        if (i >= 0) {
            ((Card) cards.elementAt(i)).count += delta;
        }
    }

    /** Drops the stacks whose count reached 0 after the pack changed. */
    public void refreshLoad() {
        for (int i = cards.size() - 1; i >= 0; i--) {
            if (((Card) cards.elementAt(i)).count <= 0) {
                cards.removeElementAt(i);
            }
        }
        // Each card's slotId is its place in the pack.
        for (int i = 0; i < cards.size(); i++) {
            ((Card) cards.elementAt(i)).slotId = i;
        }
    }
    /** False when the record store could not be opened (no storage space): the start screen warns. */
    public boolean loaded = SettingsStore.getInstance().isOpen();
    // Values of the enter-game reply that only the own card shows.
    public int speedStat;
    public int luck;
    public int money;

    public void setSpeed(int v) { speedStat = v; }
    public void setLuck(int v) { luck = v; }

    /** The ids of the cards in the pack, sent with the enter-game request. */
    public int[] getCardIds() {
        int[] ids = new int[cards.size()];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = ((Card) cards.elementAt(i)).cardId;
        }
        return ids;
    }

    /** Sets the count of a held card; a card not held is left out. */
    public void setItemCount(int cardId, int count) {
        Card card = getItem(cardId);
        if (card != null) {
            card.count = count;
        }
    }
}
