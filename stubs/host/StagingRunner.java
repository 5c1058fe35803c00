/*
 * Stand-in for installing the staging build: runs a test (or the console) with the app under the
 * package com.meldebex.coderon.staging.remote07, from the resource apk that the build makes with
 * aapt's --rename-manifest-package, as the remote-share jobs need.
 */
package host;

import java.nio.file.Paths;
import java.util.Collections;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.ManifestFactory;
import org.robolectric.internal.ManifestIdentifier;

public class StagingRunner extends RobolectricTestRunner {
    public static final String PACKAGE = "com.meldebex.coderon.staging.remote07";

    public StagingRunner(Class<?> test) throws InitializationError {
        super(test);
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        return ignored -> new ManifestIdentifier(PACKAGE, Paths.get("src/main/AndroidManifest.xml").toAbsolutePath(), null, null,
                Collections.emptyList(), Paths.get("target/coderon-staging.ap_").toAbsolutePath());
    }
}
