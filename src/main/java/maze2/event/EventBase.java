/*
 * Base for events: holds the event number, end flag, paint-only flag and speed mode, plus game
 * objects that are injected through setters after construction. Subclasses override initialize(),
 * run(), paint(), the key handlers and flushImages(); the defaults here do nothing. eventEnd()
 * only marks the event finished, while end() frees images through flushImages(); EndingEvent
 * overrides end() and calls super.end() to keep that.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import maze2.Characters;
import maze2.GameApplet;
import maze2.GameMap;
import maze2.GameMaster;
import maze2.GameVariables;
import maze2.ItemList;
import maze2.Light;
import maze2.MiniMap;
import maze2.Party;

/**
 * イベントのベースクラス
 */
public class EventBase implements GameVariables {
	//テキトーなフォント
	public static final Font EVENT_FONT = new Font("SansSerif",Font.PLAIN, 18);
	
	protected int eventNo_;
	protected boolean isEnd_;
	/**
	 * Read by callers through canPaintEventOnly(); subclasses change it only via
	 * _setPaintEventOnly().
	 */
	protected boolean canPaintEventOnly_;		//移動中とかでpaint()に飛ぶ場合TRUE
	/**
	 * Subclasses step by real frame time when true and by a fixed amount per call when false.
	 */
	protected boolean isHighSpecMode_;
	
	protected GameMaster game_;
	protected GameApplet applet_;
	protected GameMap map_;
	protected GameEvent event_;
	protected Characters characters_;
	protected ItemList itemList_;
	protected Light light_;
	protected MiniMap miniMap_;
	protected Party party_;
	
	/**
	 * EventBaseを構築
	 * @param eventNo		イベント番号
	 * @param event			イベントヘルパー
	 * @param applet		アプレット
	 */
	public EventBase(int eventNo, GameEvent event, GameApplet applet) {
		eventNo_ = eventNo;
		event_ = event;
		applet_ = applet;
	}
	
	/**
	 * Leaves the number, the flags and every reference at default values until set.
	 */
	public EventBase() {
	}
	
	public void initialize() {
		//イメージとかロードしとくのよさ
	}
	
	public void setHighSpecMode(boolean isHighSpecMode) {
		isHighSpecMode_ = isHighSpecMode;
	}
	
	public void setMap(GameMap map) {
		map_ = map;
	}
	
	public void setGame(GameMaster game) {
		game_ = game;
	}
	
	public void setCharacters(Characters characters) {
		characters_ = characters;
	}
	
	public void setItemList(ItemList itemList) {
		itemList_ = itemList;
	}
	
	public void setLight(Light light) {
		light_ = light;
	}
	
	public void setMiniMap(MiniMap miniMap) {
		miniMap_ = miniMap;
	}
	
	public void setParty(Party party) {
		party_ = party;
	}
	
	public boolean isEnd() {
		return isEnd_;
	}
	
	public int getEventNo() {
		return eventNo_;
	}
	
	public boolean canPaintEventOnly() {
		return canPaintEventOnly_;
	}
	
	protected void _setPaintEventOnly(boolean canPaintEventOnly) {
		canPaintEventOnly_ = canPaintEventOnly;
	}
	
	public void decideKeyPressed() {
		//何か押したときに単に進める場合
	}
	
	public void cancelKeyPressed() {
	}
	
	public void dirKeyPressed(int dir) {
	}
	
	public void run() {
		//移動・画像フリーズなどの処理はoverridingで
	}
	
	public void paint(Graphics g) {
		//canPaintEventOnly_=trueの時とか、さんどいっちのようなイベントの時にを描画
	}
	
	
	/**
	 * 選択項目を描画
	 */
	protected void _drawSelectMark(Graphics g, int count, int x, int y) {
		// Two triangles of an arrowhead pointing right with its tip at (x+22, y): one above y, one
		// below. Row 0 holds x values and row 1 holds y values.
		int[][] s1 = {{0,22,10},{-9,0,0}};
		int[][] s2 = {{0,10,22},{ 9,0,0}};
		
		// w rises from 0 to 68 and back over 70 counts, e.g. count 40 gives 80, folded to 60. The
		// back colour uses the full w, up to 238, and the front uses two thirds. Blue is 100
		// lower, giving the yellow tint.
		int w = (count*2) % 140;
		if(w >= 70) {
			w = -w + 140;
		}
		int w2 = 2 * w / 3;
		
		int c1 = 170 + w;
		int c2 = 170 + w2;
		for(int i=0; i<3; i++) {
			s1[0][i] += x;
			s1[1][i] += y;
			s2[0][i] += x;
			s2[1][i] += y;
		}
		
		//背面色
		g.setColor(new Color(c1, c1, c1-100));		//グレーにちょっと黄色み
		g.fillPolygon(s1[0], s1[1], 3);
		//前面色
		g.setColor(new Color(c2, c2, c2-100));
		g.fillPolygon(s2[0], s2[1], 3);
	}
	
	/**
	 * 終了するときに呼ぶ
	 */
	public void eventEnd() {
		// Only sets the flag; image cleanup happens in end().
		isEnd_ = true;
	}
	
	public void end() {
		//イメージ解放
		flushImages();
	}
	
	/**
	 * 読み込むイメージとかあれば、それと画像をflush
	 */
	public void flushImages() {
	}
}
