package unnamed;

/**
 * @param <H> tipo de los datos procesados
 */
public abstract class Processor<H> {
    /**
     * Subclasses handle each item in process and build the output in createResult.
     */
    public abstract void process(H arg);
    public abstract Result<H> createResult();

    public static class Result<H> {}
}
