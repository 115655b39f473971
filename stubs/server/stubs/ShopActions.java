// Replacement service server's shop actions (MainGoodsActivity, AddGoodsFragment, CategoryActivity): each shop's categories and goods, with uploaded photos served at /img/.
package stubs;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class ShopActions {

	/** Goods without a category are listed under this one. */
	static final String OTHER_ID = "0", OTHER_NAME = "其他";

	static final String[] FIELDS = {"goodsName", "barcode", "categoryIds", "isPriceNegotiable", "isHidePrice", "currency", "price", "isCustomMade", "amount"};

	static void register() {
		ServiceServer.on("map", "getCategories", r -> "0," + Servers.json("categories", categories(r.store, r.get("serviceId"))));
		ServiceServer.on("map", "addCategory", r -> {
			String name = r.get("categoryName");
			if (name == null || name.trim().isEmpty())
				return "e,请输入分类名称";
			boolean exists = false;
			for (Map<String, String> c : categories(r.store, r.get("serviceId")))
				exists |= c.get("categoryName").equals(name.trim());
			if (!exists) {
				Map<String, String> category = new LinkedHashMap<>();
				category.put("categoryId", "" + r.store.nextId());
				category.put("serviceId", r.get("serviceId"));
				category.put("categoryName", name.trim());
				r.store.table("categories").add(category);
			}
			return "0," + Servers.json("categories", categories(r.store, r.get("serviceId")));
		});
		ServiceServer.on("map", "addGoods", r -> {
			// photoN is a kept file name or an uploaded part, numbered on from the kept ones
			List<String> photos = new ArrayList<>();
			for (int i = 1; r.get("photo" + i) != null || r.files.containsKey("photo" + i); i++)
				photos.add(r.files.containsKey("photo" + i) ? r.files.get("photo" + i) : r.get("photo" + i));
			if (photos.isEmpty())
				return "e,至少要有一张图片";
			Map<String, String> goods;
			if (r.get("goodsId") != null) {
				goods = r.store.find("goods", "goodsId", r.get("goodsId"));
				if (goods == null || !goods.get("serviceId").equals(r.get("serviceId")))
					return "e,商品不存在";
			} else {
				goods = new LinkedHashMap<>();
				goods.put("goodsId", "" + r.store.nextId());
				goods.put("serviceId", r.get("serviceId"));
				goods.put("createTime", "" + System.currentTimeMillis() / 1000);
			}
			for (String key : FIELDS)
				goods.put(key, r.get(key) == null ? "" : r.get(key));
			// names of the ticked categories, in the shop's order as CategoryActivity gives them
			List<String> names = new ArrayList<>();
			for (Map<String, String> c : categories(r.store, r.get("serviceId")))
				if (goods.get("categoryIds").contains("," + c.get("categoryId") + ","))
					names.add(c.get("categoryName"));
			goods.put("categoryNames", String.join(",", names));
			goods.put("photos", String.join(",", photos));
			if (r.get("goodsId") != null)
				return "0,商品已修改";
			r.store.table("goods").add(goods);
			Map<String, String> service = r.store.find("services", "serviceId", r.get("serviceId"));
			if (service != null)
				service.put("goodsCount", "" + goodsIn(r.store, r.get("serviceId"), null).size());
			return "0,商品已发布";
		});
		ServiceServer.on("map", "getCategoriesAndGoods", r -> {
			String serviceId = r.get("serviceId");
			List<Map<String, String>> categories = new ArrayList<>();
			List<Map<String, String>> all = categories(r.store, serviceId);
			Map<String, String> other = new LinkedHashMap<>();
			other.put("categoryId", OTHER_ID);
			other.put("categoryName", OTHER_NAME);
			all.add(other);
			// only categories that hold goods, each with its goods
			for (Map<String, String> c : all) {
				List<Map<String, String>> goods = goodsIn(r.store, serviceId, c.get("categoryId"));
				if (!goods.isEmpty()) {
					c.put("goods", Servers.json("goods", goods));
					categories.add(c);
				}
			}
			return "0," + Servers.json("categories", categories);
		});
		ServiceServer.on("map", "getGoodsInCategory", r -> "0," + Servers.json("goods", goodsIn(r.store, r.get("serviceId"), r.get("categoryId"))));
	}

	/** The shop's categories (categoryId, categoryName), oldest first. */
	static List<Map<String, String>> categories(Store store, String serviceId) {
		List<Map<String, String>> found = new ArrayList<>();
		synchronized (store.table("categories")) {
			for (Map<String, String> c : store.table("categories"))
				if (c.get("serviceId").equals(serviceId)) {
					Map<String, String> row = new LinkedHashMap<>();
					row.put("categoryId", c.get("categoryId"));
					row.put("categoryName", c.get("categoryName"));
					found.add(row);
				}
		}
		return found;
	}

	/** The shop's goods in the category (OTHER_ID: in none; null: all). */
	static List<Map<String, String>> goodsIn(Store store, String serviceId, String categoryId) {
		List<Map<String, String>> found = new ArrayList<>();
		synchronized (store.table("goods")) {
			for (Map<String, String> g : store.table("goods"))
				if (g.get("serviceId").equals(serviceId) && (categoryId == null
						|| (OTHER_ID.equals(categoryId) ? g.get("categoryIds").replace(",", "").isEmpty() : g.get("categoryIds").contains("," + categoryId + ","))))
					found.add(new LinkedHashMap<>(g));
		}
		return found;
	}
}
