/*
 * Holds every floor of the current stage as two grids. mapData_ stores the layered tile chips for
 * each cell, and objectMap_ is a bordered grid whose bit flags mark walls, passable cells, switch
 * targets and characters. loadMapData fills both from resource text files. setMapData then selects
 * a floor, renders the full map image and the per-cell cover images from a chip sheet, and paint
 * and paintCover draw them at a camera offset. Game actions such as switches, ropes, ladders,
 * holes, panel blocks, floor rotations and swaps edit the grids, redraw only the touched cells
 * through updateCell or updateColumn, and refresh the mini map. The applet, event and mini map
 * references have to be set before loading or drawing, because those paths call into all three.
 */
package maze2;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.image.CropImageFilter;
import java.awt.image.FilteredImageSource;
import java.util.StringTokenizer;
import java.util.logging.Level;

import maze2.event.GameEvent;

import useful.StringFuncs;
import useful.Useful;

/**
 * マップ(背景)に関するクラスです.<br> マップの切り替えや描画などの
 * 処理を行います.
 */
public final class GameMap
	implements GameVariables {

/**
 * マップデータが保存されているディレクトリ.
 */
public static final String MAP_DIR    = RESOURCE_DIR + "map/";

/**
 * オブジェクトデータが保存されているディレクトリ.
 */
public static final String OBJECT_DIR = RESOURCE_DIR + "object/";

/**
 * マップデータの層の数.
 */
public static final int LAYER_NUM = 3;

/**
 * マップの数 (階の数).
 */
public static final int FLOOR_NUM = 16;

/**
 * 1 マップのセルの数.
 */
public static final int CELL_NUM  = 37;

/**
 * 無加工マップ画像の幅.
 */
public static final int IMAGE_WIDTH = CELL_NUM * CELL_W; // 1184

/**
 * 上にはみ出して描くブロックの高さ (ピクセル).
 */
public static final int BLOCK_GAP = 6;

///////////////////////////////////////////////////////////////////////////

private int drawX_, drawY_; // マップを描画するスクリーン上の座標

/**
 * Indexed [floor][x][y][layer]. Layers 0 and 1 are painted into the map image, where 0 means empty
 * and any other value is a chip index plus one into the sheet. Layer 2 is the cover chip that can
 * be drawn over characters and may carry NO_COVER_MASK.
 */
private int[][][][] mapData_;
/**
 * The pre-rendered current floor, IMAGE_WIDTH pixels square; setMapData creates it once and later
 * calls paint over it.
 */
private Image       mapImage_;

/**
 * Indexed [floor][x + 1][y + 1]. Each floor has a one-cell ring of BLOCK around it, so neighbour
 * lookups at the map edge land on the ring instead of leaving the array. A value of 0 means an
 * empty cell.
 */
public int[][][] objectMap_;

/**
 * Cells whose layer-2 chips match in the low 7 bits share one Image instance, so freeing the array
 * has to avoid flushing a shared image more than once.
 */
private Image[][] coverImages_; // [col][row]

/**
 * Holds one decimal digit per group of five floors, and floor / 5 selects which digit applies. For
 * example, with stage_ 3210, floor 7 divides once to 321, giving digit 1.
 */
private int stage_;
private int floor_;
/**
 * -99 is a sentinel meaning no floor has been entered yet, which setFloor uses to start the BGM on
 * the first call.
 */
private int previousFloor_;

private GameApplet applet_;
private GameMaster game_;
private GameEvent event_;
private MiniMap miniMap_;

///////////////////////////////////////////////////////////////////////////

/**
 * オブジェクトマップのビットマスク定数.
 */
public static final int OBJECT_MASK       = 0x10000000; // -> 268435456 = 2^28
/**
 * CHARACTER_MASK marks character cells. paintCover also detects characters by testing whether a
 * value is greater than CHARACTER_MASK.
 */
public static final int CHARACTER_MASK    = 0x20000000; // 1 << 29
public static final int TARGET_MASK       = 0x00100000; // 1048576 = 2^20
public static final int THROUGHABLE_MASK  = 0x00200000; // 2097152 = 2^21
public static final int BOARD_MASK        = 0x00400000;
public static final int SWITCH_MASK       = 0x00800000; // 1 << 23
/**
 * This flag lives in layer 2 of mapData_, not in objectMap_. paintCover skips any cell that has
 * it, and drawMapImage strips it while cropping so the real chip index is used.
 */
public static final int NO_COVER_MASK     = 0x00000800;

// オブジェクトマップの定数
public static final int BLOCK            = OBJECT_MASK + 0x0001;
/**
 * Static objects are OBJECT_MASK plus a small id. Those that also include THROUGHABLE_MASK (PILE,
 * LADDER_POINT, KAIRO, ROAD, ROAD_STOP) count as walkable in isThroughable.
 */
public static final int ACTION_PASS_OBJECT = OBJECT_MASK + 0x0002;
public static final int COPPER_DOOR      = OBJECT_MASK + 0x0003;
public static final int SILVER_DOOR      = OBJECT_MASK + 0x0004;
public static final int GOLD_DOOR        = OBJECT_MASK + 0x0005;
public static final int BREAKABLE_BLOCK  = OBJECT_MASK + 0x0006;
public static final int NEEDLE           = OBJECT_MASK + 0x0007;
public static final int HOLE             = OBJECT_MASK + 0x0008; // 穴
public static final int SPECIAL_BLOCK      = OBJECT_MASK + 0x0009;
public static final int PILE             = OBJECT_MASK + THROUGHABLE_MASK + 0x000A;
public static final int PANEL_BLOCK      = OBJECT_MASK + 0x000B;
public static final int BLUE_DOOR        = OBJECT_MASK + 0x000C;
public static final int LADDER_POINT     = OBJECT_MASK + THROUGHABLE_MASK + 0x000D;
public static final int RED_DOOR         = OBJECT_MASK + 0x000E;
public static final int KAIRO            = OBJECT_MASK + THROUGHABLE_MASK + 0x000F;
public static final int ROAD             = OBJECT_MASK + THROUGHABLE_MASK + 0x0010;
public static final int ROAD_STOP        = OBJECT_MASK + THROUGHABLE_MASK + 0x0011;

///////////////////////////////////////////////////////////////////////////

public GameMap(GameMaster gm) {
  game_ = gm;
  mapData_ = new int[FLOOR_NUM][CELL_NUM][CELL_NUM][LAYER_NUM];
  // The object grid is two cells wider on each axis to hold the BLOCK border ring.
  objectMap_ = new int[FLOOR_NUM][CELL_NUM + 2][CELL_NUM + 2];
}

public void initialize() {
  floor_   = 0;
  // Arms the sentinel so the next setFloor starts the BGM whatever the zone comparison says.
  previousFloor_ = -99; // BGM 用
}

public void setApplet(GameApplet game) {
  applet_ = game;
}

public void setEvent(GameEvent ev) {
  event_ = ev;
}

public void setMiniMap(MiniMap mm) {
  miniMap_ = mm;
}

public void loadMapData(int stage) {
  stage_ = stage;

  for (int floor = 0; floor < FLOOR_NUM; floor++) {
    // Each floor's file number depends on the stage digit and, for some floors, on event flags;
    // see _getMapFileNumber.
    String mapFileNumber = _getMapFileNumber(stage, floor);

    String mapPath = MAP_DIR + mapFileNumber + ".jobj";
    try {
      String[] mapLines  = 
        Useful.getResourceStrs(this.getClass().getClassLoader(), 
                               MAP_DIR + mapFileNumber + ".jobj");
      int lineIndex = 0;
      StringTokenizer token;

      // 余分に読み飛ばし
      lineIndex += 4;

      // オブジェクトマップの 0 行目と 38 行目を埋める
      for (int ly = 0; ly < CELL_NUM + 2; ly++) {
        objectMap_[floor][ly][CELL_NUM + 1] = BLOCK;
        objectMap_[floor][ly][0]            = BLOCK;
      }
      for (int lx = 1; lx < CELL_NUM + 1; lx++) {
        objectMap_[floor][CELL_NUM + 1][lx] = BLOCK;
        objectMap_[floor][0][lx]            = BLOCK;
      }

      // マップ用
      for (int y = 0; y < CELL_NUM; y++) {
        // Each of the 37 grid lines is one row y. Its whitespace-separated tokens are the cells x,
        // each written as hex "layer0,layer1,layer2,object". Rows are stored transposed as [x][y].
        String tmp = mapLines[lineIndex++];
        token = new StringTokenizer(tmp);
        for (int x = 0; x < CELL_NUM; x++) {
          StringTokenizer t2 = new StringTokenizer(token.nextToken(), ",");
          for (int i = 0; i < LAYER_NUM; i++) {
            mapData_[floor][x][y][i] = Integer.parseInt(t2.nextToken(), 16);
          }
          objectMap_[floor][x + 1][y + 1] = Integer.parseInt(t2.nextToken(), 16);
          // Zero stays an empty cell. Negative values are kept as read, without OBJECT_MASK.
          if (objectMap_[floor][x + 1][y + 1] > 0) { // 正の値は静的オブジェクトとする
            objectMap_[floor][x + 1][y + 1] |= OBJECT_MASK;
          }

          // A BLOCK with no cover chip, whose cell above (y - 1 in the object grid) is not also a
          // BLOCK, gets its floor chip copied into layer 2. This turns it into a cover chip that
          // drawMapImage crops and paintCover can draw over characters. Floor 3 of stage digit 0
          // is excluded.
          if (objectMap_[floor][x + 1][y + 1] == BLOCK
                && mapData_[floor][x][y][2] == 0
                && objectMap_[floor][x + 1][y + 0] != BLOCK
                && !(getStage(floor) == 0 && floor == 3)) {
            mapData_[floor][x][y][2] = mapData_[floor][x][y][0];
          }
        }
      }
    } catch (Exception e) {
      LOGGER.logp(Level.SEVERE, "GameMap", "loadMapData()", mapPath, e);
      applet_.showErrorDialog("マップデータが見つかりません", "エラー");
      applet_.quit();
    }

    String objectPath = null;
    try {
      String[] objectLines  = 
        Useful.getResourceStrs(this.getClass().getClassLoader(),
                               OBJECT_DIR + mapFileNumber + ".jobj");

      // Each line that is not blank and not a '#' comment reads "hexNumber x y" and overwrites
      // that object cell, including flags already set from the map file. No OBJECT_MASK is added
      // here. Reading stops at the first null entry.
      for (int i = 0; i < objectLines.length && objectLines[i] != null; i++) {
        if (objectLines[i].length() == 0 || objectLines[i].charAt(0) == '#') continue;
        StringTokenizer token = new StringTokenizer(objectLines[i]);
        int objectNumber = Integer.parseInt(token.nextToken(), 16);
        int x = Integer.parseInt(token.nextToken());
        int y = Integer.parseInt(token.nextToken());
        objectMap_[floor][x + 1][y + 1] = objectNumber;
      }

    } catch (Exception e) {
      LOGGER.logp(Level.SEVERE, "GameMap", "loadMapData()", objectPath, e);
      applet_.showErrorDialog("マップデータが見つかりません", "エラー");
      applet_.quit();
    }

  }

  // Floor 11 uses stage digit index 2, so the random RGBW maze is only built when that digit is 3.
  if (getStage(11) == 3) {
    _setRGBWMaze();
  }
}

/**
 * Builds a 10 by 5 letter grid and walks a random path from column 9 toward column 0, with the
 * path letters cycling through the colours chosen for floors 1, 6 and 11. The remaining cells are
 * filled with random letters. The letters are then written as layer-0 chips onto floor 11 at cells
 * x 15..24, y 28..32.
 */
private void _setRGBWMaze() {
  int[][] maze = new int[10][5];
  // Cell (0, 2) is the goal: the walk stops on it, and it is never repainted.
  maze[0][2] = -1;

  int[] tiles = new int[3];
  for (int i = 0; i < 3; i++) {
    // The floors checked are 1, 6 and 11, which are the first three stage digits.
    int stage = getStage(i * 5 + 1);
         if (stage == 0) tiles[i] = 'R'; // 82
    else if (stage == 1) tiles[i] = 'G'; // 71
    else if (stage == 2) tiles[i] = 'B'; // 66;
    else if (stage == 3) tiles[i] = 'W'; // 87;
  }

  int x = 9;
  // The path starts in a random row of the last column.
  int y = Math.abs(RANDOM.nextInt()) % 5;

  maze[x][y] = tiles[0];
  int tcount = 1;

  // 下端から上へ進む道を色の順にランダムに作る
  while (true) {
    // Direction 0 moves up (y - 1), 1 moves down, and 2 moves left (x - 1). A blocked direction
    // rotates to the next one, for at most three tries. The walk never moves right, so x only
    // decreases.
    int direction = Math.abs(RANDOM.nextInt()) % 3;

    for (int i = 0; i < 3; i++) {
      if (direction == 0) {
        if (y - 1 >= 0 && maze[x][y - 1] == 0) {
          y = y - 1;
          break;
        }
      }
      else if (direction == 1) {
        if (y + 1 < 5 && maze[x][y + 1] == 0) {
          y = y + 1;
          break;
        }
      }
      else if (direction == 2) {
        if (x - 1 >= 0 && maze[x - 1][y] == 0) {
          x = x - 1;
          break;
        }
      }
      direction = direction + 1;
      direction = direction % 3;
    }

    // Reaching the goal ends the walk without overwriting its marker.
    if (maze[x][y] == -1) break;

    // tcount cycles 1, 2, 0. With tiles R, G, B, the path therefore reads R, G, B, R, G, ...
    // starting from the first cell.
    maze[x][y] = tiles[tcount];
    tcount++;
    tcount %= 3;

    // The walk also ends on (0, 1), (0, 3) or (1, 2), which are the three cells next to the goal
    // from which an up, down or left move reaches it.
    if (x == 0 && y == 1
        || x == 0 && y == 3
        || x == 1 && y == 2
        ) {
      break;
    }
  }

  for (x = 0; x < 10; x++) {
    for (y = 0; y < 5; y++) {
      if (maze[x][y] == -1) continue;
      int tile;
      // Every cell still at 0 gets one of six random letters, so the path colours also appear off
      // the path.
      if (maze[x][y] == 0) {
        tile = Math.abs(RANDOM.nextInt()) % 6;
        switch (tile) {
        case 0:
          tile = 'A';
          break;
        case 1:
          tile = 'B';
          break;
        case 2:
          tile = 'M';
          break;
        case 3:
          tile = 'R';
          break;
        case 4:
          tile = 'G';
          break;
        case 5:
          tile = 'V';
        default:
          break;
        }
        maze[x][y] = tile;
      }
      // The -1 goal cell was skipped above, so its loaded chip is kept.
      switch(maze[x][y]) {
      case 'R':
        mapData_[11][15 + x][28 + y][0] = 32;
        break;
      case 'G':
        mapData_[11][15 + x][28 + y][0] = 28;
        break;
      case 'B':
        mapData_[11][15 + x][28 + y][0] = 23;
        break;
      case 'W':
        mapData_[11][15 + x][28 + y][0] = 34;
        break;
      case 'V':
        mapData_[11][15 + x][28 + y][0] = 33;
        break;
      case 'A':
        mapData_[11][15 + x][28 + y][0] = 22;
        break;
      case 'M':
        mapData_[11][15 + x][28 + y][0] = 31;
        break;
      default:
        break;
      }
    }
  }
}

/**
 * Writes the given object value, sets fixed chips on all three layers, and drops that cell's cover
 * image. It then redraws the single cell and the mini map. coverImages_ and mapImage_ must already
 * exist, which means setMapData has run.
 */
public void changeObjectToHole(int x, int y, int object) {
  // オブジェクトデータの変更
  objectMap_[floor_][x + 1][y + 1] = object;

  // マップデータの変更
  mapData_[floor_][x][y][0] = 1;
  mapData_[floor_][x][y][1] = 0;
  mapData_[floor_][x][y][2] = 0;

  if (coverImages_[x][y] != null) {
    coverImages_[x][y].flush();
    coverImages_[x][y] = null;
  }
  updateCell(mapImage_, x, y, IMAGE_WIDTH);
  miniMap_.updateAll(floor_, mapImage_, coverImages_);
}

/**
 * Clears the cell to empty (0) and chooses the layer-0 chip by stage and floor. It redraws the
 * same way as changeObjectToHole and always returns true.
 */
public boolean changeObjectToFloor(int x, int y) {
  // オブジェクトデータの変更
  objectMap_[floor_][x + 1][y + 1] = 0;

  // マップデータの変更
  if (getStage(floor_) == 0 && floor_ == 3) {
    mapData_[floor_][x][y][0] = 18;
  } else if (getStage(floor_) == 3 && x == 8 && y == 14) {
    mapData_[floor_][x][y][0] = 32;
  } else {
    mapData_[floor_][x][y][0] = 2;
  }
  mapData_[floor_][x][y][1] = 0;
  mapData_[floor_][x][y][2] = 0;

  if (coverImages_[x][y] != null) {
    coverImages_[x][y].flush();
    coverImages_[x][y] = null;
  }
  updateCell(mapImage_, x, y, IMAGE_WIDTH);
  miniMap_.updateAll(floor_, mapImage_, coverImages_);

  return true;
}

public void toggleSwitch(int switchNumber) {
  // The flag's state at this point decides whether the ON or OFF chips are written below.
  boolean eventFlgOn = event_.isEventFlgOn(switchNumber + GameEvent.SWITCH_EVENT_BASE);
  // Switches 57 and 58 rotate a whole floor and return immediately, without scanning cells.
  // Switches 93 to 95 swap two floors and then still scan the current floor.
  if (switchNumber == 57) {
    _rotateMap90(11); return;
  } else if (switchNumber == 58) {
    _rotateMap90(13); return;
  } else if (switchNumber == 93) {
    _swapMap(11, 12);
  } else if (switchNumber == 94) {
    _swapMap(12, 13);
  } else if (switchNumber == 95) {
    _swapMap(11, 13);
  }

  // Event flag 3 holds the stage value, and the digit is extracted as in _getStage. For example,
  // 3210 on floor 12 divides twice to 32, giving digit 2.
  int eventStageLevel = event_.getEventFlg(3);
  for (int i = floor_ / 5; i > 0; i--) eventStageLevel /= 10;
  eventStageLevel %= 10;

  int cy = 0;
  // The flags record which rows of the current column changed, so runs of neighbouring cells can
  // be redrawn together.
  boolean[] updateFlgs = new boolean[CELL_NUM];
  for (int cx = 0; cx < CELL_NUM; cx++) {
    for (cy = 0; cy < CELL_NUM; cy++) {
      updateFlgs[cy] = false;
      // The low 16 bits hold the switch number. SWITCH_MASK marks switch cells and TARGET_MASK
      // marks the cells a switch controls.
      if ((objectMap_[floor_][cx + 1][cy + 1] & 0xFFFF) == switchNumber) {
        if ((objectMap_[floor_][cx + 1][cy + 1] & SWITCH_MASK) != 0) {
          // OFF/ON スイッチ用
          int objData = objectMap_[floor_][cx + 1][cy + 1] & 0xFF;
          if (eventFlgOn) {
            if (100 <= objData && objData <= 111) {
              mapData_[floor_][cx][cy][1] = 38;
            } else {
              mapData_[floor_][cx][cy][1] = 14;
            }
          }  else {
            if (100 <= objData && objData <= 111) {
              // 壊れる的は元に戻らない
              continue;
            }
            mapData_[floor_][cx][cy][1] = 13;
          }
          updateFlgs[cy] = true;

        } else if ((objectMap_[floor_][cx + 1][cy + 1] & TARGET_MASK) != 0) {
          _setTargetCell(switchNumber, cx, cy, eventFlgOn, eventStageLevel);
          updateFlgs[cy] = true;
        }
      }
    }
    // Contiguous changed rows are grouped into one call. For example, rows 4, 5 and 6 give cutNum
    // 3 and a single updateColumn covering rows 4..6.
    for (cy = 0; cy < CELL_NUM; cy++) {
      if (updateFlgs[cy]) {
        int cutNum = 1;
        while (cy + cutNum < CELL_NUM 
               && updateFlgs[cy + cutNum]) {
          cutNum++;
        }
        if (cutNum == 1) {
          updateCell(mapImage_, cx, cy, IMAGE_WIDTH);
        } else {
          updateColumn(mapImage_, cx, cy, cutNum, IMAGE_WIDTH);
        }
        // updateCell作成後, cutNumだけ読みとばす
        cy += cutNum; 
      }
    }
  }
  // The mini map is refreshed once, after every column has been handled.
  miniMap_.updateAll(floor_, mapImage_, coverImages_);
}

/**
 * stage is the stage digit of the current floor. Toggling THROUGHABLE_MASK flips the cell between
 * wall and passage, and the chips are chosen to match the new state.
 */
private void _setTargetCell(int switchNumber, int cx, int cy, boolean eventFlgOn, int stage) {
  // The flag is toggled first, so every branch below tests the new state: 0 means the cell now
  // blocks movement.
  objectMap_[floor_][cx + 1][cy + 1] ^= THROUGHABLE_MASK;
  // The stage digit and the switch-number range select the chips. A range not listed here toggles
  // the flag without changing any chip.
  if (stage == 0) {
    if (59 <= switchNumber && switchNumber <= 79) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 17;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      }
    } else if (81 <= switchNumber && switchNumber <= 91) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 18;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }
    }
  } else if (stage == 1) {
    if (40 <= switchNumber && switchNumber <= 55) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 1;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      }
    }
  } else if (stage == 2) {
    if (1 <= switchNumber && switchNumber <= 4) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 1;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      }
    } else if (5 <= switchNumber && switchNumber <= 20) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 18;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }
    } else if (21 <= switchNumber && switchNumber <= 40) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 1;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      }
      // 対になる階の同じセルも切り替える
      int savedFloor = floor_;
      if (floor_ == 10) {
        floor_ = 11;
      } else if (floor_ == 11) {
        floor_ = 10;
      } else if (floor_ == 13) {
        floor_ = 14;
      } else if (floor_ == 14) {
        floor_ = 13;
      }
      objectMap_[floor_][cx + 1][cy + 1] ^= THROUGHABLE_MASK;
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 1;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 0;
      }
      floor_ = savedFloor;
    }
  } else if (stage == 3) {
    if (96 <= switchNumber && switchNumber <= 99) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 18;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }

    } else if (100 <= switchNumber && switchNumber <= 111) {
      mapData_[floor_][cx][cy][0] = 2;
      mapData_[floor_][cx][cy][1] = 0;
      mapData_[floor_][cx][cy][2] = 0;
      if (coverImages_[cx][cy] != null) {
        coverImages_[cx][cy].flush();
        coverImages_[cx][cy] = null;
      }
      objectMap_[floor_][cx + 1][cy + 1] = 0;

    } else if (112 <= switchNumber && switchNumber <= 117) {
      // If the XOR above cleared the flag, this sets it again, so these cells stay passable and
      // only their chip alternates between two values.
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        objectMap_[floor_][cx + 1][cy + 1] |= THROUGHABLE_MASK;
      }
      if (mapData_[floor_][cx][cy][0] == 2) {
        mapData_[floor_][cx][cy][0] = 18;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
      }
    } else if (118 <= switchNumber && switchNumber <= 124) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }
    } else if (125 <= switchNumber && switchNumber <= 128) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        objectMap_[floor_][cx + 1][cy + 1] |= THROUGHABLE_MASK;
      }
      if (mapData_[floor_][cx][cy][0] == 2) {
        mapData_[floor_][cx][cy][0] = 18;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
      }
    } else if (129 == switchNumber) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 18;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }
    } else if (130 <= switchNumber && switchNumber <= 134) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }
    } else if (135 <= switchNumber && switchNumber <= 138) {
      if ((objectMap_[floor_][cx + 1][cy + 1] & THROUGHABLE_MASK) == 0) {
        mapData_[floor_][cx][cy][0] = 49;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 49;
      } else {
        mapData_[floor_][cx][cy][0] = 2;
        mapData_[floor_][cx][cy][1] = 0;
        mapData_[floor_][cx][cy][2] = 2097;
      }
    }
  }
}

