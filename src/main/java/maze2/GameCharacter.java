package maze2;

import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.HashMap;
import java.util.logging.Level;

import maze2.event.GameEvent;

/**
 * ゲーム上のキャラクタ・パーティを表すクラス。
 */
public final class GameCharacter implements GameVariables {

  /**
   * マップ利用可能なキャラクタ用イメージを格納するテーブルインスタンス。<BR>
   * 
   * キーはキャラクタ NO を表す整数オブジェクト、値はイメージオブジェクト。
   */
  private static HashMap imageTable__ = new HashMap();

  /**
   * キャラクタ NO.
   */
  private int characterNo_;

  /** 移動/キャラクタ画像アニメーション用カウント */
  private int cnt_;

  /** 消滅用カウント */
  private int deadCnt_;

  /** 時間ベースでのアニメーション用経過時間カウント */
  private double timeCnt_;

  // 以下はマップ上での座標情報
  /** 現在の x 座標 */
  private int x_;

  /** 現在の y 座標 */
  private int y_;

  /** 描画用 x 座標 */
  private int drawX_;

  /** 描画用 y 座標 */
  private int drawY_;

  /** 現在のセルのｘ座標 */
  private int cellX_;

  /** 現在のセルのｙ座標 */
  private int cellY_;

  /** ひとつ前のセルのｘ座標 */
  private int oldCellX_;

  /** ひとつ前のセルのｙ座標 */
  private int oldCellY_;

  // 以下は移動制御情報
  /** x 方向の移動量。正の符号が右向き */
  private int spdX_;

  /** y 方向の移動量。正の符号が下向き */
  private int spdY_;

  /** 移動量が１セル以内であることを制御するための移動済み量 */
  private int moved_;

  /** 顔の向き */
  private int dir_;

  /** 移動ウェイト */
  private int waitTime_;

  /** 移動ウェイトカウント */
  private int waitCnt_;

  /** 移動量 */
  private int moveSpeed_;

  /** 画像変化スピード */
  private int imageChangeSpeed_;

  /** 移動パターン */
  private int moveType_;

  /** 顔の向き変更可フラグ */
  private boolean isDirChangeable_;

  /** 会話中フラグ */
  private boolean isInTalk_;

  /** パーティーになっているかどうかのフラグ */
  private boolean isPartyMember_;

  /** 主人公用フラグ */
  private boolean isMine_;

  // 以下はマップでの描画用情報
  /** マップ描画用イメージオブジェクト配列 */
  private Image[] imageForMap_;

  /** キャラクタイメージ全体１コマの幅 */
  private int imageWidth_;

  /** キャラクタイメージ全体１コマの高さ */
  private int imageHeight_;

  /**
   * コンストラクタ。各変数の初期化を行うのみで、initialize() は呼び出していない。
   * 
   * @param characterNo キャラクタ NO.
   * @param moveSpeed 移動量
   * @param imageChangeSpeed 画像変化スピード
   * @param moveType 移動パターン
   * @param isDirChangeable 顔の向き変更可フラグ
   * @param dir 顔の向き
   * @param waitTime 移動ウェイト
   * @param isMoveSpeedTimes10 移動量 10 倍フラグ
   */
  public GameCharacter(int characterNo, int moveSpeed, int imageChangeSpeed,
      int moveType, boolean isDirChangeable, int dir, int waitTime,
      boolean isMoveSpeedTimes10) {
    // Only the constructor fills these fields; initialize() does nothing, so a character is ready
    // to move once it is built and given a position and images.
    characterNo_ = characterNo;
    if (isMoveSpeedTimes10) {
      // With the flag set, a speed of 3 becomes 30, which suits time-based movement where the
      // speed is multiplied by the elapsed seconds.
      moveSpeed_ = moveSpeed * 10;
    } else {
      moveSpeed_ = moveSpeed;
    }
    imageChangeSpeed_ = imageChangeSpeed;
    moveType_ = moveType;
    isDirChangeable_ = isDirChangeable;
    dir_ = dir;
    waitTime_ = waitTime;
    if (waitTime_ > 0) {
      // The random start spreads the waits so characters with the same wait time do not all step
      // on the same frame; with waitTime 0 the count stays 0.
      waitCnt_ = Math.abs(RANDOM.nextInt()) % waitTime;
    }
    // The random start in 0..36 keeps characters from animating in lockstep.
    cnt_ = Math.abs(RANDOM.nextInt()) % (9 * 4 + 1);

    // キャラクタ番号のアイテム用ビットによって、キャラクタ用イメージサイズが
    // 異なる
    if ((characterNo_ & ITEM_MASK) == 0) {
      // A person frame is 36x48 and the sheet holds 3 columns by 4 rows; an item frame is 32x32.
      imageWidth_ = 36;
      imageHeight_ = 48;
    } else {
      imageWidth_ = 32;
      imageHeight_ = 32;
    }
  }

