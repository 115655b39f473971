/*
 * Shows one service's details above a pageable comment list, and lets the user post a comment with
 * an optional photo, toggle the service as a favorite, and reply to, delete or copy a comment from
 * a context menu. initView builds the whole screen from the intent's "bundle" extra and runs again
 * from onNewIntent and after the permission screen returns. It keeps the service's own fields at
 * index 0 of comments, so the adapter shows them above the comments. loadComments sends a
 * getComment request starting at commentOffset. showComments then either replaces the list,
 * keeping index 0, or appends to it, depending on loadingMore, which the refresh and load-more
 * listeners set before each request. The reply and context-menu fields are only read in this
 * class, so they must be set before the context menu opens.
 */
package com.syrinia.rechargeapplication.map;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Configuration;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.ContextMenu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import com.bumptech.glide.Glide;
import app.helpers.AppUtils;
import app.helpers.PermissionChecker;
import com.scwang.smart.refresh.layout.SmartRefreshLayout;
import com.scwang.smart.refresh.layout.api.RefreshLayout;
import com.scwang.smart.refresh.layout.listener.OnLoadMoreListener;
import com.scwang.smart.refresh.layout.listener.OnRefreshListener;
import com.luck.picture.lib.entity.LocalMedia;
import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.PermissionsActivity;
import com.syrinia.rechargeapplication.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DetailServiceActivity extends AppCompatActivity implements PhotoPicker.PickResultListener {
    private CommentListAdapter commentAdapter;
    private PermissionChecker permissionHelper;
    /**
     * Checked together before the photo picker opens; if any is missing, PermissionsActivity is
     * launched with request code 0 and its answer comes back in onActivityResult.
     */
    private static String[] permissionNames = {
            Manifest.permission.WRITE_EXTERNAL_STORAGE,
            Manifest.permission.CAMERA,
    };
    /**
     * Comma-separated favorite service ids. Membership is tested as ",id,", so each id must sit
     * between commas, e.g. ",3,7,".
     */
    private String favoriteIds;
    Bundle detailBundle;
    private TextView titleView;
    /**
     * When true, showComments merges the response into the current list instead of replacing it.
     */
    private boolean loadingMore = false;
    /**
     * Sent as limitStart. It is 0 on refresh; on load-more it is the adapter's row count minus
     * one, e.g. 11 rows gives 10.
     */
    private int commentOffset = 0;
    private SmartRefreshLayout refreshLayout;
    private PhotoPicker photoPicker;
    MyListView listView;
    private ImageView backButton;
    EditText commentInput;
    ImageView pickPhotoButton;
    ImageView deletePhotoButton;
    ImageView sendButton;
    private ImageView favoriteButton;
    String commentUserId;
    String commentContent;
    View replyTextView;
    String replyId;
    String replyCommentId;
    String replyUserName;
    /**
     * Index 0 is the service detail map copied from the intent bundle; later entries are comment
     * maps keyed by the server's JSON field names.
     */
    ArrayList<HashMap<String, String>> comments = new ArrayList<>();

    /**
     * Adds or removes serviceId in favoriteIds, then writes the whole string to recharge.db.
     * Adding appends "id,", which relies on the string already ending in a comma: ",3," becomes
     * ",3,7,". Removal replaces ",id," with ",", so removing 7 from ",3,7," gives ",3,".
     */
    private void updateFavorites(String serviceId, boolean collect) {
        SQLiteDatabase db = null;
        try {
            db = this.openOrCreateDatabase("recharge.db", Context.MODE_PRIVATE, null);
            if (collect) {
                favoriteIds = favoriteIds + serviceId + ",";
            } else {
                favoriteIds = favoriteIds.replaceAll("," + serviceId + ",", ",");
            }
            // The update has no WHERE clause, so it writes the serviceIds column of every row in
            // the system table.
            db.execSQL("update system set serviceIds=?", new Object[]{favoriteIds});
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes the database on both the success and the failure path.
            if (db != null)
                db.close();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        initView(getIntent());
    }

    /**
     * Uses whatever commentOffset and loadingMore hold when it is called. The response is routed
     * to showComments, which decides between replacing and appending.
     */
    private void loadComments() {
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("t", "getComment");
        map.put("serviceId", detailBundle.getString("serviceId"));
        map.put("limitStart", "" + commentOffset);
        new ServiceRequest(map, refreshLayout).send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                showComments(result);
            }
        });
    }

    /**
     * Rebuilds every view and listener from the given intent. It also resets comments to just the
     * service entry and starts a fresh comment load, so a rerun drops any loaded pages.
     */
    private void initView(Intent intent) {
        setContentView(R.layout.activity_detail_service);
        // The bundle must be present: serviceId and title are read from it below without a null
        // check.
        detailBundle = intent.getBundleExtra("bundle");
        AppUtils.setStatusBarColor(this, R.color.backgroundTopBar);
        titleView = findViewById(R.id.title);

        backButton = findViewById(R.id.back);
        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back reopens MainActivity with serviceOperation=update before finishing, instead
                // of only closing this screen.
                Intent intent = new Intent(DetailServiceActivity.this, MainActivity.class);
                intent.putExtra("serviceOperation", "update");
                startActivity(intent);
                finish();
            }
        });

        commentInput = findViewById(R.id.comment);
        pickPhotoButton = findViewById(R.id.pickPhoto);
        deletePhotoButton = findViewById(R.id.deletePhoto);
        sendButton = findViewById(R.id.send);
        // The tag mirrors the drawable shown. The click handler compares the tag with send_enable,
        // so a tap does nothing until updateSendButton or showSelectedPhoto enables the button.
        sendButton.setTag(R.drawable.send);
        sendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (sendButton.getTag().equals(R.drawable.send_enable))
                    submitComment();
            }
        });

        favoriteButton = findViewById(R.id.favorite);
        favoriteIds = MapFragment.readServiceIds(this);
        // Picks the initial icon with the same ",id," membership test the click handler uses.
        if (!favoriteIds.contains("," + detailBundle.get("serviceId")+",")) {
            favoriteButton.setImageResource(R.drawable.favorite_black);
        } else {
            favoriteButton.setImageResource(R.drawable.favorited);
        }
        favoriteButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String message;
                // Reads the current favoriteIds on every tap, so repeated taps see earlier
                // toggles.
                if (getFavoriteIds(DetailServiceActivity.this).contains("," + detailBundle.get("serviceId") + ",")) {
                    setFavorite(DetailServiceActivity.this,detailBundle.getString("serviceId"), false);
                    getFavoriteButton(DetailServiceActivity.this).setImageResource(R.drawable.favorite_black);
                    message = "已经取消收藏";
                } else {
                    // split keeps a leading empty string but drops trailing ones, so ",1,2," counts
                    // as 3: one more than the favorites.
                    if(getFavoriteIds(DetailServiceActivity.this).split(",").length>20){
                        // A worked case: with 20 favorites ",1,…,20," splits into 21 pieces and is
                        // refused; with 19 favorites it splits into 20 and is allowed.
                        AppUtils.showMessageDialog(DetailServiceActivity.this,"","收藏数量不能超过20个");
                        return;
                    }
                    setFavorite(DetailServiceActivity.this,detailBundle.getString("serviceId"), true);
                    getFavoriteButton(DetailServiceActivity.this).setImageResource(R.drawable.favorited);
                    message = "收藏成功";
                }
                Toast.makeText(DetailServiceActivity.this, message, Toast.LENGTH_SHORT).show();
            }
        });
        listView = findViewById(R.id.list_detail);

        commentInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Each edit re-evaluates whether sending is allowed, so clearing the text disables
                // the button again unless a photo is selected.
                refreshSendButton(DetailServiceActivity.this);
            }
        });
        photoPicker = new PhotoPicker(this, 1, 0);
        pickPhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A fresh checker is made on each tap, so permissions granted in the meantime are
                // seen.
                setPermissionHelper(DetailServiceActivity.this,new PermissionChecker(DetailServiceActivity.this));
                if (getPermissionHelper(DetailServiceActivity.this).anyMissing(getPermissionNames())) {
                    PermissionsActivity.launchForResult(DetailServiceActivity.this, 0, getPermissionNames());
                } else getPhotoPicker(DetailServiceActivity.this).openPicker();
            }
        });
        deletePhotoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                resetPhoto();
            }
        });
        titleView.setText(detailBundle.getString("title"));
        HashMap<String, String> detail = new HashMap<String, String>();
        // Copies every bundle key with getString, which yields null for any value that is not a
        // String.
        for (String key : detailBundle.keySet()) {
            detail.put(key, detailBundle.getString(key));
        }
        // Clearing first means a rerun of initView, e.g. from onNewIntent, does not stack a second
        // service row.
        comments.clear();
        comments.add(detail);

        refreshLayout = findViewById(R.id.refreshLayout);
        refreshLayout
                .setOnRefreshListener(new OnRefreshListener() {
                    @Override
                    public void onRefresh(RefreshLayout v) {
                        // A pull-to-refresh restarts from the first comment and replaces the list.
                        setCommentOffset(DetailServiceActivity.this,0);
                        setLoadingMore(DetailServiceActivity.this,false);
                        reloadComments(DetailServiceActivity.this);
                    }
                });
        refreshLayout
                .setOnLoadMoreListener(new OnLoadMoreListener() {
                    @Override
                    public void onLoadMore(RefreshLayout v) {
                        // Skips the service row, so the next page starts after the comments
                        // already shown.
                        setCommentOffset(DetailServiceActivity.this,getAdapter(DetailServiceActivity.this).getCount() - 1);
                        setLoadingMore(DetailServiceActivity.this,true);
                        reloadComments(DetailServiceActivity.this);
                    }
                });
        // The adapter is created before loadComments, so it exists when the asynchronous response
        // reaches showComments.
        commentAdapter = new CommentListAdapter(this);
        loadComments();
        commentAdapter.bindAdapter();
    }

    /**
     * Parses the "comments" array, storing every JSON value as a string. On a parse error the
     * exception is printed and the comments read so far are used. In replace mode an unreadable
     * response therefore leaves only the service row.
     */
    private void showComments(String result) {
        // This local list shadows the field; the field is reached through this.comments below.
        ArrayList<HashMap<String, String>> comments = new ArrayList<HashMap<String, String>>();
        try {
            JSONObject obj = new JSONObject(result);
            JSONArray objs = obj.getJSONArray("comments");
            for (int i = 0; i < objs.length(); i++) {
                JSONObject commentJson = objs.getJSONObject(i);
                HashMap<String, String> map = new HashMap<String, String>();
                Iterator<String> iterator = commentJson.keys();
                while (iterator.hasNext()) {
                    String key = iterator.next();
                    map.put(key, commentJson.getString(key));
                }
                comments.add(map);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        if (loadingMore) {
            appendComments(comments);
            commentAdapter.notifyDataSetChanged();
        } else {
            // Carries the service entry over to index 0 of the new list before it replaces the
            // field.
            comments.add(0, this.comments.get(0));
            this.comments = comments;
            commentAdapter.bindAdapter();
        }
        // Both indicators are finished because either gesture may have started this load.
        refreshLayout.finishRefresh(true);
        refreshLayout.finishLoadMore(true);
    }

    /**
     * The button stays disabled only when the input is empty and no photo is selected. A hidden
     * delete-photo button is what signals that no photo is selected.
     */
    private void updateSendButton() {
        int resource;
        if (commentInput != null && "".equals(commentInput.getText().toString()) && deletePhotoButton.getVisibility() == View.GONE)
            resource = R.drawable.send;
        else
            resource = R.drawable.send_enable;
        sendButton.setImageResource(resource);
        sendButton.setTag(resource);
    }

    /**
     * These static helpers take the activity explicitly and forward to its private fields and
     * methods; the anonymous listeners above call them instead of touching those members directly.
     */
    static CommentListAdapter getAdapter(DetailServiceActivity activity) {
        return activity.commentAdapter;
    }

    static ImageView getFavoriteButton(DetailServiceActivity activity){
        return activity.favoriteButton;
    }

    static PermissionChecker getPermissionHelper(DetailServiceActivity activity){
        return activity.permissionHelper;
    }

    static PhotoPicker getPhotoPicker(DetailServiceActivity activity){
        return activity.photoPicker;
    }

    static String getFavoriteIds(DetailServiceActivity activity) {
        return activity.favoriteIds;
    }

    static void setLoadingMore(DetailServiceActivity activity, boolean loadingMore) {
        activity.loadingMore = loadingMore;
    }

    static void setCommentOffset(DetailServiceActivity activity, int commentOffset) {
        activity.commentOffset = commentOffset;
    }

    static void setPermissionHelper(DetailServiceActivity activity, PermissionChecker permissionHelper){
        activity.permissionHelper = permissionHelper;
    }

    /**
     * isClean is passed through unchanged. The context menu sends "1" from the admin-only
     * clear-all button and "0" from the normal confirm button.
     */
    static void deleteReplies(DetailServiceActivity activity, String isClean){
        activity.requestDeleteReply(isClean);
    }

    static void setFavorite(DetailServiceActivity activity, String serviceId, boolean collect){
        activity.updateFavorites(serviceId,collect);
    }

    static void reloadComments(DetailServiceActivity activity){
        activity.loadComments();
    }

    static void applyComments(DetailServiceActivity activity, String result){
        activity.showComments(result);
    }

    static void refreshSendButton(DetailServiceActivity activity){
        activity.updateSendButton();
    }

    static String[] getPermissionNames(){
        return permissionNames;
    }

    /**
     * On each touch-down the keyboard is hidden if the focused view is not an EditText. The event
     * is still dispatched normally.
     */
    @Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getAction() == MotionEvent.ACTION_DOWN) {
            View v = getCurrentFocus();
            if (v != null && !(v instanceof EditText)) {
                AppUtils.hideKeyboard(this, v.getWindowToken());
            }
        }
        return super.dispatchTouchEvent(ev);
    }

    /**
     * Users with no stored "user" preference are sent to LoginActivity and nothing is posted.
     * Otherwise the request carries the text, the serviceId and the userId parsed from that
     * preference. Only the first selected photo is attached.
     */
    void submitComment() {
        if (AppUtils.getPreference(this, "user").equals("")) {
            Intent intent = new Intent(this, LoginActivity.class);
            startActivity(intent);
            return;
        }
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在添加留言中...", true, false);
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("t", "addComment");
        map.put("content", commentInput.getText().toString());
        getIntent();
        map.put("serviceId", detailBundle.getString("serviceId"));
        // The "user" preference holds a query string, and userId is taken from it.
        map.put("userId", AppUtils.parseQueryToMap(AppUtils.getPreference(this, "user")).get("userId"));
        ServiceRequest request = new ServiceRequest(map);
        if (photoPicker.getSelectedMedia().size() > 0) {
            request.addFile("photo1", photoPicker.getPhotoPath(0));
        }
        request.send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                Toast.makeText(DetailServiceActivity.this, "留言成功", Toast.LENGTH_SHORT).show();
                // The response is parsed as a query string into one comment map and inserted at
                // index 1, so the new comment appears directly under the service row.
                comments.add(1, AppUtils.parseQueryToMap(result));
                // Updates the shared service list so its comment count stays in step, e.g. "4"
                // becomes "5"; only the first service whose serviceId matches is changed.
                for (HashMap<String, String> service : ServiceListAdapter.services) {
                    if (service.get("serviceId").equals(comments.get(0).get("serviceId"))) {
                        service.put("commentCount", "" + (Integer.parseInt(service.get("commentCount")) + 1));
                        break;
                    }
                }
                getAdapter(DetailServiceActivity.this).notifyDataSetChanged();
                // Clearing the text fires the text watcher. resetPhoto then hides the delete
                // button and re-evaluates the send button, which ends up disabled.
                commentInput.setText("");
                resetPhoto();
            }
        });
    }

    /**
     * Shrinks the picker back to a 32dp icon and hides the delete button before calling
     * updateSendButton, which reads that visibility. It also empties the selection, so the next
     * submit attaches no file.
     */
    void resetPhoto() {
        pickPhotoButton.getLayoutParams().height = (int) (32 * AppUtils.density);
        pickPhotoButton.getLayoutParams().width = (int) (32 * AppUtils.density);
        pickPhotoButton.setImageResource(R.drawable.pick_photo);
        deletePhotoButton.setVisibility(View.GONE);
        updateSendButton();
        photoPicker.setSelectedMedia(new ArrayList<LocalMedia>());
    }

    /**
     * Adds each incoming comment whose commentId is not already in the list. Entries appended
     * earlier in this loop are checked too, so duplicates within one page are dropped as well.
     */
    private void appendComments(ArrayList<HashMap<String, String>> comments) {
        for (HashMap<String, String> comment : comments) {
            boolean found = false;
            // index 0 holds the service itself, comments start at 1
            for (int i = 1; i < this.comments.size(); i++) {
                if (comment.get("commentId").equals(this.comments.get(i).get("commentId"))) {
                    found = true;
                    break;
                }
            }
            if (!found) this.comments.add(comment);
        }
    }

    @Override
    public void onMediaPicked(List<LocalMedia> media, int requestCode) {
        // Only the first picked item is shown; requestCode is not used.
        Glide.with(this).load(media.get(0).getPath()).placeholder(R.drawable.loading_holder).into(pickPhotoButton);
        showSelectedPhoto();
    }

    /**
     * Enlarges the picker to a 64dp thumbnail and enables send directly, since a photo alone is
     * enough to post.
     */
    private void showSelectedPhoto() {
        pickPhotoButton.getLayoutParams().height = (int) (64 * AppUtils.density);
        pickPhotoButton.getLayoutParams().width = (int) (64 * AppUtils.density);
        sendButton.setImageResource(R.drawable.send_enable);
        sendButton.setTag(R.drawable.send_enable);
        deletePhotoButton.setVisibility(View.VISIBLE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Request code 0 is the permission screen. A result code of 1 closes this screen; any
        // other result rebuilds it, and the picker is not opened automatically.
        if (requestCode == 0) {
            if (resultCode == 1) {
                finish();
            } else {
                initView(getIntent());
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Items 1, 2 and 3 match the reply, delete and copy entries added in onCreateContextMenu.
        // Reply and delete require a stored user; otherwise the login screen is opened after the
        // switch.
        Intent intent = null;
        switch (item.getItemId()) {
            case 1:
                if (!AppUtils.getPreference(this, "user").equals("")) {
                    commentAdapter.prepareReply(replyUserName, replyCommentId, replyId, (TextView) replyTextView);
                } else {
                    intent = new Intent(this, LoginActivity.class);
                }
                break;
            case 2:
                if (!AppUtils.getPreference(this, "user").equals("")) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(this);
                    builder.setMessage("确定删除吗?");
                    // Admins get a clear-all button in place of cancel.
                    if ("1".equals(AppUtils.getUserInfo(this).get("isAdmin")))
                        builder.setNegativeButton("清除全部！", new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                deleteReplies(DetailServiceActivity.this, "1");
                            }
                        });
                    else
                        builder.setNegativeButton("取消", null);
                    builder.setPositiveButton("确定", new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            deleteReplies(DetailServiceActivity.this, "0");
                        }
                    });
                    builder.show();
                } else {
                    intent = new Intent(this, LoginActivity.class);
                }
                break;
            case 3:
                ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
                clipboard.setPrimaryClip(ClipData.newPlainText("text", commentContent));
                Toast.makeText(this, "复制成功", Toast.LENGTH_SHORT).show();
                break;
        }
        if (intent != null) startActivity(intent);
        // Reports every item as handled, including unknown ids.
        return true;
    }

    /**
     * Sends delReply for replyId. The response is the remaining replies, which are stored on the
     * adapter for replyCommentId and shown in replyTextView; an empty response clears and hides
     * that view.
     */
    private void requestDeleteReply(String isClean){
        HashMap<String, String> map = new HashMap<String, String>();
        map.put("t", "delReply");
        map.put("id", replyId);
        map.put("isClean", isClean);
        new ServiceRequest(map).send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                getAdapter(DetailServiceActivity.this).setReplies(replyCommentId, result);
                if (result.equals("")) {
                    ((TextView) replyTextView).setText("");
                    ((TextView) replyTextView).setVisibility(View.GONE);
                } else {
                    ((TextView) replyTextView).setText(getAdapter(DetailServiceActivity.this).buildRepliesText(result, replyCommentId));
                }
            }
        });
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Storing the new intent makes later getIntent calls, such as in onActivityResult, rebuild
        // from it rather than from the first one.
        setIntent(intent);
        initView(intent);
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        HashMap<String, String> userInfo = AppUtils.getUserInfo(this);
        if (userInfo.get("userId") == null || !userInfo.get("userId").equals(commentUserId))
            menu.add(0, 1, 0, "回复");
        if (userInfo.get("userId") == null || userInfo.get("userId").equals(commentUserId) || userInfo.get("isAdmin").equals("1"))
            menu.add(0, 2, 0, "删除");
        menu.add(0, 3, 0, "复制");
    }
}
