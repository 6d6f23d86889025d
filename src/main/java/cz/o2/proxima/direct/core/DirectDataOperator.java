/*
 * Wraps every family of a repository once, when the operator is built, and answers which of those
 * wrappers store a given attribute by handing the match to the family descriptor.
 */
package cz.o2.proxima.direct.core;

import cz.o2.proxima.repository.AttributeDescriptor;
import cz.o2.proxima.repository.DataOperator;
import cz.o2.proxima.repository.Repository;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Direct access to the storages of a repository's families.
 */
public class DirectDataOperator implements DataOperator {

  /**
   * One descriptor per family, handed out as the same objects on every call.
   */
  private final List<DirectAttributeFamilyDescriptor> families;

  /**
   * Called by {@link Repository#getOrCreateOperator(Class)}.
   */
  public DirectDataOperator(Repository repo) {
    this.families = repo.getAllFamilies()
        .stream()
        .map(DirectAttributeFamilyDescriptor::new)
        .collect(Collectors.toList());
  }

  /**
   * The families of the attribute's entity that list it or "*". A proxy attribute with a read
   * side is served by the families of its read target.
   */
  public Set<DirectAttributeFamilyDescriptor> getFamiliesForAttribute(AttributeDescriptor<?> attr) {
    // Access type and reader are not checked here, and the result may be empty. The descriptors
    // keep identity equality, so the set holds each wrapper at most once.
    return families.stream()
        .filter(family -> family.getDesc().stores(attr))
        .collect(Collectors.toSet());
  }

}
