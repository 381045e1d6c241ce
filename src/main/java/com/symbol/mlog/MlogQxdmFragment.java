/*
 * Tab with one button that toggles QXDM modem logging through MlogInterface and shows the modem
 * extract folder. onResume labels the button from the current logging state and registers a
 * receiver for daemon broadcasts, which onPause removes; code 01 re-reads the state and code 02
 * refreshes MTP. A click starts ThNonUI1, which queries the state off the UI thread: if logging is
 * on it stops it, otherwise it shows a filter chooser whose selection starts ThNonUI2 to set the
 * filter and start logging. The static fInProcess flag blocks further clicks until a flow ends,
 * and every UI change is posted with runOnUiThread.
 */
package com.symbol.mlog;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

public class MlogQxdmFragment extends Fragment implements View.OnClickListener {
	/**
	 * Static, so it is replaced each time any instance inflates its view and is shared with the
	 * worker threads.
	 */
	private static MlogInterface MlogCmnds;
	/**
	 * Public and static, so it is shared by every instance; each path through a click flow,
	 * including dialog cancel and interrupted sleeps, must clear it or the button stays inert.
	 */
	public static boolean fInProcess = false;
	private Button action1;
	private TextView tv;
	private Thread ThNonUI1 = null;
	private Thread ThNonUI2 = null;
	/**
	 * Non-null only between onResume and onPause, which lets onPause unregister it exactly once.
	 */
	private BroadcastReceiver QxdmBroadcastReciver;

	@Override
	public View onCreateView(
			LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.qxdm_tab, container, false);

		MlogCmnds = new MlogInterface();
		action1 = (Button) v.findViewById(R.id.action1);
		action1.setOnClickListener(this);
		tv = (TextView) v.findViewById(R.id.qxdm_tab_details_id);

		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

		// An error code of "Failure" leaves the text at the layout default; otherwise getsResult
		// is shown as the folder name.
		MlogResult Res = MlogCmnds.GetStrParam(MlogCmnds.PRM_ACT_MODEM_EXTRACT_PATH);
		if (!Res.getErr().equals("Failure")) {
			tv.setText(getResources().getString(R.string.qxdm_tab_details1)+" "+ Res.getsResult() + " Folder\n" + getResources().getString(R.string.qxdm_tab_details4));
		}

		MlogResult Res2 = MlogCmnds.GetQxdmState();
		// getbResult true means logging is running, so the button offers to stop it.
		if (Res2.getbResult()) {
			action1.setText(getResources().getString(R.string.btn_qxdm_stop_name));
		} else {
			action1.setText(getResources().getString(R.string.btn_qxdm_start_name));
		}

