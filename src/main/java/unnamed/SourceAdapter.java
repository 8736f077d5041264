/*
 * Presents a StatusSource as a SourceStatus by forwarding isReady, getCount and isFull to the
 * wrapped source unchanged.
 */
package unnamed;

public class SourceAdapter implements SourceStatus {
    public StatusSource source;
    public SourceAdapter(StatusSource source){
        this.source = source;
    }
    @Override
    public boolean isReady() {
        return source.isReady();
    }

    @Override
    public int getCount() {
        return source.getCount();
    }

    @Override
    public boolean isFull() {
        return source.isFull();
    }
}
