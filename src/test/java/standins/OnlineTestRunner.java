package standins;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * The Robolectric runner for tests that use the app's HTTP clients: the sandbox takes
 * org.apache.http from the served HttpClient 4.5 (first on the class path) instead of the few old
 * classes of that package in android-all, which lack members 4.5 needs.
 */
public class OnlineTestRunner extends RobolectricTestRunner {

    public OnlineTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .build();
    }
}
