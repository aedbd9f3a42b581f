/*
 * Runs a two-player card trade screen in one of two modes, chosen by the screen id. Mode 700 shows
 * the local offer and the partner's offer side by side above a three-button bar. Mode 703 asks the
 * player whether to accept an incoming trade request. In mode 700, update turns key presses into
 * cursor moves, adds and removes, and every change to the local list is sent at once through
 * PacketFactory; the partner's list arrives through setPartnerOffers, server results through
 * handleMessage and dialog results through handleEvent. On cancel, on refresh and on a successful
 * result, commitOffers adds each offered card back to the player's items. setupScreen must run
 * before painting or input, because it builds the panels, both lists and the static tradeItems
 * vector.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class TradeScreen
        extends GameScreen {
    /**
     * Set to 700 for the trade panels and 703 for the request prompt; setupScreen builds nothing
     * for any other value, and paint then draws only the base screen.
     */
    private int screenId;
    /**
     * Holds the most recently pushed loading screen. handleMessage closes it for every packet, and
     * setPartnerOffers closes it when a loading screen is on top.
     */
    private LoadingScreen waitDialog = null;
    private TradeTask tradeTask = null;
    private Dialog2 messageBox = null;
    /**
     * Shared by all instances. findTradeItem looks up cards here that are no longer among the
     * player's items; setupScreen replaces it with an empty vector and commitOffers empties it.
     */
    public static Vector tradeItems = null;
    private String partnerName = "";
    /**
     * onConfirm ties index 0 to opening TradeTask, index 1 to submitting both lists and index 2 to
     * cancelling; drawButtons greys index 1 while hasOffers is false.
     */
    private final String[] actionLabels = new String[]{"添加", "交易", "取消"};
    private Cursor cursor = new Cursor();
    /**
     * When myPrice is non-zero, element 0 is the money entry (code -100) and the card entries
     * follow it; when myPrice is 0 there is no money entry.
     */
    public Vector myOffers = null;
    /**
     * Absolute index into myOffers; the on-screen row is myCursor - myScroll. partnerCursor and
     * partnerScroll work the same way for partnerOffers.
     */
    private int myCursor = 0;
    private Vector partnerOffers = null;
    private int partnerCursor = 0;
    /**
     * Amount last received in setPartnerOffers; 0 means partnerOffers has no money entry.
     */
    private int partnerPrice = 0;
    /**
     * True while TradeTask is open; paint hides the cursor meanwhile.
     */
    private boolean busy = false;
    private Font font = null;
    /**
     * Number of list rows a panel can show below its name label, computed in setupScreen.
     */
    private int visibleRows;
    private int myScroll = 0;
    private int partnerScroll = 0;
    private int myPrice = 0;
    /**
     * Colour used for a list's text while that side has not confirmed; a confirmed side is drawn
     * in white.
     */
    private int dimRed = 150;
    private int dimGreen = 150;
    private int dimBlue = 150;
    /**
     * Each flag highlights its own panel. Both are cleared whenever either list changes, so a
     * confirmation never carries over to changed contents.
     */
    private boolean myConfirmed = false;
    private boolean partnerConfirmed = false;
    /**
     * paint draws the trade panels only while this is true. It is set by a successful 4001 reply
     * or by setReady, and cleared when a result message box is shown.
     */
    private boolean ready = false;
    /**
     * Horizontal pixel offset of the selected over-wide row. Only one counter exists, so both
     * panels share it.
     */
    private int textScroll = 0;
    private boolean hasOffers = false;
    /**
     * Each row holds the x and y of one button label, in actionLabels order.
     */
    private int[][] buttonPositions = new int[3][2];
    private int buttonIndex = 0;
    /**
     * 0 is the button bar, 1 my list, 2 the partner list. 3 is set while TradeTask is open; no
     * navigation or confirm branch acts on 3 until resetState puts it back to 0.
     */
    private int focusArea = 0;
    private Rect buttonBar = null;
    private Rect myPanel = null;
    private Rect partnerPanel = null;
    /**
     * Only the initiator sends the trade request and waits for a reply in setupScreen.
     */
    private boolean initiator = true;
    /**
     * Used only in mode 703: confirmBox shows the request text and choiceBox holds the accept and
     * reject items.
     */
    private Dialog2 confirmBox = null;
    private CardMenu choiceBox = null;

    /**
     * type is both the base screen type and the mode stored in screenId. byMe tells setupScreen
     * whether this side sends the request.
     */
    public TradeScreen(String name, int type, boolean byMe) {
        super(type);
        this.screenId = type;
        this.partnerName = name;
        this.initiator = byMe;
    }

    public final void setupScreen() {
        if (this.screenId == 700) {
            this.font = Font.getDefaultFont();
            // The button bar is a 25-pixel strip at the bottom. The two panels split the remaining
            // height at half the screen width.
            this.buttonBar = new Rect(0, Commands.screenHeight - 25, Commands.screenWidth, 25);
            this.myPanel = new Rect(0, 0, Commands.screenWidth / 2, Commands.screenHeight - 25);
            this.partnerPanel = new Rect(Commands.screenWidth / 2, 0, Commands.screenWidth / 2, Commands.screenHeight - 25);
            // Rows start at panel.y + 15 + rowCount * (fontHeight + 3), and rowCount 0 is taken by
            // the name label. For example, with a panel height of 295 and a font height of 17,
            // (295 - 30) / 20 - 1 = 13 - 1 = 12 rows.
            this.visibleRows = (this.myPanel.height - 30) / (this.font.getHeight() + 3) - 1;
            this.buttonPositions[0][0] = BattleLayout.buttonX[0];
            this.buttonPositions[0][1] = this.buttonBar.y + 2;
            this.buttonPositions[1][0] = BattleLayout.buttonX[1];
            this.buttonPositions[1][1] = this.buttonBar.y + 2;
            this.buttonPositions[2][0] = BattleLayout.buttonX[2];
            this.buttonPositions[2][1] = this.buttonBar.y + 2;
            this.myOffers = new Vector();
            this.partnerOffers = new Vector();
            // A new screen starts with an empty shared vector, so items left over from an earlier
            // trade are dropped.
            TradeScreen.tradeItems = new Vector();
            this.updateCursor();
            // The accepting side is built with byMe false and marked ready by handleEvent case 21,
            // so it neither sends a request nor shows a wait screen.
            if (this.initiator) {
                this.getConnection().send(PacketFactory.requestTrade(this.player().name, this.partnerName, this.player().getTile()[0], this.player().getTile()[1]));
                this.waitDialog = new LoadingScreen("请求交易中,请稍候", "取消", this);
                hub.push(this.waitDialog);
            }
        } else if (this.screenId == 703) {
            try {
                int i;
                // Walks from the top screen down to the one just above the screen returned by
                // hub.getObject(3), closing each non-null screen other than this one. Any
                // exception ends the sweep silently.
                int mapIndex = hub.stackIndexOf(hub.getObject(3));
                for (i = hub.getScreenCount() - 1; i >= mapIndex + 1; --i) {
                    if (hub.screenAt(i) == null || hub.screenAt(i) == this) continue;
                    hub.closeScreen(i, false);
                }
                System.gc();
                Thread.yield();
            } catch (Exception exception) {
            }
            // Case 21 of handleEvent reads the choice through the item ids 0 and 1 added below.
            this.confirmBox = new Dialog2(this.centeredRect(BattleLayout.confirmDialogArea), true, true);
            this.choiceBox = new CardMenu(this.centeredRect(BattleLayout.choiceMenuArea), BattleLayout.choiceMenuStyle, 20);
            this.confirmBox.setText(new StringBuffer().append(this.partnerName).append("希望与您交易,是否同意?").toString());
            this.choiceBox.addItem(0, "同意");
            this.choiceBox.addItem(1, "拒绝");
            this.addMenu(this.confirmBox);
            this.addMenu(this.choiceBox);
        }
    }

    /**
     * Fills r with black, or with teal when highlighted. It then draws three nested one-pixel
     * borders inset by 1, 2 and 3 pixels, from light to dark.
     */
    private void drawPanelFrame(Graphics g, Rect r, boolean highlighted) {
        if (!highlighted) {
            g.setColor(0, 0, 0);
        } else {
            g.setColor(0, 113, 101);
        }
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(255, 190, 49);
        g.drawLine(r.x + 1, r.y + 1, r.x + r.width - 2, r.y + 1);
        g.drawLine(r.x + 1, r.y + r.height - 2, r.x + r.width - 2, r.y + r.height - 2);
        g.drawLine(r.x + 1, r.y + 1, r.x + 1, r.y + r.height - 2);
        g.drawLine(r.x + r.width - 2, r.y + 1, r.x + r.width - 2, r.y + r.height - 2);
        g.setColor(173, 142, 0);
        g.drawLine(r.x + 1, r.y + 2, r.x + r.width - 2, r.y + 2);
        g.drawLine(r.x + 1, r.y + r.height - 3, r.x + r.width - 2, r.y + r.height - 3);
        g.drawLine(r.x + 2, r.y + 1, r.x + 2, r.y + r.height - 2);
        g.drawLine(r.x + r.width - 3, r.y + 1, r.x + r.width - 3, r.y + r.height - 2);
        g.setColor(99, 48, 16);
        g.drawLine(r.x + 1, r.y + 3, r.x + r.width - 2, r.y + 3);
        g.drawLine(r.x + 1, r.y + r.height - 4, r.x + r.width - 2, r.y + r.height - 4);
        g.drawLine(r.x + 3, r.y + 1, r.x + 3, r.y + r.height - 2);
        g.drawLine(r.x + r.width - 4, r.y + 1, r.x + r.width - 4, r.y + r.height - 2);
    }

    public final void paint(Graphics g) {
        if (this.screenId == 700 && this.ready) {
            this.drawPanelFrame(g, this.buttonBar, false);
            this.drawPanelFrame(g, this.myPanel, this.myConfirmed);
            this.drawPanelFrame(g, this.partnerPanel, this.partnerConfirmed);
            // drawOffers leaves the clip narrowed to a single row, so the full-screen clip must be
            // restored before the buttons and labels are drawn.
            g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
            this.drawButtons(g);
            this.drawLabels(g);
            this.drawOffers(this.myPanel, this.myOffers, this.myConfirmed, super.tickCount, this.myScroll, g);
            this.drawOffers(this.partnerPanel, this.partnerOffers, this.partnerConfirmed, super.tickCount, this.partnerScroll, g);
            if (!this.busy) {
                this.cursor.paint(g);
            }
        }
        // Runs in every mode and state, so message boxes and menus added through addMenu still
        // show while ready is false and in mode 703.
        super.paint(g);
    }

    private void drawButtons(Graphics g) {
        for (int i = 0; i < this.actionLabels.length; ++i) {
            if (i == this.buttonIndex) {
                g.setColor(251, 236, 3);
            } else {
                g.setColor(255, 255, 255);
            }
            // The grey for the submit button comes after the selection colour, so it wins even
            // when that button is selected.
            if (i == 1 && !this.hasOffers) {
                g.setColor(150, 150, 150);
            }
            g.drawString(this.actionLabels[i], this.buttonPositions[i][0], this.buttonPositions[i][1], 20);
        }
    }

    /**
     * The cursor sits 16 pixels left of its target. For a list it uses row myCursor - myScroll +
     * 1, the same slot drawOffers uses. For example, with myCursor 5, myScroll 3 and a font height
     * of 17, y = panel.y + 15 + 3 * 20 + 3 = panel.y + 78.
     */
    private void updateCursor() {
        if (this.focusArea == 0) {
            this.cursor.setPosition(this.buttonPositions[this.buttonIndex][0] - 16, this.buttonPositions[this.buttonIndex][1] + 3);
        } else if (this.focusArea == 1) {
            this.cursor.setPosition(this.myPanel.x + 5 - 16, this.myPanel.y + 15 + (this.myCursor - this.myScroll + 1) * (this.font.getHeight() + 3) + 3);
        } else if (this.focusArea == 2) {
            this.cursor.setPosition(this.partnerPanel.x + 5 - 16, this.partnerPanel.y + 15 + (this.partnerCursor - this.partnerScroll + 1) * (this.font.getHeight() + 3) + 3);
        }
    }

    public final void update(boolean[] keys, Graphics g) {
        super.update(keys, g);
        if (this.screenId == 700) {
            // Navigation keys 0 to 3 are ignored while a Dialog2 is the current dialog, so they
            // cannot move the cursor behind a message box.
            if (keys[0] && !(this.currentDialog instanceof Dialog2)) {
                this.scrollUp();
            } else if (keys[1] && !(this.currentDialog instanceof Dialog2)) {
                this.scrollDown();
            } else if (keys[3] && !(this.currentDialog instanceof Dialog2)) {
                this.selectNext();
            } else if (keys[2] && !(this.currentDialog instanceof Dialog2)) {
                this.selectPrevious();
            } else if (keys[4] || keys[5]) {
                if (!(hub.topScreen instanceof LoadingScreen) && !(this.currentDialog instanceof Dialog2)) {
                    this.onConfirm();
                } else if (hub.topScreen instanceof LoadingScreen) {
                    this.commitOffers();
                    this.getConnection().send(PacketFactory.cancelTrade());
                }
            }
            if (keys[6] && hub.topScreen instanceof LoadingScreen && this.waitDialog != null) {
                return;
            }
        }
    }

    /**
     * Moves right with no wraparound: along the buttons up to index 2, from my list to the partner
     * list (or to the buttons if the partner list is empty), and from the partner list to the
     * buttons.
     */
    private void selectNext() {
        if (this.focusArea == 0) {
            if (this.buttonIndex == 2) {
                return;
            }
            ++this.buttonIndex;
            this.updateCursor();
        } else if (this.focusArea == 1) {
            if (this.partnerOffers == null || this.partnerOffers.isEmpty()) {
                this.focusArea = 0;
                this.updateCursor();
            } else {
                this.focusArea = 2;
                this.updateCursor();
            }
        } else if (this.focusArea == 2) {
            this.focusArea = 0;
            this.updateCursor();
        }
        hub.repaint();
    }

    /**
     * Mirror of selectNext: moves left along the buttons down to index 0, from my list to the
     * buttons, and from the partner list to my list (or to the buttons if my list is empty).
     */
    private void selectPrevious() {
        if (this.focusArea == 0) {
            if (this.buttonIndex == 0) {
                return;
            }
            --this.buttonIndex;
            this.updateCursor();
        } else if (this.focusArea == 1) {
            this.focusArea = 0;
            this.updateCursor();
        } else if (this.focusArea == 2) {
            if (this.myOffers == null || this.myOffers.isEmpty()) {
                this.focusArea = 0;
                this.updateCursor();
            } else {
                this.focusArea = 1;
                this.updateCursor();
            }
            this.updateCursor();
        }
        hub.repaint();
    }

    /**
     * From the button bar it enters my list, or the partner list if mine is empty, and keeps
     * whatever cursor index that list had. Inside a list it moves the cursor up one entry and
     * wraps from the first entry to the last.
     */
    private void scrollUp() {
        if (this.focusArea == 0) {
            if (this.myOffers == null || this.myOffers.isEmpty()) {
                if (this.partnerOffers != null && !this.partnerOffers.isEmpty()) {
                    this.focusArea = 2;
                    this.updateCursor();
                }
            } else {
                this.focusArea = 1;
                this.updateCursor();
            }
        } else if (this.focusArea == 1) {
            if (this.myOffers.size() <= this.visibleRows) {
                if (this.myCursor > 0) {
                    --this.myCursor;
                } else {
                    this.myCursor = this.myOffers.size() - 1;
                }
            } else if (this.myCursor == 0) {
                this.myScroll = this.myOffers.size() - this.visibleRows;
                this.myCursor = this.myOffers.size() - 1;
            } else if (this.myCursor - this.myScroll == 0) {
                --this.myCursor;
                --this.myScroll;
            } else {
                --this.myCursor;
            }
            this.updateCursor();
        } else if (this.focusArea == 2) {
            if (this.partnerOffers.size() <= this.visibleRows) {
                if (this.partnerCursor > 0) {
                    --this.partnerCursor;
                } else {
                    this.partnerCursor = this.partnerOffers.size() - 1;
                }
            } else if (this.partnerCursor == 0) {
                this.partnerScroll = this.partnerOffers.size() - this.visibleRows;
                this.partnerCursor = this.partnerOffers.size() - 1;
            } else if (this.partnerCursor - this.partnerScroll == 0) {
                --this.partnerCursor;
                --this.partnerScroll;
            } else {
                --this.partnerCursor;
            }
            this.updateCursor();
        }
        hub.repaint();
    }

    private void scrollDown() {
        // Down does nothing on the button bar. Inside a list it moves the cursor down one entry
        // and wraps from the last entry to the first, resetting the scroll.
        if (this.focusArea != 0) {
            if (this.focusArea == 1) {
                if (this.myOffers.size() <= this.visibleRows) {
                    if (this.myCursor < this.myOffers.size() - 1) {
                        ++this.myCursor;
                    } else {
                        this.myCursor = 0;
                    }
                } else if (this.myCursor == this.myOffers.size() - 1) {
                    this.myCursor = 0;
                    this.myScroll = 0;
                } else if (this.myCursor - this.myScroll == this.visibleRows - 1) {
                    ++this.myScroll;
                    ++this.myCursor;
                } else {
                    ++this.myCursor;
                }
                this.updateCursor();
            } else if (this.focusArea == 2) {
                if (this.partnerOffers.size() <= this.visibleRows) {
                    if (this.partnerCursor < this.partnerOffers.size() - 1) {
                        ++this.partnerCursor;
                    } else {
                        this.partnerCursor = 0;
                    }
                } else if (this.partnerCursor == this.partnerOffers.size() - 1) {
                    this.partnerCursor = 0;
                    this.partnerScroll = 0;
                } else if (this.partnerCursor - this.partnerScroll == this.visibleRows - 1) {
                    ++this.partnerScroll;
                    ++this.partnerCursor;
                } else {
                    ++this.partnerCursor;
                }
                this.updateCursor();
            }
        }
        hub.repaint();
    }

    /**
     * The names go in row slot 0 of each panel, which drawOffers leaves empty by starting its rows
     * at rowCount 1.
     */
    private void drawLabels(Graphics g) {
        g.setColor(255, 255, 255);
        g.drawString(new StringBuffer().append(this.player().name).append(":").toString(), this.myPanel.x + 5, this.myPanel.y + 15, 20);
        g.drawString(new StringBuffer().append(this.partnerName).append(":").toString(), this.partnerPanel.x + 5, this.partnerPanel.y + 15, 20);
    }

    private void drawOffers(Rect panel, Vector offers, boolean highlighted, long frame, int scroll, Graphics g) {
        int rowCount = 0;
        int selectedRow = 0;
        int panelArea = 0;
        if (highlighted) {
            g.setColor(255, 255, 255);
        } else {
            g.setColor(this.dimRed, this.dimGreen, this.dimBlue);
        }
        // The panel is matched by identity to pick its cursor row. panelArea takes the matching
        // focusArea value, so only the focused list scrolls its selected text.
        if (panel == this.myPanel) {
            selectedRow = this.myCursor - this.myScroll;
            panelArea = 1;
        } else if (panel == this.partnerPanel) {
            selectedRow = this.partnerCursor - this.partnerScroll;
            panelArea = 2;
        }
        if (offers == null) {
            return;
        }
        Enumeration e = offers.elements();
        // The top arrow shows when entries are scrolled off above. The rotated arrow at the bottom
        // shows when entries remain below the last visible row.
        if (scroll != 0) {
            g.drawImage(Resources.arrowImage, panel.x + panel.width / 2 - Resources.arrowImage.getWidth() / 2, panel.y + 5, 20);
        }
        if (scroll + this.visibleRows < offers.size()) {
            g.drawImage(Resources.arrowImageRotated, panel.x + panel.width / 2 - Resources.arrowImageRotated.getWidth() / 2, panel.y + panel.height - Resources.arrowImageRotated.getHeight() - 5, 20);
        }
        while (e.hasMoreElements()) {
            OfferEntry offer = (OfferEntry) e.nextElement();
            // scroll is a local copy; counting it down skips the entries above the view.
            if (scroll != 0) {
                --scroll;
                continue;
            }
            ++rowCount;
            g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
            // Entries past the last visible row are still enumerated but not drawn.
            if (rowCount - 1 >= this.visibleRows) continue;
            int stringWidth;
            // For money entries the width is measured with the unit suffix appended to the text.
            if (offer.code == -100) {
                stringWidth = g.getFont().stringWidth(new StringBuffer().append(offer.text).append("两").toString());
            } else {
                stringWidth = g.getFont().stringWidth(offer.text);
            }
            // Text fits when it is no wider than the panel minus a 5-pixel margin on each side.
            if (stringWidth <= panel.width - 10) {
                g.drawString(offer.text, panel.x + 5, panel.y + 15 + rowCount * (g.getFont().getHeight() + 3), 20);
                continue;
            }
            // Text too wide for the panel: the selected row scrolls horizontally
            if (selectedRow == rowCount - 1) {
                g.setClip(panel.x + 5, panel.y + 15 + rowCount * (g.getFont().getHeight() + 3), panel.width - 10, g.getFont().getHeight());
                g.drawString(offer.text, panel.x + 5 - this.textScroll, panel.y + 15 + rowCount * (g.getFont().getHeight() + 3), 20);
                // Advances one pixel every third frame, and only while this panel has focus. Once
                // the offset passes the overflow it restarts. For example, with a width of 120 in
                // a 100-pixel panel, the limit is 30 and the offset resets to 0 on reaching 31.
                if (frame % 3L == 0 && this.focusArea == panelArea) {
                    ++this.textScroll;
                }
                if (this.textScroll <= stringWidth - panel.width + 10) continue;
                this.textScroll = 0;
                continue;
            }
            // Over-wide rows that are not selected are clipped and show only their start.
            g.setClip(panel.x + 5, panel.y + 15 + rowCount * (g.getFont().getHeight() + 3), panel.width - 10, g.getFont().getHeight());
            g.drawString(offer.text, panel.x + 5, panel.y + 15 + rowCount * (g.getFont().getHeight() + 3), 20);
        }
    }

    /**
     * Adds one entry to my list. Money (code -100) always goes at index 0, replacing the existing
     * money entry when myPrice is non-zero; cards are appended. The change is then sent, both
     * confirmations are cleared and hasOffers is recomputed.
     */
    public final void addOffer(String text, int code) {
        OfferEntry offer = new OfferEntry();
        offer.text = text;
        offer.code = code;
        if (offer.code == -100) {
            if (this.myPrice != 0) {
                this.myOffers.removeElementAt(0);
                this.myOffers.insertElementAt(offer, 0);
            } else {
                this.myOffers.insertElementAt(offer, 0);
            }
            // The amount is read from the text with its last character dropped, so money text must
            // be digits followed by exactly one unit character.
            this.myPrice = Integer.parseInt(offer.text.substring(0, offer.text.length() - 1));
            // An amount of 0 removes the money entry again, which keeps the rule that a money
            // entry exists only while myPrice is non-zero.
            if (((OfferEntry) this.myOffers.elementAt(0)).text.equals("0两")) {
                this.myOffers.removeElementAt(0);
            }
        } else {
            this.myOffers.addElement(offer);
        }
        this.resetState();
        this.sendOffers();
        this.myConfirmed = false;
        this.partnerConfirmed = false;
        if (this.partnerOffers.isEmpty() && this.myOffers.isEmpty()) {
            this.hasOffers = false;
        } else {
            this.hasOffers = true;
        }
    }

    /**
     * Ends the add step: it drops the task, shows the cursor again and returns focus to the button
     * bar.
     */
    public final void resetState() {
        this.tradeTask = null;
        this.busy = false;
        this.focusArea = 0;
    }

    /**
     * Sends myPrice with the card codes of my list, leaving out the money entry; an empty list
     * sends a null array. For example, with myOffers of [money 30, A, B], it sends 30 and {A.code,
     * B.code}.
     */
    private void sendOffers() {
        if (this.myOffers == null || this.myOffers.isEmpty()) {
            this.getConnection().send(PacketFactory.sendTradeOffer(this.myPrice, null));
            return;
        }
        int size = 0;
        if (this.myPrice == 0) {
            size = this.myOffers.size();
        } else {
            size = this.myOffers.size() - 1;
        }
        int[] cardIds = new int[size];
        Enumeration e = this.myOffers.elements();
        int index = 0;
        while (e.hasMoreElements()) {
            OfferEntry offer = (OfferEntry) e.nextElement();
            if (offer.code == -100) continue;
            cardIds[index] = offer.code;
            ++index;
        }
        this.getConnection().send(PacketFactory.sendTradeOffer(this.myPrice, cardIds));
    }

    /**
     * Packs both lists the way sendOffers packs mine and sends both prices and both card arrays in
     * one confirm packet.
     */
    private void sendBothOffers() {
        int[] myArr = null;
        int[] partnerArr = null;
        if (this.myOffers == null || this.myOffers.isEmpty()) {
            myArr = null;
        } else {
            int myCount = 0;
            if (this.myPrice == 0) {
                myCount = this.myOffers.size();
            } else {
                myCount = this.myOffers.size() - 1;
            }
            myArr = new int[myCount];
            Enumeration e1 = this.myOffers.elements();
            int index1 = 0;
            while (e1.hasMoreElements()) {
                OfferEntry offer = (OfferEntry) e1.nextElement();
                if (offer.code == -100) continue;
                myArr[index1] = offer.code;
                ++index1;
            }
        }
        if (this.partnerOffers == null || this.partnerOffers.isEmpty()) {
            partnerArr = null;
        } else {
            int partnerCount = 0;
            // Same sizing rule as for my list: partnerPrice non-zero means the partner list
            // starts with one money entry that is skipped below.
            if (this.partnerPrice == 0) {
                partnerCount = this.partnerOffers.size();
            } else {
                partnerCount = this.partnerOffers.size() - 1;
            }
            partnerArr = new int[partnerCount];
            Enumeration e2 = this.partnerOffers.elements();
            int index2 = 0;
            while (e2.hasMoreElements()) {
                OfferEntry offer = (OfferEntry) e2.nextElement();
                if (offer.code == -100) continue;
                partnerArr[index2] = offer.code;
                ++index2;
            }
        }
        this.getConnection().send(PacketFactory.confirmTrade(this.myPrice, this.partnerPrice, myArr, partnerArr));
    }

    /**
     * Confirm on a button runs that button's action. Confirm on my list removes the selected
     * entry. Confirm on the partner list only repaints.
     */
    private void onConfirm() {
        if (this.focusArea == 0) {
            if (this.buttonIndex == 0) {
                this.tradeTask = new TradeTask(this);
                hub.push(this.tradeTask);
                // busy and focusArea 3 hold the screen in add mode until resetState runs.
                this.busy = true;
                this.focusArea = 3;
            } else if (this.buttonIndex == 1) {
                // Submitting needs at least one entry on either side. It shows a wait screen,
                // sends both lists and marks my side confirmed.
                if (this.hasOffers) {
                    this.waitDialog = new LoadingScreen("提交交易中,请稍候", "取消", this);
                    hub.push(this.waitDialog);
                    this.sendBothOffers();
                    this.myConfirmed = true;
                }
            } else if (this.buttonIndex == 2) {
                // Cancelling closes the screen and gives the offered cards back before sending
                // the trade cancel (4003).
                hub.closeScreen(this, true);
                this.busy = false;
                this.commitOffers();
                this.getConnection().send(PacketFactory.cancelTrade());
            }
        } else if (this.focusArea == 1) {
            // The removal resets the cursor, and focus returns to the buttons before the reduced
            // list is sent.
            this.removeSelectedOffer();
            this.focusArea = 0;
            this.myCursor = 0;
            this.updateCursor();
            this.sendOffers();
            if (this.partnerOffers.isEmpty() && this.myOffers.isEmpty()) {
                this.hasOffers = false;
            } else {
                this.hasOffers = true;
            }
            this.partnerConfirmed = false;
            this.myConfirmed = false;
        }
        hub.repaint();
    }

    /**
     * Gives every entry of my list back to the player with a count of 1. A card comes from the
     * player's items if an item with that code exists, otherwise from tradeItems; the money entry
     * at index 0 only resets myPrice to 0. Both my list and tradeItems are then emptied.
     */
    private void commitOffers() {
        if (this.myOffers != null) {
            Enumeration e1 = this.myOffers.elements();
            int index = 0;
            this.player().refreshLoad();
            while (e1.hasMoreElements()) {
                OfferEntry offer = (OfferEntry) e1.nextElement();
                if (index == 0 && this.myPrice != 0) {
                    this.myPrice = 0;
                } else {
                    Card card;
                    if (this.player().indexOfItem(offer.code) != -1) {
                        card = this.player().getItem(offer.code);
                        card.count = 1;
                    } else {
                        card = this.findTradeItem(offer.code);
                        card.count = 1;
                    }
                    this.player().addItem(card);
                    this.player().refreshLoad();
                }
                ++index;
            }
            this.myOffers.removeAllElements();
            TradeScreen.tradeItems.removeAllElements();
        }
    }

    /**
     * Handles only the entry at myCursor. It gives the card back as commitOffers does, or clears
     * myPrice for the money entry, then removes the entry and returns the view to the top.
     */
    private void removeSelectedOffer() {
        if (this.myOffers != null) {
            int i = 0;
            Enumeration e = this.myOffers.elements();
            this.player().refreshLoad();
            while (e.hasMoreElements()) {
                Card card;
                OfferEntry offer = (OfferEntry) e.nextElement();
                if (i == this.myCursor) {
                    if (this.myCursor == 0 && this.myPrice != 0) {
                        this.myPrice = 0;
                    } else {
                        if (this.player().indexOfItem(offer.code) != -1) {
                            card = this.player().getItem(offer.code);
                            card.count = 1;
                        } else {
                            card = this.findTradeItem(offer.code);
                            card.count = 1;
                        }
                        this.player().addItem(card);
                        this.player().refreshLoad();
                    }
                    this.myOffers.removeElement(offer);
                }
                ++i;
            }
        }
        this.myCursor = 0;
        this.myScroll = 0;
    }

    /**
     * Linear search that returns the first card with a matching cardId, or null when none matches.
     */
    private Card findTradeItem(int cardId) {
        Enumeration e = TradeScreen.tradeItems.elements();
        while (e.hasMoreElements()) {
            Card card;
            if ((card = (Card) e.nextElement()).cardId != cardId) continue;
            return card;
        }
        return null;
    }

    /**
     * The partner panel stays highlighted until either list changes.
     */
    public final void setPartnerConfirmed() {
        this.partnerConfirmed = true;
    }

    /**
     * Replaces the partner list completely: a money entry first when amount is non-zero, then one
     * entry per name. For example, an amount of 20 and two names give 3 entries with the money at
     * index 0.
     */
    public final void setPartnerOffers(int amount, String[] names, int[] cardIds) {
        if (hub.topScreen instanceof LoadingScreen && this.waitDialog != null) {
            hub.closeScreen(this.waitDialog, true);
        }
        this.partnerPrice = amount;
        this.partnerOffers.removeAllElements();
        if (this.partnerPrice != 0) {
            OfferEntry offer = new OfferEntry();
            offer.text = new StringBuffer().append(this.partnerPrice).append("两").toString();
            offer.code = -100;
            this.partnerOffers.addElement(offer);
        }
        // names and cardIds are parallel arrays, and cardIds must be at least as long as
        // names.
        if (names != null) {
            for (int i = 0; i < names.length; ++i) {
                OfferEntry offer = new OfferEntry();
                offer.text = names[i];
                offer.code = cardIds[i];
                this.partnerOffers.addElement(offer);
            }
        }
        this.partnerConfirmed = false;
        this.myConfirmed = false;
        if (this.partnerOffers.isEmpty() && this.myOffers.isEmpty()) {
            this.hasOffers = false;
        } else {
            this.hasOffers = true;
        }
    }

    /**
     * Only the top screen reacts.
     */
    public final void onRefresh() {
        if (this == hub.topScreen) {
            // Sends the cancel before giving the cards back, the reverse of the order used when
            // cancelling through onConfirm and handleEvent.
            this.getConnection().send(PacketFactory.cancelTrade());
            this.commitOffers();
        }
    }

    /**
     * Lets a screen paint without a 4001 reply; handleEvent case 21 calls it on the screen it
     * creates for the accepting side.
     */
    public final void setReady() {
        this.ready = true;
    }

    /**
     * Types 10 and 30 match the codes handleMessage gives its message boxes: 10 gives the cards
     * back and closes the screen, 30 only closes it.
     */
    public final void handleEvent(Event event) {
        switch (event.type) {
            case 10: {
                this.commitOffers();
                hub.closeScreen(this, true);
                this.busy = false;
                return;
            }
            // Cancelling the wait ends the trade (4003), so the screen closes with it.
            case -100: {
                this.commitOffers();
                this.getConnection().send(PacketFactory.cancelTrade());
                hub.closeScreen(this, true);
                return;
            }
            // Answer to an incoming request. Accepting opens a trade screen that is not the
            // initiator, so setupScreen sends no request. It is marked ready at once because no reply
            // is awaited. tradeReply gets 1 for accept and 0 for reject.
            case 21: {
                if (this.choiceBox.selectedId() == 0) {
                    TradeScreen trade = new TradeScreen(this.partnerName, 700, false);
                    hub.push(trade);
                    hub.closeScreen(this, true);
                    this.getConnection().send(PacketFactory.tradeReply(1, this.player().getTile()[0], this.player().getTile()[1]));
                    trade.setReady();
                    return;
                }
                if (this.choiceBox.selectedId() == 1) {
                    hub.closeScreen(this, true);
                    this.getConnection().send(PacketFactory.tradeReply(0, this.player().getTile()[0], this.player().getTile()[1]));
                    hub.repaint();
                }
                return;
            }
            case 30: {
                hub.closeScreen(this, true);
                return;
            }
        }
    }

    public final void handleMessage(ResourceTable reader) {
        byte[][] cardBytes;
        String message;
        // The waiting screen is closed for every packet, before the id is checked.
        int packetId = reader.readInt(1);
        if (this.waitDialog != null) {
            hub.closeScreen(this.waitDialog, true);
        }
        switch (packetId) {
            case 4001: {
                // On success the trade panels become visible. Otherwise the message is shown with
                // code 10, so dismissing it ends the screen.
                int success = reader.readInt(177);
                if (success == 1) {
                    this.ready = true;
                    return;
                }
                message = reader.readString(178);
                this.messageBox = new Dialog2(this.centeredRect(100, 140), true, true, null);
                this.messageBox.code = 10;
                this.messageBox.setText(message);
                this.addMenu(this.messageBox);
                this.ready = false;
                return;
            }
            case 4005: {
                int success = reader.readInt(177);
                // On failure the message box gets code 30, which only closes the screen without
                // giving cards back.
                if (success == 0) {
                    message = reader.readString(178);
                    this.messageBox = new Dialog2(this.centeredRect(100, 140), true, true, null);
                    this.messageBox.code = 30;
                    this.messageBox.setText(message);
                    this.addMenu(this.messageBox);
                    this.ready = false;
                    return;
                }
                this.player().setGold(reader.readInt(9));
                // Offered cards go back to the player first, so the server's count changes below
                // apply to restored items.
                this.commitOffers();
                message = reader.readString(181);
                cardBytes = reader.readByteArrays(95);
                int[] removeIds = reader.readIntArray(183);
                int[] removeCounts = reader.readIntArray(184);
                if (removeIds != null) {
                    for (int i = 0; i < removeIds.length; ++i) {
                        // Counts arrive as unsigned bytes
                        if (removeCounts[i] >= 128) {
                            removeCounts[i] = -256 + removeCounts[i];
                        }
                        // Items the player no longer has are skipped.
                        if (this.player().getCard(this.player().indexOfItem(removeIds[i])) == null) continue;
                        this.player().getCard(this.player().indexOfItem(removeIds[i])).count += removeCounts[i];
                    }
                }
                Card newCard;
                if (cardBytes != null) {
                    for (int i = 0; i < cardBytes.length; ++i) {
                        newCard = Draw.decodeCard(cardBytes[i]);
                        // A decoded card the player lacks is added whole; otherwise only the
                        // existing item's count is overwritten with the server's count.
                        if (this.player().getCard(this.player().indexOfItem(newCard.cardId)) == null) {
                            this.player().addItem(newCard);
                            continue;
                        }
                        this.player().getCard(this.player().indexOfItem(newCard.cardId)).count = newCard.count;
                    }
                }
                this.player().refreshLoad();
                this.messageBox = new Dialog2(this.centeredRect(100, 140), true, true, null);
                this.messageBox.code = 10;
                this.messageBox.setText(message);
                this.addMenu(this.messageBox);
                this.ready = false;
                return;
            }
            case 4008: {
                this.messageBox = new Dialog2(this.centeredRect(100, 140), true, true, null);
                message = reader.readString(178);
                this.messageBox.code = 10;
                this.messageBox.setText(message);
                this.addMenu(this.messageBox);
                this.ready = false;
                return;
            }
        }
    }

    // A money entry carries the code -100
    private static final class OfferEntry {
        /**
         * Shown text; for a money entry it is the amount followed by the unit suffix.
         */
        public String text="";
        /**
         * The card id for card entries, which is what sendOffers and commitOffers look up.
         */
        public int code=0;
    }
}
