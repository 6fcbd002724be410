/*
 * Drives third-party sign-in through QQ, WeChat or Weibo and ends each attempt by exchanging the
 * obtained profile for an app user token. Each provider starts from startLogin; SDK results,
 * arriving for QQ and Weibo through onActivityResult and for WeChat through onWxCodeReceived, lead
 * to worker threads that fetch JSON and post it back as Messages to handleMessage, where the what
 * code (1 to 5) picks the next step. The fields loginType and openId carry state across these
 * steps, so one login should finish before another starts. Every path ends in handleLoginResult,
 * where only status 1 means success.
 */
package cn.melvilix.xyou.utils;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.net.RequestSigner;
import cn.melvilix.xyou.ui.WebJsBridge;

import com.sina.weibo.sdk.auth.AuthInfo;
import com.sina.weibo.sdk.auth.Oauth2AccessToken;
import com.sina.weibo.sdk.auth.WeiboAuthListener;
import com.sina.weibo.sdk.auth.sso.SsoHandler;
import com.sina.weibo.sdk.exception.WeiboException;
import com.tencent.connect.UserInfo;
import com.tencent.mm.opensdk.modelmsg.SendAuth;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so that JSON fetched on background threads is processed on the
 * handler's thread.
 */
public class ThirdPartyLogin implements Handler.Callback {

	private BaseActivity activity;
	
	/**
	 * Receives loginResult for every finished attempt; when null, results are only stored on
	 * success.
	 */
	private WebJsBridge listener;
	private Tencent tencent;
	private AuthInfo weiboAuthInfo;
	private SsoHandler ssoHandler;
	private IUiListener qqListener;
	private Oauth2AccessToken weiboToken;
	
	/**
	 * Built in the constructor with this object as callback, so it is bound to the constructing
	 * thread's Looper; the constructor therefore has to run on a thread that has one.
	 */
	private Handler handler;
	
	/**
	 * Set by startLogin and read later to pick the OauthType and the type reported by the WeChat
	 * and Weibo paths.
	 */
	int loginType;
	/**
	 * Account id sent as OpenId: QQ and WeChat store the unionid, Weibo the uid and then idstr.
	 */
	private String openId;
	
	
	
	public ThirdPartyLogin(BaseActivity activity, WebJsBridge listener){
		this.activity = activity;
		this.listener = listener;
		
		handler = new Handler(this);
	}
	
	/**
	 * 开启第三方登录
	 * @param loginType 1,QQ; 2,微信; 3,微博
	 */
	public void startLogin(int loginType){
		// Stored before dispatch; an unknown type is kept but starts nothing and reports nothing.
		this.loginType = loginType;
		
		switch (loginType) {
		case 1:
			loginQq();
			break;
		case 2:
			loginWeixin();
			break;
		case 3:
			loginWeibo();
			break;
		default:
			break;
		}
	}
	
	/*登录qq*/
	private void loginQq(){	
		Toast.makeText(activity.getApplicationContext(), "正在启动QQ，请稍候", Toast.LENGTH_SHORT).show();
		
		// Created once and reused, also by requestQqUserInfo, which reads the token set on it.
		if(tencent == null){
			tencent = Tencent.createInstance("YOUR_QQ_APP_ID", activity.getApplicationContext());
		}
		
		// Replaced on each QQ login; onActivityResult hands QQ results to whichever listener was
		// set last.
		qqListener = new IUiListener(){
			@Override
			public void onCancel() {
				handleLoginResult(1, 2, "");//取消登录
			}
			
			@Override
			public void onComplete(Object response) {
				if(response != null){
					LogUtil.error("tag", "tencent login ret==" + ((JSONObject)response).optInt("ret"));
					JSONObject data = (JSONObject)response;
					int ret = data.optInt("ret");
					if(ret == 0){
						String openId = data.optString("openid", "");
						String token = data.optString("access_token", "");
						String expires = data.optString("expires_in", "");
						// The token goes onto the SDK instance because requestQqUserInfo builds
						// UserInfo from tencent.getQQToken(); this openid stays local, and the
						// field is filled later from the unionid.
						tencent.setAccessToken(token, expires);
						tencent.setOpenId(openId);//设置OpenId
						
						// Case 5 of handleMessage fails the login unless this reply contains
						// unionid.
						String url = "https://graph.qq.com/oauth2.0/me?access_token="+token+"&unionid=1";
						requestQqOpenId(url);
						
						return;
					}
				}
				
				handleLoginResult(1, 0, "");//登录失败
			}
			
			@Override
			public void onError(UiError error) {
				handleLoginResult(1, 0, "");
			}
		}; 
		
		tencent.login(activity, "get_simple_userinfo", qqListener); 
	}
	
