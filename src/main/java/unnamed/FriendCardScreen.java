/*
 * Shows one of three screens, chosen by the type given to a constructor: the player's own card
 * with three tabs, a friend list with its actions, or a card exchange offer. setupScreen builds
 * the components for that type, and update and handleKeys drive drawing and key navigation.
 * handleEvent reacts to events whose types pair with the codes given to the menus and dialogs; for
 * example, actionMenu is built with 20 and is read on event 21. handleMessage turns server replies
 * into dialogs or the friend list. Each request that waits on the server pushes waitDialog, and
 * handleMessage closes it first on every incoming packet.
 */
package unnamed;

import game.program.SanJie;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextField;

/*
 * Friend card screen
 */
public final class FriendCardScreen extends GameScreen implements CommandListener {

	/* -----------------
	 * member variables
	 * -----------------*/

	// gui elements
	private Dialog2 statusView = null;
	/**
	 * Holds whichever notice or result dialog is open, and several paths replace it; handleKeys
	 * and onHide compare it with currentDialog to decide whether Back closes the screen or
	 * refuses.
	 */
	private Dialog2 replyView = null;
	private Dialog2 incomingView = null;
	private Dialog2 removeView = null;		// Delete confirmation text
	private Dialog2 swapView = null;
	/**
	 * Built for types 800 and 802 and reused by every notice dialog of the friend list and the
	 * exchange.
	 */
	private Rect messageArea = null;
	private Rect menuArea = null;
    private CardMenu friendList = null;	// Friend list
    private CardMenu actionMenu = null;	// Action menu
	private CardMenu friendActionMenu = null;	// Friend action menu
	private Rect friendActionArea = null;	// Friend action menu frame
    /**
     * Only built for an incoming exchange offer; event 73 checks it for null, so Back sends a
     * refusal only when an offer was shown.
     */
    private CardMenu swapConfirm = null;
    private CardMenu deleteConfirm = null;
    private Rect tabArea = null;
    
    // current state
    private int selected;
    /**
     * Tab titles and their x offsets, indexed by selected (0 to 2), which also picks the matching
     * entry of cardTexts.
     */
    private String[] columnTitles;
    private Cursor cursor = null;
    private int[] columnOffsets;
    /**
     * Set when the tab changes, so update swaps the status text once instead of on every frame.
     */
    private boolean redraw;
    
    // data
    private Vector items = null;
    /**
     * Sum of the count of every card entry, shown on the third tab; for example, entries with
     * counts 2 and 3 give 5.
     */
    private int totalCount;
    private int screenType;
    /**
     * Name picked from friendList on event 31; each friend action and the delete use it.
     */
    private String friendName = "";
    private String partnerName = "";
    /**
     * Mirror of the names in friendList, kept so that a deletion can rebuild the list from the
     * remaining names.
     */
    private Vector friendNames = null;
    private String yesNo[] = null;
	/**
	 * Values read from the settings form on OK; choiceMode is 1 when the first choice (是) is
	 * selected, else 0.
	 */
	private String newText = "";
	private int choiceMode = 0;
    /**
     * True on the side that starts an exchange; it is cleared when packet 4515 arrives, so onHide
     * stops sending a refusal after that.
     */
    private boolean isRequest = false;

    // user input screen stuff
	private Form cardForm;
	private TextField	noteField	= null;
	private ChoiceGroup	phoneChoice	= null;
	private Command okCommand;
	private Command backCommand;

    // wait dialog
    private LoadingScreen waitDialog = null; // Temporary dialog
    
    /**
     * Texts of the three user-card tabs. They are built only in setupScreen, so they do not change
     * while the screen stays open.
     */
    private String[] cardTexts;
    
    // Role names, indexed by race * 2 + gender
    private final String[] roleNames = {
            "紫霞", "至尊宝", "小龙女", "二郎神", "铁扇公主", "牛魔王",
    };
    
    // constructor
    public FriendCardScreen(int type) {
        super(type);
        this.screenType = type;
    }
    
    // constructor for the card exchange
    public FriendCardScreen(String partnerName, int type, boolean isRequest) {
        // partnerName is the other player; isRequest is true when this side sends the request and
        // false when it answers an incoming offer.
        super(type);
        this.screenType = type;
        this.isRequest = isRequest;
        this.partnerName = partnerName;
    }

