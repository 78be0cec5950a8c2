/*
 * Turns integer event codes into game actions. Mask bits in the code's high bits pick the kind of
 * event: map change, talk or switch, fixed screens, or other. Events that last several frames are
 * built as EventBase objects, given the shared collaborators, initialized and pushed onto a
 * fixed-size stack. Only the top event receives run, key input and paint, and it is popped once
 * isEnd reports true. Instant events such as switches, panel counters, item pickups, NPC removal
 * and warps change state directly and push nothing. A per-map grid eventMap_, built by
 * setEventMap, maps cells to codes; the char flag array eventFlg_ gates that grid and also stores
 * switch states and puzzle layout, and it goes to and from SaveData.
 */
package maze2.event;

import java.awt.Graphics;
import java.util.Calendar;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.Characters;
import maze2.GameApplet;
import maze2.GameMap;
import maze2.GameMaster;
import maze2.GameVariables;
import maze2.ItemList;
import maze2.Light;
import maze2.MiniMap;
import maze2.Party;
import maze2.SaveData;

import useful.Useful;

/**
 * イベント処理本体
 */
final public class GameEvent implements GameVariables {

  /** その他イベントのbit判定用マスク */
  public static final int OTHER_EVENT_MASK     = 0x10000000;
  /** 会話イベントのbit判定用マスク */
  public static final int TALK_EVENT_MASK      = 0x20000000;
  /** マップチェンジイベントのbit判定用マスク */
  public static final int MAP_CHANGE_EVENT_MASK= 0x40000000;
  /** 戦闘イベントのbit判定用マスク */
  public static final int FIGHT_EVENT_MASK     = 0x80000000;
  /** デモイベントのbit判定用マスク */
  public static final int DEMO_EVENT_MASK      = 0x01000000;
  /** パネルイベントのbit判定用マスク */
  public static final int PANEL_EVENT_MASK     = 0x02000000;
  /** パネル文字イベントのbit判定用マスク */
  public static final int PANEL_ALPHA_MASK     = 0x04000000;
  /** パネル判定イベントの判定用マスク */
  public static final int PANEL_JUDGE_EVENT_MASK = 0x00010000;
  /** アイテムを得るイベントの判定用マスク */
  public static final int ITEM_GET_EVENT_MASK    = 0x00020000;
  /** シーンからNPCを消去するイベントの判定用マスク */
  public static final int PEOPLE_REMOVE_EVENT_MASK = 0x00040000;
  /** NPCがアイテムを与えるイベントの判定用マスク */
  public static final int GIVE_ITEM_EVENT_MASK = 0x00080000;

  /** イベント:オープニング画面 */
  public static final int EVENT_OPENING1 = 0x01000001;
  /** イベント:オープニング画面2 */
  public static final int EVENT_OPENING2 = 0x01000002;
  /** イベント:ゲームオーバー画面 */
  public static final int EVENT_GAMEOVER = 0x01000003;
  /** イベント:エンディング画面 */
  public static final int EVENT_ENDING   = 0x01000004;
  /** イベント:スコア登録画面 */
  public static final int EVENT_SCORE_REGIST = 0x01000005;
  /** イベント:ステージ開始 */
  public static final int EVENT_STAGE_START  = 0x01000006;
  /** イベント:ステージ終了 */
  public static final int EVENT_STAGE_END    = 0x01000007;
  /** イベント:ステータス画面1 */
  public static final int EVENT_STATUS1 = 0x01000008;
  /** イベント:ステータス画面2 */
  public static final int EVENT_STATUS2 = 0x01000009;
  /** イベント:セーブ画面 */
  public static final int EVENT_SAVE    = 0x0100000a;

  /** イベント:矢 */
  public static final int EVENT_ARROW  = 0x10000001;
  /** イベント:回路 */
  public static final int EVENT_KAIRO  = 0x10000002;
  /** イベント:ランダムに戻される */
  public static final int EVENT_RETURN = 0x10000003;
  /** イベント:たまに乗っ取られる入り口 */
  public static final int EVENT_ROAD   = 0x10000004;
  /** イベント:たまに乗っ取られる入り口（停止）*/
  public static final int EVENT_ROAD_STOP    = 0x10000005;
  /** イベント:クックのアイテム入手  */
  public static final int EVENT_KUKU_ITEM_GET= 0x10000006;

  /** スイッチの状態を保持するフラグの開始番号 */
  public static final int SWITCH_EVENT_BASE = 16;

