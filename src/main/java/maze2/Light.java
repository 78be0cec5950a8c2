/*
 * Draws the darkness around the player as a square ARGB image: opaque black outside a circle,
 * fading to transparent across a 64-pixel ring, and clear inside. In lightI_, slot 0 is the image
 * that is painted, slot 1 holds a precomputed image one step smaller, and slot 2 keeps the
 * full-size image that initialize builds once. setRadius and setRadiusLength build slot 0 directly
 * and start a LightImageMaker thread for slot 1. fade shrinks the diameter step by step and moves
 * slot 1 into slot 0 when its width matches. paint and setClip both centre a circle of the current
 * diameter on the player.
 */
package maze2;

import java.awt.Graphics;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.image.BufferedImage;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;

/**
 * インプレッション機能.
 *
 */
public final class Light implements GameVariables {
  /** 光量の大きさ */
  private static final int MAX_DIAMETER = 576;
  private static final int MIN_DIAMETER = 320;
  public static final int MAX_RADIUS = 7;
  private static final int MIN_RADIUS = 3;

  private static final int DELTA_DIAMETER = 2;

  private static final int FADE_TIME = 40;
  /**
   * Counts LightImageMaker threads that have been created but have not yet finished building their
   * image.
   */
  private static final AtomicInteger threadNum__ = new AtomicInteger();

  private int diameter_;
  private BufferedImage[] lightI_;
  private int count_;
  private GameApplet applet_;

  public Light(int defaultLightRadius, GameApplet applet) {
    applet_ = applet;
    lightI_ = new BufferedImage[3];
    // Must run before setRadius, because setRadiusLength reuses slot 2 when the diameter is
    // MAX_DIAMETER.
    initialize();
    setRadius(defaultLightRadius);
  }

  public Light(GameApplet applet) {
    this(3, applet);
  }

  /**
   * 光量の初期状態を作成.
   * 
   */
  public void initialize() {
    // 光り最大の画像を作成
    lightI_[2] = new BufferedImage(MAX_DIAMETER, MAX_DIAMETER, BufferedImage.TYPE_INT_ARGB);
    try {
      applet_.waitImageLoading(lightI_[2]);
    } catch (Exception e) {
      LOGGER.logp(Level.WARNING, "Light", "initialize()", e.getMessage());
    }
    _initImage(lightI_[2], MAX_DIAMETER);
  }

  /**
   * 画像を設定.
   * 
   * @param img 画像
   * @param size 画像の大きさ
   */
  private void _initImage(BufferedImage img, int size) {
    // 光量設定
    int length = size * size;
    int[] rgb = new int[length];

    int r1 = size / 2;
    int r2 = r1 * r1;

    // Alpha ramps across the outer 64 pixels. For size 576, r1 is 288, the ramp starts at 224 and
    // a is 255/64, so a pixel 256 pixels from the centre gets alpha (256-224)*3.98, about 127.
    int innerRadius = r1 - 64;
    int rad3 = innerRadius * innerRadius;

    int half = size / 2;

    double a = 255.0 / (r1 - innerRadius);
    for (int i = 0;i < length;i++) {
      int x = i % size - half;
      int y = i / size - half;
      int r3 = x * x + y * y;
      if (r3 > r2) {
        // 暗い
        rgb[i] = 0xFF000000;
      } else if (r3 > rad3) {
        // 徐々に暗くなる (内側は透明のまま)
        rgb[i] = ((int) ((Math.sqrt(r3) - innerRadius) * a)) << 24;
      }
    }
    img.setRGB(0, 0, size, size, rgb, 0, size);
  }

  /**
   * 光量を小さくする.
   * 
   */
  public void fade() {
    if (diameter_ == MIN_DIAMETER) {
      return;
    }
    count_++;
    // Only every FADE_TIME-th call, the 40th, shrinks the light, and the early return at
    // MIN_DIAMETER stops the counting there.
    if (count_ % FADE_TIME > 0) {
      return;
    }
    diameter_ -= DELTA_DIAMETER;
    if (diameter_ < MIN_DIAMETER) {
      diameter_ = MIN_DIAMETER;
    }
    // Without the background image of this diameter, it is made now.
    if (lightI_[1] == null || lightI_[1].getWidth() != diameter_) {
      // Rebuilds slot 0 synchronously when no maker has stored an image of this width yet; this
      // also resets count_ and starts the next maker.
      setRadiusLength(diameter_);
      return;
    }
    // Slot 1 now also serves as the painted image until a later maker replaces slot 1 with a
    // smaller one.
    lightI_[0].flush();
    lightI_[0] = lightI_[1];
    if (diameter_ == MIN_DIAMETER) {
      return;
    }
    (new LightImageMaker(1, diameter_ - DELTA_DIAMETER)).start();
  }

