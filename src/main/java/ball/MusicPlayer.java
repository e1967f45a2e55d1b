/*
 * Plays one MIDI track at a time on a background thread. The constructor starts playThread, whose
 * run loop sleeps until play marks a request pending and notifies, then rewinds and starts the
 * current Player. playTrack closes the previous Player and builds a new realized, prefetched one
 * from a bundled resource. play, run and the retry path all synchronize on this instance, so play
 * loads a new track before run can see pending.
 */
package ball;

import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public class MusicPlayer extends Thread {

	public static boolean enabled = false;
	static final int MIDI_FLAG = 256;
	static final int WAV_FLAG = 512;
	static final int TRACK_GAMEOVER = 256;
	static final int TRACK_SWAP_FAIL = 257;
	static final int TRACK_LIGHT = 258;
	static final int TRACK_START = 259;
	static final int TRACK_LASER = 260;
	static final int LOOP_FOREVER = 261;
	static final int TRACK_MENU = 262;
	static final int TRACK_CLEAR = 263;
	static final int TRACK_BOOM = 264;
	static final int TRACK_LEVEL_UP = 265;
	static final int TRACK_LOGO = 266;
	static final int FLAG_NONE = 11;

	/**
	 * TRACK_IDS and TRACK_FILES are parallel: a track id masked with 0xff is its index into
	 * TRACK_FILES, e.g. TRACK_LASER 260 & 0xff = 4, which is "laser.mid".
	 */
	static final int[] TRACK_IDS = { TRACK_GAMEOVER, TRACK_SWAP_FAIL, TRACK_LIGHT, TRACK_START,
			TRACK_LASER, LOOP_FOREVER, TRACK_MENU, TRACK_CLEAR, TRACK_BOOM, TRACK_LEVEL_UP, TRACK_LOGO };
	static final String[] TRACK_FILES = { "gameover.mid",
			"2.mid", "light.mid", "start.mid", "laser.mid", "open.mid",
			"menu.mid", "clear.mid", "boom.mid", "gameover.mid",
			"LOGO/joy_sound.mid" };

	public Player player;
	public Player players[] = new Player[TRACK_IDS.length];
	public boolean pending = false;
	Thread playThread;
	private int loopCount;
	private int currentTrack = -1;

	public MusicPlayer() {
		initPlayers();

		startThread();

	}

	public void initPlayers() {
	}

	public void onStop() {
	}

	public void startThread() {
		playThread = new Thread(this);
		playThread.start();
	}

	/**
	 * Runs on playThread; setMediaTime(0) makes every start replay from the beginning, even when
	 * the same track is requested again.
	 */
	public void run() {
		while (true) {
			synchronized (this) {
				try {
					while (!pending) {
						wait();
					}
				} catch (Exception e) {
				}
			}
			try {
				synchronized (this) {
					pending = false;
					if (player != null) {
						try {
							player.setMediaTime(0);
						} catch (Exception e) {

						}
						player.start();
					}
				}
			} catch (Exception e) {
				// On a start failure the current track is reloaded and left pending under the
				// lock; run waits a second, or until play() notifies, before it tries again.
				synchronized (this) {
					pending = true;
					playTrack(currentTrack);
					try {
						wait(1000);
					} catch (InterruptedException ie) {
					}
				}
			}
		}
	}

	public void playTrack(int track) {
		try {
			if (player != null) {
				player.close();
				player = null;
			}
			InputStream is = null;

			is = getClass().getResourceAsStream("/" + TRACK_FILES[track & 0xff]);
			String kind = null;
			if ((track & MIDI_FLAG) != 0) {
				kind = "audio/midi";
			} else if ((track & WAV_FLAG) != 0) {
				kind = "audio/x-wav";
			}
			player = Manager.createPlayer(is, kind);

			player.realize();

			player.prefetch();
			// Only LOOP_FOREVER repeats without end; other tracks play once per start.
			if (track == LOOP_FOREVER) {
				player.setLoopCount(-1);

			}
			is = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void setTrack(int track) {
		currentTrack = track;
	}

	public synchronized void play(int track, boolean loop) {
		loopCount = loop ? -1 : 1;
		try {
			// A request is dropped only when this track is already started; a stopped copy of the
			// same track is not reloaded, and run rewinds and restarts the existing Player.
			if ((currentTrack != track) || player == null
					|| player.getState() != Player.STARTED) {
				stopPlayback();
				if (currentTrack != track) {
					playTrack(track);
				}
				pending = true;
				currentTrack = track;
				notify();
			} else {
				return;
			}
		} catch (Exception e) {
		}
	}

	public void stopPlayback() {
		try {
			if (player != null) {
				player.stop();
			}
		} catch (Exception e) {
		}
	}

}
