/*
 * Hooks both write overloads of the output writer so an agent can splice a script into outgoing
 * content before the original write runs. Each overload asks the agent for a new buffer and a
 * count of added characters, swaps them in only when that count is positive, and then calls
 * Weaver.callOriginal.
 */
package org.mortbay.jetty;

import com.blueware.api.agent.OneApm;
import com.blueware.api.agent.weaver.Weave;
import com.blueware.api.agent.weaver.Weaver;
import com.blueware.monitor.bridge.Tuple;

import java.io.IOException;
import java.util.logging.Level;

@Weave
public abstract class AbstractGenerator {

    @Weave
    public static class OutputWriter{
    	
    	@SuppressWarnings("unused")
        public void write(String s, int offset, int length) throws IOException {

            try{

                Tuple<String, Integer> scriptTuple = OneApm.insertScript(offset, length, s);

                // A positive count means text was added: offset 0, length 100 and a count of 40
                // give length 140 over the returned string; zero or less keeps s and length as
                // passed.
                if(scriptTuple.getRight() > 0){
                    s = scriptTuple.getLeft();
                    length += scriptTuple.getRight();
                }

            }catch (Throwable e) {
                // Any Throwable is only logged at FINE, so the write still goes ahead.
                OneApm.getAgent().getLogger().log(Level.FINE, "jetty browser insert error {0} ", e);
            }
            Weaver.callOriginal();
        }
    	
    	@SuppressWarnings("unused")
        public void write(char[] chars, int offset, int length) throws IOException {

            try{

                Tuple<char[], Integer> scriptTuple = OneApm.insertScript(offset, length, chars);

                if(scriptTuple.getRight() > 0){
                    chars = scriptTuple.getLeft();
                    length += scriptTuple.getRight();
                }

            }catch (Throwable e) {
                OneApm.getAgent().getLogger().log(Level.FINE, "jetty browser insert error {0} ", e);
            }
            Weaver.callOriginal();
        }
    }



}
