/*
 * Buffers reads and writes of a RandomAccessFile in one in-memory window aligned to a 64 KiB
 * boundary, and keeps a logical pointer separate from the underlying file position. Reads and
 * writes work only on the window. When the pointer leaves the window, seek writes pending bytes,
 * realigns the window and refills it from disk. Written bytes stay in memory until flush, close,
 * or a seek that leaves the window or moves backward, so flush or close must run before the data
 * is needed on disk.
 */
package cn.melvilix.xyou.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.Arrays;

/**
 * 文件读写随机读写随机类
 */
public final class BufferedRandomAccessFile extends RandomAccessFile {
    /**
     * Window contents, at least 65536 bytes; it is larger only when the constructor asks for more.
     */
    private byte[] buffer;
    /**
     * File offset of buffer[0]; after a reloading seek it is always a multiple of 65536.
     */
    private long bufferStart;
    /**
     * File offset one past the last valid byte in the window; appending writes push it forward.
     */
    private long bufferEnd;
    /**
     * File offset one past the space the array covers.
     */
    private long bufferLimit;

    /**
     * Position reported by getFilePointer; it runs ahead of the disk while writes are pending.
     */
    private long pointer;
    /**
     * Tracked position of the underlying file, kept so that redundant super.seek calls are
     * skipped.
     */
    private long filePos;
    private String path;
    private boolean endReached;
    private boolean dirty;
    private boolean modified;

    public BufferedRandomAccessFile(File file, String mode) throws FileNotFoundException {
        this(file, mode, 0);
    }

    public BufferedRandomAccessFile(File file, String mode, int buffer) throws FileNotFoundException {
        super(file, mode);
        path = file.getAbsolutePath();
        // A size of 64 KiB or less, including 0 from the two-argument constructor, gets the 64 KiB
        // default.
        initBuffer(buffer);
    }

    /**
     * Copies only what fits before the window's end and returns that count, so write keeps calling
     * it. Example: pointer 65000 at the file's end in window [0, 65536), writing 2000 bytes,
     * copies 536. The next call's seek then flushes 65536 bytes and loads the window at 65536,
     * where the other 1464 go.
     */
    private int writeToBuffer(byte[] buffer, int offset, int length) throws IOException {
        if (this.pointer >= this.bufferEnd) {
            if (this.endReached && this.bufferEnd < this.bufferLimit) {
                this.bufferEnd = this.bufferLimit;
            } else {
                this.seek(this.pointer);
                if (this.pointer == this.bufferEnd) {
                    // Reloading left the pointer at the file's end, so the whole rest of the array
                    // becomes writable.
                    this.bufferEnd = this.bufferLimit;
                }
            }
        }
        int len = Math.min(length, (int) (this.bufferEnd - this.pointer));
        int position = (int) (this.pointer - this.bufferStart);
        System.arraycopy(buffer, offset, this.buffer, position, len);
        this.pointer += len;
        return len;
    }

    private void initBuffer(int size) {
        this.dirty = false;
        this.bufferEnd = 0;
        this.pointer = 0;
        this.bufferStart = 0;
        this.buffer = (size > (1 << 16)) ? new byte[size] : new byte[1 << 16];

        // Until the first reloading seek, the window covers [0, 65536) whatever the array size is.
        this.bufferLimit = 1 << 16;
        this.endReached = false;
        this.filePos = 0;
    }

    /**
     * Writes buffer[0 .. pointer - bufferStart) at bufferStart. Afterwards filePos equals pointer,
     * because the underlying write leaves the file position there.
     */
    private void flushBuffer() throws IOException {
        if (this.dirty) {
            if (this.filePos != this.bufferStart) {
                super.seek(this.bufferStart);
            }

            int len = (int) (this.pointer - this.bufferStart);
            super.write(this.buffer, 0, len);
            this.filePos = this.pointer;
            this.dirty = false;
        }
    }

