/*
 * Test-side stand-in for the device's APK parser: Robolectric parses an archive's manifest but
 * cannot collect its signatures, so this shadow takes the signer certificates from the jar's v1
 * signature, as the device would. Any failure reads as an unparsable archive (null).
 */
package org.garlevo.app;

import android.app.ApplicationPackageManager;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;

import java.io.InputStream;
import java.security.cert.Certificate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowApplicationPackageManager;

@Implements(value = ApplicationPackageManager.class, isInAndroidSdk = false)
public class ShadowArchiveSignatures extends ShadowApplicationPackageManager {
    @Implementation
    @Override
    protected PackageInfo getPackageArchiveInfo(String path, int flags) {
        try (JarFile jar = new JarFile(path, true)) {
            PackageInfo info = super.getPackageArchiveInfo(path, 0);
            JarEntry manifest = jar.getJarEntry("AndroidManifest.xml");
            try (InputStream in = jar.getInputStream(manifest)) {
                in.readAllBytes();
            }
            Certificate[] certificates = manifest.getCertificates();
            info.signatures = new Signature[certificates.length];
            for (int i = 0; i < certificates.length; i++) info.signatures[i] = new Signature(certificates[i].getEncoded());
            return info;
        } catch (Exception e) {
            return null;
        }
    }
}
