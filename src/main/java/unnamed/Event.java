package unnamed;

/**
 * What a widget or dialog sends to the screen that owns it: the type says what happened, data is
 * the widget itself or what it carries.
 */
public final class Event {
    public int type;
    public int value;
    public Object data;

    public Event(int type, int value, Object data) {
        this.type = type;
        this.value = value;
        this.data = data;
    }
}