  /**
   * Size of eventFlg_. Flag numbers index it directly, so any flag number of 500 or more throws
   * ArrayIndexOutOfBoundsException in getEventFlg or setEventFlg, and load copies exactly this
   * many entries.
   */
  private final int EVENT_FLG_MAX  = 500;
  /**
   * Maximum number of nested events. A push past this count is logged and the event is dropped
   * without ever running.
   */
  private final int EVENT_STACK_MAX= 30;
  /** イベントスタックはここに積まれる  */
  private EventBase[] eventStack_;
  /** スタック数*/
  private int         eventNum_;
  /** 現在の地形のイベント配置 */
  private int[][]     eventMap_;
  /** イベント発生に必要なフラグと状態を保持 */
  private char[]      eventFlg_;
  /** 他オブジェクトへのアクセサ */
  private Party       party_;
  /**
   * Collaborators are supplied only through the setters below. They must be set before
   * setEventMap, setEvent or the party helpers run, because those dereference them without checks.
   */
  private Characters  characters_;
  private GameMaster  game_;
  private GameApplet  applet_;
  private GameMap     map_;
  private Light       light_;
  private MiniMap     miniMap_;
  private ItemList    itemList_;
  /** パネルに関わるイベントに必要なフラグ */
  private int         panelCount_;
  /**
   * Letters from PANEL_ALPHA cells, in the order they were stepped on. _panelStringTest compares
   * against them, and a non-judge panel event with count 1 replaces the buffer with an empty one.
   */
  private StringBuffer panelChars_;
  /** スイッチイベントに再入された場合のフラグ */
  private boolean     isInSwitchEvent_;
  /**
   * Copied into every event built by setEvent, before that event's initialize call.
   */
  private boolean     isHighSpecMode_;

  /**
   * Only allocates storage; flag values are set by initialize and collaborators by the setters.
   */
  public GameEvent (GameMaster game) {
    game_       = game;
    eventFlg_   = new char[EVENT_FLG_MAX];
    eventStack_ = new EventBase[EVENT_STACK_MAX];
    panelChars_ = new StringBuffer();
  }

  /** 初期化 */
  public void initialize () {
    // スタックに残ったイベントの後始末
    for (int i = 0; i < eventNum_; ++i) {
      // Each leftover event releases its images before its slot is cleared.
      eventStack_[i].flushImages();
      eventStack_[i] = null;
    }
    eventNum_        = 0;
    isInSwitchEvent_ = false;

    // フラグリセット
    for (int i = 0; i < EVENT_FLG_MAX; ++i) eventFlg_[i] = 0;

    eventFlg_[105] = 1;

    // フラグ設定: スイッチ93〜95で入れ替わる値
    eventFlg_[109] = 11;
    eventFlg_[110] = 12;
    eventFlg_[111] = 13;

    // フラグ設定: １５パズルの空き位置
    eventFlg_[155] = 8;

    // フラグ設定: １５パズルの各ブロックの配置
    for (int i = 0; i < 9; ++i) {
      // The puzzle starts solved: slot i holds block i. Flag 155 = 8 marks the empty slot as the
      // last of the 3x3 grid, which is row 2, column 2.
      eventFlg_[156 + i] = (char)i;
    }

    // フラグ設定: ランダム値の設定
    for (int i = 0; i < 13; ++i) {
      // Entry i lies in [6+3i, 8+3i]; for example, i = 2 gives 12, 13 or 14. The copy at 0x190 + i
      // is written before the shuffles below, so it keeps this unshuffled order.
      eventFlg_[0x183 + i] =
          (char)(6 + i * 3 + Math.abs(RANDOM.nextInt()) % 3);
      // 同じ値を0x190以降にも複製
      eventFlg_[0x190 + i] = eventFlg_[0x183 + i];
    }
    // 区間ごとに並べ替える
    Useful.shuffle(eventFlg_, 0x183, 6, RANDOM);
    // The three calls start at 0x183, 0x189 and 0x18d with counts 6, 4 and 3, which together span
    // the 13 values written above.
    Useful.shuffle(eventFlg_, 0x189, 4, RANDOM);
    Useful.shuffle(eventFlg_, 0x18d, 3, RANDOM);
  }

  public void setApplet(GameApplet applet) { applet_ = applet;}
  public void setParty(Party party) { party_ = party;}
  public void setMap(GameMap map) { map_ = map;}
  public void setCharacters(Characters ch) { characters_ = ch; }
  public void setLight(Light light) { light_ = light; }
  public void setMiniMap(MiniMap miniMap) { miniMap_ = miniMap; }
  public void setItemList(ItemList itemList) { itemList_ = itemList; }

  /**
   * スタックの上のイベントを実行
   */
  public void eventRun () {
    // Each call either removes a finished top event or runs it, never both. The event beneath
    // therefore resumes on the following call.
    if (eventNum_ > 0) {
      // イベントが終了していれば取り除く
      if (eventStack_[eventNum_-1].isEnd()) {
        // イベント終了
        endPresentEvent();
      }
      else {
        // イベント処理
        eventStack_[eventNum_-1].run();
      }
    }
  }

  /**
   * On a full stack the event is discarded, even though setEvent has already initialized it.
   */
  private void _pushEventStack(EventBase event) {
    if (eventNum_ == EVENT_STACK_MAX) {
      LOGGER.logp(Level.WARNING, "GameEvent", "_pushEventStack",
                  "Stack over flow");
      return;
    }
    eventStack_[eventNum_++] = event;
  }

