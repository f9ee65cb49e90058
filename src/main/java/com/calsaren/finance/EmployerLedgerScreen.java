/*
 * Drives the employer account screens: listing employers, one employer's totals and projects, and
 * one project's entries page by page, plus forms to create employers, projects and entries, edit
 * entries, record or play voice notes and export reports. open starts load, which asks the server
 * for a view and passes the JSON to render; render builds buttons whose actions call load again,
 * open a form, or run report. Each form posts to the server and then calls load to redraw. The
 * fields draft, recorder, recording and player hold the form being filled and the one active
 * recorder or player. The host activity must forward permission and document-picker results to
 * permissionResult and exportResult, which read the state left by record and report.
 */
package com.calsaren.finance;

import android.Manifest;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Build;
import android.text.InputFilter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.HttpURLConnection;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONObject;

import static android.content.pm.PackageManager.PERMISSION_GRANTED;

final class EmployerLedgerScreen {
    /**
     * Request codes passed to requestPermissions and startActivityForResult; results carrying them
     * must be routed back to permissionResult and exportResult.
     */
    static final int RECORD_PERMISSION = 45;
    static final int EXPORT_PDF = 46;
    /**
     * Prefix of every server call; the action name and its query parameters are appended to it.
     */
    private static final String ROUTE = "/employer-ledger-api.php?action=";
    /**
     * KINDS and KIND_NAMES are parallel lists, as are CURRENCIES and CURRENCY_NAMES: spinner
     * position i, shown from the label list, is sent as KINDS.get(i) or CURRENCIES.get(i), so the
     * pairs must keep the same order and length.
     */
    private static final List<String> KINDS = Arrays.asList("claim", "receipt", "payment", "expense");
    private static final List<String> KIND_NAMES = Arrays.asList("ثبت طلب", "دریافت از کارفرما", "پرداخت به کارفرما", "هزینه پروژه");
    static final List<String> CURRENCIES = Arrays.asList("USD", "IQD", "TOMAN", "IRR");
    static final List<String> CURRENCY_NAMES = Arrays.asList("دلار آمریکا", "دینار عراق", "تومان", "ریال");
    /**
     * 5 * 1024 * 1024 = 5,242,880 bytes; used as the recorder's size cap, the upper bound when
     * accepting a finished recording, and the cap passed when reading a downloaded voice note.
     */
    private static final int VOICE_LIMIT = 5 * 1024 * 1024;
    private final MainActivity ui;
    private final ApiClient api;
    /**
     * Target of the back button on the top-level employer list; set by open and dropped by clear.
     */
    private Runnable leave;
    /**
     * The entry form currently on screen; async callbacks compare their own Draft with it and do
     * nothing once it has been replaced or cleared.
     */
    private Draft draft;
    private MediaRecorder recorder;
    private MediaPlayer player;
    /**
     * Temp file the active recorder writes to; stopRecording moves it into the draft only if it
     * passes its checks, otherwise deletes it.
     */
    private File recording;
    /**
     * Report lines kept between launching the document picker and exportResult, which consumes
     * them once.
     */
    private JSONArray pendingPdf;
    /**
     * Work deferred until the microphone permission answer arrives.
     */
    private Runnable permissionAction;

    EmployerLedgerScreen(MainActivity ui, ApiClient api) {
        this.ui = ui;
        this.api = api;
    }

    /**
     * Zeros for employer, project and cursor mean the top-level list showing the newest page.
     */
    void open(Runnable leave) {
        this.leave = leave;
        load(0, 0, 0);
    }

    void stopMedia() {
        stopRecording();
        stopPlayer();
    }

