// Stands in for ReLinker's MissingLibraryException, thrown when Realm's native library is missing.
package com.getkeepsafe.relinker;

public class MissingLibraryException extends RuntimeException {
    public MissingLibraryException(String message) {
        super(message);
    }
}