/**
 * Rotates one floor by a quarter turn using rotated[cx][cy] = old[cy][N - 1 - cx]. With N = 37,
 * new cell (0, 0) takes old cell (0, 36). The object grid rotates with N = 39, so the border ring
 * stays a ring. New arrays replace the floor's entries, so any array handed out earlier by
 * getMapData keeps the old layout.
 */
private void _rotateMap90(int floor) {
  int[][][] rotatedMapData = new int[CELL_NUM][CELL_NUM][LAYER_NUM];
  for (int cx = CELL_NUM - 1; cx >= 0; cx--) {
    for (int cy = CELL_NUM - 1; cy >= 0; cy--) {
      for (int li = 0; li < LAYER_NUM; li++) {
        rotatedMapData[cx][cy][li] = mapData_[floor][cy][CELL_NUM - cx - 1][li];
      }
    }
  }
  mapData_[floor] = rotatedMapData;

  int[][] rotatedObjectMap = new int[CELL_NUM + 2][CELL_NUM + 2];
  for (int cx = CELL_NUM + 1; cx >= 0; cx--) {
    for (int cy = CELL_NUM + 1; cy >= 0; cy--) {
      rotatedObjectMap[cx][cy] = objectMap_[floor][cy][CELL_NUM + 1 - cx];
    }
  }
  objectMap_[floor] = rotatedObjectMap;

  miniMap_.rotateWalkLog90(floor);
  miniMap_.updateAll(floor);
}

