/*
 * Wires the shared party, map, event, character, item list, mini map, timer and light objects
 * together, runs each frame, and turns input into game actions. The constructor links the event
 * and map to the shared objects. setApplet must come before initialize, because initialize and
 * most later methods call applet_. initBeforeLoop registers sounds and music and then calls
 * initialize, which starts the opening event. initGameData or loadSaveData then builds a game and
 * sets isGameStarted_. While event_.isEvent() is true, run, paint and most key handlers hand
 * control to the event rather than to the free-roaming world.
 */
package maze2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.event.GameEvent;
import maze2.event.TalkEvent;

import useful.CTool;
import useful.StringFuncs;
import useful.Useful;

public final class GameMaster implements GameVariables
{
	/**
	 * Read by getCharacter for every number without ITEM_MASK; numbers with that mask are read
	 * from ITEM_FILE instead.
	 */
	private static final String CHARACTER_FILE =
	 CHARACTER_DIR + "character.jobj";
	/**
	 * Prefixed onto each sound file name in initBeforeLoop before the names are given to the
	 * applet.
	 */
	private static final String SOUND_DIR = RESOURCE_DIR + "sound/";
	private static final String BGM_DIR = RESOURCE_DIR + "bgm/";

	/**
	 * Camera centre in map pixels, kept within bounds by setEyeXY and passed to
	 * characters_.calcDrawXY and map_.paint.
	 */
	private int eyeX_;
	private int eyeY_;
	private Party party_ = new Party();
	private GameMap map_ = new GameMap(this);
	private GameEvent event_ = new GameEvent(this);

	private GameApplet applet_;
	private Characters characters_ = new Characters();
	private ItemList itemList_ = new ItemList(this);
	private TimeManager timeManager_;
	private Light light_;
	/**
	 * Declared after map_ and characters_, so field initialisers run in order and both references
	 * are already set when passed here.
	 */
	private MiniMap miniMap_ = new MiniMap(this, map_, characters_);
	/**
	 * Stays false until initGameData or loadSaveData completes; outside events, paint draws the
	 * map only when this is true.
	 */
	private boolean isGameStarted_;

	/**
	 * Passed to party_.setNextCell every frame; it changes only through setShowParty, which
	 * refuses while an event runs.
	 */
	private boolean canShowParty_;
	private boolean showFloor_;
	private boolean showItemList_;
	private boolean showMiniMap_;

	/**
	 * One decimal digit of event flag 3, picked by floor/5 in setupMap; openDoor, isLightInvalid
	 * and paintMapAndCharacters branch on it.
	 */
	private int stage_;
	/**
	 * Three effect slots; getItem fills the first null one and drops the effect when all are busy,
	 * and run frees a slot once its effect ends.
	 */
	private ImageEffect[] imageEffects_;

	private String scoreServer_;
	/**
	 * Passed through to party, characters and event; in run it changes the timer divisor from 2 to
	 * 70.
	 */
	private boolean isHighSpecMode_;

	public GameMaster()
	{
		// The applet is not known yet here, so applet-dependent wiring waits for setApplet.
		timeManager_ = new TimeManager();
		imageEffects_ = new ImageEffect[3];
		event_.setParty(party_);
		event_.setMap(map_);
		event_.setCharacters(characters_);
		event_.setMiniMap(miniMap_);
		event_.setItemList(itemList_);
		map_.setEvent(event_);
		map_.setMiniMap(miniMap_);
	}

	/**
	 * Called by initBeforeLoop and reset. The starting eye position 272, 224 equals the lowest
	 * values that setEyeXY allows.
	 */
	public void initialize()
	{
		isGameStarted_ = false;
		timeManager_.initialize();
		party_.initialize();
		map_.initialize();
		miniMap_.initialize(applet_);
		event_.initialize();
		characters_.initialize();
		applet_.clearStatusBarText();
		itemList_.initialize();
		eyeX_ = 272;
		eyeY_ = 224;
		for (int i=0; i<imageEffects_.length; i++) {
			imageEffects_[i] = null;
		}
		// Runs after every subsystem reset and before the opening event starts, so flag 1 is
		// settled before any game is set up.
		_checkSpecialModeAvailable();

		event_.setEvent(GameEvent.EVENT_OPENING1);
	}

