/*
 * Integer helpers: decimal digit count, and reflection of array values about a center.
 */
package useful;

public abstract class NumFuncs{public static int getKeta(int a){for(int i=1;i<200;i++){a/=10;if(a==0){return i;}}return -1;
}
public static void getTurnVec(int[] a,int orig){for(int i=0;i<a.length;i++){a[i]-=orig;a[i]*=-1;a[i]+=orig;
}
}}