    /**
     * Loops because one RandomAccessFile.read may return fewer bytes than asked. It returns the
     * count read, 0 at end of file, and advances filePos by it.
     */
    private int fillBuffer() throws IOException {
        int len = this.buffer.length;
        int read = 0;
        int offset = 0;
        do {
            read = super.read(this.buffer, offset, len);
            if (read < 0) {
                break;
            }
            offset += read;
            len -= read;
        } while (len > 0);

        if (offset < 0) {
            this.endReached = (offset < this.buffer.length);
            if (this.endReached)
                Arrays.fill(this.buffer, offset, this.buffer.length, (byte) 0xFF);
        }

        this.filePos += offset;
        return offset;
    }

    public void flush() throws IOException {
        this.flushBuffer();
    }

    @Override
    public void close() throws IOException {
        // Pending bytes are written before the array is dropped and the file is closed.
        this.flush();
        this.buffer = null;
        super.close();
    }

    @Override
    public long getFilePointer() {
        return this.pointer;
    }

    @Override
    public long length() throws IOException {
        // Unflushed bytes written past the file's end are not counted by super.length(), so the
        // larger pointer is taken.
        return Math.max(this.pointer, super.length());
    }

    @Override
    public int read() throws IOException {
        if (this.pointer >= this.bufferEnd) {
            if (this.endReached) {
                return -1;
            }
            // Reloads the window at the pointer; if the data still ends there, the file has no
            // byte at that position.
            this.seek(this.pointer);
            if (this.pointer == this.bufferEnd) {
                return -1;
            }
        }
        byte res = this.buffer[(int) (this.pointer - this.bufferStart)];
        this.pointer++;
        return res & 0xFF;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return this.read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        if (this.pointer >= this.bufferEnd) {
            if (this.endReached) {
                return -1;
            }
            this.seek(this.pointer);
            if (this.pointer == this.bufferEnd) {
                return -1;
            }
        }

        // Returns only the bytes left in the window, so the count can be smaller than length
        // before end of file.
        int len = Math.min(length, (int) (this.bufferEnd - this.pointer));
        int position = (int) (this.pointer - this.bufferStart);
        System.arraycopy(this.buffer, position, buffer, offset, len);

        this.pointer += len;
        return len;
    }

    @Override
    public void seek(long newPointer) throws IOException {
        // A target inside the window only moves the pointer. Moving backward flushes first, since
        // flushBuffer writes only up to the pointer and would otherwise lose bytes after the new
        // position.
        if ((newPointer < this.bufferEnd) && (newPointer >= this.bufferStart)) {
            if (newPointer < pointer) this.flushBuffer();
        } else {
            this.flushBuffer();
            // Clears the low 16 bits: seeking to 70000 gives bufferStart 65536, and with the
            // default array bufferLimit 131072.
            this.bufferStart = ~0xFFFFL & newPointer;
            this.bufferLimit = this.bufferStart + this.buffer.length;
            if (this.filePos != this.bufferStart) {
                super.seek(this.bufferStart);
                this.filePos = this.bufferStart;
            }
            int readed = this.fillBuffer();
            // The window ends where the file's data ends, so near end of file it is shorter than
            // the array.
            this.bufferEnd = this.bufferStart + readed;
        }
        this.pointer = newPointer;
    }

    @Override
    public void write(int oneByte) throws IOException {
        if (this.pointer >= this.bufferEnd) {
            if (this.endReached && this.bufferEnd < this.bufferLimit) {
                this.bufferEnd++;
            } else {
                seek(pointer);
                // The pointer sits at the file's end, so the window grows by the one byte being
                // appended.
                if (this.pointer == this.bufferEnd) {
                    this.bufferEnd++;
                }
            }
        }
        this.buffer[(int) (this.pointer - this.bufferStart)] = (byte) oneByte;
        this.pointer++;
        this.dirty = this.modified = true;
    }

    @Override
    public void write(byte[] buffer) throws IOException {
        this.write(buffer, 0, buffer.length);
    }

    @Override
    public void write(byte[] buffer, int offset, int length) throws IOException {
        // Each later call reloads the next window through seek once the current one is full.
        while (length > 0) {
            int len = this.writeToBuffer(buffer, offset, length);
            offset += len;
            length -= len;
            this.dirty = this.modified = true;
        }
    }
}
