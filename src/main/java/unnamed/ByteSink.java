/*
 * Declares a destination that accepts byte arrays, with open and close operations.
 */
package unnamed;

/**
 * 字节数据输出接口。
 */
public interface ByteSink {

    void write(byte[] data);

    void open();

    void close();
}
