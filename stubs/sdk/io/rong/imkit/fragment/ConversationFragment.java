// Stand-in for the Rong IM kit (io.rong.imkit.fragment.ConversationFragment): shows which
// conversation it is for, read from its activity's intent (data uri
// rong://<package>/conversation/<type>?targetId=<id>, or a "targetId" extra).
package io.rong.imkit.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

public class ConversationFragment extends Fragment {

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		TextView tv = new TextView(getActivity());
		tv.setGravity(Gravity.CENTER);
		tv.setText(getTargetId());
		return tv;
	}

	/** The conversation's target id, null when the intent names none. */
	public String getTargetId() {
		Intent intent = getActivity().getIntent();
		Uri uri = intent.getData();
		if (uri != null && uri.getQueryParameter("targetId") != null) {
			return uri.getQueryParameter("targetId");
		}
		return intent.getStringExtra("targetId");
	}
}
