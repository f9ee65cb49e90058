package com.calsaren.finance;

/**
 * Input rules shared by the forms.
 */
final class Rules {
    private Rules() {
    }

    /**
     * Persian (۰–۹) and Arabic-Indic (٠–٩) digits become ASCII digits; the result is trimmed.
     */
    static String number(String value) {
        StringBuilder result = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c >= '۰' && c <= '۹') c = (char) ('0' + c - '۰');
            else if (c >= '٠' && c <= '٩') c = (char) ('0' + c - '٠');
            result.append(c);
        }
        return result.toString().trim();
    }

    /**
     * An amount as number() gives it, with the Arabic decimal separator as a dot and commas, Arabic
     * thousands separators, Arabic commas and spaces removed.
     */
    static String amount(String value) {
        return number(value).replace("٫", ".").replaceAll("[,٬، ]", "");
    }
}