  /**
   * コンストラクタ実行後に呼び出される初期化メソッド。
   */
  public void initialize() {
    // point 初期化するものなし
  }

  /**
   * マップ描画用のイメージを取得する。
   * 
   * @param imageName ファイル名
   * @param imageX 元画像内の読み込み x 位置
   * @param imageY 元画像内の読み込み y 位置
   * @param applet イメージ読み込みに使うアプレット
   */
  public void setImageForMap(String imageName, int imageX, int imageY,
      GameApplet applet) {

    // マップ描画用の元イメージ取得(同じキャラクタ用イメージは一枚だけ読み込む)
    Image realModel = null;
    // The cache is keyed by the full character number, so the party bit set by setIsPartyMember()
    // gives a different key for the same character.
    Integer key = new Integer(characterNo_);
    if (imageTable__.containsKey(key)) {
      realModel = (Image) imageTable__.get(key);
    } else {
      realModel = applet.loadImage(IMAGE_DIR + imageName, imageX, imageY,
          imageWidth_ * 3, imageHeight_ * 4);
      try {
        applet.waitImageLoading(realModel);
      } catch (InterruptedException e) {
        LOGGER.logp(Level.SEVERE, "GameCharacter", "setImageForMap()", e
            .getMessage());
        // Nothing goes into the cache and imageForMap_ stays as it was, so paint() can fail if it
        // was never set.
        return;
      }
      imageTable__.put(key, realModel);
    }

    // マップ描画用のイメージ配列生成
    if ((characterNo_ & ITEM_MASK) != 0) {
      // Item and person images both use one frame when imageChangeSpeed_ is 0.
      if (imageChangeSpeed_ == 0) {
        // 上下左右を向いていて、なおかつ歩行変化しないようなキャラクタは、
        // 考えられないので判定はしない
        imageForMap_ = new Image[1];
      } else {
        // アイテムの場合(向きなし、3コマ)
        imageForMap_ = new Image[3];
      }
    } else {
      if (imageChangeSpeed_ == 0) {
        // 上下左右を向いていて、なおかつ歩行変化しないようなキャラクタは、
        // 考えられないので判定はしない
        imageForMap_ = new Image[1];
      } else {
        // 人物の場合(4方向×3コマ)
        imageForMap_ = new Image[12];
      }
    }

    // マップ描画用のイメージをキャラクタ用イメージから切り貼りして生成
    for (int i = 0; i < imageForMap_.length; i++) {
      // Frame i is cut from column i % 3 and row i / 3; for example, i = 7 gives column 1 and row
      // 2, the middle frame of the third direction row.
      imageForMap_[i] = applet.createImage(new FilteredImageSource(realModel
          .getSource(), new CropImageFilter(imageWidth_ * (i % 3), imageHeight_
          * (i / 3), imageWidth_, imageHeight_)));
    }

    // まとめて読み込み完了待ち
    try {
      applet.waitImageLoading(imageForMap_);
    } catch (Exception e) {
    }
  }

