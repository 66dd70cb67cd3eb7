/*
 * Unchecked exception for the network library; its constructors take a message, a message and a
 * cause, or a cause.
 */
package org.brivilix.mobile.exception;

/**
 * 通讯库的运行时异常
 */
public class ZBoxException extends RuntimeException {

    public ZBoxException(String message) {
        super(message);
    }

    public ZBoxException(String message, Throwable cause) {
        super(message, cause);
    }

    public ZBoxException(Throwable cause) {
        super(cause);
    }
}
