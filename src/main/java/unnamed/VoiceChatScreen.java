package unnamed;

/*
 * Voice chat screen
 */
public final class VoiceChatScreen extends BaseScreen {
    private LoadingScreen waitDialog = null;		// Wait dialog
	private TextPanel messageView = null;		// Message box
	private TextPanel replyView = null;			// Reply message box
	private TextPanel chatView = null;			// End-chat confirmation box
	private MenuPanel choiceMenu = null;	// End-chat options menu
	private MenuPanel inviteMenu = null;	// Invitation menu
	private String peerName = "";
	private String phone = "";
    private Rect tb = null;
    
    public VoiceChatScreen(String aName, int aMode) {
        super(aMode);
        peerName = aName;
    }
    
    public final void setupScreen() {
        tb = boundsOf(Layout.voiceReplyArea);
		messageView = new TextPanel(boundsOf(Layout.protectValue), true, true);
        switch (mode) {
        case 900:
			waitDialog = new LoadingScreen("等待" + peerName + "接受语音聊天，请稍候。。。", "取消", this);
			inviteMenu = new MenuPanel(boundsOf(Layout.voiceMenuArea), Layout.voiceMenuStyle, 10);
			messageView.setText("资费5分钟2元，要语音聊天么？");
			inviteMenu.setOption(1, "语音");
			inviteMenu.setOption(2, "取消");
            break;
        case 902:
		try {
			// Close the other screens stacked above the base screen
			int i = hub.findScreen(3).index;
			for (int j = hub.screenCount() - 1; j >= i + 1; --j) {
				if (hub.screenAt(j) != null && hub.screenAt(j) != this) {
					hub.closeScreenAt(j, false);
				}
			}
			java.lang.System.gc();
			java.lang.Thread.yield();
		} catch (java.lang.Exception exception) {
			;
		}
			waitDialog = new LoadingScreen("正在准备语音聊天，请稍候。。。", "取消", this);
			inviteMenu = new MenuPanel(boundsOf(Layout.voiceMenuArea), Layout.voiceMenuStyle, 30);
			messageView.setText(peerName + "要求语聊，2元5分钟");
			inviteMenu.setOption(1, "接受");
			inviteMenu.setOption(2, "拒绝");
            break;
        }
        addPanel(messageView);
        showPanel(inviteMenu);
    }

    public final void handleEvent(Event event) {
        if (event.type == 11) {
            switch (inviteMenu.selectedIndex()) {
			case 1: /* '\001' */
				sender().send(PacketFactory.tipSwitchRequest(peerName));
				hub.showDialog(waitDialog);
				break;

			case 2: /* '\002' */
				hub.closeScreen(this, true);
				break;
			}
		} else if (event.type == 20) {
			needsCancel = false;
			hub.closeScreen(this, true);
		} else if (event.type == 31) {
			switch (inviteMenu.selectedIndex()) {
			case 1: /* '\001' */
				sender().send(PacketFactory.tipSwitchReceive(peerName));
				hub.showDialog(waitDialog);
				break;

			case 2: /* '\002' */
				sender().send(PacketFactory.tipSwitchDecline(peerName, 1));
				hub.closeScreen(this, true);
				break;
			}
		} else if (event.type == -100) {
			sender().send(PacketFactory.tipSwitchDecline(peerName, 2));
		} else if (event.type == 41) {
			switch (choiceMenu.selectedIndex()) {
			case 1: /* '\001' */
				sender().send(PacketFactory.tipSwitchDecline(peerName, 1));
				hub.closeScreen(this, true);
				break;

			case 2: /* '\002' */
				removePanel(choiceMenu);
				removePanel(chatView);
				replyView = new TextPanel(tb, true, true);
				replyView.code = 50;
				replyView.setText(phone);
				showPanel(replyView);
				break;
			}
		} else if (event.type == 50) {
			chatView = new TextPanel(boundsOf(Layout.protectValue), true, true);
			chatView.setText("结束聊天么?");
			choiceMenu = new MenuPanel(boundsOf(Layout.voiceMenuArea), Layout.voiceMenuStyle, 40);
			choiceMenu.setOption(1, "是");
			choiceMenu.setOption(2, "否");
			removePanel(replyView);
			addPanel(chatView);
			showPanel(choiceMenu);
		}
	}
    
    public final void handleMessage(DataPacket packet) {
        if (waitDialog != null) {
            hub.closeScreen(waitDialog, true);
        }
        int msgType = packet.readInt(1);
        if (mode == 900 && msgType == 612) {
            String word = packet.readString(227);
            replyView = new TextPanel(tb, true, true);
            replyView.code = 20;
            replyView.setText(word);
        }
		if (msgType == 613) {
            String text = packet.readString(227);
            replyView = new TextPanel(tb, true, true);
            replyView.code = 20;
            replyView.setText(text);
			showPanel(replyView);
			return;
		}
		if (msgType == 611) {
			String number = packet.readString(229);
			String text = packet.readString(227);
			replyView = new TextPanel(tb, true, true);
			replyView.code = 50;
			replyView.setText(text);
			showPanel(replyView);
			phone = text;
			try {
				hub.midlet.platformRequest("tel:" + number);
				Thread.sleep(500L);
			} catch (java.lang.Exception exception) {
				exception.printStackTrace();
			}
			return;
		}
		if (msgType == 612) {
			String text = packet.readString(227);
			replyView = new TextPanel(tb, true, true);
			replyView.code = 20;
			replyView.setText(text);
			showPanel(replyView);
			return;
		}
    }

    public final void onHide() {
        if (needsCancel) {
			sender().send(PacketFactory.tipSwitchDecline(peerName, 2));
		}
    }

	public final boolean handleKeys(boolean flag[]) {
		// Key 6 on the end-chat menu goes back to the reply view
		if (flag[6] && focused == choiceMenu) {
			if (choiceMenu != null) {
				removePanel(choiceMenu);
				removePanel(chatView);
			}
			replyView = new TextPanel(tb, true, true);
			replyView.code = 50;
			replyView.setText(phone);
			showPanel(replyView);
			return true;
		}
		return super.handleKeys(flag);
	}}
