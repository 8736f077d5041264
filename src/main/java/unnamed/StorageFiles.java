package unnamed;

public class StorageFiles {
}
