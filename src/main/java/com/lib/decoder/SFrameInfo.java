package com.lib.decoder;

/**
 * Frame info that VideoDecoder.InputData copies from its caller: [1] == 1 with [2] == 0 marks a
 * key frame, [9] is the width and [10] the height.
 * */
public class SFrameInfo {
    public int[] params = new int[11];
}
