package unnamed;

/**
 * Client-wide state the MessageDispatcher reads and writes: the mode (1 free on the map, so that
 * pushed notices, chats and challenges are shown; 2 while a challenge is being answered) and the
 * pending action whose window a pushed notice closes first (1 to 8, 0 none).
 */
public final class ClientState {
    public static int mode = 1;
    public static int pendingAction = 0;

    private ClientState() {
    }
}
