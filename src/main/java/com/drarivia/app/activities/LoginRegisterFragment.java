/*
 * The requested action and optional email come from the fragment arguments built by newInstance.
 * Validation in the action button's click handler gates the call to DrariViaAuth and sets the
 * button to its in-progress state. The fragment registers with DrariViaAuth in onAttach and
 * unregisters in onDetach, so results arrive only while it is attached. Successful results go
 * through close, which resets the button and calls the host's onSuccessAction. Error results reset
 * the button and may show a toast.
 */
package com.drarivia.app.activities;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.drarivia.app.R;
import com.drarivia.app.classes.Constants;
import com.drarivia.app.classes.DrariViaApplication;
import com.drarivia.app.classes.DrariViaAuth;
import com.drarivia.app.interfaces.IAuthListener;
import com.google.firebase.auth.FirebaseUser;
import com.hkm.ui.processbutton.iml.ActionProcessButton;
import com.rengwuxian.materialedittext.MaterialEditText;
import com.rey.material.widget.Button;

/**
 * One form for sign-in, registration or password reset, chosen by ARGS_ACTION. It receives
 * DrariViaAuth results while attached and tells the host activity on success.
 */
public class LoginRegisterFragment extends Fragment implements IAuthListener {

    /**
     * Argument keys shared by the factories and onCreate.
     */
    private static final String ARGS_ACTION = "ARGS_ACTION";
    private static final String ARGS_EMAIL = "ARGS_EMAIL";

    MaterialEditText emailEdit;
    MaterialEditText passwordEdit;
    ActionProcessButton actionBtn;

    private Constants.LogonAction mAction;
    private String mEmail = null;

    private OnFragmentInteractionListener mListener;

