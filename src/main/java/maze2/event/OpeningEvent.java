/*
 * Runs the title screen as a paint-driven state machine: a timed intro animation, then menus for
 * starting fresh or continuing, picking a save slot and picking a difficulty. The key handlers
 * change phase_ and the selection fields, while paint draws the current phase and also advances
 * the counters that drive animation, so on-screen timing follows the paint rate. Slot availability
 * is read once in initialize through a SaveEvent and kept in the arrays that the data menu draws
 * and walks. A decision in the data or difficulty menu hands control to game_ and ends the event.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.logging.Level;

import maze2.GameApplet;
import maze2.SaveData;

import useful.FlowString;
import useful.GraphicsFuncs;

//=============================================================================

/**
	ゲーム開始時（タイトル画面）のイベントクラスです．
*/

public final class OpeningEvent extends EventBase
{
	//-------------------------------------------------------------------------

	// フェーズ番号

	/// デモフェーズ
	private static final int PHASE_DEMO					= 0;
	/// スタート状態選択フェーズ
	private static final int PHASE_SELECT_START			= 1;
	/// セーブデータ選択フェーズ
	private static final int PHASE_SELECT_DATA			= 2;
	/// 難易度選択フェーズ
	private static final int PHASE_SELECT_DIFFICULTY	= 3;
	/// ロード中フェーズ
	private static final int PHASE_LOADING				= 99;

	// スタート状態

	/// 最初から始める
	private static final int START		= 0;
	/// 途中から始める
	private static final int CONTINUE	= 1;

	// 難易度番号

	/// 初心者モード
	private static final int BEGINNER	= 0;
	/// 通常モード
	private static final int NORMAL		= 1;
	/// スペシャルモード
	private static final int SPECIAL	= 2;

	//-------------------------------------------------------------------------

	/// タイトル画像
	private Image titleImage_;

	/// フェーズ
	private int phase_;
	/// カウンタ
	private int count_;
	/// 時間カウンタ
	private double timeCnt_;

	/// 流れる文字
	private FlowString[] fs_ = new FlowString[12];

	/// セーブデータのインデックス配列
	private boolean[] saveDataIndices_;
	/// セーブデータが存在するか？
	private boolean saveDataExists_;
	/// セーブデータ情報配列
	private String[][] saveDataInfos_;
	/// セーブデータ情報配列（表示用）
	private String[][] saveDataInfoStrs_;

	/// 途中から始めるか
	private int startGame_;
	/// 選択中のセーブデータ番号
	private int dataNo_;
	/// 選択した難易度
	private int difficulty_;

	//-------------------------------------------------------------------------

	/**
		オープニングイベントのインスタンスを作成します．

		@param event	イベントオブジェクト
		@param applet	アプレットオブジェクト
	*/

	public OpeningEvent(GameEvent event, GameApplet applet)
	{
		// Registers under the first opening event id; the paint-only flag set next pairs with the
		// empty run method, since all progress happens in paint and the key handlers.
		super(GameEvent.EVENT_OPENING1, event, applet);

		// 更新系イベントではないのでフラグをON
		_setPaintEventOnly(true);
	}

	//-------------------------------------------------------------------------

	/** イベントの初期化を行います． */

	public void initialize()
	{
		// A failed image load is only logged and initialization goes on, so titleImage_ can stay
		// null, which flushImages checks for.
		try
		{
			// タイトル画像読み込み
			titleImage_ = applet_.loadImage(
				IMAGE_DIR + "title.png");
			applet_.waitImageLoading(titleImage_);
		}
		catch (Exception e)
		{
			LOGGER.logp(Level.WARNING, "OpeningEvent", "initialize()", e.getMessage());
		}

		// Every visit starts in the intro with the difficulty cursor on NORMAL.
		phase_ = PHASE_DEMO;
		difficulty_ = NORMAL;
		count_ = 0;

		// The arrays are sized by SaveEvent.SAVE_MAX so that index i here is the same slot as
		// header line i and save file i.
		saveDataIndices_ = new boolean[SaveEvent.SAVE_MAX];
		saveDataInfos_ = new String[SaveEvent.SAVE_MAX][2];
		saveDataInfoStrs_ = new String[SaveEvent.SAVE_MAX][2];
		// A separate SaveEvent is built only to use its header reader; the count it returns covers
		// slots whose header line has both a floor and a date.
		SaveEvent saveEvent = new SaveEvent(event_, applet_);
		// セーブデータが存在するか
		saveDataExists_ = saveEvent.getSaveDataInfos(saveDataInfos_,
			saveDataInfoStrs_, saveDataIndices_) > 0;

		// もっとも番号が若い有効なセーブデータを探す
		for (int i = 0; i < SaveEvent.SAVE_MAX; i++)
		{
			// If no slot is valid, dataNo_ keeps its previous value (0 on a new instance); the
			// data menu can't be reached then, because startGame_ only toggles to CONTINUE while
			// saveDataExists_ is true.
			if (saveDataIndices_[i])
			{
				dataNo_ = i;
				break;
			}
		}
	}