  /**
   * キャラクタを移動させる。
   * 
   * @param map 現在のマップ
   * @param elapsedTime ループ時間
   * @param isTimeBased 時間ベースで移動するかどうか
   */
  public void move(GameMap map, double elapsedTime, boolean isTimeBased) {

    // delete() sets deadCnt_ to 99, so this count only rises after deletion and isRemoval() stays
    // true.
    if (deadCnt_ > 0) {
      deadCnt_++;
    }

    if (isTimeBased) {

      // 時間ベースでの移動
      timeCnt_ += elapsedTime;

      // キャラクタ画像のアニメーションは一定間隔ごと(50回/秒)に
      // 変化させる
      if (timeCnt_ > TIME_COUNT_RATE) {
        timeCnt_ = 0.0d;
        // The counter is reset if it overflows to a negative value, so the modulo in paint() never
        // gets a negative input.
        if (++cnt_ < 0) {
          cnt_ = 0;
        }
      }

      // キャラクタの移動
      if (spdX_ != 0) {
        int moveSign = (spdX_ > 0) ? +1 : -1;
        // For example, a speed of 60 over 0.02 seconds gives a step of 1; a result that truncates
        // to 0 still moves one pixel, so the character cannot stall.
        int lastSpeed = (int) (spdX_ * elapsedTime);
        // 画面更新間隔が空いたりすると、一気にセルを越えて移動してしまうの
        // で、移動済み量により移動量の調整
        if (lastSpeed == 0) {
          lastSpeed = moveSign;
        } else if (Math.abs(lastSpeed) > CELL_W) {
          lastSpeed = moveSign * CELL_W;
        }
        moved_ += Math.abs(lastSpeed);
        // If the total passes the cell width, the last step is shortened so the move ends exactly
        // on the cell edge; for example, moved 30 plus a step of 5 gives 35, and the step becomes
        // 5 - 3 = 2.
        if (moved_ > CELL_W) {
          lastSpeed = moveSign * (Math.abs(lastSpeed) - (moved_ - CELL_W));
          moved_ = 0;
        }

        x_ += lastSpeed;
        if (moved_ >= CELL_W) {
          moved_ = 0;
        }
      } else if (spdY_ != 0) {
        int moveSign = (spdY_ > 0) ? +1 : -1;
        int lastSpeed = (int) (spdY_ * elapsedTime);
        // point 同上
        if (lastSpeed == 0) {
          lastSpeed = moveSign;
        } else if (Math.abs(lastSpeed) > CELL_H) {
          lastSpeed = moveSign * CELL_H;
        }
        moved_ += Math.abs(lastSpeed);
        if (moved_ > CELL_H) {
          lastSpeed = moveSign * (Math.abs(lastSpeed) - (moved_ - CELL_H));
          moved_ = 0;
        }

        y_ += lastSpeed;
        if (moved_ >= CELL_H) {
          moved_ = 0;
        }
      }

    } else {

      // フレームベースでの移動
      // 描画毎にキャラクタ画像を変化させる
      if (++cnt_ < 0) {
        cnt_ = 0;
      }

      // キャラクタの移動
      x_ += spdX_;
      y_ += spdY_;
    }

    // 自分で向き変化するキャラのみ、向き決定
    if (isDirChangeable_ && !isInTalk_) {
      // A vertical speed wins over a horizontal one when both are set.
      if (spdX_ != 0) {
        if (spdX_ < 0) {
          dir_ = DIR_LEFT;
        } else {
          dir_ = DIR_RIGHT;
        }
      }
      if (spdY_ != 0) {
        if (spdY_ < 0) {
          dir_ = DIR_UP;
        } else {
          dir_ = DIR_DOWN;
        }
      }
    }

    // パーティーメンバーの場合、マップ内容は変化しないので、マップ情報更新
    // は不要。
    if (isTimeBased) {
      if (!isPartyMember_) {
        // 早目に古いセルの設定を解除したいので、移動量1/2 以上でチェック
        if (moved_ > (CELL_W / 2)) {
          // The old cell is cleared only while it still holds this character's number, so a cell
          // another character has already taken is left alone.
          if (map.getObject(oldCellX_, oldCellY_) == characterNo_) {
            map.removeCharacterObject(characterNo_, oldCellX_, oldCellY_);
          }
        }
      }
    } else {
      if (!isPartyMember_) {
        // This uses ||, so the old cell is cleared whenever either coordinate lies on a cell edge.
        if ((x_ % CELL_W) == 0 || (y_ % CELL_H) == 0) {
          map.removeCharacterObject(characterNo_, oldCellX_, oldCellY_);
        }
      }
    }
  }

