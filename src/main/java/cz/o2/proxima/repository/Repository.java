/*
 * Base of a model: subclasses supply entities and families. This class keeps a per-instance cache
 * of data operators, each built by reflection on its first request, and can wrap itself as a
 * serializable factory.
 */
package cz.o2.proxima.repository;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The entities and attribute families of a data model, and the operators that access them.
 */
public abstract class Repository implements Serializable {

  /**
   * The checks that a repository can run on its model when it is built.
   */
  public enum Validate {

    /**
     * Every attribute of every entity is stored in at least one family. A proxy attribute is
     * stored where its read target is.
     */
    FAMILIES

  }

  /**
   * Transient: operators are not serialized and are created again on first use.
   */
  private transient Map<Class<?>, DataOperator> operators;

  /**
   * Throws IllegalArgumentException when the model has no entity of that name.
   */
  public abstract EntityDescriptor getEntity(String name);

  public abstract List<AttributeFamilyDescriptor> getAllFamilies();

  /**
   * The factory gives back this repository, and is serialized together with it.
   */
  public RepositoryFactory asFactory() {
    return () -> this;
  }

  /**
   * Returns the operator of the given class, created on the first call through its public
   * constructor taking the repository.
   */
  public <T extends DataOperator> T getOrCreateOperator(Class<T> type) {
    // After deserialization the transient map is null, so it is created here lazily instead of at
    // its declaration.
    if (operators == null) {
      operators = new HashMap<>();
    }
    // If creation throws, computeIfAbsent stores nothing, so a later call tries again.
    return type.cast(operators.computeIfAbsent(type, t -> create(type)));
  }

  private <T extends DataOperator> T create(Class<T> type) {
    try {
      // Needs a public constructor whose single parameter is exactly Repository. A missing
      // constructor, or one that throws, is reported as IllegalArgumentException with the cause
      // attached.
      return type.getConstructor(Repository.class).newInstance(this);
    } catch (ReflectiveOperationException ex) {
      throw new IllegalArgumentException("Cannot create " + type.getName(), ex);
    }
  }

}
