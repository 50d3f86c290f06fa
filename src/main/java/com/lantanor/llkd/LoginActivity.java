/*
 * Runs a phone-number-and-code login screen: the user asks for a code with the verify button,
 * types it in, and submits with the login button once the agreement box is checked. The two text
 * watchers copy the inputs into the phone and code fields, and they enable the login button only
 * when both fields are non-empty. Both request callbacks read those fields later. A successful
 * login reply is written into the preferences file whose keys MainActivity defines, and it may
 * open FaceRecognitionActivity before this screen closes. The agreement and policy links in the
 * consent text open H5Activity with URLs that come from the starting intent, while a
 * MyCountDownTimer blocks repeat code requests for 60 seconds.
 */
package com.lantanor.llkd;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.Editable;
import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.TextPaint;
import android.text.TextWatcher;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lantanor.llkd.http.CommonResponseBean;
import com.lantanor.llkd.http.HttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class LoginActivity extends AppCompatActivity implements OnClickListener {
    /**
     * Last text of the phone field, set only by its watcher. It stays null until the first edit
     * and is read both by the UI checks and by the request callbacks.
     */
    private String phone;
    /**
     * Last text of the code field, set only by its watcher. While it is null or empty, the login
     * button stays disabled.
     */
    private String code;
    private TextView tvVerifyCode, tvLoginBtn, tvAgreementPolicy;
    private EditText etPhone, etCode;
    private ImageView ivClearPhoneNumber, ivBack;
    private CheckBox cbAgree;
    /**
     * URL that the agreement link opens. It is read from the starting intent in onCreate, and an
     * empty value makes the link do nothing.
     */
    public String serviceAgreement;
    public String privacyPolicy;
    private LinearLayout llAg;
    /**
     * Keeps the running timer so onDestroy can cancel it. Each verify tap that passes the phone
     * check replaces it with a new one.
     */
    private CountDownTimer countDownTimer;
    /**
     * Span laid over the agreement name in the consent text. It starts H5Activity with the URL and
     * a page title, but only when a URL was supplied.
     */
    public final ClickableSpan onAgreementClickListener = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            if (serviceAgreement != null && !serviceAgreement.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("url", serviceAgreement);
                intent.putExtra("title", "服务协议");
                startActivity(intent.setClass(LoginActivity.this, H5Activity.class));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#FA9722"));
        }
    };
    public final ClickableSpan onPrivacyPolicyClickListener = new ClickableSpan() {
        @Override
        public void onClick(@NonNull View widget) {
            // Same guard as the agreement span: an empty or null policy URL leaves the tap with no
            // effect.
            if (privacyPolicy != null && !privacyPolicy.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("url", privacyPolicy);
                intent.putExtra("title", "隐私政策");
                startActivity(intent.setClass(LoginActivity.this, H5Activity.class));
            }
        }

        @Override
        public void updateDrawState(TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#FA9722"));
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        // The starting intent is expected to carry extras. A missing key falls back to an empty
        // string, which turns the matching link into a no-op.
        Bundle extras = getIntent().getExtras();

        serviceAgreement = extras.getString("serviceAgreement", "");
        privacyPolicy = extras.getString("privacyPolicy", "");
        tvVerifyCode = findViewById(R.id.tv_verify_code);
        tvLoginBtn = findViewById(R.id.tv_login_btn);
        etPhone = findViewById(R.id.et_phone);
        etCode = findViewById(R.id.et_code);
        ivClearPhoneNumber = findViewById(R.id.iv_clear_phone_number);
        tvAgreementPolicy = findViewById(R.id.tv_agreement_policy);
        cbAgree = findViewById(R.id.cb_agree);
        ivBack = findViewById(R.id.iv_back);
        llAg = findViewById(R.id.ll_ag);

        setMyStatusBarColor("#FFF47D");
        showView();
    }

    private void showView() {
        // Sets the initial look of the verify button; onFinish later restores the same color with
        // a resend label.
        tvVerifyCode.setTextColor(Color.parseColor("#FF9300"));
        tvVerifyCode.setText("获取验证码");
        tvVerifyCode.setOnClickListener(this);

        tvLoginBtn.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Login only proceeds with the box checked. Otherwise the agreement row shakes and
                // a toast asks the user to agree.
                if (cbAgree.isChecked()) {
                    // Sends the current phone and code with the value "1002". The toasts below are
                    // posted through runOnUiThread so they reach the main thread wherever this
                    // callback runs.
                    HttpUtil.sendRequest(phone, code, "1002", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            // A failed call is only logged, and the user sees no message.
                            e.printStackTrace();
                            Log.d("lulukd first network ===========>2", e.getMessage());
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx reply closes the response and throws. Nothing below runs,
                            // so no preferences are written and no toast appears.
                            if (!response.isSuccessful()) {
                                response.close();
                                throw new IOException("Unexpected code " + response);
                            }
                            String s = response.body().string();
                            Log.d("==========>>1", s);
                            Gson gson = new Gson();
                            // Parses the body into CommonResponseBean. When success is false,
                            // every branch is skipped and the body is only logged.
                            CommonResponseBean bean = gson.fromJson(s, CommonResponseBean.class);
                            if (bean.success) {
                                // res 1 stores login status "1", the phone, sign and auth. commit
                                // writes synchronously, so the values are saved before the screen
                                // can finish.
                                if (bean.data.res == 1) {
                                    //success
                                    SharedPreferences.Editor editor =
                                            getSharedPreferences(MainActivity.spfName, Context.MODE_PRIVATE).edit();
                                    editor.putString(MainActivity.spfLoginStatus, "1");
                                    editor.putString(MainActivity.spfLoginPhone, phone);
                                    editor.putInt(MainActivity.spfSign, bean.data.sign);
                                    editor.putInt(MainActivity.spfAuth, bean.data.auth);
                                    editor.commit();
                                    // An auth of 2 opens FaceRecognitionActivity first. With any
                                    // res of 1 this screen then finishes either way.
                                    if (bean.data.auth == 2) {
                                        //去人脸识别
                                        startActivity(new Intent().setClass(LoginActivity.this,
                                                FaceRecognitionActivity.class));
                                    }
                                    finish();
                                } else if (bean.data.res == 0) {
                                    //验证码错误
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "验证码错误", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                } else {
                                    //验证码失效
                                    runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            Toast.makeText(getApplicationContext(), "验证码已失效", Toast.LENGTH_SHORT).show();
                                        }
                                    });
                                }
                            }
                            Log.d("lulukd first network " +
                                    "===========>", s);
                        }
                    });
                } else {
                    Animation shake = AnimationUtils.loadAnimation(LoginActivity.this, R.anim.shake);
                    llAg.startAnimation(shake);
                    Toast.makeText(getApplicationContext(), "请勾选同意《服务协议》和《隐私政策》",
                            Toast.LENGTH_SHORT).show();
                }
            }
        });
        // The login button starts disabled and gray, and only the two watchers below turn it on.
        tvLoginBtn.setEnabled(false);
        tvLoginBtn.setBackground(getDrawable(R.drawable.bg_gray));
        tvLoginBtn.setTextColor(Color.parseColor("#666666"));
        // The clear icon starts hidden. It appears once the phone field has text and hides again
        // whenever the field loses focus.
        ivClearPhoneNumber.setVisibility(View.INVISIBLE);
        ivClearPhoneNumber.setOnClickListener(
                new OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        etPhone.setText("");
                    }
                }
        );
        etPhone.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint({"ResourceType", "UseCompatLoadingForDrawables"})
            @Override
            public void afterTextChanged(Editable s) {
                // For example, with phone "138" and code still null, the button stays disabled.
                // Typing a code later lets the code watcher enable it.
                phone = s.toString();
                if (phone.isEmpty()) {
                    tvLoginBtn.setEnabled(false);
                    tvLoginBtn.setBackground(getDrawable(R.drawable.bg_gray));
                    tvLoginBtn.setTextColor(Color.parseColor("#666666"));
                    ivClearPhoneNumber.setVisibility(View.INVISIBLE);
                } else {
                    // With no code yet, the button keeps whatever state it had.
                    if (code == null || code.isEmpty()) {
                        //不需要处理
                    } else {
                        tvLoginBtn.setEnabled(true);
                        tvLoginBtn.setBackground(getDrawable(R.drawable.bg_yellow));
                        tvLoginBtn.setTextColor(Color.parseColor("#000000"));
                    }
                }
                // Reached for every non-empty phone, so the clear icon shows even while the button
                // stays disabled.
                if (!phone.isEmpty()) {
                    ivClearPhoneNumber.setVisibility(View.VISIBLE);
                }
            }
        });
        etPhone.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    // On regaining focus, the icon only comes back if the field already holds
                    // text.
                    if (phone != null && !phone.isEmpty()) {
                        ivClearPhoneNumber.setVisibility(View.VISIBLE);
                    }
                } else {
                    ivClearPhoneNumber.setVisibility(View.INVISIBLE);
                }
            }
        });
        etCode.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            @SuppressLint("UseCompatLoadingForDrawables")
            @Override
            public void afterTextChanged(Editable s) {
                // Mirrors the phone watcher. Both watchers must agree before the button is
                // enabled, because each one checks the other's last stored value.
                code = s.toString();
                if (code.isEmpty()) {
                    tvLoginBtn.setEnabled(false);
                    tvLoginBtn.setBackground(getDrawable(R.drawable.bg_gray));
                    tvLoginBtn.setTextColor(Color.parseColor("#666666"));
                } else {
                    if (phone == null || phone.isEmpty()) {

                    } else {
                        tvLoginBtn.setEnabled(true);
                        tvLoginBtn.setBackground(getDrawable(R.drawable.bg_yellow));
                        tvLoginBtn.setTextColor(Color.parseColor("#000000"));
                    }
                }
            }
        });
        // Builds the consent sentence from a format string that takes the two names, then locates
        // each name with lastIndexOf.
        String agreementText = getString(R.string.login_agreement, "服务协议", "隐私政策");
        String agreementName = "服务协议";
        String policyName = "隐私政策";
        int start, end;
        start = agreementText.lastIndexOf(agreementName);
        end = start + agreementName.length();
        SpannableStringBuilder builder = new SpannableStringBuilder(agreementText);
        // The span covers one character on each side of the name. For example, a name at indexes 5
        // to 9 yields a span from 4 to 10.
        builder.setSpan(onAgreementClickListener, start - 1, end + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        start = agreementText.lastIndexOf(policyName);
        end = start + policyName.length();
        builder.setSpan(onPrivacyPolicyClickListener, start - 1, end + 1,
                Spannable.SPAN_INCLUSIVE_EXCLUSIVE);

        tvAgreementPolicy.setText(builder);
        // LinkMovementMethod is what lets the ClickableSpans receive taps, and the transparent
        // highlight hides the pressed background.
        tvAgreementPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        tvAgreementPolicy.setHighlightColor(Color.TRANSPARENT);
        ivBack.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @SuppressLint("ResourceType")
    @Override
    public void onClick(View v) {
        // Only the verify button is registered with this listener.
        if (v.getId() == R.id.tv_verify_code) {
            // A phone shorter than 11 characters shows a toast and sends nothing. For example, 10
            // characters are rejected and 11 are accepted.
            if (phone == null || phone.isEmpty() || phone.length() < 11) {
                Toast.makeText(getApplicationContext(), "请输入手机号码", Toast.LENGTH_SHORT).show();
            } else {
                // The button is disabled before the timer starts, so a second tap cannot send
                // another request until onFinish re-enables it.
                tvVerifyCode.setEnabled(false);
                tvVerifyCode.setTextColor(Color.parseColor("#999999"));

                // 创建倒计时，每秒更新一次
                countDownTimer = new MyCountDownTimer(60 * 1000, 1000);

                // 启动倒计时
                countDownTimer.start();
                // Sends only the phone, with an empty code and the value "1001". The reply is only
                // logged, so a failure is not shown to the user.
                HttpUtil.sendRequest(phone, "", "1001", new Callback() {
                    @Override
                    public void onFailure(Call call, IOException e) {
                        e.printStackTrace();
                        Log.d("lulukd first network ===========>2", e.getMessage());
                    }

                    @Override
                    public void onResponse(Call call, Response response) throws IOException {
                        if (!response.isSuccessful()) {
                            response.close();
                            throw new IOException("Unexpected code " + response);
                        }
                        String s = response.body().string();
                        Log.d("lulukd first network " +
                                "===========>", s);
                    }
                });
                // Moves the cursor to the code field so the user can type the code as soon as it
                // arrives.
                etCode.requestFocus();

            }
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // 离开页面时停止倒计时
        if (countDownTimer != null) {
            // Cancelling here stops onTick and onFinish from touching the button's views after the
            // activity is destroyed.
            countDownTimer.cancel();
        }
    }

    private void setMyStatusBarColor(String color) {
        // 设置状态栏颜色
        Window window = getWindow();
        // The window needs FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS before setStatusBarColor has any
        // visible effect.
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor(color));
    }

    // 自定义CountDownTimer类
    public class MyCountDownTimer extends CountDownTimer {
        // 构造函数
        public MyCountDownTimer(long millisInFuture, long countDownInterval) {
            // Both values are in milliseconds, and the caller passes a 60000 total and a 1000
            // interval.
            super(millisInFuture, countDownInterval);
        }

        // 在每个计数间隔中调用该方法
        @Override
        public void onTick(long millisUntilFinished) {
            // Integer division truncates the value. For example, 59400 ms left shows "59s", and
            // 999 ms shows "0s".
            long secondsRemaining = millisUntilFinished / 1000;
            // 更新UI中显示的倒计时
            if (secondsRemaining >= 0) {
                tvVerifyCode.setText(secondsRemaining + "s");
            }
        }

        // 当计数结束时调用该方法
        @Override
        public void onFinish() {
            //结束倒计时
            tvVerifyCode.setTextColor(Color.parseColor("#FF9300"));
            // Restores the enabled state with a resend label, so the next tap goes through the
            // same phone check and starts a new timer.
            tvVerifyCode.setText("重新发送验证码");
            tvVerifyCode.setEnabled(true);
            Log.d("Countdown", "Countdown finished!");
        }
    }
}
