/*
 * Shows a shop service's categories beside its goods. The goods list is sized from the screen
 * width, and categories and goods come from one server request. onActivityCreated must bind the
 * views and read the host activity's bundle before sending that request, because the callback and
 * both adapters use goodsList, categoryList and arguments. With one category the category list is
 * hidden. With several, the list gets a CategoryAdapter. In both cases the goods list starts with
 * the first category's goods.
 */
package shop.goods;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.ServiceRequest;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.shop.MainGoodsActivity;

import app.helpers.AppUtils;
import app.helpers.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;

public class GoodsFragment extends BaseFragment {
    private TextView serviceNameView;
    private EditText searchBox;
    private ListView categoryList;
    ListView goodsList;
    public String serviceName;
    Bundle arguments;

    private void bindViews() {
        // 标题文字
        serviceNameView = getView().findViewById(R.id.serviceName);
        serviceNameView.setText(serviceName);
        searchBox = getView().findViewById(R.id.search);
        categoryList = getView().findViewById(R.id.list_category);
        goodsList = getView().findViewById(R.id.list_goods);
        DisplayMetrics metrics = new DisplayMetrics();
        activity.getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The goods list takes the screen width minus 100 density-scaled pixels. For example, a
        // 1080-pixel screen with AppUtils.density at 3.0 gives 1080 - 300 = 780 pixels.
        goodsList.getLayoutParams().width = (int) (metrics.widthPixels - 100 * AppUtils.density);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        bindViews();
        // The cast throws ClassCastException if the host activity is not a MainGoodsActivity.
        arguments = ((MainGoodsActivity) activity).bundle;
        loadCategoriesAndGoods();
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_list_goods, container, false);
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));
        return view;
    }

    private void loadCategoriesAndGoods() {
        HashMap<String, String> params = new HashMap<String, String>();
        params.put("t", "getCategoriesAndGoods");
        params.put("serviceId", arguments.getString("serviceId"));
        ServiceRequest apiRequest = new ServiceRequest(params);
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在获取商品信息中...", true, false);
        apiRequest.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String result) {
                ArrayList<HashMap<String, String>> categories = AppUtils.parseJsonArray(result, "categories");
                // An empty category list shows a message and returns, so neither list gets a new
                // adapter.
                if (categories.size() == 0) {
                    AppUtils.showMessageDialog(activity, "", "没有可供销售的商品");
                    return;
                } else if (categories.size() == 1)
                    categoryList.setVisibility(View.GONE);
                else {
                    categoryList.setVisibility(View.VISIBLE);
                    categoryList.setAdapter(new CategoryAdapter(GoodsFragment.this, categories));
                }
                // Each category's goods value is itself JSON text and is parsed again with the key
                // goods. Only the first category is read, whether or not the category list is
                // shown.
                goodsList.setAdapter(new GoodsAdapter(GoodsFragment.this, AppUtils.parseJsonArray(categories.get(0).get("goods"), "goods")));
            }
        });
    }
}