  /**
   * Returns null when empty. endPresentEvent checks eventNum_ first, so its pop always has an
   * event.
   */
  private EventBase _popEventStack() {
    if (eventNum_ == 0) {
      LOGGER.logp(Level.WARNING, "GameEvent", "_pushEventStack",
                  "Stack is empty");
      return null;
    }
    // The top slot is cleared as it is popped, so the array holds only the running events.
    EventBase event = eventStack_[--eventNum_];
    eventStack_[eventNum_] = null;
    return event;
  }

  /**
   * ファイルから現在のマップのイベントを読む
   * @param mapName イベントの名前
   */
  public void setEventMap(String mapName) {
    // 現在のMapサイズによってイベントMapを確保・クリア
    eventMap_ = new int[map_.getMapCellW()][map_.getMapCellH()];
    // イベントMapファイルをロード
    String path = EVENT_DIR + mapName + ".jobj";
    // Any failure while reading or parsing is caught and logged: a missing resource, a short line,
    // a bad number or an out-of-range cell. eventMap_ then keeps whatever cells were filled before
    // the failure.
    try {

      String[] lines = Useful.getResourceStrs
                       (getClass().getClassLoader(), path);
      // イベントMapを構築
      for (int i = 0; i < lines.length; ++i) {
        if (lines[i].length() == 0 || lines[i].charAt(0) == '#')   continue;

        StringTokenizer st = new StringTokenizer(lines[i]);
        // Line format: event code in hex, cell x and y in decimal, then on-flag and off-flag
        // numbers in hex. For example, "20000001 5 9 1a 0" puts talk code 0x20000001 at (5,9) only
        // while flag 0x1a is nonzero.
        int eventNo     = Integer.parseInt(st.nextToken(), 16);
        int eventX      = Integer.parseInt(st.nextToken());
        int eventY      = Integer.parseInt(st.nextToken());
        int flgOn       = Integer.parseInt(st.nextToken(), 16);
        int flgOff      = Integer.parseInt(st.nextToken(), 16);
        // A flag number of 0 means no condition. A cell is placed only when its on-flag is set and
        // its off-flag is clear, and a later line for the same cell overwrites an earlier one.
        if (flgOn == 0 || eventFlg_[flgOn] != 0) {
          if (flgOff == 0 ||eventFlg_[flgOff] == 0)
            eventMap_[eventX][eventY]= eventNo;
        }
      }

      int floor = map_.getFloor();
      int stage = map_.getStage(floor);
      // On floor 11 of stage 3, the 10x5 block of cells starting at (15,28), except (15,30),
      // becomes letter cells. The floor tile picks the letter: 0x16→'A', 0x17→'B', 0x1c→'G',
      // 0x1f→'M', 0x20→'R', 0x21→'V', 0x22→'W'.
      if (stage == 3 && floor == 11) {
        // 床の種類に応じたパネル文字イベントを設定
        int map[][][] = map_.getMapData(11);
        for (int dx = 0; dx < 10; ++dx) {
          for (int dy = 0; dy < 5; ++dy) {
            if (dx == 0 && dy == 2) continue;
            switch(map[15+dx][28+dy][0]) {
              case 0x16: eventMap_[15+dx][28+dy] = 0x41; break;
              case 0x17: eventMap_[15+dx][28+dy] = 0x42; break;
              case 0x1c: eventMap_[15+dx][28+dy] = 0x47; break;
              case 0x1f: eventMap_[15+dx][28+dy] = 0x4d; break;
              case 0x20: eventMap_[15+dx][28+dy] = 0x52; break;
              case 0x21: eventMap_[15+dx][28+dy] = 0x56; break;
              case 0x22: eventMap_[15+dx][28+dy] = 0x57; break;
            }
            // Adding the two masks makes the cell an other-event with the PANEL_ALPHA bit set.
            // setEvent then appends its low byte, the letter, to panelChars_.
            eventMap_[15+dx][28+dy] += OTHER_EVENT_MASK
            | PANEL_ALPHA_MASK;
          }
        }
      }
      // スイッチの状態に応じて回転した状態に復元させておく
      if (stage == 1 && (floor == 11 || floor == 13)) {
        // Switch 0x39 (floor 11) or 0x3a (floor 13) holds 0 to 3, because setEvent increments it
        // modulo 4. The freshly loaded grid gets that many quarter turns, so a state of 3 means
        // three rotations.
        for (int i = eventFlg_[SWITCH_EVENT_BASE + (floor == 11 ? 0x39 : 0x3a)]; i > 0; --i) {
          _rotateEventMap90();
        }
      }
      // 『15パズル』
      if ( stage == 3 && floor == 13 ){
        // Rearranges the nine puzzle blocks to match flags 156 to 164.
        _swap15Puzzle();
      }
    }
    catch (Exception e) {
      LOGGER.logp(Level.WARNING, "GameEvent", "setEventMap()",
                  path, e);
    }
  }

