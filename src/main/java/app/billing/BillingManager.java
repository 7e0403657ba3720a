/*
 * Manages a billing client connection and passes purchase results to the activity's script code
 * and to Firebase Analytics. The constructor creates the client and starts a connection, and setup
 * code 0 triggers detail queries for the fixed inapp and subs ID lists. Each successful query
 * fills inappDetails or subsDetails, keeps a JSON copy and sets the matching ready flag.
 * launchPurchase starts a purchase flow for one details object. Results given to handlePurchases
 * or onPurchaseUpdated are matched by product ID against those maps to label them inapp or subs,
 * and are sent on as script strings through the listener. Purchase paths check the client and
 * rebuild it when it is not ready.
 */
package app.billing;

import android.os.Bundle;
import android.text.TextUtils;

import com.google.firebase.analytics.FirebaseAnalytics;
import com.peldevan.MainActivity;
import com.peldevan.R;

import billing.client.BillingClient;
import billing.client.BillingClientStateListener;
import billing.client.d_2;
import billing.client.e0;
import billing.client.f_2;
import billing.client.g0;
import billing.client.g_2;
import billing.client.j_2;
import billing.client.l;
import billing.client.m;
import billing.client.PurchaseListener;
import billing.client.t;
import billing.client.z;
import billing.util.BillingUtil;

import com.google.gson.Gson;

import app.crashreport.CrashReporter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.CancellationException;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * Play Store Billing 管理类
 */
public class BillingManager implements PurchaseListener {
    /** 父Activity */
    public MainActivity activity = null;

    /** Google Billing Client */
    public BillingClient billingClient = null;

    /** SKU 的详细信息（Product） */
    public HashMap<String, l> inappDetails = new HashMap<>();
    /**
     * Holds the Gson JSON array built from the last successful non-empty inapp query; it starts
     * empty.
     */
    public String inappSerialized = "";
    /**
     * Set true by a successful non-empty inapp query or an empty ID list, and reset to false
     * whenever the client is destroyed; the subs fields below follow the same rules.
     */
    public boolean inappReady = false;
    public HashMap<String, l> subsDetails = new HashMap<>();
    public String subsSerialized = "";
    public boolean subsReady = false;

    /** 通知目标（由 MainActivity 实现） */
    public interface BillingListener {
    }

    /** 事件受听者 */
    public BillingListener listener = null;

    /**
     * 构造器
     */
    public BillingManager(MainActivity activity) {
        this.activity = activity;
        // activity must be set before this call, because createBillingClient2 returns without
        // building a client when it is null.
        createBillingClient2();
    }

    /**
     * 检测 Billing Client 是否可用
     *
     * @param client Billing Client
     * @param recreate 不可用时是否重新建立
     * @return 是否可用
     */
    public boolean checkBillingClient2(BillingClient client, boolean recreate) {
        // A null or not-ready client gives false; with recreate true the old client is ended and a
        // new connection is started, but this call still returns false and the caller has to try
        // again later.
        if ((client == null) || (!client.isReady())) {
            CrashReporter.log("Failed to checkBillingClient(). recreated: " + recreate);
            if (recreate) {
                destroyBillingClient();
                createBillingClient2();
            }

            return false;
        }
        else {
            return true;
        }
    }

    ///// 方法

