// Stand-in for INDI for Java's element listener.
package org.indilib.i4j.client;

public interface INDIElementListener {

    void elementChanged(INDIElement element);
}
