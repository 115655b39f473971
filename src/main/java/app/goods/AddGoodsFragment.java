/*
 * Form for creating or editing a goods listing: the hosting activity's bundle decides the mode,
 * initViews and initPhotos bind the fields and photo grid, and onActivityCreated fills the
 * spinners and, when a goodsId is present, loads the saved values. Category and barcode fields are
 * read-only and are filled by child activities whose results arrive in onActivityResult.
 * Submitting validates the form, then posts the text fields, kept server photo names and newly
 * picked files in one request. The photo adapter's path list is shared state: server URLs first,
 * then local picks, an order submitGoods relies on when numbering photos.
 */
package app.goods;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.Spinner;

import com.luck.picture.lib.entity.LocalMedia;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.map.PhotoGridAdapter;
import com.syrinia.rechargeapplication.map.PhotoPicker;
import com.syrinia.rechargeapplication.map.ServiceCallback;
import com.syrinia.rechargeapplication.map.ServiceListAdapter;
import com.syrinia.rechargeapplication.map.ServiceRequest;
import com.syrinia.rechargeapplication.shop.MainGoodsActivity;
import com.syrinia.rechargeapplication.shop.add.BarcodeActivity;
import com.syrinia.rechargeapplication.shop.add.CategoryActivity;

import app.helpers.AppUtils;
import app.helpers.BaseFragment;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Pattern;

public class AddGoodsFragment extends BaseFragment implements PhotoPicker.PickResultListener {

    private EditText goodsName;
    public EditText categoryNames;
    public EditText barcode;
    private Spinner priceNegotiable;
    private EditText price;
    private Spinner currency;
    private Spinner isHidePrice;
    private Spinner isCustomMade;
    private EditText amount;
    private Button submitButton;
    GridView photoGrid;

    private PhotoPicker photoPicker;
    private PhotoGridAdapter photoAdapter;
    /**
     * Arguments of the hosting activity; a non-null goodsId means editing, and its other keys
     * prefill the form.
     */
    private Bundle goodsArgs;

    /**
     * Category ids as one comma-joined string that starts as a lone comma; it is passed to the
     * category picker, replaced by that picker's result or by the edited goods' value, and sent
     * unchanged on submit.
     */
    public String categoryIds = ",";

    /**
     * Position of the currency the price was typed in; choosing another currency clears the price.
     */
    private int currencyPosition;

