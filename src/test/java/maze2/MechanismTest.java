package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.event.KeyEvent;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.JTabbedPane;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** People, boards, switches, doors and panels of the floors, used as a player uses them. */
class MechanismTest {
  /**
   * Bit of an object-map entry that is set while the party may pass the cell.
   */
  private static final int THROUGHABLE = 0x200000;
  private Play play;

  @AfterEach
  void close() {
    play.close();
  }

  @Test
  void talkOffersAChoiceSetsAFlagAndTalksOtherwiseTheSecondTime() {
    play = Play.game(-1);
    play.talkTo(8, 5);
    assertTrue(play.master.isEvent());
    play.talkThrough(); // the cursor stays on はい
    assertEquals(1, play.flag(0x150));
    assertEquals(1, play.items(29));
    assertEquals(1, play.items(31));
    play.talkTo(8, 5);
    play.talkThrough(); // state 1: no choice, no second gift
    assertEquals(1, play.items(29));

    play = Play.game(-1);
    play.applet.setTalkSpeed(3); // text runs on by itself to the choice
    play.talkTo(8, 5);
    play.face(KeyEvent.VK_DOWN); // いいえ
    play.talkThrough();
    assertEquals(0, play.flag(0x150));
    assertEquals(-1, play.items(29));

    play = Play.game(-1);
    play.applet.setTalkSpeed(0); // a letter every eight frames
    play.talkTo(8, 5);
    // At a letter every eight frames, 40 frames write about five letters.
    play.steps(40);
    play.decide(); // the first line was still being written: decide only completes it
    play.face(KeyEvent.VK_DOWN); // no choice is open yet
    play.talkThrough();
    assertEquals(1, play.flag(0x150), "the choice stayed on はい");

    // Each entry is a warp to (1,2) of floor 0: 0x42000000 + (1 << 16) + (2 << 8) + 0. All thirty
    // must run out within 3000 frames.
    for (int i = 0; i < 30; i++) play.master.getEvent().setEvent(0x42000000 + (1 << 16) + (2 << 8)); // a full stack
    play.settle(3000);
    // An entry with no text must end within five frames instead of holding the event open.
    play.master.getEvent().setEvent(0x2000f001); // an entry with no text (test data)
    play.settle(5);
  }

  @Test
  void counterBoardTalkSwitchAndRandomSlotTalkButNothingDoesNot() {
    play = Play.game(-1);
    int slot = play.flag(387);
    assertTrue(6 <= slot && slot <= 23, "the random slot takes one of ids 6..23");
    // A person's object is 0x20000000 with its id in the low bits, and id 5 stands at (12,5).
    assertEquals(0x20000000 | slot, play.object(14, 5));
    for (int x : new int[] {14, 16, 18, 20}) { // slot, across the counter, board, talk switch
      play.talkTo(x, 5);
      assertTrue(play.master.isEvent(), "talk at " + x);
      play.talkThrough();
    }
    play.talkTo(23, 5);
    assertFalse(play.master.isEvent());
  }

  @Test
  void collectorTakesTheThreePiecesGivenInItsWindow() {
    play = Play.game(-1);
    for (int item = 29; item <= 31; item++) play.master.getItem(0x10020000 | item);
    play.master.getItem(0x10020000 | 29); // a second one of the first piece
    play.talkTo(10, 5);
    // The collector's window opens after some decides, and 20 presses bound the wait.
    JFrame window = (JFrame) play.decideUntil("EventItemListFrame", 20);
    List<Component> parts = Play.components(window);
    int i = 0;
    for (Component c : parts) {
      // The boxes take indices 0, 1 and 2 in order, so each one gives a different piece.
      if (c instanceof JComboBox) ((JComboBox<?>) c).setSelectedIndex(i++);
    }
    assertEquals(3, i);
    Play.click(window, "OK");
    play.talkThrough();
    assertEquals(3, play.flag(0x151));
    assertEquals(1, play.items(29));
    assertEquals(0, play.items(31));
    JList<?> events = Play.find(Play.window("ItemListFrame"), JList.class, 0);
    // Item 29 was held twice and one was taken, so a single entry remains.
    assertEquals(1, events.getModel().getSize(), "the piece still held, once");
  }

  @Test
  void personWhoseTalkRemovesItIsGoneAndLeavesATitle() {
    play = Play.game(-1);
    assertEquals(0x20000005, play.object(12, 5));
    play.talkTo(12, 5);
    play.talkThrough();
    assertEquals(0, play.object(12, 5));
    assertEquals(1, play.items(107), "its parting gift, title 107");
    Container titles = (Container) Play.find(Play.window("ItemListFrame"), JTabbedPane.class, 0).getComponentAt(2);
    int shown = 0;
    for (Component c : Play.components(titles)) {
      if (c instanceof JLabel && c.getParent().isVisible()) shown++;
    }
    assertEquals(1, shown, "one title in the 称号 tab");
    play.talkTo(12, 5);
    assertFalse(play.master.isEvent());
  }

  @Test
  void switchOpensAndShutsTheGateOfItsStageDigit() {
    long[] seeds = {-1, 83, 8}; // stage digit 0 (beginner), 1 and 2 on floor 0
    // Chip shown at (9,11) while the gate is shut, per stage digit. The open gate shows chip 2.
    int[] closedChips = {17, 1, 1};
    for (int s = 0; s < 3; s++) {
      play = Play.game(seeds[s]);
      assertEquals(closedChips[s], play.chip(9, 11, 0));
      play.talkTo(9, 9);
      assertNotEquals(0, play.object(9, 11) & THROUGHABLE);
      assertEquals(2, play.chip(9, 11, 0));
      assertEquals(14, play.chip(9, 9, 1), "the switch shows on");
      // The switch is worked from (9,10), so three cells down passes the gate at (9,11).
      play.walk(KeyEvent.VK_DOWN, 3);
      assertEquals(1, play.items(0x13), "the reward behind the gate");
      play.talkTo(9, 9);
      assertEquals(0, play.object(9, 11) & THROUGHABLE);
      assertEquals(closedChips[s], play.chip(9, 11, 0));
      play.close();
    }
  }

