// Stand-in for INDI for Java's exception for a refused value.
package org.indilib.i4j.client;

public class INDIValueException extends Exception {

    INDIValueException(String message) {
        super(message);
    }
}