    void clear() {
        clearDraft();
        pendingPdf = null;
        leave = null;
    }
    /**
     * Clears the pending permission action first so a late grant cannot start recording for a
     * discarded form; stopMedia may move a just-finished recording into the draft, which is why
     * the voice file is deleted only after it.
     */
    void clearDraft() {
        permissionAction = null;
        stopMedia();
        if (draft != null && draft.voice != null) draft.voice.delete();
        draft = null;
    }

/**
 * Zero ids mean "none selected"; before is the paging cursor taken from the server's next value, 0
 * meaning newest. Back goes from a project to its employer, from an employer to the list, and from
 * the list to leave.
 */
private void load(int employer, int project, int before) {
Runnable back = (project != 0) ? () -> load(employer, 0, 0) : ((employer != 0) ? () -> load(0, 0, 0) : leave);
ui.shell("حساب کارفرماها", back);
// Reloading keeps the cursor, so the same page is redrawn.
ui.button("بازخوانی", () -> load(employer, project, before));
// The view is requested with expenses included, and the returned object is handed to render
// together with the same back action and cursor.
ui.run(() -> api.request(ROUTE + "view&include_expenses=1&employer_id=" + employer + "&project_id=" + project + "&before=" + before, null),
o -> render((JSONObject) o, back, before));
}

/**
 * The layout is chosen by which objects the response holds: no employer gives the employer list;
 * an employer without a project gives its totals and project list; both give the project's totals
 * and entries.
 */
private void render(JSONObject data, Runnable back, int before) throws Exception {
JSONObject employer = data.optJSONObject("employer");
JSONObject currentProject = data.optJSONObject("project");
if (employer == null) {
    ui.shell("حساب کارفرماها", back);
    ui.primary(ui.button("کارفرمای جدید", () -> nameForm(0)));
    ui.button("گزارش همه کارفرماها", () -> report(0, 0, () -> load(0, 0, 0)));
    JSONArray employers = data.getJSONArray("employers");
    if (employers.length() == 0) ui.label("کارفرمایی ثبت نشده است.");
    for (JSONObject item : rows(employers)) ui.button(item.optString("name"), () -> load(item.optInt("id"), 0, 0));
    return;
}
// projectId stays 0 at employer level; report, entryForm preselection and the close button all
// depend on that.
int employerId = employer.getInt("id");
int projectId = currentProject == null ? 0 : currentProject.getInt("id");
ui.shell(currentProject == null ? employer.optString("name") : currentProject.optString("name"), back);
JSONArray projects = data.getJSONArray("projects");
boolean projectClosed = currentProject != null && closed(currentProject);
if (currentProject != null) {
    ui.label(employer.optString("name") + " | پروژه #" + projectId + " | " + (projectClosed ? "بسته" : "باز"));
    if (projectClosed) ui.label("تاریخ بسته‌شدن: " + WorkforceDatePicker.both(currentProject.optString("closed_at")));
} else {
    ui.button("پروژه جدید", () -> nameForm(employerId));
}
// Only unclosed projects may receive entries, so the entry button appears only when at least one
// is open and the project being viewed is not closed.
List<JSONObject> openProjects = new ArrayList<>();
for (JSONObject item : rows(projects)) if (!closed(item)) openProjects.add(item);
if (!projectClosed && !openProjects.isEmpty()) ui.primary(ui.button("ثبت طلب، دریافت، پرداخت یا هزینه", () -> entryForm(employer, projectId, openProjects)));
ui.button(projectId == 0 ? "گزارش کامل کارفرما" : "گزارش این پروژه", () -> report(employerId, projectId, () -> load(employerId, projectId, 0)));
// Closing asks for confirmation, posts the project id, then reloads the project so its closed
// state and date show.
if (projectId != 0 && !projectClosed) ui.button("بستن پروژه", () -> new AlertDialog.Builder(ui)
.setTitle("بستن پروژه").setMessage("بعد از بستن، ثبت گردش جدید برای این پروژه متوقف می‌شود.")
.setNegativeButton("بازگشت", null)
.setPositiveButton("بستن", (d, w) -> {
try {
JSONObject body = MainActivity.obj("project_id", projectId);
ui.run(() -> api.request(ROUTE + "close", body), ignored -> load(employerId, projectId, 0));
} catch (Exception error) { ui.toast(error.getMessage()); }
}).show());
showTotals(data.getJSONArray("totals"));
// At employer level the screen stops after the project list; entries are listed only for a single
// project.
if (projectId == 0) {
    ui.section("پروژه‌های کارفرما", "");
    if (projects.length() == 0) ui.label("پروژه‌ای ثبت نشده است.");
    for (JSONObject item : rows(projects)) {
        int id = item.optInt("id");
        ui.button(item.optString("name") + " (#" + id + ") | " + (closed(item) ? "بسته" : "باز"), () -> load(employerId, id, 0));
    }
    return;
}
ui.section("ریز گردش پروژه", "");
JSONArray entries = data.getJSONArray("entries");
if (entries.length() == 0) ui.label("گردش ثبت نشده است.");
for (JSONObject entry : rows(entries)) {
    // The entry's kind string is mapped to its position in KINDS to find the matching label.
    int index = KINDS.indexOf(entry.optString("kind"));
    ui.section(KIND_NAMES.get(index) + " | " + money(entry, "amount") + " " + entry.optString("currency"),
            entry.optString("display_date") + " | #" + entry.optInt("id"));
    ui.label(entry.optString("description"));
    JSONArray attachments = entry.getJSONArray("attachments");
    // Reload keeps the current cursor, so after an edit the same page is shown again.
    Runnable reload = () -> load(employerId, projectId, before);
    // Admins get an edit button that fetches the entry again, including its revision, before
    // building editForm.
    if (ui.admin()) ui.button("اصلاح ثبت", () -> ui.run(
            () -> api.request(ROUTE + "entry&id=" + entry.optInt("id"), null),
            loaded -> editForm(((JSONObject) loaded).getJSONObject("entry"), reload)));
    // Attachments are slot names: the voice slot is downloaded and played here, other slots open a
    // preview built from the full file URL.
    for (int i = 0; i < attachments.length(); i++) {
        String slot = attachments.getString(i);
        String route = ROUTE + "file&id=" + entry.optInt("id") + "&slot=" + slot;
        if ("voice".equals(slot)) ui.button("پخش ویس", () -> fetchVoice(route));
        else {
            String name = "receipt".equals(slot) ? "رسید" : "سند";
            ui.button("پیش‌نمایش " + name, () -> ui.previewAttachment(
                    "https://ledger.example" + route, name, reload));
        }
    }
}
// Paging: a non-zero before means an older page is shown, and a non-zero next from the server
// means older entries remain.
if (before != 0) ui.button("جدیدترین ثبت‌ها", () -> load(employerId, projectId, 0));
int next = data.optInt("next");
if (next != 0) ui.button("ثبت‌های قدیمی‌تر", () -> load(employerId, projectId, next));
}

/**
 * JSONObject.isNull is true both for a missing key and for JSON null, so a project counts as
 * closed only when closed_at holds a value.
 */
private static boolean closed(JSONObject row) {
    return !row.isNull("closed_at");
}

/**
 * One block per currency row; expense, accrual profit and cash result lines appear only when the
 * row has an expenses key.
 */
private void showTotals(JSONArray totals) {
ui.section("خلاصه حساب", "");
if (totals.length() == 0) ui.label("گردش ثبت نشده است.");
else for (JSONObject item : rows(totals)) {
ui.section(item.optString("currency"), "");
ui.label("طلب: " + money(item, "claims"));
ui.label("دریافتی: " + money(item, "receipts"));
ui.label("پرداختی: " + money(item, "payments"));
ui.label("مانده حساب کارفرما: " + money(item, "balance"));
if (item.has("expenses")) {
    ui.label("هزینه پروژه: " + money(item, "expenses"));
    ui.label("سود/زیان بر مبنای مطالبات: " + money(item, "accrual_profit"));
    ui.label("نتیجه نقدی: " + money(item, "cash_result"));
}
}
ui.label("مانده مثبت یعنی طلب از کارفرما. مانده منفی یعنی بدهی به کارفرما.");
}

/**
 * Rechecks admin so the form is never built for other users; the revision read here is sent back
 * unchanged with the edit.
 */
private void editForm(JSONObject entry, Runnable reload) throws Exception {
if (!ui.admin()) return;
int entryId = entry.getInt("id");
int revision = entry.getInt("revision");
int kindIndex = KINDS.indexOf(entry.getString("kind"));
int currencyIndex = CURRENCIES.indexOf(entry.getString("currency"));
// An unknown kind or currency would give index -1 and a bad spinner selection, so it fails early
// and the exception reaches the caller.
if (kindIndex < 0 || currencyIndex < 0) {
    throw new IllegalArgumentException("نوع ثبت یا ارز پشتیبانی نمی‌شود.");
}
ui.shell("اصلاح ثبت #" + entryId, reload);
Spinner kind = ui.select("نوع ثبت", KIND_NAMES);
kind.setSelection(kindIndex);
// The stored amount is shown without trailing zeros: "1500.500000" becomes "1500.5" and "1500.000"
// becomes "1500".
EditText amount = ui.input("مبلغ",
        new BigDecimal(entry.getString("amount")).stripTrailingZeros().toPlainString(), true);
Spinner currency = ui.select("ارز", CURRENCY_NAMES);
currency.setSelection(currencyIndex);
String today = LocalDate.now(ZoneId.of("Asia/Tehran")).toString();
WorkforceDatePicker date = new WorkforceDatePicker(ui, "تاریخ ثبت",
        entry.getString("occurred_on"), today);
EditText description = memo("شرح و مبنای ثبت", entry.getString("description"), 2000);
EditText reason = memo("دلیل اصلاح", "", 500);
ui.label("پیوست‌های این ثبت حفظ می‌شوند.");
ui.primary(ui.button("ذخیره اصلاح", () -> {
    try {
        // Accepted amounts have 1 to 14 integer digits, optionally 1 to 6 decimals, and must be
        // above zero: "0.0" fails the sign test and "1.1234567" fails the pattern. Separators are
        // normalised as in the entry form.
        String value = Rules.amount(amount.getText().toString());
        if (!value.matches("[0-9]{1,14}(\\.[0-9]{1,6})?")
                || new BigDecimal(value).signum() <= 0) {
            amount.setError("مبلغ معتبر وارد کنید.");
            return;
        }
        String text = description.getText().toString().trim();
        if (text.isEmpty()) {
            description.setError("شرح ثبت را وارد کنید.");
            return;
        }
        String why = reason.getText().toString().trim();
        if (why.isEmpty()) {
            reason.setError("دلیل اصلاح را وارد کنید.");
            return;
        }
        JSONObject body = MainActivity.obj("id", entryId, "revision", revision,
                "kind", KINDS.get(kind.getSelectedItemPosition()),
                "amount", value,
                "currency", CURRENCIES.get(currency.getSelectedItemPosition()),
                "occurred_on", date.read(false), "description", text,
                "reason", why);
        // On success a toast is shown and reload redraws the page the edit was opened from.
        ui.run(() -> api.request(ROUTE + "edit", body), ignored -> {
            ui.toast("اصلاح ثبت ذخیره شد.");
            reload.run();
        });
    } catch (Exception error) {
        // Falls back to a generic message when the exception carries none.
        ui.toast(error.getMessage() == null ? "اطلاعات ثبت را بررسی کنید." : error.getMessage());
    }
}));
}

/**
 * Multi-line text field of at least two rows whose length is capped by a filter on input.
 */
private EditText memo(String label, String value, int limit) {
EditText input = ui.input(label, value, false);
input.setSingleLine(false);
input.setInputType(android.text.InputType.TYPE_CLASS_TEXT
| android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
| android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
input.setMinLines(2);
input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(limit) });
return input;
}

