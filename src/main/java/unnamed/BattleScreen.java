package unnamed;

import java.util.Hashtable;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// \u6218\u6597\u753b\u9762
public final class BattleScreen extends GameScreen {

	/**
	 * Public; loaded in loadImages and cleared in onHide.
	 */
	public Image shadowImage = null;
	/**
	 * Built by the loader thread from grid with 24-pixel tiles of fightbg.png; paint draws it only
	 * once introStep passes 2.
	 */
	public TileMap background = null;

	private Image fmenuImage = null; // fmenu.png
	private Image selImage = null; // sel.png
	private Image tmenuImage = null; // tmenu.png

	private GameMapScreen mainCanvas = null;
	private Image auraImage; // e99.png
	private PlayerData playerStats = null;
	private EnemyStats enemyStats = null;

	public PlayerFighter playerFighter = null;
	public EnemyFighter enemyFighter = null;

	/**
	 * The action bar's three items start at menuX and sit menuSpacing apart, so they fall at x 20,
	 * 50 and 80; the loader thread sets menuWidth to 24, and it is each item's clip width.
	 */
	private int menuY = 120, menuX = 20, menuSpacing = 30, menuWidth; // 菜单Y坐标、X坐标、间隔、宽度
	private int animFrame = 0; // \u52a8\u753b\u5e27\u7d22\u5f15
	private int menuIndex = 0; // \u83dc\u5355\u7d22\u5f15
	private int frameCounter = 0;
	private CardMenu cardMenu = null; // \u5361\u7247\u83dc\u5355
	private int gridWidth = 8;
	private int gridHeight = 9; // \u7f51\u683c\u5bbd\u5ea6\u3001\u9ad8\u5ea6
	/**
	 * Tile indices for the background, filled by the loader thread and set to null once the
	 * TileMap holds them.
	 */
	private int[][] grid = new int[gridHeight][gridWidth]; // \u52a8\u6001\u5730\u56fe\u6570\u636e
	/**
	 * Frames of the intro circle drawn so far; paint stops growing the circle at 5.
	 */
	private int drawStep = 0;
	/**
	 * Set to -2 once message 1555 or 1556 ends a head-to-head battle; getCurrentActor and
	 * getOpponentActor return null for any phase other than 1 and 2.
	 */
	private int turnPhase = -1; // 回合阶段: -1等待对手, 0选择行动, 1先手行动, 2后手行动
	private Actor firstActor = null; // act1
	private Actor secondActor = null; // act2
	private int cardIndex = 0; // 使用卡片索引
	/**
	 * update plays the next queued action only while this is 0; apart from resetTurn zeroing it,
	 * nothing in this class changes it.
	 */
	public int actionDelay = 0; // \u8ba1\u65f6\u5668
	/**
	 * Hit amount for the action being played, -1 when the card or action deals no hit; update sets
	 * it right after applying each action.
	 */
	public int pendingDamage = 0;
	public Actor winner = null; // \u6218\u6597\u80dc\u8d1f\u5224\u5b9a
	/**
	 * -1 before a winner is known, then 5 down to 0 over five updates, then -2 once the result
	 * dialog is built, so the result is handled once.
	 */
	private int countdown = -1; // \u5012\u8ba1\u65f6\u663e\u793a\u80dc\u8d1f
	/**
	 * Frames left for the stunned message; while it is above 0 the action bar is hidden, and in
	 * battleMode 1 update counts it down and then plays the round.
	 */
	private int pendingWait = 0;
	private Rect messageRect = null; // \u4f60\u5468\u8eab\u9ebb\u6728\u52a8\u5f39\u4e0d\u5f97
	private boolean doubleExp = false;
	private Hashtable imageCache = new Hashtable();
	private String popupText = null;
	private int popupTimer = 0;
	private Rect popupRect = new Rect();
	private Image extraIconImage = null; // extra.png
	/**
	 * Cumulative pixel rows in extra.png; status icon i spans rows iconOffsets[i-1] up to
	 * iconOffsets[i].
	 */
	private int[] iconOffsets = BattleLayout.extraIconOffsets;
	public Image auraSprite = null; // aura.png
	private Image signImage = null; // sign.png
	/**
	 * Seeded with the clock; drives randomInt, the element bonus and the monster-battle flee roll,
	 * while the stun, poison and pierce rolls use mainCanvas.random.
	 */
	public Random random = new Random(System.currentTimeMillis());
	private NumberFont numberFont = null; // num.png
	private int barWidth;
	/**
	 * Working copy of the player's mana while cards are queued: set from the fighter before the
	 * card menu opens and moved by adjustMana, which keeps it between 0 and max MP. The fighter's
	 * own mana changes only when a card actually plays.
	 */
	private int mana = 0;
	/**
	 * True while the queue holds a card that isAttackCard accepts; handleEvent refuses a second
	 * one.
	 */
	private boolean hasAttackCard = false; // "\u4e00\u56de\u5408\u53ea\u80fd\u4f7f\u7528\u4e00\u79cd\u653b\u51fb\u578b\u52a8\u4f5c"
	/**
	 * Bare hand: cardId 254 in slot 101 with flags 0, so it plays as a plain strike; quick attack
	 * falls back to it.
	 */
	private Card defaultCard = null; // Card 254 空手搏击
	private String emptyHandText = "空手搏击"; // \u7a7a\u624b\u640f\u51fb
	/**
	 * cardId 255 in slot 102 with flag 128; flee queues it alone. Its slot of 100 or more makes a
	 * monster battle roll for success instead of succeeding outright.
	 */
	private Card escapeCard = null; // Card 255 \u9003\u8dd1
	private int resultTimer = 0;
	/**
	 * applyResult reports only while this is 65535. Message 1001 for this battleId can replace it,
	 * and then the win dialog's event reports the result and opens the drop screen instead.
	 */
	private int resultCode = 65535;
	private int gold = 0;
	/**
	 * Seconds left to choose; paint recomputes it from turnStartTime as 30 minus the whole seconds
	 * elapsed.
	 */
	private int timeLeft = 0;
	private long turnStartTime = 0;
	public NumberFont timerFont = null; // fontr.png
	private int introStep = 0;
	private boolean menuOpen = false;
	private Rect menuRect = null;
	private String menuHint = ""; // \u65e0\u6cd5\u4f7f\u7528 / \u8017\u8d39\u5ff5\u529b:

	private boolean cardsDirty = false;
	public int shakeX = 0;
	public int shakeY = 0;
	private Image orderIcon = null; // order.png
	private int expGain;
	private int expLoss;
	private boolean fleeSuccess = false; // flee
	/**
	 * The crime value after a monster win lowered it, else -1; it is sent with the battle result.
	 */
	private int updatedCrime = -1;
	public int battleMode; // 1怪物战斗 2玩家对战
	private boolean isAmbush = false;
	private String opponentName = null;
	private String waitText = "等待对手回应...";
	/**
	 * Frames the start banner stays up after message 1554; while it is above 0 neither the timer
	 * nor the action bar is drawn.
	 */
	private int bannerTimer;
	private int opponentRace = -1;
	private Hashtable cardMap = new Hashtable();

	private boolean waitingOpponent = false;
	private int round = 1;
	/**
	 * From message 1558: 0 while the battle goes on, 1 when the player won, and any other positive
	 * value when the opponent won.
	 */
	private int outcome = 0;
	private int rewardCardId = 0;
	private Card rewardCard = null;
	private String rewardText = null;
	/**
	 * Static sprite shown while a head-to-head battle waits to start; messages 1554, 1555 and 1556
	 * remove it.
	 */
	private static PendingBattle pendingBattle = null;
	private boolean battleStarted = false;
	public int battleId;
	private int monsterId;
	private String[] menuLabels = { "\u5feb\u653b", "\u5361\u7247", "\u9003\u8dd1" };
	private boolean firePressed = false;
	private boolean escaped = false;
	/**
	 * Lowest HP applyResult may save; message 1558 sets it when a head-to-head battle ends.
	 */
	private int minHp = 1;

	private int playerOffsetX = 0;
	private int enemyOffsetX = 0;
	private int timerOffsetX = 0;
	private int startExp = 0;
	/**
	 * Drawn in insertion order by renderSprites; addSprite skips duplicates.
	 */
	private Vector sprites = new Vector();
	/**
	 * An Event kept for the next handleInput call, which clears it before handling it.
	 */
	private Event pendingCommand = null;



	/**
	 * Head-to-head battle. With isAmbush the loader thread sends a challenge naming opponentName;
	 * without it nothing is sent and the intro shows the attacked text.
	 */
	public BattleScreen(GameMapScreen mainCanvas,boolean isAmbush, String opponentName) {
		super(10);
		this.mainCanvas = mainCanvas;
		this.battleMode = 2;
		this.isAmbush = isAmbush;
		this.opponentName = opponentName;
	}
	/**
	 * Monster battle; monsterId picks the EnemyStats that the loader thread builds and is sent
	 * with the encounter.
	 */
	public BattleScreen(GameMapScreen mainCanvas, int monsterId) {
		super(10);
		this.mainCanvas = mainCanvas;
		this.monsterId = monsterId;
		this.battleMode = 1;
	}

	// \u52a0\u8f7d\u6218\u6597\u5185\u5bb9
	public final void setupScreen() {
		// startExp holds the experience total at the start of the battle. saveResult stores it
		// beside the experience change.
		this.startExp = this.player().getExp();

		// \u6e05\u7406\u5e76\u91ca\u653e\u5730\u56fe
		if (Commands.lowMemory) {
			Resources.releaseMapImages();
		}
		// Closes every screen above the map screen's stackBase, from the top down, leaving this
		// one, so the battle sits right on the map; any exception here is ignored.
		try {
			int currentScreen = this.mainCanvas.stackBase;
			for (int i = this.hub.getScreenCount() - 1; i >= currentScreen + 1; i--) {
				if (this.hub.screenAt(i) != null && this.hub.screenAt(i) != this) {
					this.hub.closeScreen(i, false);
				}
			}
			System.gc(); // GC
			Thread.yield();
		} catch (Exception e) {
		}

		// onHide sets mapLoaded back to true.
		this.mainCanvas.mapLoaded = false; // \u91ca\u653e\u5730\u56fe\u9501
		// The id links message 1001 to this battle and keys this battle's record in saveResult.
		this.battleId = Resources.nextId(); // \u83b7\u5f97\u6218\u6597\u4ee4\u724c
		Commands.loadState = 2;
		this.introStep = 0;

		// Loading runs on its own thread. paint and update skip battle drawing and logic until
		// introStep reaches 3, which the thread sets only after the fighters, images and special
		// cards exist.
		Thread battleThread;
		(battleThread = new Thread() {

			// Holds the screen for the fighters' constructors and is cleared when run ends.
			private BattleScreen owner;

			{
				this.owner = BattleScreen.this;
			}

			public final void run() {
				// A monster battle announces the encounter with the map, monster and tile; an
				// ambush sends the challenge; a defender sends nothing here.
				if (battleMode == 1) {
					getConnection().send(PacketFactory.updateStats(battleId, GameMapScreen.getMapInfo(mainCanvas).mapSubId, monsterId,
							player().getTile()[0], player().getTile()[1]));
				} else if (isAmbush) {
					getConnection().send(PacketFactory.challengePlayer(opponentName, GameMapScreen.getMapInfo(mainCanvas).mapType, player().getTile()[0], player().getTile()[1]));
				}

				// Layout modes shift the enemy bar, the player bar or both by about a tile. The
				// timer moves half as far as the single bar that moves, and mode 3 leaves the
				// timer where it is.
				if (Commands.layoutMode == 1) {
					enemyOffsetX = LoadingView.TILE - 8;
					timerOffsetX = enemyOffsetX / 2;
				} else if (Commands.layoutMode == 2) {
					playerOffsetX = -LoadingView.TILE + 8;
					timerOffsetX = playerOffsetX / 2;
				} else if (Commands.layoutMode == 3) {
					enemyOffsetX = LoadingView.TILE;
					playerOffsetX = -LoadingView.TILE;
					timerOffsetX = 0;
				}

				// \u4e3b\u89d2
				playerStats = player();
				playerStats.refreshLoad();
				playerFighter = new PlayerFighter(this.owner);
				// Both fighters stand with their feet at y 115, the player at x 86 and the monster
				// at x 5; a head-to-head opponent is placed the same way when message 1554
				// arrives.
				playerFighter.setPosition(86, 115 - playerFighter.height);
				addSprite(playerFighter);

				// \u602a\u7269
				if (battleMode == 1) {
					enemyStats = new EnemyStats(GameMapScreen.getMapInfo(mainCanvas), monsterId);
					enemyFighter = new EnemyFighter(this.owner, enemyStats);
					enemyFighter.setPosition(5, 115 - enemyFighter.height);
					addSprite(enemyFighter);
				}

				// introStep 1 through 3 mark loading progress; only 3 lets paint and update run
				// the battle.
				introStep = 1;

				try {
					// Pauses the loader for 450 ms before it builds the background.
					Thread.sleep(450L);
				} catch (Exception e) {
				}

				// 背景地图
				for (int i = 0; i < gridHeight; i++) {
					for (int k = 0; k < gridWidth; k++) {
						grid[i][k] = 1;
					}
				}
				if (Commands.lowMemory) {
					for (int i = 0; i < 3; i++) {
						for (int k = 0; k < gridWidth; k++) {
							if (Math.abs(random.nextInt()) % 100 >= 60) {
								grid[i][k] = 2;
							}
						}
					}
				}
				// The TileMap keeps the tiles, so grid is dropped.
				background = new TileMap(grid, null, ImageLoader.loadImageCached("/ui/fightbg.png"), 24, 24);
				background.setPosition(0, 0);
				grid = null;
				if (!Commands.lowMemory) {
					auraImage = ImageLoader.loadImageCached("/element/e99.png");
				}
				signImage = ImageLoader.loadImageCached("/fight/sign.png");
				introStep = 2;
				showMessage(waitText);
				loadImages();
				if (!Commands.lowMemory) {
					loadMenuImages();
				}
				menuWidth = 24;
				// The special cards are matched by cardId: quick attack and message 1558 map 254
				// and 255 back to these objects.
				defaultCard = new Card();
				defaultCard.name = emptyHandText;
				defaultCard.flags = 0;
				defaultCard.effectId = 0;
				defaultCard.slotId = 101;
				defaultCard.cardId = 254;
				escapeCard = new Card();
				escapeCard.name = "\u9003\u8dd1";
				escapeCard.flags = 128;
				escapeCard.slotId = 102;
				escapeCard.cardId = 255;
				// Hint box 120 by 30, centered, with its top 34 pixels above the bottom edge,
				// below the card menu that openMenu builds.
				menuRect = new Rect((Commands.screenWidth - 120) / 2 + 0, Commands.screenHeight - 34, 120, 30);
				// A monster battle opens its first choice now; a head-to-head battle waits for
				// message 1554 to call resetTurn.
				if (battleMode == 1) {
					resetTurn();
				}

				introStep = 3;
				// If message 1554 already set battleStarted during loading, the waiting sprite is
				// never shown.
				if (battleMode == 2) {
					pendingBattle = new PendingBattle();
					pendingBattle.setPosition(popupRect.x, popupRect.y);
					pendingBattle.stepX = 2;
					pendingBattle.stepY = 2;
					if (!battleStarted) {
						addSprite(pendingBattle);
					} else {
						pendingBattle = null;
					}
				}

				this.owner = null; // \u91ca\u653e\u5f15\u7528
			}
		}).start();
	}

