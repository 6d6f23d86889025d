package cz.o2.proxima.repository;

import java.io.Serializable;

/**
 * Serializer of the values of one scheme. Only the scheme's default value is read here.
 */
@FunctionalInterface
public interface ValueSerializer<T> extends Serializable {

  /**
   * The value an attribute of this scheme has when it is unset.
   */
  T getDefault();

}
