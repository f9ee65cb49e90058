/*
 * Tests the employer ledger end to end under Robolectric. Each test starts an HttpServer from
 * LedgerStub on a free port, seeds data through ApiClient, and then starts MainActivity pointed at
 * the same server through the "settings" preferences. The tests drive the UI by tapping views
 * found by their text or hint. Because the app's requests run on background threads, the tests
 * wait by idling the main looper until a view or toast appears. Picked files, export targets, the
 * microphone file and media playback are all supplied through Robolectric shadows.
 */
package com.calsaren.finance;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The jobs of the employer ledger, from MainActivity against the server stand-in in stubs/.
 */
@RunWith(RobolectricTestRunner.class)
public class EmployerLedgerTest {
    /**
     * Route prefix; the action name is appended, and any extra query fields follow it.
     */
    private static final String ROUTE = "/employer-ledger-api.php?action=";
    private HttpServer server;
    private ApiClient api;
    private MainActivity activity;
    private MediaPlayer player;

    @Before
    public void serve() throws Exception {
        // Port 0 lets the system choose a free port, which is read back for both ApiClient and the
        // preferences.
        server = LedgerStub.start(0);
        api = new ApiClient("http://127.0.0.1:" + server.getAddress().getPort());
    }

    @After
    public void stop() {
        // Stops at once with no delay; in the server-error test, server points to the restarted
        // server, so that one is the one stopped.
        server.stop(0);
    }

    private void start(boolean admin) {
        // commit writes synchronously before the activity is built, because onCreate reads
        // "server" immediately.
        RuntimeEnvironment.getApplication().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("server", "http://127.0.0.1:" + server.getAddress().getPort()).putBoolean("admin", admin).commit();
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    private int add(String action, String name, int employer) throws Exception {
        // The name is also used as request_key, and createsEmployerOnceAndRefusesEmptyName asserts
        // that repeating it returns the same id.
        return api.request(ROUTE + action, MainActivity.obj("name", name, "employer_id", employer, "request_key", name)).getInt("id");
    }

    private int entry(int project, String kind, String amount, String currency, String description) throws Exception {
        // The description is used as the request_key, the date is fixed at 2025-03-21, and the
        // entry is sent with no files and no voice.
        return api.sendEmployerEntry(ROUTE + "save", MainActivity.obj("project_id", project, "request_key", description, "kind", kind,
                "amount", amount, "currency", currency, "occurred_on", "2025-03-21", "description", description), new LinkedHashMap<>(), null).getInt("id");
    }

    /** An employer "Acme" with project "P1" (#2). */
    private int project() throws Exception {
        // The employer is created first, and its returned id becomes the project's employer_id.
        return add("add_project", "P1", add("add_employer", "Acme", 0));
    }

    private void open(boolean admin, int project) throws Exception {
        start(admin);
        tap("Acme");
        // A project row reads as name, id in parentheses and open status; the project screen
        // header then shows employer, id and status.
        tap("P1 (#" + project + ") | باز");
        shows("Acme | پروژه #" + project + " | باز");
    }

    /** The entry form of a new project, amount 5 and description filled in. */
    private void entryForm(String description) throws Exception {
        open(false, project());
        tap("ثبت طلب، دریافت، پرداخت یا هزینه");
        type("مبلغ", "5");
        type("شرح و مبنای ثبت", description);
    }

    private static List<View> views(View view, List<View> found) {
        found.add(view);
        // Walks the tree depth-first, adding each parent before its children.
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) views(((ViewGroup) view).getChildAt(i), found);
        return found;
    }