/**
 * Only the floor references are exchanged; no cell data is copied. The mini map's walk logs are
 * swapped to match.
 */
private void _swapMap(int floor1, int floor2) {
  int[][][] md_tmp = mapData_[floor1];
  mapData_[floor1] = mapData_[floor2];
  mapData_[floor2] = md_tmp;

  int[][] om_tmp = objectMap_[floor1];
  objectMap_[floor1] = objectMap_[floor2];
  objectMap_[floor2] = om_tmp;

  miniMap_.swapWalkLog(floor1, floor2);
  miniMap_.updateAll(floor1);
  miniMap_.updateAll(floor2);
}

/**
 * Swaps two 11 by 11 tiles on floor 13, laid out on a 12-cell pitch that starts at cell 1. For
 * example, tile (1, 2) covers x 13..23 and y 25..35. The separator rows and columns, which are
 * multiples of 12, stay in place. Because the code redraws floor_, the new layout only appears on
 * screen when floor_ is 13.
 */
public void swap15Puzzle(int sX, int sY, int dX, int dY) {
  int srcLeft = sX * 12 + 1;
  int srcTop  = sY * 12 + 1;
  int dstLeft = dX * 12 + 1;
  int dstTop  = dY * 12 + 1;
  int tmp;
  for (int ix = 0; ix < 11; ix++) {
    for (int iy = 0; iy < 11; iy++) {
      for (int l = 0; l < LAYER_NUM; l++) {
        tmp = mapData_[13][srcLeft + ix][srcTop + iy][l];
        mapData_[13][srcLeft + ix][srcTop + iy][l] = mapData_[13][dstLeft + ix][dstTop + iy][l];
        mapData_[13][dstLeft + ix][dstTop + iy][l] = tmp;
      }
      tmp = objectMap_[13][srcLeft + ix + 1][srcTop + iy + 1];
      objectMap_[13][srcLeft + ix + 1][srcTop + iy + 1] = objectMap_[13][dstLeft + ix + 1][dstTop + iy + 1];
      objectMap_[13][dstLeft + ix + 1][dstTop + iy + 1] = tmp;
    }
  }
  int x, y;
  // Every cover is flushed and cleared, so drawMapImage rebuilds them all from the swapped chips.
  for (x = 0; x < coverImages_.length; x++) {
    for (y = 0; y < coverImages_[x].length; y++) {
      if (coverImages_[x][y] != null) {
        coverImages_[x][y].flush();
        coverImages_[x][y] = null;
      }
    }
  }
  drawMapImage(floor_, mapImage_, coverImages_, IMAGE_WIDTH);
  miniMap_.updateAll(floor_, mapImage_, coverImages_);
}

