package unnamed;

import game.program.SanJie;

import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

/**
 * A chat room shown over the whole map: the words said in it (2006 adds one, 2008 replaces all),
 * paged, with a marked line moved by up/down. Fire opens a text box to say something (sent as
 * 2009) or to leave the room.
 */
public class ChatRoom implements CommandListener {
    /** Colours of the server's colour codes 0..7. */
    private static final int[] PALETTE = { 0xFFFFFF, 0xFF4040, 0xFBEC03, 0x40FF40, 0x40E0FF, 0x6080FF, 0xFF60FF, 0xFFA030 };
    private static final int MAX_WORDS = 50;

    public int status;
    private final GameMapScreen owner;
    private final String title;
    /** Each word: String[]{text, colour}. */
    private final Vector words = new Vector();
    private int selected = 0;
    private int ticks = 0;
    private TextBox input;
    private Command sendCommand;
    private Command leaveCommand;
    private Command backCommand;

    /** key names the room on the server ("public" for the public room). */
    public ChatRoom(GameMapScreen owner, String title, String key) {
        this.owner = owner;
        this.title = title;
    }

    /** The RGB colour of a server colour code (a code outside the palette is taken as RGB). */
    public static int toColor(int color) {
        if (color >= 0 && color < PALETTE.length) {
            return PALETTE[color];
        }
        return color & 0xFFFFFF;
    }

    public void addWord(String text, int color) {
        if (text == null) {
            return;
        }
        synchronized (words) {
            words.addElement(new Object[] { text, new Integer(toColor(color)) });
            while (words.size() > MAX_WORDS) {
                words.removeElementAt(0);
            }
            // A new word moves the mark to it when the mark was on the last one.
            if (selected >= words.size() - 2) {
                selected = words.size() - 1;
            }
        }
    }

    public void setWords(String[] texts) {
        synchronized (words) {
            words.removeAllElements();
            if (texts != null) {
                for (int i = 0; i < texts.length; i++) {
                    words.addElement(new Object[] { texts[i], new Integer(PALETTE[0]) });
                }
            }
            selected = Math.max(0, words.size() - 1);
        }
    }

    private int rowsPerPage() {
        return Math.max(1, (Commands.screenHeight - 2 * rowHeight() - 8) / rowHeight());
    }

    private int rowHeight() {
        return Font.getDefaultFont().getHeight() + 2;
    }

    public void scroll(int step) {
        synchronized (words) {
            selected = Math.max(0, Math.min(words.size() - 1, selected + step));
        }
    }

    public void previousPage() {
        scroll(-rowsPerPage());
    }

    public void nextPage() {
        scroll(rowsPerPage());
    }

    public void update() {
        ticks++;
    }

    /** A touch opens the text box, as fire does. */
    public void onTouch() {
        if (input == null) {
            confirm();
        }
    }

    /** Opens the text box: say a word, leave the room, or go back. */
    public void confirm() {
        input = new TextBox(title, "", 40, TextField.ANY);
        sendCommand = new Command("发言", Command.OK, 1);
        leaveCommand = new Command("离开聊天室", Command.SCREEN, 2);
        backCommand = new Command("返回", Command.BACK, 3);
        input.addCommand(sendCommand);
        input.addCommand(leaveCommand);
        input.addCommand(backCommand);
        input.setCommandListener(this);
        SanJie.getDisplay().setCurrent(input);
    }

    public void commandAction(Command c, Displayable d) {
        String text = input.getString().trim();
        input = null;
        SanJie.getDisplay().setCurrent(owner.hub);
        owner.hub.resetKeys();
        owner.hub.pointerState[0] = false;
        owner.hub.pointerState[1] = false;
        if (c == sendCommand && text.length() > 0) {
            owner.getConnection().send(PacketFactory.sendRoomChat(text));
        } else if (c == leaveCommand) {
            owner.closeChatRoom();
        }
    }

    public void paint(Graphics g) {
        int w = Commands.screenWidth;
        int h = Commands.screenHeight;
        int rh = rowHeight();
        g.setClip(0, 0, w, h);
        g.setColor(Draw.BACKGROUND);
        g.fillRect(0, 0, w, h);
        Draw.drawFrame(g, new Rect(1, 1, w - 2, rh + 4));
        g.setColor(0xFFFFFF);
        g.setFont(Font.getDefaultFont());
        g.drawString(title, w / 2, 3, Graphics.TOP | Graphics.HCENTER);

        int perPage = rowsPerPage();
        synchronized (words) {
            int page = selected / perPage;
            int pages = Math.max(1, (words.size() + perPage - 1) / perPage);
            int first = page * perPage;
            int y = rh + 8;
            for (int i = first; i < words.size() && i < first + perPage; i++) {
                Object[] word = (Object[]) words.elementAt(i);
                if (i == selected) {
                    g.setColor(Draw.PANEL);
                    g.fillRect(2, y - 1, w - 4, rh);
                }
                g.setColor(((Integer) word[1]).intValue());
                g.drawString((String) word[0], 4, y, Graphics.TOP | Graphics.LEFT);
                y += rh;
            }
            if (words.size() == 0) {
                g.setColor(0xC0C0C0);
                g.drawString("(还没有人说话)", w / 2, y, Graphics.TOP | Graphics.HCENTER);
            }
            g.setColor(0xFFFFFF);
            g.drawString((page + 1) + "/" + pages, w - 4, h - rh - 2, Graphics.TOP | Graphics.RIGHT);
        }
        // The hint blinks.
        if (ticks % 10 < 7) {
            g.setColor(0xFBEC03);
            g.drawString("确定键: 发言", 4, h - rh - 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
