/*
 * Processor that carries one boolean and hands itself to an overlay handle's onEvent; every
 * instance reports the same shared result key.
 */
package unnamed;

public class FlagElement extends Processor<OverlayHandle> {

    public final static Processor.Result<OverlayHandle> KEY = new Processor.Result<>();

    public final boolean enabled;

    @Override
    public Processor.Result<OverlayHandle> createResult() {
        return KEY;
    }

    public FlagElement(final boolean enabled) {
        this.enabled = enabled;
    }


    @Override
    public void process(OverlayHandle mapView) {
       mapView.onEvent(this);
    }
}
