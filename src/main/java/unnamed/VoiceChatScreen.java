/*
 * Runs a voice chat invitation. Type 900 offers a call to peerName and type 902 answers an
 * incoming request, both through inviteMenu. Choices send call packets and push waitDialog, then
 * handleMessage closes the wait and shows the server's text; a reply carrying a number starts a
 * phone call through the platform. Closing a call's reply dialog opens an end-chat confirmation,
 * and onHide sends the end-call packet with 2 while needsCancel is set.
 */
package unnamed;

/*
 * Voice chat screen
 */
public final class VoiceChatScreen extends GameScreen {
    private LoadingScreen waitDialog = null;		// Wait dialog
	private Dialog2 messageView = null;		// Message box
	private Dialog2 replyView = null;			// Reply message box
	private Dialog2 chatView = null;			// End-chat confirmation box
	private CardMenu choiceMenu = null;	// End-chat options menu
	private CardMenu inviteMenu = null;	// Invitation menu
	private String peerName = "";
	private String phone = "";
    private Rect tb = null;
    /** Set while a request or a call is open: leaving the screen then tells the peer (617 with 2). */
    private boolean needsCancel = false;
    
    public VoiceChatScreen(String aName, int aMode) {
        super(aMode);
        peerName = aName;
    }
    
    public final void setupScreen() {
        tb = centeredRect(BattleLayout.voiceReplyArea);
		// The invitation menu gets code 10 for an offer and 30 for a request, so its picks arrive
		// as events 11 and 31 and Back arrives as 13 and 33.
		messageView = new Dialog2(centeredRect(BattleLayout.protectValue), true, true);
        switch (type) {
        case 900:
			waitDialog = new LoadingScreen("等待" + peerName + "接受语音聊天，请稍候。。。", "取消", this);
			inviteMenu = new CardMenu(centeredRect(BattleLayout.voiceMenuArea), BattleLayout.voiceMenuStyle, 10);
			messageView.setText("资费5分钟2元，要语音聊天么？");
			inviteMenu.addItem(1, "语音");
			inviteMenu.addItem(2, "取消");
            break;
        case 902:
		try {
			// Close the other screens stacked above the base screen
			int i = hub.stackIndexOf(hub.getObject(3));
			for (int j = hub.getScreenCount() - 1; j >= i + 1; --j) {
				if (hub.screenAt(j) != null && hub.screenAt(j) != this) {
					hub.closeScreen(j, false);
				}
			}
			java.lang.System.gc();
			java.lang.Thread.yield();
		} catch (java.lang.Exception exception) {
			;
		}
			waitDialog = new LoadingScreen("正在准备语音聊天，请稍候。。。", "取消", this);
			inviteMenu = new CardMenu(centeredRect(BattleLayout.voiceMenuArea), BattleLayout.voiceMenuStyle, 30);
			messageView.setText(peerName + "要求语聊，2元5分钟");
			inviteMenu.addItem(1, "接受");
			inviteMenu.addItem(2, "拒绝");
            break;
        }
        addMenu(messageView);
        addMenu(inviteMenu);
    }

