package com.lantanor.llkd;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;

import com.lantanor.llkd.backend.BackendStub;
import com.lantanor.llkd.http.HttpUtil;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.OkHttpClient;
import okhttp3.Response;

import org.junit.Assert;
import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Runs the backend stand-in on a free port for one test, and points the app at it. */
public class TestBackend extends ExternalResource {
    private final ByteArrayOutputStream log = new ByteArrayOutputStream();
    private BackendStub stub;

    @Override
    protected void before() throws Throwable {
        stub = new BackendStub(0, new PrintStream(log, true, StandardCharsets.UTF_8));
        System.setProperty(HttpUtil.BACKEND_PROPERTY, "http://127.0.0.1:" + stub.getPort() + "/");
    }

    @Override
    protected void after() {
        stub.stop();
    }

    /** What the stand-in printed: one line a request, and the SMS codes it sent. */
    public String log() {
        synchronized (log) {
            return log.toString(StandardCharsets.UTF_8);
        }
    }

    /** The newest SMS code sent to the phone. */
    public String code(String phone) {
        Matcher m = Pattern.compile("SMS to " + phone + ": (\\d+)").matcher(log());
        String code = null;
        while (m.find()) {
            code = m.group(1);
        }
        return code;
    }

    /** Signs the phone up at the backend, as a first login does. */
    public void createAccount(String phone) throws InterruptedException {
        send(phone, "", "1001");
        send(phone, code(phone), "1002");
    }

    private static void send(String phone, String code, String productid) throws InterruptedException {
        CountDownLatch done = new CountDownLatch(1);
        HttpUtil.sendRequest(phone, code, productid, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                done.countDown();
            }

            @Override
            public void onResponse(Call call, Response response) {
                response.close();
                done.countDown();
            }
        });
        Assert.assertTrue(done.await(10, TimeUnit.SECONDS));
    }

    /** Runs the action while the stand-in holds back its answers: it answers under its own lock. */
    public void holdingAnswers(Runnable action) {
        synchronized (stub) {
            action.run();
        }
    }

    /** Waits until the app's requests have been answered and their callbacks have run. */
    public static void awaitCallbacks() throws Exception {
        Field field = HttpUtil.class.getDeclaredField("client");
        field.setAccessible(true);
        OkHttpClient client = (OkHttpClient) field.get(null);
        waitUntil(() -> client.dispatcher().runningCallsCount() == 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, as okhttp answers on its own thread. */
    public static void waitUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > deadline) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
    }

    public static SharedPreferences prefs() {
        return RuntimeEnvironment.getApplication().getSharedPreferences(MainActivity.spfName, Context.MODE_PRIVATE);
    }

    /** Stores the consent flag, and a session for the phone when it is not null. */
    public static void launchedBefore(String phone, int auth) {
        SharedPreferences.Editor editor = prefs().edit().putString(MainActivity.spfFirstPrivacyAgreement, "1");
        if (phone != null) {
            editor.putString(MainActivity.spfLoginStatus, "1").putString(MainActivity.spfLoginPhone, phone)
                    .putInt(MainActivity.spfAuth, auth);
        }
        editor.commit();
    }

    /** Opens the activity that the given one started last, as the system would. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        Assert.assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }
}
