package unnamed;

import java.util.Vector;

/**
 * A message over the map. 1000, 1001 and 1002 announce the message of kind 1, 3 and 4 that has
 * just arrived (the map answers SlotList's hasNewSystemMessage, hasKind3 and hasKind4 with them): the newest
 * stored entry of that kind, as the inbox shows it. 910 shows the notices waiting in the manager
 * (getMessages), one after another, taking each off the list as it is shown. Fire shows the next
 * one, back closes.
 */
public final class MessageScreen extends GameScreen {
    private static final int[] KINDS = {1, 3, 4};
    private Dialog2 box;

    public MessageScreen(int type) {
        super(type);
    }

    public void setupScreen() {
        box = new Dialog2(centeredRect(Commands.screenWidth - 16, Commands.screenHeight / 2), true, true);
        box.code = 10;
        addMenu(box);
        if (type >= 1000 && type <= 1002) {
            SlotList slots = SlotList.getInstance();
            for (int i = slots.size() - 1; i >= 0; i--) {
                CacheEntry entry = slots.get(i);
                if (entry != null && entry.kind == KINDS[type - 1000]) {
                    box.setText(entry.toString());
                    break;
                }
            }
        } else if (!showNext()) {
            close();
        }
    }

    /** Shows the next waiting notice; false when there is none. */
    private boolean showNext() {
        Vector notices = hub.getMessages();
        if (notices.isEmpty()) {
            return false;
        }
        box.setText(notices.elementAt(0).toString());
        notices.removeElementAt(0);
        return true;
    }

    public void handleEvent(Event event) {
        if (event.type == 10 && type == 910 && showNext()) {
            return;
        }
        if (event.type == 10 || event.type == 13) {
            close();
        }
    }
}
