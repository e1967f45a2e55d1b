package ball;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import javax.microedition.rms.RecordStoreNotFoundException;

import app.ranking.Bootstrap;
import app.ranking.RecordText;

/**
 * Keeps score tables, names and boolean flags in static fields, persisted to record store records
 * 1 (scores) and 2 (flags).
 */
public class HighScores implements GameConstants {

	private static final byte TRUE_FLAG = 1, FALSE_FLAG = 2;
	static byte soundFlag = 0, second = 0;

	private static RecordStore rs;
	
	public static Vector flags = new Vector();
	public static final int MAX_SCORES = 11, HIGHSCORES_PER_SCREEN = 5;
	
	public static String[] scoreTextLabels = new String[] {
		"名次", " ", "名称", "  ", "分数","\n"};
	
	public static String EMPTY_STRING = "";
	public static String[] names = new String[] {
			EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING,
			EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING,
			EMPTY_STRING, EMPTY_STRING, EMPTY_STRING, EMPTY_STRING };
	public static String initials = EMPTY_STRING;
	
	public static int[] scores = new int[MAX_SCORES];
	
	private static final String RECORD_STORE_NAME = "swophy";
	public static final String NUMBER_STORE_NAME = "NUMBER";
	
	/**
	 * A negative index reads as true and is ignored by setFlag.
	 */
	public static boolean getFlag(byte ix) {
		if (ix < 0)
			return true;
		else
			return ((Boolean) flags.elementAt(ix)).booleanValue();
	}
	
	public static void setFlag(byte ix, boolean b) {
		if (ix < 0)
			return;
		else
			flags.setElementAt(new Boolean(b), ix);
	}

	private static byte addFlag(boolean b) {
		flags.addElement(new Boolean(b));
		// The returned index fits in a byte, so at most 128 flags can be addressed.
		return (byte) (flags.size() - 1);
	}

	/**
	 * Loads the player name, scores, progress and flags from the record store.
	 * Creates the store with an empty score record and the current flags if it is empty.
	 * 
	 * @throws RecordStoreException
	 */
	public static void loadScores() throws RecordStoreException {
		rs = RecordStore.openRecordStore(RECORD_STORE_NAME, true);
		// A fresh store gets an empty record 1 and the current flags in record 2, so both IDs
		// exist for later setRecord calls.
		if (rs.getNumRecords() == 0) {
			// If no record was added yet, store an empty record in ID 1
			for (int ii = 1; ii < 2; ii++) {
				rs.addRecord(null, 0, 0);
			}
			
			// saving flags
			byte[] bs = new byte[flags.size()];
			// initFlags must run first; otherwise flags is empty and record 2 stays empty.
			for (byte i = 0; i < flags.size(); i++) {
				bs[i] = (byte) (getFlag(i) ? 1 : 0);
			}
			rs.addRecord(bs, 0, bs.length);
		}
		if (rs.getRecordSize(1) > 0) {
			byte[] b = rs.getRecord(1);
			// extract the high score information
			DataInputStream dataStream;
			dataStream = new DataInputStream(new ByteArrayInputStream(b));
			try {
				// Read the high score information
				RecordText.nick = dataStream.readUTF();;
				for (int i = 0; i < MAX_SCORES; i++) {
					scores[i] = dataStream.readInt();
					names[i] = dataStream.readUTF();
				}
				
				for (int i = 0; i < 3; i++) {
					LevelProgress.getInstance().unlockedStages[i] = dataStream.readInt();
				}
				// Runs after progress is read so reset sees the loaded values.
				LevelProgress.getInstance().resetCurrentStages();

				BoardPanel.levelIndex = dataStream.readInt();
			} catch (IOException e) {
				System.out.println(e.toString());
			}
		} else { // If no highscores were loaded initialize score values
			for (int i = 0; i < MAX_SCORES; i++) {
				scores[i] = 0;
			}
		}
		Thread.yield();

		// Reading flags from ID 2
		byte[] b = rs.getRecord(2);
		// Extra stored bytes beyond flags.size() throw from setElementAt.
		for (byte i = 0; i < b.length; i++) {
			setFlag(i, (b[i] == 1));
		}
		
		rs.closeRecordStore();
		rs = null;
	}
	
	private static void saveScores() throws RecordStoreException {
		// Opens without create, so a missing store throws and saveSafely rebuilds it.
		rs = RecordStore.openRecordStore(RECORD_STORE_NAME, false);

		// store all scores and their names in ID 1
		try {
			ByteArrayOutputStream bytes = new ByteArrayOutputStream();
			DataOutputStream dataStream = new DataOutputStream(bytes);
			dataStream.writeUTF(RecordText.nick);
			for (int i = 0; i < MAX_SCORES; i++) {
				dataStream.writeInt(scores[i]);
				dataStream.writeUTF(names[i]);
			}
			
			for (int i = 0; i < 3; i++) {
				dataStream.writeInt(LevelProgress.getInstance().unlockedStages[i]);
			}
			dataStream.writeInt(BoardPanel.levelIndex); 

			byte[] b = bytes.toByteArray();
			rs.setRecord(1, b, 0, b.length);
		} catch (IOException e) {
			System.out.println(e.toString());
		}

		// saving flags
		byte[] b2 = new byte[flags.size()];
		for (byte i = 0; i < flags.size(); i++) {
			b2[i] = (byte) (getFlag(i) ? 1 : 0);
		}
		// Flags are written as 1 or 0; loadScores treats any other byte as false.
		rs.setRecord(2, b2, 0, b2.length);

		// Don't forget the cleanup
		rs.closeRecordStore();
		rs = null;
	}
	
