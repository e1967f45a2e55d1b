/*
 * Shows a text-entry form for either a nickname or a mobile number, chosen from MainCanvas.state
 * when the form is first built, and handles its back and OK commands. getForm and getInputField
 * create the form, field and commands once and cache them, so the state seen on the first call
 * fixes the title and field for the life of the object. On OK, commandAction checks the text and
 * copies it into RecordText (and into HighScores for a nickname). It then sets a MenuScreen flag,
 * saves through Bootstrap.saveScores and returns the display to midlet.gameCanvas in full-screen
 * mode.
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
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;

public class InputForm implements CommandListener{
	
	Command ok;
	Command back;
	Form form;
	TextField inputField;
	MainMIDlet midlet;
	TextBox input;
	public InputForm(MainMIDlet midlet)
	{
		this.midlet=midlet;
	}
	/**
	 * Switches the display to the given screen only when alert is null; with a non-null alert
	 * nothing changes. Every call in this class passes null.
	 */
	public void showDisplayable(Alert alert, Displayable display) {
		Display screen=Display.getDisplay(this.midlet);
		if (alert == null) {
			screen.setCurrent(display);	
		}
	}
    
	// Builds the input form for the current state
	public Form getForm() {
        // Built once; later calls return the cached form even if MainCanvas.state has changed
        // since.
        if(this.form == null) {
        	switch(MainCanvas.state)
			{	
			  case 3:
				this.form = new Form("\u8f93\u5165\u6635\u79f0", new Item[] {this.getInputField()});
			    break;
			  case 4:
				  this.form = new Form("\u8f93\u5165\u624b\u673a\u53f7", new Item[] {this.getInputField()});
			      break;
			}
            form.addCommand(this.getBackCommand());
            form.addCommand(this.getOkCommand());
            form.setCommandListener(this);
          
        }
        return form;
    }
	
    public TextField getInputField() {
        if(this.inputField == null) {
        	switch(MainCanvas.state)
			{	
			  case 3:
				// The field accepts up to 3 characters of any kind; the letters-and-digits rule is
				// applied later in commandAction.
				inputField = new TextField("\u8bf7\u8f93\u51653\u4f4d\u6570\u5b57\u3001\u5b57\u6bcd\u6216\u6570\u5b57\u5b57\u6bcd\u7ec4\u5408\u6635\u79f0", null, 3, TextField.ANY);
			    break;
			  case 4:
				// Up to 11 characters, digits only.
				inputField = new TextField("\u8bf7\u8f93\u5165\u624b\u673a\u53f7", null, 11, TextField.NUMERIC);
			      break;
			}
             }
        return inputField;
    }
    
  	public Command getBackCommand() {
          if(this.back == null) {
              this.back = new Command("\u8fd4\u56de", Command.EXIT, 0);
          }
          return this.back;
    }
  	public Command getOkCommand() {
          if(this.ok == null) {
              this.ok = new Command("\u786e\u5b9a", Command.OK, 0);
          }
          return this.ok;
    }
 
  public void commandAction(Command cmd, Displayable disp) {
  	// Commands arriving from any other screen are ignored.
  	if (disp == this.form) 
  	{
          if(cmd == this.back) 
            {
        	    switch(MainCanvas.state)
      			{
        	    case 11:
        	    	// In state 11, backing out before a nickname has been accepted puts the game
        	    	// canvas into state 3; in every case the game canvas is shown again
        	    	// afterwards.
        	    	if(!MenuScreen.nameEntered)
      			    midlet.gameCanvas.enterState(3);
      			    break;
      			}
        		midlet.gameCanvas.setFullScreenMode(true);
        	    showDisplayable(null, midlet.gameCanvas  );
        	}
          else if(cmd == this.ok) 
           {
        	switch(MainCanvas.state)
  			{
        	case 11:
        		// Under MIDP, setConstraints clears the field when its contents break the new
        		// constraint, so the text is read only after the change.
        		inputField.setConstraints(TextField.ANY);
        		String nickname = inputField.getString();			
      			
      			// A nickname needs exactly three valid characters
      			if (nickname.length() == 3 && isValidName(nickname))
      			{
	      		inputField.setLabel("\u540d\u79f0\u8f93\u5165\u6210\u529f");
				RecordText.nick = HighScores.initials = this.inputField.getString();
				
				MenuScreen.nameEntered=true;
				Bootstrap.saveScores();
				// With back removed after success, OK is the only command left on this form.
				form.removeCommand(this.back);
				midlet.gameCanvas.setFullScreenMode(true);
	    	    showDisplayable(null, midlet.gameCanvas  );
      			}
	    	else 
	    	{
				inputField.setLabel("\u540d\u79f0\u8f93\u5165\u5931\u8d25\uff0c\u8bf7\u8f93\u51653\u4f4d\u6570\u5b57\u6216\u5b57\u6bcd\u6635\u79f0");
	    	}
	    	break;
	      case 4:
        	inputField.setConstraints(TextField.PHONENUMBER);
      		// The field's constraints keep the text to digits; the only check made here is the
      		// length.
      		String phone = inputField.getString();

      			// A mobile number needs exactly eleven digits
      			if (phone.length() == 11 )
      			{
      				inputField.setLabel("\u53f7\u7801\u8f93\u5165\u6210\u529f");
      				RecordText.mobile= this.inputField.getString();
      			    MenuScreen.pendingSelect = true;
					
      			    Bootstrap.saveScores();
      				form.removeCommand(this.back);
	    				        		
      	    	 midlet.gameCanvas.setFullScreenMode(true);
      	    	 showDisplayable(null, midlet.gameCanvas);
      			}
	    	else 
	    	{
				inputField.setLabel("\u53f7\u7801\u8f93\u5165\u5931\u8d25");
	    	}
	    	break;				 
  			}
          }
  		}
  }
  // True once three digits or letters are found
  boolean isValidName(String s) {
      // Counts ASCII letters and digits and stops at the third. With the caller's length-3 check,
      // all three characters must qualify: "ab9" passes, while "a1_" counts only 2 and fails.
      int valid = 0;

      for (int i = 0; i < s.length(); i++) {
          char c = s.charAt(i);
          if ((c >= '0' && c <= '9') || (c >= 'A' && c <= 'Z') || (c >= 'a' && c <= 'z')) {
              valid++;
              if (valid == 3) {
                  return true;
              }
          }
      }

      return false;
  }         

}