/**
 * Zero creates an employer; any other value creates a project under that employer. The key is made
 * once per form, so repeated taps of Save send the same request_key.
 */
private void nameForm(int employer) {
boolean project = employer != 0;
String key = UUID.randomUUID().toString();
ui.shell(project ? "پروژه جدید" : "کارفرمای جدید", () -> load(employer, 0, 0));
EditText name = ui.input(project ? "نام پروژه" : "نام کارفرما", "", false);
name.setFilters(new InputFilter[] { new InputFilter.LengthFilter(160) });
ui.primary(ui.button("ذخیره", () -> {
try {
String value = name.getText().toString().trim();
if (value.isEmpty()) throw new IllegalArgumentException("نام را وارد کنید.");
JSONObject body = MainActivity.obj("name", value, "employer_id", employer, "request_key", key);
ui.run(() -> api.request(ROUTE + (project ? "add_project" : "add_employer"), body), data -> {
int id = ((JSONObject) data).getInt("id");
// A new employer is opened at employer level; a new project is opened inside its employer.
load(project ? employer : id, project ? id : 0, 0);
});
} catch (Exception error) { ui.toast(error.getMessage()); }
}));
}

/**
 * Creating a Draft and storing it in draft makes earlier forms' pending file picks and permission
 * callbacks stale.
 */