  /**
   * new[ix][iy] = old[iy][N-1-ix], with N = CELL_NUM, so old cell (x,y) ends up at (N-1-y, x); for
   * example, (0,0) moves to (N-1,0). The grid must be at least N by N.
   */
  private void _rotateEventMap90() {
    int[][] tempMap = new int[GameMap.CELL_NUM][GameMap.CELL_NUM];
    for (int ix = GameMap.CELL_NUM - 1; ix >= 0; --ix) {
      for (int iy = GameMap.CELL_NUM - 1; iy >= 0; --iy) {
        tempMap[ix][iy] = eventMap_[iy][GameMap.CELL_NUM-ix-1];
      }
    }
    eventMap_ = tempMap;
  }
  /**
   * 指定した場所にイベントが発生するかを判定
   * @param x int X座標
   * @param y int Y座標
   * @return boolean イベントがあればtrue
   */
  public boolean isEventCell(int x, int y) {
    // デモ指定のマップチェンジイベントは0xff00部分が無ければ対象外
    return (eventMap_                   != null
                  && eventMap_[x][y] > 0
                  && ((eventMap_[x][y] & DEMO_EVENT_MASK) == 0
                      || (eventMap_[x][y] & MAP_CHANGE_EVENT_MASK) == 0
                      || (eventMap_[x][y] & 0x0000ff00) != 0));
  }

  /**
   * イベントフラグが有効かどうか判定
   * @param flgNo int フラグ番号 (定数値)
   * @return boolean フラグが有効ならtrue
   */
  public boolean isEventFlgOn(int flgNo) {
    // Numeric flags, such as counters and puzzle slots, also read as on whenever they are nonzero.
    return eventFlg_[flgNo] != 0;
  }

  public int getEventFlg(int flgNo) {
    return eventFlg_[flgNo];
  }


  /**
   * イベントフラグの再設定
   * @param flgNo int フラグ番号(定数値)
   * @param flg boolean 再設定する値
   */
  public void setEventFlg(int flgNo, boolean flg) {
    eventFlg_[flgNo] = (char)(flg ? 1 : 0);
  }

  /**
   * フラグの状態を数値で指定
   */
  public void setEventFlg(int flgNo, int val) {
    // The value is cut to 16 bits by the char cast, so -1 is stored and read back as 65535.
    eventFlg_[flgNo] = (char)val;
  }

  public int getEventNum(int x, int y) {
    return eventMap_[x][y];
  }

  /**
   * 指定した場所のイベントを発生させる (引数はマップのマス位置)
   */
  public void setEvent(int x, int y) {
    // Passes the cell's code as it stands. A zero cell matches no branch, and setEvent only logs a
    // warning.
    setEvent(eventMap_[x][y], x, y);
  }

  /**
   * 指定したイベント番号のイベントを発生させる
   * 座標は-1を渡して使わないことを伝える
   */
  public void setEvent(int no) {
    // Only switch 0x8b and EVENT_KAIRO read the coordinates.
    setEvent(no, -1, -1);
  }

