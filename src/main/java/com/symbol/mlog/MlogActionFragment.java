/*
 * Builds the action tab with four export buttons and runs each export on its own background
 * thread, reporting back on the UI thread. Every click follows the same path: check the static
 * busy flags, set one, swap the button label to a processing text, show a blocking progress
 * dialog, then call the shared MlogInterface extraction methods off the UI thread. When the work
 * ends, the thread posts a runnable that dismisses the dialog, restores the label, toasts any
 * result whose error is "Failure" and asks MlogCommon to refresh MTP. The static flags are shared
 * by all instances and keep the all-logs action and the single actions from running the same
 * extraction twice.
 */
package com.symbol.mlog;

import android.app.Activity;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

public class MlogActionFragment extends Fragment implements View.OnClickListener{

	/**
	 * Shared by every instance and replaced on each onCreateView; the worker threads and onResume
	 * all call through it.
	 */
	private static MlogInterface MlogCmnds;
	
	private Button action1;
	private Button action2;
	private Button action3;
	private Button action4;
	private TextView tv;
	
	//------------- Non UI Thread objects ---------------
	private Thread ThNonUI_action1 = null;
	private Thread ThNonUI_action2 = null;
	private Thread ThNonUI_action3 = null;
	private Thread ThNonUI_action4 = null;
	//--------------------------------------------------
	
	//---------------------------------------------------
	//----- SAFETY FLAGS FOR MULTIPLE CALLS - - - - - ---
	//---------------------------------------------------
	public static boolean fExtractingLogs = false;
	/**
	 * Each flag is set on the UI thread when its button starts work and cleared by that button's
	 * worker thread when it ends. action1 to action3 also refuse to start while fExtractingAllLogs
	 * is set, and the all-logs worker skips any part whose own flag is already set.
	 */
	public static boolean fExtractingTombsAndAnrs = false;
	public static boolean fExtractingRecoveryAndResets = false;
	public static boolean fExtractingAllLogs = false;
	//---------------------------------------------------

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflate the layout
		LinearLayout ll = (LinearLayout) inflater.inflate(
		        R.layout.action_tab, container, false);
		// A new interface object is made on every view creation and stored in the static field, so
		// the most recently created one is used by all instances.
		MlogCmnds = new MlogInterface();
		
		// Export logs button:
		action1 = (Button) ll.findViewById(R.id.action1);
		action1.setText(getResources().getString(R.string.btn_exportlogs_name)); 
		action1.setOnClickListener(this);

		// Export Tombstones and ANR logs button:
		action2 = (Button) ll.findViewById(R.id.action2);
		action2.setText(getResources().getString(R.string.btn_exporttombs_name)); 
		action2.setOnClickListener(this);
		
		// Export other logs button:
		if(!MlogCommon.PRODUCT.equalsIgnoreCase("TC55")) {
			// Both branches bind the same button and listener and differ only in the label. The
			// label matches the product check in the action3 worker, which adds the abnormal-reset
			// and recovery exports for that product.
			action3 = (Button) ll.findViewById(R.id.action3);
			action3.setText(getResources().getString(R.string.btn_exportothres3_name)); 
			action3.setOnClickListener(this);
		}
		else {
			action3 = (Button) ll.findViewById(R.id.action3);
			action3.setText(getResources().getString(R.string.btn_exportothres_name)); 
			action3.setOnClickListener(this);
		}
			
		// Export all logs button:
		action4 = (Button) ll.findViewById(R.id.action4);
		action4.setText(getResources().getString(R.string.btn_exportall_name)); 
		action4.setOnClickListener(this);
		
		// Filled in by onResume, which runs after onCreateView, so tv is already set there.
		tv = (TextView) ll.findViewById(R.id.android_tab_details_id);