private void entryForm(JSONObject employer, int currentProject, List<JSONObject> projects) {
int employerId = employer.optInt("id");
ui.shell("ثبت گردش حساب", () -> load(employerId, currentProject, 0));
Draft next = new Draft();
draft = next;
ui.label(employer.optString("name"));
List<String> names = new ArrayList<>();
// The placeholder takes position 0, so spinner position i maps to projects.get(i - 1); if the
// current project is the second open project, position 2 is preselected.
names.add("پروژه را انتخاب کنید");
int selected = 0;
for (JSONObject item : projects) {
    int id = item.optInt("id");
    names.add(item.optString("name") + " (#" + id + ")");
    if (id == currentProject) selected = names.size() - 1;
}
Spinner projectSpinner = ui.select("پروژه", names);
projectSpinner.setSelection(selected);
Spinner kind = ui.select("نوع ثبت", KIND_NAMES);
EditText amount = ui.input("مبلغ", "", true);
Spinner currency = ui.select("ارز", CURRENCY_NAMES);
String today = LocalDate.now(ZoneId.of("Asia/Tehran")).toString();
WorkforceDatePicker date = new WorkforceDatePicker(ui, "تاریخ ثبت", today, today);
EditText description = ui.input("شرح و مبنای ثبت", "", false);
description.setSingleLine(false);
description.setInputType(android.text.InputType.TYPE_CLASS_TEXT
        | android.text.InputType.TYPE_TEXT_FLAG_MULTI_LINE
        | android.text.InputType.TYPE_TEXT_FLAG_CAP_SENTENCES);
description.setMinLines(3);
description.setFilters(new InputFilter[] { new InputFilter.LengthFilter(2000) });
pickAttachment(next, "receipt", "رسید");
pickAttachment(next, "document", "سند");
next.voiceStatus = ui.label("ویس انتخاب نشده است.");
next.recordButton = ui.button("ضبط ویس", () -> record(next));
// Plays the local recording only after one exists.
ui.button("پخش ویس ضبط‌شده", () -> { if (next.voice != null) play(next.voice); else ui.toast("ابتدا ویس ضبط کنید."); });
// Stops any recording or playback before deleting the file, then resets the status text.
ui.button("حذف ویس ضبط‌شده", () -> {
    stopMedia();
    if (next.voice != null) next.voice.delete();
    next.voice = null;
    next.voiceStatus.setText("ویس انتخاب نشده است.");
});
ui.primary(ui.button("ثبت و ارسال", () -> {
    try {
        // Saving is refused while recording, since the voice file is not yet final.
        if (recorder != null) throw new IllegalArgumentException("ابتدا ضبط ویس را تمام کنید.");
        int index = projectSpinner.getSelectedItemPosition();
        if (index <= 0) throw new IllegalArgumentException("پروژه را انتخاب کنید.");
        int projectId = projects.get(index - 1).optInt("id");
        // Local separators are normalised before validation: the Arabic decimal separator becomes
        // a dot, and commas, Arabic thousands separators, Arabic commas and spaces are removed, so
        // "1,250٫5" becomes "1250.5".
        String value = Rules.amount(amount.getText().toString());
        if (!value.matches("[0-9]{1,14}(\\.[0-9]{1,6})?")
                || new BigDecimal(value).signum() <= 0) {
            throw new IllegalArgumentException("مبلغ معتبر وارد کنید.");
        }
        String text = description.getText().toString().trim();
        if (text.isEmpty()) throw new IllegalArgumentException("شرح و مبنای ثبت را وارد کنید.");
        JSONObject body = MainActivity.obj("project_id", projectId, "request_key", next.key,
                "kind", KINDS.get(kind.getSelectedItemPosition()), "amount", value,
                "currency", CURRENCIES.get(currency.getSelectedItemPosition()),
                "occurred_on", date.read(false), "description", text);
        // The attachment map and voice reference are captured now, so edits to the form during the
        // upload do not change what is sent.
        LinkedHashMap<String, ReceiptFile> files = new LinkedHashMap<>(next.attachments);
        File voice = next.voice;
        ui.run(() -> api.sendEmployerEntry(ROUTE + "save", body, files, voice),
                data -> {
                    ui.toast("گردش حساب ثبت شد.");
                    load(employerId, projectId, 0);
                });
    } catch (Exception error) { ui.toast(error.getMessage()); }
}));
}

