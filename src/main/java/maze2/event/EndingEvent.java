/*
 * Plays the ending as a phase machine: white fade-in, a full-screen text event, fade to black,
 * staff roll, score tally, a prompt asking whether to register the score, and a closing screen.
 * run() advances count_ on a timer and changes phase when a phase's tick limit is reached.
 * _setPhase resets the count and does each phase's one-time work: music, loading item images, and
 * setting the prompt answer to yes. Key presses skip the roll and tally, toggle and confirm the
 * prompt, and open a ScoreFrame. paint() draws everything from phase_ and count_, and end() resets
 * the game.
 */
package maze2.event;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Image;
import java.util.logging.Level;

import maze2.GameApplet;

import useful.GraphicsFuncs;

/**
 * エンディングイベント
 */
public final class EndingEvent extends EventBase {	//クリア画面とかもここ...なのか？
	//フェーズナンバー
	private static final int PHASE_WHITEOUT		= 0;		//だんだん真っ白にする
	private static final int PHASE_TALK			= 1;		//画面一杯に文章表示
	private static final int PHASE_BLACKOUT		= 2;		//再びだんだん画面を黒にする
	private static final int PHASE_STAFFROLL	= 3;		//スタッフロール
	private static final int PHASE_CALC_SCORE	= 4;		//スコア計算
	private static final int PHASE_REGISTER_SCORE	= 5;	//スコアを登録するか聞きます
	private static final int PHASE_END			= 6;		//THE ENDと出したり
	
	/**
	 * Paired by index with ITEM_SCORE; entry 107 is counted with getTitleNum() instead of
	 * getItemNum().
	 */
	private final int[] SCORE_ITEM_NOS = {
		16, 17, 18, 19, 20, 21, 22, 23, 24,		//まよけみどり、キチガイソード、しんぱくうんぱく、光の速さ、勇者の心、力の出張所、伝達ボム、大魔法No.1、スピードブーツ
		 2, 										//よろづやのスカート
		107, 									//タイトル稼ぎ
	};
	/**
	 * Points per unit, shown only in the tally lines, e.g. 3 of the fourth item show 3*1200 =
	 * 3600; score_ itself comes from game_.getScore().
	 */
	private final int[] ITEM_SCORE = {
		100,  400,  800, 1200, 1500, 20000, 15000, 15000, 15000,		//各アイテムのスコア
		   5000,									//よろづやのスカートのスコア
		   5000,									//タイトル取得1つにつきこのくらい
	};
	
	private int phase_;
	/**
	 * Ticks since the last phase change; every limit in run() and every fade in paint() is
	 * measured in it.
	 */
	private int count_;
	private double timeCnt_;
	private Image image_;
	private Image[] itemImages_;
	private int score_;
	/**
	 * Set to yes on entering the prompt; up and down flip it.
	 */
	private boolean registerScore_;		//スコア登録する？
	private ScoreFrame scoreFrame_;
	
	/**
	 * EndingEventを構築
	 * @param event			イベントヘルパー
	 * @param applet		アプレット
	 */
	public EndingEvent(GameEvent event, GameApplet applet) {
		super(GameEvent.EVENT_ENDING, event, applet);
	}
	
	/**
	 * 初期化
	 */
	public void initialize() {
		_setPhase(PHASE_WHITEOUT);
		applet_.stopAllSounds();
	}
	
