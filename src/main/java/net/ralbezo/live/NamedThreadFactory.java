/*
 * ThreadFactory that makes daemon threads named by kind: 0 gives the relay-connection name, and
 * any other value gives the release name.
 */
package net.ralbezo.live;

import java.util.concurrent.ThreadFactory;

public final class NamedThreadFactory implements ThreadFactory {
  public final int threadKind;

  public NamedThreadFactory(final int kind) {
    threadKind = kind;
  }

  @Override
  public Thread newThread(final Runnable task) {
    switch (threadKind) {
      case 0:
        Thread thread = new Thread(task, "devplayer-relay-conn");
        // Daemon threads do not keep the process alive while they are still running.
        thread.setDaemon(true);
        return thread;
      default:
        Thread releaseThread = new Thread(task, "devplayer-vlc-release");
        releaseThread.setDaemon(true);
        return releaseThread;
    }
  }
}
