/*
 * Performs one score-server exchange on its own thread, selected by a mode set before start. Each
 * mode builds a GET URL, either on directUrl or on gatewayUrl with an X-Online-Host header.
 * Gateway requests are sent twice when prefetch is set, and only the second reply is used. The
 * reply is parsed into NetworkStatus statics and RESULT_OK or RESULT_FAILED is recorded. run then
 * posts a status text through NetworkStatus.instance, clears netBusy and saves scores. The
 * change-mobile and ranking requests carry a millisecond timestamp plus a hash of the key joined
 * to that timestamp with a colon.
 */
package app.ranking;

import ball.HighScores;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;

public class ScoreClient extends Thread {

	public ScoreClient() {
	}
	
	public static final byte MODE_GET_ID	= 1;// 获取ID
	public static final byte MODE_CHANGE_MOBILE	= 2;// 修改手机号码
	public static final byte MODE_UPDATE_RANKING	= 3;// 更新排名并且获取排行
	
	public String directUrl = "http://www.gameserver.example/score/";
	public String gatewayUrl = "http://10.0.0.172:80/score/";
	public String host = "www.gameserver.example";
	public String gameId = "YOUR_GAME_ID";
	
	/**
	 * Static, so it applies to every worker: when true, each gateway request is sent twice.
	 */
	public static boolean prefetch = true;
	
	public byte mode;
	
	public boolean useDefaultServer;
	
	// 服务器操作是否成功
	public byte result = RESULT_NONE;
	
	public final static byte RESULT_NONE	= 0;
	public final static byte RESULT_PENDING	= 1;
	public final static byte RESULT_OK	= 2;
	public final static byte RESULT_FAILED	= 3;

	public void run () {
		
		// For a mode outside 1 to 3, no request is made and no status text is set, but netBusy is
		// still cleared and scores are still saved.
		switch (mode) {
		case MODE_GET_ID:
			fetchId();
			if(result==RESULT_OK) {
				NetworkStatus.instance.setStatusText("连接成功");
			}
			else if (result==RESULT_FAILED) {
				NetworkStatus.instance.setStatusText("连接失败");
			}
			break;
		case MODE_CHANGE_MOBILE:
			changeMobile();
			if(result==RESULT_OK) {
				NetworkStatus.instance.setStatusText("连接成功");
			}
			else if (result==RESULT_FAILED) {
				NetworkStatus.instance.setStatusText("连接失败");
			}
			break;
		case MODE_UPDATE_RANKING:
			updateRanking();
			if(result==RESULT_OK) {
				NetworkStatus.instance.setStatusText("连接成功");
			}
			else if (result==RESULT_FAILED) {
				NetworkStatus.instance.setStatusText("连接失败");
			}
			break;
		
	}
		// Runs after every mode, whether it succeeded or failed.
		NetworkStatus.netBusy = false;
		Bootstrap.saveScores();
		
	}
	
	public byte getMode ()	{
		return mode;
	}
	
	public void setMode (byte mode)	{
		this.mode = mode;
	}
	
	public boolean getUseDefaultServer() { return useDefaultServer; }
	
	public void setUseDefaultServer(boolean value) { useDefaultServer = value; }
	
	public void setResult (byte result)	{
		this.result = result;
	}

	// content是返回的消息

	public byte[] httpGet(String url, String onlineHost) {
		byte[] content = null;

		HttpConnection c = null;
		InputStream in = null;
		try {

			c = (HttpConnection) Connector.open(url);
			if (c == null) {
				return null;
			}

			c.setRequestMethod(HttpConnection.GET);
			c.setRequestProperty("Content-Type",
					"application/x-www-form-urlencoded");
			if (onlineHost != null) {
				c.setRequestProperty("X-Online-Host", onlineHost);
			}
			if (c.getResponseCode() != HttpConnection.HTTP_OK) {
				return null;
			}
			in = c.openInputStream();
			if (in == null) {
				return null;
			}

			// When getLength reports no positive length, the else branch reads one byte at a time
			// until end of stream.
			int length = (int) c.getLength();
			if (length > 0) {
				int actual = 0;
				int bytesread = 0;
				int lengthn;
				content = new byte[length];
				while ((bytesread != length) && (actual != -1)) {
					// Reads in chunks of at most 1024 bytes until the buffer is full. A 2500-byte
					// body, for example, is read as 1024, 1024 and 452.
					lengthn = Math.min(1024, length - bytesread);
					actual = in.read(content, bytesread, lengthn);
					bytesread += actual;
				}
			} else {
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				int ch;
				while ((ch = in.read()) != -1) {
					baos.write(ch);
				}
				baos.close();
				content = baos.toByteArray();
			}
		} catch (Throwable e) {
			content = null;
			e.printStackTrace();
		} finally {
			try {
				if (in != null) {
					in.close();
				}
				if (c != null) {
					c.close();
				}
			} catch (IOException ioe) {
				ioe.printStackTrace();
			}
		}

		if (content != null) {
			return content;
		} else {
			return null;
		}
	}

