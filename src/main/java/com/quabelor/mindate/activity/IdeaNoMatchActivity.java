/*
 * Lets the user pick an idea word in three ways: typing it and pressing the keyboard's search key,
 * typing it and tapping explore, or choosing an entry of BaseApplication.noMatchFaces from a grid.
 * Each path saves the word through BaseApplication.saveLastSelectIdea, makes explore unclickable
 * and finishes the activity. The close icon finishes without saving anything.
 */
package com.quabelor.mindate.activity;

import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.quabelor.mindate.adapter.GridViewAdapter;
import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.Idea;
import com.quabelor.util.UIUtil;
import com.alvaria.cn.R;

public class IdeaNoMatchActivity extends BaseActivity {

    private Context mContext;

    private EditText editText;
    private ImageView closeBtn;
    private TextView explore;
    private GridView gridView;
    private GridViewAdapter adapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_exploreidea_nomatch);
        mContext = this;
        initView();
        initListener();
    }

    private void initView() {

        editText=(EditText)findViewById(R.id.idea);
        closeBtn=(ImageView)findViewById(R.id.close);
        explore=(TextView)findViewById(R.id.idea_explore);
        explore.setClickable(true);
    }

    private void initListener(){

        // The grid adapter and the item click handler both read BaseApplication.noMatchFaces, so a
        // clicked position maps to the entry shown there.
        gridView = (GridView) findViewById(R.id.gridView2);
        adapter = new GridViewAdapter(mContext,BaseApplication.noMatchFaces);
        gridView.setAdapter(adapter);

        closeBtn.setOnClickListener(this);
        explore.setOnClickListener(this);
        //edittext键盘搜索事件
        editText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                // Only the search action is handled; any other editor action returns false and is
                // left to the default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    // Empty text shows a toast and returns false, so the screen stays open; any
                    // other text is saved exactly as typed, without trimming.
                    if (TextUtils.isEmpty(editText.getText().toString())) {
                        UIUtil.toast(mContext, getResources().getString(R.string.null_input));
                        return false;
                    } else {
                        String searchWord=editText.getText().toString();
                        Idea newIdeas=new Idea();
                        newIdeas.setWord(searchWord);
                        BaseApplication.saveLastSelectIdea(searchWord);
                        explore.setClickable(false);

                        IdeaNoMatchActivity.this.finish();

                        return true;
                    }
                }
                return false;
            }
        });

        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int pos, long l) {

                // pos indexes the grid's own list, noMatchFaces.
                String searchWord=BaseApplication.noMatchFaces.get(pos).getFaceID();
                Idea newIdeas=new Idea();
                newIdeas.setWord(searchWord);
                // The face's ID string is saved as the word, in the same way as typed text.
                BaseApplication.saveLastSelectIdea(searchWord);
                explore.setClickable(false);

                IdeaNoMatchActivity.this.finish();
            }
        });
    }

    @Override
    public void onClick(View v) {
        // The base class's click handling runs first for every click; only then are the close and
        // explore views checked.
        super.onClick(v);
        if (v == closeBtn) {
            finish();
        }else if(v==explore){

            // Explore saves whatever text is in the field at the time of the tap.
            String searchWord=editText.getText().toString();
            Idea newIdeas=new Idea();
            newIdeas.setWord(searchWord);
            BaseApplication.saveLastSelectIdea(searchWord);
            explore.setClickable(false);

            finish();
        }
    }


}
