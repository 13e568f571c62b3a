/*
 * Adds a check-to-select batch mode to a list whose rows are string maps in list1, shown through
 * adapter. Each row's "checkimg" entry holds a drawable id as a string: the on id means checked,
 * any other id means unchecked, and no entry means the row is outside batch mode. The doBatch
 * button marks every row unchecked and shows the bottom bar. Toggles and select-all then refresh
 * the counts on the agree and disagree buttons, while cancel strips the entries and hides the bar.
 * getSelectRows returns the checked rows, and afterApprove drops them.
 */
package com.pelrefen.Activity;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.pelrefen.BA.BAMethod;
import com.pelrefen.sf.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class BatchApproveActivity extends BaseActivity  {
	/**
	 * Set true when the doBatch button opens batch mode and back to false by cancelSelectModule.
	 */
	public boolean multiChoose=false;
	public boolean approveresult=false;
	public Button mButtondoBatch;
	public LinearLayout mButtomBar;
	public Button mButtonBatchAgree;
	public Button mButtonBatchDisagree;
	public Button mButtonSelectAll;
	public Button mButtonCancel;
	public BAMethod ba;
	/**
	 * Id that onCreateDialog answers with the non-cancellable commit spinner.
	 */
	public static final int DIALOG_COMMIT = 3;
	public ProgressDialog mCommitDialog;// 提交数据时显示的进度框

	/**
	 * Returns null; no query is issued from this class.
	 */
	public String doQuery() {

		return null;
	}

	/**
	 * Only doBatch, selectAll and cancel get listeners here; the agree and disagree buttons are
	 * looked up but not wired.
	 */
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		mButtondoBatch = (Button) findViewById(R.id.doBatch);
		mButtonBatchAgree = (Button) findViewById(R.id.batchAgree);
		mButtonBatchDisagree = (Button) findViewById(R.id.batchDisagree);
		mButtonSelectAll = (Button) findViewById(R.id.selectAll);
		mButtonCancel = (Button) findViewById(R.id.cancel);
		mButtomBar = (LinearLayout) findViewById(R.id.ButtomBar);
		mButtonSelectAll.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				BatchApproveActivity.this.selectAllItem();

			}

		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				cancelSelectModule();
			}
		});
		mButtondoBatch.setOnClickListener(new View.OnClickListener() {

			public void onClick(View arg0) {
				// Rows are set to unchecked before the bar appears, so every row shows an empty
				// box and the counts start from a known state.
				initBatch();
				mButtomBar.setVisibility(View.VISIBLE);
				multiChoose=true; 
			}

		});

	}

	protected void onActivityResult(int requestCode, int resultCode, Intent data) {

		// Branches on resultCode, not requestCode: result 1 removes the row currently checked in a
		// single-choice list, and result 0 does nothing.
		switch (resultCode) {
		case 1:
			if(mListview.getChoiceMode()==ListView.CHOICE_MODE_SINGLE){
			int pos = mListview.getCheckedItemPosition();
				list1.remove(pos);
				adapter.notifyDataSetChanged();
			}
			 
			break;

		 
		case 0:
		
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	/**
	 * Overwrites any earlier selection, so entering batch mode again starts with nothing checked.
	 */
	public void initBatch() {
		HashMap<String, String> current;
		for (int i = 0; i < list1.size(); i++) {
			current = list1.get(i);
			current.put("checkimg",	String.valueOf(R.drawable.btn_check_off_normal));
			list1.set(i, current);
		}
		adapter.notifyDataSetChanged();

	}

	/**
	 * A row with no entry becomes checked, a checked row becomes unchecked, and any other id
	 * becomes checked; afterwards the button counts are recomputed from the whole list.
	 */
	protected void toggleSelectOneRow(int position) {

		HashMap<String, String> current;
		current = list1.get(position);
        
		String checkimg = current.get("checkimg");
		// The map holds only strings, so the stored id is parsed back to a number before
		// comparing; a non-numeric entry would throw NumberFormatException here.
		Integer imgid = checkimg == null ? null : new Integer(checkimg);
		if (imgid == null) {
			current.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
		} else {
			// The Integer is unboxed, so this compares values, not object identity.
			if (imgid == R.drawable.btn_check_on_normal) {
				current.put("checkimg", String.valueOf(R.drawable.btn_check_off_normal));
			} else {
				current.put("checkimg", String.valueOf(R.drawable.btn_check_on_normal));
			}

		}
		list1.set(position, current);
		adapter.notifyDataSetChanged();
		calcSelected();

	}

	protected void selectAllItem() {
		HashMap<String, String> current;
		for (int i = 0; i < list1.size(); i++) {
			current = list1.get(i);
			current.put("checkimg",	String.valueOf(R.drawable.btn_check_on_normal));
			list1.set(i, current);
		}
		adapter.notifyDataSetChanged();
		// Every row is now checked, so the list size is the count and calcSelected is not needed.
		mButtonBatchAgree.setText("同意(" + String.valueOf(list1.size()) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(list1.size())+ ")");

	}

	protected void cancelSelectModule() {
		HashMap<String, String> current;
		for (int i = 0; i < list1.size(); i++) {
			current = list1.get(i);
			// Removing the key, rather than storing the off id, returns rows to the state outside
			// batch mode, in which every lookup of "checkimg" gives null.
			current.remove("checkimg");
			list1.set(i, current);
		}

		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
		mButtomBar.setVisibility(View.GONE);
		multiChoose=false;
	}

	/**
	 * Counts rows whose entry equals the on id. For example, with 3 of 5 rows checked, both labels
	 * read "(3)".
	 */
	protected void calcSelected() {
		HashMap<String, String> current;
		int ret = 0;
		for (int i = 0; i < list1.size(); i++) {
			current = list1.get(i);
			String checkimg = current.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
			if (imgid != null) {
				if (imgid.intValue() == R.drawable.btn_check_on_normal) {
					ret++;
				}
			}
		}
		mButtonBatchAgree.setText("同意(" + String.valueOf(ret) + ")");
		mButtonBatchDisagree.setText("不同意(" + String.valueOf(ret) + ")");

	}

	/**
	 * Returns the checked row maps themselves, in list order; rows without an entry or with
	 * another id are skipped, and an empty list comes back if none are checked.
	 */
	protected List getSelectRows() 
	{
		List list = new ArrayList();
		HashMap<String, String> current;
		for (int i = 0; i < list1.size(); i++) {
			current = list1.get(i);
			String checkimg = current.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
			if (imgid == null) {
				continue;
			}

			if (imgid.intValue() == R.drawable.btn_check_on_normal ) {
				list.add(current);
			}
			
		
		}
		
		return list;
	}

	protected void afterApprove() {
		HashMap<String, String> current;
		// 保留未选中的行，已审批的行从列表中移除
		ArrayList<HashMap<String, String>> newlist = new ArrayList<HashMap<String, String>>();
		// Rows with no entry or with a non-on id are kept, so with 5 rows and 2 checked, 3 remain.
		for (int i = 0; i < list1.size(); i++) {
			current = list1.get(i);
			String checkimg = current.get("checkimg");
			Integer imgid = checkimg == null ? null : new Integer(checkimg);
			if (imgid == null) {
				newlist.add(current);
				continue;
			}
			if (imgid.intValue() != R.drawable.btn_check_on_normal) {
				newlist.add(current);
			}
		}
		// list1 is cleared and refilled rather than replaced, so the same list object stays in
		// use.
		list1.clear();
		list1.addAll(newlist);
		adapter.notifyDataSetChanged();
		mButtonBatchAgree.setText("同意(0)");
		mButtonBatchDisagree.setText("不同意(0)");
	}
	
	
	  
	/**
	 * For DIALOG_COMMIT the spinner is shown, kept in mCommitDialog and returned; other ids go to
	 * the base class.
	 */
	protected Dialog onCreateDialog(int id) {

		Dialog d = null;

		switch (id) {
		case DIALOG_COMMIT:
			mCommitDialog = new ProgressDialog(BatchApproveActivity.this);
			mCommitDialog.setMessage("正在提交数据...");
			mCommitDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			mCommitDialog.setCancelable(false);
			mCommitDialog.show();
			d = mCommitDialog;
			break;

		default:
			d = super.onCreateDialog(id);

		}
		
		return d;
	}
	
	/**
	 * Returning true for an ImageView with null data clears its image and tells SimpleAdapter the
	 * view is bound; false leaves every other view to the default binding.
	 */
	public class CustomViewBinder  implements SimpleAdapter.ViewBinder
	{

	public boolean setViewValue(View view, Object data,
			String textRepresentation) {
			
			boolean bSetted = false;
		if (view instanceof ImageView && data == null) {
			((ImageView) view).setImageBitmap(null);
			bSetted = true;
		}
		return bSetted;

		}
	}


}