	public void fetchId() {
		byte data[];
		try {
			if (getUseDefaultServer()) {
				data = httpGet(directUrl + "getid.jsp?gameid=" + gameId, null);
			} else {

				String url = gatewayUrl + "getid.jsp?gameid=" + gameId;
				if (prefetch) {
					// 先请求一次，结果丢弃
					httpGet(url, host);
				}
				data = httpGet(url, host);
			}

			String str = new String(data,
					"UTF-8");

			NetworkStatus.messageParser.parse(str);
			// 解析结果存在RecordText中，取回ID和密钥
			NetworkStatus.id = RecordText.playerId;
			NetworkStatus.key = RecordText.key;
			System.out.println("id = " + NetworkStatus.id);
			// The result is set only in its own mode. When called first from changeMobile or
			// updateRanking, success leaves the result for the caller, though a failure here still
			// sets RESULT_FAILED.
			if (mode == MODE_GET_ID)
			setResult(RESULT_OK);
		} catch (Exception ce) {
			ce.printStackTrace();
			setResult(RESULT_FAILED);
		}
	}
	 
	 public void changeMobile() {
		 byte data[];
		 try {
		 // An id of "0" also counts as missing here; updateRanking checks only null and empty.
		 if (NetworkStatus.id == null || NetworkStatus.id.equals("") || NetworkStatus.id .equals("0")) {
		 // 如果没有ID则从服务器获取ID
		 fetchId();
		 }
		 // The same timestamp goes into both the time parameter and the hashed text, so the two
		 // agree.
		 long now = System.currentTimeMillis();
		 if (getUseDefaultServer()) {
		 data = httpGet(directUrl + "changemobile.jsp?id=" + NetworkStatus.id + "&gameid=" + gameId
		 + "&mobile=" + NetworkStatus.mobileNumber +"&time="+ now +"&md5="
		 + NetworkStatus.hasher.hash(NetworkStatus.key+":" + now), null);
		 } else {
		 String url = gatewayUrl + "changemobile.jsp?id=" + NetworkStatus.id + "&gameid=" + gameId
		 + "&mobile=" + NetworkStatus.mobileNumber +"&time="+ now +"&md5="
		 + NetworkStatus.hasher.hash(NetworkStatus.key+":" + now);
		 // The reply to this first request is discarded.
		 if (prefetch) {
		 httpGet(url, host);
		 }
		 data = httpGet(url, host);
		 }
	
		 String str = new String(data,"UTF-8");
	
		 System.out.println(str);

		 NetworkStatus.messageParser.parse(str);
		 System.out.println("State = " + NetworkStatus.State);
		 System.out.println("Message = " + NetworkStatus.Message);
	
		 // The outcome comes from Bootstrap.isSuccess, not from checks made in this method.
		 setResult(Bootstrap.isSuccess() ? RESULT_OK : RESULT_FAILED);
		 } catch (Exception ce) {
		 ce.printStackTrace();
		 setResult(RESULT_FAILED);
		 }
	
		 }

	public void updateRanking() {
		byte data[];
		try {
			if (NetworkStatus.id == null || NetworkStatus.id.equals("")) {
				// 如果没有ID则从服务器获取ID
				fetchId();
			}
			long now = System.currentTimeMillis();
			// Only the first HighScores entry is submitted. The name is URL-encoded through
			// ScoreSyncThread.urlEncode; the numeric score is added as is.
			String userName = HighScores.names[0];
			String score = String.valueOf(HighScores.scores[0]);
			if (getUseDefaultServer()) {
				data = httpGet(directUrl + "updateranking.jsp?id=" + NetworkStatus.id + "&gameid=" + gameId
						+ "&score=" + score + "&username=" + ScoreSyncThread.urlEncode(userName) + "&time=" + now
						+ "&md5=" + NetworkStatus.hasher.hash(NetworkStatus.key+":"+now), null);
			} else {
				String url = gatewayUrl + "updateranking.jsp?id=" + NetworkStatus.id + "&gameid=" + gameId
						+ "&score=" + score + "&username=" + ScoreSyncThread.urlEncode(userName) + "&time=" + now
						+ "&md5=" + NetworkStatus.hasher.hash(NetworkStatus.key+":"+now);
				if (prefetch) {
					// 先请求一次，结果丢弃
					httpGet(url, host);
				}
				data = httpGet(url, host);
			}

			String str = new String(data, "UTF-8");

			System.out.println(str);
			
			// parseRanking sets the result itself, so success depends on the content of the reply.
			this.parseRanking(str);
		} catch (Exception ce) {
			ce.printStackTrace();
			setResult(RESULT_FAILED);
		}
	}
	
