/*
 * Shows a project folder screen under a back toolbar. onCreateView inflates the layout, tints the
 * back arrow black, and hides the toolbar unless debug mode is on or the current channel has type
 * Multiple. onViewCreated wires the toolbar to backListener, then puts into the child container a
 * fragment created from the viewer's pendingClass, or a ProjectFolderSummaryFragment when that is
 * absent or fails. The listener is taken from the hosting context in onAttach and cleared in
 * onDestroyView.
 */
package com.dratazo.sdk.core.ui.activity.menu;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.dratazo.app.R;
import com.dratazo.sdk.external.PSCChannel;
import com.dratazo.sdk.external.PSCViewer;

import reporting.ErrorReporter;

import app.projectfolder.ProjectFolderSummaryFragment;

import app.viewer.SdkViewer;

import app.context.AppContext;

import resources.ResourceLoader;

public class PSCProjectFolderMenuFragment extends Fragment {

	/**
	 * Implemented by the host context to handle taps on the back toolbar.
	 */
	public interface BackListener {
		public void onBackClicked();
	}

	public BackListener backListener;

	@Override
	public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.psc_project_folder_menu_fragment, container, false);

		Drawable left_arrow = ResourceLoader.getDrawable(R.drawable.psc_icon_back24dp, false);

		RelativeLayout back = (RelativeLayout) view.findViewById(R.id.psc_project_folder_menu_toolbar);
		AppCompatTextView backText = (AppCompatTextView) view.findViewById(R.id.psc_project_folder_menu_back_title);

		int iBlack = ContextCompat.getColor(getContext(), R.color.black);
		PSCChannel channel = PSCViewer.getInstance().getCurrentChannel();
		DrawableCompat.setTint(left_arrow, iBlack);

		boolean needMenu = AppContext.isDebugMode();
		if (!needMenu) {
			needMenu = (channel != null && channel.getType() == PSCChannel.PSCChannelType.Multiple);
		}
		if (!needMenu) {
			back.setVisibility(View.GONE);
		}

		backText.setTextColor(iBlack);
		backText.setCompoundDrawablesWithIntrinsicBounds(left_arrow, null, null, null);

		return view;
	}

	@Override
	public final void onDestroyView() {
		super.onDestroyView();
		// Cleared here, then acquired again from the context in onViewCreated if the view is
		// recreated.
		backListener = null;
	}

	@Override
	public final void onViewCreated(@NonNull View view, Bundle savedInstanceState) {
		RelativeLayout back = (RelativeLayout) view.findViewById(R.id.psc_project_folder_menu_toolbar);

		Class projectFolderClass = ((SdkViewer) PSCViewer.getInstance()).pendingClass;
		if (backListener == null && getContext() instanceof BackListener) {
			backListener = (BackListener) getContext();
		}
		// A toolbar hidden in onCreateView gets no click listener.
		if (back.getVisibility() != View.GONE) {
			back.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					// Read at click time, so nothing happens once the listener has been cleared.
					BackListener listener = backListener;
					if (listener != null) {
						listener.onBackClicked();
					}
				}
			});
		}

		Fragment fragment = null;
		if (projectFolderClass != null) {
			try {
				// Needs an accessible no-argument constructor; any failure, including a class that
				// is not a Fragment, is reported, and the summary fragment is used instead.
				fragment = (Fragment) projectFolderClass.newInstance();
			} catch (Exception e) {
				ErrorReporter.getInstance().reportError(e);
			}
		}

		if (fragment == null) {
			fragment = new ProjectFolderSummaryFragment();
		}

		FragmentManager fragmentManager = getChildFragmentManager();

		FragmentTransaction ft = fragmentManager.beginTransaction();
		// replace removes whatever the container held, so recreating the view does not stack
		// fragments.
		ft.replace(R.id.psc_project_folder_menu_fragment_container, fragment, "psc_m_f_tag");
		ft.commit();
	}

	/*
	** Lifecycle
	*/

	@Override
	public final void onAttach(@NonNull Context context) {
		super.onAttach(context);
		// A context that does not implement BackListener leaves any listener already assigned in
		// place.
		if (context instanceof BackListener) {
			backListener = (BackListener) context;
		}
	}
}