/**
 * Each slot gets a status label and pick and remove buttons; attachments are keyed by slot, so a
 * second pick replaces the first.
 */
private void pickAttachment(Draft next, String kind, String label) {
TextView status = ui.label(label + " انتخاب نشده است.");
ui.button("انتخاب " + label, () -> ui.pickReceipt(uri -> ui.run(
() -> ReceiptFile.select(ui, uri),
attachment -> {
// Drops a file that finished loading after its form was replaced.
if (draft != next) return;
ReceiptFile selected = (ReceiptFile) attachment;
next.attachments.put(kind, selected);
status.setText(label + " | " + selected.name);
})));
ui.button("حذف " + label, () -> {
next.attachments.remove(kind);
status.setText(label + " انتخاب نشده است.");
});
}

/**
 * Acts as a toggle: a tap while recording stops it. Without microphone permission the start is
 * deferred until permissionResult.
 */
private void record(Draft next) {
if (recorder != null) { stopRecording(); return; }
if (ui.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PERMISSION_GRANTED) {
    // The deferred start rechecks that the same form is still shown.
    permissionAction = () -> { if (draft == next) startRecording(next); };
    ui.requestPermissions(new String[] { Manifest.permission.RECORD_AUDIO }, RECORD_PERMISSION);
} else startRecording(next);
}

