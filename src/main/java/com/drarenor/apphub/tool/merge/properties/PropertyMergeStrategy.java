package com.drarenor.apphub.tool.merge.properties;

import com.drarenor.apphub.tool.merge.handler.PropertyGenerateContext;
import com.drarenor.apphub.tool.merge.handler.PropertyLineContext;

import java.util.Map;

/**
 * Each line of a source goes to digest, and each destination file then gets one generate call.
 */
public interface PropertyMergeStrategy {
    String getName();

    /**
     * 判斷是否支援此屬性鍵。
     *
     * @param key 屬性鍵
     * @return 若支援此鍵則回傳 true
     */
    @Deprecated
    boolean supports(String key);

    /**
     * Strategies whose decision depends on the destination file override this. The default checks
     * only the key.
     */
    default boolean supports(PropertyLineContext context) {
        return supports(context.getKey());
    }

    /**
     * 處理來自來源的屬性資料，搜集並加入合併。
     *
     * @param context 屬性行的情境資料
     */
    void digest(PropertyLineContext context);

    /**
     * 根據累積結果，產出最終合併後的屬性集合。
     *
     * @param context 屬性產生的情境資料
     * @return key 為屬性名稱 value 為合併後屬性值
     */
    Map<String, String> generate(PropertyGenerateContext context);
}
