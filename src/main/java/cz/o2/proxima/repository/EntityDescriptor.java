/*
 * Holds an entity's name and its attribute descriptors keyed by declared name. It gives lookup by
 * name and, inside the package, all attributes at once for the family check.
 */
package cz.o2.proxima.repository;

import java.io.Serializable;
import java.util.Collection;
import java.util.Map;

/**
 * An entity and its attributes, by their declared names.
 */
public class EntityDescriptor implements Serializable {

  private final String name;
  private final Map<String, AttributeDescriptor<?>> attributes;

  EntityDescriptor(String name, Map<String, AttributeDescriptor<?>> attributes) {
    this.name = name;
    this.attributes = attributes;
  }

  public String getName() {
    return name;
  }

  /**
   * Throws IllegalArgumentException when the entity has no attribute of that name. The type
   * parameter is the caller's: it must match the attribute's scheme.
   */
  @SuppressWarnings("unchecked")
  public <T> AttributeDescriptor<T> getAttribute(String name) {
    AttributeDescriptor<?> attr = attributes.get(name);
    if (attr == null) {
      throw new IllegalArgumentException(
          "Entity " + this.name + " has no attribute " + name);
    }
    // The unchecked cast never fails here; a T that does not match the scheme shows up as
    // ClassCastException only where a value is used.
    return (AttributeDescriptor<T>) attr;
  }

  Collection<AttributeDescriptor<?>> getAllAttributes() {
    return attributes.values();
  }

}
