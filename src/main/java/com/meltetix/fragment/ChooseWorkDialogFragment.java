/*
 * Shows a dialog that lists work names grouped by category in an expandable list and reports the
 * tapped name to the host activity. newInstance packs the category map as JSON, with the current
 * selection and the title, into the fragment arguments. onCreate unpacks them, and onCreateDialog
 * builds the list from them. A child tap calls the activity's onWorkSelected and closes the
 * dialog, so the activity must implement OnWorkSelectedListener, which onAttach enforces.
 */
package com.meltetix.fragment;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.ExpandableListView;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.meltetix.R;
import com.meltetix.adapter.ChooseWorkAdapter;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ChooseWorkDialogFragment extends DialogFragment implements ChooseWorkAdapter.ProvideContextListener {
	private static final String WORKS_MAP_KEY = "worksMap";
	private static final String SELECTED_WORK_KEY = "selectedWork";
	private static final String HEADER_STRING_KEY = "headerString";
	
	private Map<String, List<String>> worksByCategory;
	private String selectedWork;
	
	private ChooseWorkAdapter adapter;
	
	/**
	 * The map is stored as a JSON string because a Bundle has no entry type for a map of lists; an
	 * empty or null selection is left out, so onCreate then keeps selectedWork null.
	 */
	public static ChooseWorkDialogFragment newInstance(Map<String, List<String>> works, String selectedWork, String header) {
		ChooseWorkDialogFragment frag = new ChooseWorkDialogFragment();
		String mapString = new Gson().toJson(works);
		
		Bundle args = new Bundle();
		args.putString(WORKS_MAP_KEY, mapString);
		if (!TextUtils.isEmpty(selectedWork)) {
			args.putString(SELECTED_WORK_KEY, selectedWork);
		}
		args.putString(HEADER_STRING_KEY, header);
        frag.setArguments(args);
        return frag;
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Fails at attach time rather than at the first tap, because the child click listener
		// casts the activity to this interface.
		if (!(activity instanceof OnWorkSelectedListener)) {
			throw new IllegalStateException("Activity must implement OnWorkSelectedListener");
		}
		
	}



	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			String mapString = getArguments().getString(WORKS_MAP_KEY);
			if (!TextUtils.isEmpty(mapString)) {
				// The TypeToken carries the generic map type that Gson would otherwise lose.
				// Without arguments or JSON, worksByCategory stays null and that null reaches the
				// adapter.
				Type type = new TypeToken<Map<String, ArrayList<String>>>(){}.getType();
				worksByCategory = new Gson().fromJson(mapString, type);
			}
			if (getArguments().containsKey(SELECTED_WORK_KEY)) {
				selectedWork = getArguments().getString(SELECTED_WORK_KEY);
			}
		}
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
	       
		// Uses getArguments without a null check, so the fragment must be built through
		// newInstance.
		builder.setTitle(getArguments().getString(HEADER_STRING_KEY));
		
		View layout = View.inflate(getActivity(), R.layout.dialog_fragment_work_chooser, null);
        ExpandableListView lv = (ExpandableListView) layout.findViewById(R.id.chapters_list_view);
        adapter = new ChooseWorkAdapter(worksByCategory, selectedWork, this);
        lv.setAdapter(adapter);
        lv.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {

			@Override
			public boolean onChildClick(ExpandableListView parent, View v,
					int groupPosition, int childPosition, long id) {
				((OnWorkSelectedListener) getActivity()).onWorkSelected(adapter.getChild(groupPosition, childPosition));
				dismiss();
				return true;
			}
        });
       
        builder.setView(layout);
       
        return builder.create();
	}

	@Override
	public Context provideContext() {
		return getActivity();
	}


/*
 *	Callbacks
 */
	public interface OnWorkSelectedListener {
		public void onWorkSelected(String workName);
	}
	
	

}
