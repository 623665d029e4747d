/*
 * Orders files oldest first by last-modified time; missing files report 0 and sort first.
 */
package net.ralbezo.live;

import java.io.File;
import java.util.Comparator;

public final class LastModifiedComparator implements Comparator<File> {
  @Override public int compare(File left, File right) { return Long.compare(left.lastModified(), right.lastModified()); }
}
