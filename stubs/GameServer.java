/*
 * A STAND-IN FOR THE GAME SERVER, NOT THE REAL ONE.
 *
 * The client in src/main/java/unnamed talks to a game server that is not rebuilt. This file plays
 * that server on this machine so the client's jobs can be tried: it listens on 127.0.0.1 only, on
 * the area-list port (StartScreen's 8338) and the game host port (8821), and answers each request
 * from what the request carries, keeping accounts, roles, cards (pack and store), friends, trades,
 * duels and calls in memory (all gone when it stops). Three players of its own (紫霞, 二郎神, 铁扇)
 * stand in each server's start scene so that trades, card exchanges, messages, calls and duels have
 * someone to answer them. It speaks the client's wire format (what ResourceTable.parse reads and
 * PacketWriter writes) with its own small reader and writer below; it imports nothing from the
 * client.
 *
 * Start (Java 11+, from the project root):
 *   java stubs/GameServer.java [areaPort [gamePort [gamePort2 ...]]]      defaults 8338 8821
 * Each game port is one area in the area list (3001). Scenes for 700/706 and the scene data it
 * uses (names, entry tiles, monsters) are read from src/main/resources/scene/sc<id>.dat (another
 * directory with -Dscene.dir=...). Lines typed on its standard input push packets to the
 * connected clients (type "help").
 */

import java.io.ByteArrayOutputStream;
import java.io.BufferedReader;
import java.io.DataInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;

public class GameServer {

    // ------------------------------------------------------------------------------------------
    // Wire format: an 8-byte header (bytes 0-3 the frame length, big-endian; byte 7 the entry
    // count), then entries: a 2-byte key, a 1-byte type and the value.
    //   0/3 byte (signed/unsigned), 1/4 short, 2/5 int, 6 u16 length + bytes,
    //   7/8/9 u16 length + string (one byte per char / UTF-8 / two bytes per char),
    //   10-15 u16 count + 1/2/4-byte elements (signed, then unsigned), 16 u16 count of byte arrays,
    //   17-19 u16 count of strings.
    // ------------------------------------------------------------------------------------------

    /** One received packet: its fields by key. */
    static final class Packet {
        final Map<Integer, Object> fields = new TreeMap<>();

        static Packet parse(byte[] d) {
            Packet p = new Packet();
            int count = d[7] & 0xFF;
            int o = 8;
            for (int n = 0; n < count; n++) {
                int key = u16(d, o);
                int type = d[o + 2] & 0xFF;
                o += 3;
                Object v;
                switch (type) {
                    case 0: v = (int) d[o]; o += 1; break;
                    case 3: v = d[o] & 0xFF; o += 1; break;
                    case 1: v = (int) (short) u16(d, o); o += 2; break;
                    case 4: v = u16(d, o); o += 2; break;
                    case 2: case 5: v = s32(d, o); o += 4; break;
                    case 6: {
                        int len = u16(d, o);
                        byte[] b = new byte[len];
                        System.arraycopy(d, o + 2, b, 0, len);
                        v = b;
                        o += 2 + len;
                        break;
                    }
                    case 7: case 8: case 9: {
                        int len = u16(d, o);
                        v = str(type, d, o + 2, len);
                        o += 2 + len;
                        break;
                    }
                    case 10: case 11: case 12: case 13: case 14: case 15: {
                        int len = u16(d, o);
                        o += 2;
                        int[] a = new int[len];
                        for (int i = 0; i < len; i++) {
                            switch (type) {
                                case 10: a[i] = d[o]; o += 1; break;
                                case 13: a[i] = d[o] & 0xFF; o += 1; break;
                                case 11: a[i] = (short) u16(d, o); o += 2; break;
                                case 14: a[i] = u16(d, o); o += 2; break;
                                default: a[i] = s32(d, o); o += 4; break;
                            }
                        }
                        v = a;
                        break;
                    }
                    case 16: {
                        int len = u16(d, o);
                        o += 2;
                        byte[][] a = new byte[len][];
                        for (int i = 0; i < len; i++) {
                            int bl = u16(d, o);
                            a[i] = new byte[bl];
                            System.arraycopy(d, o + 2, a[i], 0, bl);
                            o += 2 + bl;
                        }
                        v = a;
                        break;
                    }
                    case 17: case 18: case 19: {
                        int len = u16(d, o);
                        o += 2;
                        String[] a = new String[len];
                        for (int i = 0; i < len; i++) {
                            int sl = u16(d, o);
                            a[i] = str(type - 10, d, o + 2, sl);
                            o += 2 + sl;
                        }
                        v = a;
                        break;
                    }
                    default:
                        // the client's reader skips no bytes for an unknown type either
                        v = null;
                }
                if (v != null) {
                    p.fields.put(key, v);
                }
            }
            return p;
        }

        static int u16(byte[] d, int o) {
            return ((d[o] & 0xFF) << 8) | (d[o + 1] & 0xFF);
        }

        static int s32(byte[] d, int o) {
            return ((d[o] & 0xFF) << 24) | ((d[o + 1] & 0xFF) << 16) | ((d[o + 2] & 0xFF) << 8) | (d[o + 3] & 0xFF);
        }

        static String str(int type, byte[] d, int o, int len) {
            if (type == 8) {
                return new String(d, o, len, StandardCharsets.UTF_8);
            }
            if (type == 9) {
                char[] c = new char[len / 2];
                for (int i = 0; i < c.length; i++) {
                    c[i] = (char) u16(d, o + i * 2);
                }
                return new String(c);
            }
            char[] c = new char[len];
            for (int i = 0; i < len; i++) {
                c[i] = (char) (d[o + i] & 0xFF);
            }
            return new String(c);
        }

        int cmd() {
            return i(1, 0);
        }

        boolean has(int k) {
            return fields.containsKey(k);
        }

        int i(int k, int def) {
            Object v = fields.get(k);
            return v instanceof Integer ? (Integer) v : def;
        }

        int i(int k) {
            return i(k, 0);
        }

        String s(int k) {
            Object v = fields.get(k);
            return v instanceof String ? (String) v : null;
        }

        byte[] b(int k) {
            Object v = fields.get(k);
            return v instanceof byte[] ? (byte[]) v : null;
        }

        int[] ia(int k) {
            Object v = fields.get(k);
            return v instanceof int[] ? (int[]) v : null;
        }

        public String toString() {
            StringBuilder sb = new StringBuilder("{");
            for (Map.Entry<Integer, Object> e : fields.entrySet()) {
                if (sb.length() > 1) {
                    sb.append(", ");
                }
                sb.append(e.getKey()).append('=');
                Object v = e.getValue();
                if (v instanceof int[]) {
                    sb.append(java.util.Arrays.toString((int[]) v));
                } else if (v instanceof String[]) {
                    sb.append(java.util.Arrays.toString((String[]) v));
                } else if (v instanceof byte[]) {
                    sb.append("bytes[").append(((byte[]) v).length).append(']');
                } else if (v instanceof byte[][]) {
                    sb.append("arrays[").append(((byte[][]) v).length).append(']');
                } else if (v instanceof String) {
                    sb.append('"').append(v).append('"');
                } else {
                    sb.append(v);
                }
            }
            return sb.append('}').toString();
        }
    }

    /** Builds one packet to send; field 1 is the command. */
    static final class Out {
        private final ByteArrayOutputStream body = new ByteArrayOutputStream();
        private int count;
        final int cmd;
        private final StringBuilder log = new StringBuilder();

        Out(int cmd) {
            this.cmd = cmd;
            integer(1, cmd);
        }

        private void key(int key, int type, Object shown) {
            if (count == 255) {
                throw new IllegalStateException("more than 255 fields");
            }
            body.write(key >> 8);
            body.write(key);
            body.write(type);
            count++;
            if (key != 1) {
                log.append(log.length() == 0 ? "" : ", ").append(key).append('=').append(shown);
            }
        }

        private void u16(int v) {
            body.write(v >> 8);
            body.write(v);
        }

        private void s32(int v) {
            body.write(v >> 24);
            body.write(v >> 16);
            body.write(v >> 8);
            body.write(v);
        }

        private void chunk(byte[] b) {
            if (b.length > 0xFFFF) {
                throw new IllegalArgumentException("value longer than 65535 bytes");
            }
            u16(b.length);
            body.write(b, 0, b.length);
        }

        /** Type 0. */
        Out byt(int k, int v) {
            key(k, 0, v);
            body.write(v);
            return this;
        }

        /** Type 1. */
        Out shrt(int k, int v) {
            key(k, 1, v);
            u16(v);
            return this;
        }

        /** Type 2. */
        Out integer(int k, int v) {
            key(k, 2, v);
            s32(v);
            return this;
        }

        /** Type 6. */
        Out bytes(int k, byte[] v) {
            key(k, 6, "bytes[" + v.length + "]");
            chunk(v);
            return this;
        }

        /** Type 8 (UTF-8); null is written empty. */
        Out str(int k, String v) {
            if (v == null) {
                v = "";
            }
            key(k, 8, '"' + v + '"');
            chunk(v.getBytes(StandardCharsets.UTF_8));
            return this;
        }

        /** Type 12. */
        Out ints(int k, int[] v) {
            key(k, 12, java.util.Arrays.toString(v));
            u16(v.length);
            for (int x : v) {
                s32(x);
            }
            return this;
        }

        Out ints(int k, List<Integer> v) {
            int[] a = new int[v.size()];
            for (int i = 0; i < a.length; i++) {
                a[i] = v.get(i);
            }
            return ints(k, a);
        }

        /** Type 18 (UTF-8 strings). */
        Out strs(int k, List<String> v) {
            key(k, 18, v.toString());
            u16(v.size());
            for (String s : v) {
                chunk((s == null ? "" : s).getBytes(StandardCharsets.UTF_8));
            }
            return this;
        }

        /** Type 16. */
        Out arrays(int k, List<byte[]> v) {
            key(k, 16, "arrays[" + v.size() + "]");
            u16(v.size());
            for (byte[] b : v) {
                chunk(b);
            }
            return this;
        }

        byte[] frame() {
            byte[] e = body.toByteArray();
            byte[] f = new byte[8 + e.length];
            int n = f.length;
            f[0] = (byte) (n >> 24);
            f[1] = (byte) (n >> 16);
            f[2] = (byte) (n >> 8);
            f[3] = (byte) n;
            f[7] = (byte) count;
            System.arraycopy(e, 0, f, 8, e.length);
            return f;
        }

        public String toString() {
            return "{" + log + "}";
        }
    }

    // ------------------------------------------------------------------------------------------
    // State
    // ------------------------------------------------------------------------------------------

    /** One game server of the list 3004 sends: a player has one role on each. */
    static final class Server {
        final int id;
        final String city;
        final String location;
        /** Field 171: whether the server can be chosen (the client lists a closed one greyed out). */
        final boolean recommended;

        Server(int id, String city, String location, boolean recommended) {
            this.id = id;
            this.city = city;
            this.location = location;
            this.recommended = recommended;
        }
    }

    static final class Account {
        String name;
        String password;
        int gender;
        int race;
        boolean guest;
        /** Its role on each server, by server id. */
        final Map<Integer, Player> players = new HashMap<>();
    }

    /** An inventory card: a kind of card (cardId) in a pack slot (slotId), with a count. */
    static final class Item {
        int cardId;
        int slotId;
        int count;

        Item(int cardId, int slotId, int count) {
            this.cardId = cardId;
            this.slotId = slotId;
            this.count = count;
        }
    }

    static final class Player {
        String name;
        Account account;
        int serverId;
        int gender;
        int race;
        int level = 1;
        int hp;
        int maxHp;
        int mp;
        int maxMp;
        int strength;
        int defense;
        int intelligence;
        int speed;
        int luck;
        int exp;
        int gold;
        int crime;
        int rank;
        int coins;
        int money;
        int score;
        int wins;
        int losses;
        String guild = "";
        int roleId;
        String signature = "";
        int secret;
        /** The scene code (map id * 100 + scene) where the player is, and the tile. */
        int mapCode;
        int col = 255;
        int row = 255;
        final List<Item> pack = new ArrayList<>();
        final List<Item> stored = new ArrayList<>();
        final LinkedHashSet<String> friends = new LinkedHashSet<>();
        /** The battle results the client kept (RmsResult), by battle id: {monster, exp change}. */
        final Map<Integer, int[]> slots = new TreeMap<>();
        boolean pk;
        boolean trade = true;
        boolean groupChat = true;
        boolean cardExchange = true;
        boolean voice = true;
        /** The connection it is online on, or null. */
        Conn conn;
        /** One of the stand-in's own players. */
        boolean bot;
        /** The script variables the client saved (1600). */
        final Map<Integer, Integer> vars = new TreeMap<>();
        /** The last messages sent and received (4510). */
        final List<String> chatLog = new ArrayList<>();

