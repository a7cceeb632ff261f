/*
 * A fragment that inflates fragment_launch and, each time it starts, opens MainActivity and
 * finishes the activity hosting it, so the launch screen is passed through rather than stayed on.
 */
package cn.com.soltarel.duoke;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import cn.com.soltarel.global.Utils;

/**
 * Shown when the saved account is accepted at start; goes on to MainActivity.
 */
public class LaunchFragment extends Fragment {

    public LaunchFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_launch, container, false);
    }

    @Override
    public void onStart() {
        super.onStart();
        // A failure to start MainActivity or to finish the host is shown as a toast of the
        // exception text instead of being thrown.
        try {
            Intent intent = new Intent(LaunchFragment.this.getActivity().getApplicationContext(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }catch (Exception e){
            Utils.ToastMSG(LaunchFragment.this.getActivity(), e.toString());
        }
    }

    public interface OnFragmentInteractionListener {
        void onLaunchFragmentInteraction(Uri uri);
    }
}
