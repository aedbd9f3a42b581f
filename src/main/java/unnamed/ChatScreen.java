package unnamed;

/*
 * The messages with one friend (id 801), opened from a friend's card in the friend list: asks the
 * server for them (4504 with the friend's name), shows the reply (4505, text in field 197) in a
 * text box; fire writes to the friend (the message form 310), back closes.
 */
public final class ChatScreen extends GameScreen {
    private final String friendName;
    private LoadingScreen waitDialog = null;
    private Dialog2 textView = null;

    public ChatScreen(int type, String friendName) {
        super(type);
        this.friendName = friendName;
    }

    public final void setupScreen() {
        waitDialog = new LoadingScreen("读取中,请稍候", "取消", this);
        hub.push(waitDialog);
        getConnection().send(PacketFactory.requestChatWith(friendName));
    }

    public final void handleEvent(Event event) {
        if (event.type == -100 || event.type == 13) {
            // The wait cancelled, or back on the text
            hub.closeScreen(this, true);
        } else if (event.type == 10) {
            hub.closeScreen(this, true);
            hub.push(new PlayerMenuScreen(310, friendName));
        }
    }

    public final void handleMessage(ResourceTable packet) {
        if (packet.readInt(1) != 4505) {
            return;
        }
        if (waitDialog != null) {
            hub.closeScreen(waitDialog, true);
        }
        String text = packet.readString(197);
        textView = new Dialog2(centeredRect(BattleLayout.friendMessageArea), true, true);
        textView.code = 10;
        textView.setText(text == null || text.length() == 0 ? "没有和" + friendName + "的聊天记录" : text);
        addMenu(textView);
    }
}
