/*
 * Callback with one method, onTimeout, carried by timed Messages together with their deadline.
 */
package unnamed;

public interface Task {

  public void onTimeout();

}