    // screen init
    public final void setupScreen() {
        // Types other than 200, 800 and 802 build nothing.
        switch (screenType) { // param of constructor
        default:
            return;

        case 200: // user card
            totalCount = 0;
            selected = 0;
            redraw = false;
            items = new Vector();
            items = player().cards;
            // Adds up the count of each card kind for the third tab.
            for (int i = 0; i < items.size(); i++) {
                totalCount += ((Card) items.elementAt(i)).count;
            }
            columnTitles = new String[3];
            columnOffsets = new int[3];
            columnTitles[0] = "属性";
            columnTitles[1] = "位置";
            columnTitles[2] = "行囊";
            columnOffsets[0] = BattleLayout.tabOffsets[0];
            columnOffsets[1] = BattleLayout.tabOffsets[1];
            columnOffsets[2] = BattleLayout.tabOffsets[2];
            cursor = new Cursor();
            cardTexts = new String[3];
            // Padding strings; the card texts below do not use them
            String strengthSpaces = "";
            String defenseSpaces = "";
            int strengthPad = 8 - ("力量: " + player().getStrength()).length();
            int defensePad = 8 - ("防御: " + player().getDefense()).length();
            for (int i = 0; i < strengthPad; i++) {
                strengthSpaces += " ";
            }
            for (int i = 0; i < defensePad; i++) {
                defenseSpaces += " ";
            }
            if (strengthPad > defensePad) {
                for (int i = 0; i < strengthPad - defensePad; i++) {
                    strengthSpaces += " ";
                }
            } else if (strengthPad < defensePad) {
                for (int i = 0; i < defensePad - strengthPad; i++) {
                    defenseSpaces += " ";
                }
            }
            // The role name index is tribe * 2 + sex; for example, tribe 1 with sex 0 picks index
            // 2. A missing title or guild shows as 无.
            cardTexts[0] = player().name + "   " + player().getLevel() + "级" + "\n" + "角色: " + roleNames[player().tribe * 2 + player().sex] + "\n" + "称号: "
                    + (player().title != null ? player().title : "无") + "\n"
                    + "帮派: "
                    + (player().guild != null ? player().guild : "无")
                    + "\n"
                    + "经验: "
                    + player().getExp()
                    + "/"
                    + player().getLevelUpExp() + "\n" + "气血: " + player().getHp()
                    + "/" + player().getMaxHp() + "\n" + "念力: " + player().getMp()
                    + "/" + player().getMaxMp() + "\n" + "力量: " + player().getStrength() + "\n" + "智力: " + player().getIntelligence()
                    + "\n" + "防御: " + player().getDefense() + "\n" + "罪恶: "
                    + player().getCrime() + "\n" + "战绩: " + player().wins + "胜"
                    + player().losses + "败"
                    + "\n"
                    + "PK设置: "
                    + (player().pkEnabled ? "开" : "关");
            // Second tab: race, level, current map name and tile coordinates.
            cardTexts[1] = player().name + "   " + Resources.raceNames[player().tribe] + "   " + player().getLevel() + "级\n" + "所在:" + mapName() + "\n"
                    + "位置: (" + player().getTile()[0] + "," + player().getTile()[1] + ")";
            cardTexts[2] = player().name + "   " + Resources.raceNames[player().tribe] + "   " + player().getLevel() + "级\n" + "银子" + player().getGold() + "两\n"
                    + "携带卡片" + player().cards.size() + "种," + "共" + totalCount + "张";
            tabArea = centeredRect(BattleLayout.cardTabArea);
            // The status dialog starts on the first tab; its code 10 matches the event that closes
            // this screen.
            statusView = new Dialog2(centeredRect(BattleLayout.cardTextArea), true, true, null);
            statusView.setText(cardTexts[0]);
            statusView.code = 10;
            statusView.closeOnBack = true;
            addMenu(statusView);
            break;
            
        case 800: // friend list
			// Created up front and pushed by each friend request in handleEvent; handleMessage
			// closes it when any reply arrives.
			waitDialog = new LoadingScreen("提交中,请等待", "取消", this);
            menuArea = centeredRect(BattleLayout.friendMenuArea);
            messageArea = centeredRect(BattleLayout.friendMessageArea);
            friendNames = new Vector();
            // Top menu, built with code 20; its picks arrive as event 21.
            actionMenu = new CardMenu(menuArea, null, 20);
            actionMenu.addItem(1, "好友名片");
            actionMenu.addItem(2, "名片设置");
            actionMenu.addItem(3, "聊天记录");
            addMenu(actionMenu);
            break;
            
        case 802: // card exchange
            messageArea = centeredRect(BattleLayout.friendMessageArea);
            // The requesting side only sends the request and waits, so the accept and refuse menus
            // are built only on the answering side.
            if (isRequest) {
                getConnection().send(PacketFactory.requestCardExchange(player().name, partnerName, player().getTile()[0], player().getTile()[1]));
                waitDialog = new LoadingScreen("请求交换中,请稍候", "取消", this);
                hub.push(waitDialog);
                return;
            }
            try {
                // Close the other screens stacked above the base screen
                int mapIndex = hub.stackIndexOf(hub.getObject(3));
                for (int j = hub.getScreenCount() - 1; j >= mapIndex + 1; --j) {
                    if (hub.screenAt(j) != null && hub.screenAt(j) != this) {
                        hub.closeScreen(j, false);
                    }
                }
                java.lang.System.gc();
                java.lang.Thread.yield();
            } catch (java.lang.Exception exception) {
                ;
            }
            waitDialog = new LoadingScreen("提交中,请等待", "取消", this);
            swapView = new Dialog2(centeredRect(BattleLayout.swapMessageArea), true, true);
			// Accept and refuse menu with code 70, answered on event 71, or on 73 for Back; item
			// ids 0 and 1 lead to friendReply(1) and friendReply(0).
			swapConfirm = new CardMenu(centeredRect(BattleLayout.swapMenuArea), BattleLayout.swapMenuStyle, 70);
            swapView.setText(partnerName + "请求与你交换名片");
            swapConfirm.addItem(0, "同意");
            swapConfirm.addItem(1, "拒绝");
            addMenu(swapView);
            addMenu(swapConfirm);
            break;
        }
        return;
    }
    