	// \u91ca\u653e\u56fe\u7247\u8d44\u6e90
	public final void releaseImages() {
		// Unless keepImages is set, empties the fight-image cache, which getFightImage refills on
		// demand. In low memory it also drops the aura sprite, which update and endTurn load
		// again. resetTurn calls this at every new choice.
		if (!Commands.keepImages) {
			if (Commands.lowMemory) {
				auraSprite = null;
			}

			imageCache.clear();
			System.gc();
			Thread.yield();
		}
	}

	// \u52a0\u8f7d\u753b\u9762\u573a\u666f
	private void loadImages() {
		// Loads the number fonts and icons. In each font, glyph i is the character digits[i] and
		// starts at pixel digitX[i] of its strip; barWidth sets the length of every drawBar.
		if (!Commands.lowMemory) {
			auraSprite = ImageLoader.loadImageCached("/fight/aura.png");
		}

		char[] digits1 = new char[]{'1', '2', '3', '4', '5', '6', '7', '8', '9', '0'};
		int[] digitX1 = new int[]{0, 4, 11, 18, 25, 32, 39, 46, 53, 60};
		numberFont = new NumberFont(ImageLoader.loadImageCached("/fight/num.png"), digits1, digitX1);
		barWidth = 45;
		char[] digits2 = new char[]{'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', '+', '-'};
		int[] digitX2 = new int[]{0, 10, 15, 24, 33, 42, 50, 59, 66, 75, 83, 91};
		timerFont = new NumberFont(ImageLoader.loadImageCached("/fight/fontr.png"), digits2, digitX2);
		orderIcon = ImageLoader.loadImageCached("/fight/order.png");
		shadowImage = ImageLoader.loadImageCached("/monster/shadow.png");
	}

	// \u5f53\u524dHP\u3001\u603b\u8840\u91cf\u3001(X\u5750\u6807+\u504f\u79fb\u91cf)\u3001Y\u5750\u6807
private void drawBar(Graphics g, int style, int current, int max, int x, int y) {
    // Draws a rounded bar barWidth pixels wide and six rows high: black rows inset by 2, 1, 0, 0,
    // 1 and 2 pixels form the frame, then four lighter rows form the empty track.
    this.applyClip(g);
    g.setColor(0, 0, 0);
    g.drawLine(x + 2, y, x + this.barWidth - 3, y);
    g.drawLine(x + 1, y + 1, x + this.barWidth - 2, y + 1);
    g.drawLine(x, y + 2, x + this.barWidth - 1, y + 2);
    g.drawLine(x, y + 3, x + this.barWidth - 1, y + 3);
    g.drawLine(x + 1, y + 4, x + this.barWidth - 2, y + 4);
    g.drawLine(x + 2, y + 5, x + this.barWidth - 3, y + 5);
    g.setColor(255, 255, 255);
    g.drawLine(x + 2, y + 1, x + this.barWidth - 3, y + 1);
    g.setColor(238, 236, 236);
    g.drawLine(x + 1, y + 2, x + this.barWidth - 2, y + 2);
    g.setColor(214, 211, 211);
    g.drawLine(x + 1, y + 3, x + this.barWidth - 2, y + 3);
    g.setColor(197, 193, 193);
    g.drawLine(x + 2, y + 4, x + this.barWidth - 3, y + 4);
    // The fill length scales current into barWidth-2 pixels. With barWidth 45, 30 of 120 HP gives
    // 30*43/120 = 10, so the fill ends at x+10; a max of 0 or a result of 0 draws no fill.
    int barLength = (max == 0) ? 0 : ((current * (this.barWidth - 2)) / max);
    if (barLength == 0) {
        return;
    }
    // Style 1 fills with yellow-to-red rows and any other style with blue rows. The top and bottom
    // rows start at x+2, so they are drawn only when the fill is longer than one pixel.
    if (style == 1) {
        g.setColor(250, 243, 65);
    } else {
        g.setColor(157, 249, 255);
    }
    if (barLength > 1) {
        g.drawLine(x + 2, y + 1, x + barLength, y + 1);
    }
    if (style == 1) {
        g.setColor(255, 121, 90);
    } else {
        g.setColor(41, 164, 255);
    }
    g.drawLine(x + 1, y + 2, x + barLength, y + 2);
    if (style == 1) {
        g.setColor(255, 81, 41);
    } else {
        g.setColor(0, 141, 243);
    }
    g.drawLine(x + 1, y + 3, x + barLength, y + 3);
    if (style == 1) {
        g.setColor(255, 4, 0);
    } else {
        g.setColor(0, 108, 193);
    }
    if (barLength > 1) {
        g.drawLine(x + 2, y + 4, x + barLength, y + 4);
    }
}
	/**
	 * Draws the intro while introStep is under 3 and the full battle view after that; update calls
	 * this before any logic each frame.
	 */
	public final void paint(Graphics g) {
		Rect circleRect = null;

		int shade;
		// The background and the five aura marks follow shakeX and shakeY, so a shake moves the
		// whole arena.
		if (this.introStep > 2) {
			this.applyClip(g);
			this.background.paint(g);
			if (!Commands.lowMemory) {
				g.drawImage(this.auraImage, BattleLayout.auraPosX[0] + this.shakeX, BattleLayout.auraPosY[0] + this.shakeY, 36);
				g.drawImage(this.auraImage, BattleLayout.auraPosX[1] + this.shakeX, BattleLayout.auraPosY[1] + this.shakeY, 36);
				g.drawImage(this.auraImage, BattleLayout.auraPosX[2] + this.shakeX, BattleLayout.auraPosY[2] + this.shakeY, 36);
				g.drawImage(this.auraImage, BattleLayout.auraPosX[3] + this.shakeX, BattleLayout.auraPosY[3] + this.shakeY, 36);
				g.drawImage(this.auraImage, BattleLayout.auraPosX[4] + this.shakeX, BattleLayout.auraPosY[4] + this.shakeY, 36);
			}
		}

		// Intro circle: each frame it grows by 50 pixels and darkens, from 50 wide at shade 204 on
		// the first frame to 250 wide at shade 0 on the fifth.
		if (this.introStep < 3 && this.drawStep < 5) {
			++this.drawStep;
			this.applyClip(g);
			circleRect = this.centeredRect(this.drawStep * 50, this.drawStep * 50);
			shade = 255 * (5 - this.drawStep) / 5;
			g.setColor(shade, shade, shade);
			g.fillArc(circleRect.x, circleRect.y, circleRect.width, circleRect.height, 0, 360);
		}

		if (this.introStep < 3) {
			this.applyClip(g);
			g.setColor(255, 255, 255);
			String title = null;
			if (this.battleMode == 1) {
				// enemyStats is filled by the loader thread, so the title waits until it exists.
				if (this.enemyStats != null && this.enemyStats.name != null) {
					title = "\u906d\u9047 " + this.enemyStats.name;
					g.drawString(title, Commands.screenWidth / 2, Commands.screenHeight / 2 - 10, 17);
				}
			} else if (this.isAmbush) {
				title = "\u8fdb\u5165\u6218\u6597";
				g.drawString(title, Commands.screenWidth / 2, Commands.screenHeight / 2 - 10, 17);
			} else {
				title = "\u53d7\u5230" + this.opponentName + "\u7684\u653b\u51fb";
				g.drawString(title, Commands.screenWidth / 2, Commands.screenHeight / 2 - 10, 17);
			}
		} else {
			// Stacks an icon for each of statuses 1 to 6 that the player has, at x 112 starting
			// from y 40.
			if (playerFighter.statuses.size() > 0) {
				int y = 40;

				for (int i = 1; i < 7; ++i) {
					if (this.extraIconImage == null) {
						this.extraIconImage = ImageLoader.loadImageCached("/fight/extra.png");
					}

					if (this.playerFighter.statuses.contains(new Integer(i))) {
						// iconOffsets are cumulative row offsets in extra.png, so status i uses
						// rows iconOffsets[i-1] up to iconOffsets[i]. Active icons stack
						// downward with a 1-pixel gap.
						g.setClip(112, y, 16, this.iconOffsets[i] - this.iconOffsets[i - 1]);
						g.drawImage(this.extraIconImage, 112, y - this.iconOffsets[i - 1], 20);
						y += this.iconOffsets[i] - this.iconOffsets[i - 1] + 1;
					}
				}
			}

			String timerText;
			// Example: 12.4 seconds after turnStartTime the timer reads 30-12 = 18, and a value
			// under 10 gets a leading zero, as in 05. When it reaches 0 during the choice, with no
			// stun wait and no pending reply, endTurn submits whatever is queued.
			if ((this.timeLeft > 0 || this.waitingOpponent) && this.bannerTimer == 0 && !this.escaped) {
				this.timeLeft = 30 - (int) (System.currentTimeMillis() - this.turnStartTime) / 1000;
				this.timeLeft = Math.max(0, this.timeLeft);
				timerText = (this.timeLeft < 10 ? "0" : "") + this.timeLeft;
				timerFont.drawText(timerText, g, 57 + timerOffsetX, 5);
				if (this.timeLeft == 0 && this.pendingWait == 0 && !this.waitingOpponent) {
					this.endTurn();
				}
			}

			// Shown while the stun wait runs; the box is built once and then reused.
			if (this.pendingWait > 0) {
				this.applyClip(g);
				if (this.messageRect == null) {
					this.messageRect = getPopupRectFor(Commands.screenHeight - 30, Commands.screenWidth, 30);
				}

				Draw.drawPanel(g, this.messageRect);
				g.setColor(255, 255, 255);
				g.drawString("你周身麻木动弹不得。", this.messageRect.x + 10, this.messageRect.y + this.messageRect.height - 7, 36);
			}

			// The card or action name shown above the actor for the 15 frames set by
			// showMessageAt.
			if (this.popupTimer > 0) {
				Draw.drawText(g, this.popupText, this.popupRect.x, this.popupRect.y, Draw.rgb(0, 0, 0), Draw.rgb(255, 255, 255));
				--this.popupTimer;
			}

			// enemyFighter is null in a head-to-head battle until message 1554.
			if (this.enemyFighter != null) {
				drawBar(g, 1, this.enemyFighter.getHp(), this.enemyFighter.getMaxHp(), 2 + this.enemyOffsetX, 12);
				this.numberFont.drawText(String.valueOf(this.enemyFighter.getHp()), g, 10 + this.enemyOffsetX, 5);
			}

			drawBar(g, 1, this.playerFighter.getHp(), this.playerStats.getMaxHp(), 80 + this.playerOffsetX, 12);
			// Right-aligned at x 115 at 6 pixels per digit, so a three-digit value starts at 97.
			this.numberFont.drawText(String.valueOf(this.playerFighter.getHp()), g, 115 - 6 * String.valueOf(this.playerFighter.getHp()).length() + this.playerOffsetX, 5);
			drawBar(g, 2, this.playerFighter.getMana(), this.playerStats.getMaxMp(), 80 + this.playerOffsetX, 30);
			this.numberFont.drawText(String.valueOf(this.playerFighter.getMana()), g, 115 - 6 * String.valueOf(this.playerFighter.getMana()).length() + this.playerOffsetX, 23);

			String enemyName = null;

			if (this.battleMode == 1) {
				enemyName = this.enemyStats.name;
			} else if (this.opponentRace >= 0) {
				// opponentRace stays -1 until message 1554, and the race is shown only after that.
				enemyName = this.opponentName+"("+Resources.raceNames[this.opponentRace]+")";
			} else {
				enemyName = this.opponentName;
			}

			Draw.drawText(g, enemyName, 8, 21, -14005871, -1);

			// The waiting text shows while no turn is open and during the start banner, which
			// counts down here.
			if (this.turnPhase == -1 || this.bannerTimer > 0) {
				Draw.drawPanel(g, this.popupRect);
				g.setColor(255, 255, 255);
				g.drawString(this.waitText, Commands.screenWidth / 2, this.popupRect.y + 7, 17);
				if (this.bannerTimer > 0) {
					--this.bannerTimer;
				}
			}

			// Sprites are drawn first and super.paint after them.
			this.renderSprites(g);
			super.paint(g);

			// The action bar shows only during the choice, after the banner, with the player able
			// to act and the card menu closed.
			if (this.turnPhase == 0 && this.bannerTimer == 0 && this.fmenuImage != null && this.playerFighter.stunTurns == 0 && this.pendingWait <= 0 && !this.menuOpen) {
				// 战斗面板
				g.setClip(this.menuX, this.menuY, this.menuWidth, this.fmenuImage.getHeight());
				// The left and right items come from fmenu.png, the right one shifted left by
				// menuWidth so that its second 24-pixel column shows; the middle item comes from
				// tmenu.png.
				g.drawImage(this.fmenuImage, this.menuX, this.menuY, 20);
				g.setClip(this.menuX + this.menuSpacing, this.menuY, this.menuWidth, this.fmenuImage.getHeight());
				g.drawImage(this.tmenuImage, this.menuX + this.menuSpacing, this.menuY, 20);
				g.setClip(this.menuX + 2 * this.menuSpacing, this.menuY, this.menuWidth, this.fmenuImage.getHeight());
				g.drawImage(this.fmenuImage, this.menuX + 2 * this.menuSpacing - this.menuWidth, this.menuY, 20);

				// 选择菜单，设置选项栏宽度
				g.setClip(this.menuX + this.menuIndex * this.menuSpacing, this.menuY, 24, 24);
				// The cursor cycles through three 24-pixel frames of sel.png, moving one frame per
				// paint.
				++this.animFrame;
				this.animFrame %= 3;
				g.drawImage(this.selImage, this.menuX + this.menuIndex * this.menuSpacing - this.animFrame * 24, this.menuY, 20);

				// 显示选中项文字
				if (this.currentDialog == null) {
					Draw.drawLabel(g, this.menuLabels[this.menuIndex], this.menuX + this.menuIndex * this.menuSpacing, this.menuY - 20);
				}
			}

			this.applyClip(g);
			// softKeyLayout 0 puts the confirm icon on the right and the return icon on the left;
			// any other value swaps them.
			if (Commands.softKeyLayout == 0) {
				g.drawImage(Resources.okImage, Commands.screenWidth - 1, Commands.screenHeight - 1, 40);
				g.drawImage(Resources.returnImage, 1, Commands.screenHeight - 1, 36);
			} else {
				g.drawImage(Resources.returnImage, Commands.screenWidth - 1, Commands.screenHeight - 1, 40);
				g.drawImage(Resources.okImage, 1, Commands.screenHeight - 1, 36);
			}

			if (this.menuOpen) {
				Draw.drawPanel(g, this.menuRect);
				g.setColor(255, 255, 255);
				g.drawString(this.menuHint, this.menuRect.x + 17, this.menuRect.y + 6, 20);
			}

			// With only the card menu up, each queued card gets order+1 marks 4 pixels apart on
			// its row, so the first queued card shows one mark and the third shows three.
			if (this.cardMenu != null && this.menuOpen && this.widgets.size() == 1) {
				this.applyClip(g);
				Rect itemRect;
				for(int order = 0; order < this.playerFighter.cards.size(); ++order) {
					if ((itemRect = this.cardMenu.getItemRect(((Card) this.playerFighter.cards.elementAt(order)).slotId)) != null) {
						for(int mark = 0; mark <= order; ++mark) {
							g.drawImage(this.orderIcon, itemRect.x + 74 + mark * 4, itemRect.y + 2, 20);
						}
					}
				}

				// The sign blinks, shown on 8 of every 11 ticks.
				if (this.tickCount % 11L < 8L) {
					if (Commands.softKeyLayout == 0) {
						g.drawImage(this.signImage, Commands.screenWidth - 1, Commands.screenHeight - 4, 40);
					} else {
						g.drawImage(this.signImage, 1, Commands.screenHeight - 4, 36);
					}
				}
			}
		}
	}

