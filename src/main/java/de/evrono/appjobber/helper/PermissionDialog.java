/*
 * Shows a permission explanation dialog and reports the user's choice through the Result callback:
 * the ask button reports true, the cancel button reports false, and both then close the dialog.
 */
package de.evrono.appjobber.helper;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;

import de.evrono.appjobber.R;

public class PermissionDialog extends Dialog implements View.OnClickListener {

    public interface Result {
        void onResult(boolean ok);
    }

    private Result mResult;

    public PermissionDialog(Context context) {
        super(context);
    }

    /**
     * The callback should be set before the user clicks; while it is null, either button only
     * dismisses the dialog.
     */
    public void setResult(Result result) {
        mResult = result;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_permission);

        findViewById(R.id.btn_ask_permission).setOnClickListener(this);
        findViewById(R.id.btn_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.btn_ask_permission) {
            if(mResult != null) mResult.onResult(true);
            dismiss();
        } else if(v.getId() == R.id.btn_cancel) {
            if(mResult != null) mResult.onResult(false);
            dismiss();
        } else {
            // A click from any other view closes the dialog without calling the callback.
            dismiss();
        }
    }
}
