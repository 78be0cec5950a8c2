/*
 * Runs a scripted message window. The script lines for this event number are loaded from a text
 * resource, and each run() call moves a cursor through them. run() draws letters into a shared
 * off-screen window image and acts on backslash commands that open or close the window, wait for a
 * key, offer choices, branch on flags, set flags, change music and hand over to another event.
 * paint() draws the map, then the window and any wait marker. initialize() must run first, because
 * it loads the script, places the window and measures the font. The key handlers only set flags,
 * which run() acts on in a later call.
 */
package maze2.event;

import java.awt.Color;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.util.ArrayList;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.GameApplet;
import maze2.GameMap;

import useful.Useful;

public final class TalkEvent extends EventBase {
    /**
     * _loadTalkData looks up its script files under this folder through the class loader.
     */
    private static final String TALK_DIR = RESOURCE_DIR + "talk/";
    /**
     * Script lines of this entry in file order, without comment lines. It stays null until an
     * entry loads.
     */
    private String[] talk_;
    /**
     * talkIdx_ and talkLetterPtr_ together are the read cursor: the line index and the character
     * index within that line.
     */
    private int talkIdx_;
    private int talkLetterPtr_;
    private int talkSpeed_;
    /**
     * Only talk speed 3 sets this, and nothing here clears it. While it is set, run() ignores the
     * letter wait and passes \k without a key press.
     */
    private boolean skipsTalk_;
    /**
     * The decide key sets this while nothing is being waited on. It lets run() print everything up
     * to the next \k, \s or \e in one call.
     */
    private boolean skipsTalkOnce_;
    /**
     * Frames, or real-time ticks, left before the next letter. _setWaitCnt sets it after each
     * letter.
     */
    private int waitCnt_;
    private double timeCnt_;
    private boolean hasPressedKey_;
    private boolean waitsKeyPress_;
    private boolean waitsSelectSwitch_;
    /**
     * Number of choices from the last \s. selectedNo_ is the highlighted choice, counted from 1.
     */
    private int selectNum_;
    private int selectedNo_;
    
    /**
     * This field is static, so every TalkEvent draws into the same image. initialize() creates it
     * once and flushImages() releases it.
     */
    private static Image windowImage__;
    /**
     * Current window size: 536 by 149 when fully open and 0 by 0 when closed. \o and \c step
     * between the two, and paint() uses the width to decide how to draw.
     */
    private int windowW_;
    private int windowH_;
    private int windowMiddleX_;
    private int windowMiddleY_;
    /**
     * Pen inside windowImage__: the x of the next letter and the baseline of its row.
     */
    private int widthPtr_;
    private int heightPtr_;
    /**
     * Width of one full-width space in EVENT_FONT, used for indents and for the "\ " command.
     * letterHeight_ is the row spacing.
     */
    private int letterWidth_;
    private int letterHeight_;
    private int letterAscent_;
    private Color letterColor_;
    /**
     * Counter that paint() advances to animate the choice and key-wait marks. It is reset whenever
     * a new wait starts.
     */
    private int markColorW_;
    
    /**
     * The speed is applied before initialize() loads the script. Speed 3 makes all text appear at
     * once.
     */
    public TalkEvent(int eventNo, GameEvent event,
            GameApplet applet, int talkSpeed) {
        super(eventNo, event, applet);
        
        setTalkSpeed(talkSpeed);
        
        _setPaintEventOnly(true);
    }
    
    /**
     * Leaves every field at its default, so talk_ stays null and run() returns at once.
     */
    public TalkEvent() {
        
    }
    
