/*
 * Part of the Android host stand-in: Robolectric's runner, but with org.apache.http taken from
 * httpclient alone, as on a device whose app ships the library (android-all carries a few old
 * org.apache.http classes that would otherwise shadow httpclient's own), and with a sandbox of
 * its own for each test, so that each test runs in a fresh process as an app start does: none
 * of the app's static state is left from an earlier test.
 */
package starthost;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

public class HostRunner extends RobolectricTestRunner
{
    public HostRunner(Class<?> testClass) throws InitializationError
    {
        super(testClass);
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method)
    {
        return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method))
                .doNotAcquirePackage("org.apache.http")
                .doNotAcquireClass("process." + method.getDeclaringClass().getName() + "." + method.getName())
                .build();
    }
}