/**
 * On floor 11, within x 26..35 and y 9..16, ROAD and ROAD_STOP cells become empty and get a new
 * layer-0 chip. Nothing is redrawn here.
 */
public void setRoad() {
  for (int cx = 26; cx <= 35; cx++) {
    for (int cy = 9; cy <= 16; cy++) {
      if (objectMap_[11][cx + 1][cy + 1] == ROAD ||
          objectMap_[11][cx + 1][cy + 1] == ROAD_STOP) {
          objectMap_[11][cx + 1][cy + 1] = 0;
          mapData_[11][cx][cy][0] = 41;
      }
    }
  }
}

/**
 * Clears row y 34 (object index 35) for x 4..33 on floor 11. Only the mini map is refreshed, not
 * mapImage_.
 */
public void removeKairo() {
  for (int cx = 4; cx <= 33; cx++) {
    objectMap_[11][cx + 1][35] = 0;
    mapData_[11][cx][34][0]    = 2;
  }
  miniMap_.updateAll(11);
}

/**
 * Works on floor 0 only and does not redraw anything.
 */
public void removeSpecialBlock() {
  for (int cx = 0; cx < CELL_NUM; cx++) {
    for (int cy = 0; cy < CELL_NUM; cy++) {
      if (objectMap_[0][cx + 1][cy + 1] == SPECIAL_BLOCK) {
        // 壁になるブロックオブジェクトを削除
        objectMap_[0][cx + 1][cy + 1] = 0;
        // 絵を変更
        mapData_[0][cx][cy][0] = 2;
        mapData_[0][cx][cy][1] = 0;
        mapData_[0][cx][cy][2] = 0;
      }
    }
  }
}

/**
 * Tests the four neighbours in the order up, down, left, right. Only the first PANEL_BLOCK found
 * is removed, so at most one block breaks per call. The return value tells whether one was found.
 */
public boolean breakBlockAroundPanel(int x, int y) {
  int panelX = x;
  int panelY = y;
  boolean isFound = false;

  // 上
  if (objectMap_[floor_][panelX + 1][panelY + 0] == PANEL_BLOCK) {
    panelY--;
    isFound = true;
  }
  // 下
  else if (objectMap_[floor_][panelX + 1][panelY + 2] == PANEL_BLOCK) {
    panelY++;
    isFound = true;
  }
  // 左
  else if (objectMap_[floor_][panelX + 0][panelY + 1] == PANEL_BLOCK) {
    panelX--;
    isFound = true;
  }
  // 右
  else if (objectMap_[floor_][panelX + 2][panelY + 1] == PANEL_BLOCK) {
    panelX++;
    isFound = true;
  }
  if (isFound) {
    // 壁になるブロックオブジェクトを削除
    objectMap_[floor_][panelX + 1][panelY + 1] = 0;
    // 絵を変更
    mapData_[floor_][panelX][panelY][0] = 2;
    mapData_[floor_][panelX][panelY][2] = 0;
    // 描画し直し
    updateCell(mapImage_, panelX, panelY, IMAGE_WIDTH);
    miniMap_.updateAll(floor_, mapImage_, coverImages_);
  }
  return isFound;
}

/**
 * Renders a cell's column slice, including the rows above and below, into a scratch image CELL_W
 * wide and CELL_H + BLOCK_GAP tall. It pastes the result at cy * CELL_H - BLOCK_GAP, so the top
 * strip also refreshes any overhang. Only layers 0 and 1 are drawn. The chip sheet is loaded again
 * on each call.
 */
public void updateCell(Image mapImage, int cx, int cy, int destWidth) {
  Image image = applet_.createImage(CELL_W, CELL_H + BLOCK_GAP);
  Image chipImage = applet_.loadImage(IMAGE_DIR + getMapChipFileName(floor_));
  try {
    applet_.waitImageLoading(chipImage);
  } catch (Exception e) {
    LOGGER.logp(Level.WARNING, "GameMap", "updateCell()", "", e);
  }

  int chipsPerRow = chipImage.getWidth(null) / CELL_W;

  Graphics g = image.getGraphics();
  int chip, chipColumn;
  for (int oy = Math.max(cy - 1, 0); oy <= Math.min(cy + 1, CELL_NUM - 1); oy++) {
    for (int l = 0; l < 2; l++) {
      // oy runs from cy - 1, so the cell above is included because its tall chip can reach into
      // this cell; rows outside the map are left out.
      chip = mapData_[floor_][cx][oy][l];
      if (chip != 0) {
        chip--;

        // The overhanging chips 48..52 (stored values 49..53) get a taller clip that starts at the
        // top of the scratch image instead of BLOCK_GAP down.
        if (48 <= chip && chip < 53) { // 上にはみ出して描くチップ
          g.setClip(0, (oy - cy) * CELL_H + BLOCK_GAP - 6, CELL_W, 70);

          chipColumn = ((chip) % chipsPerRow);
          // The sheet is shifted so the chip's sheet cell lands at scratch row oy - cy. For tall
          // chips the + BLOCK_GAP term is left out, which draws them BLOCK_GAP higher, as
          // drawMapImage does.
          g.drawImage(chipImage, -chipColumn * CELL_W, 
                     -((chip) / chipsPerRow - (oy - cy)) * CELL_H, 
                      applet_);
        } else {
          g.setClip(0, (oy - cy) * CELL_H + BLOCK_GAP, CELL_W, CELL_H);

          chipColumn = ((chip) % chipsPerRow);
          g.drawImage(chipImage, -chipColumn * CELL_W, 
                     -((chip) / chipsPerRow - (oy - cy)) * CELL_H + BLOCK_GAP, 
                      applet_);
        }
      }
    }
    g.setClip(null);
  }
  g.dispose();
  chipImage.flush();

  Graphics gg = mapImage.getGraphics();
  // A width other than IMAGE_WIDTH scales the paste. Since IMAGE_WIDTH is 37 * CELL_W, CELL_W is
  // 32: a destWidth of 296 gives ratio 0.25, so cell x 10 lands at pixel 80. The + 1 on the height
  // covers rounding gaps between rows.
  if (destWidth == IMAGE_WIDTH) {
    gg.drawImage(image, cx * CELL_W, cy * CELL_H - BLOCK_GAP, null);
  } else {
    double ratio = (double) destWidth/IMAGE_WIDTH;
    gg.drawImage(image, (int) (cx * CELL_W * ratio), (int) ((cy * CELL_H - BLOCK_GAP) * ratio), 
                 (int) (CELL_W * ratio), (int) ((CELL_H + BLOCK_GAP) * ratio) + 1, null);
  }
  gg.dispose();
  image.flush();
}

