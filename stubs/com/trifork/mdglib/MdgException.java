package com.trifork.mdglib;

/** Stand-in library's error; unchecked, as the app's catch sites require. */
public class MdgException extends RuntimeException {
    public MdgException(String message) {
        super(message);
    }
}
