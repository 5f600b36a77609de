package jp.co.solsalix.opengate.ui.contentshook;

import com.norsatix.exgate.lib.api.dto.MenuDto;

/**
 * コンテンツHookインタフェース.
 */
public interface ContentsHook {
    /** ページ開始時のhook種別. **/
    String ON_PAGE_STARTED = "onPageStarted";
    /** ページ読込完了時のhook種別. **/
    String ON_PAGE_FINISHED = "onPageFinished";

    /**
     * hook定義の引数をセットする.
     *
     * @param args 引数
     */
    void init(String[] args);

    /**
     * hookを実行する.
     *
     * @param url URL
     * @param menuDto メニュー
     */
    void run(String url, MenuDto menuDto);
}
