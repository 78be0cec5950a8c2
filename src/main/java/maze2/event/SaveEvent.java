/*
 * Shows the in-game suspend menu: a window that grows from the screen centre, lists SAVE_MAX slots
 * plus a cancel row, writes the chosen slot as a serialized SaveData file and then rewrites the
 * header describing every slot. The header is an array of SAVE_MAX strings, each empty or
 * "floor,date"; getSaveDataInfos reads it into raw and display arrays, and _writeSaveHeader
 * rebuilds it from the raw array with one slot replaced. OpeningEvent also builds an instance just
 * for getSaveDataInfos and loadSaveData, which consumes a slot by reading it, blanking its header
 * entry and deleting its file. run moves the window height through the open, select and close
 * phases, and paint draws from that state.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.GameApplet;
import maze2.SaveData;

import useful.GraphicsFuncs;
import useful.StringFuncs;
import useful.Useful;

//=============================================================================

/**
	セーブメニューのイベントクラスです．
*/

public final class SaveEvent extends EventBase
{
	/// セーブデータの最大数
	public static final int SAVE_MAX = 8;
	/// ヘッダのリソースパス
	public static final String SAVE_HEADER_FILE
		= DATA_DIR + "save_header.jobj";

	//-------------------------------------------------------------------------

	// フェーズ

	/// オープンフェーズ
	private static final int PHASE_OPEN		= 0;
	/// セーブデータ選択フェーズ
	private static final int PHASE_SELECT	= 1;
	/// クローズフェーズ
	private static final int PHASE_CLOSE	= 2;

	// その他定数

	/// ウィンドウ幅
	private static final int WIDTH_MAX		= 440;
	/// ウィンドウ高さステップ
	private static final int ROW_HEIGHT		= 30;
	/// ウィンドウ高さ最大値
	private static final int HEIGHT_MAX		= ROW_HEIGHT * (SAVE_MAX + 4);
	/// ウィンドウＸ座標基準
	private static final int BASE_X			= 112;

	//-------------------------------------------------------------------------

	/// 選択中のデータ番号
	private int dataIdx_;
	/// フェーズ
	private int phase_;
	/// ウインドウの高さ
	private int height_;

	/// セーブ中か？
	private boolean saving_;
	/// セーブ処理が終了したか
	private boolean saveFinished_;
	/// セーブに失敗したか
	private boolean saveFailed_;

	/// カーソルカウンタ
	private int cursorCount_;

	/// セーブデータ情報配列
	private String[][] saveDataInfos_;
	/// セーブデータ情報配列（表示用）
	private String[][] saveDataInfoStrs_;

	//-------------------------------------------------------------------------

	/**
		セーブイベントのインスタンスを作成します．

		@param event	イベントオブジェクト
		@param applet	アプレットオブジェクト
	*/

	public SaveEvent(GameEvent event, GameApplet applet)
	{
		super(GameEvent.EVENT_SAVE, event, applet);
	}

	//-------------------------------------------------------------------------

	/** イベントの初期化を行います． */

	public void initialize()
	{
		// paint uses only the display strings; the raw array is kept so a save can copy the other
		// slots' entries back into the header. Slot flags aren't needed here, so null is passed.
		saveDataInfos_ = new String[SAVE_MAX][2];
		saveDataInfoStrs_ = new String[SAVE_MAX][2];
		// セーブデータ情報配列を取得
		getSaveDataInfos(saveDataInfos_, saveDataInfoStrs_, null);
	}

	//-------------------------------------------------------------------------

	/**
		セーブデータヘッダ（各セーブ情報）を読み込み，
		表示用のセーブ情報を取得します．<br>
		設定するパラメータは，セーブ情報とセーブ情報配列のいずれかでも構いません．

		@param saveInfo		セーブ情報の取得
		@param saveInfoDesc	表示用セーブ情報の取得
		@param saveIndices	有効なセーブデータならtrue
		@return	有効なセーブデータの数
	*/

