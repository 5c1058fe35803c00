/*
 * Checks how CodeRonEnvironment resolves endpoints. For the app's own package it reports remote
 * protocol 7, and both open and openRemote append the given path to their fixed roots. Endpoints
 * that do not begin with a slash are refused. A context reporting a different package name makes
 * the constructor throw IllegalStateException.
 */
package com.meldebex.coderon;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.content.ContextWrapper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CodeRonEnvironmentTest {
    @Test
    public void releasePackageUsesFixedRootsAndConfinesEndpoints() throws Exception {
        // Built from the Robolectric application, whose package is the one the test name calls the
        // release package.
        CodeRonEnvironment environment = new CodeRonEnvironment(RuntimeEnvironment.getApplication());
        assertEquals(7, environment.remoteProtocol);
        assertEquals("https://api.coderon-vendor.example/coderon/v1/account/login", environment.open("/account/login").getURL().toString());
        assertEquals("https://coderon-remote.workers-host.example/coderon/v1/remote/shares", environment.openRemote("/remote/shares").getURL().toString());
        // None of these begins with "/" as the accepted paths do; open must throw for each, and
        // the endpoint string is the assertion message so a failure names it.
        for (String endpoint : new String[] {"", "@evil.example/x", ".evil.example/x", ":8443/x"})
            assertThrows(endpoint, Exception.class, () -> environment.open(endpoint));
    }

    @Test
    public void otherPackagesNeedAMatchingStagingProfile() {
        // Only getPackageName is overridden, so everything else comes from the real application.
        ContextWrapper staging = new ContextWrapper(RuntimeEnvironment.getApplication()) {
            @Override public String getPackageName() { return "com.meldebex.coderon.staging.lab"; }
        };
        assertThrows(IllegalStateException.class, () -> new CodeRonEnvironment(staging));
    }
}
