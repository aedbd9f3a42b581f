package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The stored messages (SlotList) as a list to read: 303 all of them (the inbox the menu opens
 * when one is unread), 501 the system messages (kind 1), 304 the others that name a target
 * (kinds 3 and 4). An unread message is marked with *; choosing one shows it and counts it as
 * read. Back returns to the list, and from the list closes.
 */
public final class TaskScreen extends GameScreen {
    private CardMenu list;
    private Dialog2 textBox;

    public TaskScreen(int type) {
        super(type);
    }

    private String title() {
        return type == 501 ? "系统信息" : type == 304 ? "其它信息" : "收件箱";
    }

    private boolean shows(CacheEntry entry) {
        if (type == 501) {
            return entry.kind == 1;
        } else if (type == 304) {
            return entry.kind == 3 || entry.kind == 4;
        }
        return true;
    }

    public void setupScreen() {
        int top = Font.getDefaultFont().getHeight() + 6;
        list = new CardMenu(new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4), null, 20);
        list.wrap = false;
        SlotList slots = SlotList.getInstance();
        for (int i = slots.size() - 1; i >= 0; i--) {
            CacheEntry entry = slots.get(i);
            if (entry != null && shows(entry)) {
                list.addItem(entry.id, (entry.read ? "" : "*") + entry.name);
            }
        }
        if (list.ids.isEmpty()) {
            textBox = new Dialog2(centeredRect(Commands.screenWidth - 32, 60), true, true);
            textBox.code = 40;
            textBox.setText("没有信息");
            addMenu(textBox);
        } else {
            addMenu(list);
        }
    }

    public void paint(Graphics g) {
        drawBackground(g, title());
        super.paint(g);
    }

    public void handleEvent(Event event) {
        switch (event.type) {
            case 21: {
                CacheEntry entry = SlotList.getInstance().acquire(list.selectedId());
                if (entry == null) {
                    return;
                }
                entry.read = true;
                list.labels.setElementAt(entry.name, list.cursor);
                textBox = new Dialog2(new Rect(list.x, list.y, list.width, list.height), true, true);
                textBox.code = 30;
                textBox.setText(entry.toString());
                addMenu(textBox);
                break;
            }
            case 30:
            case 33:
                removeComponent(textBox);
                break;
            case 23:
            case 40:
            case 43:
                close();
                break;
        }
    }
}
