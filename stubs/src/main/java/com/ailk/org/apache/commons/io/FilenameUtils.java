package com.ailk.org.apache.commons.io;

/**
 * Stand-in for the framework's repackaged copy of commons-io: the static calls reach the served
 * org.apache.commons.io.FilenameUtils.
 */
public class FilenameUtils extends org.apache.commons.io.FilenameUtils {
}