    /**
     * 建立 Billing Client
     */
    public synchronized void createBillingClient2() {
        CrashReporter.log("createBillingClient()");

        // After detach has cleared activity, no client is ever built again.
        if (activity == null) {
            CrashReporter.log("Failed createBillingClient(). Because: mMainActivity == null");
            return;
        }

        // 每次建立前都摧毁原来的 BillingClient
        if (billingClient != null) {
            // Ending the previous connection first keeps only one client live.
            destroyBillingClient();
        }

        try {
            MainActivity context = activity;
            if (context == null) {
                throw new IllegalArgumentException("Please provide a valid Context.");
            }

            // 构造 Billing Client
            billingClient = new d_2(null, true, 0, context, this, 0);

            // 建立连接
            billingClient.startConnection(new BillingClientStateListener() {
                @Override
                public void a(g_2 result) {
                    // Only code 0 starts the two detail queries; any other code is logged along
                    // with result.b and nothing is retried here.
                    int billingResponseCode = result.a;
                    CrashReporter.log(new StringBuilder("onBillingSetupFinished(). billingResponseCode: ").append(billingResponseName(billingResponseCode)).toString());
                    if (billingResponseCode == 0) {
                        // The two queries fill separate maps and flags, so a failure of one leaves
                        // the other's data usable.
                        querySkuDetails("inapp");
                        querySkuDetails("subs");
                    }
                    else {
                        CrashReporter.log(new StringBuilder("Failed startConnection(). Because: billingResponseCode(").append(billingResponseName(billingResponseCode)).append(") != BillingResponseCode.OK. Error: ").append(result.b).toString());
                    }
                }
            });
        }
        catch (Throwable e) {
            // Any exception is recorded; billingClient may then be null or a client that never
            // becomes ready, and checkBillingClient2 rejects both later.
            CrashReporter.recordException(e);
        }
    }

    /**
     * 摧毁 Billing Client
     */
    public synchronized void destroyBillingClient() {
        CrashReporter.log("destoryBillingClient()");

        // 结束连接
        if (billingClient != null) {
            try {
                billingClient.endConnection();
            }
            catch (Throwable e) {
                CrashReporter.recordException(e);
            }
        }
        // The field is cleared even if endConnection throws, and both ready flags are reset while
        // the details maps keep their entries.
        billingClient = null;

        inappReady = false;
        subsReady = false;
    }

    /**
     * 释放资源并解除引用
     */
    public synchronized void detach() {
        // After detach the send methods return early, since listener is null, and
        // createBillingClient2 refuses to run.
        destroyBillingClient();
        activity = null;
        listener = null;
    }

    /**
     * 清除处理
     */
    @Override
    public void finalize() throws Throwable {
        // Repeats detach's steps under the same lock, and the finally block calls super.finalize
        // even if they throw.
        try {
            synchronized (this) {
                destroyBillingClient();
                activity = null;
                listener = null;
            }
        }
        finally {
            super.finalize();
        }
    }

    ///// 其它通知

    /**
     * 购买完成
     *
     * @param skuType 商品类型（inapp/subs）
     * @param transactionId 交易数据
     * @param receipt 收据
     * @param forRestore true = 用于复原。
     */
    public void sendPurchaseComplete(String skuType, String transactionId, String receipt, boolean forRestore) {
        // Nothing is sent until setListener has supplied a listener; the listener is then cast to
        // MainActivity, so it has to be one.
        BillingListener listener = this.listener;
        if (listener == null) {
            return;
        }
        
        String fmt = "AndroidHandler.OnBillingCompleteAndroid('%s', '%s', '%s', %b)";
        // For ("inapp", "abc", "r'1", false) this gives
        // AndroidHandler.OnBillingCompleteAndroid('inapp', 'abc', 'r\'1', false); each string is
        // escaped so it stays inside its single quotes.
        String msg = String.format(Locale.US, fmt, escapeScriptString(skuType), escapeScriptString(transactionId), escapeScriptString(receipt), forRestore);
        MainActivity activity = (MainActivity) listener;
        activity.evaluateScript(msg, false);
    }

    /**
     * 错误发生
     * @param msg 错误内容
     */
    public void sendBillingError(String msg) {
        BillingListener listener = this.listener;
        if (listener == null) {
            return;
        }

        // sendBillingError("") produces AndroidHandler.OnBillingError(''), the form used for a
        // user cancellation.
        String msgLog = String.format("AndroidHandler.OnBillingError('%s')", escapeScriptString(msg));
        MainActivity activity = (MainActivity) listener;
        activity.evaluateScript(msgLog, false);
    }

