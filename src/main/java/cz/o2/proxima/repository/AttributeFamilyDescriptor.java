/*
 * Describes one storage: the entity it belongs to, the attribute names it lists, its URI and its
 * access type, and decides whether it holds a given attribute.
 */
package cz.o2.proxima.repository;

import java.io.Serializable;
import java.net.URI;
import java.util.List;

/**
 * A family: a storage holding some attributes of one entity.
 */
public class AttributeFamilyDescriptor implements Serializable {

  private final String entity;
  private final List<String> attributes;
  private final URI storageUri;
  private final AccessType access;

  AttributeFamilyDescriptor(
      String entity, List<String> attributes, URI storageUri, AccessType access) {
    this.entity = entity;
    this.attributes = attributes;
    this.storageUri = storageUri;
    this.access = access;
  }

  public URI getStorageUri() {
    return storageUri;
  }

  public AccessType getAccess() {
    return access;
  }

  /**
   * True when this family belongs to the attribute's entity and lists "*" or the attribute's read
   * target.
   */
  public boolean stores(AttributeDescriptor<?> attr) {
    // The match uses the read target, not the name: a proxy attribute reading from status is held
    // by a family listing status. A family listing "*" holds every attribute of its entity.
    return entity.equals(attr.getEntity())
        && (attributes.contains("*") || attributes.contains(attr.getReadTarget()));
  }

}
