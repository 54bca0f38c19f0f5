package unnamed;

public interface Task {

  public void run2();

}
