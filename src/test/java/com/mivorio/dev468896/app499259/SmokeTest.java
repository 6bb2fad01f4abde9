package com.mivorio.dev468896.app499259;

import static org.junit.Assert.assertEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Test
    public void starts() {
        assertEquals("Mivorio", RuntimeEnvironment.getApplication().getString(R.string.app_name));
        Host.settle();
    }
}