/**
 * The action is cleared before running, so each permission answer triggers it at most once.
 */
void permissionResult(boolean granted) {
Runnable action = permissionAction;
permissionAction = null;
if (action == null) return;
if (granted) action.run();
else ui.toast("برای ضبط ویس، دسترسی میکروفون را فعال کنید.");
}

/**
 * Playback is stopped first so only one media object is active; the Context constructor is used
 * from API 31 on.
 */
private void startRecording(Draft next) {
stopPlayer();
try {
recording = File.createTempFile("employer-voice-", ".m4a", ui.getCacheDir());
recorder = Build.VERSION.SDK_INT >= 31 ? new MediaRecorder(ui) : new MediaRecorder();
recorder.setAudioSource(MediaRecorder.AudioSource.MIC);
recorder.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
recorder.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
recorder.setAudioEncodingBitRate(64000);
recorder.setAudioSamplingRate(44100);
// 180000 ms is three minutes; reaching this or the size cap raises an info event handled below.
recorder.setMaxDuration(180000);
recorder.setMaxFileSize(VOICE_LIMIT);
recorder.setOutputFile(recording.getAbsolutePath());
recorder.setOnInfoListener((active, what, extra) -> {
// Ignores events from a recorder that has since been replaced.
if (active != recorder) return;
if (what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_DURATION_REACHED
        || what == MediaRecorder.MEDIA_RECORDER_INFO_MAX_FILESIZE_REACHED) stopRecording();
});
recorder.prepare();
recorder.start();
next.voiceStatus.setText("در حال ضبط ویس…");
next.recordButton.setText("پایان ضبط");
} catch (Exception error) {
if (recorder != null) recorder.release();
recorder = null;
if (recording != null) recording.delete();
recording = null;
ui.toast("ضبط ویس شروع نشد.");
}
}

