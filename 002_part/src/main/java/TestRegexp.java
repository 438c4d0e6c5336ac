/*
 * Loads every line of regexp_test.txt, then sends each one as the message text of a single request
 * through a text service processor and prints the input beside the text of the first reply
 * message.
 */
import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.util.LinkedList;
import java.util.List;

import ru.galrania.smpp.MessageData;
import ru.galrania.smpp.RequestProcessingException;
import ru.galrania.smpp.textservice.TextServiceProcessor;

public class TestRegexp {
  public static void main(String[] args) {
    List reqs = new LinkedList();
    BufferedReader br = null;
    try {
      br = new BufferedReader(new FileReader("regexp_test.txt"));
      String line;
      while ((line = br.readLine()) != null)
        reqs.add(line);
    } catch (IOException e) {
      System.out.println(e.toString());
      e.printStackTrace(System.err);
    } finally {
      // Closing in finally releases the file even when a read fails; lines read before the failure
      // are still processed.
      if (br != null) try { br.close();} catch (IOException e) {
        System.out.println(e.toString());
        e.printStackTrace(System.err);
      }
    }
    TextServiceProcessor textServiceProcessor = new TextServiceProcessor();
    textServiceProcessor.init("TextService", "processor.properties");
    // One request is reused, so the addresses stay fixed and only the message text changes on each
    // pass.
    MessageData request = new MessageData();
    request.setDestinationAddress("44401");
    request.setSourceAddress("+123456789000");
    for (int i = 0; i < reqs.size(); i++) {
      request.setMessageString((String)reqs.get(i));
      MessageData response;
      try {
        response = textServiceProcessor.process(request).getMessages()[0];
        System.out.println(request.getMessageString() + " | " + response.getMessageString());
      } catch (RequestProcessingException e) {
        System.out.println(e.toString());
        e.printStackTrace(System.err);
      }
    }
    // Exits with status 0 even if reading or processing failed.
    System.exit(0);
  }
}
