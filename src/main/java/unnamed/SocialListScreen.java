/*
 * Lists the names of the MapMember entities on the current map and opens a PlayerMenuScreen for
 * the one chosen. setupScreen copies the names from the loading view's entity vector and gives
 * each list item its index in names as its id. When none are found it shows only a one-line dialog
 * and builds no list. handleEvent pushes the player menu on 21 and closes on 10, 13 or 23.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The other players on this map (100): those the map shows (MapMember, from 551). Choosing one
 * asks for that player's details (PlayerMenuScreen 309). Back closes.
 */
public final class SocialListScreen extends GameScreen {
    private CardMenu list;
    /**
     * Same order as the list item ids, so selectedId indexes it directly.
     */
    private Vector names = new Vector();

    public SocialListScreen(int type) {
        super(type);
    }

    public void setupScreen() {
        Vector labels = new Vector();
        Vector entities = getLoadingView().objects.entities;
        // Holds the vector's lock so its size and elements stay consistent across the loop for
        // code that locks it too.
        synchronized (entities) {
            for (int i = 0; i < entities.size(); i++) {
                if (entities.elementAt(i) instanceof MapMember) {
                    MapMember member = (MapMember) entities.elementAt(i);
                    names.addElement(member.name);
                    labels.addElement(member.name);
                }
            }
        }
        if (names.isEmpty()) {
            Dialog2 box = new Dialog2(centeredRect(Commands.screenWidth - 32, 60), true, true);
            // Code 10 is one of the event types that handleEvent answers by closing.
            box.code = 10;
            box.setText("这里只有你一个人。");
            addMenu(box);
            return;
        }
        // The list starts below the title drawn by drawBackground, one font line plus 6 px from
        // the top.
        int top = Font.getDefaultFont().getHeight() + 6;
        list = new CardMenu(new Rect(4, top, Commands.screenWidth - 8, Commands.screenHeight - top - 4), null, 20);
        list.wrap = false;
        for (int i = 0; i < labels.size(); i++) {
            list.addItem(i, (String) labels.elementAt(i));
        }
        addMenu(list);
    }

    public void paint(Graphics g) {
        drawBackground(g, "同场玩家");
        super.paint(g);
    }

    public void handleEvent(Event event) {
        if (event.type == 21) {
            hub.push(new PlayerMenuScreen(309, (String) names.elementAt(list.selectedId())));
        } else if (event.type == 10 || event.type == 13 || event.type == 23) {
            close();
        }
    }
}
