/*
 * Pairs a family descriptor with an optional commit-log reader, decided once at construction from
 * the storage URI's scheme.
 */
package cz.o2.proxima.direct.core;

import cz.o2.proxima.direct.commitlog.CommitLogReader;
import cz.o2.proxima.repository.AttributeFamilyDescriptor;

import java.util.Optional;

/**
 * A family together with the readers of its storage.
 */
public class DirectAttributeFamilyDescriptor {

  private final AttributeFamilyDescriptor desc;

  /**
   * Only an in-memory storage, URI scheme "inmem", has a commit-log reader here. It is created
   * once, so every call gives the same reader.
   */
  private final Optional<CommitLogReader> commitLogReader;

  DirectAttributeFamilyDescriptor(AttributeFamilyDescriptor desc) {
    this.desc = desc;
    // The reader is a method reference, so its getUri returns the family's storage URI. A URI with
    // no scheme has a null scheme, and the comparison runs on the literal, so it gets no reader.
    this.commitLogReader = "inmem".equals(desc.getStorageUri().getScheme())
        ? Optional.of(desc::getStorageUri)
        : Optional.empty();
  }

  public AttributeFamilyDescriptor getDesc() {
    return desc;
  }

  public Optional<CommitLogReader> getCommitLogReader() {
    return commitLogReader;
  }

}
