/*
 * Parses a fixed licence XML document with LicenseInfo.parse2, passing false as the second
 * argument, and checks the status and end date read back for serial S1.
 */
package com.taltero.mobile.core.lma;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LicenseInfoTest {
    /**
     * One licence with one serial, S1, whose status attribute is text and whose end is 2020-12-31;
     * the test expects that status to come back as 2.
     */
    private static final String DOC = "<lma version=\"1\"><license id=\"L1\" status=\"有効\" protect=\"0\">"
            + "<serial id=\"S1\" begin=\"2020-01-01\" end=\"2020-12-31\" type=\"t\" status=\"無効\"/></license></lma>";

    @Test
    public void plainLicenceFileGivesSerialStatusAndEnd() throws Exception {
        // The document is encoded as UTF-8 bytes, so the Japanese attribute values reach the
        // parser intact.
        LicenseInfo plain = LicenseInfo.parse2(new ByteArrayInputStream(DOC.getBytes("UTF-8")), false);
        assertEquals(2, plain.getSerialStatus("S1"));
        assertEquals("2020-12-31", plain.getSerialEnd("S1"));
    }
}
