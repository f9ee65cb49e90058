/*
 * Builds a conversion screen with source and target currency pickers and fields for amount and
 * rate. Tapping the primary button multiplies the amount by the rate and writes the result into
 * the label. ui.shell runs first because the later widgets are appended to the screen it creates.
 */
package com.calsaren.finance;

import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Converts an amount at a typed rate (one unit of the first currency in the second) between the
 * ledger's currencies.
 */
final class CurrencyCalculator {
    private CurrencyCalculator() {
    }

    static void open(MainActivity ui, Runnable back) {
        ui.shell("ماشین‌حساب ارز", back);
        Spinner from = ui.select("از ارز", EmployerLedgerScreen.CURRENCY_NAMES);
        Spinner to = ui.select("به ارز", EmployerLedgerScreen.CURRENCY_NAMES);
        EditText amount = ui.input("مبلغ", "", true);
        EditText rate = ui.input("نرخ تبدیل", "", true);
        TextView result = ui.label("");
        ui.primary(ui.button("محاسبه", () -> {
            BigDecimal value = number(amount.getText().toString());
            BigDecimal times = number(rate.getText().toString());
            if (value == null || times == null) {
                ui.toast("مبلغ و نرخ معتبر وارد کنید.");
                return;
            }
            // Example: 10.5 × 1500 gives 15750.000000 at scale 6; stripTrailingZeros turns that
            // into 1.575E+4, and toPlainString prints 15750.
            result.setText(value.toPlainString() + " " + EmployerLedgerScreen.CURRENCIES.get(from.getSelectedItemPosition())
                    + " = " + value.multiply(times).setScale(6, RoundingMode.HALF_UP).stripTrailingZeros().toPlainString()
                    + " " + EmployerLedgerScreen.CURRENCIES.get(to.getSelectedItemPosition()));
        }));
        ui.button("بازگشت به گزارش", back);
    }

    /**
     * A positive number with local digits and separators, or null.
     */
    private static BigDecimal number(String text) {
        // Local digits and separators are normalised first, so "۱٬۲۵۰٫۵" becomes "1250.5".
        String value = Rules.amount(text);
        // Allows at most 14 integer digits and 6 fraction digits; signs, exponents and a leading
        // dot all fail.
        if (!value.matches("[0-9]{1,14}(\\.[0-9]{1,6})?")) return null;
        BigDecimal number = new BigDecimal(value);
        // Zero passes the pattern but is rejected here.
        return number.signum() > 0 ? number : null;
    }
}
