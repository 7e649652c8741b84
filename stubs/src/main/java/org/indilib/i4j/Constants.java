// Stand-in for INDI for Java's Constants.
package org.indilib.i4j;

public class Constants {

    public enum SwitchStatus { ON, OFF }

    public enum BLOBEnables { ALSO }
}
