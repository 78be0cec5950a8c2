/*
 * Keeps the count of each of the 123 items, indexed by item number minus one, where -1 means never
 * obtained, plus a list of event item numbers in pickup order. Every count change in addItem and
 * subItem is pushed to the owned ItemListFrame through update, while initialize and load rebuild
 * the whole frame from the array. Items sit in three consecutive blocks: general at indices 0–23,
 * event at 24–105 and title from 106. The frame is created in the constructor and needs setApplet
 * before initBeforeLoop loads its images.
 */
package maze2;

import java.awt.Image;
import java.awt.Point;
import java.util.ArrayList;

/**
 * アイテム所持リストを管理するクラスです。
 *
 * <p>
 * 現在のアイテム所持状態を表示するダイアログのフレーム（{@link maze2.ItemListFrame ItemListFrame}）を所有します。
 *
 */
public final class ItemList implements GameVariables {

	/** アイテムの数 */
	public static final short ITEM_NUM = 123;

	/** 一般アイテムの数 */
	public static final int GENERAL_ITEM_NUM = 24;

	/** イベントアイテムの数 */
	public static final int EVENT_ITEM_NUM = 82;

	/** 称号アイテムの数 */
	public static final int TITLE_ITEM_NUM = 16;

	/** 一般アイテムポインタ */
	public static final int GENERAL_ITEM_PTR = 0;

	/** イベントアイテムポインタ */
	public static final int EVENT_ITEM_PTR = GENERAL_ITEM_PTR + GENERAL_ITEM_NUM;

	/** 称号アイテムポインタ */
	public static final int TITLE_ITEM_PTR = EVENT_ITEM_PTR + EVENT_ITEM_NUM;

	/** アイテムフレーム */
	private ItemListFrame itemListFrame_;

	/** 各アイテムの所持数を表す配列（未取得は-1） */
	private short[] itemNum_ = new short[ITEM_NUM];

	/** イベントアイテムの所持順 */
	private ArrayList eventItemOrder_;

	/**
	 * アイテムリストを作成します。
	 *
	 * @param master ゲーム情報を管理するインスタンス
	 */
	public ItemList(GameMaster master) {
		// The frame keeps this reference and calls back getEventItemOrder and getEventItemName
		// when it rebuilds its event list.
		itemListFrame_ = new ItemListFrame(master, this);
		eventItemOrder_ = new ArrayList();
	}

	/**
	 * アイテム所持状態を初期化します。
	 */
	public void initialize() {
		for (int i = 0; i < ITEM_NUM; i++) {
			// -1 marks an item as never obtained, which the frame uses to hide its slot; 0 would
			// instead show the slot with a count of x0.
			itemNum_[i] = -1;
		}
		// The order is cleared before the frame is initialized because the frame's initialize
		// reads it back to rebuild the event tab.
		eventItemOrder_.clear();

		itemListFrame_.initialize(itemNum_);
	}

	/**
	 * マップループ開始前の初期化を行います。
	 */
	public void initBeforeLoop() {
		itemListFrame_.setItemImages();
	}

	/**
	 * 親のゲームアプレットを設定します。
	 *
	 * @param applet ゲームアプレット
	 */
	public void setApplet(GameApplet applet) {
		itemListFrame_.setApplet(applet);
	}

	/**
	 * アイテムリストのダイアログ表示設定を行います。
	 *
	 * @param visible ダイアログの表示ならtrue
	 */
	public void setVisible(boolean visible) {
		itemListFrame_.setVisible(visible);
	}

	/**
	 * アイテム所持数を加算します。
	 *
	 * @param itemNo アイテム番号
	 */
	public void addItem(int itemNo) {
		// A first pickup turns -1 into 0 so the increment below yields 1; later pickups just add
		// one.
		if (itemNum_[itemNo - 1] == -1) itemNum_[itemNo - 1] = 0;
		itemNum_[itemNo - 1]++;
		// The frame takes the zero-based index, not the item number.
		itemListFrame_.update(itemNo - 1, itemNum_[itemNo - 1]);

		// Item numbers are 1-based, so event items are 25 through 106 (EVENT_ITEM_PTR 24 + 1 up to
		// TITLE_ITEM_PTR 106 inclusive); each pickup appends one entry, so duplicates record
		// repeated pickups.
		if (EVENT_ITEM_PTR + 1 <= itemNo && itemNo <= TITLE_ITEM_PTR) {
			eventItemOrder_.add(new Integer(itemNo));
		}
	}

