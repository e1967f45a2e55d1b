/*
 * Computes the MD5 digest of a string as 32 uppercase hex characters. hash resets the state and
 * feeds the bytes to update, which buffers them and runs transform on each full 64-byte block.
 * finish then pads the message, appends its bit length and encodes the state into digest. All
 * working values are instance fields, so one object handles one hash at a time, and each hash
 * starts over from init.
 */
package app.ranking;

public class Md5 {
   //MD5各轮的循环左移位数
    static final int S11=7;
    static final int S12=12;
    static final int S13=17;
    static final int S14=22;
    static final int S21=5;
    static final int S22=9;
    static final int S23=14;
    static final int S24=20;
    static final int S31=4;
    static final int S32=11;
    static final int S33=16;
    static final int S34=23;
    static final int S41=6;
    static final int S42=10;
    static final int S43=15;
    static final int S44=21;

    static final byte[] PADDING={-128,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,0,
    0,0,0,0,0,0,0,0,0,0,0,0};//pattern

    /**
     * The four chaining words are kept in longs, but only their low 32 bits matter: every rotate
     * casts to int, and encodeLongs keeps only the low four bytes.
     */
    private long[] state=new long[4];
    /**
     * Bits processed so far, with the low part in count[0] and the carry in count[1]; buffer holds
     * the bytes of the current incomplete block.
     */
    private long[] count=new long[2];
    private byte[] buffer=new byte[64];
    public String hexDigest;
    private byte[] digest=new byte[16];
    public String hash(String message)//使用md5计算出hash的16进制表达
    {
    	init();//初始化
    	byte[] bytes;
    	try{
    		bytes=message.getBytes("UTF-8");//与服务器一致，按UTF-8字节计算
    	}catch(java.io.UnsupportedEncodingException e){
    		bytes=message.getBytes();
    	}
    	update(bytes,bytes.length);
    	finish();

    	hexDigest="";
    	for(int i=0;i<16;i++)
    	{
    		hexDigest+=toHex(digest[i]);
    	}
    	return hexDigest;
    }
    public Md5()
    {
    	init();
    }
    private void init()
    {
    	//已处理的位数
    	count[0]=0L;
    	count[1]=0L;
    	//MD5加密,初始化向量IV
    	state[0]=0x67452301;
    	state[1]=0xefcdab89L;
    	state[2]=0x98badcfeL;
    	state[3]=0x10325476;
    }
    private long auxF(long x,long y,long z)
    {
    	return (x&y)|((~x)&z);//F函数
    }
    private long auxG(long x,long y,long z)
    {
    	return ((x&z)|(y&(~z)));//G函数
    }
    private long auxH(long x,long y,long z)
    {
    	return (x^y^z);//H函数
    }
    private long auxI(long x,long y,long z)
    {
    	return (y^(x|(~z)));//I函数
    }
    //FF,GG,HH和II接下来的迭代步骤都会用到,并定义F(X,Y,Z) =(X&Y)|((~X)&Z)
    private long roundF(long a,long b,long c,long d,long x,long s,long ac)
//丄超变量b其实是第二级变量。通常也是每次上一级的输出
    {
    	a+=auxF(b,c,d)+x+ac;//声明了auxF
    	// The cast makes this a 32-bit rotate. Sign extension back to long does no harm, since
    	// later steps again read only the low 32 bits.
    	a=((int)a<<s)|((int)a>>>(32-s));//循环左移
    	a+=b;
    	return a;
    }
     private long roundG(long a,long b,long c,long d,long x,long s,long ac)
    //轮函数G

    {
     	a+=auxG(b,c,d)+x+ac;
     	a=((int)a<<s)|((int)a>>>(32-s));
    	a+=b;
    	return a;

     }
     private long roundH(long a,long b,long c,long d,long x,long s,long ac)
     //轮函数H

     {
    	a+=auxH(b,c,d)+x+ac;
    	a=((int)a<<s)|((int)a>>>(32-s));

    	a+=b;
    	return a;
     }
     private long roundI(long a,long b,long c,long d,long x,long s,long ac)
     //轮函数I

