/*
 * Static helpers used by the pipeline hooks to name agent transactions and traced methods under an
 * "ESB" prefix, and to rebuild a message body as a DOM tree. Names come from fixed patterns, and
 * getDOMSource parses text with a DocumentBuilder from getDocumentBuilderFactory, returning null
 * instead of throwing on the parse errors it catches.
 */
package com.bw.monitor.transform.esb;

import com.bea.wli.sb.sources.DOMSource;
import com.blueware.api.agent.OneApm;
import com.blueware.monitor.bridge.AgentBridge;
import com.blueware.monitor.bridge.TracedMethod;
import com.blueware.monitor.bridge.Transaction;
import com.blueware.monitor.bridge.TransactionNamePriority;

import java.io.IOException;
import java.io.StringReader;
import java.text.MessageFormat;
import java.util.logging.Level;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.FactoryConfigurationError;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ESBMetricUtil {
	private static final String ESB_PREFIX = "ESB";
    private static final String ALL = ESB_PREFIX + "/all";
    
    private static final String ESB_METRIC_NAME_0 = ESB_PREFIX + "/{0}";
    private static final String ESB_METRIC_NAME_1 = ESB_PREFIX + "/{0}/{1}";
    
    /**
     * A web transaction keeps its kind and is named by the router alone under the ESB category,
     * for example "Orders". Any other transaction is named "ESB/Orders" and then converted to a
     * web transaction. Both branches add the "ESB/all" rollup to the current traced method.
     */
    public static void nameTransaction(String routerName) {
        Transaction tx = AgentBridge.getAgent().getTransaction();
        if (tx.isWebTransaction()) {
        	tx.setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, ESB_PREFIX, new String[] { routerName });
        } else {
        	tx.setTransactionName(TransactionNamePriority.CUSTOM_HIGH, false, ESB_PREFIX, new String[] { ESB_PREFIX + "/" + routerName });
        	tx.convertToWebTransaction();  
        }
        tx.getTracedMethod().addRollupMetricName(new String[] { ALL });
    }
    
    public static void nameMetric(TracedMethod method, String routerName) {
    	// For router "Orders" this yields "ESB/Orders".
    	String metricName = MessageFormat.format(ESB_METRIC_NAME_0, new Object[] { routerName });
        method.setMetricName(new String[] { metricName });
    }
    
    /**
     * For MessageProcessor.processRequest this yields
     * "ESB/com.bea.wli.sb.pipeline.MessageProcessor/processRequest", which is logged at FINEST
     * before it replaces the traced method's metric name.
     */
    public static void nameMetric(TracedMethod method, String className, String methodName) {
    	String metricName = MessageFormat.format(ESB_METRIC_NAME_1, new Object[] { className, methodName });
    	OneApm.getAgent().getLogger().log(Level.FINEST, "ESBLOG ESBMetricUtil ESBMetricUtil ESBMetricUtil: {0}", new Object[] {metricName});
        method.setMetricName(new String[] { metricName });
    }
    
    /**
     * 解析xml
     * @param xml
     * @return 根元素的 DOMSource，解析失败时为 null
     */
	public static DOMSource getDOMSource(String xml) {
        try { 
            // 装载一个用于解析 XML 文档的工厂。这样我们的程序可以使用该工厂来得到解析器
			DocumentBuilderFactory dbf = getDocumentBuilderFactory();
			// 不加载外部实体和外部 DTD
			try {
				// setFeature throws ParserConfigurationException when the parser lacks a feature,
				// and the catch swallows it so parsing still goes on. A failure on the first
				// feature also skips the two after it, because all three share one try.
				dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
				dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
				dbf.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			} catch (ParserConfigurationException ignored) {
			}
			
			// 用于解析 XML 文档的 DocumentBuilder 的实例
			DocumentBuilder db = dbf.newDocumentBuilder();

			// 一个能够读取字符数据的抽象类。 
			StringReader read = new StringReader(xml);
			// 简单的封装类，用来对 SAX 中的 XML 输入进行封装。该类可用于让应用程序
			// 将 XML 输入封装在单个对象中，而不是分别使用一个 URL、一个字节流或者一个字符流。 
			InputSource source = new InputSource(read);		

			// 解析 Xml 文档，并返回一个 Document 对象，Xml 文档的文档元素可通过 Document 的 getDocumentElement 方法获得
			Document doc = db.parse(source);
			
			// 返回一个 DOMSource 将根元素包含在代表 XML 树的文档中
			// DOMSource 封装一个 XML 文档树
			return new DOMSource(doc.getDocumentElement()); 
        } catch (ParserConfigurationException e) {
        	// Parse and configuration failures are only logged at FINEST, and control then reaches
        	// the null return, which the request hook treats as non-XML and wraps as text.
        	OneApm.getAgent().getLogger().log(Level.FINEST, "parse body xml error: {0}", new Object[] {e.getLocalizedMessage()});
        } catch (SAXException e) {
        	OneApm.getAgent().getLogger().log(Level.FINEST, "parse body xml error: {0}", new Object[] {e.getLocalizedMessage()});
        } catch (IOException e) {
        	OneApm.getAgent().getLogger().log(Level.FINEST, "parse body xml error: {0}", new Object[] {e.getLocalizedMessage()});
        }
        return null;
    }
	
	private static DocumentBuilderFactory getDocumentBuilderFactory() throws ParserConfigurationException{
		DocumentBuilderFactory factory = null;
		// If the default lookup throws FactoryConfigurationError, factory is still null, so the
		// JDK's internal Xerces factory is created through this class's loader instead.
		try{
			factory=DocumentBuilderFactory.newInstance();
		}catch(javax.xml.parsers.FactoryConfigurationError e){
			if(factory == null || "org.apache.xerces.jaxp.DocumentBuilderFactoryImpl".equals(factory.getClass().getName())){
				factory=DocumentBuilderFactory.newInstance("com.sun.org.apache.xerces.internal.jaxp.DocumentBuilderFactoryImpl",ESBMetricUtil.class.getClassLoader());
			}
		}
		return factory;
	}

}
