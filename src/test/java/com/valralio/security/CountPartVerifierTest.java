/*
 * Checks that CountPartVerifier accepts a uid only when the package owning it is signed with a
 * certificate whose SHA-1, in hex, is in the list it was given. It also checks that once a uid has
 * been accepted, it stays accepted.
 */
package com.valralio.security;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CountPartVerifierTest {

    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Registers a package with Robolectric's package manager under the given uid, signed with the
     * given bytes as its certificate.
     */
    private void install(String packageName, int uid, byte[] certificate) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        info.applicationInfo.uid = uid;
        info.signatures = new Signature[] {new Signature(certificate)};
        shadowOf(app.getPackageManager()).installPackage(info);
    }

    @Test
    public void acceptsOnlyTrustedHashesAndCachesThePassedUid() throws Exception {
        byte[] trusted = "trusted certificate".getBytes();
        install("trusted.app", 10001, trusted);
        install("other.app", 10002, "other certificate".getBytes());
        List<String> hashes = new ArrayList<>();
        hashes.add(HexUtil.toHexString(MessageDigest.getInstance("SHA1").digest(trusted)));
        CountPartVerifier verifier = new CountPartVerifier(app, hashes);
        // The checks below still expect 10001 to pass, so the verifier must not depend on this
        // caller's list after construction.
        hashes.clear();

        assertFalse(verifier.isValid(10002));
        assertFalse(verifier.isValid(10003));
        assertTrue(verifier.isValid(10001));
        // With the package gone, 10001 can pass only through the earlier accepted result. 10002
        // stays refused, so failures are not remembered as passes.
        shadowOf(app.getPackageManager()).deletePackage("trusted.app");
        assertTrue(verifier.isValid(10001));
        assertFalse(verifier.isValid(10002));
    }
}
