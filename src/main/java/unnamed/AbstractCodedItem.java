/*
 * Gives persistable items a fixed integer code and renders their text form through
 * ObjectFormatter.
 */
package unnamed;

public abstract class AbstractCodedItem implements Persistable {

    public final int code;

    public AbstractCodedItem(int code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return ObjectFormatter.format(this);
    }
}