	/**
	 * @param b
	 *            if true all records are deleted otherwise only high score data is kept
	 * @return boolean Returns 'true' when all data was reset
	 */
	public static boolean resetStore(boolean b) {
		boolean resetHighScore = false;
		try {
			int keptScores[] = new int[MAX_SCORES];
			String tmpNames[] = new String[MAX_SCORES];
			boolean tmpSoundFlag = true;
			int level0Unlocked = 1, level1Unlocked = 1, level2Unlocked = 1;
			
			// When keeping data, copies of the current arrays and the first flag are held in
			// memory before the store is deleted, as loadScores zeroes scores in place.
			if (!b) {
				System.arraycopy(scores, 0, keptScores, 0, MAX_SCORES);
				System.arraycopy(names, 0, tmpNames, 0, MAX_SCORES);
				tmpSoundFlag = getFlag(soundFlag);
			}
			if (rs != null) {
				try {
					rs.closeRecordStore();
				} catch (RecordStoreException rse) {
				}
			}
			try {
				RecordStore.deleteRecordStore(RECORD_STORE_NAME);
			} catch (RecordStoreNotFoundException rsnfe) {
			}

			// Rebuilds the store empty; loadScores also resets scores to zeros since record 1 is
			// empty.
			loadScores();

			if (b) {
				resetHighScore = true;
			} else {
				scores = keptScores;
				names = tmpNames;
				setFlag(soundFlag, tmpSoundFlag);
				// Writes the kept values back into the new store.
				saveScores();
			}
		} catch (RecordStoreException rse) {
			// On failure only the scores are reset; names stay as they were.
			scores = new int[HighScores.MAX_SCORES];
			setFlag(soundFlag, true);
			resetHighScore = true;
		}
		return resetHighScore;
	}

	public static boolean[] getFlags() {
		int size = flags.size();
		boolean[] bs = new boolean[size];
		for (int ii = 0; ii < size; ii++) {
			bs[ii] = ((Boolean) flags.elementAt(ii)).booleanValue();
		}
		return bs;
	}

	public static void initFlags() {
		Vector labels = new Vector(0, 2);
		labels.addElement(UiStrings.soundOnText);
		labels.addElement(UiStrings.enterPhoneText);
		soundFlag = addFlag(true);
		second = addFlag(true);
		String[] lbls = new String[labels.size()];
		boolean[] bs = new boolean[flags.size()];
		for (byte ii = 0; ii < lbls.length; ii++) {
			lbls[ii] = (String) labels.elementAt(ii);
			bs[ii] = getFlag(ii);
		}
	}

	/**
	 * Compiles the highscore list as single string represented as designated by the passed offset
	 * 
	 * @param page int the current offset defining the first printed score
	 * @return String compiled from the scoreTextLabels and names
	 */
	public static String getScoreText(int page) {
		StringBuffer buf = new StringBuffer();

		// Page 3 shows only the single score in the last slot; other pages show five names from
		// slot 5*page.
		if(page == 3) {
			buf.append("当前最高分：\n\n");
			buf.append(scores[MAX_SCORES - 1]);
			buf.append("     ");
			buf.append(names[MAX_SCORES - 1]);
			buf.append("\n");
		} else {
			for (int ii = 0; ii < scoreTextLabels.length; ii++) {
				buf.append(scoreTextLabels[ii]);
			}

			// Page 0 covers slots 0-4 and page 1 slots 5-9; slot 10 belongs to page 3.
			for(int ii = 5 * page; ii < 5 * (page+1); ii++) {
				buf.append((ii+1 - 5*page) + ".  ");
				buf.append("       ");
				buf.append(names[ii]);
				buf.append("      ");
				buf.append("\n");
			}
		}
		
		return buf.toString();
	}
	
