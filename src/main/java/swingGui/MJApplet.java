/*
 * Base applet for a frame-paced game loop with double-buffered drawing and sound effects and
 * background music (BGM) looked up by name. start() creates a thread running run(). run() waits
 * for images registered in mt_, builds the FPS overlay and calls _initBeforeLoop. It then calls
 * _myRun each frame (or _runSuspended while suspended), advances the screen shake, requests a
 * repaint and sleeps sleepTime_ milliseconds. paint has _myPaint draw into the off-screen image
 * and copies it to the screen at the shake offset. stop() clears th_, so the loop ends and the
 * thread releases its buffers and clips; setSoundNames and setBGMNames size the caches that the
 * play methods search.
 */
package swingGui;

import java.applet.AudioClip;
import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.image.BufferedImage;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.awt.image.VolatileImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Line;
import javax.swing.JApplet;

public class MJApplet extends JApplet implements Runnable,FocusListener {


    static final long serialVersionUID = 0;
    /**
     * Set only through setSize; paint creates offI_ at this size the first time it runs, and the
     * buffer keeps that size until the loop ends.
     */
    protected int width_, height_;
    /**
     * Three views of one frame period, kept in step by each setter: milliseconds, seconds and
     * frames per second; the default 50 ms gives 0.05 s and 20 fps.
     */
    protected double sleepTime_ = 50.0, sleepTimeSec_ = sleepTime_/1000.0, fps_ = 1000.0/sleepTime_;
    /**
     * Wall-clock milliseconds taken around paint; getRealSPF adds their difference to the nominal
     * period.
     */
    private long loopStartTime_, loopEndTime_;
    protected String lang_ = "Japanese";
    protected int talkSpeed_;
    /**
     * Six key slots read and written by index through getKey and setKey.
     */
    protected char[] key_ = {'I', 'K', 'J', 'L', 'Z', 'X'};
    protected int fpsImageWidth_ = 140, fpsImageHeight_ = 40;
    /**
     * Volatile because other threads write these fields and the loop or paint thread reads them:
     * isGoing_ from start/stop/suspend, imagesLoaded_ from the loop thread, showFPS_ from its
     * setter.
     */
    protected volatile boolean isGoing_, showFPS_, imagesLoaded_;
    /**
     * run waits on IDs 0 to imgNum_-1 in turn, so images meant to load before the loop starts go
     * into this tracker under those IDs.
     */
    protected MediaTracker mt_;
    protected int imgNum_;
    /**
     * Offset at which paint places the whole off-screen frame; a shake swings it back and forth.
     */
    protected int screenOffsetX_, screenOffsetY_;
    /**
     * Only types 0 (horizontal) and 1 (vertical) are advanced by the loop.
     */
    protected int shakeType_;
    /**
     * When positive, counted down once per shake frame; the shake ends when it reaches zero.
     */
    protected int shakeNum_;
    protected boolean isShake_;

    /**
     * Created on demand in paint and kept across frames; the loop thread disposes offG_ and drops
     * both after the loop ends.
     */
    protected VolatileImage offI_;
    protected Graphics offG_;
    protected BufferedImage fpsI_;

    /**
     * Index-parallel to soundFiles_ and soundNames_; each entry stays null until the first
     * playSound of that name loads it.
     */
    private Clip[] sound_;
    /**
     * Index-parallel to bgmFiles_ and bgmNames_, filled on demand by playBGM.
     */
    private AudioClip[] bgm_;

    private String[] soundFiles_, soundNames_, bgmFiles_, bgmNames_;
    /**
     * Index into bgm_ of the current BGM, or -1 before any BGM has been chosen.
     */
    protected int nowBGM_ = -1;
    protected boolean playSound_, playBGM_;
    /**
     * Mode the current BGM was started in, so replayBGM restarts it the same way.
     */
    private boolean playBGMLoop_;

    /**
     * The loop compares its own thread with this field once per frame; stop() sets it to null from
     * another thread, so it is volatile.
     */
    private volatile Thread th_;

    public MJApplet() {
        super();
    }

    //====================================================================================================================
    //　初期化系メソッド

