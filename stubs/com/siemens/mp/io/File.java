/*
 * Stand-in for the Siemens phone API class com.siemens.mp.io.File (not served anywhere): a small
 * working replacement over one folder of this machine that stands for the memory card, the folder
 * the program runs in (the user.dir property). Handles are shared by all instances, as on the
 * phone.
 */
package com.siemens.mp.io;

import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Hashtable;

public class File {
    private static final Hashtable handles = new Hashtable();
    private static int nextHandle = 1;

    private static java.io.File onCard(String name) {
        return new java.io.File(System.getProperty("user.dir"), name);
    }

    private static RandomAccessFile handle(int fd) throws IOException {
        RandomAccessFile f = (RandomAccessFile) handles.get(new Integer(fd));
        if (f == null)
            throw new IOException("Bad handle " + fd);
        return f;
    }

    /** Opens the file for reading and writing at position 0, creating it when missing. */
    public synchronized int open(String name) throws IOException {
        RandomAccessFile f = new RandomAccessFile(onCard(name), "rw");
        int fd = nextHandle++;
        handles.put(new Integer(fd), f);
        return fd;
    }

    /** Returns the count read, 0 at the end of the file. */
    public int read(int fd, byte[] buf, int off, int len) throws IOException {
        return Math.max(0, handle(fd).read(buf, off, len));
    }

    /** Returns the count written. */
    public int write(int fd, byte[] buf, int off, int len) throws IOException {
        handle(fd).write(buf, off, len);
        return len;
    }

    public int seek(int fd, int pos) throws IOException {
        handle(fd).seek(pos);
        return pos;
    }

    public int length(int fd) throws IOException {
        return (int) handle(fd).length();
    }

    public void close(int fd) throws IOException {
        handle(fd).close();
        handles.remove(new Integer(fd));
    }

    /** Returns 0 when the file is present, -1 when not. */
    public static int exists(String name) {
        return onCard(name).exists() ? 0 : -1;
    }

    public static int delete(String name) throws IOException {
        return onCard(name).delete() ? 1 : -1;
    }

    /** Returns 1 on success, -1 on failure. */
    public static int rename(String from, String to) throws IOException {
        return onCard(from).renameTo(onCard(to)) ? 1 : -1;
    }

    /** The card's free bytes, at most 64 MiB, so that the int sums callers make cannot overflow. */
    public static int spaceAvailable() throws IOException {
        return (int) Math.min(onCard(".").getUsableSpace(), 64L << 20);
    }
}
