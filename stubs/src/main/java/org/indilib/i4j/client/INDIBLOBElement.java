// Stand-in for INDI for Java's BLOB element: its value holds the decoded bytes.
package org.indilib.i4j.client;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Base64;

public class INDIBLOBElement extends INDIElement {

    INDIBLOBElement(INDIProperty<?> property, String name) {
        super(property, name, null, null);
    }

    @Override
    public INDIBLOBValue getValue() {
        return (INDIBLOBValue) super.getValue();
    }

    @Override
    Object parse(String text) {
        // Unlike the library's value, this one keeps no format, only the decoded bytes.
        return new INDIBLOBValue(Base64.getMimeDecoder().decode(text));
    }

    public static class INDIBLOBValue {

        private final byte[] data;

        INDIBLOBValue(byte[] data) {
            this.data = data;
        }

        public void saveBLOBData(File file) throws IOException {
            Files.write(file.toPath(), data);
        }

        public int getSize() {
            return data.length;
        }
    }
}