    public LoginRegisterFragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment using the provided parameters.
     *
     * @param action logon action the fragment performs
     * @return A new instance of fragment LoginRegisterFragment.
     */
    public static LoginRegisterFragment newInstance(Constants.LogonAction action) {
        // Leaves ARGS_EMAIL out, so mEmail stays null and no field is prefilled.
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_ACTION, action);
        fragment.setArguments(args);
        return fragment;
    }

    public static Fragment newInstance(Constants.LogonAction action, String email) {
        LoginRegisterFragment fragment = new LoginRegisterFragment();
        Bundle args = new Bundle();
        args.putSerializable(ARGS_ACTION, action);
        // Stored as a Serializable and read back in onCreate with a cast to String; a null email
        // is allowed.
        args.putSerializable(ARGS_EMAIL, email);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            // Without arguments mAction stays null and onCreateView would fail on its first
            // comparison, so the fragment must be made through newInstance.
            mAction = (Constants.LogonAction) getArguments().get(ARGS_ACTION);
            mEmail = (String) getArguments().get(ARGS_EMAIL);
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_login_register, container, false);
        emailEdit = view.findViewById(R.id.email);
        passwordEdit = view.findViewById(R.id.password);

        RelativeLayout passwordHelpers = view.findViewById(R.id.password_helpers);
        Button resetPwdBtn = passwordHelpers.findViewById(R.id.forgot_password_button);
        String actionTitle = "";
        // Sign-in prefills the email and moves focus to the password; registration hides the
        // password helpers; reset hides both the helpers and the password field and prefills the
        // email.
        if (mAction.equals(Constants.LogonAction.SIGN_IN)) {
            if(mEmail != null && !mEmail.isEmpty()) {
                emailEdit.setText(mEmail);
                passwordEdit.requestFocus();
            }
            actionTitle = "Sign In";
        } else if (mAction.equals(Constants.LogonAction.REGISTER)) {
            passwordHelpers.setVisibility(View.GONE);
            actionTitle = "Register";
        } else if(mAction.equals(Constants.LogonAction.RESET_PASS)) {
            passwordHelpers.setVisibility(View.GONE);
            passwordEdit.setVisibility(View.GONE);
            if(mEmail != null && !mEmail.isEmpty()) {
                emailEdit.setText(mEmail);
            }
            actionTitle = "Reset Password";
        }

        resetPwdBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The email currently typed is passed on so the reset screen can prefill it.
                Intent intent = new Intent(getActivity().getApplicationContext(), ResetPasswordActivity.class);
                intent.putExtra("EMAIL", emailEdit.getText().toString());
                startActivity(intent);
            }
        });

        actionBtn = view.findViewById(R.id.action_button);
        actionBtn.setText(actionTitle);
        actionBtn.setCompleteText(actionTitle);
        // 100 is the button's idle and complete state; 50 marks a request in progress, and every
        // result handler sets it back to 100.
        actionBtn.setProgress(100);
        actionBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                emailEdit.setError(null);
                String email = emailEdit.getText().toString();
                String password = passwordEdit.getText().toString();
                boolean cancel = false;
                // An empty email cancels silently, with no error shown.
                if (email.isEmpty()) {
                    cancel = true;
                }

                // Only registration enforces the minimum, e.g. "abc" (3 characters) shows the
                // warning while "abcd" passes.
                if (mAction.equals(Constants.LogonAction.REGISTER) && password.length() < 4) {
                    passwordEdit.setError(getResources().getText(R.string.password_min_len_warning));
                    cancel = true;
                }

                if (!cancel) {
                    switch (mAction) {
                        case SIGN_IN:
                            // Sign-in and registration with an empty password do nothing; reset
                            // ignores the password field.
                            if (!password.isEmpty()) {
                                actionBtn.setProgress(50);
                                DrariViaAuth.getInstance().signInWithEmailAndPassword(email, password);
                            }
                            break;
                        case REGISTER:
                            if (!password.isEmpty()) {
                                actionBtn.setProgress(50);
                                DrariViaAuth.getInstance().createUserWithEmailAndPassword(email, password);
                            }
                            break;
                        case RESET_PASS:
                            actionBtn.setProgress(50);
                            DrariViaAuth.getInstance().sendPasswordResetEmail(email);
                            break;
                    }
                }
            }
        });
        return view;
    }

    /**
     * Shared end of every success path: it resets the button and lets the host decide what happens
     * next.
     */
    private void close() {
        actionBtn.setProgress(100);
        if (mListener != null) {
            mListener.onSuccessAction();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The host activity must implement OnFragmentInteractionListener; otherwise attaching
        // fails with a ClassCastException that names the activity.
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            try {
                mListener = (OnFragmentInteractionListener) activity;
            } catch (ClassCastException e) {
                throw new ClassCastException(activity.toString()
                        + " must implement OnFragmentInteractionListener");
            }
        }
        // Registration pairs with the unregister in onDetach, so auth results stop reaching a
        // detached fragment.
        DrariViaAuth.getInstance().register(this);
    }

    @Override
    public void onDetach() {
        DrariViaAuth.getInstance().unregister(this);
        super.onDetach();
        // Cleared after detaching so close cannot call back into an activity that is gone.
        mListener = null;
    }

    @Override
    public void onSignIn(FirebaseUser user) {
        close();
    }

    @Override
    public void onSignInError(String error) {
        // The button is reset before the toast; the message combines the localized failure text
        // with the error returned by DrariViaAuth.
        actionBtn.setProgress(100);
        Toast.makeText(getContext(), getString(R.string.authentication_failed) + ". " + error, Toast.LENGTH_LONG).show();
    }


    @Override
    public void onSendResetError(String error) {
        Toast.makeText(getContext(), error, Toast.LENGTH_LONG).show();
        actionBtn.setProgress(100);
    }

    @Override
    public void onSignUp() {
        close();
    }

    @Override
    public void onSignUpError(String error) {
        // Registration failures only reset the button; no message is shown.
        actionBtn.setProgress(100);
    }

    @Override
    public void onSignOut() {

    }

    @Override
    public void onSendResetSuccess() {
        // Shows the toast, then close lets the host finish.
        Toast.makeText(DrariViaApplication.getContext(), "See email for password reset instructions", Toast.LENGTH_LONG).show();
        close();
    }

    /**
     * This interface must be implemented by activities that contain this
     * fragment to allow an interaction in this fragment to be communicated
     * to the activity and potentially other fragments contained in that
     * activity.
     */
    public interface OnFragmentInteractionListener {
        void onSuccessAction();
    }
}
