/*
 * Collects either a three-character nickname or an eleven-digit mobile number in a single-field
 * LCDUI form, and handles the form's two commands. The form and field are built on first use, and
 * MainCanvas.state at that moment sets their title and input kind. On OK with acceptable input,
 * the value goes into shared static fields, Bootstrap.saveScores runs, the back command is removed
 * and the full-screen game canvas is shown again. Rejected input only changes the field label, so
 * the user can retry in place.
 */
package app.ranking;

import ball.HighScores;
import ball.MainCanvas;
import ball.MainMIDlet;
import ball.MenuScreen;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Item;
import javax.microedition.lcdui.TextField;

public class NameInputScreen implements CommandListener{
	
	MainMIDlet midlet;
	
	Form	inputForm;
	
	Command												backCommand;
	Command												okCommand;
	
	TextField inputField;
	
	public NameInputScreen (MainMIDlet midlet)
	{
		this.midlet = midlet;
	}
	
	/**
	 * The display changes only when alert is null; a non-null alert leaves the current screen as
	 * it is.
	 */
	public void showDisplayable(Alert alert, Displayable disp) {
		Display display = Display.getDisplay(midlet);
		if (alert == null)
			display.setCurrent(disp);
	}
	
	/**
	 * The form is cached after the first call, so a later change of MainCanvas.state does not
	 * rebuild it. Its single item comes from getInputField, which is the same cached field that
	 * commandAction reads.
	 */
	public Form getInputForm ()	{
		if (inputForm == null)	{
			switch(MainCanvas.state)	{
			case 3:
				inputForm = new Form("输入昵称", new Item[]{getInputField()});
				break;
			case 4:
				inputForm = new Form("输入手机号", new Item[]{getInputField()});
				break;
			}
			inputForm.addCommand(getBackCommand());
			inputForm.addCommand(getOkCommand());
			inputForm.setCommandListener(this);
		}
		return inputForm;
	}
	
	public TextField getInputField ()	{
		if (inputField == null)	{
			switch(MainCanvas.state)	{
			case 3:
				// The maximum size of 3 limits the length, but ANY allows every character, so
				// isValidName checks the content.
				inputField = new TextField("请输入3位数字、字母或数字字母组合昵称", null, 3, TextField.ANY);
				break;
			case 4:
				inputField = new TextField("请输入手机号", null, 11, TextField.NUMERIC);
				break;
			}
			
		}
		return inputField;
	}
	
	public Command getBackCommand() {
		if (backCommand == null) {
			backCommand =    new Command("返回", Command.EXIT, 0);
		}
		return backCommand; 
	}
	
	public Command getOkCommand() {
		if (okCommand == null) {
			okCommand =    new Command("确定", Command.OK, 0);
		}
		return okCommand; 
	}
	
	public void commandAction(Command command, Displayable displayable) {
		// Commands are matched by identity against the cached form and command objects; any other
		// displayable is ignored.
		if(displayable ==inputForm)
		{
			if(command == backCommand)
			{
				switch(MainCanvas.state)	{
				case 11:
					if (!MenuScreen.nameEntered)	{
						MainMIDlet.gameCanvas.enterState(3);
					}
					break;
				}
				MainMIDlet.gameCanvas.setFullScreenMode(true);
				showDisplayable(null, MainMIDlet.gameCanvas);
				
			}
			else if(command==okCommand)
			{
				switch(MainCanvas.state)	{
				case 4:
					// The constraint is reset before the text is read back.
					inputField.setConstraints(TextField.PHONENUMBER);
					// Exactly 11 characters are accepted; entering 10 digits keeps the form open
					// with the failure label.
					if (inputField.getString().length() == 11)	{
						inputField.setLabel("号码输入成功");
						NetworkStatus.mobileNumber = inputField.getString();
						MenuScreen.pendingSelect = true;
						Bootstrap.saveScores();
						// Once the back command is removed, a later showing of this form offers
						// only OK.
						inputForm.removeCommand(backCommand);
						MainMIDlet.gameCanvas.setFullScreenMode(true);
						showDisplayable(null, MainMIDlet.gameCanvas);
					}
						else
					inputField.setLabel("号码输入失败");
					break;
				case 11:
					inputField.setConstraints(TextField.ANY);
					String s = inputField.getString();
					if (s.length() == 3)	{
						if(isValidName (s))	{
							inputField.setLabel("名称输入成功");
							HighScores.initials = inputField.getString();
							RecordText.nick = HighScores.initials;
							MenuScreen.nameEntered = true;
							Bootstrap.saveScores();
							inputForm.removeCommand(backCommand);
							MainMIDlet.gameCanvas.setFullScreenMode(true);
							showDisplayable(null, MainMIDlet.gameCanvas);
						}	else	{
							inputField.setLabel("名称输入失败，请输入3位数字或字母昵称");
						}
					}	else	{
						inputField.setLabel("名称输入失败，请输入3位数字或字母昵称");
					}
					break;
				}	
			}
		}
	}
	
	/**
	 * Counts ASCII digits and letters and returns true as soon as three are found. With entry
	 * capped at 3 characters, every character must be alphanumeric. For example, "Ab9" returns
	 * true on its third character, while "a1_" reaches only 2 and returns false.
	 */
	boolean isValidName (String name)	{
		int valid = 0;
		for (int i = 0; i < name.length(); i++)	{
			if ((name.charAt(i)>='0' && name.charAt(i)<='9') || (name.charAt(i)>='A' && name.charAt(i)<='Z') || (name.charAt(i)>='a' && name.charAt(i)<='z'))	{
				if ((++valid) == 3)
						return true;
			}
		}
		return false;
	}
}