	/*请求qq账号的openId*/
	private void requestQqOpenId(final String url){
		new Thread(){
			@Override
			public void run() {
				// The network call stays off the handler's thread; the result returns as what 5,
				// whose branch treats a null object as failure.
				JSONObject json = HttpUtil.fetchJson(url);
				Message msg = new Message();
				msg.what = 5;//请求Qq账号OpenId的Handler what值
				msg.obj = json;
				handler.sendMessage(msg);
			}
		}.start();	
	}
	
	/*请求qq个人信息*/
	private void requestQqUserInfo(){
		// A missing ret defaults to -1, so only an explicit 0 continues to what 1.
		UserInfo info = new UserInfo(activity.getApplicationContext(), tencent.getQQToken());
		info.getUserInfo(new IUiListener() {
			
			@Override
			public void onCancel() {
				handleLoginResult(1, 2, "");//取消登录
			}
			
			@Override
			public void onComplete(Object response) {
				if(response != null){
					LogUtil.error("tag", "QQinfor=" + response.toString());
					JSONObject info = (JSONObject)response;
					int ret = info.optInt("ret", -1);
					if(ret == 0){
						Message msg = new Message();
						msg.what = 1;//请求QQ信息的Handler what值
						msg.obj = info;
						handler.sendMessage(msg);
						
						return;
					}
				}
				
				handleLoginResult(1, 0, "");//登录失败
			}
			
			@Override
			public void onError(UiError error) {
				handleLoginResult(1, 0, "");//登录失败
			}
		});
	}
	
	/*登录结果处理*/
	private void handleLoginResult(int type, int status, String token){
		// Only status 1 persists anything: the token is saved under "userToken" and again under
		// the key held in AppConfig.deviceToken, with onLoggedIn running between the two writes.
		if(status == 1){
			/*登录成功，保存登录标识*/
			AppConfig.userToken = token;
			SettingStore.getInstance().putString("userToken", AppConfig.userToken);
			
			activity.onLoggedIn();
			SettingStore.getInstance().putString(AppConfig.deviceToken, AppConfig.userToken);
		}
		
		// Runs for every status, success included.
		if(listener != null){
			listener.loginResult(type, status, token);
		}
	}
	
	/*提交获取到的用户信息，获取用户Token*/
	private void submitUserInfo(String nick,String imgUrl, int sex){
		HashMap<String,Object> data = new HashMap<String, Object>();
		data.put("DeviceToken", AppConfig.loginInfo.deviceToken);
		data.put("OpenId", openId);
		// For a loginType outside 1 to 3 the OauthType key is omitted.
		if(loginType == 1){
			data.put("OauthType", "QqOAuth");
		}else if(loginType == 2){
			data.put("OauthType", "WeixinOAuth");
		}else if(loginType == 3){
			data.put("OauthType", "SinaOAuth");
		}
		
		data.put("NickName", nick);
		data.put("HeadImgUrl", imgUrl);
		data.put("Channel", AppConfig.channel + "");
		
		// Callers pass -1 unknown, 0 female, 1 male; the server receives 0, 2 and 1, so a Weibo
		// gender "n" arrives as -1 and is sent as Sex 0.
		if(sex ==  -1){
			data.put("Sex", 0);
		}else if(sex == 0){
			data.put("Sex", 2);//女
		}else if(sex == 1){
			data.put("Sex", 1);//男
		}
		
		// The returned map, not data, is what gets posted, so every field has to be added before
		// this call.
		HashMap<String,Object> sets = RequestSigner.sign(data, "YOUR_SIGN_KEY");
		String url = "https://api.service.example/app/GetUserToken";
		HttpClient.getInstance().post("POST", activity, url, sets, activity.new ApiCallback(){
			@Override
			public void onSuccess(Object result) {
				JSONObject obj = (JSONObject)result;
				String token = obj.optString("userToken");
				// A successful reply without userToken still counts as failure.
				if(TextUtils.isEmpty(token)){
					handleLoginResult(loginType, 0, "");
				}else{
					handleLoginResult(loginType, 1, token);
				}
			}
			
			@Override
			public void onFailure(int errorCode, String message, RequestSigner signer) {
				// Keeps the base callback's failure handling, then reports status 0.
				super.onFailure(errorCode, message, signer);
				handleLoginResult(loginType, 0, "");
			}
		});

	}
	