        /** The experience that takes a player from this level to the next. */
        static int nextExp(int level) {
            return level * level * 20 + 80;
        }

        int mapId() {
            return mapCode / 100;
        }
    }

    // ------------------------------------------------------------------------------------------
    // Connections
    // ------------------------------------------------------------------------------------------

    final class Conn implements Runnable {
        final Socket socket;
        final int port;
        final int id;
        private final OutputStream out;
        Account account;
        Player player;
        /** A 3005 waiting for the answer (3009) to the question 3008 asked. */
        Packet pendingLogin;
        /** The zone id the client sent with its last 550, echoed in 551. */
        int zone;
        /** Whether the client entered a scene since login. */
        boolean entered;
        /** The monster battle going on. */
        Battle battle;

        Conn(Socket socket, int port, int id) throws IOException {
            this.socket = socket;
            this.port = port;
            this.id = id;
            this.out = socket.getOutputStream();
        }

        public void run() {
            log(this, "connected from " + socket.getRemoteSocketAddress() + " on port " + port);
            try {
                DataInputStream in = new DataInputStream(socket.getInputStream());
                byte[] header = new byte[8];
                while (true) {
                    in.readFully(header);
                    int len = Packet.s32(header, 0);
                    if (len < 8 || len > 1 << 20) {
                        log(this, "bad frame length " + len + ", closing");
                        break;
                    }
                    byte[] frame = new byte[len];
                    System.arraycopy(header, 0, frame, 0, 8);
                    in.readFully(frame, 8, len - 8);
                    Packet p;
                    try {
                        p = Packet.parse(frame);
                    } catch (RuntimeException e) {
                        log(this, "unreadable frame of " + len + " bytes, closing");
                        break;
                    }
                    synchronized (GameServer.this) {
                        try {
                            handle(this, p);
                        } catch (RuntimeException e) {
                            log(this, "error handling " + p + ": " + e);
                            e.printStackTrace();
                        }
                    }
                }
            } catch (IOException e) {
                // closed by the client
            }
            close();
            synchronized (GameServer.this) {
                left(this);
            }
            log(this, "disconnected");
        }

        void send(Out o) {
            byte[] f = o.frame();
            try {
                synchronized (out) {
                    out.write(f);
                    out.flush();
                }
                log(this, "<- " + o.cmd + " " + o);
            } catch (IOException e) {
                log(this, "send " + o.cmd + " failed: " + e.getMessage());
                close();
            }
        }

        void close() {
            try {
                socket.close();
            } catch (IOException e) {
            }
        }

        String who() {
            return player != null ? player.name : account != null ? account.name : "-";
        }
    }

    static void log(Conn c, String s) {
        System.out.println("[" + (c == null ? "server" : "#" + c.id + " " + c.who()) + "] " + s);
    }

    // ------------------------------------------------------------------------------------------
    // The server
    // ------------------------------------------------------------------------------------------

    final int areaPort;
    final List<Integer> gamePorts;
    final File sceneDir;
    final List<Server> servers = new ArrayList<>();
    final Map<String, Account> accounts = new HashMap<>();
    final List<Conn> conns = new ArrayList<>();
    final Random random = new Random();
    int nextConnId = 1;
    int guestCount = 0;
    int roleCount = 10000;

    GameServer(int areaPort, List<Integer> gamePorts, File sceneDir) {
        this.areaPort = areaPort;
        this.gamePorts = gamePorts;
        this.sceneDir = sceneDir;
        servers.add(new Server(1, "三界", "一服 仙界", true));
        servers.add(new Server(2, "三界", "二服 人界", true));
        servers.add(new Server(3, "三界", "三服 魔界", false));
        addBots();
    }

    public static void main(String[] args) throws Exception {
        int areaPort = args.length > 0 ? Integer.parseInt(args[0]) : 8338;
        List<Integer> gamePorts = new ArrayList<>();
        for (int i = 1; i < args.length; i++) {
            gamePorts.add(Integer.parseInt(args[i]));
        }
        if (gamePorts.isEmpty()) {
            gamePorts.add(8821);
        }
        File sceneDir = new File(System.getProperty("scene.dir", "src/main/resources/scene"));
        GameServer server = new GameServer(areaPort, gamePorts, sceneDir);
        server.listen(areaPort);
        for (int port : gamePorts) {
            if (port != areaPort) {
                server.listen(port);
            }
        }
        log(null, "stand-in game server (not the real one) on 127.0.0.1: area list " + areaPort
                + ", game " + gamePorts + ", scenes from " + sceneDir.getAbsolutePath());
        server.console();
    }

