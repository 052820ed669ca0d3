package svc.common.largecrl.io;

import java.io.ByteArrayInputStream;

/**
 * An input stream over bytes held in memory.
 */
public class MemoryInputStream extends ByteArrayInputStream {

    public MemoryInputStream(byte[] data) {
        super(data);
    }
}
