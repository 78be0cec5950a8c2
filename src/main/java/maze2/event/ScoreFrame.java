/*
 * A Swing window that asks for a code name and password, checks the name, posts the current score
 * and stage to a server-side CGI script and shows the rank or error code the server returns.
 * actionPerformed handles the three buttons and Enter in either field. Sending checks the input
 * and stores the credentials in static fields that later frames use to pre-fill their fields. It
 * then locks the inputs and calls _sendScore, which calls _connectScoreCGI and turns its integer
 * into a title and message. Closing by button or window calls _finish, which disposes the frame
 * and notifies the EndingEvent.
 */
package maze2.event;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.GridLayout;
import java.awt.Toolkit;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.logging.Level;

import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import maze2.GameVariables;

import useful.StringFuncs;

/**
 * スコア登録用のフレーム.
 */
final class ScoreFrame extends JFrame implements ActionListener, GameVariables{
	
		//============================  static definition
		static final long serialVersionUID = 0L;
		
		//********************  Error code
		private final int ERR_UNDER_RECORD = 0;
		/**
		 * The server answers with one integer: zero and these negative values are result codes,
		 * and any other value is handled as a rank.
		 */
		private final int ERR_RANK_OUT = -1;
		private final int ERR_CONNECTION = -2;
		private final int ERR_CGI_NOT_FOUND = -3;
		private final int ERR_CERT_FAILED = -4;
		private final int ERR_DUP_NAME = -5;
		private final int ERR_DECRYPTION = -6;
		
		//********************  Constants
		private static final int NAME_MAX = 16;
	
		
		//============================  private static field
		private static String uid__;
		/**
		 * Static, so they outlive this frame: set only after the name passes validation, read by
		 * _connectScoreCGI, and used to pre-fill the fields of the next frame (null leaves them
		 * empty).
		 */
		private static String pwd__;
		
		//============================  private field
		private JTextField uidTf_;
		private JPasswordField pwdTf_;
		private JButton sendScoreButton_;
		private JLabel mainLabel_;
		
		private String msg_;
		/**
		 * Set while a send is in progress so actionPerformed ignores further actions.
		 */
		private boolean isSending_;
		private boolean isFinished_;
		
		/**
		 * Score last sent that came back with a rank; starting at -1 means the first send of any
		 * non-negative score contacts the server.
		 */
		private int sentScore_;
		private int score_;
		private int stage_;
		private String scoreServer_;
		
		private EndingEvent event_;
	
		/**
		 * Kept as a field so _resize can detach and re-add it after the label text changes.
		 */
		private JPanel mainLabelPanel_ = new JPanel();
		
	
			
		//============================  constructor
		/**
		 * 送信先サーバ、スコア、ステージを指定してフレームを作成する。
		 */
		ScoreFrame(	EndingEvent ee, String scoreServer, int score, int stage	){
			super("\u30b9\u30b3\u30a2\u767b\u9332");
			scoreServer_ = scoreServer;
			event_ = ee;
			score_ = score;
			stage_ = stage;
			sentScore_ = -1;
			msg_ = null;
			_setup();
		} // constructor
	
