/*
 * Calls the static link helpers in Utils directly on sample links, malformed ones included, and
 * checks that the request log keeps ten entries and drops the oldest.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.bellator.snapcentral.utils.Utils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsTest {

    @Test
    public void linkFormsAreReadWithoutFailingOnOddLinks() {
        // lang is found even after another query parameter.
        assertEquals(new Locale("es"), Utils.getLangLocale("https://portal.example/default.aspx?a=1&lang=es"));
        assertFalse(Utils.hasLang("https://portal.example/language.aspx"));
        assertEquals("ca", Utils.snapWhat("snap://ca"));
        // Without the two slashes after snap: no item is read, and the result is empty rather than
        // an exception.
        assertEquals("", Utils.snapWhat("snap:co"));
        assertEquals("", Utils.getUSDLScanFieldsetType("snap://co"));
        // snap in the path of an https link does not count as the snap scheme.
        assertFalse(Utils.hasSnapScheme("https://portal.example/snap.aspx"));
        assertTrue(Utils.isLoginPage("https://portal.example/login.aspx"));
        assertFalse(Utils.isLoginPage("https://portal.example/default.aspx"));
    }

    @Test
    public void lastTenRequestsKeepsTheTenNewest() {
        // Twelve adds overflow the static list, so anything earlier tests left is pushed out and
        // the ten kept are 2 through 11, oldest at index 0.
        for (int i = 0; i < 12; i++)
            Utils.addLastTenRequests("https://portal.example/" + i);
        assertEquals(10, Utils.LAST_TEN_REQUESTS.size());
        assertEquals("https://portal.example/2", Utils.LAST_TEN_REQUESTS.get(0));
        assertEquals("https://portal.example/11", Utils.LAST_TEN_REQUESTS.get(9));
    }
}