/**
 * MediaRecorder.stop throws a RuntimeException when no valid data was captured; that, a missing
 * draft, an empty file or one above VOICE_LIMIT deletes the file, otherwise it replaces any
 * earlier voice note.
 */
private void stopRecording() {
if (recorder == null) return;
boolean ok = true;
try { recorder.stop(); }
catch (RuntimeException error) { ok = false; }
finally { recorder.release(); recorder = null; }
Draft next = draft;
if (next == null || recording == null || !ok || recording.length() <= 0
        || recording.length() > VOICE_LIMIT) {
    if (recording != null) recording.delete();
} else {
    if (next.voice != null) next.voice.delete();
    next.voice = recording;
}
recording = null;
// Button and status are reset for the draft shown now, whether or not a voice was kept.
if (next != null) {
    next.recordButton.setText("ضبط ویس");
    next.voiceStatus.setText(next.voice == null
            ? "ویس انتخاب نشده است." : "ویس ضبط شد و همراه ثبت ارسال می‌شود.");
}
}

/**
 * A 401 raises an ApiError carrying that code; anything other than 200 with an audio content type
 * fails. String.valueOf turns a null content type into "null", which also fails.
 */
private void fetchVoice(String route) {
stopPlayer();
ui.run(() -> {
HttpURLConnection connection = api.open("https://ledger.example" + route);
try {
if (connection.getResponseCode() == 401) {
throw new ApiClient.ApiError("نشست پایان یافته است.", 401);
}
if (connection.getResponseCode() != 200 || !String.valueOf(connection.getContentType()).startsWith("audio/")) {
throw new IllegalArgumentException("دریافت ویس انجام نشد.");
}
try (java.io.InputStream input = connection.getInputStream()) {
return ReceiptFile.read(input, VOICE_LIMIT);
}
} finally {
connection.disconnect();
}
},
bytes -> {
// The bytes go to a temp file that play opens, and the file is deleted once play returns.
File file = File.createTempFile("employer-voice-", ".audio", ui.getCacheDir());
try {
try (FileOutputStream output = new FileOutputStream(file)) { output.write((byte[]) bytes); }
play(file);
} finally {
file.delete();
}
});
}

/**
 * The file's descriptor is given to the player inside try-with-resources, and preparation is
 * asynchronous; the listeners compare against the player field so callbacks from a released player
 * do nothing.
 */
private void play(File file) {
stopPlayer();
try (FileInputStream input = new FileInputStream(file)) {
player = new MediaPlayer();
player.setDataSource(input.getFD());
player.setOnPreparedListener(MediaPlayer::start);
player.setOnCompletionListener(item -> { if (item == player) stopPlayer(); });
player.setOnErrorListener((item, what, extra) -> {
if (item != player) return true;
stopPlayer();
ui.toast("پخش این ویس ممکن نشد.");
return true;
});
player.prepareAsync();
} catch (Exception error) {
stopPlayer();
ui.toast("پخش ویس ممکن نشد.");
}
}

private void stopPlayer() {
if (player != null) { player.release(); player = null; }
}