  /**
   * 光の半径を返す.
   *
   * @return int 光の半径(ブロック単位)
   */
  public int getRadius() {
    return (diameter_ / 2) / CELL_W;
  }

  /**
   * Gets the radiusLength attribute of the Light object.
   * 
   * @return The radiusLength value
   */
  public int getRadiusLength() {
    return diameter_ / 2;
  }

  /**
   * Sets the radiusLength attribute of the Light object.
   * 
   * @param length The new radiusLength value
   */
  public void setRadiusLength(int length) {
    diameter_ = length;
    if (diameter_ == MAX_DIAMETER) {
      // The full-size image is shared with slot 2 rather than redrawn, which is why the flush
      // below skips slot 2.
      lightI_[0] = lightI_[2];
    } else {
      if (lightI_[0] != null && lightI_[0] != lightI_[2]) {
        lightI_[0].flush();
      }
      lightI_[0] = new BufferedImage(diameter_, diameter_, BufferedImage.TYPE_INT_ARGB);
      try {
        applet_.waitImageLoading(lightI_[0]);
      } catch (Exception e) {
        LOGGER.logp(Level.WARNING, "Light", "setRadiusLength()", e.getMessage());
      }
      _initImage(lightI_[0], diameter_);
    }
    // フェード画像作成,スレッドで処理
    if (diameter_ == MIN_DIAMETER) {
      return;
    }
    (new LightImageMaker(1, diameter_ - DELTA_DIAMETER)).start();
    // count_ is reset only when the diameter is above MIN_DIAMETER, because the MIN case returns
    // earlier.
    count_ = 0;
  }

  /**
   * 光の半径を設定する.
   *
   * @param r 光の半径(ブロック単位)
   */
  public void setRadius(int r) {
    // The diameter in pixels is twice (r + 2) cells, so r = 3 gives 10 * CELL_W and MAX_RADIUS
    // gives 18 * CELL_W.
    setRadiusLength((r + 2) * 2 * CELL_W);
  }

  /**
   * 最大まで光りの半径を延ばす.
   *
   */
  public void setMaxRadius() {
    setRadius(MAX_RADIUS);
  }

  /**
   * 光りの半径を初期状態に戻す.
   *
   */
  public void setDefaultRadius() {
    setRadius(MIN_RADIUS);
  }

  /**
   * 光を描く,drawImage() を使用.
   *
   * @param g Graphics
   * @param x プレイヤのx座標
   * @param y プレイヤのy座標
   */
  public void paint(Graphics g, int x, int y) {
    // Offsets by half the diameter so that the image is centred on (x, y).
    g.drawImage(lightI_[0], x - diameter_ / 2, y - diameter_ / 2, null);
  }

  /**
   * プレイヤの周りのみをクリップにする.
   * 
   * @param g Graphics
   * @param x プレイヤのx座標
   * @param y プレイヤのy座標
   */
  public void setClip(Graphics g, int x, int y) {
    g.setClip(new Area(new Ellipse2D.Double(x - diameter_ / 2, y - diameter_ / 2, diameter_, diameter_)));
  }

  /**
   * 画像を解放する.
   * 
   */
  public void flushImages() {
    if (lightI_ != null) {
      for (int i = 0;i < lightI_.length;i++) {
        if (lightI_[i] != null) {
          lightI_[i].flush();
        }
      }
    }
  }

  /**
   * 光って拡大される画像のフェード画像を作成.
   *
   */
  class LightImageMaker extends Thread {
    int no_;
    int diameter_;

    LightImageMaker(int no, int d) {
      no_ = no;
      diameter_ = d;
      threadNum__.incrementAndGet();
    }

    public void run() {
      if (no_ == 0 && diameter_ == MAX_DIAMETER) {
        lightI_[0] = lightI_[2];
        return;
      }

      BufferedImage img = new BufferedImage(diameter_, diameter_, BufferedImage.TYPE_INT_ARGB);
      try {
        applet_.waitImageLoading(img);
      } catch (Exception e) {
        LOGGER.logp(Level.WARNING, "Light", "run()", e.getMessage());
      }
      _initImage(img, diameter_);
      // If other makers are still pending, this image is discarded, so only the maker that
      // finishes last among overlapping ones fills slot no_.
      if (threadNum__.decrementAndGet() > 0) {
        img.flush();
        return;
      }
      lightI_[no_] = img;
    }
  }
}