  /**
   * 指定したイベント番号のイベントを発生させる
   * @param no int 当該イベント番号
   * @param x int X座標（マス）
   * @param y int Y座標（マス）
   */
  public void setEvent(int no, int x, int y) {
    // Tests run in order: map change first, then talk or switch, then exact screen codes, then
    // other events. A code that reaches none of the constructors leaves event null and is only
    // logged.
    EventBase event = null;
    if      ((no & MAP_CHANGE_EVENT_MASK) != 0) {
      // 階段イベント
      if      ((no & PANEL_EVENT_MASK) != 0) {
        // A panel map change plays "pendant" and a non-demo one plays "kaidann"; a demo change
        // without the panel bit plays no sound.
        applet_.playSound("pendant");
      }
      else if ((no & DEMO_EVENT_MASK) == 0) {
        applet_.playSound("kaidann");
      }
      event = new MapChangeEvent(no, this, applet_);
      event.setMap(map_);
      event.setGame(game_);
      event.setCharacters(characters_);
      event.setParty(party_);
      event.setMiniMap(miniMap_);
    }
    else if ((no & TALK_EVENT_MASK)      != 0) {
      // スイッチイベント（0x38, 0x50, 0x5cは会話として扱う）
      if ((no & GameMap.SWITCH_MASK) != 0 &&
          (no & 0xff) != 0x38 &&
          (no & 0xff) != 0x50 &&
          (no&0xff) != 0x5c) {
        // 処理中に再入されないようにする
        if (isInSwitchEvent_) { return; }
        // Every return path from this block clears the flag, so a switch call arriving during this
        // processing is ignored.
        isInSwitchEvent_ = true;

        int sw       = no & 0xffff;       // 状態変更対象のフラグ
        // The switch state lives at SWITCH_EVENT_BASE + sw. For example, sw 0x39 uses flag 16 + 57
        // = 73, and sw 0x8b uses flag 155, the puzzle's empty slot.
        int swState  = getEventFlg(SWITCH_EVENT_BASE + sw);      // 対象の状態
        int floor    = map_.getFloor();
        int newState = swState;
        if (sw == 0x008b) {
          // 巨大１５パズル
          _puzzle15(swState % 3, swState / 3, x / 12, y/ 12);
          isInSwitchEvent_ = false;
          return;
        }
        // スイッチをOn,Offに
        if ((sw == 0x0039) || (sw == 0x003a)) {
          // Cycles 0→1→2→3→0; setEventMap replays this count as quarter turns.
          newState = (swState + 1) % 4;
        }
        else if (sw == 0x005d) {
          // The own flags of 0x5d, 0x5e and 0x5f are 109, 110 and 111, so these switches swap
          // 109↔110, 110↔111 and 111↔109. From the initial 11, 12, 13, pressing 0x5d leaves 109 =
          // 12 and 110 = 11.
          newState = getEventFlg(110);
          setEventFlg(110, swState);
        }
        else if (sw == 0x005e) {
          newState = getEventFlg(111);
          setEventFlg(111, swState);
        }
        else if (sw == 0x005f) {
          newState = getEventFlg(109);
          setEventFlg(109, swState);
        }
        else {
          // Any nonzero state becomes 0, and 0 becomes 1.
          newState = swState == 0 ? 1 : 0;
        }
        setEventFlg(SWITCH_EVENT_BASE + sw, newState);
        // 全マップからそのスイッチに対応する仕掛けを切り替える
        map_.toggleSwitch(sw);

        // On stage 2, floors 10↔11 and 13↔14 refresh their partner's minimap. Every other floor
        // refreshes its own.
        if (map_.getStage(floor) == 2) {
          // Stage2では対になるフロアのミニマップを更新する
          if      (floor == 10) floor = 11;
          else if (floor == 11) floor = 10;
          else if (floor == 13) floor = 14;
          else if (floor == 14) floor = 13;
          miniMap_.updateAll(floor);
        }

        // 81〜91のスイッチは同時に一つしか有効にしない
        if ( 81 <= sw && sw <= 91 ) {
          // Any other switch from 81 to 91 that is on is turned off, and its map toggle is undone,
          // so at most one switch in the range stays on.
          for (int temp = 81; temp <= 91; ++temp) {
            if ( temp != sw && isEventFlgOn(SWITCH_EVENT_BASE + temp) ) {
              // 違うスイッチが入っていたら無効にしておく
              setEventFlg(SWITCH_EVENT_BASE + temp, false);
              map_.toggleSwitch(temp);
            }
          }
        }

        // 音を鳴らしてやる
        if (sw == 0x0039 || sw == 0x003a || (0x005d <= sw && sw <= 0x005f) ) {
          applet_.setScreenShake(true);
          applet_.playSound("doon");
        }
        else if (100 <= sw && sw <= 106) {
        applet_.playSound("doon");
        }
        else if ( !(96 <= sw && sw <= 99) ) {
          applet_.playSound("switch");
        }
        isInSwitchEvent_ = false;
        return;
      }
      // A talk event starts with the talk speed current at creation; later changes reach it
      // through setTalkSpeed.
      event = new TalkEvent(no, this, applet_, applet_.getTalkSpeed());
      event.setGame(game_);
      event.setParty(party_);
    }
    else if (no == EVENT_OPENING1) {
      event = new OpeningEvent(this, applet_);
      event.setGame(game_);
    }
    else if (no == EVENT_GAMEOVER) {
      event = new GameoverEvent(this, applet_);
      event.setGame(game_);
    }
    else if (no == EVENT_SAVE) {
      event = new SaveEvent(this, applet_);
      event.setGame(game_);
    }
    else if (no == EVENT_ENDING) {
      event = new EndingEvent(this, applet_);
      event.setGame(game_);
      event.setItemList(itemList_);
    }
    else if ((no & OTHER_EVENT_MASK) != 0) {
      // This letter test comes before the panel test, so a letter cell never counts or judges.
      if ((no & PANEL_ALPHA_MASK) != 0) {
        // 文字を渡して終わり
        panelChars_.append((char)(no & 0xff));
        return;
      }
      if ((no & PANEL_EVENT_MASK) != 0) {
        // パネルイベント
        int count = no & 0xff;  // 比較は1からスタートする
        // Each judge count names a condition on panelCount_ or on the collected letters. When the
        // condition holds, _panelBreak clears the cell, breaks blocks and resets the counter.
        if ((no & PANEL_JUDGE_EVENT_MASK) != 0) {

      switch (count) {
          case 0x1  :  if (panelCount_ > 0)    _panelBreak(); break;
          case 0x2  :  if (panelCount_ < 0)    _panelBreak(); break;
          case 0x3  :  if (panelCount_ > 3)    _panelBreak(); break;
          case 0x4  :  if (panelCount_ <= 3)   _panelBreak(); break;
          case 0x5  :  if (panelCount_ == 12)  _panelBreak(); break;
          case 0x6  :  if (panelCount_ == 25)  _panelBreak(); break;
          case 0x7  :  if (panelCount_ == 21)  _panelBreak(); break;

          case 0x8  :  if ((panelCount_ & 1) == 0) _panelBreak(); break;
          case 0x9  :  if ((panelCount_ & 1) == 1) _panelBreak(); break;
          case 0xa  :  if (panelCount_ == 0)   _panelBreak(); break;

          case 0xb :
            // Compares the counter with the current hour, 0 to 23, from the system clock.
            Calendar cal = Calendar.getInstance();
            if (panelCount_ == cal.get(Calendar.HOUR_OF_DAY)) _panelBreak();
            break;

          case 0xc  :  if (_panelStringTest("ABC"))    _panelBreak(); break;
          case 0xd  :  if (_panelStringTest("FIRE"))   _panelBreak(); break;
          case 0xe  :  if (_panelStringTest("RED"))    _panelBreak(); break;
          case 0xf  :  if (_panelStringTest("KEY"))    _panelBreak(); break;
          case 0x10 :  if (_panelStringTest("MAZE"))   _panelBreak(); break;
          case 0x11 :  if (_panelStringTest("BRAVE"))  _panelBreak(); break;

          case 0x12 :
          {
            // Takes one letter per stage of floors 1, 6 and 11, so each stage must be 0 to 3. For
            // example, stages 2, 0, 1 give "BRG".
            StringBuffer buf = new StringBuffer();
            char[] color = {'R', 'G', 'B', 'W'};
            buf.append(color[map_.getStage(1)]);
            buf.append(color[map_.getStage(6)]);
            buf.append(color[map_.getStage(11)]);
            if (_panelStringTest(buf.toString())) _panelBreak(); break;
          }
          case 0x13 :  if (panelCount_ == 47)  _panelBreak(); break;
          default        :
        }
        }
        else if (count == 0x01) {
          // Among non-judge panels, count 1 resets both the counter and the letters, 0x11 and 0x12
          // step the counter, and other counts do nothing.
          panelCount_ = 0;
          panelChars_      = new StringBuffer();
        }
        else if (count == 0x11) panelCount_++;
        else if (count == 0x12) panelCount_--;
        return;
      }
      if (no == EVENT_ARROW) {
        event = new ArrowEvent(this, applet_,
                                         party_.getDir(),
                                         party_.getX(),
                                         party_.getY(),
                                         game_.getEyeX(),
                                         game_.getEyeY());
        event.setGame(game_);
        event.setMap(map_);
        event.setParty(party_);
        event.setLight(light_);
      }
      else if (no == EVENT_KAIRO) {
        // Requires x ≠ 4 and an event on the cell to the left, which is then turned into a hole.
        // At x = 34 the cell also clears its own event and sets flag 267.
        if (x != 4 && eventMap_[x-1][y] != 0) {
          map_.changeObjectToHole
              (x-1, y, 0x1000000f);
          applet_.playSound("glass");
          if (x == 34) {
            eventMap_[x][y] = 0;
            setEventFlg(267, 1);
          }
        }
        return;
      }
      else if (no == EVENT_RETURN || no == EVENT_ROAD || no == EVENT_ROAD_STOP) {
        // ２回に１回はワープさせる
        if ((RANDOM.nextInt() % 2) == 0) {
          party_.setCellXY(0x1a, 8);
          applet_.playSound("warp");
        }
        return;
      }
      else if ((no & ITEM_GET_EVENT_MASK) != 0) {
        // イベント内でアイテムを拾っている場合の処理
        int itemNo = no & 0x0000ffff;
        // アイテムを取り込む
        game_.getItem(itemNo);
        if (itemNo == 0x6c) {
          // アイテム0x6cを拾ったときは0x19〜0x1cを失う
          itemList_.subItem(0x19);
          itemList_.subItem(0x1a);
          itemList_.subItem(0x1b);
          itemList_.subItem(0x1c);
        }
        // アイテムを拾うのみでこの先にイベントはありません。
        return;
      }
      else if ((no & PEOPLE_REMOVE_EVENT_MASK) != 0) {
        // 該当するNPCを除去します
        characters_.setRemoval(GameMap.CHARACTER_MASK | (no & 0x0000ffff));
        characters_.removeCharacters();
        // 同時にマップ上のオブジェクトも除去します
        map_.removeCharacterObject(GameMap.CHARACTER_MASK | (no & 0x0000ffff));
        return;
      }
      else if ((no & GIVE_ITEM_EVENT_MASK) != 0) {
        event = new GiveItemEvent(no, this, applet_);
        event.setItemList(itemList_);
      }
      else if (no == EVENT_KUKU_ITEM_GET) {
        // The last argument is floor / 5, so floor 11 gives 2.
        event = new KukuItemGetEvent(this, applet_,
                                     party_.getDrawX(),
                                     party_.getDrawY(),
                                     map_.getFloor() / 5);
        event.setLight(light_);
        event.setParty(party_);
      }
    }
    // initialize runs before the push, so it still runs if the push is then refused on a full
    // stack.
    if (event != null) {
      event.setHighSpecMode(isHighSpecMode_);
      // イベントをスタックに乗せ、初期化
      event.initialize();
      _pushEventStack(event);
    }
    else {
      LOGGER.logp(Level.WARNING, "GameEvent",
                  "setEvent()",
                  "No event occurs, No." + Integer.toHexString(no));
    }
  }