  /**
   * マップ上の移動先を決定する。
   * 
   * @param map 現在のゲームマップ
   * @param event イベント(非常駐キャラはイベントセルには移動しない)
   * @param isTimeBased 時間ベースで移動しているかどうか
   */
  public void moveTo(GameMap map, GameEvent event, boolean isTimeBased) {

    // 移動タイプが「動かない」(1)なら真っ先に戻る
    if (moveType_ == 1) {
      return;
    }

    // セルの区切りに到達しているかどうかをチェック
    if (isTimeBased) {
      // Under time-based movement, moved_ is 0 only at a cell edge; under frame-based movement, a
      // new move starts only at the cell centre, so frame speeds must divide the distance to reach
      // it exactly.
      if (moved_ != 0) {
        return;
      }
    } else if ((x_ % CELL_W) != (CELL_W / 2)
        || (y_ % CELL_H) != (CELL_H / 2)) {
      return;
    }

    // 移動量リセット
    spdX_ = 0;
    spdY_ = 0;

    // ウェイトカウントが0になるまで待って、移動
    if (waitCnt_-- > 0) {
      return;
    } else {
      int nextDir = getNextDir();
      int nextCellX = cellX_;
      int nextCellY = cellY_;

      switch (nextDir) {
        case DIR_UP:
          spdY_ = -moveSpeed_;
          nextCellY--;
          break;

        case DIR_RIGHT:
          spdX_ = moveSpeed_;
          nextCellX++;
          break;

        case DIR_DOWN:
          spdY_ = moveSpeed_;
          nextCellY++;
          break;

        case DIR_LEFT:
          spdX_ = -moveSpeed_;
          nextCellX--;
          break;

        default:
          // getNextDir() returns -1 for "do not move", so the speed stays 0.
          return;
      }

      // 進行方向に移動できないなら移動できない
      //   非常駐キャラは移動先に何かオブジェクトがあるときは移動できない。
      //   常駐キャラ・パーティは移動先が通行不可セルだと移動できない
      //   (移動先にパーティがいる場合は移動できる)。
      //   非常駐キャラは狭い通路やイベントセルには移動できない。
      if (((isPartyMember_ && !map.isThroughable(nextCellX, nextCellY))
          || (!isPartyMember_ && map.getObject(nextCellX, nextCellY) != 0))
          && (!isPartyMember_ || !map.isObjectParty(nextCellX, nextCellY))
          || (!isPartyMember_ && map.isNarrowAisle(nextCellX, nextCellY,
              nextDir))
          || (!isPartyMember_ && event.isEventCell(nextCellX, nextCellY))) {
        // The combined test is (blocked and not a party member moving onto the party) or a narrow
        // aisle or event cell for non-party characters.
        spdX_ = 0;
        spdY_ = 0;
      } else {
        // The destination is reserved before the move, so other characters see it as taken; the
        // old cell is released later by move().
        map.setObject(characterNo_, nextCellX, nextCellY);
        oldCellX_ = cellX_;
        oldCellY_ = cellY_;
        cellX_ = nextCellX;
        cellY_ = nextCellY;
        if (isDirChangeable_) {
          dir_ = nextDir;
        }
      }

      // 移動する可能性のあるキャラクタのウェイト設定
      if (!isPartyMember_) {
        waitCnt_ = waitTime_;
      }

    }

  }

  /**
   * キャラクタの移動方向を乱数などにより決めるメソッド。
   * 
   * @return 次の移動方向
   */
  public int getNextDir() {
    // パーティメンバーは次の移動方向を指定しない
    if (isPartyMember_) {
      return -1;
    }

    switch (moveType_) {
      case 0:
        // ランダム移動
        return Math.abs(RANDOM.nextInt() % 4) * 2;

      default:
        // 一応デフォルトでは移動しない
        return -1;
    }
  }

  /**
   * キャラクタの顔の向きを設定する。
   * 
   * @param dir 顔の向き
   */
  public void setDir(int dir) {
    dir_ = dir;
  }

  /**
   * キャラクタの顔の向き変更可否が返る。
   * 
   * @return 顔の向きを変え得ればtrue
   */
  public boolean isDirChangeable() {
    return isDirChangeable_;
  }

