/*
 * Drives suspend, resume, time out, reset and option saving through the game's keys, menu commands
 * and dialogs. Play.clean empties the data folder before and after each test, so saves and options
 * written by one test are never read by another. Menu commands are sent to the applet as
 * ActionEvents with numeric commands. Dialogs are opened on the Swing event thread with
 * invokeLater, and the test polls Window.getWindows from its own thread until they show.
 */
package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.io.File;

import javax.swing.JComboBox;
import javax.swing.JDialog;
import javax.swing.JMenuItem;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** Suspend and resume, the time limit, and the options kept in data/option.dat. */
class SaveOptionTest {
  private Play play;

  @BeforeEach
  void clean() {
    Play.clean();
  }

  @AfterEach
  void close() {
    play.close();
    Play.clean(); // leaves no saves or changed options to the other tests
  }

  @Test
  void suspendedGameResumesOnItsFloorAndCellWithItsItemsAndTime() {
    play = new Play();
    play.newGame(0);
    play.climbTo(1);
    play.walk(KeyEvent.VK_DOWN, 3);
    play.master.getItem(0x01);
    // The folder is removed again after the failed save, so the real save below can write its
    // file.
    new File("data/save0.dat").mkdirs(); // slot No.1 cannot be written
    play.press(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK);
    play.steps(20);
    play.decide(); // セーブに失敗しました
    play.decide();
    assertFalse(play.master.isEvent(), "the failed save's window closes");
    assertEquals(2210, play.flag(3), "no reset after the failed save");
    new File("data/save0.dat").delete();

    // This state, taken before suspending, is compared field by field with the resumed game.
    SaveData saved = play.state();
    play.press(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK); // 中断
    assertTrue(play.master.isEvent(), "the save window");
    play.steps(20); // the window opens
    play.decide(); // slot No.1
    play.decide(); // セーブ完了: back to the title
    assertTrue(new File("data/save0.dat").exists());
    assertEquals(0, play.flag(3), "the game was reset to the title");

    play.decide(); // skips the opening text
    play.face(KeyEvent.VK_DOWN); // 途中から始める
    play.decide();
    // A bare press runs no frame, whereas decide would step 20 frames and move the clock.
    play.press(KeyEvent.VK_Z); // slot No.1: loaded at once, before the clock moves on
    SaveData resumed = play.state();
    assertEquals(1, resumed.getFloor());
    assertEquals(saved.getPartyCellX(), resumed.getPartyCellX());
    assertEquals(saved.getPartyCellY(), resumed.getPartyCellY());
    assertEquals(1, play.items(0x01));
    assertEquals(2210, play.flag(3));
    assertEquals(saved.getTime(), resumed.getTime());
    assertFalse(new File("data/save0.dat").exists(), "a loaded slot is removed");
  }

  @Test
  void suspendDuringAnEventDoesNothing() {
    play = new Play();
    play.decide();
    play.decide();
    play.decide(); // a new game: its opening talk runs
    // Ctrl+S is pressed while the opening talk is running; once the talk ends, no save window may
    // be left behind.
    play.press(KeyEvent.VK_S, KeyEvent.CTRL_DOWN_MASK);
    play.talkThrough();
    assertFalse(play.master.isEvent(), "no save window after the talk");
  }

  @Test
  void timeOutShowsGameOverAndReturnsToTheTitle() {
    play = new Play();
    play.newGame(0);
    // Each item 0x14 adds 100 s, and the next step notices the limit has passed.
    for (int i = 0; i < 180; i++) play.master.getItem(0x14); // 180 x 100 s: five hours
    play.step();
    assertTrue(play.master.isEvent(), "Time Out");
    // Decide pages through the game-over screens, and the cap of 1000 presses makes a stuck screen
    // fail below.
    for (int i = 0; i < 1000 && play.flag(3) != 0; i++) play.decide();
    assertEquals(0, play.flag(3));
    assertTrue(play.master.isEvent(), "the title");
  }

  @Test
  void resetReturnsToTheTitle() {
    play = new Play();
    play.newGame(0);
    // Command "5" resets at once, so flag 3 is 0 without running a single frame.
    play.applet.actionPerformed(new ActionEvent(play.applet, ActionEvent.ACTION_PERFORMED, "5"));
    assertEquals(0, play.flag(3));
    assertTrue(play.master.isEvent(), "the title");
  }