    // initialize the applet
    public void init() {
        // Both loop timestamps start equal, so getRealSPF returns just sleepTimeSec_ until the
        // first paint.
        imagesLoaded_ = false;
        // run waits on this tracker, so init has to run before start.
        mt_ = new MediaTracker(this);

        addFocusListener(this);

        screenOffsetY_ = 0;
        screenOffsetX_ = 0;
        shakeNum_ = 0;

        loopStartTime_ = loopEndTime_ = (new Date()).getTime();
        isShake_ = false;
    }

    /**
     * Records the size so the back buffer created in paint covers the same area.
     */
    public void setSize(int width,int height) {

        super.setSize(width,height);

        width_ = width;
        height_ = height;

    }

    /**
     * Resets paint and composite on the current screen graphics; getGraphics returns null when the
     * component is not displayable, and then nothing happens.
     */
    public void initialize() {
        Graphics2D g = (Graphics2D)getGraphics();
        if (g != null) {
            g.setPaint(null);
            g.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER));
        }
    }

    /**
     * Hook called once on the loop thread after images load and before the first frame.
     */
    protected void _initBeforeLoop() { }

    //====================================================================================================================
    //　スレッド関連

    public void run() {

        // Kept so the loop can tell when stop, or stop followed by a new start, has replaced th_
        // with another value.
        Thread t = Thread.currentThread();

        // load images
        try {

            // Waits up to 30 s for each ID in order and calls _paintLoadImages after each so a
            // subclass can draw progress. An exception ends the waiting, but the overlay and the
            // loop still start.
            for(int i = 0; i < imgNum_; i++){

                mt_.waitForID(i,30000);

                _paintLoadImages(i,imgNum_);

            }

        } catch(Exception e) {
            e.printStackTrace();
        }

        // create FPS image
        fpsI_ = new BufferedImage(fpsImageWidth_,fpsImageHeight_,BufferedImage.TYPE_INT_ARGB);

        try {
            waitImageLoading(fpsI_);
        } catch(Exception e) { }

        // _drawFPSImage returns early while fpsI_ is null, so from here on the overlay reflects
        // fps_.
        _drawFPSImage();

        // Until this flag is set, paint returns without drawing.
        imagesLoaded_ = true;

        _initBeforeLoop();

        // Asks for keyboard focus so key events reach the applet once the loop begins.
        requestFocus();

        //============================================================================================
        // ループに入る
        while (t == th_) {

            // While suspended, only _runSuspended and a repaint run and the shake is frozen;
            // continue skips the sleepTime_ > 0 check.
            if (isGoing_) {

                // myRunを実行
                _myRun();

            }
            else{

                // runSuspendedを実行
                _runSuspended();

                sleep(sleepTime_);
                repaint();
                continue;

            }

            // Each frame moves the offset one step toward zero and flips its sign. Starting at -15
            // it goes 14, -13, 12, ... , -1, 0, and the next frame, finding 0, ends the shake,
            // about 16 frames in all.
            if(isShake_){

                switch(shakeType_){

                case 0:              //左右に揺れる

                    if(screenOffsetX_ > 0){

                        screenOffsetX_--;

                        screenOffsetX_ = screenOffsetX_ * -1;

                    }
                    else if(screenOffsetX_ < 0){

                        screenOffsetX_++;

                        screenOffsetX_ = screenOffsetX_ * -1;

                    }
                    else{

                        setScreenShake(false);

                    }

                    break;

                case 1:              //上下に揺れる

                    if(screenOffsetY_ > 0){

                        screenOffsetY_--;

                        screenOffsetY_ = screenOffsetY_ * -1;

                    }
                    else if(screenOffsetY_ < 0){

                        screenOffsetY_++;

                        screenOffsetY_ = screenOffsetY_ * -1;

                    }
                    else{

                        setScreenShake(false);

                    }

                    break;

                }

                // Runs after the decay step, so a positive count can stop the shake before the
                // offset reaches zero.
                if(shakeNum_ > 0){

                    shakeNum_--;

                    if(shakeNum_ == 0){
                        setScreenShake(false);
                    }

                }

            }

            // 画面を再描画
            repaint();

            // 休止
            if(sleepTime_ > 0)
                sleep(sleepTime_);

        }

        // Resources are released only after the loop ends, on the loop thread itself, and cleared
        // so that a later start makes them again.
        if(offG_ != null) offG_.dispose();
        // Cleared so that paint after a new start makes a new graphics object.
        offG_ = null;

        if(offI_ != null) offI_.flush();
        offI_ = null;

        // Only flushed; the next run replaces fpsI_ with a new image anyway.
        if(fpsI_ != null) fpsI_.flush();

        // Closed and nulled so playSound reloads each clip on demand after a restart; bgm_ is left
        // as it is.
        if(sound_ != null){
            for(int i=0;i<sound_.length;i++){
                if(sound_[i] != null){
                    sound_[i].close();
                    sound_[i] = null;
                }
            }
        }

        // Subclass hook, called last, after the built-in resources are released.
        _flushImages();

    }

    /**
     * Called once per frame on the loop thread while running, before the shake step and the
     * repaint.
     */
    protected void _myRun(){ }

    /**
     * Called once per period while suspended; a repaint still follows it.
     */
    protected void _runSuspended(){ }

    /**
     * Subclass hook for releasing its own images when the loop ends.
     */
    protected void _flushImages(){ }

    //====================================================================================================================
    //　画面描画関連

    public void paint(Graphics g) {

        // Nothing is drawn until run has finished loading and set imagesLoaded_.
        if (!imagesLoaded_) return;

        // Both stamps are reset here and only loopEndTime_ is updated at the end, so their
        // difference is the time the last paint took.
        loopStartTime_ = loopEndTime_ = (new Date()).getTime();

        // create off-screen bitmap
        if (offI_ == null) {
            // createVolatileImage returns null when the applet is not displayable; the frame is
            // skipped and the next paint tries again.
            if ( (offI_ = createVolatileImage(width_, height_)) == null) return;

            try {
                // If interrupted, the frame is dropped but offI_ is kept, so the next paint goes
                // straight on to making offG_.
                waitImageLoading(offI_);
            } catch(InterruptedException e) {
                e.printStackTrace();
                return;
            }

            // A graphics object left from an earlier buffer would draw into that old image, so it
            // is disposed and replaced below.
            if (offG_ != null) {
                offG_.dispose();
                offG_ = null;
            }

        } // end if offscreen == null

        // create off-screen graphics
        if (offG_ == null) {
            try {
                offG_ = offI_.getGraphics();
                if(offG_ == null) return;
            } catch(NullPointerException e) {
                e.printStackTrace();
                return;
            }
        }

        // The subclass draws the whole frame; the buffer is not cleared first.
        _myPaint(offG_);

        // show FPS
        if (showFPS_) {
            _showFPS(offG_);
        }

        // Drawing at the shake offset moves the whole frame; at (0,0) the buffer covers the applet
        // exactly.
        g.drawImage(offI_, screenOffsetX_, screenOffsetY_, this);

        loopEndTime_ = (new Date()).getTime();

    }

    protected void _myPaint(Graphics g){ }

    /**
     * Calls paint directly, skipping the default background clear, since each frame comes from the
     * back buffer.
     */
    public void update(Graphics g) {
        paint(g);
    }

    /**
     * Starting sets the chosen axis offset to -15 (types 0 and 2 on X, types 1 and 3 on Y), and
     * the loop then decays it; the other axis keeps its offset. Stopping zeroes both offsets and
     * the frame count.
     */
    public void setScreenShake(boolean isShake,int shakeType,int shakeNum){

        isShake_ = isShake;
        shakeType_ = shakeType;

        if(!isShake){
            shakeNum_ = 0;
            screenOffsetY_ = 0;
            screenOffsetX_ = 0;
        }
        else{

            switch(shakeType){

            case 0:

                screenOffsetX_ = -15;

                break;

            case 1:

                screenOffsetY_ = -15;

                break;

            case 2:

                screenOffsetX_ = -15;

                break;

            case 3:

                screenOffsetY_ = -15;

                break;

            }

        }

    }

    public void setScreenShake(boolean isShake,int shakeType){
        setScreenShake(isShake,shakeType,-1);
    }

    /**
     * Defaults to a horizontal shake.
     */
    public void setScreenShake(boolean isShake){
        setScreenShake(isShake,0,-1);
    }

    public void setShowFPS(boolean showfps){

        showFPS_ = showfps;

        // Redrawn on enabling, since fps_ may have changed while the overlay was hidden.
        if(showFPS_) _drawFPSImage();

    }

    public boolean getShowFPS(){
        return showFPS_;
    }

    /**
     * Raises the rate by one frame per second, up to 999, and derives the period from it; e.g. 20
     * fps becomes 21 fps, 1/21 ≈ 0.0476 s, about 47.6 ms. The overlay is redrawn even while
     * hidden.
     */
    public void increaseFPS() {

        if(fps_ < 999.0){

            fps_ += 1.0;

            sleepTimeSec_ = 1.0 / fps_;

            sleepTime_ = sleepTimeSec_ * 1000;

            _drawFPSImage();

        }


    }

    public void decreaseFPS() {

        // Lowers the rate only while fps_ is above 11, so from whole-number rates the slowest is
        // 11 fps, about 90.9 ms per frame.
        if(fps_ > 11.0){

            fps_ -= 1.0;

            sleepTimeSec_ = 1.0 / fps_;

            sleepTime_ = sleepTimeSec_ * 1000;

            _drawFPSImage();

        }

    }

    /**
     * The argument is in milliseconds; zero gives an infinite fps_.
     */
    public void setSleepTime(double millis){

        // All three views are derived from the new value; e.g. 40 ms gives 0.04 s and 25 fps.
        sleepTime_ = millis;

        sleepTimeSec_ = sleepTime_ / 1000;

        fps_ = 1000.0 / sleepTime_;

        if (showFPS_) _drawFPSImage();

    }

    public double getSleepTime(){

        return sleepTime_;

    }

    public double getRealSPF(){

        // Nominal period plus the length of the last completed paint; e.g. 0.05 s plus a 12 ms
        // paint gives 0.062 s per frame.
        return sleepTimeSec_ + ((double)(loopEndTime_ - loopStartTime_)) / 1000.0;

    }

    public double getFPS(){
        return fps_;
    }

    protected void _showFPS(Graphics g) {
        // Drawn into the top-left corner of the back buffer, over whatever _myPaint drew there.
        g.drawImage(fpsI_,0,0,this);
    }

    protected void _drawFPSImage(){

        // FPS image
        if(fpsI_ == null) return;
        // Fills the overlay with a colour whose alpha byte is zero, so it is fully transparent
        // outside the text; fps_ is then written in red, truncated to a whole number (20.9 shows
        // as 20).
        int imgdata[] = new int[fpsImageWidth_*fpsImageHeight_];
        for(int i = 0; i < fpsImageWidth_*fpsImageHeight_; ++i)
            imgdata[i] = 0x00FFFF00;
        fpsI_.setRGB(0,0,fpsImageWidth_,fpsImageHeight_,imgdata,0,fpsImageWidth_);
        Graphics g = fpsI_.getGraphics();
        g.setColor(Color.red);
        g.setFont(new Font("Halvetica",Font.PLAIN,20));
        g.drawString("FPS : " + (int)getFPS(),5,30);

        g.dispose();

    }

    //====================================================================================================================
    //　サウンド関連

    protected Clip[] _loadAudioClip(String[] names,boolean preCache){

        // One clip per name, in order; a name that fails to load leaves a null entry.
        Clip[] ac = new Clip[names.length];

        for(int i=0;i<names.length;i++){
            ac[i] = _loadAudioClip(names[i],preCache);
        }

        return ac;

    }


    protected AudioClip[] _loadAudioFile(String[] names,boolean preCache){

        // One clip per name, in order; failures leave null entries.
        AudioClip[] ac = new AudioClip[names.length];

        for(int i=0;i<names.length;i++){
            ac[i] = _loadAudioFile(names[i],preCache);
        }

        return ac;

    }

    /**
     * Resolves the name through the class loader, decodes it and opens it on a new Clip line. Any
     * failure, including a missing resource whose lookup returns null, is printed and returns
     * null.
     */
    protected Clip _loadAudioClip(String name,boolean preCache){

        InputStream in = null;
        AudioInputStream ais = null;
        Clip ac = null;

        try{

            in = getClass().getClassLoader().getResource(name).openStream();
            ais = AudioSystem.getAudioInputStream(in);

            ac = (Clip)AudioSystem.getLine(new Line.Info(Clip.class));

            ac.open(ais);

            // Plays and stops once, then rewinds so a later start begins at the start of the clip.
            if(preCache){

                ac.start();

                ac.stop();

                ac.setMicrosecondPosition(0);

            }

        }
        catch(Exception e){

            System.err.println("Error in MJApplet._loadAudioFile(): \"" + name + "\" " + e.getMessage());

            ac = null;

        }
        finally{
            // The clip holds the sound once opened, so the resource stream is closed either way.
            if(in != null) try{ in.close(); }catch(IOException e){ }
        }

        return ac;

    }

    /**
     * Builds the clip from the class-loader URL with the Applet newAudioClip factory; on failure
     * prints diagnostics, including the path resolved one level up, and returns null.
     */
    protected AudioClip _loadAudioFile(String name,boolean preCache){

        AudioClip ac = null;
        try{
            ac = newAudioClip(getClass().getClassLoader().getResource(name));


            if(preCache){

                ac.play();

                ac.stop();

            }

        }
        catch(Exception e){

            System.err.println(getClass());
            System.err.println(getClass().getResource("../" + name));
            System.err.println("Error in MJApplet._loadAudioFile(): \"" + name + "\" is not loaded.");

        }

        return ac;

    }

    /**
     * Uses the first entry whose name matches, loads it on first use and starts it; an unknown
     * name does nothing, and disabled sound returns before any lookup.
     */
    public void playSound(String name){

        if(!playSound_) return;

        for(int i = 0;i < sound_.length;i++){	// sizeは効果音の数と同じ

            if(name.equals(soundNames_[i])){

                if(sound_[i] == null){							// まだ読み込んでいなければ読み込む、読み込んだらキャッシュしておく

                    sound_[i] = _loadAudioClip(soundFiles_[i],false);

                    if(sound_[i] == null){

                        System.err.println("Error in MJApplet.playSound: \"" + soundFiles_[i] + "\" is null.");

                        return;

                    }

                }

                // Rewinding lets a clip that has played before start again from its beginning
                // rather than from where it stopped.
                sound_[i].setMicrosecondPosition(0);
                sound_[i].start();

                return;

            }

        }

    }

    public void stopSound(String name){

        if(sound_ == null) return;

        for(int i = 0;i < sound_.length;i++){	// sizeは効果音の数と同じ

            // Only the first matching entry, and only if it was ever loaded.
            if(name.equals(soundNames_[i]) && sound_[i] != null){

                sound_[i].stop();

                return;

            }

        }

    }

    public void stopSound(){

        if(sound_ == null) return;

        for(int i = 0;i < sound_.length;i++){	// sizeは効果音の数と同じ

            if(sound_[i] != null) sound_[i].stop();

        }

    }

    /**
     * Finds the named entry, loads it on first use, stops the previous BGM and records the index
     * and loop mode. They are recorded even while playBGM_ is off, so a later setPlayBGM(true)
     * starts this one.
     */
    public void playBGM(String name,boolean loop){

        for(int i = 0;i < bgm_.length;i++){	// sizeはbgmの数と同じ

            if(name.equals(bgmNames_[i])){

                if(bgm_[i] == null){					// まだ読み込んでいなければ読み込む、読み込んだらキャッシュしておく

                    bgm_[i] = _loadAudioFile(bgmFiles_[i],false);

                    if(bgm_[i] == null){

                        System.err.println("Error in MJApplet.playBGM: BGM " + name + " is null.");

                        return;

                    }

                }

                // Also stops the same BGM when it is chosen again, so it restarts from the start.
                if(nowBGM_ >= 0) bgm_[nowBGM_].stop();

                nowBGM_ = i;
                playBGMLoop_ = loop;

                if(playBGM_){
                    if(loop)
                        bgm_[i].loop();
                    else
                        bgm_[i].play();
                }

                break;

            }

        }

    }

    public void replayBGM(){

        // AudioClip play and loop restart from the beginning, so this resumes the current BGM from
        // its start, in its recorded mode.
        if(nowBGM_ >= 0 && playBGM_){
            if(playBGMLoop_)
                bgm_[nowBGM_].loop();
            else
                bgm_[nowBGM_].play();
        }

    }

    public void stopBGM(){

        if(bgm_ == null) return;

        // nowBGM_ is kept, so replayBGM can start the same music again.
        for(int i = 0;i < bgm_.length;i++){					// sizeはbgmの数と同じ

            if(bgm_[i] != null) bgm_[i].stop();

        }

    }

    public void stopAllSounds(){

        stopSound();
        stopBGM();

    }

    public void setPlaySound(boolean playsound){

        playSound_ = playsound;

        if(!playsound) this.stopSound();	//再生を中止したのなら止める

    }

    public boolean getPlaySound(){
        return playSound_;
    }

    public void setPlayBGM(boolean playbgm){

        playBGM_ = playbgm;

        // Enabling resumes the recorded BGM; disabling stops every loaded one.
        if(playbgm)
            this.replayBGM();
        else
            this.stopBGM();

    }

    public boolean getPlayBGM(){
        return playBGM_;
    }

    /**
     * The two arrays are read by index in step, and names must be at least as long as filenames
     * because the cache is sized from filenames. Each call starts with an empty cache.
     */
    public void setSoundNames(String[] filenames,String[] names){

        soundFiles_ = filenames;
        soundNames_ = names;

        sound_ = new Clip[filenames.length];
    }

    public void setBGMNames(String[] filenames,String[] names){

        bgmFiles_ = filenames;
        bgmNames_ = names;

        bgm_ = new AudioClip[filenames.length];

    }

    //====================================================================================================================
    //　ユーティリティ系メソッド

    // load an image
    public Image loadImage(String fname) {

        // try to load resource as a stream
        InputStream iStream = getClass().getClassLoader().getResourceAsStream(fname);
        // Tries a class-loader stream first, then getImage relative to the code base, which
        // returns at once; only if that throws does it open the name as a local file.
        if (iStream == null) {
            try{
                return getImage(getCodeBase(),fname);
            }
            catch(Exception e) {
                try{
                    iStream = (new File(fname)).toURL().openStream();
                }
                catch (Exception e2) {
                    System.err.println("Error in MJApplet.loadImage(): \"" + fname + "\" " + e2.getMessage());
                    // Exits the whole JVM when no source could be opened.
                    System.exit(1);
                }
            }
        }

        // apparently load succeeded: read the stream into a byte array
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        try {
            // The buffer is at least 1024 bytes, larger when available() reports more; bytes are
            // copied until end of stream.
            byte[] readBuf = new byte[Math.max(iStream.available(), 1024)];
            int i;
            while((i = iStream.read(readBuf)) != -1){
                oStream.write(readBuf,0,i);
            }

        }
        catch (IOException e3) {
            e3.printStackTrace();
            System.exit(1);
        }
        try {
            iStream.close();
            oStream.close();
        } catch (IOException ignored) {}

        // The toolkit decodes the bytes in the background; waitImageLoading blocks until it
        // finishes.
        return getToolkit().createImage(oStream.toByteArray());

    }

    public Image loadImage(String fname,int x,int y,int w,int h) {

        Image img = loadImage(fname);
        // Crops a w by h region whose top-left corner is at (x,y) in the source image.
        Image ret_img = createImage(new FilteredImageSource(img.getSource(),new CropImageFilter(x,y,w,h)));

        img.flush();

        return ret_img;

    }

    /**
     * Called after each tracker ID is waited on; n is that ID, counting from 0, and allImageNum is
     * imgNum_.
     */
    protected void _paintLoadImages(int n,int allImageNum){

        // 描画処理は自分で考えてね(> <)

    }

    // make sure image is loaded
    public void waitImageLoading(Image img) throws InterruptedException {
        // Uses a separate tracker under ID 0 and waits at most 30 s; a timeout returns without an
        // error.
        MediaTracker imt = new MediaTracker(this);
        imt.addImage(img,0);
        imt.waitForAll(30000);
    }

    public void waitImageLoading(Image[] img) throws InterruptedException {
        MediaTracker imt = new MediaTracker(this);
        for(int i = 0; i < img.length; ++i) imt.addImage(img[i],0);
        imt.waitForAll(30000);
    }

    public void setKey(int keyNum,char keyMnemonic){
        // keyNum indexes the six-slot key_ array.
        key_[keyNum] = keyMnemonic;
    }

    public void setKey(int keyNum,String str){

        // A single character is stored as is; SHIFT and CTRL, in any case, store 16 and 17, the
        // AWT key codes for those keys; any other string leaves the slot unchanged.
        if(str.length() == 1)
            key_[keyNum] = str.charAt(0);
        else if(str.equalsIgnoreCase("SHIFT"))
            key_[keyNum] = 16;
        else if(str.equalsIgnoreCase("CTRL"))
            key_[keyNum] = 17;

    }

    public char getKey(int keyNum){
        return key_[keyNum];
    }

    public void setTalkSpeed(int speed){
        talkSpeed_ = speed;
    }

    public int getTalkSpeed(){
        return talkSpeed_;
    }

    public void setLanguage(String lang){
        lang_ = lang;
    }

    public String getLanguage(){
        return lang_;
    }

    //====================================================================================================================
    //自分でパラメータを呼び出すためのメソッド

    final boolean getParamBool(String name,boolean def){

        // Returns def when the parameter is absent; any text other than "true" in any case gives
        // false.
        boolean ret = def;
        String str = getParameter(name);

        if(str == null) return ret;

        try{
            ret = (Boolean.valueOf(str)).booleanValue();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return ret;

    }

    final int getParamInt(String name,int def){

        // Unparsable text, e.g. "12a", prints a stack trace and returns def.
        int ret = def;
        String str = getParameter(name);

        if(str == null) return ret;

        try{
            ret = Integer.parseInt(str);
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return ret;

    }

    final double getParamDouble(String name,double def){

        // Unparsable text prints a stack trace and returns def.
        double ret = def;
        String str = getParameter(name);

        if(str == null) return ret;

        try{
            ret = Double.valueOf(str).doubleValue();
        }
        catch(Exception e){
            e.printStackTrace();
        }

        return ret;

    }


    //====================================================================================================================
    //以下に修飾メソッド＝アプレットをブラウザから呼び出す際に必要となるメソッド

    // called by the browser loader to start the applet.
    public void start() {
        // A new loop thread is made only when none is registered, as after stop(); otherwise this
        // just resumes.
        if (th_ == null) {
            th_ = new Thread(this);
            th_.start();
        }
        isGoing_ = true;
    }

    // stop the thread
    public void stop() {
        // kill the applet and stop the thread
        th_ = null;
        // With th_ cleared, the running loop finishes any sleep in progress and exits at its next
        // check, since the thread is not interrupted.
        isGoing_ = false;
    }

    public void resume() {
        // Only toggles the flag; the loop thread keeps running and calls _runSuspended.
        isGoing_ = true;
    }

    public void suspend() {
        isGoing_ = false;
    }

    public boolean isSuspended() {
        return !isGoing_;
    }

    // nap for the specified milliseconds
    private void sleep(double t) {
        try {
            // Fractions are dropped, e.g. 47.6 ms sleeps 47 ms; an interrupt just ends the nap
            // early.
            Thread.sleep((int)t);
        } catch (InterruptedException e) { }
    }

    /**
     * Empty; subclasses override these to react to focus changes.
     */
    public void focusGained(FocusEvent e) { }

    public void focusLost(FocusEvent e) { }

}
