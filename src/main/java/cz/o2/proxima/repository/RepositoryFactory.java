/*
 * A serializable supplier of a repository, usable as a lambda.
 */
package cz.o2.proxima.repository;

import java.io.Serializable;

/**
 * Gives the repository. Serializable, so that it travels with the objects that hold it.
 */
@FunctionalInterface
public interface RepositoryFactory extends Serializable {

  Repository apply();

}
