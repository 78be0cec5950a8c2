/*
 * Shows a treasure pickup by cutting one 32x32 tile from the item sheet and moving it up the
 * screen under a "Treasure Get!!" caption. initialize() stops the background music, plays a sound
 * and crops the tile chosen by the zone. run() moves the position up by frame time or by frame
 * count, ends the event and resumes the music. paint() draws at that position inside the lighting
 * clip.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.logging.Level;

import maze2.GameApplet;

import useful.GraphicsFuncs;

/**
 * 宝物を得た演出として、アイテム画像と文字を上へ昇らせながら表示するイベントを表わす。
 */
public final class KukuItemGetEvent
	extends EventBase
{
	/** スピード Y */
	private static final int SPEED_Y	= 1;

	/** X */
	private int			x_;
	/** Y */
	private int			y_;

	/** 画像が昇り始めてからの時間を計る */
	private double			timeCnt_;
	private int			cnt_;

	/** 何番目のアイテムを得るのかを示すゾーン */
	private int			zone_;

	/** 後処理で必要なImageオブジェクト */
	private Image		image_;

	// ==============================
	//        (公開メソッド)
	// ==============================

	/**
	 * インスタンスを構築します。
	 * 
	 * @param nextEvent 次イベント
	 * @param applet
	 * @param x
	 * @param y
	 * @param zone
	 */
	public KukuItemGetEvent(final GameEvent nextEvent, final GameApplet applet, final int x, final int y, final int zone)
	{
		super(GameEvent.EVENT_KUKU_ITEM_GET, nextEvent, applet);
		x_ = x;
		y_ = y;
		zone_ = zone;
	}

	public void initialize()
	{
		try
		{
			Image origin = applet_.loadImage(IMAGE_DIR + "item.png");
			applet_.waitImageLoading(origin);
			// Tiles are 0x20 wide and start at x 0x60 on row y 0xA0; zone 2 gives x = 0x60 + 0x40
			// = 0xA0.
			final int x = 0x0060 + (zone_ * 0x20);

			image_ = applet_.createImage(new FilteredImageSource(origin.getSource(),
					new CropImageFilter(x, 0x00A0, 0x0020, 0x0020)));

			applet_.waitImageLoading(image_);
			origin.flush();
		}
		catch (final Exception e)
		{
			// On failure image_ stays null, and paint then draws nothing, though the timing still
			// ends the event.
			LOGGER.logp(Level.WARNING, "KukuItemGetEvent", "initialize()", e.getMessage());
		}

		applet_.stopBGM();
		applet_.playSound("king_treasure");
	}

	public void run()
	{
		if (isHighSpecMode_) {
			final double lastSPF = applet_.getRealSPF();
			timeCnt_ += lastSPF;
			// The step scales with frame time: at 1/30 s per frame it is 1 pixel, and at 0.1 s it
			// is 3.
			int step = (int)(SPEED_Y * lastSPF * 30.0);
			if (step == 0)
				step = 1;
			else if (step > 32) {
				// A step over 32 is reset to 1, so one long frame cannot throw the image far up
				// the screen.
				step = 1;
			}
			y_ -= step;
			// In this mode the rise lasts about 1.6 seconds of summed frame time, whatever the
			// frame rate.
			if (timeCnt_ > 1.6) {
				this.eventEnd();
				applet_.replayBGM();
			}
		} else {
			y_ -= SPEED_Y;

			// 一定フレーム数経ったら終了とする
			if (++cnt_ > 100) {
				this.eventEnd();
				applet_.replayBGM();
			}
		}
	}

	public void paint(final Graphics g)
	{
		if (this.isEnd())
			return;
		if (image_ == null)
			return;

		light_.setClip(g, party_.getDrawX(), party_.getDrawY() - 1);

		// drawImage()は左上ベース
		g.drawImage(image_, x_ - 16, y_ - 16, null);

		g.setColor(Color.yellow);
		// The caption is centred 24 pixels above the image centre.
		GraphicsFuncs.drawCenteringMsg(g, "Treasure Get!!", x_, (y_ - 32) + 8);

		// The clip is cleared so that later drawing is not limited to the lit area.
		g.setClip(null);
	}

	@Override
	public void flushImages()
	{
		if (image_ != null)
			image_.flush();
	}
}