     {
    	a+=auxI(b,c,d)+x+ac;
    	a=((int)a<<s)|((int)a>>>(32-s));

    	a+=b;
    	return a;
     }
     private void update(byte[] input,int inputLen)
     //更新方法，传递的是字符串转成的byte数组和byte数组的长度
     //消息摘转：将用户输入的非任意长度，转成指定的分割方法
     {
    	int i,index,partLen;
    	byte[] block=new byte[64];
    	// Gives the bytes already waiting in buffer, which is the bit count divided by 8, modulo
    	// 64. For example, after 70 bytes count[0] is 560, 560>>>3 is 70 and 70&0x3F is 6.
    	index=(int)(count[0]>>>3)&0x3F;//和64进位匹配
    	// Carries one into count[1] when the new low count is smaller than the amount just added,
    	// which happens only if the addition wrapped.
    	if((count[0]+= inputLen<<3)<(inputLen<<3))
    	//低位溢出时向count[1]进位
    	count[1]++;
    	// inputLen<<3 drops the top three bits of the length, and this puts them into the high
    	// count.
    	count[1]+= inputLen>>>29;
    	partLen=64-index;
    	// When the input completes the buffered block, the buffer is hashed, whole blocks are then
    	// hashed straight from input, and the rest goes to the buffer start. For example, with
    	// index 6 and inputLen 130, 58 bytes finish the buffer, bytes 58 to 121 form one block,
    	// and bytes 122 to 129 go to buffer[0..7].
    	if(inputLen>=partLen)//若输入的字符串长度大于index的位置数
    	{
    		copyBytes(buffer,input,index,0,partLen);//按64分组
    		transform(buffer);
    		for( i=partLen;i+63<inputLen;i+= 64)//继续剩下的数组填充
    		{
    			copyBytes(block,input,0,i,64);//按64分组
    			transform(block);
    		}
    		index=0;
    	}
    	else i=0;
    	copyBytes(buffer,input,index,i,inputLen-i);
     }
     private void finish()
    {
    	byte[] bits=new byte[8];
    	int index,padLen;
    	// The length is taken before padding because the two update calls below also raise count;
    	// its bytes are written low first.
    	encodeLongs(bits,count,8);
    	index=(int)(count[0]>>>3)&0x3f;
    	// Pads until the buffer holds 56 bytes, which leaves 8 for the length. For example, index
    	// 0 needs 56 bytes, and index 60 needs 60, giving 120, which is 56 past a block boundary.
    	// padLen stays between 1 and 64, within PADDING.
    	padLen=(index<56)?(56-index):(120-index);
    	update(PADDING,padLen);//填充
    	update(bits,8);//填充长度
    	encodeLongs(digest,state,16);
    }
    private void copyBytes(byte[] output,byte[] input,int outputStart,int inputStart,int len)//复制byte数组
    
    {
    	for(int k=0;k<len;k++)
    		output[outputStart+k]=input[inputStart+k];
    }
    
    
    private void transform(byte[] block)//具体加密方法
    {
    	// Works on copies of the chaining words. Each group of 16 steps updates a, d, c and b in
    	// turn with its own word order and rotate amounts, and the sums are added back into state
    	// so the next block starts from them.
    	long a=state[0],b=state[1],c=state[2],d=state[3];
    	long[] x=new long[16];
    	decodeBytes(x,block,64);
    	/*分成4段，每段16次操作*/
    	a=roundF(a,b,c,d,x[0],S11,0xd76aa478L);
    	d=roundF(d,a,b,c,x[1],S12,0xe8c7b756L);
    	c=roundF(c,d,a,b,x[2],S13,0x242070db);
    	b=roundF(b,c,d,a,x[3],S14,0xc1bdceeeL);
    	a=roundF(a,b,c,d,x[4],S11,0xf57c0fafL);
    	d=roundF(d,a,b,c,x[5],S12,0x4787c62a);
    	c=roundF(c,d,a,b,x[6],S13,0xa8304613L);
    	b=roundF(b,c,d,a,x[7],S14,0xfd469501L);
    	a=roundF(a,b,c,d,x[8],S11,0x698098d8);
    	d=roundF(d,a,b,c,x[9],S12,0x8b44f7afL);
    	c=roundF(c,d,a,b,x[10],S13,0xffff5bb1L);
    	b=roundF(b,c,d,a,x[11],S14,0x895cd7beL);
    	a=roundF(a,b,c,d,x[12],S11,0x6b901122);
    	d=roundF(d,a,b,c,x[13],S12,0xfd987193L);
    	c=roundF(c,d,a,b,x[14],S13,0xa679438eL);
    	b=roundF(b,c,d,a,x[15],S14,0x49b40821);
    	
    	a=roundG(a,b,c,d,x[1],S21,0xf61e2562L);
    	d=roundG(d,a,b,c,x[6],S22,0xc040b340L);
    	c=roundG(c,d,a,b,x[11],S23,0x265e5a51);
    	b=roundG(b,c,d,a,x[0],S24,0xe9b6c7aaL);
    	a=roundG(a,b,c,d,x[5],S21,0xd62f105dL);
    	d=roundG(d,a,b,c,x[10],S22,0x2441453);
    	c=roundG(c,d,a,b,x[15],S23,0xd8a1e681L);
    	b=roundG(b,c,d,a,x[4],S24,0xe7d3fbc8L);
    	a=roundG(a,b,c,d,x[9],S21,0x21e1cde6);
    	d=roundG(d,a,b,c,x[14],S22,0xc33707d6L);
    	c=roundG(c,d,a,b,x[3],S23,0xf4d50d87L);
    	b=roundG(b,c,d,a,x[8],S24,0x455a14ed);
    	a=roundG(a,b,c,d,x[13],S21,0xa9e3e905L);
    	d=roundG(d,a,b,c,x[2],S22,0xfcefa3f8L);
    	c=roundG(c,d,a,b,x[7],S23,0x676f02d9);
    	b=roundG(b,c,d,a,x[12],S24,0x8d2a4c8aL);
    	
    	a=roundH(a,b,c,d,x[5],S31,0xfffa3942L);
    	d=roundH(d,a,b,c,x[8],S32,0x8771f681L);
    	c=roundH(c,d,a,b,x[11],S33,0x6d9d6122);
    	b=roundH(b,c,d,a,x[14],S34,0xfde5380cL);
    	a=roundH(a,b,c,d,x[1],S31,0xa4beea44L);
    	d=roundH(d,a,b,c,x[4],S32,0x4bdecfa9);
    	c=roundH(c,d,a,b,x[7],S33,0xf6bb4b60L);
    	b=roundH(b,c,d,a,x[10],S34,0xbebfbc70L);
    	a=roundH(a,b,c,d,x[13],S31,0x289b7ec6);
    	d=roundH(d,a,b,c,x[0],S32,0xeaa127faL);
    	c=roundH(c,d,a,b,x[3],S33,0xd4ef3085L);
    	b=roundH(b,c,d,a,x[6],S34,0x4881d05);
    	a=roundH(a,b,c,d,x[9],S31,0xd9d4d039L);
    	d=roundH(d,a,b,c,x[12],S32,0xe6db99e5L);
    	c=roundH(c,d,a,b,x[15],S33,0x1fa27cf8);
    	b=roundH(b,c,d,a,x[2],S34,0xc4ac5665L);
    	
    	a=roundI(a,b,c,d,x[0],S41,0xf4292244L);
    	d=roundI(d,a,b,c,x[7],S42,0x432aff97);
    	c=roundI(c,d,a,b,x[14],S43,0xab9423a7L);
    	b=roundI(b,c,d,a,x[5],S44,0xfc93a039L);
    	a=roundI(a,b,c,d,x[12],S41,0x655b59c3);
    	d=roundI(d,a,b,c,x[3],S42,0x8f0ccc92L);
    	c=roundI(c,d,a,b,x[10],S43,0xffeff47dL);
    	b=roundI(b,c,d,a,x[1],S44,0x85845dd1L);
    	a=roundI(a,b,c,d,x[8],S41,0x6fa87e4f);
    	d=roundI(d,a,b,c,x[15],S42,0xfe2ce6e0L);
    	c=roundI(c,d,a,b,x[6],S43,0xa3014314L);
    	b=roundI(b,c,d,a,x[13],S44,0x4e0811a1);
    	a=roundI(a,b,c,d,x[4],S41,0xf7537e82L);
    	d=roundI(d,a,b,c,x[11],S42,0xbd3af235L);
    	c=roundI(c,d,a,b,x[2],S43,0x2ad7d2bb);
    	b=roundI(b,c,d,a,x[9],S44,0xeb86d391L);
    	state[0]+=a;
    	state[1]+=b;
    	state[2]+=c;
    	state[3]+=d;
    }
    private void encodeLongs(byte[] output,long[]input,int len)
    //Encodes Int64 to bytes
    //Assumes:len is multiple of 4
    
