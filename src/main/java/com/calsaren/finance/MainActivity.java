/*
 * Hosts the ledger as screens built in code inside a single activity. shell replaces the view and
 * records the Back action, and the builder methods then append widgets to that screen in call
 * order. Slow work goes through run, which computes on a new thread and hands the result back on
 * the UI thread; any failure is shown as a toast. Results from the document picker, the PDF export
 * and the microphone permission prompt arrive here and are routed by request code to
 * EmployerLedgerScreen or to the stored picker callback.
 */
package com.calsaren.finance;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputType;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.function.Consumer;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The start: opens the employer ledger and hosts its screens, built in code. The server's address
 * and the admin flag, which the larger app's sign-in would give, are read from the "settings"
 * preferences (keys "server" and "admin").
 */
public class MainActivity extends Activity {
    /**
     * Request code that onActivityResult uses to recognise a returning document picker.
     */
    static final int PICK_RECEIPT = 47;
    private ApiClient api;
    private EmployerLedgerScreen screen;
    private LinearLayout content;
    /**
     * Back action of the current screen; each call to shell replaces it.
     */
    private Runnable back;
    /**
     * Callback from the latest pickReceipt call; a later pick overwrites it.
     */
    private Consumer<Uri> picked;

    /**
     * Work whose result is handed to a Done; both may throw.
     */
    interface Done {
        /**
         * Declared to throw, so a done step can call network or JSON code without wrapping it.
         */
        void accept(Object value) throws Exception;
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Uses ORIGIN when no "server" preference has been saved.
        api = new ApiClient(settings().getString("server", ApiClient.ORIGIN));
        screen = new EmployerLedgerScreen(this, api);
        // finish is the Back action of the first screen, so pressing Back there leaves the
        // activity.
        screen.open(this::finish);
    }

    private SharedPreferences settings() {
        return getSharedPreferences("settings", MODE_PRIVATE);
    }

    boolean admin() {
        return settings().getBoolean("admin", false);
    }

    /**
     * Starts a new empty screen; back also runs on the system Back.
     */
    void shell(String title, Runnable back) {
        // Must be called before any builder, because the builders add to content and this replaces
        // it.
        this.back = back;
        setTitle(title);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Right-to-left layout, so each row reads from the right as Persian does.
        content.setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        content.setPadding(24, 24, 24, 24);
        ScrollView scroll = new ScrollView(this);
        scroll.addView(content);
        setContentView(scroll);
    }

    Button button(String text, Runnable action) {
        Button button = new Button(this);
        button.setText(text);
        // The action runs on the UI thread at click time.
        button.setOnClickListener(view -> action.run());
        content.addView(button);
        return button;
    }

    void primary(Button button) {
        button.setBackgroundColor(0xFF00695C);
        button.setTextColor(0xFFFFFFFF);
    }

    TextView label(String text) {
        TextView label = new TextView(this);
        label.setText(text);
        content.addView(label);
        return label;
    }

    void section(String title, String subtitle) {
        TextView heading = label(title);
        heading.setTypeface(Typeface.DEFAULT_BOLD);
        heading.setTextSize(18);
        // An empty subtitle adds no second label.
        if (!subtitle.isEmpty()) label(subtitle);
    }

