package com.veldetor.util;

/**
 * Progress of a long operation.
 */
public interface ProgressListener {

	void updateProgress(int percentage, int status);
}
