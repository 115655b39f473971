/*
 * Drives MainGoodsActivity under Robolectric against stub servers, seeding their goods and
 * categories tables through ServiceServer.store and reading rows back after the app saves. Each
 * test opens a shop through open, which stores the signed-in user and builds the launch bundle,
 * then clicks through tabs, forms and child screens. Child screens are built by hand from the
 * intents the shop starts, and their results are handed back with receiveResult. Server work
 * finishes off the test thread, so checks go through waitFor, which idles the main looper until a
 * condition holds.
 */
package com.syrinia.rechargeapplication.shop;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Looper;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.MultiFormatWriter;
import com.google.zxing.common.BitMatrix;
import com.luck.picture.lib.config.SelectorProviders;
import com.luck.picture.lib.entity.LocalMedia;
import com.syrinia.rechargeapplication.R;
import com.syrinia.rechargeapplication.shop.add.BarcodeActivity;
import com.syrinia.rechargeapplication.shop.add.CategoryActivity;

import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.util.ReflectionHelpers;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import app.goods.AddGoodsFragment;
import app.helpers.AppUtils;
import cart.CartFragment;
import personal.PersonalFragment;
import shop.goods.GoodsFragment;
import stubs.ServiceServer;
import stubs.Servers;

@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @BeforeClass
    public static void startServers() throws Exception {
        // Started once for the whole class, so rows added by one test stay in the store; each test
        // uses its own serviceId, 301 to 307, to keep its rows apart.
        Servers.start();
    }

    /** Glide is a singleton: each test's application gets its own, with no bitmaps of another test. */
    @org.junit.Before
    public void freshGlide() {
        com.bumptech.glide.Glide.tearDown();
    }

    /**
     * Polls done for up to 20 seconds of real time: each round advances the main looper by 10 ms
     * and sleeps 20 ms so background threads can progress, and the final assert fails if the
     * deadline came first.
     */
    private static void waitFor(BooleanSupplier done) {
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; AppUtils.sleepQuietly(20))
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertTrue(done.getAsBoolean());
    }

    /** Opens the shop of serviceId for the signed-in user "5"; extra pairs go into the bundle. */
    private static MainGoodsActivity open(String userId, String goodsCount, String serviceId, String... extra) {
        // Permissions and the signed-in user must be in place before setup() runs onCreate; user 5
        // counts as the owner only when userId is also "5".
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        AppUtils.putPreference(RuntimeEnvironment.getApplication(), "user", "userId=5&nickName=Ali");
        Bundle bundle = new Bundle();
        bundle.putString("userId", userId);
        bundle.putString("goodsCount", goodsCount);
        bundle.putString("title", "Shop " + serviceId);
        bundle.putString("serviceId", serviceId);
        // Extras are read as key, value pairs, and an odd trailing key is dropped: three extras
        // give one pair.
        for (int i = 0; i + 1 < extra.length; i += 2)
            bundle.putString(extra[i], extra[i + 1]);
        return Robolectric.buildActivity(MainGoodsActivity.class, new Intent().putExtra("bundle", bundle)).setup().get();
    }

    /**
     * Returns the first fragment of the given class held by the activity's fragment manager, or
     * null if none has been added.
     */
    private static <T extends Fragment> T fragment(MainGoodsActivity a, Class<T> type) {
        for (Fragment f : a.getSupportFragmentManager().getFragments())
            if (type.isInstance(f))
                return type.cast(f);
        return null;
    }

    private static boolean shows(MainGoodsActivity a, Class<? extends Fragment> type) {
        // Idling first runs queued fragment transactions, so a tab switched by a click is already
        // added or hidden when checked.
        shadowOf(Looper.getMainLooper()).idle();
        Fragment f = fragment(a, type);
        return f != null && f.isAdded() && !f.isHidden();
    }

    private static String dialogMessage() {
        // getLatestDialog is null before any dialog is shown, so callers check for a dialog before
        // reading its message.
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        return message.getText().toString();
    }

    private static String photo(String name) throws Exception {
        // Writes a black 20×10 PNG where the service server serves name, and returns the name so
        // it can go straight into a photos field.
        File file = ServiceServer.image(name).toFile();
        ImageIO.write(new BufferedImage(20, 10, BufferedImage.TYPE_INT_RGB), "png", file);
        return name;
    }

    /**
     * Same pair rule as open. The map itself is stored and returned, so a test holding it sees
     * whatever the server later writes into that row.
     */
    private static Map<String, String> row(String table, String... pairs) {
        Map<String, String> row = new LinkedHashMap<>();
        for (int i = 0; i + 1 < pairs.length; i += 2)
            row.put(pairs[i], pairs[i + 1]);
        ServiceServer.store.table(table).add(row);
        return row;
    }

    private static Map<String, String> goods(String serviceId, String name) {
        // Linear search for the first goods row matching both serviceId and goodsName; null if
        // none does.
        for (Map<String, String> g : ServiceServer.store.table("goods"))
            if (g.get("serviceId").equals(serviceId) && g.get("goodsName").equals(name))
                return g;
        return null;
    }

    @Test
    public void openShopListsGoodsByCategoryWithTheirFirstPhoto() throws Exception {
        row("categories", "categoryId", "9001", "serviceId", "301", "categoryName", "饮料");
        row("categories", "categoryId", "9002", "serviceId", "301", "categoryName", "零食");
        // Only the first photo name gets a file; the second is never written, and the cover is
        // expected to load from the first.
        row("goods", "goodsId", "9003", "serviceId", "301", "goodsName", "可乐", "categoryIds", ",9001,", "photos", photo("202601cola_200.png") + ",202601none.png");
        row("goods", "goodsId", "9004", "serviceId", "301", "goodsName", "薯片", "categoryIds", ",9002,", "photos", photo("202601chips_200.png"));

        // Viewer 7 is not the signed-in user 5, so the add tab stays hidden.
        MainGoodsActivity a = open("7", "2", "301");
        assertEquals(View.GONE, a.findViewById(R.id.navigation_addGoods).getVisibility());
        ListView categories = a.findViewById(R.id.list_category);
        ListView goodsList = a.findViewById(R.id.list_goods);
        waitFor(() -> goodsList.getAdapter() != null);
        assertEquals(View.VISIBLE, categories.getVisibility());
        assertEquals(2, categories.getAdapter().getCount());
        // Only one of the two goods is listed at first, since one category is shown.
        waitFor(() -> goodsList.getChildCount() == 1);
        View first = goodsList.getChildAt(0);
        assertEquals("可乐", ((TextView) first.findViewById(R.id.goodsName)).getText().toString());
        ImageView cover = first.findViewById(R.id.cover);
        Drawable placeholder = cover.getDrawable();
        // The placeholder is captured so the wait can tell when Glide has replaced it with the
        // loaded bitmap.
        waitFor(() -> cover.getDrawable() != placeholder && cover.getDrawable() instanceof BitmapDrawable);

        // a tap on another category moves the highlight to it
        categories.getChildAt(0).performClick();
        // Waiting for the progress dialog to close lets the first category's load finish before
        // the second click starts another.
        waitFor(() -> !AppUtils.progressDialog.isShowing());
        categories.getChildAt(1).performClick();
        waitFor(() -> goodsList.getAdapter().getCount() == 1 && "薯片".equals(((TextView) goodsList.getAdapter().getView(0, null, goodsList).findViewById(R.id.goodsName)).getText().toString()));
        assertEquals(a.getResources().getColor(R.color.navigationTop), ((ColorDrawable) categories.getChildAt(0).getBackground()).getColor());
    }

    @Test
    public void ownerOfAnEmptyShopOpensOnTheAddTabAndHomeClosesTheShop() {
        // User 5 with goodsCount 0 owns an empty shop, so the add tab is visible and is the one
        // shown.
        MainGoodsActivity owner = open("5", "0", "302");
        assertEquals(View.VISIBLE, owner.findViewById(R.id.navigation_addGoods).getVisibility());
        assertTrue(shows(owner, AddGoodsFragment.class));
        owner.findViewById(R.id.navigation_goods).performClick();
        assertTrue(shows(owner, GoodsFragment.class));
        assertFalse(shows(owner, AddGoodsFragment.class));
        // The dialog comes after the goods load for the empty shop finishes, hence the wait.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "没有可供销售的商品".equals(dialogMessage()));

        MainGoodsActivity other = open("6", "0", "302");
        assertEquals(View.GONE, other.findViewById(R.id.navigation_addGoods).getVisibility());
        assertTrue(shows(other, GoodsFragment.class));
        other.findViewById(R.id.navigation_home).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void addGoodsWithCategoryAndPhotoIsStoredAndListed() throws Exception {
        MainGoodsActivity a = open("5", "0", "303");
        View form = fragment(a, AddGoodsFragment.class).getView();
        // The empty form fails validation at once, so the dialog is read without waiting.
        form.findViewById(R.id.submit).performClick();
        assertEquals("标题长度不能少于2个字", dialogMessage());

        ((EditText) form.findViewById(R.id.goodsName)).setText("矿泉水");
        ((EditText) form.findViewById(R.id.price)).setText("2.5");
        ((EditText) form.findViewById(R.id.amount)).setText("10");

        // category: add one in CategoryActivity and tick it
        form.findViewById(R.id.categoryNames).performClick();
        // Robolectric only records the start of CategoryActivity, so the activity is built here
        // from that intent, which carries the shop's serviceId.
        Intent pick = shadowOf(a).getNextStartedActivity();
        assertEquals("303", pick.getStringExtra("serviceId"));
        CategoryActivity c = Robolectric.buildActivity(CategoryActivity.class, pick).setup().get();
        ListView list = c.findViewById(R.id.list_category);
        waitFor(() -> list.getAdapter() != null);
        ((EditText) c.findViewById(R.id.categoryName)).setText("饮料");
        c.findViewById(R.id.add).performClick();
        waitFor(() -> list.getAdapter().getCount() == 1);
        // Ticking the new row and submitting puts the chosen names in the result intent, which
        // goes back to the shop with the original request intent.
        list.performItemClick(list.getAdapter().getView(0, null, list), 0, 0);
        c.findViewById(R.id.submit).performClick();
        Intent picked = shadowOf(c).getResultIntent();
        assertEquals("饮料", picked.getStringExtra("categoryNames"));
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, picked);
        assertEquals("饮料", ((EditText) form.findViewById(R.id.categoryNames)).getText().toString());

        // photo: the picker's result goes through the activity to the form
        GridView grid = form.findViewById(R.id.gridView);
        // One second of looper time gives the photo grid its adapter before its first cell is
        // clicked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        grid.performItemClick(grid.getAdapter().getView(0, null, grid), 0, 0);
        File file = File.createTempFile("bottle", ".png");
        ImageIO.write(new BufferedImage(30, 40, BufferedImage.TYPE_INT_RGB), "png", file);
        LocalMedia media = new LocalMedia();
        media.setPath(file.getPath());
        media.setCompressPath(file.getPath());
        // The picker's result is delivered by calling the listener in SelectorProviders' config
        // directly, with one LocalMedia whose path and compress path both point at a 30×40 PNG.
        SelectorProviders.getInstance().getSelectorConfig().onResultCallListener.onResult(new ArrayList<>(Arrays.asList(media)));

        form.findViewById(R.id.submit).performClick();
        // After the success dialog, the stored row holds the price as typed, the category name,
        // and a photo whose file exists on the server.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "商品已发布".equals(dialogMessage()));
        Map<String, String> stored = goods("303", "矿泉水");
        assertEquals("2.5", stored.get("price"));
        assertEquals("饮料", stored.get("categoryNames"));
        assertTrue(Files.isRegularFile(ServiceServer.image(stored.get("photos"))));
        assertEquals("", ((EditText) form.findViewById(R.id.goodsName)).getText().toString());

        a.findViewById(R.id.navigation_goods).performClick();
        assertTrue(shows(a, GoodsFragment.class));
        ListView goodsList = a.findViewById(R.id.list_goods);
        waitFor(() -> goodsList.getAdapter() != null && goodsList.getAdapter().getCount() == 1);
        assertEquals("矿泉水", ((TextView) goodsList.getAdapter().getView(0, null, goodsList).findViewById(R.id.goodsName)).getText().toString());
    }

    @Test
    public void editGoodsShowsItsPhotosAndFieldsAndStoresTheChange() throws Exception {
        Map<String, String> g = row("goods", "goodsId", "9005", "serviceId", "304", "goodsName", "绿茶", "barcode", "6900000000001",
                "categoryIds", ",", "categoryNames", "", "isPriceNegotiable", "0", "isHidePrice", "1", "currency", "西法",
                "price", "1500", "isCustomMade", "0", "amount", "3", "photos", photo("202601tea_150.png"));
        // The row's entries are flattened into key, value pairs in insertion order, so the launch
        // bundle carries every field of the goods to edit.
        String[] args = new String[g.size() * 2];
        int i = 0;
        for (Map.Entry<String, String> e : g.entrySet()) {
            args[i++] = e.getKey();
            args[i++] = e.getValue();
        }
        MainGoodsActivity a = open("5", "1", "304", args);
        a.findViewById(R.id.navigation_addGoods).performClick();
        assertTrue(shows(a, AddGoodsFragment.class));
        View form = fragment(a, AddGoodsFragment.class).getView();
        GridView grid = form.findViewById(R.id.gridView);
        assertTrue(((com.syrinia.rechargeapplication.map.PhotoGridAdapter) grid.getAdapter()).imagePaths.get(0).endsWith("/img/202601/202601tea_150.png"));
        EditText name = form.findViewById(R.id.goodsName);
        assertEquals("绿茶", name.getText().toString());
        assertEquals("1500", ((EditText) form.findViewById(R.id.price)).getText().toString());

        name.setText("冰绿茶");
        form.findViewById(R.id.submit).performClick();
        // The held row shows the new name while currency, price, hidden-price flag and photos keep
        // their seeded values, so the form sent them back unchanged.
        waitFor(() -> ShadowDialog.getLatestDialog() != null && "商品已修改".equals(dialogMessage()));
        assertEquals("冰绿茶", g.get("goodsName"));
        assertEquals("西法", g.get("currency"));
        assertEquals("1500", g.get("price"));
        assertEquals("1", g.get("isHidePrice"));
        assertEquals("202601tea_150.png", g.get("photos"));
    }

    @Test
    public void scannedFrameComesBackToTheAddFormAfterAPause() throws Exception {
        MainGoodsActivity a = open("5", "0", "305");
        View form = fragment(a, AddGoodsFragment.class).getView();
        form.findViewById(R.id.barCode).performClick();
        Intent scan = shadowOf(a).getNextStartedActivity();
        // The controller is kept so the scanner can be paused and resumed below.
        ActivityController<BarcodeActivity> controller = Robolectric.buildActivity(BarcodeActivity.class, scan).setup();
        BarcodeActivity b = controller.get();
        SurfaceView preview = b.findViewById(R.id.preview_view);
        ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(preview).getFakeSurfaceHolder();
        // Iterates over a copy, so a callback added or removed while handling leaves the loop
        // intact; each gets the surface created and then a 640×480 change.
        for (SurfaceHolder.Callback callback : new ArrayList<>(holder.getCallbacks())) {
            callback.surfaceCreated(holder);
            callback.surfaceChanged(holder, 0, 640, 480);
        }
        // the surface outlives a pause: the camera opens again on resume
        controller.pause().resume();
        // The camera opened on resume is read by reflection from the cameraManager field and that
        // object's camera field.
        Object cameraManager = ReflectionHelpers.getField(b, "cameraManager");
        Camera camera = ReflectionHelpers.getField(cameraManager, "camera");
        assertNotNull(camera);

        Camera.Size size = camera.getParameters().getPreviewSize();
        BitMatrix code = new MultiFormatWriter().encode("6901234567892", BarcodeFormat.EAN_13, size.width, size.height / 2);
        // A YUV 4:2:0 frame holds width×height luminance bytes plus half as many chroma bytes, so
        // 640×480 gives 307200 + 153600 = 460800; 255 makes the luminance white.
        byte[] frame = new byte[size.width * size.height * 3 / 2];
        Arrays.fill(frame, (byte) 255);
        for (int y = 0; y < code.getHeight(); y++)
            for (int x = 0; x < code.getWidth() && x < size.width; x++)
                if (code.get(x, y))
                    frame[(y + size.height / 4) * size.width + x] = 0;
        // The scanner decodes the frame, finishes with RESULT_OK, and its result intent is passed
        // back to the shop to fill the barcode field.
        shadowOf(camera).invokePreviewCallback(frame);
        waitFor(b::isFinishing);
        assertEquals(Activity.RESULT_OK, shadowOf(b).getResultCode());
        shadowOf(a).receiveResult(scan, Activity.RESULT_OK, shadowOf(b).getResultIntent());
        assertEquals("6901234567892", ((EditText) form.findViewById(R.id.barCode)).getText().toString());
    }

    @Test
    public void cartAndPersonalTabsOpen() {
        MainGoodsActivity a = open("7", "1", "306");
        // a second shop screen keeps its own tabs and leaves the first one's alone
        open("7", "1", "307");
        // Each tab click hides the previous fragment, so the earlier tab no longer counts as
        // shown.
        a.findViewById(R.id.navigation_cart).performClick();
        assertTrue(shows(a, CartFragment.class));
        assertFalse(shows(a, GoodsFragment.class));
        a.findViewById(R.id.navigation_personal).performClick();
        assertTrue(shows(a, PersonalFragment.class));
        assertFalse(shows(a, CartFragment.class));
    }
}
