/*
 * Accepts names ending in ".img", case-sensitive, whatever the directory.
 */
package net.ralbezo.live;

import java.io.File;
import java.io.FilenameFilter;

public final class ImageFileFilter implements FilenameFilter {
  @Override public boolean accept(File directory, String name) { return name.endsWith(".img"); }
}
