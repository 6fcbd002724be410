/*
 * Chooses and shows a cached welcome image from a saved configuration, rotating through each
 * active entry's pictures from one launch to the next, and tells callers how long to keep it on
 * screen. saveWelcomeConfig stores the list as JSON under "WelcomeCofig" in SettingStore and
 * prefetches pictures that are not cached. showWelcomeImage reads it back, picks the first entry
 * whose time window contains now and has a cached picture, shows the next one, and saves the index
 * and stay time. getRemainingDisplayTime measures from the lastShowTime that showWelcomeImage
 * sets, so the two share static state.
 */
package cn.melvilix.xyou.utils;

import android.graphics.Bitmap;
import android.text.TextUtils;
import android.widget.ImageView;

import cn.melvilix.xyou.image.ImageManager;
import cn.melvilix.xyou.image.ImageRequest;
import cn.melvilix.xyou.model.tagLoginInfor;
import cn.melvilix.xyou.model.tagWelcomeData;

import com.google.gson.Gson;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class WelcomeUtil {

    /**
     * Time at which showWelcomeImage was last called; 0 before any call.
     */
    private static long lastShowTime=0;
    /**
     * Display time in milliseconds; 1000 by default and replaced by the stay value of the picture
     * shown.
     */
    private static long displayDuration=1000;

    public static long getRemainingDisplayTime(){
        long now=System.currentTimeMillis();
        // For example, with a duration of 3000 and a show 1200 ms ago, this returns 1800; once the
        // duration has passed, or before any show, it returns 0.
        if((now-lastShowTime)>displayDuration){
            return 0;
        }else{
            return (displayDuration-(now-lastShowTime));
        }
    }

    public static void showWelcomeImage(ImageView imageView){
        // Set before any checks, so the remaining time counts even when no picture is shown.
        lastShowTime=System.currentTimeMillis();
        String config=SettingStore.getInstance().getString("WelcomeCofig","");
        try{
        if(!TextUtils.isEmpty(config)){
            JSONObject configJson=new JSONObject(config);
            tagWelcomeData welcomeData=GsonUtil.fromJson(configJson,tagWelcomeData.class);
            if(welcomeData!=null){
                List<tagLoginInfor.WelcomeConfig> welcomeCfgList=welcomeData.welcomeCfgList;
                int configCount=welcomeCfgList!=null?welcomeCfgList.size():0;
                Bitmap bitmap;
                boolean foundIndex;
                int picIndex;
                for(int i=0;i<configCount;i++){
                    tagLoginInfor.WelcomeConfig item=welcomeCfgList.get(i);
                    // begintime and endtime are compared against the current time in seconds.
                    long now=System.currentTimeMillis()/1000;
                    if(now>=item.begintime&&now<=item.endtime) {
                        foundIndex=false;
                        // The saved value is the index of the picture to try next for this entry's
                        // id.
                        picIndex=SettingStore.getInstance().getInt("welcome_"+item.id+"_index",0);
                        int picLen = item.picArray.length;
                        // Only an index greater than the length is reset; an index equal to the
                        // length skips the first loop, and the second loop then scans the whole
                        // array, so the rotation wraps.
                        if(picIndex>picLen){
                            picIndex=0;
                        }
                        // Scans from the saved index to the end and shows the first picture that
                        // is already cached; pictures are never downloaded here.
                        for(int j=picIndex;j<picLen;j++){
                            bitmap=ImageManager.getInstance().getCachedBitmap(item.picArray[j]);
                            if(bitmap!=null&&imageView!=null){
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    // stay is in seconds; for example, 3 gives 3000 ms for
                                    // getRemainingDisplayTime.
                                    displayDuration = item.stay*1000;
                                    // Saves j+1 so the next launch starts after this picture. For
                                    // example, with 3 pictures, showing index 2 saves 3, and the
                                    // next launch scans indexes 0 to 2.
                                    SettingStore.getInstance().putInt("welcome_"+item.id+"_index",(j+1));
                                    foundIndex=true;
                                    break;
                            }
                        }
                        if(foundIndex){
                            break;
                        }
                        // Wraps around to check the pictures before the saved index when none from
                        // there to the end was cached.
                        for(int j=0;j<picIndex;j++){
                            bitmap=ImageManager.getInstance().getCachedBitmap(item.picArray[j]);
                            if(bitmap!=null&&imageView!=null){
                                    imageView.setImageBitmap(bitmap);
                                    imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                                    displayDuration = item.stay*1000;
                                    SettingStore.getInstance().putInt("welcome_"+item.id+"_index",(j+1));
                                    foundIndex=true;
                                    break;
                            }
                        }
                        // Stops at the first entry that displayed something; later active entries
                        // are tried only when an entry has no cached pictures.
                        if(foundIndex){
                            break;
                        }
                    }
                }
            }
        }
        }catch (JSONException e){
            // Only malformed saved JSON reaches here, and then nothing is shown.
            e.printStackTrace();
        }
    }

    public static void saveWelcomeConfig(List<tagLoginInfor.WelcomeConfig> welcomeCfgList){
            tagWelcomeData welcomeData=new tagWelcomeData();
            welcomeData.welcomeCfgList=welcomeCfgList;
            Gson gson = new Gson();
            // The configuration is serialized even when the list is empty; it is only stored if
            // the list has items.
            String config=gson.toJson(welcomeData);
            LogUtil.error("WelcomeUtil","save welcomeConfig:"+config);
            if(welcomeCfgList!=null&&welcomeCfgList.size()>0){
                SettingStore.getInstance().putString ("WelcomeCofig",config);
                for(tagLoginInfor.WelcomeConfig item:welcomeCfgList){
                    if(item.picArray!=null&&item.picArray.length>0){
                        for(String url:item.picArray){
                            // Only pictures missing from the cache are requested, so
                            // showWelcomeImage can find them on later launches; no callback is
                            // attached.
                            if(!ImageManager.getInstance().isCached(url)){
                                ImageManager.getInstance().loadImage(new ImageRequest(url, 0, 0, 0, 1), null);
                            }
                        }
                    }
                }
            }else{
                // A null or empty list clears the saved configuration, and showWelcomeImage then
                // shows nothing.
                SettingStore.getInstance().putString("WelcomeCofig","");
            }
    }
}
