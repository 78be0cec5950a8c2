/*
 * Checks floor loading and movement in games started through Play. Each mode's seed must give
 * known stage digits and a full set of stairs. The opening must leave the party at (1,2) with the
 * clock running. Keys must move the party cell by cell until a wall stops it, and the stairs must
 * carry it from floor 0 up to 15 and back down.
 */
package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class FloorTest {
  private Play play;

  @AfterEach
  void close() {
    play.close();
  }

  /** Every floor the mode can draw is loaded: each has its stairs, up at (3,2) or (5,2). */
  @Test
  void newGameInEachModeLoadsEveryFloor() {
    // seeds under which normal mode draws the stage digits 000, 111 and 222
    long[][] games = {{-1, 2210}, {51, 0}, {83, 1111}, {8, 2222}};
    for (long[] game : games) {
      play = Play.game(game[0]);
      // Flag 3 holds the drawn stage digits as one number: seed -1 is beginner mode with 2210, and
      // the others are normal mode with the digits listed beside them.
      assertEquals(game[1], play.flag(3));
      play.assertEveryFloorLoaded();
      // Each Play opens its own windows, so each game is closed before the next one starts and
      // Play.window only ever finds one game's frames; @AfterEach closes the last game.
      play.close();
    }
  }

  @Test
  void openingTalkShowsTheMapAndTheTimerRuns() {
    play = new Play();
    play.newGame(0);
    assertEquals(0, play.flag(0x109));
    assertFalse(play.master.isEvent());
    assertEquals(1, play.state().getPartyCellX());
    assertEquals(2, play.state().getPartyCellY());
    long time = play.state().getTime();
    play.steps(10);
    assertTrue(play.state().getTime() > time);
    // The floor is counted from 1, so floor 0 reads 1F, followed by the cell as two-digit x and y.
    assertEquals(" 1F  01-02", play.applet.getStatusBar().getText());
  }

  @Test
  void keysMoveThePartyAndAWallStopsIt() {
    play = new Play();
    play.newGame(0);
    play.walk(KeyEvent.VK_L, 1);
    play.walk(KeyEvent.VK_J, 1);
    play.walk(KeyEvent.VK_K, 2);
    play.walk(KeyEvent.VK_I, 1);
    play.walk(KeyEvent.VK_RIGHT, 1);
    play.walk(KeyEvent.VK_LEFT, 1);
    play.walk(KeyEvent.VK_DOWN, 7);
    // The six walks before the down walk leave x unchanged and y one lower, so DOWN 7 ends at (1,
    // 2 + 1 + 7) = (1,10).
    assertEquals(1, play.state().getPartyCellX());
    assertEquals(10, play.state().getPartyCellY());
    play.walk(KeyEvent.VK_DOWN, 1); // (1,11) is the wall of a room
    assertEquals(10, play.state().getPartyCellY());
  }

  @Test
  void stairsLeadUpToTheTopFloorAndBackDown() {
    play = new Play();
    play.newGame(0);
    // Two cells right of (1,2) is the up stair of floor 0 at (3,2).
    play.walk(KeyEvent.VK_RIGHT, 2);
    play.settle(200);
    for (int f = 1; f < 15; f++) {
      assertEquals(f, play.floor());
      // Even floors have their up stair at (3,2) and their down stair at (5,2), and odd floors the
      // reverse. The party arrives on the down stair, so it walks right on odd floors and left on
      // even ones.
      play.walk(f % 2 == 1 ? KeyEvent.VK_RIGHT : KeyEvent.VK_LEFT, 2);
      play.settle(200);
    }
    assertEquals(15, play.floor());
    // One more frame repaints, so the status bar shows the new floor as 16F.
    play.step();
    assertTrue(play.applet.getStatusBar().getText().startsWith("16F"));
    // The walk log is indexed [floor][x][y]; the party arrived on floor 15's down stair at (3,2).
    assertEquals(2, play.state().getWalkLogData()[15][3][2], "the minimap marks the cell walked");
    play.walk(KeyEvent.VK_DOWN, 1);
    // The party steps off the stair and back onto it, which sends it down and onto floor 14's up
    // stair at x 3.
    play.walk(KeyEvent.VK_UP, 1); // back onto the down stair
    play.settle(200);
    assertEquals(14, play.floor());
    assertEquals(3, play.state().getPartyCellX());
  }
}