		// Receive messages from Daemon
		QxdmBroadcastReciver = new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				// A missing Code extra makes Code null, so the comparison below throws and the
				// catch only logs it.
				String Code = intent.getStringExtra("Code");
				Log.i("mLog","QxdmBroadcastReciver: Code=" + Code);
				try {
					if (Code.equalsIgnoreCase(MlogCommon.MLOGD_BROADCAST_ACTION_CODE_01)) {
						MlogResult Res = MlogCmnds.GetQxdmState();
						if (Res.getbResult()) {
							action1.setText(getResources().getString(R.string.btn_qxdm_stop_name));
						} else {
							action1.setText(getResources().getString(R.string.btn_qxdm_start_name));							
						}
					} else if (Code.equalsIgnoreCase(MlogCommon.MLOGD_BROADCAST_ACTION_CODE_02)) {
						MlogCommon.RefreshMTP(null);
					}
				} catch (Exception e) {
					Log.e("mLog","QxdmBroadcastReciver Exception: "+e.getMessage());
				}
			}
		};
		IntentFilter filterSend = new IntentFilter();
		filterSend.addAction(MlogCommon.MLOGD_BROADCAST_ACTION_NAME_INT);
		// Registered on every resume; the matching unregister in onPause keeps registrations from
		// piling up.
		getActivity().registerReceiver(QxdmBroadcastReciver, filterSend);
	}

	@Override
	public void onPause() {
		// Pause messages from Daemon
		if (QxdmBroadcastReciver != null) {
			getActivity().unregisterReceiver(QxdmBroadcastReciver);
			QxdmBroadcastReciver = null;
		}

		super.onPause();
	}

	@Override
	public void onClick(View v) {
		// Clicks from the monkey test tool are ignored, so automated runs never toggle modem
		// logging.
		if (ActivityManager.isUserAMonkey()) {
			return;
		}

		switch (v.getId()) {

		case R.id.action1:
			// The check and set run on the UI thread, so a second click is dropped until the
			// running flow clears the flag.
			if (! fInProcess) {
				fInProcess = true;

				// One progress dialog is shared by both worker threads and is only shown or
				// dismissed through runOnUiThread.
				final ProgressDialog pd = new ProgressDialog(v.getContext());
				// The activity is captured once here so the worker threads never call getActivity
				// later.
				final Activity activity = getActivity();
				ThNonUI1 = new Thread("ThNonUI1") {
					public void run() {
						final MlogResult Res0 = MlogCmnds.GetQxdmState();
						if (!Res0.getErr().equals("Failure")) {
							if (Res0.getbResult()) {
								// An interrupted thread skips posting UI work but still carries on
								// with the logging command.
								if (!Thread.currentThread().isInterrupted()) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											action1.setText(activity.getResources().getString(R.string.btn_processing_name));
											if (pd != null) {
												pd.setTitle("Processing...");
												pd.setMessage("Please wait.");
												pd.setCancelable(false);
												pd.setIndeterminate(true);
												pd.show();								
											}
										}
									});
								}

								// Stop Logging
								final MlogResult Res = MlogCmnds.SetQxdmState(false);
								
								try {
									if (!Res.getErr().equals("Failure")) {
										// Pauses 500 ms after a successful stop before dismissing
										// the progress dialog.
										Thread.sleep(500);
									}
								} catch (InterruptedException e) {
									Log.w("mLog", "Thread.sleep 1 Interrupted");
									fInProcess = false;
									return;
								}

								if (! Thread.currentThread().isInterrupted()) {
									activity.runOnUiThread(new Runnable() {
										public void run() {
											if (pd != null) {
												pd.dismiss();
											}
											// After a failed stop logging is still running, so the
											// button goes back to the stop label.
											if (Res.getErr().equals("Failure")) {
												Toast.makeText(activity, Res.getErrDsc(), Toast.LENGTH_LONG).show();
												action1.setText(activity.getResources().getString(R.string.btn_qxdm_stop_name));
											} else {
												action1.setText(activity.getResources().getString(R.string.btn_qxdm_start_name));
											}
										}
									});
								}
								
								try {
									if (Res.getErr().equals("Failure")) {
										// The failure path waits 2 s with fInProcess still set, so
										// the error toast is seen before the button works again.
										Thread.sleep(2000);
									}
								} catch (InterruptedException e) {
									Log.w("mLog", "Thread.sleep 2 Interrupted");
									fInProcess = false;
									return;
								}
								
								fInProcess = false;
								
							} else {
								// Nine choices; indices 0 to 7 are filter names sent to the daemon
								// and index 8 is "User Defined".
								final CharSequence[] items = {"234G", "CS", "GNSS", "NW", "PS", "SIM", "SMS", "STK", "User Defined"};
								AlertDialog.Builder builder = new AlertDialog.Builder(activity);
								builder.setTitle("Choose log filter");

								builder.setItems(items, new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, final int item) {
										// Every index of the nine-entry list passes this check;
										// any other value only gets a toast and leaves fInProcess
										// set.
										if (item < 9) {

											final int item_t = item;
											ThNonUI2 = new Thread("ThNonUI2") {
												public void run() {
													if (!Thread.currentThread().isInterrupted()) {
														activity.runOnUiThread(new Runnable() {
															public void run() {
																action1.setText(activity.getResources().getString(R.string.btn_processing_name));
																if (pd != null) {
																	pd.setTitle("Processing...");
																	pd.setMessage("Please wait.");
																	pd.setCancelable(false);
																	pd.setIndeterminate(true);
																	pd.show();
																}
															}
														});
													}

													// "User Defined" (index 8) skips SetQxdmFilter and
													// goes straight to starting logging.
													if (item_t < 8) {
														final MlogResult Res = MlogCmnds.SetQxdmFilter(items[item_t].toString());														
														// A failed filter shows its error and waits 2 s, but
														// logging is still started afterwards.
														if (Res.getErr().equals("Failure")) {
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(activity, Res.getErrDsc(), Toast.LENGTH_LONG).show();
																}
															});
															try {
																Thread.sleep(2000);
															} catch (InterruptedException e) {
																Log.w("mLog", "Thread.sleep 3 Interrupted");
																fInProcess = false;
																return;
															}
														}
													}

													final MlogResult Res1 = MlogCmnds.SetQxdmState(true);

													if (Res1.getErr().equals("Failure")) {	// Fail to start logging qxdm
														if (! Thread.currentThread().isInterrupted()) {
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	Toast.makeText(activity, Res1.getErrDsc(), Toast.LENGTH_LONG).show();
																}
															});
														}
														// Keeps the progress dialog up for 2 s so the error
														// toast is visible before the button returns to the
														// start label.
														try {
															Thread.sleep(2000);
														} catch (InterruptedException e) {
															Log.w("mLog", "Thread.sleep 4 Interrupted");
															fInProcess = false;
															return;
														}
														if (!Thread.currentThread().isInterrupted()) {
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	if (pd != null) {
																		pd.dismiss();
																	}
																	action1.setText(activity.getResources().getString(R.string.btn_qxdm_start_name));
																}
															});
														}												

													} else {	// Succeeded to start logging qxdm

														if (!Thread.currentThread().isInterrupted()) {
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	// Choosing "GNSS", for example, shows "GNSS messages
																	// will be collected".
																	String msg = items[item_t] + " messages will be collected";
																	Toast.makeText(activity, msg, Toast.LENGTH_SHORT).show();
																}
															});
														}

														// Wait for 2 seconds
														try {
															Thread.sleep(2000);
														} catch (InterruptedException e) {
															Log.w("mLog", "Thread.sleep 5 Interrupted");
															fInProcess = false;
															return;
														}

														if (!Thread.currentThread().isInterrupted()) {
															activity.runOnUiThread(new Runnable() {
																public void run() {
																	if (pd != null) {
																		pd.dismiss();
																	}
																	action1.setText(activity.getResources().getString(R.string.btn_qxdm_stop_name));
																}
															});
														}
													}
													// Reached only when no sleep was interrupted; the
													// interrupted paths clear the flag themselves before
													// returning.
													fInProcess = false;
												}
											};
											ThNonUI2.start();
										} else {
											Toast.makeText(activity, "Item is not supported", Toast.LENGTH_LONG).show();
										}
									}
								});
								// The "Cancel" button clears the flag so the toggle button works
								// again.
								builder.setPositiveButton("Cancel", new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int id) {
										fInProcess = false;
										dialog.cancel();
									}
								});

								builder.setOnKeyListener(new DialogInterface.OnKeyListener() {
									public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
										// Back clears the flag; returning false lets the dialog
										// still handle the key and cancel itself.
										if (keyCode == KeyEvent.KEYCODE_BACK) {

											fInProcess = false;
										}
										return false;
									}
								});
								builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
									public void onCancel(DialogInterface dialog) {
										// Covers every other cancellation of the dialog, such as
										// the dialog.cancel call from the Cancel button.
										fInProcess = false;
									}
								});

								// Display dialog
								activity.runOnUiThread(new Runnable() {
									public void run() {
										// The dialog is built and shown on the UI thread; ThNonUI1
										// ends right after posting this, and fInProcess stays set
										// until a choice or a cancel.
										AlertDialog alert = builder.create();
										alert.show();
									}
								});
							}
						} else {
							// The state query failed, so the flag is cleared at once and only the
							// error toast is posted.
							fInProcess = false;
							if (! Thread.currentThread().isInterrupted()) {
								activity.runOnUiThread(new Runnable() {
									public void run() {
										Toast.makeText(activity, Res0.getErrDsc(), Toast.LENGTH_LONG).show();
									}
								});															
							}
							try {
								// This wait comes after the flag is cleared, so it does not block
								// clicks; the thread just ends.
								Thread.sleep(2000);
							} catch (InterruptedException e) {
								Log.w("mLog", "Thread.sleep 6 Interrupted");
							}
						}
					}
				};
				ThNonUI1.start();
			}
			break;
		}
	}
}
