/*
 * Face liveness check screen. A button starts the detector on a camera preview, asking for the
 * camera permission first when it is missing, and the detector's listener updates the button's
 * text and enabled state. The button is disabled while a check runs. It is enabled again by a
 * failed pass, an error, a timeout, onCheck or a denied permission. On success the auth flag is
 * stored in the shared "lulukd" preferences and reported through HttpUtil, and a dialog lets the
 * user leave the screen; on failure the dialog's button restarts detection instead. The detector
 * is stopped and released in onDestroy, but only when the activity is finishing.
 */
package com.lantanor.llkd;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.app.ActivityCompat;

import com.google.gson.Gson;
import com.netease.nis.alivedetected.ActionType;
import com.netease.nis.alivedetected.AliveDetector;
import com.netease.nis.alivedetected.DetectedListener;
import com.netease.nis.alivedetected.NISCameraPreview;
import com.lantanor.llkd.http.CommonResponseBean;
import com.lantanor.llkd.http.HttpUtil;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

public class FaceRecognitionActivity extends AppCompatActivity {

    /**
     * Set by initFace at the end of onCreate, so it is assigned before any click or permission
     * result can use it.
     */
    private AliveDetector aliveDetector;

    private NISCameraPreview surfaceView;
    private ImageView ivBack;
    public TextView tvFaceBtn;
    public ImageView ivDefault;
    private String loginStatus;
    /**
     * Read once in onCreate; a login change made later is not seen by sendVerificationStatus.
     */
    private String loginPhone;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_face_recognition);
        Window window = getWindow();
        window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
        window.setStatusBarColor(Color.parseColor("#FFF47D"));
        tvFaceBtn = findViewById(R.id.tv_face_btn);
        ivDefault = findViewById(R.id.iv_default);
        ivBack = findViewById(R.id.iv_back);
        ivBack.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        surfaceView = findViewById(R.id.surface_view);
        // The preview stays hidden until a check starts, with the default image shown in its
        // place.
        surfaceView.setVisibility(View.INVISIBLE);
        SharedPreferences sp = getSharedPreferences("lulukd", Context.MODE_PRIVATE);
        // "2" is returned when no status is stored.
        loginStatus = sp.getString("login_status", "2");
        loginPhone = sp.getString("login_phone", "");
        tvFaceBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // 申请相机权限，已授权时直接开始检测，否则在授权回调中开始
                boolean granted = ActivityCompat.checkSelfPermission(FaceRecognitionActivity.this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED;
                // When the permission is missing, detection starts in onRequestPermissionsResult
                // instead. Request code 0 must match the check made there.
                if (!granted) {
                    ActivityCompat.requestPermissions(FaceRecognitionActivity.this, new String[]{Manifest.permission.CAMERA}, 0);
                }
                ivDefault.setVisibility(View.INVISIBLE);
                surfaceView.setVisibility(View.VISIBLE);
                if (granted) {
                    aliveDetector.startDetect();
                }
                // Disabled so a second tap cannot start another detection; the listener callbacks
                // and a permission denial enable it again.
                tvFaceBtn.setEnabled(false);
            }
        });
        initFace();

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == 0) {
            // An empty result array means the request was interrupted, and it is treated like a
            // denial.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // 开始采集视频帧
                aliveDetector.startDetect();
            } else {
                Toast.makeText(FaceRecognitionActivity.this, "认证失败", Toast.LENGTH_SHORT).show();
                // Enabled again so the user can retry, which asks for the permission again.
                tvFaceBtn.setEnabled(true);
            }
        }
    }

    private void initFace() {
        // Binds the detector to this activity and the preview. Every UI change made in the
        // listener is posted through runOnUiThread.
        aliveDetector = AliveDetector.getInstance();
        aliveDetector.init(this, surfaceView, "YOUR_BUSINESS_ID");
        aliveDetector.setDetectedListener(new DetectedListener() {
            @Override
            public void onReady(boolean state) {
                Log.d("====>>>onReady", "" + state);
            }

            @Override
            public void onActionCommands(final ActionType[] actionTypes) {
                Log.d("====>>>onActionCommands", "actionTypes");
            }

            @Override
            public void onStateTipChanged(ActionType actionType, final String stateTip, final int code) {
                //此函数会根据活体情况显示中文动作提示
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        // The SDK's prompt replaces the button label while detection runs, so the
                        // button also serves as the instruction text.
                        tvFaceBtn.setText(stateTip);
                    }
                });
                Log.d("====>>>onStateTipChanged", "actionType= " + actionType.getActionID() + "=stateTip=" + stateTip + "=code=" + code);
            }

            @Override
            public void onPassed(final boolean passed, String token) {
                //  如果passed==true,说明活体检测通过；
                //  否则说明活体过程检测失败，需要重新启动检测流程。
                Log.d("====>>>onPassed", "onPassed= " + passed + "==token=" + token);
                runOnUiThread(new Runnable() {

                    @Override
                    public void run() {
                        // On success the flag is saved and reported before the dialog appears, and
                        // the button stays disabled because the dialog's button leaves the screen.
                        if (passed) {
                            tvFaceBtn.setText("已通过！");
                            sendVerificationStatus();
                            addAlertDialog("认证成功", "恭喜您，已完成人脸识别验证！", true);
                        } else {
                            tvFaceBtn.setText("不通过！请重试！");
                            addAlertDialog("认证失败", "很遗憾，未完成人脸识别验证！", false);
                            // Only the failure path enables the button again, next to the retry
                            // dialog.
                            tvFaceBtn.setEnabled(true);
                        }
                    }
                });
            }

            @Override
            public void onCheck() {
                Log.d("====>>>onCheck", "onCheck");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvFaceBtn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onError(int code, String strCode, String strMsg) {  //SDK运行时出现的错误

                Log.d("====>>>onError", "onError");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        tvFaceBtn.setEnabled(true);
                    }
                });
            }

            @Override
            public void onOverTime() {
                Log.d("====>>>onOverTime", "onOverTime");
                runOnUiThread(new Runnable() {
                    @Override
                    public void run() {

                        tvFaceBtn.setText("验证已超时！请重试！");
                        tvFaceBtn.setEnabled(true);
                    }
                });
            }
        });

    }
    //把认证状态保存本地并上报

    private void sendVerificationStatus() {
        // Stores the auth flag as int 1, then reports it using this screen's fixed product id. The
        // local flag is written before the request, so it stays set even if the report fails.
        SharedPreferences sp = getSharedPreferences("lulukd", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = sp.edit();
        editor.putInt("login_auth", 1);
        editor.commit();
        String code = "";
        String productid = "1004";
        // loginPhone is the empty string when no phone was stored at startup.
        HttpUtil.sendRequest(loginPhone, code, productid, new okhttp3.Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                e.printStackTrace();
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx status closes the response and throws; the flag saved above is kept.
                if (!response.isSuccessful()) {
                    response.close();
                    throw new IOException("Unexpected code " + response);
                }
                String responseData = response.body().string();
                Log.d("==========>>5", responseData);
                CommonResponseBean commonResponseBean = new Gson().fromJson(responseData, CommonResponseBean.class);
            }
        });
    }

    /**
     * Shows the result dialog. isPassed chooses both the button label and what the button does,
     * and touching outside does not close the dialog.
     */
    private void addAlertDialog(String title, String message, boolean isPassed) {

        final Dialog dialog = new Dialog(this, R.style.RoundedCornerDialogTheme);
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.custom_dialog);
        dialog.setCanceledOnTouchOutside(false);

        TextView dialogTitle = dialog.findViewById(R.id.tvTitle);
        TextView dialogMessage = dialog.findViewById(R.id.tvMessage);
        Button btnOk = dialog.findViewById(R.id.btnOk);

        dialogTitle.setText(title);
        dialogMessage.setText(message);
        if (isPassed) {
            btnOk.setText("进入产品");
        } else
            btnOk.setText("重新验证");

        dialog.show();
        btnOk.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passed closes the dialog and the screen. Failed closes the dialog and restarts
                // detection directly, skipping the permission check in the button handler.
                if (isPassed) {
                    dialog.dismiss();
                    finish();
                } else {
                    dialog.dismiss();
                    aliveDetector.startDetect();
                }
            }
        });
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // isFinishing is false when the activity is destroyed to be recreated, and in that case
        // the detector is left as it is.
        if (isFinishing()) {
            // 停止检测
            if (aliveDetector != null) {
                // Detection is stopped before destroy releases the detector.
                aliveDetector.stopDetect();
                aliveDetector.destroy();
            }
        }
    }

}
