/*
 * Takes one, two or three items from the party in exchange for event flags and a follow-up talk
 * event. initialize() opens an item-selection frame, and the frame calls select() with the
 * positions the player picked. getSelectingNum() gives the frame the number of picks the low byte
 * of the event number requires. select() turns list positions into item numbers, runs the rule for
 * that low byte to remove items and set a flag and next event, and then always ends the event.
 * end() closes the frame.
 */
package maze2.event;

import java.awt.Graphics;
import java.util.ArrayList;

import maze2.GameApplet;
import maze2.ItemList;

/**
 * パーティが所持しているアイテムのうち、 一部を選択して預けるためのイベントを表わします。
 * 預けられるアイテムはイベント番号によって決まります。
 */
public final class GiveItemEvent
	extends EventBase
{
	/** アイテム選択フレーム */
	private EventItemListFrame	frame_;

	// ==============================
	//        (公開メソッド)
	// ==============================

	/**
	 * イベントを構築します。
	 * 
	 * @param param イベントパラメータ
	 * @param applet
	 */
	public GiveItemEvent(final int param, final GameEvent nextEvent, final GameApplet applet)
	{
		super(param, nextEvent, applet);
	}

	/**
	 * イベントを初期化します。
	 */
	public void initialize()
	{
		// The frame receives this event so that it can call back select() and getSelectingNum().
		frame_ = new EventItemListFrame(this, itemList_, applet_);
		frame_.setVisible(true);
	}

	/**
	 * イベントで処理する必要があるキーが押された場合に呼び出します。
	 * 
	 * @param direction 押されたカーソルキーの情報
	 */
	public void dirKeyPressed(final int direction)
	{
	}

	/**
	 * Key and paint handlers are empty, so this event reacts to no keys and draws nothing itself
	 * while the frame is open.
	 */
	public void cancelKeyPressed()
	{
	}

	public void decideKeyPressed()
	{
	}

	/** イベントを描画します。 */
	public void paint(final Graphics g)
	{
	}

	/** このイベントの後処理をします。 */
	public void end()
	{
		// frame_ is null when the event ends before initialize has run.
		if (frame_ != null)
			frame_.dispose();
	}

	/**
	 * アイテム選択フレームから呼び出され、 選択されたアイテムの情報を受け取ります。 渡されるアイテムの順番はリストで表示されている順番のものです。
	 * 
	 * @param indexes
	 *            パーティのアイテムリストの中で選択されたアイテムの 0 origin のインデックス
	 */
	public void select(final int[] indexes)
	{
		// selected is indexed by item number, not by list position, so each rule below tests item
		// numbers directly.
		final boolean[] selected = new boolean[ItemList.ITEM_NUM]; // for search

		// 選択数が合っているときだけ、選択されたアイテム番号に印を付ける
		final ArrayList order = itemList_.getEventItemOrder();
		// order maps each list position to an item number. When the number of picks differs from
		// getSelectingNum(), nothing is marked, so no rule matches; case 4 then falls to its flag
		// 2 branch and the other cases change nothing.
		if (this.getSelectingNum() == indexes.length)
			for (int i = 0; i < indexes.length; i++)
				selected[((Integer)order.get(indexes[i])).intValue()] = true;

		// The rules use only the low byte of the event number.
		switch (eventNo_ & 0xff)
		{
		// 3つ揃いの組み合わせによってフラグを設定する。揃っていなければ 2
		case 4:
			// Sets are tested in order and the first complete set of three wins; only that set is
			// removed.
			if (selected[29] && selected[30]
					&& selected[31]) {
				itemList_.subItem(29);
				itemList_.subItem(30);
				itemList_.subItem(31);
				event_.setEventFlg(0x151, 3);
			} else if (selected[32] && selected[33]
					&& selected[34]) {
				itemList_.subItem(32);
				itemList_.subItem(33);
				itemList_.subItem(34);
				event_.setEventFlg(0x151, 4);
			} else if (selected[35] && selected[36]
					&& selected[37]) {
				itemList_.subItem(35);
				itemList_.subItem(36);
				itemList_.subItem(37);
				event_.setEventFlg(0x151, 5);
			} else if (selected[38] && selected[39]
					&& selected[40]) {
				itemList_.subItem(38);
				itemList_.subItem(39);
				itemList_.subItem(40);
				event_.setEventFlg(0x151, 6);
			} else
				event_.setEventFlg(0x151, 2);

			// The chosen flag value becomes the low bits of the next event; picking 32, 33 and 34
			// gives flag 4 and event 0x20000404.
			event_.setEvent(0x20000400 | event_.getEventFlg(0x151));
			break;

		case 6:
		case 7:
		case 8:
			// Each group of three event numbers shares one formula with offset k. Event 7 gives k
			// = 1: item 93 is removed, flag 0x154 is set to 2, and the next event is
			// TALK_EVENT_MASK | (7 << 8) | 2. Because + binds tighter than <<, 6 + k << 8 means (6
			// + k) << 8.
			final int k = (eventNo_ & 0xff) - 6;
			if (selected[92 + k]) {
				itemList_.subItem(92 + k);
				event_.setEventFlg(0x153 + k, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (6 + k << 8) | event_.getEventFlg(0x153 + k));
			}
			break;

		case 9:
		case 10:
		case 11:
			final int l = (eventNo_ & 0xff) - 9;
			// This group needs both items at once, which matches the two picks that
			// getSelectingNum() returns for 9 to 11.
			if (selected[98 + l] && selected[101 + l]) {
				itemList_.subItem(98 + l);
				itemList_.subItem(101 + l);
				event_.setEventFlg(0x156 + l, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (9 + l << 8) | event_.getEventFlg(0x156 + l));
			}
			break;

		case 12:
		case 13:
		case 14:
			final int m = (eventNo_ & 0xff) - 12;
			if (selected[95 + m]) {
				itemList_.subItem(95 + m);
				event_.setEventFlg(0x159 + m, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (12 + m << 8) | event_.getEventFlg(0x159 + m));
			}
			break;

		case 15:
		case 16:
		case 17:
			final int n = (eventNo_ & 0xff) - 15;
			if (selected[89 + n]) {
				itemList_.subItem(89 + n);
				event_.setEventFlg(0x15c + n, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (15 + n << 8) | event_.getEventFlg(0x15c + n));
			}
			break;

		case 18:
		case 19:
		case 20:
			final int o_ = (eventNo_ & 0xff) - 18;
			if (selected[86 + o_]) {
				itemList_.subItem(86 + o_);
				event_.setEventFlg(0x15f + o_, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (18 + o_ << 8) | event_.getEventFlg(0x15f + o_));
			}
			break;

		case 21:
		case 22:
		case 23:
			final int p = (eventNo_ & 0xff) - 21;
			if (selected[83 + p]) {
				itemList_.subItem(83 + p);
				event_.setEventFlg(0x162 + p, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (21 + p << 8) | event_.getEventFlg(0x162 + p));
			}
			break;

		case 24:
		case 25:
		case 26:
			final int q = (eventNo_ & 0xff) - 24;
			if (selected[68 + q]) {
				itemList_.subItem(68 + q);
				event_.setEventFlg(0x165 + q, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (24 + q << 8) | event_.getEventFlg(0x165 + q));
			}
			break;

		case 27:
		case 28:
		case 29:
			final int r = (eventNo_ & 0xff) - 27;
			if (selected[77 + r] && selected[80 + r]) {
				itemList_.subItem(77 + r);
				itemList_.subItem(80 + r);
				event_.setEventFlg(0x168 + r, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (27 + r << 8) | event_.getEventFlg(0x168 + r));
			}
			break;

		case 30:
		case 31:
		case 32:
			final int s = (eventNo_ & 0xff) - 30;
			if (selected[71 + s] && selected[74 + s]) {
				itemList_.subItem(71 + s);
				itemList_.subItem(74 + s);
				event_.setEventFlg(0x16b + s, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (30 + s << 8) | event_.getEventFlg(0x16b + s));
			}
			break;

		case 33:
		case 34:
		case 35:
			final int t = (eventNo_ & 0xff) - 33;
			if (selected[65 + t]) {
				itemList_.subItem(65 + t);
				event_.setEventFlg(0x16e + t, 2);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (33 + t << 8) | event_.getEventFlg(0x16e + t));
			}
			break;

		case 36:
		case 37:
		case 38:
			final int u = (eventNo_ & 0xff) - 36;
			// When both alternatives are picked, the first one is taken and sets the flag to 3;
			// the second sets it to 4.
			if (selected[59 + u]) {
				itemList_.subItem(59 + u);
				event_.setEventFlg(0x171 + u, 3);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (36 + u << 8) | event_.getEventFlg(0x171 + u));
			} else if (selected[62 + u]) {
				itemList_.subItem(62 + u);
				event_.setEventFlg(0x171 + u, 4);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (36 + u << 8) | event_.getEventFlg(0x171 + u));
			}
			break;

		case 39:
		case 40:
		case 41:
			final int v = (eventNo_ & 0xff) - 39;
			if (selected[53 + v]) {
				itemList_.subItem(53 + v);
				event_.setEventFlg(0x174 + v, 3);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (39 + v << 8) | event_.getEventFlg(0x174 + v));
			} else if (selected[56 + v]) {
				itemList_.subItem(56 + v);
				event_.setEventFlg(0x174 + v, 4);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (39 + v << 8) | event_.getEventFlg(0x174 + v));
			}
			break;

		case 42:
		case 43:
		case 44:
			final int w = (eventNo_ & 0xff) - 42;
			// Up to four alternatives are tried in order, and each gives its own flag value from 3
			// to 6.
			if (selected[41 + w]) {
				itemList_.subItem(41 + w);
				event_.setEventFlg(0x177 + w, 3);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (42 + w << 8) | event_.getEventFlg(0x177 + w));
			} else if (selected[44 + w]) {
				itemList_.subItem(44 + w);
				event_.setEventFlg(0x177 + w, 4);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (42 + w << 8) | event_.getEventFlg(0x177 + w));
			} else if (selected[47 + w]) {
				itemList_.subItem(47 + w);
				event_.setEventFlg(0x177 + w, 5);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (42 + w << 8) | event_.getEventFlg(0x177 + w));
			} else if (selected[50 + w]) {
				itemList_.subItem(50 + w);
				event_.setEventFlg(0x177 + w, 6);
				event_.setEvent(GameEvent.TALK_EVENT_MASK | (42 + w << 8) | event_.getEventFlg(0x177 + w));
			}
			break;
		default:
			break;
		}

		// The event ends on every path, including a wrong number of picks or an unknown low byte.
		this.eventEnd();
	}

	/**
	 * フレームで何個のアイテムを選択させるかを返します。
	 * 
	 * @return 選択させるアイテムの数
	 */
	public int getSelectingNum()
	{
		final int giveItemNo = eventNo_ & 0xff;

		// These counts must match the rules in select(): three for the set test at 4, two for the
		// pair rules at 9-11 and 27-32, and one otherwise.
		if (giveItemNo == 4)
			return 3;
		else if (30 <= giveItemNo && giveItemNo <= 32)
			return 2;
		else if (27 <= giveItemNo && giveItemNo <= 29)
			return 2;
		else if (9 <= giveItemNo && giveItemNo <= 11)
			return 2;
		else
			return 1;
	}
}
