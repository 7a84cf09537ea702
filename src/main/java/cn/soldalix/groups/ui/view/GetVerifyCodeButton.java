/*
 * A button that requests a verification code for a mobile number and, when the server accepts,
 * disables itself and counts down 60 seconds before it can be used again. requestVerifyCode tags
 * each request with an increasing sequence number. Responses arrive in onResponse and go through a
 * Handler to the thread that created the button; handleMessage acts only on a success whose query
 * carries the latest number. stopCounting halts the timer and makes every later response be
 * ignored.
 */
package cn.soldalix.groups.ui.view;

import android.content.Context;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.Message;
import android.util.AttributeSet;
import android.widget.Button;
import android.widget.Toast;

import cn.soldalix.groups.logic.UserManager;
import cn.soldalix.groups.logic.transport.data.BaseResponse;
import cn.soldalix.groups.logic.transport.net.base.ResponseCallback;
import cn.soldalix.groups.logic.transport.net.base.ResponseHeader;
import cn.soldalix.groups.logic.transport.net.base.TransportResponse;
import cn.soldalix.groups.util.ViewUtil;
import cn.jalrovo.gz.yuyan.R;

/**
 * 获取验证码按钮;
 * <p/>
 * 依赖 {@link UserManager}, 必须监听回掉结果 {@link #onResponse(TransportResponse)}.
 */
public class GetVerifyCodeButton extends Button implements Handler.Callback, TransportResponse.ResponseListener {

    /**
     * Built in a field initializer, so it uses the Looper of the thread creating the view.
     */
    private Handler handler = new Handler(this);
    private boolean stopped;
    private int requestSeq;
    private UserManager userManager;
    private VerifyCodeTimer timer;

    /**
     * Any running countdown is cancelled first, so two timers never write the label at once.
     */
    private synchronized void restartTimer() {
        if (timer != null) {
            timer.cancel();
        }

        VerifyCodeTimer theTimer = new VerifyCodeTimer();
        theTimer.start();
        timer = theTimer;
    }

    public final void stopCounting() {
        stopped = true;
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
    }

    @Override
    public final void onResponse(TransportResponse response) {
        if (stopped) {
            return;
        }

        // Passes the response to the handler's thread, since the view calls in handleMessage must
        // run there.
        handler.obtainMessage(0, response).sendToTarget();
    }

    public final synchronized void requestVerifyCode(String mobile) {
        if (userManager == null) {
            userManager = new UserManager(getContext().getApplicationContext());
        }
        // Each call gets a new number; only a response whose query type matches the current number
        // starts the countdown, so an earlier request that answers late is ignored.
        requestSeq++;
        userManager.requestSessionCheck(mobile, requestSeq,
                new ResponseCallback(this));
    }

    @Override
    public boolean handleMessage(Message msg) {
        if (stopped) {
            return false;
        }

        Object obj = msg.obj;
        TransportResponse response = (TransportResponse) obj;
        ResponseHeader header = response.getHeader();
        switch (header.getType()) {
            case 0:
                // 根据返回结果执行后续动作.
                BaseResponse baseResponse = (BaseResponse) response.getData();
                // A missing body maps to Integer.MIN_VALUE, which falls into default and shows an
                // error.
                int code = baseResponse != null ? baseResponse.getCode() : Integer.MIN_VALUE;
                switch (code) {
                    case 1:
                        UserManager.UserQuery query = (UserManager.UserQuery) header.getExtra();
                        if (query.getType() == requestSeq) {
                            // send code ok.
                            Toast.makeText(getContext(), R.string.register_input_mobile_get_verify_code_ok,
                                    Toast.LENGTH_SHORT).show();
                            setEnabled(false);
                            setText(getContext().getString(R.string.register_input_mobile_get_verify_code_remain, 60));
                            restartTimer();
                        }
                        break;

                    default:
                        ViewUtil.showErrorMessage(null, getContext(), response, 0);
                        break;
                }
                break;
        }
        return true;
    }

    public GetVerifyCodeButton(Context context) {
        super(context);
    }

    public GetVerifyCodeButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public GetVerifyCodeButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    // 倒计时按钮的计数器
    private final class VerifyCodeTimer extends CountDownTimer {

        public VerifyCodeTimer() {
            super(60 * 1000, 1000);
        }

        @Override
        public final void onTick(long millisUntilFinished) {
            // Whole seconds left, rounded down: 59500 ms shows 59.
            setText(getContext().getString(R.string.register_input_mobile_get_verify_code_remain,
                    millisUntilFinished / 1000));
        }

        @Override
        public final void onFinish() {
            setEnabled(true);
            setText(R.string.register_input_mobile_act_get_verify_code);
        }
    }
}