	/**
	 * True only when every bit of flag is set in value; for the single-bit card flags this is a
	 * plain bit test.
	 */
	private boolean hasFlag(int value, int flag) {
		if ((value & flag) == flag) {
			return true;
		} else {
			return false;
		}
	}
	// \u6253\u5f00\u83dc\u5355
	private void openMenu() {
		// Refreshes the pack if a consumable was used since the last refresh, builds the card menu
		// once, and refills it on every open with bare hand first.
		int leftPad = 0;
		if (this.cardsDirty) {
			this.cardsDirty = false;
			this.playerStats.refreshLoad();
		}
		int menuCode = 10;
		if (this.cardMenu == null) {
			this.cardMenu = new CardMenu(new Rect((Commands.screenWidth - 120) / 2 + leftPad, 20, 120, Commands.screenHeight - 20 - 34), null, menuCode);
		}

		this.cardMenu.clear();
		this.cardMenu.addItem(this.defaultCard.slotId, this.emptyHandText);
		Card card = null;

		for (int i = 0; i < this.player().cards.size(); ++i) {
			card = this.player().getCard(i);
			// Only cards of kind 2 or 3 within the player's level are added as usable; the rest
			// are added with false, and getSelection returns -1 for them.
			if (card.kind != 2 && card.kind != 3) {
				this.cardMenu.addItem(card.slotId, card.name + "×" + card.count, false);
			} else if (this.playerStats.getLevel() >= card.requiredLevel) {
				this.cardMenu.addItem(card.slotId, card.name + "×" + card.count);
			} else {
				this.cardMenu.addItem(card.slotId, card.name + "×" + card.count, false);
			}
		}

		// Queues event 12 so the cost hint matches the first highlighted item.
		this.hasAttackCard = false;
		this.menuOpen = true;
		this.pendingCommand = new Event(12, 0, this);
	}

	/**
	 * Reads keys for this screen before the focused widget does. keys[5] in the card menu queues
	 * event 50 to submit the queue, keys[4] during the choice with no dialog marks fire for the
	 * next update, and keys[6] pushes Command2(206). Returns true when it used the keys.
	 */
	public final boolean handleKeys(boolean[] keys) {
		if (this.currentDialog != null && this.currentDialog == this.cardMenu && keys[5]) {
			this.hub.resetKeys();
			this.pendingCommand = new Event(50, 0, null);
			return true;
		} else {
			if (this.turnPhase == 0 && this.currentDialog == null) {
				// Fire counts as a confirm on the next update.
				if (keys[4]) {
					this.firePressed = true;
				}
			}

			// While a head-to-head battle has not started, back still opens the command even
			// when a dialog is up.
			if ((this.currentDialog == null || this.battleMode == 2 && !this.battleStarted) && keys[6]) {
				this.hub.resetKeys();
				this.hub.push(new Command2(206));
				return true;
			}
			return false;
		}
	}