    /**
     * This method carries on even when _loadTalkData has ended the event, so the shared image and
     * the font metrics are still prepared.
     */
    public void initialize() {
        /* 会話ファイル読み込み */
        _loadTalkData();
        
        /* ウィンドウ設定 */
        windowMiddleX_ = 272;
        // The window goes to the half of the screen away from the party. A party drawn below y 298
        // gets the window centred at y 78, otherwise at y 370.
        if (party_.getDrawY() > 298) {
            _setTalkWindowAbove();
        } else {
            _setTalkWindowBelow();
        }
        
        /* 文字色設定 */
        letterColor_ = Color.white;
        
        /* ウィンドウ画像初期化 */
        windowW_ = 536;
        windowH_ = 149;
        // Only the first TalkEvent creates the image. Later ones reuse it and redraw the frame
        // over the old text.
        if (windowImage__ == null) {
            windowImage__ = applet_.createImage(windowW_, windowH_);
            
            // No text can be drawn without the image, so the error is shown and the program exits.
            if (windowImage__ == null) {
                LOGGER.logp(Level.SEVERE, "TalkEvent", "initialize()", 
                        "windowImage_ == null : lack of memory");
                applet_.showErrorDialog("メッセージ欄の初期化に失敗しました", "エラー");
                System.exit(1);
            }
        }
        // The order matters here: the font metrics need the image, and _initHeightPtr reads
        // letterHeight_.
        _initFontVariables();
        _initWidthPtr();
        _initHeightPtr();
        // Draws the frame centred in the image at (268, 74), painting over any text left by an
        // earlier talk.
        _drawWindow(windowImage__.getGraphics(), windowW_/2, windowH_/2);
        windowW_ = 0;
        windowH_ = 0;
    }
    
    /**
     * A missing file, a missing entry or any parse error ends the event.
     */
    private void _loadTalkData() {
        String path = null;
        
        try {
            String talkName;
            if ((eventNo_ & GameMap.BOARD_MASK) != 0) {
                talkName = "board";
            } else if ((eventNo_ & GameMap.SWITCH_MASK) != 0) {
                talkName = "switch";
            } else {
                // Other events use bits 12 to 23 in decimal. For eventNo_ 0x00012034,
                // 0x012034/0x1000 gives 18, so "18.jobj" is read and the header "no:2034" is
                // searched for.
                talkName = "" + ((eventNo_ & 0xffffff)/0x1000);
            }
            
            path = TALK_DIR + talkName + ".jobj";
            String[] resourceStrs = Useful.getResourceStrs(
                    this.getClass().getClassLoader(), path);
            
            int key = eventNo_ & 0xffff;
            int count = 0;
            int lineIdx;
            for (lineIdx = 0; lineIdx < resourceStrs.length; lineIdx++) {
                // Header numbers are read as hex. A "no:" line whose rest is not hex throws, and
                // the catch below ends the event.
                if (resourceStrs[lineIdx].startsWith("no:") && Integer.parseInt(
                        resourceStrs[lineIdx].substring(3), 16) == key) {
                    // Steps past the header so collection starts at the first talk line. A
                    // matching header on the last line leaves lineIdx at the end and is reported
                    // as not found.
                    lineIdx++;
                    break;
                }
            }
            
            if (lineIdx == resourceStrs.length) {
                System.out.println("Error in TalkEvent._loadTalkData() : "
                        + Integer.toHexString(eventNo_) + " is not found.");
                // talk_ stays null here, which is what makes run() return immediately.
                eventEnd();
                return;
            }
            
            ArrayList list = new ArrayList();
            for (; lineIdx < resourceStrs.length; lineIdx++) {
                // A null or empty line ends the entry, so entries are separated by blank lines.
                if (resourceStrs[lineIdx] == null 
                        || resourceStrs[lineIdx].length() == 0) {
                    break;
                } else if (resourceStrs[lineIdx].charAt(0) != '#') {
                    list.add(resourceStrs[lineIdx]);
                }
            }
            
            // An empty entry gives a zero-length talk_, which ends the event before run() reads
            // talk_[0].
            talk_ = (String[])list.toArray(new String[0]);
            if (talk_.length == 0) {
                LOGGER.logp(Level.WARNING, "TalkEvent", "_loadTalkData()", 
                        "talk_ is empty");
                eventEnd();
            }
        } catch (Exception e) {
            LOGGER.logp(Level.WARNING, "TalkEvent", "_loadTalkData()", 
                    path + " " + e.getMessage());
            eventEnd();
        }
    }
    
    /**
     * While text is printing, a press makes the rest appear at once. While a key mark or choice is
     * shown, the press is only recorded for run().
     */
    public void decideKeyPressed() {
        if (!waitsKeyPress_ && !waitsSelectSwitch_) {
            skipsTalkOnce_ = true;
        } else {
            hasPressedKey_ = true;
        }
    }
    
    /**
     * Up and down cycle through choices 1 to selectNum_ and wrap around. With three choices, up
     * from 1 gives 3 and down from 3 gives 1. Outside a choice this method does nothing.
     */
    public void dirKeyPressed(int dir) {
        if (waitsSelectSwitch_) {
            if (dir == DIR_UP) {
                selectedNo_--;
                if (selectedNo_ <= 0) {
                    selectedNo_ = selectNum_;
                }
                applet_.playSound("select");
            } else if (dir == DIR_DOWN) {
                selectedNo_++;
                if (selectedNo_ > selectNum_) {
                    selectedNo_ = 1;
                }
                applet_.playSound("select");
            }
        }
    }
    
