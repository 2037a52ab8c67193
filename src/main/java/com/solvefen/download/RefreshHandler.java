package com.solvefen.download;

import android.os.Handler;
import android.os.Message;

/**
 * The postRefreshRequst will send one message beyond the delay time if there
 * is no requst before, or mark the next requst; a marked requst is sent again
 * with a longer delay when the pending message is handled.
 * 
 */
public class RefreshHandler extends Handler {
    private IRefreshListener listener;
    private static final int REFRESH_MSG = 0;
    private boolean haveNext = false;

    public void postRefreshRequst() {
        // While a refresh is pending, further requests only set a flag, so any burst of calls
        // yields at most two refreshes.
        if (hasMessages(REFRESH_MSG)) {
            haveNext = true;
        } else {
            sendEmptyMessageDelayed(REFRESH_MSG, 100);
        }
    }

    public void setOnResfreshListener(IRefreshListener listener) {
        this.listener = listener;
    }

    @Override
    public void handleMessage(Message msg) {
        super.handleMessage(msg);
        if (msg.what == REFRESH_MSG) {
            // A marked request is re-queued at 1200 ms before notifying, which throttles repeated
            // bursts to about one refresh per 1.2 s.
            if (haveNext) {
                haveNext = false;
                sendEmptyMessageDelayed(REFRESH_MSG, 1200);
            }
            if (listener != null) {
                listener.onRefresh();
            }
        }
    }

    public interface IRefreshListener {
        public void onRefresh();
    }
}
