/*
 * Inserts script text into page output written through WebLogic's chunked output before the
 * original write or print runs. Each method passes its data to insertScript. When the returned
 * count is positive, it swaps in the returned content so the original body writes the changed
 * data. Errors are logged at FINEST and the output is written unchanged.
 */
package weblogic.servlet.internal;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.MatchType;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

@Weave(type = MatchType.ExactClass)
public class ChunkOutputWrapper {

  public void write(byte[] content, int offset, int length) throws IOException {

    try {
        Tuple<byte[], Integer> result =  OneApm.insertScript(offset,length,content);
        if (result.getRight() > 0) {
            content = result.getLeft();
            // The count is what was added, so the written length grows with it: for a length of
            // 100 and a count of 40, 140 units are written from offset.
            length = length + result.getRight();
        }
    } catch (Throwable e) {
        OneApm.getAgent().getLogger().log(Level.FINEST, "WebLogic10.1 insertjs error " + e);
    }
    Weaver.callOriginal();
  }

  public void print(String s) throws IOException {
    try {
        // Null strings and strings of six characters or fewer skip insertion.
        if (s != null && s.length() > 6){
            Tuple<String, Integer> result =  OneApm.insertScript(0,s.length(), s);
            if (result.getRight() > 0) {
                s = result.getLeft();
            }
        }
    } catch (Throwable e) {
        OneApm.getAgent().getLogger().log(Level.FINEST, "WebLogic10.1 insertjs error " + e);
    }
    Weaver.callOriginal();
  }

  public void write(char[] content, int offset, int length)
          throws IOException {
    try {
        Tuple<char[], Integer> result =  OneApm.insertScript(offset,length,content);
        if (result.getRight() > 0) {
            content = result.getLeft();
            length = length + result.getRight();
        }
    } catch (Throwable e) {
        OneApm.getAgent().getLogger().log(Level.FINEST, "WebLogic10.1 insertjs error " + e);
    }
    Weaver.callOriginal();
  }


  public void write(char[] content) throws IOException {
    try {
        Tuple<char[], Integer> result =  OneApm.insertScript(0, content.length, content);
        if (result.getRight() > 0) {
            content = result.getLeft();
        }
    } catch (Throwable e) {
        OneApm.getAgent().getLogger().log(Level.FINEST, "WebLogic10.1 insertjs error " + e);
    }
    Weaver.callOriginal();
  }

}
