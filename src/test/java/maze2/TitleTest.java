/*
 * Starts a game, lets the opening text run to the title, then picks starting from the beginning in
 * normal mode and checks the mode flag and that the new game's event runs.
 */
package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class TitleTest {
  private Play play;

  @AfterEach
  void close() {
    play.close();
  }

  @Test
  void openingTextEndsOnTheTitlesChoice() {
    play = new Play();
    play.steps(700); // the opening text plays to the title by itself
    play.decide(); // 最初から始める
    play.decide(); // 通常モード
    // Flag 2 holds the chosen mode: SpecialTest shows 0 for 初心者モード and 2 for special mode.
    assertEquals(1, play.flag(2));
    assertTrue(play.master.isEvent(), "the opening talk of the new game");
  }
}
