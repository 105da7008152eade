/*
 * A screen that searches for users by nickname, paging 10 at a time and discarding results for
 * stale keywords. Text changes reach handlerFunction as message 4, which clears the list or starts
 * a new search through updateSearchResult. That method builds the request and runs it as a
 * SystemAction tagged 83, whose reply comes back through the same handler. pageNo and
 * loadMoreComplete are shared between the request side and the reply side, so only one next-page
 * load runs at a time. A pull-up asks for the next page, and pulling is only allowed while the
 * last reply reported more pages.
 */
package com.lorleren.mystock;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.Toast;

import com.lorleren.action.SystemAction;
import com.lorleren.bean.User;
import com.lorleren.component.BaseActivity;
import com.lorleren.component.ContactAdapter;
import com.lorleren.component.PullToRefreshBase;
import com.lorleren.component.PullToRefreshListView;
import com.lorleren.component.SearchInputWatcher;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SearchFromNetActivity extends BaseActivity implements View.OnClickListener
{
    private EditText et_input;
    private LinearLayout ll_clearKey;
    private PullToRefreshListView pv_content;
    private ListView lv_content;
    private ContactAdapter adapter;
    private ImageView iv_loading;
    private SearchInputWatcher inputWatcher;
    /**
     * Page last requested; a new search resets it to 1 and each next-page load adds one.
     */
    private int pageNo = 1;
    private final int PAGE_LIMIT = 10;
    private final int SEARACH_TYPE = 2;
    /**
     * False while a next-page request is pending; it blocks further pull-ups until a reply of type
     * 1 sets it back.
     */
    private boolean loadMoreComplete = true;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.search_from_server_main);
        findViewById(R.id.ll_back).setOnClickListener(this);
        et_input = (EditText) findViewById(R.id.et_searchInput);
        et_input.setHint("请输入用户昵称");
        inputWatcher = new SearchInputWatcher(handler);
        et_input.addTextChangedListener(inputWatcher);
        et_input.setFocusable(true);
        et_input.requestFocus();

        ll_clearKey = (LinearLayout) findViewById(R.id.ll_clear);
        ll_clearKey.setOnClickListener(this);
        pv_content = (PullToRefreshListView) findViewById(R.id.pv_content);

        // Both pull gestures start off; a successful reply turns pull-up on only when it says
        // another page exists.
        pv_content.setPullLoadEnabled(false);
        pv_content.setPullRefreshEnabled(false);
        lv_content = pv_content.getRefreshableView();
        lv_content.setDividerHeight(0);
        adapter = new ContactAdapter(this, handler);
        lv_content.setAdapter(adapter);
        pv_content.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener<ListView>()
        {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView)
            {}

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView)
            {
                // Passes false for isLoading, so the list stays visible during a next-page load
                // instead of swapping to the loading image.
                String result = updateSearchResult(false, 1, String.valueOf(et_input.getText()));
                if (result.equals(ERROR))
                {
                    // ERROR means the request was not sent, either for an empty keyword or because
                    // a load is still pending, so the pull indicator is closed here instead of
                    // waiting for a reply.
                    pv_content.onPullUpRefreshComplete();
                }
            }
        });
        iv_loading = (ImageView) findViewById(R.id.iv_loading);

    }

    @Override
    public void handlerFunction(Message msg)
    {
        Bundle bundle = msg.getData();
        switch (msg.what)
        {
        // search input changed
        case 4:
            String keyWork = bundle.getString("KEYWORK");
            if (TextUtils.isEmpty(keyWork))
            {
                // An emptied box drops the current results and hides the spinner, so a reply still
                // arriving for the old keyword will fail the match check below.
                ll_clearKey.setVisibility(View.GONE);
                iv_loading.setVisibility(View.GONE);
                lv_content.setVisibility(View.VISIBLE);
                adapter.getData().clear();
                adapter.notifyDataSetChanged();
            }
            else
            {
                ll_clearKey.setVisibility(View.VISIBLE);
                updateSearchResult(true, 0, keyWork);
            }
            break;
        // list item clicked
        case 1:
            long uid = bundle.getLong(ContactAdapter.BUNDLE_KEY_UID);
            Intent userIntent = new Intent(this, StockGameUserInfoActivity.class);
            userIntent.putExtra(StockGameUserInfoActivity.PARAM_UID, uid);
            startActivity(userIntent);
            break;
        // search result arrived
        case 83:
            String editKey = String.valueOf(et_input.getText());
            String taskKey = bundle.getString(SystemAction.BUNDLE_KEY_SEARCHKEY);
            // Replies for a keyword the user has since changed are ignored. For example, typing
            // "ab" then "abc" leaves the "ab" reply unused.
            if (editKey.equals(taskKey))
            {
                iv_loading.setVisibility(View.GONE);
                pv_content.setVisibility(View.VISIBLE);
                int fType = bundle.getInt(SystemAction.BUNDLE_KEY_FTYPE);
                if (bundle.getInt(SystemAction.BUNDLE_KEY_STATE) != 2)
                {
                    // Any state other than 2 is a failure, shown as a toast while the current list
                    // is kept.
                    String errorMsg = bundle.getString(SystemAction.BUNDLE_KEY_MSG);
                    Toast.makeText(this, errorMsg, Toast.LENGTH_SHORT).show();
                }
                else
                {
                    List<User> result = (List<User>) bundle.getSerializable(SystemAction.BUNDLE_KEY_DATA);
                    boolean hasNext = bundle.getBoolean(SystemAction.BUNDLE_KEY_HAS_NEXT);
                    if (hasNext)
                    {
                        pv_content.setPullLoadEnabled(true);
                    }
                    else
                    {
                        pv_content.setPullLoadEnabled(false);
                    }
                    if (fType == 0)
                    {
                        adapter.getData().clear();
                        adapter.setData(0, result);
                    }
                    else
                    {
                        // Appends after the current rows. With 10 rows shown, page 2 is inserted
                        // starting at index 10.
                        int lastIndex = adapter.getData().size();
                        adapter.setData(lastIndex, result);
                    }
                    adapter.notifyDataSetChanged();
                }
                // Runs for failed and successful next-page replies alike, so a failed load can be
                // retried with another pull.
                if (fType == 1)
                {
                    loadMoreComplete = true;
                    pv_content.onPullUpRefreshComplete();
                }
            }
            break;

        }
    }

    @Override
    public void onClick(View v)
    {
        switch (v.getId())
        {
        case R.id.ll_back:
            exit();
            break;
        case R.id.ll_clear:
            // Clearing the text fires the input watcher, which empties the list through case 4.
            et_input.setText("");
            break;

        }
    }

    // fType: 0 starts a new search, 1 loads the next page
    private String updateSearchResult(boolean isLoading, int fType, String searchKey)
    {
        String result = null;
        if (TextUtils.isEmpty(searchKey))
        {
            result = ERROR;
        }
        else
        {
            if (fType == 0)
            {
                pageNo = 1;
                // Resetting here lets a new keyword start even while an old next-page load is
                // still pending.
                loadMoreComplete = true;
            }
            else
            {
                if (!loadMoreComplete)
                {
                    // Returns early, without changing pageNo, while the previous next-page reply
                    // has not yet arrived.
                    return ERROR;
                }
                pageNo++;
                loadMoreComplete = false;
            }
            if (isLoading)
            {
                pv_content.setVisibility(View.GONE);
                iv_loading.setVisibility(View.VISIBLE);
            }
            Map<String, Object> param = new HashMap<String, Object>();
            param.put(SystemAction.PAGRAM_SEARCH_KEY, searchKey);
            param.put(SystemAction.PAGRAM_SEARCH_PAGE_LIMIT, PAGE_LIMIT);
            param.put(SystemAction.PAGRAM_SEARCH_PAGE_NO, pageNo);
            param.put(SystemAction.PAGRAM_SEARCH_TYPE, SEARACH_TYPE);
            param.put(SystemAction.PAGRAM_FTYPE, fType);
            SystemAction searchAction = new SystemAction(83, handler);
            // The fType is sent along with the request so the reply can tell handlerFunction
            // whether to replace the list or append to it.
            newTask(searchAction, param);
            result = SUCCESS;
        }
        return result;
    }
}
