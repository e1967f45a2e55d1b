/*
 * Turns an XML reply string into values in RecordText's static fields. parse walks the top-level
 * elements and hands each one to handleKey, which maps the element name to a code through keyCodes and
 * stores the value in its RecordText field, where there is one. Any error is printed and
 * swallowed, so fields set before it keep their new values.
 */
package app.ranking;

import java.io.ByteArrayInputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.kxml2.io.KXmlParser;
import org.xmlpull.v1.XmlPullParser;

/**
 * 消息解析器
 */
public class MessageParser 
{
	public static final String KEY_STATE="State";//是否成功
	public static final int CODE_STATE=0;
	public static final String KEY_MESSAGE="Message";//消息
	public static final int CODE_MESSAGE=1;
	public static final String KEY_ID="id";//玩家的id
	public static final int CODE_ID=2;
	public static final String KEY_KEY="key";//键码
	public static final int CODE_KEY=3;
	public static final String KEY_SCORE_TOP="ScoreTop";//前面几个玩家
	public static final int CODE_SCORE_TOP=4;
	public static final String KEY_TOP_RECORD="TopRecord";//历史记录
	public static final int CODE_TOP_RECORD=5;
	public static final String KEY_NICK="Nick";//玩家昵称
	public static final int CODE_NICK=6;
	public static final String KEY_MOBILE="Mobile";//手机
	public static final int CODE_MOBILE=7;
	public static final String KEY_SCORE="Score";//分数
	public static final int CODE_SCORE=8;
	

	/**
	 * The constructor fills this table, which maps each reply key name to its code so that
	 * handleKey can switch on it.
	 */
	public Hashtable keyCodes=new Hashtable();
	

	public void initKeys()
	{
		keyCodes.put(KEY_STATE,new Integer(CODE_STATE));
		keyCodes.put(KEY_MESSAGE,new Integer(CODE_MESSAGE));
		keyCodes.put(KEY_ID,new Integer(CODE_ID));
		keyCodes.put(KEY_KEY,new Integer(CODE_KEY));
		keyCodes.put(KEY_SCORE_TOP,new Integer(CODE_SCORE_TOP));
		keyCodes.put(KEY_TOP_RECORD,new Integer(CODE_TOP_RECORD));
		keyCodes.put(KEY_NICK,new Integer(CODE_NICK));
		keyCodes.put(KEY_MOBILE,new Integer(CODE_MOBILE));
		keyCodes.put(KEY_SCORE,new Integer(CODE_SCORE));
		

	}


	public MessageParser()
	{
		initKeys();
	}
	
	void parse(String xml)//解析
	{
		try{
			ByteArrayInputStream is=new ByteArrayInputStream(xml.getBytes("UTF-8"));
			KXmlParser reader=new KXmlParser();//xml数据读入类
			reader.setInput(new InputStreamReader(is,"UTF-8"));

		
			// The first token is read and discarded. The loop then runs until an END_TAG token
			// appears, and each pass expects a START_TAG, one element through handleKey, then an END_TAG.
			reader.nextToken();
			int token=reader.nextToken();

			while(token!=XmlPullParser.END_TAG)
			{
				reader.require(XmlPullParser.START_TAG,null,null);
				handleKey(reader);
				reader.require(XmlPullParser.END_TAG,null,null);
				token = reader.nextToken(); 
			}
			reader.require(XmlPullParser.END_TAG,null,null);
			reader=null;
			is=null;
					
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}
	}
	
	void handleKey(KXmlParser reader)throws Exception
	{
		String key=reader.getName();//键
		// A key absent from keyCodes gives null here, the cast throws, and parse stops at that
		// pair.
		switch(((Integer)keyCodes.get(key)).intValue())	
		{
			case CODE_STATE:
				RecordText.state = reader.nextText();
				break;
			case CODE_MESSAGE:
				RecordText.message = reader.nextText();
				// The message becomes the on-screen status only when state is "1". That holds only
				// if State came earlier in the same reply; otherwise the previous reply's state
				// decides.
				if(RecordText.state.equals("1"))
				{
					RecordText.instance.setStatus(RecordText.message);
				}
				break;
			case CODE_ID:
				RecordText.playerId=reader.nextText();
				break;
			case CODE_KEY:
				RecordText.key=reader.nextText();
				break;
			case CODE_MOBILE:
				RecordText.mobile=reader.nextText();
				break;
			case CODE_NICK:
				RecordText.nick=reader.nextText();
				break;
			// RecordText has no single field for these; the value is read past.
			case CODE_SCORE:
				reader.nextText();
				break;
			case CODE_SCORE_TOP:
				reader.nextText();
				break;
			case CODE_TOP_RECORD:
				reader.nextText();
				break;

		}
		
		
		
	}
	
}
