package cn.com.soltarel.duoke;

import android.app.Activity;
import android.content.Context;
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
 * Activities that contain this fragment must implement the
 * {@link LaunchFragment.OnFragmentInteractionListener} interface.
 */
public class LaunchFragment extends Fragment {

    private OnFragmentInteractionListener mListener;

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
        try {
            Intent intent = new Intent(LaunchFragment.this.getActivity().getApplicationContext(), MainActivity.class);
            startActivity(intent);
            getActivity().finish();
        }catch (Exception e){
            Utils.ToastMSG(LaunchFragment.this.getActivity(), e.toString());
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        mListener = null;
    }

    public interface OnFragmentInteractionListener {
        void onLaunchFragmentInteraction(Uri uri);
    }
}
