/*
 * Runs one share request from a web page to QQ, Qzone or WeChat and reports its outcome. share()
 * stores the type and callback data, parses the JSON into shareData and branches by type. QQ and
 * Qzone go through the Tencent SDK with a ShareListener, whose results arrive through
 * onShareActivityResult. WeChat webpage shares are sent with the WeChat SDK. WeChat image shares
 * launch WeChat screens by explicit intent and set lastShareTime, which checkShareResult later
 * turns into a result based on how much time has passed. Results pass through finishShare, which
 * posts a signed statistics report and then calls back the WebJsBridge with callbackData.
 */
package cn.melvilix.xyou.utils;

import android.content.ComponentName;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.widget.Toast;

import cn.melvilix.xyou.R;
import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.base.BaseActivity;
import cn.melvilix.xyou.net.HttpClient;
import cn.melvilix.xyou.net.RequestSigner;
import cn.melvilix.xyou.image.DownloadCallback;
import cn.melvilix.xyou.image.ImageManager;
import cn.melvilix.xyou.image.ImageRequest;
import cn.melvilix.xyou.model.tagShareData;
import cn.melvilix.xyou.ui.WebJsBridge;

import com.tencent.mm.opensdk.modelmsg.SendMessageToWX;
import com.tencent.mm.opensdk.modelmsg.WXMediaMessage;
import com.tencent.mm.opensdk.modelmsg.WXWebpageObject;
import com.tencent.mm.opensdk.openapi.IWXAPI;
import com.tencent.mm.opensdk.openapi.WXAPIFactory;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;
import com.tencent.tauth.UiError;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ShareManager {

    private BaseActivity activity;
    private WebJsBridge resultCallback;
    /**
     * Created again for each WeChat webpage share.
     */
    private IWXAPI wxApi;
    /**
     * Created lazily on the first QQ or Qzone share and reused after that.
     */
    private Tencent tencent;
    /**
     * Parsed request for the current share; null until share() parses it, and reportShareResult
     * sends an empty id in that case.
     */
    private tagShareData shareData;
    private int shareType;   //1:QQ；2:QQ空间；3:微信；4:朋友圈；5:微信图片；6:朋友圈图片
    /**
     * Listener passed to the Tencent SDK for the latest QQ or Qzone share; onShareActivityResult
     * forwards results to it only when it is set.
     */
    private ShareListener listener;
    /**
     * Opaque value handed back unchanged to the bridge with every result.
     */
    private String callbackData;
    /**
     * Time at which a WeChat intent share was launched; 0 means no share is waiting for
     * checkShareResult.
     */
    private long lastShareTime;

    public ShareManager(BaseActivity activity, WebJsBridge resultCallback){
        this.activity=activity;
        this.resultCallback=resultCallback;
    }

    private void shareBitmap(int shareType,Bitmap bitmap){
        // When there is no icon, or it failed to load or decode, the app launcher icon is used so
        // the WeChat message still has a thumbnail.
        if(bitmap==null){
            bitmap= BitmapFactory.decodeResource(activity.getResources(), R.drawable.ic_launcher);
        }
        if(shareType==3){
            shareWebPageToFriend(bitmap);
        }else if(shareType==4){
            shareWebPageToTimeline(bitmap);
        }
    }

    /**
     * Only types 5 and 6 are handled here; a blank or missing path makes the receivers fall back
     * to text.
     */
    private void shareFile(int shareType,String filePath){
        if(shareType==5){
            shareImageToFriend(filePath);
        }else if(shareType==6){
            shareImageToTimeline(filePath);
        }
    }

    private void shareWebPageToFriend(Bitmap bitmap){
        wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        // When WeChat is missing, only a toast is shown and finishShare is not called, so no
        // result reaches the bridge.
        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(activity.getApplicationContext(),"请先安装微信",Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareData.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        msg.title=shareData.title;
        msg.description = shareData.desc;
        // The thumbnail is scaled to 150×150 and passed to bitmapToBytes with a limit of 30*1024
        // bytes before it is attached.
        Bitmap thumb=Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        msg.thumbData= DeviceUtils.bitmapToBytes(thumb,true,30*1024);
        LogUtil.error("tag","bmp size==="+(msg.thumbData.length/1024));
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        // The timestamp suffix gives each request its own transaction string.
        req.transaction = "webPage"+System.currentTimeMillis();
        req.message = msg;
        req.scene= SendMessageToWX.Req.WXSceneSession;
        wxApi.sendReq(req);
    }

    private void shareImageToFriend(String filePath){
        if(!DeviceUtils.isPackageInstalled(activity.getApplicationContext(),"com.tencent.mm")){
            // Reports result code 3 when the WeChat package is absent.
            finishShare(3);
            return;
        }
        Intent intent;
        File file;
        if(!TextUtils.isEmpty(filePath)){
            file=new File(filePath);
            if(file.exists()){
                intent=new Intent();
                ComponentName comp=new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
                intent.setComponent(comp);
                intent.setAction(Intent.ACTION_SEND);
                intent.setType("image/*");
                Uri imageUri;
                if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                    intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    imageUri=TJLibFileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
                }else{
                    imageUri=Uri.fromFile(file);
                }
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                activity.startActivity(intent);
                // Marks an intent share as pending; checkShareResult decides its result later.
                lastShareTime= System.currentTimeMillis();
                return;
            }
        }
        // An empty path or missing file falls through to a text-only share of desc; with no desc
        // there is nothing to send, so the share fails.
        if(TextUtils.isEmpty(shareData.desc)){
            finishShare(0);
            return;
        }
        intent=new Intent();
        ComponentName comp=new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareImgUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("text/plain");
        intent.putExtra(Intent.EXTRA_TEXT,shareData.desc);
        activity.startActivity(intent);
        lastShareTime=System.currentTimeMillis();
    }

    private String saveShareIconToCache(){
        // The file name comes from the md5 of the whole icon string, so the same icon reuses an
        // existing file instead of being decoded again.
        String fileName="share_pic_"+DeviceUtils.md5(shareData.icon);
        Bitmap.CompressFormat format;
        // The extension is chosen by looking for "png" anywhere in the string; for example
        // "data:image/png;base64,<payload>" gives a .png file saved as PNG, and anything else is
        // saved as JPEG.
        if(shareData.icon.contains("png")){
            fileName+=".png";
            format= Bitmap.CompressFormat.PNG;
        }else{
            fileName+=".jpg";
            format= Bitmap.CompressFormat.JPEG;
        }
        String dir;
        if(DeviceUtils.isSdCardMounted()){
            // Uses the same ".caches" folder as FileUtil.getCacheDir when an SD card is mounted,
            // and the activity's internal cache otherwise.
            dir=SettingStore.getInstance().getString(SettingStore.storagePathKey,"")+"/.caches";
        }else{
            dir=activity.getCacheDir().getAbsolutePath();
        }
        File dirFile=new File(dir);
        if(!dirFile.exists()||!dirFile.isDirectory()){
            dirFile.mkdirs();
        }
        String filePath=dir+"/"+fileName;
        File f=new File(filePath);
        if(!f.exists()){
            String base64=shareData.icon;
            String[] arr=base64.split(",");
            // Text with no comma has no payload part, so an empty path is returned and image
            // shares fall back to text.
            if(arr.length<2) return "";
            Bitmap bitmap=DeviceUtils.decodeBase64Bitmap(arr[1]);
            if(bitmap!=null&&!TextUtils.isEmpty(DeviceUtils.saveBitmap(filePath,bitmap,format))){

            }else{
                // If decoding or saving fails, the path is cleared so callers treat it as having
                // no image.
                filePath="";
            }
            if(bitmap!=null){
                // The bitmap is only needed for writing the file, so it is recycled once saving is
                // done.
                bitmap.recycle();
            }
        }
        return filePath;
    }

    private void shareWebPageToTimeline(Bitmap bitmap){
        wxApi = WXAPIFactory.createWXAPI(activity.getApplicationContext(), "YOUR_WECHAT_APP_ID", true);
        if(!wxApi.isWXAppInstalled()){
            Toast.makeText(activity.getApplicationContext(),"请先安装微信",Toast.LENGTH_SHORT).show();
            return;
        }
        WXWebpageObject webpage = new WXWebpageObject();
        webpage.webpageUrl = shareData.url;
        WXMediaMessage msg = new WXMediaMessage(webpage);
        // The title for the timeline message comes from desc, not from title.
        msg.title=shareData.desc;
        msg.description = shareData.desc;
        Bitmap thumb=Bitmap.createScaledBitmap(bitmap, 150, 150, true);
        msg.thumbData=DeviceUtils.bitmapToBytes(thumb,true,30*1024);
        SendMessageToWX.Req req = new SendMessageToWX.Req();
        req.transaction = "webPage"+System.currentTimeMillis();
        req.message = msg;
        req.scene= SendMessageToWX.Req.WXSceneTimeline;
        wxApi.sendReq(req);
    }

    private void shareImageToTimeline(String filePath){
        if(!DeviceUtils.isPackageInstalled(activity.getApplicationContext(),"com.tencent.mm")){
            finishShare(3);
            return;
        }
        // With neither a path nor a description there is nothing to post, so the share fails at
        // once.
        if(TextUtils.isEmpty(filePath)&&TextUtils.isEmpty(shareData.desc)){
            finishShare(0);
            return;
        }
        // An empty path gives a File that does not exist, so that case takes the text-only branch.
        File file=new File(filePath);
        Intent intent=new Intent();
        Uri imageUri=null;
        int option;   //1:分享文字, 2:分享图片，3：都分享
        if(!file.exists()){
            if(TextUtils.isEmpty(shareData.desc)){
                finishShare(0);
                return;
            }
            option=1;
        }else{
            option=TextUtils.isEmpty(shareData.desc)?2:3;
            if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.N){
                intent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                imageUri=TJLibFileProvider.getUriForFile(activity.getApplicationContext(), activity.getPackageName() + ".fileprovider", file);
            }else{
                imageUri=Uri.fromFile(file);
            }
        }
        ComponentName comp=new ComponentName("com.tencent.mm","com.tencent.mm.ui.tools.ShareToTimeLineUI");
        intent.setComponent(comp);
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("image/*");
        switch (option){
            case 1:
                intent.putExtra("Kdescription",shareData.desc);
                break;
            case 2:
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
            case 3:
                intent.putExtra("Kdescription",shareData.desc);
                intent.putExtra(Intent.EXTRA_STREAM, imageUri);
                break;
        }
        activity.startActivity(intent);
        lastShareTime=System.currentTimeMillis();
    }

    private String getShareIconPath(){
        if(!TextUtils.isEmpty(shareData.icon)){
            // A non-http icon is treated as inline Base64 and written to a cache file; the path,
            // or "" on failure, replaces shareData.icon for QQ and Qzone.
            if(!shareData.icon.startsWith("http")){  //加载本地缓存
                return saveShareIconToCache();
            }else{  //加载远程图片
                return shareData.icon;
            }
        }
        return "";
    }

    private void shareWithRemoteIcon(final int shareType){
        String filePath="";
        if(!TextUtils.isEmpty(shareData.icon)){
            if(!shareData.icon.startsWith("http")){  //加载本地缓存
                 filePath=saveShareIconToCache();
            }else{  //加载远程图片
                // The download is asynchronous; the callback shares the cached copy of the icon,
                // and a failure shares with an empty path, which leads to a text-only share.
                ImageManager.getInstance().loadImage(new ImageRequest(shareData.icon, 0, 0, 0, 0), new DownloadCallback() {
                    @Override
                    public void onProgress(ImageRequest request,int contentSize) {
                    }

                    @Override
                    public void onLoaded(ImageRequest request,Bitmap bitmap) {
                        shareFile(shareType,ImageManager.getInstance().getCachePath(shareData.icon));
                    }

                    @Override
                    public void onFailed(ImageRequest request, int errCode) {
                        shareFile(shareType,"");
                    }
                });
                // Returns here so the share is not also started synchronously with an empty path.
                return;
            }
        }
        shareFile(shareType,filePath);
    }

    /**
     * Maps Tencent SDK callbacks to results: cancel gives 2, error gives 0, and completion gives 1
     * only when the JSON response has ret 0.
     */
    private class ShareListener implements IUiListener {
        public int shareType;   //1:QQ；2：QQ空间
        private ShareListener(int shareType) {
            this.shareType = shareType;
        }

        @Override
        public void onCancel() {
            finishShare(2);
        }

        @Override
        public void onComplete(Object result) {
            if (result == null) {
                // A null completion result returns without calling finishShare, so no result is
                // reported.
                return;
            }
            LogUtil.error("tag","share result=="+result.toString());
            JSONObject response = (JSONObject) result;
            if(response.optInt("ret") == 0){
                finishShare(1);
            }else{
                finishShare(0);
            }
        }

        @Override
        public void onError(UiError error) {
            finishShare(0);
        }
    }

    private void shareToQQ(){
        // Replaces any earlier listener, so SDK results are routed to the latest share.
        listener=new ShareListener(1);
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    activity.getApplicationContext());
        }
        final Bundle bundle = new Bundle();
        // shareData.icon has already been replaced with a local cache path or an http URL by
        // getShareIconPath.
        bundle.putInt("req_type", 1);
        bundle.putString("title", shareData.title);
        bundle.putString("summary", shareData.desc);
        bundle.putString("targetUrl", shareData.url);
        if(!TextUtils.isEmpty(shareData.icon)){
            bundle.putString("imageUrl",shareData.icon);
        }
        bundle.putString("appName", activity.getString(R.string.app_name));
        tencent.shareToQQ(activity, bundle, listener);
    }

    //用于分享微信
    private void loadIconAndShare(final int shareType){
        // Used for WeChat webpage shares (types 3 and 4); every failure branch still shares, using
        // the launcher icon.
        if(TextUtils.isEmpty(shareData.icon)){
            shareBitmap(shareType,null);
        }else{
            if(!shareData.icon.startsWith("http")){  //加载本地缓存
                String base64=shareData.icon;
                String[] arr=base64.split(",");
                if(arr.length<2){
                    shareBitmap(shareType,null);
                    return;
                }
                // An inline icon is decoded synchronously; a remote one goes through ImageManager,
                // and the share happens in its callback.
                shareBitmap(shareType,DeviceUtils.decodeBase64Bitmap(arr[1]));
            }else{  //加载远程图片
                ImageManager.getInstance().loadImage(new ImageRequest(shareData.icon, 0, 0, 0, 0), new DownloadCallback() {
                    @Override
                    public void onProgress(ImageRequest request,int contentSize) {
                    }

                    @Override
                    public void onLoaded(ImageRequest request,Bitmap bitmap) {
                        shareBitmap(shareType,bitmap);
                    }

                    @Override
                    public void onFailed(ImageRequest request, int errCode) {
                        shareBitmap(shareType,null);
                    }
                });
            }
        }
    }

    private void shareToQzone(){
        listener=new ShareListener(2);
        if (tencent == null) {
            tencent = Tencent.createInstance("YOUR_QQ_APP_ID",
                    activity.getApplicationContext());
        }
        final Bundle params = new Bundle();
        params.putString("title", shareData.title);   //分享标题
        params.putString("summary", shareData.desc);   //分享描述内容
        params.putString("targetUrl", shareData.url);
        if(!TextUtils.isEmpty(shareData.icon)){
            ArrayList<String> list=new ArrayList<>();
            list.add(shareData.icon);
            // Qzone receives the icon as a one-element list rather than a single string.
            params.putStringArrayList("imageUrl",list);
        }
        tencent.shareToQzone(activity, params, listener);
    }

    public void checkShareResult(){
        // Runs only while an intent share is pending. Being away more than 3000 ms counts as
        // success and less as failure: for example, 5 s gives 1 and 1.2 s gives 0. lastShareTime
        // is then reset to 0 so the result is reported once.
        if(lastShareTime>0){
            int result;
            if((System.currentTimeMillis()-lastShareTime)>3000){
                result=1;
            }else{
                result=0;
            }
            finishShare(result);
            lastShareTime=0;
        }
    }

    //0:失败；1:成功；2:取消
    public void reportShareResult(int result){
        Map<String,Object> dataMap=new HashMap<>();
        JSONObject statData=new JSONObject();
        try{
            // shareType and callbackData come from the latest share() call, which stores them
            // before it parses anything.
            statData.put("shareId",(shareData==null?"":shareData.id)+"");
            statData.put("userToken", AppConfig.userToken);
            statData.put("deviceToken",AppConfig.deviceToken);
            statData.put("type",shareType+"");
            // Every value is sent as a string; if a put fails, the fields added so far are still
            // sent.
            statData.put("result",result+"");
        }catch (JSONException e){
            e.printStackTrace();
        }
        dataMap.put("action", "ShareResults");
        dataMap.put("statData",statData);
        // The parameters are signed with RequestSigner.sign before posting; the response is
        // ignored, and a failure falls back to the activity's default ApiCallback handling.
        Map<String,Object> data= RequestSigner.sign(dataMap, "YOUR_SIGN_KEY");
        HttpClient.getInstance().post("POST", activity, "https://api.sharestats.example/app/statistics", data, activity.new ApiCallback(){
            @Override
            public void onSuccess(Object json) {
            }

            @Override
            public void onFailure(int code, String errMsg, RequestSigner request) {
                super.onFailure(code, errMsg, request);
            }
        });
    }

    public void onShareActivityResult(int requestCode, int resultCode, Intent data){
        LogUtil.error("tag","share onActivityResult requestCode="+requestCode+",resultCode="+resultCode);
        //QQ分享的请求码
        if((requestCode == 10103 || requestCode == 10104) && listener != null){
            // Forwards the result to the Tencent SDK so that the stored listener receives it.
            Tencent.onActivityResultData(requestCode, resultCode, data, listener);
        }
    }

    public void share(int shareType,String shareData,String callbackData){
        LogUtil.error("tag","share data:"+shareData);
        // These are stored before parsing so that even a parse failure is reported with the right
        // type and callback data, and with no id.
        this.shareType=shareType;
        this.callbackData=callbackData;
        this.shareData=null;
        lastShareTime=0;
        JSONObject json=null;
        try{
            json=new JSONObject(shareData);
        }catch (JSONException e){
            e.printStackTrace();
        }
        // JSON that cannot be parsed is reported as a failure with no share id.
        if(json==null){
            finishShare(0);
            return;
        }
        tagShareData tsd= GsonUtil.fromJson(json,tagShareData.class);
        // A request needs at least a description or an icon; without both it is reported as a
        // failure.
        if(tsd==null||(TextUtils.isEmpty(tsd.desc)&&TextUtils.isEmpty(tsd.icon))){
            finishShare(0);
            return;
        }
        this.shareData=tsd;
        switch(shareType){
            case 1:
            case 2:
                // For QQ and Qzone, the icon is first replaced with a local cache path or URL,
                // because both SDK calls read it from shareData.icon.
                this.shareData.icon=getShareIconPath();
                if(shareType==1){
                    shareToQQ();
                }else{
                    shareToQzone();
                }
                break;
            case 3:
            case 4:
                loadIconAndShare(shareType);
                break;
            case 5:
            case 6:
                shareWithRemoteIcon(shareType);
                // Any other shareType matches no case, so nothing is shared and no result is
                // reported.
                break;
        }
    }

    /**
     * @param shareResult 0:失败；1:成功；2取消
     */
    public void finishShare(int shareResult){
        // The statistics report is sent before the page callback; both receive the same result
        // code.
        reportShareResult(shareResult);
        if(resultCallback!=null){
            resultCallback.shareSuccessBack(callbackData,shareResult);
        }
    }
}