  /**
   * 指定したイベントをスタックに積む（現在は常に無効で警告のみ出す）
   */
  public void setEvent(EventBase event) {
    event = null;
    if (event != null) {
      // イベントをスタックに乗せ、初期化
      event.initialize();
      _pushEventStack(event);
    }
    else {
      LOGGER.logp(Level.WARNING, "GameEvent",
                  "setEvent()",
                  "No event occurs");
    }
  }

  /**
   * イベント発生中かどうか判定
   */
  public boolean isEvent() {
    return (eventNum_ != 0);
  }

  /**
   * スタック先頭のイベントのみを描画できるならtrue
   */
  public boolean canPaintEventOnly () {
    // False when no event is running.
    return (eventNum_ > 0) &&
        eventStack_[eventNum_-1].canPaintEventOnly();
  }

  /**
   * パーティの位置にマークを置く
   */
  public void setPartyMark() {
    map_.setObject(PARTY_NO, party_.getCellX(),party_.getCellY());
  }

  /**
   * 階段番号からパーティの位置をセット
   */
  public void setPartyOriginAtNextMap(int no, boolean mirror) {
    // Scans columns i, then rows j, for the first map-change cell whose MAP_FROM field, shifted
    // down 8 bits, equals no. When mirror is true, only cells with the demo bit qualify. The check
    // on j lets the inner break also end the outer loop.
    int i, j = 0;
    for (i = 0; i < eventMap_.length; ++i) {
      for (j = 0; j < eventMap_[i].length; ++j) {
        if ((eventMap_[i][j] & MAP_CHANGE_EVENT_MASK) != 0 &&
            ((eventMap_[i][j] & MoveEventVariables.MAP_FROM_MASK) >> 8) == no &&
            !(mirror && (eventMap_[i][j] & DEMO_EVENT_MASK) == 0)) {
          break;
        }
      }
      if (j != eventMap_[i].length) break;
    }
    // With no matching cell, the method returns and the party stays where it was.
    if (i == eventMap_.length || j == eventMap_[i].length) {
      return;
    }
    // The old party mark is cleared before the move. The party is then centred in the found cell:
    // cell (3,5) gives x = 3*CELL_W + CELL_W/2.
    map_.setObject(0, party_.getCellX(), party_.getCellY());
    int partyX = i * CELL_W + CELL_W / 2;
    int partyY = j * CELL_H + CELL_H / 2;
    party_.setXY(partyX, partyY);
    game_.setEyeXY(partyX, partyY);
    // Re-sorts drawing order after the party's y has changed.
    characters_.ySort(party_);
    map_.setObject(PARTY_NO,i, j);
  }