    /**
     * Other speeds leave skipsTalk_ as it was and pick the per-letter wait in _setWaitCnt: speeds
     * 0, 1 and 2 give 8, 4 and 1.
     */
    public void setTalkSpeed(int talkSpeed) {
        talkSpeed_ = talkSpeed;
        
        switch (talkSpeed) {
            case 3:
                skipsTalk_ = true;
                break;
            default:
                break;
        }
    }
    
    private void _setTalkWindowAbove() {
        windowMiddleY_ = 78;
    }
    
    private void _setTalkWindowBelow() {
        windowMiddleY_ = 370;
    }
    
    /**
     * Called once per frame. Plain characters are drawn one at a time with a wait between them,
     * and a backslash plus one letter is a command.
     */
    public void run() {
        if (isEnd() || talk_ == null) {
            return;
        }
        
        // In high-spec mode waitCnt_ counts 20 ms ticks of real time instead of frames. No letter
        // is drawn until it has run out, unless the text is being skipped.
        if (isHighSpecMode_) {
            if (waitCnt_ > 0) {
                timeCnt_ += applet_.getRealSPF();
                if (timeCnt_ > TIME_COUNT_RATE) {
                    waitCnt_--;
                    timeCnt_ = 0.0;
                }
            }
        } else {
            // In normal mode each frame counts once. The counter may drop below zero; only a
            // positive value holds text back.
            waitCnt_--;
        }
        if (waitCnt_ > 0 && !skipsTalk_ && !skipsTalkOnce_) {
            return;
        }
        
        boolean finishesDrawLetter;
        boolean isLastTalkRead;
        // Each pass handles one character or one command. Commands that draw nothing let the loop
        // go on in the same call. A drawn letter or a pausing command ends the call unless text is
        // being skipped.
        do {
            finishesDrawLetter = false;
            isLastTalkRead = false;
            
            if (talk_[talkIdx_].charAt(talkLetterPtr_) == '\\') {
                switch (talk_[talkIdx_].charAt(talkLetterPtr_+1)) {
                    // \c shrinks the window over several calls and returns each time, so the same
                    // command is read again. In normal mode the width goes from 536 to 0 in 8
                    // steps of 67, leaving the height at 5; the next call consumes the command and
                    // zeroes both.
                    case 'c':
                        finishesDrawLetter = true;
                        if (windowW_ > 0) {
                            if (isHighSpecMode_) {
                                // Scales one 30-frames-per-second step by the real frame time, so
                                // the animation takes about the same time at any frame rate. The
                                // step is at least 1 pixel, so the animation always finishes.
                                int tmp = (int)(applet_.getRealSPF()*30.0*536.0/8.0);
                                windowW_ -= ((tmp == 0) ? 1 : tmp);
                                if (windowH_ > 0) {
                                    tmp = (int)(applet_.getRealSPF()*30.0*448.0/3.0/8.0);
                                    windowH_ -= ((tmp == 0) ? 1 : tmp);
                                }
                            } else {
                                windowW_ -= 67;
                                if (windowH_ > 0) {
                                    windowH_ -= 18;
                                }
                            }
                            return;
                        } else {
                            talkLetterPtr_ += 2;
                            windowW_ = 0;
                            windowH_ = 0;
                        }
                        break;
                    // \s shows the ':'-separated choices written after it and waits. After the
                    // decide key, the rest of the line is dropped and the window is cleared. The
                    // choice stays in selectedNo_ for later \1 to \4 commands.
                    case 's':
                        finishesDrawLetter = true;
                        if (waitsSelectSwitch_) {
                            if (hasPressedKey_) {
                                talkLetterPtr_ = talk_[talkIdx_].length();
                                waitsSelectSwitch_ = false;
                                hasPressedKey_ = false;
                                _initWidthPtr();
                                _initHeightPtr();
                                _drawWindow(windowImage__.getGraphics(), 
                                        windowW_/2, windowH_/2);
                            }
                        } else {
                            _setSwitch(talk_[talkIdx_], talkLetterPtr_+2);
                            skipsTalkOnce_ = false;
                        }
                        break;
                    // \k first raises the key mark. Later passes consume it once a key is pressed
                    // or skipsTalk_ is set, then clear the window and reset the pens, so \k works
                    // as a page break.
                    case 'k':
                        finishesDrawLetter = true;
                        if (waitsKeyPress_) {
                            if (hasPressedKey_ || skipsTalk_) {
                                talkLetterPtr_ += 2;
                                waitsKeyPress_ = false;
                                hasPressedKey_ = false;
                                _initWidthPtr();
                                _initHeightPtr();
                                _drawWindow(windowImage__.getGraphics(), 
                                        windowW_/2, windowH_/2);
                            }
                        } else {
                            hasPressedKey_ = false;
                            waitsKeyPress_ = true;
                            markColorW_ = 0;
                            skipsTalkOnce_ = false;
                        }
                        break;
                    case 'n':
                        heightPtr_ += letterHeight_;
                        _initWidthPtr();
                        talkLetterPtr_ += 2;
                        break;
                    // \o reverses \c. Eight normal steps take the window to 536 by 144, then the
                    // next call consumes the command and sets the height to 149. A high-spec
                    // overshoot is clamped the same way.
                    case 'o':
                        finishesDrawLetter = true;
                        if (windowW_ < 536) {
                            if (isHighSpecMode_) {
                                int tmp = (int)(applet_.getRealSPF()*30.0*536.0/8.0);
                                windowW_ += ((tmp == 0) ? 1 : tmp);
                                if (windowH_ < 149) {
                                    tmp = (int)(applet_.getRealSPF()*30.0*448.0/3.0/8.0);
                                    windowH_ += ((tmp == 0) ? 1 : tmp);
                                }
                            } else {
                                windowW_ += 67;
                                if (windowH_ < 149) {
                                    windowH_ += 18;
                                }
                            }
                            return;
                        } else {
                            talkLetterPtr_ += 2;
                            windowW_ = 536;
                            windowH_ = 149;
                        }
                        break;
                    case 'u':
                        _setTalkWindowAbove();
                        talkLetterPtr_ += 2;
                        break;
                    case 'd':
                        _setTalkWindowBelow();
                        talkLetterPtr_ += 2;
                        break;
                    case 'g':
                        finishesDrawLetter = true;
                        applet_.setScreenShake(true);
                        talkLetterPtr_ += 2;
                        break;
                    // \S reads a millisecond count from index 3 of the line, whatever the
                    // command's position, and blocks the calling thread that long. A value that
                    // does not parse skips the pause. The rest of the line is dropped.
                    case 'S':
                        finishesDrawLetter = true;
                        try {
                            Thread.sleep(Integer.parseInt(
                                talk_[talkIdx_].substring(3)));
                        } catch (Exception e) {
                            
                        }
                        talkLetterPtr_ = talk_[talkIdx_].length();
                        break;
                    // The rest of the line is a music name. An empty name stops the music and "!"
                    // replays it. Otherwise \M and \m differ only in the flag passed to playBGM.
                    case 'M':
                    case 'm':
                        String bgmName = talk_[talkIdx_]
                                .substring(talkLetterPtr_+2);
                        if (bgmName == null || bgmName.length() == 0) {
                            applet_.stopBGM();
                        } else if (bgmName.equals("!")) {
                            applet_.replayBGM();
                        } else if (talk_[talkIdx_].charAt(talkLetterPtr_+1) 
                                == 'M') {
                            applet_.playBGM(bgmName, true);
                        } else {
                            applet_.playBGM(bgmName, false);
                        }
                        talkLetterPtr_ = talk_[talkIdx_].length();
                        break;
                    case 'E':
                        eventEnd();
                        return;
                    case 'e':
                        /* 次のイベント番号の取得 */
                        finishesDrawLetter = true;
                        // The hex number runs from after "\e" up to the next space or the end of
                        // the line. For "\e1234 x" it reads "1234", and the cursor stops on the
                        // space, which is then drawn as a letter.
                        int indexOfSpace = talk_[talkIdx_]
                                .substring(talkLetterPtr_+2).indexOf(' ');
                        int tmp;
                        if (indexOfSpace == -1) {
                            tmp = talk_[talkIdx_].length();
                        } else {
                            tmp = indexOfSpace+(talkLetterPtr_+2);
                        }
                        String eventNoStr = talk_[talkIdx_].
                                substring(talkLetterPtr_+2, tmp);
                        talkLetterPtr_ = tmp;
                        skipsTalkOnce_ = false;
                        event_.setEvent(Integer.parseInt(eventNoStr, 16));
                        break;
                    case 'W':
                        letterColor_ = Color.white;
                        talkLetterPtr_ += 2;
                        break;
                    case 'O':
                        letterColor_ = new Color(0xff9900);
                        talkLetterPtr_ += 2;
                        break;
                    // \f sets the flag named by the first hex token to the value in the second,
                    // then drops the rest of the line.
                    case 'f':
                        StringTokenizer st = new StringTokenizer(
                            talk_[talkIdx_].substring(talkLetterPtr_+2), " ");
                        int flagNo = Integer.parseInt(st.nextToken(), 16);
                        int flagValue = Integer.parseInt(st.nextToken(), 16);
                        event_.setEventFlg(flagNo, flagValue);
                        talkLetterPtr_ = talk_[talkIdx_].length();
                        break;
                    // \! guards the next line. With "flag value" that line runs only when the flag
                    // differs from the value; with one token, only when the flag is off. To skip
                    // the line, the cursor moves onto it and jumps to its end, so the check below
                    // steps past it too. Any other token count skips it.
                    case '!':
                        st = new StringTokenizer(talk_[talkIdx_]
                                .substring(talkLetterPtr_+2), " ");
                        if ((st.countTokens() == 2 
                                && event_.getEventFlg(Integer.parseInt(
                                st.nextToken(), 16)) != Integer.parseInt(
                                st.nextToken(), 16)) 
                                || (st.countTokens() == 1
                                && !event_.isEventFlgOn(Integer.parseInt(
                                st.nextToken(), 16)))) {
                            talkLetterPtr_ = talk_[talkIdx_].length();
                        } else {
                            if (talkIdx_+1 < talk_.length) {
                                talkIdx_++;
                            }
                            talkLetterPtr_ = talk_[talkIdx_].length();
                        }
                        break;
                    // \1 to \4 guard the next line the same way and let it run only when the digit
                    // is the selected choice. With choice 2, "\1" skips its line and "\2" runs its
                    // line.
                    case '1':
                    case '2':
                    case '3':
                    case '4':
                        if(talk_[talkIdx_].charAt(talkLetterPtr_+1) 
                                == '0' + selectedNo_) {
                            talkLetterPtr_ = talk_[talkIdx_].length();
                        } else {
                            if (talkIdx_+1 < talk_.length) {
                                talkIdx_++;
                            }
                            talkLetterPtr_ = talk_[talkIdx_].length();
                        }
                        break;
                    // \? is the opposite test to \!. The next line runs when the flag equals the
                    // value, or, with one token, when the flag is on.
                    case '?':
                        st = new StringTokenizer(
                                talk_[talkIdx_].substring(talkLetterPtr_+2), 
                                " ");
                        if ((st.countTokens() == 2 
                                && event_.getEventFlg(Integer.parseInt(
                                st.nextToken(), 16)) == Integer.parseInt(
                                st.nextToken(), 16)) 
                                || (st.countTokens() == 1
                                && event_.isEventFlgOn(Integer.parseInt(
                                st.nextToken(), 16)))) {
                            talkLetterPtr_ = talk_[talkIdx_].length();
                        } else {
                            if (talkIdx_+1 < talk_.length) {
                                talkIdx_++;
                            }
                            talkLetterPtr_ = talk_[talkIdx_].length();
                        }
                        break;
                    // \N drops the rest of the line and ends this call's output. \X below ends the
                    // call too, but only steps over itself.
                    case 'N':
                        finishesDrawLetter = true;
                        talkLetterPtr_ = talk_[talkIdx_].length();
                        break;
                    case 'X':
                        finishesDrawLetter = true;
                        talkLetterPtr_ += 2;
                        break;
                    // "\ " moves the pen right by one full-width letter without drawing.
                    case ' ':
                        widthPtr_ += letterWidth_;
                        talkLetterPtr_ += 2;
                        break;
                    // Unknown commands are stepped over silently.
                    default:
                        talkLetterPtr_ += 2;
                        break;
                }
            } else {
                _drawLetterToTalkWindow(
                        talk_[talkIdx_].charAt(talkLetterPtr_));
                talkLetterPtr_++;
                // The wait is reset after each letter, so the next letter appears only when the
                // counter runs out again.
                _setWaitCnt(talkSpeed_);
                finishesDrawLetter = true;
            }
            
            // A finished line moves the cursor to the start of the next one. Passing the last line
            // ends the event.
            if (talkLetterPtr_ >= talk_[talkIdx_].length()) {
                talkLetterPtr_ = 0;
                talkIdx_++;
                if (talkIdx_ >= talk_.length) {
                    eventEnd();
                    isLastTalkRead = true;
                }
            }
            
            // Choices stop the call even while text is being skipped, so text never runs past a
            // \s.
            if (waitsSelectSwitch_) {
                return;
            }
        } while (!isLastTalkRead
                && (skipsTalk_ || skipsTalkOnce_ || !finishesDrawLetter));
    }
    