  @Test
  void doorOpensOnlyWithTheKeyOfItsBlock() {
    play = Play.game(-1);
    play.warp(0, 3, 10);
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(10, play.state().getPartyCellY(), "no key: the door stays shut");
    play.master.getItem(0x0b);
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(11, play.state().getPartyCellY());
    assertEquals(2, play.chip(3, 11, 0));

    play.climbTo(5);
    play.warp(5, 3, 10); // floors 5-9 want key 0x0c
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(10, play.state().getPartyCellY());
    play.master.getItem(0x0c);
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(11, play.state().getPartyCellY());
    play.close();

    play = Play.game(51); // stage digit 0: the door at (11,25) of floor 10 wants item 0x08, not key 0x0d
    play.climbTo(10);
    play.master.getItem(0x0d);
    play.warp(10, 11, 24);
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(24, play.state().getPartyCellY());
    play.warp(10, 11, 20);
    play.walk(KeyEvent.VK_DOWN, 5); // picks up 0x08 at (11,21) on the way
    assertEquals(1, play.items(0x08));
    assertEquals(25, play.state().getPartyCellY());
    play.close();

    play = Play.game(-1); // floor 14 of stage digit 2: the door at (19,11) wants exactly twelve 0x05
    play.climbTo(14);
    play.warp(14, 12, 8);
    play.walk(KeyEvent.VK_RIGHT, 11); // eleven of the twelve
    for (int held = 11; held <= 12; held++) {
      assertEquals(held, play.items(0x05));
      play.warp(14, 19, 10);
      play.walk(KeyEvent.VK_DOWN, 1);
      // Only with twelve held does the party pass the door at (19,11). With eleven it stays at y
      // 10.
      assertEquals(held == 12 ? 11 : 10, play.state().getPartyCellY(), held + " held");
      play.warp(14, 25, 8);
      play.walk(KeyEvent.VK_LEFT, 1); // the twelfth
    }
  }

  @Test
  void panelJudgesBreakTheirBlockOnlyForTheRightCountOrWord() {
    play = Play.game(-1);
    play.warp(0, 21, 9);
    play.walk(KeyEvent.VK_DOWN, 1); // judge "count > 0" with count 0
    // 0x1000000b is the block still standing, and 0 means it broke.
    assertEquals(0x1000000b, play.object(21, 11));
    play.warp(0, 19, 8);
    play.walk(KeyEvent.VK_DOWN, 1); // reset
    play.walk(KeyEvent.VK_RIGHT, 1); // count up
    play.walk(KeyEvent.VK_RIGHT, 1);
    play.walk(KeyEvent.VK_DOWN, 1); // judge
    assertEquals(0, play.object(21, 11));

    play.warp(0, 26, 8);
    play.walk(KeyEvent.VK_DOWN, 1); // B
    play.walk(KeyEvent.VK_RIGHT, 1); // C
    play.walk(KeyEvent.VK_DOWN, 1); // judge "ABC"
    assertEquals(0x1000000b, play.object(27, 11));
    play.warp(0, 24, 8);
    play.walk(KeyEvent.VK_DOWN, 1); // reset
    for (int i = 0; i < 3; i++) play.walk(KeyEvent.VK_RIGHT, 1); // A B C
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(0, play.object(27, 11));
  }

  @Test
  void floorSwitchesTurnAndSwapTheFloorsAbove() {
    play = Play.game(83); // stage digit 1 everywhere: 0x39 on floor 10 turns floor 11
    int[][][][] before = play.state().getMapData();
    assertEquals(17, before[11][10][10][0]);
    assertEquals(2, before[11][26][10][0]);
    play.climbTo(10);
    play.talkTo(25, 5);
    // Switch 0x39 keeps its state in flag 16 + 0x39.
    assertEquals(1, play.flag(16 + 0x39));
    assertEquals(17, play.state().getMapData()[11][26][10][0]);
    play.warp(10, 3, 3);
    play.walk(KeyEvent.VK_UP, 1);
    play.settle(200);
    assertEquals(11, play.floor());
    play.walk(KeyEvent.VK_DOWN, 1);
    play.walk(KeyEvent.VK_UP, 1); // the turned floor keeps a down stair where the party came up
    play.settle(200);
    assertEquals(10, play.floor());
    play.close();

    play = Play.game(51); // stage digit 0 everywhere: 0x5d on floor 10 swaps floors 11 and 12
    play.climbTo(10);
    play.talkTo(25, 5);
    assertEquals(12, play.flag(109));
    assertEquals(11, play.flag(110));
    assertEquals(17, play.state().getMapData()[11][15][20][0], "floor 12's wall now on 11");
    play.close();

    play = Play.game(8); // stage digit 2 everywhere: switch 0x15 on floor 10 opens the same gate on floor 11
    play.climbTo(10);
    play.talkTo(9, 9);
    int[][][] objects = play.state().getObjectMap();
    // Object-map indices are offset by one: gate (9,11) is [10][12] here but [9][11] in the map
    // data.
    assertNotEquals(0, objects[10][10][12] & THROUGHABLE);
    assertNotEquals(0, objects[11][10][12] & THROUGHABLE);
    assertEquals(2, play.state().getMapData()[11][9][11][0]);
  }
}