	// 特別なモードが利用可能かチェックする
	private void _checkSpecialModeAvailable()
	{
		String check = null;
		String code = null;
		// Any failure while reading data/special.jobj, such as a missing resource or a short
		// array, returns quietly and leaves flag 1 untouched.
		try {
			final String[] _data = Useful.getResourceStrs("data/special.jobj");
			check = _data[0];
			code = _data[1];
		} catch (final Exception _e) {
			return;
		}
		if (check == null || code == null) return;

		final String seed = "RqseC5wrzonIBvj0HxPSVkGAJXWyuO3a9tN1gKcDfYd7"+
		 "mQUbZEM6842FTLlphi";
		final String[] codes = {
		 "GPCq35oTLBOXyvi29RdwkbplsmKnxZuN6aD8U0YHt"+
		  "ShJVM4e7f1",
		 "xWYi5Ez1doBUhsZSM207raVujmRXwKyD6tlGeQTNc"+
		  "JIvkCOpgF3",
		 "czx6ro1FCfZy8n3BUXGbgNsP9SweqYtKAHmkuadWI"+
		  "2EJiQ5pDvl",
		 "NwPjatQH8rS1VTn9XlFhUukAMB4emEbdW73xsKpqY"+
		  "fZIyzJR5cD",
		 "iblWOLd4Rx3yNgaQHhDBoYcvwPIMe5XK29fsqJGzm"+
		  "Zj07Au1SU6",
		 "1TnLhExPlsMcBpdXU9v8uYy2NGIjrCfo7eVJDqkz4"+
		  "WZgOQbA0wt",
		 "fnLOFlYDisWzaHm4ycGIXKjxVCdM07Uo5Qp8gkbrt"+
		  "AE16STRh3e",
		 "PxtEAsoLX3r0udFIY1hT6eHgBCOnZJwSl2ikpRaW8"+
		  "j5UGc9MbvK",
		 "O9rtsXDo6VmcuCJI8inx4FG3lT5KBWkpjSqPgQLdY"+
		  "72zywfN0aU",
		 "arfPWHNGD0SVJO7wuEoAv4dTijMnQRB6zqCs5x2Ll"+
		  "pKcmFYIyg1",
		 "9NCLQES3rUMHdjTFymeknh5Glgox16IRYzvcZWD47"+
		  "sOb8iVXKJa",
		 "DKPTgrIwEQmpAi9Ze5tdVl3LBY6Mvhqxu7UNR28fc"+
		  "s1z4GabJyW"
		};
		try {
			// Passes the two strings read above, the fixed table and the seed to CTool.isCorrect.
			// Only a true result sets flag 1, which initGameData then reads. A false result or an
			// exception only prints a message.
			if (CTool.isCorrect(code, check, codes, seed)) {
				event_.setEventFlg(1, 1);
			} else {
				System.out.println("Error in GameMaster."+
				 "_checkSpecialModeAvailable(): Wrong key");
			}
		} catch (final Exception _e) {
			System.out.println("Error in GameMaster."+
			 "_checkSpecialModeAvailable(): Bad key");
		}
	}

	/**
	 * Pushes the applet to the map, event and item list; the mini map receives it later through
	 * its initialize call.
	 */
	public void setApplet(final GameApplet applet_)
	{
		this.applet_ = applet_;
		map_.setApplet(applet_);
		event_.setApplet(applet_);
		itemList_.setApplet(applet_);
	}

	// 新しくゲームデータを作成する
	public void initGameData(int mode)
	{
		// The mode is stored in flag 2. Mode 0 keeps the fixed map number 2210. Any other mode
		// builds three random digits; each digit is the map variant for one range of five floors.
		event_.setEventFlg(2, mode);

		int mapNum = 2210;

		if (mode != 0) {
			int maxRand = 3;
			if (event_.isEventFlgOn(1)) {
				if (mode == 2) maxRand = 4;
			}
			// Each digit is 0..maxRand-1: 0..2 normally, and 0..3 only when flag 1 is on and mode
			// is 2.
			mapNum = Math.abs(RANDOM.nextInt())%maxRand
			 +10*(Math.abs(RANDOM.nextInt())%maxRand)
			 +100*(Math.abs(RANDOM.nextInt())%maxRand);
			// Copies the hundreds digit into the thousands place. For example, digits 2, 1, 0 give
			// 210, and 210/100 = 2, so the result is 2210. That is the same layout as the fixed
			// mode-0 number. setupMap later picks digit floor/5 from flag 3.
			mapNum += 1000*(mapNum/100);
		}
		event_.setEventFlg(3, mapNum);

		// Each of flags 262 to 264 packs a random row 0..2 with that range's map digit as 4*row +
		// digit + 1. For example, row 2 with digit 1 gives 10. _isKukuTreasurePoint recovers the
		// row as (10-1)/4 = 2, and useItem sets the flag to 0 once the treasure is taken.
		int num = Math.abs(RANDOM.nextInt())%3;
		num = 4*num + mapNum%10 + 1;
		event_.setEventFlg(262, num);

		num = Math.abs(RANDOM.nextInt())%3;
		num = 4*num + (mapNum/10)%10 + 1;
		event_.setEventFlg(263, num);

		num = Math.abs(RANDOM.nextInt())%3;
		num = 4*num + (mapNum/100)%10 + 1;
		event_.setEventFlg(264, num);

		// The map is loaded before the special block is removed and before the mini map resets, so
		// both act on the new map.
		map_.loadMapData(mapNum);

		if (event_.isEventFlgOn(1)) {
			map_.removeSpecialBlock();
		}
		miniMap_.initialize(applet_);

		// Character 2 at cell (1,1) becomes the player's figure. Its number is replaced with
		// PARTY_NO so that map lookups identify it as the party. getCharacter returns null when
		// the entry is missing.
		GameCharacter chara = getCharacter(2, 1, 1);
		chara.setNo(PARTY_NO);
		party_.addPartyMember(chara);
		characters_.addCharacter(chara);
		chara.setMine(true);
		party_.setDir(chara.getDir());

		// Music is switched off while setupMap runs and the user's setting is restored afterwards.
		// stopBGM then ends any track, so a new game starts silent.
		boolean isPlay = applet_.getPlayBGM();
		applet_.setPlayBGM(false);
		setupMap(1);
		applet_.setPlayBGM(isPlay);
		applet_.stopBGM();

		// パーティーを初期位置にする
		party_.setCellXY(1, 2);
		// PARTY_NO is the party's own object number; the same value is assigned to the party
		// character above.
		map_.setObject(PARTY_NO, party_.getCellX(), party_.getCellY());

		// The light is created on the first game and handed to the event only then; later games
		// reuse it and reset its radius.
		if (light_ == null) {
			light_ = new Light(applet_);
			event_.setLight(light_);
		} else {
			light_.initialize();
			light_.setDefaultRadius();
		}

		// 開始時はマップとキャラクターを描画しない
		event_.setEventFlg(265, 1);

		event_.setEvent(0x20000001);

		miniMap_.setBlacked(false);

		isGameStarted_ = true;
	}

