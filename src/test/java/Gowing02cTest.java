/*
 * Tests the Gowing02c client by running it in a separate JVM and checking its exit code and
 * output. One test gives one argument and expects the usage line; the other starts the server from
 * source, waits for it to listen, then checks the analysis of a full session.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/**
 * Runs the client as its own java process, the way a user starts it.
 */
public class Gowing02cTest {
  private static final String JAVA =
      System.getProperty("java.home") + "/bin/java";

  /**
   * Starts the client with the given arguments and waits for it to end.
   */
  private static Process client(String... args) throws Exception {
    // Four fixed slots (java, -cp, classpath, main class) come before the copied arguments, so the
    // client must already be compiled into target/classes.
    String[] command = new String[args.length + 4];
    command[0] = JAVA;
    command[1] = "-cp";
    command[2] = "target/classes";
    command[3] = "Gowing02c";
    System.arraycopy(args, 0, command, 4, args.length);
    Process process = new ProcessBuilder(command).start();
    // The client's streams are read only after it ends; a run longer than 60 seconds fails the
    // test.
    assertTrue(process.waitFor(60, TimeUnit.SECONDS));
    return process;
  }

  private static String text(InputStream stream) throws Exception {
    return new String(stream.readAllBytes(), "US-ASCII");
  }

  @Test
  public void wrongArgumentCountPrintsUsage() throws Exception {
    Process process = client("127.0.0.1");
    assertEquals(255, process.exitValue());
    assertEquals("Usage: Gowing02c <ip address> <filename>",
        text(process.getErrorStream()).trim());
  }

  @Test
  public void sessionWithStandInServerPrintsAnalysisAndErrors()
      throws Exception {
    Process server = new ProcessBuilder(JAVA, "stubs/Gowing02s.java")
        .redirectErrorStream(true).start();
    try {
      // wait until the server listens
      BufferedReader lines = new BufferedReader(
          new InputStreamReader(server.getInputStream()));
      // Blocks until the server's first line; with stderr merged, a startup error shows in the
      // assertion message.
      String line = lines.readLine();
      assertTrue("server said: " + line,
          line != null && line.startsWith("Listening"));

      Process process = client("127.0.0.1", "scores.txt");
      String out = text(process.getInputStream());
      assertEquals(text(process.getErrorStream()), 0, process.exitValue());
      // Valid 70, 92 and 85 give a mean of 247/3 = 82.33 and a population deviation of
      // sqrt(252.67/3) = 9.18.
      assertTrue(out, out.contains(String.format("Course: COSC4653-01%n"
          + "total: 5%nvalid: 3%nmin: 70%nmax: 92%n"
          + "average: 82.33%ndev: 9.18%n"
          + "Errors reported:%n345678 105%n567890 -5%n")));
    } finally {
      // The server loops forever, so it is killed here even when an assertion fails.
      server.destroy();
    }
  }
}
