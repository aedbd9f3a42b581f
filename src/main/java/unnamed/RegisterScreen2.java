/*
 * Runs a multi-step registration flow on MIDP forms and then hands the result to the network
 * layer. The default constructor starts at an agreement form, then asks for a nickname and
 * password, then a role. The other constructor opens a guest-mode notice dialog instead.
 * commandAction moves the shared step counter forward and calls showStep to redraw; steps 10 and
 * 11 are error pages that lead back to step 1. Choosing a role pushes a loading screen and starts
 * the start screen's connection. handleMessage then sends the account packet and shows a result
 * dialog, which handleEvent resolves by saving the credentials or reopening the nickname form.
 */
package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.Choice;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

public final class RegisterScreen2 extends GameScreen implements CommandListener {

	private Form mainForm;
	private Command backCommand;
	private Command okCommand;
	private Command agreeCommand;
	private Command refuseCommand;
	private LoadingScreen loadingScreen;

	private TextField nicknameField;
	private TextField passwordField;
	private ChoiceGroup roleChoice;

	private String[] roleLabels;
	private String[] genders;
	/**
	 * Current page: 0 agreement, 1 nickname and password, 2 role, 3 guest dialog, 10
	 * nickname-too-long notice, 11 password-too-short notice; showStep and commandAction both
	 * switch on it.
	 */
	private int step;
	/**
	 * Set from the server reply in handleMessage (true on 201, false on 202), then read when the
	 * result dialog closes to choose between connecting and returning to step 1.
	 */
	private boolean registerSuccess;
	private Dialog2 dialog;
	private final String[] agreementLines = { "    作为知名的手机网络游戏之一，《三界传说》拥有完善的游戏机制和强壮的运行能力。为了各位用户能够更好的享受《三界传说》中的每个精彩时刻，您应该遵守以下守则：\n", "一、用户之间人人平等，这是我们对您提供服务的准则。我们努力使每个用户获得同等质量的服务，您也应该做到尊重其他用户的权利，不进行任何可能会侵害其他用户游戏质量的活动。\n", "二、为了使您在虚拟世界中拥有更多的朋友，请在游戏中注意言行举止，礼貌用语。对于散播反动、淫秽、煽动等性质内容的用户，三界传说管理小组在获得举报后将会采取禁言等管理措施。\n", "三、公平游戏是享受游戏的前提，正如每一个人都知道的，任何程序都存在BUG，虽然我们已经解决了所有已知的BUG，但是不能排除还有其他BUG存在的可能性。作为游戏用户，应该能够在发现BUG时主动向三界传说管理小组汇报。严禁利用任何BUG进行非正常性的获利，这些获利包括但不限于获得额外的经验值，道具物品等。一经发现，三界传说管理小组将有权利对该用户处以监禁处罚，甚至关闭帐户。\n",
			"四、目前游戏处于运营阶段，但游戏本身或程序还是不可避免的存在一定的不稳定因素。故可能会造成但不限于用户掉线、回档、服务器重启等事件，如出现上述或其他非可控制事件三界传说管理将不对用户作出任何补偿。\n", "五、于运营期间，为了能使用户更好的进行游戏，三界传说管理有权对服务器进行调整或关闭。有权对游戏数据进行修改、删除或复制，并包括用户的个人数据。\n", "六、用户应该自觉不参与以真实货币或者物品进行的虚拟货币或者物品的交易行为，我们将不对这一类交易中产生的任何问题进行支持或者保障。这些行为中同时包括以高额真实货币购买游戏帐户等。\n", "七、减少用户之间PK活动，虽然程序中允许进行PK行为，但任何恶意PK均将影响您在游戏中与他人正常的交流活动，友善待人能够让您获得更大的游戏乐趣。\n", "八、为了保证游戏公平性，三界传说管理将不会介入到任何用户之间的纠纷中去。\n", "九、每位用户均有请求游戏管理人员帮助的权利，但是，为了能够让更多的人获得帮助，每个用户应该自觉不与游戏管理人员闲聊。游戏管理人员有权利不回答与工作无关的其他话题\n", "十、每位用户均有监督游戏管理人员的权利，如果您发现游戏管理人员有任何违规行为，均可以通过电话或Email的形式进行举报，我们的纪律检查部门将会对该名游戏管理员进行检查及监督。\n", "十一、所有用户的个人数据包括帐号、密码等资料，已在内测结束时全部清除，请用户注意。\n", "十二、理解并且遵守示例运营商颁布的用户守则和服务承诺以及其他规定。\n", "附则：\n", "本条例的修正、发布、解释权归于示例运营商；用户使用本公司提供的在线游戏服务，即应当遵守本条例的规定；鼓励用户对本条例提出意见或建议。\n", "客服电话：00000000\n", "Email：service@operator.example\n", "示例运营商\n\n\n\n" };

