/*
 * Looks up resource ids by name and type in the app's own package, returning 0 when getIdentifier
 * finds nothing or the lookup throws.
 */
package app.gamesdk;

import android.content.Context;

/**
 * 资源id获取工具类
 */
public class ResourceUtils {

    public static int getPrefixedResId(Context mContext, String defType, String resName) {
        int resId = 0;
        try {
            // The name gets the product code and an underscore in front; for example, code ab with
            // name title looks up ab_title.
            resId = mContext.getResources().getIdentifier(SdkConfig.productCode + "_" + resName, defType, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;

    }

    public static int getResId(Context mContext, String defType, String resName) {
        int resId = 0;
        try {
            resId = mContext.getResources().getIdentifier(resName, defType, mContext.getPackageName());
        } catch (Exception e) {
            e.printStackTrace();
        }
        return resId;

    }
}