    /**
     * 指定したマスにパーティを置く
     */
    public void setPartyPostion(int x,int y){

      // Centres the party in cell (x,y), but unlike setPartyOriginAtNextMap it neither clears the
      // old mark nor re-sorts characters.
      int px = x * CELL_W + CELL_W / 2;
      int py = y * CELL_H + CELL_H / 2;

      party_.setXY(px,py);
      game_.setEyeXY(px,py);
      map_.setObject(PARTY_NO,x,y);
    }

    public void setTalkSpeed(int talkSpeed) {
      // Reaches only a TalkEvent on top of the stack; an event buried beneath another is not
      // updated.
      if ((eventNum_ > 0) && (eventStack_[eventNum_-1] instanceof TalkEvent)) {
        ((TalkEvent)eventStack_[eventNum_-1]).setTalkSpeed(talkSpeed);
      }
    }

    public void setHighSpecMode (boolean highSpecMode) {
      isHighSpecMode_ = highSpecMode;
    }

  /** イベント:パネルの解除を行う  */
  private void _panelBreak () {
    int  x, y;
    x = party_.getCellX();
    y = party_.getCellY();
    // The party stands on the judge cell, so clearing it stops that panel from firing again. The
    // sound plays only when blocks actually broke.
    eventMap_[x][y] = 0;
    if (map_.breakBlockAroundPanel(x,y)) applet_.playSound("doon");
    panelCount_ = 0;
  }