	public int getSaveDataInfos(String[][] saveInfo,
		String[][] saveInfoDesc, boolean[] saveIndices)
	{
		// cnt lives outside the loop so the catch block knows the first slot that wasn't
		// processed.
		int cnt = 0;
		int validCnt = 0;

		try
		{
			// セーブヘッダを読み込む
			String[] strs = Useful.getResourceStrs(SAVE_HEADER_FILE);
			StringTokenizer st;

			for (cnt = 0; cnt < SAVE_MAX; cnt++)
			{
				// A header with fewer than SAVE_MAX strings throws here and is handled by the
				// catch; lines split on commas only.
				st = new StringTokenizer(strs[cnt], ",");

				// A line with fewer than two comma tokens is an empty slot, whether or not
				// saveInfoDesc is given.
				if (st.countTokens() < 2)
				{
					// 空きセーブデータ
					if (saveInfoDesc == null) continue;

					saveInfoDesc[cnt][0] = "--階";
					saveInfoDesc[cnt][1] = "セーブ日時：--";
				}
				else
				{
					// Raw values are kept unchanged for _writeSaveHeader; the display form passes
					// the floor through getFilledString with width 2 and a space fill, then adds
					// the floor suffix.
					String str = st.nextToken();

					if (saveInfo != null)
					{
						saveInfo[cnt][0] = str;
					}

					if (saveInfoDesc != null)
					{
						saveInfoDesc[cnt][0] =
							StringFuncs.getFilledString(str, 2, ' ') + "階";
					}

					str = st.nextToken();

					if (saveInfo != null)
					{
						saveInfo[cnt][1] = str;
					}

					if (saveInfoDesc != null)
					{
						saveInfoDesc[cnt][1] = "セーブ日時：" + str;
					}

					// Only valid slots are set; empty ones keep whatever the caller's array held,
					// false for a new array.
					if (saveIndices != null)
					{
						saveIndices[cnt] = true;
					}

					validCnt++;
				}
			}
		}
		catch (Exception e)
		{
			// 読み込めなかった番号以降は空きとして扱う
			if (saveInfoDesc != null)
			{
				// Slots handled before the failure keep their values and stay counted in validCnt;
				// the raw array and flags are left as they were for the rest.
				for (; cnt < SAVE_MAX; cnt++)
				{
					saveInfoDesc[cnt][0] = "--階";
					saveInfoDesc[cnt][1] = "セーブ日時：--";
				}
			}
		}

		return validCnt;
	}

	//-------------------------------------------------------------------------

	/**
		指定したセーブデータをロードし，ヘッダを更新します．

		@param dataNo			セーブデータ番号
		@param saveDataInfos	セーブデータヘッダ（各セーブ情報）
		@return	セーブデータ，失敗時はnull
	*/

	public SaveData loadSaveData(int dataNo, String[][] saveDataInfos)
	{
		SaveData saveData = null;

		try
		{
			// Slot n is stored as save<n>.dat in DATA_DIR, the same name decideKeyPressed writes.
			String path = DATA_DIR + "save" + dataNo + ".dat";

			// セーブデータロード
			try (FileInputStream fis = new FileInputStream(path);
				ObjectInputStream ois = new ObjectInputStream(fis))
			{
				// A failure to open, read or cast goes to the catch and returns null before the
				// header or file is touched.
				saveData = (SaveData)ois.readObject();
			}

			// セーブデータヘッダとして情報を保存
			_writeSaveHeader(dataNo, null, saveDataInfos);

			// ロードしたデータを削除
			new File(path).delete();
		}
		catch (Exception e)
		{
			// A header-write failure also lands here after the data was read, so the caller gets
			// null and the delete is never reached.
			LOGGER.logp(Level.WARNING, "SaveEvent", "loadSaveData()", e.getMessage());
			return null;
		}

		return saveData;
	}

	//-------------------------------------------------------------------------

