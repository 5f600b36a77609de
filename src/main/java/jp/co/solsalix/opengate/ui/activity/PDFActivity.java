/*
 * Extends the library PDF viewer with the app's session handling. It reuses the stored OpenGateAPI
 * or creates a new one, and alerts when the cache is broken. A TimeoutManager stores the suspend
 * time on pause and checks for timeout on resume. Screen capture is blocked when the API does not
 * allow it, and timeout-check exceptions are shown as a toast through handler.
 */
package jp.co.solsalix.opengate.ui.activity;

import android.os.Bundle;
import android.os.Handler;
import android.view.WindowManager;

import androidx.core.view.WindowCompat;

import com.norsatix.exgate.R;
import com.norsatix.exgate.lib.api.timeout.TimeoutActivity;
import com.norsatix.log.Log;

import jp.co.solsalix.opengate.api.OpenGateAPI;
import jp.co.solsalix.opengate.ui.util.AlertDialogKt;
import jp.co.solsalix.opengate.ui.util.TimeoutManager;
import jp.co.solsalix.opengate.ui.util.ToastKt;
import jp.co.solsalix.opengate.ui.util.UIUtils;

public class PDFActivity extends com.norsatix.exgate.pdf.PDFActivity implements TimeoutActivity {

    private OpenGateAPI api;
    private TimeoutManager timeoutManager;
    /**
     * Built with no Looper argument, so it posts to the thread that constructs the activity.
     */
    private Handler handler = new Handler();

    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onCreate");
        super.onCreate(savedInstanceState);

        OptimizeEdgeToEdgeKt.optimizeEdgeToEdge(this);

        // The API stored under "og.api" is reused when present; otherwise a new one is created,
        // and a broken cache only raises an alert before continuing.
        api = (OpenGateAPI) UIUtils.getStoreObject(this, "og.api");
        if (api == null) {
            OpenGateAPI.CreationResult creationResult = OpenGateAPI.create(this);
            api = creationResult.openGateAPI;
            if (creationResult.cacheBroken) {
                AlertDialogKt.alert(this, getString(R.string.msgCacheError), null);
            }
        }

        // Created after api is resolved, because the manager needs it.
        timeoutManager = new TimeoutManager(this, api);

        // ソフトキーボードを常に非表示にします。
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);

        // スクリーンショットを防止。キャプチャが許可されていない場合はフラグを設定。
        if (!api.canCaptureScreen()) {
            getWindow().addFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }

        // ステータスバーの文字を暗色にします
        WindowCompat.getInsetsController(getWindow(), getWindow().getDecorView()).setAppearanceLightStatusBars(true);
    }

    @Override
    public void onTimeout() {
        timeoutManager.defaultOnTimeout();
    }

    @Override
    public void onExceptionWhenCheckTimeout(Exception e) {
        // The toast is shown through handler rather than on the calling thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                ToastKt.getToast(PDFActivity.this).showSystemError(e);
            }
        });
    }

    @Override
    protected void onPause() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onPause");
        super.onPause();

        // The suspend time is recorded after the superclass pause.
        timeoutManager.storeSuspendTime();
    }

    @Override
    protected void onResume() {
        Log.d("EXGATE_LIB", getClass().getSimpleName() + "/onResume");
        super.onResume();
        timeoutManager.checkTimeout();
        // The flag is reset only after the timeout check has run.
        TimeoutManager.isChangingActivity = false; //フラグを新しくする
    }

    @Override
    public boolean shouldCheckTimeout() {
        return true;
    }
}
