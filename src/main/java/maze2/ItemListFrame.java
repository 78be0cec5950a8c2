/*
 * Builds a non-resizable window with three tabs, general items as icon slots with counts, event
 * items as a name list and title items as a 4×4 icon grid, and keeps it in step with the counts
 * held by ItemList. ItemList drives it: initialize rebuilds every slot from the count array,
 * update changes one slot by zero-based index, and setItemImages fills the slots with 32×32 icons
 * cropped from sprite sheets. General indices 0–9 map to use slots, 10–14 to key slots and 15–23
 * to score slots. setApplet must come before setItemImages, icon cropping and slot clicks, since
 * image loading, image creation and focus all go through the applet.
 */
package maze2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Image;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.StringTokenizer;
import java.util.logging.Level;

import javax.swing.DefaultListModel;
import javax.swing.ImageIcon;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTabbedPane;
import javax.swing.border.SoftBevelBorder;

import useful.Useful;

/**
 * 現在のアイテム所持状態を表示するダイアログのフレームです。
 *
 * <p>
 * 当該フレームでは、所持中のアイテムの名前と数をリスト表示します。
 *
 */
public final class ItemListFrame extends JFrame implements GameVariables {
	static final long serialVersionUID = 0L;

	/** 親のゲームアプレット */
	private GameApplet applet_;

	/** アイテムリストの元イメージ */
	private Image itemImage_;

	/** 使用アイテムのアイコン */
	private JPanel[] useItemPanels_;

	/** 使用アイテムの所持数ラベル */
	private JLabel[] useItemNumberLabels_;

	/** キーアイテムのアイコン */
	private JPanel[] keyItemPanels_;

	/** キーアイテムの所持数ラベル */
	private JLabel[] keyItemNumberLabels_;

	/** スコアアイテムのアイコン */
	private JPanel[] scoreItemPanels_;

	/** スコアアイテムの所持数ラベル */
	private JLabel[] scoreItemNumberLabels_;

	/** 称号の所持有無アイコン */
	private JPanel[] titleItemPanels_;

	/** イベントアイテムの所持リスト */
	private JList eventItemList_;

	/** イベントアイテムリストの要素 */
	private DefaultListModel eventItemListModel_;

	/**
	 * Receives useItem calls when a use slot is clicked.
	 */
	private GameMaster game_;

	/**
	 * Supplies the event pickup order and event item names when the event list is rebuilt or
	 * changed.
	 */
	private ItemList itemList_;

	/**
	 * アイテムリストフレームを作成します。
	 *
	 * @param game ゲーム情報を管理するインスタンス
	 * @param itemList アイテムリスト
	 */
	public ItemListFrame(GameMaster game, ItemList itemList) {
		super("アイテムリスト");
		game_ = game;
		itemList_ = itemList;

		_setup();
	}

