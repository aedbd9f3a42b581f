package unnamed;

/**
 * A step event the map view sends to its listener (GameMapScreen.onStepEvent): type 1 when the
 * player has finished a step onto a new tile, type 2 when the player turned to face a tile
 * without moving.
 */
public class GameEvent {
    public int type;

    public GameEvent(int type) {
        this.type = type;
    }
}