	/**
	 * 実行
	 */
	public void run() {
		if(isEnd()) return;
		
		// In high-spec mode count_ advances once each time more than TIME_COUNT_RATE seconds of
		// real frame time have built up. In the normal mode every third call is skipped, so count_
		// rises on two calls of three. Phase checks run only on calls that advance the count.
		if(isHighSpecMode_) {
			timeCnt_ += applet_.getRealSPF();
			if(timeCnt_ > TIME_COUNT_RATE) {
				count_++;
				timeCnt_ = 0;
			}
			else {
				return;
			}
		}
		else {
			timeCnt_ ++;
			if((int)timeCnt_%3 == 0) return;
			count_++;
		}
		
		switch(phase_) {
		case PHASE_WHITEOUT:		//だんだん真っ白くしてる最中
			// Whiteout alpha is count_*4, so the last frame drawn, at 61, uses 244 before the
			// switch at 62.
			if(count_ >= 62) {
				_setPhase(PHASE_TALK);
			}
			break;
			
		case PHASE_TALK:			//画面一杯に文章表示
			// Raises the text event once, at tick 49, with paint-only mode on; the phase then
			// lasts until tick 90.
			if(count_ == 49) {
				count_++;
				_setPaintEventOnly(true);
				event_.setEvent(0x20000002);
			}
			
			if(count_ >= 90) {
				_setPhase(PHASE_BLACKOUT);
			}
			break;
			
		case PHASE_BLACKOUT:		//再び画面を黒くするのの最中
			// Blackout alpha is count_*20, at most 10*20 = 200 before the switch at 11.
			if(count_ >= 11) {
				_setPhase(PHASE_STAFFROLL);
			}
			break;
			
		case PHASE_STAFFROLL:		//スタッフロール
			if(count_ >= 3940) {
				_setPhase(PHASE_CALC_SCORE);
			}
			break;
			
		// The prompt phase has no limit here; only decideKeyPressed() or finishScoreRegistration()
		// leaves it.
		case PHASE_CALC_SCORE:		//スコア計算
			if(count_ >= 420) {
				_setPhase(PHASE_REGISTER_SCORE);
			}
			break;
			
		case PHASE_END:
			if(count_ >= 250) {
				eventEnd();
			}
			break;
		}
	}
	
	/**
	 * Every phase change goes through here, so count_ always restarts at zero and each phase's
	 * setup runs once.
	 */
	private void _setPhase(int phase) {
		phase_ = phase;
		count_ = 0;
		
		if(phase_ == PHASE_STAFFROLL) {
			applet_.playBGM("ending", false);
		}
		else if(phase_ == PHASE_CALC_SCORE) {		//スコア計算で最初にやること
			// Taken once here and then shown unchanged in the tally and the prompt.
			score_ = game_.getScore();
			
			//スコア対象のアイテム画像を読み込む
			if(image_ != null) image_.flush();
			try {
				image_ = applet_.loadImage(IMAGE_DIR + "item.png");
				applet_.waitImageLoading(image_);
				_loadItemImages();
			}
			catch(Exception e) {
				LOGGER.logp(Level.WARNING, "EndingEvent", "_setPhase()", e.getMessage());
			}
		}
		else if(phase_ == PHASE_REGISTER_SCORE) {
			registerScore_ = true;
		}
	}
	
	/**
	 * スコア登録の終了をクラスに伝える
	 */
	public void finishScoreRegistration() {
		_setPhase(PHASE_END);
	}
	
	/**
	 * Whiteout, text and blackout ignore this key. At the prompt, yes opens a new ScoreFrame only
	 * when none exists or the last one has finished, so repeated presses don't stack windows.
	 */
	public void decideKeyPressed() {
		if(phase_ == PHASE_STAFFROLL) {
			_setPhase(PHASE_CALC_SCORE);
		}
		else if(phase_ == PHASE_CALC_SCORE) {
			_setPhase(PHASE_REGISTER_SCORE);
		}
		else if(phase_ == PHASE_REGISTER_SCORE) {
			if(registerScore_) {
				if(scoreFrame_ == null || scoreFrame_.isFinished()) {
					//異色のランキング
					scoreFrame_ = new ScoreFrame(this, game_.getScoreServer(), score_, event_.getEventFlg(3));
					scoreFrame_.setVisible(true);
				}
			}
			else {
				_setPhase(PHASE_END);
			}
		}
		else if(phase_ == PHASE_END) {
			eventEnd();
		}
	}
	
	public void dirKeyPressed(int dir) {
		if(phase_ == PHASE_REGISTER_SCORE && (dir == DIR_UP || dir == DIR_DOWN)) {		//上か下
			registerScore_ = !registerScore_;
			applet_.playSound("select");
		}
	}
	
