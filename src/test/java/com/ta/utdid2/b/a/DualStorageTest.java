/*
 * Tests c, which keeps one key-value store twice: in SharedPreferences and as a b file under an
 * external directory, opened through d. Each test builds c over the same names and then reads both
 * sides directly. The local side is read through the SharedPreferences named "pref", and the
 * external side by reopening the file, so every check sees what was actually written. setUp mounts
 * external storage so that the external side can be used.
 */
package com.ta.utdid2.b.a;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Environment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class DualStorageTest {

    private Context context;
    private SharedPreferences local;
    private File dir;

    @Before
    public void setUp() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        context = RuntimeEnvironment.getApplication();
        local = context.getSharedPreferences("pref", Context.MODE_PRIVATE);
        dir = new File(Environment.getExternalStorageDirectory(), "ids");
    }

    /**
     * A fresh b reads the file in its constructor, so every call sees the file as it is now.
     */
    private b external() {
        return new d(dir.getAbsolutePath()).open("pref", Context.MODE_PRIVATE);
    }

    @Test
    public void committedValueStandsInBothStoresAndLocalFallsBackToExternal() {
        // The last flag is false here; alternateModeKeepsTheSmallerNonzeroT2 sets it to true.
        c store = new c(context, "ids", "pref", true, false);
        store.putString("k", "v");
        assertTrue(store.commit());

        assertEquals("v", store.getString("k"));
        assertEquals("v", local.getString("k", ""));
        assertEquals("v", external().getString("k", ""));

        // With the local entry gone, the read still finds the value in the external copy.
        local.edit().remove("k").commit();
        assertEquals("v", store.getString("k"));
    }

    @Test
    public void removeDeletesFromBothStoresAndReservedKeysAreIgnored() {
        c store = new c(context, "ids", "pref", true, false);
        store.putString("k", "v");
        store.commit();

        store.remove("k");
        store.putString("t", "x");
        // The empty key is dropped, just as the caller's "t" is.
        store.putString("", "x");
        store.commit();

        // A missing key reads as "" rather than null.
        assertEquals("", store.getString("k"));
        assertFalse(local.contains("k"));
        assertFalse(external().getAll().containsKey("k"));
        assertFalse(local.contains(""));
        // Only the local side is stamped with "t" on commit.
        assertTrue(local.getAll().get("t") instanceof Long);
        assertFalse(external().getAll().containsKey("t"));
    }

    @Test
    public void constructionCopiesTheStoreWithTheNewerT() {
        dir.mkdirs();
        // Local t=100 is older than external t=200, so construction copies external over local as
        // a whole, and n, which only local held, is gone.
        local.edit().putLong("t", 100).putString("k", "local").putInt("n", 1).commit();
        external().edit().putLong("t", 200L).putString("k", "external").putFloat("f", 1.5f)
                .putBoolean("z", true).commit();

        new c(context, "ids", "pref", true, false);
        assertEquals("external", local.getString("k", ""));
        assertEquals(1.5f, local.getFloat("f", 0), 0);
        assertTrue(local.getBoolean("z", false));
        assertFalse(local.contains("n"));

        // Now local t=300 beats 200, so the copy runs the other way and carries t along with it.
        local.edit().putLong("t", 300).putString("k", "local").commit();
        new c(context, "ids", "pref", true, false);
        assertEquals("local", external().getString("k", ""));
        assertEquals(300L, external().getLong("t", 0));
    }

    @Test
    public void alternateModeKeepsTheSmallerNonzeroT2() {
        dir.mkdirs();
        // With the last flag true, t2 decides: 500 is the smaller nonzero value, so local wins and
        // its t2 goes to external.
        local.edit().putLong("t2", 500).putString("k", "local").commit();
        external().edit().putLong("t2", 800L).putString("k", "external").commit();

        c store = new c(context, "ids", "pref", true, true);
        assertEquals("local", external().getString("k", ""));
        assertEquals(500L, external().getLong("t2", 0));

        store.putString("k", "new");
        store.commit();
        // In this mode a commit stamps no "t" on the local side.
        assertFalse(local.contains("t"));
    }

    @Test
    public void lostExternalCopyIsWrittenAgain() {
        c store = new c(context, "ids", "pref", true, false);
        store.putString("k", "v");
        store.commit();
        File file = new File(dir, "pref");
        // The file is deleted while the store is still open.
        assertTrue(file.delete());

        store.putString("other", "w");
        // The next put, without a commit, already finds the file missing and writes the whole
        // store again, older keys included.
        assertTrue(file.exists());
        assertEquals("v", external().getString("k", ""));
    }
}