	/** 決定キーが押されたときに呼ばれるメソッドです． */

	public void decideKeyPressed()
	{
		// Decide acts only in PHASE_SELECT, so presses while the window opens or closes are
		// ignored.
		if (phase_ == PHASE_SELECT)
		{
			// Index SAVE_MAX is the cancel row below the slots.
			if (dataIdx_ == SAVE_MAX)
			{
				// キャンセル

				phase_ = PHASE_CLOSE;
			}
			else
			{
				// セーブ

				if (!saving_)
				{
					// セーブ処理開始

					saving_ = true;

					// セーブするデータを取得
					SaveData data = game_.getSaveData(dataIdx_);

					// セーブデータをファイル出力

					FileOutputStream fos = null;
					ObjectOutputStream oos = null;

					try
					{
						// The slot file is written and closed before the header is touched, so the
						// header only changes after the data write succeeded; a header-write
						// failure still counts as a failed save.
						fos = new FileOutputStream(
							DATA_DIR + "save"
								+ dataIdx_ + ".dat");
						oos = new ObjectOutputStream(fos);
						oos.writeObject(data);
						oos.close();
						fos.close();

						// セーブヘッダへ書き込む (only once the slot's data file is written)
						_writeSaveHeader(dataIdx_, data, saveDataInfos_);

						data = null;
						fos = null;
						oos = null;

						// saveFinished_ is set on both outcomes so the next decide press can end
						// the event.
						saveFinished_ = true;
					}
					catch (Exception e)
					{
						// saving_ stays set, so the failure message is shown and the next decide
						// press closes the menu without a reset.
						if (fos != null) try { fos.close(); } catch (IOException ignored) { }
						saveFailed_ = true;
						saveFinished_ = true;
					}
				}
				else
				{
					// Presses while saveFinished_ is false do nothing.
					if (saveFinished_)
					{
						eventEnd();

						// セーブ失敗時以外ならリセット
						if (!saveFailed_)
						{
							// A successful save calls game_.reset(); after a failure the event
							// just ends and the game state stays as it was.
							game_.reset();
						}
					}
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	/** キャンセルキーが押されたときに呼ばれるメソッドです． */

	public void cancelKeyPressed()
	{
		// クローズフェーズ中、セーブ中以外ならクローズフェーズへ移行
		if (phase_ != PHASE_CLOSE && !saving_)
		{
			// Once a save has started cancel is ignored, so only decide can close the result
			// screen.
			phase_ = PHASE_CLOSE;
		}
	}

	//-------------------------------------------------------------------------

	/**
		方向キーが押されたときに呼ばれるメソッドです．

		@param dir	方向（0: 上，4: 下）
	*/

	public void dirKeyPressed(int dir)
	{
		if (phase_ == PHASE_SELECT)
		{
			switch (dir)
			{
				case DIR_UP:
	
					// dataIdx_ runs from 0 to SAVE_MAX inclusive: up from slot 0 goes to the
					// cancel row, down from the cancel row returns to slot 0.
					if (--dataIdx_ < 0)
					{
						dataIdx_ = SAVE_MAX;
					}
	
					applet_.playSound("select");
	
					break;
	
				case DIR_DOWN:
	
					if (++dataIdx_ > SAVE_MAX)
					{
						dataIdx_ = 0;
					}
	
					applet_.playSound("select");
	
					break;
			}
		}
	}

	//-------------------------------------------------------------------------

	/** イベントの更新を行います． */

	public void run()
	{
		if (phase_ == PHASE_OPEN)
		{
			// ウィンドウオープン中

			if (isHighSpecMode_)
			{
				// Speed follows real frame time: with a frame time of 1/60, 30 * (1/60) * 360 / 10
				// = 18 pixels, about 20 frames to open; a result truncated to 0 becomes 1 so the
				// window always moves.
				double tmp = applet_.getRealSPF();

				int mvPix = (int)((30.0
					* tmp * HEIGHT_MAX) / 10);
				if (mvPix == 0)
				{
					mvPix = 1;
				}

				height_ += mvPix;
			}
			else
			{
				// The compound assignment narrows 30 * 1.2 = 36.0 back to int: ten steps reach
				// exactly 360, which isn't above HEIGHT_MAX, so the eleventh reaches 396 and is
				// clamped.
				height_ += ROW_HEIGHT * 1.2;
			}

			// Clamping keeps _drawWindow at full size for the whole select phase.
			if (height_ > HEIGHT_MAX)
			{
				height_ = HEIGHT_MAX;

				phase_ = PHASE_SELECT;
			}
		}
		else if (phase_ == PHASE_CLOSE)
		{
			// ウィンドウクローズ中

			if (isHighSpecMode_)
			{
				double tmp = applet_.getRealSPF();

				int mvPix = (int)((30.0
					* tmp * HEIGHT_MAX) / 10);
				if (mvPix == 0)
				{
					mvPix = 1;
				}

				height_ -= mvPix;

				if (height_ < 0)
				{
					eventEnd();
				}
			}
			else
			{
				height_ -= ROW_HEIGHT * 1.2;
			}

			// Closing starts from the current height_, so cancelling while the window is still
			// opening closes it from that partial size.
			if (height_ < 0)
			{
				eventEnd();
			}
		}
	}

	//-------------------------------------------------------------------------

	/**
		セーブ情報をセーブヘッダとして書き込みます．

		@param dataNo			セーブ番号
		@param savedData		セーブデータ
		@param saveDataInfos	セーブデータの情報配列
		@throws IOException	書き込みエラー
	*/

	private static void _writeSaveHeader(int dataNo, SaveData savedData,
		String[][] saveDataInfos) throws IOException
	{
		String[] strs = new String[SaveEvent.SAVE_MAX];
		StringBuffer sb = new StringBuffer(64);

		for (int i = 0; i < SaveEvent.SAVE_MAX; i++)
		{
			// Other slots are copied as "floor,date", or as an empty string when their first entry
			// is null, which is how getSaveDataInfos leaves empty slots in a new array.
			if (i != dataNo)
			{
				// セーブヘッダの情報をコピー

				if (saveDataInfos[i][0] == null)
				{
					// 空きセーブデータ

					sb.append("");
				}
				else
				{
					sb.append(saveDataInfos[i][0]);
					sb.append(',');
					sb.append(saveDataInfos[i][1]);
				}
			}
			else
			{
				// セーブ情報

				if (savedData == null)
				{
					// セーブ情報を削除

					sb.append("");
				}
				else
				{
					// The new entry stores getFloor() + 1 and the current local time in the
					// yyyy/MM/dd HH:mm pattern; that pattern has no comma, so the reader gets
					// exactly two tokens back.
					sb.append(savedData.getFloor() + 1);
					sb.append(',');
					sb.append(new SimpleDateFormat("yyyy/MM/dd HH:mm")
						.format(new Date()));
				}
			}

			// sb is emptied after each slot so entries don't run together.
			strs[i] = sb.toString();
			sb.delete(0, sb.length());
		}

		// ヘッダ書き込み
		try (FileOutputStream fos = new FileOutputStream(SAVE_HEADER_FILE);
			ObjectOutputStream oos = new ObjectOutputStream(fos))
		{
			// The whole array is replaced in one write to SAVE_HEADER_FILE, the path
			// getSaveDataInfos reads back through Useful.getResourceStrs.
			oos.writeObject(strs);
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

		// ウィンドウを表示
		_drawWindow(g);

		// The frame is drawn in every phase, but its contents only once the window is fully open.
		if (phase_ == PHASE_SELECT)
		{
			g.setColor(Color.white);
			g.setFont(EVENT_FONT);

			if (!saving_)
			{
				// ゲーム中断フェーズ

				int y = 64;

				GraphicsFuncs.drawCenteringMsg(g, "ゲームを中断します",
					272, y);
				g.setFont(new Font("Serif", Font.PLAIN, 14));
				GraphicsFuncs.drawCenteringMsg(g,
					"セーブ番号を選んで決定キーを押してください",
					272, y + 30);

				// セーブデータ情報の描画
				g.setFont(new Font("Monospaced", Font.PLAIN, 14));

				// Rows start 70 below the heading at y 64 and are ROW_HEIGHT apart; each string is
				// drawn 9 pixels below the row y that the cursor uses.
				for (int i = 0; i < SAVE_MAX; i++)
				{
					g.drawString("No. " + (i + 1) + "  " + saveDataInfoStrs_[i][0]
						+ "  " + saveDataInfoStrs_[i][1], BASE_X, y + 70 + i * ROW_HEIGHT + 9);
				}

				// The cancel row takes index SAVE_MAX, one row after the last slot.
				g.drawString("キャンセル", BASE_X, y + 70 + (SAVE_MAX * ROW_HEIGHT) + 9);

				// カーソル描画
				y += 70 + (dataIdx_ * ROW_HEIGHT);
				// cursorCount_ is handed to _drawSelectMark and advanced once per paint.
				_drawSelectMark(g, cursorCount_++, BASE_X - 30, y);
			}
			else
			{
				// セーブ中

				if (!saveFinished_)
				{
					GraphicsFuncs.drawCenteringMsg(g, "セーブ中...",
						272, 224);
				}
				else
				{
					if (saveFailed_)
					{
						GraphicsFuncs.drawCenteringMsg(g, "セーブに失敗しました",
							272, 224);
					}
					else
					{
						GraphicsFuncs.drawCenteringMsg(g, "セーブ完了",
							272, 204);
						g.setFont(new Font("Serif", Font.PLAIN, 14));
						GraphicsFuncs.drawCenteringMsg(g, "何かキーを押すとタイトル画面に戻ります",
							272, 244);
					}
				}
			}
		}
	}

	//-------------------------------------------------------------------------

	/**
		ウィンドウを描画します．

		@param g	グラフィックスコンテキスト
	*/

	private void _drawWindow(Graphics g)
	{
		int left, top, halfHeight;

		// The window is centred horizontally and vertically on height_, so it grows and shrinks
		// from the middle: at height_ 360 the top is SCR_H / 2 - 180.
		left = (SCR_W - WIDTH_MAX) / 2;
		halfHeight = height_ / 2;
		top = (SCR_H / 2) - halfHeight;

		Graphics2D g2 = (Graphics2D)g;

		// White outlines at insets 1 to 3 come first, then the green gradient fill, then silver
		// borders at the outer edge and at inset 3 drawn over the fill.
		g.setColor(Color.white);
		g.drawRoundRect(left + 1, top + 1, WIDTH_MAX - 2, height_ - 2, 8, 8);
		g.drawRoundRect(left + 2, top + 2, WIDTH_MAX - 4, height_ - 4, 8, 8);
		g.drawRoundRect(left + 3, top + 2, WIDTH_MAX - 4, height_ - 4, 7, 7);
		g.drawRoundRect(left + 2, top + 2, WIDTH_MAX - 4, height_ - 4, 6, 6);

		g2.setPaint(new GradientPaint(7.0f, top + 3,
									new Color(0, 160, 0), 7.0f,
			top - 3, new Color(0, 100, 0)));
		g.fillRoundRect(left + 3, top + 3, WIDTH_MAX - 6, height_ - 6, 8, 8);

		g.setColor(new Color(0xc0c0c0)); // silver.
		g.drawRoundRect(left, top, WIDTH_MAX, height_, 8, 8);
		g.drawRoundRect(left + 3, top + 3, WIDTH_MAX - 6, height_ - 6, 8, 8);

		g2.setPaint(null);
	}

	//-----------------------------------------------------------------------------
}

//=============================================================================