	/**
	 * アイテム所持数を減算します。
	 *
	 * @param itemNo アイテム番号
	 */
	public void subItem(int itemNo) {
		// Counts never drop below 0, and items at 0 or never obtained (-1) are left untouched, so
		// a never-obtained slot stays hidden.
		if (itemNum_[itemNo - 1] <= 0) return;

		itemNum_[itemNo - 1]--;
		itemListFrame_.update(itemNo - 1, itemNum_[itemNo - 1]);
		// Passing an Integer selects ArrayList.remove(Object), deleting the first matching entry
		// rather than the element at position itemNo; for numbers not in the order list nothing
		// changes.
		eventItemOrder_.remove(new Integer(itemNo));
	}

	/**
	 * アイテム所持の有無を判定します。
	 *
	 * @param itemNo アイテム番号
	 * @return 該当アイテムをアイテム所持している場合はtrue
	 */
	public boolean hasItem(int itemNo) {
		// Both -1 and 0 count as not held.
		return itemNum_[itemNo - 1] > 0;
	}

	/**
	 * 指定したアイテムの所持数を取得します。
	 *
	 * @param itemNo アイテム番号
	 * @return アイテムの所持数
	 */
	public int getItemNum(int itemNo) {
		// Only the low eight bits choose the item, so 0x119 masks to 0x19 = 25 and reads index 24.
		return itemNum_[(itemNo & 0xff) - 1];
	}

	/**
	 * 所持している称号アイテムの数を取得します。
	 *
	 * @return 称号アイテムの所持数
	 */
	public int getTitleNum() {
		int count = 0;
		for (int i = 0; i < TITLE_ITEM_NUM; i++) {
			// The index is TITLE_ITEM_PTR + i, so title 0 is item 107 at index 106; only counts
			// above 0 are counted.
			if (itemNum_[TITLE_ITEM_PTR + i + 1 - 1] > 0) count++;
		}
		return count;
	}

	/**
	 * ダイアログ表示位置を取得します。
	 *
	 * @return ダイアログ表示位置
	 */
	public Point getLocation() {
		return itemListFrame_.getLocation();
	}

	/**
	 * ダイアログ表示位置を設定します。
	 *
	 * @param point ダイアログ表示位置
	 */
	public void setLocation(Point point) {
		itemListFrame_.setLocation(point);
	}

	/**
	 * 各アイテムのアイコン画像を取得します。
	 *
	 * @param itemNo アイテム番号
	 * @param image 元イメージファイル
	 * @return 当該アイテムのアイコンイメージ
	 */
	public Image getItemImage(int itemNo, Image image) {
		return itemListFrame_.getItemImage(itemNo, image);
	}