    private TextView find(String text) {
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) {
            // Matches either the visible text or the hint, so empty EditTexts can be found by
            // their hint; the first match in tree order wins.
            if (view instanceof TextView && (text.equals(((TextView) view).getText().toString()) || text.equals(String.valueOf(((TextView) view).getHint())))) return (TextView) view;
        }
        return null;
    }

    /** Runs the main looper, for up to four seconds, until done holds. */
    private static void until(java.util.function.BooleanSupplier done) throws Exception {
        // 400 rounds of 10 ms give about four seconds; the sleep lets the app's background threads
        // make progress between idles.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        // One more idle, so UI callbacks posted by the work that satisfied the condition have run
        // before the test asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The view whose text or hint is text, once it shows. */
    private TextView shows(String text) throws Exception {
        until(() -> find(text) != null);
        // Fails with the missing text when the view never appears.
        assertNotNull("not shown: " + text, find(text));
        return find(text);
    }

    private void tap(String text) throws Exception {
        // performClick returns false for a view with no click listener, so tapping a plain label
        // fails the test.
        assertTrue(shows(text).performClick());
    }

    private void type(String hint, String text) throws Exception {
        ((EditText) shows(hint)).setText(text);
    }

    private void toasted(String text) throws Exception {
        // Only the latest toast is compared, so a matching toast left from an earlier step would
        // satisfy this at once.
        until(() -> text.equals(ShadowToast.getTextOfLatestToast()));
        assertEquals(text, ShadowToast.getTextOfLatestToast());
    }

    private Spinner spinner(int index) {
        List<View> found = new ArrayList<>();
        for (View view : views(activity.getWindow().getDecorView(), new ArrayList<>())) if (view instanceof Spinner) found.add(view);
        // Spinners are indexed in depth-first order across the current screen.
        return (Spinner) found.get(index);
    }

    /** Picks a file for the current picker, as the document picker would hand it back. */
    private void pick(String button, String name, String bytes) throws Exception {
        // The tap makes the app call startActivityForResult; the intent is collected with
        // getNextStartedActivityForResult and answered with the registered uri.
        tap(button);
        Uri uri = Uri.parse("content://picked/" + name);
        // The string's UTF-8 bytes become the picked file's contents when the app reads it through
        // the resolver.
        shadowOf(activity.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream(bytes.getBytes(StandardCharsets.UTF_8)));
        shadowOf(activity).receiveResult(shadowOf(activity).getNextStartedActivityForResult().intent, Activity.RESULT_OK, new Intent().setData(uri));
    }

    private void playable() {
        // Cleared so that playing() waits for a player created after this point.
        player = null;
        // Every source reports a 1000 ms duration with no preparation delay, so preparing and
        // starting succeed.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((created, shadow) -> player = created);
    }

    private void playing() throws Exception {
        until(() -> player != null && player.isPlaying());
        assertTrue(player.isPlaying());
    }

    /** Records a voice note in the open entry form, the test writing what the microphone would. */
    private void recordVoice() throws Exception {
        // Granting first means the record tap starts recording instead of asking for permission.
        shadowOf(activity.getApplication()).grantPermissions(android.Manifest.permission.RECORD_AUDIO);
        tap("ضبط ویس");
        // Every .m4a file in the cache directory gets three bytes, so the recording has content to
        // send and play.
        for (File file : activity.getCacheDir().listFiles()) {
            if (file.getName().endsWith(".m4a")) try (FileOutputStream output = new FileOutputStream(file)) { output.write(new byte[] {1, 2, 3}); }
        }
        tap("پایان ضبط");
        shows("ویس ضبط شد و همراه ثبت ارسال می‌شود.");
    }

    private void openReport(String button) throws Exception {
        tap(button);
        shows("گزارش گردش حساب کارفرما | " + LocalDate.now());
    }

    @Test
    public void listsEmployers() throws Exception {
        start(false);
        // An empty server shows the empty-list message.
        shows("کارفرمایی ثبت نشده است.");
        add("add_employer", "Acme", 0);
        tap("کارفرمای جدید");
        // Going Back from the new-employer form reloads the list, which now includes the employer
        // added through the API.
        activity.onBackPressed();
        shows("Acme");
        assertNull(find("کارفرمایی ثبت نشده است."));
    }

    @Test
    public void createsEmployerOnceAndRefusesEmptyName() throws Exception {
        start(false);
        tap("کارفرمای جدید");
        // Saving with an empty name is refused with a toast; the padded name is then saved
        // trimmed, as the title shows.
        tap("ذخیره");
        toasted("نام را وارد کنید.");
        type("نام کارفرما", " Acme ");
        tap("ذخیره");
        shows("پروژه جدید");
        assertEquals("Acme", activity.getTitle().toString());
        // Adding twice with the same name, and so the same request_key, returns the same id.
        assertEquals(add("add_employer", "Beta", 0), add("add_employer", "Beta", 0));
    }

    @Test
    public void showsEmployerTotalsAndProjects() throws Exception {
        int employer = add("add_employer", "Acme", 0);
        int open = add("add_project", "P1", employer);
        int closed = add("add_project", "P2", employer);
        entry(open, "claim", "100", "USD", "a");
        entry(open, "receipt", "30", "USD", "b");
        entry(open, "payment", "5", "USD", "c");
        entry(closed, "expense", "20.5", "USD", "d");
        // The second project is closed through the API before the activity starts.
        api.request(ROUTE + "close", MainActivity.obj("project_id", closed));
        start(false);
        tap("Acme");
        // Worked totals: balance = claim 100 − receipt 30 + payment 5 = 75. The 20.5 expense
        // counts even though its project is closed. The claims-basis result is 100 − 20.5 = 79.5,
        // and the cash result is 30 − 5 − 20.5 = 4.5.
        shows("مانده حساب کارفرما: 75");
        shows("هزینه پروژه: 20.5");
        shows("سود/زیان بر مبنای مطالبات: 79.5");
        shows("نتیجه نقدی: 4.5");
        shows("P1 (#" + open + ") | باز");
        shows("P2 (#" + closed + ") | بسته");
    }

    @Test
    public void createsProject() throws Exception {
        add("add_employer", "Acme", 0);
        start(false);
        tap("Acme");
        tap("پروژه جدید");
        type("نام پروژه", "Tower");
        tap("ذخیره");
        // The new project opens straight away with id 2, after the employer's id 1, and its name
        // becomes the title.
        shows("Acme | پروژه #2 | باز");
        assertEquals("Tower", activity.getTitle().toString());
    }

    @Test
    public void pagesProjectEntriesNewestFirst() throws Exception {
        int project = project();
        // Creates PAGE + 2 claims of 1 each, numbered 1 to PAGE + 2 in their descriptions.
        for (int i = 1; i <= LedgerStub.PAGE + 2; i++) entry(project, "claim", "1", "USD", "entry " + i);
        open(false, project);
        // The first page shows the newest PAGE entries, from PAGE + 2 down to 3, so entry 2 is
        // absent; a non-admin also sees no edit button.
        shows("entry " + (LedgerStub.PAGE + 2));
        assertNull(find("اصلاح ثبت"));
        assertNull(find("entry 2"));
        // The older page holds only entries 2 and 1 and offers no further older page.
        tap("ثبت‌های قدیمی‌تر");
        shows("entry 1");
        assertNull(find("entry 3"));
        assertNull(find("ثبت‌های قدیمی‌تر"));
        tap("جدیدترین ثبت‌ها");
        shows("entry 3");
        // The claim total counts all PAGE + 2 entries, not just the page on screen.
        shows("طلب: " + (LedgerStub.PAGE + 2));
    }

    @Test
    public void closesProjectAfterConfirmation() throws Exception {
        int project = project();
        open(false, project);
        shows("ثبت طلب، دریافت، پرداخت یا هزینه");
        tap("بستن پروژه");
        // Confirms through the positive button of the dialog that the close button opens.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shows("Acme | پروژه #" + project + " | بسته");
        // The close date is today shown in both calendars, and the entry and close buttons are
        // gone once the project is closed.
        shows("تاریخ بسته‌شدن: " + WorkforceDatePicker.both(LocalDate.now().toString()));
        assertNull(find("ثبت طلب، دریافت، پرداخت یا هزینه"));
        assertNull(find("بستن پروژه"));
    }

    @Test
    public void savesEntriesWithLocalDigitsAndRefusesBadOnes() throws Exception {
        open(false, project());
        tap("ثبت طلب، دریافت، پرداخت یا هزینه");
        // Persian digits followed by a letter fail the amount check.
        type("مبلغ", "۱۲a");
        type("شرح و مبنای ثبت", "claim");
        tap("ثبت و ارسال");
        toasted("مبلغ معتبر وارد کنید.");
        // Persian digits with an Arabic thousands separator and an Arabic decimal separator read
        // as 1250.5, displayed grouped as 1,250.5.
        type("مبلغ", "۱٬۲۵۰٫۵");
        type("شرح و مبنای ثبت", "  ");
        tap("ثبت و ارسال");
        toasted("شرح و مبنای ثبت را وارد کنید.");
        type("شرح و مبنای ثبت", "claim");
        tap("ثبت و ارسال");
        toasted("گردش حساب ثبت شد.");
        shows("ثبت طلب | 1,250.5 USD");
        tap("ثبت طلب، دریافت، پرداخت یا هزینه");
        // The second and third spinners are each moved to their second item, which the result
        // shows as a receipt in IQD.
        spinner(1).setSelection(1);
        spinner(2).setSelection(1);
        // Arabic-Indic digits for 3000.
        type("مبلغ", "٣٠٠٠");
        type("شرح و مبنای ثبت", "cash");
        tap("ثبت و ارسال");
        shows("دریافت از کارفرما | 3,000 IQD");
        shows("دریافتی: 3,000");
    }

    @Test
    public void refusesBadAndFutureDates() throws Exception {
        entryForm("x");
        // Slashes fail the yyyy-MM-dd parse.
        type("تاریخ ثبت", "2025/03/21");
        tap("ثبت و ارسال");
        toasted("تاریخ را به صورت ۲۰۲۵-۰۳-۲۱ وارد کنید.");
        // Tomorrow, counted by the Asia/Tehran date, is refused as a date after today.
        type("تاریخ ثبت", LocalDate.now(ZoneId.of("Asia/Tehran")).plusDays(1).toString());
        tap("ثبت و ارسال");
        toasted("تاریخ نمی‌تواند بعد از امروز باشد.");
        // A date in Persian digits is accepted, and the entry is listed with its date and id 3.
        type("تاریخ ثبت", "۲۰۲۵-۰۳-۲۱");
        tap("ثبت و ارسال");
        shows("2025-03-21 | #3");
    }

    @Test
    public void recordsPlaysAndDeletesVoiceNote() throws Exception {
        open(false, project());
        tap("ثبت طلب، دریافت، پرداخت یا هزینه");
        tap("ضبط ویس");
        // The denial is delivered straight to the activity, which answers with the
        // microphone-permission toast.
        activity.onRequestPermissionsResult(EmployerLedgerScreen.RECORD_PERMISSION,
                new String[] {android.Manifest.permission.RECORD_AUDIO}, new int[] {PackageManager.PERMISSION_DENIED});
        toasted("برای ضبط ویس، دسترسی میکروفون را فعال کنید.");
        recordVoice();
        playable();
        tap("پخش ویس ضبط‌شده");
        playing();
        // After the voice is deleted, the form shows that no voice is chosen and the play button
        // only toasts a hint.
        tap("حذف ویس ضبط‌شده");
        shows("ویس انتخاب نشده است.");
        tap("پخش ویس ضبط‌شده");
        toasted("ابتدا ویس ضبط کنید.");
    }

    @Test
    public void playsSavedVoiceFromServer() throws Exception {
        entryForm("spoken");
        recordVoice();
        // After upload the saved entry offers its voice, which is fetched from the server and
        // plays.
        tap("ثبت و ارسال");
        playable();
        tap("پخش ویس");
        playing();
    }

    @Test
    public void previewsReceiptAndDocument() throws Exception {
        entryForm("bought");
        // Each pick shows its slot label next to the picked file name.
        pick("انتخاب رسید", "receipt.png", "png-bytes");
        shows("رسید | receipt.png");
        pick("انتخاب سند", "contract.pdf", "%PDF-1.4");
        shows("سند | contract.pdf");
        tap("ثبت و ارسال");
        tap("پیش‌نمایش رسید");
        // "png-bytes" is 9 bytes and "%PDF-1.4" is 8; the types shown come from the server's reply
        // headers.
        shows("رسید | image/png | 9 بایت");
        // Back returns from the preview to the entry screen, which offers the next preview.
        activity.onBackPressed();
        tap("پیش‌نمایش سند");
        shows("سند | application/pdf | 8 بایت");
    }

    @Test
    public void adminEditsEntryWithReasonAndStaleRevisionIsRefused() throws Exception {
        int project = project();
        int id = entry(project, "claim", "100", "USD", "first");
        open(true, project);
        tap("اصلاح ثبت");
        type("مبلغ", "250");
        tap("ذخیره اصلاح");
        // A missing reason shows up as an error on the reason field rather than as a toast.
        assertEquals("دلیل اصلاح را وارد کنید.", String.valueOf(shows("دلیل اصلاح").getError()));
        type("دلیل اصلاح", "typo");
        tap("ذخیره اصلاح");
        toasted("اصلاح ثبت ذخیره شد.");
        shows("ثبت طلب | 250 USD");
        tap("اصلاح ثبت");
        type("دلیل اصلاح", "late");
        // Editing through the API with revision 2 while the form is open moves the entry to
        // revision 3, so the form's copy is now stale.
        api.request(ROUTE + "edit", MainActivity.obj("id", id, "revision", 2, "kind", "claim", "amount", "300",
                "currency", "USD", "occurred_on", "2025-03-21", "description", "first", "reason", "other"));
        tap("ذخیره اصلاح");
        toasted("این ثبت در این فاصله تغییر کرده است؛ دوباره باز کنید.");
        // Revision 1 at creation, 2 after the admin edit, 3 after the API edit; still 3 here, so
        // the refused save changed nothing.
        assertEquals(3, api.request(ROUTE + "entry&id=" + id, null).getJSONObject("entry").getInt("revision"));
    }

    @Test
    public void reportsAllEmployersOneEmployerAndOneProject() throws Exception {
        int employer = add("add_employer", "Acme", 0);
        int one = add("add_project", "P1", employer);
        add("add_project", "P2", employer);
        add("add_employer", "Beta", 0);
        entry(one, "claim", "100", "USD", "work");
        start(false);
        openReport("گزارش همه کارفرماها");
        // The employer heading is bold; Beta appears with no projects, and P2 appears with no
        // entries.
        assertEquals(Typeface.BOLD, shows("کارفرما: Beta").getTypeface().getStyle());
        shows("پروژه: P2 (#3)");
        shows("2025-03-21 | طلب | 100 USD | work");
        // Each currency gets a totals line: claim 100, nothing received or paid, balance 100.
        shows("جمع USD: طلب 100 | دریافتی 0 | پرداختی 0 | مانده 100");
        activity.onBackPressed();
        tap("Acme");
        openReport("گزارش کامل کارفرما");
        shows("پروژه: P2 (#3)");
        // The employer report leaves out other employers, and the project report below leaves out
        // sibling projects.
        assertNull(find("کارفرما: Beta"));
        activity.onBackPressed();
        tap("P1 (#2) | باز");
        openReport("گزارش این پروژه");
        shows("پروژه: P1 (#2)");
        assertNull(find("پروژه: P2 (#3)"));
    }

    /** PdfDocument has no working native side under Robolectric, so the test stops where the file is opened for it. */
    @Test
    public void exportsPdfForAdminOnly() throws Exception {
        // Runs once as admin and once not, with a fresh activity each time; Acme is added again
        // under the same request key.
        for (boolean admin : new boolean[] {true, false}) {
            add("add_employer", "Acme", 0);
            start(admin);
            openReport("گزارش همه کارفرماها");
            for (int result : new int[] {Activity.RESULT_CANCELED, Activity.RESULT_OK}) {
                tap("ذخیره فایل PDF");
                Intent create = shadowOf(activity).getNextStartedActivityForResult().intent;
                assertEquals(Intent.ACTION_CREATE_DOCUMENT, create.getAction());
                Uri uri = Uri.parse("content://saved/" + admin + result);
                int[] opened = {0};
                // Counts each time the app opens an output stream for the chosen uri.
                shadowOf(activity.getContentResolver()).registerOutputStreamSupplier(uri, () -> { opened[0]++; return new ByteArrayOutputStream(); });
                shadowOf(activity).receiveResult(create, result, new Intent().setData(uri));
                // Only an admin who confirms the save opens the file; cancelling, or not being
                // admin, writes nothing.
                assertEquals(admin && result == Activity.RESULT_OK ? 1 : 0, opened[0]);
            }
        }
    }

    @Test
    public void convertsCurrencyAndReturnsToReport() throws Exception {
        start(false);
        openReport("گزارش همه کارفرماها");
        tap("ماشین‌حساب ارز");
        type("مبلغ", "abc");
        type("نرخ تبدیل", "1500");
        tap("محاسبه");
        toasted("مبلغ و نرخ معتبر وارد کنید.");
        // Only the target spinner changes, to its second currency; the source stays on its first,
        // which the result shows as USD.
        spinner(1).setSelection(1);
        type("مبلغ", "۱۰٫۵");
        tap("محاسبه");
        // 10.5 × 1500 = 15750, printed with no trailing zeros.
        shows("10.5 USD = 15750 IQD");
        tap("بازگشت به گزارش");
        shows("گزارش گردش حساب کارفرما | " + LocalDate.now());
    }

    @Test
    public void copiesReportForWhatsApp() throws Exception {
        entry(add("add_project", "P1", add("add_employer", "Acme", 0)), "claim", "100", "USD", "work");
        start(false);
        openReport("گزارش همه کارفرماها");
        tap("کپی برای واتساپ");
        toasted("متن گزارش برای واتساپ کپی شد.");
        // Reads the text of the first item of the clip the app put on the clipboard.
        String text = ((ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE)).getPrimaryClip().getItemAt(0).getText().toString();
        // The copied text starts with the report title and today's date, then the employer and
        // project lines, separated by newlines.
        assertTrue(text.startsWith("گزارش گردش حساب کارفرما | " + LocalDate.now() + "\nکارفرما: Acme\nپروژه: P1 (#2)\n"));
    }

    @Test
    public void backGoesFromProjectToEmployerToListAndLeaves() throws Exception {
        open(false, project());
        activity.onBackPressed();
        shows("پروژه جدید");
        activity.onBackPressed();
        shows("کارفرمای جدید");
        // Two Backs return to the employer list without finishing; the third runs the finish that
        // onCreate set.
        assertTrue(!activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void serverErrorsCarryTheirTextAndCodeAndLoadsRetry() throws Exception {
        int project = add("add_project", "P1", add("add_employer", "Acme", 0));
        api.request(ROUTE + "close", MainActivity.obj("project_id", project));
        try {
            entry(project, "claim", "1", "USD", "late");
            fail("closed project took an entry");
        } catch (ApiClient.ApiError error) {
            // A closed project refuses new entries with 409 and the server's own message.
            assertEquals(409, error.code);
            assertEquals("این پروژه بسته شده است.", error.getMessage());
        }
        try {
            api.request(ROUTE + "view&employer_id=99", null);
            fail("unknown employer shown");
        } catch (ApiClient.ApiError error) {
            // An unknown employer is answered with 404.
            assertEquals(404, error.code);
        }
        int port = server.getAddress().getPort();
        // With the server stopped, loading the list fails and a toast appears.
        server.stop(0);
        start(false);
        until(() -> ShadowToast.getTextOfLatestToast() != null);
        assertNotNull(ShadowToast.getTextOfLatestToast());
        // The new server listens on the same port, so the saved preference still reaches it; the
        // reload button then fetches Acme.
        server = LedgerStub.start(port);
        add("add_employer", "Acme", 0);
        tap("بازخوانی");
        shows("Acme");
    }

    @Test
    public void readsLocalDigitsDatesAndSizeLimits() throws Exception {
        // Mixes Persian and Arabic-Indic digits; surrounding spaces are trimmed and the ASCII dot
        // is kept.
        assertEquals("123456.7", Rules.number(" ۱۲۳٤٥٦.7 "));
        // The time part is dropped, and the date is shown in both calendars.
        assertEquals("2025-03-21 | ۱۴۰۴/۰۱/۰۱", WorkforceDatePicker.both("2025-03-21 10:00:00"));
        try {
            // 11 bytes against a limit of 10 must throw.
            ReceiptFile.read(new ByteArrayInputStream(new byte[11]), 10);
            fail("read past the limit");
        } catch (java.io.IOException error) {
            assertEquals("حجم فایل بیش از حد مجاز است.", error.getMessage());
        }
    }
}
