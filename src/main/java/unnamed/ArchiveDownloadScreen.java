/*
 * Shows a progress screen while a map archive is fetched and parsed, then hands control back to
 * the map screen. setupScreen checks the local record store: a stored record at least as large as
 * the expected size is read and parsed at once on a background thread. With no record, the server
 * is first asked for the size (reply 707); with a short record, it is asked for the archive
 * directly, and handleMessage starts the same parsing thread when reply 701 arrives. The thread
 * reports through the static Commands fields progress and loadState, which paint and update read
 * each frame; loadState 1 makes update close the screen, and onHide reactivates the map screen.
 * The anonymous threads reach this screen's private fields through the static accessors at the
 * end.
 */
package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * 本地档案下载/载入屏
 */
public final class ArchiveDownloadScreen extends GameScreen
{
    /**
     * Matched against packet field 79 in handleMessage, and used as the record-store key for
     * reading, writing and marking the archive.
     */
    private int archiveId = -1;
    private int sceneId = -1;
    private int startCol = -1;
    private int startRow = -1;
    /**
     * Set true once parsing is about to start, from the cache or on a 701 reply; from then on
     * update ignores cancel and paint stops deriving progress from the connection counters.
     */
    private boolean loading = false;
    /**
     * Written only by the load thread; true only after the parse and the player placement both
     * succeed.
     */
    private boolean loaded = false;
    /**
     * Obtained from getLoadingView inside the load thread and passed to both load and placePlayer;
     * stays null if the thread never reaches that step.
     */
    private LoadingView statusView = null;
    private PlayerData player = null;
    private ArchiveStore archiveStore = null;
    private ArchiveIndex archiveIndex = null;
    /**
     * Raw archive bytes, read from the record store or from packet field 80; cleared after a
     * successful load.
     */
    private byte[] archiveData = null;
    /**
     * Built in setupScreen, so paint must not run before setupScreen.
     */
    private Rect progressBar = null;
    private String message = "本地图暂未开放,敬请期待.";
    /**
     * Expected byte count, taken from the record store or from field 174 of a 707 reply; compared
     * with record[2] and passed to writeArchive.
     */
    private int archiveSize;
    /**
     * True when the bytes come from the server; it picks the label in paint and whether the thread
     * writes the archive to the store or only marks it used.
     */
    private boolean downloading = false;
    /**
     * The map screen held in hub slot 3; it is switched off while this screen loads.
     */
    private GameMapScreen screen = null;
    private String percentText = null;
    /**
     * Recomputed each frame so the percentage is drawn directly after whichever label is shown.
     */
    private int labelWidth = 0;


    public ArchiveDownloadScreen(int archiveId, int sceneId)
    {
        super(6);
        this.archiveId = archiveId;
        // The second argument is stored as sceneId, which is passed to ArchiveLoader.load. startCol
        // and startRow stay -1, so the player is placed at the archive's start point.
        this.sceneId = sceneId;
    }


    public ArchiveDownloadScreen(int archiveId, int sceneId, int startCol, int startRow)
    {
        this(archiveId, sceneId);
        // Here the third argument becomes startCol and the fourth startRow. They override the start
        // point only when both are non-negative and not both zero.
        this.startCol = startCol;
        this.startRow = startRow;
    }


