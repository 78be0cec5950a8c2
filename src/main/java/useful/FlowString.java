/*
 * Animated AWT text sprite in which each paint call first advances state through move and then
 * draws. move shifts the position by the speed until the frame counter cnt reaches move_max
 * (negative means no limit), toggles blink visibility every blink_lim frames, steps the rainbow
 * cycle and adds per-frame color deltas that stop at limit values. Text is drawn horizontally or,
 * after tateOK(true), one character per line downward, with an optional offset shadow.
 */
package useful;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics;

public class FlowString{
public int x,y;
public int cnt;private int speed_x,speed_y;
private Font fnt;
private String str; private int len; private char[] chr;
private int shade_x=2,shade_y=2; private boolean shade_flg;private Color shade_color;
/**
 * RR, GG and BB are per-frame color deltas, Rlim, Glim and Blim the values each channel stops at,
 * and move_max is the cnt value at which movement stops.
 */
private int R,G,B,RR,GG,BB,Rlim,Glim,Blim,move_max;
private boolean tate_FLG,grad_FLG,rainbow_flg;
private boolean blink_flg,blink_flg_change;private int blink_lim=1;
public FlowString(){this(null,null,null,0,0);
}
public FlowString(Font f,String s,Graphics g,int px,int py){str=s;
// Centering needs a Graphics to measure the text; without one, px and py are used directly as left
// x and baseline y.
fnt=f;if(g!=null){setXYCenter(g,px,py);}else{x=px;y=py;}
// Defaults start black and add 15 per frame up to 255, so the text fades to white in 17 frames (17
// × 15 = 255).
move_max=-1;B=G=R=0;BB=GG=RR=15;Blim=Glim=Rlim=255;grad_FLG=true;fnt=f;
}
public FlowString(Font f,String s,Graphics g,int px,int py,int sx,int sy,int t){this(f,s,g,px,py);
speed_x=sx;speed_y=sy;move_max=t;
}
public void setXYCenter(Graphics g,int _x,int _y){Font save=g.getFont();if(fnt!=null){g.setFont(fnt);}
int len=g.getFontMetrics().stringWidth(str);x=_x-(len>>1);y=_y;if(fnt!=null){g.setFont(save);}
}
public int getXLength(Graphics g){Font save=g.getFont();
if(fnt!=null){g.setFont(fnt);}FontMetrics fm=g.getFontMetrics();if(fnt!=null){g.setFont(save);
}
return fm.stringWidth(str);
}
public int getCenterX(Graphics g){return x+(getXLength(g)>>1);}
/**
 * chr and len are filled only here, so vertical drawing relies on this call.
 */
public void tateOK(boolean f){this.tate_FLG=f;len=str.length();chr=new char[len];
str.getChars(0,len,chr,0);
}
public void gradOK(boolean f){grad_FLG=f;
}
public void rainbowOK(boolean f){this.rainbow_flg=f;if(f){R=255;B=64;}
}
/**
 * Blinking is switched on whatever f is; f sets visibility on the first painted frame, because
 * move toggles at cnt 0 before paintOnly draws.
 */
public void blinkOK(boolean f,int lim){blink_flg=true;blink_lim=lim;blink_flg_change=!f;
}
public void blinkOK(boolean f){blink_flg=f;
}
public void shadeOK(boolean f){shade_flg=f;
}
public void setShadeLocation(int _x,int _y){shade_x=_x;shade_y=_y;
}
public void setShadeColor(Color c){shade_color=c;
}
public void setXY(int xx,int yy){x=xx;y=yy;}
public void setSpeed(int xx,int yy){move_max=-1;speed_x=xx;speed_y=yy;
}
/**
 * ang is in radians and each component is truncated toward zero.
 */
public void getSpeed(int n,double ang){speed_x=(int)(n*Math.cos(ang));speed_y=(int)(n*Math.sin(ang));
}
public void setSpeed(int xx,int yy,int move_max){setSpeed(xx,yy);setMoveMax(move_max);
}
public void setColor(Color c){setRGB(c.getRed(),c.getGreen(),c.getBlue());
}
public void setRGB(int r,int g,int b){R=r;G=g;B=b;
}
public void setRGBGrad(int r,int g,int b){RR=r;GG=g;BB=b;
}
public void setColorLim(Color c){setRGBLim(c.getRed(),c.getGreen(),c.getBlue());
}
/**
 * A delta pointing away from its limit is negated so the channel moves toward it: R=255, RR=15,
 * Rlim=64 gives 15 × (64 − 255) < 0, so RR becomes −15.
 */
public void setRGBLim(int r,int g,int b){Rlim=r;Glim=g;Blim=b;if((RR*(Rlim-R))<0){
RR=-RR;}if((GG*(Glim-G))<0){GG=-GG;}if((BB*(Blim-B))<0){BB=-BB;}gradOK(true);
}
public void setRGBs(int r,int g,int b,int lr,int lg,int lb,int dr,int dg,int db){
setRGB(r,g,b);setRGBGrad(dr,dg,db);setRGBLim(lr,lg,lb);
}
public void setFont(Font fnt){this.fnt=fnt;
}
/**
 * move_max is absolute, so time counts from the current cnt.
 */
public void setMoveMax(int time){move_max=cnt+time;
}
public Color getColor(){return new Color(R,G,B);
}
public void move(){if(move_max<0||cnt<move_max){x+=speed_x;y+=speed_y;}
if(blink_flg){if(cnt%blink_lim==0){blink_flg_change=!blink_flg_change;}
}
if(rainbow_flg){rainbow();}
gradColor();
cnt++;
}
/**
 * An overshoot makes the product negative and snaps the channel to its limit: R=250, RR=15,
 * Rlim=255 gives R=265, then 15 × (−10) < 0, so R=255.
 */
public void gradColor(){if(!grad_FLG){return;}
R+=RR;G+=GG;B+=BB;if((RR*(Rlim-R))<0){R=Rlim;}if((GG*(Glim-G))<0){G=Glim;}if((BB*(Blim-B))<0){B=Blim;}
}
// Switches the gradient target each time a corner of the color cycle is reached.
public void rainbow(){if(R==255 && B==64){this.setRGBLim(255,255,0);}
if(R==255 && G==255){this.setRGBLim(64,255,0);}
if(R==64 && G==255){this.setRGBLim(0,255,128);}
if(G==255 && B==128){this.setRGBLim(0,64,255);}
if(G==64 && B==255){this.setRGBLim(255,0,255);}
if(R==255 && B==255){this.setRGBLim(255,0,64);}}
public void paint(Graphics g){move();paintOnly(g);
}
public void paintOnly(Graphics g){if(blink_flg){if(!blink_flg_change){return;}
}
if(fnt!=null){g.setFont(fnt);}
// Channels are clamped because setRGB accepts any value and Color rejects components outside
// 0–255.
if(R>255){R=255;}else if(R<0){R=0;}if(G>255){G=255;}else if(G<0){G=0;}if(B>255){B=255;}else if(B<0){B=0;}
Color col=new Color(R,G,B);if(!shade_flg){g.setColor(col);}
if(tate_FLG){FontMetrics fm=g.getFontMetrics();int fontHeight=fm.getHeight();
for(int i=0;i<len;i++){if(shade_flg){if(shade_color!=null){
g.setColor(shade_color);}else{g.setColor(col.darker().darker());}
g.drawChars(chr,i,1,x+shade_x,y+fontHeight*i+shade_y);g.setColor(col);}
g.drawChars(chr,i,1,x,y+fontHeight*i);}}else{
if(shade_flg){if(shade_color!=null){
g.setColor(shade_color);}else{g.setColor(col.darker().darker());}
g.drawString(str,x+shade_x,y+shade_y);g.setColor(col);}
g.drawString(str,x,y);}}}