	//スコア対照のアイテム画像とっとく
	private void _loadItemImages() {
		// Uses image_ as the sheet, so it must run after image_ has loaded, as _setPhase does.
		itemImages_ = new Image[SCORE_ITEM_NOS.length];
		for(int i = 0; i < itemImages_.length; i++) {
			itemImages_[i] = itemList_.getItemImage(SCORE_ITEM_NOS[i], image_);
		}
		try {
			applet_.waitImageLoading(itemImages_);
		}
		catch(Exception e) {
			LOGGER.logp(Level.WARNING, "EndingEvent", "_loadItemImages()", e.getMessage());
		}
	}
	
	public void paint(Graphics g) {
		if(isEnd()) return;
		
		if(phase_ == PHASE_WHITEOUT) {
			g.setColor(new Color(255,255,255,count_*4));
			g.fillRect(0,0,SCR_W,SCR_H);
		}
		else if(phase_ == PHASE_TALK) {
			g.setColor(Color.white);
			g.fillRect(0,0,SCR_W,SCR_H);
		}
		else if(phase_ == PHASE_BLACKOUT) {
			g.setColor(Color.white);
			g.fillRect(0,0,SCR_W,SCR_H);
			g.setColor(new Color(0,0,0,count_*20));
			g.fillRect(0,0,SCR_W,SCR_H);
		}
		else if(phase_ == PHASE_STAFFROLL) {
			g.setColor(Color.black);		//とりあえずまっくろーに
			g.fillRect(0,0,SCR_W,SCR_H);
			
			if(count_ < 50) return;		//最初の数秒はまっ黒のまんまで・・・
			
			//まずタイトルをだす
			final int FRONTGO_COUNT = 150;	//3〜5秒ぐらい
			// The "Staff" title fades in over 30 ticks (alpha 15+tick*8, 247 at tick 29), holds,
			// then fades out over its last 30.
			int tick = count_ - 50;
			
			if(tick < FRONTGO_COUNT) {
				if(tick < 30) {
					g.setColor(new Color(255,255,255,15+tick*8));
				}
				else if(tick < FRONTGO_COUNT-30) {
					g.setColor(Color.white);
				}
				else {
					tick -= FRONTGO_COUNT-30;
					g.setColor(new Color(255,255,255,255-tick*8));
				}
				
				g.setFont(new Font("Serif", Font.PLAIN, 26));		//少し大きめ
				GraphicsFuncs.drawCenteringMsg(g, "Staff", 272, 224);
			}
			else {
				//イメージ描画
				final int STAFF_COUNT = 340;	//7秒
				// Credits start 20 ticks after the title and each lasts 340 ticks, e.g. count_ 900
				// gives 900-220 = 680, so credit 2 at tick 0.
				tick = (count_-50-FRONTGO_COUNT-20) % STAFF_COUNT;
				int count = (count_-50-FRONTGO_COUNT-20) / STAFF_COUNT;
				
				// Each credit's image is loaded in paint() at its tick 0, waiting until loading
				// finishes.
				if(tick == 0) {
					if(image_ != null) image_.flush();
					String filename = "";
					// For the last credit the file name depends on event flags 0x150 and 0x152.
					if(count == 10) {	//監修、特別協力などの。なんにしろ最後
						if(event_.getEventFlg(0x150) == 0) {
							filename = "ending10.png";
						}
						else {		//特別協力の列を拡張させる
							//10コ目スペシャルサンキューウィズ複数
							filename = "ending"+(count-2+event_.getEventFlg(0x152));
							filename += ".png";
						}
					}
					else {
						filename = "ending"+count+".png";
					}
					image_ = applet_.loadImage(IMAGE_DIR+filename);
					try {
						applet_.waitImageLoading(image_);
					}
					catch(InterruptedException e) {
						LOGGER.logp(Level.WARNING, "EndingEvent", "paint()", e.getMessage());
					}
				}
				
				// Nothing is shown for the first 40 and last 20 ticks of a credit, leaving a gap
				// between credits.
				if(tick < 40 || tick > STAFF_COUNT-20) return;
				
				//まずイメージをだす(どっちにしろだすんだ（ずれえ）)
				g.drawImage(image_, 97, 14, this.applet_);
				
				if(tick < 80) {
					//だんだんかおす(&暗くする)
					g.setColor(new Color(0,0,0, 220-(tick-40)*5));
					g.fillRect(97,14,350,350);
				}
				else if(tick >= 280) {
					g.setColor(new Color(0,0,0, 5+(tick-280)*6));
					g.fillRect(97,14,350,350);
				}
				
				//タイトルをだす(最大25文字ぐらい)
				String[] tasks = {"Director", "Planner", "Map", "Trap", "Designer", "Programmer", "Producer", "Scenario", "Character", "Adviser", "Special Thanks"};
				
				//フェーダアウト中ですよ？
				if(tick >= STAFF_COUNT-45) return;
				
				if(tick < 80) {
					//だんだん出現
					g.setColor(new Color(255,255,255,15+(tick-40)*6));
					g.setFont(new Font("Serif", Font.BOLD, 26));
					GraphicsFuncs.drawCenteringMsg(g, tasks[count], 272, 374);
				}
				else if(tick < 280) {
					//表示中
					g.setColor(new Color(255,255,255));
					g.setFont(new Font("Serif", Font.BOLD, 26));
					GraphicsFuncs.drawCenteringMsg(g, tasks[count], 272, 374);
				}
				else {
					//消えてく
					g.setColor(new Color(255,255,255,235-(tick-280)*16));
					g.setFont(new Font("Serif", Font.BOLD, 26));
					GraphicsFuncs.drawCenteringMsg(g, tasks[count], 272, 374);
					
					g.setFont(new Font("Serif", Font.BOLD, 26+(tick-280)*4));
					// A second copy grows by 4 points and rises 2 pixels per tick while the first
					// fades.
					GraphicsFuncs.drawCenteringMsg(g, tasks[count], 272, 374 - (tick-280)/1*2);
				}
				
				//担当者だす(負担も画像にするかー)
				String staffName;
				// The name depends on the credit index: indexes below 7, index 10, and the rest
				// each get their own.
				if(count < 7) {
					staffName = "Aoki";
				}
				else if(count == 10) {
					staffName = "You";
				}
				else {
					staffName = "Hayase";
				}
				g.setFont(new Font("Serif", Font.PLAIN, 22));
				GraphicsFuncs.drawCenteringMsg(g, staffName, 272, 404);
				//タイトル滝はちょっと動かしたげましょう
				if(tick >= 280) {
					g.setFont(new Font("Serif", Font.PLAIN, 22+(tick-280)*6));
					GraphicsFuncs.drawCenteringMsg(g, staffName, 272, 404 + (tick-280)/1*2);
				}
			}
		}
		else if(phase_ == PHASE_CALC_SCORE) {
			g.setColor(Color.black);
			g.fillRect(0,0,SCR_W,SCR_H);		//とりあえずまっくろーに
			
			// The header waits 30 ticks and the item rows wait until count_ 100. From tick 400
			// only the total line is drawn.
			if(count_ < 30) return;
			
			if(count_ >= 400) {		//まとめたとこ（下）だけ
				g.setColor(Color.white);
				g.setFont(new Font("Serif", Font.PLAIN, 28));
				GraphicsFuncs.drawCenteringMsg(g, "Total    "+score_, 272, 370);
				return;
			}
			
			//タイトル出すんだよー
			int tt = count_ - 30;
			if(tt < 40) {
				g.setColor(new Color(255,255,255,15+tt*6));
			}
			else if(40 <= tt && tt < 320) {
				g.setColor(Color.white);
			}
			else if(320 <= tt && tt < 370) {
				g.setColor(new Color(255,255,255,250-((tt-320)*5)));
			}
			g.setFont(new Font("Serif", Font.BOLD, 32));
			GraphicsFuncs.drawCenteringMsg(g, "Your Score", 272, 40);
			g.drawLine(192, 56, 352, 56);
			
			//アイテム名とか出すんだよー
			int CALC_NUM = 2;		//何/全ヨコ行
			int t = count_ - CALC_NUM*50;
			if(t < 0) return;
			
			g.setColor(Color.white);
			g.setFont(new Font("Serif", Font.PLAIN, 18));
			for(int i = 0; i < SCORE_ITEM_NOS.length; i++) {
				// Two items per row 44 pixels apart, e.g. i=5 is row 2 at y 196, right column x
				// 358.
				int y = 108 + (i/CALC_NUM)*44;
				int x = 86 + (i%CALC_NUM == 0 ? 0 : 272);
				//アイテム
				g.drawImage(itemImages_[i], x, y-32, applet_);
				int getNum = SCORE_ITEM_NOS[i] == 107 ? itemList_.getTitleNum() : itemList_.getItemNum(SCORE_ITEM_NOS[i]);	//ゲット数確認
				if(getNum < 0) getNum = 0;		//マイナスは0扱い
				g.drawString("x"+getNum+" = "+(getNum*ITEM_SCORE[i]), x+32+5, y);
			}
			
			//だんだん出現・だんだんとじる
			if(t < 50) {
				g.setColor(new Color(0,0,0,250-(5*t)));
				g.fillRect(0,70,SCR_W,310);
			}
			else if(320 <= tt && tt < 370) {
				g.setColor(new Color(0,0,0,5+((tt-320)*5)));
				g.fillRect(0,70,SCR_W,310);
			}
			
			//まとめてさらだー
			t = count_ - (CALC_NUM*50 + 40);
			if(t < 0) return;
			if(t < 40) {
				g.setColor(new Color(255,255,255,15+t*6));
			}
			else {
				g.setColor(Color.white);
			}
			g.setFont(new Font("Serif", Font.PLAIN, 28));
			GraphicsFuncs.drawCenteringMsg(g, "Total    "+score_, 272, 370);
		}
		else if(phase_ == PHASE_REGISTER_SCORE) {
			//単に画面まっくろーってした上に選択させるのみ
			g.setColor(Color.black);
			g.fillRect(0,0,SCR_W,SCR_H);
			
			g.setColor(Color.white);
			g.setFont(new Font("Serif", Font.PLAIN, 28));
			GraphicsFuncs.drawCenteringMsg(g, "Total    "+score_, 272, 370);
			
			g.setFont(new Font("Serif", Font.PLAIN, 22));
			GraphicsFuncs.drawCenteringMsg(g, "\u30b9\u30b3\u30a2\u30e9\u30f3\u30ad\u30f3\u30b0\u306b\u767b\u9332\u3057\u307e\u3059\u304b\uff1f", 272
				, 205);
			
			GraphicsFuncs.drawCenteringMsg(g, "\u306f\u3044", 272,240);
			GraphicsFuncs.drawCenteringMsg(g, "\u3044\u3044\u3048", 272,270);
			
			//選択
			int x = 272 - 72;
			// The marker sits beside yes at 240 or beside no 30 pixels lower.
			int y = 240 + (registerScore_ ? 0 : 30);
			
			_drawSelectMark(g, count_, x, y);
		}
		else if(phase_ == PHASE_END) {
			g.setColor(Color.black);
			g.fillRect(0,0,SCR_W,SCR_H);		//とりあえずまっくろーに
			
			//フェーダと表示
			final int TIMECOUNT = 55;
			if(count_ < TIMECOUNT) {
				// Fades in over 55 ticks, 35+count_*4 up to 251; run() ends the event at tick 250.
				g.setColor(new Color(255,255,255,35+count_*4));
			}
			else if(count_ > 360) {
				int ts = count_ - 160;
				g.setColor(new Color(255,255,255,255-ts*4));
			}
			else {
				g.setColor(Color.white);
			}
			g.setFont(new Font("Serif", Font.ITALIC, 32));		//少し大きめ
			GraphicsFuncs.drawCenteringMsg(g, "The End", 272, 204);
			g.setFont(new Font("Serif", Font.ITALIC, 14));
			GraphicsFuncs.drawCenteringMsg(g, "(c) Aoki, 2005", 272, 244);
		}
	}
	
	/**
	 * イベントを終了した際に呼ばれる
	 */
	public void end() {
		// super.end() flushes the images before the game is reset.
		super.end();
		game_.reset();
	}
	
	/**
	 * リソースを解放した際に呼ばれる
	 */
	public void flushImages() {
		if(image_ != null) image_.flush();
		if(itemImages_ != null) {
			for(int i = 0; i < itemImages_.length; i++) {
				itemImages_[i].flush();
			}
		}
	}
}
