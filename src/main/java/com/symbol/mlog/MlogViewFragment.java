/*
 * Shows a log title and a scrollable text area, with three buttons that pick logcat, kernel or
 * QXDM content. onCreateView inflates the layout and makes the fragment the click listener for all
 * three buttons. onClick then writes a fixed title and generated sample text into the shared
 * views.
 */
package com.symbol.mlog;

import android.app.Fragment;
import android.os.Bundle;
import android.text.method.ScrollingMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

public class MlogViewFragment extends Fragment implements View.OnClickListener 
{
	/**
	 * Both views are set in onCreateView and read only in onClick, so clicks rely on onCreateView
	 * having run first.
	 */
	private TextView logView;
	private TextView logViewTiltle;
	
	@Override
	public View onCreateView
	(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) 
	{
		// The title and log views are looked up inside logViewLayout, the buttons in the whole
		// view.
		View v = inflater.inflate(R.layout.log_view_tab, container, false);
		LinearLayout ll = (LinearLayout)v.findViewById(R.id.logViewLayout);
		logView = (TextView)ll.findViewById(R.id.logView);
		logViewTiltle = (TextView)ll.findViewById(R.id.logViewTitle);

		//Button buttons
		Button logcat = (Button)v.findViewById(R.id.logcat);
		Button kernel = (Button)v.findViewById(R.id.kernel);
		Button qxdm = (Button)v.findViewById(R.id.qxdm);
		//Button buttons listeners
		logcat.setOnClickListener(this);
		kernel.setOnClickListener(this);
		qxdm.setOnClickListener(this);
		
		MlogInterface MlogCmnds = new MlogInterface();

		return v;
	}
	
	/**
	 * Dispatches on the clicked view's id. An id other than the three buttons falls to default and
	 * changes nothing.
	 */
	@Override
	public void onClick(View v)
	{
		int id = v.getId();
		switch(id) 
		{
		   case R.id.logcat:
		   {
		        logViewTiltle.setText("LOGCAT LOG");
		        
		        String slogcat = "Logcat View Test 1111111111111111111111111111111111111111111111111111111  \n";
		        String logcat = "Logcat \n";
		        int i;
		        
		        // Appends 100 numbered copies of the sample line after the header, giving "Logcat
		        // \n0 Logcat View Test ...", then "1 ...", and so on through "99 ...". Each copy
		        // ends with a newline.
		        for(i=0; i < 100; i++)
		        {
		           logcat = logcat + Integer.toString(i)+ " " + slogcat ;
		        }
		        logView.setText(logcat);
		        // ScrollingMovementMethod lets the TextView scroll its 101 lines itself. It is set
		        // again on every click.
		        logView.setMovementMethod(new ScrollingMovementMethod());
		        
		        break;
		   }
		   
		   case R.id.kernel:
		   {
		        logViewTiltle.setText("KERNEL LOG");
		        
		        String skernel = "Kernel View Test 1111111111111111111111111111111111111111111111111111111  \n";
		        String Kernel = "Kernel \n";
		        int i;
		        
		        // Uses the same 100-line construction as the logcat case, with the kernel sample
		        // line and header.
		        for(i=0; i < 100; i++)
		        {
		           Kernel = Kernel + Integer.toString(i)+ " " + skernel;
		        }
		        logView.setText(Kernel);
		        logView.setMovementMethod(new ScrollingMovementMethod());
		        break;
		   }
		   
		   case R.id.qxdm:
		   {
		        logViewTiltle.setText("QXDM LOG");
		        String sqxdm = "QXDM View Test 1111111111111111111111111111111111111111111111111111111  \n";
		        String qxdm = "QXDM \n";
		        int i;
		        
		        // Uses the same 100-line construction again, here with the QXDM sample line and
		        // header.
		        for(i=0; i < 100; i++)
		        {
		           qxdm = qxdm + Integer.toString(i)+ " " + sqxdm;
		        }
		        logView.setText(qxdm);
		        logView.setMovementMethod(new ScrollingMovementMethod());
		        break;
		   }
		   
		   default:
			  break;
		}
		
	}

}
