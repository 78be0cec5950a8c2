/*
 * Tests each usable item in a game started through Play. The item is given with getItem or picked
 * up by walking, the party is warped to a known cell, and the item's number key is pressed.
 * Results are read from item counts, event flags, the object and chip maps, or the colour of the
 * painted screen. Seeds fix the stage digits, so the places of blocks, piles and doors are known;
 * seed -1 is beginner mode.
 */
package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;

import javax.swing.JLabel;
import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Each item picked up and used with its number key, as the game joins them. */
class ItemTest {
  private Play play;

  @AfterEach
  void close() {
    play.close();
  }

  /** The colour at a point of the game screen, one cell right of the party standing at (10,10). */
  private int screen(int x, int y) {
    // The image matches the game area, 544 by 448. Masking with 0xffffff drops the alpha byte, so
    // a black pixel reads exactly 0.
    BufferedImage image = new BufferedImage(544, 448, BufferedImage.TYPE_INT_RGB);
    play.master.paint(image.getGraphics());
    return image.getRGB(x, y) & 0xffffff;
  }

  @Test
  void pickedUpItemsShowInTheItemListWithTheirCounts() {
    play = Play.game(-1);
    play.warp(0, 1, 7);
    play.walk(KeyEvent.VK_DOWN, 1);
    play.walk(KeyEvent.VK_RIGHT, 6); // torch, bomb, rope, shovel, lamp, two arrows
    // Counts by item number from 1: -1 for items never held, 1 for each item walked over, and 2
    // for the two arrows, item 10 (0x0a).
    int[] expected = {1, 1, 1, 1, -1, 1, -1, -1, -1, 2};
    for (int i = 0; i < expected.length; i++) assertEquals(expected[i], play.items(i + 1));
    boolean shown = false;
    for (Component c : Play.components(Play.window("ItemListFrame"))) {
      // A label counts as shown only when its grandparent container is visible.
      if (c instanceof JLabel && "x2".equals(((JLabel) c).getText())) shown = c.getParent().getParent().isVisible();
    }
    assertTrue(shown, "the arrows' count in the item list");
  }

  @Test
  void torchWidensTheLight() {
    play = Play.game(-1);
    play.master.getItem(0x01);
    play.warp(0, 10, 10);
    // (472,224) lies far to the right of the party at its height and is black until the torch is
    // used.
    assertEquals(0, screen(472, 224), "beyond the light");
    play.press(KeyEvent.VK_1);
    play.step();
    // One frame after the key press the light reaches that point.
    assertNotEquals(0, screen(472, 224));
    // A used item drops to 0, not back to the -1 of an item never held.
    assertEquals(0, play.items(0x01));
  }

  @Test
  void lampDarkensAFloorAndLightsTheDarkOne() {
    play = Play.game(83); // stage digit 1: floor 14 is dark until the lamp burns
    play.master.getItem(0x06);
    play.warp(0, 10, 10);
    // Floor 0 is lit before the lamp is used.
    assertNotEquals(0, screen(304, 224));
    play.press(KeyEvent.VK_6);
    // Flag 260 is set by the lamp, and with it set floor 0 turns dark at the same point.
    assertEquals(1, play.flag(260));
    assertEquals(0, screen(304, 224));
    play.press(KeyEvent.VK_6);
    play.climbTo(14);
    play.warp(14, 10, 10);
    assertEquals(0, screen(304, 224));
    // On floor 14, which starts dark, the same key lights the point instead.
    play.press(KeyEvent.VK_6);
    assertNotEquals(0, screen(304, 224));
  }

  @Test
  void bombBreaksTheBlockInFront() {
    play = Play.game(-1);
    play.master.getItem(0x02);
    play.warp(0, 15, 10);
    play.face(KeyEvent.VK_DOWN);
    play.press(KeyEvent.VK_2);
    // Play.object shifts the cell by one into the object map, so this reads the cell just below
    // the party; 0 means the block is gone.
    assertEquals(0, play.object(15, 11));
    assertEquals(0, play.items(0x02));
  }

  @Test
  void ropeSpansTheHolesBetweenTwoPiles() {
    play = Play.game(-1);
    play.master.getItem(0x03);
    play.warp(0, 33, 9);
    // One cell down from (33,9) is the pile at (33,10), and facing down aims the rope over the
    // holes.
    play.walk(KeyEvent.VK_DOWN, 1); // onto the pile
    play.face(KeyEvent.VK_DOWN);
    play.press(KeyEvent.VK_3);
    assertEquals(0, play.items(0x03));
    // Four cells over the rope reach y 14, where item 0x12 is picked up.
    play.walk(KeyEvent.VK_DOWN, 4); // over the rope to the reward
    assertEquals(14, play.state().getPartyCellY());
    assertEquals(1, play.items(0x12));
  }

  @Test
  void shovelDigsTheTreasureOfTheBlock() {
    play = Play.game(-1);
    play.master.getItem(0x04);
    // (flag - 1) / 4 maps flag values 1 to 4 to place 0, 5 to 8 to place 1, and 9 to 12 to place
    // 2.
    int n = (play.flag(262) - 1) / 4; // which of the three places the game chose
    int[][] places = {{0, 36, 18}, {2, 16, 18}, {4, 9, 36}}; // floor, cell for stage digit 0
    play.climbTo(places[n][0]);
    play.warp(places[n][0], places[n][1], places[n][2]);
    play.press(KeyEvent.VK_4);
    // Digging runs as an event, so settle waits for it to end before the treasure 0x16 is counted.
    play.settle(300);
    assertEquals(1, play.items(0x16));
    assertEquals(0, play.flag(262));
  }

