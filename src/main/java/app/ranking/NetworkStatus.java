/*
 * Holds the networking state as static fields: the one ScoreClient worker, the parser and hasher,
 * the player id, key and mobile number, and the last ranking reply. A single instance also keeps a
 * status text and paints it as a banner. startConnect starts a worker only when none is stored, so
 * dismiss must clear connectThread before another request can run. The worker clears netBusy when
 * it finishes.
 */
package app.ranking;

import ball.GameConstants;

import javax.microedition.lcdui.Graphics;

public class NetworkStatus {

	public String statusText = "";
	
	public byte statusType;
	
	/**
	 * Set by the constructor. ScoreClient reports its outcome through this reference, so a
	 * NetworkStatus must exist before any worker runs.
	 */
	public static NetworkStatus instance;
	
	public static ScoreClient connectThread;
	
	public static 	Md5	hasher 	= new Md5();
	// 从服务器获取得到的数据保存
	public static 	MessageParser	messageParser 	= new MessageParser();
	
	// 手机号码
	public static String mobileNumber = "";
	
	public static String userId = "0000";
	
	public static String nowMd5 = "";
	
	// 服务器状态
	public static String State = "";
	// 服务器消息
	public static String Message = "";
	// 服务器ID
	public static String id = "";
	// 校验密钥
	public static String key = "";
	// 排名个数
	public static String count = "0";
	
	/**
	 * Parallel arrays filled by ScoreClient.parseRanking: index i of Nicks, Mobiles and Scores is
	 * the same ranking entry, and each has count elements.
	 */
	public static String [] Nicks;
	
	public static String []	Mobiles;
	
	public static String []	Scores;
	
	public static String Ranking = "#";
	
	public static String Update = "#";
	
	
	// 是否在访问网络
	public static boolean netBusy = false;
	
	public NetworkStatus ()
	{
		NetworkStatus.instance = this;
	}
	
	/**
	 * 连接网络
	 * @param type 1:获取ID 2:修改手机号码 3:更新分数与获取排名
	 */
	public void startConnect (int type)
	{
		// netBusy is set before the null check, so it also becomes true when a worker is already
		// stored and none is started.
		netBusy = true;
		switch (type) {
		case 1:
			if (connectThread == null)	{
				connectThread = new ScoreClient();
				connectThread.setUseDefaultServer(false);
				connectThread.setMode(ScoreClient.MODE_GET_ID);
				connectThread.start();
				setStatusText("正在连接，请稍候");
			}
			break;
		case 2:
			if (connectThread == null)	{
				connectThread = new ScoreClient();
				connectThread.setUseDefaultServer(false);
				connectThread.setMode(ScoreClient.MODE_CHANGE_MOBILE);
				connectThread.start();
				setStatusText("正在连接，请稍候");
			}
			break;
		case 3:
			if (connectThread == null)	{
				connectThread = new ScoreClient();
				connectThread.setUseDefaultServer(false);
				connectThread.setMode(ScoreClient.MODE_UPDATE_RANKING);
				connectThread.start();
				setStatusText("正在连接，请稍候");
			}
			break;
		}
	}
	/**
	 * 清除消息提示
	 */
	public void	 clearStatus ()	{
		statusText = "";
		statusType = 0;
	}
	/**
	 * 设置消息提示
	 * @param statusText
	 */
	public void setStatusText (String statusText)	{
		this.statusText = statusText;
	}
	
	public boolean hasStatusText ()	{
		return (!statusText.equals("") && (statusText!= null));
	}
	
	public void	paint (Graphics g){
		// 背景黑色
		g.setColor(0x000000);
		// Coordinates are fixed: the black band covers y 135 to 185 across 240 pixels. The text
		// top is (320 - font height) / 2, which is 152 for a 16-pixel font and falls inside the
		// band.
		g.fillRect(0, 135, 240, 50);
		// 居中
		g.setFont(GameConstants.smallFont);
		g.setColor(0xffffff);
		g.drawString(statusText, 120, (320 - GameConstants.smallFontHeight) >> 1,
				Graphics.HCENTER | Graphics.TOP);
	}
	
	public void dismiss ()	{
		clearStatus();
		// Clearing the worker reference is what lets the next startConnect launch a new request.
		connectThread = null;
	}
}