    Spinner select(String label, List<String> items) {
        label(label);
        Spinner spinner = new Spinner(this);
        spinner.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_spinner_item, items));
        content.addView(spinner);
        return spinner;
    }

    EditText input(String label, String value, boolean numeric) {
        EditText input = new EditText(this);
        input.setHint(label);
        input.setText(value);
        // Numeric fields get a decimal number keyboard; text fields are limited to a single line.
        if (numeric) input.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_FLAG_DECIMAL);
        else input.setSingleLine(true);
        content.addView(input);
        return input;
    }

    void toast(String text) {
        Toast.makeText(this, text, Toast.LENGTH_LONG).show();
    }

    /**
     * Runs task off the UI thread and done on it; a failure of either is toasted.
     */
    void run(Callable<Object> task, Done done) {
        // Each call starts a new plain thread, with no pool and no way to cancel it.
        new Thread(() -> {
            try {
                Object value = task.call();
                // The result is captured and passed through runLocal, so an exception thrown by
                // done is toasted just like one thrown by task.
                runOnUiThread(() -> runLocal(() -> value, done));
            } catch (Exception error) {
                runOnUiThread(() -> fail(error));
            }
        }).start();
    }

    /**
     * Runs task and done on the UI thread; a failure of either is toasted.
     */
    void runLocal(Callable<Object> task, Done done) {
        try {
            done.accept(task.call());
        } catch (Exception error) {
            fail(error);
        }
    }

    private void fail(Exception error) {
        // Exceptions with no message are shown through toString, which gives at least the class
        // name.
        toast(error.getMessage() == null ? error.toString() : error.getMessage());
    }

    /**
     * Downloads an attachment and shows it: an image as a picture, other files by type and size.
     */
    void previewAttachment(String url, String name, Runnable back) {
        shell(name, back);
        run(() -> {
            // open rewrites ORIGIN links onto the configured server.
            HttpURLConnection connection = api.open(url);
            try (InputStream input = connection.getInputStream()) {
                // The content type is read before the finally block disconnects; the body is
                // limited to ReceiptFile.LIMIT bytes.
                return new Object[] { connection.getContentType(), ReceiptFile.read(input, ReceiptFile.LIMIT) };
            } finally {
                connection.disconnect();
            }
        }, result -> {
            // String.valueOf turns a missing content type into "null", which does not start with
            // "image/", so no picture is added.
            String type = String.valueOf(((Object[]) result)[0]);
            byte[] bytes = (byte[]) ((Object[]) result)[1];
            // The label joins name, type and size in bytes, for example a 9-byte PNG shows 9.
            label(name + " | " + type + " | " + bytes.length + " بایت");
            if (type.startsWith("image/")) {
                ImageView image = new ImageView(this);
                image.setImageBitmap(BitmapFactory.decodeByteArray(bytes, 0, bytes.length));
                content.addView(image);
            }
        });
    }

    void pickReceipt(Consumer<Uri> picked) {
        this.picked = picked;
        // Accepts any MIME type but only documents that can be opened as a stream.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*").addCategory(Intent.CATEGORY_OPENABLE);
        startActivityForResult(open, PICK_RECEIPT);
    }

    /**
     * Pairs of key and value.
     */
    static JSONObject obj(Object... pairs) throws JSONException {
        JSONObject result = new JSONObject();
        // Keys sit at even indexes with their values right after. An odd count throws
        // ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
        for (int i = 0; i < pairs.length; i += 2) result.put((String) pairs[i], pairs[i + 1]);
        return result;
    }

    @Override
    public void onRequestPermissionsResult(int code, String[] permissions, int[] results) {
        if (code == EmployerLedgerScreen.RECORD_PERMISSION) {
            // Counts as granted only when the first result is a grant; an empty results array
            // counts as a denial.
            screen.permissionResult(results.length > 0 && results[0] == android.content.pm.PackageManager.PERMISSION_GRANTED);
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        // A cancelled or empty result gives a null uri. The export handler still receives it, but
        // the picker callback is not called.
        Uri uri = result == RESULT_OK && data != null ? data.getData() : null;
        if (code == EmployerLedgerScreen.EXPORT_PDF) screen.exportResult(uri);
        else if (code == PICK_RECEIPT && uri != null && picked != null) picked.accept(uri);
    }

    @Override
    public void onBackPressed() {
        // Each screen decides where Back leads; the system behaviour of closing the activity
        // applies only when no screen has set one.
        if (back != null) back.run();
        else super.onBackPressed();
    }

    @Override
    protected void onDestroy() {
        // Lets the screen release what it holds before the activity is destroyed.
        screen.clear();
        super.onDestroy();
    }
}