	/**
	 * 解析服务器返回的排行数据
	 * @param data
	 */
	private void parseRanking (String data)	{

		String tempState = "State";
		int startIndex = data.indexOf(tempState);

		int endIndex = data.indexOf("</"+tempState);

		NetworkStatus.State = data.substring(startIndex+tempState.length()+1,
				endIndex);
		data = data.substring(endIndex);

		System.out.println("State = " + NetworkStatus.State);

		tempState = "Message";
		startIndex = data.indexOf(tempState);

		endIndex = data.indexOf("</"+tempState);

		NetworkStatus.Message = data.substring(startIndex+tempState.length()+1,
				endIndex);
		// On state "1" the server message becomes the status text, and count, the record arrays,
		// Ranking and Update keep their previous values.
		if (NetworkStatus.State.equals("1")) {
			NetworkStatus.instance.setStatusText(NetworkStatus.Message);
			setResult(RESULT_FAILED);
			return;
		}
		data = data.substring(endIndex);

		System.out.println("Message = " + NetworkStatus.Message);

		tempState = "count=";
		startIndex = data.indexOf(tempState);

		// The +1 skips the quote after "count=": for "count='5'><TopRecord>", the value spans
		// positions 7 to 8, giving "5".
		endIndex = data.indexOf("'><TopRecord>");

		NetworkStatus.count = data.substring(startIndex+tempState.length()+1,
				endIndex);
		data = data.substring(endIndex);

		System.out.println("count = " + NetworkStatus.count);

		// A non-numeric count throws NumberFormatException, which reaches updateRanking's catch
		// and sets RESULT_FAILED.
		int c = Integer.parseInt(NetworkStatus.count);
		// 每条记录至少占用若干字符，条数不可能超过剩余数据长度
		if (c < 0 || c > data.length()) {
			setResult(RESULT_FAILED);
			return;
		}

		NetworkStatus.Nicks = new String[c];
		NetworkStatus.Mobiles = new String[c];
		NetworkStatus.Scores = new String[c];

		// Each record is read as Nick, then Mobile, then Score. Because data is cut after each
		// closing tag, the reply must keep that order.
		for (int i = 0; i < c; i++) {
			tempState = "Nick";

			startIndex = data.indexOf(tempState);

			endIndex = data.indexOf("</"+tempState);

			NetworkStatus.Nicks[i] = data.substring(startIndex+tempState.length()+1,
					endIndex);
			data = data.substring(endIndex);

			System.out.println("Nick = " + NetworkStatus.Nicks[i]);

			tempState = "Mobile";

			startIndex = data.indexOf(tempState);

			endIndex = data.indexOf("</"+tempState);

			NetworkStatus.Mobiles[i] = data.substring(startIndex+tempState.length()+1,
					endIndex);
			data = data.substring(endIndex);

			System.out.println("Mobile = " + NetworkStatus.Mobiles[i]);

			tempState = "Score";

			startIndex = data.indexOf(tempState);

			endIndex = data.indexOf("</"+tempState);

			NetworkStatus.Scores[i] = data.substring(startIndex+tempState.length()+1,
					endIndex);
			data = data.substring(endIndex);
			System.out.println("Score = " + NetworkStatus.Scores[i]);
		}

		// Ranking and Update are read after all records and stay "#" until a reply sets them.
		tempState = "Ranking";

		startIndex = data.indexOf(tempState);

		endIndex = data.indexOf("</"+tempState);

		NetworkStatus.Ranking = data.substring(startIndex+tempState.length()+1,
				endIndex);
		data = data.substring(endIndex);

		System.out.println("Ranking = " + NetworkStatus.Ranking);

		tempState = "Update";

		startIndex = data.indexOf(tempState);

		endIndex = data.indexOf("</"+tempState);

		NetworkStatus.Update = data.substring(startIndex+tempState.length()+1,
				endIndex);
		data = data.substring(endIndex);

		System.out.println("Update = " + NetworkStatus.Update);

		setResult(RESULT_OK);
	}

}
