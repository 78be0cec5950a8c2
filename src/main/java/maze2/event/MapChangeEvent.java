/*
 * Moves the party to another map, either at once for a warp or behind a fade to black. Bit fields
 * of the event number, defined in MoveEventVariables, choose the warp, the target map or the
 * target cell. The fade runs inside paint(), not run(): alpha rises each paint, the map is
 * switched once while the screen is fully black, and then alpha falls to zero and the event ends.
 * The mini map stays blacked out for the whole fade.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Graphics;

import maze2.GameApplet;
import maze2.GameMap;

/**
 * 暗転の幕を描き、その間にマップを切り替えるイベントを表わす。
 */
public final class MapChangeEvent
	extends EventBase implements MoveEventVariables
{
	private boolean	isFadeIn_;
	private int		alpha_;
	private int		gradAlpha_;

	// ==============================
	//        (公開メソッド)
	// ==============================

	/**
	 * イベントオブジェクトを構築する。
	 * 
	 * @param param
	 *            イベントパラメータ(移動先マップ番号など)
	 * @param applet
	 */
	public MapChangeEvent(final int param, final GameEvent nextEvent, final GameApplet applet)
	{
		super(param, nextEvent, applet);
	}

	/**
	 * イベントを初期化する。
	 */
	public void initialize()
	{
		// A warp ends the event before any fade state is set; the party is only placed when the
		// destination byte is nonzero.
		if ((eventNo_ & MAP_WARP_MASK) != 0) {
			// ワープの場合は幕を描かずにパーティの位置だけ変更する
			if ((eventNo_ & MAP_TO_MASK) != 0) {
				event_.setPartyOriginAtNextMap(eventNo_ & MAP_TO_MASK, true);
				applet_.playSound("warp");
			}
			this.eventEnd();
			return;
		}
		isFadeIn_ = true;
		alpha_ = 0;

		// フレーム時間に応じた透明度の変化量
		gradAlpha_ = (int)(30.0 * applet_.getRealSPF() * 30.0);
		if (gradAlpha_ == 0)
			gradAlpha_ = 1;

		miniMap_.setBlacked(true);
	}

	/**
	 * イベントを進める。何もする必要はない。
	 */
	public void run()
	{
	}

	/**
	 * イベントを描画する。
	 */
	public void paint(final Graphics g)
	{
		if (isEnd_)
			return;

		g.setColor(new Color(0, 0, 0, alpha_));
		g.fillRect(0, 0, SCR_W, SCR_H);

		if (isFadeIn_) {
			// The test runs before the increment, so a fully black frame has already been drawn
			// when the map is swapped, and the swap happens only once because isFadeIn_ is
			// cleared.
			if (alpha_ == 0xff) {
				/*
				 * 暗転しきったらマップを切り替える
				 */
				isFadeIn_ = false;

				characters_.setRemovalNotPartyMember();
				characters_.removeCharacters();

				final int floor = map_.getFloor();
				// On stage 3, floors 1 to 4 queue a talk event whose number includes 0x60 + floor
				// - 1; floor 2 adds 0x61.
				if ((map_.getStage(floor) == 3) && (1 <= floor && floor <= 4))
					event_.setEvent(GameEvent.TALK_EVENT_MASK + GameMap.SWITCH_MASK + 0x60 + (floor - 1));

				map_.setObject(0, party_.getCellX(), party_.getCellY());

				// セル指定移動のとき
				if ((eventNo_ & CELL_CHANGE_MASK) != 0) {
					// 下位8bit: フロア、16-23bit: X、8-15bit: Y
					map_.setFloor(eventNo_ & MAP_NAME_MASK);
					game_.setupMap(1);
					// For eventNo_ = CELL_CHANGE_MASK | 0x0A0305, the floor is 5, x is 10 and y is
					// 3.
					final int x = (eventNo_ & 0xff0000) >> 16;
					final int y = (eventNo_ & 0x00ff00) >> 8;
					party_.setCellXY(x, y);
					game_.setEyeXY(party_.getX(), party_.getY());
				} else
					game_.setupMap(eventNo_ & MAP_NAME_MASK);

				event_.setPartyMark();
			}

			alpha_ += gradAlpha_;
			if (alpha_ > 255)
				alpha_ = 255;
		} else {
			// The event ends on the first paint that finds alpha already at zero, after one fully
			// clear frame has been drawn.
			if (alpha_ == 0)
				this.eventEnd();

			alpha_ -= gradAlpha_;
			if (alpha_ < 0)
				alpha_ = 0;
		}
	}

	@Override
	public void eventEnd()
	{
		super.eventEnd();

		// The mini map is cleared on every end, including the warp path, which never set it
		// blacked.
		miniMap_.setBlacked(false);
	}
}