		private void _setup(){
			Container c = getContentPane();
			c.setLayout(new BorderLayout());
			JLabel l = new JLabel("\u4ee5\u4e0b\u306e\u30c7\u30fc\u30bf\u3092\u5165\u529b\u3057\u3066\u304f\u3060\u3055\u3044\u3002");
			mainLabel_ = l;
			mainLabelPanel_.add(l);
			c.add(mainLabelPanel_, BorderLayout.NORTH);
			
			//****************  コードネーム、パスワード、ヘルプボタンなど
			JPanel northPanel = new JPanel(new BorderLayout());
			JPanel temp = new JPanel(new GridLayout(2,1));
			JPanel temp2 = new JPanel(new GridLayout(2,1));
			
			l = new JLabel("\u30b3\u30fc\u30c9\u30cd\u30fc\u30e0");
			// NAME_MAX here sets only the field's display width in columns; the 16-character limit
			// is applied in actionPerformed.
			uidTf_ = new JTextField(uid__, NAME_MAX);
			// Pressing Enter here also reaches actionPerformed and normally ends in its final send
			// branch, like the send button.
			uidTf_.addActionListener(this);
			temp.add(l); temp2.add(uidTf_);
			
			l = new JLabel("\u30d1\u30b9\u30ef\u30fc\u30c9");
			pwdTf_ = new JPasswordField(pwd__, NAME_MAX);
			pwdTf_.setEchoChar('*');
			pwdTf_.addActionListener(this);
			temp.add(l); temp2.add(pwdTf_);
			
			northPanel.add(temp, BorderLayout.WEST);
			northPanel.add(temp2, BorderLayout.CENTER);

			
			//****************  登録ボタンなど
			c.add(northPanel, BorderLayout.CENTER);
			JPanel p = new JPanel();
			
			sendScoreButton_ = new JButton("\u9001\u4fe1");
			sendScoreButton_.setActionCommand("send_score");
			sendScoreButton_.addActionListener(this);
			p.add(sendScoreButton_);
			
			JButton b = new JButton("\u8aac\u660e");
			b.setActionCommand("explain");
			b.addActionListener(this);
			p.add(b);
			
			b = new JButton("\u9589\u3058\u308b");
			b.setActionCommand("close");
			b.addActionListener(this);
			p.add(b);
			
			c.add(p, BorderLayout.SOUTH);
			pack();
			_centering(this);
			// Closing the window takes the same path as the close button, so the EndingEvent is
			// told either way.
			addWindowListener(new WindowAdapter(){
				@Override
				public void windowClosing(WindowEvent e){
					_finish();
				} // windowClosing()
			});			
		} // _setup()
	

