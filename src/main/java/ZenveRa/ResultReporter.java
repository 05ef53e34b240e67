/*
 * Turns the ASR activity's outcome into a JSON string and hands it to the callback held in
 * AsrCallbackHolder. A cancel produces status "cancel", and a success produces status "success"
 * plus a "result" field. The activity is closed afterwards.
 */
package ZenveRa;

import com.alibaba.fastjson.JSONObject;
import com.xt.asr.sdk.ui.ASRActivity;

import app.activityresult.ListenerMarker;
import app.asr.AsrCallbackHolder;

public final class ResultReporter implements ListenerMarker {

    public final ASRActivity activity;

    public ResultReporter(ASRActivity activity) {
        this.activity = activity;
    }

    /**
     * A true flag reports a cancel and ignores text; false reports success with text as the result.
     */
    public final void onResult(boolean cancel, String text) {
        JSONObject jsonObject = new JSONObject();
        if (cancel) {
            jsonObject.put("status", "cancel");
            AsrCallbackHolder.callback.callback(jsonObject.toJSONString());
        } else {
            jsonObject.put("status", "success");
            jsonObject.put("result", text);
            AsrCallbackHolder.callback.callback(jsonObject.toJSONString());
        }
        // Finishing goes through runOnUiThread whatever thread called onResult, and it happens in
        // both branches after the callback returns.
        activity.runOnUiThread(new FinishActivityTask(activity));
    }
}