    /**
     * Each choice is drawn on its own row below the current text, indented two letters to leave
     * room for the marker. StringTokenizer drops empty pieces, so "a::b" offers two choices. At
     * the end heightPtr_ moves back one row, leaving it on the last choice's baseline.
     */
    private void _setSwitch(String talk, int talkLetterPtr) {
        waitsSelectSwitch_ = true;
        hasPressedKey_ = false;
        markColorW_ = 0;
        
        /* 選択肢を取得して描画 */
        StringTokenizer st = new StringTokenizer(
                talk.substring(talkLetterPtr), ":");
        selectedNo_ = 1;
        selectNum_ = st.countTokens();
        while (st.hasMoreTokens()) {
            String s = st.nextToken();
            _initWidthPtr();
            widthPtr_ += 2*letterWidth_;
            for (int i = 0; i < s.length(); i++) {
                _drawLetterToTalkWindow(s.charAt(i));
            }
            heightPtr_ += letterHeight_;
        }
        heightPtr_ -= letterHeight_;
    }
    
    /**
     * With no image, the old metrics are kept.
     */
    private void _initFontVariables() {
        if (windowImage__ == null) {
            return;
        }
        Graphics g = windowImage__.getGraphics();
        g.setFont(EVENT_FONT);
        FontMetrics fontMetrics = g.getFontMetrics();
        letterWidth_ = fontMetrics.stringWidth("　");
        letterHeight_ = fontMetrics.getHeight();
        letterAscent_ = fontMetrics.getAscent();
    }
    
