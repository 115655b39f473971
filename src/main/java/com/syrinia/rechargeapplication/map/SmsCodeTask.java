/*
 * Requests an SMS verification code and keeps the send button locked for 120 seconds after each
 * send. The send time is stored as epoch seconds in the rechargeSP preferences under
 * validateCodeTime, so the constructor can resume a running lock or re-enable the button. For a
 * new send, saveSendTime must come before startCountdown: with a stale lastSentTime the loop ends
 * at once and the button re-enables. Server responses from either requestValidateCode or the
 * AsyncTask path go through onPostExecute, where a failure cuts the lock short.
 */
package com.syrinia.rechargeapplication.map;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.TextView;

import app.helpers.AppUtils;

import com.syrinia.rechargeapplication.R;

import java.util.HashMap;

public class SmsCodeTask extends AsyncTask<String, Integer, String> {
    private Activity activity;
    private TextView sendButton;
    /**
     * Static, so one failed response stops the countdown loop of every instance; each new
     * countdown clears it.
     */
    private static boolean stopped;
    private long lastSentTime;//上一次发送时间，UTC秒数

    public SmsCodeTask(Activity activity, TextView sendButton) {
        this.activity = activity;
        this.sendButton = sendButton;
        this.restoreCountdown();
    }

    private void restoreCountdown() {
        SharedPreferences sp = activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE);
        if(sp == null) {
            return;
        }
        String stringValue = sp.getString("validateCodeTime", "");
        if (stringValue!=null && !stringValue.equals("")) {
            lastSentTime = Long.parseLong(stringValue);
            // Example: with 1000 saved and now at 1130, the 120-second window has passed, so the
            // button is enabled. With now at 1050, 70 seconds remain and the countdown resumes.
            // With no saved value the button is left untouched.
            if (lastSentTime + 60 * 2 < System.currentTimeMillis() / 1000) {
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        sendButton.setClickable(true);
                        sendButton.setText("获取短信验证码");
                        sendButton.setTextColor(activity.getResources().getColor(R.color.backgroundRecharge));
                    }
                });
            } else {
                startCountdown();
            }
        }
    }

    public void startCountdown() {
        // Clears the shared flag so a failure from an earlier request does not end this countdown.
        stopped = false;
        activity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
                sendButton.setEnabled(false);
                sendButton.setClickable(false);
                sendButton.setTextColor(activity.getResources().getColor(R.color.navigationTop));
            }
        });
        new Thread(new Runnable() {
            @Override
            public void run() {
                // The loop ends when the window passes or when onPostExecute sets stopped. Each
                // pass reads the clock again, so a late wake-up still shows the right remaining
                // time.
                while(lastSentTime + 60*2 > System.currentTimeMillis()/1000 && !stopped) {
                    Log.e("countdown", (System.currentTimeMillis()/1000)+"");
                    activity.runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Remaining seconds are computed when the UI thread runs this, e.g.
                            // sent at 1000 and now 1045 shows 75.
                            sendButton.setText(((lastSentTime + 60*2 - System.currentTimeMillis()/1000))+"秒后才能重新获取");
                        }
                    });
                    // An interrupt is only logged; the loop goes on and checks the deadline again.
                    try {
                        Thread.sleep(1000);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
                // Reached on timeout and on failure alike, restoring the button's enabled state,
                // colour and label.
                activity.runOnUiThread(new Runnable() {
                    @Override
                    public void run() {
                        sendButton.setEnabled(true);
                        sendButton.setClickable(true);
                        sendButton.setTextColor(activity.getResources().getColor(R.color.backgroundRecharge));
                        sendButton.setText("获取短信验证码");
                    }
                });
            }
        }).start();
    }

    @Override
    protected String doInBackground(String... keyValue) {
        // Run via execute with the country, then the two values passed to
        // AppUtils.postEncryptedRequest; fewer than three arguments throw
        // ArrayIndexOutOfBoundsException. AsyncTask hands the returned string to onPostExecute.
        return AppUtils.postEncryptedRequest(AppUtils.queryCountryUrl(activity, keyValue[0]), keyValue[1], keyValue[2]);
    }

    /**
     * Sends the request through ServiceRequest on the vc path instead of the AsyncTask, then calls
     * onPostExecute itself with the response, so both paths share the same failure handling.
     */
    public void requestValidateCode(String country, String mobile) {
        HashMap<String, String> kv = new HashMap<>();
        kv.put("t","validateCode");
        kv.put("countryCode", country);
        kv.put("phone", mobile);
        ServiceRequest apiRequest = new ServiceRequest(kv);
        apiRequest.path = "vc";
        apiRequest.send(activity, new ServiceCallback(){
            @Override
            public void onResponse(String response) {
                onPostExecute(response);
            }
        });

    }

    @Override
    protected void onPostExecute(String response) {
        // 更新 UI
        String failedMsg = AppUtils.getFailedMessage(AppUtils.progressDialog, response, activity);
        // A null failure message means success: the resend lock runs on. A failure ends it, so the
        // code can be asked for again at once.
        if(failedMsg != null) {
            stopped = true;
            AppUtils.showMessageDialog(activity, "", failedMsg);
        }
    }

    /**
     * Records the current time in epoch seconds in two places: the field, for the countdown about
     * to start, and preferences, for restoreCountdown in later instances. commit writes
     * synchronously.
     */
    public void saveSendTime() {
        SharedPreferences sp = activity.getSharedPreferences("rechargeSP", Context.MODE_PRIVATE);
        lastSentTime = (System.currentTimeMillis()/1000);
        sp.edit().putString("validateCodeTime", lastSentTime + "").commit();
    }
}
