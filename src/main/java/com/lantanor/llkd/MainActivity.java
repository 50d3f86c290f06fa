/*
 * Hosts a two-page home screen and defines the preference file name and keys that LoginActivity
 * also writes. On first launch, a dialog that cannot be dismissed must be accepted before the
 * pager is built and account info is fetched. Accepting stores a flag so later launches skip the
 * dialog, while declining ends the process. The radio buttons and the pager keep each other in
 * step, and each page sets its own status bar color. getInfo sends the stored phone and saves auth
 * and a contact number from the reply.
 */
package com.lantanor.llkd;

import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.gson.Gson;
import com.lantanor.llkd.http.CommonResponseBean;
import com.lantanor.llkd.http.HttpUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class MainActivity extends AppCompatActivity implements OnClickListener, ViewPager.OnPageChangeListener {

    /**
     * Name of the shared preferences file. LoginActivity writes its login results into this same
     * file with these keys.
     */
    public static final String spfName = "lulukd";
    public static final String spfLoginStatus = "login_status";
    public static final String spfLoginPhone = "login_phone";
    public static final String spfAuth = "login_auth";
    public static final String spfSign = "login_sign";
    public static final String spfKFMobile = "kf_mobile";
    /**
     * Holds "1" once the first-launch dialog has been accepted. Any other value, including the
     * default "0" when the key is absent, shows the dialog again.
     */
    public static final String spfFirstPrivacyAgreement = "spf_first_privacy_agreement";
    public static final String userName = "露露凯蒂";
    private ViewPager viewPager;
    private RadioGroup radioGroup;
    private RadioButton radioButton1, radioButton2;
    private Fragment fragment1, fragment2;
    private List<Fragment> fragmentList;
    private String loginPhone;
    public String serviceAgreement;
    public String privacyPolicy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setMyStatusBarColor("#FF8703");
        SharedPreferences sp = this.getSharedPreferences(spfName, Context.MODE_PRIVATE);
        // Falls back to a fixed default number when no login has been stored, and getInfo sends
        // whichever value results.
        loginPhone = sp.getString(spfLoginPhone, "18888888888");

        String firstPrivacyAgreement = sp.getString(spfFirstPrivacyAgreement, "0");
        // onClick and onPageSelected use the views set in initView, so they only work once
        // initView has run on one of these two paths.
        if ("1".equals(firstPrivacyAgreement)) {
            initView();
            getInfo();
        } else {
            addAlertDialog();
        }

    }

    private void setMyStatusBarColor(String color) {
        // 设置状态栏颜色
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(color));
    }

    private void initView() {
        viewPager = findViewById(R.id.viewPager);
        radioGroup = findViewById(R.id.radioGroup);
        radioButton1 = findViewById(R.id.button_1);
        radioButton2 = findViewById(R.id.button_2);
        fragment1 = new HomeOneFragment();
        fragment2 = new HomeTwoFragment();
        fragmentList = new ArrayList<>();
        fragmentList.add(fragment1);
        fragmentList.add(fragment2);
        MyViewPagerAdapter adapter = new MyViewPagerAdapter(getSupportFragmentManager());
        viewPager.setAdapter(adapter);

        // Starts on page 0 without animation, which matches the status bar color already set in
        // onCreate.
        radioGroup.check(R.id.button_1);
        viewPager.setCurrentItem(0, false);

        radioButton1.setOnClickListener(this);
        radioButton2.setOnClickListener(this);
        viewPager.addOnPageChangeListener(this);
    }

    @Override
    public void finish() {
        // Empties the decor view before the normal finish runs.
        ViewGroup view = (ViewGroup) getWindow().getDecorView();
        view.removeAllViews();
        super.finish();
    }

    @Override
    public void onClick(View v) {
        // Tapping a button and swiping to a page both set the same color for each page, so the
        // status bar follows the page whichever way it changes.
        if (v.getId() == R.id.button_1) {
            viewPager.setCurrentItem(0, false);
            setMyStatusBarColor("#FF8703");
        } else if (v.getId() == R.id.button_2) {
            viewPager.setCurrentItem(1, false);
            setMyStatusBarColor("#FFF47D");
        }
    }

    public class MyViewPagerAdapter extends FragmentPagerAdapter {

        public MyViewPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // Pages come straight from fragmentList by index: 0 is HomeOneFragment and 1 is
            // HomeTwoFragment.
            return fragmentList.get(position);
        }

        @Override
        public int getCount() {
            return fragmentList.size();
        }
    }

    private void getInfo() {
        // Sends the stored phone with an empty code and the value "1003". On success it keeps the
        // two URLs in fields and saves auth and the contact number.
        HttpUtil.sendRequest(loginPhone, "", "1003", new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
                Log.d("==========>>0", "异常");
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx reply closes the response and throws, so the earlier stored values
                // stay as they were.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String s = response.body().string();
                Log.d("==========>>0", s);
                Gson gson = new Gson();
                CommonResponseBean bean = gson.fromJson(s, CommonResponseBean.class);
                if (bean.success) {
                    // These URLs are only held on this activity and are not written to
                    // preferences.
                    serviceAgreement = bean.data.serviceAgreement;
                    privacyPolicy = bean.data.privacyPolicy;
                    SharedPreferences.Editor editor =
                            getSharedPreferences(spfName, Context.MODE_PRIVATE).edit();
                    editor.putInt(spfAuth, bean.data.auth);
                    editor.putString(spfKFMobile, bean.data.mobile);
                    editor.commit();
                }

            }
        });
    }

    @Override
    public void onPageSelected(int position) {
        // The adapter has exactly two pages, so only positions 0 and 1 occur.
        switch (position) {
            case 0:
                radioGroup.check(R.id.button_1);
                setMyStatusBarColor("#FF8703");
                break;
            case 1:
                radioGroup.check(R.id.button_2);
                setMyStatusBarColor("#FFF47D");
                break;
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

    }

    @Override
    public void onPageScrollStateChanged(int state) {

    }

    private void addAlertDialog() {
        final Dialog dialog = new Dialog(this,
                R.style.RoundedCornerDialogTheme);
        // The custom layout replaces the default title area.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_init_dialog);
        // Neither touching outside nor the back key closes the dialog, so the user must pick a
        // button.
        dialog.setCanceledOnTouchOutside(false);
        dialog.setCancelable(false);

        Button okButton = dialog.findViewById(R.id.btnOk);
        Button noButton = dialog.findViewById(R.id.btnNo);

        // The listeners are attached right after show, which is fine because taps can only arrive
        // later on the same thread.
        dialog.show();
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //其他初始化操作
                SharedPreferences.Editor editor =
                        getSharedPreferences(spfName, Context.MODE_PRIVATE).edit();
                // apply writes in the background, and the pager is built straight away without
                // waiting for the write.
                editor.putString(spfFirstPrivacyAgreement, "1");
                editor.apply();
                initView();
                getInfo();
                dialog.dismiss(); // 关闭弹窗
            }
        });
        noButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Declining ends the whole process, so the flag stays unset and the dialog returns
                // on the next launch.
                System.exit(0);
            }
        });

    }
}
