/*
 * Drives ScoreFrame against a ScoreStub process. send fills the frame's password field and its one
 * other text field (the name), clicks send_score, records whether the password field stays
 * enabled, and reads the message label from the NORTH panel. The test then checks both the message
 * and the line the stub printed for each request.
 */
package maze2.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.util.HashSet;
import java.util.Set;

import javax.swing.JLabel;
import javax.swing.JPasswordField;
import javax.swing.JTextField;

import maze2.Play;
import maze2.ScoreStub;

import org.junit.jupiter.api.Test;

/** ScoreFrame sends what the player enters to the score server stand-in and shows its answer. */
class ScoreFrameTest {
  private String url;
  private boolean passwordOpen;

  /** Enters a name and password in a new frame for the score, presses 送信 and returns the message. */
  private String send(String name, String password, int score) {
    ScoreFrame frame = new ScoreFrame(new EndingEvent(null, null), url, score, 2210);
    JTextField uid = null;
    // JPasswordField is a JTextField, so it must be tested first or it would be taken as the name
    // field.
    for (Component c : Play.components(frame)) {
      if (c instanceof JPasswordField) ((JPasswordField) c).setText(password);
      else if (c instanceof JTextField) uid = (JTextField) c;
    }
    uid.setText(name);
    Play.click(frame, "send_score");
    passwordOpen = Play.find(frame, JPasswordField.class, 0).isEnabled();
    Container north = (Container) ((BorderLayout) frame.getContentPane().getLayout())
        .getLayoutComponent(BorderLayout.NORTH); // the message panel
    String message = ((JLabel) north.getComponent(0)).getText();
    frame.dispose();
    return message;
  }

  @Test
  void showsTheRankOrTheErrorTheServerAnswersAndRefusesBadNames() throws Exception {
    String before;
    Set<String> errors = new HashSet<>();
    try (ScoreStub stub = new ScoreStub()) {
      url = stub.url();
      assertTrue(send("alice", "pw", 300).contains("1"));
      assertTrue(send("bob", "", 200).contains("2"));
      assertEquals("arg=bob\t\t200\t2210 -> 2", stub.line(2));
      errors.add(send("bob", "", 100)); // below bob's record
      // 100 is not above bob's record of 200, so the stub answers 0.
      assertEquals("arg=bob\t\t100\t2210 -> 0", stub.line(3));
      errors.add(send("alice", "", 400)); // alice is taken
      errors.add(send("alice", "xx", 400)); // the wrong password
      assertTrue(passwordOpen, "the password can be corrected");
      // alice has password pw: an empty password answers -5, a wrong one -4.
      assertEquals(" -> -5", stub.line(4).substring(stub.line(4).length() - 6));
      assertEquals(" -> -4", stub.line(5).substring(stub.line(5).length() - 6));
      before = send("", "", 500);
      String quote = send("a\"b", "", 500);
      String spaces = send("   ", "", 500);
      assertNotEquals(before, quote);
      assertNotEquals(quote, spaces);
      // The start line plus five requests; the three refused names added none.
      assertEquals(6, stub.lines.size(), "refused names are not sent");
    }
    // The stub process was destroyed when the try block closed, so this send fails to reach it.
    errors.add(send("carol", "", 500)); // the server is gone
    assertEquals(4, errors.size(), "each error shows its own message");
  }
}
