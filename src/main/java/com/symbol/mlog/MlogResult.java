/*
 * Holds the outcome of an MlogInterface call: a boolean and a string result, an error code that
 * callers in this document compare only with "Failure" and otherwise treat as success, an error
 * description used in toasts, and a write-count string. Fields start as false or empty strings, so
 * getters return null only if a setter stored one.
 */
package com.symbol.mlog;

public class MlogResult {
	private boolean b_result = false;
	private String s_result = "";
	private String s_err = "";
	private String s_err_dsc = "";
	private String s_n_writes = "";

	public void setbResult(boolean value) {
		b_result = value;
	}
	
	public boolean getbResult() {
		return b_result;
	}
	
	public void setsResult(String value) {
		s_result = value;		
	}
	
	public String getsResult() {
		return s_result;		
	}
	
	public void setErr(String value) {
		s_err = value;
	}
	
	public String getErr() {
		return s_err;
	}

	public void setErrDsc(String value) {
		s_err_dsc = value;
	}
	
	public String getErrDsc() {
		return s_err_dsc;
	}

	public void setnWrites(String value) {
		s_n_writes = value;		
	}
	
	public String getnWrites() {
		return s_n_writes;		
	}
}