		/**
		 * Posts "arg=" followed by name, password, score and stage separated by tabs. The stage is
		 * formatted by StringFuncs.getFilledString with width 4 and fill '0'. The method reads the
		 * whole reply and parses its last line as the result. For example, the reply "ok\n3" gives
		 * 3. Any exception, including a failed connection or a last line that is not a number,
		 * yields ERR_CGI_NOT_FOUND.
		 */
		private int _connectScoreCGI(){	
			String path = "java/maze2/register_score.cgi";
			StringBuffer sb = null;
			PrintStream out = null;
			DataInputStream in = null;
			int ret = ERR_CGI_NOT_FOUND;
			
			try{
				// scoreServer_ is joined to the path with no separator, so it must end with '/'.
				URL url = new URL(scoreServer_ + path);
				URLConnection con = url.openConnection();
				
				con.setDoOutput(true); // リクエスト本文を送信する
				con.setDoInput(true); // 応答を受信する
				con.setUseCaches(false);

				// post 形式
				con.setRequestProperty("Content-type", "text/plain");

				// With doOutput set, writing the body makes the HTTP connection send a POST. The
				// stream is closed and nulled here so the finally block does not close it again.
				out = new PrintStream(con.getOutputStream());
				String tmp = StringFuncs.getFilledString(stage_, 4, '0');
				out.print("arg=" + uid__ + "\t" + pwd__ + "\t" + score_ + "\t" + tmp);
				out.flush();
				out.close();
				out = null;
				
				in = new DataInputStream(con.getInputStream());
				
				
				// A read failure is only logged; whatever text was read so far is still parsed
				// below. Each byte becomes one char, so only single-byte text arrives intact.
				try{
					sb = new StringBuffer();
					int ch;
					while((ch = in.read()) != -1){
						sb.append((char)ch);
					}
					in.close();
					in = null;
				}catch(Exception e){
					LOGGER.logp(Level.WARNING, "ScoreFrame", "_connectScoreCGI()", e.getMessage());
				}
				
				// 応答の最終行を結果コードとして読む
				if(sb != null){
					String cgiRes = sb.toString();
					// lastIndexOf finds the final newline; if there is none, the whole reply is
					// parsed. A reply ending in '\n' leaves an empty string, which parseInt
					// rejects.
					int pos = cgiRes.lastIndexOf('\n');
					if(pos != -1) cgiRes = cgiRes.substring(pos+1);
					ret = Integer.parseInt(cgiRes);
				}
			}catch(Exception e){
				if(sb != null) System.out.println("Error in ScoreFrame._connectScoreCGI(): send error : " + sb.toString());
				LOGGER.logp(Level.WARNING, "ScoreFrame", "_connectScoreCGI():send", e.getMessage());
				ret = ERR_CGI_NOT_FOUND;
			}finally{
				// Closes whichever stream the try block left open after an exception.
				if(out != null) out.close();
				if(in != null) try{ in.close(); }catch(IOException e){ }
			}
			return ret;
		} // _connectScoreCGI()
	
		
		/**
		 * CGI を実行してスコアを転送する。
		 */
		private void _sendScore(){
			// Default title, kept when the result is a rank, a rank-out or below-record code, or
			// when no send happens.
			String title = "\u30b9\u30b3\u30a2\u9001\u4fe1\u7d50\u679c";

			// Default message, shown when no send happens or on ERR_RANK_OUT.
			msg_ = "\u30e9\u30f3\u30af\u30a4\u30f3\u3057\u307e\u305b\u3093\u3067\u3057\u305f\u3002";
			// The server is skipped unless the score beats the last ranked send. For example,
			// after a rank for 500, sending 500 again only shows the default message.
			if(score_ > sentScore_){
				int rank = _connectScoreCGI();
				switch(rank){
				case ERR_DUP_NAME:
					title = "\u305d\u306e\u304a\u540d\u524d\u306f\u3059\u3067\u306b\u4f7f\u308f\u308c\u3066\u3044\u307e\u3059";
					msg_ = "\u305d\u306e\u304a\u540d\u524d\u306f\u3059\u3067\u306b\u4f7f\u308f\u308c\u3066\u3044\u307e\u3059\u3002\u5225\u306e\u540d\u524d\u306b\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
					break;
				case ERR_CERT_FAILED:
					title = "\u8a8d\u8a3c\u3055\u308c\u307e\u305b\u3093\u3067\u3057\u305f";
					msg_ = "\u30b3\u30fc\u30c9\u30cd\u30fc\u30e0\u304b\u30d1\u30b9\u30ef\u30fc\u30c9\u304c\u9055\u3044\u307e\u3059\u3002";
					break;
				case ERR_CGI_NOT_FOUND:
					title = "\u30b5\u30fc\u30d0\u306b\u63a5\u7d9a\u3067\u304d\u307e\u305b\u3093";
					msg_ = "\u73fe\u5728\u30b5\u30fc\u30d0\u306e\u4e0d\u8abf\u306b\u3088\u308a\u30b9\u30b3\u30a2\u767b\u9332\u304c\u3067\u304d\u307e\u305b\u3093\u3002";
					break;
				case ERR_CONNECTION:
					title = "\u30b5\u30fc\u30d0\u304c\u6df7\u96d1\u3057\u3066\u3044\u307e\u3059";
					msg_ = "\u5c11\u3057\u5f85\u3063\u3066\u3082\u3046\u4e00\u5ea6\u8a66\u3057\u3066\u304f\u3060\u3055\u3044\u3002";
					break;
				case ERR_DECRYPTION:
					title = "\u53d7\u4fe1\u62d2\u5426\u3055\u308c\u307e\u3057\u305f";
					msg_ = "\u73fe\u5728\u30b5\u30fc\u30d0\u306e\u4e0d\u8abf\u306b\u3088\u308a\u30b9\u30b3\u30a2\u767b\u9332\u304c\u3067\u304d\u307e\u305b\u3093\u3002";
					break;
				case ERR_RANK_OUT:
				case ERR_UNDER_RECORD:
					// Both codes share this branch; only ERR_UNDER_RECORD replaces the default
					// message.
					if(rank == ERR_UNDER_RECORD){
						msg_ = "\u524d\u306e\u8a18\u9332\u3092\u4e0a\u56de\u308a\u307e\u305b\u3093\u3067\u3057\u305f\u3002";
					}
					
					break;
				default:
					// Any value not listed above is treated as a rank: 1, values under 11, and the
					// rest each get their own message.
					if(rank == 1){
						msg_ = "\u30e9\u30f3\u30ad\u30f3\u30b0" + rank + "\u4f4d\u3067\u3059\uff01  \u304a\u3081\u3067\u3068\u3046\u3054\u3056\u3044\u307e\u3059\uff01";
					}else if(rank < 11){
						msg_ = "\u30e9\u30f3\u30ad\u30f3\u30b0" + rank + "\u4f4d\u3067\u3059\u3002\u30d9\u30b9\u30c8\u30c6\u30f3\u5165\u308a\u3057\u307e\u3057\u305f\uff01";
					}else{
						msg_ = rank + "\u4f4d\u306b\u30e9\u30f3\u30af\u30a4\u30f3\u3057\u307e\u3057\u305f\u3002";
					}
				// Recording the score here is what makes a repeat send of the same score skip the
				// server.
				sentScore_ = score_;
				} // switch
			} // if
			
			setTitle(title);

			// The new text can change the label's width, so the frame is resized and centred
			// again.
			mainLabel_.setText(msg_);

			_resize();
			_centering(this);
			isSending_ = false;
		} // sendScore()
		
