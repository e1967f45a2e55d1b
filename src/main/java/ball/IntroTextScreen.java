/*
 * Shows one of seven images, picked at random, with a matching text that scrolls up beneath it
 * until a key is pressed. loadResources chooses pickIndex and loads any images not yet held.
 * drawScreen paints the image, draws the clipped text at scrollOffset and records where it ended
 * in textEndY. pollKeyAction moves the text up by 2 per call while its bottom is still below
 * textAreaY, and returns 12 on any key or -1 otherwise. drawWrappedText breaks a string into lines
 * by pixel width or at '|' markers.
 */
package ball;

import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class IntroTextScreen implements GameConstants {

	static final int STATE_IDLE = 0, BREAK_END = 1;

	Image[] ballImages = new Image[7];

	/**
	 * Seven entries that line up with ballImages, so one pickIndex selects both the picture and
	 * its text.
	 */
	String[] descriptions = {
			"\u4e2d\u56fd\u56fd\u5bb6\u9986\u5c55\u9986\u4e3b\u9898\uff1a\u663e\u793a\u57ce\u5e02\u53d1\u5c55\u4e2d\u7684\u4e2d\u534e\u667a\u6167\u3002\u5916\u89c2\u4ee5\u201c\u4e1c\u65b9\u4e4b\u51a0\uff0c\u9f0e\u76db\u4e2d\u534e\uff0c\u5929\u4e0b\u7cae\u4ed3\uff0c\u5bcc\u5eb6\u767e\u59d3\u201d\u7684\u6784\u601d\u4e3b\u9898\uff0c\u8868\u8fbe\u4e2d\u56fd\u6587\u5316\u7684\u7cbe\u795e\u4e0e\u6c14\u8d28\uff0c\u5c55\u9986\u793a\u4ee5\u201c\u5bfb\u89c5\u201d\u4e3a\u4e3b\u7ebf\uff0c\u5e26\u9886\u53c2\u89c2\u8005\u5728\u53d1\u73b0\u5e76\u611f\u609f\u57ce\u5e02\u53d1\u5c55\u4e2d\u7684\u4e2d\u534e\u667a\u6167\uff0c\u56de\u6eaf\u3001\u63a2\u5bfb\u4e2d\u56fd\u57ce\u5e02\u7684\u5e95\u8574\u548c\u4f20\u7edf\u3002\u968f\u540e\u5f15\u5bfc\u53c2\u89c2\u8005\u8d70\u5411\u672a\u6765\uff0c\u611f\u609f\u7acb\u8db3\u4e8e\u4e2d\u534e\u4ef7\u503c\u89c2\u548c\u53d1\u5c55\u89c2\u7684\u672a\u6765\u57ce\u5e02\u53d1\u5c55\u4e4b\u8def\u3002",
			"\u4e16\u535a\u8f74\u662f\u4e2d\u56fd2010\u5e74\u4e0a\u6d77\u4e16\u535a\u4f1a\u4e3b\u5165\u53e3\u548c\u4e3b\u8f74\u7ebf\uff0c\u4e3a\u534a\u655e\u5f00\u5f0f\u5efa\u7b51\uff0c\u662f\u4e16\u535a\u4f1a\u4e00\u8f74\u56db\u9986\u4e94\u5927\u6c38\u4e45\u5efa\u7b51\u4e4b\u4e00\uff0c\u662f\u4e00\u4e2a\u591a\u529f\u80fd\u5927\u578b\u5546\u4e1a\u3001\u4ea4\u901a\u7efc\u5408\u4f53\uff0c\u5145\u5206\u5c55\u73b0\u4e86\u201c\u7eff\u8272\u4e16\u535a\u201d\u4e0e\u201c\u79d1\u6280\u4e16\u535a\u201d\u7684\u7279\u70b9\u3002",
			"\u57ce\u5e02\u4eba\u9986\u4e3b\u9898\uff1a\u4eba\u7684\u5168\u9762\u53d1\u5c55\u662f\u57ce\u5e02\u53ef\u6301\u7eed\u53d1\u5c55\u7684\u524d\u63d0\u3002\u4ee5\u4eba\u7684\u9700\u6c42\u4e0e\u53d1\u5c55\u4e3a\u4e3b\u7ebf\uff0c\u8bb2\u8ff0\u57ce\u5e02\u4e2d\u201c\u4eba\u7684\u6545\u4e8b\u201d\u3002\u8ba9\u53c2\u89c2\u8005\u4e86\u89e3\u57ce\u5e02\u4eba\u7684\u4e0d\u540c\u9700\u6c42\uff0c\u4f53\u9a8c\u201c\u4eba\u4eec\u7559\u5728\u57ce\u5e02\uff0c\u662f\u4e3a\u4e86\u66f4\u597d\u5730\u751f\u6d3b\u201d\u3002",
			"\u57ce\u5e02\u751f\u547d\u9986\u4e3b\u9898\uff1a\u57ce\u5e02\u5982\u540c\u4e00\u4e2a\u751f\u547d\u6d3b\u4f53\uff0c\u57ce\u5e02\u751f\u547d\u5065\u5eb7\u9700\u8981\u4eba\u7c7b\u5171\u540c\u5584\u5f85\u548c\u5475\u62a4\u3002\u9986\u5185\u901a\u8fc7\u9ad8\u79d1\u6280\u7684\u624b\u6cd5\uff0c\u8868\u660e\u57ce\u5e02\u5177\u5907\u751f\u547d\u7684\u7ed3\u6784\u548c\u7075\u9b42\u3002\u57ce\u5e02\u751f\u751f\u4e0d\u606f\uff0c\u7ef4\u7cfb\u4e8e\u4ee3\u8c22\u5faa\u73af\uff0c\u4f9d\u8d56\u4e8e\u7cbe\u795e\u529b\u91cf\uff0c\u4eba\u4e0e\u57ce\u5e02\u95f4\u7684\u4e0d\u65ad\u8c03\u9002\u7ef4\u6301\u7740\u57ce\u5e02\u751f\u547d\u548c\u8c10\u3002",
			"\u57ce\u5e02\u5730\u7403\u9986\u4e3b\u9898\uff1a\u4eba\u7c7b\u3001\u57ce\u5e02\u3001\u5730\u7403\u662f\u5171\u8d0f\u3001\u5171\u751f\u7684\u5173\u7cfb\u3002\u5c55\u9986\u5185\u8bbe\u7f6e\u4e94\u4e2a\u5c55\u533a\uff0c\u5206\u522b\u8bb2\u8ff0\u57ce\u5e02\u7684\u53d1\u5c55\u4e0e\u8fc7\u5ea6\u53d1\u5c55\u9020\u6210\u7684\u751f\u6001\u95ee\u9898\uff0c\u5c55\u73b0\u4e86\u4eba\u7c7b\u5bf9\u57ce\u5e02\u53ca\u73af\u5883\u95ee\u9898\u7684\u8ba4\u77e5\u3001\u89c9\u9192\u4e0e\u52aa\u529b\u3002\u53c2\u89c2\u8005\u901a\u8fc7\u4e0e\u5c55\u54c1\u7684\u60c5\u611f\u4e92\u52a8\uff0c\u53ef\u8ba4\u8bc6\u5230\u57ce\u5e02\u65e2\u662f\u95ee\u9898\u7684\u5236\u9020\u8005\uff0c\u4e5f\u662f\u95ee\u9898\u7684\u89e3\u51b3\u8005\u3002",
			"\u57ce\u5e02\u8db3\u8ff9\u9986\u4e3b\u9898\uff1a\u5c55\u793a\u4e16\u754c\u57ce\u5e02\u4ece\u8d77\u6e90\u8d70\u5411\u73b0\u4ee3\u6587\u660e\u7684\u5386\u7a0b\u4e2d\uff0c\u4eba\u4e0e\u57ce\u5e02\u4e0e\u73af\u5883\u4e4b\u95f4\u4e92\u52a8\u53d1\u5c55\u7684\u5386\u53f2\u8db3\u8ff9\u3002\u878d\u5408\u4e86\u4f20\u7edf\u548c\u73b0\u4ee3\u7684\u5c55\u793a\u624b\u6bb5\uff0c\u4ee5\u57ce\u5e02\u53d1\u5c55\u7684\u65f6\u95f4\u987a\u5e8f\u4e3a\u4e3b\u7ebf\uff0c\u901a\u8fc7\u4e09\u4e2a\u5c55\u5385\uff0c\u5206\u5c42\u6b21\u5730\u5c55\u73b0\u8bde\u751f\u4e0e\u5d1b\u8d77\u7684\u57ce\u5e02\u5143\u7d20\u3001\u4eba\u6587\u4e0e\u8f6c\u578b\u7684\u57ce\u5e02\u54f2\u7406\u3001\u521b\u610f\u4e0e\u548c\u8c10\u7684\u57ce\u5e02\u667a\u6167\u3002",
			"\u57ce\u5e02\u672a\u6765\u9986\u4e3b\u9898\u4e3a\uff1a\u68a6\u60f3\u5f15\u9886\u4eba\u7c7b\u57ce\u5e02\u7684\u672a\u6765\u3002\u9986\u5185\u7684\u5c55\u793a\u4ee5\u4e92\u52a8\u65b9\u5f0f\u5f00\u59cb\uff0c\u9080\u8bf7\u53c2\u89c2\u8005\u7545\u60f3\u672a\u6765\u7684\u57ce\u5e02\uff0c\u5c55\u793a\u5386\u53f2\u4e0a\u4eba\u4eec\u5bf9\u672a\u6765\u57ce\u5e02\u7684\u68a6\u60f3\u3001\u8bbe\u8ba1\u4e0e\u5b9e\u8df5\uff0c\u8868\u660e\u672a\u6765\u57ce\u5e02\u5efa\u7acb\u5728\u4eca\u65e5\u6311\u6218\u7684\u57fa\u7840\u4e0a\uff0c\u5e76\u4e14\u7545\u60f3\u672a\u6765\u57ce\u5e02\u7684\u5404\u79cd\u53ef\u80fd\uff0c\u9610\u8ff0\u63a8\u52a8\u4eba\u7c7b\u8fdb\u6b65\u6c38\u6052\u4e0d\u53d8\u7684\u7cbe\u795e\u5143\u7d20\u3002" };

	int pickIndex;
	Random random = new Random();

	MainCanvas canvas;
	/**
	 * Vertical shift of the text in pixels; it is zero or negative, grows more negative as the
	 * text scrolls up, and is reset only by releaseResources.
	 */
	int scrollOffset = 0;
	/**
	 * Both values are written by drawScreen and read by pollKeyAction, so scrolling uses the
	 * figures from the last frame; before the first draw both are 0 and nothing scrolls.
	 */
	int textAreaY, textEndY;
	long startTime, lastTick;

	public void setCanvas(MainCanvas src) {
		canvas = src;
	}

	/**
	 * setCanvas must have been called first, because canvas is dereferenced on every call.
	 */
	public int pollKeyAction() {
		// textEndY is the y just below the last line, so scrolling goes on until the text's bottom
		// has risen to the prompt row at textAreaY.
		if (textEndY - textAreaY > 0)
			scrollOffset -= 2;
		// any key continues
		if (canvas.isKeyPressed(flagAllKeys)) {
			return 12;
		}
		return -1;
	}

	/**
	 * Dropping the images lets the next loadResources call reload all seven, and resetting
	 * scrollOffset starts the next text from the bottom again.
	 */
	public void releaseResources() {
		scrollOffset = 0;
		for (int i = 0; i < ballImages.length; i++)
			ballImages[i] = null;
		System.gc();
	}

	/**
	 * Each call picks a fresh index, so a repeat visit may show a different picture and text.
	 */
	public void loadResources() {
		// The remainder of nextInt() % 7 lies in -6..6, so its absolute value gives an index in
		// 0..6 into descriptions and ballImages.
		pickIndex = Math.abs(random.nextInt() % 7);
		startTime = System.currentTimeMillis();
		System.gc();

		// The null test loads only the missing images, so a second call without releaseResources
		// reuses those already loaded.
		for (int i = 0; i < ballImages.length; i++) {
			if (ballImages[i] == null)
				ballImages[i] = GameUtils.loadImage("ball_" + i + ".png");
		}
	}

	/**
	 * With screenHeight 208, font height 16 and an image 100 high, textAreaY is 192 and the clip
	 * runs from y 103 with height 192-3-100=89. The first line starts at 192 + scrollOffset, so it
	 * begins hidden and scrolls into view.
	 */
	public void drawScreen(Graphics g) {
		int centerX = 88;
		int top = 3;
		// clear background and draw the picture
		g.setColor(0x000000);
		g.fillRect(0, 0, screenWidth, screenHeight);
		// x 88 is used with a horizontally centred anchor for both the image and the prompt below.
		g.drawImage(ballImages[pickIndex], centerX, top, CENTER_ANCHOR);
		// draw scrolling description text below the picture
		g.setColor(0xFFFFFF);
		textAreaY = screenHeight - smallFont.getHeight();
		// The clip spans from the image's bottom edge to textAreaY, so scrolled text never covers
		// the picture or the prompt row.
		g.setClip(0, top + ballImages[pickIndex].getHeight(),
				screenWidth, textAreaY
						- top - ballImages[pickIndex].getHeight());
		textEndY = drawWrappedText(g, descriptions[pickIndex], 0,
				textAreaY + scrollOffset, screenWidth, smallFont.getHeight(),
				ALIGN_LEFT, true);
		// The full-screen clip is restored so that the prompt string, which lies outside the text
		// clip, is drawn.
		g.setClip(0, 0, screenWidth, screenHeight);
		g.drawString("按任意键继续", centerX, screenHeight
				- smallFont.getHeight(), CENTER_ANCHOR);

	}

	static final int ALIGN_LEFT = 0, TOP_ANCHOR = Graphics.TOP
			| Graphics.LEFT, CENTER_ANCHOR = Graphics.TOP | Graphics.HCENTER;

	// draw wrapped text
	static final int LINE_SPACING = 4;

	// rectHeight is the height of one text line; returns the y below the last line
	public static int drawWrappedText(Graphics g, String txt, int x, int y,
			int rectWidth, int rectHeight, int alig, boolean autoAddBlank) {
		// Each pass tests the substring from lineBeginOffset to offset. A line is emitted when
		// that substring grows too wide, when the text runs out, or at a '|'. Every emitted line
		// moves y down by LINE_SPACING + rectHeight: with rectHeight 12, two lines starting at y
		// 100 return 132.
		int strlen = txt.length();
		int lineBeginOffset = 0;
		int newDrawX;
		int drawAnochor;

		// Left alignment anchors each line's left edge at x; any other value anchors its centre at
		// x + rectWidth/2.
		if (alig == ALIGN_LEFT) {
			newDrawX = x;
			drawAnochor = TOP_ANCHOR;
		} else {
			newDrawX = x + rectWidth / 2;
			drawAnochor = CENTER_ANCHOR;
		}
		g.setFont(smallFont);
		int offset = 0;
		while (true) {
			int newLineFlag = 0;
			// determine width beyond maxWidth or not
			if (smallFont.substringWidth(txt, lineBeginOffset, offset
					- lineBeginOffset) > rectWidth) {
				// Stepping offset back by one leaves the character that caused the overflow as the
				// first character of the next line.
				newLineFlag = 2;
				offset--;
			} else if (offset >= strlen) {
				// line ended
				newLineFlag = 1;
			} else if (txt.charAt(offset) == '|') {
				// The '|' itself is not drawn, since the substring stops before it; it is skipped
				// below when the next line begins.
				newLineFlag = 3;
			}
			if (newLineFlag != 0) {
				// draw line
				if (offset > 0) {
					g.drawSubstring(txt, lineBeginOffset, offset
							- lineBeginOffset, newDrawX, y, drawAnochor);

					// if the current line ends with an a-zA-Z char and the next
					// char is an a-zA-Z character,
					// we must paint a hyphen
					char c = txt.charAt(offset - 1);
					if ((c >= 'a' && c <= 'z' || c >= 'A' && c <= 'Z')
							&& offset < txt.length()) {
						char next = txt.charAt(offset);
						if (next >= 'a' && next <= 'z' || next >= 'A'
								&& next <= 'Z') {
							// The hyphen x is the line's end: its start x plus its width when left
							// aligned, its centre x plus half its width when centred.
							g.drawString(
									"-",
									newDrawX
											+ smallFont.stringWidth(txt.substring(
													lineBeginOffset, offset)) / (alig == ALIGN_LEFT ? 1 : 2),
									y, drawAnochor);
						}
					}
				}
				// y advances even when offset is 0 and nothing is drawn, so an empty first line
				// still takes up a row.
				y += LINE_SPACING + rectHeight;
				lineBeginOffset = offset;
				if (newLineFlag == 1) { // the txt has been ended
					return y;
				}
				if (autoAddBlank) {
					// when a new line begins, its first chars may be spaces or wrap codes
					while (lineBeginOffset < strlen
							&& (txt.charAt(lineBeginOffset) == ' ' || txt
									.charAt(lineBeginOffset) == '|')) {
						lineBeginOffset++;
						offset++;
					}
				} else if (txt.charAt(lineBeginOffset) == '|') {
					// Without autoAddBlank only one '|' is skipped, so leading spaces stay on the
					// new line.
					lineBeginOffset++;
				}
			}
			// This also runs right after a break, so the next pass measures a one-character
			// substring of the new line.
			offset++;
		}

	}

}
