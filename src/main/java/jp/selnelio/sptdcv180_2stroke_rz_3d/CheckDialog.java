/*
 * Shows a yes/no AlertDialog with the text given to setMessage and forwards the choice to the
 * listener. It passes this fragment, so the caller can tell dialogs apart by tag. setMessage and
 * setOnClickListener have to be called before the dialog is shown, since onCreateDialog reads
 * both.
 */
package jp.selnelio.sptdcv180_2stroke_rz_3d;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;

import androidx.fragment.app.DialogFragment;

//****************************************************************/
// 確認ダイアログ (はい/いいえ)  呼び出し側はタグで続きの処理を判別する
//*****************************************************************/
public class CheckDialog extends DialogFragment {
    public interface CheckDialogListener {
        void onDialogPositiveClick(DialogFragment dialog);
        void onDialogNegativeClick(DialogFragment dialog);
    }

    private String mMessage = "";
    private CheckDialogListener mListener;

    public void setMessage(String message) {
        mMessage = message;
    }

    public void setOnClickListener(CheckDialogListener listener) {
        mListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Both button handlers hand the listener the fragment, not the DialogInterface.
        return new AlertDialog.Builder(getActivity())
                .setMessage(mMessage)
                .setPositiveButton("はい", (d, which) -> mListener.onDialogPositiveClick(this))
                .setNegativeButton("いいえ", (d, which) -> mListener.onDialogNegativeClick(this))
                .create();
    }
}