	/**
	 * Only the second constructor sets this, and handleEvent case 10 calls connectToHost on it, so
	 * that path needs that constructor.
	 */
	private StartScreen loginHandler;

	/**
	 * Starts the full registration at the agreement page.
	 */
	public RegisterScreen2() {
		super(212);
		step = 0;
	}

	/**
	 * Skips registration and opens the guest notice dialog as step 3.
	 */
	public RegisterScreen2(StartScreen loginHandler) {
		super(212);
		this.loginHandler = loginHandler;
		step = 3;
	}
	/**
	 * The commands must exist before showStep runs, since every page adds or removes them.
	 */
	public final void setupScreen() {// 初始化命令函数
		okCommand = new Command("确定", Command.SCREEN, Commands.okPriority);
		backCommand = new Command("返回", Command.SCREEN, Commands.cancelPriority);
		agreeCommand = new Command("同意", Command.SCREEN, Commands.okPriority);
		refuseCommand = new Command("拒绝", Command.SCREEN, Commands.cancelPriority);
		showStep();
	}

	/**
	 * When Commands.formExists is set, steps after 0 reuse the one Form, so the listener and
	 * current display are only set for a freshly built form.
	 */
	public final void showStep() {
		switch (step) {
		case 0: {
			mainForm = new Form("用户须知");
			// With useStringItem each paragraph becomes its own item; otherwise all paragraphs are
			// joined and appended as one string.
			if (Commands.useStringItem) {
				for (int i = 0; i < agreementLines.length; i++) {
					mainForm.append(new StringItem(agreementLines[i], ""));
				}
			} else {
				String agreement = "";
				for (int i = 0; i < agreementLines.length; i++) {
					agreement += agreementLines[i];
				}
				mainForm.append(agreement);
			}

			mainForm.addCommand(agreeCommand);
			mainForm.addCommand(refuseCommand);
			// Step 0 always builds a fresh form with this listener and makes it current, which is
			// what later pages rely on when Commands.formExists reuses it.
			mainForm.setCommandListener(this);
			SanJie.getDisplay().setCurrent(mainForm);
			break;
		}

		case 1: {
			// On a reused form the agreement is retitled and emptied, but its agree and refuse
			// commands stay until they are removed below.
			if (Commands.formExists) {
				mainForm.setTitle("注册");
				mainForm.deleteAll();
			} else {
				mainForm = new Form("注册");
			}
			// Both fields are prefilled from Commands.account and Commands.password, so after an
			// error page the user sees what they typed. The 8-character cap limits the character
			// count; the double-width rule is checked later with byteLength.
			nicknameField = new TextField("昵称(最长四个汉字或八个英文字母)",
					Commands.account, 8,
					TextField.ANY);
			passwordField = new TextField("密码(四至六位)", Commands.password, 6,
					(TextField.NUMERIC | TextField.PASSWORD));
			mainForm.append(nicknameField);
			mainForm.append(passwordField);
			// Removing the agreement commands only matters on a reused form; a new form never had
			// them.
			mainForm.removeCommand(agreeCommand);
			mainForm.removeCommand(refuseCommand);
			mainForm.addCommand(okCommand);
			mainForm.addCommand(backCommand);
			// A reused form is already current and already has this listener.
			if (!Commands.formExists) {
				mainForm.setCommandListener(this);

				SanJie.getDisplay().setCurrent(mainForm);
			}
			break;
		}

		case 2: {
			if (Commands.formExists) {
				mainForm.setTitle("选择您的角色");
				mainForm.deleteAll();
			} else {
				mainForm = new Form("选择您的角色");
			}
			genders = new String[2];
			genders[0] = "男";
			genders[1] = "女";
			roleLabels = new String[6];
			roleLabels[0] = "至尊宝" + " (" + genders[0] + ")";
			roleLabels[1] = "紫霞" + " (" + genders[1] + ")";
			roleLabels[2] = "二郎神" + " (" + genders[0] + ")";
			roleLabels[3] = "小龙女" + " (" + genders[1] + ")";
			roleLabels[4] = "牛魔王" + " (" + genders[0] + ")";
			roleLabels[5] = "铁扇公主" + " (" + genders[1] + ")";

			roleChoice = new ChoiceGroup("选择您的角色", Choice.EXCLUSIVE,
					roleLabels, null);

			// Index is race*2 minus (gender-1): gender 1 (male) adds 0 and gender 0 (female) adds
			// 1. For example, race 2 with gender 0 gives 4-(0-1)=5, which is 铁扇公主. A negative race
			// selects 0.
			roleChoice
					.setSelectedIndex(
							Commands.race >= 0 ? (Commands.race * 2 - (Commands.gender - 1))
									: 0, true);
			mainForm.append(roleChoice);

			// In MIDP, adding a command already on the screen has no effect, so a reused form does
			// not get a second ok or back.
			mainForm.addCommand(okCommand);
			mainForm.addCommand(backCommand);
			if (!Commands.formExists) {
				mainForm.setCommandListener(this);

				SanJie.getDisplay().setCurrent(mainForm);
			}
			break;
		}

		case 3: {
			// Tagged with code 10, the same value handleEvent treats as an event type to connect
			// through loginHandler; closeOnBack lets back dismiss it.
			dialog = new Dialog2(centeredRect(110, 140), true, true);
			dialog.code = 10;
			dialog.setAlign(0);
			dialog.setText("您将以免费游客的方式进入三界传说，本游戏是多人在线的连网游戏。请使用“移动梦网”或“CMWAP”接入方式。");
			dialog.closeOnBack = true;
			addMenu(dialog);
			break;
		}

		// Error page for a nickname whose byteLength exceeds 8. Only back is added, and it leads
		// to step 1.
		case 10: {
			if (Commands.formExists) {
				mainForm.setTitle("提示");
				mainForm.deleteAll();
			} else {
				mainForm = new Form("提示");
			}
			if (Commands.useStringItem) {
				mainForm.append(new StringItem("您的昵称长度超过4个汉字，请重新输入。", ""));
			} else {
				mainForm.append("您的昵称长度超过4个汉字，请重新输入。");
			}
			mainForm.addCommand(backCommand);
			
			if (!Commands.formExists) {
				mainForm.setCommandListener(this);

				SanJie.getDisplay().setCurrent(mainForm);
			}
			break;
		}
		case 11: {
			if (Commands.formExists) {
				mainForm.setTitle("提示");
				mainForm.deleteAll();
			} else {
				mainForm = new Form("提示");
			}
			if (Commands.useStringItem) {
				mainForm.append(new StringItem("密码长度不能少于4位，请重新输入。", ""));
			} else {
				mainForm.append("密码长度不能少于4位，请重新输入。");
			}
			mainForm.addCommand(backCommand);
			if (!Commands.formExists) {
				mainForm.setCommandListener(this);

				SanJie.getDisplay().setCurrent(mainForm);
			}
			break;
		}
		}
	}

