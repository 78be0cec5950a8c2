/*
 * Left-pads a number or string with a fill character to a minimum width; longer input is returned
 * unpadded.
 */
package useful;

public abstract class StringFuncs{
/**
 * n=42, digits=5, c='0' counts 2 digits and gives 00042.
 */
public static String getFilledString(long n,int digits,char c){int cnt=0;long nn=n;
for(int i=0;i<digits;i++){nn/=10;cnt++;if(nn==0)break;}StringBuffer ret=new StringBuffer();
for(int i=digits;i>cnt;i--){ret.append(c);}
ret.append(n);return ret.toString();
}
public static String getFilledString(String str,int digits,char c){int cnt=str.length();
StringBuffer ret=new StringBuffer();for(int i=digits;i>cnt;i--){ret.append(c);}
ret.append(str);return ret.toString();
}
}
