/*
 * Holds the ranking feature's shared state in static fields (account data, the last server reply
 * and the leaderboard arrays), which MessageParser fills and Bootstrap saves and loads. An
 * instance keeps a status text that drawStatus paints while a ScoreSyncThread runs. connect starts
 * at most one such thread, and cancelConnect drops the reference so that a later connect can start
 * another.
 */
package app.ranking;

import ball.GameConstants;

import javax.microedition.lcdui.Graphics;

/**
 * 该类操作连接服务器，网络
 */
public class RecordText 
{
	public static RecordText instance;//本身
	public static Md5 md5=new Md5();
	public static MessageParser messageParser=new MessageParser();
	public static ScoreSyncThread connectThread;//联网线程
	//connectThread:用于连接服务器，获取信息

	public static String nick="";//昵称
	public static String statusCode="0000";
	public static String mobile="";//手机
	//for receive;
	public static String state="";
	public static String message="";
	public static String playerId="";//玩家id
	public static String key="";//键码
	public static String recordCount="0";//记录次数
	public static String[] names;//名字
	public static String[] scores;//分数
	public static String[] phones;//电话
	public static String ranking="#";
	public static String lastUploadTime="#";
	public static boolean connecting=false;//连接
	
	public String statusText="";
	public byte statusFlag;

	
	
	
	/**
	 * Starts a background thread in the given mode only when none is held; while connectThread is
	 * non-null, a call just sets connecting. A mode other than 1 to 3 starts nothing.
	 */
	public void connect(int mode)//联网操作
	{
		connecting=true;//开始连接
		switch(mode)
		{
			case 1:
				if(connectThread==null)
				{
					connectThread=new ScoreSyncThread();
					connectThread.setDirect(false);
					connectThread.setMode(ScoreSyncThread.MODE_FETCH_ID);
					connectThread.start();
					setStatus("正在连接，请稍候");
				}
				break;
			case 2:
				if(connectThread==null)
				{
					connectThread=new ScoreSyncThread();
					connectThread.setDirect(false);
					connectThread.setMode(ScoreSyncThread.MODE_CHANGE_MOBILE);
					connectThread.start();
					setStatus("正在连接，请稍候");
				}
				break;
			case 3:
				if(connectThread==null)
				{
					connectThread=new ScoreSyncThread();
					connectThread.setDirect(false);
					connectThread.setMode(ScoreSyncThread.MODE_UPDATE_RANKING);

					connectThread.start();
					setStatus("正在连接，请稍候");
				}
				break;
		}
	}

	
	public void clearStatus()
	{
		statusText="";
		statusFlag=0;
	}
	
	public void setStatus(String newStatus)
	{
		statusText=newStatus;
	}
	
	public boolean hasStatus()
	{
		return !statusText.equals("")&&statusText!=null;

	}
	
	public void drawStatus(Graphics g)
	{

		g.setColor(0x000000);
		g.fillRect(0,85,GameConstants.screenWidth,50);
		g.setFont(GameConstants.smallFont);
		g.setColor(0xffffff);
		// The y value parses as (220-smallFontHeight)>>1, so a 12-pixel font gives 104; x 88
		// centers the text in the 176-wide band filled above.
		g.drawString(statusText,88,GameConstants.screenHeight-GameConstants.smallFontHeight>>1,Graphics.TOP|Graphics.HCENTER);
		
	}

	
	public void cancelConnect()//取消连接
	{
		clearStatus();
		// Only the reference is cleared; nothing here stops a thread that is already running.
		connectThread=null;
	}


	public RecordText()
	{
		instance=this;//本身
	}




}
