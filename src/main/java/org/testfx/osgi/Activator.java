/*
 * Publishes a TestFx service while the OSGi bundle runs; stop relies on the handle stored by
 * start, so it needs a prior successful start.
 */
package org.testfx.osgi;

import org.osgi.framework.BundleActivator;
import org.osgi.framework.BundleContext;
import org.osgi.framework.ServiceRegistration;
import org.testfx.osgi.service.TestFx;

/**
 * {@link BundleActivator} registering a {@link TestFx} service.
 */
public class Activator implements BundleActivator {

    private ServiceRegistration<TestFx> serviceRegistration;

    /**
     * {@inheritDoc}.
     */
    @Override
    public void start(BundleContext context) throws Exception {
        // The registered service is a lambda returning true; null means no service properties.
        serviceRegistration = context.registerService(TestFx.class, (TestFx) () -> true, null);
    }

    /**
     * {@inheritDoc}.
     */
    @Override
    public void stop(BundleContext context) throws Exception {
        serviceRegistration.unregister();
    }
}
