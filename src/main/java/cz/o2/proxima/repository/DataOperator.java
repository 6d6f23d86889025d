package cz.o2.proxima.repository;

/**
 * An operator giving access to the data of a repository, created by
 * {@link Repository#getOrCreateOperator(Class)}.
 */
public interface DataOperator {

}
