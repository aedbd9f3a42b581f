/*
 * Lets the player view and flip five social switches, each kept as a boolean flag on the player
 * object, and sends every change over the connection. setupScreen builds either the list or a
 * prompt dialog plus a three-item menu, depending on the screen type. handleEvent reacts to menu
 * and dialog events. Picking a list entry closes the list and pushes a new instance of this class
 * with the matching switch type; back or item 3 on a switch screen reverses that. A toggle
 * replaces the prompt and menu with a result dialog, and dismissing that dialog calls setupScreen
 * again, so the prompt is rebuilt from the updated flag.
 */
package unnamed;

/**
 * One class serves six screens, chosen by type: 600 is the settings list, 601 group chat, 702
 * trade, 803 card exchange, 901 voice and 308 PK.
 */
public final class SocialSettingsScreen extends GameScreen {
	/**
	 * contentFrame is reassigned every time a dialog is built; menuFrame is set only by the switch
	 * screens. Each is only passed to the constructor of the component being built.
	 */
	private Rect contentFrame, menuFrame;

	/**
	 * menu and dialog hold the most recently built components. handleEvent relies on this to
	 * remove them and to read the selection from a menu after it has been removed.
	 */
	private CardMenu menu;
	private Dialog2 dialog;

	public SocialSettingsScreen(int type) {
		super(type);
	}

	/**
	 * Builds the components for the current type. Each switch screen labels item 1 with the
	 * opposite of the player's current flag, so the menu must be rebuilt after every toggle to
	 * show the new state.
	 */
	public final void setupScreen() {
		switch (type) {
		case 600:
			contentFrame = centeredRect(100, 70);
			menu = new CardMenu(contentFrame, null, 50);

			// Item ids are not in display order. Voice is listed third but has id 5, and
			// handleEvent maps by id, so id 3 opens group chat (601) and id 5 opens voice (901).
			menu.addItem(1, "PK  开关");
			menu.addItem(2, "交易开关");
			menu.addItem(5, "语音开关");
			menu.addItem(3, "群聊设定");
			menu.addItem(4, "名片设置");
			addMenu(menu);

			break;

		case 601:
			contentFrame = centeredRect(BattleLayout.DIALOG_FRAME);
			menuFrame = centeredRect(BattleLayout.MENU_FRAME);

			dialog = new Dialog2(contentFrame, true, false, BattleLayout.DIALOG_STYLE);
			menu = new CardMenu(menuFrame, BattleLayout.MENU_STYLE, 1, 10);

			dialog.setAlign(1);
			dialog.setText("您已经设定" +
					(player().groupChatEnabled ? "自动" : "拒绝") + "接收群聊信息,需要更改吗?");
			// The prompt text and the item 1 label come from the same flag, so they always agree.
			// Example: with groupChatEnabled true, the prompt says auto-receive and item 1 offers
			// reject; after a toggle, the rebuilt screen shows the opposite of both.
			menu.addItem(1, player().groupChatEnabled ? "  拒绝" : "  接收");
			menu.addItem(2, "  说明");
			menu.addItem(3, "  返回");

			// The dialog is added before the menu. On a selection, handleEvent removes both and
			// adds back at most one new dialog.
			addMenu(dialog);
			addMenu(menu);

			break;

		case 702:
			contentFrame = centeredRect(BattleLayout.DIALOG_FRAME);
			menuFrame = centeredRect(BattleLayout.MENU_FRAME);

			dialog = new Dialog2(contentFrame, true, false, BattleLayout.DIALOG_STYLE);
			menu = new CardMenu(menuFrame, BattleLayout.MENU_STYLE, 1, 10);

			dialog.setAlign(1);

			if (player().tradeEnabled)
				dialog.setText("您已经“接受”其他用户的交易,要拒绝么?");
			else
				dialog.setText("您已经“拒绝”其他用户的交易,要接受么?");

			// Same pattern as group chat, with tradeEnabled choosing between two fixed sentences
			// instead of splicing a word into one.
			menu.addItem(1, player().tradeEnabled ? "  拒绝" : "  接受");
			menu.addItem(2, "  说明");
			menu.addItem(3, "  返回");

			addMenu(dialog);
			addMenu(menu);

			break;

		case 803:
			contentFrame = centeredRect(BattleLayout.DIALOG_FRAME);
			menuFrame = centeredRect(BattleLayout.MENU_FRAME);

			dialog = new Dialog2(contentFrame, true, false, BattleLayout.DIALOG_STYLE);
			menu = new CardMenu(menuFrame, BattleLayout.MENU_STYLE, 1, 10);

			dialog.setAlign(1);

			if (player().cardExchangeEnabled)
				dialog.setText("您已经“接受”其他用户的名片交换邀请，要拒绝么?");
			else
				dialog.setText("您已经“拒绝”其他用户的名片交换邀请，要接受么?");

			menu.addItem(1, player().cardExchangeEnabled ? "  拒绝" : "  接受");
			menu.addItem(2, "  说明");
			menu.addItem(3, "  返回");

			addMenu(dialog);
			addMenu(menu);

			break;

		case 901:
			contentFrame = centeredRect(BattleLayout.DIALOG_FRAME);
			menuFrame = centeredRect(BattleLayout.MENU_FRAME);

			dialog = new Dialog2(contentFrame, true, false, BattleLayout.DIALOG_STYLE);
			menu = new CardMenu(menuFrame, BattleLayout.MENU_STYLE, 1, 10);

			dialog.setAlign(1);

			if (player().voiceEnabled)
				dialog.setText("您已经打开语音开关，要关闭么？");
			else
				dialog.setText("您已经关闭语音开关，要打开么？");

			menu.addItem(1, player().voiceEnabled ? "  关闭" : "  打开");
			menu.addItem(2, "  说明");
			menu.addItem(3, "  返回");

			addMenu(dialog);
			addMenu(menu);

			break;

		case 308:
			contentFrame = centeredRect(BattleLayout.DIALOG_FRAME);
			menuFrame = centeredRect(BattleLayout.MENU_FRAME);

			dialog = new Dialog2(contentFrame, true, false, BattleLayout.DIALOG_STYLE);
			menu = new CardMenu(menuFrame, BattleLayout.MENU_STYLE, 1, 10);

			dialog.setAlign(1);
			dialog.setText("您已经" +
					(player().pkEnabled ? "打开" : "关闭") + "PK开关,要更改吗?");
			// Item 1 still offers to switch PK off when the crime value is at or above the lock.
			// The refusal is made only in handleEvent.
			menu.addItem(1, player().pkEnabled ? "  关闭" : "  打开");
			menu.addItem(2, "  说明");
			menu.addItem(3, "  返回");

			addMenu(dialog);
			addMenu(menu);
			break;

		default:
			break;
		}
	}

