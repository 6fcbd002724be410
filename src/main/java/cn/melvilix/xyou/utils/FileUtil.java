/*
 * Resolves and creates the app's download and cache directories under a storage root saved in
 * SettingStore, deletes old internal cache files, and converts strings to and from a bit-reversed,
 * salt-interleaved Base64 form. initStorage must run first, because it records the screen size and
 * writes the storage root that getDownloadDir and getCacheDir read; with no SD card mounted, that
 * root is the empty string. decodeScrambled undoes encodeScrambled's steps in reverse order, and
 * both use the same md5 of a fixed salt.
 */
package cn.melvilix.xyou.utils;

import android.os.Environment;
import android.util.Base64;

import cn.melvilix.xyou.config.AppConfig;
import cn.melvilix.xyou.base.BaseActivity;

import java.io.File;
import java.io.UnsupportedEncodingException;

public class FileUtil {

    public static String getDownloadDir(){
        // With an empty storage root, for example when initStorage found no SD card, this path
        // resolves to "/download".
        String dir= SettingStore.getInstance().getString(SettingStore.storagePathKey,"")+"/download";
        File f=new File(dir);
        if(f.exists()){
            if(f.isDirectory()){
                return dir;
            }else{
                // A plain file with the directory's name is deleted so that mkdirs can create the
                // directory in its place.
                f.delete();
            }
        }
        // The result of mkdirs is not checked, so the path is returned even if the directory could
        // not be created.
        f.mkdirs();
        return dir;
    }

    /**
     * The input must Base64-decode to comma-separated decimal integers; an empty or non-numeric
     * field makes Integer.valueOf throw NumberFormatException.
     */
    public static String decodeScrambled(String para){
        String code=DeviceUtils.md5("YOUR_SCRAMBLE_SALT");
        String original="";
        String encode="";
        try {
            encode=new String(Base64.decode(para.getBytes("UTF-8"),Base64.DEFAULT),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for(int i=0;i<encode.split(",").length;i++) {
            int j=Integer.valueOf(encode.split(",")[i]);
            // Reverses the low 8 bits: 130 (0b10000010) becomes 65 (0b01000001), which is the
            // inverse of the step in encodeScrambled.
            int c=(((j&1)>>0)<<7)|(((j&2)>>1)<<6)|(((j&4)>>2)<<5)|(((j&8)>>3)<<4)
                    |(((j&16)>>4)<<3)|(((j&32)>>5)<<2)|(((j&64)>>6)<<1)| (((j&128)>>7)<<0);
            // The encoder puts salt characters at odd positions 1, 3, …, 63, and position i holds
            // code[i/2]; a value equal to that salt character is dropped, and every other value is
            // kept as data.
            if(i<64&&((i+1)%2==0)){
                if(c!=code.charAt(i/2))
                    original=original+(char) c;
            }else{
                original=original+(char)c;
            }
        }
        String result=original;
        try {
            // The recovered text is the Base64 from encodeScrambled; if decoding fails, the
            // intermediate text is returned instead.
            result= new String(Base64.decode(original.getBytes(),Base64.DEFAULT),"utf-8");
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        return result;
    }

    public static void initStorage(BaseActivity activity){
        // The screen size goes into AppConfig here, before the storage root is chosen.
        int[] screenSize=DeviceUtils.getScreenSize(activity);
        AppConfig.screenWidth=screenSize[0];
        AppConfig.screenHeight=screenSize[1];
        if(DeviceUtils.isSdCardMounted()){
            String path=Environment.getExternalStorageDirectory().getPath()+"/xyou";
            File f=new File(path);
            if(!f.exists()||!f.isDirectory()){
                f.mkdirs();
            }
            // getDownloadDir and getCacheDir build their paths from this stored root, so they
            // depend on this call having run.
            SettingStore.getInstance().putString(SettingStore.storagePathKey,path);
        }else{
            SettingStore.getInstance().putString(SettingStore.storagePathKey,"");
        }
    }

    //缓存目录
    public static String getCacheDir(){
        // Same create-or-replace logic as getDownloadDir, under the hidden ".caches" folder.
        String dir= SettingStore.getInstance().getString(SettingStore.storagePathKey,"")+"/.caches";
        File f=new File(dir);
        if(f.exists()){
            if(f.isDirectory()){
                return dir;
            }else{
                f.delete();
            }
        }
        f.mkdirs();
        return dir;
    }

    /**
     * Encodes the UTF-8 bytes as Base64, bit-reverses each character into a decimal field, and
     * inserts one salt field after each of the first 32 characters. The result is Base64-encoded
     * again.
     */
    public static String encodeScrambled(String para) {
        String code=DeviceUtils.md5("YOUR_SCRAMBLE_SALT");
        String result="";
        String s="";
        try {
            s = Base64.encodeToString(para.getBytes("UTF-8"), Base64.DEFAULT).trim();
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        for(int i=0;i<s.length();i++){
            char c=s.charAt(i);
            // Each Base64 character is ASCII, so reversing 8 bits keeps it within 0–255; for
            // example 'A' (65) becomes 130.
            c=(char) (((c&1)>>0)<<7|((c&2)>>1)<<6|((c&4)>>2)<<5|((c&8)>>3)<<4|
                    ((c&16)>>4)<<3|((c&32)>>5)<<2|((c&64)>>6)<<1| ((c&128)>>7)<<0);
            result=result+(int)c+",";
            // Only the first 32 data characters get a salt field, so the salt string must have at
            // least 32 characters when the Base64 text is that long.
            if(i<32){
                char cd=code.charAt(i);
                cd=(char) (((cd&1)>>0)<<7|((cd&2)>>1)<<6|((cd&4)>>2)<<5|((cd&8)>>3)<<4|
                        ((cd&16)>>4)<<3|((cd&32)>>5)<<2|((cd&64)>>6)<<1| ((cd&128)>>7)<<0);
                result=result+(int)cd+",";
            }
        }
        // This outer Base64 wraps the comma list, which is why decodeScrambled decodes once before
        // splitting.
        return Base64.encodeToString(result.getBytes(),Base64.DEFAULT);
    }

    //清理缓存目录中超过5天的文件
    public static void clearOldCache(){
        // Pruning only runs when no SD card is mounted, and then only in the app's internal cache
        // directory; subdirectories are not touched.
        if(!DeviceUtils.isSdCardMounted()){
            File cacheDir=DeviceUtils.getAppContext().getCacheDir();
            if(cacheDir.exists()){
                File[] children=cacheDir.listFiles();
                int len=children!=null?children.length:0;
                if(len>0){
                    File child;
                    long lastModify;
                    for(int i=len-1;i>-1;--i){
                        child=children[i];
                        if(child.isFile()){
                            lastModify=child.lastModified();
                            // Age is measured in seconds; 432000 = 5 × 86400, so a file modified 6
                            // days ago is deleted and one modified 4 days ago is kept.
                            if(((System.currentTimeMillis()-lastModify)/1000)>432000L){
                                child.delete();
                            }
                        }
                    }
                }
            }
        }
    }
}
