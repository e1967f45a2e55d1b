/*
 * Holds the position, size and current state shared by the game's screens; changing the state
 * through the setter also restarts the time counted in that state.
 */
package ball;

abstract class BaseScreen {
	protected int boundsX, boundsY;
	protected int boundsWidth, boundsHeight;
	protected byte state;
	protected long stateTime;

	public final synchronized byte getState() {
		return state;
	}

	public synchronized void setState(byte state) {
		this.state = state;
		stateTime = 0;
	}

	public final void setBounds(int x, int y, int width, int height) {
		boundsX = x;
		boundsY = y;
		boundsWidth = width;
		boundsHeight = height;
	}

}
