package unnamed;

import game.program.SanJie;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.StringItem;
import javax.microedition.lcdui.TextField;

/**
 * Entering an existing account (输入帐号): a form for the name and the password, which are saved
 * as RmsUserName and RmsPassword, and the login goes on with them. Back leaves them as they were.
 */
public final class RegisterScreen extends GameScreen implements CommandListener {
    private Form form;
    private TextField nameField;
    private TextField passwordField;
    private StringItem prompt;
    private Command okCommand;
    private Command backCommand;

    public RegisterScreen() {
        super(213);
    }

    public void setupScreen() {
        String name = getRmsStore().getString("RmsUserName");
        form = new Form("输入帐号");
        nameField = new TextField("帐号", name == null ? "" : name, 16, TextField.ANY);
        passwordField = new TextField("密码", "", 16, TextField.PASSWORD);
        prompt = new StringItem(null, "");
        form.append(nameField);
        form.append(passwordField);
        form.append(prompt);
        okCommand = new Command("确定", Command.SCREEN, Commands.okPriority);
        backCommand = new Command("返回", Command.BACK, Commands.cancelPriority);
        form.addCommand(okCommand);
        form.addCommand(backCommand);
        form.setCommandListener(this);
        SanJie.getDisplay().setCurrent(form);
    }

    public void commandAction(Command command, Displayable displayable) {
        if (command == okCommand) {
            String name = nameField.getString().trim();
            String password = passwordField.getString().trim();
            if (name.length() == 0 || password.length() == 0) {
                prompt.setText("帐号和密码都不能为空");
                return;
            }
            getRmsStore().save("RmsUserName", name);
            getRmsStore().save("RmsPassword", password);
            // The login goes on with the account just entered: in state 2 the new connection's 100
            // sends it (both are saved, so tryLogin connects and needs no menu for its notice).
            Commands.account = name;
            Commands.password = password;
            ((StartScreen) hub.getObject(209)).tryLogin(null);
        }
        SanJie.getDisplay().setCurrent(hub);
        close();
    }
}
