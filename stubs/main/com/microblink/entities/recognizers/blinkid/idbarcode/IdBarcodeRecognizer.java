/*
 * Stand-in for the Microblink barcode recognizer SDK, which no registry serves. Its licence check
 * refuses every key. There is no camera recognition: a recognizer result travels through the Intent
 * as the raw barcode text, and IdBarcodeRecognizer.Result reads the AAMVA fields from it.
 */
package com.microblink.entities.recognizers.blinkid.idbarcode;

import com.microblink.entities.recognizers.Recognizer;

import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class IdBarcodeRecognizer extends Recognizer<IdBarcodeRecognizer.Result> {

    @Override
    public Result getResult() {
        return new Result(rawText);
    }

    /**
     * The AAMVA data elements of a driver's licence barcode: each is a three-letter element ID
     * starting with D and its value up to the line end; the first one follows the "DL" subfile
     * designator on the header line.
     */
    public static class Result extends Recognizer.Result {
        private static final Pattern ELEMENT = Pattern.compile("^(?:.*?DL)?(D[A-Z]{2})(.*)$");
        private final Map<String, String> elements = new HashMap<>();

        Result(String rawText) {
            for (String line : rawText.split("[\\r\\n\\u001e]+")) {
                Matcher matcher = ELEMENT.matcher(line);
                if (matcher.matches() && !elements.containsKey(matcher.group(1)))
                    elements.put(matcher.group(1), matcher.group(2).trim());
            }
        }

        private String element(String id) {
            String value = elements.get(id);
            return value == null ? "" : value;
        }

        @Override
        public State getResultState() {
            if (elements.isEmpty())
                return State.Empty;
            return getDocumentNumber().isEmpty() || getLastName().isEmpty() ? State.Uncertain : State.Valid;
        }

        public String getFirstName() {
            return element("DAC");
        }

        public String getMiddleName() {
            return element("DAD");
        }

        public String getLastName() {
            return element("DCS");
        }

        public String getDateOfBirth() {
            return element("DBB");
        }

        public String getStreet() {
            return element("DAG");
        }

        public String getCity() {
            return element("DAI");
        }

        public String getJurisdiction() {
            return element("DAJ");
        }

        public String getPostalCode() {
            return element("DAK");
        }

        public String getDocumentNumber() {
            return element("DAQ");
        }
    }
}
