/*
 * Sampler that holds one exponentially distributed value computed at construction, while nextInt
 * forwards straight to RandomSource.
 */
package unnamed;

public class ExponentialSampler extends RandomSampler {
    public double value;

    public ExponentialSampler(Rng rng) {
        // exponentially distributed value from a raw sample scaled by 512
        double sample = RandomSource.nextInt();
        // Inverse transform -ln(u)/rate with u = sample/512; for example, a sample of 256 gives u
        // = 0.5 and a value of about 0.693/rate, while a sample of 0 makes the log -∞.
        this.value = -Math.log(sample / 512.0) / RandomSampler.rate;
    }

    @Override
    public void setRange(double min, double max) {
        throw null;
    }

    @Override
    public void setTimeStep(double dt) {
        throw null;
    }

    @Override
    public double lastValue() {
        throw null;
    }

    @Override
    public double nextValue() {
        throw null;
    }

    @Override
    public void move(double dx, double dy, double dz, double dt) {
        throw null;
    }

    @Override
    public void advance(double dt) {
        throw null;
    }

    @Override
    public int nextInt() {
        return RandomSource.nextInt();
    }
}