	private StartScreen getStartScreen() {
		return (StartScreen) hub.getObject(209);
	}

	public final void commandAction(Command c, Displayable d) {
		try {
			// Back on an error page returns to the nickname form. On any other page, and for
			// refuse on the agreement, the screen closes and the display goes back to the paused
			// hub.
			if (c == backCommand || c == refuseCommand) {
				if (step == 10 || step == 11) {
					step = 1;
					showStep();
					return;
				}
				hub.closeScreen(this, true);
				hub.setPaused(true);
				SanJie.getDisplay().setCurrent(hub);
				return;
			}
			switch (step) {
			case 0: {
				step++;
				showStep();
				break;
			}
			
			case 1: {
				// Accepts a trimmed nickname with byteLength 1 to 8 and a trimmed password of 4 to
				// 6 characters. For example, "三界ab" has byteLength 6 and passes, while five
				// Chinese characters give 10 and lead to step 10.
				if ((nicknameField.getString() != null)
						&& (passwordField.getString() != null)
						&& (byteLength(nicknameField.getString().trim()) <= 8)
						&& (byteLength(nicknameField.getString().trim()) >= 1)
						&& (passwordField.getString().trim().length() >= 4)
						&& (passwordField.getString().trim().length() <= 6)) {

					Commands.account = nicknameField.getString().trim();
					Commands.password = passwordField.getString().trim();

					step++;
					showStep();
				} else {
					if ((nicknameField.getString() != null)
							&& (byteLength(nicknameField.getString().trim()) > 8)) {
						step = 10;
						// Storing the typed values lets step 1 refill its fields when back is
						// pressed on the error page.
						Commands.account = nicknameField.getString().trim();
						Commands.password = passwordField.getString().trim();
						showStep();
					} else {
						// A blank nickname matches none of these branches, so the form stays as it
						// is with no message.
						if ((nicknameField.getString() != null)
								&& (byteLength(nicknameField.getString().trim()) >= 1)
								&& (passwordField.getString() != null)
								&& (passwordField.getString().trim().length() < 4)) {
							step = 11;
							Commands.account = nicknameField.getString().trim();
							Commands.password = passwordField.getString().trim();
							showStep();
						}
					}
				}

				break;
			}
			case 2: {
				// This inverts the selection formula in showStep. Index 3 (小龙女) gives race 1 and
				// gender 0; index 2 (二郎神) gives race 1 and gender 1.
				Commands.race = roleChoice.getSelectedIndex() / 2;
				Commands.gender = (roleChoice.getSelectedIndex() + 1) % 2;

				// The loading screen cannot be closed by the user. The start screen is then set up
				// with autoConnect taken from Commands.startMode, and the server's replies arrive
				// in handleMessage.
				loadingScreen = new LoadingScreen("正在连接三界传说，请稍候…", null, this);
				loadingScreen.closable = false;
				hub.setPaused(true);
				SanJie.getDisplay().setCurrent(hub);
				hub.push(loadingScreen);
				
				getStartScreen().autoConnect = Commands.startMode;
				getStartScreen().setupScreen();
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	// Length in which every character above 0xFF counts twice
	private int byteLength(String str) {
		// For example, "你好ab" has 4 characters plus 2 for the two Chinese ones, giving 6.
		int ret = str.length();
		if (ret == 0)
			return 0;
		for (int i = 0; i < str.length(); i++) {
			if (str.charAt(i) > 255)
				ret++;
		}
		return ret;
	}

	public final void handleEvent(Event event) {
		try {
			switch (event.type) {
			case -100: {
				hub.closeScreen(this, true);
				getStartScreen().release();
				break;
			}
			// Matches the code given to the guest dialog in step 3. It dereferences loginHandler,
			// which only the second constructor sets.
			case 10: {
				hub.closeScreen(this, true);
				SanJie.getDisplay().setCurrent(hub);
				loginHandler.connectToHost();
				break;
			}
			case 100: {
				// Both result dialogs use code 100, so registerSuccess picks the branch. On
				// success the credentials are saved again, the last-position keys are set to -1,
				// and a new loading screen bound to the start screen is pushed before it connects.
				if (registerSuccess) {
					hub.closeScreen(this, true);
					getRmsStore().save("RmsUserName", Commands.account);
					getRmsStore().save("RmsPassword", Commands.password);
					getRmsStore().putInt("RmsSaveInfo", 1);
					getRmsStore().putInt("RmsLastCol", -1);
					getRmsStore().putInt("RmsLastMapRow", -1);
					StartScreen startScreen = (StartScreen) hub
							.getObject(209);
					if (startScreen != null) {
						startScreen.state = 2;
						LoadingScreen tips = new LoadingScreen(
								"正在连接三界传说，请稍候…", null, startScreen);
						tips.closable = false;
						hub.push(tips);
						
						getStartScreen().autoConnect = Commands.startMode;
						getStartScreen().setupScreen();
					}
				} else {
					// On failure the dialog is removed and the nickname form is rebuilt. A reused
					// form stopped being current when the loading screen took the display, so it
					// is given the listener and made current again here.
					removeComponent((Dialog2) event.data);
					step = 1;
					showStep();
					if (Commands.formExists) {
						mainForm.setCommandListener(this);

						SanJie.getDisplay().setCurrent(mainForm);
					}
				}
				break;
			}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public final void handleMessage(ResourceTable dataPacket) {
		// The int at index 1 holds the message type that selects the case below.
		int msgType = dataPacket.readInt(1);
		String message = null;
		switch (msgType) {
		// Sends the account creation packet built from the stored nickname, password, gender and
		// race.
		case 100: {
			getConnection().send(PacketFactory.createAccount(Commands.account, Commands.password,
					Commands.gender, Commands.race));
			break;
		}
		// Success: the credentials are stored and a summary dialog is shown, and handleEvent case
		// 100 handles its closing.
		case 201: {
			registerSuccess = true;
			hub.closeScreen(loadingScreen, true);
			getRmsStore().save("RmsUserName", Commands.account);
			getRmsStore().save("RmsPassword", Commands.password);
			getRmsStore().putInt("RmsSaveInfo", 1);

			String roleName = "";
			// Gender 0 picks the female role of each race, which matches the labels and the
			// mapping in showStep.
			switch (Commands.race) {
			case 0:
				roleName = Commands.gender == 0 ? "紫霞" : "至尊宝";
				break;
			case 1:
				roleName = Commands.gender == 0 ? "小龙女" : "二郎神";
				break;
			case 2:
				roleName = Commands.gender == 0 ? "铁扇公主" : "牛魔王";
				break;
			}

			message = "您已经成功注册!\n\n您个人信息如下:\n昵称:"
					+ Commands.account + "\n密码:" + Commands.password
					+ "\n角色:" + roleName + "\n请牢记以上信息。";

			Dialog2 dialog = new Dialog2(
					centeredRect(BattleLayout.registerSuccessArea), true, true);
			dialog.code = 100;
			dialog.setText(message);
			addMenu(dialog);
			getStartScreen().release();
			break;
		}
		// Failure: the server's text is shown, and closing the dialog returns to step 1 through
		// handleEvent.
		case 202: {
			registerSuccess = false;
			hub.closeScreen(loadingScreen, true);
			message = dataPacket.readString(96);
			Dialog2 dialog = new Dialog2(
					centeredRect(BattleLayout.registerFailureArea), true, true);
			dialog.code = 100;
			dialog.setText(message);
			addMenu(dialog);
			getStartScreen().release();
			break;
		}
		}
	}
}
