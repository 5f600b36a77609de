package jp.co.solsalix.opengate.ui.contentshook;

import com.norsatix.exgate.lib.api.dto.MenuDto;
import com.norsatix.exgate.lib.api.utils.StringUtils;
import com.norsatix.log.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * コンテンツHook実行クラス.
 * <p>
 * シングルトン実装.
 */
public class ContentsHookRunner {
    /** インスタンス. **/
    private static ContentsHookRunner instance = null;

    /**
     * コンストラクタ.
     */
    private ContentsHookRunner() {}

    /**
     * シングルトンインスタンスを取得する.
     *
     * @return インスタンス
     */
    public static ContentsHookRunner getInstance() {
        // The instance is created lazily on the first call.
        if(instance == null) {
            instance = new ContentsHookRunner();
        }
        return instance;
    }

    /**
     * 指定されたhookを実行する.
     *
     * @param hookType hook種別
     * @param url URL
     * @param menuDto メニュー
     */
    @SuppressWarnings("PMD.GuardLogStatement")
    public void run(String hookType, String url, MenuDto menuDto) {
        // menuDto must not be null. A missing or empty definition for this hook type means nothing
        // runs.
        String hookDefinition = menuDto.contentsHooks.get(hookType);
        if(StringUtils.isEmpty(hookDefinition)) {
            return;
        }

        Log.i("EXGATE_LIB", "Contents hook(" + hookType + ") is defined. run it.(definition: " + hookDefinition + ")");
        // A new hook instance is built and initialized on every run. None are cached.
        ContentsHook hook = createContentsHook(hookDefinition);
        hook.run(url, menuDto);
    }

    /**
     * ContentsHookインスタンスを作成する.
     *
     * @param hookDefinition Hook定義
     * @return ContentsHookインスタンス
     */
    private ContentsHook createContentsHook(String hookDefinition) {
        String className;
        String[] args;

        // 括弧の有無でクラス名と引数に分解.
        Matcher matcher = Pattern.compile("(.+)\\((.*)\\)").matcher(hookDefinition);
        // For example, "pkg.Hook(a,b)" gives the class "pkg.Hook" and the args "a,b". Without
        // parentheses the whole string is taken as the class name; then, or with empty ones such
        // as "pkg.Hook()", init receives null.
        if(!matcher.matches()) {
            className = hookDefinition;
            args = null;
        } else {
            className = matcher.group(1);
            args = matcher.group(2).isEmpty() ? null : csvToStringArray(matcher.group(2));
        }

        // クラスインスタンス生成.
        Class<?> hookClass;
        try {
            // The name must be fully qualified. A lookup failure is rethrown as a
            // RuntimeException.
            hookClass = Class.forName(className);
        } catch(ClassNotFoundException e) {
            throw new RuntimeException(e);
        }

        ContentsHook hook;
        try {
            // The class needs an accessible no-argument constructor and must implement
            // ContentsHook.
            hook = (ContentsHook) hookClass.newInstance();
        } catch(IllegalAccessException e) {
            throw new RuntimeException(e);
        } catch(InstantiationException e) {
            throw new RuntimeException(e);
        }

        // ContentsHookに引数を渡す.
        hook.init(args);

        return hook;
    }

    /**
     * 文字列をCSVとみなして要素を配列で取得する.
     *
     * @param csv CSV文字列
     * @return 要素
     */
    private String[] csvToStringArray(String csv) {
        List<String> vals = new ArrayList<>();
        // Every field must end in a comma, so one is appended for the last field. For example,
        // a,,"x""y" yields a, an empty string and x"y.
        csv += ",";
        Matcher matcher = Pattern.compile("(\"[^\"]*(?:\"\"[^\"]*)*\"|[^,]*),").matcher(csv);
        while(matcher.find()) {
            String item = matcher.group(1);
            // Surrounding quotes are removed and doubled quotes become one. Spaces are kept.
            vals.add(item.replaceAll("^\"(.*)\"$", "$1").replaceAll("\"\"", "\""));
        }
        return vals.toArray(new String[0]);
    }
}