	/**
	 * The event, map, item list and timer are restored before the party character is built and
	 * setupMap runs. party_.load comes after setupMap, and its saved cell is then written into the
	 * object map.
	 */
	public void loadSaveData(final SaveData save)
	{
		event_.load(save);
		map_.load(save);
		itemList_.load(save);
		timeManager_.load(save);
		GameCharacter chara = getCharacter(2, 1, 1);
		chara.setNo(PARTY_NO);
		party_.addPartyMember(chara);
		characters_.addCharacter(chara);
		chara.setMine(true);
		setupMap(1);
		party_.load(save);
		map_.setObject(PARTY_NO, party_.getCellX(), party_.getCellY());

		if (light_ == null) {
			light_ = new Light(applet_);
			event_.setLight(light_);
		} else {
			light_.initialize();
			light_.setDefaultRadius();
		}
		// Item 14 (0x0e) removes the through-blocks when picked up in getItem, so the removal is
		// applied again to the reloaded map.
		if (itemList_.hasItem(14)) {
			map_.removeThroughBlocks();
		}

		miniMap_.setBlacked(false);

		isGameStarted_ = true;
	}

	public void initBeforeLoop()
	{
		// files and names are parallel arrays: playSound looks a sound up by names[i], which is
		// bound to files[i]. Adding a sound needs an entry at the same index in both.
		String[] files ={"money.wav", "coin03.wav", "kaidann.wav",
		 "switch.wav", "doon.wav", "open_door.wav", "warp.wav",
		 "rope.wav", "fire.wav", "pendant.wav", "beep.wav",
		 "arrow.wav", "glass.wav", "CHIME-4.wav", "select.wav"};
		String[] names ={"money", "item_get", "kaidann",
		 "switch", "doon", "open_door", "warp",
		 "rope", "fire", "pendant", "beep",
		 "arrow", "glass", "king_treasure", "select"};
		for (int i=0; i<files.length; i++) {
			files[i] = SOUND_DIR+files[i];
		}
		applet_.setSoundNames(files, names);

		// bgmfiles and bgmnames are also parallel and must keep equal length and order.
		String[] bgmfiles ={"cabe01.mid", "Myst.mid", "Kad00No.mid",
		 "intrusion.mid", "CABE05.mid", "CABE02.mid",
		 "tuki.mid", "INT04.mid", "scene04.mid",
		 "groove01.mid", "shrine.mid", "haikyo88.mid",
		 "b_sea.mid", "explorer.mid"};
		String[] bgmnames ={"map00", "map10", "map20",
		 "map30", "map01", "map11",
		 "map21", "map31", "map02",
		 "map12", "map22", "map32",
		 "opening", "ending"};
		for (int i=0; i<bgmfiles.length; i++) {
			bgmfiles[i] = BGM_DIR+bgmfiles[i];
		}
		applet_.setBGMNames(bgmfiles, bgmnames);

		itemList_.initBeforeLoop();

		initialize();
	}

	/**
	 * Called once per frame. If an event is running it advances, and if it is still running the
	 * method returns before the image effects move. An event that ends this frame falls through to
	 * the effect update below. Otherwise, time is counted, the party and characters move, and the
	 * camera follows.
	 */
	public void run()
	{
		if (event_.isEvent()) {
			event_.eventRun();

			// イベントが続いている場合はここで処理を終了
			if (event_.isEvent()) return;
		} else {
			// The amount is integer division of walk speed by 70 in high-spec mode or by 2
			// otherwise; for example, speed 140 counts 2 or 70. Running out of time starts the
			// game-over event instead of moving.
			timeManager_.count(party_.getWalkSpeed()/(isHighSpecMode_? 70: 2));
			if (timeManager_.isTimeup()) {
				event_.setEvent(GameEvent.EVENT_GAMEOVER);
				return;
			}
			party_.setNextCell(this, characters_, event_, map_,
			 canShowParty_, isHighSpecMode_);
			// Movement is scaled by the applet's measured seconds per frame, so the speed holds
			// when the frame rate varies.
			party_.move(map_, applet_.getRealSPF(), isHighSpecMode_);
			int px = party_.getX();
			int py = party_.getY();
			if (light_ != null) {
				miniMap_.setWalkingPosition(map_.getFloor(), px, py,
				 light_.getRadius(), !isLightInvalid());
			}
			// The camera follows the party's new pixel position, clamped by setEyeXY.
			setEyeXY(px, py);

			characters_.move(map_, event_, applet_.getRealSPF(), isHighSpecMode_);
			// Sorts the characters together with the party by y, giving the draw order used by
			// paint.
			characters_.ySort(party_);
			if (light_ != null) {
				light_.fade();
			}
		}

		// ここから常に実行
		for (int i=0; i<imageEffects_.length; i++) {
			if (imageEffects_[i] != null) {
				if (imageEffects_[i].isEnded()) {
					imageEffects_[i] = null;
				} else {
					imageEffects_[i].move(applet_.getRealSPF());
				}
			}
		}
	}

