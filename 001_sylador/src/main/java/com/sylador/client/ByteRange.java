/*
 * Holds a pair of int offsets, start and end, set once in the constructor and only read
 * afterwards; nothing checks that start is not past end.
 */
package com.sylador.client;

public final class ByteRange
{

    private int start;
    private int end;

    public ByteRange(int start, int end)
    {
        this.start = start;
        this.end = end;
    }

    public final int getStart()
    {
        return start;
    }

    public final int getEnd()
    {
        return end;
    }


}
