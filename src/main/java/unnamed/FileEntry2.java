/*
 * Plain mutable holder of file attributes; toRecord passes this same instance to a new Record.
 */
package unnamed;

public class FileEntry2 {

  public String name;
  public long length;

  public String path;

  public String label;
  public boolean enabled;

  public int size;

  public BoundingBox source;

  public Record toRecord() {
    return new Record(this);
  }
}
