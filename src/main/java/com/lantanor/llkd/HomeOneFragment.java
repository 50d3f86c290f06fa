/*
 * Shows a page whose top image and button row switch between two states from the stored login
 * status and sign, with a checkbox line whose two links open web pages. onResume reloads
 * login_status, login_phone and login_sign from the lulukd preferences into fields, which
 * onCreateView and the image click handler then read. Tapping the image sends request 1003, opens
 * LoginActivity, or shakes the agreement row, depending on login and checkbox. A successful answer
 * stores the returned sign and, on the UI thread, switches to the vip_2 image and hides the button
 * row.
 */
package com.lantanor.llkd;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.lantanor.llkd.http.CommonResponseBean;
import com.lantanor.llkd.http.HttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class HomeOneFragment extends Fragment {

    /**
     * Inflated once and reused, so a later onCreateView returns the same view tree instead of
     * inflating again.
     */
    private View mView;

    private String loginStatus, loginPhone;

    private ImageView ivVip, ivTop;

    private CheckBox cbAgree;

    private LinearLayout llBtn, llHomeAg;

    private TextView tvAgreementPolicy;

    /**
     * Holds login_sign as read in onResume; it stays 0 until the first onResume, and only the
     * value 1 counts as the VIP state.
     */
    private int sign;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The lookups below still run on every call, so the fields always point into the one
        // cached tree.
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_home_one, container, false);
        }

        ivVip = mView.findViewById(R.id.iv_vip);
        cbAgree = mView.findViewById(R.id.cb_agree);
        ivTop = mView.findViewById(R.id.iv_top);
        llBtn = mView.findViewById(R.id.ll_btn);
        tvAgreementPolicy = mView.findViewById(R.id.tv_agreement_policy);
        llHomeAg = mView.findViewById(R.id.ll_home_ag);

        // On the first creation onResume has not run yet, so loginStatus is null and this falls to
        // the vip_1 branch; onResume repeats the same check with the stored values.
        if ("1".equals(loginStatus) && sign == 1) {
            ivTop.setImageResource(R.mipmap.vip_2);
            llBtn.setVisibility(View.GONE);
        } else {
            ivTop.setImageResource(R.mipmap.vip_1);
            llBtn.setVisibility(View.VISIBLE);
        }

        ivVip.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only these three cases act: logged in and agreed sends the request, not logged
                // in goes to login, and logged in but unchecked shakes the agreement row.
                if ("1".equals(loginStatus) && cbAgree.isChecked()) {
                    // Kept for the answer, which may arrive after the fragment has left its activity.
                    final Activity activity = getActivity();
                    // The OkHttp callback runs off the main thread, which is why the success path
                    // below posts its view changes through runOnUiThread.
                    HttpUtil.sendRequest(loginPhone, "", "1003", new Callback() {
                        @Override
                        public void onFailure(Call call, IOException e) {
                            e.printStackTrace();
                        }

                        @Override
                        public void onResponse(Call call, Response response) throws IOException {
                            // A non-2xx answer closes the body and throws, so nothing is stored
                            // and the views stay unchanged.
                            if (!response.isSuccessful()) {
                                response.close();
                                throw new IOException("Unexpected code " + response);
                            }
                            // The body can be read only once; the same string is logged and then
                            // parsed.
                            String responseData = response.body().string();
                            Log.d("==========>>", responseData);
                            CommonResponseBean commonResponseBean = new Gson().fromJson(responseData, CommonResponseBean.class);
                            // Only a successful result with res 1 stores the returned sign and shows
                            // the VIP layout; onResume reads the sign back as login_sign.
                            if (commonResponseBean.success && commonResponseBean.data.res == 1) {
                                SharedPreferences sharedPreferences = activity.getSharedPreferences("lulukd", Context.MODE_PRIVATE);
                                SharedPreferences.Editor editor = sharedPreferences.edit();
                                editor.putInt("login_sign", commonResponseBean.data.sign);
                                // commit writes synchronously on this background thread, so the
                                // sign is stored before the UI update runs and before a later
                                // onResume reads it.
                                editor.commit();
                                activity.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        Toast.makeText(activity, "开通成功", Toast.LENGTH_SHORT).show();

                                        ivTop.setImageResource(R.mipmap.vip_2);
                                        llBtn.setVisibility(View.GONE);
                                    }
                                });
                            }
                        }
                    });
                } else if (!"1".equals(loginStatus)) {
                    // Both agreement URLs are passed on from the host activity, which must be a
                    // MainActivity or the cast fails.
                    Toast.makeText(getActivity(), "请先登录", Toast.LENGTH_SHORT).show();
                    Intent intent = new Intent();
                    intent.putExtra("serviceAgreement", ((MainActivity) getActivity()).serviceAgreement);
                    intent.putExtra("privacyPolicy", ((MainActivity) getActivity()).privacyPolicy);
                    startActivity(intent.setClass(getContext(), LoginActivity.class));
                } else if (!cbAgree.isChecked()) {
                    // Shakes the row holding the checkbox to point at the box that still needs
                    // ticking.
                    Animation shake = AnimationUtils.loadAnimation(getActivity(), R.anim.shake); //加载
                    llHomeAg.startAnimation(shake); //开始动画
                    Toast.makeText(getActivity(), "请勾选同意《服务协议》和《隐私政策》", Toast.LENGTH_SHORT).show();
                }
            }
        });

        String agreementName = "服务协议";
        String policyName = "隐私政策";
        final String content = getString(R.string.membership_agreement, agreementName, policyName);
        // lastIndexOf picks the last occurrence of each name, in case the formatted text contains
        // it more than once.
        int agreementIndex = content.lastIndexOf(agreementName);
        int policyIndex = content.lastIndexOf(policyName);
        SpannableStringBuilder spannableString = new SpannableStringBuilder(content);
        // Each span reaches one character before and after the name; for a 4-character name at
        // index 10 it covers 9 to 15, end exclusive. The string resource must place a character on
        // each side of both names for these bounds to fit.
        spannableString.setSpan(onAgreementClickListener, agreementIndex - 1, agreementIndex + agreementName.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        spannableString.setSpan(onPrivacyPolicyClickListener, policyIndex - 1, policyIndex + policyName.length() + 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
        tvAgreementPolicy.setText(spannableString);
        // Without LinkMovementMethod the TextView would not pass taps to the ClickableSpans.
        tvAgreementPolicy.setMovementMethod(LinkMovementMethod.getInstance());
        // Removes the default highlight shown behind a span while it is pressed.
        tvAgreementPolicy.setHighlightColor(Color.TRANSPARENT);

        return mView;
    }

    @Override
    public void onResume() {
        // Absent keys default to status "2", an empty phone and sign 2, all of which show the
        // non-VIP state.
        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lulukd", Context.MODE_PRIVATE);
        loginStatus = sharedPreferences.getString("login_status", "2");
        loginPhone = sharedPreferences.getString("login_phone", "");
        sign = sharedPreferences.getInt("login_sign", 2);

        if ("1".equals(loginStatus) && sign == 1) {
            ivTop.setImageResource(R.mipmap.vip_2);
            llBtn.setVisibility(View.GONE);
        } else {
            ivTop.setImageResource(R.mipmap.vip_1);
            llBtn.setVisibility(View.VISIBLE);
        }

        super.onResume();
    }

    /**
     * 服务协议点击
     */
    public final ClickableSpan onAgreementClickListener = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Does nothing when the host has no service agreement URL, null or empty; otherwise
            // opens it in H5Activity with its title.
            if (((MainActivity) getActivity()).serviceAgreement != null && !((MainActivity) getActivity()).serviceAgreement.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("url", ((MainActivity) getActivity()).serviceAgreement);
                intent.putExtra("title", "服务协议");
                startActivity(intent.setClass(getContext(), H5Activity.class));
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            // Draws the link in a fixed orange-red with no underline, overriding the default link
            // colour applied by the superclass.
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#C23D00"));
        }
    };

    /**
     * 隐私政策点击
     */
    public final ClickableSpan onPrivacyPolicyClickListener = new ClickableSpan() {
        @Override
        public void onClick(View widget) {
            // Does nothing when the host has no privacy policy URL, null or empty; otherwise opens
            // it in H5Activity with its title.
            if (((MainActivity) getActivity()).privacyPolicy != null && !((MainActivity) getActivity()).privacyPolicy.isEmpty()) {
                Intent intent = new Intent();
                intent.putExtra("url", ((MainActivity) getActivity()).privacyPolicy);
                intent.putExtra("title", "隐私政策");
                startActivity(intent.setClass(getContext(), H5Activity.class));
            }
        }

        @Override
        public void updateDrawState(@NonNull TextPaint ds) {
            super.updateDrawState(ds);
            ds.setUnderlineText(false);
            ds.setColor(Color.parseColor("#C23D00"));
        }
    };
}