    /**
     * For the user card, draws the tab strip over the base screen and handles tab switching; the
     * other types only run the base screen update.
     */
    public final void update(boolean keys[], Graphics g) {
        switch (screenType) { // param of constructor
        case 200: // user card
            super.update(keys, g);
            Draw.drawFrame(g, tabArea);
            // Clips drawing to the strip; anchor 20 is TOP|LEFT for every title.
            g.setClip(tabArea.x, tabArea.y, tabArea.width,
                    tabArea.height);
            g.setColor(255, 255, 255);
            g.drawString("   ", tabArea.x + 3, tabArea.y + 2,
                    20);
            g.drawString(columnTitles[0], tabArea.x + 3
                    + columnOffsets[0], tabArea.y + 2, 20);
            g.drawString(columnTitles[1], tabArea.x + 3
                    + columnOffsets[1], tabArea.y + 2, 20);
            g.drawString(columnTitles[2], tabArea.x + 3
                    + columnOffsets[2], tabArea.y + 2, 20);
            // Every title is drawn white first, then the selected one is drawn again in yellow on
            // top of it.
            g.setColor(251, 236, 3);
            g.drawString(columnTitles[selected], tabArea.x + 3
                    + columnOffsets[selected], tabArea.y + 2, 20);
            // The cursor sits 14 pixels left of the selected title.
            cursor.setPosition(tabArea.x + 3 + columnOffsets[selected] - 14, tabArea.y + 6);
            cursor.paint(g);
            // Keys 2 and 3 move the tab left and right with wraparound: left from 0 goes to 2, and
            // right from 2 goes to 0.
            if (keys[2])
            {
                hub.playClick();
                if (selected == 0) {
                    selected = 2;
                } else {
                    selected = selected - 1;
                }
                redraw = true;
            } else if (keys[3])
            {
                hub.playClick();
                if (selected == 2) {
                    selected = 0;
                } else {
                    selected = selected + 1;
                }
                redraw = true;
            }
            if (redraw) {
                statusView.setText(cardTexts[selected]);
                redraw = false;
            }
            break;
            
		case 800: // friend list
		case 802: // card exchange
            super.update(keys, g);
            break;
        }
    }

	// The name of the scene the player is in (the map screen's map info), or "" before one is loaded
	private String mapName() {
		GameMapScreen map = (GameMapScreen) hub.getObject(3);
		ArchiveStore info = map != null ? GameMapScreen.getMapInfo(map) : null;
		return info != null && info.name != null ? info.name : "";
	}

