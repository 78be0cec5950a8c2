package maze2;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.net.ServerSocket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** The score server stand-in of stubs/, started as the README starts it, and the lines it prints. */
public final class ScoreStub implements AutoCloseable {
  public final int port;
  public final List<String> lines = new CopyOnWriteArrayList<>();
  private final Process process;

  public ScoreStub() throws Exception {
    try (ServerSocket free = new ServerSocket(0)) {
      port = free.getLocalPort();
    }
    File stub = new File(System.getProperty("basedir", "../.."), "stubs/ScoreServer.java");
    process = new ProcessBuilder("java", stub.getPath(), "" + port).redirectErrorStream(true).start();
    BufferedReader out = new BufferedReader(new InputStreamReader(process.getInputStream(), "UTF-8"));
    Thread reader = new Thread(() -> {
      try {
        for (String line; (line = out.readLine()) != null;) lines.add(line);
      } catch (Exception e) {
        // the process ended
      }
    });
    reader.setDaemon(true);
    reader.start();
    // Waits up to 300 × 100 ms = 30 s for the first line.
    for (int i = 0; i < 300 && lines.isEmpty(); i++) Thread.sleep(100);
    if (lines.isEmpty() || !lines.get(0).startsWith("score server on")) {
      throw new IllegalStateException("score server did not start: " + lines);
    }
  }

  /** The line the stand-in printed i-th, waited for, as it may arrive after the answer to the client. */
  public String line(int i) throws InterruptedException {
    // Waits up to 100 × 50 ms = 5 s; if the line is still missing, get throws
    // IndexOutOfBoundsException.
    for (int t = 0; t < 100 && lines.size() <= i; t++) Thread.sleep(50);
    return lines.get(i);
  }

  public String url() {
    return "http://localhost:" + port + "/";
  }

  @Override
  public void close() throws Exception {
    process.destroy();
    // Waiting for the process means it has ended before close returns.
    process.waitFor();
  }
}
