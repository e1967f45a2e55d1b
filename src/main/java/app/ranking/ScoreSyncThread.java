/*
 * Runs one score-server task on its own thread: fetching a user id, changing the stored mobile
 * number, or uploading the top high score and reading back the ranking. The caller sets mode and
 * direct before start(). direct picks directUrl with no extra header; otherwise gatewayUrl is used
 * with an X-Online-Host header and, while prefetch is set, one extra request whose reply is
 * discarded. Each task builds a GET URL, reads the whole reply with fetchBytes and parses it into
 * RecordText static fields, leaving a STATUS_ code in result. run then shows a status text, clears
 * RecordText.connecting and saves.
 */
package app.ranking;

import ball.HighScores;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreSyncThread extends Thread {

	// When set, the gateway request is sent once before the real one
	public static boolean prefetch = true;

	// Score server URL used for direct connections
	public String directUrl = "http://www.score-server.example/score/";

	// Score server URL used through the gateway proxy; the system property score.url replaces it
	public String gatewayUrl = System.getProperty("score.url") != null ? System.getProperty("score.url") : "http://10.0.0.172:80/score/";

	// Host sent in X-Online-Host when going through the gateway
	public String hostName = "www.score-server.example";

	// Game id sent to the score server
	public String gameId = "GAME_ID";

	// Task: request a user id
	public final static byte MODE_FETCH_ID = 0x01;
	// Task: change the registered mobile number
	public final static byte MODE_CHANGE_MOBILE = 0x02;
	// Task: upload the high score and read the ranking
	public final static byte MODE_UPDATE_RANKING = 0x03;

	/**
	 * The task run performs, one of the MODE_ constants; any other value runs no task but still
	 * clears connecting and saves.
	 */
	public byte mode;
	// Task results
	public static final byte STATUS_IDLE = 0x00;

	public static final byte STATUS_RUNNING = 0x01;

	public static final byte STATUS_SUCCESS = 0x02;

	public static final byte STATUS_FAILURE = 0x03;
	
	// Selects the direct URL instead of the gateway
	public boolean direct;
	/**
	 * Task outcome as a STATUS_ code; it starts as STATUS_IDLE (0) and is changed only by the task
	 * methods.
	 */
	public byte result;

	public void run()
	{
		// A status text is set only for SUCCESS or FAILURE; IDLE and RUNNING leave the previous
		// text in place.
		switch (mode)
		{
		case MODE_FETCH_ID:
			fetchId();
			if (result == STATUS_SUCCESS)
			{
				RecordText.instance.setStatus("\u8fde\u63a5\u6210\u529f");	
			}
			else if (result == STATUS_FAILURE)
			{
				RecordText.instance.setStatus("\u8fde\u63a5\u5931\u8d25");
			}
			
			break;
		case MODE_CHANGE_MOBILE:
			changeMobile();
			if (result == STATUS_SUCCESS)
			{
				RecordText.instance.setStatus("\u8fde\u63a5\u6210\u529f");
			}
			else if (result == STATUS_FAILURE)
			{
				RecordText.instance.setStatus("\u8fde\u63a5\u5931\u8d25");
			}
	
			break;
		case MODE_UPDATE_RANKING:
            updateRanking();
            if (result == STATUS_SUCCESS)
            {
                RecordText.instance.setStatus("\u8fde\u63a5\u6210\u529f");
            }
            else if (result == STATUS_FAILURE)
            {
                RecordText.instance.setStatus("\u8fde\u63a5\u5931\u8d25");
            }
            break;
		}
        // Leave the waiting state
        RecordText.connecting = false;
        // Saving happens after every mode, whether the task succeeded, failed or none ran.
        Bootstrap.saveScores();
	}
	

	public byte getMode()
	{
		return this.mode;
	}

	public void setMode(byte mode)
	{
		this.mode = mode;
	}	
	
	public boolean isDirect()
	{
		return this.direct;
	}

	public void setDirect(boolean direct)
	{
		this.direct = direct;
	}
	
	public void setResult(byte result)
	{
		this.result = result;
	}

	// Retrieves a byte array from HTTP server. If the connection fails, returns
	// null.

	public byte[] fetchBytes(String url, String hostName)
	{
		HttpConnection conn = null;
		InputStream in = null;
		ByteArrayOutputStream bos = null;
		byte[] ret = null;

		try
		{
			// Returns null on a non-200 response or on any exception; the stream and connection
			// are closed in finally either way.
			if ((conn = (HttpConnection)Connector.open(url)) == null)
				return null;

			conn.setRequestMethod(HttpConnection.GET);
			conn.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			if (hostName != null)
				conn.setRequestProperty("X-Online-Host", hostName);

			// Any status other than 200, redirects included, gives null.
			if (conn.getResponseCode() != HttpConnection.HTTP_OK)
				return null;

			// Fetches remote information
			if ((in = conn.openInputStream()) == null)
				return null;

			// getLength is -1 when the server sends no Content-Length, which takes the
			// byte-by-byte branch below.
			int len = (int)conn.getLength();
			int got = 0;

			if (len > 0)
			{
				bos = new ByteArrayOutputStream();
				byte[] chunk = new byte[1024];
				while (got != len)
				{
					// Reads at most 1024 bytes at a time and never past len: for len 2500 the
					// reads ask for 1024, 1024 and then 452. An early end of stream stops the loop
					// and keeps what has arrived.
					int read = in.read(chunk, 0, Math.min(chunk.length, len - got));
					if (read == -1)
					{
						break;
					}

					bos.write(chunk, 0, read);
					got += read;
				}
				bos.close();
				ret = bos.toByteArray();
			}
			else
			{
				// Unknown length: read until the end of the stream
				bos = new ByteArrayOutputStream();
				while ((len = in.read()) != -1)
				{
					bos.write(len);
				}
				bos.close();
				ret = bos.toByteArray();
			}
		}
		catch (Throwable e)
		{
			ret = null;
			e.printStackTrace();
		}
		finally
		{
			try
			{
				if (in != null)
					in.close();
				if (conn != null)
					conn.close();
			}
			catch (IOException e)
			{
				e.printStackTrace();
			}
		}

		return ret;
	}
	

	// Percent-encodes the UTF-8 bytes of a query value; letters, digits and - _ . ~ stay as they are
	public static String urlEncode(String value) throws IOException
	{
		byte[] bytes = value.getBytes("UTF-8");
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < bytes.length; i++)
		{
			// Masking to 0..255 makes UTF-8 bytes above 127, which are negative as Java bytes,
			// compare correctly and fall into the escaped branch.
			int c = bytes[i] & 0xff;
			// Every other byte, including a space and each byte of a multi-byte character, becomes
			// '%' followed by Md5.toHex of that byte.
			if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || "-_.~".indexOf(c) >= 0)
				sb.append((char)c);
			else
				sb.append('%').append(Md5.toHex(bytes[i]));
		}
		return sb.toString();
	}

	/**
	 * Requests a user id from the score server.
	 */
	public void fetchId()
	{
		try
		{
			String url = null;
			byte[] buf = null;
			if (isDirect())
			{
				url = directUrl + "getid.jsp?gameid=" + gameId;
				buf = fetchBytes(url, null);
			}
			else
			{
				url = gatewayUrl + "getid.jsp?gameid=" + gameId;
				if (prefetch)
				fetchBytes(url, hostName);
				buf = fetchBytes(url, hostName);
			}

			// A null from fetchBytes makes this constructor throw, and the catch turns that into
			// STATUS_FAILURE.
			String str = new String(buf, "UTF-8");
			System.out.println(str);

			RecordText.messageParser.parse(str);

			System.out.println("id = " + RecordText.playerId);
			System.out.println("key = " + RecordText.key);

			// Success is recorded only when this is the running task itself; when changeMobile or
			// updateRanking calls it first, their own later result stands.
			if (mode == MODE_FETCH_ID)
			{
				setResult(STATUS_SUCCESS);
			}

		}
		catch (Exception e)
		{
			e.printStackTrace();
			setResult(STATUS_FAILURE);
		}

	}

	public void changeMobile()
	{

		try
		{
			// An id that is null, empty or "0" is fetched first; if that fetch fails, the request
			// still goes out with the old id.
			if (RecordText.playerId == null || RecordText.playerId.equals("")
					|| RecordText.playerId.equals("0"))
			{
				fetchId();
			}

			String url = null;
			byte[] buf = null;
			// The request is signed by hashing key + ":" + time, using the current time in
			// milliseconds; for key "k" at 1000 the hash input is "k:1000", and both time and hash
			// are sent.
			long time = System.currentTimeMillis();

			if (isDirect())
			{
				url = directUrl + "changemobile.jsp?id=" + RecordText.playerId + "&gameid=" + gameId
						+ "&mobile=" + RecordText.mobile + "&time=" + time + "&md5="
						+ RecordText.md5.hash(RecordText.key + ":" + time);
				buf = fetchBytes(url, null);
			}
			else
			{
				url = gatewayUrl + "changemobile.jsp?id=" + RecordText.playerId + "&gameid="
						+ gameId + "&mobile=" + RecordText.mobile + "&time=" + time
						+ "&md5=" + RecordText.md5.hash(RecordText.key + ":" + time);
				if (prefetch)
				fetchBytes(url, hostName);
				buf = fetchBytes(url, hostName);
			}

			String str = new String(buf, "UTF-8");
			System.out.println(str);

			RecordText.messageParser.parse(str);

			System.out.println("State = " + RecordText.state);
			System.out.println("Message = " + RecordText.message);

			// Success depends on what Bootstrap.isSuccess reads from the parsed reply, not only on
			// the request going through.
			setResult(Bootstrap.isSuccess() ? STATUS_SUCCESS : STATUS_FAILURE);

		}
		catch (Exception e)
		{
			e.printStackTrace();
			setResult(STATUS_FAILURE);
		}

	}

	public void updateRanking()
	{

		try {
            // Unlike changeMobile, an id of "0" is used as it is.
            if (RecordText.playerId == null || RecordText.playerId.equals("")) {
                fetchId();
            }

            long time = System.currentTimeMillis();

            // Only the first HighScores entry is uploaded; its name is percent-encoded, while id
            // and score go in unencoded.
            String userName = HighScores.names[0];

            String score = String.valueOf(HighScores.scores[0]);

            String url = null;
            byte[] buf = null;
            if (isDirect()) {
                url = directUrl + "updateranking.jsp?id=" + RecordText.playerId + "&gameid="
                        + gameId + "&score=" + score + "&username=" + urlEncode(userName)
                        + "&time="
                        + time + "&md5="
                        + RecordText.md5.hash(RecordText.key + ":" + time);
                buf = fetchBytes(url, null);
            } else {
                url = gatewayUrl + "updateranking.jsp?id=" + RecordText.playerId + "&gameid="
                        + gameId + "&score=" + score + "&username=" + urlEncode(userName)
                        + "&time=" + time + "&md5="
                        + RecordText.md5.hash(RecordText.key + ":" + time);
                if (prefetch) fetchBytes(url, hostName);
                buf = fetchBytes(url, hostName);
            }

            String str = new String(buf, "UTF-8");
            System.out.println(str);

            parseResponse(str);
        } catch (Exception e) {
            e.printStackTrace();
            setResult(STATUS_FAILURE);
        }

	}

	/**
	 * Walks the reply once: each field is the text after "<Label>" up to "</Label", and the rest
	 * of the text is cut at each closing tag so the next search starts past it. For
	 * "<State>0</State>", b is 1, b+5+1 is 7 and e is 8, giving "0". A missing tag gives index -1,
	 * so substring throws and the catch in updateRanking records STATUS_FAILURE.
	 */
	private void parseResponse(String str)
	{
		// parse xml
		String label = "State";
		int b = str.indexOf(label);
		int e = str.indexOf("</" + label);
		RecordText.state = str.substring(b + label.length() + 1, e);
		str = str.substring(e);

		System.out.println("State = " + RecordText.state);

		label = "Message";
		b = str.indexOf(label);
		e = str.indexOf("</" + label);
		RecordText.message = str.substring(b + label.length() + 1, e);
		// result is failed
		if (RecordText.state.equals("1"))
		{
			// State "1" marks a refused request: the server's message becomes the status text and
			// nothing further is read.
			RecordText.instance.setStatus(RecordText.message);
			setResult(STATUS_FAILURE);
			return;
		}
		str = str.substring(e);
		System.out.println("Message = " + RecordText.message);

		label = "count=";
		b = str.indexOf(label);
		e = str.indexOf("'><TopRecord>");
		// The +1 skips the quote after "count=": "count='3'><TopRecord>" gives "3".
		RecordText.recordCount = str.substring(b + label.length() + 1, e);
		str = str.substring(e);

		System.out.println("count = " + RecordText.recordCount);

		// A count that is not a number throws NumberFormatException here; the check below keeps it
		// between 0 and the remaining text length before the three arrays are sized from it.
		int count = Integer.parseInt(RecordText.recordCount);
		// Every record takes up part of the response text
		if (count < 0 || count > str.length())
			throw new IllegalArgumentException("count = " + count);
		RecordText.names = new String[count];
		RecordText.phones = new String[count];
		RecordText.scores = new String[count];
		// Each record reads Nick, Mobile and Score in that order; a record missing a field throws
		// and leaves the arrays partly filled.
		for (int i = 0; i < count; i++)
		{
			label = "Nick";
			b = str.indexOf(label);
			e = str.indexOf("</" + label);
			RecordText.names[i] = str.substring(b + label.length() + 1, e);
			str = str.substring(e);
			System.out.println("Nick = " + RecordText.names[i]);

			label = "Mobile";
			b = str.indexOf(label);
			e = str.indexOf("</" + label);
			RecordText.phones[i] = str.substring(b + label.length() + 1, e);
			str = str.substring(e);
			System.out.println("Mobile = " + RecordText.phones[i]);

			label = "Score";
			b = str.indexOf(label);
			e = str.indexOf("</" + label);
			RecordText.scores[i] = str.substring(b + label.length() + 1, e);
			str = str.substring(e);
			System.out.println("Score = " + RecordText.scores[i]);
		}

		label = "Ranking";
		b = str.indexOf(label);
		e = str.indexOf("</" + label);
		RecordText.ranking = str.substring(b + label.length() + 1, e);
		str = str.substring(e);

		System.out.println("Ranking = " + RecordText.ranking);

		label = "Update";
		b = str.indexOf(label);
		e = str.indexOf("</" + label);
		RecordText.lastUploadTime = str.substring(b + label.length() + 1, e);
		str = str.substring(e);

		System.out.println("Update = " + RecordText.lastUploadTime);

		// Reached only when every field has parsed.
		setResult(STATUS_SUCCESS);
	}
}
