/*
 * A one-method action that is run on a value of type T and returns nothing.
 */
package ma.util.tools.collections;

public interface Task<T> {
  public void execute(T o);
}
