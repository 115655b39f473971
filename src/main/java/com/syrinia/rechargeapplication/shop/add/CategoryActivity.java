/*
 * Lets the user tick categories in a multiple-choice list and add new ones. The initial load and
 * each added category both send a request with the service id, and every response replaces the
 * whole list. Ticks are carried from the old list into the new one by id. The ticked state lives
 * in the ListView and is read back into the id and name strings when the list is rebuilt or the
 * user submits.
 */
package com.syrinia.rechargeapplication.shop.add;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;

import androidx.appcompat.app.AppCompatActivity;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceRequest;

import app.helpers.AppUtils;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Picks the categories of a goods item among the shop's categories, which it lists from the
 * server; a new category can be added to the shop here. Started for result with "serviceId" and
 * the ticked "categoryIds" (",id1,id2,"); returns "categoryIds" in that form and "categoryNames"
 * ("name1,name2").
 */
public class CategoryActivity extends AppCompatActivity {

    private ListView categoryList;
    private EditText categoryName;
    /**
     * Row i of the list shows categories.get(i), so ListView indices map straight to these maps.
     */
    private ArrayList<HashMap<String, String>> categories = new ArrayList<>();
    private String serviceId;
    /**
     * Ids wrapped in commas, which the tick test relies on; it comes from the intent at first and
     * from the last ticks after each reload.
     */
    private String categoryIds;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_category);
        AppUtils.setTransparentStatusBar(this);
        AppUtils.setLayoutToStatusBarHeight(this, findViewById(R.id.top));

        serviceId = getIntent().getStringExtra("serviceId");
        categoryIds = getIntent().getStringExtra("categoryIds");
        categoryList = findViewById(R.id.list_category);
        categoryName = findViewById(R.id.categoryName);

        findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank or all-space name is refused before any request is sent.
                if (categoryName.getText().toString().trim().length() == 0) {
                    AppUtils.showMessageDialog(CategoryActivity.this, "", "请输入分类名称");
                    return;
                }
                request("addCategory", categoryName.getText().toString().trim());
            }
        });

        findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String[] checked = checkedCategories();
                Intent intent = new Intent();
                intent.putExtra("categoryIds", checked[0]);
                intent.putExtra("categoryNames", checked[1]);
                setResult(RESULT_OK, intent);
                finish();
            }
        });

        request("getCategories", null);
    }

    /**
     * Both actions answer with the shop's categories.
     */
    private void request(String t, String name) {
        HashMap<String, String> params = new HashMap<>();
        params.put("t", t);
        params.put("serviceId", serviceId);
        if (name != null) {
            params.put("categoryName", name);
        }
        // The user cannot cancel this dialog; it is stored in AppUtils.progressDialog and is not
        // closed in this class.
        AppUtils.progressDialog = ProgressDialog.show(this, "", "正在获取分类中...", true, false);
        new ServiceRequest(params).send(this, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                showCategories(AppUtils.parseJsonArray(result, "categories"));
            }
        });
    }

    private void showCategories(ArrayList<HashMap<String, String>> list) {
        // Ticks made on the list shown so far are kept.
        if (categories.size() > 0) {
            // Skipped on the first load, when no list exists yet, so the ids from the intent are
            // used as given.
            categoryIds = checkedCategories()[0];
        }
        categories = list;
        ArrayList<String> names = new ArrayList<>();
        for (HashMap<String, String> category : categories) {
            names.add(category.get("categoryName"));
        }
        categoryList.setAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_multiple_choice, names));
        for (int i = 0; i < categories.size(); i++) {
            // Matching ",id," keeps id 1 from being ticked when only ",12," is stored.
            categoryList.setItemChecked(i, categoryIds.contains("," + categories.get(i).get("categoryId") + ","));
        }
        // Clears the name box whenever a list arrives, including after an add.
        categoryName.setText("");
    }

    /**
     * The ticked categories as {",id1,id2,", "name1,name2"}.
     */
    private String[] checkedCategories() {
        // Example: with rows 3 "Food" and 7 "Toys" ticked this gives ",3,7," and "Food,Toys"; with
        // none ticked it gives "," and no names.
        String ids = ",";
        String names = "";
        for (int i = 0; i < categories.size(); i++) {
            if (categoryList.isItemChecked(i)) {
                ids += categories.get(i).get("categoryId") + ",";
                names += (names.length() == 0 ? "" : ",") + categories.get(i).get("categoryName");
            }
        }
        return new String[]{ids, names};
    }
}
