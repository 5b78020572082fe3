/*
 * Builds an alert dialog from the fragment's argument bundle and sends button clicks back to a
 * listener. onCreateDialog reads requestCode and resultData from the arguments, and both click
 * handlers share them. On a positive click, deliverResult tries a target fragment that implements
 * AlertOptionsDialog.OnAlertResultListener, then the hosting activity, and last the target
 * fragment's onActivityResult with RESULT_OK. A negative click tries only the first two.
 * Subclasses add content through configureDialog, which runs after the default title, message and
 * buttons are set.
 */
package com.miberen.mapapp.dlg;

import com.miberen.mapapp.R;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

/**
 * Simple action dialog. 
 */
@TargetApi(11)
public class ActionDialogFragment extends DialogFragment {

	/**
	 * Taken from the "action" argument when present, otherwise from getTargetRequestCode. Every
	 * listener callback gets it unchanged.
	 */
	protected int requestCode;
	/**
	 * Set only when "returnData" is in the arguments, so listeners may receive null.
	 */
	private Intent resultData;

    protected void deliverResult() {
        Fragment targetFrag = getTargetFragment();
        if (targetFrag != null && targetFrag instanceof AlertOptionsDialog.OnAlertResultListener) {
            ((AlertOptionsDialog.OnAlertResultListener)targetFrag).onPositiveClick(requestCode, resultData);
        } else {
            Activity activity = getActivity();
            if (activity instanceof AlertOptionsDialog.OnAlertResultListener) {
                ((AlertOptionsDialog.OnAlertResultListener)activity).onPositiveClick(requestCode, resultData);
            } else if (targetFrag != null) {
                // Reached only when neither the target fragment nor the activity implements the
                // listener. With no target fragment at all, the click is dropped.
                targetFrag.onActivityResult(requestCode, Activity.RESULT_OK, resultData);
            }
        }
    }

    /**
     * Empty by default. It gets the full argument bundle and the builder after the defaults are
     * applied, so an override can replace the title, message or either button.
     */
    protected void configureDialog(Bundle args, AlertDialog.Builder builder) {}
	
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder ab = new AlertDialog.Builder(getActivity());

        Bundle args = getArguments();

        // The argument bundle is used without a null check, so the dialog needs arguments set
        // before it is shown.
        requestCode = (args.containsKey("action")) ? args.getInt("action"): getTargetRequestCode();
        if (args.containsKey("returnData")) {
            resultData = (Intent) args.getParcelable("returnData");
        }
        
        // Buttons are visible unless the bundle holds an explicit false. The label falls back to
        // the platform OK string.
        boolean btPosVisible = (args.containsKey("bt.pos.visible"))? args.getBoolean("bt.pos.visible") : true;
        String btPosTxt = args.getString("bt.pos.txt");
        if (btPosTxt == null)
            btPosTxt = getString(android.R.string.ok);
        
        String title = args.getString("title");
        if (title != null)
            ab.setTitle(title);
        
        String msg = args.getString("msg");
        if (msg != null)
            ab.setMessage(msg);
        
        if (btPosVisible) {
        	ab.setPositiveButton(btPosTxt, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
                    deliverResult();
				}
			});
        }
        
        // Same defaults as the positive button, with the platform cancel string as the fallback
        // label.
        boolean btNegVisible = args.containsKey("bt.neg.visible")? args.getBoolean("bt.neg.visible"): true; 
        String btNegTxt = args.getString("bt.neg.txt"); 
        if (btNegTxt == null)
        	btNegTxt = getString(android.R.string.cancel);
        
        if (btNegVisible) {
            ab.setNegativeButton(btNegTxt, new DialogInterface.OnClickListener() {
    			
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
                    // Unlike deliverResult, this path has no onActivityResult fallback. A target
                    // fragment without the listener interface gets nothing.
                    Fragment targetFrag = getTargetFragment();
                    if (targetFrag != null && targetFrag instanceof AlertOptionsDialog.OnAlertResultListener) {
                        ((AlertOptionsDialog.OnAlertResultListener)targetFrag).onNegativeClick(requestCode, resultData);
                    } else {
                        Activity activity = getActivity();
                        if (activity instanceof AlertOptionsDialog.OnAlertResultListener) {
                            ((AlertOptionsDialog.OnAlertResultListener)activity).onNegativeClick(requestCode, resultData);
                        }
                    }
    			}
    		});
        }
        
        // Runs last, so anything set here overrides the defaults above.
        configureDialog(args, ab);

        return ab.create();
    }
}