    {
    	int i,j;
    	for(i=0,j=0;j<len;i++,j+=4)
    	{
    		output[j]=(byte)(input[i]&0xFF);
    		output[j+1] = (byte)((input[i] >>> 8)&0xFF);
    		output[j+2] = (byte)((input[i]>>> 16)&0xFF);
    		output[j+3] = (byte)((input[i]>>> 24)&0xFF);
    	}
    }
    private void decodeBytes(long[] output,byte[]input,int len)
    //Decodes unsigned bytes to int

    {
    	int i,j;
    	for(i=0,j=0;j<len;i++,j+=4)
    	{
    		// Builds each word from four bytes, least significant first; toUnsigned keeps a
    		// negative byte from sign-extending over the higher bytes.
    		output[i]=(toUnsigned(input[j]))|(toUnsigned(input[j+1]) << 8)|(toUnsigned(input[j+2])<<16)|(toUnsigned(input[j+3])<<24);
    	}
    }
    public static long toUnsigned(byte b)
    {
    	// For example, byte -128 becomes 128.
    	return(b<0 ? ((long) b&0xFF):b);
    }
    public static String toHex(byte b)
    {
    	 char[] digits = { '0', '1', '2', '3', '4', '5','6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };

    	 char array[]=new char[2];
    	 // b is sign-extended to int, but the mask keeps just the high nibble. For example, -1
    	 // gives "FF" and 10 gives "0A".
    	 array[0]=digits[(b>>>4)&0xF];
    	 array[1]=digits[b&0xF];
    	 return new String(array);
    }
    //测试main函数
    public static void main(String[] args) {
		// One instance is reused for every string, which works because hash resets the state on
		// each call.
		Md5 md=new Md5();
		System.out.println("MD5 Test suite:");
		System.out.println("MD5(\"\"):" + md.hash(""));//空
		System.out.println("MD5(\"a\"):" + md.hash("a"));//单字符
		System.out.println("MD5(\"abc\"):" + md.hash("abc"));//摘转
		System.out.println("MD5(\"message digest\"):" + md.hash("message digest"));//消息摘转操作方法
		System.out.println("MD5(\"abcdefghijklmnopqrstuvwxyz\"):" +md.hash("abcdefghijklmnopqrstuvwxyz"))
		;
		System.out.println("MD5(\"ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789\"):"+md.hash("ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789"));
		
	}
   
}