    private void _initWidthPtr() {
        widthPtr_ = 14;
    }
    
    private void _initHeightPtr() {
        // The first baseline sits one line height plus 8 pixels below the top of the window.
        heightPtr_ = letterHeight_+8;
    }
    
    /**
     * Other speeds, such as 3, leave the counter unchanged.
     */
    private void _setWaitCnt(int talkSpeed) {
        switch (talkSpeed) {
            case 0:
                waitCnt_ = 8;
                break;
            case 1:
                waitCnt_ = 4;
                break;
            case 2:
                waitCnt_ = 1;
                break;
            default:
                break;
        }
    }

    /**
     * Event 0x20000002 gets a plain white screen. Every other event has the map painted under the
     * window.
     */
    public void paint(Graphics g) {
        if (isEnd()) {
            return;
        }
        
        if (eventNo_ == 0x20000002) {
            g.setColor(Color.white);
            g.fillRect(0, 0, SCR_W, SCR_H);
        } else {
            g.setColor(Color.black);
            g.fillRect(0, 0, SCR_W, SCR_H);
            
            game_.paintMapAndCharacters(g);
        }
        
        // During \o and \c, paint() draws the window live at its current size and shows no text.
        // Only at full width does it copy the image with its text.
        if (windowW_ < 536) {
            _drawWindow(g, windowMiddleX_, windowMiddleY_);
        } else {
            g.drawImage(windowImage__, 
                    windowMiddleX_-windowW_/2, windowMiddleY_-windowH_/2, 
                    applet_);
        }
        
        if (waitsSelectSwitch_) {
            // Starts at the last choice's baseline and moves up one row per choice below the
            // selected one, so with three choices and choice 1 it is two rows up. It is then
            // raised half a line and lowered a quarter ascent.
            int tmpH = windowMiddleY_-windowH_/2 + heightPtr_ 
                    - (selectNum_-selectedNo_)*letterHeight_
                    - letterHeight_/2 + letterAscent_/4;
            _drawSelectMark(g, markColorW_, 12+letterWidth_, tmpH);
            markColorW_++;
        }
        
        if (waitsKeyPress_) {
            _drawWaitPressKeyMark(g);
        }
    }
    
