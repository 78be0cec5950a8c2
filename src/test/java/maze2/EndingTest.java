package maze2;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.event.KeyEvent;

import javax.swing.JFrame;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

class EndingTest {
  private Play play;

  @AfterEach
  void close() {
    play.close();
  }

  @Test
  void goalTalkPlaysTheEndingRegistersTheScoreAndReturnsToTheTitle() throws Exception {
    try (ScoreStub stub = new ScoreStub()) {
      play = new Play();
      play.master.setScoreServer(stub.url());
      play.newGame(0);
      play.master.getItem(0x10);
      play.master.getItem(0x15);
      // 20100 is the sum of what items 0x10 and 0x15 give; ItemTest checks the same total as 100 +
      // 20000.
      assertEquals(20100, play.master.getScore());
      play.climbTo(15);
      // Floor 15 is the highest floor climbTo reaches, and (6,5) stands just below the goal at
      // (6,4), which the party faces once it turns up.
      play.warp(15, 6, 5);
      play.face(KeyEvent.VK_UP);
      JFrame frame = (JFrame) play.decideUntil("ScoreFrame", 200); // talk, white page, staff roll, score
      assertNotNull(frame, "the register question opened the score window");
      Play.find(frame, JTextField.class, 0).setText("player");
      Play.click(frame, "send_score");
      // The expected line holds the typed name, the score 20100 and 2210, which is the value flag
      // 3 holds in a beginner game.
      assertEquals("arg=player\t\t20100\t2210 -> 1", stub.line(1));
      Play.click(frame, "close");
      // The loop is capped at 2000 frames, so an ending that never resets fails the assertion
      // below instead of hanging.
      for (int i = 0; i < 2000 && play.flag(3) != 0; i++) play.step(); // The End, then the reset
      assertEquals(0, play.flag(3));
      assertTrue(play.master.isEvent(), "the title");
    }
  }
}
