package unnamed;

import java.util.Vector;

/**
 * A message over the map. 1000, 1001 and 1002 are the three guide notices the connection raises
 * for a new player (firstNotice, secondNotice, thirdNotice); 910 shows the notices waiting in the
 * manager (getMessages), one after another, taking each off the list as it is shown. Fire
 * shows the next one, back closes.
 */
public final class MessageScreen extends GameScreen {
    private static final String[] GUIDES = {
        "欢迎来到三界!\n用方向键行走,走到人物面前按确定键可以交谈。",
        "按左软键打开菜单,可以查看名片、好友、信息和系统设置。",
        "野外会遇到妖怪,战斗中可以快攻、使用卡片或逃跑。胜利可以得到经验和银子。",
    };
    private Dialog2 box;

    public MessageScreen(int type) {
        super(type);
    }

    public void setupScreen() {
        box = new Dialog2(centeredRect(Commands.screenWidth - 16, Commands.screenHeight / 2), true, true);
        box.code = 10;
        addMenu(box);
        if (type >= 1000 && type <= 1002) {
            box.setText(GUIDES[type - 1000]);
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
