/*
 * Runs the explorable map screen. It loads a scene on a background thread and paints the map, a
 * scrolling news line, the map title, soft-key icons, a sliding bottom menu with submenus, and
 * talk or examine bubbles. Key presses become movement, menu choices, NPC talks and chat actions.
 * Scripts posted to the hub's script queue come back one line at a time through runScriptLine,
 * which keeps an if/else stack; lines that open another screen wait in pendingScript until
 * something marks them done. Server messages arrive through handleMessage, and onHide saves the
 * player's tile and a binary result record before releasing the scene.
 */
package unnamed;

import game.program.SanJie;

import java.util.Enumeration;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameMapScreen extends GameScreen {
	/**
	 * Map and scene to load. After a transfer they hold the destination, and the loader thread
	 * replaces out-of-range values with 1 and 101.
	 */
	private int        mapId       = -1;
	private int        sceneId     = -1;
	/**
	 * Tile the player should appear on after loading. A value of -1 on either coordinate, or both
	 * coordinates being 0, puts the player on the scene's entry tile instead.
	 */
	private int        lastCol     = -1;
	private int        lastRow     = -1;
	/**
	 * Filled by setupScreen from the base-class getters; the loader thread reaches them through
	 * the static accessors at the end of the class.
	 */
	private LoadingView          map         = null;
	/**
	 * Player object cached from the base class for input, stat changes and script tests.
	 */
	private PlayerData          playerObject  = null;
	/**
	 * Scene metadata used here: name, ids, entry tile, monster groups and encounter tables. onHide
	 * clears it.
	 */
	private ArchiveStore         mapInfo     = null;
	private ArchiveIndex        tileIndex  = null;
	/**
	 * Guards initScene so menu geometry and the random generator are set up once per setupScreen
	 * call.
	 */
	private boolean    initialized= false;
	/**
	 * Set true only after the scene file was parsed and the player placed. Until then paint draws
	 * no map and update treats a finished load as a failure.
	 */
	public boolean     mapLoaded = false;

	/**
	 * Number of top-level menu groups; menuIndex wraps within 0 to menuSize-1.
	 */
	private int        menuSize    = 5;
	/**
	 * Top edge of the sliding menu in pixels. It starts at the hub height, below the visible area,
	 * and moves by menuSpeed each painted frame.
	 */
	private int        menuY        = 0;
	private int        menuX        = 0;
	/**
	 * Horizontal distance in pixels between menu cells, used to place the title strip and the
	 * selection highlight.
	 */
	private int        menuStep     = 0;
	private int        menuIndex    = 0;         //选择的菜单
	private int        menuWidth    = 0;         //菜单图片宽度

	public Image       menuBackground = null;
	public Image       menuTitleBackground  = null;
	private int        menuState    = 0;   //0-停止 1-菜单开启 2-菜单收起 3-菜单停止(显示子菜单)
	/**
	 * Pixels the menu moves per painted frame while opening or closing.
	 */
	private int        menuSpeed    = 8;
	/**
	 * Which of the three side-by-side frames of menuSelectionImage is shown; it cycles 0, 1, 2
	 * once per paint.
	 */
	private int        selectionFrame = 0;
	public Image       menuSelectionImage = null;
	/**
	 * Counts frames while key 2 or 3 stays held in the menu, so the group selection moves only
	 * every sixth frame.
	 */
	private int        frameCounter = 0;

	private int[]      menuLayout = null;    //0-文字Y偏移量 1-图片Y偏移量 2-图片与文字之间距离 3-第一个字和左边框之间距离(整数大于0)
	private int        itemHeight = 24;      //子菜单标题高度
	private Rect     submenuRect = new Rect();    //子菜单区域
	/**
	 * When set, paint draws the submenu panel for menuIndex, and update routes keys to the submenu
	 * rows.
	 */
	private boolean    submenuOpen  = false;
	/**
	 * Highlighted row of the open submenu, an index into Resources.menuLabels[menuIndex].
	 */
	private int        submenuIndex = 0;
	/**
	 * Row highlight painted behind the selected submenu entry.
	 */
	private Cursor     submenuList = null;

	/**
	 * Set when an NPC is in reach to talk to. Walking clears it together with the if-stack state
	 * and any waiting script line.
	 */
	private boolean    talkPending   = false;
	/**
	 * Screen rectangle of the talk or examine prompt; null while no prompt is shown.
	 */
	private Rect     talkBubble = null;
	/**
	 * NPC the current conversation acts on. The dispear, npc_move, echo and trade script commands
	 * use it.
	 */
	public Npc    targetObject = null;
	/**
	 * Script line that opened another screen or started a scene load and is still waiting to be
	 * marked done.
	 */
	public FightInfo pendingScript = null;

	/**
	 * True while runScriptLine is inside at least one if block.
	 */
	private boolean    ifBlockActive = false;
	/**
	 * One entry per open if level, innermost last. A value of 1 runs the lines. A value of 0 skips
	 * them, but else may flip it. A value of -1 marks a block nested inside a skipped one, and
	 * else never flips it.
	 */
	private int[]      ifStack = null;
	/**
	 * Seeded once per initScene with the current time; drives random encounters.
	 */
	public Random    random = null;

	/**
	 * Seven values from a level-up message, by index: level, max HP, max MP, strength, defense,
	 * intelligence, and experience needed for the next level.
	 */
	private int[] levelUpStats = null;
	/**
	 * Popup listing the gains. While it is set, update only pages through it or closes it.
	 */
	private Dialog2 levelUpPopup = null;
	/**
	 * Progress panel across the bottom 60 pixels, created the first time a load is painted.
	 */
	private Rect loadingBox = null;

	public Vector	   lastRoundCards = new Vector();
	/**
	 * Set before update pushes MapEventScreen; onHide clears it.
	 */
	public MapMember examinedMember = null;
	/**
	 * Set when a map member is in front of the player, so the bubble shows the examine label.
	 * Walking clears it.
	 */
	private boolean    examinePending  = false;
	/** This screen's index on the manager's stack; screens above it are the ones it may close. */
	public int         stackBase = 0;
	/** Cleared while the archive download loads the scene. */
	public boolean     active = true;

	/**
	 * Room painted while inChatRoom is set; it may be publicRoom itself.
	 */
	public ChatRoom   chatRoom = null;
	public ChatRoom   publicRoom = null;
	/**
	 * When set, paint shows chatRoom instead of the map, and keys 0 to 3 page or scroll the chat.
	 */
	private boolean    inChatRoom = false;

	/**
	 * Line currently scrolling across the top of the map; null when nothing is scrolling.
	 */
	public String      scrollText = null;
	public int         scrollColor = 0xffffffff;
	/**
	 * Left x of scrollText. It decreases by getScrollSpeed pixels each painted frame.
	 */
	private int        scrollX;
	/**
	 * Queued pairs of text and color, both stored as strings, oldest first and at most 100.
	 * queueScrollText and pollScrollText lock on it.
	 */
	private Vector     scrollQueue = new Vector();

	/**
	 * Only stores the ids; setupScreen starts the actual loading.
	 */
	public GameMapScreen(int mapId,int sceneId)
	{
		super(3);
		this.mapId	= mapId;
		this.sceneId	= sceneId;
	}

	/**
	 * Two images per head. sex selects which one.
	 */
	public final void addMapMember(String name,int sex,int typeId,int level,int status,int rank,int group,int col,int row)
	{
		// The constructor receives group before rank, the reverse of this method's parameter
		// order.
		MapMember member = new MapMember(
			name,sex,
			Resources.heroImages[typeId*2+sex],
			typeId,level,status,group,rank);

		// Goes straight into the loaded map's object grid, so map must already be set by
		// setupScreen.
		map.objects.place(member,col,row);
	}

	public final void removeObject(String name)
	{
		MapEntity mapobject;
		// Looks the object up by name; nothing happens when no object has that name.
		if ( (mapobject = getLoadingView().objects.find(name) ) != null)
		{
			getLoadingView().objects.remove(mapobject);
		}
	}

	/**
	 * "thepasser" + name: that player has left (gone offline, or beaten in a fight), so the map
	 * member of that name is taken off the map.
	 */
	public final void addFlag(String flag) {
		// Flags without this prefix are ignored. The name is everything after the nine-character
		// prefix.
		if ( startsWith(flag,"thepasser") )
			removeObject(flag.substring("thepasser".length()));
	}

	public final void renderEmpty(Graphics g) {
	}

	public final void drawOutlinedText(Graphics g,String str,int x,int y,int color1,int color2)
	{
		// Clips to the area left of the title box and down to its bottom, so the scrolling line
		// never draws over the map name.
		g.setClip(0,0,Commands.titleRect.x,Commands.titleRect.y + Commands.titleRect.height);

		// Four one-pixel offset copies in color1 form an outline, and color2 is then drawn on top.
		// Anchor 20 is TOP|LEFT.
		g.setColor(color1);
		g.drawString(str,x - 1,y  ,20);
		g.drawString(str,x + 1,y  ,20);
		g.drawString(str,x    ,y-1,20);
		g.drawString(str,x    ,y+1,20);

		g.setColor(color2);
		g.drawString(str,x,y,20);
	}

	public final void paint(Graphics g)
	{
		// Load state 3 means a scene is loading. Only the progress panel is drawn, and the check
		// below returns before the map is painted.
		if ( Commands.loadState == 3 )
		{
			if ( loadingBox == null )
				loadingBox = createRect(hub.getHeight() - 60,hub.getWidth(),60);

			Draw.drawPanel(g,loadingBox);

			Draw.drawProgressBar(g,10,loadingBox.y + 26,108,Commands.progress);

			restoreGraphics(g);

			g.setColor(255,255,255);
			// Anchor 36 is BOTTOM|LEFT, so the label's bottom sits 2 pixels above the bar's y.
			g.drawString("档案载入中...",10,
				loadingBox.y + 26 - 2,36);

			// The percentage follows the label; its x is found by measuring the label's width in
			// the default font.
			g.drawString(Commands.progress + "%",
				10 + Font.getDefaultFont().stringWidth("档案载入中..."),
				loadingBox.y + 26 - 2,36);

			tickCount++;
		}

		// Load state 4 is treated as not ready too, so nothing below is painted until a scene has
		// loaded.
		if ( (Commands.loadState == 4) || (Commands.loadState == 3) ||
				( mapLoaded == false)   )
			return;

		restoreGraphics(g);
		g.setColor(0,0,0);
		// Clears the whole hub to black before the map or chat room is drawn.
		g.fillRect(0,0,hub.getWidth(),hub.getHeight());

		if ( inChatRoom )
		{
			chatRoom.paint(g);
		}
		else
		{
			map.paint(g); //绘制地图

			if ( scrollText != null )
			{
				// Moves the line left first, then draws it. Its speed grows with the queue length
				// (see getScrollSpeed).
				scrollX -= getScrollSpeed();

				g.setColor(0,0,0);

				drawOutlinedText(g,scrollText,scrollX,
					Commands.titleRect.y + Commands.titleRect.height -
					5 -
					Font.getDefaultFont().getHeight(),0,scrollColor);

				// Once the whole string has passed the left edge, the next queued line starts, if
				// there is one.
				if ( scrollX < -Font.getDefaultFont().stringWidth(scrollText) )
				{
					scrollText = null;
					nextScrollText();
				}
			}

			// Title width stays 0 until a scene has loaded successfully, which hides the name box.
			if ( Commands.titleRect.width > 0 )
			{
				restoreGraphics(g);
				Draw.drawFrame(g,Commands.titleRect);

				g.setColor(255,255,255);
				// Anchor 33 is BOTTOM|HCENTER, which centers the map name in the box 5 pixels
				// above its bottom.
				g.drawString(mapInfo.name,
					Commands.titleRect.x + Commands.titleRect.width/2,
					Commands.titleRect.y + Commands.titleRect.height - 5,33);
			}
		}

		// Base-class painting happens after the map and before the soft-key icons, menus and
		// popups, so those are drawn over it.
		super.paint(g);

		// While this screen is on top, only the option icon can appear, and only with no unread
		// messages and the menu closed. With another screen on top, the OK and return icons are
		// drawn instead.
		if ( hub.topScreen == this )
		{
			if ( !SlotList.getInstance().hasUnread() && (menuState == 0) )
			{
				// Layout 0 puts the option icon at the bottom right; any other layout puts it at
				// the bottom left.
				if ( Commands.softKeyLayout == 0 )
					g.drawImage(Resources.optionImage ,Commands.screenWidth - 1 ,Commands.screenHeight - 1,
						Graphics.RIGHT | Graphics.BOTTOM);
				else
					g.drawImage(Resources.optionImage ,1 ,Commands.screenHeight - 1,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}
		else
		{
			// Layout 0 puts OK on the right and return on the left; other layouts swap them.
			if (  Commands.softKeyLayout == 0 )
			{
				g.drawImage(Resources.okImage     ,Commands.screenWidth - 1           ,Commands.screenHeight - 1,
					Graphics.RIGHT | Graphics.BOTTOM);
				g.drawImage(Resources.returnImage  ,1          ,Commands.screenHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM);
			}
			else
			{
				g.drawImage(Resources.returnImage  ,Commands.screenWidth - 1           ,Commands.screenHeight - 1,
					Graphics.RIGHT | Graphics.BOTTOM);
				g.drawImage(Resources.okImage      ,1          ,Commands.screenHeight - 1,
					Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		// The unread icon blinks: it shows while tickCount % 7 is 0 to 4 and hides for 5 and 6.
		if ( (SlotList.getInstance().hasUnread() == true)
				&& (tickCount % 7 < 5) ) {
			// While the menu is showing, the icon is raised so its bottom is 38 pixels above the
			// screen's bottom edge.
			if ( Commands.softKeyLayout == 0 )
			{
				//取得信息
				if ( menuState == 0 )
					g.drawImage(Resources.messageImage ,Commands.screenWidth - 1 ,Commands.screenHeight - 1,
						Graphics.RIGHT | Graphics.BOTTOM);
				else
					g.drawImage(Resources.messageImage ,Commands.screenWidth - 1 ,Commands.screenHeight - 38,
						Graphics.RIGHT | Graphics.BOTTOM);
			}
			else
			{
				if (menuState == 0)
					g.drawImage(Resources.messageImage ,1 ,Commands.screenHeight - 1,
						Graphics.LEFT | Graphics.BOTTOM);
				else
					g.drawImage(Resources.messageImage ,1 ,Commands.screenHeight - 38,
						Graphics.LEFT | Graphics.BOTTOM);
			}
		}

		// States 1 and 2 animate the menu; state 3 only draws it.
		if ( menuState != 0 )
		{
			if      (menuState == 1)
			{
				// Opening raises the menu 8 pixels a frame. overshoot is how far the menu has gone
				// above its resting top, which is hub height minus image height minus 2. Example:
				// hub 208 and image 30 give a rest of 176. menuY goes 208, 200, ..., 176
				// (overshoot 0, keep going), then 168 (overshoot 8). It is then pushed back to
				// 176, the state becomes 3 and the submenu opens.
				menuY -= menuSpeed;

				int overshoot = hub.getHeight()
						- menuBackground.getHeight() - 2
						- menuY;//菜单上移
				if ( overshoot > 0 )
				{
					menuY += overshoot;
					menuState =3;//菜单停止 显示子菜单
					// Passing false keeps the remembered submenuIndex instead of resetting it to
					// 0.
					showSubmenu(false);
				}
			}
			else if (menuState == 2)
			{
				// Closing lowers the menu 8 pixels a frame. Once its top reaches or passes the hub
				// bottom, it is snapped to exactly the hub height and the state returns to 0.
				menuY += menuSpeed;
				int remaining = hub.getHeight() - menuY;//菜单下移

				if ( remaining <= 0 )
				{
					menuY += remaining;
					menuState = 0;//菜单停
				}
			}

			// Three clipped draws build the bar: the background for the first cell, the title
			// strip for the second, then the background again, shifted one step right, for the
			// next three cell widths. When closing has just finished, the images are released
			// instead.
			if ( menuState != 0 )
			{
				g.setClip(menuX,menuY,menuWidth,
					menuBackground.getHeight());

				g.drawImage(menuBackground, menuX,menuY,20);

				g.setClip(menuX + menuStep,menuY,menuWidth,
					menuBackground.getHeight());
				g.drawImage(menuTitleBackground,
					menuX+menuStep,menuY,20);

				g.setClip(menuX + 2*menuStep,menuY,menuWidth*3,
					menuBackground.getHeight());
				g.drawImage(menuBackground,
					menuX + menuStep,menuY,20);

				for (int i = 0; i < menuSize; i++)
				{
					if (menuIndex == i)
					{
						// The selection image holds three frames side by side. Clipping to one
						// third and shifting the image left by frame times a third shows one
						// frame; for example, frame 2 of a 72-pixel image is shifted 48 pixels.
						g.setClip(menuX+i*menuStep,
							menuY,
							menuSelectionImage.getWidth() / 3,
							menuSelectionImage.getHeight());

						selectionFrame++;
						selectionFrame %= 3;
						g.drawImage(menuSelectionImage,
							menuX+i*menuStep -
							selectionFrame * menuSelectionImage.getWidth() / 3,
							menuY,20);
					}
				}
			}
			else
				unloadMenuImages();
		}

		// The panel rectangle comes from showSubmenu. The highlight row is moved to the selected
		// item before the labels are drawn over it.
		if (submenuOpen)
		{
			Draw.drawPanel(g, submenuRect);
			submenuList.setPosition(
				submenuRect.x-1,
				submenuRect.y + menuLayout[0] + submenuIndex * itemHeight + 4);
			submenuList.paint(g);

			restoreGraphics(g);

			// The selected label is yellow and the others white; each row is itemHeight pixels
			// below the one before.
			for (int i = 0; i < Resources.menuLabels[menuIndex].length; i++)
			{
				if ( submenuIndex == i )
					g.setColor(251,236,3);
				else
					g.setColor(255,255,255);

				g.drawString(Resources.menuLabels[menuIndex][i],
					submenuRect.x + menuLayout[2],
					submenuRect.y + menuLayout[0] + i * itemHeight,20);
			}
		}

		// The level-up popup is drawn over the menus.
		if ( levelUpPopup != null ) {
			levelUpPopup.paint(g);
		}

		//绘制冒泡信息
		if ( (examinePending == true || talkPending == true)
				&& talkBubble != null )
		{
			restoreGraphics(g);//返回上次颜色和字体
			Draw.drawFrame(g,talkBubble);

			// The label blinks: white while tickCount % 8 is 5 to 7, yellow otherwise.
			if ( (tickCount % 8 > 4) )
				g.setColor(255,255,255);
			else
				g.setColor(251,236,3);

			// examinePending takes priority over talkPending when both are set.
			if ( examinePending )
				g.drawString("打量",talkBubble.x + 8,
					talkBubble.y + 5,20);
			else
				g.drawString("交谈",talkBubble.x + 8,
					talkBubble.y + 5,20);
		}
	}

	public final void setupScreen() //进入地图
	{
		// Clearing initialized makes initScene rebuild the menu geometry and random generator for
		// this visit.
		initialized   = false;

		map           = getLoadingView();
		map.listener  = this;
		// Screens pushed later get higher indices. The blocking checks and the scene-transfer
		// message only look above this index.
		stackBase     = hub.stackIndexOf(this);
		mapInfo       = getMapInfo();
		tileIndex    = getArchiveIndex();
		this.playerObject      = player();

		{
			// Centers default-font text in a 24-pixel row, never going negative. With a 16-pixel
			// font textY is 4, and the label offset becomes 7.
			int textY = (24 - Font.getDefaultFont().getHeight())/2;
			if ( textY < 0 ) textY = 0;

			menuLayout /*0-文字Y偏移量 1-图片Y偏移量 2-图片与文字之间距离 3-第一个字和左边框之间距离*/
			= new int[]{3+textY,3,15,8};
		}

		// The stored tile is reused only when the saved id is non-zero and equals this sceneId.
		// Missing col or row keys give -1, which means the entry tile.
		int lastSceneId = getRmsStore().getInt("RmsLastMapID");

		if ( (lastSceneId != 0) && (lastSceneId == sceneId) )
		{
			lastCol = getRmsStore().getIntOrDefault("RmsLastCol"    ,-1);
			lastRow = getRmsStore().getIntOrDefault("RmsLastMapRow" ,-1);
		}
		else
		{
			lastCol   = -1;
			lastRow   = -1;
		}

		// handleMessage adds incoming chat words to this room whenever no room is open.
		publicRoom = new ChatRoom(this,"公共聊天室","public");

		// Map 1 and maps 10 and above go through the archive download screen; the rest are read
		// from resources by loadSceneAsync.
		if ( (mapId >= 10) || (mapId == 1) )
			hub.push(new ArchiveDownloadScreen(mapId,sceneId,lastCol,lastRow));
		else
			loadSceneAsync();
	}

	/**
	 * Loads the scene on a new thread and reports progress through Commands.progress and
	 * Commands.loadState. The state is 3 while loading and 1 when done either way; mapLoaded tells
	 * whether the load succeeded.
	 */
	public final void loadSceneAsync() {
		(new Thread() {
			{
				// The anonymous thread's instance initializer runs on the calling thread before
				// start(). The player is therefore stopped, and loadState is already 3, before the
				// new thread does any work.
				player().motion.moving = false;
				player().motion.stop();
				resetLoading(GameMapScreen.this);
			}

			public final void run() {
				// A short pause before the work; an interruption is ignored.
				try {sleep(200);} catch(Exception e){}

				try {
					// Does its setup only once per setupScreen.
					initScene();

					// Map ids of 10 and above, non-positive map ids and non-positive scene ids are
					// all replaced by map 1, scene 101 before the file name is built.
					if ( mapId >= 10 ){
						setMapId(GameMapScreen.this,1);
						setMapSubId(GameMapScreen.this,101);
					}
					else if ( (mapId <= 0) || (getMapSubId(GameMapScreen.this) <= 0) ) {
						setMapId(GameMapScreen.this,1);
						setMapSubId(GameMapScreen.this,101);
					}

					Commands.progress = 5;
					// The resource path is built from the map id; for example, map 3 reads
					// /scene/sc3.dat.
					byte[] mapcontent = ImageLoader.loadBytes("/scene/sc"+getMapId(GameMapScreen.this)+".dat");

					Commands.progress = 35;

					// A missing file leaves mapLoaded false, which later sends the method down the
					// failed-load branch.
					if ( mapcontent == null ) 	{
						setMapLoaded(GameMapScreen.this,false);
					}
					else {
						Commands.progress = 40;

						player().motion.set(-1 , -1);

						ArchiveLoader loader = new ArchiveLoader();

						// When the flag is set, the whole record store is wiped before the archive
						// is parsed.
						if (Commands.clearStoreOnLoad) {
							getRmsStore().clear();
						}

						// The loader fills mapInfo, tileIndex and map from the bytes for the
						// chosen scene. A false result ends as a failed load.
						if ( loader.load(
								getMapSubId(GameMapScreen.this),
								mapcontent,
								getMapInfo(GameMapScreen.this),
								getTileIndex(GameMapScreen.this),
								getMap(GameMapScreen.this) ) ) {

							// Without a player object nobody can be placed, so this ends as a
							// failed load.
							if ( getPlayer(GameMapScreen.this) == null ) {
								setMapLoaded(GameMapScreen.this,false);
								Commands.loadState = 1;
								Commands.titleRect.width = 0;
								return;
							}
							Commands.progress = 90;

							//设置英雄人物的位置
							if ( (getLastCol(GameMapScreen.this) >= 0) && (getLastRow(GameMapScreen.this) >= 0) ) {
								if ( (getLastCol(GameMapScreen.this) == 0) && (getLastRow(GameMapScreen.this) == 0) ) {
									loader.placePlayer(
										getPlayer(GameMapScreen.this),
										getMapInfo(GameMapScreen.this).entryCol,
										getMapInfo(GameMapScreen.this).entryRow,
										getMap(GameMapScreen.this));
								} else {
									loader.placePlayer(
										getPlayer(GameMapScreen.this),
										getLastCol(GameMapScreen.this),
										getLastRow(GameMapScreen.this),
										getMap(GameMapScreen.this));
								}
							} else {
								loader.placePlayer(
									getPlayer(GameMapScreen.this),
									getMapInfo(GameMapScreen.this).entryCol,
									getMapInfo(GameMapScreen.this).entryRow,
									getMap(GameMapScreen.this));
							}

							Commands.progress = 95;
							setMapLoaded(GameMapScreen.this,true);
						}
						else {
							setMapLoaded(GameMapScreen.this,false);
						}
					}

					// An empty or missing name is replaced by a default label, so after this only
					// mapLoaded decides the branch below.
					if ( getMapInfo(GameMapScreen.this).name == null
							|| getMapInfo(GameMapScreen.this).name.trim().equals("") ) {
						getMapInfo(GameMapScreen.this).name = "幽明谷";
					}

					if ( isMapLoaded(GameMapScreen.this)
							&& getMapInfo(GameMapScreen.this).name != null
							&& !getMapInfo(GameMapScreen.this).name.trim().equals("") ) {
						// 地图名称栏
						Commands.titleRect.width = Font.getDefaultFont().stringWidth(getMapInfo(GameMapScreen.this).name) + 10;
						// The title box is the name's width plus 10 pixels, right-aligned one
						// pixel from the canvas edge, and moved further left by the side panel
						// width in layouts 2 and 3. Example: a 60-pixel name on a 240-pixel canvas
						// gives width 70 and x 169.
						Commands.titleRect.x = getCanvas(GameMapScreen.this).getWidth() - Commands.titleRect.width - 1;

						if ( Commands.layoutMode == 2 || Commands.layoutMode == 3 )
							Commands.titleRect.x -= Commands.sideRect.width;

						Commands.titleRect.y = 1;
						// Height is one font line plus 8 pixels; paint places the name 5 pixels
						// above the box's bottom.
						Commands.titleRect.height = Font.getDefaultFont().getHeight() + 8;

						// 通知服务器
						getConnection().send(PacketFactory.enterScene(getMapInfo(GameMapScreen.this).mapSubId));

						Commands.progress = 100;
						Commands.loadState = 1;
						Commands.tick = 0;
						// A transfer line waiting on this load is marked done only after the
						// server has been told about the new scene.
						completePendingScript();
					} else {
						setMapLoaded(GameMapScreen.this,false);
						Commands.loadState = 1;
						Commands.titleRect.width = 0;
					}
					return;
				} catch(Exception e) {
					setMapLoaded(GameMapScreen.this,false);
					Commands.loadState = 1;
					Commands.titleRect.width = 0;
					return;
				}
			}
		}).start();
	}

	/**
	 * Puts paint into the progress view, and makes update ignore every key except key 6.
	 */
	private void beginLoading() {
		Commands.progress = 0;

		Commands.loadState = 3;

		mapLoaded = false;
	}

	private void initSubmenu() {
		// Row highlight for the submenu, recreated on each initScene.
		submenuList = new Cursor();
	}

	/**
	 * The public room object is kept for later messages; any other room is dropped.
	 */
	public final void closeChatRoom() {
		inChatRoom = false;

		if ( chatRoom != publicRoom )
			chatRoom = null;
	}

	/**
	 * Lets the open room advance its own state once per frame.
	 */
	public final void tickChatRoom() {
		if ( inChatRoom )
			chatRoom.update();
	}

	public final void onChatTick(int tick) {
		// Forwards a touch to the room when either pointer flag is set.
		if( inChatRoom && (hub.pointerState[1] || hub.pointerState[0]) )
			chatRoom.onTouch();
	}

	/**
	 * Paints first, then handles input only while this screen is on top and active. The checks run
	 * in a fixed order, and most branches return after one action, so a frame does little more
	 * than one thing.
	 */
	public final void update(boolean[] keys,Graphics g) {
		paint(g);

		if ( hub.topScreen != this || !active )
			return;

		tickChatRoom();
		onChatTick((int)tickCount);

		// The script queue advances only once loading has finished with a loaded scene.
		if ( (Commands.loadState == 1) && mapLoaded )
			hub.scriptQueue.update(this);

		if ( Commands.loadState == 3 )
		{
			// During loading only key 6 is handled; it pushes the same screen as key 6 on the idle
			// map.
			if ( keys[6] == true ) {
				hub.resetKeys();
				hub.push(new Command2(206));
			}
			return;
		}

		// A finished but failed load forgets the stored tile, so the next visit uses the entry
		// tile, then replaces this screen with a notice.
		if ( (Commands.loadState == 1) && (mapLoaded == false) ) {
			getRmsStore().remove("RmsLastCol"     );
			getRmsStore().remove("RmsLastMapRow"  );
			hub.switchScreen(new Notice("ex2"));
			return;
		}

		// With the menu closed, at most one pending notice opens per frame, in this order: the
		// system message flag, the kind 3 flag, the kind 4 flag, then a text notice. Each is
		// cleared as its screen is pushed.
		if ( (Commands.loadState == 1)
				&& (menuState == 0) )
		{
			if ( SlotList.getInstance().hasNewSystemMessage ) {
				SlotList.getInstance().hasNewSystemMessage = false;
				hub.push(new MessageScreen(1000));
				return;
			} else if ( SlotList.getInstance().hasKind3 ) {
				SlotList.getInstance().hasKind3 = false;
				hub.push(new MessageScreen(1001));
				return;
			} else if ( SlotList.getInstance().hasKind4 ) {
				SlotList.getInstance().hasKind4 = false;
				hub.push(new MessageScreen(1002));
				return;
			}

			if ( Commands.pendingNotice.trim().length() != 0 ) {
				hub.push(new MessageBox(centeredRect(100,140),Commands.pendingNotice.trim()));

				Commands.pendingNotice = "";
				return;
			}
		}

		// Queued hub messages push a message screen without returning, so input handling continues
		// in the same frame.
		if ( hub.getMessages().size() > 0 ) {
			hub.push(new MessageScreen(910));
		}

		// Key 7 opens the friend card screen from any menu state, and starts closing a menu that
		// is opening or open.
		if ( keys[7] == true    ) {
			hub.resetKeys();
			hub.push(new FriendCardScreen(200));
			if( menuState == 3 || menuState == 1 ) {
				submenuOpen = false;
				menuState = 2;
			}
			return;
		}

		// Menu open and resting (state 3).
		if( menuState == 3 )
		{
			if (submenuOpen) {
				// Confirm opens the screen for the selected entry and starts closing the menu.
				// Keys 0 and 1 move the row by -1 and +1 with wrap-around; for example, key 0 on
				// row 0 of a three-row list selects row 2.
				if (keys[5] || keys[4]) {
					openSelectedScreen(menuIndex, submenuIndex);
					submenuOpen = false;
					menuState = 2;
				} else if (keys[0]) {
					submenuIndex--;
					if (submenuIndex < 0) {
						submenuIndex = Resources.menuLabels[menuIndex].length - 1;
					}
				} else if (keys[1]) {
					submenuIndex++;
					if (submenuIndex == Resources.menuLabels[menuIndex].length) {
						submenuIndex = 0;
					}
				} else if (keys[2]) {
					// Keys 2 and 3 move between groups only on frames where frameCounter is a
					// multiple of 6. The first press therefore moves at once, and a held key moves
					// every sixth frame. showSubmenu(true) resets the row to 0.
					if (frameCounter % 6 == 0) {
						menuIndex--;
						if (menuIndex < 0) {
							menuIndex = menuSize - 1;
						}

						showSubmenu(true);
					}
				} else if (keys[3]) {
					if (frameCounter % 6 == 0) {
						menuIndex++;
						if (menuIndex >= menuSize) {
							menuIndex = 0;
						}

						showSubmenu(true);
					}
				} else if (keys[6]) {
					submenuOpen = false;
					menuState = 2;
				}
			} else {
				// With the submenu closed, confirm or key 7 reopens it. Group moves are wrapped
				// into range just below.
				if (keys[5] || keys[7] || keys[4]) {
					showSubmenu(false);
				} else if (keys[2]) {
					if (frameCounter % 6 == 0) {
						menuIndex--;
					}
				} else if (keys[3]) {
					if (frameCounter % 6 == 0) {
						menuIndex++;
					}
				} else if (keys[6]) {
					menuState = 2;
				}

				if (menuIndex < 0) {
					menuIndex = menuSize - 1;
				} else if (menuIndex >= menuSize) {
					menuIndex = 0;
				}
			}

			// Keys are not reset while 2 or 3 is held, so the repeat counter keeps running. Any
			// other frame resets the counter and clears the keys.
			if (keys[2] || keys[3]) {
				frameCounter++;
				return;
			}

			frameCounter = 0;

			hub.resetKeys();
		}
		else if( menuState == 0 ) {
			// A pending level-up popup captures input. Confirm pages through it and closes it
			// after the last page; key 6 closes it at once.
			if( levelUpPopup != null ) {
				if  (keys[5] == true  || keys[4] == true ) {
					if( levelUpPopup.page == levelUpPopup.getPageCount() - 1  ) {
						levelUpPopup = null;
					}else {
						levelUpPopup.nextPage();
					}
				}else if( keys[6] == true )  {
					levelUpPopup = null;
					hub.resetKeys();
					return;
				}
				hub.resetKeys();
				return;
			}else if( levelUpStats != null && hub.topScreen == this ) {
				levelUpPopup =  new Dialog2(centeredRect(100,140),true,true);
				String text = "等级提高"+(levelUpStats[0]-playerObject.getLevel())+"级!\n";
				int hp     = levelUpStats[1]-playerObject.getMaxHp();
				int mp     = levelUpStats[2]-playerObject.getMaxMp();
				int strength     = levelUpStats[3]-playerObject.getStrength() ;
				int defense     = levelUpStats[4]-playerObject.getDefense();
				int intelligence     = levelUpStats[5]-playerObject.getIntelligence();
				// Only positive gains are listed.
				if( hp > 0 )
					text += "最大气血 +"+hp+"\n";
				if( mp > 0 )
					text += "最大念力 +"+mp+"\n";
				if( strength > 0 )
					text += "力量 +"+strength+"\n";
				if( defense > 0 )
					text += "防御 +"+defense+"\n";
				if( intelligence > 0 )
					text += "智力 +"+intelligence;
				levelUpPopup.setText(text);
				playerObject.setExp(0);
				playerObject.setLevel(levelUpStats[0]);
				playerObject.setMaxHp(levelUpStats[1]);
				playerObject.setHp(playerObject.getMaxHp());
				playerObject.setMaxMp(levelUpStats[2]);
				playerObject.setMp(playerObject.getMaxMp());
				playerObject.setStrength(levelUpStats[3]);
				playerObject.setDefense(levelUpStats[4]);
				playerObject.setIntelligence(levelUpStats[5]);
				playerObject.setLevelUpExp(levelUpStats[6]);
				levelUpStats = null;
				hub.resetKeys();
				return;
			}
			// Key 5 on the idle map starts opening the menu and loads its images.
			if (keys[5] == true)    {
				if( menuState == 0 ) {
					talkBubble = null;
					menuState = 1;

					loadMenuImages();
				}

				hub.resetKeys();
				return;
			} else if (keys[6]) {
				hub.resetKeys();
				hub.push(new Command2(206));
				return;
			} else if (keys[4] == true) {
				hub.resetKeys();

				if (inChatRoom) {
					hub.resetKeys();
					chatRoom.confirm();
					return;
				}
				else
					talkPending = false;

				talkBubble = null;
				Npc npc = null;

				// An NPC on the adjacent tile is checked first. One two tiles ahead only counts
				// when the tile between is inside the map and its flag is 0.
				if (!talkPending
				&& (npc = getFacingActor(1)) != null)
				{
					talkPending = true;
					targetObject = npc;
				}

				if (!talkPending)
				{
					Position facing = getFacingTile();

					if (map.isInside(facing.col,facing.row)
					&&  map.getTileFlag(facing.col,facing.row) == 0 )
					{
						if ((npc = getFacingActor(2)) != null) {
							talkPending = true;
							targetObject = npc;
						}
					}
				}

				if (talkPending)
				{
					talkBubble = null;

					// The NPC's lines become a new request only when no script is already pending.
					// An NPC without script lines leads on to the menu instead.
					if ((hub.scriptQueue.pendingCount() == 0)
					&& targetObject != null) {
						if (targetObject.getScriptCount() > 0) {
							Request req = new Request(Resources.nextId());

							for (int i = 0; i < targetObject.getScriptCount(); i++)
								req.addLine(targetObject.getScript(i));

							hub.scriptQueue.post(req);
							return;
						}
					}
				}
				else
				{
					MapMember mapObj = null;
					// Without an NPC to talk to, a map member on the adjacent tile opens the
					// member event screen.
					if ((mapObj = getFacingObject()) != null) {
						examinedMember = mapObj;
						hub.push(new MapEventScreen(this,400));
						return;
					}
				}

				// Reached when nothing was in front of the player, or the NPC had no lines to
				// post.
				if ( menuState == 0 ) {
					if (hub.scriptQueue.pendingCount() == 0 )  {
						menuState = 1;

						loadMenuImages();
					}
				}
			}
		}

		// In a chat room, keys 2 and 3 change page and keys 0 and 1 scroll by one line. No
		// movement or map update happens there.
		if ( inChatRoom )
		{
			if ( keys[2] )
			{
				chatRoom.previousPage();

				hub.resetKeys();
				return;
			}

			if ( keys[3] )
			{
				chatRoom.nextPage();

				hub.resetKeys();
				return;
			}

			if ( keys[0] )
			{
				chatRoom.scroll(-1);
				return;
			}
			else if ( keys[1] )
			{
				chatRoom.scroll(1);
			}
			return;
		}
		else if ((menuState == 0 || menuState == 2)
		&& hub.scriptQueue.pendingCount() == 0)
		{
			// The player moves only while the menu is closed or closing and no script is queued.
			playerObject.handleKeys(keys);
		}

		// Map objects update every frame outside the chat room, even with the menu open.
		map.objects.update();

		// Walking away cancels a pending conversation, including any half-run if block and a
		// waiting script line.
		if (talkPending
		&& playerObject.motion.moving)
		{
			ifBlockActive = false;
			ifStack = null;
			talkPending = false;
			talkBubble = null;
			targetObject = null;
			pendingScript = null;
		}

		// Walking away also drops the examine prompt.
		if (examinePending
		&& playerObject.motion.moving)
		{
			examinedMember = null;
			examinePending = false;
			talkBubble = null;
		}
	}

	/**
	 * Sizes the panel from the first label's width and the row count. Width is the text gap plus
	 * the left margin plus the label width. Height is the text offset plus the image offset plus
	 * rows times 24. With a text offset of 7 and three labels the height is 7+3+72 = 82, and the
	 * panel's bottom sits one pixel above menuY.
	 */
	private void showSubmenu(boolean keySelect) {
		int w  = menuLayout[2] + menuLayout[3] + Font.getDefaultFont().stringWidth(Resources.menuLabels[menuIndex][0]);
		int h  = menuLayout[0] + menuLayout[1] + itemHeight * Resources.menuLabels[menuIndex].length;

		submenuRect.set(
			Resources.spriteIndexes[menuIndex]
			,menuY - h - 1,w,h);

		submenuOpen = true;
		// With unread messages and group 3 selected, row 1 is preselected. Otherwise keySelect
		// resets the row to 0, while false keeps the previous row, which then falls back to 0 if
		// the new group is shorter.
		if ( SlotList.getInstance().hasUnread() && (menuIndex == 3) ) {
			submenuIndex = 1;
		}
		else if ( keySelect )
			submenuIndex = 0;

		if(submenuIndex >= Resources.menuLabels[menuIndex].length)
			submenuIndex = 0;
	}

	/**
	 * Maps a group and row to the screen to push. Combinations without a case do nothing.
	 */
	private void openSelectedScreen(final int groupIndex, final int itemIndex) {
		submenuIndex = itemIndex;

		if (groupIndex == 0) {
			if (itemIndex == 0)
				hub.push(new FriendCardScreen(200));
			else if (itemIndex == 1)
				hub.push(new SocialListScreen(100));
			else if (itemIndex == 2)
				hub.push(new SocialSettingsScreen(600));
		} else if (groupIndex == 1) {
			if (itemIndex == 0)
				hub.push(new RankListScreen(201));
			else if (itemIndex == 1)
				hub.push(new FriendCardScreen(800));
		} else if (groupIndex == 2) {
			if (itemIndex == 0)
				hub.push(new PlayerMenuScreen(300));
			else if (itemIndex == 1)
				hub.push(new StatusScreen(this));
			else if (itemIndex == 2) {
				hub.push(new PlayerMenuScreen(301));
			}
		} else if (groupIndex == 3) {
			if (itemIndex == 0)
				hub.push(new TaskScreen(501));
			else if (itemIndex == 1)
				hub.push(new TaskScreen(303));
			else if (itemIndex == 2)
				hub.push(new TaskScreen(304));
		} else if (groupIndex == 4) {
			if (itemIndex == 0)
				hub.push(new MessageBox(centeredRect(100,140),Resources.helpText));
			else if (itemIndex == 1)
				hub.push(new MessageBox(centeredRect(100,140),Resources.aboutText,true));
			else if (itemIndex == 2)
				hub.push(new Command2(206));
		}
	}

	/**
	 * Does nothing when the scene has no monster group with this id.
	 */
	public final void startMonsterBattle(int groupId) {
		if (mapInfo.getMonsterGroup(groupId) != null)
			hub.push(new BattleScreen(this,groupId));
	}

	public final void requestTrade(String partner) {
		hub.push(new TradeScreen(partner,700,true));
	}

	/**
	 * Accepts an incoming trade only when no blocking screen sits above this one. Otherwise it
	 * answers with a tradeReply of code 2 and the player's tile.
	 */
	public final void onTradeRequest(String sender) {
		if (!hasBlockingDialog()) {
			hub.push(new TradeScreen(sender,703,false));
		} else {
			getConnection().send(PacketFactory.tradeReply(2,
				player().getTile()[0],
				player().getTile()[1]));
		}
	}

	public final void requestCardExchange(String partner) {
		hub.push(new FriendCardScreen(partner,802,true));
	}

	/**
	 * Same pattern for card exchange, using the wider check and a friendReply of code 2.
	 */
	public final void onCardExchangeRequest(String sender) {
		if (!hasBlockingDialogWide()) {
			hub.push(new FriendCardScreen(sender,802,false));
		} else {
			getConnection().send(PacketFactory.friendReply(2));
		}
	}

	/**
	 * Walks the stack from the top down to just above stackBase. A trade screen, message box,
	 * transport dialog or voice chat screen there blocks. An exception counts as not blocked.
	 */
	private boolean hasBlockingDialog() {
		try {
			for (int i = hub.getScreenCount() - 1; i > this.stackBase; i--) {
				if (hub.screenAt(i) instanceof TradeScreen
						|| hub.screenAt(i) instanceof MessageBox
						|| hub.screenAt(i) instanceof TransportDialog
						|| hub.screenAt(i) instanceof VoiceChatScreen)
					return true;
			}
			// Garbage collection and a yield run only when the scan found nothing.
			System.gc();
			Thread.yield();
		} catch(Exception e){}
		return false;
	}

	/**
	 * Like hasBlockingDialog, except that type 801 and 802 screens always block, type 800 blocks
	 * only while Commands.friendMode is non-zero, and trade screens do not block.
	 */
	private boolean hasBlockingDialogWide() {
		try {
			for (int i = hub.getScreenCount() - 1; i > this.stackBase; i--) {
				if (   (hub.screenAt(i).type == 800 && Commands.friendMode != 0)
						|| hub.screenAt(i).type == 801
						|| hub.screenAt(i).type == 802
						|| hub.screenAt(i) instanceof MessageBox
						|| hub.screenAt(i) instanceof TransportDialog
						|| hub.screenAt(i) instanceof VoiceChatScreen)
					return true;
			}
			System.gc();
			Thread.yield();
			return false;
		} catch (Exception e){}
		return false;
	}

	/**
	 * Pushes a voice chat screen unless one of the hasBlockingScreen screens is above. In that
	 * case it answers with endCall code 3 and puts the hub back on the display.
	 */
	public final void sendMessage(String message) {
		if (!hasBlockingScreen()) {
			hub.push(new VoiceChatScreen(message,902));
		} else {
			getConnection().send(PacketFactory.endCall(message,3));
			SanJie.getDisplay().setCurrent(hub);
		}
	}

	/**
	 * Same test as hasBlockingDialogWide.
	 */
	public final boolean hasBlockingScreen() {
		try {
			for ( int i = hub.getScreenCount() - 1; i > this.stackBase; i--)
				if ( (hub.screenAt(i).type == 800 && Commands.friendMode != 0) ||
						hub.screenAt(i).type == 801 ||
						hub.screenAt(i).type == 802 ||
						hub.screenAt(i) instanceof MessageBox ||
						hub.screenAt(i) instanceof TransportDialog ||
						hub.screenAt(i) instanceof VoiceChatScreen)
					return true;
			System.gc();
			Thread.yield();
			return false;
		} catch (Exception e){}
		return false;
	}

	public final void startPlayerBattle(boolean isAmbush,String opponentName) {
		hub.push( new BattleScreen(this,isAmbush,opponentName));
	}

	/**
	 * Event type 1 is a step; type 2 only looks for something to talk to. On a step, the encounter
	 * counter drops toward 0, and a map trigger on the new tile returns before encounters and
	 * bubbles are checked.
	 */
	public final void onStepEvent(GameEvent event)
	{
		// 步行统计
		if ( event.type == 1 )
		{
			if ( Commands.encounterSteps > 0)
				Commands.encounterSteps--;

			if ( map.checkTrigger(playerObject.getTile()) )
				return;

			//随机遇敌
			if ( Commands.encounterSteps == 0 )
			{
				// The terrain cell under the player picks the encounter table, a flat list of
				// (group id, weight) pairs.
				int terrainKind = map.terrain.tiles.getCell(
					playerObject.getTile()[0],
					playerObject.getTile()[1]);

				if ( getMapInfo().getEncounters(terrainKind) != null )
				{
					// roll is 0 to 99, and the weights are consumed in order. Example: with
					// {7,30,9,50}, 0-29 fights group 7, 30-79 fights group 9, and 80-99 starts
					// nothing.
					int roll = Math.abs(random.nextInt()%100);

					int min = 0;
					for (int m = 0; m < getMapInfo().getEncounters(terrainKind).length; m += 2)
					{
						if ( roll >= min
						&&   roll < min + getMapInfo().getEncounters(terrainKind)[m+1] ) {
							startMonsterBattle(getMapInfo().getEncounters(terrainKind)[m]);
							return;
						}

						min += getMapInfo().getEncounters(terrainKind)[m+1];

					}
				}
			}
		}

		// Bubble search order: an adjacent NPC, an adjacent map member, then an NPC two tiles
		// ahead. For a step, the tile between must be inside the map and its flag must not be 1.
		if ( !talkPending )
		{
			if ((event.type == 1)
			    || (event.type == 2))//交谈
			{
				Npc target = null;
				if ((target = getFacingActor(1)) != null)
				{
					targetObject = target;
					showTalkBubble(1);
					return;
				}

				if (getFacingObject() != null)
				{
					showTalkBubble(2);
					return;
				}

				//是否可以交谈
				if (event.type == 1)
				{
					Position facing = getFacingTile();

					if ( map.isInside(facing.col,facing.row) == false )
						return;

					if ( map.getTileFlag(facing.col,facing.row) == 1 )
						return;
				}

				if ((target = getFacingActor(2)) != null)
				{
					targetObject = target;
					showTalkBubble(1);
					return;
				}
			}
		}
	}

	/**
	 * Tile next to the player in the facing direction; any other direction value gives the
	 * player's own tile.
	 */
	private Position getFacingTile()
	{
		int facingX = 0;
		int facingY = 0;

		// 朝向: 1-下 3-左 5-上 7-右
		switch (playerObject.motion.direction)
		{
			case 1:
				facingX = 0;
				facingY = 1;
				break;

			case 3:
				facingX = -1;
				facingY = 0;
				break;

			case 5:
				facingX = 0;
				facingY = -1;
				break;

			case 7:
				facingX = 1;
				facingY = 0;
				break;
		}

		facingX += playerObject.getTile()[0];
		facingY += playerObject.getTile()[1];

		return new Position(facingX,facingY);
	}

	/**
	 * Looks only at the first object listed on the adjacent tile, so a member behind another
	 * object there is not found.
	 */
	public final MapMember getFacingObject()
	{
		int facingX = 0;
		int facingY = 0;

		switch (playerObject.motion.direction)
		{
			case 1:
				facingX = 0;
				facingY = 1;
				break;

			case 3:
				facingX = -1;
				facingY = 0;
				break;

			case 5:
				facingX = 0;
				facingY = -1;
				break;

			case 7:
				facingX = 1;
				facingY = 0;
				break;
		}

		Vector vec;
		if ( (vec = map.objects.getObjectsAt(
			playerObject.getTile()[0] + facingX,
			playerObject.getTile()[1] + facingY)) != null
			    && vec.size() > 0 && vec.elementAt(0) instanceof MapMember)
		{
			return (MapMember)vec.elementAt(0);
		}

		return null;
	}

	/**
	 * 人物前X个人
	 */
	public final Npc getFacingActor(int range)
	{
		// Checks the tile range steps straight ahead, and only the first object on it. Example:
		// facing 7 from (4,6) with range 2 checks (6,6).
		int facingX = 0;
		int facingY = 0;

		switch (playerObject.motion.direction)
		{
			case 1:
				facingX = 0;
				facingY = range;
				break;

			case 3:
				facingX = -range;
				facingY = 0;
				break;

			case 5:
				facingX = 0;
				facingY = -range;
				break;

			case 7:
				facingX = range;
				facingY = 0;
				break;
		}

		Vector vec;
		if ( (vec = map.objects.getObjectsAt(
			playerObject.getTile()[0] + facingX,
			playerObject.getTile()[1] + facingY)) != null
			    && vec.size() > 0 && vec.elementAt(0) instanceof Npc)
		{
			return (Npc)vec.elementAt(0);
		}

		return null;
	}

	/**
	 * The bubble is as wide as the text plus 16 px. It goes above the player, or below when facing
	 * up (5), and is clamped only vertically to the hub.
	 */
	private void showTalkBubble(int type)
	{
		if ( type == 1 )
			talkPending = true;
		else
			examinePending = true;

		// Example: a 24-pixel label gives a 40-pixel bubble. Facing 1, it is centered on the
		// player with its top 30 pixels above the sprite's top.
		int w = Font.getDefaultFont().stringWidth("交谈") + 8 * 2;

		int x = 0,y = 0;

		switch (playerObject.motion.direction)
		{
			case 1:
				x = playerObject.getX()+playerObject.getWidth()/2-w/2;
				y = playerObject.getY()-2-28;
				break;

			case 3:
				x = playerObject.getX();
				y = playerObject.getY()-2-28;
				break;

			case 5:
				x = playerObject.getX()+playerObject.getWidth()/2-w/2;
				y = playerObject.getY()+playerObject.getHeight()+2;
				break;

			case 7:
				// Facing 7, the bubble's right edge lines up with the sprite's right edge; facing
				// 3, its left edge does.
				x = playerObject.getX()+playerObject.getWidth()-w;
				y = playerObject.getY()-2-28;
				break;
		}

		talkBubble = new Rect(x,y,w,28);

		if ( talkBubble.y + talkBubble.height > hub.getHeight() )
			talkBubble.y = hub.getHeight() - talkBubble.height;

		if ( talkBubble.y < 0 )
			talkBubble.y = 0;
	}

	/**
	 * Finishes the script line that opened another screen or started a load. The loader thread
	 * calls this after a successful scene load.
	 */
	public final void completePendingScript()
	{
		if ( pendingScript != null )
			pendingScript.done = true;
	}

	/**
	 * Drops the innermost if level. An emptied stack becomes null, which isIfTrue treats as
	 * running.
	 */
	private void popIfStack()
	{
		if ( ifStack != null )
		{
			if ( ifStack.length > 0 )
			{
				int[] dst = new int[ifStack.length-1];

				System.arraycopy(ifStack,0,dst,0,dst.length);

				ifStack = dst;
			}
			if ( ifStack.length == 0 ) ifStack = null;
		}
	}

	/**
	 * 当前IF是否运行
	 */
	private boolean isIfTrue()
	{
		// With no open if, every line runs.
		if ( ifStack == null )
			return true;

		if ( ifStack[ifStack.length-1] == 1 )
			return true;

		return false;
	}

	/**
	 * else toggles between 0 and 1. A -1 level stays skipped, so an else inside a skipped block
	 * never runs its branch.
	 */
	private void flipIfFlag()
	{
		if ( ifStack == null ) return;

		int old = ifStack[ifStack.length - 1];

		if ( old >= 0 )
			ifStack[ifStack.length - 1] = 1 - old;
	}

	/**
	 * Records the result of an if test; -1 levels keep their value.
	 */
	private void setIfFlag(boolean is)
	{
		if ( ifStack == null ) return;

		int old = ifStack[ifStack.length - 1];

		if ( old >= 0 )
			ifStack[ifStack.length - 1] = is ? 1:0;
	}

	/**
	 * A new level starts at 0, false until setIfFlag(true), or at -1 when pushed inside a skipped
	 * block.
	 */
	private void pushIfFlag(boolean is)
	{
		if ( ifStack == null )
		{
			ifStack = new int[1];
		}
		else
		{
			int[] newif = new int[ifStack.length+1];
			System.arraycopy(ifStack,0,newif,0,ifStack.length);
			ifStack = newif;
		}

		if ( !is )
			ifStack[ifStack.length-1] = -1;
	}

	private void resumeScriptQueue()
	{
		hub.scriptQueue.resume();
	}

	/**
	 * Runs one script line. Lines that finish at once set ev.done, and most also resume the queue.
	 * Lines that open a screen or start a load store ev in pendingScript and leave it unfinished.
	 */
	public final void runScriptLine(FightInfo ev)
	{
		hub.resetKeys();

		if ( ev.line == null )
		{
			ev.done = true;
			return;
		}

		// The command word is everything before the first space; for example, "if level > 10"
		// gives "if".
		String cmd = firstToken(ev.line);

		if ( cmd == null )
		{
			ev.done = true;
			return;
		}

		//script处理
		if( cmd.equals("endif") )
		{
			popIfStack();

			if ( ifStack == null )
				ifBlockActive = false;

			ev.done = true;
			resumeScriptQueue();
			return;
		}
		// Inside a false level, every line except endif, else and a nested if is dropped. Example:
		// with level 5, "if level > 10" leaves the top at 0 and the next lines are skipped. "else"
		// flips it to 1 so the lines after it run, and "endif" pops it and ends the block.
		if ( ifBlockActive )
		{
			if ( cmd.equals("else") )
			{
				flipIfFlag();
				ev.done = true;
				resumeScriptQueue();
				return;
			}

			if ( !isIfTrue() )
			{
				if ( cmd.equals("if") )
					pushIfFlag(false);

				ev.done = true;
				resumeScriptQueue();
				return;
			}
		}

		// if arguments are separated by spaces: a left name, an operator (=, <>, > or <), and a
		// right number. Missing parts leave the level false. sex supports only = and <>; packet
		// supports only "in", which is true when that item id is held.
		if( cmd.equals("if") )
		{
			ifBlockActive = true;
			pushIfFlag(true);

			String larg     = getArgSplit(ev.line,1,' ');
			String op       = getArgSplit(ev.line,2,' ');
			String rarg     = getArgSplit(ev.line,3,' ');

			if ( larg == null || op == null || rarg  == null )
			{
				ev.done = true;
				resumeScriptQueue();
			}
			else if (      larg.equals("sex") )
			{
				if ( op.equals("=") )
				{
					if ( playerObject.sex == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
					if ( playerObject.sex != Integer.parseInt(rarg) )
						setIfFlag(true);
			}
			else if ( larg.equals("tribe") )
			{
				if ( op.equals("=") )
				{
					if ( playerObject.tribe == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( playerObject.tribe != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( playerObject.tribe > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( playerObject.tribe < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("level") )
			{
				if ( op.equals("=") )
				{
					if ( playerObject.getLevel() == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( playerObject.getLevel() != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( playerObject.getLevel() > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( playerObject.getLevel() < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("gold") )	// 资金
			{
				if ( op.equals("=") )
				{
					if ( playerObject.getGold() == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( playerObject.getGold() != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( playerObject.getGold() > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( playerObject.getGold() < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("crime") )	// 杀气
			{
				if ( op.equals("=") )
				{
					if ( playerObject.getCrime() == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( playerObject.getCrime() != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( playerObject.getCrime() > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( playerObject.getCrime() < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("result") )
			{
				if ( op.equals("=") )
				{
					if ( Commands.scriptResult == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( Commands.scriptResult != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( Commands.scriptResult > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( Commands.scriptResult < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( startsWith(larg, "temp") )
			{
				// The digits after the prefix are the index; for example, temp3 reads
				// Commands.tempVars[3].
				int index = Integer.parseInt(larg.substring(4));

				if      ( op.equals("=") )
				{
					if ( Commands.tempVars[index] == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( Commands.tempVars[index] != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( Commands.tempVars[index] > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( Commands.tempVars[index] < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( startsWith(larg, "rmstemp") )
			{
				// For example, rmstemp12 reads Commands.rmsTempVars[12].
				int index = Integer.parseInt(larg.substring(7));

				if      ( op.equals("=") )
				{
					if ( Commands.rmsTempVars[index] == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( Commands.rmsTempVars[index] != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( Commands.rmsTempVars[index] > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( Commands.rmsTempVars[index] < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("hp") )	// 气血
			{
				if ( op.equals("=") )
				{
					if ( playerObject.getHp() == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( playerObject.getHp() != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( playerObject.getHp() > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( playerObject.getHp() < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("mp") )	// 念力
			{
				if ( op.equals("=") )
				{
					if ( playerObject.getMp() == Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<>") )
				{
					if ( playerObject.getMp() != Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals(">") )
				{
					if ( playerObject.getMp() > Integer.parseInt(rarg) )
						setIfFlag(true);
				}
				else if ( op.equals("<") )
				{
					if ( playerObject.getMp() < Integer.parseInt(rarg) )
						setIfFlag(true);
				}
			}
			else if ( larg.equals("packet") && op.equals("in") )
			{
				int cardId = Integer.parseInt(rarg);

				if      ( player().indexOfItem( cardId ) != -1 )
					setIfFlag(true);
			}

			ev.done = true;
			resumeScriptQueue();
			return;
		}

		// transfer map,scene[,col,row]. A different map or scene starts a full load and waits.
		// Otherwise the player is moved within the current scene and the view is recentered.
		if ( cmd.equals("transfer") ) {
			targetObject = null;

			examinePending = false;
			talkPending = false;

			String mapid    = getArg(ev.line,1);
			String subid    = getArg(ev.line,2);
			String col      = getArg(ev.line,3);
			String row      = getArg(ev.line,4);

			// Example: on map 2 scene 201, "transfer 2,201,14,9" moves the player to (14,9) at
			// once, while "transfer 3,301" loads map 3 with the player on the entry tile.
			if ( (mapid != null) && (subid != null)
			&& !mapid.equals("")
			 &&   !subid.equals("")
			 && ((Integer.parseInt(mapid) != mapInfo.mapId)
			    || (Integer.parseInt(subid) != mapInfo.mapSubId))
			    ) {
				this.pendingScript = ev;

				mapId       = Integer.parseInt(mapid);     // 目的地图
				sceneId     = Integer.parseInt(subid);

				if ( (col      != null)&&
				(row      != null) ){
					lastCol   = Integer.parseInt(col);    // 目的地图出口col,row
					lastRow   = Integer.parseInt(row);
				}else{
					lastCol   = -1;                       // 目的地图出口col,row
					lastRow   = -1;
				}

				// Same routing as setupScreen: map 1 and maps 10 and above go through the download
				// screen.
				if ( (mapId >= 10) || (mapId == 1) ) {
					player().motion.moving = false;
					player().motion.stop();

					hub.push(new ArchiveDownloadScreen(mapId,sceneId,lastCol,lastRow));
				}
				else
					loadSceneAsync();

				hub.resetKeys();
				return;
			}

			// Removing and placing again updates the object grid. Without col and row, the scene's
			// entry tile is used.
			map.objects.remove(playerObject);

			if ( (col !=null)&&
			(!col.equals(""))&&
			(row != null) &&
			(!row.equals("")) )
				map.objects.place(playerObject,Integer.parseInt(col),Integer.parseInt(row));
			else
				map.objects.place(playerObject,mapInfo.entryCol,mapInfo.entryRow);

			map.centerOn(
				playerObject.getX() + playerObject.getWidth() / 2,
				playerObject.getY() + playerObject.getHeight() / 2);

			ev.done = true;

			hub.resetKeys();
			return;
		}

		// Removes the current NPC from the map and ends the conversation; the queue is not resumed
		// here.
		if( cmd.equals("dispear") )
		{
			map.objects.remove(targetObject);
			ev.done = true;

			targetObject = null;

			examinePending = false;
			talkPending   = false;
			return;
		}

		// The result value is reset to 0 before the battle is pushed, and the line waits in
		// pendingScript.
		if(cmd.equals("fight")) {
			Commands.scriptResult = 0;

			String groupId = getArg(ev.line,1);

			if ( groupId == null ) {
				ev.done = true;
				resumeScriptQueue();
				return;
			}

			this.pendingScript = ev;
			startMonsterBattle(Integer.parseInt(groupId));
			return;
		}

		if(cmd.equals("npc_move"))  {
			// npc_move 100,200
			map.objects.remove(targetObject);

			String col = getArg(ev.line,1);
			String row = getArg(ev.line,2);
			if ((col != null) && (row != null)
				&& !col.equals("") && !row.equals(""))
				map.objects.place(targetObject,Integer.parseInt(col),Integer.parseInt(row));
			else
				map.objects.place(targetObject,mapInfo.entryCol,mapInfo.entryRow);

			targetObject = null;
			examinePending = false;
			talkPending   = false;

			ev.done = true;
			return;
		}

		if ( cmd.equals("echo") )
		{
			// Everything after the command word becomes the message, shown under the current NPC's
			// name.
			this.pendingScript = ev;

			String msg = ev.line;
			msg = msg.substring("echo".length()).trim();

			hub.push(new MessageBox(this,targetObject.name,msg));
			return;
		}

		if ( cmd.equals("wait_response") )
		{
			// The code is the first comma field. The dialog text is the whole remainder after the
			// command word, code included.
			String code = getArg(ev.line,1);

			this.pendingScript = ev;

			String text = ev.line;
			text = text.substring("wait_response".length()).trim();
			hub.push(new TransportDialog(this,text,code));
			return;
		}

		if ( cmd.equals("trans_list") )
		{
			this.pendingScript = ev;
			hub.push(new TransportDialog(this));
			return;
		}

		if ( cmd.equals("transport") )
		{
			this.pendingScript = ev;

			int targetMap = Integer.parseInt(getArg(ev.line,1));
			int targetScene = Integer.parseInt(getArg(ev.line,2));

			hub.push(new TransportDialog(this,targetMap,targetScene));
			return;
		}

		if ( cmd.equals("open_storage") )
		{
			this.pendingScript = ev;
			hub.push(new WarehouseScene());
			return;
		}

		if ( cmd.equals("compound") )
		{
			this.pendingScript = ev;
			hub.push(new CompoundScreen(307));
			return;
		}

		if ( cmd.equals("trade") )
		{
			this.pendingScript = ev;
			hub.push(new NpcTradeScreen(targetObject.id));
			return;
		}

		// set temp<n>, rmstemp<n> or result, followed by a value. The value may be ++ or --,
		// otherwise a number; for example, "set temp2,++" raises tempVars[2] by 1. rmstemp changes
		// are also sent to the server.
		if ( cmd.equals("set") )
		{
			String larg     = getArg(ev.line,1);
			String rarg     = getArg(ev.line,2);

			if ( larg == null || rarg  == null )
			{
				ev.done = true;
				resumeScriptQueue();
				return;
			}

			if ( startsWith(larg, "temp") )
			{
				int index = Integer.parseInt(larg.substring(4));

				if      ( rarg.equals("++") )
					Commands.tempVars[index]++;
				else if ( rarg.equals("--") )
					Commands.tempVars[index]--;
				else
					Commands.tempVars[index] = Integer.parseInt(rarg);
			}
			else if ( startsWith(larg, "rmstemp") )
			{
				int index = Integer.parseInt(larg.substring(7));

				if      ( rarg.equals("++") )
					Commands.rmsTempVars[index]++;
				else if ( rarg.equals("--") )
					Commands.rmsTempVars[index]--;
				else
					Commands.rmsTempVars[index] = Integer.parseInt(rarg);

				// 通知服务器
				getConnection().send(PacketFactory.setRmsTemp(index, Commands.rmsTempVars[index]));
			}
			else if ( larg.equals("result") )
			{
				Commands.scriptResult = Integer.parseInt(rarg);
			}

			ev.done = true;
			resumeScriptQueue();
			return;
		}

		// The other three fields go out as -1, the same value change sends for fields it leaves
		// alone.
		if ( cmd.equals("recover") )
		{
			playerObject.setHp(playerObject.getMaxHp());
			playerObject.setMp(playerObject.getMaxMp());

			// 通知服务器
			getConnection().send(PacketFactory.updateStats(playerObject.getHp(), playerObject.getMp(), -1, -1, -1));

			ev.done = true;
			resumeScriptQueue();
			return;
		}

		// change hp,mp,gold,exp,crime adds signed deltas; empty fields are skipped and sent as -1.
		// HP is kept between 1 and max HP, and MP between 0 and max MP. Example: HP 50 of 80 with
		// "change -60" ends at 1.
		if ( cmd.equals("change") )
		{
			String hp  = getArg(ev.line,1);
			String mp  = getArg(ev.line,2);
			String gold= getArg(ev.line,3);
			String exp = getArg(ev.line,4);
			String crime= getArg(ev.line,5);	// 杀气

			int ihp  = -1;
			int imp  = -1;
			int igold= -1;
			int iexp = -1;
			int icrime= -1;

			if ( hp    != null && !hp.trim().equals("") )
			{
				playerObject.setHp( playerObject.getHp() + Integer.parseInt( hp ) );
				playerObject.setHp( Math.max(1,playerObject.getHp()) );
				playerObject.setHp( Math.min(playerObject.getMaxHp()  ,playerObject.getHp()) );
				ihp = playerObject.getHp();
			}

			if ( mp    != null && !mp.trim().equals("") )
			{
				playerObject.setMp( playerObject.getMp() + Integer.parseInt( mp ) );
				playerObject.setMp( Math.max( 0,playerObject.getMp()) );
				playerObject.setMp( Math.min( playerObject.getMaxMp()  ,playerObject.getMp()) );
				imp = playerObject.getMp();
			}

			if ( gold  != null && !gold.trim().equals("") )
			{
				playerObject.setGold( playerObject.getGold() + Integer.parseInt( gold ) );
				playerObject.setGold( Math.max( 0,playerObject.getGold()) )   ;
				igold = playerObject.getGold();
			}

			if ( exp   != null && !exp.trim().equals("") )
			{
				playerObject.setExp( playerObject.getExp() + Integer.parseInt( exp ) );
				playerObject.setExp( Math.max( 0,playerObject.getExp()) );
				// Exp is capped at getLevelUpExp(). Gold and crime have only a floor of 0.
				playerObject.setExp( Math.min( playerObject.getLevelUpExp()  ,playerObject.getExp()) );
				iexp = playerObject.getExp();
			}

			if ( crime  != null && !crime.trim().equals("") )
			{
				playerObject.setCrime( playerObject.getCrime() + Integer.parseInt( crime ) );
				playerObject.setCrime( Math.max( 0,playerObject.getCrime()) );
				icrime = playerObject.getCrime();
			}

			// 通知服务器
			getConnection().send(
				PacketFactory.updateStats(
					ihp ,imp,igold,iexp,icrime
				));

			ev.done = true;
			resumeScriptQueue();
			return;
		}

		if ( cmd.equals("choice") )
		{
			// The line waits while the message box is shown; code is parsed from the first comma
			// field.
			this.pendingScript = ev;

			int      code = Integer.parseInt(getArg(ev.line,1));
			String   label  = getArg(ev.line,2);
			// Text after the second argument and its separator. "choice 5,Yes,Go there" gives code
			// 5, label "Yes" and text "Go there".
			String   text  = ev.line.substring(ev.line.indexOf(label)+label.length()+1).trim();

			hub.push(new MessageBox(this,text,label,code));
			return;
		}

		// Any other command, including an empty one, finishes without effect and without resuming
		// the queue.
		ev.done = true;
	}
	/**
	 * Returns false when either string is null or key is longer than str.
	 */
	public final boolean startsWith(String str,String key)
	{
		if ( (str == null) || (key == null) ) return false;
		if ( key.length() > str.length()  ) return false;

		if ( str.substring(0,key.length()).equals(key) )
			return true;

		return false;
	}

	/**
	 * Copies characters up to the first space. A line without spaces is returned whole, and an
	 * empty line gives an empty string.
	 */
	private String firstToken(String str)
	{
		String token = "";

		for (int i = 0; i < str.length(); i++)
		{
			if ( str.charAt(i) == ' ' )break;
			token += str.charAt(i);
		}

		return token;
	}

	/**
	 * Comma-separated argument p, counting from 1, after the command word.
	 */
	private String getArg(String str,int p) {
		return getArgSplit(str, p, ',');
	}

	/**
	 * Needs at least two space-separated pieces. It then splits everything after the command word
	 * and its space by separator, and returns field p (counting from 1), or null when there are
	 * fewer fields. Example: "transfer 3,301,5,7" with p 2 and ',' gives "301".
	 */
	private String getArgSplit(String str, int p, char separator) {
		String[] args;

		if ( ( args = ByteReader.split(str,' ') ) == null
				|| args.length <= 1  )
			return null;

		String[] fields;

		String rest = str.substring(args[0].length()+1);
		if ( (fields = ByteReader.split(rest,separator)) == null
				|| p > fields.length )
			return null;

		return fields[p-1];
	}

	/**
	 * Loaded each time the menu opens and dropped when it finishes closing. With unread messages,
	 * group 3 is preselected.
	 */
	private void loadMenuImages()
	{
		menuBackground = ImageLoader.loadImage("/ui/menu.png");
		menuTitleBackground = ImageLoader.loadImage("/ui/tmenu.png");

		menuSelectionImage = ImageLoader.loadImage("/ui/sel.png");

		if ( SlotList.getInstance().hasUnread() )
			menuIndex = 3;
	}

	/**
	 * Called once the closing animation has finished.
	 */
	private void unloadMenuImages()
	{
		menuBackground        = null;
		menuTitleBackground   = null;
		menuSelectionImage    = null;
	}

	/**
	 * Record layout: total length (2) at 0, level (1) at 2, HP (2) at 3, MP (2) at 5, crime (2) at
	 * 7, nickname length (2) at 9, then nickname. At headerLength follow slot[0] of the lowest slot id
	 * (4), exp (4) and slot count (2). Then one 10-byte entry per slot: slot id (4), slot[1] (2),
	 * slot[2] (4).
	 */
	public final void saveRmsResult()
	{
		try {
			byte[] nick = null;

			try {
				nick = player().name.getBytes("UTF-8");
			} catch (Exception e) {}

			int nickLength = 0;
			if ( nick != null )
				nickLength = nick.length;

			// 头部: 长度(2) 等级(1) 气血(2) 念力(2) 杀气(2) 昵称长度(2) 昵称
			int headerLength = 11 + nickLength;

			// Locked for the whole copy, so the size and the entries are read under one lock.
			// Example: a 6-byte nickname gives headerLength 17; with two slots the record is 17 +
			// 10 + 20 = 47 bytes, and the slot entries start at 27.
			synchronized (getSlotTable()) {
				int count;
				if ( (count = getSlotTable().size()) > 0 ) {
					byte[] content = new byte[
						headerLength +
						4+4+2 + count * (4+4+2)
						];

					Integer lowestBattleId = null;
					int number = 0;
					// Entries follow the enumeration order and are not sorted; the lowest slot id
					// is tracked separately for the header field.
					Enumeration elem = getSlotTable().keys();
					while ( elem.hasMoreElements() )
					{
						Integer battleId = (Integer)elem.nextElement();
						int[] slot = (int[])getSlotTable().get(battleId);

						byte[] battleIdBytes    = ByteReader.intToBytes(battleId.intValue());
						byte[] monsterIdBytes    = ByteReader.shortToBytes(slot[1]);
						byte[] expChangeBytes    = ByteReader.intToBytes(slot[2]);

						System.arraycopy(battleIdBytes,0,content,headerLength+4+4+2+number * (4+4+2)    ,battleIdBytes.length);
						System.arraycopy(monsterIdBytes,0,content,headerLength+4+4+2+number * (4+4+2)+4  ,monsterIdBytes.length);
						System.arraycopy(expChangeBytes,0,content,headerLength+4+4+2+number * (4+4+2)+6,expChangeBytes.length);

						number++;

						if ( (lowestBattleId == null) || (battleId.intValue() < lowestBattleId.intValue()) )
							lowestBattleId = battleId;
					}

					byte[] len = ByteReader.shortToBytes(
							headerLength +
							4+4+2 + count * (4+4+2)
							);

					System.arraycopy(len,0,content,0,len.length);

					// Level is stored in one byte, so only its low 8 bits are kept.
					content[2] = (byte)(player().getLevel());

					byte[] hp = ByteReader.shortToBytes(player().getHp());
					System.arraycopy(hp,0,content,3,hp.length);

					byte[] mp    = ByteReader.shortToBytes(player().getMp());
					System.arraycopy(mp,0,content,5,mp.length);

					byte[] crime    = ByteReader.shortToBytes(player().getCrime());
					System.arraycopy(crime,0,content,7,crime.length);

					byte[] nickLengthBytes    = ByteReader.shortToBytes(nickLength);
					System.arraycopy(nickLengthBytes,0,content,9,nickLengthBytes.length);

					if ( nickLength > 0 && nick != null )
						System.arraycopy(nick,0,content,11,nick.length);

					byte[] initialHpBytes    = ByteReader.intToBytes(((int[])getSlotTable().get(lowestBattleId))[0]);
					System.arraycopy(initialHpBytes,0,content,headerLength,initialHpBytes.length);

					byte[] exp  = ByteReader.intToBytes(player().getExp());
					System.arraycopy(exp,0,content,headerLength+4,exp.length);

					len  = ByteReader.shortToBytes(count);
					System.arraycopy(len,0,content,headerLength+8,len.length);

					// Records shorter than 1000 bytes are zero-padded to 1000; an empty table also
					// writes 1000 zero bytes.
					if ( content.length < 1000 ) {
						byte[] record  = new byte[1000];
						System.arraycopy(content,0,record,0,content.length);

						getRmsStore().putBytes("RmsResult",record);
					}
					else
						getRmsStore().putBytes("RmsResult",content);
				}
				else
				{
					getRmsStore().putBytes("RmsResult",new byte[1000]);
				}
			}
		} catch(Exception e) {
			// Any exception is printed, and the remaining writes are skipped.
			e.printStackTrace();
		}
	}

	/**
	 * Releases menu images, chat rooms, queued scroll lines and scene data. It saves the position
	 * and the result record before clearing the slot table and script queue, so both are written
	 * while the player, map info and slot table still hold their values.
	 */
	public final void onHide()
	{
		menuBackground        = null;
		menuTitleBackground   = null;
		menuSelectionImage    = null;

		submenuList = null;

		targetObject = null;
		examinedMember = null;

		lastRoundCards.removeAllElements();
		lastRoundCards = null;

		scrollQueue.removeAllElements();

		chatRoom = null;
		publicRoom = null;

		// The stored map id is written as 0 first and the scene id last. If reading the tile
		// throws part way, the id stays 0, and setupScreen ignores the stored col/row because it
		// requires a non-zero id.
		if ( mapLoaded )
		{
			try
			{
				getRmsStore().putInt("RmsLastMapID"   ,0);
				getRmsStore().putInt("RmsLastCol"     ,player().getTile()[0]);
				getRmsStore().putInt("RmsLastMapRow"  ,player().getTile()[1]);
				getRmsStore().putInt("RmsLastMapID"   ,getMapInfo().mapSubId);
			}
			catch (Exception e)
			{
				getRmsStore().putInt("RmsLastMapID"   ,0);
				getRmsStore().putInt("RmsLastCol"     ,-1);
				getRmsStore().putInt("RmsLastMapRow"  ,-1);
			}
		}

		saveRmsResult();

		// Cleared only after saveRmsResult has read it.
		getSlotTable().clear();

		hub.scriptQueue.clear();

		SanJie.instance.releaseCache();

		getMapInfo().clear();
		getArchiveIndex().clear();
		map.release();
	}


	/**
	 * Starts the next queued line only when none is scrolling. The line starts at the title box's
	 * left edge, because the clip hides everything to the right of it.
	 */
	public final void nextScrollText()
	{
		if ( scrollText == null )
		{
			String[] item = pollScrollText();

			if ( item != null )
			{
				scrollText = item[0];
				scrollColor = Integer.parseInt(item[1]);

				scrollX = Commands.titleRect.x;
				return;
			}

			scrollText = null;
			scrollColor = 0xffffffff;
		}
	}

	/**
	 * One pixel per frame plus one for every five queued lines, capped at 5: 0-4 queued gives 1,
	 * 12 gives 3, and 20 or more gives 5.
	 */
	private int getScrollSpeed()
	{
		int speed = 1 + getQueuedCount()/5;
		if ( speed < 1  ) speed = 1;
		if ( speed > 5 ) speed = 5;
		return speed;
	}

	/**
	 * The color is converted by ChatRoom.toColor and stored as a decimal string, which
	 * nextScrollText parses back. At 100 queued lines the oldest is dropped first.
	 */
	private void queueScrollText(String text,int color)
	{
		String[] item = new String[2];
		item[0] = text;
		item[1] = String.valueOf(ChatRoom.toColor(color));

		synchronized (scrollQueue)
		{
			if ( scrollQueue.size() >= 100 )
				scrollQueue.removeElementAt(0);

			scrollQueue.addElement(item);
		}
	}

	/**
	 * Removes and returns the oldest pair, or null when the queue is empty.
	 */
	private String[] pollScrollText()
	{
		synchronized (scrollQueue)
		{
			if ( scrollQueue.size() > 0 )
			{
				String[] word = (String[])(scrollQueue.elementAt(0));
				scrollQueue.removeElementAt(0);

				return word;
			}
		}

		return null;
	}

	private int getQueuedCount()
	{
		return scrollQueue.size();
	}

	public final void handleMessage(ResourceTable data)
	{
		// Field 1 holds the message type; types without a case are ignored.
		int cmd = data.readInt(1);

		switch ( cmd )
		{
			case 552:	// 场景传送
			{
				// A scene transfer first closes every screen above this one and puts the hub back
				// on the display.
				try {
					SanJie.getDisplay().setCurrent(hub);

					for ( int i = hub.getScreenCount() - 1; i > stackBase; i--)
					{
						if ( hub.screenAt(i) != null )
							hub.closeScreen(i,false);
					}
					System.gc();
					Thread.yield();
				} catch (Exception e) {}

				int mid  = data.readInt(79);
				int sid  = data.readInt(30);

				int col  = data.readInt(86);
				int row  = data.readInt(87);

				// The move is queued as a transfer script line, with zero ids written as empty
				// fields. Example: mid 0, sid 0, col 5, row 7 gives "transfer ,,5,7".
				Request req = new Request(Resources.nextId());

				req.addLine(
					new StringBuffer()
					.append("transfer ")
					.append(mid == 0 ? "" : String.valueOf(mid)).append(",")
					.append(sid == 0 ? "" : String.valueOf(sid)).append(",")
					.append(col).append(",")
					.append(row).toString());

				hub.scriptQueue.post(req);
				break;
			}
			// Held until update shows the popup and applies the values.
			case 1004:	//升级
				levelUpStats = new int[7];
				levelUpStats[0] = data.readInt(7);
				levelUpStats[1] = data.readInt(16);
				levelUpStats[2] = data.readInt(17);
				levelUpStats[3] = data.readInt(13);
				levelUpStats[4] = data.readInt(14);
				levelUpStats[5] = data.readInt(15);
				levelUpStats[6] = data.readInt(22);	//升级经验
				break;

			// Words go to the open room, or to the public room while no room is shown.
			case 2006:// --- 聊天室新单词 ---
			{
				String token = data.readString(154);
				int color  = data.readInt(156);
				int status = data.readInt(157);

				if ( inChatRoom )
				{
					chatRoom.addWord(token,color);
					chatRoom.status = status;
				}
				else
				{
					publicRoom.addWord(token,color);
					publicRoom.status = status;
				}
			}
			break;

			// Replaces the word list of the room chosen the same way as for a new word.
			case 2008:// --- 聊天室重置 ---
			{
				String[]  words = data.readStringArray(23);
				int       status    = data.readInt(157);

				if ( inChatRoom )
				{
					chatRoom.setWords(words);
					chatRoom.status = status;
				}
				else
				{
					publicRoom.setWords(words);
					publicRoom.status = status;
				}
			}
			break;

			// Queued, then started at once if nothing is scrolling.
			case 2011:// --- 滚动信息 ---
			{
				String msg   = data.readString(203);
				int    color = data.readInt(204);
				queueScrollText(msg,color);
				nextScrollText();
			}
			break;
		}
	}

	/**
	 * Hides the menu below the screen, sets 24-pixel menu cells, creates the submenu highlight and
	 * seeds the random generator. Its progress values 2 and 3 come before the loader's 5.
	 */
	public final void initScene()
	{
		if ( !initialized )
		{
			menuY       = hub.getHeight();//菜单Y
			menuX       = 3;
			menuStep    = 24;
			menuWidth   = 24;
			menuState   = 0;

			Commands.progress = 2;

			initSubmenu();//子菜单

			Commands.progress = 3;

			random = new Random(System.currentTimeMillis());

			initialized = true;
		}
	}

	// Get Set
	public static final void resetLoading(GameMapScreen obj) {
		// These static accessors are used by the loader thread in loadSceneAsync to read and write
		// this screen's fields.
		obj.beginLoading();
	}
	public static final int getMapId(GameMapScreen obj) {
		return obj.mapId;
	}
	public static final int setMapId(GameMapScreen obj,int mapId) {
		return obj.mapId = mapId;
	}
	public static final int setMapSubId(GameMapScreen obj,int subId) {
		return obj.sceneId = subId;
	}
	public static final int getMapSubId(GameMapScreen obj) {
		return obj.sceneId;
	}
	public static final boolean setMapLoaded(GameMapScreen obj,boolean mapLoaded) {
		return obj.mapLoaded = mapLoaded;
	}
	public static final ArchiveStore getMapInfo(GameMapScreen obj) {
		return obj.mapInfo;
	}
	public static final ArchiveIndex getTileIndex(GameMapScreen obj) {
		return obj.tileIndex;
	}
	public static final LoadingView getMap(GameMapScreen obj) {
		return obj.map;
	}
	public static final PlayerData getPlayer(GameMapScreen obj) {
		return obj.playerObject;
	}
	public static final int getLastCol(GameMapScreen obj) {
		return obj.lastCol;
	}
	public static final int getLastRow(GameMapScreen obj) {
		return obj.lastRow;
	}
	public static final boolean isMapLoaded(GameMapScreen obj) {
		return obj.mapLoaded;
	}
	public static final GameScreen2 getCanvas(GameMapScreen obj) {
		// Returns the hub, whose width is used to place the title box.
		return obj.hub;
	}
}