	/**
	 * 各GUI部品のセットアップ（生成と配置）を行います。
	 */
	private void _setup() {
		// The title-bar close button does nothing; showing and hiding go only through setVisible.
		setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
		setResizable(false);

		JTabbedPane tabbedPane = new JTabbedPane(JTabbedPane.TOP);
		// Preferred size of every general slot, which holds the icon in the centre and a three-row
		// column on the east whose last row is the count.
		Dimension dim = new Dimension(62, 38);


		// 「一般」アイテムパネルの作成
		JPanel generalPanel = new JPanel();
		generalPanel.setLayout(new BorderLayout());

		// 使用アイテムパネルの作成
		JPanel useItemPanel = new JPanel();
		useItemPanel.setLayout(new GridLayout(2, 5));
		useItemPanel.setBackground(new Color(180, 255, 180));

		// The ten use slots map to general indices 0–9.
		useItemPanels_ = new JPanel[10];
		useItemNumberLabels_ = new JLabel[10];
		for (int i = 0; i < 10; i++) {
			useItemPanels_[i] = new JPanel(new BorderLayout());
			useItemPanels_[i].setOpaque(false);
			useItemPanels_[i].setPreferredSize(dim);

			JPanel p1 = new JPanel(new GridLayout(3, 1));
			p1.setOpaque(false);
			// Shows the slot's number key, so slots 0–8 read "1key" to "9key" and slot 9 reads
			// "0key".
			JLabel labtmp = new JLabel((0 == (i + 1) % 10 ? 0 : (i + 1) % 10) + "key");
			labtmp.setOpaque(false);
			p1.add(labtmp);
			JPanel ptmp = new JPanel();
			ptmp.setOpaque(false);
			p1.add(ptmp);
			useItemNumberLabels_[i] = new JLabel("x99");
			useItemNumberLabels_[i].setOpaque(false);
			p1.add(useItemNumberLabels_[i]);
			useItemPanels_[i].add(p1, BorderLayout.EAST);

			// Slots start hidden and appear once initialize or update sees a count other than -1.
			useItemPanels_[i].setVisible(false);
			useItemPanels_[i].addMouseListener(new MouseAdapter() {
				public void mousePressed(MouseEvent e) {
					Object obj = e.getSource();
					// The loop recovers the slot index from the event source, so clicking slot j
					// uses item number j + 1; focus then goes back to the applet.
					for (int j = 0; j < 10; j++) {
						if (useItemPanels_[j] == obj) {
							game_.useItem(j + 1);
							applet_.requestFocus();
							break;
						}
					}
				}
			});

			useItemPanel.add(useItemPanels_[i]);
		}
		generalPanel.add(useItemPanel, BorderLayout.NORTH);

		// キーアイテムパネルの作成
		JPanel keyItemPanel = new JPanel();
		keyItemPanel.setLayout(new GridLayout(1, 5));
		keyItemPanel.setBackground(new Color(150, 220, 150));

		// The five key slots map to general indices 10–14.
		keyItemPanels_ = new JPanel[5];
		keyItemNumberLabels_ = new JLabel[5];
		for (int i = 0; i < 5; i++) {
			keyItemPanels_[i] = new JPanel(new BorderLayout());
			keyItemPanels_[i].setOpaque(false);
			keyItemPanels_[i].setPreferredSize(dim);

			JPanel p1 = new JPanel(new GridLayout(3, 1));
			p1.setOpaque(false);
			JPanel ptmp = new JPanel();
			ptmp.setOpaque(false);
			p1.add(ptmp);
			ptmp = new JPanel();
			ptmp.setOpaque(false);
			p1.add(ptmp);
			keyItemNumberLabels_[i] = new JLabel("×99");
			keyItemNumberLabels_[i].setOpaque(false);
			p1.add(keyItemNumberLabels_[i]);
			keyItemPanels_[i].add(p1, BorderLayout.EAST);
			keyItemPanels_[i].setVisible(false);

			keyItemPanel.add(keyItemPanels_[i]);
		}
		generalPanel.add(keyItemPanel, BorderLayout.CENTER);

		// スコアアイテムパネルの作成
		JPanel scoreItemPanel = new JPanel();
		scoreItemPanel.setLayout(new GridLayout(2, 5));
		scoreItemPanel.setBackground(new Color(150, 200, 150));

		// General indices 15–23 fill only score slots 0–8.
		scoreItemPanels_ = new JPanel[10];
		scoreItemNumberLabels_ = new JLabel[10];
		for (int i = 0; i < 10; i++) {
			scoreItemPanels_[i] = new JPanel(new BorderLayout());
			scoreItemPanels_[i].setOpaque(false);
			scoreItemPanels_[i].setPreferredSize(dim);

			// 最後の枠には所持数ラベルを付けない
			if (i < 9) {
				JPanel p1 = new JPanel(new GridLayout(3, 1));
				p1.setOpaque(false);
				JPanel ptmp = new JPanel();
				ptmp.setOpaque(false);
				p1.add(ptmp);
				ptmp = new JPanel();
				ptmp.setOpaque(false);
				p1.add(ptmp);
				scoreItemNumberLabels_[i] = new JLabel("×99");
				scoreItemNumberLabels_[i].setOpaque(false);
				p1.add(scoreItemNumberLabels_[i]);
				scoreItemPanels_[i].add(p1, BorderLayout.EAST);
			}

			scoreItemPanels_[i].setVisible(false);
			scoreItemPanel.add(scoreItemPanels_[i]);
		}
		generalPanel.add(scoreItemPanel, BorderLayout.SOUTH);

		tabbedPane.add(generalPanel, "一般", 0);


		// 「イベント」アイテムパネルの作成
		JPanel eventItemPanel = new JPanel(new GridLayout(1, 1));
		eventItemPanel.setBackground(new Color(150, 200, 150));

		eventItemListModel_ = new DefaultListModel();
		// Holds one name per held copy of an event item, in pickup order; initialize rebuilds it
		// and update adds or removes single entries.
		eventItemList_ = new JList(eventItemListModel_);

		eventItemPanel.add(new JScrollPane(eventItemList_, JScrollPane.VERTICAL_SCROLLBAR_AS_NEEDED, JScrollPane.HORIZONTAL_SCROLLBAR_NEVER));

		tabbedPane.add(eventItemPanel, "イベント", 1);


		// 「称号」アイテムパネルの作成
		JPanel titleItemPanel = new JPanel();
		titleItemPanel.setBackground(Color.black);
		JPanel ptmpTitleItems = new JPanel(new GridLayout(4, 4));
		ptmpTitleItems.setOpaque(false);

		// One 38×38 slot per title item, laid out four per row by the 4×4 grid.
		titleItemPanels_ = new JPanel[ItemList.TITLE_ITEM_NUM];
		Dimension dimtmp = new Dimension(38, 38);
		for (int i = 0; i < ItemList.TITLE_ITEM_NUM; i++) {
			titleItemPanels_[i] = new JPanel(new BorderLayout());
			titleItemPanels_[i].setOpaque(false);
			titleItemPanels_[i].setPreferredSize(dimtmp);
			ptmpTitleItems.add(titleItemPanels_[i]);
		}
		titleItemPanel.add(ptmpTitleItems);

		tabbedPane.add(titleItemPanel, "称号", 2);


		getContentPane().add(tabbedPane);
		this.pack();
	}