	//-------------------------------------------------------------------------

	/** イベントの更新を行います． */

	public void run()
	{
	}

	//-------------------------------------------------------------------------

	/**
		フェーズをセットします．

		@param phase	フェーズ
	*/

	private void _setPhase(int phase)
	{
		// Resetting count_ restarts the select mark animation in the new phase, and the intro
		// script relies on counting up from 0.
		this.phase_ = phase;
		this.count_ = 0;
	}

	//-------------------------------------------------------------------------

	/** 決定キーが押されたときに呼ばれるメソッドです． */

	public void decideKeyPressed()
	{
		switch (phase_)
		{
			// Any decide press during the intro skips the rest of it and opens the start menu.
			case PHASE_DEMO:

				applet_.playSound("select");
				_setPhase(PHASE_SELECT_START);

				break;

			case PHASE_SELECT_START:

				// 効果音再生
				applet_.playSound("select");

				// startGame_ is START unless a direction key toggled it, which needs at least one
				// valid save.
				if (startGame_ == START)
				{
					// 新しくゲームを開始する

					_setPhase(PHASE_SELECT_DIFFICULTY);
				}
				else if (startGame_ == CONTINUE)
				{
					// 途中からゲームを再開する

					_setPhase(PHASE_SELECT_DATA);
				}

				break;

			// Switching to PHASE_LOADING first makes paint show the loading text; on failure an
			// error dialog is shown and the menu falls back to the start choice with dataNo_ kept.
			case PHASE_SELECT_DATA:
			{
				// ロード中フェーズへ移行
				_setPhase(PHASE_LOADING);

				// 効果音再生
				applet_.playSound("select");

				SaveEvent saveEvent = new SaveEvent(event_, applet_);

				// セーブデータ読み込み
				SaveData saveData = saveEvent.loadSaveData(dataNo_,
					saveDataInfos_);

				// loadSaveData returns null on any read or header-write failure; on success it has
				// already blanked this slot in the header and asked for its file to be deleted.
				if (saveData == null)
				{
					applet_.showErrorDialog("セーブデータのロードに失敗しました",
						"ロードエラー");

					_setPhase(PHASE_SELECT_START);
				}
				else
				{
					// セーブデータをロード
					game_.loadSaveData(saveData);

					eventEnd();
				}

				break;
			}

			// All sounds are stopped before the select sound, so the intro BGM ends but the
			// confirmation sound still plays.
			case PHASE_SELECT_DIFFICULTY:

				// ロード中フェーズへ移行
				_setPhase(PHASE_LOADING);

				// BGM停止
				applet_.stopAllSounds();

				// 効果音再生
				applet_.playSound("select");

				// ゲームデータ初期化
				game_.initGameData(difficulty_);

				eventEnd();
				_setPaintEventOnly(false);

				break;
		}
	}

	//-------------------------------------------------------------------------

	/** キャンセルキーが押されたときに呼ばれるメソッドです． */

	public void cancelKeyPressed()
	{
		// Cancel only backs out of the data and difficulty menus; the intro, start menu and
		// loading phase ignore it.
		switch (phase_)
		{
			case PHASE_SELECT_DATA:

				_setPhase(PHASE_SELECT_START);

				break;

			case PHASE_SELECT_DIFFICULTY:

				_setPhase(PHASE_SELECT_START);

				break;
		}
	}

