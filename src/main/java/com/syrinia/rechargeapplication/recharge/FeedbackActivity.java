/*
 * Shows a feedback form whose "not received" section is visible only after that type is chosen and
 * hidden again when "other" is chosen. onCreate places the content under a transparent status bar,
 * finds the form's views and wires the back and type buttons. It then passes the JSON string from
 * the "result" intent extra to AppUtils parse helpers under the keys "feedback" and "replies".
 */
package com.syrinia.rechargeapplication.recharge;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.syrinia.rechargeapplication.R;

import app.helpers.AppUtils;

public class FeedbackActivity extends AppCompatActivity {
	private ConstraintLayout notReceivedLayout;
	private RadioButton notReceivedRadio;
	private RadioButton otherRadio;
	private ImageView numberPicture;
	private ImageView balancePicture;
	private ImageView bundlePicture;
	private TextView numberLabel;
	private TextView balanceLabel;
	private TextView bundleLabel;
	private EditText replyText;
	private ImageView pickPhotoButton;
	private ImageView deletePhotoButton;
	private ImageView sendButton;
	private ImageView backButton;


    @Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_feedback);

		AppUtils.setTransparentStatusBar(this);
		LinearLayout top = findViewById(R.id.top);
		// The top bar layout goes to the status-bar helper right after the status bar is made
		// transparent.
		AppUtils.setLayoutToStatusBarHeight(this, top);

		notReceivedRadio = findViewById(R.id.type_notReceived);
		otherRadio = findViewById(R.id.type_other);
		numberPicture = findViewById(R.id.numberPic);
		balancePicture = findViewById(R.id.balancePic);
		bundlePicture = findViewById(R.id.bundlePic);
		numberLabel = findViewById(R.id.numberLabel);
		balanceLabel = findViewById(R.id.balanceLabel);
		bundleLabel = findViewById(R.id.bundleLabel);
		replyText = findViewById(R.id.reply);
		pickPhotoButton = findViewById(R.id.pickPhoto);
		deletePhotoButton = findViewById(R.id.deletePhoto);
		sendButton = findViewById(R.id.send);
		backButton = findViewById(R.id.back);
		notReceivedLayout = findViewById(R.id.layout_notReceived);

		backButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// Back only finishes this screen and starts no other activity, unlike
				// ContactActivity's back button.
				finish();
			}
		});

		// The section's visibility changes only on these radio clicks; before any click it keeps
		// the state set in the layout file.
		notReceivedRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notReceivedLayout.setVisibility(View.VISIBLE);
				
			}
		});
		otherRadio.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				notReceivedLayout.setVisibility(View.GONE);
			}
		});

		
		Intent intent = getIntent();
		String result = intent.getStringExtra("result");
		// Both parse calls read the same result string, one under the "feedback" key and one under
		// "replies".
		AppUtils.parseJsonObject(result, "feedback");
		AppUtils.parseJsonArray(result, "replies");

	}

}
