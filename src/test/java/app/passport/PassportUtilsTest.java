package app.passport;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import setup.AppSetup;

/**
 * The sampling rule of the passport check: only with sending on, and a throttled check waits an
 * hour after the last attempt; a day after the last success every check goes through.
 */
@RunWith(RobolectricTestRunner.class)
public class PassportUtilsTest {

    private static final long HOUR = 3600000L;

    @Test
    public void samplesOnlyWhenSendingIsOnAndTheLastAttemptIsAnHourOld() {
        Context context = RuntimeEnvironment.getApplication();
        long now = System.currentTimeMillis();
        AppSetup.setLastSuccessTime(context, now - 48 * HOUR);

        AppSetup.setLastAttemptTime(context, now - 2 * HOUR);
        assertFalse(PassportUtils.shouldSample(false));

        AppSetup.setSendEnabled(context, true);
        assertTrue(PassportUtils.shouldSample(false));
        assertTrue(PassportUtils.shouldSample(true));

        AppSetup.setLastAttemptTime(context, now - HOUR / 6);
        assertFalse(PassportUtils.shouldSample(true));
        assertTrue(PassportUtils.shouldSample(false));
    }
}