	/**
	 * The form is kept until commandAction clears cardForm, so the next opening rebuilds it from
	 * the player's current note and phone setting.
	 */
	private void showCardForm() {
		if (cardForm == null) {
			cardForm = new Form("名片设置");
			yesNo = new String[2];
			yesNo[0] = "是";
			yesNo[1] = "否";
            // The note field allows 16 characters with constraint 0 (any text) and starts with the
            // current note.
            noteField = new TextField("请设置您名片中的留言(16个汉字以内):", player().note, 16, 0);
			// Choice type 1 is exclusive; index 0 (是) is preselected when phoneSecret is 1, which
			// matches how commandAction maps it back.
			phoneChoice = new ChoiceGroup("电话保密", 1, yesNo, null);
            phoneChoice.setSelectedIndex((player().phoneSecret == 1 ? 0 : 1), true);
			okCommand = new Command("确定", 1, Commands.okPriority);
			backCommand = new Command("返回", 1, Commands.cancelPriority);
			cardForm.append(noteField);
			cardForm.append(phoneChoice);
			cardForm.addCommand(okCommand);
			cardForm.addCommand(backCommand);
			cardForm.setCommandListener(this);
		}
		// Replaces hub on the display; commandAction puts hub back.
		SanJie.getDisplay().setCurrent(cardForm);
	}

    /**
     * Events pair with component codes: 10 the status dialog, 21 the top menu, 31 the friend list,
     * 40 a notice, 51 the friend actions, 71 and 73 the exchange menu, 90 an incoming message, 100
     * the exchange result, 111 the delete confirmation.
     */
    public final void handleEvent(Event event) {
        if (event.type == 10)
            hub.closeScreen(this, true);
        else if (event.type == 21) {
			// friend list
			switch (actionMenu.selectedId()) {
			case 1:
                // Cases 1 and 3 send a request and wait; the reply arrives in handleMessage.
                getConnection().send(PacketFactory.requestFriendList(player().name));
                hub.push(waitDialog);
                break;
			case 2:
				showCardForm();
                break;
            case 3:
                getConnection().send(PacketFactory.requestChatRecord(player().name));
                hub.push(waitDialog);
				break;
			}
		} else if (event.type == 31) {
			// friend list
			friendName = friendList.getSelectedText();
			friendActionArea = centeredRect(BattleLayout.friendActionArea);
			friendActionMenu = new CardMenu(friendActionArea,
					BattleLayout.friendActionStyle, 50);
			friendActionMenu.addItem(1, "查看");
			friendActionMenu.addItem(2, "写信");
			friendActionMenu.addItem(3, "交易");
			friendActionMenu.addItem(4, "删除");
			addMenu(friendActionMenu);
		} else if (event.type == 40) {
			// friend list
			removeComponent(replyView);
			focus(actionMenu);
			replyView = null;
		} else if (event.type == 51) {
			// friend list
			switch (friendActionMenu.selectedId()) {
			case 1:
				if (friendList != null) {
					getConnection().send(PacketFactory.requestFriendCard(friendName));
                    hub.push(waitDialog);
				}
				break;
			case 2:
                hub.push(new PlayerMenuScreen(310, friendName));
				break;
			case 3:
				// Trade closes this screen before it opens the trade screen.
				hub.closeScreen(this, true);
                hub.push(new TradeScreen(friendName, 700, true));
				break;
			case 4:
				// Delete disables all three menus, so only the confirmation (code 110) takes input
				// until it is answered.
				if (friendList != null) {
					friendList.enabled = false;
				}
				if (friendActionMenu != null) {
					friendActionMenu.enabled = false;
				}
				if (actionMenu != null) {
					actionMenu.enabled = false;
				}
				removeView = new Dialog2(centeredRect(BattleLayout.deleteMessageArea),
						true, true, null);
				removeView.setText("确实删除好友" + friendName + "么?");
				deleteConfirm = new CardMenu(centeredRect(BattleLayout.deleteMenuArea), BattleLayout.deleteMenuStyle,
						110);
				deleteConfirm.addItem(1, "是");
				deleteConfirm.addItem(2, "否");
				addMenu(removeView);
				addMenu(deleteConfirm);
				break;
			}
		} else if (event.type == 60) {
		} else if (event.type == 71) {
			// Accept removes the offer and waits for the result; refuse closes the screen at once.
			if (swapConfirm.selectedId() == 0) {
				removeComponent(swapConfirm);
				removeComponent(swapView);
				getConnection().send(PacketFactory.friendReply(1));
                hub.push(waitDialog);
			} else if (swapConfirm.selectedId() == 1) {
				getConnection().send(PacketFactory.friendReply(0));
				hub.closeScreen(this, true);
			}
        } else if (event.type == 80) {
            hub.closeScreen(this, true);
		} else if (event.type == 73 && swapConfirm != null) {
			// Back on the exchange offer refuses it
			getConnection().send(PacketFactory.friendReply(0));
			hub.closeScreen(this, true);
		} else if (event.type == -100 && screenType == 802) {
			// The exchange request cancelled while waiting
			hub.closeScreen(this, true);
		} else if (event.type == 90) {
			// friend list
            hub.push(new ChatScreen(801, friendName));
		} else if (event.type == 100) {
			// friend list
			hub.closeScreen(this, true);
		} else if (event.type == 111) {
			// friend list
			switch (deleteConfirm.selectedId()) {
			// Yes: tells the server, removes both dialogs and both friend menus, then rebuilds
			// friendList from friendNames with ids numbered again from 0. If no name is left, a
			// notice with code 40 shows instead.
			case 1:
				getConnection().send(PacketFactory.removeFriend(friendName));
				removeComponent(removeView);
				removeComponent(deleteConfirm);
				removeComponent(friendActionMenu);
				removeComponent(friendList);
				if (actionMenu != null) {
					actionMenu.enabled = true;
				}
                friendNames.removeElement(friendName);
                friendList.clear();
                if (friendNames == null || friendNames.size() == 0) {
                    replyView = new Dialog2(messageArea, true, true);
                    replyView.code = 40;
                    replyView.setText("您的好友列表为空");
                    addMenu(replyView);
                } else {
                    // Put the friend names into the list menu
                    Enumeration e = friendNames.elements();
                    int i = 0;
                    while (e.hasMoreElements()) {
                        friendList.addItem(i, (String) e.nextElement());
                        i++;
                    }
                    addMenu(friendList);
                    friendList.enabled = true;
                }
				return;
			// No: closes the confirmation, re-enables the menus and focuses the friend action menu
			// again.
			case 2:
				removeComponent(removeView);
				removeComponent(deleteConfirm);
				if (friendList != null) {
					friendList.enabled = true;
				}
				if (friendActionMenu != null) {
					friendActionMenu.enabled = true;
					focus(friendActionMenu);
				}
				if (actionMenu != null) {
					actionMenu.enabled = true;
				}
				break;
			}
		}
	}