  /**
   * キャラクタの顔の向きを取得する。
   * 
   * @return キャラクタの顔の向き
   */
  public int getDir() {
    return dir_;
  }

  /**
   * キャラクタ NO を設定する。
   * 
   * @param characterNo キャラクタ NO.
   */
  public void setNo(int characterNo) {
    characterNo_ = characterNo;
  }

  /**
   * キャラクタ NO. を返す。
   * 
   * @return キャラクタ NO. の値
   */
  public int getNo() {
    return characterNo_;
  }

  /**
   * 主人公を示すフラグを設定する。
   * 
   * @param isMine 主人公フラグ
   */
  public void setMine(boolean isMine) {
    isMine_ = isMine;
  }

  /**
   * 主人公クラスかを返す。
   * 
   * @return 主人公クラスオブジェクトならtrue
   */
  public boolean isMine() {
    return isMine_;
  }

  /**
   * キャラクタの画面上での座標を設定する。
   * 
   * @param x x 座標
   * @param y y 座標
   */
  public void setXY(int x, int y) {
    x_ = x;
    y_ = y;
    cellX_ = oldCellX_ = x / CELL_W;
    cellY_ = oldCellY_ = y / CELL_H;
  }

  /**
   * キャラクタを指定したセルの位置に移動させる。
   * 
   * @param cellX セルの x 位置
   * @param cellY セルの y 位置
   */
  public void setCellXY(int cellX, int cellY) {
    // セルの中心に置く
    x_ = cellX * CELL_W + CELL_W / 2;
    y_ = cellY * CELL_H + CELL_H / 2;
    oldCellX_ = cellX;
    cellX_ = cellX;
    oldCellY_ = cellY;
    cellY_ = cellY;
  }

  /**
   * キャラクタの x 座標を取得する。
   * 
   * @return キャラクタの現在の x 座標
   */
  public int getX() {
    return x_;
  }

  /**
   * キャラクタの y 座標を取得する。
   * 
   * @return キャラクタの現在の y 座標
   */
  public int getY() {
    return y_;
  }

  /**
   * キャラクタの現在地のセル x 座標を取得する。
   * 
   * @return キャラクタの現在地のセル x 座標
   */
  public int getCellX() {
    return cellX_;
  }

  /**
   * キャラクタの現在地のセル y 座標を取得する。
   * 
   * @return キャラクタの現在地のセル y 座標
   */
  public int getCellY() {
    return cellY_;
  }

  /**
   * キャラクタの１つ前のセル x 座標を取得する。
   * 
   * @return キャラクタの１つ前のセル x 座標
   */
  public int getOldCellX() {
    return oldCellX_;
  }

  /**
   * キャラクタの１つ前のセル y 座標を取得する。
   * 
   * @return キャラクタの１つ前のセル y 座標
   */
  public int getOldCellY() {
    return oldCellY_;
  }

  /**
   * キャラクタの画面上での描画位置 x 座標を取得する。<BR>
   * 
   * 画面の座標系と一致する。
   * 
   * @return キャラクタの描画 x 座標
   */
  public int getDrawX() {
    return drawX_;
  }

  /**
   * キャラクタの画面上での描画位置 y 座標を取得する。<BR>
   * 
   * 画面の座標系と一致する。
   * 
   * @return キャラクタの描画 y 座標
   */
  public int getDrawY() {
    return drawY_;
  }

  /**
   * キャラクタを、次に進むセルの位置に移動させる。
   * 
   * @param nextCellX 移動先 x セル
   * @param nextCellY 移動先 y セル
   */
  public void setNextCell(int nextCellX, int nextCellY) {
    cellX_ = nextCellX;
    cellY_ = nextCellY;
  }

  /**
   * キャラクタがパーティーに加入しているかどうかを設定する。
   * 
   * @param isPartyMember キャラがパーティ加入しているかどうか
   * 
   */
  public void setIsPartyMember(boolean isPartyMember) {
    if (isPartyMember_ == isPartyMember) {
      return;
    }
    isPartyMember_ = isPartyMember;
    if (isPartyMember_) {
      // The party bit is part of the number written to map cells and used as the image cache key,
      // so changing it changes both.
      characterNo_ |= PARTY_MEMBER_MASK;
    } else {
      characterNo_ &= ~PARTY_MEMBER_MASK;
    }
  }

