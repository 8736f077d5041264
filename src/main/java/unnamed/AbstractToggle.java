/*
 * Base for DataSource implementations that return themselves from getToggle and keep a public
 * enabled flag that setEnabled writes.
 */
package unnamed;

abstract public class AbstractToggle implements DataSource {
    public boolean enabled;

    @Override
    public AbstractToggle getToggle() {
        return this;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }
}