    /**
     * Every packet first closes waitDialog, then field 1 selects the kind; other kinds only close
     * the wait.
     */
    public final void handleMessage(ResourceTable packet) {
		if (waitDialog != null)
			hub.closeScreen(waitDialog, true);
		switch (packet.readInt(1)) {
		default:
			break;

		case 4501:
            // friend list
            String[] names = packet.readStringArray(192);
            int[] isOnline = packet.readIntArray(214);
			// friendNames is emptied before it is filled, so repeated requests do not duplicate
			// names.
			if (friendNames != null) {
				friendNames.removeAllElements();
			} else {
				friendNames = new java.util.Vector();
			}
            if (names == null || names.length == 0) {
                replyView = new Dialog2(messageArea, true, true);
                replyView.code = 40;
                replyView.setText("您的好友列表为空");
                addMenu(replyView);
            } else {
                // Put the friend names into the list menu
                friendList = new CardMenu(centeredRect(BattleLayout.friendListArea), BattleLayout.friendListStyle, 30);
                for (int i = 0; i < names.length; i++) {
                    friendNames.insertElementAt(names[i], i);
                    friendList.addItem(i, names[i]);
                    if (isOnline[i] == 1) {
                        friendList.setItemColor(i, Draw.rgb(198, 255, 148));
                    }
                }
                addMenu(friendList);
            }
			break;

		case 4503:
            String incomingText = packet.readString(193);
            // Code 90 matches the event that opens ChatScreen with friendName.
            incomingView = new Dialog2(messageArea, true, true);
            incomingView.code = 90;
            incomingView.setText(incomingText);
			addMenu(incomingView);
			break;

		case 4511:
			// Code 40 returns focus to the top menu when this dialog closes.
			String replyText = packet.readString(197);
			replyView = new Dialog2(messageArea, true, true);
			replyView.code = 40;
			replyView.setText(replyText);
			addMenu(replyView);
			break;

		case 4515:
			// Exchange result: isRequest is cleared so that onHide sends no refusal, and code 100
			// closes the screen when the dialog closes.
			isRequest = false;
			String resultText = packet.readString(200);
			replyView = new Dialog2(messageArea, true, true);
			replyView.code = 100;
			replyView.setText(resultText);
			addMenu(replyView);
			break;
		}
	}