/**
 * Works like updateCell but for bigCellNum stacked cells starting at cy. Its loop also reads the
 * row just below the run, because a chip there can overhang into the last cell.
 */
public void updateColumn(Image mapImage, int cx, int cy, int bigCellNum, int destWidth) {
  Image image = applet_.createImage(CELL_W, CELL_H * bigCellNum + BLOCK_GAP);
  Image chipImage = applet_.loadImage(IMAGE_DIR + getMapChipFileName(floor_));
  try {
    applet_.waitImageLoading(chipImage);
  } catch (Exception e) {
    LOGGER.logp(Level.WARNING, "GameMap", "updateColumn()", "", e);
  }

  int chipsPerRow = chipImage.getWidth(null) / CELL_W;

  Graphics g = image.getGraphics();
  int chip, chipColumn;
  for (int oy = Math.max(cy - 1, 0); oy <= Math.min(cy + bigCellNum, CELL_NUM - 1); oy++) {
    for (int l = 0; l < 2; l++) {
      chip = mapData_[floor_][cx][oy][l];
      if (chip != 0) {
        chip--;

        if (48 <= chip && chip < 53) { // 上にはみ出して描くチップ
          g.setClip(0, (oy - cy) * CELL_H + BLOCK_GAP - 6, CELL_W, 70);

          chipColumn = ((chip) % chipsPerRow);
          g.drawImage(chipImage, -chipColumn * CELL_W, 
                      -((chip) / chipsPerRow - (oy - cy)) * CELL_H, 
                      applet_);
        } else {
          g.setClip(0, (oy - cy) * CELL_H + BLOCK_GAP, CELL_W, CELL_H);

          chipColumn = ((chip) % chipsPerRow);
          g.drawImage(chipImage, -chipColumn * CELL_W, 
                      -((chip) / chipsPerRow - (oy - cy)) * CELL_H + BLOCK_GAP, 
                      applet_);
        }
      }
    }
    g.setClip(null);
  }
  g.dispose();
  chipImage.flush();

  Graphics gg = mapImage.getGraphics();
  if (destWidth == IMAGE_WIDTH) {
    gg.drawImage(image, cx * CELL_W, cy * CELL_H - BLOCK_GAP, null);
  } else {
    double ratio = (double) destWidth/IMAGE_WIDTH;
    gg.drawImage(image, (int) (cx * CELL_W * ratio), (int) ((cy * CELL_H - BLOCK_GAP) * ratio), 
                 (int) (CELL_W * ratio), (int) ((CELL_H + BLOCK_GAP) * ratio) + 1, null);
  }
  gg.dispose();
  image.flush();
}

/**
 * On every floor, cells whose layer-2 chip is 50 get plain chips on all layers. The object grid
 * and the images are left untouched.
 */
public void removeThroughBlocks() {
  for (int floor = 0; floor < FLOOR_NUM; floor++) {
    for (int cx = 0; cx < CELL_NUM; cx++) {
      for (int cy = 0; cy < CELL_NUM; cy++) {
        if (mapData_[floor][cx][cy][2] == 50) { // 透過ブロック
          mapData_[floor][cx][cy][0] = 2;
          mapData_[floor][cx][cy][1] = 0;
          mapData_[floor][cx][cy][2] = 0;
        }
      }
    }
  }
}

/**
 * Starting from a PILE, the method steps in the given direction across HOLE cells or existing rope
 * chips 11 and 12. It returns true on reaching another PILE and false on anything else, including
 * an unknown direction.
 */
public boolean canUseRope(int x, int y, int direction) {
  if (objectMap_[floor_][x + 1][y + 1] != PILE) return false;
  int movex = 0;
  int movey = 0;
  if (direction == DIR_UP) { // 上
    movey = -1;
  } else if (direction == DIR_DOWN) { // 下
    movey = 1;
  } else if (direction == DIR_LEFT) { // 左
    movex = -1;
  } else if (direction == DIR_RIGHT) { // 右
    movex = 1;
  } else {
    return false;
  }

  int targetx = x;
  int targety = y;
  while(true) {
    targetx += movex;
    targety += movey;
    if (objectMap_[floor_][targetx + 1][targety + 1] == PILE) return true;
    if (objectMap_[floor_][targetx + 1][targety + 1] != HOLE
        && mapData_[floor_][targetx][targety][0] != 11
        && mapData_[floor_][targetx][targety][0] != 12) {
      return false;
    }
  }
}

/**
 * Marks the start cell with PARTY_NO and lays rope chips up to the next blocking cell, clearing
 * each crossed cell's object so the holes become walkable. Cells that already hold rope get chip
 * 39. Vertical ropes are redrawn as one column, horizontal ones cell by cell. The layout assumes
 * canUseRope returned true for the same arguments.
 */
public void setRope(int x, int y, int direction) {
  objectMap_[floor_][x + 1][y + 1] = PARTY_NO;

  int movex  = 0;
  int movey  = 0;
  int vector = 0;
  if (direction == DIR_UP) {
    movey  = -1;
    vector = 1;
    mapData_[floor_][x][y][0] = 7;
  } else if (direction == DIR_DOWN) {
    movey  = 1;
    vector = 1;
    mapData_[floor_][x][y][0] = 8;
  } else if (direction == DIR_LEFT) {
    movex  = -1;
    mapData_[floor_][x][y][0] = 9;
  } else if (direction == DIR_RIGHT) {
    movex  = 1;
    mapData_[floor_][x][y][0] = 10;
  }   
  // A horizontal start cell is drawn here. A vertical one is covered later by the single
  // updateColumn call.
  if (vector == 0) {
    updateCell(mapImage_, x, y, IMAGE_WIDTH);
  }
  int targetX = x;
  int targetY = y;
  int distance = 0;
  while (true) {
    targetX += movex;
    targetY += movey;

    if (objectMap_[floor_][targetX + 1][targetY + 1] != HOLE
        && mapData_[floor_][targetX][targetY][0] != 11 
        && mapData_[floor_][targetX][targetY][0] != 12) {

      if (direction == DIR_UP) {
        mapData_[floor_][targetX][targetY][0] = 8;
      } else if (direction == DIR_DOWN) {
        mapData_[floor_][targetX][targetY][0] = 7;
      } else if (direction == DIR_LEFT) {
        mapData_[floor_][targetX][targetY][0] = 10;
      } else if (direction == DIR_RIGHT) {
        mapData_[floor_][targetX][targetY][0] = 9;
      }
      objectMap_[floor_][targetX + 1][targetY + 1] = 0;
      break;
    } else {
      if (vector != 0) {
        if (mapData_[floor_][targetX][targetY][0] != 11 
            && mapData_[floor_][targetX][targetY][0] != 12) {
          mapData_[floor_][targetX][targetY][0] = 12;
        } else {
          mapData_[floor_][targetX][targetY][0] = 39;
        }
        distance++;
      } else {
        if (mapData_[floor_][targetX][targetY][0] != 11 
            && mapData_[floor_][targetX][targetY][0] != 12) {
          mapData_[floor_][targetX][targetY][0] = 11;
        } else {
          mapData_[floor_][targetX][targetY][0] = 39;
        }
        updateCell(mapImage_, targetX, targetY, IMAGE_WIDTH);
      }
      objectMap_[floor_][targetX + 1][targetY + 1] = 0;
    }
  }

  // distance counts the crossed cells. Going DOWN from y 5 over 3 holes ends at y 9, giving
  // updateColumn(x, 5, 5) for rows 5..9. Going UP from y 9 over 3 holes gives a top of 9 - 5 + 1 =
  // 5, which covers the same rows.
  if (vector != 0) {
    if (direction == DIR_DOWN) {
      updateColumn(mapImage_, x, y, distance + 2, IMAGE_WIDTH);
    } else if (direction == DIR_UP) {
      updateColumn(mapImage_, x, y - (distance + 2) + 1, distance + 2, IMAGE_WIDTH);
    }
  } else {
    updateCell(mapImage_, targetX, targetY, IMAGE_WIDTH);
  }
  miniMap_.updateAll(floor_, mapImage_, coverImages_);
}

