/*
 * A one-method test that answers true or false for a value of type T.
 */
package ma.util.tools.collections;

public interface Predicate<T> {
  public boolean apply(T o);
}
