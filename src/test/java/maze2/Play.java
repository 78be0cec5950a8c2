package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.image.BufferedImage;
import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.FileHandler;
import java.util.logging.SimpleFormatter;

import javax.swing.JButton;

/**
 * The game's parts joined as Maze2.main joins them, with the loop thread's work done by the test:
 * each step runs the game once and paints it once, as one pass of MJApplet.run does.
 */
public final class Play {
  public final GameMaster master = new GameMaster();
  public final GameApplet applet = new GameApplet(master);
  public final GameFrame frame = new GameFrame(Maze2.GAME_TITLE, applet);
  /**
   * Off-screen target for each step's paint, the size of the game area, 544 x 448.
   */
  private final Graphics g = new BufferedImage(544, 448, BufferedImage.TYPE_INT_RGB).getGraphics();

  public Play() {
    this(false);
  }

  /** @param special true to begin behind the special-mode key check, as if it had passed */
  public Play(boolean special) {
    try {
      new File("log/").mkdir();
      // The handler appends, so every run adds to one log. Each Play adds another handler to the
      // shared LOGGER.
      FileHandler handler = new FileHandler("log/log.dat", true);
      handler.setFormatter(new SimpleFormatter());
      GameVariables.LOGGER.addHandler(handler);
    } catch (Exception e) {
      throw new IllegalStateException(e);
    }
    master.setApplet(applet);
    applet.setFrame(frame);
    applet.readOptionFile();
    frame.setup();
    frame.setSize(554, 532);
    applet.init();
    frame.setVisible(true);
    // what the loop thread does before its first pass
    master.initBeforeLoop();
    if (special) {
      master.getEvent().setEventFlg(1, 1);
    }
  }

  /**
   * A new game begun from the title: beginner mode for a negative seed, else normal mode with the
   * game's RANDOM seeded so that the stage digits it draws are known.
   */
  public static Play game(long seed) {
    Play play = new Play();
    // Seeding just before newGame ties its draws to the seed. A negative seed leaves RANDOM as it
    // is.
    if (seed >= 0) GameVariables.RANDOM.setSeed(seed);
    play.newGame(seed >= 0 ? 1 : 0);
    return play;
  }

  /** Removes the saves and options the game keeps in its working folder. */
  public static void clean() {
    File[] files = new File("data").listFiles();
    if (files != null) {
      // A folder inside data is removed only if it is empty. listFiles gives null when data is
      // missing.
      for (File f : files) f.delete();
    }
  }

  /** Disposes every window the game opened. */
  public void close() {
    // Disposes the frames of every Play in the JVM, not only this one's.
    for (Frame f : Frame.getFrames()) f.dispose();
  }

  /** Every component inside a container, depth first. */
  public static List<Component> components(Container c) {
    List<Component> list = new ArrayList<>();
    for (Component child : c.getComponents()) {
      list.add(child);
      if (child instanceof Container) list.addAll(components((Container) child));
    }
    return list;
  }

  /** The index-th component of a type inside a container, depth first. */
  public static <T> T find(Container c, Class<T> type, int index) {
    for (Component child : components(c)) {
      // With the post-decrement, the test passes on the index-th match, counting from 0. The
      // method gives null if there are fewer matches.
      if (type.isInstance(child) && index-- == 0) return type.cast(child);
    }
    return null;
  }

  /** Clicks the buttons of a container that have the given action command. */
  public static void click(Container c, String actionCommand) {
    for (Component child : components(c)) {
      // Every matching button is clicked, not only the first.
      if (child instanceof JButton && actionCommand.equals(((JButton) child).getActionCommand())) ((JButton) child).doClick();
    }
  }

  /** The visible window of a class, by its simple name. */
  public static Frame window(String className) {
    for (Frame f : Frame.getFrames()) {
      // Hidden windows are skipped, so a closed window of the class is not returned.
      if (f.isVisible() && f.getClass().getSimpleName().equals(className)) return f;
    }
    return null;
  }

  public void step() {
    master.run();
    master.paint(g);
  }

  public void steps(int n) {
    for (int i = 0; i < n; i++) step();
  }

  /** Steps until the running event stack is empty (at most n frames). */
  public void settle(int n) {
    for (int i = 0; i < n && master.isEvent(); i++) step();
    // Fails the test if the events outlast n frames.
    assertTrue(!master.isEvent(), "an event is still running");
  }

  public void press(int keyCode) {
    press(keyCode, 0);
  }

