/*
 * Lets the player pick a letter from A to Z for each of six actions and passes the choices to
 * GameApplet. The constructor builds one row per action, each a label and a combo box preselected
 * from applet.getKey, plus a final OK row. Because the dialog is modal, setVisible(true) does not
 * return until dispose. actionPerformed refuses any duplicate letter and leaves the dialog open;
 * otherwise it stores every choice through applet.setKey and closes.
 */
package maze2;

import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.LayoutManager;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;

import useful.WindowFuncs;

public final class KeySetDialog extends JDialog implements ActionListener {
  static final long serialVersionUID = 0L;
  private GameApplet applet_;

  /**
   * Combo box i edits the key of action i, and the same index i is passed to getKey and setKey.
   */
  private JComboBox[] keyCBox_;

  KeySetDialog(JFrame owner, GameApplet applet) {
    super(owner, "キー設定", true);
    applet_ = applet;
    _setupDialog();
    pack();
    WindowFuncs.setCenter(this);
    setVisible(true);
  }

  /**
   * ダイアログの内容を設定.
   *
   */
  private void _setupDialog() {
    JPanel addPane;

    // Seven rows: the six action rows plus the OK button row.
    getContentPane().setLayout(new GridLayout(7, 1));

    // ラベルの読み込み
    String[] buttonLabel = {"上", "下", "左", "右", "決定", "キャンセル"};
    // ラベル配置のマネージャ
    LayoutManager lineManager = new GridLayout(1, 2);
    // コンボボックスの大きさ
    Dimension comboSize = new Dimension(90, 14);

    String[] keys = new String[26];
    for (int i = 0;i < 26;i++) {
      keys[i] = "" + (char) ('A' + i);
    }

    keyCBox_ = new JComboBox[buttonLabel.length];
    for (int i = 0;i < buttonLabel.length;i++) {
      addPane = new JPanel();
      addPane.setLayout(lineManager);

      JLabel label = new JLabel(buttonLabel[i]);
      keyCBox_[i] = new JComboBox<>(keys);
      keyCBox_[i].setPreferredSize(comboSize);
      // The index is the letter's offset from 'A', so a stored key of 'D' selects index 3; this
      // expects getKey to return an uppercase letter.
      keyCBox_[i].setSelectedIndex(applet_.getKey(i) - 'A');

      addPane.add(label);
      addPane.add(keyCBox_[i]);
      getContentPane().add(addPane);
    }
    addPane = new JPanel();
    addPane.setLayout(new FlowLayout());
    JButton okButton = new JButton("OK");
    okButton.addActionListener(this);
    addPane.add(okButton);
    getContentPane().add(addPane);
  }

  /**
   * 閉じる(OKボタン).
   * 
   * @param e ActionEvent
   */
  @Override
  public void actionPerformed(ActionEvent e) {
    // Each pair is compared once, j against every later i, and the first clash ends the handler
    // before any key is written.
    for (int j = 0;j < keyCBox_.length;j++) {
      int check = keyCBox_[j].getSelectedIndex();
      for (int i = j + 1;i < keyCBox_.length;i++) {
        if (keyCBox_[i].getSelectedIndex() == check) {
          JOptionPane.showMessageDialog(this, "複数の動作に同じキーを割り当てることはできません。", "キーの重複",
                                        JOptionPane.ERROR_MESSAGE);
          return;
        }
      }
    }
    for (int i = 0;i < keyCBox_.length;i++) {
      // Items are the one-letter strings built in _setupDialog, so charAt(0) is the letter itself.
      applet_.setKey(i, keyCBox_[i].getSelectedItem().toString().charAt(0));
    }
    this.dispose();
  }
}
