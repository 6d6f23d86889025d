/*
 * Rebinds an attribute descriptor to an entity descriptor: the copy takes its entity name from the
 * given entity, and its name, read target and serializer from the attribute. Every constructor is
 * private, so the two factories are the only way in. Regular and Wildcard add no state, so the
 * subtype a factory picks is the only difference between them, and the name is passed through
 * unchanged.
 */
package cz.o2.proxima.repository;

/**
 * An attribute bound to the entity descriptor it is accessed through.
 */
public abstract class EntityAwareAttributeDescriptor<T> extends AttributeDescriptor<T> {

  /**
   * An attribute with a single name.
   */
  public static class Regular<T> extends EntityAwareAttributeDescriptor<T> {

    private Regular(EntityDescriptor entity, AttributeDescriptor<T> attr) {
      super(entity, attr);
    }

  }

  /**
   * An attribute whose name is a pattern ending in ".*".
   */
  public static class Wildcard<T> extends EntityAwareAttributeDescriptor<T> {

    private Wildcard(EntityDescriptor entity, AttributeDescriptor<T> attr) {
      super(entity, attr);
    }

  }

  public static <T> Regular<T> regular(EntityDescriptor entity, AttributeDescriptor<T> attr) {
    return new Regular<>(entity, attr);
  }

  public static <T> Wildcard<T> wildcard(EntityDescriptor entity, AttributeDescriptor<T> attr) {
    return new Wildcard<>(entity, attr);
  }

  private EntityAwareAttributeDescriptor(EntityDescriptor entity, AttributeDescriptor<T> attr) {
    super(entity.getName(), attr.getName(), attr.getReadTarget(), attr.getValueSerializer());
  }

}