    private void initViews() {

        goodsName             = getView().findViewById(R.id.goodsName);
        categoryNames         = getView().findViewById(R.id.categoryNames);
        // Not focusable, so a tap opens the picker instead of editing; the text changes only
        // through request code 2 in onActivityResult.
        categoryNames.setFocusable(false);
        categoryNames.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(activity, CategoryActivity.class);
                intent.putExtra("serviceId", goodsArgs.getString("serviceId"));
                intent.putExtra("categoryIds", categoryIds);
                // Names get a leading comma, matching the leading comma categoryIds starts with.
                intent.putExtra("categoryNames", "," + categoryNames.getText());
                startActivityForResult(intent, 2);
            }
        });

        barcode             = getView().findViewById(R.id.barCode);
        barcode.setFocusable(false);
        barcode.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Request code 3 pairs with the barcode branch in onActivityResult.
                startActivityForResult(new Intent(activity, BarcodeActivity.class), 3);
            }
        });

        priceNegotiable     = getView().findViewById(R.id.isPriceNegotiable);
        currency            = getView().findViewById(R.id.currency);
        price               = getView().findViewById(R.id.price);
        isHidePrice         = getView().findViewById(R.id.isHidePrice);
        isCustomMade        = getView().findViewById(R.id.isCustomMade);
        amount              = getView().findViewById(R.id.amount);

        submitButton        = getView().findViewById(R.id.submit);
        submitButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Stops at the first failing check; the dialog that check shows is the only
                // feedback.
                if (!validateInput()) {
                    return ;
                }

                submitGoods();
            }
        });

    }

    private boolean validateInput() {

        // A one-character title is rejected, as is an empty one.
        if (goodsName.length() < 2) {
            AppUtils.showMessageDialog(activity, "", "标题长度不能少于2个字");
            return false;
        }
        // Checked only when "商品标价" is chosen, since the other choice hides the price. The pattern
        // must match the whole text: "12", "12.5" and "0.05" pass, while "0", "012" and "0.0"
        // fail.
        if (priceNegotiable.getSelectedItem().toString().equals("商品标价") && !Pattern.matches("([1-9]\\d*\\.?\\d*)|(0\\.\\d*[1-9])", price.getText().toString())) {
            AppUtils.showMessageDialog(activity, "", "商品价格必须是小数");
            return false;
        }
        // Checked only for "现货", since "订做" hides the field. The whole text must be "0" or a
        // positive integer without leading zeros, so "05" and an empty field fail.
        if (isCustomMade.getSelectedItem().toString().equals("现货") && !Pattern.matches("^(0)|(^[1-9]\\d*$)", amount.getText().toString())) {
            AppUtils.showMessageDialog(activity, "", "商品数量必须是整数");
            return false;
        }

        // Counts server photos and newly picked ones alike.
        if (photoAdapter.imagePaths.size() == 0) {
            AppUtils.showMessageDialog(activity, "", "至少要有一张图片");
            return false;
        }

        return true;

    }

    private void submitGoods () {

        int retainFiles;

        // The dialog is not cancelable and is kept in a shared static field of AppUtils.
        AppUtils.progressDialog = ProgressDialog.show(activity, "", "正在处理中...", true, false);
        HashMap<String, String> paramMap = new HashMap<>();

        // params
            paramMap.put("t", "addGoods");
            // Only present when editing; a request for new goods omits the key.
            if (goodsArgs.get("goodsId") != null) {
                paramMap.put("goodsId", goodsArgs.getString("goodsId"));
            }
            paramMap.put("serviceId", goodsArgs.getString("serviceId"));
            paramMap.put("goodsName", goodsName.getText().toString());
            paramMap.put("barcode", barcode.getText().toString());
            paramMap.put("categoryIds", categoryIds);
            // Each flag equals the chosen item's position in its spinner array, which is what
            // onActivityCreated relies on when it calls setSelection with a saved flag.
            paramMap.put("isPriceNegotiable", priceNegotiable.getSelectedItem().toString().equals("价格面议") ? "1" : "0");
            paramMap.put("isHidePrice", isHidePrice.getSelectedItem().toString().equals("隐藏价格") ? "1" : "0");
            paramMap.put("currency", currency.getSelectedItem().toString());
            paramMap.put("price", price.getText().toString());
            paramMap.put("isCustomMade", isCustomMade.getSelectedItem().toString().equals("订做") ? "1" : "0");
            paramMap.put("amount", amount.getText().toString());

            // photos already on the server are sent by file name; newly picked ones follow them
            retainFiles = photoAdapter.imagePaths.size() - photoPicker.getSelectedMedia().size();

            for (int i = 0; i < retainFiles ; i++) {
                String imagePath = photoAdapter.imagePaths.get(i);
                // Keeps only the part after the last slash, so ".../img/a.jpg" is sent as "a.jpg".
                imagePath = imagePath.substring(imagePath.lastIndexOf("/") + 1, imagePath.length());
                paramMap.put("photo" + (i + 1), imagePath);
            }

        ServiceRequest serviceRequest = new ServiceRequest(paramMap);

        for (int j = 0; j < photoPicker.getSelectedMedia().size(); j++) {

            // Numbering continues after the kept names, so file keys never collide with them.
            serviceRequest.addFile("photo" + (retainFiles + j + 1), photoPicker.getPhotoPath(j));
        }

        serviceRequest.send(activity, new ServiceCallback() {
            @Override
            public void onResponse(String body) {

                AppUtils.showMessageDialog(activity, "", body);

                // Only new goods reset the form so that another can be entered; an edited form
                // keeps its values.
                if (goodsArgs.getString("goodsId") == null) {

                    goodsName.setText("");
                    barcode.setText("");
                    amount.setText("");
                    price.setText("");

                    // Rebuilds the adapter and picker, which drops the picked photos.
                    initPhotos();

                    // Bumps goodsCount of the matching service in the shared static list; the loop
                    // stops at the first match.
                    for (HashMap<String, String> service: ServiceListAdapter.services) {
                        if (service.get("serviceId").equals(goodsArgs.get("serviceId"))) {
                            service.put("goodsCount", (Integer.parseInt(service.get("goodsCount")) + 1) + "");
                            break;
                        }
                    }
                }
            }
        });

    }

    private void initPhotos () {

        // Creates a fresh adapter and picker on each call, so any earlier picks are discarded.
        photoGrid = getView().findViewById(R.id.gridView);
        photoAdapter = new PhotoGridAdapter(activity, photoGrid, true, null, true);

        // Comma-separated photo names are turned into full image URLs.
        if (goodsArgs != null && goodsArgs.getString("photos") != null && !goodsArgs.getString("photos").equals("")) {
            String[] photos = goodsArgs.getString("photos").split(",");
            ArrayList<String> paths = new ArrayList<>();
            for (String p: photos) {
                paths.add(ServiceRequest.buildImageUrl(p));
            }
            photoAdapter.imagePaths = paths;
        }

        photoAdapter.refresh();

        photoPicker = new PhotoPicker(activity, 9, 0);
        // Every cell, whatever its position, opens the picker.
        photoGrid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                photoPicker.openPicker();
            }
        });

    }

    @Override
    public void onMediaPicked (List<LocalMedia> photoList, int purpose) {
        // Server URLs, which start with "http", are kept in order, earlier local picks are
        // dropped, and the new picks follow, keeping server photos ahead as submitGoods expects.
        ArrayList<String> imagePaths = new ArrayList<>();
        for (String path: photoAdapter.imagePaths) {
            if (path.startsWith("http")) {
                imagePaths.add(path);
            }
        }
        for (LocalMedia item: photoList) {
            imagePaths.add(item.getPath());
        }

        photoAdapter.imagePaths = imagePaths;
        photoAdapter.notifyDataSetChanged();
    }

    @Override public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Assigned before initViews and initPhotos: initPhotos shows the photos of the goods
        // being edited.
        goodsArgs = ((MainGoodsActivity)activity).bundle;

        initViews();
        initPhotos();

        // Spinners get items and listeners in both modes. validateInput and submitGoods read
        // their selected items.
        {
            ArrayAdapter<String> adapter;

            String[] isPriceNegotiableArr = new String[]{"商品标价", "价格面议"};
            adapter = new ArrayAdapter<String> (activity, R.layout.spinner_currency, isPriceNegotiableArr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            priceNegotiable.setAdapter(adapter);
            priceNegotiable.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // "价格面议" hides the price, currency and hide-price fields, matching
                    // validateInput, which skips the price check in that case.
                    int visible = priceNegotiable.getSelectedItem().toString().equals("价格面议") ? View.GONE : View.VISIBLE;
                    isHidePrice.setVisibility(visible);
                    currency.setVisibility(visible);
                    price.setVisibility(visible);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            String[] currencyArr = new String[]{"人民币", "西法"};
            adapter = new ArrayAdapter<String> (activity, R.layout.spinner_currency, currencyArr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            currency.setAdapter(adapter);
            currency.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // Switching to another currency clears the typed price; a callback at the
                    // stored position leaves the price alone.
                    if (position != currencyPosition) price.setText("");
                    currencyPosition = position;
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });


            String[] isHidePriceArr = new String[]{"价格公开", "隐藏价格"};
            adapter = new ArrayAdapter<String> (activity, R.layout.spinner_currency, isHidePriceArr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            isHidePrice.setAdapter(adapter);

            String[] isCustomMadeArr = new String[]{"现货", "订做"};
            adapter = new ArrayAdapter<String> (activity, R.layout.spinner_currency, isCustomMadeArr);
            adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            isCustomMade.setAdapter(adapter);

            isCustomMade.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                @Override
                public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                    // "订做" hides the amount, which validateInput then skips.
                    int visible = isCustomMade.getSelectedItem().toString().equals("订做") ? View.GONE : View.VISIBLE;
                    amount.setVisibility(visible);
                }
                @Override
                public void onNothingSelected(AdapterView<?> parent) {

                }
            });
        }

        // Editing: the goods' own values come back into the form.
        if (goodsArgs.getString("goodsId") != null) {
            goodsName.setText(goodsArgs.getString("goodsName"));
            barcode.setText(goodsArgs.getString("barcode"));
            categoryIds = goodsArgs.getString("categoryIds");
            categoryNames.setText(goodsArgs.getString("categoryNames"));
            // Saved flags "0" or "1" map straight to positions in the arrays above; for example,
            // "1" selects "价格面议".
            priceNegotiable.setSelection(Integer.parseInt(goodsArgs.getString("isPriceNegotiable")));
            AppUtils.selectSpinnerItem(currency, goodsArgs.getString("currency"), false);
            // Synced to the loaded currency, so the selection callback for this position sees no
            // change and keeps the price set next.
            currencyPosition = currency.getSelectedItemPosition();
            price.setText(goodsArgs.getString("price"));
            isHidePrice.setSelection(Integer.parseInt(goodsArgs.getString("isHidePrice")));
            isCustomMade.setSelection(Integer.parseInt(goodsArgs.getString("isCustomMade")));
            amount.setText(goodsArgs.getString("amount"));
        }

        goodsName.setFocusable(true);
        goodsName.requestFocus();
    }

    @Override public void onActivityResult(int requestCode, int resultCode, Intent result) {
        super.onActivityResult(requestCode, resultCode, result);

        // A null result intent leaves the fields unchanged.
        if (requestCode == 2 && result != null) {
            categoryIds = result.getStringExtra("categoryIds");
            categoryNames.setText(result.getStringExtra("categoryNames"));
        } else if (requestCode == 3 && result != null) {
            barcode.setText(result.getStringExtra("barcode"));
        }

    }

    // 配置发生改变的时候回调的方法
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_add_goods, container, false);
        // The top view is sized to the status bar height through the shared helper.
        AppUtils.setLayoutToStatusBarHeight(getContext(), view.findViewById(R.id.top));

        return view;
    }
}