	/**
	 * 指定したイベントアイテムの名称を取得します。
	 *
	 * @param itemNo アイテム番号
	 * @return アイテムの名称
	 */
	public String getEventItemName(int itemNo) {
		// Only event items 25 to 103 have names; any other number, including the event block's
		// remaining numbers up to 106, returns null.
		switch (itemNo) {
		case 25:  return "名誉勲章";
		case 26:  return "裏切りの剣";
		case 27:  return "魔法使いの杖";
		case 28:  return "氷の瞳";
		case 29:  return "英雄の剣";
		case 30:  return "英雄のマント";
		case 31:  return "英雄の冠";
		case 32:  return "悪の心";
		case 33:  return "大将のひげ";
		case 34:  return "将軍のかぶと";
		case 35:  return "設計図のメモ";
		case 36:  return "魔封じのインク";
		case 37:  return "封印のつぼ";
		case 38:  return "鉛の爪";
		case 39:  return "猛毒の息";
		case 40:  return "蛇の舌";
		case 41:  return "白キノコ";
		case 42:  return "黄金の像";
		case 43:  return "ダイヤモンド";
		case 44:  return "灰キノコ";
		case 45:  return "青銅の像";
		case 46:  return "トパーズ";
		case 47:  return "赤キノコ";
		case 48:  return "大理石の像";
		case 49:  return "ルビー";
		case 50:  return "黒キノコ";
		case 51:  return "鋼鉄の像";
		case 52:  return "黒真珠";
		case 53:  return "千年樹の葉";
		case 54:  return "幸せの人形";
		case 55:  return "おもちゃの剣";
		case 56:  return "吸血草の葉";
		case 57:  return "わら人形";
		case 58:  return "暗殺者の剣";
		case 59:  return "満月の石";
		case 60:  return "金色の小瓶";
		case 61:  return "賢さの指輪";
		case 62:  return "狂彗星の石";
		case 63:  return "茶色の小瓶";
		case 64:  return "なまけものの指輪";
		case 65:  return "銀のペンダント";
		case 66:  return "おでかけバッグ";
		case 67:  return "毛皮のコート";
		case 68:  return "羊";
		case 69:  return "リュック";
		case 70:  return "ペットフード";
		case 71:  return "風船ガム";
		case 72:  return "合体ロボット";
		case 73:  return "お医者セット";
		case 74:  return "ペロペロキャンディ";
		case 75:  return "ラジコンカー";
		case 76:  return "お化粧セット";
		case 77:  return "始まりの笛";
		case 78:  return "ますい針";
		case 79:  return "古パイプ";
		case 80:  return "楽譜";
		case 81:  return "毒針";
		case 82:  return "老眼鏡";
		case 83:  return "懐中時計";
		case 84:  return "コッペパン";
		case 85:  return "くつひも";
		case 86:  return "ゆううつホイホイ";
		case 87:  return "古いピアノ";
		case 88:  return "子守唄";
		case 89:  return "あの日の思い出";
		case 90:  return "革張りの手帳";
		case 91:  return "金の延べ棒";
		case 92:  return "桜色の風";
		case 93:  return "鍵のかからない手錠";
		case 94:  return "魔人の毒消し";
		case 95:  return "紙風船";
		case 96:  return "紙ヒコーキ";
		case 97:  return "若き心";
		case 98:  return "猫印のくつ下";
		case 99:  return "ショートケーキ";
		case 100: return "竜のお守り";
		case 101: return "子猫印のスカーフ";
		case 102: return "リンゴ";
		case 103: return "虎のお守り";
		default: return null;
		}
	}

	/**
	 * アイテムの取得順番を返します。
	 *
	 * @return イベントアイテムの取得順番
	 */
	public ArrayList getEventItemOrder() {
		// Returns the field itself, so callers see later pickups and removals.
		return eventItemOrder_;
	}

	/**
	 * アイテムリストの情報を指定したセーブデータに記録します。
	 *
	 * @param data セーブデータ
	 */
	public void save(SaveData data) {
		data.setItemNum(itemNum_);
		data.setEventItemOrder(eventItemOrder_);
	}

	/**
	 * 指定したセーブデータからアイテムリストを復元します。
	 *
	 * @param data セーブデータ
	 */
	public void load(SaveData data) {
		short[] itemNum = data.getItemNum();
		// Copies into the existing array, so no reference to the save data's array is kept here;
		// only the first ITEM_NUM saved entries are read.
		for (int i = ITEM_NUM - 1; i >= 0; i--) {
			itemNum_[i] = itemNum[i];
		}
		// The order is replaced before the frame is rebuilt because the frame's initialize reads
		// it back through getEventItemOrder.
		eventItemOrder_ = data.getEventItemOrder();
		itemListFrame_.initialize(itemNum_);
	}

	/**
	 * 利用済みイメージを解放します。
	 */
	public void flushImages() {
		itemListFrame_.flushImages();
	}
}
