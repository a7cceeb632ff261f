/*
 * Login form that edits the server address, port, user, password and SSL flag kept in userHelper.
 * onStart fills the fields from saved settings and wires both buttons. Login copies the fields
 * into userHelper, saves them, and runs checkReachability. ReachabilityCallback then sends the
 * request to "/ls", and loginResultCallback either opens MainActivity or shows an error toast.
 * Logout resets the stored settings. The host activity must implement
 * OnFragmentInteractionListener, which onAttach enforces.
 */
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
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import cn.com.soltarel.global.Utils;
import cn.com.soltarel.http.HttpNetWork;
import cn.com.soltarel.http.HttpRequest;

import java.util.HashMap;
import java.util.Map;

/**
 * A simple {@link Fragment} subclass.
 * Activities that contain this fragment must implement the
 * {@link LoginFragment.OnFragmentInteractionListener} interface
 * to handle interaction events.
 * Use the {@link LoginFragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class LoginFragment extends Fragment {
    // the fragment initialization parameters
    private static final String ARG_PARAM1 = "param1";
    private static final String ARG_PARAM2 = "param2";

    /**
     * Filled only from newInstance arguments in onCreate. They stay null when the fragment is
     * built with the no-arg constructor, as LaunchActivity does.
     */
    private String mParam1;
    private String mParam2;

    /**
     * Set in onAttach and cleared in onDetach, so it is non-null only while the fragment is
     * attached to a listener activity.
     */
    private OnFragmentInteractionListener mListener;

    /**
     * The framework re-creates fragments through a public no-arg constructor, so arguments must
     * travel in the Bundle set by newInstance.
     */
    public LoginFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param param1 Parameter 1.
     * @param param2 Parameter 2.
     * @return A new instance of fragment LoginFragment.
     */
    public static LoginFragment newInstance(String param1, String param2) {
        LoginFragment fragment = new LoginFragment();
        Bundle args = new Bundle();
        args.putString(ARG_PARAM1, param1);
        args.putString(ARG_PARAM2, param2);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // getArguments is null when the constructor was used directly, so both params keep their
        // null defaults.
        if (getArguments() != null) {
            mParam1 = getArguments().getString(ARG_PARAM1);
            mParam2 = getArguments().getString(ARG_PARAM2);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView =  inflater.inflate(R.layout.fragment_login, container, false);
        // getIdentifier returns 0 when no drawable of that name exists in the package.
        ImageView image_title = (ImageView) rootView.findViewById(R.id.image_title);
        // title image is named by the "title_img" meta-data entry
        image_title.setImageResource(this.getResources().getIdentifier(Utils.getMetaValue(this.getActivity(),"title_img"),"drawable",this.getActivity().getPackageName()));
        return rootView;
    }

    @Override
    public void onStart() {
        super.onStart();
        // Reloading on every start makes the form show the latest saved values, including the
        // defaults written by the logout button. Any unsaved edits are overwritten when the
        // fragment restarts.
        userHelper.loadSetting(this.getActivity());
        EditText etUser = (EditText)getView().findViewById(R.id.edtName);
        EditText etIP = (EditText)getView().findViewById(R.id.edtIP);
        EditText etPort = (EditText)getView().findViewById(R.id.edtPort);
        EditText etPsw = (EditText)getView().findViewById(R.id.edtPsw);
        CheckBox ssl_check = (CheckBox)getView().findViewById(R.id.chk_ssl_use);
        etUser.setText(userHelper.nickName);
        etIP.setText(userHelper.hostName);
        etPort.setText(userHelper.port);
        etPsw.setText(userHelper.passWord);
        ssl_check.setChecked(userHelper.useSSL);
        Button btnLogin = (Button)getView().findViewById(R.id.btnLogin);
        // The views are looked up again at click time through getView. The settings are saved
        // before any network call, so the entries persist even when the login fails.
        btnLogin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etUser = (EditText)getView().findViewById(R.id.edtName);
                EditText etIP = (EditText)getView().findViewById(R.id.edtIP);
                EditText etPort = (EditText)getView().findViewById(R.id.edtPort);
                EditText etPsw = (EditText)getView().findViewById(R.id.edtPsw);
                CheckBox ssl_check = (CheckBox)getView().findViewById(R.id.chk_ssl_use);
                userHelper.hostName = etIP.getText().toString();
                userHelper.port = etPort.getText().toString();
                userHelper.nickName = etUser.getText().toString();
                userHelper.passWord = etPsw.getText().toString();
                userHelper.useSSL = ssl_check.isChecked();
                userHelper.saveSetting(LoginFragment.this.getActivity());
                String hostName = etIP.getText().toString();
                try {
                    // The unstripped field text is passed as the host, while ReachabilityCallback
                    // builds its URL from the stripped userHelper.hostName. A non-numeric port
                    // throws here and is shown as a toast.
                    Utils.checkReachability(LoginFragment.this.getActivity(), hostName, Integer.parseInt(userHelper.port), 0,new ReachabilityCallback() );
                } catch (Exception e) {
                    Utils.ToastMSG(LoginFragment.this.getActivity(), "错误：" + e.getMessage());
                }
            }
        });
        // The stored host and port become the resource defaults and the credentials are cleared;
        // useSSL is left unchanged. The form itself shows an empty host and port 80 until the next
        // onStart reloads the stored defaults.
        Button btnLogout = (Button)getView().findViewById(R.id.btnLogout);
        btnLogout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText etUser = (EditText)getView().findViewById(R.id.edtName);
                EditText etIP = (EditText)getView().findViewById(R.id.edtIP);
                EditText etPort = (EditText)getView().findViewById(R.id.edtPort);
                EditText etPsw = (EditText)getView().findViewById(R.id.edtPsw);
                userHelper.hostName = LoginFragment.this.getActivity().getResources().getString(R.string.default_host);
                userHelper.port = LoginFragment.this.getActivity().getResources().getString(R.string.default_port);
                userHelper.nickName = "";
                userHelper.passWord = "";
                userHelper.saveSetting(LoginFragment.this.getActivity());
                etIP.setText("");
                etPort.setText("80");
                etUser.setText("");
                etPsw.setText("");
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context leaves mListener null. An Activity that does not implement the
        // interface fails at once with a message naming it.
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
        // Dropping the reference keeps the fragment from holding the activity after detaching.
        mListener = null;
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onLoginFragmentInteraction(Uri uri);
    }

    /**
     * The success path re-reads the views rather than userHelper because ReachabilityCallback
     * added a scheme to userHelper.hostName. Saving from the fields stores the user's text,
     * scheme-stripped by saveSetting.
     */
    class loginResultCallback implements HttpNetWork.StringCallBack {
        @Override
        public void onRequestComplete(String result, int tag) {
            if (result.equals("1")){
                EditText etUser = (EditText)getView().findViewById(R.id.edtName);
                String nickName = etUser.getText().toString();
                EditText etIP = (EditText)getView().findViewById(R.id.edtIP);
                String strAddr = etIP.getText().toString();
                EditText etPort = (EditText)getView().findViewById(R.id.edtPort);
                String strPort = etPort.getText().toString();
                EditText etPsw = (EditText)getView().findViewById(R.id.edtPsw);
                String strPsw = etPsw.getText().toString();
                CheckBox ssl_check = (CheckBox)getView().findViewById(R.id.chk_ssl_use);
                userHelper.hostName = strAddr;
                userHelper.port = strPort;
                userHelper.nickName = nickName;
                userHelper.passWord = strPsw;
                userHelper.useSSL = ssl_check.isChecked();
                userHelper.saveSetting(LoginFragment.this.getActivity());
                try {
                    // Finishing the host activity after starting MainActivity keeps the back
                    // button from returning to the login screen.
                    Intent intent = new Intent(LoginFragment.this.getActivity().getApplicationContext(), MainActivity.class);
                    startActivity(intent);
                    getActivity().finish();
                }catch (Exception e){
                    Utils.ToastMSG(LoginFragment.this.getActivity(), e.toString());
                }
            }
            else{
                // A reply starting with "<" is treated as markup from an unknown server. "<html>…"
                // becomes "E:" plus the unknow_server string, and the substring below yields that
                // string. "E:bad user" shows "bad user". Any other text gets the generic
                // unknow_server message.
                String tmp = result.trim();
                if (tmp.startsWith("<")) {
                    tmp = "E:" + LoginFragment.this.getActivity().getResources().getString(R.string.unknow_server);
                }
                String strMsg;
                if (tmp.startsWith("E:"))
                    strMsg = tmp.substring(2);
                else
                    strMsg = LoginFragment.this.getActivity().getResources().getString(R.string.unknow_server);

                Utils.ToastMSG(LoginFragment.this.getActivity(), strMsg);
            }
        }
    }

    /**
     * An unreachable server only shows a toast and leaves the form as it is. Unlike
     * LaunchActivity, SSL off leaves hostName as entered, so "h" with port 80 is passed as "h:80".
     */
    class ReachabilityCallback implements Utils.ReachabilityCallBack {
        @Override
        public void onReachability(boolean isReachable, String ip, int port) {
            if (!isReachable) {
                Utils.ToastMSG(LoginFragment.this.getActivity(), "无法连接服务器  " + userHelper.hostName + ":" + userHelper.port);
                return;
            }
            if (userHelper.useSSL) {
                if (userHelper.hostName.startsWith("http://"))
                    userHelper.hostName = userHelper.hostName.replace("http://", "https://");
                else
                if (!userHelper.hostName.startsWith("https://"))
                    userHelper.hostName = "https://" + userHelper.hostName;
            }
            HttpRequest httpRequest;

            if (userHelper.port.length() > 0)
                httpRequest = new HttpRequest(userHelper.hostName + ":" + userHelper.port);
            else
                httpRequest = new HttpRequest(userHelper.hostName);
            httpRequest.setPath("/ls");
            Map<String, Object> content = new HashMap<>();
            content.put("opr", "c");
            content.put("username", userHelper.nickName);
            content.put("ps", userHelper.passWord);
            content.put("id", "");
            // macCode may generate and persist a code, which runs saveSetting and strips the
            // scheme from hostName. The HttpRequest above already holds the prefixed address.
            content.put("mac", userHelper.macCode(LoginFragment.this.getActivity()));
            httpRequest.setContent(content);
            HttpNetWork.getString(httpRequest, LoginFragment.this.getActivity(), new loginResultCallback(), 0);
        }
    }

}