    /**
     * Draws the rounded green window centred at (middleX, middleY) at the current size. The grey
     * rectangles sit at the origin and appear only at full width, which is only reached when
     * drawing into the image.
     */
    private void _drawWindow(Graphics g, int middleX, int middleY) {
        if (windowW_ == 536) {
            g.setColor(new Color(0xc0c0c0));
            g.drawRect(0, 0, windowW_, windowH_);
            g.drawRect(1, 1, windowW_-2, windowH_-2);
            g.drawRect(2, 2, windowW_-4, windowH_-4);
        }
        
        Graphics2D g2 = (Graphics2D)g;
        g.setColor(Color.white);
        g.drawRoundRect(middleX-windowW_/2+1, middleY-windowH_/2+1, 
                windowW_-2, windowH_-2, 8, 8);
        g.drawRoundRect(middleX-windowW_/2+2, middleY-windowH_/2+2, 
                windowW_-4, windowH_-4, 8, 8);
        g.drawRoundRect(middleX-windowW_/2+3, middleY-windowH_/2+2, 
                windowW_-4, windowH_-4, 7, 7);
        g.drawRoundRect(middleX-windowW_/2+2, middleY-windowH_/2+2, 
                windowW_-4, windowH_-4, 6, 6);
        // The gradient runs from a lighter green at the top to a darker green at the bottom. Both
        // ends share x 7, so it varies only in height.
        g2.setPaint(new GradientPaint(
                7, middleY-windowH_/2+3, new Color(0x00a000), 
                7, middleY+windowH_/2-3, new Color(0x006400)));
        g.fillRoundRect(middleX-windowW_/2+3, middleY-windowH_/2+3, 
                windowW_-6, windowH_-6, 8, 8);
        g.setColor(new Color(0xc0c0c0));
        g.drawRoundRect(middleX-windowW_/2  , middleY-windowH_/2  , 
                windowW_  , windowH_  , 8, 8);
        g.drawRoundRect(middleX-windowW_/2+3, middleY-windowH_/2+3, 
                windowW_-6, windowH_-6, 8, 8);
        
        g2.setPaint(null);
    }
    
