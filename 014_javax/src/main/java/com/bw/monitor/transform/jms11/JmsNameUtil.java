/*
 * Maps a destination's runtime class name to the broker label used as the first segment of JMS
 * transaction and metric names.
 */
package com.bw.monitor.transform.jms11;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.jms.Destination;

public class JmsNameUtil
{
  private static final String JMSNAME_ACTIVEMQ = "ActiveMQ";
  private static final String JMSNAME_WEBSPHEREMQ = "WebsphereMQ";
  private static final String JMSNAME_TONGLQ = "TongLQ";
  private static final String DEFAULT_JMSNAME = "JMS";

  /**
   * Matching is on the exact class name, so subclasses and unlisted implementations fall through;
   * the sets are checked in order and the first hit wins. A null destination or no match yields
   * the default label JMS.
   */
  public static String getJmsname(Destination destination)
  {
    if (destination != null)
    {
      String className = destination.getClass().getName();
      if (activeMQSet.contains(className))
      {
        return JMSNAME_ACTIVEMQ;
      }
      if (websphereMQSet.contains(className))
      {
        return JMSNAME_WEBSPHEREMQ;
      }
      if (tongLQSet.contains(className))
      {
        return JMSNAME_TONGLQ;
      }
    }
    return DEFAULT_JMSNAME;
  }

  /**
   * These static sets are built during class initialization, before getJmsname can run, even
   * though they are declared after it.
   */
  private static final Set<String> activeMQSet = new HashSet(Arrays.asList(new String[] {
      "org.apache.activemq.command.ActiveMQQueue", "org.apache.activemq.command.ActiveMQTopic",
      "org.apache.activemq.command.ActiveMQTempQueue", "org.apache.activemq.command.ActiveMQTempTopic",
      "org.apache.activemq.camel.CamelQueue", "org.apache.activemq.camel.CamelTopic" }));

  private static final Set<String> websphereMQSet = new HashSet(Arrays.asList(new String[] { "com.ibm.mq.jms.MQQueue",
      "com.ibm.mq.jms.MQTemporaryQueue", "com.ibm.mq.jms.MQTopic", "com.ibm.mq.jms.MQTemporaryTopic" }));

  private static final Set<String> tongLQSet = new HashSet(
      Arrays.asList(new String[] { "com.pelbevia.tmqi.Queue", "com.pelbevia.tmqi.BasicQueue",
          "com.pelbevia.tmqi.jmsclient.TemporaryQueueImpl", "com.pelbevia.tmqi.Topic",
          "com.pelbevia.tmqi.BasicTopic", "com.pelbevia.tmqi.jmsclient.TemporaryTopicImpl",
          "com.pelbevia.jms.ra.core.WTemporaryQueue", "com.pelbevia.jms.ra.core.AdminQueue",
          "com.pelbevia.jms.ra.core.WTemporaryTopic", "com.pelbevia.jms.ra.core.AdminTopic" }));
}
