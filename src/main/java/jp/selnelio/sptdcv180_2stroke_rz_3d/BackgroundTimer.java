/*
 * Sleeps on a background thread for the milliseconds passed to execute(), then calls the
 * listener's onTimer() on the UI thread. The listener has to be set before execute(), because
 * onPostExecute() calls it directly.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.os.AsyncTask;

//****************************************************************/
// 指定ミリ秒後にUIスレッドで onTimer() を呼ぶタイマー
//*****************************************************************/
public class BackgroundTimer extends AsyncTask<Integer, Void, Void> {
    public interface onTimerListener {
        void onTimer();
    }

    private onTimerListener mListener;

    public void setonTimerListener(onTimerListener listener) {
        mListener = listener;
    }

    @Override
    protected Void doInBackground(Integer... ms) {
        try {
            // Only the first argument is used. An interrupt just ends the sleep early, and the
            // method still returns normally.
            Thread.sleep(ms[0]);
        } catch (InterruptedException e) {
            // cancel(true) で割り込まれた
        }
        return null;
    }

    @Override
    protected void onPostExecute(Void result) {
        // cancel(true) の後は onCancelled() が呼ばれ、ここには来ない
        mListener.onTimer();
    }
}