  @Test
  void ladderOnItsPointRaisesAStair() {
    play = Play.game(-1);
    play.climbTo(6);
    play.master.getItem(0x09);
    play.warp(6, 10, 11);
    // From (10,11), one cell up puts the party on the ladder's point at (10,10) of floor 6.
    play.walk(KeyEvent.VK_UP, 1);
    play.press(KeyEvent.VK_9);
    assertEquals(1, play.flag(256));
    play.step(); // the stair under the party starts on the next frame
    play.settle(300);
    // The raised stair leads up, and the party keeps x 10 on floor 7.
    assertEquals(7, play.floor());
    assertEquals(10, play.state().getPartyCellX());
  }

  @Test
  void arrowBreaksTheTargetItFliesInto() {
    play = Play.game(-1);
    play.master.getItem(0x0a);
    // Facing right from (20,19), the arrow flies along row 19. Breaking the target sets flag 116
    // (16 + 100) and turns layer 1 of (30,19) into chip 38.
    play.warp(0, 20, 19);
    play.face(KeyEvent.VK_RIGHT);
    play.press(KeyEvent.VK_0);
    play.settle(100);
    assertEquals(1, play.flag(16 + 100));
    assertEquals(38, play.chip(30, 19, 1));
    assertEquals(0, play.items(0x0a));
  }

  @Test
  void pendantWarpsToAWalkedCellClickedOnTheMinimap() {
    play = Play.game(-1);
    play.master.getItem(0x0f);
    play.walk(KeyEvent.VK_DOWN, 4); // walks (1,3) .. (1,6)
    play.walk(KeyEvent.VK_RIGHT, 5);
    // Component 1 of the minimap's content pane is the map panel. Each cell is 8 pixels square, so
    // cell (1,4) is clicked at its centre, (1*8+4, 4*8+4) = (12,36).
    JPanel map = (JPanel) ((MiniMap) Play.window("MiniMap")).getContentPane().getComponent(1);
    map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, 1 * 8 + 4, 4 * 8 + 4, 1, false));
    play.settle(300);
    assertEquals(1, play.state().getPartyCellX());
    assertEquals(4, play.state().getPartyCellY());

    play.climbTo(8); // floor 8 of stage digit 1, shown upside down on the minimap
    play.walk(KeyEvent.VK_DOWN, 3); // walks (5,3) .. (5,5)
    play.walk(KeyEvent.VK_RIGHT, 2);
    // On the flipped map, cell (5,4) is clicked at ((36-5)*8+4, (36-4)*8+4) = (252,260).
    map.dispatchEvent(new MouseEvent(map, MouseEvent.MOUSE_PRESSED, 0, 0, (36 - 5) * 8 + 4, (36 - 4) * 8 + 4, 1, false));
    play.settle(300);
    assertEquals(5, play.state().getPartyCellX());
    assertEquals(4, play.state().getPartyCellY());
  }

  @Test
  void timeAndTreasureItemsMoveTheClock() {
    play = Play.game(-1);
    long time = play.state().getTime();
    play.master.getItem(0x10);
    // Item 0x10 adds 20000 to the clock, and item 0x15 then sets the clock to 0.
    assertEquals(time + 20000, play.state().getTime());
    play.master.getItem(0x15);
    assertEquals(0, play.state().getTime());
    assertEquals(100 + 20000, play.master.getScore());
  }

  @Test
  void seeThroughRemoverAndRoadItemClearTheirCells() {
    play = Play.game(8); // stage digit 2: road and kairo on floor 11
    // Chip 50 at (9,17) is the see-through block. Stepping down from (20,23) removes it and leaves
    // floor chip 2.
    assertEquals(50, play.chip(9, 17, 0));
    play.warp(0, 20, 23);
    play.walk(KeyEvent.VK_DOWN, 1);
    assertEquals(2, play.chip(9, 17, 0), "the see-through block is gone");
    play.climbTo(10);
    play.warp(10, 5, 7);
    play.walk(KeyEvent.VK_DOWN, 1); // item 0x07
    // Flag 261 marks item 0x07 taken. The object map is indexed with Play.object's +1 shift, so
    // [31][10] is cell (30,9) and [11][35] is cell (10,34) of floor 11.
    assertEquals(1, play.flag(261));
    SaveData s = play.state();
    assertEquals(0, s.getObjectMap()[11][31][10], "road cell");
    assertEquals(41, s.getMapData()[11][30][9][0]);
    assertEquals(0, s.getObjectMap()[11][11][35], "kairo cell");
  }

  @Test
  void useOutOfPlaceBeepsAndKeepsTheItem() {
    play = Play.game(-1);
    for (int item : new int[] {0x02, 0x03, 0x09}) play.master.getItem(item);
    play.warp(0, 20, 20);
    // At (20,20) nothing fits the bomb, rope or ladder, and the arrow is not held. Each press must
    // therefore leave its item and start no event.
    for (int key : new int[] {KeyEvent.VK_2, KeyEvent.VK_3, KeyEvent.VK_9, KeyEvent.VK_0}) play.press(key);
    assertEquals(1, play.items(0x02));
    assertEquals(1, play.items(0x03));
    assertEquals(1, play.items(0x09));
    assertTrue(!play.master.isEvent());
  }
}