/**
 * Fetches the report lines once and renders them; the PDF, calculator and copy buttons all reuse
 * the same lines and back action.
 */
private void report(int employer, int project, Runnable back) {
ui.run(() -> api.request(ROUTE + "report&employer_id=" + employer + "&project_id=" + project, null), data -> {
JSONArray lines = ((JSONObject) data).getJSONArray("lines");
ui.shell("گزارش گردش حساب", back);
ui.primary(ui.button("ذخیره فایل PDF", () -> {
pendingPdf = lines;
// File name suffix: project 7 gives "Project-7", employer 3 with no project gives "Employer-3",
// and neither gives "All".
String suffix = project != 0 ? "Project-" + project : employer == 0 ? "All" : "Employer-" + employer;
Intent create = new Intent(Intent.ACTION_CREATE_DOCUMENT).setType("application/pdf")
.addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_TITLE, "Acme-Ledger-" + suffix + ".pdf");
ui.startActivityForResult(create, EXPORT_PDF);
}));
// The calculator's return action re-runs report, fetching the lines again.
ui.button("ماشین‌حساب ارز", () -> CurrencyCalculator.open(ui,
        () -> report(employer, project, back)));
// Lines are joined with newlines; setPrimaryClip can throw for very large text, which is caught
// and reported.
ui.button("کپی برای واتساپ", () -> {
StringBuilder text = new StringBuilder();
for (JSONObject line : rows(lines)) {
if (text.length() > 0) text.append('\n');
text.append(line.optString("text"));
}
try {
ClipboardManager clipboard = (ClipboardManager) ui.getSystemService(
        android.content.Context.CLIPBOARD_SERVICE);
clipboard.setPrimaryClip(ClipData.newPlainText("گردش حساب کارفرما", text));
ui.toast("متن گزارش برای واتساپ کپی شد.");
} catch (RuntimeException error) {
ui.toast("متن گزارش برای کپی یکجا بیش از حد طولانی است.");
}
});
for (JSONObject line : rows(lines)) {
String style = line.optString("style");
String text = line.optString("text");
// Title, heading and subheading lines are drawn as sections, all others as plain labels.
boolean heading = "title".equals(style) || "heading".equals(style) || "subheading".equals(style);
if (heading) ui.section(text, ""); else ui.label(text);
}
});
}

/**
 * Consumes pendingPdf whatever the outcome, and writes only for an admin with a chosen
 * destination; mode "wt" truncates any existing content.
 */
void exportResult(Uri uri) {
JSONArray lines = pendingPdf;
pendingPdf = null;
if (lines == null || uri == null || !ui.admin()) return;
ui.runLocal(() -> {
try (
OutputStream output = ui.getContentResolver().openOutputStream(uri, "wt")) {
if (output == null) throw new IOException("Could not open PDF destination");
EmployerLedgerPdf.write(lines, output);
}
return null;
},
ignored -> ui.toast("فایل PDF ذخیره شد."));
}

/**
 * Formats with grouping and up to six decimals in US symbols: "1234567.5000" becomes
 * "1,234,567.5"; a missing key gives "0".
 */
private static String money(JSONObject row, String key) {
return new DecimalFormat("#,##0.######",
        DecimalFormatSymbols.getInstance(Locale.US))
        .format(new BigDecimal(row.optString(key, "0")));
}

/**
 * optJSONObject yields null for elements that are not objects, so the list may hold nulls.
 */
private static List<JSONObject> rows(JSONArray values) {
List<JSONObject> result = new ArrayList<>(values.length());
for (int i = 0; i < values.length(); i++) result.add(values.optJSONObject(i));
return result;
}

/**
 * One Draft per entry form: the key is the request_key for its save, attachments keep pick order,
 * and the voice file belongs to it until saved or deleted.
 */
private static final class Draft {
final String key = UUID.randomUUID().toString();
final LinkedHashMap<String, ReceiptFile> attachments = new LinkedHashMap<>();
File voice;
Button recordButton;
TextView voiceStatus;
}
}