	// 話しかける
	public void talkToCharacter()
	{
		// Looks at the object in the cell in front of the party. It returns on an empty cell, the
		// party, a party member, an item character, or an object that is neither a board nor a
		// switch.
		int cx = party_.getCellX();
		int cy = party_.getCellY();
		int dir = party_.getDir();

		// 正面にあるセル
		int[] target = map_.getTriggerCell(cx, cy, dir);
		if (target == null) return;

		int no = map_.getObject(target[0], target[1]);
		if (no == 0) {
			return;
		}

		if (no == PARTY_NO) return;
		if ((no & PARTY_MEMBER_MASK) != 0) return;
		if ((no & GameMap.CHARACTER_MASK) != 0) {
			if ((no & ITEM_MASK) != 0) return;
			GameCharacter character = characters_.getCharacterOnCell(target[0],target[1]);

			// 見つからなければ移動前のセルも調べる
			if (character == null || character.getNo() != no) {
				character = characters_.getCharacterFromOldCell(target[0], target[1]);
				if (character == null || character.getNo() != no) {
					return;
				}
			}

			// キャラクターの状態番号をevent_flgの値にする
			no &= ~GameMap.CHARACTER_MASK;
			// For characters, the stripped number n indexes flag 336+n-3, so numbering starts at
			// 3. The flag value becomes the low byte: n = 5 with flag 338 = 2 gives 0x502.
			no = (no<<8)+event_.getEventFlg(336+no-3);

			character.setInTalk(true);
			// Turns the character to face the party over 8 directions; direction 2 becomes 6.
			character.setDir((dir+4)%8);
		} else if ((no & GameMap.OBJECT_MASK) != 0) {
			if ((no & (GameMap.BOARD_MASK|GameMap.SWITCH_MASK)) == 0) return;
			no &= ~GameMap.OBJECT_MASK;
		}
		if ((no & GameEvent.TALK_EVENT_MASK) == 0) {
			no |= GameEvent.TALK_EVENT_MASK;
		}
		// Input is cleared before the talk event starts, and the target cell is passed with the
		// event number.
		party_.resetInput();
		event_.setEvent(no, target[0], target[1]);
	}

