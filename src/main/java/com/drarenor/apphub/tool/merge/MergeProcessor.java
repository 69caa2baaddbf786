package com.drarenor.apphub.tool.merge;

import com.drarenor.apphub.tool.context.AppMergeContext;

/**
 * 應用程式合併處理器介面。
 * <p>
 * 定義應用程式合併流程中的處理器行為。
 * 每個處理器負責合併流程中的特定階段，例如複製檔案、合併設定、處理依賴等。
 * </p>
 *
 * <p>實作此介面時，需要提供處理器的顯示名稱和執行邏輯。
 * 執行結果封裝在 {@link MergeResult} 中回傳。</p>
 *
 * @param <T> 處理結果的資料類型
 * @see MergeResult
 */
public interface MergeProcessor<T> {
    /**
     * 取得處理器的顯示名稱。
     * <p>
     * 此名稱用於日誌輸出和錯誤訊息中，應具有描述性且易於識別。
     * </p>
     *
     * @return 處理器的顯示名稱
     */
    String getDisplayName();

    /**
     * 執行合併處理邏輯。
     * <p>
     * 此方法為處理器的核心執行方法，會在合併流程的對應階段被呼叫。
     * 實作應該包含實際的檔案操作、資料轉換或驗證邏輯。
     * </p>
     *
     * @param context 應用程式合併上下文，包含合併所需的資訊和設定
     * @return 處理結果，可使用 {@link MergeResult#ok(Object)} 或 {@link MergeResult#fail(String)} 建立
     * @throws Exception 處理過程中發生的任何例外
     * @see AppMergeContext
     */
    MergeResult<T> execute(AppMergeContext context) throws Exception;
}
