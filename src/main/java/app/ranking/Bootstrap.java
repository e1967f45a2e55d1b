/*
 * Saves the ranking state held in RecordText's static fields to a single RMS record and reads it
 * back, and starts server syncs through a shared RecordText. saveScores and loadScores handle the
 * same sequence of UTF strings: id, key, nick, mobile, the count, that many name/score/phone
 * triples, then the two delimiters. If the order changes in one, it must change in the other.
 */
package app.ranking;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

/**
 * 一些相关信息
 */
public class Bootstrap
{

	static RecordText recordText=new RecordText();//操作记录
	public static final int maxEntries=5;//最大记录数目
	public static String[] tableHead={"名次","\n","名称","\n","分数","\n","手机尾号","\n"};//记录的内容
	public static String userSequence="您的排名：";//用户排名
	public static String lastUploadtime="最后上传时间：";//最后上传的时间    
	
	public static final String STORE_NAME="GAMERECORD_SCORE";//记录分数



	/**
	 * 连接并存储数据
	 * @param mode
	 */
	public static void startConnect(int mode)
	{
		// The save runs on this thread right after the sync thread starts and does not wait for
		// it, so it stores whatever the fields hold at that moment.
		recordText.connect(mode);//联网操作
		saveScores();//存储分数
	}


	/**
	 * 获取是否成功
	 * @return
	 */
	public static boolean isSuccess()
	{
		// Only the codes "0" and "-1302" count as success.
		if(RecordText.state!=null&&RecordText.state.equals("0")){
			return true;
		}
		else if(RecordText.state.equals("-1302")){
			return true;
		}
		else{
			return false;
		}

	
	}
	/**
	 * 获取返回的消息
	 * @return
	 */
	public static String getMessage()
	{
		return RecordText.message;
	}
	
	/**
	 * 从数据库加载玩家分数记录
	 * @return
	 */
	public static  boolean loadScores() {
		// Returns true only when the store has no records; a filled store, or any exception, gives
		// false.
		boolean empty=false;
		RecordStore recordStore=null;
		try{
			//有记录则load
			recordStore=RecordStore.openRecordStore(STORE_NAME,true);
			if(recordStore.getNumRecords()!=0)//若存储记录不为0
			{
				// Record id 1 is read because saveScores adds the first record to an empty store
				// and afterwards only overwrites id 1.
				byte[] bytes=recordStore.getRecord(1);
				ByteArrayInputStream byteArrayInputStream=new ByteArrayInputStream(bytes);
				DataInputStream dataInputStream=new DataInputStream(byteArrayInputStream);
				//读出各项数据
				RecordText.playerId=dataInputStream.readUTF();
				RecordText.key= dataInputStream.readUTF();
				RecordText.nick=dataInputStream.readUTF();
				RecordText.mobile=dataInputStream.readUTF();
				
				RecordText.names=null;
				RecordText.scores=null;
				RecordText.phones=null;
				
				RecordText.recordCount=dataInputStream.readUTF();
				// A count that is not a number throws and ends the load in the catch below,
				// leaving the fields read so far already changed. For example, "3" allocates three
				// entries per array and reads nine strings.
				int count=Integer.parseInt(RecordText.recordCount);
				RecordText.names=new String[count];
				RecordText.scores=new String[count];
				RecordText.phones=new String[count];
				for(int i=0;i<count;i++)
				{
					RecordText.names[i]=dataInputStream.readUTF();
					RecordText.scores[i]=dataInputStream.readUTF();
					RecordText.phones[i]=dataInputStream.readUTF();
				}
				
				RecordText.ranking=dataInputStream.readUTF();
				RecordText.lastUploadTime=dataInputStream.readUTF();
				
				dataInputStream.close();
				dataInputStream=null;
		        byteArrayInputStream.close();
		        byteArrayInputStream=null;

			}else{
				empty=true;
			}
			recordStore.closeRecordStore();
			recordStore=null;

		}catch(Exception e){
			e.printStackTrace();
		}finally{
			//出错时也关闭记录
			try{
				if(recordStore!=null)recordStore.closeRecordStore();
			}catch(Exception e){
			}
		}
		return empty;

	}
	
	public static void saveScores() {


		RecordStore recordStore=null;
		try{
			recordStore=RecordStore.openRecordStore(STORE_NAME,true);
			ByteArrayOutputStream byteArrayOutputStream=new ByteArrayOutputStream();
			DataOutputStream dataOutputStream=new DataOutputStream(byteArrayOutputStream);
			
			dataOutputStream.writeUTF(RecordText.playerId);
			dataOutputStream.writeUTF(RecordText.key);
			dataOutputStream.writeUTF(RecordText.nick);
			dataOutputStream.writeUTF(RecordText.mobile);
			
			dataOutputStream.writeUTF(RecordText.recordCount);
			// names, scores and phones must each hold at least recordCount non-null entries;
			// otherwise writing throws before anything reaches the store.
			int count=Integer.parseInt(RecordText.recordCount);
			for(int i=0;i<count;i++)
			{
				dataOutputStream.writeUTF(RecordText.names[i]);
				dataOutputStream.writeUTF(RecordText.scores[i]);
				dataOutputStream.writeUTF(RecordText.phones[i]);
			}
			
			dataOutputStream.writeUTF(RecordText.ranking);
			dataOutputStream.writeUTF(RecordText.lastUploadTime);
			
			byte[] b=byteArrayOutputStream.toByteArray();
			// An empty store gets the record added, which makes it id 1; later saves overwrite
			// that record in place.
			if(recordStore.getNumRecords()==0)
			{
				recordStore.addRecord(b,0,b.length);
			}else{
				recordStore.setRecord(1,b,0,b.length);
			}
			recordStore.closeRecordStore();
			recordStore=null;
			dataOutputStream.close();
			dataOutputStream=null;
			byteArrayOutputStream.close();
			byteArrayOutputStream=null;
			b=null;
			
			
		}catch(Exception e)
		{
			e.printStackTrace();
		}finally{
			//出错时也关闭记录
			try{
				if(recordStore!=null)recordStore.closeRecordStore();
			}catch(Exception e){
			}
		}


	}
	
	public static String getRanking()
	{
		return RecordText.ranking;
	}
	
	public static String getLastUploadTime()
	{
		return RecordText.lastUploadTime;
	}
	
	
}