	/**
	 * OK sends the note and phone setting, stores them on the player, hands the display back to
	 * hub and shows 提交成功 with code 40. Back only hands the display back. Both clear cardForm.
	 */
	public final void commandAction(Command action, Displayable displayable) {
		if (action == okCommand) {
			newText = noteField.getString();
			// Index 0 (是) becomes 1, and index 1 becomes 0.
			if (phoneChoice.getSelectedIndex() == 0) {
				choiceMode = 1;
			} else {
				choiceMode = 0;
			}
			getConnection().send(PacketFactory.sendCardSettings(newText, choiceMode));
            player().note = newText;
            player().phoneSecret = choiceMode;
			noteField.setString("");
			hub.restoreScreen(true);
			SanJie.getDisplay().setCurrent(hub);
			replyView = new Dialog2(centeredRect(BattleLayout.submitMessageArea), true, true);
			replyView.code = 40;
			replyView.setText("提交成功");
			addMenu(replyView);
		} else if (action == backCommand) {
			noteField.setString("");
			hub.restoreScreen(true);
			SanJie.getDisplay().setCurrent(hub);
		}
		cardForm = null;
	}

    /**
     * For an exchange, leaving while a reply dialog exists but is not focused sends a refusal.
     * Otherwise a refusal is sent while this side's request is still pending.
     */
    public final void onHide() {
        if (screenType == 802) {
            if (replyView != null && currentDialog != replyView) {
				getConnection().send(PacketFactory.friendReply(0));
                return;
            }
            if (isRequest) {
				getConnection().send(PacketFactory.friendReply(0));
			}
        }
    }

    /**
     * In the friend list, key 6 walks back one panel at a time, and from the top menu it closes
     * the screen.
     */
    public final boolean handleKeys(boolean[] keys) {
        switch (this.screenType) {
        default:
            break;
            
        case 200: // user card
            return super.handleKeys(keys);
            
		case 800: // friend list
			// Key 6 steps back one panel
			if (keys[6]) {
                hub.playClick();
                // Each branch removes the focused panel and focuses the one beneath it: list to
                // top menu, notice to top menu, incoming text to friend actions, friend actions to
                // list, and delete confirmation to friend actions with the menus re-enabled.
                if (currentDialog == actionMenu) {
                    hub.closeScreen(this, true);
					return super.handleKeys(keys);
				} else if (currentDialog == friendList) {
					removeComponent(friendList);
					focus(actionMenu);
					return true;
				} else if (currentDialog == replyView) {
					removeComponent(replyView);
					focus(actionMenu);
					return true;
				} else if (currentDialog == incomingView) {
					removeComponent(incomingView);
					focus(friendActionMenu);
					return true;
				} else if (currentDialog == friendActionMenu) {
					removeComponent(friendActionMenu);
					focus(friendList);
					return true;
				} else if (currentDialog == deleteConfirm) {
					removeComponent(removeView);
					removeComponent(deleteConfirm);
					if (friendList != null) {
						friendList.enabled = true;
					}
					if (friendActionMenu != null) {
						friendActionMenu.enabled = true;
						focus(friendActionMenu);
					}
					if (actionMenu != null) {
						actionMenu.enabled = true;
					}
					return true;
				}
			}
            // falls through
            
        case 802: // card exchange
            if (keys[6])	{// Key 6 closes the screen from the reply view
                hub.playClick();
                if (currentDialog == replyView) {
                    hub.closeScreen(this, true);
                    return super.handleKeys(keys);
                }
            }
        }
        return super.handleKeys(keys);
    }
    
}
