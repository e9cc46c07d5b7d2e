/*
 * Lets the user enter one idea word to search by, then opens MainActivity. A skip link to
 * MainActivity appears only when the application already holds ideas and a stored preference
 * allows skipping. That preference is set the first time a word is accepted here. Tapping the
 * input area focuses the field and forces the keyboard open after a short delay. The keyboard's
 * search action then validates, uppercases and saves the word before leaving.
 */
package com.quabelor.mindate.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.quabelor.mindate.application.BaseApplication;
import com.quabelor.mindate.model.Idea;
import com.quabelor.mindate.util.MindateUtil;
import com.quabelor.util.UIUtil;
import com.alvaria.cn.R;

import java.util.Timer;
import java.util.TimerTask;

public class ExploreIdeaActivity extends BaseActivity {
    private Context mContext;
    private RelativeLayout popupwinIdeafrag;
    private EditText ideaView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mContext = this;
        setContentView(R.layout.activity_explore_idea);
        initView();
    }

    private void initView() {
        final InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
        RelativeLayout skipToMain = (RelativeLayout) findViewById(R.id.rl_skip);
        // 判断是否有关键字 并且 是否允许跳过
        if ( BaseApplication.getMIdeaList().isEmpty() || !mContext.getSharedPreferences("my_pref", Context.MODE_PRIVATE).getBoolean("isCanSkip", false)) {
            skipToMain.setVisibility(View.GONE);
        } else {
            // 换成进入
            skipToMain.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // Opens MainActivity without finishing this screen, so back returns here.
                    startActivity(new Intent(context, MainActivity.class));
                }
            });
        }
        popupwinIdeafrag = (RelativeLayout) findViewById(R.id.rl_inputidea_exploreidea);
        ideaView = (EditText) findViewById(R.id.idea);
        popupwinIdeafrag.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                ideaView.requestFocus();
                // The keyboard is forced open 500 ms after the focus request. A new Timer is made
                // on each tap, and it runs on its own thread, not the UI thread; its one task ends it.
                final Timer timer = new Timer();
                timer.schedule(new TimerTask() {
                    @Override
                    public void run() {
                        if (imm != null) {
                            imm.showSoftInput(ideaView, InputMethodManager.SHOW_FORCED);
                            imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
                        }
                        timer.cancel();
                    }
                }, 500);

            }
        });
        // Only the search action is handled; for other actions or rejected input, false is
        // returned so the system applies its default handling.
        ideaView.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                if (actionId == EditorInfo.IME_ACTION_SEARCH) {
                    if (!TextUtils.isEmpty(ideaView.getText().toString().trim())) {
                        // 隐藏键盘
                        if (MindateUtil.checkIdeaTextLength(ideaView.getText().toString().trim(), ExploreIdeaActivity.this)) {
                            imm.hideSoftInputFromWindow(ideaView.getWindowToken(), 0);

                            // Example: typing "  coffee " is trimmed to "coffee", and the
                            // uppercasing below turns it into the saved "COFFEE".
                            String searchWord = "" + ideaView.getText().toString().trim();
                            // 转为大写
                            searchWord = searchWord.toUpperCase();
                            Idea new_idea = new Idea();

                            new_idea.setWord(searchWord);
                            // 保存 关键字
                            BaseApplication.saveLastSelectIdea(searchWord);
                            //设置允许点击跳过
                            setCanskip();
                            // Finishing here removes this screen from the back stack, unlike the
                            // skip link, which leaves it in place.
                            startActivity(new Intent(context, MainActivity.class));
                            finish();
                            return true;
                        }

                    } else {
                        UIUtil.toast(mContext, getResources().getString(R.string.null_input));
                    }

                }
                return false;
            }
        });

    }
    /**
     * Writes isCanSkip to the same "my_pref" file that initView reads; apply saves in the
     * background, and the flag takes effect the next time this screen is built.
     */
    private void setCanskip() {
        SharedPreferences settings = getSharedPreferences("my_pref", MODE_PRIVATE);
        SharedPreferences.Editor editor = settings.edit();
        editor.putBoolean("isCanSkip", true);
        editor.apply();
    }


}