	//-------------------------------------------------------------------------

	/**
		方向キーが押されたときに呼ばれるメソッドです．

		@param dir	方向（0: 上，4: 下）
	*/

	public void dirKeyPressed(int dir)
	{
		switch (phase_)
		{
			// With just two choices, up and down both flip between them; without saves the cursor
			// stays on START although the sound still plays.
			case PHASE_SELECT_START:

				applet_.playSound("select");

				switch (dir)
				{
					case DIR_UP:
					case DIR_DOWN:
	
						if (saveDataExists_)
						{
							startGame_ = (startGame_ == START ?
								CONTINUE : START);
						}
	
						break;
				}

				break;

			case PHASE_SELECT_DATA:

				applet_.playSound("select");

				switch (dir)
				{
					// 前の有効なセーブデータへ
					case DIR_UP:
					{
						// Scans at most SAVE_MAX - 1 other slots backwards with wrap-around;
						// adding SAVE_MAX keeps the operand of % non-negative. Example: from slot
						// 0 with only slot 5 valid it checks 7, 6, then 5. If no other slot is
						// valid, dataNo_ is unchanged.
						for (int i = 1; i < SaveEvent.SAVE_MAX; i++)
						{
							int tmp = (dataNo_ - i + SaveEvent.SAVE_MAX);
							tmp %= SaveEvent.SAVE_MAX;

							if (saveDataIndices_[tmp])
							{
								dataNo_ = tmp;
								break;
							}
						}

						break;
					}

					// 次の有効なセーブデータへ
					case DIR_DOWN:
					{
						// Same scan forwards: from slot 6 with slots 1 and 3 valid it checks 7 and
						// 0, then stops at 1.
						for (int i = 1; i < SaveEvent.SAVE_MAX; i++)
						{
							int tmp = (dataNo_ + i) % SaveEvent.SAVE_MAX;

							if (saveDataIndices_[tmp])
							{
								dataNo_ = tmp;
								break;
							}
						}

						break;
					}
				}

				break;

			case PHASE_SELECT_DIFFICULTY:

				applet_.playSound("select");

				switch (dir)
				{
					case DIR_UP:
	
						// Wraps from BEGINNER to the top choice, which is SPECIAL only when event
						// flag 1 is on and NORMAL otherwise.
						if (--difficulty_ < 0)
						{
							difficulty_ = (event_.isEventFlgOn(1)) ?
								SPECIAL : NORMAL;
						}
	
						break;
	
					case DIR_DOWN:
	
						// The upper bound follows the same flag: with it off, moving down from
						// NORMAL gives 2, which exceeds NORMAL and wraps to BEGINNER.
						if (++difficulty_>
							(event_.isEventFlgOn(1) ?
								SPECIAL : NORMAL))
						{
							difficulty_ = BEGINNER;
						}
	
						break;
				}

				break;
		}
	}

	//-------------------------------------------------------------------------

	/**
		ペイントを行います．

		@param g	グラフィックスコンテキスト
	*/

	public void paint(Graphics g)
	{
		if (isEnd())
		{
			return;
		}

		// Each paint starts from a full black fill, so no earlier frame shows through whatever the
		// phase draws.
		g.setColor(Color.black);
		g.fillRect(0, 0, SCR_W, SCR_H);

		switch (phase_)
		{
			case PHASE_DEMO:

				_phaseDemo(g);

				break;

			case PHASE_SELECT_START:

				_phaseSelectStart(g);

				break;

			case PHASE_SELECT_DATA:

				_phaseSelectData(g);

				break;

			case PHASE_SELECT_DIFFICULTY:

				_phaseSelectDifficulty(g);

				break;

			// Shown while a load or game setup is in progress; once the event ends the isEnd check
			// above stops all drawing.
			case PHASE_LOADING:

				g.setColor(Color.white);
				g.setFont(EVENT_FONT);
				GraphicsFuncs.drawCenteringMsg(g, "Now loading...",
					272, 224);

				break;
		}
	}

	//-------------------------------------------------------------------------

