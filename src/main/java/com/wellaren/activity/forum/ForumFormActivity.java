package com.wellaren.activity.forum;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.wellaren.R;
import com.wellaren.context.ApplicationContext;

import common.DataResults.ActionResult;
import util.BackgroundTask;

/**
 * The forum's form screens: up to two lines and a text, sent to the forum client by the button.
 * On success the screen closes with its result code; on failure it shows the server's message.
 */
public abstract class ForumFormActivity extends AppCompatActivity {
    public ApplicationContext appContext;
    public long moduleId;
    public EditText first;
    public EditText second;
    public EditText body;
    public Button send;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_form);
        appContext = (ApplicationContext) getApplicationContext();
        moduleId = getIntent().getLongExtra("ARG_MODULE_ID", 0);
        first = findViewById(R.id.form_first);
        second = findViewById(R.id.form_second);
        body = findViewById(R.id.form_body);
        send = findViewById(R.id.form_send);
        prepare();
        send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                submitInBackground();
            }
        });
    }

    /** Sets the fields up for this screen. */
    protected abstract void prepare();

    /** Sends the form; runs in the background. */
    protected abstract ActionResult submit(String first, String second, String body);

    /** The result code on success. */
    protected int successCode() {
        return RESULT_OK;
    }

    private void submitInBackground() {
        final String a = first.getText().toString().trim();
        final String b = second.getText().toString();
        final String c = body.getText().toString().trim();
        send.setEnabled(false);
        new BackgroundTask<Void, Void, ActionResult>() {
            @Override
            protected ActionResult doInBackground(Void... params) {
                return submit(a, b, c);
            }

            @Override
            protected void onPostExecute(ActionResult result) {
                send.setEnabled(true);
                if (result.success) {
                    setResult(successCode());
                    finish();
                } else {
                    Toast.makeText(appContext, result.message, Toast.LENGTH_LONG).show();
                }
            }
        }.execute();
    }
}
