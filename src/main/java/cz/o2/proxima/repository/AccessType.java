/*
 * Holds a family's set of access names and derives from it whether commit-log reading is allowed.
 */
package cz.o2.proxima.repository;

import java.io.Serializable;
import java.util.Set;

/**
 * The ways a family may be accessed, as listed in its "access" setting.
 */
public class AccessType implements Serializable {

  private final Set<String> access;

  AccessType(Set<String> access) {
    this.access = access;
  }

  public boolean canReadCommitLog() {
    // For example [commit-log, write-only] gives false, and random-access alone gives false too.
    return access.contains("commit-log") && !access.contains("write-only");
  }

}
