/*
 * Image screen with two modes, chosen by the PARAM_KEY_UPLOAD extra. In upload mode it looks up a
 * local image id, decodes that file into the draggable view and shows a submit row. Submitting
 * runs ImageAction as a background task with the file path, and message 20 reports the outcome. In
 * view mode it loads a remote URL with Picasso. resultCode stays 0 (Activity.RESULT_CANCELED)
 * unless an upload reports state 2, and exit always hands it to the caller.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.lorleren.action.ImageAction;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.CustomProgressDialog;
import com.lorleren.component.DragImageView;
import com.lorleren.tools.FileUtils;
import com.squareup.picasso.Picasso;

import java.util.HashMap;
import java.util.Map;

public class ImageUploadActivity extends BaseActivity implements OnClickListener {

    public static String PARAM_KEY_IMAGE_SRC = "PARAM_KEY_IMAGE_SRC";
    public static String PARAM_KEY_IMAGE_ID = "PARAM_KEY_IMAGE_ID";
    public static String PARAM_KEY_UPLOAD = "PARAM_KEY_UPLOAD";
    private String TAG = "ImageUploadActivity";

    private DragImageView iv_review;
    private LinearLayout ll_submit;
    private CustomProgressDialog progressDialog;

    /**
     * Set only in upload mode when a valid id resolves; otherwise it stays null, and this is the
     * value submit sends.
     */
    private String imagePath;
    private int resultCode;
    private boolean isUpload;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.image_selected);

        Intent intent = getIntent();

        this.isUpload = intent.getBooleanExtra(PARAM_KEY_UPLOAD, false);

        findViewById(R.id.ll_back).setOnClickListener(this);
        ll_submit = (LinearLayout) findViewById(R.id.ll_submit);

        iv_review = (DragImageView) findViewById(R.id.iv_review);

        TextView tv_activityName = (TextView) findViewById(R.id.tv_activityName);

        if (isUpload) {
            ll_submit.setVisibility(View.VISIBLE);
            ll_submit.setOnClickListener(this);
            tv_activityName.setText("\u4e0a\u4f20\u56fe\u7247");

            // -1 is the default when no id extra was passed, so it marks a missing id; the view is
            // then left empty.
            int imageId = intent.getIntExtra(PARAM_KEY_IMAGE_ID, -1);
            Log.e(TAG, "image id:" + imageId);
            if (imageId == -1)
                Log.e(TAG, "image id is empty");
            else {

                imagePath = FileUtils.getInstance().getImagePathByImageId(this, imageId);
                // An empty path means the id matched no local file, so the placeholder drawable is
                // shown instead of decoding.
                if (!TextUtils.isEmpty(imagePath)) {
                    Bitmap bitmap = FileUtils.getInstance().getBitmapByFilePath(imagePath, iv_review.getWidth(),
                            iv_review.getHeight());
                    iv_review.setImageBitmap(bitmap);
                } else {
                    iv_review.setImageResource(R.drawable.ic_nosources);// 加载本地不存在提示
                }
            }

        } else {
            tv_activityName.setText("\u67e5\u770b\u56fe\u7247");
            String imageUrl = intent.getStringExtra(PARAM_KEY_IMAGE_SRC);

            if (TextUtils.isEmpty(imageUrl)) {
                Log.e(TAG, "image url is empty");
            } else {
                // The same drawable serves as the placeholder while loading and as the image shown
                // when loading fails.
                Picasso.with(this).load(imageUrl).placeholder(R.drawable.ic_nosources).error(R.drawable.ic_nosources)
                        .into(iv_review);
            }
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.ll_back:
            exit();
            break;
        case R.id.ll_submit:
            // Created on the first submit and reused afterwards, because handlerFunction dismisses
            // this same instance.
            if(progressDialog==null)progressDialog=new CustomProgressDialog(this, false);
            progressDialog.show();
            Map<String,Object> param = new HashMap<String,Object>();
            param.put("PARAM_BITMAP_PATH", imagePath);
            // Code 20 is the message handlerFunction waits for, and the task reports to this
            // activity's handler.
            ImageAction uploadAction = new ImageAction(20, handler);
            newTask(uploadAction, param);
            break;
        }
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch(msg.what){
        case 20:
            // The message is shown whatever the state. Only state 2 sets RESULT_OK and closes; any
            // other state keeps the screen open so the user can submit again.
            progressDialog.dismiss();
            int state = bundle.getInt("BUNDLE_KEY_STATE");
            String uploadMsg = bundle.getString("BUNDLE_KEY_MSG");
            Toast.makeText(this, uploadMsg, Toast.LENGTH_SHORT).show();
            if(state==2){
                resultCode = Activity.RESULT_OK;
                exit();
            }
            break;
        }
    }

    @Override
    public void exit() {
        setResult(resultCode);
        super.exit();
    }
}