		return ll;
	}

	// Should get the details of the Extracted Android logs
	@Override
	public void onResume() {
		super.onResume();
		
		// Shows the extract folder only when reading the parameter did not report "Failure";
		// otherwise the text stays as the layout defines it.
		MlogResult Res = MlogCmnds.GetStrParam(MlogCmnds.PRM_ACT_ANDROID_EXTRACT_PATH);
		if(!Res.getErr().equals("Failure"))		 
			tv.setText(getResources().getString(R.string.android_tab_details1)+" "+Res.getsResult()+" Folder");
	}

	public void onClick(View v){
		switch(v.getId()){
		
		case R.id.action1:
			// Ignored while a logs export or the all-logs export is running, so a second tap
			// starts no second thread and shows no second dialog.
			if(!fExtractingLogs && !fExtractingAllLogs) {
				fExtractingLogs = true;
			
				// --------- ACTION ---------
				
				action1.setText(getResources().getString(R.string.btn_processing_name));
				
				//--------------------------
				final View fv = v;
				final Activity activity = getActivity();
				// Not cancelable, so it stays on screen until the worker posts its dismiss.
				final ProgressDialog pd = new ProgressDialog(v.getContext());
				if(pd != null){
					pd.setTitle("Processing...");
					pd.setMessage("Please wait.");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
				
				ThNonUI_action1 = new Thread("ThNonUI_action1"){
					public void run() {
						
						final MlogResult Res = MlogCmnds.ExtractLog();

						try {
							// The extraction has already finished here; this 500 ms pause only
							// delays the UI update.
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.w("mLog","Thread.sleep action1 Interrupted");
						}
				
						// The UI update is posted only when the worker's interrupt status is
						// clear.
						if (!Thread.currentThread().isInterrupted())
						{
							//Update result in UI thread
							activity.runOnUiThread(new Runnable() {
								public void run() {
								
									if(pd != null){
										pd.dismiss();
									}

									action1.setText(activity.getResources().getString(R.string.btn_exportlogs_name));
									
									if(Res.getErr().equals("Failure"))
										Toast.makeText(fv.getContext(), Res.getErrDsc(), Toast.LENGTH_SHORT).show();
									//notify MTP:
									MlogCommon.RefreshMTP(fv.getContext());
									
								}
							});
						}
						// After a failure the flag stays set for two more seconds, so taps on this
						// button are still ignored for that time.
						if(Res.getErr().equals("Failure")){
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								Log.w("mLog","Thread.sleep action1 Failure Interrupted");
							}
						}
						// Cleared last, from the worker thread; until this point onClick ignores
						// this button.
						fExtractingLogs = false;
					}
				};
				ThNonUI_action1.start();		
			}
			break;
			
			
		case R.id.action2:
			// If not extracting tombstones
			if(!fExtractingTombsAndAnrs && !fExtractingAllLogs) {
				fExtractingTombsAndAnrs = true;
				// --------- ACTION ---------
				action2.setText(getResources().getString(R.string.btn_processing_name));
				//--------------------------
				final View fv = v;
				final Activity activity = getActivity();
				final ProgressDialog pd = new ProgressDialog(v.getContext());
				if(pd != null){
					pd.setTitle("Processing...");
					pd.setMessage("Please wait.");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
				ThNonUI_action2 = new Thread("ThNonUI_action2"){
					public void run() {
						
						// Tombstones and ANR logs are extracted one after the other, and each
						// result gets its own failure toast below.
						final MlogResult Res1 = MlogCmnds.ExtractTomb();
						final MlogResult Res2 = MlogCmnds.ExtractAnr();
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.w("mLog","Thread.sleep action2 1 Interrupted");
						}
						
						if (!Thread.currentThread().isInterrupted())
						{
							//Update result in UI thread
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if(pd != null){
										pd.dismiss();
									}

									action2.setText(activity.getResources().getString(R.string.btn_exporttombs_name));
									
									if(Res1.getErr().equals("Failure"))
										Toast.makeText(fv.getContext(), Res1.getErrDsc(), Toast.LENGTH_SHORT).show();
									if(Res2.getErr().equals("Failure"))
										Toast.makeText(fv.getContext(), Res2.getErrDsc(), Toast.LENGTH_SHORT).show();
									//notify MTP:
									MlogCommon.RefreshMTP(fv.getContext());									
								}
							});
						}
						// Either failure keeps the flag set for the extra two seconds.
						if(Res1.getErr().equals("Failure") || Res2.getErr().equals("Failure")){
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								Log.w("mLog","Thread.sleep action2 2 Failure Interrupted");
							}
						}
						fExtractingTombsAndAnrs = false;
					}
				};
				ThNonUI_action2.start();					
			}
			break;
			
			
		case R.id.action3:
			if(!fExtractingRecoveryAndResets && !fExtractingAllLogs) {
				fExtractingRecoveryAndResets = true;
				// --------- ACTION ---------
				action3.setText(getResources().getString(R.string.btn_processing_name));
				//--------------------------
				final View fv = v;
				final Activity activity = getActivity();
				final ProgressDialog pd = new ProgressDialog(v.getContext());
				if(pd != null){
					pd.setTitle("Processing...");
					pd.setMessage("Please wait.");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
				
				ThNonUI_action3 = new Thread("ThNonUI_action3"){
					public void run() {
						MlogResult Res1 = null;
						MlogResult Res2 = null;
						
						// For the matching product, abnormal resets and recovery logs are
						// extracted. For other products both results are set to "Success", so the
						// shared failure checks below pass and only the FWL export really runs.
						if(MlogCommon.PRODUCT.equalsIgnoreCase("TC55")) {
							Res1 = MlogCmnds.ExtractAbnormalReset();
							Res2 = MlogCmnds.ExtractRecovery();
						}
						else {
							Res1 = new MlogResult();
							Res1.setErr("Success");
							Res2 = new MlogResult();
							Res2.setErr("Success");
						}
						final MlogResult Res3 = MlogCmnds.ExtractFWL();	
						
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.w("mLog","Thread.sleep action3 1 Interrupted");
						}
				
						if (!Thread.currentThread().isInterrupted())
						{		
							//Update result in UI thread
							final MlogResult result = Res1;
							final MlogResult result1 = Res2;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if(pd != null){
										pd.dismiss();
									}

									// Restores the same label onCreateView chose for this product.
									if(!MlogCommon.PRODUCT.equalsIgnoreCase("TC55")) {
										action3.setText(activity.getResources().getString(R.string.btn_exportothres3_name));
									}
									else {
										action3.setText(activity.getResources().getString(R.string.btn_exportothres_name));
									}
									
									if(MlogCommon.PRODUCT.equalsIgnoreCase("TC55")) {
										if(result.getErr().equals("Failure"))
											Toast.makeText(fv.getContext(), result.getErrDsc(), Toast.LENGTH_SHORT).show();
										if(result1.getErr().equals("Failure"))
											Toast.makeText(fv.getContext(), result1.getErrDsc(), Toast.LENGTH_SHORT).show();
									}
									if(Res3.getErr().equals("Failure"))
										Toast.makeText(fv.getContext(), Res3.getErrDsc(), Toast.LENGTH_SHORT).show();
									//notify MTP:
									MlogCommon.RefreshMTP(fv.getContext());
									
								}
							});
						}
						
						if(Res1.getErr().equals("Failure") || Res2.getErr().equals("Failure") || Res3.getErr().equals("Failure")){
							try {
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								Log.w("mLog","Thread.sleep action3 2 Failure Interrupted");
							}
						}
						fExtractingRecoveryAndResets = false;
					}
				};
				ThNonUI_action3.start();
			}
			break;
			
			
		case R.id.action4:
			// If not extracting all logs
			if(!fExtractingAllLogs) {
				fExtractingAllLogs = true;
				// --------- ACTION ---------
				action4.setText(getResources().getString(R.string.btn_processing_name));
				//--------------------------
				final View fv = v;
				final Activity activity = getActivity();
				final ProgressDialog pd = new ProgressDialog(v.getContext());
				if(pd != null){
					pd.setTitle("Processing...");
					pd.setMessage("Please wait.");
					pd.setCancelable(false);
					pd.setIndeterminate(true);
					pd.show();
				}
				
				ThNonUI_action4 = new Thread("ThNonUI_action4"){
					public void run() {
						Log.i("mLog","Start ExtractAllLogs");
						MlogResult Res1 = null;
						// If a logs export is already running, Res1 is set to "Success" so no
						// failure toast appears for a part this thread did not run.
						if(!fExtractingLogs)
							Res1 = MlogCmnds.ExtractLog();
						else {
							Res1 = new MlogResult();
							Res1.setErr("Success");
						}
						// The results of the tombstone, ANR, reset, recovery and FWL exports are
						// discarded; only the logs result is reported to the user.
						if(!fExtractingTombsAndAnrs) {
							MlogCmnds.ExtractTomb();
							MlogCmnds.ExtractAnr();
						}
						if(!fExtractingRecoveryAndResets) {
							if(MlogCommon.PRODUCT.equalsIgnoreCase("TC55")) {
								MlogCmnds.ExtractAbnormalReset();
								MlogCmnds.ExtractRecovery();
							}
							MlogCmnds.ExtractFWL();
						}
						try {
							Thread.sleep(500);
						} catch (InterruptedException e) {
							Log.w("mLog","Thread.sleep action4 Interrupted");
						}
						// Unlike the single actions, this flag is cleared before the UI update is
						// posted, and there is no extra delay on failure.
						fExtractingAllLogs = false;
						Log.i("mLog","End ExtractAllLogs");
						
						if (!Thread.currentThread().isInterrupted())
						{
							//Update result in UI thread
							final MlogResult result = Res1;
							activity.runOnUiThread(new Runnable() {
								public void run() {
									if(pd != null)
										pd.dismiss();
									action4.setText(activity.getResources().getString(R.string.btn_exportall_name));
									if(result.getErr().equals("Failure"))
										Toast.makeText(fv.getContext(), result.getErrDsc(), Toast.LENGTH_SHORT).show();
									//notify MTP:
									MlogCommon.RefreshMTP(fv.getContext());
								}
							});
						}
					}
				};
				ThNonUI_action4.start();			
			}
			break;
				
		default: //do nothing
		}
	}
}
