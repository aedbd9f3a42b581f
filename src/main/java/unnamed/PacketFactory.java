/*
 * Turns each client request into a fresh byte array. Every method is static, creates its own
 * PacketWriter, writes the command id first and then the request's fields in a fixed order, and
 * returns toByteArray(). No writer is shared between calls, so packets never affect one another.
 * The only shared state is the static Commands fields, which supply the device block, and the
 * account and password fields that login and enterServer set. Optional fields are chosen by null
 * checks on arrays and tokens or by sign and value tests on ints, so the caller's arguments decide
 * which fields appear.
 */
package unnamed;

/**
 * Builds the byte payload for each client request. Every packet starts with field 1 holding the
 * command id, followed by tag/value fields written through PacketWriter. Tags are shared across
 * commands, so 86 and 87 carry the two trailing ints of many unrelated requests. Apart from
 * login and enterServer, the methods read Commands but never write it.
 */
public final class PacketFactory {
    /**
     * The smallest packet: command id 3 and nothing else.
     */
    public static final byte[] ping() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3);
        return w.toByteArray();
    }

    /**
     * Command 404. answerPosition writes the same two position fields under command 456, so only
     * field 1 tells the two packets apart.
     */
    public static final byte[] reportPosition(int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 404);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 405 with no fields after the id.
     */
    public static final byte[] requestState() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 405);
        return w.toByteArray();
    }

    public static final byte[] answerPosition(int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 456);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command id 2 with no other fields.
     */
    public static final byte[] requestInfo() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2);
        return w.toByteArray();
    }

    /**
     * The account string, password, gender and race are followed by the same device block that
     * login, enterServer and sendDialogResult send. This block is fields 138, 139, 162, 190, 191
     * and optionally 159.
     */
    public static final byte[] createAccount(String account, String password, int gender, int race) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 200);
        w.writeString(4, account);
        // The password goes through writeText while the account uses writeString; login,
        // enterServer and sendDialogResult keep the same split for field 5.
        w.writeText(5, password);
        w.writeShort(21, gender);
        w.writeShort(6, race);
        w.writeString(138, Commands.deviceModel);
        w.writeString(139, Commands.clientId);
        // This version literal is repeated in createAccount, login, enterServer and
        // sendDialogResult, so change all four together.
        w.writeString(162, "1.5.04.081");
        w.writeString(190, Commands.platformCode);
        w.writeString(191, Commands.channelCode);
        // With a null token the packet ends after field 191; field 159 is never written as an
        // empty value.
        if (Commands.deviceToken != null) {
            w.writeString(159, Commands.deviceToken);
        }
        return w.toByteArray();
    }

    /**
     * Command 450. The name goes in field 4, the tag that requestPlayerInfo, the challenge calls
     * and the friend requests also use for a name.
     */
    public static final byte[] searchPlayer(String name, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 450);
        w.writeString(4, name);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * The scene id is an int in field 30, the same tag enterScene and requestTransport use for it.
     * The request id is a short in field 128.
     */
    public static final byte[] requestNearby(int sceneId, int requestId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 550);
        w.writeInt(30, sceneId);
        w.writeShort(128, requestId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 500 carries only the position pair.
     */
    public static final byte[] requestRankList(int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 500);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Field 27 holds the action here; sendItem, sendMove, useCard, sendBuy, sendSell, depositCards
     * and withdrawCards put their own first id in the same tag.
     */
    public static final byte[] sendAction(int action, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 502);
        w.writeShort(27, action);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 504 with the item id as a short in field 27 and no position.
     */
    public static final byte[] sendItem(int itemId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 504);
        w.writeShort(27, itemId);
        return w.toByteArray();
    }

    /**
     * The text goes in field 31, the same tag sendMail uses. The recipient shares field 4 with the
     * name fields of other commands.
     */
    public static final byte[] sendChat(String recipient, String text, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 600);
        w.writeString(4, recipient);
        w.writeString(31, text);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 511. The target id goes in field 75, which sendBuy, sendSell and the card deposit
     * calls use for a quantity or count.
     */
    public static final byte[] sendMove(int inventoryId, int targetId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 511);
        w.writeShort(27, inventoryId);
        w.writeShort(75, targetId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 512, with the same layout as sendAction.
     */
    public static final byte[] useCard(int cardId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 512);
        w.writeShort(27, cardId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * The npcId is an int in field 76. requestDestinations sends the same field under 702, and
     * sendText puts its code there.
     */
    public static final byte[] requestShopGoods(int npcId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 650);
        w.writeInt(76, npcId);
        return w.toByteArray();
    }

    /**
     * The archive id is an int in field 79. requestArchiveSize sends the same field under 706, and
     * requestTransport puts its mapId in that tag.
     */
    public static final byte[] requestArchive(int archiveId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 700);
        w.writeInt(79, archiveId);
        return w.toByteArray();
    }

    public static final byte[] requestDestinations(int npcId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 702);
        w.writeInt(76, npcId);
        return w.toByteArray();
    }

    /**
     * Command 660. The code goes in field 76 and the text in field 160.
     */
    public static final byte[] sendText(int code, String text) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 660);
        w.writeInt(76, code);
        w.writeString(160, text);
        return w.toByteArray();
    }

    /**
     * sendBuy (851) and sendSell (850) share fields 27 and 75; only sell adds a price, written as
     * an int in field 37.
     */
    public static final byte[] sendBuy(int inventoryIndex, int quantity) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 851);
        w.writeShort(27, inventoryIndex);
        w.writeShort(75, quantity);
        return w.toByteArray();
    }

    public static final byte[] sendSell(int inventoryIndex, int quantity, int price) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 850);
        w.writeShort(27, inventoryIndex);
        w.writeShort(75, quantity);
        w.writeInt(37, price);
        return w.toByteArray();
    }

    /**
     * After the id the fields go in the order 79, 30, 86, 87: map, scene, then position.
     */
    public static final byte[] requestTransport(int mapId, int sceneId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 704);
        w.writeInt(79, mapId);
        w.writeInt(30, sceneId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 552 with only the scene id in field 30.
     */
    public static final byte[] enterScene(int sceneId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 552);
        w.writeInt(30, sceneId);
        return w.toByteArray();
    }

    /**
     * Command 515 with no fields after the id.
     */
    public static final byte[] requestStoredCards() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 515);
        return w.toByteArray();
    }

    /**
     * depositCards (513) and withdrawCards (514) differ only in the command id.
     */
    public static final byte[] depositCards(int cardId, int count) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 513);
        w.writeShort(27, cardId);
        w.writeShort(75, count);
        return w.toByteArray();
    }

    public static final byte[] withdrawCards(int cardId, int count) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 514);
        w.writeShort(27, cardId);
        w.writeShort(75, count);
        return w.toByteArray();
    }

    /**
     * Command 900. The two card ids go in fields 97 and 98, not in 27 and 75.
     */
    public static final byte[] composeCards(int firstCardId, int secondCardId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 900);
        w.writeShort(97, firstCardId);
        w.writeShort(98, secondCardId);
        return w.toByteArray();
    }

    /**
     * Same layout as searchPlayer, but with command 452.
     */
    public static final byte[] requestPlayerInfo(String name, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 452);
        w.writeString(4, name);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * leaderId, s and g are written as ints in 99, 30 and 103, in that order, before the position
     * pair.
     */
    public static final byte[] sendBattleEnd(int leaderId, int s, int g, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1000);
        w.writeInt(99, leaderId);
        w.writeInt(30, s);
        w.writeInt(103, g);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Field 30 is written only when result is greater than 1, so result values of 0 or 1 send no
     * targetMap. A negative crime leaves field 109 out. exp and gold go through writeByte, unlike
     * the int fields around them.
     */
    public static final byte[] sendBattleResult(int hp, int mp, int exp, int gold, int dropCardId, int crime, int result, int targetMap) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1002);
        w.writeInt(11, hp);
        w.writeInt(12, mp);
        w.writeByte(10, exp);
        w.writeByte(9, gold);
        w.writeInt(102, dropCardId);
        w.writeShort(121, result);
        if (result > 1) {
            w.writeInt(30, targetMap);
        }
        // Example: crime -1 with result 3 yields fields 1, 11, 12, 10, 9, 102, 121 and 30, and no
        // 109.
        if (crime >= 0) {
            w.writeInt(109, crime);
        }
        return w.toByteArray();
    }

    public static final byte[] updateStats(int hp, int mp, int gold, int exp, int crime) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1500);
        // Any negative argument leaves its field out, so pass -1 to omit one. For example,
        // updateStats(5, -1, -1, 0, -1) sends only fields 11 and 10 after the command id.
        if (hp >= 0) {
            w.writeInt(11, hp);
        }
        if (mp >= 0) {
            w.writeInt(12, mp);
        }
        if (gold >= 0) {
            // gold and exp use writeByte as in sendBattleResult, but here gold (9) is written
            // before exp (10), the reverse of that method's order.
            w.writeByte(9, gold);
        }
        if (exp >= 0) {
            w.writeByte(10, exp);
        }
        if (crime >= 0) {
            w.writeInt(109, crime);
        }
        return w.toByteArray();
    }

    /**
     * Command 1550. The map type is a short in field 119, between the name and the position.
     */
    public static final byte[] challengePlayer(String opponentName, int mapType, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1550);
        w.writeString(4, opponentName);
        w.writeShort(119, mapType);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 1552, the same layout as searchPlayer.
     */
    public static final byte[] acceptChallenge(String challenger, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1552);
        w.writeString(4, challenger);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 1553. The refusal reason goes in field 114 between the name and the position.
     */
    public static final byte[] refuseChallenge(String challenger, int reason, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1553);
        w.writeString(4, challenger);
        w.writeShort(114, reason);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * A null cardIds leaves out field 74 entirely; an empty array is still passed to
     * writeShortArray.
     */
    public static final byte[] sendTurnCards(int round, int thinkTime, int[] cardIds) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1557);
        w.writeInt(116, round);
        w.writeShort(117, thinkTime);
        if (cardIds != null) {
            w.writeShortArray(74, cardIds);
        }
        return w.toByteArray();
    }

    /**
     * pkSwitch writes its state in field 110; groupChatSwitch uses the same layout with field 163
     * and command 1504.
     */
    public static final byte[] pkSwitch(int state, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1502);
        w.writeShort(110, state);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 2003 with no fields after the id.
     */
    public static final byte[] requestAchievements() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2003);
        return w.toByteArray();
    }

    /**
     * The room chat text uses field 154, not the field 31 of sendChat and sendMail.
     */
    public static final byte[] sendRoomChat(String text) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2009);
        w.writeString(154, text);
        return w.toByteArray();
    }

    /**
     * Command 2007 with the code as an int in field 158.
     */
    public static final byte[] requestRoomInfo(int code) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2007);
        w.writeInt(158, code);
        return w.toByteArray();
    }

    /**
     * The index is a short in field 151 and the value an int in field 152.
     */
    public static final byte[] setRmsTemp(int index, int value) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1600);
        w.writeShort(151, index);
        w.writeInt(152, value);
        return w.toByteArray();
    }

    /**
     * Command 2010. The text goes in field 31 with the position pair and no recipient.
     */
    public static final byte[] sendMail(String text, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2010);
        w.writeString(31, text);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] groupChatSwitch(int state, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1504);
        w.writeShort(163, state);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 3000 with no fields after the id.
     */
    public static final byte[] requestAreaList() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3000);
        return w.toByteArray();
    }

    /**
     * Same fields as createAccount minus gender and race, under command 3002.
     */
    public static final byte[] login(String username, String password) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3002);
        w.writeString(4, username);
        w.writeText(5, password);
        w.writeString(138, Commands.deviceModel);
        w.writeString(139, Commands.clientId);
        w.writeString(162, "1.5.04.081");
        w.writeString(190, Commands.platformCode);
        w.writeString(191, Commands.channelCode);
        if (Commands.deviceToken != null) {
            w.writeString(159, Commands.deviceToken);
        }
        // This is a side effect: the credentials are kept in Commands after the packet is built.
        // enterServer does the same, but createAccount does not.
        Commands.account = username;
        Commands.password = password;
        return w.toByteArray();
    }

    /**
     * The server entry packet adds server id 173 and the encryption flag 225 to the device block.
     * It then adds optional fields in this order: 188 savedResults, 159 token, 215 cardIds. Each is
     * skipped when null.
     */
    public static final byte[] enterServer(String username, String password, int serverId, byte[] savedResults, int[] cardIds) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3005);
        w.writeString(4, username);
        w.writeText(5, password);
        w.writeShort(173, serverId);
        w.writeString(138, Commands.deviceModel);
        w.writeString(139, Commands.clientId);
        w.writeString(162, "1.5.04.081");
        w.writeString(190, Commands.platformCode);
        w.writeString(191, Commands.channelCode);
        // The flag comes from Commands.encrypted, which SplashCanvas.configureDevice clears for
        // any platform string containing SonyEricsson. On those devices this field carries 0.
        w.writeShort(225, Commands.encrypted ? 1 : 0);
        if (savedResults != null) {
            w.writeBytes(188, savedResults);
        }
        if (Commands.deviceToken != null) {
            w.writeString(159, Commands.deviceToken);
        }
        if (cardIds != null) {
            w.writeIntArray(215, cardIds);
        }
        Commands.account = username;
        Commands.password = password;
        return w.toByteArray();
    }

    /**
     * Command 706 with the archive id in field 79, like requestArchive.
     */
    public static final byte[] requestArchiveSize(int archiveId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 706);
        w.writeInt(79, archiveId);
        return w.toByteArray();
    }

    /**
     * Command 4006 with the state as a short in field 182.
     */
    public static final byte[] tradeSwitch(int state) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4006);
        w.writeShort(182, state);
        return w.toByteArray();
    }

    /**
     * The two names use fields 175 and 176 instead of field 4.
     */
    public static final byte[] requestTrade(String ownName, String partnerName, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4000);
        w.writeString(175, ownName);
        w.writeString(176, partnerName);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * The gold is always written through writeByte in field 179. With a null card list the packet
     * carries the gold alone.
     */
    public static final byte[] sendTradeOffer(int gold, int[] cardIds) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4002);
        w.writeByte(179, gold);
        if (cardIds != null) {
            w.writeShortArray(185, cardIds);
        }
        return w.toByteArray();
    }

    /**
     * Both gold amounts are always sent. Each card array is optional, so a side with null cards
     * adds no 185 or 186 field.
     */
    public static final byte[] confirmTrade(int myGold, int partnerGold, int[] myCardIds, int[] partnerCardIds) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4004);
        w.writeByte(179, myGold);
        w.writeByte(187, partnerGold);
        if (myCardIds != null) {
            // Field 185 is reused here with the same tag that sendTradeOffer uses for cardIds.
            w.writeShortArray(185, myCardIds);
        }
        if (partnerCardIds != null) {
            w.writeShortArray(186, partnerCardIds);
        }
        return w.toByteArray();
    }

    /**
     * Command 4003 with no fields after the id.
     */
    public static final byte[] cancelTrade() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4003);
        return w.toByteArray();
    }

    /**
     * Command 4010. The answer is a short in field 177, followed by the position.
     */
    public static final byte[] tradeReply(int answer, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4010);
        w.writeShort(177, answer);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * requestFriendList (4500), requestFriendCard (4502), requestChatWith (4504), removeFriend
     * (4506) and requestChatRecord (4510) each send one name in field 4 and differ only in the
     * command id.
     */
    public static final byte[] requestFriendList(String ownName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4500);
        w.writeString(4, ownName);
        return w.toByteArray();
    }

    /**
     * The note is a string in field 195 and the secret a short in field 196.
     */
    public static final byte[] sendCardSettings(String note, int secret) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4508);
        w.writeString(195, note);
        w.writeShort(196, secret);
        return w.toByteArray();
    }

    public static final byte[] requestChatRecord(String ownName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4510);
        w.writeString(4, ownName);
        return w.toByteArray();
    }

    public static final byte[] requestFriendCard(String friendName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4502);
        w.writeString(4, friendName);
        return w.toByteArray();
    }

    public static final byte[] removeFriend(String friendName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4506);
        w.writeString(4, friendName);
        return w.toByteArray();
    }

    public static final byte[] requestChatWith(String friendName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4504);
        w.writeString(4, friendName);
        return w.toByteArray();
    }

    /**
     * Own name in field 4 and the other name in 202, unlike requestTrade, which puts both names in
     * 175 and 176.
     */
    public static final byte[] requestCardExchange(String ownName, String otherName, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4512);
        w.writeString(4, ownName);
        w.writeString(202, otherName);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    /**
     * Command 4514 with the answer as a short in field 198.
     */
    public static final byte[] friendReply(int answer) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4514);
        w.writeShort(198, answer);
        return w.toByteArray();
    }

    /**
     * The slot is an int in field 30, the tag other commands use for a scene id.
     */
    public static final byte[] sendDonate(int slot) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4600);
        w.writeInt(30, slot);
        return w.toByteArray();
    }

    /**
     * Command 4602 with base as an int in field 205.
     */
    public static final byte[] sendClaim(int base) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4602);
        w.writeInt(205, base);
        return w.toByteArray();
    }

    /**
     * Command 4516 with the state as a short in field 212.
     */
    public static final byte[] cardExchangeSwitch(int state) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4516);
        w.writeShort(212, state);
        return w.toByteArray();
    }

    /**
     * Command 4604 with realIndex as an int in field 217.
     */
    public static final byte[] sendRelease(int realIndex) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4604);
        w.writeInt(217, realIndex);
        return w.toByteArray();
    }

    /**
     * requestCall (610) and acceptCall (616) both send only the peer name in field 226.
     */
    public static final byte[] requestCall(String peerName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 610);
        w.writeString(226, peerName);
        return w.toByteArray();
    }

    public static final byte[] acceptCall(String peerName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 616);
        w.writeString(226, peerName);
        return w.toByteArray();
    }

    public static final byte[] endCall(String peerName, int reason) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 617);
        // The reason is written before the name.
        w.writeShort(228, reason);
        w.writeString(226, peerName);
        return w.toByteArray();
    }

    /**
     * Command 614 with the state as a short in field 230.
     */
    public static final byte[] voiceSwitch(int state) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 614);
        w.writeShort(230, state);
        return w.toByteArray();
    }

    /**
     * Only result 1 carries credentials and the device block; other results send just field 224.
     * Here, field 215 is written before 159, the reverse of enterServer.
     */
    public static final byte[] sendDialogResult(int result, String account, String password, int[] cardIds) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3009);
        w.writeShort(224, result);
        // Example: sendDialogResult(2, ...) ignores account, password and cardIds and returns only
        // fields 1 and 224.
        if (result == 1) {
            w.writeString(4, account);
            w.writeText(5, password);
            w.writeString(138, Commands.deviceModel);
            w.writeString(139, Commands.clientId);
            w.writeString(162, "1.5.04.081");
            w.writeString(190, Commands.platformCode);
            w.writeString(191, Commands.channelCode);
            if (cardIds != null) {
                w.writeIntArray(215, cardIds);
            }
            if (Commands.deviceToken != null) {
                w.writeString(159, Commands.deviceToken);
            }
        }
        return w.toByteArray();
    }
}
