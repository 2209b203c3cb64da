/*
 * Checked exception type that only carries a message string, passed to Exception.
 */
package com.fennevio.kaUpdate.dfuUpdate;

public class DfuUpdateException extends Exception {
    public DfuUpdateException(String msg) {
        super(msg);
    }
}
