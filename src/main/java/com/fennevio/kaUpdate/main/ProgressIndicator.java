package com.fennevio.kaUpdate.main;

/*
 * Interface for a class that can indicate progress of an update
 */
public interface ProgressIndicator {
    // set the percentage complete (0 - 100)
    public void setPercentComplete(int percentComplete);
}
