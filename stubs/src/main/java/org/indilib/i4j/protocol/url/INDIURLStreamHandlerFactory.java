// Stand-in for INDI for Java's URL handler factory: the content of indi://host:port is a TCP socket.
package org.indilib.i4j.protocol.url;

import java.io.IOException;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

public class INDIURLStreamHandlerFactory extends URLStreamHandler implements URLStreamHandlerFactory {

    public static void init() {
        URL.setURLStreamHandlerFactory(new INDIURLStreamHandlerFactory());
    }

    @Override
    public URLStreamHandler createURLStreamHandler(String protocol) {
        return "indi".equals(protocol) ? this : null;
    }

    @Override
    protected URLConnection openConnection(URL url) {
        return new URLConnection(url) {

            @Override
            public void connect() {
            }

            @Override
            public Object getContent() throws IOException {
                return new Socket(url.getHost(), url.getPort());
            }
        };
    }
}
