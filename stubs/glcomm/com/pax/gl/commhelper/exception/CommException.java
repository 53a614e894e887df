// stubs/: own replacement of PAX's GLComm library, which no registry serves.
package com.pax.gl.commhelper.exception;

public class CommException extends Exception {

    public CommException(String message) {
        super(message);
    }
}