	/**
	 * アイテムリストのGUI部品を初期化します。
	 *
	 * @param itemNum アイテム所持状態配列
	 */
	public void initialize(short[] itemNum) {
		for (int i = 0; i < ItemList.GENERAL_ITEM_NUM; i++) {
			if (i < 10) {
				// Visibility only tests for -1, so a slot whose count has dropped to 0 stays shown
				// as x0.
				useItemPanels_[i].setVisible(itemNum[i] != -1);
				useItemNumberLabels_[i].setText("x" + itemNum[i]);
			} else if (i < 15) {
				keyItemPanels_[i - 10].setVisible(itemNum[i] != -1);
				keyItemNumberLabels_[i - 10].setText("x" + itemNum[i]);
			} else {
				scoreItemPanels_[i - 15].setVisible(itemNum[i] != -1);
				scoreItemNumberLabels_[i - 15].setText("x" + itemNum[i]);
			}
		}

		// イベントアイテムの表示
		eventItemListModel_.clear();
		// Names come from the pickup order, so an item picked up twice is listed twice; numbers
		// with no name in getEventItemName add a null element.
		ArrayList order = itemList_.getEventItemOrder();
		for (Iterator it = order.iterator(); it.hasNext(); ) {
			Integer itemNo = (Integer) it.next();
			eventItemListModel_.addElement(itemList_.getEventItemName(itemNo.intValue()));
		}

		// タイトルアイテムの表示
		for (int i = 0; i < ItemList.TITLE_ITEM_NUM; i++) {
			// Each title slot reads the count at TITLE_ITEM_PTR + i, the same indices getTitleNum
			// checks.
			titleItemPanels_[i].setVisible(itemNum[ItemList.TITLE_ITEM_PTR + i] != -1);
		}
	}