  /**
   * The letters must be str repeated and may end mid-repeat: "ABCAB" matches "ABC", while "ABD"
   * does not. An empty buffer matches any str.
   */
  private boolean _panelStringTest (String str) {
    int len  = panelChars_.length();
    int slen = str.length();
    int idx  = 0;
    for (int i = 0; i < len; ++i) {
      if (panelChars_.charAt(i) != str.charAt(idx)) return false;
      if (++idx == slen) idx = 0;
    }
    return (true);
  }

  /**
   * 範囲チェックをしてパネルを移動します。
   */
  private void _puzzle15(int fromX, int fromY, int toX, int toY) {
    // A move is allowed only within the same row or column and at most one block away.
    int diffX = Math.abs(fromX - toX);
    int diffY = Math.abs(fromY - toY);
    if (diffX != 0
        && diffY != 0) return;
    if (diffX > 1 || diffY > 1) return;
    // 移動可能条件を満たしているので、移動を行う
    // １ブロック１２マスずつの移動
    int fxdot = fromX * 12 + 1;
    int fydot = fromY * 12 + 1;
    int txdot = toX * 12 + 1;
    int tydot = toY * 12 + 1;

    // 移動してやる
    for (int x = 0; x < 11; ++x) {
      for (int y = 0; y < 11; ++y) {
        int temp = eventMap_[fxdot + x][fydot + y];
        eventMap_[fxdot + x][fydot + y] = eventMap_[txdot + x][tydot + y];
        eventMap_[txdot + x][tydot + y] = temp;
      }
    }

    // Slot numbers are y*3 + x. The pressed block's slot becomes the new empty slot in flag 155,
    // and the two layout entries are exchanged.
    int toNum   = toY * 3 + toX;
    int fromNum = fromY * 3 + fromX;
    setEventFlg(155, toNum);
    int temp = getEventFlg(156 + fromNum);
    setEventFlg(156 + fromNum, getEventFlg(156 + toNum));
    setEventFlg(156 + toNum, temp);

    // マップとキャラクタも入れ替えてやる
    map_.swap15Puzzle(fromX, fromY, toX, toY);
    characters_.swap15Puzzle(fromX, fromY, toX, toY);
    // The party moves along with its block: moving from (2,2) to (1,2) gives moveX = +12 cells.
    int moveX = (fromX - toX) * 12;
    int moveY = (fromY - toY) * 12;
    party_.setCellXY(party_.getCellX() + moveX,
                                    party_.getCellY() + moveY);
    // 音を鳴らしてやる
    applet_.playSound("doon");
  }
  /**
   * フラグに従ってパズルのブロック配置をイベントマップに反映する
   */
  private void _swap15Puzzle() {
    // Destination slot i receives the cells of original slot flag[156+i]. Cells outside the nine
    // 11x11 areas, including the 1-cell borders, end up 0.
    int[][] tempMap = new int[GameMap.CELL_NUM][GameMap.CELL_NUM];
    int    dstx, dsty, orgx, orgy;

    for (int i = 0; i < 9; ++i) {
      int state = getEventFlg(156 + i);
      dstx = i % 3 * 12 + 1;
      dsty = i / 3 * 12 + 1;
      orgx = state % 3 * 12 + 1;
      orgy = state / 3 * 12 + 1;

      for (int x = 0; x < 11; ++x) {
        for (int y = 0; y < 11; ++y) {
          tempMap[dstx + x][dsty + y] = eventMap_[orgx + x][orgy + y];
        }
      }
    }
    eventMap_ = tempMap;
  }

  /**
   * セーブ
   */
  public void save(SaveData data) {
    // Passes the live flag array to SaveData.
    data.setEventFlg(eventFlg_);
  }

  /**
   * ロード
   */
  public void load(SaveData data) {
    // Copies into the existing array, so the saved array must hold at least EVENT_FLG_MAX entries.
    char[] eventFlg = data.getEventFlg();
    for (int i = 0; i < EVENT_FLG_MAX; ++i) {
      eventFlg_[i] = eventFlg[i];
    }
  }

  /**
   * Key input goes only to the top event, and is ignored when the stack is empty.
   */
  public void decideKeyPressed () {
    if (eventNum_ > 0) eventStack_[eventNum_-1].decideKeyPressed();
  }

  public void cancelKeyPressed () {
    if (eventNum_ > 0) eventStack_[eventNum_-1].cancelKeyPressed();
  }

  public void dirKeyPressed (int dir) {
    if (eventNum_ > 0) eventStack_[eventNum_-1].dirKeyPressed(dir);
  }

  public void paint (Graphics g) {
    if (eventNum_ > 0) eventStack_[eventNum_-1].paint(g);
  }

    /**
     * The popped event's end runs first, then talk mode is cleared, whatever kind of event ended.
     */
    public void endPresentEvent() {
      if (eventNum_ > 0) {
        _popEventStack().end();
        characters_.setInTalk(false);
        }
    }

    public void flushImages() {

    }
}