public boolean setLadder(int x, int y) {

  // Anything other than a LADDER_POINT leaves the map unchanged and returns false.
  if (objectMap_[floor_][x + 1][y + 1] != LADDER_POINT) return false;

  // マップデータ上の床を梯子に変更
  mapData_[floor_][x][y][0] = 16;

  objectMap_[floor_][x + 1][y + 1] = 0;
  updateCell(mapImage_, x, y, IMAGE_WIDTH);

  miniMap_.updateAll(floor_, mapImage_, coverImages_);

  return true;
}


public void setMapData(int fixNumber) {
  // The floor change is relative: 1 keeps the floor, 2 goes up one and 0 goes down one.
  setFloor(floor_ + fixNumber - 1);

  // The first call creates the buffers. Later calls free the old covers before the current floor
  // is redrawn.
  if (coverImages_ == null) {
    coverImages_ = new Image[CELL_NUM][CELL_NUM];
    mapImage_ = applet_.createImage(IMAGE_WIDTH, IMAGE_WIDTH);
  } else {
    // 共有されている画像は一度だけ解放する
    for (int x = 0; x < coverImages_.length; x++) {
      for (int y = 0; y < coverImages_[x].length; y++) {
        if (coverImages_[x][y] != null) {
          // Later references to the same image are nulled before the flush, so each shared image
          // is flushed once. The search covers the same cells drawMapImage uses when it shares an
          // image (rows below cy, from column cx onwards).
          for (int i = x; i < coverImages_.length; i++) {
            for (int j = y + 1; j < coverImages_[i].length; j++) {
              if (coverImages_[x][y] == coverImages_[i][j]) coverImages_[i][j] = null;
            }
          }
          coverImages_[x][y].flush();
          coverImages_[x][y] = null;
        }
      }
    }
  }
  drawMapImage(floor_, mapImage_, coverImages_, IMAGE_WIDTH); 
}

/**
 * Renders layers 0 and 1 of a floor into a full-size scratch image, builds any missing cover
 * images, and then copies or scales the result into mapImage. It is used both for the main image
 * and for scaled copies.
 */
public void drawMapImage(int floor, Image mapImage, Image[][] coverImages, int destWidth) {
  int stage = _getStage(stage_, floor);
  // For scaled draws on stage digit 2, floor 6 is rendered from floor 7's data and floor 7 is
  // filled with black.
  if (destWidth != IMAGE_WIDTH && stage == 2) {
    if (floor == 6) {
      floor = 7;
    } else if (floor == 7) {
      Graphics g = mapImage.getGraphics();
      g.setColor(Color.black);
      g.fillRect(0, 0, destWidth, destWidth);
      g.dispose();
      return;
    }
  }
  Image image = applet_.createImage(IMAGE_WIDTH, IMAGE_WIDTH);
  Image chipImage = applet_.loadImage(IMAGE_DIR + getMapChipFileName(floor));
  try {
    applet_.waitImageLoading(chipImage);
  } catch (Exception e) {
    LOGGER.logp(Level.WARNING, "GameMap", "drawMapImage()", "", e);
  }
  int chipsPerRow = chipImage.getWidth(null) / CELL_W;

  Graphics g = image.getGraphics();

  int chip, chipColumn;
  for (int cx = 0; cx < CELL_NUM; cx++) {
    for (int cy = 0; cy < CELL_NUM; cy++) {
      // Layer 2 is left out here and handled as cover images below.
      for (int l = 0; l < 2; l++) {
        chip = mapData_[floor][cx][cy][l];
        if (chip != 0) {
          chip--;

          // The same range as updateCell and updateColumn, so a partial redraw matches.
          if (48 <= chip && chip < 53) { // 上にはみ出して描くチップ
            // Tall chips are clipped from BLOCK_GAP above the cell, so they overhang the cell
            // above.
            g.setClip(cx * CELL_W, cy * CELL_H - BLOCK_GAP, CELL_W, CELL_H + BLOCK_GAP);

            // The chip sheet is read row-major with chipsPerRow chips per row; for example, with a
            // 256-pixel-wide sheet chipsPerRow is 8, so index 20 is column 4, row 2.
            chipColumn = ((chip) % chipsPerRow);
            g.drawImage(chipImage, -(chipColumn - cx) * CELL_W, 
                        -((chip) / chipsPerRow - cy) * CELL_H - BLOCK_GAP, 
                        applet_);
          } else {
            g.setClip(cx * CELL_W, cy * CELL_H, CELL_W, CELL_H);

            chipColumn = ((chip) % chipsPerRow);
            g.drawImage(chipImage, -(chipColumn - cx) * CELL_W, 
                        -((chip) / chipsPerRow - cy) * CELL_H, 
                        applet_);
          }
        }
      }
      g.setClip(null);
    }
  }
  g.dispose();

  if (coverImages != null) {
    for (int cx = 0; cx < coverImages.length; cx++) {
      for (int cy = 0; cy < coverImages[cx].length; cy++) {
        // Covers are only built where none exists, so cells still holding a shared image are
        // skipped. The NO_COVER_MASK flag is stripped during the crop and restored afterwards.
        if (coverImages[cx][cy] == null && mapData_[floor][cx][cy][2] != 0) {
          boolean noCoverFlg = (mapData_[floor][cx][cy][2] & NO_COVER_MASK) != 0;
          if (noCoverFlg) {
            mapData_[floor][cx][cy][2] &= ~NO_COVER_MASK;
          }
          coverImages[cx][cy]  = _getCellImage(chipImage, mapData_[floor][cx][cy][2], chipsPerRow);
          // 同じチップを使うセルには同じ画像を共有させる
          for (int i = cx; i < coverImages.length; i++) {
            for (int j = cy + 1; j < coverImages[i].length; j++) {
              // Matching uses the low 7 bits only, so two cells whose chips differ only by
              // NO_COVER_MASK (0x800) share one image.
              if ((mapData_[floor][i][j][2] & 0x7F) 
                  == (mapData_[floor][cx][cy][2] & 0x7F)) coverImages[i][j] = coverImages[cx][cy];
            }
          }
          if (noCoverFlg) {
            mapData_[floor][cx][cy][2] |= NO_COVER_MASK;
          }
        }
      }
    }
  }

  chipImage.flush();

  Graphics gg = mapImage.getGraphics();
  // Only the final copy depends on destWidth; the scratch image is always full size.
  if (destWidth == IMAGE_WIDTH) {
    gg.drawImage(image, 0, 0, null);
  } else {
    gg.drawImage(image, 0, 0, destWidth, destWidth, null);
  }
  gg.dispose();
  image.flush();

}


/**
 * Scans a floor's grid for CHARACTER_MASK cells and asks the GameMaster for the matching
 * characters. Items and party members are only added when the object file has a line with the same
 * number whose event conditions hold. All other characters are added without conditions, and
 * duplicate values in the cells to the right and below are cleared.
 */
public void setObjectData(int floor, Characters list) {
  try {
    // オブジェクトマップの中を探す
    int x, y;
    for (x = 0; x < objectMap_[floor].length - 2; x++) {
      for (y = 0; y < objectMap_[floor][x].length - 2; y++) {
        int n = objectMap_[floor][x + 1][y + 1];
        if ((n & CHARACTER_MASK) != 0) {
          GameCharacter character;
          if ((n & ITEM_MASK) != 0 || (n & PARTY_MEMBER_MASK) != 0) {
            String path = null;
            String[] objectLines;
            try {
              String mapFileNumber = _getMapFileNumber(stage_, floor);
              path = OBJECT_DIR + mapFileNumber + ".jobj";
              objectLines = Useful.getResourceStrs(this.getClass().getClassLoader(),
                                                  path);
            } catch (Exception e) {
              // If the object file cannot be read, the method returns quietly, and characters not
              // yet reached in the scan are not added.
              return;
            }
            for (int i = 0; i < objectLines.length; i++) {
              StringTokenizer token;
              if (objectLines[i].length() == 0 || objectLines[i].charAt(0) == '#') {
                continue;
              }
              token = new StringTokenizer(objectLines[i]);
              int objectNumber = Integer.parseInt(token.nextToken(), 16);
              if (objectNumber != n) continue;
              // The x and y fields are skipped; the position comes from the grid scan.
              token.nextToken();
              token.nextToken();

              // 出現条件のイベントフラグ
              int requiredEvent = Integer.parseInt(token.nextToken(), 16);
              int requiredBlackEvent = Integer.parseInt(token.nextToken(), 16);

              if ((requiredEvent == 0
                   || game_.getEvent().isEventFlgOn(requiredEvent))
                  && (requiredBlackEvent == 0 
                      || !game_.getEvent().isEventFlgOn(requiredBlackEvent))) {
                character = game_.getCharacter(n & (~CHARACTER_MASK), x, y);

                if (character != null) {
                  list.addCharacter(character);
                }
                break;
              }
            }
          } else {
            character = game_.getCharacter(n & (~CHARACTER_MASK), x, y);

            if (character == null) continue;

            list.addCharacter(character);
            if (objectMap_[floor_][x + 1][y + 2] == n) objectMap_[floor_][x + 1][y + 2] = 0;
            if (objectMap_[floor_][x + 2][y + 1] == n) objectMap_[floor_][x + 2][y + 1] = 0;
          }
        }
      }
    }
  } catch (Exception e) {
    LOGGER.logp(Level.SEVERE, "GameMap", "setObjectData()", "", e);
    applet_.showErrorDialog("オブジェクトデータが見つかりません", "エラー");
    applet_.quit();
  }
}


