/*
 * Checks SdkVersion.isCodenameAtLeast against fixed codenames: "REL" and "S" do not reach
 * "Tiramisu", while "tiramisu" and "UpsideDownCake" do.
 */
package app.compat;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SdkVersionTest {

    @Test
    public void previewCodenamesCompareAlphabeticallyAndReleasesNeverCount() {
        assertFalse(SdkVersion.isCodenameAtLeast("Tiramisu", "REL"));
        assertTrue(SdkVersion.isCodenameAtLeast("Tiramisu", "tiramisu"));
        assertTrue(SdkVersion.isCodenameAtLeast("Tiramisu", "UpsideDownCake"));
        assertFalse(SdkVersion.isCodenameAtLeast("Tiramisu", "S"));
    }
}
