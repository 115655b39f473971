/*
 * Fragment for the about screen. onCreateView inflates the layout and pads its top bar to the
 * status bar height. onActivityCreated, which runs after the view exists, fills the version label
 * and wires two click handlers. Tapping the privacy text opens PrivacyPolicyDialog, and tapping
 * the wechatNumber text copies it to the clipboard and confirms with a message dialog. Both
 * handlers use the activity field that BaseFragment sets in onAttach.
 */
package app.helpers;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.PrivacyPolicyDialog;
import com.syrinia.rechargeapplication.R;

public class AboutFragment extends BaseFragment {
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        View view =  getView();

        // The label shows the value from RechargeDbMigrator.getDbVersion after the fixed prefix.
        String version = "版本：" + RechargeDbMigrator.getDbVersion(activity);
        TextView versionText = view.findViewById(R.id.version);
        versionText.setText(version);

        // This view is looked up on the activity, not the fragment view, so it must be reachable
        // from the activity's view hierarchy.
        TextView privacy = activity.findViewById(R.id.privacy1);
        privacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                PrivacyPolicyDialog privacyDialog = new PrivacyPolicyDialog();
                // The cast requires the host activity to be a MainActivity.
                privacyDialog.show(((MainActivity)activity).getSupportFragmentManager(), "privacyDialog");
            }
        });

        // Declared final so the listener can read the view's text at the moment it is tapped.
        final TextView wechatNumber = view.findViewById(R.id.wechatNumber);
        wechatNumber.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                ClipboardManager clipboardManager = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                clipboardManager.setPrimaryClip(ClipData.newPlainText("text", wechatNumber.getText()));

                AppUtils.showMessageDialog(activity, "","微信号已复制到剪切板");
            }
        });
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_about, container, false);

        LinearLayout layout = root.findViewById(R.id.top);
        AppUtils.setLayoutToStatusBarHeight(getContext(), layout);

        return root;
    }
}