    /**
     * Draws the character with a grey shadow one pixel down and right, then moves the pen by that
     * character's own width. Nothing wraps here; new rows come only from \n and the choice layout.
     */
    private void _drawLetterToTalkWindow(char c) {
        Graphics2D g;
        if (windowImage__ == null) {
            // Without the image, the letter goes straight onto the applet's own graphics.
            g = (Graphics2D)applet_.getGraphics();
        } else {
            g = (Graphics2D)windowImage__.getGraphics();
        }
        g.setFont(EVENT_FONT);
        FontMetrics fontMetrics = g.getFontMetrics();
        
        g.setColor(new Color(0xc0c0c0));
        g.drawString("" + c, widthPtr_+1, heightPtr_+1);
        g.setColor(letterColor_);
        g.drawString("" + c, widthPtr_, heightPtr_);
        widthPtr_ += fontMetrics.stringWidth("" + c);
        
        g.setPaint(null);
        g.dispose();
    }
    
    private void _drawWaitPressKeyMark(Graphics g) {
        // Row 0 holds the x offsets of four points and row 1 their y offsets, making a downward
        // arrow. The array is rebuilt on each call, so adding the centre never accumulates.
        int[][] pos = {{-10, 0, 10, 0}, {-26, -22, -26, -10}};
        
        // The grey level folds markColorW_ modulo 140 into 0 to 70 and adds 170, giving 170 to
        // 240. At 100 it folds to 40, so the level is 210. Stepping by 2 per paint makes one pulse
        // last 70 paints.
        int tmpCol = markColorW_%140;
        if (tmpCol >= 70) {
            tmpCol = 140 - tmpCol;
        }
        tmpCol += 170;
        markColorW_ += 2;
        g.setColor(new Color(tmpCol, tmpCol, tmpCol));
        
        int midX = 272;
        int midY = windowMiddleY_ + windowH_/2 - 6;
        for (int i = 0; i < 4; i++) {
            pos[0][i] += midX;
            pos[1][i] += midY;
        }
        g.fillPolygon(pos[0], pos[1], 4);
    }
    
    /**
     * Releases the image that all talk events share. The next initialize() creates a new one.
     */
    public void flushImages() {
        if (windowImage__ != null) {
            windowImage__.flush();
            windowImage__ = null;
        }
    }
}
