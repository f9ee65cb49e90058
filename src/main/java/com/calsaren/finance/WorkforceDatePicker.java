package com.calsaren.finance;

import android.icu.text.SimpleDateFormat;
import android.icu.util.TimeZone;
import android.icu.util.ULocale;
import android.widget.EditText;

import java.time.LocalDate;
import java.time.format.DateTimeParseException;
import java.util.Date;

/**
 * A date field on the current screen, typed as yyyy-MM-dd.
 */
final class WorkforceDatePicker {
    private final EditText field;
    private final String today;

    WorkforceDatePicker(MainActivity ui, String label, String value, String today) {
        this.today = today;
        field = ui.input(label, value, false);
    }

    /**
     * The ISO date typed; a date after today is refused unless future is true.
     */
    String read(boolean future) {
        LocalDate date;
        try {
            date = LocalDate.parse(Rules.number(field.getText().toString()));
        } catch (DateTimeParseException error) {
            throw new IllegalArgumentException("تاریخ را به صورت ۲۰۲۵-۰۳-۲۱ وارد کنید.");
        }
        if (!future && date.isAfter(LocalDate.parse(today))) {
            throw new IllegalArgumentException("تاریخ نمی‌تواند بعد از امروز باشد.");
        }
        return date.toString();
    }

    /**
     * A stored date (or date and time) in Gregorian and Solar Hijri, such as "2025-03-21 | ۱۴۰۴/۰۱/۰۱".
     */
    static String both(String value) {
        if (value == null || value.length() < 10) return String.valueOf(value);
        String iso = value.substring(0, 10);
        try {
            Date day = new Date(LocalDate.parse(iso).toEpochDay() * 86400000L);
            SimpleDateFormat solar = new SimpleDateFormat("yyyy/MM/dd", new ULocale("fa_IR@calendar=persian"));
            solar.setTimeZone(TimeZone.GMT_ZONE);
            return iso + " | " + solar.format(day);
        } catch (DateTimeParseException error) {
            return value;
        }
    }
}
