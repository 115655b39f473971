/*
 * Binds a detail screen's rows into a ListView. Row 0 is the service itself, with its
 * introduction, cover and owner actions, and later rows are comments with photos and a reply
 * thread. Rows come from the hosting DetailServiceActivity's comments list, and the adapter also
 * drives that activity's shared input bar. It switches the bar between comment mode and reply mode
 * by rewriting the hint, the photo button and the send button's listener. Replies and deletions go
 * to the server through ServiceRequest, and on success the stored row data is updated so later
 * binds show the change. Deleting the service returns to MainActivity.
 */
package com.syrinia.rechargeapplication.map;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ClickableSpan;
import android.text.style.RelativeSizeSpan;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.bumptech.glide.RequestBuilder;

import app.helpers.AppUtils;

import com.syrinia.rechargeapplication.MainActivity;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.top.TopActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONArray;
import org.json.JSONObject;

public class CommentListAdapter extends BaseAdapter {
    private DetailServiceActivity activity;
    private LayoutInflater inflater;
    private InputMethodManager inputMethodManager;

    /**
     * The activity is the data source: the count and every bind read activity.comments directly,
     * so notifyDataSetChanged must follow any change to that list.
     */
    public CommentListAdapter(DetailServiceActivity context) {
        activity = context;
        inputMethodManager = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        inflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return activity.comments.size();
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return 0;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        View view;
        if (convertView == null) {
            view = inflater.inflate(R.layout.list_service_detail, null);
            holder = new ViewHolder();
            holder.cover = view.findViewById(R.id.cover);
            holder.portrait = view.findViewById(R.id.portrait);
            holder.nickName = view.findViewById(R.id.nickName);
            holder.content = view.findViewById(R.id.content);
            holder.photos = view.findViewById(R.id.photos);
            holder.time = view.findViewById(R.id.time);
            holder.delete = view.findViewById(R.id.delete);
            holder.update = view.findViewById(R.id.update);
            holder.top = view.findViewById(R.id.top);
            holder.reply = view.findViewById(R.id.reply);
            holder.replies = view.findViewById(R.id.replies);
            view.setTag(holder);
        } else {
            view = convertView;
            holder = (ViewHolder) view.getTag();
        }
        // The replies background follows night mode and is checked again on every bind.
        if (AppUtils.isNightMode(activity)) {
            holder.replies.setBackgroundColor(0xFF444444);
        } else {
            holder.replies.setBackgroundColor(0xFFEEEEEE);
        }

        // Each row is a string map. createTime, portrait, nickName and photos are read for every
        // row, and row 0 also supplies introduce and countryName.
        final HashMap<String, String> map = activity.comments.get(position);
        String time = formatTimeAgo(map.get("createTime"));
        String portrait = ServiceRequest.buildImageUrl(map.get("portrait"));
        final TextView repliesText = holder.replies;
        holder.content.setTextIsSelectable(true);
        holder.content.setVisibility(View.VISIBLE);
        // Row 0 shows the service introduction and cover. Other rows show their comment text only
        // when it is not null, empty or a single space.
        if (position == 0) {
            holder.content.setText(map.get("introduce"));
            holder.cover.setVisibility(View.VISIBLE);
            loadCover(activity, holder.cover);
        } else {
            if (map.get("content") != null && !map.get("content").equals("") && !map.get("content").equals(" ")) {
                holder.content.setText(map.get("content"));
            } else {
                holder.content.setVisibility(View.GONE);
            }
            holder.cover.setVisibility(View.GONE);
        }

        Glide.with(activity).load(portrait).placeholder(R.drawable.loading_holder)
                .transform(new CircleCropTransformation())
                .dontAnimate().into(holder.portrait);
        holder.nickName.setText(map.get("nickName"));
        // Only the service row appends the country name to the relative time.
        holder.time.setText((position == 0) ? (time + " " + map.get("countryName")) : time);

        String photoList = map.get("photos");
        // photos is a comma-separated list of image names. The grid shows their plain URLs, while
        // tapping a cell opens the viewer on the list of insertBeforeExtension URLs at the tapped
        // index.
        if (!photoList.equals("")) {
            holder.photos.setVisibility(View.VISIBLE);
            final PhotoGridAdapter photoGridAdapter = new PhotoGridAdapter(activity, holder.photos,
                    false, null, false);
            String[] photos = photoList.split(",");
            final ArrayList<String> paths = new ArrayList<>();
            final ArrayList<String> clips = new ArrayList<>();
            for (String photo : photos) {
                paths.add(ServiceRequest.buildImageUrl(photo));
                String photoName = ServiceRequest.insertBeforeExtension(photo);
                clips.add(ServiceRequest.buildImageUrl(photoName));
            }
            photoGridAdapter.imagePaths = paths;
            photoGridAdapter.refresh();

            holder.photos.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    Intent intent = new Intent(activity, ShowPictureActivity.class);
                    intent.putExtra("paths", clips);
                    intent.putExtra("position", position);
                    activity.startActivity(intent);
                }
            });
        } else {
            holder.photos.setVisibility(View.GONE);
        }
        // LinkMovementMethod lets the ClickableSpans in the replies text receive taps.
        holder.replies.setMovementMethod(LinkMovementMethod.getInstance());
        if (map.get("replies") != null && !map.get("replies").equals("")) {
            holder.replies.setVisibility(View.VISIBLE);
            holder.replies.setText(buildRepliesText(map.get("replies"), map.get("commentId")));
        } else {
            holder.replies.setText("");
            holder.replies.setVisibility(View.GONE);
        }
        // Editing and pinning through TopActivity appear only on the service row and only for a
        // user that canModify accepts. Delete, below, appears on any row the user can modify.
        if (position == 0 && canModify(map.get("userId"), map.get("countryCode"), map.get("phone"))) {
            holder.update.setVisibility(View.VISIBLE);
            holder.update.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, AddServiceActivity.class);
                    intent.putExtra("bundle", activity.detailBundle);
                    activity.startActivity(intent);
                }
            });
            holder.top.setVisibility(View.VISIBLE);
            holder.top.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Intent intent = new Intent(activity, TopActivity.class);
                    intent.putExtra("serviceId", map.get("serviceId"));
                    activity.startActivity(intent);
                }
            });

        } else {
            holder.update.setVisibility(View.GONE);
            holder.top.setVisibility(View.GONE);
        }
        if (canModify(map.get("userId"), map.get("countryCode"), map.get("phone"))) {
            holder.delete.setVisibility(View.VISIBLE);
            // The listener captures the position and row map at bind time; these decide between
            // deleting the whole service and deleting one comment.
            holder.delete.setOnClickListener(new DeleteClickListener(this, position, map));
        } else {
            holder.delete.setVisibility(View.GONE);
        }
        // The service row cannot be replied to. A comment's reply button targets its commentId
        // with no replyId.
        if (position == 0) {
            holder.reply.setVisibility(View.GONE);
        } else {
            holder.reply.setVisibility(View.VISIBLE);
            holder.reply.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    prepareReply(map.get("nickName"), map.get("commentId"), null, repliesText);
                }
            });
        }
        // Tapping a row while the input is empty puts the bar back in comment mode. The send
        // button then submits a comment, but only while its tag is the send_enable drawable id,
        // which prepareReply replaces with the send id. The soft keyboard is hidden in either
        // case.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if ("".equals(activity.commentInput.getText().toString())) {
                    activity.commentInput.setHint("我来说两句...");
                    activity.pickPhotoButton.setVisibility(View.VISIBLE);
                    activity.sendButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            if (activity.sendButton.getTag().equals(R.drawable.send_enable)) {
                                activity.submitComment();
                            }
                        }
                    });
                }
                if (activity.getCurrentFocus() != null) {
                    inputMethodManager.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(),
                            InputMethodManager.HIDE_NOT_ALWAYS);
                }
            }
        });
        return view;
    }

    /**
     * The row's owner can always modify it. An admin can modify rows with the admin's country
     * code, or any row when the admin has no country code. Other users qualify when the row's
     * phone ends with their phone and the country codes match, e.g. a row phone of "8612345" and a
     * user phone of "12345".
     */
    private boolean canModify(String userId, String originCountryCode, String originPhone) {
        HashMap<String, String> user = AppUtils.getUserInfo(activity);
        if (userId.equals(user.get("userId"))) {
            return true;
        } else if ("1".equals(user.get("isAdmin"))) {
            return (user.get("countryCode") == null || user.get("countryCode").equals(originCountryCode));
        } else {
            return (originPhone != null && user.get("phone") != null && originPhone.endsWith(user.get("phone")))
                    && originCountryCode.equals(user.get("countryCode"));
        }
    }

    /**
     * Without a stored "user" preference this only opens LoginActivity. Otherwise it clears any
     * picked photo, hides the photo button, empties and focuses the input with a reply hint, and
     * shows the keyboard. It then points the send button at sendReply for this comment. A non-null
     * replyId makes the reply relate to an earlier reply.
     */
    void prepareReply(String nickName, final String commentId, final String replyId, final TextView replyView) {
        if (AppUtils.getPreference(activity, "user").equals("")) {
            Intent intent = new Intent(activity, LoginActivity.class);
            activity.startActivity(intent);
        } else {
            activity.resetPhoto();
            activity.pickPhotoButton.setVisibility(View.GONE);
            activity.commentInput.setHint("回复:" + nickName);
            activity.commentInput.setText("");
            activity.commentInput.setFocusable(true);
            activity.commentInput.requestFocus();
            inputMethodManager.toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);

            activity.sendButton.setImageResource(R.drawable.send);
            activity.sendButton.setTag(R.drawable.send);
            activity.sendButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    sendReply(commentId, replyView, replyId);
                }
            });
        }
    }

    private void sendReply(final String commentId, final TextView replyView, String replyId) {
        String reply = activity.commentInput.getText().toString();
        // An empty input sends nothing and leaves the bar in reply mode.
        if (reply.equals("")) {
            return;
        }
        if (reply.length() > 200) {
            reply = reply.substring(0, 199);
        }

        // The request type is addReply, and relateId is sent only when replying to a specific
        // reply.
        HashMap<String, String> params = new HashMap<>();
        params.put("t", "addReply");
        params.put("userId", AppUtils.getUserInfo(activity).get("userId"));
        params.put("commentId", commentId);
        if (replyId != null) {
            params.put("relateId", replyId);
        }
        params.put("content", reply);
        ServiceRequest request = new ServiceRequest(params);
        // The progress dialog is non-cancelable and is kept in the shared AppUtils.progressDialog
        // field rather than locally.
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在回复中", true, false);
        // The success result is the comment's whole replies JSON. It is stored through setReplies
        // so later binds of this row show the new reply, and the input is then restored to comment
        // mode.
        request.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                Toast.makeText(activity, "回复成功", Toast.LENGTH_SHORT).show();
                setReplies(commentId, result);
                replyView.setVisibility(View.VISIBLE);
                replyView.setText(buildRepliesText(result, commentId));
                activity.sendButton.setImageResource(R.drawable.send);
                activity.sendButton.setTag(R.drawable.send);
                activity.commentInput.setText("");
                activity.commentInput.setHint("我来说两句...");
                activity.pickPhotoButton.setVisibility(View.VISIBLE);
            }
        });
    }

    /**
     * Parses a {"replies": [...]} object. Each reply is rendered as nickName, then the reply
     * marker and relateName when relateName is non-empty, then ":  " and the content, followed by
     * a newline and a 0.3-size spacer line. Every piece carries a ClickableSpan bound to that
     * reply; names are colored and the rest keep the default color. A parse failure is caught and
     * logged, and the text built so far is returned.
     */
    SpannableStringBuilder buildRepliesText(String repliesResult, String commentId) {
        SpannableStringBuilder builder = new SpannableStringBuilder();
        try {
            JSONObject jsonObject = new JSONObject(repliesResult);
            JSONArray jsonArray = jsonObject.getJSONArray("replies");
            HashMap<String, String> map;

            for (int i = 0; i < jsonArray.length(); i++) {
                jsonObject = jsonArray.getJSONObject(i);
                map = new HashMap<>();

                Iterator iterator = jsonObject.keys();
                while (iterator.hasNext()) {
                    String key = (String) iterator.next();
                    // Every value is read as a string, so numeric ids arrive in their text form.
                    map.put(key, jsonObject.getString(key));
                }
                String target = map.get("nickName");
                SpannableString spannableString = new SpannableString(target);
                /* 设置文字大小  */
                spannableString.setSpan(new AbsoluteSizeSpan(14, true), 0,
                        target.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(createReplySpan(activity, map, commentId, "#3C80A7"), 0,
                        spannableString.length(),
                        Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(spannableString);
                String relateName = map.get("relateName");
                if (!relateName.equals("")) {
                    SpannableString spannableName = new SpannableString(relateName);
                    spannableName.setSpan(new AbsoluteSizeSpan(14, true), 0,
                            relateName.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    // The marker is appended before the related name, so the line reads nickName,
                    // marker, relateName.
                    SpannableString replySpan = new SpannableString("回复");
                    spannableName.setSpan(createReplySpan(activity, map, commentId, "#3C80A7"),
                            0, spannableName.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    replySpan.setSpan(createReplySpan(activity, map, commentId, null),
                            0, replySpan.length(),
                            Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                    builder.append(replySpan);
                    builder.append(spannableName);
                }
                target = ":  " + map.get("content");
                spannableString = new SpannableString(target);
                /* 设置文字大小  */
                spannableString.setSpan(new AbsoluteSizeSpan(14, true), 0, target.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                spannableString.setSpan(createReplySpan(activity, map, commentId, null), 0,
                        target.length(), Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(spannableString);
                builder.append("\n");
                /* 添加空行 */
                spannableString = new SpannableString("\n");
                spannableString.setSpan(new RelativeSizeSpan(0.3f), 0, 1, Spanned.SPAN_INCLUSIVE_EXCLUSIVE);
                builder.append(spannableString);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        /* 删除最后一次换行的空行 */
        if (builder.length() >= 2) {
            builder.delete(builder.length() - 2, builder.length());
        }

        return builder;
    }

    /**
     * On tap, stores the reply's id, its comment id, author name, content and author user id, plus
     * the tapped view, in fields on the activity. It then registers and opens a context menu on
     * that view.
     */
    private static ClickableSpan createReplySpan(final DetailServiceActivity activity, final HashMap<String, String> item,
                                                 final String commentId, final String colorStr) {
        return new ClickableSpan() {//匿名内部类
            @Override
            public void onClick(View widget) {
                activity.replyId = item.get("replyId");
                activity.replyCommentId = commentId;
                activity.replyUserName = item.get("nickName");
                activity.commentContent = item.get("content");
                activity.replyTextView = widget;
                activity.commentUserId = item.get("userId");
                activity.registerForContextMenu(widget);
                activity.openContextMenu(widget);
            }

            @Override
            public void updateDrawState(TextPaint ds) {
                // A null colorStr keeps the paint's default text color. Underlines are removed in
                // both cases.
                if (colorStr != null) {
                    ds.setColor(Color.parseColor(colorStr));//文字颜色
                }
                ds.setUnderlineText(false);//是否显示下划线，true表示显示，false表示不显示
            }
        };
    }

    /**
     * createTime is Unix seconds, compared with currentTimeMillis / 1000. The buckets are under 60
     * s, minutes, hours, days below 30, months of 30 days below 12, and then years of 360 days.
     * For example, a difference of 7,300 s is at least 3,600 and below 86,400, so it shows 7300 /
     * 3600 = 2 hours. A time in the future is negative and falls in the first bucket. A
     * non-numeric createTime makes Long.parseLong throw.
     */
    public static String formatTimeAgo(String createTime) {
        String timeAgo;
        long currentTime = System.currentTimeMillis() / 1000;
        long reduceTime = currentTime - Long.parseLong(createTime);
        if (reduceTime < 60) {
            timeAgo = "刚刚";
        } else if (reduceTime >= 60 && reduceTime < 60 * 60) {
            timeAgo = String.valueOf(reduceTime / 60) + "分钟前";
        } else if (reduceTime >= 60 * 60 && reduceTime < 60 * 60 * 24) {
            timeAgo = String.valueOf(reduceTime / 60 / 60) + "小时前";
        } else if (reduceTime >= 60 * 60 * 24 && reduceTime < 60 * 60 * 24 * 30) {
            timeAgo = String.valueOf(reduceTime / 60 / 60 / 24) + "天前";
        } else if (reduceTime >= 60 * 60 * 24 * 30 && reduceTime < 60 * 60 * 24 * 30 * 12) {
            timeAgo = String.valueOf(reduceTime / 60 / 60 / 24 / 30) + "个月前";
        } else {
            timeAgo = String.valueOf(reduceTime / 60 / 60 / 24 / 30 / 12) + "年前";
        }
        return timeAgo;
    }

    /**
     * Replaces the replies JSON of the first comment whose commentId matches. An unmatched id
     * changes nothing.
     */
    void setReplies(String commentId, String repliesResult) {
        for (HashMap<String, String> item : activity.comments) {
            if (item.get("commentId") != null && item.get("commentId").equals(commentId)) {
                item.put("replies", repliesResult);
                break;
            }
        }
    }

    /**
     * 封面
     */
    private static void loadCover(final Activity activity, ImageView cover) {
        // The cover name comes from the "cover" string in the intent's "bundle" extra. Tapping the
        // cover opens the viewer on that single image.
        String imageUrl = ServiceRequest.buildImageUrl(activity.getIntent().getBundleExtra("bundle").getString("cover"));
        cover.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent = new Intent(activity, ShowPictureActivity.class);
                ArrayList<String> paths = new ArrayList<>();
                paths.add(imageUrl);
                intent.putExtra("paths", paths);
                intent.putExtra("position", 0);
                activity.startActivity(intent);
            }
        });

        DisplayMetrics dm = activity.getResources().getDisplayMetrics();
        ViewGroup.LayoutParams layoutParams = cover.getLayoutParams();
        // The height is 61.8% of the screen width, e.g. a 1080 px wide screen gives 1080 * 618 /
        // 1000 = 667 px.
        layoutParams.height = (dm.widthPixels) * 618 / 1000;
        cover.setLayoutParams(layoutParams);
        // Remember to add application context
        RequestBuilder<Drawable> thumbnailRequest = Glide.with(activity.getApplicationContext())
                .load(imageUrl);
        // The plain URL loads as a thumbnail alongside the insertBeforeExtension variant, with the
        // placeholder shown until either arrives.
        Glide.with(activity.getApplicationContext())
                .load(ServiceRequest.insertBeforeExtension(imageUrl))
                .thumbnail(thumbnailRequest)
                .dontAnimate()
                .placeholder(R.drawable.loading_holder)
                .into(cover);
    }

    public void bindAdapter() {
        activity.listView.setAdapter(this);
    }

    /**
     * Sends a delete of the given type and id and shows the server's reply text as a toast.
     * isClean is "1" from the admin's clear-all button and "0" otherwise. Position 0 means the
     * whole service is gone: the cached "services" preference is cleared, the service is removed
     * from the static ServiceListAdapter list, and MainActivity is started with the delete
     * operation before this screen finishes.
     */
    public void deleteItem(String type, String id, final int position, String isClean) {
        HashMap<String, String> params = new HashMap<>();
        params.put("t", type);
        params.put("id", id);
        params.put("isClean", isClean);
        ServiceRequest request = new ServiceRequest(params);
        request.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                Toast.makeText(activity, result, Toast.LENGTH_SHORT).show();
                if (position == 0) {
                    AppUtils.putPreference(activity, "services", "");
                    HashMap<String, String> service = null;
                    for (HashMap<String, String> item : ServiceListAdapter.services) {
                        if (item.get("serviceId").equals(id)) {
                            service = item;
                            break;
                        }
                    }
                    if (service != null) {
                        ServiceListAdapter.services.remove(service);
                    }

                    Intent intent = new Intent(activity, MainActivity.class);
                    intent.putExtra("serviceOperation", "delete");
                    intent.putExtra("serviceId", id);
                    activity.startActivity(intent);
                    activity.finish();
                } else {
                    // Removing a comment shifts later rows up, but the service row stays at index
                    // 0. Its serviceId still finds the matching service, whose commentCount string
                    // is decreased by one.
                    activity.comments.remove(position);
                    notifyDataSetChanged();
                    for (HashMap<String, String> service : ServiceListAdapter.services) {
                        if (service.get("serviceId").equals(activity.comments
                                .get(0).get("serviceId"))) {
                            String commentCount = service.get("commentCount");
                            int count = Integer.parseInt(commentCount) - 1;
                            service.put("commentCount", count + "");
                            break;
                        }
                    }
                }
            }
        });
    }

    /**
     * Holds a row's child views on the row's tag, so recycled rows skip findViewById.
     */
    private class ViewHolder {
        ImageView cover;
        ImageView portrait;
        TextView nickName;
        TextView content;
        GridView photos;
        TextView time;
        TextView delete;
        TextView update;
        TextView top;
        TextView reply;
        TextView replies;
    }

    /**
     * Builds the confirmation dialog. Admins, whose isAdmin is "1", get a clear-all button that
     * deletes with isClean "1", and other users get a plain cancel. Confirming deletes with
     * isClean "0".
     */
    private class DeleteClickListener implements View.OnClickListener {
        final CommentListAdapter adapter;
        final int position;
        final HashMap map;

        DeleteClickListener(CommentListAdapter adapter, int position, HashMap map) {
            this.adapter = adapter;
            this.position = position;
            this.map = map;
        }

        @Override
        public void onClick(View view) {
            AlertDialog.Builder deleteDialogBuilder = new AlertDialog.Builder(adapter.activity);
            deleteDialogBuilder.setMessage("确定删除吗?");
            HashMap<String, String> user = AppUtils.getUserInfo(adapter.activity);
            if ("1".equals(user.get("isAdmin"))) {
                deleteDialogBuilder.setNegativeButton("清除全部！", new ClearAllListener(this));
            } else {
                deleteDialogBuilder.setNegativeButton("取消", null);
            }
            deleteDialogBuilder.setPositiveButton("确认", new DeleteConfirmListener(this));
            deleteDialogBuilder.show();
        }

        private class DeleteConfirmListener implements DialogInterface.OnClickListener {
            final DeleteClickListener parent;

            DeleteConfirmListener(DeleteClickListener parent) {
                this.parent = parent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String type;
                String id;
                int pos;
                // Row 0 deletes the service by its serviceId. Any other row deletes its comment by
                // commentId at that position.
                if (parent.position == 0) {
                    type = "delService";
                    id = (String) parent.map.get("serviceId");
                    pos = 0;
                } else {
                    type = "delComment";
                    id = (String) parent.map.get("commentId");
                    pos = parent.position;
                }
                parent.adapter.deleteItem(type, id, pos, "0");
            }
        }

        private class ClearAllListener implements DialogInterface.OnClickListener {
            final DeleteClickListener parent;

            ClearAllListener(DeleteClickListener parent) {
                this.parent = parent;
            }

            @Override
            public void onClick(DialogInterface dialog, int which) {
                String type;
                String id;
                int pos;
                // Makes the same choice as the confirm button and differs only in sending isClean
                // "1".
                if (parent.position == 0) {
                    type = "delService";
                    id = (String) parent.map.get("serviceId");
                    pos = 0;
                } else {
                    type = "delComment";
                    id = (String) parent.map.get("commentId");
                    pos = parent.position;
                }
                parent.adapter.deleteItem(type, id, pos, "1");
            }
        }
    }
}
