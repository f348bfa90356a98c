/*
 * A mutable holder whose public fields can be set directly or through the two-argument
 * constructor.
 */
package com.proxy.ivan;

/**
 * The code and message that come with a proxy state; code 0 and an empty message mean no error.
 */
public class IvanError {
    public int code;
    public String msg = "";

    public IvanError() {
    }

    public IvanError(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }
}
