package ac.core;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric as the app's host, with the app's own Apache HttpClient: the Android jar's older
 * org.apache.http classes are left out of the sandbox, as an app bundling the library gets it.
 */
public class HostRunner extends RobolectricTestRunner {

	public HostRunner(Class<?> testClass) throws InitializationError {
		super(testClass);
	}

	@Override
	protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
		return new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method)).doNotAcquirePackage("org.apache.http").build();
	}
}