    /**
     * Draws the panel, the bar and a label such as "档案下载中...37%". All text uses anchor 36
     * (Graphics.BOTTOM | Graphics.LEFT), with the baseline 2 px above the bar's top edge.
     */
    public final void paint(Graphics graphics)
    {
        super.paint(graphics);
        // draw progress bar
        Draw.drawPanel(graphics, this.progressBar);
        // Byte counters of the current network transfer, used to estimate download progress.
        int totalSize = this.getConnection().getTotal();
        int remaining = this.getConnection().getRemaining();

        // Only while no parse has started; after that the load thread sets progress directly to
        // 90, 95 and 100.
        if (!this.loading)
        {
            if (totalSize == 0)
            {
                Commands.progress = 0;
            }
            else if (totalSize >= remaining && remaining > 0)
            {
                // A download fills only the first half of the bar: with total 2000 and remaining
                // 500, progress is 1500 * 50 / 2000 = 37. When remaining is 0 or larger than
                // total, the previous value is kept.
                Commands.progress = (totalSize - remaining) * 50 / totalSize;
            }
        }

        // The bar starts at x 10, 26 px below the panel top, and is 108 px wide.
        Draw.drawProgressBar(graphics, 10, this.progressBar.y + 26, 108, Commands.progress);

        // draw text
        Draw.drawFrame(graphics, this.progressBar);
        graphics.setColor(255, 255, 255);

        this.percentText = String.valueOf(Commands.progress);

        if (this.downloading)
        {
            this.labelWidth = Font.getDefaultFont().stringWidth("档案下载中...");
            graphics.drawString("档案下载中...", 10, this.progressBar.y + 26 - 2, 36);
        }
        else
        {
            this.labelWidth = Font.getDefaultFont().stringWidth("档案载入中...");
            graphics.drawString("档案载入中...", 10, this.progressBar.y + 26 - 2, 36);
        }

        graphics.drawString(this.percentText, 10 + this.labelWidth, this.progressBar.y + 26 - 2, 36);
        // The "%" sign is placed after the label width plus the width of the number just drawn.
        graphics.drawString("%", 10 + this.labelWidth + Font.getDefaultFont().stringWidth(this.percentText), this.progressBar.y + 26 - 2, 36);
    }


