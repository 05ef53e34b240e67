/*
 * A custom Android view that draws a white panel over its lower half, with a record button, a
 * close button and wrapped hint text, and turns touches on it into recording and result calls. The
 * public state field drives both drawing and touch handling: 1 shows the record icon, 2 shows the
 * pressed-record icon while recording runs, and 3 shows clear and select icons once recording
 * stops with non-empty text. onDraw computes every button position and stores it in fields, and
 * onTouchEvent hit-tests against those stored values, so buttons only respond after a draw.
 * Recording control and results go through the callback, cast to ResultReporter.
 */
package com.xt.asr.sdk.ui.view;

import ZenveRa.ResultReporter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Layout;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.text.TextUtils;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import com.xt.asr.sdk.R;
import com.xt.asr.sdk.api.ASRSdk;
import com.xt.asr.sdk.ui.ASRActivity;

import app.activityresult.ListenerMarker;

public class ASRView extends View {
    /**
     * Drawing and touch mode: 1 idle, 2 recording, 3 text ready to clear or select; this class
     * only ever assigns these three values.
     */
    public int state = 1;
    /**
     * Cast to ResultReporter at every use, so a ListenerMarker of any other type throws
     * ClassCastException on the first touch that reaches a recording or result call.
     */
    public ListenerMarker callback;
    public Bitmap recordIcon;
    public Bitmap startRecordIcon;
    public Paint backgroundPaint;
    public TextPaint textPaint;
    public Bitmap closeIcon;
    public Bitmap clearIcon;
    /**
     * Text drawn in the panel and passed to every onResult call; in state 1 onDraw resets it to
     * the start hint.
     */
    public String hintText = "";
    /**
     * Button origins start at -1 and are rewritten by onDraw; the touch handler reads whatever the
     * last draw stored.
     */
    public float recordX = -1;
    public float recordY = -1;
    public float closeX = -1;
    public float closeY = -1;
    /**
     * The DownX fields hold the x of an ACTION_DOWN that landed on that button, and -1 means no
     * press; ACTION_UP only acts when the marker is positive, so a press must start and end on the
     * same button.
     */
    public float closeDownX = -1;
    public float clearX = -1;
    public float clearY = -1;
    public float clearDownX = -1;
    public Bitmap selectIcon;
    public float selectX = -1;
    public float selectY = -1;
    public float selectDownX = -1;

    /**
     * Height from the last draw, -1 before it; the touch handler treats presses above half of it
     * as outside the panel.
     */
    public int viewHeight = -1;

    public ASRView(Context context) {
        super(context);

        initResources();
    }

    public ASRView(Context context, AttributeSet attrs) {
        super(context, attrs);

        initResources();
    }

