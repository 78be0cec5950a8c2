/*
 * Keeps a per-floor record of which map cells the player has walked on or only seen, and shows it
 * as a fogged mini map in its own window with a floor selector. setWalkingPosition updates the
 * record as the player moves, and it paints newly revealed cells straight into the fogged image
 * when the walker's floor is the one shown. updateAll rebuilds the raw floor image from GameMap
 * and then fogs it again from the record. MiniMapComponent paints the fogged image plus dots for
 * the player and for other characters. initialize creates the images, so it has to run before any
 * drawing, and load expects the combo box to hold only 1F.
 */
package maze2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import java.awt.image.MemoryImageSource;
import java.awt.image.PixelGrabber;
import java.util.logging.Level;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JPanel;

public final class MiniMap
  extends JFrame
  implements GameVariables, ItemListener
{
  static final long serialVersionUID = 0L;
  /**
   * Converts character pixel positions into mini map pixels, so a character at x = 100 is drawn at
   * 25.
   */
  private static final double SCALE = 0.25D;
  private static final int MAP_CELL_W = 8;
  private static final int IMAGE_WIDTH = (GameMap.CELL_NUM * MAP_CELL_W);
  private MiniMapComponent miniMapComponent_;
  /**
   * Indexed [floor][cellX][cellY], where 0 means never seen, 1 means seen within visibility and 2
   * means walked on; a cell's value only ever rises, apart from reset, load and the rotate or swap
   * calls.
   */
  private byte[][][] walkLogData_ = new byte[GameMap.FLOOR_NUM][GameMap.CELL_NUM][GameMap.CELL_NUM];
  /**
   * Floor and pixel position of the player, taken from setWalkingPosition or load.
   */
  private int mineFloor_;
  private int mineX_;
  private int mineY_;
  /**
   * Floor currently on screen, which is also the combo box index (index i is labelled i+1 F).
   */
  private int drawFloor_;
  /**
   * mapImage_ holds the floor's unfogged picture, and paintedImage_ is that picture with unseen
   * cells blanked and seen cells dimmed by coverImage_.
   */
  private Image mapImage_;
  private Image paintedImage_;
  private BufferedImage coverImage_;
  private boolean isBlacked_;
  private JComboBox floorCombo_;
  private GameMaster game_;
  private GameMap map_;
  private Characters characters_;

  public MiniMap(GameMaster game, GameMap map, Characters characters)
  {
    super("ミニマップ");
    this.game_ = game;
    this.map_ = map;
    this.characters_ = characters;

    _setup();

    this.miniMapComponent_.addMouseListener(new MouseAdapter()
    {
      public void mousePressed(MouseEvent me)
      {
        // Mouse pixels map to cells by the 8 pixel cell width, mirrored on a floor drawn upside
        // down; the last argument tells whether the clicked cell on the shown floor was walked.
        int x = me.getX() / MAP_CELL_W;
        int y = me.getY() / MAP_CELL_W;
        if (_doReverseMapImage(drawFloor_)) { x = 36 - x; y = 36 - y; }
        // The walked flag is read from walkLogData_ at the unmirrored cell, so it matches the
        // cells that usePendant receives.
        game_.usePendant(drawFloor_, x, y, walkLogData_[drawFloor_][x][y] == 2);
      }}
    );
  }

  private void _setup() {
    // Closing the window does nothing, so the frame stays alive to be shown again.
    setDefaultCloseOperation(JFrame.DO_NOTHING_ON_CLOSE);
    setResizable(false);

    Container content = getContentPane();
    content.setLayout(new BorderLayout());

    JPanel northPanel = new JPanel();
    this.floorCombo_ = new JComboBox();
    // Only 1F is added here; later floors are appended by load and renewAll.
    this.floorCombo_.addItem("1F");
    this.floorCombo_.setSelectedIndex(0);
    this.floorCombo_.addItemListener(this);
    northPanel.add(this.floorCombo_);
    content.add(northPanel, BorderLayout.NORTH);

    this.miniMapComponent_ = new MiniMapComponent();
    this.miniMapComponent_.setPreferredSize(new Dimension(IMAGE_WIDTH, IMAGE_WIDTH));
    content.add(this.miniMapComponent_, BorderLayout.CENTER);

    pack();
  }

  /**
   * Resets the record and blanks the view before a new game. The images are created once from the
   * applet, and later calls only paint them black again.
   */
  public void initialize(GameApplet applet) {
    this.isBlacked_ = true;
    for (int i = 0; i < this.walkLogData_.length; i++) {
      for (int j = 0; j < this.walkLogData_[i].length; j++) {
        for (int k = 0; k < this.walkLogData_[i][j].length; k++) {
          this.walkLogData_[i][j][k] = 0;
        }
      }
    }
    if (this.mapImage_ == null) {
      try {
        this.mapImage_ = applet.createImage(IMAGE_WIDTH, IMAGE_WIDTH);
        this.paintedImage_ = applet.createImage(IMAGE_WIDTH, IMAGE_WIDTH);
        // An 8 by 8 tile filled with translucent black, drawn over seen but unwalked cells.
        this.coverImage_ = new BufferedImage(MAP_CELL_W, MAP_CELL_W, BufferedImage.TYPE_INT_ARGB);
        // semi-transparent black overlay for cells that are seen but not walked
        int coverColor = 0x70000000;
        int cellPixelCount = MAP_CELL_W * MAP_CELL_W;
        int[] rgbs = new int[cellPixelCount];
        for (int i = cellPixelCount - 1; i >= 0; i--) {
          rgbs[i] = coverColor;
        }
        this.coverImage_.setRGB(0, 0, MAP_CELL_W, MAP_CELL_W, rgbs, 0, MAP_CELL_W);
      } catch (Exception e) {
        LOGGER.logp(Level.WARNING, "MiniMap", "initialize()", e.getMessage());
      }
    }
    else {
      Graphics g = this.mapImage_.getGraphics();
      g.setColor(Color.black);
      g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_WIDTH);
      g.dispose();

      g = this.paintedImage_.getGraphics();
      g.setColor(Color.black);
      g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_WIDTH);
      g.dispose();
    }

    // Removes every floor entry except 1F, which leaves the combo box in the state that load and
    // renewAll build on.
    for (int i = this.floorCombo_.getItemCount() - 1; i > 0; i--)
      this.floorCombo_.removeItemAt(i);
    this.floorCombo_.setSelectedIndex(0);
  }

  /**
   * The position is in pixels and becomes a cell through CELL_W and CELL_H. The fogged image is
   * painted at once only while the walker's floor is displayed; otherwise only the record changes,
   * and updateAll shows the change when that floor is selected.
   */
  public void setWalkingPosition(int floor, int x, int y, int realVisibility, boolean isSpreading)
  {
    this.mineFloor_ = floor;
    this.mineX_ = x;
    this.mineY_ = y;

    int cx = x / CELL_W;
    int cy = y / CELL_H;
    if (isSpreading) {
      _updateCell(cx, cy, realVisibility, this.drawFloor_ == this.mineFloor_);
    }
    this.miniMapComponent_.repaint();
  }

  /**
   * Turns one floor's record a quarter turn: old cell (a, b) moves to (CELL_NUM-1-b, a), so the
   * top-left corner goes to the top-right. The view is not repainted here.
   */
  public void rotateWalkLog90(int floor)
  {
    byte[][] data = new byte[GameMap.CELL_NUM][GameMap.CELL_NUM];
    for (int i = GameMap.CELL_NUM - 1; i >= 0; i--) {
      for (int j = GameMap.CELL_NUM - 1; j >= 0; j--) {
        data[i][j] = this.walkLogData_[floor][j][(GameMap.CELL_NUM - i - 1)];
      }
    }
    this.walkLogData_[floor] = data;
  }

  public void swapWalkLog(int floor1, int floor2)
  {
    // Swaps the array references, so no cells are copied and nothing is repainted.
    byte[][] data = this.walkLogData_[floor1];
    this.walkLogData_[floor1] = this.walkLogData_[floor2];
    this.walkLogData_[floor2] = data;
  }

  public void setBlacked(boolean isBlacked) {
    this.isBlacked_ = isBlacked;
  }

  public int getDrawFloor() {
    return this.drawFloor_;
  }

  /**
   * Decides whether a floor is drawn turned 180 degrees; each drawing, clipping and click path
   * mirrors its coordinates when this returns true.
   */
  private boolean _doReverseMapImage(int floor) {
    return (this.map_.getStage(floor) == 1) && ((floor == 8) || (floor == 9));
  }

  public void save(SaveData data) {
    data.setWalkLogData(this.walkLogData_);
  }

  /**
   * drawFloor_ is set before setSelectedIndex, so itemStateChanged finds nothing new and load
   * itself triggers no redraw.
   */
  public void load(SaveData data) {
    this.drawFloor_ = (this.mineFloor_ = data.getFloor());
    byte[][][] loadWalkLogData = data.getWalkLogData();
    int maxFloor = 0;
    for (int i = 0; i < loadWalkLogData.length; i++) {
      for (int j = 0; j < loadWalkLogData[i].length; j++) {
        for (int k = 0; k < loadWalkLogData[i][j].length; k++) {
          this.walkLogData_[i][j][k] = loadWalkLogData[i][j][k];
          // Tracks the highest floor with any seen cell; for example, maxFloor 3 adds 2F, 3F and
          // 4F after the existing 1F.
          if ((maxFloor < i) && (this.walkLogData_[i][j][k] != 0))
            maxFloor = i;
        }
      }
    }
    for (int i = 2; i <= maxFloor + 1; i++) {
      this.floorCombo_.addItem(i + "F");
    }
    // The saved floor must be no higher than the last added entry, because JComboBox rejects an
    // index outside its list.
    this.floorCombo_.setSelectedIndex(this.drawFloor_);
  }

  /**
   * When isImmediately is true and paintedImage_ does not exist yet, this returns before touching
   * the record. Each changed cell is repainted by clipping to that cell and drawing the whole
   * mapImage_, so only that 8 pixel square is copied.
   */
  private void _updateCell(int cx, int cy, int radius, boolean isImmediately)
  {
    Graphics g = null;
    if (isImmediately) {
      if (this.paintedImage_ == null)
        return;
      g = this.paintedImage_.getGraphics();
    }

    if (this.walkLogData_[this.mineFloor_][cx][cy] < 2) {
      this.walkLogData_[this.mineFloor_][cx][cy] = 2;
      if (isImmediately) {
        if (_doReverseMapImage(this.mineFloor_))
          g.setClip(IMAGE_WIDTH - (cx + 1) * MAP_CELL_W, IMAGE_WIDTH - (cy + 1) * MAP_CELL_W, MAP_CELL_W, MAP_CELL_W);
        else {
          g.setClip(cx * MAP_CELL_W, cy * MAP_CELL_W, MAP_CELL_W, MAP_CELL_W);
        }
        g.drawImage(this.mapImage_, 0, 0, null);
        g.setClip(null);
      }
    }

    // Reveal test: a cell is revealed when dx squared plus dy squared is less than (radius-1)
    // squared. A visibility of 4 gives 9, so offset (2,2) at 8 is revealed and (3,0) at 9 is not.
    // A visibility of 1 gives 0 and reveals only the centre.
    radius--;
    int minX = cx - radius;
    int maxX = cx + radius;
    int minY = cy - radius;
    int maxY = cy + radius;
    if (minX < 0)
      minX = 0;
    if (maxX >= GameMap.CELL_NUM)
      maxX = GameMap.CELL_NUM - 1;
    int radiusSquare = radius * radius;
    if (minY < 0)
      minY = 0;
    if (maxY >= GameMap.CELL_NUM)
      maxY = GameMap.CELL_NUM - 1;
    for (int i = minX; i <= maxX; i++)
      for (int j = minY; j <= maxY; j++)
        if ((this.walkLogData_[this.mineFloor_][i][j] == 0) && ((i - cx) * (i - cx) + (j - cy) * (j - cy) < radiusSquare))
        {
          // Only unseen cells become 1; walked cells keep their value of 2.
          this.walkLogData_[this.mineFloor_][i][j] = 1;
          if (isImmediately)
            if (_doReverseMapImage(this.mineFloor_)) {
              g.setClip(IMAGE_WIDTH - (i + 1) * MAP_CELL_W, IMAGE_WIDTH - (j + 1) * MAP_CELL_W, MAP_CELL_W, MAP_CELL_W);
              g.drawImage(this.mapImage_, 0, 0, null);
              // The cover tile goes on top of the freshly copied map so the cell shows as seen but
              // unwalked.
              g.drawImage(this.coverImage_, IMAGE_WIDTH - (i + 1) * MAP_CELL_W, IMAGE_WIDTH - (j + 1) * MAP_CELL_W, null);
            } else {
              g.setClip(i * MAP_CELL_W, j * MAP_CELL_W, MAP_CELL_W, MAP_CELL_W);
              g.drawImage(this.mapImage_, 0, 0, null);
              g.drawImage(this.coverImage_, i * MAP_CELL_W, j * MAP_CELL_W, null);
            }
        }
    if (isImmediately) {
      g.setClip(null);
      g.dispose();
    }
  }

  /**
   * Does nothing unless the floor is the one shown. It redraws mapImage_ from GameMap, overlays
   * chip images for cells whose NO_COVER_MASK bit is clear (one pixel higher than the cell), then
   * fogs the result into paintedImage_.
   */
  public void updateAll(int floor) {
    if (this.drawFloor_ != floor)
      return;
    Image[][] chipImages = new Image[GameMap.CELL_NUM][GameMap.CELL_NUM];
    this.map_.drawMapImage(floor, this.mapImage_, chipImages, IMAGE_WIDTH);
    int[][][] mapData = this.map_.getMapData(floor);
    Graphics g = this.mapImage_.getGraphics();
    for (int i = 0; i < chipImages.length; i++)
    {
      for (int j = 0; j < chipImages[i].length; j++)
      {
        if ((chipImages[i][j] == null) || ((mapData[i][j][2] & GameMap.NO_COVER_MASK) != 0))
          continue;
        g.drawImage(chipImages[i][j], i * MAP_CELL_W, j * MAP_CELL_W - 1, MAP_CELL_W, MAP_CELL_W, null);
      }
    }
    // The same chip Image object can sit in several cells, so every later reference to it is
    // cleared before it is flushed, which flushes each object once.
    for (int i = 0; i < chipImages.length; i++)
    {
      for (int j = 0; j < chipImages[i].length; j++)
      {
        if (chipImages[i][j] == null) {
          continue;
        }
        for (int ii = i; ii < chipImages.length; ii++) {
          for (int jj = (ii == i) ? j + 1 : 0; jj < chipImages[ii].length; jj++) {
            if (chipImages[i][j] == chipImages[ii][jj])
              chipImages[ii][jj] = null;
          }
        }
        chipImages[i][j].flush();
        chipImages[i][j] = null;
      }
    }

    g.dispose();
    if (_doReverseMapImage(floor)) {
      _rotateMapImage180();
    }
    _updatePaintedMap();
  }

  /**
   * Same as the other updateAll, but it scales a ready-made map image to the mini map size and
   * uses chips that belong to the caller; those chips are left unflushed here.
   */
  public void updateAll(int floor, Image mapImage, Image[][] chipImages) {
    if (this.drawFloor_ != floor)
      return;
    Graphics g = this.mapImage_.getGraphics();
    g.drawImage(mapImage, 0, 0, IMAGE_WIDTH, IMAGE_WIDTH, null);

    int[][][] mapData = this.map_.getMapData(floor);
    for (int i = 0; i < chipImages.length; i++)
      for (int j = 0; j < chipImages.length; j++)
        if ((chipImages[i][j] != null) && ((mapData[i][j][2] & GameMap.NO_COVER_MASK) == 0))
          g.drawImage(chipImages[i][j], i * MAP_CELL_W, j * MAP_CELL_W - 1, MAP_CELL_W, MAP_CELL_W, null);
    g.dispose();

    if (_doReverseMapImage(floor)) {
      _rotateMapImage180();
    }
    _updatePaintedMap();
  }

  /**
   * Copies mapImage_ into paintedImage_, then blanks cells with value 0 and covers cells with
   * value 1, mirroring cell positions when the floor is reversed. It must follow any rotation of
   * mapImage_.
   */
  private void _updatePaintedMap()
  {
    Graphics g = this.paintedImage_.getGraphics();
    g.drawImage(this.mapImage_, 0, 0, null);
    boolean isReverse = _doReverseMapImage(this.drawFloor_);
    for (int i = 0; i < this.walkLogData_[this.drawFloor_].length; i++) {
      for (int j = 0; j < this.walkLogData_[this.drawFloor_][i].length; j++) {
        if (this.walkLogData_[this.drawFloor_][i][j] == 0) {
          if (isReverse)
            g.fillRect((GameMap.CELL_NUM - i - 1) * MAP_CELL_W, (GameMap.CELL_NUM - j - 1) * MAP_CELL_W, MAP_CELL_W, MAP_CELL_W);
          else
            g.fillRect(i * MAP_CELL_W, j * MAP_CELL_W, MAP_CELL_W, MAP_CELL_W);
        }
        else if (this.walkLogData_[this.drawFloor_][i][j] == 1) {
          if (isReverse)
            g.drawImage(this.coverImage_, (GameMap.CELL_NUM - i - 1) * MAP_CELL_W, (GameMap.CELL_NUM - j - 1) * MAP_CELL_W, null);
          else {
            g.drawImage(this.coverImage_, i * MAP_CELL_W, j * MAP_CELL_W, null);
          }
        }
      }
    }
    g.dispose();
    this.miniMapComponent_.repaint();
  }

  /**
   * In a row-major pixel array, index p = y*W + x pairs with W*W-1-p = (W-1-y)*W + (W-1-x), so
   * reversing the array rotates the picture 180 degrees; (0,0) swaps with (W-1,W-1). IMAGE_WIDTH
   * is a multiple of 8, so W*W is even and each pixel is swapped exactly once.
   */
  private void _rotateMapImage180() {
    int[] rgbData = new int[IMAGE_WIDTH * IMAGE_WIDTH];
    PixelGrabber pg = new PixelGrabber(this.mapImage_, 0, 0, IMAGE_WIDTH, IMAGE_WIDTH, rgbData, 0, IMAGE_WIDTH);
    try {
      pg.grabPixels();
    }
    catch (InterruptedException e) {
    }
    for (int i = IMAGE_WIDTH * IMAGE_WIDTH / 2 - 1; i >= 0; i--) {
      int a = rgbData[i];
      rgbData[i] = rgbData[(IMAGE_WIDTH * IMAGE_WIDTH - i - 1)];
      rgbData[(IMAGE_WIDTH * IMAGE_WIDTH - i - 1)] = a;
    }
    Image img = createImage(new MemoryImageSource(IMAGE_WIDTH, IMAGE_WIDTH, rgbData, 0, IMAGE_WIDTH));
    Graphics g = this.mapImage_.getGraphics();
    g.drawImage(img, 0, 0, null);
    g.dispose();
    img.flush();
  }

  /**
   * Adds at most one entry, (floor+1)F, so floors have to be reached in order for labels to match
   * indices. setSelectedIndex can already trigger a redraw through itemStateChanged.
   */
  public void renewAll(int floor) {
    if (this.floorCombo_.getItemCount() <= floor)
      this.floorCombo_.addItem((floor + 1) + "F");
    this.floorCombo_.setSelectedIndex(floor);
    this.drawFloor_ = floor;
    updateAll(floor);
  }

  /**
   * JComboBox sends both a deselect event and a select event; the second one finds drawFloor_
   * already updated, so the redraw runs once.
   */
  public void itemStateChanged(ItemEvent e) {
    int selectedFloor = this.floorCombo_.getSelectedIndex();
    if ((selectedFloor != -1) && (this.drawFloor_ != selectedFloor)) {
      this.drawFloor_ = selectedFloor;
      updateAll(this.drawFloor_);    }
  }

  public void flushImages()
  {
    if (this.mapImage_ != null) {
      this.mapImage_.flush();
      this.mapImage_ = null;
    }
    if (this.paintedImage_ != null) {
      this.paintedImage_.flush();
      this.paintedImage_ = null;
    }
    if (this.coverImage_ != null) {
      this.coverImage_.flush();
      this.coverImage_ = null;
    }
  }

  class MiniMapComponent extends JPanel
  {
    static final long serialVersionUID = 0L;

    public void paintComponent(Graphics g)
    {
      // While blacked, the whole panel is black and no dots are drawn.
      if (isBlacked_) {
        g.setColor(Color.black);
        g.fillRect(0, 0, IMAGE_WIDTH, IMAGE_WIDTH);
        return;
      }
      int playerIconSize = 6;
      int halfIconSize = playerIconSize / 2;
      if (mapImage_ != null) {
        g.drawImage(paintedImage_, 0, 0, null);
      }
      // The player dot shows on the player's own floor, plus the case where the player is on floor
      // 7 at stage 2 while floor 6 is displayed.
      if ((drawFloor_ == mineFloor_) || ((map_.getStage(mineFloor_) == 2) && (drawFloor_ == 6) && (mineFloor_ == 7)))
      {
        g.setColor(Color.yellow);
        if (_doReverseMapImage(mineFloor_))
          g.fillOval((int)(IMAGE_WIDTH - mineX_ * SCALE - 1.0D) - halfIconSize, (int)(IMAGE_WIDTH - mineY_ * SCALE - 1.0D) - halfIconSize, playerIconSize, playerIconSize);
        else {
          // The 6 pixel oval is offset by 3 to centre it; a player at x = 100 gives 25, and the
          // oval starts at 22.
          g.fillOval((int)(mineX_ * SCALE) - halfIconSize, (int)(mineY_ * SCALE) - halfIconSize, playerIconSize, playerIconSize);
        }
        GameCharacter[] characters = characters_.getCharacters();
        for (int i = 0; i < characters.length; i++) {
          if ((characters[i] == null) || 
            (characters[i].isMine()))
          {
            continue;
          }

          int type = characters[i].getNo();
          if ((type & GameMap.CHARACTER_MASK) == 0)
          {
            continue;
          }
          boolean isItem = (type & ITEM_MASK) != 0;
          int x = characters[i].getX();
          int y = characters[i].getY();
          int cx = characters[i].getCellX();
          int cy = characters[i].getCellY();
          // Visibility is read from the player's floor record: characters on unseen cells are
          // hidden, those on seen cells are dim green, those on walked cells are bright green, and
          // items are white on either kind of visible cell.
          byte darkness = walkLogData_[mineFloor_][cx][cy];
          if (darkness == 0) continue;
          if (darkness == 1)
            g.setColor(isItem ? Color.WHITE : Color.GREEN.darker());
          else
            g.setColor(isItem ? Color.WHITE : Color.GREEN);
          if (_doReverseMapImage(mineFloor_))
            g.fillOval((int)(IMAGE_WIDTH - x * SCALE - 1.0D) - halfIconSize, (int)(IMAGE_WIDTH - y * SCALE - 1.0D) - halfIconSize, playerIconSize, playerIconSize);
          else
            g.fillOval((int)(x * SCALE) - halfIconSize, (int)(y * SCALE) - halfIconSize, playerIconSize, playerIconSize);
        }
      }
    }
  }
}