	// Event 51: selection in the settings list; 11: selection in a switch menu;
	// 20: the result or help dialog was dismissed.
	public final void handleEvent(final Event e) {
		try {
			// Back: on the list (53) closes it; on a switch menu (13) returns to the list as item 3
			// does; on a result or help box (23) closes the box as fire (20) does.
			if (e.type == 53 && type == 600) {
				// Back on the list closes it without opening any other screen.
				hub.closeScreen(this, true);
				return;
			} else if (e.type == 13 && type != 600) {
				hub.closeScreen(this, true);
				// The closed switch screen is replaced by a new list instance of type 600.
				hub.push(new SocialSettingsScreen(600));
				return;
			} else if (e.type == 23) {
				// This check runs before the type switch, so it applies to every type. It removes
				// the current dialog and rebuilds the screen, just as event 20 does inside each
				// case.
				removeComponent(dialog);
				setupScreen();
				return;
			}
			switch (type) {
			case 600:
				if (e.type == 51) {
					// The list screen is closed before the selection is read. The menu field still
					// holds the list, so selectedId works after closing.
					hub.closeScreen(this, false);
					final int i = menu.selectedId();

					// Each id matches exactly one test, so at most one screen is pushed per
					// selection.
					if (i == 1)
						hub.push(new SocialSettingsScreen(308));
					if (i == 2)
						hub.push(new SocialSettingsScreen(702));
					if (i == 3)
						hub.push(new SocialSettingsScreen(601));
					if (i == 4)
						hub.push(new SocialSettingsScreen(803));
					else if (i == 5)
						hub.push(new SocialSettingsScreen(901));
				}
				break;

			case 601:
				// Event 20 comes from a result or help dialog whose code was set to 20.
				// Removing it and calling setupScreen rebuilds the prompt, which now reflects the
				// updated flag.
				if (e.type == 20) {
					removeComponent(dialog);
					setupScreen();
				} else if (e.type == 11) {
					// Both components are removed before the selection is read. The menu field
					// still holds the old menu, so selectedId returns the chosen item.
					removeComponent(menu);
					removeComponent(dialog);

					contentFrame = centeredRect(110, 140);
					// The result dialog is built before the choice is known. For item 2 it is
					// replaced by the help dialog, and for item 3 it is never added.
					dialog = new Dialog2(contentFrame, true, true, BattleLayout.RESULT_STYLE);
					dialog.setAlign(1);
					dialog.code = 20;

					final int i = menu.selectedId();
					if (i == 1) {
						if (player().groupChatEnabled) {
							player().groupChatEnabled = false;
							// The packet carries the new state (0 off, 1 on) and the player's two
							// tile coordinates. The local flag is changed before the send, and no
							// outcome is checked.
							getConnection().send(PacketFactory.groupChatSwitch(0, player().getTile()[0], player().getTile()[1]));
							dialog.setText("已设定拒绝接受群聊信息。");
						} else {
							player().groupChatEnabled = true;
							getConnection().send(PacketFactory.groupChatSwitch(1, player().getTile()[0], player().getTile()[1]));
							dialog.setText("已设定自动接收群聊信息。");
						}
						addMenu(dialog);
					} else if (i == 2) {
						contentFrame = centeredRect(110, 140);
						dialog = new Dialog2(contentFrame, true, true, BattleLayout.HELP_STYLE);
						dialog.setAlign(1);
						dialog.code = 20;
						dialog.setText("说明：设定自动接收群聊信息后，其他玩家的喊话信息才会在屏幕上方滚动。如果拒绝接收，只有在聊天室中才会接收到其他玩家的说话。");
						addMenu(dialog);
					} else if (i == 3) {
						// Item 3 does the same as back (13): it closes this screen and pushes the
						// list.
						hub.closeScreen(this, true);
						hub.push(new SocialSettingsScreen(600));
					}
				}
				break;

			case 702:
				// The dismissal path is the same as for group chat: the result or help dialog is
				// removed and the prompt is rebuilt from the current flag.
				if (e.type == 20) {
					removeComponent(dialog);
					setupScreen();
				} else if (e.type == 11) {
					removeComponent(menu);
					removeComponent(dialog);

					contentFrame = centeredRect(110, 140);
					dialog = new Dialog2(contentFrame, true, true, BattleLayout.RESULT_STYLE);
					dialog.setAlign(1);
					dialog.code = 20;
					final int i = menu.selectedId();

					if (i == 1) {
						if (!player().tradeEnabled) {
							player().tradeEnabled = true;
							// Unlike the group chat and PK packets, the trade packet carries only
							// the state, with no tile coordinates.
							getConnection().send(PacketFactory.tradeSwitch(1));
							dialog.setText("交易开关已被打开。");
						} else {
							if (player().tradeEnabled) {
								player().tradeEnabled = false;
								getConnection().send(PacketFactory.tradeSwitch(0));
							}
							dialog.setText("交易开关已关闭。");
						}
						addMenu(dialog);
					} else if (i == 2) {
						contentFrame = centeredRect(110, 140);
						dialog = new Dialog2(contentFrame, true, true, BattleLayout.HELP_STYLE);
						dialog.setAlign(1);
						dialog.code = 20;
						dialog.setText("拒绝交易后任何其他用户都不能对您进行交易，直到您选择接受交易为止。一般情况下，建议您选择接受交易。");
						addMenu(dialog);
					} else if (i == 3) {
						hub.closeScreen(this, true);
						hub.push(new SocialSettingsScreen(600));
					}
				}
				break;

			case 803:
				if (e.type == 20) {
					removeComponent(dialog);
					setupScreen();
				} else if (e.type == 11) {
					// Same flow as trade: the menu is removed first, and selectedId is then read
					// from the retained field.
					removeComponent(menu);
					removeComponent(dialog);
					contentFrame = centeredRect(110, 140);
					dialog = new Dialog2(contentFrame, true, true, BattleLayout.RESULT_STYLE);
					dialog.setAlign(1);
					dialog.code = 20;

					final int i = menu.selectedId();

					if (i == 1) {
						if (!player().cardExchangeEnabled) {
							player().cardExchangeEnabled = true;
							// Turning card exchange on sends state 1; the else branch below sends
							// 0 when turning it off.
							getConnection().send(PacketFactory.cardExchangeSwitch(1));
							dialog.setText("好友开关已被打开。");
						} else {
							if (player().cardExchangeEnabled) {
								player().cardExchangeEnabled = false;
								getConnection().send(PacketFactory.cardExchangeSwitch(0));
							}

							dialog.setText("好友开关已关闭。");
						}
						addMenu(dialog);
					} else if (i == 2) {
						contentFrame = centeredRect(110, 140);
						dialog = new Dialog2(contentFrame, true, true, BattleLayout.HELP_STYLE);
						dialog.setAlign(1);
						dialog.code = 20;
						dialog.setText("您可以通过好友名片系统保持您与好友的联系，选择“接受”后，其他用户才能与你交换名片，选择“拒绝”后其他用户不能再与你交换名片。");
						addMenu(dialog);
					} else if (i == 3) {
						hub.closeScreen(this, true);
						hub.push(new SocialSettingsScreen(600));
					}
				}
				break;

			case 901:
				if (e.type == 20) {
					removeComponent(dialog);
					setupScreen();
				} else if (e.type == 11) {
					removeComponent(menu);
					removeComponent(dialog);
					contentFrame = centeredRect(110, 140);
					dialog = new Dialog2(contentFrame, true, true, BattleLayout.RESULT_STYLE);
					dialog.setAlign(1);
					dialog.code = 20;

					final int i = menu.selectedId();

					if (i == 1) {
						if (!player().voiceEnabled) {
							player().voiceEnabled = true;
							// The voice switch follows the same pattern. Turning it on sends 1;
							// the else branch below clears the flag and sends 0.
							getConnection().send(PacketFactory.voiceSwitch(1));
							dialog.setText("语音开关已被打开。");
						} else {
							if (player().voiceEnabled) {
								player().voiceEnabled = false;
								getConnection().send(PacketFactory.voiceSwitch(0));
							}

							dialog.setText("语音开关已关闭。");
						}
						addMenu(dialog);
					} else if (i == 2) {
						contentFrame = centeredRect(110, 140);
						dialog = new Dialog2(contentFrame, true, true, BattleLayout.HELP_STYLE);
						dialog.setAlign(1);
						dialog.code = 20;
						// The help dialog also uses code 20, so dismissing it rebuilds the prompt
						// exactly as dismissing a result does.
						dialog
								.setText("说明：语音开关打开时，您才能和其他用户语音聊天。需要支付额外的语音聊天费用，每5分钟2元（市话费另计）。");
						addMenu(dialog);
					} else if (i == 3) {
						hub.closeScreen(this, true);
						hub.push(new SocialSettingsScreen(600));
					}
				}
				break;

			case 308:
				if (e.type == 20) {
					removeComponent(dialog);
					setupScreen();
				} else if (e.type == 11) {
					removeComponent(menu);
					removeComponent(dialog);
					contentFrame = centeredRect(110, 140);
					dialog = new Dialog2(contentFrame, true, true, BattleLayout.RESULT_STYLE);
					dialog.setAlign(1);
					dialog.code = 20;
					final int i = menu.selectedId();

					if (i == 1) {
						if (!player().pkEnabled) {
							player().pkEnabled = true;
							// Turning PK on is never blocked. Only switching it off is checked
							// against the crime value.
							getConnection().send(PacketFactory.pkSwitch(1, player().getTile()[0], player().getTile()[1]));
							dialog.setText("PK开关已被打开。");
						} else {
							// PK cannot be switched off once the evil value reaches the limit
							if (player().getCrime() >= Commands.PK_LOCK_EVIL) {
								// Example: with a crime value at or above PK_LOCK_EVIL, the flag
								// stays true, no packet is sent, and this refusal is shown.
								// Dismissing it rebuilds the same prompt, which still offers to
								// switch off.
								dialog.setText("您的罪恶度已超过" + Commands.PK_LOCK_EVIL + "，因此PK开关无法关闭。");
							} else {
								if (player().pkEnabled) {
									player().pkEnabled = false;
									// Like group chat, the PK packet carries the state followed by
									// the player's tile coordinates.
									getConnection().send(PacketFactory.pkSwitch(0, player().getTile()[0], player().getTile()[1]));
								}
								dialog.setText("PK开关已关闭。");
							}
						}
						addMenu(dialog);
					} else if (i == 2) {
						contentFrame = centeredRect(110, 140);
						dialog = new Dialog2(contentFrame, true, true, BattleLayout.HELP_STYLE);
						dialog.setAlign(1);
						dialog.code = 20;
						dialog.setText("说明：PK开关开启才能和其他玩家进行战斗，并且在打败怪物后可获得更多经验的奖励。\n注意："
								+ "\n1.与其他玩家战斗中如果玩家角色死亡，则有一定几率丢失携带的卡片。"
								+ "\n2.角色罪恶度积累过多则禁止关闭PK开关。" + "\n3.查看地图玩家列表时,将根据罪恶度高低以红色、黄色、白色显示用户名。");
						addMenu(dialog);
					} else if (i == 3) {
						// Item 3 returns to a new list instance, as on every switch screen.
						hub.closeScreen(this, true);
						hub.push(new SocialSettingsScreen(600));
					}
				}
				break;

			default:
				break;
			}
		} catch (Exception ex) {
			// Any exception from a handler is printed and the event is dropped. Components already
			// removed or added before the failure stay as they are.
			ex.printStackTrace();

		}
	}
}
