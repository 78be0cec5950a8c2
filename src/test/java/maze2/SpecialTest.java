package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.ObjectOutputStream;
import java.io.PrintStream;
import java.util.ArrayDeque;
import java.util.Deque;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * Special mode stays behind the key check: these tests begin behind it by setting event flag 1
 * themselves, as the check does for a key it accepts.
 */
class SpecialTest {
  private static final int W = 34; // chip of a white tile of the colour maze
  private Play play;

  @AfterEach
  void close() {
    play.close();
  }

  private void special() {
    // Play(true) starts behind the key check with event flag 1 already set.
    play = new Play(true);
    // The seed is set after Play is built and before newGame, so it fixes newGame's draws; another
    // seed changes every floor checked below.
    GameVariables.RANDOM.setSeed(42); // stage digits 3333
    play.newGame(2);
    assertEquals(3333, play.flag(3));
  }

  @Test
  void wrongKeyIsRefusedAndTheTitleOffersTwoModes() throws Exception {
    new File("data").mkdirs();
    File key = new File("data/special.jobj");
    // A key file with the wrong content, deleted in the finally block even if Play throws.
    try (ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(key))) {
      out.writeObject(new String[] {"player", "not a key"});
    }
    PrintStream console = System.out;
    ByteArrayOutputStream printed = new ByteArrayOutputStream();
    System.setOut(new PrintStream(printed, true));
    try {
      play = new Play();
    } finally {
      System.setOut(console);
      key.delete();
    }
    // (?s) lets .* run across the lines printed during construction; either refusal text is
    // accepted.
    assertTrue(printed.toString().matches("(?s).*_checkSpecialModeAvailable\\(\\): (Wrong|Bad) key.*"));
    assertEquals(0, play.flag(1));
    play.newGame(2); // one step down from 通常モード wraps to 初心者モード
    assertEquals(0, play.flag(2));
    assertEquals(2210, play.flag(3));
  }

  @Test
  void specialModeLoadsStageThreeAndClimbsToTheTop() {
    special();
    assertEquals(2, play.flag(2));
    play.assertEveryFloorLoaded();
    assertEquals(0, play.object(3, 17), "the special block of floor 0 is gone");
    assertEquals(49, play.chip(9, 11, 0)); // the gate of switch 0x76, in stage 3's range
    play.talkTo(9, 9);
    assertEquals(2, play.chip(9, 11, 0));
    assertEquals(2097, play.chip(9, 11, 2));
    play.climbTo(1); // arrives on (3,2)
    play.walk(KeyEvent.VK_RIGHT, 2); // onto the up stair at (5,2)
    play.settle(200);
    int gate = play.state().getObjectMap()[1][4][12]; // leaving floor 1 toggled switch 0x60
    assertNotEquals(0, gate & 0x200000);
    play.climbTo(15);
    play.step();
    assertTrue(play.applet.getStatusBar().getText().startsWith("16F"));
  }

  @Test
  void colourMazeBreaksItsBlockOnlyForTheTilesInColourOrder() {
    special();
    play.climbTo(11);
    int[][][] chips = play.state().getMapData()[11];
    int start = -1;
    // start is the last white cell in column 24 between rows 28 and 32.
    for (int y = 28; y <= 32; y++) if (chips[24][y][0] == W) start = y;
    // wrong starts at the row end away from start and moves inward past white cells to the first
    // other colour.
    int wrong = start == 28 ? 32 : 28;
    while (chips[24][wrong][0] == W) wrong += start == 28 ? -1 : 1;
    play.warp(11, 25, wrong);
    play.walk(KeyEvent.VK_LEFT, 1); // a tile of another colour
    play.warp(11, 16, 30);
    play.walk(KeyEvent.VK_LEFT, 1); // the judge
    // After a wrong colour, the judge leaves the block at (14,30) standing.
    assertEquals(0x1000000b, play.object(14, 30));

    play.warp(11, 26, start);
    play.walk(KeyEvent.VK_LEFT, 1); // the reset panel
    int[] at = {24, start};
    // This step leaves the reset panel for the white cell (24,start) that at names.
    play.walk(KeyEvent.VK_LEFT, 1);
    for (int[] step : whitePath(chips, at)) {
      play.walk(step[0], 1);
    }
    assertEquals(0, play.object(14, 30), "the panel block broke");
  }

  /** The direction keys that walk from a white cell over white cells, then onto the judge (15,30). */
  private static Iterable<int[]> whitePath(int[][][] chips, int[] from) {
    // Breadth-first search, so the path is a shortest one. previous holds 1 + the index of the
    // move that reached a cell, -1 for the start and 0 for unvisited.
    int[][] previous = new int[37][37];
    Deque<int[]> queue = new ArrayDeque<>();
    queue.add(from);
    previous[from[0]][from[1]] = -1;
    int[][] moves = {{-1, 0, KeyEvent.VK_LEFT}, {1, 0, KeyEvent.VK_RIGHT}, {0, -1, KeyEvent.VK_UP}, {0, 1, KeyEvent.VK_DOWN}};
    int[] end = null;
    while (!queue.isEmpty() && end == null) {
      int[] c = queue.poll();
      for (int m = 0; m < 4; m++) {
        int x = c[0] + moves[m][0];
        int y = c[1] + moves[m][1];
        // The judge is tested before the colour check, which would otherwise skip its cell.
        if (x == 15 && y == 30) {
          previous[x][y] = m + 1;
          end = new int[] {x, y};
          break;
        }
        if (x < 15 || x > 24 || y < 28 || y > 32 || previous[x][y] != 0 || chips[x][y][0] != W) continue;
        previous[x][y] = m + 1;
        queue.add(new int[] {x, y});
      }
    }
    Deque<int[]> keys = new ArrayDeque<>();
    // The back-trace stops at the start's -1. Pushing puts the first move first. If the judge is
    // unreachable, end stays null and this throws NullPointerException.
    for (int[] c = end; previous[c[0]][c[1]] > 0;) {
      int[] m = moves[previous[c[0]][c[1]] - 1];
      keys.push(new int[] {m[2]});
      c = new int[] {c[0] - m[0], c[1] - m[1]};
    }
    return keys;
  }

  @Test
  void puzzleSwitchMovesItsBlockIntoTheEmptyPlace() {
    special();
    play.climbTo(13);
    // Flag 155 holds the number of the empty place.
    assertEquals(8, play.flag(155), "the lower right place is empty");
    int chip = play.chip(20, 28, 0);
    play.talkTo(18, 30); // the switch of the lower middle block
    assertEquals(7, play.flag(155), "its place is now the empty one");
    // The block moves 12 cells right, from x 20 to 32.
    assertEquals(chip, play.chip(32, 28, 0), "the block's floor moved right");
    assertEquals(30, play.state().getPartyCellX(), "the party moved with it");
  }
}
