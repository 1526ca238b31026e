/*
 * Tests the shop, token top-up, backpack delivery and donation screens, each opened from the
 * launcher as a user would. openShop waits until the catalogue shows Абзац at 2 900 and exactly
 * one wallet exists on the server, so wallet() can find that wallet by the id MetroShopApi holds.
 * Tests read and change server state directly, such as balances, item prices and payments, and
 * find views by their visible text; price() depends on the layout of a shop card.
 */
package dev.metro2033.launcher;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import java.util.Map;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.ServiceStandIn;

/** Shop, donations and the payment page against the service stand-in. */
@RunWith(RobolectricTestRunner.class)
public class MetroShopTest extends ServiceTestBase {
    @Test public void shopListsPricesAndATopUpOpensTheUnpaidPaymentPage() throws Exception {
        MetroShopActivity shop = openShop();
        click(shop, "ДРОБОВИКИ");
        // Prices are shown with a space as thousands separator, so 1050 appears as 1 050.
        assertEquals("450", price(shop, "Дуплет"));
        assertEquals("1 050", price(shop, "Убойничег со штыком"));
        // Wallets start at 0 tokens, so buying opens the top-up sheet.
        click(shop, "Абзац");
        click(shop, "КУПИТЬ");
        // With a zero balance, buying opens the top-up sheet instead of completing the purchase.
        until(() -> shows(shop, "Не хватает жетонов — пополните счёт") && shows(shop, "ПОПОЛНЕНИЕ ЖЕТОНОВ"));
        click(shop, "1 000 ₽");
        MetroPayActivity pay = started(MetroPayActivity.class).get();
        String url = pay.getIntent().getStringExtra("url");
        assertTrue(url, url.startsWith(server.origin() + "/pay/"));
        // The 1 000 ₽ pack opens a payment page for 1200 tokens.
        assertTrue(shows(pay, "Оплата жетонов: 1200"));
        // The page's WebView is the second child of the view that holds the title text.
        WebView page = (WebView) ((ViewGroup) find(pay.getWindow().getDecorView(), "Оплата жетонов: 1200").getParent()).getChildAt(1);
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
        pay.onBackPressed();
        assertTrue(pay.isFinishing());
        // Backing out of the unpaid page finishes it and credits nothing.
        assertEquals(0, wallet().balance);
        Intent local = new Intent(app, MetroPayActivity.class).putExtra("url", "file:///sdcard/pay.html");
        // Given a local file URL, the payment activity finishes during setup.
        assertTrue(Robolectric.buildActivity(MetroPayActivity.class, local).setup().get().isFinishing());
    }

    @Test public void weaponBoughtWithCreditedTokensGoesToTheBackpackAndIntoTheGame() throws Exception {
        MetroShopActivity shop = openShop();
        // Only a test may credit a wallet, by reaching into the stand-in.
        wallet().balance = 5000;
        click(shop, "Абзац");
        click(shop, "КУПИТЬ");
        until(() -> shows(shop, "Куплено: Абзац — лежит в рюкзаке"));
        // 5000 minus the 2900 price of Абзац leaves 2100.
        assertEquals(2100, wallet().balance);
        // The backpack maps item slot 37 to a count of one.
        assertEquals(Map.of(37, 1), wallet().backpack);
        click(shop, "РЮКЗАК");
        until(() -> shows(shop, "В ИГРУ"));
        click(shop, "В ИГРУ");
        until(() -> shows(shop, "В ПУТИ"));
        JSONObject order = new MetroShopApi(app).wallet().getJSONArray("orders").getJSONObject(0);
        assertEquals(37, order.getInt("slot"));
        assertTrue(order.getBoolean("equip"));
        // The order id must be a numeric string; parseInt throws otherwise and fails the test.
        Integer.parseInt(order.getString("id"));
        // Sending the item to the game moves it out of the backpack and into an order.
        assertTrue(wallet().backpack.isEmpty());
        click(shop, "ОТМЕНИТЬ");
        until(() -> shows(shop, "Абзац возвращён в рюкзак.") && shows(shop, "В ИГРУ"));
        assertEquals(Map.of(37, 1), wallet().backpack);
        // Cancelling returns the item to the backpack and removes the order.
        assertTrue(wallet().orders.isEmpty());
    }