	public final void update(boolean[] keys, Graphics g) {
		// Painting comes first each frame, so the view keeps updating even while the logic below
		// waits.
		this.paint(g);
		// Input and turn logic wait until loading has finished (introStep 3), and while another
		// screen (the system menu, the drop wait) is over the battle.
		if (this.introStep < 3 || this != this.hub.topScreen) {
			return;
		}

		String message;
		// 撤销最后选择的卡片
		if (keys[7] && this.menuOpen && this.currentDialog == this.cardMenu) {
			// Undo: removes the last queued card and reverses the mana change handleEvent made for
			// it, giving back its cost or taking back its restore. Undoing a 15-cost card adds 15
			// to the working mana.
			this.hub.resetKeys();
			if (this.playerFighter.cards.size() > 0) {
				Card lastCard = (Card) this.playerFighter.cards.elementAt(this.playerFighter.cards.size() - 1);
				this.cardMenu.selectItem(lastCard.slotId);
				if (this.isAttackCard(lastCard)) {
					this.hasAttackCard = false;
				}
				if (hasFlag(lastCard.flags, 1) && lastCard.manaRestore > 0) {
					this.adjustMana(-lastCard.manaRestore);
				} else {
					this.adjustMana(lastCard.manaCost);
				}
				this.playerFighter.cards.removeElementAt(this.playerFighter.cards.size() - 1);
				return;
			}


		}
		// 逃跑结果
		if (this.resultTimer > 0) {
			// The flee message stays for 10 updates. On success a head-to-head battle closes at 0,
			// and a monster battle first reports the flee with applyResult(3); a failed flee only
			// shows its text, and the round goes on.
			--this.resultTimer;
			Draw.drawPanel(g, getPopupRectFor(Commands.screenHeight - 30, Commands.screenWidth, 30));
			g.setColor(255, 255, 255);
			message = "";
			if (this.fleeSuccess) {
				message = "逃跑成功!";
				if (this.battleMode == 2) {
					if (this.getCurrentActor() == this.enemyFighter) {
						message = this.opponentName + "落荒而逃";
					}

					if (this.resultTimer == 0) {
						this.hub.resetKeys();
						this.hub.closeScreen(this, true);
					}
				} else if (this.resultTimer == 0) {
					this.applyResult(3);
					this.hub.resetKeys();
					this.hub.closeScreen(this, true);
				}
			} else {
				message = "逃跑失败!";
				if (this.battleMode == 2 && this.getCurrentActor() == this.enemyFighter) {
					message = this.opponentName + message;
				}
			}

			g.drawString(message, Commands.screenWidth / 2, Commands.screenHeight - 24, 17);
		} else if (!this.handleInput(keys, g)) {
			// Battle logic runs only when handleInput reports that nothing is busy.
			if (this.winner != null) {
				if (this.countdown == -1) {
					this.countdown = 5;
				} else if (this.countdown > 0) {
					--this.countdown;
				}

				// On the first countdown update the loser's sprite is removed; a player loss also
				// resets resultCode to 65535 so that applyResult reports it.
				if (this.countdown == 5) {
					if (this.winner instanceof PlayerFighter) {
						this.removeSprite(this.enemyFighter);
					} else {
						this.resultCode = 65535;
						this.removeSprite(this.playerFighter);
					}
				}

				if (this.countdown == 0) {
					// The result is shown and reported (applyResult) once per battle.
					this.countdown = -2;
					Dialog2 resultDialog = new Dialog2(centeredRect(100, 100), true, true);
					resultDialog.code = 20;
					String result = null;
					int resultType;
					int levelDiff;
					String cardName = null;
					if (this.winner instanceof PlayerFighter) {
						resultType = 1;
						if (this.battleMode == 1) {
							this.expGain = this.enemyStats.exp;
							// Experience scales with levelDiff, the enemy's level minus the
							// player's: -3 to -5 gives 80 percent, -6 or lower gives half, 3 to 5
							// adds 10 percent, 6 or more adds 20 percent, and -2 to 2 leaves it
							// unchanged. Example: base 50 with enemy level 10 and player level 14
							// gives diff -4, so 40.
							if ((levelDiff = this.enemyStats.level - this.playerStats.getLevel()) <= -3 && levelDiff >= -5) {
								this.expGain = this.expGain * 8 / 10;
							} else if (levelDiff <= -6) {
								this.expGain /= 2;
							} else if (levelDiff <= 5 && levelDiff >= 3) {
								this.expGain += this.expGain / 10;
							} else if (levelDiff >= 6) {
								this.expGain += this.expGain / 5;
							}

							// The doubleExp flag replaces the scaled value with double the base, so
							// 100 becomes 200. The boost below then adds 20 percent, giving 240.
							if (this.doubleExp) {
								this.expGain = 2 * this.enemyStats.exp;
							}

							if (this.playerStats.expBoost) {
								this.expGain += this.expGain / 5;
							}

							this.playerStats.setExp(this.playerStats.getExp() + this.expGain);
							this.playerStats.setGold(this.playerStats.getGold() + this.gold);
							// Crime drops by 1 plus a tenth of the enemy's level, floored at 0:
							// crime 5 after a level 23 enemy becomes 5-1-2 = 2.
							if (this.playerStats.getCrime() > 0) {
								this.playerStats.setCrime(this.playerStats.getCrime() - 1 - this.enemyStats.level / 10);
								this.playerStats.setCrime(Math.max(0, this.playerStats.getCrime()));
								this.updatedCrime = this.playerStats.getCrime();
							}

							result = "战斗胜利!\n" + "获得 " + this.expGain + " 点经验\n";
							if (this.gold > 0) {
								result = result + "获得 " + this.gold + " 两银子";
							}
						} else {
							// The won card's name comes from the reward card the server sent, or
							// else from the player's own item of rewardCardId, which the end of
							// the round already added.
							result = "你将" + this.opponentName + "打倒在地。";
							cardName = null;
							if (this.rewardCard != null) {
								cardName = this.rewardCard.name;
							} else if (this.rewardCardId > 0) {
								Card wonCard;
								if ((wonCard = this.playerStats.getItem(this.rewardCardId)) != null) {
									cardName = wonCard.name;
								}
							}

							if (cardName != null) {
								result = result + "\n获得 " + cardName + "!";
							}

							if (this.rewardText != null) {
								result = result + "\n" + this.rewardText;
							}

							// The flag carries the opponent's name.
							this.mainCanvas.addFlag("thepasser" + this.opponentName);
							this.playerStats.wins++;
						}
					} else {
						resultType = 2;
						this.expLoss = 0;
						cardName = null;
						if (this.battleMode == 1) {
							// The defeat penalty is a twentieth of levelUpExp, so 1000 costs 50.
							// In head-to-head fights it applies only on map type 3, and it is
							// halved when crime is below Commands.fullPenaltyCrime.
							this.expLoss = this.playerStats.getLevelUpExp() / 20;
						} else {
							Card lostCard;
							if (GameMapScreen.getMapInfo(this.mainCanvas).mapType == 3) {
								if (this.playerStats.getCrime() >= Commands.fullPenaltyCrime) {
									this.expLoss = this.playerStats.getLevelUpExp() / 20;
								} else {
									this.expLoss = this.playerStats.getLevelUpExp() / 40;
								}
							}

							if (this.rewardCardId > 0 && (lostCard = this.playerStats.getItem(this.rewardCardId)) != null) {
								cardName = lostCard.name;
							}

							// The lost card was counted down when the winner came; its name is read, so
							// a stack now empty leaves the pack.
							this.playerStats.refreshLoad();
							++this.playerStats.losses;
						}

						// The loss is capped at the current experience, so 30 experience with a 50
						// loss leaves 0.
						this.expLoss = Math.min(this.expLoss, this.playerStats.getExp());
						this.playerStats.setExp(this.playerStats.getExp() - this.expLoss);
						result = "你失血过多,体力不支,晕倒在地。";
						if (cardName != null) {
							result = result + "\n丢失 " + cardName + "!";
						}
					}

					resultDialog.setText(result);
					this.addMenu(resultDialog);
					// applyResult saves HP and MP and, in a monster battle, reports the result.
					this.applyResult(resultType);
				}
			} else if (this.pendingWait > 0) {
				// Only a monster battle counts the stun wait down; when it ends, the round plays
				// with no player cards.
				if (this.battleMode == 1) {
					--this.pendingWait;
					if (this.pendingWait <= 0) {
						this.turnPhase = 1;
						this.endTurn();
					}
				}
			} else {
				// In low memory releaseImages may have dropped the aura sprite, so it is loaded
				// again before actions play.
				if (this.turnPhase > 0 && this.auraSprite == null) {
					this.auraSprite = ImageLoader.loadImageCached("/fight/aura.png");
				}
				if (this.turnPhase == -1) {
					return;
				}

				if (this.turnPhase == 0) {
					// A stunned player loses the choice: 30 frames of the stunned message, and one
					// stun turn used up.
					if (this.playerFighter.stunTurns > 0) {
						this.pendingWait = 30;
						--this.playerFighter.stunTurns;
						if (this.messageRect == null) {
							this.messageRect = getPopupRectFor(Commands.screenHeight - 30, Commands.screenWidth, 30);
						}

					} else {
						if (this.currentDialog == null) {
							// Holding left or right moves the cursor on the first frame and then
							// on every fifth, because frameCounter counts held frames: holding for
							// 11 frames moves it at counts 0, 5 and 10.
							if (keys[2]) {
								if (this.frameCounter % 5 == 0) {
									--this.menuIndex;
								}
							} else if (keys[3]) {
								if (this.frameCounter % 5 == 0) {
									++this.menuIndex;
								}
							} else {
								if (keys[6]) {
									this.hub.push(new Command2(206));
									return;
								}
								if (this.firePressed || keys[4] || keys[5] || keys[7]) {
									// Quick attack.
									if (this.menuIndex == 0) {
										boolean ready = true;
										String failText = null;
										String names = "";
										int totalCost = 0;
										this.playerFighter.cards.removeAllElements();
										// Quick attack replays the previous round's queue, which
										// endTurn saves into lastRoundCards. On the first round it falls
										// back to bare hand.
										if (this.mainCanvas.lastRoundCards.size() == 0) {
											this.mainCanvas.lastRoundCards.addElement(this.defaultCard);
										}

										// Each queued card is looked up again by cardId among the
										// player's items, so a card used up since the last round
										// fails the whole queue; bare hand and escape both map to
										// bare hand.
										for(int i = 0; i < this.mainCanvas.lastRoundCards.size(); ++i) {
											Card queued = (Card) this.mainCanvas.lastRoundCards.elementAt(i);
											Card owned;
											if (queued.cardId == this.defaultCard.cardId || queued.cardId == this.escapeCard.cardId) {
												owned = this.defaultCard;
											} else {
												owned = this.playerStats.getItem(queued.cardId);
											}

											if (owned == null) {
												ready = false;
												failText = queued.name + " 已经用完!";
												break;
											}

											totalCost += owned.manaCost;
											this.playerFighter.cards.addElement(owned);
											if (i < this.mainCanvas.lastRoundCards.size() - 1) {
												names = names + owned.name + "、";
											} else {
												names = names + owned.name;
											}
										}

										// The whole queue must fit the fighter's mana: costs of 10
										// and 25 against 30 mana fail.
										if (ready && totalCost > this.playerFighter.getMana()) {
											failText = "当前念力不足,无法成功施展 " + names + " !";
											ready = false;
										}

										// On failure both queues are emptied and a dialog with
										// code 60 is shown; its event reopens the card menu.
										if (ready) {
											this.endTurn();
										} else {
											this.hub.resetKeys();
											this.playerFighter.cards.removeAllElements();
											this.mainCanvas.lastRoundCards.removeAllElements();
											Dialog2 failDialog = new Dialog2(centeredRect(100, 100), true, true);
											failDialog.code = 60;
											failDialog.setText(failText);
											this.addMenu(failDialog);
										}
									} else if (this.menuIndex == 1) {
										// The card menu works against a copy of the fighter's
										// mana.
										this.mana = this.playerFighter.getMana();
										this.openMenu();
										this.addMenu(this.cardMenu);
										this.hub.resetKeys();
									} else {
										this.flee();
									}
								}
							}

							if (keys[2] || keys[3]) {
								++this.frameCounter;
							} else {
								this.frameCounter = 0;
							}

							// The cursor wraps: left from 0 goes to 2, and right from 2 goes to 0.
							if (this.menuIndex < 0) {
								this.menuIndex = 2;
							} else if (this.menuIndex >= 3) {
								this.menuIndex = 0;
							}

							this.firePressed = false;
						}
					}
				} else if (this.actionDelay == 0) {
					// At the start of phase 1 poison ticks, the enemy before the player, and each
					// tick checks for a winner; status 4 is removed when its turns run out.
					if (this.turnPhase == 1 && this.cardIndex == 0) {
						if (this.enemyFighter.poisonTurns > 0) {
							this.enemyFighter.addHp(-this.enemyFighter.poisonDamage);
							if (this.enemyFighter.getHp() < 0) {
								this.enemyFighter.setHp(0);
							}

							this.addSprite(new FloatingText(this, this.enemyFighter, this.enemyFighter.poisonDamage, FloatingText.DAMAGE_KIND));
							--this.enemyFighter.poisonTurns;
							if (this.enemyFighter.poisonTurns == 0) {
								this.enemyFighter.statuses.removeElement(new Integer(4));
							}
						}

						if (this.checkBattleEnd()) {
							return;
						}

						if (this.playerFighter.poisonTurns > 0) {
							this.playerFighter.addHp(-this.playerFighter.poisonDamage);
							if (this.playerFighter.getHp() < 0) {
								this.playerFighter.setHp(0);
							}

							this.addSprite(new FloatingText(this, this.playerFighter, this.playerFighter.poisonDamage, FloatingText.DAMAGE_KIND));
							--this.playerFighter.poisonTurns;
							if (this.playerFighter.poisonTurns == 0) {
								this.playerFighter.statuses.removeElement(new Integer(4));
							}
						}

						if (this.checkBattleEnd()) {
							return;
						}
					}

					// A winner stops the round before any further action plays.
					if (this.checkBattleEnd()) {
						return;
					}

					// Each update plays the action at cardIndex for the current actor and then
					// advances the index; an exhausted queue moves on to the next phase.
					if (this.cardIndex < this.getCurrentActor().cards.size()) {
						int defenseFactor;
						// A monster battle resolves each action here with local rolls and
						// formulas.
						if (this.battleMode == 1) {
							if (this.getCurrentActor() instanceof PlayerFighter) {
								// A stunned player loses the whole queue; the next update finds
								// the queue empty and moves on.
								if (this.playerFighter.stunTurns > 0) {
									--this.playerFighter.stunTurns;
									this.playerFighter.cards.removeAllElements();
									return;
								}

								Card card = (Card) this.playerFighter.cards.elementAt(this.cardIndex);
								this.showMessageAt(card.name, this.playerFighter);
								// A consumable is reported to the server and counted down locally;
								// cardsDirty makes the pack refresh later.
								if (card.consumable == 1) {
									this.cardsDirty = true;
									this.getConnection().send(PacketFactory.useCard(card.cardId, this.player().getTile()[0], this.player().getTile()[1]));
									this.player().changeItemCount(card.cardId, -1);
								}

								this.playerFighter.addMana(-card.manaCost);
								this.playerFighter.setMana(Math.max(0, this.playerFighter.getMana()));
								// flags 0 is a plain strike; it clears any stored bonus before the
								// damage step.
								if (card.flags == 0) {
									this.playerFighter.attackBonus = 0;
									this.addMenu(new Effect(this, card.effectId, card.element));
								}

								// Flag 1 heals HP and MP up to the player's maxima.
								if (hasFlag(card.flags,1)) {
									if (card.hpRestore > 0) {
										this.playerFighter.addHp(card.hpRestore);
										this.playerFighter.setHp(Math.min(this.playerStats.getMaxHp(), this.playerFighter.getHp()));
										this.addSprite(new FloatingText(this, this.getCurrentActor(), card.hpRestore, FloatingText.HP_KIND));
									}

									if (card.manaRestore > 0) {
										this.playerFighter.addMana(card.manaRestore);
										this.playerFighter.setMana(Math.min(this.playerStats.getMaxMp(), this.playerFighter.getMana()));
										this.addSprite(new FloatingText(this, this.getCurrentActor(), card.manaRestore, FloatingText.MP_KIND));
									}
									this.addMenu(new Effect(this, 20));
								}

								// Flag 2 stores the attack or magic bonus for the damage step; a
								// defense bonus also takes on the card's element and adds status
								// 2.
								if (hasFlag(card.flags,2)) {
									if (card.attackBonus > 0) {
										this.playerFighter.attackBonus = card.attackBonus;
										this.addMenu(new Effect(this, card.effectId, card.element));
									}

									if (card.magicBonus > 0) {
										this.playerFighter.attackBonus = card.magicBonus;
										this.addMenu(new Effect(this, card.effectId, card.element));
									}

									if (card.defenseBonus > 0) {
										this.playerFighter.element = card.element;
										this.playerFighter.defenseBonus = card.defenseBonus;
										this.addPlayerStatus(2);
										this.addMenu(new Effect(this, 19));
									}
								}

								// The roll runs from 0 to 99 and succeeds at or below the chance,
								// so a chance of 30 succeeds on 31 of the 100 values.
								if (hasFlag(card.flags,4)) {
									if (Math.abs(this.mainCanvas.random.nextInt() % 100) <= card.stunChance) {
										this.addEnemyStatus(5);
										this.enemyFighter.stunTurns = card.stunTurns;
										this.addMenu(new Effect(this, 22, true));
									} else {
										this.addMenu(new Effect(this, 22, false));
									}
								}

								// Flag 8 cures the player's poison, while flags 16 and 32 add
								// statuses 1 and 3 with the card's boost and guard values.
								if (hasFlag(card.flags,8)) {
									this.removePlayerStatus(4);
									this.playerFighter.poisonDamage = 0;
									this.playerFighter.poisonTurns = 0;
									this.addMenu(new Effect(this, 21));
								}

								if (hasFlag(card.flags,16)) {
									this.addPlayerStatus(1);
									this.playerFighter.boostValue = card.boostValue;
									this.addMenu(new Effect(this, 21));
								}

								if (hasFlag(card.flags,32)) {
									this.addPlayerStatus(3);
									this.playerFighter.guardValue = card.guardValue;
									this.addMenu(new Effect(this, 21));
								}

								// Flag 64 poisons the enemy for 3 turns when the roll succeeds.
								if (hasFlag(card.flags,64)) {
									if (Math.abs(this.mainCanvas.random.nextInt() % 100) <= card.poisonChance) {
										this.addMenu(new Effect(this, 22, true));
										this.addEnemyStatus(4);
										this.enemyFighter.poisonDamage = card.poisonDamage;
										this.enemyFighter.poisonTurns = 3;
									} else {
										this.addMenu(new Effect(this, 22, false));
									}
								}

								// Flag 128 flees. A card in a slot under 100 succeeds at once, and
								// the escape card rolls. The chance is the player's level lead
								// plus a band by player level: 70, 55, 45, 35 or 25, never below
								// 10. Player 15 against 18 gives -3+55 = 52.
								if (hasFlag(card.flags,128)) {
									if (card.slotId < 100) {
										this.setFleeSuccessFlag();
										return;
									}

									int fleeChance = this.playerStats.getLevel() - this.enemyStats.level;
									switch ((this.playerStats.getLevel() - 1) / 10) {
										case 0:
											fleeChance += 70;
											break;
										case 1:
											fleeChance += 55;
											break;
										case 2:
											fleeChance += 45;
											break;
										case 3:
											fleeChance += 35;
											break;
										default:
											fleeChance += 25;
									}

									int maxChance = Math.max(fleeChance, 10);
									if (Math.abs(this.random.nextInt() % 100) <= maxChance) {
										this.resultCode = 65535;
										this.fleeSuccess = true;
									} else {
										this.fleeSuccess = false;
									}

									this.resultTimer = 10;
								}

								// Flag 256 doubles the experience of a win.
								if (hasFlag(card.flags,256)) {
									this.addMenu(new Effect(this, 21));
									this.doubleExp = true;
								}

								// Flag 512 gives the enemy status 6, which takes its defense out
								// of later hits.
								if (hasFlag(card.flags,512)) {
									if (Math.abs(this.mainCanvas.random.nextInt() % 100) <= card.pierceChance) {
										this.addMenu(new Effect(this, 22, true));
										this.addEnemyStatus(6);
									} else {
										this.addMenu(new Effect(this, 22, false));
									}
								}

								// After this block pendingDamage holds the hit amount for the
								// action. It is -1 when the card deals no hit, and every computed
								// hit is raised to at least 1.
								this.pendingDamage = -1;
								// Plain strike: strength minus the enemy's defense and defense
								// bonus, with the defense dropped when the enemy has status 6.
								// Strength 40 against 25+5 gives 10.
								if (card.flags == 0) {
									defenseFactor = this.enemyFighter.statuses.contains(new Integer(6)) ? 0 : 1;
									this.pendingDamage = this.playerStats.getStrength() - (this.enemyStats.defense + this.enemyFighter.defenseBonus) * defenseFactor;
									if (this.pendingDamage <= 1) {
										this.pendingDamage = 1;
									}
								} else if (hasFlag(card.flags,2)) {
									// Bonus cards add the stored bonus and scale by the element
									// bonus: strength 40, bonus 20, defense 30 and element +25
									// give (40+20-30)*125/100 = 37. A flag-2 card with neither
									// bonus leaves pendingDamage at -1.
									defenseFactor = this.enemyFighter.statuses.contains(new Integer(6)) ? 0 : 1;
									if (card.attackBonus > 0) {
										this.pendingDamage = (this.playerStats.getStrength() + this.playerFighter.attackBonus - (this.enemyStats.defense + this.enemyFighter.defenseBonus) * defenseFactor) * (100 + this.getElementBonus(card.element, this.enemyFighter.element)) / 100;
										this.playerFighter.attackBonus = 0;
										if (this.pendingDamage <= 1) {
											this.pendingDamage = 1;
										}
									} else if (card.magicBonus > 0) {
										this.pendingDamage = (this.playerStats.getIntelligence() + this.playerFighter.attackBonus - (this.enemyStats.defense + this.enemyFighter.defenseBonus) * defenseFactor) * (100 + this.getElementBonus(card.element, this.enemyFighter.element)) / 100;
										this.playerFighter.attackBonus = 0;
										if (this.pendingDamage <= 1) {
											this.pendingDamage = 1;
										}
									}
								}
							} else {
								// A stunned monster loses its queue; status 5 is removed when the
								// last stun turn is used.
								if (this.enemyFighter.stunTurns > 0) {
									--this.enemyFighter.stunTurns;
									if (this.enemyFighter.stunTurns == 0) {
										this.removeEnemyStatus(5);
									}

									this.enemyFighter.cards.removeAllElements();
									return;
								}

								// By type: 1 clears the bonus; 2 and 3 store power as the bonus; 4
								// stores it as defense with status 2; 6 stores a boost; 5, 7 and 8
								// roll against power for poison, stun or status 6 on the player.
								EnemyAction action = (EnemyAction) this.enemyFighter.cards.elementAt(this.cardIndex);
								this.showMessageAt(action.name, this.enemyFighter);
								switch (action.type) {
									case 1:
										this.enemyFighter.attackBonus = 0;
										this.addMenu(new Effect(this, action.effectId, this.enemyFighter.element));
										break;
									case 2:
										this.enemyFighter.attackBonus = action.power;
										this.addMenu(new Effect(this, action.effectId, this.enemyFighter.element));
										break;
									case 3:
										this.enemyFighter.attackBonus = action.power;
										this.addMenu(new Effect(this, action.effectId, this.enemyFighter.element));
										break;
									case 4:
										this.enemyFighter.defenseBonus = action.power;
										this.addEnemyStatus(2);
										this.addMenu(new Effect(this, 19));
										break;
									case 5:
										if (Math.abs(this.mainCanvas.random.nextInt() % 100) <= action.power) {
											this.addMenu(new Effect(this, 22, true));
											this.addPlayerStatus(4);
											this.playerFighter.poisonDamage = action.extra;
											this.playerFighter.poisonTurns = 3;
										} else {
											this.addMenu(new Effect(this, 22, false));
										}
										break;
									case 6:
										this.enemyFighter.boostValue = action.power;
										this.addEnemyStatus(1);
										this.addMenu(new Effect(this, 21));
										break;
									case 7:
										if (Math.abs(this.mainCanvas.random.nextInt() % 100) <= action.power) {
											this.addMenu(new Effect(this, 22, true));
											this.playerFighter.stunTurns = action.extra;
											this.addPlayerStatus(5);
										} else {
											this.addMenu(new Effect(this, 22, false));
										}
										break;
									case 8:
										if (Math.abs(this.mainCanvas.random.nextInt() % 100) <= action.power) {
											this.addMenu(new Effect(this, 22, true));
											this.addPlayerStatus(6);
										} else {
											this.addMenu(new Effect(this, 22, false));
										}
								}

								this.pendingDamage = -1;
								// Damage for an attack action: type 3 uses skillAttack and type 2
								// uses attack, both with the bonus and element scaling, while type
								// 1 is attack minus defense. Every attack action deals at least 1,
								// because a -1 is raised as well.
								if (action.isAttack) {
									defenseFactor = this.playerFighter.statuses.contains(new Integer(6)) ? 0 : 1;
									if (action.type == 3) {
										this.pendingDamage = (this.enemyStats.skillAttack + this.enemyFighter.attackBonus - (this.playerStats.getDefense() + this.playerFighter.defenseBonus) * defenseFactor) * (100 + this.getElementBonus(this.enemyFighter.element, this.playerFighter.element)) / 100;
									} else if (action.type == 2) {
										this.pendingDamage = (this.enemyStats.attack + this.enemyFighter.attackBonus - (this.playerStats.getDefense() + this.playerFighter.defenseBonus) * defenseFactor) * (100 + this.getElementBonus(this.enemyFighter.element, this.playerFighter.element)) / 100;
									} else if (action.type == 1) {
										this.pendingDamage = this.enemyStats.attack - (this.playerStats.getDefense() + this.playerFighter.defenseBonus) * defenseFactor;
									}

									this.enemyFighter.attackBonus = 0;
									if (this.pendingDamage <= 1) {
										this.pendingDamage = 1;
									}
								}
							}
						} else {
							// In a head-to-head battle the server has already decided each card:
							// message 1558 stored the damage and set each chance field to 1 or 0
							// for success, so this branch only applies and shows the results.
							Card card = null;
							if (this.getCurrentActor() instanceof PlayerFighter) {
								card = (Card) this.playerFighter.cards.elementAt(this.cardIndex);
							} else {
								card = (Card) this.enemyFighter.cards.elementAt(this.cardIndex);
							}

							this.showMessageAt(card.name, this.getCurrentActor());
							// Only the player's own consumables and mana change locally.
							if (card.consumable == 1 && this.getCurrentActor() instanceof PlayerFighter) {
								this.cardsDirty = true;
								this.playerStats.changeItemCount(card.cardId, -1);
							}
							if (this.getCurrentActor() instanceof PlayerFighter) {
								this.playerFighter.addMana(-card.manaCost);
								this.playerFighter.setMana(Math.max(0, this.playerFighter.getMana()));
							}

							if (card.flags == 0) {
								this.addMenu(new Effect(this, card.effectId, card.element));
							}

							if (hasFlag(card.flags,1)) {
								if (card.hpRestore > 0) {
									this.getCurrentActor().addHp(card.hpRestore);
									if (this.getCurrentActor() instanceof PlayerFighter) {
										this.playerFighter.setHp(Math.min(this.playerStats.getMaxHp(), this.playerFighter.getHp()));
									} else {
										this.enemyFighter.setHp(Math.min(this.enemyFighter.getMaxHp(), this.enemyFighter.getHp()));
									}

									this.addSprite(new FloatingText(this, this.getCurrentActor(), card.hpRestore, FloatingText.HP_KIND));
								}

								if (card.manaRestore > 0) {
									if (this.getCurrentActor() instanceof PlayerFighter) {
										this.playerFighter.addMana(card.manaRestore);
										this.playerFighter.setMana(Math.min(this.playerStats.getMaxMp(), this.playerFighter.getMana()));
									}

									this.addSprite(new FloatingText(this, this.getCurrentActor(), card.manaRestore, FloatingText.MP_KIND));
								}

								this.addMenu(new Effect(this, 20));
							}

							if (hasFlag(card.flags,2)) {
								if (card.attackBonus > 0) {
									this.addMenu(new Effect(this, card.effectId, card.element));
								}

								if (card.magicBonus > 0) {
									this.addMenu(new Effect(this, card.effectId, card.element));
								}

								if (card.defenseBonus > 0) {
									this.getCurrentActor().element = card.element;
									this.addStatusForCurrent(2);
									this.addMenu(new Effect(this, 19));
								}
							}

							if (hasFlag(card.flags,4)) {
								// A target that has not yet acted this round, the second actor,
								// gets one stun turn fewer.
								if (card.stunChance > 0) {
									if (this.getOpponentActor() == this.secondActor) {
										this.getOpponentActor().stunTurns = card.stunTurns - 1;
									} else {
										this.getOpponentActor().stunTurns = card.stunTurns;
									}

									this.addStatusForOpponent(5);
									this.addMenu(new Effect(this, 22, true));
								} else {
									this.addMenu(new Effect(this, 22, false));
								}
							}

							if (hasFlag(card.flags,8)) {
								this.removeStatusForCurrent(4);
								this.getCurrentActor().poisonDamage = 0;
								this.getCurrentActor().poisonTurns = 0;
								this.addMenu(new Effect(this, 21));
							}

							if (hasFlag(card.flags,16)) {
								this.addStatusForCurrent(1);
								this.getCurrentActor().boostValue = card.boostValue;
								this.addMenu(new Effect(this, 21));
							}

							if (hasFlag(card.flags,32)) {
								this.addStatusForCurrent(3);
								this.getCurrentActor().guardValue = card.guardValue;
								this.addMenu(new Effect(this, 21));
							}

							if (hasFlag(card.flags,64)) {
								if (card.poisonChance > 0) {
									this.addMenu(new Effect(this, 22, true));
									this.addStatusForOpponent(4);
									this.getOpponentActor().poisonDamage = card.poisonDamage;
									this.getOpponentActor().poisonTurns = 3;
								} else {
									this.addMenu(new Effect(this, 22, false));
								}
							}

							// Flee success is carried in poisonChance, as message 1558 set it.
							if (card.cardId == 255 || hasFlag(card.flags,128)) {
								if (card.poisonChance > 0) {
									this.setFleeSuccessFlag();
								} else {
									this.fleeSuccess = false;
									this.resultTimer = 10;
								}
							}

							if (hasFlag(card.flags,512)) {
								if (card.pierceChance > 0) {
									this.addMenu(new Effect(this, 22, true));
									this.addStatusForOpponent(6);
								} else {
									this.addMenu(new Effect(this, 22, false));
								}
							}

							// The server's damage, or -1 when it sent none.
							if (card.damage <= 0) {
								this.pendingDamage = -1;
							} else {
								this.pendingDamage = card.damage;
							}
						}

						++this.cardIndex;
					} else {
						// After both actors: a finished head-to-head battle sets the winner and
						// settles the reward card; otherwise a new choice opens.
						++this.turnPhase;
						this.cardIndex = 0;
						if (this.turnPhase > 2) {
							if (this.battleMode == 2 && this.outcome > 0) {
								// outcome 1 means the player won.
								if (this.outcome == 1) {
									this.winner = this.playerFighter;
								} else {
									this.winner = this.enemyFighter;
								}

								// The reward card is added with count 1. Without one, a win adds
								// the player's own item of rewardCardId again with count 1, and a
								// loss counts that item down by one.
								if (this.rewardCard != null) {
									this.rewardCard.count = 1;
									this.playerStats.addItem(this.rewardCard);
									this.playerStats.refreshLoad();
								} else if (this.rewardCardId > 0) {
									if (this.outcome == 1) {
										Card wonCard;
										if ((wonCard = this.playerStats.getItem(this.rewardCardId)) != null) {
											wonCard.count = 1;
											this.playerStats.addItem(wonCard);
										}

										this.playerStats.refreshLoad();
									} else {
										this.playerStats.changeItemCount(this.rewardCardId, -1);
									}
								}
							} else {
								this.resetTurn();
							}
						}
					}
				}
			}
		}
	}

