package unnamed;

public class PermissionHelper {
}
