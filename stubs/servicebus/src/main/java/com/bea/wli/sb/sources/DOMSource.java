/* Stand-in for Oracle Service Bus's DOM source: content held as a DOM node, readable any number of times. */
package com.bea.wli.sb.sources;

import java.io.StringWriter;

import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Node;

public class DOMSource implements Source {
    private final Node node;

    public DOMSource(Node node) {
        this.node = node;
    }

    public Node getNode() {
        return node;
    }

    /** The node as XML text, without a declaration. */
    @Override
    public String toString() {
        try {
            Transformer transformer = TransformerFactory.newInstance().newTransformer();
            transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION, "yes");
            StringWriter out = new StringWriter();
            transformer.transform(new javax.xml.transform.dom.DOMSource(node), new StreamResult(out));
            return out.toString();
        } catch (TransformerException e) {
            throw new IllegalStateException(e);
        }
    }
}
