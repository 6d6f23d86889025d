package cz.o2.proxima.direct.commitlog;

import java.net.URI;

/**
 * Reader of the commit log that a family stores its data in.
 */
public interface CommitLogReader {

  /**
   * The storage URI of the family this reader reads.
   */
  URI getUri();

}