    @Test public void changedPriceIsShownAndCustomAmountKeptInTheServiceBounds() throws Exception {
        MetroShopActivity shop = openShop();
        // The price is raised on the server after the catalogue loaded, so the purchase goes out
        // at the old 2900 and is refused; the card then refreshes to 3 100.
        server.items.get(37).put("price", 3100L);
        click(shop, "Абзац");
        click(shop, "КУПИТЬ");
        until(() -> shows(shop, "Цена изменилась — проверьте и купите снова"));
        assertEquals("3 100", price(shop, "Абзац"));
        // The + card opens the custom amount field.
        click(shop, "+");
        TextView amount = find(shop.getWindow().getDecorView(), "Своя сумма, 100–20 000 ₽");
        // 99 and 20001 each lie one step outside the 100 to 20 000 range, and each must show the
        // range error.
        for (String outside : new String[] {"99", "20001"}) {
            amount.setText(outside);
            click(shop, "ОПЛАТИТЬ");
            assertTrue(shows(shop, "Сумма от 100 до 20 000 ₽"));
        }
        // 100, the lower bound, is accepted and recorded on the server as a 100-rouble payment.
        amount.setText("100");
        click(shop, "ОПЛАТИТЬ");
        started(MetroPayActivity.class);
        assertEquals(100, server.payments.values().iterator().next().get("rub"));
    }

    @Test public void donationOpensThePaymentPageAndStaysUnconfirmed() throws Exception {
        Robolectric.buildActivity(MetroLauncherActivity.class).setup().get().openDonate();
        ActivityController<MetroDonateActivity> controller = started(MetroDonateActivity.class);
        MetroDonateActivity donate = controller.get();
        until(() -> shows(donate, "Пока пусто — станьте первым на доске почёта"));
        TextView nick = find(donate.getWindow().getDecorView(), "Ваше имя или ник — 2–24 знака");
        // One character is below the 2 to 24 character rule, so the donation is refused.
        nick.setText("Я");
        click(donate, "ПОДДЕРЖАТЬ · 500 ₽");
        assertTrue(shows(donate, "Представьтесь — имя появится на доске почёта"));
        nick.setText("Артём");
        click(donate, "ПОДДЕРЖАТЬ · 500 ₽");
        MetroPayActivity pay = started(MetroPayActivity.class).get();
        assertTrue(pay.getIntent().getStringExtra("url").startsWith(server.origin() + "/pay/"));
        pay.onBackPressed();
        // Pausing and resuming makes the screen check the payment again; it stays pending because
        // the page was never paid.
        controller.pause().resume();
        until(() -> shows(donate, "Оплата ещё не подтвердилась — имя появится на доске, как только она пройдёт"));
        assertEquals("pending", server.payments.values().iterator().next().get("status"));
    }

    private MetroShopActivity openShop() throws Exception {
        Robolectric.buildActivity(MetroLauncherActivity.class).setup().get().openShop();
        MetroShopActivity shop = started(MetroShopActivity.class).get();
        // Waiting for exactly one wallet ensures wallet() sees the one the shop created.
        until(() -> "2 900".equals(price(shop, "Абзац")) && server.wallets.size() == 1);
        return shop;
    }

    private ServiceStandIn.Wallet wallet() {
        return server.wallets.get(new MetroShopApi(app).wallet);
    }

    /** The price on the card that shows this item's name. */
    private static String price(Activity shop, String name) {
        TextView label = find(shop.getWindow().getDecorView(), name);
        // On a card the name label's parent holds the price row as its second child, and that
        // row's second child is the amount.
        ViewGroup price = (ViewGroup) ((ViewGroup) label.getParent()).getChildAt(1);
        return ((TextView) price.getChildAt(1)).getText().toString();
    }
}
