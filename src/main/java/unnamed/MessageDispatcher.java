/*
 * Routes each incoming server packet, picked by the integer in field 1 of the ResourceTable,
 * either to the screen that should see it or directly into the player, the message lists and
 * shared client state. Most kinds go through forwardToHandler, which looks a screen up by id on
 * the session and reports whether that screen took the packet. Chained calls try a second or third
 * screen only when the earlier one was absent or threw. Inventory kinds refresh the player's load
 * before and after changing item counts. Any exception inside a case is printed and the rest of
 * that case is skipped.
 */
package unnamed;

import game.program.SanJie;

import java.util.Vector;

public final class MessageDispatcher {

    /**
     * Gives access to the sub-screens looked up by id, the player, the connection, the message
     * list and the map info that every case below reaches through.
     */
    private GameScreen2 session;

    public MessageDispatcher(GameScreen2 session) {
        this.session = session;
    }

    /**
     * Delivers the packet to the screen with this id on the manager's stack. Returns false when
     * the screen is missing or its handler throws. The
     * exception is discarded, so a fallback chain also passes the packet to the next handler after
     * one that threw.
     */
    private boolean forwardToHandler(int id, ResourceTable res) {
        try {
            GameScreen obj = this.session.getObject(id);
            if (obj != null) {
                obj.handleMessage(res);
                return true;
            }
        } catch (Exception ex) {
        }
        return false;
    }