    public ASRView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);

        initResources();
    }

    public StaticLayout textLayout;

    /**
     * Icons are scaled to fixed pixel sizes, 150 for record and 100 for the others, and
     * onTouchEvent hard-codes the same sizes for its hit boxes, so a size changed here must change
     * there too.
     */
    public final void initResources() {
        recordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bt_record_icon);
        recordIcon = Bitmap.createScaledBitmap(recordIcon, 150, 150, true);
        startRecordIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bt_record_start_icon);
        startRecordIcon = Bitmap.createScaledBitmap(startRecordIcon, 150, 150, true);
        closeIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bt_asr_xt_close);
        closeIcon = Bitmap.createScaledBitmap(closeIcon, 100, 100, true);
        clearIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bt_asr_xt_clear1);
        clearIcon = Bitmap.createScaledBitmap(clearIcon, 100, 100, true);
        selectIcon = BitmapFactory.decodeResource(getResources(), R.drawable.bt_asr_xt_select1);
        selectIcon = Bitmap.createScaledBitmap(selectIcon, 100, 100, true);

        backgroundPaint = new Paint();
        backgroundPaint.setColor(Color.WHITE);
        backgroundPaint.setStyle(Paint.Style.FILL);

        // A non-empty SDK-wide hint override wins; otherwise the packaged string resource is used.
        if (TextUtils.isEmpty(ASRSdk.asr_xt_start_record_hint)) {
            hintText = getResources().getString(R.string.asr_xt_start_record_hint);
        } else {
            hintText = ASRSdk.asr_xt_start_record_hint;
        }
        Paint paint = new Paint();
        paint.setTextSize(50);
        paint.setColor(Color.BLACK);
        textPaint = new TextPaint(paint);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Draw background
        int width = getWidth();
        int height = getHeight();

        viewHeight = height;
        // 设置背景矩形的位置和大小
        canvas.drawRoundRect(0, getHeight() / 2.0f, getWidth(), getHeight(), 50.0f, 50.0f, backgroundPaint);

        // Example with a 1080 by 1920 view: recordX is 540 - 75 = 465 and recordY is 13440 / 8 =
        // 1680, so the 150-pixel icon spans x 465 to 615 and y 1680 to 1830, centred horizontally.
        recordX = getWidth() / 2.0f - 75.0f;
        recordY = getHeight() * 7 / 8.0f;

        switch (state) {
            case 1: {
                canvas.drawBitmap(recordIcon, recordX, recordY, null);
                break;
            }
            case 2: {
                canvas.drawBitmap(startRecordIcon, recordX, recordY, null);
                break;
            }
            case 3: {
                // Clear and select are centred on the quarter and three-quarter widths; at width
                // 1080 clearX is 220 and selectX is 760. These fields are only set in state 3 and
                // keep those values afterwards.
                clearX = getWidth() / 4.0f - 50;
                clearY = getHeight() * 7 / 8.0f;
                canvas.drawBitmap(clearIcon, clearX, clearY, null);

                selectX = getWidth() * 3.0f / 4.0f - 50;
                selectY = getHeight() * 7 / 8.0f;
                canvas.drawBitmap(selectIcon, selectX, selectY, null);

                break;
            }
        }

        // At 1080 by 1920 the close icon sits at x 980, y 970, at the right edge just inside the
        // panel top.
        closeX = getWidth() - 100;
        closeY = getHeight() / 2.0f + 10;

        canvas.drawBitmap(closeIcon, closeX, closeY, null);

        // Re-reading the hint on each idle draw picks up a changed ASRSdk override and restores
        // the hint after clear emptied the text.
        if (state == 1) {
            if (TextUtils.isEmpty(ASRSdk.asr_xt_start_record_hint)) {
                hintText = getResources().getString(R.string.asr_xt_start_record_hint);
            } else {
                hintText = ASRSdk.asr_xt_start_record_hint;
            }
        }

        // 创建StaticLayout对象
        textLayout = new StaticLayout(
                hintText, textPaint, getWidth() * 7 / 8, Layout.Alignment.ALIGN_CENTER, 1.0f, 0.0f, false);

        // 保存当前的Canvas状态
        canvas.save();
        // 将绘制起点移动到中央位置
        float startX = getWidth() / 16.0f;
        // One sixteenth of the width on each side centres the 7/8-wide text box; at 1080 by 1920
        // the text starts at 67.5, 1152.
        float startY = 3.0f * getHeight() / 5.0f;
        canvas.translate(startX, startY);
        // 绘制文本
        textLayout.draw(canvas);
        // 恢复Canvas状态
        canvas.restore();
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN: {
                // In idle state a press inside the record icon starts recording and returns at
                // once, skipping the other checks; returning true keeps the rest of the gesture
                // coming here.
                if (state == 1) {
                    if (event.getX() > recordX && event.getX() < recordX + 150 &&
                            event.getY() > recordY && event.getY() < recordY + 150) {
                        ASRActivity.startRecording(((ResultReporter) callback).activity);
                        state = 2;
                        invalidate();

                        return true;

                    }
                }

                // A press above the panel sends onResult(true, hintText), the same call close
                // makes, and does not return, so the button checks below still run; before the
                // first draw the limit is -0.5, which no press is above.
                if (event.getY() < viewHeight / 2.0f) {
                    ((ResultReporter) callback).onResult(true, hintText);
                }

                // Clear and select are hit-tested in every state here; the state 3 checks on lift
                // decide whether anything happens.
                if (event.getX() > clearX && event.getX() < clearX + 100 &&
                        event.getY() > clearY && event.getY() < clearY + 100) {
                    clearDownX = event.getX();

                    return true;
                }

                if (event.getX() > selectX && event.getX() < selectX + 100 &&
                        event.getY() > selectY && event.getY() < selectY + 100) {
                    Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "ACTION_DOWN");
                    selectDownX = event.getX();

                    return true;
                }

                if (event.getX() > closeX && event.getX() < closeX + 100 &&
                        event.getY() > closeY && event.getY() < closeY + 100) {

                    closeDownX = event.getX();

                    return true;
                }

                break;
            }
            case MotionEvent.ACTION_MOVE: {
                // Sliding out of the record icon while recording stops it as lifting would; state
                // then leaves 2, so later moves and the lift do nothing more for recording.
                if (state == 2) {
                    if (event.getX() < recordX || event.getX() > recordX + 150 ||
                            event.getY() < recordY || event.getY() > recordY + 150) {
                        ASRActivity.stopRecording(((ResultReporter) callback).activity);
                        // Empty text after recording returns to idle; any text moves to state 3 to
                        // offer clear and select.
                        if (TextUtils.isEmpty(hintText)) {
                            state = 1;
                        } else {
                            state = 3;
                        }
                        invalidate();
                    }
                }
                break;
            }
            case MotionEvent.ACTION_UP: {
                // State may become 3 here, but the markers are still -1 because the press began on
                // the record icon, so the same lift cannot also trigger clear or select.
                if (state == 2) {
                    ASRActivity.stopRecording(((ResultReporter) callback).activity);
                    if (TextUtils.isEmpty(hintText)) {
                        state = 1;
                    } else {
                        state = 3;
                    }
                    invalidate();
                }

                if (event.getX() > clearX && event.getX() < clearX + 100 &&
                        event.getY() > clearY && event.getY() < clearY + 100) {
                    if (clearDownX > 0) {
                        if (state == 3) {
                            hintText = "";
                            state = 1;
                            invalidate();
                        }
                    }
                }

                if (event.getX() > selectX && event.getX() < selectX + 100 &&
                        event.getY() > selectY && event.getY() < selectY + 100) {

                    Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "ACTION_UP");

                    if (selectDownX > 0) {
                        Log.d("TAG-XtScannerLog-".concat(getClass().getName()), "ACTION_UP 2");
                        // Select sends onResult(false, hintText), while close and presses above
                        // the panel send true with the same text.
                        if (state == 3) {
                            ((ResultReporter)callback).onResult(false, hintText);
                        }
                    }
                }

                if (event.getX() > closeX && event.getX() < closeX + 100 &&
                        event.getY() > closeY && event.getY() < closeY + 100) {
                    if (closeDownX > 0) {
                        ((ResultReporter)callback).onResult(true, hintText);
                    }
                }

                // Markers reset on every lift, so a later lift without a matching press on that
                // button does nothing.
                clearDownX = -1;
                selectDownX = -1;
                closeDownX = -1;

                break;
            }
            case MotionEvent.ACTION_CANCEL: {
                // A gesture taken over by a parent or the system ends recording as lifting does,
                // and no button press carries over.
                if (state == 2) {
                    ASRActivity.stopRecording(((ResultReporter) callback).activity);
                    state = TextUtils.isEmpty(hintText) ? 1 : 3;
                    invalidate();
                }
                clearDownX = -1;
                selectDownX = -1;
                closeDownX = -1;
                break;
            }
            default: {

            }
        }

        return super.onTouchEvent(event);
    }

    /**
     * Must be set before touches reach the recording or result calls, which cast and dereference
     * the callback without a null check.
     */
    public void setAsrViewCallback(ListenerMarker callback) {
        this.callback = callback;
    }
}
