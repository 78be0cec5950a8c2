/*
 * Moves an arrow in a straight line across the map in one of four directions and draws it each
 * frame. initialize() cuts the 32x32 frame for the arrow's direction out of a sheet. Each run()
 * first checks the cell under the arrow and then advances its pixel position. The event ends on a
 * target cell, after raising a switch event that carries the target's low byte, or on a cell the
 * arrow cannot pass. paint() blacks out the previous frame, redraws the map and characters, and
 * draws the arrow inside the light's clip.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.logging.Level;

import maze2.GameApplet;
import maze2.GameMap;

/**
 * 矢があちこちに飛んでいくイベント<br>
 * イベントがあるマスを通り過ぎてもフラグは立たない<br>
 */
public final class ArrowEvent extends EventBase {
	/**
	 * Pixels per run() in the normal mode; in high-spec mode it is scaled by 20 times the real
	 * seconds per frame, e.g. 0.05 s gives 20*16*0.05 = 16.
	 */
	private static final int SPEED = 16;
	
	private int dir_;
	private int x_, y_;				//現在位置
	/**
	 * At most one of these is nonzero, chosen by direction; a direction outside the four leaves
	 * both at zero.
	 */
	private int speedX_, speedY_;
	
	/**
	 * Subtracted in paint() to turn map pixel positions into screen positions.
	 */
	private int eyeX_, eyeY_;		//体験中のEventのスクロール分
	private Image image_;
	
	public ArrowEvent(GameEvent event, GameApplet applet, int dir, int x, int y, int eyeX, int eyeY) {
		super(GameEvent.EVENT_ARROW, event, applet);
		
		dir_ = dir;
		x_ = x;
		y_ = y;
		if(dir == DIR_UP) {			//上
			speedY_ = -SPEED;
		}
		else if(dir == DIR_DOWN) {		//下
			speedY_ = SPEED;
		}
		else if(dir == DIR_LEFT) {		//左
			speedX_ = -SPEED;
		}
		else if(dir == DIR_RIGHT) {		//右
			speedX_ = SPEED;
		}
		
		eyeX_ = eyeX;
		eyeY_ = eyeY;
		
		_setPaintEventOnly(true);
	}
	
	public void initialize() {
		try {
			Image srcImage = applet_.loadImage(IMAGE_DIR + "arrow.png");
			applet_.waitImageLoading(srcImage);		//すぐ使うから...
			
			//向きに応じて切り出す位置を決める
			int ox = 0;
			// The sheet holds four 32-pixel frames side by side: up at 0, right at 32, down at 64,
			// left at 96.
			if(dir_ == DIR_RIGHT) {
				ox = 32;
			}
			else if(dir_ == DIR_DOWN) {
				ox = 64;
			}
			else if(dir_ == DIR_LEFT) {
				ox = 96;
			}
			// The crop is waited on before the source sheet is flushed, so the cut frame is
			// complete.
			image_ = applet_.createImage(new FilteredImageSource(srcImage.getSource(), new CropImageFilter(ox,0,32,32)));
			applet_.waitImageLoading(image_);
			srcImage.flush();
		}
		catch(Exception e) {
			LOGGER.logp(Level.WARNING, "ArrowEvent", "initialize()", "", e);
		}
	}
	
	public void run() {
		// The cell comes from integer division of the pixel position and is checked before moving,
		// so the event ends in the cell where the arrow is found on a target or blocked.
		if(map_.isMato(x_/CELL_W, y_/CELL_H)) {		//的に当たった
			//的に当たったイベントを発生
			event_.setEvent(GameEvent.TALK_EVENT_MASK | GameMap.SWITCH_MASK | (map_.getObject(x_/CELL_W, y_/CELL_H) & 0x00ff));
			eventEnd();
			return;
		}
		else if(!map_.canArrowThrough(x_/CELL_W, y_/CELL_H)) {		//障害物があるのでここまで
			eventEnd();
			return;
		}
		
		//高速PCモードです
		if(isHighSpecMode_) {
			int v;
			if(speedX_ != 0) {
				// A step that truncates to 0 is forced to one pixel so a short frame still moves
				// the arrow; the cap keeps the step within one cell.
				v = (int)(20*speedX_ * applet_.getRealSPF());
				if(v == 0) {
					v = speedX_ > 0 ? 1 : -1;
				}
				else if(Math.abs(v) > CELL_W) {		//1マス飛びはキケーン
					v = speedX_ > 0 ? CELL_W : -CELL_W;
				}
				x_ += v;
			}
			if(speedY_ != 0) {
				v = (int)(20*speedY_ * applet_.getRealSPF());
				if(v == 0) {
					v = speedY_ > 0 ? 1 : -1;
				}
				else if(Math.abs(v) > CELL_H) {		//1マス飛びはキケーン
					v = speedY_ > 0 ? CELL_H : -CELL_H;
				}
				y_ += v;
			}
		}
		//息切れPCの場合
		else {
			x_ += speedX_;
			y_ += speedY_;
		}
	}
	
	public void paint(Graphics g) {
		if(isEnd()) return;
		if(image_ == null) return;
		
		// Subtracting 16, half the image size, makes (x_, y_) the arrow's centre; 272 and 224
		// place the viewed point on screen.
		int x = x_ - 16 + 272 - eyeX_;		//描画座標に直してみる
		int y = y_ - 16 + 224 - eyeY_;
		
		g.setColor(Color.black);
		// Blacks out the square one step back along the speed, where the previous frame drew the
		// arrow.
		g.fillRect(x-speedX_,y-speedY_, 32,32);
		
		//マップと隅にいるキャラを描画
		game_.paintMapAndCharacters(g);
		
		int partyX = party_.getDrawX();
		int partyY = party_.getDrawY();
		
		// The party's position is shifted by the same step, so the clip matches the erased frame.
		light_.setClip(g, partyX-speedX_, partyY-speedY_);		//上の消すかんけえ
		
		//矢を描画
		g.drawImage(image_, x, y, null);
		
		// Clears the clip so later drawing is not cut to the light area.
		g.setClip(null);
	}
	
	public void flushImages() {
		if(image_ != null) image_.flush();
	}
}
