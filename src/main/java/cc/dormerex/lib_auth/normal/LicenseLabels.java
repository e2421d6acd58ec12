/*
 * Looks up the display label for a capture type key. Unknown keys give null, which callers replace
 * with "该".
 */
package cc.dormerex.lib_auth.normal;

import android.util.Log;

import java.util.HashMap;
import java.util.Map;

public abstract class LicenseLabels {
    private static final Map labels = new HashMap() {
        {
            put("shop_business_license", "营业执照");
            // Both spellings of the business licence key map to the same label.
            put("shop_bussiness_license", "营业执照");
            put("account_permit_img", "开户许可证");
            put("legal_representative_card_front", "身份证人像面");
            put("legal_representative_card_backend", "身份证国徽面");
            put("bank_card_front", "银行卡正面");
            put("bank_card_backend", "银行卡反面");
        }
    };

    static String getLabel(String type){
        Log.i("abc", ">"+type+"::"+labels.get(type));
        return (String)labels.get(type);
    }
}
