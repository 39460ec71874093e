/*
 * Scans every resource id the app's package can hold and checks that each one that resolves is a
 * field of the matching R nested class with the same number. At least one id must resolve, so an
 * empty scan fails.
 */
package com.melnemex.whimact;

import android.content.res.Resources;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Every resource in the packed resources must stand in the committed R.java under its type, name
 * and number.
 */
public class ResourceIdsTest extends BackendTest {

    @Test
    public void packedIdsMatchRJava() throws Exception {
        Resources resources = RuntimeEnvironment.getApplication().getResources();
        int checked = 0;

        // Types run from 1 to 0x20 and entries from 0 to 0x3ff. Ids outside these ranges are never
        // visited.
        for (int type = 1; type <= 0x20; type++) {
            for (int entry = 0; entry < 0x400; entry++) {
                // An id is the package byte 0x7f, then the type byte, then the entry. For example,
                // type 2 and entry 5 give 0x7f020005.
                int id = 0x7f000000 | (type << 16) | entry;
                String name;
                try {
                    name = resources.getResourceEntryName(id);
                } catch (Resources.NotFoundException e) {
                    continue;
                }
                String typeName = resources.getResourceTypeName(id);
                // A missing type class or field throws here and fails the test, just as a
                // different number does below.
                Field field = Class.forName(R.class.getName() + "$" + typeName).getField(name);
                assertEquals(typeName + "/" + name, id, field.getInt(null));
                checked++;
            }
        }

        // Guards against a scan that found nothing, which would otherwise pass vacuously.
        assertTrue(checked > 0);
    }
}