  /**
   * キャラクタがパーティーに加入していた場合に true を、 加入していない場合に false を返す。
   * 
   * @return キャラがパーティ加入しているかどうか
   * 
   */
  public boolean isPartyMember() {
    return isPartyMember_;
  }

  /**
   * キャラクタの移動速度を設定する。
   * 
   * @param spdX 現在のスピードx
   * @param spdY 現在のスピードy
   */
  public void setSpeed(int spdX, int spdY) {
    spdX_ = spdX;
    spdY_ = spdY;
  }

  /**
   * ウェイトカウントをリセットする。
   */
  public void resetWaitCount() {
    waitCnt_ = 0;
  }

  /**
   * キャラクタが消去対象かを返す。
   * 
   * @return true ならキャラクタは消してよし
   */
  public boolean isRemoval() {
    // Any count above 5 allows removal; delete() uses 99.
    return deadCnt_ > 5;
  }

  /**
   * 会話中フラグを設定する。<BR>
   * 
   * 会話中フラグが true の時は、キャラクタは向きを変えない。
   * 
   * @param isInTalk 会話中フラグ
   */
  public void setInTalk(boolean isInTalk) {
    isInTalk_ = isInTalk;
  }

  /**
   * キャラクタのy方向のスピードを返す。
   * 
   * @return y 方向のスピード
   */
  public int getSpeedY() {
    return spdY_;
  }

  /**
   * マップ上にキャラクタを描画する。
   * 
   * @param g 描画するグラフィックオブジェクト
   */
  public void paint(Graphics g) {

    // アニメーションのコマ番号の算出
    int threeAnimation = imageChangeSpeed_ == 0 ? 0 : cnt_
        % (imageChangeSpeed_ * 4) / imageChangeSpeed_;

    // 移動するキャラが止まっているときはアニメーションさせない
    int dirIndex = dir_ / 2;
    if (threeAnimation < 0
        || !(threeAnimation < 3)
        || (moveSpeed_ != 0 && spdX_ == 0 && spdY_ == 0)) {
      threeAnimation = 1;
    }
    // The sprite is centred horizontally and its bottom sits on the bottom edge of the cell. The
    // single-frame arrays made when imageChangeSpeed_ is 0 only work with row 0, so a non-up
    // direction would index past them.
    g.drawImage(imageForMap_[dirIndex * 3 + threeAnimation], drawX_
        - (imageWidth_ / 2), drawY_ + (CELL_H / 2) - imageHeight_, null);
  }

  /**
   * キャラクタの画面上での描画位置 x,y 座標を算出する。
   * 
   * @param cx マップ描画左上角のx座標
   * @param cy マップ描画左上角のy座標
   */
  public void calcDrawXY(int cx, int cy) {
    // This makes a character at (cx, cy) appear at the centre of the screen.
    drawX_ = x_ + SCR_W / 2 - cx;
    drawY_ = y_ + SCR_H / 2 - cy;
  }

  /**
   * キャラクタを画面から消す。
   * 
   * @param isFlushMapImage 元イメージも解放するならtrue
   */
  public void delete(boolean isFlushMapImage) {
    flushImages();
    if (isFlushMapImage) {
      flushMapImage();
    }
    deadCnt_ = 99;
  }

  /**
   * キャラクタのマップ描画用イメージを flush する。
   */
  public void flushImages() {
    // 複数回呼び出されても大丈夫なようにしておく
    if (imageForMap_ != null) {
      for (int i = 0; i < imageForMap_.length; i++) {
        imageForMap_[i].flush();
      }
    }
  }

  /**
   * 元のイメージを flush し、キャラクタ NO をキーとしてイメージテーブルから削除してしまう。
   */
  public void flushMapImage() {
    // 複数回呼び出されても大丈夫なようにしておく
    Image image = (Image) imageTable__.remove(new Integer(characterNo_));
    if (image != null) {
      image.flush();
    }
  }

}
