package com.solsatra.android.driver;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;

/**
 * Robolectric keeps every javax.* class out of its Android sandbox, but the J2ME runtime lives in
 * javax.microedition and javax.a and calls Android, so this runner lets the sandbox load those two
 * packages too (Android's own javax.microedition.khronos stays as Robolectric has it).
 */
public class J2meSandboxRunner extends RobolectricTestRunner {
    public J2meSandboxRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    static boolean isRuntimeClass(String name) {
        return (name.startsWith("javax.microedition.") && !name.startsWith("javax.microedition.khronos."))
                || name.startsWith("javax.a.");
    }

    @Override
    protected InstrumentationConfiguration createClassLoaderConfig(FrameworkMethod method) {
        InstrumentationConfiguration.Builder b = new InstrumentationConfiguration.Builder(super.createClassLoaderConfig(method));
        return new InstrumentationConfiguration(b.classNameTranslations, b.interceptedMethods, b.instrumentedPackages,
                b.instrumentedClasses, b.classesToNotAcquire, b.packagesToNotAcquire, b.classesToNotInstrument,
                b.packagesToNotInstrument, b.classesToNotInstrumentRegex) {
            @Override
            public boolean shouldAcquire(String name) {
                return isRuntimeClass(name) || super.shouldAcquire(name);
            }
        };
    }
}
