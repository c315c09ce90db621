package com.sylador.client;

/**
 * Builds transport frames: start one, finish it in place, or get an empty one.
 */
public interface FrameFormat {

    public ResizableBuffer startFrame(byte[] clusterMember);

    public void finishFrame(ResizableBuffer frame);

    public ResizableBuffer emptyFrame(String clusterMember, boolean connected);

}
