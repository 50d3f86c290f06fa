/*
 * Account and security screen. It reads two document URLs from the launching intent and opens each
 * one in H5Activity when its row is tapped. It also offers logout and account cancellation. Logout
 * and a successful cancellation both clear the same four login keys from the "lulukd" preferences
 * file, which FaceRecognitionActivity also reads and writes, and then close the screen.
 * Cancellation first shows a confirmation dialog in addAlertDialog. The request itself is sent
 * from cancelAccount through HttpUtil, and its reply arrives on OkHttp's callback thread.
 */
package com.lantanor.llkd;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import com.google.gson.Gson;
import com.lantanor.llkd.http.CommonResponseBean;
import com.lantanor.llkd.http.HttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class AccountSecurityActivity extends AppCompatActivity {

    private LinearLayout llService;
    private LinearLayout llCancelAccount;
    private LinearLayout llPrv;
    private ImageView ivBack;
    private TextView tvLogOut;
    /**
     * Filled only from the intent extras in onCreate. A null or empty value makes the matching row
     * do nothing when tapped.
     */
    public String serviceAgreement;
    public String privacyPolicy;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_account_security);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.TRANSPARENT);
        getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);

        Intent intent = getIntent();
        // getExtras returns null when the intent carries no extras, so any caller starting this
        // screen must put both document URLs in it.
        Bundle bundle = intent.getExtras();
        serviceAgreement = bundle.getString("serviceAgreement");
        privacyPolicy = bundle.getString("privacyPolicy");

        llService = findViewById(R.id.ll_service);
        llCancelAccount = findViewById(R.id.ll_cancel_account);
        // Tapping this row only opens the confirmation dialog; the network request waits for that
        // dialog's OK button.
        llCancelAccount.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                addAlertDialog();
            }
        });
        llService.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // This guard keeps H5Activity from opening without a URL, so a missing agreement
                // makes the tap a silent no-op.
                if (serviceAgreement != null && !serviceAgreement.isEmpty()){
                    Intent intent = new Intent();
                    intent.putExtra("url", serviceAgreement);
                    intent.putExtra("title", "服务协议");
                    startActivity(intent.setClass(AccountSecurityActivity.this, H5Activity.class));
                }
            }
        });
        llPrv = findViewById(R.id.ll_prv);
        llPrv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Same guard as the service row: a null or empty privacy URL means nothing opens.
                if (privacyPolicy != null && !privacyPolicy.isEmpty()){
                    Intent intent = new Intent();
                    intent.putExtra("url", privacyPolicy);
                    intent.putExtra("title", "隐私政策");
                    startActivity(intent.setClass(AccountSecurityActivity.this, H5Activity.class));
                }
            }
        });
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        tvLogOut = findViewById(R.id.tv_log_out);
        tvLogOut.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Logout is local only and makes no server call. commit writes synchronously, so
                // any screen opened next already sees the cleared login keys.
                SharedPreferences sp = getSharedPreferences("lulukd", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sp.edit();
                editor.remove("login_status");
                editor.remove("login_phone");
                editor.remove("login_sign");
                editor.remove("login_auth");
                editor.commit();
                Toast.makeText(getApplicationContext(), "已退出登录！", Toast.LENGTH_SHORT).show();
                finish();
            }
        });
    }

    /**
     * Sends the cancellation request for the stored phone, with an empty code and this screen's
     * fixed product id. On a success reply it clears the same four keys as logout and closes the
     * screen.
     */
    private void cancelAccount(){
        SharedPreferences sp = getSharedPreferences("lulukd", Context.MODE_PRIVATE);
        // Falls back to an empty string when no phone is stored, and the request is still sent
        // with it.
        String mobile = sp.getString("login_phone", "");
        String code = "";
        String productid = "1005";
        // Both callbacks below run on an OkHttp background thread, not on the UI thread.
        HttpUtil.sendRequest(mobile, code, productid, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                // A network failure is only printed: no message is shown and the screen stays open
                // with the login kept.
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response and throws, which ends the callback without
                // touching the stored login.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String responseData = response.body().string();
                Log.d("==========>>注销账号", responseData);
                // Only the success flag of the parsed CommonResponseBean is read. When it is
                // false, nothing is cleared and the user sees no message.
                CommonResponseBean commonResponseBean = new Gson().fromJson(responseData, CommonResponseBean.class);
                if (commonResponseBean.success){
                    SharedPreferences.Editor editor = sp.edit();
                    editor.remove("login_status");
                    editor.remove("login_phone");
                    editor.remove("login_sign");
                    editor.remove("login_auth");
                    editor.commit();
               // finish is posted with runOnUiThread because this callback runs on a background
               // thread.
               runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        finish();
                    }
                });
                }
            }
        });
    }

    /**
     * Builds a modal dialog from the cancel-account layout. Touching outside does not close it, so
     * only its two buttons do.
     */
    private void addAlertDialog() {

        final Dialog dialog = new Dialog(this, R.style.RoundedCornerDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_cancel_account_dialog);
        dialog.setCanceledOnTouchOutside(false);
        TextView btnOk = dialog.findViewById(R.id.btnOk);
        TextView btnCancel = dialog.findViewById(R.id.bt_cancel);
        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
               // The request is sent first and the dialog closes straight away, without waiting
               // for the server's answer.
               cancelAccount();
                dialog.dismiss();
            }
        });
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });
    }
}