	/** 第三方登录各步异步请求结果的消息处理 */
	@Override
	public boolean handleMessage(Message msg) {
		// QQ profile: a missing gender defaults to 男 and is sent as male, and an empty
		// figureurl_qq_2 falls back to figureurl_qq_1.
		if(msg.what == 1){
			JSONObject data = (JSONObject)msg.obj;
			String nick = data.optString("nickname", "");
			String gender = data.optString("gender", "男");
			String photoAddress = data.optString("figureurl_qq_2", "");
			if(TextUtils.isEmpty(photoAddress)){
				photoAddress = data.optString("figureurl_qq_1", "");
			}
			
			
			if(gender.equals("男")){
				submitUserInfo(nick, photoAddress, 1);
			}else{
				submitUserInfo(nick, photoAddress, 0);
			}
			
			return true;
		}else if(msg.what == 2){
			if(msg.obj != null){
				JSONObject data = (JSONObject)msg.obj;
				if(data.has("access_token")){
					String token = data.optString("access_token", "");
					String openId = data.optString("openid", "");
					this.openId = data.optString("unionid", "");//保存OpenId
					
					String url = "https://api.weixin.qq.com/sns/userinfo?access_token=" + token + "&openid=" + openId;
					requestWxUserInfo(url);
					
					return true;
				}
			}
			
			handleLoginResult(2, 0, "");//异常信息
			return true;
		}else if(msg.what == 3){
			if(msg.obj != null){
				JSONObject data = (JSONObject)msg.obj;
				if(!data.has("errcode")){
					String nick = data.optString("nickname", "");
					int sex = data.optInt("sex", 1);
					String photo = data.optString("headimgurl", "");
					// Overwrites the unionid saved in case 2 with the one from the profile.
					this.openId = data.optString("unionid");//保存OpenId
					
					if(sex == 2){
						submitUserInfo(nick, photo, 0);//微信性别为2时，为女
					}else{
						submitUserInfo(nick, photo, 1);
					}
					
					return true;
				}
			}
			
			handleLoginResult(2, 0, "");//异常信息
			return true;
		}else if(msg.what == 4){
			if(msg.obj != null){
				JSONObject data = (JSONObject)msg.obj;
				if(!data.has("error_code")){
					String nick = data.optString("screen_name", "");
					String gender = data.optString("gender", "n");//m-男，f-女
					String photo = data.optString("profile_image_url", "");
					this.openId = data.optString("idstr");
					
					if(gender.equals("f")){
						submitUserInfo(nick, photo, 0);
					}else if(gender.equals("m")){
						submitUserInfo(nick, photo, 1);
					}else{
						submitUserInfo(nick, photo, -1);
					}
					
					return true;
				}
			}
			handleLoginResult(3, 0, "");//异常信息
			return true;
		}else if(msg.what == 5){
			if(msg.obj != null){
				JSONObject data = (JSONObject)msg.obj;
				if(data.has("unionid")){
					this.openId = data.optString("unionid", "");//保存OpenId
					
					requestQqUserInfo();
					
					return false;
				}
			}
			
			handleLoginResult(1, 0, "");//登录失败
		}
		
		return false;
	}
	
	public void onActivityResult(int requestCode, int resultCode, Intent data)  {
		LogUtil.error("tag", "onActivityResult--> requestCode=" + requestCode + ",resultCode=" + resultCode);
		// QQ results go to the current qqListener; every other request code is offered to the
		// Weibo SsoHandler once it exists.
		if (requestCode == 11101) {//QQ登录的requestCode
			if(qqListener != null){
				Tencent.onActivityResultData(requestCode, resultCode, data,qqListener);
			}
		}else{
			if (ssoHandler != null) {
				ssoHandler.authorizeCallBack(requestCode, resultCode, data);
			}
		}
	}
	
	public void onWxCodeReceived(int errCode, String code){
		// errCode 1 means a code was received; any other value is passed unchanged as the status
		// reported to the listener.
		if(errCode == 1){
			// Reads the secret from AppConfig.loginInfo, which has to be filled before this runs.
			String url = "https://api.weixin.qq.com/sns/oauth2/access_token?appid="+"YOUR_WX_APP_ID"+"&secret="+AppConfig.loginInfo.wxSecret+"&code="+code+"&grant_type=authorization_code";
			requestWxAccessToken(url);
		}else{
			handleLoginResult(loginType, errCode, "");
		}
	}
	