		private void _centering(Window w){
			w.pack();
			Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();
			Dimension frameSize = w.getSize();
			// Half the spare space on each axis, shifted up 20 pixels. For example, a 400x150
			// frame on a 1920x1080 screen goes to (760, 445).
			w.setLocation(	(screenSize.width-frameSize.width)>>1,
							((screenSize.height-frameSize.height)>>1) - 20	);
		} // _centering()
		
		
		/**
		 * 終了したかを調べる。
		 */
		public boolean isFinished(){
			// Becomes true once _finish has run.
			return isFinished_;
		}
		
		
		/**
		 * 使用不可の文字を含むかを調べる。
		 * @return 使用不可の文字を含めば true
		 */
		private boolean _isInvalidLetter(String s){
//			チェックする文字たち
			char[] invalidLetters = {'"', '\'', '`', '\\', '<', '\t'};
			
			int pos;
			
			// Returns true at the first of the six characters found; the scan order does not
			// change the result.
			for(int i = invalidLetters.length-1; i >= 0; i--){
				pos = s.indexOf(invalidLetters[i]);
				if(pos != -1) return true;
			}
			
			return false;
		} // _isInvalidLetter
		
		
		
		private void _resize(){
			// The label panel is taken out and put back in NORTH before pack so the frame is sized
			// for the current label text.
			remove(mainLabelPanel_);
			getContentPane().add(mainLabelPanel_, BorderLayout.NORTH);
			pack();
			
			_centering(this);
		} // _resize()
		
		
		//============================  interface
		//********************  ActionListener
		public void actionPerformed(ActionEvent e){
			// Every button and field is ignored while a send is in progress.
			if(isSending_) return;
			String cmd = e.getActionCommand();
			if(cmd.equals("explain")){
				String s = "<html>Acme's\u30b2\u30fc\u30e0\u306e\u30e6\u30fc\u30b6\u767b\u9332\u3092\u3055\u308c\u3066\u3044\u308b\u65b9\u306f\u3001\u30b3\u30fc\u30c9\u30cd\u30fc\u30e0\u3068\u30d1\u30b9\u30ef\u30fc\u30c9\u3092\u5165\u529b\u3057\u3066<br>\u9001\u4fe1\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002<br><br>\u30e6\u30fc\u30b6\u767b\u9332\u3092\u3055\u308c\u3066\u3044\u306a\u3044\u65b9\u306f\u3001\u30b3\u30fc\u30c9\u30cd\u30fc\u30e0\u6b04\u306b\u304a\u540d\u524d\uff08\u5168\u89d216\u6587\u5b57\u4ee5\u5185\u3001\u672c\u540d\u4ee5\u5916\uff09<br>\u3092\u5165\u529b\u3057\u3001\u30d1\u30b9\u30ef\u30fc\u30c9\u6b04\u306b\u306f\u4f55\u3082\u5165\u529b\u305b\u305a\u306b\u767b\u9332\u30dc\u30bf\u30f3\u3092\u62bc\u3057\u3066\u304f\u3060\u3055\u3044\u3002<br><br>\u306a\u304a\u30e6\u30fc\u30b6\u767b\u9332\u3055\u308c\u3066\u3044\u306a\u3044\u65b9\u306e\u8a18\u9332\u306f\u3001\u767b\u9332\u6708\u306e\u9593\u306e\u307f\u4fdd\u5b58\u3055\u308c\u307e\u3059\u3002<br><br><b>\u6ce8\u610f</b><br>&nbsp;&nbsp;\u30fb\u9001\u4fe1\u30dc\u30bf\u30f3\u3092\u62bc\u3059\u524d\u306b\u3001\u30a4\u30f3\u30bf\u30fc\u30cd\u30c3\u30c8\u306b\u63a5\u7d9a\u3057\u3066\u304f\u3060\u3055\u3044\u3002<br>&nbsp;&nbsp;\u30fb\u540d\u524d\u306b,.\"'`\\&lt;\u3084\u30bf\u30d6\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093\u3002<br>&nbsp;&nbsp;\u30fb\u7a7a\u767d\u306e\u307f\u306e\u540d\u524d\u306f\u4f7f\u7528\u3067\u304d\u307e\u305b\u3093\u3002</html>";
				// 詳細な内容は JLabel で
				JLabel m = new JLabel();
				m.setBackground(new Color(210,210,210));
				m.setFont(new Font("Monospaced",	Font.PLAIN, 14));
				m.setText(s);
				JOptionPane.showMessageDialog(
						this,
						m,
						"\u5165\u529b\u306e\u8aac\u660e",
						JOptionPane.INFORMATION_MESSAGE
						);
			}else if(cmd.equals("close")){
				_finish();
			}else{
				// The send branch validates the name. On each failure it shows a message, resizes
				// and returns without sending.
				String uid = uidTf_.getText();
				char [] psd = pwdTf_.getPassword();
				// An empty password field gives "", not null.
				String pwd = "";
				if(psd != null && psd.length != 0){
					pwd = new String(psd);
				}
				if(uid == null || uid.length() == 0){
					mainLabel_.setText("\u30b3\u30fc\u30c9\u30cd\u30fc\u30e0\u304c\u5165\u529b\u3055\u308c\u3066\u3044\u307e\u305b\u3093\u3002");
					_resize();
					return;
				}
				if(_isInvalidLetter(uid)){
					mainLabel_.setText("\u4f7f\u7528\u4e0d\u53ef\u306e\u6587\u5b57\u304c\u3042\u308a\u307e\u3059\u3002");
					_resize();
					return;
				}
				// NAME_MAX 文字までに切り詰め、スペースのみかを判定
				boolean spaceOnly = true;
				StringBuffer sb = new StringBuffer();
				int len = uid.length();
				
				for(int j = 0; j < len && j < NAME_MAX; j++){
					char ch = uid.charAt(j);
					if(ch != ' ') spaceOnly = false;
					sb.append(ch);
				}
				if(spaceOnly){
					mainLabel_.setText("\u7a7a\u767d\u306e\u307f\u306e\u540d\u524d\u306f\u7121\u52b9\u3067\u3059\u3002");
					_resize();
					return;
				}
				// The credentials go into the static fields before sending, because
				// _connectScoreCGI reads them from there.
				uid__ = sb.toString();
				pwd__ = pwd;
				setTitle("\u30b9\u30b3\u30a2\u9001\u4fe1\u4e2d");
				// The inputs are disabled for the duration of _sendScore and re-enabled after it
				// returns.
				isSending_ = true;
				uidTf_.setEnabled(false);
				pwdTf_.setEnabled(false);
				sendScoreButton_.setEnabled(false);
				_sendScore();
				sendScoreButton_.setEnabled(true);
				if(pwd__ != null) uidTf_.setEnabled(true);
				pwdTf_.setEnabled(true);
			}
		} // actionPerformed()

		
		/**
		 * Reached from the close button and from closing the window; it marks the frame finished,
		 * disposes it and hands control back to the EndingEvent.
		 */
		private void _finish(){
			isFinished_ = true;
			dispose();
			event_.finishScoreRegistration();
		} // _finish()
		
		
} // class ScoreFrame
