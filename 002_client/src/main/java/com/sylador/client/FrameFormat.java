/*
 * Contract for wrapping written messages in a transport frame: startFrame opens the frame and
 * finishFrame completes it.
 */
package com.sylador.client;

public interface FrameFormat {

    public ResizableBuffer startFrame(byte[] host);

    public void finishFrame(ResizableBuffer frame);

    public ResizableBuffer emptyFrame(String host, boolean secure);

}