	/**
	 * 親のゲームアプレットを設定します。
	 *
	 * @param applet ゲームアプレット
	 */
	public void setApplet(GameApplet applet) {
		applet_ = applet;
	}

	/**
	 * 各アイテムのアイコン画像を設定します。
	 */
	public void setItemImages() {
		// 一般アイテム画像の作成
		_loadItemImage("item.png");

		SoftBevelBorder border = new SoftBevelBorder(SoftBevelBorder.LOWERED);
		// General index i takes the icon for item number i + 1 from item.png and goes into the
		// slot given by the same index split as initialize; every slot shares one border instance.
		for (int i = 0; i < ItemList.GENERAL_ITEM_NUM; i++) {
			JLabel label = new JLabel(new ImageIcon(getItemImage(i + 1, itemImage_)));
			if (i < 10) {
				useItemPanels_[i].add(label, BorderLayout.CENTER);
				useItemPanels_[i].setBorder(border);
			} else if (i < 15) {
				keyItemPanels_[i - 10].add(label, BorderLayout.CENTER);
				keyItemPanels_[i - 10].setBorder(border);
			} else {
				scoreItemPanels_[i - 15].add(label, BorderLayout.CENTER);
				scoreItemPanels_[i - 15].setBorder(border);
			}
		}
		// The general sheet is flushed before the title sheet is loaded into the same field.
		_flushItemImage();

		// タイトルアイテム画像の作成
		_loadItemImage("title_item.png");

		// _getTitleItemImage crops from itemImage_, which now holds title_item.png.
		for (int i = 0; i < ItemList.TITLE_ITEM_NUM; i++) {
			JLabel label = new JLabel(new ImageIcon(_getTitleItemImage(i)));
			titleItemPanels_[i].add(label, BorderLayout.CENTER);
			// All title slots are hidden here, whatever initialize set earlier, until the next
			// initialize or update shows them.
			titleItemPanels_[i].setVisible(false);
		}
		_flushItemImage();

		repaint();
	}

	/**
	 * アイテムの所持数を更新します。
	 *
	 * @param itemNo アイテム番号
	 * @param num 所持数
	 */
	public void update(int itemNo, int num) {
		// itemNo is zero-based; after the three general ranges come titles from TITLE_ITEM_PTR
		// upward, leaving indices 24–105 to the event branch. A num of -1 leaves visibility as it
		// is and only rewrites the label.
		if (itemNo < 10) {
			if (num != -1) useItemPanels_[itemNo].setVisible(true);
			useItemNumberLabels_[itemNo].setText("x" + num);
		} else if (itemNo < 15) {
			if (num != -1) keyItemPanels_[itemNo - 10].setVisible(true);
			keyItemNumberLabels_[itemNo - 10].setText("x" + num);
		} else if (itemNo < ItemList.GENERAL_ITEM_NUM) {
			if (num != -1) scoreItemPanels_[itemNo - 15].setVisible(true);
			scoreItemNumberLabels_[itemNo - 15].setText("x" + num);
		} else if (ItemList.TITLE_ITEM_PTR <= itemNo) {
			// Title slots have no count label, so only visibility changes.
			if (num != -1) titleItemPanels_[itemNo - ItemList.TITLE_ITEM_PTR].setVisible(true);
		} else {
			// Adds one back to get the item number the name lookup expects.
			String str = itemList_.getEventItemName(itemNo + 1);
			// One entry per item held: a count above the entries listed adds one, else one goes.
			if (num > Collections.frequency(Collections.list(eventItemListModel_.elements()), str)) {
				eventItemListModel_.addElement(str);
			} else {
				eventItemListModel_.removeElement(str);
			}
		}

		repaint();
	}