	public void getItem(int no)
	{
		// Only the low 16 bits select the item. Cases 0x10 to 0x14 add 20000 to 100000 time, and
		// 0x15 adds -3,600,000.
		no &= 0xffff;
		String effectName = null;

		switch (no) {
		case 0x07:
			event_.setEventFlg(261, true);
			map_.setRoad();
			map_.removeKairo();
			break;
		case 0x0e:
			map_.removeThroughBlocks();
			break;
		case 0x10:
			timeManager_.addTime(20000);
			break;
		case 0x11:
			timeManager_.addTime(40000);
			break;
		case 0x12:
			timeManager_.addTime(60000);
			break;
		case 0x13:
			timeManager_.addTime(80000);
			break;
		case 0x14:
			timeManager_.addTime(100000);
			break;
		case 0x15:
			timeManager_.addTime(-1000*60*60);
			break;

		// These four numbers show an image effect named after the item itself.
		case 0x1f: effectName = itemList_.getEventItemName(no); break;
		case 0x22: effectName = itemList_.getEventItemName(no); break;
		case 0x25: effectName = itemList_.getEventItemName(no); break;
		case 0x28: effectName = itemList_.getEventItemName(no); break;
		// In each group case the flag value picks one of three consecutive item numbers; for
		// example, 0x53 with flag 405 = 22 stores 0x54. If the flag matches none, the number is
		// unchanged and no effect is shown.
		case 0x32:
			int flg = event_.getEventFlg(412);
			if (flg == 42) {
				no = 0x32;
				effectName = itemList_.getEventItemName(no);
			} else if (flg == 43) {
				no = 0x33;
				effectName = itemList_.getEventItemName(no);
			} else if (flg == 44) {
				no = 0x34;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x53:
			flg = event_.getEventFlg(405);
			if (flg == 21) {
				no = 0x53;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 22) {
				no = 0x54;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 23) {
				no = 0x55;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x56:
			flg = event_.getEventFlg(404);
			if (flg == 18) {
				no = 0x56;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 19) {
				no = 0x57;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 20) {
				no = 0x58;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x59:
			flg = event_.getEventFlg(403);
			if (flg == 15) {
				no = 0x59;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 16) {
				no = 0x5a;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 17) {
				no = 0x5b;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x5c:
			flg = event_.getEventFlg(400);
			if (flg == 6) {
				no = 0x5c;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 7) {
				no = 0x5d;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 8) {
				no = 0x5e;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x5f:
			flg = event_.getEventFlg(402);
			if (flg == 12) {
				no = 0x5f;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 13) {
				no = 0x60;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 14) {
				no = 0x61;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x62:
			flg = event_.getEventFlg(401);
			if (flg == 9) {
				no = 0x62;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 10) {
				no = 0x63;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 11) {
				no = 0x64;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		case 0x65:
			flg = event_.getEventFlg(401);
			if (flg == 9) {
				no = 0x65;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 10) {
				no = 0x66;
				effectName = itemList_.getEventItemName(no);
			}
			if (flg == 11) {
				no = 0x67;
				effectName = itemList_.getEventItemName(no);
			}
			break;
		}

		// 王家の財宝の時はサウンドを変える
		if (0x10<=no && no<=0x14) {
			applet_.playSound("money");
		} else if (no==0x15 || 107<=no) {
			applet_.playSound("king_treasure");
		} else {
			applet_.playSound("item_get");
		}
		if (effectName != null) {
			for (int i=0; i<imageEffects_.length; i++) {
				if (imageEffects_[i] == null) {
					imageEffects_[i] = new ImageEffect(effectName, isHighSpecMode_);
					break;
				}
			}
		}
		// The possibly remapped number is what is stored, so the held item reflects the
		// flag-chosen variant.
		itemList_.addItem(no);
	}

	// アイテムを使用する
	public void useItem(int no)
	{
		// Only the low byte counts, and nothing happens unless the item is held. Ids without a
		// case, such as 5, 7 or 8, do nothing.
		int id = no&0xff;
		if (!itemList_.hasItem(id)) return;
		int cx,cy;
		switch (id) {
		case 0x01:
			light_.setMaxRadius();
			itemList_.subItem(id);
			applet_.playSound("fire");
			break;
		case 0x02:
			int dir = party_.getDir();
			cx = party_.getCellX();
			cy = party_.getCellY();
			// Only the four listed directions move the target. Any other direction value leaves cx
			// and cy on the party's own cell.
			switch (dir) {
			case DIR_UP: cy--; break; // 上
			case DIR_RIGHT: cx++; break; // 右
			case DIR_DOWN: cy++; break; // 下
			case DIR_LEFT: cx--; break; // 左
			}
			// The item is spent only when the cell holds a BREAKABLE_BLOCK and the change to floor
			// succeeds. Otherwise it beeps and nothing is consumed.
			if (map_.getObject(cx, cy) != GameMap.BREAKABLE_BLOCK ||
				map_.changeObjectToFloor(cx, cy) == false) {
				applet_.playSound("beep");
				return;
			}
			itemList_.subItem(id);
			applet_.playSound("doon");
			break;
		case 0x03: // 縄
			dir = party_.getDir();
			cx = party_.getCellX();
			cy = party_.getCellY();
			// The rope is consumed only when the map accepts it for this cell and direction;
			// otherwise it beeps.
			if (!map_.canUseRope(cx, cy, dir)) {
				applet_.playSound("beep");
				return;
			}
			map_.setRope(cx, cy, dir);
			itemList_.subItem(id);
			applet_.playSound("rope");
			break;
		case 0x04:
			// This item is never consumed. A match gives 0x16, 0x17 or 0x18 by floor range and
			// zeroes that range's flag, so the same spot cannot pay out again.
			if (!_isKukuTreasurePoint()) {
				applet_.playSound("beep");
				return;
			}
			int floor = map_.getFloor();
			if (floor < 5) {
				itemList_.addItem(0x16);
				event_.setEventFlg(262, 0);
			} else if (floor < 10) {
				itemList_.addItem(0x17);
				event_.setEventFlg(263, 0);
			} else {
				itemList_.addItem(0x18);
				event_.setEventFlg(264, 0);
			}
			event_.setEvent(GameEvent.EVENT_KUKU_ITEM_GET);
			break;
		case 0x06:
			// Toggles flag 260, which isLightInvalid reads; the item is not consumed, and the
			// event map is refreshed.
			event_.setEventFlg(260, !event_.isEventFlgOn(260));
			applet_.playSound("fire");
			event_.setEventMap(map_.getMapName(map_.getFloor()));
			break;
		case 0x09: // はしご
			cx = party_.getCellX();
			cy = party_.getCellY();
			// The ladder is consumed only when placed. On floor 8, cell x = 15 sets neither flag
			// 258 nor flag 259.
			if (!map_.setLadder(cx, cy)) {
				applet_.playSound("beep");
				return;
			}
			itemList_.subItem(id);
			floor = map_.getFloor();
			if (floor == 6) {
				event_.setEventFlg(256, true);
			} else if (floor == 7) {
				event_.setEventFlg(257, true);
			} else if (floor == 8) {
				if (cx<15) {
					event_.setEventFlg(258, true);
				} else if (cx>15) {
					event_.setEventFlg(259, true);
				}
			}
			applet_.playSound("rope");
			event_.setEventMap(map_.getMapName(floor));
			break;
		case 0x0a: // 矢
			event_.setEvent(GameEvent.EVENT_ARROW);
			itemList_.subItem(id);
			applet_.playSound("arrow");
			break;
		}
	}

	// 首飾りを使用する
	public void usePendant(int floor, int cx, int cy, boolean showBlack)
	{
		// Ignored during an event or without item 0x0f. The target must be shown and hold nothing
		// or only the party.
		if (event_.isEvent()) return;
		if (!itemList_.hasItem(0x0f)) return;
		if (!showBlack || (map_.getObject(floor, cx, cy) != 0 &&
		 map_.getObject(floor, cx, cy) != PARTY_NO)) {
			applet_.playSound("beep");
		} else {
			for (int i=0; i<imageEffects_.length; i++) {
				imageEffects_[i] = null;
			}
			// Packs the target into the event number: cx 3, cy 5, floor 2 gives 0x42030502. The
			// fields stay apart only while each value is below 256.
			event_.setEvent((cx<<16)+(cy<<8)+floor + 0x42000000);
			applet_.requestFocus();
		}
	}

	// 鍵を使用してドアを開ける
	public boolean openDoor(int cellX, int cellY)
	{
		// floor/5 chooses the rule: floors 0-4 need item 0x0b, 5-9 need 0x0c, and 10-14 depend on
		// stage_. Floors from 15 up always open. Keys are never consumed, and the return value
		// says whether the door opened.
		int floor = map_.getFloor();
		int stage = floor/5;

		boolean flg = false;

		if (stage == 0) {
			if (itemList_.hasItem(0x0b)) {
				flg = true;
			}
		} else if (stage == 1) {
			if (itemList_.hasItem(0x0c)) {
				flg = true;
			}
		} else if (stage == 2) {
			if (this.stage_ == 0) {
				if (((cellX==11 && cellY==25 && itemList_.hasItem(0x08)) ||
				 (cellX!=11 && cellY!=25) && itemList_.hasItem(0x0d))) {
					flg = true;
				}
			} else if (this.stage_ == 2) {
				if ((floor!=14 && itemList_.hasItem(0x0d)) ||
				 (floor==14 && itemList_.getItemNum(0x05)==12)) {
					flg = true;
				}
			} else if (itemList_.hasItem(0x0d)) {
				flg = true;
			}
		} else {
			flg = true;
		}
		if (flg) {
			// The two special doors play "doon"; every other opened door plays "open_door".
			map_.changeObjectToFloor(cellX, cellY);
			if (stage==2 && this.stage_==0 && cellX==11 && cellY==25) {
				applet_.playSound("doon");
			} else if (stage==2 && this.stage_==2 && floor==14) {
				applet_.playSound("doon");
			} else {
				applet_.playSound("open_door");
			}
		}
		return flg;
	}

	private boolean _isKukuTreasurePoint()
	{
		int cx = party_.getCellX();
		int cy = party_.getCellY();
		int floor = map_.getFloor();
		int stage = 0;
		if (floor < 5) {
			int flg = event_.getEventFlg(262);
			if (flg == 0) return false;

			final int[][] treasureFloors = {{0,3,4,3}, {2,2,1,2}, {4,2,1,1}};
			// n is the row packed into the flag by initGameData. The column is
			// map_.getStage(floor), and the current floor must equal that table entry. Then the
			// party must stand on row n's fixed cell. For example, flag 10 gives n = 2, and in the
			// first range that cell is (9,36).
			int n = (flg-1)/4;

			stage = map_.getStage(floor);
			if (floor != treasureFloors[n][stage]) return false;
			if ((n==0 && cx== 36 && cy==18) ||
			 (n==1 && cx== 16 && cy==18) ||
			 (n==2 && cx== 9 && cy==36))
				return true;
		} else if (floor < 10) {
			int flg = event_.getEventFlg(263);
			if (flg == 0) return false;

			final int[][] treasureFloors = {{5,8,5,8}, {6,5,9,7}, {5,6,9,5}};
			int n = (flg-1)/4;

			stage = map_.getStage(floor);
			if (floor != treasureFloors[n][stage]) return false;
			if ((n==0 && cx==15 && cy==15) ||
			 (n==1 && cx==15 && cy==36) ||
			 (n==2 && cx==15 && cy==32))
				return true;
		} else {
			int flg = event_.getEventFlg(264);
			if (flg == 0) return false;

			final int[][] treasureFloors = {{10,10,10,14}, {14,10,14,12}, {10,12,13,10}};
			int n = (flg-1)/4;

			stage = map_.getStage(floor);
			if (floor != treasureFloors[n][stage]) return false;
			if ((n==0 && cx== 8 && cy==18) ||
			 (n==1 && cx==20 && cy==18) ||
			 (n==2 && cx== 8 && cy==25))
				return true;
		}
		return false;
	}

	public void save()
	{
		// A save request made during an event is ignored.
		if (event_ != null && !event_.isEvent()) {
			event_.setEvent(GameEvent.EVENT_SAVE);
		}
	}

	public void reset()
	{
		// Images are released first. The applet and the game reinitialise only once an applet is
		// attached.
		flushImages();
		if (applet_ != null) {
			applet_.initialize();
			initialize();
		}
	}

	// キーを押した時
	public void decideKeyPressed()
	{
		if (event_.isEvent()) {
			event_.decideKeyPressed();
		} else {
			talkToCharacter();
		}
	}

	public void cancelKeyPressed()
	{
		if (event_.isEvent()) {
			event_.cancelKeyPressed();
		}
	}

	public void dirKeyPressed(int direction, boolean isPressed)
	{
		// The event sees only presses, but party_.setDir receives both presses and releases even
		// while an event runs.
		if (event_.isEvent()) {
			if (isPressed) {
				event_.dirKeyPressed(direction);
			}
		}
		party_.setDir(direction, isPressed);
	}

	public void otherKeyPressed(int keyCode)
	{
		if (KeyEvent.VK_0 <= keyCode &&
		 keyCode <= KeyEvent.VK_9) {
			// Keys 1-9 use items 1-9, and key 0 uses item 0x0a.
			useItem(keyCode==KeyEvent.VK_0? 0x0a: keyCode-KeyEvent.VK_0);
		}
	}

	public GameEvent getEvent()
	{
		return event_;
	}

	public boolean isEvent()
	{
		return event_.isEvent();
	}

	public void setupMap(final int fixNumber)
	{
		for (int i=0; i<imageEffects_.length; i++) {
			imageEffects_[i] = null;
		}
		// Clears effects, loads the map and places its objects, then takes digit floor/5 of flag 3
		// as stage_. For example, 2210 on floor 10 is divided by 10 twice to give 22, and 22 % 10
		// = 2.
		map_.setMapData(fixNumber);
		int floor = map_.getFloor();
		map_.setObjectData(floor, characters_);
		event_.setEventMap(map_.getMapName(floor));
		miniMap_.renewAll(floor);
		stage_ = event_.getEventFlg(3);
		for (int i=0; i<floor/5; i++) stage_ /= 10;
		stage_ %= 10;
	}

	public GameCharacter getCharacter(int no, final int x, final int y)
	{
		try {
			int kindMask = GameMap.CHARACTER_MASK;
			String file_name;
			String kind;
			// Item numbers are read from the item file. Other numbers use the character file, and
			// numbers marked not-initialised are first resolved and written into the object map.
			if ((no&ITEM_MASK) != 0) {
				file_name = ITEM_FILE;
				kind = "Item";
				no &= ~ITEM_MASK;
				kindMask |= ITEM_MASK;
			} else {
				file_name = CHARACTER_FILE;
				kind = "People";
				if ((no&NOT_INITIALIZED_MASK) != 0) {
					no &= ~NOT_INITIALIZED_MASK;
					if (0x06<=no && no<=0x12) {
						// Numbers 0x06 to 0x12 are replaced by flag 387+(no-6); 0x08, for example,
						// reads flag 389.
						no = event_.getEventFlg(387+(no-0x06));
					}
					map_.setObject(kindMask|no, x, y);
				}
			}
			String[] s = Useful.getResourceStrs(getClass().getClassLoader(),
			 file_name);
			// Lines are: hex id, image name, two image numbers, three ints, a direction-changeable
			// flag (0 for false), and two more ints. Blank and # lines are skipped, and a null ends
			// the list.
			for (int i=0; i<s.length; i++) {
				// A null entry ends the scan. Empty lines and lines starting with '#' are skipped,
				// and the first hex id equal to no wins.
				if (s[i] == null) break;
				if (s[i].length()==0 || s[i].charAt(0)=='#') continue;
				StringTokenizer st = new StringTokenizer(s[i]);
				int n = Integer.parseInt(st.nextToken(), 16);
				if (no == n) {
					String imageName = st.nextToken();
					int imageX = Integer.parseInt(st.nextToken());
					int imageY = Integer.parseInt(st.nextToken());
					int moveSpeed = Integer.parseInt(st.nextToken());
					int imageChangeSpeed = Integer.parseInt(st.nextToken());
					int moveType = Integer.parseInt(st.nextToken());

					boolean isDirChangeable = !st.nextToken().equals("0");
					int dir = Integer.parseInt(st.nextToken());
					int waitTime = Integer.parseInt(st.nextToken());
					GameCharacter chara = new GameCharacter(
					 kindMask|n, moveSpeed, imageChangeSpeed, moveType, isDirChangeable, dir, waitTime, isHighSpecMode_);
					// Places the character at the pixel centre of cell (x,y).
					chara.setXY(x*CELL_W+CELL_W/2, y*CELL_H+CELL_H/2);
					chara.setImageForMap(imageName, imageX, imageY, applet_);
					return chara;
				}
			}
			// When no line matches, a warning is logged and null is returned. Any parse or read
			// exception logs, shows a dialog and exits the process.
			LOGGER.logp(Level.WARNING, "GameMaster", "getCharacter()",
			 kind+" "+Integer.toHexString(no)+" is not found.");
		} catch (final Exception _e) {
			LOGGER.logp(Level.SEVERE, "GameMaster", "getCharacter()",
			 _e.getMessage());
			applet_.showErrorDialog("指定されたキャラクタデータが見つかりません",
			 "エラー");
			System.exit(1);
		}
		return null;
	}

	public void setEyeXY(final int x, final int y)
	{
		final int map_w = map_.getMapW();
		final int map_h = map_.getMapH();
		// Keeps the eye 272 pixels from the left and right map edges and 224 from the top and
		// bottom. On a 1000-wide map, x = 100 gives 272 and x = 900 gives 728.
		if (x < 272) {
			eyeX_ = 272;
		} else if (x > map_w-272) {
			eyeX_ = map_w-272;
		} else {
			eyeX_ = x;
		}
		if (y < 224) {
			eyeY_ = 224;
		} else if (y > map_h-224) {
			eyeY_ = map_h-224;
		} else {
			eyeY_ = y;
		}
	}

	public int getEyeX()
	{
		return eyeX_;
	}

	public int getEyeY()
	{
		return eyeY_;
	}

	public void setTalkSpeed(int speed)
	{
		event_.setTalkSpeed(speed);
	}

	public void setWalkSpeedNumber(int number)
	{
		party_.setWalkSpeedNumber(number, isHighSpecMode_);
	}

	public int getWalkSpeedNumber()
	{
		return party_.getWalkSpeedNumber(isHighSpecMode_);
	}

	public boolean canShowParty()
	{
		return canShowParty_;
	}

	public void setShowParty(boolean bool)
	{
		// Ignored during events. The party mark is added or removed only when an object map
		// exists.
		if (event_.isEvent()) return;
		canShowParty_ = bool;
		if (bool) {
			// マップデータがあるなら表示する
			if (map_.objectMapExists()) {
				party_.markPartyLocation(map_);
			}
		} else {
			// マップデータがあるならパーティーの印を消す
			if (map_.objectMapExists()) {
				party_.removePartyMark(map_);
			}
		}
	}

	public boolean getShowFloor()
	{
		return showFloor_;
	}

	public void setShowFloor(boolean bool)
	{
		// The flag also gates _drawFloor, which paintMapAndCharacters calls only outside events.
		showFloor_ = bool;
		applet_.enableStatusBar(bool);
	}

	public boolean getShowMiniMap()
	{
		return showMiniMap_;
	}

	public void setShowMiniMap(boolean bool)
	{
		showMiniMap_ = bool;
		miniMap_.setVisible(bool);
		applet_.requestFocus();
	}

	public Point getMiniMapLocation()
	{
		return miniMap_.getLocation();
	}

	public void setMiniMapLocation(Point point)
	{
		if (miniMap_ != null) {
			miniMap_.setLocation(point);
		}
	}

	public boolean getShowItemList()
	{
		return showItemList_;
	}

	public void setShowItemList(boolean bool)
	{
		showItemList_ = bool;
		itemList_.setVisible(bool);
		applet_.requestFocus();
	}

	public Point getItemListLocation()
	{
		return itemList_.getLocation();
	}

	public void setItemListLocation(Point point)
	{
		if (itemList_ != null) {
			itemList_.setLocation(point);
		}
	}

	public void setSleepTime(double min)
	{
		timeManager_.setIncrementTime(min);
	}

	public boolean getShowTimer()
	{
		return timeManager_.getShowTimer();
	}

	public void setShowTimer(boolean bool)
	{
		timeManager_.setShowTimer(bool);
	}

	// 明かりが無効かどうか
	public boolean isLightInvalid()
	{
		// Flag 260 is toggled by item 0x06. When this returns true, paintMapAndCharacters skips
		// the map, cover and light and uses a draw distance of 1.
		if (stage_==1 && map_.getFloor()==14) {
			// このフロアではフラグの意味が逆になる
			return !event_.isEventFlgOn(260);
		}
		return event_.isEventFlgOn(260);
	}

	public int getScore()
	{
		int score = 0;
		final int[] no ={0x02, 0x10, 0x11, 0x12, 0x13, 0x14, 0x15,
		                 0x16, 0x17, 0x18};                  // ククの宝
		final int[] point ={5000, 100, 400, 800, 1200, 1500, 20000,
		                    15000, 15000, 15000};
		// Each held count is multiplied by its points: two of 0x10 and one of 0x16 give 200 +
		// 15000 = 15200. Each of the 16 ids from 107 to 122 then adds 5000 per item.
		for (int i=0; i<no.length; i++) {
			int j = itemList_.getItemNum(no[i]);
			if (j > 0) {
				score += j*point[i];
			}
		}
		for (int i=0; i<16; i++) {
			int j = itemList_.getItemNum(107+i);
			if (j > 0) {
				score += j*5000;
			}
		}
		return score;
	}

	public void setScoreServer(String serverURL)
	{
		scoreServer_ = serverURL;
	}

	public String getScoreServer()
	{
		return scoreServer_;
	}

	// セーブデータを取得する
	public SaveData getSaveData(int no)
	{
		// Each subsystem writes its own part; loadSaveData reads them back in a different order,
		// so each part must be independent of the others.
		SaveData save = new SaveData();
		save.setDate(new SimpleDateFormat("yyyy/MM/dd HH:mm")
		 .format(new Date()));
		save.setNo(no);

		party_.save(save);
		itemList_.save(save);
		event_.save(save);
		timeManager_.save(save);
		map_.save(save);

		return save;
	}

	public boolean isCharacterMoveUp(int x, int y)
	{
		GameCharacter character = characters_.getCharacterOnCell(x, y);
		if (character == null) return false;
		// Returns false when the cell is empty, and true only for a negative y speed.
		return (character.getSpeedY()<0);
	}

	public void setHighSpecMode(boolean highSpecMode)
	{
		isHighSpecMode_ = highSpecMode;
		// The event keeps its own copy of the mode; other objects receive it as an argument on
		// each call.
		event_.setHighSpecMode(highSpecMode);
	}

	// 描画
	public void paint(Graphics g)
	{
		// During an event the map is drawn first unless the event paints alone, and then the event
		// draws over it.
		if (event_.isEvent()) {
			// イベントだけ描画してよいか調べる
			if (!event_.canPaintEventOnly()) {
				paintMapAndCharacters(g);
			}

			// イベント画像を描画
			event_.paint(g);
		} else {
			// ゲームの途中ならマップとキャラクターを描画
			if (isGameStarted_) {
				paintMapAndCharacters(g);
			}
		}
	}

	// マップとキャラクターを描画
	public void paintMapAndCharacters(Graphics g)
	{
		// The screen is cleared first. Flag 265, set at the start of a new game, leaves it black.
		g.setColor(Color.black);
		g.fillRect(0, 0, SCR_W, SCR_H);
		if (event_.isEventFlgOn(265)) return;
		boolean draw_map = true;
		if (stage_ == 2 && map_.getFloor() == 7) {
			draw_map = false;
		}
		characters_.calcDrawXY(eyeX_, eyeY_);
		int lxc = party_.getDrawX();
		int lyc = party_.getDrawY();
		int cx = party_.getX();
		int cy = party_.getY();
		int distance = 1;
		// The draw distance is the light's radius length plus 1 when the light is valid, and 1
		// otherwise. It limits both characters_.paint and map_.paintCover.
		if (light_ != null && !isLightInvalid()) distance = light_.getRadiusLength()+1;
		if (draw_map) {
			if (light_ != null) {
				light_.setClip(g, lxc, lyc);
			}
			if (!isLightInvalid()) map_.paint(g, eyeX_, eyeY_);
		}
		if (map_.getMapName(map_.getFloor()).equals("39")) {
			// このマップでは自分のキャラクターだけ描画する
			characters_.paintMine(g);
		} else {
			characters_.paint(g, cx, cy, distance);
		}
		if (draw_map) {
			if (!isLightInvalid()) map_.paintCover(g, cx, cy, distance);
			for (int i=0; i<imageEffects_.length; i++) {
				if (imageEffects_[i] != null) {
					imageEffects_[i].paint(g, party_);
				}
			}
			if (light_ != null && !isLightInvalid()) light_.paint(g, lxc, lyc);
			// The clip set by the light is cleared only in the branch that set it.
			g.setClip(null);
		}

		if (!event_.isEvent()) {
			timeManager_.paint(g);
			if (showFloor_) {
				_drawFloor(g);
			}
		}
	}

	private void _drawFloor(Graphics g)
	{
		// Shows the floor 1-based and padded with a space, and the cell zero-padded: floor 4 at
		// cell (7,12) gives " 5F  07-12".
		String floor = StringFuncs.getFilledString(
		 map_.getFloor()+1, 2, ' ');
		String cellX = StringFuncs.getFilledString(party_.getCellX(), 2, '0');
		String cellY = StringFuncs.getFilledString(party_.getCellY(), 2, '0');
		applet_.setStatusBarText(floor+"F  "+cellX+"-"+cellY);
	}

	public void exit()
	{
		flushImages();
		// Also releases the item list's images and those reached through a fresh TalkEvent.
		itemList_.flushImages();
		(new TalkEvent()).flushImages();
	}

	public void flushImages()
	{
		// Each null check lets this run before all objects exist, as in reset.
		if (characters_ != null) characters_.flushImages();
		if (event_ != null) event_.flushImages();
		if (timeManager_ != null) timeManager_.flushImages();
		if (map_ != null) map_.flushImages();
		if (light_ != null) light_.flushImages();
		if (miniMap_ != null) miniMap_.flushImages();
	}
}
