package unnamed;

/**
 * A contract for holding, formatting and converting a double value.
 */
public interface Scale {

    public void setValue(double value);

    public double getValue();

    public String format(double value);

    public double convert(double value);
}