/**
 * Crops one cell from the sheet, taking chip as an index plus one. With 8 chips per row, chip 10
 * becomes index 9, which is column 1 and row 1, so x is 32 and y is CELL_H.
 */
private Image _getCellImage(Image chipImage, int chip, int chipsPerRow) {

  int x = (chip - 1) % chipsPerRow * CELL_W;
  int y = (chip - 1) / chipsPerRow * CELL_H;
  Image image = null;
  try {
    image = applet_.createImage(new FilteredImageSource(chipImage.getSource(), 
            new CropImageFilter(x, y, CELL_W, CELL_H)));
    try {
      applet_.waitImageLoading(image);
    } catch (Exception e) {
      LOGGER.logp(Level.WARNING, "GameMap", "_getCellImage()", "", e);
    }
  } catch (Exception e) {
    LOGGER.logp(Level.SEVERE, "GameMap", "_getCellImage()", "", e);
    applet_.showErrorDialog("マップ画像が見つかりません", "エラー");
    applet_.quit();
  }

  return image;
}

/**
 * 指定したセルを通過できるかチェックします.
 */

public boolean isThroughable(int x, int y) {
  // Character values are non-zero, so a character cell blocks unless it also carries
  // THROUGHABLE_MASK. Coordinates -1 and 37 read the BLOCK border and return false.
  return objectMap_[floor_][x + 1][y + 1] == 0
            || (objectMap_[floor_][x + 1][y + 1] & THROUGHABLE_MASK) != 0;
}

public boolean isDoor(int x, int y) {
  return objectMap_[floor_][x + 1][y + 1] == COPPER_DOOR
            ||  objectMap_[floor_][x + 1][y + 1] == SILVER_DOOR
            ||  objectMap_[floor_][x + 1][y + 1] == GOLD_DOOR
            ||  objectMap_[floor_][x + 1][y + 1] == BLUE_DOOR
            ||  objectMap_[floor_][x + 1][y + 1] == RED_DOOR;
}

public boolean isMato(int x, int y) {
  int object = objectMap_[floor_][x + 1][y + 1];
  // A cell counts only while its switch flag is still off.
  return (object & SWITCH_MASK) != 0 && 100 <= (object & 0xFF) && (object & 0xFF) <= 111 
      &&!event_.isEventFlgOn(GameEvent.SWITCH_EVENT_BASE + (object & 0xFF));
}

public boolean canArrowThrough(int x, int y) {
  // Bounds are checked first because the mapData_ lookup has no border.
  if (x < 0 || x >= CELL_NUM || y < 0 || y >= CELL_NUM) return false;

  int om = objectMap_[floor_][x + 1][y + 1];
  // Any cover chip blocks arrows, whatever the object grid holds.
  if (mapData_[floor_][x][y][2] != 0) {
    return false;
  }
  // HOLE, passable objects and values without OBJECT_MASK (empty or character cells) let arrows
  // through.
  if (om != HOLE && (om & OBJECT_MASK) != 0 
      && (om & THROUGHABLE_MASK) == 0) {
    return false;
  }
  return true;
}

public boolean isStaticObjectExist(int x, int y) {
  return (objectMap_[floor_][x + 1][y + 1] & OBJECT_MASK) != 0;
}

public boolean isObjectParty(int x, int y) {
  // && binds tighter than ||: the cell matches PARTY_NO, or it has both the character and
  // party-member bits set.
  return objectMap_[floor_][x + 1][y + 1] == PARTY_NO
            ||  (objectMap_[floor_][x + 1][y + 1] & CHARACTER_MASK) != 0
                &&  (objectMap_[floor_][x + 1][y + 1] & PARTY_MEMBER_MASK) != 0;
}

public boolean isObjectItem(int x, int y) {
  return (objectMap_[floor_][x + 1][y + 1] & ITEM_MASK) != 0;
}

/**
 * Checks whether both neighbours perpendicular to the direction are static objects. An
 * unrecognised direction returns true.
 */
public boolean isNarrowAisle(int curXC, int curYC, int direction) {
  switch(direction) {
  case DIR_UP: // 上
  case DIR_DOWN: // 下
    return isStaticObjectExist(curXC - 1, curYC) && isStaticObjectExist(curXC + 1, curYC);
  case DIR_RIGHT: // 右
  case DIR_LEFT: // 左
    return isStaticObjectExist(curXC, curYC - 1) && isStaticObjectExist(curXC, curYC + 1);
  }
  return true;
}

public boolean objectMapExists() {
  return objectMap_ != null;
}

public int getObject(int x, int y) {
  return objectMap_[floor_][x + 1][y + 1];
}

public int getObject(int floor, int x, int y) {
  return objectMap_[floor][x + 1][y + 1];
}

/**
 * Steps from (x, y) past ACTION_PASS_OBJECT cells and returns the first other cell, or null for an
 * unknown direction or on leaving the map. For example, going right from (5, 5), where (6, 5) is a
 * pass object and (7, 5) is not, returns [7, 5].
 */
public int[] getTriggerCell(int x, int y, int direction) {
  int movex = 0;
  int movey = 0;
  switch(direction) {
  case DIR_UP: // 上
    movey = -1;
    break;
  case DIR_RIGHT: // 右
    movex = 1;
    break;
  case DIR_DOWN: // 下
    movey = 1;
    break;
  case DIR_LEFT: // 左
    movex = -1;
    break;
  default:
    return null;
  }

  int targetx = x;
  int targety = y;
  while(true) {
    targetx += movex;
    targety += movey;
    // The check accepts the map's cells 0..CELL_NUM - 1 only.
    if (targetx < 0 || targetx > objectMap_[floor_].length - 3
            || targety < 0 || targety > objectMap_[floor_][targetx + 1].length - 3) 
            return null;
    if (objectMap_[floor_][targetx + 1][targety + 1] != ACTION_PASS_OBJECT) break;
  }

  int[] retval = new int[2];
  retval[0] = targetx;
  retval[1] = targety;

  return retval;
}

public void setObject(int obj, int x, int y) {
  // Cells holding a passable object, such as piles, ladder points, roads or opened targets, are
  // never overwritten.
  if (objectMap_ != null && (objectMap_[floor_][x + 1][y + 1] & THROUGHABLE_MASK) == 0) {
    objectMap_[floor_][x + 1][y + 1] = obj;
  }
}

public void removeObject(int x, int y) {
  objectMap_[floor_][x + 1][y + 1] = 0;
}

public void removeCharacterObject(int objNumber, int x, int y) {
  // A cell also matches when its value equals objNumber after the PARTY_MEMBER_MASK bits are
  // cleared.
  if (objectMap_[floor_][x + 1][y + 1] == objNumber 
      || ((objectMap_[floor_][x + 1][y + 1] & ~PARTY_MEMBER_MASK) == objNumber)) {
    objectMap_[floor_][x + 1][y + 1] = 0;
  }
}
/**
 * Removes only the first cell holding objNumber in scan order, plus the duplicates to the right
 * and below, matching the cells setObjectData clears.
 */
public void removeCharacterObject(int objNumber) {
  for (int x = 0; x < CELL_NUM; x++) {
    for (int y = 0; y < CELL_NUM; y++) {
      if (objectMap_[floor_][x + 1][y + 1] == objNumber) {
        objectMap_[floor_][x + 1][y + 1] = 0;
        if (objectMap_[floor_][x + 1][y + 2] == objNumber) objectMap_[floor_][x + 1][y + 2] = 0;
        if (objectMap_[floor_][x + 2][y + 1] == objNumber) objectMap_[floor_][x + 2][y + 1] = 0;
        return;
      }
    }
  }
}

public String getMapName(int floor) {
  return _getMapFileNumber(stage_, floor);
}

