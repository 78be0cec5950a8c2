/*
 * Static AWT drawing helpers that take a center point instead of the top-left corner Graphics
 * uses, plus text helpers for centering and for outlined or shadowed strings. Rectangle forms
 * shift by half the width and height; oval and arc forms take radii, so their bounding box is
 * twice each radius.
 */
package useful;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.Graphics;

public abstract class GraphicsFuncs{
/**
 * Halving with >>1 rounds down, so width 5 centered at x=10 starts at 8.
 */
public static void drawRect(Graphics g,int x,int y,int width,int height){g.drawRect(x-(width>>1),y-(height>>1),width,height);
}
public static void fillRect(Graphics g,int x,int y,int width,int height){g.fillRect(x-(width>>1),y-(height>>1),width,height);
}
public static void drawRoundRect(Graphics g,int x,int y,int width,int height,int arcw,int arch){g.drawRoundRect(x-(width>>1),y-(height>>1),width,height,arcw,arch);
}
public static void fillRoundRect(Graphics g,int x,int y,int width,int height,int arcw,int arch){g.fillRoundRect(x-(width>>1),y-(height>>1),width,height,arcw,arch);
}
public static void drawRoundRect(Graphics g,int x,int y,int l,int arc){g.drawRoundRect(x-(l>>1),y-(l>>1),l,l,arc,arc);
}
public static void fillRoundRect(Graphics g,int x,int y,int l,int arc){g.fillRoundRect(x-(l>>1),y-(l>>1),l,l,arc,arc);
}
/**
 * a and b are horizontal and vertical radii: a=10, b=5 at (50,50) gives a 20×10 box at (40,45).
 */
public static void fillOval(Graphics g,int x,int y,int a,int b){g.fillOval(x-a,y-b,2*a,2*b);
}
public static void drawOval(Graphics g,int x,int y,int a,int b){g.drawOval(x-a,y-b,2*a,2*b);
}
public static void drawOval(Graphics g,int x,int y,int a){g.drawOval(x-a,y-a,2*a,2*a);
}
public static void fillOval(Graphics g,int x,int y,int a){g.fillOval(x-a,y-a,2*a,2*a);
}
public static void drawArc(Graphics g,int x,int y,int a,int b,int start,int arc){g.drawArc(x-a,y-b,2*a,2*b,start,arc);
}
public static void fillArc(Graphics g,int x,int y,int a,int b,int start,int arc){g.fillArc(x-a,y-b,2*a,2*b,start,arc);
}
public static void drawArc(Graphics g,int x,int y,int r,int start,int arc){g.drawArc(x-r,y-r,2*r,2*r,start,arc);
}
public static void fillArc(Graphics g,int x,int y,int r,int start,int arc){g.fillArc(x-r,y-r,2*r,2*r,start,arc);
}
/**
 * ang is in radians and the end point is truncated to int.
 */
public static void drawLine(Graphics g,int x,int y,double ang,int size){g.drawLine(x,y,(int)(size*Math.cos(ang))+x,(int)(size*Math.sin(ang))+y);
}
/**
 * point[0] holds x coordinates, point[1] y coordinates, and max is how many vertices are used.
 */
public static void drawPolygon(Graphics g,int[][] point,int max){g.drawPolygon(point[0],point[1],max);
}
public static void fillPolygon(Graphics g,int[][] point,int max){g.fillPolygon(point[0],point[1],max);
}
/**
 * Adding half of ascent minus descent to yc puts the baseline so the glyphs sit centered on yc:
 * ascent 12 and descent 4 give a baseline at yc+4.
 */
public static void drawCenteringMsg(Graphics g,String msg,int xc,int yc){FontMetrics fm=g.getFontMetrics();
g.drawString(msg,xc-(fm.stringWidth(msg)>>1),yc+((fm.getAscent()-fm.getDescent())>>1));
}
public static int getXCenter(Graphics g,String msg,int xc){return xc-(g.getFontMetrics().stringWidth(msg)>>1);
}
/**
 * Returns half of yc plus the font descent: yc=100 with descent 4 gives 54.
 */
public static int getYCenter(Graphics g,int yc){return (yc>>1)+g.getFontMetrics().getDescent();
}
public static int getXLength(Graphics g,String msg){return g.getFontMetrics().stringWidth(msg);
}
public static int getYLength(Graphics g){return g.getFontMetrics().getHeight();
}
/**
 * The dark copy goes first, one pixel down-right, so the light text covers it.
 */
public static void drawShadeString(Graphics g,String msg,int x,int y,Color dark,Color light){g.setColor(dark);g.drawString(msg,x+1,y+1);g.setColor(light);g.drawString(msg,x,y);
}
/**
 * Four diagonal one-pixel copies in the round color form an outline before the main text is drawn
 * on top.
 */
public static void drawRoundedString(Graphics g,String msg,int x,int y,Color round,Color str){g.setColor(round);g.drawString(msg,x+1,y+1);g.drawString(msg,x+1,y-1);g.drawString(msg,x-1,y+1);g.drawString(msg,x-1,y-1);
g.setColor(str);g.drawString(msg,x,y);
}
/**
 * Uses the same centering arithmetic as drawCenteringMsg.
 */
public static void centeringRoundedString(Graphics g,String msg,int xc,int yc,Color round,Color col){g.setColor(round);FontMetrics fm=g.getFontMetrics();int x=xc-(fm.stringWidth(msg)>>1);int y=yc+((fm.getAscent()-fm.getDescent())>>1);
g.drawString(msg,x+1,y+1);g.drawString(msg,x+1,y-1);g.drawString(msg,x-1,y+1);g.drawString(msg,x-1,y-1);
g.setColor(col);g.drawString(msg,x,y);
}
}