	public static String buildSummaryText(int page) {
		StringBuffer buf = new StringBuffer();
		for (int ii = 0; ii < Bootstrap.tableHead.length; ii++) {
			buf.append(Bootstrap.tableHead[ii]);
		}
		for (int ii = 0; ii < 5; ii++) {
			// ranking number
			buf.append(ii + 1);
			buf.append("\n");
			buf.append(RecordText.names[ii]);
			buf.append("\n");
			buf.append(RecordText.scores[ii]);
			buf.append("\n");
			String phoneTail;
			if (RecordText.phones[ii] != null && 
					 RecordText.phones[ii].length() == 11) {
				phoneTail = RecordText.phones[ii].substring(7, 11);
			} else {
				phoneTail = "    ";
			}
			buf.append(phoneTail);
			buf.append("\n");
			buf.append("\n");
		}
		// adding the last accumulated value
		buf.append("\n");
		buf.append(Bootstrap.userSequence + "" + RecordText.ranking);
		buf.append("\n");
		buf.append(Bootstrap.lastUploadtime + "" + RecordText.lastUploadTime);
		return buf.toString();
	}
	
	
	public static void maybeRecordScore(int score, int mode) {
		// Mode 3 has one slot at the end; other modes compare with the lowest of their five
		// slots, e.g. mode 1 checks slot 9.
		if (mode == 3) {
			if (score > scores[MAX_SCORES - 1]) {
				insertScore(score, mode);
			}
		} else {
			if (score > scores[HIGHSCORES_PER_SCREEN * (mode + 1) - 1]) {
				insertScore(score, mode);
			}	
		}
	}
	
	public static void maybeRecordEntry(int score, int mode) {
		// RecordText.scores must hold numeric strings; a bad value throws NumberFormatException.
		if (score > Integer.parseInt(RecordText.scores[4])) {
			insertStringScore(score, mode);
		}
	}
	
	public static void clearScores() {
		for (int i = 0; i < MAX_SCORES; i++) {
			scores[i] = 0;
			names[i] = EMPTY_STRING;
		}
		saveSafely();
	}
	
	/**
	 * Inserts a new value among sub-scores
	 * 
	 * @param score int the global or 2nd hand score
	 */
	private static void insertScore(int score, int mode) {
		if (mode == 3) {
			if (score > scores[MAX_SCORES - 1]) {
				scores[MAX_SCORES - 1] = score;
				names[MAX_SCORES - 1] = initials;
			}
		} else {
			// Insertion by bubbling: the new score swaps into its slot and the displaced score and
			// name carry on down, dropping the lowest. initials ends up holding the dropped name.
			for (int ii = HIGHSCORES_PER_SCREEN * (mode); ii < HIGHSCORES_PER_SCREEN * (mode + 1); ii++) {
				if (score > scores[ii]) {
					int tmp = scores[ii];
					scores[ii] = score;
					score = tmp;
					String tmpName = names[ii];
					names[ii] = initials;
					initials = tmpName;
				}
			}
		}
		saveSafely();
	}
	
	private static void insertStringScore(int score, int mode) {
		String name = RecordText.nick;
		String phone = RecordText.mobile;
		for (int ii = 0; ii < 5; ii++) {
			// The score strings shift down with their names and phones, as in insertScore.
			if (score > Integer.parseInt(RecordText.scores[ii])) {
				int tmp = Integer.parseInt(RecordText.scores[ii]);
				RecordText.scores[ii] = String.valueOf(score);
				score = tmp;
				String tmpName = RecordText.names[ii];
				RecordText.names[ii] = name;
				name = tmpName;
				String tmpPhone = RecordText.phones[ii];
				RecordText.phones[ii] = phone;
				phone = tmpPhone;
			}
		}
	}
	
	public static void saveSafely() {
		try {
			HighScores.saveScores();
		} catch (RecordStoreException rse) {
			// re-create the store, keeping the high score data
			if (resetStore(false)) {
			}
		}
	}
	
	public static void closeStore() throws RecordStoreException {
		if (rs != null)
			rs.closeRecordStore();
	}
	
	public static void loadNumber() {
		try {
			 // Open a new or existing record store
            RecordStore rs = RecordStore.openRecordStore(NUMBER_STORE_NAME, true);
            
            // Only record 1 holds the value, written by saveNumber.
            if (rs.getNumRecords() != 0) {
                byte[] b = rs.getRecord(1);
                
                ByteArrayInputStream bais = new ByteArrayInputStream(b);
                DataInputStream dis = new DataInputStream(bais);
                RecordText.mobile = dis.readUTF();
                
                dis.close();
                bais.close();
                dis = null;
                bais = null;
            }
            rs.closeRecordStore();
            rs = null;
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
		
	public static void saveNumber() {
		try {
			// Open a new or existing record store
            RecordStore rs = RecordStore.openRecordStore(NUMBER_STORE_NAME, true);
            
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
	            DataOutputStream dos = new DataOutputStream(baos);
	            
	            dos.writeUTF(RecordText.mobile);
				
				byte[] b = baos.toByteArray();
            
				// The first save adds record 1, later saves overwrite it.
				if (rs.getNumRecords() == 0) {
            	rs.addRecord(b, 0, b.length);
            }
            else {
            	rs.setRecord(1, b, 0, b.length);
            }
            
            rs.closeRecordStore();
            
            dos.close();
            baos.close();
            
            dos = null;
            baos = null;
            rs = null;
            b = null;
            
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

}