  /** Presses a key with modifiers (such as KeyEvent.CTRL_DOWN_MASK) on the game area. */
  public void press(int keyCode, int modifiers) {
    KeyEvent e = new KeyEvent(applet, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), modifiers, keyCode,
        KeyEvent.CHAR_UNDEFINED);
    // Listeners are called directly on the test thread, not through the event queue, so their work
    // is done before press returns.
    for (KeyListener l : applet.getKeyListeners()) l.keyPressed(e);
  }

  public void release(int keyCode) {
    KeyEvent e = new KeyEvent(applet, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, keyCode,
        KeyEvent.CHAR_UNDEFINED);
    for (KeyListener l : applet.getKeyListeners()) l.keyReleased(e);
  }

  /** Presses the decide key (Z) and lets the game run a few frames. */
  public void decide() {
    press(KeyEvent.VK_Z);
    // Twenty frames give the game time to act on the key.
    steps(20);
  }

  /** Presses decide until the visible window of a class opens (at most n times); returns it or null. */
  public Frame decideUntil(String className, int n) {
    Frame window = null;
    for (int i = 0; i < n && window == null; i++) {
      decide();
      window = window(className);
    }
    return window;
  }

  /** Presses decide until the running events are over, as a player reading through talk does. */
  public void talkThrough() {
    // At most 100 decides, and then settle fails the test if the talk is still running.
    for (int i = 0; i < 100 && master.isEvent(); i++) decide();
    settle(200);
  }

  /** Holds a direction key until the party has walked the given cells, then lets go of it. */
  public void walk(int keyCode, int cells) {
    SaveData s = state();
    int x = s.getPartyCellX();
    int y = s.getPartyCellY();
    press(keyCode);
    // At most 40 frames per cell. The loop ends once the Manhattan distance reaches cells, so a
    // wall ends it only through the cap.
    for (int i = 0; i < 40 * cells; i++) {
      step();
      s = state();
      if (Math.abs(s.getPartyCellX() - x) + Math.abs(s.getPartyCellY() - y) >= cells) break;
    }
    release(keyCode);
    steps(12);
  }

  /** Turns the party to face a direction by pressing its key against what stands there. */
  public void face(int keyCode) {
    press(keyCode);
    step();
    release(keyCode);
    steps(12);
  }

  /** Begins a new game in the given mode (0 beginner, 1 normal, 2 special) from the title. */
  public void newGame(int mode) {
    decide(); // skips the opening text
    decide(); // 最初から始める
    // Beginner (0) gives -1, one press up. Normal (1) needs none. Special (2) needs one press
    // down.
    int move = mode - 1; // the cursor starts on 通常モード
    for (; move < 0; move++) face(KeyEvent.VK_UP);
    for (; move > 0; move--) face(KeyEvent.VK_DOWN);
    decide();
    talkThrough(); // the opening talk
  }

  /** Stands below a cell of the current floor, faces it and presses decide. */
  public void talkTo(int x, int y) {
    // Warps to the cell below, so y + 1 must be a cell the party can stand on.
    warp(floor(), x, y + 1);
    face(KeyEvent.VK_UP);
    decide();
  }

  /** Moves the party to a cell of a floor through the game's cell-change event (the pendant's). */
  public void warp(int floor, int x, int y) {
    // Packs x into bits 16..23, y into 8..15 and the floor into 0..7, so each must be below 256.
    // For example, warp(15,6,5) sends 0x4206050f.
    master.getEvent().setEvent(0x42000000 + (x << 16) + (y << 8) + floor);
    settle(300);
  }

  /** Climbs the stairs, up at (3,2) on even floors and (5,2) on odd ones, to the given floor. */
  public void climbTo(int target) {
    while (floor() < target) {
      // Warps one cell below the up stair and steps onto it. It never goes down, so a lower target
      // does nothing.
      warp(floor(), floor() % 2 == 0 ? 3 : 5, 3);
      walk(KeyEvent.VK_UP, 1);
      settle(300);
    }
  }

  /** Every floor of the game is loaded: each has its stairs, up at (3,2) or (5,2). */
  public void assertEveryFloorLoaded() {
    int[][][][] chips = state().getMapData();
    for (int f = 0; f < 16; f++) {
      int x = f % 2 == 0 ? 3 : 5;
      if (f < 15) assertEquals(3, chips[f][x][2][0], "up stair of floor " + f);
      // The down stair is at 8 - x, under the floor below's up stair. Floor 1 has its up stair at
      // (5,2) and its down stair at (3,2).
      if (f > 0) assertEquals(4, chips[f][8 - x][2][0], "down stair of floor " + f);
    }
  }

  /** A snapshot of the running game, as a save would hold it. */
  public SaveData state() {
    return master.getSaveData(0);
  }

  public int floor() {
    return state().getFloor();
  }

  public int object(int x, int y) {
    SaveData s = state();
    // The object map is offset by one, so cell (x,y) is at [x + 1][y + 1].
    return s.getObjectMap()[s.getFloor()][x + 1][y + 1];
  }

  public int chip(int x, int y, int layer) {
    SaveData s = state();
    return s.getMapData()[s.getFloor()][x][y][layer];
  }

  public int items(int no) {
    // Items are numbered from 1. -1 means never held and 0 means used up.
    return state().getItemNum()[no - 1];
  }

  public int flag(int no) {
    return master.getEvent().getEventFlg(no);
  }
}