    void listen(int port) throws IOException {
        ServerSocket ss = new ServerSocket(port, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(() -> {
            while (true) {
                try {
                    Socket s = ss.accept();
                    s.setTcpNoDelay(true);
                    Conn c;
                    synchronized (GameServer.this) {
                        c = new Conn(s, port, nextConnId++);
                        conns.add(c);
                    }
                    Thread r = new Thread(c, "conn-" + c.id);
                    r.setDaemon(true);
                    r.start();
                } catch (IOException e) {
                    log(null, "accept on " + port + ": " + e.getMessage());
                }
            }
        }, "accept-" + port);
        t.start();
    }

    /** A connection ended: its player goes offline. */
    void left(Conn c) {
        conns.remove(c);
        if (c.player != null && c.player.conn == c) {
            c.player.conn = null;
            leftGame(c.player);
        }
    }

    /** The player (online or not) with this name on p's server, or null. */
    Player byName(Player p, String name) {
        if (name == null) {
            return null;
        }
        Account a = accounts.get(name.trim());
        return a == null ? null : a.players.get(p.serverId);
    }

    static Out notice(int cmd, String title, String text) {
        return new Out(cmd).str(96, title).str(108, text);
    }

    // ------------------------------------------------------------------------------------------
    // Requests
    // ------------------------------------------------------------------------------------------

    void handle(Conn c, Packet p) {
        int cmd = p.cmd();
        log(c, "-> " + cmd + " " + p);
        switch (cmd) {
            case 3:
                // the client's answer to the heartbeat 405
                break;
            case 404:
                // the keep-alive's position report: remember the tile, answer with the heartbeat
                if (c.player != null) {
                    setTile(c.player, p.i(86), p.i(87));
                }
                c.send(new Out(405));
                break;
            case 3000:
                areaList(c);
                break;
            case 200:
                registerAccount(c, p);
                break;
            case 3002:
                loginAccount(c, p);
                break;
            case 3005:
                enterServer(c, p, false);
                break;
            case 3009:
                answerQuestion(c, p);
                break;
            default:
                if (!handleGame(c, p)) {
                    log(c, "   (no answer to " + cmd + ")");
                }
        }
    }

    /** 3000 -> 3001: one area per game port, all on this machine. */
    void areaList(Conn c) {
        List<String> hosts = new ArrayList<>();
        List<Integer> ports = new ArrayList<>();
        List<String> cities = new ArrayList<>();
        List<String> locations = new ArrayList<>();
        List<Integer> recommended = new ArrayList<>();
        for (int i = 0; i < gamePorts.size(); i++) {
            // StartScreen uses the area's name as the host of "socket://name:port"
            hosts.add("127.0.0.1");
            ports.add(gamePorts.get(i));
            cities.add("本机");
            locations.add((i + 1) + "区 (端口" + gamePorts.get(i) + ")");
            recommended.add(1);
        }
        c.send(new Out(3001).strs(167, hosts).ints(168, ports).strs(169, cities).strs(170, locations)
                .ints(171, recommended));
    }

    static int byteLength(String s) {
        int n = s.length();
        for (int i = 0; i < s.length(); i++) {
            if (s.charAt(i) > 255) {
                n++;
            }
        }
        return n;
    }

    /** 200 (RegisterScreen2): a new account; 201, or 202 with the reason. */
    void registerAccount(Conn c, Packet p) {
        String name = p.s(4) == null ? "" : p.s(4).trim();
        String password = p.s(5) == null ? "" : p.s(5).trim();
        String reason = null;
        if (name.length() == 0) {
            reason = "昵称不能为空。";
        } else if (byteLength(name) > 8) {
            reason = "昵称不能超过8个字节。";
        } else if (!password.matches("[0-9]{4,6}")) {
            reason = "密码须为4到6位数字。";
        } else if (accounts.containsKey(name)) {
            reason = "昵称“" + name + "”已被使用，请换一个。";
        }
        if (reason != null) {
            c.send(new Out(202).str(96, reason));
            return;
        }
        Account a = new Account();
        a.name = name;
        a.password = password;
        // createAccount() sends the gender in 21 and the race in 6
        a.gender = p.i(21) == 0 ? 0 : 1;
        a.race = Math.max(0, Math.min(2, p.i(6)));
        accounts.put(name, a);
        c.account = a;
        log(c, "   account " + name + " registered (gender " + a.gender + ", race " + a.race + ")");
        c.send(new Out(201));
    }

    /** The account of these credentials, or null after sending the notice (cmd) saying why. */
    Account checkCredentials(Conn c, Packet p, int cmd) {
        String name = p.s(4) == null ? "" : p.s(4).trim();
        String password = p.s(5) == null ? "" : p.s(5).trim();
        Account a = accounts.get(name);
        if (a == null) {
            c.send(notice(cmd, "登录失败", "帐号“" + name + "”不存在，请先注册。"));
            return null;
        }
        if (!a.password.equals(password)) {
            c.send(notice(cmd, "登录失败", "密码错误，请重新输入。"));
            return null;
        }
        return a;
    }

    /** 3002 (login): 3004 with the servers, or 3003 when the account or password is wrong. */
    void loginAccount(Conn c, Packet p) {
        Account a = checkCredentials(c, p, 3003);
        if (a == null) {
            return;
        }
        c.account = a;
        List<Integer> ids = new ArrayList<>();
        List<String> cities = new ArrayList<>();
        List<String> locations = new ArrayList<>();
        List<Integer> recommended = new ArrayList<>();
        for (Server s : servers) {
            ids.add(s.id);
            cities.add(s.city);
            Player role = a.players.get(s.id);
            locations.add(s.location + (role != null ? " (" + role.level + "级)" : ""));
            recommended.add(s.recommended ? 1 : 0);
        }
        c.send(new Out(3004).ints(172, ids).strs(169, cities).strs(170, locations).ints(171, recommended));
    }

    Server server(int id) {
        for (Server s : servers) {
            if (s.id == id) {
                return s;
            }
        }
        return null;
    }

    /**
     * 3005 (enterServer): enter a server with this account (empty credentials: a new guest).
     * 3007 with the player's data; 3003 for wrong credentials; 3006 for an unknown server; 3008
     * asks first when the role is already online elsewhere (answered by 3009).
     */
    void enterServer(Conn c, Packet p, boolean confirmed) {
        String name = p.s(4) == null ? "" : p.s(4).trim();
        int serverId = p.i(173);
        Server s = server(serverId);
        if (s == null) {
            c.send(notice(3006, "服务器", "服务器" + serverId + "不存在，请重新选择服务器。"));
            return;
        }
        Account a;
        if (name.length() == 0 && (p.s(5) == null || p.s(5).trim().length() == 0)) {
            a = new Account();
            do {
                a.name = "游客" + (++guestCount);
            } while (accounts.containsKey(a.name));
            a.password = String.valueOf(1000 + random.nextInt(9000));
            a.guest = true;
            a.gender = random.nextInt(2);
            a.race = random.nextInt(3);
            accounts.put(a.name, a);
            log(c, "   guest account " + a.name);
        } else {
            a = checkCredentials(c, p, 3003);
            if (a == null) {
                return;
            }
        }
        c.account = a;
        Player pl = a.players.get(serverId);
        if (pl != null && pl.conn != null && pl.conn != c && !confirmed) {
            c.pendingLogin = p;
            c.send(new Out(3008).str(96, "登录取消").str(108, "角色“" + pl.name + "”仍在线，本次登录已取消。")
                    .strs(221, List.of("进入游戏", "取消")).str(222, "角色“" + pl.name + "”已在另一处登录，是否让其下线并进入游戏？")
                    .integer(223, 1));
            return;
        }
        if (pl == null) {
            pl = newPlayer(a, serverId);
            a.players.put(serverId, pl);
            log(c, "   new role " + pl.name + " on server " + serverId);
        }
        applyResult(pl, p.b(188));
        if (pl.conn != null && pl.conn != c) {
            Conn old = pl.conn;
            old.send(notice(3006, "下线通知", "您的角色已在另一处登录。"));
            pl.conn = null;
            old.player = null;
            old.close();
        }
        c.player = pl;
        pl.conn = c;
        c.send(playerData(pl));
    }

    /** 3009 (sendDialogResult): the answer to the 3008 question; result 1 goes on with the login. */
    void answerQuestion(Conn c, Packet p) {
        Packet pending = c.pendingLogin;
        c.pendingLogin = null;
        if (pending == null) {
            return;
        }
        if (p.i(224) == 1) {
            enterServer(c, pending, true);
        }
    }

    Player newPlayer(Account a, int serverId) {
        Player pl = new Player();
        pl.name = a.name;
        pl.roleId = ++roleCount;
        pl.account = a;
        pl.serverId = serverId;
        pl.gender = a.gender;
        pl.race = a.race;
        pl.level = 1;
        pl.maxHp = pl.hp = 100 + 10 * a.race;
        pl.maxMp = pl.mp = 60 - 5 * a.race;
        pl.strength = 10 + 2 * a.race;
        pl.defense = 8 + a.race;
        pl.intelligence = 12 - 2 * a.race;
        pl.speed = 10;
        pl.luck = 5;
        pl.gold = 100;
        pl.mapCode = startScene();
        for (int[] card : STARTER_CARDS) {
            addCard(pl.pack, card[0], card[1]);
        }
        return pl;
    }

    /** Applies the battle results the client kept (RmsResult, see GameMapScreen.saveRmsResult). */
    void applyResult(Player pl, byte[] r) {
        if (r == null || r.length < 11) {
            return;
        }
        try {
            int len = Packet.u16(r, 0);
            int nick = Packet.u16(r, 9);
            int base = 11 + nick;
            if (len < base + 10 || len > r.length) {
                return;
            }
            pl.level = Math.max(1, r[2] & 0xFF);
            pl.hp = Packet.u16(r, 3);
            pl.mp = Packet.u16(r, 5);
            pl.crime = Packet.u16(r, 7);
            pl.exp = Packet.s32(r, base + 4);
            int count = Packet.u16(r, base + 8);
            for (int i = 0; i < count; i++) {
                int o = base + 10 + i * 10;
                pl.slots.put(Packet.s32(r, o), new int[] {Packet.u16(r, o + 4), Packet.s32(r, o + 6)});
            }
        } catch (RuntimeException e) {
            // not a result record
        }
    }

    /** 3007: the player's data, as StartScreen case 3007 and applyPlayerData read it. */
    Out playerData(Player pl) {
        Out o = new Out(3007);
        o.integer(30, pl.mapCode);
        o.integer(21, pl.col == 255 ? -1 : pl.col);
        // field 6 is read both as the map row and the level
        o.integer(6, pl.level);
        o.str(4, pl.name);
        o.integer(7, pl.gender);
        o.integer(8, pl.race);
        o.integer(9, pl.hp);
        o.integer(10, pl.mp);
        o.integer(22, Player.nextExp(pl.level));
        o.integer(11, pl.strength);
        o.integer(12, pl.defense);
        o.integer(13, pl.speed);
        o.integer(14, pl.luck);
        o.integer(15, pl.exp);
        o.integer(16, pl.gold);
        pl.rank = rank(pl);
        o.integer(17, pl.rank);
        o.integer(18, pl.maxHp);
        o.integer(19, pl.maxMp);
        o.integer(20, pl.intelligence);
        // the five social switches, with the tags their toggles send: 110 PK (1502), 182 trade
        // (4006), 163 group chat (1504), 212 card exchange (4516), 230 voice (614)
        o.integer(110, pl.pk ? 1 : 0);
        o.integer(182, pl.trade ? 1 : 0);
        o.integer(109, pl.crime);
        o.str(140, pl.guild);
        // 141 is the role id (as in 1602)
        o.str(141, String.valueOf(pl.roleId));
        o.integer(144, pl.wins);
        o.integer(145, pl.losses);
        o.integer(163, pl.groupChat ? 1 : 0);
        o.integer(189, pl.money);
        o.integer(212, pl.cardExchange ? 1 : 0);
        // the own card's note and secret choice, as 4508 sends them
        o.str(195, pl.signature);
        o.integer(196, pl.secret);
        o.integer(230, pl.voice ? 1 : 0);
        List<Integer> ids = new ArrayList<>();
        List<Integer> counts = new ArrayList<>();
        List<byte[]> cards = new ArrayList<>();
        for (Item it : pl.pack) {
            ids.add(it.cardId);
            counts.add(it.count);
            cards.add(encodeCard(it.cardId, it.count));
        }
        o.ints(215, ids);
        o.ints(216, counts);
        o.arrays(95, cards);
        o.integer(164, pl.wins);
        o.integer(165, pl.losses);
        o.integer(166, pl.score);
        o.integer(161, pl.crime);
        List<Integer> slotIds = new ArrayList<>();
        List<Integer> slotValues = new ArrayList<>();
        for (Item it : pl.pack) {
            if (it.slotId >= 0 && it.slotId < 100) {
                slotIds.add(it.slotId);
                slotValues.add(it.count);
            }
        }
        o.ints(149, slotIds);
        o.ints(150, slotValues);
        return o;
    }

    // ------------------------------------------------------------------------------------------
    // Cards: the card table of this stand-in (Draw.decodeCard reads the bytes encodeCard writes)
    // ------------------------------------------------------------------------------------------

    static final class CardDef {
        int id, kind, reqLevel, consumable, flags, effect, element, mana, hpRestore, mpRestore;
        int attack, magic, defense, stunChance, stunTurns, poisonChance, poisonDamage, boost, guard, pierce;
        int price;
        String name, text;
    }

    static final Map<Integer, CardDef> CARDS = new LinkedHashMap<>();

    /** flags: 1 restore, 2 attack, 4 stun, 32 guard, 64 poison, 128 flee, 512 pierce. */
    static void card(int id, String name, int kind, int reqLevel, int consumable, int flags, int element, int mana,
                     int hpRestore, int mpRestore, int attack, int defense, int chance, int extra, int price, String text) {
        CardDef d = new CardDef();
        d.id = id;
        d.name = name;
        d.kind = kind;
        d.reqLevel = reqLevel;
        d.consumable = consumable;
        d.flags = flags;
        d.effect = id;
        d.element = element;
        d.mana = mana;
        d.hpRestore = hpRestore;
        d.mpRestore = mpRestore;
        d.attack = attack;
        d.magic = attack / 2;
        d.defense = defense;
        if ((flags & 4) != 0) {
            d.stunChance = chance;
            d.stunTurns = extra;
        }
        if ((flags & 64) != 0) {
            d.poisonChance = chance;
            d.poisonDamage = extra;
        }
        if ((flags & 32) != 0) {
            d.guard = extra;
        }
        if ((flags & 512) != 0) {
            d.pierce = chance;
        }
        d.price = price;
        d.text = text;
        CARDS.put(id, d);
    }

    static {
        card(1, "金疮药", 3, 1, 1, 1, 0, 0, 60, 0, 0, 0, 0, 0, 20, "恢复60点气血");
        card(2, "回神丹", 3, 1, 1, 1, 0, 0, 0, 40, 0, 0, 0, 0, 25, "恢复40点念力");
        card(3, "火符", 2, 1, 0, 2, 1, 10, 0, 0, 25, 0, 0, 0, 40, "火系攻击,伤害25");
        card(4, "定身符", 2, 2, 0, 4, 0, 15, 0, 0, 5, 0, 40, 1, 60, "40%使对手定身1回合");
        card(5, "毒镖", 2, 1, 1, 64, 0, 5, 0, 0, 10, 0, 50, 8, 30, "50%使对手中毒,每回合8点");
        card(6, "护身符", 2, 2, 0, 32, 0, 10, 0, 0, 0, 0, 0, 20, 50, "抵挡20点伤害");
        card(7, "破甲锥", 2, 3, 0, 512, 0, 12, 0, 0, 15, 0, 30, 0, 70, "30%无视防御");
        card(8, "遁地符", 3, 1, 1, 128, 0, 0, 0, 0, 0, 0, 0, 0, 35, "逃离战斗");
        card(9, "还魂丹", 3, 3, 1, 1, 0, 0, 150, 60, 0, 0, 0, 0, 0, "恢复150点气血和60点念力");
        card(10, "三昧真火符", 2, 4, 0, 2, 1, 20, 0, 0, 55, 0, 0, 0, 0, "火系攻击,伤害55");
        card(11, "玉佩", 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 80, "收藏之物");
    }

    /** Composing (900): the two cards and what they make. */
    static final int[][] RECIPES = {{1, 2, 9}, {3, 3, 10}};

    /** The cards a new player holds: {card id, count}. */
    static final int[][] STARTER_CARDS = {{1, 3}, {2, 2}, {3, 2}, {5, 1}};

    /** Puts count of this card into the list: onto its stack, or a new stack in a free slot. */
    static Item addCard(List<Item> list, int cardId, int count) {
        Item it = findCard(list, cardId);
        if (it != null) {
            it.count += count;
            return it;
        }
        int slot = 0;
        while (slotUsed(list, slot)) {
            slot++;
        }
        it = new Item(cardId, slot, count);
        list.add(it);
        return it;
    }

    static boolean slotUsed(List<Item> list, int slot) {
        for (Item it : list) {
            if (it.slotId == slot) {
                return true;
            }
        }
        return false;
    }

    static Item findCard(List<Item> list, int cardId) {
        for (Item it : list) {
            if (it.cardId == cardId) {
                return it;
            }
        }
        return null;
    }

    /** The stack the client means by id: a card id, or else a slot id. */
    static Item findCardOrSlot(List<Item> list, int id) {
        Item it = findCard(list, id);
        if (it == null) {
            for (Item s : list) {
                if (s.slotId == id) {
                    return s;
                }
            }
        }
        return it;
    }

    /** Takes up to count of this stack out of the list; returns how many were taken. */
    static int takeCard(List<Item> list, Item it, int count) {
        int n = Math.max(0, Math.min(count, it.count));
        it.count -= n;
        if (it.count <= 0) {
            list.remove(it);
        }
        return n;
    }

    static int packTotal(Player pl) {
        int n = 0;
        for (Item it : pl.pack) {
            n += it.count;
        }
        return n;
    }

    /** How many cards a pack holds at most. */
    static final int PACK_LIMIT = 60;

    static String cardName(int id) {
        CardDef d = CARDS.get(id);
        return d == null ? "卡片" + id : d.name;
    }

    /** The card bytes Draw.decodeCard reads, with this count. */
    static byte[] encodeCard(int cardId, int count) {
        CardDef d = CARDS.get(cardId);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        java.io.DataOutputStream o = new java.io.DataOutputStream(b);
        try {
            o.writeShort(cardId);
            o.writeByte(d == null ? 1 : d.kind);
            o.writeUTF(d == null ? "卡片" + cardId : d.name);
            o.writeShort(count);
            if (d != null) {
                o.writeByte(d.reqLevel);
                o.writeByte(d.consumable);
                o.writeShort(d.flags);
                o.writeByte(d.effect);
                o.writeByte(d.element);
                o.writeShort(d.mana);
                o.writeShort(d.hpRestore);
                o.writeShort(d.mpRestore);
                o.writeShort(d.attack);
                o.writeShort(d.magic);
                o.writeShort(d.defense);
                o.writeByte(d.stunChance);
                o.writeByte(d.stunTurns);
                o.writeByte(d.poisonChance);
                o.writeShort(d.poisonDamage);
                o.writeShort(d.boost);
                o.writeShort(d.guard);
                o.writeByte(d.pierce);
                o.writeUTF(d.text);
                o.writeShort(d.price);
            }
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return b.toByteArray();
    }

    // ------------------------------------------------------------------------------------------
    // Scenes: read from the scene files the client ships (format: ArchiveLoader)
    // ------------------------------------------------------------------------------------------

    static final class Scene {
        int id;
        String name;
        int mapId;
        int mapType;
        int cols;
        int rows;
        int entryCol;
        int entryRow;
        int[][] walk;
        final Map<Integer, int[]> monsters = new HashMap<>();
        final Map<Integer, String> monsterNames = new HashMap<>();

        boolean free(int c, int r) {
            return c >= 0 && r >= 0 && c < cols && r < rows && walk[r][c] == 0;
        }
    }

    File sceneFile(int mapId) {
        return new File(sceneDir, "sc" + mapId + ".dat");
    }

    /** Every scene of every scene file, by scene id. */
    Map<Integer, Scene> scenes() {
        Map<Integer, Scene> all = new TreeMap<>();
        File[] files = sceneDir.listFiles((d, n) -> n.matches("sc[0-9]+\\.dat"));
        if (files != null) {
            for (File f : files) {
                try {
                    readScenes(Files.readAllBytes(f.toPath()), all);
                } catch (IOException | RuntimeException e) {
                    log(null, "cannot read " + f + ": " + e);
                }
            }
        }
        return all;
    }

    Scene scene(int sceneId) {
        return scenes().get(sceneId);
    }

    static void readScenes(byte[] data, Map<Integer, Scene> into) throws IOException {
        DataInputStream in = new DataInputStream(new java.io.ByteArrayInputStream(data));
        int count = in.readUnsignedByte();
        for (int s = 0; s < count; s++) {
            Scene sc = new Scene();
            sc.id = in.readUnsignedShort();
            byte[] body = new byte[in.readInt()];
            in.readFully(body);
            DataInputStream b = new DataInputStream(new java.io.ByteArrayInputStream(body));
            sc.name = b.readUTF();
            sc.mapId = b.readUnsignedShort();
            sc.mapType = b.readUnsignedByte();
            b.readByte();
            b.readByte();
            b.readUnsignedByte();
            sc.cols = b.readUnsignedByte();
            sc.rows = b.readUnsignedByte();
            sc.entryCol = b.readUnsignedByte();
            sc.entryRow = b.readUnsignedByte();
            b.skipBytes(sc.cols * sc.rows);
            sc.walk = new int[sc.rows][sc.cols];
            for (int r = 0; r < sc.rows; r++) {
                for (int c = 0; c < sc.cols; c++) {
                    sc.walk[r][c] = b.readUnsignedByte();
                }
            }
            int npcs = b.readUnsignedByte();
            for (int i = 0; i < npcs; i++) {
                b.readUnsignedShort();
                b.readUTF();
                int col = b.readUnsignedByte();
                int row = b.readUnsignedByte();
                b.readUnsignedByte();
                b.readUnsignedByte();
                int lines = b.readUnsignedByte();
                for (int l = 0; l < lines; l++) {
                    b.readUTF();
                }
                if (sc.free(col, row)) {
                    sc.walk[row][col] = 2;
                }
            }
            int triggers = b.readUnsignedByte();
            for (int i = 0; i < triggers; i++) {
                b.readUnsignedByte();
                b.readUnsignedByte();
                int lines = b.readUnsignedByte();
                for (int l = 0; l < lines; l++) {
                    b.readUTF();
                }
            }
            int monsters = b.readUnsignedByte();
            for (int i = 0; i < monsters; i++) {
                int id = b.readUnsignedShort();
                String name = b.readUTF();
                int[] stats = new int[b.readUnsignedByte()];
                for (int k = 0; k < stats.length; k++) {
                    stats[k] = b.readShort();
                }
                int actions = b.readUnsignedByte();
                for (int a = 0; a < actions; a++) {
                    b.readUTF();
                    int values = b.readUnsignedByte();
                    b.skipBytes(values * 2);
                }
                sc.monsters.put(id, stats);
                sc.monsterNames.put(id, name);
            }
            into.put(sc.id, sc);
        }
    }

    /** Scene code of a new player: the first scene of sc1.dat, else the first scene there is. */
    int startScene() {
        Map<Integer, Scene> all = scenes();
        for (Scene s : all.values()) {
            if (s.mapId == 1 || s.id / 100 == 1) {
                return s.id;
            }
        }
        return all.isEmpty() ? 101 : all.keySet().iterator().next();
    }

    /** A free tile of the scene near (col, row) that no present player stands on. */
    int[] freeTileNear(Player who, int sceneId, int col, int row) {
        Scene sc = scene(sceneId);
        if (sc == null) {
            return new int[] {col, row};
        }
        for (int d = 1; d < Math.max(sc.cols, sc.rows); d++) {
            for (int dr = -d; dr <= d; dr++) {
                for (int dc = -d; dc <= d; dc++) {
                    if (Math.abs(dr) != d && Math.abs(dc) != d) {
                        continue;
                    }
                    int c = col + dc;
                    int r = row + dr;
                    if (sc.free(c, r) && !occupied(who, sceneId, c, r)) {
                        return new int[] {c, r};
                    }
                }
            }
        }
        return new int[] {sc.entryCol, sc.entryRow};
    }

    boolean occupied(Player who, int sceneId, int c, int r) {
        for (Player o : present(who.serverId)) {
            if (o != who && o.mapCode == sceneId && o.col == c && o.row == r) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------------------------------
    // Other players played by the stand-in: they stand in the start scene of each server, hold
    // their own cards and gold, and answer trades, card exchanges, messages, calls and duels.
    // ------------------------------------------------------------------------------------------

    static final String[][] BOTS = {{"紫霞", "0", "0"}, {"二郎神", "1", "1"}, {"铁扇", "2", "0"}};

    void addBots() {
        for (String[] b : BOTS) {
            Account a = new Account();
            a.name = b[0];
            a.password = Long.toString(random.nextLong() & Long.MAX_VALUE, 36);
            a.race = Integer.parseInt(b[1]);
            a.gender = Integer.parseInt(b[2]);
            accounts.put(a.name, a);
            for (Server s : servers) {
                Player pl = newPlayer(a, s.id);
                pl.bot = true;
                pl.level = 2 + a.race * 2;
                pl.maxHp = pl.hp = 90 + 15 * pl.level;
                pl.strength += pl.level;
                pl.defense += pl.level;
                pl.gold = 50 + 30 * a.race;
                pl.crime = a.race == 2 ? 120 : 0;
                pl.pk = a.race != 0;
                pl.voice = a.race != 2;
                pl.signature = "我是" + a.name + ",常在" + sceneName(pl.mapCode) + "闲逛。";
                addCard(pl.pack, 11, 1);
                addCard(pl.pack, 4 + a.race, 2);
                int[] t = freeTileNear(pl, pl.mapCode, entryCol(pl.mapCode), entryRow(pl.mapCode));
                pl.col = t[0];
                pl.row = t[1];
                a.players.put(s.id, pl);
            }
        }
    }

    int entryCol(int sceneId) {
        Scene sc = scene(sceneId);
        return sc == null ? 5 : sc.entryCol;
    }

    int entryRow(int sceneId) {
        Scene sc = scene(sceneId);
        return sc == null ? 5 : sc.entryRow;
    }

    String sceneName(int sceneId) {
        Scene sc = scene(sceneId);
        return sc == null ? "场景" + sceneId : sc.name;
    }

    /** The players in the world of this server: the online ones and the stand-in's own. */
    List<Player> present(int serverId) {
        List<Player> l = new ArrayList<>();
        for (Account a : accounts.values()) {
            Player p = a.players.get(serverId);
            if (p != null && (p.bot || p.conn != null)) {
                l.add(p);
            }
        }
        return l;
    }

    Player presentByName(Player me, String name) {
        if (name == null) {
            return null;
        }
        for (Player o : present(me.serverId)) {
            if (o.name.equals(name.trim())) {
                return o;
            }
        }
        return null;
    }

    static void send(Player pl, Out o) {
        if (pl != null && pl.conn != null) {
            pl.conn.send(o);
        }
    }

    // ------------------------------------------------------------------------------------------
    // In the game
    // ------------------------------------------------------------------------------------------

    void setTile(Player pl, int col, int row) {
        if (col != 255 && row != 255 && col >= 0 && row >= 0) {
            pl.col = col;
            pl.row = row;
        }
    }

    /** A player went offline: its trade, duel and call end, the others in its scene are told. */
    void leftGame(Player pl) {
        Trade t = trades.get(pl);
        if (t != null) {
            endTrade(t);
            send(t.other(pl), new Out(4008).str(178, pl.name + "已经离开,交易取消。"));
        }
        Duel d = duels.get(pl);
        if (d != null) {
            endDuel(d);
            send(d.other(pl), new Out(1556).str(96, pl.name + "已经离开了战斗。"));
        }
        Call call = calls.get(pl);
        if (call != null) {
            calls.remove(call.from);
            calls.remove(call.to);
            send(call.other(pl), new Out(613).str(227, pl.name + "已经下线,通话结束。"));
        }
        sendNearby(pl.serverId, pl.mapCode, null);
    }

    /** The game requests (after login); false when the stand-in has no answer. */
    boolean handleGame(Conn c, Packet p) {
        int cmd = p.cmd();
        // the archive requests need no role
        if (cmd == 706) {
            archiveSize(c, p.i(79));
            return true;
        }
        if (cmd == 700) {
            archiveData(c, p.i(79));
            return true;
        }
        Player pl = c.player;
        if (pl == null) {
            return false;
        }
        switch (cmd) {
            case 552: sceneEntered(c, pl, p.i(30)); return true;
            case 550: c.zone = p.i(30); setTile(pl, p.i(86), p.i(87)); nearby(pl, true); return true;
            case 456: setTile(pl, p.i(86), p.i(87)); return true;
            case 1500: battleStart(c, pl, p); return true;
            case 1002: battleEnd(c, pl, p); return true;
            case 512: usedCard(pl, p.i(27)); return true;
            case 1550: challenge(pl, p.s(4), p.i(119)); return true;
            case 1552: challengeAccepted(pl, p.s(4)); return true;
            case 1553: challengeRefused(pl, p.s(4), p.i(114)); return true;
            case 1557: duelTurn(pl, p); return true;
            case 515: storedList(pl); return true;
            case 513: deposit(pl, p.i(27), p.i(75)); return true;
            case 514: withdraw(pl, p.i(27), p.i(75)); return true;
            case 4000: tradeRequest(pl, p.s(176)); return true;
            case 4010: tradeAnswer(pl, p.i(177)); return true;
            case 4002: tradeOffer(pl, p.i(179), p.ia(185)); return true;
            case 4004: tradeConfirm(pl, p); return true;
            case 4003: tradeCancel(pl); return true;
            case 1502: pl.pk = p.i(110) == 1; return true;
            case 4006: pl.trade = p.i(182) == 1; return true;
            case 1504: pl.groupChat = p.i(163) == 1; return true;
            case 4516: pl.cardExchange = p.i(212) == 1; return true;
            case 614: pl.voice = p.i(230) == 1; return true;
            case 4500: friendList(pl); return true;
            case 4502: friendCard(pl, p.s(4)); return true;
            case 4506: pl.friends.remove(p.s(4) == null ? "" : p.s(4).trim()); return true;
            case 4508: pl.signature = p.s(195) == null ? "" : p.s(195); pl.secret = p.i(196); return true;
            case 4510: chatRecord(pl); return true;
            case 4504: chatWith(pl, p.s(4)); return true;
            case 4512: exchangeRequest(pl, p.s(202)); return true;
            case 4514: exchangeAnswer(pl, p.i(198)); return true;
            case 450: search(pl, p.s(4)); return true;
            case 452: details(pl, p.s(4)); return true;
            case 600: message(pl, p.s(4), p.s(31)); return true;
            case 610: callRequest(pl, p.s(226)); return true;
            case 616: callAccepted(pl, p.s(226)); return true;
            case 617: callEnded(pl, p.s(226), p.i(228)); return true;
            case 500: rankList(pl); return true;
            case 650: shopList(pl); return true;
            case 851: buy(pl, p.i(27), p.i(75)); return true;
            case 850: sell(pl, p.i(27), p.i(75)); return true;
            case 900: compose(pl, p.i(97), p.i(98)); return true;
            case 702: destinations(pl); return true;
            case 704: transport(pl, p.i(79), p.i(30)); return true;
            case 2009: chatWord(pl, p.s(154)); return true;
            case 2007: send(pl, new Out(2008).strs(23, roomWords).integer(157, roomCount(pl))); return true;
            case 1600: pl.vars.put(p.i(151), p.i(152)); return true;
            default:
                return false;
        }
    }

    // --- the archive download (ArchiveDownloadScreen) ---

    /** 706 -> 707 with the size of scene file sc<id>.dat; 701 without data when there is none. */
    void archiveSize(Conn c, int id) {
        File f = sceneFile(id);
        if (!f.isFile()) {
            log(c, "   no scene file " + f);
            c.send(new Out(701).integer(79, id));
            return;
        }
        c.send(new Out(707).integer(79, id).integer(174, (int) f.length()));
    }

    /** 700 -> 701 with the bytes of sc<id>.dat (field 80); without them when there is no file. */
    void archiveData(Conn c, int id) {
        File f = sceneFile(id);
        Out o = new Out(701).integer(79, id);
        try {
            if (f.isFile()) {
                o.bytes(80, Files.readAllBytes(f.toPath()));
            } else {
                log(c, "   no scene file " + f);
            }
        } catch (IOException e) {
            log(c, "   cannot read " + f + ": " + e.getMessage());
        }
        c.send(o);
    }

    // --- the map ---

    /** 552 from the client: it entered a scene (or, below 100, a map). */
    void sceneEntered(Conn c, Player pl, int id) {
        int old = pl.mapCode;
        if (id >= 100) {
            pl.mapCode = id;
        } else if (id > 0 && id != pl.mapId()) {
            for (Scene s : scenes().values()) {
                if (s.mapId == id || s.id / 100 == id) {
                    pl.mapCode = s.id;
                    break;
                }
            }
        }
        if (pl.mapCode != old) {
            pl.col = 255;
            sendNearby(pl.serverId, old, pl);
        }
        if (pl.col == 255) {
            // until the client reports its tile (404, 456, 550): the scene's entry
            int[] t = freeTileNear(pl, pl.mapCode, entryCol(pl.mapCode), entryRow(pl.mapCode));
            pl.col = t[0];
            pl.row = t[1];
        }
        if (!c.entered) {
            // first scene since login: the script variables the client saved (1600), the room
            c.entered = true;
            for (Map.Entry<Integer, Integer> v : pl.vars.entrySet()) {
                c.send(new Out(1605).integer(151, v.getKey()).integer(152, v.getValue()));
            }
            c.send(new Out(2008).strs(23, roomWords).integer(157, roomCount(pl)));
            c.send(new Out(2011).str(203, "欢迎" + pl.name + "来到" + sceneName(pl.mapCode) + "!").integer(204, 0xFFFF00));
        }
        sendNearby(pl.serverId, pl.mapCode, null);
    }

    /** 551 to every client in the scene: who else is there. */
    void sendNearby(int serverId, int sceneId, Player except) {
        for (Player o : present(serverId)) {
            if (o != except && !o.bot && o.conn != null && o.mapCode == sceneId) {
                nearby(o, false);
            }
        }
    }

    /** 551: the players in pl's scene (field 129 is 1 when it answers the list request 550). */
    void nearby(Player pl, boolean asked) {
        List<String> names = new ArrayList<>();
        List<Integer> races = new ArrayList<>(), images = new ArrayList<>(), ranks = new ArrayList<>();
        List<Integer> pk = new ArrayList<>(), colors = new ArrayList<>(), xs = new ArrayList<>();
        List<Integer> ys = new ArrayList<>(), sexes = new ArrayList<>();
        for (Player o : present(pl.serverId)) {
            if (o == pl || o.mapCode != pl.mapCode) {
                continue;
            }
            names.add(o.name);
            races.add(o.race);
            // 130: which of the head's two images the client draws (heroImages[122 * 2 + 130])
            images.add(o.gender);
            ranks.add(o.rank);
            pk.add(o.pk ? 1 : 0);
            colors.add(colorOf(pl, o));
            xs.add(o.col);
            ys.add(o.row);
            sexes.add(o.gender);
        }
        Out o = new Out(551).integer(129, asked ? 1 : 0).integer(30, pl.conn != null && pl.conn.zone != 0 ? pl.conn.zone : pl.mapCode)
                .strs(23, names).ints(122, races).ints(130, images).ints(131, ranks).ints(125, pk).ints(134, colors)
                .ints(132, xs).ints(133, ys).ints(148, sexes);
        send(pl, o);
    }

    /** The colour code of o's name for pl: 3 a friend, 2 evil (crime 100 and up), 1 some crime, 0. */
    static int colorOf(Player pl, Player o) {
        if (pl.friends.contains(o.name)) {
            return 3;
        }
        return o.crime >= 100 ? 2 : o.crime > 0 ? 1 : 0;
    }

    // --- monster battles ---

    /** The card the next monster a player beats drops (console "drop"). */
    final Map<Player, Integer> nextDrops = new HashMap<>();

    static final class Battle {
        int id;
        int monster;
        int gold;
        int exp;
        int level;
        int drop = 65535;
    }

    /**
     * 1500: a monster battle starts (fields 11 battle id, 12 a scene of the game, 9 monster), or a
     * map script changed the stats (each field only when changed: 11 hp, 12 mp, 9 gold, 10 exp,
     * 109 crime).
     */
    void battleStart(Conn c, Player pl, Packet p) {
        if (!p.has(9) || !p.has(11) || !p.has(12) || scene(p.i(12)) == null) {
            if (p.has(11)) {
                pl.hp = p.i(11);
            }
            if (p.has(12)) {
                pl.mp = p.i(12);
            }
            if (p.has(9)) {
                pl.gold = p.i(9);
            }
            if (p.has(10)) {
                pl.exp = p.i(10);
            }
            if (p.has(109)) {
                pl.crime = p.i(109);
            }
            return;
        }
        Battle b = new Battle();
        b.id = p.i(11);
        b.monster = p.i(9);
        Scene sc = scene(p.i(12));
        if (sc == null) {
            sc = scene(pl.mapCode);
        }
        int[] stats = sc == null ? null : sc.monsters.get(b.monster);
        b.level = stats != null && stats.length > 0 ? stats[0] : 1;
        b.exp = stats != null && stats.length > 6 ? stats[6] : 10;
        int gold = stats != null && stats.length > 7 ? stats[7] : 5;
        b.gold = Math.max(0, gold / 2 + random.nextInt(gold + 1));
        Integer next = nextDrops.remove(pl);
        if (next != null) {
            b.drop = next;
        } else if (random.nextInt(100) < 35) {
            List<Integer> ids = new ArrayList<>();
            for (CardDef d : CARDS.values()) {
                if ((d.kind == 2 || d.kind == 3) && d.price > 0) {
                    ids.add(d.id);
                }
            }
            b.drop = ids.get(random.nextInt(ids.size()));
        }
        c.battle = b;
        c.send(new Out(1001).integer(99, b.id).integer(9, b.gold).integer(102, b.drop));
    }

    /** 1002: the battle ended (11 hp, 12 mp, 102 the drop claimed, 121 1 won / 2 lost / 3 fled). */
    void battleEnd(Conn c, Player pl, Packet p) {
        Battle b = c.battle;
        pl.hp = Math.max(1, p.i(11, pl.hp));
        pl.mp = Math.max(0, p.i(12, pl.mp));
        if (b == null) {
            return;
        }
        int type = p.i(121);
        if (type == 1) {
            c.battle = null;
            pl.gold += b.gold;
            pl.wins++;
            int diff = b.level - pl.level;
            int exp = b.exp;
            if (diff <= -3 && diff >= -5) {
                exp = exp * 8 / 10;
            } else if (diff <= -6) {
                exp /= 2;
            } else if (diff >= 3 && diff <= 5) {
                exp += exp / 10;
            } else if (diff >= 6) {
                exp += exp / 5;
            }
            gainExp(pl, exp);
            if (b.drop != 65535 && p.i(102) == b.drop) {
                Item it = addCard(pl.pack, b.drop, 1);
                c.send(new Out(1003).integer(99, b.id).integer(27, b.drop).bytes(106, encodeCard(b.drop, 1))
                        .str(31, "获得" + cardName(b.drop) + "卡片一张!"));
                log(c, "   drop " + cardName(it.cardId) + " now " + it.count);
            }
        } else {
            c.battle = null;
            if (type == 2) {
                pl.losses++;
                pl.exp = Math.max(0, pl.exp - Player.nextExp(pl.level) / 20);
            }
        }
    }

    void gainExp(Player pl, int exp) {
        pl.exp += exp;
        boolean up = false;
        while (pl.exp >= Player.nextExp(pl.level)) {
            pl.exp -= Player.nextExp(pl.level);
            pl.level++;
            pl.maxHp += 15 + 3 * pl.race;
            pl.maxMp += 10 - 2 * pl.race;
            pl.strength += 2;
            pl.defense += 1;
            pl.intelligence += 2 - pl.race / 2;
            up = true;
        }
        if (up) {
            levelUp(pl);
        }
    }

    /** 1004: the new level and stats (GameMapScreen shows the popup). */
    void levelUp(Player pl) {
        pl.hp = pl.maxHp;
        pl.mp = pl.maxMp;
        send(pl, new Out(1004).integer(7, pl.level).integer(16, pl.maxHp).integer(17, pl.maxMp)
                .integer(13, pl.strength).integer(14, pl.defense).integer(15, pl.intelligence).integer(22, Player.nextExp(pl.level)));
    }

    /** 512: the client used a consumable card. */
    void usedCard(Player pl, int cardId) {
        Item it = findCard(pl.pack, cardId);
        if (it != null) {
            takeCard(pl.pack, it, 1);
        }
    }

    // --- duels between players ---

    final Map<Player, Duel> duels = new HashMap<>();
    /** Challenges sent to a client (1551), by the challenged player: the challenger. */
    final Map<Player, Player> challenges = new HashMap<>();

    static final class Duel {
        Player a;
        Player b;
        int hpA;
        int hpB;
        int round;
        /** The cards each side chose for this round (null: not yet). */
        int[] cardsA;
        int[] cardsB;
        boolean doneA;
        boolean doneB;
        /** Poison left on each side: {turns, damage}. */
        int poisonA;
        int poisonB;
        int guardA;
        int guardB;

        Player other(Player p) {
            return p == a ? b : a;
        }
    }

    /** 1550: pl attacks the player named. */
    void challenge(Player pl, String name, int mapType) {
        Player o = presentByName(pl, name);
        if (o == null || o == pl || o.mapCode != pl.mapCode) {
            send(pl, new Out(1556).str(96, (name == null ? "对方" : name) + "不在附近。"));
            return;
        }
        if (duels.containsKey(o) || trades.containsKey(o)) {
            send(pl, new Out(1556).str(96, o.name + "正忙,无法应战。"));
            return;
        }
        if (o.bot) {
            startDuel(pl, o);
            return;
        }
        challenges.put(o, pl);
        send(o, new Out(1551).str(4, pl.name).integer(30, o.mapCode).integer(119, mapType));
    }

    /** 1552: the challenged client fights. */
    void challengeAccepted(Player pl, String name) {
        Player from = challenges.remove(pl);
        if (from == null || (!from.bot && from.conn == null) || duels.containsKey(from)) {
            send(pl, new Out(1556).str(96, (name == null ? "对方" : name) + "已经离开。"));
            return;
        }
        startDuel(from, pl);
    }

    /** 1553: the challenged client cannot fight (114: 1 refused, 2 elsewhere, 3 busy). */
    void challengeRefused(Player pl, String name, int status) {
        Player from = challenges.remove(pl);
        String why = status == 3 ? "正在战斗中" : status == 2 ? "已经离开了这里" : "躲开了你的攻击";
        send(from, new Out(1556).str(96, pl.name + why + "。"));
    }

    void startDuel(Player a, Player b) {
        Duel d = new Duel();
        d.a = a;
        d.b = b;
        d.hpA = Math.max(1, a.hp);
        d.hpB = Math.max(1, b.hp);
        duels.put(a, d);
        duels.put(b, d);
        if (a.pk || !b.pk) {
            // attacking someone who has PK off is an evil deed
            a.crime += b.pk ? 0 : 20;
        }
        // the opponent: 6 race, 21 sex (as in 453), 11 hit points, 16 their maximum (as in 1004)
        send(a, new Out(1554).integer(6, b.race).integer(21, b.gender).integer(11, d.hpB).integer(16, b.maxHp));
        send(b, new Out(1554).integer(6, a.race).integer(21, a.gender).integer(11, d.hpA).integer(16, a.maxHp));
    }

    void endDuel(Duel d) {
        duels.remove(d.a);
        duels.remove(d.b);
    }

    /** 1557: pl's cards for this round (74; none is a bare-hand attack). */
    void duelTurn(Player pl, Packet p) {
        Duel d = duels.get(pl);
        if (d == null) {
            send(pl, new Out(1556).str(96, "战斗已经结束。"));
            return;
        }
        int[] cards = p.ia(74);
        if (cards == null) {
            cards = new int[0];
        }
        if (pl == d.a) {
            d.cardsA = cards;
            d.doneA = true;
        } else {
            d.cardsB = cards;
            d.doneB = true;
        }
        Player other = d.other(pl);
        if (other.bot) {
            Player bot = other;
            int hpBot = bot == d.a ? d.hpA : d.hpB;
            if (hpBot * 4 < bot.maxHp) {
                // the stand-in's player gives up below a quarter of its hit points
                endDuel(d);
                pl.wins++;
                bot.losses++;
                send(pl, new Out(1555));
                return;
            }
            int[] pick = botCards(bot, bot == d.a ? d.hpA : d.hpB);
            if (bot == d.a) {
                d.cardsA = pick;
                d.doneA = true;
            } else {
                d.cardsB = pick;
                d.doneB = true;
            }
        }
        if (d.doneA && d.doneB) {
            playRound(d);
        }
    }

    /** The stand-in's player picks: a heal when low, else its best attack card it can use. */
    int[] botCards(Player bot, int hp) {
        List<Integer> pick = new ArrayList<>();
        for (Item it : bot.pack) {
            CardDef def = CARDS.get(it.cardId);
            if (def == null || (def.kind != 2 && def.kind != 3) || def.reqLevel > bot.level || it.count <= 0) {
                continue;
            }
            if ((def.flags & 1) != 0 && def.hpRestore > 0 && hp * 2 < bot.maxHp && pick.size() < 3) {
                pick.add(def.id);
            } else if ((def.flags & (2 | 4 | 64 | 512)) != 0 && pick.isEmpty()) {
                pick.add(def.id);
            }
        }
        int[] a = new int[pick.size()];
        for (int i = 0; i < a.length; i++) {
            a[i] = pick.get(i);
        }
        return a;
    }

    /** Plays one round of a duel and sends each side its 1558 (the turn record, field 118). */
    void playRound(Duel d) {
        d.round++;
        boolean aFirst = d.a.speed + d.a.level >= d.b.speed + d.b.level;
        ByteArrayOutputStream recA = new ByteArrayOutputStream();
        ByteArrayOutputStream recB = new ByteArrayOutputStream();
        // each block: count, then per card: id, success, s16 amount
        int[][] blockA;
        int[][] blockB;
        if (aFirst) {
            blockA = act(d, d.a, d.cardsA);
            blockB = act(d, d.b, d.cardsB);
        } else {
            blockB = act(d, d.b, d.cardsB);
            blockA = act(d, d.a, d.cardsA);
        }
        writeRecord(recA, aFirst, blockA, blockB);
        writeRecord(recB, !aFirst, blockB, blockA);
        d.cardsA = d.cardsB = null;
        d.doneA = d.doneB = false;
        boolean over = d.hpA <= 0 || d.hpB <= 0 || fled(blockA) || fled(blockB);
        log(d.a.conn, "   duel round " + d.round + ": " + d.a.name + " " + cardsText(blockA) + " hp " + d.hpA + ", "
                + d.b.name + " " + cardsText(blockB) + " hp " + d.hpB + (over ? ", over" : ""));
        Out toA = new Out(1558).arrays(95, usedCards(blockB));
        Out toB = new Out(1558).arrays(95, usedCards(blockA));
        Player winner = null;
        if (over) {
            endDuel(d);
            Player loser = null;
            if (d.hpB <= 0 && d.hpA > 0) {
                winner = d.a;
                loser = d.b;
            } else if (d.hpA <= 0 && d.hpB > 0) {
                winner = d.b;
                loser = d.a;
            }
            d.a.hp = Math.max(1, d.hpA);
            d.b.hp = Math.max(1, d.hpB);
            if (winner != null) {
                winner.wins++;
                loser.losses++;
                reward(winner, loser, winner == d.a ? toA : toB, winner == d.a ? toB : toA);
            }
        }
        if (winner == null) {
            toA.integer(121, 0);
            toB.integer(121, 0);
        }
        toA.bytes(118, recA.toByteArray());
        toB.bytes(118, recB.toByteArray());
        send(d.a, toA);
        send(d.b, toB);
    }

    /**
     * The winner takes one card from the loser's pack. Each side's last 1558 says how it ended
     * (121: 1 won, 2 lost), the card (27, its record 106 for the winner), a line (31), the side's
     * crime (109) and its hit points after the duel (11).
     */
    void reward(Player winner, Player loser, Out won, Out lost) {
        List<Item> loot = new ArrayList<>(loser.pack);
        String text = "你战胜了" + loser.name + "。";
        int cardId = 0;
        if (!loot.isEmpty()) {
            Item it = loot.get(random.nextInt(loot.size()));
            cardId = it.cardId;
            takeCard(loser.pack, it, 1);
            addCard(winner.pack, cardId, 1);
            text += "从对方身上得到" + cardName(cardId) + "卡片一张。";
        }
        won.integer(121, 1).integer(27, cardId);
        if (cardId != 0) {
            won.bytes(106, encodeCard(cardId, 1));
        }
        won.str(31, text).integer(109, winner.crime).integer(11, winner.hp);
        lost.integer(121, 2).integer(27, cardId).str(31, winner.name + "战胜了你。").integer(109, loser.crime).integer(11, loser.hp);
    }

    static String cardsText(int[][] block) {
        StringBuilder sb = new StringBuilder("[");
        for (int[] c : block) {
            sb.append(sb.length() > 1 ? " " : "").append(c[0] == 254 ? "拳" : c[0] == 255 ? "逃" : cardName(c[0]))
                    .append(c[1] == 1 ? "!" : "").append(c[2]);
        }
        return sb.append(']').toString();
    }

    static boolean fled(int[][] block) {
        for (int[] c : block) {
            CardDef d = CARDS.get(c[0]);
            if ((c[0] == 255 || (d != null && (d.flags & 128) != 0)) && c[1] == 1) {
                return true;
            }
        }
        return false;
    }

    static List<byte[]> usedCards(int[][] block) {
        List<byte[]> l = new ArrayList<>();
        for (int[] c : block) {
            if (CARDS.containsKey(c[0])) {
                l.add(encodeCard(c[0], 1));
            }
        }
        return l;
    }

    /** What one side's cards do this round: {card id, success, amount} each; hp changes applied. */
    int[][] act(Duel d, Player me, int[] cards) {
        boolean isA = me == d.a;
        Player foe = d.other(me);
        List<int[]> out = new ArrayList<>();
        // poison working on me
        int poison = isA ? d.poisonA : d.poisonB;
        if (poison > 0) {
            if (isA) {
                d.hpA -= poison;
                d.poisonA = 0;
            } else {
                d.hpB -= poison;
                d.poisonB = 0;
            }
        }
        if (cards == null || cards.length == 0) {
            cards = new int[] {254};
        }
        for (int id : cards) {
            if ((isA ? d.hpA : d.hpB) <= 0 || (isA ? d.hpB : d.hpA) <= 0) {
                break;
            }
            CardDef def = CARDS.get(id);
            if (id != 254 && id != 255) {
                Item it = findCard(me.pack, id);
                if (def == null || it == null) {
                    continue;
                }
                if (me.bot && def.consumable == 1) {
                    takeCard(me.pack, it, 1);
                }
            }
            int success = 0;
            int amount = 0;
            if (id == 255 || (def != null && (def.flags & 128) != 0)) {
                success = random.nextInt(100) < 50 ? 1 : 0;
            } else if (def != null && (def.flags & 1) != 0) {
                amount = def.hpRestore;
                success = 1;
                if (isA) {
                    d.hpA = Math.min(me.maxHp, d.hpA + amount);
                } else {
                    d.hpB = Math.min(me.maxHp, d.hpB + amount);
                }
            } else if (def != null && (def.flags & 32) != 0) {
                success = 1;
                amount = def.guard;
                if (isA) {
                    d.guardA = def.guard;
                } else {
                    d.guardB = def.guard;
                }
            } else {
                int attack = me.strength / 2 + (def == null ? 5 : def.attack);
                boolean pierce = def != null && (def.flags & 512) != 0 && random.nextInt(100) < def.pierce;
                int dmg = attack - (pierce ? 0 : foe.defense / 3) + random.nextInt(5) - 2;
                int guard = isA ? d.guardB : d.guardA;
                dmg = Math.max(1, dmg - guard);
                if (isA) {
                    d.guardB = 0;
                    d.hpB -= dmg;
                } else {
                    d.guardA = 0;
                    d.hpA -= dmg;
                }
                amount = dmg;
                success = pierce ? 1 : 0;
                if (def != null && (def.flags & 4) != 0 && random.nextInt(100) < def.stunChance) {
                    success = 1;
                }
                if (def != null && (def.flags & 64) != 0 && random.nextInt(100) < def.poisonChance) {
                    success = 1;
                    if (isA) {
                        d.poisonB = def.poisonDamage;
                    } else {
                        d.poisonA = def.poisonDamage;
                    }
                }
            }
            out.add(new int[] {id, success, amount});
        }
        return out.toArray(new int[0][]);
    }

    static void writeRecord(ByteArrayOutputStream rec, boolean meFirst, int[][] mine, int[][] theirs) {
        rec.write(meFirst ? 1 : 0);
        for (int[][] block : new int[][][] {mine, theirs}) {
            rec.write(block.length);
            for (int[] c : block) {
                rec.write(c[0]);
                rec.write(c[1]);
                rec.write(c[2] >> 8);
                rec.write(c[2]);
            }
        }
    }

    // --- warehouse ---

    /** 515 -> 516: the stored cards (25 ids, 26 names, 90 counts, 77 descriptions). */
    void storedList(Player pl) {
        List<Integer> ids = new ArrayList<>(), counts = new ArrayList<>();
        List<String> names = new ArrayList<>(), texts = new ArrayList<>();
        for (Item it : pl.stored) {
            CardDef d = CARDS.get(it.cardId);
            ids.add(it.cardId);
            counts.add(it.count);
            names.add(cardName(it.cardId));
            texts.add(d == null ? "" : d.text);
        }
        send(pl, new Out(516).ints(25, ids).strs(26, names).ints(90, counts).strs(77, texts));
    }

    /** 513 (27 the card, 75 how many): into the store; answered with what was stored. */
    void deposit(Player pl, int id, int count) {
        Item it = findCardOrSlot(pl.pack, id);
        int n = 0;
        int cardId = id;
        if (it != null) {
            cardId = it.cardId;
            n = takeCard(pl.pack, it, count);
            if (n > 0) {
                addCard(pl.stored, cardId, n);
            }
        }
        send(pl, new Out(513).integer(27, id).integer(75, n));
    }

    /** 514 (27 card id, 75 how many): out of the store; 75 0 when the pack is full. */
    void withdraw(Player pl, int cardId, int count) {
        Item it = findCard(pl.stored, cardId);
        int n = 0;
        if (it != null) {
            n = Math.min(count, Math.max(0, PACK_LIMIT - packTotal(pl)));
            n = takeCard(pl.stored, it, n);
            if (n > 0) {
                addCard(pl.pack, cardId, n);
            }
        }
        Out o = new Out(514).integer(27, cardId).integer(75, n);
        if (n > 0) {
            o.bytes(106, encodeCard(cardId, n));
        }
        send(pl, o);
    }

    // --- trade ---

    final Map<Player, Trade> trades = new HashMap<>();

    static final class Trade {
        Player a;
        Player b;
        boolean started;
        int goldA;
        int goldB;
        int[] cardsA = new int[0];
        int[] cardsB = new int[0];
        boolean confirmA;
        boolean confirmB;

        Player other(Player p) {
            return p == a ? b : a;
        }
    }

    void endTrade(Trade t) {
        trades.remove(t.a);
        trades.remove(t.b);
    }

    /** 4000 (176 the partner): asks the partner; 4001 answers (177 1 ready, else 178 why). */
    void tradeRequest(Player pl, String name) {
        Player o = presentByName(pl, name);
        String why = null;
        if (o == null || o == pl) {
            why = (name == null ? "对方" : name) + "不在线。";
        } else if (!o.trade) {
            why = o.name + "设定了拒绝交易。";
        } else if (trades.containsKey(o) || duels.containsKey(o)) {
            why = o.name + "正忙,请稍后再试。";
        }
        Trade old = trades.get(pl);
        if (old != null) {
            endTrade(old);
        }
        if (why != null) {
            send(pl, new Out(4001).integer(177, 0).str(178, why));
            return;
        }
        Trade t = new Trade();
        t.a = pl;
        t.b = o;
        trades.put(pl, t);
        trades.put(o, t);
        if (o.bot) {
            t.started = true;
            send(pl, new Out(4001).integer(177, 1));
            // the stand-in's player puts up its first card
            if (!o.pack.isEmpty()) {
                t.cardsB = new int[] {o.pack.get(0).cardId};
                sendOffer(pl, t.goldB, t.cardsB);
            }
        } else {
            send(o, new Out(4009).str(175, pl.name));
        }
    }

    /** 4010 (177: 1 accept, 0 refuse, 2 busy): the client's answer to a 4009. */
    void tradeAnswer(Player pl, int answer) {
        Trade t = trades.get(pl);
        if (t == null || t.b != pl || t.started) {
            return;
        }
        if (answer == 1) {
            t.started = true;
            send(t.a, new Out(4001).integer(177, 1));
            if (t.a.bot && !t.a.pack.isEmpty()) {
                // the stand-in's player who asked puts up its first card
                t.cardsA = new int[] {t.a.pack.get(0).cardId};
                sendOffer(pl, t.goldA, t.cardsA);
            }
        } else {
            endTrade(t);
            if (!t.a.bot) {
                send(t.a, new Out(4001).integer(177, 0).str(178, pl.name + (answer == 2 ? "正忙,无法交易。" : "拒绝了交易。")));
            }
        }
    }

    void sendOffer(Player to, int gold, int[] cards) {
        List<String> names = new ArrayList<>();
        for (int id : cards) {
            names.add(cardName(id));
        }
        send(to, new Out(4007).integer(179, gold).strs(180, names).ints(185, cards == null ? new int[0] : cards));
    }

    /** 4002 (179 money, 185 cards): pl's offer changed; the partner sees it (4007). */
    void tradeOffer(Player pl, int gold, int[] cards) {
        Trade t = trades.get(pl);
        if (t == null || !t.started) {
            return;
        }
        if (cards == null) {
            cards = new int[0];
        }
        if (pl == t.a) {
            t.goldA = gold;
            t.cardsA = cards;
        } else {
            t.goldB = gold;
            t.cardsB = cards;
        }
        t.confirmA = t.confirmB = false;
        Player o = t.other(pl);
        if (!o.bot) {
            sendOffer(o, gold, cards);
        }
    }

    /** 4004 (179, 187 the two sums, 185, 186 the two card lists): pl agrees to the exchange. */
    void tradeConfirm(Player pl, Packet p) {
        Trade t = trades.get(pl);
        if (t == null || !t.started) {
            send(pl, new Out(4005).integer(177, 0).str(178, "交易已经取消。"));
            return;
        }
        boolean isA = pl == t.a;
        if (isA) {
            t.confirmA = true;
        } else {
            t.confirmB = true;
        }
        Player o = t.other(pl);
        if (o.bot) {
            if (isA) {
                t.confirmB = true;
            } else {
                t.confirmA = true;
            }
        } else {
            send(o, new Out(4011));
        }
        if (t.confirmA && t.confirmB) {
            exchange(t);
        }
    }

    /** Both agreed: the cards and money change hands; each side gets 4005. */
    void exchange(Trade t) {
        endTrade(t);
        String why = lacks(t.a, t.goldA, t.cardsA);
        if (why == null) {
            why = lacks(t.b, t.goldB, t.cardsB);
        }
        if (why != null) {
            send(t.a, new Out(4005).integer(177, 0).str(178, why));
            send(t.b, new Out(4005).integer(177, 0).str(178, why));
            return;
        }
        move(t.a, t.b, t.goldA, t.cardsA);
        move(t.b, t.a, t.goldB, t.cardsB);
        send(t.a, tradeResult(t.a, t.b, t.cardsA, t.cardsB));
        send(t.b, tradeResult(t.b, t.a, t.cardsB, t.cardsA));
    }

    String lacks(Player p, int gold, int[] cards) {
        if (p.gold < gold) {
            return p.name + "的银两不够。";
        }
        Map<Integer, Integer> need = new HashMap<>();
        for (int id : cards) {
            need.merge(id, 1, Integer::sum);
        }
        for (Map.Entry<Integer, Integer> e : need.entrySet()) {
            Item it = findCard(p.pack, e.getKey());
            if (it == null || it.count < e.getValue()) {
                return p.name + "没有足够的" + cardName(e.getKey()) + "。";
            }
        }
        return null;
    }

    void move(Player from, Player to, int gold, int[] cards) {
        from.gold -= gold;
        to.gold += gold;
        for (int id : cards) {
            takeCard(from.pack, findCard(from.pack, id), 1);
            addCard(to.pack, id, 1);
        }
    }

    /** 4005 for p: its money (9), the cards it got with their new counts (95), what it gave. */
    Out tradeResult(Player p, Player partner, int[] gave, int[] got) {
        Map<Integer, Integer> given = new LinkedHashMap<>();
        for (int id : gave) {
            given.merge(id, -1, Integer::sum);
        }
        List<byte[]> cards = new ArrayList<>();
        for (int id : new LinkedHashSet<>(toList(got))) {
            Item it = findCard(p.pack, id);
            cards.add(encodeCard(id, it == null ? 0 : it.count));
        }
        return new Out(4005).integer(177, 1).integer(9, p.gold).str(181, "与" + partner.name + "的交易完成。")
                .arrays(95, cards).ints(183, new ArrayList<>(given.keySet())).ints(184, new ArrayList<>(given.values()));
    }

    static List<Integer> toList(int[] a) {
        List<Integer> l = new ArrayList<>();
        for (int x : a) {
            l.add(x);
        }
        return l;
    }

    /** 4003: pl leaves the trade; the partner is told (4008). */
    void tradeCancel(Player pl) {
        Trade t = trades.get(pl);
        if (t == null) {
            return;
        }
        endTrade(t);
        send(t.other(pl), new Out(4008).str(178, pl.name + "取消了交易。"));
    }

    // --- friends and cards ---

    /** 4500 -> 4501: the friend list (192 names, 214 1 when online). */
    void friendList(Player pl) {
        List<String> names = new ArrayList<>(pl.friends);
        List<Integer> on = new ArrayList<>();
        for (String n : names) {
            on.add(presentByName(pl, n) != null ? 1 : 0);
        }
        send(pl, new Out(4501).strs(192, names).ints(214, on));
    }

    /** 4502 -> 4503: a friend's card (193). */
    void friendCard(Player pl, String name) {
        Player o = byName(pl, name);
        String text;
        if (o == null) {
            text = "找不到" + name + "的名片。";
        } else {
            boolean on = o.bot || o.conn != null;
            text = "名片:" + o.name + "\n等级:" + o.level + "\n种族:" + RACES[Math.max(0, Math.min(2, o.race))]
                    + "\n状态:" + (on ? "在线 " + sceneName(o.mapCode) : "离线")
                    + "\n留言:" + (o.signature.length() == 0 ? "无" : o.signature)
                    + (o.secret == 1 ? "\n电话:保密" : "\n电话:" + phone(o));
        }
        send(pl, new Out(4503).str(193, text));
    }

    /** Race names by race id, as the client shows them (Resources.raceNames). */
    static final String[] RACES = {"人族", "仙族", "魔族"};

    static String phone(Player p) {
        return "1259" + p.roleId;
    }

    /** 4510 -> 4511: pl's chat record (197). */
    void chatRecord(Player pl) {
        StringBuilder sb = new StringBuilder();
        for (String line : pl.chatLog) {
            sb.append(line).append('\n');
        }
        send(pl, new Out(4511).str(197, sb.length() == 0 ? "没有聊天记录。" : sb.toString()));
    }

    /** 4504 (4 the friend) -> 4505: the lines of pl's chat record with that friend (197). */
    void chatWith(Player pl, String name) {
        String friend = name == null ? "" : name.trim();
        StringBuilder sb = new StringBuilder();
        for (String line : pl.chatLog) {
            if (line.startsWith(friend + "对") || line.contains("对" + friend + "说:")) {
                sb.append(line).append('\n');
            }
        }
        send(pl, new Out(4505).str(197, sb.toString()));
    }

    /** Card exchanges asked of a client (4513), by the asked player: who asked. */
    final Map<Player, Player> exchanges = new HashMap<>();

    /** 4512 (202 the other): asks to exchange cards; the asker gets 4515 with the outcome. */
    void exchangeRequest(Player pl, String name) {
        Player o = presentByName(pl, name);
        if (o == null || o == pl) {
            send(pl, new Out(4515).str(200, (name == null ? "对方" : name) + "不在线。"));
        } else if (!o.cardExchange) {
            send(pl, new Out(4515).str(200, o.name + "设定了拒绝交换名片。"));
        } else if (o.bot) {
            befriend(pl, o);
            send(pl, new Out(4515).str(200, o.name + "同意与您交换名片,已加为好友。"));
        } else {
            exchanges.put(o, pl);
            send(o, new Out(4513).str(202, pl.name));
        }
    }

    /** 4514 (198: 1 accept, 0 refuse, 2 busy): the client's answer to 4513. */
    void exchangeAnswer(Player pl, int answer) {
        Player from = exchanges.remove(pl);
        if (from == null) {
            return;
        }
        if (answer == 1) {
            befriend(pl, from);
            send(from, new Out(4515).str(200, pl.name + "同意与您交换名片,已加为好友。"));
            send(pl, new Out(4515).str(200, "您与" + from.name + "交换了名片,已加为好友。"));
        } else {
            send(from, new Out(4515).str(200, pl.name + (answer == 2 ? "正忙,无法交换名片。" : "拒绝与您交换名片。")));
        }
    }

    static void befriend(Player a, Player b) {
        a.friends.add(b.name);
        b.friends.add(a.name);
    }

    // --- players ---

    /** 450 -> 451: present players whose name holds the text (23, 122, 125, 134). */
    void search(Player pl, String text) {
        String q = text == null ? "" : text.trim();
        List<String> names = new ArrayList<>();
        List<Integer> races = new ArrayList<>(), pk = new ArrayList<>(), colors = new ArrayList<>();
        for (Player o : present(pl.serverId)) {
            if (o != pl && q.length() > 0 && o.name.contains(q)) {
                names.add(o.name);
                races.add(o.race);
                pk.add(o.pk ? 1 : 0);
                colors.add(colorOf(pl, o));
            }
        }
        send(pl, new Out(451).strs(23, names).ints(122, races).ints(125, pk).ints(134, colors));
    }

    /** 452 -> 453 (the player's card) or 454 (offline). */
    void details(Player pl, String name) {
        Player o = presentByName(pl, name);
        if (o == null) {
            send(pl, new Out(454).str(4, name));
            return;
        }
        Set<Integer> kinds = new java.util.HashSet<>();
        for (Item it : o.pack) {
            kinds.add(it.cardId);
        }
        for (Item it : o.stored) {
            kinds.add(it.cardId);
        }
        send(pl, new Out(453).str(4, o.name).integer(6, o.race).integer(21, o.gender).integer(7, o.level)
                .integer(109, o.crime).integer(127, o.maxHp == 0 ? 100 : Math.max(0, o.hp * 100 / o.maxHp))
                .str(126, sceneName(o.mapCode)).integer(110, o.pk ? 1 : 0).str(140, o.guild.length() == 0 ? null : o.guild)
                .integer(143, kinds.size()).integer(146, CARDS.size()).integer(144, o.wins).integer(145, o.losses));
    }

    /** 600 (4 the recipient, 31 the text): delivered as 602; 604 tells the sender it was not. */
    void message(Player pl, String to, String text) {
        Player o = byName(pl, to);
        if (text == null) {
            text = "";
        }
        if (o == null || (!o.bot && o.conn == null)) {
            send(pl, new Out(604).str(4, "系统信息").str(31, (to == null ? "对方" : to) + "不在线,信件未能送达。"));
            return;
        }
        logChat(pl, pl.name + "对" + o.name + "说:" + text);
        logChat(o, pl.name + "对" + o.name + "说:" + text);
        if (o.bot) {
            String reply = "我在" + sceneName(o.mapCode) + "(" + o.col + "," + o.row + "),收到你的信:“" + text + "”";
            logChat(o, o.name + "对" + pl.name + "说:" + reply);
            logChat(pl, o.name + "对" + pl.name + "说:" + reply);
            send(pl, new Out(602).str(4, o.name).str(31, reply));
        } else {
            send(o, new Out(602).str(4, pl.name).str(31, text));
        }
    }

    static void logChat(Player p, String line) {
        p.chatLog.add(line);
        while (p.chatLog.size() > 10) {
            p.chatLog.remove(0);
        }
    }

    // --- voice calls ---

    final Map<Player, Call> calls = new HashMap<>();

    static final class Call {
        Player from;
        Player to;
        boolean talking;

        Player other(Player p) {
            return p == from ? to : from;
        }
    }

    /** 610 (226 the other): a call; 611 gives the number to dial, 612 says no. */
    void callRequest(Player pl, String name) {
        Player o = presentByName(pl, name);
        if (o == null || o == pl) {
            send(pl, new Out(612).str(227, (name == null ? "对方" : name) + "不在线。"));
        } else if (!o.voice) {
            send(pl, new Out(612).str(227, o.name + "关闭了语音。"));
        } else if (calls.containsKey(o)) {
            send(pl, new Out(612).str(227, o.name + "正在通话中。"));
        } else {
            Call call = new Call();
            call.from = pl;
            call.to = o;
            calls.put(pl, call);
            calls.put(o, call);
            if (o.bot) {
                call.talking = true;
                send(pl, new Out(611).str(229, phone(o)).str(227, "正在接通" + o.name + "的语音……"));
            } else {
                send(o, new Out(610).str(226, pl.name));
            }
        }
    }

    /** 616 (226 the caller): the client takes the call; both get the other's number. */
    void callAccepted(Player pl, String name) {
        Call call = calls.get(pl);
        if (call == null || call.to != pl) {
            send(pl, new Out(613).str(227, (name == null ? "对方" : name) + "已经挂断。"));
            return;
        }
        call.talking = true;
        send(call.from, new Out(611).str(229, phone(pl)).str(227, pl.name + "接受了语音,正在接通……"));
        send(pl, new Out(611).str(229, phone(call.from)).str(227, "正在接通" + call.from.name + "的语音……"));
    }

    /** 617 (226 the other, 228: 1 refuse or hang up, 2 cancel, 3 busy): the call ends. */
    void callEnded(Player pl, String name, int how) {
        Call call = calls.get(pl);
        if (call == null) {
            return;
        }
        calls.remove(call.from);
        calls.remove(call.to);
        Player o = call.other(pl);
        if (call.talking) {
            send(o, new Out(613).str(227, pl.name + "结束了通话。"));
        } else {
            send(o, new Out(612).str(227, pl.name + (how == 3 ? "正忙。" : how == 2 ? "取消了语音。" : "拒绝了语音。")));
        }
    }

    // --- lists, shops, composing, transport, chat room ---

    /** 500 -> 501: the ten best of the server by level and experience (26 names, 90 levels). */
    void rankList(Player pl) {
        List<Player> all = ranking(pl.serverId);
        List<String> names = new ArrayList<>();
        List<Integer> levels = new ArrayList<>();
        for (int i = 0; i < all.size() && i < 10; i++) {
            names.add(all.get(i).name);
            levels.add(all.get(i).level);
        }
        send(pl, new Out(501).strs(26, names).ints(90, levels));
    }

    /** The roles of a server, best first (level, then experience). */
    List<Player> ranking(int serverId) {
        List<Player> all = new ArrayList<>();
        for (Account a : accounts.values()) {
            Player p = a.players.get(serverId);
            if (p != null) {
                all.add(p);
            }
        }
        all.sort((x, y) -> x.level != y.level ? y.level - x.level : y.exp - x.exp);
        return all;
    }

    /** A role's rank (3007 field 17, 551 field 131): its place in that ranking, from 1. The client
     *  lets a role ranked first or second attack no one from its player lists. */
    int rank(Player pl) {
        return ranking(pl.serverId).indexOf(pl) + 1;
    }

    /** 650 -> 651: the goods of the shop (25 ids, 26 names, 37 prices). */
    void shopList(Player pl) {
        List<Integer> ids = new ArrayList<>(), prices = new ArrayList<>();
        List<String> names = new ArrayList<>();
        for (CardDef d : CARDS.values()) {
            if (d.price > 0) {
                ids.add(d.id);
                names.add(d.name);
                prices.add(d.price);
            }
        }
        send(pl, new Out(651).ints(25, ids).strs(26, names).ints(37, prices));
    }

    /**
     * 851 (27 the goods, 75 how many) -> 853 (75 0 when not bought; 9 the money left), and after a
     * purchase 1604 with the money left in 11, the field the client reads its money from.
     */
    void buy(Player pl, int cardId, int count) {
        CardDef d = CARDS.get(cardId);
        int n = Math.max(1, count);
        if (d == null || d.price <= 0 || pl.gold < d.price * n || packTotal(pl) + n > PACK_LIMIT) {
            send(pl, new Out(853).integer(27, cardId).integer(75, 0).integer(9, pl.gold));
            return;
        }
        pl.gold -= d.price * n;
        addCard(pl.pack, cardId, n);
        send(pl, new Out(853).integer(27, cardId).integer(75, n).integer(9, pl.gold).bytes(106, encodeCard(cardId, n)));
        send(pl, new Out(1604).integer(11, pl.gold));
    }

    /** 850 (27 the card, 75 how many) -> 852 (75 how many sold, 9 the money), then 1604 (11 the money). Half price. */
    void sell(Player pl, int id, int count) {
        Item it = findCardOrSlot(pl.pack, id);
        int n = 0;
        int cardId = id;
        if (it != null) {
            cardId = it.cardId;
            CardDef d = CARDS.get(cardId);
            n = takeCard(pl.pack, it, Math.max(1, count));
            pl.gold += n * (d == null ? 1 : Math.max(1, d.price / 2));
        }
        send(pl, new Out(852).integer(27, cardId).integer(75, n).integer(9, pl.gold));
        send(pl, new Out(1604).integer(11, pl.gold));
    }

    /** 900 (97, 98 two cards) -> 903: the card they make (94 2), or 94 0 with why. */
    void compose(Player pl, int first, int second) {
        int made = 0;
        for (int[] r : RECIPES) {
            if ((r[0] == first && r[1] == second) || (r[0] == second && r[1] == first)) {
                made = r[2];
            }
        }
        Item a = findCard(pl.pack, first);
        Item b = findCard(pl.pack, second);
        boolean enough = a != null && b != null && (first != second || a.count >= 2);
        if (made == 0 || !enough) {
            send(pl, new Out(903).integer(94, 0).integer(97, first).integer(98, second)
                    .str(137, made == 0 ? cardName(first) + "和" + cardName(second) + "无法合成。" : "卡片不足,无法合成。"));
            return;
        }
        takeCard(pl.pack, a, 1);
        takeCard(pl.pack, b, 1);
        addCard(pl.pack, made, 1);
        send(pl, new Out(903).integer(94, 2).integer(27, 0).bytes(106, encodeCard(made, 1)).integer(97, first)
                .integer(98, second).str(137, "合成成功,得到" + cardName(made) + "卡片一张!"));
    }

    /** 702 -> 703: where one can go (26 names, 25 map ids, 90 scene ids): the other scenes. */
    void destinations(Player pl) {
        List<String> names = new ArrayList<>();
        List<Integer> maps = new ArrayList<>(), ids = new ArrayList<>();
        for (Scene s : scenes().values()) {
            if (s.id != pl.mapCode) {
                names.add(s.name);
                maps.add(s.mapId);
                ids.add(s.id);
            }
        }
        send(pl, new Out(703).strs(26, names).ints(25, maps).ints(90, ids));
    }

    /** 704 (79 map, 30 scene): 705 (177 1) and the transfer 552 to its entry, or 177 0. */
    void transport(Player pl, int mapId, int sceneId) {
        Scene s = scene(sceneId);
        if (s == null) {
            send(pl, new Out(705).integer(177, 0).str(178, "那里去不了。"));
            return;
        }
        send(pl, new Out(705).integer(177, 1));
        transfer(pl, s.mapId, s.id, s.entryCol, s.entryRow);
    }

    /** 552 to the client: go to that scene and tile. */
    void transfer(Player pl, int mapId, int sceneId, int col, int row) {
        send(pl, new Out(552).integer(79, mapId).integer(30, sceneId).integer(86, col).integer(87, row));
    }

    final List<String> roomWords = new ArrayList<>();

    int roomCount(Player pl) {
        int n = 0;
        for (Player o : present(pl.serverId)) {
            if (!o.bot && o.groupChat) {
                n++;
            }
        }
        return n;
    }

    /** 2009 (154 a word): said in the public room; 2006 to everyone who takes group chat. */
    void chatWord(Player pl, String word) {
        if (word == null || word.trim().length() == 0) {
            return;
        }
        String line = pl.name + ":" + word.trim();
        roomWords.add(line);
        while (roomWords.size() > 20) {
            roomWords.remove(0);
        }
        int color = new int[] {0xFFFFFF, 0xF5EE30, 0x2CB2FF, 0x43F27D}[pl.roleId % 4];
        for (Player o : present(pl.serverId)) {
            if (!o.bot && (o.groupChat || o == pl)) {
                send(o, new Out(2006).str(154, line).integer(156, color).integer(157, roomCount(pl)));
            }
        }
    }

    // ------------------------------------------------------------------------------------------
    // Console: pushes typed on standard input
    // ------------------------------------------------------------------------------------------

    void console() throws IOException {
        BufferedReader r = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = r.readLine()) != null) {
            line = line.trim();
            if (line.length() == 0) {
                continue;
            }
            synchronized (this) {
                try {
                    command(line);
                } catch (RuntimeException e) {
                    System.out.println("error: " + e);
                }
            }
        }
        // standard input closed (started in the background): keep serving
        synchronized (this) {
            try {
                wait();
            } catch (InterruptedException e) {
            }
        }
    }

    static final String HELP = String.join("\n",
            "who                              the connections and players",
            "notice TEXT                      2011 scrolling notice to every client",
            "levelup NAME [LEVELS]            NAME goes up a level, or LEVELS (1004)",
            "transfer NAME SCENE [COL ROW]    552: NAME goes to that scene",
            "give NAME CARD [COUNT]           cards into NAME's pack (517)",
            "say FROM NAME TEXT               602: FROM writes to NAME",
            "system NAME TEXT                 604: a system message to NAME",
            "trade FROM NAME                  4009: FROM offers NAME a trade",
            "exchange FROM NAME               4513: FROM asks NAME to exchange cards",
            "call FROM NAME                   610: FROM calls NAME",
            "attack FROM NAME                 1551: FROM attacks NAME",
            "drop NAME CARD|none              the next monster NAME fights drops CARD (1001, 1003)",
            "(FROM is any present player, e.g. the stand-in's own: 紫霞 二郎神 铁扇)");

    /** The present player with this name, on any server (a client's first). */
    Player anyPresent(String name) {
        Account a = accounts.get(name);
        if (a == null) {
            throw new IllegalArgumentException("no player " + name);
        }
        for (Player p : a.players.values()) {
            if (p.conn != null) {
                return p;
            }
        }
        for (Player p : a.players.values()) {
            if (p.bot) {
                return p;
            }
        }
        throw new IllegalArgumentException(name + " is not online");
    }

    /** FROM's player on the server of the client NAME. */
    Player[] pair(String from, String name) {
        Player to = anyPresent(name);
        Account a = accounts.get(from);
        Player f = a == null ? null : a.players.get(to.serverId);
        if (f == null || (!f.bot && f.conn == null)) {
            throw new IllegalArgumentException(from + " is not online on server " + to.serverId);
        }
        return new Player[] {f, to};
    }

    void command(String line) {
        String[] w = line.split("\\s+");
        String rest3 = line.split("\\s+", 4).length > 3 ? line.split("\\s+", 4)[3] : "";
        switch (w[0]) {
            case "who":
                for (Conn c : conns) {
                    System.out.println("#" + c.id + " port " + c.port + " " + c.who()
                            + (c.player != null ? " server " + c.player.serverId + " scene " + c.player.mapCode
                            + " tile " + c.player.col + "," + c.player.row + " level " + c.player.level
                            + " gold " + c.player.gold + " cards " + packTotal(c.player) : ""));
                }
                break;
            case "notice": {
                String text = line.substring(line.indexOf(' ') + 1);
                for (Conn c : conns) {
                    if (c.player != null) {
                        c.send(new Out(2011).str(203, text).integer(204, 0xFFFF00));
                    }
                }
                break;
            }
            case "levelup": {
                // the experience for LEVELS levels at once (one 1004)
                Player p = anyPresent(w[1]);
                int exp = -p.exp;
                for (int level = p.level, n = w.length > 2 ? Integer.parseInt(w[2]) : 1; n > 0; n--, level++) {
                    exp += Player.nextExp(level);
                }
                gainExp(p, exp);
                break;
            }
            case "transfer": {
                Player p = anyPresent(w[1]);
                int id = Integer.parseInt(w[2]);
                Scene s = scene(id);
                int col = w.length > 4 ? Integer.parseInt(w[3]) : s == null ? 0 : s.entryCol;
                int row = w.length > 4 ? Integer.parseInt(w[4]) : s == null ? 0 : s.entryRow;
                transfer(p, s == null ? id / 100 : s.mapId, id, col, row);
                break;
            }
            case "give": {
                Player p = anyPresent(w[1]);
                int id = Integer.parseInt(w[2]);
                int n = w.length > 3 ? Integer.parseInt(w[3]) : 1;
                Item it = addCard(p.pack, id, n);
                send(p, new Out(517).integer(27, id).integer(75, n).bytes(106, encodeCard(id, n)));
                System.out.println(p.name + " now holds " + it.count + " " + cardName(id));
                break;
            }
            case "say": {
                Player[] p = pair(w[1], w[2]);
                logChat(p[1], p[0].name + "对" + p[1].name + "说:" + rest3);
                send(p[1], new Out(602).str(4, p[0].name).str(31, rest3));
                break;
            }
            case "system": {
                Player p = anyPresent(w[1]);
                send(p, new Out(604).str(4, "系统信息").str(31, line.split("\\s+", 3)[2]));
                break;
            }
            case "trade": {
                Player[] p = pair(w[1], w[2]);
                Trade t = new Trade();
                t.a = p[0];
                t.b = p[1];
                trades.put(p[0], t);
                trades.put(p[1], t);
                send(p[1], new Out(4009).str(175, p[0].name));
                break;
            }
            case "exchange": {
                Player[] p = pair(w[1], w[2]);
                exchanges.put(p[1], p[0]);
                send(p[1], new Out(4513).str(202, p[0].name));
                break;
            }
            case "call": {
                Player[] p = pair(w[1], w[2]);
                Call call = new Call();
                call.from = p[0];
                call.to = p[1];
                calls.put(p[0], call);
                calls.put(p[1], call);
                send(p[1], new Out(610).str(226, p[0].name));
                break;
            }
            case "attack": {
                Player[] p = pair(w[1], w[2]);
                challenges.put(p[1], p[0]);
                Scene s = scene(p[1].mapCode);
                send(p[1], new Out(1551).str(4, p[0].name).integer(30, p[1].mapCode).integer(119, s == null ? 0 : s.mapType));
                break;
            }
            case "drop": {
                Player p = anyPresent(w[1]);
                int card = w[2].equals("none") ? 65535 : Integer.parseInt(w[2]);
                nextDrops.put(p, card);
                System.out.println("the next monster " + p.name + " fights drops " + (card == 65535 ? "nothing" : cardName(card)));
                break;
            }
            default:
                System.out.println(HELP);
        }
    }
}