    /**
     * Starts the load: it prepares shared state and then takes the cached, size-request or
     * download path depending on the stored record.
     */
    public final void setupScreen()
    {
        // The map screen is deactivated and marked not loaded until the load thread finishes;
        // onHide sets active back to true.
        this.screen = (GameMapScreen)this.hub.getObject(3);
        this.screen.active = false;
        this.setMapLoaded(false);
        // loadState stays 4 while loading; update closes the screen as soon as it becomes 1.
        Commands.loadState = 4;
        Commands.progress = 0;
        // The panel is placed from the display height minus 60 and the display width.
        this.progressBar = createRect(this.hub.getHeight() - 60, this.hub.getWidth(), 60);
        int record[];

        // No stored record: only the size is requested here; the 707 reply stores it and then
        // requests the archive itself.
        if ((record = this.getRmsStore().getRecordInfo(this.archiveId)) == null)
        {
            this.getConnection().send(PacketFactory.requestArchiveSize(this.archiveId));
        }
        else
        {
            // 取得档案大小
            this.archiveSize = this.getRmsStore().getExpectedSize(this.archiveId);

            // 判断档案是否存在
            if (record[2] >= this.archiveSize)
            {
                // The stored byte count record[2] reaches the expected size, so the local copy is
                // used without any network traffic; loading is set first so cancel is refused
                // during parsing.
                this.downloading = false;
                this.loading = true;
                // 载入本地档案
                this.archiveData = this.getRmsStore().readArchive(this.archiveId);
                // 开启线程处理
                (new Thread()
                {
                    private final ArchiveDownloadScreen owner;
                    {
                        owner = ArchiveDownloadScreen.this;
                    }
                    // Parses the archive, places the player, then either shows the failure message
                    // or finishes the map setup; each step reads and writes this screen only
                    // through the static accessors.
                    public final void run()
                    {
                        // No bytes from readArchive means failure, with nothing parsed.
                        if (ArchiveDownloadScreen.getArchiveData(owner) == null)
                        {
                            ArchiveDownloadScreen.setLoaded(owner, false);
                        }
                        else
                        {
                            // The map screen is reset before the loading view, index and store are
                            // fetched and the parse fills them.
                            ArchiveDownloadScreen.getScreen(owner).initScene();
                            ArchiveDownloadScreen.setStatusView(owner, owner.getLoadingView());
                            ArchiveDownloadScreen.setArchiveIndex(owner, owner.getArchiveIndex());
                            ArchiveDownloadScreen.setArchiveStore(owner, owner.getMapInfo());
                            owner.player().motion.set(-1, -1);
                            final ArchiveLoader archiveLoader;
                            // load returns false when the bytes cannot be turned into a scene,
                            // which leads to the failure branch below.
                            if
                            (
                                !(archiveLoader = new ArchiveLoader()).load
                                (
                                    sceneId(owner),
                                    getArchiveData(owner),
                                    archiveStore(owner),
                                    archiveIndex(owner),
                                    statusView(owner)
                                )
                            )
                            {
                                ArchiveDownloadScreen.setLoaded(owner, false);
                            }
                            else
                            {
                                // The player is read again after parsing; a null player also
                                // counts as a failed load.
                                ArchiveDownloadScreen.setPlayer(owner, owner.player());

                                if (ArchiveDownloadScreen.getPlayer(owner) == null)
                                {
                                    ArchiveDownloadScreen.setLoaded(owner, false);
                                }
                                else
                                {
                                    Commands.progress = 90;

                                    // Placement examples: (5, 7) puts the player at column 5, row
                                    // 7; (0, 0) or (-1, -1) both use the archive's entryCol and
                                    // entryRow.
                                    if (startCol(owner) >= 0 && ArchiveDownloadScreen.getStartRow(owner) >= 0)
                                    {
                                        if (ArchiveDownloadScreen.startCol(owner) == 0 && ArchiveDownloadScreen.getStartRow(owner) == 0)
                                        {
                                            archiveLoader.placePlayer(getPlayer(owner), archiveStore(owner).entryCol, archiveStore(owner).entryRow, statusView(owner));
                                        }
                                        else
                                        {
                                            archiveLoader.placePlayer(getPlayer(owner), ArchiveDownloadScreen.startCol(owner), ArchiveDownloadScreen.getStartRow(owner), statusView(owner));
                                        }
                                    }
                                    else
                                    {
                                        archiveLoader.placePlayer(getPlayer(owner), archiveStore(owner).entryCol, archiveStore(owner).entryRow, statusView(owner));
                                    }

                                    Commands.progress = 95;
                                    ArchiveDownloadScreen.setLoaded(owner, true);
                                }
                            }
                        }

                        // A blank or missing map name counts as failure even when parsing
                        // succeeded.
                        if (!ArchiveDownloadScreen.isLoaded(owner) || archiveStore(owner).name == null || ArchiveDownloadScreen.archiveStore(owner).name.trim().equals(""))
                        {
                            // Failure: loadState 1 lets update close the screen, width 0 hides the
                            // title box, and showMessage closes this screen and pushes the message
                            // box.
                            Commands.loadState = 1;
                            Commands.titleRect.width = 0;
                            triggerShowMessage(owner);
                            ArchiveDownloadScreen.applyMapLoaded(owner, false);
                        }
                        else
                        {
                            // The title box is right-aligned to the name: on a 176 px display with
                            // a 60 px name, width is 70 and x is 176 - 70 - 1 = 105.
                            Commands.titleRect.width = Font.getDefaultFont().stringWidth(ArchiveDownloadScreen.archiveStore(owner).name) + 10;
                            Commands.titleRect.x = getDisplay(owner).getWidth() - Commands.titleRect.width - 1;
                            Commands.titleRect.y = 1;
                            Commands.titleRect.height = Font.getDefaultFont().getHeight() + 8;

                            // In layout modes 2 and 3 the title moves left by the side panel width
                            // so both stay visible.
                            if (Commands.layoutMode == 2 || Commands.layoutMode == 3)
                            {
                                Commands.titleRect.x -= Commands.sideRect.width;
                            }

                            // Downloaded bytes are stored with their expected size for next time;
                            // a cached archive is only marked used.
                            if (ArchiveDownloadScreen.isDownloading(owner))
                            {
                                owner.getRmsStore().writeArchive(ArchiveDownloadScreen.getArchiveId(owner), ArchiveDownloadScreen.getArchiveSize(owner), ArchiveDownloadScreen.getArchiveData(owner));
                            }
                            else
                            {
                                owner.getRmsStore().markArchiveUsed(ArchiveDownloadScreen.getArchiveId(owner));
                            }

                            // The server is told which scene is entered, identified by the
                            // archive's mapSubId.
                            owner.getConnection().send(PacketFactory.enterScene(ArchiveDownloadScreen.archiveStore(owner).mapSubId));

                            Commands.progress = 100;
                            Commands.loadState = 1;
                            Commands.tick = 0;
                            // The archive bytes are released before the map is marked loaded and
                            // update closes the screen.
                            ArchiveDownloadScreen.setArchiveData(owner, null);
                            ArchiveDownloadScreen.applyMapLoaded(owner, true);
                        }
                    }
                }).start();
            }
            else
            {
                // 从服务器下载
                this.downloading = true;
                this.getConnection().send(PacketFactory.requestArchive(this.archiveId));
            }
        }
    }


