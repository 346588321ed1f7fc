/*
 * Reads a resource laid out as a 4-byte header (flag word and entry count), an optional size or
 * offset table, an optional extra block and then the entry bytes, and hands out single entries.
 * The constructor opens the stream through GameScreen.openResource, and readHeader decodes the
 * header. readHeader then either copies the rest into data (inMemory) or keeps the stream open and
 * marked just after the header. getEntry copies an entry out of data or seeks to it with reset and
 * skip. In offset mode 0 there is no table, and entries are read one after another, each prefixed
 * by its size.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;

final class DataBlockReader
{
    /**
     * Stays open after readHeader only in streaming mode; it is set to null once the payload has
     * been copied into data.
     */
    DataInputStream input = null;
    /**
     * Modes 1 and 2 build entryCount + 1 offsets, so entry i spans offsets[i] up to offsets[i +
     * 1].
     */
    int entryCount;
    /**
     * 0 means sequential size-prefixed entries, 1 a table of sizes, 2 a table of absolute offsets;
     * parseFlags sets it.
     */
    int offsetMode;
    /**
     * Width in bytes, 2 or 4, of every table value and of each size prefix in mode 0.
     */
    int offsetSize;
    /**
     * Read cursor into data for mode 0 in-memory reads; readEntry in modes 1 and 2 works from
     * offsets instead.
     */
    int position;
    boolean hasExtra = false;
    boolean inMemory = false;
    /**
     * Entry start positions relative to the first byte after the header and extra block.
     */
    int[] offsets;
    byte[] data;
    byte[] extra = null;

    /**
     * Decodes offsetSize bytes at position as a big-endian unsigned number and advances past them:
     * with offsetSize 2 the bytes 0x01 0x2C give 1 * 256 + 44 = 300. With offsetSize 4 a first
     * byte of 0x80 or more wraps the int negative.
     */
    private int readPackedInt()
    {
        int value = 0;

        for (int i = 0; i < offsetSize; i++)
        {
            int b = data[position++];
            // Java bytes are signed, so adding 256 turns -1 back into 255.
            if (b < 0) b += 256;
            value = value * 256 + b;
        }

        return value;
    }

    /**
     * Reads the next size prefix straight from the stream, unsigned for 2 bytes and as a signed
     * int for 4; any read error, including end of stream, yields 0.
     */
    private int readOffset()
    {
        int result = 0;

        try
        {
            if (offsetSize == 2)
            {
                result = input.readUnsignedShort();
            }
            else
            {
                result = input.readInt();
            }
        }
        catch (Exception e) {}

        return result;
    }

    /**
     * Must run right after the stream is opened, since it consumes the first bytes; any exception
     * ends it silently, with the fields set only as far as it got.
     */
    private void readHeader()
    {
        position = 0;

        try
        {
            // Taken before anything is read, so the count includes the four header bytes.
            int available = input.available();
            int flags = input.readUnsignedShort();
            entryCount = input.readUnsignedShort();

            // An unrecognised flag word closes the stream and drops all buffers.
            if (!parseFlags(flags))
            {
                release();
                return;
            }

            int headerSize = 0;

            if (offsetMode == 0)
            {
                // Mode 0 in memory keeps the rest of the stream in data for readPackedInt to walk;
                // otherwise the stream stays open for readOffset.
                if (inMemory && available > 0)
                {
                    data = new byte[available];
                    input.read(data);
                    input.close();
                    input = null;
                }
                else
                {
                    inMemory = false;
                }
                return;
            }
            else
            {
                offsets = new int[entryCount + 1];

                if (offsetMode == 1)
                {
                    // Table stores entry sizes; accumulate them into offsets
                    offsets[0] = 0;

                    for (int i = 0; i < entryCount; i++)
                    {
                        int entrySize;
                        if (offsetSize == 2)
                            entrySize = input.readUnsignedShort();
                        else
                            entrySize = input.readInt();

                        // Prefix sums of the sizes: sizes 3 and 5 give offsets 0, 3, 8.
                        int nextOffset = offsets[i] + entrySize;
                        offsets[i + 1] = nextOffset;
                    }

                    headerSize = entryCount * offsetSize;
                }
                else if (offsetMode == 2)
                {
                    // Table stores absolute offsets; make them relative to the first one
                    int baseOffset = 0;

                    // One more value than there are entries is read, so the last entry has an end.
                    for (int i = 0; i < entryCount + 1; i++)
                    {
                        int off;
                        if (offsetSize == 2)
                            off = input.readUnsignedShort();
                        else
                            off = input.readInt();

                        offsets[i] = off;

                        if (i == 0)
                            baseOffset = offsets[0];

                        // The first value is subtracted from every value, so 100, 103, 108 become
                        // 0, 3, 8 and line up with index 0 of data.
                        offsets[i] -= baseOffset;
                    }

                    headerSize = (entryCount + 1) * offsetSize;
                }

                if (hasExtra)
                {
                    // The extra block has its own unsigned-short length, whatever offsetSize is.
                    int extraSize = input.readUnsignedShort();
                    extra = new byte[extraSize];
                    input.read(extra);
                    headerSize += extraSize;
                }

                // With available above 0 and inMemory, the rest is read in one call. With
                // available at 0 and inMemory, it is copied in 1 KB chunks until read returns 0 or
                // less.
                if (available > 0)
                {
                    if (inMemory)
                    {
                        data = new byte[available];
                        input.read(data);
                        input.close();
                        input = null;
                    }
                }
                else if (inMemory)
                {
                    ByteArrayOutputStream baos = new ByteArrayOutputStream();
                    byte[] buf = new byte[1024];

                    int n;
                    while ((n = input.read(buf)) > 0)
                    {
                        baos.write(buf, 0, n);
                    }

                    data = baos.toByteArray();
                    baos.close();
                    input.close();
                    input = null;
                    position = 0;
                }
                else
                {
                    position = headerSize;
                }

                // Marks the position after the header and extra block, so every streaming
                // readEntry can reset here and skip forward by the entry's offset.
                if (input != null)
                {
                    try
                    {
                        input.mark(102400);
                    }
                    catch (Exception e)
                    {
                        input.close();
                    }
                }
            }
        }
        catch (Exception e)
        {
            return;
        }
    }

    DataBlockReader(String url, boolean preload)
    {
        release();
        inMemory = preload;

        try
        {
            input = GameScreen.openResource("resource:///" + url);
        }
        catch (Exception e) {}

        readHeader();
    }

    /**
     * Close errors are ignored and every buffer reference is dropped, so a second call does
     * nothing more.
     */
    final void release()
    {
        if (input != null)
        {
            try
            {
                input.close();
            }
            catch (Exception e) {}
        }

        input = null;
        offsets = null;
        data = null;
        extra = null;
    }

    // High byte must be 0xF0 and bit 0 set; bits 1-2 pick the offset table layout,
    // bit 3 the offset width and bit 4 whether an extra block follows the table
    private boolean parseFlags(int flags)
    {
        // flags is an unsigned 16-bit value, so dividing by 256 gives the high byte. For example
        // 0xF00F passes, with bits 1-2 = 0x6 giving mode 2, bit 3 giving 4-byte values and bit 4
        // clear meaning no extra block.
        if ((flags / 256) != 0xF0)
            return false;

        if ((flags & 0x0001) != 0x0001)
            return false;

        // A bits 1-2 value of 0x2 matches none of these tests and leaves offsetMode as it was.
        if ((flags & 0x0006) == 0x0000)
            offsetMode = 0;

        if ((flags & 0x0006) == 0x0004)
            offsetMode = 1;

        if ((flags & 0x0006) == 0x0006)
            offsetMode = 2;

        if ((flags & 0x0008) == 0x0000)
            offsetSize = 2;
        else
            offsetSize = 4;

        if ((flags & 0x0010) == 0x0000)
            hasExtra = false;
        else
            hasExtra = true;

        return true;
    }

    /**
     * Mode 0 ignores index and returns the next entry in sequence; modes 1 and 2 locate entry
     * index through offsets. An empty entry gives null, except in mode 0 streaming, where size 0
     * gives an empty array; read errors are swallowed.
     */
    private byte[] readEntry(int index)
    {
        byte[] result;

        if (offsetMode == 0)
        {
            if (inMemory)
            {
                int size = readPackedInt();

                if (size == 0)
                    return null;

                result = new byte[size];
                System.arraycopy(data, position, result, 0, size);
                position += size;
            }
            else
            {
                int size = readOffset();
                result = new byte[size];

                try
                {
                    input.read(result);
                }
                catch (Exception e) {}
            }
        }
        else
        {
            int size = offsets[index + 1] - offsets[index];

            if (size == 0)
                return null;

            result = new byte[size];

            if (inMemory)
            {
                System.arraycopy(data, offsets[index], result, 0, size);
            }
            else
            {
                try
                {
                    if (input != null)
                    {
                        // Each call rewinds to the mark after the header, so entries can be
                        // fetched in any order.
                        input.reset();
                        input.skip(offsets[index]);
                        input.read(result);
                    }
                }
                catch (Exception e) {}
            }
        }

        return result;
    }

    /**
     * In mode 0 each call consumes one entry regardless of index.
     */
    final byte[] getEntry(int index)
    {
        return readEntry(index);
    }
}
