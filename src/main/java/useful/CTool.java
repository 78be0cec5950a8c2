package useful;

public abstract class CTool{
// Encodes v by adding the alphabet positions of the key s; prefixes a checksum char and v's first char.
public static String crypt(String s,String v,String ka){int k=s.length();int n=ka.length();String data_key=v;int kl=data_key.length();
// An empty key makes j%k throw ArithmeticException. An empty v also throws, at v.charAt(0). The
// checksum adds the code of the char at even j and subtracts it at odd j.
int i=0;StringBuffer ret=new StringBuffer();for(int j=0;j<kl;j++){char c=data_key.charAt(j);char ds=s.charAt(j%k);int cp=0,dp=0;
// A char missing from ka takes position 0. A char that occurs twice in ka uses its last position.
for(int l=0;l<n;l++){if(ka.charAt(l)==ds)cp=l;if(ka.charAt(l)==c)dp=l;}char nc=ka.charAt((dp+cp)%n);ret.append(nc);i+=j%2==0?(int)nc:(int)nc*-1;}
if(i<0){i*=-1;}ret.insert(0,v.charAt(0));ret.insert(0,ka.charAt(i%n));
return ret.toString();
}
// Reverses crypt, skipping the two prefix chars and verifying the checksum char.
public static String decrypt(String ar,String v,String[] num,String ka)throws Exception{int vl=v.length();int n=ka.length();int k=ar.length();StringBuffer ret=new StringBuffer();int j=0;int i=0;
// Starting at m=2 keeps the same parity as j in crypt, so the checksum signs line up. An empty v
// throws ArithmeticException.
for(int m=2;m<k;m++){char c=ar.charAt(m);char kk=v.charAt((m-2)%vl);int cp=0,dp=0;for(int l=0;l<n;l++){if(ka.charAt(l)==kk)cp=l;if(ka.charAt(l)==c)dp=l;}
i=(dp-cp+n)%n;char nc=ka.charAt(i);ret.append(nc);char ans=ar.charAt(m);j+=m%2==0?(int)ans:(int)ans*-1;}if(j<0)j*=-1;
if(!(ka.charAt(j%n)==ar.charAt(0))){throw new Exception("invalid cdata");}return ret.toString();}
// The second char of s selects the table entry the decrypted text must equal.
public static boolean isCorrect(String s1,String s2,String[] num,String ka)throws Exception{int[] t=new int[1];
// The entries must start with distinct chars. The last match wins, and index 0 is used when none
// matches.
for(int i=0;i<num.length;i++){if(num[i].charAt(0)==s1.charAt(1)){t[0]=i;}}
return decrypt(s1,s2,num,ka).equals(num[t[0]]);}}
