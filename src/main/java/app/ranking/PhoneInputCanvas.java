/*
 * Draws a phone-number entry screen and advances it one key at a time. update reads the key code
 * left in keypad. In the input state each number key appends a digit, and the call after the
 * eleventh digit stores the number in RecordText.mobile, sets MenuScreen.pendingSelect, saves and
 * switches to the success state. Any other key switches to the invalid state; from invalid or
 * success a non-zero key returns to input, and leaving success also sets game.state to 4. paint
 * clears the screen and draws the text for the current state.
 */
package app.ranking;

import ball.GameConstants;
import ball.MainCanvas;
import ball.MenuScreen;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class PhoneInputCanvas implements GameConstants{
	MainCanvas game;

	public int reserved;

	public static final int STATE_INPUT = 0;
	public static final int STATE_INVALID = 1;
	public static final int STATE_SUCCESS = 2;
	/**
	 * Holds one of the three STATE_ constants above; paint and update both branch on it.
	 */
	public int state = STATE_INPUT;

	/**
	 * Digits entered so far; cleared once a complete number has been stored.
	 */
	StringBuffer phoneNumber = new StringBuffer();
	public int keypad;
	public PhoneInputCanvas()
	{
		this.state = STATE_INPUT;
	}



	public void paint(Graphics g)
	{
		g.setColor(0);
		g.fillRect(0, 0, screenWidth, screenHeight);
		switch (this.state)
		{
		case STATE_INPUT:
			g.setColor(0xffffff);
			g.drawString("\u8bf7\u8f93\u5165\u624b\u673a\u53f7\uff1a", 0, 0, Graphics.TOP | Graphics.LEFT);
			g.drawString(phoneNumber.toString(), 30, 50, Graphics.TOP | Graphics.LEFT);
			break;
		case STATE_INVALID:
			g.setColor(0xffffff);
			// A band across the screen from y 73, 73 pixels high, that holds the message.
			g.fillRect(0, 73, screenWidth, 73);
			g.setColor(0x000000);
			g.drawString("\u8bf7\u6b63\u786e\u8f93\u5165\u624b\u673a\u53f7\uff01", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		case STATE_SUCCESS:
			g.setColor(0xffffff);
			g.fillRect(0, 73, screenWidth, 73);
			g.setColor(0x000000);
			g.drawString("\u624b\u673a\u53f7\u8f93\u5165\u6210\u529f\uff01", 88, 110, Graphics.BOTTOM | Graphics.HCENTER);
			break;
		}

	}

	public void update()
	{
		switch (this.state)
		{
		case STATE_INPUT:
			// Eleven digits make a complete number; digits already typed are kept when the invalid
			// state returns to input.
			if (phoneNumber.length() != 11)
			{
				String digit = keyToDigit(keypad);
				// Any result longer than one character, such as the three-character marker from
				// keyToDigit, means a key other than 0 to 9.
				if (digit.length() != 1)
				{
					this.state = STATE_INVALID;
					break;
				}
				phoneNumber.append(digit);
			}
			else
			{
				RecordText.mobile = phoneNumber.toString();
				MenuScreen.pendingSelect = true;
				Bootstrap.saveScores();

				this.state = STATE_SUCCESS;
				phoneNumber.delete(0, phoneNumber.length());
			}

			break;
		case STATE_INVALID:
			if (keypad != 0)
				this.state = STATE_INPUT;
			break;
		case STATE_SUCCESS:
			if (keypad != 0)
			{
				game.state = 4;
				this.state = STATE_INPUT;
			}
			break;
		}
	}

	public void refresh()
	{
		int currentState = this.state;
	}



	// Maps a number key to its digit; any other key marks the input invalid
	private String keyToDigit(int keypad)
	{
		String value;
		try
		{
			// Non-number keys return a three-character string and set state here; the exception
			// path returns the same string without setting state, and update then sets it from the
			// length.
			switch (keypad)
			{
			case Canvas.KEY_NUM0:
				value = String.valueOf(0);
				break;
			case Canvas.KEY_NUM1:
				value = String.valueOf(1);
				break;
			case Canvas.KEY_NUM2:
				value = String.valueOf(2);
				break;
			case Canvas.KEY_NUM3:
				value = String.valueOf(3);
				break;
			case Canvas.KEY_NUM4:
				value = String.valueOf(4);
				break;
			case Canvas.KEY_NUM5:
				value = String.valueOf(5);
				break;
			case Canvas.KEY_NUM6:
				value = String.valueOf(6);
				break;
			case Canvas.KEY_NUM7:
				value = String.valueOf(7);
				break;
			case Canvas.KEY_NUM8:
				value = String.valueOf(8);
				break;
			case Canvas.KEY_NUM9:
				value = String.valueOf(9);
				break;
			case -7:
			case -6:
			case -5:
			case -4:
			case -3:
			case -2:
			case -1:
			case Canvas.KEY_POUND:
			case Canvas.KEY_STAR:
				value = "abc";
				state = STATE_INVALID;
				break;
			default:
				value = "abc";
				state = STATE_INVALID;
				break;
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			value = "abc";
		}
		return value;
	}
}
