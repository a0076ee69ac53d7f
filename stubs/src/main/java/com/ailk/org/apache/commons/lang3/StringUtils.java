package com.ailk.org.apache.commons.lang3;

/**
 * Stand-in for the framework's repackaged copy of commons-lang3: the static calls reach the served
 * org.apache.commons.lang3.StringUtils.
 */
public class StringUtils extends org.apache.commons.lang3.StringUtils {
}
