/*
 * Checks that StringIds.strNBeta equals the fixed resource id pinned here and that the application
 * resolves it to "Search".
 */
package app.livechat;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PinnedStringTest {

    @Test
    public void optionsTitleIsServedByItsNumber() {
        assertEquals(2131689742, StringIds.strNBeta);
        assertEquals("Search", RuntimeEnvironment.getApplication().getString(StringIds.strNBeta));
    }
}
