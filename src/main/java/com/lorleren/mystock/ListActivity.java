/*
 * Picker screen that shows a serialized List of User passed as PARAM_DATA and returns the tapped
 * row's position. ListAdapter reports a tap to the handler as message 1 with the position. The
 * screen then finishes with RESULT_OK and the index under INTENT_KEY_SELECTION_INDEX. Closing by
 * the back row finishes with no result set, which the caller receives as RESULT_CANCELED.
 */
package com.lorleren.mystock;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ListView;
import android.widget.TextView;

import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.ListAdapter;

import java.util.List;

public class ListActivity extends BaseActivity implements OnClickListener {
    public static String PARAM_DATA = "PARAM_DATA";
    public static String PARAM_ACTIVITY_TITLE = "PARAM_ACTIVITY_TITLE";
    public static String INTENT_KEY_SELECTION_INDEX = "INTENT_KEY_SELECTION_INDEX";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.list_activity_main);

        Intent intent = getIntent();
        // With no data there is nothing to show, so the screen closes before any view is wired.
        if(intent.getSerializableExtra(PARAM_DATA)==null){
            finish();
            return ;
        }
            
        
        String activityTitle = intent.getStringExtra(PARAM_ACTIVITY_TITLE);
        // The title keeps the layout default when the extra is missing or empty.
        if(!TextUtils.isEmpty(activityTitle)){
            TextView tv_activityTitle = (TextView)findViewById(R.id.tv_activityTitle);
            tv_activityTitle.setText(activityTitle);
        }
        findViewById(R.id.ll_back).setOnClickListener(this);
        
        // Unchecked cast: the caller must pass a serializable list of User under PARAM_DATA.
        List<User> data = (List<User>)intent.getSerializableExtra(PARAM_DATA);
        ListAdapter adapter = new ListAdapter(this, handler, data);
        ListView listView = (ListView)findViewById(R.id.list);
        listView.setDividerHeight(0);
        listView.setAdapter(adapter);
        
    }

    @Override
    public void handlerFunction(Message msg) {
        Bundle bundle = msg.getData();
        switch(msg.what){
        case 1:
            int position = bundle.getInt(ListAdapter.BUNDLE_KEY_ITEM_POSITION);
            Intent resultIntent = new Intent();
            // The index is a position in the list that was passed in, so the caller maps it back
            // to its own copy.
            resultIntent.putExtra(INTENT_KEY_SELECTION_INDEX, position);
            setResult(Activity.RESULT_OK,resultIntent);
            finish();
            break;        
        }
    }

    @Override
    public void onClick(View v) {
        switch(v.getId()){
        case R.id.ll_back:
            finish();
            break;
        }
    }
}
