/*
 * Checks the helpers behind the item screen's prices and time left: currency rates fetched at
 * start from the local server, amount formatting per currency, and duration text.
 */
package com.drarivia.app;

import static org.junit.Assert.assertEquals;

import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The rules the item screen's prices and time left rest on (Utilities). */
@RunWith(AppTestRunner.class)
public class ItemRulesTest {

    @Test
    public void ratesFetchedAtStartConvertBothWaysAndAMissingRateLeavesAmountsAsTheyAre() {
        // The start asks the backend's /convert for the display currency and the common currencies
        Idle.until(() -> Utilities.getRate("EUR", "GBP") != 1);
        // The wait above depends on a rate not yet fetched reading 1, as the unknown XYZ does
        // below.
        assertEquals(0.79, Utilities.getRate("USD", "GBP"), 1e-9);
        assertEquals(1 / 0.79, Utilities.getRate("GBP", "USD"), 1e-9);
        // Cross rates go through USD: 0.79 GBP and 0.92 EUR per USD make EUR to GBP 0.79 / 0.92,
        // about 0.8587.
        assertEquals(0.79 / 0.92, Utilities.getRate("EUR", "GBP"), 1e-6);
        assertEquals(0.92 / 0.79, Utilities.getRate("GBP", "EUR"), 1e-5);
        assertEquals(1, Utilities.getRate("GBP", "GBP"), 0);
        assertEquals(1, Utilities.getRate("USD", "XYZ"), 0);
    }

    @Test
    public void amountsAreWrittenInTheirCurrencysOwnWay() {
        assertEquals("$19.99", Utilities.formatCurrency(19.99));
        assertEquals("$26", Utilities.formatCurrency(25.6, "USD"));
        assertEquals("£260", Utilities.formatCurrency(260, "GBP"));
        // The euro is written with a comma for decimals, a dot for thousands and the symbol after
        // a non-breaking space, as in 1.234 € for 1234.4.
        assertEquals("19,99\u00a0€", Utilities.formatCurrency(19.99, "EUR"));
        assertEquals("1.234\u00a0€", Utilities.formatCurrency(1234.4, "EUR"));
        // no locale known for the currency: its code (or symbol) before an en-US amount
        assertEquals("SGD 19.99", Utilities.formatCurrency(19.99, "SGD"));
    }

    @Test
    public void timeLeftIsWrittenInDaysHoursMinutesAndSeconds() {
        // 10756.448 s is 2 h (7200 s), 59 m (3540 s) and 16.448 s. The fraction is dropped, and
        // zero parts are left out, as in 1d 5s.
        assertEquals("2h 59m 16s", Utilities.durationToString("PT10756.448S"));
        assertEquals("1d 5s", Utilities.durationToString("P1DT5S"));
        assertEquals("1h 30m", Utilities.durationToString("PT90M"));
        assertEquals(DrariViaApplication.getContext().getString(R.string.ended), Utilities.durationToString("PT0S"));
        assertEquals("", Utilities.durationToString(null));
        assertEquals(90000, Utilities.durationToMillis("PT1M30S"));
        assertEquals(0, Utilities.durationToMillis(""));
        // millisToString writes only minutes and seconds: an hour comes out as 60m, and zero
        // seconds are kept.
        assertEquals("2m 5s", Utilities.millisToString(125000));
        assertEquals("60m 0s", Utilities.millisToString(3600000));
    }
}