    public final void handleEvent(Event event) {
        if (event.type == 11) {
            switch (inviteMenu.selectedId()) {
			case 1: /* '\001' */
				// Call: sends the request, sets needsCancel and waits.
				getConnection().send(PacketFactory.requestCall(peerName));
				needsCancel = true;
				hub.push(waitDialog);
				break;

			case 2: /* '\002' */
				hub.closeScreen(this, true);
				break;
			}
		} else if (event.type == 13) {
			// Back on the invitation menu: as its cancel item
			hub.closeScreen(this, true);
		} else if (event.type == 33) {
			// Back on an incoming request: refused
			getConnection().send(PacketFactory.endCall(peerName, 1));
			hub.closeScreen(this, true);
		} else if (event.type == 20 || event.type == 23) {
			// Closing a reply dialog with code 20 ends the screen without sending a cancel.
			needsCancel = false;
			hub.closeScreen(this, true);
		} else if (event.type == 31) {
			switch (inviteMenu.selectedId()) {
			case 1: /* '\001' */
				getConnection().send(PacketFactory.acceptCall(peerName));
				needsCancel = true;
				hub.push(waitDialog);
				break;

			case 2: /* '\002' */
				getConnection().send(PacketFactory.endCall(peerName, 1));
				hub.closeScreen(this, true);
				break;
			}
		} else if (event.type == -100) {
			// Event -100 tells the peer with 2 and clears needsCancel, so onHide does not send it
			// again.
			getConnection().send(PacketFactory.endCall(peerName, 2));
			needsCancel = false;
		} else if (event.type == 41) {
			// End-chat menu with code 40: yes ends the call with 1 and closes the screen; no
			// rebuilds the reply view from phone.
			switch (choiceMenu.selectedId()) {
			case 1: /* '\001' */
				getConnection().send(PacketFactory.endCall(peerName, 1));
				needsCancel = false;
				hub.closeScreen(this, true);
				break;

			case 2: /* '\002' */
				removeComponent(choiceMenu);
				removeComponent(chatView);
				replyView = new Dialog2(tb, true, true);
				replyView.code = 50;
				replyView.setText(phone);
				addMenu(replyView);
				break;
			}
		} else if (event.type == 50 || event.type == 53) {
			// Closing or backing out of a call's reply view (code 50) asks whether to end the
			// chat.
			chatView = new Dialog2(centeredRect(BattleLayout.protectValue), true, true);
			chatView.setText("结束聊天么?");
			choiceMenu = new CardMenu(centeredRect(BattleLayout.voiceMenuArea), BattleLayout.voiceMenuStyle, 40);
			choiceMenu.addItem(1, "是");
			choiceMenu.addItem(2, "否");
			removeComponent(replyView);
			addMenu(chatView);
			addMenu(choiceMenu);
		}
	}
    
    public final void handleMessage(ResourceTable packet) {
        // Any packet closes the wait dialog first.
        if (waitDialog != null) {
            hub.closeScreen(waitDialog, true);
        }
        int msgType = packet.readInt(1);
        if (type == 900 && msgType == 612) {
            String word = packet.readString(227);
            replyView = new Dialog2(tb, true, true);
            replyView.code = 20;
            replyView.setText(word);
        }
		if (msgType == 613) {
            String text = packet.readString(227);
            replyView = new Dialog2(tb, true, true);
            replyView.code = 20;
            replyView.setText(text);
			addMenu(replyView);
			return;
		}
		if (msgType == 611) {
			// Field 229 holds the number to dial and field 227 the text; phone keeps the text so
			// that the reply view can be rebuilt later.
			String number = packet.readString(229);
			String text = packet.readString(227);
			replyView = new Dialog2(tb, true, true);
			replyView.code = 50;
			replyView.setText(text);
			addMenu(replyView);
			phone = text;
			try {
				// platformRequest asks the device to dial the number; any failure is printed and
				// ignored.
				hub.midlet.platformRequest("tel:" + number);
				Thread.sleep(500L);
			} catch (java.lang.Exception exception) {
				exception.printStackTrace();
			}
			return;
		}
		if (msgType == 612) {
			String text = packet.readString(227);
			replyView = new Dialog2(tb, true, true);
			replyView.code = 20;
			replyView.setText(text);
			addMenu(replyView);
			return;
		}
    }

    public final void onHide() {
        // Leaving with a request or call still open tells the peer with 2.
        if (needsCancel) {
			getConnection().send(PacketFactory.endCall(peerName, 2));
		}
    }

	public final boolean handleKeys(boolean flag[]) {
		// Key 6 on the end-chat menu goes back to the reply view
		if (flag[6] && currentDialog == choiceMenu) {
			if (choiceMenu != null) {
				removeComponent(choiceMenu);
				removeComponent(chatView);
			}
			replyView = new Dialog2(tb, true, true);
			replyView.code = 50;
			replyView.setText(phone);
			addMenu(replyView);
			return true;
		}
		return super.handleKeys(flag);
	}}
