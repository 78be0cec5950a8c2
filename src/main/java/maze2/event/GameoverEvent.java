/*
 * Plays the time-out sequence as a three-phase state machine. A counter advances at a throttled
 * rate in run() and decides when each phase ends; paint() reads the same phase and counter to pick
 * the screen. The screen first darkens to black, then grey "Time Out" text and a two-line message
 * fade in, and then the message holds. A decide key ends the event early once the blackout is
 * over, and end() then resets the game.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import maze2.GameApplet;

import useful.GraphicsFuncs;

/**
 * タイムアウトで発生するイベントを表わす。
 */
public final class GameoverEvent
	extends EventBase
{
	/** フェーズ 画面が真っ暗にフェードアウト */
	private static final int PHASE_BLACKOUT = 0;
	/** フェーズ メッセージ出現 */
	private static final int PHASE_MESSAGE_APPEAR = 1;
	/** フェーズ メッセージ表示 */
	private static final int PHASE_MESSAGE = 2;

	/** フェーズ */
	private int phase_;
	/** カウンタ */
	private int count_;
	/** time counter */
	private double timeCnt_;

	// ==============================
	//        (公開メソッド)
	// ==============================

	/**
	 * 作成します。
	 * 
	 * @param nextEvent 次イベント
	 * @param applet
	 */
	public GameoverEvent(final GameEvent nextEvent, final GameApplet applet)
	{
		super(GameEvent.EVENT_GAMEOVER, nextEvent, applet);
	}

	/**
	 * イベントを初期化します。
	 */
	public void initialize()
	{
		// The counter is not cleared here, so it starts from its current value for the blackout
		// phase; later phases start from zero through _setPhase.
		phase_ = PHASE_BLACKOUT;
		this.applet_.stopAllSounds();
	}

	/**
	 * イベントを進めます。
	 */
	public void run()
	{
		if (this.isEnd())
			return;

		if (isHighSpecMode_) {
			// In high-spec mode the counter advances by time: real seconds per frame add up until
			// they pass TIME_COUNT_RATE, and then the sum starts again from zero.
			timeCnt_ += applet_.getRealSPF();
			if (!(timeCnt_ > TIME_COUNT_RATE))
				return;
			count_++;
			timeCnt_ = 0.0d;
		} else {
			// Otherwise every third call is skipped, so the counter advances on two of every three
			// calls: timeCnt_ 1 and 2 count, 3 skips.
			if (((int)++timeCnt_ % 3) == 0)
				return;
			count_++;
		}

		switch (phase_)
		{
		case PHASE_BLACKOUT:
			// The phase changes in the same call in which the counter reaches 62, so paint sees at
			// most 61 in this phase and count_ * 4 stays at or below 244, inside the 0-255 alpha
			// range.
			if (count_ >= 62)
				_setPhase(PHASE_MESSAGE_APPEAR);

			break;

		case PHASE_MESSAGE_APPEAR:
			if (count_ >= 62)
				_setPhase(PHASE_MESSAGE);

			break;

		case PHASE_MESSAGE:
			// 0x190 is 400 counter steps of holding the message before the event ends by itself.
			if (count_ >= 0x190)
				this.eventEnd();

			break;
		}
	}

	/**
	 * 暗転後であればすぐに終了します。
	 */
	public void decideKeyPressed()
	{
		// A key press during the darkening is ignored, so the fade cannot be cut short.
		if (phase_ == PHASE_BLACKOUT)
			return;

		this.eventEnd();
	}

	/**
	 * イベントを描画します。
	 * 
	 * @param g 描画に使用するグラフィックスコンテキスト
	 */
	public void paint(final Graphics g)
	{
		if (this.isEnd())
			return;

		if (phase_ == PHASE_BLACKOUT) {
			// The translucent black is drawn over the frame already on screen, and it grows darker
			// as count_ rises.
			g.setColor(new Color(0, 0, 0, count_ * 4));
			g.fillRect(0, 0, SCR_W, SCR_H);
			return;
		}

		int a = 0;
		g.setColor(Color.black);
		g.fillRect(0, 0, SCR_W, SCR_H);

		if (phase_ == PHASE_MESSAGE)
			a = 0xff;
		else if (phase_ == PHASE_MESSAGE_APPEAR)
			a = count_ * 4;

		// Halving gives grey: at most 122 while the text appears and 127 once a is 0xff.
		g.setColor(new Color(a / 2, a / 2, a / 2));
		g.setFont(new Font("Dialog", Font.PLAIN, 36));
		GraphicsFuncs.drawCenteringMsg(g, "Time Out", 272, 184);

		g.setColor(new Color(a / 2, a / 2, a / 2));
		g.setFont(new Font("Dialog", Font.PLAIN, 18));
		GraphicsFuncs.drawCenteringMsg(g, "――時は再びよどみ　　", 272, 254);
		GraphicsFuncs.drawCenteringMsg(g, "　　記憶は静寂に拭い去られる――", 272, 279);
	}

	/**
	 * 終了時処理を行います。
	 */
	@Override
	public void end()
	{
		super.end();
		// The parent's end handling runs before the game is reset.
		game_.reset();
	}

	// ==============================
	//    (privateメソッド)
	// ==============================

	private void _setPhase(final int phase)
	{
		phase_ = phase;
		count_ = 0;
	}
}
