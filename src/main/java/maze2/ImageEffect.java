/*
 * Draws a yellow message centred above the party and slides it upward until it expires. The mode
 * is fixed at construction. In time mode, move adds the elapsed seconds to a counter; otherwise it
 * counts calls. isEnded checks that same counter against a limit, and paint turns it into an
 * upward offset, so move must run between paints for the text to climb.
 */
package maze2;

import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;

import useful.GraphicsFuncs;

/**
 * イベントの結果として表示される、画像を用いた特殊エフェクトを表示するクラス。
 */
public final class ImageEffect implements GameVariables {

  /** 上方向への移動スピード */
  private static final int SPEED_Y = 1;

  /** 表示フォント */
  private static final Font BASE_FONT = new Font(Font.SERIF, Font.BOLD, 24);

  /** エフェクト中に表示させるメッセージ */
  private String message_;

  /** 時間ベースでのカウンタ */
  private double timeCnt_;

  /** フレームベースでのカウンタ */
  private int cnt_;

  /** 時間ベースでの動作を行うか */
  private boolean isHighSpecMode_;

  /**
   * コンストラクタ。表示する文字列と動作モードを指定して、このクラスのインスタンスを生成する。
   * 
   * @param message 表示させる文字列
   * @param isHighSpecMode 時間ベースでの動作を行うか
   */
  public ImageEffect(String message, boolean isHighSpecMode) {
    message_ = message;

    timeCnt_ = 0.0d;

    isHighSpecMode_ = isHighSpecMode;
  }

  /**
   * コンストラクタ実行後に呼び出される初期化メソッド。
   */
  public void initialize() {
    // point 初期化するものなし
  }

  /**
   * ゲームスレッドから定期的に呼び出されて行う、エフェクトのアニメーションに関する処理を行う。
   * 
   * @param elapsedTime 経過時間
   */
  public void move(double elapsedTime) {
    if (isHighSpecMode_) {
      timeCnt_ += elapsedTime;
    } else {
      // Frame mode ignores elapsedTime, so the speed of the rise depends on how often move is
      // called.
      ++cnt_;
    }
  }

  /**
   * エフェクトがもう表示するものがない場合 true を返す。
   * 
   * @return 表示エフェクトの残りがないなら true
   */
  public boolean isEnded() {
    if (isHighSpecMode_) {
      // Time mode ends just after 1.4 seconds; at 20 pixels per second the text has risen about 28
      // pixels.
      return timeCnt_ > 1.4;
    } else {
      // Frame mode ends once cnt_ reaches 51, after the text has climbed 51 pixels at one pixel
      // per call.
      return cnt_ > 50;
    }
  }

  /**
   * イメージエフェクトを表示する。
   * 
   * @param g 表示Graphicsclass
   * @param party パーティ
   */
  public void paint(Graphics g, Party party) {
    g.setColor(Color.yellow);
    g.setFont(BASE_FONT);
    if (isHighSpecMode_) {
      // The baseline starts CELL_H - 8 = 24 pixels above the party's draw point; at 0.5 seconds it
      // sits 24 + 10 = 34 pixels above.
      GraphicsFuncs.drawCenteringMsg(g, message_, party.getDrawX(), party
          .getDrawY()
          - CELL_H + 8 - (int) (20 * timeCnt_ * SPEED_Y));
    } else {
      // Same starting height, rising SPEED_Y pixels per move call.
      GraphicsFuncs.drawCenteringMsg(g, message_, party.getDrawX(), party
          .getDrawY()
          - CELL_H + 8 - (cnt_ * SPEED_Y));
    }
  }

}
