/*
 * Shows a window where the player picks a fixed number of event items, one per combo box, and
 * reports the chosen positions back to the GiveItemEvent. Each box lists event item names in the
 * ItemList's event order and ends with a "choose nothing" entry. Closing the window, pressing the
 * applet's key 5, or leaving any box on "choose nothing" reports an empty array. The OK button,
 * Enter or the applet's key 4 reports the picks sorted in ascending order, and each of these paths
 * calls select and then disposes the frame.
 */
package maze2.event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.FlowLayout;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.util.Iterator;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;

import maze2.GameApplet;
import maze2.GameVariables;
import maze2.ItemList;

class EventItemListFrame extends JFrame implements ActionListener, GameVariables{
	static final long serialVersionUID = 0;

	private JComboBox combos_[];
	private GameApplet applet_;
	private GiveItemEvent giveItemEvent_;
	private ItemList itemList_;
	
	EventItemListFrame(GiveItemEvent giveItemEvent, ItemList itemList, GameApplet applet){
		giveItemEvent_ = giveItemEvent;
		itemList_ = itemList;
		applet_ = applet;
		
		
		_setup();
	}


	private void _setup(){
		this.addWindowListener(
			new WindowAdapter(){
				public void windowClosing(WindowEvent e){
					// An empty array tells the event that no item was chosen.
					int selected[] = {};
					giveItemEvent_.select(selected);
					dispose();
				}
			}
		);
		
		Container con = getContentPane();
		con.setLayout(new BorderLayout());
		con.setBackground(new Color(180,220,180));
		
		JPanel panTop = new JPanel(new GridLayout(2,1));
		panTop.setOpaque(false);
		
		//ラベルを作る
		int max = giveItemEvent_.getSelectingNum();
		JLabel labelTop = new JLabel("<html>アイテムを<font color=#ff6600 size=+1>"+max+"個</font>選んでOKボタンを押してください。</html>");
		labelTop.setOpaque(false);
		panTop.add(labelTop);
		
		JLabel labelTop2 = new JLabel("2つ目以降はCtrlキーを押しながら選択してください。");
		labelTop2.setOpaque(false);
		panTop.add(labelTop2);
		
		con.add(panTop,BorderLayout.NORTH);
		

		JPanel panCenter = new JPanel(new GridLayout(max,1));
		panCenter.setOpaque(false);
		
		// コンボボックス
		combos_ = new JComboBox[max];
		for(int i=0;i<max;i++){
			// A fresh iterator is taken for each box so that every box receives the full list.
			Iterator it = itemList_.getEventItemOrder().iterator();
			combos_[i] = new JComboBox();
			combos_[i].setOpaque(false);
			while(it.hasNext()){
				Object o = it.next();
				int index = ((Integer)o).intValue();
				combos_[i].addItem(itemList_.getEventItemName(index));
			}
			// Added last, so its index always equals getItemCount()-1, which _getSelectedItems
			// relies on.
			combos_[i].addItem("何も選ばない");
			
			combos_[i].addKeyListener(
				new KeyAdapter(){
					public void keyPressed(KeyEvent e){
						int code = e.getKeyCode();
						if(code == KeyEvent.VK_ENTER || code == applet_.getKey(4)){
							boolean popupFlag = false;
							// If any popup was open, this press only closes the popups, and a
							// later press with all popups closed submits.
							for(int j=0;j<combos_.length;j++){
								if(combos_[j].isPopupVisible()) popupFlag = true;
								combos_[j].hidePopup();
							}
							
							if(popupFlag == false){
								_getSelectedItems();
							}
						//選択なしでイベントを終了
						}else if(code == applet_.getKey(5)){
							int[] selectNum = {};
							giveItemEvent_.select(selectNum);
							dispose();
						}
					}
				}
			);
			
			JLabel tmpLabel = new JLabel((i+1)+"つめ");
			tmpLabel.setOpaque(false);
			JPanel tmpPan = new JPanel(new FlowLayout());
			tmpPan.setOpaque(false);
			tmpPan.add(tmpLabel);
			tmpPan.add(combos_[i]);
			panCenter.add(tmpPan);
		}
		con.add(panCenter,BorderLayout.CENTER);
		
		JPanel panBottom = new JPanel();
		panBottom.setOpaque(false);
		JButton okButton = new JButton("OK");
		okButton.addActionListener(this);
		panBottom.add(okButton);
		
		con.add(panBottom,BorderLayout.SOUTH);
		
		pack();
	}
	
	private void _getSelectedItems(){
		int max = giveItemEvent_.getSelectingNum();
		int num[] = new int[max];
		for(int i=0;i<max;i++){
			// The selected index is a position in the event item order, not the item index stored
			// there.
			num[i] = combos_[i].getSelectedIndex();
			
			//「何も選ばない」を選んだ時は
			//イベント終了
			if(num[i]==combos_[i].getItemCount()-1){
				num = new int[0];
				break;
			}
		}
		
		//出力順だけ並び替え
		if(num.length > 0){
			// Bubble sort on the picked positions, keeping duplicates: {2,0,1} becomes {0,1,2}
			// after one swapping pass, and a second pass with no swaps ends the loop.
			int sort = 1;
			while(sort != 0){
				sort = 0;
				for(int j=0;j<max-1;j++){
					if(num[j]>num[j+1]){
						int store = num[j];
						num[j] = num[j+1];
						num[j+1] = store;
						sort = 1;
					}
				}
			}
		}
		giveItemEvent_.select(num);
		dispose();
	}
	
	
	public void actionPerformed(ActionEvent ae){
		_getSelectedItems();
	}
}
