package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The server dialogs a map script waits on. wait_response (7) sends its text with its code as
 * 660 and waits for 661, whose field 76 becomes the script result and whose text (field 160), if
 * any, is shown. trans_list (8) asks the talking NPC's destinations with 702 (field 76 the NPC
 * id); the reply 703 lists them (names in field 26, map ids in 25, scene ids in 90) and choosing
 * one asks for the transport. transport (9) asks for it at once: 704 carries the map and scene
 * (fields 79 and 30, with 0, 0 for the entry tile); a refusal 705 (field 177 zero) shows its
 * reason (field 178), and on success the server's 552 moves the player and closes this dialog.
 * Back closes; the script line is done when the dialog closes.
 */
public final class TransportDialog extends GameScreen {
    private GameMapScreen map;
    private String text;
    private int code;
    private int mapId;
    private int sceneId;
    private int[] mapIds;
    private int[] sceneIds;
    private CardMenu list;
    private Dialog2 textBox;
    private LoadingScreen waiting;

    /** wait_response */
    public TransportDialog(GameMapScreen map, String text, String code) {
        super(7);
        this.map = map;
        this.text = text;
        try {
            this.code = Integer.parseInt(code.trim());
        } catch (Exception e) {
            this.code = 0;
        }
    }

    /** trans_list */
    public TransportDialog(GameMapScreen map) {
        super(8);
        this.map = map;
    }

    /** transport */
    public TransportDialog(GameMapScreen map, int mapId, int sceneId) {
        super(9);
        this.map = map;
        this.mapId = mapId;
        this.sceneId = sceneId;
    }

    public void setupScreen() {
        if (type == 7) {
            Commands.scriptResult = 0;
            getConnection().send(PacketFactory.sendText(code, text));
            wait("请稍候");
        } else if (type == 8) {
            getConnection().send(PacketFactory.requestDestinations(map.targetObject == null ? 0 : map.targetObject.id));
            wait("读取中,请稍候");
        } else {
            requestTransport(mapId, sceneId);
        }
    }

    private void wait(String label) {
        waiting = new LoadingScreen(label, "取消", this);
        hub.push(waiting);
    }

    private void requestTransport(int mapId, int sceneId) {
        getConnection().send(PacketFactory.requestTransport(mapId, sceneId, 0, 0));
        wait("传送中,请稍候");
    }

    private void showText(String text) {
        textBox = new Dialog2(centeredRect(Commands.screenWidth - 32, Commands.screenHeight / 3), true, true);
        textBox.code = 30;
        textBox.setText(text);
        addMenu(textBox);
    }

    public void handleEvent(Event event) {
        switch (event.type) {
            case 21: {
                int index = list.selectedId();
                removeComponent(list);
                requestTransport(mapIds[index], sceneIds[index]);
                break;
            }
            case 23:
            case 30:
            case 33:
            case -100:
                close();
                break;
        }
    }

    public void handleMessage(ResourceTable packet) {
        int command = packet.readInt(1);
        if (command == 661 && type == 7) {
            if (waiting != null) {
                waiting.close();
            }
            Commands.scriptResult = packet.readIntOr(76, 0);
            String reply = packet.readString(160);
            if (reply == null || reply.trim().length() == 0) {
                close();
            } else {
                showText(reply);
            }
        } else if (command == 703 && type == 8 && list == null) {
            if (waiting != null) {
                waiting.close();
            }
            String[] names = packet.readStringArray(26);
            mapIds = packet.readIntArray(25);
            sceneIds = packet.readIntArray(90);
            int rowHeight = Font.getDefaultFont().getHeight() + 4;
            int count = names == null || mapIds == null || sceneIds == null ? 0 : Math.min(names.length, Math.min(mapIds.length, sceneIds.length));
            if (count == 0) {
                showText("这里没有可以去的地方");
                return;
            }
            list = new CardMenu(centeredRect(Commands.screenWidth - 32, Math.min(count, 6) * rowHeight + 6), null, 20);
            for (int i = 0; i < count; i++) {
                list.addItem(i, names[i]);
            }
            addMenu(list);
        } else if (command == 705 && packet.readInt(177) == 0) {
            if (waiting != null) {
                waiting.close();
            }
            String reason = packet.readString(178);
            showText(reason == null || reason.length() == 0 ? "无法传送" : reason);
        }
    }

    /** The script line that opened this dialog is done once it closes. */
    public void onHide() {
        if (waiting != null) {
            waiting.close();
        }
        map.completePendingScript();
    }
}
