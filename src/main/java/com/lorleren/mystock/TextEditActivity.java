/*
 * Edits a text of up to 200 characters. The starting text arrives through the PAGRAM_CONTENT
 * extra. A TextCountWatcher on the input posts count messages to the handler, and handlerFunction
 * writes those counts into tv_textCount in a colour that shows whether the limit is exceeded. Save
 * is refused while the watcher's isOverMax is set; otherwise it returns the text under
 * INTENT_KEY_CONTENT with RESULT_OK.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.component.BaseActivity;
import com.lorleren.component.InputEditView;
import com.lorleren.component.TextCountWatcher;

public class TextEditActivity extends BaseActivity implements View.OnClickListener {
    private InputEditView et_input;
    private TextView tv_textCount;

    /**
     * The input key and the result key below hold the same string "CONTENT", so the caller reads
     * its result under the same name it used for the input.
     */
    public static String PAGRAM_CONTENT = "CONTENT";
    public static String INTENT_KEY_CONTENT = "CONTENT";

    private TextCountWatcher textCountWatcher;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.user_setting_edit);

        // The watcher is limited to 200 and reports through this activity's handler. It is
        // attached before the prefill below runs.
        textCountWatcher = new TextCountWatcher(handler, 200);

        et_input = (InputEditView) findViewById(R.id.et_input);
        et_input.addTextChangedListener(textCountWatcher);

        tv_textCount = (TextView) findViewById(R.id.tv_textCount);

        findViewById(R.id.ll_back).setOnClickListener(this);
        findViewById(R.id.ll_save).setOnClickListener(this);

        Intent intent = getIntent();
        String content = intent.getStringExtra(PAGRAM_CONTENT);
        // A missing or empty extra leaves the input empty.
        if (!TextUtils.isEmpty(content)) {
            et_input.setText(content);
            // The cursor is placed after the last character, so typing continues at the end of the
            // prefilled text.
            et_input.setSelection(content.length());
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch (msg.what) {
        // 0: text is over the maximum length
        case 0: {
            tv_textCount.setText(String.valueOf(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT)));
            // The count is shown in opaque red while the text is over the limit.
            tv_textCount.setTextColor(0xffe53333);
        }
            break;
        // 1: text is within the maximum length
        case 1: {
            tv_textCount.setText(String.valueOf(bundle.getInt(TextCountWatcher.BUNDLE_KEY_TEXTCOUNT)));
            // The count goes back to dark grey once the text is within the limit again.
            tv_textCount.setTextColor(0xff333333);
        }
            break;
        default:
            break;
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
        case R.id.ll_back: {
            finish();
        }
            break;
        case R.id.ll_save: {
            // The flag is read straight from the watcher, so the check uses whatever the watcher
            // last computed.
            if (textCountWatcher.isOverMax) {
                Toast.makeText(this, "输入的内容超过最大字数", Toast.LENGTH_SHORT).show();
            } else {
                String content = String.valueOf(et_input.getText());
                Intent intent = new Intent();
                intent.putExtra(INTENT_KEY_CONTENT, content);
                // Only Save sets a result. Back just finishes, which leaves the platform default
                // of RESULT_CANCELED.
                setResult(RESULT_OK, intent);
                finish();
            }
        }
            break;

        default:
            break;
        }
    }

}
