// Replacement service server's actions for a service's comments and replies (getComment, addComment, addReply, delReply) and deletes (delService, delComment).
package stubs;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class MapActions {

	/** Comments sent per getComment page. */
	static final int PAGE = 10;

	static void register() {
		ServiceServer.on("map", "getComment", MapActions::getComment);
		ServiceServer.on("map", "addComment", MapActions::addComment);
		ServiceServer.on("map", "addReply", MapActions::addReply);
		ServiceServer.on("map", "delReply", MapActions::delReply);
		ServiceServer.on("map", "delComment", r -> delete(r, "comments", "commentId"));
		ServiceServer.on("map", "delService", r -> delete(r, "services", "serviceId"));
	}

	/** A service's comments, newest first, a page from limitStart, each with its author and replies. */
	static String getComment(ServiceCall r) throws Exception {
		List<Map<String, String>> rows = rows(r.store, "comments", "serviceId", r.get("serviceId"));
		Collections.reverse(rows);
		int start = Integer.parseInt(r.get("limitStart"));
		JSONArray comments = new JSONArray();
		for (int i = start; i < Math.min(rows.size(), start + PAGE); i++)
			comments.put(new JSONObject(comment(r.store, rows.get(i))));
		return "0," + new JSONObject().put("comments", comments);
	}

	/** Stores a comment with its uploaded photo and answers it as getComment lists it. */
	static String addComment(ServiceCall r) throws Exception {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("commentId", "" + r.store.nextId());
		row.put("serviceId", r.get("serviceId"));
		row.put("userId", r.get("userId"));
		row.put("content", r.get("content"));
		row.put("photos", String.join(",", r.files.values()));
		row.put("createTime", "" + System.currentTimeMillis() / 1000);
		r.store.table("comments").add(row);
		recount(r.store, r.get("serviceId"));
		return "0," + Servers.query(comment(r.store, row));
	}

	/** Stores a reply to a comment (or, with relateId, to another reply) and answers the comment's replies. */
	static String addReply(ServiceCall r) throws Exception {
		Map<String, String> row = new LinkedHashMap<>();
		row.put("replyId", "" + r.store.nextId());
		row.put("commentId", r.get("commentId"));
		row.put("userId", r.get("userId"));
		row.put("content", r.get("content"));
		row.put("relateId", r.get("relateId") == null ? "" : r.get("relateId"));
		r.store.table("replies").add(row);
		return "0," + replies(r.store, r.get("commentId"));
	}

	/** Deletes a reply (isClean 1: every reply of its author) and answers its comment's remaining replies. */
	static String delReply(ServiceCall r) throws Exception {
		Map<String, String> reply = r.store.find("replies", "replyId", r.get("id"));
		if (reply == null)
			return "e,回复不存在";
		String column = "1".equals(r.get("isClean")) ? "userId" : "replyId";
		remove(r.store, "replies", column, reply.get(column));
		return "0," + replies(r.store, reply.get("commentId"));
	}

	/** Deletes a comment or a service with what hangs on it; isClean 1 deletes every one of its author's. */
	static String delete(ServiceCall r, String table, String idColumn) {
		Map<String, String> row = r.store.find(table, idColumn, r.get("id"));
		if (row == null)
			return "e,记录不存在";
		List<Map<String, String>> gone = "1".equals(r.get("isClean")) ? rows(r.store, table, "userId", row.get("userId")) : Collections.singletonList(row);
		for (Map<String, String> item : gone) {
			r.store.table(table).remove(item);
			if (table.equals("services")) {
				for (Map<String, String> comment : rows(r.store, "comments", "serviceId", item.get("serviceId")))
					r.store.table("comments").remove(comment);
			} else {
				remove(r.store, "replies", "commentId", item.get("commentId"));
				recount(r.store, item.get("serviceId"));
			}
		}
		return "0,删除成功";
	}

	/** A comment as the client reads it: its row, its author's name, portrait, country and phone, and its replies. */
	static Map<String, String> comment(Store store, Map<String, String> row) {
		Map<String, String> comment = new LinkedHashMap<>(row);
		Map<String, String> user = user(store, row.get("userId"));
		for (String key : new String[]{"nickName", "portrait", "countryCode", "phone"})
			comment.put(key, user.getOrDefault(key, ""));
		comment.put("replies", replies(store, row.get("commentId")));
		return comment;
	}

	/** The replies of a comment in order, as JSON {"replies":[...]}, or "" when it has none. */
	static String replies(Store store, String commentId) {
		JSONArray replies = new JSONArray();
		for (Map<String, String> row : rows(store, "replies", "commentId", commentId)) {
			Map<String, String> reply = new LinkedHashMap<>(row);
			reply.put("nickName", user(store, row.get("userId")).getOrDefault("nickName", ""));
			Map<String, String> related = store.find("replies", "replyId", row.get("relateId"));
			reply.put("relateName", related == null ? "" : user(store, related.get("userId")).getOrDefault("nickName", ""));
			replies.put(new JSONObject(reply));
		}
		if (replies.length() == 0)
			return "";
		try {
			return new JSONObject().put("replies", replies).toString();
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	static Map<String, String> user(Store store, String userId) {
		Map<String, String> user = store.find("users", "userId", userId);
		return user == null ? Collections.emptyMap() : user;
	}

	/** A copy of the rows whose column equals value, in stored order. */
	static List<Map<String, String>> rows(Store store, String table, String column, String value) {
		List<Map<String, String>> found = new ArrayList<>();
		synchronized (store.table(table)) {
			for (Map<String, String> row : store.table(table))
				if (value != null && value.equals(row.get(column)))
					found.add(row);
		}
		return found;
	}

	static void remove(Store store, String table, String column, String value) {
		store.table(table).removeAll(rows(store, table, column, value));
	}

	/** Keeps the service's commentCount equal to its stored comments. */
	static void recount(Store store, String serviceId) {
		Map<String, String> service = store.find("services", "serviceId", serviceId);
		if (service != null)
			service.put("commentCount", "" + rows(store, "comments", "serviceId", serviceId).size());
	}
}
