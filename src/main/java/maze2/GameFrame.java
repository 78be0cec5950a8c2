package maze2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.event.WindowEvent;

import javax.swing.JFrame;
import javax.swing.JMenuBar;
import javax.swing.JPopupMenu;
import javax.swing.UIManager;

/**
 * ゲームを起動させるアプレットと、ステータス表示用JLabelを
 * 保持するフレームクラス。
 */
public final class GameFrame extends JFrame {

  /** シリアルバージョン */
  static final long serialVersionUID = 0L;

  /** 起動アプレットオブジェクト */
  private GameApplet applet_;

  /**
   * コンストラクタ。親クラスのコンストラクタを呼び出して、自分のインスタンス
   * 変数である起動アプレットクラスのインスタンスを初期化し、フレーム上に配置す
   * る。
   * 
   * @param title フレームのタイトル文字列
   * @param applet 起動アプレットオブジェクト
   */
  public GameFrame(String title, GameApplet applet) {
    super(title);
    applet_ = applet;
    Container contentpane = getContentPane();
    // The applet must exist before this call, since it supplies the status bar placed under the
    // game area.
    contentpane.add(applet_, BorderLayout.CENTER);
    contentpane.add(applet_.getStatusBar(), BorderLayout.SOUTH);
  }

  /**
   * アプレットごとに必要な、フレームに対する設定を行う。
   */
  public void setup() {
    // 重量コンポーネントの上にもポップアップメニューを表示させる
    JPopupMenu.setDefaultLightWeightPopupEnabled(false);
    // フレームサイズ変更禁止
    setResizable(false);
    // JComboBox 用ドロップダウンリストの背景を白く (Metal では背景はダ
    //   ークグレイ)
    UIManager.put("ComboBox.background", Color.white);

    // メニューバーの追加
    JMenuBar menuBar = new JMenuBar();
    // The applet fills in the menus before the bar is attached to the frame.
    applet_.setMenuBar(menuBar);
    setJMenuBar(menuBar);
  }

  /**
   * ウィンドウ関連イベントを処理するメソッド。<BR>
   * 
   * ウィンドウが閉じられる場合に、アプレットを終了させてプログラムを終了する。
   * 
   * @param event ウィンドウイベント
   */
  protected void processWindowEvent(WindowEvent event) {
    // Calling the superclass first keeps the normal window handling; the steps below then shut the
    // applet down in its lifecycle order before the process exits.
    super.processWindowEvent(event);
    // If window is closing, destroy itself.
    if (event.getID() == WindowEvent.WINDOW_CLOSING) {
      applet_.exit();
      applet_.stop();
      applet_.destroy();
      dispose();
      // The program ends here, so nothing after a window close keeps running.
      System.exit(0);
    }
  }

}
