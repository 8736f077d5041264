package unnamed;

public class GeoMath {
}
