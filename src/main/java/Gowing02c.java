import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Random;
import java.util.Scanner;

/**
 * Connect to a server via a socket and process the messages.
 */
public class Gowing02c {
  // Hard-coded server port number
  public static final int PORT = 8001;

  // These values signal "no more scores" once all scores have been delivered.
  private static final int SENTINEL_STUDENTID = -1;
  private static final short SENTINEL_SCORE = -1;

  /**
   * args[0] is server IP address (in "dotted decimal notation")
   * args[1] is data file to use. The 'args' parameter in the method
   * declaration holds the server IP address and the data file name.
   */
  public static void main(String[] args) {
    Random rand = new Random();

    // Check command line parameters. Both the server address and the
    // name of the data file are required.
    if (args.length != 2) {
      System.err.println("Usage: Gowing02c <ip address> <filename>");
      System.exit(-1);
    }

    // Open files and socket stream.
    try {
      // Get the data file.
      // Make the Scanner break up the words on whitespace.
      Scanner file = new Scanner(new File(args[1]));
      file.useDelimiter("\\s+");

      // Get the socket connection and streams.
      Socket socket = new Socket(args[0], PORT);
      DataInputStream input = new DataInputStream(socket.getInputStream());
      DataOutputStream output = new DataOutputStream(socket
          .getOutputStream());

      // first incoming message is "COURSEID", verify it
      byte msgBytes[] = new byte[8]; // 8-byte empty array
      input.read(msgBytes);
      String msg = asciiToString(msgBytes);
      if (!msg.equals("COURSEID")) {
        System.err.println("Unknown message:\"" + msg + "\". Aborting.");
        System.exit(-1);
      }

      String courseid = file.next();
      short courseNumber = file.nextShort();
      short section = file.nextShort();
      // Send messages back to server.
      // Java strings are in Unicode, but we need plain ASCII.
      byte[] courseidbytes = stringToAscii(courseid);
      // The 8-byte reply is the first 4 bytes of the course id followed by two big-endian shorts.
      // A course id shorter than 4 characters throws IndexOutOfBoundsException; any characters
      // past the fourth are dropped.
      ByteBuffer buff = ByteBuffer.allocate(8);
      // no trailing 0 byte -- allocate() fills a byte array with zeros
      buff.put(courseidbytes, 0, 4);       // over writes the first bytes to be
                                           // courseid string
      buff.order(ByteOrder.BIG_ENDIAN);
      buff.putShort(courseNumber);
      buff.putShort(section);
      output.write(buff.array());

      // read the next message
      msgBytes = new byte[9]; // 9-byte empty array
      input.read(msgBytes);
      msg = asciiToString(msgBytes);
      if (!msg.equals("MAX SCORE")) {
        System.err.println("Unknown message:\"" + msg + "\". Aborting.");
        System.exit(-1);
      }
      // get max score from file
      short maxScore = file.nextShort();
      // send back max score
      buff = ByteBuffer.allocate(2);
      buff.order(ByteOrder.BIG_ENDIAN);
      buff.putShort(maxScore);
      output.write(buff.array());

      // read the next message
      msgBytes = new byte[5]; // 5-byte empty array
      input.read(msgBytes);
      msg = asciiToString(msgBytes);
      if (!msg.equals("BEGIN")) {
        System.err.println("Unknown message:\"" + msg + "\". Aborting.");
        System.exit(-1);
      }
      // send each student and score
      int studentid;
      short score;
      buff = ByteBuffer.allocate(6);
      buff.order(ByteOrder.BIG_ENDIAN);
      // Tokens after the max score are read in id/score pairs. An odd token left over makes
      // nextShort throw, which ends with exit code -2.
      while (file.hasNext()) {
        studentid = file.nextInt();
        score = file.nextShort();
        // Absolute puts leave the buffer position at 0, so the same 6-byte array is rewritten and
        // resent for each record.
        buff.putInt(0, studentid);
        buff.putShort(4, score);
        // write data to server
        output.write(buff.array());
        // nextInt(3) yields 0 to 2, so each record is followed by a pause of 1000 to 3000 ms.
        Thread.sleep((rand.nextInt(3) + 1) * 1000);
      }
      // The -1/-1 record always follows the scores, even when the file holds none.
      buff.putInt(0, SENTINEL_STUDENTID);
      buff.putShort(4, SENTINEL_SCORE);
      output.write(buff.array());

      // get response from server
      int ip = input.readInt();         //IP address
      // Masking reads the port as unsigned, e.g. 0x9C40 is -25536 as a short but 40000 after the
      // mask.
      int port = (input.readShort())&0xffff;  //port number

      // COURSEINFO message
      byte[] nameBytes = new byte[11];    // 11-byte empty array
      input.read(nameBytes,0,11);//server-info message
      String course = asciiToString(nameBytes);  // course name

      short count = input.readShort(); // total number of scores received
      short valid = input.readShort(); // total number of valid ones
      short lowest = input.readShort();
      short highest = input.readShort();

      // The float values are read in the platform's native byte order.
      byte[] avgBytes = new byte[4];
      float average = 0;
      byte[] devBytes = new byte[4];
      float deviation = 0;
      // read response
      input.read(avgBytes,0,4);
      input.read(devBytes,0,4);
      // Java groups bytes Big-Endian (Network byte order)
      // (x86/Windows is Intel Little-Endian).
      ByteBuffer chg;
      chg = ByteBuffer.wrap(avgBytes);
      // Only the two floats use the host's byte order; every other field here is big-endian.
      chg.order(ByteOrder.nativeOrder());
      average = chg.getFloat();
      chg = ByteBuffer.wrap(devBytes);
      chg.order(ByteOrder.nativeOrder());
      deviation = chg.getFloat();

      // print out servers results
      // Java does not have unsigned bytes so mask with 0xff
      String svrIP = String.format("%d.%d.%d.%d",
          (ip >> 24) & 0xff, (ip >> 16) & 0xff, (ip >> 8) & 0xff, ip & 0xff);
      System.out.printf("Data from server:%nIP: %s port %d%n", svrIP, port);
      System.out.printf("Course: %s%n", course);
      System.out.printf("total: %d%nvalid: %d%n", count, valid);
      System.out.printf("min: %d%nmax: %d%n", lowest, highest);
      System.out.printf("average: %.2f%ndev: %.2f%n", average, deviation);

      // Request the error list; the server answers with "ERRORS"
      output.write(stringToAscii("ERRORS"));
      // read the next message
      msgBytes = new byte[6]; // 6-byte empty array
      input.read(msgBytes,0,6);     // "ERRORS"
      msg = asciiToString(msgBytes);
      if (!msg.equals("ERRORS")) {
        System.err.println("Unknown message:\"" + msg + "\". Aborting.");
        System.exit(-1);
      }

      // error entries end with a student id of -1
      int id = input.readInt();
      short errScore = input.readShort();
      System.out.println("Errors reported:");
      // The score read with the -1 id is never printed.
      while (id != SENTINEL_STUDENTID) {
        System.out.printf("%d %d%n", id, errScore);
        id = input.readInt();
        errScore = input.readShort();
      }
      // Fini. Done!
      socket.close();
      file.close();

      // Report any exception and exit.
    } catch (Exception e) {
      // Any failure, such as a missing file, bad host, short stream or bad token, exits with -2;
      // bad usage exits with -1.
      System.err.println(e);
      System.exit(-2);
    }

  }

  /**
   * Converts a byte array of ASCII characters into a Java String. Use this
   * method for text read from a file or socket that may not be Unicode.
   * 
   * @param buffer
   *          an array of bytes (8-bit characters)
   * @return the String equivalent of the array of bytes
   */
  private static String asciiToString(byte[] buffer) {
    if (buffer == null || buffer.length == 0)
      return "";
    char[] cbuf = new char[buffer.length];
    for (int i = 0; i < buffer.length; i++) {
      cbuf[i] = (char) buffer[i];
    }
    return new String(cbuf);
  }

  /**
   * Converts a String into a byte array of ASCII characters. Java Strings and
   * characters are all in Unicode (16-bits per character).
   * 
   * @param txt
   *          the String to be converted
   * @return an array of ASCII (byte) characters
   */
  private static byte[] stringToAscii(String txt)
      throws UnsupportedEncodingException {
    // Characters outside ASCII are replaced by '?'.
    return txt.getBytes("US-ASCII");
  }

}
