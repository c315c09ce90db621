package com.sylador.client.utils;

/*
    Make use of timestamp (UNIX) seconds as a monotonically increasing ID. If this method is called too fast, an
    increased ID originating from the last successful value is produced.
 */
public class TimestampMonotonicIdImpl implements MonotonicId  {

    private int lastId = 0;

    @Override
    public int get() {

        int timestamps = (int) (System.currentTimeMillis() / 1000);

        // The value is whole UNIX seconds. A second call within the same second, for example at
        // 1000, yields 1001 instead.
        if (lastId == 0 || timestamps > lastId) {
            lastId = timestamps;
        } else {
            ++lastId;
        }

        return lastId;
    }

}
