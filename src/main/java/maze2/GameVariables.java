package maze2;

import java.util.Random;
import java.util.logging.Logger;

/**
 * ゲーム全般に渡って利用される変数をインターフェイスで定義して、マップ・キャラクタ・パーティ・アプレット全てで実装する。
 */
public interface GameVariables {

  /** 1マスの横幅・ピクセル数 */
  public final static int CELL_W = 32;

  /** 1マスの縦幅・ピクセル数 */
  public final static int CELL_H = 32;

  /** ゲーム画面の幅 */
  public final static int SCR_W = 544;

  /** ゲーム画面の高さ */
  public final static int SCR_H = 448;

  /** ゲーム画面の下にあるステータスバーの高さ */
  public final static int SBAR_H = 28;

  /** フレームの幅 */
  public final static int FRAME_W = SCR_W + /* 左右フレーム幅 */10;

  /** フレームの高さ */
  public final static int FRAME_H = SCR_H + SBAR_H + /* 枠・バー分 */56;

  /** データフォルダ名 */
  public final static String DATA_DIR = "data/";

  /** ログフォルダ名 */
  public final static String LOG_DIR = "log/";

  /** リソースフォルダ名 */
  public final static String RESOURCE_DIR = "maze2/resource/";

  /** 画像ファイル格納フォルダ名 */
  public final static String IMAGE_DIR = RESOURCE_DIR + "image/";

  /** イベントファイル格納フォルダ名 */
  public final static String EVENT_DIR = RESOURCE_DIR + "event/";

  /** キャラフォルダ名 */
  public final static String CHARACTER_DIR = RESOURCE_DIR + "character/";

  /** jobject 形式アイテム設定ファイル名 */
  public final static String ITEM_FILE = CHARACTER_DIR + "item.jobj";

  /** ゲームで利用する乱数インスタンス */
  public final static Random RANDOM = new Random();

  /** ゲーム内ログ記録用オブジェクト */
  public final static Logger LOGGER = Logger
      .getLogger("jp.ne.mine.logging.maze2");

  /** キャラクタ NO. がアイテムであることを示すマスク */
  public final static int ITEM_MASK = 0x0200_0000;

  /** キャラクタ NO. がパーティメンバーであることを示すマスク */
  public final static int PARTY_MEMBER_MASK = 0x0400_0000;

  /** 未初期化を示すマスク */
  public final static int NOT_INITIALIZED_MASK = 0x0000_1000;

  /** マップデータでパーティを設定しているセルのキャラクタ NO. */
  public final static int PARTY_NO = 0x24000001;

  /** 常駐キャラ・パーティの最大数 */
  public final static int PARTY_MAX = 1;

  /** キャラクタ向きを表す定数・上 */
  public final static int DIR_UP = 0;

  /** キャラクタ向きを表す定数・右 */
  public final static int DIR_RIGHT = 2;

  /** キャラクタ向きを表す定数・下 */
  public final static int DIR_DOWN = 4;

  /** キャラクタ向きを表す定数・左 */
  public final static int DIR_LEFT = 6;

  /** 時間による移動補填時に 1 フレームで進む時間。 1/50 秒 */
  public final static double TIME_COUNT_RATE = 1.0d / 50;

}