	/**
		セーブデータ選択フェーズを処理します．

		@param g	グラフィックスコンテキスト
	*/

	private void _phaseSelectData(Graphics g)
	{
		g.drawImage(titleImage_, 122, 30, applet_);

		g.setColor(Color.white);
		g.setFont(new Font("Serif", Font.PLAIN, 18));

		// One buffer serves every row and is emptied after each draw, so a row's text holds only
		// its own slot.
		StringBuffer buffer = new StringBuffer(64);

		for (int i = 0; i < SaveEvent.SAVE_MAX; i++)
		{
			// Empty slots are drawn in gray; their display strings hold the placeholder text set
			// by getSaveDataInfos.
			if (saveDataIndices_[i])
			{
				g.setColor(Color.white);
			}
			else
			{
				// 無効空きデータ
				g.setColor(Color.gray);
			}

			buffer.append("No.");
			buffer.append(i + 1);
			buffer.append("  ");
			buffer.append(saveDataInfoStrs_[i][0]);
			buffer.append("  ");
			buffer.append(saveDataInfoStrs_[i][1]);
			GraphicsFuncs.drawCenteringMsg(g, buffer.toString(),
				272, 194 + i * 30);
			buffer.delete(0, buffer.length());
		}

		// Rows are 30 pixels apart from 194, so the mark for slot 2 sits at y 254.
		int y = 194 + dataNo_ * 30;
		_drawSelectMark(g, count_, 82, y);

		// Steps by one per paint here, half the rate used by the other two menus.
		count_++;
	}

	//-------------------------------------------------------------------------

	/**
		難易度選択フェーズを処理します．

		@param g	グラフィックスコンテキスト
	*/

	private void _phaseSelectDifficulty(Graphics g)
	{
		g.drawImage(titleImage_, 122, 30, applet_);

		g.setColor(Color.white);
		g.setFont(EVENT_FONT);

		GraphicsFuncs.drawCenteringMsg(g, "初心者モード",
			272, 224);
		GraphicsFuncs.drawCenteringMsg(g, "通常モード",
			272, 264);

		if (event_.isEventFlgOn(1))
		{
			GraphicsFuncs.drawCenteringMsg(g, "スペシャルモード",
				272, 304);
		}

		// Matches the 40-pixel row spacing above: NORMAL (1) puts the mark at y 264.
		int y = 224 + difficulty_ * 40;
		_drawSelectMark(g, count_, 172, y);

		count_ += 2;
	}

	//-------------------------------------------------------------------------

	/**
		スタート状態選択フェーズを処理します．

		@param g	グラフィックスコンテキスト
	*/

	private void _phaseSelectStart(Graphics g)
	{
		g.drawImage(titleImage_, 122, 30, applet_);

		g.setColor(Color.white);
		g.setFont(EVENT_FONT);

		GraphicsFuncs.drawCenteringMsg(g, "最初から始める",
			272, 224);

		// Without saves the continue line is drawn gray; dirKeyPressed keeps the cursor from
		// reaching it.
		if (!saveDataExists_)
		{
			g.setColor(Color.gray);
		}

		GraphicsFuncs.drawCenteringMsg(g, "途中から始める",
			272, 264);

		int yOffset = (startGame_ == START ? 0 : 40);
		_drawSelectMark(g, count_, 177, 224 + yOffset);

		count_ += 2;
	}

	//-------------------------------------------------------------------------

	/**
		デモフェーズを処理します．

		@param g	グラフィックスコンテキスト
	*/

