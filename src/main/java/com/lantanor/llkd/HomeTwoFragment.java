/*
 * Shows an account page with the service phone, user name, authentication status, and rows for
 * calling service, account security, safety certification and login. onResume reads login_status,
 * login_phone, login_auth and kf_mobile from the lulukd preferences into fields and refreshes the
 * texts. The click handlers built in onCreateView read those fields later, so their choices follow
 * the last onResume. Account security and certification act only when logged in, and the avatar
 * row opens LoginActivity only when logged out.
 */
package com.lantanor.llkd;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;

public class HomeTwoFragment extends Fragment {

    /**
     * Inflated once and reused across onCreateView calls; the listeners are attached again each
     * time.
     */
    private View mView;

    private LinearLayout llKf, llAccountSecurity, llSafetyCertification, llAvatarName;

    private String kfMobile;
    private TextView tvPhone, tvSafetyStatus, tvUserName, tvTime;

    private String loginStatus, loginPhone;

    private int auth;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        if (mView == null) {
            mView = inflater.inflate(R.layout.fragment_home_two, container, false);
        }

        llKf = mView.findViewById(R.id.ll_kf);
        llKf.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Dials the number loaded in onResume; ACTION_DIAL fills in the dialer without
                // placing the call.
                startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + kfMobile)));
            }
        });
        tvPhone = mView.findViewById(R.id.tv_phone);
        llAccountSecurity = mView.findViewById(R.id.ll_acc_sec);
        llAccountSecurity.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("1".equals(loginStatus)) {
                    Intent intent = new Intent();
                    intent.putExtra("serviceAgreement", ((MainActivity) getActivity()).serviceAgreement);
                    intent.putExtra("privacyPolicy", ((MainActivity) getActivity()).privacyPolicy);
                    startActivity(intent.setClass(getContext(), AccountSecurityActivity.class));
                } else {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        tvSafetyStatus = mView.findViewById(R.id.tv_safety_status);
        tvUserName = mView.findViewById(R.id.tv_user_name);
        tvTime = mView.findViewById(R.id.tv_time);
        llSafetyCertification = mView.findViewById(R.id.ll_safety_certification);
        llSafetyCertification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("1".equals(loginStatus)) {
                    // An auth of 1 only shows a toast; any other value, including the default 2,
                    // opens FaceRecognitionActivity.
                    if (1 == auth) {
                        Toast.makeText(getContext(), "您已通过安全认证!", Toast.LENGTH_SHORT).show();
                    } else {
                        startActivity(new Intent().setClass(getActivity(), FaceRecognitionActivity.class));
                    }
                } else {
                    Toast.makeText(getContext(), "请先登录", Toast.LENGTH_SHORT).show();
                }
            }
        });
        llAvatarName = mView.findViewById(R.id.ll_avatar_name);
        llAvatarName.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lulukd", Context.MODE_PRIVATE);
                // Reads the status fresh from preferences through a local that shadows the field,
                // so this row does not depend on the last onResume.
                String loginStatus = sharedPreferences.getString("login_status", "2");
                if (!"1".equals(loginStatus)) {
                    Intent intent = new Intent();
                    intent.putExtra("serviceAgreement", ((MainActivity) getActivity()).serviceAgreement);
                    intent.putExtra("privacyPolicy", ((MainActivity) getActivity()).privacyPolicy);
                    startActivity(intent.setClass(getContext(), LoginActivity.class));
                }
            }
        });

        return mView;
    }

    @Override
    public void onResume() {

        SharedPreferences sharedPreferences = getActivity().getSharedPreferences("lulukd", Context.MODE_PRIVATE);
        loginStatus = sharedPreferences.getString("login_status", "2");
        loginPhone = sharedPreferences.getString("login_phone", "");
        auth = sharedPreferences.getInt("login_auth", 2);

        // Falls back to a fixed number when kf_mobile has never been stored.
        kfMobile = sharedPreferences.getString("kf_mobile", "12345678");
        tvPhone.setText(kfMobile);
        if (!"1".equals(loginStatus)) {
            tvUserName.setText("未登录");
            // INVISIBLE keeps the views' space in the layout, so the row does not shift when login
            // state changes.
            tvTime.setVisibility(View.INVISIBLE);
            tvSafetyStatus.setVisibility(View.INVISIBLE);
        } else {
            // Shows only the last four digits of the phone, e.g. "13800001234" gives the suffix
            // "1234".
            tvUserName.setText("露露凯蒂" + loginPhone.substring(loginPhone.length() - 4));
            tvTime.setVisibility(View.VISIBLE);
            if (1 == auth) {
                tvSafetyStatus.setText("已认证");
            } else {
                tvSafetyStatus.setText("未认证");
            }
            tvSafetyStatus.setVisibility(View.VISIBLE);

        }
        super.onResume();
    }
}