    public final void handlePacket(ResourceTable res) {
        // Field 1 carries the packet kind; a kind with no matching case is ignored.
        int kind = res.readInt(1);
        try {
            switch (kind) {
                case 100:
                    // Screen 212 gets the packet; only if it is absent or throws does screen 209
                    // get it.
                    if (!forwardToHandler(212, res)) {
                        forwardToHandler(209, res);
                    }
                    break;
                // Both kinds go to the first of screens 300, 301 and 309 that is present and
                // handles the packet without throwing.
                case 453:
                case 454:
                    if (!forwardToHandler(300, res)) { //是否成功给选择角色控制器?
                        if (!forwardToHandler(301, res)) { //是否成功给创建角色控制器?
                            forwardToHandler(309, res);   //给角色大厅控制器
                        }
                    }
                    break;
                case 455:
                    try {
                        // Answers at once with the local tile. If reading the tile throws, the
                        // pair 255, 255 is sent instead.
                        this.session.getConnection().send(PacketFactory.answerPosition(this.session.getPlayer().getTile()[0], SanJie.mainScreen.getPlayer().getTile()[1]));
                    } catch (Exception ex) {
                        this.session.getConnection().send(PacketFactory.answerPosition(255, 255));
                    }
                    break;
                case 451: //创建角色结果
                    forwardToHandler(301, res); //创建角色控制器
                    break;

                /*
                 * 登陆响应
                 */
                case 503: //登陆的响应
                    // Kinds 503 and 505 each go to a single login screen, 202 or 203, with no
                    // fallback.
                    forwardToHandler(202, res);
                    break;
                case 505:
                    forwardToHandler(203, res);
                    break;
                case 513:
                {
                    // Removes amount of itemId from the inventory, recomputing load on both sides
                    // of the change. For example, item 7 with amount 3 calls changeItemCount(7,
                    // -3).
                    int itemId = res.readInt(27);
                    int amount = res.readInt(75);
                    this.session.getPlayer().refreshLoad();
                    this.session.getPlayer().changeItemCount(itemId, -amount);
                    this.session.getPlayer().refreshLoad();
                    // Screen 208 is told only after the inventory change, so it reads the updated
                    // counts.
                    forwardToHandler(208, res);
                }
                break;
                case 514: //锻造合成时修改负荷情况
                {
                    // Only a positive count touches the inventory. Without card bytes, the
                    // player's own Card with that id gets its count field set to count and is
                    // passed to addItem, and nothing is added if no such Card is found. With
                    // bytes, a new Card is decoded and added the same way. A count of 0 or less
                    // goes straight to screen 208.
                    int itemId = res.readInt(27);
                    int count = res.readInt(75);
                    byte[] cardBytes = res.readBytes(106);
                    this.session.getPlayer().refreshLoad();
                    if (count > 0) {
                        if (cardBytes == null) {
                            Card stack1 = this.session.getPlayer().getItem(itemId);
                            if (stack1 != null) {
                                stack1.count = count;
                                this.session.getPlayer().addItem(stack1);
                            }
                        } else {
                            Card stack2 = Draw.decodeCard(cardBytes);
                            stack2.count = count;
                            this.session.getPlayer().addItem(stack2);
                        }
                        this.session.getPlayer().refreshLoad();
                    }
                    forwardToHandler(208, res);
                }
                break;
                case 516: //出售物品后控制结果内容
                    forwardToHandler(208, res);
                    break;
                case 517://真实的增加负荷
                {
                    // Same item handling as kind 514, but the count is applied whatever its sign,
                    // and no screen is told.
                    int itemId = res.readInt(27);
                    int count = res.readInt(75);
                    byte[] cardBytes = res.readBytes(106);
                    this.session.getPlayer().refreshLoad();
                    if (cardBytes == null) {
                        Card itemstack1 = this.session.getPlayer().getItem(itemId);
                        if (itemstack1 != null) {
                            itemstack1.count = count;
                            this.session.getPlayer().addItem(itemstack1);
                        }
                    } else {
                        Card itemstack2 = Draw.decodeCard(cardBytes);
                        itemstack2.count = count;
                        this.session.getPlayer().addItem(itemstack2);
                    }
                    this.session.getPlayer().refreshLoad();
                }
                break;

                case 518:
                {
                    //真实的锻造合成时修改负荷情况
                    int itemId = res.readInt(27);
                    // Same removal as kind 513, without notifying screen 208.
                    int amount = res.readInt(75);
                    this.session.getPlayer().refreshLoad();
                    this.session.getPlayer().changeItemCount(itemId, -amount);
                    this.session.getPlayer().refreshLoad();
                }
                break;

                case 1005: //保存自定义物品响应
                {
                    // Drops the acknowledged id from the session's pending collection while
                    // holding its lock. The id is boxed so that remove is given an object to match
                    // by equality.
                    int id = res.readInt(99);
                    synchronized (this.session.getPending()) {
                        this.session.getPending().remove(new Integer(id));
                    }
                }
                break;
                case 610: //云游僧现身通知
                {
                    // Acts only in client mode 1; in any other mode the notice is dropped. If an
                    // action is pending, the screen tied to that action code is closed first
                    // (codes 3 and 4 both close screen 301, and code 7 only repaints). The code is
                    // then cleared and the session is made the current display before the map
                    // screen receives the name.
                    String callerName = res.readString(226);

                    if (ClientState.mode == 1) {
                        if (ClientState.pendingAction > 0) {
                            try {
                                switch (ClientState.pendingAction) {
                                    case 1: /* makeItem */
                                        this.session.getObject(304).close();
                                        break;
                                    case 2: /* reclaimItem */
                                        this.session.getObject(303).close();
                                        break;
                                    case 3: /* buyItem */
                                        this.session.getObject(301).close();
                                        break;
                                    case 4: /* sellItem */
                                        this.session.getObject(301).close();
                                        break;
                                    case 5: /* repair */
                                        this.session.getObject(300).close();
                                        break;
                                    case 6: /* recover */
                                        this.session.getObject(310).close();
                                        break;
                                    case 7: /* refresh */
                                        this.session.repaint();
                                        break;
                                    case 8: /* Relive */
                                        this.session.getObject(501).close();
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            // Cleared even when closing threw, so the display is still returned to
                            // the session.
                            ClientState.pendingAction = 0;
                            SanJie.getDisplay().setCurrent(this.session);
                        }

                        // Screen 3 is cast to GameMapScreen; if getObject returns null, the call
                        // below throws into the outer catch.
                        GameMapScreen mapScreen = (GameMapScreen) this.session.getObject(3);
                        mapScreen.sendMessage(callerName);
                    }
                }
                break;

                case 608:
                {
                    // A missing text field adds nothing to the message list.
                    String text = res.readString(115);
                    if (text != null) {
                        this.session.getMessages().addElement(text);
                    }
                }
                break;
                case 602:
                case 604:
                case 605:
                case 606:
                case 607:
                {
                    // Builds one unread inbox entry from field 4 (name) and field 31 (text). Kinds
                    // map as 602→0, 604→1, 605→2 with extra text from field 108, 606→3, and 607→4
                    // with a trimmed target name and a numeric target id. Kinds 604, 606 and 607
                    // also raise the matching flag on the shared SlotList.
                    CacheEntry entry = new CacheEntry();
                    SlotList slots = SlotList.getInstance();

                    entry.name = res.readString(4);
                    entry.text = res.readString(31);
                    entry.read = false;
                    if (kind == 604) {
                        entry.kind = 1;
                        slots.hasNewSystemMessage = true;
                    } else if (kind == 605) {
                        entry.kind = 2;
                        entry.extra = res.readString(108);
                    } else if (kind == 606) {
                        entry.kind = 3;
                        slots.hasKind3 = true;
                    } else if (kind == 607) {
                        entry.kind = 4;
                        entry.targetName = res.readString(135).trim();
                        // parseInt throws on text that is not a number; the outer catch then drops
                        // the entry before slots.add is reached.
                        entry.targetId = Integer.parseInt(res.readString(136).trim());
                        slots.hasKind4 = true;
                    } else {
                        entry.kind = 0;
                    }

                    slots.add(entry);
                }
                break;
                case 703:
                case 705:
                    // Screen 8 gets the packet first, then screen 9 only if 8 is absent or throws.
                    if (!forwardToHandler(8, res)) {
                        forwardToHandler(9, res);
                    }
                    break;

                case 808: //加入好友确认对话框
                case 809:
                case 805:
                case 801: //好友操作结果
                case 804: //増加好友结果
                    // All five friend-related kinds go to screen 306.
                    forwardToHandler(306, res);
                    break;
                case 201: //选角色
                case 202: //选角色成功回复
                    forwardToHandler(212, res);
                    break;
                case 1003: //取组队信息
                {
                    int itemId = res.readInt(27);
                    byte[] cardBytes = res.readBytes(106);

                    // A positive id adds exactly one item. It is taken from the player's
                    // item with that id, or decoded from the packet bytes when they are present.
                    if (itemId > 0) { //需要装备栏
                        this.session.getPlayer().refreshLoad();
                        if (cardBytes == null) {
                            Card item1 = this.session.getPlayer().getItem(itemId);
                            if (item1 != null) {
                                item1.count = 1;
                                this.session.getPlayer().addItem(item1);
                            }
                        } else {
                            Card item2 = Draw.decodeCard(cardBytes);
                            item2.count = 1;
                            this.session.getPlayer().addItem(item2);
                        }
                        this.session.getPlayer().refreshLoad();
                    }

                    // The packet goes to screen 10 only when that screen is open and its battleId
                    // equals field 99. Otherwise the text in field 31 becomes an unread kind-1
                    // notice in the SlotList, added after any item change above.
                    boolean forThisBattle = false;

                    GameScreen battleScreen = this.session.getObject(10);
                    if (battleScreen != null) {
                        // Field 99 is read only when screen 10 exists. Screen 10 is assumed to be
                        // a BattleScreen by the cast below.
                        int battleId = res.readInt(99);

                        if (((BattleScreen) battleScreen).battleId == battleId) {
                            forThisBattle = true;
                        }
                    }
                    if (forThisBattle) {

                        forwardToHandler(10, res);
                    } else {
                        CacheEntry entry2 = new CacheEntry();
                        entry2.name = "系统信息";
                        entry2.text = res.readString(31);
                        entry2.read = false;
                        entry2.kind = 1;
                        SlotList.getInstance().add(entry2);
                    }
                }
                break;

                case 1004: //组队信息
                    // Team information goes to the map screen, id 3, like the attribute kinds
                    // further down.
                    forwardToHandler(3, res);
                    break;

                case 1001: //查询组队结果
                    forwardToHandler(10, res);
                    break;
                case 701: //自动脱离组队
                case 707:
                    // Both kinds go to screen 6 with no fallback.
                    forwardToHandler(6, res);
                    break;
                case 661:
                    forwardToHandler(7, res);
                    break;
                case 1603: //说话音乐改变
                {
                    int music = res.readInt(109);
                    this.session.getPlayer().setMusic(music);
                }
                break;
                case 2006: //修改属性
                case 2011: //星级
                case 2008: //技能研究图和命令个数
                case 552: //属性点分配
                    // All four attribute-related kinds go to the map screen, id 3.
                    forwardToHandler(3, res);
                    break;
                case 551: //周围用户群的显示
                {
                    // Field 129 equal to 1 also hands the packet to screen 300 after the members
                    // are rebuilt.
                    int requested = res.readInt(129);

                    //如果城镇不是当前同步的城镇，则忽略这个包的处理
                    //新的信息还没有到，则忽略当前的信息
                    int zoneId = res.readInt(30);

                    // A list for a zone other than the current map sub-id is dropped before
                    // anything is cleared, so it cannot replace the members shown for the current
                    // zone.
                    if (zoneId != this.session.mapInfo.mapSubId) {
                        return;
                    }

                    //清除该城镇的所有人物
                    Vector entries = this.session.loadingView.objects.entities;
                    // Walks backwards while holding the vector's lock, so each removal leaves the
                    // indexes still to visit unchanged. Only MapMember entities are removed; other
                    // objects stay.
                    synchronized (entries) {
                        for (int i = entries.size() - 1; i >= 0; i--) {
                            Object entity = entries.elementAt(i);
                            if (entity instanceof MapMember) {
                                this.session.loadingView.objects.remove((MapMember) entity);
                            }
                        }
                    }

                    String[] names = res.readStringArray(23);
                    int[] type_ids = res.readIntArray(122); //体型
                    int[] levels = res.readIntArray(130); //级别
                    int[] ranks = res.readIntArray(131); //星级
                    int[] group_stats = res.readIntArray(125);
                    int[] status_stats = res.readIntArray(134);
                    int[] locationX = res.readIntArray(132);
                    int[] locationY = res.readIntArray(133);
                    int[] sex_ids = res.readIntArray(148); //性别
                    // A missing sex array becomes all zeros so that the loop can still index it
                    // per name.
                    if (sex_ids == null && names != null) {
                        sex_ids = new int[names.length];
                    }
                    // Holds keys of the form x-y, e.g. 12-7, for tiles already filled. A later
                    // member on the same tile is skipped, as are members with x or y equal to 255
                    // and the entry carrying the local player's own name. The other arrays are
                    // indexed by the names index.
                    Vector positions = new Vector();

                    GameMapScreen mapScreen = (GameMapScreen) this.session.getObject(3);
                    if (names != null) {
                        for (int i = 0; i < names.length; i++) {
                            if ((locationX[i] != 255) && (locationY[i] != 255)) {
                                if (!positions.contains(new StringBuffer().append(locationX[i]).append("-").append(locationY[i]).toString())) {
                                    if (!names[i].equals(this.session.getPlayer().name)) {
                                        mapScreen.addMapMember(names[i], sex_ids[i],
                                                type_ids[i],
                                                levels[i], status_stats[i],
                                                ranks[i],
                                                group_stats[i], locationX[i],
                                                locationY[i]);
                                        positions.addElement(new StringBuffer().append(locationX[i]).append("-").append(locationY[i]).toString());
                                    }
                                }
                            }
                        }
                    }
                    // Screen 300 sees the packet only after the member list has been rebuilt.
                    if (requested == 1) { //进入新地图
                        forwardToHandler(300, res); //发送给选人控制器
                    }
                }
                break;
                case 1554: //创建帮派
                case 1555: //申请加入
                case 1556: //帮派信息
                case 1558: //退出帮派
                    // All four guild kinds go to screen 10.
                    forwardToHandler(10, res);
                    break;
                case 1602: //人物id
                {
                    // Field 141 is stored as the player's title without checking for null.
                    String id = res.readString(141);
                    this.session.getPlayer().title = id;
                }
                break;
                case 1601: //帮派
                {
                    String syndicateName = res.readString(140);
                    this.session.getPlayer().guild = syndicateName;
                }
                break;
                case 1604: //人物属性变化
                {
                    // Each value is read with -1 as the second argument, and only values of 0 or
                    // more are applied, so -1 leaves that attribute unchanged. For example, field
                    // 11 = 500 with the rest at -1 sets gold alone.
                    int gold = res.readIntOr(11, -1);
                    int level = res.readIntOr(12, -1);
                    int mode = res.readIntOr(9, -1);
                    int food = res.readIntOr(10, -1);
                    int music = res.readIntOr(109, -1);
                    if (gold >= 0) {
                        this.session.getPlayer().setGold(gold);
                    }
                    if (level >= 0) {
                        this.session.getPlayer().setLevel(level);
                    }
                    if (mode >= 0) {
                        this.session.getPlayer().setMode(mode);
                    }
                    if (food >= 0) {
                        this.session.getPlayer().setFood(food);
                    }
                    if (music >= 0) {
                        this.session.getPlayer().setMusic(music);
                    }
                }
                break;
                case 1605: //查询框
                {
                    // Index from field 151, value from field 152; e.g. index 2 and value 40 set
                    // slot 2 to 40.
                    int index = res.readInt(151);
                    int value = res.readInt(152);
                    // Out-of-range indexes are ignored rather than throwing.
                    if ((index >= 0) && (index < Commands.rmsTempVars.length)) {
                        Commands.rmsTempVars[index] = value;
                    }
                }
                break;
                case 501:
                    forwardToHandler(201, res);
                    break;
                case 611: //战斗开始
                case 612: //战斗结果
                case 613: //战斗回合
                {
                    // Screen 900 is tried first, then 902. The battle text from field 115 is
                    // appended afterwards whichever screen took the packet, even when neither did.
                    if (!forwardToHandler(900, res)) {
                        forwardToHandler(902, res);
                    }
                    String s = res.readString(115);
                    if (s != null) {
                        this.session.getMessages().addElement(s);
                    }
                }
                break;
                case 1503: //系统消息
                    // Field 115 is read once for the null check and again for the value that is
                    // stored.
                    if (res.readString(115) != null) {
                        Commands.pendingNotice = res.readString(115);
                    }
                    break;
                case 3001:
                case 3003:
                case 3004:
                case 3006:
                case 3007:
                case 3008:
                    // All six kinds go to screen 209 with no fallback.
                    forwardToHandler(209, res);
                    break;
                case 4001: //改变地图
                    // The map-change kind goes to screen 700, the same screen the trade kinds use.
                    forwardToHandler(700, res);
                    break;
                case 4007:
                {
                    // Gold from field 179 and the parallel name and id arrays go straight to
                    // screen 700. If that screen is not open, the call throws into the outer
                    // catch.
                    int gold = res.readInt(179);
                    String[] cardNames = res.readStringArray(180);
                    int[] cardIds = res.readIntArray(185);
                    TradeScreen tradeScreen = (TradeScreen) this.session.getObject(700);
                    tradeScreen.setPartnerOffers(gold, cardNames, cardIds);
                }
                break;
                case 4605: //途径
                    forwardToHandler(810, res);
                    break;
                case 4601: //家族列表
                    // Family list and building information go to screens 710 and 711, and the
                    // route kind goes to 810.
                    forwardToHandler(710, res);
                    break;
                case 4603: //建筑信息
                    forwardToHandler(711, res);
                    break;
                case 903: //礼物
                {
                    // Only types 1 and 2 change the inventory. Each uses up one of each item named
                    // in fields 97 and 98. Type 2 also adds a single item: the player's own Card
                    // when field 27 is positive, otherwise one decoded from the bytes in field
                    // 106. Type 0 or any other value changes nothing here.
                    int type = res.readInt(94); //货物类别 0起送，1礼物，2物品，
                    int itemId = res.readInt(27);
                    byte[] cardBytes = res.readBytes(106);
                    int firstItemId = res.readInt(97);
                    int secondItemId = res.readInt(98);
                    String text = res.readString(137);
                    if ((type != 0) && ((type == 1) || (type == 2))) {
                        this.session.getPlayer().changeItemCount(firstItemId, -1);
                        this.session.getPlayer().changeItemCount(secondItemId, -1);
                        this.session.getPlayer().refreshLoad();
                        if (type == 2) { //物品
                            if (itemId > 0) {
                                Card item1 = this.session.getPlayer().getItem(itemId);
                                if (item1 != null) {
                                    item1.count = 1;
                                    this.session.getPlayer().addItem(item1);
                                    this.session.getPlayer().refreshLoad();
                                }
                            } else if (cardBytes != null) {
                                Card item3 = Draw.decodeCard(cardBytes);
                                item3.count = 1;
                                this.session.getPlayer().addItem(item3);
                                this.session.getPlayer().refreshLoad();
                            }
                        }
                    }

                    // If screen 307 does not take the packet, the text from field 137 is queued as
                    // an unread kind-1 notice.
                    if (!forwardToHandler(307, res)) {
                        CacheEntry entry = new CacheEntry();
                        entry.name = "系统信息";
                        entry.text = text;
                        entry.read = false;
                        entry.kind = 1;
                        SlotList.getInstance().add(entry);
                    }
                }
                break;

                case 4501: //好友上下线
                case 4503:
                case 4511: //好友请求
                    // Friend status and friend requests go to screen 800; join requests go to 802.
                    forwardToHandler(800, res);
                    break;
                case 4515: //申请加入好友列表
                    forwardToHandler(802, res);
                    break;
                case 4513: //好友发送的信息
                {
                    // Uses the same mode-1 check and pending-action closing as kind 610, then
                    // passes the requester's name to the map screen.
                    String requesterName = res.readString(202);

                    if (ClientState.mode == 1) {
                        if (ClientState.pendingAction > 0) {
                            try {
                                switch (ClientState.pendingAction) {
                                    case 1: /* makeItem */
                                        this.session.getObject(304).close();
                                        break;
                                    case 2: /* reclaimItem */
                                        this.session.getObject(303).close();
                                        break;
                                    case 3: /* buyItem */
                                        this.session.getObject(301).close();
                                        break;
                                    case 4: /* sellItem */
                                        this.session.getObject(301).close();
                                        break;
                                    case 5: /* repair */
                                        this.session.getObject(300).close();
                                        break;
                                    case 6: /* recover */
                                        this.session.getObject(310).close();
                                        break;
                                    case 7: /* refresh */
                                        this.session.repaint();
                                        break;
                                    case 8: /* Relive */
                                        this.session.getObject(501).close();
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            ClientState.pendingAction = 0;
                            SanJie.getDisplay().setCurrent(this.session);
                        }

                        GameMapScreen mapScreen = (GameMapScreen) this.session.getObject(3);
                        mapScreen.onCardExchangeRequest(requesterName);
                    }
                }
                break;

                case 4505: //加好友收来的信息
                    forwardToHandler(801, res);
                    break;

                case 4009: //交谈显示
                {
                    String requesterName = res.readString(175);
                    int mode = ClientState.mode;

                    // Trade requests show only when trade is enabled and the mode is 1. Pending
                    // actions are handled the same way as in the notice case.
                    if (this.session.getPlayer().tradeEnabled && (mode == 1)) {
                        if (ClientState.pendingAction > 0) {
                            try {
                                switch (ClientState.pendingAction) {
                                    case 1: /* makeItem */
                                        this.session.getObject(304).close();
                                        break;
                                    case 2: /* reclaimItem */
                                        this.session.getObject(303).close();
                                        break;
                                    case 3: /* buyItem */
                                        this.session.getObject(301).close();
                                        break;
                                    case 4: /* sellItem */
                                        this.session.getObject(301).close();
                                        break;
                                    case 5: /* repair */
                                        this.session.getObject(300).close();
                                        break;
                                    case 6: /* recover */
                                        this.session.getObject(310).close();
                                        break;
                                    case 7: /* refresh */
                                        this.session.repaint();
                                        break;
                                    case 8: /* Relive */
                                        this.session.getObject(501).close();
                                        break;
                                }
                            } catch (Exception ex) {
                                ex.printStackTrace();
                            }

                            ClientState.pendingAction = 0;
                            SanJie.getDisplay().setCurrent(this.session);
                        }

                        // The map screen is reached only when trade is enabled and the mode is 1;
                        // otherwise the request is dropped.
                        GameMapScreen mapScreen = (GameMapScreen) this.session.getObject(3);
                        mapScreen.onTradeRequest(requesterName);
                    }
                }
                break;

                case 4008: //在地图上

                    // Screen 700 is tried first, then 703.
                    if (!forwardToHandler(700, res)) {
                        forwardToHandler(703, res);
                    }
                    break;

                // The partner's confirmation goes to the trade screen directly; if screen 700 is
                // not open, the call throws into the outer catch.
                case 4011:
                    ((TradeScreen) this.session.getObject(700)).setPartnerConfirmed();
                    break;

                case 4005: //加入地图
                    forwardToHandler(700, res);
                    break;
                case 651: //查回礼物
                    // Screen 207 also receives the drop and pick-up kinds below, after their
                    // inventory changes.
                    forwardToHandler(207, res);
                    break;

                case 852: //扔物品
                {
                    int itemId = res.readInt(27);
                    int count = res.readInt(75);
                    int mode = res.readInt(9);
                    this.session.getPlayer().refreshLoad();
                    // The item count drops by count, and the mode is set from field 9 before load is
                    // recomputed.
                    this.session.getPlayer().changeItemCount(itemId, -count);
                    this.session.getPlayer().setMode(mode);
                    this.session.getPlayer().refreshLoad();
                    // Screen 207 sees the packet only after the count and mode are updated.
                    forwardToHandler(207, res);
                }
                break;

                case 853: //捡物品
                {
                    // With a positive count, an item already in the inventory (indexOfItem not -1)
                    // has its Card count set to count and is re-added. An item not yet held is
                    // decoded from the bytes in field 106 when they are present; with neither,
                    // nothing is added.
                    int itemId = res.readInt(27);
                    int count = res.readInt(75);
                    int mode = res.readInt(9);
                    byte[] cardBytes = res.readBytes(106);

                    this.session.getPlayer().refreshLoad();
                    if (count > 0) {
                        int index = this.session.getPlayer().indexOfItem(itemId);
                        if (index != -1) {
                            Card item1 = this.session.getPlayer().getItem(itemId);
                            if (item1 != null) {
                                item1.count = count;
                                this.session.getPlayer().addItem(item1);
                            }
                        } else if (cardBytes != null) {
                            Card item2 = Draw.decodeCard(cardBytes);
                            item2.count = count;
                            this.session.getPlayer().addItem(item2);
                        }
                        this.session.getPlayer().refreshLoad();
                    }
                    // The mode from field 9 is applied whatever the count.
                    this.session.getPlayer().setMode(mode);
                    forwardToHandler(207, res);
                }
                break;

                case 1551: //地图屏幕提示信息
                {
                    String challengerName = res.readString(4);

                    // The refusal status starts at 1 and stays 1 when the mode is not 1 or scripts
                    // are queued. It becomes 3 on maps of type 1 or 2, whatever the mode, and 2
                    // when the challenge comes from a different map type or map group.
                    int status = 1;

                    if ((this.session.mapInfo.mapType == 2) || (this.session.mapInfo.mapType == 1)) {
                        status = 3;
                    } else if (ClientState.mode == 1) {

                        // Field 30 and field 119 are read only when no scripts are queued.
                        if (this.session.scriptQueue.pendingCount() == 0) {
                            int mapCode = res.readInt(30); //地图id
                            int mapType = res.readInt(119);
                            // Map ids are compared by hundreds: 1203 against a current 1250 gives
                            // 12 and 12 and is accepted, while 1303 is not.
                            if ((mapType == this.session.mapInfo.mapType) && (mapCode / 100 == this.session.mapInfo.mapSubId / 100)) {
                                this.session.getConnection().send(
                                        PacketFactory.acceptChallenge(challengerName, this.session.getPlayer().getTile()[0],
                                        this.session.getPlayer().getTile()[1]));

                                // Any pending screen is closed only after the acceptance has been
                                // sent.
                                if (ClientState.pendingAction > 0) {
                                    try {
                                        switch (ClientState.pendingAction) {
                                            case 1: /* makeItem */
                                                this.session.getObject(304).close();
                                                break;
                                            case 2: /* reclaimItem */
                                                this.session.getObject(303).close();
                                                break;
                                            case 3: /* buyItem */
                                                this.session.getObject(301).close();
                                                break;
                                            case 4: /* sellItem */
                                                this.session.getObject(301).close();
                                                break;
                                            case 5: /* repair */
                                                this.session.getObject(300).close();
                                                break;
                                            case 6: /* recover */
                                                this.session.getObject(310).close();
                                                break;
                                            case 7: /* refresh */
                                                this.session.repaint();
                                                break;
                                            case 8: /* Relive */
                                                this.session.getObject(501).close();
                                                break;
                                        }
                                    } catch (Exception ex) {
                                        ex.printStackTrace();
                                    }

                                    ClientState.pendingAction = 0;
                                    SanJie.getDisplay().setCurrent(this.session);
                                }


                                // Setting mode 2 before the battle starts means later challenges
                                // are refused with status 1, and trade requests and notices, which
                                // need mode 1, are ignored.
                                ClientState.mode = 2;

                                GameMapScreen mapScreen = (GameMapScreen) this.session.getObject(3);
                                mapScreen.startPlayerBattle(false, challengerName);
                                // Returns so that the refusal below is not also sent.
                                return;
                            } else {
                                status = 2;
                            }
                        }
                    }

                    // Sends the refusal with the computed status and the local tile.
                    this.session.getConnection().send(PacketFactory.refuseChallenge(challengerName, status, this.session.getPlayer().getTile()[0], this.session.getPlayer().getTile()[1]));
                }
                break;
                case 405: //心跳包
                    // Answers the server's heartbeat with a ping.
                    this.session.getConnection().send(PacketFactory.ping());
                    break;
            }
        } catch (Exception ex) {
            // Prints any failure from a case; handlePacket still returns normally to its caller.
            ex.printStackTrace();
        }
    }
}