	private void _phaseDemo(Graphics g)
	{
		// In high spec mode count_ follows real time: the getRealSPF value is added each paint and
		// count_ steps once the sum passes TIME_COUNT_RATE, discarding any excess. Otherwise
		// count_ steps on two paints out of three: timeCnt_ values 1 and 2 step it, 3 does not.
		if (isHighSpecMode_)
		{
			timeCnt_ += applet_.getRealSPF();

			if (timeCnt_ > TIME_COUNT_RATE)
			{
				count_++;
				timeCnt_ = 0.0;
			}
		}
		else
		{
			if ((int)(++timeCnt_) % 3 != 0)
			{
				count_++;
			}
		}

		// Until count_ reaches 29 the screen stays black.
		if (count_ < 29)
		{
			return;
		}

		// Each case runs when count_ equals its value, and paint moves count_ by at most one, so
		// the script is keyed to exact counts.
		switch (count_)
		{
			case 29:	// 広がる文字

				// Two copies of the same italic line start 40 pixels apart, at x 292 and 252, with
				// opposite horizontal speeds and the same start colour and colour step.
				fs_[0] = new FlowString(new Font("Serif", Font.ITALIC, 30),
								"Kestrel presents",
								g,
								292,
								224,
								-2, 0, 10);
				fs_[0].setRGB(40, 40, 40);
				fs_[0].setRGBGrad(12, 12, 12);

				fs_[1] = new FlowString(new Font("Serif", Font.ITALIC, 30),
								"Kestrel presents",
								g,
								252,
								224,
								2, 0, 10);
				fs_[1].setRGB(40, 40, 40);
				fs_[1].setRGBGrad(12, 12, 12);

				break;

			case 100:	// 消える文字

				// Each copy gets the opposite horizontal direction from the one set at 29, plus a
				// colour limit of 0, 0, 0.
				fs_[0].setSpeed(1, 0);
				fs_[0].setRGBLim(0, 0, 0);
				fs_[1].setSpeed(-1, 0);
				fs_[1].setRGBLim(0, 0, 0);

				break;

			case 150:

				// Dropping the references removes them from the draw loop at the end.
				fs_[0] = fs_[1] = null;

				applet_.playBGM("opening", false);

				break;

			case 180:

				// Story lines sit 50 pixels apart at y 174 and 224; the third joins at 274 when
				// count_ reaches 270.
				fs_[0] = new FlowString(new Font("Serif", Font.PLAIN, 20),
					"時の迷宮——そこは、時が止まる場所。",
					g, 272,
					174);

				fs_[0].setRGBGrad(10, 10, 10);

				fs_[1] = new FlowString(new Font("Serif", Font.PLAIN, 20),
					"わずかに時が動くのは、１００年に１度。",
					g, 272,
					224);

				fs_[1].setRGBGrad(10, 10, 10);

				break;

			case 270:

				fs_[2] = new FlowString(new Font("Serif", Font.PLAIN, 20),
					"今、その扉が開かれる——",
					g, 272,
					274);

				fs_[2].setRGBGrad(10, 10, 10);

				break;

			case 360:	// 文字を消す

				fs_[0].setRGBLim(0, 0, 0);
				fs_[1].setRGBLim(0, 0, 0);
				fs_[2].setRGBLim(0, 0, 0);

				break;

			case 385:

				fs_[0] = fs_[1] = fs_[2] = null;

				break;

			case 420:

				// _setPhase resets count_ to 0, so the fade block below stops running and this is
				// the intro's last frame.
				g.drawImage(titleImage_, 122, 30, applet_);

				_setPhase(PHASE_SELECT_START);

				break;
		}

		// From 361 the title is drawn under a black overlay whose alpha is 255 - (count_ - 360) *
		// 10: 245 at 361, down by 10 per step to 15 at 384; from 385 to 419 the image is drawn
		// bare.
		if (count_ > 360)
		{
			g.drawImage(titleImage_, 122, 30, applet_);

			if (count_ < 385)
			{
				g.setColor(new Color(0, 0, 0, 255 - (count_ - 360) * 10));
				g.fillRect(122, 30, 302, 136);
			}
		}

		// 文字をすべてフロントに描画
		for (int i = fs_.length - 1; i >= 0; i--)
		{
			// Drawn from the last index down to 0, so lower indices land on top; empty entries are
			// skipped.
			if (fs_[i] != null)
			{
				fs_[i].paint(g);
			}
		}
	}

	//-------------------------------------------------------------------------

	/** 読み込んだ画像を解放します． */

	public void flushImages()
	{
		// titleImage_ is null if initialize never ran or the load threw before assignment.
		if (titleImage_ != null)
		{
			titleImage_.flush();
		}
	}

	//-----------------------------------------------------------------------------
}

//=============================================================================
