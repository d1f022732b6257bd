/*
 * Checks the driving-licence scan round trip. A snap link with a fieldset makes WebViewActivity
 * start the scan screen for a result. An OK result carrying barcode text comes back as a
 * fillUSDLInfo JavaScript call whose JSON argument holds the licence fields. A result without a
 * licence number, or a cancelled one, loads nothing, so the last URL stays at LOGIN.
 */
package com.bellator.snapcentral;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class USDLScanTest extends AppTest {
    /**
     * Prefix of the call the activity loads; the test strips it and the closing parenthesis to
     * parse the JSON between them.
     */
    private static final String JS_CALL = "javascript:fillUSDLInfo(";
    // An AAMVA licence barcode: header, "DL" subfile designator, then one data element a line.
    private static final String LICENCE = "@\n\u001e\rANSI 636014090102DL00410279ZC03200024DLDAQD1234562\n"
            + "DCSO'NEIL\nDACANNA \"JO\"\nDADMARIE\nDBB01311990\nDAG1 MAIN ST\nDAISACRAMENTO\nDAJCA\nDAK958110000\n";

    /**
     * Wraps the barcode text as a one-element string array under the recognizer_texts extra, the
     * shape the activity reads from the scan result.
     */
    private static Intent scanResult(String barcodeText) {
        return new Intent().putExtra("com.microblink.recognizer_texts", new String[]{barcodeText});
    }

    @Test
    public void snapLinkScansForItsFieldsetAndFillsTheForm() throws Exception {
        WebViewActivity activity = launch(null);
        assertTrue(follow(activity, "snap://co?fieldset=primary"));
        // primary and coapplicant get distinct request codes, 3200 and 3201; an unknown fieldset
        // such as other starts no scan, though follow still returns true.
        assertEquals(3200, shadowOf(activity).getNextStartedActivityForResult().requestCode);
        assertTrue(follow(activity, "snap://co?fieldset=other"));
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(follow(activity, "snap://co?fieldset=coapplicant"));
        ShadowActivity.IntentForResult scan = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(3201, scan.requestCode);

        // The scan screen runs behind the refused licence; Cancel gives up.
        USDLScanActivity scanner = Robolectric.buildActivity(USDLScanActivity.class, scan.intent).setup().get();
        assertEquals("Some error occurred", ShadowToast.getTextOfLatestToast());
        scanner.findViewById(R.id.bv_cancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(scanner).getResultCode());
        assertTrue(scanner.isFinishing());

        // Replying to the coapplicant scan intent makes the JSON carry scanType coapplicant, taken
        // from the link's fieldset.
        shadowOf(activity).receiveResult(scan.intent, Activity.RESULT_OK, scanResult(LICENCE));
        String call = lastUrl(activity);
        assertTrue(call, call.startsWith(JS_CALL) && call.endsWith(")"));
        JSONObject info = new JSONObject(call.substring(JS_CALL.length(), call.length() - 1));
        assertEquals("coapplicant", info.getString("scanType"));
        assertEquals("D1234562", info.getString("licenceNumber"));
        // The apostrophe in O'NEIL and the quotes in ANNA "JO" must survive into the JavaScript
        // string and parse back unchanged.
        assertEquals("O'NEIL", info.getString("lastName"));
        assertEquals("ANNA \"JO\"", info.getString("firstName"));
        assertEquals("MARIE", info.getString("middleName"));
        assertEquals("01311990", info.getString("dateOfBirth"));
        assertEquals("1 MAIN ST", info.getString("street"));
        assertEquals("SACRAMENTO", info.getString("city"));
        assertEquals("CA", info.getString("state"));
        assertEquals("958110000", info.getString("postalCode"));
    }

    @Test
    public void scanWithoutLicenceNumberOrCancelledFillsNothing() {
        WebViewActivity activity = launch(null);
        follow(activity, "snap://co?fieldset=primary");
        Intent scan = shadowOf(activity).getNextStartedActivityForResult().intent;
        // Cutting the DAQ value to nothing leaves the licence number empty, so no fill call is
        // loaded.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_OK, scanResult(LICENCE.replace("DAQD1234562", "DAQ")));
        assertEquals(LOGIN, lastUrl(activity));
        // A cancelled result is ignored even when it carries a full licence.
        shadowOf(activity).receiveResult(scan, Activity.RESULT_CANCELED, scanResult(LICENCE));
        assertEquals(LOGIN, lastUrl(activity));
    }
}
