/*
 * Drives a player-interaction screen whose behaviour is chosen by the type given to the
 * constructor. setupScreen either sends a nearby-player or player-info request behind a loading
 * screen, or swaps the display to an LCDUI search or message Form. Server replies come back
 * through handleMessage, which builds list menus or a detail box from parallel arrays, and menu
 * selections then return through handleEvent as event codes. Those codes either request details,
 * open the message form, or close this screen and push a battle, trade, card or voice screen for
 * the chosen name. Form commands reach commandAction, and handleKeys unwinds overlays one level
 * per back press, while Commands.openForm and the static lastSearchName and lastMessage carry
 * state across forms and instances.
 */
package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * PlayerMenuScreen - Player list/search/detail screen.
 * Shows players and an action menu (view, write, voice, attack, trade, card) for each.
 *
 * Type 300: View nearby player list with action menu
 * Type 301: Search for a specific player by name
 * Type 309: Request the details of a named player
 * Type 310: Direct message form
 */
public final class PlayerMenuScreen extends GameScreen
    implements CommandListener
{

    /**
     * Created lazily and reused for nearby and detail requests, but replaced by a new one with a
     * message on each search. handleMessage closes it on every reply.
     */
    private LoadingScreen waitDialog = null;

    /** Current display mode (0=normal, 1=search, 2=message to a search result) */
    public int mode = 0;

    // Player list
    public CardMenu playerList;
    /**
     * Filled by a 451 or 551 reply. List items are added with id i, so selectedId() of the list
     * indexes straight back into this and the three arrays below.
     */
    public String[] playerNames = new String[0];
    public int[] raceIds = new int[0];             // race index
    public int[] pkSettings = new int[0];           // PK setting index
    public int[] colorIds = new int[0];             // name colour index

    /**
     * playerName comes from the constructor for 309 and 310, or from event 11. pkSettingName is
     * set on selection and overwritten by a 453 reply.
     */
    public String playerName, pkSettingName;
    /**
     * Empty-result notice with code 35, which handleEvent turns into closing the whole screen.
     */
    public Dialog2 messageBox;
    /**
     * Rebuilt on every pick in the nearby list; its choices are handled under event 21, and the
     * search-side counterpart is targetMenu under 68.
     */
    public CardMenu actionMenu;
    /**
     * Built from a 451 search reply; a pick in it arrives as event 51.
     */
    public CardMenu resultList;
    public CardMenu targetMenu;
    /**
     * The sent notice: code 60 when sent from the nearby list, 80 when sent from a search result
     * or in direct mode.
     */
    public Dialog2 infoBox;
    /**
     * Detail or offline box from a 453 or 454 reply, tagged with code 100.
     */
    private Dialog2 detailBox;

    /**
     * Form widgets are rebuilt each time a form is shown; nameField exists only after the search
     * form, the other two only after a message form, hence the null checks in saveInput.
     */
    private StringItem recipientItem;
    private Form form;
    private TextField nameField, contentField;

    // Role names by index (race*2 + gender)
    private final String[] roleNames = {
        "\u7d2b\u971e", "\u81f3\u5c0a\u5b9d", "\u5c0f\u9f99\u5973", "\u4e8c\u90ce\u795e",
        "\u94c1\u6247\u516c\u4e3b", "\u725b\u9b54\u738b"
    };

    /**
     * Assigned from hub.midlet at the start of setupScreen.
     */
    public SanJie game;
    /**
     * Recreated with every form; commandAction tells them apart by label, not by identity.
     */
    private Command backCommand, okCommand;
    /**
     * True only for type 310 built with a name. It makes handleKeys ignore keys and makes events
     * 80 and 83 close the screen.
     */
    public boolean directMode = false;
    // Persisted form state
    private static String lastSearchName = "";
    /**
     * Static, so unsent text survives a new instance; cleared once a message is sent.
     */
    private static String lastMessage = "";

    /**
     * Used for types that need no target name, such as 300 and 301.
     */
    public PlayerMenuScreen(int type)
    {
        super(type);
    }

    /**
     * 0x136 equals 310, so only the direct-message type sets directMode.
     */
    public PlayerMenuScreen(int type, String playerName)
    {
        super(type);
        this.playerName = playerName;
        if(0x136 == type)
            directMode = true;
    }

    /**
     * Starts the work for this type; 309 and 310 rely on playerName from the second constructor,
     * and any other type does nothing here.
     */
    public final void setupScreen()
    {
        game = hub.midlet;
        switch(type)
        {
        default:
            break;

        case 300: // View nearby players
            if(waitDialog == null)
            {
                waitDialog = new LoadingScreen(null, null, this);
            }
            // The loading screen is pushed before the request goes out so that handleMessage can
            // close it when the reply arrives.
            hub.push(waitDialog);
            // Each request consumes a new Commands.requestId. The reply is handled as 551 in
            // handleMessage; it names the scene asked about, which must be the one on show.
            getConnection().send(PacketFactory.requestNearby(hub.mapInfo.mapSubId, Commands.requestId++, player().getTile()[0], player().getTile()[1]));
            break;

        case 301: // Search for player
            // Marks search mode; only mode 2 is tested elsewhere, by commandAction.
            mode = 1;
            setupSearchForm();
            // Replaces the hub canvas with the Form; commandAction later hands the display back to
            // hub.
            SanJie.getDisplay().setCurrent(form);
            break;

        case 309: // Request player details
            if(waitDialog == null)
            {
                waitDialog = new LoadingScreen(null, null, this);
            }
            hub.push(waitDialog);
            // The reply arrives as 453 (details) or 454 (offline) in handleMessage.
            getConnection().send(PacketFactory.requestPlayerInfo(playerName, player().getTile()[0], player().getTile()[1]));
            break;

        case 310: // Direct message form
            // showMessageForm sets Commands.openForm to 6 for this type.
            showMessageForm(playerName);
            SanJie.getDisplay().setCurrent(form);
            break;
        }
    }

    /**
     * Dispatches on event codes. The first chain handles notices closing and the second handles
     * menu picks. Any exception, such as a bad index, is printed and leaves the screen as it was.
     */
    public final void handleEvent(Event event)
    {
        try
        {
            // 100 matches detailBox.code, set when a 453 or 454 reply shows the detail box.
            if(event.type == 100)
            {
                // Which menu gets focus back depends on how the details were requested; type 310
                // refocuses nothing.
                removeComponent(detailBox);
                if(type == 300)
                    focus(actionMenu);
                else
                if(type == 301)
                    focus(targetMenu);
                else
                if(type == 309)
                    hub.closeScreen(this, true);
            } else
            if(event.type == 60 || event.type == 63)
            {
                // Sent notice closed - go back to the action menu
                playerList.enabled = true;
                // These were disabled when commandAction added the notice; re-enabling them
                // restores input to the lists.
                actionMenu.enabled = true;
                removeComponent(infoBox);
                focus(actionMenu);
            } else
            if(event.type == 80 || event.type == 83)
            {
                // Sent notice closed - close the screen or go back to the target menu
                if(directMode)
                {
                    // Direct mode has no result list or target menu to return to, so the screen
                    // closes.
                    hub.hideWaiting();
                    hub.closeScreen(this, true);
                    return;
                }
                resultList.enabled = true;
                targetMenu.enabled = true;
                removeComponent(infoBox);
                focus(targetMenu);
            } else
            if(event.type == 35)
                hub.closeScreen(this, true);
            else
            if(event.type == -100 && currentDialog == null)
                // The wait cancelled before anything was shown
                hub.closeScreen(this, true);
            // A new if rather than else-if. The codes tested above never equal those tested below,
            // so at most one branch runs per event.
            if(event.type == 11)
            {
                // Player selected from list
                playerName = playerNames[playerList.selectedId()];
                // Because items were added with id i, the selected id indexes the parallel arrays;
                // a pk value of 1, for example, reads Resources.switchStates[1].
                pkSettingName = Resources.switchStates[pkSettings[playerList.selectedId()]];
                // A fresh menu is built on each pick and replaces the previous reference.
                actionMenu = new CardMenu(centeredRect(BattleLayout.menuArea), BattleLayout.menuStyle, 2, 20);
                actionMenu.addItem(1, "\u67e5\u770b");
                actionMenu.addItem(2, "\u5199\u4fe1");
                actionMenu.addItem(6, "\u8bed\u97f3");
                // For ranks 2 and below the attack entry (id 3) is added with the extra false
                // argument; higher ranks get the plain form.
                if(player().rank <= 2)
                    actionMenu.addItem(3, "\u653b\u51fb", false);
                else
                    actionMenu.addItem(3, "\u653b\u51fb");
                actionMenu.addItem(4, "\u4ea4\u6613");
                actionMenu.addItem(5, "\u540d\u7247");
                addMenu(actionMenu);
            } else
            if(event.type == 21)
            {
                // Action selected from player action menu
                if(actionMenu.selectedId() == 1)
                {
                    // The view action uses the same request as type 309; the reply comes back as
                    // 453 or 454.
                    if(waitDialog == null)
                    {
                        waitDialog = new LoadingScreen(null, null, this);
                    }
                    hub.push(waitDialog);
                    getConnection().send(PacketFactory.requestPlayerInfo(playerName, player().getTile()[0], player().getTile()[1]));
                } else
                if(actionMenu.selectedId() == 2)
                {
                    // mode stays 0 here, so OK in commandAction takes the type 300 branch and tags
                    // the notice with 60.
                    showMessageForm(playerName);
                    SanJie.getDisplay().setCurrent(form);
                } else
                if(actionMenu.selectedId() == 3)
                {
                    // Both menus are removed and this screen closed before the next screen is
                    // pushed. The playerName field still holds the chosen name afterwards.
                    removeComponent(actionMenu);
                    removeComponent(playerList);
                    hub.closeScreen(this, false);
                    openBattle(true, playerName);
                } else
                if(actionMenu.selectedId() == 4)
                {
                    removeComponent(actionMenu);
                    removeComponent(playerList);
                    hub.closeScreen(this, false);
                    openTrade(playerName);
                } else
                if(actionMenu.selectedId() == 5)
                {
                    removeComponent(actionMenu);
                    removeComponent(playerList);
                    hub.closeScreen(this, false);
                    openFriendCard(playerName);
                } else
                if(actionMenu.selectedId() == 6)
                {
                    removeComponent(actionMenu);
                    removeComponent(playerList);
                    hub.closeScreen(this, false);
                    openVoiceChat(playerName);
                }
            } else
            if(event.type == 51)
            {
                // Player selected from search result list
                targetMenu = new CardMenu(centeredRect(BattleLayout.menuArea), BattleLayout.menuStyle, 2, 67);
                targetMenu.addItem(1, "\u67e5\u770b");
                targetMenu.addItem(2, "\u5199\u4fe1");
                targetMenu.addItem(6, "\u8bed\u97f3");
                if(player().rank <= 2)
                    targetMenu.addItem(3, "\u653b\u51fb", false);
                else
                    targetMenu.addItem(3, "\u653b\u51fb");
                targetMenu.addItem(4, "\u4ea4\u6613");
                targetMenu.addItem(5, "\u540d\u7247");
                addMenu(targetMenu);
            } else
            if(event.type == 68)
            {
                // Search result action selected
                String playerName = resultList.getSelectedText().substring(0, resultList.getSelectedText().indexOf(" "));
                // The local playerName above shadows the field, so the field is left unchanged for
                // search results.
                if(targetMenu.selectedId() == 1)
                {
                    if(waitDialog == null)
                    {
                        waitDialog = new LoadingScreen(null, null, this);
                    }
                    hub.push(waitDialog);
                    getConnection().send(PacketFactory.requestPlayerInfo(playerName, player().getTile()[0], player().getTile()[1]));
                } else
                if(targetMenu.selectedId() == 2)
                {
                    // mode 2 sends OK in commandAction down the search-result path, which disables
                    // resultList and targetMenu until the notice closes.
                    mode = 2;
                    showMessageForm(playerName);
                    SanJie.getDisplay().setCurrent(form);
                } else
                if(targetMenu.selectedId() == 3)
                {
                    // Unlike the nearby branch, the menus are not removed before the screen
                    // closes.
                    hub.closeScreen(this, false);
                    openBattle(true, playerName);
                } else
                if(targetMenu.selectedId() == 4)
                {
                    hub.closeScreen(this, false);
                    openTrade(playerName);
                } else
                if(targetMenu.selectedId() == 5)
                {
                    hub.closeScreen(this, false);
                    openFriendCard(playerName);
                } else
                if(targetMenu.selectedId() == 6)
                {
                    hub.closeScreen(this, false);
                    openVoiceChat(playerName);
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * Handles server replies: 451 builds the search results, 551 the nearby list, 453 a detail
     * card and 454 an offline notice. Other message types only close the wait dialog.
     */
    public final void handleMessage(ResourceTable reader)
    {
        // Runs for every reply, including types not handled below.
        if(waitDialog != null)
            hub.closeScreen(waitDialog, true);
        int msgType;
        if((msgType = reader.readInt(1)) == 451) // search response
        {
            // The four arrays are read together and indexed by the same i below. The loop assumes
            // raceIds, pkSettings and colorIds are at least as long as playerNames. Only
            // playerNames is checked for null.
            playerNames = reader.readStringArray(23);
            raceIds = reader.readIntArray(122);
            pkSettings = reader.readIntArray(125);
            colorIds = reader.readIntArray(134);
            // Created before the empty check, so resultList is non-null even when nothing is added
            // to the screen.
            resultList = new CardMenu(centeredRect(128, 140), BattleLayout.menuStyle, 50);
            // With no results only the notice is shown; closing it sends code 35 and closes the
            // screen.
            if(playerNames == null || playerNames.length <= 0)
            {
                messageBox = new Dialog2(centeredRect(110, 140), true, true, null);
                messageBox.setText("\u5bf9\u65b9\u4e0d\u5728\u6e38\u620f\u4e2d\u3002");
                messageBox.code = 35;
                addMenu(messageBox);
                return;
            }
            for(int i = 0; i < playerNames.length; i++)
            {
                String padding = "";
                // Pads names shorter than four characters to four. A 2-character name gets 2
                // spaces; for 5 or more characters the bound is negative and no padding is added.
                for(int k = 0; k < 4 - playerNames[i].length(); k++)
                    padding = padding + " ";

                // For the name "Ann", the text is "Ann" + 1 pad + 3 spaces + race + 2 spaces + PK
                // text. Event 68 cuts at the first space, giving "Ann" back.
                resultList.addItem(i, playerNames[i] + padding + "   " + Resources.raceNames[raceIds[i]] + "  " + Resources.switchStates[pkSettings[i]]);
                // Colour index 0 gives white, 1 yellow, 2 red, 3 blue, and any other value green.
                switch(colorIds[i])
                {
                case 0:
                    resultList.setItemColor(i, Draw.rgb(255, 255, 255));
                    break;

                case 1:
                    resultList.setItemColor(i, Draw.rgb(245, 238, 48));
                    break;

                case 2:
                    resultList.setItemColor(i, Draw.rgb(255, 80, 80));
                    break;

                case 3:
                    resultList.setItemColor(i, Draw.rgb(44, 178, 255));
                    break;

                default:
                    resultList.setItemColor(i, Draw.rgb(67, 242, 125));
                    break;
                }
            }

            addMenu(resultList);
        } else
        if(msgType == 551) // nearby players
        {
            // On an empty reply the list is created but disabled and never added; only the notice
            // is shown.
            playerList = new CardMenu(centeredRect(128, 140), BattleLayout.menuStyle, 10);
            playerNames = reader.readStringArray(23);
            raceIds = reader.readIntArray(122);
            pkSettings = reader.readIntArray(125);
            colorIds = reader.readIntArray(134);
            if(playerNames == null || playerNames.length <= 0)
            {
                playerList.enabled = false;
                messageBox = new Dialog2(centeredRect(110, 140), true, true, null);
                // The player's own name starts the empty-scene notice.
                messageBox.setText(player().name + "\u7a7a\u8361\u8361\u7684,\u53ea\u6709\u4f60\u4e00\u4e2a\u4eba\u3002");
                messageBox.code = 35;
                addMenu(messageBox);
                return;
            }
            for(int i = 0; i < playerNames.length; i++)
            {
                String padding = "";
                for(int k = 0; k < 4 - playerNames[i].length(); k++)
                    padding = padding + " ";

                playerList.addItem(i, playerNames[i] + padding + "   " + Resources.raceNames[raceIds[i]] + "  " + Resources.switchStates[pkSettings[i]]);
                switch(colorIds[i])
                {
                case 0:
                    playerList.setItemColor(i, Draw.rgb(255, 255, 255));
                    break;

                case 1:
                    playerList.setItemColor(i, Draw.rgb(245, 238, 48));
                    break;

                case 2:
                    playerList.setItemColor(i, Draw.rgb(255, 80, 80));
                    break;

                case 3:
                    playerList.setItemColor(i, Draw.rgb(44, 178, 255));
                    break;

                default:
                    playerList.setItemColor(i, Draw.rgb(67, 242, 125));
                    break;
                }
            }

            addMenu(playerList);
        } else
        if(msgType == 453) // player card
        {
            String name = reader.readString(4);
            int race = reader.readInt(6);
            int gender = reader.readInt(21);
            int level = reader.readInt(7);
            int crime = reader.readInt(109);
            int health = reader.readInt(127);
            String location = reader.readString(126);
            // The PK setting index from key 110 maps through Resources.switchStates and overwrites
            // the value stored on selection.
            pkSettingName = Resources.switchStates[reader.readInt(110)];
            String guild = reader.readString(140);
            String title = reader.readString(141);
            int cardsOwned = reader.readInt(143);
            int cardsTotal = reader.readInt(146);
            int wins = reader.readInt(144);
            int losses = reader.readInt(145);
            detailBox = new Dialog2(centeredRect(120, 140), true, true, BattleLayout.detailStyle);
            detailBox.setAlign(1);
            // The role index is race*2+gender; race 2 with gender 0 gives index 4, and the table's
            // six entries limit race to 0–2 and gender to 0–1. A null title or guild shows a fixed
            // placeholder.
            detailBox.setText("姓名: " + name + "\n" + "角色: " + roleNames[race * 2 + gender] + "\n" + "等级: " + level + "\n" + "称号: " + (title != null ? title : "无") + "\n" + "帮派: " + (guild != null ? guild : "无") + "\n" + "气血: " + health + "%\n" + "战绩: " + wins + "胜" + losses + "败\n" + "PK设置: " + pkSettingName + "\n" + "卡片收集: " + cardsOwned + "/" + cardsTotal + "种\n" + "罪恶: " + crime + "\n" + "位置: " + location + "\n");
            detailBox.code = 100;
            // Added on top with addMenu; event 100 removes it and refocuses the menu for this
            // type.
            addMenu(detailBox);
            focus(detailBox);
        } else if(msgType == 454) {// offline
            // Only the name is read; the box reuses code 100, so closing it follows the same path
            // as the detail card.
            String name = reader.readString(4);
            detailBox = new Dialog2(centeredRect(110, 140), true, true, null);
            detailBox.setAlign(1);
            detailBox.setText(name + "已下线");
            detailBox.code = 100;
            addMenu(detailBox);
            focus(detailBox);
            // Sent only when the map screen (id 3) exists: the literal prefix followed by the offline name.
            GameMapScreen map = (GameMapScreen)hub.getObject(3);
            if (map != null)
                map.addFlag("thepasser" + name);
        }
    }

    /**
     * Build the player search form with a name input field.
     */
    private void setupSearchForm()
    {
        // Commands.openForm tells which form is open: 3 search, 4/5/6 message forms. commandAction
        // resets it to 0.
        Commands.openForm = 3;
        // Prefilled with the last search name, limited to 8 characters; constraint 0 is
        // TextField.ANY.
        form = new Form("\u641c\u7d22\u73a9\u5bb6");
        nameField = new TextField("\u73a9\u5bb6\u540d", lastSearchName, 8, 0);
        // Command type 1 is Command.SCREEN; only the priorities set their order.
        okCommand = new Command("\u786e\u5b9a", 1, Commands.okPriority);
        backCommand = new Command("\u8fd4\u56de", 1, Commands.cancelPriority);
        form.append(nameField);
        form.addCommand(backCommand);
        form.addCommand(okCommand);
        form.setCommandListener(this);
    }

    /**
     * Build the direct message form with recipient and content fields.
     */
    private void showMessageForm(String recipientName)
    {
        // Type 309 matches no case and leaves Commands.openForm as it was.
        switch(type)
        {
        case 300: // nearby player
            Commands.openForm = 5;
            break;

        case 301: // search player
            Commands.openForm = 4;
            break;

        case 310: // direct message
            Commands.openForm = 6;
            break;
        }
        // The content field allows at most 60 characters.
        form = new Form("\u6d88\u606f\u8bf7\u52ff\u8d85\u8fc760\u5b57\u7b26");
        // Shown read-only; commandAction reads it back with getText() to address the chat packet.
        recipientItem = new StringItem("收件人", recipientName);
        contentField = new TextField("\u5185\u5bb9", lastMessage, 60, 0);
        okCommand = new Command("\u786e\u5b9a", 1, Commands.okPriority);
        backCommand = new Command("\u8fd4\u56de", 1, Commands.cancelPriority);
        form.append(recipientItem);
        form.append(contentField);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
    }

    /**
     * Save form input state before leaving (to restore when re-opening).
     * For search form: saves the search name.
     * For message forms: saves the message content.
     */
    public final void saveInput()
    {
        // Copies typed text into the statics so the next form opened in any instance starts with
        // it. Types 300 and 310 only have a message form, while 301 may have built either form.
        switch(type)
        {
        default:
            break;

        case 300:
        case 310:
            if(contentField != null)
                lastMessage = contentField.getString();
            break;

        case 301:
            if(nameField != null)
                lastSearchName = nameField.getString().trim();
            if(contentField != null)
                lastMessage = contentField.getString();
            break;
        }
    }

    public final void commandAction(Command command, Displayable displayable)
    {
        try
        {
            // Cleared on any command, since the form is being left or acted on.
            Commands.openForm = 0;
            // Both forms use the same two labels, so one handler serves both.
            if(command.getLabel().equals("\u8fd4\u56de"))
            {
                // No return here, so the currentDialog checks below still run for type 310.
                if(type == 310)
                {
                    hub.closeScreen(this, true);
                    hub.setPaused(true);
                    SanJie.getDisplay().setCurrent(hub);
                }
                // Back from a form opened over the nearby list closes the screen. Back from an
                // action or target menu returns to hub with that menu still shown.
                if(playerList == currentDialog)
                {
                    hub.closeScreen(this, true);
                    hub.setPaused(true);
                    SanJie.getDisplay().setCurrent(hub);
                } else
                if(actionMenu == currentDialog || targetMenu == currentDialog)
                {
                    hub.setPaused(true);
                    SanJie.getDisplay().setCurrent(hub);
                    return;
                }
            } else
            if(command.getLabel().equals("\u786e\u5b9a"))
            {
                // The direct or search-result message path. Text that is blank after trimming
                // sends nothing and leaves the form up.
                if(type == 310 || mode == 2)
                {
                    if(contentField.getString().trim().length() != 0)
                    {
                        // The packet carries the full untrimmed text and the player's current
                        // tile.
                        getConnection().send(PacketFactory.sendChat(recipientItem.getText(), contentField.getString(), player().getTile()[0], player().getTile()[1]));
                        infoBox = new Dialog2(centeredRect(80, 32), true, true, BattleLayout.sentStyle);
                        infoBox.setText("\u4fe1\u606f\u5df2\u53d1\u51fa\u3002");
                        lastMessage = "";
                        // Code 80 makes handleEvent close the screen in direct mode, or otherwise
                        // return to the target menu.
                        infoBox.code = 80;
                        addMenu(infoBox);
                        hub.setPaused(true);
                        SanJie.getDisplay().setCurrent(hub);
                        // Only on the search-result path are the menus disabled; mode returns to 0
                        // for the next action.
                        if(mode == 2)
                        {
                            resultList.enabled = false;
                            targetMenu.enabled = false;
                            mode = 0;
                        }
                    }
                } else
                if(type == 301)
                {
                    // The empty check is not trimmed, so a name of spaces is still sent, while the
                    // saved copy is trimmed.
                    if(!nameField.getString().equals(""))
                    {
                        getConnection().send(PacketFactory.searchPlayer(nameField.getString(), player().getTile()[0], player().getTile()[1]));
                        lastSearchName = nameField.getString().trim();
                        SanJie.getDisplay().setCurrent(hub);
                        // A new loading screen per search; the 451 reply closes it in
                        // handleMessage.
                        waitDialog = new LoadingScreen("\u641c\u5bfb\u73a9\u5bb6\u4e2d,\u8bf7\u7a0d\u7b49...", null, this);
                        hub.push(waitDialog);
                    }
                } else
                if(type == 300 && contentField.getString().trim().length() != 0)
                {
                    // Nearby-list path: same packet, but the notice uses code 60, which
                    // handleEvent answers by re-enabling both menus.
                    getConnection().send(PacketFactory.sendChat(recipientItem.getText(), contentField.getString(), player().getTile()[0], player().getTile()[1]));
                    infoBox = new Dialog2(centeredRect(80, 32), true, true, BattleLayout.sentStyle);
                    infoBox.setText("\u4fe1\u606f\u5df2\u53d1\u51fa\u3002");
                    lastMessage = "";
                    infoBox.code = 60;
                    // Disabled until the notice closes with event 60 or 63.
                    playerList.enabled = false;
                    actionMenu.enabled = false;
                    hub.setPaused(true);
                    SanJie.getDisplay().setCurrent(hub);
                    addMenu(infoBox);
                }
            }
        }
        catch(Exception exception)
        {
            exception.printStackTrace();
        }
    }

    /**
     * keys[6] is treated as back and walks up one overlay; returning true means the press was
     * consumed.
     */
    public final boolean handleKeys(boolean keys[])
    {
        // In direct mode keys are left entirely to others.
        if(directMode)
            return false;
        if(type == 309 && keys[6])
        {
            hub.hideWaiting();
            hub.closeScreen(this, true);
            return true;
        }
        if(keys[6])
        {
            // From either top-level list, back closes the screen.
            if(playerList == currentDialog || resultList == currentDialog)
            {
                hub.closeScreen(this, true);
            } else
            if(actionMenu == currentDialog)
            {
                removeComponent(actionMenu);
                playerList.enabled = true;
                focus(playerList);
            } else
            if(detailBox == currentDialog)
            {
                removeComponent(detailBox);
                // A non-null actionMenu means the details came from the nearby list; otherwise
                // this assumes the search-side targetMenu exists.
                if(actionMenu != null)
                {
                    actionMenu.enabled = true;
                    focus(actionMenu);
                } else
                {
                    targetMenu.enabled = true;
                    focus(targetMenu);
                }
            } else
            if(targetMenu == currentDialog)
            {
                removeComponent(targetMenu);
                focus(resultList);
            } else
            if(messageBox == currentDialog)
            {
                hub.closeScreen(this, true);
            } else
            if(infoBox == currentDialog)
                return false;
            // Every other back press, including one with none of these overlays current, hides hub
            // waiting and is consumed.
            hub.hideWaiting();
            return true;
        }
        return false;
    }

    /**
     * Opens a BattleScreen from the map screen (id 3); openTrade opens a TradeScreen.
     */
    public final void openBattle(boolean isAmbush, String playerName)
    {
        // The map screen is fetched as object 3 and cast; both callers pass true for isAmbush.
        hub.push(new BattleScreen((GameMapScreen)hub.getObject(3), isAmbush, playerName));
    }

    public final void openTrade(String playerName)
    {
        // Passes the name with the fixed type code 700, matching the code style of this screen's
        // types.
        hub.push(new TradeScreen(playerName, 700, true));
    }

    public final void openFriendCard(String playerName)
    {
        // Same pattern with code 802.
        hub.push(new FriendCardScreen(playerName, 802, true));
    }

    public final void openVoiceChat(String playerName)
    {
        // Same pattern with code 900 and no flag.
        hub.push(new VoiceChatScreen(playerName, 900));
    }
}