	// 保存并提交战斗结果
	private void applyResult(int type) {
		// Saved HP is at least minHp, and minHp is at least 1, so the player always leaves
		// with HP of 1 or more.
		this.minHp = Math.max(1, this.minHp);
		// Saves HP, at least minHp, and MP back to the player data.
		this.player().setHp(Math.max(this.minHp, this.playerFighter.getHp()));
		this.player().setMp(this.playerFighter.getMana());
		// Only a monster battle with resultCode 65535 reports here; a win with any other code is
		// reported from the result dialog's event.
		if (this.battleMode == 1 && this.resultCode == 65535) {
			int targetMap = GameMapScreen.getMapInfo(this.mainCanvas).mapSubId;
			int tag = -1;
			// A flee (type 3) uses the map's fleeTransfer and a defeat (type 2) its
			// defeatTransfer: 2 sends the player's mapId, 3 sends map 101, and any other value the
			// current map; a win keeps the current map.
			if (type == 3) {
				tag = GameMapScreen.getMapInfo(this.mainCanvas).fleeTransfer;
			} else if (type == 2) {
				tag = GameMapScreen.getMapInfo(this.mainCanvas).defeatTransfer;
			}

			if (tag >= 0) {
				switch (tag) {
					case 1:
						targetMap = GameMapScreen.getMapInfo(this.mainCanvas).mapSubId;
						break;
					case 2:
						targetMap = this.player().mapId;
						break;
					case 3:
						targetMap = 101;
						break;
					default:
						targetMap = GameMapScreen.getMapInfo(this.mainCanvas).mapSubId;
				}
			}

			this.saveResult();
			this.getConnection().send(PacketFactory.sendBattleResult(this.player().getHp(), this.player().getMp(), this.player().getExp(), this.player().getGold(), this.resultCode, this.updatedCrime, type, targetMap));
		}
	}

