/*
 * Shared constants for the JSON messages sent to Unity: short string keys for each field, request
 * codes for activity results, result codes for the error field, and action codes that say what
 * kind of message a payload is.
 */
package com.brarotra;

public class CommonDefine {
    public static final String action = "act";
    public static final String error = "err";
    public static final String products = "products";
    public static final String productSKU = "sku";
    public static final String productPrice = "pri";
    public static final String productPriceNum = "pri_num";
    public static final String productCurrency = "cur";
    public static final String orderId = "orderid";
    public static final String signature = "d_sig";
    public static final String receipt = "d_rep";
    public static final String payType = "pt";
    public static final String rank = "perf";
    public static final String extData = "ext";
    
    public static final String supportGP = "supportGP";

    /**
     * The two Google request codes below are matched against activity results in
     * GooglePlusBridge.handleActivityResult.
     */
    public static final int PERMISSION_REQUEST = 1111;
    public static final int WRITE_PERMISSION_REQUEST = 1112;
    public static final int GOOGLE_REQUEST_LEADERBOARDS = 12345;
    public static final int GOOGLE_REQUEST_ACHIEVEMENTS = 12346;

    /// Google
    public static final int GooglePlusSignin = 2223;

    /// 支付宝
    public static final int Alipay_request = 2224;

    /**
     * Result codes go under the error key; success is the only positive value and every failure
     * code is negative.
     */
    public static final int ERROR_SUCCESS = 1;
    public static final int ERROR_NOT_SUPPORT = -100;
    public static final int ERROR_NOT_WECHAT = -202;
    public static final int ERROR_NOT_ALIPAY = -203;
    
    public static final int ERROR_UNKNOWN = -200; 

    /**
     * Action codes go under the action key: 100 to 102 tag product, referral and advertising-ID
     * messages, while 1 to 4 tag init, login, logout and pay.
     */
    public static final int Action_product = 100;
    public static final int Action_Refer = 101;

    public static final int Action_GAID = 102;
    

    /// 谷歌支付等回调
    public static final int Action_init = 1;
    public static final int Action_login = 2;
    public static final int Action_logout = 3;
    public static final int Action_pay = 4;
}
