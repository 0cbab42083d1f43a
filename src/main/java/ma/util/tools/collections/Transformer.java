/*
 * A one-method mapping that turns a value of type T into a value of type S.
 */
package ma.util.tools.collections;

public interface Transformer<T, S> {
  public S transform(T o);
}
