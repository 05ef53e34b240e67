/*
 * Holds one static int counter shared across the process, starting at zero.
 */
package com.obvenex;

public class DownloadCounter {
    public static int count;
}
