/*
 * Final Container subclass that declares no members of its own.
 */
package unnamed;

public final class ExtensionStub extends Container {
}
