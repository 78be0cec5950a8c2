/*
 * Loads serialized String arrays from a file or class-path resource, tests for letters, and
 * shuffles int or char arrays, whole or a subrange, with an optional Random. Each shuffle picks a
 * random index among the unpicked values, stores that value in a work array from the end, fills
 * its slot with the last unpicked value, then copies work back.
 */
package useful;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.util.Random;

/**
 * The stream must hold one serialized String[]; any other object fails the cast with
 * ClassCastException.
 */
public abstract class Useful{public static String[] getResourceStrs(String filename)throws IOException,ClassNotFoundException,ClassCastException{try(FileInputStream fin=new FileInputStream(filename);ObjectInputStream fis=new ObjectInputStream(fin)){
String[] s=(String[])fis.readObject();return s;
}}
public static String[] getResourceStrs(ClassLoader cl,String filename)throws IOException,ClassNotFoundException,ClassCastException{try(InputStream is=cl.getResourceAsStream(filename);ObjectInputStream ois=new ObjectInputStream(is)){
String[] s=(String[])ois.readObject();return s;
}}
public static boolean isAlphabet(char c){return Character.isLowerCase(c)||Character.isUpperCase(c);
}
public static void shuffle(int[] arr){shuffle(arr,new Random());
}
public static void shuffle(int[] arr,Random rnd){int[] work=new int[arr.length];
// Math.abs of the remainder keeps j in 0..len−i−1 even for negative rand, since the remainder's
// size is below len−i.
for(int i=0,j,rand,len=arr.length;i<len;i++){rand=rnd.nextInt();j=Math.abs(rand%(len-i));
work[len-i-1]=arr[j];arr[j]=arr[len-i-1];}for(int i=0;i<arr.length;i++){arr[i]=work[i];
}}
public static void shuffle(int[] arr,int start,int move){shuffle(arr,start,move,new Random());
}
/**
 * A negative start, a range past the end, or fewer than two elements leaves the array unchanged.
 */
public static void shuffle(int[] arr,int start,int move,Random rnd){if(start<0 || arr.length<start+move || move<=1)return;
int[] work=new int[move];for(int i=0,j,rand;i<move;i++){rand=rnd.nextInt();j=Math.abs(rand%(move-i));
work[move-i-1]=arr[start+j];arr[start+j]=arr[start+move-i-1];}for(int i=0;i<move;i++){arr[start+i]=work[i];
}}
public static void shuffle(char[] arr){shuffle(arr,new Random());
}
public static void shuffle(char[] arr,Random rnd){char[] work=new char[arr.length];
for(int i=0,j,rand,len=arr.length;i<len;i++){rand=rnd.nextInt();j=Math.abs(rand%(len-i));
work[len-i-1]=arr[j];arr[j]=arr[len-i-1];}for(int i=0;i<arr.length;i++){arr[i]=work[i];
}}
public static void shuffle(char[] arr,int start,int move,Random rnd){if(start<0 || arr.length<start+move || move<=1)return;
char[] work=new char[move];for(int i=0,j,rand;i<move;i++){rand=rnd.nextInt();j=Math.abs(rand%(move-i));
work[move-i-1]=arr[start+j];arr[start+j]=arr[start+move-i-1];}for(int i=0;i<move;i++){arr[start+i]=work[i];
}}
}