	/**
	 * 各アイテムに対応した画像をメイン画像ファイルから切り出して取得します。
	 *
	 * @param itemNo アイテム番号
	 * @param image メイン画像ファイル
	 * @return 切り出した画像
	 */
	public Image getItemImage(int itemNo, Image image) {
		Image img = null;
		try {
			// Each line of ITEM_FILE other than blank or '#'-prefixed lines starts with a
			// hexadecimal item id; for the matching id the third and fourth space-separated tokens
			// give the pixel x and y.
			String[] str = Useful.getResourceStrs(getClass().getClassLoader(), ITEM_FILE);

			int x = -1;
			int y = -1;
			for (int i = 0; i < str.length; i++) {
				if (0 == str[i].length() || '#' == str[i].charAt(0)) continue;

				StringTokenizer st = new StringTokenizer(str[i], " ");
				int id = Integer.parseInt(st.nextToken(), 16);
				if (id == itemNo) {
					// 次のトークンは読み飛ばす
					st.nextToken();

					x = Integer.parseInt(st.nextToken());
					y = Integer.parseInt(st.nextToken());

					break;
				}
			}
			// With no matching line, null is returned and no image is created.
			if (x == -1 || y == -1) return null;

			// 32ドット単位での切り出し位置の調整
			if (itemNo == 0x01 || itemNo == 0x06 || itemNo == 0x10 || itemNo == 0x11 ||
				itemNo == 0x13 || itemNo == 0x14) {
				x += 32 * 1;
			}
			if (itemNo == 0x08 || itemNo == 0x15) x += 32 * 2;

			// Crops one 32×32 cell; the image is created through the applet, so setApplet must
			// have been called.
			img = applet_.createImage(new FilteredImageSource(image.getSource(), new CropImageFilter(x, y, 32, 32)));
		} catch (Exception e) {
			// Any failure, such as a malformed number, is logged and null is returned.
			LOGGER.logp(Level.WARNING, "ItemListFrame", " getItemImage()", "", e);
		}
		return img;
	}

	/**
	 * 称号アイテムの画像を取得します。
	 *
	 * @param titleNo 称号番号
	 * @return 称号アイテムの画像
	 */
	private Image _getTitleItemImage(int titleNo) {
		Image img = null;
		try {
			// Cells run four per row, so title 5 gives x 32, y 32.
			int x = 32 * (titleNo % 4);
			int y = 32 * (titleNo / 4);

			img = applet_.createImage(new FilteredImageSource(itemImage_.getSource(), new CropImageFilter(x, y, 32, 32)));
		} catch (Exception e) {
			LOGGER.logp(Level.WARNING, "ItemListFrame", "_getTitleItemImage()", "", e);
		}
		return img;
	}

	/**
	 * アイテム全般の元画像を取得します。
	 *
	 * @param filename ファイル名
	 */
	private void _loadItemImage(String filename) {
		try {
			itemImage_ = applet_.loadImage(IMAGE_DIR + filename);
			// Waits for the sheet to finish loading so the crops taken next see the whole image.
			applet_.waitImageLoading(itemImage_);
		} catch (Exception e) {
			LOGGER.logp(Level.WARNING, "ItemListFrame", "_loadItemImage()", "", e);
		}
	}

	/**
	 * 利用済みイメージを解放します。
	 */
	public void flushImages() {
		_flushItemImage();
	}

	/**
	 * アイテムの元イメージを解放します。
	 */
	private void _flushItemImage() {
		// The null check makes a second call do nothing.
		if (itemImage_ != null) {
			itemImage_.flush();
			// Clearing the field drops the reference to the sheet and marks it as released for the
			// next check.
			itemImage_ = null;
		}
	}
}
