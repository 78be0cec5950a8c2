/*
 * Starts the game. It turns on Swing's decorated frames, adds an appending log file under LOG_DIR
 * to LOGGER, and sets the Metal control font. It then links GameMaster, GameApplet and GameFrame
 * to each other, reads the options, sets up and sizes the frame, and finally initialises, starts
 * and shows the applet.
 */
package maze2;

import java.io.File;
import java.util.logging.FileHandler;
import java.util.logging.Handler;
import java.util.logging.SimpleFormatter;

import javax.swing.JFrame;

/**
 * メインクラス.
 * 
 */
public final class Maze2 implements GameVariables {
  public static final String GAME_TITLE = "Maze2";
  public static final String VERSION = "1.12";
  public static final String UP_DATE = "2005/07/20";

  public static void main(String[] args) {
    // デフォルトの動作の装飾を使う
    JFrame.setDefaultLookAndFeelDecorated(true);

    // エラー情報のロガー
    try {
      File logDirectory = new File(LOG_DIR);
      // mkdir creates only the last directory level; if it fails, the FileHandler constructor
      // throws and is caught below.
      if (!logDirectory.exists()) {
        logDirectory.mkdir();
      }
      Handler handler = new FileHandler(LOG_DIR + "log" + ".dat", true);
      handler.setFormatter(new SimpleFormatter());
      LOGGER.addHandler(handler);
    } catch (Exception e) {
      e.printStackTrace();
    }

    // メニューフォント変更
    System.setProperty("swing.plaf.metal.controlFont", "Dialog-12");

    // 各部のセットアップ
    GameMaster gameMaster = new GameMaster();
    GameApplet applet = new GameApplet(gameMaster);
    GameFrame frame = new GameFrame(Maze2.GAME_TITLE, applet);
    gameMaster.setApplet(applet);
    applet.setFrame(frame);

    // オプションの読み込み
    applet.readOptionFile();

    // フレームの設定
    frame.setup();
    frame.setSize(FRAME_W, FRAME_H);

    // 実行
    applet.init();
    applet.start();
    frame.setVisible(true);
  }
}