	// 保存战斗记录
	private void saveResult() {
		// Records the start experience, the monster id and the experience change under battleId,
		// with a loss as a negative number such as -50. Once the table holds more than one record,
		// saveRmsResult writes it out. Errors are printed, not thrown.
		try {
			int expChange = 0;
			if (this.winner instanceof PlayerFighter) {
				expChange = this.expGain;
			} else {
				expChange = -this.expLoss;
			}

			synchronized (this.getSlotTable()) {
				this.getSlotTable().put(new Integer(this.battleId), new int[]{this.startExp, this.monsterId, expChange});
				if (this.getSlotTable().size() > 1) {
					this.mainCanvas.saveRmsResult();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// 信息窗口
	private void showMessage(String text) {
		// Sizes the wait panel to the text plus 20 pixels, centers it across the screen at menuY,
		// and keeps its left edge at 1 or more.
		this.popupRect.width = 20 + Font.getDefaultFont().stringWidth(text);
		this.popupRect.height = 10 + Font.getDefaultFont().getHeight();
		this.popupRect.x = Commands.screenWidth / 2 - this.popupRect.width / 2;
		this.popupRect.y = this.menuY;
		if (this.popupRect.x < 1) {
			this.popupRect.x = 1;
		}

	}

	/**
	 * Places the name popup just above the actor and centered on it for 15 frames, with its left
	 * edge kept at 1 or more.
	 */
	private void showMessageAt(String text, Actor actor) {
		this.popupText = text + "!";
		this.popupTimer = 15;
		this.popupRect.width = 10 + Font.getDefaultFont().stringWidth(this.popupText);
		this.popupRect.height = 10 + Font.getDefaultFont().getHeight();
		this.popupRect.x = actor.x + (actor.width - this.popupRect.width) / 2;
		this.popupRect.y = actor.y - this.popupRect.height - 2;
		if (this.popupRect.x < 1) {
			this.popupRect.x = 1;
		}

	}

	// 战斗结束
	private boolean checkBattleEnd() {
		// Only a monster battle checks HP here. The enemy is checked first, so when both reach 0
		// the player wins; message 1558 decides head-to-head battles.
		if (this.battleMode == 1) {
			if (this.enemyFighter.getHp() <= 0) {
				this.winner = this.playerFighter;
				return true;
			} else if (this.playerFighter.getHp() <= 0) {
				this.winner = this.enemyFighter;
				return true;
			}
		}

		return false;
	}

	// 属性相克
	private int getElementBonus(int src, int dst) {
		// Element bonus in percent for src hitting dst. Either element 0 gives 0 and the same
		// element gives -10 to -15; a pair in the table gives 20 to 30 when src is listed first
		// and -30 to -20 when dst is; any other pair gives 0. src 3 on dst 4 gives about +25.
		int bonus = 0;
		if (src != 0 && dst != 0) {
			byte[][] counters = new byte[][]{{3, 4}, {4, 1}, {1, 2}, {2, 5}, {5, 3}};
			if (src == dst) {
				bonus = -10 - Math.abs(this.random.nextInt() % 6);
			} else {
				for(int i = 0; i < counters.length; ++i) {
					if (src == counters[i][0] && dst == counters[i][1]) {
						bonus = 25 + this.random.nextInt() % 6;
						break;
					}

					if (dst == counters[i][0] && src == counters[i][1]) {
						bonus = -25 + this.random.nextInt() % 6;
						break;
					}
				}
			}

			return bonus;
		} else {
			return 0;
		}
	}

	/**
	 * Gives the status to whichever fighter is acting now.
	 */
	private void addStatusForCurrent(int status) {
		if (this.getCurrentActor() == this.playerFighter) {
			this.addPlayerStatus(status);
		} else {
			this.addEnemyStatus(status);
		}
	}

	/**
	 * Gives the status to the fighter not acting: the player when the enemy acts, and the enemy
	 * otherwise.
	 */
	private void addStatusForOpponent(int status) {
		if (this.getCurrentActor() == this.enemyFighter) {
			this.addPlayerStatus(status);
		} else {
			this.addEnemyStatus(status);
		}
	}

	/**
	 * Statuses are kept without duplicates.
	 */
	private void addEnemyStatus(int status) {
		if (!this.enemyFighter.statuses.contains(new Integer(status))) {
			this.enemyFighter.statuses.addElement(new Integer(status));
		}
	}

	private void addPlayerStatus(int status) {
		if (!this.playerFighter.statuses.contains(new Integer(status))) {
			this.playerFighter.statuses.addElement(new Integer(status));
		}
	}

	private void removeStatusForCurrent(int status) {
		if (this.getCurrentActor() == this.playerFighter) {
			this.removePlayerStatus(status);
		} else {
			this.removeEnemyStatus(status);
		}
	}

	private void removePlayerStatus(int status) {
		this.playerFighter.statuses.removeElement(new Integer(status));
	}

	private void removeEnemyStatus(int status) {
		this.enemyFighter.statuses.removeElement(new Integer(status));
	}

	/**
	 * turnPhase 1 is firstActor's turn and 2 is secondActor's; any other phase has no actor.
	 */
	public final Actor getCurrentActor() {
		switch (this.turnPhase) {
			case 1:
				return this.firstActor;
			case 2:
				return this.secondActor;
			default:
				return null;
		}
	}

	public final Actor getOpponentActor() {
		switch (this.turnPhase) {
			case 1:
				return this.secondActor;
			case 2:
				return this.firstActor;
			default:
				return null;
		}
	}

	/**
	 * Opens a new choice: a 30-second timer, the cursor on quick attack, both queues empty, and
	 * status 5 dropped once the player's stun turns are spent. In low memory the bar images come
	 * back, since endTurn drops them.
	 */
	private void resetTurn() {
		this.menuIndex = 0;
		this.timeLeft = 30;
		this.turnStartTime = System.currentTimeMillis();
		this.turnPhase = 0;
		this.actionDelay = 0;
		this.firePressed = false;
		this.enemyFighter.cards.removeAllElements();
		this.playerFighter.cards.removeAllElements();
		if (this.playerFighter.stunTurns == 0 && this.playerFighter.statuses.contains(new Integer(5))) {
			this.removePlayerStatus(5);
		}

		this.releaseImages();
		if (Commands.lowMemory) {
			this.loadMenuImages();
		}

	}

	// 结束行动选择
	private void endTurn() {
		// Closes the choice. In low memory the bar images give way to the aura sprite.
		if (Commands.lowMemory) {
			this.unloadMenuImages();
			System.gc();
			Thread.yield();
			this.auraSprite = ImageLoader.loadImageCached("/fight/aura.png");
		}

		// A non-empty queue becomes lastRoundCards for the next quick attack; an empty one keeps
		// the old list.
		if (this.playerFighter.cards.size() > 0) {
			this.mainCanvas.lastRoundCards.removeAllElements();

			for (int i = 0; i < this.playerFighter.cards.size(); i++) {
				this.mainCanvas.lastRoundCards.addElement(this.playerFighter.cards.elementAt(i));
			}
		}

		this.widgets.removeAllElements();
		this.currentDialog = null;
		this.pendingCommand = null;
		this.menuOpen = false;
		// Think time is the seconds used: 18 left gives 12.
		this.playerFighter.thinkTime = 30 - this.timeLeft;
		this.firePressed = false;
		// A monster battle starts playing now, the faster fighter first and the player on a tie. A
		// head-to-head battle sends the round, the think time and the card ids (null when none are
		// queued), then waits for message 1558.
		if (this.battleMode == 1) {
			this.turnPhase = 1;
			this.cardIndex = 0;
			this.timeLeft = 0;
			if (this.playerFighter.getSpeed() >= this.enemyFighter.getSpeed()) {
				this.firstActor = this.playerFighter;
				this.secondActor = this.enemyFighter;
			} else {
				this.firstActor = this.enemyFighter;
				this.secondActor = this.playerFighter;
			}

			this.pickEnemyCards();
		} else {
			this.turnPhase = -1;
			this.waitText = "等待对手行动!";
			this.showMessage(this.waitText);
			this.waitingOpponent = true;
			int[] cardIds = null;
			if (this.playerFighter.cards.size() > 0) {
				cardIds = new int[this.playerFighter.cards.size()];

				for(int i = 0; i < this.playerFighter.cards.size(); ++i) {
					cardIds[i] = ((Card) this.playerFighter.cards.elementAt(i)).cardId;
				}
			}

			this.getConnection().send(PacketFactory.sendTurnCards(this.round, this.playerFighter.thinkTime, cardIds));
		}

	}

	/**
	 * Chooses the monster's queue. Actions are sorted into support and attack, and attacks into
	 * normal (types 0 to 2) and skill (type 3). The first of flag bits 1, 2 and 4 picks the
	 * strategy (1 by default), and bits 8, 16 and 32 cap the count at 1, 2 or 3 (1 by default when
	 * actions exist); randomInt then picks a count from 1 up to that cap.
	 */
	private void pickEnemyCards() {
		if (this.enemyStats != null && this.enemyStats.actions != null) {
			byte strategy = 1;
			int chosen = 0;
			Vector attackActions = new Vector();
			Vector supportActions = new Vector();
			Vector normalAttacks = new Vector();
			Vector skillAttacks = new Vector();
			if (this.enemyStats != null) {
				int flagsOrIndex;
				for(flagsOrIndex = 0; flagsOrIndex < this.enemyStats.actions.length; ++flagsOrIndex) {
					if (this.enemyStats.actions[flagsOrIndex] != null) {
						if (!this.enemyStats.actions[flagsOrIndex].isAttack) {
							supportActions.addElement(this.enemyStats.actions[flagsOrIndex]);
						} else if (this.enemyStats.actions[flagsOrIndex].isAttack) {
							attackActions.addElement(this.enemyStats.actions[flagsOrIndex]);
							if (this.enemyStats.actions[flagsOrIndex].type == 1 || this.enemyStats.actions[flagsOrIndex].type == 2 || this.enemyStats.actions[flagsOrIndex].type == 0) {
								normalAttacks.addElement(this.enemyStats.actions[flagsOrIndex]);
							} else if (this.enemyStats.actions[flagsOrIndex].type == 3) {
								skillAttacks.addElement(this.enemyStats.actions[flagsOrIndex]);
							}
						}
					}
				}

				flagsOrIndex = this.enemyStats.flags;
				if ((flagsOrIndex & 1) == 1) {
					strategy = 1;
				} else if ((flagsOrIndex & 2) == 2) {
					strategy = 2;
				} else if ((flagsOrIndex & 4) == 4) {
					strategy = 4;
				}

				byte maxActions = 0;
				if ((flagsOrIndex & 8) == 8) {
					maxActions = 1;
				} else if ((flagsOrIndex & 16) == 16) {
					maxActions = 2;
				} else if ((flagsOrIndex & 32) == 32) {
					maxActions = 3;
				}

				if (this.enemyStats.actions.length > 0 && maxActions == 0) {
					maxActions = 1;
				}

				if (maxActions == 0) {
					return;
				}

				int actionCount = this.randomInt(maxActions) + 1;
				boolean attackChosen = false;
				int n;
				switch (strategy) {
					// Strategy 1: the first pick is an attack, a skill over a normal attack 6
					// times in 10 when both exist; later picks are distinct support actions while
					// any remain.
					case 1:
						for(n = 0; n < actionCount; ++n) {
							if (!attackChosen) {
								if (normalAttacks.size() == 0) {
									if (skillAttacks.size() > 0) {
										this.enemyFighter.cards.addElement(skillAttacks.elementAt(this.randomInt(skillAttacks.size())));
									}
								} else if (skillAttacks.size() == 0) {
									if (normalAttacks.size() > 0) {
										this.enemyFighter.cards.addElement(normalAttacks.elementAt(this.randomInt(normalAttacks.size())));
									}
								} else if (this.randomInt(10) >= 4) {
									this.enemyFighter.cards.addElement(skillAttacks.elementAt(this.randomInt(skillAttacks.size())));
								} else {
									this.enemyFighter.cards.addElement(normalAttacks.elementAt(this.randomInt(normalAttacks.size())));
								}

								attackChosen = true;
							} else if (supportActions.size() > 0) {
								Object picked;
								this.enemyFighter.cards.addElement(picked = supportActions.elementAt(this.randomInt(supportActions.size())));
								supportActions.removeElement(picked);
							}
						}
						break;
					// Strategy 2: the same as 1, but with a normal attack over a skill 6 times in
					// 10.
					case 2:
						for(n = 0; n < actionCount; ++n) {
							if (!attackChosen) {
								if (skillAttacks.size() == 0) {
									if (normalAttacks.size() > 0) {
										this.enemyFighter.cards.addElement(normalAttacks.elementAt(this.randomInt(normalAttacks.size())));
									}
								} else if (normalAttacks.size() == 0) {
									if (skillAttacks.size() > 0) {
										this.enemyFighter.cards.addElement(skillAttacks.elementAt(this.randomInt(skillAttacks.size())));
									}
								} else if (this.randomInt(10) >= 4) {
									this.enemyFighter.cards.addElement(normalAttacks.elementAt(this.randomInt(normalAttacks.size())));
								} else {
									this.enemyFighter.cards.addElement(skillAttacks.elementAt(this.randomInt(skillAttacks.size())));
								}

								attackChosen = true;
							} else if (supportActions.size() > 0) {
								Object picked;
								this.enemyFighter.cards.addElement(picked = supportActions.elementAt(this.randomInt(supportActions.size())));
								supportActions.removeElement(picked);
							}
						}
						break;
					// Strategy 4: until an attack is taken, each pick is an attack or a support
					// action on a coin flip, an attack whenever no support is left; the remaining
					// picks are support actions. A picked action is not picked again.
					case 4:
						for(n = 0; n < actionCount; ++n) {
							if (!attackChosen) {
								if (supportActions.size() == 0 || this.randomInt(2) == 0) {
									if (attackActions.size() > 0) {
										Object picked;
										this.enemyFighter.cards.addElement(picked = attackActions.elementAt(this.randomInt(attackActions.size())));
										attackActions.removeElement(picked);
										attackChosen = true;
									}
								} else if (supportActions.size() > 0) {
									Object picked;
									this.enemyFighter.cards.addElement(picked = supportActions.elementAt(this.randomInt(supportActions.size())));
									supportActions.removeElement(picked);
								}
							} else if (supportActions.size() > 0) {
								Object picked;
								this.enemyFighter.cards.addElement(picked = supportActions.elementAt(this.randomInt(supportActions.size())));
								supportActions.removeElement(picked);
							}
						}
				}

			}
		}
	}

	/**
	 * Maps nextInt into the range below exclusive by absolute value and remainder; exclusive must
	 * be above 0.
	 */
	public final int randomInt(int exclusive) {
		return Math.abs(this.random.nextInt()) % exclusive;
	}

	/**
	 * Shows the flee success message for 10 updates.
	 */
	private void setFleeSuccessFlag() {
		this.fleeSuccess = true;
		this.resultTimer = 10;
	}

	/**
	 * The escape card replaces the whole queue, and the turn ends at once.
	 */
	private void flee() {
		this.hub.resetKeys();
		this.playerFighter.cards.removeAllElements();
		this.playerFighter.cards.addElement(this.escapeCard);
		this.endTurn();
	}

	// 战斗图片
	public final Image getFightImage(String name, boolean mirror) {
		// Fight images are cached by name, mirrored ones under a mirror_ prefix. A mirrored image
		// is made by flipping the loaded one when fastMirror is set, and otherwise is loaded from
		// the same name with m before .png, so a.png gives am.png.
		Image image;
		if ((image = (Image) this.imageCache.get((mirror ? "mirror_" : "") + name)) == null) {
			int dot;
			Image source;
			if (mirror) {
				if (Commands.fastMirror) {
					image = Image.createImage(source = ImageLoader.loadImage("/fight/" + name), 0, 0, source.getWidth(), source.getHeight(), 2);
				} else if ((dot = name.indexOf(".png")) > 0) {
					String mirrorName = name.substring(0, dot) + "m.png";
					image = ImageLoader.loadImage("/fight/" + mirrorName);
				}
			} else {
				image = ImageLoader.loadImage("/fight/" + name);
			}

			this.imageCache.put((mirror ? "mirror_" : "") + name, image);
		}

		return image;
	}

	public final void handleMessage(ResourceTable data) {
		// Server messages are told apart by field 1.
		switch (data.readInt(1)) {
			case 1001:
				// Gold and resultCode apply only when the message carries this battle's id.
				if (this.battleId == data.readInt(99)) {
					this.gold = data.readInt(9);
					this.resultCode = data.readInt(102);
				}
				break;
			case 1003:
				// Closes the screen found at object -100 and shows the error in a dialog with code
				// 40, whose event closes the battle.
				this.hub.closeScreen(this.hub.getObject(-100), true);
				Dialog2 errorDialog;
				(errorDialog = new Dialog2(this.centeredRect(100, 100), true, true)).code = 40;
				errorDialog.setText(data.readString(31));
				this.addMenu(errorDialog);
				break;
			case 1554:
				// Battle start: builds the opponent from race, sex, HP and max HP, shows the start
				// banner for 8 frames just above y 110, and opens the first choice.
				this.battleStarted = true;
				if (pendingBattle != null) {
					this.removeSprite(pendingBattle);
					pendingBattle = null;
				}

				this.waitText = "战斗开始!";
				this.showMessage(this.waitText);
				this.popupRect.y = 110 - this.popupRect.height - 2;
				this.bannerTimer = 8;
				int maxHp = data.readInt(16);
				int hp = data.readInt(11);
				int sex = data.readInt(21);
				this.opponentRace = data.readInt(6);
				this.enemyFighter = new EnemyFighter(this, this.opponentRace, sex, hp, maxHp);
				this.enemyFighter.setPosition(5, 115 - this.enemyFighter.height);
				this.addSprite(this.enemyFighter);
				this.resetTurn();
				break;
			case 1555:
			case 1556:
				// The battle ends early: no timer, no turn, every menu closed, and a dialog with
				// code 70 that closes the battle; when field 96 is missing, a default text naming
				// the opponent is used.
				this.escaped = true;
				this.timeLeft = 0;
				this.battleStarted = true;
				if (pendingBattle != null) {
					this.removeSprite(pendingBattle);
					pendingBattle = null;
				}

				this.turnPhase = -2;
				this.widgets.removeAllElements();
				this.currentDialog = null;
				this.pendingCommand = null;
				this.menuOpen = false;
				Dialog2 endDialog = new Dialog2(this.centeredRect(100, 100), true, true);
				String endText = null;
				if ((endText = data.readString(96)) == null) {
					endText = this.opponentName + "苦苦哀求,看起来很可怜。";
				}

				endDialog.setText(endText);
				endDialog.code = 70;
				this.addMenu(endDialog);
				break;
			case 1558:
				// Round result. Card definitions the server sends are kept in cardMap by id, for
				// the opponent's cards.
				this.playerFighter.cards.removeAllElements();
				this.enemyFighter.cards.removeAllElements();
				byte[][] cardData;
				if ((cardData = data.readByteArrays(95)) != null) {
					for(int i = 0; i < cardData.length; ++i) {
						Card decoded = Draw.decodeCard(cardData[i]);
						this.cardMap.put(new Integer(decoded.cardId), decoded);
					}
				}

				// A positive outcome ends the battle, and the reward, crime and HP floor come with
				// it.
				this.outcome = data.readInt(121);
				if (this.outcome > 0) {
					this.rewardCardId = data.readInt(27);
					byte[] rewardData;
					if ((rewardData = data.readBytes(106)) != null) {
						this.rewardCard = Draw.decodeCard(rewardData);
					}

					this.rewardText = data.readString(31);
					this.playerStats.setCrime(data.readInt(109));
					this.cardsDirty = false;
					this.playerStats.refreshLoad();
					this.minHp = data.readInt(11);
				}

				// turnData: byte 0 is 1 when the player acts first. Then, for the player and then
				// the opponent, a count byte is followed by four bytes per card: the unsigned card
				// id, a success byte where 1 is success, and a two-byte damage. So 0, 1, 254, 1,
				// d, d, 0 means the opponent acts first, the player strikes bare-handed once, and
				// the opponent queues nothing.
				byte[] turnData = data.readBytes(118);
				int index = 0;
				index++;
				if (turnData[0] == 1) {
					this.firstActor = this.playerFighter;
					this.secondActor = this.enemyFighter;
				} else {
					this.firstActor = this.enemyFighter;
					this.secondActor = this.playerFighter;
				}

				for(int side = 0; side < 2; ++side) {
					byte cardN = turnData[index++];

					for(int n = 0; n < cardN; ++n) {
						int cardId = ByteReader.readUnsignedByte(turnData[index++]);
						boolean success = ByteReader.readUnsignedByte(turnData[index++]) == 1;
						int damage = ByteReader.readShort(turnData, index);
						index += 2;
						Card card = null;
						// 254 and 255 are the bare-hand and escape cards. The player's other cards
						// come from the pack, and the opponent's from cardMap and then the pack.
						if (cardId == 254) {
							card = this.defaultCard;
						} else if (cardId == 255) {
							card = this.escapeCard;
						} else if (side == 0) {
							card = this.playerStats.getItem(cardId);
						} else if ((card = (Card) this.cardMap.get(new Integer(cardId))) == null) {
							card = this.playerStats.getItem(cardId);
						}

						// Each card is copied, so the damage and success flags written here stay
						// off the shared card. Each chance field becomes 1 or 0 for success, with
						// flee using poisonChance.
						if (card != null) {
							(card = card.copy()).damage = damage;
							if (hasFlag(card.flags,4)) {
								if (success) {
									card.stunChance = 1;
								} else {
									card.stunChance = 0;
								}
							}

							if (hasFlag(card.flags,64)) {
								if (success) {
									card.poisonChance = 1;
								} else {
									card.poisonChance = 0;
								}
							}

							if (hasFlag(card.flags,512)) {
								if (success) {
									card.pierceChance = 1;
								} else {
									card.pierceChance = 0;
								}
							}

							if (hasFlag(card.flags,128) || card.cardId == 255) {
								if (success) {
									card.poisonChance = 1;
								} else {
									card.poisonChance = 0;
								}
							}

							if (side == 0) {
								this.playerFighter.cards.addElement(card);
							} else {
								this.enemyFighter.cards.addElement(card);
							}
						}
					}
				}

				// Closes the menus, moves to the next round and starts playing from firstActor.
				this.widgets.removeAllElements();
				this.currentDialog = null;
				this.pendingCommand = null;
				this.menuOpen = false;
				this.firePressed = false;
				++this.round;
				this.timeLeft = 0;
				this.pendingWait = 0;
				this.cardIndex = 0;
				this.waitingOpponent = false;
				this.menuOpen = false;
				this.turnPhase = 1;
			default:
		}

	}

	public final void onHide() {
		// A monster battle gives the script 1 for a win and 0 otherwise.
		if (this.winner != null && this.winner == this.playerFighter) {
			if (this.battleMode == 1) {
				Commands.scriptResult = 1;
			}
		} else {
			if (this.battleMode == 1) {
				Commands.scriptResult = 0;
			}

			int transfer = -1;
			Request request;
			// After a flee or a defeat, the map's transfer setting posts a transfer script: 1 with
			// no target, 2 back to the player's map group and map, and 3 to a fixed map.
			if (this.fleeSuccess) {
				transfer = GameMapScreen.getMapInfo(this.mainCanvas).fleeTransfer;
			} else if (this.winner != null && this.winner == this.enemyFighter) {
				transfer = GameMapScreen.getMapInfo(this.mainCanvas).defeatTransfer;
			}

			if (transfer >= 0) {
				switch (transfer) {
					case 1:
						(request = new Request(Resources.nextId())).addLine("transfer");
						this.hub.scriptQueue.post(request);
						break;
					case 2:
						(request = new Request(Resources.nextId())).addLine("transfer " + this.player().mapGroup + "," + this.player().mapId);
						this.hub.scriptQueue.post(request);
						break;
					case 3:
						(request = new Request(Resources.nextId())).addLine("transfer 1,101");
						this.hub.scriptQueue.post(request);
				}
			}
		}

		GameMapScreen mapScreen;
		FightInfo script;
		// A pending map script whose line starts with fight is marked done.
		if ((mapScreen = (GameMapScreen)this.hub.getObject(3)) != null && (script = mapScreen.pendingScript) != null && script.line.length() >= "fight".length() && script.line.substring(0, "fight".length()).equals("fight")) {
			script.done = true;
		}

		if (this.cardsDirty) {
			this.cardsDirty = false;
			this.playerStats.refreshLoad();
		}

		// Drops every battle resource, then hands the map back.
		this.imageCache.clear();
		this.imageCache = null;
		this.unloadMenuImages();
		this.auraImage = null;
		this.orderIcon = null;
		this.extraIconImage = null;
		this.auraSprite = null;
		this.signImage = null;
		this.shadowImage = null;
		this.background = null;
		this.grid = null;
		this.playerStats = null;
		this.enemyStats = null;
		this.playerFighter = null;
		this.enemyFighter = null;
		this.cardMenu = null;
		this.firstActor = null;
		this.secondActor = null;
		this.winner = null;
		pendingBattle = null;
		this.rewardCard = null;
		this.defaultCard = null;
		this.escapeCard = null;
		this.timerFont = null;
		this.cardMap = null;
		System.gc();
		Thread.yield();
		Commands.screenState = 3;
		if (Commands.lowMemory) {
			Resources.reloadMapImages();
		}

		this.mainCanvas.mapLoaded = true;
		Commands.loadState = 1;
		// Back on the map: pushed notices, trades and challenges show again (1551 set mode 2).
		ClientState.mode = 1;
	}

	// 空手或攻击型卡片
	private boolean isAttackCard(Card card) {
		// Bare hand, or a card whose flags are exactly 2 with an attack or magic bonus, counts as
		// an attack; a defense-only or mixed-flag card does not.
		if (card == this.defaultCard) {
			return true;
		} else {
			return card.flags == 2 && (card.magicBonus > 0 || card.attackBonus > 0);
		}
	}

	/**
	 * Keeps the working mana between 0 and the player's max MP.
	 */
	private void adjustMana(int amount) {
		this.mana += amount;
		this.mana = Math.max(0, this.mana);
		this.mana = Math.min(this.player().getMaxMp(), this.mana);
	}

	/**
	 * Handles events by type; the pairs 20/23, 30/33, 40/43, 60/63 and 70/73 belong to the dialogs
	 * with those codes. Any exception is printed.
	 */
	public final void handleEvent(Event event) {
		Card card;
		try {
			switch (event.type) {
				case 11:
					this.hub.resetKeys();
					// A card that cannot be used only updates the hint with the reason.
					if (this.getSelection() < 0) {
						if ((card = this.playerStats.getCard(this.cardMenu.selectedId())).kind != 2 && card.kind != 3) {
							this.menuHint = "非战斗用卡";
							return;
						}

						if (this.playerStats.getLevel() < card.requiredLevel) {
							this.menuHint = "等级不满足";
						}

						return;
					} else {
						Dialog2 dialog;
						(dialog = new Dialog2(this.centeredRect(100, 100), true, true)).code = 30;
						card = null;
						if (this.getSelection() < 100) {
							card = this.playerStats.getCard(this.getSelection());
						} else if (this.getSelection() == this.defaultCard.slotId) {
							card = this.defaultCard;
						}

						boolean isAttack = this.isAttackCard(card);
						// Choosing a queued card again removes it and reverses its mana change.
						if (this.playerFighter.cards.contains(card)) {
							if (hasFlag(card.flags,1) && card.manaRestore > 0) {
								this.adjustMana(-card.manaRestore);
							} else {
								this.adjustMana(card.manaCost);
							}

							this.playerFighter.cards.removeElement(card);
							if (isAttack) {
								this.hasAttackCard = false;
							}

							return;
						}

						int change;
						// The queue rules, in order: one card per cardId, three cards at most, one
						// attack, and without an attack at most two others, which leaves the third
						// place for an attack.
						for(change = 0; change < this.playerFighter.cards.size(); ++change) {
							if (((Card) this.playerFighter.cards.elementAt(change)).cardId == card.cardId) {
								dialog.setText("同种卡片一回合只能使用一次");
								this.addMenu(dialog);
								return;
							}
						}

						if (this.playerFighter.cards.size() >= 3) {
							dialog.setText("一回合最多使用三种不同的动作");
							this.addMenu(dialog);
							return;
						}

						if (this.hasAttackCard) {
							if (isAttack) {
								dialog.setText("一回合只能使用一种攻击型动作");
								this.addMenu(dialog);
								return;
							}
						} else if (this.playerFighter.cards.size() >= 2 && !isAttack) {
							dialog.setText("一回合最多使用两种辅助型动作");
							this.addMenu(dialog);
							return;
						}

						// The cost is checked against the working mana. Queueing a restore card
						// adds its restore, and any other card subtracts its cost: 40 mana and a
						// 15-cost card leave 25.
						if (card != null && card.manaCost > this.mana) {
							dialog.setText("念力不足,无法使用该卡片!");
							this.addMenu(dialog);
							return;
						}

						change = 0;
						if (hasFlag(card.flags,1) && card.manaRestore > 0) {
							change += card.manaRestore;
						} else {
							change -= card.manaCost;
						}

						this.adjustMana(change);
						this.playerFighter.cards.addElement(card);
						if (isAttack) {
							this.hasAttackCard = true;
						}

						// A third card submits the queue on the next update.
						if (this.playerFighter.cards.size() == 3) {
							this.pendingCommand = new Event(50, 0, null);
						}
					}
					break;
				// Updates the hint with the highlighted card's cost.
				case 12:
					if (this.getSelection() < 0) {
						this.menuHint = "无法使用";
						return;
					}

					Card selected = null;
					if (this.getSelection() < 100) {
						selected = this.playerStats.getCard(this.getSelection());
					} else {
						selected = this.defaultCard;
					}

					this.menuHint = "耗费念力:" + selected.manaCost;
					break;
				// Cancel: empties the queue and closes the menu.
				case 13:
					this.playerFighter.cards.removeAllElements();
					this.widgets.removeAllElements();
					this.currentDialog = null;
					this.pendingCommand = null;
					this.menuOpen = false;
					return;
				case -100:
					// The player stopped waiting for the drop: the battle closes, and the drop
					// message, when it comes, is kept as a system message.
					this.hub.closeScreen(this, true);
					return;
				case 20:
				case 23:
					this.hub.resetKeys();
					// A monster win whose resultCode came from message 1001 saves and reports the
					// result here and opens the drop wait; every other result closes the battle.
					if (this.battleMode == 1 && this.winner != null && this.winner == this.playerFighter && this.resultCode != 65535) {
						if (this.cardsDirty) {
							this.cardsDirty = false;
							this.playerStats.refreshLoad();
						}

						this.removeComponent((Dialog2) event.data);
						this.saveResult();
						this.getConnection().send(PacketFactory.sendBattleResult(this.player().getHp(), this.player().getMp(), this.player().getExp(), this.player().getGold(), this.resultCode, this.updatedCrime, 1, 0));
						LoadingScreen dropScreen;
						(dropScreen = new LoadingScreen("耶,敌人有物品掉落拉...", "不看了", this)).closable = true;
						this.hub.push(dropScreen);
					} else {
						this.hub.closeScreen(this, true);
					}
					return;
				case 30:
				case 33:
					this.hub.resetKeys();
					this.removeComponent((Dialog2) event.data);
					this.addMenu(this.cardMenu);
					return;
				case 40:
				case 43:
					this.hub.resetKeys();
					this.removeComponent((Dialog2) event.data);
					this.hub.closeScreen(this, true);
					return;
				// Submits the queue. With nothing queued, the highlighted card is used, checked
				// against the fighter's real mana.
				case 50:
					if (this.playerFighter.cards.size() == 0 && this.getSelection() < 0) {
						if ((card = this.playerStats.getCard(this.cardMenu.selectedId())).kind != 2 && card.kind != 3) {
							this.menuHint = "非战斗用卡";
							return;
						}

						if (this.playerStats.getLevel() < card.requiredLevel) {
							this.menuHint = "等级不满足";
						}

						return;
					}

					if (this.playerFighter.cards.size() == 0) {
						if (this.getSelection() < 100) {
							card = this.playerStats.getCard(this.getSelection());
						} else {
							card = this.defaultCard;
						}

						if (card.manaCost > this.playerFighter.getMana()) {
							Dialog2 manaDialog;
							(manaDialog = new Dialog2(this.centeredRect(100, 100), true, true)).code = 30;
							manaDialog.setText("念力不足,无法使用该卡片!");
							this.addMenu(manaDialog);
							return;
						}

						this.playerFighter.cards.addElement(card);
						this.endTurn();
					} else {
						this.endTurn();
					}
					this.hub.resetKeys();
					return;
				// Only 60 reopens the card menu after closing its dialog.
				case 60:
				case 63:
					this.hub.resetKeys();
					this.removeComponent((Dialog2) event.data);
					if (event.type == 60) {
						this.mana = this.playerFighter.getMana();
						this.openMenu();
						this.addMenu(this.cardMenu);
					}
					break;
				case 70:
				case 73:
					this.hub.resetKeys();
					this.removeComponent((Dialog2) event.data);
					this.hub.closeScreen(this, true);
			}

		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Resets the clip to the whole screen.
	 */
	private void applyClip(Graphics g) {
		g.setClip(0, 0, Commands.screenWidth, Commands.screenHeight);
	}

	/**
	 * A rect of the given size, centered across the screen at y.
	 */
	private Rect getPopupRectFor(int y, int width, int height) {
		return new Rect((Commands.screenWidth - width) / 2, y, width, height);
	}

	public final void addSprite(Sprite sprite) {
		if (!this.sprites.contains(sprite)) {
			this.sprites.addElement(sprite);
		}
	}

	public final void removeSprite(Sprite sprite) {
		this.sprites.removeElement(sprite);
	}

	// The fighters first, then what floats over them; a sprite may remove itself while drawn.
	private void renderSprites(Graphics g) {
		Sprite[] list = new Sprite[this.sprites.size()];
		this.sprites.copyInto(list);
		for (int i = 0; i < list.length; ++i) {
			list[i].render(g);
			this.applyClip(g);
		}
	}

	/**
	 * The frame's input: the event posted by the menu code, then the keys for this screen and the
	 * focused widget (a move in the card menu posts event 12 for its hint). True while a widget is
	 * up (a menu, a dialog, an effect playing) or a floating number is still rising, which holds
	 * the round back.
	 */
	private boolean handleInput(boolean[] keys, Graphics g) {
		// A frame that starts with a widget open is that widget's, also when its keys close it.
		boolean busy = !this.widgets.isEmpty();
		if (this.pendingCommand != null) {
			Event event = this.pendingCommand;
			this.pendingCommand = null;
			this.handleEvent(event);
		}
		if (!this.handleKeys(keys) && this.currentDialog != null && this.currentDialog.enabled) {
			int cursor = this.cardMenu != null ? this.cardMenu.cursor : -1;
			this.currentDialog.handleKeys(keys);
			if (this.cardMenu != null && this.currentDialog == this.cardMenu && this.cardMenu.cursor != cursor) {
				this.handleEvent(new Event(12, 0, this));
			}
		}
		if (busy || !this.widgets.isEmpty()) {
			return true;
		}
		for (int i = 0; i < this.sprites.size(); ++i) {
			if (this.sprites.elementAt(i) instanceof FloatingText) {
				return true;
			}
		}
		return false;
	}

	// The card menu's chosen id, or -1 for a card that is listed but cannot be used in battle.
	private int getSelection() {
		int id = this.cardMenu.selectedId();
		if (id >= 0 && id < 100) {
			Card card = this.playerStats.getCard(id);
			if (card == null || card.kind != 2 && card.kind != 3 || this.playerStats.getLevel() < card.requiredLevel) {
				return -1;
			}
		}
		return id;
	}

	/**
	 * Loads the action bar images; unloadMenuImages drops them, and paint skips the bar while
	 * fmenuImage is null.
	 */
	private void loadMenuImages() {
		this.fmenuImage = ImageLoader.loadImageCached("/ui/fmenu.png");
		this.tmenuImage = ImageLoader.loadImageCached("/ui/tmenu.png");
		this.selImage = ImageLoader.loadImageCached("/ui/sel.png");
	}

	private void unloadMenuImages() {
		this.fmenuImage = null;
		this.tmenuImage = null;
		this.selImage = null;
	}

}
