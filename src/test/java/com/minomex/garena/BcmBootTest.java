/*
 * Checks how BcmBoot.run copies the asset bcm-service-info.bin to service_info.txt in the external
 * files dir. The copy must equal the asset, and an identical copy is left alone while a changed
 * one is rewritten. With no external dir, nothing is written anywhere.
 */
package com.minomex.garena;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.app.Application;
import android.content.ContextWrapper;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class BcmBootTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private final File dest = new File(app.getExternalFilesDir(null), "service_info.txt");

    private byte[] asset() throws Exception {
        try (InputStream in = app.getAssets().open("bcm-service-info.bin")) {
            return in.readAllBytes();
        }
    }

    @Test
    public void copiesTheAssetToExternalStorage() throws Exception {
        BcmBoot.run(app);
        assertArrayEquals(asset(), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void leavesAnIdenticalCopyAndRewritesAChangedOne() throws Exception {
        BcmBoot.run(app);
        // A modification time of 1000 ms that survives the second run shows the identical copy was
        // not rewritten.
        dest.setLastModified(1000);
        BcmBoot.run(app);
        assertEquals(1000, dest.lastModified());

        Files.write(dest.toPath(), "old".getBytes());
        BcmBoot.run(app);
        assertArrayEquals(asset(), Files.readAllBytes(dest.toPath()));
    }

    @Test
    public void writesNothingWithoutExternalStorage() {
        // A context whose external dir is null. The second assertion also checks that no file
        // landed relative to the working directory.
        BcmBoot.run(new ContextWrapper(app) {
            @Override public File getExternalFilesDir(String type) {
                return null;
            }
        });
        assertFalse(dest.exists());
        assertFalse(new File("service_info.txt").exists());
    }
}