	/*请求微信access_token*/
	private void requestWxAccessToken(final String url){
		new Thread(){
			@Override
			public void run() {
				JSONObject json = HttpUtil.fetchJson(url);
				Message msg = new Message();
				msg.what = 2;//请求微信AccessToken的Handler what值
				msg.obj = json;
				handler.sendMessage(msg);
			}
		}.start();	
	}
	
	/*加载微信用户信息*/
	private void requestWxUserInfo(final String url){
		new Thread(){
			@Override
			public void run() {
				JSONObject json = HttpUtil.fetchJson(url);
				Message msg = new Message();
				msg.what = 3;//请求微信信息的Handler what值
				msg.obj = json;
				handler.sendMessage(msg);
			}
		}.start();
	}
	/*登录微信*/
	private void loginWeixin(){
		IWXAPI wxapi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WX_APP_ID", true);
		// Without the app installed the attempt ends at once with status 3 and no request is sent.
		if(wxapi.isWXAppInstalled()){
			Toast.makeText(activity.getApplicationContext(), "正在启动微信，请稍候", Toast.LENGTH_SHORT).show();
			wxapi.registerApp("YOUR_WX_APP_ID");
			
			SendAuth.Req req = new SendAuth.Req();
			req.scope = "snsapi_userinfo";
			req.state = "demo_client_android";
			// sendReq returns no result; this class only continues the WeChat flow in
			// onWxCodeReceived.
			wxapi.sendReq(req);// 向微信后台发起授权请求
		}else{
			Toast.makeText(activity.getApplicationContext(), "请先安装微信", Toast.LENGTH_SHORT).show();
			handleLoginResult(loginType, 3, "");//系统没有安装该应用
		}
	}
	
	/*登录微博*/
	private void loginWeibo(){
		Toast.makeText(activity.getApplicationContext(), "正在启动微博，请稍候", Toast.LENGTH_SHORT).show();
		// AuthInfo and SsoHandler are built together once and reused, so ssoHandler is non-null
		// whenever weiboAuthInfo is.
		if(weiboAuthInfo == null){
			  weiboAuthInfo = new AuthInfo(activity.getApplicationContext(), "YOUR_WEIBO_APP_KEY", "http://www.sina.com", "email,direct_messages_read,direct_messages_write,"
		                + "friendships_groups_read,friendships_groups_write,statuses_to_me_read,"
		                + "follow_app_official_microblog," + "invitation_write");
		        ssoHandler = new SsoHandler(activity, weiboAuthInfo);
		}
		
	    // The outcome reaches WeiboAuthCallback through authorizeCallBack in onActivityResult.
	    ssoHandler.authorize(new WeiboAuthCallback());
	}
	
	/*加载微博用户信息*/
	private void requestWeiboUserInfo(final String url){
		new Thread(){
			@Override
			public void run() {
				JSONObject json = HttpUtil.fetchJson(url);
				Message msg = new Message();
				msg.what = 4;//请求微博信息的Handler what值
				msg.obj = json;
				handler.sendMessage(msg);
			}
		}.start();
	}
	
	/*微博登录授权的回调监听*/
	private class WeiboAuthCallback implements WeiboAuthListener{
        /**
         * Token parsing and the follow-up request run on the UI thread; an invalid session ends
         * with status 0.
         */
        @Override
        public void onComplete(final Bundle values) {
            // 从 Bundle 中解析 Token
        	activity.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					weiboToken = Oauth2AccessToken.parseAccessToken(values);
	    	        if (weiboToken.isSessionValid()) {
	    	        	String accessToken = weiboToken.getToken();
	    	        	// The uid stored here is replaced by idstr once case 4 reads the profile.
	    	        	openId = weiboToken.getUid();
	    	        	
	    	        	String url = "https://api.weibo.com/2/users/show.json?access_token=" + accessToken + "&uid=" + openId;
	    	        	requestWeiboUserInfo(url);
	    	        }else{
	    	        	handleLoginResult(loginType, 0, "");//异常数据
	    	        }
				}
			});
        }
        
        @Override
        public void onCancel() {
        	// Cancel reports status 2, as the QQ cancel path does.
        	handleLoginResult(loginType, 2, "");//取消
        }
        
        @Override
        public void onWeiboException(WeiboException e) {
        	handleLoginResult(loginType, 0, "");//异常数据
        }
	}
}