public String getMapChipFileName(int floor) {
  // The chip sheet is chosen per stage digit, so floors in the same five-floor group share a
  // sheet.
  return "map" + _getStage(stage_, floor) + ".png";
}

public String getZoneName(int floor) {
  // Combines the stage digit with floor / 5. For example, digit 2 on floor 12 gives "map22".
  // setFloor compares these names to decide when the BGM changes.
  return "map" + _getStage(stage_, floor) + (floor / 5);
}

public int getFloor() {
  return floor_;
}

public int getStage(int floor) {
  return _getStage(stage_, floor);
}

/**
 * Floor 15 stops the BGM. Otherwise the zone's BGM is played when leaving floor 15, on the first
 * call after initialize, or when the zone name changes.
 */
public void setFloor(int f) {
  boolean floorInit = false;
  if (previousFloor_ == -99) {
    floorInit = true;
  }
  previousFloor_ = floor_;
  floor_ = f;

  String zoneName = getZoneName(f);
  // On the first call previousFloor_ now holds the old floor_, so the sentinel has already been
  // read into floorInit.
  String previousZoneName = getZoneName(previousFloor_);
  if (f == 15) {
    applet_.stopBGM();
  } else if (previousFloor_ == 15 || floorInit 
      || !zoneName.equals(previousZoneName)) {
    applet_.playBGM(zoneName, true);
  }
}

public int getMapW() {
  return IMAGE_WIDTH;
}

public int getMapH() {
  return IMAGE_WIDTH;
}

public int getMapCellW() {
  return CELL_NUM;
}

public int getMapCellH() {
  return CELL_NUM;
}

public Image[][] getCoverImages() {
  return coverImages_;
}

public int[][][] getMapData(int floor) {
  return mapData_[floor];
}

public void save(SaveData sd) {
  sd.setFloor(floor_);
  // The live arrays are passed to SaveData as they are.
  sd.setObjectMap(objectMap_);
  sd.setMapData(mapData_);
  miniMap_.save(sd);
}

public void load(SaveData sd) {
  // stage_ comes from event flag 3, so the event flags have to be restored before this call for
  // the stage to match.
  stage_ = event_.getEventFlg(3);
  floor_   = sd.getFloor();

  // 配列はコピーして格納する
  int[][][] objectMap = sd.getObjectMap();
  for (int fi = FLOOR_NUM - 1; fi >= 0; fi--) {
    for (int xi = CELL_NUM + 1; xi >= 0; xi--) {
      for (int yi = CELL_NUM + 1; yi >= 0; yi--) {
        objectMap_[fi][xi][yi] = objectMap[fi][xi][yi];
      }
    }
  }
  int[][][][] mapData = sd.getMapData();
  for (int fi = FLOOR_NUM - 1; fi >= 0; fi--) {
    for (int xi = CELL_NUM - 1; xi >= 0; xi--) {
      for (int yi = CELL_NUM - 1; yi >= 0; yi--) {
        for (int li = LAYER_NUM - 1; li >= 0; li--) {
          mapData_[fi][xi][yi][li] = mapData[fi][xi][yi][li];
        }
      }
    }
  }
  miniMap_.load(sd);
}


public void paint(Graphics g, int cax, int cay) {
  // The map is shifted so that map point (cax, cay) appears at screen position (272, 224).
  // paintCover reuses these offsets, so it must run after paint in the same frame.
  drawX_ = 272 - cax;
  drawY_ = 224 - cay;

  if (mapImage_ != null) {
    g.drawImage(mapImage_, drawX_, drawY_, applet_);
  }
}

/**
 * Draws cover images over characters, but only for cells close to the point (ccx, ccy) that have a
 * character or passable object nearby.
 */
public void paintCover(Graphics g, int ccx, int ccy, int distance) {
  if (coverImages_ == null) return;

  // Only cells within distance pixels of the centre are tested. Starting from 1 keeps the x - 1
  // lookups below inside the array.
  int mX = (ccx - distance) / CELL_W;
  // For example, ccx 320 with distance 64 gives mX = 256 / 32 = 8 and mX2 = 8 + 128 / 32 + 1 = 13,
  // so columns 8..12 are tested.
  int mY = (ccy - distance) / CELL_H;
  int mX2 = mX + 2 * distance / CELL_W + 1;
  int mY2 = mY + 2 * distance / CELL_H + 1;

  if (mX <= 0) mX = 1;
  if (mY <= 0) mY = 1;

  if (mX2 > coverImages_.length) {
    mX2 = coverImages_.length;
  }
  if (mY2 > coverImages_[0].length) {
    mY2 = coverImages_[0].length;
  }

  // 周囲にキャラクタがいるセルだけ覆い画像を描く
  for (int x = mX; x < mX2; x++) {
    for (int y = mY; y < mY2; y++) {
      // Object index [x + a][y + b] is map cell (x + a - 1, y + b - 1), so the test covers the 3
      // by 3 block around the cell. It fires for a character in the row above or the cell's own
      // row, for a character in the row below whose upper cell has a cover or is moving up, or for
      // a passable object in the row above.
      if (mapData_[floor_][x][y][2] != 0 
          && coverImages_[x][y] != null
          && (mapData_[floor_][x][y][2] & NO_COVER_MASK) == 0
          && (objectMap_[floor_][x + 0][y + 0] > CHARACTER_MASK 
              || objectMap_[floor_][x + 0][y + 1] > CHARACTER_MASK 
              || (objectMap_[floor_][x + 0][y + 2] > CHARACTER_MASK 
                  && (mapData_[floor_][x - 1][y + 1][2] != 0 
                      || game_.isCharacterMoveUp(x - 1, y + 1)))
                      || ((objectMap_[floor_][x + 0][y + 0] & THROUGHABLE_MASK) != 0) 

                      || objectMap_[floor_][x + 1][y + 0] > CHARACTER_MASK 
                      || objectMap_[floor_][x + 1][y + 1] > CHARACTER_MASK 
                      || (objectMap_[floor_][x + 1][y + 2] > CHARACTER_MASK 
                          && (mapData_[floor_][x + 0][y + 1][2] != 0 
                              || game_.isCharacterMoveUp(x, y + 1))) 
                          || ((objectMap_[floor_][x + 1][y + 0] & THROUGHABLE_MASK) != 0)

                          || objectMap_[floor_][x + 2][y + 0] > CHARACTER_MASK 
                          || objectMap_[floor_][x + 2][y + 1] > CHARACTER_MASK 
                          || (objectMap_[floor_][x + 2][y + 2] > CHARACTER_MASK 
                              && (mapData_[floor_][x + 1][y + 1][2] != 0 
                                  || game_.isCharacterMoveUp(x + 1, y + 1)))
                                      || ((objectMap_[floor_][x + 2][y + 0] & THROUGHABLE_MASK) != 0))) {
        // The cover is drawn BLOCK_GAP higher, matching where tall chips were placed in the map
        // image.
        g.drawImage(coverImages_[x][y], 
                    drawX_ + x * CELL_W, drawY_ + y * CELL_H - BLOCK_GAP, null);
      }
    }
  }
}

private String _getMapFileNumber(int stage, int floor) {
  // The stage digit is extracted in the same way as in _getStage.
  for (int i = floor / 5; i > 0; i--) stage /= 10;
  // With digit 0, floors 11 to 13 take their file number from event flags 109 to 111 instead of
  // the formula below.
  if (stage == 0) {
    if (floor == 11) {
      return "" + event_.getEventFlg(109);
    } else if (floor == 12) {
      return "" + event_.getEventFlg(110);
    } else if (floor == 13) {
      return "" + event_.getEventFlg(111);
    }
  }
  // Computes digit * 16 + floor, formatted with width 2 and '0' as the fill. For example, digit 2
  // and floor 3 give 35.
  return StringFuncs.getFilledString(stage % 10 * 16 + floor, 2, '0');
}

/**
 * Divides by 10 once for each full group of five floors and keeps the last digit. For example, s
 * 3210 and floor 12 give 32, so the result is 2.
 */
private int _getStage(int s, int floor) {
  for (int i = floor / 5; i > 0; i--) s /= 10;
  return s % 10;
}

/**
 * Flushes the images but keeps the references, so later draws and covers still point at the same
 * Image objects.
 */
public void flushImages() {
  if (mapImage_ != null) {
    mapImage_.flush();
  }
  if (coverImages_ != null) {
    for (int i = 0; i < coverImages_.length; i++) {
      for (int j = 0; j < coverImages_[i].length; j++) {
        if (coverImages_[i][j] != null) {
          coverImages_[i][j].flush();
        }
      }
    }
  }
}
}
