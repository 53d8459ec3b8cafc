package org.garlevo.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;

import android.app.Application;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.database.Cursor;
import android.net.Uri;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class UpdateApkProviderTest {
    private static final Uri APK = Uri.parse("content://org.garlevo.app.updates/app-update.apk");
    private final Application app = RuntimeEnvironment.getApplication();
    private final ContentResolver resolver = app.getContentResolver();

    @Test
    public void servesNameSizeAndReadOnlyDescriptor() throws Exception {
        Files.write(AppUpdate.apk(app).toPath(), new byte[]{1, 2, 3});
        try (Cursor row = resolver.query(APK, null, null, null, null)) {
            row.moveToFirst();
            assertEquals("bbs1-update.apk", row.getString(0));
            assertEquals(3, row.getLong(1));
        }
        try (InputStream file = resolver.openInputStream(APK)) {
            assertArrayEquals(new byte[]{1, 2, 3}, file.readAllBytes());
        }
    }

    @Test
    public void refusesOtherPathsQueriesWritesAndMissingFile() throws Exception {
        Files.write(AppUpdate.apk(app).toPath(), new byte[]{1, 2, 3});
        assertNull(resolver.query(Uri.parse("content://org.garlevo.app.updates/other.apk"), null, null, null, null));
        assertNull(resolver.query(APK.buildUpon().query("v=2").build(), null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "rw"));
        assertThrows(UnsupportedOperationException.class, () -> resolver.insert(APK, new ContentValues()));
        assertThrows(UnsupportedOperationException.class, () -> resolver.update(APK, new ContentValues(), null, null));
        assertThrows(UnsupportedOperationException.class, () -> resolver.delete(APK, null, null));
        Files.delete(AppUpdate.apk(app).toPath());
        assertNull(resolver.query(APK, null, null, null, null));
        assertThrows(FileNotFoundException.class, () -> resolver.openFileDescriptor(APK, "r"));
    }
}