    public final void handleEvent(Event event)
    {
        // Input is read in update() through the keys flags instead.
        return;
    }


    /**
     * Replies from the server drive the download; every packet first hides the waiting indicator,
     * and field 1 holds the packet type.
     */
    public final void handleMessage(ResourceTable packet)
    {
        this.hub.hideWaiting();

        switch (packet.readInt(1))
        {
            case 701:
                // loading is set before the id check, so cancel stays blocked even when the reply
                // is for another archive.
                this.loading = true;

                if (packet.readInt(79) == this.archiveId)
                {
                    // The bytes in field 80 are parsed on a new thread, so the handler returns
                    // without waiting.
                    this.archiveData = packet.readBytes(80);
                    (new Thread()
                    {
                        private final ArchiveDownloadScreen owner;
                        {
                            owner = ArchiveDownloadScreen.this;
                        }
                        // These are the same steps as the cached-load thread in setupScreen(), so a
                        // change to one belongs in the other.
                        public final void run()
                        {
                            if (ArchiveDownloadScreen.getArchiveData(owner) == null)
                            {
                                ArchiveDownloadScreen.setLoaded(owner, false);
                            }
                            else
                            {
                                ArchiveDownloadScreen.getScreen(owner).initScene();
                                ArchiveDownloadScreen.setStatusView(owner, owner.getLoadingView());
                                ArchiveDownloadScreen.setArchiveIndex(owner, owner.getArchiveIndex());
                                ArchiveDownloadScreen.setArchiveStore(owner, owner.getMapInfo());
                                owner.player().motion.set(-1, -1);
                                final ArchiveLoader archiveLoader;
                                if
                                (
                                    !(archiveLoader = new ArchiveLoader()).load
                                    (
                                        sceneId(owner),
                                        getArchiveData(owner),
                                        archiveStore(owner),
                                        archiveIndex(owner),
                                        statusView(owner)
                                    )
                                )
                                {
                                    ArchiveDownloadScreen.setLoaded(owner, false);
                                }
                                else
                                {
                                    ArchiveDownloadScreen.setPlayer(owner, owner.player());

                                    if (ArchiveDownloadScreen.getPlayer(owner) == null)
                                    {
                                        ArchiveDownloadScreen.setLoaded(owner, false);
                                    }
                                    else
                                    {
                                        Commands.progress = 90;

                                        if (startCol(owner) >= 0 && ArchiveDownloadScreen.getStartRow(owner) >= 0)
                                        {
                                            if (ArchiveDownloadScreen.startCol(owner) == 0 && ArchiveDownloadScreen.getStartRow(owner) == 0)
                                            {
                                                archiveLoader.placePlayer(getPlayer(owner), archiveStore(owner).entryCol, archiveStore(owner).entryRow, statusView(owner));
                                            }
                                            else
                                            {
                                                archiveLoader.placePlayer(getPlayer(owner), ArchiveDownloadScreen.startCol(owner), ArchiveDownloadScreen.getStartRow(owner), statusView(owner));
                                            }
                                        }
                                        else
                                        {
                                            archiveLoader.placePlayer(getPlayer(owner), archiveStore(owner).entryCol, archiveStore(owner).entryRow, statusView(owner));
                                        }

                                        Commands.progress = 95;
                                        ArchiveDownloadScreen.setLoaded(owner, true);
                                    }
                                }
                            }

                            if (!ArchiveDownloadScreen.isLoaded(owner) || archiveStore(owner).name == null || ArchiveDownloadScreen.archiveStore(owner).name.trim().equals(""))
                            {
                                Commands.loadState = 1;
                                Commands.titleRect.width = 0;
                                triggerShowMessage(owner);
                                ArchiveDownloadScreen.applyMapLoaded(owner, false);
                            }
                            else
                            {
                                Commands.titleRect.width = Font.getDefaultFont().stringWidth(ArchiveDownloadScreen.archiveStore(owner).name) + 10;
                                Commands.titleRect.x = getDisplay(owner).getWidth() - Commands.titleRect.width - 1;
                                Commands.titleRect.y = 1;
                                Commands.titleRect.height = Font.getDefaultFont().getHeight() + 8;

                                if (Commands.layoutMode == 2 || Commands.layoutMode == 3)
                                {
                                    Commands.titleRect.x -= Commands.sideRect.width;
                                }

                                if (ArchiveDownloadScreen.isDownloading(owner))
                                {
                                    owner.getRmsStore().writeArchive(ArchiveDownloadScreen.getArchiveId(owner), ArchiveDownloadScreen.getArchiveSize(owner), ArchiveDownloadScreen.getArchiveData(owner));
                                }
                                else
                                {
                                    owner.getRmsStore().markArchiveUsed(ArchiveDownloadScreen.getArchiveId(owner));
                                }

                                owner.getConnection().send(PacketFactory.enterScene(ArchiveDownloadScreen.archiveStore(owner).mapSubId));

                                Commands.progress = 100;
                                Commands.loadState = 1;
                                Commands.tick = 0;
                                ArchiveDownloadScreen.setArchiveData(owner, null);
                                ArchiveDownloadScreen.applyMapLoaded(owner, true);
                            }
                        }
                    }).start();
                }
                else
                {
                    // A 701 reply for a different archive ends this screen with the message box.
                    this.showMessage();
                }

                break;

            // Size reply: the size is kept for the later writeArchive, and the archive itself is
            // requested at once.
            case 707:

                if (packet.readInt(79) == this.archiveId)
                {
                    this.archiveSize = packet.readInt(174);
                    this.downloading = true;
                    this.getConnection().send(PacketFactory.requestArchive(this.archiveId));
                    return;
                }

                break;
        }
    }


