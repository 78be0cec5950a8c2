/*
 * Connects a GameMaster to the MJApplet base: it turns key events into direction, decide, cancel
 * and other-key calls on the game, builds the menus, and handles menu clicks in actionPerformed by
 * parsing each item's numeric command string back into one of the byte tokens below. Options are
 * loaded from and saved to a properties file under DATA_DIR. Some settings live in the base class
 * and are mirrored into the game through the setTalkSpeed and setSleepTime overrides. setFrame
 * must be called before any key press, readOptionFile, a dialog or quit, because all of them use
 * frame_. Options should be read before setMenuBar, since check marks and radio selections copy
 * the current values only when the menu is built.
 */
package maze2;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;

import javax.swing.ButtonGroup;
import javax.swing.ImageIcon;
import javax.swing.JLabel;
import javax.swing.JMenuBar;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.border.SoftBevelBorder;

import swingGui.MJApplet;
import swingGui.MJCheckBoxMenuItem;
import swingGui.MJMenu;
import swingGui.MJMenuItem;
import swingGui.MJRadioButtonMenuItem;

/**
 * Maze2 アプレットクラス
 * メニュー操作などを行う
 */
public final class GameApplet extends MJApplet
	implements ActionListener, GameVariables {

	static final long serialVersionUID = 0L;

	//メニュー用トークン・メニューバー
	private final byte MENUBAR_GAME = 0;
	/**
	 * Each token equals the decimal command string given to its menu item in setMenuBar (for
	 * example "3" parses to 3, MENU_SAVE), so changing a value here requires changing that string
	 * too.
	 */
	private final byte MENU_SAVE = 3;
	private final byte MENU_RESET = 5;
	private final byte MENU_QUIT = 6;

	/**
	 * The menu-header tokens MENUBAR_GAME, MENUBAR_OPTION, MENU_WALK_SPEED, MENU_TALK_SPEED and
	 * MENUBAR_HELP have no case in actionPerformed, so a command carrying one of them passes
	 * through the switch with no effect.
	 */
	private final byte MENUBAR_OPTION = 50;
	private final byte MENU_FPS_UP = 51;
	private final byte MENU_FPS_DOWN = 52;
	private final byte MENU_SHOW_FPS = 53;
	private final byte MENU_SHOW_TIMER = 54;
	private final byte MENU_SHOW_FLOOR = 55;
	private final byte MENU_SOUND = 56;
	private final byte MENU_BGM = 57;
	private final byte MENU_SHOW_ITEM = 58;
	private final byte MENU_SHOW_MAP = 59;
	private final byte MENU_WALK_SPEED = 60;
	private final byte MENU_WALK0 = 61;
	private final byte MENU_WALK1 = 62;
	private final byte MENU_TALK_SPEED = 63;
	private final byte MENU_TALK0 = 64;
	private final byte MENU_TALK1 = 65;
	private final byte MENU_TALK2 = 66;
	private final byte MENU_TALK3 = 67;
	private final byte MENU_KEY_SET = 68;
	/** 高速モードON/OFFのオプションメニューのトークン */
	private final byte MENU_HIGH_SPEC_MODE = 69;

	private final byte MENUBAR_HELP = 100;
	private final byte MENU_VERSION = 101;

	/** ウィンドウ */
	private GameFrame frame_;

	/** ゲーム本体 */
	private GameMaster game_;

	/** ステータスバー */
	private JLabel statusBar_;

	/** 高スペックモードか否かを表す */
	private boolean isHighSpecMode_;

	/** コンストラクタ */
	public GameApplet(GameMaster game) {
		super();

		game_ = game;

		//ステータスバーラベルを設定
		statusBar_ = new JLabel("", JLabel.RIGHT);
		// A JLabel is not opaque by default, so without this the background colour set in
		// enableStatusBar would never be painted.
		statusBar_.setOpaque(true);
		statusBar_.setPreferredSize(new Dimension(SCR_W, SBAR_H));
		statusBar_.setBorder(new SoftBevelBorder(SoftBevelBorder.LOWERED));
		statusBar_.setFont(new Font("Monospaced", Font.PLAIN, 14));

		addKeyListener(new KeyAdapter() {
			// Key presses first go to the frame's root pane, so menu accelerators such as F1 or
			// ctrl S still work while the applet has focus. A copy of the event with the root pane
			// as its source is needed because key bindings are resolved from the event's source
			// component. Only when no binding consumes the key does the game see it.
			public void keyPressed(KeyEvent ke) {
				//メニューのショートカットキーはフレームのメニューバーで処理する
				if(SwingUtilities.processKeyBindings(new KeyEvent(frame_.getRootPane(), ke.getID()
						, ke.getWhen(), ke.getModifiers(), ke.getKeyCode(), ke.getKeyChar()))) {
					return;
				}
				//CTRLキーが入っているものを処理しない
				if((ke.getModifiers() & KeyEvent.CTRL_MASK) != 0x00) {
					// A Ctrl combination that matched no menu binding is dropped here instead of
					// reaching the game as a movement or other key.
					return;
				}

				//上
				int target = ke.getKeyCode();
				// Arrow keys always work; key_[0] to key_[3] are configurable alternates. Their
				// indices follow the KEY_UP, KEY_DOWN, KEY_LEFT, KEY_RIGHT, KEY_DECIDE, KEY_CANCEL
				// order used in the option file. A stored letter compares directly with a key
				// code: the default 'I' is 73, which equals KeyEvent.VK_I.
				if(target ==  KeyEvent.VK_UP || target == key_[0]) {
					game_.dirKeyPressed(DIR_UP, true);
				//下
				} else if(target == KeyEvent.VK_DOWN || target == key_[1]){
					game_.dirKeyPressed(DIR_DOWN, true);
				//左
				} else if(target == KeyEvent.VK_LEFT || target == key_[2]){
					game_.dirKeyPressed(DIR_LEFT, true);
				//右
				} else if(target == KeyEvent.VK_RIGHT || target == key_[3]){
					game_.dirKeyPressed(DIR_RIGHT, true);
				//決定ボタン押下
				} else if(target == key_[4]) {
					// Decide and cancel have no built-in fallback key; only key_[4] and key_[5]
					// trigger them.
					game_.decideKeyPressed();
				//キャンセルボタン押下
				} else if(target == key_[5]) {
					game_.cancelKeyPressed();
				//その他のボタンが押下された
				} else {
					// Any key that matched none of the above is passed to the game as its raw key
					// code.
					game_.otherKeyPressed(target);
				}
			}

			// Only direction releases are reported, as dirKeyPressed with false. Releases are not
			// filtered for Ctrl and are not offered to the menu bindings.
			public void keyReleased(KeyEvent ke) {
				int target = ke.getKeyCode();
				//上
				if(target == key_[0] || target == KeyEvent.VK_UP) {
					game_.dirKeyPressed(DIR_UP, false);
				//下
				} else if(target == key_[1] || target == KeyEvent.VK_DOWN){
					game_.dirKeyPressed(DIR_DOWN, false);
				//左
				} else if(target == key_[2] || target == KeyEvent.VK_LEFT){
					game_.dirKeyPressed(DIR_LEFT, false);
				//右
				} else if(target == key_[3] || target == KeyEvent.VK_RIGHT){
					game_.dirKeyPressed(DIR_RIGHT, false);
				}
			}
		});
	}

	/** フレームを設定する */
	public void setFrame(GameFrame frame) {
		// The frame is the parent of every dialog, supplies the root pane for menu shortcuts, and
		// gives the window position that is saved and restored.
		frame_ = frame;
	}

	/**
	 * {@inheritDoc}
	 */
	public void init() {
		// The size is fixed before initialize runs, so anything set up there sees the full SCR_W
		// by SCR_H area.
		super.init();
		setSize(SCR_W, SCR_H);
		initialize();
	}

	/**
	 * {@inheritDoc}
	 */
	public void initialize() {
		super.initialize();
		stopAllSounds();
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _initBeforeLoop() {
		//ゲームの初期化
		game_.initBeforeLoop();
	}

	/**
	 * メニューバーをセットする
	 * @param menuBar メニューバー
	 */
	public void setMenuBar(JMenuBar menuBar) {
		//「ゲーム」メニュー
		MJMenu gameMenu = new MJMenu("ゲーム(G)", "0", KeyEvent.VK_G, this);
		// The middle string is the command token parsed in actionPerformed, and the last string
		// describes the accelerator keystroke.
		gameMenu.add(new MJMenuItem("中断", "3", "ctrl S", this));
		gameMenu.add(new MJMenuItem("リセット", "5", "F12", this));
		gameMenu.add(new MJMenuItem("終了", "6", "ESCAPE", this));
		menuBar.add(gameMenu);

		//「オプション」メニュー
		MJMenu optionMenu = new MJMenu("オプション(B)", "50", KeyEvent.VK_B, this);
		optionMenu.add(new MJMenuItem("FPSを上げる", "51", "F1", this));
		optionMenu.add(new MJMenuItem("FPSを下げる", "52", "F2", this));
		// Check boxes copy their state from the getters once, at build time; later toggles in
		// actionPerformed keep the box and the value in step only because both flip together.
		optionMenu.add(new MJCheckBoxMenuItem("FPS表示", "53", "F3", this, getShowFPS()));
		optionMenu.add(new MJCheckBoxMenuItem
				("効果音", "56", "F4", this, getPlaySound()));
		optionMenu.add(new MJCheckBoxMenuItem("BGM", "57", "F5", this, getPlayBGM()));
		optionMenu.add(new MJCheckBoxMenuItem
				("階数表示", "55", "F6", this, game_.getShowFloor()));
		optionMenu.add(new MJCheckBoxMenuItem
				("タイマー表示", "54", "F7", this, game_.getShowTimer()));
		optionMenu.add(new MJCheckBoxMenuItem
				("アイテム一覧表示", "58", "F8", this, game_.getShowItemList()));
		optionMenu.add(new MJCheckBoxMenuItem
				("ミニマップ表示", "59", "F9", this, game_.getShowMiniMap()));
		MJMenu walkSpeedMenu = new MJMenu("移動速度調整", "60", this);
		ButtonGroup walkSpeedGroup = new ButtonGroup();
		// Only one radio item per ButtonGroup can be selected. A stored walk speed other than 0 or
		// 1 leaves neither item selected.
		walkSpeedMenu.add(new MJRadioButtonMenuItem
				(walkSpeedGroup, "通常", "61", "alt F1", this, game_.getWalkSpeedNumber() == 0));
		walkSpeedMenu.add(new MJRadioButtonMenuItem
				(walkSpeedGroup, "倍速", "62", "alt F2", this, game_.getWalkSpeedNumber() == 1));
		optionMenu.add(walkSpeedMenu);
		MJMenu talkSpeedMenu = new MJMenu("会話速度調整", "63", this);
		ButtonGroup talkSpeedGroup = new ButtonGroup();
		// Talk speeds 0 to 3 map to tokens 64 to 67 and are set through the setTalkSpeed override
		// below.
		talkSpeedMenu.add(new MJRadioButtonMenuItem
				(talkSpeedGroup, "ゆっくり", "64", "ctrl F1", this, getTalkSpeed() == 0));
		talkSpeedMenu.add(new MJRadioButtonMenuItem
				(talkSpeedGroup, "普通", "65", "ctrl F2", this, getTalkSpeed() == 1));
		talkSpeedMenu.add(new MJRadioButtonMenuItem
				(talkSpeedGroup, "速い", "66", "ctrl F3", this, getTalkSpeed() == 2));
		talkSpeedMenu.add(new MJRadioButtonMenuItem
				(talkSpeedGroup, "スキップ", "67", "ctrl F4", this, getTalkSpeed() == 3));
		optionMenu.add(talkSpeedMenu);
		optionMenu.add(new MJMenuItem("キー設定", "68", "ctrl K", this));
		// The empty string gives this item no shortcut, and its state comes from isHighSpecMode_,
		// which readOptionFile sets.
		optionMenu.add(new MJCheckBoxMenuItem("FPSモード", "69", "", this, isHighSpecMode_));
		menuBar.add(optionMenu);

		//「ヘルプ」メニュー
		MJMenu helpMenu = new MJMenu("ヘルプ(H)", "100", KeyEvent.VK_H, this);
		helpMenu.add(new MJMenuItem("バージョン情報", "101", "ctrl V", this));
		menuBar.add(helpMenu);
	}

	/**
	 * {@inheritDoc}
	 */
	protected void _myRun() {
		//ゲームの主処理
		game_.run();
	}


	/**
	 * {@inheritDoc}
	 */
	protected void _myPaint(Graphics g) {
		//ゲームの描画
		game_.paint(g);
	}

	/** 画面をクリアする */
	private void _clearScreen() {
		// The off-screen image may not exist yet, so there is nothing to clear until it does.
		// Filling it black erases leftovers such as the FPS figure after the frame rate or its
		// display changes.
		if(offI_ != null) {
			Graphics g = offI_.getGraphics();
			g.setColor(Color.BLACK);
			g.fillRect(0, 0, SCR_W, SCR_H);
			g.dispose();
		}
	}

	/**
	 * メニュー項目のイベントを処理します。
	 * @param ae ActionEvent
	 */
	public void actionPerformed(ActionEvent ae) {
		// A command that is not an integer is logged and ignored, and any integer without a
		// matching case also does nothing.
		int com = 0;
		try {
			com = Integer.parseInt(ae.getActionCommand());
		} catch(Exception e) {
			LOGGER.logp(Level.WARNING,"GameApplet","actionPerformed()","", e);
			return ;
		}
		switch(com){
			//EXIT
			case MENU_QUIT:
				quit();
				break;
			//FPSを上げる
			case MENU_FPS_UP:
				increaseFPS();
				// increaseFPS changes the base class's sleepTime_, and the new delay is copied to
				// the game so both keep the same frame timing.
				game_.setSleepTime(sleepTime_);
				_clearScreen();
				break;
			//FPSを下げる
			case MENU_FPS_DOWN:
				decreaseFPS();
				game_.setSleepTime(sleepTime_);
				_clearScreen();
				break;
			//FPS表示(する・しない)
			case MENU_SHOW_FPS:
				// The screen is cleared only when hiding the counter, because its last drawing
				// would otherwise stay on the off-screen image.
				setShowFPS(!getShowFPS());
				if(!getShowFPS()) {
					_clearScreen();
				}
				break;
			//階数表示(する・しない)
			case MENU_SHOW_FLOOR:
				// Each display toggle reads the game's current value and writes back its negation.
				game_.setShowFloor(!game_.getShowFloor());
				break;
			//タイマー表示(する・しない)
			case MENU_SHOW_TIMER:
				game_.setShowTimer(!game_.getShowTimer());
				break;
			//アイテム一覧表示(する・しない)
			case MENU_SHOW_ITEM:
				game_.setShowItemList(!game_.getShowItemList());
				break;
			//ミニマップ表示(する・しない)
			case MENU_SHOW_MAP:
				game_.setShowMiniMap(!game_.getShowMiniMap());
				break;
			//音を出す(する・しない)
			case MENU_SOUND:
				setPlaySound(!getPlaySound());
				break;
			//BGMを流すか否か
			case MENU_BGM:
				setPlayBGM(!getPlayBGM());
				break;
			//通常速度
			case MENU_WALK0:
				game_.setWalkSpeedNumber(0);
				break;
			//倍速
			case MENU_WALK1:
				game_.setWalkSpeedNumber(1);
				break;
			//ゆっくり
			case MENU_TALK0:
				setTalkSpeed(0);
				break;
			//普通
			case MENU_TALK1:
				setTalkSpeed(1);
				break;
			//速い
			case MENU_TALK2:
				setTalkSpeed(2);
				break;
			//スキップ
			case MENU_TALK3:
				setTalkSpeed(3);
				break;
			//キー設定
			case MENU_KEY_SET:
				new KeySetDialog(frame_, this);
				break;
			//セーブ
			case MENU_SAVE:
				game_.save();
				break;
			//リセット
			case MENU_RESET:
				game_.reset();
				break;
			//高速モードON/OFF
			case MENU_HIGH_SPEC_MODE:
				// Only the flag is flipped here. game_.setHighSpecMode is called only from
				// readOptionFile, so the new value reaches the game after it is saved on exit and
				// read at the next start, as the dialog says.
				isHighSpecMode_ = !isHighSpecMode_;
				JOptionPane.showMessageDialog(frame_,"FPSモード切替はゲーム再起動後に有効になります。",
				"FPSモード切り替え", JOptionPane.WARNING_MESSAGE);
				break;
			//バージョン情報
			case MENU_VERSION:
				JOptionPane.showMessageDialog(
					frame_, "<html><body><font size=6 color=#0000dd>"
				+ "<center>Maze2</font><BR><font size=5>Ver1.12</font>&nbsp;&nbsp;<font size=4>2005/07/20<br>"
					+"<br><font color=#000000>Copyright Kaede 2005<br>"
					+"All rights reserved.</font></center></body></html>"
				, "バージョン情報"
				, JOptionPane.INFORMATION_MESSAGE
				, new ImageIcon(IMAGE_DIR + "icon.gif"));
				break;
		}
	}

	/**
	 * {@inheritDoc}
	 */
	public void setTalkSpeed(int talkSpeed) {
		// Both the base class and the game keep a talk speed, and this override updates both from
		// every caller, including the menu and readOptionFile.
		super.setTalkSpeed(talkSpeed);
		game_.setTalkSpeed(talkSpeed);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setSleepTime(double sleepTime) {
		// readOptionFile goes through this override, so the saved delay reaches the game as well
		// as the base class.
		super.setSleepTime(sleepTime);
		game_.setSleepTime(sleepTime);
	}

	/**
	 * エラーダイアログを表示する
	 * @param message エラーメッセージ
	 * @param title ダイアログのタイトル
	 */
	public void showErrorDialog(String message, String title) {
		// The frame is the dialog's parent, so the dialog is centred on the game window.
		JOptionPane.showMessageDialog(frame_, message, title, JOptionPane.ERROR_MESSAGE);
	}

	/** オプションファイル名 */
	private final String OPTION_FILE = DATA_DIR + "option.dat";

	/**
	 * クライアントのローカルにオプションファイルを作成し、オプションのデータを読み出す。
	 * なお、オプションファイルが存在しない場合は新たに作成する。
	 */
	public void readOptionFile() {
		try {
			//ファイルが無ければつくる
			File f = new File(OPTION_FILE);
			// A missing file is created empty, so the load below succeeds and every getProperty
			// falls back to its default.
			if(!f.exists()) {
				File dir = new File(DATA_DIR);
				if(!dir.exists()) {
					// mkdir creates a single directory level. On failure the user is warned but
					// the method goes on; createNewFile then throws, and the catch below leaves
					// every setting unchanged.
					if(!dir.mkdir()) {
						LOGGER.logp(Level.WARNING,"GameApplet","readOptionFile()"
								,"failed to make data dir.");
						showErrorDialog("データディレクトリ作成に失敗しました", "エラー");
					}
				}
				f.createNewFile();
			}

			//プロパティクラスの準備
			Properties prop = new Properties();
			FileInputStream in = new FileInputStream(OPTION_FILE);
			prop.load(in);
			in.close();

			//高速モードか否かを設定
			isHighSpecMode_ = Boolean.valueOf(prop.getProperty("HIGH_SPEC_MODE","false")).booleanValue();
			// This is the only place the game receives the high-spec flag.
			game_.setHighSpecMode(isHighSpecMode_);


			//表示言語設定
			setLanguage(prop.getProperty("LANGUAGE","Japanese"));

			//SleepTimeを設定
			setSleepTime(Double.parseDouble(prop.getProperty("SLEEP_TIME","" + 18.0)));

			//FPS表示をする・しない
			setShowFPS(Boolean.valueOf(prop.getProperty("SHOW_FPS","false")).booleanValue());

			//効果音を鳴らす・鳴らさない
			setPlaySound(Boolean.valueOf(prop.getProperty("SOUND","true")).booleanValue());

			//BGMを流すか否か
			setPlayBGM(Boolean.valueOf(prop.getProperty("BGM","true")).booleanValue());

			//移動速度
			game_.setWalkSpeedNumber(Integer.parseInt(prop.getProperty("WALK_SPEED","" + 1)));

			//タイマーを表示する・しない
			game_.setShowTimer(Boolean.valueOf(prop.getProperty("SHOW_TIMER","true")).booleanValue());

			//階数を表示する・しない
			game_.setShowFloor(Boolean.valueOf(prop.getProperty("SHOW_FLOOR","true")).booleanValue());

			//アイテム一覧を表示する・しない
			game_.setShowItemList(Boolean.valueOf(prop.getProperty("SHOW_ITEM","true")).booleanValue());

			//ミニマップを表示する・しない
			game_.setShowMiniMap(Boolean.valueOf(prop.getProperty("SHOW_MAP","true")).booleanValue());

			//アイテム一覧パネルを設定
			java.awt.Point itemListPoint = new Point(0, 0);
			itemListPoint.setLocation
				(Integer.parseInt(prop.getProperty("ITEM_LIST_X","" + 0))
				, Integer.parseInt(prop.getProperty("ITEM_LIST_Y","" + 0)));
			game_.setItemListLocation(itemListPoint);

			//ミニマップパネルを設定
			java.awt.Point miniMapPoint = new Point(0, 0);
			// With no saved values, the item list sits at (0, 0) and the mini map at (0, 250).
			miniMapPoint.setLocation
				(Integer.parseInt(prop.getProperty("MINI_MAP_X","" + 0))
				, Integer.parseInt(prop.getProperty("MINI_MAP_Y","" + 250)));
			game_.setMiniMapLocation(miniMapPoint);

			//会話速度
			setTalkSpeed(Integer.parseInt(prop.getProperty("TALK_SPEED","" + 2)));

			//キー
			final String defaultKeys[] = {"I", "K", "J", "L", "Z", "X"};
			final String keys[] = {"KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT"
					, "KEY_DECIDE", "KEY_CANCEL"};
			for(int i = 0; i < keys.length; i++) {
				// Only the first character of each value is used. An empty value makes charAt(0)
				// throw, which skips the remaining keys, the window position and the score server.
				setKey(i, prop.getProperty(keys[i],defaultKeys[i]).charAt(0));
			}

			//ウィンドウの位置
			Dimension dim = Toolkit.getDefaultToolkit().getScreenSize();
			// The default position centres the frame: for a screen 1024 wide and a FRAME_W of 640,
			// x is (1024 - 640) / 2 = 192.
			final int defaultX = (dim.width - FRAME_W) / 2;
			final int defaultY = (dim.height - FRAME_H) / 2;
			int windowX = Integer.parseInt(prop.getProperty("WINDOW_X",defaultX + ""));
			int windowY = Integer.parseInt(prop.getProperty("WINDOW_Y",defaultY + ""));
			frame_.setLocation(windowX,windowY);

			//スコアサーバ
			game_.setScoreServer(prop.getProperty("SCORE_SERVER"
					, "http://score.example/"));
		//読み込みに失敗した
		} catch(Exception e) {
			// Any failure stops reading at that point. Settings applied before it stay in effect,
			// and the later ones keep their current values.
			LOGGER.logp(Level.WARNING,"GameApplet","readOptionFile()","", e);
		}
	}//end of readOptionFile() method


	/**
	 * ローカルのオプションファイルを現在の設定で更新する。
	 */
	public void uploadOptionFile() {
		// The existing file is loaded first, so entries this method does not write are kept. If
		// the file is missing, the open throws and nothing is saved.
		try {
			//プロパティクラスの準備
			Properties prop = new Properties();
			FileInputStream in = new FileInputStream(OPTION_FILE);
			prop.load(in);
			in.close();

			//表示言語設定
			prop.setProperty("LANGUAGE",getLanguage() + "");

			//SleepTimeを設定
			prop.setProperty("SLEEP_TIME",getSleepTime() + "");

			//FPS表示をする・しない
			prop.setProperty("SHOW_FPS",getShowFPS() + "");

			//効果音を鳴らす・鳴らさない
			prop.setProperty("SOUND",getPlaySound() + "");

			//BGMを流すか否か
			prop.setProperty("BGM",getPlayBGM() + "");

			//会話速度
			prop.setProperty("TALK_SPEED",getTalkSpeed() + "");

			//移動速度
			prop.setProperty("WALK_SPEED",game_.getWalkSpeedNumber() + "");

			//高速モードに設定するか否か
			prop.setProperty("HIGH_SPEC_MODE",isHighSpecMode_ + "");

			//タイマーを表示する・しない
			prop.setProperty("SHOW_TIMER",game_.getShowTimer() + "");

			//階数を表示する・しない
			prop.setProperty("SHOW_FLOOR",game_.getShowFloor() + "");

			//アイテムリストを表示する・しない
			prop.setProperty("SHOW_ITEM",game_.getShowItemList() + "");

			//ミニマップを表示する・しない
			prop.setProperty("SHOW_MAP",game_.getShowMiniMap() + "");

			//アイテムリスト位置
			java.awt.Point itemListPoint = game_.getItemListLocation();
			// Point returns its coordinates as doubles; casting back to int writes plain integers
			// that Integer.parseInt in readOptionFile can read.
			prop.setProperty("ITEM_LIST_X",((int)itemListPoint.getX()) + "");
			prop.setProperty("ITEM_LIST_Y",((int)itemListPoint.getY()) + "");

			//ミニマップ位置
			java.awt.Point miniMapPoint = game_.getMiniMapLocation();
			prop.setProperty("MINI_MAP_X",((int)miniMapPoint.getX()) + "");
			prop.setProperty("MINI_MAP_Y",((int)miniMapPoint.getY()) + "");

			//キー
			final String keys[] = {"KEY_UP", "KEY_DOWN", "KEY_LEFT", "KEY_RIGHT"
					, "KEY_DECIDE", "KEY_CANCEL"};
			for(int i = 0; i < keys.length; i++) {
				// key_ entries are chars, so each is written as its one letter, which
				// readOptionFile reads back as the first character.
				prop.setProperty(keys[i],key_[i] + "");
			}

			//ウィンドウの位置
			prop.setProperty("WINDOW_X",frame_.getX() + "");
			// The frame's current position is saved, so quit must call this before disposing of
			// the frame.
			prop.setProperty("WINDOW_Y",frame_.getY() + "");

			prop.setProperty("SCORE_SERVER",game_.getScoreServer());

			//プロパティをローカルのオプションファイルへ書き込む
			FileOutputStream out = new FileOutputStream(OPTION_FILE);
			String message = "\"Maze2\" properties";
			prop.store(out,message);
			out.close();
		//読み書きに失敗した
		} catch(Exception e) {
			LOGGER.logp(Level.WARNING,"GameApplet","uploadOptionFile()","", e);
		}
	}//end of uploadOptionFile() method

	/** ステータスバーを取得 */
	public JLabel getStatusBar() {
		return statusBar_;
	}

	/** ステータスバーに文字をセット */
	public void setStatusBarText(String text) {
		statusBar_.setText(text);
	}

	/** ステータスバーの文字を消去 */
	public void clearStatusBarText() {
		statusBar_.setText("");
	}

	/** ステータスバーの有効・無効に応じて背景色を切り替える */
	public void enableStatusBar(boolean enable) {
		// The colour shows only because the label was made opaque in the constructor.
		statusBar_.setBackground(enable ? Color.lightGray : Color.black);
	}

	/**
	 * 終了処理を行い、アプリケーションを終了する。
	 */
	public void quit() {
		// Options are saved and the game is shut down while the frame still exists, since
		// uploadOptionFile reads the frame's position. The frame is then disposed of and the VM is
		// ended.
		exit();
		frame_.dispose();
		System.exit(0);
	}

	/** 終了処理 */
	public void exit() {
		//オプションファイルを保存
		uploadOptionFile();
		game_.exit();
		// Closing the handler flushes any buffered log output before quit ends the process.
		LOGGER.getHandlers()[0].close();
	}

}//end of GameApplet class
