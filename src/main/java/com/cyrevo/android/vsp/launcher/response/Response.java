package com.cyrevo.android.vsp.launcher.response;

/**
 * 服务器应答: the server's code and its data.
 */
public class Response {
    public int code;
    public Object data;
}