    /**
     * 转义为 JavaScript 字符串字面量的内容
     * @param value 原始字符串
     * @return 转义后的字符串
     */
    private static String escapeScriptString(String value) {
        if (value == null) {
            // null becomes the four letters null, which then sit inside quotes as the string
            // 'null' and not as a script null.
            return "null";
        }
        StringBuilder sb = new StringBuilder(value.length() + 16);
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\'': sb.append("\\'"); break;
            case '"': sb.append("\\\""); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '<': sb.append("\\u003c"); break;
            case '>': sb.append("\\u003e"); break;
            case '\u2028': sb.append("\\u2028"); break;
            case '\u2029': sb.append("\\u2029"); break;
            default:
                if (c < 0x20) {
                    sb.append(String.format(Locale.US, "\\u%04x", (int) c));
                }
                else {
                    sb.append(c);
                }
                break;
            }
        }
        return sb.toString();
    }

    ///// JSON 生成

    /**
     * 对 inappDetails/subsDetails 的 json 化
     *
     * @param details SKU 的详细信息列表
     * @return JSON 字符串
     */
    public String serializeSkuDetails(List<l> details) {
        // skuJsonList 只是 skuJson 的集合
        List<Object> skuJsonList = new ArrayList<>();
        for (l detail : details) {
            // Only each details object's a field goes into the list, so the JSON is an array of
            // those values in query order; an empty list gives [].
            skuJsonList.add(detail.a);
        }

        // 使用默认设置构造 Gson
        Gson gson = new Gson();
        return gson.toJson(skuJsonList);
    }

    ///// 结算

    /**
     * 购入处理
     * @param skuDetails 对象SKU
     * @param payload 记录到分析中的附加信息
     * @return 响应码（-1 = Billing Client 不可用）
     */
    public int launchPurchase(l skuDetails, String payload) {
        // -1 is returned, with an E003 error carrying code -1, when the client is not ready; the
        // client is rebuilt in that case so a later attempt can succeed.
        int billingResponseCode = -1;
        BillingClient client = billingClient;

        if (!checkBillingClient2(client, true)) {
            sendBillingError(activity.getString(R.string.billing_error) + " (E003, code: " + -1 + ")");
            return billingResponseCode;
        }

        try {
            // 需要购买的参数组
            f_2 params = new f_2();
            // Only params.g gets a value other than null, 0 or false: the details object being
            // bought.
            params.a = null;
            params.b = null;
            params.e = null;
            params.c = null;
            params.d = null;
            params.f = 0;
            params.g = skuDetails;
            params.h = false;

            // 购买开始
            billingResponseCode = client.launchBillingFlow(activity, params).a;
            if (billingResponseCode == 0) {
                Bundle data = new Bundle();
                data.putString("product", skuDetails.a());
                data.putString("payload", payload);

                final FirebaseAnalytics firebaseAnalytics = activity.analytics;
                if (firebaseAnalytics != null) {
                    firebaseAnalytics.logEvent("purchase_start", data);
                }
            }
            else if (billingResponseCode == 1) {
                // 这是普通的关闭。忽略
                sendBillingError("");
            }
            else if (billingResponseCode == 7) {
                // 已经拥有的商品，不处理
            }
            else {
                sendBillingError(activity.getString(R.string.billing_error) + " (E003, code: " + billingResponseCode + ")");
            }

            return billingResponseCode;
        }
        catch (Throwable e) {
            // Any exception is recorded and reported as code 6 in both the message and the return
            // value, the code billingResponseName calls ERROR.
            CrashReporter.recordException(e);
            sendBillingError(activity.getString(R.string.billing_error) + " (E003, code: " + 6 + ")");
            return 6;
        }
    }

    /**
     * 购买结果通知
     *
     * @param billingResponse 响应码
     * @param purchase 购入物品。可能为 null
     */
    public void onPurchaseUpdated(int billingResponse, j_2 purchase) {
        Bundle data = buildResultBundle(billingResponse, purchase);
        // purchase_finished is logged for every response before branching; cancellations and
        // failures then also log their own event with the same bundle.
        FirebaseAnalytics firebaseAnalytics = activity.analytics;
        if (firebaseAnalytics != null) {
            firebaseAnalytics.logEvent("purchase_finished", data);
        }
        String skuType = "";

        // Code 0 with no purchase object falls through to the last branch and sends an E003 error
        // with code 0.
        if (billingResponse == 0 && purchase != null) {
            // 寻找对应的商品 ID
            String skuString = purchase.c.optString("productId");

            // 判断是否为inapp
            l details = inappDetails.get(skuString);
            // inapp is checked before subs, so an ID found in both maps is reported as inapp; an
            // ID in neither leaves skuType empty, and the completion is still sent.
            if (details != null) {
                skuType = "inapp";
            }
            else {
                // 判断是否为subs
                details = subsDetails.get(skuString);
                if (details != null) {
                    skuType = "subs";
                }
            }
            // purchase.a and purchase.b go out as the transaction ID and receipt arguments, with
            // forRestore false.
            sendPurchaseComplete(skuType, purchase.a, purchase.b, false);
        }
        else if (billingResponse == 1) {
            FirebaseAnalytics firebaseAnalytics1 = activity.analytics;
            if (firebaseAnalytics1 != null) {
                firebaseAnalytics1.logEvent("purchase_usercancel", data);
            }

            // 这是一个普通的关闭。忽略
            sendBillingError("");
        }
        else if (billingResponse == 7) {
            // Here code 7 is reported as an error, unlike launchPurchase, where it sends nothing.
            FirebaseAnalytics firebaseAnalytics1 = activity.analytics;
            if (firebaseAnalytics1 != null) {
                firebaseAnalytics1.logEvent("purchase_failed", data);
            }
            
            // 已经拥有的商品也作为错误通知
            sendBillingError(activity.getString(R.string.billing_error) + " (E003, code: " + billingResponse + ")");
        }
        else {
           FirebaseAnalytics firebaseAnalytics1 = activity.analytics;
            if (firebaseAnalytics1 != null) {
                firebaseAnalytics1.logEvent("purchase_failed", data);
            }
                
            // 其它错误
            sendBillingError(activity.getString(R.string.billing_error) + " (E003, code: " + billingResponse + ")");
        }
    }

    ///// SKU查询

    /** 商品 ID */
    public static final List<String> INAPP_SKUS = Arrays.asList("br_acoin_100",
                                                         "br_acoin_250",
                                                         "br_acoin_500",
                                                         "br_acoin_1200",
                                                         "br_acoin_2500",
                                                         "br_acoin_6500",
                                                         "br_acoin_14000",
                                                         "br_acoin_33000",
                                                         "br_ecoin_1000",
                                                         "br_bcoin_500",
                                                         "br_bcoin_5100",
                                                         "br_bcoin_15500",
                                                         "br_bcoin_39900",
                                                         "br_bcoin_165000"
                                                         );

    public static final List<String> SUBS_SKUS = Arrays.asList("br_asubs_12000");

    /**
     * 查询 SKU 的详细信息
     * @param skuType inapp/subs
     */
    public void querySkuDetails(final String skuType) {
        // 商品 ID 列表
        boolean onetimeProduct = false;
        List<String> productIdList = null;
        
        if (skuType.equals("inapp")) {
            // The inapp list is copied and the subs list is used as is; both are copied again into
            // subList before the query.
            productIdList = new ArrayList<>(INAPP_SKUS);
            onetimeProduct = true;
        }
        else if (skuType.equals("subs")) {
            productIdList = SUBS_SKUS;
            onetimeProduct = false;
        }
        else {
            CrashReporter.log("Failed queryProductSkuDetailsList(). Because: skuType(" + skuType + ") is invalid");
            return;
        }

        // productIdList can only be null for an unknown type, which has already returned; an empty
        // list marks its type ready with no details.
        if ((productIdList == null) || (productIdList.isEmpty())) {
            CrashReporter.log("No productIdList: onetimeProduct=" + onetimeProduct);
            if (onetimeProduct) {
                inappReady = true;
            }
            else {
                subsReady = true;
            }
            return;
        }

        BillingClient client = billingClient;
        // Unlike the purchase paths, this check does not rebuild the client, so the query is only
        // logged as failed and the ready flag stays false.
        if (!checkBillingClient2(client, false)) {
            CrashReporter.log("Failed queryProductSkuDetailsList(). Because: Failed checkBillingClient()");
            return;
        }

        try {
            List<String> subList = new ArrayList<>(productIdList);
            final boolean onetimeProduct2 = onetimeProduct;
            // On code 0 with a non-empty list the callback clears the old map, keys each details
            // object by a(), stores the JSON and sets the ready flag; code 0 with a null or empty
            // list keeps the previous data and flag.
            m listener = new m() {
                        @Override
                        public void a(g_2 result, List<l> skuDetailsList) {
                            int billingResponseCode = result.a;
                            if (billingResponseCode == 0) {
                                if ((skuDetailsList != null) && (!skuDetailsList.isEmpty())) {
                                    if (onetimeProduct2) {
                                        inappDetails.clear();
                                        for (l detail : skuDetailsList) {
                                            inappDetails.put(detail.a(), detail);
                                        }
                                        inappSerialized = serializeSkuDetails(skuDetailsList);
                                        inappReady = true;
                                    }
                                    else {
                                        subsDetails.clear();
                                        for (l detail : skuDetailsList) {
                                            subsDetails.put(detail.a(), detail);
                                        }
                                        subsSerialized = serializeSkuDetails(skuDetailsList);
                                        subsReady = true;
                                    }
                                }
                            }
                            else {
                                CrashReporter.log(new StringBuilder("Failed querySkuDetailsAsync(). Because: billingResponseCode(").append(billingResponseName(billingResponseCode)).append(") != BillingResponseCode.OK. Error: ").append(result.b).toString());
                            }
                        }
                    };

            // client has to be a d_2; otherwise the cast throws and the catch below records it.
            d_2 clientImpl = (d_2) client;
            // When the client is not ready or the type is empty, the listener is called at once
            // with a prebuilt result and a null list, and no query is submitted.
            if (!clientImpl.isReady()) {
                listener.a(z.n, null);
            }
            else if (TextUtils.isEmpty(skuType)) {
                BillingUtil.logWarning("BillingClient", "Please fix the input params. SKU type can't be empty.");
                listener.a(z.g, null);
            }
            else {
                // The query is submitted with a 30,000 ms limit and a g0 built on the same
                // listener; a null return means it was not submitted, and the listener then
                // receives clientImpl.i() directly.
                if (clientImpl.g(new e0(clientImpl, skuType, subList, null, listener), 30000L, new g0(listener)) == null) {
                    // 无法提交查询时
                    listener.a(clientImpl.i(), null);
                }
            }
        }
        catch (Throwable e) {
            CrashReporter.recordException(e);
        }
    }

    /**
     * 设置通知目标
     */
    public void setListener(BillingListener listener) {
        // Passing null stops all purchase and error notices.
        this.listener = listener;
    }
    
    /**
     * 响应码转换为名称
     * @param responseCode 响应码
     * @return 名称
     */
    public String billingResponseName(int responseCode) {
        // Codes outside -3 to 8 map to UNKNOWN, so 12 gives UNKNOWN while 7 gives
        // ITEM_ALREADY_OWNED.
        String ret = "UNKNOWN";
        switch (responseCode)
        {
        case -3: ret = "SERVICE_TIMEOUT"; break;
        case -2: ret = "FEATURE_NOT_SUPPORTED"; break;
        case -1: ret = "SERVICE_DISCONNECTED"; break;
        case 0: ret = "OK"; break;
        case 1: ret = "USER_CANCELED"; break;
        case 2: ret = "SERVICE_UNAVAILABLE"; break;
        case 3: ret = "BILLING_UNAVAILABLE"; break;
        case 4: ret = "ITEM_UNAVAILABLE"; break;
        case 5: ret = "DEVELOPER_ERROR"; break;
        case 6: ret = "ERROR"; break;
        case 7: ret = "ITEM_ALREADY_OWNED"; break;
        case 8: ret = "ITEM_NOT_OWNED"; break;
        }
        
        return ret;
    }

    /**
     * 分析用结果的搜集
     * @param billingResponseCode
     * @param purchase
     * @return
     */
    public Bundle buildResultBundle(int billingResponseCode, j_2 purchase) {
        Bundle params = new Bundle();
        params.putInt("response", billingResponseCode);
        // Without a purchase, payload and orderId hold the literal text "null" and purchaseState
        // is 10000, so all three keys are always present.
        if (purchase == null) {
            params.putString("payload", "null");
            params.putString("orderId", "null");
            params.putInt("purchaseState", 10000);
        }
        else {
            params.putString("payload", purchase.a());
            params.putString("orderId", purchase.c.optString("orderId"));
            params.putInt("purchaseState", purchase.b());
        }
        
        return params;
    }

    /**
     * 获取所有收据
     *
     * @param productType inapp/subs
     * @return 无=null
     */
    public List<j_2> queryPurchases(String productType) {
        BillingClient client = billingClient;
        // A not-ready client returns null and triggers a rebuild, the same null that a failed or
        // empty query returns.
        if (!checkBillingClient2(client, true)) {
            return null;
        }

        List<j_2> purchases = null;
        j_2.a_2 purchaseResult;
        d_2 clientImpl = (d_2) client;
        if (!clientImpl.isReady()) {
            purchaseResult = new j_2.a_2(z.n, null);
        }
        else if (TextUtils.isEmpty(productType)) {
            BillingUtil.logWarning("BillingClient", "Please provide a valid SKU type.");
            purchaseResult = new j_2.a_2(z.g, null);
        }
        else {
            final t callable = new t(clientImpl, productType);
            final long timeout = 5000;
            // The task is submitted with a 5,000 ms limit and awaited for up to 5,000 ms, so the
            // calling thread blocks; a timeout or cancellation becomes z.o, and any other
            // exception, including a null future, becomes z.j.
            Future future = clientImpl.g(callable, 5000L, null);
            try {
                purchaseResult = (j_2.a_2) future.get(timeout, TimeUnit.MILLISECONDS);
            }
            catch (TimeoutException | CancellationException localTimeoutException) {
                purchaseResult = new j_2.a_2(z.o, null);
            }
            catch (Exception localException) {
                purchaseResult = new j_2.a_2(z.j, null);
            }
        }
        
        g_2 result = purchaseResult.b;
        
        // Only code 0 with a non-empty list returns a list; every other outcome returns null,
        // never an empty list.
        if (result.a != 0) {
            return null;
        }
        
        // 取得返回的收据
        purchases = purchaseResult.a;
        if ((purchases == null) || purchases.isEmpty()) {
            return null;
        }
        
        return purchases;
    }
    
    /**
     * 处理购买结果的公共接口
     *
     * @param billingResult
     * @param purchases
     */
    public void handlePurchases(g_2 billingResult, List<j_2> purchases) {
        // The single response code is applied to every purchase; a null or empty list calls
        // onPurchaseUpdated with no purchase, so code 0 then ends as an E003 error with code 0.
        int billingResponseCode = billingResult.a;

        // 有购买结果
        if ((purchases != null) && (!purchases.isEmpty())) {
            for (j_2 purchase : purchases) {
                int purchaseState = purchase.b();
                switch (purchaseState) {
                // State 1 reports the purchase through onPurchaseUpdated, while state 2 (with
                // response 3) and any other state (with 6) only log purchase_consume_failed with
                // no purchase data and send no script notice.
                case 1:
                    // 已购买
                    onPurchaseUpdated(billingResponseCode, purchase);
                    break;
                case 2:
                    // 等待结算
                    Bundle bundle = buildResultBundle(3, null);
                    FirebaseAnalytics firebaseAnalytics1 = activity.analytics;
                    if (firebaseAnalytics1 != null) {
                        firebaseAnalytics1.logEvent("purchase_consume_failed", bundle);
                    }
                    break;
                default:
                    Bundle bundle2 = buildResultBundle(6, null);
                    FirebaseAnalytics firebaseAnalytics2 = activity.analytics;
                    if (firebaseAnalytics2 != null) {
                        firebaseAnalytics2.logEvent("purchase_consume_failed", bundle2);
                    }
                    break;
                }
            }
        }
        else {
            // 通知
            onPurchaseUpdated(billingResponseCode, null);
        }
    }
}
