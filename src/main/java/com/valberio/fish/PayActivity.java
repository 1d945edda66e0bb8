/*
 * Runs a checkout screen for one order passed in as JSON text. It shows the price and name, lets
 * the user pick WeChat or Alipay, asks a server for payment parameters, and hands them to the
 * matching payment SDK or to an embedded WebView. The static startPay stores a single callback and
 * launches the activity. Every exit path goes through finishAndCallback, which delivers the result
 * once on the main thread and then clears the callback. The static instance and the public
 * wxPayCallback let code outside this class report the WeChat SDK result back here.
 */
package com.valberio.fish;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.View.OnClickListener;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.alipay.sdk.app.PayTask;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.fentenix.ui.widget.IPayLoadingDialog;
import com.tencent.mm.opensdk.constants.Build;
import com.evtelor.jrtt.R;
import com.tencent.mm.opensdk.modelbiz.WXLaunchMiniProgram;
import com.tencent.mm.opensdk.modelpay.PayReq;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class PayActivity extends Activity implements OnClickListener {
    
	/**
	 * Receives the outcome; on success the message is an empty string, otherwise it is a
	 * user-facing reason.
	 */
	public interface PayCallback {
		void onResponse(boolean isSucceed, String error);
	}
	
	/**
	 * Set in onCreate and cleared in onDestroy; the mini-program branch reads the order through
	 * it, and it is how outside code reaches wxPayCallback.
	 */
	public static PayActivity instance = null;
	
	/**
	 * If still null when native WeChat pay starts, it is filled from the server's appid; being
	 * static, that value is reused for later orders.
	 */
	public static String wxAppID = null;
	/**
	 * Sent as the Referer header on every WebView load; set from the server's mweb_domain just
	 * before H5 pay starts.
	 */
	private static String wxH5Domain = "";
	
	/**
	 * buttons and icons are filled in parallel, with index 0 for WeChat and 1 for Alipay, so an
	 * index found in onClick doubles as a selectIndex code.
	 */
	private List<LinearLayout> buttons = new ArrayList<LinearLayout>();
	private List<ImageView> icons = new ArrayList<ImageView>();
	/**
	 * -1 before setup, 0 for WeChat, 1 for Alipay, and 2 when neither pay URL is set.
	 */
	private int selectIndex = -1;
	
	private JSONObject orderJson = null;

	private IWXAPI msgApi = null;
	
	private WebView webView = null;
	
	/**
	 * Static, so only one pending caller exists at a time; a second startPay before the first
	 * finishes replaces it, and the first caller never gets a response.
	 */
	private static PayCallback callback = null;
	
	/**
	 * Set once the H5 page is loaded; the next onResume treats the return to this screen as an
	 * unconfirmed result and closes.
	 */
	private boolean isStartH5Pay = false;
	
	/*
	 "price": 价格,单位为元
	 "waresname": 商品名称
	 "cpprivateinfo": 扩展信息
	 "aliPayURL": 支付宝下单地址
	 "wxPayURL": 微信下单地址
	 "aliCallbackURL": 支付宝回调地址
	 "wxCallbackURL": 微信回调地址
	 "wechatID": 可选,拉起的小程序
	 */
	public static void startPay(String info, Activity activity, PayCallback payCallback) {
		// The JSON is parsed only later in onCreate, so bad input is reported through the callback
		// after the activity has already opened.
		Intent intent = new Intent(activity, PayActivity.class);
		intent.putExtra("orderInfo", info);
		callback = payCallback;
		activity.startActivity(intent);
	}
	
	/**
	 * After this, finishAndCallback only finishes the activity and reports nothing.
	 */
	public static void clearCallback() {
		callback = null;
	}
	
    @SuppressLint({ "JavascriptInterface", "SetJavaScriptEnabled" })
	@Override
    protected void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	setContentView(R.layout.pay_hub);
    	
    	instance = this;
    	
        webView = findViewById(com.umeng.R.id.webView);
        WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true); // 支持javascript
        settings.setDefaultTextEncodingName("UTF-8");
        settings.setJavaScriptCanOpenWindowsAutomatically(true); // 支持通过JS打开新窗口

        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
            	if (url.startsWith("weixin://wap/pay?")) {
            		Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_VIEW);
                    intent.setData(Uri.parse(url));
                    startActivity(intent);
                    return true;
            	}
            	else {
            		Map<String, String> extraHeaders = new HashMap<String, String>();
                    extraHeaders.put("Referer", wxH5Domain);
                    view.loadUrl(url, extraHeaders);
                    return true;
            	}
            }
            @Override
            public void onReceivedSslError(WebView webView, SslErrorHandler sslErrorHandler, SslError sslError) {
            	// A page with a certificate error is not loaded.
            	sslErrorHandler.cancel();
            }
        });
        
        // 微信接口
        msgApi = WXAPIFactory.createWXAPI(this, null);
		
        try {
			String infoString = getIntent().getStringExtra("orderInfo");

			// A missing extra gives a null string, which makes the constructor throw and lands in
			// the catch below.
			orderJson = new JSONObject(infoString);
			
			((TextView) findViewById(R.id.tv_price_aipay)).setText(orderJson.getInt("price") + ".00"); // 商品价格
	        ((TextView) findViewById(R.id.tv_bottom_submit_btn)).setText("确认支付 ¥" + orderJson.getInt("price") + ".00"); // 商品价格
	        ((TextView) findViewById(R.id.tv_wares_name_aipay)).setText(orderJson.getString("waresname")); // 商品名称
	        
		} catch (Exception e) {
			// Returning here skips all listener setup, so the closing screen cannot start a
			// payment.
			finishAndCallback(false, "支付参数不正确", true);
			return;
		}
        
        // 返回键
        ImageView backBtn = findViewById(R.id.activity_title_bar_left);
        backBtn.setOnClickListener(new OnClickListener() {
               @Override
               public void onClick(View v) {
            	   finishAndCallback(false, "用户取消支付", true);
               }
        });
        
        selectIndex = 0;
        
        try {
        	LinearLayout wechatLayout = findViewById(R.id.RelativeLayout1);
           	ImageView wechatImage = findViewById(R.id.iv_item_right1);
           	LinearLayout alipayLayout = findViewById(R.id.RelativeLayout2);
           	ImageView alipayImage = findViewById(R.id.iv_item_right2);
        	
        	// An empty wxPayURL hides WeChat and moves the default to Alipay (1). If aliPayURL is
        	// also empty, that becomes 2 and startPay reports that no payment is available. A
        	// missing key throws and is caught below.
        	if (orderJson.getString("wxPayURL").length() == 0) {
            	wechatLayout.setVisibility(View.GONE);
            	selectIndex = 1;
            }
            else {
            	wechatLayout.setOnClickListener(this);
            	wechatImage.setImageResource(selectIndex == 0 ? R.drawable.ipay_ui_checked : R.drawable.ipay_ui_unchecked);
            }
        	
        	if (orderJson.getString("aliPayURL").length() == 0) {
            	alipayLayout.setVisibility(View.GONE);
            	if (selectIndex == 1) {
            		selectIndex = 2;
            	}
            }
            else {
            	alipayLayout.setOnClickListener(this);
            	alipayImage.setImageResource(selectIndex == 1 ? R.drawable.ipay_ui_checked : R.drawable.ipay_ui_unchecked);
            }
        	
        	// Both rows are added even when hidden, so their indexes stay 0 and 1.
        	buttons.add(wechatLayout);
        	buttons.add(alipayLayout);
        	icons.add(wechatImage);
        	icons.add(alipayImage);
        	
        } catch (JSONException e) {
        	finishAndCallback(false, "支付参数不正确", true);
            return;
        }
        
        TextView bottomBtn = findViewById(R.id.tv_bottom_submit_btn);
        bottomBtn.setOnClickListener(new OnClickListener() {
           @Override
           public void onClick(View v) {
               startPay();
           }
        });
    }
    
    @Override
    public void onDestroy() {
    	instance = null;
    	
    	// Reports a cancel without calling finish again. The callback is already null if a result
    	// was delivered, so this only fires when the activity is destroyed with no result.
    	finishAndCallback(false, "用户取消支付", false);
    	
    	if (webView != null) {
    		// An empty page is loaded and history cleared before the WebView is destroyed.
    		webView.loadDataWithBaseURL(null, "", "text/html", "utf-8", null);
    		webView.clearHistory();
    		webView.destroy();
    		webView = null;
    	}
    	
		super.onDestroy();
	}
    
    @Override
    protected void onResume() {
    	super.onResume();
    	
    	// onResume also runs on first display, but the flag is false then. After the H5 flow hands
    	// off to WeChat and the user comes back, no result is known here, so the payment is
    	// reported as unconfirmed.
    	if (isStartH5Pay == true) {
    		finishAndCallback(false, "支付结果未确认", true);
    	}
    }
    
    @Override
	public void onClick(View v) {
		
		// A click on a view not in the list leaves selectIndex unchanged.
		for (int i = 0; i < buttons.size(); i++) {
			if (buttons.get(i) == v) {
				selectIndex = i;
				break;
			}
		}

		// All icons are redrawn so only the selected row shows as checked.
		for (int i = 0; i < icons.size(); i++) {
			if (i == selectIndex) {
				icons.get(i).setImageResource(R.drawable.ipay_ui_checked);
			}
			else {
				icons.get(i).setImageResource(R.drawable.ipay_ui_unchecked);
			}
		}
		
	}
    
    private void finishAndCallback(final boolean isSucceed, final String error, final boolean autoFinish) {
    	
    	// On the main thread it runs inline; otherwise it posts to the main looper, which is the
    	// case for the Alipay worker thread. Clearing the callback after use stops a second
    	// delivery, such as the one from onDestroy.
    	if (Looper.getMainLooper() == Looper.myLooper()) {
    		if (callback != null) {
    			callback.onResponse(isSucceed, error);
    			callback = null;
    		}
    		
    		if (autoFinish) {
    			finish();
    		}
    	}
    	else {
    		Handler handler = new Handler(Looper.getMainLooper());
    		handler.post(new Runnable() {
    			@Override
    			public void run() {
    				if (callback != null) {
    	    			callback.onResponse(isSucceed, error);
    	    			callback = null;
    	    		}
    	    		
    	    		if (autoFinish) {
    	    			finish();
    	    		}
    			}
    		});
    	}
    }

	//发起支付请求
	private void startPay() {
		
		// selectIndex 2 (no method configured) falls into the error branch.
		if (selectIndex == 0) {
			wxPay();
		}
		else if (selectIndex == 1) {
			aliPay();
		}
		else {
			finishAndCallback(false, "未找到可用的支付", true);
		}
	}
	
	//微信支付
	private void wxPay() {
		
		//判断微信客户端是否安装或版本是否过低
		if (!msgApi.isWXAppInstalled() || msgApi.getWXAppSupportAPI() < Build.PAY_SUPPORTED_SDK_INT) {
            Toast.makeText(PayActivity.this, "请先安装微信客户端", Toast.LENGTH_LONG).show();
            return;
		}
		
		String wxUrl = "";
    	
    	try {
    		// out_trade_no is the part of cpprivateinfo before its first '-' followed by the
    		// current milliseconds; for example "42-abc" at 123456 ms gives "42123456".
    		wxUrl = orderJson.getString("wxPayURL") + "?";
    		wxUrl += "out_trade_no=" + orderJson.getString("cpprivateinfo").split("-")[0] + System.currentTimeMillis();
    		// total_fee is in cents: a price of 6 sends 600.
    		wxUrl += "&total_fee=" + (orderJson.getInt("price") * 100);
    		wxUrl += "&notifyUrl=" + URLEncoder.encode(orderJson.getString("wxCallbackURL"), "utf-8");
    		wxUrl += "&body=" + URLEncoder.encode(orderJson.getString("waresname"), "utf-8");
    		wxUrl += "&attach=" + URLEncoder.encode(orderJson.getString("cpprivateinfo"), "utf-8");
    		
		} catch (Exception e) {
			e.printStackTrace();
			finishAndCallback(false, "支付参数不正确", true);
			return;
		}
		
		IPayLoadingDialog.showDialog(this, "处理中...");
		// A new request queue is created for each payment attempt.
		RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
		StringRequest stringRequest = new StringRequest(Request.Method.GET, wxUrl,
                new Response.Listener<String>() {
            
            @Override
            public void onResponse(String response) {
            	IPayLoadingDialog.dismissDialog();
            	
            	try {
            		JSONObject json = new JSONObject(response);
            		
            		// The server must wrap the parameters under "success"; that value is read as a
            		// string and parsed again as JSON.
            		if (json.has("success") == false) {
            			Toast.makeText(PayActivity.this, "很抱歉，暂不支持微信支付", Toast.LENGTH_LONG).show();
            			return;
            		}
            		
            		json = new JSONObject(json.getString("success"));
                    
            		// There are three outcomes. A paytype of "ecpss" with Application.wxAppID set
            		// opens a mini program. A non-empty mweb_url starts H5 pay. Anything else
            		// builds a native PayReq. A missing mweb_url throws into the catch below.
            		if (json.has("paytype") && json.getString("paytype").equals("ecpss") && Application.wxAppID != null && Application.wxAppID.length() > 0) {
            			IWXAPI api = WXAPIFactory.createWXAPI(PayActivity.instance, Application.wxAppID);
            			WXLaunchMiniProgram.Req req = new WXLaunchMiniProgram.Req();
            			req.userName = "YOUR_MINIPROGRAM_ID"; // 默认小程序
            			if (PayActivity.instance.orderJson.has("wechatID")) {
            				req.userName = PayActivity.instance.orderJson.getString("wechatID"); // 订单指定的小程序
            			}
            			req.path = "/pages/pay/pay?ext=" + PayActivity.instance.orderJson.getString("cpprivateinfo") + "&price=" + PayActivity.instance.orderJson.getString("price") +"&product=" + PayActivity.instance.orderJson.getString("waresname");
						req.miniprogramType = WXLaunchMiniProgram.Req.MINIPTOGRAM_TYPE_RELEASE;//拉起小程序的类型
            			// This branch neither finishes the activity nor calls back here.
            			api.sendReq(req);
            		}
            		else if (json.getString("mweb_url").length() > 0) {
            			// The domain is stored before loading so both the first load and any
            			// redirects send it as Referer.
            			wxH5Domain = json.getString("mweb_domain");
            			startH5Pay(json.getString("mweb_url"));
            		}
            		else {
            			PayReq req = new PayReq();
        				
        				//appid
        				req.appId = json.getString("appid");
        				
        				//扩展字段
        				req.packageValue = "Sign=WXPay";
        				
        				//商家id
        				req.partnerId = json.getString("partnerid");
        				
        				//预支付订单号
        				req.prepayId = json.getString("prepayid");
        				
        				// 随机串，防重发
        				req.nonceStr = json.getString("noncestr");
        				
        				//时间戳，防重发
        				req.timeStamp = json.getString("timestamp");
        				
        				//签名
        				req.sign = json.getString("sign");
        				
        				//扩展字段
        				req.extData = orderJson.getString("cpprivateinfo");
        				
        				if (wxAppID == null) {
        					wxAppID = req.appId;
        				}
        				// The app is registered with the stored id, which is the first appid seen
        				// if none was set earlier.
        				msgApi.registerApp(wxAppID);
        				
        				//发起支付
        				if (msgApi.sendReq(req) == false) {
        					finishAndCallback(false, "调起微信支付失败", true);
        				}
            		}
            		
				} catch (Exception e) {
					finishAndCallback(false, "服务端通信异常", true);
				}
            }
        }, new Response.ErrorListener() {
            
            @Override
            public void onErrorResponse(VolleyError error) {
            	IPayLoadingDialog.dismissDialog();
            	finishAndCallback(false, "服务端通信失败", true);

           }
        });

		//发起获取预支付订单号请求
		queue.add(stringRequest);
	}
	
	/**
	 * An errcode of 0 means success and -2 means the user cancelled; every other code is reported
	 * as a failure.
	 */
	public void wxPayCallback(int errcode, String errstr) {
		if (errcode == 0) {
			finishAndCallback(true, "", true);
		}
		else if (errcode == -2) {
			finishAndCallback(false, "用户取消支付", true);
		}
		else {
			finishAndCallback(false, "支付失败", true);
		}
	}
	
	private void aliPay() {
		String aliUrl = "";
    	
    	try {
    		aliUrl = orderJson.getString("aliPayURL") + "?";
    		aliUrl += "out_trade_no=" + orderJson.getString("cpprivateinfo").split("-")[0] + System.currentTimeMillis();
    		// total_amount passes the price string in yuan unchanged, unlike WeChat's cents.
    		aliUrl += "&total_amount=" + orderJson.getString("price");
    		aliUrl += "&notifyUrl=" + URLEncoder.encode(orderJson.getString("aliCallbackURL"), "utf-8");
    		aliUrl += "&subject=" + URLEncoder.encode(orderJson.getString("waresname"), "utf-8");
    		aliUrl += "&extend=" + URLEncoder.encode(orderJson.getString("cpprivateinfo"), "utf-8");
    		
		} catch (Exception e) {
			e.printStackTrace();
			finishAndCallback(false, "支付参数不正确", true);
			return;
		}
		
		IPayLoadingDialog.showDialog(this, "处理中...");
		RequestQueue queue = Volley.newRequestQueue(getApplicationContext());
		StringRequest stringRequest = new StringRequest(Request.Method.GET, aliUrl,
                new Response.Listener<String>() {
            
            @Override
            public void onResponse(String response) {
            	 
            	try {
					JSONObject json = new JSONObject(response);
					// body holds the order string for the Alipay SDK; if it is missing, getString
					// throws into the catch.
					final String orderInfo = json.getString("body");
					
					if (orderInfo.length() > 0) {
						//启动一个线程调用支付接口
						Runnable payRunnable = new Runnable() {
							@Override
							public void run() {
								IPayLoadingDialog.dismissDialog();
								PayTask alipay = new PayTask(PayActivity.this); //构造PayTask 对象
				                Map<String,String> result = alipay.payV2(orderInfo, true); //调用支付接口
				                // A resultStatus of "9000" is treated as success; for any other
				                // status, the SDK's memo text becomes the error message.
				                if (result.get("resultStatus").equals("9000")) {
									finishAndCallback(true, "", true);
				                }
				                else {
				                	finishAndCallback(false, result.get("memo"), true);
				                }
							}
						};
						Thread payThread = new Thread(payRunnable);
						payThread.start();
					}
					else {
						IPayLoadingDialog.dismissDialog();
						finishAndCallback(false, "服务器通信数据错误", true);
					}
				} catch (Exception e) {
					IPayLoadingDialog.dismissDialog();
					finishAndCallback(false, "服务端通信失败", true);
				}
            }
        }, new Response.ErrorListener() {
            
            @Override
            public void onErrorResponse(VolleyError error) {
            	IPayLoadingDialog.dismissDialog();
            	// The Volley error's text is passed to the caller as the message.
            	finishAndCallback(false, error.toString(), true);
            }
        });

		//发起获取支付订单信息请求
		queue.add(stringRequest);
	}
	
	//启动H5微信支付
	private void startH5Pay(String h5PayURL) {
		// The loading dialog is dismissed after a fixed 2000 ms, whether or not the page has
		// finished loading.
		IPayLoadingDialog.showDialog(this, "处理中...");
		Handler handler = new Handler(getMainLooper());
		handler.postDelayed(new Runnable(){
			@Override
			public void run() {
				IPayLoadingDialog.dismissDialog();
			}
	    }, 2000);
		
		// Set before loading so that coming back from the WeChat app triggers the
		// unconfirmed-result path in onResume.
		isStartH5Pay = true;
		Map<String, String> extraHeaders = new HashMap<String, String>(1);
		extraHeaders.put("Referer", wxH5Domain);
        webView.loadUrl(h5PayURL, extraHeaders);
	}
}
