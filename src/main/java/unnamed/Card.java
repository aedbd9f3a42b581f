package unnamed;

/**
 * A card: one inventory entry (an item stack) and, for battle cards (kind 2 and 3), what using it
 * does. Draw.decodeCard builds one from the server's bytes; slotId is its place in the player's
 * inventory (below 100; the battle's bare-hand and escape cards use 101 and 102).
 */
public final class Card {
    public int cardId;
    public int slotId;
    public String name;
    public int kind;
    public int count;
    public int requiredLevel;
    /** 1 when using the card spends one of the stack. */
    public int consumable;
    /** What the card does: 0 plain attack, bits 1 restore, 2 buff/attack, 4 stun, 8 cure, 16 boost,
     * 32 guard, 64 poison, 128 flee, 256 double experience, 512 pierce. */
    public int flags;
    public int effectId;
    public int element;
    public int manaCost;
    public int hpRestore;
    public int manaRestore;
    public int attackBonus;
    public int magicBonus;
    public int defenseBonus;
    public int stunChance;
    public int stunTurns;
    public int poisonChance;
    public int poisonDamage;
    public int boostValue;
    public int guardValue;
    public int pierceChance;
    /** The damage this card dealt in a head-to-head round, as the server sent it. */
    public int damage;

    /** A copy carrying the same values, for writing one round's outcome into it. */
    public Card copy() {
        Card c = new Card();
        c.cardId = cardId;
        c.slotId = slotId;
        c.name = name;
        c.kind = kind;
        c.count = count;
        c.requiredLevel = requiredLevel;
        c.consumable = consumable;
        c.flags = flags;
        c.effectId = effectId;
        c.element = element;
        c.manaCost = manaCost;
        c.hpRestore = hpRestore;
        c.manaRestore = manaRestore;
        c.attackBonus = attackBonus;
        c.magicBonus = magicBonus;
        c.defenseBonus = defenseBonus;
        c.stunChance = stunChance;
        c.stunTurns = stunTurns;
        c.poisonChance = poisonChance;
        c.poisonDamage = poisonDamage;
        c.boostValue = boostValue;
        c.guardValue = guardValue;
        c.pierceChance = pierceChance;
        c.damage = damage;
        return c;
    }
    /** The card's text and its shop price (the warehouse shows a quarter of it). */
    public String description = "";
    public int price;
}
