package unnamed;

/**
 * Builds the byte payload for each client request. Every packet starts with field 1 holding the
 * command id, followed by tag/value fields written through PacketWriter. Tags are shared across
 * commands, so 86 and 87 carry the two trailing ints of many unrelated requests. Apart from
 * sendAccount and sendRegister, the methods read Commands but never write it.
 */
public final class PacketFactory {
    public static final byte[] ping() {
        PacketWriter w = new PacketWriter();
        // Commands with no arguments consist of the command id alone.
        w.writeInt(1, 3);
        return w.toByteArray();
    }

    public static final byte[] sendStatus(int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 404);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] requestState() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 405);
        return w.toByteArray();
    }

    public static final byte[] sendOption(int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 456);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] requestInfo() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2);
        return w.toByteArray();
    }

    /**
     * The account string, password and screen size are followed by the same device block that
     * sendAccount, sendRegister and sendMode send. This block is fields 138, 139, 162, 190, 191
     * and optionally 159.
     */
    public static final byte[] login(String account, String password, int screenWidth, int screenHeight) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 200);
        w.writeString(4, account);
        // The password goes through writeText while every other string uses writeString. The four
        // credential packets keep this split.
        w.writeText(5, password);
        w.writeShort(21, screenWidth);
        w.writeShort(6, screenHeight);
        // Device fields are read from Commands when the packet is built. deviceModel is set by
        // SplashCanvas.detectPlatform, so a packet built before that runs carries whatever
        // Commands held then.
        w.writeString(138, Commands.deviceModel);
        w.writeString(139, Commands.clientId);
        // This version literal is repeated in login, sendAccount, sendRegister and sendMode, so
        // change all four together.
        w.writeString(162, "1.5.04.081");
        w.writeString(190, Commands.platformCode);
        w.writeString(191, Commands.channelCode);
        // Field 159 is left out entirely when there is no token, rather than sent empty.
        if (Commands.deviceToken != null) {
            w.writeString(159, Commands.deviceToken);
        }
        return w.toByteArray();
    }

    public static final byte[] sendName(String name, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 450);
        w.writeString(4, name);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendPosition(int npcId, int mapId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 550);
        w.writeInt(30, npcId);
        w.writeShort(128, mapId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendCoords(int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 500);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendAction(int action, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 502);
        w.writeShort(27, action);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendItem(int itemId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 504);
        w.writeShort(27, itemId);
        return w.toByteArray();
    }

    public static final byte[] sendChat(String message, String target, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 600);
        w.writeString(4, message);
        w.writeString(31, target);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendMove(int inventoryId, int targetId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 511);
        w.writeShort(27, inventoryId);
        w.writeShort(75, targetId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendTarget(int inventoryId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 512);
        w.writeShort(27, inventoryId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] requestDetail(int detailType) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 650);
        w.writeInt(76, detailType);
        return w.toByteArray();
    }

    public static final byte[] sendSelect(int targetIndex) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 700);
        w.writeInt(79, targetIndex);
        return w.toByteArray();
    }

    public static final byte[] requestList(int listType) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 702);
        w.writeInt(76, listType);
        return w.toByteArray();
    }

    public static final byte[] sendText(int textType, String text) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 660);
        w.writeInt(76, textType);
        w.writeString(160, text);
        return w.toByteArray();
    }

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
        // The price is written as an int, while the index and quantity are shorts.
        w.writeInt(37, price);
        return w.toByteArray();
    }

    public static final byte[] sendUse(int shopSection, int itemPosition, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 704);
        w.writeInt(79, shopSection);
        w.writeInt(30, itemPosition);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] requestRank(int cmd) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 552);
        w.writeInt(30, cmd);
        return w.toByteArray();
    }

    public static final byte[] requestSync() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 515);
        return w.toByteArray();
    }

    public static final byte[] sendTrade(int role, int itemId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 513);
        w.writeShort(27, role);
        w.writeShort(75, itemId);
        return w.toByteArray();
    }

    public static final byte[] sendGift(int npcIndex, int skillId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 514);
        w.writeShort(27, npcIndex);
        w.writeShort(75, skillId);
        return w.toByteArray();
    }

    public static final byte[] sendEnter(int maxHp, int maxMp) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 900);
        w.writeShort(97, maxHp);
        w.writeShort(98, maxMp);
        return w.toByteArray();
    }

    public static final byte[] sendRename(String newName, int cost, int currency) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 452);
        w.writeString(4, newName);
        w.writeShort(86, cost);
        w.writeShort(87, currency);
        return w.toByteArray();
    }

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
     * Field 30 is written only when smokeX is greater than 1, so smokeX values of 0 or 1 send no
     * smokeY. A negative hp leaves field 109 out. seed and ghost go through writeByte, unlike the
     * int fields around them.
     */
    public static final byte[] sendBattleStart(int troop, int adsType, int seed, int ghost, int guide, int hp, int smokeX, int smokeY) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1002);
        w.writeInt(11, troop);
        w.writeInt(12, adsType);
        w.writeByte(10, seed);
        w.writeByte(9, ghost);
        w.writeInt(102, guide);
        w.writeShort(121, smokeX);
        if (smokeX > 1) {
            w.writeInt(30, smokeY);
        }
        if (hp >= 0) {
            w.writeInt(109, hp);
        }
        return w.toByteArray();
    }

    public static final byte[] sendRoom(int personal, int cache, int u, int sit, int attack) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1500);
        // Any negative argument leaves its field out, so pass -1 to omit one. For example,
        // sendRoom(5, -1, -1, 0, -1) sends only fields 11 and 10 after the command id.
        if (personal >= 0) {
            w.writeInt(11, personal);
        }
        if (cache >= 0) {
            w.writeInt(12, cache);
        }
        if (u >= 0) {
            w.writeByte(9, u);
        }
        if (sit >= 0) {
            w.writeByte(10, sit);
        }
        if (attack >= 0) {
            w.writeInt(109, attack);
        }
        return w.toByteArray();
    }

    public static final byte[] sendPurchase(String itemCode, int iapId, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1550);
        w.writeString(4, itemCode);
        w.writeShort(119, iapId);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendSearch(String query, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1552);
        w.writeString(4, query);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendInvite(String targetId, int level, int x, int y) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1553);
        w.writeString(4, targetId);
        w.writeShort(114, level);
        w.writeShort(86, x);
        w.writeShort(87, y);
        return w.toByteArray();
    }

    public static final byte[] sendRewards(int roomStatus, int roomOwner, int[] opponents) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1557);
        w.writeInt(116, roomStatus);
        w.writeShort(117, roomOwner);
        // A null array omits field 74. An empty array is still handed to writeShortArray.
        if (opponents != null) {
            w.writeShortArray(74, opponents);
        }
        return w.toByteArray();
    }

    public static final byte[] sendJoin(int personal, int cache, int u) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1502);
        w.writeShort(110, personal);
        w.writeShort(86, cache);
        w.writeShort(87, u);
        return w.toByteArray();
    }

    public static final byte[] requestAchievements() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2003);
        return w.toByteArray();
    }

    public static final byte[] sendNickname(String nickname) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2009);
        w.writeString(154, nickname);
        return w.toByteArray();
    }

    public static final byte[] requestRoomInfo(int code) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2007);
        w.writeInt(158, code);
        return w.toByteArray();
    }

    public static final byte[] sendSkill(int keyType, int key) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1600);
        w.writeShort(151, keyType);
        w.writeInt(152, key);
        return w.toByteArray();
    }

    public static final byte[] sendMail(String text, int cost, int currency) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 2010);
        w.writeString(31, text);
        w.writeShort(86, cost);
        w.writeShort(87, currency);
        return w.toByteArray();
    }

    public static final byte[] sendEquip(int equipId, int cost, int currency) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 1504);
        w.writeShort(163, equipId);
        w.writeShort(86, cost);
        w.writeShort(87, currency);
        return w.toByteArray();
    }

    public static final byte[] requestServerInfo() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3000);
        return w.toByteArray();
    }

    public static final byte[] sendAccount(String username, String password) {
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
        // sendRegister does the same, but login does not.
        Commands.account = username;
        Commands.password = password;
        return w.toByteArray();
    }

    /**
     * The registration packet adds channel 173 and the encryption flag 225 to the device block. It
     * then adds optional fields in this order: 188 deviceId, 159 token, 215 extra. Each is skipped
     * when null.
     */
    public static final byte[] sendRegister(String username, String password, int channel, byte[] deviceId, int[] extra) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3005);
        w.writeString(4, username);
        w.writeText(5, password);
        w.writeShort(173, channel);
        w.writeString(138, Commands.deviceModel);
        w.writeString(139, Commands.clientId);
        w.writeString(162, "1.5.04.081");
        w.writeString(190, Commands.platformCode);
        w.writeString(191, Commands.channelCode);
        // The encrypted flag is sent as 1 or 0. SplashCanvas.configureDevice clears it on
        // SonyEricsson platforms.
        w.writeShort(225, Commands.encrypted ? 1 : 0);
        if (deviceId != null) {
            w.writeBytes(188, deviceId);
        }
        if (Commands.deviceToken != null) {
            w.writeString(159, Commands.deviceToken);
        }
        if (extra != null) {
            w.writeIntArray(215, extra);
        }
        Commands.account = username;
        Commands.password = password;
        return w.toByteArray();
    }

    public static final byte[] sendLevel(int startLevel) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 706);
        w.writeInt(79, startLevel);
        return w.toByteArray();
    }

    public static final byte[] sendVip(int code) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4006);
        w.writeShort(182, code);
        return w.toByteArray();
    }

    public static final byte[] sendFriendRequest(String guildName, String fkindName, int fkindNameId, int x) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4000);
        w.writeString(175, guildName);
        w.writeString(176, fkindName);
        w.writeShort(86, fkindNameId);
        w.writeShort(87, x);
        return w.toByteArray();
    }

    public static final byte[] sendGroup(int guildId, int[] params) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4002);
        w.writeByte(179, guildId);
        if (params != null) {
            w.writeShortArray(185, params);
        }
        return w.toByteArray();
    }

    public static final byte[] sendGroupUpdate(int guildId, int captainId, int[] grade, int[] adminRights) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4004);
        w.writeByte(179, guildId);
        w.writeByte(187, captainId);
        if (grade != null) {
            // Field 185 is reused here with the same tag that sendGroup uses for params.
            w.writeShortArray(185, grade);
        }
        if (adminRights != null) {
            w.writeShortArray(186, adminRights);
        }
        return w.toByteArray();
    }

    public static final byte[] requestGroupList() {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4003);
        return w.toByteArray();
    }

    public static final byte[] sendContribute(int url, int lifetimeDays, int lifetimeIapId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4010);
        w.writeShort(177, url);
        w.writeShort(86, lifetimeDays);
        w.writeShort(87, lifetimeIapId);
        return w.toByteArray();
    }

    public static final byte[] sendQuery(String adsUrl) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4500);
        w.writeString(4, adsUrl);
        return w.toByteArray();
    }

    public static final byte[] sendCredit(String targetName, int quantity) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4508);
        w.writeString(195, targetName);
        w.writeShort(196, quantity);
        return w.toByteArray();
    }

    public static final byte[] sendLookup(String cardId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4510);
        w.writeString(4, cardId);
        return w.toByteArray();
    }

    public static final byte[] sendSearchFriend(String targetName) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4502);
        w.writeString(4, targetName);
        return w.toByteArray();
    }

    public static final byte[] sendCheck(String guildId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4506);
        w.writeString(4, guildId);
        return w.toByteArray();
    }

    public static final byte[] sendVerify(String sportId) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4504);
        w.writeString(4, sportId);
        return w.toByteArray();
    }

    public static final byte[] sendGuild(String quality, String city, int sport, int country) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4512);
        w.writeString(4, quality);
        w.writeString(202, city);
        w.writeShort(86, sport);
        w.writeShort(87, country);
        return w.toByteArray();
    }

    public static final byte[] sendMarket(int guildIndex) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4514);
        w.writeShort(198, guildIndex);
        return w.toByteArray();
    }

    public static final byte[] sendDonate(int slot) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4600);
        w.writeInt(30, slot);
        return w.toByteArray();
    }

    public static final byte[] sendClaim(int base) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4602);
        w.writeInt(205, base);
        return w.toByteArray();
    }

    public static final byte[] sendReward(int index) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4516);
        w.writeShort(212, index);
        return w.toByteArray();
    }

    public static final byte[] sendRelease(int realIndex) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 4604);
        w.writeInt(217, realIndex);
        return w.toByteArray();
    }

    public static final byte[] sendTip(String text) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 610);
        w.writeString(226, text);
        return w.toByteArray();
    }

    public static final byte[] sendNotice(String text) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 616);
        w.writeString(226, text);
        return w.toByteArray();
    }

    public static final byte[] sendReport(String text, int id) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 617);
        // The id is written before the text.
        w.writeShort(228, id);
        w.writeString(226, text);
        return w.toByteArray();
    }

    public static final byte[] sendHero(int heroIdx) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 614);
        w.writeShort(230, heroIdx);
        return w.toByteArray();
    }

    /**
     * Only mode 1 carries credentials and the device block; any other mode sends just field 224.
     * Here, field 215 is written before 159, the reverse of sendRegister.
     */
    public static final byte[] sendMode(int mode, String playerId, String password, int[] clientData) {
        PacketWriter w = new PacketWriter();
        w.writeInt(1, 3009);
        w.writeShort(224, mode);
        if (mode == 1) {
            w.writeString(4, playerId);
            w.writeText(5, password);
            w.writeString(138, Commands.deviceModel);
            w.writeString(139, Commands.clientId);
            w.writeString(162, "1.5.04.081");
            w.writeString(190, Commands.platformCode);
            w.writeString(191, Commands.channelCode);
            if (clientData != null) {
                w.writeIntArray(215, clientData);
            }
            if (Commands.deviceToken != null) {
                w.writeString(159, Commands.deviceToken);
            }
        }
        return w.toByteArray();
    }
}