    public final void update(boolean keys[], Graphics g)
    {
        // Cancelling through keys[6] is honoured only before loading starts. After that,
        // the screen waits for the load thread to set loadState to 1.
        if (keys[6] && !this.loading)
        {
            // loadState is set to 1 so the shared state matches a finished load before the screen
            // closes.
            Commands.loadState = 1;
            this.hub.hideWaiting();
            this.hub.closeScreen(this, true);
        }
        else if (Commands.loadState == 1)
        {
            // The load thread set loadState to 1 after success or failure.
            this.hub.hideWaiting();
            this.hub.closeScreen(this, true);
        }
        else
        {
            // Only while loading continues is the progress panel drawn.
            this.paint(g);
        }
    }


    /**
     * Closes this screen and then pushes a MessageBox with the message, in a rect from
     * centeredRect(100, 140); it is also called from the load thread on failure.
     */
    private void showMessage()
    {
        this.hub.hideWaiting();
        this.hub.closeScreen(this, true);
        this.hub.push(new MessageBox(this.centeredRect(100, 140), this.message));
    }


    public final void onHide()
    {
        // This returns the loading view's listener to the map screen and reactivates it. The
        // view is unset when the screen closes before an archive was parsed.
        if (this.statusView != null)
        {
            this.statusView.listener = this.screen;
        }
        // Any script waiting on the map screen runs to completion before the screen becomes active
        // again.
        this.screen.completePendingScript();
        this.screen.active = true;
    }