  @Test
  void optionsSavedOnQuitAreReadAtTheNextStart() throws Exception {
    play = new Play();
    // FPSモード tells in a dialog that it takes effect at the next start
    SwingUtilities.invokeLater(() -> play.applet.actionPerformed(
        new ActionEvent(play.applet, ActionEvent.ACTION_PERFORMED, "69")));
    // The notice is shown from the event thread, so it is found by polling and then disposed on
    // that thread.
    JDialog notice = dialog(null);
    SwingUtilities.invokeAndWait(notice::dispose);
    // Each of these ten commands changes an option that must still hold after the restart below.
    for (String command : new String[] {"51", "53", "56", "57", "55", "54", "58", "59", "61", "64"}) {
      play.applet.actionPerformed(new ActionEvent(play.applet, ActionEvent.ACTION_PERFORMED, command));
    }
    play.applet.setKey(4, 'A');
    // The sleep time is read after every change, so the value read back must equal whatever the
    // commands left.
    double sleep = play.applet.getSleepTime();
    play.applet.exit(); // what 終了 and closing the window do before the program ends
    play.close();

    // The new Play calls readOptionFile in its constructor, so the options below come from the
    // file written by exit.
    play = new Play();
    assertEquals(sleep, play.applet.getSleepTime(), 1e-9);
    assertTrue(play.applet.getShowFPS());
    assertFalse(play.applet.getPlaySound());
    assertFalse(play.applet.getPlayBGM());
    assertFalse(play.master.getShowFloor());
    assertFalse(play.master.getShowTimer());
    assertFalse(play.master.getShowItemList());
    assertFalse(play.master.getShowMiniMap());
    assertEquals(0, play.master.getWalkSpeedNumber());
    assertEquals(0, play.applet.getTalkSpeed());
    assertEquals('A', play.applet.getKey(4));
    // Item 12 of menu 1 is the FPS mode check item, which must start selected.
    JMenuItem fpsMode = play.frame.getJMenuBar().getMenu(1).getItem(12);
    assertEquals("FPSモード", fpsMode.getText());
    assertTrue(fpsMode.isSelected());
  }

  /** Waits for a visible dialog other than the one given. */
  private static JDialog dialog(Window other) throws InterruptedException {
    // Polls up to 100 times at 50 ms apart, about five seconds, and returns null if no matching
    // dialog shows.
    for (int i = 0; i < 100; i++) {
      for (Window w : Window.getWindows()) {
        if (w instanceof JDialog && w != other && w.isVisible()) return (JDialog) w;
      }
      Thread.sleep(50);
    }
    return null;
  }

  @Test
  void keySettingsRefuseOneKeyForTwoActions() throws Exception {
    play = new Play();
    // The dialog is built on the event thread, and the test finds it by polling.
    SwingUtilities.invokeLater(() -> new KeySetDialog(play.frame, play.applet));
    KeySetDialog keys = (KeySetDialog) dialog(null);
    assertNotNull(keys);
    // The selection index counts letters from 'A', so 'K' is index 10.
    JComboBox<?> down = Play.find(keys, JComboBox.class, 1);
    down.setSelectedIndex(play.applet.getKey(0) - 'A'); // the same key as up
    // OK is clicked through invokeLater so the test thread stays free to poll for the refusal
    // dialog.
    SwingUtilities.invokeLater(() -> Play.click(keys, "OK"));
    JDialog refusal = dialog(keys);
    assertNotNull(refusal, "the duplicate is refused");
    SwingUtilities.invokeAndWait(refusal::dispose);
    // The refused OK leaves key 1 at 'K'.
    assertEquals('K', play.applet.getKey(1));
    down.setSelectedIndex('M' - 'A');
    // With distinct keys the OK is accepted: key 1 becomes 'M' and the dialog hides.
    SwingUtilities.invokeAndWait(() -> Play.click(keys, "OK"));
    assertEquals('M', play.applet.getKey(1));
    assertFalse(keys.isVisible());
  }
}
