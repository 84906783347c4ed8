// Stand-in for the course score server that Gowing02c talks to. The real
// server is not part of this project; this one speaks the same protocol and
// computes its answers from what the client sends. Start it with
// "java stubs/Gowing02s.java" and stop it with Ctrl-C.
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Accept one client after another on the client's port and analyse the
 * scores each one sends.
 */
public class Gowing02s {
  // Same port as Gowing02c.PORT
  public static final int PORT = 8001;

  public static void main(String[] args) throws IOException {
    ServerSocket server = new ServerSocket(PORT);
    System.out.println("Listening on port " + PORT);
    while (true) {
      try (Socket socket = server.accept()) {
        serve(socket);
      } catch (IOException e) {
        // the client broke off; go on with the next one
        System.err.println("Client session failed: " + e);
      }
    }
  }

  /**
   * Runs one client session: course id, maximum score, the scores, then the
   * analysis and the list of invalid scores.
   */
  private static void serve(Socket socket) throws IOException {
    DataInputStream input = new DataInputStream(socket.getInputStream());
    DataOutputStream output = new DataOutputStream(socket.getOutputStream());

    // COURSEID: 4-letter subject, course number, section number
    output.write(ascii("COURSEID"));
    byte[] subject = new byte[4];
    input.readFully(subject);
    short number = input.readShort();
    short section = input.readShort();

    output.write(ascii("MAX SCORE"));
    short maxScore = input.readShort();

    // scores come until the sentinel record -1, -1
    output.write(ascii("BEGIN"));
    List<int[]> errors = new ArrayList<int[]>();
    List<Short> scores = new ArrayList<Short>();
    while (true) {
      int id = input.readInt();
      short score = input.readShort();
      if (id == -1 && score == -1) {
        break;
      }
      // a score is valid when 0 <= score <= maximum score
      if (score >= 0 && score <= maxScore) {
        scores.add(score);
      } else {
        errors.add(new int[] {id, score});
      }
    }
    // with no valid score, lowest, highest, average and deviation stay 0
    short lowest = scores.isEmpty() ? 0 : Collections.min(scores);
    short highest = scores.isEmpty() ? 0 : Collections.max(scores);
    double sum = 0;
    for (short score : scores) {
      sum += score;
    }
    double mean = scores.isEmpty() ? 0 : sum / scores.size();
    double squares = 0;
    for (short score : scores) {
      squares += (score - mean) * (score - mean);
    }
    // population deviation: divided by the number of valid scores
    float average = (float) mean;
    float deviation = scores.isEmpty() ? 0
        : (float) Math.sqrt(squares / scores.size());

    // analysis: client address and port, course name, counts, floats
    String course = String.format("%s%04d-%02d",
        new String(subject, "US-ASCII"), number, section);
    ByteBuffer buff = ByteBuffer.allocate(33);
    buff.put(socket.getInetAddress().getAddress(), 0, 4);
    buff.putShort((short) socket.getPort());
    buff.put(ascii(course), 0, 11);
    buff.putShort((short) (scores.size() + errors.size()));
    buff.putShort((short) scores.size());
    buff.putShort(lowest);
    buff.putShort(highest);
    // the client reads the floats in the platform's native byte order
    buff.order(ByteOrder.nativeOrder());
    buff.putFloat(average);
    buff.putFloat(deviation);
    output.write(buff.array());

    // client asks for the errors; answer with each invalid score, then -1, -1
    byte[] request = new byte[6];
    input.readFully(request);
    String msg = new String(request, "US-ASCII");
    if (!msg.equals("ERRORS")) {
      throw new IOException("Unknown message: " + msg);
    }
    errors.add(new int[] {-1, -1});
    buff = ByteBuffer.allocate(6 + 6 * errors.size());
    buff.put(ascii("ERRORS"));
    for (int[] error : errors) {
      buff.putInt(error[0]);
      buff.putShort((short) error[1]);
    }
    output.write(buff.array());
    output.flush();
  }

  /**
   * Converts a String into a byte array of ASCII characters.
   */
  private static byte[] ascii(String txt) throws IOException {
    return txt.getBytes("US-ASCII");
  }
}
