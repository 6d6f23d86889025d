/*
 * Holds an attribute's entity name, declared name, read target and value serializer, all fixed at
 * construction; the entity and read-target getters are package-private so that family matching can
 * use them.
 */
package cz.o2.proxima.repository;

import java.io.Serializable;

/**
 * An attribute of an entity, as declared in the config. A name ending in ".*" is a wildcard.
 */
public class AttributeDescriptor<T> implements Serializable {

  private final String entity;
  private final String name;
  private final String readTarget;
  private final ValueSerializer<T> valueSerializer;

  /**
   * The read target is the attribute whose storage serves reads of this one: the attribute itself
   * unless it is read through a proxy.
   */
  AttributeDescriptor(
      String entity, String name, String readTarget, ValueSerializer<T> valueSerializer) {
    this.entity = entity;
    this.name = name;
    // For an attribute that is no proxy this equals name, so families match it by its own name.
    this.readTarget = readTarget;
    this.valueSerializer = valueSerializer;
  }

  String getEntity() {
    return entity;
  }

  public String getName() {
    return name;
  }

  String getReadTarget() {
    return readTarget;
  }

  public ValueSerializer<T> getValueSerializer() {
    return valueSerializer;
  }

}