    private void setMapLoaded(boolean flag)
    {
        // This sets only the map screen's mapLoaded flag. Its active flag is handled in setupScreen()
        // and onHide().
        this.screen.mapLoaded = flag;
    }


    //-------------------------------------------------------
    // Accessor methods
    //-------------------------------------------------------


    public static final byte[] getArchiveData(ArchiveDownloadScreen inst)
    {
        return inst.archiveData;
    }


    public static final boolean setLoaded(ArchiveDownloadScreen inst, boolean loaded)
    {
        // Returns the value just assigned, as do the other set accessors.
        return inst.loaded = loaded;
    }


    public static final GameMapScreen getScreen(ArchiveDownloadScreen inst)
    {
        return inst.screen;
    }


    public static final LoadingView setStatusView(ArchiveDownloadScreen inst, LoadingView view)
    {
        return inst.statusView = view;
    }


    public static final ArchiveStore setArchiveStore(ArchiveDownloadScreen inst, ArchiveStore store)
    {
        return inst.archiveStore = store;
    }


    public static final ArchiveIndex setArchiveIndex(ArchiveDownloadScreen inst, ArchiveIndex index)
    {
        return inst.archiveIndex = index;
    }


    public static final int sceneId(ArchiveDownloadScreen inst)
    {
        return inst.sceneId;
    }


    public static final ArchiveStore archiveStore(ArchiveDownloadScreen inst)
    {
        return inst.archiveStore;
    }


    public static final ArchiveIndex archiveIndex(ArchiveDownloadScreen inst)
    {
        return inst.archiveIndex;
    }


    public static final LoadingView statusView(ArchiveDownloadScreen inst)
    {
        return inst.statusView;
    }


    public static final PlayerData setPlayer(ArchiveDownloadScreen inst, PlayerData player)
    {
        return inst.player = player;
    }


    public static final PlayerData getPlayer(ArchiveDownloadScreen inst)
    {
        return inst.player;
    }


    public static final int startCol(ArchiveDownloadScreen inst)
    {
        return inst.startCol;
    }


    public static final int getStartRow(ArchiveDownloadScreen inst)
    {
        return inst.startRow;
    }


    public static final boolean isLoaded(ArchiveDownloadScreen inst)
    {
        return inst.loaded;
    }


    public static final GameScreen2 getDisplay(ArchiveDownloadScreen inst)
    {
        // The hub typed as GameScreen2; the load thread uses its width to right-align the title
        // box.
        return inst.hub;
    }


    public static final boolean isDownloading(ArchiveDownloadScreen inst)
    {
        return inst.downloading;
    }


    public static final int getArchiveId(ArchiveDownloadScreen inst)
    {
        return inst.archiveId;
    }


    public static final int getArchiveSize(ArchiveDownloadScreen inst)
    {
        return inst.archiveSize;
    }


    public static final byte[] setArchiveData(ArchiveDownloadScreen inst, byte[] data)
    {
        // Called with null after a successful load to release the archive bytes.
        return inst.archiveData = data;
    }


    public static final void applyMapLoaded(ArchiveDownloadScreen inst, boolean flag)
    {
        // Gives the load thread access to the private setMapLoaded.
        inst.setMapLoaded(flag);
    }


    public static final void triggerShowMessage(ArchiveDownloadScreen inst)
    {
        // Lets the load thread reach the private showMessage, which then runs on that thread.
        inst.showMessage();
    }
}
