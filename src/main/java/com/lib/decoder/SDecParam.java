package com.lib.decoder;

/**
 * soft decode parameter, set by VideoDecoder.SetDecParam
 * */
public class SDecParam {
    public static int st_00_type;
    public static int st_01_width;
    public static int st_02_height;
}
